package unnamed;

/** Set when a map tile has arrived and the map should be drawn again. */
public final class ViewState {
    public static boolean dirty;
}

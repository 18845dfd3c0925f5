package unnamed;

/** Set when the program's screen should be drawn again. */
public final class Status {
    public static boolean stateChanged;
    public static boolean dataChanged;
}

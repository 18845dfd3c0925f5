package unnamed;

/** One position report; point is null when it carries no position. */
public final class LocationFix {
    public GeoPoint point;
}

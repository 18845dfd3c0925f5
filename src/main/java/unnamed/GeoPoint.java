/*
 * Holds one position in degrees and measures the distance between two positions with the haversine
 * formula.
 */
package unnamed;

public final class GeoPoint {
    public double latitude;
    public double longitude;

    /**
     * Longitude comes before latitude, the order Locator passes them in; kind is not stored.
     */
    public GeoPoint(double longitude, double latitude, byte kind) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    /** Great-circle distance in metres on a sphere of the equator's radius. */
    public final double distanceTo(GeoPoint other) {
        double dLat = Math.toRadians(other.latitude - latitude) / 2;
        double dLon = Math.toRadians(other.longitude - longitude) / 2;
        // a is the haversine of the central angle, built from the half-angle sines; 2·asin(√a)
        // gives that angle in radians, and the radius scales it to metres.
        double a = Math.sin(dLat) * Math.sin(dLat) + Math.cos(Math.toRadians(latitude))
                * Math.cos(Math.toRadians(other.latitude)) * Math.sin(dLon) * Math.sin(dLon);
        return 2 * 6378137.0 * Math.asin(Math.sqrt(a));
    }
}

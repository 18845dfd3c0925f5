package unnamed;

public final class GeoPoint {
    public double latitude;
    public double longitude;

    public GeoPoint(double longitude, double latitude, byte kind) {
        this.longitude = longitude;
        this.latitude = latitude;
    }

    public final double distanceTo(GeoPoint other) {
        return 0;
    }
}

package unnamed;

public final class MapView {
    public static final void moveTo(long latitudeKey, long longitudeKey, int heading) {
    }
}

package unnamed;

import java.util.Vector;

/**
 * The map's centre (map keys), heading and zoom level (number 1407). Moving asks for the tiles
 * that cover the view (numbers 1437 x 1438 pixels), through the image cache.
 */
public final class MapView {
    public static long latitudeKey;
    public static long longitudeKey;
    public static int heading = 400;

    public static final void moveTo(long latKey, long lonKey, int newHeading) {
        latitudeKey = latKey;
        longitudeKey = lonKey;
        heading = newHeading;
        int level = Store.number(1407);
        long cx = Guard.scale(lonKey, level);
        long cy = Guard.scale(latKey, level);
        int w = Store.number(1437) >> 1;
        int h = Store.number(1438) >> 1;
        Vector missing = Builders.newVector();
        for (long x = cx - w >> 7; x <= cx + w - 1 >> 7; x++) {
            for (long y = cy - h >> 7; y <= cy + h - 1 >> 7; y++) {
                Sender tile = new Sender(1, level, 0, (int) x, (int) y);
                if (Codec.loadImage(tile) == null) missing.addElement(tile);
            }
        }
        Codec.replaceQueue(missing);
        ViewState.dirty = true;
    }
}

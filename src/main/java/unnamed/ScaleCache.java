/*
 * Single-entry cache for scaled coordinates. A call with a new key scales both left and top
 * through Guard.scale and stores them, so a following call for the other axis with the same key
 * reuses the stored value. On a hit the source's coordinates are not read again.
 */
package unnamed;

public final class ScaleCache {
    private int scaledX;
    private int scaledY;
    public int lastKey = -1;

    public final int scaleX(int key, Scalable source) {
        return isCached(key) ? scaledX : computeX(key, source.getLeft(), source.getTop());
    }

    public final int scaleY(int key, Scalable source) {
        return isCached(key) ? scaledY : computeY(key, source.getLeft(), source.getTop());
    }

    private final void update(int key, int left, int top) {
        this.scaledX = (int) Guard.scale(left, key);
        this.scaledY = (int) Guard.scale(top, key);
        this.lastKey = key;
    }

    private final int computeX(int key, int left, int top) {
        update(key, left, top);
        return scaledX;
    }

    private final int computeY(int key, int left, int top) {
        update(key, left, top);
        return scaledY;
    }

    private final boolean isCached(int key) {
        return this.lastKey == key;
    }
}

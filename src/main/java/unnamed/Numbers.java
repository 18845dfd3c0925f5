/*
 * Boxes ints, sharing one Integer for each value from 0 to 255 so frequent small values allocate
 * nothing.
 */
package unnamed;

public final class Numbers {
    /** Boxes of 0 to 255, made once; cache[0] is 0. */
    public static final Integer[] cache = new Integer[256];

    static {
        for (int i = 0; i < cache.length; i++) cache[i] = new Integer(i);
    }

    public static final Integer box(int value) {
        // Any other value, for example 300 or -1, gets a new Integer on each call.
        return value >= 0 && value < cache.length ? cache[value] : new Integer(value);
    }
}

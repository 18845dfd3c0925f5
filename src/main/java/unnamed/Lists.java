package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Lists {
    private static final Random random = new Random();

    public static final boolean hasText(String value) {
        return value != null && value.length() > 0;
    }

    public static final int[] ints(int... values) {
        return values;
    }

    public static final Object[] objects(Object... values) {
        return values;
    }

    public static final int size(Vector vector) {
        return vector == null ? 0 : vector.size();
    }

    /** Takes the first element, or null when empty, under the vector's own lock. */
    public static final Object poll(Vector vector) {
        synchronized (vector) {
            if (vector.isEmpty()) return null;
            Object first = vector.elementAt(0);
            vector.removeElementAt(0);
            return first;
        }
    }

    public static final void remove(Vector vector, Object element) {
        vector.removeElement(element);
    }

    public static final int min(int a, int b) {
        return a < b ? a : b;
    }

    public static final int random() {
        return random.nextInt();
    }

    /** A read that failed after this long had waited out the socket's timeout. */
    public static final boolean isTimeout(long elapsedMillis) {
        return elapsedMillis >= 10000L;
    }

    public static final String clean(String value) {
        return value == null ? null : value.trim();
    }

    /** Compares count bytes; a range that runs past either array does not match. */
    public static final boolean regionMatches(byte[] a, int aOffset, byte[] b, int bOffset, int count) {
        if (a == null || b == null || aOffset < 0 || bOffset < 0
                || aOffset + count > a.length || bOffset + count > b.length) return false;
        while (--count >= 0) {
            if (a[aOffset + count] != b[bOffset + count]) return false;
        }
        return true;
    }

    /** The number in text when it parses and lies in [min, max]; otherwise absent. */
    public static final int parseInt(String text, int min, int max, int absent) {
        try {
            int value = Integer.parseInt(text.trim());
            return value >= min && value <= max ? value : absent;
        } catch (Throwable e) {
            return absent;
        }
    }

    /**
     * Appends one query parameter, '?' first and '&' after: its name is the code's bytes of table
     * 300 (length code >> 16 at offset code & 0xFFFF, as Codec.matchesCoded reads them), its value
     * URL-escaped.
     */
    public static final StringBuffer appendParam(StringBuffer url, int code, String value) {
        url.append(url.toString().indexOf('?') < 0 ? '?' : '&')
                .append(Packet.text(Store.bytes(300), code & 0xFFFF, code >> 16)).append('=');
        byte[] bytes = Packet.utf8(value);
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i] & 0xFF;
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9' || "-_.~".indexOf(c) >= 0) {
                url.append((char) c);
            } else {
                url.append('%').append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
            }
        }
        return url;
    }

    public static final StringBuffer appendParam(StringBuffer url, int code, int value) {
        return appendParam(url, code, Integer.toString(value));
    }

    /** The columns, separated by commas. */
    public static final String join(String[] columns) {
        StringBuffer joined = Builders.newBuffer();
        for (int i = 0; i < columns.length; i++) joined.append(i > 0 ? "," : "").append(columns[i]);
        return Builders.finish(joined);
    }

    /** The content's UTF-8 bytes sealed with key (Packet.seal), as two hex digits each. */
    public static final String encode(Object key, String content) {
        Packet sealed = Builders.newPacket().appendString(content).seal(key);
        StringBuffer hex = Builders.newBuffer();
        while (sealed.length > 0) {
            int c = sealed.readByte() & 0xFF;
            hex.append(Character.forDigit(c >> 4, 16)).append(Character.forDigit(c & 15, 16));
        }
        return Builders.finish(hex);
    }

    /** A captured picture as the screen keeps it: raw bytes, preview and description. */
    public static final Object attachment(Packet raw, Image preview, String description) {
        return objects(raw, preview, description);
    }
}

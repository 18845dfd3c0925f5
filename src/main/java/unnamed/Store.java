/*
 * Keeps one static table from boxed slot numbers to values, shared by the whole program. load
 * fills it once at start-up from a text resource, and the typed getters then cast or parse
 * whatever object a slot holds. put with null deletes a slot, so later reads fall back to the
 * defaults.
 */
package unnamed;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Slots keyed by number: texts, numbers, flags and objects. load() fills them from the settings
 * resource; a slot without an entry reads as the empty text, 0 or false.
 */
public class Store {
    private static final Hashtable slots = new Hashtable();

    /**
     * Reads "id=value" lines from /settings.txt; "true" and "false" become flags, anything else is
     * kept as text. Slot 300 gets the filler byte table that coded names index into.
     */
    public static final void load() {
        byte[] table = new byte[65600];
        for (int i = 0; i < table.length; i++) {
            table[i] = (byte) ('a' + i % 26);
        }
        put(300, table);
        try {
            InputStream in = Store.class.getResourceAsStream("/settings.txt");
            Packet data = Builders.newPacket();
            byte[] chunk = new byte[1024];
            int n;
            // Gathers the whole resource before parsing, so a line split across two 1024-byte
            // chunks is still read whole; read gives -1 at end of stream, which ends the loop.
            while ((n = in.read(chunk)) > 0) {
                data.write(chunk, 0, n);
            }
            in.close();
            String text = data.toText();
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) end = text.length();
                String line = text.substring(start, end).trim();
                int eq = line.indexOf('=');
                // Skips lines without '=', with '=' first, or starting with '#'. A non-numeric id
                // throws, and the catch below rethrows it. For example "12=true" stores
                // Boolean.TRUE in slot 12, and "7= hi " stores "hi".
                if (eq > 0 && line.charAt(0) != '#') {
                    String value = line.substring(eq + 1).trim();
                    put(Integer.parseInt(line.substring(0, eq).trim()),
                            value.equals("true") || value.equals("false") ? (Object) Boolean.valueOf(value) : value);
                }
                // Moves past the '\n'; a '\r' before it has already been removed by trim.
                start = end + 1;
            }
        } catch (Exception e) {
            // A missing resource also ends up here, because getResourceAsStream gives null and the
            // read then throws.
            throw new RuntimeException(e.toString());
        }
    }

    public static final void put(int slot, Object value) {
        if (value == null) slots.remove(Numbers.box(slot));
        else slots.put(Numbers.box(slot), value);
    }

    public static final Object get(int slot) {
        return slots.get(Numbers.box(slot));
    }

    public static final Vector vector(int slot) {
        return (Vector) get(slot);
    }

    public static final String text(int id) {
        Object value = get(id);
        // Uses toString, so a slot that holds a boxed number reads as its digits.
        return value == null ? emptyText() : value.toString();
    }

    public static final String emptyText() {
        return "";
    }

    public static final boolean flag(int slot) {
        // Only a stored Boolean.TRUE counts; the text "yes" reads as false.
        return Boolean.TRUE.equals(get(slot));
    }

    public static final int number(int slot) {
        Object value = get(slot);
        // Parses the stored object's text on each call: a text "12" from load gives 12, and
        // non-numeric text throws NumberFormatException.
        return value == null ? 0 : Integer.parseInt(value.toString());
    }

    public static final void setNumber(int slot, int value) {
        put(slot, Numbers.box(value));
    }

    public static final Image image(int slot) {
        return (Image) get(slot);
    }

    public static final byte[] bytes(int slot) {
        return (byte[]) get(slot);
    }
}

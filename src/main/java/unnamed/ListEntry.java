package unnamed;

/** A row of the contact list: key, background colour, icons, and the contact it shows. */
public final class ListEntry {
    public Object key;
    public int color;
    public int icon;
    public int flags;
    public int mood;
    public Object item;

    public static final ListEntry of(Object key) {
        ListEntry entry = new ListEntry();
        entry.key = key;
        return entry;
    }

    public final ListEntry color(int value) {
        color = value;
        return this;
    }

    public final ListEntry icons(int icon, int flags, int mood) {
        this.icon = icon;
        this.flags = flags;
        this.mood = mood;
        return this;
    }

    public final ListEntry bind(Object value) {
        item = value;
        return this;
    }
}

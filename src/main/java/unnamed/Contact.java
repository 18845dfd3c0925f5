package unnamed;

/** A person in a peer's list. login is the id; status the display code. */
public abstract class Contact implements Target {
    public String name;
    public String searchName;
    public int status;
    public Object listKey;
    public String login;
    public int listFlags;
    public ChannelEntry folder;
    public boolean online;
    public boolean updated;
    /** The last typing notice: 0 finished, 1 typed, 2 begun. */
    public int typing;
    public Integer offset;
    public Integer limit;
    public Integer flag;

    protected Contact(ContactSet parent) {
    }

    /** A contact read back joins the group being read. */
    protected Contact(ContactStore parent) {
        folder = (ChannelEntry) parent;
    }

    public final void setName(String value) {
        name = value;
        searchName = value == null ? null : Codec.internOrNull(value.toLowerCase());
    }

    public String getDisplayName() {
        return Lists.hasText(name) ? name : login;
    }

    public void reset() {
        online = false;
        refresh();
    }

    public int getColorCode() {
        return status;
    }

    public final int iconIndex() {
        return online ? 1 : 0;
    }

    public final void refresh() {
        Status.dataChanged = true;
    }

    /** The user's details: the nick becomes the name shown. */
    public void update(Object value) {
        if (value != null) setName((String) value);
        refresh();
    }
}

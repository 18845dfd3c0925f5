package unnamed;

import java.util.Vector;

/** A group of a peer's list with its contacts; for the map, an area with its own cache file. */
public final class ChannelEntry implements Handle, ContactStore {
    private final Peer owner;
    public int id;
    public String name;
    public boolean primary;
    public final Vector members = Builders.newVector();
    public String fileName;
    public String label;
    private int[] area;

    public ChannelEntry(Peer owner, int id, String name) {
        this.owner = owner;
        this.id = id;
        this.name = name;
    }

    /** A map area: its cache file's name, label and bounds. */
    public ChannelEntry(String fileName, String label, int[] area) {
        this(null, 0, null);
        this.fileName = fileName;
        this.label = label;
        this.area = area;
    }

    /** Reads what write wrote: id, name, the number of contacts and each contact. */
    public ChannelEntry(Peer owner, Packet in) {
        this(owner, in.readInt(), in.readOptionalString(null));
        for (int n = in.readInt(); --n >= 0; ) {
            new MailContact(this, in);
        }
    }

    public final void write(Packet out) {
        out.writeInt(id).writeOptionalString(name).writeInt(members.size());
        for (int i = 0; i < members.size(); i++) ((MailContact) members.elementAt(i)).save(out);
    }

    public final void addMember(MailContact contact) {
        if (!members.contains(contact)) members.addElement(contact);
        contact.folder = this;
        contact.listFlags = 1;
        Status.dataChanged = true;
    }

    /** The pseudo groups (negative ids) are not shown. */
    public final boolean isHidden() {
        return id < 0;
    }

    public final int[] bounds() {
        return area;
    }

    public final Packet keyBuilder() {
        return owner.keyBuilder();
    }

    public final void add(Contact contact) {
        owner.add(contact);
    }
}

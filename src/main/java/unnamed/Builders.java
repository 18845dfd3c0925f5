package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Builders {

    /** A packed text reads as the decimal digits of its number. */
    public static final String unpack(long packed) {
        return Long.toString(packed);
    }

    public static final Vector newVector() {
        return new Vector();
    }

    public static final Packet newPacket() {
        return new Packet();
    }

    public static final StringBuffer newBuffer() {
        return new StringBuffer();
    }

    /** A buffer that starts with the text for code. */
    public static final StringBuffer bufferFor(int code) {
        return newBuffer().append(Store.text(code));
    }

    public static final String finish(StringBuffer buffer) {
        return buffer.toString();
    }

    /** Empties a vector its owner has given up. */
    public static final void recycle(Vector vector) {
        vector.removeAllElements();
    }

    /** A zeroed array of n bytes. */
    public static final byte[] allocate(int n) {
        return new byte[n];
    }

    /** Clears a scratch array its owner has given up. */
    public static final void recycleBytes(byte[] data) {
        for (int i = data.length; --i >= 0; ) data[i] = 0;
    }

    /** A tile shipped with the program as the resource /layer/level/x/y, or null. */
    public static final Image storedImage(Sender tile) {
        try {
            return Image.createImage("/" + tile.layer + "/" + tile.level + "/" + tile.x + "/" + tile.y);
        } catch (java.io.IOException e) {
            return null;
        }
    }

    /** Puts each peer, once, among those that the program's loop drives (Queues.peers). */
    public static final void schedule(Vector peers) {
        Vector driven = Queues.peers();
        for (int i = Lists.size(peers); --i >= 0; ) {
            if (!driven.contains(peers.elementAt(i))) driven.addElement(peers.elementAt(i));
        }
    }

    /** 0x2502: the directory's details of the user. */
    public static final Packet buildLookup(Session session, String login) {
        return Guard.buildCommand(session, 0x2502, newPacket().writeWord(1).writeText(login));
    }

    /** 0x1318: asks the user to be listed (no reason). */
    public static final Packet buildQuery(Session session, String login) {
        return Guard.buildCommand(session, 0x1318, AppActions.named(login).writeWord(0).writeWord(0));
    }

    public static final Packet buildRename(Session session, MailContact contact, String nick) {
        return Guard.buildEdit(session, 0x1309, contact.buildCommand(1, nick, contact.group));
    }

    /** Adds a contact item: TLV 0x131 the nick, 0x13A the phone, 0x66 while not yet authorized. */
    public static final Packet buildContact(Session session, String login, String phone, String nick, ChannelEntry group, boolean authorized) {
        Packet tlvs = newPacket().writeWord(0x131).writeText(nick);
        if (Lists.hasText(phone)) tlvs.writeWord(0x13A).writeText(phone);
        if (!authorized) tlvs.writeWord(0x66).writeWord(0);
        return Guard.buildEdit(session, 0x1308, newPacket().writeText(login).writeWord(group.id).writeWord(session.findFreeId())
                .writeWord(0).writePacket(tlvs));
    }
}

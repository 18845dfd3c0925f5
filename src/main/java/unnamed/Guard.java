package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Display;

/** Small helpers, and the IM session's handlers and request builders. */
public final class Guard {

    public static final boolean isExpired(long deadline) {
        return System.currentTimeMillis() >= deadline;
    }

    public static final void markDirty() {
        Status.dataChanged = true;
    }

    /** Tells the user something happened; 1 is a contact coming online. */
    public static final void alert(int kind) {
        if (FlagStore.app() != null) Display.getDisplay(FlagStore.app()).vibrate(100 * kind);
    }

    /** A map coordinate at a zoom level: doubles with each level, 2^20 units per pixel at 0. */
    public static final long scale(long value, int level) {
        return value << level >> 20;
    }

    /** Loads the settings if nothing has yet. */
    public static final void prepare() {
        if (Store.get(300) == null) Store.load();
    }

    public static final int getCommand(Packet frame) {
        return frame.getShort(6) << 8 | frame.getShort(8);
    }

    public static final Packet buildSettingsRequest(Session session) {
        return buildCommand(session, 0x011E, Builders.newPacket().writeWord(6).writeWord(4).writeInt(session.getSyncKind()));
    }

    public static final Packet buildListRequest(Session session) {
        return buildCommand(session, 0x1304, Builders.newPacket());
    }

    public static final Packet buildContactEntry(Session session) {
        return null;
    }

    public static final Packet buildClose(Session session) {
        return Codec2.frame(4, Builders.newPacket());
    }

    public static final Packet buildResponse(Session session, Packet request) {
        return buildCommand(session, 0x0120, Builders.newPacket().putBytes(Codec2.md5(request.toBytes())));
    }

    public static final Packet buildCommand(Session session, int command, Packet data) {
        return Codec2.frame(2, Builders.newPacket().writeWord(command >> 8).writeWord(command & 0xFF).writeWord(0)
                .writeInt(session.nextSequence()).append(data));
    }

    public static final void handleKeepAlive(Session session) {
        session.pingDeadline = System.currentTimeMillis() + session.pingInterval;
    }

    public static final void handleError(Session session, Packet frame) {
        Codec.logNumberSuffix(session, Codec2.getStatus(Codec2.payload(frame)));
        session.disconnect();
    }

    public static final void handleCommand779(Session session, Packet data) {
        session.deliverMessage(readName(data), data, true);
    }

    public static final void handleCommand780(Session session, Packet data) {
        session.deliverMessage(readName(data), data, false);
    }

    public static final void handleCommand1044(Session session, Packet data) {
        data.skip(10);
        Contact contact = session.findContact(readName(data));
        if (contact != null) {
            contact.typing = data.readWord();
            contact.refresh();
        }
    }

    public static final void handleCommand271(Session session, Packet data, int id) {
        data.skip(data.readByte() + 2);
        for (int n = data.readWord(); --n >= 0; ) {
            int type = data.readWord();
            int length = data.readWord();
            if (type == 6) {
                session.errorCode = data.readInt() & 0xFFFF;
                length -= 4;
            }
            data.skip(length);
        }
        if (session.state < 100) session.state = 100;
        Status.stateChanged = true;
    }

    public static final void handleCommand1025(Session session, int id) {
        session.linkCount--;
        Codec.logNumberSuffix(session, id);
    }

    public static final void handleCommand1035(Session session, Packet data) {
        data.skip(10);
        Contact contact = session.findContact(readName(data));
        if (contact != null) {
            contact.updated = true;
            contact.refresh();
        }
    }

    public static final void handleCommand1036(Session session, Packet data) {
        session.linkCount--;
    }

    public static final void handleCommand4870(Session session, Packet data, int id, int flags) {
        data.skip(1);
        Vector privacy = Builders.newVector();
        for (int n = data.readWord(); --n >= 0; ) {
            String name = data.readString();
            int group = data.readWord();
            int item = data.readWord();
            int type = data.readWord();
            Packet tlvs = Builders.newPacket();
            tlvs.write(data.buffer, data.position + 2, data.getShort(0));
            data.skip(tlvs.length + 2);
            if (type == 1 && group != 0 && session.findEntryById(group) == null) {
                session.addEntry(new ChannelEntry(session, group, name));
            } else if (type == 0) {
                byte[] alias = Codec2.getField(tlvs, 0x131);
                session.removeContact(session.findContact(name));
                MailContact contact = new MailContact(session, item, group, name,
                        alias == null ? name : Packet.text(alias, 0, alias.length), Codec2.getField(tlvs, 0x66) != null);
                ChannelEntry entry = session.findEntryById(group);
                (entry == null ? session.mainChannel : entry).addMember(contact);
            } else if (type == 4) {
                session.selectedId = item;
            } else if (type == 2 || type == 3 || type == 14) {
                privacy.addElement(new Object[]{name, Numbers.box(type), Numbers.box(item)});
            }
        }
        for (int i = 0; i < privacy.size(); i++) {
            Object[] entry = (Object[]) privacy.elementAt(i);
            MailContact contact = (MailContact) session.findContact((String) entry[0]);
            if (contact != null) contact.setCounter((Integer) entry[1], (Integer) entry[2]);
        }
        Status.dataChanged = true;
    }

    public static final void handleCommand4878(Session session, Packet data, int id) {
    }

    public static final void handleCommand4885(Session session, Packet data) {
    }

    public static final void handleCommand4889(Session session, Packet data) {
    }

    public static final void handleCommand4892(Session session, Packet data) {
    }

    public static final void handleCommand5377(Session session, Packet data, int id) {
    }

    public static final void handleCommand5379(Session session, Packet data, int id, int flags) {
    }

    /** A name of a length byte and its bytes, as user-info blocks start. */
    static final String readName(Packet data) {
        int length = data.readByte() & 0xFF;
        String name = Packet.text(data.buffer, data.position, length);
        data.skip(length);
        return name;
    }
}

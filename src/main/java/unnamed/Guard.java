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

    /** 0x1311: the start of an edit of the stored list. */
    public static final Packet buildContactEntry(Session session) {
        return buildCommand(session, 0x1311, Builders.newPacket());
    }

    /**
     * An edit of the stored list (0x1308 add, 0x1309 update, 0x130A delete of the items), kept
     * among the session's replies under its request id until 4878 brings its result.
     */
    static final Packet buildEdit(Session session, int command, Packet items) {
        Packet frame = buildCommand(session, command, items);
        return session.writeReply(new Object[]{frame, Builders.newPacket().append(frame)});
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
                int word = data.readInt() & 0xFFFF;
                // The wire word of modes 2, 4 and 16 (Session.getSyncKind) back to the mode.
                session.errorCode = word == 19 ? 2 : word == 5 ? 4 : word == 17 ? 16 : word;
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
            if (type == 2 || type == 3 || type == 14) {
                privacy.addElement(new Object[]{name, Numbers.box(type), Numbers.box(item)});
            } else {
                applyItem(session, 0x1308, name, group, item, type, tlvs);
            }
        }
        for (int i = 0; i < privacy.size(); i++) {
            Object[] entry = (Object[]) privacy.elementAt(i);
            MailContact contact = (MailContact) session.findContact((String) entry[0]);
            if (contact != null) contact.setPrivacyId((Integer) entry[1], (Integer) entry[2]);
        }
        Status.dataChanged = true;
    }

    /**
     * Applies one item as the server holds it now: added (0x1308), changed (0x1309) or
     * dropped (0x130A). Groups are type 1, contacts 0, the privacy setting 4, and the permit,
     * deny and ignore items 2, 3 and 14.
     */
    static final void applyItem(Session session, int command, String name, int group, int item, int type, Packet tlvs) {
        boolean gone = command == 0x130A;
        ChannelEntry entry = session.findEntryById(group);
        MailContact old = (MailContact) session.findContact(name);
        if (type == 1 && group != 0) {
            if (gone) session.entries.removeElement(entry);
            else if (entry != null) entry.name = name;
            else session.addEntry(new ChannelEntry(session, group, name));
        } else if (type == 0) {
            byte[] alias = Codec2.getField(tlvs, 0x131);
            String nick = alias == null ? name : Packet.text(alias, 0, alias.length);
            boolean waiting = Codec2.getField(tlvs, 0x66) != null;
            if (gone || old == null || old.kind != item) {
                session.removeContact(old);
                if (!gone) (entry == null ? session.mainChannel : entry).addMember(new MailContact(session, item, group, name, nick, waiting));
            } else {
                old.setName(nick);
                old.group = group;
                if (!waiting) old.revokeVerified();
                if (old.folder != null) old.folder.members.removeElement(old);
                (entry == null ? session.mainChannel : entry).addMember(old);
            }
        } else if (type == 4) {
            session.selectedId = item;
        } else if ((type == 2 || type == 3 || type == 14) && old != null) {
            old.setPrivacyId(type, gone ? 0 : item);
        }
        Status.dataChanged = true;
    }

    /**
     * 0x130E: one result word for each item of the edit with this request id. An item the server
     * took is applied; a refused one is reported with its code.
     */
    public static final void handleCommand4878(Session session, Packet data, int id) {
        Packet edit = null;
        for (int i = session.replies.size(); --i >= 0; ) {
            Object[] reply = (Object[]) session.replies.elementAt(i);
            if (((Integer) reply[0]).intValue() == id) {
                edit = (Packet) reply[1];
                session.replies.removeElementAt(i);
            }
        }
        int command = edit == null ? 0 : getCommand(edit);
        if (edit != null) edit = Codec2.payload(edit);
        while (data.length >= 2) {
            int result = data.readWord();
            if (result != 0) Codec.logNumberSuffix(session, result);
            if (edit == null || edit.length == 0) continue;
            String name = edit.readString();
            int group = edit.readWord();
            int item = edit.readWord();
            int type = edit.readWord();
            Packet tlvs = Builders.newPacket().write(edit.buffer, edit.position + 2, edit.getShort(0));
            edit.skip(tlvs.length + 2);
            if (result == 0) applyItem(session, command, name, group, item, type, tlvs);
        }
    }

    /** 0x1315: the user lets this account list it without asking. */
    public static final void handleCommand4885(Session session, Packet data) {
        MailContact contact = (MailContact) session.findContact(readName(data));
        if (contact != null) contact.revokeVerified();
    }

    /** 0x1319: a user asks to list this account; the answer (0x131A) grants it. */
    public static final void handleCommand4889(Session session, Packet data) {
        byte[] name = Packet.utf8(readName(data));
        session.send(buildCommand(session, 0x131A, Builders.newPacket().writeByte(name.length).putBytes(name)
                .writeByte(1).writeWord(0).writeWord(0)));
    }

    /** 0x131C: a user has put this account on its list; reported. */
    public static final void handleCommand4892(Session session, Packet data) {
        Codec.logStringArg(session, readName(data));
    }

    /** 0x1501: a details request failed; reported with the error code. */
    public static final void handleCommand5377(Session session, Packet data, int id) {
        Codec.logNumberSuffix(session, data.readWord());
    }

    /**
     * 0x1503: a user's details, TLV 1 the login, then nick, offset, limit and flag (TLV 2 to 5).
     * The numbers are stored and applied to the contact once the last part (flags bit 0 clear)
     * is in; the nick goes to the lookup in slot 1321 when it is this user's.
     */
    public static final void handleCommand5379(Session session, Packet data, int id, int flags) {
        String login = field(data, 1);
        session.storeOffset(login, Lists.parseInt(field(data, 3), -24, 24, 0));
        session.storeLimit(login, Lists.parseInt(field(data, 4), 0, 0xFFFF, 0));
        session.storeFlag(login, Lists.parseInt(field(data, 5), 0, 0xFFFF, 0));
        if ((flags & 1) == 0) session.applyStoredOverrides();
        Object pending = Store.get(1321);
        if (pending instanceof Event && ((Event) pending).getKey().equals(session.keyBuilder().appendString(login).toText())) {
            Store.put(1321, null);
            ((Event) pending).value = field(data, 2);
            session.applyFromEvent((Event) pending);
        }
    }

    /** The text of TLV type, or null. */
    static final String field(Packet data, int type) {
        byte[] value = Codec2.getField(data, type);
        return value == null ? null : Packet.text(value, 0, value.length);
    }

    /** A name of a length byte and its bytes, as user-info blocks start. */
    static final String readName(Packet data) {
        int length = data.readByte() & 0xFF;
        String name = Packet.text(data.buffer, data.position, length);
        data.skip(length);
        return name;
    }
}

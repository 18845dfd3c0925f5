package unnamed;

import java.util.Vector;

/** The program's reactions: incoming messages, list-edit requests, status records, map keys. */
public final class AppActions {
    public static final void handleCommand1031(Session session, Packet data) {
        data.skip(10);
        String sender = Guard.readName(data);
        data.skip(2);
        for (int n = data.readWord(); --n >= 0; ) data.skip(4 + data.getShort(2));
        Packet message = Builders.newPacket().putBytes(Codec2.getField(data, 2));
        message.skip(8);
        Codec.enqueue(Builders.finish(Codec.formatQuoted(458, sender).append(message.toText())));
    }

    /** 0x2503: the directory's answer to a lookup, laid out as 0x1503. */
    public static final void handleCommand9475(Session session, Packet data, int id, int flags) {
        Guard.handleCommand5379(session, data, id, flags);
    }

    /** Sends the delete of the contact's item and gives the add of it in the other group. */
    public static final Packet buildMove(Session session, MailContact contact, Handle source, Handle destination) {
        session.send(Codec2.buildContactUpdate(session, contact));
        return Guard.buildEdit(session, 0x1308, contact.buildCommand(0, contact.name, ((ChannelEntry) destination).id));
    }

    public static final Packet buildIgnore(Session session, MailContact contact) {
        return toggle(session, contact, 14, contact.ignoreId);
    }

    public static final Packet buildAllow(Session session, MailContact contact) {
        return toggle(session, contact, 2, contact.allowId);
    }

    public static final Packet buildBlock(Session session, MailContact contact) {
        return toggle(session, contact, 3, contact.blockId);
    }

    /** Deletes the contact's item of this type when it has one (id), else adds one. */
    private static Packet toggle(Session session, MailContact contact, int type, int id) {
        return Guard.buildEdit(session, id != 0 ? 0x130A : 0x1308, Builders.newPacket().writeText(contact.login).writeWord(0)
                .writeWord(id != 0 ? id : session.findFreeId()).writeWord(type).writeWord(0));
    }

    /** A length byte and the login, as the authorization SNACs name a user. */
    static final Packet named(String login) {
        byte[] name = Packet.utf8(login);
        return Builders.newPacket().writeByte(name.length).putBytes(name);
    }

    /** The status records on show. */
    public static final Vector shown = Builders.newVector();

    public static final void show(Object[] status) {
        if (!shown.contains(status)) shown.addElement(status);
        Status.stateChanged = true;
    }

    public static final void hide(Object[] status) {
        if (status != null) shown.removeElement(status);
        Status.stateChanged = true;
    }

    /** Asks for the map to be drawn again. */
    public static final void refresh() {
        ViewState.dirty = true;
    }

    /** Map keys are spherical Mercator metres on the equator's radius: north and east positive. */
    public static final long latitudeKey(double latitude) {
        return (long) (6378137.0 * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2)));
    }

    public static final long longitudeKey(double longitude) {
        return (long) (6378137.0 * Math.toRadians(longitude));
    }

    /** Degrees clockwise from north from the first position to the second; 400 when they are one. */
    public static final int heading(long lat0, long lon0, long lat1, long lon1) {
        if (lat0 == lat1 && lon0 == lon1) return 400;
        return ((int) Math.round(Math.toDegrees(Math.atan2(lon1 - lon0, lat1 - lat0))) + 360) % 360;
    }
}

package unnamed;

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

    public static final void handleCommand9475(Session session, Packet data, int id, int flags) {
    }

    public static final Packet buildMove(Session session, MailContact contact, Handle source, Handle destination) {
        return null;
    }

    public static final Packet buildGroup(Session session, MailContact contact) {
        return null;
    }

    public static final Packet buildAllow(Session session, MailContact contact) {
        return null;
    }

    public static final Packet buildBlock(Session session, MailContact contact) {
        return null;
    }

    public static final void show(Object[] status) {
    }

    public static final void hide(Object[] status) {
    }

    public static final void refresh() {
    }

    public static final long latitudeKey(double latitude) {
        return 0;
    }

    public static final long longitudeKey(double longitude) {
        return 0;
    }

    public static final int heading(long lat0, long lon0, long lat1, long lon1) {
        return 400;
    }
}

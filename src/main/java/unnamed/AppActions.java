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

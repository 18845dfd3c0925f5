package unnamed;

/** FLAP/SNAC frames of the IM session: login, keep-alive, own status and list edits. */
public final class Codec2 {
    public static final boolean isHello(Packet frame) {
        return false;
    }

    public static final boolean isReply(Packet frame) {
        return false;
    }

    public static final boolean isError(Packet frame) {
        return false;
    }

    public static final Packet payload(Packet frame) {
        return null;
    }

    public static final byte[] getField(Packet data, int type) {
        return null;
    }

    public static final int getStatus(Packet data) {
        return 0;
    }

    /** The bytes that text gives as two hex digits each. */
    public static final Packet decode(String text) {
        Packet data = Builders.newPacket();
        for (int i = 0; i + 1 < text.length(); i += 2) data.writeByte(Integer.parseInt(text.substring(i, i + 2), 16));
        return data;
    }

    public static final Packet buildHello(Session session) {
        return null;
    }

    public static final Packet buildServerRequest(Session session, String account) {
        return null;
    }

    public static final Packet buildChallengeResponse(Session session, Packet keyReply) {
        return null;
    }

    public static final Packet buildKeyPacket(Session session, byte[] cookie) {
        return null;
    }

    public static final Packet buildStatusRequest(Session session) {
        return null;
    }

    public static final Packet buildProtocolRequest(Session session) {
        return null;
    }

    public static final Packet buildPing(Session session, int channel) {
        return null;
    }

    public static final void handleUpdate(Session session, Packet data) {
    }

    public static final void handleNotice(Session session, Packet data) {
    }

    public static final Packet buildText(Session session, MailContact contact, String text) {
        return null;
    }

    public static final Packet buildEntryRename(Session session, ChannelEntry group, String name) {
        return null;
    }

    public static final Packet buildEntryCreate(Session session, String name) {
        return null;
    }

    public static final Packet buildEntryRequest(Session session, ChannelEntry group) {
        return null;
    }

    public static final Packet buildContactUpdate(Session session, MailContact contact) {
        return null;
    }
}

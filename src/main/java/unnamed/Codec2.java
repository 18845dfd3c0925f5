/*
 * Builds outgoing frames in two ways: frame() for raw channel frames, and Guard.buildCommand or
 * Guard.buildEdit for commands and list edits. It also reads incoming frames: the channel byte
 * sorts them, payload() strips their headers, and getField() picks TLVs out of what is left.
 * Readers work on a new packet appended from the caller's, so the caller's own read position is
 * left where it was.
 */
package unnamed;

/** FLAP/SNAC frames of the IM session: login, keep-alive, own status and list edits. */
public final class Codec2 {
    public static final boolean isHello(Packet frame) {
        // Byte 1 is the channel that frame() writes after 0x2A: 1 for the hello, 2 for SNAC data
        // and 4 for an error or close.
        return frame.buffer[frame.position + 1] == 1;
    }

    public static final boolean isReply(Packet frame) {
        return frame.buffer[frame.position + 1] == 2;
    }

    public static final boolean isError(Packet frame) {
        return frame.buffer[frame.position + 1] == 4;
    }

    public static final Packet payload(Packet frame) {
        Packet data = Builders.newPacket().append(frame);
        // The FLAP header is 6 bytes: 0x2A, the channel, the sequence word and the length word.
        data.skip(6);
        if (isReply(frame)) {
            // Only channel-2 frames carry the 10-byte SNAC header: family, subtype, flags and a
            // 4-byte request id.
            data.skip(10);
            // Offset 10 of the frame is the SNAC flags word. With bit 0x8000 set, a length word
            // and that many bytes follow, so flags 0x8000 followed by a word of 6 skip 6 more
            // bytes.
            if ((frame.getShort(10) & 0x8000) != 0) data.skip(data.readWord());
        }
        return data;
    }

    public static final byte[] getField(Packet data, int type) {
        Packet tlvs = Builders.newPacket().append(data);
        // A TLV needs at least its type and length words, so 1 to 3 leftover bytes end the search.
        // The first match wins, and null means no TLV of that type.
        while (tlvs.length >= 4) {
            int found = tlvs.readWord();
            byte[] value = new byte[tlvs.readWord()];
            tlvs.readBytes(value);
            if (found == type) return value;
        }
        return null;
    }

    public static final int getStatus(Packet data) {
        byte[] code = getField(data, 8);
        // A status that is missing reads as 0.
        return code == null ? 0 : Builders.newPacket().putBytes(code).readWord();
    }

    /** The bytes that text gives as two hex digits each. */
    public static final Packet decode(String text) {
        Packet data = Builders.newPacket();
        // The test i + 1 < length drops a trailing odd digit, so "2A0" gives the single byte 0x2A.
        // A pair that is not hex throws NumberFormatException.
        for (int i = 0; i + 1 < text.length(); i += 2) data.writeByte(Integer.parseInt(text.substring(i, i + 2), 16));
        return data;
    }

    public static final Packet buildHello(Session session) {
        return frame(1, Builders.newPacket().writeInt(1));
    }

    public static final Packet buildServerRequest(Session session, String account) {
        return Guard.buildCommand(session, 0x1706, Builders.newPacket().writeWord(1).writeText(account));
    }

    public static final Packet buildChallengeResponse(Session session, Packet keyReply) {
        Packet reply = payload(keyReply);
        byte[] key = new byte[reply.readWord()];
        reply.readBytes(key);
        // The hash covers the key from the reply's length-prefixed field followed by the password,
        // and MD5 always gives 16 bytes.
        byte[] hash = md5(Builders.newPacket().putBytes(key).appendString(session.password).toBytes());
        return Guard.buildCommand(session, 0x1702, Builders.newPacket().writeWord(1).writeText(session.serverIdText)
                .writeWord(0x25).writeWord(hash.length).putBytes(hash));
    }

    public static final Packet buildKeyPacket(Session session, byte[] cookie) {
        // After version 1 comes TLV 6, which holds the cookie.
        return frame(1, Builders.newPacket().writeInt(1).writeWord(6).writeWord(cookie.length).putBytes(cookie));
    }

    public static final Packet buildStatusRequest(Session session) {
        return Guard.buildCommand(session, 0x010E, Builders.newPacket());
    }

    public static final Packet buildProtocolRequest(Session session) {
        return Guard.buildCommand(session, 0x0111, Builders.newPacket().writeInt(0));
    }

    public static final Packet buildPing(Session session, int channel) {
        return frame(channel, Builders.newPacket());
    }

    /** 0x131B: the answer to an authorization request; a refusal is reported. */
    public static final void handleUpdate(Session session, Packet data) {
        String name = Guard.readName(data);
        MailContact contact = (MailContact) session.findContact(name);
        // A contact that is not in the list is also reported, even when the answer is 1.
        if (data.readByte() == 1 && contact != null) contact.revokeVerified();
        else Codec.logStringArg(session, name);
    }

    public static final void handleNotice(Session session, Packet data) {
        session.handleResponse(data);
    }

    public static final Packet buildText(Session session, MailContact contact, String text) {
        return Sender.buildMessage(session, contact, text, System.currentTimeMillis());
    }

    public static final Packet buildEntryRename(Session session, ChannelEntry group, String name) {
        return Guard.buildEdit(session, 0x1309, groupItem(name, group.id));
    }

    public static final Packet buildEntryCreate(Session session, String name) {
        return Guard.buildEdit(session, 0x1308, groupItem(name, session.findFreeId()));
    }

    public static final Packet buildEntryRequest(Session session, ChannelEntry group) {
        // 0x130A removes the item, as in AppActions.toggle.
        return Guard.buildEdit(session, 0x130A, groupItem(group.name, group.id));
    }

    public static final Packet buildContactUpdate(Session session, MailContact contact) {
        return Guard.buildEdit(session, 0x130A, contact.buildCommand(2, null, contact.group));
    }

    /** A group item: name, group id, item id 0, type 1, no TLVs. */
    static final Packet groupItem(String name, int id) {
        return Builders.newPacket().writeText(name).writeWord(id).writeWord(0).writeWord(1).writeWord(0);
    }

    /** A FLAP frame: 0x2A, channel, a sequence word that post() fills in, the length, the data. */
    static final Packet frame(int channel, Packet data) {
        // The length word is data.length, taken before the append, so it counts only the body and
        // not the 6 header bytes.
        return Builders.newPacket().writeByte(0x2A).writeByte(channel).writeWord(0).writeWord(data.length).append(data);
    }

    static final byte[] md5(byte[] data) {
        try {
            return java.security.MessageDigest.getInstance("MD5").digest(data);
        } catch (java.security.NoSuchAlgorithmException e) {
            // The checked exception becomes unchecked, so callers need no throws clause.
            throw new RuntimeException(e.toString());
        }
    }
}

package unnamed;

/** User-detail and directory requests of the IM session. */
public final class UserRequests {
    public static final Packet buildUserRequest(Session session, String login) {
        return Guard.buildCommand(session, 0x1502, Builders.newPacket().writeWord(1).writeText(login));
    }

    /** The account's own details (nick, offset, limit, flag): 0x1502 with field i as TLV i + 2. */
    public static final Packet buildTable(Session session, String[] fields) {
        Packet data = Builders.newPacket();
        for (int i = 0; i < fields.length; i++) data.writeWord(i + 2).writeText(fields[i]);
        return Guard.buildCommand(session, 0x1502, data);
    }

    /** 0x1314: lets the user written to on the fly list this account without asking. */
    public static final Packet buildNewContact(Session session, String login) {
        return Guard.buildCommand(session, 0x1314, AppActions.named(login).writeWord(0).writeWord(0));
    }
}

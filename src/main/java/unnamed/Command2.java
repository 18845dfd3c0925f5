package unnamed;

/** User-detail and directory requests of the IM session. */
public final class Command2 {
    public static final Packet buildUserRequest(Session session, String login) {
        return Guard.buildCommand(session, 0x1502, Builders.newPacket().writeWord(1).writeText(login));
    }

    public static final Packet buildTable(Session session, String[] fields) {
        return null;
    }

    public static final Packet buildNewContact(Session session, String login) {
        return null;
    }
}

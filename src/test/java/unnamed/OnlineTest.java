/*
 * Logs two accounts in through the program's loop to check that they see each other's presence,
 * exchange messages and follow status and level changes. It then checks level, error-code, sync
 * and presence-colour rules on sessions and contacts built directly. online queues the session and
 * starts its login under the Device.app lock, then waits until the session is connected and lists
 * the other test account. offline finishes and dequeues it under the same lock, and every call on
 * a live session is made inside synchronized (Device.app).
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class OnlineTest {
    @Before
    public void setUp() throws Exception {
        Device.install();
    }

    static Session online(String id, String password) throws Exception {
        Session session = new Session(0, id, password);
        synchronized (Device.app) {
            Queues.peers().addElement(session);
            session.loadServerId(new NumberFormatException(id));
        }
        // 100002 waits for contact 100006, and any other id waits for 100002, so each of the two
        // test accounts is ready once it lists the other.
        Device.await(() -> session.isConnected() && session.findContact(id.equals("100002") ? "100006" : "100002") != null);
        return session;
    }

    static void offline(Session session) throws Exception {
        synchronized (Device.app) {
            session.finish();
            Queues.peers().removeElement(session);
        }
    }

    @Test
    public void twoAccountsSeeEachOtherTalkAndChangeStatus() throws Exception {
        Session ann = online("100002", "other");
        ChannelEntry group = ann.findEntryById(1);
        MailContact bob = (MailContact) ann.findContact("100006");
        assertSame(group, ann.getVisibleEntries().elementAt(0));
        assertSame(bob, group.members.elementAt(0));
        assertEquals(100, bob.kind);
        assertEquals("100006", bob.getDisplayName());
        assertFalse(bob.online);
        Session bobs = online("100006", "six");
        // bob's own login must show him online with status 256 in ann's session, and ann online in
        // his.
        Device.await(() -> bob.online && bob.status == 256 && ((MailContact) bobs.findContact("100002")).online);

        synchronized (Device.app) {
            ann.sendMessage(100006, 7L, "hi");
        }
        // The wait needs ann's linkCount back at 0 as well as the shown text.
        Device.await(() -> Device.shown().equals("'100002'hi\n") && ann.linkCount == 0);
        synchronized (Device.app) {
            bobs.applyWithArgs(bobs.findContact("100002"), new Object[]{"yo"});
        }
        Device.await(() -> Device.shown().equals("'100006'yo\n"));

        synchronized (Device.app) {
            // setProtocol(2) returns 0 on the live session, and ann's copy of bob takes on the
            // same code that mapErrorCode gives on bob's side.
            assertEquals(0, bobs.setProtocol(2));
        }
        Device.await(() -> bob.status == 0xfb0100 && bobs.mapErrorCode() == 0xfb0100);
        synchronized (Device.app) {
            bobs.dispatchCommand(4);
        }
        // Command 4 takes bob offline as seen by ann, with status 255, and leaves his level at 3;
        // command 0 brings him back online.
        Device.await(() -> !bob.online && bob.status == 255);
        assertEquals(3, bobs.getLevel());
        synchronized (Device.app) {
            bobs.dispatchCommand(0);
        }
        Device.await(() -> bob.online);
        offline(bobs);
        Device.await(() -> !bob.online);
        synchronized (Device.app) {
            ann.sendMessage(100006, 8L, "late");
        }
        // With bob logged out the message still completes, but the text shown after the quoted id
        // is a number rather than the message.
        Device.await(() -> Device.shown().matches("'100002'\\d+\n") && ann.linkCount == 0);
        offline(ann);
    }

    @Test
    public void levelStatusAndSyncRules() throws Exception {
        Session session = new Session(0, "1", "");
        session.state = 5;
        // In state 5, setProtocol(4) is answered with 499, and both the sync kind and the error
        // code follow from the state.
        assertEquals(499, session.setProtocol(4));
        assertEquals(5, session.getSyncKind());
        assertEquals(265, session.mapErrorCode());
        session.state = 100;
        session.errorCode = 16;
        // In state 100 the result depends on errorCode: 16 gives 0xFE0100, while 77 falls back to
        // 256.
        assertEquals(0xFE0100, session.mapErrorCode());
        session.errorCode = 77;
        assertEquals(256, session.mapErrorCode());
        session.state = 0;
        // A pending level of 6 is accepted with result 0 but reads back as 4, while 2 reads back
        // unchanged.
        assertEquals(0, session.setPendingLevel(6));
        assertEquals(4, session.getLevel());
        session.setPendingLevel(2);
        assertEquals(2, session.getLevel());
        assertEquals(371, session.getBaseCode());
        session.mode = 0x40002;
        assertEquals(2, session.getSyncKind());
    }

    /** Presence data: warning word, TLV count, then the TLVs. */
    private static Packet presence(int tag, Packet value) {
        return Builders.newPacket().writeWord(0).writeWord(1).writeWord(tag).writePacket(value);
    }

    @Test
    public void presenceTagsAndColours() throws Exception {
        Session owner = new Session(0, "1", "");
        MailContact x = new MailContact(owner, 5, 1, "x@im.test", "x", false);
        // Each row pairs a status word sent under tag 6 with the colour code it must yield;
        // 0x10000 gives the same 241 as 0.
        int[][] table = {{0, 241}, {19, 0xfb0100}, {17, 0xfe0100}, {0x6000, 0x1040100}, {0x2001, 0x1050100}, {256, 0xfc0100},
                {32, 0xfa0100}, {4, 0xfd0100}, {1, 0xf90100}, {0x10000, 241}};
        for (int i = 0; i < table.length; i++) {
            x.update(presence(6, Builders.newPacket().writeInt(table[i][0])), true);
            assertEquals(table[i][1], x.getColorCode());
        }
        byte[] signatures = new byte[576];
        signatures[2 * 16] = 9;
        Store.put(912, signatures);
        Store.put(909, new byte[16]);
        // The tag 13 value is built to match the table stored under 912, which sets containsAd and
        // leaves 271 in the low half of the status.
        x.update(presence(13, Builders.newPacket().putBytes(new byte[16]).putBytes(new byte[]{9}).putZeros(15)), false);
        assertTrue(x.containsAd);
        assertEquals(271, x.status & 0xffff);
        Packet mood = Builders.newPacket().writeWord(14).writeWord(3).putBytes("abc".getBytes()).putZeros(4);
        // A presence with two TLVs, a mood under tag 29 and an empty tag 39, leaves the status at
        // 0xf90100.
        x.update(Builders.newPacket().writeWord(0).writeWord(2).writeWord(29).writePacket(mood).writeWord(39).writeWord(0), true);
        assertEquals(0xf90100, x.status);
        MailContact y = new MailContact(owner, 6, 1, "y@im.test", "y", true);
        assertEquals(263, y.getColorCode());
        y.revokeVerified();
        // Revoking verification changes the colour from 263 to 233, and the display name then
        // comes from string 9003 instead of the name y.
        assertEquals(233, y.getColorCode());
        Store.put(9003, "#9003");
        assertEquals("#9003", y.getDisplayName());
        ListEntry row = y.buildEntry();
        assertSame(y, row.item);
        // The row built for the contact keeps the contact itself and its current colour code.
        assertEquals(233, row.color);
    }
}

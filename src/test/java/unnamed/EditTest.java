/*
 * Checks that group and contact edits made through live sessions reach the server, show up in
 * other sessions and in later logins, and are refused or kept local where the code expects it. It
 * also checks that a saved account and a folder read back from a Packet unchanged. Each online
 * test logs in with on, which queues the session as a peer, starts its login and waits for it.
 * Every later session call goes through run, so it holds the Device.app lock. The test then polls
 * with Device.await for the effect, and off finishes the session and dequeues it, so the next on
 * for the same id starts a fresh login.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class EditTest {
    @Before
    public void setUp() throws Exception {
        Device.install();
    }

    /** Logs the account in through the program's loop and waits for its stored list. */
    static Session on(String id, String password) throws Exception {
        Session session = new Session(0, id, password);
        run(() -> {
            Queues.peers().addElement(session);
            // The session's own id is handed over as the message of a NumberFormatException, the
            // argument type loadServerId takes; nothing has failed here.
            session.loadServerId(new NumberFormatException(id));
        });
        // Being connected is not enough: the test also waits for a nonzero selectedId, since the
        // group and contact lookups that follow read the stored list.
        Device.await(() -> session.isConnected() && session.selectedId != 0);
        return session;
    }

    /**
     * finish runs while the session is still in the peer queue, and both steps hold one lock, so
     * code synchronized on Device.app never sees only one of them done.
     */
    static void off(Session session) throws Exception {
        run(() -> {
            session.finish();
            Queues.peers().removeElement(session);
        });
    }

    /**
     * Runs job on the calling thread while holding the Device.app monitor, so an assertion thrown
     * inside the job fails the test directly.
     */
    static void run(Runnable job) {
        synchronized (Device.app) {
            job.run();
        }
    }

    /**
     * Linear search of entries by exact name that returns the first match, or null when none
     * matches; the await conditions rely on the null to see a group appear or vanish.
     */
    static ChannelEntry group(Session session, String name) {
        for (int i = 0; i < session.entries.size(); i++) {
            ChannelEntry entry = (ChannelEntry) session.entries.elementAt(i);
            if (entry.name.equals(name)) return entry;
        }
        return null;
    }

    /**
     * A missing contact stays null through the cast, so callers can test for absence.
     */
    static MailContact contact(Session session, String id) {
        return (MailContact) session.findContact(id);
    }

    @Test
    public void groupsAndContactsAreEditedAndKeptOnTheServer() throws Exception {
        Session ann = on("100011", "a");
        run(() -> ann.applyByName("Friends"));
        Device.await(() -> group(ann, "Friends") != null);
        // The same ChannelEntry object is kept from here on, and the rename is awaited on its own
        // name field, so applyNamed must change the entry in place.
        ChannelEntry friends = group(ann, "Friends");
        run(() -> ann.applyNamed(friends, "Pals"));
        Device.await(() -> friends.name.equals("Pals"));
        // The twin logs in before Cy is added, so it is already connected when the insert happens.
        Session twin = on("100011", "a");
        run(() -> ann.applyInsert("100013", "555", "Cy", friends, false));
        Device.await(() -> contact(ann, "100013") != null && friends.members.contains(contact(ann, "100013")));
        assertTrue(contact(ann, "100013").isVerifiedUser());
        // The twin looks the group up by the id of ann's entry, so both sessions must share the
        // server's group id.
        Device.await(() -> contact(twin, "100013") != null && twin.findEntryById(friends.id).members.contains(contact(twin, "100013")));
        off(twin);
        // The move runs after the twin has gone, so only ann's session follows it live.
        run(() -> ann.applyMove(contact(ann, "100013"), friends, ann.findEntryById(1)));
        Device.await(() -> contact(ann, "100013") != null && contact(ann, "100013").group == 1);
        off(ann);

        // A fresh login reads everything back, so the checks below show that the name, the move to
        // group 1 and the emptied group were stored and not only held in the old session's
        // objects.
        Session again = on("100011", "a");
        MailContact cy = contact(again, "100013");
        assertEquals("Cy", cy.name);
        assertTrue(again.findEntryById(1).members.contains(cy));
        assertEquals(0, group(again, "Pals").members.size());
        // Here applyEntry drops the empty group and applyUpdate drops the contact; the wait needs
        // both gone before the server side is checked.
        run(() -> again.applyEntry(group(again, "Pals")));
        run(() -> again.applyUpdate(cy));
        Device.await(() -> group(again, "Pals") == null && contact(again, "100013") == null);
        assertFalse(Device.im.lists("100011", 1, "Pals") || Device.im.lists("100011", 0, "100013"));
        off(again);
    }

    @Test
    public void allowAndBlockAreSwappedInOrderAndAllGoWithTheContact() throws Exception {
        Session ann = on("100011", "a");
        // The contact is blocked, then allowed, then blocked again. Each swap must clear the
        // opposite mark both in the session and on the server, so the contact is never allowed and
        // blocked at once.
        run(() -> ann.applyReplace(contact(ann, "100012")));
        Device.await(() -> contact(ann, "100012").isBlocked() && Device.im.lists("100011", 3, "100012"));
        assertFalse(contact(ann, "100012").isAllowed());
        run(() -> ann.applyAdd(contact(ann, "100012")));
        Device.await(() -> contact(ann, "100012").isAllowed() && !contact(ann, "100012").isBlocked());
        assertFalse(Device.im.lists("100011", 3, "100012"));
        run(() -> ann.applyReplace(contact(ann, "100012")));
        Device.await(() -> contact(ann, "100012").isBlocked() && !contact(ann, "100012").isAllowed());
        assertFalse(Device.im.lists("100011", 2, "100012"));
        // applyRemove marks the contact ignored; deleting it with applyUpdate afterwards must
        // clear the ignore and block entries along with the contact itself.
        run(() -> ann.applyRemove(contact(ann, "100012")));
        Device.await(() -> contact(ann, "100012").isIgnored() && Device.im.lists("100011", 14, "100012"));
        run(() -> ann.applyUpdate(contact(ann, "100012")));
        Device.await(() -> contact(ann, "100012") == null);
        assertFalse(Device.im.lists("100011", 14, "100012") || Device.im.lists("100011", 3, "100012")
                || Device.im.lists("100011", 0, "100012"));
        // Once 100012 is gone entirely it can be added again under group 1, so the deletion left
        // nothing that blocks a new insert.
        run(() -> ann.applyInsert("100012", null, "Bo", ann.findEntryById(1), true));
        Device.await(() -> contact(ann, "100012") != null);
        off(ann);
    }

    @Test
    public void aRefusedEditIsShownAndAPendingContactGoesOnlyLocally() throws Exception {
        Session ann = on("100011", "a");
        // The edit on the new entry returns 0, and the account still has no contact 100014; the
        // log checks below show what was and was not sent for it.
        run(() -> assertEquals(0, ann.applyUpdate(ann.createEntry("100014"))));
        assertNull(ann.findContact("100014"));
        // Group 77 is built locally and never added to the session, so its rename is refused: the
        // refusal is shown for the account, and the local name stays x.
        ChannelEntry unknown = new ChannelEntry(ann, 77, "x");
        run(() -> ann.applyNamed(unknown, "y"));
        Device.await(() -> Device.shown().equals("'100011'2\n"));
        assertEquals("x", unknown.name);
        assertTrue(Device.im.log.contains("auth 1314 100011 to 100014"));
        assertFalse(Device.im.log.toString().contains("130a 100014"));
        off(ann);
    }

    @Test
    public void authorizationIsAskedAnsweredAndGrantedAhead() throws Exception {
        Session cat = on("100015", "c");
        Session dan = on("100016", "d");
        // 100016 is online when it is added and does not read as verified; the shown text that
        // follows names both accounts.
        run(() -> cat.applyInsert("100016", "555", "Dan", cat.findEntryById(1), false));
        Device.await(() -> contact(cat, "100016") != null && !contact(cat, "100016").isVerifiedUser());
        Device.await(() -> Device.shown().equals("'100016'100015\n"));
        // 100017 is not logged in when it is added, yet unlike 100016 it reads as verified at
        // once.
        run(() -> cat.applyInsert("100017", null, "Eve", cat.findEntryById(1), false));
        Device.await(() -> contact(cat, "100017") != null);
        assertTrue(contact(cat, "100017").isVerifiedUser());
        Session eve = on("100017", "e");
        run(() -> eve.createEntry("100015"));
        // Once eve's session creates an entry for 100015, cat's contact for eve turns unverified.
        Device.await(() -> !contact(cat, "100017").isVerifiedUser());
        off(eve);
        off(dan);
        off(cat);
        // After all three sessions log out, a fresh login must keep both contacts unverified, so
        // the states were stored on the server and not only in the old session.
        Session back = on("100015", "c");
        assertFalse(contact(back, "100016").isVerifiedUser() || contact(back, "100017").isVerifiedUser());
        off(back);
    }

    @Test
    public void detailsComeBackForContactsAndFailForUnknownUsers() throws Exception {
        Session ann = on("100011", "a");
        Session bob = on("100012", "b");
        run(() -> ann.applyTable(new String[]{"Ann", "3", "7", "1"}));
        Device.await(() -> Device.im.log.contains("details of 100011"));
        MailContact a = contact(bob, "100011");
        // bob asks for the details of his contact, and the strings ann stored come back parsed: 3,
        // 7 and 1 become the integer offset, limit and flag.
        run(() -> bob.applyDelete(a));
        Device.await(() -> "Ann".equals(a.name) && a.offset.intValue() == 3 && a.limit.intValue() == 7 && a.flag.intValue() == 1);
        assertNull(Store.get(1321));
        // Only the second value changes, so the later wait for offset 5 proves that a fresh copy
        // was read.
        run(() -> ann.applyTable(new String[]{"Ann", "5", "7", "1"}));
        Device.await(() -> java.util.Collections.frequency(Device.im.log, "details of 100011") == 2);
        // Inserting a contact bob already has, under a new name, updates the same MailContact in
        // place and refreshes its details instead of making a second contact.
        run(() -> bob.applyInsert("100011", null, "Al", bob.findEntryById(1), false));
        Device.await(() -> "Al".equals(a.name) && a.offset.intValue() == 5);
        assertSame(a, contact(bob, "100011"));
        assertFalse(Device.im.log.toString().contains("1308 100011"));
        // Asking for the details of a user the server does not know ends in an error shown for
        // bob's account.
        run(() -> bob.applyDelete(bob.createEntry("999999")));
        Device.await(() -> Device.shown().equals("'100012'20\n"));
        off(bob);
        off(ann);
    }

    @Test
    public void aSavedAccountReadsBackEqual() throws Exception {
        Session saved = new Session(0, "100020", "pw");
        ChannelEntry work = new ChannelEntry(saved, 3, "Work");
        saved.addEntry(work);
        MailContact kim = new MailContact(saved, 12, 3, "kim", "Kim", true);
        work.addMember(kim);
        kim.setPrivacyId(3, 40);
        saved.createEntry("lee");
        saved.mode = 2;
        saved.setPendingLevel(5);
        assertEquals(5, saved.getLevel());
        Packet out = Builders.newPacket();
        // open writes the whole account into out and leaves the sync kind at 19. The read
        // constructor consumes the packet, and the zero length asserted below shows nothing was
        // left unread.
        saved.open(out, true, true);
        assertEquals(19, saved.getSyncKind());
        Session read = new Session(out);
        assertEquals("100020", read.serverIdText);
        assertEquals("pw", read.password);
        assertEquals(19, read.getSyncKind());
        assertEquals(5, read.getLevel());
        assertEquals(0, out.length);
        ChannelEntry back = (ChannelEntry) read.entryAt(0);
        assertEquals(1, read.entries.size());
        assertEquals("Work", back.name);
        MailContact again = (MailContact) back.members.elementAt(0);
        // The group member and the contact found by id must be one object, so reading links
        // contacts into groups rather than copying them.
        assertSame(again, read.findContact("kim"));
        assertEquals("Kim", again.name);
        assertEquals(12, again.kind);
        assertEquals(40, again.blockId);
        assertTrue(again.isVerifiedUser());
        // The read copy's main channel is marked primary, and its first member is a system
        // contact.
        assertTrue(((MailContact) read.mainChannel.members.elementAt(0)).isSystem());
        assertTrue(read.mainChannel.primary);
    }

    @Test
    public void aFolderReadsBackWithItsLeaves() throws Exception {
        Tree tree = new Tree();
        FolderNode folder = new FolderNode(tree, 2, "F");
        // Each leaf is built from a packet holding one optional string; the second holds null, to
        // check that an absent title survives the round trip.
        folder.add(new Leaf(tree, Builders.newPacket().writeOptionalString("a")));
        folder.add(new Leaf(tree, Builders.newPacket().writeOptionalString(null)));
        folder.expanded = true;
        Packet out = Builders.newPacket();
        folder.write(out, true);
        FolderNode read = new FolderNode(tree, out);
        assertEquals(0, out.length);
        assertEquals("F", read.title);
        assertEquals(2, read.getCount());
        assertEquals("a", ((Leaf) read.children.elementAt(0)).title);
        assertNull(((Leaf) read.children.elementAt(1)).title);
        // A folder built with no children reads as empty, while the read one does not.
        assertTrue(read.expanded && !read.isEmpty() && new FolderNode(tree, 0, null).isEmpty());
        // markAllChildren returns the folder itself, so its children can be read from the result.
        assertTrue(((Leaf) read.markAllChildren().children.elementAt(1)).marked);
    }
}

package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class SessionTest {
    @Before
    public void setUp() throws Exception {
        Device.install();
    }

    /** A session for the account, the first peer (the gauge's), driven by the program's loop. */
    private static Session login(String id, String password) {
        Session session = new Session(0, id, password);
        // Both steps run under the Device.app monitor, the same lock the tests take before reading
        // or changing session fields.
        synchronized (Device.app) {
            Queues.peers().insertElementAt(session, 0);
            session.loadServerId(new NumberFormatException(id));
        }
        return session;
    }

    private static void drop(Session session) {
        synchronized (Device.app) {
            Queues.peers().removeElement(session);
        }
    }

    @Test
    public void logsInKeepsAliveAndLogsOut() throws Exception {
        Session session = login("100002", "other");
        Device.await(() -> session.isConnected());
        assertTrue(Device.im.online.containsKey("100002"));
        assertEquals(90, session.progress);
        assertEquals(256, session.mapErrorCode());
        Device.await(() -> Device.im.log.contains("verified 100002"));
        synchronized (Device.app) {
            // A deadline of 0 has already passed, so the session's loop sends a ping; the
            // assertions below then expect the server's "ping" line and a new deadline in the
            // future.
            session.pingDeadline = 0;
        }
        Device.await(() -> Device.im.log.contains("ping 100002"));
        assertTrue(session.pingDeadline > System.currentTimeMillis());
        synchronized (Device.app) {
            assertEquals(0, session.finish());
        }
        Device.await(() -> Device.im.log.contains("signed off 100002"));
        assertEquals(0, session.state);
        assertEquals(255, session.mapErrorCode());
        drop(session);
    }

    @Test
    public void aCloseFromTheServerEndsTheSession() throws Exception {
        Session session = login("100005", "five");
        Device.await(() -> Device.im.online.containsKey("100005") && session.isConnected());
        // kick sends a close frame with error code 1 and drops the socket, so the session shows
        // its id in quotes followed by "1".
        Device.im.kick("100005");
        Device.await(() -> session.state == 0);
        assertEquals("'100005'1\n", Device.shown());
        drop(session);
    }

    /**
     * Expects the login to show the id in quotes followed by text. It also expects the session to
     * stop and the server not to list the account. After one more Device.app step, the screen's
     * gauge must read 0.
     */
    private static void refused(String id, String password, String text) throws Exception {
        Session session = login(id, password);
        Device.await(() -> Device.shown().equals("'" + id + "'" + text + "\n"));
        assertEquals(0, session.state);
        assertFalse(Device.im.online.containsKey(id));
        Device.app.step();
        assertEquals(0, ((javax.microedition.lcdui.Gauge) ((javax.microedition.lcdui.Form) Device.app.screen()).get(0)).getValue());
        drop(session);
    }

    @Test
    public void eachRefusalIsReportedAndEndsTheLogin() throws Exception {
        // Seeds keys 461 to 466, so the refusals below show as "#461" to "#466".
        for (int id = 461; id <= 466; id++) Store.put(id, "#" + id);
        refused("100003", "", "#462");
        refused("100002", "wrong", "#461");
        refused("999", "", "#463");
        refused("100021", "", "#464");
        refused("100024", "", "#465");
        refused("100030", "", "30");
        refused("abc", "", "java.lang.NumberFormatException: abc");
        Store.put(1180498, "socket://127.0.0.1:1");
        refused("100002", "other", "java.net.ConnectException: Connection refused");
        Store.put(1180498, "socket://127.0.0.1:" + Device.im.authPort());
    }

    /**
     * Advances the task once directly after Sender.remove and expects the failed connection to
     * leave state -1.
     */
    private static LoadTask failed(String url) {
        LoadTask task = new LoadTask(url);
        Sender.remove(task);
        task.advance();
        assertEquals(-1, task.state);
        return task;
    }

    @Test
    public void aFailedConnectionIsDescribedByItsClass() throws Exception {
        for (int id = 941; id <= 947; id++) Store.put(id, "#" + id);
        LoadTask refused = failed("socket://127.0.0.1:1");
        assertTrue(refused.isErrorIO());
        // An I/O failure's description is the exception text followed by "#941#944"; its report
        // puts a line break before "#947".
        assertEquals("java.net.ConnectException: Connection refused#941#944", refused.getErrorDescription());
        assertEquals("java.net.ConnectException: Connection refused\n#947", refused.getErrorReport());
        assertTrue(failed("nothing://x").getErrorDescription().endsWith("#943"));
        LoadTask bad = failed("socket://127.0.0.1:x");
        assertFalse(bad.isErrorIO());
        assertTrue(bad.getErrorDescription().endsWith("#942"));
        // A task that was never advanced describes itself as "#946".
        assertEquals("#946", new LoadTask("socket://127.0.0.1:1").getErrorDescription());
    }
}

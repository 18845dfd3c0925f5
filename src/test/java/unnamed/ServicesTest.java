/*
 * Checks Codec's network and file services against local servers: contact requests that add
 * folders and items, record fetches over HTTP, directory listings, buffered and plain socket
 * connections, and a login for an account without a numeric id. setUp starts one RecordServer for
 * the whole run and keeps its address in host. Before each test it points store entries 3278932
 * and 2099284 at that server's /r and /b/ paths. The await and fetched helpers poll every 50 ms
 * for up to about five seconds.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import standin.ContactServer;
import standin.RecordServer;

public class ServicesTest {
    /**
     * Set by the first setUp and reused afterwards, so the record server is started only once.
     */
    private static String host;

    @Before
    public void setUp() throws Exception {
        Device.install();
        Codec.initBuffers();
        if (host == null) host = "http://127.0.0.1:" + RecordServer.start(0, Device.im);
        Store.put(3278932, host + "/r");
        Store.put(2099284, host + "/b/");
    }

    private static void await(Object[] holder, int slot, int size) throws Exception {
        // Polls up to 100 times, then asserts the exact size, so too many entries fail as well as
        // too few.
        for (int i = 0; i < 100 && Lists.size((Vector) holder[slot]) < size; i++) Thread.sleep(50);
        assertEquals(size, Lists.size((Vector) holder[slot]));
    }

    private static Object[] fetched(Object[] record) throws Exception {
        // A record is taken as done once slot 0 or slot 3 is set; the tests read slot 0 for an
        // error and slot 3 for a body.
        for (int i = 0; i < 100 && record[0] == null && record[3] == null; i++) Thread.sleep(50);
        return record;
    }

    @Test
    public void contactRequestsAddTheirEntriesAndADuplicateIsRefused() throws Exception {
        Account account = new Account("socket://127.0.0.1:" + ContactServer.start(0), new byte[]{7, 1}, new byte[]{3});
        Codec.buildSimpleRequest(account, "friends");
        // A one-slot holder lets await poll account.folders through the same slot lookup used for
        // two slots below.
        await(new Object[]{account.folders}, 0, 1);
        Folder folder = (Folder) account.folders.elementAt(0);
        assertEquals(1, folder.id);
        assertEquals(2, folder.kind);
        Vector params = new Vector();
        params.addElement("topic");
        Codec.buildRequest(account, "room", true, params);
        Codec.buildListRequest(account, "5551234", new String[]{"home", "work"}, folder);
        Codec.buildFieldRequest(account, 3, "ann", "hello", "let me in", folder, false);
        // Slot 1 is folder.children, which needs two items, the list request's and ann's, before
        // the root folder's room is read.
        await(new Object[]{account.rootFolder().children, folder.children}, 1, 2);
        Item room = (Item) account.rootFolder().children.elementAt(0);
        assertEquals("room", room.title);
        assertEquals("room", room.address);
        assertEquals("ann", ((Item) folder.children.elementAt(1)).address);
        assertTrue(Sender.names.contains("ann"));
        // Repeating the field request for ann and the simple request for friends must add nothing:
        // the shown text names friends, and folder keeps its two children.
        Codec.buildFieldRequest(account, 3, "ann", "hello", "let me in", folder, false);
        Codec.buildSimpleRequest(account, "friends");
        Device.await(() -> Device.shown().equals("'friends'5\n"));
        assertEquals(2, folder.children.size());
    }

    @Test
    public void recordsFetchTheirValuesThenTheBodyOrKeepTheError() throws Exception {
        Object[] record = fetched(Codec.buildLongRecord("a@b", "g", "o", "x", "s", "w", "i", 1, 2, 3, 4, 5, "p", "q"));
        assertNull(record[0]);
        assertEquals(Device.im.mainAddress(), record[5]);
        assertEquals("1", record[20]);
        assertEquals(record[4], new String((byte[]) record[3]));
        Store.put(3278932, host + "/b/unknown");
        // Pointing 3278932 at an unknown path ends the fetch with an error in slot 0 whose message
        // is the HTTP status 404.
        assertEquals("404", ((Throwable) fetched(Codec.buildDefaultRecord())[0]).getMessage());
    }

    @Test
    public void headersStopAtStatusZeroAndNeedEveryValue() throws Exception {
        final String[] answer = {"<r>" + RecordServer.entry(1247577, "k") + RecordServer.entry(395633, "0") + "</r>"};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.sendResponseHeaders(200, answer[0].length());
                exchange.getResponseBody().write(answer[0].getBytes());
                exchange.close();
            }
        });
        server.start();
        Store.put(3278932, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        // The fetch runs in the background; the loops below wait until Support.activities[0] has
        // risen, or slot 20 is already set, and then fallen back to 0.
        Object[] record = Codec.buildDefaultRecord();
        while (Support.activities[0] == 0 && record[20] == null) Thread.sleep(10);
        while (Support.activities[0] > 0) Thread.sleep(10);
        // A status of 0 ends the fetch with no error, nothing in slot 6 and 0 in slot 1.
        assertEquals("0", record[20]);
        assertNull(record[0]);
        assertNull(record[6]);
        assertEquals(0, ((Integer) record[1]).intValue());
        answer[0] = answer[0].replace("\"0\"", "\"2\"");
        // The same answer with status 2 instead of 0 ends the fetch with a RuntimeException in
        // slot 0.
        assertTrue(fetched(Codec.buildDefaultRecord())[0] instanceof RuntimeException);
        server.stop(0);
    }

    @Test
    public void filesListTheRootsOrASortedFolderOrTheError() throws Exception {
        // A null path lists the roots, which include c/.
        assertTrue(new Codec(null).listDirectory().contains("c/"));
        File folder = new File(Device.files, "c/list");
        folder.mkdirs();
        new File(folder, "b").createNewFile();
        new File(folder, "a").createNewFile();
        assertTrue(new Codec("c/").listDirectory().contains("list/"));
        Vector entries = new Codec("c/list/").listDirectory();
        // A folder listing starts with an empty string and then gives the names in sorted order,
        // although b was created before a.
        assertEquals("[, a, b]", entries.toString());
        // A missing folder gives two entries: an empty string, then a text beginning with /.
        entries = new Codec("c/none/x").listDirectory();
        assertEquals(2, entries.size());
        assertEquals("", entries.elementAt(0));
        assertTrue(((String) entries.elementAt(1)).startsWith("/"));
    }

    @Test
    public void socketSessionsBufferTheInputAndKeepThePumpsError() throws Exception {
        ServerSocket listener = new ServerSocket(0);
        String url = "socket://127.0.0.1:" + listener.getLocalPort();
        // true asks for buffered input: a pump reads ahead, so availableBytes reports the bytes
        // before any read.
        Object[] buffered = Codec.openConnection(url, true);
        Socket peer = listener.accept();
        peer.getOutputStream().write("hi".getBytes());
        for (int i = 0; i < 100 && Codec.availableBytes(buffered) < 2; i++) Thread.sleep(20);
        byte[] got = new byte[2];
        assertEquals(2, Codec.readOrBuffer(buffered, got, 0, 2));
        assertEquals("hi", new String(got));
        Codec.writeOutput(buffered, "ok".getBytes(), 2);
        InputStream in = peer.getInputStream();
        assertEquals('o', in.read());
        peer.close();
        // After the peer closes, the test waits 3.5 s for the pump to notice; availableBytes then
        // throws an EOFException instead of returning a count.
        Thread.sleep(3500);
        try {
            Codec.availableBytes(buffered);
            fail();
        } catch (Throwable e) {
            assertTrue(e instanceof EOFException);
        }
        Codec.closeConnection(buffered, false);
        Object[] plain = Codec.openConnection(url, false);
        OutputStream out = listener.accept().getOutputStream();
        out.write("xyz".getBytes());
        // The plain connection reads from the socket as asked, so skipping 2 drops x and y and the
        // next read gets z.
        Codec.skipInput(plain, 2);
        assertEquals(1, Codec.readOrBuffer(plain, got, 0, 1));
        assertEquals('z', got[0]);
        // The connection is listed under 1380 until closeAllConnections empties that list.
        assertTrue(Store.vector(1380).contains(plain));
        Codec.closeAllConnections();
        assertEquals(0, Store.vector(1380).size());
        listener.close();
    }

    @Test
    public void anAccountWithoutANumericIdLogsInThroughARecord() throws Exception {
        Session session = new Session(0, "", null);
        synchronized (Device.app) {
            Queues.peers().addElement(session);
            session.resetState();
        }
        Device.await(() -> session.isConnected());
        // With an empty id, the session gets its serverId from the server: above 700000, with
        // loginParts null and that id among the online ones.
        assertTrue(session.serverId > 700000);
        assertNull(session.loginParts);
        assertTrue(Device.im.online.containsKey(Integer.toString(session.serverId)));
        synchronized (Device.app) {
            Queues.peers().removeElement(session);
        }
    }
}

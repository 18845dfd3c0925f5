/*
 * Checks what Codec puts on its queue. The tests cover the tags and merging of queued ops, the
 * formatting of report texts, and how coded names are matched against the byte table under 300.
 * tags drains the queue with Codec.dequeue and joins each int[] entry's first element, or -1 for
 * any other entry. The op and report tests run under the Device.app lock, so nothing synchronized
 * on it touches the queue between adding and checking.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.Vector;


import org.junit.Before;
import org.junit.Test;

public class QueueTest {
    @Before
    public void setUp() throws Exception {
        Device.install();
    }

    private static String tags() {
        StringBuffer text = new StringBuffer();
        Object entry;
        while ((entry = Codec.dequeue()) != null) text.append(entry instanceof int[] ? ((int[]) entry)[0] : -1);
        return text.toString();
    }

    @Test
    public void startShowsTheTextsTheQueueCarries() throws Exception {
        Codec.logStringArg(null, "down");
        Device.await(() -> Device.shown().equals("'null'down\n"));
        Codec.logStringWrapped(null, "up");
        Device.await(() -> Device.shown().equals("'null'up\n"));
    }

    @Test
    public void opsKeepTheirOrderAndOneQuadAfterTheLastPairOrFlag() {
        synchronized (Device.app) {
            opsKeepTheirOrder();
        }
    }

    private void opsKeepTheirOrder() {
        Codec.initBuffers();
        Codec.sendStartOp();
        Codec.addQuadOp(1, 2, 3, 4);
        Codec.addPairOp(1, 2);
        Codec.addQuadOp(1, 2, 3, 4);
        Codec.addPairOpAlt(1, 2);
        Codec.addQuadOp(1, 2, 3, 4);
        Codec.addTripleOp(1, 2, 3);
        // Only the first four tags of the drained queue are pinned.
        assertEquals("1658", tags().substring(0, 4));
        Codec.addFlagOp(1, 2, 3, 4, true);
        Codec.addQuadOp(5, 6, 7, 8);
        Codec.addQuadOp(9, 9, 9, 9);
        Vector queue = Store.vector(1269);
        assertEquals(2, queue.size());
        assertEquals(1, ((int[]) queue.elementAt(0))[5]);
        // After a flag op and two quads, the queue under 1269 holds two entries: the first has 1
        // at index 5, and the second carries the last quad's 9 at index 4, so the 5, 6, 7, 8 quad
        // is not kept as its own entry.
        assertEquals(9, ((int[]) queue.elementAt(1))[4]);
        Codec.sendStopOp();
        Codec.sendStopOp();
        // Two stop ops in a row add the same object twice.
        assertSame(queue.elementAt(2), queue.elementAt(3));
    }

    @Test
    public void reportsQuoteTheirValueIntoThePattern() {
        synchronized (Device.app) {
            reports();
        }
    }

    private void reports() {
        Store.put(455, "a % b");
        Store.put(456, ":");
        Codec.reportOpC(new Object[]{null, null, "name"}, 7);
        // The % in 455's pattern is replaced by the quoted name, and 456's text with the number
        // follows it.
        assertEquals("a 'name' b:7", Codec.dequeue());
        Store.put(455, "%");
        Store.put(459, "#459");
        try {
            Codec.formatQuoted(459, "x");
            fail();
        } catch (StringIndexOutOfBoundsException expected) {
        }
        Store.put(456, null);
        Codec.enqueueTask(null);
        // With 456 unset, enqueueTask(null) queues an Event of kind 6.
        assertEquals(6, ((Event) Codec.dequeue()).kind);
    }

    @Test
    public void codedNamesMatchTheByteTable() {
        byte[] table = Store.bytes(300);
        int code = 3 << 16 | 20;
        // code packs a length of 3 in its high half and an offset of 20 in its low half, so only
        // the 3 table bytes at 20 match; a shifted start, a shorter string or null do not.
        assertTrue(Codec.matchesCoded(code, new String(table, 20, 3)));
        assertFalse(Codec.matchesCoded(code, new String(table, 21, 3)));
        assertFalse(Codec.matchesCoded(code, new String(table, 20, 2)));
        assertFalse(Codec.matchesCoded(code, null));
        assertTrue(Codec.matchesCoded(452, "%"));
        assertTrue(Codec.matchesCoded(451, ""));
    }
}

package unnamed;

import java.util.Vector;

/**
 * A map tile request (kind, level, layer, x, y; equal tiles are equal keys), the scheduler of those
 * requests, and the registry of the LoadTasks that the program's loop drives.
 */
public final class Sender {
    private static final Vector tasks = new Vector();
    private static final Vector queue = new Vector();

    public int kind;
    public int level;
    public int layer;
    public int x;
    public int y;

    public Sender(int kind, int level, int layer, int x, int y) {
        this.kind = kind;
        this.level = level;
        this.layer = layer;
        this.x = x;
        this.y = y;
    }

    public final boolean equals(Object other) {
        if (!(other instanceof Sender)) return false;
        Sender tile = (Sender) other;
        return tile.kind == kind && tile.level == level && tile.layer == layer && tile.x == x && tile.y == y;
    }

    public final int hashCode() {
        return ((((kind * 31 + level) * 31 + layer) * 31) + x) * 31 + y;
    }

    public static final void add(LoadTask task) {
        tasks.addElement(task);
    }

    public static final void remove(LoadTask task) {
        tasks.removeElement(task);
    }

    /** The registered tasks, copied, so that a task may remove itself while they are driven. */
    public static final LoadTask[] tasks() {
        synchronized (tasks) {
            LoadTask[] copy = new LoadTask[tasks.size()];
            tasks.copyInto(copy);
            return copy;
        }
    }

    public static final void reset() {
        synchronized (queue) {
            queue.removeAllElements();
        }
    }

    public static final void request(Sender tile) {
        synchronized (queue) {
            if (!queue.contains(tile)) {
                queue.addElement(tile);
                queue.notifyAll();
            }
        }
    }

    /** Asks again for each tile still wanted, through the image cache, so a loaded one is not fetched again. */
    public static final void requestAll(Vector tiles) {
        for (int i = 0; i < tiles.size(); i++) Codec.loadImage((Sender) tiles.elementAt(i));
    }

    /** The oldest request; waits while there is none. */
    public static final Sender next() {
        synchronized (queue) {
            while (queue.isEmpty()) {
                try {
                    queue.wait();
                } catch (InterruptedException e) {
                }
            }
            return (Sender) queue.elementAt(0);
        }
    }

    public static final void finish(Sender tile) {
        synchronized (queue) {
            queue.removeElement(tile);
        }
    }

    /** Puts the request behind the others. */
    public static final void retry(Sender tile) {
        finish(tile);
        request(tile);
    }

    /** Sorts the names in place. */
    public static final void sortEntries(Vector names) {
        for (int i = 1; i < names.size(); i++) {
            Object name = names.elementAt(i);
            int j = i;
            while (j > 0 && ((String) names.elementAt(j - 1)).compareTo((String) name) > 0) {
                names.setElementAt(names.elementAt(j - 1), j);
                j--;
            }
            names.setElementAt(name, j);
        }
    }

    /** The names of the entries added lately, each once. */
    static final Vector names = new Vector();

    public static final void noteName(String name) {
        if (!names.contains(name)) names.addElement(name);
    }

    /** -1 while a connection is still being opened, so that a new login waits; else 0. */
    public static final int connectionStatus() {
        LoadTask[] open = tasks();
        for (int i = 0; i < open.length; i++) {
            if (open[i].state == 1) return -1;
        }
        return 0;
    }

    /** Bytes received by the peers, counted as their frames arrive. */
    public static long incoming;

    public static final void logIncoming(Peer peer, Packet frame) {
        incoming += frame.length;
    }

    public static final Packet buildMessage(Session session, MailContact contact, String text, long cookie) {
        byte[] name = Packet.utf8(contact.email);
        byte[] bytes = Packet.utf8(text);
        Packet message = Builders.newPacket().writeWord(0x0101).writeWord(bytes.length + 4).writeInt(0).putBytes(bytes);
        return Guard.buildCommand(session, 0x0406, Builders.newPacket().writeInt((int) (cookie >> 32)).writeInt((int) cookie)
                .writeWord(1).writeByte(name.length).putBytes(name).writeWord(2).writePacket(message).writeWord(3).writeWord(0));
    }

    /** True while no tile request waits: the loader then idles with its status hidden. */
    public static final boolean isIdle() {
        synchronized (queue) {
            return queue.isEmpty();
        }
    }
}

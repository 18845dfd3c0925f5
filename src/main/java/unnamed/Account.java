package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * An account of the mail-style contact service: its folders and the requests it submits over one
 * socket session. A frame either way is a sequence word, a command word, a length word and the
 * body; an acknowledgement repeats its request's sequence and starts with a status word.
 */
public final class Account extends Tree implements Runnable {
    public Object key;
    public Object textKey;
    public final Vector folders = Builders.newVector();
    private final Folder root;
    private final String url;
    private final Hashtable pending = new Hashtable();
    private Object[] session;
    private int sequence;
    private int lastFolderId;

    public Account(String url, Object key, Object textKey) {
        this.url = url;
        this.key = key;
        this.textKey = textKey;
        root = new Folder(this, 0, 0, Store.emptyText());
    }

    public final Folder rootFolder() {
        return root;
    }

    public final int nextFolderId() {
        return ++lastFolderId;
    }

    /** The request framed with the next sequence number. */
    public final Object command(int command, Packet body) {
        return Builders.newPacket().writeWord(++sequence).writeWord(command).writePacket(body);
    }

    /** Sends the framed request in callback[0] and keeps the callback until its answer comes. */
    public final synchronized Packet submit(Object[] callback) {
        Packet frame = (Packet) callback[0];
        try {
            if (session == null) {
                session = Codec.openConnection(url, false);
                new Thread(this).start();
            }
            pending.put(Numbers.box(frame.getShort(0)), callback);
            Codec.writeOutput(session, frame.toBytes(), frame.length);
            return frame;
        } catch (IOException e) {
            Codec.closeConnection(session, true);
            session = null;
            throw new RuntimeException(e.toString());
        }
    }

    /** Reads the acknowledgements and hands each to the handler of its callback's kind. */
    public final void run() {
        Object[] in = session;
        try {
            while (true) {
                Packet head = readFully(in, 6);
                Object[] callback = (Object[]) pending.remove(Numbers.box(head.readWord()));
                head.readWord();
                Packet response = readFully(in, head.readWord());
                int code = response.readWord();
                switch (((Integer) callback[1]).intValue()) {
                    case 15:
                        Codec.handleRequestResponse(this, code, callback, response);
                        break;
                    case 4:
                        Codec.handleSimpleResponse(this, code, callback);
                        break;
                    case 5:
                        Codec.handleListResponse(this, code, callback, response);
                        break;
                    case 9:
                        Codec.handleFieldResponse(this, code, callback, response);
                        break;
                }
            }
        } catch (Throwable e) {
            Codec.closeConnection(in, false);
            synchronized (this) {
                if (session == in) session = null;
            }
        }
    }

    private static Packet readFully(Object[] in, int count) throws IOException {
        byte[] data = new byte[count];
        for (int at = 0, n; at < count; at += n) {
            if ((n = Codec.readOrBuffer(in, data, at, count - at)) < 0) throw new EOFException();
        }
        return Builders.newPacket().putBytes(data);
    }
}

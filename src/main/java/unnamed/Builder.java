package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

/**
 * Statics: the Connector wrapper. Instances: an open file with one position for reads and writes.
 * The file's bytes are held in memory once read; writes change them there and flush() writes
 * them back from the first changed byte on.
 */
public final class Builder {
    final FileConnection connection;
    public long position;
    private Packet content;
    private int changedFrom = -1;

    Builder(FileConnection connection) {
        this.connection = connection;
    }

    public static final Connection open(String url) throws IOException {
        return Connector.open(url);
    }

    /** Closes a connection, stream or player; null and failures are passed over. */
    public static final void close(Object resource) {
        try {
            if (resource instanceof Connection) ((Connection) resource).close();
            else if (resource instanceof InputStream) ((InputStream) resource).close();
            else if (resource instanceof OutputStream) ((OutputStream) resource).close();
            else if (resource instanceof Player) ((Player) resource).close();
        } catch (Throwable e) {
        }
    }

    public static final InputStream wrap(InputStream in) {
        return in;
    }

    public static final OutputStream wrap(OutputStream out) {
        return out;
    }

    private final Packet content() throws IOException {
        if (content == null) {
            content = Builders.newPacket();
            if (connection.exists()) {
                InputStream in = connection.openInputStream();
                try {
                    byte[] chunk = new byte[4096];
                    int n;
                    while ((n = in.read(chunk)) > 0) content.write(chunk, 0, n);
                } finally {
                    in.close();
                }
            }
        }
        return content;
    }

    public final boolean exists() {
        return connection.exists();
    }

    public final void create() throws IOException {
        connection.create();
    }

    public final void mkdir() throws IOException {
        connection.mkdir();
    }

    public final long availableSize() {
        return connection.availableSize();
    }

    public final long length() throws IOException {
        return content().length;
    }

    /** Mode 0 moves to an absolute offset, mode 1 by an amount from the current one. */
    public final void seek(long offset, int mode) {
        position = mode == 0 ? offset : position + offset;
    }

    public final Packet read(Packet target, int count) throws IOException {
        Packet data = content();
        if (position + count > data.length) throw new EOFException();
        target.write(data.buffer, data.position + (int) position, count);
        position += count;
        return target;
    }

    public final int readInt() throws IOException {
        return read(Builders.newPacket(), 4).readInt();
    }

    public final void write(byte[] source, int count) throws IOException {
        Packet data = content();
        int at = (int) position;
        if (at + count > data.length) data.putZeros(at + count - data.length);
        System.arraycopy(source, 0, data.buffer, data.position + at, count);
        if (changedFrom < 0 || at < changedFrom) changedFrom = at;
        position += count;
    }

    public final void writeInt(int value) throws IOException {
        write(Builders.newPacket().writeInt(value).toBytes(), 4);
    }

    /** Writes the packet's unread bytes through to the file and empties the packet. */
    public final void writePacket(Packet packet) throws IOException {
        write(packet.toBytes(), packet.length);
        packet.clear();
        flush();
    }

    public final void flush() throws IOException {
        if (changedFrom >= 0) {
            OutputStream out = connection.openOutputStream(changedFrom);
            try {
                out.write(content.buffer, content.position + changedFrom, content.length - changedFrom);
            } finally {
                out.close();
            }
            changedFrom = -1;
        }
    }

    /**
     * Acquires the device for a new player, so that a device that refuses it fails here, inside
     * the caller's fallback; the caller's realize() that follows is then already done.
     */
    public static final void prepare(Player player) throws MediaException {
        player.prefetch();
    }

    public static final Packet buildKeepAliveReply(Session session) {
        return Guard.buildCommand(session, 0x0117, Builders.newPacket());
    }

    public static final Packet buildLevelRequest(Session session, int itemId) {
        return Guard.buildCommand(session, 0x1309, Builders.newPacket().writeWord(0).writeWord(0).writeWord(itemId)
                .writeWord(4).writeWord(5).writeWord(0xCA).writeWord(1).writeByte(session.getLevel()));
    }
}

package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A growable byte buffer with a read position: the unread bytes are buffer[position ..
 * position + length). Writers append at the end, readers take from the front. Network words are
 * big-endian; the putLittle* writers are little-endian. Also serves as a text builder (append*,
 * toText).
 */
public class Packet {
    public byte[] buffer;
    public int position;
    public int length;

    public Packet() {
        buffer = new byte[64];
    }

    private final void room(int n) {
        if (position + length + n > buffer.length) {
            byte[] grown = new byte[Math.max(buffer.length << 1, length + n + 64)];
            System.arraycopy(buffer, position, grown, 0, length);
            buffer = grown;
            position = 0;
        }
    }

    /** Takes n unread bytes and returns the index of the first; fails when fewer are left. */
    private final int take(int n) {
        if (n < 0 || n > length) throw new ArrayIndexOutOfBoundsException(n);
        int at = position;
        position += n;
        length -= n;
        return at;
    }

    public final Packet write(byte[] data, int offset, int count) {
        room(count);
        System.arraycopy(data, offset, buffer, position + length, count);
        length += count;
        return this;
    }

    public final Packet writeByte(int value) {
        room(1);
        buffer[position + length++] = (byte) value;
        return this;
    }

    public final Packet writeWord(int value) {
        return writeByte(value >> 8).writeByte(value);
    }

    public final Packet writeInt(int value) {
        return writeWord(value >> 16).writeWord(value);
    }

    public final Packet putLittleShort(int value) {
        return writeByte(value).writeByte(value >> 8);
    }

    public final Packet putLittleInt(int value) {
        return putLittleShort(value).putLittleShort(value >> 16);
    }

    public final Packet putZeros(int count) {
        return write(new byte[count], 0, count);
    }

    public final Packet putBytes(byte[] data) {
        return write(data, 0, data.length);
    }

    public final Packet writeBoolean(boolean value) {
        return writeByte(value ? 1 : 0);
    }

    /** A length word, then the UTF-8 bytes. */
    public final Packet writeText(String value) {
        byte[] data = utf8(value);
        return writeWord(data.length).putBytes(data);
    }

    public final Packet writeOptionalString(String value) {
        writeBoolean(value != null);
        return value != null ? writeText(value) : this;
    }

    /** A length word, then the other packet's unread bytes. */
    public final Packet writePacket(Packet block) {
        return writeWord(block.length).append(block);
    }

    public final Packet append(Packet other) {
        return write(other.buffer, other.position, other.length);
    }

    public final void moveTo(Packet target) {
        target.append(this);
        clear();
    }

    public final void clear() {
        position = 0;
        length = 0;
    }

    public final Packet setData(byte[] data) {
        buffer = data;
        position = 0;
        length = data.length;
        return this;
    }

    public final void read(byte[] target, int offset, int count) {
        System.arraycopy(buffer, take(count), target, offset, count);
    }

    public final void readBytes(byte[] target) {
        read(target, 0, target.length);
    }

    public final void skip(int count) {
        take(count);
    }

    public final int readByte() {
        return buffer[take(1)];
    }

    public final int readWord() {
        int at = take(2);
        return (buffer[at] & 0xFF) << 8 | buffer[at + 1] & 0xFF;
    }

    public final int readInt() {
        return readWord() << 16 | readWord();
    }

    public final boolean readBoolean() {
        return readByte() != 0;
    }

    public final String readString() {
        int count = readWord();
        return text(buffer, take(count), count);
    }

    public final String readOptionalString(String absent) {
        return readBoolean() ? readString() : absent;
    }

    /** The unsigned word at offset bytes past the read position, without reading it. */
    public final int getShort(int offset) {
        if (offset + 2 > length) throw new ArrayIndexOutOfBoundsException(offset);
        return (buffer[position + offset] & 0xFF) << 8 | buffer[position + offset + 1] & 0xFF;
    }

    /** The SNAC request id of a frame: the dword after the FLAP header and three SNAC words. */
    public final int getId() {
        return getShort(12) << 16 | getShort(14);
    }

    /** Cuts one whole FLAP frame (6 header bytes and the length they give) off the front. */
    public final Packet nextPacket() {
        if (length < 6 || length < 6 + getShort(4)) return null;
        Packet frame = Builders.newPacket().write(buffer, position, 6 + getShort(4));
        skip(frame.length);
        return frame;
    }

    public final byte[] toBytes() {
        byte[] data = new byte[length];
        System.arraycopy(buffer, position, data, 0, length);
        return data;
    }

    public final Image toImage() {
        return Image.createImage(buffer, position, length);
    }

    /** Appends the bytes available on a socket session now, without blocking. */
    public final void readFrom(Object[] session) throws IOException {
        synchronized (session) {
            int count = Codec.availableBytes(session);
            if (count > 0) {
                room(count);
                int got = Codec.readOrBuffer(session, buffer, position + length, count);
                if (got < 0) throw new EOFException();
                length += got;
            }
        }
    }

    /** Sends the unread bytes to a socket session and drops them. */
    public final void writeTo(Object[] session) throws IOException {
        if (length > 0) {
            Codec.writeOutput(session, toBytes(), length);
            clear();
        }
    }

    public final Packet appendString(String value) {
        return putBytes(utf8(value));
    }

    public final Packet appendCoded(int code) {
        return appendString(Store.text(code));
    }

    public final Packet appendPackedLong(long packed) {
        return appendString(Builders.unpack(packed));
    }

    public final Packet appendNumber(int value) {
        return appendString(Integer.toString(value));
    }

    public final String toText() {
        return text(buffer, position, length);
    }

    static final byte[] utf8(String value) {
        try {
            return value.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value.getBytes();
        }
    }

    static final String text(byte[] data, int offset, int count) {
        try {
            return new String(data, offset, count, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data, offset, count);
        }
    }

    /** The body of an HTTP answer. */
    public Packet(HttpRequest response) throws IOException {
        this();
        InputStream in = response.connection.openInputStream();
        byte[] chunk = new byte[1024];
        int n;
        while ((n = in.read(chunk)) > 0) write(chunk, 0, n);
        in.close();
    }

    /** XORs the unread bytes with the key's bytes, repeated. */
    public final Packet seal(Object key) {
        byte[] bytes = (byte[]) key;
        for (int i = 0; i < length; i++) buffer[position + i] ^= bytes[i % bytes.length];
        return this;
    }

    /** The first element of the unread XML text, with its elements below it; text is skipped. */
    public final XmlNode readTree() {
        String xml = toText();
        Vector open = Builders.newVector();
        open.addElement(new XmlNode(""));
        for (int at = 0; (at = xml.indexOf('<', at)) >= 0; ) {
            String tag = xml.substring(at + 1, at = xml.indexOf('>', at));
            if (tag.charAt(0) == '/') open.removeElementAt(open.size() - 1);
            else if (tag.charAt(0) != '?' && tag.charAt(0) != '!') {
                XmlNode node = new XmlNode(tag);
                ((XmlNode) open.lastElement()).children.addElement(node);
                if (!tag.endsWith("/")) open.addElement(node);
            }
        }
        return (XmlNode) ((XmlNode) open.firstElement()).children.firstElement();
    }
}

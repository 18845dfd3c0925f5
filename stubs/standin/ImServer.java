/*
 * Stand-in for the IM service's two servers (an authorization server and a main server) on
 * loopback ports: FLAP frames and SNAC commands as the program sends them, accounts with
 * passwords from a small data file (or "#code" to refuse with that status), the MD5 challenge check, a fresh cookie that the main server
 * checks, the replies the program waits for, and sign-off; each account's stored list (its
 * contacts from "ID.list", privacy items and level), presence to the accounts that list a user and
 * may see it, messages with the server's ack, typing notices; edits of the stored list (add, update,
 * delete) with a result word for each item, authorization requests, answers and grants handed on
 * between accounts (a grant clears the "awaiting" TLV 0x66 from the asker's item), "you were added",
 * and user details from "ID.info" (nick,offset,limit,flag) which an account may replace with its
 * own. A status change is confirmed with the own info; an account may have several connections,
 * and the items one of them adds go to the others. Prints what happens. main() also starts
 * the record server of the login without a numeric id on port 18208.
 */
package standin;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

public final class ImServer {
    private final ServerSocket auth;
    private final ServerSocket main;
    private final Properties accounts = new Properties();
    private final Hashtable cookies = new Hashtable();
    private final Random random = new Random();
    /** Account id to its connection at the main server (the latest of an account's several). */
    public final Hashtable online = new Hashtable();
    /** Every connection at the main server, an account's several among them. */
    final Vector connections = new Vector();
    /** What happened, one line each, as printed. */
    public final Vector log = new Vector();
    /** Account id to its stored list: items {name, group id, item id, type, TLV bytes}. */
    final Hashtable lists = new Hashtable();
    /** Account id to the details TLVs (2 on) it set itself. */
    final Hashtable details = new Hashtable();

    public static void main(String[] args) throws Exception {
        RecordServer.start(18208, new ImServer(5190, 5191, args.length > 0 ? args[0] : "stubs/standin/accounts.txt"));
    }

    public ImServer(int authPort, int mainPort, String accountsFile) throws IOException {
        FileInputStream in = new FileInputStream(accountsFile);
        accounts.load(in);
        in.close();
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        auth = new ServerSocket(authPort, 8, loopback);
        main = new ServerSocket(mainPort, 8, loopback);
        accept(auth, true);
        accept(main, false);
    }

    public int authPort() {
        return auth.getLocalPort();
    }

    public String mainAddress() {
        return "socket://127.0.0.1:" + main.getLocalPort();
    }

    /** A new cookie that lets the account in at the main server once. */
    public byte[] issue(String id) {
        byte[] cookie = new byte[16];
        random.nextBytes(cookie);
        cookies.put(Arrays.toString(cookie), id);
        return cookie;
    }

    synchronized void note(String line) {
        log.addElement(line);
        System.out.println(line);
    }

    private void accept(final ServerSocket server, final boolean isAuth) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    while (true) {
                        final Connection c = new Connection(server.accept());
                        new Thread() {
                            public void run() {
                                try {
                                    if (isAuth) c.authorize();
                                    else c.serve();
                                } catch (IOException e) {
                                } finally {
                                    c.close();
                                }
                            }
                        }.start();
                    }
                } catch (IOException e) {
                }
            }
        };
        thread.start();
    }

    /** The stored list of an account; a new one holds a group with the ids of "ID.list". */
    synchronized Vector list(String id) {
        Vector items = (Vector) lists.get(id);
        if (items == null) {
            lists.put(id, items = new Vector());
            items.addElement(new Object[]{"", 0, 0, 1, new byte[0]});
            items.addElement(new Object[]{"General", 1, 0, 1, new byte[0]});
            items.addElement(new Object[]{"", 0, 50, 4, tlv(new byte[0], 0xCA, new byte[]{4})});
            String[] buddies = accounts.getProperty(id + ".list", "").split(",");
            for (int i = 0; i < buddies.length; i++) {
                if (buddies[i].length() > 0) items.addElement(new Object[]{buddies[i], 1, 100 + i, 0, tlv(new byte[0], 0x131, utf8(buddies[i]))});
            }
        }
        return items;
    }

    /** The index of the owner's item with this group id, item id and type, or -1. */
    int find(Vector items, Object group, Object item, Object type) {
        for (int i = items.size(); --i >= 0; ) {
            Object[] old = (Object[]) items.elementAt(i);
            if (old[1].equals(group) && old[2].equals(item) && old[3].equals(type)) return i;
        }
        return -1;
    }

    /**
     * Applies an edit (0x1308, 0x1309, 0x130A) of the items in data; one result word each. The items
     * that are added go to the account's other connections as 0x1308.
     */
    synchronized byte[] edit(Connection from, int command, java.nio.ByteBuffer data) throws IOException {
        String id = from.id;
        Vector items = list(id);
        byte[] results = new byte[0];
        byte[] pushed = new byte[0];
        while (data.remaining() >= 10) {
            int start = data.position();
            byte[] name = new byte[data.getShort()];
            data.get(name);
            Object[] item = {new String(name, "UTF-8"), (int) data.getShort(), (int) data.getShort(), (int) data.getShort(), null};
            item[4] = new byte[data.getShort()];
            data.get((byte[]) item[4]);
            int at = find(items, item[1], item[2], item[3]);
            int result = 0;
            if (command == 0x1308 ? at >= 0 : at < 0) result = command == 0x1308 ? 3 : 2;
            else if (command == 0x1308 && item[3].equals(0) && find(items, item[1], 0, 1) < 0) result = 2;
            else if (command == 0x1309) items.setElementAt(item, at);
            else if (command == 0x130A) items.removeElementAt(at);
            else items.addElement(item);
            Connection added = (Connection) online.get(item[0]);
            if (result == 0 && command == 0x1308 && item[3].equals(0) && added != null) added.reply(0x131C, name(id));
            note("edit " + Integer.toHexString(command) + " " + item[0] + " " + item[1] + " " + item[3] + " of " + id + ": " + result);
            results = concat(results, new byte[]{0, (byte) result});
            if (result == 0 && command == 0x1308) pushed = concat(pushed, Arrays.copyOfRange(data.array(), start, data.position()));
        }
        for (int i = 0; i < connections.size() && pushed.length > 0; i++) {
            Connection other = (Connection) connections.elementAt(i);
            if (other != from && other.id.equals(id)) other.reply(0x1308, pushed);
        }
        return results;
    }

    /** The owner's item for user loses its "awaiting authorization" TLV 0x66. */
    synchronized void grant(String owner, String user) {
        Vector items = list(owner);
        for (int i = 0; i < items.size(); i++) {
            Object[] item = (Object[]) items.elementAt(i);
            byte[] old = (byte[]) item[4];
            byte[] kept = new byte[0];
            for (int at = 0; at + 4 <= old.length; at += 4 + ((old[at + 2] & 255) << 8 | old[at + 3] & 255)) {
                int type = (old[at] & 255) << 8 | old[at + 1] & 255;
                if (type != 0x66) kept = tlv(kept, type, field(old, at, type));
            }
            if (item[3].equals(0) && item[0].equals(user)) item[4] = kept;
        }
    }

    /** Whether the owner's list holds an item of this type for name. */
    public boolean lists(String owner, int type, String name) {
        Vector items = list(owner);
        for (int i = 0; i < items.size(); i++) {
            Object[] item = (Object[]) items.elementAt(i);
            if (((Integer) item[3]).intValue() == type && item[0].equals(name)) return true;
        }
        return false;
    }

    /** The privacy level of the owner's type-4 item (TLV 0xCA), 4 without one. */
    int level(String owner) {
        Vector items = list(owner);
        for (int i = 0; i < items.size(); i++) {
            Object[] item = (Object[]) items.elementAt(i);
            byte[] level = ((Integer) item[3]).intValue() == 4 ? field((byte[]) item[4], 0, 0xCA) : null;
            if (level != null) return level[0];
        }
        return 4;
    }

    /** 1 lets everyone see the user, 2 no one, 3 its permit list, 4 all but its deny list, 5 its contacts. */
    boolean canSee(String viewer, String user) {
        switch (level(user)) {
            case 1: return true;
            case 2: return false;
            case 3: return lists(user, 2, viewer);
            case 5: return lists(user, 0, viewer);
            default: return !lists(user, 3, viewer);
        }
    }

    /** Tells each online account that lists id, and may see it, whether id is online now. */
    void announce(String id) throws IOException {
        Connection user = (Connection) online.get(id);
        Object[] viewers = online.values().toArray();
        for (int i = 0; i < viewers.length; i++) {
            Connection viewer = (Connection) viewers[i];
            if (viewer != user && lists(viewer.id, 0, id)) {
                if (user != null && canSee(viewer.id, id)) viewer.reply(0x030B, 0, user.info());
                else viewer.reply(0x030C, 0, concat(name(id), new byte[]{0, 0, 0, 0}));
            }
        }
    }

    static byte[] utf8(String text) {
        try {
            return text.getBytes("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A length byte and the name. */
    static byte[] name(String id) {
        return concat(new byte[]{(byte) utf8(id).length}, utf8(id));
    }

    /** Sends a close with error code 1 to an online account and drops it. */
    public void kick(String id) throws IOException {
        Connection c = (Connection) online.get(id);
        c.send(4, tlv(new byte[0], 8, new byte[]{0, 1}));
        c.close();
    }

    static byte[] md5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] all = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    static byte[] tlv(byte[] before, int type, byte[] value) {
        return concat(before, concat(new byte[]{(byte) (type >> 8), (byte) type, (byte) (value.length >> 8), (byte) value.length}, value));
    }

    /** The value of TLV type in data from offset on, or null. */
    static byte[] field(byte[] data, int offset, int type) {
        while (offset + 4 <= data.length) {
            int found = (data[offset] & 255) << 8 | data[offset + 1] & 255;
            int length = (data[offset + 2] & 255) << 8 | data[offset + 3] & 255;
            if (found == type) return Arrays.copyOfRange(data, offset + 4, offset + 4 + length);
            offset += 4 + length;
        }
        return null;
    }

    final class Connection {
        private final Socket socket;
        private final DataInputStream in;
        private final OutputStream out;
        private int sequence;
        private String id;
        private byte[] challenge;
        int status;
        int pings;

        Connection(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = socket.getOutputStream();
        }

        synchronized void send(int channel, byte[] data) throws IOException {
            sequence++;
            out.write(concat(new byte[]{0x2A, (byte) channel, (byte) (sequence >> 8), (byte) sequence,
                    (byte) (data.length >> 8), (byte) data.length}, data));
            out.flush();
        }

        void reply(int command, byte[] data) throws IOException {
            reply(command, 0, data);
        }

        void reply(int command, int request, byte[] data) throws IOException {
            send(2, concat(new byte[]{0, (byte) (command >> 8), 0, (byte) command, 0, 0,
                    (byte) (request >> 24), (byte) (request >> 16), (byte) (request >> 8), (byte) request}, data));
        }

        /** The user-info block: name, warning level, one TLV: the status. */
        byte[] info() {
            return tlv(concat(name(id), new byte[]{0, 0, 0, 1}), 6, new byte[]{0, 0, (byte) (status >> 8), (byte) status});
        }

        /** Reads a frame: [channel, data...]. */
        byte[] read() throws IOException {
            if (in.readByte() != 0x2A) throw new IOException("not a frame");
            int channel = in.readByte();
            in.readShort();
            byte[] frame = new byte[1 + in.readUnsignedShort()];
            in.readFully(frame, 1, frame.length - 1);
            frame[0] = (byte) channel;
            return frame;
        }

        static final int HEADER = 11;

        int command(byte[] frame) {
            return frame[0] == 2 ? (frame[2] & 255) << 8 | frame[4] & 255 : -1;
        }

        void authorize() throws IOException {
            send(1, new byte[]{0, 0, 0, 1});
            byte[] key = null;
            while (true) {
                byte[] frame = read();
                int command = command(frame);
                String account = command > 0 ? new String(field(frame, HEADER, 1), "UTF-8") : null;
                if (command == 0x1706) {
                    key = Long.toString(random.nextLong() & Long.MAX_VALUE).getBytes("UTF-8");
                    reply(0x1707, concat(new byte[]{(byte) (key.length >> 8), (byte) key.length}, key));
                } else if (command == 0x1702) {
                    String password = accounts.getProperty(account);
                    byte[] answer = tlv(new byte[0], 1, account.getBytes("UTF-8"));
                    if (password == null || password.startsWith("#")) {
                        int code = password == null ? 7 : Integer.parseInt(password.substring(1));
                        answer = tlv(answer, 8, new byte[]{0, (byte) code});
                    } else if (!Arrays.equals(field(frame, HEADER, 0x25), md5(concat(key, password.getBytes("UTF-8"))))) {
                        answer = tlv(answer, 8, new byte[]{0, 5});
                    } else {
                        answer = tlv(tlv(answer, 5, mainAddress().getBytes("UTF-8")), 6, issue(account));
                    }
                    note((password == null ? "unknown " : answer.length > 20 ? "authorized " : "refused ") + account);
                    reply(0x1703, answer);
                } else if (frame[0] == 4) {
                    return;
                }
            }
        }

        void serve() throws IOException {
            send(1, new byte[]{0, 0, 0, 1});
            byte[] hello = read();
            id = hello[0] == 1 ? (String) cookies.remove(Arrays.toString(field(hello, 5, 6))) : null;
            if (id == null) {
                send(4, tlv(new byte[0], 8, new byte[]{0, 4}));
                return;
            }
            online.put(id, this);
            connections.addElement(this);
            note("signed on " + id);
            reply(0x0103, new byte[]{0, 1, 0, 2, 0, 3, 0, 4, 0, 0x13, 0, 0x15});
            while (true) {
                byte[] frame = read();
                int command = command(frame);
                java.nio.ByteBuffer data = java.nio.ByteBuffer.wrap(frame);
                data.position(Math.min(HEADER, frame.length));
                if (command == 0x011E) {
                    status = java.nio.ByteBuffer.wrap(field(frame, HEADER, 6)).getInt();
                    reply(0x010F, info());
                    announce(id);
                } else if (command == 0x1304) {
                    Vector items = list(id);
                    byte[] answer = {0, 0, (byte) items.size()};
                    for (int i = 0; i < items.size(); i++) {
                        Object[] item = (Object[]) items.elementAt(i);
                        byte[] tlvs = (byte[]) item[4];
                        answer = concat(concat(answer, concat(new byte[]{0, (byte) utf8((String) item[0]).length}, utf8((String) item[0]))),
                                concat(java.nio.ByteBuffer.allocate(8).putShort(((Integer) item[1]).shortValue()).putShort(((Integer) item[2]).shortValue())
                                        .putShort(((Integer) item[3]).shortValue()).putShort((short) tlvs.length).array(), tlvs));
                    }
                    reply(0x1306, concat(answer, new byte[4]));
                    Object[] others = online.values().toArray();
                    for (int i = 0; i < others.length; i++) {
                        Connection other = (Connection) others[i];
                        if (other != this && lists(id, 0, other.id) && canSee(id, other.id)) reply(0x030B, 0, other.info());
                    }
                } else if (command == 0x1308 || command == 0x1309 || command == 0x130A) {
                    reply(0x130E, data.getInt(7), edit(this, command, data));
                    announce(id);
                } else if (command == 0x1502 || command == 0x2502) {
                    byte[] asked = field(frame, HEADER, 1);
                    String user = asked == null ? id : new String(asked, "UTF-8");
                    if (asked == null) {
                        details.put(id, Arrays.copyOfRange(frame, HEADER, frame.length));
                        note("details of " + id);
                    }
                    byte[] answer = tlv(new byte[0], 1, utf8(user));
                    if (details.containsKey(user)) answer = concat(answer, (byte[]) details.get(user));
                    else {
                        String[] fields = accounts.getProperty(user + ".info", "").split(",");
                        for (int i = 0; i < fields.length; i++) answer = tlv(answer, i + 2, utf8(fields[i]));
                    }
                    boolean known = accounts.getProperty(user) != null || online.containsKey(user);
                    reply(known ? command + 1 : command - 1, data.getInt(7), known ? answer : new byte[]{0, 0x14});
                } else if (command == 0x1318 || command == 0x131A || command == 0x1314) {
                    String to = new String(frame, HEADER + 1, frame[HEADER], "UTF-8");
                    byte[] rest = Arrays.copyOfRange(frame, HEADER + 1 + frame[HEADER], frame.length);
                    if (command != 0x1318 && (command == 0x1314 || rest[0] == 1)) grant(to, id);
                    Connection target = (Connection) online.get(to);
                    note("auth " + Integer.toHexString(command) + " " + id + " to " + to);
                    if (target != null) target.reply(command + 1, concat(name(id), rest));
                } else if (command == 0x0406 || command == 0x0414) {
                    byte[] head = new byte[10];
                    data.get(head);
                    byte[] to = new byte[data.get()];
                    data.get(to);
                    Connection target = (Connection) online.get(new String(to, "UTF-8"));
                    byte[] rest = Arrays.copyOfRange(frame, data.position(), frame.length);
                    int request = java.nio.ByteBuffer.wrap(frame, 7, 4).getInt();
                    if (target == null) {
                        if (command == 0x0406) reply(0x0401, request, new byte[]{0, 4});
                    } else if (command == 0x0414) {
                        target.reply(0x0414, 0, concat(concat(head, name(id)), rest));
                    } else {
                        target.reply(0x0407, 0, concat(concat(head, info()), rest));
                        note("message " + id + " to " + target.id);
                        if (field(rest, 0, 3) != null) reply(0x040C, request, concat(head, name(target.id)));
                    }
                } else if (command == 0x010E) {
                    reply(0x010F, info());
                    challenge = new byte[16];
                    random.nextBytes(challenge);
                    reply(0x011F, challenge);
                } else if (command == 0x0120) {
                    if (Arrays.equals(Arrays.copyOfRange(frame, HEADER, frame.length), md5(challenge))) note("verified " + id);
                } else if (frame[0] == 5) {
                    pings++;
                    note("ping " + id);
                } else if (frame[0] == 4) {
                    note("signed off " + id);
                    return;
                }
            }
        }

        void close() {
            connections.removeElement(this);
            if (id != null && online.get(id) == this) {
                online.remove(id);
                for (int i = 0; i < connections.size(); i++) {
                    if (((Connection) connections.elementAt(i)).id.equals(id)) online.put(id, connections.elementAt(i));
                }
                try {
                    if (!online.containsKey(id)) announce(id);
                } catch (IOException e) {
                }
            }
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}

/*
 * Stand-in for the IM service's two servers (an authorization server and a main server) on
 * loopback ports: FLAP frames and SNAC commands as the program sends them, accounts with
 * passwords from a small data file (or "#code" to refuse with that status), the MD5 challenge check, a fresh cookie that the main server
 * checks, the replies the program waits for, and sign-off. Prints what happens. main() also starts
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
    /** Account id to its connection at the main server. */
    public final Hashtable online = new Hashtable();
    /** What happened, one line each, as printed. */
    public final Vector log = new Vector();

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
            send(2, concat(new byte[]{0, (byte) (command >> 8), 0, (byte) command, 0, 0, 0, 0, 0, 0}, data));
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
            note("signed on " + id);
            reply(0x0103, new byte[]{0, 1, 0, 2, 0, 3, 0, 4, 0, 0x13, 0, 0x15});
            while (true) {
                byte[] frame = read();
                int command = command(frame);
                if (command == 0x011E) {
                    status = java.nio.ByteBuffer.wrap(field(frame, HEADER, 6)).getInt();
                } else if (command == 0x010E) {
                    byte[] name = id.getBytes("UTF-8");
                    byte[] info = concat(concat(new byte[]{(byte) name.length}, name), new byte[]{0, 0, 0, 1});
                    reply(0x010F, tlv(info, 6, new byte[]{0, 0, (byte) (status >> 8), (byte) status}));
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
            if (id != null && online.get(id) == this) online.remove(id);
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }
}

package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

/**
 * Stand-in for the mail-style contact service's server (unnamed.Account's peer), on 127.0.0.1.
 * Frames either way: sequence word, command word, length word, body. Each connection is one
 * account; it keeps the account's groups (a name alone) and entries (a name, or the whole request)
 * and answers each request with its sequence, a status word (0 added, 5 already there), the new
 * id (int) and the name (length word, UTF-8).
 */
public final class ContactServer extends Thread {
    private final ServerSocket server;
    private final Socket client;
    private final Vector kept = new Vector();

    private ContactServer(ServerSocket server, Socket client) {
        this.server = server;
        this.client = client;
        start();
    }

    /** Listens on port (0: any free one) and returns the port. */
    public static int start(int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        new ContactServer(server, null);
        return server.getLocalPort();
    }

    public static void main(String[] args) throws IOException {
        System.out.println("contact server on port " + start(args.length > 0 ? Integer.parseInt(args[0]) : 18207));
    }

    public void run() {
        try {
            if (client == null) {
                while (true) new ContactServer(null, server.accept());
            }
            DataInputStream in = new DataInputStream(client.getInputStream());
            DataOutputStream out = new DataOutputStream(client.getOutputStream());
            while (true) {
                int sequence = in.readUnsignedShort();
                int command = in.readUnsignedShort();
                byte[] body = new byte[in.readUnsignedShort()];
                in.readFully(body);
                // A body with the name-marker byte 8 after its first int names a group (when the
                // name and the closing 12 end it) or a named entry; other entries are the request.
                String name = "";
                String identity = "e" + new String(body, "ISO-8859-1");
                if (body.length > 6 && body[4] == 8) {
                    int length = (body[5] & 0xFF) << 8 | body[6] & 0xFF;
                    name = new String(body, 7, length, "UTF-8");
                    identity = (body.length == 8 + length ? "g" : "e") + name;
                }
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                DataOutputStream data = new DataOutputStream(answer);
                data.writeShort(kept.contains(identity) ? 5 : 0);
                if (!kept.contains(identity)) {
                    kept.addElement(identity);
                    data.writeInt(kept.size());
                    byte[] text = name.getBytes("UTF-8");
                    data.writeShort(text.length);
                    data.write(text);
                }
                out.writeShort(sequence);
                out.writeShort(command);
                out.writeShort(answer.size());
                answer.writeTo(out);
                out.flush();
            }
        } catch (IOException e) {
            try {
                client.close();
            } catch (Throwable ignored) {
            }
        }
    }
}

package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Hashtable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import unnamed.Store;

/**
 * Stand-in for the HTTP record server (Codec.performRequest's peer), on 127.0.0.1. A request
 * whose path has no "/b/KEY" opens a login: the answer is an XML list of entries, each with a key
 * and a value attribute, for a new account id, the IM stand-in's main server address, a new
 * session key (hex; a cookie that server accepts) and the status 1. "/b/KEY" answers the account id of a key it gave out, as the body; any other
 * key gets 404. Attribute names and keys are the bytes of table 300 that Codec.matchesCoded
 * compares (length code >> 16 at offset code & 0xFFFF).
 */
public final class RecordServer implements HttpHandler {
    private final ImServer im;
    private final Hashtable accounts = new Hashtable();
    private int lastId = 700000;

    private RecordServer(ImServer im) {
        this.im = im;
    }

    /** Listens on port (0: any free one) for the IM stand-in's logins; returns the port. */
    public static int start(int port, ImServer im) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new RecordServer(im));
        server.start();
        return server.getAddress().getPort();
    }

    /** The table's bytes for a coded name. */
    public static String name(int code) {
        if (Store.bytes(300) == null) Store.load();
        return new String(Store.bytes(300), code & 0xFFFF, code >> 16);
    }

    /** One entry element: key attribute (262614) and value attribute (330092). */
    public static String entry(int keyCode, String value) {
        return "<e " + name(262614) + "=\"" + name(keyCode) + "\" " + name(330092) + "=\"" + value + "\"/>";
    }

    public synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int cut = path.indexOf("/b/");
        String answer;
        if (cut >= 0 && path.length() > cut + 3) {
            answer = (String) accounts.get(path.substring(cut + 3));
        } else {
            String id = Integer.toString(++lastId);
            StringBuffer key = new StringBuffer();
            byte[] cookie = im.issue(id);
            for (int i = 0; i < cookie.length; i++) key.append(Integer.toHexString(256 + (cookie[i] & 255)).substring(1));
            accounts.put(key.toString(), id);
            answer = "<?xml version=\"1.0\"?><r>" + entry(133272, id) + entry(1116463, im.mainAddress())
                    + entry(1247577, key.toString()) + entry(395633, "1") + "</r>";
        }
        byte[] body = answer == null ? new byte[0] : answer.getBytes("UTF-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}

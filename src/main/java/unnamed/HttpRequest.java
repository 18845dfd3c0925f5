package unnamed;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** One HTTP request: a GET, or a POST of the body's text when there is one. */
public final class HttpRequest {
    final HttpConnection connection;

    private HttpRequest(HttpConnection connection) {
        this.connection = connection;
    }

    /** mode is the Connector access mode (3: read and write). */
    public static final HttpRequest open(Object url, Object body, int mode) throws IOException {
        HttpConnection connection = (HttpConnection) Connector.open((String) url, mode);
        if (body != null) {
            connection.setRequestMethod(HttpConnection.POST);
            OutputStream out = connection.openOutputStream();
            out.write(Packet.utf8(body.toString()));
            out.close();
        }
        return new HttpRequest(connection);
    }

    public final int responseCode() throws IOException {
        return connection.getResponseCode();
    }

    public final void close() {
        Builder.close(connection);
    }
}

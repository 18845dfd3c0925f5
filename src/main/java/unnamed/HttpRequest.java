package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/** One HTTP request: a GET (its one caller passes no body). */
public final class HttpRequest {
    final HttpConnection connection;

    private HttpRequest(HttpConnection connection) {
        this.connection = connection;
    }

    /** mode is the Connector access mode. */
    public static final HttpRequest open(Object url, Object body, int mode) throws IOException {
        return new HttpRequest((HttpConnection) Connector.open((String) url, mode));
    }

    public final int responseCode() throws IOException {
        return connection.getResponseCode();
    }

    public final void close() {
        Builder.close(connection);
    }
}

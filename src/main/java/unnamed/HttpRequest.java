package unnamed;

public final class HttpRequest {
    public static final HttpRequest open(Object url, Object body, int mode) {
        return null;
    }

    public final int responseCode() {
        return 0;
    }

    public final void close() {
    }
}

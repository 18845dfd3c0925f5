package unnamed;

/** Which optional phone APIs this device has, by the properties their packages set. */
public final class Platform {
    public static final boolean hasFileApi() {
        return System.getProperty("microedition.io.file.FileConnection.version") != null;
    }

    public static final boolean hasLocationApi() {
        return System.getProperty("microedition.location.version") != null;
    }
}

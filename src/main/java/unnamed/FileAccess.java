package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

public final class FileAccess {
    /** A handle on the file or folder at a path below the roots (as listDirectory takes one), which need not exist yet. */
    public static final Builder open(String path) throws java.io.IOException {
        return new Builder((FileConnection) Connector.open(Codec.joinWithCode(1053963, path), Connector.READ_WRITE));
    }

    public static final void close(Builder file) {
        if (file != null) Builder.close(file.connection);
    }
}

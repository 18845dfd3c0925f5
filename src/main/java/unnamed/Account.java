package unnamed;

import java.util.Vector;

/** An account of the mail-style contact service: its folders and the requests it submits. */
public final class Account extends Tree {
    public Object key;
    public Object textKey;
    public final Vector folders = Builders.newVector();

    public final Folder rootFolder() {
        return null;
    }

    public final int nextFolderId() {
        return 0;
    }

    public final Object command(int command, Packet body) {
        return null;
    }

    public final Packet submit(Object[] callback) {
        return null;
    }
}

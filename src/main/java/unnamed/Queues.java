/*
 * Holds the one shared list of peers and picks from it those whose state is between 1 and 99, so a
 * login is under way.
 */
package unnamed;

import java.util.Vector;

public final class Queues {
    private static final Vector peers = new Vector();

    /** Every peer the program drives. */
    public static final Vector peers() {
        return peers;
    }

    /** The peers still logging in. */
    public static final Vector waitingPeers() {
        Vector waiting = Builders.newVector();
        // Walks from the last index down, so connecting peers come out in reverse of their order
        // in peers.
        for (int i = Lists.size(peers); --i >= 0; ) {
            Peer peer = Peer.peerAt(peers, i);
            if (peer.isConnecting()) waiting.addElement(peer);
        }
        return waiting;
    }
}

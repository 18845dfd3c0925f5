package unnamed;

/** A queue entry of a kind, with its value. */
public final class Event {
    public final int kind;
    public final Object value;

    public Event(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    public static final Event forPeer(Peer peer) {
        return null;
    }

    public final Object lookup(String login) {
        return null;
    }

    public final Object getKey() {
        return null;
    }

    public final Object getValue() {
        return value;
    }
}

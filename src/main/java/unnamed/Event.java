package unnamed;

/** A queue entry of a kind, with its value; or a peer's lookup of a contact, keyed by its list key. */
public final class Event {
    public final int kind;
    public Object value;
    private Peer peer;
    private Object key;

    public Event(int kind, Object value) {
        this.kind = kind;
        this.value = value;
    }

    public static final Event forPeer(Peer peer) {
        Event event = new Event(0, null);
        event.peer = peer;
        return event;
    }

    /** Aims the lookup at the contact with this login; its value comes with the user's details. */
    public final Object lookup(String login) {
        key = peer.keyBuilder().appendString(login).toText();
        return this;
    }

    public final Object getKey() {
        return key;
    }

    public final Object getValue() {
        return value;
    }
}

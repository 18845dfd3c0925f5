package unnamed;

import java.util.Hashtable;

/** A cache that holds at most capacity entries; a new key beyond that drops an old one. */
public final class Sink extends Hashtable {
    private final int capacity;

    public Sink(int capacity) {
        this.capacity = capacity;
    }

    public final synchronized Object put(Object key, Object value) {
        if (size() >= capacity && !containsKey(key)) remove(keys().nextElement());
        return super.put(key, value);
    }

    public static final void start(Session session) {
    }
}

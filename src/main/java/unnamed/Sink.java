package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/** A cache that holds at most capacity entries; a new key beyond that drops the oldest one. */
public final class Sink extends Hashtable {
    private final int capacity;
    /** The keys in the order they were put. */
    private final Vector order = new Vector();

    public Sink(int capacity) {
        this.capacity = capacity;
    }

    public final synchronized Object put(Object key, Object value) {
        if (!containsKey(key)) {
            if (size() >= capacity) remove(order.firstElement());
            order.addElement(key);
        }
        return super.put(key, value);
    }

    public final synchronized Object remove(Object key) {
        order.removeElement(key);
        return super.remove(key);
    }

    /**
     * The login without a numeric id: a default record fetches the account id, the main server's
     * address and the session key (slots 4, 5, 6) and hands them to the session as loginParts;
     * a failed record goes to session.loadServerId; both under the running App's lock.
     */
    public static final void start(final Session session) {
        final Object[] record = Codec.buildDefaultRecord();
        new Thread() {
            public void run() {
                while (record[0] == null && record[3] == null && !"0".equals(record[20])) {
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                    }
                }
                synchronized (FlagStore.app()) {
                    if (record[0] == null && record[4] != null && record[5] != null && record[6] != null) {
                        session.loginParts = new String[]{(String) record[4], (String) record[5], (String) record[6]};
                    } else {
                        session.loadServerId(record[0] != null ? (Throwable) record[0] : new Throwable((String) record[20]));
                    }
                }
            }
        }.start();
    }
}

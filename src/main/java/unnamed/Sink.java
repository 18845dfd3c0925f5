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

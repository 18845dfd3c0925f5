package unnamed;

/** A folder of the mail-style contact service. */
public final class Folder extends Node {
    public int id;
    public int kind;

    public Folder(Account account, int id, int kind, String name) {
        super(account);
        this.id = id;
        this.kind = kind;
        setTitle(name);
    }

    public static final void reportPosition(float latitude, float longitude, float speedKmh) {
    }
}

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

    /** Puts the position and the speed in km/h on the program's log, which the screen shows. */
    public static final void reportPosition(float latitude, float longitude, float speedKmh) {
        Codec.logBuffer(Builders.newBuffer().append(latitude).append(' ').append(longitude).append(' ').append(speedKmh));
    }
}

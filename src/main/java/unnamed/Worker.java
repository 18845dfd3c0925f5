package unnamed;

import javax.microedition.io.Connection;

/**
 * Runs one of Codec's background jobs on its own thread, started by the constructor: 4 pumps a
 * socket session's input, 7 closes a connection, 8 loads map tiles, 24 performs an HTTP record.
 */
public final class Worker implements Runnable {
    private final int kind;
    private final Object argument;

    public Worker(int kind) {
        this(kind, null);
    }

    public Worker(int kind, Object argument) {
        this.kind = kind;
        this.argument = argument;
        new Thread(this).start();
    }

    public final void run() {
        switch (kind) {
            case 4:
                Codec.pumpInput((Object[]) argument);
                break;
            case 7:
                Builder.close((Connection) argument);
                break;
            case 8:
                Codec.runLoader();
                break;
            case 24:
                Codec.performRequest((Object[]) argument);
                break;
        }
    }
}

package unnamed;

/** The running position source; each fix goes to Codec.onFix. */
public final class Locator {
    public static final Locator start() {
        return null;
    }

    public final void stop() {
    }
}

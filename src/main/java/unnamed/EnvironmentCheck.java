package unnamed;

public final class EnvironmentCheck {
    /** True inside a MIDP environment, which sets microedition.platform. */
    public static final boolean isSandboxed() {
        return System.getProperty("microedition.platform") != null;
    }
}

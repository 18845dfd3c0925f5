package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * The other files' name for Store; adds what is not a slot: the running program and its display.
 */
public class FlagStore extends Store {
    static App midlet;

    public static final App app() {
        return midlet;
    }

    public static final void show(Displayable d) {
        Display.getDisplay(midlet).setCurrent(d);
    }

    /** The name shown for the contacts of the service's own domain: a setting. */
    public static final String defaultName() {
        return text(9003);
    }
}

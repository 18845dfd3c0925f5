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

    public static final String defaultName() {
        return null;
    }
}

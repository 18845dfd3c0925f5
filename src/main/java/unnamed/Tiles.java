package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/** Map tiles from the tile server. */
public final class Tiles {
    public static final String statusText() {
        return Store.emptyText();
    }

    public static final Image fetch(Sender tile) throws IOException {
        return null;
    }
}

package unnamed;

import javax.microedition.lcdui.Graphics;

/** Draws the program's icons. */
public final class Painter {
    private final Graphics graphics;

    public Painter(Graphics graphics) {
        this.graphics = graphics;
    }

    public final void drawIcon(int icon, int x, int y) {
    }
}

package unnamed;

import javax.microedition.lcdui.Graphics;

/** Draws the program's icons. */
public final class Painter {
    private final Graphics graphics;

    public Painter(Graphics graphics) {
        this.graphics = graphics;
    }

    /**
     * Icons are 16 pixels square. Their art is not in this repository, so each is drawn as a
     * blank (white, outlined) square in its place.
     */
    public final void drawIcon(int icon, int x, int y) {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(x, y, 16, 16);
        graphics.setColor(0x808080);
        graphics.drawRect(x, y, 15, 15);
    }
}

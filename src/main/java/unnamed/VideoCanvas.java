/*
 * Shows a camera viewfinder on a white canvas and takes one snapshot. startCamera opens a player,
 * trying a second media locator if the first fails, and lays the video out inside a one-pixel
 * border. The first command or FIRE key press decides the outcome: start or FIRE sets state 1 and
 * runs the capture on a new thread, while the other command sets state -1. Errors from painting,
 * startup and capture are stored in result rather than thrown, so callers check getResult for a
 * Throwable; release hides the video and closes the player.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Camera viewfinder. state is 0 while waiting, 1 once capture starts and -1 when cancelled.
 * result ends up holding either a Throwable or the captured attachment.
 */
public final class VideoCanvas extends Canvas implements Runnable, CommandListener {
    private Player player;
    private VideoControl videoControl;
    private int state;
    private Object result;
    private int width;
    private int height;

    public VideoCanvas(int w, int h) {
        this.width = w;
        this.height = h;
        addStartCommand();
        addStopCommand();
        setCommandListener(this);
    }

    private final void addStartCommand() {
        addLeftCommand(FlagStore.text(516));
    }

    private final void addStopCommand() {
        addRightCommand(FlagStore.text(1065));
    }

    private final void addLeftCommand(String label) {
        // Flag 65 swaps the Command types of the two commands. Priority stays 0 for start and 1
        // for stop, and commandAction goes by priority, so the swap only changes how the platform
        // places them.
        addCommand(new Command(label, FlagStore.flag(65) ? Command.BACK : Command.OK, 0));
    }

    private final void addRightCommand(String label) {
        addCommand(new Command(label, FlagStore.flag(65) ? Command.OK : Command.BACK, 1));
    }

    public final void paint(Graphics g) {
        try {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
        } catch (Throwable e) {
            this.result = e;
        }
    }

    public final void release() {
        if (videoControl != null) {
            try {
                videoControl.setVisible(false);
            } catch (Throwable ignored) {
            }
        }
        videoControl = null;
        Builder.close(player);
        player = null;
    }

    private static Player createPlayer(int resKey) throws IOException, MediaException {
        Player p = null;
        try {
            Builder.prepare(p = Manager.createPlayer(FlagStore.text(resKey)));
            p.realize();
            return p;
        } catch (Throwable t) {
            // The player is closed on any failure. Only a failure for key 985110, the fallback
            // locator, propagates; the first attempt returns null instead.
            Builder.close(p);
            if (resKey == 985110) throw t;
            return null;
        }
    }

    public final void startCamera() {
        try {
            player = createPlayer(985125);
            if (player == null) {
                player = createPlayer(985110);
            }
            videoControl = (VideoControl) player.getControl(FlagStore.text(788490));
            videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
            try {
                videoControl.setDisplayLocation(1, 1);
                // Offsetting by one and shrinking by two leaves a one-pixel border; if the player
                // rejects the size, full screen is used.
                videoControl.setDisplaySize(getWidth() - 2, getHeight() - 2);
            } catch (Throwable t) {
                videoControl.setDisplayFullScreen(true);
            }
            videoControl.setVisible(true);
            player.start();
        } catch (Throwable t) {
            // Startup errors go into result instead of reaching the caller.
            this.result = t;
        }
    }

    public final void keyPressed(int keyCode) {
        try {
            if (getGameAction(keyCode) == Canvas.FIRE) {
                // FIRE acts like the start command and passes null as the command.
                commandAction(null, this);
            }
        } catch (Throwable ignored) {
        }
    }

    public final void commandAction(Command cmd, Displayable d) {
        // Only the first decision counts: the listener is removed, and later calls just show the
        // app screen again.
        if (state == 0) {
            try {
                videoControl.setVisible(false);
            } catch (Throwable ignored) {
            }
            setCommandListener(null);
            if (cmd == null || cmd.getPriority() == 0) {
                state = 1;
                new Thread(this).start();
                try {
                    // Yields briefly to the new capture thread before the screen switch below.
                    Thread.sleep(10L);
                } catch (Throwable ignored) {
                }
            } else {
                state = -1;
            }
        }
        // The app screen is shown on every call, even when state was already decided.
        FlagStore.show(FlagStore.app().screen());
    }

    public final int getState() {
        return this.state;
    }

    public final Object getResult() {
        return this.result;
    }

    public final void run() {
        try {
            Packet snap = captureSnapshot();
            Image original = snap.toImage();
            Image scaled = scaleImage(original);
            // On success result holds the attachment, described as for example "640x480, 12345"
            // plus text 753.
            result = Lists.attachment(snap, scaled, Builders.finish(
                    Builders.newBuffer().append(original.getWidth()).append('x').append(original.getHeight()).append(',').append(' ')
                            .append(snap.length).append(FlagStore.text(753))));
        } catch (Throwable t) {
            this.result = t;
        }
    }

    private final Packet captureSnapshot() throws MediaException {
        Packet snap = new Packet().appendCoded(283);
        // Setting 284 is a one-based choice into the int table 595, with 0 meaning none. Each
        // entry packs the width in the high 16 bits and the height in the low 16, so 0x028001E0
        // gives 640 and 480, which are appended to the encoding text.
        int idx = FlagStore.number(284) - 1;
        if (idx >= 0) {
            int combined = ((int[]) FlagStore.get(595))[idx];
            int xRes = combined >>> 16;
            int yRes = combined & 0xFFFF;
            snap.appendPackedLong(17284822689478438L).appendNumber(xRes).appendPackedLong(4428279126971213862L).appendNumber(yRes);
        }
        // The text built so far is passed as the snapshot encoding, and the returned bytes become
        // the packet's data.
        return snap.setData(videoControl.getSnapshot(snap.toText()));
    }

    private final Image scaleImage(Image src) {
        int srcH = src.getHeight();
        int maxH = this.height;
        int srcW = src.getWidth();
        int maxW = this.width;
        // An image that already fits is returned unscaled.
        if (srcW <= maxW && srcH <= maxH) {
            return src;
        }
        int product1 = maxW * srcH;
        int product2 = maxH * srcW;
        int destW, destH;
        // Cross-multiplying compares maxW/srcW with maxH/srcH, and the smaller ratio decides the
        // limiting side. For 640x480 into 176x208, 84480 is not above 133120, so width limits and
        // the result is 176 by 84480/640 = 132.
        if (product1 > product2) {
            destW = product2 / srcH;
            destH = maxH;
        } else {
            destW = maxW;
            destH = product1 / srcW;
        }
        Image dest = Image.createImage(destW, destH);
        Graphics g = dest.getGraphics();
        int y = destH;
        while (--y >= 0) {
            // Nearest-neighbour copy: drawing the whole source at x - p under a one-pixel clip
            // puts source pixel p = x*srcW/destW at x, and rows work the same way. This costs one
            // drawImage per destination pixel.
            int srcY = y - y * srcH / destH;
            int x = destW;
            while (--x >= 0) {
                g.setClip(x, y, 1, 1);
                int srcX = x - x * srcW / destW;
                g.drawImage(src, srcX, srcY, Graphics.TOP | Graphics.LEFT);
            }
        }
        return dest;
    }
}

/*
 * Stand-in for JSR-135's javax.microedition.media.Manager on a phone with a camera. It shadows
 * MicroEmulator's Manager at run time: a capture locator opens the stand-in camera
 * (Manager.Camera). The program's own locator and control names read empty while its texts are
 * absent, so the empty name counts as the camera's too.
 */
package javax.microedition.media;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.BasicPlayer;

public final class Manager {
    /**
     * What the camera is told to fail (tests, or -Dcamera.fault= at the start): "first" refuses the
     * next camera acquisition only, "both" refuses every one, "place" refuses placing the video,
     * "snap" fails snapshots.
     */
    public static String fault = System.getProperty("camera.fault", "");
    /** The camera's frame size, which its snapshots have. */
    public static int frameWidth = 320, frameHeight = 240;
    /** The player that holds the camera (from prefetch to close), or null. */
    public static Camera camera;

    /** A capture locator gives a camera player; other locators have none, as in MicroEmulator. */
    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator.length() > 0 && !locator.startsWith("capture:")) return null;
        Camera player = new Camera();
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    /** The camera player and its video control; one player at a time may hold the camera. */
    public static final class Camera extends BasicPlayer implements VideoControl {
        public boolean visible, fullScreen;
        public int x, y, width, height;

        public void realize() {
            if (getState() == UNREALIZED) setState(REALIZED);
        }

        /** Acquires the camera. */
        public synchronized void prefetch() throws MediaException {
            realize();
            if (getState() != REALIZED) return;
            boolean refused = fault.equals("both") || fault.equals("first");
            if (fault.equals("first")) fault = "";
            if (refused || camera != null) throw new MediaException("camera refused");
            camera = this;
            setState(PREFETCHED);
        }

        public synchronized void start() throws MediaException {
            prefetch();
            setState(STARTED);
        }

        public synchronized void close() {
            if (camera == this) camera = null;
            setState(CLOSED);
            MIDletBridge.removeMediaPlayer(this);
        }

        public String getContentType() {
            return "image/png";
        }

        public Control getControl(String type) {
            return type.length() == 0 || type.endsWith("VideoControl") ? this : null;
        }

        public Control[] getControls() {
            return new Control[] {this};
        }

        public Object initDisplayMode(int mode, Object canvas) {
            return null;
        }

        public void setDisplayLocation(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public void setDisplaySize(int width, int height) throws MediaException {
            if (fault.equals("place")) throw new MediaException("placement refused");
            this.width = width;
            this.height = height;
        }

        public void setDisplayFullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }

        /** A PNG of one frame: a colour ramp across the frame size. */
        public byte[] getSnapshot(String type) throws MediaException {
            if (fault.equals("snap")) throw new MediaException("snapshot failed");
            BufferedImage frame = new BufferedImage(frameWidth, frameHeight, BufferedImage.TYPE_INT_RGB);
            for (int i = frameWidth * frameHeight; --i >= 0; ) {
                frame.setRGB(i % frameWidth, i / frameWidth, (i % frameWidth * 255 / frameWidth) << 16 | (i / frameWidth * 255 / frameHeight) << 8);
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            try {
                ImageIO.write(frame, "png", png);
            } catch (IOException e) {
                throw new MediaException(e.toString());
            }
            return png.toByteArray();
        }
    }
}

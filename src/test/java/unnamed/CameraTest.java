/*
 * Drives the camera viewfinder through the running App against javax.microedition.media.Manager,
 * whose static fields set the frame size and which step fails. Each test opens the viewfinder
 * through the screen's command and acts on it with commands or keys. It then waits for the capture
 * to end and checks that the camera player was released and which line the screen shows last.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class CameraTest {
    /**
     * Static because Device.install starts the program only once per JVM; the first setUp takes
     * its App and later tests reuse it.
     */
    static App app;
    // the viewfinder's commands, told apart by priority
    static Command START, STOP;

    @Before
    public void setUp() throws Exception {
        Device.install();
        if (app == null) {
            app = Device.app;
            START = new Command("", Command.OK, 0);
            STOP = new Command("", Command.BACK, 1);
        }
        // Manager's fields are static and tests change them, so each test begins with no fault and
        // a 320x240 source.
        Manager.fault = "";
        Manager.frameWidth = 320;
        Manager.frameHeight = 240;
    }

    /** The screen's command; the viewfinder it opened. */
    private static VideoCanvas open() {
        // A null command from the current screen is what these tests use to open the viewfinder.
        app.commandAction(null, app.screen());
        return app.viewfinder;
    }

    /** Waits for the capture, lets the loop take the viewfinder back; the screen's last line. */
    private static String back(VideoCanvas v) throws Exception {
        // Polls every 20 ms, at most 250 times (about five seconds), while the viewfinder still
        // runs with no result; a null viewfinder skips the wait.
        for (int i = 0; i < 250 && v != null && v.getState() > 0 && v.getResult() == null; i++) Thread.sleep(20);
        app.step();
        // Once the loop has taken the viewfinder back, the camera player must be gone.
        assertNull(Manager.camera);
        return Device.shown();
    }

    private static int lines() {
        return ((Form) app.screen()).size();
    }

    @Test
    public void screenCommandOpensTheViewfinderInsetByOnePixelAndCancelReturnsWithNothing() throws Exception {
        int before = lines();
        VideoCanvas v = open();
        assertNull(v.getResult());
        assertEquals(Player.STARTED, Manager.camera.getState());
        // Shown in place, not full screen; x of 1 and height minus 2 leave one pixel on each side.
        assertTrue(Manager.camera.visible && !Manager.camera.fullScreen);
        assertEquals(1, Manager.camera.x);
        assertEquals(v.getHeight() - 2, Manager.camera.height);
        v.commandAction(STOP, v);
        back(v);
        // State -1 follows the stop command, and the form gained no line, so nothing was attached.
        assertEquals(-1, v.getState());
        assertNull(v.getResult());
        assertEquals(before, lines());
    }

    @Test
    public void captureReturnsToTheScreenWithItsDescription() throws Exception {
        VideoCanvas v = open();
        v.commandAction(START, v);
        assertEquals(1, v.getState());
        String line = back(v);
        Object[] attachment = (Object[]) v.getResult();
        int size = ((Packet) attachment[0]).length;
        // The line gives source width x height and the capture's byte count, for example "320x240,
        // 5123\n" for a 5123-byte snapshot.
        assertEquals("320x240, " + size + "\n", line);
        Image preview = (Image) attachment[1];
        // wide: the screen's width bounds it
        assertEquals(app.screen().getWidth(), preview.getWidth());
        // The height keeps the source's 4:3 ratio: a 240-pixel-wide screen gives 240*240/320 =
        // 180.
        assertEquals(app.screen().getWidth() * 240 / 320, preview.getHeight());
    }

    @Test
    public void fireActsLikeTheStartCommand() throws Exception {
        VideoCanvas v = open();
        // Sends the device's key code for FIRE, which starts the capture just as START does.
        v.keyPressed(v.getKeyCode(Canvas.FIRE));
        assertEquals(1, v.getState());
        assertTrue(back(v).startsWith("320x240, "));
    }

    @Test
    public void failuresShowOnTheScreen() throws Exception {
        // With "both" the camera is refused at open, so no viewfinder is left running and back
        // gets null to skip the wait.
        Manager.fault = "both";
        open();
        assertEquals("javax.microedition.media.MediaException: camera refused\n", back(null));
        // With "snap" the open succeeds but the snapshot fails; the exception becomes the result
        // and its text becomes the screen's line.
        Manager.fault = "snap";
        VideoCanvas v = open();
        v.commandAction(START, v);
        assertEquals("javax.microedition.media.MediaException: snapshot failed\n", back(v));
        assertTrue(v.getResult() instanceof MediaException);
    }

    @Test
    public void refusedFirstLocatorFallsBackToTheSecond() throws Exception {
        Manager.fault = "first";
        VideoCanvas v = open();
        assertNull(v.getResult());
        assertEquals("", Manager.fault);
        assertEquals(Player.STARTED, Manager.camera.getState());
        v.commandAction(STOP, v);
        back(v);
    }

    @Test
    public void refusedPlacementGoesFullScreen() throws Exception {
        // With "place" the inset placement is refused, so the camera is shown full screen instead.
        Manager.fault = "place";
        VideoCanvas v = open();
        assertNull(v.getResult());
        assertTrue(Manager.camera.fullScreen && Manager.camera.visible);
        v.commandAction(STOP, v);
        back(v);
    }

    @Test
    public void tallSourceIsBoundByHeightAndOneThatFitsIsKept() throws Exception {
        // Groups of four: source width and height, then the expected preview width and height for
        // a 100x80 canvas. 120x300 is tall, so the height binds: 120*80/300 = 32 by 80. 60x40
        // already fits and is kept.
        int[] frames = {120, 300, 32, 80, 60, 40, 60, 40};
        for (int i = 0; i < frames.length; i += 4) {
            Manager.frameWidth = frames[i];
            Manager.frameHeight = frames[i + 1];
            VideoCanvas v = new VideoCanvas(100, 80);
            v.startCamera();
            v.commandAction(START, v);
            for (int n = 0; n < 250 && v.getResult() == null; n++) Thread.sleep(20);
            // This viewfinder was built outside the App, so no loop releases the camera and the
            // test must.
            v.release();
            Image preview = (Image) ((Object[]) v.getResult())[1];
            assertEquals(frames[i + 2], preview.getWidth());
            assertEquals(frames[i + 3], preview.getHeight());
        }
    }
}

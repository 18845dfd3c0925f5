/*
 * Boots a MicroEmulator device with no UI, an in-memory record store and a file system rooted
 * under target/files. It loads the program's settings, starts an IM server on a local port, points
 * slot 1180498 at that port and starts the App. Tests share that one App through the static fields
 * and use await and shown to check what its loop did.
 */
package unnamed;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Installs MicroEmulator's default device once per JVM, as Headless does, then starts the IM
 * stand-in and the program against it.
 */
final class Device {
    static File files;
    static standin.ImServer im;
    static App app;

    static synchronized void install() throws Exception {
        // files is set only during install, so it marks the device as already installed;
        // synchronized keeps two tests from installing at the same time.
        if (files != null) return;
        EmulatorContext context = new EmulatorContext() {
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common common = new Common(context);
        common.setRecordStoreManager(new MemoryRecordStoreManager());
        common.setDevice(DeviceImpl.create(context, Device.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // The directory is passed below as fsRoot, the root of the emulated file system.
        files = new File("target/files");
        new File(files, "c").mkdirs();
        Map settings = new HashMap();
        settings.put("fsRoot", files.getAbsolutePath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(settings);
        // Settings load before the socket address is put, so slot 1180498 overrides any value that
        // settings.txt gives it.
        Store.load();
        im = new standin.ImServer(0, 0, "src/test/resources/accounts.txt");
        // authPort gives the port the server listens on, and the App then logs in there.
        Store.put(1180498, "socket://127.0.0.1:" + im.authPort());
        app = new App();
        app.startApp();
    }

    /** Waits up to five seconds for a condition that the program's loop should bring about. */
    static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Checks up to 100 times, 50 ms apart; the final assert checks once more, so a condition
        // met during the last sleep still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        org.junit.Assert.assertTrue(condition.getAsBoolean());
    }

    /** The last text the program's screen shows. */
    static String shown() {
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) app.screen();
        // Expects the screen to be a Form; an empty form throws here, and a last item that is not
        // a StringItem reads as an empty string.
        Object last = form.get(form.size() - 1);
        return last instanceof javax.microedition.lcdui.StringItem ? ((javax.microedition.lcdui.StringItem) last).getText() : "";
    }
}

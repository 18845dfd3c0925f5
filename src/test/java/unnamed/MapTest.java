package unnamed;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class MapTest {
    @BeforeClass
    public static void start() throws Exception {
        System.setProperty("microedition.location.version", "1.0");
        Device.install();
        com.sun.net.httpserver.HttpServer tiles = server.TileServer.start(0);
        tiles.removeContext("/");
        tiles.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            new server.TileServer().handle(exchange);
        });
        Store.put(1406, "http://127.0.0.1:" + tiles.getAddress().getPort() + "/");
    }

    /** The paths the tile server was asked for. */
    static final java.util.List<String> asked = java.util.Collections.synchronizedList(new java.util.ArrayList<String>());

    /** A cache folder on the card that does not exist yet: the program creates it. */
    static void card(String name) {
        File dir = new File(Device.files, "c/" + name);
        File[] old = dir.listFiles();
        for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        dir.delete();
        Store.put(233, "c/" + name + "/");
        TileCache.initialize();
        assertTrue(dir.isDirectory());
    }

    static int rgb(Image image) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        return pixel[0] & 0xFFFFFF;
    }

    static Image await(Sender tile) throws Exception {
        Image image;
        for (int i = 0; (image = Codec.loadImage(tile)) == null && i < 100; i++) Thread.sleep(50);
        return image;
    }

    @Test
    public void trackingMovesTheMapWithAHeadingOnEverySecondFastFix() throws Exception {
        // East at 80 degrees north: samples of 0.3, 1.0, 1.7 and 2.4 m/s, one more fast fix, then
        // a step north that is measured but must not change the heading.
        double m = 111319.49079327357, east = m * Math.cos(Math.toRadians(80));
        double[] e = {0, 0, .09, .27, .69, .99, 1.71, 2.13, 3.15, 3.87, 3.87};
        File track = new File(Device.files, "track.txt");
        FileWriter out = new FileWriter(track);
        for (int i = 0; i < e.length; i++) out.write(i * 300 + " " + (80 + (i == 10 ? .72 / m : 0)) + " " + (13 + e[i] / east) + "\n");
        out.close();
        System.setProperty("location.track", track.getPath());
        Store.put(255, Boolean.TRUE);
        Store.put(1407, "3");
        int before = ((javax.microedition.lcdui.Form) Device.app.screen()).size();
        Codec.setTracking(true);
        assertTrue(Codec.isLocatorActive());
        // The headings the map is given, in order: none (400) until one is measured, then east.
        StringBuffer headings = new StringBuffer();
        for (int i = 0, last = 0; i < 700; i++, Thread.sleep(5)) {
            if (MapView.heading != last) headings.append(last = MapView.heading).append(' ');
        }
        Codec.stopTracking();
        assertEquals("400 90 ", headings.toString());
        // Projected ahead along the heading: east only.
        assertEquals(AppActions.latitudeKey(Codec.latitude), MapView.latitudeKey);
        assertTrue(MapView.longitudeKey - AppActions.longitudeKey(Codec.longitude) >= 2);
        Device.await(() -> ((javax.microedition.lcdui.Form) Device.app.screen()).size() == before + 5);
        String report = Device.shown().trim();
        assertEquals(1.7 * 3.6, Double.parseDouble(report.substring(report.lastIndexOf(' '))), .4);
    }

    @Test
    public void tilesComeFromTheServerThenFromTheCardAndFiveFailuresStopTheLoader() throws Exception {
        Store.put(1408, "a,,0,1048575,1048575,0");
        card("loader");
        Sender tile = new Sender(1, 12, 0, 3, 5);
        Image fetched = await(tile);
        assertNotSame(Store.image(1401), fetched);
        assertTrue(ViewState.dirty);
        // A view moving east at level 16, outside the cache's areas: each tile is asked for once.
        Store.put(1407, "16");
        for (int step = 0; step < 8; step++, Thread.sleep(300)) MapView.moveTo(6000000, 1000000 + step * 1500, 400);
        assertTrue(asked.size() > 12);
        assertEquals(new java.util.HashSet<String>(asked).size(), asked.size());
        // Misses: kind 3 goes to the failed queue (oldest dropped past its bound), others get
        // the placeholder.
        for (int x = 0; x <= Store.number(1581); x++) Codec.loadImage(new Sender(3, 17, 0, x, 0));
        assertSame(Store.image(1401), await(new Sender(2, 17, 0, 0, 0)));
        assertEquals(Store.number(1581), Store.vector(1404).size());
        assertFalse(Store.vector(1404).contains(new Sender(3, 17, 0, 0, 0)));
        assertTrue(Store.vector(1404).contains(new Sender(3, 17, 0, Store.number(1581), 0)));
        // Restart with a server that breaks every answer off: the stored tile comes from the card.
        final ServerSocket broken = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        final int[] answers = new int[1];
        new Thread() {
            public void run() {
                try {
                    while (true) {
                        Socket s = broken.accept();
                        answers[0]++;
                        s.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n10\r\n".getBytes());
                        s.close();
                    }
                } catch (Exception e) {
                }
            }
        }.start();
        Store.put(1406, "http://127.0.0.1:" + broken.getLocalPort() + "/");
        Codec.replaceQueue(new java.util.Vector());
        TileCache.releaseAll();
        TileCache.initialize();
        Codec.prepareBuffers();
        assertEquals(rgb(fetched), rgb(await(tile)));
        assertEquals(0, answers[0]);
        Codec.loadImage(new Sender(1, 12, 0, 4, 5));
        for (int i = 0; Store.number(1580) == 0 && i < 100; i++) Thread.sleep(50);
        assertEquals(1, Store.number(1580));
        assertEquals(5, answers[0]);
        broken.close();
    }

    static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static int store(int level, long x, long y, int rgb) throws Exception {
        byte[] data = png(rgb);
        return TileCache.storeTile(new Sender(1, level, 0, (int) x, (int) y), data, data.length);
    }

    static long edge(int value, int level) {
        return Guard.scale(value, level) / 128;
    }

    @Test
    public void cacheFilesKeepEveryTileApartAndRefuseLevel8AndOutside() throws Exception {
        Store.put(1408, "a,,0,1048575,1048575,0");
        card("card");
        assertTrue(TileCache.isPrimaryReady() && TileCache.isSecondaryReady());
        // Level 9 blocks (x 0, y 21) and (x 1, y 0) of the default bounds, and their level-10
        // corners: 21 columns but 25 rows, so only the row count keeps their slots apart.
        long x9 = edge(-22263898, 9), y9 = edge(-26081001, 9), x10 = edge(-22263898, 10), y10 = edge(-26081001, 10);
        long[][] tiles = {{9, x9, y9 + 21 * 8}, {9, x9 + 8, y9}, {10, x10, y10 + 21 * 16}, {10, x10 + 16, y10}, {6, 1, 2}, {12, 3, 5}};
        // Every file handle the cache opens, kept here: each is closed once releaseAll is done.
        java.util.Vector<Builder> opened = new java.util.Vector<Builder>();
        for (int i = 0; i < tiles.length; i++) {
            assertTrue(store((int) tiles[i][0], tiles[i][1], tiles[i][2], 0x101010 * (i + 1)) > 0);
            for (Object entry : ((java.util.Hashtable<?, ?>) Store.get(1411)).values()) {
                if (((Object[]) entry)[0] != null) opened.add((Builder) ((Object[]) entry)[0]);
            }
        }
        assertEquals(0, store(8, 1, 2, 0xFF0000));
        assertEquals(0, store(12, 300, 5, 0xFF0000));
        // The same level-6 tile of another layer leaves the stored one as it is.
        byte[] other = png(0xFF0000);
        TileCache.storeTile(new Sender(1, 6, 1, 1, 2), other, other.length);
        TileCache.releaseAll();
        for (int i = 0; i < opened.size(); i++) assertFalse(opened.elementAt(i).connection.isOpen());
        TileCache.initialize();
        for (int i = 0; i < tiles.length; i++) {
            assertEquals(0x101010 * (i + 1), rgb(TileCache.getImage(new Sender(1, (int) tiles[i][0], 0, (int) tiles[i][1], (int) tiles[i][2]))));
        }
        assertNull(TileCache.getImage(new Sender(1, 12, 0, 300, 5)));
        assertNull(TileCache.getImage(new Sender(1, 8, 0, 1, 2)));
    }
}

/*
 * Stand-in for the map tile server: HTTP on 127.0.0.1, GET /layer/level/x/y answers a 128x128
 * PNG it draws from those numbers (a colour from the coordinates and a dark edge) for levels 0
 * to 16; any other level or path answers 404. Start: java -cp target/classes server.TileServer [port] (default 8765).
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public final class TileServer implements HttpHandler {
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("tile server on 127.0.0.1:" + (args.length > 0 ? args[0] : "8765"));
    }

    public static HttpServer start(int port) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new TileServer());
        server.start();
        return server;
    }

    public void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        try {
            String[] part = path.substring(1).split("/");
            int level = Integer.parseInt(part[1]);
            int x = Integer.parseInt(part[2]);
            int y = Integer.parseInt(part[3]);
            if (level < 0 || level > 16) throw new IllegalArgumentException();
            BufferedImage tile = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = tile.createGraphics();
            g.setColor(new Color((x * 40 + level * 8) & 255, (y * 40) & 255, (Integer.parseInt(part[0]) * 90 + 128) & 255));
            g.fillRect(0, 0, 128, 128);
            g.setColor(Color.DARK_GRAY);
            g.drawRect(0, 0, 127, 127);
            g.dispose();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(tile, "png", png);
            body = png.toByteArray();
        } catch (RuntimeException e) {
        }
        System.out.println("tile server: GET " + path + (body == null ? " 404" : " 200"));
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        if (body != null) out.write(body);
        out.close();
    }
}

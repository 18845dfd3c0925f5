package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

/** Map tiles from the tile server whose whole URL is text 1406; a tile is layer/level/x/y below it. */
public final class Tiles {
    /** Bytes received from the tile server so far. */
    private static int received;

    /** Kilobytes received, the suffix of the loader's status. */
    public static final String statusText() {
        return Integer.toString(received >> 10);
    }

    /**
     * The tile, or null when the server has none; a network failure throws. A map tile (kind 1) is
     * also stored on the memory card when the card cache takes downloads.
     */
    public static final Image fetch(Sender tile) throws IOException {
        HttpConnection http = (HttpConnection) Connector.open(Builders.finish(Builders.bufferFor(1406)
                .append(tile.layer).append('/').append(tile.level).append('/').append(tile.x).append('/').append(tile.y)));
        try {
            if (http.getResponseCode() != HttpConnection.HTTP_OK) return null;
            InputStream in = http.openInputStream();
            Packet data = Builders.newPacket();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) > 0) data.write(chunk, 0, n);
            in.close();
            received += data.length;
            if (tile.kind == 1 && TileCache.isSecondaryReady()) TileCache.storeTile(tile, data.toBytes(), data.length);
            return data.toImage();
        } finally {
            Builder.close(http);
        }
    }
}

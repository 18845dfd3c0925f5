/*
 * Stand-in for the JSR-179 location API, which MicroEmulator does not serve: a GPS device that
 * replays the track file named by the system property location.track. Each line is
 * "milliseconds latitude longitude" (time from the start of the replay); a line with only the
 * time is a fix without a position. The device (and the microedition.location.version property
 * that announces the API) is set up by the start command.
 */
package javax.microedition.location;

import java.io.BufferedReader;
import java.io.FileReader;

public class LocationProvider implements Runnable {
    private final String track;
    private volatile LocationListener listener;
    private Thread replay;

    private LocationProvider(String track) {
        this.track = track;
    }

    /** The GPS device, or LocationException when no track is set. */
    public static LocationProvider getInstance(Criteria criteria) throws LocationException {
        String track = System.getProperty("location.track");
        if (track == null) throw new LocationException("no track");
        return new LocationProvider(track);
    }

    /** Starts the replay for a listener; null stops it. The timing values are taken from the track. */
    public void setLocationListener(LocationListener listener, int interval, int timeout, int maxAge) {
        this.listener = listener;
        if (listener != null && replay == null) {
            replay = new Thread(this);
            replay.setDaemon(true);
            replay.start();
        }
    }

    public void run() {
        long start = System.currentTimeMillis();
        try {
            BufferedReader in = new BufferedReader(new FileReader(track));
            try {
                String line;
                while ((line = in.readLine()) != null && listener != null) {
                    String[] f = line.trim().split("\\s+");
                    if (f[0].length() == 0 || f[0].startsWith("#")) continue;
                    long wait = start + Long.parseLong(f[0]) - System.currentTimeMillis();
                    if (wait > 0) Thread.sleep(wait);
                    LocationListener target = listener;
                    if (target != null) target.locationUpdated(this, new Location(f.length < 3 ? null
                            : new QualifiedCoordinates(Double.parseDouble(f[1]), Double.parseDouble(f[2]))));
                }
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        replay = null;
    }
}

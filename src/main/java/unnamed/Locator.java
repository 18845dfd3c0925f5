/*
 * Attaches itself as listener to the platform's default location provider and turns each update
 * into a LocationFix for Codec.onFix. start must run first; stop detaches the listener from the
 * same provider.
 */
package unnamed;

import javax.microedition.location.Location;
import javax.microedition.location.LocationException;
import javax.microedition.location.LocationListener;
import javax.microedition.location.LocationProvider;
import javax.microedition.location.QualifiedCoordinates;

/** The running position source; each fix goes to Codec.onFix. */
public final class Locator implements LocationListener {
    private final LocationProvider provider;

    private Locator(LocationProvider provider) {
        this.provider = provider;
    }

    public static final Locator start() throws LocationException {
        // Null criteria asks for the default provider; a LocationException from getInstance
        // reaches the caller.
        Locator locator = new Locator(LocationProvider.getInstance(null));
        // -1 for interval, timeout and maximum age selects the provider's own defaults.
        locator.provider.setLocationListener(locator, -1, -1, -1);
        return locator;
    }

    public final void stop() {
        provider.setLocationListener(null, -1, -1, -1);
    }

    /** A fix without valid coordinates passes on with no point. */
    public final void locationUpdated(LocationProvider source, Location location) {
        LocationFix fix = new LocationFix();
        QualifiedCoordinates at = location.getQualifiedCoordinates();
        // Longitude goes first, matching GeoPoint's parameter order.
        if (location.isValid() && at != null) fix.point = new GeoPoint(at.getLongitude(), at.getLatitude(), (byte) 0);
        Codec.onFix(fix);
    }
}

/* Stand-in for the JSR-179 location API, which MicroEmulator does not serve: the call a fix makes. */
package javax.microedition.location;

public interface LocationListener {
    void locationUpdated(LocationProvider provider, Location location);
}

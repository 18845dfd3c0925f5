/* Stand-in for the JSR-179 location API, which MicroEmulator does not serve. */
package javax.microedition.location;

public class LocationException extends Exception {
    public LocationException(String message) {
        super(message);
    }
}

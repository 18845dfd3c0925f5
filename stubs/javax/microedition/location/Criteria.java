/* Stand-in for the JSR-179 location API, which MicroEmulator does not serve: the criteria type only. */
package javax.microedition.location;

public class Criteria {
}

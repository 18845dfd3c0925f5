/*
 * Pairs a label with an integer value; the id is assigned separately.
 */
package unnamed;

public final class NamedValue {
    public int id;
    public String label;
    public int value;

    public NamedValue(String label, int value) {
        this.label = label;
        this.value = value;
    }
}

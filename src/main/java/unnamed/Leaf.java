/*
 * A title that round-trips through a packet: write puts a presence flag, then the text.
 */
package unnamed;

/** A titled entry under a node. */
public class Leaf {
    public String title;
    public boolean marked;

    /**
     * tree is not used; this reads back exactly what write produced.
     */
    public Leaf(Tree tree, Packet in) {
        title = in.readOptionalString(null);
    }

    public final void write(Packet out) {
        out.writeOptionalString(title);
    }

    protected Leaf() {
    }
}

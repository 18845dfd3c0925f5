/*
 * A folder node in a tree that holds a title and an item count, and can be restored from a Packet
 * and written back to one. The Packet constructor reads the title and count in the order write
 * emits them, then a child count, that many Leaf records and the expanded flag.
 */
package unnamed;

public final class FolderNode extends Node {

    private int count;

    public FolderNode(Tree parent, int count, String displayName) {
        super(parent);
        this.count = count;
        setTitle(displayName);
    }

    public FolderNode(Tree parent, Packet in) {
        super(parent);
        setTitle(in.readOptionalString(null));
        count = in.readInt();
        int n = in.readInt();
        // Counts n down so exactly n Leaf records are read; a zero or negative count reads none.
        while (--n >= 0) {
            add(new Leaf(parent, in));
        }
        expanded = in.readBoolean();
    }

    public FolderNode() {
        super(null);
    }

    public final void write(Packet out, boolean full) {
        out.writeOptionalString(title);
        out.writeInt(count);
        super.write(out, full);
    }

    public final FolderNode markAllChildren() {
        int n = Lists.size(children);
        // Each child is cast to Leaf, so every child must be a Leaf.
        while (--n >= 0) {
            ((Leaf) children.elementAt(n)).marked = true;
        }
        return this;
    }

    public final boolean isEmpty() {
        // Emptiness rests on the stored count, not on the children actually held.
        return count <= 0;
    }

    public final int getCount() {
        return this.count;
    }
}

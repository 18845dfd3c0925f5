package unnamed;

import java.util.Vector;

/** A titled node of a tree with its leaves. */
public class Node {
    protected final Tree tree;
    public String title;
    public boolean expanded;
    public final Vector children = Builders.newVector();

    public Node(Tree tree) {
        this.tree = tree;
    }

    public final void setTitle(String value) {
        title = value;
    }

    public final void add(Leaf leaf) {
        children.addElement(leaf);
    }

    /** The number of leaves, each leaf, then the expanded flag. */
    public void write(Packet out, boolean full) {
        out.writeInt(children.size());
        for (int i = 0; i < children.size(); i++) ((Leaf) children.elementAt(i)).write(out);
        out.writeBoolean(expanded);
    }
}

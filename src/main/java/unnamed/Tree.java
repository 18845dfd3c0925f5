package unnamed;

/** The folder tree that nodes and leaves belong to. */
public class Tree {
}

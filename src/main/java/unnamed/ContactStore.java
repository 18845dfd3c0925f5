package unnamed;

/** A group being read back, which its contacts join. */
public interface ContactStore extends ContactSet {
}

package unnamed;

/** A group of a peer's list, as the user picks it. */
public interface Handle {
}

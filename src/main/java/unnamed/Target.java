package unnamed;

/** What the user acts on in a peer's list. */
public interface Target {
    void update(Object value);
}

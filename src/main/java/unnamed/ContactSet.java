package unnamed;

/** Owns contacts: makes their list keys and registers them. */
public interface ContactSet {
    Packet keyBuilder();

    void add(Contact contact);
}

package unnamed;

/** Finds the map area whose cache file holds a tile of levels 11 to 16. */
public final class EntryLookup {
    public static final ChannelEntry find(Sender tile) {
        return null;
    }
}

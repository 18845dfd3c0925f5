package unnamed;

/**
 * Finds the map area whose cache file holds a tile of levels 11 to 16. The areas are text 1408:
 * "file,label,x min,y max,x max,y min" in map keys, areas separated by ';'.
 */
public final class EntryLookup {
    public static final ChannelEntry find(Sender tile) {
        String areas = Store.text(1408);
        for (int start = 0; start < areas.length(); ) {
            int end = areas.indexOf(';', start);
            if (end < 0) end = areas.length();
            String[] field = new String[6];
            for (int i = 0, at = start; i < 6; i++) {
                int next = i < 5 ? areas.indexOf(',', at) : end;
                field[i] = areas.substring(at, next).trim();
                at = next + 1;
            }
            int[] bounds = Lists.ints(Integer.parseInt(field[2]), Integer.parseInt(field[3]),
                    Integer.parseInt(field[4]), Integer.parseInt(field[5]));
            // The same test as the cache file's header: tile indices of the bounds, edges included.
            if (tile.x >= Guard.scale(bounds[0], tile.level) / 128 && tile.x <= Guard.scale(bounds[2], tile.level) / 128
                    && tile.y >= Guard.scale(bounds[3], tile.level) / 128 && tile.y <= Guard.scale(bounds[1], tile.level) / 128) {
                return new ChannelEntry(field[0], field[1], bounds);
            }
            start = end + 1;
        }
        return null;
    }
}

/*
 * Keeps map tiles in container files under one root folder and reads them back by tile layer,
 * level and x/y. Each container starts with a 44-byte header holding a layer, four bounds and a
 * level range, then a label. After the label comes a slot per block that points to an appended
 * table of entries, one per tile at each level, and each entry points to a length-prefixed record.
 * initialize indexes the containers in a shared table. getImage and storeTile then find the
 * container whose header covers a tile, and storeTile creates one when none does. Before a
 * container is opened, every other open one is closed.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public abstract class TileCache
{
  /**
   * Set once the root folder exists, even when the volume is too small for the index to be loaded.
   */
  public static boolean ready;
  /**
   * True when the root has at least 4,194,304 bytes (4 MiB) free; only then is the index filled
   * and are writes allowed.
   */
  public static boolean largeVolume;
  private static boolean primaryEnabled;
  private static boolean secondaryEnabled;
  /**
   * Counters that only storeTile changes: one per stored tile and one per caught failure.
   */
  private static int successCount;
  private static int failureCount;
  
  // Maps an entry name to { open file or null, header bytes }.
  private static final Hashtable getCache ()
  {
    // The table lives in FlagStore slot 1411 and is replaced in initialize, which drops any
    // earlier index without closing its files.
    return (Hashtable)FlagStore.get (1411);
  }
  
  public static final void initialize ()
  {
    if (EnvironmentCheck.isSandboxed ())
    {
      try
      {
        Support.beginActivity (2);
        FlagStore.put (1411, new Hashtable ());
        final boolean primaryFlag = FlagStore.flag (256);
        final boolean secondaryFlag = FlagStore.flag (257);
        if (isEnabled ())
        {
          // Missing folders are created only when flag 257 is set; with only 256 set, an absent
          // root leaves ready false.
          tryOpen (FlagStore.text (233), secondaryFlag);
        }
        // Both switches stay false unless the folder check passed, and the second also needs the
        // large-volume test.
        primaryEnabled = primaryFlag && ready;
        secondaryEnabled = secondaryFlag && ready && largeVolume;
      }
      catch (final Throwable ex)
      {
      }
      finally
      {
        // Runs on success and failure alike, because any Throwable above is swallowed.
        Support.endActivity (2);
      }
    }
  }
  
  /**
   * Returns without changing ready or largeVolume when the root is null or cannot be found or
   * made.
   */
  private static final void tryOpen (final String root, final boolean createDirs)
  {
    if ((root == null) || !ensureFolder (root, createDirs))
    {
      return;
    }
    ready = true;
    if (isLarge (root))
    {
      largeVolume = true;
      loadTiles (root);
    }
  }
  
  private static final void loadTiles (final String root)
  {
    final Hashtable cache;
    releaseAll ();
    (cache = getCache ()).clear ();
    final Vector entries;
    // Closes the open files and clears first. New entries have no open file; it is opened on
    // first use.
    for (int index = (entries = listEntries (root)).size (); --index >= 0;)
    {
      final Object[] array = new Object[2];
      final String name;
      final byte[] header;
      // The key is the bare entry name; the header is read from root plus name, and a file whose
      // magic value does not match is left out of the index.
      if ((header = readValidated (Codec.concatStrings (root, name = (String)entries.elementAt (index)))) != null)
      {
        array[1] = header;
        cache.put (name, array);
      }
    }
  }
  
  public static final boolean isEnabled ()
  {
    if (!FlagStore.flag (257) && !FlagStore.flag (256))
    {
      return false;
    }
    return true;
  }
  
  public static final boolean isPrimaryReady ()
  {
    if (Platform.hasFileApi () && primaryEnabled)
    {
      return true;
    }
    return false;
  }
  
  public static final boolean isSecondaryReady ()
  {
    if (Platform.hasFileApi () && secondaryEnabled)
    {
      return true;
    }
    return false;
  }
  
  public static final void clearFlags ()
  {
    primaryEnabled = false;
    secondaryEnabled = false;
  }
  
  /**
   * Returns null when the folder is not ready, no indexed header covers the tile, or any read
   * fails.
   */
  public static final Image getImage (final Sender tile)
  {
    try
    {
      if (ready)
      {
        return loadImage (tile, findKey (tile));
      }
      return null;
    }
    catch (Throwable ex)
    {
      return null;
    }
  }
  
  /**
   * Returns the file offset of the new record, or 0 when storage is off, no container fits the
   * tile, or an exception occurred.
   */
  public static final int storeTile (final Sender tile, final byte[] data, final int length)
  {
    try
    {
      if (ready && largeVolume)
      {
        String key;
        if ((key = findKey (tile)) == null)
        {
          // No indexed container covers the tile, so one is chosen or created by level range, and
          // the index is reloaded.
          key = keyForTile (tile);
        }
        if (key == null)
        {
          return 0;
        }
        final int written = storeUnderKey (tile, key, data, length);
        ++successCount;
        return written;
      }
      return 0;
    }
    catch (Throwable ex)
    {
      ++failureCount;
      return 0;
    }
  }
  
  /**
   * Appends the tile record and links it in two steps: block slot to table, then table entry to
   * record. The return value is the record offset, cast to int.
   */
  private static final int writeTileData (final Builder file, final Sender tile, final byte[] header, final byte[] src, final int length) throws IOException
  {
    final int[] bounds = readBounds (header);
    final byte minLevel = header[24];
    final long offset = offsetOf (header, bounds, tile, minLevel);
    file.seek (offset, 0);
    int tableStart;
    if ((tableStart = file.readInt ()) == 0)
    {
      // No table for this block yet: append an empty one and link it.
      final long end = file.length ();
      file.seek (offset, 0);
      // The old end of the file becomes the table start, so the slot is pointed there before the
      // zero-filled table is written.
      file.writeInt ((int)end);
      file.flush ();
      file.seek (end, 0);
      final byte[] buffer = Builders.allocate (1024);
      int chunk;
      // For levels 5 to 7 the table holds 8²+16²+32² = 1344 entries, so 5376 zero bytes are
      // written in chunks of at most 1024.
      for (int remaining = totalSize (minLevel, header[25]); remaining != 0; remaining -= chunk)
      {
        file.write (buffer, chunk = Lists.min (remaining, buffer.length));
      }
      Builders.recycleBytes (buffer);
      file.flush ();
      tableStart = (int)end;
    }
    // The record goes at the current end, after any table just added. Storing the same tile again
    // appends a new record and repoints the entry.
    file.seek (entryOffset (bounds, tile, minLevel, tableStart), 0);
    final long dataStart = file.length ();
    file.writeInt ((int)dataStart);
    file.flush ();
    file.seek (dataStart, 0);
    file.writeInt (length);
    file.write (src, length);
    file.flush ();
    return (int)dataStart;
  }
  
  private static final Image loadImage (final Sender tile, final String key) throws IOException
  {
    if (key == null)
    {
      return null;
    }
    final Object[] entry;
    Builder file;
    // The cached entry holds the open file in slot 0 and the header in slot 1. A null slot 0 means
    // the file is opened now.
    if ((file = (Builder)(entry = (Object[])getCache ().get (key))[0]) == null)
    {
      // Closing every cached file first keeps at most one container open at a time.
      releaseAll ();
      entry[0] = file = FileAccess.open (resolvePath (key));
    }
    return readImage (file, tile, (byte[])entry[1]);
  }
  
  private static final Image readImage (final Builder file, final Sender tile, final byte[] header) throws IOException
  {
    final int[] bounds = readBounds (header);
    final byte minLevel = header[24];
    file.seek (offsetOf (header, bounds, tile, minLevel), 0);
    final int tableStart;
    if ((tableStart = file.readInt ()) == 0)
    {
      return null;
    }
    // Mode 1 seeks are relative, so the absolute target minus the current position is passed.
    file.seek (entryOffset (bounds, tile, minLevel, tableStart) - file.position, 1);
    long dataStart;
    // A zero entry means this tile was never stored in its block's table.
    if ((dataStart = file.readInt ()) == 0L)
    {
      return null;
    }
    file.seek (dataStart - file.position, 1);
    // Each record is a 4-byte length followed by that many bytes, which are decoded as an image.
    return file.read (Builders.newPacket (), file.readInt ()).toImage ();
  }
  
  // Four little-endian ints at header offsets 8..23.
  private static final int[] readBounds (final byte[] array)
  {
    return Lists.ints (array[11] << 24 | (array[10] & 0xFF) << 16 | (array[9] & 0xFF) << 8 | array[8] & 0xFF,
        array[15] << 24 | (array[14] & 0xFF) << 16 | (array[13] & 0xFF) << 8 | array[12] & 0xFF,
        array[19] << 24 | (array[18] & 0xFF) << 16 | (array[17] & 0xFF) << 8 | array[16] & 0xFF,
        array[23] << 24 | (array[22] & 0xFF) << 16 | (array[21] & 0xFF) << 8 | array[20] & 0xFF);
  }
  
  // Header is 44 bytes followed by a UTF-16 label whose length is at offset 42.
  private static final int dataOffset (final byte[] array)
  {
    return 44 + (array[42] << 1);
  }
  
  private static final int blockSize (final int level, final int minLevel)
  {
    // The side of a block in tiles doubles per level: at minLevel 11, level 11 gives 8 and level
    // 16 gives 256.
    return 1 << level - minLevel + 3;
  }
  
  /**
   * Block coordinates are measured from bounds[0] and bounds[3]. The slot is xIndex times the
   * minLevel row count plus yIndex, at 4 bytes each, after the label.
   */
  private static final int offsetOf (final byte[] header, final int[] bounds, final Sender tile, final int minLevel)
  {
    final int blockSize = blockSize (tile.level, minLevel);
    final int xIndex = (int)(tile.x - toUnits (bounds[0], tile.level)) / blockSize;
    final int yIndex = (int)(tile.y - toUnits (bounds[3], tile.level)) / blockSize;
    // With 10 rows at minLevel, block (2, 3) uses slot 2*10+3 = 23, at byte dataOffset+92.
    return dataOffset (header) + ((xIndex * rowCount (bounds, minLevel, minLevel) + yIndex) << 2);
  }
  
  private static final int entryOffset (final int[] bounds, final Sender tile, final int minLevel, final int tableStart)
  {
    final int level = tile.level;
    final int blockSize = blockSize (level, minLevel);
    // With minLevel 5 and level 6, blocks are 16 wide; an x remainder of 3 and a y remainder of 5
    // give 3*16+5 = 53.
    int index = 0 + ((int)(tile.x - toUnits (bounds[0], level)) % blockSize * blockSize + (int)(tile.y - toUnits (bounds[3], level)) % blockSize);
    int current = minLevel;
    // The level-5 entries (8*8 = 64) come first, so the example index becomes 117 and the offset
    // tableStart+468.
    while (current < level)
    {
      final int size = blockSize (current, minLevel);
      index += size * size;
      ++current;
    }
    return (index << 2) + tableStart;
  }
  
  private static final long toUnits (final int value, final int level)
  {
    return Guard.scale (value, level) / 128L;
  }
  
  private static final int columnCount (final int[] bounds, final int minLevel, final int level)
  {
    final int blockSize = blockSize (level, minLevel);
    final int span;
    // This is ceiling division. A span of 20 units with blocks of 8 gives 2 plus 1 for the
    // remainder of 4, so 3 columns.
    return (span = (int)(toUnits (bounds[2], level) - toUnits (bounds[0], level))) / blockSize + ((span % blockSize > 0) ? 1 : 0);
  }
  
  private static final int rowCount (final int[] bounds, final int minLevel, final int level)
  {
    final int blockSize = blockSize (level, minLevel);
    final int span;
    return (span = (int)(toUnits (bounds[1], level) - toUnits (bounds[3], level))) / blockSize + ((span % blockSize > 0) ? 1 : 0);
  }
  
  private static final int totalSize (final int minLevel, final int maxLevel)
  {
    int total = 0;
    for (int level = minLevel; level <= maxLevel; ++level)
    {
      final int blockSize = blockSize (level, minLevel);
      total += blockSize * blockSize << 2;
    }
    return total;
  }
  
  private static final int tileCount (final int[] bounds, final int minLevel, final int maxLevel)
  {
    // The block count at maxLevel sizes the slot area that prepareFile zero-fills, 4 bytes per
    // block.
    return columnCount (bounds, minLevel, maxLevel) * rowCount (bounds, minLevel, maxLevel);
  }
  
  /**
   * A file is created only when absent; an existing file is returned as is, even if its header
   * differs, unless it holds another layer. Any failure returns null, and the file is always
   * closed.
   */
  private static final String prepareFile (final String name, final int layer, final int[] bounds, final int minLevel, final int maxLevel, String label)
  {
    if (label == null)
    {
      label = name;
    }
    Builder file = null;
    try
    {
      if (!(file = FileAccess.open (resolvePath (name))).exists ())
      {
        file.create ();
        // Layout: magic value, then little-endian 1+(layer<<8), so byte 4 is 1 and byte 5 is the
        // low byte of the layer.
        final Packet packet = Builders.newPacket ().writeInt (1297239297).putLittleInt (1 + (layer << 8));
        final int first = bounds[0];
        // Bounds fill bytes 8 to 23, the level word bytes 24 and 25, and 16 zero bytes run to the
        // label length at 42, followed by the label.
        final Packet header = packet.putLittleInt (first).putLittleInt (bounds[1]).putLittleInt (bounds[2]).putLittleInt (bounds[3]).writeWord ((minLevel << 8) + maxLevel).putZeros (16).putLittleShort (label.length ()).putBytes (toUtf16Bytes (label));
        file.writePacket (header);
        int chunk;
        // The slot area starts all zero, so every block reads as having no table until
        // writeTileData links one.
        for (int remaining = tileCount (bounds, minLevel, maxLevel) << 2; remaining > 0; remaining -= chunk)
        {
          file.writePacket (header.putZeros (chunk = Lists.min (remaining, 1024)));
        }
      }
      else if (file.read (Builders.newPacket (), 6).toBytes ()[5] != layer)
      {
        // Byte 5 of an existing file is its layer, and a mismatch rejects the name.
        return null;
      }
      return name;
    }
    catch (Throwable ex)
    {
      return null;
    }
    finally
    {
      FileAccess.close (file);
    }
  }
  
  private static final String keyFor (final ChannelEntry entry, final Sender tile)
  {
    // Containers found through EntryLookup always cover levels 11 to 16 and use the entry's own
    // bounds and label.
    return prepareFile (encodeName (entry.fileName), tile.layer, entry.bounds (), 11, 16, entry.label);
  }
  
  private static final String encodeName (final String s)
  {
    // The name ends with the same packed value that listEntries unpacks as its required suffix.
    return Builders.newPacket ().appendPackedLong (26851621805843305L).appendString (s).appendPackedLong (12336).appendPackedLong (1836215598).toText ();
  }
  
  private static final boolean inRange (final Sender tile, final int layer, final int[] bounds, final int minLevel, final int maxLevel)
  {
    if (tile.layer != layer)
    {
      return false;
    }
    final int level;
    if ((level = tile.level) >= minLevel && level <= maxLevel)
    {
      // Bounds are inclusive on all four sides: bounds[0] to bounds[2] in x, and bounds[3] to
      // bounds[1] in y.
      if (tile.x >= toUnits (bounds[0], level) && tile.x <= toUnits (bounds[2], level) && tile.y >= toUnits (bounds[3], level) && tile.y <= toUnits (bounds[1], level))
      {
        return true;
      }
      return false;
    }
    return false;
  }
  
  private static final byte[] toUtf16Bytes (final String text)
  {
    final int length;
    // Two bytes per char, low byte first, with no byte-order mark, as the label length in chars at
    // offset 42 expects.
    final byte[] array = new byte[(length = text.length ()) << 1];
    int n = 0;
    for (int i = 0; i < length; ++i)
    {
      final char char1;
      array[n++] = (byte)(char1 = text.charAt (i));
      array[n++] = (byte)(char1 >> 8);
    }
    return array;
  }
  
  private static final Vector listEntries (final String root)
  {
    final String suffix = Builders.unpack (1836215598L);
    final Vector entries;
    int index = (entries = new Codec (root).listDirectory ()).size ();
    // Walking backwards lets removeElementAt run without skipping the entry that moves into the
    // removed index.
    while (--index >= 0)
    {
      if (!((String)entries.elementAt (index)).endsWith (suffix))
      {
        entries.removeElementAt (index);
      }
    }
    return entries;
  }
  
  private static final boolean exists (final String path)
  {
    Builder file = null;
    try
    {
      return (file = FileAccess.open (path)).exists ();
    }
    catch (Throwable ex)
    {
      return false;
    }
    finally
    {
      FileAccess.close (file);
    }
  }
  
  private static final boolean ensureFolder (final String root, final boolean createDirs)
  {
    if (createDirs)
    {
      try
      {
        // Create each missing parent directory along the path.
        int slash = root.indexOf ('/');
        while (true)
        {
          ++slash;
          // The first slash is skipped. For "a/b/c/", directories are made at the slashes found at
          // 3 and 5, and the search stops when indexOf returns -1.
          if ((slash = root.indexOf ('/', slash)) <= 0)
          {
            break;
          }
          Builder dir = null;
          try
          {
            if (!(dir = FileAccess.open (Codec.internPrefix (root, slash + 1))).exists ())
            {
              dir.mkdir ();
            }
          }
          finally
          {
            FileAccess.close (dir);
          }
        }
      }
      catch (Throwable ex)
      {
      }
    }
    // Errors while creating directories are ignored, and only whether the root now exists decides
    // the result.
    return exists (root);
  }
  
  private static final byte[] readValidated (final String s)
  {
    final byte[] file;
    if ((file = readFile (s)) != null)
    {
      // The first byte keeps its sign, which the shift by 24 puts back in the top bits, as
      // writeInt stores it.
      final int n = file[0];
      final int n2 = (file[1] & 0xFF) << 16;
      final int n3 = (file[2] & 0xFF) << 8;
      final int n4 = file[3] & 0xFF;
      // Big-endian check against the value prepareFile writes first. A failed read stays null.
      if ((n << 24 | n2 | n3 | n4) != 1297239297)
      {
        return null;
      }
    }
    return file;
  }
  
  private static final byte[] readFile (final String path)
  {
    Builder file = null;
    try
    {
      // Only the fixed 44-byte part is read; the label and slots stay in the file.
      return (file = FileAccess.open (path)).read (Builders.newPacket (), 44).toBytes ();
    }
    catch (Throwable ex)
    {
      return null;
    }
    finally
    {
      FileAccess.close (file);
    }
  }
  
  private static final String resolvePath (final String name)
  {
    Guard.prepare ();
    return Codec.joinWithCode (233, name);
  }
  
  private static final String keyForTile (final Sender tile)
  {
    int level = tile.level;
    int layer = tile.layer;
    String s = null;
    // Level 8, levels below 5 and levels above 16 get no container, so storeTile returns 0 for
    // them.
    if (level >= 5 && level <= 7)
    {
      s = primaryKey (layer);
    }
    else if (level >= 9 && level <= 10)
    {
      s = secondaryKey (layer);
    }
    else if (level >= 11 && level <= 16)
    {
      s = lookupName (tile);
    }
    if (s != null)
    {
      // The index is rebuilt so the new or existing file and its header are in the cache before
      // storeUnderKey looks up the key.
      loadTiles (FlagStore.text (233));
    }
    return s;
  }
  
  private static final String primaryKey (final int layer)
  {
    // Levels 5 to 7 share one container per layer, with the fixed bounds from defaultOffsets and
    // the file name as label.
    return prepareFile (primaryPrefix (), layer, defaultOffsets (), 5, 7, null);
  }
  
  private static final String secondaryKey (final int layer)
  {
    return prepareFile (secondaryPrefix (), layer, defaultOffsets (), 9, 10, null);
  }
  
  private static final String lookupName (final Sender tile)
  {
    final ChannelEntry entry;
    if ((entry = EntryLookup.find (tile)) == null)
    {
      return null;
    }
    return keyFor (entry, tile);
  }
  
  private static final String primaryPrefix ()
  {
    return Builders.newPacket ().appendPackedLong (119165519096903L).appendPackedLong (12336).appendPackedLong (1836215598L).toText ();
  }
  
  private static final String secondaryPrefix ()
  {
    return Builders.newPacket ().appendPackedLong (120351046788429L).appendPackedLong (12336).appendPackedLong (1836215598L).toText ();
  }
  
  private static final int[] defaultOffsets ()
  {
    return Lists.ints (-22263898, 26081001, 22263898, -26081001);
  }
  
  private static final String findKey (final Sender tile)
  {
    final Hashtable cache;
    // The first covering entry wins. Hashtable enumeration order is unspecified, so overlapping
    // containers have no fixed precedence.
    final Enumeration keys = (cache = getCache ()).keys ();
    while (keys.hasMoreElements ())
    {
      final String key;
      if (matches (tile, (byte[])((Object[])cache.get (key = (String)keys.nextElement ()))[1]))
      {
        return key;
      }
    }
    return null;
  }
  
  private static final boolean matches (final Sender tile, final byte[] array)
  {
    final int[] bounds;
    // Header byte 5 is the layer and bytes 24 and 25 are the minimum and maximum levels, as
    // prepareFile writes them.
    return inRange (tile, array[5], bounds = readBounds (array), array[24], array[25]);
  }
  
  public static final void releaseAll ()
  {
    final Enumeration entries = getCache ().elements ();
    while (entries.hasMoreElements ())
    {
      final Object[] entry;
      // Clearing slot 0 makes the next loadImage or storeUnderKey reopen the file before using it.
      FileAccess.close ((Builder)(entry = (Object[])entries.nextElement ())[0]);
      entry[0] = null;
    }
  }
  
  private static final int storeUnderKey (final Sender tile, final String key, final byte[] data, final int length) throws IOException
  {
    // Expects the key to be in the index; a key missing after the reload makes entry null, and
    // storeTile counts the exception as a failure.
    final Object[] entry = (Object[])getCache ().get (key);
    Builder file;
    if ((file = (Builder)entry[0]) == null)
    {
      releaseAll ();
      entry[0] = file = FileAccess.open (resolvePath (key));
    }
    return writeTileData (file, tile, (byte[])entry[1], data, length);
  }
  
  private static final boolean isLarge (final String path)
  {
    Builder file = null;
    try
    {
      // Any error while opening or querying counts as a small volume.
      return (file = FileAccess.open (path)).availableSize () >= 4194304L;
    }
    catch (Throwable ex)
    {
      return false;
    }
    finally
    {
      FileAccess.close (file);
    }
  }
}

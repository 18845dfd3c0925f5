/*
 * Gathers several static services that share slots in Store. A Vector at slot 1269 is a queue:
 * tagged int arrays, strings, arrays and Event objects are appended to it by the op and log
 * methods and taken off by dequeue. Request builders pack a Packet and submit it with a callback
 * array, and the matching handleResponse method reads that array back. Location fixes pass through
 * two-sample rings into map moves. startSession prepares the tile cache that loadImage and
 * runLoader use. Socket sessions and HTTP records are plain Object arrays with fixed slot roles.
 * initBuffers must run before any queue method.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

public final class Codec {
    /**
     * Null whenever no locator is running; ensureLocator sets it, stopTracking clears it, and
     * isLocatorActive is just this null check.
     */
    private static Locator locator;
    public String path;
    public static boolean tracking;
    /**
     * Status array that initTracking creates only when the location API exists; setTracking writes
     * its slot 1 and shows it, while onFix and stopTracking hide it.
     */
    private static Object[] sharedState;
    /**
     * Position keys of the base fix or the last heading calculation; onFix works out the next heading
     * from these to the current keys.
     */
    private static long prevLatKey;
    private static long prevLonKey;
    /**
     * Counts fixes at speed 1.9 or more, so that the heading is worked out again only on every
     * second such fix.
     */
    private static int sampleCounter = 0;
    private static double speed;
    private static int heading = 400;
    /**
     * Time of the latest fix of any kind; a gap of more than 12000 ms before the next fix clears
     * the sample rings.
     */
    public static long lastFixTime;
    /**
     * Flipped on each fix that follows a stored one, so only every other fix is measured for
     * speed.
     */
    private static boolean alternate;
    /**
     * Time of the last fix accepted as a speed sample; the speed and change checks in onFix divide
     * by the time elapsed since this.
     */
    private static long lastFixMillis;
    private static LocationFix lastFix;
    public static double latitude;
    public static double longitude;
    /**
     * Two-slot ring of accepted speeds. averageSpeed takes the mean of both slots, so a slot still
     * at zero halves the first speed.
     */
    private static double[] speedSamples;
    private static int speedIndex;
    /**
     * Two-slot ring of gaps between consecutive fixes in milliseconds; averageTime takes their
     * mean.
     */
    private static long[] timeSamples;
    private static int timeIndex;
    /**
     * Position moved ahead along the heading by computeDisplayPosition; the map uses it when speed
     * is above 1.9.
     */
    private static double displayLat;
    private static double displayLon;
    /**
     * Speed of the last accepted sample; a new sample is compared with it so that sudden jumps are
     * rejected.
     */
    private static double lastSpeed;

    public Codec() {
    }

    /**
     * Keeps location when endsWithSlash accepts it. Otherwise it cuts location just after the last
     * '/' that comes before its final character: for "a/b/c.txt", lastIndexOf('/', 7) is 3, which
     * gives "a/b/". A location with no '/' gives an empty prefix, and one without text gives
     * Builders.unpack(47L). Without the file API, path stays null.
     */
    public Codec(String location) {
        if (Platform.hasFileApi()) {
            path = Lists.hasText(location)
                    ? (endsWithSlash(location) ? location : internPrefix(location, 1 + location.lastIndexOf('/', location.length() - 2)))
                    : Builders.unpack(47L);
        }
    }

    /**
     * When path equals Builders.unpack(47L), lists the file system roots. Otherwise it opens a
     * FileConnection on joinWithCode(1053963, path), then lists and sorts the entries. Any failure
     * becomes an entry in the list rather than an exception.
     */
    public final Vector listDirectory() {
        FileConnection fileConnection = null;
        Vector entries = Builders.newVector();
        if (stringEquals(path, Builders.unpack(47L))) {
            try {
                Enumeration roots = FileSystemRegistry.listRoots();
                while (roots.hasMoreElements()) {
                    String root = (String) roots.nextElement();
                    // Interned so that equal names share one instance.
                    entries.addElement(internOrNull(root));
                }
            } catch (Throwable e) {
                addErrorEntry(entries, e);
            }
        } else {
            try {
                fileConnection = (FileConnection) Builder.open(joinWithCode(1053963, path));
                Enumeration listed = fileConnection.list();
                while (listed.hasMoreElements()) {
                    String entry = (String) listed.nextElement();
                    entries.addElement(internOrNull(entry));
                }

                Sender.sortEntries(entries);
            } catch (Throwable e) {
                addErrorEntry(entries, e);
            } finally {
                Builder.close(fileConnection);
                // Runs even after an error. It is inserted after the error entry, so
                // Store.text(201992) ends up first and the error second. The roots branch gets
                // neither this entry nor the sort.
                entries.insertElementAt(Store.text(201992), 0);
            }
        }

        return entries;
    }

    /**
     * Puts the error text, prefixed with '/', at the front of the list.
     */
    private static void addErrorEntry(Vector entries, Throwable error) {
        String entry = slashJoin(error);
        entries.insertElementAt(entry, 0);
    }

    /**
     * Slot 1269 becomes the queue. Slots 1270 to 1273 hold one-element arrays {1} to {4}, which
     * the send methods enqueue.
     */
    public static final void initBuffers() {
        Store.put(1269, Builders.newVector());
        for (int code = 1; code <= 4; code++) {
            Store.put(1269 + code, new int[]{code});
        }
    }

    /**
     * Enqueues the stored {1} array itself, so every start op in the queue is the same instance;
     * changing one entry changes all of them.
     */
    public static final void sendStartOp() {
        enqueue(Store.get(1270));
    }

    public static final void sendStopOp() {
        enqueue(Store.get(1271));
    }

    public static final void sendResumeOp() {
        enqueue(Store.get(1272));
    }

    public static final void sendFlushOp() {
        enqueue(Store.get(1273));
    }

    /**
     * Int-array entries carry their tag in element 0: 0 here, 5 and 8 for the pair ops, 6 for the
     * quad op and 7 for the flag op.
     */
    public static final void addTripleOp(int a, int b, int c) {
        enqueue(Lists.ints(0, a, b, c));
    }

    public static final void addPairOp(int a, int b) {
        Vector vector = Store.vector(1269);
        synchronized (vector) {
            vector.addElement(Lists.ints(5, a, b));
        }
    }

    /**
     * Keeps at most one tag-6 entry after the latest tag-5 or tag-7 entry. Scanning back from the
     * end, it drops earlier tag-6 arrays, passes over other entries, and stops at the first 5 or
     * 7. For [5, 6, 8, 6], both 6s go and [5, 8] remains before the new entry is added. The scan
     * and the append share one lock, so no other append can slip in between.
     */
    public static final void addQuadOp(int a, int b, int c, int d) {
        Vector vector = Store.vector(1269);
        synchronized (vector) {
            int index = Lists.size(vector);
            while (--index >= 0) {
                Object element = vector.elementAt(index);
                if (!(element instanceof int[])) continue;
                int[] fields = (int[]) element;
                if (fields[0] == 6) {
                    vector.removeElementAt(index);
                    continue;
                }
                if (fields[0] == 5 || fields[0] == 7) break;
            }

            vector.addElement(Lists.ints(6, a, b, c, d));
        }
    }

    /**
     * The boolean is stored as 1 or 0 in the last element.
     */
    public static final void addFlagOp(int a, int b, int c, int d, boolean flag) {
        Vector vector = Store.vector(1269);
        synchronized (vector) {
            vector.addElement(Lists.ints(7, a, b, c, d, flag ? 1 : 0));
        }
    }

    public static final void addPairOpAlt(int a, int b) {
        Vector vector = Store.vector(1269);
        synchronized (vector) {
            vector.addElement(Lists.ints(8, a, b));
        }
    }

    /**
     * Appends under the queue's own lock, the same lock that the specialised add methods take.
     */
    public static final void enqueue(Object operation) {
        Vector vector = Store.vector(1269);
        synchronized (vector) {
            vector.addElement(operation);
        }
    }

    public static final Object dequeue() {
        Vector vector = Store.vector(1269);
        return Lists.poll(vector);
    }

    public static final void logMessage(int type) {
        String message = Store.text(type);
        enqueue(message);
    }

    public static final void logBuffer(StringBuffer buffer) {
        String message = Builders.finish(buffer);
        enqueue(message);
    }

    /**
     * The message is Store.text(457) followed by the value in decimal.
     */
    public static final void logCounter(int value) {
        String prefix = Store.text(457);
        logBuffer(Builders.newBuffer()
                .append(prefix)
                .append(value));
    }

    public static final void reportOpA(Object[] task, int code) {
        reportOpWithCode(task, code, 504);
    }

    public static final void reportOpB(Object[] task, int code) {
        reportOpWithCode(task, code, 454);
    }

    public static final void reportOpC(Object[] task, int code) {
        reportOpWithCode(task, code, 455);
    }

    public static final void reportOpD(Object[] task, int code) {
        reportOpWithCode(task, code, 453);
    }

    public static final void reportOpE(Object[] task, int code) {
        reportOpWithCode(task, code, 452);
    }

    /**
     * Quotes task[2] into the pattern for messageId, then appends Store.text(456) and the numeric
     * code. The callback arrays passed in hold the request's method or name in slot 2.
     */
    private static final void reportOpWithCode(Object[] task, int code, int messageId) {
        logBuffer(formatQuoted(messageId, task[2]).append(Store.text(456)).append(code));
    }

    public static final void logCountValue(int count) {
        String prefix = Store.text(467);
        logBuffer(Builders.newBuffer()
                .append(prefix)
                .append(Store.text(456))
                .append(count));
    }

    /**
     * Here value is used as a Store.text key, whereas logNumberSuffix appends the number itself.
     */
    public static final void logNumberArg(Peer peer, int value) {
        logBuffer(formatQuoted(458, peer).append(Store.text(value)));
    }

    public static final void logNumberSuffix(Peer peer, int value) {
        logBuffer(formatQuoted(458, peer).append(Store.text(456)).append(value));
    }

    public static final void logStringArg(Peer peer, String value) {
        logBuffer(formatQuoted(458, peer).append(value));
    }

    /**
     * Enqueues a three-element array of peer, finished message and null instead of a bare string;
     * logStringPlain enqueues a two-element array of peer and raw value.
     */
    public static final void logStringWrapped(Peer peer, String value) {
        StringBuffer message = formatQuoted(458, peer).append(value);
        enqueue(Lists.objects(peer, Builders.finish(message), null));
    }

    public static final void logStringPlain(Peer peer, String value) {
        enqueue(Lists.objects(peer, value));
    }

    /**
     * Events here use kinds 3 to 7: kind 6 carries an Account, kind 4 any value, and the rest
     * carry null.
     */
    public static final void enqueueTask(Account task) {
        enqueue(new Event(6, task));
    }

    public static final void enqueueEmptyA() {
        enqueue(new Event(3, null));
    }

    public static final void enqueueObjectA(Object value) {
        enqueue(new Event(4, value));
    }

    public static final void enqueueEmptyB() {
        enqueue(new Event(5, null));
    }

    public static final void enqueueEmptyC() {
        enqueue(new Event(7, null));
    }

    public static final void logObject(Object value) {
        String message = joinObjectWithCode(1021, value);
        enqueue(message);
    }

    /**
     * Writes the parameter count, then the strings from last to first, and wraps that packet
     * inside another. It sends 128, 8, the method, 12 and the parameters, sealed with service.key
     * when compressed. The callback array is [command, 15, method]; handleRequestResponse later uses
     * slot 2 as the new item's name.
     */
    public static final Packet buildRequest(Account service, String method, boolean compressed, Vector params) {
        Packet paramsPacket = Builders.newPacket().writeInt(params.size());
        // Reverse order: for params [x, y] the packet holds 2, y, x.
        for (int i = params.size(); --i >= 0; ) {
            paramsPacket.writeText((String) params.elementAt(i));
        }

        paramsPacket = Builders.newPacket().writePacket(paramsPacket);
        Packet payload = Builders.newPacket()
                .writeInt(128)
                .writeByte(8)
                .writeText(method)
                .writeByte(12)
                .writePacket(compressed ? paramsPacket.seal(service.key) : paramsPacket);
        return service.submit(Lists.objects(service.command(4121, payload),
                Numbers.box(0xf),
                method));
    }

    /**
     * On code 0, reads the new item's id and text from response and adds the item to the root
     * folder with type 128 and the root's id. Any other code is logged through reportOpC.
     */
    public static final void handleRequestResponse(Account service, int code, Object[] callback, Packet response) {
        if (code == 0) {
            Folder owner = service.rootFolder();
            int id = response.readInt();
            int folderId = owner.id;
            String text = response.readString();
            String name = (String) callback[2];
            String empty = Store.emptyText();
            owner.add(new Item(service, id,
                    128,
                    folderId,
                    text,
                    name,
                    0,
                    1,
                    empty,
                    empty,
                    empty));
        } else {
            reportOpC(callback, code);
        }
    }

    public static final Packet buildSimpleRequest(Account service, String method) {
        // Puts the folder count in the top byte and 2 in the low bits; with 3 folders the value is
        // 0x03000002. It is sent and also stored in callback slot 3.
        int flaggedMethod = service.folders.size() << 24 | 2;
        return service.submit(Lists.objects(service.command(4121, Builders.newPacket()
                        .writeInt(flaggedMethod)
                        .writeByte(8)
                        .writeText(method)
                        .writeByte(12)),
                Numbers.box(4),
                method,
                Numbers.box(flaggedMethod)));
    }

    /**
     * Slot 2 gives the folder's name and slot 3 the flaggedMethod value from buildSimpleRequest,
     * used here as the kind. The folder id comes from service.nextFolderId, not from the response.
     */
    public static final void handleSimpleResponse(Account service, int code, Object[] callback) {
        if (code == 0) {
            Vector folders = service.folders;
            int folderId = service.nextFolderId();
            int kind = (Integer) callback[3];
            folders.addElement(new Folder(service,
                    folderId,
                    kind,
                    (String) callback[2]));
        } else {
            reportOpC(callback, code);
        }
    }

    /**
     * The callback array is [command, 5, target, joined columns, container]. handleListResponse reads
     * slots 2 to 4 and repeats 0x100000 and 103 in the item it creates.
     */
    public static final Packet buildListRequest(Account service, String target, String[] columns, Folder container) {
        String columnList = Lists.join(columns);
        Packet fields = Builders.newPacket()
                .writeInt(0x100000)
                .writeInt(103)
                .writeText(Store.text(1237))
                .writeText(target)
                .writeText(columnList)
                .writeByte(8);
        return service.submit(Lists.objects(service.command(4121, fields),
                Numbers.box(5),
                target,
                columnList,
                container));
    }

    public static final void handleListResponse(Account service, int code, Object[] callback, Packet response) {
        if (code == 0) {
            // Casts slot 4 to Folder, so only callback arrays shaped by buildListRequest fit here.
            Node owner = (Folder) callback[4];
            int id = response.readInt();
            String kindText = Store.text(1237);
            String target = (String) callback[2];
            String columns = (String) callback[3];
            String empty = Store.emptyText();
            owner.add(new Item(service, id,
                    0x100000,
                    103,
                    kindText,
                    target,
                    0,
                    1,
                    columns,
                    empty,
                    empty));
        } else {
            reportOpC(callback, code);
        }
    }

    /**
     * Encodes content with service.textKey before writing it. Callback slots 2 to 5 carry author,
     * message, container and flags for handleFieldResponse.
     */
    public static final Packet buildFieldRequest(Account service, int flags, String author, String message, String content, Folder container, boolean compressed) {
        Packet payload = Builders.newPacket()
                .writeInt(flags)
                .writeInt(container.id)
                .writeText(author)
                .writeText(message)
                .writeInt(0)
                .writeText(Lists.encode(service.textKey, content))
                .writeInt(compressed ? 1 : 0);
        return service.submit(Lists.objects(service.command(4121, payload),
                Numbers.box(9),
                author,
                message,
                container,
                Numbers.box(flags)));
    }

    /**
     * Adds the item to the folder in slot 4, with flags from slot 5, then passes the author name
     * to Sender.noteName. Code 5 is dropped without a log entry; any other nonzero code goes to
     * reportOpC.
     */
    public static final void handleFieldResponse(Account service, int code, Object[] callback, Packet response) {
        if (code == 0) {
            Folder owner = (Folder) callback[4];
            int id = response.readInt();
            int flags = (Integer) callback[5];
            int folderId = owner.id;
            String name = (String) callback[2];
            String message = (String) callback[3];
            String empty = Store.emptyText();
            owner.add(new Item(service, id,
                    flags,
                    folderId,
                    name,
                    message,
                    1,
                    0,
                    empty,
                    empty,
                    empty));
            Sender.noteName(name);
        } else if (code != 5) {
            reportOpC(callback, code);
        }
    }

    /**
     * Without the location API, sharedState and both rings stay null. The sample methods that
     * onFix calls dereference the rings, so they depend on this method having created them.
     */
    public static final void initTracking() {
        if (Platform.hasLocationApi()) {
            sharedState = Support.newStatus(10, null);
            speedSamples = new double[2];
            timeSamples = new long[2];
        }
    }

    /**
     * Hides the status first. Store.text(994) is shown only when a locator is actually running; if
     * ensureLocator failed, tracking stays true and no status is shown.
     */
    public static final void setTracking(boolean enabled) {
        tracking = enabled;
        AppActions.hide(sharedState);
        if (enabled) {
            ensureLocator();
            if (isLocatorActive()) {
                sharedState[1] = Store.text(994);
                AppActions.show(sharedState);
            }
        }
    }

    /**
     * Any failure of Locator.start is swallowed and leaves locator null, which callers see through
     * isLocatorActive.
     */
    public static final void ensureLocator() {
        if (locator == null) {
            try {
                locator = Locator.start();
            } catch (Throwable e) {
            }
        }
    }

    public static final void stopTracking() {
        if (locator != null) {
            locator.stop();
            locator = null;
        }

        tracking = false;
        AppActions.hide(sharedState);
    }

    /**
     * Ignores fixes without a point. After a gap of more than 12000 ms, the rings are cleared and
     * this fix is dropped as a base, so the next fix becomes the base. Otherwise every second fix
     * is measured: distance times 1000 over the milliseconds since lastFixMillis gives distance
     * per second.
     */
    public static final void onFix(LocationFix fix) {
        int headingValue = 400;
        GeoPoint coordinates = fix.point;
        if (coordinates == null) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastFixTime > 12000L) {
            resetSamples();
            lastFix = null;
        } else if (lastFix != null) {
            // Only every other fix is considered for a new speed sample.
            if (alternate = !alternate) {
                // Time is measured from the last accepted sample, not the last fix, so a rejected
                // fix lengthens the next interval.
                double rawSpeed = coordinates.distanceTo(lastFix.point) * 1000.0F / (now - lastFixMillis);
                // For rawSpeed 10, lastSpeed 9 and 2000 ms elapsed: 1 * 1000 / 2000 = 0.5, which
                // is under 1.5, so the sample is accepted. After 15000 ms any speed is accepted.
                if (Math.abs(rawSpeed - lastSpeed) * 1000.0 / (now - lastFixMillis) < 1.5
                        || now - lastFixMillis > 15000L) {
                    reportFix((float) coordinates.latitude, (float) coordinates.longitude, (float) rawSpeed);
                    pushSpeedSample(rawSpeed);
                    lastSpeed = rawSpeed;
                    lastFixMillis = now;
                    lastFix = fix;
                }
            }

            // Recorded before lastFixTime is updated, so the stored value is the gap since the
            // previous fix.
            pushTimeSample(now);
        } else {
            // First fix after a reset: there is nothing to measure against, so it only becomes the
            // base.
            lastFixMillis = now;
            lastFix = fix;
            pushTimeSample(now);
            lastSpeed = 0.0;
            prevLatKey = AppActions.latitudeKey(coordinates.latitude);
            prevLonKey = AppActions.longitudeKey(coordinates.longitude);
        }

        lastFixTime = now;
        // Stores the raw position in the public fields before the map keys and the projected
        // position are worked out from it.
        long latKey = AppActions.latitudeKey(latitude = coordinates.latitude);
        long lonKey = AppActions.longitudeKey(longitude = coordinates.longitude);
        computeDisplayPosition();
        // Because of the short-circuit, sampleCounter only goes up when speed reaches 1.9, so the
        // heading is worked out on every second such fix and held in between. Below 1.9,
        // headingValue stays 400.
        if ((speed = averageSpeed()) >= 1.9 && ++sampleCounter > 1) {
            headingValue = heading = AppActions.heading(prevLatKey, prevLonKey, latKey, lonKey);
            prevLatKey = latKey;
            prevLonKey = lonKey;
            sampleCounter = 0;
        } else if (speed >= 1.9) {
            headingValue = heading;
        }

        // Every fix hides the status that setTracking showed and clears the tracking flag.
        AppActions.hide(sharedState);
        Codec.tracking = false;

        // Above 1.9 the map follows the projected position; otherwise it follows the raw one.
        if (speed > 1.9) {
            MapView.moveTo(AppActions.latitudeKey(displayLat),
                    AppActions.longitudeKey(displayLon),
                    headingValue);
        } else {
            MapView.moveTo(latKey, lonKey, headingValue);
        }
    }

    /**
     * Overwrites the older of the two slots, alternating between 0 and 1.
     */
    private static final void pushSpeedSample(double metersPerSecond) {
        speedSamples[speedIndex] = metersPerSecond;
        if (++speedIndex == 2) {
            speedIndex = 0;
        }
    }

    private static final void pushTimeSample(long timestamp) {
        timeSamples[timeIndex] = timestamp - lastFixTime;
        if (++timeIndex == 2) {
            timeIndex = 0;
        }
    }

    public static final boolean isLocatorActive() {
        return locator != null;
    }

    /**
     * Cut to at most 10 characters of Double.toString; 52.123456789 becomes "52.1234567".
     */
    public static final String latitudeText() {
        String text = Double.toString(latitude).intern();
        return internPrefix(text, Lists.min(10, text.length()));
    }

    public static final String longitudeText() {
        String text = Double.toString(longitude).intern();
        return internPrefix(text, Lists.min(10, text.length()));
    }

    /**
     * Multiplies the per-second speed by 3.6 before passing it to Folder.reportPosition.
     */
    private static final void reportFix(float latitude, float longitude, float speed) {
        Folder.reportPosition(latitude, longitude, speed * 3.6F);
    }

    /**
     * Passes longitude before latitude to GeoPoint, and truncates the distance toward zero.
     */
    public static final long distanceMeters(double fromLat, double fromLon, double toLat, double toLon) {
        GeoPoint from = new GeoPoint(fromLon, fromLat, (byte) 0);
        GeoPoint to = new GeoPoint(toLon, toLat, (byte) 0);
        return (long) from.distanceTo(to);
    }

    /**
     * Mean of both slots, zeros included; after one accepted sample of 4, it is 2.
     */
    private static double averageSpeed() {
        double total = 0.0;
        int index = 2;
        while (--index >= 0) {
            total += speedSamples[index];
        }

        return total / 2.0;
    }

    /**
     * Mean gap in milliseconds, using integer division.
     */
    private static long averageTime() {
        long total = 0L;
        int index = 2;
        while (--index >= 0) {
            total += timeSamples[index];
        }

        return total / 2L;
    }

    /**
     * Also rewinds both indices, so new samples start at slot 0.
     */
    private static void resetSamples() {
        timeIndex = 0;
        speedIndex = 0;
        int index = 2;
        while (--index >= 0) {
            speedSamples[index] = 0.0;
        }

        index = 2;
        while (--index >= 0) {
            timeSamples[index] = 0L;
        }
    }

    // Moves the position ahead along the heading by the distance covered in the average sample interval.
    private static void computeDisplayPosition() {
        // Per-second speed times the average gap in seconds; speed 10 and a gap of 2000 ms give
        // 20. A heading above 360, or flag 255 being off, keeps the raw position.
        double metersPerSecond = averageSpeed();
        double distanceMeters = metersPerSecond * averageTime() / 1000.0;
        if (heading > 360 || !Store.flag(255)) {
            displayLat = latitude;
            displayLon = longitude;
            return;
        }

        // Subtracting from pi/2 turns the compass heading into a math angle: heading 90 gives cos
        // 1 and sin 0, so all of the distance goes into eastMeters.
        double headingRadians = heading * Math.PI / 180.0;
        double eastMeters = distanceMeters * Math.cos(Math.PI / 2 - headingRadians);
        double northMeters = distanceMeters * Math.sin(Math.PI / 2 - headingRadians);
        double deltaLatitude = northMeters / 111319.49079327357;
        double deltaLongitude = eastMeters / (Math.abs(Math.cos(latitude * (Math.PI / 180))) * 111319.49079327357);
        displayLat = latitude + deltaLatitude;
        displayLon = longitude + deltaLongitude;
    }

    /**
     * Order matters. The cache, the failed-load queue, the status array, the placeholder tile and
     * the pending queue are all stored before the Worker is created, so every Store slot that
     * runLoader and loadImage read already exists.
     */
    public static final void startSession() {
        prepareBuffers();
        Sender.reset();
        Store.put(1404, Builders.newVector());
        Object[] status = Support.newStatus(20, Store.emptyText());
        Store.put(1403, status);
        AppActions.show(status);
        drawGridTile();
        Store.put(1405, Builders.newVector());
        new Worker(8);
    }

    /**
     * Sizes the image cache for the tile grid plus a border. Each dimension is divided by 128 (the
     * tile size drawn by drawGridTile), and 2 is added. Dimensions 240 and 320 give 3 by 4, which
     * is 12 slots, or 24 when flag 277 is set. The size also goes to slot 1581, where runLoader
     * uses it to cap the failed-load queue.
     */
    public static final void prepareBuffers() {
        boolean doubled = Store.flag(277);
        int cols = (Store.number(1437) >> 7) + 2;
        int rows = (Store.number(1438) >> 7) + 2;
        int size = doubled ? cols * rows << 1 : cols * rows;
        Store.put(1402, new Sink(size));
        Store.setNumber(1581, size);
    }

    /**
     * Builds the placeholder tile. Each 2-pixel column gets 2 by 2 squares every 4 pixels, and the
     * start row toggles between 0 and 2, so the squares form a checkerboard. Icon 312 is then
     * drawn at 56, 56.
     */
    private static final void drawGridTile() {
        Image tile = Image.createImage(128, 128);
        Graphics graphics = tile.getGraphics();
        int blend = 0;
        graphics.setColor(13158600);
        int x = 0;
        while (x < 128) {
            int y = blend;
            while (y < 128) {
                graphics.fillRect(x, y, 2, 2);
                y += 4;
            }

            blend ^= 2;
            x += 2;
        }

        new Painter(graphics).drawIcon(312, 56, 56);
        Store.put(1401, tile);
    }

    /**
     * Copies replacement into the pending queue under the same lock that flushQueue holds, then
     * recycles replacement, so the caller must not use it afterwards.
     */
    public static final void replaceQueue(Vector replacement) {
        Vector vector = Store.vector(1405);
        synchronized (vector) {
            vector.removeAllElements();
            int index = 0;
            int size = replacement.size();
            while (index < size) {
                Object element = replacement.elementAt(index);
                vector.addElement(element);
                ++index;
            }

            Builders.recycle(replacement);
        }
    }

    /**
     * Returns the cached image or null. On a miss it asks Sender for the image, unless that sender
     * is already in the failed-load queue.
     */
    public static final Image loadImage(Sender sender) {
        Image image = (Image) imageCache().get(sender);
        if (image == null) {
            queueForLoad(sender);
        }

        return image;
    }

    private static final void flushQueue() {
        Vector vector = Store.vector(1405);
        synchronized (vector) {
            Sender.requestAll(vector);
        }
    }

    /**
     * Runs until slot 1580 is nonzero. Each pass waits while Sender is busy, takes the next
     * request, shows a status for its kind, and tries the local source, then Tiles.fetch. A found
     * image is cached and the retry count is reset.
     */
    public static final void runLoader() {
        int attempts = 4;
        while (0 == Store.number(1580)) {
            Object[] state = (Object[]) Store.get(1403);

            while (Sender.isIdle()) {
                AppActions.hide(state);
                try {
                    Thread.sleep(100L);
                } catch (Throwable e) {
                }
            }

            Sender request = Sender.next();
            int kind = request.kind;
            Image image = null;
            state[1] = new StringBuffer().append(Store.text(kind == 3 ? 989 : kind == 1 ? 990 : 991))
                    .append(Tiles.statusText())
                    .toString();
            AppActions.show(state);
            try {
                image = fetchCachedImage(request);
                if (image == null) {
                    image = Tiles.fetch(request);
                }

                if (image == null) {
                    if (kind == 3) {
                        Vector queue = Store.vector(1404);
                        // Drops the oldest entries until there is room, so the queue never grows
                        // past the size in slot 1581.
                        while (queue.size() >= Store.number(1581)) {
                            queue.removeElementAt(0);
                        }

                        queue.addElement(request);
                        AppActions.refresh();
                    } else {
                        // Kinds other than 3 get the placeholder tile from slot 1401 instead of a
                        // queue entry.
                        cacheImage(request, Store.image(1401));
                    }

                    // Thrown only to reach the generic catch below, which finishes the request.
                    // IOException is caught first, so this throw never takes the retry path.
                    throw new Throwable();
                }

                attempts = 4;
                cacheImage(request, image);
                Sender.finish(request);
            } catch (IOException e) {
                // Post-decrement: starting from 4, the values checked are 4, 3, 2, 1 and then 0.
                // Four retries are allowed, and the fifth failure in a row sets 1580 and ends the
                // loader.
                int retries = attempts--;
                if (retries > 0) {
                    flushQueue();
                    Sender.retry(request);
                } else {
                    Store.setNumber(1580, 1);
                }
            } catch (Throwable e) {
                Sender.finish(request);
                flushQueue();
                continue;
            }

            flushQueue();
        }
    }

    /**
     * A request already in the failed-load queue is not asked for again.
     */
    private static final void queueForLoad(Sender sender) {
        Vector queue = Store.vector(1404);
        if (!queue.contains(sender)) {
            Sender.request(sender);
        }
    }

    /**
     * Marks the view dirty after storing. A failure in the cache is ignored and the view is not
     * marked.
     */
    private static final void cacheImage(Sender sender, Image image) {
        try {
            imageCache().put(sender, image);
            ViewState.dirty = true;
        } catch (Throwable e) {
        }
    }

    /**
     * Removes only kind-3 images from the cache.
     */
    public static final void evictLoaded() {
        Enumeration entries = imageCache().keys();
        while (entries.hasMoreElements()) {
            Sender sender = (Sender) entries.nextElement();
            if (sender.kind == 3) {
                imageCache().remove(sender);
            }
        }
    }

    private static final Sink imageCache() {
        return (Sink) Store.get(1402);
    }

    /**
     * Only kind 1 has a local source: the file cache when the file API is present and ready,
     * otherwise stored images when flag 1582 is set.
     */
    private static final Image fetchCachedImage(Sender sender) {
        if (sender.kind == 1) {
            if (Platform.hasFileApi() && TileCache.isPrimaryReady()) {
                return TileCache.getImage(sender);
            }

            if (Store.flag(1582)) {
                return Builders.storedImage(sender);
            }
        }

        return null;
    }

    public static final void clearCallbacks() {
        // Slot 1380 is the registry of sessions; openConnection adds to it and closeConnection
        // removes from it.
        Store.put(1380, Builders.newVector());
    }

    public static final void closeAllConnections() {
        Vector inputConnections = Store.vector(1380);
        int index = Lists.size(inputConnections);
        // Walks backwards because closeConnection removes each session from this same vector; a
        // forward walk would skip entries.
        while (--index >= 0) {
            Object[] connection = (Object[]) inputConnections.elementAt(index);
            closeConnection(connection, true);
        }
    }

    /**
     * Always closes both streams. Unless forceClose is set, the connection is handed to a Worker;
     * otherwise it is closed directly. The slots are then nulled and the session removed from the
     * registry, so a second call only passes nulls to Builder.close.
     */
    public static final void closeConnection(Object[] session, boolean forceClose) {
        if (session != null) {
            Builder.close((InputStream) session[1]);
            Builder.close((OutputStream) session[2]);
            Connection connection = (Connection) session[0];
            if (connection != null && !forceClose) {
                new Worker(7, connection);
            } else {
                Builder.close(connection);
            }

            session[0] = null;
            session[1] = null;
            session[2] = null;
            Lists.remove(Store.vector(1380), session);
        }
    }

    public static final Object[] openConnection(String url, boolean readBufferEnabled) {
        // Five slots when buffered: 3 holds the pump's error and 4 the buffer Packet. Slots 0 to 2
        // hold the connection and its two streams.
        Object[] session = new Object[readBufferEnabled ? 5 : 3];

        try {
            StreamConnection connection = (StreamConnection) Builder.open(url);
            session[0] = connection;

            try {
                if (connection instanceof SocketConnection) {
                    int option = 5;
                    // Applies options 4, 3 and 2 from Store numbers 111, 110 and 109; a negative
                    // number leaves the option unset. Failures are ignored, so the connection
                    // still opens.
                    while (--option >= 2) {
                        applySocketOption((SocketConnection) connection, (byte) option, option + 107);
                    }
                }
            } catch (Throwable e) {
            }

            session[1] = Builder.wrap(connection.openInputStream());
            session[2] = Builder.wrap(connection.openOutputStream());
            if (readBufferEnabled) {
                session[4] = Builders.newPacket();
                new Worker(4, session);
            }

            // Registered only after both streams are open, so a failed open never leaves an entry
            // behind.
            Store.vector(1380).addElement(session);
            return session;
        } catch (Throwable e) {
            closeConnection(session, true);
            // The partly built session is already force-closed; the original throwable is rethrown
            // unchecked.
            throw rethrow(e);
        }
    }

    private static boolean hasExtraSlots(Object[] session) {
        return session.length > 3;
    }

    public static final void skipInput(Object[] session, int bytes) throws IOException {
        ((InputStream) session[1]).skip(bytes);
    }

    /**
     * Buffered sessions return the Packet's count if it is positive; otherwise the pump's stored
     * error is thrown, and otherwise 0 is returned. Plain sessions use the stream's own available.
     * Checked failures are rethrown unchecked.
     */
    public static final int availableBytes(Object[] session) {
        try {
            if (hasExtraSlots(session)) {
                // Same lock as pumpInput's writes, so the count and the error are read together.
                synchronized (session) {
                    int available = ((Packet) session[4]).length;
                    if (available > 0) {
                        return available;
                    }

                    Throwable error = (Throwable) session[3];
                    if (error != null) {
                        throw error;
                    }

                    return 0;
                }
            }

            return ((InputStream) session[1]).available();
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public static final void writeOutput(Object[] session, byte[] bytes, int length) throws IOException {
        ((OutputStream) session[2]).write(bytes, 0, length);
        ((OutputStream) session[2]).flush();
    }

    private static int readInput(Object[] session, byte[] buffer) throws IOException {
        return ((InputStream) session[1]).read(buffer);
    }

    /**
     * Buffered sessions read from the Packet under the session lock and report length itself.
     * Plain sessions return the stream's own count, which can be short or -1.
     */
    public static final int readOrBuffer(Object[] session, byte[] buffer, int offset, int length) throws IOException {
        if (hasExtraSlots(session)) {
            synchronized (session) {
                ((Packet) session[4]).read(buffer, offset, length);
                return length;
            }
        }

        return ((InputStream) session[1]).read(buffer, offset, length);
    }

    private static final void applySocketOption(SocketConnection connection, byte optionId, int bitId) {
        try {
            // Store number bitId holds the option value. Failures from Store or from
            // setSocketOption are ignored.
            int value = Store.number(bitId);
            if (value >= 0) {
                connection.setSocketOption(optionId, value);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * A read failure that Lists.isTimeout accepts for the elapsed time is reported as 0 bytes
     * instead of an error.
     */
    private static final int timedRead(Object[] session, byte[] buffer) throws IOException {
        long start = System.currentTimeMillis();
        try {
            return readInput(session, buffer);
        } catch (Throwable e) {
            if (Lists.isTimeout(System.currentTimeMillis() - start)) {
                return 0;
            }

            throw e;
        }
    }

    /**
     * Appends 1024-byte chunks to the session's Packet under the session lock until something
     * fails. A short read, including a timeout's 0, sleeps 100 ms.
     */
    public static final void pumpInput(Object[] session) {
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                int read = timedRead(session, buffer);
                if (read > 0) {
                    synchronized (session) {
                        ((Packet) session[4]).write(buffer, 0, read);
                    }
                }

                if (read < 1024) {
                    Thread.sleep(100L);
                }

                // Checked after the sleep, so end of stream costs one 100 ms pause before the
                // EOFException.
                if (read < 0) {
                    throw new EOFException();
                }
            }
        } catch (Throwable e) {
            // Waits 3000 ms before storing the throwable in slot 3, where availableBytes reports
            // it once the buffer is empty.
            try {
                Thread.sleep(3000L);
            } catch (Throwable ignored) {
            }

            session[3] = e;
            Builders.recycleBytes(buffer);
        }
    }

    /**
     * True only for a non-null string of length 0; null gives false.
     */
    public static final boolean isEmpty(String value) {
        return value != null && value.length() == 0;
    }

    // The expected characters are packed into the long, lowest byte first.
    public static final boolean matchesPrefixBits(String value, long bits) {
        int index = 0;
        int length = value.length();
        while (index < length) {
            if (value.charAt(index) != (bits & 0xff)) {
                return false;
            }

            bits >>>= 8;
            ++index;
        }

        // Leftover bits mean the string is shorter than the packed text: "a" checked against 'a' |
        // 'b' << 8 fails here. At most 8 characters can ever match.
        return bits == 0L;
    }

    // Codes above 5653 hold a length in the high half and an offset into a byte table in the low half.
    public static final boolean matchesCoded(int code, String value) {
        if (value == null) {
            return false;
        }

        // For code (3 << 16) | 20, the value must have length 3 and match bytes 20 to 22 of
        // Store.bytes(300), compared from the last character down. Codes up to 5653 are looked up
        // as Store.text keys instead.
        if (code > 5653) {
            byte[] literal = Store.bytes(300);
            int length = code >> 16;
            if (length != value.length()) {
                return false;
            }

            int offset = code & 0xFFFF;
            while (--length >= 0) {
                if (value.charAt(length) != literal[offset + length]) {
                    return false;
                }
            }

            return true;
        }

        String coded = Store.text(code);
        return stringEquals(coded, value);
    }

    /**
     * The pattern must contain '%'. The text before it, the value in quotes and the text after it
     * are joined, so "x % y" with 7 gives "x '7' y". Without '%', indexOf returns -1 and
     * substring(0, -1) throws.
     */
    public static final StringBuffer formatQuoted(int code, Object value) {
        String pattern = Store.text(code);
        int marker = pattern.indexOf('%');
        return Builders.newBuffer()
                .append(pattern.substring(0, marker))
                .append('\'')
                .append(value)
                .append('\'')
                .append(pattern.substring(marker + 1));
    }

    public static final boolean equalsElementAt(String expected, Vector items, int index) {
        return stringEquals(expected, (String) items.elementAt(index));
    }

    public static final boolean equalsObject(String expected, Object value) {
        return stringEquals(expected, (String) value);
    }

    /**
     * The interned part before the character that indexOfAt finds. If that character is absent,
     * the index is -1 and substring throws.
     */
    private static String beforeAt(String value) {
        return internPrefix(value, indexOfAt(value));
    }

    /**
     * The part after that character; if it is absent, 1 + -1 is 0 and the whole string comes back.
     */
    public static final String afterAt(String value) {
        return internSuffix(value, 1 + indexOfAt(value));
    }

    /**
     * Checks the reference first, then equals; two nulls are equal, a single null is not.
     */
    public static final boolean stringEquals(String left, String right) {
        return left == right
                || right != null && left != null && left.equals(right);
    }

    /**
     * Throws on an empty string, because charAt(-1) is out of range.
     */
    public static final boolean endsWithSlash(String value) {
        return value.charAt(value.length() - 1) == '/';
    }

    public static final int indexOfAt(String value) {
        return value.indexOf('@');
    }

    public static final String joinWithCode(int code, String suffix) {
        return Builders.finish(Builders.bufferFor(code).append(suffix));
    }

    public static final String joinObjectWithCode(int code, Object value) {
        return Builders.finish(Builders.bufferFor(code).append(value));
    }

    public static final String concatStrings(String left, String right) {
        return Builders.finish(Builders.newBuffer().append(left).append(right));
    }

    public static final String concatObject(String prefix, Object value) {
        return Builders.finish(Builders.newBuffer().append(prefix).append(value));
    }

    private static String slashJoin(Object value) {
        return Builders.finish(Builders.newBuffer().append('/').append(value));
    }

    public static final String concatInt(String prefix, int value) {
        return Builders.finish(Builders.newBuffer().append(prefix).append(value));
    }

    /**
     * Interns the elements in place and returns the same array; null passes straight through.
     */
    public static final String[] internAll(String[] values) {
        if (values != null) {
            int index = values.length;
            while (--index >= 0) {
                values[index] = internOrNull(values[index]);
            }
            return values;
        }

        return values;
    }

    public static final String internBuffer(StringBuffer value) {
        return value != null ? internOrNull(value.toString()) : null;
    }

    public static final String internRange(String value, int start, int end) {
        return internString(value.substring(start, end));
    }

    public static final String internPrefix(String value, int end) {
        return internString(value.substring(0, end));
    }

    /**
     * Copies, then interns, returning the pooled instance for this text.
     */
    private static final String internString(String value) {
        return new String(value).intern();
    }

    /**
     * Reads and clears in one step; a null buffer throws at setLength after internBuffer returns
     * null.
     */
    public static final String drainBuffer(StringBuffer buffer) {
        String text = internBuffer(buffer);
        buffer.setLength(0);
        return text;
    }

    public static final String internSuffix(String value, int start) {
        return internString(value.substring(start));
    }

    public static final String internFromObject(Object value, int start) {
        return internSuffix((String) value, start);
    }

    public static final String boxText(TextBox box) {
        return Lists.clean(internOrNull(box.getString()));
    }

    public static final String internOrNull(String value) {
        return value != null ? value.intern() : null;
    }

    /**
     * Builds a record of 22 slots: 0 is the error, 1 the type, 2 the URL and 3 the raw result.
     * Slots 4 to 6 and 20 are filled by applyHeaders, and the rest hold fixed values. Stamped as
     * type 0, with Store.text(3278932) as the URL.
     */
    public static final Object[] buildDefaultRecord() {
        String url = Store.text(3278932);
        String empty = Store.emptyText();
        Integer zero = Numbers.cache[0];
        Integer minusOne = Numbers.box(-1);
        return stampRecord(0,
                url,
                new Object[]{
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        empty,
                        zero,
                        empty,
                        empty,
                        zero,
                        empty,
                        empty,
                        empty,
                        empty,
                        zero,
                        zero,
                        minusOne,
                        zero,
                        null,
                        minusOne
                });
    }

    public static final Object[] buildLongRecord(String name,
                                                 String group,
                                                 String ownerValue,
                                                 String action,
                                                 String state,
                                                 String warning,
                                                 String info,
                                                 int status,
                                                 int domain,
                                                 int flags,
                                                 int visible,
                                                 int mode,
                                                 String optionA,
                                                 String optionB) {
        String prefix = Store.text(2099284);
        // The URL is Store.text(2099284) followed by one Lists.appendParam per code and value.
        // name is split by beforeAt and afterAt into two parameters, so it must
        // contain the character indexOfAt looks for. The same values fill slots 7 onward, and the
        // record is stamped as type 2.
        return stampRecord(2,
                Builders.finish(Lists.appendParam(Lists.appendParam(Lists.appendParam(Lists.appendParam(Lists.appendParam(Lists.appendParam(Lists.appendParam(Lists.appendParam(Lists.appendParam(Lists.appendParam(Lists.appendParam(Lists.appendParam(Lists.appendParam(Lists.appendParam(Lists.appendParam(Lists.appendParam(Builders.newBuffer()
                                        .append(prefix), 1312902, optionA), 1116314, beforeAt(name)), 1247403, afterAt(name)), 592062, group), 1050823, ownerValue), 1181911, action), 1050857, state), 657657, warning), 592131, info), 592140, status), 723221, domain), 657696, flags), 264490, visible), 1181998, optionB), 1444160, mode), 198998, Store.text(814))),
                new Object[]{
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        null,
                        name,
                        Numbers.box(0),
                        group,
                        ownerValue,
                        Numbers.cache[0],
                        action,
                        state,
                        warning,
                        info,
                        Numbers.box(status),
                        Numbers.box(domain),
                        Numbers.box(flags),
                        Numbers.box(visible),
                        null,
                        Numbers.box(mode)
                });
    }

    /**
     * Clears slot 3 and stamps the same record again as type 1. The new URL is built from 2099284
     * and the slot-6 value that applyHeaders stored, and a new Worker is created for it.
     */
    private static final void finishRecord(Object[] record) {
        record[3] = null;
        stampRecord(1, Builders.newPacket().appendCoded(2099284).appendString((String) record[6]).toText(), record);
    }

    /**
     * Clears the error slot, sets the type and URL, and creates Worker 24 with the record.
     * performRequest reads this type from slot 1 and the URL from slot 2.
     */
    private static final Object[] stampRecord(int type, String url, Object[] record) {
        record[0] = null;
        record[1] = Numbers.box(type);
        record[2] = url;
        new Worker(24, record);
        return record;
    }

    /**
     * Opens the URL in slot 2 with HttpRequest. Any status other than 200 becomes a Throwable
     * carrying the status text. Every failure, including those from applyHeaders, ends up in slot
     * 0 instead of propagating.
     */
    public static final void performRequest(Object[] params) {
        HttpRequest stream = null;
        try {
            Support.beginActivity(0);
            int responseCode = (stream = HttpRequest.open(params[2], null, Connector.READ_WRITE)).responseCode();
            if (responseCode != HttpConnection.HTTP_OK) {
                throw new Throwable(internOrNull(Integer.toString(responseCode)));
            }

            Packet packet = new Packet(stream);
            // Types 0 and 2 parse the body as a tree for applyHeaders; type 1 stores the whole
            // body in slot 3.
            switch ((Integer) params[1]) {
                case 0: {
                    applyHeaders(params, packet.readTree());
                    break;
                }
                case 1: {
                    params[3] = packet.toBytes();
                    break;
                }
                case 2: {
                    applyHeaders(params, packet.readTree());
                    break;
                }
                default: {
                    throw new Throwable(internOrNull(Integer.toString(responseCode)));
                }
            }
        } catch (Throwable e) {
            params[0] = e;
        } finally {
            try {
                // If open itself threw, stream is null and the exception from this call is
                // swallowed, so endActivity still runs.
                stream.close();
            } catch (Throwable e) {
            }
            Support.endActivity(0);
        }
    }

    /**
     * Scans entries from last to first and stores the values of four recognised keys in slots 4,
     * 5, 6 and 20. If the slot-20 value parses to 0, the method returns at once without finishing;
     * a non-numeric value throws into performRequest's catch. Otherwise slots 4, 5 and 6 must all
     * be set, or a RuntimeException is thrown. Only then does finishRecord start the next request.
     */
    private static final void applyHeaders(Object[] record, XmlNode headers) {
        Vector entries = headers.children;
        int index = entries.size();

        while (--index >= 0) {
            XmlNode entry = (XmlNode) entries.elementAt(index);
            String value = entry.attribute(330092);
            String key = entry.attribute(262614);
            if (matchesCoded(133272, key)) {
                record[4] = value;
                continue;
            }

            if (matchesCoded(1116463, key)) {
                record[5] = value;
                continue;
            }

            if (matchesCoded(1247577, key)) {
                record[6] = value;
                continue;
            }

            if (matchesCoded(395633, key)) {
                record[20] = value;
                if (Integer.parseInt(value) == 0) {
                    return;
                }
            }
        }

        if (record[4] == null || record[6] == null || record[5] == null) {
            throw new RuntimeException();
        }

        finishRecord(record);
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One messaging account: its login state, its connection (task, input), its groups (entries, with
 * mainChannel apart) and its contacts by list key. States 1 to 99 are the login; from 100 on the
 * account is online. errorCode is the own online status, -1 when offline.
 */
public abstract class Peer implements ContactSet {
    public int protocolNumber;
    public String serverIdText;
    public String password;
    public int errorCode = -1;
    public int mode;
    public int state;
    public int progress;
    public LoadTask task;
    public final Packet input = Builders.newPacket();
    public int requestId;
    public long pingInterval;
    public long pingDeadline;
    public final Vector replies = Builders.newVector();
    public final Vector entries = Builders.newVector();
    public final Hashtable contacts = new Hashtable();
    public ChannelEntry mainChannel;
    public int linkCount;
    public int retryCount;

    public Peer(int protocol, String name, String password) {
        this.protocolNumber = protocol;
        this.serverIdText = name;
        this.password = password;
    }

    /** Reads what open wrote before the groups: protocol, account, password and mode. */
    public Peer(Packet in) {
        this(in.readInt(), in.readString(), in.readOptionalString(null));
        mode = in.readInt();
    }

    /** Writes the account, then the number of groups, each group, and the main group last. */
    public Peer open(Packet out, boolean accepted, boolean allowIndex) {
        out.writeInt(protocolNumber).writeText(serverIdText).writeOptionalString(password).writeInt(mode);
        out.writeInt(entries.size());
        for (int i = 0; i < entries.size(); i++) ((ChannelEntry) entries.elementAt(i)).write(out);
        mainChannel.write(out);
        return this;
    }

    public static final Peer peerAt(Vector peers, int index) {
        return (Peer) peers.elementAt(index);
    }

    public abstract void advanceState();

    public abstract int nextRequestId();

    public abstract int reset();

    public abstract Target createEntry(String login);

    public final boolean isConnected() {
        return state >= 100;
    }

    public final boolean isConnecting() {
        return state > 0 && state < 100;
    }

    /** Sends a frame on the current connection with the next FLAP sequence number. */
    public final void post(Packet frame) {
        int sequence = nextRequestId();
        frame.buffer[frame.position + 2] = (byte) (sequence >> 8);
        frame.buffer[frame.position + 3] = (byte) sequence;
        task.addRequest(frame);
    }

    /** Sends a frame on an open connection (0), re-arming the keep-alive; 303 without one. */
    public final int send(Packet frame) {
        if (task == null) return 303;
        post(frame);
        pingDeadline = System.currentTimeMillis() + pingInterval;
        return 0;
    }

    /** Drops pending requests and lets the connection flush what it has and close. */
    public final void cancelRequests() {
        replies.removeAllElements();
        if (task != null && task.state == 2) task.state = 3;
        task = null;
    }

    public final void clearBuffers() {
        input.clear();
    }

    /** Ends a login that failed; the failure has been reported. */
    public final void disconnect() {
        cancelRequests();
        errorCode = reset();
        state = 0;
    }

    /** The server asked to come back later: the login stops and is reported. */
    public final void retryLater() {
        retryCount++;
        Codec.logNumberArg(this, 461);
        disconnect();
    }

    public final void startSession() {
        retryCount = 0;
        Status.stateChanged = true;
    }

    public final String toString() {
        return serverIdText;
    }

    public final Object entryAt(int index) {
        return entries.elementAt(index);
    }

    public final void addEntry(ChannelEntry entry) {
        entries.addElement(entry);
    }

    /** Starts a list key: unique to this account, so that keys of several accounts differ. */
    public final Packet keyBuilder() {
        return Builders.newPacket().appendNumber(protocolNumber).appendString(serverIdText).appendString(" ");
    }

    /** Registers a contact under its list key, which keyBuilder made from its login. */
    public final void add(Contact contact) {
        contacts.put(contact.listKey, contact);
    }

    public final Contact findContact(String login) {
        return (Contact) contacts.get(keyBuilder().appendString(login).toText());
    }

    public final void removeContact(Contact contact) {
        if (contact == null) return;
        contacts.remove(contact.listKey);
        if (contact.folder != null) contact.folder.members.removeElement(contact);
        Status.dataChanged = true;
    }

    public Vector getVisibleEntries() {
        return entries;
    }

    /** A setting of the account is acceptable (0) or the code of what is wrong with it. */
    public int validate(String name, String value) {
        return 0;
    }

    public int validateCode(int value) {
        return value;
    }

    /** Starts the login afresh. */
    public void resetState() {
        state = 1;
        progress = 0;
    }

    /** Sends a message to the contact with this login, made on the fly if it is not listed. */
    public final void sendText(String login, long cookie, String text) {
        Target contact = findContact(login);
        applyOperation(contact != null ? contact : createEntry(login), text, cookie);
    }

    public int applyOperation(Target contact, String text, long cookie) {
        return isConnected() ? 0 : 303;
    }

    public int applyWithArgs(Target contact, Object[] args) {
        return isConnected() ? 0 : 303;
    }

    public int applyMove(Target contact, Handle source, Handle destination) {
        return isConnected() ? 0 : 303;
    }

    public int applyNamed(Handle source, String name) {
        return isConnected() ? 0 : 303;
    }

    public int applyByName(String name) {
        return isConnected() ? 0 : 303;
    }

    public int applyEntry(Handle entry) {
        return isConnected() ? 0 : 303;
    }

    public int applyUpdate(Target contact) {
        return isConnected() ? 0 : 303;
    }

    public int applyInsert(String login, String phone, String nick, Handle group, boolean usage) {
        return isConnected() ? 0 : 303;
    }

    /** Ends the session; the connection stays open for the sign-off until cancelRequests. */
    public int finish() {
        if (task == null) return 303;
        state = 0;
        return 0;
    }

    public abstract void storeOffset(String login, int offset);

    public abstract void storeLimit(String login, int value);

    public abstract void storeFlag(String login, int value);

    public abstract int getFeatureFlags();
}

package unnamed;

import javax.microedition.lcdui.Display;

/** Small helpers, and the IM session's handlers and request builders. */
public final class Guard {

    public static final boolean isExpired(long deadline) {
        return System.currentTimeMillis() >= deadline;
    }

    public static final void markDirty() {
        Status.dataChanged = true;
    }

    /** Tells the user something happened; 1 is a contact coming online. */
    public static final void alert(int kind) {
        if (FlagStore.app() != null) Display.getDisplay(FlagStore.app()).vibrate(100 * kind);
    }

    /** A map coordinate at a zoom level: doubles with each level, 2^20 units per pixel at 0. */
    public static final long scale(long value, int level) {
        return value << level >> 20;
    }

    /** Loads the settings if nothing has yet. */
    public static final void prepare() {
        if (Store.get(300) == null) Store.load();
    }

    public static final int getCommand(Packet frame) {
        return 0;
    }

    public static final Packet buildSettingsRequest(Session session) {
        return null;
    }

    public static final Packet buildListRequest(Session session) {
        return null;
    }

    public static final Packet buildContactEntry(Session session) {
        return null;
    }

    public static final Packet buildClose(Session session) {
        return null;
    }

    public static final Packet buildResponse(Session session, Packet request) {
        return null;
    }

    public static final Packet buildCommand(Session session, int command, Packet data) {
        return null;
    }

    public static final void handleKeepAlive(Session session) {
    }

    public static final void handleError(Session session, Packet frame) {
    }

    public static final void handleCommand779(Session session, Packet data) {
    }

    public static final void handleCommand780(Session session, Packet data) {
    }

    public static final void handleCommand1044(Session session, Packet data) {
    }

    public static final void handleCommand271(Session session, Packet data, int id) {
    }

    public static final void handleCommand1025(Session session, int id) {
    }

    public static final void handleCommand1035(Session session, Packet data) {
    }

    public static final void handleCommand1036(Session session, Packet data) {
    }

    public static final void handleCommand4870(Session session, Packet data, int id, int flags) {
    }

    public static final void handleCommand4878(Session session, Packet data, int id) {
    }

    public static final void handleCommand4885(Session session, Packet data) {
    }

    public static final void handleCommand4889(Session session, Packet data) {
    }

    public static final void handleCommand4892(Session session, Packet data) {
    }

    public static final void handleCommand5377(Session session, Packet data, int id) {
    }

    public static final void handleCommand5379(Session session, Packet data, int id, int flags) {
    }
}

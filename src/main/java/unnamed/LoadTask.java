/*
 * Drives one connection through a small state machine that advance steps. State 1 opens the
 * connection and moves to 2. State 2 reads responses and then writes queued requests on each call.
 * State 3 does one last exchange, closes the connection and drops to 0. States 0 and -1 remove the
 * task from Sender. Construction registers the task with Sender, and any failure in a step sets
 * state -1, keeps the Throwable and closes the connection; getState and enqueue later rethrow it.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;

public final class LoadTask {
    private Throwable error;
    private String source;
    public int state;
    private Packet responses;
    private Object[] data;
    private Packet requests;

    public LoadTask(int kind) {
        this(FlagStore.text(kind));
    }

    public LoadTask(String url) {
        this.source = url;
        this.responses = Builders.newPacket();
        this.requests = Builders.newPacket();
        // Starts in state 1 so the first advance call connects.
        this.state = 1;
        Sender.add(this);
    }

    public final int getState() {
        if (error != null) throw rethrow(error);
        return state;
    }

    public final void addRequest(Packet pkt) {
        if (this.error != null) throw new RuntimeException();
        this.requests.append(pkt);
    }

    public final void enqueue(Packet pkt) {
        synchronized (data) {
            if (responses.length > 0) {
                responses.moveTo(pkt);
                return;
            }
            // The stored error is only rethrown when no response is pending to hand over.
            if (error != null) throw rethrow(error);
        }
    }

    public final void advance() {
        switch (state) {
            case 1:
                connect();
                return;
            case 2:
                // Both steps check for state 2 or above, so if reading fails and sets -1, the
                // write in the same call does nothing.
                receiveResponses();
                sendRequests();
                return;
            // This class never sets state 3; it arrives through the public field.
            case 3:
                receiveResponses();
                sendRequests();
                Codec.closeConnection(data, false);
                state = 0;
                return;
            default:
                Sender.remove(this);
                return;
        }
    }

    private final void connect() {
        try {
            this.data = Codec.openConnection(Codec.joinWithCode(594854, source), FlagStore.flag(112));
            // Only moves to 2 if state is still 1, so a value set through the public field while
            // the connection opened is kept.
            if (state == 1) {
                state = 2;
            }
            // The source is needed only to connect, so it is dropped afterwards.
            source = null;
        } catch (Throwable e) {
            state = -1;
            error = e;
            Codec.closeConnection(data, false);
        }
    }

    private final void receiveResponses() {
        try {
            if (state >= 2) responses.readFrom(data);
        } catch (Throwable e) {
            state = -1;
            error = e;
            Codec.closeConnection(data, false);
        }
    }

    private final void sendRequests() {
        try {
            if (state >= 2) requests.writeTo(data);
        } catch (Throwable e) {
            state = -1;
            error = e;
            Codec.closeConnection(data, false);
        }
    }

    public final String getErrorReport() {
        return Builders.finish(Builders.newBuffer().append(error).append('\n').append(FlagStore.text(947)));
    }

    public final boolean isErrorIO() {
        return this.error != null && this.error instanceof IOException;
    }

    public final String getErrorDescription() {
        Throwable err = this.error;
        // With no error a fixed text 946 is returned. Otherwise the error is followed by text 941
        // and a text chosen by type: 942 for IllegalArgumentException, 943 for
        // ConnectionNotFoundException, 944 for other IOExceptions, 945 for SecurityException and
        // 461 for anything else. ConnectionNotFoundException is an IOException, so it must be
        // tested before IOException.
        if (err == null) return FlagStore.text(946);
        return Builders.finish(
                Builders.newBuffer()
                        .append(err)
                        .append(FlagStore.text(941))
                        .append(FlagStore.text(err instanceof IllegalArgumentException ? 942 : (err instanceof ConnectionNotFoundException ? 943 : (err instanceof IOException ? 944 : (err instanceof SecurityException ? 945 : 461)))))
        );
    }

    /** Throws the given throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast erases to Throwable, so the throwable propagates unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}

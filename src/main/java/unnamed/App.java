package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;

/**
 * The program: sets the services going in the order they need and drives the network from one
 * loop, which also shows on the screen the first peer's login progress and the texts that the
 * operation queue carries.
 */
public final class App extends MIDlet implements Runnable {
    private Form screen;
    private final Gauge progress = new Gauge(null, false, 100, 0);

    public final Displayable screen() {
        return screen;
    }

    protected final void startApp() {
        if (screen != null) return;
        screen = new Form("");
        screen.append(progress);
        FlagStore.midlet = this;
        Guard.prepare();
        Codec.initBuffers();
        Codec.clearCallbacks();
        Codec.initTracking();
        TileCache.initialize();
        Store.setNumber(1437, screen.getWidth());
        Store.setNumber(1438, screen.getHeight());
        Codec.startSession();
        Session session = new Session(0, Store.text(9001), Store.text(9002));
        Queues.peers().addElement(session);
        if (Lists.hasText(session.serverIdText)) session.loadServerId(new NumberFormatException(session.serverIdText));
        else session.resetState();
        FlagStore.show(screen);
        new Thread(this).start();
    }

    public final void run() {
        while (true) {
            step();
            try {
                Thread.sleep(50L);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One pass of the loop: every LoadTask, every peer, then the queue's texts onto the screen. */
    final synchronized void step() {
        LoadTask[] tasks = Sender.tasks();
        for (int i = 0; i < tasks.length; i++) tasks[i].advance();
        for (int i = Lists.size(Queues.peers()); --i >= 0; ) {
            Peer peer = Peer.peerAt(Queues.peers(), i);
            try {
                peer.advanceState();
            } catch (Throwable e) {
                ((Session) peer).failWith(e);
            }
        }
        if (Status.stateChanged && Lists.size(Queues.peers()) > 0) {
            Status.stateChanged = false;
            progress.setValue(Peer.peerAt(Queues.peers(), 0).progress);
        }
        Object entry;
        while ((entry = Codec.dequeue()) != null) {
            if (entry instanceof Object[] && ((Object[]) entry).length > 1) entry = ((Object[]) entry)[1];
            if (entry instanceof String) {
                screen.append((String) entry + "\n");
                System.out.println(entry);
            }
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        Codec.closeAllConnections();
    }
}

package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The program: sets the services going in the order they need and drives the network from one
 * loop, which also shows on the screen the texts that the operation queue carries.
 */
public final class App extends MIDlet implements Runnable {
    private Form screen;

    public final Displayable screen() {
        return screen;
    }

    protected final void startApp() {
        if (screen != null) return;
        screen = new Form("");
        FlagStore.midlet = this;
        Store.load();
        Codec.initBuffers();
        Codec.clearCallbacks();
        Codec.initTracking();
        TileCache.initialize();
        Store.setNumber(1437, screen.getWidth());
        Store.setNumber(1438, screen.getHeight());
        Codec.startSession();
        if (Store.flag(1409)) Codec.setTracking(true);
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
        for (int i = Lists.size(Queues.peers()); --i >= 0; ) Peer.peerAt(Queues.peers(), i).advanceState();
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

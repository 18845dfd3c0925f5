package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.midlet.MIDlet;

/**
 * The program: sets the services going in the order they need and drives the network from one
 * loop, which also shows on the screen the first peer's login progress and the texts that the
 * operation queue carries.
 */
public final class App extends MIDlet implements Runnable, CommandListener {
    private Form screen;
    private final Gauge progress = new Gauge(null, false, 100, 0);
    VideoCanvas viewfinder;

    public final Displayable screen() {
        return screen;
    }

    protected final void startApp() {
        if (screen != null) return;
        screen = new Form("");
        screen.append(progress);
        screen.addCommand(new Command("", Command.SCREEN, 1));
        screen.setCommandListener(this);
        FlagStore.midlet = this;
        Guard.prepare();
        Codec.initBuffers();
        Codec.clearCallbacks();
        Codec.initTracking();
        TileCache.initialize();
        Store.setNumber(1437, screen.getWidth());
        Store.setNumber(1438, screen.getHeight());
        Codec.startSession();
        if (Store.flag(1409)) Codec.setTracking(true);
        Session session = new Session(0, Store.text(9001), Store.text(9002));
        Queues.peers().addElement(session);
        if (Lists.hasText(session.serverIdText)) session.loadServerId(new NumberFormatException(session.serverIdText));
        else session.resetState();
        FlagStore.show(screen);
        new Thread(this).start();
    }

    /** The screen's command: opens the viewfinder; a camera that fails to start returns at once. */
    public final synchronized void commandAction(Command c, Displayable d) {
        viewfinder = new VideoCanvas(screen.getWidth(), screen.getHeight());
        FlagStore.show(viewfinder);
        viewfinder.startCamera();
        if (viewfinder.getResult() != null) FlagStore.show(screen);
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

    /**
     * One pass of the loop: every LoadTask, every peer, then the queue's texts onto the screen, and
     * once the viewfinder is done, its capture's description or its failure.
     */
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
        VideoCanvas camera = viewfinder;
        if (camera != null && (camera.getState() < 0 || camera.getResult() != null)) {
            viewfinder = null;
            camera.release();
            Object result = camera.getResult();
            if (result != null) {
                String text = result instanceof Object[] ? (String) ((Object[]) result)[2] : result.toString();
                screen.append(text + "\n");
                System.out.println(text);
            }
        }
    }

    /** The loop goes on while paused: the connections are kept. */
    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        Codec.closeAllConnections();
    }
}

import javax.microedition.midlet.MIDlet;

/**
 * The application: startApp starts the game once, and shutdown is the one way out of it.
 */
public final class MID extends MIDlet {
    private boolean started;

    protected void startApp() {
        // startApp runs again after every pauseApp; the game is started only the first time.
        if (!started) {
            started = true;
            GameMain.init(this);
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public final void shutdown() {
        destroyApp(true);
        notifyDestroyed();
    }
}

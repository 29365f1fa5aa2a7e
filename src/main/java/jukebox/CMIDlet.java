package jukebox;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet of the suite. Its first start creates the front end (GameSettings), whose constructor
 * loads the record store and starts the frame thread, and shows it through resume(). A game module
 * handed the phone by the front end reaches the MIDlet through midlet or instance and ends the
 * application with destroyApp(true).
 */
public class CMIDlet extends MIDlet {
    public static CMIDlet midlet;
    public static CMIDlet instance;
    static GameSettings canvas;

    protected void startApp() {
        if (CMIDlet.canvas == null) {
            CMIDlet.midlet = CMIDlet.instance = this;
            CMIDlet.canvas = new GameSettings();
        }
        // A canvas that is still current only needs its showNotify: making it current again
        // would also send it a hideNotify, which pauses it once more.
        if (Display.getDisplay(this).getCurrent() == CMIDlet.canvas) {
            CMIDlet.canvas.showNotify();
        }
        else {
            CMIDlet.canvas.resume();
        }
    }

    protected void pauseApp() {
        CMIDlet.canvas.pause();
    }

    /**
     * The front end's loop calls this as it ends. Right after a hand-over (state 15) the game owns
     * the phone: the front end marks itself gone (16) and the application goes on. Every other
     * call ends the application.
     */
    public void destroyApp(final boolean unconditional) {
        if (GameSettings.screenState == 15) {
            GameSettings.screenState = 16;
            return;
        }
        this.notifyDestroyed();
    }
}

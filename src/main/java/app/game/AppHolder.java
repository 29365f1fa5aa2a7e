package app.game;

import javax.microedition.lcdui.Display;
import jukebox.CMIDlet;

/**
 * The racing game's entry for the front end: the constructor makes the canvas, runGame shows it
 * and starts its frame thread, exit is the game's own quit before the application ends.
 */
public final class AppHolder {
    public static CMIDlet midlet;
    static GameScreen sScreen;

    public AppHolder() {
        AppHolder.midlet = CMIDlet.instance;
        AppHolder.sScreen = new GameScreen();
    }

    public static void runGame() {
        Display.getDisplay(AppHolder.midlet).setCurrent(AppHolder.sScreen);
        new Thread(AppHolder.sScreen).start();
    }

    /** Leaving the game opens the full version's page when the suite names one. */
    static void exit() {
        String url = AppHolder.midlet.getAppProperty(GameScreen.fullVersionUrlKey);
        if (url != null) {
            try {
                AppHolder.midlet.platformRequest(url);
            } catch (Exception e) {
            }
        }
    }
}

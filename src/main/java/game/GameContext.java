/*
 * Holds static references shared across the program: the constructor binds the midlet and creates
 * the GameCanvas2 engine, updateEngine starts it only if it exists, and stopSound delegates to
 * GameSettings.
 */
package game;

import javax.microedition.lcdui.Display;

import jukebox.CMIDlet;
import jukebox.GameSettings;

public final class GameContext {
    
    public static CMIDlet midlet;
    public static GameCanvas2 engine;
    public static boolean paused;
    public static boolean soundOn;
    public static boolean initialized;

    static {
        GameContext.initialized = false;
    }

    public GameContext() {
        GameContext.midlet = CMIDlet.instance;
        GameContext.engine = new GameCanvas2();
        Display.getDisplay(GameContext.midlet);
    }

    public static void updateEngine() {
        if (GameContext.engine != null) {
            GameContext.engine.start();
        }
    }

    public static void stopSound() {
        GameSettings.stopAudio();
    }
}

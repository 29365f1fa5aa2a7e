package BRBO;

import javax.microedition.lcdui.Display;

import jukebox.CMIDlet;

/**
 * Holder of the timed puzzle game (slot 2 of the front end): the running MIDlet and the game's
 * canvas. The front end builds it (loadModule stage 0) and then calls runGame (stage 1), both from
 * its paint, so neither may block.
 */
public final class GameApp {
    public static CMIDlet midlet;
    public static GameView canvas;

    public GameApp() {
        GameApp.midlet = CMIDlet.instance;
        GameApp.canvas = new GameView();
    }

    /** Shows the canvas and starts its frame thread (GameView.run). */
    public static void runGame() {
        Display.getDisplay(GameApp.midlet).setCurrent(GameApp.canvas);
        new Thread(GameApp.canvas).start();
    }

    /** Called by run() once its loop has ended, before the application ends. */
    static void releaseResources() {
        GameApp.canvas = null;
    }

    /**
     * Called by the menu entries that leave the game without a confirmation, right before they
     * end the frame loop; run() then stops the sound and ends the application, so nothing is left
     * to do here.
     */
    static void quit() {
    }
}

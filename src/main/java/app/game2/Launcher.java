/*
 * Binds the shared midlet and creates a Game and a MusicPlayer when constructed; runGame then
 * calls run on that Game, so it needs construction first.
 */
package app.game2;

import jukebox.CMIDlet;

public final class Launcher
{
    public static CMIDlet midlet;
    public static Game game;
    
    public Launcher() {
        Launcher.midlet = CMIDlet.instance;
        Launcher.game = new Game();
        new MusicPlayer();
    }
    
    public static void runGame() {
        Launcher.game.run();
    }
}

package game;

/**
 * The stage types of the game in progress; a marker sprite (kind 61) reads the type of the current
 * stage. This game has a single stage.
 */
final class GameState {

    static GameState current = new GameState();
    int[] stageTypes = new int[1];
    int stageIndex;
}

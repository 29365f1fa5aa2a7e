/*
 * Checks GameView's round rules without a phone, by writing its static fields directly and calling
 * its methods. All tests share that static state, so each one sets the fields it reads before it
 * calls anything. startRound fills a layout table and a one-scene queue before initRound, and
 * answer sets answerTime before applyInput. The board test uses small hand-made tables, the timer
 * test drives updateTimer frame by frame with a fixed frameDelta, and the queue test checks the
 * queue's array layout and its capacity.
 */
package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** The round rules of GameView that the timed rounds rest on, run directly on its static state. */
public class RulesTest {

    /** A round of scene 14 with level changes 30/20/10 tenths, a window of 500 to 1000 ms. */
    static void startRound() {
        // Only entries 0 to 22 are filled below; the rest of the 155 stay 0.
        int[] layout = new int[155];
        // [3]/[4] change in % when too fast/too slow, [5]-[7] streak bonus in %, [9]/[10] score in %
        System.arraycopy(new int[] {0, 8, 12, 50, 25, 200, 300, 400, 0, 50, 50}, 0, layout, 0, 11);
        System.arraycopy(new int[] {30, 20, 10, 30, 20, 10, 10, 20, 500, 500, 1000, 1000}, 0, layout, 11, 12);
        GameView.layout = layout;
        GameView.sceneQueue = new int[32];
        GameView.sceneQueue[0] = 14;
        GameView.sceneHead = 0;
        GameView.playMode = 0;
        GameView.modeTime = 60;
        GameView.soundEnabled = false;
        // initRound runs last, after the layout, queue and mode it starts from are in place.
        GameView.initRound();
    }

    static void answer(boolean right, int afterMillis) {
        // answerTime has to be set before applyInput, because the answer's speed changes the
        // result.
        GameView.answerTime = afterMillis;
        GameView.applyInput(right);
    }

    @Test
    public void answersMoveTheLevelByTheirSpeedAndStreakWithinTheRoundsBounds() {
        startRound();
        assertEquals(0, GameView.currentValue);
        // 700 ms lies inside the 500 to 1000 ms window: a right answer there moves the level from
        // 0 to 3 with trend 0. A right answer at 100 ms gives trend 1, and one at 5000 ms gives
        // trend -1.
        answer(true, 700);
        assertEquals(3, GameView.currentValue);
        assertEquals(0, GameView.trend);
        answer(true, 100);
        assertEquals(1, GameView.trend);
        assertEquals(4, GameView.currentValue);
        answer(true, 5000);
        assertEquals(-1, GameView.trend);
        assertEquals(5, GameView.currentValue);
        // A wrong answer takes 3 off (5 to 2) and resets the streak to 0.
        answer(false, 700);
        assertEquals(2, GameView.currentValue);
        assertEquals(0, GameView.streak);
        for (int i = 0; i < 4; i++) {
            answer(true, 700);
        }
        assertEquals(14, GameView.currentValue);
        // the fifth in a row counts double, and the level stops 20 above the start
        answer(true, 700);
        assertEquals(5, GameView.streak);
        assertEquals(15, GameView.currentValue);
        // Nine wrong answers from 15 stop at 0, the level the round started at, instead of going
        // below it.
        for (int i = 0; i < 9; i++) {
            answer(false, 700);
        }
        assertEquals(0, GameView.currentValue);
    }

    /**
     * Returns true when every cell of board a that is not blank (shape nibble 5) equals the same
     * cell of board b, over size × size cells. A blank cell of a matches anything, so 0x15 at a
     * passes against any value.
     */
    static boolean same(int[] s, int a, int b, int size) {
        for (int i = 0; i < size * size; i++) {
            if ((s[a + i] & 15) != 5 && s[a + i] != s[b + i]) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void wrongBoardsDifferFromTheTopBoardAndFromEachOther() {
        // one board a level group: colour << 4 | shape, shape 5 blank
        GameView.boardTables = new byte[][] {{0x01, 0x12, 0x05, 0x23}, {0x10, 0x10, 0x11, 0x15},
            {0x01, 0x12, 0x23, 0x34, 0x45, 0x00, 0x11, 0x22, 0x33}, {0x00, 0x00, 0x00, 0x00, 0x01, 0x00, 0x00, 0x00, 0x00},
            {0x21, 0x21, 0x21, 0x21}, {0x03, 0x14, 0x05, 0x05}, {0x01, 0x02, 0x03, 0x04, 0x11, 0x12, 0x13, 0x14, 0x21,
            0x22, 0x23, 0x24, 0x31, 0x32, 0x33, 0x34}};
        GameView.roundOffsets = new byte[] {0, 1, 2, 3, 4, 5, 6, 7};
        // The 128 cells hold boards at 0, 16, 32 and 68, each up to 16 cells, with the size read
        // back from cell 102.
        int[] s = GameView.state = new int[128];
        for (int round = 0; round < 300; round++) {
            // The 300 rounds run levels 0 to 99 three times.
            int level = round % 100;
            GameView.generateBoard(s, 68, level);
            int size = s[102];
            // The boards at 0 and 16 are filled with modes -1 and 0, and 32 gets the top board
            // transformed with -1.
            GameView.fillBoard(s, 68, 0, -1, size, level);
            GameView.fillBoard(s, 68, 16, 0, size, level);
            GameView.transformBoard(s, 68, 32, size, -1);
            // Both filled boards must differ from the top board and from each other, while the
            // transformed board must match it both ways, blanks aside.
            assertFalse(same(s, 68, 0, size));
            assertFalse(same(s, 68, 16, size));
            assertFalse(same(s, 0, 16, size));
            assertTrue(same(s, 68, 32, size));
            assertTrue(same(s, 32, 68, size));
        }
        // turning a board twice the same way gives it back
        int[] board = Arrays.copyOf(s, 128);
        // The copy leaves s as it was. The turns go from 68 to 0 and then from 0 to 16, so cells
        // 16 to 24 are compared with 68 to 76.
        GameView.transformBoard(board, 68, 0, 3, 1);
        GameView.transformBoard(board, 0, 16, 3, 1);
        assertEquals(Arrays.toString(Arrays.copyOfRange(board, 68, 77)), Arrays.toString(Arrays.copyOfRange(board, 16, 25)));
    }

    @Test
    public void theTimerEndsTheRoundAndTwoMinutesOfPlayEndTheTrial() {
        GameView.setMode(1, 60);
        GameView.countingDown = true;
        GameView.frameDelta = 1000;
        GameView.musicTimer = 1;
        GameView.hintCount = 2;
        GameView.stateFlags = 1;
        GameView.soundEnabled = false;
        // While countingDown is set, updateTimer leaves elapsedMs at 0.
        GameView.updateTimer();
        assertEquals(0, GameView.elapsedMs);
        GameView.countingDown = false;
        // With frameDelta 1000, each call adds a second: the first 60 calls return false, and the
        // 61st reports the end of the 60 s mode.
        for (int i = 0; i < 60; i++) {
            assertFalse(GameView.updateTimer());
        }
        assertTrue(GameView.updateTimer());
        assertEquals(1, GameView.stateFlags & 1);
        // At musicTimer 120000, the low stateFlags bit stays set while hintCount is 1 and is
        // cleared once hintCount is 2.
        GameView.musicTimer = 120000;
        GameView.hintCount = 1;
        GameView.updateTimer();
        assertEquals(1, GameView.stateFlags & 1);
        GameView.hintCount = 2;
        GameView.updateTimer();
        assertEquals(0, GameView.stateFlags & 1);
    }

    @Test
    public void theQueueRunsLoadingScenesFirstAndDropsWhatFollowsOnClear() {
        GameView.sceneQueue = new int[32];
        GameView.sceneHead = 0;
        GameView.sceneTail = 0;
        // Asking for a loading scene puts 0 before 6, so the array reads 1, 0, 6, 14, and
        // peekNextScene still gives 6.
        assertTrue(GameView.enqueueScene(6, true));
        assertTrue(GameView.enqueueScene(14, false));
        assertEquals("[1, 0, 6, 14]", Arrays.toString(Arrays.copyOf(GameView.sceneQueue, 4)));
        assertEquals(6, GameView.peekNextScene());
        // clearPendingScenes drops everything queued, so the next peek gives -1.
        GameView.clearPendingScenes();
        assertEquals(-1, GameView.peekNextScene());
        // With the queue emptied, 30 scenes fit in the 32-slot array, and the 31st is refused with
        // false.
        for (int i = 0; i < 30; i++) {
            assertTrue(GameView.enqueueScene(5, false));
        }
        assertFalse(GameView.enqueueScene(5, false));
    }
}

/*
 * Plays slot 2's timed rounds on one phone reached through Slot2.toMainMenu, with tests in name
 * order, each starting where the previous one stopped. Test a starts a round, b pauses and resumes
 * that same round, c runs the first game out and moves on to the next one, and d pauses that next
 * game and ends the application. Answers are picked from GameView's state array, and the timer is
 * pushed to its end by writing elapsedMs.
 */
package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import jukebox.Phone;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Slot 2's test sequence of timed rounds and its pause menu; one phone, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundTest {
    static Slot2 game;
    static Phone phone;

    @BeforeClass
    public static void toMainMenu() throws Exception {
        game = Slot2.toMainMenu();
        phone = game.phone;
    }

    @Test
    public void a_startCountsDownThenRightAnswersRaiseTheLevelAndWrongOnesLowerIt() throws Exception {
        game.choose(1);
        game.awaitScene(14, 15000);
        game.awaitInt("stage", 1, 5000);
        game.awaitInt("stage", 2, 6000);
        // the first tick of the session uses one of slot 2's plays
        phone.await("a play used", 3000, () -> (Integer) phone.call("jukebox.GameSettings", "getSavedValue") == 4);
        // State entry [122] holds the right option and [123] the number of options, so (right + 1)
        // % count picks a different one: with 4 options and 3 right it picks 0.
        int[] question = (int[]) phone.get(Slot2.GV, "state");
        int level = game.getInt("currentValue");
        // The selection starts at option 0 for a question, and select moves it on with RIGHT.
        game.awaitInt("menuSelection", 0, 2000);
        game.select(question[122]);
        phone.press(Phone.FIRE);
        game.awaitInt("rightAnswers", 1, 2000);
        assertTrue(game.getInt("currentValue") > level);
        assertEquals(1, game.getInt("streak"));
        level = game.getInt("currentValue");
        // After the answer is judged, the round returns to stage 2 with the next question before
        // the wrong answer is given.
        game.awaitInt("stage", 2, 3000);
        game.select((question[122] + 1) % question[123]);
        phone.press(Phone.FIRE);
        game.awaitInt("wrongAnswers", 1, 2000);
        assertTrue(game.getInt("currentValue") < level);
        assertEquals(0, game.getInt("streak"));
    }

    @Test
    public void b_pauseMenuStopsTheTimerAndOffersSoundHelpResumeAndTheMainMenu() throws Exception {
        // The state array is kept so the end of the test can prove that resuming continues the
        // same round rather than building a new one.
        Object round = phone.get(Slot2.GV, "state");
        phone.press(Phone.SOFT_LEFT);
        game.awaitScene(26, 3000);
        // The elapsedMs read on entering the pause must be unchanged after the trip to help and
        // back, which shows the timer stands still while paused.
        int elapsed = game.getInt("elapsedMs");
        boolean sound = (Boolean) phone.get(Slot2.GV, "soundEnabled");
        game.choose(4);
        assertEquals(!sound, phone.get(Slot2.GV, "soundEnabled"));
        // Help opened from the pause starts on the first group and game, read here flattened as
        // group × 3 + game.
        game.choose(5);
        game.awaitScene(9, 3000);
        int[] cursor = (int[]) phone.get("BRBO.Scenes", "cursorState");
        assertEquals(0, cursor[0] * 3 + cursor[1]);
        phone.press(Phone.SOFT_RIGHT);
        game.awaitScene(26, 3000);
        assertEquals(elapsed, game.getInt("elapsedMs"));
        game.choose(0);
        game.awaitScene(14, 3000);
        assertTrue(round == phone.get(Slot2.GV, "state"));
        // the phone puts something in front: the round pauses itself
        Object canvas = phone.current();
        // Showing a Form hides the canvas; when the canvas comes back, the round sits in the pause
        // menu (26) instead of running on.
        phone.show(new javax.microedition.lcdui.Form(""));
        Thread.sleep(300);
        phone.show(canvas);
        game.awaitScene(26, 3000);
        // Entry 3 asks first (27), and SOFT_LEFT, the yes key here, goes back to the main menu.
        game.choose(3);
        game.awaitScene(27, 3000);
        phone.press(Phone.SOFT_LEFT);
        game.awaitMenu();
    }

    @Test
    public void c_timeUpShowsTheRankAndTheDescriptionThenTheNextGame() throws Exception {
        game.choose(1);
        game.awaitScene(25, 15000);
        game.awaitInt("stage", 2, 6000);
        // 59900 is 100 ms short of a 60 s round, so the timer runs out within a few frames.
        phone.set(Slot2.GV, "elapsedMs", 59900);
        game.awaitInt("stage", 4, 3000);
        // Each rank has three strings starting at entry 107; rankIndex 2, for one, allows entries
        // 113 to 115 as the banner.
        int rank = 107 + 3 * game.getInt("rankIndex");
        assertTrue(Arrays.asList(game.string(rank), game.string(rank + 1), game.string(rank + 2))
            .contains(phone.get(Slot2.GV, "bannerText")));
        // Keys are pressed only once the fade reaches 3. The first FIRE moves to stage 5, and the
        // second leaves it for the next game.
        game.awaitInt("fadeState", 3, 3000);
        phone.press(Phone.FIRE);
        game.awaitInt("stage", 5, 2000);
        phone.press(Phone.FIRE);
        // the test sequence goes on with the other game
        game.awaitScene(14, 15000);
    }

    @Test
    public void d_pauseExitAsksThenEndsTheApplication() throws Exception {
        // Runs in the next game started at the end of c. SOFT_LEFT confirms the exit here, so
        // pressToEnd waits for the application to end.
        game.awaitInt("stage", 2, 6000);
        phone.press(Phone.SOFT_LEFT);
        game.awaitScene(26, 3000);
        game.choose(6);
        game.awaitScene(27, 3000);
        game.pressToEnd(Phone.SOFT_LEFT);
    }
}

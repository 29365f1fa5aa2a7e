/*
 * Drives slot 2 of the suite through its front-end screens on one phone, started once by handOver.
 * The tests run in name order, and each one except the last ends back on the main menu's list,
 * where the next one starts. Scene ids come from GameView's sceneQueue at sceneHead, and fields
 * are read and set by name through the phone. The last test ends the application, so no test can
 * run after it.
 */
package BRBO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Calendar;

import jukebox.Phone;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Slot 2 from the front end: intro, main menu, help, about, settings; one phone, in name order. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {
    /**
     * These are static so that the one phone and slot 2's state carry over from test to test.
     */
    static Slot2 game;
    static Phone phone;

    @BeforeClass
    public static void handOver() throws Exception {
        game = Slot2.handOver();
        phone = game.phone;
    }

    @Test
    public void a_logoLoadingNoticeAndTitleThenAnyKeyGoesToTheMenu() throws Exception {
        game.awaitScene(4, 60000);
        // logo (3), loading (0), notice (50), title (4), in this order
        String seen = game.seen.toString();
        assertTrue(seen, game.seen.containsAll(Arrays.asList(3, 50, 4)));
        // The loading scene only has to appear somewhere between the logo and the notice in the
        // recorded list, not at a fixed place.
        assertTrue(seen, game.seen.subList(game.seen.indexOf(3), game.seen.indexOf(50)).contains(0));
        assertTrue(seen, game.seen.indexOf(50) < game.seen.indexOf(4));
        // After the hand-over, the canvas in front is GameView rather than the front end.
        assertEquals("BRBO.GameView", phone.current().getClass().getName());
        phone.press(Phone.DOWN);
        game.awaitMenu();
    }

    @Test
    public void b_mainMenuShowsDatePlaysLeftAndItsEntries() throws Exception {
        // The date line is the strings entry at 75 plus the zero-based month, followed by the day
        // and the year, so the check depends on the test machine's own clock.
        Calendar now = Calendar.getInstance();
        assertEquals(game.string(75 + now.get(Calendar.MONTH)) + " " + now.get(Calendar.DAY_OF_MONTH) + ", "
            + now.get(Calendar.YEAR), phone.get(Slot2.GV, "dateText"));
        String[] labels = (String[]) phone.get(Slot2.GV, "texts");
        // Entry 0 ends in the plays left, which is 5 before any round has started; RoundTest sees
        // it drop to 4.
        assertEquals(game.string(282) + "5", labels[0]);
        assertEquals(game.string(12), labels[4]);
        assertEquals(game.string(13), labels[5]);
        assertEquals(game.string(175), labels[12]);
        // the lock icon beside the locked entry 2
        assertEquals(0x606060, phone.screen().getRGB(20, 195) & 0xFFFFFF);
    }

    @Test
    public void c_helpPicksAGroupAndAGameAndShowsItsDescription() throws Exception {
        game.choose(7);
        game.awaitScene(9, 5000);
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        // cursorState holds the help page's group in [0] and its game in [1]. RIGHT, DOWN, RIGHT
        // from 0,0 leaves both at 1.
        int[] cursor = (int[]) phone.get("BRBO.Scenes", "cursorState");
        assertEquals(1, cursor[0]);
        assertEquals(1, cursor[1]);
        phone.press(Phone.SOFT_RIGHT);
        game.awaitMenu();
    }

    @Test
    public void d_aboutScrollsItsTextWithTheVersion() throws Exception {
        game.choose(6);
        game.awaitScene(10, 5000);
        String text = ((String[]) phone.get(Slot2.GV, "texts"))[0];
        assertTrue(text, text.contains("Version 1.0.0|"));
        // scrollY grows on its own, so passing 20 within 5 s shows the text moves without any key.
        phone.await("the about text scrolls", 5000, () -> phone.getInt("BRBO.Scenes", "scrollY") > 20);
        phone.press(Phone.SOFT_RIGHT);
        game.awaitMenu();
    }

    @Test
    public void e_settingsTurnsTheSoundOnAndOff() throws Exception {
        game.choose(5);
        game.awaitScene(11, 5000);
        game.awaitInt("stage", 1, 2000);
        boolean sound = (Boolean) phone.get(Slot2.GV, "soundEnabled");
        // FIRE on the settings row flips soundEnabled. Text row 4 then shows strings entry 27
        // followed by 28 when sound is now on, or 29 when it is now off.
        phone.press(Phone.FIRE);
        assertEquals(!sound, phone.get(Slot2.GV, "soundEnabled"));
        assertEquals(game.string(27) + game.string(sound ? 29 : 28), ((String[]) phone.get(Slot2.GV, "texts"))[4]);
        phone.press(Phone.SOFT_RIGHT);
        game.awaitMenu();
    }

    @Test
    public void f_exitAsksFirstAndNoStays() throws Exception {
        // Entry 8 asks first (scene 27). SOFT_RIGHT answers no and returns to scene 5, and the
        // half-second sleep lets an unwanted end show up before the check.
        game.choose(8);
        game.awaitScene(27, 5000);
        phone.press(Phone.SOFT_RIGHT);
        game.awaitScene(5, 5000);
        Thread.sleep(500);
        assertFalse(phone.ended());
    }

    @Test
    public void g_startWithoutPlaysLeftEndsTheApplication() throws Exception {
        // Entry 1 is the start entry that RoundTest uses. With musicVolume forced to 0, the FIRE
        // press is expected to end the application instead of starting a round, and pressToEnd
        // waits up to 10 s for that.
        phone.set(Slot2.GV, "musicVolume", (byte) 0);
        phone.set(Slot2.GV, "cursorPos", 1);
        game.pressToEnd(Phone.FIRE);
    }
}

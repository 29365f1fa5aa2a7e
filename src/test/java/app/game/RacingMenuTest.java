/*
 * Drives the racing game on one phone, started once by startRacing. The tests run in name order
 * from the main menu (currentState 14): each opens one row with select and returns with back,
 * until the last one quits the application. Screens are told apart by GameScreen's currentState,
 * menu readiness by gamePhase 1, and drawing by counting colours in a screen area. RacingExitTest
 * and RacingQuitTest reuse startRacing, select and back by setting the static phone.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jukebox.Phone;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The racing game's screens around the race, started from the front end's slot 0 with sound on. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RacingMenuTest {
    static final String GS = "app.game.GameScreen";
    /**
     * This field is static and not final so that the other racing tests can put their own phone
     * here before calling select or back.
     */
    static Phone phone;

    /** Walks the front end to slot 0's "play trial" and hands the phone over. */
    static Phone startRacing() throws Exception {
        // The front end must reach screenState 2, then 4 after SOFT_LEFT, before the keys FIRE,
        // FIRE, DOWN, FIRE start slot 0's trial. The game is in front once currentState is 13.
        Phone phone = Phone.start();
        phone.awaitInt("jukebox.GameSettings", "screenState", 2, 15000);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitInt("jukebox.GameSettings", "screenState", 4, 15000);
        Thread.sleep(500);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.awaitInt(GS, "currentState", 13, 30000);
        return phone;
    }

    static void select(int row) throws Exception {
        // Keys are pressed only once gamePhase is 1. Each DOWN moves the row in menuCursors[0] on
        // by one until it is the row asked for, and FIRE then opens it.
        phone.awaitInt(GS, "gamePhase", 1, 10000);
        while (((int[]) phone.get(GS, "menuCursors"))[0] != row) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
    }

    static void back() throws Exception {
        // SOFT_RIGHT leaves the options, help and credits screens for the main menu (state 14).
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitInt(GS, "currentState", 14, 5000);
    }

    @BeforeClass
    public static void start() throws Exception {
        phone = startRacing();
    }

    @Test
    public void a_titleThenMenuWithPlaysLeftAndMusic() throws Exception {
        // More than one colour in the area shows the title picture is drawn rather than a plain
        // fill.
        assertTrue("title picture", Phone.colours(phone.screen(), 0, 0, 240, 320) > 1);
        phone.press(Phone.FIRE);
        phone.awaitInt(GS, "currentState", 14, 5000);
        phone.awaitInt(GS, "gamePhase", 1, 10000);
        // The first visit shows five plays left, and the menu music plays on channel 0.
        assertEquals(5, phone.getInt(GS, "creditBalance"));
        assertEquals("menu music on channel 0", 0, ((int[]) phone.get("app.game.ResourceLoader", "channelSounds"))[0]);
        assertTrue("rows drawn", Phone.colours(phone.screen(), 20, 85, 150, 160) > 1);
    }

    @Test
    public void b_optionsTurnSoundOff() throws Exception {
        select(3);
        phone.awaitInt(GS, "currentState", 17, 5000);
        assertTrue((Boolean) phone.get(GS, "soundOn"));
        // Each FIRE on the options screen flips soundOn, and the 300 ms sleep gives the game time
        // to act on it.
        phone.press(Phone.FIRE);
        Thread.sleep(300);
        assertFalse("sound off", (Boolean) phone.get(GS, "soundOn"));
        phone.press(Phone.FIRE);
        Thread.sleep(300);
        assertTrue("sound on again", (Boolean) phone.get(GS, "soundOn"));
        back();
    }

    @Test
    public void c_helpHasFourteenPages() throws Exception {
        select(4);
        phone.awaitInt(GS, "currentState", 18, 5000);
        // Sixteen RIGHT presses go past the 14 pages, yet the cursor stays at page 13: paging
        // stops at the end instead of wrapping.
        for (int i = 0; i < 16; i++) {
            phone.press(Phone.RIGHT);
        }
        assertEquals("last page", 13, ((int[]) phone.get(GS, "menuCursors"))[0]);
        phone.press(Phone.LEFT);
        assertEquals(12, ((int[]) phone.get(GS, "menuCursors"))[0]);
        back();
    }

    @Test
    public void d_creditsScrollWithTheVersion() throws Exception {
        select(5);
        phone.awaitInt(GS, "currentState", 19, 5000);
        // versionText holds the version as bytes.
        assertEquals("1.0.0", new String((byte[]) phone.get(GS, "versionText")));
        // After 3 s of scrolling, creditResource must be past 288 as the text lines are read on.
        Thread.sleep(3000);
        assertTrue("text lines read", phone.getInt(GS, "creditResource") > 288);
        assertTrue("text lines shown", Phone.colours(phone.screen(), 0, 40, 240, 240) > 1);
        back();
    }

    @Test
    public void e_quitAsksFirstNoKeepsTheGame() throws Exception {
        select(6);
        phone.awaitInt(GS, "currentState", 15, 5000);
        // FIRE on the first choice answers no and brings the main menu back.
        phone.press(Phone.FIRE);
        phone.awaitInt(GS, "currentState", 14, 5000);
        assertFalse(phone.ended());
    }

    @Test
    public void f_quitYesEndsTheApplication() throws Exception {
        select(6);
        phone.awaitInt(GS, "currentState", 15, 5000);
        // DOWN moves to the second choice, yes, which ends the application.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.await("application ended", 10000, phone::ended);
    }
}

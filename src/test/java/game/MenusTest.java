/*
 * Checks the game's main-menu entries, one per test, on one Phone shared in name order: the menu
 * after loading, options, language, credits, help, and buying. Each test picks its entry with
 * Cue.choose, waits for that entry's scene, reads engine fields by reflection and returns to scene
 * 89 with the soft left key. Buying runs last because it ends the application.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import jukebox.Phone;

/** The game's menus, started from the front end's slot 3; each test starts and ends at the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    /**
     * The name-ascending order puts z last, since its choice ends the application and no later
     * test could use the phone.
     */
    static Phone phone;

    @BeforeClass
    public static void boot() throws Exception {
        phone = Cue.start();
    }

    @Test
    public void a_mainMenuAfterLoading() throws Exception {
        assertEquals(2, phone.getInt(Cue.SM, "currentMode"));
        // A fresh start has 5 coins, and the footer sprite shows the same count as "Plays left:
        // 5".
        assertEquals(5, phone.getInt(Cue.SM, "coins"));
        Object footer = phone.get(Cue.SM, "footerSprite");
        assertEquals("Plays left: 5", Cue.call(phone, Cue.GC, "getMenuItemText", footer));
        // the carousel turns one entry down
        phone.press(Phone.DOWN);
        phone.await("carousel", 5000, () -> phone.getInt(Cue.SM, "menuCursor") == 1);
        assertTrue(Phone.colours(phone.screen(), 55, 207, 140, 89) > 2);
    }

    @Test
    public void b_optionsSwitchSoundOffAndSave() throws Exception {
        Cue.choose(phone, 7);
        Cue.awaitScene(phone, 91, 5000);
        assertTrue((Boolean) phone.get(Cue.GC, "soundEnabled"));
        phone.press(Phone.FIRE);
        // FIRE on the options scene switches sound off at once.
        assertFalse((Boolean) phone.get(Cue.GC, "soundEnabled"));
        // the saved options are read back
        phone.set(Cue.GC, "soundEnabled", true);
        Cue.call(phone, Cue.GC, "loadProgress");
        assertFalse((Boolean) phone.get(Cue.GC, "soundEnabled"));
        phone.press(Phone.SOFT_LEFT);
        Cue.awaitScene(phone, 89, 5000);
    }

    @Test
    public void c_languageLoadsAndSavesTheChosenSet() throws Exception {
        Cue.choose(phone, 8);
        Cue.awaitScene(phone, 29, 5000);
        // DOWN then FIRE picks the second set (index 1) and goes back to the main menu, after
        // which text 550 reads in German.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        Cue.awaitScene(phone, 89, 5000);
        assertEquals(1, phone.getInt(Cue.SM, "textSet"));
        assertEquals("Neues Spiel", Cue.text(phone, 550));
        // saved: read back after another set is loaded
        Cue.call(phone, Cue.SM, "loadTexts", 0);
        Cue.call(phone, Cue.GC, "loadProgress");
        assertEquals(1, phone.getInt(Cue.SM, "textSet"));
        // a new start loads the saved set; the frame thread, held at its next frame's start, reads
        // no texts meanwhile
        synchronized (phone.get(Cue.GC, "keyBits")) {
            // The sleep inside the lock gives any frame already under way time to finish; nulling
            // texts first means the check after the block passes only if reloadTexts filled them
            // again.
            Thread.sleep(300);
            phone.set(Cue.SM, "texts", null);
            Cue.call(phone, Cue.SM, "reloadTexts");
        }
        assertEquals("Neues Spiel", Cue.text(phone, 550));
    }

    @Test
    public void d_creditsScrollWithTheVersion() throws Exception {
        Cue.choose(phone, 9);
        Cue.awaitScene(phone, 93, 5000);
        phone.await("credits", 5000, () -> phone.get(Cue.SM, "creditLines") != null);
        String[] lines = (String[]) phone.get(Cue.SM, "creditLines");
        assertEquals("Version 1.0.0", lines[1]);
        int top = phone.getInt(Cue.SM, "creditScroll");
        // creditScroll falls as the lines move up, so a drop of more than 6 from its first value
        // within 3 s shows the credits scrolling.
        phone.await("scrolling", 3000, () -> phone.getInt(Cue.SM, "creditScroll") < top - 6);
        phone.press(Phone.SOFT_LEFT);
        Cue.awaitScene(phone, 89, 5000);
    }

    @Test
    public void e_helpPagesTurnAndGoBack() throws Exception {
        Cue.choose(phone, 10);
        Cue.awaitScene(phone, 28, 5000);
        phone.await("help pages", 5000, () -> phone.get(Cue.SM, "titleSprite") != null);
        String[] lines = (String[]) phone.get(Cue.SM, "helpLines");
        assertTrue(lines.length > 10);
        // The label sprite read here is the same object used after the page turn, so its text
        // changes in place from a line starting with helpLines[0] to one starting with
        // helpLines[1].
        Object label = phone.get(Cue.SM, "labelSprite");
        String first = (String) Cue.call(phone, Cue.GC, "getMenuItemText", label);
        phone.press(Phone.DOWN);
        assertEquals(1, phone.getInt(Cue.SM, "pageIndex"));
        assertTrue(((String) Cue.call(phone, Cue.GC, "getMenuItemText", label)).startsWith(lines[1]));
        assertTrue(first.startsWith(lines[0]));
        phone.press(Phone.SOFT_LEFT);
        Cue.awaitScene(phone, 89, 5000);
        // going back to the scene below leaves the stack as it was
        assertEquals(0, Phone.field(Cue.engine(phone), "stackDepth"));
    }

    @Test
    public void z_buyOpensTheFullVersionPageAndEnds() throws Exception {
        Cue.choose(phone, 0);
        phone.await("end", 5000, () -> phone.ended());
        // requests records each URL opened, and the buy entry's URL is the first one.
        assertEquals("http://localhost/buy/full", phone.requests.get(0));
    }
}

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
    static Phone phone;

    @BeforeClass
    public static void boot() throws Exception {
        phone = Cue.start();
    }

    @Test
    public void a_mainMenuAfterLoading() throws Exception {
        assertEquals(2, phone.getInt(Cue.SM, "currentMode"));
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
        assertTrue((Boolean) phone.get(Cue.GC, "introEnabled"));
        phone.press(Phone.FIRE);
        assertFalse((Boolean) phone.get(Cue.GC, "introEnabled"));
        // the saved options are read back
        phone.set(Cue.GC, "introEnabled", true);
        Cue.call(phone, Cue.GC, "loadProgress");
        assertFalse((Boolean) phone.get(Cue.GC, "introEnabled"));
        phone.press(Phone.SOFT_LEFT);
        Cue.awaitScene(phone, 89, 5000);
    }
}

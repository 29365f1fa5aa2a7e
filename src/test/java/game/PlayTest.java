/*
 * Walks from the main menu's play entry to the table and back, with the tests sharing one Phone in
 * name order. The first play costs a coin and opens the career slots (scene 26). The slot screen
 * then buys a colour and clears slot 0, a new career shows the versus intro (52) before the table
 * (63), and the pause menu resumes play, opens options or quits. With no coins left, play leads to
 * scene 200.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import jukebox.Phone;

/** From the main menu's play entry to the table, through the career slots, the versus intro and the pause. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    static Phone phone;

    @BeforeClass
    public static void boot() throws Exception {
        phone = Cue.start();
    }

    /**
     * Returns the live row of careerSlots, so writes through it, as in test b, change the game's
     * own data.
     */
    static int[] slot(int s) throws Exception {
        return ((int[][]) phone.get(Cue.GC, "careerSlots"))[s];
    }

    @Test
    public void a_playUsesOnePlayThenLoadsTheCareerSlots() throws Exception {
        Cue.choose(phone, 1);
        Cue.awaitScene(phone, 26, 30000);
        // One play used: coins drop from 5 to 4, and GameSettings.getSavedValue reports the same
        // 4.
        assertEquals(4, phone.getInt(Cue.SM, "coins"));
        assertEquals(4, Cue.call(phone, Cue.GS, "getSavedValue"));
        assertEquals(8, phone.getInt(Cue.SM, "currentMode"));
    }

    @Test
    public void b_careerSlotBuysAColourAndClears() throws Exception {
        // Slot 0 gets entry 9 set to 1 and 30 in entry 3; '#' then takes entry 3 down to 10, sets
        // entry 7 and secondaryColour to 1, and '*' sets entry 9 back to 0.
        slot(0)[9] = 1;
        slot(0)[3] = 30;
        phone.press(Phone.RIGHT);
        phone.press('#');
        assertEquals(10, slot(0)[3]);
        assertEquals(1, slot(0)[7]);
        assertEquals(1, phone.getInt(Cue.SM, "secondaryColour"));
        phone.press('*');
        assertEquals(0, slot(0)[9]);
        // the cleared slot is what the record store keeps
        Cue.call(phone, Cue.GC, "loadSlot", 0);
        assertEquals(0, slot(0)[3]);
        assertTrue(((String) Cue.call(phone, Cue.GC, "getMenuItemText", ((Object[]) phone.get(Cue.GC, "buttonItems"))[0])).endsWith("empty"));
    }

    @Test
    public void c_newCareerShowsTheVersusIntroThenTheTable() throws Exception {
        // FIRE on the cleared slot starts a new career: entry 9 returns to 1 and selectedSlot
        // reads 1.
        phone.press(Phone.FIRE);
        assertEquals(1, slot(0)[9]);
        assertEquals(1, phone.getInt(Cue.SM, "selectedSlot"));
        Cue.awaitScene(phone, 52, 2000);
        Object[] names = (Object[]) phone.get(Cue.GC, "playerNames");
        assertEquals("You", names[0]);
        assertEquals("Ace", names[1]);
        assertNotNull(((Object[]) phone.get(Cue.GC, "characterSprites"))[1]);
        Cue.awaitScene(phone, 63, 5000);
        assertNotNull(phone.get(Cue.GC, "cueBall"));
    }

    @Test
    public void d_pauseResumesOpensOptionsAndQuits() throws Exception {
        phone.press(Phone.SOFT_LEFT);
        Cue.awaitScene(phone, 74, 2000);
        assertNotNull(phone.get(Cue.SM, "pauseSprite"));
        phone.press(Phone.FIRE);
        Cue.awaitScene(phone, 63, 2000);
        assertNull(phone.get(Cue.SM, "pauseSprite"));
        phone.press(Phone.SOFT_LEFT);
        // Pause row 1 opens options (scene 91) showing 2 rows; after soft left returns to the
        // pause, row 2 quits to the main menu with currentMode back at 2.
        Cue.pauseRow(phone, 1);
        Cue.awaitScene(phone, 91, 2000);
        assertEquals(2, phone.getInt(Cue.SM, "visibleRows"));
        phone.press(Phone.SOFT_LEFT);
        Cue.pauseRow(phone, 2);
        Cue.awaitScene(phone, 89, 30000);
        assertEquals(2, phone.getInt(Cue.SM, "currentMode"));
    }

    @Test
    public void e_noPlaysLeftLeadsToScene200() throws Exception {
        // With coins at zero the same play entry leads to scene 200 rather than the career slots,
        // and soft left returns to the main menu.
        phone.set(Cue.SM, "coins", (byte) 0);
        Cue.choose(phone, 1);
        Cue.awaitScene(phone, 200, 5000);
        phone.press(Phone.SOFT_LEFT);
        Cue.awaitScene(phone, 89, 5000);
    }
}

/*
 * Drives one booted game through table play, with the tests run in name order on one shared Phone
 * so that each starts where the last one stopped. boot reaches a new career's table. shoot pauses
 * the table, runs a layout that moves balls by reflection, writes the aim and power, then resumes
 * and fires and waits until shotRunning clears. layout builds such a rearrangement on an open
 * table with empty potted rows. Test d ends a frame and returns to the main menu, so e enters the
 * table again with Cue.toTable.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import jukebox.Phone;

/** The table play, from the front end's hand-over: aim and shoot, pots, turns with the CPU, the end of a frame. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    /**
     * Shared by every test; the name-ascending order lets b to e rely on the turn and table state
     * the earlier tests leave behind.
     */
    static Phone phone;

    @BeforeClass
    public static void boot() throws Exception {
        phone = Cue.start();
        Cue.toTable(phone);
    }

    /** Pauses the table, lays out the balls, aims, resumes and shoots; waits until the balls stop. */
    static void shoot(int dx, int dy, int power, Runnable layout) throws Exception {
        // The soft left key brings up the pause (scene 74), and the layout runs only after that
        // scene is reached.
        phone.press(Phone.SOFT_LEFT);
        Cue.awaitScene(phone, 74, 2000);
        layout.run();
        int[] aim = (int[]) phone.get(Cue.GC, "aimDir");
        // Actor.unit is handed the live aimDir array with (dx, dy); nothing is set back
        // afterwards, so the shot uses whatever unit leaves in that array.
        Cue.call(phone, "game.Actor", "unit", aim, (long) dx, (long) dy);
        phone.set(Cue.GC, "power", power);
        // FIRE in the pause menu resumes the table (scene 63), as PlayTest's pause test also
        // shows.
        phone.press(Phone.FIRE);
        Cue.awaitScene(phone, 63, 2000);
        // the player's corner slides in first
        phone.await("turn shown", 3000, () -> (Boolean) Cue.call(phone, Cue.SM, "isTurnShown"));
        // This second FIRE shoots: shotRunning must be true at once, and its clearing within 20 s
        // marks the balls at rest.
        phone.press(Phone.FIRE);
        assertTrue((Boolean) phone.get(Cue.GC, "shotRunning"));
        phone.await("balls stop", 20000, () -> !(Boolean) phone.get(Cue.GC, "shotRunning"));
    }

    /**
     * Returns a deferred layout so that shoot can run it only once the table is paused; checked
     * exceptions from the reflective calls are wrapped because Runnable.run cannot throw them.
     */
    static Runnable layout(Object... xyz) {
        return () -> {
            try {
                Cue.clearTable(phone, 1, 8);
                // an open table with empty rows
                int[] groups = (int[]) phone.get(Cue.GC, "groups");
                // A value of -1 for both sides means no group is taken yet, and RulesTest shows
                // that any ball but the black is then legal.
                groups[0] = groups[1] = -1;
                int[][] rows = (int[][]) phone.get(Cue.SM, "pottedRows");
                // Entry 16 of each potted row holds that row's count (test b expects 1 there after
                // a pot, with the ball's kind in entry 0), so zeroing it empties both rows.
                rows[0][16] = rows[1][16] = 0;
                Cue.place(phone, 1, 26, -216);
                Cue.place(phone, 8, 120, -216);
                // Each triple is kind, x, y; for example (0, 59, -56) puts the cue ball, kind 0,
                // at board pixel (59, -56).
                for (int i = 0; i < xyz.length; i += 3) {
                    Cue.place(phone, (Integer) xyz[i], (Integer) xyz[i + 1], (Integer) xyz[i + 2]);
                }
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        };
    }

    static int x(int kind) throws Exception {
        return (Integer) Phone.field(Cue.ball(phone, kind), "x") >> 14;
    }

    @Test
    public void a_aimTurnsPowerFillsAndTheCueBallRollsAndStops() throws Exception {
        // The copy is needed because the hold changes the live array in place, which would leave
        // nothing to compare against.
        int[] before = ((int[]) phone.get(Cue.GC, "aimDir")).clone();
        phone.hold(Phone.LEFT, 500);
        assertTrue(((int[]) phone.get(Cue.GC, "aimDir"))[0] < before[0]);
        int power = phone.getInt(Cue.GC, "power");
        phone.hold(Phone.UP, 300);
        assertTrue(phone.getInt(Cue.GC, "power") > power);
        Object cue = phone.get(Cue.GC, "cueBall");
        int y = (Integer) Phone.field(cue, "y");
        phone.press(Phone.FIRE);
        assertTrue((Boolean) phone.get(Cue.GC, "shotRunning"));
        phone.await("balls stop", 20000, () -> !(Boolean) phone.get(Cue.GC, "shotRunning"));
        assertNotEquals(y, Phone.field(cue, "y"));
        assertEquals(0, Phone.field(cue, "velX"));
    }

    @Test
    public void b_aBallDropsIntoAPocketAndJoinsThePlayersRow() throws Exception {
        // Waits out any turn left over from test a until side 0, the player, is to shoot with no
        // shot running.
        phone.await("player to shoot", 30000, () -> phone.getInt(Cue.GC, "activeSide") == 0 && !(Boolean) phone.get(Cue.GC, "shotRunning"));
        // ball 3 halfway between the cue ball and the top left pocket
        shoot(-1, 1, 6000, layout(0, 59, -56, 3, 39, -36));
        assertTrue((Boolean) Phone.field(Cue.ball(phone, 3), "potted"));
        int[][] rows = (int[][]) phone.get(Cue.SM, "pottedRows");
        // One pot gives a count of 1 with kind 3 first in the row, gives the player group 0, and
        // keeps the turn on side 0.
        assertEquals(1, rows[0][16]);
        assertEquals(3, rows[0][0]);
        assertEquals(0, ((int[]) phone.get(Cue.GC, "groups"))[0]);
        assertEquals(0, phone.getInt(Cue.GC, "activeSide"));
    }

    @Test
    public void c_aMissPassesTheTurnAndTheCpuShoots() throws Exception {
        // straight down the table past every ball: nothing is hit, a foul
        shoot(0, -1, 3000, layout(0, 74, -120));
        // After the miss, side 1 (the CPU) is active, and its shot shows up as shotCount rising
        // above the value read here.
        assertEquals(1, phone.getInt(Cue.GC, "activeSide"));
        int shots = phone.getInt(Cue.GC, "shotCount");
        phone.await("the CPU shoots", 10000, () -> phone.getInt(Cue.GC, "shotCount") > shots);
    }

    @Test
    public void d_theBlackAfterTheGroupWinsTheFrame() throws Exception {
        // Allows up to 60 s so that the CPU turns begun in test c can finish.
        phone.await("player to shoot", 60000, () -> phone.getInt(Cue.GC, "activeSide") == 0 && !(Boolean) phone.get(Cue.GC, "shotRunning"));
        // Entry 4 of career slot 0 is the count that a won frame raises by one, as checked after
        // the result.
        int wins = ((int[][]) phone.get(Cue.GC, "careerSlots"))[0][4];
        shoot(1, 1, 6000, () -> {
            try {
                // The black at (109, -36) lies 20 right and 20 above the cue ball at (89, -56), on
                // the (1, 1) aim; balls 1 to 7 are then marked potted and group 0 given to the
                // player, so the player's group is cleared before the black drops.
                layout(0, 89, -56, 8, 109, -36).run();
                for (int k = 1; k < 8; ++k) {
                    Phone.setField(Cue.ball(phone, k), "potted", true);
                }
                ((int[]) phone.get(Cue.GC, "groups"))[0] = 0;
                ((int[]) phone.get(Cue.GC, "groups"))[1] = 1;
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        });
        Cue.awaitScene(phone, 66, 2000);
        // On the result scene (66), menu item 4 carries the frame's outcome text.
        phone.await("the result", 3000, () -> "You win the frame!".equals(Cue.call(phone, Cue.GC, "getMenuItemText", ((Object[]) phone.get(Cue.SM, "menuItems"))[4])));
        assertEquals(wins + 1, ((int[][]) phone.get(Cue.GC, "careerSlots"))[0][4]);
        phone.press(Phone.SOFT_LEFT);
        // Soft left leaves the result for the main menu, which is why test e has to enter the
        // table again.
        Cue.awaitScene(phone, 89, 30000);
    }

    @Test
    public void e_theBlackBeforeTheGroupLosesTheFrame() throws Exception {
        Cue.toTable(phone);
        int wins = ((int[][]) phone.get(Cue.GC, "careerSlots"))[0][4];
        // Here the groups stay open, so the black drops before any group is cleared; the frame is
        // lost and the win count stays the same.
        shoot(1, 1, 6000, layout(0, 89, -56, 8, 109, -36));
        Cue.awaitScene(phone, 66, 2000);
        phone.await("the result", 3000, () -> "You lose the frame.".equals(Cue.call(phone, Cue.GC, "getMenuItemText", ((Object[]) phone.get(Cue.SM, "menuItems"))[4])));
        assertEquals(wins, ((int[][]) phone.get(Cue.GC, "careerSlots"))[0][4]);
        // the page shows its own rows only: no ball of the table is drawn over it
        java.util.List<Object> listed = new java.util.ArrayList<>();
        // layerLists holds the head of one linked list per layer, each followed through next; no
        // ball's sprite may be in any of them while the result page shows.
        for (Object first : (Object[]) phone.get("game.Sprite", "layerLists")) {
            for (Object s = first; s != null; s = Phone.field(s, "next")) {
                listed.add(s);
            }
        }
        for (Object ball : (Object[]) phone.get(Cue.GC, "bodies")) {
            assertFalse(listed.contains(Phone.field(ball, "sprite")));
        }
    }
}

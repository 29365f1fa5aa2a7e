/*
 * Calls the game's rule methods directly by reflection on a booted game whose table waits in the
 * pause menu. It covers collisions between two free actors, cushions and pockets in moveAll, ball
 * legality by group, the CPU's choice of shot, text wrapping, reading a sprite sheet, retain and
 * release around preload, and the steps kept by the game load. actor and table build balls outside
 * the table's bodies, while other tests move the table's own balls through Cue.place and
 * Cue.clearTable, which also clears their potted flag.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import jukebox.Phone;

/** The rules the jobs rest on, called on the running game (the table held by the pause). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest {
    static Phone phone;

    @BeforeClass
    public static void boot() throws Exception {
        phone = Cue.start();
        Cue.toTable(phone);
        phone.press(Phone.SOFT_LEFT);
        Cue.awaitScene(phone, 74, 2000);
    }

    /**
     * Builds a free Actor of the given kind at a board pixel, shifted left 14 bits as Cue.place
     * does, so 60 is stored as 60 << 14 = 983040.
     */
    static Object actor(int kind, int x, int y) throws Exception {
        Constructor<?> c = phone.type("game.Actor").getDeclaredConstructor(int.class, int.class, int.class);
        c.setAccessible(true);
        return c.newInstance(kind, x << 14, y << 14);
    }

    /**
     * moveAll takes an array typed as Actor, so the actors are copied into one created with Actor
     * as its component type; the (Object) cast at each call stops varargs from spreading the array
     * into separate arguments.
     */
    static Object[] table(Object... actors) throws Exception {
        Object[] array = (Object[]) java.lang.reflect.Array.newInstance(phone.type("game.Actor"), actors.length);
        System.arraycopy(actors, 0, array, 0, actors.length);
        return array;
    }

    static int get(Object actor, String field) throws Exception {
        return (Integer) Phone.field(actor, field);
    }

    @Test
    public void collisionHandsTheMotionAlongTheLineOfCentres() throws Exception {
        // The balls sit 7 pixels apart on the same y, so the line of centres is horizontal: a's
        // velX of 5 << 14 passes to b almost wholly, a keeps less than 1 << 13, and b's velY stays
        // 0.
        Object a = actor(1, 60, -100);
        Object b = actor(2, 67, -100);
        Phone.setField(a, "velX", 5 << 14);
        assertTrue((Boolean) Cue.call(phone, "game.Actor", "collide", a, b));
        assertTrue(get(b, "velX") > 4 << 14);
        assertTrue(Math.abs(get(a, "velX")) < 1 << 13);
        assertEquals(0, get(b, "velY"));
        // balls moving apart do not collide again
        assertFalse((Boolean) Cue.call(phone, "game.Actor", "collide", a, b));
    }

    @Test
    public void cushionsBounceAndPocketsTakeTheBall() throws Exception {
        // A ball at (30, -89) moving left at 4 << 14 reaches a cushion within three moveAll calls,
        // and its velX comes back positive.
        Object ball = actor(5, 30, -129 + 40);
        Phone.setField(ball, "velX", -4 << 14);
        Cue.call(phone, "game.Actor", "moveAll", (Object) table(ball));
        Cue.call(phone, "game.Actor", "moveAll", (Object) table(ball));
        Cue.call(phone, "game.Actor", "moveAll", (Object) table(ball));
        assertTrue(get(ball, "velX") > 0);
        int[][] rows = (int[][]) phone.get(Cue.SM, "pottedRows");
        int before = rows[0][16];
        // Ball 6 at (26, -129) moving left at 2 << 14 drops within one moveAll; it is stored at
        // index before of row 0, and the count in entry 16 grows by one.
        Object dropped = actor(6, 26, -129);
        Phone.setField(dropped, "velX", -2 << 14);
        Cue.call(phone, "game.Actor", "moveAll", (Object) table(dropped));
        assertTrue((Boolean) Phone.field(dropped, "potted"));
        assertEquals(before + 1, rows[0][16]);
        assertEquals(6, rows[0][before]);
    }

    @Test
    public void groupsDecideWhichBallIsLegal() throws Exception {
        int[] groups = (int[]) phone.get(Cue.GC, "groups");
        // With both groups open, ball 12 is legal and the black is not.
        groups[0] = groups[1] = -1;
        assertTrue((Boolean) Cue.call(phone, Cue.GC, "isLegal", 0, 12));
        assertFalse((Boolean) Cue.call(phone, Cue.GC, "isLegal", 0, 8));
        // With group 1 for side 0, ball 12 is legal and ball 3 is not, so 12 belongs to group 1
        // and 3 to group 0; once balls 9 to 15 are potted, side 0 has cleared and the black
        // becomes legal, while side 1 with group 0 has not cleared.
        groups[0] = 1;
        groups[1] = 0;
        assertTrue((Boolean) Cue.call(phone, Cue.GC, "isLegal", 0, 12));
        assertFalse((Boolean) Cue.call(phone, Cue.GC, "isLegal", 0, 3));
        assertFalse((Boolean) Cue.call(phone, Cue.GC, "isLegal", 0, 8));
        for (int k = 9; k < 16; ++k) {
            Phone.setField(Cue.ball(phone, k), "potted", true);
        }
        assertTrue((Boolean) Cue.call(phone, Cue.GC, "cleared", 0));
        assertTrue((Boolean) Cue.call(phone, Cue.GC, "isLegal", 0, 8));
        assertFalse((Boolean) Cue.call(phone, Cue.GC, "cleared", 1));
    }

    @Test
    public void theCpuAimsAtTheGhostBallOfAPot() throws Exception {
        // The cue ball at (59, -56) and ball 9 at (39, -36) repeat the top-left pot of GameTest;
        // side 1 then holds group 1, which includes ball 9, and firstBallOn follows cpuAim to ball
        // 9.
        Cue.clearTable(phone, 9);
        Cue.place(phone, 0, 59, -56);
        Cue.place(phone, 9, 39, -36);
        int[] groups = (int[]) phone.get(Cue.GC, "groups");
        groups[0] = 0;
        groups[1] = 1;
        Cue.call(phone, Cue.GC, "chooseShot");
        int[] aim = (int[]) phone.get(Cue.GC, "cpuAim");
        assertSame(Cue.ball(phone, 9), Cue.call(phone, Cue.GC, "firstBallOn", aim));
        // the pocket lies straight on: the aim is the diagonal
        assertTrue(Math.abs(aim[0] + 11585) < 200 && Math.abs(aim[1] - 11585) < 200);
        // with no ball of its group on the table, a shot of the curve table
        for (int k = 9; k < 16; ++k) {
            Phone.setField(Cue.ball(phone, k), "potted", true);
        }
        // With the black and all of group 1 potted, no target is left, so chooseShot takes a
        // curve-table row by shotCount modulo the row count; for example, shotCount 7 with 3 rows
        // uses row 1, and that row's entry 5 becomes cpuPower.
        Phone.setField(Cue.ball(phone, 8), "potted", true);
        Cue.call(phone, Cue.GC, "chooseShot");
        int[][] curves = (int[][]) phone.get(Cue.SM, "curveTable");
        int shot = phone.getInt(Cue.GC, "shotCount") % curves.length;
        assertEquals(curves[shot][5], phone.getInt(Cue.GC, "cpuPower"));
    }

    @Test
    public void textWrapsBetweenWordsWithinTheWidth() throws Exception {
        // The width of "pot the black" is the limit, so wrapText breaks before "ball" with '|'
        // between lines; countLines then gives 2, and the widest line matches the limit exactly.
        int width = (Integer) Cue.call(phone, Cue.GC, "textWidth", "pot the black");
        String wrapped = (String) Cue.call(phone, Cue.GC, "wrapText", "pot the black ball last", width);
        assertEquals("pot the black|ball last", wrapped);
        assertEquals(2, Cue.call(phone, Cue.GC, "countLines", wrapped));
        assertEquals(width, Cue.call(phone, Cue.GC, "maxLineWidth", wrapped));
    }

    @Test
    public void aSequenceOf128PartsIsReadWhole() throws Exception {
        // sheet 255: no frames, two sequences (128 parts, then 1 part), one record of 1 byte
        byte[] sheet = new byte[5 + 2 + 128 * 4 + 2 + 4 + 1];
        // The sheet is 5 + 2 + 512 + 2 + 4 + 1 = 526 bytes. The part count 128 is stored as the
        // signed byte -128, so it has to be read unsigned for all 128 parts to be taken before the
        // second sequence, whose one part carries the 9 found in frames[1][0].
        sheet[0] = (byte) 255;
        sheet[3] = 2;
        sheet[4] = 1;
        sheet[6] = (byte) 128;
        sheet[7 + 512 + 1] = 1;
        sheet[7 + 512 + 2] = 9;
        Object parsed = Cue.call(phone, "game.SpriteSheet", "getOrLoad", (Object) sheet);
        assertEquals(9, ((byte[][]) Phone.field(parsed, "frames"))[1][0]);
        assertEquals(1, ((byte[][]) Phone.field(parsed, "records"))[0].length);
    }

    @Test
    public void resourcesStayWhileRetained() throws Exception {
        // Two retains and one release leave image 265 held through preload(-1); after the further
        // releases, preload(-1) drops it and getBytes returns null.
        Cue.call(phone, Cue.GC, "retain", 265);
        Cue.call(phone, Cue.GC, "retain", 265);
        Cue.call(phone, Cue.GC, "preload", -1);
        Cue.call(phone, Cue.GC, "release", 265);
        Cue.call(phone, Cue.GC, "preload", -1);
        assertNotNull(Cue.call(phone, Cue.GC, "getImage", 265));
        Cue.call(phone, Cue.GC, "release", 265);
        Cue.call(phone, Cue.GC, "release", 265);
        Cue.call(phone, Cue.GC, "preload", -1);
        assertNull(Cue.call(phone, Cue.GC, "getBytes", 265));
    }

    @Test
    public void theGameLoadKeepsTheOpponentsStagesAndTheRecordSets() throws Exception {
        int[] steps = (int[]) phone.get(Cue.SM, "stageSteps");
        int count = phone.getInt(Cue.SM, "stepCount");
        java.util.Set<Integer> kept = new java.util.HashSet<Integer>();
        // Only the first stepCount entries of stageSteps count as steps; anything stored after
        // them is ignored.
        for (int i = 0; i < count; ++i) {
            kept.add(steps[i]);
        }
        // opponent 1: the entries of mask 3 stay, those of mask 12 go; the menu's images go
        assertTrue(kept.contains(236) && kept.contains(0x20000000) && kept.contains(0x20000001));
        assertFalse(kept.contains(238) || kept.contains(70));
    }
}

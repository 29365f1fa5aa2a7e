/*
 * Drives quick races of the racing game on the Phone emulator started by RacingMenuTest. The tests
 * run in name order on one shared session, so each one begins in whatever state the previous test
 * left. Progress is followed by polling GameScreen's static currentState through phone.awaitInt.
 * Set-ups are made by writing fields of GameScreen and of its car objects through reflection.
 * racersAt and trafficAhead move the other cars relative to the player to force places, crashes
 * and finishes, while endsWon and pauseAndConfirm start a new race from the menu and return to it.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import jukebox.Phone;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A quick race from the front end's slot 0: loading, countdown, then the race. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RacingRaceTest {
    static final String GS = "app.game.GameScreen";
    static Phone phone;

    @BeforeClass
    public static void start() throws Exception {
        // RacingMenuTest's helpers, such as select, drive its own static phone, so that field is
        // pointed at this session before select is called.
        phone = RacingMenuTest.startRacing();
        RacingMenuTest.phone = phone;
        phone.press(Phone.FIRE);
        // FIRE leaves the first screen, and state 14 is the main menu, the state RacingRulesTest's
        // menu test names so.
        phone.awaitInt(GS, "currentState", 14, 5000);
        RacingMenuTest.select(1);
    }

    @Test
    public void a_loadingThenCountdownOverTheRoad() throws Exception {
        // The states are awaited in order: 34 while loading, then 45, the countdown that a retry
        // also passes through, then 42, the running race.
        phone.awaitInt(GS, "currentState", 34, 10000);
        phone.awaitInt(GS, "currentState", 45, 20000);
        // A second of countdown frames lets the road and the HUD be painted before regions of the
        // screen are sampled.
        Thread.sleep(1000);
        assertTrue("road and verges drawn", Phone.colours(phone.screen(), 0, 200, 240, 80) > 2);
        assertTrue("HUD drawn", Phone.colours(phone.screen(), 0, 0, 240, 56) > 2);
        // recordData[0] holds the plays left for this slot. It still reads 5 during the countdown
        // and drops to 4 once the race in state 42 has ticked.
        assertEquals("plays not used before the race runs", 5, ((byte[]) phone.get("jukebox.GameSettings", "recordData"))[0]);
        phone.awaitInt(GS, "currentState", 42, 20000);
        Thread.sleep(500);
        assertEquals("the session's first race tick used a play", 4, ((byte[]) phone.get("jukebox.GameSettings", "recordData"))[0]);
    }

    static void shot(String name) throws Exception {
        // Writes the current screen to target/racing-<name>.png, so the target directory must
        // already exist.
        javax.imageio.ImageIO.write(phone.screen(), "png", new java.io.File("target/racing-" + name + ".png"));
    }

    static Object car(String name) throws Exception {
        return phone.get(GS, name);
    }

    static Field field(Object car, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, so a field inherited from a
        // superclass throws NoSuchFieldException.
        Field f = car.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int getInt(Object car, String name) throws Exception {
        return field(car, name).getInt(car);
    }

    /** Puts every other racer the given distance in units from the player. */
    static void racersAt(int units) throws Exception {
        Object player = car("playerCar");
        // Distance in units is laps times trackLength plus segment, times 1024 units per segment,
        // plus segmentPos. For example, lap 1, trackLength 60, segment 10 and segmentPos 500 give
        // (60 + 10) * 1024 + 500 = 72180.
        int total = (getInt(player, "lapCount") * phone.getInt(GS, "trackLength") + getInt(player, "segment")) * 1024 + getInt(player, "segmentPos");
        for (int[] racer : (int[][]) phone.get("app.game.Player2", "racerProgress")) {
            // Only the first slot of each racer's progress is overwritten, so every racer gets the
            // same distance. With 40000 units that is about 39 segments ahead of the player.
            racer[0] = total + units;
        }
        // racerCar is set inactive so that no racer left active from before the move stays on the
        // road next to the player.
        Phone.setField(car("racerCar"), "active", false);
    }

    @Test
    public void b_playerDrivesThroughRivalsAndTrafficAndLapsCount() throws Exception {
        phone.hold(Phone.UP, 3000);
        shot("race");
        Object player = car("playerCar");
        assertTrue("moving", getInt(player, "speed") > 0);
        assertTrue("a higher gear", getInt(player, "gear") >= 2);
        // The first traffic car must already be active after three seconds of driving.
        assertTrue("traffic on the road", field(((Object[]) car("trafficCars"))[0], "active").getBoolean(((Object[]) car("trafficCars"))[0]));
        racersAt(-40000);
        Thread.sleep(500);
        // rankCounter counts from 0 for first place, so 7 is last of the eight racers the level
        // loads.
        assertEquals("first once every racer is behind", 0, phone.getInt(GS, "rankCounter"));
        racersAt(40000);
        Thread.sleep(500);
        assertEquals("last once every racer is ahead", 7, phone.getInt(GS, "rankCounter"));
        // The player is put 24 units before the line (position 1000 of 1024 in the last segment)
        // at 122880. By RacingRulesTest's scale of 40960 = 10 m/s that is 30 m/s, so the car
        // crosses within the half-second wait.
        Phone.setField(player, "segment", phone.getInt(GS, "trackLength") - 1);
        Phone.setField(player, "segmentPos", 1000);
        Phone.setField(player, "speed", 122880);
        Thread.sleep(500);
        assertEquals("lap 2 on the HUD", 2, getInt(player, "hudLap"));
    }

    /** Stops a traffic car the given units ahead of the player, in its path, and sends the player at it. */
    static void trafficAhead(int units) throws Exception {
        Object player = car("playerCar");
        Object traffic = ((Object[]) car("trafficCars"))[0];
        // Copying the player's lap, segment and position before advance lets advance carry the
        // traffic car across segment and lap ends, the same way a moving car is carried.
        Phone.setField(traffic, "lapCount", getInt(player, "lapCount"));
        Phone.setField(traffic, "segment", getInt(player, "segment"));
        Phone.setField(traffic, "segmentPos", getInt(player, "segmentPos"));
        Phone.invoke(traffic, "advance", units);
        // The same lateral puts the car in the player's path, and speed 0 against the player's
        // 200000 closes the gap fast.
        Phone.setField(traffic, "lateral", getInt(player, "lateral"));
        Phone.setField(traffic, "speed", 0);
        Phone.setField(player, "speed", 200000);
    }

    @Test
    public void c_crashIntoTrafficThenRespawn() throws Exception {
        trafficAhead(400);
        // 43 is the crash wait, as RacingRulesTest names it. State 46 follows, and then the race
        // returns to 42.
        phone.awaitInt(GS, "currentState", 43, 2000);
        Thread.sleep(500);
        shot("crash");
        phone.awaitInt(GS, "currentState", 46, 6000);
        phone.awaitInt(GS, "currentState", 42, 3000);
        // scoreArray[15] holds the crash count.
        assertEquals("one crash counted", 1, ((int[]) phone.get(GS, "scoreArray"))[15]);
        assertFalse("back on the road", (Boolean) phone.get(GS, "crashed"));
    }

    @Test
    public void ca_theRacerBesideARespawnStartsFromStandstill() throws Exception {
        // At 5 m/s the racer stays near the player through the crash's wait.
        for (int[] speeds : (int[][]) phone.get("app.game.Player2", "racerSpeeds")) {
            speeds[0] = 5;
        }
        // The racers are set 1000 units ahead so that one of them comes alongside. racerSpeeds was
        // lowered first so that they do not pull away.
        racersAt(1000);
        Object racer = car("racerCar");
        phone.await("a racer beside the player", 2000, () -> field(racer, "active").getBoolean(racer));
        trafficAhead(500);
        phone.awaitInt(GS, "currentState", 46, 8000);
        phone.awaitInt(GS, "currentState", 42, 3000);
        assertTrue("the racer still beside the player", field(racer, "active").getBoolean(racer));
        // 8192 is 2 m/s on the 4096-per-m/s scale, so the racer restarted near standstill instead
        // of keeping the speed it had before the crash.
        assertTrue("the racer's motion cleared", getInt(racer, "speed") < 8192);
    }

    @Test
    public void cb_theCarLeavesTheBarrierInABend() throws Exception {
        Object player = car("playerCar");
        // Lateral 1200 is the bound that clampToRoad keeps, and segment 36 is used as the bend.
        // Holding UP there must not move the car off the barrier.
        Phone.setField(player, "segment", 36);
        Phone.setField(player, "lateral", 1200);
        phone.hold(Phone.UP, 2000);
        assertEquals("the bend holds the car at the barrier", 1200, getInt(player, "lateral"));
        // LEFT is pressed with key, not hold, so that the await can poll while the key is down. It
        // is released afterwards so the next test starts with no key held.
        phone.key(Phone.LEFT, true);
        phone.await("back on the road", 5000, () -> getInt(player, "lateral") < 600);
        phone.key(Phone.LEFT, false);
    }

    @Test
    public void d_pauseResumesTogglesSoundAndShowsHelp() throws Exception {
        phone.press(Phone.SOFT_LEFT);
        phone.awaitInt(GS, "currentState", 37, 2000);
        shot("pause");
        boolean sound = (Boolean) phone.get(GS, "soundOn");
        // Three DOWNs reach row 3, the sound toggle. A second FIRE on that row comes before two
        // DOWNs reach row 5, which opens help in state 40.
        for (int i = 0; i < 3; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        assertNotEquals("sound toggled", sound, phone.get(GS, "soundOn"));
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.awaitInt(GS, "currentState", 40, 2000);
        // SOFT_RIGHT backs out of help to the pause menu, and then out of the pause menu to the
        // race.
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitInt(GS, "currentState", 37, 2000);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitInt(GS, "currentState", 42, 2000);
    }

    @Test
    public void da_theRaceHeldWhileThePhoneHidesItGoesOnToThePauseMenu() throws Exception {
        Object canvas = phone.current();
        // Showing a plain Form hides the game canvas. The game then sets paused, and the second of
        // waiting lets the hold last before the canvas is shown again.
        phone.show(new javax.microedition.lcdui.Form(""));
        phone.await("held", 2000, () -> (Boolean) phone.get(GS, "paused"));
        Thread.sleep(1000);
        phone.show(canvas);
        // When shown again, the canvas goes to the pause menu (37) instead of straight back to the
        // race.
        phone.awaitInt(GS, "currentState", 37, 3000);
        phone.press(Phone.SOFT_RIGHT);
        phone.awaitInt(GS, "currentState", 42, 2000);
    }

    @Test
    public void e_finishOutOfTheTopThreeFailsThenRetry() throws Exception {
        racersAt(40000);
        // With every racer ahead, the player can only finish last. The 300 ms lets the rank update
        // before lapCount 4 ends the race.
        Thread.sleep(300);
        Phone.setField(car("playerCar"), "lapCount", 4);
        Thread.sleep(1000);
        shot("finish");
        // 39 is the failed screen. DOWN then FIRE picks retry, which goes back through the
        // countdown (45) into a new race (42).
        phone.awaitInt(GS, "currentState", 39, 15000);
        Thread.sleep(500);
        shot("failed");
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.awaitInt(GS, "currentState", 45, 3000);
        phone.awaitInt(GS, "currentState", 42, 20000);
    }

    @Test
    public void f_winningFinishShowsTheResults() throws Exception {
        // Every racer is put behind, so the player finishes first.
        racersAt(-40000);
        Thread.sleep(300);
        Phone.setField(car("playerCar"), "lapCount", 4);
        phone.await("the finish", 2000, () -> (Boolean) phone.get(GS, "finished"));
        // A traffic car stopped in the player's path after the finish must not bring the crash
        // state 43.
        trafficAhead(500);
        Thread.sleep(500);
        assertNotEquals("no crash after the finish", 43, phone.getInt(GS, "currentState"));
        // 35 follows the finish and 29 is the results screen. The three seconds let the numbers
        // count up before the shot.
        phone.awaitInt(GS, "currentState", 35, 15000);
        phone.awaitInt(GS, "currentState", 29, 20000);
        Thread.sleep(3000);
        shot("results");
        assertTrue("a medal for the stage", ((byte[]) phone.get(GS, "medals"))[0] > 0);
        // a slow frame passes the last row while its number still counts up; the frame thread
        // waits at its key update meanwhile
        synchronized (phone.type(GS)) {
            Thread.sleep(300);
            // The monitor of GameScreen's class is held so that the frame thread stays out while
            // these fields are set and updateState runs here.
            phone.set(GS, "gamePhase", (byte) 0);
            phone.set(GS, "menuCount", (byte) 8);
            phone.set(GS, "countUpTimer", 2048);
            // 8 * 4096 + 3000 = 35768, which is 3000 past the eighth of menuCount's 8 rows, with
            // countUpTimer still at 2048 and a 300 ms frame.
            phone.set(GS, "scrollAccum", 8 * 4096 + 3000);
            phone.set(GS, "elapsedMs", 300);
            phone.call(GS, "updateState");
        }
        // FIRE is pressed until the results are left, after which the main menu (14) must follow.
        while (phone.getInt(GS, "currentState") == 29) {
            phone.press(Phone.FIRE);
        }
        phone.awaitInt(GS, "currentState", 14, 5000);
    }

    /** A quick race switched to the given mode; true once it ends won, false once it ends failed. */
    static boolean endsWon(int mode, boolean crossLine, Object... fieldsAndValues) throws Exception {
        RacingMenuTest.select(1);
        // endsWon starts at the main menu and finishes there again. The 40 s covers loading and
        // countdown.
        phone.awaitInt(GS, "currentState", 42, 40000);
        phone.set(GS, "difficulty", mode);
        // Racers are moved ahead so that finishing position alone cannot win.
        racersAt(40000);
        // fieldsAndValues alternates a GameScreen field name and its value. An odd length throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            phone.set(GS, (String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        if (crossLine) {
            Phone.setField(car("playerCar"), "lapCount", 4);
        }
        phone.await("the stage ends", 20000, () -> phone.getInt(GS, "currentState") == 29 || phone.getInt(GS, "currentState") == 39);
        // 29 is the results screen of a won stage, and 39 is the failed screen.
        boolean won = phone.getInt(GS, "currentState") == 29;
        while (phone.getInt(GS, "currentState") != 14) {
            phone.press(Phone.FIRE);
        }
        return won;
    }

    @Test
    public void fb_eachModeEndsAtItsOwnGoal() throws Exception {
        // Modes 2 and 3 end without crossing the line, once the set goals are met. Modes 1 and 4
        // cross the line with every racer ahead or with zero stageScore, and lose.
        assertTrue("takedowns: the top kill threshold ends and wins it",
                endsWon(2, false, "topGoal", 3, "midGoal", 2, "lowGoal", 1, "takedowns", 3));
        assertTrue("escape: bossMode ends and wins it", endsWon(3, false, "bossMode", true));
        assertFalse("duel: only first place wins", endsWon(1, true));
        assertFalse("score attack: too few points", endsWon(4, true, "stageScore", 0));
    }

    /** From the race, the pause menu's given row, confirmed with yes. */
    static void pauseAndConfirm(int row) throws Exception {
        RacingMenuTest.select(1);
        // A fresh race is started and paused (37), and then the given row is chosen. 38 is the
        // yes/no question, where DOWN then FIRE answers yes.
        phone.awaitInt(GS, "currentState", 42, 40000);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitInt(GS, "currentState", 37, 2000);
        for (int i = 0; i < row; i++) {
            phone.press(Phone.DOWN);
        }
        phone.press(Phone.FIRE);
        phone.awaitInt(GS, "currentState", 38, 2000);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
    }

    @Test
    public void g_leavingTheStageReturnsToTheMenu() throws Exception {
        // Row 6 leaves the stage, and the 20 s covers the way back to the menu.
        pauseAndConfirm(6);
        phone.awaitInt(GS, "currentState", 14, 20000);
    }

    @Test
    public void h_theSessionClockEndsTheGame() throws Exception {
        RacingMenuTest.select(1);
        phone.awaitInt(GS, "currentState", 42, 40000);
        // A remainingTime of 300 ms leaves the session clock almost spent. The application must
        // end, which is why this test comes last in name order.
        phone.set(GS, "remainingTime", 300);
        phone.await("application ended", 10000, phone::ended);
    }
}

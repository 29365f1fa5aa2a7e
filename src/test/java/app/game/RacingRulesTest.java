/*
 * Checks the racing game's rules by calling GameScreen, Player2, ResourceLoader and SpriteSheet
 * directly, with no emulator running. Pack data is read through ResourceLoader, private static
 * GameScreen methods are reached through run, and car motion is tried on hand-built static state
 * from raceOn. ResourceLoader's reads go to whichever pack open last named, so each test opens the
 * pack it needs before reading. The GameScreen statics are shared by all tests, and each test sets
 * up what it uses.
 */
package app.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

/** The rules the racing game's screens and cars rest on, run on the built classes and packs. */
public class RacingRulesTest {
    static void run(String method, Object... args) throws Exception {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            // The first declared method with a matching name and argument count is invoked with a
            // null receiver, so only static methods can be run. Boxed int arguments are unboxed by
            // reflection. Overloads with the same count are told apart only by getDeclaredMethods
            // order.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(null, args);
                return;
            }
        }
        throw new NoSuchMethodException(method);
    }

    @Test
    public void stageRecordAndLevelBlockAreReadFromTheirPack() throws Exception {
        ResourceLoader.open("/2");
        // The record at offset 0 holds a variant count byte, a mode byte, and then the lowest
        // threshold as a two-byte value.
        ResourceLoader.seek(0);
        assertEquals("one variant", 1, ResourceLoader.readByte());
        assertEquals("race mode", 0, ResourceLoader.readByte());
        assertEquals("lowest threshold, two bytes", 2000, ResourceLoader.readShort());
        // loadLevel(0, 0) fills GameScreen's track statics. The bend of segment 15 is (2 << 11) /
        // 360 = 4096 / 360 = 11 by integer division.
        run("loadLevel", 0, 0);
        assertEquals(60, GameScreen.trackLength);
        assertEquals(600, GameScreen.bandWidth);
        assertEquals(4, GameScreen.glyphScale);
        assertArrayEquals(new short[] {15, 0}, GameScreen.portalPairs[0]);
        assertEquals("speed trap at segment 30", 0x4000, GameScreen.laneCurve[30] & 0xF000);
        assertEquals("bend of segment 15", (2 << 11) / 360, GameScreen.angleX[15]);
        assertEquals(8, Player2.racerProgress.length);
    }

    @Test
    public void stringsAreLookedUpByIdInTheirGroup() throws Exception {
        ResourceLoader.open("/3");
        // Ids are found only in the group loaded last. An unknown id gives an empty array, and
        // clearCache empties even ids that were loaded.
        ResourceLoader.loadStrings(1, 0);
        assertEquals("Near miss", new String(ResourceLoader.getText(22)));
        ResourceLoader.loadStrings(0, 0);
        assertEquals("Quick race", new String(ResourceLoader.getText(3)));
        assertEquals("no such id", 0, ResourceLoader.getText(1000).length);
        assertEquals("the results row of crashes", "Crashes", new String(ResourceLoader.getText(GameScreen.resultRows[7][0])));
        ResourceLoader.clearCache();
        assertEquals(0, ResourceLoader.getText(3).length);
    }

    @Test
    public void sheetsGiveFramesAnimationsAndTextWidths() throws Exception {
        ResourceLoader.open("/5");
        SpriteSheet markers = new SpriteSheet();
        markers.load(ResourceLoader.openStream(21), 0, 0, -1);
        assertEquals(5, markers.animations.length);
        assertEquals(3, markers.getFrameCount(4));
        assertEquals(4, markers.getFrame(4, 1));
        int[] box = new int[4];
        markers.measureFrame(box, 8, 0, 0, 0);
        assertArrayEquals(new int[] {-60, 0, 60, 28}, box);
        // loadBackgroundLayer stores into activeLayers, so the array is made first. The stage maps
        // are read from pack /1 before /5 is opened again for the layer.
        GameScreen.activeLayers = new SpriteSheet[3];
        ResourceLoader.open("/1");
        run("loadStageMaps");
        ResourceLoader.open("/5");
        run("loadBackgroundLayer", 0, 1);
        SpriteSheet font = GameScreen.activeLayers[1];
        font.measureRange("11".getBytes(), 0, 1);
        int one = SpriteSheet.measuredWidth;
        // The first call measures the single glyph "1". The three bytes "1 1" measure twice that
        // width plus 4 for the space.
        font.measureRange("1 1".getBytes(), 0, 3);
        assertEquals("glyph, space, glyph", 2 * one + 4, SpriteSheet.measuredWidth);
        assertEquals("digit 1 is glyph 1", 1, font.indexMap['1']);
    }

    @Test
    public void menuTreeMovesAndGoesBack() throws Exception {
        // From the main menu (14), item 3 opens options (17) and popMenu returns. Item 6 asks to
        // quit (15), where 0 answers no and 1 answers yes, which ends in state 0.
        run("initMenus");
        run("resetMenu", 0);
        run("navigateMenu", 3);
        assertEquals("options", 17, GameScreen.currentState);
        run("popMenu");
        assertEquals("main menu", 14, GameScreen.currentState);
        run("navigateMenu", 6);
        assertEquals("quit question", 15, GameScreen.currentState);
        run("navigateMenu", 0);
        assertEquals("no: back to the menu", 14, GameScreen.currentState);
        run("navigateMenu", 6);
        run("navigateMenu", 1);
        assertEquals("yes: the end screen", 0, GameScreen.currentState);
    }

    static Player2 raceOn(int speed) {
        // Builds a minimal race: a 120-segment, 3-lap track with band width 600, 22 score slots, a
        // boss unit, and a new player at lap 1, segment 50, running (42) and not crashed.
        GameScreen.trackLength = 120;
        GameScreen.raceLaps = 3;
        GameScreen.bandWidth = 600;
        GameScreen.scoreArray = new int[22];
        GameScreen.bossUnit = new Player2(5);
        GameScreen.playerCar = new Player2(0);
        GameScreen.playerCar.placeAt(1, 50, 0, 0);
        GameScreen.playerCar.speed = speed;
        GameScreen.crashed = false;
        GameScreen.currentState = 42;
        return GameScreen.playerCar;
    }

    @Test
    public void carsCountLapsAtTheLineAndKeepToTheRoad() {
        Player2 car = raceOn(0);
        car.placeAt(0, 119, 1000, 0);
        // From segment 119 at position 1000, advancing 100 reaches 1100. One segment of 1024 is
        // taken off, leaving 76, and segment 120 wraps to 0 on lap 1.
        car.advance(100);
        assertEquals("crossed the line", 1, car.lapCount);
        assertEquals(0, car.segment);
        assertEquals(76, car.segmentPos);
        assertEquals(1, Player2.lap);
        // Placed on lap 3 of the 3 set by raceOn, the lap shown stays at 3.
        car.placeAt(3, 119, 1000, 2048);
        assertEquals("lap shown never past the race's laps", 3, Player2.lap);
        car.speed = 40960;
        car.move(4096);
        assertEquals("10 m/s for a second is 1000 units", 976, car.segmentPos);
        assertEquals(2, car.segment);
        car.lateral = -5000;
        car.speed = 81920;
        // A lateral of -5000 is pulled back to -1200 for the 600 band width that raceOn sets.
        car.clampToRoad();
        assertEquals(-1200, car.lateral);
        assertTrue("the barrier slows the car", car.speed < 81920);
    }

    @Test
    public void theSpeedTrapTakesAPhotoEveryLap() {
        Player2 car = raceOn(200000);
        car.gearSpeeds = new int[] {0, 250000};
        GameScreen.keyStates = new byte[15];
        GameScreen.angleX = new int[120];
        GameScreen.laneCurve = new short[120];
        // A value of 0x4000 in laneCurve's top four bits marks the speed trap, as in segment 30 of
        // the loaded level.
        GameScreen.laneCurve[60] = 0x4000;
        for (int lap = 1; lap <= 2; lap++) {
            car.placeAt(lap, 60, 0, 0);
            // trapSpeed is reset so that each lap's pass reaches the trap afresh, and state 44 is
            // the photo.
            car.trapSpeed = 0;
            GameScreen.currentState = 42;
            car.updatePlayer(204);
            assertEquals("the photo on lap " + lap, 44, GameScreen.currentState);
        }
    }

    @Test
    public void collisionsTakeDownRacersAndCrashIntoTraffic() {
        Player2 player = raceOn(163840);
        Player2 racer = new Player2(1);
        // A racer 100 units ahead at 81920, half the player's 163840, is closed on and taken down.
        // scoreArray[2] counts the takedown.
        racer.placeAt(1, 50, 100, 0);
        racer.active = true;
        racer.speed = 81920;
        racer.checkCollision();
        assertFalse("taken down", racer.active);
        assertEquals("takedown award (event 16)", 1, GameScreen.scoreArray[2]);
        for (int steer = -1; steer <= 1; steer += 2) {
            racer.placeAt(1, 50, 0, 0);
            // With the racer 150 to the side, steer -1 leaves it active and steer +1 takes it
            // down.
            racer.lateral = 150;
            racer.active = true;
            racer.speed = player.speed = 163840;
            player.steer = steer;
            racer.checkCollision();
            assertEquals("a side ram takes down only when steering into the racer", steer < 0, racer.active);
        }
        assertEquals("slow motion", 12288, GameScreen.slowMotionTimer);
        Player2 traffic = new Player2(4);
        // Traffic 100 units ahead at 40960, against the player's 163840, is a full crash.
        traffic.placeAt(1, 50, 100, 0);
        traffic.speed = 40960;
        traffic.checkCollision();
        assertEquals("crash wait", 43, GameScreen.currentState);
        assertTrue(GameScreen.crashed);
        assertEquals("the car stops", 0, player.speed);
        GameScreen.currentState = 42;
        GameScreen.crashed = false;
        player.speed = 50000;
        // Traffic 250 units ahead at 45000, against the player's 50000, closes slowly. That is
        // only a bump, which slows the player without a crash state.
        traffic.placeAt(1, 50, 250, 0);
        traffic.speed = 45000;
        traffic.checkCollision();
        assertEquals("a light bump is no crash", 42, GameScreen.currentState);
        assertTrue(player.speed < 50000);
    }
}

/*
 * Plays the slot 1 paddle-and-bricks game after starting it from the front end, with the tests
 * running in name order on that one game. Play is driven by key presses, or by writing the static
 * fields of Game (G) and Assets (A) and of their actors and balls through reflection. hold freezes
 * the game loop in state 18 so a scene can be set up, place puts ball 0 where a test needs it, and
 * hold(false) lets the loop act on that scene. Brick cells are found by index row * 11 + column in
 * Assets' grid. The last test ends the application.
 */
package app.game2;

import static jukebox.Phone.field;
import static jukebox.Phone.invoke;
import static jukebox.Phone.setField;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import jukebox.Phone;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Slot 1 started from the front end as a user does (sound on, slot 1, play), then its jobs in play
 * and the rules they rest on. The tests run in name order on the one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PaddleBallTest {
    /**
     * GS is the front end's settings class, G is the game canvas class, and A holds the game's
     * static state.
     */
    static final String GS = "jukebox.GameSettings", G = "app.game2.Game", A = "app.game2.Assets";
    static Phone phone;

    @BeforeClass
    public static void startFromFrontEnd() throws Exception {
        phone = Phone.start();
        playSlot1(phone);
        // The game runs once the current displayable is an app.game2.Game.
        phone.await("the game's canvas", 20000, () -> phone.current() != null && phone.current().getClass().getName().equals(G));
    }

    /** From the suite's start: sound on, slot 1, play. */
    static void playSlot1(Phone phone) throws Exception {
        // Screen 2 is passed with SOFT_LEFT to reach screen 4. The 800 ms between presses gives
        // the front end time to take each key.
        phone.awaitInt(GS, "screenState", 2, 20000);
        phone.press(Phone.SOFT_LEFT);
        phone.awaitInt(GS, "screenState", 4, 20000);
        for (int key : new int[] {Phone.DOWN, Phone.FIRE, Phone.FIRE, Phone.DOWN, Phone.FIRE}) {
            Thread.sleep(800);
            phone.press(key);
        }
    }

    static Object paddle() throws Exception {
        // The paddle is players[0], and the balls are entries of Game's objects.
        return ((Object[]) phone.get(A, "players"))[0];
    }

    static Object ball(int i) throws Exception {
        return ((Object[]) phone.get(G, "objects"))[i];
    }

    static int intOf(Object o, String name) throws Exception {
        return ((Number) field(o, name)).intValue();
    }

    static byte[] grid() throws Exception {
        return (byte[]) phone.get(A, "grid");
    }

    /** Stops play (state 18 for ever) and clears actors and paddle effects, or lets play go on. */
    static void hold(boolean held) throws Exception {
        if (held) {
            // The 1 << 30 timer keeps state 18 from running out. The 100 ms lets the loop take the
            // new state before the actors are cleared.
            phone.set(G, "timer", 1 << 30);
            phone.set(A, "gameState", 18);
            Thread.sleep(100);
            for (Object actor : (Object[]) phone.get(A, "actors")) {
                if (actor != null) {
                    setField(actor, "state", (byte) 0);
                }
            }
            // flags 0 drops paddle effects, such as the laser bit 4 that f_itemEffects sets.
            setField(paddle(), "flags", 0);
        }
        else {
            phone.set(A, "gameState", 14);
        }
    }

    /** Puts ball 0 in play, plain, at (x, y) pixels with velocity (dx, dy). */
    static Object place(int x, int y, int dx, int dy) throws Exception {
        final Object ball = ball(0);
        setField(ball, "attached", false);
        setField(ball, "sticky", false);
        setField(ball, "mode", 3072);
        // Positions are fixed point with 8 fraction bits, hence x << 8. Mode 3072 is the plain
        // ball, while e_ uses 4097 for the through ball.
        setField(ball, "x", x << 8);
        setField(ball, "y", y << 8);
        setField(ball, "dx", dx);
        setField(ball, "dy", dy);
        return ball;
    }

    @Test
    public void a_startsFromFrontEndWithMusic() throws Exception {
        assertTrue((Boolean) phone.get(A, "musicOn"));
        // MIDI, started (javax.microedition.media.Player.STARTED)
        phone.await("the music started", 10000, () -> phone.get(A, "player") != null && (Integer) invoke(phone.get(A, "player"), "getState") == 400);
        assertEquals("audio/midi", invoke(phone.get(A, "player"), "getContentType"));
        assertTrue((Boolean) field(ball(0), "attached"));
        // recordData[1] counts slot 1's plays, read after the game took one.
        assertEquals("the game used one of slot 1's plays", 4, ((byte[]) phone.get(GS, "recordData"))[1]);
    }

    @Test
    public void b_paddleMovesAndFireLaunches() throws Exception {
        final int x0 = intOf(paddle(), "x");
        // RIGHT moves the paddle right, the digit 4 key moves it left, and 5 launches the ball,
        // which leaves ballsLeft at 2.
        phone.hold(Phone.RIGHT, 400);
        final int x1 = intOf(paddle(), "x");
        assertTrue(x1 > x0);
        phone.hold('4', 400);
        assertTrue(intOf(paddle(), "x") < x1);
        phone.press('5');
        assertFalse((Boolean) field(ball(0), "attached"));
        assertEquals(2, phone.getInt(A, "ballsLeft"));
    }

    @Test
    public void c_ballBreaksBricksAndBouncesOffPaddleByHitPoint() throws Exception {
        final int bricks = phone.getInt(A, "bricksLeft");
        phone.await("a brick broken", 10000, () -> {
            // On each poll the paddle is moved under the ball, so the ball stays in play until a
            // brick breaks.
            setField(paddle(), "x", field(ball(0), "x"));
            return phone.getInt(A, "bricksLeft") < bricks;
        });
        assertTrue(phone.getInt(A, "points") >= 10);
        hold(true);
        final int px = intOf(paddle(), "x") >> 8;
        // The ball drops straight onto the paddle, 12 pixels right of the paddle's x. It must come
        // back up with dx > 0, and the bounce adds 9 points.
        final Object ball = place(px + 12, 250, 0, 1400);
        final int points = phone.getInt(A, "points");
        hold(false);
        phone.await("the paddle's bounce", 3000, () -> intOf(ball, "dy") < 0);
        assertTrue(intOf(ball, "dx") > 0);
        assertEquals(points + 9, phone.getInt(A, "points"));
    }

    @Test
    public void d_caughtItemWidensPaddle() throws Exception {
        hold(true);
        final Object paddle = paddle();
        setField(paddle, "level", 2);
        setField(ball(0), "attached", true);
        // An actor of kind 2 carrying item 1 falls from y 230 at the paddle's x. The ball is
        // attached so it cannot be lost meanwhile, and the catch raises level 2 to 3.
        invoke(phone.type(A), "addActor", phone.make("app.game2.Actor", (byte) 2, field(paddle, "x"), 230 << 8, new int[] {1}, (byte) 18));
        hold(false);
        phone.await("the item caught", 5000, () -> intOf(paddle, "level") == 3);
    }

    @Test
    public void e_brickHitBouncesOrLetsThroughBall() throws Exception {
        hold(true);
        final byte[] grid = grid();
        // Brick column 5, row 10 is index 115, with its cell starting at x 16 + 5 * 19 = 111 and y
        // 32 + 10 * 10 = 132. The ball is placed at an offset of 9 and 14 from that corner.
        grid[10 * 11 + 5] = 2;
        final int points = phone.getInt(A, "points");
        // moving up and right into a brick's bottom: both top corners inside, dy flips
        Object ball = place(16 + 5 * 19 + 9, 32 + 10 * 10 + 14, 300, -1000);
        invoke(phone.type(G), "hitBricks", ball);
        // A value-2 brick is gone after the one hit and scores 20.
        assertEquals(0, grid[10 * 11 + 5]);
        assertTrue(intOf(ball, "dy") > 0);
        assertEquals(points + 20, phone.getInt(A, "points"));
        // a through ball breaks the brick and goes on
        grid[10 * 11 + 5] = 1;
        place(16 + 5 * 19 + 9, 32 + 10 * 10 + 14, 300, -1000);
        setField(ball, "mode", 4097);
        invoke(phone.type(G), "hitBricks", ball);
        assertEquals(0, grid[10 * 11 + 5]);
        assertTrue(intOf(ball, "dy") < 0);
        // a laser-proof brick stops it
        grid[10 * 11 + 5] = 4;
        place(16 + 5 * 19 + 9, 32 + 10 * 10 + 14, 300, -1000);
        setField(ball, "mode", 4097);
        invoke(phone.type(G), "hitBricks", ball);
        assertTrue(intOf(ball, "dy") > 0);
    }

    @Test
    public void f_itemEffects() throws Exception {
        hold(true);
        final Object paddle = paddle();
        setField(paddle, "level", 2);
        // Item 2 lowers level 2 to 1.
        invoke(phone.type(G), "catchItem", item(2), paddle);
        assertEquals(1, intOf(paddle, "level"));
        // laser: fire shoots two shots that break bricks, and not the laser-proof ones
        invoke(phone.type(G), "catchItem", item(3), paddle);
        assertEquals(4, intOf(paddle, "flags") & 4);
        // recoilStep 0 lets the laser fire. Another thread holds FIRE while fireLaser runs here
        // 200 ms in, and the actors in state 4 are counted as shots.
        setField(paddle, "recoilStep", 0);
        final Thread fire = new Thread(() -> {
            try {
                phone.hold(Phone.FIRE, 400);
            }
            catch (InterruptedException e) {
            }
        });
        fire.start();
        Thread.sleep(200);
        phone.call(G, "fireLaser");
        int shots = 0;
        for (Object actor : (Object[]) phone.get(A, "actors")) {
            if (actor != null && ((Number) field(actor, "state")).intValue() == 4) {
                shots++;
            }
        }
        assertEquals(2, shots);
        fire.join();
        final byte[] grid = grid();
        grid[5 * 11 + 3] = 1;
        grid[5 * 11 + 4] = 4;
        for (int c = 3; c <= 4; c++) {
            // Shots of kind 4 are placed at the bricks of columns 3 and 4 in row 5, and
            // collideTile ends each one. The value-1 brick breaks and the value-4 brick stays, so
            // it is cleared for later tests.
            final Object shot = phone.make("app.game2.Actor", (byte) 4, 16 + c * 19 + 9 << 8, 32 + 5 * 10 + 14 << 8, null, (byte) 53);
            invoke(shot, "collideTile");
            assertEquals(0, ((Number) field(shot, "state")).intValue());
        }
        assertEquals(0, grid[5 * 11 + 3]);
        assertEquals(4, grid[5 * 11 + 4]);
        grid[5 * 11 + 4] = 0;
        // multi-ball: every ball in play gets a twin going the other way
        final Object ball = place(120, 150, 500, -1000);
        final int count = phone.getInt(A, "ballsInPlay");
        // Item 4 with one ball in play makes objectCount 2, and the twin's dx is the negation of
        // the ball's dx.
        invoke(phone.type(G), "catchItem", item(4), paddle);
        assertEquals(2, phone.getInt(G, "objectCount"));
        assertEquals(count + 1, phone.getInt(A, "ballsInPlay"));
        assertEquals(-intOf(ball, "dx"), intOf(ball(1), "dx"));
    }

    static Object item(int type) throws Exception {
        return phone.make("app.game2.Actor", (byte) 2, 120 << 8, 200 << 8, new int[] {type}, (byte) 18);
    }

    @Test
    public void g_lostBallsBringTheNextToThePaddle() throws Exception {
        hold(true);
        final int lives = phone.getInt(A, "ballsLeft");
        // Both balls are sent below y 300. Once they are lost, the next ball waits attached and
        // ballsLeft is unchanged.
        setField(ball(1), "y", 300 << 8);
        place(120, 300, 0, 1400);
        hold(false);
        phone.await("the next ball", 3000, () -> phone.getInt(G, "objectCount") == 1 && (Boolean) field(ball(0), "attached"));
        assertEquals(lives, phone.getInt(A, "ballsLeft"));
        assertEquals(1, phone.getInt(A, "ballsInPlay"));
    }

    @Test
    public void h_clearedGridLeadsToNextLevel() throws Exception {
        hold(true);
        final byte[] grid = grid();
        java.util.Arrays.fill(grid, (byte) 0);
        grid[10 * 11 + 5] = 1;
        phone.set(A, "bricksLeft", 1);
        // The ball sits 20 pixels into row 10, moving up to reach the last brick. The falling item
        // and the laser recoil must be gone after the level change, with the paddle back at y 266.
        place(16 + 5 * 19 + 9, 32 + 10 * 10 + 20, 300, -1000);
        // an item falling and a laser recoil under way as the grid is cleared
        final Object item = item(1);
        invoke(phone.type(A), "addActor", item);
        setField(paddle(), "flags", 4);
        setField(paddle(), "recoil", 1);
        setField(paddle(), "recoilStep", 1);
        hold(false);
        // The level change passes through state 18, level 1, and then play (14).
        phone.awaitInt(A, "gameState", 18, 3000);
        phone.awaitInt(A, "level", 1, 5000);
        phone.awaitInt(A, "gameState", 14, 1000);
        assertTrue(phone.getInt(A, "bricksLeft") > 0);
        assertTrue((Boolean) field(ball(0), "attached"));
        assertEquals(0, ((Number) field(item, "state")).intValue());
        assertEquals(266 << 8, intOf(paddle(), "y"));
    }

    @Test
    public void z_losingLastBallEndsApplication() throws Exception {
        phone.press(Phone.FIRE);
        assertFalse((Boolean) field(ball(0), "attached"));
        hold(true);
        // With no balls left, losing this one brings state 18 and then the application's end, with
        // the music thread stopped.
        phone.set(A, "ballsLeft", 0);
        place(120, 300, 0, 1400);
        hold(false);
        phone.awaitInt(A, "gameState", 18, 3000);
        phone.await("the application's end", 5000, phone::ended);
        assertFalse((Boolean) phone.get("app.game2.MusicPlayer", "running"));
    }
}

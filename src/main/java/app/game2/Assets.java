package app.game2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;

/**
 * The game's shared data and helpers: the level number and speed rules, the brick grid, the
 * paddles, the sprite sheets, the actors, the score, random numbers, and the music the MusicPlayer
 * thread plays. Positions are 8.8 fixed point; the playfield is 209x250 pixels from (16,32), a grid
 * of 11 columns of 19 pixels by 25 rows of 10 pixels.
 */
final class Assets {
    /** Fixed ball speed; nothing turns them on in play. */
    static boolean demoMode;
    static boolean tutorialMode;
    /** The first ball of a level gets the level's speed, later ones randomSpeed(). */
    static boolean firstBallPending;
    /** The level number, 0 first: ball speeds grow with it. */
    static int level;
    /** The points shown in the HUD. */
    static int points;
    /** Balls in play: each new type-0 Ball counts itself, the game uncounts the lost ones. */
    static int ballsInPlay;
    static int bounceCount;
    /** Balls left to launch, the one waiting on the paddle included. */
    static int ballsLeft;
    /** 14 in play, 18 between levels and at the end (balls and paddle stop, items slow down). */
    static int gameState;
    /** players[0] is the paddle; players[2], a top paddle, would turn off the top wall. */
    static Player2[] players = new Player2[3];
    /** A barrier at floorRow (frozen, stopped) and the fire test below it: nothing sets them in play. */
    static boolean frozen;
    static boolean stopped;
    static int floorRow;
    static boolean[] ballReady = new boolean[3];
    static boolean fireHeld;
    static Random random = new Random();
    static SpriteSheet[] sheets = new SpriteSheet[64];
    static byte[][] levels;
    static byte[] grid = new byte[11 * 25];
    static int bricksLeft;
    static Actor[] actors = new Actor[64];
    static int frameCounter;
    /** Radius around (152,161) that draws a state-7 dot in. */
    static int pullRadius;
    static final int[] BRICK_COLOURS = {0, 0xE04040, 0x40C040, 0x4060E0, 0xA0A0A0};
    /** What a broken brick may drop: effects 1..11, small and large bonuses, the counter, the bouncer. */
    static final int[] ITEMS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 1, 3, 4, 70, 71, 72, 73, 74, 75, 76, 77, 16, 100};

    static volatile boolean playRequested;
    static int musicTrack;
    static int loopCount;
    static boolean musicOn;
    static boolean playerReady;
    static Player player;
    static InputStream[] musicData;
    static String[] musicTypes = {"audio/x-wav", "audio/mpeg", "audio/midi"};
    static long playStartedAt;
    static boolean introDone;

    /** Reads the sheets, the levels, the popup texts and the music. */
    static void load() throws IOException {
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(read("/g2/sheets")));
        for (int i = in.readUnsignedByte(); i > 0; i--) {
            final int index = in.readUnsignedByte();
            final byte[] sheet = new byte[in.readInt()];
            in.readFully(sheet);
            Assets.sheets[index] = new SpriteSheet(sheet);
        }
        final byte[] data = read("/g2/levels");
        Assets.levels = new byte[data[0]][Assets.grid.length];
        for (int i = 0; i < Assets.levels.length; i++) {
            System.arraycopy(data, 1 + i * Assets.grid.length, Assets.levels[i], 0, Assets.grid.length);
        }
        final String text = new String(read("/g2/text"), "ISO-8859-1");
        final Vector lines = new Vector();
        for (int start = 0, end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
            lines.addElement(text.substring(start, end));
        }
        Actor.texts = new String[lines.size()];
        lines.copyInto(Actor.texts);
        Assets.musicData = new InputStream[] {new ByteArrayInputStream(read("/g2/music"))};
    }

    private static byte[] read(final String name) throws IOException {
        final InputStream in = "".getClass().getResourceAsStream(name);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] buffer = new byte[1024];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** Lays out the grid of the level number, the levels repeating. */
    static void startLevel() {
        System.arraycopy(Assets.levels[Assets.level % Assets.levels.length], 0, Assets.grid, 0, Assets.grid.length);
        Assets.bricksLeft = 0;
        for (int i = 0; i < Assets.grid.length; i++) {
            if (Assets.grid[i] > 0) {
                ++Assets.bricksLeft;
            }
        }
        Assets.firstBallPending = true;
    }

    static byte tileAt(final int c, final int r) {
        if (c < 0 || c >= 11 || r < 0 || r >= 25) {
            return 0;
        }
        return Assets.grid[r * 11 + c];
    }

    /**
     * A ball (or, with ball null, a laser shot) hits the brick at column c, row r. Sparks fly the
     * ball's way; a brick that breaks scores 10 a tile number plus bonus and may drop an item.
     */
    static void hitBrick(final int c, final int r, final boolean breaks, final int bonus, final Ball ball) {
        final int x = 16 + c * 19 + 9 << 8;
        final int y = 32 + r * 10 + 5 << 8;
        final int tile = Assets.grid[r * 11 + c];
        final int dx = (ball != null) ? (ball.dx / 2) : 0;
        final int dy = (ball != null) ? (ball.dy / 2) : -384;
        for (int i = 0; i < (breaks ? 4 : 2); i++) {
            addActor(new Actor((byte) 6, x, y, new int[] {dx + randomInt(512) - 256, dy + randomInt(512) - 256, breaks ? Assets.BRICK_COLOURS[tile] : 0xFFFFFF, 4}, (byte) -1));
        }
        if (!breaks) {
            return;
        }
        Assets.grid[r * 11 + c] = 0;
        --Assets.bricksLeft;
        addScore(10 * tile + bonus, 1);
        if (randomInt(4) == 0) {
            addActor(new Actor((byte) 2, x, y - (5 << 8), new int[] {Assets.ITEMS[randomInt(Assets.ITEMS.length)]}, (byte) 18));
        }
    }

    /** A flash on the wall a ball or shot hits: the top or bottom one when horizontal, else a side. */
    static void spawnFlash(final int x, final int y, final boolean horizontal) {
        addActor(new Actor((byte) 5, x, y, new int[] {horizontal ? 1 : 0}, (byte) -1));
    }

    /** Puts the actor in a free place of actors; with none free it is dropped. */
    static void addActor(final Actor actor) {
        for (int i = 0; i < Assets.actors.length; i++) {
            if (Assets.actors[i] == null || Assets.actors[i].state == 0) {
                Assets.actors[i] = actor;
                return;
            }
        }
    }

    /** Whether the ball overlaps the rectangle, given relative to the playfield when relative is set. */
    static boolean hitsBall(final Ball ball, final int x, final int y, final int w, final int h, final boolean relative) {
        final int left = x + (relative ? 0x1000 : 0);
        final int top = y + (relative ? 0x2000 : 0);
        return ball.x + ball.radius > left && ball.x - ball.radius < left + w && ball.y + ball.radius > top && ball.y - ball.radius < top + h;
    }

    static boolean inRange(final int x, final int y, final int tx, final int ty, final int distance) {
        final long dx = x - tx;
        final long dy = y - ty;
        return dx * dx + dy * dy <= (long) distance * distance;
    }

    /** A bar in colour (rg, rg, blue) with a white line along its length. */
    static void drawBar(final Graphics g, final int x, final int y, final int w, final int h, final boolean vertical, final int rg, final int blue) {
        g.setColor(rg, rg, blue);
        g.fillRect(x, y, w, h);
        g.setColor(0xFFFFFF);
        if (vertical) {
            g.drawLine(x + w / 2, y, x + w / 2, y + h - 1);
        }
        else {
            g.drawLine(x, y + h / 2, x + w - 1, y + h / 2);
        }
    }

    static void addScore(final int value, final int times) {
        Assets.points += value * times;
    }

    static int sign(final int v) {
        return (v > 0) ? 1 : ((v < 0) ? -1 : 0);
    }

    static int isqrt(final int v) {
        if (v <= 0) {
            return 0;
        }
        int r = v;
        for (int next = (r + 1) / 2; next < r; next = (r + v / r) / 2) {
            r = next;
        }
        return r;
    }

    /** 0..n-1. */
    static int randomInt(final int n) {
        return (Assets.random.nextInt() >>> 1) % n;
    }

    /** The speed of a ball after the first of the level: the level's, give or take a little. */
    static int randomSpeed() {
        return 22 * 64 + 4 * 64 * Assets.level / 70 + randomInt(128);
    }

    static void releaseMusic() {
        try {
            if (Assets.player != null) {
                Assets.player.close();
            }
        }
        catch (Exception e) {
        }
        Assets.player = null;
    }
}

/*
 * Runs a brick-breaking round on a canvas. Key events set bits in static masks, and a loop paced
 * to 40 ms turns those bits into paddle speed, ball launches and fire each tick. Balls sit packed
 * in the shared objects array, which catchItem and applyShield also walk, and bricks sit in
 * Assets.grid as an 11-column grid in 8.8 fixed point with the field's top-left at pixel (16, 32).
 * Game state 14 is play; stop switches it to 18 and lets timer count down to the next level or the
 * end. Each frame ticks and then draws the same shared static state.
 */
package app.game2;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import jukebox.GameSettings;

/**
 * The game's canvas (240x320, full screen) and loop. The constructor loads the resources and lays
 * out the first level; the first run(), on the front end's thread, shows the canvas and starts the
 * loop's own thread, which runs it: each tick reads the keys, moves the paddle, the balls and the
 * actors, tests the balls against bricks and paddle, applies the items caught, then draws the frame.
 * A cleared grid leads to the next level; losing the last ball with none left to launch ends the
 * application.
 */
public final class Game extends GameCanvas implements Runnable {
    /** Key bits: 0x4 left, 0x8 right, 0x10 fire; digit d is bit 6 + d (4 = 0x400, 5 = 0x800, 6 = 0x1000). */
    static int keys;
    /**
     * Bits of keys pressed since the last tick, kept even if the key was released first; tick
     * reads and clears it, so a quick tap still launches a ball.
     */
    private static int pressed;
    /**
     * 0x800 is digit 5 (0x40 << 5) and 0x10 is the fire action, so either one fires.
     */
    static final int FIRE_KEYS = 0x810;
    /** Paddle width in pixels for each Player2.level, the frames of sheet 48. */
    static int[] widths = {24, 30, 38, 48, 60};
    /** The sheets, the same array as Assets.sheets. */
    static SpriteSheet[] sprites;
    static int distance;
    static int delayCounter;
    /**
     * Balls in play, packed at indices 0..objectCount-1; removals shift later entries down.
     */
    static Ball[] objects = new Ball[8];
    static int objectCount;
    /** Ticks left before the next level, or the end, while Assets.gameState is 18. */
    static int timer;
    // popup texts (Actor.texts); an effect item of type t shows text 2 + t
    static final int TEXT_READY = 0;
    static final int TEXT_CLEAR = 1;
    static final int TEXT_OVER = 2;
    static final int TEXT_BONUS = 14;
    /**
     * Corner offsets for hitBricks: index k sets mask bit 1 << k, so k 0 is (+r, +r), 1 is (-r,
     * +r), 2 is (+r, -r) and 3 is (-r, -r).
     */
    private static final int[] CORNER_X = {1, -1, 1, -1};
    private static final int[] CORNER_Y = {1, 1, -1, -1};
    /**
     * Null until the first run(), which tells that call apart from the loop thread's call.
     */
    private Thread thread;
    private boolean running;

    public Game() {
        super(false);
        this.setFullScreenMode(true);
        try {
            Assets.load();
        }
        catch (IOException e) {
            // The checked IOException is rethrown unchecked, so the constructor declares no throws
            // clause.
            throw new RuntimeException(e.toString());
        }
        Game.sprites = Assets.sheets;
        // The paddle must exist before newBall, which places the ball from its position.
        Assets.players[0] = new Player2();
        Assets.ballsLeft = 3;
        Assets.startLevel();
        newBall();
        // State 14 lets tick run play rather than the between-levels countdown.
        Assets.gameState = 14;
        Assets.musicOn = GameSettings.soundEnabled;
    }

    /**
     * First call: uses one of slot 1's trial plays (with none left the application ends), shows the
     * canvas, asks for the music and starts the loop, which is this method.
     */
    public void run() {
        if (this.thread == null) {
            if (GameSettings.getSavedValue() == 0) {
                this.end();
                return;
            }
            GameSettings.decrementSavedValue();
            this.thread = new Thread(this);
            this.running = true;
            Display.getDisplay(Launcher.midlet).setCurrent(this);
            Assets.musicTrack = 0;
            Assets.loopCount = -1;
            Assets.playRequested = true;
            // The new thread calls run() again; thread is already set, so that call enters the
            // loop.
            this.thread.start();
            return;
        }
        final Graphics g = this.getGraphics();
        while (this.running) {
            final long start = System.currentTimeMillis();
            this.tick();
            draw(g);
            this.flushGraphics();
            // Aims for 40 ms a frame: if tick and draw take 30 ms it sleeps 10, and if they take
            // 38 the 2 ms left is raised to the 5 ms floor.
            final long wait = 40L - (System.currentTimeMillis() - start);
            try {
                Thread.sleep((wait > 5L) ? wait : 5L);
            }
            catch (InterruptedException e) {
            }
        }
    }

    protected void keyPressed(final int keyCode) {
        final int bit = this.bit(keyCode);
        // keys tracks what is held now, while pressed latches the key until the next tick.
        Game.keys |= bit;
        Game.pressed |= bit;
    }

    protected void keyReleased(final int keyCode) {
        // Only the held mask is cleared; a press still pending in pressed survives the release.
        Game.keys &= ~this.bit(keyCode);
    }

    private int bit(final int keyCode) {
        // Digits are tested before game actions, so a digit key maps to its own bit even if the
        // device also gives it an action; KEY_NUM0..KEY_NUM9 are consecutive codes, so KEY_NUM5
        // gives 0x40 << 5 = 0x800.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 0x40 << (keyCode - KEY_NUM0);
        }
        switch (this.getGameAction(keyCode)) {
            case LEFT: return 0x4;
            case RIGHT: return 0x8;
            case FIRE: return 0x10;
        }
        // Keys with no digit and no mapped action contribute no bit.
        return 0;
    }

    private void tick() {
        ++Assets.frameCounter;
        final int fresh = Game.pressed;
        Game.pressed = 0;
        // fireHeld counts a tap that was released before this tick as held for this one frame.
        Assets.fireHeld = ((Game.keys | fresh) & FIRE_KEYS) != 0;
        final Player2 paddle = Assets.players[0];
        // Actors move even while play is stopped, so popups and falling items keep animating
        // during the countdown.
        for (int i = 0; i < Assets.actors.length; i++) {
            final Actor actor = Assets.actors[i];
            if (actor != null) {
                updateActor(actor, paddle);
            }
        }
        if (Assets.gameState != 14) {
            // stop sets timer to 50, so at 40 ms a tick this branch runs after about 2 s.
            if (--Game.timer == 0) {
                if (Assets.ballsLeft == 0) {
                    this.end();
                    return;
                }
                // The level stops advancing at 79, shown as 80 on the screen.
                if (Assets.level < 79) {
                    ++Assets.level;
                }
                // Items still falling (state 2) are dropped so they can't be caught in the next
                // level.
                for (int i = 0; i < Assets.actors.length; i++) {
                    if (Assets.actors[i] != null && Assets.actors[i].state == 2) {
                        Assets.actors[i].state = 0;
                    }
                }
                Assets.startLevel();
                newBall();
                Assets.gameState = 14;
            }
            return;
        }
        // 0x404 is left or digit 4 and 0x1008 is right or digit 6; when both are held, left wins.
        if ((Game.keys & 0x404) != 0) {
            paddle.adjustSpeed(false);
        }
        else if ((Game.keys & 0x1008) != 0) {
            paddle.adjustSpeed(true);
        }
        paddle.move();
        paddle.updateEffects();
        for (int i = 0; i < Game.objectCount; i++) {
            final Ball ball = Game.objects[i];
            ball.update();
            if (ball.attached) {
                // Only a fresh press launches, so holding fire keeps a ball caught by a sticky
                // paddle attached.
                if ((fresh & FIRE_KEYS) != 0) {
                    ball.launchBall();
                }
                // An attached ball skips the brick, paddle and bottom tests.
                continue;
            }
            hitBricks(ball);
            // Only a ball moving down (dy > 0, y grows downward) can hit the paddle, so a ball
            // rising through it isn't turned back.
            if (ball.dy > 0 && ball.hitsTarget(paddle)) {
                if (ball.sticky) {
                    ball.attached = true;
                    // While attached, dx holds the ball's offset from paddle.x instead of a speed.
                    ball.dx = ball.x - paddle.x;
                    ++Assets.ballsLeft;
                }
                else {
                    // The horizontal launch value grows with the ball's offset from the paddle
                    // centre: a ball hitting dead centre gets 0, and the sign follows the side it
                    // hit.
                    ball.launch((ball.x - paddle.x) * 2 * ball.speed / paddle.width, true);
                }
            }
            // 282 px is the field's bottom edge, the same line draw fills down to; --i re-examines
            // index i, which now holds the next ball.
            if (ball.y - ball.radius > 282 << 8) {
                System.arraycopy(Game.objects, i + 1, Game.objects, i, Game.objectCount - i - 1);
                Game.objects[--Game.objectCount] = null;
                --Assets.ballsInPlay;
                --i;
            }
        }
        if (Assets.ballsInPlay <= 0) {
            // A new ball resets the paddle to width level 2 (38 px) and clears its flags, recoil
            // and ghost hits.
            if (Assets.ballsLeft > 0) {
                paddle.flags = 0;
                paddle.level = 2;
                paddle.recoil = paddle.recoilStep = 0;
                Player2.ghostHitsLeft = 0;
                newBall();
            }
            else {
                stop(TEXT_OVER);
            }
        }
        else if (Assets.bricksLeft == 0) {
            boolean waiting = false;
            for (int i = 0; i < Game.objectCount; i++) {
                // Attached balls are discarded too; a bonus ball is granted only when none was
                // waiting on the paddle.
                waiting |= Game.objects[i].attached;
                Game.objects[i] = null;
            }
            if (!waiting) {
                ++Assets.ballsLeft;
            }
            Game.objectCount = 0;
            Assets.ballsInPlay = 0;
            stop(TEXT_CLEAR);
        }
    }

    /**
     * Play stops for 2 s with a message and the paddle's recoil, then the next level starts (without
     * the items still falling) or the game ends.
     */
    private static void stop(final int text) {
        Assets.gameState = 18;
        Assets.players[0].recoil = Assets.players[0].recoilStep = 0;
        // 50 ticks at 40 ms is about 2 s before tick starts the next level or ends the game.
        Game.timer = 50;
        popup(text, 120 << 8, 130 << 8, 0);
    }

    private void end() {
        // Clearing running lets the loop finish its current frame and then exit.
        this.running = false;
        MusicPlayer.running = false;
        Assets.releaseMusic();
        Launcher.midlet.destroyApp(true);
    }

    /** A ball waiting on the paddle for fire. */
    static void newBall() {
        final Player2 paddle = Assets.players[0];
        // The ball starts 6 px (6 << 8) above the paddle's y with zero speed.
        final Ball ball = new Ball(paddle.x, paddle.y - (6 << 8), 0, 0, (byte) 0);
        ball.attached = true;
        Game.objects[Game.objectCount++] = ball;
        popup(TEXT_READY, 120 << 8, 170 << 8, 0);
    }

    static void popup(final int text, final int x, final int y, final int colour) {
        // params[0] holds the text index and params[1] the colour.
        Assets.addActor(new Actor((byte) 3, x, y, new int[] {text, colour}, (byte) 2));
    }

    /** Bounces the ball off the bricks its corners are in (mask bits 1, 2, 4, 8: corners bottom-right, bottom-left, top-right, top-left) and hits them. */
    static void hitBricks(final Ball ball) {
        int mask = 0;
        boolean solid = false;
        final int[] cells = new int[4];
        for (int k = 0; k < 4; k++) {
            // Subtracting 0x1000 and 0x2000 (16 and 32 px) makes the corner relative to the grid's
            // top-left, matching draw.
            final int x = ball.x - 0x1000 + CORNER_X[k] * ball.radius;
            final int y = ball.y - 0x2000 + CORNER_Y[k] * ball.radius;
            cells[k] = -1;
            // Negative coordinates are skipped before dividing, because integer division truncates
            // toward zero and -1 / 4864 would give column 0; 4864 is 19 << 8, the brick pitch
            // across, and 2560 is 10 << 8, the pitch down. For example, x = 40 << 8 gives 10240 /
            // 4864 = column 2.
            if (x >= 0 && y >= 0 && Assets.tileAt(x / 4864, y / 2560) > 0) {
                mask |= 1 << k;
                cells[k] = y / 2560 * 11 + x / 4864;
                // Grid value 4 marks a solid brick, which changes how bounceOff treats the hit.
                solid |= Assets.grid[cells[k]] == 4;
            }
        }
        if (mask == 0) {
            return;
        }
        // The bounce uses the corner mask as it was before any brick is hit and removed.
        ball.bounceOff(mask, 4864, 2560, solid);
        for (int k = 0, n = 0; k < 4; k++) {
            // Re-reads the grid because two corners can share one cell, and an earlier hitBrick
            // may already have cleared it; the fourth argument grows by 10 for each brick hit.
            if (cells[k] >= 0 && Assets.grid[cells[k]] > 0) {
                Assets.hitBrick(cells[k] % 11, cells[k] / 11, true, 10 * n++, ball);
            }
        }
    }

    private static void updateActor(final Actor actor, final Player2 paddle) {
        switch (actor.state) {
            case 1: actor.advanceFrame(); break;
            case 2: {
                actor.move();
                // An item below 276 px has passed the paddle and is dropped.
                if (actor.y >> 8 > 276) {
                    actor.state = 0;
                }
                else if (Assets.gameState == 14 && actor.collidesWith(paddle)) {
                    actor.state = 0;
                    catchItem(actor, paddle);
                }
                break;
            }
            case 3: actor.decay(); break;
            case 4: actor.collideTile(); break;
            case 5: actor.expire(); break;
            case 6: actor.applyPhysics(); break;
            case 7: actor.updateFlight(); break;
        }
    }

    /** Applies a caught item: bonuses score, the types 1..11 have an effect each. */
    static void catchItem(final Actor item, final Player2 paddle) {
        final int type = item.params[0];
        int text = TEXT_BONUS;
        if (item.isSmallBonus()) {
            Assets.addScore(50, 1 + item.getSmallIndex());
        }
        else if (item.isLargeBonus()) {
            Assets.addScore(100, 1 + item.getLargeIndex());
        }
        else if (item.isCounter()) {
            Assets.addScore(10, 1 + Assets.level);
        }
        else if (type == 100) {
            Assets.addScore(500, 1);
        }
        else {
            text = 2 + type;
            switch (type) {
                case 1: paddle.incrementLevel(); break;
                case 2: paddle.decrementLevel(); break;
                case 3: paddle.setFlag(0x4); break;
                case 4: {
                    // Only the first n balls are copied, so new copies aren't split again, and
                    // copying stops once all 8 slots are full; each copy mirrors its source's
                    // horizontal motion.
                    for (int i = 0, n = Game.objectCount; i < n && Game.objectCount < Game.objects.length; i++) {
                        if (!Game.objects[i].attached) {
                            final Ball ball = new Ball(Game.objects[i]);
                            ball.dx = -ball.dx;
                            Game.objects[Game.objectCount++] = ball;
                        }
                    }
                    break;
                }
                case 5: paddle.setFlag(0x8); break;
                case 6: paddle.setFlag(0x10); break;
                case 10: {
                    paddle.setFlag(0x40);
                    Player2.ghostHitsLeft = 6;
                    break;
                }
                case 11: ++Assets.ballsLeft; break;
            }
            // Types 6 to 9 also mark every ball now in play, including copies just made, so balls
            // launched later don't get them.
            for (int i = 0; i < Game.objectCount; i++) {
                final Ball ball = Game.objects[i];
                if (type == 6) {
                    ball.shielded = true;
                }
                else if (type == 7) {
                    ball.sticky = true;
                }
                else if (type == 8 || type == 9) {
                    ball.mode = (type == 8) ? 4097 : 4096;
                }
            }
        }
        // Bonus items show text 14, and effect items show 2 + type.
        popup(text, paddle.x, 210 << 8, 10);
    }

    /** Laser (paddle flag 0x4): fire shoots from both ends of the paddle, which recoils. */
    static void fireLaser() {
        final Player2 paddle = Assets.players[0];
        // recoilStep is the direction recoil moves; these lines turn it back at 3 and stop it at
        // 0, so a new shot can fire only while recoilStep is 0.
        if (paddle.recoilStep > 0 && paddle.recoil >= 3) {
            paddle.recoilStep = -1;
        }
        else if (paddle.recoilStep < 0 && paddle.recoil <= 0) {
            paddle.recoil = 0;
            paddle.recoilStep = 0;
        }
        if (paddle.recoilStep != 0 || !Assets.fireHeld) {
            return;
        }
        // The two shots start 3 px in from each end of the paddle, at its y.
        Assets.addActor(new Actor((byte) 4, paddle.getLeft() + (3 << 8), paddle.y, null, (byte) 53));
        Assets.addActor(new Actor((byte) 4, paddle.getRight() - (3 << 8), paddle.y, null, (byte) 53));
        paddle.wasFiring = true;
        paddle.recoilStep = 1;
    }

    /** Shield (paddle flag 0x10): a shielded ball reaching the bottom bounces back once. */
    static void applyShield() {
        for (int i = 0; i < Game.objectCount; i++) {
            final Ball ball = Game.objects[i];
            // Only balls that are still shielded and touch the 282 px floor bounce; they are
            // pushed back above it so they don't stay below it.
            if (ball.shielded && ball.y + ball.radius >= 282 << 8) {
                ball.y = (282 << 8) - ball.radius;
                ball.dy = -Math.abs(ball.dy);
                ball.shielded = false;
                Assets.spawnFlash(ball.x, ball.y, true);
            }
        }
    }

    private static void draw(final Graphics g) {
        RenderContext.graphics = g;
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        g.setColor(0x606070);
        // The frame spans x 12..228 and y 28..281; the playfield inside it starts at (16, 32),
        // which hitBricks subtracts.
        g.fillRect(12, 28, 217, 254);
        g.setColor(0x101838);
        g.fillRect(16, 32, 209, 250);
        for (int i = 0; i < Assets.grid.length; i++) {
            if (Assets.grid[i] > 0) {
                g.setColor(Assets.BRICK_COLOURS[Assets.grid[i]]);
                // Bricks are 18 x 9 px on a 19 x 10 pitch, so there is a 1 px gap; 11 columns
                // times 19 is 209, the playfield's width.
                g.fillRect(16 + i % 11 * 19, 32 + i / 11 * 10, 18, 9);
            }
        }
        for (int i = 0; i < Assets.actors.length; i++) {
            final Actor actor = Assets.actors[i];
            if (actor == null) {
                continue;
            }
            switch (actor.state) {
                case 1: actor.draw(g); break;
                case 2: actor.drawActor(g); break;
                case 4: actor.drawLayered(g); break;
                case 5: actor.drawFlash(g); break;
                case 6: actor.drawBlock(g); break;
                case 7: actor.drawDot(g); break;
            }
        }
        for (int i = 0; i < Game.objectCount; i++) {
            Game.objects[i].draw(g);
        }
        g.setClip(0, 0, 240, 320);
        // The paddle is drawn over the balls, and state 3 popups are drawn after it so they sit on
        // top.
        Assets.players[0].draw(g, false);
        for (int i = 0; i < Assets.actors.length; i++) {
            if (Assets.actors[i] != null && Assets.actors[i].state == 3) {
                Assets.actors[i].drawPopup(g);
            }
        }
        text(g, "Score " + Assets.points, 4, 8, Graphics.LEFT | Graphics.TOP);
        // level counts from 0, so the first level shows as 1.
        text(g, "Level " + (Assets.level + 1), 120, 8, Graphics.HCENTER | Graphics.TOP);
        text(g, "Balls " + Assets.ballsLeft, 236, 8, Graphics.RIGHT | Graphics.TOP);
    }

    private static void text(final Graphics g, final String s, final int x, final int y, final int anchor) {
        final byte[] bytes = s.getBytes();
        final SpriteSheet font = Assets.sheets[2];
        // The font sheet's palette is kept on the sheet, so it is set to 0 on every call.
        font.setPalette(0);
        // Text is wrapped to the 240 px screen width, and the Graphics anchor places it by the
        // measured line width.
        font.drawText(g, bytes, font.wrap(bytes, 240), x, y, 0, -1, anchor);
    }
}

/*
 * Runs a cue-sports game on a 240 by 320 MIDP canvas. run() loops until running is cleared, and
 * each frame takes a locked snapshot of the key bits that keyPressed and keyReleased collect,
 * paints the scene background, calls update() for the scene on top of sceneStack, and draws the
 * sprite lists. pushScreen, popScreen, replaceScreen and resetStackTo always call leave on the old
 * scene before enter on the new one. Resource bytes are reference-counted: retain and release
 * adjust the counts, preload loads or drops bytes to match them, and getImage decodes images on
 * first use. The table scene builds Actor balls and pockets from record sets, then cycles through
 * player aiming, CPU shot choice, Actor.moveAll stepping and the rule checks in endShot, saving
 * career progress to the record store when a frame ends.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import jukebox.GameSettings;

/**
 * The engine of the cue-sports game: a full-screen canvas with its own frame thread and a stack of
 * scenes. Each frame reads the keys, paints the current scene's background, runs the scene's
 * ScreenManager hooks, then draws the sprite lists and the soft-key labels. It also holds the
 * resource store (files /BELLEREN/r<id>, kept while retained), the bitmap-font text helpers, the
 * fixed-point trigonometry, sound, the record store and the table play.
 *
 * Scenes: 1 start (main menu), 84 loading, 89 main menu, 91 options, 29 and 87 language, 93 credits,
 * 28 help pages, 26 career slots, 52 versus intro, 63 table, 74 pause, 66 potted balls and result,
 * 200 no plays left, 83 path reveal.
 */
final class GameCanvas2 extends GameCanvas implements Runnable {

    // the scene stack: the current scene is sceneStack[stackDepth]
    int[] sceneStack = new int[16];
    /**
     * Index into sceneStack of the current scene; 0 is the bottom, and popScreen never goes below
     * it.
     */
    int stackDepth;
    // the frame loop runs while set
    boolean running = true;
    boolean forceExit;
    // the music playing now (sound ids up to 6 are music)
    int musicId;
    int difficulty;
    /**
     * The looping music player, for sound ids up to 6; a new music id closes it through stopSound.
     */
    private Player music;
    /**
     * The latest sound effect; playing another effect closes this one first, so at most one effect
     * plays at a time.
     */
    private Player effect;
    /**
     * Set by hideNotify when the canvas is hidden; the next updateGame on the table turns it into
     * the pause scene 74, and enterTable clears it when a new frame starts.
     */
    private boolean pauseRequested;

    // frame and keys
    static int frameCount;
    static int frameCount2;
    static long time;
    static int cooldown2;
    static int direction;
    static int countdown;
    static int previousKeys;
    static int currentKeys;
    /**
     * One bit per logical key, as returned by keyBit; the array object also serves as the lock
     * shared by the event thread (keyPressed, keyReleased) and the frame thread in run.
     */
    static int[] keyBits = {1, 2, 4, 8, 16, 32, 64, 128};
    /**
     * Keys down as seen by the event thread; run copies it into currentKeys once per frame.
     */
    private static int heldKeys;
    /**
     * Keys pressed since the last frame; run uses them so that a key pressed again is not counted
     * as held from before.
     */
    private static int freshKeys;
    /**
     * Keys let go since the last frame; run clears them from heldKeys only after they have counted
     * once in currentKeys.
     */
    private static int releasedKeys;
    static Graphics screenGraphics;
    static boolean isDirty;
    /**
     * When set, paintScene clips to clipRect instead of the full screen; run clears it at the
     * start of each frame, so every frame repaints the whole background unless a scene sets it
     * again.
     */
    static boolean hasClip;
    static int[] clipRect = new int[4];
    /**
     * The same array object as clipRect, so a write through either name is seen through the other.
     */
    static int[] viewRect = clipRect;
    static boolean intersectClip;
    static int[] clipBounds = new int[4];

    // menus and labels
    static String[] messages = new String[96];
    /**
     * Which entries of messages are taken; allocMenuItem claims the first free one and
     * releaseMenuItem frees it.
     */
    private static boolean[] messageUsed = new boolean[96];
    static Sprite[] buttonItems = new Sprite[16];
    static int buttonCount;
    static int listLength;
    static int cursorRow;
    static boolean hasOverlay;
    static boolean glowOn;
    static Sprite cursor;
    static Sprite panel;
    static Sprite upArrow;
    static Sprite downArrow;
    static Sprite menuPointer;
    static Sprite menuMask;
    static Sprite aimGuide;
    static int panelStyle;
    private static Sprite menuOverlay;
    /**
     * Text ids of the soft-key labels, -1 for none; leave resets both on every scene change, so
     * each scene must set its own in enter.
     */
    static int leftLabel = -1;
    static int rightLabel = -1;

    // text
    static int currentFont;
    static int lineHeight = 17;
    /**
     * Sprite record ids of the two bitmap fonts; currentFont picks one, and init loads both sheets
     * and their images.
     */
    private static final int[] FONT_SPRITES = {35, 58};
    private static Image[] fontImages = new Image[2];

    // resources
    private static final int RESOURCES = 400;
    private static byte[][] resources = new byte[RESOURCES][];
    private static int[] refCounts = new int[RESOURCES];
    private static Image[] images = new Image[RESOURCES];
    private static byte[][] recordSets = new byte[2][];
    /**
     * The /BELLEREN/data table: 9 bytes per sprite record, a big-endian sheet id at offset 0 and
     * an image id at offset 4. It must be loaded before any sprite record is read.
     */
    static byte[] dataBuffer;

    // sound and options
    static boolean soundEnabled = true;
    static boolean playbackOn = true;
    static boolean aimGuideOn = true;
    /**
     * Set by showNotify to the music id that was playing when the canvas came back into view.
     */
    static int resumeTarget = -1;

    // career slots: [3] money, [4] progress, [7]/[8] cue colours, [9] in use, [10] multiplier
    static int[][] careerSlots = new int[3][11];
    /**
     * Index 0..2 of the career slot in play here, used by finishFrame and startRound.
     * ScreenManager.selectedSlot is separate: updateSlots treats it as slot + 1, with 0 meaning no
     * slot.
     */
    static int selectedSlot;

    // the match
    static int[] characters = new int[2];
    static Sprite[] characterSprites = new Sprite[10];
    static Sprite[] nameLabels = new Sprite[2];
    static String[] playerNames = new String[2];
    /**
     * The scene the loading scene moves to next: 26 (career slots) for a new round, 52 (versus
     * intro) otherwise, as set by startRound.
     */
    static int sceneAfterLoad;
    static int chapter;
    static int gameMode;
    static int ballStyle;
    static int endTime;
    static int lastKeyCode;
    static boolean hasMap;
    static boolean hasBomb;
    static boolean bombActive;
    static boolean hasTarget;
    static boolean pathReady;
    /**
     * The side to shoot: 0 is the player, whom aim() serves, and 1 is the CPU, whom cpuTurn()
     * serves.
     */
    static int activeSide;

    // the table: balls, pockets, aim
    static Actor[] bodies = new Actor[16];
    /**
     * parseRecord writes each pocket to both arrays; initTables replaces this array and bodies,
     * but pockets keeps its old entries until the new records overwrite them.
     */
    static Actor[] loadedPockets = new Actor[6];
    static Actor[] pockets = new Actor[6];
    static Actor cueBall;
    static Actor guideBall;
    static Actor firstHit;
    static Actor currentChannel;
    static Actor heldNode;
    static Sprite activeSprite;
    static int[] aimVector;
    static int cursorY;
    static int shotCount;
    static int scrollY;
    static int cursorX2;
    static int boardOffsetX = 46;
    static int boardOffsetY = 40;
    /**
     * The aim as a unit vector in fixed point (16384 = 1.0). It starts as (0, 16384), which points
     * up the screen because drawing negates y.
     */
    static int[] aimDir = {0, 16384};
    /**
     * Shot strength from 0 to 16384; aim() moves it by 512 per frame, and aimOrStrike turns it
     * into cue-ball speed.
     */
    static int power = 8192;
    static boolean guideDirty;
    static boolean guideHit;
    static int ghostX;
    static int ghostY;
    static int cueEndX;
    static int cueEndY;
    static int ballEndX;
    static int ballEndY;
    static int bonusTimer;
    static int ghostSize = 9;
    static int ghostColour = 0xFFFFFF;
    static int ringColour = 0x202020;
    static int[] guideColours = new int[16];
    static int[] frameImageIds = new int[16];
    static int bubbleTick;
    /**
     * Nine colours: index 0 for the cue ball, 8 for the black; setGuideColours maps kinds 9..15
     * onto 1..7, and drawPlayerPanel uses 1 and 3 for the groups.
     */
    private static final int[] BALL_COLOURS = {0xFFFFFF, 0xF0D020, 0x2040E0, 0xE02020, 0x8030A0, 0xF08020, 0x20A040,
            0x902020, 0x101010};

    // the frame in play
    static int[] groups = {-1, -1};
    private static boolean frameStarted;
    private static boolean shotRunning;
    private static boolean gameOver;
    private static int winner;
    /**
     * Balls potted this shot that belong to the shooter; endShot passes the turn when it stays 0.
     */
    private static int pottedOwn;
    private static boolean cuePotted;
    private static boolean blackPotted;
    private static Actor firstPotted;
    /**
     * Frames that left or right has been held, 0 when neither is; aim() turns faster as it grows.
     */
    private static int aimHeld;
    /**
     * Frames since the CPU's turn began; the first frame (0) picks the shot and the shot is fired
     * once it passes 20. endShot resets it.
     */
    private static int cpuTimer;
    private static int cpuPower;
    private static int[] cpuAim = new int[2];
    private static Sprite cueSprite;
    private static Sprite powerBar;
    private static Sprite bubble;
    private static Sprite playerPanel;
    /**
     * Sine over a full turn of 256 steps, scaled so 16384 is 1.0; fixedSin and fixedCos read it.
     */
    private static int[] sines = new int[256];

    static {
        for (int i = 0; i < 256; ++i) {
            // For example, i = 64 gives sin(pi/2) * 16384 = 16384, and i = 192 gives -16384; the
            // cast truncates toward zero.
            sines[i] = (int) (Math.sin(i * Math.PI / 128) * 16384);
        }
    }

    GameCanvas2() {
        // false keeps key events flowing to keyPressed and keyReleased, which the key snapshot in
        // run depends on.
        super(false);
        this.setFullScreenMode(true);
    }

    /** Shows the canvas and starts its frame thread. */
    void start() {
        Display.getDisplay(GameContext.midlet).setCurrent(this);
        // The frame loop runs on its own thread, so start returns while the game keeps running.
        new Thread(this).start();
    }

    public void run() {
        GameContext.stopSound();
        // Graphics of the off-screen buffer that flushGraphics copies to the display; it is shared
        // through screenGraphics for scene and text drawing.
        screenGraphics = this.getGraphics();
        // Fonts and the shared panel, cursor and arrow sprites must exist before resetStackTo(1)
        // enters the first scene.
        init();
        this.resetStackTo(1);
        while (this.running) {
            long start = System.currentTimeMillis();
            synchronized (keyBits) {
                // The frame reads one snapshot of the keys: previousKeys is what the last frame held
                // (less what was pressed again since), currentKeys what is held now. A key the last
                // frame cleared from currentKeys stays off until it is pressed again; a key let go
                // since the last frame still counts in this one.
                heldKeys &= currentKeys | freshKeys;
                previousKeys = currentKeys & ~freshKeys;
                currentKeys = heldKeys;
                // A key pressed and released within one frame is still seen: freshKeys keeps its
                // bit in currentKeys for this frame, and only then does releasedKeys drop it from
                // heldKeys.
                heldKeys &= ~releasedKeys;
                releasedKeys = freshKeys = 0;
            }
            hasClip = false;
            this.paintScene();
            // Scene logic runs after the background is painted, so anything it draws directly
            // stays on top of it.
            this.update(this.sceneStack[this.stackDepth]);
            ScreenManager.updateMusic(0);
            Sprite.drawAll(null, false);
            isDirty = true;
            // Scene code and drawText can leave a narrower clip; reset it so the sprite passes
            // cover the whole screen.
            screenGraphics.setClip(0, 0, 240, 320);
            Sprite.drawAll(screenGraphics, true);
            Sprite.drawAll(screenGraphics, false);
            ScreenManager.paintStatusBar(screenGraphics);
            this.flushGraphics();
            ++frameCount;
            ++frameCount2;
            // Frames are paced to 60 ms, or 10 ms on the loading scene 84. A frame that took 25 ms
            // sleeps 35 ms; an overrun still sleeps 1 ms so the event thread can run.
            long wait = (this.sceneStack[this.stackDepth] == 84 ? 10 : 60) - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 1 ? wait : 1);
            } catch (InterruptedException ex) {
            }
        }
        this.stopSound();
        // pendingUrl holds an application property key, not a URL; its value is handed to
        // platformRequest after sound stops and before the MIDlet is destroyed.
        if (ScreenManager.pendingUrl != null) {
            try {
                GameContext.midlet.platformRequest(GameContext.midlet.getAppProperty(ScreenManager.pendingUrl));
            } catch (Exception ex) {
            }
        }
        GameContext.midlet.destroyApp(true);
    }

    private static void init() {
        soundEnabled = playbackOn = GameSettings.soundEnabled;
        // The counter of plays left, kept by GameSettings, is copied into ScreenManager.coins as a
        // byte.
        ScreenManager.coins = (byte) GameSettings.getSavedValue();
        dataBuffer = readFile("/BELLEREN/data");
        for (int f = 0; f < 2; ++f) {
            loadSpriteRecord(FONT_SPRITES[f]);
            // Offset 9 * id + 4 in a sprite record holds its image id; the image was retained and
            // loaded by loadSpriteRecord just above.
            fontImages[f] = getImage(readInt(dataBuffer, 9 * FONT_SPRITES[f] + 4));
        }
        panel = new Sprite();
        panel.reset(60, 0, 0, 240, 100, -99, 1, 1, true);
        cursor = new Sprite();
        cursor.reset(41, 0, 0, -99, -99, -99, 3, 1, true);
        upArrow = arrow(0);
        downArrow = arrow(1);
        setGuideColours(ghostColour);
    }

    private static Sprite arrow(int animation) {
        // Every arrow comes from sheet 122 with image 247 and differs only by animation.
        // removeFromList keeps it off screen until a scene adds it.
        Sprite s = new Sprite(122, 247, -1, 0, false, 0);
        s.setAnimation(animation);
        s.setDepthAndLayer(7, 2);
        s.removeFromList();
        return s;
    }

    // ---------------------------------------------------------------- keys

    protected void keyPressed(int keyCode) {
        synchronized (keyBits) {
            heldKeys |= keyBit(keyCode);
            freshKeys |= keyBit(keyCode);
            // Clearing the released bit means a release followed by a new press in the same frame
            // leaves the key held.
            releasedKeys &= ~keyBit(keyCode);
        }
    }

    protected void keyReleased(int keyCode) {
        synchronized (keyBits) {
            // Only marks the release; run drops the key from heldKeys after the current frame has
            // seen it.
            releasedKeys |= keyBit(keyCode);
        }
    }

    protected void hideNotify() {
        this.pauseRequested = true;
    }

    /** Key bits: [0] star, [1] hash, [2..5] up, down, left, right, [6] select (fire, 5, right soft key), [7] back (left soft key). */
    static int keyBit(int keyCode) {
        // '*' (42) and '#' (35) map to bits 0 and 1; the digits '2', '8', '4', '6' (50, 56, 52,
        // 54) double the direction keys and '5' (53) means select. Codes not listed return 0 and
        // set no bit.
        switch (keyCode) {
            case 42:
                return keyBits[0];
            case 35:
                return keyBits[1];
            case -1:
            case 50:
                return keyBits[2];
            case -2:
            case 56:
                return keyBits[3];
            case -3:
            case 52:
                return keyBits[4];
            case -4:
            case 54:
                return keyBits[5];
            case -5:
            case 53:
            case -7:
                return keyBits[6];
            case -6:
                return keyBits[7];
            default:
                return 0;
        }
    }

    private static boolean isHeld(int key) {
        // Reads the frame snapshot, so the result stays the same for the whole frame even while
        // keys change on the event thread.
        return (currentKeys & key) != 0;
    }

    // ---------------------------------------------------------------- scenes

    void pushScreen(int scene) {
        // The old scene stays below on the stack; popScreen later calls enter on it again, so
        // enter code must cope with being run more than once for the same visit, as enterTable
        // does through frameStarted.
        this.leave(this.sceneStack[this.stackDepth]);
        this.sceneStack[++this.stackDepth] = scene;
        this.enter(scene);
    }

    /**
     * At depth 0, this leaves and re-enters the same bottom scene.
     */
    void popScreen() {
        this.leave(this.sceneStack[this.stackDepth]);
        if (this.stackDepth > 0) {
            --this.stackDepth;
        }
        this.enter(this.sceneStack[this.stackDepth]);
    }

    /** Replaces the current scene; going back to the scene below pops to it. */
    void replaceScreen(int scene) {
        // For example, with the stack [89, 26], replaceScreen(89) pops back to 89 instead of
        // making [89, 89].
        if (this.stackDepth > 0 && this.sceneStack[this.stackDepth - 1] == scene) {
            this.popScreen();
            return;
        }
        this.leave(this.sceneStack[this.stackDepth]);
        this.sceneStack[this.stackDepth] = scene;
        this.enter(scene);
    }

    void resetStackTo(int scene) {
        this.leave(this.sceneStack[this.stackDepth]);
        this.stackDepth = 0;
        this.sceneStack[0] = scene;
        this.enter(scene);
    }

    private void enter(int scene) {
        switch (scene) {
            case 1:
                ScreenManager.enterMainMenu();
                break;
            case 84:
                ScreenManager.startWaiting();
                if (ScreenManager.currentMode == 8) {
                    ScreenManager.showLoadingText();
                }
                break;
            case 89:
                // The pointer is made once and kept across visits to the menu; later visits reuse
                // it.
                if (menuPointer == null) {
                    menuPointer = arrow(2);
                    menuPointer.setDepthAndLayer(8, 2);
                    menuPointer.removeFromList();
                    menuPointer.posY = 250;
                }
                break;
            case 91:
                ScreenManager.buildOptions();
                break;
            case 29:
            case 87:
                ScreenManager.enterLanguages();
                break;
            case 93:
                ScreenManager.enterCredits();
                break;
            case 28:
                ScreenManager.returnScreen = 89;
                ScreenManager.enterHelp();
                break;
            case 26:
                enterSlots();
                break;
            case 52:
                this.enterVersus();
                break;
            case 63:
                this.enterTable();
                break;
            case 74:
                ScreenManager.onPauseKey(74);
                ScreenManager.setMenu(320, 321, 3, 0, 0);
                setStatusLabels(429, 430);
                break;
            case 66:
                ScreenManager.enterPotted();
                // After a finished frame, menu item 4 shows text 330 when the player (side 0) won
                // and text 331 otherwise.
                if (gameOver) {
                    setMenuItemText(ScreenManager.menuItems[4], ScreenManager.getText(winner == 0 ? 330 : 331));
                }
                break;
            case 200:
                ScreenManager.titleKey = -1;
                // The no-plays-left message is wrapped to 200 pixels and shown as a centred label;
                // leave(200) frees its text slot.
                ScreenManager.labelSprite = allocMenuItem(wrapText(ScreenManager.getText(340), 200));
                ScreenManager.labelSprite.reset(39, 120, 120, -99, -99, 1, 6, 2, false);
                ScreenManager.labelSprite.addToList();
                setStatusLabels(429, 430);
                break;
            default:
                break;
        }
    }

    private void leave(int scene) {
        switch (scene) {
            case 89:
                ScreenManager.closeMenu();
                if (menuOverlay != null) {
                    menuOverlay.removeFromList();
                }
                break;
            case 91:
                ScreenManager.leaveOptions();
                break;
            case 29:
            case 87:
                clearButtons();
                break;
            case 93:
                ScreenManager.leaveCredits();
                break;
            case 28:
                ScreenManager.leaveHelp();
                clearButtons();
                break;
            case 26:
                leaveSlots();
                break;
            case 52:
                // Takes off the two character sprites and name labels that enterVersus added; the
                // sprites themselves stay in characterSprites for reuse.
                for (int i = 0; i < 2; ++i) {
                    characterSprites[characters[i]].removeFromList();
                    nameLabels[i].removeFromList();
                }
                break;
            case 63:
                hideTable();
                break;
            case 74:
                ScreenManager.onPauseKey(0);
                clearButtons();
                break;
            case 66:
                ScreenManager.leavePotted();
                break;
            case 200:
                ScreenManager.labelSprite.removeFromList();
                releaseMenuItem(ScreenManager.labelSprite);
                ScreenManager.labelSprite = null;
                break;
            default:
                break;
        }
        // These resets run for every scene left, so the next scene starts with no soft-key labels,
        // no side panels and panel style 0.
        setStatusLabels(-1, -1);
        ScreenManager.leftPanelWidth = ScreenManager.rightPanelWidth = 0;
        panelStyle = 0;
    }

    private void update(int scene) {
        switch (scene) {
            case 84:
                ScreenManager.tickLoading();
                break;
            case 89:
                ScreenManager.updateMenu(true);
                break;
            case 91:
                ScreenManager.onOptionInput(true);
                break;
            case 29:
            case 87:
                ScreenManager.onLanguageInput(true);
                break;
            case 93:
                ScreenManager.scrollCredits();
                break;
            case 28:
                ScreenManager.onPagerInput(true);
                break;
            case 83:
                ScreenManager.stepPath(true);
                break;
            case 26:
                this.updateSlots();
                break;
            case 52:
                // Once the intro animation reaches step 8, the intro replaces itself with the
                // table, so backing out of the table does not return to the intro.
                if (ScreenManager.transitionStep >= 8) {
                    this.replaceScreen(63);
                }
                break;
            case 63:
                this.updateGame();
                break;
            case 74:
                this.moveSelection(false, true);
                // Pause menu: back, or select on row 0, resumes the table underneath; select on
                // row 1 opens options on top; select on any other row goes to the main menu.
                if (ScreenManager.isPressed(keyBits[7]) || ScreenManager.isPressed(keyBits[6]) && cursorRow == 0) {
                    this.popScreen();
                } else if (ScreenManager.isPressed(keyBits[6]) && cursorRow == 1) {
                    this.pushScreen(91);
                } else if (ScreenManager.isPressed(keyBits[6])) {
                    ScreenManager.enterMainMenu();
                }
                break;
            case 66:
                ScreenManager.onPottedInput();
                break;
            case 200:
                if (ScreenManager.isPressed(keyBits[6])) {
                    // Stores the key of the full-version link and ends the loop; the tail of run
                    // opens it.
                    ScreenManager.pendingUrl = ScreenManager.fullVersionUrlKey;
                    this.running = false;
                } else if (ScreenManager.isPressed(keyBits[7])) {
                    this.resetStackTo(89);
                }
                break;
            default:
                break;
        }
    }

    /** Paints the background of the current scene (only inside clipRect while hasClip is set). */
    void paintScene() {
        Graphics g = screenGraphics;
        if (hasClip) {
            g.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
        } else {
            g.setClip(0, 0, 240, 320);
        }
        switch (this.sceneStack[this.stackDepth]) {
            case 84:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                ScreenManager.paintLoading(g);
                break;
            case 89:
                // The main-menu background draws only once image 41 has been loaded; anchor 20 is
                // TOP | LEFT.
                if (getImage(41) != null) {
                    g.drawImage(getImage(41), 0, 0, 20);
                }
                break;
            case 52:
                g.setColor(0);
                g.fillRect(0, 0, 240, 320);
                ScreenManager.paintTransition(g);
                break;
            case 63:
                paintTable(g);
                break;
            default:
                ScreenManager.paintTitle(g);
                break;
        }
    }

    /** Repaints the background now, so what the caller draws next stays on top. */
    void setNeedsRedraw(boolean redraw) {
        // Used by scenes that draw straight to screenGraphics, so the background goes down first.
        if (redraw) {
            this.paintScene();
            isDirty = true;
        }
    }

    /** Moves the menu cursor over the listLength items of the list (up/down, or left/right when horizontal). */
    void moveSelection(boolean horizontal, boolean wrap) {
        // Example with listLength 3 and wrap set: up on row 0 gives -1 and moves to row 2; without
        // wrap it stays at 0. Sound 17 plays only when the row actually changed.
        int previous = cursorRow;
        if (ScreenManager.isPressed(keyBits[horizontal ? 4 : 2])) {
            --cursorRow;
        }
        if (ScreenManager.isPressed(keyBits[horizontal ? 5 : 3])) {
            ++cursorRow;
        }
        if (cursorRow < 0) {
            cursorRow = wrap ? listLength - 1 : 0;
        }
        if (cursorRow >= listLength) {
            cursorRow = wrap ? 0 : listLength - 1;
        }
        if (cursorRow != previous) {
            this.playSound(17, true);
        }
        // The cursor follows the row's label sprite when there is one; rows without a sprite keep
        // the cursor where it was.
        if (buttonItems[cursorRow] != null) {
            cursor.posX = buttonItems[cursorRow].posX;
            cursor.posY = buttonItems[cursorRow].posY + 1;
        }
    }

    // ---------------------------------------------------------------- resources

    static void retain(int id) {
        // Ids outside 0..399 are ignored, so a negative id from a record (no resource) is a no-op.
        if (id >= 0 && id < RESOURCES) {
            ++refCounts[id];
        }
    }

    static void release(int id) {
        // The count never drops below zero; the bytes stay in memory until the next preload sees
        // the count at zero.
        if (id >= 0 && id < RESOURCES && refCounts[id] > 0) {
            --refCounts[id];
        }
    }

    /** Loads what is retained and not loaded, drops what nothing retains (id -1: every resource). */
    static void preload(int id) {
        // Example: after retain(5) and retain(7), preload(-1) loads r5 and r7; after release(5),
        // the next preload(-1) drops the bytes and decoded image of r5. preload(7) checks only id
        // 7.
        for (int i = 0; i < RESOURCES; ++i) {
            if (id != -1 && id != i) {
                continue;
            }
            if (refCounts[i] > 0 && resources[i] == null) {
                resources[i] = readFile("/BELLEREN/r" + i);
            } else if (refCounts[i] == 0 && resources[i] != null) {
                resources[i] = null;
                images[i] = null;
            }
        }
    }

    static Image getImage(int id) {
        if (id < 0 || id >= RESOURCES || resources[id] == null) {
            return null;
        }
        // Decoding happens once per resource and is cached until preload drops the bytes. A failed
        // decode is not cached, so every later call tries again and returns null.
        if (images[id] == null) {
            try {
                images[id] = Image.createImage(resources[id], 0, resources[id].length);
            } catch (Exception ex) {
                return null;
            }
        }
        return images[id];
    }

    /** The raw bytes of a loaded resource (sprite sheets). */
    static byte[] getBytes(int id) {
        return id >= 0 && id < RESOURCES ? resources[id] : null;
    }

    static byte[] readFile(String name) {
        try {
            InputStream in = GameCanvas2.class.getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            // Reads in 1 KB chunks until read returns 0 or -1; a missing resource or any exception
            // gives null instead of a partial result.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception ex) {
            return null;
        }
    }

    static int readInt(byte[] data, int offset) {
        // Big-endian and signed: the first byte is not masked, so bytes FF FF FF FF give -1, which
        // loadSpriteRecord takes as no sheet.
        return (data[offset] << 24) | ((data[offset + 1] & 0xFF) << 16) | ((data[offset + 2] & 0xFF) << 8) | (data[offset + 3] & 0xFF);
    }

    static int readShort(byte[] data, int offset) {
        // Unsigned 0..65535; parseRecord casts the result to short to get signed board
        // coordinates.
        return ((data[offset] & 0xFF) << 8) | (data[offset + 1] & 0xFF);
    }

    /**
     * Sprite id n is record n of dataBuffer (9 bytes: sheet id, image id, unused): loads both and
     * parses the sheet. Records 98-107 are the ten characters.
     */
    void loadSpriteById(int id) {
        if (id >= 98 && id < 108) {
            loadCharacter(id - 98);
            return;
        }
        loadSpriteRecord(id);
    }

    private static void loadSpriteRecord(int id) {
        // A negative sheet id means the record has nothing to load, so neither id is retained.
        int sheet = readInt(dataBuffer, 9 * id);
        if (sheet < 0) {
            return;
        }
        retain(sheet);
        retain(readInt(dataBuffer, 9 * id + 4));
        // Loads everything retained and not yet loaded, and drops anything no longer retained,
        // before the sheet bytes are parsed.
        preload(-1);
        SpriteSheet.getOrLoad(getBytes(sheet));
    }

    /**
     * Drops the counts only; the bytes go away at the next preload call.
     */
    static void releaseSpriteById(int id) {
        if (id >= 98 && id < 108) {
            ScreenManager.releaseCharacter(id - 98);
            return;
        }
        release(readInt(dataBuffer, 9 * id));
        release(readInt(dataBuffer, 9 * id + 4));
    }

    /** Makes the sprite of character s (characterSprites[s]) from its record 98 + s. */
    static void loadCharacter(int s) {
        // Each character sprite is made once and then kept, even after it leaves the lists.
        if (characterSprites[s] == null) {
            characterSprites[s] = new Sprite(readInt(dataBuffer, 9 * (98 + s)), readInt(dataBuffer, 9 * (98 + s) + 4), -1, 0, false, 0);
        }
    }

    /** Record set n: its first byte is the count of its records. */
    static int countRecords(int set) {
        // The set file is read on first use and kept for the rest of the run.
        if (recordSets[set] == null) {
            recordSets[set] = readFile("/BELLEREN/set" + set);
        }
        return recordSets[set][0] & 0xFF;
    }

    /** Set 0: the balls (kind, x, y in pixels, 5 bytes); set 1: the pockets (x, y, 4 bytes). */
    static void parseRecord(int set, int i) {
        byte[] data = recordSets[set];
        if (set == 0) {
            int at = 1 + 5 * i;
            int kind = data[at] & 0xFF;
            // Coordinates are read as signed 16-bit pixels and shifted into 14-bit fixed point:
            // bytes 00 4A give 74, stored as 74 << 14. The kind byte picks the slot, so records
            // may come in any order.
            bodies[kind] = new Actor(kind, (short) readShort(data, at + 1) << 14, (short) readShort(data, at + 3) << 14);
        } else {
            int at = 1 + 4 * i;
            // Pocket actors get type ids 16 and up, so they never share a type id with a ball.
            loadedPockets[i] = pockets[i] = new Actor(16 + i, (short) readShort(data, at) << 14, (short) readShort(data, at + 2) << 14);
        }
    }

    /** Fresh tables for the records of the next load. */
    static void initTables() {
        bodies = new Actor[16];
        loadedPockets = new Actor[6];
    }

    /** No frame in play: the next table starts a new one. */
    static void useDefaultTable() {
        frameStarted = false;
        gameOver = false;
        chapter = 0;
    }

    /** Leaves the game's objects: sprites off the lists, the potted rows and the pause icon gone. */
    static void releaseResources() {
        // Clears the table sprites before the potted-ball grid, and frees the name labels' text
        // slots so other labels can reuse them.
        hideTable();
        ScreenManager.hidePause();
        ScreenManager.clearGrid();
        for (int i = 0; i < 2; ++i) {
            if (nameLabels[i] != null) {
                nameLabels[i].removeFromList();
                releaseMenuItem(nameLabels[i]);
                nameLabels[i] = null;
            }
        }
        // The next visit to the table starts a new frame instead of resuming the old one.
        frameStarted = false;
    }

    /** Dims the screen while the game is left. */
    static void paintOverlay() {
        screenGraphics.setClip(0, 0, 240, 320);
        // Half-alpha black over the whole screen, flushed at once instead of waiting for the next
        // frame.
        ScreenManager.fillBand(screenGraphics, 0, 0, 240, 320, 0x80000000);
        GameContext.engine.flushGraphics();
    }

    // ---------------------------------------------------------------- text

    private static SpriteSheet font() {
        int id = FONT_SPRITES[currentFont];
        // Null when the font's sheet id is beyond the cache; every text helper checks for this and
        // then draws or measures nothing.
        return id < SpriteSheet.cache.length ? SpriteSheet.cache[id] : null;
    }

    private static int glyph(SpriteSheet font, char c) {
        // Glyphs start at the space character: 'A' (65) is module 33. Characters outside the
        // sheet's modules are drawn as '?'.
        int m = c - 32;
        return m >= 0 && m < font.moduleCount ? m : '?' - 32;
    }

    private static boolean isBreak(char c) {
        return c == '|' || c == '\u007f';
    }

    static void setFontIndex(int index) {
        currentFont = index;
    }

    static void resetMetrics() {
        lineHeight = 17;
    }

    /** Draws text in the bitmap font, top-left at (x, y); '|' and '\u007f' start a new line; style 0..2 picks the colour. */
    static void drawText(Graphics g, String s, int x, int y, int style) {
        SpriteSheet font = font();
        Image img = fontImages[currentFont];
        if (s == null || font == null || img == null) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        // The font image holds three colour bands of equal height, stacked; for an image 60 pixels
        // high, styles 0, 1 and 2 start at y offsets 0, 20 and 40.
        int band = img.getHeight() / 3 * (style % 3);
        int cx = x;
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            if (isBreak(c)) {
                cx = x;
                y += lineHeight;
                continue;
            }
            int m = glyph(font, c);
            int w = font.modules[m * 3 + 1] & 0xFF;
            // A glyph's module entry is 3 bytes, with the width at +1 and the height at +2; its
            // position entry is 4 bytes, the x and y as 16-bit values. Anchor 20 is TOP | LEFT.
            g.drawRegion(img, readShort(font.modulePositions, m << 2), readShort(font.modulePositions, (m << 2) + 2) + band, w, font.modules[m * 3 + 2] & 0xFF, 0, cx, y, 20);
            cx += w;
        }
    }

    /** Each line centred on x. */
    static void drawTokens(Graphics g, String s, int x, int y, int style) {
        drawLines(g, s, x, y, style, 1, 0);
    }

    static void drawCentered(Graphics g, String s, int x, int y, int style) {
        drawLines(g, s, x, y, style, 1, 0);
    }

    /** Line by line, lineHeight + spacing apart, centred on x when align is 1, else from x. */
    static void drawLines(Graphics g, String s, int x, int y, int style, int align, int spacing) {
        int start = 0;
        // The loop runs to s.length() inclusive, so the last line is drawn even without a trailing
        // break. "AB|C" at y draws "AB", then "C" at y + lineHeight + spacing.
        for (int i = 0; i <= s.length(); ++i) {
            if (i == s.length() || isBreak(s.charAt(i))) {
                String line = s.substring(start, i);
                drawText(g, line, align == 1 ? x - textWidth(line) / 2 : x, y, style);
                y += lineHeight + spacing;
                start = i + 1;
            }
        }
    }

    static int textWidth(String s) {
        SpriteSheet font = font();
        if (s == null || font == null) {
            return 0;
        }
        int w = 0;
        for (int i = 0; i < s.length(); ++i) {
            // Break characters add no width, so for text with several lines this is the sum of all
            // lines; maxLineWidth gives the widest single line.
            if (!isBreak(s.charAt(i))) {
                w += font.modules[glyph(font, s.charAt(i)) * 3 + 1] & 0xFF;
            }
        }
        return w;
    }

    static int countLines(String s) {
        int n = 1;
        for (int i = 0; i < s.length(); ++i) {
            if (isBreak(s.charAt(i))) {
                ++n;
            }
        }
        return n;
    }

    static int maxLineWidth(String s) {
        int max = 0;
        int start = 0;
        for (int i = 0; i <= s.length(); ++i) {
            if (i == s.length() || isBreak(s.charAt(i))) {
                max = Math.max(max, textWidth(s.substring(start, i)));
                start = i + 1;
            }
        }
        return max;
    }

    /** Breaks the text with '|' between words so that no line is wider than width. */
    static String wrapText(String s, int width) {
        StringBuffer out = new StringBuffer();
        int lineWidth = 0;
        int i = 0;
        // A space is taken one character at a time; any other run stops at a space or a break.
        // Spaces at the start of a line are dropped.
        while (i < s.length()) {
            char c = s.charAt(i);
            if (isBreak(c)) {
                out.append(c);
                lineWidth = 0;
                ++i;
                continue;
            }
            int end = i + 1;
            while (c != ' ' && end < s.length() && s.charAt(end) != ' ' && !isBreak(s.charAt(end))) {
                ++end;
            }
            String word = s.substring(i, end);
            int w = textWidth(word);
            if (c == ' ') {
                if (lineWidth > 0) {
                    out.append(' ');
                    lineWidth += w;
                }
            } else {
                // A word that does not fit starts a new line, after the trailing space is removed.
                // For width 50 and words of 30 pixels, "aa bb" becomes "aa|bb". A lone word wider
                // than width still goes on one line.
                if (lineWidth > 0 && lineWidth + w > width) {
                    if (out.charAt(out.length() - 1) == ' ') {
                        out.setLength(out.length() - 1);
                    }
                    out.append('|');
                    lineWidth = 0;
                }
                out.append(word);
                lineWidth += w;
            }
            i = end;
        }
        return out.toString();
    }

    static String replaceFirst(String s, String what, String with) {
        int at = s.indexOf(what);
        if (at < 0) {
            return s;
        }
        return new StringBuffer().append(s.substring(0, at)).append(with).append(s.substring(at + what.length())).toString();
    }

    /** A text label: takes a free slot of messages, its index in the sprite's animation. */
    static Sprite allocMenuItem(String s) {
        // The slot index becomes the sprite's animation value, which is how releaseMenuItem,
        // setMenuItemText and getMenuItemText find the text again. With all 96 slots taken this
        // throws.
        for (int i = 0; i < messages.length; ++i) {
            if (!messageUsed[i]) {
                messageUsed[i] = true;
                messages[i] = s;
                Sprite label = new Sprite();
                label.reset(39, 0, 0, 0, i, 0, 6, 2, false);
                return label;
            }
        }
        throw new IllegalStateException("no free text slot");
    }

    static void releaseMenuItem(Sprite label) {
        if (label != null) {
            // Frees whatever slot the label's animation names, so a label must not have its
            // animation changed between alloc and release.
            messageUsed[label.animation] = false;
            messages[label.animation] = null;
        }
    }

    static void setMenuItemText(Sprite label, String s) {
        messages[label.animation] = s;
    }

    static String getMenuItemText(Sprite label) {
        return messages[label.animation];
    }

    // ---------------------------------------------------------------- panels and layout

    static int scaleColor(int rgb, int alpha) {
        // Scales each channel by alpha / 255: 0xFF8000 with alpha 128 gives 0x80, 0x40 and 0x00,
        // so 0x804000.
        return ((rgb >> 16 & 0xFF) * alpha / 255 << 16) | ((rgb >> 8 & 0xFF) * alpha / 255 << 8) | (rgb & 0xFF) * alpha / 255;
    }

    static void drawPanel(Graphics g, int x, int y, int w, int h, int rgb, int argb) {
        ScreenManager.fillBand(g, x, y, w, h, argb);
        g.setColor(rgb);
        // w - 1 and h - 1 keep the outline inside the w by h area that was filled.
        g.drawRect(x, y, w - 1, h - 1);
    }

    static void drawFrame(Graphics g, int x, int y, int w, int h, int argb) {
        g.setColor(argb & 0xFFFFFF);
        g.drawRect(x, y, w - 1, h - 1);
    }

    /** Draws the pattern's (length, colour) pairs along the line, once or repeated. */
    static void drawGradientLine(Graphics g, int x0, int y0, int x1, int y1, int[] pattern, boolean once) {
        int length = Actor.length(x1 - x0, y1 - y0);
        if (length == 0) {
            return;
        }
        int at = 0;
        int p = 0;
        // Pairs of (length, colour) are laid end to end along the line. With pattern {4, c1, 2,
        // c2} and length 10 the runs are 0-3 in c1, 4-5 in c2, then 6-9 in c1 again, unless once
        // stops after the pattern ends.
        while (at < length) {
            if (p >= pattern.length) {
                if (once) {
                    return;
                }
                p = 0;
            }
            int end = Math.min(at + pattern[p], length);
            if (end > at) {
                g.setColor(pattern[p + 1]);
                // Each run is drawn from its start to its last pixel (end - 1), so runs meet
                // without overlapping.
                g.drawLine(x0 + (x1 - x0) * at / length, y0 + (y1 - y0) * at / length, x0 + (x1 - x0) * (end - 1) / length, y0 + (y1 - y0) * (end - 1) / length);
            }
            at = end;
            p += 2;
        }
    }

    /** The names of both players along the bottom, the one to play in the highlight colour, each with a dot of its group. */
    static void drawPlayerPanel(Graphics g, int x, int y) {
        for (int side = 0; side < 2; ++side) {
            String name = playerNames[side];
            // The left name starts 16 pixels in, and the right name ends 16 pixels short of the
            // 240-pixel width, leaving room for the group dots.
            int nx = side == 0 ? x + 16 : x + 224 - textWidth(name);
            drawText(g, name, nx, y, side == activeSide ? 2 : 0);
            if (groups[side] >= 0) {
                // With ballStyle 1 the dot takes colour 1 for group 0 and 3 for group 1; otherwise
                // both use colour 1, and group 1 gets a white bar across it to mark stripes.
                g.setColor(BALL_COLOURS[ballStyle == 1 ? 1 + 2 * groups[side] : 1]);
                g.fillArc(side == 0 ? x + 4 : x + 228, y + 3, 8, 8, 0, 360);
                if (groups[side] == 1 && ballStyle != 1) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(side == 0 ? x + 4 : x + 228, y + 6, 8, 2);
                }
            }
        }
    }

    static void drawCounter(Graphics g, int value) {
        drawText(g, Integer.toString(value), 4, 4, 0);
    }

    static void setStatusLabels(int left, int right) {
        leftLabel = left;
        rightLabel = right;
    }

    /** The panel for a list of rows; the screen's title is the text after the list's when showTitle is set. */
    static void layoutHeader(int rows, int firstText, boolean showTitle, boolean addPanel) {
        int height = rows * 19;
        // 19 pixels per row, centred in the 277 pixels below the 24-pixel top: 4 rows give height
        // 76 and y = 24 + (201 >> 1) = 124.
        panel.reset(60, 20, 24 + (277 - height >> 1), 200, height, -99, 1, 1, panel.hidden);
        if (addPanel) {
            panel.addToList();
        }
        ScreenManager.titleKey = showTitle ? firstText + rows - 1 : -1;
    }

    /** The rows - 1 texts from firstText as a list in the panel, the cursor on `selected` (or the first). */
    static void layoutButtons(int rows, int firstText, boolean centred, boolean hidden, int selected) {
        // Reads panel.posX and posY, so the panel must already be laid out, as layoutHeader does.
        clearButtons();
        panel.addToList();
        for (int i = 0; i < rows - 1; ++i) {
            buttonItems[i] = allocMenuItem(ScreenManager.getText(firstText + i));
            // Row i shows text firstText + i, 19 pixels below the row above, starting 10 pixels
            // inside the panel; centred rows sit at x 120.
            buttonItems[i].reset(39, centred ? 120 : panel.posX + 20, panel.posY + 10 + 19 * i, -99, -99, centred ? 1 : 0, 6, 2, hidden);
            buttonItems[i].addToList();
        }
        buttonCount = listLength = rows - 1;
        // selected must be below rows - 1, since the cursor is placed on that row's label sprite.
        cursorRow = selected < 0 ? 0 : selected;
        cursor.posX = 0;
        cursor.posY = buttonItems[cursorRow].posY + 1;
        cursor.hidden = hidden;
        cursor.addToList();
    }

    /** A tall panel from `top` under the top bar for a title and a page of text. */
    static void layoutPair(int rows, int titleText, boolean addPanel, int top, int selected) {
        // 22 pixels per row, 220 pixels wide from x 10, starting top pixels under the 24-pixel
        // bar.
        panel.reset(60, 10, 24 + top, 220, rows * 22, -99, 1, 1, panel.hidden);
        if (addPanel) {
            panel.addToList();
        }
        ScreenManager.titleKey = titleText;
    }

    static void clearButtons() {
        // Frees each label's text slot as well, so repeated layouts do not use up the 96 message
        // slots.
        for (int i = 0; i < buttonCount; ++i) {
            if (buttonItems[i] != null) {
                buttonItems[i].removeFromList();
                releaseMenuItem(buttonItems[i]);
                buttonItems[i] = null;
            }
        }
        buttonCount = 0;
        hasOverlay = false;
        cursor.removeFromList();
        panel.removeFromList();
    }

    /** The main menu's box behind the carousel (drawn by ScreenManager.paintOverlay). */
    static void createOverlay() {
        // The overlay sprite is made once and added again on each call; leave(89) takes it off.
        if (menuOverlay == null) {
            menuOverlay = new Sprite();
            menuOverlay.reset(1030, 0, 0, -99, -99, -99, 0, 1, false);
        }
        menuOverlay.addToList();
    }

    // ---------------------------------------------------------------- trigonometry (256 = full turn, 16384 = 1.0)

    static int fixedSin(int angle) {
        // & 255 wraps any angle into one turn, negatives included: -1 reads entry 255.
        return sines[angle & 255];
    }

    static int fixedCos(int angle) {
        // Cosine is sine a quarter turn (64 steps) ahead; + binds tighter than &, so this is
        // (angle + 64) & 255.
        return sines[angle + 64 & 255];
    }

    /** The angle (0..255) of the vector (x, y). */
    static int fixedAtan2(int y, int x) {
        // Tries all 256 angles and keeps the one whose unit vector has the largest dot product
        // with (x, y): (0, 16384) gives 64. For (0, 0) every dot is 0 and the first angle, 0,
        // wins.
        int best = 0;
        long bestDot = Long.MIN_VALUE;
        for (int a = 0; a < 256; ++a) {
            long dot = (long) x * fixedCos(a) + (long) y * fixedSin(a);
            if (dot > bestDot) {
                bestDot = dot;
                best = a;
            }
        }
        return best;
    }

    static void setVectorComponents(int[] v, int x, int y) {
        v[0] = x;
        v[1] = y;
    }

    /** Colours of the aim guide: the ghost ball's fill, white for the cue ball's path, each ball's own colour. */
    static void setGuideColours(int colour) {
        ghostColour = colour;
        for (int i = 0; i < 16; ++i) {
            // Kinds 9..15 reuse the colours of 1..7, so a striped ball's guide matches its solid
            // partner's colour.
            guideColours[i] = BALL_COLOURS[i < 9 ? i : i - 8];
        }
    }

    // ---------------------------------------------------------------- sound

    void playSound(int id, boolean restart) {
        if (!soundEnabled) {
            return;
        }
        try {
            InputStream in = GameCanvas2.class.getResourceAsStream("/BELLEREN/snd" + id);
            if (in == null) {
                return;
            }
            // Each sound is a MIDI resource /BELLEREN/snd<id>; a missing file or any player error
            // leaves the current sounds as they are.
            Player p = Manager.createPlayer(in, "audio/midi");
            // Music (ids up to 6) replaces any music and effect and loops forever (-1); other ids
            // replace only the previous effect.
            if (id <= 6) {
                this.stopSound();
                p.setLoopCount(-1);
                this.music = p;
                this.musicId = id;
            } else {
                if (this.effect != null) {
                    this.effect.close();
                }
                this.effect = p;
            }
            p.start();
        } catch (Exception ex) {
        }
    }

    void stopSound() {
        try {
            if (this.music != null) {
                this.music.close();
            }
            if (this.effect != null) {
                this.effect.close();
            }
        } catch (Exception ex) {
        }
        // Cleared even when close threw, so later calls do not reuse a closed player.
        this.music = this.effect = null;
    }

    protected void showNotify() {
        if (this.music != null) {
            // Notes the music to resume; the canvas itself does not restart the player here.
            resumeTarget = this.musicId;
        }
    }

    // ---------------------------------------------------------------- saving (record store BELLEREN: 1 options, 2-4 slots)

    private static void writeRecord(int id, int[] values) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            for (int i = 0; i < values.length; ++i) {
                out.writeInt(values[i]);
            }
            RecordStore store = RecordStore.openRecordStore("BELLEREN", true);
            // Record ids start at 1, and setRecord needs an existing id, so missing ids are filled
            // with empty records first: on an empty store, id 3 adds records 1, 2 and 3.
            while (store.getNumRecords() < id) {
                store.addRecord(new byte[0], 0, 0);
            }
            byte[] data = bytes.toByteArray();
            store.setRecord(id, data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    private static int[] readRecord(int id, int count) {
        try {
            RecordStore store = RecordStore.openRecordStore("BELLEREN", true);
            byte[] data = id <= store.getNumRecords() ? store.getRecord(id) : null;
            store.closeRecordStore();
            // A missing or short record gives null, so callers keep their defaults; the values are
            // big-endian 4-byte ints, as writeRecord stores them.
            if (data == null || data.length < count * 4) {
                return null;
            }
            DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
            int[] values = new int[count];
            for (int i = 0; i < count; ++i) {
                values[i] = in.readInt();
            }
            return values;
        } catch (Exception ex) {
            return null;
        }
    }

    /** Saves the language, the options and the chosen career slot. */
    static void saveProgress() {
        // Record 1 holds five ints in this order, the same order loadProgress reads them in.
        writeRecord(1, new int[] {ScreenManager.textSet, soundEnabled ? 1 : 0, aimGuideOn ? 1 : 0, ScreenManager.twoPlayers ? 1 : 0, ScreenManager.selectedSlot});
    }

    void loadProgress() {
        int[] v = readRecord(1, 5);
        if (v != null) {
            ScreenManager.textSet = v[0];
            soundEnabled = playbackOn = v[1] != 0;
            aimGuideOn = v[2] != 0;
            ScreenManager.twoPlayers = v[3] != 0;
            ScreenManager.selectedSlot = v[4];
        }
    }

    void serializeSlot(int slot) {
        // Slots 0..2 are stored as records 2..4, 11 ints each.
        writeRecord(2 + slot, careerSlots[slot]);
    }

    void loadSlot(int slot) {
        int[] v = readRecord(2 + slot, 11);
        if (v != null) {
            careerSlots[slot] = v;
        }
    }

    static boolean isSlotEmpty(int slot) {
        return careerSlots[slot][9] == 0;
    }

    static void resumeSlot(int slot) {
        ScreenManager.selectSlot(slot);
    }

    // ---------------------------------------------------------------- career slots (scene 26)

    private static String slotText(int s) {
        StringBuffer b = new StringBuffer().append(ScreenManager.getText(311 + s)).append(": ");
        if (isSlotEmpty(s)) {
            return b.append(ScreenManager.getText(314)).toString();
        }
        // A used slot reads as slot name, text 315 with the opponent's index from opponentOf, then
        // text 316 with the money in [3].
        return b.append(ScreenManager.getText(315)).append(' ').append(opponentOf(s)).append(", ").append(ScreenManager.getText(316)).append(' ').append(careerSlots[s][3]).toString();
    }

    private static void enterSlots() {
        // setMenu builds the three slot rows; their labels are then moved to x 16 and given the
        // slot texts.
        ScreenManager.setMenu(310, 311, 3, 0, 0);
        ScreenManager.leftPanelWidth = 0;
        ScreenManager.ensureSprites();
        for (int s = 0; s < 3; ++s) {
            buttonItems[s].posX = 16;
            setMenuItemText(buttonItems[s], slotText(s));
            // Where ScreenManager.isUnlocked(26, s) holds, a check sprite is placed at the right
            // end of the row.
            if (ScreenManager.isUnlocked(26, s)) {
                ScreenManager.checkSprites[s].setPosition(224, buttonItems[s].posY + 6);
                ScreenManager.checkSprites[s].addToList();
            }
        }
        cursor.posX = 16;
        ScreenManager.labelSprite = allocMenuItem(null);
        ScreenManager.labelSprite.reset(39, 120, 220, -99, -99, 1, 6, 2, false);
        ScreenManager.labelSprite.addToList();
        ScreenManager.titleSprite = new Sprite();
        ScreenManager.titleSprite.reset(81, 110, 260, 1, -99, ScreenManager.colorPalette2[ScreenManager.shownColour], 6, 2, false);
        ScreenManager.titleSprite.addToList();
        showColour();
        setStatusLabels(429, 430);
    }

    private static void showColour() {
        // Twelve colours in two rows of six: colour 7 gives column 1.
        ScreenManager.pendingX = ScreenManager.shownColour % 6;
        ScreenManager.titleSprite.nextAnimation = ScreenManager.colorPalette2[ScreenManager.shownColour];
        setMenuItemText(ScreenManager.labelSprite, new StringBuffer().append(ScreenManager.getText(317)).append('|').append(ScreenManager.getText(318)).toString());
    }

    private static void leaveSlots() {
        clearButtons();
        ScreenManager.releaseSprites();
        ScreenManager.labelSprite.removeFromList();
        releaseMenuItem(ScreenManager.labelSprite);
        ScreenManager.titleSprite.removeFromList();
        ScreenManager.labelSprite = ScreenManager.titleSprite = null;
    }

    private void updateSlots() {
        this.moveSelection(false, false);
        int s = cursorRow;
        if (ScreenManager.isPressed(keyBits[7])) {
            ScreenManager.enterMainMenu();
        } else if (ScreenManager.isPressed(keyBits[6]) && !ScreenManager.isUnlocked(26, s)) {
            this.playSound(18, true);
            if (isSlotEmpty(s)) {
                ScreenManager.clearSlot(s);
            } else {
                ScreenManager.selectSlot(s);
            }
            this.serializeSlot(s);
            pickOpponent(s);
            this.replaceScreen(52);
        } else if (ScreenManager.isPressed(keyBits[0]) && !isSlotEmpty(s)) {
            // clear: the slot becomes empty
            careerSlots[s] = new int[11];
            this.serializeSlot(s);
            // A cleared slot that was the saved choice (stored as s + 1) resets the choice to 0
            // and saves the options.
            if (ScreenManager.selectedSlot == s + 1) {
                ScreenManager.selectedSlot = 0;
                saveProgress();
            }
            setMenuItemText(buttonItems[s], slotText(s));
        } else if (ScreenManager.isPressed(keyBits[4]) || ScreenManager.isPressed(keyBits[5])) {
            // Adding 11 modulo 12 steps back one: left from colour 0 gives 11, right from 11 gives
            // 0.
            ScreenManager.shownColour = (ScreenManager.shownColour + (ScreenManager.isPressed(keyBits[4]) ? 11 : 1)) % 12;
            showColour();
        } else if (ScreenManager.isPressed(keyBits[1]) && !isSlotEmpty(s) && careerSlots[s][3] >= 20) {
            // buy the shown cue colour for 20
            selectedSlot = s;
            ScreenManager.confirmSlot();
            setMenuItemText(buttonItems[s], slotText(s));
        }
    }

    /** The opponent of a career: every two wins the next character (the player's own is skipped). */
    static int opponentOf(int slot) {
        // Two wins move to the next character, skipping the player's own. With characters[0] = 0
        // and progress 5, half is 2 and the result is 3; progress 17 gives 9, the last character.
        int half = careerSlots[slot][4] >> 1;
        return Math.min(half < characters[0] ? half : half + 1, 9);
    }

    private static void pickOpponent(int slot) {
        characters[1] = opponentOf(slot);
        loadCharacter(characters[1]);
        // The opponent's parity picks the ball set: odd opponents play with ballStyle 1.
        ballStyle = characters[1] & 1;
        for (int i = 0; i < 2; ++i) {
            playerNames[i] = ScreenManager.getText(300 + characters[i]);
            // Name labels keep their text slots across rounds; only the text changes.
            if (nameLabels[i] == null) {
                nameLabels[i] = allocMenuItem(null);
            }
            setMenuItemText(nameLabels[i], playerNames[i]);
        }
    }

    /** Play from the menu (with plays left): uses one play of the front end's counter; a new round starts at the career slots. */
    static void startRound(boolean newRound, boolean versusCpu) {
        // Each round costs one play from the counter kept by GameSettings, and the new value is
        // copied into ScreenManager.coins.
        GameSettings.decrementSavedValue();
        ScreenManager.coins = (byte) GameSettings.getSavedValue();
        characters[0] = 0;
        pickOpponent(selectedSlot);
        sceneAfterLoad = newRound ? 26 : 52;
        frameStarted = false;
        gameOver = false;
    }

    // ---------------------------------------------------------------- versus intro (scene 52)

    private void enterVersus() {
        ScreenManager.transitionStep = ScreenManager.transitionSpeed = ScreenManager.transitionPos = 0;
        for (int i = 0; i < 2; ++i) {
            Sprite who = characterSprites[characters[i]];
            // setFlag(i == 1, 1) sets flag 1 on the second character's sprite only.
            who.setFlag(i == 1, 1);
            who.setDepthAndLayer(5, 2);
            nameLabels[i].reset(39, 0, 0, -99, -99, 0, 6, 2, false);
            nameLabels[i].fontIndex = 1;
            nameLabels[i].addToList();
        }
        this.playSound(18, true);
    }

    // ---------------------------------------------------------------- the table (scene 63)

    private static void paintTable(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (ScreenManager.tileImageA != null && ScreenManager.tileImageB != null) {
            Sprite.drawBorders();
        }
        g.setClip(0, 0, 240, 320);
        if (ScreenManager.tableImage != null) {
            g.drawImage(ScreenManager.tableImage, boardOffsetX, boardOffsetY, 20);
        }
        // The cloth is drawn over the table image, from 19 pixels right and 16 pixels down of the
        // board origin, 110 by 226 pixels.
        g.setColor(0x1E7A3C);
        g.fillRect(boardOffsetX + 19, boardOffsetY + 16, 110, 226);
        g.setColor(0);
        // Pockets are drawn as 14-pixel black circles centred on their actors; board y grows
        // upward, so it is negated for the screen. The loop stops at the first empty pocket slot.
        for (int p = 0; p < 6 && pockets[p] != null; ++p) {
            g.fillArc(boardOffsetX + (pockets[p].x >> 14) - 7, boardOffsetY + (-pockets[p].y >> 14) - 7, 14, 14, 0, 360);
        }
    }

    private void enterTable() {
        // Coming back from the pause or potted scenes re-enters this scene; frameStarted keeps the
        // frame in play instead of racking a new one.
        if (frameStarted) {
            ScreenManager.refreshScene();
            return;
        }
        frameStarted = true;
        this.pauseRequested = false;
        gameOver = false;
        shotRunning = false;
        groups[0] = groups[1] = -1;
        activeSide = 0;
        shotCount = 0;
        initTables();
        for (int set = 0; set < 2; ++set) {
            int count = countRecords(set);
            for (int r = 0; r < count; ++r) {
                parseRecord(set, r);
            }
        }
        ScreenManager.loadGrid();
        for (int k = 0; k < 16; ++k) {
            Actor ball = bodies[k];
            // With ballStyle 1 every ball of group 0 uses sprite record 1 and every ball of group
            // 2 uses record 3; the cue ball and the black, and every ball in the other style, use
            // the record of their own kind.
            int record = ballStyle == 1 && k != 8 && k != 0 ? (k < 8 ? 1 : 3) : k;
            ball.sprite = new Sprite(readInt(dataBuffer, 9 * record), readInt(dataBuffer, 9 * record + 4), -1, 0, false, 0);
            ball.sprite.setDepthAndLayer(3, 1);
            // Links the 16 balls in kind order through next, with null after ball 15.
            ball.next = k < 15 ? bodies[k + 1] : null;
        }
        cueBall = bodies[0];
        // The cue ball's target actor serves as the probe that firstBallOn casts along an aim.
        cueBall.target = new Actor();
        Actor.hitTable = bodies;
        setVectorComponents(aimDir, 0, 16384);
        power = 8192;
        cueSprite = new Sprite();
        cueSprite.reset(24, 0, 0, -99, -99, -99, 4, 2, false);
        powerBar = new Sprite();
        powerBar.reset(27, 216, 60, -99, -99, -99, 4, 2, false);
        aimGuide = new Sprite();
        aimGuide.reset(83, 0, 0, -99, -99, -99, 2, 2, false);
        bubble = new Sprite();
        bubble.reset(77, 190, 30, -99, 1, -99, 8, 2, false);
        playerPanel = new Sprite();
        playerPanel.reset(43, 0, 302, -99, -99, -99, 4, 2, false);
        ScreenManager.buildCorners();
        ScreenManager.lastSide = 0;
        updateHud();
        placeBalls();
    }

    /** Puts the table's sprites back on the lists: the cue, the power bar and the aim guide while someone aims. */
    static void updateHud() {
        playerPanel.addToList();
        // The cue, the power bar and the aim guide show only while a side is aiming; the player
        // panel is added in every case.
        if (shotRunning || gameOver) {
            cueSprite.removeFromList();
            powerBar.removeFromList();
            aimGuide.removeFromList();
        } else {
            cueSprite.addToList();
            powerBar.addToList();
            aimGuide.addToList();
        }
    }

    /** Places each ball's sprite where its actor is on the board; potted balls leave the table. */
    static void placeBalls() {
        for (int k = 0; k < 16; ++k) {
            Actor ball = bodies[k];
            if (ball.potted) {
                ball.sprite.removeFromList();
            } else {
                // Fixed point back to pixels (>> 14), with y negated because board y grows up the
                // screen.
                ball.sprite.setPosition(boardOffsetX + (ball.x >> 14), boardOffsetY + (-ball.y >> 14));
                ball.sprite.addToList();
            }
        }
        // The cue sprite sits on the cue ball each frame, so it follows a re-spotted ball too.
        cueSprite.setPosition(cueBall.sprite.posX, cueBall.sprite.posY);
    }

    private static void hideTable() {
        ScreenManager.hideCorners();
        for (int k = 0; k < 16; ++k) {
            if (bodies[k] != null && bodies[k].sprite != null) {
                bodies[k].sprite.removeFromList();
            }
        }
        // Any of these may be null when the table was never entered, so each is checked before
        // removal.
        Sprite[] hud = {cueSprite, powerBar, aimGuide, bubble, playerPanel};
        for (int i = 0; i < hud.length; ++i) {
            if (hud[i] != null) {
                hud[i].removeFromList();
            }
        }
    }

    /** Sets up the probe (preview) from the cue ball along the aim, or strikes the cue ball with the power set. */
    static void aimOrStrike(Actor a, boolean preview) {
        if (preview) {
            a.x = cueBall.x;
            a.y = cueBall.y;
            setVectorComponents(a.vector, aimDir[0], aimDir[1]);
        } else {
            // Speed is 1.0 plus 15 times power in fixed point: power 8192 gives 16384 + 122880 =
            // 139264. Aimed straight up (0, 16384), velY becomes 139264.
            long speed = (1 << 14) + 15L * power;
            a.velX = (int) (aimDir[0] * speed >> 14);
            a.velY = (int) (aimDir[1] * speed >> 14);
        }
    }

    /** True while two balls on the table overlap. */
    static boolean ballsOverlap() {
        for (int i = 0; i < 16; ++i) {
            for (int j = i + 1; j < 16; ++j) {
                if (bodies[i] != null && bodies[j] != null && !bodies[i].potted && !bodies[j].potted
                        && Actor.length(bodies[i].x - bodies[j].x, bodies[i].y - bodies[j].y) < 2 * Actor.RADIUS) {
                    return true;
                }
            }
        }
        return false;
    }

    /** One frame of the table: the turn's slide-in, the pause and rows keys, the rolling balls or the aim of the side to play. */
    void updateGame() {
        // The order matters: pause first, then the end of the frame, then the # key for the potted
        // rows, and only then play.
        if (this.pauseRequested || ScreenManager.isPressed(keyBits[7])) {
            this.pauseRequested = false;
            this.pushScreen(74);
            return;
        }
        if (gameOver) {
            ScreenManager.enterMainMenu();
            return;
        }
        if (ScreenManager.isPressed(keyBits[1])) {
            this.pushScreen(66);
            return;
        }
        ScreenManager.updateIntro();
        if (shotRunning) {
            if (!Actor.moveAll(bodies)) {
                this.endShot();
            }
        } else if (ScreenManager.isTurnShown()) {
            if (activeSide == 0) {
                this.aim();
            } else {
                this.cpuTurn();
            }
        }
        // A push above may have changed the scene; ball sprites are placed only while the table is
        // still on top.
        if (this.sceneStack[this.stackDepth] == 63) {
            placeBalls();
        }
    }

    private void aim() {
        // Counts frames with left or right held and resets to 0 as soon as neither is.
        aimHeld = isHeld(keyBits[4] | keyBits[5]) ? aimHeld + 1 : 0;
        if (aimHeld > 0) {
            // turn a little, faster while the key is held
            int s = Math.min(60 + aimHeld * 12, 600) * (isHeld(keyBits[4]) ? 1 : -1);
            // s is the sine of this frame's turn, c its cosine (sqrt(1 - s^2) in fixed point). One
            // frame held gives s = 72 and c = 16383; the turn is capped at s = 600 once held for
            // 45 frames.
            int c = (int) Actor.sqrt(16384L * 16384 - (long) s * s);
            int x = aimDir[0];
            int y = aimDir[1];
            // Rotates the aim by (c, s) and normalises it again, so rounding does not shrink the
            // vector over many frames.
            Actor.unit(aimDir, ((long) x * c - (long) y * s) >> 14, ((long) x * s + (long) y * c) >> 14);
        }
        if (isHeld(keyBits[2])) {
            // Up and down move power by 512 per frame within 0..16384; from 0 to full takes 32
            // frames.
            power = Math.min(16384, power + 512);
        }
        if (isHeld(keyBits[3])) {
            power = Math.max(0, power - 512);
        }
        guideDirty = true;
        if (ScreenManager.isPressed(keyBits[6])) {
            this.shoot();
        }
    }

    private void shoot() {
        // The per-shot fields are reset after the strike and before Actor.moveAll runs, since
        // ballsMet and ballPotted fill them while the balls roll.
        aimOrStrike(cueBall, false);
        shotRunning = true;
        firstHit = null;
        firstPotted = null;
        pottedOwn = 0;
        cuePotted = blackPotted = false;
        ++shotCount;
        bubble.removeFromList();
        updateHud();
        this.playSound(12, true);
    }

    /** The group of a ball: 0 for 1-7, 1 for 9-15, -1 for the cue ball and the black. */
    static int groupOf(int kind) {
        // Kinds 1-7 give 0 and 9-15 give 1; the cue ball (0) and the black (8) give -1.
        return kind == 0 || kind == 8 ? -1 : kind < 8 ? 0 : 1;
    }

    /** True when every ball of the side's group has dropped. */
    static boolean cleared(int side) {
        // An open table never counts as cleared, so the black is not a legal first hit there.
        if (groups[side] < 0) {
            return false;
        }
        for (int k = 1; k < 16; ++k) {
            if (groupOf(k) == groups[side] && !bodies[k].potted) {
                return false;
            }
        }
        return true;
    }

    /** The balls the side may strike first: its group, the black once the group is down, any but the black on an open table. */
    static boolean isLegal(int side, int kind) {
        if (groups[side] < 0) {
            return kind != 8 && kind != 0;
        }
        return kind == 8 ? cleared(side) : groupOf(kind) == groups[side];
    }

    static void ballsMet(Actor a, Actor b) {
        // Only the first contact involving the cue ball (type 0) during a running shot is kept;
        // later contacts are ignored until shoot resets firstHit.
        if (shotRunning && firstHit == null && (a.typeId == 0 || b.typeId == 0)) {
            firstHit = a.typeId == 0 ? b : a;
        }
    }

    /** A ball dropped: the cue ball is a foul, the black ends the frame, the others go to their owner's row. */
    static void ballPotted(Actor ball) {
        int kind = ball.typeId;
        if (kind == 0) {
            cuePotted = true;
            return;
        }
        if (kind == 8) {
            blackPotted = true;
            ScreenManager.addPotted(activeSide, kind);
            return;
        }
        if (firstPotted == null) {
            firstPotted = ball;
        }
        // On an open table a potted ball goes to the shooter; once groups exist, it goes to the
        // side owning its group, and counts for pottedOwn only when that side is shooting.
        int owner = groups[0] < 0 ? activeSide : groupOf(kind) == groups[0] ? 0 : 1;
        ScreenManager.addPotted(owner, kind);
        if (owner == activeSide) {
            ++pottedOwn;
        }
    }

    /** The rules once the balls stop: groups, fouls, the black, the next player to shoot. */
    private void endShot() {
        shotRunning = false;
        int side = activeSide;
        // A foul is a potted cue ball, no contact at all, or a first contact that isLegal rejects
        // for the shooter.
        boolean foul = cuePotted || firstHit == null || !isLegal(side, firstHit.typeId);
        // Groups are decided by the first ball potted on a legal shot from an open table; the
        // other side gets the other group.
        if (groups[side] < 0 && firstPotted != null && !foul) {
            groups[side] = groupOf(firstPotted.typeId);
            groups[1 - side] = 1 - groups[side];
            // balls dropped on the open table go to the row of their group's owner
            for (int k = 1; k < 16; ++k) {
                // Rebuilds the potted rows under the new group owners for every ball already down,
                // the black excepted.
                if (k != 8 && bodies[k].potted) {
                    ScreenManager.removePotted(k);
                    ScreenManager.addPotted(groupOf(k) == groups[0] ? 0 : 1, k);
                }
            }
        }
        if (blackPotted) {
            // The shooter wins on the black only with no foul and a cleared group; anything else
            // gives the frame to the other side.
            boolean clearedFirst = groups[side] >= 0 && cleared(side);
            winner = !foul && clearedFirst ? side : 1 - side;
            this.finishFrame();
            return;
        }
        if (cuePotted) {
            respotCue();
        }
        // A foul or a shot that pots none of the shooter's own balls passes the turn; otherwise
        // the same side plays on.
        if (foul || pottedOwn == 0) {
            activeSide = 1 - side;
            ScreenManager.onSoftKey(65);
        }
        cpuTimer = 0;
        updateHud();
    }

    /** The cue ball back on its spot (moved up the table while a ball lies there). */
    static void respotCue() {
        Actor cue = bodies[0];
        cue.potted = false;
        cue.velX = cue.velY = 0;
        // The spot is 74 pixels across and 200 pixels down the board, in fixed point.
        cue.x = 74 << 14;
        cue.y = -200 << 14;
        while (ballsOverlap()) {
            // Each step moves two radii, so the cue ball ends up clear of whatever ball it
            // overlapped.
            cue.y += 2 * Actor.RADIUS;
        }
    }

    /** The frame is over: the career slot keeps a win (progress and money), and the result is shown with the potted rows. */
    private void finishFrame() {
        gameOver = true;
        if (winner == 0) {
            // A win adds one to progress, capped at 17, and 10 times ScreenManager.multiplier to
            // the money. The slot is saved whether the player won or lost.
            careerSlots[selectedSlot][4] = Math.min(careerSlots[selectedSlot][4] + 1, 17);
            careerSlots[selectedSlot][3] += 10 * ScreenManager.multiplier;
        }
        this.serializeSlot(selectedSlot);
        updateHud();
        this.pushScreen(66);
    }

    private void cpuTurn() {
        // Only the first frame of the turn shows the thinking bubble and picks the shot.
        if (cpuTimer++ == 0) {
            bubble.addToList();
            chooseShot();
        }
        // the cue turns towards the chosen line while the CPU thinks
        setVectorComponents(aimDir, aimDir[0] + (cpuAim[0] - aimDir[0]) / 3, aimDir[1] + (cpuAim[1] - aimDir[1]) / 3);
        // When the blend cannot be normalised (for example a zero vector), the aim jumps straight
        // to the chosen line.
        if (!Actor.unit(aimDir, aimDir[0], aimDir[1])) {
            setVectorComponents(aimDir, cpuAim[0], cpuAim[1]);
        }
        guideDirty = true;
        // The CPU fires on its 22nd frame, with the exact chosen aim and power.
        if (cpuTimer > 20) {
            setVectorComponents(aimDir, cpuAim[0], cpuAim[1]);
            power = cpuPower;
            this.shoot();
        }
    }

    /** The ball first met along direction (dx, dy) from the cue ball, or null. */
    static Actor firstBallOn(int[] dir) {
        Actor probe = cueBall.target;
        probe.x = cueBall.x;
        probe.y = cueBall.y;
        setVectorComponents(probe.vector, dir[0], dir[1]);
        // Casts the probe over a range of 1000 without applying the hit; Actor.found holds the
        // first ball met, or null.
        Actor.findHit(bodies, 1000, false);
        return Actor.found;
    }

    /**
     * The CPU's shot into cpuAim and cpuPower: the straightest pot of one of its legal balls into a
     * pocket that lies beyond the ball, else the first shot of the curve table that meets a legal
     * ball, else the table's first shot.
     */
    static void chooseShot() {
        Actor cue = cueBall;
        long best = -1;
        int[] dir = new int[2];
        int[] toPocket = new int[2];
        for (int k = 1; k < 16; ++k) {
            Actor ball = bodies[k];
            // Only balls still on the table that the CPU (side 1) may legally strike first are
            // tried, against all six pockets.
            if (ball.potted || !isLegal(1, k)) {
                continue;
            }
            for (int p = 0; p < 6; ++p) {
                Actor pocket = pockets[p];
                // A pocket is kept only when ScreenManager.isBetween holds for its x against the
                // cue and ball x, and for its y against the cue and ball y.
                if (!ScreenManager.isBetween(pocket.x, cue.x, ball.x) || !ScreenManager.isBetween(pocket.y, cue.y, ball.y)
                        || !Actor.unit(toPocket, pocket.x - ball.x, pocket.y - ball.y)) {
                    continue;
                }
                // aim at the ghost ball: touching the ball on the side away from the pocket
                long gx = ball.x - ((long) toPocket[0] * 2 * Actor.RADIUS >> 14);
                long gy = ball.y - ((long) toPocket[1] * 2 * Actor.RADIUS >> 14);
                // The shot is kept only when the first ball along the line to the ghost position
                // is the target ball itself, so blocked lines are skipped.
                if (!Actor.unit(dir, gx - cue.x, gy - cue.y) || firstBallOn(dir) != ball) {
                    continue;
                }
                // straight is the cosine between the cue's path and the ball-to-pocket line, 16384
                // for a dead-straight pot; the straightest candidate wins.
                long straight = ((long) dir[0] * toPocket[0] + (long) dir[1] * toPocket[1]) >> 14;
                if (straight > best) {
                    best = straight;
                    setVectorComponents(cpuAim, dir[0], dir[1]);
                    int distance = (Actor.length(gx - cue.x, gy - cue.y) + Actor.length(pocket.x - ball.x, pocket.y - ball.y)) >> 14;
                    // Power grows with the total distance and with a thinner cut, the cut floored
                    // at 4096. For 100 pixels dead straight: 3000 + 100 * 2^28 / (260 * 16384) =
                    // 3000 + 6301 = 9301, capped at 16384.
                    cpuPower = (int) Math.min(16384, 3000 + (long) distance * 16384 * 16384 / (260 * Math.max(straight, 4096)));
                }
            }
        }
        // best stays -1 only when no pot was found, or when every candidate had a negative
        // straight value.
        if (best >= 0) {
            return;
        }
        // The curve table is chosen by shot count; getCurveValue(0) and (1) give an aim and (5) a
        // power for each entry.
        ScreenManager.selectCurve(shotCount);
        boolean first = true;
        do {
            setVectorComponents(dir, ScreenManager.getCurveValue(0), ScreenManager.getCurveValue(1));
            Actor met = firstBallOn(dir);
            boolean legal = met != null && isLegal(1, met.typeId);
            // The first entry is always stored as a fallback; the loop stops at the first entry
            // whose line meets a ball the CPU may legally strike first.
            if (first || legal) {
                setVectorComponents(cpuAim, dir[0], dir[1]);
                cpuPower = ScreenManager.getCurveValue(5);
            }
            first = false;
            if (legal) {
                break;
            }
        } while (ScreenManager.hasNextCurvePoint());
        // Clears the curve table so the next fallback chooses it afresh.
        ScreenManager.curve = null;
    }
}

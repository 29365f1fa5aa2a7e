package app.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Shared state lives almost entirely in static fields, so the one instance created here and every
 * static helper read and write the same key buffers, timers and screen state. The instance mainly
 * provides the canvas graphics and the thread body in run().
 */
public final class GameScreen extends GameCanvas implements Runnable {
    static final int[] menuOrder = {2, 3, 4, 7, 8, 9, 11};
    static final int[] optionIcons = {15, 16, 18};
    static final int[] levelOrder = {3, 2, 7, 5, 6, 4, 8, 9};
    static final int[] messageIds = {62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75};
    /**
     * Rows differ in length and some entries are -1, so code that reads a row has to check its
     * length rather than assume a fixed width.
     */
    static final int[][] laneOffsets = {{14, 10, 107, 9, 7, 3, 10, 11, 12, 14}, {23, 109, 107}, {25, 109, 107, -1}, {20, 109, 107, 4}, {21, 109, 107, 13}, {26, 109, 107, 6, 1, 2}, {33}, {32}, {0}, {16, 109, 107}, {17, 109, 107}, {18, 109, 10}, {19, 109, 10}, {22, 109, 107, 5}, {15, 10, 107, -1, 8}};
    /**
     * Ascending thresholds from 0 to 1000000. After 0 and 8000 they rise by 20000 up to 300000,
     * then by 50000.
     */
    static final int[] breakpoints = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000};
    static final int[] bonusValues = {8000, 4000, 2000};
    static final int[] bonusTable = {5000, 10000, 25000};
    static final int[][] stageInfo = {{34, 53, 46, 71}, {35, 54, 50, 74}, {36, 55, 47, 72}, {37, 56, 48, 73}, {38, 57, 49, 75}};
    static final int[][] menuItemTable = {{0, 163, 25, 171, -110, 60}};
    static final int[][] actorTable = {{0, 0, 115, 125, 2, 23}};
    static final int[][] iconFrames = {{0, 0, 115, 125, 2, 23}, {1, 1, 123, 134, 6, -1}, {2, 3, 118, 128, 3, 24}, {3, 6, 116, 126, 1, 20}, {4, 9, 121, 132, 9, 21}, {5, 13, 117, 127, 4, 22}, {6, 17, 122, 133, 5, -1}};
    static final int[][] blockTable = {{23, 56, 59, 1}};
    static final int[][] cellTable = {{84, -1, 0}, {85, 2, 1}, {86, 4, 3}, {87, 6, 5}, {88, 8, 7}, {89, 10, 9}, {90, 12, 11}, {91, 15, 14}, {92, -1, 13}};
    static int frameCounter;
    static Graphics screenGraphics;
    static long frameTimer;
    /**
     * Per-frame snapshot of the 15 action slots, copied from auxBuffer by updateKeyStates. A
     * positive value counts the frames a key has been held, a negative value marks the frame right
     * after its release, and 0 means up.
     */
    static byte[] keyStates;
    /**
     * Live action state written by the key callbacks between frames. Index 0 collects key codes
     * that keyToAction does not map.
     */
    static byte[] auxBuffer;
    /**
     * Set by suspendGame and cleared at the end of resumeGame. While it is true, run() skips
     * rendering and renderFrame returns at once.
     */
    static boolean paused;
    static long currentTime;
    static boolean started;
    static int frameCounter2;
    /**
     * Milliseconds since the previous frame, capped at 819 by renderFrame.
     */
    static int elapsedMs;
    /**
     * Reset in resumeGame so the first frame after a pause measures from the resume, not from
     * before the pause.
     */
    private static long lastTickTime;
    static long elapsedTotal;
    long elapsedTime;
    /**
     * The main loop in run() keeps going while this is zero or more. Setting it to -1 ends the
     * loop and shuts the application down.
     */
    static int currentState;
    /**
     * Holds the state that was current before the last setScreen call, which revertScreen goes
     * back to.
     */
    static int gameMode;
    /**
     * Only setScreenAndSave writes this, after setScreen has run, and restoreSavedScreen jumps to
     * it.
     */
    static int returnState;
    static int levelId;
    static byte gamePhase;
    static boolean menuOpen;
    /**
     * Set by resumeGame. renderFrame moves it into restarting for exactly one frame, then clears
     * it.
     */
    static boolean firstFrame;
    static boolean restarting;
    static boolean hasMusic;
    /**
     * Set by every setScreen call. renderFrame copies it into hasMusic after the frame's update
     * and then clears it, so hasMusic is true for one frame following a screen change.
     */
    static boolean wasPressed;
    static int flashTimer;
    /**
     * Starts at 2. showNotify only changes it when it is 1, turning it into 0.
     */
    static int resumeState = 2;
    static int frameDelta;
    static Graphics bufferGraphics;
    static Image bufferImage;
    static Graphics savedGraphics;
    static int lockState;
    static int cameraLane;
    static Image titleImage;
    static int mode;
    static int cameraY2;
    static int[] cursorXs;
    static int[] targetPixels;
    static int[] cursorYs;
    static int menuCount2;
    static int[] paletteA;
    static int[] paletteB;
    static int[] paletteMapped;
    static Image backgroundImage;
    static Image frameImage;
    static Image logoImage;
    static Image fontImage;
    static byte[] levelData;
    static int[] menuCursors;
    static boolean exitRequested;
    static boolean debugFlag;
    static boolean[] inputChanged;
    static int[] menuStack;
    static int coinCount;
    static int currentMenu;
    static byte[] playerState;
    static int difficulty;
    static int speed;
    static int lapTimer;
    static int bonus;
    static int resultTimer;
    static boolean isNewRecord;
    static boolean finished;
    static int[] scoreArray;
    static byte[] creditText;
    static byte[] tempBuffer;
    static int creditIndex;
    static int creditResource;
    static int creditScroll;
    static boolean fastMode;
    static int bossIndex;
    static int[] stageIds;
    static int[] stageParams;
    static byte[] blockCounts;
    static int[][] colorMaps;
    static byte[][] blockPositions;
    static byte[][][] animData;
    static byte[] headerData;
    static int[] dropTable;
    static byte[][] stageBytes;
    static int[][] tileFlags;
    static int[][] tileColors;
    static byte[] tileTypes;
    static short[][] hitBoxes;
    static byte[] choiceList;
    static int[] menuOffsets;
    static byte menuCount;
    static int cursorX;
    static int cursorY;
    static byte[][][] spriteSheets;
    static int[][][] spriteMeta;
    static int scrollAccum;
    static int angleStepY;
    static int[] damageTable;
    static boolean needsRefresh;
    static boolean scrollLeft;
    static int[] scrollOffsets;
    static int scrollPos;
    static int sceneTimer;
    static int sceneFrame;
    static int cameraX;
    static boolean isMetric;
    static boolean isLastLevel;
    static int itemCount;
    static int moveStep;
    static int levelIndex;
    static int[] bestScores;
    static byte[] descriptionData;
    static int flagBits;
    static int ambientFlags;
    static byte[] slotBits;
    static short[] slotMasks;
    static int comboCount;
    static int ammo;
    static int energy;
    static int alertTimer;
    static int scrollRight;
    static int timerBonus;
    static long lastEventTime;
    static int laneOffset;
    static int scrollPointV;
    static int scrollPointW;
    static int oldScrollX;
    static int newScrollY;
    static int prevRank;
    static int rankTimer;
    static int rankTarget;
    static int rankStep;
    static int rankX;
    static int rankY;
    static int rankDelay;
    static boolean alarmActive;
    static int rankIndex;
    static Image loadingImage;
    static boolean needsBlit;
    static SpriteSheet[] layers;
    static int[] pixelBuffer;
    static Image overlayImage;
    static byte[][] cacheData;
    static Image[][] imageGrid;
    static int[][] cacheIndex;
    static int flashTimer2;
    static int fadeKey;
    static Image bannerImage;
    static Graphics overlayGraphics;
    static int fadeStep;
    static int effectHead;
    static int[] effectFrames;
    static int[] effectTimers;
    static boolean[] effectLoop;
    static int shieldAmount;
    static int pendingDelay;
    static int ammoCount;
    static int slideTimer;
    static SpriteSheet[] activeLayers;
    static SpriteSheet hudSprites;
    static SpriteSheet menuSprites;
    static SpriteSheet backdropSprite;
    static int hitsRemaining;
    static int bounceTimer;
    static int boostTimer;
    static boolean gameOver;
    static byte[][] layerSizes;
    static short[][] layerCoords;
    static byte[] tableA;
    static byte[] endMessageData;
    static byte[] descriptionDataB;
    static byte[] creditsData;
    static byte[] introData;
    static SpriteSheet currentSprite;
    static int menuIndex;
    static int stepIndex;
    static int auxX;
    static int cameraHeight;
    static int fogStart;
    static int cameraSlope;
    static int cameraAngle;
    static int cameraSegment;
    static int cameraOffsetZ;
    static int cameraBob;
    static int bumpOffset;
    static int smoothedSpeed;
    static int mapOriginX;
    static int mapOriginY;
    static int easeTimer;
    static int horizonLine;
    static int[] imageIds;
    static int[] bufferRow;
    static Image[] portraits;
    static Image leftIcon;
    static Image groundImage2;
    static int minimapX;
    static int sprite1BaseX;
    static int skyScroll;
    static int groundOffset;
    static int sprite1BaseY;
    static int groundScroll;
    static int hudX;
    static int hudY;
    static int cameraY;
    static int colorPrimary;
    static int colorSecondary;
    static int colorAccent;
    static int colorDim;
    static int colorBright;
    static int fadeStart;
    static Image[][] glyphImages;
    static int colorHighlight;
    static int colorShadow;
    static int bandWidth;
    static int bandHeight;
    static int colorFrame;
    static int colorFill;
    static int borderColor;
    static int colorLabel;
    static byte glyphScale;
    static short[] glyphWidths;
    static int stripeHeight;
    static int stripeOffset;
    static int activeStripes;
    static int stripeMask;
    static int trackLength;
    static int[] angleX;
    static int[] angleY;
    static byte[] angleSteps;
    static int transparentIndex;
    static int selectedIndex;
    static boolean hintShown;
    static int pendingCount;
    static int lapSpeed;
    static int spriteCount;
    static byte[] segmentTypes;
    static short[][][] segmentShapes;
    static short[][] segmentGrid;
    static int anchorCount;
    static int[] anchorIds;
    static int[][] anchorColors;
    static byte[] anchorTypes;
    static short[][] portalPairs;
    static short[][] portalExits;
    static int[] portalIds;
    static int[] portalTargets;
    static int pointCount;
    static byte[] pointTypes;
    static short[] pointValues;
    static short[] laneCurve;
    static byte[] laneFlags;
    static int[] hpValues;
    static int[] attackValues;
    static int[] defenseValues;
    static int[] rangeValues;
    static int[] costValues;
    static int[] speedValues;
    static int[] cooldownValues;
    static int[] rewardValues;
    static int[] clipBottom;
    static int[] clipLeft;
    static int[] clipRight;
    static short[] leftEdge;
    static Sprite2[][] nearObjects;
    static short[] farCount;
    static Sprite2[][] enemyGrid;
    static int drawBottom;
    static int[] damageSteps;
    static int[] easeXTable;
    static int[] easeYTable;
    static int sceneOffset;
    static int fogDepthNear;
    static int shadowNear;
    static int shadowFar;
    static int vertexCount;
    static int[] damageTable2;
    static short[] objHalfWidth;
    static short[] objHalfDepth;
    static int colorGradientTop;
    static int colorGradientBottom;
    static int colorGlow;
    static int colorTrail;
    static int colorHaze;
    static int bonusBase;
    static int bonusStep;
    static int bonusMax;
    static int colorAlert;
    static int colorWarn;
    static int[] easeZTable;
    static int[] hitTimes;
    static int[] hitCounts;
    static int brakeValue;
    static Sprite2 playerCar;
    static Sprite2 rivalCar;
    static boolean bonusReady;
    static int doorState;
    static Sprite2 allyUnit;
    static int allyState;
    static Sprite2 bossUnit;
    static Sprite2 activeSprite;
    static Sprite2 bonusPickup;
    static Sprite2[] ambientCars;
    static int rankCounter;
    static int phaseClock;
    static int phaseStep;
    static boolean phasePaused;
    static int cameraLimit;
    static int bonusBase2;
    static int levelThreshold;
    static boolean bossMode;
    /**
     * Five entries, each a pair of ints.
     */
    static int[][] sparkles = new int[5][2];
    static int vanishingX;
    static int blinkTick;
    static boolean repaintRequested;
    /**
     * Fixed 30-byte buffer. It is final, so the array reference never changes; only its contents
     * are written.
     */
    static final byte[] textBuffer = new byte[30];
    static int textStart;
    static int textEnd;
    static boolean isPlaying;
    static final int[] damageTable2Values = {5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
    static int lastHealth;
    static int healthTimer;
    static int energyTimer;
    static boolean[] doneFlags;
    static int shakeDuration;
    static int shakeRemaining;
    static int shakeAmplitudeX;
    static int shakeAmplitudeY;
    static int shakeSign;
    static int shakeStrength;
    static int cameraShakeX;
    static int cameraShakeY;
    static int[] cloudPoints = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14, -20, 15};
    static int[][] cloudGroups = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
    static int cloudTimer;
    static int cloudIndex;
    static int cloudCount;
    static int[] particleX;
    static int[] particleY;
    static int[] particleVX;
    static int[] particleVY;
    static int[] particleAge;
    static int[] particleLife;
    static int particleCount;
    static int particleHead;
    static int particleTimer;
    static int iconIndex;
    static int iconOffset;
    static int iconCount;
    static int[] iconBounds;
    public static String resourcePath = "/ASP3";
    public static byte creditBalance = 5;
    public static int pendingScore = 90000;
    /**
     * Static initializers run in the order they appear, so this takes the 90000 already stored in
     * pendingScore. Later changes to pendingScore do not carry over.
     */
    public static int remainingTime = pendingScore;
    public static long lastFrameMs = 0L;
    public static int[] menuHighlights = {2};
    public static int[] menuIconMarks = {1, 2};
    public static int[] rowMarks = {2, 4};
    public static String fullVersionUrlKey = "MIDlet-FullVersion-URL";
    static Image lockImage = null;
    public static int pendingDelayMs = 0;
    public static int pendingStage = 2;

    static {
        int[] colorTable = {12, 14, 13};
        int[] stageTable = {1, 7, 4, 2};
    }

    /**
     * The constructor blanks a 240 by 320 area in black, pushing it to the screen if
     * AppHolder.sScreen already exists, and loads creditBalance from setting pendingDelayMs. A
     * negative result is clamped to 0.
     */
    GameScreen() {
        super(false);
        Graphics graphics;
        (graphics = this.getGraphics()).setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        if (AppHolder.sScreen != null) {
            AppHolder.sScreen.flushGraphics();
        }
        creditBalance = readSetting(pendingDelayMs);
        if (creditBalance < 0) {
            creditBalance = 0;
        }
        // Both key buffers must exist before any key callback or clearKeyStates call, since those
        // index them without a null check.
        keyStates = new byte[15];
        auxBuffer = new byte[15];
        // setScreen stores the old currentState in gameMode. The next line then overwrites that
        // with -1, so nothing is left for revertScreen to return to at startup.
        GameScreen.setScreen(1);
        gameMode = -1;
        returnState = -1;
        levelId = -1;
        gamePhase = 0;
        menuOpen = true;
        this.setFullScreenMode(true);
    }

    @Override
    public final void hideNotify() {
        // Stops rendering and handles save slot 0 whenever the canvas leaves the display.
        GameScreen.suspendGame();
    }

    @Override
    public final void showNotify() {
        // The returned time is discarded. The repaintRequested flag set next makes run() repeat
        // its save-slot check on the next loop pass.
        System.currentTimeMillis();
        repaintRequested = true;
        GameScreen.resumeGame();
        flashTimer = 99999;
        if (resumeState == 1) {
            resumeState = 0;
        }
    }

    /**
     * Runs only once per pause, because paused is set before any other work, so repeated hide
     * events do nothing. Keys are cleared so a key still held when the app was hidden is not seen
     * as pressed later. If slot 0 exists, its level decides what happens: 7 or higher writes the
     * slot, lower reads it. Storage errors are swallowed, and paused stays true either way.
     */
    private static void suspendGame() {
        if (paused) {
            return;
        }
        paused = true;
        GameScreen.clearKeyStates();
        try {
            if (!ResourceLoader.hasSlot(0)) {
                return;
            }
            if (ResourceLoader.slotLevels[0] >= 7) {
                ResourceLoader.writeSlot(0);
                return;
            }
            ResourceLoader.readSlot(0);
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Does nothing unless suspendGame ran first. Key buffers and both frame clocks are reset so
     * the pause length never appears as one huge elapsedMs. For slot 0, states below 37 erase the
     * slot, while states 42 and up rewrite it if it exists; states 37 to 41 leave it as it is.
     * paused is cleared only after this storage work.
     */
    private static void resumeGame() {
        if (!paused) {
            return;
        }
        menuOpen = true;
        firstFrame = true;
        GameScreen.clearKeyStates();
        lastTickTime = System.currentTimeMillis();
        frameTimer = lastTickTime;
        try {
            if (currentState < 37) {
                ResourceLoader.eraseSlot(0);
            } else if (currentState >= 42 && ResourceLoader.hasSlot(0)) {
                ResourceLoader.writeSlot(0);
            }
        } catch (Exception exception) {
        }
        paused = false;
    }

    @Override
    public final void run() {
        try {
            ((Displayable) this).setCommandListener(null);
            // renderFrame does nothing until this flag is set.
            started = true;
            while (currentState >= 0) {
                if (paused) {
                    // While paused, each pass only flushes the ResourceLoader and skips drawing.
                    ResourceLoader.flushAll();
                    continue;
                }
                if (repaintRequested) {
                    // In Java, & binds tighter than |, so this reads as (state 13, 14, 15, or 20
                    // to 25) and isLastLevel. For example, state 22 with isLastLevel true writes
                    // slot 0 and stores 1 through writeValue(0, 0, 1). State 22 with isLastLevel
                    // false does nothing.
                    if ((currentState == 13 | currentState == 14 | currentState == 15 | currentState >= 20 & currentState <= 25) & isLastLevel) {
                        ResourceLoader.writeSlot(0);
                        try {
                            ResourceLoader.writeValue(0, 0, 1);
                        } catch (Exception exception) {
                        }
                    }
                    if (ResourceLoader.pendingFlush) {
                        ResourceLoader.pendingFlush = false;
                    }
                    repaintRequested = false;
                }
                if (!paused) {
                    frameTimer = System.currentTimeMillis();
                    GameScreen.renderFrame(this.getGraphics());
                    this.flushGraphics();
                    this.elapsedTime = System.currentTimeMillis() - frameTimer;
                    // Aim for a 50 ms frame, sleeping at least 10 ms
                    if (this.elapsedTime < 0L) {
                        this.elapsedTime = 50L;
                    } else if ((this.elapsedTime = 50L - this.elapsedTime) < 10L) {
                        this.elapsedTime = 10L;
                    }
                    try {
                        Thread.sleep(this.elapsedTime);
                    } catch (Exception exception) {
                    }
                }
            }
        } catch (Exception exception) {
            // Any exception that escapes the loop ends the game by forcing currentState to -1.
            // Execution then falls through to the same cleanup as a normal exit.
            Exception error = exception;
            exception.printStackTrace();
            currentState = -1;
        }
        try {
            GameScreen.resetResources();
        } catch (Exception exception) {
        }
        // This runs on every exit path: after the loop ends normally, and after the catch block.
        AppHolder.midlet.destroyApp(true);
    }

    /**
     * One game tick. It measures the elapsed time, runs updateState with screenGraphics pointing
     * at this frame's graphics, then advances the key buffers. Because updateKeyStates runs after
     * updateState, a press recorded during this frame is seen by game logic only on the next
     * frame.
     */
    private static void renderFrame(Graphics graphics) {
        if (!started) {
            return;
        }
        if (paused) {
            return;
        }
        restarting = firstFrame;
        firstFrame = false;
        currentTime = System.currentTimeMillis();
        elapsedMs = (int) (currentTime - lastTickTime);
        lastTickTime = currentTime;
        // Caps long stalls. For example, a 2000 ms gap after a slow load counts as 819 ms, so
        // timers advance by at most that amount in one frame.
        if (elapsedMs > 819) {
            elapsedMs = 819;
        }
        elapsedTotal += (long) elapsedMs;
        frameCounter2++;
        try {
            screenGraphics = graphics;
            // Exceptions from the game logic are swallowed, so one failing frame still updates
            // keys and keeps the loop running.
            GameScreen.updateState();
        } catch (Exception exception) {
        }
        System.currentTimeMillis();
        // Garbage collection runs when free memory falls below 50000 bytes, and separately on
        // every 16th frame (frames 16, 32 and so on) through the check further down.
        if (Runtime.getRuntime().freeMemory() < 50000L) {
            System.gc();
        }
        GameScreen.updateKeyStates();
        hasMusic = wasPressed;
        wasPressed = false;
        try {
            // This 10 ms pause comes on top of the pacing sleep in run(), so each loop pass waits
            // at least 20 ms in total.
            Thread.sleep(10L);
        } catch (Exception exception) {
        }
        frameCounter = frameCounter + 1;
        if ((frameCounter & 0xF) == 0) {
            System.gc();
        }
    }

    @Override
    protected final void keyPressed(int keyCode) {
        byte action = GameScreen.keyToAction(keyCode);
        // A key that is already held is ignored. This keeps auto-repeat or duplicate press events
        // from resetting its held-frame count to 1.
        if (auxBuffer[action] > 0) {
            return;
        }
        // A new key press marks every other held key as released
        for (int idx = 0; idx < 15; ++idx) {
            if (auxBuffer[idx] <= 0 || action == idx) continue;
            GameScreen.auxBuffer[idx] = (byte) (auxBuffer[idx] * -1);
        }
        // A fresh press starts counting at 1. updateKeyStates then raises it once per frame.
        auxBuffer[action] = 1;
    }

    @Override
    protected final void keyRepeated(int keyCode) {
    }

    @Override
    protected final void keyReleased(int keyCode) {
        byte action = GameScreen.keyToAction(keyCode);
        // Only a held key is negated, which keeps its count as a negative number. A key that is
        // already released or up is left alone, so a duplicate release cannot flip it back to
        // positive.
        if (auxBuffer[action] > 0) {
            GameScreen.auxBuffer[action] = (byte) (auxBuffer[action] * -1);
        }
    }

    /**
     * Maps a device key code to an action index from 0 to 14. Key codes -6 and -7 come first and
     * give 13 and 14. Next, the canvas game action is tried, using the MIDP constants UP=1,
     * LEFT=2, RIGHT=5, DOWN=6 and FIRE=8, which give 1, 3, 4, 2 and 5. If getGameAction throws,
     * for example on an invalid code or a null screen, the raw code checks below are used instead.
     * Any code that matches nothing returns 0.
     */
    private static byte keyToAction(int keyCode) {
        int gameAction;
        if (-6 == keyCode) {
            return 13;
        }
        if (-7 == keyCode) {
            return 14;
        }
        try {
            gameAction = ((Canvas) AppHolder.sScreen).getGameAction(keyCode);
            if (gameAction == 1) {
                return 1;
            }
            if (gameAction == 2) {
                return 3;
            }
            if (gameAction == 5) {
                return 4;
            }
            if (gameAction == 6) {
                return 2;
            }
            if (gameAction == 8) {
                return 5;
            }
        } catch (Exception exception) {
        }
        if (keyCode == 1) {
            return 1;
        }
        if (keyCode == 2) {
            return 3;
        }
        if (keyCode == 5) {
            return 4;
        }
        if (keyCode == 6) {
            return 2;
        }
        if (keyCode == 35) {
            return 12;
        }
        if (keyCode == 42) {
            return 11;
        }
        // Key codes 48 to 57 are the characters '0' to '9'. Keys 2, 4, 6, 8 and 5 repeat the
        // actions of up, left, right, down and fire, while the others get their own actions. Codes
        // 35 '#' and 42 '*' give 12 and 11.
        if (keyCode == 48) {
            return 6;
        }
        if (keyCode == 49) {
            return 7;
        }
        if (keyCode == 50) {
            return 1;
        }
        if (keyCode == 51) {
            return 8;
        }
        if (keyCode == 52) {
            return 3;
        }
        if (keyCode == 53) {
            return 5;
        }
        if (keyCode == 54) {
            return 4;
        }
        if (keyCode == 55) {
            return 9;
        }
        if (keyCode == 56) {
            return 2;
        }
        if (keyCode == 57) {
            return 10;
        }
        return 0;
    }

    /**
     * Turns live key state into a frame snapshot. For example, pressing a key gives auxBuffer 1.
     * Each following frame copies the value and counts up: 1, 2, 3. A release at 5 stores -5,
     * which the next frame copies into keyStates before clearing auxBuffer to 0. The frame after
     * that reads 0.
     */
    private static void updateKeyStates() {
        for (int index = 0; index < 15; ++index) {
            GameScreen.keyStates[index] = GameScreen.auxBuffer[index];
            if (auxBuffer[index] == 0) continue;
            if (auxBuffer[index] < 0) {
                auxBuffer[index] = 0;
                continue;
            }
            // Counting stops at 126, because a byte raised past 127 wraps to a negative number
            // that would read as a release.
            if (auxBuffer[index] >= 126) continue;
            GameScreen.auxBuffer[index] = (byte) (auxBuffer[index] + 1);
            // Soft keys count as released right after one frame
            if (index < 13) continue;
            GameScreen.auxBuffer[index] = (byte) (auxBuffer[index] * -1);
        }
    }

    private static void clearKeyStates() {
        for (int index = 0; index < 15; ++index) {
            GameScreen.keyStates[index] = 0;
            GameScreen.auxBuffer[index] = 0;
        }
    }

    /**
     * Returns true only when some action from 1 to 14 holds a negative snapshot value, which
     * happens on the single frame after that key's release. Action 0, used for unmapped keys, is
     * skipped.
     */
    private static boolean anyKeyHeld() {
        for (int idx = 1; idx < 15; ++idx) {
            if (keyStates[idx] >= 0) continue;
            return true;
        }
        return false;
    }

    /**
     * Every state change goes through here. The outgoing state is kept in gameMode, the phase goes
     * back to 0, and the menu and change flags are raised. Calling revertScreen twice therefore
     * toggles between two states: from 5, setScreen(8) leaves gameMode at 5, and revertScreen then
     * sets gameMode to 8 and currentState back to 5.
     */
    private static void setScreen(int screen) {
        gameMode = currentState;
        currentState = screen;
        gamePhase = 0;
        menuOpen = true;
        wasPressed = true;
    }

    static void setScreenAndSave(int screen, int saved) {
        GameScreen.setScreen(screen);
        // This must come after setScreen, which leaves returnState alone, so the saved target
        // survives the switch.
        returnState = saved;
    }

    private static void restoreSavedScreen() {
        GameScreen.setScreen(returnState);
    }

    private static void revertScreen() {
        GameScreen.setScreen(gameMode);
    }

    /**
     * Allocates the per-game arrays and then resets them. resetGameState must come last, because
     * it writes into playerState, stageBytes, descriptionData, bestScores, slotBits and slotMasks
     * and would fail on arrays that are not yet allocated.
     */
    private static void initGame() throws Exception {
        Sprite2.frameTable = null;
        boostTimer = 0;
        gameOver = false;
        isNewRecord = false;
        finished = true;
        layers = new SpriteSheet[29];
        activeLayers = new SpriteSheet[3];
        pixelBuffer = new int[22500];
        // The same array object now backs SpriteSheet.pixelData, so pixels written through either
        // name are visible through the other.
        SpriteSheet.pixelData = pixelBuffer;
        slotBits = new byte[1];
        slotMasks = new short[16];
        playerState = new byte[6];
        itemCount = 0;
        stageBytes = new byte[1][16];
        descriptionData = new byte[4];
        bestScores = new int[4];
        scoreArray = new int[22];
        GameScreen.initArrays();
        dropTable = new int[4];
        // With lockState at -1 when resetGameState runs, isMetric ends up true.
        lockState = -1;
        ResourceLoader.setDefault(9, 100);
        debugFlag = false;
        isLastLevel = false;
        GameScreen.resetGameState();
    }

    /**
     * Sets the progress state back to its starting values without reallocating anything.
     * playerState[4] starts at -1 and the other five entries at 0. The loops bounded by 1 match
     * the single row of stageBytes and the single byte of slotBits allocated in initGame.
     */
    private static void resetGameState() {
        flagBits = 0;
        ambientFlags = 0;
        moveStep = 0;
        GameScreen.playerState[4] = -1;
        GameScreen.playerState[1] = 0;
        GameScreen.playerState[2] = 0;
        GameScreen.playerState[0] = 0;
        GameScreen.playerState[3] = 0;
        GameScreen.playerState[5] = 0;
        itemCount = 0;
        for (int sub = 0; sub < 1; ++sub) {
            for (int idx = 0; idx < 16; ++idx) {
                GameScreen.stageBytes[sub][idx] = 0;
            }
        }
        for (int sub = 0; sub < descriptionData.length; ++sub) {
            GameScreen.descriptionData[sub] = 0;
        }
        for (int sub = 0; sub < bestScores.length; ++sub) {
            GameScreen.bestScores[sub] = 0;
        }
        for (int sub = 0; sub < 1; ++sub) {
            GameScreen.slotBits[sub] = 0;
        }
        for (int sub = 0; sub < 16; ++sub) {
            if (sub == 0) {
                // As a short, -1 has all 16 bits set. Every other mask starts at 1.
                GameScreen.slotMasks[sub] = -1;
                continue;
            }
            GameScreen.slotMasks[sub] = 1;
        }
        levelIndex = 0;
        isMetric = lockState != 0;
    }

    /**
     * Arms a three-step sequence. fadeStep 2 is drawn first, and fadeKey selects the sprite frame
     * for step 1.
     */
    static void startFade(int value) {
        GameScreen.flashTimer2 = 0;
        GameScreen.fadeStep = 2;
        GameScreen.fadeKey = value;
    }

    /**
     * Each call draws one step and counts fadeStep down by one. Step 2 draws menuSprites frame 0
     * at the origin, step 1 draws an activeLayers[0] frame chosen by
     * ResourceLoader.readValue(fadeKey), and step 0 sets flashTimer2 to 16384. From -1 onward
     * nothing happens until startFade runs again. All drawing goes to overlayGraphics, so that
     * must be set before the first call.
     */
    private static void drawFadeStep() {
        if (fadeStep < 0) {
            return;
        }
        switch (fadeStep) {
            case 0: {
                GameScreen.flashTimer2 = 16384;
                break;
            }
            case 1: {
                int i = 0;
                // The sprite is drawn at y 14 instead of 13 whenever lockState is not 0.
                if (lockState != 0) {
                    i = 1;
                }
                activeLayers[0].drawSprite(overlayGraphics, ResourceLoader.readValue(fadeKey), 95, 13 + i, 3);
                break;
            }
            case 2: {
                menuSprites.drawSprite(overlayGraphics, 0, 0, 0, 0);
            }
        }
        GameScreen.fadeStep = fadeStep - 1;
    }

    private static void drawLogoAt(int x, int y) {
        // Anchor 0 is treated as top-left by MIDP drawImage. screenGraphics is valid only once
        // renderFrame has assigned it for the current frame.
        screenGraphics.drawImage(GameScreen.bannerImage, x, y, 0);
    }

}

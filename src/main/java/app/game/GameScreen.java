package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import jukebox.GameSettings;

/**
 * Shared state lives almost entirely in static fields, so the one instance created here and every
 * static helper read and write the same key buffers, timers and screen state. The instance mainly
 * provides the canvas graphics and the thread body in run().
 */
public final class GameScreen extends GameCanvas implements Runnable {
    /**
     * Text ids of the main menu rows in screen 14, drawn top to bottom 24 pixels apart; the array
     * length is also the row count given to initScroller and handleMenuInput, so adding an entry adds
     * a selectable row.
     */
    static final int[] menuOrder = {2, 3, 4, 7, 8, 9, 11};
    /**
     * Text ids of the labels in screen 17; its length becomes menuCount there, and rows 0 and 1
     * get a value text drawn after the label.
     */
    static final int[] optionLabels = {15, 16, 18};
    /**
     * Text ids for the rows of the pause menu in screen 37, indexed by menuCursors[0]; the drawing
     * loop covers eight rows while its length bounds the cursor.
     */
    static final int[] pauseRows = {3, 2, 7, 5, 6, 4, 8, 9};
    /**
     * Text id of each help page in screen 18, indexed by menuCursors[0]; the left arrow is hidden
     * on index 0 and the right arrow on the last index.
     */
    static final int[] messageIds = {62, 63, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74, 75};
    /**
     * Rows differ in length and some entries are -1, so code that reads a row has to check its
     * length rather than assume a fixed width.
     */
    static final int[][] menuTree = {{14, 10, 107, 9, 7, 3, 10, 11, 12, 14}, {23, 109, 107}, {25, 109, 107, -1}, {20, 109, 107, 4}, {21, 109, 107, 13}, {26, 109, 107, 6, 1, 2}, {33}, {32}, {0}, {16, 109, 107}, {17, 109, 107}, {18, 109, 10}, {19, 109, 10}, {22, 109, 107, 5}, {15, 10, 107, -1, 8}};
    /**
     * Ascending thresholds from 0 to 1000000. After 0 and 8000 they rise by 20000 up to 300000,
     * then by 50000.
     */
    static final int[] breakpoints = {0, 8000, 20000, 40000, 60000, 80000, 100000, 120000, 140000, 160000, 180000, 200000, 220000, 240000, 260000, 280000, 300000, 350000, 400000, 450000, 500000, 550000, 600000, 650000, 700000, 750000, 800000, 850000, 900000, 950000, 1000000};
    /**
     * Bonus added for a cleared difficulty 0 stage, indexed by rankCounter, which is read only
     * when it is below 3.
     */
    static final int[] bonusValues = {8000, 4000, 2000};
    /**
     * Bonus added for a cleared difficulty 1 stage, indexed by playerState[3]; that index also
     * sets the medal as 2 minus it.
     */
    static final int[] bonusTable = {5000, 10000, 25000};
    /**
     * One row per difficulty: column 1 is the title text id drawn during the intro countdown,
     * column 3 the text id read into modeDescription and, except for difficulty 0, the id of the
     * text wrapped into loadingText.
     */
    static final int[][] modeInfo = {{34, 53, 46, 71}, {35, 54, 50, 74}, {36, 55, 47, 72}, {37, 56, 48, 73}, {38, 57, 49, 75}};
    /**
     * Per stage; column 1 is the text id loaded into stageText when the stage is set up.
     */
    static final int[][] stageTable = {{0, 163, 25, 171, -110, 60}};
    /**
     * Column 1 of row 0 is compared with each newly reached stage index to count entries for
     * scoreArray[19].
     */
    static final int[][] actorTable = {{0, 0, 115, 125, 2, 23}};
    static final int[][] iconFrames = {{0, 0, 115, 125, 2, 23}, {1, 1, 123, 134, 6, -1}, {2, 3, 118, 128, 3, 24}, {3, 6, 116, 126, 1, 20}, {4, 9, 121, 132, 9, 21}, {5, 13, 117, 127, 4, 22}, {6, 17, 122, 133, 5, -1}};
    /**
     * Column 3 of row 0 is compared with each newly reached stage index to count entries for
     * scoreArray[21].
     */
    static final int[][] blockTable = {{23, 56, 59, 1}};
    /**
     * Rows of the result list in screen 29: column 0 is the label text id, column 1 an optional
     * scoreArray index shown after the label when positive, column 2 the scoreArray index counted
     * up at the right edge.
     */
    static final int[][] resultRows = {{84, -1, 0}, {85, 2, 1}, {86, 4, 3}, {87, 6, 5}, {88, 8, 7}, {89, 10, 9}, {90, 12, 11}, {91, 15, 14}, {92, -1, 13}};
    static int frameCounter;
    /**
     * Target of almost all drawing; screen 44 swaps it for the graphics of photoImage and puts
     * it back before returning.
     */
    static Graphics screenGraphics;
    static long frameTimer;
    /**
     * Per-frame snapshot of the 15 action slots, copied from liveKeys by updateKeyStates. A
     * positive value counts the frames a key has been held, a negative value marks the frame right
     * after its release, and 0 means up.
     */
    static byte[] keyStates;
    /**
     * Live action state written by the key callbacks between frames. Index 0 collects key codes
     * that keyToAction does not map.
     */
    static byte[] liveKeys;
    /**
     * Set by suspendGame and cleared at the end of resumeGame. While it is true, run() skips
     * rendering and runTick returns at once. The frame thread reads it while the event thread
     * writes it.
     */
    static volatile boolean paused;
    static long currentTime;
    static boolean started;
    static int animationFrame;
    /**
     * Milliseconds since the previous frame, capped at 819 by runTick.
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
    static int previousState;
    /**
     * Only setScreenAndSave writes this, after setScreen has run, and restoreSavedScreen jumps to
     * it.
     */
    static int returnState;
    /**
     * In-game screen saved when the pause menu opens; screen 36 returns to it.
     */
    static int pausedState;
    /**
     * Per-screen sub-step counter; most screens advance it one step per call and branch on it.
     */
    static byte gamePhase;
    /**
     * First-frame flag: screens build their static picture when it is true and clear it; a few
     * screens set it back to true to force the next entry setup.
     */
    static boolean enteringScreen;
    /**
     * Set by resumeGame. runTick moves it into restarting for exactly one frame, then clears
     * it.
     */
    static boolean firstFrame;
    /**
     * While true, frameDelta is held at a fixed 204 and any in-game screen is sent to the pause
     * menu; screens 2 and 8 also repaint or restart their loading.
     */
    static boolean restarting;
    static boolean screenChanged;
    /**
     * Set by every setScreen call. runTick copies it into screenChanged after the frame's update
     * and then clears it, so screenChanged is true for one frame following a screen change.
     */
    static boolean screenChangePending;
    static int flashTimer;
    /**
     * Starts at 2. showNotify only changes it when it is 1, turning it into 0.
     */
    static int resumeState = 2;
    /**
     * Time step for the current call in units where 4096 equals one second; every timer below is
     * counted down by it.
     */
    static int frameDelta;
    static Graphics bufferGraphics;
    static Image bufferImage;
    static Graphics savedGraphics;
    static int language;
    /**
     * Elapsed-time accumulator of the intro in screen 2, reset to 0 at each phase change so every
     * phase measures its own duration.
     */
    static int introClock;
    static Image titleImage;
    /**
     * Width of the first intro image, reused as the width of all intro pixel arrays and of the
     * centred drawing box.
     */
    static int introWidth;
    /**
     * Height of the first intro image; with introWidth it sizes every intro pixel array as introWidth times
     * introHeight ints.
     */
    static int introHeight;
    /**
     * Title-image pixels centred in the intro box, filled in gamePhase 4 of screen 2.
     */
    static int[] titlePixels;
    /**
     * Pixels of the first intro image, drawn slice by slice in gamePhases 1 to 3 and paired with
     * titlePixels in gamePhase 4.
     */
    static int[] introPixels;
    /**
     * Per-pixel palette index into paletteA, paletteB and paletteMapped, built in gamePhase 4 of
     * screen 2.
     */
    static int[] pixelPairs;
    /**
     * Number of distinct colour pairs found so far; the three palette arrays hold 256 entries.
     */
    static int pairCount;
    static int[] paletteA;
    static int[] paletteB;
    static int[] paletteMapped;
    static Image backgroundImage;
    static Image frameImage;
    static Image logoImage;
    static Image fontImage;
    static byte[] levelData;
    /**
     * Cursor row for each menu level: index 0 for the main, help and pause menus, index 1 for
     * submenus and confirmations, index 2 for the menu of screen 28.
     */
    static int[] menuCursors;
    static boolean exitRequested;
    static boolean confirmSound;
    /**
     * Per-level flag that the buffered picture must be rebuilt; handleSoundToggle results are written
     * back into it.
     */
    static boolean[] inputChanged;
    static int[] menuStack;
    static int menuDepth;
    static int currentMenu;
    /**
     * Stage selection and run data: index 1 stage, 2 sub-stage, 3 bonus index, 4 a mode tested for
     * the crash penalty and the intro sprite, 5 the track counter cycling 0 to 2.
     */
    static byte[] playerState;
    /**
     * Stage type 0 to 4, copied from stageVariants; it selects the finish test, the goal rule, the
     * medal rule and the intro texts.
     */
    static int difficulty;
    /**
     * Highest of three thresholds read from stageVariants column 6; reaching it gives rank 0 in
     * difficulties 2 and 4, and in difficulty 2 it also ends the stage.
     */
    static int topGoal;
    /**
     * Middle threshold, from stageVariants column 7; reaching it gives rank 1.
     */
    static int midGoal;
    /**
     * Lowest threshold, from stageVariants column 8; reaching it is the goal for difficulties 2 and 4
     * and gives rank 2.
     */
    static int lowGoal;
    static int resultTimer;
    /**
     * Set when the stage goal was met; it selects the result screen 29 over the menus and the win
     * or lose sound and texts.
     */
    static boolean goalMet;
    /**
     * True once the stage's end condition holds; recomputed every in-game frame.
     */
    static boolean finished;
    /**
     * Run statistics shared by index: 0 stage bonuses, 13 combo score, 14 and 15 crash penalty and
     * crash count, 16 last stage score, 18 to 21 counts of newly unlocked entries.
     */
    static int[] scoreArray;
    static byte[] creditText;
    static byte[] versionText;
    static int creditIndex;
    static int creditResource;
    static int creditScroll;
    static boolean quickRace;
    static int randomStage;
    static int[] stageIds;
    static int[] stageParams;
    static byte[] blockCounts;
    static int[][] colorMaps;
    static byte[][] blockPositions;
    static byte[][][] animData;
    static byte[] headerData;
    static int[] dropTable;
    static byte[][] stageBytes;
    /**
     * Per actor, slots indexed by the slot byte in the record. loadTileSet sets bit 0 on slots 0
     * to 15 and then replaces slot 0, so each inner array needs at least 16 entries.
     */
    static int[][] tileFlags;
    /**
     * Per actor, opaque ARGB colours built from red, green, blue byte triples.
     */
    static int[][] tileColors;
    static byte[] tileTypes;
    /**
     * Six values per actor in record order; entry 3 holds the read byte times 10.
     */
    static short[][] hitBoxes;
    static byte[] choiceList;
    /**
     * Per-row label width stored while building screen 17, so each row's value text starts right
     * after its label.
     */
    static int[] menuOffsets;
    static byte menuCount;
    static int cursorX;
    static int cursorY;
    static byte[][][] variantBytes;
    /**
     * Indexed by stage, then sub-stage, then column: 0 difficulty, 2 the stage index at which the
     * entry unlocks, 5 lapSpeed, 6 to 8 the three thresholds.
     */
    static int[][][] stageVariants;
    /**
     * Time on the result screen in frameDelta units; each 4096 reveals one more row.
     */
    static int scrollAccum;
    /**
     * Count-up time of the current result row, starting at 2048 and ending with the final value
     * drawn into the buffer.
     */
    static int countUpTimer;
    static int[] actorLayers;
    static boolean needsRefresh;
    static boolean scrollLeft;
    /**
     * Per-entry start delays for the scroller, in pixels; -1 marks a slot not yet given one while
     * initScroller runs.
     */
    static int[] scrollOffsets;
    static int scrollPos;
    static int scrollerLead;
    static int scrollerTime;
    static int scrollerCount;
    /**
     * Selects between two value texts on the options and pause menus and between two unit texts
     * for numbers.
     */
    static boolean isMetric;
    /**
     * Copied from GameSettings.soundEnabled in screen 12 and flipped through handleSoundToggle; chooses
     * the value text of the first option row.
     */
    static boolean soundOn;
    /**
     * Bit 0 records that follow-up screen 30 was chosen, bit 1 that 31 was; screen 31 sets both
     * bits so 30 is never chosen after it.
     */
    static int endingsShown;
    /**
     * Sum of all cleared stage scores, held at 99999999 at most.
     */
    static int totalScore;
    static int unlockedStage;
    /**
     * Best score per stage slot, indexed by stage times 4 plus sub-stage.
     */
    static int[] bestScores;
    /**
     * Medal per stage slot at the same index as bestScores: 0 for none, otherwise rank plus 1, and
     * a smaller rank replaces a larger one.
     */
    static byte[] medals;
    static int flagBits;
    static int ambientFlags;
    static byte[] slotBits;
    static short[] slotMasks;
    static int comboCount;
    static int stageScore;
    static int energy;
    static int alertTimer;
    static int alertText;
    static int timerBonus;
    /**
     * Time since the stage finished, in frameDelta units; 0 is used to play the result sound once,
     * and thresholds of 20480 and 40960 end the wait.
     */
    static long timeSinceFinish;
    static int barEnergy;
    /**
     * Follows barEnergy one frame late in normal play, and eases upward towards it while slowMotion
     * is true.
     */
    static int barLow;
    /**
     * Follows barEnergy directly, or eases down towards it while Player2.boostTime is positive.
     */
    static int barHigh;
    /**
     * Bar edges from the previous draw. drawEnergyBar uses them to repaint the spans that moved
     * since then.
     */
    static int prevBarLow;
    static int prevBarHigh;
    static int prevRank;
    static int needleAngle;
    /**
     * End point of the needle drawn last frame. drawHud erases the old needle by drawing over it
     * in black, then draws the new one in white.
     */
    static int needleEndX;
    static int needleEndY;
    /**
     * Angle drawn last frame; updateNeedle eases from it toward the new target.
     */
    static int drawnNeedleAngle;
    static int rankY;
    static int photoTimer;
    static boolean takingPhoto;
    static int photoStep;
    /**
     * Picture of the scene captured in screen 44, turned to grey once by applyGrayscale and shown
     * as the pop-up while photoTimer runs.
     */
    static Image photoImage;
    static boolean photoToGray;
    /**
     * Sprite sheets indexed by resource id, since loadLayer results are stored at the id they were
     * read from. unloadLayer only clears the slot, so any static that was given the sheet
     * beforehand still holds it.
     */
    static SpriteSheet[] layers;
    /**
     * Scratch ARGB buffer that holds one piece's pixels during composition and the scaled output
     * in drawFrame, so it must be large enough for both uses.
     */
    static int[] pixelBuffer;
    static Image overlayImage;
    /**
     * Per buffer id, four bytes: width, height, x offset and y offset of the cached frame, written
     * by buildFrameImage and read back as signed bytes by drawFrame.
     */
    static byte[][] cacheData;
    static Image[][] imageGrid;
    /**
     * Per buffer id, the composed ARGB pixels of that frame, stored row by row with the width kept
     * in cacheData.
     */
    static int[][] cacheIndex;
    static int fadeTimer;
    static int fadeKey;
    static Image bannerImage;
    static Graphics overlayGraphics;
    static int fadeStep;
    static int effectHead;
    /**
     * The effect arrays hold frame number, remaining timer and the extra-frame flag; queueEffect
     * only ever fills slot 0.
     */
    static int[] effectFrames;
    static int[] effectTimers;
    static boolean[] effectLoop;
    static int comboPoints;
    /**
     * Combo timer; when it runs out the collected comboPoints is paid out against
     * pointSteps.
     */
    static int comboTimer;
    static int comboAwards;
    /**
     * Black-screen time before the player is placed back on the track in screen 46.
     */
    static int respawnTimer;
    static SpriteSheet[] activeLayers;
    static SpriteSheet hudSprites;
    static SpriteSheet menuSprites;
    static SpriteSheet backdropSprite;
    static int takedowns;
    static int stageIntroTimer;
    /**
     * While positive, frameDelta is divided by 3 for the rest of the in-game frame and slowMotion is
     * held true.
     */
    static int slowMotionTimer;
    static boolean slowMotion;
    /**
     * One array per background slot, mapping an index read from the stage map to the position at
     * which it was listed; indices not listed stay 0.
     */
    static byte[][] layerSizes;
    /**
     * Four shorts per background slot, kept in read order and handed to the sheet as its offsets.
     */
    static short[][] layerCoords;
    static byte[] stageText;
    static byte[] endMessageData;
    static byte[] modeDescription;
    static byte[] loadingText;
    static byte[] quoteText;
    static SpriteSheet currentSprite;
    /**
     * Step counter shared by advanceLoad and advanceInit: each call runs the case for the current
     * value and then adds one. A step that subtracts one before that addition runs again on the
     * next call.
     */
    static int loadStep;
    /**
     * Sub-step counter for steps that repeat. Such steps either reset it to 0 before handing over
     * or leave it for the next step to reset.
     */
    static int stepIndex;
    static int focalLength;
    static int cameraHeight;
    static int viewOffset;
    static int cameraSlope;
    static int cameraAngle;
    static int cameraSegment;
    static int cameraOffsetZ;
    static int cameraLateral;
    static int bumpOffset;
    static int smoothedHeight;
    static int mapOriginX;
    static int mapOriginY;
    static int easeTimer;
    /**
     * Screen row where world height zero lands for any slice scale, because the projected height is
     * subtracted from this row.
     */
    static int horizonLine;
    static int[] imageIds;
    static int[] bufferRow;
    static Image[] portraits;
    static Image farBackdrop;
    static Image nearBackdrop;
    static int farScroll;
    static int farBaseY;
    static int farTop;
    static int nearScroll;
    static int nearBaseY;
    static int nearTop;
    static int farParallax;
    static int nearParallax;
    static int cameraY;
    static int colorPrimary;
    static int colorSecondary;
    static int colorAccent;
    static int colorDim;
    static int colorBright;
    /**
     * Depth at which fog begins; blending rises linearly from 0 here to 256 at depth 10240.
     */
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
    /**
     * Taken from bits 4 to 6 of a packed byte, so 0 to 7; loadLevel divides by it.
     */
    static byte glyphScale;
    static short[] glyphWidths;
    static int stripeHeight;
    static int stripeOffset;
    static int activeStripes;
    /**
     * Low four bits of the same packed byte; bit i set means stripe i counts toward activeStripes.
     */
    static int stripeMask;
    static int trackLength;
    /**
     * One entry per track segment, each a signed 5-bit value scaled by 2048 / 360 with truncation.
     */
    static int[] angleX;
    static int[] angleY;
    /**
     * Per-segment byte: bits 2-3 and 4-5 give the left and right narrowing steps that drawRoad
     * applies to the road span.
     */
    static byte[] angleSteps;
    /**
     * Read as an unsigned byte, with 255 turned into -1.
     */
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
    /**
     * portalPairs[i] holds two values only when neither source byte was 255, otherwise it is null;
     * portalExits[i] works the same way with three values, the last starting at 0.
     */
    static short[][] portalPairs;
    static short[][] portalExits;
    static int[] portalIds;
    static int[] portalTargets;
    static int pointCount;
    static byte[] pointTypes;
    static short[] pointValues;
    /**
     * Per-segment flags; a segment whose top four bits equal 0x8000 is skipped when respawning.
     */
    static short[] laneCurve;
    /**
     * Per-segment flags read by drawRoad: the top two bits pick the mode (128 side fill, 64
     * anchored border). Bits 0 and 1 pick the sides in mode 128, the low four bits pick the lane
     * entry in mode 64, and bit 5 ends a run.
     */
    static byte[] laneFlags;
    /**
     * This array and the next seven hold, per slice index, the segment, camera-relative start
     * x/z/y, direction dx/dz/dy, and the perspective scale of the slice end.
     */
    static int[] sliceSegment;
    static int[] sliceX;
    static int[] sliceZ;
    static int[] sliceY;
    static int[] sliceDx;
    static int[] sliceDz;
    static int[] sliceDy;
    static int[] sliceScale;
    /**
     * Window saved by drawRoad per slice: bottom row, left x and width, used to clip that slice's
     * textured rows.
     */
    static int[] clipBottom;
    static int[] clipLeft;
    static int[] clipRight;
    static short[] sliceSpriteCount;
    static Player2[][] sliceSprites;
    static short[] sliceShadowCount;
    static Player2[][] sliceShadows;
    /**
     * Topmost screen row already painted; farther slices only draw above it.
     */
    static int drawBottom;
    /**
     * This array and the two after it hold projected screen x, screen y and width for each slice
     * end (its scale is in sliceScale); a width of 0 marks an end that is not visible.
     */
    static int[] sliceScreenX;
    static int[] sliceScreenY;
    static int[] sliceWidth;
    static int sceneOffset;
    static int wallShade;
    static int shadowNear;
    static int shadowFar;
    static int vertexCount;
    static int[] objColors;
    static short[] objHalfWidth;
    static short[] objHalfDepth;
    static int colorGradientTop;
    static int colorGradientBottom;
    static int colorGlow;
    static int colorTrail;
    static int colorHaze;
    static int tunnelEntranceWidth;
    static int tunnelEntranceHeight;
    static int tunnelHeight;
    static int colorAlert;
    static int colorWarn;
    /**
     * Target camera height per playerCar.tilt, eased to over 6144 units while easeTimer runs; the
     * next two tables do the same for focalLength and cameraY.
     */
    static int[] heightTargets;
    static int[] focalTargets;
    static int[] cameraYTargets;
    static int brakeValue;
    static Player2 playerCar;
    static Player2 chaserCar;
    static boolean bonusReady;
    static int doorState;
    static Player2 allyUnit;
    static int allyState;
    static Player2 bossUnit;
    static Player2 racerCar;
    static Player2 bonusPickup;
    static Player2[] trafficCars;
    static int rankCounter;
    /**
     * Time inside the current intro step, reset to 0 whenever phaseStep advances from step 3 on.
     */
    static int phaseClock;
    static int phaseStep;
    /**
     * When set, renderFrame skips the traffic cars and the ray and cloud effects.
     */
    static boolean crashed;
    /**
     * Crash wait in screen 43; when it reaches 0 the respawn sequence starts.
     */
    static int crashTimer;
    static int bonusBase2;
    static int raceLaps;
    static boolean bossMode;
    /**
     * Five entries, each a pair of ints.
     */
    static int[][] sparkles = new int[5][2];
    static int vanishingX;
    static int blinkTick;
    static boolean restartMusic;
    /**
     * Fixed 30-byte buffer. It is final, so the array reference never changes; only its contents
     * are written.
     */
    static final byte[] textBuffer = new byte[30];
    static int textStart;
    static int textEnd;
    static boolean isPlaying;
    /**
     * Ascending payout steps for a combo; the first one not below comboPoints is paid, or the
     * last one.
     */
    static final int[] pointSteps = {5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
    /**
     * Holds comboCount as it was at the end of the previous updateTimers call, so that upward
     * threshold crossings can be detected.
     */
    static int lastCombo;
    static int allyTimer;
    static int bossTimer;
    /**
     * Marks which of the 29 layer ids advanceInit step 14 must load. It exists only from
     * advanceInit step 1 until step 27 sets it to null.
     */
    static boolean[] doneFlags;
    /**
     * shakeDuration is the starting length and shakeRemaining counts it down by elapsed time;
     * their ratio scales the amplitude in updateShake.
     */
    static int shakeDuration;
    static int shakeRemaining;
    static int shakeAmplitudeX;
    static int shakeAmplitudeY;
    /**
     * Either +1 or -1, flipped on every shake frame so the offset alternates sides.
     */
    static int shakeSign;
    static int shakeStrength;
    /**
     * Shake offsets; cameraShakeX is subtracted from most horizontal draw positions, and the sign of
     * cameraShakeY picks which edge strip renderFrame fills.
     */
    static int cameraShakeX;
    static int cameraShakeY;
    static int[] cloudPoints = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5, 14, -20, 15};
    static int[][] cloudGroups = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
    static int particleSpawnTimer;
    static int particleNext;
    static int spawnDuration;
    /**
     * The particle arrays are read for 26 slots; a particle whose Y is at or below particleBottom
     * is idle.
     */
    static int[] particleX;
    static int[] particleY;
    static int[] particleVX;
    static int[] particleVY;
    static int[] particleAge;
    static int[] particleLife;
    static int particleTop;
    static int particleBottom;
    static int particleFall;
    static int iconIndex;
    static int iconOffset;
    static int iconCount;
    static int[] iconBounds;
    public static String resourcePath = "/ASP3";
    public static byte creditBalance = 5;
    /**
     * Starting value of remainingTime; remainingTime equal to it marks a countdown that has not
     * yet ticked.
     */
    public static int pendingScore = 90000;
    /**
     * Static initializers run in the order they appear, so this takes the 90000 already stored in
     * pendingScore. Later changes to pendingScore do not carry over.
     */
    public static int remainingTime = pendingScore;
    /**
     * Clock reading of the previous in-game frame; 0 means not yet started.
     */
    public static long lastFrameMs = 0L;
    /**
     * Row indexes of main menu rows that get a mark; the drawing loop walks it once with one
     * index, so entries must be in ascending row order or later ones are skipped.
     */
    public static int[] menuHighlights = {2};
    public static int[] menuIconMarks = {1, 2};
    public static int[] rowMarks = {2, 4};
    public static String fullVersionUrlKey = "MIDlet-FullVersion-URL";
    static Image lockImage = null;
    public static int pendingDelayMs = 0;
    public static int pendingStage = 2;
    /**
     * Bit set read by other code: 0x1 marks a new alert, 0x80 a replaced alert, 0x4 and 0x40 score
     * changes, 0x10 a counted kill, 0x80000 any award.
     */
    static int dirtyFlags;
    /**
     * Used in updateGame to map a coordinate wrapped to 0..2047 onto 0..239 pixels.
     */
    private static final int SCREEN_WIDTH = 240;
    /**
     * Depth below which slice ends are clipped.
     */
    private static final int NEAR_PLANE = 500;
    private static final int CANVAS_WIDTH = 240;
    /**
     * Upper bound for easing weights: after the >>12 that follows, a weight of 4096 moves the
     * whole remaining distance in one step.
     */
    private static final int LERP_SCALE = 4096;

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
        liveKeys = new byte[15];
        // setScreen stores the old currentState in previousState. The next line then overwrites that
        // with -1, so nothing is left for revertScreen to return to at startup.
        GameScreen.setScreen(1);
        previousState = -1;
        returnState = -1;
        pausedState = -1;
        gamePhase = 0;
        enteringScreen = true;
        this.setFullScreenMode(true);
    }

    @Override
    public final void hideNotify() {
        // Stops rendering and holds the sound on channel 0 whenever the canvas leaves the display.
        GameScreen.suspendGame();
    }

    @Override
    public final void showNotify() {
        // The returned time is discarded. The restartMusic flag set next makes run() restart
        // the menu tune on the next loop pass.
        System.currentTimeMillis();
        restartMusic = true;
        GameScreen.resumeGame();
        flashTimer = 99999;
        if (resumeState == 1) {
            resumeState = 0;
        }
    }

    /**
     * Runs only once per pause, because paused is set before any other work, so repeated hide
     * events do nothing. Keys are cleared so a key still held when the app was hidden is not seen
     * as pressed later. If channel 0 is playing, its sound decides what happens: 7 or higher is
     * stopped, a lower one paused. Sound errors are swallowed, and paused stays true either way.
     */
    private static void suspendGame() {
        if (paused) {
            return;
        }
        paused = true;
        GameScreen.clearKeyStates();
        try {
            if (!ResourceLoader.isPlaying(0)) {
                return;
            }
            if (ResourceLoader.channelSounds[0] >= 7) {
                ResourceLoader.stopSound(0);
                return;
            }
            ResourceLoader.pauseSound(0);
        } catch (Exception exception) {
            return;
        }
    }

    /**
     * Does nothing unless suspendGame ran first. Key buffers and both frame clocks are reset so
     * the pause length never appears as one huge elapsedMs. For channel 0, states below 37 resume
     * the paused sound, while states 42 and up stop it if it plays; states 37 to 41 leave it as it
     * is. paused is cleared only after this sound work.
     */
    private static void resumeGame() {
        if (!paused) {
            return;
        }
        enteringScreen = true;
        firstFrame = true;
        GameScreen.clearKeyStates();
        lastTickTime = System.currentTimeMillis();
        frameTimer = lastTickTime;
        try {
            if (currentState < 37) {
                ResourceLoader.resumeSound(0);
            } else if (currentState >= 42 && ResourceLoader.isPlaying(0)) {
                ResourceLoader.stopSound(0);
            }
        } catch (Exception exception) {
        }
        paused = false;
    }

    @Override
    public final void run() {
        try {
            this.setCommandListener(null);
            // runTick does nothing until this flag is set.
            started = true;
            while (currentState >= 0) {
                if (paused) {
                    // While paused, each pass only flushes the ResourceLoader and skips drawing.
                    ResourceLoader.flushAll();
                    continue;
                }
                if (restartMusic) {
                    // In Java, & binds tighter than |, so this reads as (state 13, 14, 15, or 20
                    // to 25) and soundOn. For example, state 22 with soundOn true stops
                    // channel 0 and plays sound 0 on it once. State 22 with soundOn
                    // false does nothing.
                    if ((currentState == 13 | currentState == 14 | currentState == 15 | currentState >= 20 & currentState <= 25) & soundOn) {
                        ResourceLoader.stopSound(0);
                        try {
                            ResourceLoader.playSound(0, 0, 1);
                        } catch (Exception exception) {
                        }
                    }
                    if (ResourceLoader.pendingFlush) {
                        ResourceLoader.pendingFlush = false;
                    }
                    restartMusic = false;
                }
                if (!paused) {
                    frameTimer = System.currentTimeMillis();
                    GameScreen.runTick(this.getGraphics());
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
            exception.printStackTrace();
            currentState = -1;
        }
        try {
            GameScreen.resetLoadState();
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
    private static void runTick(Graphics graphics) {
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
        elapsedTotal += elapsedMs;
        animationFrame++;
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
        screenChanged = screenChangePending;
        screenChangePending = false;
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
        synchronized (GameScreen.class) {
            // A key that is already held is ignored. This keeps auto-repeat or duplicate press
            // events from resetting its held-frame count to 1.
            if (liveKeys[action] > 0) {
                return;
            }
            // A new key press marks every other held key as released
            for (int idx = 0; idx < 15; ++idx) {
                if (liveKeys[idx] <= 0 || action == idx) continue;
                GameScreen.liveKeys[idx] = (byte) (liveKeys[idx] * -1);
            }
            // A fresh press starts counting at 1. updateKeyStates then raises it once per frame.
            liveKeys[action] = 1;
        }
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
        synchronized (GameScreen.class) {
            if (liveKeys[action] > 0) {
                GameScreen.liveKeys[action] = (byte) (liveKeys[action] * -1);
            }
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
            gameAction = AppHolder.sScreen.getGameAction(keyCode);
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
     * Turns live key state into a frame snapshot. For example, pressing a key gives liveKeys 1.
     * Each following frame copies the value and counts up: 1, 2, 3. A release at 5 stores -5,
     * which the next frame copies into keyStates before clearing liveKeys to 0. The frame after
     * that reads 0. The key callbacks wait while it runs, so no press or release is overwritten.
     */
    private static synchronized void updateKeyStates() {
        for (int index = 0; index < 15; ++index) {
            GameScreen.keyStates[index] = GameScreen.liveKeys[index];
            if (liveKeys[index] == 0) continue;
            if (liveKeys[index] < 0) {
                liveKeys[index] = 0;
                continue;
            }
            // Counting stops at 126, because a byte raised past 127 wraps to a negative number
            // that would read as a release.
            if (liveKeys[index] >= 126) continue;
            GameScreen.liveKeys[index] = (byte) (liveKeys[index] + 1);
            // Soft keys count as released right after one frame
            if (index < 13) continue;
            GameScreen.liveKeys[index] = (byte) (liveKeys[index] * -1);
        }
    }

    private static void clearKeyStates() {
        for (int index = 0; index < 15; ++index) {
            GameScreen.keyStates[index] = 0;
            GameScreen.liveKeys[index] = 0;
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
     * Every state change goes through here. The outgoing state is kept in previousState, the phase goes
     * back to 0, and the menu and change flags are raised. Calling revertScreen twice therefore
     * toggles between two states: from 5, setScreen(8) leaves previousState at 5, and revertScreen then
     * sets previousState to 8 and currentState back to 5.
     */
    private static void setScreen(int screen) {
        previousState = currentState;
        currentState = screen;
        gamePhase = 0;
        enteringScreen = true;
        screenChangePending = true;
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
        GameScreen.setScreen(previousState);
    }

    /**
     * Allocates the per-game arrays and then resets them. resetGameState must come last, because
     * it writes into playerState, stageBytes, medals, bestScores, slotBits and slotMasks
     * and would fail on arrays that are not yet allocated.
     */
    private static void initGame() throws Exception {
        Player2.frameTable = null;
        slowMotionTimer = 0;
        slowMotion = false;
        goalMet = false;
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
        endingsShown = 0;
        stageBytes = new byte[1][16];
        medals = new byte[4];
        bestScores = new int[4];
        scoreArray = new int[22];
        GameScreen.initMenus();
        dropTable = new int[4];
        // With language at -1 when resetGameState runs, isMetric ends up true.
        language = -1;
        ResourceLoader.initSounds(9, 100);
        confirmSound = false;
        soundOn = false;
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
        totalScore = 0;
        GameScreen.playerState[4] = -1;
        GameScreen.playerState[1] = 0;
        GameScreen.playerState[2] = 0;
        GameScreen.playerState[0] = 0;
        GameScreen.playerState[3] = 0;
        GameScreen.playerState[5] = 0;
        endingsShown = 0;
        for (int sub = 0; sub < 1; ++sub) {
            for (int idx = 0; idx < 16; ++idx) {
                GameScreen.stageBytes[sub][idx] = 0;
            }
        }
        for (int sub = 0; sub < medals.length; ++sub) {
            GameScreen.medals[sub] = 0;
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
        unlockedStage = 0;
        isMetric = language != 0;
    }

    /**
     * Arms a three-step sequence. fadeStep 2 is drawn first, and fadeKey selects the sprite frame
     * for step 1.
     */
    static void startFade(int value) {
        GameScreen.fadeTimer = 0;
        GameScreen.fadeStep = 2;
        GameScreen.fadeKey = value;
    }

    /**
     * Each call draws one step and counts fadeStep down by one. Step 2 draws menuSprites frame 0
     * at the origin, step 1 paints text fadeKey in the font activeLayers[0], and step 0 sets
     * fadeTimer to 16384. From -1 onward
     * nothing happens until startFade runs again. All drawing goes to overlayGraphics, so that
     * must be set before the first call.
     */
    private static void drawFadeStep() {
        if (fadeStep < 0) {
            return;
        }
        switch (fadeStep) {
            case 0: {
                GameScreen.fadeTimer = 16384;
                break;
            }
            case 1: {
                int i = 0;
                // The sprite is drawn at y 14 instead of 13 whenever language is not 0.
                if (language != 0) {
                    i = 1;
                }
                activeLayers[0].paint(overlayGraphics, ResourceLoader.getText(fadeKey), 95, 13 + i, 3);
                break;
            }
            case 2: {
                menuSprites.drawFrame(overlayGraphics, 0, 0, 0, 0);
            }
        }
        GameScreen.fadeStep = fadeStep - 1;
    }

    private static void drawLogoAt(int x, int y) {
        // Anchor 0 is treated as top-left by MIDP drawImage. screenGraphics is valid only once
        // runTick has assigned it for the current frame.
        screenGraphics.drawImage(GameScreen.bannerImage, x, y, 0);
    }

    /*
     * Holds the game's shared state in static fields, together with the routines that load stage
     * records, build and draw sprite frames, lay out text and numbers, and turn game events into score
     * changes. Stage data is read once into parallel arrays indexed by stage number. Sprite frames are
     * first put together by buildFrameImage into a cache keyed by buffer id, then drawn scaled by
     * drawFrame or faded by tintFrame, and pixelBuffer serves as scratch space for both steps.
     * Collisions are mapped to event codes in handleCollision, and handleEvent turns each code into an
     * awardPoints call plus an on-screen alert. updateTimers then calls the ally, chaser and boss from
     * comboCount thresholds and elapsed time, with all methods sharing state through these fields.
     */

    // Reads the header and the 16 stage records of the given resource.
    private static void loadLevelData(final int id) throws Exception {
        // Layout: a 4-byte header, then 16 records of word id, byte parameter and byte block
        // count. Entry 0 of each record is a single word, and every later entry is a type word, a
        // position byte and a word of four packed nibbles. A block count of at least one is
        // needed, since entry 0 is always written; for that entry, blockPositions and animData
        // stay zero.
        ResourceLoader.seek(id);
        headerData = new byte[4];
        for (int i = 0; 4 > i; ++i) {
            headerData[i] = (byte)ResourceLoader.readByte();
        }
        stageIds = new int[16];
        stageParams = new int[16];
        blockCounts = new byte[16];
        colorMaps = new int[16][];
        blockPositions = new byte[16][];
        animData = new byte[16][][];
        for (int n = 0; n < 16; ++n) {
            stageIds[n] = ResourceLoader.readShort();
            stageParams[n] = ResourceLoader.readByte();
            blockCounts[n] = (byte)ResourceLoader.readByte();
            colorMaps[n] = new int[blockCounts[n]];
            animData[n] = new byte[blockCounts[n]][4];
            blockPositions[n] = new byte[blockCounts[n]];
            colorMaps[n][0] = ResourceLoader.readShort();
            for (int j = 1; j < blockCounts[n]; ++j) {
                final int type = ResourceLoader.readShort();
                // Only the low 12 bits are kept as the colour map value; the bits above them are
                // used next as sign flags.
                colorMaps[n][j] = (type & 0xFFF);
                blockPositions[n][j] = (byte)ResourceLoader.readByte();
                // The top bits of the word carry the sign of each packed nibble.
                final int signFlags = type >> 12;
                final int packed = ResourceLoader.readShort();
                // Nibble k comes from bits 4k..4k+3 and is negated when sign bit k is set; for
                // example, packed 0x2301 with flags 0b0100 gives {1, 0, -3, 2}.
                for (int k = 0; k < 4; ++k) {
                    animData[n][j][k] = (byte)(packed >> k * 4 & 0xF);
                    if ((signFlags >> k & 0x1) != 0x0) {
                        animData[n][j][k] = (byte)(-animData[n][j][k]);
                    }
                }
            }
        }
    }

    // Applies a 12-bit fixed-point percentage; entries 1 and 2 act inversely.
    private static int scaleCoord(final int value, final int scaleIndex, final int[] scales) {
        // Result is value + value*s/4096. For example, value 1000 with s 410 gives 1000 + 100 =
        // 1100, and for entries 1 and 2 it gives 1000 - 100 = 900.
        int s = scales[scaleIndex];
        if (scaleIndex == 1 || scaleIndex == 2) {
            s = -s;
        }
        return value + (value * s >> 12);
    }

    private static void scalePlayer(final Player2 p, final int[] scale) {
        // When playerState[4] is 0, 20 is added to every entry of the caller's array in place, so
        // repeated calls with the same array add up.
        if (playerState[4] == 0) {
            for (int i = 0; i < scale.length; ++i) {
                scale[i] += 20;
            }
        }
        for (int i = 0; i < 4; ++i) {
            // All four power levels use entry 0, while grip and drag use the inverted entries 2
            // and 1, so a positive entry there lowers them.
            p.weights[i] = scaleCoord(p.weights[i], 0, scale);
        }
        p.grip = scaleCoord(p.grip, 2, scale);
        p.drag = scaleCoord(p.drag, 1, scale);
    }

    // Composes all pieces of a sprite frame into a cached ARGB buffer.
    private static void buildFrameImage(final int bufferId, final int group, final int frame) {
        final SpriteSheet set = layers[group];
        final int[] box = new int[4];
        // box receives the frame bounds as min x, min y, max x, max y; the cached image covers
        // exactly that box, with (x0, y0) as its origin.
        set.measureFrame(box, frame, 0, 0, 0);
        final int x0 = box[0];
        final int y0 = box[1];
        final int w = box[2] - box[0];
        final int h = box[3] - box[1];
        System.gc();
        final int[] pixels = new int[w * h];
        final byte pieces = set.frameCount[frame];
        // Each piece takes four bytes of pieceData (module index, x, y, flags), so the frame's
        // first piece lies at frameStart*4.
        int pi = set.frameStart[frame] << 2;
        for (int j = 0; j < pieces; ++j) {
            final byte index = set.pieceData[pi++];
            final int xp = set.pieceData[pi++] - x0;
            final int yp = set.pieceData[pi++] - y0;
            final byte flags = set.pieceData[pi++];
            final byte pw = set.moduleWidth[index];
            final byte ph = set.moduleHeight[index];
            final int flipX = ((flags & 0x1) != 0x0) ? 1 : 0;
            final int flipY = ((flags & 0x2) != 0x0) ? 1 : 0;
            // Both branches leave the piece's pixels in pixelBuffer, row by row with width pw, and
            // the copy loop below reads them from there.
            if (set.modulePixels != null) {
                set.renderModule(index, 0);
            }
            else if (set.moduleImages != null && set.moduleImages[set.currentPalette] != null && null != set.moduleImages[set.currentPalette][index]) {
                unpackImageRows(set.moduleImages[set.currentPalette][index], pixelBuffer, 0, pw, 0, 0, pw, ph);
            }
            int yy = 0;
            int yEnd = ph;
            int yStep = 1;
            // Flipping in Y walks destination rows from bottom to top while source rows are still
            // read in order, so source row 0 lands on row ph-1.
            if (flipY != 0) {
                yy = ph - 1;
                yEnd = -1;
                yStep = -1;
            }
            int p = 0;
            for (int y = yy; y != yEnd; y += yStep) {
                int dp = (yp + y) * w + xp;
                if (flipX == 0) {
                    for (int remaining = pw; 0 < remaining--; ++p, ++dp) {
                        // Pixels with zero alpha are skipped, so later pieces cover earlier ones
                        // only where they are opaque.
                        if ((pixelBuffer[p] & 0xFF000000) != 0x0) {
                            pixels[dp] = pixelBuffer[p];
                        }
                    }
                }
                else {
                    // Flipping in X jumps p to the end of the source row and reads it backwards
                    // while dp still moves forward; the ++p after the loop leaves p at the start
                    // of the next row.
                    p += pw - 1;
                    for (int k = 0; k < pw; ++k) {
                        if ((pixelBuffer[p - k] & 0xFF000000) != 0x0) {
                            pixels[dp] = pixelBuffer[p - k];
                        }
                        ++dp;
                    }
                    ++p;
                }
            }
        }
        cacheIndex[bufferId] = pixels;
        cacheData[bufferId] = new byte[4];
        // Width, height and offsets are stored as bytes, so they must stay between -128 and 127 to
        // read back unchanged in drawFrame.
        cacheData[bufferId][0] = (byte)w;
        cacheData[bufferId][1] = (byte)h;
        cacheData[bufferId][2] = (byte)x0;
        cacheData[bufferId][3] = (byte)y0;
    }

    // Draws a cached frame scaled by a 12-bit fixed-point factor (at most 2x).
    static void drawFrame(final int bufferId, final int scale, final int x, final int y, final int transform) {
        final int[] pixels = cacheIndex[bufferId];
        // The factor is capped at 8192 (2x); 4096 means 1x. A factor of 0 gives a 0x0 output, and
        // the loops never divide by it.
        final int kk = (scale > 8192) ? 8192 : scale;
        final byte srcW = cacheData[bufferId][0];
        final byte srcH = cacheData[bufferId][1];
        final byte cx = cacheData[bufferId][2];
        final byte cy = cacheData[bufferId][3];
        final int outW = srcW * kk >> 12;
        final int outH = srcH * kk >> 12;
        // The frame's origin offset is scaled as well, so the image stays anchored at the point it
        // was built around.
        final int ox = cx * kk >> 12;
        final int oy = cy * kk >> 12;
        int startX = 0;
        int stepX = 1;
        if ((transform & 0x1) != 0x0) {
            startX = outW - 1;
            stepX = -1;
        }
        int startY = 0;
        int stepY = 1;
        if ((transform & 0x2) != 0x0) {
            startY = outH - 1;
            stepY = -1;
        }
        int dy = startY;
        for (int j = 0; j < outH; ++j) {
            int dx = startX;
            for (int i = 0; i < outW; ++i) {
                // Nearest-neighbour sampling around the centre: with srcW 40 and factor 6144, outW
                // is 60. Column 0 maps to ((0-30)<<12)/6144 + 20 = 0, and column 59 maps to 19 +
                // 20 = 39; out-of-range values are clamped to the edge.
                int tx = (i - (outW >> 1) << 12) / kk + (srcW >> 1);
                int ty = (j - (outH >> 1) << 12) / kk + (srcH >> 1);
                if (tx < 0) {
                    tx = 0;
                }
                if (tx >= srcW) {
                    tx = srcW - 1;
                }
                if (ty < 0) {
                    ty = 0;
                }
                if (ty >= srcH) {
                    ty = srcH - 1;
                }
                // Writes into pixelBuffer row by row with stride outW; flipping only reverses the
                // destination index, not the sampling.
                pixelBuffer[dx + dy * outW] = pixels[tx + ty * srcW];
                dx += stepX;
            }
            dy += stepY;
        }
        try {
            screenGraphics.drawRGB(pixelBuffer, 0, outW, x + ox, y + oy, outW, outH, true);
        }
        catch (Exception ex) {}
    }

    // Sets the alpha of every non-transparent pixel of a cached frame.
    private static void tintFrame(final int bufferId, final int alpha) {
        final int[] pixels = cacheIndex[bufferId];
        final int length = pixels.length;
        // Only the low 8 bits of alpha are used. Fully transparent pixels are left alone, so once
        // alpha 0 has been applied those pixels count as transparent and later calls skip them.
        final int a = alpha & 0xFF;
        for (int i = length - 1; 0 <= i; --i) {
            if ((pixels[i] & 0xFF000000) != 0x0) {
                pixels[i] = ((pixels[i] & 0xFFFFFF) | a << 24);
            }
        }
    }

    private static void fillClipped(int x, int y, int width, int height) {
        final int cx = screenGraphics.getClipX();
        final int cy = screenGraphics.getClipY();
        final int cw = screenGraphics.getClipWidth();
        final int ch = screenGraphics.getClipHeight();
        // Returns without drawing when the rectangle lies fully outside the current clip;
        // otherwise each edge is trimmed to it. For example, with clip x 0..176, x -10 and width
        // 50 become x 0 and width 40.
        if (x >= cx + cw || x + width < cx || y >= cy + ch || y + height < cy) {
            return;
        }
        if (x < cx) {
            final int rem = cx - x;
            x += rem;
            width -= rem;
        }
        if (x + width >= cx + cw) {
            final int rem = x + width - (cx + cw);
            width -= rem;
        }
        if (y < cy) {
            final int rem = cy - y;
            y += rem;
            height -= rem;
        }
        if (y + height >= cy + ch) {
            final int rem = y + height - (cy + ch);
            height -= rem;
        }
        screenGraphics.fillRect(x, y, width, height);
    }

    static void drawTriangle(final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        screenGraphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // Writes the number right-aligned into textBuffer, optionally followed by a unit string.
    private static void formatNumber(final int value, final int numberUnit, final int decimalPlaces) {
        // ASCII codes are written directly: 48 + digit for digits, 46 for '.', 32 for a space and
        // 45 for '-'.
        int count = 0;
        int num = value;
        boolean negative = false;
        if (num < 0) {
            num = -num;
            negative = true;
        }
        int ti = textBuffer.length - 1;
        // A non-negative numberUnit loads that resource as a suffix, copies it to the end of
        // textBuffer and puts a space before it; digits are then written leftwards from just
        // before that space.
        if (0 <= numberUnit) {
            final byte[] unitStr = ResourceLoader.getText(numberUnit);
            final int unitLen = unitStr.length;
            final int si = ti - unitLen;
            System.arraycopy(unitStr, 0, textBuffer, si + 1, unitLen);
            ti = si - 1;
            textBuffer[si] = 32;
        }
        do {
            ++count;
            textBuffer[ti--] = (byte)(48 + num % 10);
            num /= 10;
            // The point follows the first decimalPlaces digits counted from the right; for
            // example, 1234 with 2 gives "12.34". The loop stops once num reaches 0, so with fewer
            // digits than that no point is written.
            if (decimalPlaces == count) {
                textBuffer[ti--] = 46;
            }
            // Only for unit resources 49 and 85 are digits grouped in threes with spaces; for
            // example, 1234567 becomes "1 234 567".
            if (0 < num && (numberUnit == 49 || numberUnit == 85) && 0 == count % 3) {
                textBuffer[ti--] = 32;
            }
        } while (0 <= ti && 0 < num);
        // The minus sign is added only if the buffer still has room; the loop also stops early
        // when the buffer is full.
        if (negative && 0 <= ti) {
            textBuffer[ti--] = 45;
        }
        textStart = ti + 1;
        textEnd = textBuffer.length;
    }

    private static int drawNumber(final int value, final int numberUnit, final int decimalPlaces, final int fontId, final int x, final int y, final int anchor) {
        formatNumber(value, numberUnit, decimalPlaces);
        // The range fields limit the painter to the formatted slice of textBuffer and are reset to
        // -1 afterwards. The returned width is whatever the paint left in
        // SpriteSheet.measuredWidth.
        SpriteSheet.rangeStart = textStart;
        SpriteSheet.rangeEnd = textEnd;
        drawText(textBuffer, fontId, x, y, anchor);
        SpriteSheet.rangeStart = -1;
        SpriteSheet.rangeEnd = -1;
        return SpriteSheet.measuredWidth;
    }

    // Returns the position where the line starting at start must be broken to fit maxWidth.
    private static int findLineBreak(final byte[] text, final int font, final int start, final int maxWidth) {
        int curWidth = 0;
        int pos = start;
        int breakPos = pos;
        boolean inWord = true;
        int wordStart = pos;
        final int textLen = text.length;
        // Steps through words and spaces: each whole word is measured when the space after it is
        // reached, and each space adds glyphWidth[3]. breakPos always holds the last space or end
        // position that still fit.
        while (curWidth < maxWidth) {
            // At the end of text or at a line feed, the last word is counted; that end becomes the
            // break only if everything still fits.
            if (pos == textLen || text[pos] == 10) {
                if (inWord) {
                    activeLayers[font].measureRange(text, wordStart, pos);
                    curWidth += SpriteSheet.measuredWidth;
                }
                if (curWidth < maxWidth) {
                    breakPos = pos;
                }
                return breakPos;
            }
            if (inWord) {
                if (text[pos] == 32) {
                    activeLayers[font].measureRange(text, wordStart, pos);
                    curWidth += SpriteSheet.measuredWidth;
                    // If this word overflows, the break stays at the previous space; if the first
                    // word already overflows, start itself is returned.
                    if (curWidth >= maxWidth) {
                        return breakPos;
                    }
                    breakPos = pos;
                    inWord = false;
                    // pos is not moved here; the next pass sees the same space in the space state,
                    // adds its width and steps past it.
                    continue;
                }
                else {
                    ++pos;
                }
            }
            else if (text[pos] == 32) {
                curWidth += activeLayers[font].offsets[3];
                ++pos;
            }
            else {
                wordStart = pos;
                inWord = true;
            }
        }
        return breakPos;
    }

    // Returns a copy of the text with line feeds inserted so that each line fits maxWidth.
    private static byte[] wrapText(final byte[] text, final int font, final int maxWidth) {
        int pos = 0;
        final int textLen = text.length;
        final byte[] result = new byte[textLen];
        System.arraycopy(text, 0, result, 0, textLen);
        int breakPos;
        for (; pos < textLen; pos = breakPos + 1) {
            // Break positions are looked up in the unmodified text, and only the copy gets line
            // feeds, which replace the space at each break.
            breakPos = findLineBreak(text, font, pos, maxWidth);
            // When nothing fits (start is returned), the rest of the text is left as it is and
            // wrapping ends.
            if (breakPos == pos) {
                breakPos = textLen;
            }
            if (breakPos < textLen) {
                result[breakPos] = 10;
            }
        }
        return result;
    }

    private static void drawTextResource(final int resId, final int fontId, final int x, final int y, final int anchor) {
        drawText(ResourceLoader.getText(resId), fontId, x, y, anchor);
    }

    private static void drawString(final String text, final int fontId, final int x, final int y, final int anchor) {
        final byte[] bytes = new byte[text.length()];
        for (int i = 0; i < bytes.length; ++i) {
            // Each char is cast to byte, so only its low 8 bits reach the font.
            bytes[i] = (byte)text.charAt(i);
        }
        drawText(bytes, fontId, x, y, anchor);
    }

    private static void drawText(final byte[] text, final int fontId, final int x, final int y, final int anchor) {
        activeLayers[fontId].paint(GameScreen.screenGraphics, text, x, y, anchor);
    }

    private static void drawTextShadow(final byte[] text, final int fontId, final int x, final int y, final int anchor) {
        activeLayers[fontId].paintShadow(GameScreen.screenGraphics, text, x, y, anchor);
    }

    private static byte[] concatArrays(final byte[] a, final byte[] b) {
        final byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    static void startCrash() {
        // Does nothing while crashed is already set, so repeated calls before it is cleared have
        // no effect.
        if (!GameScreen.crashed) {
            GameScreen.cameraLateral = GameScreen.playerCar.lateral;
            GameScreen.crashed = true;
            GameScreen.crashTimer = 14336;
            Player2.stopForCrash();
            GameScreen.playerCar.gear = 1;
            setScreen(43);
        }
    }

    private static void awardPoints(final boolean speedOnly, final int pointIndex, final int comboAmount, final int speedAmount, final int statIndex, final int statIndex2, final boolean toCombo) {
        // points comes from pointSteps at index pointIndex; comboCount and energy rise before
        // anything else, and handleEvent caps them afterwards.
        int points = pointSteps[pointIndex];
        comboCount += comboAmount;
        energy += speedAmount;
        dirtyFlags |= 0x80000;
        if (difficulty != 3 && difficulty != 1) {
            dirtyFlags |= 0x4;
        }
        // In difficulty 3, speedOnly awards take points away: the amount is capped at stageScore, so
        // stageScore never goes below zero if it started at zero or above. The stat
        // scoreArray[statIndex] drops by the same amount.
        if (difficulty == 3 && speedOnly) {
            if (points > stageScore) {
                points = stageScore;
            }
            stageScore -= points;
            dirtyFlags |= 0x40;
            scoreArray[statIndex] -= points;
            if (0 <= statIndex2) {
                scoreArray[statIndex2]++;
            }
        }
        else {
            final boolean doubled = bossUnit.active;
            // toCombo awards go to comboPoints and comboAwards and set comboTimer instead of
            // changing stageScore.
            if (toCombo) {
                comboPoints += points;
                comboAwards += 1;
                comboTimer = 8192;
            }
            else {
                stageScore += points;
                // While bossUnit is active the stageScore gain is doubled, and the extra part is also
                // tallied in scoreArray[13].
                if (doubled) {
                    stageScore += points;
                    scoreArray[13] += points;
                }
                dirtyFlags |= 0x40;
            }
            scoreArray[statIndex] += points;
            // statIndex2 of -1 skips the extra counter; otherwise it counts how many awards of
            // this kind were made.
            if (0 <= statIndex2) {
                scoreArray[statIndex2]++;
            }
        }
    }

    static void queueEffect(final int animType, final boolean isCritical) {
        // Frame numbers start 37 into hudSprites. Since effectHead wraps back to 0 after 1, there
        // is a single slot, and each new effect replaces the current one.
        effectFrames[effectHead] = animType + 37;
        effectTimers[effectHead] = 4096;
        effectLoop[effectHead] = isCritical;
        ++effectHead;
        if (1 == effectHead) {
            effectHead = 0;
        }
    }

    // Draws the queued effect rising from (x, y) while its timer runs down.
    static void drawEffects(final int x, final int y) {
        for (int i = 0; i < 1; ++i) {
            if (0 < effectTimers[0]) {
                // The effect rises 0 to 30 pixels as its timer runs from 4096 to 0; for example,
                // timer 2048 gives yOff 15.
                final int yOff = (4096 - effectTimers[0]) * 30 / 4096;
                // Looped effects draw hudSprites frame 54 under the effect frame first.
                if (effectLoop[0]) {
                    GameScreen.hudSprites.drawFrame(GameScreen.screenGraphics, 54, x, y - yOff, 0);
                }
                GameScreen.hudSprites.drawFrame(GameScreen.screenGraphics, effectFrames[0], x, y - yOff, 0);
                // The timer drops by frameDelta each time this is drawn, so the rise speed follows
                // frame time.
                effectTimers[0] -= frameDelta;
            }
        }
    }

    static void handleEvent(final int event) {
        switch (event) {
            case 0: {
                awardPoints(false, 2, 2, 10, 5, 6, false);
                break;
            }
            case 1: {
                awardPoints(false, 3, 3, 20, 7, 8, false);
                break;
            }
            case 2: {
                awardPoints(true, 1, 2, 25, 13, -1, false);
                break;
            }
            case 3: {
                if (GameScreen.playerCar.speed > 227555) {
                    awardPoints(false, 3, 3, 512, 11, 12, false);
                    break;
                }
                break;
            }
            case 4: {
                awardPoints(false, 3, 2, 256, 9, 10, false);
                break;
            }
            case 5: {
                // Speeds from 170666 to 341333 map linearly onto combo 0..4096. For example, speed
                // 256000 gives combo 2048, photoStep 4 + 3 = 7, combo amount 2 + 4 = 6 and energy
                // 512 + 256 = 768.
                if (difficulty != 3 && GameScreen.playerCar.speed > 170666) {
                    final int combo = (GameScreen.playerCar.speed >= 341333) ? 4096 : ((GameScreen.playerCar.speed - 170666 << 12) / 170667);
                    photoStep = 4 + (Math.min(Math.max(combo, 0), 4096) * 6 >> 12);
                    awardPoints(true, photoStep, 2 + (Math.min(Math.max(combo, 0), 4096) * 8 >> 12), 512 + (Math.min(Math.max(combo, 0), 4096) * 512 >> 12), 13, -1, false);
                    GameScreen.takingPhoto = true;
                    GameScreen.bumpOffset = 0;
                    GameScreen.photoTimer = 16384;
                    setScreen(44);
                    break;
                }
                break;
            }
            case 6: {
                awardPoints(true, 4, 2, 85, 3, 4, false);
                break;
            }
            case 7:
            case 12: {
                awardPoints(true, 3, 5, 51, 3, 4, false);
                break;
            }
            case 8:
            case 10:
            case 14: {
                awardPoints(event != 14, 5, 5, 256, 3, 4, true);
                break;
            }
            case 11: {
                awardPoints(true, 5, 5, 256, 3, 4, true);
                break;
            }
            case 13: {
                awardPoints(true, 5, 5, 256, 3, 4, true);
                break;
            }
            case 15: {
                // From lap 2 onwards this returns at once, which skips the caps and the alert
                // below.
                if (GameScreen.playerCar.lapCount >= 2) {
                    return;
                }
                // The bonus is (trackLength - progress + bonusBase2) * 1024 / 100; for example, 50
                // remaining gives 512.
                timerBonus = trackLength - GameScreen.playerCar.progress + GameScreen.bonusBase2;
                timerBonus <<= 10;
                timerBonus /= 100;
                break;
            }
            case 20: {
                // Event 20 has no break, so it also runs event 16's award.
                GameScreen.bossMode = true;
            }
            case 16: {
                awardPoints(false, 8, 15, 1536, 1, 2, true);
                break;
            }
            case 17: {
                awardPoints(true, 9, 20, 2048, 1, 2, true);
                break;
            }
            case 18: {
                awardPoints(false, 9, 20, 1536, 1, 2, true);
                break;
            }
            case 19: {
                awardPoints(true, 8, 15, 768, 1, 2, true);
                break;
            }
        }
        // Events with no case here, such as 9, change no score but still reach these caps and the
        // alert.
        if (250 < GameScreen.comboCount) {
            GameScreen.comboCount = 250;
        }
        if (4096 < GameScreen.energy) {
            GameScreen.energy = 4096;
        }
        // A new alert replaces the running one unless that one ranks higher.
        if (0 >= GameScreen.alertTimer || event + 22 >= alertText) {
            if (0 < GameScreen.alertTimer) {
                dirtyFlags |= 0x80;
            }
            dirtyFlags |= 0x1;
            alertText = event + 22;
            GameScreen.alertTimer = 12288;
        }
    }

    static void startSlowMotion() {
        slowMotionTimer = 12288;
        slowMotion = true;
    }

    private static void countKill(final Player2 s) {
        // Kinds 1 and 3 both add to takedowns; flag 0x10 is set for any kind.
        if (s.kind == 3) {
            ++takedowns;
        }
        else if (s.kind == 1) {
            ++takedowns;
        }
        dirtyFlags |= 0x10;
    }

    static void handleCollision(final Player2 s, final int resultCode) {
        // Result code 0 maps to events 16, 17, 19 or 20. In difficulty 3 the choice depends on
        // kind and subtype, and the method returns there without counting a kill.
        if (0 == resultCode) {
            if (difficulty == 3) {
                if (s.kind == 3) {
                    handleEvent(17);
                }
                else if (0 == s.subtype) {
                    handleEvent(20);
                }
                else {
                    handleEvent(19);
                }
                return;
            }
            // In difficulty 2 the kill is counted before the award, and kinds other than 1 and 3
            // only get counted.
            if (difficulty == 2) {
                countKill(s);
            }
            if (s.kind == 3) {
                handleEvent(17);
            }
            else if (s.kind == 1) {
                handleEvent(16);
            }
        }
        else if (s.kind == 2) {
            if (difficulty == 3) {
                handleEvent(12);
            }
            else {
                handleEvent(7);
            }
        }
        else if (s.kind == 1) {
            if (difficulty == 3) {
                if (0 == s.subtype) {
                    handleEvent(14);
                }
                else {
                    handleEvent(13);
                }
            }
            else if (3 == resultCode) {
                if (1 < GameScreen.playerCar.gear) {
                    handleEvent(9);
                }
                else {
                    handleEvent(8);
                }
            }
            else {
                handleEvent(10);
            }
        }
        else if (s.kind == 3) {
            handleEvent(11);
        }
    }

    private static void updateTimers(final int dt) throws Exception {
        // Difficulty 1 runs on elapsed time only. playerState[3] picks which timers run, and a
        // timer just holds its value while its condition is false. Difficulty 3 has no timer work
        // here.
        if (difficulty == 1) {
            final byte mode = playerState[3];
            if ((mode == 0 || mode == 2) && !allyUnit.active) {
                allyTimer += dt;
                // The timer is tested after adding dt. With dt 1024 each call, the ally call
                // comes on the 20th call and the timer then restarts at 0.
                if (20480 <= allyTimer) {
                    Player2.callAlly();
                    allyTimer = 0;
                }
            }
            if ((mode == 1 || mode == 2) && !bossUnit.active) {
                bossTimer += dt;
                if (40960 <= bossTimer) {
                    Player2.callBoss();
                    bossTimer = 0;
                }
            }
            if (2 <= playerCar.lapCount && !racerCar.active) {
                bonusReady = hintShown;
            }
        }
        else if (difficulty == 0 || difficulty == 2 || difficulty == 4) {
            // comboCount may have dropped since the last call; lowering lastCombo first makes
            // sure each crossing test compares against a value not above the current count.
            if (lastCombo > comboCount) {
                lastCombo = comboCount;
            }
            final int obstacleThreshold = (2 == playerState[4]) ? 122 : 172;
            // These fire once per upward crossing: the ally at 95, and the warning at 122 when
            // playerState[4] is 2 or at 172 otherwise.
            if (95 <= comboCount && lastCombo < 95) {
                Player2.callAlly();
            }
            if (obstacleThreshold <= comboCount && lastCombo < obstacleThreshold) {
                Player2.callChaser();
            }
            if (210 <= comboCount) {
                // The timer is checked before dt is added, so the tick comes one call after it
                // reaches 20480. If the lap and progress test fails, the timer stays full and is
                // checked again every call.
                if (20480 <= bossTimer) {
                    if (playerCar.lapCount < raceLaps || playerCar.progress <= trackLength - 20) {
                        Player2.callBoss();
                        bossTimer = 0;
                    }
                }
                else {
                    bossTimer += dt;
                }
            }
            if (250 <= comboCount) {
                // While allyUnit is active the ally timer is held at 0, so the 40960 count
                // starts over once the ally becomes inactive.
                if (allyUnit.active) {
                    allyTimer = 0;
                }
                else if (40960 <= allyTimer) {
                    Player2.callAlly();
                    allyTimer = 0;
                }
                else {
                    allyTimer += dt;
                }
            }
            lastCombo = comboCount;
        }
    }

    /*
     * Reads level, actor and player settings out of packed binary resources through ResourceLoader
     * into static tables, and builds the images the screen draws from them: sprite frames whose
     * magenta pixels become transparent, and sets of one-pixel-high shaded strips. Every method shares
     * state through static fields, so call order matters. loadLevel fills the portal, track and colour
     * tables that updatePortals and redrawSection later read, and loadStageMaps must run before
     * loadBackgroundLayer takes its per-slot tables. loadTileSet and loadStageMaps seek within
     * whatever resource is already open, while loadLevel and loadSettings open their own. Most loaders
     * catch every exception and return silently, leaving tables partly filled.
     */

    /**
     * Reads one player record from resource "/7" at position index into player and returns the
     * record's first byte, or -1 if a failure comes before that byte. A later failure still
     * returns that byte and leaves the player partly filled.
     */
    private static int loadSettings(int index, Player2 player) {
        int bytesRead = -1;
        try {
            ResourceLoader.open("/7");
            ResourceLoader.seek(index);

            // Cleared first, so a record that fails partway still starts from zero bounds.
            player.setBounds(0, 0, 0, 0);

            int i = ResourceLoader.readByte();
            bytesRead = i;
            player.hasBuiltInDriver = ResourceLoader.readByte() != 0;
            // Shifted into 12-bit fixed point, so a stored 3 becomes 12288.
            player.scale = ResourceLoader.readShort() << 12;
            player.bitWidth = ResourceLoader.lowBits(ResourceLoader.readShort(), 8);

            for (i = 0; i < 4; i++) {
                int buf = ResourceLoader.readShort();
                // Scales the stored value by 10/36 in 12-bit fixed point: 36 gives 36 * 4096 * 10
                // / 36 = 40960, which is 10.0.
                player.weights[i] = (buf << 12) * 10 / 36;
            }

            int count = ResourceLoader.readByte();
            // Entry 0 is a fixed zero, so steps has one more slot than the stored count; a count
            // of 0 gives just {0}.
            player.gearSpeeds = new int[count + 1];
            player.gearSpeeds[0] = 0;

            for (i = 0; i < count; i++) {
                int buf = ResourceLoader.readShort();
                player.gearSpeeds[i + 1] = (buf << 12) * 10 / 36;
            }

            player.params = new short[12];

            // The multiply runs before the shift, so a byte of 100 gives (1000 << 12) / 1000 =
            // 4096, which is 1.0 in 12-bit fixed point.
            int x = (i = ResourceLoader.readByte()) * 10 << 12;
            i = x / 1000;
            player.params[0] = (short) i;

            x = (i = ResourceLoader.readByte()) * 10 << 12;
            i = x / 1000;
            player.params[1] = (short) i;

            player.params[2] = (short) (ResourceLoader.readByte() * 100);
            // maxParam starts equal to params[2]; params[3] is not written here and keeps its
            // default 0.
            player.maxParam = player.params[2];

            player.params[4] = (short) ResourceLoader.readByte();
            player.params[5] = (short) ResourceLoader.readByte();
            player.params[6] = (short) ResourceLoader.readByte();
            player.params[7] = (short) ResourceLoader.readByte();
            player.params[8] = (short) ResourceLoader.readByte();

            int buf = ResourceLoader.readByte();
            player.params[9] = (short) (buf * 10);
            player.params[10] = (short) ResourceLoader.readByte();
            player.params[11] = (short) ResourceLoader.readByte();

            // only the first kind keeps the shared colour ramps, the others skip them
            if (player.kind == 0) {
                Player2.colorRamps = new byte[6][];
                for (i = 0; i < 6; i++) {
                    int n = ResourceLoader.readByte();
                    Player2.colorRamps[i] = new byte[n * 3];
                    if (n > 0) {
                        ResourceLoader.readBytes(Player2.colorRamps[i], 0, n * 3);
                    }
                }
            } else {
                // Other kinds still skip the same six length-prefixed blocks of three-byte entries
                // to reach the level byte after them.
                for (i = 0; i < 6; i++) {
                    ResourceLoader.skip(ResourceLoader.readByte() * 3);
                }
            }

            player.colorCount = (byte) ResourceLoader.readByte();
        } catch (Exception e) {
        }
        return bytesRead;
    }

    /**
     * Reads the record for actor index at actorTable[index][0] in the already open resource. It
     * passes over fields it does not use and fills that actor's stage flag, palette, bank, hit box
     * and flag slots. Read errors propagate to the caller, and every table needs a row for index.
     */
    private static void loadTileSet(int index) throws Exception {
        ResourceLoader.seek(actorTable[index][0]);

        actorLayers[index] = ResourceLoader.readByte();

        // Passes over 13 bytes, then an image block of two bytes per image plus 11 more.
        ResourceLoader.skip(13);
        int imageCount = ResourceLoader.readByte();
        ResourceLoader.skip(2 * imageCount + 11);

        // Six length-prefixed ramps of three bytes per entry, skipped the same way loadSettings
        // skips them for kinds other than 0.
        for (int i = 0; i < 6; i++) {
            int colorCount = ResourceLoader.readByte();
            ResourceLoader.skip(colorCount * 3);
        }

        int paletteSize = ResourceLoader.readByte();
        tileColors[index] = new int[paletteSize];
        for (int i = 0; i < paletteSize; i++) {
            int red = ResourceLoader.readByte();
            int green = ResourceLoader.readByte() & 0xFF;
            int blue = ResourceLoader.readByte() & 0xFF;
            // Alpha is forced to 0xFF, so palette entries are always opaque.
            tileColors[index][i] = 0xFF000000 | red << 16 | green << 8 | blue;
        }

        tileTypes[index] = (byte) ResourceLoader.readByte();
        hitBoxes[index][0] = (short) ResourceLoader.readShort();
        hitBoxes[index][1] = (short) ResourceLoader.readByte();
        hitBoxes[index][2] = (short) ResourceLoader.readByte();
        hitBoxes[index][3] = (short) (ResourceLoader.readByte() * 10);
        hitBoxes[index][4] = (short) ResourceLoader.readShort();
        hitBoxes[index][5] = (short) ResourceLoader.readShort();

        int flagCount = ResourceLoader.readByte();
        for (int i = 0; i < flagCount; i++) {
            int slot = ResourceLoader.readByte();
            // Only the slots listed in the record are written; the others keep their earlier
            // values before the bit-0 pass below.
            tileFlags[index][slot] = ResourceLoader.readShort();
        }

        for (int i = 0; i < 16; i++) {
            tileFlags[index][i] |= 1;
        }

        // Replaces slot 0 with one bit per palette entry: a palette of 3 gives 0b111 = 7. The
        // shift distance is taken mod 32, so a palette of 32 gives 0.
        tileFlags[index][0] = (1 << paletteSize) - 1;
    }

    /**
     * Flattens one frame of sheet, with one frame of cursor drawn over it, into a new RGB image
     * whose magenta pixels are fully transparent, and puts it back at the same row and column.
     * pixelBuffer must hold at least width * height ints.
     */
    private static void renderLayer(SpriteSheet sheet, int frameRow, int frameCol,
                                    SpriteSheet cursor, int cursorFrame) {
        Image frame = sheet.moduleImages[frameRow][frameCol];
        int width = frame.getWidth();
        int height = frame.getHeight();

        Image img = Image.createImage(width, height);
        Graphics gfx = img.getGraphics();

        // magenta background marks the pixels that become transparent
        int transparent = gfx.getDisplayColor(0xFF00FF) & 0xFFFFFF;
        // The device's display colour is used instead of raw magenta, because a device with fewer
        // colour bits stores a quantized value, and the comparison below must match what was
        // actually written.
        gfx.setColor(transparent);
        gfx.fillRect(0, 0, width, height);

        gfx.drawImage(frame, 0, 0, 0);

        cursor.drawFrame(gfx, cursorFrame, 0, 0, 0);

        unpackImageRows(img, pixelBuffer, 0, width, 0, 0, width, height);

        // Alpha is masked off so only the colour is compared; matching pixels become 0, fully
        // transparent, and all others are kept as read.
        for (int i = 0; i < width * height; i++) {
            if ((pixelBuffer[i] & 0xFFFFFF) == transparent) {
                pixelBuffer[i] = 0;
            }
        }

        // processAlpha is true, so the zeroed pixels are transparent in the frame that replaces
        // the old one.
        sheet.moduleImages[frameRow][frameCol] = Image.createRGBImage(pixelBuffer, width, height, true);
    }

    /**
     * Reads three stage maps, from entries 1 to 3 of the currently open resource, into layerSizes
     * and layerCoords, one per background slot. A failing read ends the loop silently and leaves
     * the later slots null.
     */
    private static void loadStageMaps() {
        layerSizes = new byte[3][];
        layerCoords = new short[3][4];

        try {
            for (int i = 0; i < 3; i++) {
                ResourceLoader.seek(1 + i);

                int entryCount = ResourceLoader.readShort();

                // The stored value is the highest index, so the array gets one more slot: 40 gives
                // indices 0 to 40.
                int arraySize = ResourceLoader.readShort() + 1;
                layerSizes[i] = new byte[arraySize];

                for (int j = 0; j < 4; j++) {
                    layerCoords[i][j] = (short) ResourceLoader.readShort();
                }

                for (int j = 0; j < layerSizes[i].length; j++) {
                    layerSizes[i][j] = 0;
                }

                for (int j = 0; j < entryCount; j++) {
                    int index = ResourceLoader.readShort();
                    // Each listed index records its position in the list cast to byte, so
                    // positions above 127 wrap negative and a duplicate index keeps the last
                    // position.
                    layerSizes[i][index] = (byte) j;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Creates a fresh sheet in slot from resource stream layer and attaches that slot's stage map.
     * slot must be 0 to 2, and loadStageMaps must already have run or both map fields are null;
     * load errors propagate.
     */
    private static void loadBackgroundLayer(int layer, int slot) throws Exception {
        activeLayers[slot] = new SpriteSheet();

        activeLayers[slot].load(ResourceLoader.openStream(layer), 0, 0, -1);

        activeLayers[slot].indexMap = layerSizes[slot];
        activeLayers[slot].offsets = layerCoords[slot];
    }

    /**
     * Drops frames of the background sheets before calling release on them. Slot 0 keeps rows 0
     * and 1. Slot 1 keeps row 0 and clears the entries of its other rows while keeping their
     * arrays. Slot 2 is simply discarded. Slots 0 and 1 must be non-null.
     */
    private static void releaseBackgroundLayers() {
        SpriteSheet s = activeLayers[0];
        if (s.moduleImages != null) {
            for (int i = 0; i < s.paletteCount; i++) {
                if (i != 0 && i != 1 && s.moduleImages[i] != null) {
                    for (int j = 0; j < s.moduleImages[i].length; j++) {
                        s.moduleImages[i][j] = null;
                    }
                    s.moduleImages[i] = null;
                }
            }
        }
        s.finishImages();

        s = activeLayers[1];
        if (s.moduleImages != null) {
            for (int i = 0; i < s.paletteCount; i++) {
                if (i != 0 && s.moduleImages[i] != null) {
                    for (int j = 0; j < s.moduleImages[i].length; j++) {
                        s.moduleImages[i][j] = null;
                    }
                }
            }
        }
        s.finishImages();

        activeLayers[2] = null;
    }

    /**
     * Opens "/2", seeks to stage and fills every per-level static from one record in a fixed
     * order, so each read depends on all those before it. Any exception ends loading silently and
     * leaves the rest of the tables as they were.
     */
    private static void loadLevel(int stage, int level) {
        try {
            ResourceLoader.open("/2");
            ResourceLoader.seek(stage);

            int totalStages = ResourceLoader.readByte();

            // The per-level block holds 45 bytes per level, and linkedStage is byte 7 of the entry
            // for level.
            ResourceLoader.skip(45 * level + 7);
            int linkedStage = ResourceLoader.readByte();

            // Lands just past the whole per-level block: with 4 levels and level 1 the steps are
            // skip 52, read 1, skip 127, totalling 180 = 4 * 45.
            ResourceLoader.skip(45 * (totalStages - level - 1) + 37);

            imageIds = new int[7];
            imageIds[0] = ResourceLoader.readByte();
            imageIds[1] = ResourceLoader.readByte();

            // Both base positions are 55 plus the stored byte.
            farBaseY = 55 + ResourceLoader.readByte();
            nearBaseY = 55 + ResourceLoader.readByte();

            farParallax = ResourceLoader.readByte();
            nearParallax = ResourceLoader.readByte();

            // Each colour below is three bytes in red, green, blue order, packed with alpha 0xFF.
            int red = ResourceLoader.readByte();
            int green = ResourceLoader.readByte() & 0xFF;
            int blue = ResourceLoader.readByte() & 0xFF;
            colorPrimary = 0xFF000000 | red << 16 | green << 8 | blue;

            red = ResourceLoader.readByte();
            green = ResourceLoader.readByte() & 0xFF;
            blue = ResourceLoader.readByte() & 0xFF;
            colorSecondary = 0xFF000000 | red << 16 | green << 8 | blue;

            red = ResourceLoader.readByte();
            green = ResourceLoader.readByte() & 0xFF;
            blue = ResourceLoader.readByte() & 0xFF;
            colorAccent = 0xFF000000 | red << 16 | green << 8 | blue;

            red = ResourceLoader.readByte();
            green = ResourceLoader.readByte() & 0xFF;
            blue = ResourceLoader.readByte() & 0xFF;
            colorDim = 0xFF000000 | red << 16 | green << 8 | blue;

            red = ResourceLoader.readByte();
            green = ResourceLoader.readByte() & 0xFF;
            blue = ResourceLoader.readByte() & 0xFF;
            colorBright = 0xFF000000 | red << 16 | green << 8 | blue;

            fadeStart = ResourceLoader.readShort();

            imageIds[2] = ResourceLoader.readByte();
            imageIds[3] = ResourceLoader.readByte();
            imageIds[4] = ResourceLoader.readShort();
            imageIds[5] = ResourceLoader.readShort();
            imageIds[6] = ResourceLoader.readShort();

            red = ResourceLoader.readByte();
            green = ResourceLoader.readByte() & 0xFF;
            blue = ResourceLoader.readByte() & 0xFF;
            colorHighlight = 0xFF000000 | red << 16 | green << 8 | blue;

            red = ResourceLoader.readByte();
            green = ResourceLoader.readByte() & 0xFF;
            blue = ResourceLoader.readByte() & 0xFF;
            colorShadow = 0xFF000000 | red << 16 | green << 8 | blue;

            // Three bytes are read and discarded so the following fields stay aligned.
            ResourceLoader.readByte();
            ResourceLoader.readByte();
            ResourceLoader.readByte();

            bandWidth = ResourceLoader.readShort();
            bandHeight = ResourceLoader.readShort();

            red = ResourceLoader.readByte();
            green = ResourceLoader.readByte() & 0xFF;
            blue = ResourceLoader.readByte() & 0xFF;
            colorFrame = 0xFF000000 | red << 16 | green << 8 | blue;

            red = ResourceLoader.readByte();
            green = ResourceLoader.readByte() & 0xFF;
            blue = ResourceLoader.readByte() & 0xFF;
            colorFill = 0xFF000000 | red << 16 | green << 8 | blue;

            // high nibble (3 bits): stripe count, low nibble: mask of active stripes
            byte packed = (byte) ResourceLoader.readByte();
            glyphScale = (byte) ((packed & 0x70) >> 4);
            stripeMask = (byte) (packed & 0x0F);
            // With bandWidth 60 and glyphScale 3, stripeHeight is 40 and stripeOffset is -120 / 2
            // + 20 = -40, so stepping by stripeHeight from it gives -40, 0, 40, centred on 0.
            stripeHeight = (bandWidth * 2) / glyphScale;
            stripeOffset = -(stripeHeight * glyphScale) / 2 + stripeHeight / 2;

            activeStripes = 0;
            // Counts set bits among the lowest glyphScale bits of stripeMask: mask 0b0101 with
            // scale 3 gives 2, and bits at or above glyphScale are ignored.
            for (int i = 0; i < glyphScale; i++) {
                if ((stripeMask >> i & 1) == 1) {
                    activeStripes++;
                }
            }

            red = ResourceLoader.readByte();
            green = ResourceLoader.readByte() & 0xFF;
            blue = ResourceLoader.readByte() & 0xFF;
            borderColor = 0xFF000000 | red << 16 | green << 8 | blue;

            red = ResourceLoader.readByte();
            green = ResourceLoader.readByte() & 0xFF;
            blue = ResourceLoader.readByte() & 0xFF;
            colorLabel = 0xFF000000 | red << 16 | green << 8 | blue;

            transparentIndex = ResourceLoader.readByte();

            if (transparentIndex == 255) {
                transparentIndex = -1;
            }

            red = ResourceLoader.readByte();
            green = ResourceLoader.readByte() & 0xFF;
            blue = ResourceLoader.readByte() & 0xFF;
            colorGradientTop = 0xFF000000 | red << 16 | green << 8 | blue;

            red = ResourceLoader.readByte();
            green = ResourceLoader.readByte() & 0xFF;
            blue = ResourceLoader.readByte() & 0xFF;
            colorGradientBottom = 0xFF000000 | red << 16 | green << 8 | blue;

            red = ResourceLoader.readByte();
            green = ResourceLoader.readByte() & 0xFF;
            blue = ResourceLoader.readByte() & 0xFF;
            colorGlow = 0xFF000000 | red << 16 | green << 8 | blue;

            red = ResourceLoader.readByte();
            green = ResourceLoader.readByte() & 0xFF;
            blue = ResourceLoader.readByte() & 0xFF;
            colorTrail = 0xFF000000 | red << 16 | green << 8 | blue;

            red = ResourceLoader.readByte();
            green = ResourceLoader.readByte() & 0xFF;
            blue = ResourceLoader.readByte() & 0xFF;
            colorHaze = 0xFF000000 | red << 16 | green << 8 | blue;

            tunnelHeight = ResourceLoader.readShort();
            tunnelEntranceHeight = ResourceLoader.readShort();
            tunnelEntranceWidth = ResourceLoader.readShort();

            red = ResourceLoader.readByte();
            green = ResourceLoader.readByte() & 0xFF;
            blue = ResourceLoader.readByte() & 0xFF;
            colorAlert = 0xFF000000 | red << 16 | green << 8 | blue;

            red = ResourceLoader.readByte();
            green = ResourceLoader.readByte() & 0xFF;
            blue = ResourceLoader.readByte() & 0xFF;
            colorWarn = 0xFF000000 | red << 16 | green << 8 | blue;

            sceneOffset = ResourceLoader.readShort();
            wallShade = ResourceLoader.readByte();
            shadowNear = ResourceLoader.readByte();
            shadowFar = ResourceLoader.readByte();

            vertexCount = ResourceLoader.readByte();
            // A zero count sets all three arrays to null, so nothing from a previous level
            // survives.
            if (vertexCount != 0) {
                objColors = new int[vertexCount];
                objHalfWidth = new short[vertexCount];
                objHalfDepth = new short[vertexCount];

                for (int i = 0; i < vertexCount; i++) {
                    red = ResourceLoader.readByte();
                    green = ResourceLoader.readByte() & 0xFF;
                    blue = ResourceLoader.readByte() & 0xFF;
                    objColors[i] = 0xFF000000 | red << 16 | green << 8 | blue;

                    objHalfWidth[i] = (short) ResourceLoader.readShort();
                    objHalfDepth[i] = (short) ResourceLoader.readShort();
                }
            } else {
                objColors = null;
                objHalfWidth = null;
                objHalfDepth = null;
            }

            int portalCount = ResourceLoader.readShort();
            // With no portals the four portal arrays are not reassigned and keep whatever an
            // earlier load left.
            if (portalCount > 0) {
                portalIds = new int[portalCount];
                portalTargets = new int[portalCount];
                portalPairs = new short[portalCount][];
                portalExits = new short[portalCount][];

                for (int i = 0; i < portalCount; i++) {
                    // 255 stands for "none"
                    int rawEntry = ResourceLoader.readByte();
                    int frameRow = rawEntry == 255 ? -1 : rawEntry;
                    rawEntry = ResourceLoader.readByte();
                    int frameCol = rawEntry == 255 ? -1 : rawEntry;
                    rawEntry = ResourceLoader.readByte();
                    int value1 = rawEntry == 255 ? -1 : rawEntry;
                    rawEntry = ResourceLoader.readByte();
                    int value2 = rawEntry == 255 ? -1 : rawEntry;

                    // An entry is stored only when both bytes are present; otherwise it stays null
                    // and updatePortals skips that portal.
                    if (frameRow >= 0 && frameCol >= 0) {
                        portalPairs[i] = new short[2];
                        portalPairs[i][0] = (short) frameRow;
                        portalPairs[i][1] = (short) frameCol;
                    }

                    if (value1 >= 0 && value2 >= 0) {
                        portalExits[i] = new short[3];
                        portalExits[i][0] = (short) value1;
                        portalExits[i][1] = (short) value2;
                        portalExits[i][2] = 0;
                    }

                    // Start and end values are read for every portal, whether or not its pair and
                    // exit are present.
                    portalIds[i] = ResourceLoader.readShort();
                    portalTargets[i] = ResourceLoader.readShort();
                }
            }

            spriteCount = ResourceLoader.readShort();

            if (spriteCount > 0) {
                segmentTypes = new byte[spriteCount];
                segmentShapes = new short[spriteCount][][];
                segmentGrid = new short[spriteCount][];

                for (int i = 0; i < spriteCount; i++) {
                    // Count of pairs, each two shorts; a count of 0 leaves segmentGrid[i] null.
                    int shortArraySize = ResourceLoader.readByte();
                    if (shortArraySize > 0) {
                        segmentGrid[i] = new short[shortArraySize * 2];
                        for (int j = 0; j < segmentGrid[i].length; j++) {
                            segmentGrid[i][j] = (short) ResourceLoader.readShort();
                        }
                    }

                    segmentTypes[i] = (byte) ResourceLoader.readByte();
                    segmentShapes[i] = new short[segmentTypes[i]][];

                    for (int j = 0; j < segmentTypes[i]; j++) {
                        // Type 0 carries three byte values, types 1 and 3 four shorts, and type 2
                        // six shorts, with the type itself stored in element 0. Any other type
                        // leaves the entry null and reads no payload.
                        byte type = (byte) ResourceLoader.readByte();
                        if (type == 0) {
                            segmentShapes[i][j] = new short[4];
                            segmentShapes[i][j][0] = type;
                            segmentShapes[i][j][1] = (short) ResourceLoader.readByte();
                            segmentShapes[i][j][2] = (short) ResourceLoader.readByte();
                            segmentShapes[i][j][3] = (short) ResourceLoader.readByte();
                        } else if (type == 1) {
                            segmentShapes[i][j] = new short[5];
                            segmentShapes[i][j][0] = type;
                            segmentShapes[i][j][1] = (short) ResourceLoader.readShort();
                            segmentShapes[i][j][2] = (short) ResourceLoader.readShort();
                            segmentShapes[i][j][3] = (short) ResourceLoader.readShort();
                            segmentShapes[i][j][4] = (short) ResourceLoader.readShort();
                        } else if (type == 2) {
                            segmentShapes[i][j] = new short[7];
                            segmentShapes[i][j][0] = type;
                            segmentShapes[i][j][1] = (short) ResourceLoader.readShort();
                            segmentShapes[i][j][2] = (short) ResourceLoader.readShort();
                            segmentShapes[i][j][3] = (short) ResourceLoader.readShort();
                            segmentShapes[i][j][4] = (short) ResourceLoader.readShort();
                            segmentShapes[i][j][5] = (short) ResourceLoader.readShort();
                            segmentShapes[i][j][6] = (short) ResourceLoader.readShort();
                        } else if (type == 3) {
                            segmentShapes[i][j] = new short[5];
                            segmentShapes[i][j][0] = type;
                            segmentShapes[i][j][1] = (short) ResourceLoader.readShort();
                            segmentShapes[i][j][2] = (short) ResourceLoader.readShort();
                            segmentShapes[i][j][3] = (short) ResourceLoader.readShort();
                            segmentShapes[i][j][4] = (short) ResourceLoader.readShort();
                        }
                    }
                }
            }

            anchorCount = ResourceLoader.readShort();
            if (anchorCount > 0) {
                anchorIds = new int[anchorCount];
                anchorTypes = new byte[anchorCount];
                // Each anchor carries two colours, read one after the other.
                anchorColors = new int[anchorCount][2];

                for (int i = 0; i < anchorCount; i++) {
                    anchorIds[i] = ResourceLoader.readShort();
                    anchorTypes[i] = (byte) ResourceLoader.readByte();

                    for (int j = 0; j < 2; j++) {
                        red = ResourceLoader.readByte();
                        green = ResourceLoader.readByte() & 0xFF;
                        blue = ResourceLoader.readByte() & 0xFF;
                        anchorColors[i][j] = 0xFF000000 | red << 16 | green << 8 | blue;
                    }
                }
            }

            pointCount = ResourceLoader.readShort();
            if (pointCount > 0) {
                pointTypes = new byte[pointCount];
                pointValues = new short[pointCount];

                for (int i = 0; i < pointCount; i++) {
                    pointTypes[i] = (byte) ResourceLoader.readByte();
                    pointValues[i] = (short) ResourceLoader.readShort();
                }
            }

            // Eight zeroed two-int entries, rebuilt on every level load.
            Player2.racerProgress = new int[8][];
            for (int i = 0; i < 8; i++) {
                Player2.racerProgress[i] = new int[2];
            }

            // One byte is consumed and ignored before the track list.
            ResourceLoader.readByte();

            // skip the tracks stored before the linked one
            for (int i = 0; i < linkedStage; i++) {
                trackLength = ResourceLoader.readShort();
                // Each track entry is five bytes: a packed angle short, a lane short and one extra
                // byte, matching the three arrays read below.
                ResourceLoader.skip(trackLength * 5);
            }

            trackLength = ResourceLoader.readShort();
            angleX = new int[trackLength];
            angleY = new int[trackLength];
            angleSteps = new byte[trackLength];

            // each entry packs two signed 5-bit angles and a 6-bit step count
            int idx;
            for (int i = 0; i < trackLength; i++) {
                int rawByte = ResourceLoader.readShort();

                // Bits 11 to 15 give angleX and bits 6 to 10 give angleY. A field of 30 becomes 30
                // - 32 = -2, so (-2 << 11) / 360 = -4096 / 360 = -11 after truncation toward zero;
                // a field of 3 gives 6144 / 360 = 17.
                idx = rawByte >> 11 & 0x1F;
                if (idx > 15) {
                    idx -= 32;
                }
                angleX[i] = (idx << 11) / 360;

                idx = rawByte >> 6 & 0x1F;
                if (idx > 15) {
                    idx -= 32;
                }
                angleY[i] = (idx << 11) / 360;

                // Low six bits, so 0 to 63.
                angleSteps[i] = (byte) (rawByte & 0x3F);
            }

            laneCurve = new short[trackLength];
            for (int i = 0; i < trackLength; i++) {
                laneCurve[i] = (short) ResourceLoader.readShort();

                // For these entries the portal reached through pointTypes must have a non-null
                // portalPairs entry. On difficulty 1 or 3, an entry whose portal's second value is
                // neither 1 nor 2 is cleared to 0.
                if ((laneCurve[i] & 0xF000) == 16384) {
                    // Masking with 255 reads the stored byte unsigned, so portal indices up to 255
                    // resolve.
                    idx = pointTypes[laneCurve[i] & 0x7FF] & 255;
                    short portalType = portalPairs[idx][1];

                    if ((difficulty == 1 || difficulty == 3)
                            && portalType != 1 && portalType != 2) {
                        laneCurve[i] = 0;
                    }
                }
            }

            laneFlags = new byte[trackLength];
            for (int i = 0; i < trackLength; i++) {
                laneFlags[i] = (byte) ResourceLoader.readByte();
            }

            // Ten fixed cache slots plus one per portal; updatePortals uses slot 10 + i for portal
            // i.
            cacheIndex = new int[10 + portalCount][];
            cacheData = new byte[10 + portalCount][];
            hintShown = true;
            pendingCount = 0;

            // Fixed four-entry tables, reset on every load rather than read from the resource.
            heightTargets = new int[4];
            heightTargets[0] = 420;
            heightTargets[1] = 420;
            heightTargets[2] = 400;
            heightTargets[3] = 390;

            focalTargets = new int[4];
            focalTargets[0] = 128;
            focalTargets[1] = 128;
            focalTargets[2] = 120;
            focalTargets[3] = 115;

            cameraYTargets = new int[4];
            cameraYTargets[0] = 0;
            cameraYTargets[1] = 0;
            cameraYTargets[2] = 10;
            cameraYTargets[3] = 20;

            ResourceLoader.close();
        } catch (Exception e) {
        }
    }

    /**
     * With build true, builds each present portal's frame image into cache slot 10 + i, then
     * unloads its layer and releases its exit sheet if that sheet still has a tile image. With
     * build false, it only calls markLayerDone on each portal's row and exit row. portalPairs and
     * portalExits must be the same length, as loadLevel makes them, and the method ends by
     * requesting a GC.
     */
    private static void updatePortals(boolean build) {
        int i;

        for (i = 0; i < portalPairs.length; i++) {
            if (portalPairs[i] != null) {
                short layer = portalPairs[i][0];
                short frame = portalPairs[i][1];
                if (build) {
                    buildFrameImage(10 + i, layer, frame);
                } else {
                    markLayerDone(layer);
                }

                if (portalExits[i] != null
                        && portalExits[i][0] >= 0 && !build) {
                    markLayerDone(portalExits[i][0]);
                }
            }
        }

        if (build) {
            // Runs as a second pass, so every frame image is built before any layer is unloaded.
            for (i = 0; i < portalPairs.length; i++) {
                if (portalPairs[i] != null) {
                    unloadLayer(portalPairs[i][0]);
                }

                // Exit sheets are reset and released only while they still hold a tile image.
                if (portalExits[i] != null) {
                    SpriteSheet s = layers[portalExits[i][0]];
                    if (s.modulePixels != null) {
                        s.buildImages(0, 0, -1, -1);
                        s.finishImages();
                    }
                }
            }
        }

        System.gc();
    }

    /**
     * Turns portrait index into shaded strips in glyphImages[index], using the level's accent and
     * dim colours and the limits loaded into imageIds 4 to 6. bufferRow needs at least 87 * 22 =
     * 1914 ints, and glyphImages[index] needs 125 slots.
     */
    private static void redrawSection(int index) throws Exception {
        unpackImageRows(portraits[index], bufferRow, 0, 87, 0, 0, 87, 22);
        // The portrait is dropped and a GC requested before the 125 strip images are allocated, so
        // both are not held at once.
        portraits[index] = null;
        System.gc();

        buildPanelImages(bufferRow, glyphImages[index], 22, 518, colorAccent, colorDim, imageIds[5], imageIds[6], imageIds[4]);
    }

    /**
     * Builds a strip one pixel high for each width from minWidth to maxWidth in steps of 4, taking
     * its pixels from the 87 by 22 source. With 22 to 518 that is (518 - 22) / 4 + 1 = 125 images,
     * and target must hold that many. pixelBuffer is reused for each strip and must hold maxWidth
     * ints.
     */
    private static void buildPanelImages(int[] source, Image[] target, int minWidth,
                                         int maxWidth, int farShade, int nearShade,
                                         int nearLimit, int farLimit, int depthScale) {
        int index = 0;

        // one single-line image for every fourth width
        for (int row = minWidth; row <= maxWidth; row += 4) {
            int ratio = 0;
            int baseColor = 0;

            // The shade weight runs from 0 at farLimit up to 256 at maxWidth, and from 0 at
            // nearLimit up to 256 at minWidth. Example: nearLimit 100 and row 61 give (-39 << 8) /
            // -78 = 128. Between the limits both weight and colour stay 0.
            if (row >= farLimit) {
                ratio = (row - farLimit << 8) / (maxWidth - farLimit);
                baseColor = farShade;
            } else if (row <= nearLimit) {
                ratio = (row - nearLimit << 8) / (minWidth - nearLimit);
                baseColor = nearShade;
            }

            // Picks the source row from the width: row 100 with depthScale 64 gives t = 2560,
            // offset = 2560 * 21 / 64 = 840, and 840 % 22 = 4.
            int t = 256000 / row;
            int offset = t * 21 / depthScale;

            fillShadedRows(source, pixelBuffer, row, offset % 22, 1, baseColor, ratio);

            // processAlpha is false, so every strip is opaque.
            target[index++] = Image.createRGBImage(pixelBuffer, row, 1, false);
        }
    }

    /**
     * Writes rows into buffer, output row i starting at i * width. Each row is a source row
     * stretched to width, interpolated between neighbouring pixels, shaded toward shadowColor by
     * shadowLevel and mirrored about the centre.
     */
    private static void fillShadedRows(int[] rgb, int[] buffer, int width, int startRow,
                                       int rows, int shadowColor, int shadowLevel) {
        // 8.8 fixed-point step over the 87 source pixels of a row
        int step = 44544 / width;

        // Only half the width is stepped, so 44544 = 174 * 256 spreads the 87 pixels over width /
        // 2: width 174 gives step 256, one source pixel per output pixel.
        for (int i = 0; i < rows; i++) {
            int r;
            // wrap into the 22 source rows
            for (r = startRow + i; r >= 22; r -= 22) {
            }
            // Start of source row r in 8.8 fixed point; row 2 starts at 174 << 8.
            int sourceX = 87 * r << 8;
            int targetX = i * width;

            // fill the left half and mirror it onto the right half
            for (int j = 0; j < width >> 1; j++) {
                int color = rgb[sourceX >> 8];

                // Blending with the next pixel is skipped at column 86, the last of a source row,
                // so the first pixel of the following row is never mixed in. The low 8 bits of
                // sourceX are the blend fraction.
                if (((sourceX >> 8) + 1) % 87 != 0) {
                    int next = rgb[(sourceX >> 8) + 1];
                    color = blendColor(next, color, sourceX & 0xFF);
                }

                // shadowLevel is on the same 0 to 256 scale as the weight computed in
                // buildPanelImages and is applied after interpolation.
                color = blendColor(shadowColor, color, shadowLevel);
                buffer[targetX + j] = color;
                // Widths from buildPanelImages are always even (22 plus multiples of 4), so every
                // pixel is written; an odd width would leave the middle pixel unwritten.
                buffer[targetX + (width - j - 1)] = color;
                sourceX += step;
            }
        }
    }

    /*
     * Holds the shared static state of a game canvas and builds it up in small steps, so that loading
     * can be spread across frames. advanceLoad loads common assets: text, the 240x320 back buffer,
     * images, sprite layers, level data, sprite tables and sounds. advanceInit sets up one race from
     * playerState: it records unlock bits, loads sounds and the level, creates the actors, then builds
     * and caches their sprite images. Both are driven by loadStep, and each call runs one step and
     * then moves to the next. resource packs are opened in one step and closed in a later one, so the
     * steps depend on this order. resetLoadState drops most of what advanceLoad created, and
     * blendColor is a standalone colour mixing helper.
     */

    // Mixes two opaque RGB colours; weight 256 gives "from", 0 gives "to".
    private static int blendColor(int from, int to, int weight) {
        // Starts at the red byte and is shifted down one byte per pass, so the loop handles red,
        // then green, then blue and stops once the mask reaches zero.
        int mask = 16711680;
        // The alpha byte is preset to opaque and no mask covers it, so the alpha of the inputs is
        // ignored whenever weight is between 1 and 255.
        int result = -16777216;

        // Weights outside 0..256 are clamped here, and the matching input is returned unchanged,
        // alpha included.
        if (weight <= 0) {
            return to;
        }

        if (weight >= 256) {
            return from;
        }

        while (mask > 0) {
            // Each channel is weighted in place and shifted back by 8. With from 0xFF0000, to
            // 0x0000FF and weight 128, red gives (0xFF0000*128)>>8 = 0x7F8000, masked to 0x7F0000,
            // and blue gives 0x7F, so the result is 0xFF7F007F. For red the sum can reach the sign
            // bit, but the mask removes the sign-extended bits.
            result |= (((from & mask) * weight) + ((to & mask) * (256 - weight))) >> 8 & mask;
            mask >>= 8;
        }

        return result;
    }

    private static void markLayerDone(int layer) {
        doneFlags[layer] = true;
    }

    /**
     * Reads resource entry id into a new sheet, its module range firstModule to lastModule. When
     * buildNow is true it also builds images for every palette and finishes them. Otherwise it leaves image
     * building to later steps, which is what most advanceInit steps rely on.
     */
    private static SpriteSheet loadLayer(int id, boolean buildNow, int firstModule, int lastModule) throws Exception {
        SpriteSheet layer = new SpriteSheet();

        // openStream reads from whichever pack is open, so callers must have opened the
        // right pack first.
        layer.load(ResourceLoader.openStream(id), 0, firstModule, lastModule);

        if (buildNow) {
            for (int palette = 0; palette < layer.paletteCount; palette++) {
                layer.buildImages(palette, firstModule, lastModule, -1);
            }

            layer.finishImages();
        }

        return layer;
    }

    private static void reloadLayer(int id, boolean buildNow) throws Exception {
        // Replaces whatever sheet was stored at this id, always with modules 0 to the last (-1).
        layers[id] = loadLayer(id, buildNow, 0, -1);
    }

    private static void unloadLayer(int id) {
        layers[id] = null;
    }

    // Runs one loading step per call; returns true once all steps are done.
    private static boolean advanceLoad() throws Exception {
        // Each step frees memory before it allocates, which helps keep peak use down when large
        // images and sheets are replaced one after another.
        System.gc();

        // Values without a case, such as 0 and 2, do nothing and just move to the next step.
        switch (loadStep) {
            case 1:
                // Pack "/3" is opened and closed within this one step; the string set loaded
                // depends on language.
                ResourceLoader.open("/3");
                ResourceLoader.loadStrings(0, language);
                ResourceLoader.close();
                break;
            case 3:
                if (bufferImage == null) {
                    bufferImage = Image.createImage(240, 320);
                    bufferGraphics = bufferImage.getGraphics();
                }

                // These one-entry tables are filled by loadTileSet and read again in steps 15 and
                // 16. Pack "/7" stays open until step 4 has finished.
                tileFlags = new int[1][16];
                tileColors = new int[1][];
                tileTypes = new byte[1];
                hitBoxes = new short[1][6];
                actorLayers = new int[1];
                ResourceLoader.open("/7");
                stepIndex = 0;
                break;
            case 4:
                // With a limit of 1, the first call loads tile set 0 and repeats the step. The
                // second call closes pack "/7" and lets the counter advance.
                if (stepIndex < 1) {
                    loadTileSet(stepIndex);
                    loadStep--;
                    stepIndex++;
                } else {
                    ResourceLoader.close();
                }

                break;
            case 5:
                // Pack "/4" stays open for steps 6 to 8 and is closed at the end of step 8.
                ResourceLoader.open("/4");
                break;
            case 6:
                if (backgroundImage == null) {
                    backgroundImage = ResourceLoader.loadImage(6);
                    Image source = backgroundImage;
                    // Resource images are immutable in MIDP, so the picture is copied into a fresh
                    // mutable image of the same size. Later steps can then draw onto
                    // backgroundImage.
                    backgroundImage = Image.createImage(source.getWidth(), source.getHeight());
                    backgroundImage.getGraphics().drawImage(source, 0, 0, 0);
                }

                System.gc();
                break;
            case 7:
                frameImage = ResourceLoader.loadImage(7);
                logoImage = ResourceLoader.loadImage(8);
                break;
            case 8:
                fontImage = ResourceLoader.loadImage(9);
                // Image 10 is loaded, but the result is not kept here.
                ResourceLoader.loadImage(10);
                ResourceLoader.close();
                break;
            case 9:
                // Pack "/5" stays open through steps 10 to 20, and every layer load in between
                // reads from it.
                ResourceLoader.open("/5");
                break;
            case 10:
                // The old sheet is released and collected before the replacement is loaded, so
                // both never have to fit in memory at once.
                activeLayers[1] = null;
                System.gc();
                loadBackgroundLayer(0, 1);
                activeLayers[1].buildImages(0, 0, -1, -1);
                activeLayers[1].buildImages(3, 0, -1, -1);
                activeLayers[1].buildImages(2, 0, 9, -1);
                activeLayers[1].buildImages(2, 42, 43, -1);
                activeLayers[1].buildImages(1, 0, 9, -1);
                activeLayers[1].buildImages(1, 42, 43, -1);
                activeLayers[1].finishImages();
                break;
            case 11:
                activeLayers[0] = null;
                System.gc();
                loadBackgroundLayer(1, 0);
                activeLayers[0].buildImages(0, 0, -1, -1);
                activeLayers[0].buildImages(1, 0, -1, -1);
                activeLayers[0].finishImages();
                break;
            case 12:
                loadBackgroundLayer(2, 2);
                activeLayers[2].buildImages(0, 0, -1, -1);
                activeLayers[2].finishImages();
                break;
            case 13:
                stepIndex = 0;
                break;
            case 14:
                layers[9] = loadLayer(9, false, 16, 49);
                break;
            case 15:
                if (stepIndex < 1) {
                    // Loads the layer whose id actorLayers holds for this sub-step. The limit of 1
                    // makes this a single load, followed by one pass that resets stepIndex.
                    layers[actorLayers[stepIndex]] = loadLayer(actorLayers[stepIndex], false, 0, 0);
                    loadStep--;
                    stepIndex++;
                } else {
                    stepIndex = 0;
                }

                break;
            case 16:
                if (stepIndex < 1) {
                    // A bank entry of -1 means there is no layer to load for that entry.
                    if (tileTypes[stepIndex] != -1) {
                        reloadLayer(tileTypes[stepIndex], false);
                    }

                    loadStep--;
                    stepIndex++;
                } else {
                    stepIndex = 0;
                }

                break;
            case 17:
                // There is no else branch: after the one load, stepIndex stays at 1 and the next
                // call simply moves on.
                if (stepIndex < 1) {
                    reloadLayer(blockTable[stepIndex][0], true);
                    stepIndex++;
                    loadStep--;
                }

                break;
            case 18:
                reloadLayer(24, true);
                break;
            case 19:
                reloadLayer(26, true);
                break;
            case 20:
                reloadLayer(27, true);
                reloadLayer(28, true);
                // All layers from pack "/5" are loaded by now, so the pack is closed here.
                ResourceLoader.close();
                break;
            case 21:
                ResourceLoader.open("/1");
                // loadLevelData fills blockCounts, and the scan below reads its first 16 entries,
                // so that array must hold at least 16.
                loadLevelData(4);
                byte maxValue = 0;

                for (int i = 0; i < 16; i++) {
                    if (maxValue < blockCounts[i]) {
                        maxValue = blockCounts[i];
                    }
                }

                // The size is the largest block count, but never less than 16. A largest count of
                // 20 gives 20 entries, and a largest count of 5 gives 16. menuOffsets is sized to
                // match.
                choiceList = new byte[Math.max(maxValue, 16)];
                menuCount = 0;
                menuOffsets = new int[choiceList.length];
                ResourceLoader.close();
                break;
            case 22:
                variantBytes = new byte[1][][];
                stageVariants = new int[1][][];
                ResourceLoader.open("/2");

                for (int stage = 0; stage < 1; stage++) {
                    // Each stage's record list starts at the entry in stageTable. It begins
                    // with a record count, followed by that many fixed records.
                    ResourceLoader.seek(stageTable[stage][0]);
                    int count = ResourceLoader.readByte();
                    variantBytes[stage] = new byte[count][32];
                    stageVariants[stage] = new int[count][9];

                    for (int variant = 0; variant < count; variant++) {
                        // Fields are read in stream order, not index order: value 0, then integers
                        // 8, 7 and 6, values 1 and 2, integer 3, values 4 and 5, and finally 32
                        // raw bytes. Changing this order would misread every later record.
                        stageVariants[stage][variant][0] = ResourceLoader.readByte();
                        stageVariants[stage][variant][8] = ResourceLoader.readShort();
                        stageVariants[stage][variant][7] = ResourceLoader.readShort();
                        stageVariants[stage][variant][6] = ResourceLoader.readShort();
                        stageVariants[stage][variant][1] = ResourceLoader.readByte();
                        stageVariants[stage][variant][2] = ResourceLoader.readByte();
                        stageVariants[stage][variant][3] = ResourceLoader.readShort();
                        stageVariants[stage][variant][4] = ResourceLoader.readByte();
                        stageVariants[stage][variant][5] = ResourceLoader.readByte();
                        ResourceLoader.readBytes(variantBytes[stage][variant], 0, 32);
                    }
                }

                ResourceLoader.close();
                break;
            case 23:
                ResourceLoader.open("/6");
                ResourceLoader.loadSound(0);
                ResourceLoader.loadSound(1);
                ResourceLoader.loadSound(7);
                ResourceLoader.loadSound(8);

                for (int i = 0; i < 3; i++) {
                    ResourceLoader.loadSound(2 + i);
                }

                ResourceLoader.loadSound(5);
                ResourceLoader.loadSound(6);
                ResourceLoader.close();
                break;
            case 24:
                // Level 29 starts sound 1 and every other level starts sound 0 before the intro
                // plays.
                if (returnState == 29) {
                    ResourceLoader.playSound(1, 0);
                } else {
                    ResourceLoader.playSound(0, 0);
                }

                applyVolume();
                break;
            case 25:
                unlockedStage = findBreakpointIndex(totalScore);
                break;
            case 26:
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(0, 0, 240, 320);
                bufferGraphics.drawImage(backgroundImage, 0, 0, 0);
                break;
            case 27:
                // This step must run after step 26 has drawn backgroundImage into the back buffer,
                // because that draw uses the image as it stands before this call.
                applyTint(backgroundImage, 1760, 1216, 624);
                break;
            case 28:
                // Six parallel arrays of 26 entries each hold one particle per index: position,
                // velocity, age and lifetime.
                particleX = new int[26];
                particleY = new int[26];
                particleVX = new int[26];
                particleVY = new int[26];
                particleAge = new int[26];
                particleLife = new int[26];
                initIcons();
                scrollOffsets = new int[10];
                break;
            case 29:
                // This returns without advancing the counter, so once every step is done each
                // further call keeps returning true.
                return true;
        }

        loadStep++;
        return false;
    }

    private static void resetLoadState() throws Exception {
        bufferImage = null;
        bufferGraphics = null;

        // Clears layer slots 0 to 28 but keeps slot 25.
        for (int i = 0; i < 29; i++) {
            if (i != 25) {
                unloadLayer(i);
            }
        }

        // Sound 0 is stopped before it is freed.
        ResourceLoader.stopSound(0);
        ResourceLoader.freeSound(0);
        headerData = null;
        stageIds = null;
        stageParams = null;
        blockCounts = null;
        colorMaps = null;
        blockPositions = null;
        animData = null;
        tileFlags = null;
        choiceList = null;
        variantBytes = null;
        stageVariants = null;
        actorLayers = null;
        // releaseBackgroundLayers and freeSounds run after the direct fields are cleared; the
        // arrays set to null here are rebuilt by advanceLoad.
        releaseBackgroundLayers();
        ResourceLoader.freeSounds();
        particleX = null;
        particleY = null;
        particleVX = null;
        particleVY = null;
        particleAge = null;
        particleLife = null;
        iconBounds = null;
        frameImage = null;
        logoImage = null;
        fontImage = null;
        scrollOffsets = null;
        versionText = null;
    }

    // Runs one race setup step per call; returns true once all steps are done.
    private static boolean advanceInit() throws Exception {
        System.gc();

        switch (loadStep) {
            case 1:
                // A quick race records bit 0 for randomStage. Otherwise the entry for playerState[1]
                // gets the bit numbered playerState[2], so with value 3 that is mask 8.
                if (quickRace) {
                    slotBits[randomStage] = (byte) (slotBits[randomStage] | 1);
                } else {
                    slotBits[playerState[1]] = (byte) (slotBits[playerState[1]] | 1 << playerState[2]);
                }

                // playerState[0] picks the stage entry: its bit goes into flagBits, and its row of
                // stageBytes is used from here on.
                flagBits |= 1 << playerState[0];

                for (int i = 0; i < 16; i++) {
                    // Each of the 16 entries gains the bit its stageBytes value names. If
                    // stageBytes[playerState[0]][3] is 2, slotMasks[3] gains 4.
                    slotMasks[i] = (short) (slotMasks[i] | 1 << stageBytes[playerState[0]][i]);
                }

                // A negative playerState[4] means no ambient bit is set.
                if (playerState[4] >= 0) {
                    ambientFlags |= 1 << playerState[4];
                }

                doneFlags = new boolean[29];
                ResourceLoader.open("/3");
                ResourceLoader.loadStrings(1, language);
                // The end message joins string 59, stageText and string 60 in that order, then wraps
                // it for a width of 220.
                endMessageData = concatArrays(ResourceLoader.getText(59), stageText);
                endMessageData = concatArrays(endMessageData, ResourceLoader.getText(60));
                endMessageData = wrapText(endMessageData, 0, 220);
                ResourceLoader.close();
                break;
            case 2:
                ResourceLoader.open("/6");
                // Track 2 + playerState[5] is both loaded and started, so playerState[5] chooses
                // among the race sounds that advanceLoad loads at indexes 2 to 4.
                ResourceLoader.loadSound(2 + playerState[5]);
                ResourceLoader.loadSound(5);
                ResourceLoader.loadSound(6);
                ResourceLoader.loadSound(7);
                ResourceLoader.loadSound(8);
                ResourceLoader.playSound(2 + playerState[5], 0);
                ResourceLoader.close();
                // Arrays sized 10 and 11 are allocated fresh for every race setup; sliceSprites and
                // sliceShadows are 10 by 10 grids of actors.
                sliceSegment = new int[10];
                sliceX = new int[11];
                sliceZ = new int[11];
                sliceY = new int[11];
                sliceDx = new int[10];
                sliceDz = new int[10];
                sliceDy = new int[10];
                sliceScale = new int[11];
                clipBottom = new int[10];
                clipLeft = new int[11];
                clipRight = new int[11];
                sliceSpriteCount = new short[10];
                sliceSprites = new Player2[10][10];
                sliceShadowCount = new short[10];
                sliceShadows = new Player2[10][10];
                sliceScreenX = new int[11];
                sliceScreenY = new int[11];
                sliceWidth = new int[11];
                photoImage = Image.createImage(120, 100);
                break;
            case 3:
                if (quickRace) {
                    // A quick race loads the random stage at variant 0. Otherwise it loads the stage
                    // chosen by playerState[1] at variant playerState[2], matching the unlock bits
                    // set in step 1.
                    loadLevel(stageTable[randomStage][0], 0);
                } else {
                    loadLevel(stageTable[playerState[1]][0], playerState[2]);
                }

                break;
            case 5:
                ResourceLoader.open("/4");
                // Pack "/4" stays open through steps 6 to 8 and is closed in step 9. imageIds must
                // be set before this step runs.
                farBackdrop = ResourceLoader.loadImage(imageIds[0]);
                nearBackdrop = ResourceLoader.loadImage(imageIds[1]);
                bufferRow = new int[1914];
                portraits = new Image[2];
                glyphImages = new Image[2][125];
                stepIndex = 0;
                break;
            case 6:
                // Portraits come from imageIds[2] and imageIds[3]: the step repeats until both are
                // loaded and then resets stepIndex.
                portraits[stepIndex] = ResourceLoader.loadImage(imageIds[2 + stepIndex]);
                stepIndex++;

                if (stepIndex < 2) {
                    loadStep--;
                } else {
                    stepIndex = 0;
                }

                break;
            case 7:
                // Renders sections 0 and 1, repeating once. stepIndex is left at 2, and nothing
                // before step 13 reads it.
                redrawSection(stepIndex++);

                if (stepIndex < 2) {
                    loadStep--;
                }

                break;
            case 8:
                glyphWidths = new short[125];

                for (int i = 0; i < 125; i++) {
                    if (glyphImages[0][i] != null) {
                        // A glyph's width is its image width divided by glyphScale. Missing glyphs
                        // keep width 0, and glyphScale must not be 0.
                        glyphWidths[i] = (short) (glyphImages[0][i].getWidth() / glyphScale);
                    }
                }

                // imageIds and bufferRow are released here, so no later step may use them.
                imageIds = null;
                bufferRow = null;
                System.gc();
                break;
            case 9:
                overlayImage = ResourceLoader.loadImage(11);
                ResourceLoader.close();
                break;
            case 10:
                // Runs with false here and again with true in step 23, after the portal frame
                // image has been cached.
                updatePortals(false);
                break;
            case 11:
                // Steps 11 to 13 only mark layer ids in doneFlags; step 14 loads them all while
                // pack "/5" is open.
                markLayerDone(5);
                markLayerDone(7);
                markLayerDone(6);
                markLayerDone(8);
                break;
            case 12:
                markLayerDone(19);
                markLayerDone(20);
                markLayerDone(21);
                markLayerDone(22);
                break;
            case 13: {
                playerCar = new Player2(0);
                // loadSettings returns the id of the layer holding the player's car, and that
                // layer is marked for loading. A separate driver layer 9 is needed only when the
                // car has no built-in driver.
                brakeValue = loadSettings(actorTable[playerState[0]][0], playerCar);
                markLayerDone(brakeValue);

                if (!playerCar.hasBuiltInDriver) {
                    markLayerDone(9);
                }

                if (stageBytes[playerState[0]][1] != 0) {
                    markLayerDone(tileTypes[playerState[0]]);
                }

                trafficCars = new Player2[2];

                for (int i = 0; i < 2; i++) {
                    trafficCars[i] = new Player2(4);
                }

                markLayerDone(4);
                chaserCar = new Player2(2);
                chaserCar.params = new short[12];
                // Stats 6 and 9 are set directly for actors that are not configured through
                // loadSettings.
                chaserCar.params[6] = 165;
                chaserCar.params[9] = 200;
                int i = 0;
                racerCar = new Player2(1);
                // The second actor copies the player's settings but gets half of stat 9. With 200
                // it would get 100, and an odd value rounds down.
                racerCar.copyFrom(playerCar);
                racerCar.params[9] /= 2;
                allyUnit = new Player2(3);
                loadSettings(1, allyUnit);
                allyUnit.params[9] /= 2;
                markLayerDone(10);
                bossUnit = new Player2(5);
                markLayerDone(3);
                bonusPickup = new Player2(6);
                bonusPickup.params = new short[12];
                bonusPickup.params[6] = 200;
                bonusPickup.params[9] = 200;
                markLayerDone(14);
                System.gc();
                markLayerDone(14);
                markLayerDone(2);
                stepIndex = 0;
                ResourceLoader.open("/5");
                break;
            }
            case 14:
                // Skips to the next marked id. If ids 2, 3 and 4 are marked, the next calls load
                // 2, then 3, then 4, and the call after that closes pack "/5".
                while (stepIndex < 29 && !doneFlags[stepIndex]) {
                    stepIndex++;
                }

                if (stepIndex < 29) {
                    reloadLayer(stepIndex, false);
                    stepIndex++;
                    loadStep--;
                } else {
                    stepIndex = 0;
                    ResourceLoader.close();
                }

                break;
            case 15:
                // Every visible colour of layer 6 becomes the same translucent black.
                for (int i = 0; i < layers[6].palettes[0].length; i++) {
                    // This recolouring runs before layer 6 builds its images, so the cached images
                    // take the new colour.
                    if ((layers[6].palettes[0][i] & 0xff000000) != 0) {
                        layers[6].palettes[0][i] = 1711276032;
                    }
                }

                layers[10].buildImages(0, 0, -1, -1);
                layers[10].finishImages();
                layers[5].buildImages(0, 0, -1, -1);
                layers[5].finishImages();
                layers[7].buildImages(0, 0, -1, -1);
                layers[7].finishImages();
                layers[6].buildImages(0, 0, -1, -1);
                layers[6].finishImages();
                layers[20].buildImages(0, 0, -1, -1);
                layers[20].finishImages();
                break;
            case 16:
                layers[3].buildImages(0, 0, -1, -1);
                layers[3].finishImages();
                layers[19].buildImages(0, 0, -1, -1);
                layers[19].finishImages();
                layers[21].buildImages(0, 0, -1, -1);
                layers[21].finishImages();
                layers[22].buildImages(0, 0, -1, -1);
                layers[22].finishImages();
                break;
            case 17:
                // Layer 8 takes overlayImage, and the field is cleared so only the layer keeps a
                // reference.
                layers[8].setImage(overlayImage);
                overlayImage = null;
                System.gc();
                activeLayers[2] = layers[2];
                activeLayers[2].indexMap = layerSizes[2];
                activeLayers[2].offsets = layerCoords[2];
                activeLayers[2].buildImages(0, 0, -1, -1);
                hudSprites = layers[19];
                menuSprites = layers[22];
                backdropSprite = layers[21];
                // These static Player2 references share the loaded sheets with every actor, so the
                // layers must be fully built before they are handed over here.
                Player2.markerSprite = layers[20];
                Player2.carSprite = layers[brakeValue];
                Player2.effectSprite = layers[10];
                Player2.flashSprite = layers[5];
                Player2.dustSprite = layers[7];
                Player2.shadowSprite = layers[6];
                Player2.itemSprite = layers[3];
                break;
            case 18:
                int pick;

                // Picks a random palette for the car but avoids the stage's reserved palette by
                // moving on one, wrapping around. With 4 colours and palette 3 reserved, a pick of
                // 3 becomes 0. With only one colour the pick stays 0.
                if ((pick = ResourceLoader.random(0, playerCar.colorCount)) == stageBytes[playerState[0]][0]) {
                    pick = (pick + 1) % playerCar.colorCount;
                }

                layers[brakeValue].currentPalette = pick;
                SpriteSheet layer = layers[brakeValue];

                if (playerCar.hasBuiltInDriver) {}

                int row1 = layer.getFrame(2, 0);
                buildFrameImage(0, brakeValue, row1);
                SpriteSheet layer2 = layers[brakeValue];

                if (playerCar.hasBuiltInDriver) {}

                int row2 = layer2.getFrame(1, 0);

                if (playerCar.hasBuiltInDriver) {
                    buildFrameImage(1, brakeValue, row2);
                } else {
                    // Draws the car frame over the separate driver frame into one cached image.
                    buildFrameImage(1, 9, layers[9].getFrame(playerCar.params[10], 0));
                    // The driver frame's pixels and bounds are taken out of cache slot 1 and the
                    // slot is cleared, so the car frame can be built into the same slot.
                    int[] pixelsA = cacheIndex[1];
                    int w1 = cacheData[1][0];
                    int h1 = cacheData[1][1];
                    int x1 = cacheData[1][2];
                    int y1 = cacheData[1][3];
                    cacheIndex[1] = null;
                    cacheData[1] = null;
                    System.gc();
                    buildFrameImage(1, brakeValue, row2);
                    int[] pixelsB = cacheIndex[1];
                    int w2 = cacheData[1][0];
                    int h2 = cacheData[1][1];
                    int x2 = cacheData[1][2];
                    int y2 = cacheData[1][3];
                    cacheIndex[1] = null;
                    cacheData[1] = null;
                    System.gc();
                    // The driver is placed relative to the car's offset, and the merged box covers
                    // both. For a car 40x20 at -20,-10 and a driver 10x12 at 5,-8, the driver
                    // lands at -15,-18 and the box is 40x28 at -20,-18.
                    int ox = x1 + x2;
                    int oy = y1 + y2;
                    int minX = Math.min(x2, ox);
                    int minY = Math.min(y2, oy);
                    int mw = Math.max(x2 + w2, ox + w1) - minX;
                    int mh = Math.max(y2 + h2, oy + h1) - minY;
                    int[] merged = new int[mw * mh];

                    for (int y = 0; y < h1; y++) {
                        // Driver rows are copied whole, transparent pixels included, because the
                        // car drawn next only covers them where its own alpha is non-zero.
                        System.arraycopy(pixelsA, y * w1, merged, (oy - minY + y) * mw + (ox - minX), w1);
                    }

                    for (int y = 0; y < h2; y++) {
                        for (int x = 0; x < w2; x++) {
                            if ((pixelsB[y * w2 + x] & 0xff000000) != 0) {
                                merged[(y2 - minY + y) * mw + (x2 - minX + x)] = pixelsB[y * w2 + x];
                            }
                        }
                    }

                    cacheIndex[1] = merged;
                    cacheData[1] = new byte[4];
                    // Bounds are stored back as bytes in the same width, height, x, y order, so
                    // each must fit in a signed byte.
                    cacheData[1][0] = (byte) mw;
                    cacheData[1][1] = (byte) mh;
                    cacheData[1][2] = (byte) minX;
                    cacheData[1][3] = (byte) minY;
                }

                System.gc();

                // With a built-in driver the extra increment skips step 19, which only builds
                // driver images. Otherwise stepIndex is reset for that step's two passes.
                if (playerCar.hasBuiltInDriver) {
                    loadStep++;
                } else {
                    stepIndex = 0;
                }

                break;
            case 19:
                layer = layers[9];
                byte tone = stageBytes[playerState[0]][2];
                short key;

                if (stepIndex == 0) {
                    // The first pass builds images for the frames of animation stats[10] and the
                    // second for stats[11]. Both use the stage's palette from stageBytes column 2.
                    key = playerCar.params[10];
                } else {
                    key = playerCar.params[11];
                }

                for (int i = 0; i < layer.getFrameCount(key); i++) {
                    int row = layer.getFrame(key, i);

                    for (int j = 0; j < layer.getModuleCount(row); j++) {
                        int col = layer.getModule(row, j);
                        layer.buildImages(tone, col, col, -1);
                    }
                }

                stepIndex++;

                if (stepIndex < 2) {
                    loadStep--;
                } else {
                    // After both passes the sheet is finished and handed to Player2, then its
                    // layer slot is cleared; Player2 keeps the sheet.
                    layer.finishImages();
                    layer.currentPalette = tone;
                    Player2.driverSprite = layer;
                    unloadLayer(9);
                }

                break;
            case 20:
                buildFrameImage(6, 8, 0);
                layer = layers[brakeValue];
                tone = stageBytes[playerState[0]][0];
                layer.currentPalette = tone;
                layer.buildImages(tone, 1, -1, -1);
                layer.finishImages();
                break;
            case 21:
                if (stageBytes[playerState[0]][1] != 0) {
                    layer = layers[brakeValue];
                    tone = stageBytes[playerState[0]][0];
                    SpriteSheet other;
                    (other = layers[tileTypes[playerState[0]]]).currentPalette = stageBytes[playerState[0]][1] - 1;
                    renderLayer(layer, tone, 1, other, 0);
                    renderLayer(layer, tone, 2, other, 1);
                    renderLayer(layer, tone, 3, other, 2);
                    renderLayer(layer, tone, 4, other, 3);
                    renderLayer(layer, tone, 5, other, 4);
                    renderLayer(layer, tone, 6, other, 5);
                    renderLayer(layer, tone, 7, other, 6);
                    renderLayer(layer, tone, 8, other, 7);
                    unloadLayer(tileTypes[playerState[0]]);
                }

                break;
            case 22:
                buildFrameImage(3, 4, 2);
                buildFrameImage(2, 4, 1);
                // Layer 4 is released once its two frames are in cache slots 3 and 2.
                unloadLayer(4);
                System.gc();
                break;
            case 23:
                buildFrameImage(5, 6, 1);
                updatePortals(true);
                break;
            case 24:
                (layer = layers[14]).buildImages(0, 0, -1, -1);
                layer.finishImages();
                buildFrameImage(4, 14, 0);

                for (int i = 0; i < layer.moduleCount; i++) {
                    if (i < 3 || i > 4) {
                        // Only module images 3 and 4 are kept for the current palette; the rest
                        // are dropped once frame image 4 has been cached.
                        layer.moduleImages[layer.currentPalette][i] = null;
                    }
                }

                System.gc();
                break;
            case 25:
                buildFrameImage(7, 20, 13);
                buildFrameImage(8, 20, 12);
                buildFrameImage(9, 20, 11);
                // Cache slots 7 to 9 come from frames 13, 12 and 11 of layer 20. The player is
                // then scaled with dropTable.
                scalePlayer(playerCar, dropTable);
                System.gc();
                break;
            case 26:
                // A 191x26 mutable banner and its Graphics are created, together with one-entry
                // effect arrays, before initGameState runs.
                bannerImage = Image.createImage(191, 26);
                overlayGraphics = bannerImage.getGraphics();
                effectFrames = new int[1];
                effectTimers = new int[1];
                effectLoop = new boolean[1];
                initGameState();
                break;
            case 27:
                // doneFlags is no longer needed once step 14 has loaded every marked layer.
                doneFlags = null;
                break;
            case 28:
                // As in advanceLoad, this returns before the increment, so further calls keep
                // returning true.
                return true;
        }

        loadStep++;
        return false;
    }

    /*
     * Projects a pseudo-3D road ahead of the camera, paints it, and advances one frame of race state.
     * updateGame runs the actors, collisions and rank count, then derives the camera segment, depth
     * offset, angles and scroll values from the player car. updateRoadSegments reads those camera
     * fields and writes up to eleven projected slice ends into the shared static arrays. drawRoad
     * reads those arrays and paints slices nearest first. As it goes, it narrows a horizontal window
     * and the drawBottom row, so farther slices only fill screen area that is still uncovered.
     * Projection must therefore run after the camera update and before drawing, and every per-slice
     * array needs at least eleven entries.
     */

    // Projects the next ten road slices ahead of the camera into screen space.
    private static void updateRoadSegments() throws Exception {
        // After the loop these hold the far end of the tenth slice, which becomes slice end 10.
        int nearX = 0;
        int nearZ = 0;
        int nearY = 0;
        int segment = cameraSegment;
        int angle = cameraSlope;
        // angleY is absolute per segment and is taken relative to the eased cameraAngle, while
        // angleX values accumulate into the running angle below.
        int relAngle = angleY[segment] - cameraAngle;
        int x = -cameraLateral;
        int z = -cameraOffsetZ;
        int baseY = -cameraHeight;
        // Vertical rise over the player's position in its segment. Index 512 - a reads the table a
        // quarter of its 2048-step range away from a, and the product is scaled back by >>12.
        int bump = (playerCar.segmentPos * ResourceLoader.sinTable[(((512 - (angleY[playerCar.segment] - cameraAngle)) & 2047))]) >> 12;
        if (playerCar.segment != cameraSegment) {
            // When the camera sits one segment behind the player, add the rise of a full 1024-unit
            // segment.
            bump += (ResourceLoader.sinTable[(((512 - (angleY[cameraSegment] - cameraAngle)) & 2047))] << 10) >> 12;
        }
        // The eye is lowered by both the road rise and the eased player height, so the road stays
        // level under the car.
        int y = baseY - (bump + smoothedHeight);
        int roadWidth = bandWidth << 1;  // horizontal width

        int dz = 0;
        for (int n = 0; n < 10; n++) {
            sliceShadowCount[n] = 0;
            sliceSpriteCount[n] = 0;
            // Direction components come from the table at 4096 scale; dz combines both angles.
            int dx = -ResourceLoader.sinTable[(((512 - angle) & 2047))];
            dz = (ResourceLoader.sinTable[(angle & 2047)] *  ResourceLoader.sinTable[(relAngle & 2047)] >> 12);
            short dy = ResourceLoader.sinTable[512 - relAngle & 2047];
            sliceSegment[n] = segment;
            sliceX[n] = x;
            sliceZ[n] = z;
            sliceY[n] = y;
            sliceDx[n] = dx;
            sliceDz[n] = dz;
            sliceDy[n] = dy;
            int edgeX = x - bandWidth;
            int zPrev = z;
            int yPrev = y;
            // Components of up to 4096 shifted by 2 become steps of up to 1024 units, the segment
            // length that updateGame uses.
            x += dx >> 2;
            z += dz >> 2;
            y += dy >> 2;
            nearX = x - bandWidth;
            nearZ = z;
            nearY = y;
            sliceWidth[n] = 0;
            sliceScale[n] = 0;
            // A slice is projected only if its far end reaches the near plane; otherwise its width
            // stays 0 and drawRoad skips it.
            if (nearZ >= NEAR_PLANE) {
                if (zPrev < NEAR_PLANE) {
                    // Clips the near end onto z = 500 by linear interpolation; for example, zPrev
                    // 300 and nearZ 700 move edgeX and yPrev halfway toward the far end. The
                    // divisor is positive because nearZ >= 500 > zPrev.
                    edgeX = edgeX + ((nearX - edgeX) * (NEAR_PLANE - zPrev)) / (nearZ - zPrev);
                    yPrev = yPrev + ((nearY - yPrev) * (NEAR_PLANE - zPrev)) / (nearZ - zPrev);
                    zPrev = NEAR_PLANE;
                }
                // Perspective scale in 12-bit fixed point; zPrev is at least 500 here, so the
                // division never sees zero.
                int scale = (focalLength << 12) / zPrev;
                int screenY = horizonLine - ((yPrev * scale) >> 12);
                int screenX = 120 + ((edgeX * scale)  >> 12);
                int screenWidth = (roadWidth * scale) >> 12;
                // Narrow spans are widened to 22 and recentred, because 22 is the smallest width
                // that maps to a glyph image. For example, width 10 moves screenX by (10 - 22) >>
                // 1 = -6.
                if (screenWidth < 22) {
                    screenX += (screenWidth - 22) >> 1;
                    screenWidth = 22;
                } else if (screenWidth > 518) {
                    int overflow = screenWidth - 518;
                    screenX += (overflow >> 1) + ((overflow * cameraLateral) / (bandWidth << 1));
                    screenWidth = 518;
                }
                sliceScreenX[n] = screenX;
                sliceScreenY[n] = screenY;
                sliceWidth[n] = screenWidth;
                sliceScale[n] = scale;
            }
            segment++;
            // The track is a loop, so walking past the last segment continues at segment 0.
            if (segment >= trackLength) {
                segment = 0;
            }
            angle += angleX[segment];
            relAngle = angleY[segment] - cameraAngle;
        }
        // End 10 is projected only if the final far end lies past the near plane and still moves
        // away from the camera.
        sliceWidth[10] = 0;
        sliceScale[10] = 0;
        if (nearZ >= NEAR_PLANE && dz > 0) {
            int scale = (focalLength << 12) / nearZ;
            int screenY = horizonLine - ((nearY * scale) >> 12);
            int screenX = 120 + ((nearX * scale) >> 12);
            int screenWidth = (roadWidth * scale) >> 12;
            sliceX[10] = x;
            sliceZ[10] = z;
            sliceY[10] = y;
            if (screenWidth < 22) {
                screenX += (screenWidth - 22) >> 1;
                screenWidth = 22;
            }
            sliceScreenX[10] = screenX;
            sliceScreenY[10] = screenY;
            sliceWidth[10] = screenWidth;
            sliceScale[10] = scale;
        }
    }

    // Draws the projected road slices, their side fills and anchored lane borders.
    private static void drawRoad() {
        // x0 and x1 hold the previous slice's narrowing steps; donX and donW mark which sides the
        // current run fills, and sliceActive marks that a run is in progress.
        int x0 = 0, x1 = 0;
        int donX = 0, donW = 0;
        boolean sliceActive = false;
        int lastDonRx = 0, lastDonLx = 0;
        int segment = cameraSegment;
        // Rows are painted bottom-up from 290; floor tracks the lowest row still open for hidden
        // slices.
        drawBottom = 290;
        int floor = 290;
        // The open horizontal window runs from leftX with width rightX; limitX is its right edge,
        // and cameraShakeX shifts it sideways.
        int leftX = 0 - cameraShakeX, rightX = CANVAS_WIDTH, limitX = leftX + rightX;
        screenGraphics.setColor(0xFF0000);
        clipGameArea();
        for (int idx = 0; idx < 10; idx++) {
            int fillLeft = 0, fillRight = 0;
            // A slice is drawn only when both of its ends were projected.
            if (sliceWidth[idx] != 0 && sliceWidth[idx + 1] != 0) {
                clipBottom[idx] = floor;
                clipLeft[idx] = leftX;
                clipRight[idx] = rightX;
                int x1n = sliceScreenX[idx];
                int y1n = sliceScreenY[idx];
                int w1n = sliceWidth[idx];
                int x0n = sliceScreenX[idx + 1];
                int y0n = sliceScreenY[idx + 1];
                int w0n = sliceWidth[idx + 1];
                // Narrowing steps come from bits 2-3 and 4-5 of the segment byte.
                int leanX = (angleSteps[segment] >> 2) & 3;
                int leanY = (angleSteps[segment] >> 4) & 3;
                int ax1, ax0, aw1, aw0;

                if (leanX > 0 || leanY > 0) {
                    // If the combined steps reach glyphScale, the span collapses to a zero-width
                    // line at its centre.
                    if (((leanX) + (leanY)) >= glyphScale) {
                        ax1 = x1n + (w1n >> 1);
                        ax0 = x0n + (w0n >> 1);
                        aw1 = 0;
                        aw0 = 0;
                    } else {
                        // Each step trims width/glyphScale pixels; for example, glyphScale 8,
                        // width 80, left 1, right 2 gives ax1 = x1n + 10 and aw1 = 50.
                        int unit1 = (w1n / glyphScale);
                        int unit0 = (w0n / glyphScale);
                        int shift1 = unit1 * leanX;
                        int shift0 = unit0 * leanX;
                        ax1 = x1n + shift1;
                        aw1 = w1n - (shift1 + unit1 * leanY);
                        ax0 = x0n + shift0;
                        aw0 = w0n - (shift0 + unit0 * leanY);
                    }
                } else {
                    ax1 = x1n;
                    ax0 = x0n;
                    aw1 = w1n;
                    aw0 = w0n;
                }
                // A change in narrowing from the previous slice ends the current run, so edge
                // state starts fresh.
                if (leanX != x0 || leanY != x1) {
                    sliceActive = false;
                }
                x0 = leanX;
                x1 = leanY;
                byte flags = laneFlags[segment];
                // Only slices overlapping the drawing band between rows 56 and 290 paint anything.
                if (y1n >= 56 && y0n <= 290) {
                    int defense;
                    // Fade grows from 0 at fadeStart to 256 at depth 10240; for example, fadeStart
                    // 5120 and depth 7680 give (2560 << 8) / 5120 = 128.
                    int fade = (defense = sliceZ[idx]) > fadeStart ? ((defense - fadeStart) << 8) / (10240 - fadeStart) : 0;
                    // Mode 128 paints full-height fills from row 56 down to drawBottom beside the
                    // road.
                    if ((flags & 192) == 128) {
                        if (!sliceActive) {
                            donX = (flags & 1) != 0 ? 1 : 0;
                            donW = (flags & 2) != 0 ? 1 : 0;
                        }
                        int baseColor = (segment & 1) == 0 ? colorAlert : colorWarn;
                        int color = blendColor(colorBright, baseColor, fade);
                        screenGraphics.setColor(color);
                        int bottom = drawBottom;
                        // The left fill covers from the nearer left edge to the farther one. It
                        // reaches the screen edge on the first slice of a run, then moves leftX to
                        // its right end so later slices stay to its right.
                        if (donX != 0) {
                            int lo, hi;
                            if (ax1 < ax0) {
                                lo = ax1;
                                hi = ax0;
                            } else {
                                lo = ax0;
                                hi = ax1;
                                if (ax1 > leftX) {
                                    clipRight[idx] += clipLeft[idx] - hi;
                                    clipLeft[idx] = hi;
                                }
                            }
                            if (hi > limitX) {
                                hi = limitX;
                            }
                            if (hi > leftX) {
                                if (!sliceActive || idx == 0) {
                                    lo = 0 - cameraShakeX;
                                }
                                if (lo < leftX) {
                                    lo = leftX;
                                }
                                screenGraphics.fillRect(lo, 56, hi - lo, bottom - 56);
                                // leftX moves right while rightX shrinks by the same amount,
                                // keeping limitX fixed.
                                rightX += leftX - hi;
                                leftX = hi;
                            }
                            fillLeft = 1;
                        }
                        // The right fill mirrors the left one and pulls limitX in to its left end.
                        if (donW != 0) {
                            int lo, hi = ax1 + aw1;
                            if ((lo = ax0 + aw0) > hi) {
                                int swap = hi;
                                hi = lo;
                                lo = swap;
                                if (swap < limitX) {
                                    clipRight[idx] = lo - clipLeft[idx];
                                }
                            }
                            if (lo < leftX) {
                                lo = leftX;
                            }
                            if (lo < limitX) {
                                if (!sliceActive || idx == 0) {
                                    hi = CANVAS_WIDTH - cameraShakeX;
                                }
                                if (hi > limitX) {
                                    hi = limitX;
                                }
                                screenGraphics.fillRect(lo, 56, hi - lo, bottom - 56);
                                rightX = lo - leftX;
                            }
                            fillRight = 1;
                        }
                        sliceActive = true;
                    }
                    // limitX is recomputed because the fills may have narrowed the window.
                    limitX = leftX + rightX;
                    // When the near end lies above the far end on screen, the slice faces away;
                    // the floor is raised instead of painting.
                    if (y1n < y0n) {
                        if (y1n < floor) {
                            floor = y1n + 1;
                        }
                        clipBottom[idx] = floor;
                    } else if (y1n >= y0n) {
                        // The first row is kept below anything already painted and inside the
                        // band.
                        int rowY = y1n;
                        if (rowY >= drawBottom) {
                            rowY = drawBottom - 1;
                        } else if (rowY >= 290) {
                            rowY = 289;
                        }
                        if (y0n < 56) {
                            y0n = 56;
                        }
                        if (rowY >= y0n && clipRight[idx] > 0) {
                            int rowColor = (segment & 1) == 0 ? colorHighlight : colorShadow;
                            int color = blendColor(colorDim, rowColor, fade);
                            // Mode 64 draws border strips at a per-lane offset outside the road
                            // edges, with the offset scaled by each end's projection scale.
                            if ((flags & 192) == 64) {
                                int laneIdx = flags & 15;
                                int laneColor = anchorColors[laneIdx][segment & 1];
                                int laneShade = blendColor(colorBright, laneColor, fade);
                                int anchorId = anchorIds[laneIdx];
                                int nextScale = sliceScale[idx + 1];
                                // At the start of a run the previous border positions are seeded
                                // from the near end, and anchorTypes bits 0 and 1 pick the sides.
                                if (!sliceActive) {
                                    donX = 0;
                                    donW = 0;
                                    byte anchorType = anchorTypes[laneIdx];
                                    int anchorOffset = (anchorId * sliceScale[idx]) >> 12;
                                    if ((anchorType & 1) != 0) {
                                        lastDonLx = ax1 - anchorOffset;
                                        donX = 1;
                                    }
                                    if ((anchorType & 2) != 0) {
                                        lastDonRx = ax1 + aw1 + anchorOffset;
                                        donW = 1;
                                    }
                                    sliceActive = true;
                                }
                                // The new far border positions become the previous ones for the
                                // next slice, so the strips join across slices.
                                int scaledOffset = (anchorId * nextScale) >> 12;
                                int maxSide = 0;
                                if (donX != 0) {
                                    int prevX = lastDonLx;
                                    int newX;
                                    lastDonLx = newX = ax0 - scaledOffset;
                                    fillLeftOfEdge(prevX, newX, ax1 + 2, ax0 + 2, y1n, y0n, leftX, color, laneShade);
                                    fillLeft = 1;
                                    maxSide = Math.max(ax1, ax0);
                                }
                                if (donW != 0) {
                                    int prevX = lastDonRx;
                                    int newX;
                                    lastDonRx = newX = ax0 + aw0 + scaledOffset;
                                    fillRightOfEdge(prevX, newX, ax1 + aw1 - 2, ax0 + aw0 - 2, y1n, y0n, maxSide, limitX, color, laneShade);
                                    fillRight = 1;
                                }
                            } 
                            // Without a side fill, solid colour covers from the window edge to two
                            // pixels past the road edge, overlapping the textured rows.
                            if (fillLeft == 0) {
                                int max, min;
                                max = Math.max(ax1, ax0) + 2;
                                min = Math.min(max, limitX);
                                if (leftX < min) {
                                    screenGraphics.setColor(color);
                                    screenGraphics.fillRect(leftX, y0n, min - leftX, y1n - y0n);
                                }
                            }
                            if (fillRight == 0) {
                                int lo, hi;
                                lo = Math.min(ax1 + aw1, ax0 + aw0) - 2;
                                hi = Math.max(lo, leftX);
                                if (limitX > hi) {
                                    screenGraphics.setColor(color);
                                    screenGraphics.fillRect(hi, y0n, limitX - hi, y1n - y0n);
                                }
                            }
                            // Per-row steps in 16.16 fixed point. y0n here is between 56 and y1n,
                            // so the divisor is at most -1 and never zero.
                            int stepX = ((x0n - x1n) << 16) / ((y0n - y1n) - 1);
                            int stepW = ((w0n - w1n) << 16) / ((y0n - y1n) - 1);
                            // The interpolation starts at rowY, which can sit above y1n after
                            // clamping.
                            int posX = (x1n << 16) + ((rowY - y1n) * stepX);
                            int posW = (w1n << 16) + ((rowY - y1n) * stepW);
                            // A collapsed span has no texture; it only marks its rows as painted.
                            if (((leanX) + (leanY)) < glyphScale) {
                                Image[] images = glyphImages[segment & 1];
                                while (rowY >= y0n) {
                                    int sx, sy, w, h, clipTop, clipBot;
                                    int glyphOff;

                                    // The glyph image is chosen by width in steps of 4 pixels; for
                                    // example, width 22 picks image 0 and width 62 picks image 10.
                                    sx = glyphOff = posW >> 16;
                                    sy = posX >> 16;
                                    glyphOff -= 22;
                                    glyphOff >>= 2;
                                    w = images[glyphOff].getWidth();
                                    // h becomes the left x at which the image is centred on the
                                    // span.
                                    h = ((w - sx) >> 1);
                                    h = sy - h;
                                    // Narrowing trims glyphWidths pixels per step from the image's
                                    // left and right sides.
                                    clipTop = leanX * glyphWidths[glyphOff];
                                    h += clipTop;
                                    w -= (clipTop + leanY * glyphWidths[glyphOff]);
                                    // The row is clipped to the window saved for this slice,
                                    // shifting the source offset when the left side is cut.
                                    clipBot = h - clipLeft[idx];
                                    if (clipBot < 0) {
                                        w += clipBot;
                                        clipTop -= clipBot;
                                        h = clipLeft[idx];
                                    }
                                    clipBot = clipLeft[idx] + clipRight[idx] - (h + w);
                                    if (clipBot < 0) {
                                        w += clipBot;
                                    }
                                    if (w > 0) {
                                        // Each row is a one-pixel-high region; anchor 20 is TOP |
                                        // LEFT.
                                        screenGraphics.drawRegion(images[glyphOff], clipTop, 0, w, 1, 0, h, rowY, 20);
                                    }
                                    rowY--;
                                    posX -= stepX;
                                    posW -= stepW;
                                }
                                // Later slices stop above the last row drawn here.
                                drawBottom = rowY + 1;
                            } else {
                                drawBottom = y0n;
                            }
                        }
                    }
                }
                if (++segment >= trackLength) {
                    segment = 0;
                }
                // Bit 5 ends the run after this slice, so the next slice starts new edges.
                if ((flags & 32) != 0) {
                    sliceActive = false;
                }
                continue;
            }
            // Slices that are not drawn still advance the segment, keeping later slices aligned
            // with the projection.
            if (++segment >= trackLength) {
                segment = 0;
            }
        }

        // The final window is stored at index 10 for use after the loop.
        clipLeft[10] = leftX;
        clipRight[10] = rightX;
    }

    private static void updateGame(int dt) throws Exception {
        // Each actor gets its own update before move; bossUnit and traffic are only updated here.
        blinkTick++;
        playerCar.updatePlayer(dt);
        playerCar.move(dt);
        chaserCar.updateChaser(dt);
        chaserCar.move(dt);
        racerCar.updateRival(dt);
        racerCar.move(dt);
        allyUnit.updateAlly(dt);
        allyUnit.move(dt);
        bossUnit.updateBoss(dt);
        int k;
        for (k = 0; k < trafficCars.length; k++) {
            trafficCars[k].updateTraffic(dt);
        }

        // The player is clamped first, so collisions test its corrected position.
        playerCar.clampToRoad();
        // No collisions are checked while the player is stopped.
        if (!playerCar.stopped) {
            for (k = 0; k < trafficCars.length; k++) {
                if (trafficCars[k].active) {
                    trafficCars[k].checkCollision();
                }
            }

            if (racerCar.active) {
                racerCar.clampToRoad();
                racerCar.checkCollision();
            }

            if (chaserCar.active) {
                chaserCar.checkCollision();
            }
        }

        bonusPickup.updateBonus(dt);
        if (!playerCar.stopped && allyUnit.active) {
            allyUnit.clampToRoad();
            allyUnit.checkCollision();
        }

        // The rank count freezes once finished is set. With difficulty 1 it is at most 1;
        // otherwise it is racerCar.racersAhead, plus one while that sprite is active and distanceTo
        // returns more than -10.
        if (!finished) {
            if (difficulty == 1) {
                if (racerCar.active) {
                    rankCounter = 0;
                    if (racerCar.distanceTo(playerCar) > -10) {
                        rankCounter++;
                    }
                } else {
                    if (racerCar.remaining() <= 0) {
                        rankCounter = 0;
                    } else {
                        rankCounter = 1;
                    }
                }
            } else {
                rankCounter = racerCar.racersAhead;
                if (racerCar.active && racerCar.distanceTo(playerCar) > -10) {
                    rankCounter++;
                }
            }
        }
        // A change in rank sets bit 16 of dirtyFlags, except with difficulty 2.
        if (prevRank != rankCounter) {
            if (difficulty != 2) {
                dirtyFlags |= 16;
            }

            prevRank = rankCounter;
        }

        horizonLine = 190 + (cameraY >> 1);
        bumpOffset = 0;
        // Eases toward the player's height by a weight of dt*5 out of 4096; for example, dt 100
        // gives 500/4096, about 12 percent, and dt 820 or more snaps fully.
        smoothedHeight += Math.min(Math.max(dt * 5, 0), LERP_SCALE) * (playerCar.height - smoothedHeight) >> 12;
        cameraSegment = playerCar.segment;
        // The camera trails the player by 640 + viewOffset units.
        cameraOffsetZ = playerCar.segmentPos - (640 + viewOffset);
        // If that reaches into the previous segment, it steps back one segment and adds 1024. For
        // example, segmentPos 300 with viewOffset 0 gives -340, which becomes 684 in the previous
        // segment, wrapping to the last segment from 0.
        if (cameraOffsetZ < 0) {
            cameraOffsetZ += 1024;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += trackLength;
            }
            cameraSlope = -(angleX[playerCar.segment] * playerCar.segmentPos) >> 10;
            cameraLateral = playerCar.lateral;
            cameraLateral -= (ResourceLoader.sinTable[(((512 - cameraSlope) & 2047))] << 10) >> 12;
            cameraLateral -= (ResourceLoader.sinTable[(((512 - (cameraSlope + angleX[playerCar.segment])) & 2047))] * playerCar.segmentPos) >> 12;
        } else {
            cameraSlope = (angleX[playerCar.segment] * (1024 - playerCar.segmentPos)) >> 10;
            cameraLateral = playerCar.lateral - ((ResourceLoader.sinTable[(((512 - cameraSlope) & 2047))] * playerCar.segmentPos) >> 12);
        }
        // The lateral bump is applied only while takingPhoto is false.
        if (!takingPhoto) {
            cameraLateral += bumpOffset;
        }

        // The camera angle eases toward the camera segment's angleY by dt*3 out of 4096.
        cameraAngle += Math.min(Math.max(dt * 3, 0), LERP_SCALE) * (angleY[cameraSegment] - cameraAngle) >> 12;
        int mapX = mapOriginX + ((angleX[playerCar.segment] * playerCar.segmentPos) >> 10);
        // The map x is divided by each layer's parallax and wrapped to 0..2047, then mapped onto 0..239
        // pixels; for example, a wrapped value of 1024 gives 120.
        farScroll = (SCREEN_WIDTH * (((mapX << 7) / farParallax) & 2047)) >> 11;
        nearScroll = (SCREEN_WIDTH * (((mapX << 7) / nearParallax) & 2047)) >> 11;
        int mapY = mapOriginY + ((angleY[playerCar.segment] * playerCar.segmentPos) >> 10);
        // The far and near offsets add a component of cameraAngle, divided by each scale, to
        // cameraY.
        int farOffset = cameraY + (((ResourceLoader.sinTable[(((512 - cameraAngle) & 2047))] << 13) / farParallax) >> 12);
        int nearOffset = cameraY + (((ResourceLoader.sinTable[(((512 - cameraAngle) & 2047))] << 13) / nearParallax) >> 12);
        farTop = farBaseY + (mapY << 2) / farParallax + farOffset;
        nearTop = nearBaseY + (mapY << 2) / nearParallax + nearOffset;
        updateShake(dt);
        updateTimers(dt);

        if (difficulty == 1) {
            // placeRacer runs only on the frame the player's state first becomes 2.
            if (playerCar.state == 2 && playerCar.state != playerCar.prevState) {
                placeRacer();
            }
            // While the rival is inactive with some remaining, event 15 is raised on every update
            // spent on a segment index divisible by 50.
            if (!racerCar.active && racerCar.remaining() > 0 && playerCar.segment % 50 == 0) {
                handleEvent(15);
            }
        }
    }
  
    /*
     * Draws each frame of a pseudo-3D road view on a 240-pixel-wide GameCanvas, with all state kept in
     * static fields. renderFrame runs first updateRoadSegments, then drawRoad, then the sky, mid and
     * ground bands and two horizontally wrapping backgrounds. It then places each visible sprite into
     * one of ten depth slices through queueSprite and calls renderTrack, which paints the slices from
     * far to near. Last come the optional ray and cloud-line effects. Every slice array must hold
     * values for the current frame before renderTrack reads it. Projection is 12-bit fixed point:
     * screen x is 120 + (worldX * scale >> 12) and screen y is horizonLine - (worldY * scale >> 12).
     */

  /**
   * Slices are painted from 9 down to 0, so nearer geometry overwrites farther geometry, and each
   * slice is clipped to its own rectangle.
   */
  private static void renderTrack()
    throws java.lang.Exception
  {
    // These three hold the screen edges and roof row of the last tunnel slice drawn, so the next,
    // nearer slice can join its walls to them.
    int prevSx1 = 0;
    int prevSx2 = 0;
    int prevSy = 0;
    boolean segSky = false;
    // One tenth of the lateral drift between slices 3 and 0, used by the ray effect; for example
    // sliceX[3]=300 and sliceX[0]=100 give 20.
    vanishingX = (sliceX[3] - sliceX[0]) / 10;
    // slices are drawn from far to near
    for (int slice = 9; slice >= 0; slice--)
    {
      clipGameArea();
      screenGraphics.clipRect(clipLeft[slice], 56, clipRight[slice], clipBottom[slice] - 56);
      int seg = sliceSegment[slice];
      int x = sliceX[slice];
      int z = sliceZ[slice];
      int y = sliceY[slice];
      int scale = sliceScale[slice];
      int alpha;
      if (z > fadeStart) {
        // The subtraction happens before the shift, so with fadeStart=5120 and z=7680 this gives
        // (2560<<8)/5120 = 128, an even blend.
        alpha = (z - fadeStart << 8) / (10240 - fadeStart);
      } else {
        alpha = 0;
      }
      // checkered banner over the first segment
      if ((seg == 0) && (z > 500))
      {
        // The banner spans world heights 500 to 800 above the slice and is split into 8 columns by
        // 2 rows.
        int y1 = y + 800;
        int y2 = y + 500;
        int x1 = sliceScreenX[slice];
        int x2 = x1 + sliceWidth[slice];
        int sy1 = horizonLine - (y1 * scale >> 12);
        int sy2 = horizonLine - (y2 * scale >> 12);
        for (int sw = 0; sw < 2; sw++)
        {
          // Each row starts on its own parity, so the two rows are offset and form a checker
          // pattern.
          int graySq = sw & 1;
          for (int sx = 0; sx < 8; sx++)
          {
            if (graySq == 0) {
              screenGraphics.setColor(0);
            } else {
              screenGraphics.setColor(16777215);
            }
            // The extra pixel on width and height closes gaps left by truncating division.
            fillClipped(((x2 - x1) * sx >> 3) + x1, ((sy2 - sy1) * sw >> 1) + sy1, (x2 - x1 >> 3) + 1,
              (sy2 - sy1 >> 1) + 1);
            graySq = graySq + 1 & 1;
          }
        }
        screenGraphics.setColor(0);
        // The two posts run from the banner top down to the slice's road row.
        screenGraphics.drawLine(x1, sy1, x1, sliceScreenY[slice]);
        screenGraphics.drawLine(x2, sy1, x2, sliceScreenY[slice]);
      }
      // The overlay is drawn at slice 2 so that slices 1 and 0 can cover it.
      if ((bossUnit.visible) && (slice == 2)) {
        bossUnit.drawOverlay();
      }
      byte segType;
      if (((segType = laneFlags[seg]) != 0) && ((segType & 0xC0) == 192))
      {
        int sx1;
        int sx2;
        int sy;
        if (slice == 0)
        {
          // The nearest slice spreads the roof across the whole 240-pixel width at the view's top
          // row.
          sx1 = 0 - cameraShakeX;
          sx2 = 240 - cameraShakeX;
          sy = 56;
        }
        else
        {
          sx1 = sliceScreenX[slice];
          sx2 = sx1 + sliceWidth[slice];
          // Roof row is the projection of the road height plus tunnelHeight.
          sy = horizonLine - ((y + tunnelHeight) * scale >> 12);
        }
        // tunnel walls and roof between this slice and the previous one
        if (segSky)
        {
          int wallColor;
          int roofColor;
          // Colours alternate with segment parity, which gives stripes along the tunnel.
          if ((seg & 0x1) == 0)
          {
            wallColor = colorGradientTop;
            roofColor = colorGradientBottom;
          }
          else
          {
            wallColor = colorGlow;
            roofColor = colorTrail;
          }
          if (alpha > 0)
          {
            wallColor = blendColor(colorBright, wallColor, alpha);
            roofColor = blendColor(colorBright, roofColor, alpha);
          }
          int topY = sliceScreenY[(slice + 1)];
          screenGraphics.setColor(roofColor);
          fillClipped(sx1, sy, sx2 - sx1, prevSy - sy);
          screenGraphics.setColor(wallColor);
          int botY = sliceScreenY[slice];
          drawTriangle(sx1, sy, sx1, botY, prevSx1, prevSy);
          drawTriangle(prevSx1, prevSy, sx1, botY, prevSx1, topY);
          drawTriangle(sx2, sy, sx2, botY, prevSx2, prevSy);
          drawTriangle(prevSx2, prevSy, sx2, botY, prevSx2, topY);
        }
        prevSx1 = sx1;
        prevSx2 = sx2;
        prevSy = sy;
        segSky = true;
        // tunnel entrance frame
        if ((segType & 0x10) != 0)
        {
          // Side posts are tunnelEntranceWidth/1024 of the roof width; for example a width of 200
          // with tunnelEntranceWidth=256 gives 50-pixel posts.
          int postWidth = (sx2 - sx1) * tunnelEntranceWidth >> 10;
          int roadY = sliceScreenY[slice];
          // The frame rises above the roof by the wall's screen height times
          // tunnelEntranceHeight/tunnelHeight.
          int frameTop = sy - (roadY - sy) * tunnelEntranceHeight / tunnelHeight;
          int frameColor = colorHaze;
          if (alpha > 0) {
            frameColor = blendColor(colorBright, frameColor, alpha);
          }
          screenGraphics.setColor(frameColor);
          fillClipped(sx1 - postWidth, frameTop, postWidth, roadY - frameTop);
          fillClipped(sx2, frameTop, postWidth, roadY - frameTop);
          fillClipped(sx1, frameTop, sx2 - sx1, sy - frameTop);
          // Clearing the flag stops the nearer slice from joining its walls to slices behind the
          // entrance.
          segSky = false;
        }
      }
      short segSpecial;
      // Objects are drawn only when the slice depth is above 500, so very close slices show none.
      if (((segSpecial = laneCurve[seg]) != 0) && (z > 500))
      {
        // roadside model built from colour, rectangle, triangle and line primitives
        if (((segSpecial & 0xF000) == 12288) && (slice != 0) && (slice < 15))
        {
          boolean mirrorX = (segSpecial & 0x800) != 0;
          int poolIdx = segSpecial & 0x7FF;
          int color = 0;
          // Opcode p[0]: 0 sets the colour, 1 fills a box on this slice, 2 fills a triangle and 3
          // draws a line; vertices of triangles and lines may lie on later slices.
          for (int prim = 0; prim < segmentTypes[poolIdx]; prim++)
          {
            short[] p = segmentShapes[poolIdx][prim];
            if (p[0] == 0)
            {
              // Packs p[1], p[2] and p[3] as red, green and blue; (255,128,0) gives 0xFF8000.
              color = p[3] + (p[2] << 8) + (p[1] << 16);
              if (alpha != 0) {
                color = blendColor(colorBright, color, alpha);
              }
            }
            else if (p[0] == 1)
            {
              int x5;
              int x5d;
              if (mirrorX)
              {
                // Mirroring reflects the box about the slice's x, so it spans x - p[1] - p[3] to x
                // - p[1].
                x5d = x - p[1];
                x5 = x5d - p[3];
              }
              else
              {
                x5 = p[1] + x;
                x5d = x5 + p[3];
              }
              int y5 = p[2] + y;
              int y5d = y5 + p[4];
              int left = 120 + (x5 * scale >> 12);
              int right = 120 + (x5d * scale >> 12);
              int top = horizonLine - (y5d * scale >> 12);
              int bottom = horizonLine - (y5 * scale >> 12);
              screenGraphics.setColor(color);
              fillClipped(left, top, right - left, bottom - top);
            }
            else if (p[0] == 2)
            {
              // The high bits of each height word choose a slice offset and the low 13 bits hold
              // the height; for example 16684 gives offset 1 and height 300.
              int idx5 = slice + (p[2] >> 14);
              int idy5 = slice + (p[4] >> 14);
              int idz5 = slice + (p[6] >> 14);
              // A triangle is skipped if any vertex falls past slice 9 or lands on a slice with
              // zero scale; lines below accept slice 10 as well.
              if ((idx5 < 10) && (idy5 < 10) && (idz5 < 10))
              {
                int s5 = sliceScale[idx5];
                int sd5 = sliceScale[idy5];
                int sz5 = sliceScale[idz5];
                if ((s5 != 0) && (sd5 != 0) && (sz5 != 0))
                {
                  int y5 = (p[2] & 0x1FFF) + sliceY[idx5];
                  int y5d = (p[4] & 0x1FFF) + sliceY[idy5];
                  int z5d = (p[6] & 0x1FFF) + sliceY[idz5];
                  int x5;
                  int x5d;
                  int x5z;
                  if (mirrorX)
                  {
                    x5 = -p[1] + sliceX[idx5];
                    x5d = -p[3] + sliceX[idy5];
                    x5z = -p[5] + sliceX[idz5];
                  }
                  else
                  {
                    x5 = p[1] + sliceX[idx5];
                    x5d = p[3] + sliceX[idy5];
                    x5z = p[5] + sliceX[idz5];
                  }
                  int px1 = 120 + (x5 * s5 >> 12);
                  int px2 = 120 + (x5d * sd5 >> 12);
                  int px3 = 120 + (x5z * sz5 >> 12);
                  int py1 = horizonLine - (y5 * s5 >> 12);
                  int py2 = horizonLine - (y5d * sd5 >> 12);
                  int py3 = horizonLine - (z5d * sz5 >> 12);
                  screenGraphics.setColor(color);
                  drawTriangle(px1, py1, px2, py2, px3, py3);
                }
              }
            }
            else if (p[0] == 3)
            {
              int idx5 = slice + (p[2] >> 14);
              int idy5 = slice + (p[4] >> 14);
              if ((idx5 <= 10) && (idy5 <= 10))
              {
                int s5 = sliceScale[idx5];
                int sd5 = sliceScale[idy5];
                if ((s5 != 0) && (sd5 != 0))
                {
                  int y5 = (p[2] & 0x1FFF) + sliceY[idx5];
                  int y5d = (p[4] & 0x1FFF) + sliceY[idy5];
                  int x5;
                  int x5d;
                  if (mirrorX)
                  {
                    x5 = -p[1] + sliceX[idx5];
                    x5d = -p[3] + sliceX[idy5];
                  }
                  else
                  {
                    x5 = p[1] + sliceX[idx5];
                    x5d = p[3] + sliceX[idy5];
                  }
                  int px1 = 120 + (x5 * s5 >> 12);
                  int px2 = 120 + (x5d * sd5 >> 12);
                  int py1 = horizonLine - (y5 * s5 >> 12);
                  int py2 = horizonLine - (y5d * sd5 >> 12);
                  screenGraphics.setColor(color);
                  screenGraphics.drawLine(px1, py1, px2, py2);
                }
              }
            }
          }
        }
        // roadside wall block with its visible side face
        if ((segSpecial & 0xF000) == 8192)
        {
          // The wall reads slice + 1 to place its side face, so it is never drawn at the
          // farthest slice.
          if (slice >= 9) {
            continue;
          }
          boolean mirrorX = (segSpecial & 0x800) != 0;
          int wallIdx = segSpecial & 0x7FF;
          int x5 = bandWidth + sceneOffset;
          short tw = objHalfWidth[wallIdx];
          if (mirrorX) {
            // The mirrored wall keeps its width on the other side; an offset of 1000 with width
            // 200 spans 1000..1200 normally and -1200..-1000 mirrored.
            x5 = -x5 - tw;
          }
          int x5d = x5 + tw;
          int left = 120 + ((x + x5) * scale >> 12);
          int right = 120 + ((x + x5d) * scale >> 12);
          int top = horizonLine - ((y + objHalfDepth[wallIdx]) * scale >> 12);
          int bottom = horizonLine - (y * scale >> 12);
          int nextScale = sliceScale[(slice + 1)];
          int nextY = sliceY[(slice + 1)];
          int nextTop = horizonLine - ((nextY + objHalfDepth[wallIdx]) * nextScale >> 12);
          int nextBottom = horizonLine - (nextY * nextScale >> 12);
          // The front face is blended toward black by wallShade.
          int frontColor = blendColor(objColors[wallIdx], 0, wallShade);
          if (alpha != 0) {
            frontColor = blendColor(colorBright, frontColor, alpha);
          }
          screenGraphics.setColor(frontColor);
          fillClipped(left, top, right - left, bottom - top);
          int nextRight = 120 + ((sliceX[(slice + 1)] + x5d) * nextScale >> 12);
          int nextLeft = 120 + ((sliceX[(slice + 1)] + x5) * nextScale >> 12);
          // If the far right edge lies right of the near right edge, the right side face shows and
          // is blended toward white; otherwise the left face shows and is darkened.
          if (nextRight > right)
          {
            int sideColor = blendColor(objColors[wallIdx], 16777215, shadowFar);
            if (alpha != 0) {
              sideColor = blendColor(colorBright, sideColor, alpha);
            }
            screenGraphics.setColor(sideColor);
            drawTriangle(right, top, nextRight, nextTop, right, bottom);
            drawTriangle(nextRight, nextTop, right, bottom, nextRight, nextBottom);
          }
          else
          {
            int sideColor = blendColor(objColors[wallIdx], 0, shadowNear);
            if (alpha != 0) {
              sideColor = blendColor(colorBright, sideColor, alpha);
            }
            screenGraphics.setColor(sideColor);
            drawTriangle(nextLeft, nextTop, left, top, nextLeft, nextBottom);
            drawTriangle(left, top, nextLeft, nextBottom, left, bottom);
          }
        }
        // scaled roadside prop sprite
        if ((segSpecial & 0xF000) == 4096)
        {
          // This flag is set when bit 0x800 is clear, so props flip in the reverse sense from
          // walls and models.
          boolean mirrorX = (segSpecial & 0x800) == 0;
          int obsType = segSpecial & 0x7FF;
          short offsetX = pointValues[obsType];
          int propType = pointTypes[obsType] & 0xFF;
          int x5d = offsetX + x;
          int z5d = portalTargets[propType] + y;
          // Scale is (640 + viewOffset) << 12 / z, capped at 4096; z=1280 with viewOffset 0 gives
          // 2048. Since z > 500 here, the division never sees zero.
          drawFrame(10 + propType, Math.min(4096, (640 + viewOffset << 12) / z), 120 + (x5d * scale >> 12),
            horizonLine - (z5d * scale >> 12), mirrorX ? 1 : 0);
        }
      }
      if (slice <= 12)
      {
        // Shadows are drawn before sprites in the same slice, so cars cover their own shadows;
        // sprites are already ordered far to near.
        Player2[] shadows = sliceShadows[slice];
        short shadowTotal = sliceShadowCount[slice];
        for (int i = 0; i < shadowTotal; i++) {
          shadows[i].drawShadow();
        }
        Player2[] sprites = sliceSprites[slice];
        short spriteTotal = sliceSpriteCount[slice];
        for (int i = 0; i < spriteTotal; i++) {
          sprites[i].draw();
        }
      }
    }
    clipGameArea();
  }
  
  // fills from clipLeft up to a sloped edge running from (bottomX, bottomY) to (topX, topY)
  private static void fillLeftOfEdge(int bottomX, int topX, int extentA, int extentB, int bottomY, int topY, int clipLeft, int innerColor, int outerColor)
  {
    // An example: topX=50, bottomX=-30, topY=100, bottomY=180 and clipLeft=0 cut the edge at
    // clipLeft, giving edgeY = 100 + 80*(-50)/(-80) + 1 = 151.
    int edgeY = bottomY;
    int cornerX;
    int cornerY;
    int farX;
    if (topX > bottomX)
    {
      if (bottomX < clipLeft)
      {
        edgeY = topY + (bottomY - topY) * (clipLeft - topX) / (bottomX - topX) + 1;
        bottomX = clipLeft;
      }
      cornerX = bottomX;
      cornerY = topY;
      farX = topX;
    }
    else
    {
      if (topX < clipLeft) {
        topX = clipLeft;
      }
      cornerX = topX;
      cornerY = bottomY;
      farX = bottomX;
    }
    int max;
    // Nothing is drawn unless the larger extent passes clipLeft; the inner colour fills from the
    // edge corner out to that extent only when it lies past the edge's far x.
    if ((max = Math.max(extentA, extentB)) > clipLeft)
    {
      if (max > farX)
      {
        screenGraphics.setColor(innerColor);
        screenGraphics.fillRect(cornerX, topY, max - cornerX, bottomY - topY);
      }
      screenGraphics.setColor(outerColor);
      if (farX > clipLeft) {
        screenGraphics.fillTriangle(bottomX, edgeY, topX, topY, cornerX, cornerY);
      }
      if (cornerX > clipLeft) {
        screenGraphics.fillRect(clipLeft, topY, cornerX - clipLeft, bottomY - topY);
      }
    }
  }
  
  // fills from a sloped edge running from (bottomX, bottomY) to (topX, topY) up to clipRight
  private static void fillRightOfEdge(int bottomX, int topX, int extentA, int extentB, int bottomY, int topY, int clipLeft, int clipRight, int innerColor, int outerColor)
  {
    // Mirrors fillLeftOfEdge: the edge is cut at clipRight, and edgeY is interpolated at that
    // column.
    int edgeY = bottomY;
    int cornerX;
    int nearX;
    int cornerY;
    if (topX < bottomX)
    {
      if (bottomX > clipRight)
      {
        edgeY = topY + (bottomY - topY) * (clipRight - topX) / (bottomX - topX) + 1;
        bottomX = clipRight;
      }
      cornerX = bottomX;
      nearX = topX;
      cornerY = topY;
    }
    else
    {
      if (topX > clipRight) {
        topX = clipRight;
      }
      cornerX = topX;
      nearX = bottomX;
      cornerY = bottomY;
    }
    int min;
    if ((min = Math.min(extentA, extentB)) < clipRight)
    {
      if (min < nearX)
      {
        screenGraphics.setColor(innerColor);
        // The inner fill starts no further left than clipLeft.
        if (min < clipLeft) {
          min = clipLeft;
        }
        screenGraphics.fillRect(min, topY, cornerX - min, bottomY - topY);
      }
      screenGraphics.setColor(outerColor);
      if (nearX < clipRight) {
        screenGraphics.fillTriangle(bottomX, edgeY, topX, topY, cornerX, cornerY);
      }
      if (cornerX < clipRight) {
        screenGraphics.fillRect(cornerX, topY, clipRight - cornerX, bottomY - topY);
      }
    }
  }
  
  /**
   * Drawing order sets overlap: backgrounds first, then the slices with their sprites, then the
   * effects on top.
   */
  private static void renderFrame()
    throws java.lang.Exception
  {
    updateRoadSegments();
    clipGameArea();
    drawRoad();
    clipGameArea();
    int hgGroundA = nearBackdrop.getHeight();
    int cxA;
    // cxA is the bottom row of the near background, kept at or above drawBottom.
    if ((cxA = nearTop + hgGroundA) > drawBottom)
    {
      hgGroundA = drawBottom - nearTop;
      cxA = drawBottom;
    }
    // The background pass runs only when the farthest clip rectangle, index 10, has width.
    if (clipRight[10] > 0)
    {
      clipGameArea();
      // Shaking opens a strip at the top (positive cameraShakeY, filled with sky) or at the bottom row
      // 290 (negative cameraShakeY).
      if (cameraShakeY > 0)
      {
        screenGraphics.setColor(colorPrimary);
        screenGraphics.fillRect(0 - cameraShakeX, 56 - cameraShakeY, 240, cameraShakeY);
      }
      else if (cameraShakeY < 0)
      {
        screenGraphics.setColor(colorLabel);
        screenGraphics.fillRect(0 - cameraShakeX, 290, 240, -cameraShakeY);
      }
      // Height 234 spans rows 56 to 290, the whole view.
      screenGraphics.clipRect(clipLeft[10], 56, clipRight[10], 234);
      int hgGroundB = farBackdrop.getHeight();
      int cxB;
      if ((cxB = farTop + hgGroundB) > drawBottom)
      {
        hgGroundB = drawBottom - farTop;
        cxB = drawBottom;
      }
      if (farTop > 56)
      {
        screenGraphics.setColor(colorPrimary);
        screenGraphics.fillRect(0 - cameraShakeX, 56, 240, Math.min(farTop, drawBottom) - 56);
      }
      if (cxB < cxA)
      {
        screenGraphics.setColor(colorSecondary);
        fillClipped(0 - cameraShakeX, cxB, 240, cxA - cxB);
      }
      else
      {
        // With no gap below it, the far background is trimmed to end where the near background
        // ends.
        hgGroundB = cxA - farTop;
      }
      // backgrounds wrap horizontally, so each is drawn in two pieces
      if (hgGroundB > 0)
      {
        // The image is treated as 240 wide and wraps; with farScroll=40, columns 0..199 go to x=40
        // and columns 200..239 go to x=0.
        screenGraphics.drawRegion(farBackdrop, 0, 0, 240 - farScroll, hgGroundB, 0, farScroll - cameraShakeX, farTop, 0);
        screenGraphics.drawRegion(farBackdrop, 240 - farScroll, 0, farScroll, hgGroundB, 0, -cameraShakeX, farTop, 0);
      }
      if (hgGroundA > 0)
      {
        screenGraphics.drawRegion(nearBackdrop, 0, 0, 240 - nearScroll, hgGroundA, 0, nearScroll - cameraShakeX, nearTop, 0);
        screenGraphics.drawRegion(nearBackdrop, 240 - nearScroll, 0, nearScroll, hgGroundA, 0, -cameraShakeX, nearTop, 0);
      }
      if (cxA < drawBottom)
      {
        screenGraphics.setColor(colorAccent);
        screenGraphics.fillRect(0 - cameraShakeX, cxA, 240, drawBottom - cxA);
      }
    }
    if (!crashed) {
      for (int i = 0; i < trafficCars.length; i++) {
        queueSprite(trafficCars[i]);
      }
    }
    // Queue order breaks depth ties: a later sprite goes after equal-depth ones, so the player
    // car, queued last, is drawn over them.
    queueSprite(bonusPickup);
    queueSprite(chaserCar);
    queueSprite(racerCar);
    queueSprite(allyUnit);
    queueSprite(playerCar);
    renderTrack();
    if ((!crashed) && (playerCar.effectLevel > 1))
    {
      clipGameArea();
      clipRect(1, 57, 238, 232);
      for (int i = 0; i < 5; i++)
      {
        // Both components come from the same sine table, x at 512 minus the angle and y at the
        // angle, each wrapped to 11 bits.
        int x1 = ResourceLoader.sinTable[(512 - sparkles[i][0] & 0x7FF)] << 4;
        int y1 = ResourceLoader.sinTable[(sparkles[i][0] & 0x7FF)] << 4;
        // The ray runs from radius 20 to radius lim2; cameraY=0 with sparkles[i][1]=40 gives 10.
        int lim2 = (60 - cameraY + sparkles[i][1]) / 10;
        // Angles from 624 to 1416 use the lit colour.
        if ((sparkles[i][0] >= 624) && (sparkles[i][0] <= 1416)) {
          screenGraphics.setColor(colorFrame);
        } else {
          screenGraphics.setColor(colorFill);
        }
        screenGraphics.drawLine(120 + (x1 * 20 >> 12), 170 + cameraY + (y1 * 20 >> 12),
          120 + vanishingX + (x1 * lim2 >> 12), 170 + cameraY + (y1 * lim2 >> 12));
      }
      if (playerCar.effectLevel > 2)
      {
        // Steps through the 8 cloud groups, one step every two animation frames.
        int group = blinkTick >> 1 & 0x7;
        int[] facesInCluster = cloudGroups[group];
        for (int i = 0; i < facesInCluster.length; i++)
        {
          int ii = facesInCluster[i] * 3;
          int vx = cloudPoints[ii] + playerCar.screenX - playerCar.lean * 15;
          int vy = cloudPoints[(ii + 1)] + playerCar.screenY;
          int vz = 290 - cloudPoints[(ii + 2)];
          int xp;
          if (vy == 125) {
            xp = vx;
          } else {
            // Places xp on the line from (vx, vy) through (120, 125) at row vz; the vy == 125
            // branch avoids dividing by zero.
            xp = 120 - ((120 - vx << 12) / (125 - vy) * (125 - vz) >> 12);
          }
          screenGraphics.setColor(14600869);
          screenGraphics.drawLine(vx, vy, xp, vz);
        }
      }
    }
  }
  
  // inserts a sprite into its slice, keeping each slice's list sorted from far to near
  private static void queueSprite(Player2 sprite)
  {
    if (!sprite.visible) {
      return;
    }
    int slice;
    // The slice is the distance in segments from the nearest slice, wrapped around the looping track;
    // with trackLength=200, nearest segment 198 and sprite segment 2 it is 4.
    if ((slice = sprite.segment - sliceSegment[0]) < 0) {
      slice += trackLength;
    }
    // Slices 0 to 8 are always accepted, slice 9 only closer than cameraOffsetZ, and project is
    // called only for accepted slices.
    if (((slice < 9) || ((slice == 9) && (sprite.depth < cameraOffsetZ))) && (sprite.project(slice)))
    {
      short count = sliceSpriteCount[slice];
      Player2[] list = sliceSprites[slice];
      int at = 0;
      if (count < list.length)
      {
        // Finds the first entry with smaller depth and shifts the tail right, keeping the slice in
        // descending depth; a full slice leaves the sprite out of the draw list.
        for (; (at < count) && (list[at].depth >= sprite.depth); at++) {}
        for (int i = count; i > at; i--) {
          list[i] = list[(i - 1)];
        }
        list[at] = sprite;
        sliceSpriteCount[slice]++;
      }
      // Kinds 0 and 4 also cast a shadow, and shadows are kept in queue order.
      if ((sprite.kind == 0) || (sprite.kind == 4))
      {
        sliceShadows[slice][sliceShadowCount[slice]] = sprite;
        sliceShadowCount[slice]++;
      }
    }
  }

    /*
     * Holds the static state and helpers behind one GameCanvas screen: race setup, a stack of menus,
     * menu and loading screens, and a few timed animations (a sliding scroller, falling particles, a
     * scrolling icon strip). Static screens are drawn once into bufferImage between pushGraphics and
     * popGraphics while enteringScreen is set; every later frame copies that buffer with drawBackBuffer and
     * draws only the moving parts on top. Menus move through menuTree, keeping their parents on
     * menuStack, and read input from keyStates, where a negative entry counts as pressed. Each
     * animation needs its init method before its update and draw methods, and it advances by the
     * elapsed time passed in.
     */

	/**
	 * Must run after trackLength, difficulty, lapSpeed and the Player2 objects are set, because
	 * the camera, the racer speeds and the difficulty extras are derived from them.
	 */
	private static void initGameState()
		throws Exception
	{
		focalLength = 128;
		cameraHeight = 1220;
		cameraY = 0;
		goalMet = false;
		finished = false;
		for (int idx = 0; idx < 2; idx++) {
			trafficCars[idx].active =false;
		}

		chaserCar.active =false;
		racerCar.active =false;
		allyUnit.active =false;
		bossUnit.active =false;
		bonusPickup.active = false;

		playerCar.placeAt(0, trackLength - 1, 1023, 0);
		playerCar.speed = 0;
		playerCar.steer = 0;
		playerCar.drift = 0;
		Player2.lap = 1;
		playerCar.active =true;
		Player2.finishCount = 0;
		Player2.leaderIndex = -1;
		cameraSlope = 0;
		cameraAngle = 0;
		cameraSegment = playerCar.segment;
		// Puts the camera 640 units behind the player; a negative result borrows 1024 from the
		// previous segment, e.g. offset 200 gives -440, which becomes 584 one segment back, and
		// segment 0 wraps to trackLength - 1.
		cameraOffsetZ = playerCar.segmentPos - 640;
		cameraLateral = playerCar.lateral;
		bumpOffset = 0;
		mapOriginX = 0;
		mapOriginY = 0;
		if (cameraOffsetZ < 0)
		{
			cameraOffsetZ += 1024;
			cameraSegment--;
			if (cameraSegment < 0)
			{
				cameraSegment += trackLength;
			}
		}
		farScroll = 0;
		nearScroll = 0;
		horizonLine = 190;
		comboCount = 0;

		Player2.scaleX = 4096;
		Player2.scaleY = 4096;

		energy = 1024;
		stageScore = 0;
	
		phaseClock = 0;
		phaseStep = 0;

		crashed = false;

		cameraLateral = playerCar.lateral;

		takedowns = 0;

		alertText = -1;
	
		alertTimer = 0;

		bonusReady = hintShown;

		
		doorState = 16384;
		selectedIndex = 7;

		// The first three racers get 30*lapSpeed>>7 and the other four 20*lapSpeed>>7 (lapSpeed
		// 128 gives 30 and 20); both columns get the same value before applySpeeds reads them.
		for (int idx = 0;idx<7;idx++) {
			if (idx < 3) {
				Player2.racerSpeeds[idx][1] = 30 * lapSpeed >> 7;
			} else {
				Player2.racerSpeeds[idx][1] = 20 * lapSpeed >> 7;
			}

			Player2.racerSpeeds[idx][0] = Player2.racerSpeeds[idx][1];
		} Player2.applySpeeds();

		// On difficulty 1 the starting rank is 1; otherwise it is selectedIndex, which is 7 here.
		if (difficulty == 1) {
			rankCounter = 1;
		} else {
			rankCounter = selectedIndex;
		}

		resetRanks();
		timeSinceFinish = 0L;
		raceLaps = 3;
		for (int idx = 0; idx < scoreArray.length; idx++) {
			scoreArray[idx] = 0;
		}
		// This runs after scoreArray is cleared, so on difficulty 3 the 30000 added to
		// scoreArray[13] is its whole value.
		if (difficulty == 1) {
			bonusBase2 = 20;
			raceLaps = 2;
		} else if (difficulty == 3) {
			stageScore = 30000;
			scoreArray[13] += 30000;
			energy = 4096;
		}
		takingPhoto =false;
		rankY = 0;
		fadeTimer = 0;
		fadeStep = -1;
		fadeKey = -1;
		effectHead = 0;
		for (int idx = 0; idx < 1; idx++) {
			effectTimers[0] = 0;
		}
		comboPoints = 0;
		comboTimer = 0;
		comboAwards = 0;
		nearTop = nearBaseY;
		farTop = farBaseY;
		farScroll = 0;
		nearScroll = 0;
		Player2.resetStandings();
		stageIntroTimer = 0;
		slowMotionTimer = 0;
		slowMotion =false;
		dirtyFlags = 0;
		// These copies come after the difficulty branch, so they take the final energy, 4096 on
		// difficulty 3 and 1024 otherwise.
		barEnergy = energy;
		barHigh = energy;
		barLow = energy;
		prevBarLow = 0;
		prevBarHigh = 4096;
		prevRank = rankCounter;
		needleEndX = 172;
		needleEndY = 317;
		drawnNeedleAngle = 1024;
		viewOffset = 0;
		// prepareRace and stopShake run last, after every field they may read has been reset.
		Player2.prepareRace();


		stopShake();

		blinkTick = 0;
		easeTimer = 0;
		smoothedHeight = 0;

		Player2.collisionCount = 0;
		Player2.crashCount = 0;
		bossMode =false;
	}

	private static void initMenus()
	{
		menuCursors = new int[10];
		inputChanged = new boolean[10];
		menuStack = new int[10];
		exitRequested = true;
	}

	/**
	 * Clears all 10 cursors and the back stack and makes the given menu current, with no parent
	 * to return to.
	 */
	private static void resetMenu(int menu)
	{
		for (int idx = 0; idx < 10; idx++)
		{
			menuCursors[idx] = 0;
			inputChanged[idx] = false;
		}
		menuDepth = 0;
		currentMenu = menu;
		exitRequested = true;
	}

	/**
	 * Row layout used here: column 0 is the screen id, columns 1 and 2 are option labels, and
	 * column choice + 3 is the child menu for that choice, with -1 meaning go back.
	 */
	private static void navigateMenu(int choice)
	{
		int next;
		if ((next =
				menuTree[currentMenu][choice + 3]) == -1)
		{
			popMenu();
			return;
		}
		int target = menuTree[next][0];
		// The current menu is saved before it is replaced, so popMenu can return to it.
		menuStack[menuDepth] = currentMenu;
		setScreen(target);
		currentMenu = next;
		menuDepth++;
	}

	private static void popMenu()
	{
		// At the root the call does nothing, so going back from the top menu keeps the current
		// screen.
		if (menuDepth > 0)
		{
			menuDepth--;
			currentMenu = menuStack[menuDepth];
			exitRequested = true;
			setScreen(menuTree[currentMenu][0]);
		}
	}

	/**
	 * Arguments are the cursor slot, item count, up key, down key and wrap flag. Returns true only
	 * for a confirm key (5 or 13) while exitRequested is set; otherwise it moves the cursor and
	 * returns false.
	 */
	private static boolean handleMenuInput(int slot, int count, int upKey, int downKey,
			boolean wrap)
	{
		if ((exitRequested) && (keyStates[5] < 0 || keyStates[13] < 0))
		{
			if (confirmSound) 
				try
				{
					// The confirm sound starts only if channel 0 is idle, and any exception from
					// sound playback is ignored so it cannot block the confirm.
					if (!ResourceLoader.isPlaying(0)) {
						ResourceLoader.playSound(7, 0, 1);
					}
				}
				catch (Exception localException2){ }
			return true;
		}
		if (keyStates[upKey] < 0)
		{
			// With wrap on and 2 items, pressing up at 0 gives 1; with wrap off the cursor stays
			// at 0, but inputChanged is still set.
			if (menuCursors[slot] == 0)
			{
				if (wrap)
					menuCursors[slot] = (count - 1);
			}
			else {
				menuCursors[slot] -= 1;
			}
			inputChanged[slot] = true;
		}
		if (keyStates[downKey] < 0)
		{
			if (menuCursors[slot] == count - 1)
			{
				if (wrap)
					menuCursors[slot] = 0;
			}
			else {
				menuCursors[slot] += 1;
			}
			inputChanged[slot] = true;
		}
		return false;
	}

	private static void drawMenuSelection(boolean showRight, boolean showLeft)
	{
		if (showRight) {
			drawMenuOption(menuTree[currentMenu][1], true);
		}
		if (showLeft)
			drawMenuOption(menuTree[currentMenu][2], false);
	}

	/**
	 * Value 10 means no option. The flag picks one of two fixed sets of values for the layer-24
	 * frame and the label.
	 */
	private static void drawMenuOption(int textId, boolean right)
	{
		int frame = 0;
		int labelX = 0;
		int anchor = 0;
		int labelY = 0;
		if (textId == 10)
		{
			return;
		}
		if (right)
		{
			frame = 54;
			labelX = 238;
			anchor = 40;
			labelY = 314;
		}
		else
		{
			frame = 53;
			labelX = 1;
			anchor = 36;
			labelY = 314;
		}
		layers[24].drawFrame(screenGraphics, frame, 240 >> 1, 320, 0);
		activeLayers[1].currentPalette = 0;
		drawTextResource(textId, 1, labelX, labelY, anchor);
	}

	private static void drawBackground(boolean decorated)
	{
		// Clears the whole 240x320 area to black so nothing is left outside the background image.
		screenGraphics.setColor(0);
		fillClipped(0, 0,  240,320);
		screenGraphics.drawImage(backgroundImage, 0, 0, 0);
		if (decorated)
		{
			screenGraphics.drawImage(frameImage, 0, 5, 0);
			// Anchor 40 is BOTTOM|RIGHT in MIDP, so the logo's bottom-right corner sits at the
			// background's width and height.
			screenGraphics.drawImage(logoImage, backgroundImage.getWidth(), backgroundImage.getHeight(), 40);
	
			if (fontImage != null)
			{
				// Anchor 33 is BOTTOM|HCENTER, which centers fontImage on the bottom edge.
				screenGraphics.drawImage(fontImage, 240 >> 1, 320, 33);
			}
		}
	}

	private static void setCursorPos(int x, int y)
	{
		cursorX = x;
		cursorY = y;
	}

	private static void updateCursor(int x, int y)
	{
		cursorX = x;
		cursorY = y;
	}

	/**
	 * Only takes effect when row is 0; a confirm key flips soundOn and calls applyVolume,
	 * and true tells the caller the key was used.
	 */
	private static boolean handleSoundToggle(int row)
		throws Exception
	{
		boolean toggled = false;
		if ((row == 0) && ((keyStates[5] < 0) || (keyStates[13] < 0)))
		{
			soundOn = !soundOn;
			applyVolume();
			toggled = true;
		}
		return toggled;
	}

	/**
	 * Must be paired with popGraphics; a second push before a pop overwrites the saved target.
	 */
	private static void pushGraphics()
	{
		savedGraphics = screenGraphics;
		screenGraphics = bufferGraphics;
	}

	private static void popGraphics()
	{
		screenGraphics = savedGraphics;
		savedGraphics = null;
	}

	private static void drawBackBuffer()
	{
		screenGraphics.drawImage(bufferImage, 0, 0, 0);
	}

	/**
	 * Requires count > 0 and scrollOffsets holding at least count entries. The animated
	 * branch gives one random entry (scrollerLead) no delay and every other entry a distinct delay
	 * that is a multiple of 30.
	 */
	private static void initScroller(int count, boolean animated)
	{
		scrollerTime = 6144;
		scrollerCount = count;
		scrollLeft = ResourceLoader.random(0, 2) == 0;
		scrollerLead = -1;
		if (animated)
		{
			scrollerTime = 6144;
			scrollerCount = count;
			scrollLeft = ResourceLoader.random(0, 2) == 0;
			scrollerLead = ResourceLoader.random(0, count);
			for (int idx = 0; idx < count; idx++)
				scrollOffsets[idx] = -1;
			scrollOffsets[scrollerLead] = 0;
			// give every other entry a free random slot, staggered by 30 pixels
			for (int idx = 1; idx < count; idx++)
			{
				int slot;
				// Linear probing from a random slot; there are exactly count - 1 free slots for
				// the count - 1 remaining entries, so the search always ends.
				for (slot = ResourceLoader.random(0, count); scrollOffsets[slot] >= 0; slot = (slot + 1) % count);
				scrollOffsets[slot] = (30 * idx);
			}


			scrollPos = 0;
		}
		else
		{
			// scrollerTime 0 makes drawScroller return at once and updateScroller finish on its
			// first call.
			scrollerTime = 0;
			scrollerCount = count;
			scrollLeft = true;
			scrollerLead = 0;
			for (int idx = 0; idx < count; idx++)
				scrollOffsets[idx] = 0;
			scrollPos = 240;
		}
	}

	/**
	 * An entry's x is scrollPos minus its delay, mirrored as 240 - x when scrollLeft is set; e.g.
	 * scrollPos 180 and delay 30 give 150, or 90 mirrored. It is drawn inside a 50x20 clip
	 * centered on (x, y).
	 */
	private static void drawScroller(int entry, int y)
	{
		if (scrollerTime <= 0)
			return;
		int x = scrollPos - scrollOffsets[entry];
		if (scrollLeft)
		{
			x = 240 - x;
		}
		setClip(x - 25, y - 10, 50, 20);

		layers[27].drawFrame(screenGraphics, entry == scrollerLead ? 1 : 0, x, y, scrollLeft ? 1 : 0);
	}

	/**
	 * Clips to the part already passed by the entry: measured from the left edge, or from the
	 * right edge when the scroll is mirrored.
	 */
	private static void setScrollClip(int entry, int y, int height)
	{
		int left;
		int width;
		if (scrollLeft)
		{
			width = scrollPos - scrollOffsets[entry];
			left = 240 - width;
		}
		else
		{
			left = 0;
			width = scrollPos - scrollOffsets[entry];
		}
		screenGraphics.setClip(left, y, width, height);
	}

	private static boolean updateScroller(int dt)
	{
		if (scrollerLead == -1)
		{
			scrollerLead = ResourceLoader.random(0, scrollerCount);
			return false;
		}
		// scrollerTime counts 6144 down to 0; scrollPos grows linearly to 240 + 30*scrollerCount, e.g.
		// scrollerCount 4 and scrollerTime 3072 give 360*3072/6144 = 180. Returns true once the count
		// reaches 0.
		scrollerTime -= dt;
		if (scrollerTime <= 0)
			scrollerTime = 0;
		scrollPos = (240 + scrollerCount * 30) * (6144 - scrollerTime) / 6144;
		if (scrollerTime == 0)
			return true;
		return false;
	}

	private static void drawLogo(int x, int y)
	{

		// The phase is the low 9 bits of elapsedTotal, so the animation repeats every 512 ticks.
		Player2.drawPhased(layers[24], 2, x, y,

				(int) (elapsedTotal & 0x1FF), 512);
	}

	private static void drawAnimated(int x, int y, boolean first, int flags)
	{
		// The flag picks sequence 0 or 1, and animationFrame modulo the frame count loops it; the
		// sequence needs at least one frame.
		int animation = first ? 0 : 1;
		int count = layers[24].getFrameCount(animation);
		layers[24].drawAnimation(screenGraphics, animation, animationFrame % count, x, y, flags);
	}

	private static void drawAnimatedAlt(int x, int y, boolean first, int flags)
	{
		int animation = first ? 0 : 1;
		int count = layers[25].getFrameCount(animation);
		layers[25].drawAnimation(screenGraphics, animation, animationFrame % count, x, y, flags);
	}

	/**
	 * The percentage is totalScore*90 over the last breakpoint, capped at 90, plus count*10/4
	 * for set flags (0, 2, 5, 7 or 10); e.g. half collected with 3 flags gives 45 + 7 = 52.
	 */
	private static void drawScore()
	{
		drawNumber(totalScore, 49, 0, 2, 2, 288, 20);
		activeLayers[1].currentPalette = 0;


		int score = 0;
		int progress;
		if ((progress = (score = totalScore * 90) / breakpoints[(breakpoints.length - 1)]) > 90) {
			progress = 90;
		}

		int count = 0;
		for (int idx = 0; idx < 4; idx++)
			if (medals[idx] == 1) {
				count++;
			}
		int w;
		// show at least 1 percent once anything has been collected
		if ((w =

				progress + count * 10 / 4) == 0 && totalScore > 0) {
			w = 1;
		}

		// drawNumber right-aligns the value at x 238 and returns a width, which is used to place
		// string 28 just left of the number.
		drawTextResource(28, 1, 238 - drawNumber(w, 52, 0, 1, 238, 288, 24), 288, 24);
	}

	/**
	 * particleFall is the distance per 4096 units of age in Q12: top 0 and bottom 320 give
	 * (320<<12)/20480 = 64. Every slot starts at the bottom, meaning idle.
	 */
	private static void initParticles(int top, int bottom, int spawnTime)
	{
		particleNext = 0;
		particleSpawnTimer = 0;
		spawnDuration = spawnTime;
		particleTop = top;
		particleBottom = bottom;
		particleFall = (bottom - top << 12) / 20480;
		for (int idx = 0; idx < 26; idx++)
			particleY[idx] = particleBottom;
	}

	private static void updateParticles(int dt)
	{
		if (spawnDuration > 0)
		{
			particleSpawnTimer -= dt;
			spawnDuration -= dt;
			// One particle spawns every 819 time units while spawnDuration lasts, taking slots
			// round robin; a slot still in use skips the spawn until it falls out.
			if ((particleSpawnTimer <= 0) && (particleY[particleNext] >= particleBottom))
			{
				particleX[particleNext] = ResourceLoader.random(0, 240);
				particleY[particleNext] = particleTop;
				particleAge[particleNext] = 0;
				particleSpawnTimer = 819;
				particleNext = ((particleNext + 1) % 26);
			}
		}
		for (int idx = 0; idx < 26; idx++)
		{
			if (particleY[idx] < particleBottom)
			{
				particleAge[idx] += dt;
				// At the end of each life the drift done so far is added to the base position, so
				// the next cycle starts where the last one ended; vx has its low bit cleared and
				// is negated right of x 120, which turns the sway back toward the middle.
				if (particleAge[idx] > particleLife[idx])
				{
					particleX[idx] += particleVX[idx];
					particleY[idx] += (particleFall * particleLife[idx] >> 12);
					particleLife[idx] = ResourceLoader.random(4096, 12288);
					particleAge[idx] = 0;
					particleVX[idx] = ResourceLoader.random(24, 120);
					particleVX[idx] &= -2;
					particleVY[idx] = ResourceLoader.random(21, 45);
					if (particleX[idx] > 120) {
						particleVX[idx] = (-particleVX[idx]);
					}
				}
			}
		}
	}

	private static void drawParticles()
	{
		setClip(0, particleTop,  240,particleBottom - particleTop);
		for (int idx = 0; idx < 26; idx++)
		{
			if (particleY[idx] < particleBottom)
			{
				// Phase runs from 0 to 1024 over one life. The fall term particleFall*age>>12
				// equals the jump added in updateParticles when age reaches life, so the drawn
				// path has no jump between cycles.
				int phase = (((particleAge[idx] << 12) / particleLife[idx]) * 1024 >> 12);

				int px = particleX[idx] + ((4096 - ResourceLoader.sinTable[(phase & 0x7FF)] >> 1) * particleVX[idx]
						>> 12);
				int py = particleY[idx] + (ResourceLoader.sinTable[(512 - phase & 0x7FF)] * Math.abs(particleVY[idx]) >> 12)
						+ (particleFall * particleAge[idx] >> 12);

				int frame;
				// Particles moving right play their frames backward by counting from the end of
				// the life.
				if (particleVX[idx] > 0)
					frame = particleLife[idx] - particleAge[idx];
				else
					frame = particleAge[idx];
				Player2.drawPhased(layers[28], 0, px, py, frame, particleLife[idx]);
			}
		}
	}

	/**
	 * iconOffset starts at minus the first icon's width, so the strip begins fully left of the
	 * screen. Any exception here is ignored.
	 */
	private static void initIcons()
	{
		try
		{
			iconIndex = 0;
			iconBounds = new int[4];
			iconCount = 7;
			layers[26].measureFrame(iconBounds, iconFrames[iconIndex][4], 0, 0,
					0);

			iconOffset = (iconBounds[0] - iconBounds[2]);
		}
		catch (Exception localException) {}
	}

	private static void updateIcons(int dt)
	{
		// Steps larger than 819 are skipped, so a long pause does not jump the strip.
		if (dt > 819)
		{
			return;
		}
		// The strip moves 30 px per 4096 units (dt 4096 adds 30); past 10 px the previous icon,
		// wrapping from 0 to 6, is put in front, and the offset goes back by its width plus a 10
		// px gap.
		iconOffset += (30 * dt >> 12);
		if (iconOffset > 10)
		{
			iconIndex -= 1;
			if (iconIndex < 0)
			{
				iconIndex += 7;
			}
			layers[26].measureFrame(iconBounds, iconFrames[iconIndex][4], 0, 0,
					0);

			iconOffset -= iconBounds[2] - iconBounds[0] + 10;
			if (iconCount < 7)
				iconCount += 1;
		}
	}

	private static void drawIcons()
	{
		int offset = iconOffset;
		int index = iconIndex;
		// Draws left to right with 10 px gaps and stops after iconCount icons or once past x 240;
		// subtracting iconBounds[0] puts each frame's left edge at offset.
		for (int count = iconCount; (count > 0) && (offset < 240); index = (index + 1) % 7)
		{
			int frame = iconFrames[index][4];

			layers[26].measureFrame(iconBounds, frame, 0, 0, 0);

			layers[26].drawFrame(screenGraphics, frame, offset - iconBounds[0], 280, 0);

			offset += iconBounds[2] - iconBounds[0] + 10;
			count--;
		}
	}

	/**
	 * The static screen is drawn only on the first call after enteringScreen is set; later calls redraw
	 * the cursor at row 158 + 24*cursor over the buffer. Key 14 resets the cursor and returns
	 * true, as does a confirm handled by handleMenuInput.
	 */
	private static boolean updateOptionsMenu(int slot)
	{
		if (enteringScreen)
		{
			menuCursors[slot] = 0;
			enteringScreen =false;
			pushGraphics();
			setClip(0, 0, 240, 320);
			setCursorPos(110, 158 + menuCursors[slot] * 24);
			drawBackground(true);
			drawTextResource(104, 0, 65, 95, 6);
			drawTextResource(102, 0, 110, 158, 6);
			drawTextResource(103, 0, 110, 182, 6);
			drawMenuOption(107, false);
			drawMenuOption(109, true);
			popGraphics();
			setClip(0, 0, 240, 320);
		}
		updateCursor(110, 158 + menuCursors[slot] * 24);
		drawBackBuffer();
		drawAnimatedAlt(cursorX, cursorY, true, 0);
		updateIcons(frameDelta);
		drawIcons();
		if (keyStates[14] < 0)
		{
			menuCursors[slot] = 0;
			return true;
		}
		// Two entries that wrap, moved by keys 1 and 2.
		return handleMenuInput(slot, 2, 1, 2, true);
	}

	private static void loadPendingScreen()
		throws Exception
	{
		int layerIdx;
		// A negative playerState[4] falls back to layer 23; a layer already in layers is reused
		// rather than loaded again.
		if (playerState[4] >= 0)
		{
			layerIdx = blockTable[playerState[4]][0];
		}
		else
			layerIdx = 23;
		if ((layers == null) || (layers[layerIdx] == null))
		{
			currentSprite = loadLayer(layerIdx, true,0, -1);
		}
		else {
			currentSprite = layers[layerIdx];
		}
	}

	/**
	 * currentSprite must be set by loadPendingScreen first, since its frame 0 is drawn at y 220.
	 */
	private static void drawQuoteScreen()
	{
		setClip(0, 0, 240, 320);
		screenGraphics.setColor(0);
		fillClipped(0, 0,  240,320);

		currentSprite.drawFrame(screenGraphics, 0, 0, 220, 0);

		if (quoteText != null)
		{
			activeLayers[1].currentPalette = 0;
			drawTextShadow(quoteText, 1, 238, 160, 10);
		}

		drawProgressBar(240 >> 1, 70);
	}

	private static void drawLoadingScreen()
	{
		setClip(0, 0,  240,320);
		drawBackground(false);

		currentSprite.drawFrame(screenGraphics, 0, 0, 220, 0);

		activeLayers[1].currentPalette = 0;
		drawTextShadow(loadingText, 1, 238, 160, 10);


		drawProgressBar(240 >> 1, 70);
	}

	/**
	 * Draws a 100 px bar centered on x with an outline and a base fill, and levelData
	 * centered above it.
	 */
	private static void drawProgressBar(int x, int y)
	{
		x -= 50;
		y -= 1;
		screenGraphics.setColor(0);
		screenGraphics.drawRect(x - 1, y - 1, 100 + 1, 3);
		screenGraphics.setColor(4737096);
		fillClipped(x, y, 100, 2);

		activeLayers[0].currentPalette = 0;
		drawText(levelData, 0, x + 50, y - 1 - 2,
				33);
	}

	/**
	 * Uses the same offsets as drawProgressBar so the fill lines up inside its frame; the width is
	 * value*100/max, e.g. 3 of 12 gives 25 px.
	 */
	private static void drawProgressFill(int x, int y, int value, int max)
	{
		x -= 50;
		y -= 1;
		if (value > 0)
		{
			screenGraphics.setColor(16711680);
			fillClipped(x, y, value * 100 / max / 1, 2);
		}
	}

	private static void loadQuote()
	{
		// Picks a random text id from random(77, 83) and wraps it to 170 px.
		quoteText = wrapText(ResourceLoader.getText(ResourceLoader.random(77, 83)), 1, 170);
	}

	/**
	 * On the first call the static text is drawn into the buffer, and particles are reset only
	 * when screenChanged is set. A held key in phase 0 moves to phase 1, the next call to phase 2, and
	 * the call after that changes the screen.
	 */
	private static void updateLoading(int textId, int dt)
	{
		if (enteringScreen)
		{
			if (screenChanged)
			{
				initParticles(0, 320, 5 << 14);
			}
			pushGraphics();
			setClip(0, 0,  240,320);
			drawBackground(true);

			activeLayers[1].currentPalette = 0;
			drawTextShadow(wrapText(ResourceLoader.getText(textId), 1, 240 - 30), 1, 99, 160, 3);
			popGraphics();
			enteringScreen =false;
		}
		setClip(0, 0,  240,320);
		drawBackBuffer();
		// blinking prompt during the first half of each 512-tick period
		if ((gamePhase == 0) && ((elapsedTotal & 0x1FF) <= 255L))
		{
			activeLayers[1].currentPalette = 0;
			drawTextResource(0, 1, 99, 305, 33);
		}
		drawParticles();
		if (gamePhase == 0) {
			updateParticles(dt);
		}
		if (gamePhase == 0)
		{
			if (anyKeyHeld())
			{
				gamePhase = 1;

				return; }
			return;
		}
		if (gamePhase == 1)
		{
			gamePhase = 2;
			return;
		}
		setScreen(quickRace ? 14 : 20);
	}

	private static void syncMetric()
	{
		// Any nonzero language counts as metric.
		isMetric = language != 0;
	}

	private static void drawLock(Graphics g, int x, int y, int anchor)
	{
		try
		{
			if (lockImage == null)
				lockImage = Image.createImage("/lock.png");
			// The anchor bits follow MIDP Graphics (1 HCENTER, 8 RIGHT, 2 VCENTER, 32 BOTTOM) and
			// are converted by hand to the top-left point used by drawImage with anchor 0.
			if ((anchor & 0x1) != 0)
				x -= (lockImage.getWidth() >> 1);
			if ((anchor & 0x8) != 0)
				x -= lockImage.getWidth();
			if ((anchor & 0x2) != 0)
				y -= (lockImage.getHeight() >> 1);
			if ((anchor & 0x20) != 0)
				y -= lockImage.getHeight();
			if (lockImage != null)
				g.drawImage(lockImage, x, y, 0);
		}
		catch (Exception localException)
		{
			// Clearing the image after a failure makes the next call try to load it again.
			lockImage = null;
		}
	}

	/**
	 * Matches against the two public ids and checks pendingStage first if both are equal; any
	 * other id gives -1.
	 */
	private static byte readSetting(int paramInt)
	{
		if (paramInt == pendingStage)
			return GameSettings.savedSlot;
		if (paramInt == pendingDelayMs)
			return (byte) GameSettings.getSavedValue();
		return -1;
	}

	private static void writeSetting(int paramInt)
	{
		if (paramInt == pendingDelayMs)
			GameSettings.decrementSavedValue();
	}

    /*
     * Runs every screen of the game from one static per-frame step, updateState. Each call turns the
     * measured elapsedMs into frameDelta (4096 units per second) and sends any in-game screen (42 and
     * above) to the pause menu. It then switches on currentState. All state lives in static fields
     * shared with the class's other methods, and screens keep their progress in gamePhase, stepIndex
     * or loadStep, doing one unit of work per call so loading and animation spread over many frames.
     * enteringScreen is consumed as a first-frame flag, inputChanged marks a back buffer to rebuild, and
     * currentState -1 stops the loop.
     */

    /**
     * Advances the current screen by one frame; callers must keep calling it while currentState is
     * not -1, since most screens finish their work only over several calls.
     */
    private static void updateState() throws Exception {
        // Example: elapsedMs 50 gives (50 << 12) / 1000 = 204800 / 1000 = 204, the same value used
        // as the fixed step while restarting, and 1000 ms gives 4096.
        if (restarting) {
            frameDelta = 204;
        } else {
            frameDelta = (elapsedMs << 12) / 1000;
        }

        // Interrupt any in-game screen and open the pause menu
        if (currentState >= 42 && (restarting || keyStates[13] < 0)) {
            // A failure here is ignored so the pause menu still opens; returnState is kept so
            // screen 36 can resume the interrupted screen.
            try {
                ResourceLoader.stopSound(0);
            } catch (Exception ex) {
            }
            pausedState = currentState;
            setScreen(37);
            clearKeyStates();
        }

        switch (currentState) {
            // Four calls: clear to black (freeing sounds if channel 0 plays one below 7), one idle call,
            // then wait for isPlaying(0) to turn false, and finally setScreen(-1) unless isPlaying.
            case 0:
                if (gamePhase == 0) {
                    screenGraphics.setColor(0x000000);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    if (ResourceLoader.channelSounds[0] < 7) {
                        ResourceLoader.freeSounds();
                    }
                    gamePhase++;
                    return;
                }
                if (gamePhase == 1) {
                    gamePhase++;
                    return;
                }
                if (gamePhase == 2) {
                    if (!ResourceLoader.isPlaying(0)) {
                        gamePhase++;
                        return;
                    }
                    break;
                }
                if (!isPlaying) {
                    setScreen(-1);
                    return;
                }
                break;

            case 1:
                screenGraphics.setColor(0x000000);
                screenGraphics.fillRect(0, 0, 240, 320);
                // Setup runs only at gamePhase 1, so the first call just shows black; gamePhase is
                // advanced on every call.
                if (gamePhase == 1) {
                    initGame();
                    ResourceLoader.open("/4");

                    // Store image width and height
                    Image image;
                    introWidth = (image = ResourceLoader.loadImage(0)).getWidth();
                    introHeight = image.getHeight();

                    // Allocate pixel buffers
                    titlePixels = new int[introWidth * introHeight];
                    introPixels = new int[introWidth * introHeight];

                    // Shift binds weaker than minus, so this is (introWidth - width) / 2; for this image
                    // it is 0, while the same formula centres the smaller title image later.
                    final int offsetX = introWidth - image.getWidth() >> 1;
                    final int offsetY = introHeight - image.getHeight() >> 1;
                    unpackImageRows(image, introPixels, offsetX + offsetY * introWidth, introWidth, 0, 0, image.getWidth(), image.getHeight());

                    // Allocate blending buffers
                    pixelPairs = new int[introWidth * introHeight];
                    pairCount = 0;
                    paletteA = new int[256];
                    paletteB = new int[256];
                    paletteMapped = new int[256];

                    // The three palette arrays and four pixel arrays are now held together, so
                    // memory is collected before the intro animation starts.
                    System.gc();
                    setScreen(2);
                }
                gamePhase++;
                return;

            case 2: {
                // After an interruption the whole screen is cleared, and gamePhases 1 to 3 then
                // repaint the slices that were already finished.
                if (restarting) {
                    screenGraphics.setColor(0x000000);
                    fillClipped(0, 0, 240, 320);
                }

                if (gamePhase == 0) {
                    screenGraphics.setColor(0x000000);
                    fillClipped(0, 0, 240, 320);
                    introClock = 0;
                    gamePhase++;
                    return;
                }

                // gamePhase 1-3: the image slides in as three horizontal slices
                if (gamePhase <= 3) {
                    // Alternating slices slide in from opposite sides
                    final int flip = (gamePhase & 1) == 0 ? 1 : 0;

                    // Example: introHeight 100 gives slices of 33, 33 and 34 rows, since the last
                    // slice takes the remainder.
                    final int sliceH = introHeight / 3;
                    // Left and top of the box centred on the 240 by 320 screen.
                    final int drawX = 240 - introWidth >> 1;
                    final int drawY = 320 - introHeight >> 1;

                    // Each slice grows over 819 units, about a fifth of a second; introClock 409
                    // gives (409 << 12) / 819 = 2045, about half of full width.
                    introClock += frameDelta;
                    int scale;
                    if ((scale = (introClock << 12) / 819) > 4096) {
                        scale = 4096;
                    }

                    final int sliceTop = (gamePhase - 1) * sliceH;
                    // Last slice takes the remaining height
                    final int sliceHeight;
                    if (gamePhase == 3) {
                        sliceHeight = introHeight - sliceTop;
                    } else {
                        sliceHeight = sliceH;
                    }

                    final int scaledW = scale * introWidth >> 12;

                    // Even phases (flip 1) grow from the left edge; odd phases start at the right
                    // edge and widen leftwards, so phases 1 and 3 enter from the right and phase 2
                    // from the left.
                    final int srcX;
                    if (flip != 0) {
                        srcX = 0;
                    } else {
                        srcX = introWidth - scaledW;
                    }

                    // Repaint the slices already finished
                    if (restarting) {
                        try {
                            screenGraphics.drawRGB(introPixels, 0, introWidth, drawX, drawY, introWidth, sliceTop, false);
                        } catch (Exception ex) {
                        }
                    }

                    // Exceptions from drawRGB are swallowed so a bad rectangle skips this frame's
                    // slice rather than stopping the game.
                    try {
                        screenGraphics.drawRGB(introPixels, sliceTop * introWidth + srcX, introWidth, drawX + srcX, drawY + sliceTop, scaledW, sliceHeight, false);
                    } catch (Exception ex) {
                    }

                    if (introClock > 819) {
                        gamePhase++;
                        introClock = 0;
                    }
                    return;
                }

                // gamePhase 4: build a palette of (title, first image) colour pairs
                if (gamePhase == 4) {
                    // introClock is 0 only on the first call of this phase, so the title is loaded
                    // and the palette built once; later calls only wait.
                    if (introClock == 0) {
                        titleImage = ResourceLoader.loadImage(1);
                        ResourceLoader.close();

                        final int offsetX = introWidth - titleImage.getWidth() >> 1;
                        final int offsetY = introHeight - titleImage.getHeight() >> 1;
                        unpackImageRows(titleImage, titlePixels, offsetX + offsetY * introWidth, introWidth, 0, 0, titleImage.getWidth(), titleImage.getHeight());

                        // Each pixel gets the index of its (title colour, first image colour)
                        // pair. Example: the first pixel with pair (A, B) creates entry 0 and
                        // raises pairCount to 1; any later pixel with the same pair gets index 0
                        // again. The search is linear in pairCount.
                        for (int pix = 0; pix < introWidth * introHeight; pix++) {
                            int idx = 0;
                            int hit = 0;
                            // Search existing palette for matching colour pair
                            while (idx < pairCount && hit == 0) {
                                // On a match hit becomes 1 and the continue ends the loop with idx
                                // still pointing at the match.
                                if (paletteA[idx] == titlePixels[pix] && paletteB[idx] == introPixels[pix]) {
                                    hit = 1;
                                    continue;
                                }
                                idx++;
                            }

                            if (hit != 0) {
                                pixelPairs[pix] = idx;
                            } else {
                                paletteA[pairCount] = titlePixels[pix];
                                paletteB[pairCount] = introPixels[pix];
                                pixelPairs[pix] = pairCount;
                                pairCount++;
                            }
                        }
                    }

                    // Waits 2048 units, half a second, before blending starts.
                    introClock += frameDelta;
                    if (introClock > 2048) {
                        introClock = 0;
                        gamePhase++;
                        return;
                    }
                    break;
                }

                // gamePhase 5: blend the palette pairs and redraw the indexed image
                if (gamePhase == 5) {
                    // alpha rises from 0 to 256 over 2457 units; example introClock 1228 gives
                    // (1228 << 8) / 2457 = 127, about half.
                    int alpha;
                    if ((alpha = (introClock << 8) / 2457) > 256) {
                        alpha = 256;
                    }

                    // Only the distinct pairs are blended, not every pixel, and the per-pixel
                    // index then maps them back onto the image.
                    for (int idx = 0; idx < pairCount; idx++) {
                        paletteMapped[idx] = blendColor(paletteA[idx], paletteB[idx], alpha);
                    }

                    final int total = introHeight * introWidth;
                    for (int px = 0; px < total; px++) {
                        // pixelBuffer must already hold at least introWidth times introHeight ints.
                        pixelBuffer[px] = paletteMapped[pixelPairs[px]];
                    }

                    // A new image is made from the blended pixels on every call of this phase and
                    // drawn centred.
                    bufferImage = Image.createRGBImage(pixelBuffer, introWidth, introHeight, false);
                    screenGraphics.drawImage(bufferImage, 240 - introWidth >> 1, 320 - introHeight >> 1, 20);

                    introClock += frameDelta;
                    // After the blend all intro buffers are dropped; loadStep and introClock
                    // restart for the loading steps that follow.
                    if (introClock >= 2457) {
                        gamePhase++;
                        introPixels = null;
                        titlePixels = null;
                        pixelPairs = null;
                        paletteA = null;
                        paletteB = null;
                        paletteMapped = null;
                        bufferImage = null;
                        loadStep = 0;
                        introClock = 0;
                        System.gc();
                    }
                    return;
                }

                // Title shown: load the remaining resources one step per frame
                introClock += frameDelta;

                // The title is centred inside the intro box, and the box is centred on the screen,
                // so both offsets are added.
                final int imgX;
                final int dstX = (imgX = introWidth - titleImage.getWidth() >> 1) + (240 - introWidth >> 1);
                final int imgY;
                final int dstY = (imgY = introHeight - titleImage.getHeight() >> 1) + (320 - introHeight >> 1);

                setClip(0, 0, 240, 320);
                screenGraphics.setColor(0x000000);
                fillClipped(0, 0, 240, 320);
                screenGraphics.drawImage(titleImage, dstX, dstY, 20);

                // One loading step per call keyed by loadStep; steps 0, 1 and 13 do nothing, and
                // no step repeats because loadStep only grows.
                switch (loadStep) {
                    case 2: {
                        ResourceLoader.open("/1");
                        break;
                    }
                    case 3: {
                        ResourceLoader.configure(0, -1, -1);
                        break;
                    }
                    case 4: {
                        loadStageMaps();
                        ResourceLoader.close();
                        break;
                    }
                    case 5: {
                        ResourceLoader.open("/3");
                        break;
                    }
                    case 6: {
                        ResourceLoader.loadStrings(2, 0);
                        ResourceLoader.close();
                        break;
                    }
                    case 7: {
                        bufferImage = Image.createImage(240, 320);
                        bufferGraphics = bufferImage.getGraphics();
                        break;
                    }
                    case 8: {
                        ResourceLoader.open("/5");
                        break;
                    }
                    case 9: {
                        loadBackgroundLayer(0, 1);
                        activeLayers[1].buildImages(0, 0, -1, -1);
                        activeLayers[1].finishImages();
                        break;
                    }
                    case 10: {
                        loadBackgroundLayer(1, 0);
                        activeLayers[0].buildImages(0, 0, -1, -1);
                        activeLayers[0].finishImages();
                        break;
                    }
                    case 11: {
                        loadPendingScreen();
                        break;
                    }
                    case 12: {
                        reloadLayer(25, true);
                        ResourceLoader.close();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // loadStep stops growing at 14, so the loading takes at least fifteen calls;
                // after that the title stays until introClock passes 8192 units, two seconds from
                // the end of the blend.
                if (loadStep <= 13) {
                    loadStep++;
                    return;
                }

                if (introClock > 8192) {
                    if (language >= 1) {
                        language = -1;
                    }
                    language = 0;

                    // Level bytes are read from text id 4 plus language before moving on through
                    // loading screen 10 to screen 12.
                    levelData = ResourceLoader.getText(4 + language);
                    setScreenAndSave(10, 12);
                    titleImage = null;
                    return;
                }
                break;
            }

            case 8: {
                // An interruption throws away the cache and the back buffer and starts the four
                // loading steps again from 0.
                if (restarting) {
                    ResourceLoader.clearCache();
                    bufferImage = null;
                    bufferGraphics = null;
                    System.gc();
                    gamePhase = 0;
                }

                if (gamePhase == 0) {
                    drawQuoteScreen();
                    gamePhase++;
                } else if (gamePhase == 1) {
                    backgroundImage = null;
                    System.gc();
                    bufferImage = Image.createImage(240, 320);
                    bufferGraphics = bufferImage.getGraphics();
                    gamePhase++;
                } else if (gamePhase == 2) {
                    ResourceLoader.open("/3");
                    ResourceLoader.loadStrings(2, 0);
                    ResourceLoader.close();
                    gamePhase++;
                } else if (gamePhase == 3) {
                    setScreenAndSave(9, 17);
                }

                // The bar shows gamePhase out of 4, so it fills one quarter per step until
                // setScreen leads on to screen 17.
                drawProgressFill(120, 70, gamePhase, 4);
                return;
            }

            case 9: {
                // The static part is drawn once into the back buffer; screenChanged decides whether the
                // current selection is saved in currentMenu for back to restore.
                if (enteringScreen) {
                    pushGraphics();
                    setClip(0, 0, 240, 320);
                    screenGraphics.setColor(0x000000);
                    fillClipped(0, 0, 240, 320);

                    for (int pass = 0; pass < 1; pass++) {
                        drawTextResource(3, 0, 92, 117, 6);
                    }

                    popGraphics();

                    enteringScreen = false;
                    exitRequested = false;
                    if (screenChanged) {
                        currentMenu = language;
                    }
                }

                // The cursor is aimed 18 pixels lower per index, starting at y 117.
                setCursorPos(92, 117 + 18 * language);

                drawBackBuffer();
                drawTextResource(0 + language, 0, 120, 50, 17);
                drawTextResource(1 + language, 0, 0, 319, 36);
                if (previousState != 2) {
                    drawTextResource(2 + language, 0, 239, 319, 40);
                }

                drawAnimatedAlt(cursorX, cursorY, true, 0);

                // Up and down are each undone when they leave the range, which with these limits
                // keeps language at 0.
                if (keyStates[1] < 0) {
                    language--;
                    if (language < 0) {
                        language++;
                    }
                }

                if (keyStates[2] < 0) {
                    language++;
                    if (language >= 1) {
                        language--;
                    }
                }

                // Back restores the previous selection
                if (previousState != 2 && keyStates[14] < 0) {
                    // Back restores the index saved on entry before leaving as confirm does; in
                    // previousState 2 back is not offered.
                    language = currentMenu;
                    exitRequested = true;
                }

                if (keyStates[5] < 0 || keyStates[13] < 0) {
                    exitRequested = true;
                }

                // On leaving, the choice is stored in GameSettings.savedSlot, the level bytes are
                // reread, the back buffer is dropped and writeSetting receives pendingStage before
                // loading screen returnState.
                if (exitRequested) {
                    GameSettings.savedSlot = (byte) language;

                    if (previousState == 2) {
                        syncMetric();
                    }

                    quoteText = null;
                    levelData = ResourceLoader.getText(4 + language);

                    ResourceLoader.clearCache();
                    bufferImage = null;
                    bufferGraphics = null;
                    writeSetting(pendingStage);

                    setScreenAndSave(10, returnState);
                    return;
                }
                break;
            }

            case 10: {
                // With no currentSprite loaded, one black call is spent and gamePhase 1 loads the
                // sprites; otherwise the load step runs and gamePhase 2 starts at once.
                if (gamePhase == 0) {
                    if (currentSprite == null) {
                        setClip(0, 0, 240, 320);
                        screenGraphics.setColor(0x000000);
                        fillClipped(0, 0, 240, 320);
                        gamePhase = 1;
                        return;
                    }
                    drawQuoteScreen();
                    gamePhase = 2;
                    return;
                }

                if (gamePhase == 1) {
                    if (currentSprite == null) {
                        ResourceLoader.open("/5");
                        loadPendingScreen();
                        ResourceLoader.close();
                    }
                    drawQuoteScreen();
                    stepIndex = 0;
                    gamePhase++;
                    return;
                }

                if (gamePhase == 2) {
                    // The first call of the progress phase drops currentSprite and restarts both
                    // counters, so advanceLoad counts from zero.
                    if (enteringScreen) {
                        currentSprite = null;
                        System.gc();
                        loadStep = 0;
                        stepIndex = 0;
                        enteringScreen = false;
                    }

                    drawProgressBar(120, 70);
                    // loadStep out of 28 is the progress shown on the bar.
                    drawProgressFill(120, 70, loadStep, 28);

                    if (advanceLoad()) {
                        // returnState values tested here match screen numbers of this method: 29 gets
                        // sound 1, 12 and 17 none, all others sound 0, and confirmSound is set except
                        // for 12.
                        if (returnState == 29) {
                            ResourceLoader.playSound(1, 0, 1);
                        } else if (returnState != 12 && returnState != 17) {
                            ResourceLoader.playSound(0, 0, 1);
                        }

                        if (returnState != 12) {
                            confirmSound = true;
                        }

                        // Keys are cleared and the frame reset so the next screen does not act on
                        // input from the loading time.
                        clearKeyStates();
                        restoreSavedScreen();
                        needsRefresh = true;
                        return;
                    }
                }
                break;
            }

            case 11: {
                // For target 34 the stage images are loaded instead of the step load; gamePhase 1
                // then initialises the stage, and earlier calls wait for isPlaying(0) to turn
                // false.
                if (returnState == 34) {
                    drawLoadingScreen();
                } else {
                    drawQuoteScreen();
                }

                if (gamePhase == 1) {
                    resetLoadState();
                    restoreSavedScreen();
                    return;
                }

                if (!ResourceLoader.isPlaying(0)) {
                    gamePhase++;
                    return;
                }
                break;
            }

            case 12: {
                // The sound setting seeds the option toggle before applyVolume and the jump to
                // the title screen.
                soundOn = GameSettings.soundEnabled;
                applyVolume();
                ResourceLoader.playSound(0, 0, 1);
                confirmSound = true;
                setScreen(13);
                return;
            }

            case 13: {
                if (enteringScreen) {
                    enteringScreen = false;
                }

                // gamePhase 0 shows the title until a key is pressed; gamePhase 1 fades over 1228
                // units, then screen 14 opens.
                if (gamePhase == 0) {
                    setClip(0, 0, 240, 320);
                    screenGraphics.drawImage(bufferImage, 0, 0, 0);
                    screenGraphics.drawImage(frameImage, 0, 5, 0);
                    screenGraphics.drawImage(logoImage, backgroundImage.getWidth(), backgroundImage.getHeight(), 40);
                    screenGraphics.drawImage(fontImage, 120, 320, 33);

                    // Blinking prompt
                    if ((elapsedTotal & 0x1FF) <= 0xFF) {
                        // The prompt is shown while the low nine bits of elapsedTotal are at most
                        // 255, half of each 512-unit cycle.
                        drawTextResource(0, 0, 120, 305, 33);
                    }

                    if (anyKeyHeld()) {
                        resultTimer = 1228;
                        gamePhase++;
                        return;
                    }
                    break;
                }

                if (resultTimer <= 0) {
                    setScreen(14);
                    return;
                }

                resultTimer -= frameDelta;
                if (resultTimer < 0) {
                    resultTimer = 0;
                }

                // Fade level on a 0-4096 scale
                final int fade = (resultTimer << 12) / 1228;

                // backgroundImage is redrawn from bufferImage on every call, so each tint starts
                // from the original and tints never compound.
                backgroundImage.getGraphics().drawImage(bufferImage, 0, 0, 0);
                // Every channel starts at 4096 * 255 >> 8 = 4080 when fade is 4096 (145+110,
                // 179+76 and 216+39 are all 255) and ends at 1760, 1216 and 624 when fade is 0,
                // the same 110 << 4, 76 << 4, 39 << 4 used in screen 34.
                applyTint(backgroundImage, 145 * fade + 4096 * 110 >> 8, 179 * fade + 4096 * 76 >> 8, 216 * fade + 4096 * 39 >> 8);

                screenGraphics.drawImage(backgroundImage, 0, 0, 0);
                screenGraphics.drawImage(frameImage, 0, 5, 0);
                screenGraphics.drawImage(logoImage, backgroundImage.getWidth(), backgroundImage.getHeight(), 40);
                screenGraphics.drawImage(fontImage, 120, 320, 33);
                return;
            }

            case 14: {
                final int[] order = menuOrder;

                // Entry setup draws the background, plus a label read from text 1 followed by a
                // space and creditBalance, into the back buffer; the layer shadow is saved and
                // restored around it.
                if (enteringScreen) {
                    if (screenChanged) {
                        resetMenu(0);
                    }

                    setCursorPos(0, 0 + menuCursors[0] * 24);
                    enteringScreen = false;

                    initScroller(order.length, needsRefresh);

                    gamePhase = 0;
                    needsRefresh = false;

                    pushGraphics();
                    setClip(0, 0, 240, 320);
                    drawBackground(true);
                    final int savedPalette = activeLayers[1].currentPalette;
                    activeLayers[1].currentPalette = 0;
                    final String label = new StringBuffer().append(new String(ResourceLoader.getText(1))).append(" ").toString();
                    drawString(new StringBuffer().append(label).append(creditBalance).toString(), 1, 120, 83, 33);
                    activeLayers[1].currentPalette = savedPalette;
                    popGraphics();
                }

                setClip(0, 0, 240, 320);

                // gamePhase 0: menu panel slides in
                if (gamePhase == 0) {
                    // The slide panel is drawn into the back buffer on top of the static picture,
                    // then blitted with the row effects drawn directly.
                    pushGraphics();

                    // A step of a whole second or more does not advance the slide; gamePhase moves
                    // on only when updateScroller reports the panel in place.
                    if (frameDelta < 4096 && updateScroller(frameDelta)) {
                        setClip(0, 0, 240, 320);
                        drawMenuSelection(true, true);
                        gamePhase++;
                    }

                    activeLayers[0].currentPalette = 0;
                    int iconIdx = 0;
                    // Rows sit 24 pixels apart from y 95, row 0 drawn with shadow 1; a mark is
                    // added after the label of each row listed in menuHighlights.
                    for (int row = 0; row < order.length; row++) {
                        setScrollClip(row, 95 + row * 24 - 12, 24);
                        if (row == 0) {
                            final int savedPalette = activeLayers[0].currentPalette;
                            activeLayers[0].currentPalette = 1;
                            drawTextResource(order[row], 0, 25, 95 + row * 24, 6);
                            activeLayers[0].currentPalette = savedPalette;
                        } else {
                            drawTextResource(order[row], 0, 25, 95 + row * 24, 6);
                        }
                        if (iconIdx < menuHighlights.length && row == menuHighlights[iconIdx]) {
                            drawLock(screenGraphics, 25 + SpriteSheet.measuredWidth + 3, 95 + row * 24, 6);
                            iconIdx++;
                        }
                    }

                    popGraphics();
                    drawBackBuffer();
                    for (int row = 0; row < order.length; row++) {
                        drawScroller(row, 95 + row * 24);
                    }
                    inputChanged[0] = true;
                }

                // gamePhase 1: panel open, wait for input
                if (gamePhase == 1) {
                    // Waiting phase: the cursor moves towards the selected row, is drawn over the
                    // blitted buffer and animated by frameDelta.
                    updateCursor(25, 95 + menuCursors[0] * 24);
                    drawBackBuffer();
                    drawAnimatedAlt(cursorX, cursorY, true, 0);
                    updateIcons(frameDelta);
                    drawIcons();

                    // Confirm on row 1 with creditBalance 0 releases slot 0 and destroys the
                    // application.
                    if (menuCursors[0] == 1 && (keyStates[5] < 0 || keyStates[13] < 0) && creditBalance == 0) {
                        ResourceLoader.stopSound(0);
                        AppHolder.midlet.destroyApp(true);
                    }

                    // handleMenuInput returns true on a selection; row 1 with creditBalance 0 or
                    // less resets remainingTime to pendingScore, row 2 does nothing, and all other
                    // rows go to navigateMenu.
                    if (handleMenuInput(0, order.length, 1, 2, true)) {
                        if (menuCursors[0] == 1 && creditBalance <= 0) {
                            remainingTime = pendingScore;
                            return;
                        }
                        if (menuCursors[0] != 2) {
                            navigateMenu(menuCursors[0]);
                        }
                    }
                }
                inputChanged[0] = false;
                return;
            }

            case 15: {
                // Menu level 1 is run by updateOptionsMenu, and its chosen row goes to navigateMenu.
                if (updateOptionsMenu(1)) {
                    navigateMenu(menuCursors[1]);
                    return;
                }
                break;
            }

            case 16: {
                // After exiting, currentState -1 stops further calls.
                ResourceLoader.stopSound(0);
                AppHolder.exit();
                currentState = -1;
                return;
            }

            case 17: {
                if (enteringScreen) {
                    // With screenChanged the cursor starts on row 0; in previousState 10 it first runs
                    // navigateMenu(3) and then starts on row 2.
                    if (screenChanged) {
                        menuCursors[1] = 0;
                        if (previousState == 10) {
                            resetMenu(0);
                            navigateMenu(3);
                            menuCursors[1] = 2;
                        }

                        needsRefresh = false;

                        setCursorPos(45, 140 + menuCursors[1] * 18);

                        if (ResourceLoader.channelSounds[0] == 0) {
                            ResourceLoader.stopSound(0);
                        }

                        menuCount = (byte) optionLabels.length;
                        pushGraphics();

                        setClip(0, 0, 240, 320);
                        drawBackground(true);

                        activeLayers[0].currentPalette = 1;
                        drawTextResource(7, 0, 50, 115, 6);
                        activeLayers[0].currentPalette = 0;

                        int iconIdx = 0;
                        // Label widths are recorded in menuOffsets so the value texts drawn every
                        // call can follow each label at x 45 plus its width.
                        for (int row = 0; row < menuCount; row++) {
                            drawTextResource(optionLabels[row], 0, 45, 140 + row * 18, 6);
                            menuOffsets[row] = SpriteSheet.measuredWidth;
                            if (iconIdx < menuIconMarks.length && row == menuIconMarks[iconIdx]) {
                                drawLock(screenGraphics, 10, 140 + row * 18, 6);
                                iconIdx++;
                            }
                        }

                        drawMenuSelection(true, true);
                        popGraphics();
                    }

                    enteringScreen = false;
                    inputChanged[1] = true;
                }

                drawBackBuffer();

                int dynamicX = 45;
                int iconIdx = 0;
                for (int row = 0; row < menuCount; row++) {
                    int textId = -1;
                    // Row 0 shows text 23 or 24 by soundOn, row 1 text 45 or 46 by isMetric;
                    // other rows have no value text.
                    if (row == 0) {
                        textId = soundOn ? 23 : 24;
                    } else if (row == 1) {
                        textId = isMetric ? 45 : 46;
                    }
                    if (textId != -1) {
                        drawText(ResourceLoader.getText(textId), 0, dynamicX + menuOffsets[row], 140 + row * 18, 6);
                        if (iconIdx < menuIconMarks.length && row == menuIconMarks[iconIdx]) {
                            drawLock(screenGraphics, 10, 140 + row * 18, 6);
                            iconIdx++;
                        }
                    }
                }

                updateCursor(45, 140 + menuCursors[1] * 18);
                drawAnimatedAlt(cursorX, cursorY, true, 0);
                updateIcons(frameDelta);
                drawIcons();

                // handleSoundToggle returns whether the selected row changed, which marks level 1 for
                // rebuilding.
                inputChanged[1] = handleSoundToggle(menuCursors[1]);

                // Only a selection that leaves cursor 1 at -1 loads sprites and stage data and
                // moves on through loading screen 11 to screen 8.
                if (handleMenuInput(1, menuCount, 1, 2, true) && menuCursors[1] == -1) {
                    loadPendingScreen();
                    loadQuote();
                    backgroundImage = null;
                    setScreenAndSave(11, 8);
                }

                if (keyStates[14] < 0) {
                    ResourceLoader.playSound(0, 0, 1);
                    popMenu();
                    return;
                }
                break;
            }

            case 18: {
                if (enteringScreen) {
                    if (screenChanged) {
                        menuCursors[0] = 0;
                        if (ResourceLoader.channelSounds[0] == 0) {
                            ResourceLoader.stopSound(0);
                        }
                    }
                    inputChanged[0] = true;
                    enteringScreen = false;
                    setClip(0, 0, 240, 320);
                    exitRequested = false;
                }

                // The page is laid out only when inputChanged[0] is set, then reused from the back
                // buffer on every call until the page changes.
                if (inputChanged[0]) {
                    pushGraphics();
                    setClip(0, 0, 240, 320);
                    drawBackground(false);
                    layers[24].drawFrame(screenGraphics, 0, 120, 0, 0);
                    layers[24].drawFrame(screenGraphics, 1, 120, 320, 0);

                    activeLayers[0].currentPalette = 1;
                    drawTextResource(8, 0, 15, 3, 20);
                    activeLayers[0].currentPalette = 0;

                    drawMenuSelection(true, true);

                    // The page text is wrapped to 200 pixels and drawn as a block at the centre.
                    drawTextShadow(wrapText(ResourceLoader.getText(messageIds[menuCursors[0]]), 0, 200), 0, 120, 160, 3);

                    popGraphics();
                    inputChanged[0] = false;
                }

                drawBackBuffer();

                if (menuCursors[0] != 0) {
                    drawAnimated(10, 155, true, 1);
                }

                if (menuCursors[0] != messageIds.length - 1) {
                    drawAnimated(229, 155, true, 0);
                }

                // Keys 3 and 4 change the page, and the final false argument is passed on to
                // handleMenuInput.
                handleMenuInput(0, messageIds.length, 3, 4, false);

                if (keyStates[14] < 0) {
                    exitRequested = true;
                    popMenu();
                    ResourceLoader.playSound(0, 0, 1);
                    return;
                }
                break;
            }

            case 19: {
                if (enteringScreen) {
                    setClip(0, 0, 240, 320);
                    screenGraphics.setColor(0x000000);
                    fillClipped(0, 0, 240, 320);

                    layers[24].drawFrame(screenGraphics, 0, 120, 0, 0);
                    layers[24].drawFrame(screenGraphics, 1, 120, 320, 0);

                    activeLayers[0].currentPalette = 1;
                    drawTextResource(9, 0, 15, 3, 20);

                    drawMenuSelection(true, true);
                    enteringScreen = false;

                    if (screenChanged) {
                        pushGraphics();
                        setClip(0, 0, 240, 320);
                        screenGraphics.setColor(0x000000);
                        fillClipped(0, 0, 240, 320);
                        popGraphics();

                        creditScroll = -1;
                        creditResource = 288;
                        creditIndex = 0;
                        creditText = ResourceLoader.getText(creditResource);

                        if (ResourceLoader.channelSounds[0] == 0) {
                            ResourceLoader.stopSound(0);
                        }

                        // Version text is inserted into the credits
                        String appProperty;
                        // The application's MIDlet-Version property, or "0.0.0" when missing or
                        // empty, is kept as bytes to follow chunk 289.
                        if ((appProperty = AppHolder.midlet.getAppProperty("MIDlet-Version")) == null
                                || appProperty.length() == 0) {
                            appProperty = "0.0.0";
                        }
                        versionText = appProperty.getBytes();
                    }
                }

                // Scroll one pixel per frame; a new 12-px text line is drawn when a line boundary is crossed
                int next;
                final int line = (next = (creditScroll + 1) % 312) / 12;
                if (creditScroll / 12 != line) {
                    // When the chunk is used up creditResource moves on; past 376 no text is loaded, so
                    // every later line boundary just raises creditResource and draws a blank line.
                    if (creditIndex >= creditText.length) {
                        creditResource++;
                        if (creditResource <= 376) {
                            creditText = null;
                            final byte[] chunk = ResourceLoader.getText(creditResource);
                            creditText = creditResource == 289 ? concatArrays(chunk, versionText) : chunk;
                            creditIndex = 0;
                        }
                    }

                    pushGraphics();
                    final int lineY = line * 12;
                    fillClipped(0, lineY, 240, 12);

                    if (creditResource <= 376) {
                        int start;
                        // Leading spaces (byte 32) are skipped so each line starts with visible
                        // text.
                        for (start = creditIndex; start < creditText.length && creditText[start] == 32; start++) {
                        }

                        // findLineBreak gives the end of the text fitting in 220 pixels from start,
                        // and the highlight range limits drawing to that span.
                        creditIndex = findLineBreak(creditText, 1, start, 220);

                        SpriteSheet.rangeStart = start;
                        SpriteSheet.rangeEnd = creditIndex;
                        drawText(creditText, 1, 120, lineY + activeLayers[1].offsets[1] - 2, 17);
                        SpriteSheet.rangeStart = -1;
                        SpriteSheet.rangeEnd = -1;
                        creditIndex++;
                    }

                    popGraphics();
                }

                creditScroll = next;

                // The visible band from y 20 to 282 is made of two draws of the same ring buffer,
                // clipped so the wrap point falls between them.
                if (next < 262) {
                    setClip(0, 20, 240, 262 - next);
                    screenGraphics.drawImage(bufferImage, 0, 20 - next - 50, 0);
                }

                final int min = Math.min(next, 262);
                setClip(0, 282 - min, 240, min);
                screenGraphics.drawImage(bufferImage, 0, 282 - next, 0);

                // Credits end on back or once creditResource passes 403; from 377 that takes 27 more
                // blank lines, 324 pixels, enough to scroll the last text off.
                if (creditResource <= 403 && keyStates[14] >= 0) {
                    break;
                }
                versionText = null;
                popMenu();
                ResourceLoader.playSound(0, 0, 1);
                return;
            }

            case 28: {
                if (updateOptionsMenu(2)) {
                    // Row 1 resets the save data and reapplies settings before returning to screen
                    // 17; any other choice returns directly.
                    if (menuCursors[2] == 1) {
                        resetGameState();
                        syncMetric();
                        applyVolume();
                    }
                    setScreen(17);
                    return;
                }
                break;
            }

            case 29: {
                if (enteringScreen) {
                    setClip(0, 0, 240, 320);

                    if (screenChanged) {
                        menuCount = -1;
                        gamePhase = 0;
                        inputChanged[0] = true;

                        scoreArray[19] = 0;
                        scoreArray[21] = 0;
                        scoreArray[18] = 0;
                        scoreArray[20] = 0;

                        // Count the items newly unlocked by this run's score
                        final int breakIdx;
                        // Counts unlocks for stages after the breakpoint index of the score before
                        // this stage (totalScore minus scoreArray[16]) up to unlockedStage;
                        // example: breakpoint index 2 and unlockedStage 4 check stages 3 and 4.
                        for (int stage = (breakIdx = findBreakpointIndex(totalScore - scoreArray[16])) + 1; stage <= unlockedStage; stage++) {
                            for (int p1 = 0; p1 < 1; p1++) {
                                if (actorTable[p1][1] == stage) {
                                    scoreArray[19]++;
                                }
                            }
                            for (int p1 = 0; p1 < 1; p1++) {
                                if (blockTable[p1][3] == stage) {
                                    scoreArray[21]++;
                                }
                            }
                            for (int p1 = 0; p1 < 1; p1++) {
                                for (int p2 = 0; p2 < stageVariants[p1].length; p2++) {
                                    if (stageVariants[p1][p2][2] == stage) {
                                        scoreArray[18]++;
                                    }
                                }
                            }
                            for (int p1 = 0; p1 < 16; p1++) {
                                for (int p2 = 0; p2 < blockCounts[p1]; p2++) {
                                    if (blockPositions[p1][p2] == stage) {
                                        scoreArray[20]++;
                                    }
                                }
                            }
                        }
                        initParticles(20, 282, 22528);

                        // allDone stays 1 only if medals 0 to 3 are all nonzero; allHard only
                        // if all equal 1, the best rank.
                        int allDone = 1;
                        int allHard = 1;
                        for (int k = 0; k < 4; k++) {
                            allDone = allDone != 0 && medals[k] != 0 ? 1 : 0;
                            allHard = allHard != 0 && medals[k] == 1 ? 1 : 0;
                        }
                        final int lastStage = allHard != 0 && unlockedStage >= breakpoints.length - 1 ? 1 : 0;

                        // returnState picks the screen after results: 31 once when allHard and the
                        // last breakpoint is reached, 30 once when allDone, otherwise 14 in a quick
                        // race or 20.
                        returnState = -1;
                        if (lastStage != 0) {
                            if ((endingsShown & 2) == 0) {
                                returnState = 31;
                                endingsShown |= 3;
                            }
                        } else if (allDone != 0 && (endingsShown & 1) == 0) {
                            returnState = 30;
                            endingsShown |= 1;
                        }
                        if (returnState == -1) {
                            if (quickRace) {
                                returnState = 14;
                            } else {
                                returnState = 20;
                            }
                        }
                    }

                    enteringScreen = false;
                }
                if (inputChanged[0]) {
                    pushGraphics();
                    setClip(0, 0, 240, 320);
                    drawBackground(false);
                    layers[24].drawFrame(screenGraphics, 0, 120, 0, 0);
                    layers[24].drawFrame(screenGraphics, 1, 120, 320, 0);
                    drawMenuOption(108, false);

                    activeLayers[0].currentPalette = 1;
                    drawTextResource(83, 0, 15, 3, 20);
                    drawScore();
                    if (gamePhase >= 1) {
                        if (menuCount > 0) {
                            activeLayers[0].currentPalette = 0;
                            drawTextResource(94, 0, 120, 29, 17);
                        } else {
                            activeLayers[0].currentPalette = 0;
                            drawTextResource(99, 0, 120, 45, 5);
                        }
                        drawTextResource(93, 0, 120, 225, 24);
                        drawNumber(scoreArray[16], 49, 0, 2, 120, 225, 20);
                    }
                    popGraphics();
                    scrollAccum = 0;
                    inputChanged[0] = false;
                }
                // One result row appears per 4096 units; tick is the number of whole units passed.
                scrollAccum += frameDelta;
                final int tick = scrollAccum / 4096;
                if (gamePhase < 2) {
                    updateParticles(frameDelta);
                }
                if (gamePhase == 0) {
                    // A row is drawn once, on the first call whose tick reaches it; for difficulty
                    // 3 the row labelled 91 is skipped.
                    if (tick < resultRows.length && menuCount != tick) {
                        menuCount = (byte) tick;
                        if (difficulty != 3 || resultRows[tick][0] != 91) {
                            pushGraphics();
                            menuCount = (byte) tick;
                            activeLayers[0].currentPalette = 0;
                            drawTextResource(resultRows[tick][0], 0, 4, 30 + tick * 25, 20);
                            if (resultRows[tick][1] > 0) {
                                final int textX = 4 + SpriteSheet.measuredWidth + activeLayers[0].offsets[3] - 2;
                                activeLayers[0].currentPalette = 1;
                                drawTextResource(53, 0, textX, 30 + tick * 25, 20);
                                drawNumber(scoreArray[resultRows[tick][1]], -1, 0, 0, textX + SpriteSheet.measuredWidth + activeLayers[0].offsets[3] - 2, 30 + tick * 25, 20);
                            }
                            countUpTimer = 2048;
                            popGraphics();
                        }
                    }
                    setClip(0, 0, 240, 320);
                    drawBackBuffer();
                    // The number counts up over 2048 units; example countUpTimer 1024 shows (2048
                    // - 1024) * value / 2048, half the value, and on expiry the final value is
                    // drawn into the buffer so it stays.
                    if (countUpTimer > 0) {
                        countUpTimer -= frameDelta;
                        int pct;
                        if (countUpTimer <= 0) {
                            pct = scoreArray[resultRows[menuCount][2]];
                            pushGraphics();
                            drawNumber(pct, 49, 0, 2, 236, 30 + menuCount * 25, 24);
                            popGraphics();
                        } else {
                            pct = (2048 - countUpTimer) * scoreArray[resultRows[menuCount][2]] / 2048;
                        }
                        drawNumber(pct, 49, 0, 2, 236, 30 + menuCount * 25, 24);
                    }
                    // Confirm, or two seconds after the last row, ends the list; the unlock counts
                    // that are positive are queued in choiceList in the order 19, 21, 18, 20.
                    if (keyStates[5] < 0 || keyStates[13] < 0 || tick >= resultRows.length + 2) {
                        menuCount = 0;
                        if (scoreArray[19] > 0) {
                            choiceList[menuCount] = 19;
                            menuCount++;
                        }
                        if (scoreArray[21] > 0) {
                            choiceList[menuCount] = 21;
                            menuCount++;
                        }
                        if (scoreArray[18] > 0) {
                            choiceList[menuCount] = 18;
                            menuCount++;
                        }
                        if (scoreArray[20] > 0) {
                            choiceList[menuCount] = 20;
                            menuCount++;
                        }
                        gamePhase = 1;
                        inputChanged[0] = true;
                    }
                } else if (gamePhase == 1) {
                    // Each queued count is drawn once, with label 95 plus index minus 18 (18 gives
                    // 95, 21 gives 98), then marked -1 so it gets a check mark every call.
                    if (tick < menuCount && choiceList[tick] != -1) {
                        pushGraphics();
                        activeLayers[0].currentPalette = 0;
                        drawNumber(scoreArray[choiceList[tick]], -1, 0, 0, 37, 55 + tick * 20, 20);
                        drawTextResource(95 + choiceList[tick] - 18, 0, 37 + SpriteSheet.measuredWidth + activeLayers[0].offsets[3] - 1, 55 + tick * 20, 20);
                        choiceList[tick] = -1;
                        popGraphics();
                    }
                    drawBackBuffer();
                    setClip(0, 0, 240, 320);
                    for (int row = 0; row < menuCount; row++) {
                        if (choiceList[row] == -1) {
                            drawLogo(11, 55 + row * 20);
                        }
                    }
                    if (tick >= menuCount) {
                        // The prompt is shown while bit 4 of blinkTick is 0, 16 ticks on and 16
                        // off.
                        if ((animationFrame >> 4 & 0x1) == 0x0) {
                            activeLayers[1].currentPalette = 0;
                            drawTextResource(0, 0x1, 120, 266, 17);
                        }
                        if (anyKeyHeld()) {
                            gamePhase = 2;
                        }
                    }
                    if (keyStates[5] < 0 || keyStates[13] < 0) {
                        gamePhase = 2;
                    }
                } else if (gamePhase == 2) {
                    // After the lists, one call starts track 0, one plays sound 0, and later calls
                    // reset the frame.
                    ResourceLoader.playSound(0, 0);
                    gamePhase++;
                } else if (gamePhase == 3) {
                    ResourceLoader.playSound(0, 0, 1);
                    gamePhase++;
                } else {
                    restoreSavedScreen();
                }
                drawParticles();
                return;
            }

            case 30: {
                // Screens 30 and 31 share updateLoading and differ only in text 100 or 101.
                updateLoading(100, frameDelta);
                return;
            }

            case 31: {
                updateLoading(101, frameDelta);
                return;
            }

            // Pick a random unlocked stage for a quick race
            case 32: {
                // Only stage 0 is checked: it is eligible when its unlock stage is at most
                // unlockedStage, and eligible entries are counted in menuCount.
                quickRace = true;
                menuCount = 0;
                for (int idx = 0; idx < 1; idx++) {
                    if (stageVariants[0][0][2] <= unlockedStage) {
                        choiceList[0] = 1;
                        menuCount++;
                    } else {
                        choiceList[0] = 0;
                    }
                }

                // pick is a 1-based rank among eligible entries; the scan counts entries equal to
                // 1 until pick is used up, so scan minus 1 is the chosen index. Example: pick 1
                // with choiceList[0] 1 gives scan 1 and stage 0.
                int pick = ResourceLoader.random(0, menuCount) + 1;
                int scan = 0;
                while (pick > 0) {
                    if (choiceList[scan] == 1) {
                        pick--;
                    }
                    scan++;
                }
                randomStage = (byte) (scan - 1);
                setScreen(33);
                return;
            }

            case 33: {
                // A quick race always plays sub-stage 0 of randomStage; otherwise playerState[1] and
                // [2] choose; each setup also steps playerState[5] through 0, 1, 2, later played
                // as track 2 plus it.
                int stage = quickRace ? randomStage : playerState[1];
                byte sub = quickRace ? (byte) 0 : playerState[2];
                if (ResourceLoader.channelSounds[0] == 0 || !ResourceLoader.isPlaying(0)) {
                    ResourceLoader.stopSound(0);
                    ResourceLoader.playSound(7, 0, 1);
                }

                // Cycle through the three stage tracks
                playerState[5] = (byte) ((playerState[5] + 1) % 3);

                difficulty = stageVariants[stage][sub][0];
                stageText = ResourceLoader.getText(stageTable[stage][1]);

                topGoal = stageVariants[stage][sub][6];
                midGoal = stageVariants[stage][sub][7];
                lowGoal = stageVariants[stage][sub][8];

                modeDescription = ResourceLoader.getText(modeInfo[difficulty][3]);
                lapSpeed = stageVariants[stage][sub][5];

                final int descriptionId;
                // Difficulty 0 takes a random text id from 77 to 83, other difficulties the one in
                // modeInfo; the text is wrapped to 180 pixels into loadingText.
                if (difficulty == 0) {
                    descriptionId = ResourceLoader.random(77, 83);
                } else {
                    descriptionId = modeInfo[difficulty][3];
                }

                loadingText = wrapText(ResourceLoader.getText(descriptionId), 0, 180);

                loadPendingScreen();
                loadQuote();
                drawLoadingScreen();

                stepIndex = 0;
                // stepIndex starts at 0 for screen 34, which is reached through loading screen 11.
                setScreenAndSave(11, 34);
                return;
            }

            case 34: {
                if (gamePhase == 0) {
                    // A background kept from before skips its three loading steps and goes
                    // straight to step 3.
                    if (stepIndex == 0 && backgroundImage != null) {
                        stepIndex = 3;
                    }
                    screenGraphics.setColor(0x000000);
                    fillClipped(0, 0, 240, 320);

                    if (stepIndex == 0) {
                        ResourceLoader.open("/4");
                        stepIndex++;
                        return;
                    }

                    if (stepIndex == 1) {
                        backgroundImage = ResourceLoader.loadImage(6);
                        ResourceLoader.close();
                        System.gc();
                        stepIndex++;
                        return;
                    }

                    // Copy into a mutable image and tint it
                    if (stepIndex == 2) {
                        // loadImage may give an immutable image; drawing it into a new mutable
                        // image makes it paintable, so applyTint can change its pixels.
                        final Image image;
                        (image = Image.createImage(backgroundImage.getWidth(), backgroundImage.getHeight())).getGraphics().drawImage(backgroundImage, 0, 0, 0);
                        backgroundImage = null;
                        System.gc();
                        backgroundImage = image;
                        // Same tint as the end of the title fade, so the stage background matches
                        // the last title frame.
                        applyTint(backgroundImage, 110 << 4, 76 << 4, 39 << 4);
                        stepIndex++;
                        return;
                    }

                    if (stepIndex == 3) {
                        drawLoadingScreen();
                        gamePhase++;
                        stepIndex = 0;
                        return;
                    }
                    break;
                }
                // First call of the progress phase drops the background and restarts both counters
                // before advanceInit begins counting.
                if (enteringScreen) {
                    backgroundImage = null;
                    System.gc();
                    stepIndex = 0;
                    loadStep = 0;
                    enteringScreen = false;
                }

                drawProgressBar(120, 70);
                drawProgressFill(120, 70, loadStep, 28);

                // When stage loading reports completion the intro countdown, screen 45, starts.
                if (advanceInit()) {
                    setScreen(45);
                    return;
                }
                break;
            }

            case 35: {
                drawQuoteScreen();

                // After releaseResources, goalMet leads to results, a finished stage outside a quick race to
                // screen 20, anything else to screen 14.
                if (gamePhase == 1) {
                    releaseResources();
                    modeDescription = null;
                    stageText = null;

                    if (goalMet) {
                        setScreenAndSave(10, 29);
                        return;
                    }
                    if (finished && !quickRace) {
                        setScreenAndSave(10, 20);
                        return;
                    }
                    setScreenAndSave(10, 14);
                    return;
                }

                if (!ResourceLoader.isPlaying(0)) {
                    gamePhase++;
                    return;
                }
                break;
            }

            case 36: {
                if (restarting) {
                    setScreen(37);
                    clearKeyStates();
                    return;
                }
                // While channel 0 plays sound 7 the track is restarted every call and the screen stays;
                // after a finish the result track 5 or 6 is chosen, otherwise the stage track.
                if (ResourceLoader.channelSounds[0] == 7) {
                    if (timeSinceFinish > 0L) {
                        ResourceLoader.playSound(goalMet ? 5 : 6, 0);
                        return;
                    }
                    ResourceLoader.playSound(2 + playerState[5], 0);
                    return;
                }
                // Resuming restarts the sound only when isPlaying(0) is false, then returns to the
                // saved screen with keys cleared.
                if (!ResourceLoader.isPlaying(0)) {
                    if (timeSinceFinish > 0L) {
                        ResourceLoader.playSound(goalMet ? 5 : 6, 0, 1);
                    } else {
                        ResourceLoader.playSound(2 + playerState[5], 0, 0);
                    }
                }
                setScreen(pausedState);
                clearKeyStates();
                return;
            }

            // Pause menu
            case 37: {
                if (enteringScreen) {
                    // The cursor is moved to row 0 on entry only when screenChangePending or screenChanged is
                    // set.
                    if (screenChangePending || screenChanged) {
                        menuCursors[0] = 0;
                    }
                    inputChanged[0] = true;
                    enteringScreen = false;
                }
                if (inputChanged[0]) {
                    // The frozen game picture is drawn with enteringScreen set during renderFrame, then
                    // the panel and rows go on top.
                    renderFrame();
                    enteringScreen = true;
                    drawHud();
                    enteringScreen = false;
                    setClip(0, 0, 240, 320);

                    final int panelH = drawMenuPanel(8, borderColor, 19, 20);
                    int row = panelH + 13;
                    int iconIdx = 0;
                    // Eight rows 27 pixels apart; the selected row is highlighted, row 1 drawn
                    // with shadow 1, rows 3 and 4 show label plus value, and marks follow rowMarks
                    // in ascending order.
                    for (int i = 0; i < 8; i++) {
                        if (i == menuCursors[0]) {
                            drawMenuItem(row - 13, i, colorPrimary);
                        }
                        int textId = -1;
                        if (i == 1) {
                            final int savedPalette = activeLayers[0].currentPalette;
                            activeLayers[0].currentPalette = 1;
                            drawTextResource(pauseRows[i], 0, 120, row + 27 * i, 3);
                            activeLayers[0].currentPalette = savedPalette;
                        } else {
                            if (i == 3) {
                                textId = soundOn ? 14 : 10;
                            } else if (i == 4) {
                                textId = isMetric ? 86 : 87;
                            }
                            if (textId == -1) {
                                drawTextResource(pauseRows[i], 0, 120, row + 27 * i, 3);
                            } else {
                                drawText(concatArrays(ResourceLoader.getText(pauseRows[i]), ResourceLoader.getText(textId)), 0, 120, row + 27 * i, 3);
                            }
                            if (iconIdx < rowMarks.length && i == rowMarks[iconIdx]) {
                                drawLock(screenGraphics, (240 + SpriteSheet.measuredWidth) / 2 + 5, row + i * 27, 6);
                                iconIdx++;
                            }
                        }
                    }
                    inputChanged[0] = false;
                }

                // Rows 3 and 4 toggle their settings; a change in row 4 also sets enteringScreen so the
                // next call reruns entry setup.
                if (menuCursors[0] == 3) {
                    inputChanged[0] = handleSoundToggle(0);
                }

                if (menuCursors[0] == 4) {
                    inputChanged[0] = handleSoundToggle(1);
                    enteringScreen = inputChanged[0];
                }

                confirmSound = menuCursors[0] != 0;

                // Row 0 resumes, 1 exits, 5 opens help, 6 and 7 ask for confirmation in screen 38;
                // other rows do nothing on selection.
                if (handleMenuInput(0, pauseRows.length, 1, 2, true)) {
                    switch (menuCursors[0]) {
                        case 0:
                            confirmSound = true;
                            setScreen(36);
                            break;
                        case 1:
                            ResourceLoader.stopSound(0);
                            AppHolder.exit();
                            currentState = -1;
                            break;
                        case 5:
                            setScreen(40);
                            break;
                        case 6:
                            setScreen(38);
                            break;
                        case 7:
                            setScreen(38);
                            break;
                        default:
                            break;
                    }
                }

                if (keyStates[14] < 0) {
                    setScreen(36);
                    return;
                }
                break;
            }

            // Yes/no confirmation for pause menu choices
            case 38: {
                // The confirmation is drawn over the frozen game with cursor 1 starting on row 0,
                // the row with text 16.
                if (enteringScreen) {
                    renderFrame();
                    drawHud();
                    menuCursors[1] = 0;
                    inputChanged[1] = true;
                    enteringScreen = false;
                }
                if (inputChanged[1]) {
                    setClip(0, 0, 240, 320);
                    final int panelH = drawMenuPanel(3, borderColor, 19, 20);
                    int row = panelH + 13;
                    drawTextResource(15, 0, 120, row, 3);
                    row += 27;
                    for (int i = 0; i < 2; i++) {
                        if (i == menuCursors[1]) {
                            drawMenuItem(row - 13, i, colorPrimary);
                        }
                        drawTextResource(i == 0 ? 16 : 17, 0, 120, row + 27 * i, 3);
                    }
                    inputChanged[1] = false;
                }

                if (keyStates[14] < 0) {
                    ResourceLoader.playSound(8, 0, 1);
                    setScreen(37);
                    return;
                }

                // confirmSound is cleared only on row 1 of the confirmation opened from pause row 2,
                // and set everywhere else.
                if (menuCursors[0] == 2 && menuCursors[1] != 0) {
                    confirmSound = false;
                } else {
                    confirmSound = true;
                }

                // Row 0 returns to the pause menu; row 1 clears the result flags and then acts on
                // the pause row that opened this screen: 6 leaves the stage, 7 goes to screen 0.
                if (handleMenuInput(1, 2, 1, 2, true)) {
                    confirmSound = true;
                    if (menuCursors[1] == 0) {
                        setScreen(37);
                        return;
                    }
                    goalMet = false;
                    finished = false;
                    if (menuCursors[0] == 6) {
                        setScreen(35);
                        return;
                    }
                    if (menuCursors[0] == 7) {
                        setScreen(0);
                        return;
                    }
                    if (menuCursors[0] == 2) {
                        initGameState();
                        setScreen(45);
                        return;
                    }
                }
                break;
            }

            // Yes/no after a failed stage
            case 39: {
                // Channel 0 is stopped first; row 0 then leaves the stage through screen 35 and row
                // 1 restarts it through screen 45.
                if (enteringScreen) {
                    ResourceLoader.stopSound(0);
                    renderFrame();
                    drawHud();
                    menuCursors[1] = 0;
                    inputChanged[1] = true;
                    enteringScreen = false;
                }
                if (inputChanged[1]) {
                    setClip(0, 0, 240, 320);
                    final int panelH = drawMenuPanel(3, borderColor, -1, 20);
                    int row = panelH + 13;
                    drawTextResource(47, 0, 120, row, 3);
                    row += 27;
                    for (int i = 0; i < 2; i++) {
                        if (i == menuCursors[1]) {
                            drawMenuItem(row - 13, i, colorPrimary);
                        }
                        drawTextResource(i == 0 ? 16 : 17, 0, 120, row + 27 * i, 3);
                    }
                    inputChanged[1] = false;
                }
                confirmSound = menuCursors[1] == 0;
                if (handleMenuInput(1, 2, 1, 2, true)) {
                    confirmSound = true;
                    if (menuCursors[1] == 0) {
                        setScreen(35);
                        return;
                    }
                    initGameState();
                    setScreen(45);
                    return;
                }
                break;
            }

            // Two-page help text over the paused game
            case 40: {
                // Page 0 shows text 21 and page 1 the stage's modeDescription; with screenChanged the
                // help always opens on page 0.
                if (enteringScreen) {
                    if (screenChanged) {
                        menuCursors[1] = 0;
                    }
                    inputChanged[1] = true;
                    enteringScreen = false;
                }

                if (inputChanged[1]) {
                    final byte[] bytes;
                    if (menuCursors[1] == 0) {
                        bytes = ResourceLoader.getText(21);
                    } else {
                        bytes = modeDescription;
                    }
                    final byte[] wrapped = wrapText(bytes, 0, 225);
                    // Line count is one plus the newline bytes (value 10); it sizes the panel, and
                    // the text is centred at the panel top plus 27 times half the lines.
                    int lines = 1;
                    for (int k = 0; k < wrapped.length; k++) {
                        if (wrapped[k] == 10) {
                            lines++;
                        }
                    }
                    renderFrame();
                    enteringScreen = true;
                    drawHud();
                    enteringScreen = false;
                    setClip(0, 0, 240, 320);
                    final int panelY;
                    drawTextShadow(wrapped, 0, 120, (panelY = drawMenuPanel(lines, borderColor, 19, menuCursors[1] < 1 ? 18 : -1)) + 27 * lines / 2, 3);
                    inputChanged[1] = false;
                }

                // Confirm moves from page 0 to page 1 only; back moves from page 1 to 0, or closes
                // help from page 0.
                if ((keyStates[5] < 0 || keyStates[13] < 0) && menuCursors[1] < 1) {
                    menuCursors[1]++;
                    inputChanged[1] = true;
                }

                if (keyStates[14] < 0) {
                    if (menuCursors[1] > 0) {
                        inputChanged[1] = true;
                        menuCursors[1]--;
                        return;
                    }
                    ResourceLoader.playSound(8, 0, 1);
                    revertScreen();
                    return;
                }
                break;
            }

            case 41: {
                // The sounds are freed only when the channelSounds array exists, is not empty and
                // channel 0's sound is below 7, and then the loop stops.
                if (ResourceLoader.channelSounds != null && ResourceLoader.channelSounds.length > 0 && ResourceLoader.channelSounds[0] < 7) {
                    ResourceLoader.freeSounds();
                }
                currentState = -1;
                return;
            }

            // In-game update
            case 42: {
                // remainingTime uses the real clock, not frameDelta, so slow-motion does not
                // stretch it.
                if (lastFrameMs == 0L) {
                    lastFrameMs = System.currentTimeMillis();
                }

                final int elapsed = (int) (System.currentTimeMillis() - lastFrameMs);
                lastFrameMs = System.currentTimeMillis();

                // A negative gap or one above 300 ms counts as 100 ms; example: two seconds spent
                // outside this screen cost only 100 ms of playing time.
                int n = elapsed;
                if (n < 0 || n > 300) {
                    n = 100;
                }

                // The first tick after remainingTime was set to pendingScore sends pendingDelayMs
                // to writeSetting.
                if (remainingTime == pendingScore && n != 0) {
                    writeSetting(pendingDelayMs);
                }

                remainingTime -= n;

                if (remainingTime <= 0) {
                    ResourceLoader.stopSound(0);
                    setScreen(0);
                }

                if (currentState != 35 && !ResourceLoader.isPlaying(0)) {
                    ResourceLoader.playSound(2 + playerState[5], 0, 0);
                }

                // The stage ends past raceLaps, or for difficulty 3 when slowMotionTimer is spent while
                // bossMode is set, or for difficulty 2 when takedowns reaches the top
                // threshold.
                finished = playerCar.lapCount > raceLaps
                        || difficulty == 3 && slowMotionTimer <= 0 && bossMode
                        || difficulty == 2 && takedowns >= topGoal;
                // Both timers set enteringScreen when they run out, and finishing the stage cuts them
                // short.
                if (stageIntroTimer > 0) {
                    stageIntroTimer -= frameDelta;
                    if (stageIntroTimer <= 0 || finished) {
                        stageIntroTimer = 0;
                        enteringScreen = true;
                    }
                }
                // While slowMotionTimer runs, everything after this point in the frame, input included,
                // sees a third of the real step.
                if (slowMotionTimer > 0) {
                    slowMotionTimer -= frameDelta;
                    if (slowMotionTimer > 0 && !finished) {
                        frameDelta /= 3;
                        slowMotion = true;
                    } else {
                        slowMotionTimer = 0;
                        enteringScreen = true;
                        slowMotion = false;
                    }
                }
                updateKeyStates();

                // Combo payout once the combo timer runs out
                if (comboTimer > 0) {
                    // slot stops at the first threshold not below comboPoints or at the last;
                    // example thresholds 100, 200, 400 with comboPoints 150 give slot 1, so stageScore
                    // gains 200 and scoreArray[13] gains 50.
                    comboTimer -= frameDelta;
                    if (comboTimer <= 0) {
                        int slot = 0;
                        final boolean wasActive = bossUnit.active;

                        while (comboPoints > pointSteps[slot] && slot < pointSteps.length - 1) {
                            slot++;
                        }

                        stageScore += pointSteps[slot];
                        scoreArray[13] += pointSteps[slot] - comboPoints;
                        // With bossUnit active the full threshold is paid a second time to both
                        // stageScore and scoreArray[13].
                        if (wasActive) {
                            stageScore += pointSteps[slot];
                            scoreArray[13] += pointSteps[slot];
                        }

                        dirtyFlags |= 0x40;
                        queueEffect(slot, wasActive);
                        comboAwards = 0;
                        comboPoints = 0;
                    }
                }

                // The alert timer pauses while slowMotion is set.
                if (!slowMotion && alertTimer > 0) {
                    alertTimer -= frameDelta;
                    if (alertTimer <= 0) {
                        dirtyFlags |= 0x80;
                    }
                }

                if (viewOffset > 0) {
                    // The view offset falls by 200 per second; example frameDelta 204 removes 200 * 204 >>
                    // 12 = 9.
                    viewOffset -= 200 * frameDelta >> 12;
                    if (viewOffset < 0) {
                        viewOffset = 0;
                    }
                }

                updateNeedle(frameDelta);

                // The captured picture is turned grey once, on the first in-game frame after
                // screen 44 sets photoToGray.
                if (photoToGray) {
                    applyGrayscale(photoImage, 4096);
                    photoToGray = false;
                }

                updateGame(frameDelta);
                drawFadeStep();

                // On finish all three values snap to energy.
                if (finished) {
                    barEnergy = energy;
                    barLow = energy;
                    barHigh = energy;
                } else if (!slowMotion && Player2.boostTime <= 0) {
                    // In normal play barEnergy takes energy on one frame and barLow catches
                    // up on the next, while barHigh matches barEnergy on every frame.
                    if (barEnergy != energy) {
                        barEnergy = energy;
                    } else {
                        barLow = barEnergy;
                    }
                    barHigh = barEnergy;
                } else {
                    // slowMotion is set only in the branch that found slowMotionTimer positive this
                    // frame, so slowMotionTimer is positive here, and barLow rises by the
                    // remaining gap divided by the time left, meeting barEnergy as the timer
                    // ends.
                    barEnergy = energy;
                    if (slowMotion) {
                        final int diff;
                        if ((diff = barEnergy - barLow) > 0) {
                            barLow += frameDelta * diff / slowMotionTimer;
                        }
                        if (barLow > barEnergy) {
                            barLow = barEnergy;
                        }
                    } else {
                        barLow = barEnergy;
                    }
                    // boostTime is positive in the else branch; barHigh falls towards
                    // barEnergy at the rate that closes the gap when the timer ends, and is never
                    // left below it.
                    if (Player2.boostTime <= 0) {
                        barHigh = barEnergy;
                    } else {
                        final int diff;
                        if ((diff = barHigh - barEnergy) > 0) {
                            final int step = (diff << 12) / Player2.boostTime;
                            barHigh -= step * frameDelta >> 12;
                        }
                        if (barHigh < barEnergy) {
                            barHigh = barEnergy;
                        }
                    }
                }

                renderFrame();
                drawHud();

                // Pop-up picture: slides in, holds, then slides out upwards
                if (photoTimer > 0) {
                    // The pop-up enters from above while photoTimer is over 12288 (dy 108 pixels
                    // per 4096), holds from 12288 to 4096, and then moves right; example
                    // photoTimer 2048 gives dx = 2048 * 142 / 4096 = 71.
                    photoTimer -= frameDelta;
                    randomizeSparkles();

                    int dx = 0;
                    int dy = 0;
                    if (photoTimer < 4096) {
                        dx = (4096 - photoTimer) * 142 / 4096;
                    } else if (photoTimer > 12288) {
                        dy = (photoTimer - 12288) * 108 / 4096;
                    }

                    // A white frame two pixels wide surrounds the picture, with a white strip
                    // below it where the combo threshold of photoStep is drawn.
                    screenGraphics.setColor(0xFFFFFF);
                    fillClipped(98 + dx, 60 - dy, photoImage.getWidth() + 4, 104);
                    screenGraphics.drawImage(photoImage, 100 + dx, 62 - dy, 20);
                    fillClipped(98 + dx, 60 - dy + 100 + 4, 124, 16);
                    drawNumber(pointSteps[photoStep], 85, 0, 0, 160 + dx, 178 - dy, 33);
                }

                // Ease camera values towards the table values for the current tilt
                if (easeTimer > 0) {
                    // Each frame moves the value to target plus remaining gap times easeTimer /
                    // 6144, taken from the current value, so the gap shrinks by a factor each
                    // frame and is closed when easeTimer reaches 0.
                    easeTimer -= frameDelta;
                    if (easeTimer < 0) {
                        easeTimer = 0;
                    }
                    int tw;
                    cameraHeight = (tw = heightTargets[playerCar.tilt]) + (cameraHeight - tw) * easeTimer / 6144;
                    int tx;
                    focalLength = (tx = focalTargets[playerCar.tilt]) + (focalLength - tx) * easeTimer / 6144;
                    int ty;
                    cameraY = (ty = cameraYTargets[playerCar.tilt]) + (cameraY - ty) * easeTimer / 6144;
                }

                // Remaining time in seconds
                int seconds;
                // Whole seconds left, never below 0, drawn after text 1 at the top with the layer
                // shadow switched off.
                if ((seconds = remainingTime / 1000) < 0) {
                    seconds = 0;
                }
                final String scoreText = new StringBuffer().append(new String(ResourceLoader.getText(1))).append("").append(seconds).toString();
                final int savedPalette = activeLayers[1].currentPalette;
                activeLayers[1].currentPalette = 0;
                drawString(scoreText, 1, 120, 58, 17);
                activeLayers[1].currentPalette = savedPalette;

                if (finished) {
                    goalMet = false;

                    // Whether the stage goal was met depends on the stage type
                    if (difficulty == 1) {
                        // Goal per type: difficulty 1 needs rankCounter 0, 0 needs rankCounter at
                        // most 2, 2 and 4 need the lowest threshold, and 3 needs bossMode.
                        goalMet = rankCounter == 0;
                    } else if (difficulty == 2) {
                        goalMet = takedowns >= lowGoal;
                    } else if (difficulty == 0) {
                        goalMet = rankCounter <= 2;
                    } else if (difficulty == 3) {
                        goalMet = bossMode;
                    } else if (difficulty == 4) {
                        goalMet = stageScore >= lowGoal;
                    }

                    randomizeSparkles();

                    // For difficulties 2 and 4 the rank comes from the thresholds, for the others
                    // from rankCounter; the medal frame drawn is 8 plus 2 minus the rank.
                    if (goalMet && difficulty != 3) {
                        int rankNow = rankCounter;
                        if (difficulty == 2) {
                            if (takedowns >= topGoal) {
                                rankNow = 0;
                            } else if (takedowns >= midGoal) {
                                rankNow = 1;
                            } else if (takedowns >= lowGoal) {
                                rankNow = 2;
                            }
                        } else if (difficulty == 4) {
                            if (stageScore >= topGoal) {
                                rankNow = 0;
                            } else if (stageScore >= midGoal) {
                                rankNow = 1;
                            } else if (stageScore >= lowGoal) {
                                rankNow = 2;
                            }
                        }
                        Player2.medalSheet.drawAnimation(screenGraphics, 8 + (2 - rankNow), 0, 120, 163, 0);
                    }

                    screenGraphics.setColor(0x000000);
                    // Every other row from y 153 to 167 is blacked out behind the result text,
                    // giving a striped band.
                    for (int lineY = 153; lineY < 168; lineY += 2) {
                        screenGraphics.drawLine(0, lineY, 240, lineY);
                    }
                    // Text 45 marks a met goal, 49 a missed difficulty 1 goal, 46 any other miss.
                    drawTextResource(goalMet ? 45 : difficulty == 1 ? 49 : 46, 0, 120, 160, 3);

                    if (playerCar.trapSpeed == 0) {
                        if (difficulty == 2) {
                            drawNumber(takedowns, 50, 0, 0, 120, 80, 3);
                        } else if (difficulty == 3) {
                            int textId = 52;
                            if (goalMet) {
                                textId = 51;
                            }
                            drawTextShadow(wrapText(ResourceLoader.getText(textId), 0, 220), 0, 120, 80, 3);
                            if (goalMet && blinkTick % 4 < 2) {
                                drawNumber(stageScore, 85, 0, 0, 120, 105, 3);
                            }
                        }
                        // timeSinceFinish is 0 only on the first finished frame with trapSpeed 0, so the
                        // result sound plays once.
                        if (timeSinceFinish == 0L) {
                            ResourceLoader.playSound(goalMet ? 5 : 6, 0, 1);
                        }
                        // The finish picture stays at least 20480 units, five seconds, and then
                        // leaves as soon as isPlaying(0) is false, or after 10 seconds at most.
                        if (!ResourceLoader.isPlaying(0) && timeSinceFinish > 20480L || timeSinceFinish > 40960L) {
                            ResourceLoader.stopSound(0);
                            if (goalMet) {
                                // The medal is a rank 0 to 2 for a placing, and 3 for none;
                                // bonuses are added to both stageScore and scoreArray[0].
                                int medal = 0;
                                if (difficulty == 1) {
                                    if (goalMet) {
                                        stageScore += bonusTable[playerState[3]];
                                        scoreArray[0] += bonusTable[playerState[3]];
                                        medal = 2 - playerState[3];
                                    } else {
                                        medal = 3;
                                    }
                                } else if (difficulty == 2) {
                                    medal = 3;
                                    if (takedowns >= topGoal) {
                                        stageScore += 10000;
                                        scoreArray[0] += 10000;
                                        medal = 0;
                                    } else if (takedowns >= midGoal) {
                                        stageScore += 5000;
                                        scoreArray[0] += 5000;
                                        medal = 1;
                                    } else if (takedowns >= lowGoal) {
                                        stageScore += 2500;
                                        scoreArray[0] += 2500;
                                        medal = 2;
                                    }
                                } else if (difficulty == 0) {
                                    if (rankCounter < 3) {
                                        stageScore += bonusValues[rankCounter];
                                        scoreArray[0] += bonusValues[rankCounter];
                                    }
                                    medal = rankCounter;
                                } else if (difficulty == 3) {
                                    if (goalMet) {
                                        stageScore += 20000;
                                        scoreArray[0] += 20000;
                                        medal = 0;
                                    } else if (Player2.contactCounts[0][0] <= Player2.contactCounts[0][1]) {
                                        medal = 1;
                                    } else if (Player2.contactCounts[0][0] < Player2.contactCounts[0][1] / 2) {
                                        medal = 2;
                                    } else {
                                        medal = 3;
                                    }
                                } else if (difficulty == 4) {
                                    medal = 3;
                                    if (stageScore >= topGoal) {
                                        medal = 0;
                                    } else if (stageScore >= midGoal) {
                                        medal = 1;
                                    } else if (stageScore >= lowGoal) {
                                        medal = 2;
                                    }
                                }

                                // The stage score is added to totalScore and stored in
                                // scoreArray[16], which screen 29 subtracts to find the score
                                // before this stage.
                                totalScore += stageScore;
                                scoreArray[16] = stageScore;
                                if (totalScore > 99999999) {
                                    totalScore = 99999999;
                                }

                                // Best score for this stage
                                int bestIdx;
                                // Stage slots take four entries per stage; example: stage 2,
                                // sub-stage 1 gives index 9, and a quick race always uses sub-stage
                                // 0.
                                if (quickRace) {
                                    bestIdx = randomStage * 4 + 0;
                                } else {
                                    bestIdx = playerState[1] * 4 + playerState[2];
                                }
                                if (bestScores[bestIdx] < stageScore) {
                                    bestScores[bestIdx] = stageScore;
                                }

                                // Medal per stage: 0 = none, otherwise medal rank + 1
                                if (medal <= 2) {
                                    int flagIdx;
                                    if (quickRace) {
                                        flagIdx = randomStage * 4 + 0;
                                    } else {
                                        flagIdx = playerState[1] * 4 + playerState[2];
                                    }
                                    // A better medal (smaller rank) replaces a stored one; a slot
                                    // holding 0 takes any medal.
                                    if (medals[flagIdx] == 0 || medals[flagIdx] > medal + 1) {
                                        medals[flagIdx] = (byte) (medal + 1);
                                    }
                                }

                                setScreen(35);
                                return;
                            }
                            // A missed goal leads to the retry question in screen 39.
                            setScreen(39);
                            return;
                        }
                        timeSinceFinish += frameDelta;
                    }
                }
                enteringScreen = false;
                break;
            }

            // Crash: wait, then respawn with a score penalty
            case 43: {
                // The game keeps updating and drawing during the crash wait.
                updateGame(frameDelta);
                renderFrame();
                drawHud();

                crashTimer -= frameDelta;
                // When the wait ends the run state is reset, a black screen of 819 units is set
                // up, and the score penalty applied.
                if (crashTimer <= 0) {
                    keyStates[5] = 0;
                    comboCount = 0;
                    Player2.clearRun();
                    Player2.resetRun();
                    bonusPickup.active = false;
                    crashed = false;
                    stageIntroTimer = 0;
                    respawnTimer = 819;
                    setScreenAndSave(46, 42);

                    // playerState[4] equal to 1 loses a quarter of stageScore, otherwise half; example
                    // stageScore 1000 loses 250 or 500, taken from scoreArray[14] as well, and
                    // scoreArray[15] counts the crash.
                    int shift;
                    if (playerState[4] == 1) {
                        shift = stageScore / 4;
                    } else {
                        shift = stageScore / 2;
                    }
                    stageScore -= shift;
                    scoreArray[14] -= shift;
                    scoreArray[15]++;
                    return;
                }
                break;
            }

            // Capture a picture of the scene into photoImage
            case 44: {
                // The screen is cleared white, then the scene is redrawn into photoImage.
                final Graphics saved = screenGraphics;

                screenGraphics.setColor(0xFFFFFF);
                setClip(0, 0, 240, 320);
                fillClipped(0, 0, 240, 320);

                screenGraphics = photoImage.getGraphics();
                // The translation makes the image cover a region centred on x 120 whose bottom
                // edge is at y 290; example: a 120 by 100 image gets translate(-60, -190), so
                // screen point (60, 190) lands on the image origin.
                screenGraphics.translate(-(120 - photoImage.getWidth() / 2), -(290 - photoImage.getHeight()));
                renderFrame();
                // The origin is moved back before the number, drawn at 0, 0 of the image.
                screenGraphics.translate(120 - photoImage.getWidth() / 2, 290 - photoImage.getHeight());

                drawNumber(scaleValue(playerCar.trapSpeed), isMetric ? 86 : 87, 0, 0, 0, 0, 20);

                // The saved screen graphics must be restored before leaving, or later drawing
                // would go into the image.
                screenGraphics = saved;
                photoToGray = true;
                takingPhoto = false;
                setScreen(42);
                return;
            }

            // Stage intro and countdown
            case 45: {
                // phaseClock only runs from step 3 on; steps 0 to 2 take one call each.
                if (phaseStep >= 3) {
                    phaseClock += frameDelta;
                }
                boolean moving = true;
                // The car moves only while rollTimer is positive.
                if (Player2.rollTimer > 0) {
                    Player2.rollTimer -= frameDelta;
                } else {
                    moving = false;
                    Player2.rollTimer = 0;
                }
                playerCar.move(frameDelta, 0x2800, 6, moving);
                int layer = -1;
                // Steps 3 and 4 lower the camera, then countdown layers 9, 8 and 7 show for 2457
                // units each, and step 8 starts the race in screen 42; a break out of the switch
                // falls into the next step's code on the same call.
                introDone: {
                    countdown: {
                        switch (phaseStep) {
                            case 0:
                                phaseStep++;
                                needleAngle = 1024;
                                break introDone;
                            case 1:
                                if (ResourceLoader.isPlaying(0)) {
                                    ResourceLoader.stopSound(0);
                                }
                                if (!ResourceLoader.isPlaying(0)) {
                                    ResourceLoader.playSound(2 + playerState[5], 0, 0);
                                }
                                phaseStep++;
                                break introDone;
                            case 2:
                                phaseStep++;
                                phaseClock = 0;
                                break introDone;
                            case 3: {
                                cameraHeight = 420;
                                int lift;
                                // Over 6144 units the height eases from 1220 to 420 by the square
                                // of the remaining fraction; example lift 2048 leaves drop 2048,
                                // inv 1024, and height 420 + 200 = 620.
                                if ((lift = (phaseClock << 12) / 6144) > 4096) {
                                    lift = 4096;
                                }
                                int drop;
                                int inv = (drop = 4096 - lift) * drop >> 12;
                                cameraHeight += 800 * inv >> 12;
                                if (cameraHeight < 420) {
                                    cameraHeight = 420;
                                }
                                playerCar.tilt = 0;
                                if (phaseClock > 6144) {
                                    phaseClock = 0;
                                    phaseStep++;
                                }
                                break introDone;
                            }
                            case 4:
                                cameraHeight = 420;
                                if (phaseClock > 2457) {
                                    phaseClock = 0;
                                    phaseStep++;
                                }
                                break introDone;
                            case 5:
                                cameraHeight = 420;
                                layer = 9;
                                if (phaseClock > 2457) {
                                    phaseClock = 0;
                                    phaseStep++;
                                    break;
                                }
                                break introDone;
                            case 6:
                                break;
                            case 7:
                                break countdown;
                            case 8: {
                                layer = -1;
                                playerCar.trapSpeed = 0;
                                int angle;
                                // drawnNeedleAngle from 1280 to 1536 gives angle 2048 to 4096, which sets
                                // energy to full and dirtyFlags 0x80000 at the start.
                                if ((angle = (drawnNeedleAngle - 1024 << 12) / 512) >= 2048 && angle <= 4096) {
                                    energy = 4096;
                                    dirtyFlags |= 0x80000;
                                }
                                Player2.startRace();
                                setScreen(42);
                                dirtyFlags |= 0x40000;
                                break introDone;
                            }
                            default:
                                break introDone;
                        }
                        // Reached from step 6, or from step 5 on the call that expires it, when
                        // phaseClock is 0 and layer 8 shows immediately.
                        cameraHeight = 420;
                        layer = 8;
                        if (phaseClock <= 2457) {
                            break introDone;
                        }
                        phaseClock = 0;
                        phaseStep++;
                    }
                    // Step 7 tilts the car and shows layer 7; when it expires the layer is hidden
                    // and step 8 runs on the next call.
                    playerCar.tilt = 1;
                    layer = 7;
                    if (phaseClock > 2457) {
                        phaseClock = 0;
                        phaseStep++;
                        layer = -1;
                    }
                }

                renderFrame();
                drawHud();
                randomizeSparkles();

                // The intro sprite slides 70 pixels up during step 7 and is hidden from step 8;
                // text 0 shows through step 4.
                if (playerState[4] >= 0) {
                    if (phaseStep == 7) {
                        final int slide = phaseClock * 70 / 2457;
                        currentSprite.drawFrame(screenGraphics, 0, 0 - slide, 220, 0);
                    } else if (phaseStep < 7) {
                        currentSprite.drawFrame(screenGraphics, 0, 0, 220, 0);
                    }
                    if (phaseStep <= 4) {
                        drawTextResource(0, 0, 120, 121, 17);
                    }
                }

                // Countdown digit: fades out and grows during its 2457-tick slot
                if (layer != -1) {
                    int alpha;
                    // The digit is opaque until 1638 and then fades over 819 units; example
                    // phaseClock 2048 gives (409 << 8) / 819 = 127, kept between 1 and 255.
                    if (phaseClock > 1638) {
                        final int rem;
                        alpha = ((rem = 2457 - phaseClock) << 8) / 819;
                    } else {
                        alpha = 0xFF;
                    }
                    tintFrame(layer, Math.min(Math.max(alpha, 1), 0xFF));
                    final int scale;
                    // The digit grows from 341 to 4096 over the first 1638 units; 341 + 3755 =
                    // 4096.
                    if (phaseClock < 1638) {
                        scale = 341 + phaseClock * 3755 / 1638;
                    } else {
                        scale = 4096;
                    }
                    drawFrame(layer, scale, 120, 160, 0);
                }
                // The stage title is always shown; difficulty 4 adds its top threshold with unit
                // text 85, and difficulty 2 adds it without a unit.
                drawTextResource(modeInfo[difficulty][1], 0, 120, 67, 3);
                if (difficulty == 4) {
                    drawTextResource(43, 0, 120, 87, 3);
                    drawNumber(topGoal, 85, 0, 0, 120, 101, 3);
                } else if (difficulty == 2) {
                    drawTextResource(44, 0, 120, 87, 3);
                    drawNumber(topGoal, -1, 0, 0, 120, 101, 3);
                }
                // Holding a key drifts the car and pulls needleAngle towards 1792, otherwise
                // towards 1024; each call closes min(frameDelta * 3, 4096) / 4096 of the gap,
                // about 15 percent for frameDelta 204.
                if (keyStates[5] <= 0 && keyStates[1] <= 0) {
                    needleAngle += Math.min(Math.max(frameDelta * 3, 0), LERP_SCALE) * (1024 - needleAngle) >> 12;
                } else {
                    if (keyStates[5] == 1 || keyStates[1] == 1) {
                        Player2.rollTimer = 0xCCC;
                    }
                    playerCar.drift(frameDelta);
                    needleAngle += Math.min(Math.max(frameDelta * 3, 0), LERP_SCALE) * (1792 - needleAngle) >> 12;
                }
                // Reaching 1536 before step 8 sets dirtyFlags 0x20000; otherwise 0x40000 is set.
                if (phaseStep < 8 && needleAngle >= 1536) {
                    dirtyFlags |= 0x20000;
                    return;
                }
                dirtyFlags |= 0x40000;
                return;
            }

            // Black screen, then respawn the player
            case 46: {
                screenGraphics.setColor(0x000000);
                setClip(0, 0, 240, 320);
                screenGraphics.fillRect(0, 0, 240, 320);
                // After 819 units the car is put back at its position and pushed forward in 0x400
                // steps past any segment whose laneCurve bits read 0x8000.
                respawnTimer -= frameDelta;
                if (respawnTimer < 0) {
                    playerCar.placeAt(playerCar.lapCount, playerCar.segment, playerCar.segmentPos, 0);
                    while ((laneCurve[playerCar.segment] & 0xF000) == 0x8000) {
                        playerCar.advance(0x400);
                    }
                    cameraLateral = playerCar.lateral;
                    playerCar.moving = false;
                    playerCar.braking = false;
                    playerCar.damage = 0;
                    Player2.boostTime = 0;
                    Player2.lastTrapAt = -1;
                    Player2.restart();
                    // An active partner is placed 5120 ahead at the same spot with its motion
                    // cleared.
                    if (racerCar.active) {
                        racerCar.placeAt(playerCar.lapCount, playerCar.segment, playerCar.segmentPos, 5120);
                        racerCar.trapSpeed = 0;
                        racerCar.lateral = 0;
                        racerCar.throttle = 0;
                        racerCar.clearMotion();
                    }
                    // In difficulty 1 a respawn on lap 0 or 1 adds 30 to bonusBase2 and passes 15
                    // to startFade; chaserCar is then switched off and doorState set.
                    if (difficulty == 1 && playerCar.lapCount < 2) {
                        bonusBase2 += 30;
                        startFade(15);
                    }
                    chaserCar.active = false;
                    doorState = 0x4000;
                    clearKeyStates();
                    restoreSavedScreen();
                    return;
                }
                break;
            }

            default:
                break;
        }
    }

    /*
     * Holds a game canvas's shared static state and helpers. Two image filters read a mutable image in
     * row bands into pixelBuffer through unpackImageRows, rewrite each pixel, then draw the band back
     * through the image's own Graphics, so pixelBuffer must be allocated and hold at least one image
     * row first. Other helpers place the active sprite beside playerCar, reseed the sparkle table,
     * find a value's band in breakpoints and convert a fixed-point value by a factor chosen by
     * isMetric.
     */

    private static void applyVolume() throws Exception {
        // Full volume with the sound on, none with it off.
        ResourceLoader.setVolume(0, soundOn ? 100 : 0);
    }

    // Places the sprite relative to the player's car and makes it visible again.
    private static void placeRacer() {
        racerCar.visible = true;
        // The offset is bonusBase2 shifted left by 10, so a bonusBase2 of 3 gives 3072; the car's
        // lapCount is copied afterwards so both share it.
        racerCar.placeRelativeTo(playerCar, bonusBase2 << 10);
        racerCar.state = 2;
        racerCar.lapCount = playerCar.lapCount;
        bonusReady = false;
    }

    // Linear scan up through the breakpoints array; returns the index of the last breakpoint
    // that the value does not exceed the next one of.
    private static int findBreakpointIndex(int value) {
        int index;
        // Stops at the first index whose next breakpoint is at least value, or at the last index:
        // with {0, 10, 20}, 15 gives 1, 10 gives 0 and 25 gives 2; an empty array yields 0.
        for (index = 0; index < breakpoints.length - 1 && value > breakpoints[index + 1]; index++) {}
        return index;
    }

    // ---- Image unpacking ----

    // Reads a region of the image into rgb packed at its own width, then moves the rows apart
    // so that they start at destOffset with the given stride, clearing the vacated pixels.
    static void unpackImageRows(Image image, int[] rgb, int destOffset, int stride,
                                int x, int y, int width, int height) {
        image.getRGB(rgb, 0, width, x, y, width, height);
        int gap;
        int pos;
        // pos starts as the offset just past the last row's destination; it is 0 when stride
        // equals width and destOffset is 0, as both filters pass, so then only the getRGB read
        // happens.
        if ((pos = (gap = stride - width) * height + destOffset) == 0) {
            return;
        }
        for (int row = height - 1; row >= 0; row--) {
            // After the step, pos equals row * gap + destOffset, so row r lands at r * stride +
            // destOffset; moving the bottom row first keeps destinations off rows not yet moved.
            pos -= gap;
            int rowStart = row * width;
            for (int col = 0; col < width; col++) {
                rgb[rowStart + pos + col] = rgb[rowStart + col];
                rgb[rowStart + col] = 0;
            }
        }
    }

    // ---- Sparkle initialization ----

    private static void randomizeSparkles() {
        for (int i = 0; i < 5; i++) {
            // Only the first five entries are written, so sparkles needs at least five rows of at
            // least two ints.
            sparkles[i][0] = ResourceLoader.random(0, 2048);
            sparkles[i][1] = ResourceLoader.random(0, 50);
        }
    }

    // ---- Image color filters ----

    // Converts an image to grayscale, then multiplies each pixel's brightness by tintScale
    // to produce a dimmed version. The image is processed in pixel-buffer-sized row bands.
    private static void applyGrayscale(Image image, int tintScale) {
        Graphics graphics = image.getGraphics();
        int rowsPerChunk = pixelBuffer.length / image.getWidth();
        int width = image.getWidth();
        int height = image.getHeight();
        int endRow = 0;
        for (int startRow = 0; startRow < height; startRow = endRow) {
            // The final band is cut short to the rows that remain.
            if ((endRow += rowsPerChunk) > height) {
                endRow = height;
            }
            unpackImageRows(image, pixelBuffer, 0, width, 0, startRow, width, endRow - startRow);
            // Each band is packed from index 0 at stride width. Example: red 0x90, green 0x60 and
            // blue 0x30 average to 96; with tintScale 2048 the level is 96 * 2048 >> 12 = 48.
            for (int i = 0; i < (endRow - startRow) * width; i++) {
                int gray;
                int level;
                // Average the three color channels to produce a uniform gray value,
                // then scale it by tintScale in fixed-point. ARGB format:
                // Alpha in bits 24–31, Red in 16–23, Green in 8–15, Blue in bits 0–7.
                level = (gray = ((pixelBuffer[i] & 0xFF)
                         + (pixelBuffer[i] >> 8 & 0xFF)
                         + (pixelBuffer[i] >> 16 & 0xFF)) / 3) * tintScale >> 12;
                // Write the gray level back into all three channels, producing a neutral gray
                // pixel at the scaled brightness.
                pixelBuffer[i] = level + (level << 8) + (level << 16);
            }
            // The rebuilt pixels carry no alpha bits and drawRGB is told to ignore alpha, so each
            // band is drawn opaque over its original rows.
            graphics.drawRGB(pixelBuffer, 0, width, 0, startRow, width, endRow - startRow, false);
        }
    }

    // Applies a per-channel color tint to an image: each channel is scaled separately by its
    // fixed-point factor (4096 = unchanged). Processed in pixel-buffer-sized row bands.
    private static void applyTint(Image image, int redScale, int greenScale, int blueScale) {
        Graphics graphics = image.getGraphics();
        int rowsPerChunk = pixelBuffer.length / image.getWidth();
        int width = image.getWidth();
        int height = image.getHeight();
        int endRow = 0;
        for (int startRow = 0; startRow < height; startRow = endRow) {
            if ((endRow += rowsPerChunk) > height) {
                endRow = height;
            }
            unpackImageRows(image, pixelBuffer, 0, width, 0, startRow, width, endRow - startRow);
            for (int i = 0; i < (endRow - startRow) * width; i++) {
                int red = pixelBuffer[i] >> 16 & 0xFF;
                int green = pixelBuffer[i] >> 8 & 0xFF;
                int blue = pixelBuffer[i] >> 0 & 0xFF;
                // Example: red 200 with redScale 2048 becomes 200 * 2048 >> 12 = 100; alpha is
                // dropped here too.
                pixelBuffer[i] = (red * redScale >> 12 << 16)
                               | (green * greenScale >> 12 << 8)
                               | (blue * blueScale >> 12 << 0);
            }
            graphics.drawRGB(pixelBuffer, 0, width, 0, startRow, width, endRow - startRow, false);
        }
    }

    // ---- Helper ----

    // Multiplies a fixed-point value by 3.6 (isMetric) or 2.237 and drops the 12 fractional bits.
    private static int scaleValue(int value) {
        if (value == 0) {
            return 0;
        }
        int scaled;
        // With 12 fractional bits, 40960 (10.0) gives 40960 * 36 / 10 = 147456, shifted to 36; the
        // other branch gives 40960 * 2237 / 1000 = 91627, shifted to 22, the fraction truncated.
        if (isMetric) {
            scaled = value * 36 / 10 >> 12;
        } else {
            scaled = value * 2237 / 1000 >> 12;
        }
        return scaled;
    }

    /*
     * Runs the game screen as a GameCanvas and keeps all race state in static fields, so the update
     * and drawing helpers share it directly without passing objects around. releaseResources drops
     * every loaded level object and cache between races. The shake code moves the Graphics origin, and
     * clip helpers correct for that offset. drawHud picks one screen for the current state: loading,
     * intro, race over, or normal play. During normal play it repaints only the HUD parts flagged in
     * dirtyFlags, spread over a six-frame rotation, then redraws the progress bar, the gear needle and
     * any blinking indicators.
     */

    /**
     * Drops every level reference so the garbage collector can reclaim it. Rows of nested arrays
     * are cleared before the outer array, and each Player2 unit gets release() before it is
     * nulled. Every loop checks for null first, so calling this with nothing loaded, or twice,
     * does not throw. The static Player2 caches are shared by all units and are cleared here as
     * well, so they must be rebuilt before any unit is drawn again. freeMemory and System.gc run
     * last, once every reference is gone.
     */
    private static void releaseResources() throws Exception {
        imageIds = null;
        photoImage = null;
        ResourceLoader.stopSound(0);
        ResourceLoader.freeSound(0);
        sliceSegment = null;
        sliceX = null;
        sliceZ = null;
        sliceY = null;
        sliceDx = null;
        sliceDz = null;
        sliceDy = null;
        sliceScale = null;
        clipBottom = null;
        clipLeft = null;
        clipRight = null;
        sliceSpriteCount = null;
        sliceShadowCount = null;
        if (sliceSprites != null) {
            for (int i = 0; i < sliceSprites.length; i++) {
                sliceSprites[i] = null;
            }
            sliceSprites = null;
        }
        if (sliceShadows != null) {
            for (int i = 0; i < sliceShadows.length; i++) {
                sliceShadows[i] = null;
            }
            sliceShadows = null;
        }
        sliceScreenX = null;
        sliceScreenY = null;
        sliceWidth = null;
        farBackdrop = null;
        nearBackdrop = null;
        angleX = null;
        angleY = null;
        angleSteps = null;
        objColors = null;
        objHalfWidth = null;
        objHalfDepth = null;
        portalIds = null;
        portalTargets = null;
        glyphWidths = null;
        if (portalPairs != null) {
            for (int i = 0; i < portalPairs.length; i++) {
                portalPairs[i] = null;
            }
            portalPairs = null;
        }
        if (portalExits != null) {
            for (int i = 0; i < portalExits.length; i++) {
                portalExits[i] = null;
            }
            portalExits = null;
        }
        pointTypes = null;
        pointValues = null;
        laneCurve = null;
        laneFlags = null;
        if (glyphImages != null) {
            for (int i = 0; i < glyphImages.length; i++) {
                if (glyphImages[i] != null) {
                    for (int j = 0; j < glyphImages[i].length; j++) {
                        glyphImages[i][j] = null;
                    }
                }
                glyphImages[i] = null;
            }
            glyphImages = null;
        }
        segmentTypes = null;
        segmentGrid = null;
        if (segmentShapes != null) {
            for (int i = 0; i < segmentShapes.length; i++) {
                if (segmentShapes[i] != null) {
                    for (int j = 0; j < segmentShapes[i].length; j++) {
                        segmentShapes[i][j] = null;
                    }
                    segmentShapes[i] = null;
                }
            }
            segmentShapes = null;
        }
        heightTargets = null;
        focalTargets = null;
        cameraYTargets = null;
        Player2.iconSprites = null;
        Player2.frameCache = null;
        Player2.offsetCache = null;
        Player2.scaleCache = null;
        Player2.colorCache = null;
        Player2.sizeCache = null;
        Player2.widthCache = null;
        Player2.heightCache = null;
        hudSprites = null;
        backdropSprite = null;
        if (playerCar != null) {
            playerCar.release();
            playerCar = null;
        }
        if (bonusPickup != null) {
            bonusPickup.release();
            bonusPickup = null;
        }
        if (bossUnit != null) {
            bossUnit.release();
            bossUnit = null;
        }
        if (allyUnit != null) {
            allyUnit.release();
            allyUnit = null;
        }
        if (chaserCar != null) {
            chaserCar.release();
            chaserCar = null;
        }
        if (racerCar != null) {
            racerCar.release();
            racerCar = null;
        }
        if (trafficCars != null) {
            for (int i = 0; i < trafficCars.length; i++) {
                if (trafficCars[i] != null) {
                    trafficCars[i].release();
                    trafficCars[i] = null;
                }
            }
            trafficCars = null;
        }
        if (Player2.pathTables != null) {
            for (int i = 0; i < Player2.pathTables.length; i++) {
                Player2.pathTables[i] = null;
            }
            Player2.pathTables = null;
        }
        effectFrames = null;
        effectTimers = null;
        effectLoop = null;
        if (cacheData != null) {
            for (int i = 0; i < cacheData.length; i++) {
                cacheData[i] = null;
            }
            cacheData = null;
        }
        if (imageGrid != null) {
            for (int i = 0; i < imageGrid.length; i++) {
                imageGrid[i] = null;
            }
            imageGrid = null;
        }
        if (cacheIndex != null) {
            for (int i = 0; i < cacheIndex.length; i++) {
                cacheIndex[i] = null;
            }
            cacheIndex = null;
        }
        menuSprites = null;
        bannerImage = null;
        overlayGraphics = null;
        Player2.spriteCache = null;
        Player2.imageCache = null;
        ResourceLoader.freeSounds();
        // Unloads layers 0 to 28 but leaves layer 25 loaded across this reset.
        for (int i = 0; i < 29; i++) {
            if (i != 25) {
                unloadLayer(i);
            }
        }
        anchorIds = null;
        anchorTypes = null;
        anchorColors = null;
        endMessageData = null;
        Player2.modelData = null;
        freeMemory();
        System.gc();
    }

    // A running shake is only replaced by one at least as strong
    static void startShake(int duration, int amplitudeX, int amplitudeY, int strength) {
        // Ties go to the new shake, and the sign restarts at +1. Example: while a strength-3 shake
        // runs, a strength-2 request is ignored, but strength 3 or 5 restarts it.
        if (shakeRemaining <= 0 || shakeStrength <= strength) {
            shakeDuration = duration;
            shakeAmplitudeX = amplitudeX;
            shakeAmplitudeY = amplitudeY;
            shakeStrength = strength;
            shakeSign = 1;
            shakeRemaining = duration;
        }
    }

    /**
     * Clears the countdown and moves the origin back to (0,0), so no leftover offset stays on
     * later drawing.
     */
    private static void stopShake() {
        shakeRemaining = 0;
        translateTo(0, 0);
    }

    private static void updateShake(int elapsed) throws Exception {
        // While the race is over or a level is loading, the countdown is frozen and the current
        // offset stays as it is.
        if (slowMotion)
            return;
        if (crashed)
            return;
        if (shakeRemaining > 0) {
            // Amplitude fades out with the remaining time, direction flips each frame
            int scale = (shakeRemaining * shakeStrength << 12) / shakeDuration;
            // Example: with duration 400, remaining 200 and strength 2, scale is (200*2<<12)/400 =
            // 4096. That gives the full cameraShakeX and cameraShakeY offset; at remaining 100 the offset
            // halves.
            translateTo((shakeAmplitudeX * scale >> 12) * shakeSign, (shakeAmplitudeY * scale >> 12) * shakeSign);
            shakeSign = -shakeSign;
            // Time, not frame count, drives the countdown, so long frames end the shake sooner.
            // The origin is reset in the same frame the time runs out.
            shakeRemaining -= elapsed;
            if (shakeRemaining <= 0) {
                translateTo(0, 0);
                return;
            }
        }
    }

    /**
     * Graphics.translate is relative, so only the difference from the current offset is applied.
     * cameraShakeX and cameraShakeY then record the new absolute offset. Example: going from (3,0) to
     * (-3,0) translates by (-6,0).
     */
    private static void translateTo(int x, int y) {
        screenGraphics.translate(x - cameraShakeX, y - cameraShakeY);
        cameraShakeX = x;
        cameraShakeY = y;
    }

    /**
     * Clips to the band between the top HUD (0 to 56) and the bottom HUD (from 290), in screen
     * coordinates.
     */
    private static void clipGameArea() {
        setClip(0, 56, 240, 234);
    }

    /**
     * Replaces the clip, subtracting the current translation so x and y stay in screen space even
     * while a shake offset is applied.
     */
    private static void setClip(int x, int y, int w, int h) {
        screenGraphics.setClip(x - cameraShakeX, y - cameraShakeY, w, h);
    }

    /**
     * Intersects with the existing clip instead of replacing it, with the same translation
     * correction as setClip.
     */
    private static void clipRect(int x, int y, int w, int h) {
        screenGraphics.clipRect(x - cameraShakeX, y - cameraShakeY, w, h);
    }

    /**
     * Resets the shake offset first so the HUD itself never shakes. The states are checked in
     * order (loading, intro, race over, normal play), and only the first that applies is drawn. In
     * normal play, a part is repainted only when its dirty bit is set and the current rotation bit
     * matches.
     */
    private static void drawHud() throws Exception {
        translateTo(0, 0);
        if (crashed) {
            drawTransition(crashTimer, 14336, 58);
        } else if (stageIntroTimer > 0) {
            drawIntro();
        } else if (slowMotion) {
            if (bossUnit.finished) {
                drawTransition(slowMotionTimer, 12288, -1);
            } else {
                setClip(0, 0, 240, 320);
                drawMessageBars(ResourceLoader.getText(alertText), 283, 17);
            }
            // With the previous high at 4096 and low at 0, the outer segments in drawEnergyBar
            // span the whole bar, so it is fully repainted.
            prevBarHigh = 4096;
            prevBarLow = 0;
            drawEnergyBar();
        } else {
            // Each frame redraws one HUD group in rotation
            int redrawMask = 1 << frameCounter % 6;
            // Example: frameCounter 8 gives 8 % 6 = 2 and mask 4. Only the position icon, tested
            // with 0x44, may be painted this frame.
            setClip(0, 0, 240, 320);
            if (enteringScreen) {
                prevBarHigh = 4096;
                prevBarLow = 0;
                // Every group's test includes bit 0x40, so with the menu open each dirty group is
                // repainted in this same frame.
                redrawMask = redrawMask | 0x40;
                screenGraphics.setColor(colorPrimary);
                fillClipped(0, 0, 240, 56);
                screenGraphics.setColor(colorLabel);
                fillClipped(0, 290, 240, 30);
                screenGraphics.setColor(16777215);
                screenGraphics.drawLine(0, 31, 240, 31);
                screenGraphics.setColor(2128330);
                screenGraphics.drawLine(0, 30, 240, 30);
                hudSprites.drawFrame(screenGraphics, 9, 120, 0, 0);
                hudSprites.drawFrame(screenGraphics, difficulty == 1 ? 3 : 4, 120, 0, 0);
                if (difficulty != 1 && difficulty != 3) {
                    hudSprites.drawFrame(screenGraphics, 5, 120, 0, 0);
                }
                hudSprites.drawFrame(screenGraphics, 31, 120, 320, 0);
                hudSprites.drawFrame(screenGraphics, isMetric ? 35 : 34, 120, 320, 0);
                drawHudFrame();
                // Marks the parts the overlay painted over so they come back. 0x100f8 sets bits
                // 0x8 through 0x80 and 0x10000. The combo bar bit 0x4 is added only in modes other
                // than 1 and 3, and the message bit only while alertTimer runs.
                dirtyFlags |= 0x100f8;
                if (difficulty != 3 && difficulty != 1)
                    dirtyFlags |= 4;
                if (alertTimer > 0)
                    dirtyFlags |= 1;
            }
            if (dirtyFlags != 0) {
                screenGraphics.setColor(colorPrimary);
                if ((redrawMask & 0x42) != 0) {
                    if ((dirtyFlags & 2) != 0) {
                        hudSprites.drawFrame(screenGraphics, 5, 120, 0, 0);
                        dirtyFlags &= ~2;
                    }
                    if ((dirtyFlags & 4) != 0) {
                        int fillW;
                        // The bar width grows with comboCount, with 250 filling 91 px. Example:
                        // 125 gives 45 px. A width of zero or less draws nothing, but the bit is
                        // still cleared.
                        if ((fillW = comboCount * 91 / 250) > 0) {
                            setClip(146, 0, fillW, 56);
                            hudSprites.drawFrame(screenGraphics, 6, 120, 0, 0);
                            setClip(0, 0, 240, 320);
                        }
                        dirtyFlags &= ~4;
                    }
                }
                if ((dirtyFlags & 8) != 0 && (redrawMask & 0x44) != 0) {
                    // The HUD lap is clamped to 1..raceLaps and shown as frame lap-1, so a
                    // lap of 0 still shows frame 0.
                    hudSprites.drawFrame(screenGraphics, 0 + Math.min(Math.max(playerCar.hudLap, 1), raceLaps) - 1, 120, 0, 0);
                    dirtyFlags &= ~8;
                }
                if ((dirtyFlags & 0x10) != 0 && (redrawMask & 0x48) != 0) {
                    int iconID;
                    if (difficulty == 2) {
                        iconID = 55 + takedowns;
                    } else {
                        iconID = 18 + rankCounter;
                    }
                    // The rectangle is filled with colorPrimary, set above, so the previous icon is
                    // wiped before the new frame is drawn.
                    fillClipped(1, 0, 36, 28);
                    hudSprites.drawFrame(screenGraphics, iconID, 120, 0, 0);
                    dirtyFlags &= ~0x10;
                }
                if ((dirtyFlags & 0x20) != 0 && (redrawMask & 0x48) != 0) {
                    int iconID;
                    if (difficulty == 2) {
                        iconID = topGoal - 1;
                    } else {
                        iconID = selectedIndex;
                    }
                    fillClipped(44, 1, 15, 12);
                    hudSprites.drawFrame(screenGraphics, 10 + iconID, 120, 0, 0);
                    dirtyFlags &= ~0x20;
                }
                if ((dirtyFlags & 0x40) != 0 && (redrawMask & 0x50) != 0) {
                    fillClipped(158, 0, 80, 12);
                    // The fill erases the previous score digits before the new score is drawn.
                    drawNumber(stageScore, 85, 0, 2, 238, 0, 24);
                    dirtyFlags &= ~0x40;
                }
                if ((dirtyFlags & 0x200) != 0) {
                    hudSprites.drawFrame(screenGraphics, 26, 120, 0, 0);
                    dirtyFlags &= ~0x200;
                }
                if ((dirtyFlags & 0x400) != 0) {
                    fillClipped(0, 33, 40, 23);
                    dirtyFlags &= ~0x400;
                }
                if ((redrawMask & 0x41) != 0) {
                    if ((dirtyFlags & 0x80) != 0) {
                        if (difficulty == 3 || difficulty == 1) {
                            // Modes 1 and 3 use the full width of the message strip. Other modes
                            // keep 0 to 40 out of it, which bit 0x400 clears on its own.
                            fillClipped(0, 33, 240, 23);
                        } else {
                            fillClipped(40, 33, 200, 23);
                        }
                        dirtyFlags &= ~0x80;
                    }
                    if ((dirtyFlags & 1) != 0) {
                        if (alertText != -1) {
                            byte[] text = ResourceLoader.getText(alertText);
                            activeLayers[0].measureRange(text, 0, text.length);
                            int textWidth = SpriteSheet.measuredWidth;
                            // The text is centred on x 120. Outside modes 1 and 3 it may not start
                            // left of 40, where the strip's fill begins.
                            int textX = 120 - (textWidth >> 1);
                            if (difficulty != 3 && difficulty != 1 && textX < 40) {
                                textX = 40;
                            }
                            fillClipped(40, 33, 200, 23);
                            if (alertText == 37) {
                                // For message 37 the formatted timerBonus is drawn after the text,
                                // and the text is moved left by half the number's width so the
                                // pair stays centred. SpriteSheet.rangeStart and rangeEnd hold
                                // the digit span only for that drawText call and are reset to -1
                                // afterwards.
                                int time = timerBonus;
                                if (!isMetric) {
                                    // 914 m are 1000 yd
                                    time = time * 1000 / 914;
                                }
                                formatNumber(time, isMetric ? 83 : 84, 0);
                                activeLayers[0].measureRange(textBuffer, textStart, textEnd);
                                textX -= SpriteSheet.measuredWidth >> 1;
                                SpriteSheet.rangeStart = textStart;
                                SpriteSheet.rangeEnd = textEnd;
                                drawText(textBuffer, 0, textX + textWidth, 38, 20);
                                SpriteSheet.rangeStart = -1;
                                SpriteSheet.rangeEnd = -1;
                            }
                            drawTextResource(alertText, 0, textX, 38, 20);
                            if (alertText != 37) {
                                int iconX = textX + textWidth;
                                // At most three icons follow the text, 6 px apart; larger award
                                // counts still show three.
                                int min = Math.min(comboAwards, 3);
                                for (int n = 0; n < min; n++) {
                                    Player2.iconSprites.drawFrame(screenGraphics, 16, iconX, 33, 0);
                                    iconX += 6;
                                }
                            }
                        }
                        dirtyFlags &= ~1;
                    }
                }
                if ((dirtyFlags & 0x10000) != 0 && (redrawMask & 0x60) != 0) {
                    // The speed box is filled before the converted playerCar.speed is drawn
                    // right-aligned at x 225.
                    screenGraphics.setColor(6316128);
                    fillClipped(194, 297, 31, 13);
                    drawNumber(scaleValue(playerCar.speed), -1, 0, 0, 225, 297, 24);
                    dirtyFlags &= ~0x10000;
                }
                if ((dirtyFlags & 0x20000) != 0) {
                    hudSprites.drawFrame(screenGraphics, 33, 120, 320, 0);
                    dirtyFlags &= ~0x20000;
                }
                if ((dirtyFlags & 0x40000) != 0) {
                    hudSprites.drawFrame(screenGraphics, 32, 120, 320, 0);
                    dirtyFlags &= ~0x40000;
                }
            }
            // The bar is redrawn every frame, whatever the rotation bit. The clip is reset after
            // it because drawBarSegment leaves a narrowed clip.
            drawEnergyBar();
            setClip(0, 0, 240, 320);
            // Needle end point on a radius of 13 around the gauge centre
            int endX = 172 + (ResourceLoader.sinTable[needleAngle & 0x7ff] * 13 >> 12);
            // With the sine table masked to 2048 steps, 512 is a quarter turn, so this index reads
            // the cosine. Table values scaled by 4096 give a 13 px radius after >> 12.
            int endY = 317 + (ResourceLoader.sinTable[512 - needleAngle & 0x7ff] * 13 >> 12);
            screenGraphics.setColor(0);
            screenGraphics.drawLine(172, 317, needleEndX, needleEndY);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(172, 317, endX, endY);
            needleEndX = endX;
            needleEndY = endY;
            drawnNeedleAngle = needleAngle;
            // At the full combo of 250, the icon alternates between frames 7 and 8 every 8 blink
            // ticks.
            if (difficulty != 3 && difficulty != 1 && comboCount == 250) {
                int iconID;
                if ((blinkTick >> 3 & 1) == 0) {
                    iconID = 7;
                } else {
                    iconID = 8;
                }
                hudSprites.drawFrame(screenGraphics, iconID, 120, 0, 0);
            }
            // fadeTimer counts down by frame time, and the indicator is drawn on each frame while
            // it stays positive.
            if (fadeTimer > 0) {
                fadeTimer -= frameDelta;
                drawLogoAt(25, 114);
            }
        }
    }

    /**
     * Maps the speed inside the current gear's range to 0..768 angle steps past a base of 1024,
     * then moves only part of the way from the last drawn angle. Example: with lower 100, upper
     * 200 and speed 150 the target is 1024 + 256 = 1280. With elapsed 400, the needle covers
     * 2000/4096 of the gap; elapsed of about 820 or more jumps straight to the target. Bit 16 of
     * blinkTick adds a small flicker. playerCar.gear must be at least 1, and the two gear speeds
     * must differ.
     */
    private static void updateNeedle(int elapsed) {
        needleAngle = 1024;
        int lower = playerCar.gearSpeeds[playerCar.gear - 1];
        int upper = playerCar.gearSpeeds[playerCar.gear];
        int targetSpeed = 512 * (playerCar.speed - lower) / (upper - lower);
        if (targetSpeed > 768) {
            targetSpeed = 768;
        } else if (targetSpeed < 0) {
            targetSpeed = 0;
        }
        needleAngle += targetSpeed;
        needleAngle = drawnNeedleAngle + (Math.min(Math.max(elapsed * 5, 0), LERP_SCALE) * ((needleAngle & 0x7FF) - drawnNeedleAngle) >> 12);
        needleAngle += blinkTick & 16;
    }

    /**
     * Three phases depend on progress. Within 2048 of the maximum, frames 0 and 1 are drawn at a
     * ratio of (maxProgress - progress) / 2048. Below 2048, frames 2 and 3 are drawn at (2048 -
     * progress) / 2048. In between, frames 8 and 14 are drawn fixed and frame 4 cycles every
     * 10240. Example: with maxProgress 14336, progress 13312 gives 1024/2048. A splashID of -1
     * draws the bars with no text.
     */
    private static void drawTransition(int progress, int maxProgress, int splashID) {
        setClip(0, 0, 240, 320);
        drawMessageBars(splashID == -1 ? null : ResourceLoader.getText(splashID), 298, 3);
        if (progress > maxProgress - 2048) {
            Player2.drawPhased(backdropSprite, 0, 120, 0, maxProgress - progress, 2048);
            Player2.drawPhased(backdropSprite, 1, 120, 320, maxProgress - progress, 2048);
        } else if (progress < 2048) {
            Player2.drawPhased(backdropSprite, 2, 120, 0, 2048 - progress, 2048);
            Player2.drawPhased(backdropSprite, 3, 120, 320, 2048 - progress, 2048);
        } else {
            backdropSprite.drawFrame(screenGraphics, 8, 120, 0, 0);
            backdropSprite.drawFrame(screenGraphics, 14, 120, 320, 0);
            Player2.drawPhased(backdropSprite, 4, 120, 0, (maxProgress - progress - 2048) % 10240, 10240);
        }
    }

    private static void drawIntro() {
        setClip(0, 0, 240, 320);
        // The bars and intro text are repainted only when the timer is at 16384 or the menu is
        // open. Frames 9 and 4 are drawn every call, with frame 4 animated by intro time modulo
        // 10240.
        if (stageIntroTimer == 16384 || enteringScreen) {
            drawMessageBars(endMessageData, 305, 3);
            backdropSprite.drawFrame(screenGraphics, 8, 120, 0, 0);
        }
        backdropSprite.drawFrame(screenGraphics, 9, 120, 0, 0);
        Player2.drawPhased(backdropSprite, 4, 120, 0, (16384 - stageIntroTimer) % 10240, 10240);
    }

    /**
     * Paints the top (0 to 56) and bottom (275 to 320) bars black and draws the message wrapped to
     * 230 px. The HUD frame is drawn last, over the bars.
     */
    private static void drawMessageBars(byte[] message, int y, int anchor) {
        screenGraphics.setColor(0);
        fillClipped(0, 0, 240, 56);
        fillClipped(0, 275, 240, 45);
        if (message != null) {
            drawTextShadow(wrapText(message, 0, 230), 0, 120, y, anchor);
        }
        drawHudFrame();
    }

    /**
     * Values are 4096ths of a 128 px bar that starts at x 15. Example: 1024 to 2048 clips x 47 to
     * 79 and draws barID through it. Nothing is drawn unless the target is past the start, and the
     * clip is left narrowed for the caller to reset.
     */
    private static void drawBarSegment(int startValue, int targetValue, int barID) {
        if (targetValue > startValue) {
            int left;
            setClip((left = startValue * 128 >> 12) + 15, 308, (targetValue * 128 >> 12) - left, 12);
            hudSprites.drawFrame(screenGraphics, barID, 120, 320, 0);
        }
    }

    /**
     * Low and high growing inward from their last values are painted with frames 28 and 27. The
     * spans low to mid and mid to high always get the blinking frame 29 or 30. The new edges are
     * then stored for the next call.
     */
    private static void drawEnergyBar() {
        int frame;
        if ((blinkTick & 1) == 0) {
            frame = 29;
        } else {
            frame = 30;
        }
        drawBarSegment(prevBarLow, barLow, 28);
        drawBarSegment(barLow, barEnergy, frame);
        drawBarSegment(barEnergy, barHigh, frame);
        drawBarSegment(barHigh, prevBarHigh, 27);
        prevBarHigh = barHigh;
        prevBarLow = barLow;
    }

    /**
     * Centres a panel 27 px per item plus one footer row, with a divider above the footer.
     * Example: 3 items give height 108 and top 106. A label id below 0 skips that label. The
     * returned top is what drawMenuItem expects.
     */
    private static int drawMenuPanel(int itemCount, int color, int rightLabel, int leftLabel) {
        int panelHeight = 27 * (itemCount + 1);
        int panelY = (320 - panelHeight) / 2;
        screenGraphics.setColor(color);
        fillClipped(5, panelY, 230, panelHeight);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(5, panelY, 229, panelHeight - 1);
        screenGraphics.drawLine(5, panelY + panelHeight - 27, 234, panelY + panelHeight - 27);
        int cancelW = hudSprites.frameWidth(36, 0);
        if (rightLabel >= 0) {
            hudSprites.drawFrame(screenGraphics, 36, 234, panelY + panelHeight - 1, 0);
            drawTextResource(rightLabel, 0, 235 - cancelW - 2, panelY + panelHeight - 13, 10);
        }
        if (leftLabel >= 0) {
            hudSprites.drawFrame(screenGraphics, 36, 5 + cancelW + 1, panelY + panelHeight - 1, 0);
            drawTextResource(leftLabel, 0, 7 + cancelW, panelY + panelHeight - 13, 6);
        }
        return panelY;
    }

    /**
     * Highlights row index on a 27 px pitch below the panel top, inset 1 px, with a black outline.
     */
    private static void drawMenuItem(int top, int index, int color) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(8, top + 27 * index + 1, 224, 25);
        screenGraphics.setColor(0);
        screenGraphics.drawRect(8, top + 27 * index + 1, 223, 24);
    }

    private static void drawHudFrame() {
        // Draws HUD frame 36 anchored at the bottom-left corner of the screen.
        hudSprites.drawFrame(screenGraphics, 36, 0, 320, 1);
    }

    /** The rank shown starts from the one set up for the race. */
    private static void resetRanks() {
        prevRank = rankCounter;
        dirtyFlags |= 0x18;
    }

    /** Lets go of the race's car data and sheets. */
    private static void freeMemory() {
        Player2.racerProgress = null;
        Player2.colorRamps = null;
        Player2.markerSprite = null;
        Player2.carSprite = null;
        Player2.effectSprite = null;
        Player2.flashSprite = null;
        Player2.dustSprite = null;
        Player2.shadowSprite = null;
        Player2.itemSprite = null;
        Player2.driverSprite = null;
        Player2.medalSheet = null;
    }
}

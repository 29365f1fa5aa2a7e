/*
 * Runs the game's menu and in-between screens from static state shared with GameCanvas2. It covers
 * the turn-indicator corner sprites and their slide-in, the pause sprite, the potted-ball grids, a
 * staged resource loader with a progress bar, text-table loading, the scrolling main-menu
 * carousel, help pages, the options list and the credits scroller, plus painting helpers for
 * gradients, translucent bands and framed panels. Each screen is set up by an enter or build
 * method that creates sprites and adds them to the draw list. A per-frame on… or update… method
 * then reads edge-triggered keys through isPressed, and a leave or release method removes and
 * frees the sprites. Loading starts in enterMode, which records the target mode and filters and
 * jumps to scene 84; repeated tickLoading calls then filter stageTable into stageSteps and work
 * through it until replaceScreen(modeArg). Call order matters: buildCorners before updateIntro,
 * loadGrid before enterPotted, and texts loaded before any getText.
 */
package game;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class ScreenManager {

    /**
     * Four indicator sprites: indices 0 and 1 are the left pair, animated from primaryColour and
     * secondaryColour, and indices 2 and 3 are the right pair, animated from the opponent
     * character. All four are created together in buildCorners.
     */
    public static Sprite[] cornerSprites;
    public static Sprite frameSprite;
    /**
     * True while the corner slide-in is running; updateIntro clears it after the last pair of
     * introOffsets is used.
     */
    public static boolean introActive;
    /**
     * Index of the next (left, right) pair in introOffsets; it advances once per updateIntro call.
     */
    public static int introStep;
    /**
     * Chosen by onSoftKey: true when side 1 became active, which makes updateIntro read
     * introOffsets as given instead of mirrored around x 240.
     */
    public static boolean introMirror;
    /**
     * Pairs of x positions read by updateIntro, one pair per frame; updateIntro then moves them
     * 112 px outward.
     */
    public static final short[] introOffsets;
    /**
     * Active side seen the last time the corners settled; onSoftKey starts a new intro only when
     * GameCanvas2.activeSide differs from it.
     */
    public static int lastSide;
    public static Sprite pauseSprite;
    /**
     * Two rows of 17 ints: slots 0..15 hold the potted ball kinds in order and slot 16 holds how
     * many are used.
     */
    public static int[][] pottedRows;
    public static Sprite[] menuItems;
    /**
     * Sixteen sprites indexed by ball kind, so showGridAndItems picks the sprite by kind, not by
     * position in the row.
     */
    public static Sprite[] pottedSprites;
    public static Sprite overlaySprite;
    public static final int[] scoreThresholds;
    public static Sprite leftArrow;
    public static Sprite rightArrow;
    /**
     * Shared value: confirmSlot stores it as the new primary colour, and enterHelp adds it to text
     * id 541 to pick the help text.
     */
    public static int pendingX;
    /**
     * Read from career slot field 10; a stored 0 is treated as 1.
     */
    public static int multiplier;
    public static int primaryColour;
    public static int secondaryColour;
    public static int shownColour;
    /**
     * One-based slot number (slot index + 1), so 0 means no slot has been picked; buildMainMenu
     * resumes slot selectedSlot - 1 only when this is above 0.
     */
    public static int selectedSlot;
    public static Image tableImage;
    public static Image tileImageA;
    public static Image tileImageB;
    public static Image tileImageC;
    public static Image tileImageD;
    /**
     * Rows of seven resource ids, one row per level index. Entries 0..4 feed the loading sprite
     * and the four tile images, and entry 5 becomes loadedKey.
     */
    public static int[] loadingResourceIds;
    public static int loadedIndex;
    public static Sprite loadingBar;
    public static final int[][] entityTable;
    public static boolean spareFlag;
    public static int scrollMax;
    public static int scrollIndex;
    /**
     * Up to 16 (y, button index) pairs that stepPath reveals one at a time; pathCount is how many
     * are used.
     */
    public static short[][] pathPoints;
    public static int pathCount;
    /**
     * Six colours indexed by a primary colour number; setColorSet reads it, so primary must be
     * 0..5.
     */
    public static final int[] colorPalette;
    /**
     * Twelve colours indexed by a secondary colour number, so secondary must be 0..11.
     */
    public static final int[] colorPalette2;
    /**
     * Mode of the last completed load; 2 and 8 are checked across the screens to tell the main
     * menu from an in-game context.
     */
    public static int lastMode;
    /**
     * Mode being loaded, used as a bit mask against the second column of stageTable; enterMode
     * skips loading when asked for this same mode again.
     */
    public static int currentMode;
    /**
     * Filter pair for buildStages: [0] is ANDed with each entry's mask column and [1] is compared
     * with its value column.
     */
    public static int[] modeArgs;
    /**
     * Flat quadruples (resource id, mode bits, mask, value). Ids with the 0x10000000 bit name a
     * sprite, ids with the 0x20000000 bit name a record set, and others are plain resource ids.
     */
    public static final int[] stageTable;
    public static int modeArg;
    /**
     * Ids picked by buildStages for the current load; stepCount is how many are valid, and
     * stepIndex is the next one to process (-1 until buildStages has run).
     */
    public static int[] stageSteps;
    public static int stepCount;
    public static int stepIndex;
    public static Image progressLeft;
    public static Image progressRight;
    /**
     * Number of progress-line widths paintLoading has drawn so far; tickLoading does no stage work
     * until it reaches 5.
     */
    public static int drawnBars;
    /**
     * Widths of the progress line, one per paintLoading call; once all nine are used, the line is
     * no longer repainted.
     */
    public static final int[] barWidths;
    /**
     * Set at the end of the first finished load; from then on paintLoading draws its text with
     * GameCanvas2.drawText instead of the device font.
     */
    static boolean loadDone;
    /**
     * Sixth id of the level row last loaded by loadLevelAssets; showLoadingText compares it to
     * decide whether to show the loading text, and enterMainMenu clears it.
     */
    public static int loadedKey;
    /**
     * Level row to load after the next mode-8 load, or -1 when none is pending; tickLoading resets
     * it to -1 once used.
     */
    public static int pendingSlot;
    /**
     * Scene seen on the previous updateMusic call, so music changes only when the scene on top of
     * the stack changes.
     */
    public static int lastScene;
    /**
     * Strings of the loaded language set, indexed by text id; getText needs it to be non-null.
     */
    public static String[] texts;
    /**
     * Index of the language set; 7 marks that none has been chosen, and reloadTexts turns it into
     * 0.
     */
    public static int textSet;
    public static int textPhase;
    /**
     * Set when the language or options screens are opened from inside the menus, so leaving
     * returns to scene 91 instead of scene 1.
     */
    public static boolean returnToMenu;
    /**
     * Pairs (text id, mode) for the twelve carousel rows; the mode is stored in gameMode when a
     * row is confirmed.
     */
    public static int[] menuEntries;
    /**
     * menuCursor is the row shown in the middle; menuTarget differs from it only while a scroll
     * animation is running.
     */
    public static int menuCursor;
    public static int menuTarget;
    /**
     * Six labels: indices 0..4 are the visible rows from two above to two below the cursor, and
     * index 5 is the row scrolling in.
     */
    public static Sprite[] menuLabels;
    /**
     * Height byte read from sprite sheet 35; layoutMenu uses it to centre text in the 17 px rows.
     */
    public static int glyphHeight;
    public static int scrollOffset;
    public static boolean scrollDown;
    public static int scrollSpeed;
    /**
     * Frame count of the confirm animation run by handleMenuAction while confirming is true.
     */
    public static int confirmStep;
    /**
     * Phase for fixedSin driving the pointer bob and the sway of wide labels; updateMenu advances
     * it by 6 and wraps it past 256.
     */
    public static int angle;
    public static boolean confirming;
    /**
     * Rows made of one or more six-int records; selectCurve picks a row and curveIndex points at
     * the start of the current record.
     */
    public static final int[][] curveTable;
    public static int curveIndex;
    public static boolean curveDone;
    public static int frameCounter;
    public static int[] curve;
    public static int spareCounter;
    public static int sparePosition;
    public static int spareIndex;
    /**
     * Cached block of 204 pixels (4 wide, 51 high) of lastColor for fillStrip; it is refilled only
     * when the colour changes.
     */
    public static int[] rowColors;
    public static int lastColor;
    /**
     * Cached block of 1920 pixels (240 wide, 8 high) of lastColorWide for fillBand.
     */
    public static int[] bandColors;
    public static int lastColorWide;
    /**
     * transitionStep counts frames after the characters reach x 240, transitionSpeed is pixels per
     * frame, and transitionPos is the distance travelled so far.
     */
    public static int transitionStep;
    public static int transitionSpeed;
    public static int transitionPos;
    public static int returnScreen;
    public static Sprite labelSprite;
    public static Sprite titleSprite;
    public static String[] helpLines;
    public static int pageIndex;
    /**
     * One row per option: {label text id, current choice, choice text ids...}. The fourth row has
     * only a label, so it has no value sprite and cycleOption ignores it.
     */
    public static int[][] optionValues;
    public static int visibleRows;
    public static Sprite[] optionSprites;
    public static Sprite[] optionArrows;
    public static int focusIndex;
    public static boolean twoPlayers;
    /**
     * Wrapped credit lines and the y of the first line; scrollCredits moves them up 3 px per call.
     */
    public static String[] creditLines;
    public static int creditScroll;
    /**
     * Widths of the gradient side panels painted by paintPanels; setMenu sets them, and 0 hides a
     * panel.
     */
    public static int leftPanelWidth;
    public static int rightPanelWidth;
    public static int[] stripeColors;
    /**
     * Text id of the heading drawn by paintTitle; a negative value draws no heading.
     */
    public static int titleKey;
    public static int redrawFlag;
    public static String pendingUrl;
    public static String fullVersionUrlKey;
    public static byte coins;
    public static int timeoutStart;
    public static int timeoutCurrent;
    /**
     * Seven marker sprites shared by the main menu and the options screen; index 6 is used for the
     * row scrolling into the carousel.
     */
    public static Sprite[] checkSprites;
    public static Sprite footerSprite;
    public static Sprite headerSprite;
    public static int pendingSceneId;
    public static int variant;
    static boolean rightPanelVisible;

    static {
        // 54 values, that is 27 (left, right) pairs, so an intro lasts 27 updateIntro frames.
        introOffsets = new short[]{230, 239, 230, 237, 220, 226, 190, 226, 160, 226, 130, 226, 100, 226, 80, 210, 64, 190, 50,
                180, 40, 170, 30, 160, 20, 150, 10, 140, 0, 130, -10, 120, -10, 110, -10, 100, -10, 90, -10, 80, -10,
                70, -10, 60, -10, 50, -10, 40, -10, 30, -10, 20, -10, 10};
        scoreThresholds = new int[]{0, 0, 3000, 10, 4500, 20, 6000, 30, 8000, 40, 12000, 50};
        multiplier = 1;
        // Read in groups of seven at index * 7; loadLevelAssets walks ten groups and
        // showLoadingText reads group characters[1].
        loadingResourceIds = new int[]{152, 236, 237, 191, 186, 71, 80, 152, 236, 237, 191, 186, 71, 80, 156, 238, 256, 200, 193, 72,
                81, 156, 238, 256, 200, 193, 72, 81, 157, 48, 255, 201, 194, 73, 82, 157, 48, 255, 201, 194, 74, 83,
                158, 239, 257, 202, 195, 75, 84, 158, 239, 257, 202, 195, 76, 85, 159, 240, 258, 203, 196, 77, 86, 160,
                241, 259, 204, 197, 78, 87, 161, 242, 260, 205, 198, 77, 86, 162, 243, 261, 206, 199, 78, 87};
        entityTable = new int[][]{{-1, -1, 0, 1, 0, 0, 0, 126, 0, 3, 1}, {-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, 2},
                {-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, 3}, {-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, 2},
                {-1, -1, 0, 7, 1, 0, 1, 119, 0, 2, -1, 3, -1, 4, -1, 6, -1, 9, -1, 10, -1, 11, -1},
                {-1, -1, 0, 1, 0, 0, 0, 126, 0, 3, 2},
                {-1, -1, 3, 5, 1, 0, 0, 119, 0, 1, -1, 2, -1, 3, -1, 4, -1, 5, -1},
                {-1, -1, 0, 8, 0, 0, 0, 119, 0, 1, -1, 2, -1, 3, -1, 4, -1, 5, -1, 6, -1, 7, -1, 8, -1},
                {-1, -1, 0, 1, 0, 0, 0, 119, 0, 2, -1, 3, -1}, {-1, 17, 0, 1, 0, 0, 0, 123, 0, 4, -1},
                {64, -1, 0, 1, 0, 0, 0, 119, 0, 1, -1, 6, -1}, {-1, -1, 0, 1, 0, 0, 0, 119, 0, 2, 0, 3, 1},
                {-1, -1, 0, 1, 0, 0, 0, 119, 0, 2, 3, 3, 5},
                {-1, -1, 0, 5, 0, 0, 0, 119, 0, 9, -1, 10, -1, 11, -1, 12, -1, 13, -1},
                {-1, -1, 0, 10, 0, 0, 0, 119, 0, 1, -1, 2, -1, 3, -1, 4, -1, 5, -1, 6, -1, 7, -1, 9, -1, 10, -1, 13, -1},
                {8, -1, 0, 1, 0, 0, 0, 126, 0, 3, 0}, {-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, -1},
                {-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, -1}, {-1, 7, 0, 1, 0, 0, 0, 124, 0, 1, -1},
                {-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, -1}, {-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, -1},
                {-1, -1, 0, 1, 0, 0, 0, 122, 0, 8, -1}, {-1, 9, 0, 1, 0, 0, 0, 126, 0, 3, -1},
                {8, -1, 0, 1, 0, 0, 0, 124, 0, 1, 1}, {-1, -1, 0, 1, 0, 0, 0, 119, 0, 1, -1, 6, -1},
                {4, -1, 0, 1, 0, 0, 0, 119, 0, 1, 0, 2, 5}, {-1, -1, 0, 1, 0, 0, 0, 119, 0, 3, -1, 5, -1},
                {-1, 49, 0, 1, 0, 0, 0, 125, 0, 4, -1, 5, -1}, {-1, -1, 0, 1, 0, 0, 0, 119, 0, 3, -1, 4, -1, 5, -1},
                {-1, -1, 0, 1, 0, 0, 0, 119, 0, 1, -1, 3, -1, 6, -1}, {4, -1, 0, 1, 0, 0, 0, 119, 0, 1, 3, 2, 5},
                {-1, -1, 0, 1, 0, 0, 0, 119, 0, 1, -1, 2, -1, 3, -1}};
        pathPoints = new short[16][2];
        colorPalette = new int[]{8357151, 16737555, 15129227, 2845896, 16683603, 9149498};
        colorPalette2 = new int[]{15832082, 1405830, 15022592, 16676056, 15129227, 2845896, 5636092, 9542590, 12558670, 16737555,
                13324199, 16676056};
        modeArgs = new int[2];
        // Each record is four ints. Example: "156, 8, 12, -1" is kept in mode 8 only if 12 &
        // modeArgs[0] is non-zero, and in any other mode it is passed to applyStageFlags instead.
        stageTable = new int[]{138, 8, -1, -1, 264, 8, -1, -1, 135, 8, -1, -1, 42, 8, -1, -1, 135, 8, -1, -1, 43, 8, -1, -1,
                135, 8, -1, -1, 44, 8, -1, -1, 135, 8, -1, -1, 232, 8, -1, -1, 135, 8, -1, -1, 233, 8, -1, -1, 135, 8,
                -1, -1, 231, 8, -1, -1, 135, 8, -1, -1, 234, 8, -1, -1, 135, 8, -1, -1, 235, 8, -1, -1, 123, 8, -1, -1,
                177, 8, -1, -1, 123, 8, -1, -1, 176, 8, -1, -1, 123, 8, -1, -1, 179, 8, -1, -1, 123, 8, -1, -1, 178, 8,
                -1, -1, 123, 8, -1, -1, 175, 8, -1, -1, 123, 8, -1, -1, 263, 8, -1, -1, 123, 8, -1, -1, 262, 8, -1, -1,
                122, 15, -1, -1, 247, 15, -1, -1, 142, 8, -1, -1, 151, 8, -1, -1, 136, 8, -1, -1, 174, 8, -1, -1, 124,
                8, -1, -1, 88, 8, -1, -1, 141, 8, -1, -1, 150, 8, -1, -1, 111, 8, -1, -1, 147, 8, -1, -1, 118, 8, -1,
                -1, 112, 8, -1, -1, 117, 8, -1, -1, 116, 8, -1, -1, 110, 8, -1, -1, 139, 8, -1, -1, 148, 8, -1, -1, 115,
                8, -1, -1, 113, 8, -1, -1, 140, 10, -1, -1, 153, 10, -1, -1, 155, 10, -1, -1, 154, 10, -1, -1, 70, 2,
                -1, -1, 79, 2, -1, -1, 128, 10, 4097, 0, 165, 10, 4097, 0, 125, 10, 4098, 1, 164, 10, 4098, 1, 127, 10,
                4100, 2, 166, 10, 4100, 2, 129, 10, 4104, 3, 167, 10, 4104, 3, 134, 10, 4112, 4, 168, 10, 4112, 4, 133,
                10, 4128, 5, 169, 10, 4128, 5, 130, 10, 4160, 6, 170, 10, 4160, 6, 132, 10, 4224, 7, 171, 10, 4224, 7,
                131, 10, 4352, 8, 172, 10, 4352, 8, 126, 10, 4608, 9, 173, 10, 4608, 9, 119, 10, -1, -1, 244, 10, -1,
                -1, 137, 8, 3, -1, 236, 8, 3, -1, 237, 8, 3, -1, 191, 8, 3, -1, 186, 8, 3, -1, 156, 8, 12, -1, 238, 8,
                12, -1, 256, 8, 12, -1, 200, 8, 12, -1, 193, 8, 12, -1, 157, 8, 48, -1, 48, 8, 48, -1, 255, 8, 48, -1,
                201, 8, 48, -1, 194, 8, 48, -1, 158, 8, 192, -1, 239, 8, 192, -1, 257, 8, 192, -1, 202, 8, 192, -1, 195,
                8, 192, -1, 159, 8, 256, -1, 240, 8, 256, -1, 258, 8, 256, -1, 203, 8, 256, -1, 196, 8, 256, -1, 160, 8,
                512, -1, 241, 8, 512, -1, 259, 8, 512, -1, 204, 8, 512, -1, 197, 8, 512, -1, 161, 8, 1024, -1, 242, 8,
                1024, -1, 260, 8, 1024, -1, 205, 8, 1024, -1, 198, 8, 1024, -1, 162, 8, 2048, -1, 243, 8, 2048, -1, 261,
                8, 2048, -1, 206, 8, 2048, -1, 199, 8, 2048, -1, 189, 8, -1, -1, 41, 14, -1, -1, 45, 8, -1, -1, 140, 2,
                -1, -1, 149, 8, -1, -1, 192, 8, -1, -1, 187, 8, -1, -1, 188, 8, -1, -1, 181, 15, -1, -1, 182, 8, -1, -1,
                185, 8, -1, -1, 184, 8, -1, -1, 183, 8, -1, -1, 251, 8, -1, -1, 252, 8, -1, -1, 253, 8, -1, -1, 250, 8,
                -1, -1, 137, 8, -1, -1, 0, 15, -1, -1, 1, 15, -1, -1, 80, 10, 4099, -1, 81, 10, 4108, -1, 82, 10, 4144,
                -1, 83, 10, 4288, -1, 84, 10, 4352, -1, 85, 10, 4608, -1, 86, 10, 5120, -1, 87, 10, 6144, -1, 59, 16,
                -1, -1, 60, 16, -1, -1, 61, 16, -1, -1, 62, 16, -1, -1, 63, 16, -1, -1, 65, 16, -1, -1, 66, 16, -1, -1,
                67, 16, -1, -1, 68, 16, -1, -1, 69, 16, -1, -1, 49, 2, -1, -1, 50, 2, -1, -1, 51, 2, -1, -1, 52, 2, -1,
                -1, 53, 2, -1, -1, 54, 2, -1, -1, 55, 2, -1, -1, 56, 2, -1, -1, 57, 2, -1, -1, 58, 2, -1, -1, 268435472,
                10, -1, -1, 268435472, 2, -1, -1, 268435480, 8, -1, -1, 268435491, 15, -1, -1, 268435497, 15, -1, -1,
                268435543, 15, -1, -1, 268435544, 15, -1, -1, 268435554, 10, 4097, 0, 268435555, 10, 4098, 1, 268435556,
                10, 4100, 2, 268435557, 10, 4104, 3, 268435558, 10, 4112, 4, 268435559, 10, 4128, 5, 268435560, 10,
                4160, 6, 268435561, 10, 4224, 7, 268435562, 10, 4352, 8, 268435563, 10, 4608, 9, 268435511, 8, -1, -1,
                268435514, 15, -1, -1, 268435516, 15, -1, -1, 268435656, 15, -1, -1, 268435519, 8, -1, -1, 268435541,
                15, -1, -1, 268435542, 15, -1, -1, 268435457, 8, -1, -1, 268435458, 8, -1, -1, 268435459, 8, -1, -1,
                268435460, 8, -1, -1, 268435461, 8, -1, -1, 268435462, 8, -1, -1, 268435463, 8, -1, -1, 268435464, 8,
                -1, -1, 268435465, 8, -1, -1, 268435466, 8, -1, -1, 268435467, 8, -1, -1, 268435468, 8, -1, -1,
                268435469, 8, -1, -1, 268435470, 8, -1, -1, 268435471, 8, -1, -1, 268435483, 8, -1, -1, 268435499, 8,
                -1, -1, 268435515, 8, -1, -1, 268435520, 8, -1, -1, 268435522, 8, -1, -1, 268435523, 8, -1, -1,
                268435524, 8, -1, -1, 268435525, 8, -1, -1, 268435526, 8, -1, -1, 268435527, 8, -1, -1, 268435528, 8,
                -1, -1, 268435529, 8, -1, -1, 268435532, 8, -1, -1, 268435533, 8, -1, -1, 268435517, 8, -1, -1,
                268435539, 8, -1, -1, 268435547, 8, -1, -1, 536870912, 8, -1, -1, 536870913, 8, -1, -1};
        barWidths = new int[]{10, 5, 5, 20, 40, 30, 20, 10, 0};
        pendingSlot = -1;
        textSet = 7;
        // Twelve (text id, mode) pairs; the text of pair 1 is swapped between 550 and 549 by
        // buildMainMenu.
        menuEntries = new int[]{205, 0, 550, 2, 206, 3, 207, 4, 208, 5, 209, 6, 210, 7, 211, 8, 213, 9, 214, 10, 215, 11, 216,
                12};
        curveTable = new int[][]{{11979, 11180, 0, 0, 0, 12760}, {12909, -10192, 0, 0, 0, 3456}, {16276, 2666, 0, 0, 0, 6539},
                {709, 16453, 0, -180224, 0, 15372},
                {-16103, -3498, 0, 0, 0, 3456, -13581, 9312, 0, 0, 0, 2579, 15102, -6409, 0, 0, 0, 4404, 13589, -9370,
                0, 0, 0, 5430, -9524, 13399, 0, 0, 0, 4907, -8050, -14327, 0, 0, 0, 5430, 12258, 11020, 0, 0, 0, 4404},
                {5141, 15621, 0, -180224, 0, 13597},
                {10002, 13024, 0, 0, 0, 16384, 16346, 2267, 0, 0, 0, 16384, -16067, 3790, 0, 0, 0, 8374, -16374, -2048,
                0, 0, 180224, 15402, -16485, -535, 0, 0, 0, 7738},
                {12601, -10592, 0, 0, 0, 8374, 6456, 15076, 0, 0, 0, 4907, -16407, 1695, 0, 0, 0, 3456, -15625, 5066, 0,
                0, 0, 8374, 14861, 7167, 0, 0, 0, 16384, -16185, 3250, 0, 0, 0, 16384, 15640, 5195, 0, 0, 0, 9035, 5482,
                15480, 0, 0, 0, 5430}, {16384, 0, 0, 0, 180224, 16384}, {12853, 10289, 1, 0, 0, 16384},
                {16479, 607, 0, 0, 0, 16313}, {16483, -499, 0, 0, 0, 16384}, {-16463, 206, 0, 0, 0, 15402},
                {-11886, -11295, 0, 0, 0, 3456, 16267, -2566, 0, 0, 0, 2579, -16418, 532, 0, 0, 0, 3921, 16118, 3028, 0,
                0, 0, 11956, 3035, -16176, 0, 0, 0, 8374},
                {16305, 2123, 0, 0, 0, 4404, -15553, 5224, 0, 0, 0, 5430, 8831, -13903, 0, 0, 0, 3456, 16305, -1897, 0,
                0, 0, 5430, 2686, 16263, 0, 0, 0, 4404, -13935, 8747, 0, 0, 0, 3921, 16279, 1937, 0, 0, 0, 5430, -10733,
                -12495, 0, 0, 0, 9723, 16430, -1202, 0, 0, 0, 13597, -15108, -6340, 0, 0, 0, 7738},
                {-6316, 15195, 0, 0, 0, 13597}, {-12920, 10197, 0, 0, 0, 16313}, {-10215, 12890, 0, 0, 0, 16313},
                {-3026, 16168, 0, 0, 0, 6539}, {15546, 5457, 1, 0, 0, 16384}, {-9813, 13191, 0, 0, 0, 16384},
                {-673, 16379, 0, 0, 0, 15372}, {-14553, 7712, 0, 0, 0, 16313}, {0, -16384, 1, 0, 0, 16313},
                {14908, -7079, 0, -11151, 179928, 15372}, {-4020, -16009, 0, 149781, -100396, 16384},
                {-7456, 14728, 0, -149787, 100389, 15402}, {16319, -2439, 0, 161416, 80420, 15402},
                {16496, 404, 0, 76120, 163485, 16313}, {-4295, 15896, 0, -131072, 0, 13597},
                {-4021, -15989, 0, -45490, 174472, 16313}, {-4118, -15974, 0, 16384, 147456, 16384}};
        curve = null;
        // Choice 0 of the first two rows means on, matching how buildOptions sets them from
        // soundEnabled and aimGuideOn.
        optionValues = new int[][]{{198, 0, 412, 413}, {199, 0, 412, 413}, {206, 0, 221, 222}, {201}};
        stripeColors = new int[]{1835050, 11804045, 7411563, 4852583};
        pendingUrl = null;
        // Key that updateMenu copies into pendingUrl when the mode-0 carousel row is confirmed.
        fullVersionUrlKey = "MIDLET-FULLVERSION-URL";
        coins = 0;
        timeoutStart = 90000;
        timeoutCurrent = timeoutStart;
        checkSprites = null;
        footerSprite = null;
        headerSprite = null;
        pendingSceneId = 0;
        variant = 2;
    }

    public ScreenManager() {}

    /**
     * Each call refreshes the animations and palette tables from the current colours and the
     * opponent character, but the sprites are created only once. Example: with characters[1] = 5,
     * sprite 2 gets animation 5 >> 1 = 2 and sprite 3 gets 6 + 5 = 11, and palette set 1 is built
     * from (2, 5).
     */
    public static void buildCorners() {
        if (cornerSprites == null) {
            // The frame sprite is made first and kept hidden; updateCorners and hideCorners add
            // and remove it together with the corners.
            if (frameSprite == null) {
                frameSprite = new Sprite();
                frameSprite.reset(1026, 0, 0, -99, -99, -99, 1, 1, false);
                frameSprite.hidden = true;
            }
            cornerSprites = new Sprite[4];
            for (int i = 0; i < 4; ++i) {
                // Indices 0 and 1 get side 0 and indices 2 and 3 get side 1, which matches the
                // palette sets 0 and 1 chosen below.
                int side = i > 1 ? 1 : 0;
                cornerSprites[i] = new Sprite(119, 244, -1, 0, false, side);
                cornerSprites[i].hidden = true;
                cornerSprites[i].setDepthAndLayer(2, 1);
                // Only the right-hand pair (indices 2 and 3) reaches setFlag.
                if (i <= 1) continue;
                cornerSprites[i].setFlag(true, 1);
            }
        }
        cornerSprites[0].setAnimation(0 + primaryColour);
        cornerSprites[1].setAnimation(6 + secondaryColour);
        Sprite.setColorSet(primaryColour, secondaryColour, 0);
        int side = GameCanvas2.characters[1];
        cornerSprites[2].setAnimation(side >> 1);
        cornerSprites[3].setAnimation(6 + side);
        Sprite.setColorSet(side >> 1, side, 1);
    }

    /**
     * Puts the frame and all four corners back in the draw list; it needs buildCorners to have
     * run, because none of these fields is null-checked here.
     */
    public static void updateCorners() {
        frameSprite.addToList();
        for (int i = 0; i < 4; ++i) {
            cornerSprites[i].addToList();
        }
    }

    /**
     * Starts the slide-in from step 0; updateIntro does the moving.
     */
    private static void startIntro(boolean mirror) {
        introActive = true;
        introStep = 0;
        introMirror = mirror;
    }

    /**
     * Chapters 4 and 5 have no turn animation, so any pending intro is cancelled and the turn
     * always counts as shown. Elsewhere it reports false only during the first seven intro steps,
     * before introStep passes 6.
     */
    public static boolean isTurnShown() {
        if (GameCanvas2.chapter != 5 && GameCanvas2.chapter != 4) {
            if (introActive && introStep <= 6) {
                return false;
            }
            return true;
        }
        introActive = false;
        return true;
    }

    /**
     * Per-frame placement. Mirrored step 0 gives left 230 - 112 = 118 and right 239 + 112 = 351,
     * while unmirrored step 0 gives left 240 - 239 - 112 = -111 and right 240 - 230 + 112 = 122.
     * At rest the pairs sit at 118 and 122, so the incoming pair slides in as the other slides
     * out.
     */
    public static void updateIntro() {
        if (cornerSprites == null) {
            return;
        }
        // In single-side chapters the corners are fixed in place, not animated.
        if (GameCanvas2.chapter == 5 || GameCanvas2.chapter == 4) {
            resetCorners();
            return;
        }
        int leftX;
        int rightX;
        if (introActive) {
            leftX = introOffsets[introStep * 2];
            rightX = introOffsets[introStep * 2 + 1];
            // Without mirroring, the pair is swapped and reflected around x 240, so the same table
            // drives the opposite direction.
            if (!introMirror) {
                leftX = 240 - introOffsets[introStep * 2 + 1];
                rightX = 240 - introOffsets[introStep * 2];
            }
            ++introStep;
            // 54 / 2 = 27, so the intro ends after the frame that used the last pair.
            if (introStep >= introOffsets.length / 2) {
                introActive = false;
            }
        } else {
            leftX = 230;
            rightX = 10;
        }
        // Shifts the left pair 112 px left and the right pair 112 px right of the raw offsets;
        // this shift is what makes the rest positions 118 and 122.
        leftX -= 112;
        rightX += 112;
        cornerSprites[0].setPosition(leftX, 16);
        cornerSprites[1].setPosition(leftX, 16);
        cornerSprites[2].setPosition(rightX, 16);
        cornerSprites[3].setPosition(rightX, 16);
        updateCorners();
        // updateCorners has just re-added all four sprites, so once the intro is over the inactive
        // side's pair must be taken off again every frame.
        if (!introActive) {
            if (GameCanvas2.activeSide == 1) {
                cornerSprites[0].removeFromList();
                cornerSprites[1].removeFromList();
            }
            if (GameCanvas2.activeSide == 0) {
                cornerSprites[2].removeFromList();
                cornerSprites[3].removeFromList();
            }
            lastSide = GameCanvas2.activeSide;
        }
    }

    /**
     * Safe to call before buildCorners; frameSprite is not checked because buildCorners always
     * creates it before cornerSprites.
     */
    public static void hideCorners() {
        if (cornerSprites == null) {
            return;
        }
        for (int i = 0; i < 4; ++i) {
            if (cornerSprites[i] == null) continue;
            cornerSprites[i].removeFromList();
        }
        frameSprite.removeFromList();
    }

    /**
     * Single-side layout: the left pair sits at x 118 and the right pair is taken off. lastSide
     * becomes 0 so a later switch to side 1 starts an intro.
     */
    private static void resetCorners() {
        updateCorners();
        cornerSprites[0].setPosition(118, 16);
        cornerSprites[1].setPosition(118, 16);
        cornerSprites[0].addToList();
        cornerSprites[1].addToList();
        cornerSprites[2].removeFromList();
        cornerSprites[3].removeFromList();
        lastSide = 0;
    }

    /**
     * Key 65 starts an intro only when the active side has really changed; the intro is mirrored
     * when side 1 became active.
     */
    public static void onSoftKey(int key) {
        if (key == 65 && lastSide != GameCanvas2.activeSide) {
            startIntro(GameCanvas2.activeSide == 1);
            lastSide = GameCanvas2.activeSide;
        }
    }

    /**
     * The sprite is built from resources 114 and 163, so both are retained and preloaded first;
     * hidePause releases the same pair.
     */
    public static void showPause() {
        if (pauseSprite == null) {
            GameCanvas2.retain(114);
            GameCanvas2.retain(163);
            GameCanvas2.preload(-1);
            pauseSprite = new Sprite(114, 163);
            pauseSprite.setPosition(120, 128);
        }
        pauseSprite.addToList();
    }

    /**
     * Key 74 shows the pause sprite and any other key hides it, so each notification sets the
     * pause sprite to one state or the other.
     */
    public static void onPauseKey(int key) {
        if (key == 74) {
            showPause();
            return;
        }
        hidePause();
    }

    /**
     * Does nothing if the pause sprite was never shown. Otherwise it drops the sprite before
     * releasing its two resources, then runs the collector to reclaim them.
     */
    public static void hidePause() {
        if (pauseSprite == null) {
            return;
        }
        pauseSprite.removeFromList();
        pauseSprite = null;
        GameCanvas2.release(114);
        GameCanvas2.release(163);
        GameCanvas2.preload(-1);
        System.gc();
    }

    /**
     * Builds one sprite per ball kind from 9-byte records in GameCanvas2.dataBuffer, with the
     * sprite id at byte 0 and the frame id at byte 4. Example: kind 8 reads offset 72.
     */
    public static void loadGrid() {
        pottedRows = null;
        pottedSprites = null;
        pottedRows = new int[2][17];
        pottedSprites = new Sprite[16];
        for (int i = 0; i < 16; ++i) {
            int kind = i;
            // Under ballStyle 1, kinds 1..7 share the look of kind 1, and every other kind except
            // 8 (including 0) uses kind 3.
            if (GameCanvas2.ballStyle == 1) {
                if (kind >= 1 && kind <= 7) {
                    kind = 1;
                } else if (kind != 8) {
                    kind = 3;
                }
            }
            int offset = 9 * kind;
            int frameId = GameCanvas2.readInt(GameCanvas2.dataBuffer, offset + 4);
            int spriteId = GameCanvas2.readInt(GameCanvas2.dataBuffer, offset + 0);
            pottedSprites[i] = new Sprite(spriteId, frameId, -1, 0, false, 0);
            pottedSprites[i].hidden = false;
            pottedSprites[i].layer = 2;
            pottedSprites[i].depth = 6;
            // Starting layout of eight per row, 24 px apart; showGridAndItems moves each sprite
            // again before showing it.
            pottedSprites[i].setPosition(36 + i % 8 * 24, i / 8 * 24);
            pottedSprites[i].setAnimation(4);
        }
    }

    /**
     * Drops the sprites but keeps the array, so pottedSprites stays non-null with null entries
     * until loadGrid runs again.
     */
    public static void clearGrid() {
        if (pottedSprites == null) {
            return;
        }
        for (int i = 0; i < 16; ++i) {
            pottedSprites[i] = null;
        }
    }

    /**
     * Searches row 0, then row 1, and removes only the first match by shifting later entries left
     * and reducing the count. Example: [3, 5, 9] with count 3, removing 5, becomes [3, 9, …] with
     * count 2. Kind 0 and kinds not present leave both rows untouched.
     */
    public static void removePotted(int kind) {
        if (kind == 0) {
            return;
        }
        boolean found = false;
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < pottedRows[i][16]; ++j) {
                if (pottedRows[i][j] != kind) continue;
                found = true;
                for (int k = j + 1; k < pottedRows[i][16]; ++k) {
                    pottedRows[i][k - 1] = pottedRows[i][k];
                }
                pottedRows[i][16]--;
                break;
            }
            // A match in row 0 stops the search, so row 1 is scanned only when row 0 had no match.
            if (!found) continue;
            return;
        }
    }

    /**
     * Appends kind to the row's list, using slot 16 as the write index. Kind 0 is ignored, chapter
     * 4 ignores row 1, and chapter 5 ignores both, so callers must keep each row under 16 entries.
     */
    public static void addPotted(int list, int kind) {
        if (kind == 0) {
            return;
        }
        if (list == 1 && GameCanvas2.chapter == 4) {
            return;
        }
        if (GameCanvas2.chapter == 5) {
            return;
        }
        pottedRows[list][pottedRows[list][16]++] = kind;
    }

    /**
     * The engine behind every screen call here; most methods in this class reach it through this
     * accessor.
     */
    public static GameCanvas2 currentScreen() {
        return GameContext.engine;
    }

    /**
     * Row 0 is placed from y 128 and row 1 from y 216, 12 px inside the grids painted at 116 and
     * 204, so each ball sits centred in a 24 px cell. Because the sprite is chosen by kind, a kind
     * listed twice is drawn once, at its later position.
     */
    private static void showGridAndItems() {
        for (int i = 0; i < pottedRows[0][16]; ++i) {
            int kind = pottedRows[0][i];
            pottedSprites[kind].setPosition(36 + i % 8 * 24, 128 + i / 8 * 24);
            pottedSprites[kind].addToList();
        }
        for (int i = 0; i < pottedRows[1][16]; ++i) {
            int kind = pottedRows[1][i];
            pottedSprites[kind].setPosition(36 + i % 8 * 24, 216 + i / 8 * 24);
            pottedSprites[kind].addToList();
        }
        for (int i = 0; i < 5; ++i) {
            menuItems[i].addToList();
        }
        // Single-side chapters have no second row, so its heading and player name are taken off.
        if (GameCanvas2.chapter == 4 || GameCanvas2.chapter == 5) {
            menuItems[1].removeFromList();
            menuItems[3].removeFromList();
        }
    }

    /**
     * Five labels: two row headings whose text depends on whether chapter is 2, the two player
     * names, and a title at the top.
     */
    private static void buildMenuItems() {
        menuItems = new Sprite[5];
        for (int i = 0; i < 5; ++i) {
            menuItems[i] = GameCanvas2.allocMenuItem(null);
            menuItems[i].reset(39, 0, 0, -99, -99, 0, 6, 2, false);
        }
        String s = getText(GameCanvas2.chapter == 2 ? 457 : 180);
        GameCanvas2.setMenuItemText(menuItems[0], s);
        menuItems[0].setPosition(24, 96);
        s = getText(GameCanvas2.chapter == 2 ? 458 : 181);
        GameCanvas2.setMenuItemText(menuItems[1], s);
        menuItems[1].setPosition(24, 184);
        // The left name comes from the message table indexed by the first name label's animation;
        // the right name is read straight from playerNames.
        s = GameCanvas2.messages[GameCanvas2.nameLabels[0].animation];
        GameCanvas2.setMenuItemText(menuItems[2], s);
        menuItems[2].setPosition(176, 96);
        s = GameCanvas2.playerNames[1];
        GameCanvas2.setMenuItemText(menuItems[3], s);
        menuItems[3].setPosition(176, 184);
        GameCanvas2.setMenuItemText(menuItems[4], getText(239));
        menuItems[4].nextAnimation = 1;
        menuItems[4].setPosition(120, 56);
    }

    /**
     * Needs loadGrid to have filled pottedRows and pottedSprites, because showGridAndItems reads
     * both without checks.
     */
    public static void enterPotted() {
        overlaySprite = new Sprite();
        overlaySprite.reset(1024, 0, 0, -99, -99, -99, 6, 2, false);
        overlaySprite.addToList();
        GameCanvas2.layoutHeader(12, 236, false, true);
        GameCanvas2.panel.hidden = false;
        GameCanvas2.setStatusLabels(429, -1);
        ScreenManager.buildMenuItems();
        ScreenManager.showGridAndItems();
        ScreenManager.currentScreen().setNeedsRedraw(true);
    }

    /**
     * Removes all 16 ball sprites, not only the listed ones, and hands the five labels back with
     * releaseMenuItem.
     */
    public static void leavePotted() {
        GameCanvas2.panel.hidden = true;
        overlaySprite.removeFromList();
        GameCanvas2.clearButtons();
        for (int i = 0; i < 16; ++i) {
            pottedSprites[i].removeFromList();
        }
        for (int i = 0; i < 5; ++i) {
            menuItems[i].removeFromList();
            GameCanvas2.releaseMenuItem(menuItems[i]);
        }
        ScreenManager.currentScreen().setNeedsRedraw(true);
    }

    /**
     * Draws only the four edges, each one pixel short at both ends, so the corner pixels stay
     * blank and the box looks rounded.
     */
    private static void drawFrame(int x, int y, int w, int h, Graphics g) {
        g.drawLine(x + 1, y, x + w - 1, y);
        g.drawLine(x, y + 1, x, y + h - 1);
        g.drawLine(x + w, y + 1, x + w, y + h - 1);
        g.drawLine(x + 1, y + h, x + w - 1, y + h);
    }

    private static void drawGrid(int x, int y, Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(5786034);
        for (int i = 0; i < 9; ++i) {
            int x0 = x + i * 24;
            g.drawLine(x0, y, x0, y + 48);
        }
        for (int i = 0; i < 3; ++i) {
            int y0 = y + i * 24;
            g.drawLine(x, y0, x + 192, y0);
        }
        g.setColor(16777215);
        ScreenManager.drawFrame(x - 2, y - 2, 196, 52, g);
    }

    public static void paintGrids(Graphics g) {
        drawGrid(24, 116, g);
        // Single-side chapters show only the upper grid, matching showGridAndItems.
        if (GameCanvas2.chapter == 4 || GameCanvas2.chapter == 5) {
            return;
        }
        drawGrid(24, 204, g);
    }

    /**
     * Edge detection: true only for a key bit set this frame but not last frame. Example:
     * currentKeys 0b110, previousKeys 0b010 and key 0b100 gives true, while key 0b010 gives false.
     */
    public static boolean isPressed(int key) {
        if ((GameCanvas2.currentKeys & ~GameCanvas2.previousKeys & key) != 0) {
            return true;
        }
        return false;
    }

    public static void onPottedInput() {
        if (isPressed(GameCanvas2.keyBits[7])) {
            ScreenManager.currentScreen().popScreen();
        }
    }

    /**
     * Black bar from y 8 to 24 with white rules along its top and bottom edges.
     */
    public static void paintBar(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 8, 240, 16);
        g.setColor(16777215);
        g.drawLine(0, 8, 240, 8);
        g.drawLine(0, 24, 240, 24);
    }

    public static void paintFooter(Graphics g) {
        ScreenManager.paintFrame(g, 0, 270, 240, 23);
    }

    /**
     * Charges 20 from field 3 of the selected career slot and saves. It then stores pendingX and
     * shownColour as the new primary and secondary colours in fields 8 and 7 and saves again. In a
     * game (lastMode 8) the corners and the active side's palette are rebuilt so the new colours
     * show at once.
     */
    public static void confirmSlot() {
        ScreenManager.currentScreen().playSound(12, true);
        GameCanvas2.careerSlots[GameCanvas2.selectedSlot][3] -= 20;
        ScreenManager.currentScreen().serializeSlot(GameCanvas2.selectedSlot);
        GameCanvas2.careerSlots[GameCanvas2.selectedSlot][8] = primaryColour = pendingX;
        GameCanvas2.careerSlots[GameCanvas2.selectedSlot][7] = secondaryColour = shownColour;
        ScreenManager.currentScreen().serializeSlot(GameCanvas2.selectedSlot);
        if (lastMode == 8) {
            ScreenManager.buildCorners();
            setColorSet(primaryColour, secondaryColour, GameCanvas2.activeSide);
        }
    }

    /**
     * Takes colours and multiplier from career slot s (a stored multiplier of 0 becomes 1), builds
     * palette set 0, records the slot one-based in selectedSlot and zero-based in GameCanvas2,
     * then saves.
     */
    public static void selectSlot(int s) {
        primaryColour = GameCanvas2.careerSlots[s][8];
        secondaryColour = GameCanvas2.careerSlots[s][7];
        multiplier = GameCanvas2.careerSlots[s][10];
        if (multiplier == 0) {
            multiplier = 1;
        }
        setColorSet(primaryColour, secondaryColour, 0);
        selectedSlot = s + 1;
        GameCanvas2.selectedSlot = s;
        GameCanvas2.saveProgress();
    }

    /**
     * Resets slot s to colour 0/0 with multiplier and field 9 at 1, mirrors the colours into the
     * static fields, and selects the slot as selectSlot does.
     */
    public static void clearSlot(int s) {
        GameCanvas2.careerSlots[s][8] = 0;
        primaryColour = 0;
        GameCanvas2.careerSlots[s][7] = 0;
        secondaryColour = 0;
        GameCanvas2.careerSlots[s][10] = 1;
        multiplier = 1;
        GameCanvas2.careerSlots[s][9] = 1;
        selectedSlot = s + 1;
        GameCanvas2.selectedSlot = s;
        GameCanvas2.saveProgress();
    }

    /**
     * Character s uses data record 98 + s, at byte offset 9 * (98 + s), which holds its sprite and
     * frame ids. Both are released and the character sprite slot is cleared.
     */
    public static void releaseCharacter(int s) {
        if (GameCanvas2.characterSprites[s] != null) {
            GameCanvas2.characterSprites[s].removeFromList();
        }
        int offset = 9 * (98 + s);
        int frameId = GameCanvas2.readInt(GameCanvas2.dataBuffer, offset + 4);
        int spriteId = GameCanvas2.readInt(GameCanvas2.dataBuffer, offset + 0);
        GameCanvas2.release(frameId);
        GameCanvas2.release(spriteId);
        GameCanvas2.preload(-1);
        GameCanvas2.characterSprites[s] = null;
    }

    /**
     * Switches the loaded level row to index. If a row is already loaded (tableImage set), every
     * row's seven ids are released first, along with all characters except the player, the
     * opponent and character 5 while hasBomb is set. Example: index 2 retains
     * loadingResourceIds[14..20].
     */
    private static void loadLevelAssets(int index) {
        System.gc();
        Thread.yield();
        int opponent = GameCanvas2.characters[1];
        int player = GameCanvas2.characters[0];
        if (tableImage != null) {
            tableImage = null;
            tileImageA = null;
            tileImageB = null;
            tileImageC = null;
            tileImageD = null;
            for (int i = 0; i < 10; ++i) {
                GameCanvas2.release(loadingResourceIds[i * 7]);
                GameCanvas2.release(loadingResourceIds[i * 7 + 1]);
                GameCanvas2.release(loadingResourceIds[i * 7 + 2]);
                GameCanvas2.release(loadingResourceIds[i * 7 + 3]);
                GameCanvas2.release(loadingResourceIds[i * 7 + 4]);
                GameCanvas2.release(loadingResourceIds[i * 7 + 5]);
                GameCanvas2.release(loadingResourceIds[i * 7 + 6]);
            }
            for (int i = 0; i < 10; ++i) {
                // Keeps the two characters in play and, in bomb games, character 5; every other
                // character is released.
                if (player == i || i == 5 && GameCanvas2.hasBomb || opponent == i) continue;
                releaseCharacter(i);
            }
            GameCanvas2.preload(-1);
        }
        // The new row is retained and preloaded before the sprite and images are taken from it,
        // since getImage and the Sprite constructor use those ids.
        loadedIndex = index;
        GameCanvas2.retain(loadingResourceIds[loadedIndex * 7]);
        GameCanvas2.retain(loadingResourceIds[loadedIndex * 7 + 1]);
        GameCanvas2.retain(loadingResourceIds[loadedIndex * 7 + 2]);
        GameCanvas2.retain(loadingResourceIds[loadedIndex * 7 + 3]);
        GameCanvas2.retain(loadingResourceIds[loadedIndex * 7 + 4]);
        GameCanvas2.retain(loadingResourceIds[loadedIndex * 7 + 5]);
        GameCanvas2.retain(loadingResourceIds[loadedIndex * 7 + 6]);
        GameCanvas2.loadCharacter(opponent);
        GameCanvas2.preload(-1);
        loadingBar = new Sprite(137, loadingResourceIds[loadedIndex * 7], -1, 0, false, 0);
        tableImage = GameCanvas2.getImage(189);
        tileImageA = GameCanvas2.getImage(loadingResourceIds[loadedIndex * 7 + 1]);
        tileImageB = GameCanvas2.getImage(loadingResourceIds[loadedIndex * 7 + 2]);
        tileImageC = GameCanvas2.getImage(loadingResourceIds[loadedIndex * 7 + 3]);
        tileImageD = GameCanvas2.getImage(loadingResourceIds[loadedIndex * 7 + 4]);
        loadedKey = loadingResourceIds[loadedIndex * 7 + 5];
    }

    /**
     * Prepares a path reveal: hides the listed buttons, the panel and the cursor (moved to x
     * 1024), and saves the panel's full height (its animation field) in scrollMax.
     */
    public static void resetPath() {
        for (int i = 0; i < pathCount; ++i) {
            GameCanvas2.buttonItems[pathPoints[i][1]].removeFromList();
        }
        GameCanvas2.panel.removeFromList();
        GameCanvas2.cursor.removeFromList();
        GameCanvas2.cursor.posX = 1024;
        scrollIndex = 0;
        scrollMax = GameCanvas2.panel.animation;
    }

    /**
     * One reveal step per call while show is true. The panel height becomes the next point's y
     * minus the panel top, capped at scrollMax, and the buttons of the earlier points are shown.
     * Example: panel y 100 and point y 157 give height 57.
     */
    public static void stepPath(boolean show) {
        if (show) {
            Sprite item;
            GameCanvas2.panel.animation = pathPoints[scrollIndex][0] - GameCanvas2.panel.posY;
            if (GameCanvas2.panel.animation > scrollMax) {
                GameCanvas2.panel.animation = scrollMax;
            }
            GameCanvas2.panel.addToList();
            GameCanvas2.panel.drawn = true;
            for (int i = 0; i < scrollIndex; ++i) {
                item = GameCanvas2.buttonItems[pathPoints[i][1]];
                item.addToList();
                item.drawn = true;
            }
            ++scrollIndex;
            // Copies the scene below into the top slot so paintScene draws the screen underneath,
            // then writes 83 back so this reveal scene stays on top.
            ScreenManager.currentScreen().sceneStack[ScreenManager.currentScreen().stackDepth] = ScreenManager.currentScreen().sceneStack[ScreenManager.currentScreen().stackDepth - 1];
            ScreenManager.currentScreen().paintScene();
            ScreenManager.currentScreen().sceneStack[ScreenManager.currentScreen().stackDepth] = 83;
            // After the last point the cursor comes back at x 0, the panel returns to full height
            // and the reveal scene is popped.
            if (scrollIndex >= pathCount) {
                GameCanvas2.cursor.posX = 0;
                GameCanvas2.cursor.addToList();
                GameCanvas2.cursor.drawn = true;
                GameCanvas2.panel.animation = scrollMax;
                ScreenManager.currentScreen().popScreen();
            }
        }
    }

    public static void clearPath() {
        pathCount = 0;
        scrollIndex = 0;
    }

    /**
     * Appends a (y, button index) pair and raises pathCount; pathPoints holds 16 pairs, so at most
     * 16 may be added between clearPath calls.
     */
    public static void addPath(int a, int b) {
        pathPoints[pathCount][0] = (short) a;
        pathPoints[pathCount++][1] = (short) b;
    }

    public static void setPath(int index, int a, int b) {
        pathPoints[index][0] = (short) a;
        pathPoints[index][1] = (short) b;
    }

    /**
     * Writes the same 16-entry table into both paletteTables[index] and frameTables[index].
     * Entries 3, 7 and 11 take colorPalette[primary], entries 9 and 13 take
     * colorPalette2[secondary], and the rest are fixed numbers. Both tables are created on first
     * use.
     */
    public static void setColorSet(int primary, int secondary, int index) {
        if (Sprite.paletteTables[index] == null) {
            Sprite.paletteTables[index] = new int[16];
        }
        if (Sprite.frameTables[index] == null) {
            Sprite.frameTables[index] = new int[16];
        }
        Sprite.paletteTables[index][0] = 1;
        Sprite.frameTables[index][0] = 1;
        Sprite.paletteTables[index][1] = 0;
        Sprite.frameTables[index][1] = 0;
        Sprite.paletteTables[index][2] = 2;
        Sprite.frameTables[index][2] = 2;
        Sprite.paletteTables[index][3] = colorPalette[primary];
        Sprite.frameTables[index][3] = ScreenManager.colorPalette[primary];
        Sprite.paletteTables[index][4] = 100;
        Sprite.frameTables[index][4] = 100;
        Sprite.paletteTables[index][5] = 0xFFFFFF;
        Sprite.frameTables[index][5] = 0xFFFFFF;
        Sprite.paletteTables[index][6] = 2;
        Sprite.frameTables[index][6] = 2;
        Sprite.paletteTables[index][7] = colorPalette[primary];
        Sprite.frameTables[index][7] = ScreenManager.colorPalette[primary];
        Sprite.paletteTables[index][8] = 40;
        Sprite.frameTables[index][8] = 40;
        Sprite.paletteTables[index][9] = colorPalette2[secondary];
        Sprite.frameTables[index][9] = colorPalette2[secondary];
        Sprite.paletteTables[index][10] = 30;
        Sprite.frameTables[index][10] = 30;
        Sprite.paletteTables[index][11] = ScreenManager.colorPalette[primary];
        Sprite.frameTables[index][11] = ScreenManager.colorPalette[primary];
        Sprite.paletteTables[index][12] = 2;
        Sprite.frameTables[index][12] = 2;
        Sprite.paletteTables[index][13] = colorPalette2[secondary];
        Sprite.frameTables[index][13] = ScreenManager.colorPalette2[secondary];
        Sprite.paletteTables[index][14] = 1;
        Sprite.frameTables[index][14] = 1;
        Sprite.paletteTables[index][15] = 0;
        Sprite.frameTables[index][15] = 0;
    }

    /**
     * Asking for the mode already loaded only resets the stack to callbackMode. Otherwise texts
     * are loaded if missing, the mode, callback and filters are stored, stepIndex goes to -1 so
     * tickLoading rebuilds the stage list, and the loading scene 84 is shown.
     */
    public static void enterMode(int nextMode, int callbackMode, int mask, int value) {
        frameCounter = 0;
        if (nextMode == currentMode) {
            ScreenManager.currentScreen().resetStackTo(callbackMode);
            return;
        }
        if (texts == null) {
            ScreenManager.reloadTexts();
        }
        currentMode = nextMode;
        modeArg = callbackMode;
        modeArgs[0] = mask;
        modeArgs[1] = value;
        stepIndex = -1;
        drawnBars = 0;
        // Only music ids up to 6 are stopped when a load starts.
        if (ScreenManager.currentScreen().musicId <= 6) {
            ScreenManager.currentScreen().stopSound();
        }
        ScreenManager.currentScreen().resetStackTo(84);
    }

    /**
     * Leaving a game (lastMode 8) paints the overlay and frees game resources first. Mask 4096
     * then keeps every mode-2 stage whose mask is -1 or shares that bit, for example 4097 & 4096
     * != 0, while entries with masks such as 3 or 12 are released.
     */
    public static void enterMainMenu() {
        if (lastMode == 8) {
            GameCanvas2.paintOverlay();
            GameCanvas2.releaseResources();
        }
        loadedKey = 0;
        GameCanvas2.useDefaultTable();
        enterMode(2, 89, 4096, -1);
    }

    /**
     * Loads mode 8 with the opponent's character as a one-bit mask and the player's character as
     * the value. Example: opponent 2 gives mask 4, so "156, 8, 12, -1" is kept because 12 & 4 !=
     * 0, while "137, 8, 3, -1" is released.
     */
    private static void loadTable() {
        curve = null;
        curveDone = false;
        textPhase = textSet % 7;
        int sideMask = 1 << GameCanvas2.characters[1];
        int player = GameCanvas2.characters[0];
        ScreenManager.enterMode(8, GameCanvas2.sceneAfterLoad, sideMask, player);
    }

    /**
     * Handles a stage entry not picked for this load, so resources that belong to other modes or
     * sides are freed.
     */
    private static void applyStageFlags(int entry) {
        // 0x10000000 marks a sprite id, 0x20000000 drops the actor pools
        if ((entry & 0x10000000) != 0) {
            GameCanvas2.releaseSpriteById(entry & 0xFFFFFFF);
            return;
        }
        if ((entry & 0x20000000) != 0) {
            GameCanvas2.cursorY = 0;
            GameCanvas2.shotCount = 0;
            GameCanvas2.scrollY = 0;
            GameCanvas2.cursorX2 = 0;
            GameCanvas2.loadedPockets = new Actor[6];
            GameCanvas2.bodies = new Actor[16];
            Actor.bodyPool = new Actor[24];
            Actor.effectPool = new Actor[12];
            GameCanvas2.firstHit = null;
            GameCanvas2.currentChannel = null;
            GameCanvas2.activeSprite = null;
            GameCanvas2.aimVector = null;
            // Walks the actor chain from cueBall and clears sprite images until the first node
            // with typeId above 15, before all the lists are dropped.
            Actor node = GameCanvas2.cueBall;
            while (node != null) {
                if (node.typeId > 15) break;
                node.sprite.image = null;
                node = node.next;
            }
            GameCanvas2.cueBall = null;
            GameCanvas2.heldNode = null;
            Actor.spriteList = null;
            Actor.freeList = null;
            Actor.activeList = null;
            return;
        }
        GameCanvas2.release(entry);
    }

    /**
     * Splits stageTable into entries to load (stageSteps) and entries to free (applyStageFlags).
     * An entry is kept when its mode bits match currentMode and either its mask is -1, its mask
     * shares a bit with modeArgs[0], or its value is not -1 and equals modeArgs[1].
     */
    private static void buildStages() {
        GameCanvas2.setStatusLabels(-1, -1);
        GameCanvas2.initTables();
        int count = stageTable.length / 4;
        stageSteps = new int[count];
        int out = 0;
        // The main menu needs no table images or ball sprites, so their references are dropped
        // before the new load.
        if (currentMode == 2) {
            pottedSprites = null;
            tableImage = null;
            tileImageA = null;
            tileImageB = null;
            tileImageC = null;
            tileImageD = null;
        }
        for (int i = 0; i < count; ++i) {
            int id = stageTable[i * 4];
            int modes = stageTable[i * 4 + 1];
            int mask = stageTable[i * 4 + 2];
            int value = stageTable[i * 4 + 3];
            if ((modes & currentMode) != 0) {
                boolean ok = mask == -1 || (mask & modeArgs[0]) != 0;
                // A value of -1 never selects, so enterMainMenu passing -1 as value matches
                // nothing through this column.
                ok |= value != -1 && modeArgs[1] == value;
                if (ok) {
                    stageSteps[out++] = id;
                } else {
                    ScreenManager.applyStageFlags(id);
                }
                continue;
            }
            ScreenManager.applyStageFlags(id);
        }
        // Bomb games and gameMode 12 always load these three extra entries, whatever the filter
        // decided.
        if (currentMode == 8 && (GameCanvas2.hasBomb || GameCanvas2.gameMode == 12)) {
            stageSteps[out++] = 133;
            stageSteps[out++] = 169;
            stageSteps[out++] = 268435559;
        }
        stepCount = out;
    }

    private static void collectGarbage() {
        System.gc();
        Thread.yield();
    }

    public static void startWaiting() {
        GameCanvas2.setStatusLabels(-1, -1);
        redrawFlag = 2;
        ScreenManager.currentScreen().setNeedsRedraw(true);
    }

    /**
     * Call once per frame; it returns true once the load has finished. The first call only builds
     * the stage list. Later calls wait until paintLoading has drawn five progress widths and then
     * process up to two entries. With an empty list the first call already finishes.
     */
    public static boolean tickLoading() {
        if (stepIndex == -1) {
            ScreenManager.buildStages();
            GameCanvas2.preload(-1);
            stepIndex = 0;
        } else {
            if (drawnBars < 5) return false;
            // two stage entries per tick
            for (int n = 0; n < 2; ++n) {
                int step = stageSteps[stepIndex];
                // Sprite entries are loaded by id, record entries parse every record of their set,
                // and plain ids are retained and preloaded one at a time.
                if ((step & 0x10000000) != 0) {
                    ScreenManager.currentScreen().loadSpriteById(step & 0xFFFFFFF);
                } else if ((step & 0x20000000) != 0) {
                    int recordId = step & 0xFFFFFFF;
                    int recordCount = GameCanvas2.countRecords(recordId);
                    for (int r = 0; r < recordCount; ++r) {
                        GameCanvas2.parseRecord(recordId, r);
                    }
                } else {
                    GameCanvas2.retain(step);
                    GameCanvas2.preload(-1);
                }
                if (++stepIndex == stepCount) break;
            }
        }
        collectGarbage();
        if (stepIndex != stepCount) return false;
        // Mode-8 loads end by choosing a level row: a pending row wins, then row 0 for bomb games
        // and game modes 4 and 12, and in career mode (2) a row worked out from slot field 4.
        if (currentMode == 8) {
            if (pendingSlot != -1) {
                loadLevelAssets(pendingSlot);
                pendingSlot = -1;
            } else if (GameCanvas2.hasBomb || GameCanvas2.gameMode == 4 || GameCanvas2.gameMode == 12) {
                loadLevelAssets(0);
            } else if (GameCanvas2.gameMode == 2) {
                // Half of slot field 4, skipping the player's own character index. Example: half 3
                // with player 2 gives row 4, while half 1 gives row 1.
                int half = GameCanvas2.careerSlots[GameCanvas2.selectedSlot][4] >> 1;
                loadLevelAssets(half < GameCanvas2.characters[0] ? half : half + 1);
            }
        }
        loadDone = true;
        ScreenManager.currentScreen().replaceScreen(modeArg);
        lastMode = currentMode;
        ScreenManager.currentScreen().forceExit = false;
        return true;
    }

    /**
     * A three-line bar at y 269..271 out to width, with a light tip over its last 4 px and a black
     * dash from 40 to 26 px behind the end.
     */
    private static void paintProgressLine(Graphics g, int width) {
        g.setClip(0, 0, 240, 320);
        g.setColor(11315362);
        g.drawLine(0, 269, width, 269);
        g.drawLine(0, 271, width, 271);
        g.setColor(16512493);
        g.drawLine(0, 270, width, 270);
        g.setColor(14069963);
        g.drawLine(width - 4, 270, width, 270);
        g.setColor(0);
        g.drawLine(width - 40, 270, width - 26, 270);
    }

    /**
     * Each paint draws the next progress width until barWidths runs out. The percentage is
     * stepIndex scaled to 0..100 and the image offset to 0..200, with 98% or more snapping to 100
     * and 200. Example: stepCount 51 and stepIndex 25 give 50% and offset 100, putting the images
     * at x 88 and 140.
     */
    public static void paintLoading(Graphics g) {
        if (drawnBars < barWidths.length) {
            paintProgressLine(g, barWidths[drawnBars]);
            ++drawnBars;
        }
        int done = stepIndex > 0 ? stepIndex : 0;
        int percent = done * 100 / (stepCount - 1);
        int offset = done * 200 / (stepCount - 1);
        if (percent >= 98) {
            offset = 200;
            percent = 100;
        }
        if (progressLeft == null) {
            GameCanvas2.retain(181);
            GameCanvas2.retain(254);
            GameCanvas2.preload(-1);
            progressLeft = GameCanvas2.getImage(254);
            progressRight = GameCanvas2.getImage(181);
        }
        g.setClip(0, 0, 240, 320);
        // The left image moves from 40 until it stops at 88, and the right one waits at 108 until
        // the offset passes 68, then follows to 240.
        g.drawImage(progressLeft, Math.min(40 + offset, 88), 260, 0);
        g.drawImage(progressRight, Math.max(40 + offset, 108), 260, 0);
        if (loadDone) {
            // Width is measured on a fixed "...800%" template, so the percent stays right-aligned
            // at a fixed spot while its digit count changes.
            int fullWidth = GameCanvas2.textWidth(new StringBuffer().append(getText(414)).append("...800%").toString());
            GameCanvas2.drawText(g, new StringBuffer().append(getText(414)).append("...").toString(), 240 - fullWidth >> 1, 286, 0);
            String s0 = "" + percent + "%";
            int x = (240 - fullWidth >> 1) + fullWidth - GameCanvas2.textWidth(s0);
            GameCanvas2.drawText(g, s0, x, 286, 0);
            return;
        }
        g.setColor(16777215);
        int fullWidth = g.getFont().stringWidth(new StringBuffer().append(getText(414)).append("...800%").toString());
        g.drawString(new StringBuffer().append(getText(414)).append("...").toString(), 240 - fullWidth >> 1, 286, 0);
        String s0 = "" + percent + "%";
        g.drawString(s0, (240 - fullWidth >> 1) + fullWidth - g.getFont().stringWidth(s0), 286, 0);
    }

    /**
     * First plays any sound waiting in resumeTarget. Scene-driven music starts only when the top
     * scene has changed since the last call: sound 3 on scene 89, and for phase 0 sound 6 on scene
     * 52 or on scene 66 at difficulty 2, and sound 5 on scene 63.
     */
    public static void updateMusic(int phase) {
        if (ScreenManager.currentScreen() == null) {
            return;
        }
        if (GameCanvas2.resumeTarget != -1) {
            ScreenManager.currentScreen().playSound(GameCanvas2.resumeTarget, true);
            GameCanvas2.resumeTarget = -1;
        }
        int scene = ScreenManager.currentScreen().sceneStack[ScreenManager.currentScreen().stackDepth];
        if (scene == ScreenManager.lastScene) {
            return;
        }
        if (89 == scene) {
            GameContext.engine.playSound(3, true);
        }
        if (phase == 0) {
            if (52 == scene || ScreenManager.currentScreen().difficulty == 2 && 66 == scene) {
                GameContext.engine.playSound(6, true);
            }
            if (63 == scene) {
                GameContext.engine.playSound(5, true);
            }
        }
        ScreenManager.lastScene = scene;
    }

    /**
     * Loads saved progress, turns the first-run set 7 into set 0, then loads that set. Failures
     * are only printed, which leaves texts unchanged.
     */
    public static void reloadTexts() {
        ScreenManager.currentScreen().loadProgress();
        try {
            if (textSet == 7) {
                ScreenManager.textSet = 0;
                GameCanvas2.saveProgress();
            }
            ScreenManager.loadTexts(textSet);
            GameCanvas2.saveProgress();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Out-of-range ids give null; texts must already be loaded, because its length is read without
     * a check.
     */
    public static String getText(int id) {
        if (id >= 0 && id < texts.length) {
            return texts[id];
        }
        return null;
    }

    /**
     * Does nothing when this set is already loaded. The resource holds one leading byte, a string
     * count shared by every set, and then for each set a length-prefixed block; the first setIndex
     * blocks are skipped by their lengths. Strings are length-prefixed and decoded as ISO-8859-1.
     * textSet changes only after a full read.
     */
    private static void loadTexts(int setIndex) throws Exception {
        if (setIndex == textSet && null != texts) {
            return;
        }
        String path = "/text.bin";
        DataInputStream dis = new DataInputStream(path.getClass().getResourceAsStream(new StringBuffer().append("/BELLEREN").append(path).toString()));
        try {
            dis.readByte();
            int setCount = dis.readUnsignedShort();
            for (int i = 0; i < setIndex; ++i) {
                dis.skipBytes(dis.readUnsignedShort());
            }
            dis.readUnsignedShort();
            texts = new String[setCount];
            for (int i = 0; i < setCount; ++i) {
                int len = dis.readUnsignedShort();
                byte[] buf = new byte[len];
                dis.readFully(buf);
                texts[i] = new String(buf, "ISO-8859-1");
            }
        } finally {
            dis.close();
        }
        ScreenManager.textSet = setIndex;
    }

    /**
     * Seven languages either way. Opened from the options (returnToMenu) it is a setMenu list with
     * a back label; on first run it uses the header layout with only the right label.
     */
    public static void enterLanguages() {
        GameCanvas2.setStatusLabels(returnToMenu ? 429 : -1, 430);
        if (returnToMenu) {
            ScreenManager.setMenu(490, 483, 7, 0, 0);
        } else {
            GameCanvas2.panelStyle = 1026;
            GameCanvas2.panel.hidden = true;
            GameCanvas2.layoutHeader(8, 483, true, true);
            GameCanvas2.layoutButtons(8, 483, true, true, -1);
            GameCanvas2.listLength = 7;
        }
        ScreenManager.currentScreen().setNeedsRedraw(true);
        GameCanvas2.cursorRow = 0;
    }

    /**
     * On select, loads the set at the cursor row, stores it and saves; a failed load skips the
     * store and save. It then leaves to scene 91 when opened from the options, or to scene 1 on
     * first run. Back also leaves to 91.
     */
    public static void onLanguageInput(boolean selectPressed) {
        ScreenManager.currentScreen().moveSelection(false, false);
        if (selectPressed) {
            if (ScreenManager.isPressed(GameCanvas2.keyBits[6])) {
                try {
                    ScreenManager.currentScreen().playSound(18, true);
                    ScreenManager.loadTexts(GameCanvas2.cursorRow);
                    ScreenManager.textSet = GameCanvas2.cursorRow;
                    GameCanvas2.saveProgress();
                } catch (Exception ex) {
                }
                if (returnToMenu) {
                    ScreenManager.currentScreen().replaceScreen(91);
                    returnToMenu = false;
                } else {
                    ScreenManager.currentScreen().replaceScreen(1);
                }
            }
            if (ScreenManager.isPressed(GameCanvas2.keyBits[7])) {
                ScreenManager.currentScreen().replaceScreen(91);
                returnToMenu = false;
            }
        }
    }

    /**
     * Buttons are always cleared; the HUD and balls are placed again only when a game (mode 8) is
     * loaded.
     */
    public static void refreshScene() {
        GameCanvas2.clearButtons();
        if (lastMode == 8) {
            GameCanvas2.updateHud();
            GameCanvas2.placeBalls();
        }
    }

    /**
     * Prepares the carousel and clears input, timing and side state so the menu starts fresh. The
     * clip rect (55, 207, 140, 89) is the window the rows scroll in, with the arrows just above
     * and below it. A slot picked earlier is loaded and resumed at the end.
     */
    public static void buildMainMenu() {
        int i = 1;
        for (int i2 = 0; i2 < 3; ++i2) {
            ScreenManager.currentScreen().loadSlot(i2);
            if (GameCanvas2.isSlotEmpty(i2)) continue;
            i = 0;
            break;
        }
        // Text 550 stays only when all three slots are empty; any saved slot switches that row to
        // text 549.
        menuEntries[2] = i != 0 ? 550 : 549;
        GameCanvas2.cooldown2 = 1;
        GameCanvas2.time = -1L;
        GameCanvas2.direction = GameCanvas2.countdown;
        GameCanvas2.currentKeys = 0;
        GameCanvas2.previousKeys = 0;
        GameCanvas2.frameCount2 = 0;
        GameCanvas2.activeSide = 0;
        Sprite.setColorSet(0, 0, GameCanvas2.activeSide);
        GameCanvas2.setGuideColours(GameCanvas2.ghostColour);
        GameCanvas2.bombActive = false;
        GameCanvas2.hasTarget = false;
        glyphHeight = SpriteSheet.cache[35].modules[2] & 0xFF;
        // The labels are made once and reused until releaseScene clears menuLabels; later builds
        // only lay them out again.
        if (menuLabels == null) {
            menuLabels = new Sprite[6];
            for (int i1 = 0; i1 < 6; ++i1) {
                menuLabels[i1] = GameCanvas2.allocMenuItem(null);
                menuLabels[i1].reset(39, 0, 0, -99, -99, 1, 6, 2, false);
            }
        }
        GameCanvas2.menuMask = new Sprite();
        GameCanvas2.menuMask.reset(82, 0, 0, -99, -99, -99, 6, 2, false);
        GameCanvas2.clipRect[0] = 55;
        GameCanvas2.clipRect[1] = 207;
        GameCanvas2.clipRect[2] = 140;
        GameCanvas2.clipRect[3] = 89;
        GameCanvas2.menuMask.addToList();
        GameCanvas2.upArrow.setPosition(120, GameCanvas2.clipRect[1] - 4);
        GameCanvas2.upArrow.depth = 7;
        GameCanvas2.downArrow.setPosition(120, GameCanvas2.clipRect[1] + GameCanvas2.clipRect[3]);
        GameCanvas2.downArrow.depth = 7;
        ScreenManager.ensureSprites();
        if (footerSprite == null) {
            footerSprite = GameCanvas2.allocMenuItem(null);
        }
        footerSprite.reset(39, 120, 127, -99, -99, 1, 6, 2, false);
        footerSprite.frame = 2;
        GameCanvas2.createOverlay();
        GameCanvas2.setVectorComponents(GameCanvas2.aimDir, 16384, 0);
        ScreenManager.layoutMenu();
        angle = 0;
        GameCanvas2.glowOn = true;
        GameCanvas2.setStatusLabels(-1, 430);
        ScreenManager.currentScreen().paintScene();
        if (selectedSlot > 0) {
            ScreenManager.currentScreen().loadSlot(selectedSlot - 1);
            GameCanvas2.resumeSlot(selectedSlot - 1);
        }
    }

    /**
     * Fills labels 0..4 with rows -2..2 around the cursor, wrapping over the twelve entries, at y
     * 243 + 17 * i, centred by (17 - glyphHeight) / 2. Example: cursor 0 shows entries 10, 11, 0,
     * 1, 2. Label 5 is used only while scrolling, so it is taken off here.
     */
    private static void layoutMenu() {
        ScreenManager.disposeSprites();
        footerSprite.removeFromList();
        int rows = menuEntries.length >> 1;
        int baseOffset = 17 - glyphHeight >> 1;
        for (int i = -2; i <= 2; ++i) {
            int entry = (menuCursor + i + rows) % rows;
            int textId = menuEntries[entry * 2];
            GameCanvas2.setMenuItemText(menuLabels[i + 2], getText(textId));
            int y = 243 + i * 17 + baseOffset;
            menuLabels[i + 2].setPosition(120, y);
            if (textId != 205) {
                menuLabels[i + 2].frame = 0;
            }
            // Rows whose mode isUnlocked(89, …) reports true get a marker; updateMenu ignores the
            // select key on those same rows.
            if (ScreenManager.isUnlocked(89, menuEntries[entry * 2 + 1])) {
                checkSprites[i + 2].setPosition(208, y + 6);
                checkSprites[i + 2].addToList();
            }
            if (textId == 205) {
                menuLabels[i + 2].frame = 2;
            }
            menuLabels[i + 2].addToList();
        }
        menuLabels[5].removeFromList();
        // The footer shows text 204 followed by the coin count.
        GameCanvas2.setMenuItemText(footerSprite, new StringBuffer().append(getText(204)).append(coins).toString());
        footerSprite.addToList();
        GameCanvas2.menuPointer.addToList();
        GameCanvas2.textWidth(getText(menuEntries[menuCursor * 2]));
        GameCanvas2.upArrow.addToList();
        GameCanvas2.downArrow.addToList();
    }

    /**
     * Lays out the current rows, then puts the entry three rows away in the scroll direction into
     * label 5, placed 51 px above or below the middle row so it scrolls into view. The animation
     * starts at 4 px per frame.
     */
    private static void scrollMenu(boolean down) {
        int rows = menuEntries.length >> 1;
        int baseOffset = 17 - glyphHeight >> 1;
        ScreenManager.layoutMenu();
        int shift = down ? 3 : -3;
        int entry = (menuCursor + shift + rows) % rows;
        int textId = menuEntries[entry * 2];
        GameCanvas2.setMenuItemText(menuLabels[5], getText(textId));
        int y = 243 + shift * 17 + baseOffset;
        menuLabels[5].setPosition(120, y);
        checkSprites[checkSprites.length - 1].setPosition(208, y + 6);
        if (ScreenManager.isUnlocked(89, menuEntries[entry * 2 + 1])) {
            checkSprites[checkSprites.length - 1].addToList();
        }
        if (textId != 205) {
            menuLabels[5].frame = 0;
        } else {
            menuLabels[5].frame = 2;
        }
        menuLabels[5].addToList();
        scrollOffset = 0;
        scrollDown = down;
        scrollSpeed = 4;
    }

    /**
     * Moves every label and marker 4 px per frame, upward for a downward scroll. When one more
     * step would carry the total past one 17 px row, the cursor takes the target and the rows are
     * laid out again. Example: 4, 8, 12, 16, then 20 > 17 commits on the fifth frame.
     */
    private static void animateScroll() {
        int step = scrollDown ? -scrollSpeed : scrollSpeed;
        if (scrollSpeed < 0) {
            scrollSpeed = 1;
        }
        if (Math.abs(scrollOffset + step) > 17) {
            menuCursor = menuTarget;
            ScreenManager.layoutMenu();
        } else {
            for (int i0 = 0; i0 < 6; ++i0) {
                menuLabels[i0].posY = menuLabels[i0].posY + step;
            }
            for (int i0 = 0; i0 < checkSprites.length; ++i0) {
                if (checkSprites[i0] == null) continue;
                checkSprites[i0].posY = checkSprites[i0].posY + step;
            }
            scrollOffset += step;
        }
        if (scrollOffset >= 17) {
            menuCursor = menuTarget;
            ScreenManager.layoutMenu();
        }
    }

    /**
     * Confirm animation: frame 0 parks the pointer, frame 1 plays a sound and centres the pointer
     * on the label, and later frames slide the middle label right 32 px each. When its x minus the
     * text width passes 264, confirming ends and the row's mode is acted on. Modes without a case
     * simply stop the animation.
     */
    private static void handleMenuAction() {
        int width = GameCanvas2.textWidth(getText(menuEntries[menuCursor * 2]));
        if (confirmStep == 0) {
            GameCanvas2.menuPointer.posX = 40;
        }
        if (confirmStep == 1) {
            ScreenManager.currentScreen().playSound(18, true);
            GameCanvas2.menuPointer.posX = 240 - width >> 1;
        }
        if (confirmStep > 1) {
            menuLabels[2].posX = menuLabels[2].posX + 32;
        }
        if (menuLabels[2].posX - width > 264) {
            confirming = false;
        }
        if (!confirming) {
            GameCanvas2.gameMode = menuEntries[menuCursor * 2 + 1];
            GameCanvas2.endTime = GameCanvas2.gameMode;
            switch (GameCanvas2.gameMode) {
                case 2: {
                    // Career needs at least one coin; without one, scene 200 is shown instead of
                    // starting.
                    if (coins > 0) {
                        GameCanvas2.hasMap = true;
                        GameCanvas2.startRound(true, true);
                        ScreenManager.loadTable();
                        return;
                    }
                    ScreenManager.currentScreen().resetStackTo(200);
                    return;
                }
                case 8: {
                    ScreenManager.releaseScene();
                    ScreenManager.currentScreen().replaceScreen(91);
                    return;
                }
                case 9: {
                    ScreenManager.releaseScene();
                    ScreenManager.currentScreen().pushScreen(29);
                    return;
                }
                case 10: {
                    ScreenManager.releaseScene();
                    ScreenManager.currentScreen().difficulty = 2;
                    GameCanvas2.pathReady = false;
                    ScreenManager.currentScreen().pushScreen(93);
                    return;
                }
                case 11: {
                    ScreenManager.releaseScene();
                    GameCanvas2.lastKeyCode = 232;
                    ScreenManager.currentScreen().pushScreen(28);
                    return;
                }
                default:
                    break;
            }
        }
        ++confirmStep;
    }

    /**
     * Labels wider than 140 px sway sideways by up to their overflow. fixedSin is scaled so that
     * >> 14 brings it back to pixels. Example: overflow 20 and sin 8192 give x 130.
     */
    private static void updateMenuPositions() {
        int sin = GameCanvas2.fixedSin(angle);
        for (int i = 0; i < 6; ++i) {
            String s;
            if ((s = GameCanvas2.getMenuItemText(menuLabels[i])) == null) continue;
            int overflow = GameCanvas2.textWidth(s) - 140;
            menuLabels[i].posX = 120;
            if (overflow <= 0) continue;
            menuLabels[i].posX = 120 + (sin * overflow >> 14);
        }
    }

    /**
     * Per-frame carousel logic. The menu is built on first use, and the confirm animation or a
     * running scroll takes over and ignores input. Up and down set the target and start a scroll,
     * with the target wrapped afterward, so moving up from row 0 scrolls up to row 11.
     */
    public static void updateMenu(boolean selectPressed) {
        if (menuLabels == null) {
            ScreenManager.buildMainMenu();
        }
        if (confirming) {
            handleMenuAction();
            return;
        }
        int rows = menuEntries.length >> 1;
        angle += 6;
        if (angle > 256) {
            angle -= 256;
        }
        int sin = GameCanvas2.fixedSin(angle);
        GameCanvas2.menuPointer.posX = 40 + (sin * 13 >> 14);
        if (menuTarget != menuCursor) {
            ScreenManager.animateScroll();
            ScreenManager.updateMenuPositions();
            return;
        }
        if (selectPressed) {
            if (ScreenManager.isPressed(GameCanvas2.keyBits[2])) {
                menuTarget = menuCursor - 1;
            }
            if (ScreenManager.isPressed(GameCanvas2.keyBits[3])) {
                menuTarget = menuCursor + 1;
            }
            if (menuTarget != menuCursor) {
                boolean down = menuTarget > menuCursor;
                ScreenManager.scrollMenu(down);
                menuTarget = (menuTarget + rows) % rows;
            }
            if (ScreenManager.isPressed(GameCanvas2.keyBits[6])) {
                // Mode 0 stores the URL key and stops the engine loop; rows reported unlocked do
                // nothing, and any other row starts the confirm animation.
                int mode = menuEntries[menuCursor * 2 + 1];
                if (mode == 0) {
                    ScreenManager.currentScreen().playSound(18, true);
                    pendingUrl = fullVersionUrlKey;
                    ScreenManager.currentScreen().running = false;
                    return;
                }
                if (!ScreenManager.isUnlocked(89, mode) && mode != 0) {
                    ScreenManager.currentScreen().playSound(18, true);
                    confirmStep = 0;
                    confirming = true;
                }
            }
        }
        ScreenManager.updateMenuPositions();
    }

    /**
     * Frees everything buildMainMenu set up and nulls menuLabels, so the next updateMenu builds
     * the carousel again.
     */
    private static void releaseScene() {
        ScreenManager.releaseSprites();
        if (footerSprite != null) {
            footerSprite.removeFromList();
            GameCanvas2.releaseMenuItem(footerSprite);
            footerSprite = null;
        }
        if (menuLabels != null) {
            for (int i = 0; i < 6; ++i) {
                menuLabels[i].removeFromList();
                GameCanvas2.releaseMenuItem(menuLabels[i]);
                menuLabels[i] = null;
            }
        }
        menuLabels = null;
        if (GameCanvas2.menuMask != null) {
            GameCanvas2.menuMask.removeFromList();
            GameCanvas2.menuMask = null;
        }
        if (GameCanvas2.menuPointer != null) {
            GameCanvas2.menuPointer.removeFromList();
            GameCanvas2.menuPointer = null;
        }
        GameCanvas2.upArrow.removeFromList();
        GameCanvas2.downArrow.removeFromList();
    }

    public static void closeMenu() {
        ScreenManager.releaseScene();
        GameCanvas2.glowOn = false;
    }

    /**
     * Starts at the first record of row i, wrapped over the table length, so any non-negative i
     * picks a row.
     */
    public static void selectCurve(int i) {
        curveIndex = 0;
        int count = curveTable.length;
        curve = curveTable[i % count];
    }

    /**
     * Moves to the next six-int record and reports whether one exists; the first record is read
     * before the first call. Example: a 30-int row yields records at 0, 6, 12, 18 and 24, and the
     * call that moves to 30 returns false.
     */
    public static boolean hasNextCurvePoint() {
        curveIndex += 6;
        if (curveIndex < curve.length) {
            return true;
        }
        return false;
    }

    /**
     * Offset picks one of the six values (0..5) of the current record.
     */
    public static int getCurveValue(int offset) {
        return curve[curveIndex + offset];
    }

    /**
     * True when v has reached or passed to while moving from from: going down, v is at or below
     * to, and going up, v is at or above to. Example: from 0 and to 10 give true for v 12 and
     * false for v 5.
     */
    public static boolean isBetween(int v, int from, int to) {
        if (from - to >= 0 && to - v >= 0 || from - to <= 0 && to - v <= 0) {
            return true;
        }
        return false;
    }

    /**
     * Draws a width-wide strip as 4 px columns from the cached 4 x 51 pixel block. height must
     * stay at or below 51, which the horizontal gradients meet with their 51 px height. The last
     * column is narrowed when width is not a multiple of 4.
     */
    private static void fillStrip(Graphics g, int x, int y, int width, int height, int color) {
        int i;
        if (color != lastColor) {
            if (rowColors == null) {
                rowColors = new int[204];
            }
            for (i = 0; i < 204; ++i) {
                rowColors[i] = color;
            }
            lastColor = color;
        }
        int rows = (width + 4 - 1) / 4;
        for (i = 0; i < rows; ++i) {
            int w = 4;
            if ((i + 1) * 4 > width) {
                w = width - 4 * i;
            }
            g.drawRGB(rowColors, 0, 4, x + i * 4, y, w, height, true);
        }
    }

    /**
     * Draws in rows of 8 lines from the cached 240 x 8 pixel block, so width must stay at or below
     * 240. Example: y 300 and height 40 under a clip ending at 320 become height 20, drawn as rows
     * of 8, 8 and 4. A band wholly outside the clip draws nothing.
     */
    public static void fillBand(Graphics g, int x, int y, int width, int height, int color) {
        int i;
        if (color != lastColorWide) {
            if (bandColors == null) {
                bandColors = new int[1920];
            }
            for (i = 0; i < 1920; ++i) {
                bandColors[i] = color;
            }
            lastColorWide = color;
        }
        // the host's drawRGB ignores the clip: keep the band inside it
        int right = Math.min(x + width, g.getClipX() + g.getClipWidth());
        int bottom = Math.min(y + height, g.getClipY() + g.getClipHeight());
        x = Math.max(x, g.getClipX());
        y = Math.max(y, g.getClipY());
        width = right - x;
        height = bottom - y;
        if (width <= 0) {
            return;
        }
        int rows = (height + 8 - 1) / 8;
        for (i = 0; i < rows; ++i) {
            int h = 8;
            if ((i + 1) * 8 > height) {
                h = height - 8 * i;
            }
            g.drawRGB(bandColors, 0, 240, x, y + i * 8, width, h, true);
        }
    }

    /**
     * Steps through the length in 4 px slices, mixing each channel from c1 to c2 with t = 255 * i
     * / length and moving alpha from alpha1 to alpha2. Example: length 240 and i 120 give t 127,
     * about the midpoint colour. Horizontal gradients use fillStrip columns and vertical ones use
     * fillBand rows of at most 4 px.
     */
    private static void drawGradient(int x, int y, int w, int h, int c1, int c2, int alpha1, int alpha2, boolean vertical, Graphics g) {
        if (!vertical) {
            for (int i = 0; x + i < x + w; i += 4) {
                int t = 255 * i / w;
                int a = (alpha2 - alpha1) * i / w + alpha1;
                int r = ((c1 >> 16) * (255 - t) + (c2 >> 16) * t) / 255;
                int g2 = ((c1 >> 8 & 0xFF) * (255 - t) + (c2 >> 8 & 0xFF) * t) / 255;
                int b = ((c1 & 0xFF) * (255 - t) + (c2 & 0xFF) * t) / 255;
                int color = (r << 16) + (g2 << 8) + b + (a << 24);
                ScreenManager.fillStrip(g, x + i, y, 4, h, color);
            }
            return;
        }
        for (int i = 0; y + i < y + h; i += 4) {
            int t = 255 * i / h;
            int a = (alpha2 - alpha1) * i / h + alpha1;
            int r = ((c1 >> 16) * (255 - t) + (c2 >> 16) * t) / 255;
            int g2 = ((c1 >> 8 & 0xFF) * (255 - t) + (c2 >> 8 & 0xFF) * t) / 255;
            int b = ((c1 & 0xFF) * (255 - t) + (c2 & 0xFF) * t) / 255;
            int color = (r << 16) + (g2 << 8) + b + (a << 24);
            int bh = h - i;
            if (bh > 4) {
                bh = 4;
            }
            ScreenManager.fillBand(g, x, y + i, w, bh, color);
        }
    }

    /**
     * Both characters slide toward each other as transitionPos grows by transitionSpeed, at least
     * 20, each frame until it reaches 240. Frames after arrival are counted in transitionStep:
     * step 1 adds an 8 px nudge, steps 4 and 6 flash white and step 5 black. Example: pos 100 puts
     * the player at x 90 and the opponent at 150.
     */
    public static void paintTransition(Graphics g) {
        int id;
        g.setClip(0, 0, 240, 320);
        transitionPos += transitionSpeed;
        if (transitionStep > 8) {
            transitionStep = 8;
        }
        int pos = transitionPos;
        int off = 0;
        if (pos > 240) {
            ++transitionStep;
            pos = 240;
            if (transitionStep == 1) {
                off = 8;
            }
        }
        if (transitionStep == 4 || transitionStep == 6) {
            g.setColor(16777215);
            g.fillRect(0, 0, 240, 320);
        }
        if (transitionStep == 5) {
            g.setColor(0);
            g.fillRect(0, 0, 240, 320);
        }
        ScreenManager.drawGradient(0, 85, 240, 51, 2511596, 5188248, 80, 255, false, g);
        ScreenManager.drawGradient(0, 209, 240, 51, 5570563, 12528280, 255, 80, false, g);
        id = GameCanvas2.characters[0];
        GameCanvas2.characterSprites[id].setPosition(pos - 10 + off, 136);
        GameCanvas2.nameLabels[0].setPosition(pos - 240 + 30, 123);
        id = GameCanvas2.characters[1];
        GameCanvas2.characterSprites[id].setPosition(240 - pos + 10 - off, 260);
        // The right name is right-aligned by its text width so it ends 30 px from the incoming
        // edge.
        int width = GameCanvas2.textWidth(GameCanvas2.getMenuItemText(GameCanvas2.nameLabels[1]));
        GameCanvas2.nameLabels[1].setPosition(240 - pos + 240 - 30 - width, 247);
        if (transitionSpeed < 20) {
            transitionSpeed = 20;
        }
    }

    /**
     * Shows ten lines at a time and scrolls by one line: down is allowed while lines remain below
     * the window and up while pageIndex is above 0. Example: 14 lines allow pageIndex 0..4.
     */
    public static void onPagerInput(boolean selectPressed) {
        if (selectPressed) {
            if (isPressed(GameCanvas2.keyBits[7])) {
                ScreenManager.currentScreen().replaceScreen(returnScreen);
            }
            if (isPressed(GameCanvas2.keyBits[3]) && pageIndex + 10 < helpLines.length) {
                showPage(++pageIndex);
            }
            if (isPressed(GameCanvas2.keyBits[2]) && pageIndex > 0) {
                showPage(--pageIndex);
            }
        }
    }

    /**
     * Both arrows sit at one spot with different animations, and each is shown only when scrolling
     * that way is possible.
     */
    private static void updatePageArrows() {
        if (leftArrow == null) {
            leftArrow = new Sprite(122, 247, -1, 0, false, 0);
            rightArrow = new Sprite(122, 247, -1, 0, false, 0);
        }
        leftArrow.removeFromList();
        leftArrow.setPosition(120, 157);
        leftArrow.setAnimation(3);
        if (pageIndex > 0) {
            leftArrow.addToList();
        }
        rightArrow.removeFromList();
        rightArrow.setPosition(120, 157);
        rightArrow.setAnimation(4);
        if (pageIndex + 10 < helpLines.length) {
            rightArrow.addToList();
        }
    }

    private static String[] splitLines(String s) {
        int lines = GameCanvas2.countLines(s);
        String[] result = new String[lines];
        int start = 0;
        for (int i = 0; i < lines; ++i) {
            int pipe = s.indexOf('|', start);
            int marker = s.indexOf('\u007f', start);
            int end;
            // With both separators present the nearer one ends the line; with one missing, max
            // picks the one found, or -1 when neither is.
            if (pipe != -1 && marker != -1) {
                end = Math.min(pipe, marker);
            } else {
                end = Math.max(pipe, marker);
            }
            if (end == -1) {
                end = s.length();
            }
            result[i] = s.substring(start, end);
            start = end + 1;
        }
        return result;
    }

    private static void showPage(int page) {
        int index;
        String s = "";
        for (int i = 0; i < 10 && (index = i + page) < helpLines.length; ++i) {
            s = new StringBuffer().append(s).append(helpLines[index]).append('\u007f').toString();
        }
        GameCanvas2.setMenuItemText(labelSprite, s);
        labelSprite.setPosition(120, 81);
        ScreenManager.updatePageArrows();
    }

    /**
     * Help text is number 541 + pendingX, wrapped to 220 px and split into lines; the title is
     * text 540.
     */
    public static void enterHelp() {
        ScreenManager.currentScreen().setNeedsRedraw(true);
        GameCanvas2.panelStyle = 1025;
        GameCanvas2.panel.hidden = true;
        GameCanvas2.layoutPair(11, 195, true, 21, -1);
        GameCanvas2.setStatusLabels(429, -1);
        labelSprite = GameCanvas2.allocMenuItem(null);
        labelSprite.reset(39, 0, 0, -99, -99, 1, 6, 2, false);
        String s = GameCanvas2.wrapText(getText(541 + pendingX), 220);
        helpLines = ScreenManager.splitLines(s);
        pageIndex = 0;
        ScreenManager.showPage(0);
        titleSprite = GameCanvas2.allocMenuItem(null);
        titleSprite.reset(39, 0, 0, -99, -99, 1, 6, 2, true);
        GameCanvas2.setMenuItemText(titleSprite, getText(540));
        titleSprite.setPosition(120, 28);
        labelSprite.addToList();
        titleSprite.addToList();
    }

    /**
     * Needs showPage to have created the arrows, because both are used without null checks.
     */
    public static void leaveHelp() {
        leftArrow.removeFromList();
        leftArrow = null;
        rightArrow.removeFromList();
        rightArrow = null;
        labelSprite.removeFromList();
        titleSprite.removeFromList();
        GameCanvas2.releaseMenuItem(labelSprite);
        GameCanvas2.releaseMenuItem(titleSprite);
        labelSprite = null;
        titleSprite = null;
    }

    /**
     * Four rows from the main menu and two in a game. In a game the panel is 19 * (3 + rows) high,
     * e.g. 95 with top 112 and first row at 162, with room for a heading; from the menu it is 19 *
     * rows, e.g. 76 with top 122 and first row at 134. Labels sit at x 30 and values at x 180.
     */
    public static void buildOptions() {
        int top;
        int rowY;
        visibleRows = lastMode == 2 ? 4 : 2;
        if (GameCanvas2.aimGuide != null && !GameCanvas2.aimGuide.looping) {
            GameCanvas2.aimGuideOn = false;
        }
        optionValues[0][1] = GameCanvas2.soundEnabled ? 0 : 1;
        optionValues[1][1] = GameCanvas2.aimGuideOn ? 0 : 1;
        optionValues[2][1] = twoPlayers ? 1 : 0;
        optionSprites = new Sprite[visibleRows * 2 + 1];
        optionArrows = new Sprite[visibleRows];
        if (lastMode == 8) {
            int height = GameCanvas2.panel.animation = 19 * (3 + visibleRows);
            top = GameCanvas2.panel.posY = 320 - height >> 1;
            GameCanvas2.panel.posX = 0;
            GameCanvas2.panel.frame = 240;
            GameCanvas2.panel.addToList();
            rowY = top + 12 + 38;
        } else {
            int height = GameCanvas2.panel.animation = 19 * visibleRows;
            top = GameCanvas2.panel.posY = 320 - height >> 1;
            ScreenManager.setMenu(203, 0, 0, 22, 0);
            rowY = top + 12;
        }
        ScreenManager.currentScreen().setNeedsRedraw(true);
        for (int i = 0; i < visibleRows * 2 + 1; ++i) {
            optionSprites[i] = GameCanvas2.allocMenuItem(null);
            optionSprites[i].reset(39, 0, 0, -99, -99, 0, 6, 2, false);
            if (i < visibleRows) {
                GameCanvas2.setMenuItemText(optionSprites[i], getText(optionValues[i][0]));
                optionSprites[i].setPosition(30, rowY + 19 * i);
                optionSprites[i].addToList();
                continue;
            }
            // Only indices visibleRows..2*visibleRows-1 are value slots; the last sprite is kept
            // for the in-game heading.
            if (i >= visibleRows * 2) continue;
            int row = i % visibleRows;
            // The label-only fourth row gets no value or arrow, so its optionArrows slot stays
            // null.
            if (optionValues[row].length <= 1) continue;
            int j = optionValues[row][1];
            GameCanvas2.setMenuItemText(optionSprites[i], getText(optionValues[row][j + 2]));
            int y = rowY + 19 * row;
            optionSprites[i].setPosition(180, y);
            optionSprites[i].nextAnimation = 1;
            optionSprites[i].addToList();
            optionArrows[row] = new Sprite();
            optionArrows[row].reset(90, 0, 0, -99, -99, 0, 6, 2, false);
            optionArrows[row].addToList();
            optionArrows[row].setPosition(180, y);
            optionArrows[row].looping = false;
        }
        if (checkSprites == null) {
            checkSprites = new Sprite[7];
        }
        // Rows that isUnlocked(91, …) reports true (rows 1..3) get a marker at x 13.
        for (int i = 0; i < visibleRows; ++i) {
            if (!ScreenManager.isUnlocked(91, i)) continue;
            checkSprites[i] = new Sprite(145, 47, -1, 0, false, 0);
            checkSprites[i].layer = 2;
            checkSprites[i].depth = 6;
            checkSprites[i].setAnimation(0);
            checkSprites[i].setPosition(13, rowY + 19 * i + 6);
            checkSprites[i].addToList();
        }
        GameCanvas2.cursor.posX = optionSprites[focusIndex].posX;
        GameCanvas2.cursor.posY = optionSprites[focusIndex].posY + 1;
        GameCanvas2.cursor.addToList();
        GameCanvas2.cursor.hidden = false;
        if (lastMode == 8) {
            GameCanvas2.setMenuItemText(optionSprites[optionSprites.length - 1], getText(203));
            optionSprites[optionSprites.length - 1].setPosition(120, top + 19);
            optionSprites[optionSprites.length - 1].nextAnimation = 1;
            optionSprites[optionSprites.length - 1].addToList();
        }
        // The cursor was placed from the previous focusIndex; resetting to 0 and calling
        // focusOption moves it to the first row and starts that row's arrow.
        focusIndex = 0;
        optionArrows[0].looping = true;
        ScreenManager.focusOption(0);
        GameCanvas2.setStatusLabels(429, 430);
    }

    /**
     * Frees exactly what buildOptions made; arrow slots left null for label-only rows are skipped.
     */
    public static void leaveOptions() {
        ScreenManager.releaseSprites();
        for (int i = 0; i < visibleRows * 2 + 1; ++i) {
            optionSprites[i].removeFromList();
            GameCanvas2.releaseMenuItem(optionSprites[i]);
        }
        for (int i = 0; i < visibleRows; ++i) {
            if (optionArrows[i] == null) continue;
            optionArrows[i].removeFromList();
            optionArrows[i] = null;
        }
        optionArrows = null;
        optionSprites = null;
        GameCanvas2.cursor.removeFromList();
        GameCanvas2.panel.removeFromList();
    }

    /**
     * Stops the old row's arrow, moves the cursor, and animates the new row's arrow only when
     * isUnlocked(91, row) is false.
     */
    private static void focusOption(int i) {
        if (optionArrows[focusIndex] != null) {
            optionArrows[focusIndex].looping = false;
        }
        focusIndex = i;
        GameCanvas2.cursor.posX = optionSprites[focusIndex].posX;
        GameCanvas2.cursor.posY = optionSprites[focusIndex].posY + 1;
        if (!ScreenManager.isUnlocked(91, focusIndex) && optionArrows[focusIndex] != null) {
            optionArrows[focusIndex].looping = true;
        }
    }

    /**
     * Cycles a row's choice with wrap-around over its length - 2 choices; a label-only row gives
     * -1 and is left alone. Example: two choices, current 0 and dir -1 give (0 + 2 - 1) % 2 = 1.
     */
    private static void cycleOption(int item, int dir) {
        int count;
        if ((count = optionValues[item].length - 2) < 0) {
            return;
        }
        int current = optionValues[item][1];
        int newIndex;
        optionValues[item][1] = newIndex = (current + count + dir) % count;
        GameCanvas2.setMenuItemText(optionSprites[item + visibleRows], getText(optionValues[item][newIndex + 2]));
    }

    /**
     * Down and up move the focus with wrap-around. Left and right cycle the focused row only when
     * it has choices and isUnlocked(91, row) is false, and select cycles forward under the same
     * lock check. Back returns to scene 89 from the main menu or pops in a game.
     */
    public static void onOptionInput(boolean selectPressed) {
        if (selectPressed) {
            int dir = 0;
            if (isPressed(GameCanvas2.keyBits[3])) {
                ScreenManager.currentScreen().playSound(17, true);
                focusOption((focusIndex + 1) % visibleRows);
            } else if (isPressed(GameCanvas2.keyBits[2])) {
                ScreenManager.currentScreen().playSound(17, true);
                focusOption((focusIndex + visibleRows - 1) % visibleRows);
            } else if (isPressed(GameCanvas2.keyBits[4])) {
                if (!ScreenManager.isUnlocked(91, focusIndex) && optionValues[focusIndex].length > 1) {
                    dir = -1;
                }
            } else if (isPressed(GameCanvas2.keyBits[5])) {
                if (!ScreenManager.isUnlocked(91, focusIndex) && optionValues[focusIndex].length > 1) {
                    dir = 1;
                }
            } else if (isPressed(GameCanvas2.keyBits[6])) {
                if (!ScreenManager.isUnlocked(91, focusIndex)) {
                    dir = 1;
                }
            } else if (isPressed(GameCanvas2.keyBits[7])) {
                if (lastMode == 2) {
                    ScreenManager.currentScreen().replaceScreen(89);
                } else {
                    ScreenManager.currentScreen().popScreen();
                }
            }
            if (dir != 0) {
                if (focusIndex != focusIndex || !GameCanvas2.soundEnabled) {
                    ScreenManager.currentScreen().playSound(18, true);
                }
                ScreenManager.cycleOption(focusIndex, dir);
                switch (focusIndex) {
                    case 0: {
                        // Sound is the only row applied at once: choice 0 turns sound and playback
                        // on with a confirm sound, and choice 1 stops what is playing.
                        GameCanvas2.soundEnabled = optionValues[0][1] == 0;
                        GameCanvas2.playbackOn = GameCanvas2.soundEnabled;
                        if (!GameCanvas2.playbackOn) {
                            ScreenManager.currentScreen().stopSound();
                            break;
                        }
                        ScreenManager.currentScreen().playSound(18, true);
                        break;
                    }
                    case 10: {
                        ScreenManager.currentScreen().playSound(18, true);
                        returnToMenu = true;
                        if (lastMode == 8) {
                            GameCanvas2.paintOverlay();
                            ScreenManager.currentScreen().updateGame();
                        }
                        ScreenManager.currentScreen().replaceScreen(87);
                        break;
                    }
                    default:
                        break;
                }
                // Progress is saved after every changed value.
                GameCanvas2.saveProgress();
            }
        }
    }

    /**
     * The "loading" text is drawn straight to the screen only when loadedKey differs from the
     * sixth id of the row at the opponent's character index; otherwise only the status labels and
     * sound are cleared.
     */
    public static void showLoadingText() {
        GameCanvas2.setStatusLabels(-1, -1);
        ScreenManager.currentScreen().stopSound();
        int side = GameCanvas2.characters[1];
        if (loadedKey != loadingResourceIds[side * 7 + 5]) {
            ScreenManager.currentScreen().setNeedsRedraw(true);
            String s = new StringBuffer().append(getText(414)).append("......").toString();
            int width = GameCanvas2.textWidth(s);
            GameCanvas2.screenGraphics.setClip(0, 0, 240, 320);
            GameCanvas2.drawText(GameCanvas2.screenGraphics, s, 240 - width >> 1, 160, 0);
        }
    }

    /**
     * Puts the app version in place of the first "%s" of text 482, wraps it to 220 px and starts
     * the lines at y 301, just above the footer.
     */
    public static void enterCredits() {
        ScreenManager.setMenu(214, 0, 0, 0, 0);
        ScreenManager.currentScreen().setNeedsRedraw(true);
        String s = getText(482);
        s = GameCanvas2.replaceFirst(s, "%s", GameContext.midlet.getAppProperty("MIDlet-Version"));
        s = GameCanvas2.wrapText(s, 220);
        creditLines = ScreenManager.splitLines(s);
        creditScroll = 301;
        GameCanvas2.setStatusLabels(429, -1);
        GameContext.engine.playSound(6, true);
        ScreenManager.scrollCredits();
    }

    public static void leaveCredits() {
        creditLines = null;
    }

    public static void scrollCredits() {
        int row;
        if ((row = (24 - creditScroll) / 18 - 1) < 0) {
            row = 0;
        }
        int count = creditLines.length;
        if (row >= count) {
            creditScroll = 301;
            if ((row = (24 - creditScroll) / 18 - 1) < 0) {
                row = 0;
            }
        }
        ScreenManager.currentScreen().setNeedsRedraw(true);
        int y;
        for (int i = row; i < count && (y = creditScroll + i * 18) <= 301; ++i) {
            String s = creditLines[i];
            int width = GameCanvas2.textWidth(s);
            GameCanvas2.drawText(GameCanvas2.screenGraphics, s, 240 - width >> 1, y, 0);
        }
        // Marks the footer strip and then the header strip for repaint through clipRect, so text
        // drawn over them is painted over before the clip is switched off.
        GameCanvas2.hasClip = true;
        GameCanvas2.clipRect[0] = 0;
        GameCanvas2.clipRect[1] = 301;
        GameCanvas2.clipRect[2] = 240;
        GameCanvas2.clipRect[3] = 19;
        ScreenManager.currentScreen().setNeedsRedraw(true);
        GameCanvas2.hasClip = true;
        GameCanvas2.clipRect[0] = 0;
        GameCanvas2.clipRect[1] = 0;
        GameCanvas2.clipRect[2] = 240;
        GameCanvas2.clipRect[3] = 24;
        ScreenManager.currentScreen().setNeedsRedraw(true);
        GameCanvas2.hasClip = false;
        creditScroll -= 3;
        if (ScreenManager.isPressed(GameCanvas2.keyBits[7])) {
            ScreenManager.currentScreen().popScreen();
        }
    }

    /**
     * Groups digits in threes with commas, e.g. 1234567 becomes "1,234,567". Zero and negative
     * numbers give "0" because the loop needs i > 0.
     */
    public static String formatNumber(int i) {
        String s = "";
        int n = 0;
        while (i > 0) {
            s = "" + i % 10 + s;
            i /= 10;
            ++n;
            if (n % 3 == 0 && i > 0) {
                s = "," + s;
            }
        }
        if (s.equals("")) {
            s = "0";
        }
        return s;
    }

    /**
     * Black header (0..24) and footer (301..320) bars; scene 200 keeps its header area undrawn.
     */
    public static void paintBackdrop(Graphics g) {
        g.setColor(0);
        if (ScreenManager.currentScreen().sceneStack[ScreenManager.currentScreen().stackDepth] != 200) {
            g.fillRect(0, 0, 240, 24);
        }
        g.fillRect(0, 301, 240, 19);
    }

    /**
     * Scene 28 draws only the background and side panels, with no header or footer bars and no
     * heading.
     */
    public static void paintTitle(Graphics g) {
        ScreenManager.paintBackground(g, -1165858129);
        int scene = GameContext.engine.sceneStack[GameContext.engine.stackDepth];
        if (scene != 28) {
            ScreenManager.paintBackdrop(g);
        }
        ScreenManager.paintPanels(g);
        if (scene != 28 && ScreenManager.titleKey >= 0) {
            String s = getText(ScreenManager.titleKey);
            int width = GameCanvas2.textWidth(s);
            GameCanvas2.currentFont = 0;
            GameCanvas2.drawText(g, s, 240 - width >> 1, 7, 0);
        }
    }

    /**
     * Draws image 41 at the top-left (anchor 20 is Graphics.TOP | Graphics.LEFT), then tints the
     * whole screen with the ARGB bg through fillBand. Without the image nothing is drawn.
     */
    public static void paintBackground(Graphics g, int bg) {
        Image img;
        if ((img = GameCanvas2.getImage(41)) == null) {
            return;
        }
        g.drawImage(img, 0, 0, 20);
        ScreenManager.fillBand(g, 0, 0, 240, 320, bg);
    }

    /**
     * Each side panel is two vertical gradients at alpha 127, from y 24 to 138 and from 138 to
     * 301, with stripes along its inner edge.
     */
    private static void paintPanels(Graphics g) {
        if (leftPanelWidth > 0) {
            ScreenManager.drawGradient(0, 24, leftPanelWidth, 114, 1114149, 5572020, 127, 127, true, g);
            ScreenManager.drawGradient(0, 138, leftPanelWidth, 163, 5572020, 14803425, 127, 127, true, g);
            ScreenManager.paintStripes(g, true, leftPanelWidth);
        }
        if (rightPanelWidth > 0) {
            ScreenManager.paintStripes(g, false, 240 - rightPanelWidth);
            ScreenManager.drawGradient(240 - rightPanelWidth, 24, rightPanelWidth, 114, 1114149, 5572020, 127, 127, true, g);
            ScreenManager.drawGradient(240 - rightPanelWidth, 138, rightPanelWidth, 163, 5572020, 14803425, 127, 127, true, g);
        }
    }

    /**
     * Four one-pixel vertical lines from y 24 to 300, running rightward from a left panel's edge
     * or leftward from a right panel's edge.
     */
    private static void paintStripes(Graphics g, boolean leftBar, int barWidth) {
        for (int i = 0; i < stripeColors.length; ++i) {
            int x = leftBar ? barWidth + i : barWidth - i;
            g.setColor(stripeColors[i]);
            g.drawLine(x, 24, x, 300);
        }
    }

    /**
     * Sets the title and panel widths. When items are given, the left width is recalculated so the
     * widest item is centred, and the items are stacked 19 px apart, centred in the 277 px content
     * area. Example: 7 items give top 24 + (277 - 133) / 2 = 96. The cursor is placed on the first
     * item.
     */
    public static void setMenu(int titleTextId, int firstItemTextId, int itemCount, int leftWidth, int rightWidth) {
        titleKey = titleTextId;
        leftPanelWidth = leftWidth;
        rightPanelWidth = rightWidth;
        redrawFlag = 1;
        if (itemCount <= 0) {
            return;
        }
        int maxWidth = 0;
        for (int i = 0; i < itemCount; ++i) {
            String s = getText(firstItemTextId + i);
            int width = GameCanvas2.textWidth(s);
            if (maxWidth >= width) continue;
            maxWidth = width;
        }
        int top = 24 + (277 - 19 * itemCount >> 1);
        // Replaces the leftWidth argument whenever there are items.
        leftPanelWidth = 240 - maxWidth >> 1;
        int left = leftPanelWidth + 10;
        for (int i = 0; i < itemCount; ++i) {
            String s = getText(firstItemTextId + i);
            GameCanvas2.buttonItems[i] = GameCanvas2.allocMenuItem(s);
            GameCanvas2.buttonItems[i].reset(39, left, 19 * i + top, -99, -99, 0, 6, 2, true);
            GameCanvas2.buttonItems[i].addToList();
        }
        GameCanvas2.buttonCount = itemCount;
        GameCanvas2.cursor.hidden = true;
        GameCanvas2.hasOverlay = true;
        GameCanvas2.listLength = itemCount;
        GameCanvas2.cursorRow = 0;
        GameCanvas2.cursor.posX = GameCanvas2.buttonItems[0].posX;
        GameCanvas2.cursor.posY = GameCanvas2.buttonItems[0].posY + 1;
        GameCanvas2.cursor.addToList();
        redrawFlag = 1;
    }

    /**
     * Up to four one-pixel horizontal stripe lines starting at startY.
     */
    private static void paintTopStripes(Graphics g, int startY) {
        int rows = Math.min(4, stripeColors.length);
        for (int i = 0; i < rows; ++i) {
            int y = startY + i;
            g.setColor(stripeColors[i]);
            g.drawLine(0, y, 240, y);
        }
    }

    /**
     * Leaves the clip set to the box; fills it with translucent black (alpha 0x7F) and draws
     * stripe bands along its top and bottom edges.
     */
    public static void paintFrame(Graphics g, int x, int y, int w, int h) {
        int rows = Math.min(4, stripeColors.length);
        g.setClip(x, y, w, h);
        ScreenManager.fillBand(g, x, y, w, h, 2130706432);
        ScreenManager.paintTopStripes(g, y);
        ScreenManager.paintTopStripes(g, y + h - rows);
    }

    /**
     * Fills every empty slot of the seven markers, at depth 9 rather than the depth 6 buildOptions
     * uses.
     */
    static void ensureSprites() {
        if (checkSprites == null) {
            checkSprites = new Sprite[7];
        }
        for (int i = 0; i < checkSprites.length; ++i) {
            if (checkSprites[i] != null) continue;
            checkSprites[i] = new Sprite(145, 47, -1, 0, false, 0);
            checkSprites[i].layer = 2;
            checkSprites[i].depth = 9;
            checkSprites[i].setAnimation(0);
        }
    }

    /**
     * Takes markers off the draw list but keeps the objects, so layoutMenu can reuse them.
     */
    static void disposeSprites() {
        if (checkSprites == null) {
            return;
        }
        for (int i = 0; i < checkSprites.length; ++i) {
            if (checkSprites[i] == null) continue;
            checkSprites[i].removeFromList();
        }
    }

    /**
     * Takes the markers off and drops the array, so ensureSprites or buildOptions must create it
     * again.
     */
    static void releaseSprites() {
        ScreenManager.disposeSprites();
        if (checkSprites == null) {
            return;
        }
        for (int i = 0; i < checkSprites.length; ++i) {
            checkSprites[i] = null;
        }
        checkSprites = null;
    }

    /**
     * Fixed answers: scene 89 for modes 3..7 and 12, scene 91 for rows 1..3, scene 26 for item 2;
     * any other pair gives false.
     */
    static boolean isUnlocked(int scene, int item) {
        if (scene == 89) {
            if (item == 3 || item == 4 || item == 5 || item == 6 || item == 7 || item == 12) {
                return true;
            }
            return false;
        }
        if (scene == 91) {
            if (item == 1 || item == 2 || item == 3) {
                return true;
            }
            return false;
        }
        if (scene == 26) {
            if (item == 2) {
                return true;
            }
            return false;
        }
        return false;
    }

    // kind 1024: the potted-ball grids
    static void paintPotted(Graphics g) {
        ScreenManager.paintGrids(g);
    }

    // kind 1025: the dialog panel
    static void paintDialog(Graphics g) {
        // Uses the panel's frame field as width and its animation field as height, the same fields
        // buildOptions and stepPath set.
        ScreenManager.paintFrame(g, GameCanvas2.panel.posX, GameCanvas2.panel.posY, GameCanvas2.panel.frame, GameCanvas2.panel.animation);
    }

    // kind 1026: the soft-key labels in the bottom bar
    static void paintStatusBar(Graphics g) {
        // A negative label id leaves that side empty; the right label is right-aligned to x 236.
        if (GameCanvas2.leftLabel >= 0) {
            GameCanvas2.drawText(g, getText(GameCanvas2.leftLabel), 4, 304, 0);
        }
        if (GameCanvas2.rightLabel >= 0) {
            String s = getText(GameCanvas2.rightLabel);
            GameCanvas2.drawText(g, s, 236 - GameCanvas2.textWidth(s), 304, 0);
        }
    }

    // kind 1030: the main menu's box behind the carousel
    static void paintOverlay(Graphics g) {
        g.setClip(0, 0, 240, 320);
        // viewRect is (x, y, w, h), dimmed with a translucent black band.
        ScreenManager.fillBand(g, GameCanvas2.viewRect[0], GameCanvas2.viewRect[1], GameCanvas2.viewRect[2], GameCanvas2.viewRect[3], 0x60000000);
    }
}

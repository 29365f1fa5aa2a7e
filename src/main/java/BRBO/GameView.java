/*
 * Runs a full-screen game on a canvas and keeps nearly all of its state in static fields shared
 * with the scene classes. The run loop paces frames to about 100 ms. It turns key events collected
 * by keyPressed and keyReleased into per-frame bit flags, then calls render, which drives the
 * scene at the head of a 32-slot ring queue through numbered phases via runScene. Assets come from
 * packed resource files, one per loadNextChunk call, located through fixed tables that give each
 * resource id its file, offset and length. During a round the code adapts a 0-99 level from answer
 * speed and correctness, generates and transforms colored boards, and plays prioritized sounds
 * through a single media player.
 */
package BRBO;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import jukebox.GameSettings;

/**
 * The canvas is also the Runnable whose run method holds the frame loop. showNotify and hideNotify
 * clear and set bit 1 of stateFlags to resume or suspend that loop's rendering.
 */
public final class GameView extends GameCanvas implements Runnable {

    /**
     * Created by render on the first frame if still null, before any scene phase runs.
     */
    public static Scenes scenes;
    public static RoundScenes rounds;

    /** index of the next asset being loaded */
    public static int loadIndex;
    /** total number of assets to load */
    public static int loadTotal;

    /** number of sprites in the third load group */
    public static int sprites3Count;

    /** id table for the third sprite group */
    public static int[] sprites3Data;
    /**
     * Third sprite group, allocated by loadNextChunk when sprites3Count is positive. Entry 0 is
     * drawn by drawBoard and drawStars, with its palette switched per cell.
     */
    public static Sprite[] sprites3;

    /** number of sprites in the first load group */
    public static int sprites1Count;

    /** id table for the first sprite group */
    public static int[] sprites1Data;
    /**
     * First sprite group. The code here uses entry 0 as the percentage gauge, entries 1 to 3 as
     * text sprites, 4 for the right or wrong marker, 6 for the banner icon and 7 for the soft key
     * icons.
     */
    public static Sprite[] sprites1;

    /** number of sprites in the second load group */
    public static int sprites2Count;

    /** id table for the second sprite group */
    public static int[] sprites2Data;
    /**
     * Second sprite group: entry 0 is the scene background, 1 the sliding banner bar and 2 the
     * side panel that drawStatus draws.
     */
    public static Sprite[] sprites2;

    /** number of data slots in the second data group */
    public static int objects2Count;

    /** id table for the second data group */
    public static int[] objects2Data;
    /**
     * Raw byte arrays returned by loadResource, one per slot of objects2Data.
     */
    public static Object[] objects2;

    /** number of data slots in the first data group */
    public static int objects1Count;

    /** id table for the first data group */
    public static int[] objects1Data;
    /** first data group (slots 0-2 are decoded into strings, layout and board data) */
    public static Object[] objects1;

    /** decoded string table */
    public static String[] strings;

    /**
     * 16-bit values decoded big-endian from slot 1 of the first data group. Entries 3 to 10 are
     * percentages used by applyInput. Each round scene s from 14 up has a record starting at 3 +
     * layout[1] + layout[2] * (s - 14), which initRound and applyInput read field by field.
     */
    public static int[] layout;

    /**
     * Scratch array shared with the scene classes. The board code keeps the board side in index
     * 102, the chosen board in 121, the scramble picks in 113 and 114 and the cell draw positions
     * in 105 and 106. clearCaches drops it.
     */
    public static int[] state;

    /**
     * Dropped by clearCaches together with state and texts during reset.
     */
    public static long[] timeBuffer;

    public static String[] texts;
    /** enables the loading progress display */
    public static boolean loaded;

    /** number of data slots in the third data group */
    public static int objects3Count;

    /** id table for the third data group */
    public static int[] objects3Data;
    /** third data group, handed over as sound data once loading is done */
    public static Object[] objects3;

    /** playback priority per sound; a playing sound is not interrupted by one with a lower value */
    public static int[] trackPriority;

    /** fill color of the title bar */
    public static int bgColor;
    public static int secondColor;

    /** timer mode, 0 = off */
    public static int modeId;
    /** time limit of the round in seconds */
    public static int modeTime;
    /** elapsed time in the current round in milliseconds */
    public static int elapsedMs;
    /** time the timer has been running in milliseconds */
    public static int musicTimer = 0;

    /** set while the countdown before a round runs */
    public static boolean countingDown;
    /** state of the banner animation */
    public static int fadeState = 0;
    /** type of the banner text (1 = rank message) */
    public static int bannerType = 0;
    /** current horizontal slide offset of the banner icon */
    public static int slideX = 81;
    /** current vertical slide offset of the banner */
    public static int slideY = 65;
    /** the text displayed in the banner */
    public static String bannerText;
    /** frame of the banner icon */
    public static int bannerIcon;
    /** scroll offset of the banner text */
    public static int bannerScroll;
    /** cursor mode: 0 = skip positions missing from cursorMask, bit 0 = wrap around, bit 1 = two columns */
    public static int cursorMode;
    /** number of cursor positions */
    public static int cursorCount;
    /** current cursor index */
    public static int cursorPos;
    /** previous cursor index */
    public static int cursorPrev;
    /** bitmask of cursor positions that are selectable */
    public static int cursorMask;
    /** accumulated level change of the round, in tenths */
    public static int drift;
    /** level at the start of the round */
    public static byte baseValue;
    /** minimum allowed level for this round */
    public static byte lowerBound;
    /** maximum allowed level for this round */
    public static byte upperBound;
    /** current level (0-99) */
    public static byte currentValue;
    /** lower limit of the target window at level 0 */
    public static int bandLowStart;
    /** lower limit of the target window at level 100 */
    public static int bandLowEnd;
    /** upper limit of the target window at level 0 */
    public static int bandHighStart;
    /** upper limit of the target window at level 100 */
    public static int bandHighEnd;
    /** lower limit of the target window at the current level */
    public static int lowLimit;
    /** upper limit of the target window at the current level */
    public static int highLimit;
    /** time since the question was asked in milliseconds, -1 when idle */
    public static int answerTime;
    /** number of consecutive correct inputs */
    public static int streak;
    /** result of the last correct input: 1 = below the target window, -1 = above it, 0 = inside */
    public static int trend;
    /** level changes used outside mode 0, per third of the level range */
    public static int[] gainTable = new int[3];
    /** speed score per input at level 0 */
    public static int gainBase;
    /** speed score per input at level 100 */
    public static int gainTop;
    /** current day of the month */
    public static int dayOfMonth;
    /** current year */
    public static int yearValue;
    /** current month (0-11) */
    public static int monthValue;
    /** current hour (0-11) */
    public static int hourValue;
    /** 0 = AM, 1 = PM */
    public static int amPmValue;
    /** generic loop counter */
    public static int loopI = 0;
    /** generic loop counter */
    public static int loopJ = 0;
    /** scratch value used during board generation */
    public static int randIdx = 0;
    /** temp for swapping shuffle[] values */
    public static int swapTmp = 0;
    /** index of the chosen board */
    public static int boardId = 0;
    /** shuffled list of color indices used when rearranging a board */
    public static int[] shuffle = {0, 1, 2, 3, 4};
    /**
     * per level range: first level, board group, base chance of a plain transform,
     * decrease of that chance per level
     */
    public static int[][] levelTable = {{1, 0, 50, 3}, {11, 1, 42, 3}, {26, 2, 36, 2}, {41, 3, 30, 2},
            {56, 4, 24, 2}, {71, 5, 18, 2}, {86, 6, 10, 1}, {101, 6, 0, 0}};
    /** index into levelTable */
    public static int tableIdx = 0;

    /** right soft key icon (-1..-4 select the icon) */
    public static int rightSoftKey;
    /** left soft key icon (-1..-4 select the icon) */
    public static int leftSoftKey;
    /** soft key pressed in the current frame (0 = none, 1 = right, 2 = left) */
    public static int softKey;
    /** saved settings and progress */
    public static byte[] saveData = new byte[488];
    /** remaining countdown time in milliseconds */
    public static int countdownMs;
    /** time spent waiting in waitOrKey */
    public static int waitTime;
    /** set while waitOrKey waits */
    public static boolean waiting;
    /** countdown step reached */
    public static int countdownStage;
    /** selected option, -1 to start from the middle */
    public static int menuSelection;
    /** read cursor into the loaded binary blob */
    public static int dataPos = 0;
    /** string index of the summary text */
    public static int summaryTextId;
    /** scroll offset of the summary text */
    public static int summaryScroll;
    /** bit 0 = running, bit 1 = hidden */
    public static int stateFlags;
    /**
     * Twenty bytes that parseData reads directly after the header blocks and before the board
     * tables.
     */
    public static byte[] boardIndex;
    /** start index of each board group in boardTables */
    public static byte[] roundOffsets;
    /** all board tables */
    public static byte[][] boardTables;
    /** the number of frames that have been rendered */
    public static int frameCount;
    /** index of the current entry in sceneQueue */
    public static int sceneHead;
    /** index behind the last entry in sceneQueue */
    public static int sceneTail;
    /** current date string */
    static String dateText;
    /** the current graphics context */
    public static Graphics graphics;
    /** time of the previous frame */
    public static long prevFrameTime;
    /** time of the current frame */
    public static long lastFrameTime;
    /** difference between last frame & this frame */
    public static long frameDelta;
    /** number of queued entries */
    public static int sceneCount;
    /** set when the current entry is finished */
    public static boolean sceneDone;
    /** set when the current entry has to be initialised */
    public static boolean needsSetup;
    /** ring buffer of scene ids */
    public static int[] sceneQueue;
    /** set when an entry was pushed in front of the current one */
    public static boolean scenePushed;
    /** set to clear the slot of the finished entry instead of initialising the next */
    public static boolean releaseFlag;
    public static int spareAl;
    /** keys pressed since the previous frame */
    public static int pressedMask;
    /** keys released since the previous frame */
    public static int releasedMask;
    /** last key pressed, or -1 if it has been released */
    public static int lastKey;
    /** number of frames the last key has been held */
    public static int repeatCount;
    /** keys pressed in the current frame */
    public static int keysDown;
    /** held key, reported after the repeat delay */
    public static int keysRepeat;
    /** volume setting for sound effects */
    public static int volumeSetting;
    /**
     * Gates the pause scene. updateTick pushes scene 26 on the left soft key while this is
     * positive, and hideNotify only while it is above 1. updateTimer's two-minute check is skipped
     * when it equals 1.
     */
    public static int hintCount;
    /**
     * Set by showResult to its win or lose argument.
     */
    public static int stage;
    /** game mode; 0 uses the saved levels */
    public static int playMode;
    /**
     * Selects the game. It indexes the save bytes from 391, bestScores, the game name strings from
     * 47 and the description strings. initGame starts it at 5.
     */
    public static int levelIndex;
    /**
     * Picks one of three entries per game in the string blocks indexed by levelIndex * 3, such as
     * the subtitle and the description drawn by drawMenuPage.
     */
    public static int subIndex;
    /**
     * Outside playMode 0, fixes the level range of a round to one third of 0-99; see initRound.
     */
    public static int bucket;
    public static int spareAz;
    /** latest speed score per game */
    public static int[] bestScores = new int[4];
    /** overall level of the current save record, shown in the main menu */
    public static int bestScore;
    /** correct inputs in this round */
    public static int rightAnswers;
    /** wrong inputs in this round */
    public static int wrongAnswers;
    /** speed score of the round */
    public static int roundScore;
    /** rank from the speed score (0 = best) */
    public static int rankIndex;
    public static boolean showGreeting = true;
    /** id of the loaded sound, or -1 if none */
    private static int currentTrack = -1;
    /** current sound player */
    private static Player player;
    /** sound data by id */
    static Object[] trackData;
    /** set when playback was paused */
    private static boolean musicPaused = false;
    /** random instance */
    public static Random random = new Random();
    /** input stream currently having data read for the current resource */
    public static InputStream resourceStream;
    /**
     * id of the file the current input stream is for, allows reusing the stream
     * for consecutive ids that are in the same file
     */
    public static int currentResourceId;
    /**
     * while loading, keeps track of where the input stream is, as it cannot be
     * arbitrarily seeked to
     */
    public static int resourceOffset;
    /** whether sound is enabled */
    public static boolean soundEnabled = true;
    /** base path to use when loading resource files */
    public static String resourcePrefix = "/BRBO/";
    /**
     * Read from the music setting at the start of run and floored at 0.
     */
    static byte musicVolume = 0;
    /**
     * Image that drawLock caches on first use. It is set back to null when loading or drawing
     * fails, so the next call tries again.
     */
    static Image lockImage = null;
    /**
     * Number of showNotify calls in a row that each came within two seconds of the previous one. A
     * longer gap resets it.
     */
    static int showCount = 0;
    /**
     * Time of the last showNotify call, from System.currentTimeMillis.
     */
    static long lastShowTime = 0;
    /**
     * Set by showNotify after more than two quick shows in a row. While it is set, playSound plays
     * nothing.
     */
    static boolean rapidShow = false;

    /**
     * Maps a resource id to the index of the file holding it; ids with the same index live in one
     * file, which loadResource uses to decide whether its open stream can be kept. Ids 1 to 12,
     * for example, all map to file 1. Any id outside 0-64 gives -1.
     */
    private static int spriteFile(int resId) {
        switch (resId) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 1;
            case 3:
                return 1;
            case 4:
                return 1;
            case 5:
                return 1;
            case 6:
                return 1;
            case 7:
                return 1;
            case 8:
                return 1;
            case 9:
                return 1;
            case 10:
                return 1;
            case 11:
                return 1;
            case 12:
                return 1;
            case 13:
                return 2;
            case 14:
                return 2;
            case 15:
                return 2;
            case 16:
                return 3;
            case 17:
                return 3;
            case 18:
                return 3;
            case 19:
                return 3;
            case 20:
                return 3;
            case 21:
                return 3;
            case 22:
                return 3;
            case 23:
                return 4;
            case 24:
                return 5;
            case 25:
                return 6;
            case 26:
                return 6;
            case 27:
                return 7;
            case 28:
                return 7;
            case 29:
                return 8;
            case 30:
                return 9;
            case 31:
                return 10;
            case 32:
                return 11;
            case 33:
                return 12;
            case 34:
                return 13;
            case 35:
                return 14;
            case 36:
                return 15;
            case 37:
                return 16;
            case 38:
                return 16;
            case 39:
                return 17;
            case 40:
                return 18;
            case 41:
                return 19;
            case 42:
                return 19;
            case 43:
                return 19;
            case 44:
                return 19;
            case 45:
                return 19;
            case 46:
                return 19;
            case 47:
                return 19;
            case 48:
                return 19;
            case 49:
                return 19;
            case 50:
                return 19;
            case 51:
                return 19;
            case 52:
                return 19;
            case 53:
                return 19;
            case 54:
                return 19;
            case 55:
                return 19;
            case 56:
                return 19;
            case 57:
                return 19;
            case 58:
                return 19;
            case 59:
                return 19;
            case 60:
                return 19;
            case 61:
                return 19;
            case 62:
                return 19;
            case 63:
                return 19;
            case 64:
                return 19;
        }
        return -1;
    }

    /**
     * Gives the file name that loadResource appends to resourcePrefix. It must agree with
     * spriteFile for every id. Unknown ids give an empty name.
     */
    private static String spriteName(int resId) {
        switch (resId) {
            case 0:
                return "SPRITES_GAMELOFT";
            case 1:
                return "SPRITES_COMMON";
            case 2:
                return "SPRITES_COMMON";
            case 3:
                return "SPRITES_COMMON";
            case 4:
                return "SPRITES_COMMON";
            case 5:
                return "SPRITES_COMMON";
            case 6:
                return "SPRITES_COMMON";
            case 7:
                return "SPRITES_COMMON";
            case 8:
                return "SPRITES_COMMON";
            case 9:
                return "SPRITES_COMMON";
            case 10:
                return "SPRITES_COMMON";
            case 11:
                return "SPRITES_COMMON";
            case 12:
                return "SPRITES_COMMON";
            case 13:
                return "SPRITES_BG";
            case 14:
                return "SPRITES_BG";
            case 15:
                return "SPRITES_BG";
            case 16:
                return "SPRITES_MENU";
            case 17:
                return "SPRITES_MENU";
            case 18:
                return "SPRITES_MENU";
            case 19:
                return "SPRITES_MENU";
            case 20:
                return "SPRITES_MENU";
            case 21:
                return "SPRITES_MENU";
            case 22:
                return "SPRITES_MENU";
            case 23:
                return "SPRITES_CLOCK";
            case 24:
                return "SPRITES_TILES";
            case 25:
                return "SPRITES_LEASTGREATEST";
            case 26:
                return "SPRITES_LEASTGREATEST";
            case 27:
                return "SPRITES_HOCUSPOCUS";
            case 28:
                return "SPRITES_HOCUSPOCUS";
            case 29:
                return "SPRITES_BALANCE";
            case 30:
                return "SPRITES_TRAVELLING";
            case 31:
                return "SPRITES_MYSTERY";
            case 32:
                return "SPRITES_SHAPE_REFLECTION";
            case 33:
                return "SPRITES_ORDER";
            case 34:
                return "SPRITES_PRINT_PRESS";
            case 35:
                return "STRINGS";
            case 36:
                return "SPRITES_INTRO";
            case 37:
                return "SPRITES_GRADE";
            case 38:
                return "SPRITES_GRADE";
            case 39:
                return "BALANCEDB";
            case 40:
                return "COMMON_DATA";
            case 41:
                return "COMMON_GAMESOUNDS";
            case 42:
                return "COMMON_GAMESOUNDS";
            case 43:
                return "COMMON_GAMESOUNDS";
            case 44:
                return "COMMON_GAMESOUNDS";
            case 45:
                return "COMMON_GAMESOUNDS";
            case 46:
                return "COMMON_GAMESOUNDS";
            case 47:
                return "COMMON_GAMESOUNDS";
            case 48:
                return "COMMON_GAMESOUNDS";
            case 49:
                return "COMMON_GAMESOUNDS";
            case 50:
                return "COMMON_GAMESOUNDS";
            case 51:
                return "COMMON_GAMESOUNDS";
            case 52:
                return "COMMON_GAMESOUNDS";
            case 53:
                return "COMMON_GAMESOUNDS";
            case 54:
                return "COMMON_GAMESOUNDS";
            case 55:
                return "COMMON_GAMESOUNDS";
            case 56:
                return "COMMON_GAMESOUNDS";
            case 57:
                return "COMMON_GAMESOUNDS";
            case 58:
                return "COMMON_GAMESOUNDS";
            case 59:
                return "COMMON_GAMESOUNDS";
            case 60:
                return "COMMON_GAMESOUNDS";
            case 61:
                return "COMMON_GAMESOUNDS";
            case 62:
                return "COMMON_GAMESOUNDS";
            case 63:
                return "COMMON_GAMESOUNDS";
            case 64:
                return "COMMON_GAMESOUNDS";
        }
        return "";
    }

    /**
     * Byte length of each resource, which loadResource reads in full with readFully. For example,
     * id 2 is 7022 bytes long.
     */
    private static int spriteSize(int resId) {
        switch (resId) {
            case 0:
                return 16605;
            case 1:
                return 15267;
            case 2:
                return 7022;
            case 3:
                return 9975;
            case 4:
                return 8787;
            case 5:
                return 3608;
            case 6:
                return 235;
            case 7:
                return 5213;
            case 8:
                return 2582;
            case 9:
                return 9024;
            case 10:
                return 524;
            case 11:
                return 310;
            case 12:
                return 1002;
            case 13:
                return 29115;
            case 14:
                return 3242;
            case 15:
                return 644;
            case 16:
                return 17787;
            case 17:
                return 1158;
            case 18:
                return 465;
            case 19:
                return 9134;
            case 20:
                return 1196;
            case 21:
                return 1916;
            case 22:
                return 276;
            case 23:
                return 6183;
            case 24:
                return 35878;
            case 25:
                return 420;
            case 26:
                return 8988;
            case 27:
                return 1187;
            case 28:
                return 9000;
            case 29:
                return 20119;
            case 30:
                return 9503;
            case 31:
                return 10279;
            case 32:
                return 1353;
            case 33:
                return 18496;
            case 34:
                return 20320;
            case 35:
                return 12240;
            case 36:
                return 52597;
            case 37:
                return 4529;
            case 38:
                return 5387;
            case 39:
                return 778;
            case 40:
                return 1710;
            case 41:
                return 849;
            case 42:
                return 605;
            case 43:
                return 336;
            case 44:
                return 141;
            case 45:
                return 242;
            case 46:
                return 177;
            case 47:
                return 184;
            case 48:
                return 205;
            case 49:
                return 179;
            case 50:
                return 2532;
            case 51:
                return 292;
            case 52:
                return 339;
            case 53:
                return 397;
            case 54:
                return 219;
            case 55:
                return 219;
            case 56:
                return 243;
            case 57:
                return 1196;
            case 58:
                return 1916;
            case 59:
                return 266;
            case 60:
                return 260;
            case 61:
                return 240;
            case 62:
                return 297;
            case 63:
                return 697;
            case 64:
                return 276;
        }
        return -1;
    }

    /**
     * Byte offset of each resource within its file. Within one file the offsets chain: id 1 starts
     * at 0 and is 15267 bytes long, so id 2 starts at 15267, and after its 7022 bytes id 3 starts
     * at 22289. loadResource can only skip forward to these offsets.
     */
    private static int spriteOffset(int resId) {
        switch (resId) {
            case 0:
                return 0;
            case 1:
                return 0;
            case 2:
                return 15267;
            case 3:
                return 22289;
            case 4:
                return 32264;
            case 5:
                return 41051;
            case 6:
                return 44659;
            case 7:
                return 44894;
            case 8:
                return 50107;
            case 9:
                return 52689;
            case 10:
                return 61713;
            case 11:
                return 62237;
            case 12:
                return 62547;
            case 13:
                return 0;
            case 14:
                return 29115;
            case 15:
                return 32357;
            case 16:
                return 0;
            case 17:
                return 17787;
            case 18:
                return 18945;
            case 19:
                return 19410;
            case 20:
                return 28544;
            case 21:
                return 29740;
            case 22:
                return 31656;
            case 23:
                return 0;
            case 24:
                return 0;
            case 25:
                return 0;
            case 26:
                return 420;
            case 27:
                return 0;
            case 28:
                return 1187;
            case 29:
                return 0;
            case 30:
                return 0;
            case 31:
                return 0;
            case 32:
                return 0;
            case 33:
                return 0;
            case 34:
                return 0;
            case 35:
                return 0;
            case 36:
                return 0;
            case 37:
                return 0;
            case 38:
                return 4529;
            case 39:
                return 0;
            case 40:
                return 0;
            case 41:
                return 0;
            case 42:
                return 849;
            case 43:
                return 1454;
            case 44:
                return 1790;
            case 45:
                return 1931;
            case 46:
                return 2173;
            case 47:
                return 2350;
            case 48:
                return 2534;
            case 49:
                return 2739;
            case 50:
                return 2918;
            case 51:
                return 5450;
            case 52:
                return 5742;
            case 53:
                return 6081;
            case 54:
                return 6478;
            case 55:
                return 6697;
            case 56:
                return 6916;
            case 57:
                return 7159;
            case 58:
                return 8355;
            case 59:
                return 10271;
            case 60:
                return 10537;
            case 61:
                return 10797;
            case 62:
                return 11037;
            case 63:
                return 11334;
            case 64:
                return 12031;
        }
        return -1;
    }

    /** reset everything and prepare reloading */
    public static void reset() {
        // Drops the cached data of each third-group sprite before dropping the array itself. The
        // null check covers a reset before that group was ever loaded.
        for (int i = 0; sprites3 != null && i < sprites3.length; i++) {
            if (sprites3[i] != null) {
                sprites3[i].cache = null;
            }
        }
        sprites3 = null;
        sprites3Data = null;
        objects2 = null;
        objects2Data = null;
        // Music is stopped and released, which also clears trackData, before the sound group is
        // dropped, so no player keeps running on data that is going away.
        clearCaches();
        stopMusic();
        releaseMusic();
        objects3Count = 0;
        objects3 = null;
        trackPriority = null;
        Sprite.clearAll();
        // All counts return to zero. Callers then set the counts and id tables for the next load,
        // which loadNextChunk reads on its first call. If every count stays zero, that first call
        // finishes at once: loadTotal becomes 0, loadIndex rises to 1 and finishLoad runs.
        loadIndex = 0;
        sprites1Count = 0;
        sprites2Count = 0;
        sprites3Count = 0;
        objects1Count = 0;
        objects2Count = 0;
        objects3Count = 0;
        // Turns on the progress display in drawProgress.
        loaded = true;
    }

    /** clear the given caches */
    private static void clearCaches() {
        state = null;
        timeBuffer = null;
        texts = null;
    }

    /**
     * Performs one item of resource setup/loading. Call enough times and the
     * game will be set up and reloaded.
     *
     * @return true once all queued assets are loaded
     */
    public static boolean loadNextChunk() {
        // Each call handles one index of a single combined sequence: sprites1, sprites2 and
        // sprites3 first, then objects1, objects2 and objects3. For example, with 2, 3 and 0
        // sprites, index 3 is entry 1 of sprites2 and index 5 is the first data slot.
        if (loadIndex >= 0) {
            // The first call sizes every non-empty group and computes loadTotal. Groups with a
            // zero count keep whatever array they held before.
            if (loadIndex == 0) {
                loadTotal = sprites1Count + sprites2Count + sprites3Count + objects1Count + objects2Count
                        + objects3Count;
                if (sprites1Count > 0) {
                    sprites1 = new Sprite[sprites1Count];
                }
                if (sprites2Count > 0) {
                    sprites2 = new Sprite[sprites2Count];
                }
                if (sprites3Count > 0) {
                    sprites3 = new Sprite[sprites3Count];
                }
                if (objects1Count > 0) {
                    objects1 = new Object[objects1Count];
                }
                if (objects2Count > 0) {
                    objects2 = new Object[objects2Count];
                }
                if (objects3Count > 0) {
                    objects3 = new Object[objects3Count];
                }
            }
            // True only for the last asset of the whole sequence. It is passed on to loadResource.
            boolean isLast = loadIndex == loadTotal - 1;
            if (loadIndex < sprites1Count + sprites2Count + sprites3Count) {
                int localIndex;
                int[] dataArr;
                Sprite[] spriteArr;
                if (loadIndex < sprites1Count) {
                    localIndex = loadIndex;
                    dataArr = sprites1Data;
                    spriteArr = sprites1;
                } else if (loadIndex < sprites1Count + sprites2Count) {
                    localIndex = loadIndex - sprites1Count;
                    dataArr = sprites2Data;
                    spriteArr = sprites2;
                } else {
                    localIndex = loadIndex - sprites1Count - sprites2Count;
                    dataArr = sprites3Data;
                    spriteArr = sprites3;
                }
                int code;
                // Sprite id tables hold two ints per entry: the resource id and the argument for
                // buildImages. A negative resource id leaves the slot null.
                if ((code = dataArr[localIndex << 1]) >= 0) {
                    spriteArr[localIndex] = new Sprite(loadResource(code, isLast), 0);
                    // Resource ids 2, 3 and 4 pass true as the second buildImages argument; every
                    // other id passes false.
                    if (code == 3 || code == 4 || code == 2) {
                        spriteArr[localIndex].buildImages(dataArr[(localIndex << 1) + 1], true);
                    } else {
                        spriteArr[localIndex].buildImages(dataArr[(localIndex << 1) + 1], false);
                    }
                }
                // Runs once, right after the last sprite of all three groups has been built.
                if (loadIndex == sprites1Count + sprites2Count + sprites3Count - 1) {
                    Sprite.initAll();
                }
            } else if (loadIndex < loadTotal) {
                int slot;
                int local;
                int[] dataArr;
                Object[] store;
                // slot counts only data slots. It picks the group the same way the sprite branch
                // does, by comparing against cumulative counts.
                if ((slot = loadIndex - sprites1Count - sprites2Count - sprites3Count) < objects1Count) {
                    local = slot;
                    dataArr = objects1Data;
                    store = objects1;
                } else if (slot < objects1Count + objects2Count) {
                    local = slot - objects1Count;
                    dataArr = objects2Data;
                    store = objects2;
                } else {
                    local = slot - objects1Count - objects2Count;
                    dataArr = objects3Data;
                    store = objects3;
                }
                // Data id tables hold one resource id per slot, not pairs.
                int value = dataArr[local];
                // Slot 0 of the first data group becomes the string table. readCount gives the
                // entry count, and readString decodes each entry from the same bytes.
                if (slot < objects1Count && local == 0) {
                    byte[] bytes;
                    int count;
                    strings = new String[count = readCount(bytes = loadResource(value, isLast))];
                    for (int i = 0; i < count; i++) {
                        strings[i] = readString(bytes, i);
                    }
                } else if (slot < objects1Count && local == 1) {
                    byte[] bytes;
                    int length;
                    // Slot 1 becomes layout, one value per byte pair, big-endian: bytes 0x01 and
                    // 0x2C give 300. The halved length drops an odd trailing byte.
                    layout = new int[(length = (bytes = loadResource(value, isLast)).length) >> 1];
                    for (int i = 0; i < length; i += 2) {
                        layout[i >> 1] = ((bytes[i] & 0xFF) << 8) + (bytes[i + 1] & 0xFF);
                    }
                } else if (slot < objects1Count && local == 2) {
                    // Slot 2 holds the board data, which parseData takes apart instead of storing.
                    parseData(loadResource(value, true));
                } else {
                    // Every other slot is kept as raw bytes in its own group.
                    store[local] = loadResource(value, isLast);
                }
            }
        }
        // The index advances even for skipped sprite slots, so drawProgress keeps counting them
        // toward the total.
        loadIndex++;
        // When the last index is done, finishLoad hands objects3 over as sound data.
        if (loadIndex >= loadTotal) {
            finishLoad();
            return true;
        }
        return false;
    }

    /**
     * Draw the progress bar with the given current progress percentage.
     *
     * @param graphics the surface to draw onto.
     * @param percent  the current progress percentage
     */
    private static void drawProgressFrame(Graphics graphics, int percent) {
        // Repaints the whole 240x320 screen, so nothing from the previous frame remains.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16750848);
        // Draws a band from y 136 to 222 with dark lines just inside its top and bottom edges.
        graphics.fillRect(0, 136, 240, 87);
        graphics.setColor(0);
        graphics.drawLine(0, 137, 240, 137);
        graphics.drawLine(0, 221, 240, 221);
        // Every sprite and string is checked for null because this draws while the groups are
        // still loading.
        if (sprites1 != null) {
            if (sprites1[0] != null) {
                sprites1[0].draw(graphics, 0, 120, 160, 0, 0, 0);
                // Frame 0 is the empty gauge and frame 3 + percent / 10 draws the fill over it, so
                // 57% draws frame 8 and 100% frame 13.
                sprites1[0].draw(graphics, 3 + percent / 10, 120, 160, 0, 0, 0);
            }
            if (sprites1[1] != null) {
                sprites1[1].palette = 1;
                sprites1[1].drawText(graphics, "" + percent + "%", 120, 160, 17);
            }
            // The caption appears only once the string table has been decoded.
            if (sprites1[1] != null && strings != null && strings[153] != null) {
                sprites1[1].palette = 1;
                sprites1[1].drawText(graphics, strings[153], 120, 216, 3);
            }
        }
    }

    /** Draw the progress bar with the current progress percentage. */
    public static void drawProgress(Graphics graphics) {
        if (loaded) {
            int total;
            // loadTotal is 0 until the first loadNextChunk call computes it, so loadIndex + 4 is
            // used as the total, which gives 0% at index 0.
            if ((total = loadTotal) <= 0) {
                total = loadIndex + 4;
            }
            int percent;
            // Integer percentage capped at 100; index 7 of 20 gives 35.
            if ((percent = loadIndex * 100 / total) > 100) {
                percent = 100;
            }
            drawProgressFrame(graphics, percent);
        }
    }

    /**
     * Draws the scene background and the title bar.
     *
     * @param title the title text
     */
    public static void drawStatus(Graphics graphics, String title) {
        // offset is the width of the left panel and stays 0 unless the panel is drawn.
        int offset = 0;
        sprites1[3].palette = 0;
        sprites1[1].palette = 0;
        sprites2[0].draw(graphics, 0, 120, 160, 0, 0, 0);
        // The panel appears during round scenes (id 14 and up) and when the next queued scene is
        // the pause scene 26. The index wraps at 32, the queue size. The assignment inside the
        // call sets offset to 40.
        if (sceneQueue[sceneHead] >= 14 || sceneQueue[(sceneHead + 1) % 32] == 26) {
            sprites2[2].drawFrame(graphics, 2, offset = 40, 0, 0);
        }
        // Fills a 28-high block over the panel and a 16-high bar across the rest of the top. With
        // offset 0 the first fill has no width.
        graphics.setColor(bgColor);
        graphics.fillRect(0, 0, offset, 28);
        graphics.fillRect(offset, 0, 240 - offset, 16);
        if (sceneQueue[sceneHead] >= 14 || sceneQueue[(sceneHead + 1) % 32] == 26) {
            // The panel caption is centered over the panel at x 20.
            sprites1[1].drawText(graphics, strings[72], offset >> 1, -1, 17);
        }
        int textAnchor = 0;
        int textX = offset + 10;
        // Without the panel the title is centered at x 120 with anchor 1. With the panel it is
        // left-anchored 10 pixels right of it.
        if (sceneQueue[sceneHead] < 14 && sceneQueue[(sceneHead + 1) % 32] != 26) {
            textAnchor = 1;
            textX = 120;
        }
        sprites1[3].drawText(graphics, title, textX, 2, textAnchor);
    }

    /** Draws a sprite frame, shifted by (dx, dy) on frames where frameCount matches frameMask. */
    public static void drawSprite(Sprite sprite, int frame, int x, int y, int dx, int dy,
                                  int frameMask) {
        // frameMask selects the frames that shift. With mask 1 the sprite moves on every odd frame
        // and so jitters. No shift happens while waitOrKey is waiting.
        if ((frameCount & frameMask) != 0 && !waiting) {
            sprite.draw(graphics, frame, x + dx, y + dy, 0, 0, 0);
            return;
        }
        sprite.draw(graphics, frame, x, y, 0, 0, 0);
    }

    /**
     * Draws the result marker of the last input and, if it was right, a box with
     * the trend and streak messages.
     */
    public static void drawOverlay(boolean right) {
        graphics.setClip(0, 0, 240, 320);
        int targetX = 120;
        int targetY = 160;
        // Sets the marker position for the current scene. Scene 14 lowers it to y 223, and 15 and
        // 25 to y 253. Scene 17 moves it to x 190 and falls through to take scene 21's y of 68.
        // All other scenes keep the screen center.
        switch (sceneQueue[sceneHead]) {
            case 14:
                targetY = 223;
                break;
            case 15:
            case 25:
                targetY = 253;
                break;
            case 17:
                targetX = 190;
                // FALLTHROUGH
            case 21:
                targetY = 68;
                break;
            default:
                break;
        }
        if (right) {
            // Frame 1 marks a right input and frame 0 in the other branch a wrong one; both sit 19
            // pixels above the target point.
            sprites1[4].draw(graphics, 1, targetX, targetY - 19, 0, 0, 0);
            int pace = trend;
            int inRow;
            // The streak line appears only on every fifth right input in a row: a streak of 10
            // shows it, 11 does not.
            int bonus = (inRow = streak) > 0 && inRow % 5 == 0 ? 1 : 0;
            int numLines = 0;
            if (pace != 0) {
                numLines++;
            }
            if (bonus != 0) {
                numLines++;
            }
            // The white box grows 8 pixels per line and spans 100 pixels starting 50 left of
            // targetX. Trend 0 adds no line, so a plain right answer outside a streak milestone
            // draws no box.
            if (numLines > 0) {
                graphics.setColor(16777215);
                ++targetY;
                graphics.fillRect(targetX - 40 - 8 - 2, targetY, 100, numLines * 8 + 1);
                graphics.setColor(0);
                graphics.drawRect(targetX - 40 - 8 - 2, targetY, 99, numLines * 8 + 1);
                sprites1[1].palette = 1;
                ++targetY;
                // Trend -1 uses strings[126] and trend 1 uses strings[125], matching how
                // applyInput sets trend for slow and fast answers.
                if (pace == -1) {
                    sprites1[1].drawText(graphics, strings[126], targetX, targetY, 17);
                    targetY += 8;
                } else if (pace == 1) {
                    sprites1[1].drawText(graphics, strings[125], targetX, targetY, 17);
                    targetY += 8;
                }
                if (bonus != 0) {
                    // The line reads the streak count, a space and strings[127], for example "10 "
                    // followed by that text.
                    String status = "" + inRow;
                    status = status + " ";
                    status = status + strings[127];
                    sprites1[1].drawText(graphics, status, targetX, targetY, 17);
                }
            }
        } else {
            sprites1[4].draw(graphics, 0, targetX, targetY - 19, 0, 0, 0);
        }
    }

    /** Draws a message box in the center of the screen. */
    public static void drawTimeUp() {
        graphics.setClip(0, 0, 240, 320);
        sprites1[2].palette = 2;
        // The box is sized from Sprite.boxHalfWidth and boxHalfHeight, read right after setLabel
        // receives the same text, and is centered on the screen.
        sprites1[2].setLabel(strings[73]);
        graphics.setColor(16777215);
        graphics.fillRect(120 - Sprite.boxHalfWidth, 160 - Sprite.boxHalfHeight, Sprite.boxHalfWidth << 1,
                Sprite.boxHalfHeight << 1);
        graphics.setColor(0);
        graphics.drawRect(120 - Sprite.boxHalfWidth, 160 - Sprite.boxHalfHeight, (Sprite.boxHalfWidth << 1) - 1,
                (Sprite.boxHalfHeight << 1) - 1);
        sprites1[2].drawText(graphics, strings[73], 120, 160, 3);
        // -5 is outside the -1 to -4 range that drawSoftKeys draws, so both soft key icons
        // disappear.
        setSoftKeys(-5, -5);
    }

    /**
     * Calculate a color that changes periodically.
     *
     * @param c1 the color to start at
     * @param c2 the color to finish at
     * @return the current color
     */
    public static int blendColor(int c1, int c2) {
        int phase;
        // phase cycles from 0 to 127 every 1024 ms and is folded into a triangle that climbs to 64
        // and falls back, so the color moves back and forth smoothly instead of jumping.
        if ((phase = (int) ((System.currentTimeMillis() >> 3) % 128)) > 64) {
            phase = 128 - phase;
        }
        // Mixes each channel as (c1 * (128 - phase) + c2 * phase) >> 7. At phase 0 the result is
        // c1, and at phase 64 it is an even mix; red channels of 200 and 0, for example, give 100.
        return ((((c1 & 0xFF0000) >> 16) * (128 - phase) + ((c2 & 0xFF0000) >> 16) * phase >> 7) << 16)
                        | ((((c1 & 0xFF00) >> 8) * (128 - phase) + ((c2 & 0xFF00) >> 8) * phase >> 7) << 8)
                        | ((((c1 & 0xFF) >> 0) * (128 - phase) + ((c2 & 0xFF) >> 0) * phase >> 7) << 0);
    }

    /**
     * Draw the description of the selected game, scrolled up by the given offset.
     *
     * @param scroll the scroll offset of the description
     * @return whether more of the description lies below the box
     */
    private static boolean drawMenuPage(int scroll) {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 240, 320);
        graphics.setColor(16750848);
        // Draws a band from y 65 to 253 with a dark line just inside each edge.
        graphics.fillRect(0, 65, 240, 189);
        graphics.setColor(0);
        graphics.drawLine(0, 66, 240, 66);
        graphics.drawLine(0, 252, 240, 252);
        sprites1[1].palette = 0;
        // The blinking prompt uses palette 0 and the rest of the page uses palette 1.
        drawBlinking(sprites1[1], 120, 255, 17);
        sprites1[1].palette = 1;
        // The header joins strings[152] with the game name at 47 + levelIndex. Below it sits the
        // subtitle chosen by levelIndex * 3 + subIndex.
        sprites1[1].drawText(graphics, strings[152] + strings[47 + levelIndex], 120, 73, 17);
        sprites1[3].drawText(graphics, strings[levelIndex * 3 + subIndex + 0], 120, 89, 17);
        // Pages the description, taken from strings at 128 + levelIndex * 3 + subIndex, in a
        // 240x130 box. Callers keep advancing scroll while this reports that text remains below
        // the box.
        if (sprites1[1].drawPaged(graphics, strings[128 + levelIndex * 3 + subIndex],
                120, 173, 240, 130, scroll, true) > 0) {
            return true;
        }
        return false;
    }

    /**
     * Reset the timer with the specified mode and time limit.
     *
     * @param mode   timer mode, 0 = off
     * @param seconds time limit in seconds
     */
    public static void setMode(int mode, int seconds) {
        // elapsedMs restarts at 0, so the remaining seconds restart from the new limit.
        modeId = mode;
        modeTime = seconds;
        elapsedMs = 0;
    }

    /**
     * Update the timer and run any actions that need to be taken at various
     * remaining-time levels.
     *
     * @return if the time has run out
     */
    public static boolean updateTimer() {
        // Whole seconds left: with modeTime 60 and 45 500 ms elapsed, 15 remain.
        int remaining = modeTime - elapsedMs / 1000;
        switch (modeId) {
            // Only mode 1 runs the clock. Other modes return false without advancing it.
            case 1:
                // The warning sounds are requested every frame. playSound ignores a request for
                // the track already playing, and its priority table decides against other tracks.
                if (remaining <= 5) {
                    playSound(0);
                } else if (remaining <= 15) {
                    playSound(1);
                }
                // The clock does not advance while the pre-round countdown runs.
                if (!countingDown) {
                    elapsedMs = (int) (elapsedMs + frameDelta);
                    // On the first counted tick, saveSetting decrements the value GameSettings
                    // keeps for the music setting.
                    if (musicTimer == 0) {
                        saveSetting(Scenes.MUSIC_SCENE);
                    }
                    musicTimer = (int) (musicTimer + frameDelta);
                    // After 120 500 ms of counted time, bit 0 of stateFlags is cleared, unless
                    // hintCount is 1. That ends the frame loop in run, which then destroys the
                    // application.
                    if (musicTimer - 500 >= 120000 && hintCount != 1 && hintCount != 1) {
                        stateFlags &= -2;
                    }
                }
                // Time runs out only once elapsed time passes the limit, so 60 s ends at 60 001
                // ms. Sound 2 is requested at that moment.
                if (elapsedMs > modeTime * 1000) {
                    playSound(2);
                    return true;
                }
                break;
            default:
                break;
        }

        return false;
    }

    /** Draw the state of the timer to the screen. */
    public static void drawTimer() {
        // Mode 0 draws nothing. Modes 1 to 3 draw two digits, although only mode 1 advances the
        // clock.
        switch (modeId) {
            case 0:
                return;
            case 1:
            case 2:
            case 3:
                int remaining;
                // Clamped at 0, so the frames after time runs out show 00.
                if ((remaining = modeTime - elapsedMs / 1000) < 0) {
                    remaining = 0;
                }
                boolean flash = false;
                // From 15 seconds down the digits switch to palette 2 and blink. They are hidden
                // whenever bit 9 of elapsedMs is clear, so they alternate every 512 ms.
                if (remaining <= 15) {
                    sprites1[2].palette = 2;
                    flash = (elapsedMs & 512) == 0;
                } else {
                    sprites1[2].palette = 3;
                }
                if (!flash) {
                    // Digit frames start at 16, so 42 seconds draws frames 20 and 18 at x 2 and x
                    // 20.
                    sprites1[2].draw(graphics, 16 + remaining / 10, 2, 6, 0, 0, 0);
                    sprites1[2].draw(graphics, 16 + remaining % 10, 20, 6, 0, 0, 0);
                }
                break;
            default:
        }
    }

    /**
     * Start the banner with the given text, or with a random rank message if
     * type is 1.
     *
     * @param type type of the banner text
     */
    public static void showBanner(int type, String text) {
        bannerType = type;

        bannerScroll = 0;
        Sprite.locked = false;

        if (bannerType == 1) {

            // Type 1 picks one of three messages for the current rank, starting at 107 + 3 *
            // rankIndex. Rank 4, for example, picks among strings 119, 120 and 121.
            bannerText = strings[107 + 3 * rankIndex + (random.nextInt() & 255) % 3];

            // Picks the icon frame: rank 0 gives 1, ranks 1 and 2 give 2, and higher ranks give
            // their own number, so rank 5 gives 5.
            if (rankIndex == 0) {
                bannerIcon = 1;
            } else if ((rankIndex == 1) || (rankIndex == 2)) {
                bannerIcon = 2;
            } else {
                bannerIcon = 3 + rankIndex - 3;
            }

        } else {
            bannerText = text;
            bannerIcon = 0;

        }
        // Only an idle banner is started. A banner already sliding or shown keeps its position and
        // simply shows the new text.
        switch (fadeState) {
            case 0:
                fadeState = 1;
                break;

        }
    }

    /** Reset the slide animation of the banner. */
    public static void resetFade() {
        slideX = 81;
        slideY = 65;
        fadeState = 0;
    }

    /** Animation step for the banner. */
    public static void stepFade() {

        // Each call halves one offset. First slideY goes from 65 down to 1 (65, 32, 16, 8, 4, 2,
        // 1), then slideX from 81 to 1. Each phase takes seven calls, counting the one that moves
        // to the next state. State 3 holds until resetFade.
        if (fadeState != 0) {

            switch (fadeState) {
                case 1:

                    if (slideY == 1) {
                        fadeState = 2;

                        return;
                    }

                    slideY >>= 1;
                    break;
                case 2:

                    if (slideX == 1) {
                        fadeState = 3;

                        return;
                    }

                    slideX >>= 1;
                    break;
                default:
            }

        }
    }

    /** Draw the state of the banner animation to the screen. */
    public static void drawFade() {

        if (fadeState != 0) {

            graphics.setColor(0);

            if (fadeState >= 1) {
                // The bar's top edge is at 320 - (65 - slideY): at 320, just off screen, when the
                // slide starts, and at 256 once slideY reaches 1.
                sprites2[1].draw(graphics, 1, 120, 320 - (65 - slideY), 0, 0, 0);
                graphics.drawLine(0, 320 - (65 - slideY), 240, 320 - (65 - slideY));
            }

            if (fadeState >= 2) {
                // From state 2 on, the icon slides in from x -80 to x 0 as slideX falls from 81 to
                // 1.
                sprites1[6].draw(graphics, bannerIcon, -80 + (81 - slideX), 256, 0, 0, 0);
                graphics.drawLine(0, 319, 240, 319);
            }

            graphics.drawLine(0, 320 - (65 - slideY), 240, 320 - (65 - slideY));

            // The text is drawn only in state 3, in a 133x63 box. bannerScroll grows by one per
            // frame while text remains below the box and restarts at 0 once it all fits, so long
            // texts cycle.
            if (fadeState == 3) {
                Sprite.locked = false;
                sprites1[1].palette = 1;

                if (sprites1[1].drawPaged(graphics, bannerText, 173, 288, 133, 63, bannerScroll,
                        true) > 0) {
                    bannerScroll++;

                } else {
                    bannerScroll = 0;

                }

            }

        }
    }

    /**
     * Set the cursor mode, the number of positions, the starting position and
     * the bitmask of selectable positions.
     */
    public static void setInput(int cursorMode, int cursorCount, int cursorPos, int selectable) {
        GameView.cursorMode = cursorMode;
        GameView.cursorCount = cursorCount;
        GameView.cursorPos = cursorPos;
        cursorMask = selectable;
    }

    /**
     * Update the cursor according to the pressed keys.
     *
     * @return true if the select key was pressed
     */
    public static boolean handleMenuInput() {

        // Key bits come from keyCodeToFlag. Backward steps use the 2 key or key code ±1, forward
        // steps the 8 key or ±2, sideways back the 4 key or ±3, sideways forward the 6 key or ±4,
        // and select the 5 key or ±5. Only fresh presses move the cursor; repeats only let the
        // block run.
        if ((keysDown | keysRepeat) != 0) {

            int lastCursor = cursorPos;
            // In mode 0 a backward step skips positions whose cursorMask bit is clear, and the
            // cursor stays put if no selectable position lies before it.
            if (((keysDown & 16384) != 0) || ((keysDown & 4) != 0)) {

                if (cursorMode == 0) {
                    do {
                        // decrease cursor, or reset & break if reached the end
                        if (--cursorPos < 0) {
                            cursorPos = lastCursor;
                            break;
                        }
                    } while ((1 << cursorPos & cursorMask) == 0); // check if cursor area isn't selectable
                } else {
                    cursorPos--;
                }

                // In two-column mode a vertical move steps two positions. The second step is left
                // out when leaving the last position toward the one it came from: with 5
                // positions, moving down from 3 clamps at 4, and moving up again returns to 3
                // rather than 2.
                if ((cursorMode & 2) != 0) {
                    if (lastCursor != cursorCount - 1 || cursorPrev != cursorPos) {
                        cursorPos--;
                    }
                }

            } else if (((keysDown & 131072) != 0) || ((keysDown & 256) != 0)) {

                // Forward steps mirror backward ones: mode 0 skips unselectable positions, and
                // two-column mode steps two at a time.
                if (cursorMode == 0) {
                    do {
                        // increase cursor, or reset & break if reached the end
                        if (++cursorPos >= cursorCount) {
                            cursorPos = lastCursor;
                            break;
                        }
                    } while ((1 << cursorPos & cursorMask) == 0); // check if cursor area isn't selectable
                } else {
                    cursorPos++;
                }

                if ((cursorMode & 2) != 0) {
                    cursorPos++;
                }

            } else if (((keysDown & 32768) != 0) || ((keysDown & 16) != 0)) {

                // In two-column mode, a sideways back step from the left column (even position)
                // moves only when bit 0 is set, and then wraps to the right column.
                if (((cursorMode & 2) != 0) && (cursorPos & 1) == 0) {

                    if ((cursorMode & 1) != 0) {
                        cursorPos++;
                    }

                } else if (cursorMode == 0) {
                    do {
                        // decrease cursor, or reset & break if reached the end
                        if (--cursorPos < 0) {
                            cursorPos = lastCursor;
                            break;
                        }
                    } while ((1 << cursorPos & cursorMask) == 0); // check if cursor area isn't selectable
                } else {
                    cursorPos--;
                }

            } else if (((keysDown & 65536) != 0) || ((keysDown & 64) != 0)) {

                // A sideways forward step wraps from the right column (odd position) only when bit
                // 0 is set. From the left column it moves right, except at position 4.
                if ((cursorMode & 2) != 0) {

                    if ((cursorPos & 1) != 0) {

                        if ((cursorMode & 1) != 0) {
                            cursorPos--;
                        }

                    } else if (cursorPos != 4) {
                        cursorPos++;
                    }

                } else if (cursorMode == 0) {
                    do {
                        // increase cursor, or reset & break if reached the end
                        if (++cursorPos >= cursorCount) {
                            cursorPos = lastCursor;
                            break;
                        }
                    } while ((1 << cursorPos & cursorMask) == 0); // check if cursor area isn't selectable
                } else {
                    cursorPos++;
                }

            } else if (((keysDown & 262144) != 0) || ((keysDown & 32) != 0)) {
                // Select returns at once, skipping the range check and the cursorPrev update.
                return true;
            }

            // Out-of-range results wrap when bit 0 is set and clamp otherwise: with 4 positions in
            // mode 1, stepping forward from 3 gives 0.
            if (cursorPos >= cursorCount) {

                if ((cursorMode & 1) == 0) {
                    cursorPos = cursorCount - 1;
                } else {
                    cursorPos = 0;
                }

            } else if (cursorPos < 0) {

                if ((cursorMode & 1) != 0) {
                    cursorPos = cursorCount - 1;
                } else {
                    cursorPos = 0;
                }

            }

            if (Scenes.inMenu) {

                Scenes.inMenu = false;
                Scenes.inMenu = true;
            }

            // cursorPrev records the position that was left. The two-column backward step compares
            // against it.
            if (lastCursor != cursorPos) {
                cursorPrev = lastCursor;

            }

        }
        return false;
    }

    /**
     * Picks a random tip text, sometimes one based on the time stored at save
     * offset 448 or on the hour of the day.
     *
     * @return the tip text
     */
    public static String getHintText() {
        // Six outcomes of equal chance. Results 0 to 3 give a general tip from strings 216-219: 2
        // returns it directly, and the others reach the same return at the end. Result 4 gives a
        // time-since message when possible, and 5 gives a time-of-day message.
        switch (randomRange(0, 5)) {
            case 0:
            case 1:
            case 3:
                break;
            case 2:
                return strings[randomRange(216, 219)];
            case 4:
                int hours;
                // Save offset 448 holds a little-endian time in seconds, 0 when unset. The message
                // needs more than one whole hour: 7300 seconds gives hours 2 and the message,
                // while 5000 seconds gives 1 and falls back to a general tip.
                if ((readSaveInt(448) != 0)
                        && ((hours = ((int) (System.currentTimeMillis() / 1000L)
                        - readSaveInt(448)) / 3600) > 1)) {
                    return strings[225] + hours + strings[226] + strings[228];
                }
                break;
            case 5:
                String hoursStr;
                // Chooses by the 12-hour clock from updateDate. AM hours before 6 and PM hour 11
                // use 231, other AM hours use 229 and other PM hours use 230.
                if (amPmValue == 0) {
                    hoursStr = strings[hourValue < 6 ? 231 : 229];
                } else {
                    hoursStr = strings[hourValue > 10 ? 231 : 230];
                }
                return hoursStr;
            default:
                return "";
        }
        return strings[randomRange(216, 219)];
    }

    /** Initialize the starting state for the current round. */
    public static void initRound() {
        elapsedMs = 0;
        countingDown = true;
        // Every round setting comes from this scene's layout record at base 3 + layout[1] +
        // layout[2] * (scene - 14). Fields 8 to 11 give the target window, 6 and 7 the speed score
        // range, and 3 to 5 the level changes for modes other than 0. applyInput reads fields 0 to
        // 2 itself.
        bandLowStart = layout[3 + layout[1] + layout[2] * (sceneQueue[sceneHead] - 14) + 8];
        bandLowEnd = layout[3 + layout[1] + layout[2] * (sceneQueue[sceneHead] - 14) + 9];
        bandHighStart = layout[3 + layout[1] + layout[2] * (sceneQueue[sceneHead] - 14) + 10];
        bandHighEnd = layout[3 + layout[1] + layout[2] * (sceneQueue[sceneHead] - 14) + 11];
        gainBase = layout[3 + layout[1] + layout[2] * (sceneQueue[sceneHead] - 14) + 6];
        gainTop = layout[3 + layout[1] + layout[2] * (sceneQueue[sceneHead] - 14) + 7];
        gainTable[0] = layout[3 + layout[1] + layout[2] * (sceneQueue[sceneHead] - 14) + 3];
        gainTable[1] = layout[3 + layout[1] + layout[2] * (sceneQueue[sceneHead] - 14) + 4];
        gainTable[2] = layout[3 + layout[1] + layout[2] * (sceneQueue[sceneHead] - 14) + 5];
        // Window limits are interpolated by level. With bandLowStart 800, bandLowEnd 400 and level
        // 50, lowLimit is 800 + 50 * -400 / 100 = 600. The level used is currentValue as it stands
        // when this runs.
        lowLimit = bandLowStart
                + (currentValue * (bandLowEnd - bandLowStart) / 100);
        highLimit = bandHighStart
                + (currentValue * (bandHighEnd - bandHighStart) / 100);
        drift = 0;
        answerTime = -1;
        streak = 0;
        rightAnswers = 0;
        wrongAnswers = 0;
        roundScore = 0;
        // Mode 0 starts five levels below a saved level. saveData[436] picks a record whose bytes
        // start at 391 + record * 5; with no record the base is -5, which is clamped to 0 below.
        // The range runs from base - 5 to base + 20, so a saved 30 gives base 25 and range 20 to
        // 45.
        if (playMode == 0) {
            baseValue = -5;
            if (saveData[436] > 0) {
                baseValue = (byte) (saveData[391 + saveData[436] * 5
                        + levelIndex] - 5);
            }
            lowerBound = (byte) (baseValue - 5);
            upperBound = (byte) (baseValue + 20);
        } else {
            baseValue = (byte) (bucket * 100 / 3);
            lowerBound = baseValue;
            upperBound = (byte) ((bucket + 1) * 100 / 3 - 1);
        }
        // Clamps keep the base and both bounds inside 0-99 before currentValue takes the base.
        if (baseValue < 0) {
            baseValue = 0;
        }
        if (lowerBound < 0) {
            lowerBound = 0;
        }
        if (upperBound >= 100) {
            upperBound = 99;
        }
        currentValue = baseValue;
        // Rank 5 is the lowest rank, the one rankFor gives a score of 0.
        rankIndex = 5;
        // 3999 is already below the first threshold in updateCountdown, so its first tick plays
        // the first beep at once.
        countdownMs = 3999;
        waitTime = 0;
        countdownStage = 0;
    }

    /**
     * Clamps to -127..100 before the byte cast so a large drift cannot wrap around, then clamps
     * into the round's bounds. For example, 130 becomes 100, and with upperBound 45 it ends at 45.
     */
    private static void setCurrentValue(int v) {
        if (v > 100) {
            v = 100;
        }
        if (v < -127) {
            v = -127;
        }
        currentValue = (byte) v;
        if (currentValue < lowerBound) {
            currentValue = lowerBound;
        } else if (currentValue > upperBound) {
            currentValue = upperBound;
        }
    }

    /**
     * Update the level, streak and speed score after an input.
     *
     * @param correct whether the input was right
     */
    public static void applyInput(boolean correct) {
        int delta;
        int speed;
        if (correct) {

            // The base change depends on which third of the range the level is in. Mode 0 reads
            // record fields 0 to 2, split at 33 and 66. Other modes use gainTable indexed by
            // currentValue / 34, which splits into 0-33, 34-67 and 68-99.
            if (playMode == 0) {

                if (currentValue <= 33) {
                    delta = layout[3
                            + layout[1]
                            + layout[2] * (sceneQueue[sceneHead] - 14)
                            + 0];
                } else if (currentValue <= 66) {
                    delta = layout[3
                            + layout[1]
                            + layout[2] * (sceneQueue[sceneHead] - 14)
                            + 1];
                } else {
                    delta = layout[3
                            + layout[1]
                            + layout[2] * (sceneQueue[sceneHead] - 14)
                            + 2];
                }

            } else {
                delta = gainTable[currentValue / 34];
            }

            int msgId = -1;

            // An answerTime below the window counts as fast: trend becomes 1, the change is scaled
            // by layout[3] percent and the score by layout[9] percent. When more than 15 seconds
            // remain, the music stops and sound 7 is queued.
            if (answerTime < lowLimit) {
                trend = 1;
                delta = layout[3] * delta / 100;
                speed = layout[9];
                if (modeTime - elapsedMs / 1000 > 15) {
                    GameView.stopMusic();
                    msgId = 7;
                }
            } else if (answerTime > highLimit) {
                // A slow answer, above the window, scales by layout[4] and layout[10] and queues
                // no sound.
                trend = -1;
                delta = layout[4] * delta / 100;
                speed = layout[10];
            } else {
                // Inside the window the change stays as it is, the score counts fully and sound 6
                // is queued.
                trend = 0;
                speed = 100;
                if (modeTime - elapsedMs / 1000 > 15) {
                    msgId = 6;
                }
            }

            // Streaks apply another percentage: layout[5] from 5 to 9 in a row, layout[6] from 10
            // to 14, and layout[7] from 15 on.
            if (++streak >= 5) {
                if (streak < 10) {
                    delta = layout[5] * delta / 100;
                } else if (streak < 15) {
                    delta = layout[6] * delta / 100;
                } else {
                    delta = layout[7] * delta / 100;
                }
            }

            // Every fifth answer in a row queues a streak sound: 5 gives 8, 10 gives 9, and 15 or
            // more give 10. It replaces any speed sound picked above.
            if ((modeTime - elapsedMs / 1000 > 15) && (streak % 5 == 0)) {
                if (modeTime - elapsedMs / 1000 > 15) {
                    msgId = 8 + (streak > 15 ? 2 : streak / 5 - 1);
                }
            }
            // Only one sound plays per answer, and none in the last 15 seconds, which leaves room
            // for the timer warnings.
            if (msgId >= 0) {
                playSound(msgId);
            }
            rightAnswers++;
            // The per-answer value runs from gainBase at level 0 to gainTop at level 100 and is
            // then scaled by the speed percentage. Base 20, top 60, level 50 and speed 100 give
            // 40.
            roundScore += (gainBase + (gainTop - gainBase) * currentValue / 100)
                    * speed / 100;
        } else {
            // A wrong answer takes the same base change negated, without speed or streak scaling.
            if (playMode == 0) {
                if (currentValue <= 33) {
                    delta = -layout[3 + layout[1] + layout[2]
                            * (sceneQueue[sceneHead] - 14) + 0];
                } else if (currentValue <= 66) {
                    delta = -layout[3 + layout[1] + layout[2]
                            * (sceneQueue[sceneHead] - 14) + 1];
                } else {
                    delta = -layout[3 + layout[1] + layout[2]
                            * (sceneQueue[sceneHead] - 14) + 2];
                }
            } else {
                delta = -gainTable[currentValue / 34];
            }
            wrongAnswers++;
            streak = 0;
            // The full per-answer value at this level is subtracted, and the score is floored at
            // 0.
            roundScore -= gainBase + (gainTop - gainBase) * currentValue
                    / 100;
            if (roundScore < 0) {
                roundScore = 0;
            }
            if (modeTime - elapsedMs / 1000 > 15) {
                playSound(5);
            }
        }
        // drift collects changes in tenths of a level, and the level follows base + drift / 10,
        // truncated toward zero. Two changes of 15 give drift 30, three levels up, while a single
        // change of -5 leaves the level where it was.
        drift += delta;
        setCurrentValue(baseValue + drift / 10);
        lowLimit = bandLowStart
                + (currentValue * (bandLowEnd - bandLowStart) / 100);
        highLimit = bandHighStart
                + (currentValue * (bandHighEnd - bandHighStart) / 100);
        // answerTime returns to -1, so updateTick stops timing until it is set to 0 or more again.
        answerTime = -1;
        // The rank is recomputed from the new score after every answer.
        rankIndex = rankFor(roundScore);
    }

    /**
     * Given an amount of points, calculate what the grade would be for that
     * amount.
     */
    private static int rankFor(int score) {
        // Rank thresholds step by 200: 650 gives rank 2, and anything below 200 gives rank 5.
        if (score >= 1000) {
            return 0;
        }
        if (score >= 800) {
            return 1;
        }
        if (score >= 600) {
            return 2;
        }
        if (score >= 400) {
            return 3;
        }
        if (score >= 200) {
            return 4;
        }
        return 5;
    }

    /**
     * Runs each frame of a round. It times the pending answer, and the left soft key opens the
     * pause scene 26 while hintCount is positive.
     */
    public static void updateTick() {
        if (answerTime >= 0) {
            // Counts only while an answer is pending, adding the clamped frame time from run.
            answerTime = (int) (answerTime + frameDelta);
        }
        if ((hintCount > 0) && isSoftKeyPressed() && (softKey == 2)) {
            pushScene(26);
        }
    }

    /**
     * Shows the level 1-based, right-anchored at x 238 (anchor 8 is Graphics.RIGHT), with its
     * label ending at x 223; level 0 shows as 1.
     */
    public static void drawLevel() {
        sprites1[3].palette = 0;
        sprites1[3].drawNumber(graphics, currentValue + 1, 238, 2,
                8);
        sprites1[3].drawText(graphics, strings[177], 223, 2, 8);

        // Soft key icons are drawn only outside menus.
        if (!Scenes.inMenu) {
            drawSoftKeys();
        }
    }

    /** Stores the reached level and speed score of the current game. */
    public static void saveLevelValue() {
        // Only mode 0 keeps results: the level goes to save byte 391 + levelIndex and the score
        // into bestScores.
        if (playMode == 0) {
            saveData[391 + levelIndex] = currentValue;
            bestScores[levelIndex] = roundScore;
        }

    }

    /**
     * Reads the device calendar. hourValue is the 12-hour hour and amPmValue the half of the day,
     * which getHintText combines.
     */
    public static void updateDate() {
        Calendar currentDate;
        dayOfMonth = (currentDate = Calendar.getInstance())
                .get(Calendar.DAY_OF_MONTH);
        yearValue = currentDate.get(Calendar.YEAR);
        monthValue = currentDate.get(Calendar.MONTH);
        hourValue = currentDate.get(Calendar.HOUR);
        // formatDate needs month, day and year set first, and the string table already decoded.
        dateText = formatDate();
        amPmValue = currentDate.get(Calendar.AM_PM);
    }

    /**
     * Builds the month name from strings[75 + month], then the day and the year: month 2 and day 7
     * give strings[77] + " 7, " + the year.
     */
    private static String formatDate() {
        // Form the string for the date.
        String date = strings[75 + monthValue - 0];
        date = date + " " + dayOfMonth;
        date = date + ", " + yearValue;
        return date;
    }

    /**
     * Draws the same gauge as the loading display. The label shows percentage + 1 for positive
     * values and keeps 0 as 0, so 49 reads 50%.
     */
    public static void drawPercent(int x, int y, int percentage) {
        sprites1[0].draw(graphics, 0, x, y, 0, 0, 0);
        sprites1[0].draw(graphics, 3 + percentage / 10, x, y, 0, 0, 0);
        sprites1[3].palette = 1;
        sprites1[3].drawText(graphics, "" + (percentage > 0 ? percentage + 1 : 0)
                + "%", x, y, 17);
    }

    /**
     * Picks a random board for the given level, shuffles its colors and writes
     * it, randomly transformed, to the board table.
     *
     * @param board      the board table to write values to
     * @param tableStart where to start writing values
     * @param level      the current level to be played
     */
    public static void generateBoard(int[] board, int tableStart, int level) {
        // Finds the levelTable row whose range holds level + 1 and replaces level with that row's
        // board group. Level 30 compares 31 with the rows' first levels and stops at the row
        // starting at 26, giving group 2. For levels 0-99 the loop always stops on one of the
        // first seven rows.
        tableIdx = 0;
        while (tableIdx < levelTable.length - 1) {
            if (levelTable[tableIdx + 1][0] > level + 1) {
                level = levelTable[tableIdx][1];
                break;
            }
            tableIdx++;
        }
        // Draws the board at random from its group's range in boardTables, from
        // roundOffsets[group] up to the next group's start minus 1.
        state[121] = (boardId = randomRange(roundOffsets[level], roundOffsets[level + 1] - 1));
        // The cell count gives the side length in state[102]: 4, 9 or 16 cells mean 2, 3 or 4.
        switch (boardTables[boardId].length) {
            case 4:
                state[102] = 2;
                break;
            case 9:
                state[102] = 3;
                break;
            case 16:
                state[102] = 4;
                break;
        }
        // shuffle becomes a random permutation of the five color indices by swapping each position
        // with a randomly chosen one.
        for (loopI = 0; loopI < 5; loopI++) {
            shuffle[loopI] = loopI;
        }
        for (loopI = 0; loopI < 5; loopI++) {
            randIdx = (random.nextInt() & 65535) % 5;
            swapTmp = shuffle[loopI];
            shuffle[loopI] = shuffle[randIdx];
            shuffle[randIdx] = swapTmp;
        }

        // Each cell keeps its shape and takes its color through shuffle, packed as color * 16 +
        // shape.
        for (loopI = 0; loopI < state[102] * state[102]; ++loopI) {
            board[tableStart + loopI] = packCell(
                    shuffle[getCellColor(boardTables[state[121]][loopI])],
                    getCellShape(boardTables[state[121]][loopI]));
        }
        // A random transform writes into board from index 52, and the result is then copied back,
        // so board needs room for size * size cells from 52 on as scratch.
        transformBoard(board, tableStart, 52, state[102],
                (random.nextInt() & 65535) % 4);
        for (loopI = 0; loopI < state[102] * state[102]; loopI++) {
            board[tableStart + loopI] = board[52 + loopI];
        }
    }

    /**
     * Transform/rotate the given board.
     */
    public static void transformBoard(int[] board, int tableStart,
                                      int transformStart, int size, int transformId) {
        // Copies the board to transformStart, then applies transform 0 to 3 there. Judged by their
        // code, rotateCw reverses each row, rotateCcw reverses the row order, and mirrorBoard
        // writes a quarter turn clockwise read from tableStart; each then remaps shapes 1 to 4. So
        // id 0 flips top to bottom, 1 flips left to right, 2 turns and then flips left to right,
        // and 3 turns and then flips top to bottom.
        for (loopI = 0; loopI < size * size; loopI++) {
            board[transformStart + loopI] = board[tableStart + loopI];
        }
        switch (transformId) {
            case 1:
                rotateCw(board, transformStart, size);
                break;
            case 0:
                rotateCcw(board, transformStart, size);
                break;
            case 3:
                mirrorBoard(board, tableStart, transformStart, size);
                rotateCcw(board, transformStart, size);
                break;
            case 2:
                mirrorBoard(board, tableStart, transformStart, size);
                rotateCw(board, transformStart, size);
                break;
        }
    }

    /**
     * Builds a variant of the board at transformStart into tableStart that
     * differs from it and, unless size is -1, from the board at size.
     */
    public static void fillBoard(int[] board, int transformStart, int tableStart,
                                 int size, int tableSize, int level) {
        // transformRate falls with level inside each levelTable row. Level 30 uses the row
        // starting at 26, giving 36 - (30 - 26) * 2 = 28.
        int transformRate = 0;
        tableIdx = 0;
        while (tableIdx < levelTable.length - 1) {
            if (levelTable[tableIdx + 1][0] > level + 1) {
                transformRate = levelTable[tableIdx][2]
                        - (level - levelTable[tableIdx][0])
                        * levelTable[tableIdx][3];
                break;
            }
            tableIdx++;
        }

        // find colors already in the given board
        for (loopI = 0; loopI < 5; loopI++) {
            shuffle[loopI] = -1;
        }
        for (loopI = 0; loopI < tableSize * tableSize; loopI++) {
            shuffle[getCellColor(board[tableStart + loopI])] = getCellColor(board[tableStart
                    + loopI]);
        }
        randIdx = 0;
        for (loopI = 0; loopI < 5; loopI++) {
            if (shuffle[loopI] != -1) {
                randIdx++;
            }
        }
        int colorsUsed = randIdx;
        int tries = 0;
        // Up to three tries, each starting from a fresh copy of the source at transformStart. A
        // try either swaps two colors, with a chance of 100 - (100 - rate) / 2 percent (64% at
        // rate 28), or applies a random flip or turn. The loop stops once the copy differs from
        // the source and from the board at size.
        do {
            for (loopI = 0; loopI < tableSize * tableSize; loopI++) {
                board[tableStart + loopI] = board[transformStart + loopI];
            }
            if ((colorsUsed != 1)
                    && ((random.nextInt() & 65535) % 100 >= (100 - transformRate)
                    / 2)) {
                swapColors(board, tableStart, tableSize);
            } else {
                rotateRandom(board, transformStart, tableStart, tableSize);
            }
        } while ((++tries < 3)
                && !boardMatches(board, transformStart, tableStart, size, tableSize));
        // If the copy still matches, or with a chance of rate percent anyway, it is rebuilt by
        // changing single cell shapes until it differs. Below level 10 each try changes two
        // shapes.
        if (!boardMatches(board, transformStart, tableStart, size, tableSize)
                || (random.nextInt() & 65535) % 100 < transformRate) {
            do {
                for (loopI = 0; loopI < tableSize * tableSize; loopI++) {
                    board[tableStart + loopI] = board[transformStart + loopI];
                }
                scramble(board, tableStart, tableSize);
                if (level < 10) {
                    scramble(board, tableStart, tableSize);
                }
            } while (!boardMatches(board, transformStart, tableStart, size, tableSize));
        }
    }

    /**
     * Reverses each row in place at transformStart, so row [a b c] becomes [c b a], then swaps
     * shapes 1 with 2 and 3 with 4. Shape 0 and shapes of 5 or more keep their value, and the mask
     * 240 keeps the color bits.
     */
    private static void rotateCw(int[] board, int transformStart, int size) {
        for (loopJ = 0; loopJ < size; loopJ++) {
            for (loopI = 0; loopI < size / 2; loopI++) {
                // randIdx only serves as the swap temporary here.
                randIdx = board[transformStart + loopJ * size + loopI];
                board[transformStart + loopJ * size + loopI] = board[transformStart
                        + loopJ * size + size - loopI - 1];
                board[transformStart + loopJ * size + size - loopI - 1] = randIdx;
            }
        }
        for (loopI = 0; loopI < size * size; loopI++) {
            switch (getCellShape(board[transformStart + loopI])) {
                case 0:
                    board[transformStart + loopI] = board[transformStart + loopI] & 240
                            | 0;
                    break;
                case 1:
                    board[transformStart + loopI] = board[transformStart + loopI] & 240
                            | 2;
                    break;
                case 2:
                    board[transformStart + loopI] = board[transformStart + loopI] & 240
                            | 1;
                    break;
                case 3:
                    board[transformStart + loopI] = board[transformStart + loopI] & 240
                            | 4;
                    break;
                case 4:
                    board[transformStart + loopI] = board[transformStart + loopI] & 240
                            | 3;
                    break;
            }
        }
    }

    /**
     * Reverses the row order in place, so the top row trades places with the bottom one, then
     * swaps shapes 1 with 3 and 2 with 4.
     */
    private static void rotateCcw(int[] board, int transformStart, int size) {
        for (loopI = 0; loopI < size; loopI++) {
            for (loopJ = 0; loopJ < size / 2; loopJ++) {
                randIdx = board[transformStart + loopJ * size + loopI];
                board[transformStart + loopJ * size + loopI] = board[transformStart
                        + (size - 1 - loopJ) * size + loopI];
                board[transformStart + (size - 1 - loopJ) * size + loopI] = randIdx;
            }
        }
        for (loopI = 0; loopI < size * size; loopI++) {
            switch (getCellShape(board[transformStart + loopI])) {
                case 0:
                    board[transformStart + loopI] = board[transformStart + loopI] & 240
                            | 0;
                    break;
                case 1:
                    board[transformStart + loopI] = board[transformStart + loopI] & 240
                            | 3;
                    break;
                case 2:
                    board[transformStart + loopI] = board[transformStart + loopI] & 240
                            | 4;
                    break;
                case 3:
                    board[transformStart + loopI] = board[transformStart + loopI] & 240
                            | 1;
                    break;
                case 4:
                    board[transformStart + loopI] = board[transformStart + loopI] & 240
                            | 2;
                    break;
            }
        }
    }

    /**
     * Reads from tableStart and writes a quarter turn clockwise to transformStart: the cell at row
     * j, column i lands at row i, column size - 1 - j, so with side 2 the top-left cell moves to
     * the top right. Shapes then cycle 1 to 3, 3 to 4, 4 to 2 and 2 to 1. The two regions must be
     * separate so the turn reads unchanged cells.
     */
    private static void mirrorBoard(int[] board, int tableStart, int transformStart,
                                    int size) {
        for (loopJ = 0; loopJ < size; loopJ++) {
            for (loopI = 0; loopI < size; loopI++) {
                board[transformStart + loopI * size + size - 1 - loopJ] = board[tableStart
                        + loopJ * size + loopI];
            }
        }
        for (loopI = 0; loopI < size * size; loopI++) {
            switch (getCellShape(board[transformStart + loopI])) {
                case 0:
                    board[transformStart + loopI] = board[transformStart + loopI] & 240
                            | 0;
                    break;
                case 1:
                    board[transformStart + loopI] = board[transformStart + loopI] & 240
                            | 3;
                    break;
                case 2:
                    board[transformStart + loopI] = board[transformStart + loopI] & 240
                            | 1;
                    break;
                case 3:
                    board[transformStart + loopI] = board[transformStart + loopI] & 240
                            | 4;
                    break;
                case 4:
                    board[transformStart + loopI] = board[transformStart + loopI] & 240
                            | 2;
                    break;
            }
        }
    }

    /**
     * Compares shape and color cell by cell. A cell whose shape in the first board is 5 matches
     * anything, so such cells never make two boards differ.
     */
    private static boolean boardsEqual(int[] board, int aStart, int bStart, int size) {
        for (loopI = 0; loopI < size * size; loopI++) {
            if (((getCellShape(board[aStart + loopI]) != getCellShape(board[bStart
                    + loopI])) || (getCellColor(board[aStart + loopI]) != getCellColor(board[bStart
                    + loopI])))
                    && (getCellShape(board[aStart + loopI]) != 5)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The color sits in bits 4 to 7 and the shape in bits 0 to 3, so cell 0x32 has color 3 and
     * shape 2.
     */
    public static int getCellColor(int cell) {
        return (cell & 240) >> 4;
    }

    public static int getCellShape(int cell) {
        return cell & 15;
    }

    /**
     * The inverse of the two getters. Both parts must stay below 16 or they would run into each
     * other.
     */
    private static int packCell(int color, int shape) {
        return (color << 4) | shape;
    }

    /**
     * Picks a random cell, moves forward past cells of shape 5, wrapping at the end, and raises
     * the chosen shape by one, wrapping 6 back to 0, so shape 4 becomes 5. The color stays. At
     * least one cell must have a shape other than 5. state[113] and state[114] hold the picks.
     */
    private static void scramble(int[] board, int tableStart, int size) {
        state[113] = (random.nextInt() & 65535) % (size * size);
        while (getCellShape(board[tableStart + state[113]]) == 5) {
            state[113]++;
            if (state[113] >= size * size) {
                state[113] = 0;
            }
        }
        state[114] = getCellShape(board[tableStart + state[113]]);
        if (++state[114] >= 6) {
            state[114] = 0;
        }
        board[tableStart + state[113]] = (board[tableStart + state[113]] & 240)
                | state[114];
    }

    /**
     * Builds a presence table of colors. When at least two are present, it retries random picks
     * until it has two distinct present colors, swaps them in shuffle and recolors the state[102]
     * * state[102] cells from tableStart. If 1 and 3 are chosen, every 1 becomes 3 and every 3
     * becomes 1. boardId and swapTmp serve as scratch here.
     */
    private static void swapColors(int[] board, int tableStart, int size) {
        for (loopI = 0; loopI < 5; loopI++) {
            shuffle[loopI] = -1;
        }
        for (loopI = 0; loopI < size * size; loopI++) {
            shuffle[getCellColor(board[tableStart + loopI])] = getCellColor(board[tableStart
                    + loopI]);
        }
        randIdx = 0;
        for (loopI = 0; loopI < 5; loopI++) {
            if (shuffle[loopI] != -1) {
                randIdx++;
            }
        }
        if (randIdx > 1) {
            swapTmp = (random.nextInt() & 65535) % 5;
            while (shuffle[swapTmp] == -1) {
                swapTmp = (random.nextInt() & 65535) % 5;
            }
            boardId = (random.nextInt() & 65535) % 5;
            while ((shuffle[boardId] == -1) || (boardId == swapTmp)) {
                boardId = (random.nextInt() & 65535) % 5;
            }
            randIdx = shuffle[swapTmp];
            shuffle[swapTmp] = shuffle[boardId];
            shuffle[boardId] = randIdx;
            for (loopI = 0; loopI < state[102] * state[102]; loopI++) {
                board[tableStart + loopI] = packCell(
                        shuffle[getCellColor(board[tableStart + loopI])],
                        getCellShape(board[tableStart + loopI]));
            }
        }
    }

    /**
     * Reads from transformStart and writes the transformed board to tableStart, the opposite
     * direction from the call in generateBoard.
     */
    private static void rotateRandom(int[] board, int transformStart, int tableStart,
                                     int size) {
        transformBoard(board, transformStart, tableStart, size,
                (random.nextInt() & 65535) % 4);
    }

    /**
     * @return true if the board at boardB differs from the one at boardA and,
     * unless boardC is -1, from the one at boardC
     */
    private static boolean boardMatches(int[] board, int boardA, int boardB, int boardC,
                                        int size) {
        boolean differs;
        // The second comparison runs only when the first one found a difference and a third board
        // is given.
        if ((differs = !boardsEqual(board, boardA, boardB, size)) && boardC != -1) {
            differs = !boardsEqual(board, boardC, boardB, size);
        }
        return differs;
    }

    /**
     * Draw the given board (a list of cell parameters, see above) on the
     * screen.
     *
     * @param board       the table of cells to draw
     * @param tableStart  where the board is located in the table
     * @param xStart      the starting x position to draw the board at
     * @param yStart      the starting y position to draw the board at
     */
    public static void drawBoard(int[] board, int tableStart, int xStart, int yStart) {
        // Cells sit on a 13-pixel grid in reading order. With side 3, cell 5 is column 2, row 1,
        // drawn at xStart + 26, yStart + 13. Each cell's color selects the palette and its shape
        // the frame.
        for (loopI = 0; loopI < state[102] * state[102]; loopI++) {
            sprites3[0].palette = getCellColor(board[tableStart + loopI]);
            state[105] = loopI % state[102] * 13 + xStart;
            state[106] = loopI / state[102] * 13 + yStart;
            sprites3[0].draw(graphics, getCellShape(board[tableStart + loopI]),
                    state[105], state[106], 0, 0, 0);
        }
    }

    /**
     * Values -1 to -4 select icons 0 to 3 for drawSoftKeys, and any other value hides the icon.
     * The stored pressed soft key is cleared as well.
     */
    public static void setSoftKeys(int right, int left) {
        rightSoftKey = right;
        leftSoftKey = left;
        softKey = 0;
    }

    private static int getSoftKey() {
        return softKey;
    }

    /** Checks the soft keys and stores which one was pressed. */
    public static boolean isSoftKeyPressed() {

        // Only fresh presses count: flag 4096 (key code ±7) sets softKey to 1 and flag 8192 (key
        // code ±6) sets it to 2; held-key repeats do not. getSoftKey later returns the stored
        // value.
        if (((keysDown | keysRepeat) != 0) && ((keysDown & 4096) != 0)) {
            softKey = 1;
            return true;
        }
        if (((keysDown | keysRepeat) != 0) && ((keysDown & 8192) != 0)) {
            softKey = 2;
            return true;
        }

        softKey = 0;
        return false;
    }

    /** Draws the soft key icons. */
    public static void drawSoftKeys() {
        // The right icon is drawn at x 225 and the left one at x 2, both at y 306.
        sprites1[1].palette = 3;

        if ((rightSoftKey < 0) && (rightSoftKey > -5)) {
            sprites1[7].draw(graphics, -rightSoftKey - 1, 225, 306, 0,
                    0, 0);
        }

        if (leftSoftKey >= 0) {
            return;

        }

        if (leftSoftKey > -5) {
            sprites1[7].draw(graphics, -leftSoftKey - 1, 2, 306, 0,
                    0, 0);

        }
    }

    /**
     * Moves the selection among count options, horizontally if axis is 0 and
     * vertically if it is 1.
     *
     * @return always false
     */
    public static boolean moveSelection(int axis, int count) {
        // After menuSelection is set to -1, the next call starts in the middle: count 5 gives 2
        // and count 4 gives 1.
        if (menuSelection == -1) {
            menuSelection = (count - 1) / 2;
        }
        if ((keysDown | keysRepeat) != 0) {
            // Axis 0 moves with the 4 and 6 keys or key codes ±3 and ±4; axis 1 moves with the 2
            // and 8 keys or ±1 and ±2.
            if ((axis == 0) && ((keysDown & 0x8010) != 0) || (axis == 1)
                    && ((keysDown & 0x4004) != 0)) {
                menuSelection--;
            } else if ((axis == 0) && ((keysDown & 0x10040) != 0)
                    || (axis == 1) && ((keysDown & 0x20100) != 0)) {
                menuSelection++;
            }
            // Wraps at both ends, so stepping back from 0 with 3 options gives 2. count must be
            // above 0.
            menuSelection = (menuSelection + count) % count;
            // Sound 12 plays for any other key that is neither select, a soft key nor a move on
            // this axis, and only while more than 15 seconds remain.
            if ((modeTime - elapsedMs / 1000 > 15) && ((keysDown & 0x40020) == 0)
                    && (getSoftKey() == 0)) {
                if (((axis == 0)
                        && ((keysDown & 0x8010) == 0) && ((keysDown & 0x10040) == 0))
                        || (((axis == 1)
                        && ((keysDown & 0x4004) == 0)) && ((keysDown & 0x20100) == 0))) {
                    playSound(12);
                }
            }
        }
        return false;
    }

    /**
     * Grades the current choice against option through applyInput, so every call counts as one
     * answer and changes level, streak and score.
     */
    public static boolean isSelected(int option) {
        boolean selected;
        applyInput(selected = (menuSelection == option));
        return selected;
    }

    /**
     * Draws a filled rectangle with a border inset by one pixel.
     */
    public static void drawButton(int x, int y, int width, int height) {
        graphics.setColor(15663103);
        graphics.fillRect(x, y, width, height);
        graphics.setColor(3394764);
        graphics.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    /**
     * Update the countdown state.
     *
     * @return true if the countdown is over
     */
    public static boolean updateCountdown() {
        // Counts down by frame time and passes at most one stage per call. From 3999, stages fire
        // at once and then at 3000, 2000 and 1000 ms left: sound 3 three times, then sound 4. At 0
        // the countdown ends, the stage resets and updateTimer starts counting.
        countdownMs = (int) (countdownMs - frameDelta);
        if ((countdownMs <= 4000) && (countdownStage == 0)) {
            GameView.stopMusic();
            playSound(3);
            countdownStage = 1;
        } else if ((countdownMs <= 3000) && (countdownStage == 1)) {
            GameView.stopMusic();
            playSound(3);
            countdownStage = 2;
        } else if ((countdownMs <= 2000) && (countdownStage == 2)) {
            GameView.stopMusic();
            playSound(3);
            countdownStage = 3;
        } else if ((countdownMs <= 1000) && (countdownStage == 3)) {
            playSound(4);
            countdownStage = 4;

        } else if (countdownMs <= 0) {
            countdownMs = 0;
            countdownStage = 0;
            countingDown = false;
            return true;
        }
        return false;
    }

    /**
     * Waits one second or until a key is pressed.
     *
     * @return true once the wait is over
     */
    public static boolean waitOrKey() {
        // Adds frame time until one second has passed or a key is pressed or repeating. waiting
        // stays true meanwhile, which keeps drawSprite from shifting sprites. The time resets when
        // the wait ends.
        waiting = true;
        waitTime = (int) (waitTime + frameDelta);
        if ((waitTime < 1000) && ((keysDown | keysRepeat) == 0)) {
            return false;
        }
        waitTime = 0;
        waiting = false;
        return true;
    }

    /** Draw the countdown box. */
    public static void drawCountdown(int ms) {
        // Above one second it shows the whole seconds left, truncated, so 3999 shows 3 and 1500
        // shows 1. From 1000 down it shows strings[71] in palette 2 and then sets the palette back
        // to 1.
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(16777215);
        graphics.fillRect(80, 120, 80, 80);
        graphics.setColor(0);
        graphics.drawRect(80, 120, 79, 79);
        if (ms <= 1000) {
            sprites1[2].palette = 2;
            sprites1[2].drawText(graphics, strings[71], 120, 160, 3);
            sprites1[2].palette = 1;
        } else {
            sprites1[2].palette = 1;
            sprites1[2].drawNumber(graphics, ms / 1000, 120, 160, 3);
        }
    }

    /**
     * Steps the banner animation.
     *
     * @return true, after resetting the banner, if a key was pressed
     */
    public static boolean bannerDismissed() {
        // On a key press, -5 hides the right soft key icon and -1 shows icon 0 on the left.
        stepFade();
        if ((keysDown | keysRepeat) != 0) {
            resetFade();
            setSoftKeys(-5, -1);
            return true;
        }

        return false;
    }

    /**
     * Draws the summary of the current round.
     *
     * @param textOnly if false, the banner and the blinking prompt are drawn too
     */
    public static void drawSummary(boolean textOnly) {

        // Mode 0 shows the game description page instead. It scrolls one step per frame while text
        // remains and restarts at the top once all of it fits.
        if (playMode == 0) {

            if (drawMenuPage(summaryScroll)) {
                summaryScroll++;
                return;

            }

            summaryScroll = 0;

            return;

        }

        // Other modes draw a 200x200 box holding the summary text that showResult chose, paged the
        // same way.
        drawButton(20, 40, 200, 200);
        sprites1[1].palette = 1;
        Sprite.locked = false;

        if (sprites1[1].drawPaged(graphics, strings[summaryTextId],
                120, 140, 192, 192, summaryScroll, true) > 0) {
            summaryScroll++;

        } else {
            summaryScroll = 0;

        }
        // Unless textOnly is set, the banner and the prompt strings[151] are drawn on top.
        if (!textOnly) {
            drawFade();
            sprites1[1].palette = 1;

            sprites1[1].drawText(graphics, strings[151], 120, 255, 33);

        }
    }

    /**
     * Reads the board data in a fixed order, using dataPos as the shared read cursor. It reads
     * header blocks of 9, 30 and 21 bytes and of 47 and 7 shorts without keeping them. Then come
     * boardIndex, 124 tables each preceded by a length byte, the 8 group offsets and 20 more
     * shorts. roundOffsets[g] and roundOffsets[g + 1] bound board group g, so groups 0 to 6 can be
     * used.
     */
    private static void parseData(byte[] data) {
        readBytes(data, 9);
        readBytes(data, 30);
        readBytes(data, 21);
        readShorts(data, 47);
        readShorts(data, 7);
        boardIndex = readBytes(data, 20);
        boardTables = new byte[124][];
        for (int i = 0; i < 124; i++) {
            byte len = data[dataPos++];
            boardTables[i] = readBytes(data, len);
        }
        roundOffsets = readBytes(data, 8);
        readShorts(data, 20);
    }

    /**
     * Copies count bytes from dataPos and advances the cursor past them.
     */
    private static byte[] readBytes(byte[] data, int count) {
        byte[] out = new byte[count];
        System.arraycopy(data, dataPos, out, 0, count);
        dataPos += count;
        return out;
    }

    /**
     * Reads big-endian pairs from dataPos and moves the cursor by two bytes per value after the
     * loop.
     */
    private static short[] readShorts(byte[] data, int count) {
        short[] out = new short[count];
        for (int i = 0; i < count; i++) {
            out[i] = readShort(data, i * 2 + dataPos);
        }
        dataPos += count * 2;
        return out;
    }

    /**
     * Bytes 0x01 and 0x2C give 300. Values above 32767 come back negative.
     */
    private static short readShort(byte[] data, int at) {
        return (short) (((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF));
    }

    /**
     * When save byte 443 is 1, the win path only sets the stage and the soft keys. Otherwise the
     * summary text is one of the even string ids 236 to 280 (236 + 2 * r for r from 0 to 22), and
     * modes other than 0 also start a banner with strings[220].
     */
    public static void showResult(int win, int lose) {
        if (saveData[443] == 1) {
            stage = win;
            setSoftKeys(-5, -1);
            return;
        }
        stage = lose;
        summaryTextId = 236 + (randomRange(0, 22) << 1);
        summaryScroll = 0;
        if (playMode != 0) {
            showBanner(0, strings[220]);
        }
        setSoftKeys(-5, -5);
    }

    /**
     * Draws state[53] items around the point (state[54], state[55]). A single item sits 14 left
     * and 24 up. Two sit 28 left and at the point, both 24 up. Three sit 14 left and 48 up, then
     * 28 left and at the point, both 24 up. Each frame is state[12 + field - 1] + state[1] * 4,
     * where field is a 3-bit part of state[46]; with shift 6, item 0 reads bits 6-8, item 1 bits
     * 3-5 and item 2 bits 0-2.
     */
    public static void drawStars(int shift) {
        for (int i = 0; i < state[53]; i++) {
            if ((i == 0) && (state[53] != 2)) {
                state[51] = (state[54] - 14);
            } else if (state[53] - i == 1) {
                state[51] = state[54];
            } else {
                state[51] = (state[54] - 28);
            }
            if ((i == 0) && (state[53] == 3)) {
                state[52] = (state[55] - 48);
            } else {
                state[52] = (state[55] - 24);
            }

            sprites3[0].draw(graphics,
                    state[12
                            + ((state[46] >> shift - 3 * i) & 0x07) - 1]
                            + state[1] * 4, state[51], state[52],
                    0, 0, 0);
        }
    }

    /**
     * Inclusive at both ends, so (216, 219) gives 216 to 219. The mask drops the sign bit so the
     * remainder is never negative.
     */
    public static int randomRange(int min, int max) {
        return ((random.nextInt() & 0x7FFFFFFF) % (max - min + 1)) + min;
    }

    /**
     * Clears save bytes 21 to 487, keeping bytes 0 to 20, then stores 585 at 441 through
     * writeSaveShort.
     */
    public static void resetSettings(boolean audio) {
        for (int i = 21; i < 488; i++) {
            saveData[i] = 0;
        }
        writeSaveShort(441, 585);
    }

    public static byte readSaveByte(int at) {
        return saveData[at];
    }

    /**
     * Low byte first: 585 stores 0x49 at the given offset and 0x02 after it.
     */
    private static void writeSaveShort(int at, int value) {
        saveData[at] = (byte) (value & 0xFF);
        saveData[at + 1] = (byte) ((value >> 8) & 0xFF);
    }

    /**
     * Little-endian, like writeSaveShort: bytes 0x49 and 0x02 give 585.
     */
    public static short readSaveShort(int at) {
        return (short) ((saveData[at] & 0xFF) + ((saveData[at + 1] & 0xFF) << 8));
    }

    /**
     * Four bytes, little-endian, lowest byte at the given offset.
     */
    public static int readSaveInt(int at) {
        return (saveData[at] & 0xFF) + ((saveData[at + 1] & 0xFF) << 8)
                + ((saveData[at + 2] & 0xFF) << 16)
                + ((saveData[at + 3] & 0xFF) << 24);
    }

    /**
     * Returns its argument unchanged.
     */
    private static boolean asBoolean(boolean value) {
        if (!value) {
            return false;
        }
        return true;
    }

    /**
     * Load the given setting as a signed byte
     *
     * @param setting which setting to load
     * @return the actual setting value
     */
    private static byte loadSetting(int setting) {
        // Returns -1 for any setting other than sound and music.
        if (setting == Scenes.SOUND_SCENE) {
            return (GameSettings.savedSlot);
        }
        if (setting == Scenes.MUSIC_SCENE) {
            return (byte) (GameSettings.getSavedValue());
        }
        return -1;
    }

    /**
     * Save the given setting value
     *
     * @param setting which setting to save
     */
    private static void saveSetting(int setting) {
        // volumeSetting is cut to a byte. The music setting ignores any value and only decrements.
        if (setting == Scenes.SOUND_SCENE) {
            GameSettings.savedSlot = (byte) volumeSetting;
        } else if (setting == Scenes.MUSIC_SCENE) {
            GameSettings.decrementSavedValue();
        }
    }

    /** Hands the third data group over as sound data. */
    private static void finishLoad() {
        // releaseMusic must run first because it clears trackData. Clearing objects3 afterward
        // means the next load starts a fresh sound group.
        releaseMusic();
        trackData = objects3;
        objects3 = null;
        Sprite.clearAll();
    }

    /** Pause music that is playing. */
    private static void pauseMusic() {

        // Acts only when sound is enabled and a player has started.
        if (!soundEnabled) {
            return;
        }

        if ((player == null) || (player.getState() != Player.STARTED)) {
            return;
        }

        try {

            try {
                // The player is closed and dropped rather than only stopped. musicPaused then
                // tells resumeMusic to rebuild it from currentTrack.
                player.stop();
                player.close();
                player = null;

            } catch (Exception e) {
                player.close();
                player = null;

            }

            musicPaused = true;

        } catch (Exception e) {
        }

    }

    /** Resume playing paused music. */
    private static void resumeMusic() {

        // When no player exists, rebuilds one for currentTrack at volume 80: WAV when the data
        // starts with RIFF, MIDI otherwise. Any failure leaves player null, and the start step
        // below is skipped.
        if (player == null) {

            byte[] data;

            try {

                if ((data = (byte[]) trackData[currentTrack])[0] == 'R'
                        && data[1] == 'I' && data[2] == 'F'
                        && data[3] == 'F') {
                    player = Manager.createPlayer(new ByteArrayInputStream(
                            data), "audio/x-wav");
                } else {
                    player = Manager.createPlayer(new ByteArrayInputStream(
                            data), "audio/midi");

                }

                player.realize();
                ((VolumeControl) player.getControl("VolumeControl"))
                        .setLevel(80);

            } catch (Exception e) {

            }

        }

        // Starts only music that pauseMusic stopped, and only while sound is enabled.
        if (musicPaused && soundEnabled && player != null) {
            try {
                player.start();

                musicPaused = false;

            } catch (Exception e) {

            }

        }
    }

    /** Plays the given sound unless a sound of higher priority is playing. */
    static void playSound(int track) {
        // The short sleep runs on every call, including requests that are then ignored.
        try {
            Thread.sleep(30L);
        } catch (Exception e) {
        }
        // Nothing plays for negative ids, with sound off, in menus, after rapid shows or while the
        // canvas is hidden.
        if (track >= 0 && soundEnabled && !Scenes.inMenu && !rapidShow) {
            if ((stateFlags & 2) != 0) {
                return;
            }
            // A playing track is not cut off by one of lower priority; a track of equal or higher
            // priority replaces it. trackPriority needs an entry for every id passed in.
            if (player != null && currentTrack >= 0 && player.getState() == Player.STARTED
                    && trackPriority[track] < trackPriority[currentTrack]) {
                return;
            }
            // Requesting the playing track again does nothing, so per-frame requests such as the
            // timer warnings do not restart it.
            if (player != null && track == currentTrack && player.getState() == Player.STARTED) {
                return;
            }
            if (player != null) {
                stopMusic();
            }
            currentTrack = track;
            try {
                byte[] data;
                // Sound data starting with RIFF is played as WAV and anything else as MIDI.
                if ((data = (byte[]) trackData[currentTrack])[0] == 'R'
                        && data[1] == 'I' && data[2] == 'F'
                        && data[3] == 'F') {
                    player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
                } else {
                    player = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
                }
                player.realize();
                ((VolumeControl) player.getControl("VolumeControl"))
                        .setLevel(80);
                // If the canvas was hidden while the player was being built, the player is left
                // unstarted.
                if ((stateFlags & 2) != 0) {
                    return;
                }
                player.start();
                Thread.sleep(20L);
                Thread.yield();
                // After a short pause, a hide that arrived during the start makes resumeOrStop
                // pause or stop the track again.
                if ((stateFlags & 2) == 0) {
                    return;
                }
                resumeOrStop();
                return;
            } catch (Exception e) {
                return;
            }
        }
    }

    /** Stops and closes the current player. */
    static void stopMusic() {
        // The short sleep runs even when no player exists.
        try {
            Thread.sleep(30L);
        } catch (Exception e) {
        }
        try {
            if (player == null) {
                return;
            }
            // A failure in stop is ignored so that close still runs. Afterward player is null, so
            // playSound builds a new one.
            try {
                if (player.getState() == Player.STARTED) {
                    player.stop();
                }
            } catch (Exception e) {
            }
            player.close();
            player = null;
            return;
        } catch (Exception e) {
            if (player != null) {
                player.close();
                player = null;
            }
            return;
        }
    }

    /** Closes the player and drops the sound data. */
    private static void releaseMusic() {
        // currentTrack and trackData are cleared even when there is no player. Stop and close
        // failures are caught separately so close still runs.
        currentTrack = -1;
        trackData = null;
        if (player == null) {
            return;
        }
        try {
            player.stop();
        } catch (Exception e) {
        }
        try {
            player.close();
        } catch (Exception e) {
        }
        player = null;
        Sprite.clearAll();
    }

    /**
     * Drops the reference without closing it; run calls this right after stopMusic has closed the
     * player.
     */
    private static void clearPlayer() {
        player = null;
    }

    private static void initGame() {
        // -1 marks the mode, sub index and bucket as not chosen yet.
        playMode = -1;
        subIndex = -1;
        bucket = -1;
        levelIndex = 5;
        Scenes.lastLevel = 5;
        sceneHead = 0;
        sceneTail = 0;
        sceneCount = 0;
        sceneDone = false;
        needsSetup = true;
        // 32 slots, each -1 while empty.
        sceneQueue = new int[32];
        for (int i = 0; i < 32; i++) {
            sceneQueue[i] = -1;
        }
        lastFrameTime = System.currentTimeMillis();
        frameCount = 0;
        volumeSetting = 0;
        // asBoolean(false) is false, so resetSettings runs here on every start.
        if (!asBoolean(false)) {
            resetSettings(true);
        }
        // A forced enqueue of scene 3 queues scenes 1, 0 and 3 in that order.
        enqueueScene(3, true);
    }

    /** Takes over the keys pressed since the last frame and handles key repeat. */
    private static void updateKeys(int pressed) {
        // keysDown holds the flags pressed since the previous frame. While a key stays down,
        // keysRepeat reports its flag from the fifth frame on, every frame, which is about half a
        // second at the 100 ms frame pace. A release sets lastKey to -1 and restarts the count.
        keysDown = pressed;
        if (lastKey != -1) {
            repeatCount++;
            if (repeatCount > 4) {
                keysRepeat = lastKey;
                return;
            }
            keysRepeat = 0;
            return;
        }
        repeatCount = 0;
        keysRepeat = 0;
    }

    /**
     * Appends a scene to the queue; with force set, scenes other than 0 and 1
     * are preceded by scenes 1 and 0.
     *
     * @return false if the queue is full
     */
    public static boolean enqueueScene(int scene, boolean force) {
        // Forced scenes other than 0 and 1 are preceded by 1 and then 0, and those nested calls do
        // not nest again. If the queue fills partway, the entries already added stay queued.
        if (scene != 0 && scene != 1 && force) {
            if (!enqueueScene(1, true)) {
                return false;
            }
            if (!enqueueScene(0, true)) {
                return false;
            }
        }
        // One slot always stays empty so that head == tail means an empty queue. At most 31 scenes
        // fit; head 0 with tail 31 is full.
        if ((sceneTail + 1 & 0x1f) == sceneHead) {
            return false;
        }
        sceneQueue[sceneTail] = scene;
        sceneTail = (sceneTail + 1) & 0x1f;
        sceneCount++;
        return true;
    }

    /**
     * Puts a scene in front of the current one.
     *
     * @return false if the queue is full
     */
    public static boolean pushScene(int scene) {
        // Writes the slot just before head. render moves head back to it after this frame's phases
        // 1 and 2, so the pushed scene gets phase 0 on the next frame. When it finishes normally,
        // the interrupted scene becomes current again with a new phase 0. sceneTail is not
        // touched.
        if ((sceneTail + 1 & 0x1f) == sceneHead) {
            return false;
        }
        scenePushed = true;
        sceneQueue[(sceneHead + 32 - 1) % 32] = scene;
        sceneCount++;
        return true;
    }

    /** Finishes the current scene and clears its slot. */
    public static void releaseScene() {
        // render then writes -1 into this scene's slot and does not mark the next scene for phase
        // 0.
        sceneDone = true;
        releaseFlag = true;
    }

    /** Drops all queued scenes after the current one. */
    public static void clearPendingScenes() {
        // Keeps only the current scene by moving tail to just after head.
        sceneTail = (sceneHead + 1) % 32;
        sceneCount = 1;
    }

    /** @return the next queued scene other than 0 and 1, or -1 */
    public static int peekNextScene() {
        // Scans from the slot after head up to tail, skipping the scenes 0 and 1 that forced
        // enqueues insert.
        if (sceneHead != sceneTail) {
            for (int i = sceneHead + 1 & 0x1f; i != sceneTail; i = i + 1 & 0x1f) {
                if (sceneQueue[i] != 0 && sceneQueue[i] != 1) {
                    return sceneQueue[i];
                }
            }
        }
        return -1;
    }

    /** Finishes the current scene if the queue is not empty. */
    public static boolean advanceScene() {
        // Only marks the scene as done. render runs its phase 3 and moves on at the end of the
        // frame. With an empty queue nothing changes.
        if (sceneHead != sceneTail) {
            sceneDone = true;
            return true;
        }
        return false;
    }

    /** Runs the given phase of the current scene. */
    public static void runScene(int phase) {
        // Sends a phase to the handler for the head scene's id. render uses phase 0 for setup, 1
        // and 2 on every frame and 3 when a scene ends, and showNotify sends 6. Ids that return
        // without a call, or that are not listed, ignore every phase.
        if (sceneQueue[sceneHead] == 0) {
            Scenes.loadingScreen(phase);
            return;
        }
        if (sceneQueue[sceneHead] == 1) {
            Scenes.unloadScreen(phase);
            return;
        }
        if (sceneQueue[sceneHead] == 2) {
            Scenes.startScreen(phase);
            return;
        }
        if (sceneQueue[sceneHead] == 3) {
            Scenes.logoScreen(phase);
            return;
        }
        if (sceneQueue[sceneHead] == 4) {
            Scenes.titleScreen(phase);
            return;
        }
        if (sceneQueue[sceneHead] == 5) {
            Scenes.mainMenuScreen(phase);
            return;
        }
        if (sceneQueue[sceneHead] == 26) {
            Scenes.pauseMenuScreen(phase);
            return;
        }
        if (sceneQueue[sceneHead] == 6) {
            Scenes.flipScreen(phase);
            return;
        }
        if (sceneQueue[sceneHead] == 7) {
            return;
        }
        if (sceneQueue[sceneHead] == 10) {
            Scenes.aboutScreen(phase);
            return;
        }
        if (sceneQueue[sceneHead] == 11) {
            Scenes.settingsScreen(phase);
            return;
        }
        if (sceneQueue[sceneHead] == 12) {
            return;
        }
        if (sceneQueue[sceneHead] == 13) {
            return;
        }
        if (sceneQueue[sceneHead] == 19) {
            return;
        }
        if (sceneQueue[sceneHead] == 16) {
            return;
        }
        if (sceneQueue[sceneHead] == 24) {
            return;
        }
        if (sceneQueue[sceneHead] == 22) {
            return;
        }
        if (sceneQueue[sceneHead] == 18) {
            RoundScenes.scene18(phase);
            return;
        }
        if (sceneQueue[sceneHead] == 14) {
            RoundScenes.scene14(phase);
            return;
        }
        if (sceneQueue[sceneHead] == 23) {
            return;
        }
        if (sceneQueue[sceneHead] == 25) {
            RoundScenes.scene25(phase);
            return;
        }
        if (sceneQueue[sceneHead] == 15) {
            RoundScenes.scene15(phase);
            return;
        }
        if (sceneQueue[sceneHead] == 20) {
            return;
        }
        if (sceneQueue[sceneHead] == 17) {
            return;
        }
        if (sceneQueue[sceneHead] == 21) {
            return;
        }
        if (sceneQueue[sceneHead] == 9) {
            Scenes.helpScreen(phase);
            return;
        }
        if (sceneQueue[sceneHead] == 8) {
            Scenes.recordsScreen(phase);
            return;
        }
        if (sceneQueue[sceneHead] == 27) {
            Scenes.messageScreen(phase);
            return;
        }
        if (sceneQueue[sceneHead] == 50) {
            Scenes.noticeScreen(phase);
            return;
        }
    }

    /** Runs one frame of the scene queue. */
    private static void render(Graphics g) {
        // Creates the scene objects on the first frame, before any phase runs.
        if (scenes == null) {
            scenes = new Scenes();
        }
        if (rounds == null) {
            rounds = new RoundScenes();
        }
        // While hidden no frame runs, and key flags stay collected until the next shown frame.
        if ((stateFlags & 2) != 0) {
            return;
        }
        graphics = g;
        // Takes over the key flags collected by the event callbacks once per frame and clears them
        // for the next one.
        updateKeys(pressedMask);
        releasedMask = 0;
        pressedMask = 0;
        // Phase 0 runs once per scene, before its first phase 1.
        if (needsSetup) {
            runScene(0);
            Sprite.locked = false;
            needsSetup = false;
        }
        runScene(1);
        runScene(2);
        // A scene pushed during this frame becomes current now and gets phase 0 on the next frame.
        // The scene that pushed it stays in the following slot.
        if (scenePushed) {
            scenePushed = false;
            sceneHead = (sceneHead + 32 - 1) % 32;
            needsSetup = true;
        }
        // A finished scene gets phase 3. After releaseScene its slot is cleared to -1 and
        // needsSetup is left as it is; otherwise the next scene is marked for phase 0. Head
        // advances unless the queue is empty.
        if (sceneDone) {
            runScene(3);
            sceneDone = false;
            if (!releaseFlag) {
                needsSetup = true;
            } else {
                sceneQueue[sceneHead] = -1;
            }
            releaseFlag = false;
            if (sceneHead != sceneTail) {
                sceneHead = (sceneHead + 1) % 32;
                sceneCount--;
            }
        }
        frameCount++;
    }

    /** Draws the prompt text in blinking fashion. */
    public static void drawBlinking(Sprite sprite, int x, int y, int anchor) {
        // Visible while the time modulo 800 ms is above 400, about half of each 800 ms cycle.
        if (System.currentTimeMillis() % 800L > 400L) {
            sprite.drawText(graphics, strings[151], x, y, anchor);
        }
    }

    /**
     * super(false) keeps key events flowing to keyPressed and keyReleased. The screen is cleared
     * to black before initGame builds the scene queue.
     */
    public GameView() {
        super(false);
        Graphics gr = getGraphics();
        gr.setColor(0);
        gr.fillRect(0, 0, 240, 320);
        if (GameApp.canvas != null) {
            GameApp.canvas.flushGraphics();
        }
        setFullScreenMode(true);
        initGame();
        Sprite.clearAll();
    }

    /**
     * Loads /lock.png once and positions it by the Graphics anchor bits: HCENTER and VCENTER
     * subtract half the size, RIGHT and BOTTOM the full size. It then draws from the top-left
     * corner. Any failure clears the cache so a later call retries.
     */
    static void drawLock(Graphics graphics2, int x, int y, int align){
        try {
            if (lockImage==null)
                lockImage = Image.createImage("/lock.png");
            if ((align & Graphics.HCENTER) != 0)
                x -= lockImage.getWidth()>>1;
            if ((align & Graphics.RIGHT) != 0)
                x -= lockImage.getWidth();
            if ((align & Graphics.VCENTER) != 0)
                y -= lockImage.getHeight()>>1;
            if ((align & Graphics.BOTTOM) != 0)
                y -= lockImage.getHeight();

            if (lockImage != null)
                graphics2.drawImage(lockImage,x, y, 0);
        } catch (Exception e){
            lockImage = null;
        }

    }

    public final void run() {
        musicVolume = (loadSetting(Scenes.MUSIC_SCENE));
        if (musicVolume < 0) {
            musicVolume = 0;
        }
        // If bit 0 shows the frame loop already running, this thread only drives loadNextChunk
        // until loading completes and then returns.
        if ((stateFlags & 1) != 0) {

            while (loadTotal >= 0 && loadIndex < loadTotal) {
                loadNextChunk();
                Thread.yield();
            }
            return;

        }

        // Bit 0 keeps the loop alive, and clearing it ends the game.
        stateFlags |= 1;
        while ((stateFlags & 1) != 0) {
            prevFrameTime = lastFrameTime;
            lastFrameTime = System.currentTimeMillis();
            frameDelta = lastFrameTime - prevFrameTime;
            // Frame time is clamped: gaps over 300 ms, or a clock going backward, count as 100 ms,
            // so a long stall does not make timers jump.
            if ((frameDelta > 300L) || (frameDelta < 0L)) {
                frameDelta = 100L;

            }
            // While hidden, music in scenes 4 to 11, or in scene 27 when followed by 4 to 11, is
            // paused so it can resume later; in every other scene it is stopped.
            if ((stateFlags & 2) == 0) {
                GameView.render(getGraphics());
                flushGraphics();
            } else {
                if (((sceneQueue[sceneHead] >= 4)
                        && (sceneQueue[sceneHead] <= 11))
                        || ((sceneQueue[sceneHead] == 27)
                        && (sceneQueue[(sceneHead + 1) % 32] >= 4) && (sceneQueue[(sceneHead + 1)
                        % 32] <= 11))) {
                    GameView.pauseMusic();
                } else {
                    GameView.stopMusic();
                }
                Thread.yield();
            }
            try {
                // Sleeps for the rest of 100 ms, so the loop runs at most about ten frames per
                // second; a 30 ms frame sleeps 70 ms.
                if ((frameDelta < 100L) && (frameDelta >= 0L)) {
                    Thread.sleep(100L - frameDelta);
                }
            } catch (Exception localException) {
                System.out
                        .println("cGame: run: Thread Sleep Exception");
            }
        }
        // Once the loop ends, sound and application resources are released and the MIDlet is
        // destroyed.
        GameView.stopMusic();
        GameView.clearPlayer();
        GameApp.releaseResources();
        GameApp.midlet.destroyApp(true);
    }

    /** Resumes the game when the canvas is shown again. */
    public final void showNotify() {
        // Counts shows that come less than two seconds apart. The fourth quick show in a row sets
        // rapidShow, and any slower show clears it.
        long now = 0;
        if ((now = System.currentTimeMillis()) - lastShowTime < 2000) {
            showCount++;
        } else {
            showCount = 0;
            rapidShow = false;
        }
        if (showCount > 2) {
            rapidShow = true;
        }
        lastShowTime = now;

        // Clears the hidden bit so run renders again.
        stateFlags &= -3;
        // Drops key state left over from before the hide so that no stale press or repeat fires.
        if ((pressedMask | releasedMask | lastKey | repeatCount | keysDown | keysRepeat) != 0) {
            keysRepeat = 0;
            keysDown = 0;
            repeatCount = 0;
            lastKey = 0;
            releasedMask = 0;
            pressedMask = 0;
        }
        // Uses the same scene rule as run: only scenes whose music was paused resume it.
        if ((((sceneQueue[sceneHead] >= 4) && (sceneQueue[sceneHead] <= 11)) || ((sceneQueue[sceneHead] == 27) && (sceneQueue[(sceneHead
                + 1)
                % 32] >= 4) && (sceneQueue[(sceneHead + 1) % 32] <= 11)))) {
            GameView.resumeMusic();
        }
        // Phase 6 tells the current scene that the canvas is visible again.
        GameView.runScene(6);

    }

    /**
     * Makes the same pause-or-stop choice as hideNotify. playSound uses it when a hide arrived
     * while a sound was starting.
     */
    private static void resumeOrStop() {
        if ((((sceneQueue[sceneHead] >= 4) && (sceneQueue[sceneHead] <= 11))
                || ((sceneQueue[sceneHead] == 27) && (sceneQueue[(sceneHead + 1) % 32] >= 4)
                && (sceneQueue[(sceneHead + 1) % 32] <= 11)))) {
            GameView.pauseMusic();
        } else {
            GameView.stopMusic();
        }
    }

    /** Pauses the game when the canvas is hidden. */
    public final void hideNotify() {
        // In round scenes 14 to 25 with hintCount above 1, the pause scene is pushed so the game
        // comes back paused.
        if (((sceneQueue[sceneHead] >= 14) && (sceneQueue[sceneHead] <= 25))
                && (hintCount > 1)) {
            pushScene(26);
        }
        if ((((sceneQueue[sceneHead] >= 4) && (sceneQueue[sceneHead] <= 11))
                || ((sceneQueue[sceneHead] == 27) && (sceneQueue[(sceneHead + 1) % 32] >= 4) && (sceneQueue[(sceneHead + 1)
                % 32] <= 11)))) {
            GameView.pauseMusic();
        } else {
            GameView.stopMusic();
        }
        // The hidden bit is set after the music handling; render and run check it to stop drawing.
        stateFlags |= 2;
        // Resets the pause menu cursor unless the scene in the queue slot before it is 27.
        if ((sceneQueue[sceneHead] == 26) && (sceneQueue[(sceneHead + 32 - 1) %
                32] != 27)) {
            cursorPos = 0;

        }
        // In scene 50, state[0] is reset when state exists.
        if ((sceneQueue[sceneHead] == 50) && (state != null)) {
            state[0] = 0;

        }

    }

    /**
     * Flags pile up in pressedMask until the next frame. lastKey keeps the flag for key repeat.
     */
    protected final void keyPressed(int key) {
        int k;
        pressedMask |= (k = keyCodeToFlag(key));
        lastKey = k;
    }

    /**
     * Any release ends key repeat, even a release of a different key.
     */
    protected final void keyReleased(int key) {
        releasedMask |= keyCodeToFlag(key);
        lastKey = -1;
    }

    /**
     * Negative key codes are folded to positive, so -1 and 1 give the same flag. Number keys, star
     * and pound map to low bits, key codes 1 to 7, 23 and 24 map to higher bits, and every other
     * code gives 0, which is ignored.
     */
    private static int keyCodeToFlag(int keyCode) {

        if (keyCode < 0) {
            keyCode = -keyCode;

        }

        switch (keyCode) {
            case KEY_NUM1:
                return 2;

            case KEY_NUM2:
                return 4;

            case KEY_NUM3:
                return 8;

            case KEY_NUM4:
                return 16;

            case KEY_NUM5:
                return 32;

            case KEY_NUM6:
                return 64;

            case KEY_NUM7:
                return 128;

            case KEY_NUM8:
                return 256;

            case KEY_NUM9:
                return 512;

            case KEY_NUM0:
                return 1;

            case KEY_STAR:
                return 2048;

            case KEY_POUND:
                return 1024;
            case 6:
                return 8192;

            case 1:
                return 16384;

            case 2:
                return 131072;

            case 5:
                return 262144;

            case 3:
                return 32768;

            case 4:
                return 65536;

            case 7:
                return 4096;

            case 23: // '\027'
                return 524288;

            case 24: // '\030'
                return 1048576;
            default:
                return 0;

        }
    }

    private static void closeStream() {

        // Close failures are ignored. The stream and offset reset either way, so the next load
        // reopens the file.
        try {
            resourceStream.close();
        } catch (Exception e) {
        }
        resourceStream = null;
        resourceOffset = 0;
    }

    /**
     * Reads one entry of a string table. data[0] is the width w of its numbers, the entry count
     * follows big-endian, and the w-byte offsets start at byte 3. The text begins after the offset
     * table, at 3 + count * w plus the entry's offset, and runs to a zero byte, decoded as
     * US-ASCII. With w 2 and 100 entries, text starts at byte 203.
     */
    private static String readString(byte[] data, int index) {
        // With no data, the entry already in the string table is returned.
        if (data == null) {
            return strings[index];
        }
        byte width = data[0];
        int count = 0;
        for (int i = 0; i < width; i++) {
            count = (count << 8) + (data[i + 1] & 0xFF);
        }
        int offset = 0;
        for (int i = 0; i < width; i++) {
            offset = (offset << 8) + (data[i + 3 + index * width] & 0xFF);
        }
        int start;
        int end;
        for (start = offset + (count * width + 3), end = start; data[end] != 0; end++) {
            /* empty */
        }
        String value = null;
        // A failed decode leaves the entry null.
        try {
            value = new String(data, start, end - start, "US-ASCII");
        } catch (Exception ex) {
        }
        return value;
    }

    /**
     * Reads the count from the header: the width in byte 0, then that many big-endian bytes. Width
     * 2 with bytes 0x00 and 0x64 gives 100.
     */
    private static int readCount(byte[] data) {
        byte width = data[0];
        int count = 0;
        for (int i = 0; i < width; i++) {
            count = (count << 8) + (data[i + 1] & 0xFF);
        }
        return count;
    }

    public static byte[] loadResource(int id, boolean last) {

        // Looks up the file, offset and length for the id in the three tables.
        int resourceId = spriteFile(id);
        int offset = spriteOffset(id);
        int expectedLength = spriteSize(id);

        // Switching to another file closes any open stream first.
        if (currentResourceId != resourceId) {

            if (resourceStream != null){
                closeStream();

            }
            currentResourceId = resourceId;

        }

        // Opens the file through the MIDlet class, under resourcePrefix.
        if (resourceStream == null) {
            resourceStream = GameApp.midlet.getClass()
                    .getResourceAsStream(resourcePrefix + spriteName(id));
            resourceStream.mark(0);
            resourceOffset = 0;

        }

        int skip;
        // Skips forward from the current stream position. An offset behind that position cannot be
        // reached; that case, like any read failure, prints a message and returns null.
        if ((skip = offset - resourceOffset) >= 0) {
            try {
                resourceStream.skip(skip);

                byte[] out = new byte[expectedLength];

                // readFully blocks until all expectedLength bytes have arrived, or fails at the
                // end of the file.
                new DataInputStream(resourceStream).readFully(out, 0, expectedLength);
                if (last) {
                    closeStream();
                } else {
                    resourceOffset += skip + expectedLength;
                }

                // The stream is closed after every read, so the next call reopens the file and
                // skips from its start.
                closeStream();

                return out;
            } catch (Exception e) {
            }
        }

        System.out.println("OFFSET IS NEGATIVE!!!!!!!!!!!!");
        return null;
    }

}

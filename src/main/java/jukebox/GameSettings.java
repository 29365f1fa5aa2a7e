/*
 * Drives a portrait 240x320 full-screen MIDP front end on its own thread. A frame loop reads keys,
 * repaints into a back buffer and paces itself near 83 ms per frame. paint dispatches on
 * screenState to a per-screen routine that both draws and handles that frame's input. Screens
 * change by direct assignment or through pushState/popState, a stack of screen, subState and
 * selectedIndex that overlay menus also use to find the screen beneath them. Layouts, colours,
 * glyphs, strings, pictures and sounds come from packed resources (/str, /spr, /pic, /snd), loaded
 * and released in stages. The flow ends by opening a URL from an application property or by
 * running one of five game modules chosen by selectedSlot; per-slot counters and the chosen string
 * set are kept in a record store.
 */
package jukebox;

import app.game.AppHolder;

import app.game2.Launcher;

import BRBO.GameApp;

import game.GameContext;

import MMN.MmnModule;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * All state is static, so the single instance mainly supplies the Canvas callbacks and the
 * Runnable for the frame thread. The static screen routines reach the drawing surface only through
 * activeGraphics.
 */
public final class GameSettings extends Canvas implements Runnable {
    /**
     * The layout metrics from here down to lineHeight are read in order from /str entry 1 by
     * loadScreenData(7, true), or derived from those values there. Until that has run they are all
     * zero.
     */
    static int iconInset;
    static int bottomBarHeight;
    static int reservedCount;
    static int cellSize;
    static int rowGap;
    static int labelWidth;
    static int listTopY;
    static int iconGap;
    /**
     * Height of the band drawn across the middle of the screen behind overlay menus, placed at
     * (320 - barHeight) / 2.
     */
    static int barHeight;
    static int highlightWidth;
    static int itemFontIndex;
    /**
     * Top of the two-line choice drawn by drawChoiceScreen; each of its lines is lineHeight tall
     * and choiceWidth wide, centred on x 120.
     */
    static int choiceY;
    static int choiceWidth;
    static int choiceFontIndex;
    static int itemWidth;
    static int itemHeight;
    static int iconAreaWidth;
    /**
     * Once derived this always equals labelWidth (itemWidth minus iconAreaWidth minus iconGap). A
     * label scrolls only by the amount its measured width exceeds it.
     */
    static int labelAreaWidth;
    /**
     * Row pitch of the centred menu lists, equal to cellSize.
     */
    static int rowStep;
    /**
     * cellSize + 2; the height of each line of the two-line choice.
     */
    static int lineHeight;
    /**
     * cursorStyle 0 draws the selection frame as one rectangle; any other value draws two
     * overlapping rectangles. The colours that follow are read from layout data, like the metrics
     * above.
     */
    public static int cursorStyle;
    public static int cursorColor;
    public static int barBackColor;
    public static int barBorderColor;
    public static int highlightColor;
    public static int choiceFillColor;
    public static int choiceBorderColor;
    /**
     * Palette colour that createRecoloredImage searches for in the font PNG. fontPage1Color is the
     * colour written in its place to build font page 1.
     */
    public static int keyColor;
    public static int fontPage1Color;
    public static int backgroundColor;
    /**
     * Set once by startThread; run ends when quitRequested is seen.
     */
    public static Thread gameThread = null;
    /**
     * Surface all static drawing goes to. paint points it at the back buffer, and updateTransition
     * briefly swaps it to transitionGraphics to render off screen.
     */
    public static Graphics activeGraphics;
    /**
     * Counts paints. pushState resets it to 0, so it also measures the frames spent on the current
     * pushed screen, which updateHandOver relies on.
     */
    public static int frameCounter = 0;
    /**
     * Current screen, dispatched on in paint. It starts at -1 (splash). With 15 or 16, pause and
     * resume do nothing. 17 is the landscape notice set by sizeChanged.
     */
    public static int screenState = -1;
    /**
     * Its meaning depends on screenState: a step counter on loading screens, the carousel position
     * 0..5 on screen 5 (-1 while fading), or the value a menu was opened with.
     */
    public static int subState;
    public static boolean paused = false;
    public static boolean quitRequested = false;
    /**
     * Time of the last frame tick. frameDelta is the gap between the two latest ticks, and
     * stateTimer adds it up for the timed screens.
     */
    public static long lastTickTime = System.currentTimeMillis();
    public static long stateTimer = 0L;
    public static long frameDelta = 0L;
    public static long frameSleepMs;
    public static Image backBuffer = null;
    public static Graphics backBufferGraphics = null;
    /**
     * URL handed to platformRequest. updateHandOver fills it while strings are still loaded, and
     * openUrl keeps that value when its own property lookup returns null.
     */
    private static String fullVersionUrl;
    /**
     * Set just before a platformRequest call. hideNotify uses it with the two pending flags to
     * avoid pushing a pause menu while the application is leaving for a URL.
     */
    public static boolean platformRequested = false;
    /**
     * Raised by input handling inside paint and serviced by run after the repaint, so the request
     * happens outside the drawing code.
     */
    public static boolean pendingPurchase = false;
    public static boolean pendingLaunch = false;
    /**
     * Index of the first of the five visible rows of the six-entry list on screen 4; it ranges
     * from 0 to 1.
     */
    public static int scrollTop = 0;
    /**
     * Key bits come from mapKeyCode. keyPressed adds bits to pendingKeys. Each frame
     * updateKeyState moves them into heldKeys, so heldKeys holds only the presses since the last
     * frame. pressedKeys keeps those bits that were not also in previousKeys.
     */
    public static int heldKeys;
    public static int previousKeys;
    public static int pendingKeys;
    public static int pressedKeys;
    /**
     * Thirty-six slots: 0..14 hold pictures from /pic, 20 holds /spr entry 0, and 21..35 hold /spr
     * entries 1..15. Slots below 15 form groups of five selected by a slot number.
     */
    public static Image[] images;
    public static long lastSoundTime = 0L;
    /**
     * Chosen on the title screen: true when key bit 32 was newly pressed, false when bit 64 was
     * used.
     */
    public static boolean soundEnabled;
    /**
     * Highlighted row in lists and menus. It also serves as the picture-load counter on screen 3
     * and as the move direction (-1, 0, 1) on screen 5.
     */
    public static int selectedIndex;
    public static boolean blinkOn;
    public static boolean needsRedraw = true;
    /**
     * Per-slot counters for five slots, stored as record 1 of JB_RMS. A new store starts every
     * slot at 5.
     */
    public static byte[] recordData = new byte[5];
    /**
     * Chosen string set, stored as the first byte of record 2. It is -1 when none was chosen, and
     * string set 0 (pack entry 2) is used then.
     */
    public static byte savedSlot = 0;
    /**
     * Per-slot bits that replace text id 18 with ids 30..33. With these values only slots 2 and 4
     * have bit 0 set, which gives text 30.
     */
    public static byte[] flagBits = { 0, 0, 1, 0, 1, 0 };
    /**
     * Slot picked on screen 10, copied from its subState. It selects the game module, the URL
     * property suffix and the picture group.
     */
    public static int selectedSlot;
    /**
     * Index 0 is played on selection and index 1 on cursor moves, as handleInput uses them.
     */
    public static Player[] players = new Player[2];
    /**
     * Each row lists the string ids of one menu's items, followed by the index of its first
     * selectable item. Row 2 ends in 1, so its first entry, string 20, is shown but cannot be
     * highlighted.
     */
    public static final int[][] menuLayouts;
    /**
     * Set by openUrl and launchUrl; it keeps hideNotify from pushing a menu over the purchase
     * screen once the application is leaving.
     */
    public static boolean exitingToUrl = false;
    /**
     * Marquee state of the scroll list: [0] current label offset in pixels, [1] largest offset for
     * the selected label, [2] frames left in the pause, [3..8] measured widths of the six labels.
     */
    public static int[] animState;
    /**
     * [0] move direction, [2] carousel position being left, [3] position being entered.
     */
    public static int[] transitionState;
    /**
     * Only row 1 is used. It holds the ARGB pixels of the entering page, whose alpha
     * setPageAlpha rewrites on each fade frame.
     */
    public static int[][] transitionPixels;
    public static Image transitionImage;
    public static Graphics transitionGraphics;
    /**
     * Alpha given to the entering page. It steps by 31 and is clamped to 255, which ends the fade.
     */
    public static int fadeLevel;
    /**
     * itemCount and firstSelectable bound menu navigation. selectedItem is the string id under the
     * cursor, which handleInput switches on.
     */
    static int itemCount;
    static int selectedItem;
    static int firstSelectable;
    /**
     * String ids of the language names, one per string set. languageList holds indices into
     * languageIds in display order and is built empty here.
     */
    static final int[] languageIds;
    static final int[] languageList;
    /**
     * Tables read from /str entry 1. Their row formats are described where drawLayout reads them.
     */
    static int[][] screenLayouts;
    static int[][] spriteParts;
    static int[][] textParts;
    static int[][] progressBars;
    static int[][] sliderBars;
    static int[][] buttonBoxes;
    static int[][] softKeyParts;
    /**
     * Bouncing offset of the slider arrows. scrollDirection flips between 1 and -1 at either end.
     */
    static int scrollDirection;
    static int scrollOffset;
    /**
     * Module instances created by loadModule stage 0 for slots 0 to 4, in this order.
     */
    public static AppHolder asp3Module;
    public static Launcher bbrkModule;
    public static GameApp brboModule;
    public static GameContext mdplModule;
    public static MmnModule mmnModule;
    /**
     * Stack of [screenState, subState, selectedIndex] rows saved by pushState, with room for 20
     * rows. stateDepth is the index of the top row and is -1 when the stack is empty.
     */
    static int[][] stateHistory;
    static int stateDepth;
    /**
     * Indexed by character byte: source x, source y, width and height of the glyph inside the font
     * image.
     */
    private static char[][] glyphTable;
    /**
     * Height of the tallest glyph, used as the line height for all text.
     */
    private static int maxGlyphHeight;
    /**
     * Page 0 is the font as stored; page 1 is the same PNG with keyColor replaced. fontPage
     * selects which one glyphs are cut from.
     */
    private static Image[] fontImages;
    /**
     * Decoded text of the current string set, each string ended by a 0 byte. stringOffsets[j] is
     * the position just after the end of string j.
     */
    static byte[] stringData;
    static short[] stringOffsets;
    static int fontPage;
    /**
     * Per-line pixel widths of the text being laid out, for up to 30 lines. wrapAndDrawBytes
     * borrows slot 0 as a running width.
     */
    static int[] lineWidths;
    /**
     * textBlockHeight and maxLineWidth are outputs of the last drawTextBlock call. lineSpacing and
     * charSpacing come from layout data.
     */
    static int textBlockHeight;
    static int maxLineWidth;
    static int lineSpacing;
    static int charSpacing;
    /**
     * One-shot flag: the next drawTextBlock only measures, then clears it.
     */
    static boolean measureOnly;
    /**
     * Clip saved by setClipIfVisible and restored by restoreClip around each glyph.
     */
    static int clipX;
    static int clipY;
    static int clipWidth;
    static int clipHeight;
    /**
     * The open pack: its path, entry count and offsets and, when preloaded, each entry's bytes.
     * readPosition is the shared cursor for readInt, readShort, readChar and readImage.
     */
    static String currentResourcePath;
    static int resourceCount;
    static int[] resourceOffsets;
    static byte[][] resourceData;
    static int readPosition;
    /**
     * Screen to return to when the landscape notice is left.
     */
    int previousScreen;
    
    /**
     * Loads the saved counters and the string-set choice before the frame thread starts, because
     * the first screens read savedSlot when they load strings.
     */
    public GameSettings() {
        this.previousScreen = 0;
        loadRecordStore();
        this.startThread();
    }
    
    /**
     * Creates and starts the frame thread; the constructor calls it once.
     */
    public final void startThread() {
        (GameSettings.gameThread = new Thread(this)).start();
    }
    
    /**
     * Does nothing once a game module has taken over (states 15, 16). Otherwise it makes this
     * canvas current again in full screen and clears the pause so run resumes updating.
     */
    public final void resume() {
        if (GameSettings.screenState == 15 || GameSettings.screenState == 16) {
            return;
        }
        Display.getDisplay(CMIDlet.midlet).setCurrent(this);
        this.setFullScreenMode(true);
        GameSettings.paused = false;
        GameSettings.needsRedraw = true;
    }
    
    /**
     * Runs the hideNotify logic first so the matching pause menu is pushed. It then forces paused
     * to true, because hideNotify skips its own work in some cases.
     */
    public final void pause() {
        if (GameSettings.screenState == 15 || GameSettings.screenState == 16) {
            return;
        }
        this.hideNotify();
        GameSettings.paused = true;
        GameSettings.needsRedraw = true;
    }
    
    /**
     * Skipped on the landscape notice. Also skipped when already paused, or when a URL request is
     * pending and platformRequest has already been issued, so leaving for the URL does not push a
     * menu.
     */
    public final void hideNotify() {
        if (GameSettings.screenState == 17) {
            return;
        }
        if (!GameSettings.paused && (!GameSettings.pendingPurchase && !GameSettings.pendingLaunch || !GameSettings.platformRequested)) {
            // Puts the matching pause menu over the current screen. The list gets menu 6, a
            // carousel page or the two-line choice gets menu 7 keeping its position, and the
            // purchase screen gets menu 13. If a menu is already showing, only its highlight is
            // reset.
            switch (GameSettings.screenState) {
                case 4: {
                    pushState(6, 0, 0);
                    break;
                }
                case 10: {
                    // subState -1 means a page fade is in progress, and no menu is pushed then.
                    if (GameSettings.subState != -1) {
                        pushState(7, GameSettings.subState, 0);
                        break;
                    }
                    break;
                }
                case 5: {
                    if (GameSettings.subState != -1) {
                        pushState(7, GameSettings.subState, 0);
                        break;
                    }
                    break;
                }
                case 12: {
                    // Not pushed once openUrl or launchUrl has started leaving the application.
                    if (!GameSettings.exitingToUrl) {
                        pushState(13, 0, 2);
                        break;
                    }
                    break;
                }
                case 6:
                case 7: {
                    GameSettings.selectedIndex = 0;
                    break;
                }
                case 13: {
                    GameSettings.selectedIndex = 2;
                    break;
                }
            }
            // Clearing the keys stops a press made before the pause from acting after it.
            GameSettings.paused = true;
            resetKeyState();
        }
    }
    
    /**
     * Clears the pause and restores the full portrait clip. frameDelta becomes 0 so the first
     * frame afterwards adds no time to stateTimer.
     */
    public final void showNotify() {
        if (GameSettings.screenState == 17) {
            return;
        }
        GameSettings.paused = false;
        if (GameSettings.activeGraphics != null) {
            GameSettings.activeGraphics.setClip(0, 0, 240, 320);
        }
        resetKeyState();
        GameSettings.frameDelta = 0L;
        GameSettings.needsRedraw = true;
    }
    
    /**
     * A width greater than the height switches to the landscape notice (state 17) with a 320x240
     * back buffer. The screen to return to is saved only if the notice is not already up, so a
     * second landscape event does not overwrite it.
     */
    protected final void sizeChanged(final int width, final int height) {
        if (width > height) {
            if (GameSettings.screenState != 17) {
                this.previousScreen = GameSettings.screenState;
            }
            GameSettings.backBuffer = Image.createImage(320, 240);
            GameSettings.backBufferGraphics = GameSettings.backBuffer.getGraphics();
            GameSettings.screenState = 17;
            GameSettings.needsRedraw = true;
        }
        else if (GameSettings.screenState == 17) {
            // Back to portrait. The screen is restored before hideNotify runs, so hideNotify sees
            // the real screen and pushes its pause menu; showNotify then clears the pause and the
            // keys.
            GameSettings.screenState = this.previousScreen;
            GameSettings.needsRedraw = true;
            GameSettings.backBuffer = Image.createImage(240, 320);
            GameSettings.backBufferGraphics = GameSettings.backBuffer.getGraphics();
            this.hideNotify();
            this.showNotify();
        }
    }
    
    /**
     * Called once by run before the loop. It creates the 240x320 back buffer and starts timing
     * from now. An exception while creating the buffer is swallowed, which leaves backBuffer null,
     * and paint then copies nothing to the display.
     */
    private static void resetGameState() {
        try {
            GameSettings.backBuffer = Image.createImage(240, 320);
            GameSettings.backBufferGraphics = GameSettings.backBuffer.getGraphics();
        }
        catch (Exception ex) {}
        GameSettings.lastTickTime = System.currentTimeMillis();
        GameSettings.frameDelta = 0L;
        GameSettings.subState = 0;
        GameSettings.selectedIndex = 0;
    }
    
    /**
     * Frame loop: sample keys, paint through the current screen, carry out pending URL requests,
     * then sleep to pace the frame. It ends only when quitRequested is set, by the quit menu item
     * or by loadModule stage 1.
     */
    public final void run() {
        resetGameState();
        while (!GameSettings.quitRequested) {
            // A negative delta, or one above 700 ms (after a pause or a slow load), is treated as
            // 100 ms, so the timed screens advance by at most one ordinary step.
            if (GameSettings.frameDelta < 0L) {
                GameSettings.frameDelta = 100L;
            }
            if (GameSettings.frameDelta > 700L) {
                GameSettings.frameDelta = 100L;
            }
            // While paused the loop only polls every 50 ms; there are no keys, painting or timing.
            if (GameSettings.paused) {
                try {
                    Thread.sleep(50L);
                }
                catch (Exception ex) {}
            }
            else {
                // Keys are sampled before the repaint because each screen reads them inside paint.
                updateKeyState();
                this.repaint();
                this.serviceRepaints();
                // URL requests raised during paint are carried out here, after the frame has been
                // shown.
                if (GameSettings.pendingPurchase) {
                    openUrl();
                    GameSettings.pendingPurchase = false;
                }
                if (GameSettings.pendingLaunch) {
                    launchUrl(null);
                    GameSettings.pendingLaunch = false;
                }
                // frameDelta becomes the full time since the previous tick, including the previous
                // sleep.
                GameSettings.frameDelta = GameSettings.lastTickTime;
                GameSettings.lastTickTime = System.currentTimeMillis();
                GameSettings.frameDelta = GameSettings.lastTickTime - GameSettings.frameDelta;
                // Target frame time is 83 ms
                GameSettings.frameSleepMs = 83L;
                // Example: a 40 ms delta gives 43 ms of sleep. A 100 ms delta gives -17, which is
                // raised to the 10 ms floor. A negative delta would be capped at 200.
                GameSettings.frameSleepMs -= GameSettings.frameDelta;
                if (GameSettings.frameSleepMs > 200L) {
                    GameSettings.frameSleepMs = 200L;
                }
                if (GameSettings.frameSleepMs < 10L) {
                    GameSettings.frameSleepMs = 10L;
                }
                try {
                    Thread.sleep(GameSettings.frameSleepMs);
                }
                catch (Exception ex2) {}
            }
        }
        // Leaving the loop still honours a request set in the last frame. It then drops the large
        // buffers before destroying the MIDlet.
        if (GameSettings.pendingPurchase) {
            openUrl();
            GameSettings.pendingPurchase = false;
        }
        if (GameSettings.pendingLaunch) {
            launchUrl(null);
            GameSettings.pendingLaunch = false;
        }
        GameSettings.animState = null;
        GameSettings.backBuffer = null;
        GameSettings.backBufferGraphics = null;
        System.gc();
        CMIDlet.midlet.destroyApp(true);
    }
    
    /**
     * Draws the current screen into the back buffer through activeGraphics, then copies the whole
     * buffer to the display. A screen that redraws only part of itself when needsRedraw is false
     * therefore keeps the rest of the previous frame.
     */
    public final void paint(final Graphics graphics) {
        if (GameSettings.backBufferGraphics != null) {
            GameSettings.activeGraphics = GameSettings.backBufferGraphics;
        }
        ++GameSettings.frameCounter;
        // frameCounter * 83 approximates the elapsed milliseconds, and blinkOn is true in the
        // upper half of each 1400 ms cycle. Example: frame 9 gives 747, so it is on; frame 17
        // gives 1411 % 1400 = 11, so it is off.
        if (GameSettings.frameCounter * 83 % 1400 > 700) {
            GameSettings.blinkOn = true;
        }
        else {
            GameSettings.blinkOn = false;
        }
        // Most cases both draw and handle this frame's input. States 6, 7 and 13 use the same menu
        // routine with layouts 0, 1 and 2.
        switch (GameSettings.screenState) {
            case -1: {
                updateSplash();
                break;
            }
            case 0: {
                updateIntro();
                break;
            }
            case 1: {
                drawLanguageList();
                break;
            }
            case 2: {
                drawTitleScreen();
                break;
            }
            case 4: {
                drawScrollList();
                break;
            }
            case 6: {
                drawMenuScreen(0);
                break;
            }
            case 7: {
                drawMenuScreen(1);
                break;
            }
            case 12: {
                drawPurchaseScreen();
                break;
            }
            case 13: {
                drawMenuScreen(2);
                break;
            }
            case 5: {
                updateTransition();
                break;
            }
            case 3: {
                updatePictureLoader();
                break;
            }
            case 8: {
                drawLanguageChoices();
                break;
            }
            case 14: {
                updateAssetLoad();
                break;
            }
            case 17: {
                drawLandscapeNotice(GameSettings.activeGraphics, GameSettings.needsRedraw);
                break;
            }
            case 10: {
                drawChoiceScreen(true);
                break;
            }
            case 9: {
                updateHelpScreen();
                break;
            }
            case 11: {
                updateHandOver();
                break;
            }
        }
        if (GameSettings.backBuffer != null) {
            graphics.drawImage(GameSettings.backBuffer, 0, 0, 0);
        }
    }
    
    private static boolean isTimeUp(final long timer, final long target) {
        return timer >= target;
    }
    
    /**
     * Splash. The first frame loads layout data (group 7) and sprite images 21..35 (group 3).
     * images[28] is then shown centred on backgroundColor until stateTimer reaches 3000 ms, and
     * the intro follows.
     */
    private static void updateSplash() {
        switch (GameSettings.subState) {
            case 0: {
                loadScreenData(7, true);
                loadScreenData(3, true);
                GameSettings.stateTimer = 0L;
                ++GameSettings.subState;
                break;
            }
            case 1: {
                GameSettings.activeGraphics.setColor(GameSettings.backgroundColor);
                GameSettings.activeGraphics.fillRect(0, 0, 240, 320);
                GameSettings.activeGraphics.drawImage(GameSettings.images[28], 120, 160, 3);
                GameSettings.stateTimer += GameSettings.frameDelta;
                if (isTimeUp(GameSettings.stateTimer, 3000L)) {
                    ++GameSettings.subState;
                    break;
                }
                break;
            }
            case 2: {
                GameSettings.subState = 0;
                GameSettings.screenState = 0;
                break;
            }
        }
    }
    
    /**
     * Intro. Loading is spread over one frame per step (images[20], then strings, then fonts)
     * while images[26] is shown on black. It moves to the title once 3000 ms have passed since
     * step 0.
     */
    private static void updateIntro() {
        if (GameSettings.subState > 0) {
            GameSettings.stateTimer += GameSettings.frameDelta;
            GameSettings.activeGraphics.setColor(0);
            GameSettings.activeGraphics.fillRect(0, 0, 240, 320);
            GameSettings.activeGraphics.drawImage(GameSettings.images[26], 120, 160, 3);
        }
        switch (GameSettings.subState) {
            case 0: {
                GameSettings.stateTimer = 0L;
                ++GameSettings.subState;
                break;
            }
            case 1: {
                loadScreenData(5, true);
                ++GameSettings.subState;
                break;
            }
            case 2: {
                loadScreenData(1, true);
                ++GameSettings.subState;
                break;
            }
            // Spare step: one frame with no loading.
            case 3: {
                ++GameSettings.subState;
                break;
            }
            case 4: {
                loadScreenData(2, true);
                ++GameSettings.subState;
                break;
            }
            case 5: {
                // Loading frames count toward the 3000 ms, so slow loading shortens the remaining
                // wait.
                if (!isTimeUp(GameSettings.stateTimer, 3000L)) {
                    break;
                }
                ++GameSettings.subState;
                break;
            }
            case 6: {
                GameSettings.subState = 0;
                GameSettings.screenState = 2;
                break;
            }
        }
    }
    
    /**
     * Title: draws layout 0 with all parts; input chooses the sound setting and moves on to the
     * picture loader.
     */
    private static void drawTitleScreen() {
        drawLayout(0, 31, -1, 0, 0);
        handleInput();
    }
    
    /**
     * Picture loader. Each frame loads one picture through loadScreenData(6) and draws layout 1
     * with its progress bar at selectedIndex of 15. When that call returns true (all 15 loaded),
     * images[20] is released, sounds are loaded and the scroll list is pushed; pushState resets
     * selectedIndex to 0 for the list.
     */
    private static void updatePictureLoader() {
        if (!loadScreenData(6, true)) {
            drawLayout(1, 31, -1, 15, GameSettings.selectedIndex);
        }
        else {
            loadScreenData(5, false);
            loadScreenData(4, true);
            pushState(4, 0, 0);
        }
    }
    
    /**
     * Six-entry list with a marquee on the selected label. The first frame measures every label,
     * and any frame with subState 1 restarts the marquee for the current row.
     */
    private static void drawScrollList() {
        if (GameSettings.subState == 0) {
            GameSettings.animState = new int[9];
            setFontPage(0);
            // Measure each label to know how far it may scroll
            for (int i = 0; i < 6; ++i) {
                GameSettings.measureOnly = true;
                // Rows 0..4 use string ids 50, 52, ..., 58 and the sixth row uses string 34.
                // Position is irrelevant while only measuring.
                if (i < 5) {
                    drawStringById(50 + i * 2, GameSettings.activeGraphics, 240, 320, 0);
                }
                else {
                    drawStringById(34, GameSettings.activeGraphics, 240, 320, 0);
                }
                // maxLineWidth is the width drawTextBlock just measured. It cleared measureOnly,
                // so the flag is set again on each pass.
                GameSettings.animState[3 + i] = GameSettings.maxLineWidth;
            }
            ++GameSettings.subState;
        }
        // Example: a label 180 pixels wide with labelAreaWidth 150 scrolls 30 pixels. A label no
        // wider than labelAreaWidth gives a limit of zero or less and never scrolls.
        if (GameSettings.subState == 1) {
            GameSettings.animState[1] = GameSettings.animState[3 + GameSettings.selectedIndex] - GameSettings.labelAreaWidth;
            GameSettings.animState[0] = 0;
            GameSettings.animState[2] = 12;
            ++GameSettings.subState;
        }
        drawItemList(true);
        // Marquee cycle: wait 12 frames, move one pixel per frame up to the limit, wait 12 frames,
        // jump back to 0 and wait again.
        if (GameSettings.animState[2] > 0) {
            --GameSettings.animState[2];
            if (GameSettings.animState[2] == 0 && GameSettings.animState[0] != 0) {
                GameSettings.animState[2] = 12;
                GameSettings.animState[0] = 0;
            }
        }
        else if (GameSettings.animState[0] >= GameSettings.animState[1]) {
            GameSettings.animState[2] = 12;
        }
        else {
            ++GameSettings.animState[0];
        }
        // Only the list parts need drawing from now on; drawItemList repaints the full background
        // only while needsRedraw is set.
        GameSettings.needsRedraw = false;
        handleInput();
    }
    
    /**
     * Draws the markers above and below the list from the two halves of images[29], each clipped
     * to half its width. The left half goes above the first row; the right half goes below the
     * fifth, with the image shifted left by half its width. At the first or last entry the marker
     * is painted over with layout 2's background instead. Example: a 40-pixel-wide image gives x =
     * (240 - 20) >> 1 = 110.
     */
    private static void drawListMarkers() {
        int x = 240 - (GameSettings.images[29].getWidth() >> 1) >> 1;
        int y = GameSettings.listTopY - GameSettings.images[29].getHeight() - 5;
        GameSettings.activeGraphics.setClip(x, y, GameSettings.images[29].getWidth() >> 1, GameSettings.images[29].getHeight());
        if (GameSettings.selectedIndex != 0) {
            GameSettings.activeGraphics.drawImage(GameSettings.images[29], x, y, 0);
        }
        else {
            drawLayout(2, 1, -1, 0, 0);
        }
        x = 240 - (GameSettings.images[29].getWidth() >> 1) >> 1;
        // Just below the fifth row: five row pitches minus the trailing gap, plus 5.
        y = GameSettings.listTopY + 5 * (GameSettings.itemHeight + GameSettings.rowGap) - GameSettings.rowGap + 5;
        GameSettings.activeGraphics.setClip(x, y, GameSettings.images[29].getWidth() >> 1, GameSettings.images[29].getHeight());
        if (GameSettings.selectedIndex != 5) {
            GameSettings.activeGraphics.drawImage(GameSettings.images[29], x - (GameSettings.images[29].getWidth() >> 1), y, 0);
        }
        else {
            drawLayout(2, 1, -1, 0, 0);
        }
        GameSettings.activeGraphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * Draws the five visible rows. With animate false (as a backdrop under menus) it draws only
     * while needsRedraw is set. The full background is repainted only on needsRedraw; otherwise
     * each row repaints its own patch.
     */
    private static void drawItemList(final boolean animate) {
        if (!animate && !GameSettings.needsRedraw) {
            return;
        }
        if (GameSettings.needsRedraw) {
            GameSettings.activeGraphics.setClip(0, 0, 240, 320);
            drawLayout(2, 31, -1, 0, 0);
        }
        drawListMarkers();
        for (int i = GameSettings.scrollTop; i < GameSettings.scrollTop + 5; ++i) {
            int x = (240 - GameSettings.itemWidth) / 2;
            final int y = GameSettings.listTopY + (i - GameSettings.scrollTop) * (GameSettings.itemHeight + GameSettings.rowGap);
            final int w = GameSettings.itemWidth;
            final int h = GameSettings.itemHeight;
            int cursorOffset = 0;
            // The clip has a 3-pixel margin around the row. Background is repainted there to erase
            // the old frame, and a frame is drawn only around the selected row while animating.
            GameSettings.activeGraphics.setClip(x - 3, y - 3, w + 6, h + 6);
            drawLayout(2, 1, -1, 0, 0);
            GameSettings.activeGraphics.setColor(GameSettings.cursorColor);
            if (GameSettings.selectedIndex == i && animate) {
                cursorOffset = 0 - GameSettings.animState[0];
                if (GameSettings.cursorStyle == 0) {
                    GameSettings.activeGraphics.drawRect(x - 2, y - 2, w + 3, h + 3);
                }
                else {
                    GameSettings.activeGraphics.drawRect(x - 3, y - 2, w + 5, h + 3);
                    GameSettings.activeGraphics.drawRect(x - 2, y - 3, w + 3, h + 5);
                }
            }
            // The icon is clipped to the row plus 1 pixel and centred in the iconAreaWidth cell;
            // the sixth row uses images[30].
            GameSettings.activeGraphics.setClip(x - 1, y - 1, w + 2, h + 2);
            if (i < 5) {
                GameSettings.activeGraphics.drawImage(GameSettings.images[0 + i], x + (GameSettings.iconAreaWidth - GameSettings.images[0 + i].getWidth()) / 2, y + (GameSettings.itemHeight - GameSettings.images[0 + i].getHeight()) / 2, 0);
            }
            else {
                GameSettings.activeGraphics.drawImage(GameSettings.images[30], x + (GameSettings.iconAreaWidth - GameSettings.images[30].getWidth()) / 2, y + (GameSettings.itemHeight - GameSettings.images[30].getHeight()) / 2, 0);
            }
            x += GameSettings.iconAreaWidth + GameSettings.iconGap;
            // The label clip is labelWidth wide. A label drawn at x plus a negative cursorOffset
            // therefore slides left and is cut off at both edges.
            GameSettings.activeGraphics.setClip(x, y, GameSettings.labelWidth + 1, h + 1);
            setFontPage(0);
            if (i < 5) {
                drawStringById(50 + i * 2, GameSettings.activeGraphics, x + cursorOffset, y + (GameSettings.itemHeight - GameSettings.maxGlyphHeight) / 2, 0);
            }
            else {
                drawStringById(34, GameSettings.activeGraphics, x + cursorOffset, y + (GameSettings.itemHeight - GameSettings.maxGlyphHeight) / 2, 0);
            }
        }
    }
    
    private static void resetSubState() {
        GameSettings.subState = 0;
    }
    
    /**
     * Sets the alpha byte of every pixel in the row that is not fully transparent. Fully
     * transparent pixels stay at 0, so the page's transparent areas stay see-through during the
     * fade.
     */
    private static void setPageAlpha(final int pageIndex, final int alpha) {
        if (GameSettings.transitionPixels[pageIndex] == null) {
            return;
        }
        for (int i = 0; i < GameSettings.transitionPixels[pageIndex].length; ++i) {
            final int rgb = GameSettings.transitionPixels[pageIndex][i] & 0xFFFFFF;
            if ((GameSettings.transitionPixels[pageIndex][i] & 0xFF000000) != 0) {
                GameSettings.transitionPixels[pageIndex][i] = rgb + (alpha << 24);
            }
        }
    }
    
    /**
     * Six-page carousel. When idle it draws page subState and reads keys. A set selectedIndex
     * starts a move: both pages are rendered off screen. With subState -1, each frame fades the
     * entering page in over the one being left.
     */
    private static void updateTransition() {
        if (GameSettings.subState == -1) {
            if (GameSettings.fadeLevel == 255) {
                GameSettings.subState = GameSettings.selectedIndex;
                // After a forward move selectedIndex still holds the page being left, so one step
                // forward with wrap reaches the entered page. After a backward move it already
                // holds the entered page. Either way subState ends on the entered position.
                if (GameSettings.transitionState[0] > 0) {
                    ++GameSettings.subState;
                    GameSettings.subState %= 6;
                }
                GameSettings.selectedIndex = 0;
                GameSettings.transitionState = null;
                GameSettings.transitionPixels = null;
            }
            else {
                // Each fade frame draws the old page, then the new page on top with the current
                // alpha. Alpha runs 31, 62, ..., 248 over eight frames; the ninth frame sees 255
                // and finishes.
                GameSettings.activeGraphics.setClip(0, 0, 240, 320);
                GameSettings.activeGraphics.drawImage(GameSettings.transitionImage, 0, 0, 0);
                setPageAlpha(1, GameSettings.fadeLevel);
                GameSettings.fadeLevel += 31;
                if (GameSettings.fadeLevel > 255) {
                    GameSettings.fadeLevel = 255;
                }
                GameSettings.activeGraphics.drawRGB(GameSettings.transitionPixels[1], 0, GameSettings.transitionImage.getWidth(), 0, 0, GameSettings.transitionImage.getWidth(), GameSettings.transitionImage.getHeight(), true);
            }
        }
        else if (GameSettings.selectedIndex != 0) {
            (GameSettings.transitionState = new int[4])[0] = GameSettings.selectedIndex;
            GameSettings.transitionState[1] -= 30;
            // subState already holds the new position, set by handleInput on the frame the key
            // arrived.
            GameSettings.selectedIndex = GameSettings.subState;
            // Works out the page being left. A forward move uses (new - 1 + 6) % 6, so new 0 gives
            // 5. A backward move uses (new + 1) % 6, so new 5 gives 0.
            if (GameSettings.transitionState[0] > 0) {
                GameSettings.transitionState[3] = GameSettings.selectedIndex;
                --GameSettings.selectedIndex;
                GameSettings.selectedIndex = (GameSettings.selectedIndex + 5 + 1) % 6;
                GameSettings.transitionState[2] = GameSettings.selectedIndex;
            }
            else {
                GameSettings.transitionState[3] = GameSettings.selectedIndex;
                GameSettings.transitionState[2] = (GameSettings.selectedIndex + 1) % 6;
            }
            // Both pages are rendered into transitionImage through transitionGraphics. The new
            // page goes first and its pixels are captured. The old page goes second; it stays in
            // the image and is drawn to the screen as the fade's backdrop.
            if (GameSettings.backBuffer != null && GameSettings.transitionImage != null) {
                GameSettings.activeGraphics.setClip(0, 0, 240, 320);
                GameSettings.fadeLevel = 31;
                GameSettings.transitionPixels = new int[2][];
                final Graphics saveGraphics = GameSettings.activeGraphics;
                GameSettings.activeGraphics = GameSettings.transitionGraphics;
                GameSettings.transitionPixels[1] = new int[GameSettings.transitionImage.getWidth() * GameSettings.transitionImage.getHeight()];
                if (GameSettings.transitionPixels[1] == null) {
                    GameSettings.fadeLevel = 255;
                    return;
                }
                // Positions 0..4 use layout 3 with that page's picture group, and position 5 uses
                // layout 4. Flags 7 draw the background, images and texts, but no soft keys or
                // bars.
                if (GameSettings.transitionState[3] < 5) {
                    drawLayout(3, 7, GameSettings.transitionState[3], 0, 0);
                }
                else {
                    drawLayout(4, 7, 0, 0, 0);
                }
                GameSettings.transitionImage.getRGB(GameSettings.transitionPixels[1], 0, GameSettings.transitionImage.getWidth(), 0, 0, GameSettings.transitionImage.getWidth(), GameSettings.transitionImage.getHeight());
                if (GameSettings.transitionState[2] < 5) {
                    drawLayout(3, 7, GameSettings.transitionState[2], 0, 0);
                }
                else {
                    drawLayout(4, 7, 0, 0, 0);
                }
                GameSettings.activeGraphics = saveGraphics;
                GameSettings.activeGraphics.drawImage(GameSettings.transitionImage, 0, 0, 0);
            }
            else {
                // Without a back buffer or a transition image there is no fade: a level of 255
                // ends the move on the next frame.
                GameSettings.fadeLevel = 255;
            }
            GameSettings.subState = -1;
        }
        else {
            // Idle: draws the current page and reads keys, which may start a move on the next
            // frame.
            drawCarouselPage(true);
            handleInput();
        }
    }
    
    /**
     * Draws carousel page subState, using layout 3 for 0..4 and layout 4 for 5. As a backdrop
     * (interactive false), flags 15 leave out the progress bar, slider and blinking box.
     */
    private static void drawCarouselPage(final boolean interactive) {
        int flags = 31;
        if (!interactive) {
            flags = 15;
        }
        if (GameSettings.subState < 5) {
            drawLayout(3, flags, GameSettings.subState, 0, 0);
        }
        else {
            drawLayout(4, flags, -1, 0, 0);
        }
    }
    
    /**
     * Overlay menu drawn over the screen that opened it. That screen is found in stateHistory; if
     * the top row is itself a menu (a menu opened from a menu), the row below it is used. The
     * screen is redrawn in backdrop mode, then a centred band and the items of
     * menuLayouts[menuType], with the highlighted row filled.
     */
    private static void drawMenuScreen(final int menuType) {
        GameSettings.itemCount = GameSettings.menuLayouts[menuType].length - 1;
        int stackOffset = 0;
        if (GameSettings.stateHistory[GameSettings.stateDepth][0] == 6 || GameSettings.stateHistory[GameSettings.stateDepth][0] == 7) {
            ++stackOffset;
        }
        GameSettings.firstSelectable = GameSettings.menuLayouts[menuType][GameSettings.itemCount];
        if (GameSettings.stateHistory[GameSettings.stateDepth - stackOffset][0] == 4) {
            drawItemList(false);
        }
        else if (GameSettings.stateHistory[GameSettings.stateDepth - stackOffset][0] == 5) {
            drawCarouselPage(false);
        }
        else if (GameSettings.stateHistory[GameSettings.stateDepth - stackOffset][0] == 10) {
            drawChoiceScreen(false);
        }
        else if (GameSettings.stateHistory[GameSettings.stateDepth - stackOffset][0] == 12) {
            drawPurchaseLayout();
        }
        GameSettings.activeGraphics.setClip(0, 0, 240, 320);
        GameSettings.activeGraphics.setColor(GameSettings.barBackColor);
        GameSettings.activeGraphics.fillRect(0, (320 - GameSettings.barHeight) / 2, 240, GameSettings.barHeight);
        GameSettings.activeGraphics.setColor(GameSettings.barBorderColor);
        GameSettings.activeGraphics.drawRect(0, (320 - GameSettings.barHeight) / 2, 239, GameSettings.barHeight);
        // Items are centred vertically. Example: 3 items with rowStep 40 give listTop (320 - 120)
        // / 2 = 100.
        final int listTop = (320 - GameSettings.itemCount * GameSettings.rowStep) / 2;
        for (int i = 0; i < GameSettings.itemCount; ++i) {
            if (GameSettings.selectedIndex == i) {
                GameSettings.activeGraphics.setColor(GameSettings.highlightColor);
                GameSettings.activeGraphics.fillRect((240 - GameSettings.highlightWidth) / 2, listTop + i * GameSettings.rowStep, GameSettings.highlightWidth, GameSettings.rowStep);
            }
            setFontPage(GameSettings.itemFontIndex);
            // Anchor 17 is TOP | HCENTER, so each label is centred on x 120.
            drawStringById(GameSettings.menuLayouts[menuType][i], GameSettings.activeGraphics, 120, listTop + i * GameSettings.rowStep, 17);
        }
        // handleInput acts on the string id rather than the row index, so the same id behaves the
        // same in every layout.
        GameSettings.selectedItem = GameSettings.menuLayouts[menuType][GameSettings.selectedIndex];
        GameSettings.needsRedraw = false;
        handleInput();
    }
    
    /**
     * Full-screen list of language names from languageList, with string 29 drawn as a soft key
     * label at the bottom left. selectedItem is the highlighted language's string id.
     */
    private static void drawLanguageList() {
        GameSettings.itemCount = GameSettings.languageList.length;
        GameSettings.activeGraphics.setColor(GameSettings.barBackColor);
        GameSettings.activeGraphics.fillRect(0, 0, 240, 320);
        final int listTop = (320 - GameSettings.itemCount * GameSettings.rowStep) / 2;
        for (int i = 0; i < GameSettings.itemCount; ++i) {
            if (GameSettings.selectedIndex == i) {
                GameSettings.activeGraphics.setColor(GameSettings.highlightColor);
                GameSettings.activeGraphics.fillRect((240 - GameSettings.highlightWidth) / 2, listTop + i * GameSettings.rowStep, GameSettings.highlightWidth, GameSettings.rowStep);
            }
            setFontPage(GameSettings.itemFontIndex);
            drawStringById(GameSettings.languageIds[GameSettings.languageList[i]], GameSettings.activeGraphics, 120, listTop + i * GameSettings.rowStep, 17);
        }
        // Anchor 36 is BOTTOM | LEFT.
        drawStringById(29, GameSettings.activeGraphics, 2, 320 - GameSettings.bottomBarHeight, 36);
        GameSettings.selectedItem = GameSettings.languageIds[GameSettings.languageList[GameSettings.selectedIndex]];
        GameSettings.needsRedraw = false;
        handleInput();
    }
    
    /**
     * The same list as drawLanguageList, but drawn as an overlay. It is pushed from a menu, so the
     * screen below that menu is looked up one row deeper than in drawMenuScreen, and one row
     * further still if that row is also a menu.
     */
    private static void drawLanguageChoices() {
        GameSettings.itemCount = GameSettings.languageList.length;
        int stackOffset = 0;
        if (GameSettings.stateHistory[GameSettings.stateDepth - 1][0] == 6 || GameSettings.stateHistory[GameSettings.stateDepth - 1][0] == 7) {
            ++stackOffset;
        }
        if (GameSettings.stateHistory[GameSettings.stateDepth - 1 - stackOffset][0] == 4) {
            drawItemList(false);
        }
        else if (GameSettings.stateHistory[GameSettings.stateDepth - 1 - stackOffset][0] == 5) {
            drawCarouselPage(false);
        }
        else if (GameSettings.stateHistory[GameSettings.stateDepth - 1 - stackOffset][0] == 10) {
            drawChoiceScreen(false);
        }
        else if (GameSettings.stateHistory[GameSettings.stateDepth - 1 - stackOffset][0] == 12) {
            drawPurchaseLayout();
        }
        GameSettings.activeGraphics.setClip(0, 0, 240, 320);
        GameSettings.activeGraphics.setColor(GameSettings.barBackColor);
        GameSettings.activeGraphics.fillRect(0, (320 - GameSettings.barHeight) / 2, 240, GameSettings.barHeight);
        GameSettings.activeGraphics.setColor(GameSettings.barBorderColor);
        GameSettings.activeGraphics.drawRect(0, (320 - GameSettings.barHeight) / 2, 239, GameSettings.barHeight);
        final int listTop = (320 - GameSettings.itemCount * GameSettings.rowStep) / 2;
        for (int i = 0; i < GameSettings.itemCount; ++i) {
            if (GameSettings.selectedIndex == i) {
                GameSettings.activeGraphics.setColor(GameSettings.highlightColor);
                GameSettings.activeGraphics.fillRect((240 - GameSettings.highlightWidth) / 2, listTop + i * GameSettings.rowStep, GameSettings.highlightWidth, GameSettings.rowStep);
            }
            setFontPage(GameSettings.itemFontIndex);
            drawStringById(GameSettings.languageIds[GameSettings.languageList[i]], GameSettings.activeGraphics, 120, listTop + i * GameSettings.rowStep, 17);
        }
        GameSettings.selectedItem = GameSettings.languageIds[GameSettings.languageList[GameSettings.selectedIndex]];
        GameSettings.needsRedraw = false;
        handleInput();
    }
    
    /**
     * Draws layout 8 once on entry. After that the buffer is left as it is and only keys are read.
     */
    private static void updateHelpScreen() {
        if (GameSettings.subState == 0) {
            drawLayout(8, 31, -1, 0, 0);
            ++GameSettings.subState;
        }
        handleInput();
    }
    
    /**
     * Two-line choice over layout 5, showing carousel page subState. When interactive
     * (interactive true) it draws every frame, but while nothing else changed it draws only
     * inside a clip around the two lines. As a backdrop it draws only on needsRedraw.
     */
    private static void drawChoiceScreen(final boolean interactive) {
        if (!GameSettings.needsRedraw && !interactive) {
            return;
        }
        if (!GameSettings.needsRedraw) {
            GameSettings.activeGraphics.setClip(120 - GameSettings.choiceWidth / 2 - 1, GameSettings.choiceY, GameSettings.choiceWidth + 2, GameSettings.lineHeight * 2);
        }
        else {
            GameSettings.activeGraphics.setClip(0, 0, 240, 320);
        }
        drawLayout(5, 31, GameSettings.subState, 0, 0);
        // The selected line gets an outer bar in choiceBorderColor and an inner bar in
        // choiceFillColor, inset 2 pixels at top and bottom.
        if (interactive) {
            GameSettings.activeGraphics.setColor(GameSettings.choiceBorderColor);
            GameSettings.activeGraphics.fillRect(120 - GameSettings.choiceWidth / 2, GameSettings.selectedIndex * GameSettings.lineHeight + GameSettings.choiceY, GameSettings.choiceWidth, GameSettings.lineHeight);
            GameSettings.activeGraphics.setColor(GameSettings.choiceFillColor);
            GameSettings.activeGraphics.fillRect(120 - GameSettings.choiceWidth / 2, GameSettings.selectedIndex * GameSettings.lineHeight + GameSettings.choiceY + 2, GameSettings.choiceWidth, GameSettings.lineHeight - 4);
        }
        setFontPage(GameSettings.choiceFontIndex);
        // The text is centred vertically in the first line; the second line is one lineHeight
        // lower.
        final int textY = GameSettings.choiceY + (GameSettings.lineHeight - GameSettings.maxGlyphHeight) / 2;
        drawStringById(11, GameSettings.activeGraphics, 120, textY, 17);
        drawStringById(12, GameSettings.activeGraphics, 120, textY + GameSettings.lineHeight, 17);
        GameSettings.needsRedraw = false;
        if (interactive) {
            handleInput();
        }
    }
    
    /**
     * Hand-over to a game module, with frameCounter as a 24-frame progress bar. One step per frame
     * releases pictures, sounds, sprite images, fonts and strings. The module is then constructed,
     * a 3000 ms wait follows, and the module is started.
     */
    private static void updateHandOver() {
        GameSettings.activeGraphics.setClip(0, 0, 240, 320);
        if (GameSettings.subState < 3) {
            // Steps 0..2 draw the full layout 6. From step 3, after the sprite images were
            // released, only flags 16 are drawn (progress bar, slider and box). From step 5
            // nothing is drawn.
            drawLayout(6, 31, GameSettings.frameCounter, 24, GameSettings.frameCounter);
        }
        else if (GameSettings.subState < 5) {
            drawLayout(6, 16, GameSettings.frameCounter, 24, GameSettings.frameCounter);
        }
        switch (GameSettings.subState) {
            case 0: {
                ++GameSettings.subState;
                loadScreenData(6, false);
                return;
            }
            case 1: {
                ++GameSettings.subState;
                loadScreenData(4, false);
                return;
            }
            case 2: {
                ++GameSettings.subState;
                loadScreenData(3, false);
                return;
            }
            case 3: {
                ++GameSettings.subState;
                loadScreenData(2, false);
                // The URL property is looked up while strings are still loaded, because its key
                // suffix is string 60 + selectedSlot. After strings are released, getString
                // returns empty.
                GameSettings.fullVersionUrl = CMIDlet.midlet.getAppProperty("Full-Version-URL-" + getString(60 + GameSettings.selectedSlot));
                loadScreenData(1, false);
                return;
            }
            case 4: {
                // Waits until the progress bar is full. frameCounter was reset to 0 when this
                // screen was pushed.
                if (GameSettings.frameCounter < 24) {
                    return;
                }
                ++GameSettings.subState;
                GameSettings.stateTimer = 0L;
                loadModule(0);
                return;
            }
            case 5: {
                GameSettings.stateTimer += GameSettings.frameDelta;
                // After 3000 ms the screen is cleared to black, and the next frame starts the
                // module.
                if (isTimeUp(GameSettings.stateTimer, 3000L)) {
                    ++GameSettings.subState;
                    GameSettings.activeGraphics.setColor(0);
                    GameSettings.activeGraphics.fillRect(0, 0, 240, 320);
                }
                return;
            }
            case 6: {
                loadModule(1);
                return;
            }
        }
    }
    
    /**
     * Entered through startGame, one step per frame on black. It reloads strings and fonts, then
     * loads the images layout 7 uses, with picture-group images redirected to selectedSlot.
     * Finally it pushes the purchase screen (12).
     */
    private static void updateAssetLoad() {
        GameSettings.activeGraphics.setColor(0);
        GameSettings.activeGraphics.fillRect(0, 0, 240, 320);
        switch (GameSettings.subState) {
            case 0: {
                loadScreenData(1, true);
                ++GameSettings.subState;
                break;
            }
            case 1: {
                loadScreenData(2, true);
                ++GameSettings.subState;
                break;
            }
            case 2: {
                loadResource("/spr", true);
                // Layout 7 lists its image parts from index 9, and each part's first value is an
                // image slot. Example: slot 7 with selectedSlot 3 becomes 7 / 5 * 5 + 3 = 8.
                for (int i = 9; i < 9 + GameSettings.screenLayouts[7][8]; ++i) {
                    int imageIndex = GameSettings.spriteParts[GameSettings.screenLayouts[7][i]][0];
                    if (GameSettings.selectedSlot != -1 && imageIndex < 15) {
                        imageIndex = imageIndex / 5 * 5 + GameSettings.selectedSlot;
                    }
                    // Slots below 15 come from the /pic pack at the same index. Other slots come
                    // from /spr at slot - 20, matching how loadScreenData(3) fills slots 21..35
                    // from entries 1..15. Each load reopens its pack, because loadResource first
                    // drops the previous one.
                    if (imageIndex < 15) {
                        loadResource("/pic", true);
                        GameSettings.images[imageIndex] = loadImage(imageIndex);
                        unloadResources();
                    }
                    else {
                        loadResource("/spr", true);
                        GameSettings.images[imageIndex] = loadImage(imageIndex - 20);
                        unloadResources();
                    }
                }
                unloadResources();
                ++GameSettings.subState;
                break;
            }
            // Spare frame before moving on.
            case 3: {
                ++GameSettings.subState;
                break;
            }
            case 4: {
                pushState(12, 0, 0);
                break;
            }
        }
    }
    
    /**
     * Purchase screen: layout 7 for selectedSlot, drawn in full only on needsRedraw. Keys either
     * open menu 13 or request the purchase URL.
     */
    private static void drawPurchaseScreen() {
        drawPurchaseLayout();
        GameSettings.needsRedraw = false;
        handleInput();
    }
    
    /**
     * Draws layout 7 only when needsRedraw is set, so the same call also serves as a backdrop
     * under menus.
     */
    private static void drawPurchaseLayout() {
        if (GameSettings.needsRedraw) {
            GameSettings.activeGraphics.setClip(0, 0, 240, 320);
            drawLayout(7, 31, GameSettings.selectedSlot, 0, 0);
        }
    }
    
    /**
     * Landscape notice drawn into the 320x240 buffer. Fonts and strings are reloaded first if a
     * hand-over released them. Strings 47 and 48 are then wrapped within 240 pixels, left aligned
     * and vertically centred on y 120. The notice is drawn once per needsRedraw.
     */
    private static void drawLandscapeNotice(final Graphics graphics, final boolean redraw) {
        if (redraw) {
            if (GameSettings.fontImages == null) {
                loadScreenData(2, true);
            }
            if (GameSettings.stringData == null) {
                loadScreenData(1, true);
            }
            graphics.setColor(0);
            graphics.setClip(0, 0, 320, 240);
            graphics.fillRect(0, 0, 320, 240);
            drawWrappedText(getString(47) + " " + getString(48), graphics, 0, 120, 240, 6);
            GameSettings.needsRedraw = false;
        }
    }
    
    // flags: 1 background, 2 images, 4 texts, 8 soft keys, 16 progress bar, slider and blinking box
    private static void drawLayout(final int layoutIndex, final int flags, final int gameSlot, final int progressMax, final int progressCurrent) {
        // Renders one row of screenLayouts. A row holds: [0..2] fill type and two colours for
        // fillBackground; [3] and [4] the left and right soft key rows in softKeyParts; [5]
        // progress bar, [6] slider and [7] blinking box rows, each 255 for none; [8] the image part
        // count n; then n spriteParts rows; then a text count and that many textParts rows.
        if ((flags & 0x1) != 0x0) {
            fillBackground(GameSettings.activeGraphics, GameSettings.screenLayouts[layoutIndex][0], GameSettings.screenLayouts[layoutIndex][1], GameSettings.screenLayouts[layoutIndex][2]);
        }
        if ((flags & 0x2) != 0x0) {
            // spriteParts rows hold image slot, x, y and anchor.
            for (int i = 9; i < 9 + GameSettings.screenLayouts[layoutIndex][8]; ++i) {
                int imageIndex = GameSettings.spriteParts[GameSettings.screenLayouts[layoutIndex][i]][0];
                // Slots below 15 are groups of five, and gameSlot picks the member. Example:
                // slot 12 with gameSlot 1 draws slot 11.
                if (gameSlot != -1 && imageIndex < 15) {
                    imageIndex = imageIndex / 5 * 5 + gameSlot;
                }
                GameSettings.activeGraphics.drawImage(getImage(imageIndex), GameSettings.spriteParts[GameSettings.screenLayouts[layoutIndex][i]][1], GameSettings.spriteParts[GameSettings.screenLayouts[layoutIndex][i]][2], GameSettings.spriteParts[GameSettings.screenLayouts[layoutIndex][i]][3]);
            }
        }
        if ((flags & 0x4) != 0x0) {
            // textParts rows hold text id, x, y, wrap width (0 for none), anchor and font page.
            for (int i = GameSettings.screenLayouts[layoutIndex][8] + 9 + 1; i < GameSettings.screenLayouts[layoutIndex][8] + 9 + 1 + GameSettings.screenLayouts[layoutIndex][GameSettings.screenLayouts[layoutIndex][8] + 9]; ++i) {
                setFontPage(GameSettings.textParts[GameSettings.screenLayouts[layoutIndex][i]][5]);
                int textId;
                // Ids from 1000 up pick a per-entry text. Even offsets give 51 + 2 * gameSlot
                // and odd ones give 50 + 2 * gameSlot. Example: 1001 with gameSlot 3 gives 56,
                // the same id drawScrollList uses for row 3.
                if ((textId = GameSettings.textParts[GameSettings.screenLayouts[layoutIndex][i]][0]) >= 1000) {
                    final int variantIndex = (textId - 1000) % 2 == 0 ? 2 : 1;
                    textId = variantIndex + (49 + gameSlot * 2);
                }
                // Text 5 gets the MIDlet-Version property appended, and text 13 gets the counter
                // stored for gameSlot.
                if (textId == 5) {
                    drawTextBlockString(getString(5) + " " + CMIDlet.midlet.getAppProperty("MIDlet-Version"), GameSettings.activeGraphics, GameSettings.textParts[GameSettings.screenLayouts[layoutIndex][i]][1], GameSettings.textParts[GameSettings.screenLayouts[layoutIndex][i]][2], GameSettings.textParts[GameSettings.screenLayouts[layoutIndex][i]][4]);
                }
                else if (textId == 13) {
                    drawTextBlockString(getString(13) + " " + GameSettings.recordData[gameSlot], GameSettings.activeGraphics, GameSettings.textParts[GameSettings.screenLayouts[layoutIndex][i]][1], GameSettings.textParts[GameSettings.screenLayouts[layoutIndex][i]][2], GameSettings.textParts[GameSettings.screenLayouts[layoutIndex][i]][4]);
                }
                else {
                    // Text 18 is replaced by one of 30..33 from flagBits[gameSlot]. Later checks
                    // override earlier ones, so the highest set bit among the four wins.
                    if (textId == 18) {
                        if ((GameSettings.flagBits[gameSlot] & 0x1) == 0x1) {
                            textId = 30;
                        }
                        if ((GameSettings.flagBits[gameSlot] & 0x2) >> 1 == 1) {
                            textId = 31;
                        }
                        if ((GameSettings.flagBits[gameSlot] & 0x4) >> 2 == 1) {
                            textId = 32;
                        }
                        if ((GameSettings.flagBits[gameSlot] & 0x8) >> 3 == 1) {
                            textId = 33;
                        }
                    }
                    if (GameSettings.textParts[GameSettings.screenLayouts[layoutIndex][i]][3] > 0) {
                        drawWrappedStringById(textId, GameSettings.activeGraphics, GameSettings.textParts[GameSettings.screenLayouts[layoutIndex][i]][1], GameSettings.textParts[GameSettings.screenLayouts[layoutIndex][i]][2], GameSettings.textParts[GameSettings.screenLayouts[layoutIndex][i]][3], GameSettings.textParts[GameSettings.screenLayouts[layoutIndex][i]][4]);
                    }
                    else {
                        drawStringById(textId, GameSettings.activeGraphics, GameSettings.textParts[GameSettings.screenLayouts[layoutIndex][i]][1], GameSettings.textParts[GameSettings.screenLayouts[layoutIndex][i]][2], GameSettings.textParts[GameSettings.screenLayouts[layoutIndex][i]][4]);
                    }
                }
            }
        }
        if ((flags & 0x8) != 0x0) {
            // softKeyParts rows hold a kind (0 for text, anything else for image), a string id or
            // image slot, and a font page. Anchors 36 (BOTTOM | LEFT) and 40 (BOTTOM | RIGHT)
            // place the two soft keys in the bottom corners, inset by iconInset.
            if (GameSettings.screenLayouts[layoutIndex][3] != 255) {
                if (GameSettings.softKeyParts[GameSettings.screenLayouts[layoutIndex][3]][0] == 0) {
                    setFontPage(GameSettings.softKeyParts[GameSettings.screenLayouts[layoutIndex][3]][2]);
                    drawStringById(GameSettings.softKeyParts[GameSettings.screenLayouts[layoutIndex][3]][1], GameSettings.activeGraphics, GameSettings.iconInset, 320 - GameSettings.bottomBarHeight, 36);
                }
                else {
                    GameSettings.activeGraphics.drawImage(getImage(GameSettings.softKeyParts[GameSettings.screenLayouts[layoutIndex][3]][1]), GameSettings.iconInset, 320 - GameSettings.bottomBarHeight, 36);
                }
            }
            if (GameSettings.screenLayouts[layoutIndex][4] != 255) {
                if (GameSettings.softKeyParts[GameSettings.screenLayouts[layoutIndex][4]][0] == 0) {
                    setFontPage(GameSettings.softKeyParts[GameSettings.screenLayouts[layoutIndex][4]][2]);
                    drawStringById(GameSettings.softKeyParts[GameSettings.screenLayouts[layoutIndex][4]][1], GameSettings.activeGraphics, 240 - GameSettings.iconInset, 320 - GameSettings.bottomBarHeight, 40);
                }
                else {
                    GameSettings.activeGraphics.drawImage(getImage(GameSettings.softKeyParts[GameSettings.screenLayouts[layoutIndex][4]][1]), 240 - GameSettings.iconInset, 320 - GameSettings.bottomBarHeight, 40);
                }
            }
        }
        if ((flags & 0x10) != 0x0) {
            // progressBars rows hold y, width, height, border colour and fill colour. The bar is
            // centred on x 120 and filled to barWidth * progressCurrent / progressMax; example:
            // width 200 at 6 of 15 fills 80 pixels. A progressMax of 0 hides the bar and avoids
            // the division.
            if (GameSettings.screenLayouts[layoutIndex][5] != 255 && progressMax > 0) {
                final int barX = 120 - GameSettings.progressBars[GameSettings.screenLayouts[layoutIndex][5]][1] / 2;
                final int barY = GameSettings.progressBars[GameSettings.screenLayouts[layoutIndex][5]][0];
                final int barWidth = GameSettings.progressBars[GameSettings.screenLayouts[layoutIndex][5]][1];
                final int barHeight = GameSettings.progressBars[GameSettings.screenLayouts[layoutIndex][5]][2];
                GameSettings.activeGraphics.setColor(GameSettings.progressBars[GameSettings.screenLayouts[layoutIndex][5]][3]);
                GameSettings.activeGraphics.fillRect(barX - 1, barY - 1, barWidth + 2, barHeight + 2);
                GameSettings.activeGraphics.setColor(GameSettings.progressBars[GameSettings.screenLayouts[layoutIndex][5]][4]);
                GameSettings.activeGraphics.fillRect(barX, barY, barWidth * progressCurrent / progressMax, barHeight);
            }
            if (GameSettings.screenLayouts[layoutIndex][6] != 255) {
                // sliderBars rows hold base x, maximum offset and step. The offset bounces between
                // 0 and the maximum, and at either end one frame flips the direction without
                // moving.
                if (GameSettings.scrollDirection == 1 && GameSettings.scrollOffset < GameSettings.sliderBars[GameSettings.screenLayouts[layoutIndex][6]][1]) {
                    GameSettings.scrollOffset += GameSettings.sliderBars[GameSettings.screenLayouts[layoutIndex][6]][2];
                }
                else if (GameSettings.scrollDirection == -1 && GameSettings.scrollOffset > 0) {
                    GameSettings.scrollOffset -= GameSettings.sliderBars[GameSettings.screenLayouts[layoutIndex][6]][2];
                }
                else {
                    GameSettings.scrollDirection = -GameSettings.scrollDirection;
                }
                final int scrollX = GameSettings.sliderBars[GameSettings.screenLayouts[layoutIndex][6]][0] + GameSettings.scrollOffset;
                // The two arrows mirror each other, the second at x 240 - scrollX. Each uses its
                // pressed image (25 or 23) on a frame when its key bits arrived.
                if ((GameSettings.heldKeys & 0x401) != 0x0) {
                    GameSettings.activeGraphics.drawImage(GameSettings.images[25], scrollX, 160, 6);
                }
                else {
                    GameSettings.activeGraphics.drawImage(GameSettings.images[24], scrollX, 160, 6);
                }
                if ((GameSettings.heldKeys & 0x1002) != 0x0) {
                    GameSettings.activeGraphics.drawImage(GameSettings.images[23], 240 - scrollX, 160, 10);
                }
                else {
                    GameSettings.activeGraphics.drawImage(GameSettings.images[22], 240 - scrollX, 160, 10);
                }
            }
            // buttonBoxes rows hold string id, font page, centre y, width, height, border colour
            // and fill colour. The box shows only in the blinkOn half of the cycle, and its text
            // is wrapped 4 pixels narrower than the box.
            if (GameSettings.blinkOn && GameSettings.screenLayouts[layoutIndex][7] != 255) {
                final int boxX = 120 - GameSettings.buttonBoxes[GameSettings.screenLayouts[layoutIndex][7]][3] / 2;
                final int boxY = GameSettings.buttonBoxes[GameSettings.screenLayouts[layoutIndex][7]][2] - GameSettings.buttonBoxes[GameSettings.screenLayouts[layoutIndex][7]][4] / 2;
                final int boxWidth = GameSettings.buttonBoxes[GameSettings.screenLayouts[layoutIndex][7]][3];
                final int boxHeight = GameSettings.buttonBoxes[GameSettings.screenLayouts[layoutIndex][7]][4];
                GameSettings.activeGraphics.setColor(GameSettings.buttonBoxes[GameSettings.screenLayouts[layoutIndex][7]][6]);
                GameSettings.activeGraphics.fillRect(boxX, boxY, boxWidth, boxHeight);
                GameSettings.activeGraphics.setColor(GameSettings.buttonBoxes[GameSettings.screenLayouts[layoutIndex][7]][5]);
                GameSettings.activeGraphics.drawRect(boxX, boxY, boxWidth, boxHeight);
                setFontPage(GameSettings.buttonBoxes[GameSettings.screenLayouts[layoutIndex][7]][1]);
                drawWrappedStringById(GameSettings.buttonBoxes[GameSettings.screenLayouts[layoutIndex][7]][0], GameSettings.activeGraphics, 120, GameSettings.buttonBoxes[GameSettings.screenLayouts[layoutIndex][7]][2], boxWidth - 4, 3);
            }
        }
    }
    
    private static Image getImage(final int imageIndex) {
        return GameSettings.images[imageIndex];
    }
    
    // fillType 0: solid color, 1: vertical gradient, 2: gradient mirrored from top and bottom
    private static void fillBackground(final Graphics graphics, final int fillType, final int color1, final int color2) {
        if (fillType == 0) {
            graphics.setColor(color1);
            graphics.fillRect(0, 0, 240, 320);
        }
        else if (fillType == 1 || fillType == 2) {
            final int r1 = (color1 >> 16 & 0xFF) << 16;
            final int g1 = (color1 >> 8 & 0xFF) << 16;
            final int b1 = (color1 >> 0 & 0xFF) << 16;
            final int r2 = (color2 >> 16 & 0xFF) << 16;
            final int g2 = (color2 >> 8 & 0xFF) << 16;
            final int b2 = (color2 >> 0 & 0xFF) << 16;
            final int dr = (r2 - r1) * fillType / 320;
            final int dg = (g2 - g1) * fillType / 320;
            final int db = (b2 - b1) * fillType / 320;
            for (int i = 0; i <= 320 / fillType; ++i) {
                // Red already sits in bits 16..23. Green shifts down 8 and blue down 16, which
                // puts each integer part into its RGB byte.
                final int lineColor = (r1 + i * dr >> 0 & 0xFF0000) + (g1 + i * dg >> 8 & 0xFF00) + (b1 + i * db >> 16 & 0xFF);
                graphics.setColor(lineColor);
                graphics.drawLine(0, i, 240, i);
                if (fillType == 2) {
                    graphics.drawLine(0, 320 - i, 240, 320 - i);
                }
            }
        }
    }
    
    /**
     * Per-screen key handling, called from inside paint. The key bit pairs are: 0x104 (code -1 or
     * digit 2) moves back; 0x4008 (code -2 or digit 8) moves forward; 0x401 (code -3 or 4) goes
     * left; 0x1002 (code -4 or 6) goes right; 0x810 (code -5 or 5) selects. 0x20 (code -6) and
     * 0x40 (code -7) are the soft keys.
     */
    private static void handleInput() {
        switch (GameSettings.screenState) {
            case 6:
            case 7:
            case 13: {
                if ((GameSettings.heldKeys & 0x104) != 0x0) {
                    playSoundIfReady(1);
                    // Wraps: moving back from firstSelectable jumps to the last item, and moving
                    // forward from the last item jumps to firstSelectable.
                    GameSettings.selectedIndex = ((GameSettings.selectedIndex > GameSettings.firstSelectable) ? (--GameSettings.selectedIndex) : (GameSettings.itemCount - 1));
                }
                if ((GameSettings.heldKeys & 0x4008) != 0x0) {
                    playSoundIfReady(1);
                    GameSettings.selectedIndex = ((GameSettings.selectedIndex < GameSettings.itemCount - 1) ? (++GameSettings.selectedIndex) : GameSettings.firstSelectable);
                }
                if ((GameSettings.pressedKeys & 0x810) != 0x0) {
                    playSoundIfReady(0);
                    // Acts on the string id under the cursor. 25 opens screen 9, 27 opens menu 13
                    // at row 2, 35 opens the language overlay, 24 and 22 go back one screen, 21
                    // quits, and 26 pops back to the scroll list.
                    switch (GameSettings.selectedItem) {
                        case 25: {
                            pushState(9, 0, 0);
                            break;
                        }
                        case 26: {
                            // Relies on a state 4 row being somewhere below in stateHistory.
                            do {
                                popState();
                            } while (GameSettings.screenState != 4);
                            break;
                        }
                        case 27: {
                            pushState(13, GameSettings.subState, 2);
                            break;
                        }
                        case 24: {
                            popState();
                            break;
                        }
                        case 35: {
                            // Opens the language overlay with the saved string-set entry
                            // highlighted, or row 0 if none was saved.
                            pushState(8, GameSettings.subState, (GameSettings.savedSlot != -1) ? GameSettings.savedSlot : 0);
                            break;
                        }
                        case 22: {
                            popState();
                            break;
                        }
                        case 21: {
                            GameSettings.quitRequested = true;
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 8:
            case 1: {
                if ((GameSettings.heldKeys & 0x104) != 0x0) {
                    playSoundIfReady(1);
                    GameSettings.selectedIndex = ((GameSettings.selectedIndex > GameSettings.firstSelectable) ? (--GameSettings.selectedIndex) : (GameSettings.itemCount - 1));
                    // setStringData refuses to replace loaded text, so the old set is dropped
                    // first. The newly highlighted entry's string set is then loaded at once, and
                    // the list is redrawn in it.
                    GameSettings.stringData = null;
                    GameSettings.stringOffsets = null;
                    loadResource("/str", true);
                    GameSettings.savedSlot = (byte)GameSettings.selectedIndex;
                    setStringData(readResource(2 + ((GameSettings.savedSlot != -1) ? GameSettings.savedSlot : 0), false), null);
                    unloadResources();
                    GameSettings.needsRedraw = true;
                }
                if ((GameSettings.heldKeys & 0x4008) != 0x0) {
                    playSoundIfReady(1);
                    GameSettings.selectedIndex = ((GameSettings.selectedIndex < GameSettings.itemCount - 1) ? (++GameSettings.selectedIndex) : GameSettings.firstSelectable);
                    GameSettings.stringData = null;
                    GameSettings.stringOffsets = null;
                    loadResource("/str", true);
                    GameSettings.savedSlot = (byte)GameSettings.selectedIndex;
                    setStringData(readResource(2 + ((GameSettings.savedSlot != -1) ? GameSettings.savedSlot : 0), false), null);
                    unloadResources();
                    GameSettings.needsRedraw = true;
                }
                // Confirming saves the choice to record 2. The full-screen list goes straight to
                // the title; the overlay returns to its menu.
                if ((GameSettings.pressedKeys & 0x830) != 0x0) {
                    GameSettings.savedSlot = (byte)GameSettings.selectedIndex;
                    saveSlot();
                    playSoundIfReady(0);
                    if (GameSettings.screenState == 1) {
                        GameSettings.screenState = 2;
                        break;
                    }
                    popState();
                    break;
                }
                break;
            }
            case 5: {
                if ((GameSettings.heldKeys & 0x401) != 0x0) {
                    playSoundIfReady(1);
                    // selectedIndex records the direction for updateTransition, and subState
                    // already moves to the new page, wrapping between 0 and 5.
                    GameSettings.selectedIndex = -1;
                    GameSettings.subState = ((GameSettings.subState > 0) ? (--GameSettings.subState) : 5);
                }
                if ((GameSettings.heldKeys & 0x1002) != 0x0) {
                    playSoundIfReady(1);
                    GameSettings.selectedIndex = 1;
                    GameSettings.subState = ((GameSettings.subState < 5) ? (++GameSettings.subState) : 0);
                }
                if ((GameSettings.pressedKeys & 0x20) != 0x0) {
                    pushState(7, GameSettings.subState, 0);
                }
                if ((GameSettings.pressedKeys & 0x810) != 0x0) {
                    playSoundIfReady(0);
                    // Pages 0..4 open the two-line choice for that page; page 5 requests
                    // launchUrl.
                    if (GameSettings.subState < 5) {
                        pushState(10, GameSettings.subState, 0);
                        break;
                    }
                    GameSettings.pendingLaunch = true;
                    break;
                }
                break;
            }
            case 4: {
                if ((GameSettings.heldKeys & 0x104) != 0x0) {
                    playSoundIfReady(1);
                    // Setting subState to 1 makes drawScrollList restart the marquee for the new
                    // row. scrollTop follows the cursor so it stays within the five visible rows.
                    GameSettings.subState = 1;
                    if (GameSettings.selectedIndex > 0) {
                        --GameSettings.selectedIndex;
                        if (GameSettings.selectedIndex < GameSettings.scrollTop) {
                            GameSettings.scrollTop = GameSettings.selectedIndex;
                        }
                    }
                }
                if ((GameSettings.heldKeys & 0x4008) != 0x0) {
                    playSoundIfReady(1);
                    GameSettings.subState = 1;
                    if (GameSettings.selectedIndex < 5) {
                        ++GameSettings.selectedIndex;
                        if (GameSettings.selectedIndex >= GameSettings.scrollTop + 5) {
                            ++GameSettings.scrollTop;
                        }
                    }
                }
                if ((GameSettings.pressedKeys & 0x810) != 0x0) {
                    playSoundIfReady(0);
                    resetSubState();
                    // The carousel opens at the list row's position. selectedIndex 0 there means
                    // no move is in progress.
                    pushState(5, GameSettings.selectedIndex, 0);
                    GameSettings.selectedIndex = 0;
                }
                if ((GameSettings.pressedKeys & 0x20) != 0x0) {
                    resetSubState();
                    pushState(6, GameSettings.subState, 0);
                    break;
                }
                break;
            }
            case 10: {
                if ((GameSettings.heldKeys & 0x104) != 0x0) {
                    playSoundIfReady(1);
                    GameSettings.selectedIndex = ((GameSettings.selectedIndex > 0) ? (--GameSettings.selectedIndex) : 1);
                }
                if ((GameSettings.heldKeys & 0x4008) != 0x0) {
                    playSoundIfReady(1);
                    GameSettings.selectedIndex = ((GameSettings.selectedIndex < 1) ? (++GameSettings.selectedIndex) : 0);
                }
                if ((GameSettings.pressedKeys & 0x20) != 0x0) {
                    pushState(7, GameSettings.subState, 0);
                }
                if ((GameSettings.pressedKeys & 0x810) != 0x0) {
                    playSoundIfReady(0);
                    // Row 0 requests the purchase URL. Row 1 opens the hand-over screen 11, which
                    // starts the module for this slot.
                    GameSettings.selectedSlot = GameSettings.subState;
                    if (GameSettings.selectedIndex == 0) {
                        GameSettings.pendingPurchase = true;
                        break;
                    }
                    pushState(11, 0, 0);
                    break;
                }
                break;
            }
            case 2: {
                // Either soft key leaves the title, but only a new press of bit 32 turns sound on.
                if ((GameSettings.heldKeys & 0x20) != 0x0 || (GameSettings.heldKeys & 0x40) != 0x0) {
                    GameSettings.soundEnabled = ((GameSettings.pressedKeys & 0x20) != 0x0);
                    pushState(3, 0, 0);
                    break;
                }
                break;
            }
            case 9: {
                // Pops twice: once for screen 9 and once for the menu that opened it.
                if ((GameSettings.pressedKeys & 0x40) != 0x0) {
                    popState();
                    popState();
                    break;
                }
                break;
            }
            case 12: {
                if ((GameSettings.pressedKeys & 0x40) != 0x0) {
                    pushState(13, 0, 2);
                }
                if ((GameSettings.pressedKeys & 0x830) != 0x0) {
                    playSoundIfReady(0);
                    GameSettings.pendingPurchase = true;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Looks up the URL property for selectedSlot, keeping the previously stored URL if the lookup
     * fails, and asks the platform to open it. The MIDlet is then destroyed whether or not the
     * request succeeded. exitingToUrl is set first so hideNotify does not push a menu while the
     * application is left.
     */
    private static void openUrl() {
        GameSettings.exitingToUrl = true;
        final String url = CMIDlet.midlet.getAppProperty("Full-Version-URL-" + getString(60 + GameSettings.selectedSlot));
        if (url != null) {
            GameSettings.fullVersionUrl = url;
        }
        try {
            GameSettings.platformRequested = true;
            CMIDlet.midlet.platformRequest(GameSettings.fullVersionUrl);
        }
        catch (Exception ex) {}
        CMIDlet.midlet.destroyApp(true);
    }
    
    /**
     * Works like openUrl, but the property key is string 65 when urlKey is null, and urlKey itself
     * otherwise.
     */
    private static void launchUrl(final String urlKey) {
        GameSettings.exitingToUrl = true;
        if (urlKey == null) {
            GameSettings.fullVersionUrl = CMIDlet.midlet.getAppProperty(getString(65));
        }
        else {
            GameSettings.fullVersionUrl = CMIDlet.midlet.getAppProperty(urlKey);
        }
        try {
            GameSettings.platformRequested = true;
            CMIDlet.midlet.platformRequest(GameSettings.fullVersionUrl);
        }
        catch (Exception ex) {}
        CMIDlet.midlet.destroyApp(true);
    }
    
    // stage 0 creates the selected game, stage 1 starts it
    private static void loadModule(final int stage) {
        // Stage 1 also blanks the screen, sets quitRequested so the frame loop ends at its next
        // check, and moves to state 15, which pause and resume ignore. The switch key is
        // selectedSlot * 2 + stage; example: slot 2 gives 4 (construct GameApp), then 5
        // (GameApp.runGame). Slots outside 0..4 match no case.
        if (stage == 1) {
            GameSettings.activeGraphics.setColor(0);
            GameSettings.activeGraphics.fillRect(0, 0, 240, 320);
            GameSettings.quitRequested = true;
            GameSettings.screenState = 15;
        }
        switch (GameSettings.selectedSlot * 2 + stage) {
            case 0: {
                GameSettings.asp3Module = new AppHolder();
                break;
            }
            case 2: {
                GameSettings.bbrkModule = new Launcher();
                break;
            }
            case 4: {
                GameSettings.brboModule = new GameApp();
                break;
            }
            case 6: {
                GameSettings.mdplModule = new GameContext();
                break;
            }
            case 8: {
                GameSettings.mmnModule = new MmnModule();
                break;
            }
            case 1: {
                AppHolder.runGame();
                break;
            }
            case 3: {
                Launcher.runGame();
                break;
            }
            case 5: {
                GameApp.runGame();
                break;
            }
            case 7: {
                GameContext.updateEngine();
                break;
            }
            case 9: {
                MmnModule.runGame();
                break;
            }
        }
    }
    
    /**
     * Public entry to the asset loader and the purchase screen; it takes effect on the next paint.
     */
    public static void startGame() {
        GameSettings.screenState = 14;
        GameSettings.subState = 0;
    }
    
    /**
     * Public path straight to the purchase URL. It clears platformRequested first and sets state
     * 12.
     */
    public static void openPurchase() {
        GameSettings.screenState = 12;
        GameSettings.platformRequested = false;
        openUrl();
    }
    
    /**
     * Saves the current screen, subState and selectedIndex on top of stateHistory, then switches
     * to the new values. frameCounter restarts at 0 and the next frame redraws in full. The clip
     * is reset because the previous screen may have left a narrow one. activeGraphics must already
     * be set.
     */
    private static void pushState(final int newState, final int subState, final int selectedIndex) {
        GameSettings.stateHistory[++GameSettings.stateDepth][0] = GameSettings.screenState;
        GameSettings.stateHistory[GameSettings.stateDepth][1] = GameSettings.subState;
        GameSettings.stateHistory[GameSettings.stateDepth][2] = GameSettings.selectedIndex;
        GameSettings.screenState = newState;
        GameSettings.subState = subState;
        GameSettings.selectedIndex = selectedIndex;
        GameSettings.frameCounter = 0;
        GameSettings.needsRedraw = true;
        GameSettings.activeGraphics.setClip(0, 0, 240, 320);
    }
    
    /**
     * Restores the top row and removes it. When stateDepth is 0 or less it returns false and
     * changes nothing, so the bottom row is never restored.
     */
    private static boolean popState() {
        if (GameSettings.stateDepth > 0) {
            GameSettings.screenState = GameSettings.stateHistory[GameSettings.stateDepth][0];
            GameSettings.subState = GameSettings.stateHistory[GameSettings.stateDepth][1];
            GameSettings.selectedIndex = GameSettings.stateHistory[GameSettings.stateDepth--][2];
            GameSettings.needsRedraw = true;
            GameSettings.activeGraphics.setClip(0, 0, 240, 320);
            return true;
        }
        return false;
    }
    
    /**
     * With load true it loads a group of data; with false it releases that group. Groups: 1
     * strings, 2 fonts, 3 sprite images 21..35, 4 sounds, 5 images[20], 6 the 15 pictures (loaded
     * incrementally) and the transition image, 7 layout tables and metrics. It returns true except
     * while group 6 is still loading, and every call ends with a gc.
     */
    private static boolean loadScreenData(final int group, final boolean load) {
        if (load) {
            GameSettings.readPosition = 0;
            switch (group) {
                case 1: {
                    loadResource("/str", true);
                    // Loads string set 2 + savedSlot from /str, or entry 2 when savedSlot is -1.
                    setStringData(readResource(2 + ((GameSettings.savedSlot != -1) ? GameSettings.savedSlot : 0), false), null);
                    unloadResources();
                    break;
                }
                case 3: {
                    loadResource("/spr", true);
                    if (GameSettings.images == null) {
                        GameSettings.images = new Image[36];
                    }
                    // /spr entries 1..15 go to slots 21..35.
                    for (int i = 1; i <= 15; ++i) {
                        GameSettings.images[20 + i] = loadImage(i);
                    }
                    unloadResources();
                    break;
                }
                case 2: {
                    GameSettings.lineWidths = new int[30];
                    loadResource("/str", true);
                    GameSettings.fontImages = new Image[2];
                    GameSettings.glyphTable = new char[256][4];
                    // /str entry 0 holds a 2-byte length, that many PNG bytes, a 2-byte
                    // glyph-table byte count, and then 5 bytes per glyph: char, x, y, width,
                    // height.
                    final byte[] data = readResource(0, false);
                    final int imageLength = readShort(data);
                    GameSettings.readPosition = 0;
                    // Page 0 is decoded before createRecoloredImage edits the same bytes in place
                    // to make page 1, so this order matters.
                    GameSettings.fontImages[0] = readImage(data);
                    GameSettings.fontImages[1] = createRecoloredImage(data, 2, imageLength, GameSettings.fontPage1Color);
                    // readPosition now sits just after the PNG, at the glyph-table size. Example:
                    // 475 bytes give 95 glyphs.
                    final int glyphCount = readShort(data) / 5;
                    for (int i = 0; i < glyphCount; ++i) {
                        final int ch = readChar(data) & 0xFF;
                        GameSettings.glyphTable[ch][0] = readChar(data);
                        GameSettings.glyphTable[ch][1] = readChar(data);
                        GameSettings.glyphTable[ch][2] = readChar(data);
                        GameSettings.glyphTable[ch][3] = readChar(data);
                        GameSettings.maxGlyphHeight = ((GameSettings.glyphTable[ch][3] > GameSettings.maxGlyphHeight) ? GameSettings.glyphTable[ch][3] : GameSettings.maxGlyphHeight);
                    }
                    setFontPage(0);
                    unloadResources();
                    break;
                }
                case 4: {
                    loadSounds();
                    break;
                }
                case 5: {
                    loadResource("/spr", true);
                    GameSettings.images[20] = loadImage(0);
                    unloadResources();
                    break;
                }
                case 6: {
                    // Group 6 needs backBuffer, whose size the transition image copies. The pack
                    // is opened only on the first call (selectedIndex 0) and kept open across the
                    // later calls.
                    if (GameSettings.transitionImage == null) {
                        GameSettings.transitionImage = Image.createImage(GameSettings.backBuffer.getWidth(), GameSettings.backBuffer.getHeight());
                    }
                    if (GameSettings.transitionGraphics == null && GameSettings.transitionImage != null) {
                        GameSettings.transitionGraphics = GameSettings.transitionImage.getGraphics();
                    }
                    if (GameSettings.selectedIndex == 0) {
                        if (GameSettings.images == null) {
                            GameSettings.images = new Image[36];
                        }
                        loadResource("/pic", true);
                    }
                    // One picture per call; returns false until all 15 are loaded
                    if (GameSettings.selectedIndex < 15) {
                        GameSettings.images[0 + GameSettings.selectedIndex] = loadImage(GameSettings.selectedIndex);
                    }
                    if (GameSettings.selectedIndex < 15) {
                        ++GameSettings.selectedIndex;
                        if (GameSettings.selectedIndex == 15) {
                            unloadResources();
                        }
                        return false;
                    }
                    break;
                }
                case 7: {
                    loadResource("/str", true);
                    // Entry 1 of /str is all 4-byte little-endian ints: two skipped ints, the
                    // layout count, each layout's length, the layouts, then the part tables (each
                    // preceded by its row count), then the scalar metrics and colours in the order
                    // assigned below.
                    final byte[] data = readResource(1, false);
                    GameSettings.readPosition = 0;
                    readInt(data);
                    readInt(data);
                    final int layoutCount = readInt(data);
                    final int[] layoutLengths = new int[layoutCount];
                    GameSettings.screenLayouts = new int[layoutCount][];
                    for (int i = 0; i < layoutCount; ++i) {
                        final int layoutLength = readInt(data);
                        GameSettings.screenLayouts[i] = new int[layoutLength];
                        layoutLengths[i] = layoutLength;
                    }
                    for (int i = 0; i < layoutCount; ++i) {
                        for (int j = 0; j < layoutLengths[i]; ++j) {
                            GameSettings.screenLayouts[i][j] = readInt(data);
                        }
                    }
                    int partCount;
                    GameSettings.spriteParts = new int[partCount = readInt(data)][4];
                    for (int i = 0; i < partCount; ++i) {
                        for (int j = 0; j < 4; ++j) {
                            GameSettings.spriteParts[i][j] = readInt(data);
                        }
                    }
                    GameSettings.textParts = new int[partCount = readInt(data)][6];
                    for (int i = 0; i < partCount; ++i) {
                        for (int j = 0; j < 6; ++j) {
                            GameSettings.textParts[i][j] = readInt(data);
                        }
                    }
                    GameSettings.softKeyParts = new int[partCount = readInt(data)][3];
                    for (int i = 0; i < partCount; ++i) {
                        for (int j = 0; j < 3; ++j) {
                            GameSettings.softKeyParts[i][j] = readInt(data);
                        }
                    }
                    GameSettings.progressBars = new int[partCount = readInt(data)][5];
                    for (int i = 0; i < partCount; ++i) {
                        for (int j = 0; j < 5; ++j) {
                            GameSettings.progressBars[i][j] = readInt(data);
                        }
                    }
                    GameSettings.sliderBars = new int[partCount = readInt(data)][3];
                    for (int i = 0; i < partCount; ++i) {
                        for (int j = 0; j < 3; ++j) {
                            GameSettings.sliderBars[i][j] = readInt(data);
                        }
                    }
                    GameSettings.buttonBoxes = new int[partCount = readInt(data)][7];
                    for (int i = 0; i < partCount; ++i) {
                        for (int j = 0; j < 7; ++j) {
                            GameSettings.buttonBoxes[i][j] = readInt(data);
                        }
                    }
                    GameSettings.iconInset = readInt(data);
                    GameSettings.bottomBarHeight = readInt(data);
                    GameSettings.reservedCount = readInt(data);
                    GameSettings.cellSize = readInt(data);
                    GameSettings.rowGap = readInt(data);
                    GameSettings.labelWidth = readInt(data);
                    GameSettings.listTopY = readInt(data);
                    GameSettings.iconGap = readInt(data);
                    GameSettings.barHeight = readInt(data);
                    GameSettings.highlightWidth = readInt(data);
                    GameSettings.itemFontIndex = readInt(data);
                    GameSettings.choiceY = readInt(data);
                    GameSettings.choiceWidth = readInt(data);
                    GameSettings.choiceFontIndex = readInt(data);
                    GameSettings.lineSpacing = readInt(data);
                    GameSettings.charSpacing = readInt(data);
                    GameSettings.cursorStyle = readInt(data);
                    GameSettings.cursorColor = readInt(data);
                    GameSettings.barBackColor = readInt(data);
                    GameSettings.barBorderColor = readInt(data);
                    GameSettings.highlightColor = readInt(data);
                    readInt(data);
                    GameSettings.choiceFillColor = readInt(data);
                    GameSettings.choiceBorderColor = readInt(data);
                    GameSettings.keyColor = readInt(data);
                    GameSettings.fontPage1Color = readInt(data);
                    GameSettings.backgroundColor = readInt(data);
                    // Derived sizes. Example: cellSize 40, labelWidth 150 and iconGap 6 give
                    // itemWidth 196, labelAreaWidth 150 and lineHeight 42.
                    GameSettings.itemWidth = GameSettings.labelWidth + GameSettings.cellSize + GameSettings.iconGap;
                    GameSettings.itemHeight = GameSettings.cellSize;
                    GameSettings.iconAreaWidth = GameSettings.cellSize;
                    GameSettings.labelAreaWidth = GameSettings.itemWidth - GameSettings.iconAreaWidth - GameSettings.iconGap;
                    GameSettings.rowStep = GameSettings.cellSize;
                    GameSettings.lineHeight = GameSettings.cellSize + 2;
                    unloadResources();
                    break;
                }
            }
        }
        else {
            switch (group) {
                case 1: {
                    GameSettings.stringData = null;
                    GameSettings.stringOffsets = null;
                    break;
                }
                case 3: {
                    // Releases the sprite images that group 3 loaded.
                    for (int i = 21; i <= 35; ++i) {
                        GameSettings.images[i] = null;
                    }
                    break;
                }
                case 2: {
                    GameSettings.fontImages = null;
                    GameSettings.glyphTable = null;
                    GameSettings.lineWidths = null;
                    break;
                }
                case 4: {
                    // Closes both players before dropping them.
                    for (int i = 0; i < GameSettings.players.length; ++i) {
                        if (GameSettings.players[i] != null) {
                            GameSettings.players[i].close();
                        }
                        GameSettings.players[i] = null;
                    }
                    break;
                }
                case 5: {
                    GameSettings.images[20] = null;
                    break;
                }
                case 6: {
                    GameSettings.readPosition = 0;
                    for (int i = 0; i <= 14; ++i) {
                        GameSettings.images[i] = null;
                    }
                    GameSettings.transitionImage = null;
                    GameSettings.transitionGraphics = null;
                    break;
                }
            }
        }
        System.gc();
        return true;
    }
    
    // Replaces the key color in the PNG's PLTE chunk, rewrites the chunk CRC and decodes the image
    private static Image createRecoloredImage(final byte[] data, final int offset, final int searchLength, final int replacementColorCode) {
        // Scans for the four chunk-type bytes. The chunk length is the big-endian int just before
        // them, and the colour entries follow, three bytes each.
        int chunkOffset = 0;
        for (int i = offset; chunkOffset == 0 && i < offset + searchLength; ++i) {
            if ((data[i] & 0xFF) == 0x50 && (data[i + 1] & 0xFF) == 0x4C && (data[i + 2] & 0xFF) == 0x54 && (data[i + 3] & 0xFF) == 0x45) {
                chunkOffset = i;
            }
        }
        final int chunkLength = (data[chunkOffset - 4] << 24 & 0xFF000000) + (data[chunkOffset - 3] << 16 & 0xFF0000) + (data[chunkOffset - 2] << 8 & 0xFF00) + (data[chunkOffset - 1] << 0 & 0xFF);
        // Every palette entry equal to keyColor's RGB becomes replacementColorCode's RGB.
        for (int j = 0; j < chunkLength / 3; ++j) {
            if (data[chunkOffset + 4 + 3 * j] == (byte)((GameSettings.keyColor & 0xFF0000) >> 16) && data[chunkOffset + 4 + 3 * j + 1] == (byte)((GameSettings.keyColor & 0xFF00) >> 8) && data[chunkOffset + 4 + 3 * j + 2] == (byte)(GameSettings.keyColor & 0xFF)) {
                data[chunkOffset + 4 + 3 * j] = (byte)((replacementColorCode & 0xFF0000) >> 16);
                data[chunkOffset + 4 + 3 * j + 1] = (byte)((replacementColorCode & 0xFF00) >> 8);
                data[chunkOffset + 4 + 3 * j + 2] = (byte)(replacementColorCode & 0xFF);
            }
        }
        // The CRC covers the 4 type bytes plus the chunk data, so chunkLength + 4 bytes are copied
        // starting at the type.
        final byte[] chunkData = new byte[chunkLength + 4];
        System.arraycopy(data, chunkOffset, chunkData, 0, chunkLength + 4);
        // Standard CRC-32 as PNG uses it: a table from the reflected polynomial 0xEDB88320, an
        // all-ones start value and a final inversion.
        final long[] crcTable = new long[256];
        for (int k = 0; k < 256; ++k) {
            long c = k;
            for (int l = 0; l < 8; ++l) {
                if ((c & 0x1L) == 0x1L) {
                    c = (0xEDB88320L ^ c >> 1);
                }
                else {
                    c >>= 1;
                }
            }
            crcTable[k] = c;
        }
        long crc = 4294967295L;
        for (int m = 0; m < chunkData.length; ++m) {
            crc = (crcTable[(int)(crc ^ chunkData[m]) & 0xFF] ^ crc >> 8);
        }
        crc ^= 4294967295L;
        // The CRC is written big-endian right after the chunk data.
        data[chunkOffset + 4 + chunkLength] = (byte)((crc & 0xFF000000L) >> 24);
        data[chunkOffset + 4 + chunkLength + 1] = (byte)((crc & 0xFF0000L) >> 16);
        data[chunkOffset + 4 + chunkLength + 2] = (byte)((crc & 0xFF00L) >> 8);
        data[chunkOffset + 4 + chunkLength + 3] = (byte)((crc & 0xFFL) >> 0);
        System.gc();
        return Image.createImage(data, offset, searchLength);
    }
    
    /**
     * Looks up the string the same way drawStringById does, then wraps it to maxWidth before
     * drawing.
     */
    private static void drawWrappedStringById(final int id, final Graphics graphics, final int x, final int y, final int maxWidth, final int align) {
        final int offset = (id == 0) ? 0 : (GameSettings.stringOffsets[id - 1] & 0xFFFF);
        final int length = (GameSettings.stringOffsets[id] & 0xFFFF) - offset - 1;
        wrapAndDrawBytes(GameSettings.stringData, offset, length, graphics, x, y, maxWidth, align);
    }
    
    /**
     * The Java string is encoded as ISO-8859-1, so each character is one glyph byte. An encoding
     * failure draws nothing.
     */
    private static void drawWrappedText(final String text, final Graphics graphics, final int x, final int y, final int maxWidth, final int align) {
        try {
            final byte[] data = text.getBytes("ISO-8859-1");
            wrapAndDrawBytes(data, 0, data.length, graphics, x, y, maxWidth, align);
        }
        catch (Exception ex) {}
    }
    
    // Inserts line breaks at the last space before a line would exceed maxWidth
    private static void wrapAndDrawBytes(final byte[] data, final int offset, final int length, final Graphics graphics, final int x, final int y, final int maxWidth, final int align) {
        // Builds the wrapped copy in buf, which is twice the input size, then draws it as one
        // block. lineWidths[0] is the running width of the current line, and wordLen is the width
        // of the word since the last space.
        if (length == 0) {
            return;
        }
        final byte[] buf = new byte[length * 2];
        int dst = 0;
        int src = offset;
        int lastSpace = offset;
        int wordLen = 0;
        GameSettings.lineWidths[0] = 0;
        int i;
        for (i = offset; i < offset + length; ++i) {
            final int ch = data[i] & 0xFF;
            if (ch == 10) {
                GameSettings.lineWidths[0] = 0;
                wordLen = 0;
            }
            else if (ch != 1 && ch != 0) {
                // A space marks a possible break. Its trailing spacing is dropped, so a space is
                // measured as the glyph alone.
                if (ch == 32) {
                    lastSpace = i;
                    GameSettings.lineWidths[0] -= GameSettings.charSpacing;
                    wordLen = 0;
                }
                else {
                    wordLen += GameSettings.glyphTable[ch][2] + GameSettings.charSpacing;
                }
                // When the next glyph would pass maxWidth and a space lies after the current line
                // start, the text up to that space is copied. The space becomes a newline byte,
                // and the new line starts with the carried word's width. A single word wider than
                // maxWidth is never broken.
                if ((GameSettings.lineWidths[0] + GameSettings.glyphTable[ch][2] > maxWidth) & (lastSpace > src)) {
                    System.arraycopy(data, src, buf, dst, lastSpace - src);
                    dst += lastSpace - src;
                    src = ++lastSpace;
                    buf[dst++] = 10;
                    GameSettings.lineWidths[0] = wordLen - GameSettings.glyphTable[ch][2] - GameSettings.charSpacing;
                }
                GameSettings.lineWidths[0] += GameSettings.glyphTable[ch][2] + GameSettings.charSpacing;
            }
        }
        if (i > src) {
            System.arraycopy(data, src, buf, dst, i - src);
            dst += i - src;
        }
        // A 0 byte is appended and counted in the length passed on.
        buf[dst++] = 0;
        drawTextBlock(buf, 0, dst, graphics, x, y, align);
    }
    
    private static void setFontPage(final int fontPage) {
        GameSettings.fontPage = fontPage;
    }
    
    /**
     * String id runs from the end of string id - 1 (or from 0) up to one byte before the end
     * marker of string id. Example: offsets {3, 7} make id 1 start at 3 with length 3. Empty
     * strings draw nothing.
     */
    private static void drawStringById(final int id, final Graphics graphics, final int x, final int y, final int align) {
        final int offset = (id == 0) ? 0 : (GameSettings.stringOffsets[id - 1] & 0xFFFF);
        final int length;
        if ((length = (GameSettings.stringOffsets[id] & 0xFFFF) - offset - 1) == 0) {
            return;
        }
        drawTextBlock(GameSettings.stringData, offset, length, graphics, x, y, align);
    }
    
    private static void drawTextBlockString(final String text, final Graphics graphics, final int x, final int y, final int align) {
        try {
            final byte[] data = text.getBytes("ISO-8859-1");
            drawTextBlock(data, 0, data.length, graphics, x, y, align);
        }
        catch (Exception ex) {}
    }
    
    // Byte 10 starts a new line, byte 0 followed by a page number switches the font page
    private static void drawTextBlock(final byte[] data, final int offset, final int length, final Graphics graphics, final int x, int y, final int align) {
        // The first pass measures each line into lineWidths, honouring at most 30 line breaks and
        // dropping one trailing charSpacing per line, and sets maxLineWidth and textBlockHeight.
        // With measureOnly set it stops there. The second pass draws glyph by glyph.
        GameSettings.lineWidths[0] = 0;
        GameSettings.maxLineWidth = 0;
        int lineIndex = 0;
        for (int i = offset; i < offset + length; ++i) {
            final int ch = data[i] & 0xFF;
            if (ch == 10 && lineIndex < 30) {
                GameSettings.lineWidths[lineIndex] -= GameSettings.charSpacing;
                if (GameSettings.lineWidths[lineIndex] > GameSettings.maxLineWidth) {
                    GameSettings.maxLineWidth = GameSettings.lineWidths[lineIndex];
                }
                ++lineIndex;
                GameSettings.lineWidths[lineIndex] = 0;
            }
            else if (ch != 0 && ch != 1) {
                // Spaces add only their glyph width, without spacing.
                if (ch == 32) {
                    GameSettings.lineWidths[lineIndex] -= GameSettings.charSpacing;
                }
                GameSettings.lineWidths[lineIndex] += GameSettings.glyphTable[ch][2] + GameSettings.charSpacing;
            }
        }
        GameSettings.lineWidths[lineIndex] -= GameSettings.charSpacing;
        if (GameSettings.lineWidths[lineIndex] > GameSettings.maxLineWidth) {
            GameSettings.maxLineWidth = GameSettings.lineWidths[lineIndex];
        }
        // Example: three lines with maxGlyphHeight 10 and lineSpacing 2 give 3 * 10 + 2 * 2 = 34.
        GameSettings.textBlockHeight = (lineIndex + 1) * GameSettings.maxGlyphHeight + lineIndex * GameSettings.lineSpacing;
        if (GameSettings.measureOnly) {
            GameSettings.measureOnly = false;
            return;
        }
        int lineNo = 0;
        // The anchor bits are the Graphics constants. BOTTOM raises the block by its height and
        // VCENTER by half of it. Per line, RIGHT and HCENTER shift x by the line width or half of
        // it. Other values leave x and y as the top-left corner.
        if ((align & Graphics.BOTTOM) != 0x0) {
            y -= GameSettings.textBlockHeight;
        }
        else if ((align & Graphics.VCENTER) != 0x0) {
            y -= GameSettings.textBlockHeight >> 1;
        }
        int drawX = x;
        boolean newLine = true;
        for (int j = offset; j < offset + length; ++j) {
            final int ch = data[j] & 0xFF;
            if (newLine) {
                drawX = x;
                if ((align & Graphics.RIGHT) != 0x0) {
                    drawX -= GameSettings.lineWidths[lineNo];
                }
                else if ((align & Graphics.HCENTER) != 0x0) {
                    drawX -= GameSettings.lineWidths[lineNo] >> 1;
                }
                newLine = false;
            }
            if (ch == 10 && lineNo < 30) {
                y += GameSettings.maxGlyphHeight + GameSettings.lineSpacing;
                ++lineNo;
                newLine = true;
            }
            else if (ch == 0) {
                ++j;
                GameSettings.fontPage = data[j] & 0xFF;
            }
            else {
                if (ch == 32) {
                    drawX -= GameSettings.charSpacing;
                }
                // Bytes 130 and 131 are drawn 2 pixels lower.
                if (ch == 130 || ch == 131) {
                    y += 2;
                }
                // A glyph is drawn only if it lies wholly inside the current clip horizontally and
                // within 1 pixel vertically; partly visible glyphs are skipped. The clip is
                // restored after every glyph.
                if (setClipIfVisible(drawX, y, GameSettings.glyphTable[ch][2], GameSettings.glyphTable[ch][3])) {
                    drawImageClipped(graphics, GameSettings.fontImages[GameSettings.fontPage], GameSettings.glyphTable[ch][0], GameSettings.glyphTable[ch][1], GameSettings.glyphTable[ch][2], GameSettings.glyphTable[ch][3], drawX, y);
                }
                if (ch == 130 || ch == 131) {
                    y -= 2;
                }
                drawX += GameSettings.glyphTable[ch][2] + GameSettings.charSpacing;
                restoreClip();
            }
        }
    }
    
    /**
     * Saves the current clip first, so restoreClip can put it back whether or not the glyph was
     * drawn.
     */
    private static boolean setClipIfVisible(final int x, final int y, final int width, final int height) {
        GameSettings.clipX = GameSettings.activeGraphics.getClipX();
        GameSettings.clipY = GameSettings.activeGraphics.getClipY();
        GameSettings.clipWidth = GameSettings.activeGraphics.getClipWidth();
        GameSettings.clipHeight = GameSettings.activeGraphics.getClipHeight();
        if (GameSettings.clipX + GameSettings.clipWidth >= x + width && x >= GameSettings.clipX && y >= GameSettings.clipY - 1 && GameSettings.clipY + GameSettings.clipHeight + 1 >= y + height) {
            GameSettings.activeGraphics.setClip(x, y, width, height);
            return true;
        }
        return false;
    }
    
    private static void restoreClip() {
        GameSettings.activeGraphics.setClip(GameSettings.clipX, GameSettings.clipY, GameSettings.clipWidth, GameSettings.clipHeight);
    }
    
    /**
     * Clips to the destination rectangle and draws the whole font image shifted by the source
     * offset, so only the glyph at (srcX, srcY) shows. Anchor 20 is TOP | LEFT.
     */
    private static void drawImageClipped(final Graphics graphics, final Image image, final int srcX, final int srcY, final int width, final int height, final int destX, final int destY) {
        graphics.setClip(destX, destY, width, height);
        graphics.drawImage(image, destX - srcX, destY - srcY, 20);
    }
    
    // '$' followed by three decimal digits encodes a single byte value
    private static boolean setStringData(final byte[] rawData, final byte[] metadata) {
        // Refuses to replace text already loaded and returns false, so callers clear stringData
        // first to switch sets. Null input throws IllegalArgumentException.
        if (rawData == null) {
            throw new IllegalArgumentException();
        }
        if (GameSettings.stringData != null) {
            return false;
        }
        int count = 0;
        // The first pass counts escapes to size the output: each '$' (byte 36) together with its
        // three digits shrinks to one byte.
        for (int i = 0; i < rawData.length; ++i) {
            if (rawData[i] == 36) {
                ++count;
                i += 3;
            }
        }
        final byte[] decompressed = new byte[rawData.length - count * 3];
        int dst = 0;
        for (int j = 0; j < rawData.length; ++j) {
            if (rawData[j] == 36) {
                byte value = 0;
                for (int k = 0; k < 3; ++k) {
                    // The digits accumulate as value * 10 + digit and are kept in a byte. Example:
                    // '$', '2', '3', '3' gives 233, stored as the byte -23.
                    value = (byte)(value * 10 + (rawData[++j] - 48));
                }
                decompressed[dst++] = value;
            }
            else {
                decompressed[dst++] = rawData[j];
            }
        }
        GameSettings.stringData = decompressed;
        // metadata, when given, is a little-endian count followed by little-endian offsets.
        // Otherwise the offsets are rebuilt from the 0 terminators.
        if (metadata != null) {
            final int stringCount = (metadata[0] & 0xFF) | (metadata[1] & 0xFF) << 8;
            GameSettings.stringOffsets = new short[stringCount];
            for (int j = 0; j < stringCount; ++j) {
                GameSettings.stringOffsets[j] = (short)((metadata[j * 2 + 2] & 0xFF) + ((metadata[j * 2 + 3] & 0xFF) << 8));
            }
        }
        else {
            buildStringOffsets();
        }
        return true;
    }
    
    /**
     * Stores, for each 0 byte, the position just after it, so entry j is where string j + 1
     * starts. Example: the bytes H, i, 0, Y, e, s, 0 give {3, 7}. Readers mask the shorts with
     * 0xFFFF, so positions up to 65535 survive the cast.
     */
    private static void buildStringOffsets() {
        int endCount = 0;
        for (int i = 0; i < GameSettings.stringData.length; ++i) {
            if (GameSettings.stringData[i] == 0) {
                ++endCount;
            }
        }
        GameSettings.stringOffsets = new short[endCount];
        int j = 0;
        for (int i = 0; i < GameSettings.stringData.length; ++i) {
            if (GameSettings.stringData[i] == 0) {
                GameSettings.stringOffsets[j++] = (short)(i + 1);
            }
        }
    }
    
    /**
     * Returns the empty string when no text is loaded, when the id is out of range, when the entry
     * is empty, or when decoding fails. Text is decoded as ISO-8859-1.
     */
    private static String getString(final int id) {
        if (GameSettings.stringData == null || id < 0 || id >= GameSettings.stringOffsets.length) {
            return "";
        }
        final int offset = (id == 0) ? 0 : (GameSettings.stringOffsets[id - 1] & 0xFFFF);
        final int length;
        if ((length = (GameSettings.stringOffsets[id] & 0xFFFF) - offset - 1) == 0) {
            return "";
        }
        String string;
        try {
            string = new String(GameSettings.stringData, offset, length, "ISO-8859-1");
        }
        catch (Exception ex) {
            string = "";
        }
        return string;
    }
    
    // Pack layout: 2-byte entry count, 4-byte offset per entry, then the entry data
    private static boolean loadResource(final String path, final boolean preload) {
        // Always drops the previous pack first, so only one pack is open at a time. The header
        // values are little-endian. With preload, every entry except the last is read into
        // resourceData. An entry's size is the next offset minus its own, so the final offset
        // works as an end marker. Any failure, such as a missing pack, returns false.
        unloadResources();
        GameSettings.currentResourcePath = path;
        try {
            System.gc();
            // The path is absolute, so the class only serves as a handle and the pack is read from
            // the application's resources.
            final DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(path));
            System.gc();
            GameSettings.resourceCount = (in.read() & 0xFF);
            GameSettings.resourceCount += (in.read() & 0xFF) << 8;
            GameSettings.resourceOffsets = new int[GameSettings.resourceCount];
            for (int i = 0; i < GameSettings.resourceCount; ++i) {
                GameSettings.resourceOffsets[i] = (in.read() & 0xFF);
                GameSettings.resourceOffsets[i] += (in.read() & 0xFF) << 8;
                GameSettings.resourceOffsets[i] += (in.read() & 0xFF) << 16;
                GameSettings.resourceOffsets[i] += (in.read() & 0xFF) << 24;
            }
            if (preload) {
                GameSettings.resourceData = new byte[GameSettings.resourceCount][];
                for (int i = 0; i < GameSettings.resourceCount - 1; ++i) {
                    // Entries are read back to back, which assumes entry 0 starts right after the
                    // header.
                    final int size = GameSettings.resourceOffsets[i + 1] - GameSettings.resourceOffsets[i];
                    if (size > 0) {
                        GameSettings.resourceData[i] = new byte[size];
                        in.readFully(GameSettings.resourceData[i]);
                    }
                }
            }
            in.close();
            System.gc();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }
    
    /**
     * Only the pack references are dropped. An array that readResource returned without copying
     * stays reachable by whoever holds it.
     */
    private static void unloadResources() {
        GameSettings.currentResourcePath = null;
        GameSettings.resourceOffsets = null;
        GameSettings.resourceData = null;
        GameSettings.resourceCount = 0;
        System.gc();
    }
    
    /**
     * Returns null for an index outside 0..count-2 or for an empty entry. From a preloaded pack it
     * hands back the stored array itself. Otherwise it reopens the pack and skips the 2 + 4 *
     * count header bytes plus the entry offset.
     */
    private static byte[] readResource(final int index, final boolean copy) {
        if (index < 0 || index >= GameSettings.resourceCount - 1) {
            return null;
        }
        final int size;
        if ((size = GameSettings.resourceOffsets[index + 1] - GameSettings.resourceOffsets[index]) == 0) {
            return null;
        }
        if (GameSettings.resourceData != null) {
            if (copy) {
                final byte[] data = new byte[size];
                System.arraycopy(GameSettings.resourceData, index, data, 0, size);
                return data;
            }
            return GameSettings.resourceData[index];
        }
        else {
            byte[] data = null;
            try {
                final DataInputStream in = new DataInputStream("a".getClass().getResourceAsStream(GameSettings.currentResourcePath));
                in.skipBytes(2 + 4 * GameSettings.resourceCount + GameSettings.resourceOffsets[index]);
                data = new byte[size];
                in.readFully(data);
                in.close();
            }
            catch (Exception ex) {}
            System.gc();
            return data;
        }
    }
    
    /**
     * Reads a little-endian int. A read past the end is caught and returns what was summed so far.
     */
    private static int readInt(final byte[] data) {
        int result = 0;
        try {
            result += ((data[GameSettings.readPosition++] & 0xFF) << 0);
            result += ((data[GameSettings.readPosition++] & 0xFF) << 8);
            result += ((data[GameSettings.readPosition++] & 0xFF) << 16);
            result += ((data[GameSettings.readPosition++] & 0xFF) << 24);
        }
        catch (Exception ex) {}
        return result;
    }
    
    /**
     * Reads an unsigned little-endian value from 0 to 65535.
     */
    private static int readShort(final byte[] data) {
        int result = (data[GameSettings.readPosition++] & 0xFF) << 0;
        result += ((data[GameSettings.readPosition++] & 0xFF) << 8);
        return result;
    }
    
    private static char readChar(final byte[] data) {
        return (char)(data[GameSettings.readPosition++] & 0xFF);
    }
    
    /**
     * Reads a 2-byte length followed by that many image bytes; the cursor ends just after them.
     */
    private static Image readImage(final byte[] data) {
        final int length = readShort(data);
        final Image image = Image.createImage(data, GameSettings.readPosition, length);
        GameSettings.readPosition += length;
        return image;
    }
    
    /**
     * Decodes entry index of the preloaded pack. Any failure, including a missing entry, yields
     * null.
     */
    private static Image loadImage(final int index) {
        Image image = null;
        try {
            image = Image.createImage(GameSettings.resourceData[index], 0, GameSettings.resourceData[index].length);
        }
        catch (Exception ex) {}
        return image;
    }
    
    /**
     * Only accumulates bits; the frame loop reads them. keyRepeated and keyReleased do nothing, so
     * each press event counts once.
     */
    public final void keyPressed(final int keyCode) {
        synchronized (GameSettings.class) {
            GameSettings.pendingKeys |= mapKeyCode(keyCode);
        }
    }
    
    public final void keyRepeated(final int keyCode) {
    }
    
    public final void keyReleased(final int keyCode) {
    }
    
    // Maps soft keys, the navigation pad and the digit keys to bit flags
    private static int mapKeyCode(final int keyCode) {
        // KEY_NUM0 maps to bit 65536 and KEY_NUM1..KEY_NUM9 to bits 128 through 32768. Codes
        // -1..-7 map to bits 4, 8, 1, 2, 16, 32 and 64. Unknown codes give 0.
        int mask = 0;
        switch (keyCode) {
            case Canvas.KEY_NUM0: {
                mask = 65536;
                break;
            }
            case Canvas.KEY_NUM1: {
                mask = 128;
                break;
            }
            case Canvas.KEY_NUM2: {
                mask = 256;
                break;
            }
            case Canvas.KEY_NUM3: {
                mask = 512;
                break;
            }
            case Canvas.KEY_NUM4: {
                mask = 1024;
                break;
            }
            case Canvas.KEY_NUM5: {
                mask = 2048;
                break;
            }
            case Canvas.KEY_NUM6: {
                mask = 4096;
                break;
            }
            case Canvas.KEY_NUM7: {
                mask = 8192;
                break;
            }
            case Canvas.KEY_NUM8: {
                mask = 16384;
                break;
            }
            case Canvas.KEY_NUM9: {
                mask = 32768;
                break;
            }
            case -1: {
                mask = 4;
                break;
            }
            case -2: {
                mask = 8;
                break;
            }
            case -3: {
                mask = 1;
                break;
            }
            case -4: {
                mask = 2;
                break;
            }
            case -5: {
                mask = 16;
                break;
            }
            case -6: {
                mask = 32;
                break;
            }
            case -7: {
                mask = 64;
                break;
            }
        }
        return mask;
    }
    
    /**
     * Example: a key pressed on two consecutive frames appears in heldKeys both times but in
     * pressedKeys only the first time. Moves, which read heldKeys, repeat; selections, which
     * mostly read pressedKeys, do not.
     */
    private static synchronized void updateKeyState() {
        GameSettings.heldKeys = GameSettings.pendingKeys;
        GameSettings.pendingKeys = 0;
        GameSettings.pressedKeys = (GameSettings.heldKeys & ~GameSettings.previousKeys);
        GameSettings.previousKeys = GameSettings.heldKeys;
    }
    
    /**
     * Clears all four key masks so a press from before a pause or rotation does not act
     * afterwards.
     */
    private static void resetKeyState() {
        GameSettings.pendingKeys = 0;
        GameSettings.heldKeys = 0;
        GameSettings.pressedKeys = 0;
        GameSettings.previousKeys = 0;
    }
    
    /**
     * Public: returns the counter for the active slot.
     */
    public static int getSavedValue() {
        return getRecordValue(GameSettings.selectedSlot);
    }
    
    private static int getRecordValue(final int slot) {
        return GameSettings.recordData[slot];
    }
    
    /**
     * Public: stops and drops the front end's sound players.
     */
    public static void stopAudio() {
        loadScreenData(4, false);
    }
    
    public static void decrementSavedValue() {
        decrementAndSaveRecord(GameSettings.selectedSlot);
    }
    
    /**
     * Only slots 0..4 are handled. The counter stops at 0, but record 1 is rewritten even then.
     * Store errors are ignored.
     */
    private static void decrementAndSaveRecord(final int slot) {
        if (slot >= 5) {
            return;
        }
        try {
            final RecordStore store = RecordStore.openRecordStore("JB_RMS", true);
            if (GameSettings.recordData[slot] > 0) {
                --GameSettings.recordData[slot];
            }
            store.setRecord(1, GameSettings.recordData, 0, GameSettings.recordData.length);
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Writes savedSlot as the first byte of record 2; the second byte stays 0.
     */
    public static void saveSlot() {
        try {
            final byte[] saveData = new byte[2];
            saveData[0] = GameSettings.savedSlot;
            final RecordStore store = RecordStore.openRecordStore("JB_RMS", true);
            store.setRecord(2, saveData, 0, saveData.length);
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * A new store gets record 1 (five counters set to 5) and record 2 (savedSlot -1), added in
     * that order so their ids are 1 and 2. An existing store replaces recordData with record 1 and
     * reads savedSlot from record 2. On errors the defaults stay.
     */
    private static void loadRecordStore() {
        try {
            final byte[] savedSlotData = new byte[2];
            final RecordStore store = RecordStore.openRecordStore("JB_RMS", true);
            if (store.getNumRecords() < 1) {
                GameSettings.savedSlot = -1;
                savedSlotData[0] = GameSettings.savedSlot;
                for (int i = 0; i < 5; ++i) {
                    GameSettings.recordData[i] = 5;
                }
                store.addRecord(GameSettings.recordData, 0, GameSettings.recordData.length);
                store.addRecord(savedSlotData, 0, savedSlotData.length);
            }
            else {
                GameSettings.recordData = store.getRecord(1);
                GameSettings.savedSlot = store.getRecord(2)[0];
            }
            store.closeRecordStore();
        }
        catch (Exception ex) {}
    }
    
    /**
     * Drops the sound if another one started less than 600 ms ago.
     */
    private static void playSoundIfReady(final int soundIndex) {
        if (System.currentTimeMillis() - GameSettings.lastSoundTime < 600L) {
            return;
        }
        playSound(soundIndex);
    }
    
    /**
     * Does nothing unless soundEnabled is set. A player that is already started is rewound rather
     * than started again. Exceptions are ignored.
     */
    private static void playSound(final int soundIndex) {
        try {
            if (GameSettings.players == null || !GameSettings.soundEnabled) {
                return;
            }
            for (int i = 0; i < GameSettings.players.length; ++i) {
                if (GameSettings.players[i] != null && i == soundIndex && GameSettings.soundEnabled) {
                    if (GameSettings.players[i].getState() == Player.STARTED) {
                        GameSettings.players[i].setMediaTime(0L);
                    }
                    else {
                        GameSettings.players[i].start();
                    }
                    GameSettings.lastSoundTime = System.currentTimeMillis();
                }
            }
        }
        catch (Exception ex) {}
    }
    
    private static void loadSounds() {
        // Creates a MIDI player for each of the first two /snd entries. A failed entry leaves its
        // slot null, and playSound skips it.
        if (GameSettings.players != null) {
            loadResource("/snd", true);
            for (int i = 0; i < 2; ++i) {
                try {
                    GameSettings.players[i] = Manager.createPlayer(new ByteArrayInputStream(readResource(i, false)), "audio/midi");
                }
                catch (Exception ex) {}
            }
            unloadResources();
        }
    }
    
    static {
        // drawMenuScreen uses these rows as types 0, 1 and 2, for screens 6, 7 and 13.
        menuLayouts = new int[][] { { 24, 25, 27, 0 }, { 24, 25, 26, 27, 0 }, { 20, 21, 22, 1 } };
        transitionPixels = null;
        transitionImage = null;
        transitionGraphics = null;
        GameSettings.fadeLevel = 0;
        // String ids 36..45 of the language names.
        languageIds = new int[] { 36, 37, 38, 39, 40, 41, 42, 43, 44, 45 };
        languageList = new int[0];
        GameSettings.scrollDirection = 1;
        // The history stack starts empty at depth -1, so the first push fills row 0.
        GameSettings.stateHistory = new int[20][3];
        GameSettings.stateDepth = -1;
    }
}

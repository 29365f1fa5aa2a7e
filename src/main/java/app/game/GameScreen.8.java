/*
 * Runs every screen of the game from one static per-frame step, updateState. Each call turns the
 * measured elapsedMs into frameDelta (4096 units per second) and sends any in-game screen (42 and
 * above) to the pause menu. It then switches on currentState. All state lives in static fields
 * shared with the class's other methods, and screens keep their progress in gamePhase, stepIndex
 * or rankIndex, doing one unit of work per call so loading and animation spread over many frames.
 * menuOpen is consumed as a first-frame flag, inputChanged marks a back buffer to rebuild, and
 * currentState -1 stops the loop.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import jukebox.GameSettings;

/**
 * Canvas whose fields and per-frame method are all static, so every screen shares the single set
 * of state declared below rather than per-instance copies.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Text ids of the main menu rows in screen 14, drawn top to bottom 24 pixels apart; the array
     * length is also the row count given to initMenu and handleMenuInput, so adding an entry adds
     * a selectable row.
     */
    static final int[] menuOrder = {
            2, 3, 4, 7, 8, 9, 11
    };
    /**
     * Text ids of the labels in screen 17; its length becomes menuCount there, and rows 0 and 1
     * get a value text drawn after the label.
     */
    static final int[] colorTable;
    /**
     * Text ids for the rows of the pause menu in screen 37, indexed by menuCursors[0]; the drawing
     * loop covers eight rows while its length bounds the cursor.
     */
    static final int[] optionIcons;
    /**
     * Text id of each help page in screen 18, indexed by menuCursors[0]; the left arrow is hidden
     * on index 0 and the right arrow on the last index.
     */
    static final int[] helpPages;
    static final int[][] stageTable;
    /**
     * Only its length is read here: unlockedStage reaching length minus 1, together with every
     * menuFlags entry equal to 1, selects follow-up screen 31 in screen 29.
     */
    static final int[] breakpoints;
    /**
     * Bonus added for a cleared difficulty 0 stage, indexed by rankCounter, which is read only
     * when it is below 3.
     */
    static final int[] bonusValues;
    /**
     * Bonus added for a cleared difficulty 1 stage, indexed by playerState[3]; that index also
     * sets the medal as 2 minus it.
     */
    static final int[] bonusTable;
    /**
     * One row per difficulty: column 1 is the title text id drawn during the intro countdown,
     * column 3 the text id read into descriptionData and, except for difficulty 0, the id of the
     * text wrapped into creditsData.
     */
    static final int[][] modeTable;
    /**
     * Per stage; column 1 is the text id loaded into stageText when the stage is set up.
     */
    static final int[][] stageInfo;
    /**
     * Column 1 of row 0 is compared with each newly reached stage index to count entries for
     * scoreArray[19].
     */
    static final int[][] actorTable;
    static final int[][] eventTable;
    /**
     * Column 3 of row 0 is compared with each newly reached stage index to count entries for
     * scoreArray[21].
     */
    static final int[][] blockTable;
    /**
     * Rows of the result list in screen 29: column 0 is the label text id, column 1 an optional
     * scoreArray index shown after the label when positive, column 2 the scoreArray index counted
     * up at the right edge.
     */
    static final int[][] cellTable;
    /**
     * Target of almost all drawing; screen 44 swaps it for the graphics of loadingImage and puts
     * it back before returning.
     */
    static Graphics screenGraphics;
    static long startTime;
    /**
     * One byte per key; this method treats a negative entry as a trigger, with index 13 opening
     * the pause menu, 14 acting as back, and 5 or 13 confirming in several screens.
     */
    static byte[] keyStates;
    static byte[] prevKeyStates;
    static boolean isRunning;
    static boolean isSuspended;
    static int blinkTick;
    /**
     * Milliseconds since the previous call, turned into frameDelta at the top of updateState.
     */
    static int elapsedMs;
    static long elapsedTotal;
    /**
     * Screen number switched on each call; -1 is written when the program is to stop.
     */
    static int currentState;
    static int gameMode;
    static int levelId;
    /**
     * In-game screen saved when the pause menu opens; screen 36 returns to it.
     */
    static int returnState;
    /**
     * Per-screen sub-step counter; most screens advance it one step per call and branch on it.
     */
    static byte gamePhase;
    /**
     * First-frame flag: screens build their static picture when it is true and clear it; a few
     * screens set it back to true to force the next entry setup.
     */
    static boolean menuOpen;
    /**
     * While true, frameDelta is held at a fixed 204 and any in-game screen is sent to the pause
     * menu; screens 2 and 8 also repaint or restart their loading.
     */
    static boolean restarting;
    static boolean hasMusic;
    static boolean wasPressed;
    static int frameCount;
    static int loopCount;
    /**
     * Time step for the current call in units where 4096 equals one second; every timer below is
     * counted down by it.
     */
    static int frameDelta;
    static Graphics bufferGraphics;
    static Image bufferImage;
    static int levelIndex;
    /**
     * Elapsed-time accumulator of the intro in screen 2, reset to 0 at each phase change so every
     * phase measures its own duration.
     */
    static int lockState;
    static Image titleImage;
    /**
     * Width of the first intro image, reused as the width of all intro pixel arrays and of the
     * centred drawing box.
     */
    static int mode;
    /**
     * Height of the first intro image; with mode it sizes every intro pixel array as mode times
     * cameraY2 ints.
     */
    static int cameraY2;
    /**
     * Title-image pixels centred in the intro box, filled in gamePhase 4 of screen 2.
     */
    static int[] cursorX2;
    /**
     * Pixels of the first intro image, drawn slice by slice in gamePhases 1 to 3 and paired with
     * cursorX2 in gamePhase 4.
     */
    static int[] targetPixels;
    /**
     * Per-pixel palette index into paletteA, paletteB and paletteMapped, built in gamePhase 4 of
     * screen 2.
     */
    static int[] cursorY2;
    /**
     * Number of distinct colour pairs found so far; the three palette arrays hold 256 entries.
     */
    static int menuCount2;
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
    static boolean debugFlag;
    /**
     * Per-level flag that the buffered picture must be rebuilt; drawToggle results are written
     * back into it.
     */
    static boolean[] inputChanged;
    static int pendingIndex;
    static int currentMenu;
    /**
     * Stage selection and run data: index 1 stage, 2 sub-stage, 3 bonus index, 4 a mode tested for
     * the crash penalty and the intro sprite, 5 the track counter cycling 0 to 2.
     */
    static byte[] playerState;
    /**
     * Stage type 0 to 4, copied from spriteMeta; it selects the finish test, the goal rule, the
     * medal rule and the intro texts.
     */
    static int difficulty;
    /**
     * Highest of three thresholds read from spriteMeta column 6; reaching it gives rank 0 in
     * difficulties 2 and 4, and in difficulty 2 it also ends the stage.
     */
    static int speed;
    /**
     * Middle threshold, from spriteMeta column 7; reaching it gives rank 1.
     */
    static int lapTimer;
    /**
     * Lowest threshold, from spriteMeta column 8; reaching it is the goal for difficulties 2 and 4
     * and gives rank 2.
     */
    static int bonus;
    static int logoY;
    /**
     * Set when the stage goal was met; it selects the result screen 29 over the menus and the win
     * or lose sound and texts.
     */
    static boolean isNewRecord;
    /**
     * True once the stage's end condition holds; recomputed every in-game frame.
     */
    static boolean finished;
    /**
     * Run statistics shared by index: 0 stage bonuses, 13 combo score, 14 and 15 crash penalty and
     * crash count, 16 last stage score, 18 to 21 counts of newly unlocked entries.
     */
    public static int[] scoreArray;
    static byte[] creditText;
    static byte[] tempBuffer;
    static int creditIndex;
    static int scrollX;
    static int scrollY;
    static boolean fastMode;
    static int randomStage;
    static byte[] blockCounts;
    static byte[][] blockPositions;
    static byte[] choiceList;
    /**
     * Per-row label width stored while building screen 17, so each row's value text starts right
     * after its label.
     */
    static int[] menuOffsets;
    static byte menuCount;
    static int cursorX;
    static int cursorY;
    /**
     * Indexed by stage, then sub-stage, then column: 0 difficulty, 2 the stage index at which the
     * entry unlocks, 5 lapSpeed, 6 to 8 the three thresholds.
     */
    static int[][][] spriteMeta;
    /**
     * Time on the result screen in frameDelta units; each 4096 reveals one more row.
     */
    static int resultClock;
    /**
     * Count-up time of the current result row, starting at 2048 and ending with the final value
     * drawn into the buffer.
     */
    static int countUpTimer;
    static boolean needsRefresh;
    static int hudX;
    static int hudY;
    static int hudState;
    /**
     * Selects between two value texts on the options and pause menus and between two unit texts
     * for numbers.
     */
    static boolean isMetric;
    /**
     * Copied from GameSettings.soundEnabled in screen 12 and flipped through drawToggle; chooses
     * the value text of the first option row.
     */
    static boolean isLastLevel;
    /**
     * Bit 0 records that follow-up screen 30 was chosen, bit 1 that 31 was; screen 31 sets both
     * bits so 30 is never chosen after it.
     */
    static int unlockFlags;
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
    static byte[] menuFlags;
    static int auxCount;
    static int auxTimer;
    static int comboCount;
    static int ammo;
    static int energy;
    static int alertTimer;
    static int penaltyCount;
    /**
     * Time since the stage finished, in frameDelta units; 0 is used to play the result sound once,
     * and thresholds of 20480 and 40960 end the wait.
     */
    static long elapsedTicks;
    /**
     * Bit set for work requested from other code; this method only sets bits (0x40, 0x80, 0x20000,
     * 0x40000, 0x80000).
     */
    static int dirtyFlags;
    static int laneOffset;
    /**
     * Follows laneOffset one frame late in normal play, and eases upward towards it while gameOver
     * is true.
     */
    static int scrollPointV;
    /**
     * Follows laneOffset directly, or eases down towards it while Player2.turnTimer is positive.
     */
    static int scrollPointW;
    static int trackLength;
    static int boostLevel;
    static int zoomBase;
    static int adBase;
    static int flashPhase;
    static boolean alarmActive;
    static int bonusSlot;
    /**
     * Picture of the scene captured in screen 44, turned to grey once by applyGrayscale and shown
     * as the pop-up while flashPhase runs.
     */
    static Image loadingImage;
    static boolean needsBlit;
    static SpriteSheet[] layers;
    static int[] pixelBuffer;
    static int shieldAmount;
    /**
     * Combo timer; when it runs out the collected shieldAmount is paid out against
     * comboThresholds.
     */
    static int pendingDelay;
    static int ammoCount;
    /**
     * Black-screen time before the player is placed back on the track in screen 46.
     */
    static int respawnTimer;
    static SpriteSheet[] activeLayers;
    static int hitsRemaining;
    static int bounceTimer;
    /**
     * While positive, frameDelta is divided by 3 for the rest of the in-game frame and gameOver is
     * held true.
     */
    static int boostTimer;
    static boolean gameOver;
    static byte[] stageText;
    static byte[] descriptionData;
    static byte[] creditsData;
    static byte[] levelOrder;
    static SpriteSheet currentSprite;
    static int rankIndex;
    static int stepIndex;
    static int fogStart;
    static int cameraHeight;
    static int shakeTimer;
    static int cameraBob;
    static int easeTimer;
    static int cameraY;
    static int colorPrimary;
    static int borderColor;
    static int lapSpeed;
    /**
     * Per-segment flags; a segment whose top four bits equal 0x8000 is skipped when respawning.
     */
    static short[] laneCurve;
    /**
     * Target camera height per playerCar.tilt, eased to over 6144 units while easeTimer runs; the
     * next two tables do the same for fogStart and cameraY.
     */
    static int[] easeXTable;
    static int[] easeYTable;
    static int[] easeZTable;
    static Player2 playerCar;
    static Player2 carB;
    static int brakeValue;
    static Player2 bossUnit;
    static Player2 activeSprite;
    static Player2 partnerCar;
    static int rankCounter;
    /**
     * Time inside the current intro step, reset to 0 whenever phaseStep advances from step 3 on.
     */
    static int phaseClock;
    static int phaseStep;
    static boolean paused2;
    /**
     * Crash wait in screen 43; when it reaches 0 the respawn sequence starts.
     */
    static int cameraLimit;
    static int timeBonus;
    static int goalLane;
    static boolean bossMode;
    static int resultBlink;
    static boolean isPlaying;
    /**
     * Ascending payout steps for a combo; the first one not below shieldAmount is paid, or the
     * last one.
     */
    static final int[] comboThresholds;
    public static byte creditBalance;
    /**
     * Starting value of remainingTime; remainingTime equal to it marks a countdown that has not
     * yet ticked.
     */
    public static int pendingScore;
    /**
     * Playing time left in milliseconds, counted down with the real clock rather than frameDelta;
     * at 0 or below the game returns to screen 0.
     */
    public static int remainingTime;
    /**
     * Clock reading of the previous in-game frame; 0 means not yet started.
     */
    public static long lastFrameMs;
    /**
     * Row indexes of main menu rows that get a mark; the drawing loop walks it once with one
     * index, so entries must be in ascending row order or later ones are skipped.
     */
    public static int[] menuHighlights;
    public static int[] menuIconMarks;
    public static int[] rowMarks;
    public static int pendingDelayMs;
    public static int pendingStage;

    /**
     * Advances the current screen by one frame; callers must keep calling it while currentState is
     * not -1, since most screens finish their work only over several calls.
     */
    private static void updateState() throws Exception {
        int spare1 = 0;
        int spare2 = 0;
        int spare3 = 0;
        int spare4 = 0;
        int spare5 = 0;
        int spare6 = 0;
        int spare7 = 0;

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
                ResourceLoader.releaseSlot(0);
            } catch (Exception ex) {
            }
            returnState = currentState;
            setScreen(37);
            clearKeyStates();
        }

        switch (currentState) {
            // Four calls: clear to black (calling compact when slot 0 is below 7), one idle call,
            // then wait for isLoaded(0) to turn false, and finally setScreen(-1) unless isPlaying.
            case 0:
                if (gamePhase == 0) {
                    screenGraphics.setColor(0x000000);
                    screenGraphics.fillRect(0, 0, 240, 320);
                    if (ResourceLoader.slots[0] < 7) {
                        ResourceLoader.compact();
                    }
                    gamePhase++;
                    return;
                }
                if (gamePhase == 1) {
                    gamePhase++;
                    return;
                }
                if (gamePhase == 2) {
                    if (!ResourceLoader.isLoaded(0)) {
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
                    ResourceLoader.openResource("/4");

                    // Store image width and height
                    Image image;
                    mode = (image = ResourceLoader.getImage(0)).getWidth();
                    cameraY2 = image.getHeight();

                    // Allocate pixel buffers
                    cursorX2 = new int[mode * cameraY2];
                    targetPixels = new int[mode * cameraY2];

                    // Shift binds weaker than minus, so this is (mode - width) / 2; for this image
                    // it is 0, while the same formula centres the smaller title image later.
                    final int offsetX = mode - image.getWidth() >> 1;
                    final int offsetY = cameraY2 - image.getHeight() >> 1;
                    extractPixels(image, targetPixels, offsetX + offsetY * mode, mode, 0, 0, image.getWidth(), image.getHeight());

                    // Allocate blending buffers
                    cursorY2 = new int[mode * cameraY2];
                    menuCount2 = 0;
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
                    fillArea(0, 0, 240, 320);
                }

                if (gamePhase == 0) {
                    screenGraphics.setColor(0x000000);
                    fillArea(0, 0, 240, 320);
                    lockState = 0;
                    gamePhase++;
                    return;
                }

                // gamePhase 1-3: the image slides in as three horizontal slices
                if (gamePhase <= 3) {
                    // Alternating slices slide in from opposite sides
                    final int flip = (gamePhase & 1) == 0 ? 1 : 0;

                    // Example: cameraY2 100 gives slices of 33, 33 and 34 rows, since the last
                    // slice takes the remainder.
                    final int sliceH = cameraY2 / 3;
                    // Left and top of the box centred on the 240 by 320 screen.
                    final int drawX = 240 - mode >> 1;
                    final int drawY = 320 - cameraY2 >> 1;

                    // Each slice grows over 819 units, about a fifth of a second; lockState 409
                    // gives (409 << 12) / 819 = 2045, about half of full width.
                    lockState += frameDelta;
                    int scale;
                    if ((scale = (lockState << 12) / 819) > 4096) {
                        scale = 4096;
                    }

                    final int sliceY = (gamePhase - 1) * sliceH;
                    // Last slice takes the remaining height
                    final int sliceHeight;
                    if (gamePhase == 3) {
                        sliceHeight = cameraY2 - sliceY;
                    } else {
                        sliceHeight = sliceH;
                    }

                    final int scaledW = scale * mode >> 12;

                    // Even phases (flip 1) grow from the left edge; odd phases start at the right
                    // edge and widen leftwards, so phases 1 and 3 enter from the right and phase 2
                    // from the left.
                    final int srcX;
                    if (flip != 0) {
                        srcX = 0;
                    } else {
                        srcX = mode - scaledW;
                    }

                    // Repaint the slices already finished
                    if (restarting) {
                        try {
                            screenGraphics.drawRGB(targetPixels, 0, mode, drawX, drawY, mode, sliceY, false);
                        } catch (Exception ex) {
                        }
                    }

                    // Exceptions from drawRGB are swallowed so a bad rectangle skips this frame's
                    // slice rather than stopping the game.
                    try {
                        screenGraphics.drawRGB(targetPixels, sliceY * mode + srcX, mode, drawX + srcX, drawY + sliceY, scaledW, sliceHeight, false);
                    } catch (Exception ex) {
                    }

                    if (lockState > 819) {
                        gamePhase++;
                        lockState = 0;
                    }
                    return;
                }

                // gamePhase 4: build a palette of (title, first image) colour pairs
                if (gamePhase == 4) {
                    // lockState is 0 only on the first call of this phase, so the title is loaded
                    // and the palette built once; later calls only wait.
                    if (lockState == 0) {
                        titleImage = ResourceLoader.getImage(1);
                        ResourceLoader.flush();

                        final int offsetX = mode - titleImage.getWidth() >> 1;
                        final int offsetY = cameraY2 - titleImage.getHeight() >> 1;
                        extractPixels(titleImage, cursorX2, offsetX + offsetY * mode, mode, 0, 0, titleImage.getWidth(), titleImage.getHeight());

                        // Each pixel gets the index of its (title colour, first image colour)
                        // pair. Example: the first pixel with pair (A, B) creates entry 0 and
                        // raises menuCount2 to 1; any later pixel with the same pair gets index 0
                        // again. The search is linear in menuCount2.
                        for (int pix = 0; pix < mode * cameraY2; pix++) {
                            int idx = 0;
                            int hit = 0;
                            // Search existing palette for matching colour pair
                            while (idx < menuCount2 && hit == 0) {
                                // On a match hit becomes 1 and the continue ends the loop with idx
                                // still pointing at the match.
                                if (paletteA[idx] == cursorX2[pix] && paletteB[idx] == targetPixels[pix]) {
                                    hit = 1;
                                    continue;
                                }
                                idx++;
                            }

                            if (hit != 0) {
                                cursorY2[pix] = idx;
                            } else {
                                paletteA[menuCount2] = cursorX2[pix];
                                paletteB[menuCount2] = targetPixels[pix];
                                cursorY2[pix] = menuCount2;
                                menuCount2++;
                            }
                        }
                    }

                    // Waits 2048 units, half a second, before blending starts.
                    lockState += frameDelta;
                    if (lockState > 2048) {
                        lockState = 0;
                        gamePhase++;
                        return;
                    }
                    break;
                }

                // gamePhase 5: blend the palette pairs and redraw the indexed image
                if (gamePhase == 5) {
                    // alpha rises from 0 to 256 over 2457 units; example lockState 1228 gives
                    // (1228 << 8) / 2457 = 127, about half.
                    int alpha;
                    if ((alpha = (lockState << 8) / 2457) > 256) {
                        alpha = 256;
                    }

                    // Only the distinct pairs are blended, not every pixel, and the per-pixel
                    // index then maps them back onto the image.
                    for (int idx = 0; idx < menuCount2; idx++) {
                        paletteMapped[idx] = blendColor(paletteA[idx], paletteB[idx], alpha);
                    }

                    final int total = cameraY2 * mode;
                    for (int px = 0; px < total; px++) {
                        // pixelBuffer must already hold at least mode times cameraY2 ints.
                        pixelBuffer[px] = paletteMapped[cursorY2[px]];
                    }

                    // A new image is made from the blended pixels on every call of this phase and
                    // drawn centred.
                    bufferImage = Image.createRGBImage(pixelBuffer, mode, cameraY2, false);
                    screenGraphics.drawImage(bufferImage, 240 - mode >> 1, 320 - cameraY2 >> 1, 20);

                    lockState += frameDelta;
                    // After the blend all intro buffers are dropped; rankIndex and lockState
                    // restart for the loading steps that follow.
                    if (lockState >= 2457) {
                        gamePhase++;
                        targetPixels = null;
                        cursorX2 = null;
                        cursorY2 = null;
                        paletteA = null;
                        paletteB = null;
                        paletteMapped = null;
                        bufferImage = null;
                        rankIndex = 0;
                        lockState = 0;
                        System.gc();
                    }
                    return;
                }

                // Title shown: load the remaining resources one step per frame
                lockState += frameDelta;

                // The title is centred inside the intro box, and the box is centred on the screen,
                // so both offsets are added.
                final int imgX;
                final int dstX = (imgX = mode - titleImage.getWidth() >> 1) + (240 - mode >> 1);
                final int imgY;
                final int dstY = (imgY = cameraY2 - titleImage.getHeight() >> 1) + (320 - cameraY2 >> 1);

                setClipRect(0, 0, 240, 320);
                screenGraphics.setColor(0x000000);
                fillArea(0, 0, 240, 320);
                screenGraphics.drawImage(titleImage, dstX, dstY, 20);

                // One loading step per call keyed by rankIndex; steps 0, 1 and 13 do nothing, and
                // no step repeats because rankIndex only grows.
                switch (rankIndex) {
                    case 2: {
                        ResourceLoader.openResource("/1");
                        break;
                    }
                    case 3: {
                        ResourceLoader.configure(0, -1, -1);
                        break;
                    }
                    case 4: {
                        loadAssets();
                        ResourceLoader.flush();
                        break;
                    }
                    case 5: {
                        ResourceLoader.openResource("/3");
                        break;
                    }
                    case 6: {
                        ResourceLoader.prepareTrack(2);
                        ResourceLoader.flush();
                        break;
                    }
                    case 7: {
                        bufferImage = Image.createImage(240, 320);
                        bufferGraphics = bufferImage.getGraphics();
                        break;
                    }
                    case 8: {
                        ResourceLoader.openResource("/5");
                        break;
                    }
                    case 9: {
                        createFont(0, 1);
                        activeLayers[1].setFrame(0, 0, -1, -1);
                        activeLayers[1].update();
                        break;
                    }
                    case 10: {
                        createFont(1, 0);
                        activeLayers[0].setFrame(0, 0, -1, -1);
                        activeLayers[0].update();
                        break;
                    }
                    case 11: {
                        loadSprites();
                        break;
                    }
                    case 12: {
                        loadLayer(25, true);
                        ResourceLoader.flush();
                        break;
                    }
                    default: {
                        break;
                    }
                }

                // rankIndex stops growing at 14, so the loading takes at least fifteen calls;
                // after that the title stays until lockState passes 8192 units, two seconds from
                // the end of the blend.
                if (rankIndex <= 13) {
                    rankIndex++;
                    return;
                }

                if (lockState > 8192) {
                    if (levelIndex >= 1) {
                        levelIndex = -1;
                    }
                    levelIndex = 0;

                    // Level bytes are read from text id 4 plus levelIndex before moving on through
                    // loading screen 10 to screen 12.
                    levelData = ResourceLoader.readBytes(4 + levelIndex);
                    changeScreen(10, 12);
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
                    stepLoad();
                    gamePhase++;
                } else if (gamePhase == 1) {
                    backgroundImage = null;
                    System.gc();
                    bufferImage = Image.createImage(240, 320);
                    bufferGraphics = bufferImage.getGraphics();
                    gamePhase++;
                } else if (gamePhase == 2) {
                    ResourceLoader.openResource("/3");
                    ResourceLoader.prepareTrack(2);
                    ResourceLoader.flush();
                    gamePhase++;
                } else if (gamePhase == 3) {
                    changeScreen(9, 17);
                }

                // The bar shows gamePhase out of 4, so it fills one quarter per step until
                // changeScreen leads on to screen 17.
                drawProgress(120, 70, gamePhase, 4);
                return;
            }

            case 9: {
                // The static part is drawn once into the back buffer; hasMusic decides whether the
                // current selection is saved in currentMenu for back to restore.
                if (menuOpen) {
                    beginBuffer();
                    setClipRect(0, 0, 240, 320);
                    screenGraphics.setColor(0x000000);
                    fillArea(0, 0, 240, 320);

                    for (int pass = 0; pass < 1; pass++) {
                        drawText(3, 0, 92, 117, 6);
                    }

                    endBuffer();

                    menuOpen = false;
                    exitRequested = false;
                    if (hasMusic) {
                        currentMenu = levelIndex;
                    }
                }

                // The cursor is aimed 18 pixels lower per index, starting at y 117.
                setCursorTarget(92, 117 + 18 * levelIndex);

                blitBuffer();
                drawText(0 + levelIndex, 0, 120, 50, 17);
                drawText(1 + levelIndex, 0, 0, 319, 36);
                if (gameMode != 2) {
                    drawText(2 + levelIndex, 0, 239, 319, 40);
                }

                drawCursor(cursorX, cursorY, true, 0);

                // Up and down are each undone when they leave the range, which with these limits
                // keeps levelIndex at 0.
                if (keyStates[1] < 0) {
                    levelIndex--;
                    if (levelIndex < 0) {
                        levelIndex++;
                    }
                }

                if (keyStates[2] < 0) {
                    levelIndex++;
                    if (levelIndex >= 1) {
                        levelIndex--;
                    }
                }

                // Back restores the previous selection
                if (gameMode != 2 && keyStates[14] < 0) {
                    // Back restores the index saved on entry before leaving as confirm does; in
                    // gameMode 2 back is not offered.
                    levelIndex = currentMenu;
                    exitRequested = true;
                }

                if (keyStates[5] < 0 || keyStates[13] < 0) {
                    exitRequested = true;
                }

                // On leaving, the choice is stored in GameSettings.savedSlot, the level bytes are
                // reread, the back buffer is dropped and writeSetting receives pendingStage before
                // loading screen levelId.
                if (exitRequested) {
                    GameSettings.savedSlot = (byte) levelIndex;

                    if (gameMode == 2) {
                        releaseStage();
                    }

                    levelOrder = null;
                    levelData = ResourceLoader.readBytes(4 + levelIndex);

                    ResourceLoader.clearCache();
                    bufferImage = null;
                    bufferGraphics = null;
                    writeSetting(pendingStage);

                    changeScreen(10, levelId);
                    return;
                }
                break;
            }

            case 10: {
                // With no currentSprite loaded, one black call is spent and gamePhase 1 loads the
                // sprites; otherwise the load step runs and gamePhase 2 starts at once.
                if (gamePhase == 0) {
                    if (currentSprite == null) {
                        setClipRect(0, 0, 240, 320);
                        screenGraphics.setColor(0x000000);
                        fillArea(0, 0, 240, 320);
                        gamePhase = 1;
                        return;
                    }
                    stepLoad();
                    gamePhase = 2;
                    return;
                }

                if (gamePhase == 1) {
                    if (currentSprite == null) {
                        ResourceLoader.openResource("/5");
                        loadSprites();
                        ResourceLoader.flush();
                    }
                    stepLoad();
                    stepIndex = 0;
                    gamePhase++;
                    return;
                }

                if (gamePhase == 2) {
                    // The first call of the progress phase drops currentSprite and restarts both
                    // counters, so finishLoading counts from zero.
                    if (menuOpen) {
                        currentSprite = null;
                        System.gc();
                        rankIndex = 0;
                        stepIndex = 0;
                        menuOpen = false;
                    }

                    drawLoadingLogo(120, 70);
                    // rankIndex out of 28 is the progress shown on the bar.
                    drawProgress(120, 70, rankIndex, 28);

                    if (finishLoading()) {
                        // levelId values tested here match screen numbers of this method: 29 gets
                        // sound 1, 12 and 17 none, all others sound 0, and debugFlag is set except
                        // for 12.
                        if (levelId == 29) {
                            ResourceLoader.playSound(1, 0, 1);
                        } else if (levelId != 12 && levelId != 17) {
                            ResourceLoader.playSound(0, 0, 1);
                        }

                        if (levelId != 12) {
                            debugFlag = true;
                        }

                        // Keys are cleared and the frame reset so the next screen does not act on
                        // input from the loading time.
                        clearKeyStates();
                        resetFrame();
                        needsRefresh = true;
                        return;
                    }
                }
                break;
            }

            case 11: {
                // For target 34 the stage images are loaded instead of the step load; gamePhase 1
                // then initialises the stage, and earlier calls wait for isLoaded(0) to turn
                // false.
                if (levelId == 34) {
                    loadStageImages();
                } else {
                    stepLoad();
                }

                if (gamePhase == 1) {
                    initStage();
                    resetFrame();
                    return;
                }

                if (!ResourceLoader.isLoaded(0)) {
                    gamePhase++;
                    return;
                }
                break;
            }

            case 12: {
                // The sound setting seeds the option toggle before applySettings and the jump to
                // the title screen.
                isLastLevel = GameSettings.soundEnabled;
                applySettings();
                ResourceLoader.playSound(0, 0, 1);
                debugFlag = true;
                setScreen(13);
                return;
            }

            case 13: {
                if (menuOpen) {
                    menuOpen = false;
                }

                // gamePhase 0 shows the title until a key is pressed; gamePhase 1 fades over 1228
                // units, then screen 14 opens.
                if (gamePhase == 0) {
                    setClipRect(0, 0, 240, 320);
                    screenGraphics.drawImage(bufferImage, 0, 0, 0);
                    screenGraphics.drawImage(frameImage, 0, 5, 0);
                    screenGraphics.drawImage(logoImage, backgroundImage.getWidth(), backgroundImage.getHeight(), 40);
                    screenGraphics.drawImage(fontImage, 120, 320, 33);

                    // Blinking prompt
                    if ((elapsedTotal & 0x1FF) <= 0xFF) {
                        // The prompt is shown while the low nine bits of elapsedTotal are at most
                        // 255, half of each 512-unit cycle.
                        drawText(0, 0, 120, 305, 33);
                    }

                    if (anyKeyPressed()) {
                        logoY = 1228;
                        gamePhase++;
                        return;
                    }
                    break;
                }

                if (logoY <= 0) {
                    setScreen(14);
                    return;
                }

                final int unusedA = 0;
                final int unusedB = 0;
                final int unusedC = 0;
                logoY -= frameDelta;
                if (logoY < 0) {
                    logoY = 0;
                }

                // Fade level on a 0-4096 scale
                final int fade = (logoY << 12) / 1228;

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
                if (menuOpen) {
                    if (hasMusic) {
                        resetMenuScroll(0);
                    }

                    setCursorTarget(0, 0 + menuCursors[0] * 24);
                    menuOpen = false;

                    initMenu(order.length, needsRefresh);

                    gamePhase = 0;
                    needsRefresh = false;

                    beginBuffer();
                    setClipRect(0, 0, 240, 320);
                    drawBackground(true);
                    final int savedAlpha = activeLayers[1].shadow;
                    activeLayers[1].shadow = 0;
                    final String label = new StringBuffer().append(new String(ResourceLoader.readBytes(1))).append(" ").toString();
                    drawString(new StringBuffer().append(label).append(creditBalance).toString(), 1, 120, 83, 33);
                    activeLayers[1].shadow = savedAlpha;
                    endBuffer();
                }

                setClipRect(0, 0, 240, 320);

                // gamePhase 0: menu panel slides in
                if (gamePhase == 0) {
                    // The slide panel is drawn into the back buffer on top of the static picture,
                    // then blitted with the row effects drawn directly.
                    beginBuffer();

                    // A step of a whole second or more does not advance the slide; gamePhase moves
                    // on only when slideIn reports the panel in place.
                    if (frameDelta < 4096 && slideIn(frameDelta)) {
                        setClipRect(0, 0, 240, 320);
                        drawSoftKeys(true, true);
                        gamePhase++;
                    }

                    activeLayers[0].shadow = 0;
                    int iconIdx = 0;
                    // Rows sit 24 pixels apart from y 95, row 0 drawn with shadow 1; a mark is
                    // added after the label of each row listed in menuHighlights.
                    for (int row = 0; row < order.length; row++) {
                        drawMenuRow(row, 95 + row * 24 - 12, 24);
                        if (row == 0) {
                            final int savedAlpha = activeLayers[0].shadow;
                            activeLayers[0].shadow = 1;
                            drawText(order[row], 0, 25, 95 + row * 24, 6);
                            activeLayers[0].shadow = savedAlpha;
                        } else {
                            drawText(order[row], 0, 25, 95 + row * 24, 6);
                        }
                        if (iconIdx < menuHighlights.length && row == menuHighlights[iconIdx]) {
                            drawNewMark(screenGraphics, 25 + SpriteSheet.glyphSpacing + 3, 95 + row * 24, 6);
                            iconIdx++;
                        }
                    }

                    endBuffer();
                    blitBuffer();
                    for (int row = 0; row < order.length; row++) {
                        drawRowEffect(row, 95 + row * 24);
                    }
                    inputChanged[0] = true;
                }

                // gamePhase 1: panel open, wait for input
                if (gamePhase == 1) {
                    // Waiting phase: the cursor moves towards the selected row, is drawn over the
                    // blitted buffer and animated by frameDelta.
                    moveCursor(25, 95 + menuCursors[0] * 24);
                    blitBuffer();
                    drawCursor(cursorX, cursorY, true, 0);
                    animateCursor(frameDelta);
                    drawMenuHints();

                    // Confirm on row 1 with creditBalance 0 releases slot 0 and destroys the
                    // application.
                    if (menuCursors[0] == 1 && (keyStates[5] < 0 || keyStates[13] < 0) && creditBalance == 0) {
                        ResourceLoader.releaseSlot(0);
                        AppHolder.midlet.destroyApp(true);
                    }

                    // handleMenuInput returns true on a selection; row 1 with creditBalance 0 or
                    // less resets remainingTime to pendingScore, row 2 does nothing, and all other
                    // rows go to selectMenuItem.
                    if (handleMenuInput(0, order.length, 1, 2, true)) {
                        if (menuCursors[0] == 1 && creditBalance <= 0) {
                            remainingTime = pendingScore;
                            return;
                        }
                        if (menuCursors[0] != 2) {
                            selectMenuItem(menuCursors[0]);
                        }
                    }
                }
                inputChanged[0] = false;
                return;
            }

            case 15: {
                // Menu level 1 is run by runSubMenu, and its chosen row goes to selectMenuItem.
                if (runSubMenu(1)) {
                    selectMenuItem(menuCursors[1]);
                    return;
                }
                break;
            }

            case 16: {
                // After exiting, currentState -1 stops further calls.
                ResourceLoader.releaseSlot(0);
                AppHolder.exit();
                currentState = -1;
                return;
            }

            case 17: {
                if (menuOpen) {
                    // With hasMusic the cursor starts on row 0; in gameMode 10 it first runs
                    // selectMenuItem(3) and then starts on row 2.
                    if (hasMusic) {
                        menuCursors[1] = 0;
                        if (gameMode == 10) {
                            resetMenuScroll(0);
                            selectMenuItem(3);
                            menuCursors[1] = 2;
                        }

                        needsRefresh = false;

                        setCursorTarget(45, 140 + menuCursors[1] * 18);

                        if (ResourceLoader.slots[0] == 0) {
                            ResourceLoader.releaseSlot(0);
                        }

                        menuCount = (byte) colorTable.length;
                        beginBuffer();

                        setClipRect(0, 0, 240, 320);
                        drawBackground(true);

                        activeLayers[0].shadow = 1;
                        drawText(7, 0, 50, 115, 6);
                        activeLayers[0].shadow = 0;

                        int iconIdx = 0;
                        // Label widths are recorded in menuOffsets so the value texts drawn every
                        // call can follow each label at x 45 plus its width.
                        for (int row = 0; row < menuCount; row++) {
                            drawText(colorTable[row], 0, 45, 140 + row * 18, 6);
                            menuOffsets[row] = SpriteSheet.glyphSpacing;
                            if (iconIdx < menuIconMarks.length && row == menuIconMarks[iconIdx]) {
                                drawNewMark(screenGraphics, 10, 140 + row * 18, 6);
                                iconIdx++;
                            }
                        }

                        drawSoftKeys(true, true);
                        endBuffer();
                    }

                    menuOpen = false;
                    inputChanged[1] = true;
                }

                blitBuffer();

                int dynamicX = 45;
                int iconIdx = 0;
                for (int row = 0; row < menuCount; row++) {
                    int textId = -1;
                    // Row 0 shows text 23 or 24 by isLastLevel, row 1 text 45 or 46 by isMetric;
                    // other rows have no value text.
                    if (row == 0) {
                        textId = isLastLevel ? 23 : 24;
                    } else if (row == 1) {
                        textId = isMetric ? 45 : 46;
                    }
                    if (textId != -1) {
                        drawBytes(ResourceLoader.readBytes(textId), 0, dynamicX + menuOffsets[row], 140 + row * 18, 6);
                        if (iconIdx < menuIconMarks.length && row == menuIconMarks[iconIdx]) {
                            drawNewMark(screenGraphics, 10, 140 + row * 18, 6);
                            iconIdx++;
                        }
                    }
                }

                moveCursor(45, 140 + menuCursors[1] * 18);
                drawCursor(cursorX, cursorY, true, 0);
                animateCursor(frameDelta);
                drawMenuHints();

                // drawToggle returns whether the selected row changed, which marks level 1 for
                // rebuilding.
                inputChanged[1] = drawToggle(menuCursors[1]);

                // Only a selection that leaves cursor 1 at -1 loads sprites and stage data and
                // moves on through loading screen 11 to screen 8.
                if (handleMenuInput(1, menuCount, 1, 2, true) && menuCursors[1] == -1) {
                    loadSprites();
                    loadStageData();
                    backgroundImage = null;
                    changeScreen(11, 8);
                }

                if (keyStates[14] < 0) {
                    ResourceLoader.playSound(0, 0, 1);
                    returnToMenu();
                    return;
                }
                break;
            }

            case 18: {
                if (menuOpen) {
                    if (hasMusic) {
                        menuCursors[0] = 0;
                        if (ResourceLoader.slots[0] == 0) {
                            ResourceLoader.releaseSlot(0);
                        }
                    }
                    inputChanged[0] = true;
                    menuOpen = false;
                    setClipRect(0, 0, 240, 320);
                    exitRequested = false;
                }

                // The page is laid out only when inputChanged[0] is set, then reused from the back
                // buffer on every call until the page changes.
                if (inputChanged[0]) {
                    beginBuffer();
                    setClipRect(0, 0, 240, 320);
                    drawBackground(false);
                    layers[24].paint(screenGraphics, 0, 120, 0, 0);
                    layers[24].paint(screenGraphics, 1, 120, 320, 0);

                    activeLayers[0].shadow = 1;
                    drawText(8, 0, 15, 3, 20);
                    activeLayers[0].shadow = 0;

                    drawSoftKeys(true, true);

                    // The page text is wrapped to 200 pixels and drawn as a block at the centre.
                    drawTextBlock(wrapText(ResourceLoader.readBytes(helpPages[menuCursors[0]]), 0, 200), 0, 120, 160, 3);

                    endBuffer();
                    inputChanged[0] = false;
                }

                blitBuffer();

                if (menuCursors[0] != 0) {
                    drawArrow(10, 155, true, 1);
                }

                if (menuCursors[0] != helpPages.length - 1) {
                    drawArrow(229, 155, true, 0);
                }

                // Keys 3 and 4 change the page, and the final false argument is passed on to
                // handleMenuInput.
                handleMenuInput(0, helpPages.length, 3, 4, false);

                if (keyStates[14] < 0) {
                    exitRequested = true;
                    returnToMenu();
                    ResourceLoader.playSound(0, 0, 1);
                    return;
                }
                break;
            }

            case 19: {
                if (menuOpen) {
                    setClipRect(0, 0, 240, 320);
                    screenGraphics.setColor(0x000000);
                    fillArea(0, 0, 240, 320);

                    layers[24].paint(screenGraphics, 0, 120, 0, 0);
                    layers[24].paint(screenGraphics, 1, 120, 320, 0);

                    activeLayers[0].shadow = 1;
                    drawText(9, 0, 15, 3, 20);

                    drawSoftKeys(true, true);
                    menuOpen = false;

                    if (hasMusic) {
                        beginBuffer();
                        setClipRect(0, 0, 240, 320);
                        screenGraphics.setColor(0x000000);
                        fillArea(0, 0, 240, 320);
                        endBuffer();

                        scrollY = -1;
                        scrollX = 288;
                        creditIndex = 0;
                        creditText = ResourceLoader.readBytes(scrollX);

                        if (ResourceLoader.slots[0] == 0) {
                            ResourceLoader.releaseSlot(0);
                        }

                        // Version text is inserted into the credits
                        String appProperty;
                        // The application's MIDlet-Version property, or "0.0.0" when missing or
                        // empty, is kept as bytes to follow chunk 289.
                        if ((appProperty = ((MIDlet) AppHolder.midlet).getAppProperty("MIDlet-Version")) == null
                                || appProperty.length() == 0) {
                            appProperty = "0.0.0";
                        }
                        tempBuffer = appProperty.getBytes();
                    }
                }

                // Scroll one pixel per frame; a new 12-px text line is drawn when a line boundary is crossed
                int next;
                final int line = (next = (scrollY + 1) % 312) / 12;
                if (scrollY / 12 != line) {
                    // When the chunk is used up scrollX moves on; past 376 no text is loaded, so
                    // every later line boundary just raises scrollX and draws a blank line.
                    if (creditIndex >= creditText.length) {
                        scrollX++;
                        if (scrollX <= 376) {
                            creditText = null;
                            final byte[] chunk = ResourceLoader.readBytes(scrollX);
                            final byte[] chunk3 = scrollX == 289 ? concat(chunk, tempBuffer) : chunk;
                            creditText = chunk3;
                            creditIndex = 0;
                        }
                    }

                    beginBuffer();
                    final int lineY = line * 12;
                    fillArea(0, lineY, 240, 12);

                    if (scrollX <= 376) {
                        int start;
                        // Leading spaces (byte 32) are skipped so each line starts with visible
                        // text.
                        for (start = creditIndex; start < creditText.length && creditText[start] == 32; start++) {
                        }

                        // findLineEnd gives the end of the text fitting in 220 pixels from start,
                        // and the highlight range limits drawing to that span.
                        creditIndex = findLineEnd(creditText, 1, start, 220);

                        SpriteSheet.highlightStart = start;
                        SpriteSheet.highlightEnd = creditIndex;
                        drawBytes(creditText, 1, 120, lineY + activeLayers[1].offsets[1] - 2, 17);
                        SpriteSheet.highlightStart = -1;
                        SpriteSheet.highlightEnd = -1;
                        creditIndex++;
                    }

                    endBuffer();
                }

                scrollY = next;

                // The visible band from y 20 to 282 is made of two draws of the same ring buffer,
                // clipped so the wrap point falls between them.
                if (next < 262) {
                    setClipRect(0, 20, 240, 262 - next);
                    screenGraphics.drawImage(bufferImage, 0, 20 - next - 50, 0);
                }

                final int min = Math.min(next, 262);
                setClipRect(0, 282 - min, 240, min);
                screenGraphics.drawImage(bufferImage, 0, 282 - next, 0);

                // Credits end on back or once scrollX passes 403; from 377 that takes 27 more
                // blank lines, 324 pixels, enough to scroll the last text off.
                if (scrollX <= 403 && keyStates[14] >= 0) {
                    break;
                }
                tempBuffer = null;
                returnToMenu();
                ResourceLoader.playSound(0, 0, 1);
                return;
            }

            case 28: {
                if (runSubMenu(2)) {
                    // Row 1 resets the save data and reapplies settings before returning to screen
                    // 17; any other choice returns directly.
                    if (menuCursors[2] == 1) {
                        resetSaveData();
                        releaseStage();
                        applySettings();
                    }
                    setScreen(17);
                    return;
                }
                break;
            }

            case 29: {
                if (menuOpen) {
                    setClipRect(0, 0, 240, 320);

                    if (hasMusic) {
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
                                for (int p2 = 0; p2 < spriteMeta[p1].length; p2++) {
                                    if (spriteMeta[p1][p2][2] == stage) {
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
                        startCountUp(20, 282, 22528);

                        // allDone stays 1 only if menuFlags 0 to 3 are all nonzero; allHard only
                        // if all equal 1, the best rank.
                        int allDone = 1;
                        int allHard = 1;
                        for (int k = 0; k < 4; k++) {
                            allDone = allDone != 0 && menuFlags[k] != 0 ? 1 : 0;
                            allHard = allHard != 0 && menuFlags[k] == 1 ? 1 : 0;
                        }
                        final int lastStage = allHard != 0 && unlockedStage >= breakpoints.length - 1 ? 1 : 0;

                        // levelId picks the screen after results: 31 once when allHard and the
                        // last breakpoint is reached, 30 once when allDone, otherwise 14 in fast
                        // mode or 20.
                        levelId = -1;
                        if (lastStage != 0) {
                            if ((unlockFlags & 2) == 0) {
                                levelId = 31;
                                unlockFlags |= 3;
                            }
                        } else if (allDone != 0 && (unlockFlags & 1) == 0) {
                            levelId = 30;
                            unlockFlags |= 1;
                        }
                        if (levelId == -1) {
                            if (fastMode) {
                                levelId = 14;
                            } else {
                                levelId = 20;
                            }
                        }
                    }

                    menuOpen = false;
                }
                if (inputChanged[0]) {
                    beginBuffer();
                    setClipRect(0, 0, 240, 320);
                    drawBackground(false);
                    layers[24].paint(screenGraphics, 0, 120, 0, 0);
                    layers[24].paint(screenGraphics, 1, 120, 320, 0);
                    drawBanner(108, false);

                    activeLayers[0].shadow = 1;
                    drawText(83, 0, 15, 3, 20);
                    drawResultHeader();
                    if (gamePhase >= 1) {
                        if (menuCount > 0) {
                            activeLayers[0].shadow = 0;
                            drawText(94, 0, 120, 29, 17);
                        } else {
                            activeLayers[0].shadow = 0;
                            drawText(99, 0, 120, 45, 5);
                        }
                        drawText(93, 0, 120, 225, 24);
                        drawNumber(scoreArray[16], 49, 0, 2, 120, 225, 20);
                    }
                    endBuffer();
                    resultClock = 0;
                    inputChanged[0] = false;
                }
                // One result row appears per 4096 units; tick is the number of whole units passed.
                resultClock += frameDelta;
                final int tick = resultClock / 4096;
                if (gamePhase < 2) {
                    animateResult(frameDelta);
                }
                if (gamePhase == 0) {
                    // A row is drawn once, on the first call whose tick reaches it; for difficulty
                    // 3 the row labelled 91 is skipped.
                    if (tick < cellTable.length && menuCount != tick) {
                        menuCount = (byte) tick;
                        if (difficulty != 3 || cellTable[tick][0] != 91) {
                            beginBuffer();
                            menuCount = (byte) tick;
                            activeLayers[0].shadow = 0;
                            drawText(cellTable[tick][0], 0, 4, 30 + tick * 25, 20);
                            if (cellTable[tick][1] > 0) {
                                final int textX = 4 + SpriteSheet.glyphSpacing + activeLayers[0].offsets[3] - 2;
                                activeLayers[0].shadow = 1;
                                drawText(53, 0, textX, 30 + tick * 25, 20);
                                drawNumber(scoreArray[cellTable[tick][1]], -1, 0, 0, textX + SpriteSheet.glyphSpacing + activeLayers[0].offsets[3] - 2, 30 + tick * 25, 20);
                            }
                            countUpTimer = 2048;
                            endBuffer();
                        }
                    }
                    setClipRect(0, 0, 240, 320);
                    blitBuffer();
                    // The number counts up over 2048 units; example countUpTimer 1024 shows (2048
                    // - 1024) * value / 2048, half the value, and on expiry the final value is
                    // drawn into the buffer so it stays.
                    if (countUpTimer > 0) {
                        countUpTimer -= frameDelta;
                        int pct;
                        if (countUpTimer <= 0) {
                            pct = scoreArray[cellTable[menuCount][2]];
                            beginBuffer();
                            drawNumber(pct, 49, 0, 2, 236, 30 + menuCount * 25, 24);
                            endBuffer();
                        } else {
                            pct = (2048 - countUpTimer) * scoreArray[cellTable[tick][2]] / 2048;
                        }
                        drawNumber(pct, 49, 0, 2, 236, 30 + menuCount * 25, 24);
                    }
                    // Confirm, or two seconds after the last row, ends the list; the unlock counts
                    // that are positive are queued in choiceList in the order 19, 21, 18, 20.
                    if (keyStates[5] < 0 || keyStates[13] < 0 || tick >= cellTable.length + 2) {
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
                        beginBuffer();
                        activeLayers[0].shadow = 0;
                        drawNumber(scoreArray[choiceList[tick]], -1, 0, 0, 37, 55 + tick * 20, 20);
                        drawText(95 + choiceList[tick] - 18, 0, 37 + SpriteSheet.glyphSpacing + activeLayers[0].offsets[3] - 1, 55 + tick * 20, 20);
                        choiceList[tick] = -1;
                        endBuffer();
                    }
                    blitBuffer();
                    setClipRect(0, 0, 240, 320);
                    for (int row = 0; row < menuCount; row++) {
                        if (choiceList[row] == -1) {
                            drawCheck(11, 55 + row * 20);
                        }
                    }
                    if (tick >= menuCount) {
                        // The prompt is shown while bit 4 of blinkTick is 0, 16 ticks on and 16
                        // off.
                        if ((blinkTick >> 4 & 0x1) == 0x0) {
                            activeLayers[1].shadow = 0;
                            drawText(0, 0x1, 120, 266, 17);
                        }
                        if (anyKeyPressed()) {
                            gamePhase = 2;
                        }
                    }
                    if (keyStates[5] < 0 || keyStates[13] < 0) {
                        gamePhase = 2;
                    }
                } else if (gamePhase == 2) {
                    // After the lists, one call starts track 0, one plays sound 0, and later calls
                    // reset the frame.
                    ResourceLoader.startTrack(0, 0);
                    gamePhase++;
                } else if (gamePhase == 3) {
                    ResourceLoader.playSound(0, 0, 1);
                    gamePhase++;
                } else {
                    resetFrame();
                }
                flushResult();
                return;
            }

            case 30: {
                // Screens 30 and 31 share runEnding and differ only in text 100 or 101.
                runEnding(100, frameDelta);
                return;
            }

            case 31: {
                runEnding(101, frameDelta);
                return;
            }

            // Pick a random unlocked stage for fast play
            case 32: {
                // Only stage 0 is checked: it is eligible when its unlock stage is at most
                // unlockedStage, and eligible entries are counted in menuCount.
                fastMode = true;
                menuCount = 0;
                for (int idx = 0; idx < 1; idx++) {
                    if (spriteMeta[0][0][2] <= unlockedStage) {
                        choiceList[0] = 1;
                        menuCount++;
                    } else {
                        choiceList[0] = 0;
                    }
                }

                // pick is a 1-based rank among eligible entries; the scan counts entries equal to
                // 1 until pick is used up, so scan minus 1 is the chosen index. Example: pick 1
                // with choiceList[0] 1 gives scan 1 and stage 0.
                int pick = ResourceLoader.randomInt(0, menuCount) + 1;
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
                // Fast mode always plays sub-stage 0 of randomStage; otherwise playerState[1] and
                // [2] choose; each setup also steps playerState[5] through 0, 1, 2, later played
                // as track 2 plus it.
                int stage = fastMode ? randomStage : (int) playerState[1];
                byte sub = fastMode ? (byte) 0 : playerState[2];
                if (ResourceLoader.slots[0] == 0 || !ResourceLoader.isLoaded(0)) {
                    ResourceLoader.releaseSlot(0);
                    ResourceLoader.playSound(7, 0, 1);
                }

                // Cycle through the three stage tracks
                playerState[5] = (byte) ((playerState[5] + 1) % 3);

                difficulty = spriteMeta[stage][sub][0];
                stageText = ResourceLoader.readBytes(stageInfo[stage][1]);

                speed = spriteMeta[stage][sub][6];
                lapTimer = spriteMeta[stage][sub][7];
                bonus = spriteMeta[stage][sub][8];

                descriptionData = ResourceLoader.readBytes(modeTable[difficulty][3]);
                lapSpeed = spriteMeta[stage][sub][5];

                final int songId;
                // Difficulty 0 takes a random text id from 77 to 83, other difficulties the one in
                // modeTable; the text is wrapped to 180 pixels into creditsData.
                if (difficulty == 0) {
                    songId = ResourceLoader.randomInt(77, 83);
                } else {
                    songId = modeTable[difficulty][3];
                }

                creditsData = wrapText(ResourceLoader.readBytes(songId), 0, 180);

                loadSprites();
                loadStageData();
                loadStageImages();

                stepIndex = 0;
                // stepIndex starts at 0 for screen 34, which is reached through loading screen 11.
                changeScreen(11, 34);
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
                    fillArea(0, 0, 240, 320);

                    if (stepIndex == 0) {
                        ResourceLoader.openResource("/4");
                        stepIndex++;
                        return;
                    }

                    if (stepIndex == 1) {
                        backgroundImage = ResourceLoader.getImage(6);
                        ResourceLoader.flush();
                        System.gc();
                        stepIndex++;
                        return;
                    }

                    // Copy into a mutable image and tint it
                    if (stepIndex == 2) {
                        // getImage may give an immutable image; drawing it into a new mutable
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
                        loadStageImages();
                        gamePhase++;
                        stepIndex = 0;
                        return;
                    }
                    break;
                }
                // First call of the progress phase drops the background and restarts both counters
                // before finishStageLoading begins counting.
                if (menuOpen) {
                    backgroundImage = null;
                    System.gc();
                    stepIndex = 0;
                    rankIndex = 0;
                    menuOpen = false;
                }

                drawLoadingLogo(120, 70);
                drawProgress(120, 70, rankIndex, 28);

                // When stage loading reports completion the intro countdown, screen 45, starts.
                if (finishStageLoading()) {
                    setScreen(45);
                    return;
                }
                break;
            }

            case 35: {
                stepLoad();

                // After finishStage, isNewRecord leads to results, a finished non-fast stage to
                // screen 20, anything else to screen 14.
                if (gamePhase == 1) {
                    finishStage();
                    descriptionData = null;
                    stageText = null;

                    if (isNewRecord) {
                        changeScreen(10, 29);
                        return;
                    }
                    if (finished && !fastMode) {
                        changeScreen(10, 20);
                        return;
                    }
                    changeScreen(10, 14);
                    return;
                }

                if (!ResourceLoader.isLoaded(0)) {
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
                // While slot 0 reads 7 the track is restarted every call and the screen stays;
                // after a finish the result track 5 or 6 is chosen, otherwise the stage track.
                if (ResourceLoader.slots[0] == 7) {
                    if (elapsedTicks > 0L) {
                        ResourceLoader.startTrack(isNewRecord ? 5 : 6, 0);
                        return;
                    }
                    ResourceLoader.startTrack(2 + playerState[5], 0);
                    return;
                }
                int spare = 0;
                // Resuming restarts the sound only when isLoaded(0) is false, then returns to the
                // saved screen with keys cleared.
                if (!ResourceLoader.isLoaded(0)) {
                    if (elapsedTicks > 0L) {
                        ResourceLoader.playSound(isNewRecord ? 5 : 6, 0, 1);
                    } else {
                        ResourceLoader.playSound(2 + playerState[5], 0, 0);
                    }
                }
                setScreen(returnState);
                clearKeyStates();
                return;
            }

            // Pause menu
            case 37: {
                if (menuOpen) {
                    // The cursor is moved to row 0 on entry only when wasPressed or hasMusic is
                    // set.
                    if (wasPressed || hasMusic) {
                        menuCursors[0] = 0;
                    }
                    inputChanged[0] = true;
                    menuOpen = false;
                }
                if (inputChanged[0]) {
                    // The frozen game picture is drawn with menuOpen set during paintFrame, then
                    // the panel and rows go on top.
                    renderFrame();
                    menuOpen = true;
                    paintFrame();
                    menuOpen = false;
                    setClipRect(0, 0, 240, 320);

                    final int panelH = paintMenuPanel(8, borderColor, 19, 20);
                    int row = panelH + 13;
                    int iconIdx = 0;
                    // Eight rows 27 pixels apart; the selected row is highlighted, row 1 drawn
                    // with shadow 1, rows 3 and 4 show label plus value, and marks follow rowMarks
                    // in ascending order.
                    for (int i = 0; i < 8; i++) {
                        if (i == menuCursors[0]) {
                            paintRow(row - 13, i, colorPrimary);
                        }
                        int textId = -1;
                        if (i == 1) {
                            final int savedAlpha = activeLayers[0].shadow;
                            activeLayers[0].shadow = 1;
                            drawText(optionIcons[i], 0, 120, row + 27 * i, 3);
                            activeLayers[0].shadow = savedAlpha;
                        } else {
                            if (i == 3) {
                                textId = isLastLevel ? 14 : 10;
                            } else if (i == 4) {
                                textId = isMetric ? 86 : 87;
                            }
                            if (textId == -1) {
                                drawText(optionIcons[i], 0, 120, row + 27 * i, 3);
                            } else {
                                drawBytes(concat(ResourceLoader.readBytes(optionIcons[i]), ResourceLoader.readBytes(textId)), 0, 120, row + 27 * i, 3);
                            }
                            if (iconIdx < rowMarks.length && i == rowMarks[iconIdx]) {
                                drawNewMark(screenGraphics, (240 + SpriteSheet.glyphSpacing) / 2 + 5, row + i * 27, 6);
                                iconIdx++;
                            }
                        }
                    }
                    inputChanged[0] = false;
                }

                // Rows 3 and 4 toggle their settings; a change in row 4 also sets menuOpen so the
                // next call reruns entry setup.
                if (menuCursors[0] == 3) {
                    inputChanged[0] = drawToggle(0);
                }

                if (menuCursors[0] == 4) {
                    inputChanged[0] = drawToggle(1);
                    menuOpen = inputChanged[0];
                }

                debugFlag = menuCursors[0] != 0;

                // Row 0 resumes, 1 exits, 5 opens help, 6 and 7 ask for confirmation in screen 38;
                // other rows do nothing on selection.
                if (handleMenuInput(0, optionIcons.length, 1, 2, true)) {
                    switch (menuCursors[0]) {
                        case 0:
                            debugFlag = true;
                            setScreen(36);
                            break;
                        case 1:
                            ResourceLoader.releaseSlot(0);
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
                if (menuOpen) {
                    renderFrame();
                    paintFrame();
                    menuCursors[1] = 0;
                    inputChanged[1] = true;
                    menuOpen = false;
                }
                if (inputChanged[1]) {
                    setClipRect(0, 0, 240, 320);
                    final int panelH = paintMenuPanel(3, borderColor, 19, 20);
                    int row = panelH + 13;
                    drawText(15, 0, 120, row, 3);
                    row += 27;
                    for (int i = 0; i < 2; i++) {
                        if (i == menuCursors[1]) {
                            paintRow(row - 13, i, colorPrimary);
                        }
                        drawText(i == 0 ? 16 : 17, 0, 120, row + 27 * i, 3);
                    }
                    inputChanged[1] = false;
                }

                if (keyStates[14] < 0) {
                    ResourceLoader.playSound(8, 0, 1);
                    setScreen(37);
                    return;
                }

                // debugFlag is cleared only on row 1 of the confirmation opened from pause row 2,
                // and set everywhere else.
                if (menuCursors[0] == 2 && menuCursors[1] != 0) {
                    debugFlag = false;
                } else {
                    debugFlag = true;
                }

                // Row 0 returns to the pause menu; row 1 clears the result flags and then acts on
                // the pause row that opened this screen: 6 leaves the stage, 7 goes to screen 0.
                if (handleMenuInput(1, 2, 1, 2, true)) {
                    debugFlag = true;
                    if (menuCursors[1] == 0) {
                        setScreen(37);
                        return;
                    }
                    isNewRecord = false;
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
                        restartStage();
                        setScreen(45);
                        return;
                    }
                }
                break;
            }

            // Yes/no after a failed stage
            case 39: {
                // Slot 0 is released first; row 0 then leaves the stage through screen 35 and row
                // 1 restarts it through screen 45.
                if (menuOpen) {
                    ResourceLoader.releaseSlot(0);
                    renderFrame();
                    paintFrame();
                    menuCursors[1] = 0;
                    inputChanged[1] = true;
                    menuOpen = false;
                }
                if (inputChanged[1]) {
                    setClipRect(0, 0, 240, 320);
                    final int panelH = paintMenuPanel(3, borderColor, -1, 20);
                    int row = panelH + 13;
                    drawText(47, 0, 120, row, 3);
                    row += 27;
                    for (int i = 0; i < 2; i++) {
                        if (i == menuCursors[1]) {
                            paintRow(row - 13, i, colorPrimary);
                        }
                        drawText(i == 0 ? 16 : 17, 0, 120, row + 27 * i, 3);
                    }
                    inputChanged[1] = false;
                }
                debugFlag = menuCursors[1] == 0;
                if (handleMenuInput(1, 2, 1, 2, true)) {
                    debugFlag = true;
                    if (menuCursors[1] == 0) {
                        setScreen(35);
                        return;
                    }
                    restartStage();
                    setScreen(45);
                    return;
                }
                break;
            }

            // Two-page help text over the paused game
            case 40: {
                // Page 0 shows text 21 and page 1 the stage's descriptionData; with hasMusic the
                // help always opens on page 0.
                if (menuOpen) {
                    if (hasMusic) {
                        menuCursors[1] = 0;
                    }
                    inputChanged[1] = true;
                    menuOpen = false;
                }

                if (inputChanged[1]) {
                    final byte[] bytes;
                    if (menuCursors[1] == 0) {
                        bytes = ResourceLoader.readBytes(21);
                    } else {
                        bytes = descriptionData;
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
                    menuOpen = true;
                    paintFrame();
                    menuOpen = false;
                    setClipRect(0, 0, 240, 320);
                    final int panelY;
                    drawTextBlock(wrapped, 0, 120, (panelY = paintMenuPanel(lines, borderColor, 19, menuCursors[1] < 1 ? 18 : -1)) + 27 * lines / 2, 3);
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
                    closeHelp();
                    return;
                }
                break;
            }

            case 41: {
                // Slot 0 is compacted only when the slots array exists, is not empty and slot 0 is
                // below 7, and then the loop stops.
                if (ResourceLoader.slots != null && ResourceLoader.slots.length > 0 && ResourceLoader.slots[0] < 7) {
                    ResourceLoader.compact();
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
                    ResourceLoader.releaseSlot(0);
                    setScreen(0);
                }

                if (currentState != 35 && !ResourceLoader.isLoaded(0)) {
                    ResourceLoader.playSound(2 + playerState[5], 0, 0);
                }

                // The stage ends past goalLane, or for difficulty 3 when boostTimer is spent while
                // bossMode is set, or for difficulty 2 when hitsRemaining reaches the top
                // threshold.
                finished = playerCar.lane > goalLane
                        || difficulty == 3 && boostTimer <= 0 && bossMode
                        || difficulty == 2 && hitsRemaining >= speed;
                // Both timers set menuOpen when they run out, and finishing the stage cuts them
                // short.
                if (bounceTimer > 0) {
                    bounceTimer -= frameDelta;
                    if (bounceTimer <= 0 || finished) {
                        bounceTimer = 0;
                        menuOpen = true;
                    }
                }
                // While boostTimer runs, everything after this point in the frame, input included,
                // sees a third of the real step.
                if (boostTimer > 0) {
                    boostTimer -= frameDelta;
                    if (boostTimer > 0 && !finished) {
                        frameDelta /= 3;
                        gameOver = true;
                    } else {
                        boostTimer = 0;
                        menuOpen = true;
                        gameOver = false;
                    }
                }
                updateKeyStates();

                // Combo payout once the combo timer runs out
                if (pendingDelay > 0) {
                    // slot stops at the first threshold not below shieldAmount or at the last;
                    // example thresholds 100, 200, 400 with shieldAmount 150 give slot 1, so ammo
                    // gains 200 and scoreArray[13] gains 50.
                    pendingDelay -= frameDelta;
                    if (pendingDelay <= 0) {
                        int slot = 0;
                        final boolean wasActive = bossUnit.active;

                        while (shieldAmount > comboThresholds[slot] && slot < comboThresholds.length - 1) {
                            slot++;
                        }

                        ammo += comboThresholds[slot];
                        scoreArray[13] += comboThresholds[slot] - shieldAmount;
                        // With bossUnit active the full threshold is paid a second time to both
                        // ammo and scoreArray[13].
                        if (wasActive) {
                            ammo += comboThresholds[slot];
                            scoreArray[13] += comboThresholds[slot];
                        }

                        dirtyFlags |= 0x40;
                        showCombo(slot, wasActive);
                        ammoCount = 0;
                        shieldAmount = 0;
                    }
                }

                // The alert timer pauses while gameOver is set.
                if (!gameOver && alertTimer > 0) {
                    alertTimer -= frameDelta;
                    if (alertTimer <= 0) {
                        dirtyFlags |= 0x80;
                    }
                }

                if (shakeTimer > 0) {
                    // Shake falls by 200 per second; example frameDelta 204 removes 200 * 204 >>
                    // 12 = 9.
                    shakeTimer -= 200 * frameDelta >> 12;
                    if (shakeTimer < 0) {
                        shakeTimer = 0;
                    }
                }

                drawFadeStep(frameDelta);

                // The captured picture is turned grey once, on the first in-game frame after
                // screen 44 sets needsBlit.
                if (needsBlit) {
                    applyGrayscale(loadingImage, 4096);
                    needsBlit = false;
                }

                updateScroll(frameDelta);
                updateCamera();

                // On finish all three values snap to energy.
                if (finished) {
                    laneOffset = energy;
                    scrollPointV = energy;
                    scrollPointW = energy;
                } else if (!gameOver && Player2.turnTimer <= 0) {
                    // In normal play laneOffset takes energy on one frame and scrollPointV catches
                    // up on the next, while scrollPointW matches laneOffset on every frame.
                    if (laneOffset != energy) {
                        laneOffset = energy;
                    } else {
                        scrollPointV = laneOffset;
                    }
                    scrollPointW = laneOffset;
                } else {
                    // gameOver is set only in the branch that found boostTimer positive this
                    // frame, so boostTimer is positive here, and scrollPointV rises by the
                    // remaining gap divided by the time left, meeting laneOffset as the timer
                    // ends.
                    laneOffset = energy;
                    if (gameOver) {
                        final int diff;
                        if ((diff = laneOffset - scrollPointV) > 0) {
                            scrollPointV += frameDelta * diff / boostTimer;
                        }
                        if (scrollPointV > laneOffset) {
                            scrollPointV = laneOffset;
                        }
                    } else {
                        scrollPointV = laneOffset;
                    }
                    // turnTimer is positive in the else branch; scrollPointW falls towards
                    // laneOffset at the rate that closes the gap when the timer ends, and is never
                    // left below it.
                    if (Player2.turnTimer <= 0) {
                        scrollPointW = laneOffset;
                    } else {
                        final int diff;
                        if ((diff = scrollPointW - laneOffset) > 0) {
                            final int step = (diff << 12) / Player2.turnTimer;
                            scrollPointW -= step * frameDelta >> 12;
                        }
                        if (scrollPointW < laneOffset) {
                            scrollPointW = laneOffset;
                        }
                    }
                }

                renderFrame();
                paintFrame();

                // Pop-up picture: slides in, holds, then slides out upwards
                if (flashPhase > 0) {
                    // The pop-up enters from above while flashPhase is over 12288 (dy 108 pixels
                    // per 4096), holds from 12288 to 4096, and then moves right; example
                    // flashPhase 2048 gives dx = 2048 * 142 / 4096 = 71.
                    flashPhase -= frameDelta;
                    updateTimers();

                    int dx = 0;
                    int dy = 0;
                    if (flashPhase < 4096) {
                        dx = (4096 - flashPhase) * 142 / 4096;
                    } else if (flashPhase > 12288) {
                        dy = (flashPhase - 12288) * 108 / 4096;
                    }

                    // A white frame two pixels wide surrounds the picture, with a white strip
                    // below it where the combo threshold of bonusSlot is drawn.
                    screenGraphics.setColor(0xFFFFFF);
                    fillArea(98 + dx, 60 - dy, loadingImage.getWidth() + 4, 104);
                    screenGraphics.drawImage(loadingImage, 100 + dx, 62 - dy, 20);
                    fillArea(98 + dx, 60 - dy + 100 + 4, 124, 16);
                    drawNumber(comboThresholds[bonusSlot], 85, 0, 0, 160 + dx, 178 - dy, 33);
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
                    cameraHeight = (tw = easeXTable[playerCar.tilt]) + (cameraHeight - tw) * easeTimer / 6144;
                    int tx;
                    fogStart = (tx = easeYTable[playerCar.tilt]) + (fogStart - tx) * easeTimer / 6144;
                    int ty;
                    cameraY = (ty = easeZTable[playerCar.tilt]) + (cameraY - ty) * easeTimer / 6144;
                }

                // Remaining time in seconds
                int seconds;
                // Whole seconds left, never below 0, drawn after text 1 at the top with the layer
                // shadow switched off.
                if ((seconds = remainingTime / 1000) < 0) {
                    seconds = 0;
                }
                final String scoreText = new StringBuffer().append(new String(ResourceLoader.readBytes(1))).append("").append(seconds).toString();
                final int savedAlpha = activeLayers[1].shadow;
                activeLayers[1].shadow = 0;
                drawString(scoreText, 1, 120, 58, 17);
                activeLayers[1].shadow = savedAlpha;

                if (finished) {
                    isNewRecord = false;

                    // Whether the stage goal was met depends on the stage type
                    if (difficulty == 1) {
                        // Goal per type: difficulty 1 needs rankCounter 0, 0 needs rankCounter at
                        // most 2, 2 and 4 need the lowest threshold, and 3 needs bossMode.
                        isNewRecord = rankCounter == 0;
                    } else if (difficulty == 2) {
                        isNewRecord = hitsRemaining >= bonus;
                    } else if (difficulty == 0) {
                        isNewRecord = rankCounter <= 2;
                    } else if (difficulty == 3) {
                        isNewRecord = bossMode;
                    } else if (difficulty == 4) {
                        isNewRecord = ammo >= bonus;
                    }

                    updateTimers();

                    // For difficulties 2 and 4 the rank comes from the thresholds, for the others
                    // from rankCounter; the medal frame drawn is 8 plus 2 minus the rank.
                    if (isNewRecord && difficulty != 3) {
                        int rankNow = rankCounter;
                        if (difficulty == 2) {
                            if (hitsRemaining >= speed) {
                                rankNow = 0;
                            } else if (hitsRemaining >= lapTimer) {
                                rankNow = 1;
                            } else if (hitsRemaining >= bonus) {
                                rankNow = 2;
                            }
                        } else if (difficulty == 4) {
                            if (ammo >= speed) {
                                rankNow = 0;
                            } else if (ammo >= lapTimer) {
                                rankNow = 1;
                            } else if (ammo >= bonus) {
                                rankNow = 2;
                            }
                        }
                        Player2.medalSheet.drawMedal(screenGraphics, 8 + (2 - rankNow), 0, 120, 163, 0);
                    }

                    screenGraphics.setColor(0x000000);
                    // Every other row from y 153 to 167 is blacked out behind the result text,
                    // giving a striped band.
                    for (int lineY = 153; lineY < 168; lineY += 2) {
                        screenGraphics.drawLine(0, lineY, 240, lineY);
                    }
                    // Text 45 marks a met goal, 49 a missed difficulty 1 goal, 46 any other miss.
                    drawText(isNewRecord ? 45 : difficulty == 1 ? 49 : 46, 0, 120, 160, 3);

                    if (playerCar.spin == 0) {
                        if (difficulty == 2) {
                            drawNumber(hitsRemaining, 50, 0, 0, 120, 80, 3);
                        } else if (difficulty == 3) {
                            int textId = 52;
                            if (isNewRecord) {
                                textId = 51;
                            }
                            drawTextBlock(wrapText(ResourceLoader.readBytes(textId), 0, 220), 0, 120, 80, 3);
                            if (isNewRecord && resultBlink % 4 < 2) {
                                drawNumber(ammo, 85, 0, 0, 120, 105, 3);
                            }
                        }
                        // elapsedTicks is 0 only on the first finished frame with spin 0, so the
                        // result sound plays once.
                        if (elapsedTicks == 0L) {
                            ResourceLoader.playSound(isNewRecord ? 5 : 6, 0, 1);
                        }
                        // The finish picture stays at least 20480 units, five seconds, and then
                        // leaves as soon as isLoaded(0) is false, or after 10 seconds at most.
                        if (!ResourceLoader.isLoaded(0) && elapsedTicks > 20480L || elapsedTicks > 40960L) {
                            ResourceLoader.releaseSlot(0);
                            if (isNewRecord) {
                                // The medal is a rank 0 to 2 for a placing, and 3 for none;
                                // bonuses are added to both ammo and scoreArray[0].
                                int medal = 0;
                                if (difficulty == 1) {
                                    if (isNewRecord) {
                                        ammo += bonusTable[playerState[3]];
                                        scoreArray[0] += bonusTable[playerState[3]];
                                        medal = 2 - playerState[3];
                                    } else {
                                        medal = 3;
                                    }
                                } else if (difficulty == 2) {
                                    medal = 3;
                                    if (hitsRemaining >= speed) {
                                        ammo += 10000;
                                        scoreArray[0] += 10000;
                                        medal = 0;
                                    } else if (hitsRemaining >= lapTimer) {
                                        ammo += 5000;
                                        scoreArray[0] += 5000;
                                        medal = 1;
                                    } else if (hitsRemaining >= bonus) {
                                        ammo += 2500;
                                        scoreArray[0] += 2500;
                                        medal = 2;
                                    }
                                } else if (difficulty == 0) {
                                    if (rankCounter < 3) {
                                        ammo += bonusValues[rankCounter];
                                        scoreArray[0] += bonusValues[rankCounter];
                                    }
                                    medal = rankCounter;
                                } else if (difficulty == 3) {
                                    if (isNewRecord) {
                                        ammo += 20000;
                                        scoreArray[0] += 20000;
                                        medal = 0;
                                    } else if (Player2.laneScores[0][0] <= Player2.laneScores[0][1]) {
                                        medal = 1;
                                    } else if (Player2.laneScores[0][0] < Player2.laneScores[0][1] / 2) {
                                        medal = 2;
                                    } else {
                                        medal = 3;
                                    }
                                } else if (difficulty == 4) {
                                    medal = 3;
                                    if (ammo >= speed) {
                                        medal = 0;
                                    } else if (ammo >= lapTimer) {
                                        medal = 1;
                                    } else if (ammo >= bonus) {
                                        medal = 2;
                                    }
                                }

                                // ammo becomes the stage score, added to totalScore and stored in
                                // scoreArray[16], which screen 29 subtracts to find the score
                                // before this stage.
                                totalScore += ammo;
                                scoreArray[16] = ammo;
                                if (totalScore > 99999999) {
                                    totalScore = 99999999;
                                }

                                // Best score for this stage
                                int bestIdx;
                                // Stage slots take four entries per stage; example: stage 2,
                                // sub-stage 1 gives index 9, and fast mode always uses sub-stage
                                // 0.
                                if (fastMode) {
                                    bestIdx = randomStage * 4 + 0;
                                } else {
                                    bestIdx = playerState[1] * 4 + playerState[2];
                                }
                                if (bestScores[bestIdx] < ammo) {
                                    bestScores[bestIdx] = ammo;
                                }

                                // Medal per stage: 0 = none, otherwise medal rank + 1
                                if (medal <= 2) {
                                    int flagIdx;
                                    if (fastMode) {
                                        flagIdx = randomStage * 4 + 0;
                                    } else {
                                        flagIdx = playerState[1] * 4 + playerState[2];
                                    }
                                    // A better medal (smaller rank) replaces a stored one; a slot
                                    // holding 0 takes any medal.
                                    if (menuFlags[flagIdx] == 0 || menuFlags[flagIdx] > medal + 1) {
                                        menuFlags[flagIdx] = (byte) (medal + 1);
                                    }
                                }

                                setScreen(35);
                                return;
                            }
                            // A missed goal leads to the retry question in screen 39.
                            setScreen(39);
                            return;
                        }
                        elapsedTicks += frameDelta;
                    }
                }
                menuOpen = false;
                break;
            }

            // Crash: wait, then respawn with a score penalty
            case 43: {
                // The game keeps updating and drawing during the crash wait.
                updateGame();
                renderFrame();
                paintFrame();

                cameraLimit -= frameDelta;
                // When the wait ends the run state is reset, a black screen of 819 units is set
                // up, and the score penalty applied.
                if (cameraLimit <= 0) {
                    keyStates[5] = 0;
                    comboCount = 0;
                    Player2.clearRun();
                    Player2.resetRun();
                    partnerCar.active = false;
                    paused2 = false;
                    bounceTimer = 0;
                    respawnTimer = 819;
                    changeScreen(46, 42);

                    // playerState[4] equal to 1 loses a quarter of ammo, otherwise half; example
                    // ammo 1000 loses 250 or 500, taken from scoreArray[14] as well, and
                    // scoreArray[15] counts the crash.
                    int shift;
                    if (playerState[4] == 1) {
                        shift = ammo / 4;
                    } else {
                        shift = ammo / 2;
                    }
                    ammo -= shift;
                    scoreArray[14] -= shift;
                    scoreArray[15]++;
                    return;
                }
                break;
            }

            // Capture a picture of the scene into loadingImage
            case 44: {
                // The screen is cleared white, then the scene is redrawn into loadingImage.
                final Graphics saved = screenGraphics;

                screenGraphics.setColor(0xFFFFFF);
                setClipRect(0, 0, 240, 320);
                fillArea(0, 0, 240, 320);

                screenGraphics = loadingImage.getGraphics();
                // The translation makes the image cover a region centred on x 120 whose bottom
                // edge is at y 290; example: a 120 by 100 image gets translate(-60, -190), so
                // screen point (60, 190) lands on the image origin.
                screenGraphics.translate(-(120 - loadingImage.getWidth() / 2), -(290 - loadingImage.getHeight()));
                renderFrame();
                // The origin is moved back before the number, drawn at 0, 0 of the image.
                screenGraphics.translate(120 - loadingImage.getWidth() / 2, 290 - loadingImage.getHeight());

                drawNumber(scoreForSpin(playerCar.spin), isMetric ? 86 : 87, 0, 0, 0, 0, 20);

                // The saved screen graphics must be restored before leaving, or later drawing
                // would go into the image.
                screenGraphics = saved;
                needsBlit = true;
                alarmActive = false;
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
                // The car moves only while hornTimer is positive.
                if (Player2.hornTimer > 0) {
                    Player2.hornTimer -= frameDelta;
                } else {
                    moving = false;
                    Player2.hornTimer = 0;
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
                                boostLevel = 1024;
                                break introDone;
                            case 1:
                                if (ResourceLoader.isLoaded(0)) {
                                    ResourceLoader.releaseSlot(0);
                                }
                                if (!ResourceLoader.isLoaded(0)) {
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
                                playerCar.spin = 0;
                                int angle;
                                // adBase from 1280 to 1536 gives angle 2048 to 4096, which sets
                                // energy to full and dirtyFlags 0x80000 at the start.
                                if ((angle = (adBase - 1024 << 12) / 512) >= 2048 && angle <= 4096) {
                                    energy = 4096;
                                    dirtyFlags |= 0x80000;
                                }
                                Player2.finishRun();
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
                paintFrame();
                updateTimers();

                // The intro sprite slides 70 pixels up during step 7 and is hidden from step 8;
                // text 0 shows through step 4.
                if (playerState[4] >= 0) {
                    if (phaseStep == 7) {
                        final int slide = phaseClock * 70 / 2457;
                        currentSprite.paint(screenGraphics, 0, 0 - slide, 220, 0);
                    } else if (phaseStep < 7) {
                        currentSprite.paint(screenGraphics, 0, 0, 220, 0);
                    }
                    if (phaseStep <= 4) {
                        drawText(0, 0, 120, 121, 17);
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
                    drawFadeStep2(layer, Math.min(Math.max(alpha, 1), 0xFF));
                    final int scale;
                    // The digit grows from 341 to 4096 over the first 1638 units; 341 + 3755 =
                    // 4096.
                    if (phaseClock < 1638) {
                        scale = 341 + phaseClock * 3755 / 1638;
                    } else {
                        scale = 4096;
                    }
                    drawScaledLayer(layer, scale, 120, 160, 0);
                }
                // The stage title is always shown; difficulty 4 adds its top threshold with unit
                // text 85, and difficulty 2 adds it without a unit.
                drawText(modeTable[difficulty][1], 0, 120, 67, 3);
                if (difficulty == 4) {
                    drawText(43, 0, 120, 87, 3);
                    drawNumber(speed, 85, 0, 0, 120, 101, 3);
                } else if (difficulty == 2) {
                    drawText(44, 0, 120, 87, 3);
                    drawNumber(speed, -1, 0, 0, 120, 101, 3);
                }
                // Holding a key drifts the car and pulls boostLevel towards 1792, otherwise
                // towards 1024; each call closes min(frameDelta * 3, 4096) / 4096 of the gap,
                // about 15 percent for frameDelta 204.
                if (keyStates[5] <= 0 && keyStates[1] <= 0) {
                    boostLevel += Math.min(Math.max(frameDelta * 3, 0), 0x1000) * (1024 - boostLevel) >> 12;
                } else {
                    if (keyStates[5] == 1 || keyStates[1] == 1) {
                        Player2.hornTimer = 0xCCC;
                    }
                    playerCar.drift(frameDelta);
                    boostLevel += Math.min(Math.max(frameDelta * 3, 0), 0x1000) * (1792 - boostLevel) >> 12;
                }
                // Reaching 1536 before step 8 sets dirtyFlags 0x20000; otherwise 0x40000 is set.
                if (phaseStep < 8 && boostLevel >= 1536) {
                    dirtyFlags |= 0x20000;
                    return;
                }
                dirtyFlags |= 0x40000;
                return;
            }

            // Black screen, then respawn the player
            case 46: {
                screenGraphics.setColor(0x000000);
                setClipRect(0, 0, 240, 320);
                screenGraphics.fillRect(0, 0, 240, 320);
                // After 819 units the car is put back at its position and pushed forward in 0x400
                // steps past any segment whose laneCurve bits read 0x8000.
                respawnTimer -= frameDelta;
                if (respawnTimer < 0) {
                    playerCar.placeAt(playerCar.lane, playerCar.segment, playerCar.offset, 0);
                    while ((laneCurve[playerCar.segment] & 0xF000) == 0x8000) {
                        playerCar.advance(0x400);
                    }
                    cameraBob = playerCar.heading;
                    playerCar.moving = false;
                    playerCar.braking = false;
                    playerCar.damage = 0;
                    Player2.turnTimer = 0;
                    Player2.lastLane = -1;
                    Player2.restart();
                    // An active partner is placed 5120 ahead at the same spot with its motion
                    // cleared.
                    if (activeSprite.active) {
                        activeSprite.placeAt(playerCar.lane, playerCar.segment, playerCar.offset, 5120);
                        activeSprite.spin = 0;
                        activeSprite.heading = 0;
                        activeSprite.throttle = 0;
                        activeSprite.reset();
                    }
                    // In difficulty 1 a respawn on lane 0 or 1 adds 30 to timeBonus and passes 15
                    // to addTime; carB is then switched off and the brake value reset.
                    if (difficulty == 1 && playerCar.lane < 2) {
                        timeBonus += 30;
                        addTime(15);
                    }
                    carB.active = false;
                    brakeValue = 0x4000;
                    clearKeyStates();
                    resetFrame();
                    return;
                }
                break;
            }

            default:
                break;
        }
    }
}

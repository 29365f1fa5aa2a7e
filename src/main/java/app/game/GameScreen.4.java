/*
 * Holds the shared static state of a game canvas and builds it up in small steps, so that loading
 * can be spread across frames. advanceLoad loads common assets: text, the 240x320 back buffer,
 * images, sprite layers, level data, sprite tables and sounds. advanceInit sets up one race from
 * playerState: it records unlock bits, loads sounds and the level, creates the actors, then builds
 * and caches their sprite images. Both are driven by menuIndex, and each call runs one step and
 * then moves to the next. resource packs are opened in one step and closed in a later one, so the
 * steps depend on this order. resetLoadState drops most of what advanceLoad created, and
 * blendColor is a standalone colour mixing helper.
 */
package app.game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    static final int[] colorTable;
    static final int[][] laneOffsets;
    static final int[] bonusValues;
    static final int[] bonusTable;
    static final int[][] stageInfo;
    static final int[][] menuItemTable;
    static final int[][] actorTable;
    static final int[][] blockTable;
    static final int[][] cellTable;
    static int frameCounter;
    static Graphics screenGraphics;
    static long frameTimer;
    static byte[] keyStates;
    static byte[] auxBuffer;
    static boolean paused;
    static long frameStartTime;
    static int elapsedMs;
    long elapsedTime;
    static int currentState;
    static int levelId;
    static byte gamePhase;
    static int scrollX;
    static int scrollY;
    static Graphics bufferGraphics;
    static Image bufferImage;
    static int lockState;
    static int mode;
    static int cameraY2;
    static int[] cursorX2;
    static int[] cursorY2;
    static Image backgroundImage;
    static Image frameImage;
    static Image logoImage;
    static Image fontImage;
    static byte[] playerState;
    static byte[] tempBuffer;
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
    static int[][] tilePalettes;
    static byte[] tileBanks;
    static short[][] hitBoxes;
    static byte[] choiceList;
    static int[] menuOffsets;
    static byte menuCount;
    static byte[][][] spriteSheets;
    static int[][][] spriteMeta;
    static int[] stageFlags;
    static int[] scrollOffsets;
    static int cameraX;
    static int moveStep;
    static int levelIndex;
    static int flagBits;
    static int ambientFlags;
    static byte[] slotBits;
    static short[] slotMasks;
    static int energy;
    static Image loadingImage;
    /**
     * Sprite sheets indexed by resource id, since loadLayer results are stored at the id they were
     * read from. unloadLayer only clears the slot, so any static that was given the sheet
     * beforehand still holds it.
     */
    static SpriteSheet[] layers;
    static Image overlayImage;
    /**
     * Per cache slot, four bytes read back in advanceInit as width, height, x offset and y offset;
     * cacheIndex holds the matching ARGB pixels row by row, width times height entries.
     */
    static byte[][] cacheData;
    static int[][] cacheIndex;
    static Image bannerImage;
    static Graphics overlayGraphics;
    static int[] effectFrames;
    static int[] effectTimers;
    static boolean[] effectLoop;
    static SpriteSheet[] activeLayers;
    static SpriteSheet hudSprites;
    static SpriteSheet menuSprites;
    static SpriteSheet backdropSprite;
    static byte[][] layerSizes;
    static short[][] layerCoords;
    static byte[] tableA;
    static byte[] endMessage;
    /**
     * Step counter shared by advanceLoad and advanceInit: each call runs the case for the current
     * value and then adds one. A step that subtracts one before that addition runs again on the
     * next call.
     */
    static int menuIndex;
    /**
     * Sub-step counter for steps that repeat. Such steps either reset it to 0 before handing over
     * or leave it for the next step to reset.
     */
    static int stepIndex;
    static int[] imageIds;
    static int[] bufferRow;
    static Image[] portraits;
    static Image leftIcon;
    static Image groundImage;
    static Image[][] glyphImages;
    static byte glyphScale;
    static short[] glyphWidths;
    static int[] hpValues;
    static int[] attackValues;
    static int[] defenseValues;
    static int[] positionValues;
    static int[] costValues;
    static int[] distanceValues;
    static int[] cooldownValues;
    static int[] lapValues;
    static int[] clipBottom;
    static int[] clipLeft;
    static int[] clipRight;
    static short[] leftEdge;
    static Player2[][] nearObjects;
    static short[] farCount;
    static Player2[][] enemyGrid;
    static int[] damageTable;
    static int[] timeValues;
    static int[] scoreValues;
    static int mainLayerIndex;
    static Player2 playerCar;
    static Player2 rivalCar;
    static Player2 allyUnit;
    static Player2 bossUnit;
    static Player2 activeSprite;
    static Player2 bonusPickup;
    static Player2[] ambientCars;
    /**
     * Marks which of the 29 layer ids advanceInit step 14 must load. It exists only from
     * advanceInit step 1 until step 27 sets it to null.
     */
    static boolean[] doneFlags;
    static int[] particleX;
    static int[] particleY;
    static int[] particleVX;
    static int[] particleVY;
    static int[] particleAge;
    static int[] particleLife;
    static int[] iconBounds;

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
     * Reads resource entry id into a new sheet, passing offX and offY through to load. When loop
     * is true it also builds images for every palette and finishes them. Otherwise it leaves image
     * building to later steps, which is what most advanceInit steps rely on.
     */
    private static SpriteSheet loadLayer(int id, boolean loop, int offX, int offY) throws Exception {
        SpriteSheet layer = new SpriteSheet();

        // readEntry reads from whichever pack is currently open, so callers must have opened the
        // right pack first.
        layer.load(ResourceLoader.readEntry(id), 0, offX, offY);

        if (loop) {
            for (int frame = 0; frame < layer.paletteCount; frame++) {
                layer.buildImages(frame, offX, offY, -1);
            }

            layer.finishImages();
        }

        return layer;
    }

    private static void reloadLayer(int id, boolean loop) throws Exception {
        // Replaces whatever sheet was stored at this id, always with offsets 0 and -1.
        layers[id] = loadLayer(id, loop, 0, -1);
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
        switch (menuIndex) {
            case 1:
                // Pack "/3" is opened and closed within this one step; the string set loaded
                // depends on lockState.
                ResourceLoader.openPack("/3");
                ResourceLoader.loadStrings(0, lockState);
                ResourceLoader.closePack();
                break;
            case 3:
                if (bufferImage == null) {
                    bufferImage = Image.createImage(240, 320);
                    bufferGraphics = bufferImage.getGraphics();
                }

                // These one-entry tables are filled by loadTileSet and read again in steps 15 and
                // 16. Pack "/7" stays open until step 4 has finished.
                tileFlags = new int[1][16];
                tilePalettes = new int[1][];
                tileBanks = new byte[1];
                hitBoxes = new short[1][6];
                stageFlags = new int[1];
                ResourceLoader.openPack("/7");
                stepIndex = 0;
                break;
            case 4:
                // With a limit of 1, the first call loads tile set 0 and repeats the step. The
                // second call closes pack "/7" and lets the counter advance.
                if (stepIndex < 1) {
                    loadTileSet(stepIndex);
                    menuIndex--;
                    stepIndex++;
                } else {
                    ResourceLoader.closePack();
                }

                break;
            case 5:
                // Pack "/4" stays open for steps 6 to 8 and is closed at the end of step 8.
                ResourceLoader.openPack("/4");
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
                ResourceLoader.closePack();
                break;
            case 9:
                // Pack "/5" stays open through steps 10 to 20, and every layer load in between
                // reads from it.
                ResourceLoader.openPack("/5");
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
                    // Loads the layer whose id stageFlags holds for this sub-step. The limit of 1
                    // makes this a single load, followed by one pass that resets stepIndex.
                    layers[stageFlags[stepIndex]] = loadLayer(stageFlags[stepIndex], false, 0, 0);
                    menuIndex--;
                    stepIndex++;
                } else {
                    stepIndex = 0;
                }

                break;
            case 16:
                if (stepIndex < 1) {
                    // A bank entry of -1 means there is no layer to load for that entry.
                    if (tileBanks[stepIndex] != -1) {
                        reloadLayer(tileBanks[stepIndex], false);
                    }

                    menuIndex--;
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
                    menuIndex--;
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
                ResourceLoader.closePack();
                break;
            case 21:
                ResourceLoader.openPack("/1");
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
                choiceList = new byte[Math.max(Math.max(Math.max(maxValue, 1), 1), 16)];
                menuCount = 0;
                menuOffsets = new int[choiceList.length];
                ResourceLoader.closePack();
                break;
            case 22:
                spriteSheets = new byte[1][][];
                spriteMeta = new int[1][][];
                ResourceLoader.openPack("/2");

                for (int sheet = 0; sheet < 1; sheet++) {
                    // Each sheet's record list starts at the offset in menuItemTable. It begins
                    // with a record count, followed by that many fixed records.
                    ResourceLoader.seek(menuItemTable[sheet][0]);
                    int count = ResourceLoader.readValue();
                    spriteSheets[sheet] = new byte[count][32];
                    spriteMeta[sheet] = new int[count][9];

                    for (int row = 0; row < count; row++) {
                        // Fields are read in stream order, not index order: value 0, then integers
                        // 8, 7 and 6, values 1 and 2, integer 3, values 4 and 5, and finally 32
                        // raw bytes. Changing this order would misread every later record.
                        spriteMeta[sheet][row][0] = ResourceLoader.readValue();
                        spriteMeta[sheet][row][8] = ResourceLoader.readInt();
                        spriteMeta[sheet][row][7] = ResourceLoader.readInt();
                        spriteMeta[sheet][row][6] = ResourceLoader.readInt();
                        spriteMeta[sheet][row][1] = ResourceLoader.readValue();
                        spriteMeta[sheet][row][2] = ResourceLoader.readValue();
                        spriteMeta[sheet][row][3] = ResourceLoader.readInt();
                        spriteMeta[sheet][row][4] = ResourceLoader.readValue();
                        spriteMeta[sheet][row][5] = ResourceLoader.readValue();
                        ResourceLoader.readBytes(spriteSheets[sheet][row], 0, 32);
                    }
                }

                ResourceLoader.closePack();
                break;
            case 23:
                ResourceLoader.openPack("/6");
                ResourceLoader.loadSound(0);
                ResourceLoader.loadSound(1);
                ResourceLoader.loadSound(7);
                ResourceLoader.loadSound(8);

                for (int i = 0; i < 3; i++) {
                    ResourceLoader.loadSound(2 + i);
                }

                ResourceLoader.loadSound(5);
                ResourceLoader.loadSound(6);
                ResourceLoader.closePack();
                break;
            case 24:
                // Level 29 starts sound 1 and every other level starts sound 0 before the intro
                // plays.
                if (levelId == 29) {
                    ResourceLoader.playSound(1, 0);
                } else {
                    ResourceLoader.playSound(0, 0);
                }

                playIntro();
                break;
            case 25:
                levelIndex = findBreakpointIndex(moveStep);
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

        menuIndex++;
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
        colorMaps = (int[][]) null;
        blockPositions = (byte[][]) null;
        animData = (byte[][][]) null;
        tileFlags = (int[][]) null;
        choiceList = null;
        spriteSheets = (byte[][][]) null;
        spriteMeta = (int[][][]) null;
        stageFlags = null;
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
        tempBuffer = null;
    }

    // Runs one race setup step per call; returns true once all steps are done.
    private static boolean advanceInit() throws Exception {
        System.gc();

        switch (menuIndex) {
            case 1:
                // Fast mode records bit 0 for bossIndex. Otherwise the entry for playerState[1]
                // gets the bit numbered playerState[2], so with value 3 that is mask 8.
                if (fastMode) {
                    slotBits[bossIndex] = (byte) (slotBits[bossIndex] | 1);
                } else {
                    slotBits[playerState[1]] = (byte) (slotBits[playerState[1]] | 1 << playerState[2]);
                }

                // playerState[0] picks the stage entry: its bit goes into flagBits, and its row of
                // stageBytes is used from here on.
                flagBits |= 1 << playerState[0];

                for (int i = 0; i < 16; i++) {
                    int col = i;
                    // Each of the 16 entries gains the bit its stageBytes value names. If
                    // stageBytes[playerState[0]][3] is 2, slotMasks[3] gains 4.
                    slotMasks[col] = (short) (slotMasks[col] | 1 << stageBytes[playerState[0]][i]);
                }

                // A negative playerState[4] means no ambient bit is set.
                if (playerState[4] >= 0) {
                    ambientFlags |= 1 << playerState[4];
                }

                doneFlags = new boolean[29];
                ResourceLoader.openPack("/3");
                ResourceLoader.loadStrings(1, lockState);
                // The end message joins string 59, tableA and string 60 in that order, then wraps
                // it for a width of 220.
                endMessage = concatArrays(ResourceLoader.getString(59), tableA);
                endMessage = concatArrays(endMessage, ResourceLoader.getString(60));
                endMessage = wrapText(endMessage, 0, 220);
                break;
            case 2:
                ResourceLoader.openPack("/6");
                // Track 2 + playerState[5] is both loaded and started, so playerState[5] chooses
                // among the race sounds that advanceLoad loads at indexes 2 to 4.
                ResourceLoader.loadSound(2 + playerState[5]);
                ResourceLoader.loadSound(5);
                ResourceLoader.loadSound(6);
                ResourceLoader.loadSound(7);
                ResourceLoader.loadSound(8);
                ResourceLoader.playSound(2 + playerState[5], 0);
                // Arrays sized 10 and 11 are allocated fresh for every race setup; nearObjects and
                // enemyGrid are 10 by 10 grids of actors.
                hpValues = new int[10];
                attackValues = new int[11];
                defenseValues = new int[11];
                positionValues = new int[11];
                costValues = new int[10];
                distanceValues = new int[10];
                cooldownValues = new int[10];
                lapValues = new int[11];
                clipBottom = new int[10];
                clipLeft = new int[11];
                clipRight = new int[11];
                leftEdge = new short[10];
                nearObjects = new Player2[10][10];
                farCount = new short[10];
                enemyGrid = new Player2[10][10];
                damageTable = new int[11];
                timeValues = new int[11];
                scoreValues = new int[11];
                loadingImage = Image.createImage(120, 100);
                break;
            case 3:
                if (fastMode) {
                    // Fast mode loads the boss stage at variant 0. Otherwise it loads the stage
                    // chosen by playerState[1] at variant playerState[2], matching the unlock bits
                    // set in step 1.
                    loadLevel(menuItemTable[bossIndex][0], 0);
                } else {
                    loadLevel(menuItemTable[playerState[1]][0], playerState[2]);
                }

                break;
            case 5:
                ResourceLoader.openPack("/4");
                // Pack "/4" stays open through steps 6 to 8 and is closed in step 9. imageIds must
                // be set before this step runs.
                leftIcon = ResourceLoader.loadImage(imageIds[0]);
                groundImage = ResourceLoader.loadImage(imageIds[1]);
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
                    menuIndex--;
                } else {
                    stepIndex = 0;
                }

                break;
            case 7:
                // Renders sections 0 and 1, repeating once. stepIndex is left at 2, and nothing
                // before step 13 reads it.
                redrawSection(stepIndex++);

                if (stepIndex < 2) {
                    menuIndex--;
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
                ResourceLoader.closePack();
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
                mainLayerIndex = loadSettings(actorTable[playerState[0]][0], playerCar);
                markLayerDone(mainLayerIndex);

                if (!playerCar.hasBuiltInDriver) {
                    markLayerDone(9);
                }

                if (stageBytes[playerState[0]][1] != 0) {
                    markLayerDone(tileBanks[playerState[0]]);
                }

                ambientCars = new Player2[2];

                for (int i = 0; i < 2; i++) {
                    ambientCars[i] = new Player2(4);
                }

                markLayerDone(4);
                rivalCar = new Player2(2);
                rivalCar.stats = new short[12];
                // Stats 6 and 9 are set directly for actors that are not configured through
                // loadSettings.
                rivalCar.stats[6] = 165;
                rivalCar.stats[9] = 200;
                int i = 0;
                activeSprite = new Player2(1);
                // The second actor copies the player's settings but gets half of stat 9. With 200
                // it would get 100, and an odd value rounds down.
                activeSprite.copyFrom(playerCar);
                activeSprite.stats[9] /= 2;
                allyUnit = new Player2(3);
                loadSettings(1, allyUnit);
                allyUnit.stats[9] /= 2;
                markLayerDone(10);
                bossUnit = new Player2(5);
                markLayerDone(3);
                bonusPickup = new Player2(6);
                bonusPickup.stats = new short[12];
                bonusPickup.stats[6] = 200;
                bonusPickup.stats[9] = 200;
                markLayerDone(14);
                System.gc();
                markLayerDone(14);
                markLayerDone(2);
                stepIndex = 0;
                ResourceLoader.openPack("/5");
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
                    menuIndex--;
                } else {
                    stepIndex = 0;
                    ResourceLoader.closePack();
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
                activeLayers[2].moduleSizes = layerSizes[2];
                activeLayers[2].moduleCoords = layerCoords[2];
                activeLayers[2].buildImages(0, 0, -1, -1);
                hudSprites = layers[19];
                menuSprites = layers[22];
                backdropSprite = layers[21];
                // These static Player2 references share the loaded sheets with every actor, so the
                // layers must be fully built before they are handed over here.
                Player2.markerSprite = layers[20];
                Player2.carSprite = layers[mainLayerIndex];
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
                if ((pick = ResourceLoader.randomInt(0, playerCar.colorCount)) == stageBytes[playerState[0]][0]) {
                    pick = (pick + 1) % playerCar.colorCount;
                }

                layers[mainLayerIndex].currentPalette = pick;
                SpriteSheet layer = layers[mainLayerIndex];

                if (playerCar.hasBuiltInDriver) {}

                int row1 = layer.getFrame(2, 0);
                buildFrameImage(0, mainLayerIndex, row1);
                SpriteSheet layer2 = layers[mainLayerIndex];

                if (playerCar.hasBuiltInDriver) {}

                int row2 = layer2.getFrame(1, 0);

                if (playerCar.hasBuiltInDriver) {
                    buildFrameImage(1, mainLayerIndex, row2);
                } else {
                    // Draws the car frame over the separate driver frame into one cached image.
                    buildFrameImage(1, 9, layers[9].getFrame(playerCar.stats[10], 0));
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
                    buildFrameImage(1, mainLayerIndex, row2);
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
                    menuIndex++;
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
                    key = playerCar.stats[10];
                } else {
                    key = playerCar.stats[11];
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
                    menuIndex--;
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
                layer = layers[mainLayerIndex];
                tone = stageBytes[playerState[0]][0];
                layer.currentPalette = tone;
                layer.buildImages(tone, 1, -1, -1);
                layer.finishImages();
                break;
            case 21:
                if (stageBytes[playerState[0]][1] != 0) {
                    layer = layers[mainLayerIndex];
                    tone = stageBytes[playerState[0]][0];
                    SpriteSheet other;
                    (other = layers[tileBanks[playerState[0]]]).currentPalette = stageBytes[playerState[0]][1] - 1;
                    renderLayer(layer, tone, 1, other, 0);
                    renderLayer(layer, tone, 2, other, 1);
                    renderLayer(layer, tone, 3, other, 2);
                    renderLayer(layer, tone, 4, other, 3);
                    renderLayer(layer, tone, 5, other, 4);
                    renderLayer(layer, tone, 6, other, 5);
                    renderLayer(layer, tone, 7, other, 6);
                    renderLayer(layer, tone, 8, other, 7);
                    unloadLayer(tileBanks[playerState[0]]);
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

        menuIndex++;
        return false;
    }
}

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
package app.game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All the shown members are static, so every instance shares one set of loaded level data and
 * scratch buffers.
 */
public final class GameScreen extends GameCanvas implements Runnable {

    static final int[] colorTable;

    static final int[] bonusValues;

    static final int[] bonusTable;

    /**
     * Indexed by actor; loadTileSet uses column 0 as the position to seek to for that actor's
     * record.
     */
    static final int[][] actorTable;

    static Graphics screenGraphics;
    static int scrollX, scrollY, cameraLane;
    static int mode, difficulty;
    /**
     * Per actor, slots indexed by the slot byte in the record. loadTileSet sets bit 0 on slots 0
     * to 15 and then replaces slot 0, so each inner array needs at least 16 entries.
     */
    static int[][] tileFlags;
    /**
     * Per actor, opaque ARGB colours built from red, green, blue byte triples.
     */
    static int[][] tilePalettes;
    static byte[] tileBanks;
    /**
     * Six values per actor in record order; entry 3 holds the read byte times 10.
     */
    static short[][] hitBoxes;
    static int[] stageFlags;
    static SpriteSheet[] layers;
    static int[] pixelBuffer;
    static byte[][] cacheData;
    /**
     * cacheIndex and cacheData get 10 slots plus one per portal in loadLevel; updatePortals hands
     * slot 10 + i to portal i, so portal slots start after the first ten.
     */
    static int[][] cacheIndex;
    static SpriteSheet[] activeLayers;
    /**
     * One array per background slot, mapping an index read from the stage map to the position at
     * which it was listed; indices not listed stay 0.
     */
    static byte[][] layerSizes;
    /**
     * Four shorts per background slot, kept in read order and handed to the sheet as layerBounds.
     */
    static short[][] layerCoords;
    static int[] imageIds;
    static int[] bufferRow;
    static Image[] portraits;
    static int sprite1BaseX, sprite1BaseY, hudX, hudY;
    static int colorPrimary, colorSecondary, colorAccent, colorDim, colorBright;
    static int fadeStart;
    static Image[][] glyphImages;
    static int colorHighlight, colorShadow;
    static int bandWidth, bandHeight;
    static int colorFrame, colorFill, borderColor, colorLabel;
    /**
     * Taken from bits 4 to 6 of a packed byte, so 0 to 7; loadLevel divides by it.
     */
    static byte glyphScale;
    static int stripeHeight, stripeOffset, activeStripes;
    /**
     * Low four bits of the same packed byte; bit i set means stripe i counts toward activeStripes.
     */
    static int stripeMask;
    static int trackLength;
    /**
     * One entry per track segment, each a signed 5-bit value scaled by 2048 / 360 with truncation.
     */
    static int[] angleX, angleY;
    static byte[] angleSteps;
    /**
     * Read as an unsigned byte, with 255 turned into -1.
     */
    static int transparentIndex;
    static boolean hintShown;
    static int pendingCount;
    static int spriteCount;
    static byte[] segmentCounts;
    static short[][][] segmentShapes;
    static short[][] shortGrid;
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
    static int[] portalStartValues, portalEndValues;
    static int pointCount;
    static byte[] pointPortals;
    static short[] pointValues;
    /**
     * One short per track segment; when its top four bits equal 4, the low 11 bits index
     * pointPortals.
     */
    static short[] laneCurve;
    static byte[] trackBytes;
    static int sceneOffset;
    static int fogDepthNear, shadowNear, shadowFar;
    static int vertexCount;
    static int[] vertexColors;
    static short[] objHalfWidth, objHalfDepth;
    static int colorGradientTop, colorGradientBottom;
    static int colorGlow, colorTrail, colorHaze;
    static int bonusBase, bonusStep, bonusMax;
    static int colorAlert, colorWarn;
    static int[] easeXTable, easeYTable, easeZTable;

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
            player.enabled = ResourceLoader.readByte() != 0;
            // Shifted into 12-bit fixed point, so a stored 3 becomes 12288.
            player.scale = ResourceLoader.readShort() << 12;
            player.bitWidth = ResourceLoader.readBits(ResourceLoader.readShort(), 8);

            for (i = 0; i < 4; i++) {
                int buf = ResourceLoader.readShort();
                // Scales the stored value by 10/36 in 12-bit fixed point: 36 gives 36 * 4096 * 10
                // / 36 = 40960, which is 10.0.
                player.weights[i] = (buf << 12) * 10 / 36;
            }

            int count = ResourceLoader.readByte();
            // Entry 0 is a fixed zero, so steps has one more slot than the stored count; a count
            // of 0 gives just {0}.
            player.steps = new int[count + 1];
            player.steps[0] = 0;

            for (i = 0; i < count; i++) {
                int buf = ResourceLoader.readShort();
                player.steps[i + 1] = (buf << 12) * 10 / 36;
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

            player.level = (byte) ResourceLoader.readByte();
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

        stageFlags[index] = ResourceLoader.readByte();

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
        tilePalettes[index] = new int[paletteSize];
        for (int i = 0; i < paletteSize; i++) {
            int red = ResourceLoader.readByte();
            int green = ResourceLoader.readByte() & 0xFF;
            int blue = ResourceLoader.readByte() & 0xFF;
            // Alpha is forced to 0xFF, so palette entries are always opaque.
            tilePalettes[index][i] = 0xFF000000 | red << 16 | green << 8 | blue;
        }

        tileBanks[index] = (byte) ResourceLoader.readByte();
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
        Image frame = sheet.frames[frameRow][frameCol];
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

        cursor.render(gfx, cursorFrame, 0, 0, 0);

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
        sheet.frames[frameRow][frameCol] = Image.createRGBImage(pixelBuffer, width, height, true);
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
        activeLayers[slot].layerBounds = layerCoords[slot];
    }

    /**
     * Drops frames of the background sheets before calling release on them. Slot 0 keeps rows 0
     * and 1. Slot 1 keeps row 0 and clears the entries of its other rows while keeping their
     * arrays. Slot 2 is simply discarded. Slots 0 and 1 must be non-null.
     */
    private static void releaseBackgroundLayers() {
        SpriteSheet s = activeLayers[0];
        if (s.frames != null) {
            for (int i = 0; i < s.rowCount; i++) {
                if (i != 0 && i != 1 && s.frames[i] != null) {
                    for (int j = 0; j < s.frames[i].length; j++) {
                        s.frames[i][j] = null;
                    }
                    s.frames[i] = null;
                }
            }
        }
        s.release();

        s = activeLayers[1];
        if (s.frames != null) {
            for (int i = 0; i < s.rowCount; i++) {
                if (i != 0 && s.frames[i] != null) {
                    for (int j = 0; j < s.frames[i].length; j++) {
                        s.frames[i][j] = null;
                    }
                }
            }
        }
        s.release();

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
            sprite1BaseX = 55 + ResourceLoader.readByte();
            sprite1BaseY = 55 + ResourceLoader.readByte();

            hudX = ResourceLoader.readByte();
            hudY = ResourceLoader.readByte();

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

            bonusMax = ResourceLoader.readShort();
            bonusStep = ResourceLoader.readShort();
            bonusBase = ResourceLoader.readShort();

            red = ResourceLoader.readByte();
            green = ResourceLoader.readByte() & 0xFF;
            blue = ResourceLoader.readByte() & 0xFF;
            colorAlert = 0xFF000000 | red << 16 | green << 8 | blue;

            red = ResourceLoader.readByte();
            green = ResourceLoader.readByte() & 0xFF;
            blue = ResourceLoader.readByte() & 0xFF;
            colorWarn = 0xFF000000 | red << 16 | green << 8 | blue;

            sceneOffset = ResourceLoader.readShort();
            fogDepthNear = ResourceLoader.readByte();
            shadowNear = ResourceLoader.readByte();
            shadowFar = ResourceLoader.readByte();

            vertexCount = ResourceLoader.readByte();
            // A zero count sets all three arrays to null, so nothing from a previous level
            // survives.
            if (vertexCount != 0) {
                vertexColors = new int[vertexCount];
                objHalfWidth = new short[vertexCount];
                objHalfDepth = new short[vertexCount];

                for (int i = 0; i < vertexCount; i++) {
                    red = ResourceLoader.readByte();
                    green = ResourceLoader.readByte() & 0xFF;
                    blue = ResourceLoader.readByte() & 0xFF;
                    vertexColors[i] = 0xFF000000 | red << 16 | green << 8 | blue;

                    objHalfWidth[i] = (short) ResourceLoader.readShort();
                    objHalfDepth[i] = (short) ResourceLoader.readShort();
                }
            } else {
                vertexColors = null;
                objHalfWidth = null;
                objHalfDepth = null;
            }

            int portalCount = ResourceLoader.readShort();
            // With no portals the four portal arrays are not reassigned and keep whatever an
            // earlier load left.
            if (portalCount > 0) {
                portalStartValues = new int[portalCount];
                portalEndValues = new int[portalCount];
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
                    portalStartValues[i] = ResourceLoader.readShort();
                    portalEndValues[i] = ResourceLoader.readShort();
                }
            }

            spriteCount = ResourceLoader.readShort();

            if (spriteCount > 0) {
                segmentCounts = new byte[spriteCount];
                segmentShapes = new short[spriteCount][][];
                shortGrid = new short[spriteCount][];

                for (int i = 0; i < spriteCount; i++) {
                    // Count of pairs, each two shorts; a count of 0 leaves shortGrid[i] null.
                    int shortArraySize = ResourceLoader.readByte();
                    if (shortArraySize > 0) {
                        shortGrid[i] = new short[shortArraySize * 2];
                        for (int j = 0; j < shortGrid[i].length; j++) {
                            shortGrid[i][j] = (short) ResourceLoader.readShort();
                        }
                    }

                    segmentCounts[i] = (byte) ResourceLoader.readByte();
                    segmentShapes[i] = new short[segmentCounts[i]][];

                    for (int j = 0; j < segmentCounts[i]; j++) {
                        // Type 0 carries three byte values, types 1 and 3 four shorts, and type 2
                        // six shorts, with the type itself stored in element 0. Any other type
                        // leaves the entry null and reads no payload.
                        byte type = (byte) ResourceLoader.readByte();
                        if (type == 0) {
                            segmentShapes[i][j] = new short[4];
                            segmentShapes[i][j][0] = (short) type;
                            segmentShapes[i][j][1] = (short) ResourceLoader.readByte();
                            segmentShapes[i][j][2] = (short) ResourceLoader.readByte();
                            segmentShapes[i][j][3] = (short) ResourceLoader.readByte();
                        } else if (type == 1) {
                            segmentShapes[i][j] = new short[5];
                            segmentShapes[i][j][0] = (short) type;
                            segmentShapes[i][j][1] = (short) ResourceLoader.readShort();
                            segmentShapes[i][j][2] = (short) ResourceLoader.readShort();
                            segmentShapes[i][j][3] = (short) ResourceLoader.readShort();
                            segmentShapes[i][j][4] = (short) ResourceLoader.readShort();
                        } else if (type == 2) {
                            segmentShapes[i][j] = new short[7];
                            segmentShapes[i][j][0] = (short) type;
                            segmentShapes[i][j][1] = (short) ResourceLoader.readShort();
                            segmentShapes[i][j][2] = (short) ResourceLoader.readShort();
                            segmentShapes[i][j][3] = (short) ResourceLoader.readShort();
                            segmentShapes[i][j][4] = (short) ResourceLoader.readShort();
                            segmentShapes[i][j][5] = (short) ResourceLoader.readShort();
                            segmentShapes[i][j][6] = (short) ResourceLoader.readShort();
                        } else if (type == 3) {
                            segmentShapes[i][j] = new short[5];
                            segmentShapes[i][j][0] = (short) type;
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
                pointPortals = new byte[pointCount];
                pointValues = new short[pointCount];

                for (int i = 0; i < pointCount; i++) {
                    pointPortals[i] = (byte) ResourceLoader.readByte();
                    pointValues[i] = (short) ResourceLoader.readShort();
                }
            }

            // Eight zeroed two-int entries, rebuilt on every level load.
            Player2.boundsTable = new int[8][];
            for (int i = 0; i < 8; i++) {
                Player2.boundsTable[i] = new int[2];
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

                // For these entries the portal reached through pointPortals must have a non-null
                // portalPairs entry. On difficulty 1 or 3, an entry whose portal's second value is
                // neither 1 nor 2 is cleared to 0.
                if ((laneCurve[i] & 0xF000) == 16384) {
                    // Masking with 255 reads the stored byte unsigned, so portal indices up to 255
                    // resolve.
                    idx = pointPortals[laneCurve[i] & 0x7FF] & 255;
                    short portalType = portalPairs[idx][1];

                    if ((difficulty == 1 || difficulty == 3)
                            && portalType != 1 && portalType != 2) {
                        laneCurve[i] = 0;
                    }
                }
            }

            trackBytes = new byte[trackLength];
            for (int i = 0; i < trackLength; i++) {
                trackBytes[i] = (byte) ResourceLoader.readByte();
            }

            // Ten fixed cache slots plus one per portal; updatePortals uses slot 10 + i for portal
            // i.
            cacheIndex = new int[10 + portalCount][];
            cacheData = new byte[10 + portalCount][];
            hintShown = true;
            pendingCount = 0;

            // Fixed four-entry tables, reset on every load rather than read from the resource.
            easeXTable = new int[4];
            easeXTable[0] = 420;
            easeXTable[1] = 420;
            easeXTable[2] = 400;
            easeXTable[3] = 390;

            easeYTable = new int[4];
            easeYTable[0] = 128;
            easeYTable[1] = 128;
            easeYTable[2] = 120;
            easeYTable[3] = 115;

            easeZTable = new int[4];
            easeZTable[0] = 0;
            easeZTable[1] = 0;
            easeZTable[2] = 10;
            easeZTable[3] = 20;

            ResourceLoader.close();
        } catch (Exception e) {
        }
    }

    /**
     * With pause true, builds each present portal's frame image into cache slot 10 + i, then
     * unloads its layer and releases its exit sheet if that sheet still has a tile image. With
     * pause false, it only calls markLayerDone on each portal's row and exit row. portalPairs and
     * portalExits must be the same length, as loadLevel makes them, and the method ends by
     * requesting a GC.
     */
    private static void updatePortals(boolean pause) {
        int i;

        for (i = 0; i < portalPairs.length; i++) {
            if (portalPairs[i] != null) {
                short r1 = portalPairs[i][0];
                short r2 = portalPairs[i][1];
                if (pause) {
                    buildFrameImage(10 + i, r1, r2);
                } else {
                    markLayerDone(r1);
                }

                if (portalExits[i] != null
                        && portalExits[i][0] >= 0 && !pause) {
                    markLayerDone(portalExits[i][0]);
                }
            }
        }

        if (pause) {
            // Runs as a second pass, so every frame image is built before any layer is unloaded.
            for (i = 0; i < portalPairs.length; i++) {
                if (portalPairs[i] != null) {
                    unloadLayer(portalPairs[i][0]);
                }

                // Exit sheets are reset and released only while they still hold a tile image.
                if (portalExits[i] != null) {
                    SpriteSheet s = layers[portalExits[i][0]];
                    if (s.tileImage != null) {
                        s.setOffset(0, 0, -1, -1);
                        s.release();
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
}

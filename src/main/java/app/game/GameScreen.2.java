/*
 * Holds the game's shared state in static fields, together with the routines that load stage
 * records, build and draw sprite frames, lay out text and numbers, and turn game events into score
 * changes. Stage data is read once into parallel arrays indexed by stage number. Sprite frames are
 * first put together by buildFrameImage into a cache keyed by buffer id, then drawn scaled by
 * drawFrame or faded by tintFrame, and pixelBuffer serves as scratch space for both steps.
 * Collisions are mapped to event codes in handleCollision, and handleEvent turns each code into an
 * awardPoints call plus an on-screen alert. updateTimers then ticks Player2 health and energy from
 * comboCount thresholds and elapsed time, with all methods sharing state through these fields.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    static final int[] colorTable;
    static final int[] bonusTable;
    static final int[][] actorTable;
    static final int[][] cellTable;
    static int frameCounter;
    static Graphics screenGraphics;
    static byte[] auxBuffer;
    static int scrollX;
    static int frameDelta;
    static int[] cursorX2;
    static int coinCount;
    static byte[] playerState;
    static int difficulty;
    static int[] scoreArray;
    static int creditResource;
    static int[] stageIds;
    static int[] stageParams;
    static byte[] blockCounts;
    static int[][] colorMaps;
    static byte[][] blockPositions;
    static byte[][][] animData;
    static byte[] headerData;
    static int comboCount;
    static int ammo;
    static int energy;
    static int alertTimer;
    static int alertCooldown;
    static int timerBonus;
    /**
     * Bit set read by other code: 0x1 marks a new alert, 0x80 a replaced alert, 0x4 and 0x40 score
     * changes, 0x10 a counted kill, 0x80000 any award.
     */
    static int dirtyFlags;
    static int flashPhase;
    static boolean alarmActive;
    static int rankIndex;
    static SpriteSheet[] layers;
    /**
     * Scratch ARGB buffer that holds one piece's pixels during composition and the scaled output
     * in drawFrame, so it must be large enough for both uses.
     */
    static int[] pixelBuffer;
    /**
     * Per buffer id, four bytes: width, height, x offset and y offset of the cached frame, written
     * by buildFrameImage and read back as signed bytes by drawFrame.
     */
    static byte[][] cacheData;
    /**
     * Per buffer id, the composed ARGB pixels of that frame, stored row by row with the width kept
     * in cacheData.
     */
    static int[][] cacheIndex;
    static int effectHead;
    /**
     * The effect arrays hold frame number, remaining timer and the extra-frame flag; queueEffect
     * only ever fills slot 0.
     */
    static int[] effectFrames;
    static int[] effectTimers;
    static boolean[] effectLoop;
    static int shieldAmount;
    static int pendingDelay;
    static int ammoCount;
    static SpriteSheet[] activeLayers;
    static SpriteSheet hudSprites;
    static int hitsRemaining;
    static int boostTimer;
    static boolean gameOver;
    static int cameraBob;
    static int bumpOffset;
    static int trackLength;
    static boolean hintShown;
    static Player2 playerCar;
    static boolean bonusReady;
    static Player2 allyUnit;
    static Player2 bossUnit;
    static Player2 activeSprite;
    static boolean paused2;
    static int cameraLimit;
    static int bonusBase2;
    static int levelThreshold;
    static boolean bossMode;
    /**
     * Output area for formatNumber, which fills it from the right; the valid text runs from
     * textStart up to textEnd.
     */
    static final byte[] textBuffer;
    static int textStart;
    static int textEnd;
    static final int[] damageTable2;
    /**
     * Holds comboCount as it was at the end of the previous updateTimers call, so that upward
     * threshold crossings can be detected.
     */
    static int lastHealth;
    static int healthTimer;
    static int energyTimer;

    // Reads the header and the 16 stage records of the given resource.
    private static void loadLevelData(final int id) throws Exception {
        // Layout: a 4-byte header, then 16 records of word id, byte parameter and byte block
        // count. Entry 0 of each record is a single word, and every later entry is a type word, a
        // position byte and a word of four packed nibbles. A block count of at least one is
        // needed, since entry 0 is always written; for that entry, blockPositions and animData
        // stay zero.
        ResourceLoader.openResource(id);
        headerData = new byte[4];
        for (int i = 0; 4 > i; ++i) {
            headerData[i] = (byte)ResourceLoader.readByteValue();
        }
        stageIds = new int[16];
        stageParams = new int[16];
        blockCounts = new byte[16];
        colorMaps = new int[16][];
        blockPositions = new byte[16][];
        animData = new byte[16][][];
        for (int n = 0; n < 16; ++n) {
            stageIds[n] = ResourceLoader.readWord();
            stageParams[n] = ResourceLoader.readByteValue();
            blockCounts[n] = (byte)ResourceLoader.readByteValue();
            colorMaps[n] = new int[blockCounts[n]];
            animData[n] = new byte[blockCounts[n]][4];
            blockPositions[n] = new byte[blockCounts[n]];
            colorMaps[n][0] = ResourceLoader.readWord();
            for (int j = 1; j < blockCounts[n]; ++j) {
                final int type = ResourceLoader.readWord();
                // Only the low 12 bits are kept as the colour map value; the bits above them are
                // used next as sign flags.
                colorMaps[n][j] = (type & 0xFFF);
                blockPositions[n][j] = (byte)ResourceLoader.readByteValue();
                // The top bits of the word carry the sign of each packed nibble.
                final int signFlags = type >> 12;
                final int packed = ResourceLoader.readWord();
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
                final int[] array = scale;
                final int n = i;
                array[n] += 20;
            }
        }
        for (int i = 0; i < 4; ++i) {
            // All four power levels use entry 0, while grip and drag use the inverted entries 2
            // and 1, so a positive entry there lowers them.
            p.powerLevels[i] = scaleCoord(p.powerLevels[i], 0, scale);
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
        // Each piece takes four bytes of pieceData (piece index, x, y, flags), so the frame's
        // first piece lies at frameStart*4.
        int pi = set.frameStart[frame] << 2;
        for (int j = 0; j < pieces; ++j) {
            final byte index = set.pieceData[pi++];
            final int xp = set.pieceData[pi++] - x0;
            final int yp = set.pieceData[pi++] - y0;
            final byte flags = set.pieceData[pi++];
            final byte pw = set.pieceWidth[index];
            final byte ph = set.pieceHeight[index];
            final int flipX = ((flags & 0x1) != 0x0) ? 1 : 0;
            final int flipY = ((flags & 0x2) != 0x0) ? 1 : 0;
            // Both branches leave the piece's pixels in pixelBuffer, row by row with width pw, and
            // the copy loop below reads them from there.
            if (set.rawImage != null) {
                set.renderPiece(index, 0);
            }
            else if (set.pieceImages != null && set.pieceImages[set.currentSet] != null && null != set.pieceImages[set.currentSet][index]) {
                blitPiece(set.pieceImages[set.currentSet][index], pixelBuffer, 0, pw, 0, 0, pw, ph);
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
            final byte[] unitStr = ResourceLoader.loadResource(numberUnit);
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
                curWidth += activeLayers[font].glyphWidth[3];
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
        drawText(ResourceLoader.loadResource(resId), fontId, x, y, anchor);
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

    static void startGame() {
        // Does nothing while paused2 is already set, so repeated calls before it is cleared have
        // no effect.
        if (!GameScreen.paused2) {
            GameScreen.cameraBob = GameScreen.playerCar.distance;
            GameScreen.paused2 = true;
            GameScreen.cameraLimit = 14336;
            Player2.reset();
            GameScreen.playerCar.gear = 1;
            setScreen(43);
        }
    }

    private static void awardPoints(final boolean speedOnly, final int trackSet, final int comboAmount, final int speedAmount, final int statIndex, final int statIndex2, final boolean highScore) {
        // points comes from damageTable2 at index trackSet; comboCount and energy rise before
        // anything else, and handleEvent caps them afterwards.
        int points = damageTable2[trackSet];
        comboCount += comboAmount;
        energy += speedAmount;
        dirtyFlags |= 0x80000;
        if (difficulty != 3 && difficulty != 1) {
            dirtyFlags |= 0x4;
        }
        // In difficulty 3, speedOnly awards take points away: the amount is capped at ammo, so
        // ammo never goes below zero if it started at zero or above. The stat
        // scoreArray[statIndex] drops by the same amount.
        if (difficulty == 3 && speedOnly) {
            if (points > ammo) {
                points = ammo;
            }
            ammo -= points;
            dirtyFlags |= 0x40;
            final int[] array = scoreArray;
            final int n = statIndex;
            array[n] -= points;
            if (0 <= statIndex2) {
                scoreArray[statIndex2]++;
            }
        }
        else {
            final boolean doubled = bossUnit.active;
            // highScore awards go to shieldAmount and ammoCount and set pendingDelay instead of
            // changing ammo.
            if (highScore) {
                shieldAmount += points;
                ammoCount += 1;
                pendingDelay = 8192;
            }
            else {
                ammo += points;
                // While bossUnit is active the ammo gain is doubled, and the extra part is also
                // tallied in scoreArray[13].
                if (doubled) {
                    ammo += points;
                    final int[] array3 = scoreArray;
                    final int n5 = 13;
                    array3[n5] += points;
                }
                dirtyFlags |= 0x40;
            }
            final int[] array4 = scoreArray;
            final int n6 = statIndex;
            array4[n6] += points;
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
                    GameScreen.hudSprites.paintFrame(GameScreen.screenGraphics, 54, x, y - yOff, 0);
                }
                GameScreen.hudSprites.paintFrame(GameScreen.screenGraphics, effectFrames[0], x, y - yOff, 0);
                final int[] effectTimers = GameScreen.effectTimers;
                final int n = 0;
                // The timer drops by frameDelta each time this is drawn, so the rise speed follows
                // frame time.
                effectTimers[n] -= frameDelta;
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
                // 256000 gives combo 2048, rankIndex 4 + 3 = 7, combo amount 2 + 4 = 6 and energy
                // 512 + 256 = 768.
                if (difficulty != 3 && GameScreen.playerCar.speed > 170666) {
                    final int combo = (GameScreen.playerCar.speed >= 341333) ? 4096 : ((GameScreen.playerCar.speed - 170666 << 12) / 170667);
                    rankIndex = 4 + (Math.min(Math.max(combo, 0), 4096) * 6 >> 12);
                    awardPoints(true, rankIndex, 2 + (Math.min(Math.max(combo, 0), 4096) * 8 >> 12), 512 + (Math.min(Math.max(combo, 0), 4096) * 512 >> 12), 13, -1, false);
                    GameScreen.alarmActive = true;
                    GameScreen.bumpOffset = 0;
                    GameScreen.flashPhase = 16384;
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
                if (GameScreen.playerCar.lap >= 2) {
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
        if (0 >= GameScreen.alertTimer || event + 22 >= alertCooldown) {
            if (0 < GameScreen.alertTimer) {
                dirtyFlags |= 0x80;
            }
            dirtyFlags |= 0x1;
            alertCooldown = event + 22;
            GameScreen.alertTimer = 12288;
        }
    }

    static void resetBoost() {
        boostTimer = 12288;
        gameOver = true;
    }

    private static void countKill(final Player2 s) {
        // Kinds 1 and 3 both add to hitsRemaining; flag 0x10 is set for any kind.
        if (s.kind == 3) {
            ++hitsRemaining;
        }
        else if (s.kind == 1) {
            ++hitsRemaining;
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
                healthTimer += dt;
                // The timer is tested after adding dt. With dt 1024 each call, the health tick
                // comes on the 20th call and the timer then restarts at 0.
                if (20480 <= healthTimer) {
                    Player2.tickHealth();
                    healthTimer = 0;
                }
            }
            if ((mode == 1 || mode == 2) && !bossUnit.active) {
                energyTimer += dt;
                if (40960 <= energyTimer) {
                    Player2.tickEnergy();
                    energyTimer = 0;
                }
            }
            if (2 <= playerCar.lap && !activeSprite.active) {
                bonusReady = hintShown;
            }
        }
        else if (difficulty == 0 || difficulty == 2 || difficulty == 4) {
            // comboCount may have dropped since the last call; lowering lastHealth first makes
            // sure each crossing test compares against a value not above the current count.
            if (lastHealth > comboCount) {
                lastHealth = comboCount;
            }
            final int obstacleThreshold = (2 == playerState[4]) ? 122 : 172;
            // These fire once per upward crossing: health at 95, and the warning at 122 when
            // playerState[4] is 2 or at 172 otherwise.
            if (95 <= comboCount && lastHealth < 95) {
                Player2.tickHealth();
            }
            if (obstacleThreshold <= comboCount && lastHealth < obstacleThreshold) {
                Player2.playWarning();
            }
            if (210 <= comboCount) {
                // The timer is checked before dt is added, so the tick comes one call after it
                // reaches 20480. If the lap and progress test fails, the timer stays full and is
                // checked again every call.
                if (20480 <= energyTimer) {
                    if (playerCar.lap < levelThreshold || playerCar.progress <= trackLength - 20) {
                        Player2.tickEnergy();
                        energyTimer = 0;
                    }
                }
                else {
                    energyTimer += dt;
                }
            }
            if (250 <= comboCount) {
                // While allyUnit is active the health timer is held at 0, so the 40960 count
                // starts over once the ally becomes inactive.
                if (allyUnit.active) {
                    healthTimer = 0;
                }
                else if (40960 <= healthTimer) {
                    Player2.tickHealth();
                    healthTimer = 0;
                }
                else {
                    healthTimer += dt;
                }
            }
            lastHealth = comboCount;
        }
    }
}

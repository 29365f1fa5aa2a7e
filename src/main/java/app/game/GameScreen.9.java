/*
 * Holds a game canvas's shared static state and helpers. Two image filters read a mutable image in
 * row bands into pixelBuffer through unpackImageRows, rewrite each pixel, then draw the band back
 * through the image's own Graphics, so pixelBuffer must be allocated and hold at least one image
 * row first. Other helpers place the active sprite beside playerCar, reseed the sparkle table,
 * find a value's band in breakpoints and convert a fixed-point value by a factor chosen by
 * isMetric.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    static final int[] colorTable;

    // Ascending thresholds scanned by findBreakpointIndex().
    static final int[] breakpoints;

    static boolean isWaiting;

    static byte gamePhase;

    // Selects the factor used by scaleValue(): 3.6 when true, 2.237 when false.
    static boolean isMetric;

    static boolean isLastLevel;

    static int energy;

    static int alertTimer;

    static int tickCounter;

    // Work buffer for per-pixel image processing; images are processed in bands of as many
    // rows as fit into it.
    static int[] pixelBuffer;

    static Sprite2 playerCar;

    static boolean bonusReady;

    static Sprite2 activeSprite;

    static int bonusBase2;

    static int[][] sparkles;

    private static void playIntro() throws Exception {
        // The second argument is 100 on the last level and 0 otherwise.
        DataReader.play(0, isLastLevel ? 100 : 0);
    }

    // Places the sprite relative to the player's car and makes it visible again.
    private static void resetActiveSprite() {
        activeSprite.visible = true;
        // The offset is bonusBase2 shifted left by 10, so a bonusBase2 of 3 gives 3072; the car's
        // lane is copied afterwards so both share it.
        activeSprite.placeRelativeTo(playerCar, bonusBase2 << 10);
        activeSprite.state = 2;
        activeSprite.lane = playerCar.lane;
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
            sparkles[i][0] = DataReader.randomBetween(0, 2048);
            sparkles[i][1] = DataReader.randomBetween(0, 50);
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
}

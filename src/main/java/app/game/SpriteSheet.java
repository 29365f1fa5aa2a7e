package app.game;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A palette sheet of the racing game: modules (pixel blocks of palette indexes, one Image per
 * palette once built), frames (module placements: module, x, y, flags with bit 0 flip x and bit 1
 * flip y) and animations (frame lists). A font is a sheet whose modules are glyphs, indexMap giving
 * the glyph of each character code and offsets the spacing: [0] between glyphs, [1] between lines
 * (a line is a glyph's height and this gap), [3] the width of a space.
 *
 * Entry format, as the generator writes it: u8 module count, per module u8 width and height; u8
 * palette count, per palette u8 colour count and that many ARGB ints (alpha 0 is transparent); the
 * pixels of every module; u8 frame count, per frame u8 piece count and 4 bytes a piece; u8
 * animation count, per animation u8 length and its frame indexes.
 */
final class SpriteSheet {
    /** Where renderModule writes; initGame hands it GameScreen.pixelBuffer. */
    static int[] pixelData;
    /** Width of the last text painted or measured. */
    static int measuredWidth;
    /** When not -1, text painting keeps to these indexes. */
    static int rangeStart = -1;
    static int rangeEnd = -1;
    int[][] palettes;
    int paletteCount;
    int currentPalette;
    int moduleCount;
    byte[] moduleWidth;
    byte[] moduleHeight;
    /** Module pixels as palette indexes, until finishImages. */
    byte[][] modulePixels;
    Image[][] moduleImages;
    byte[] frameCount;
    short[] frameStart;
    byte[] pieceData;
    byte[][] animations;
    byte[] indexMap;
    short[] offsets;

    /** Reads a sheet; the module range arguments of the format's other uses are not needed here. */
    void load(InputStream stream, int flags, int firstModule, int lastModule) throws Exception {
        DataInputStream in = new DataInputStream(stream);
        moduleCount = in.readUnsignedByte();
        moduleWidth = new byte[moduleCount];
        moduleHeight = new byte[moduleCount];
        for (int m = 0; m < moduleCount; m++) {
            moduleWidth[m] = in.readByte();
            moduleHeight[m] = in.readByte();
        }
        paletteCount = in.readUnsignedByte();
        palettes = new int[paletteCount][];
        for (int p = 0; p < paletteCount; p++) {
            palettes[p] = new int[in.readUnsignedByte()];
            for (int c = 0; c < palettes[p].length; c++) {
                palettes[p][c] = in.readInt();
            }
        }
        modulePixels = new byte[moduleCount][];
        for (int m = 0; m < moduleCount; m++) {
            modulePixels[m] = new byte[moduleWidth[m] * moduleHeight[m]];
            in.readFully(modulePixels[m]);
        }
        moduleImages = new Image[paletteCount][moduleCount];
        int frames = in.readUnsignedByte();
        frameCount = new byte[frames];
        frameStart = new short[frames];
        byte[] pieces = new byte[0];
        for (int f = 0; f < frames; f++) {
            frameCount[f] = in.readByte();
            frameStart[f] = (short) (pieces.length >> 2);
            byte[] more = new byte[pieces.length + 4 * frameCount[f]];
            System.arraycopy(pieces, 0, more, 0, pieces.length);
            in.readFully(more, pieces.length, 4 * frameCount[f]);
            pieces = more;
        }
        pieceData = pieces;
        animations = new byte[in.readUnsignedByte()][];
        for (int a = 0; a < animations.length; a++) {
            animations[a] = new byte[in.readUnsignedByte()];
            in.readFully(animations[a]);
        }
    }

    /** Makes the images of modules first to last (-1: the last module) in a palette. */
    void buildImages(int palette, int first, int last, int unused) {
        if (modulePixels == null) {
            return;
        }
        int end = last < 0 ? moduleCount - 1 : last;
        int saved = currentPalette;
        currentPalette = palette;
        for (int m = first; m <= end; m++) {
            renderModule((byte) m, 0);
            moduleImages[palette][m] = Image.createRGBImage(pixelData, moduleWidth[m], moduleHeight[m], true);
        }
        currentPalette = saved;
    }

    /** Drops the pixel data once the images that are needed are built. */
    void finishImages() {
        modulePixels = null;
    }

    /** Takes the modules from a picture, placed side by side from its left edge. */
    void setImage(Image image) {
        int x = 0;
        for (int m = 0; m < moduleCount; m++) {
            moduleImages[currentPalette][m] = Image.createImage(image, x, 0, moduleWidth[m], moduleHeight[m], 0);
            x += moduleWidth[m];
        }
        modulePixels = null;
    }

    /** Writes a module's ARGB pixels in the current palette into pixelData from offset on. */
    void renderModule(byte module, int offset) {
        byte[] pixels = modulePixels[module];
        int[] palette = palettes[currentPalette];
        for (int i = 0; i < pixels.length; i++) {
            pixelData[offset + i] = palette[pixels[i] & 0xFF];
        }
    }

    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        int pi = frameStart[frame] << 2;
        for (int j = 0; j < frameCount[frame]; j++, pi += 4) {
            int m = pieceData[pi];
            int w = moduleWidth[m];
            int h = moduleHeight[m];
            int px = (flags & 1) != 0 ? -pieceData[pi + 1] - w : pieceData[pi + 1];
            int py = (flags & 2) != 0 ? -pieceData[pi + 2] - h : pieceData[pi + 2];
            int flip = (pieceData[pi + 3] ^ flags) & 3;
            if (moduleImages[currentPalette][m] == null) {
                buildImages(currentPalette, m, m, -1);
            }
            Image image = moduleImages[currentPalette][m];
            if (image != null) {
                int transform = flip == 1 ? Sprite.TRANS_MIRROR : flip == 2 ? Sprite.TRANS_MIRROR_ROT180 : flip == 3 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
                g.drawRegion(image, 0, 0, w, h, transform, x + px, y + py, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** The frame's bounds as min x, min y, max x, max y, drawn at x, y. */
    void measureFrame(int[] box, int frame, int x, int y, int flags) {
        box[0] = box[1] = Integer.MAX_VALUE;
        box[2] = box[3] = Integer.MIN_VALUE;
        for (int j = 0, pi = frameStart[frame] << 2; j < frameCount[frame]; j++, pi += 4) {
            int m = pieceData[pi];
            box[0] = Math.min(box[0], x + pieceData[pi + 1]);
            box[1] = Math.min(box[1], y + pieceData[pi + 2]);
            box[2] = Math.max(box[2], x + pieceData[pi + 1] + moduleWidth[m]);
            box[3] = Math.max(box[3], y + pieceData[pi + 2] + moduleHeight[m]);
        }
        if (frameCount[frame] == 0) {
            box[0] = box[1] = box[2] = box[3] = 0;
        }
    }

    int frameWidth(int frame, int flags) {
        int[] box = new int[4];
        measureFrame(box, frame, 0, 0, flags);
        return box[2] - box[0];
    }

    int getFrameCount(int animation) {
        return animations[animation].length;
    }

    int getFrame(int animation, int index) {
        return animations[animation][index];
    }

    void drawAnimation(Graphics g, int animation, int index, int x, int y, int flags) {
        drawFrame(g, animations[animation][index], x, y, flags);
    }

    int getModuleCount(int frame) {
        return frameCount[frame];
    }

    int getModule(int frame, int index) {
        return pieceData[(frameStart[frame] + index) << 2];
    }

    /** Width of text[start..end) on one line. */
    void measureRange(byte[] text, int start, int end) {
        int width = 0;
        for (int i = start; i < end; i++) {
            width += glyphWidth(text[i]);
        }
        measuredWidth = width;
    }

    private int glyphWidth(byte c) {
        if (c == 32) {
            return offsets[3];
        }
        return moduleWidth[glyph(c)] + offsets[0];
    }

    private int glyph(byte c) {
        int code = c & 0xFF;
        return code < indexMap.length ? indexMap[code] : 0;
    }

    /**
     * Paints text with MIDP anchors; line feeds (10) start new lines, each aligned on its own, the
     * block as a whole placed vertically. Keeps to rangeStart..rangeEnd when they are set.
     */
    void paint(Graphics g, byte[] text, int x, int y, int anchor) {
        int start = rangeStart >= 0 ? rangeStart : 0;
        int end = rangeEnd >= 0 ? rangeEnd : text.length;
        int lines = 1;
        for (int i = start; i < end; i++) {
            if (text[i] == 10) {
                lines++;
            }
        }
        int top = y;
        int pitch = moduleHeight[0] + offsets[1];
        if ((anchor & Graphics.VCENTER) != 0) {
            top -= lines * pitch >> 1;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top -= lines * pitch;
        }
        int widest = 0;
        for (int lineStart = start; lineStart <= end; top += pitch) {
            int lineEnd = lineStart;
            while (lineEnd < end && text[lineEnd] != 10) {
                lineEnd++;
            }
            measureRange(text, lineStart, lineEnd);
            widest = Math.max(widest, measuredWidth);
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left -= measuredWidth >> 1;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left -= measuredWidth;
            }
            for (int i = lineStart; i < lineEnd; i++) {
                if (text[i] != 32) {
                    int m = glyph(text[i]);
                    if (moduleImages[currentPalette][m] == null) {
                        buildImages(currentPalette, m, m, -1);
                    }
                    if (moduleImages[currentPalette][m] != null) {
                        g.drawImage(moduleImages[currentPalette][m], left, top, Graphics.TOP | Graphics.LEFT);
                    }
                }
                left += glyphWidth(text[i]);
            }
            lineStart = lineEnd + 1;
        }
        measuredWidth = widest;
    }

    /** Paints a block of lines, as paint does. */
    void paintShadow(Graphics g, byte[] text, int x, int y, int anchor) {
        paint(g, text, x, y, anchor);
    }
}

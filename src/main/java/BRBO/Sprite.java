package BRBO;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite built from a resource slice: frames with origins, drawn in one of its palettes. A font
 * is a sprite whose frame n is the glyph of character n + 32; '|' breaks a line of text.
 * <p>
 * Slice format: frame count, palette count and colours per palette (one byte each); the palettes'
 * colours as RGB byte triples (colour index 0 is transparent, index k is a palette's colour k);
 * then per frame its width, height, origin x and origin y (16-bit big-endian, the origins signed)
 * and its pixels row by row as runs of one byte each, the colour index in the high four bits and
 * the run length less one in the low four. The rest of the slice is padding.
 */
final class Sprite {
    /** palette used by the draw and text calls */
    int palette;
    /** the frames' images per palette (Image[palette][frame]); null once freed */
    Object cache;
    /**
     * Set false by the callers whenever the paged text they show changes; drawPaged wraps its text
     * anew on every call, so nothing here depends on it.
     */
    static boolean locked;
    /** half the width and half the height of the box around the label measured last */
    static int boxHalfWidth;
    static int boxHalfHeight;
    /** width of the widest line of the label measured last */
    static int textWidth;
    /** pixel buffer shared while images are built */
    private static int[] pixels;

    private final byte[] data;
    private final int frames;
    private final int[] width;
    private final int[] height;
    private final int[] originX;
    private final int[] originY;
    /** offset of each frame's runs in data */
    private final int[] runs;

    Sprite(byte[] data, int flags) {
        this.data = data;
        frames = data[0] & 0xFF;
        width = new int[frames];
        height = new int[frames];
        originX = new int[frames];
        originY = new int[frames];
        runs = new int[frames];
        int at = 3 + (data[1] & 0xFF) * (data[2] & 0xFF) * 3;
        for (int f = 0; f < frames; f++) {
            width[f] = readShort(at) & 0xFFFF;
            height[f] = readShort(at + 2) & 0xFFFF;
            originX[f] = readShort(at + 4);
            originY[f] = readShort(at + 6);
            runs[f] = at += 8;
            for (int left = width[f] * height[f]; left > 0; left -= (data[at++] & 15) + 1) {
                /* skip the frame's runs */
            }
        }
    }

    private short readShort(int at) {
        return (short) (((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF));
    }

    /**
     * Builds the frames' images for every palette whose bit is set in paletteMask. A font's glyphs
     * are frames like any other, so isFont needs nothing more.
     */
    void buildImages(int paletteMask, boolean isFont) {
        int palettes = data[1] & 0xFF;
        int colours = data[2] & 0xFF;
        Image[][] images = new Image[palettes][];
        for (int p = 0; p < palettes; p++) {
            if ((paletteMask >> p & 1) == 0) {
                continue;
            }
            images[p] = new Image[frames];
            for (int f = 0; f < frames; f++) {
                int size = width[f] * height[f];
                if (size == 0) {
                    continue;
                }
                if (pixels == null || pixels.length < size) {
                    pixels = new int[size];
                }
                for (int i = 0, at = runs[f]; i < size; at++) {
                    int colour = (data[at] >> 4) & 15;
                    int argb = 0;
                    if (colour > 0) {
                        int c = 3 + (p * colours + colour - 1) * 3;
                        argb = 0xFF000000 | (data[c] & 0xFF) << 16 | (data[c + 1] & 0xFF) << 8 | (data[c + 2] & 0xFF);
                    }
                    for (int n = (data[at] & 15) + 1; n > 0; n--) {
                        pixels[i++] = argb;
                    }
                }
                images[p][f] = Image.createRGBImage(pixels, width[f], height[f], true);
            }
        }
        cache = images;
    }

    /** Frees the shared pixel buffer once the sprites of a load are built. */
    static void initAll() {
        pixels = null;
    }

    /** Frees the shared pixel buffer after a load or a reset. */
    static void clearAll() {
        pixels = null;
    }

    /** Draws a frame in the current palette with its origin at (x, y). */
    void draw(Graphics g, int f, int x, int y, int flags, int unused1, int unused2) {
        Image[][] images = (Image[][]) cache;
        if (images != null && palette < images.length && images[palette] != null && f < frames
                && images[palette][f] != null) {
            g.drawImage(images[palette][f], x - originX[f], y - originY[f], Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws a frame in the current palette with its top-left corner at (x, y). */
    void drawFrame(Graphics g, int f, int x, int y, int flags) {
        draw(g, f, x + originX[f], y + originY[f], flags, 0, 0);
    }

    private int charWidth(char c) {
        return c >= 32 && c - 32 < frames ? width[c - 32] : 0;
    }

    private int lineHeight() {
        return height[0];
    }

    private int lineWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i));
        }
        return w;
    }

    /** The lines of the text: broken at each '|' and, when wrap is above 0, wrapped at spaces to that width. */
    private Vector lines(String s, int wrap) {
        Vector lines = new Vector();
        int start = 0;
        while (start <= s.length()) {
            int end = s.indexOf('|', start);
            if (end < 0) {
                end = s.length();
            }
            String line = s.substring(start, end);
            while (wrap > 0 && lineWidth(line) > wrap && line.indexOf(' ') > 0) {
                int cut = line.indexOf(' ');
                for (int next = cut; next > 0 && lineWidth(line.substring(0, next)) <= wrap; next = line.indexOf(' ', next + 1)) {
                    cut = next;
                }
                lines.addElement(line.substring(0, cut));
                line = line.substring(cut + 1);
            }
            lines.addElement(line);
            start = end + 1;
        }
        return lines;
    }

    private void drawLine(Graphics g, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (charWidth(c) > 0) {
                draw(g, c - 32, x, y, 0, 0, 0);
                x += charWidth(c);
            }
        }
    }

    /** Draws the text at (x, y), placed by the Graphics anchor bits (0 is top-left). */
    void drawText(Graphics g, String s, int x, int y, int anchor) {
        Vector lines = lines(s, 0);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lines.size() * lineHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lines.size() * lineHeight();
        }
        for (int i = 0; i < lines.size(); i++, y += lineHeight()) {
            String line = (String) lines.elementAt(i);
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lx -= lineWidth(line) / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx -= lineWidth(line);
            }
            drawLine(g, line, lx, y);
        }
    }

    void drawNumber(Graphics g, int n, int x, int y, int anchor) {
        drawText(g, String.valueOf(n), x, y, anchor);
    }

    /**
     * Draws the text wrapped to w, each line centred, in a w by h box centred on (cx, cy): centred
     * in the box when it fits, otherwise from the top, scrolled up by offset pixels.
     *
     * @return the height of text still below the box (0 or less once all of it has been shown)
     */
    int drawPaged(Graphics g, String s, int cx, int cy, int w, int h, int offset, boolean wrap) {
        Vector lines = lines(s, wrap ? w : 0);
        int total = lines.size() * lineHeight();
        int top = cy - h / 2;
        int y = total <= h ? cy - total / 2 : top - offset;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(cx - w / 2, top, w, h);
        for (int i = 0; i < lines.size(); i++, y += lineHeight()) {
            if (y + lineHeight() > top && y < top + h) {
                String line = (String) lines.elementAt(i);
                drawLine(g, line, cx - lineWidth(line) / 2, y);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
        return total - h - offset;
    }

    /** Measures the text: textWidth, and the box half sizes with a margin of 4 pixels. */
    void setLabel(String s) {
        Vector lines = lines(s, 0);
        textWidth = 0;
        for (int i = 0; i < lines.size(); i++) {
            textWidth = Math.max(textWidth, lineWidth((String) lines.elementAt(i)));
        }
        boxHalfWidth = textWidth / 2 + 4;
        boxHalfHeight = lines.size() * lineHeight() / 2 + 4;
    }
}

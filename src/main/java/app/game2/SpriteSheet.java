package app.game2;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite sheet, read from a resource /g2/<index> (format: src/gen/PaddlePacks.java): frames cut
 * from one picture, each drawn at its anchor, flipped by flip bit 1 (horizontal) and bit 2
 * (vertical); palettes are rows of the picture; animations are (frame, ticks) lists, 0 ticks holding
 * the frame. The font sheets (1 and 2) hold a glyph per character 32..126: their text methods leave
 * the measured width in areaWidth and add spacing to the advance of every glyph.
 */
final class SpriteSheet {
    static int areaWidth;
    static byte spacing;

    /** Per animation: frame, ticks, frame, ticks... */
    byte[][] animations;
    /** Per frame: x, y, width, height, anchor x, anchor y. */
    private final short[] frames;
    private final Image image;
    private final int palettes;
    private final int paletteHeight;
    private int palette;

    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};

    SpriteSheet(final byte[] data) throws IOException {
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        this.frames = new short[in.readUnsignedByte() * 6];
        for (int i = 0; i < this.frames.length; i += 6) {
            this.frames[i] = in.readShort();
            this.frames[i + 1] = in.readShort();
            this.frames[i + 2] = (short) in.readUnsignedByte();
            this.frames[i + 3] = (short) in.readUnsignedByte();
            this.frames[i + 4] = in.readByte();
            this.frames[i + 5] = in.readByte();
        }
        this.palettes = in.readUnsignedByte();
        this.animations = new byte[in.readUnsignedByte()][];
        for (int i = 0; i < this.animations.length; i++) {
            this.animations[i] = new byte[in.readUnsignedByte() * 2];
            in.readFully(this.animations[i]);
        }
        final byte[] png = new byte[in.readInt()];
        in.readFully(png);
        this.image = Image.createImage(png, 0, png.length);
        this.paletteHeight = this.image.getHeight() / this.palettes;
    }

    /** Number of frames of the animation. */
    final int frameCount(final int anim) {
        return this.animations[anim].length / 2;
    }

    /** Ticks the animation's frame lasts; 0 holds it. */
    final int frameTicks(final int anim, final int frame) {
        return this.animations[anim][frame * 2 + 1];
    }

    final void drawAnimation(final Graphics g, final int anim, final int frame, final int x, final int y, final int flip) {
        this.drawFrame(g, this.animations[anim][frame * 2], x, y, flip);
    }

    /** The animation's first frame. */
    final void drawAnimation(final Graphics g, final int anim, final int x, final int y, final int flip) {
        this.drawAnimation(g, anim, 0, x, y, flip);
    }

    /** Draws a frame of the selected palette with its anchor at (x, y). */
    final void drawFrame(final Graphics g, final int frame, final int x, final int y, final int flip) {
        final int f = frame * 6;
        final int w = this.frames[f + 2];
        final int h = this.frames[f + 3];
        final int left = x - (((flip & 1) != 0) ? (w - this.frames[f + 4]) : this.frames[f + 4]);
        final int top = y - (((flip & 2) != 0) ? (h - this.frames[f + 5]) : this.frames[f + 5]);
        g.drawRegion(this.image, this.frames[f], this.frames[f + 1] + this.palette * this.paletteHeight, w, h, TRANSFORMS[flip & 3], left, top, Graphics.TOP | Graphics.LEFT);
    }

    final void drawFrame(final int frame, final int x, final int y, final int flip) {
        this.drawFrame(RenderContext.graphics, frame, x, y, flip);
    }

    /** Selects a palette; a number the sheet doesn't have selects the first. */
    final void setPalette(final int palette) {
        this.palette = (palette >= 0 && palette < this.palettes) ? palette : 0;
    }

    /** Frame width. */
    final int frameWidth(final int frame) {
        return this.frames[frame * 6 + 2];
    }

    /** Frame height. */
    final int frameHeight(final int frame) {
        return this.frames[frame * 6 + 3];
    }

    private int glyph(final byte b) {
        final int i = (b & 0xFF) - 32;
        return (i >= 0 && i < this.frames.length / 6) ? i : ('?' - 32);
    }

    /** Measures the text into areaWidth. */
    final void measure(final byte[] text) {
        SpriteSheet.areaWidth = 0;
        for (int i = 0; i < text.length; i++) {
            SpriteSheet.areaWidth += this.frameWidth(this.glyph(text[i])) + SpriteSheet.spacing;
        }
    }

    /** Nothing to prepare before wrapping: the glyph table comes with the sheet. */
    final void prepare() {
    }

    /** Wraps the text at spaces to lines no wider than maxWidth: start and end offset of each line. */
    final short[] wrap(final byte[] text, final int maxWidth) {
        final short[] lines = new short[text.length * 2 + 2];
        int n = 0;
        int start = 0;
        while (start < text.length) {
            int end = start;
            int cut = -1;
            int width = 0;
            for (; end < text.length && text[end] != '\n'; end++) {
                width += this.frameWidth(this.glyph(text[end])) + SpriteSheet.spacing;
                if (width > maxWidth && end > start) {
                    break;
                }
                if (text[end] == ' ') {
                    cut = end;
                }
            }
            if (end < text.length && text[end] != '\n' && cut > start) {
                end = cut;
            }
            lines[n++] = (short) start;
            lines[n++] = (short) end;
            start = (end < text.length && (text[end] == ' ' || text[end] == '\n')) ? (end + 1) : end;
        }
        final short[] wrap = new short[n];
        System.arraycopy(lines, 0, wrap, 0, n);
        return wrap;
    }

    /** Draws lineCount lines (-1: all) of wrapped text from firstLine, placed by a Graphics anchor. */
    final void drawText(final Graphics g, final byte[] text, final short[] wrap, final int x, int y, final int firstLine, final int lineCount, final int anchor) {
        int lines = wrap.length / 2 - firstLine;
        if (lineCount >= 0 && lineCount < lines) {
            lines = lineCount;
        }
        final int height = this.frameHeight(0);
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= lines * height;
        }
        else if ((anchor & Graphics.VCENTER) != 0) {
            y -= lines * height / 2;
        }
        for (int i = firstLine; i < firstLine + lines; i++, y += height) {
            int width = 0;
            for (int j = wrap[i * 2]; j < wrap[i * 2 + 1]; j++) {
                width += this.frameWidth(this.glyph(text[j])) + SpriteSheet.spacing;
            }
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left -= width / 2;
            }
            else if ((anchor & Graphics.RIGHT) != 0) {
                left -= width;
            }
            for (int j = wrap[i * 2]; j < wrap[i * 2 + 1]; j++) {
                final int glyph = this.glyph(text[j]);
                this.drawFrame(g, glyph, left, y, 0);
                left += this.frameWidth(glyph) + SpriteSheet.spacing;
            }
        }
    }
}

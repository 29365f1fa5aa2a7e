/*
 * Parses packed byte arrays into sprite sheets and caches each one by its first byte, so an id is
 * parsed only once. A sheet holds modules (source rectangles), sequences of 4-byte frame entries
 * and variable-length records. drawModule looks up a module's source position and size and passes
 * them to drawRegion. drawRegion trims the region to the screen, sets the clip to it or to its
 * overlap with the current clip, then draws the whole image offset so only the module shows, using
 * transforms for flips.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {

    int index;
    short moduleCount;
    short sequenceCount;
    short entryCount;
    /**
     * Two bytes per sequence; the second byte is its entry count.
     */
    byte[] sizes;
    /**
     * Three bytes per module; bytes 1 and 2 are width and height as unsigned values.
     */
    byte[] modules;
    /**
     * Four bytes per module holding the source x and y, read as shorts.
     */
    byte[] modulePositions;
    byte[][] frames;
    byte[][] records;
    
    static SpriteSheet[] cache = new SpriteSheet[95];

    private SpriteSheet() {}

    static SpriteSheet getOrLoad(final byte[] array) {
        final int index;
        // Growth doubles the cache, or uses index+1 if that is larger. Example: with length 95,
        // index 100 gives 190 and index 200 gives 201.
        if ((index = (array[0] & 0xFF)) >= SpriteSheet.cache.length) {
            final SpriteSheet[] grown = new SpriteSheet[(index >= SpriteSheet.cache.length << 1) ? index + 1 : (SpriteSheet.cache.length << 1)];
            System.arraycopy(SpriteSheet.cache, 0, grown, 0, SpriteSheet.cache.length);
            SpriteSheet.cache = grown;
        }
        // The sheet is stored before parse runs because parse reads cache[index].sizes, which must
        // already refer to this object.
        if (SpriteSheet.cache[index] == null) {
            (SpriteSheet.cache[index] = new SpriteSheet()).parse(array);
        }
        return SpriteSheet.cache[index];
    }

    private static void drawRegion(final Sprite sprite, int x, int y, int srcX, int srcY, int width, int height, final int flipFlags, final Graphics graphics) {
        final int clipX;
        final int clipY;
        // A negative x trims the width and skips source columns, except when mirrored, because the
        // mirroring below recomputes srcX from the far side. Example: x = -3 and width 10 give
        // width 7, srcX + 3 and x = 0.
        if (x < 0) {
            if ((width += x) <= 0) {
                return;
            }
            if ((flipFlags & 0x1) == 0x0) {
                srcX -= x;
            }
            x = 0;
        }
        if (y < 0) {
            if ((height += y) <= 0) {
                return;
            }
            if ((flipFlags & 0x2) == 0x0) {
                srcY -= y;
            }
            y = 0;
        }
        if (GameCanvas2.intersectClip) {
            // intersect the requested region with the current clip
            GameCanvas2.clipBounds[0] = graphics.getClipX();
            GameCanvas2.clipBounds[1] = graphics.getClipY();
            GameCanvas2.clipBounds[2] = graphics.getClipWidth();
            GameCanvas2.clipBounds[3] = graphics.getClipHeight();
            final int right = x + width;
            final int bottom = y + height;
            final int clipRight = GameCanvas2.clipBounds[0] + GameCanvas2.clipBounds[2];
            final int clipBottom = GameCanvas2.clipBounds[1] + GameCanvas2.clipBounds[3];
            // x is used only if it lies strictly inside the clip, otherwise the clip's left edge.
            // y falls back to the clip top plus 1, and a bottom reaching past the clip loses one
            // more row.
            clipX = ((x > GameCanvas2.clipBounds[0] && x < clipRight) ? x : GameCanvas2.clipBounds[0]);
            clipY = ((y > GameCanvas2.clipBounds[1] && y < clipBottom) ? y : (GameCanvas2.clipBounds[1] + 1));
            graphics.setClip(clipX, clipY, (right < clipRight) ? (right - clipX) : (clipRight - clipX), (bottom < clipBottom) ? (bottom - clipY) : (clipBottom - clipY - 1));
            if (graphics.getClipWidth() == 0 || graphics.getClipHeight() == 0) {
                return;
            }
        }
        else {
            // The clip set here stays in effect after return.
            graphics.setClip(x, y, width, height);
        }
        final Image image = sprite.image;
        int transform = 0;
        // Transform 2 is the MIDP mirror; adding 1 gives 3, the 180° rotation, which equals both
        // flips.
        if ((flipFlags & 0x1) != 0x0) {
            srcX = image.getWidth() - srcX - width;
            transform = 2;
        }
        if ((flipFlags & 0x2) != 0x0) {
            srcY = image.getHeight() - srcY - height;
            transform |= 0x1;
        }
        // The full image is placed so that source point (srcX, srcY) lands at (x, y), with anchor
        // 20 (TOP|LEFT), and the clip limits output to the module.
        graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x - srcX, y - srcY, 20);
    }

    final void drawModule(final Sprite sprite, final int module, final int x, final int y, final int flipFlags, final Graphics graphics) {
        drawRegion(sprite, x, y, GameCanvas2.readShort(SpriteSheet.cache[this.index].modulePositions, module << 2), GameCanvas2.readShort(SpriteSheet.cache[this.index].modulePositions, (module << 2) + 2), SpriteSheet.cache[this.index].modules[module * 3 + 1] & 0xFF, SpriteSheet.cache[this.index].modules[module * 3 + 2] & 0xFF, flipFlags, graphics);
    }

    /**
     * Layout: byte 0 is the id, bytes 2-4 are the module, sequence and record counts, then 7 bytes
     * per module. Example: 2 modules put the sequences at offset 19.
     */
    private void parse(final byte[] array) {
        this.index = array[0] & 0xFF;
        this.moduleCount = (short)(array[2] & 0xFF);
        this.sequenceCount = (short)(array[3] & 0xFF);
        this.entryCount = (short)(array[4] & 0xFF);
        this.modules = new byte[this.moduleCount * 3];
        this.modulePositions = new byte[this.moduleCount << 2];
        int offset = 5;
        for (int module = 0; module < this.moduleCount; ++module) {
            final int base = module * 3;
            this.modules[base] = array[offset++];
            this.modules[base + 1] = array[offset++];
            this.modules[base + 2] = array[offset++];
            System.arraycopy(array, offset, this.modulePositions, module << 2, 4);
            offset += 4;
        }
        int pos = offset;
        this.frames = new byte[this.sequenceCount][];
        this.sizes = new byte[this.sequenceCount << 1];
        for (int seq = 0; seq < this.sequenceCount; ++seq) {
            final byte header = array[pos];
            this.sizes[seq << 1] = array[pos++];
            this.sizes[(seq << 1) + 1] = array[pos++];
            // high bit of the header byte: four extra bytes follow
            if ((header & 0xFF) >= 128) {
                pos += 4;
            }
            this.frames[seq] = new byte[(SpriteSheet.cache[this.index].sizes[(seq << 1) + 1] & 0xFF) << 2];
            final int count = this.sizes[(seq << 1) + 1] & 0xFF;
            for (int entry = 0; entry < count; ++entry) {
                System.arraycopy(array, pos, this.frames[seq], entry << 2, 4);
                pos += 4;
            }
        }
        int recordPos = pos;
        this.records = new byte[this.entryCount][];
        for (int record = 0; record < this.entryCount; ++record) {
            final int length;
            // The first byte holds the length minus 1 and is copied along. Example: 5 copies 6
            // bytes.
            this.records[record] = new byte[length = (array[recordPos] & 0xFF) + 1];
            System.arraycopy(array, recordPos, this.records[record], 0, length);
            recordPos += length;
        }
    }
}

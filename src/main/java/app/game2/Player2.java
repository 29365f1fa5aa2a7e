/*
 * Models the player's position (8.8 fixed point), width level, horizontal speed and a bit set of
 * flags, and draws it with a thruster and a laser Actor. adjustSpeed sets velocityX from a
 * direction, and move applies it, keeps the body between 16 and 225 pixels, stops when no
 * direction key is held and adds the pixels moved to Game.distance. draw places the sprite on a
 * bottom row or, when atTop, on a vertically flipped top row, shifted by recoil and blinking while
 * flag 0x40 is set. updateEffects runs Game actions chosen by flags 0x4, 0x8 and 0x10.
 */
package app.game2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Player2 {

    int x;              // position (8.8 fixed point)
    public int y;
    /**
     * flags is a bit set: 0x2 forces palette 2, 0x4 draws the laser and fires, 0x8 updates
     * Game.objects, 0x10 applies the shield, 0x40 makes the sprite blink.
     */
    int velocityX; int flags;
    int width;
    int offsetY;
    int level;          // index into Game.widths (0-4)
    boolean wasFiring = false;
    /**
     * recoil is in whole pixels and is subtracted from y. It changes by recoilStep on every draw
     * after a shot until it is zero.
     */
    int recoil = 0;
    int recoilStep = 0;
    Actor thruster;  // drawn beside the player while moving
    Actor laser;   // drawn at both edges while flag 0x4 is set
    int frameCounter;  // blink timing
    
    /**
     * When this equals 1, move clears flag 0x40 and the blinking ends.
     */
    static byte ghostHitsLeft = 0;

    /**
     * Starts at pixel (120, 266) on level 2, with width converted to 8.8 from Game.widths.
     */
    Player2() {
        this.x = 120 << 8;
        this.y = 266 << 8;
        this.offsetY = 0;
        this.level = 2;
        this.width = Game.widths[this.level] << 8;
        this.thruster = new Actor((byte)1, 0, 0, new int[]{0, 0, 1}, (byte)49);
        this.laser = new Actor((byte)1, 0, 0, new int[]{0, 0, 1}, (byte)50);
        this.frameCounter = 0;
    }

    final void setFlag(final int flag) {
        if ((flag & this.flags) != 0x0) {
            return;
        }
        this.flags |= flag;
    }

    /**
     * The bottom is 10 pixels below y, the same height as the strip that createStrip makes.
     */
    public final int getBottom() {
        return this.y + 10 * 256;
    }

    /**
     * width is refreshed only in move, so after a level change the edges are stale until move
     * runs.
     */
    public final int getLeft() {
        return this.x - this.width / 2;
    }

    public final int getRight() {
        return this.x + this.width / 2;
    }

    /**
     * The level stays within 0..4 so it always indexes Game.widths.
     */
    final void incrementLevel() {
        if (this.level < 4) {
            ++this.level;
        }
    }

    final void decrementLevel() {
        if (this.level > 0) {
            --this.level;
        }
    }

    final void draw(final Graphics graphics, final boolean atTop) {
        // Blinking repeats every 104 frames: 0-11 flicker, hidden when counter%6 < 3; 12-51
        // hidden; 52-63 flicker; 64-103 shown. For example, a counter of 30 gives 30 < 52, so
        // nothing is drawn. The counter only advances in game state 14.
        if ((this.flags & 0x40) != 0x0) {
            if (Assets.gameState == 14) {
                ++this.frameCounter;
            }
            if (this.frameCounter % 104 < 12) {
                if (this.frameCounter % 6 < 3) {
                    return;
                }
            }
            else if (this.frameCounter % 104 < 52) {
                return;
            }
            else if (this.frameCounter % 104 < 64 && this.frameCounter % 6 < 3) {
                return;
            }
        }
        int recoilOffset = 0;
        // A shot this frame selects palette 1 and starts the recoil. Later frames keep adding
        // recoilStep while recoil is nonzero.
        if (this.wasFiring) {
            Game.sprites[48].setPalette(1);
            this.wasFiring = false;
            this.recoil += this.recoilStep;
            recoilOffset = this.recoil << 8;
        }
        else {
            Game.sprites[48].setPalette(0);
            if (this.recoil != 0) {
                this.recoil += this.recoilStep;
                recoilOffset = this.recoil << 8;
            }
        }
        int y = 0;
        int flipFlags = 0;
        // At the top the sprite is drawn 10 pixels lower and flipped vertically (flip flag 2). The
        // base row is 34 pixels here and 266 at the bottom. In game state 17, y is left as it is.
        if (atTop) {
            y = 10;
            flipFlags = 2;
            this.y = 34 * 256 + this.offsetY - recoilOffset;
        }
        else if (Assets.gameState != 17) {
            this.y = 266 * 256 + this.offsetY - recoilOffset;
        }
        RenderContext.graphics = graphics;
        final int left = (this.x >> 8) - Game.widths[this.level] / 2;
        final int right = (this.x >> 8) + Game.widths[this.level] / 2;
        final int top = this.y >> 8;
        // Flag 0x2 overrides the palette chosen above.
        if ((this.flags & 0x2) != 0x0) {
            Game.sprites[48].setPalette(2);
        }
        Game.sprites[48].drawFrame(this.level, this.x >> 8, (this.y >> 8) + y, flipFlags);
        // The thruster shares the player's vertical flip and sits 9 pixels inside the trailing
        // edge. The flip bit is removed after drawing so the Actor's own flags are left as they
        // were.
        if (this.velocityX != 0) {
            this.thruster.flags |= flipFlags;
            if (this.velocityX > 0) {
                this.thruster.setAnimation((byte)1);
                this.thruster.setPosition(left + 9 << 8, top + 6 << 8);
            }
            else if (this.velocityX < 0) {
                this.thruster.setAnimation((byte)0);
                this.thruster.setPosition(right - 9 << 8, top + 6 << 8);
            }
            this.thruster.advanceFrame();
            this.thruster.draw(graphics);
            this.thruster.flags &= ~flipFlags;
        }
        // The laser is drawn at both edges. The right copy is mirrored by setting flag 0x1 only
        // for that draw.
        if ((this.flags & 0x4) != 0x0) {
            this.laser.advanceFrame();
            this.laser.setPosition(left << 8, top << 8);
            this.laser.draw(graphics);
            this.laser.setPosition(right << 8, top << 8);
            this.laser.flags |= 0x1;
            this.laser.draw(graphics);
            this.laser.flags &= ~0x1;
        }
    }

    /**
     * Builds a 10-pixel-high image as wide as the current level and fills it with 0xFF00FF.
     */
    final void createStrip() {
        final int stripWidth = Game.widths[this.level];
        final Image image = Image.createImage(stripWidth, 10);
        final Graphics graphics = image.getGraphics();
        graphics.setColor(0xFF00FF);
        graphics.fillRect(0, 0, stripWidth, 10);
    }

    final void updateEffects() {
        if ((this.flags & 0x4) != 0x0) {
            Game.fireLaser();
        }
        if ((this.flags & 0x8) != 0x0) {
            // This return also skips the shield step below, not just the object updates.
            if ((this.flags & 0x2) != 0x0 && Game.delayCounter > 0) {
                return;
            }
            for (int i = 0; i < Game.objectCount; ++i) {
                Game.objects[i].update();
            }
        }
        if ((this.flags & 0x10) != 0x0) {
            Game.applyShield();
        }
    }

    /**
     * Speeds are 8.8 pixels per frame. Starting from rest or reversing gives 2 px (512), and each
     * further call adds 1024 up to 3072. Example: 512 → 1536 → 2560 → 3072.
     */
    final void adjustSpeed(final boolean right) {
        if (right) {
            if (this.velocityX > 3072) {
                this.velocityX = 3072;
            }
            else if (this.velocityX <= 0) {
                this.velocityX = 512;
            }
            else {
                this.velocityX = Math.min(this.velocityX + 1024, 3072);
            }
        }
        else if (this.velocityX < -3072) {
            this.velocityX = -3072;
        }
        else if (this.velocityX >= 0) {
            this.velocityX = -512;
        }
        else {
            this.velocityX = Math.max(this.velocityX - 1024, -3072);
        }
    }

    final void move() {
        this.width = Game.widths[this.level] << 8;
        this.x += this.velocityX;
        // Edge clamp with a width of 40 px (10240): if x is 30 px (7680), the left edge 2560 is
        // below 4096, so x becomes 5120 + 4096 = 9216, which is 36 px, and the speed drops to 0.
        if (this.x - (this.width >> 1) < 16 << 8) {
            this.x = (this.width >> 1) + (16 << 8);
            this.velocityX = 0;
        }
        if (this.x + (this.width >> 1) > 225 << 8) {
            this.x = (225 << 8) - (this.width >> 1);
            this.velocityX = 0;
        }
        // If neither key mask 0x404 nor 0x1008 is held, the speed is zeroed, so movement stops as
        // soon as input ends.
        if ((Game.keys & 0x404) == 0x0 && (Game.keys & 0x1008) == 0x0 && this.velocityX != 0) {
            this.velocityX = 0;
        }
        if (ghostHitsLeft == 1) {
            this.flags &= ~0x40;
        }
        // Adds whole pixels in either direction. A move that was clamped adds 0 because the speed
        // has already been zeroed.
        Game.distance += Math.abs(this.velocityX >> 8);
    }
}

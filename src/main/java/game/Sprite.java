/*
 * Holds a display item and draws it in the MIDP Graphics routine that its kind selects: sheet
 * frames built from modules, or one of many custom routines such as the cue, power bar, labels,
 * panels and aim guide. Sprites live in three static singly linked layer lists kept sorted by
 * depth; drawAll walks them in layer order, so lower layers and smaller depths are painted first.
 * Calling drawAll with a null Graphics only advances animation state, and a call with a real
 * Graphics then paints. Hidden sprites are painted only in the overlay pass, and only when the
 * canvas is dirty or the sprite has been flagged as drawn. Many custom kinds reuse frame,
 * animation, nextAnimation and looping as their own parameters such as width, height, colour or
 * mode.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Sprite {

    /**
     * Sort key inside the layer list: smaller depths sit nearer the head and are painted first.
     * Changing it while linked needs setDepth so the list is relinked.
     */
    int depth;
    /**
     * Index into layerLists, 0 to 2. removeFromLayer searches all three lists and does not read
     * this field.
     */
    int layer;
    SpriteSheet definition;
    /**
     * Selects the draw routine in drawByKind. load sets it from the sheet index, and any value
     * without a case of its own draws sheet frames through drawChildren.
     */
    int kind;
    int posX;
    int posY;
    Image image;
    /**
     * Ticks since the current frame started; advanceFrame compares it with frameDuration.
     */
    byte frameTimer;
    int animation;
    /**
     * Animation queued to start on the next advanceFrame; -1 means nothing is queued.
     */
    int nextAnimation = -1;
    short frame;
    /**
     * Bit 0 mirrors the sprite horizontally and bit 1 vertically in drawChildren.
     */
    byte flags;
    byte frameDuration = 1;
    /**
     * For sheet animations, whether playback wraps to frame 0 or holds the last frame. Custom
     * kinds read it as a mode switch, for example the blinking in drawArrows or the full-width
     * band in drawHighlight.
     */
    boolean looping = true;
    /**
     * Hidden sprites are skipped by the normal pass and painted only by the overlay pass.
     */
    boolean hidden;
    /**
     * Requests one overlay repaint of a hidden sprite even when the canvas is not dirty; drawAll
     * clears it once that paint is done.
     */
    boolean drawn;
    static int[][] frameTables = new int[13][];
    /**
     * Gradient colour tables for the cue, selected by GameCanvas2.activeSide in drawCue.
     */
    static int[][] paletteTables = new int[13][];
    /**
     * Colour table used for the two shadow strokes drawn under the cue.
     */
    static int[] colorPair = {178, 0};
    static int fullAlpha = 255;
    public int fontIndex;
    public boolean highlighted;
    /**
     * Set by updateAimGuide: true when the last guide hit was of type SIDE or END, and false when
     * it was a ball.
     */
    public static boolean wasHit;
    private Sprite next;
    /**
     * Top of the band painted by the previous drawHeader call, so the next call can repaint the
     * title over it.
     */
    static int lastY;
    /**
     * Heads of the three depth-sorted layer lists, drawn in index order.
     */
    static Sprite[] layerLists;

    static {
        layerLists = new Sprite[3];
    }

    Sprite() {
    }

    /**
     * Loads the sheet and image and releases both ids once the definition and image are fetched.
     */
    Sprite(int sheetId, int imageId) {
        this.load(sheetId, imageId, -1, true);
    }

    /**
     * Passes only the first four arguments on to load.
     */
    Sprite(int sheetId, int imageId, int extraId, int variant, boolean release, int option) {
        this.load(sheetId, imageId, extraId, release);
    }

    // -99 leaves the matching field unchanged
    final void reset(int newKind, int x, int y, int newFrame, int newAnimation, int pendingAnimation, int newDepth, int newLayer, boolean isHidden) {
        if (newKind != -99) {
            this.kind = (short) newKind;
        }

        this.posX = x;
        this.posY = y;
        if (newFrame != -99) {
            this.frame = (short) newFrame;
        }

        if (newAnimation != -99) {
            this.animation = newAnimation;
        }

        if (pendingAnimation != -99) {
            this.nextAnimation = pendingAnimation;
        }

        if (newDepth != -99) {
            this.depth = newDepth;
        }

        if (newLayer != -99) {
            this.layer = newLayer;
        }

        this.hidden = isHidden;
        this.fontIndex = 0;
        this.highlighted = false;
    }

    /**
     * Retains each id that is not -1 and flushes preloading. It then resolves the shared
     * SpriteSheet for the sheet bytes, which also sets kind. With release set, the ids are
     * released in reverse order and preloading is flushed again; without it they stay retained.
     */
    private void load(int sheetId, int imageId, int extraId, boolean release) {
        if (sheetId != -1) {
            GameCanvas2.retain(sheetId);
        }

        if (imageId != -1) {
            GameCanvas2.retain(imageId);
        }

        if (extraId != -1) {
            GameCanvas2.retain(extraId);
        }

        GameCanvas2.preload(-1);
        this.definition = SpriteSheet.getOrLoad(GameCanvas2.getBytes(sheetId));
        this.kind = this.definition.index;
        if (imageId != -1) {
            this.image = GameCanvas2.getImage(imageId);
        }

        if (release) {
            if (extraId != -1) {
                GameCanvas2.release(extraId);
            }

            if (imageId != -1) {
                GameCanvas2.release(imageId);
            }

            if (sheetId != -1) {
                GameCanvas2.release(sheetId);
            }

            GameCanvas2.preload(-1);
        }
    }

    /**
     * The timer is incremented before anything else. A queued animation replaces the current one
     * at once, starting at frame 0 with the timer cleared. Otherwise the frame steps when the
     * timer reaches frameDuration. For example, in a 3-frame animation on frame 2, the step gives
     * 3, which wraps to 0 when looping or falls back to 2 when not. The next duration is then read
     * for the new frame.
     */
    private void advanceFrame() {
        ++this.frameTimer;
        if (this.nextAnimation != -1) {
            this.animation = this.nextAnimation;
            this.frame = 0;
            this.frameTimer = 0;
            this.nextAnimation = -1;
        } else if (this.frameTimer >= this.frameDuration) {
            this.frameTimer = 0;
            ++this.frame;
            // records[animation][0] holds the animation's frame count; the mask reads it as
            // unsigned.
            if (this.frame >= (SpriteSheet.cache[this.definition.index].records[this.animation][0] & 255)) {
                if (this.looping) {
                    this.frame = 0;
                } else {
                    --this.frame;
                }
            }

        }
        // records[animation][1 + frame] gives the sheet frame id, and sizes[id * 2] holds its
        // duration, of which only the low 7 bits are kept.
        this.frameDuration = (byte) (SpriteSheet.cache[this.definition.index].sizes[(SpriteSheet.cache[this.definition.index].records[this.animation][1 + this.frame] & 255) << 1] & 127);
    }

    /**
     * Starts the animation from its first frame, drops any queued animation and turns looping back
     * on.
     */
    final void setAnimation(int id) {
        this.animation = (short) id;
        this.frame = 0;
        this.frameTimer = 0;
        this.nextAnimation = -1;
        this.looping = true;
    }

    /**
     * The short cast wraps coordinates outside -32768..32767.
     */
    final void setPosition(int x, int y) {
        this.posX = (short) x;
        this.posY = (short) y;
    }

    /**
     * Checks only the list named by the layer field.
     */
    final boolean isInList() {
        return isInLayer(this, this.layer);
    }

    /**
     * Does nothing if the sprite is already in that list.
     */
    final void addToList() {
        insertIntoLayer(this, this.layer);
    }

    /**
     * Returns the layer it was unlinked from, or -1 when it was in no list.
     */
    final int removeFromList() {
        return removeFromLayer(this);
    }

    /**
     * Only the low 8 bits of mask are used; set ORs them in and clear masks them out.
     */
    final void setFlag(boolean set, int mask) {
        byte bits = (byte) (mask & 255);
        if (set) {
            this.flags = (byte) (this.flags | bits);
        } else {
            this.flags = (byte) (this.flags & ~bits);
        }

    }

    /**
     * Unlinks before changing depth and relinks after, so the sprite moves to its sorted position;
     * assigning depth in place would leave the list out of order.
     */
    final void setDepth(int newDepth) {
        this.removeFromList();
        this.depth = newDepth;
        this.addToList();
    }

    final void setDepthAndLayer(int newDepth, int newLayer) {
        this.removeFromList();
        this.depth = newDepth;
        this.layer = newLayer;
        this.addToList();
    }

    /**
     * True when frame equals the animation's frame count minus one.
     */
    final boolean isLastFrame() {
        return this.frame == (SpriteSheet.cache[this.definition.index].records[this.animation][0] & 255) - 1;
    }

    /**
     * Kind 61. In looping mode it draws a thick ring from four overlapping arcs with the frame
     * number centred inside. The ring's alpha falls by 16 each frame over a 16-frame cycle, from
     * 255 down to 15. Under the chapter 4 overlap condition the alpha is fixed at 128 and drawn is
     * cleared. Otherwise it draws the image listed in frameImageIds for this frame.
     */
    private void drawFrame(int x, int y, Graphics graphics) {
        int stageType = GameState.current.stageTypes[GameState.current.stageIndex];
        // The 20-pixel clip only affects the image branch, because the ring branch widens the clip
        // to the full 240x320 screen.
        graphics.setClip(x, y, 20, 20);
        if (this.looping) {
            // Setting drawn here makes the next overlay pass repaint the fading ring.
            this.drawn = true;
            int alpha = 255 - (GameCanvas2.frameCount & 15) * 16;
            if (GameCanvas2.chapter == 4 && GameCanvas2.ballsOverlap() && stageType != 9) {
                alpha = 128;
                this.drawn = false;
            }

            // Drawn has already been updated when this returns, so the overlay state still changes
            // while a curve is active.
            if (ScreenManager.curve != null) {
                return;
            }

            int color = GameCanvas2.scaleColor(16711680, alpha);
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(color);
            graphics.drawArc(x - 1, y - 1, 21, 21, 0, 360);
            graphics.drawArc(x - 1, y, 21, 19, 0, 360);
            graphics.drawArc(x, y - 1, 19, 21, 0, 360);
            graphics.drawArc(x, y, 19, 19, 0, 360);
            GameCanvas2.drawCentered(graphics, Integer.toString(this.frame), x + 10 - 1, y + 5, 0);
        } else {
            graphics.drawImage(GameCanvas2.getImage(GameCanvas2.frameImageIds[this.frame]), x, y, 20);
        }

    }

    /**
     * Kind 78: fills bands 92 pixels high at the top and 93 at the bottom of the 320-pixel screen,
     * leaving rows 92 to 226 open.
     */
    private static void drawBackground(Graphics graphics) {
        graphics.setColor(0);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 240, 92);
        graphics.fillRect(0, 227, 240, 93);
    }

    /**
     * Kind 77, with tick taken from GameCanvas2.bubbleTick, which drawAll increments on every
     * paint.
     */
    private void drawBubble(int tick, int x, int y, Graphics graphics) {
        graphics.setColor(16777215);
        graphics.setClip(0, 0, 240, 320);
        if (this.animation == 0) {
            // The cases fall through, so larger ticks add bigger circles: tick 0 draws only the
            // smallest circle, tick 1 the two small ones, and ticks 2 and 3 all three. Any other
            // tick draws nothing.
            switch (tick) {
                case 2:
                case 3:
                    graphics.fillArc(x - 50, y - 10, 55, 40, 0, 360);
                case 1:
                    graphics.fillArc(x - 5, y + 25, 10, 8, 0, 360);
                case 0:
                    graphics.fillArc(x + 10, y + 30, 5, 4, 0, 360);
                default:
                    return;
            }
        } else if (this.animation == 1) {
            graphics.setColor(16777215);
            graphics.fillArc(x - 50, y - 10, 55, 40, 0, 360);
            graphics.fillArc(x - 5, y + 25, 10, 8, 0, 360);
            graphics.fillArc(x + 10, y + 30, 5, 4, 0, 360);
            graphics.setColor(0);

            // Draws tick % 3 + 1 dots, 8 pixels apart; for example, tick 7 gives 2 dots at x-31
            // and x-23.
            for (int dot = 0; dot <= tick % 3; ++dot) {
                graphics.fillArc(x - 31 + dot * 8, y + 10, 4, 4, 0, 360);
            }
        } else if (this.animation == 2) {
            graphics.setColor(16777215);
            graphics.fillArc(x - 50, y - 10, 55, 40, 0, 360);
            graphics.fillArc(x - 5, y + 25, 10, 8, 0, 360);
            graphics.fillArc(x + 10, y + 30, 5, 4, 0, 360);
            graphics.setColor(16777215);
            graphics.drawImage(GameCanvas2.getImage(45), x - 30, y - 5, 20);
        }

    }

    /**
     * Kind 27, where level equals power * 207 >> 14, from 0 up to 207 at full power. The clip
     * starts 207 - level below y and is level + 10 tall, so the image is revealed from the bottom
     * up. For example, level 103 clips from y+104 with a height of 113.
     */
    private static void drawBar(int level, int x, int y, Graphics graphics) {

        int hiddenHeight = 207 - level;
        graphics.setClip(x, y + hiddenHeight, 11, 207 - hiddenHeight + 10);
        graphics.drawImage(GameCanvas2.getImage(149), x, y, 20);

    }

    /**
     * Kind 24, where angle comes from fixedAtan2 of the aim direction. The sector picks one-pixel
     * offsets for one or two colour strokes and two shadow strokes, which are stacked around the
     * centre stroke to thicken the line. The cue runs 178 units from (x, y) along angle + 128.
     */
    private static void drawCue(int angle, int x, int y, Graphics graphics) {
        int dx1 = 0;
        int dy1 = 0;
        int dx2 = 0;
        int dy2 = 0;
        int spareX1 = 0;
        int spareY1 = 0;
        int spareX2 = 0;
        int spareY2 = 0;
        int doubled = 0;
        int shadowX1;
        int shadowY1;
        int shadowX2;
        int shadowY2;
        // stroke offsets depend on which sector the angle falls in
        if (angle >= 10 && angle <= 245) {
            if (angle < 52) {
                doubled = 1;
                dx1 = 1;
                dy1 = 1;
                dx2 = 1;
                shadowX1 = 0;
                shadowY1 = -1;
                shadowX2 = 2;
                shadowY2 = 1;
            } else if (angle < 74) {
                dx1 = 1;
                shadowX1 = -1;
                shadowY1 = 0;
                shadowX2 = 2;
                shadowY2 = 0;
            } else if (angle < 117) {
                doubled = 1;
                dx1 = 1;
                dy1 = -1;
                dy2 = -1;
                shadowX1 = -1;
                shadowY1 = 0;
                shadowX2 = 1;
                shadowY2 = -2;
            } else if (angle < 138) {
                dy1 = -1;
                shadowX1 = 0;
                shadowY1 = 1;
                shadowX2 = 0;
                shadowY2 = -2;
            } else if (angle < 181) {
                doubled = 1;
                dx1 = -1;
                dy1 = -1;
                dx2 = -1;
                shadowX1 = 0;
                shadowY1 = 1;
                shadowX2 = -2;
                shadowY2 = -1;
            } else if (angle < 202) {
                dx1 = -1;
                shadowX1 = 1;
                shadowY1 = 0;
                shadowX2 = -2;
                shadowY2 = 0;
            } else {
                doubled = 1;
                dx1 = -1;
                dy1 = 1;
                dy2 = 1;
                shadowX1 = 1;
                shadowY1 = 0;
                shadowX2 = -1;
                shadowY2 = 2;
            }
        } else {
            dy1 = 1;
            shadowX1 = 0;
            shadowY1 = -1;
            shadowX2 = 0;
            shadowY2 = 2;
        }

        int side = 0;
        // Side 0 covers angles outside 0..128, and it subtracts the offsets instead of adding
        // them. Sides 1 and 2 draw the same way.
        if (angle > 0 && angle < 128) {
            side = 1;
        } else if (angle == 0 || angle == 128) {
            side = 2;
        }

        int rotated = angle + 128;
        // fixedCos and fixedSin return values scaled by 16384, so multiplying by 178 and shifting
        // right by 14 gives a pixel length of 178.
        int endX = x + (GameCanvas2.fixedCos(rotated) * 178 >> 14);
        int endY = y - (GameCanvas2.fixedSin(rotated) * 178 >> 14);
        graphics.setClip(0, 0, 240, 320);
        if (side == 1) {
            // Shadow strokes are drawn first, then the coloured strokes, and the centre line last
            // so it sits on top.
            GameCanvas2.drawGradientLine(graphics, x + shadowX1, y + shadowY1, endX + shadowX1, endY + shadowY1, colorPair, true);
            GameCanvas2.drawGradientLine(graphics, x + shadowX2, y + shadowY2, endX + shadowX2, endY + shadowY2, colorPair, true);
            GameCanvas2.drawGradientLine(graphics, x + dx1, y + dy1, endX + dx1, endY + dy1, paletteTables[GameCanvas2.activeSide], true);
            if (doubled != 0) {
                GameCanvas2.drawGradientLine(graphics, x + dx2, y + dy2, endX + dx2, endY + dy2, paletteTables[GameCanvas2.activeSide], true);
            }

            GameCanvas2.drawGradientLine(graphics, x, y, endX, endY, paletteTables[GameCanvas2.activeSide], true);
        } else if (side == 2) {
            GameCanvas2.drawGradientLine(graphics, x + shadowX1, y + shadowY1, endX + shadowX1, endY + shadowY1, colorPair, true);
            GameCanvas2.drawGradientLine(graphics, x + shadowX2, y + shadowY2, endX + shadowX2, endY + shadowY2, colorPair, true);
            GameCanvas2.drawGradientLine(graphics, x + dx1, y + dy1, endX + dx1, endY + dy1, paletteTables[GameCanvas2.activeSide], true);
            if (doubled != 0) {
                GameCanvas2.drawGradientLine(graphics, x + dx2, y + dy2, endX + dx2, endY + dy2, paletteTables[GameCanvas2.activeSide], true);
            }

            GameCanvas2.drawGradientLine(graphics, x, y, endX, endY, paletteTables[GameCanvas2.activeSide], true);
        } else {
            GameCanvas2.drawGradientLine(graphics, x - shadowX1, y - shadowY1, endX - shadowX1, endY - shadowY1, colorPair, true);
            GameCanvas2.drawGradientLine(graphics, x - shadowX2, y - shadowY2, endX - shadowX2, endY - shadowY2, colorPair, true);
            GameCanvas2.drawGradientLine(graphics, x - dx1, y - dy1, endX - dx1, endY - dy1, paletteTables[GameCanvas2.activeSide], true);
            if (doubled != 0) {
                GameCanvas2.drawGradientLine(graphics, x - dx2, y - dy2, endX - dx2, endY - dy2, paletteTables[GameCanvas2.activeSide], true);
            }

            GameCanvas2.drawGradientLine(graphics, x, y, endX, endY, paletteTables[GameCanvas2.activeSide], true);
        }

    }

    /**
     * Kind 39: animation indexes GameCanvas2.messages and frame is passed through to the text
     * routines. nextAnimation 1 selects token drawing, with an optional highlight box behind it.
     * Font 1 forces a line height of 22. The font index goes back to 0 after drawing, and metrics
     * are reset even when there is no text.
     */
    private void drawLabel(int x, int y, Graphics graphics) {
        String text = "";
        if (GameCanvas2.messages[this.animation] != null && GameCanvas2.messages[this.animation].length() > 0) {
            GameCanvas2.setFontIndex(this.fontIndex);
            if (this.fontIndex == 1) {
                GameCanvas2.lineHeight = 22;
            }

            text = text + GameCanvas2.messages[this.animation];
            if (nextAnimation == 1) {
                if (highlighted) {
                    // The box is text height minus 6 by the widest line, padded by 4 pixels on
                    // every side and centred on x.
                    int height = GameCanvas2.countLines(text) * GameCanvas2.lineHeight - 6;
                    int width = GameCanvas2.maxLineWidth(text);
                    graphics.setClip(0, 0, 240, 320);
                    graphics.setColor(16711680);
                    graphics.fillRect(x - width / 2 - 4, y - 4, width + 8, height + 8);
                }

                GameCanvas2.drawTokens(graphics, text, x, y, this.frame);
            } else {
                GameCanvas2.drawText(graphics, text, x, y, this.frame);
            }

            GameCanvas2.setFontIndex(0);
        }

        GameCanvas2.resetMetrics();
    }

    /**
     * Kind 79: passes the message for this animation index, frame and nextAnimation to drawLines,
     * but only when the message is not empty.
     */
    private void drawTextPanel(int x, int y, Graphics graphics) {

        if (GameCanvas2.messages[this.animation] != null && GameCanvas2.messages[this.animation].length() > 0) {
            GameCanvas2.drawLines(graphics, GameCanvas2.messages[this.animation], x, y, this.frame, nextAnimation, 3);
        }

    }

    private static void drawPlayerPanel(int x, int y, Graphics graphics) {
        graphics.setClip(0, 0, 240, 320);
        GameCanvas2.drawPlayerPanel(graphics, x, y);
    }

    /**
     * Kinds 60 and 200 use frame as the width and animation as the height, both for the clip and
     * for the panel.
     */
    private void drawPanel(int x, int y, Graphics graphics) {
        graphics.setClip(x, y, this.frame, this.animation);
        // Panel styles 0 and 1025 use ScreenManager's frame painter, and every other style uses
        // GameCanvas2.drawPanel.
        if (GameCanvas2.panelStyle != 0 && GameCanvas2.panelStyle != 1025) {
            GameCanvas2.drawPanel(graphics, x, y, this.frame, this.animation, 10066380, -1358954496);
        } else {
            ScreenManager.paintFrame(graphics, x, y, this.frame, this.animation);
        }
    }

    /**
     * Kind 55: looping draws a band across the full 240-pixel width, but the clip still limits it
     * to this sprite's frame-by-animation rectangle.
     */
    private void drawHighlight(int x, int y, Graphics graphics) {
        graphics.setClip(x, y, this.frame, this.animation);
        if (this.looping) {
            GameCanvas2.drawPanel(graphics, 0, y, 240, this.animation, 10066380, -1358954496);
        } else {
            GameCanvas2.drawFrame(graphics, x, y, this.frame, this.animation, -1342177281);
        }
    }

    /**
     * Kind 81: nextAnimation is the fill colour of a 20x10 box. The clip is 21x11 because drawRect
     * covers one pixel more than its width and height.
     */
    private void drawSlider(Graphics graphics) {
        graphics.setClip(this.posX, this.posY - 1, 21, 11);
        graphics.setColor(this.nextAnimation);
        graphics.fillRect(this.posX, this.posY - 1, 20, 10);
        graphics.setColor(3355545);
        graphics.drawRect(this.posX, this.posY - 1, 20, 10);
        // When frame is 1 the tick marks alternate colour on every frame; otherwise they keep the
        // outline colour set just above.
        if (this.frame == 1) {
            graphics.setColor((GameCanvas2.frameCount & 1) != 0 ? 3355545 : 16711680);
        }
        drawTicks(graphics, this.posX, this.posY - 1);
        // Looping adds a small white shape at the centre of the box.
        if (this.looping) {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16777215);
            graphics.fillRect(this.posX + 4, this.posY + 4, 7, 4);
            graphics.drawArc(this.posX + 5, this.posY + 1, 4, 3, 0, 360);
        }

    }

    /**
     * Draws two small 3-column triangles, 5 pixels tall at the tip: one 30 pixels left of the box
     * pointing left, and one 30 pixels right of its 20-pixel width pointing right. Each is clipped
     * to its own 3x5 area, and both use the current colour.
     */
    private static void drawTicks(Graphics graphics, int x, int y) {
        graphics.setClip(x - 30 - 2, y + 5 - 2, 3, 5);
        graphics.drawLine(x - 30, y + 5 - 2, x - 30, y + 5 + 2);
        graphics.drawLine(x - 30 - 1, y + 5 - 1, x - 30 - 1, y + 5 + 1);
        graphics.drawLine(x - 30 - 2, y + 5, x - 30 - 2, y + 5);
        graphics.setClip(x + 20 + 30, y + 5 - 2, 3, 5);
        graphics.drawLine(x + 20 + 30, y + 5 - 2, x + 20 + 30, y + 5 + 2);
        graphics.drawLine(x + 20 + 31, y + 5 - 1, x + 20 + 31, y + 5 + 1);
        graphics.drawLine(x + 20 + 32, y + 5, x + 20 + 32, y + 5);
    }

    /**
     * Kind 83: runs only while the guide is enabled. It resets Actor state and calls aimOrStrike
     * with true on the cue ball's target before computing and drawing the guide, and looping
     * decides whether the guide is actually painted.
     */
    private void drawAimGuide(Graphics graphics) {
        if (GameCanvas2.aimGuideOn) {
            Actor.resetState();
            GameCanvas2.aimOrStrike(GameCanvas2.cueBall.target, true);
            this.animation = 1;
            updateAimGuide(graphics, looping);
        }

    }

    /**
     * With redrawFlag 1, the title is first repainted over the band left by the previous call at
     * lastY. The new band then starts after the left panel. The band is 20 pixels tall and starts
     * 6 pixels above posY, with lines along its top and bottom rows. Its top is saved for the next
     * call.
     */
    final void drawHeader(Graphics graphics, int fillColor, int lineColor) {
        int left = 0;
        if (ScreenManager.redrawFlag == 1) {
            left = ScreenManager.leftPanelWidth + 4;
            graphics.setClip(left, lastY, 240, 20);
            ScreenManager.paintTitle(graphics);
        }

        int top = this.posY - 6;
        graphics.setClip(0, top, 240, 20);
        graphics.setColor(fillColor);
        ScreenManager.fillBand(graphics, left, top, 240, 20, -1355799189);
        graphics.setColor(lineColor);
        graphics.drawLine(left, top, 240, top);
        graphics.drawLine(left, top + 20 - 1, 240, top + 20 - 1);
        lastY = top;
    }

    private void drawArrows(Graphics graphics) {
        if (this.looping) {
            graphics.setColor((GameCanvas2.frameCount & 4) != 0 ? 3355545 : 16711680);
        } else {
            graphics.setColor(3355545);
        }

        drawTicks(graphics, this.posX - 10, this.posY - 1);
    }

    final void drawChildren(int frameIndex, int x, int y, Graphics graphics) {
        // sizes[frameIndex * 2 + 1] holds the number of parts in the frame; each part is 4 bytes:
        // x offset, y offset, module index and flip flags.
        int count = SpriteSheet.cache[this.definition.index].sizes[(frameIndex << 1) + 1] & 255;

        for (int part = 0; part < count; ++part) {
            byte offsetX = SpriteSheet.cache[this.definition.index].frames[frameIndex][(part << 2) + 0];
            byte offsetY = SpriteSheet.cache[this.definition.index].frames[frameIndex][(part << 2) + 1];
            int module = SpriteSheet.cache[this.definition.index].frames[frameIndex][(part << 2) + 2] & 255;
            byte partFlags = SpriteSheet.cache[this.definition.index].frames[frameIndex][(part << 2) + 3];
            int transform = 0;
            int drawX;
            // bit 0 mirrors horizontally, bit 1 vertically
            if ((this.flags & 1) != 0) {
                // modules[module * 3 + 1] and modules[module * 3 + 2] hold the module's width and
                // height.
                drawX = x - offsetX - (SpriteSheet.cache[this.definition.index].modules[module * 3 + 1] & 255);
                if ((partFlags & 1) == 0) {
                    transform = 1;
                }
            } else {
                drawX = x + offsetX;
                if ((partFlags & 1) != 0) {
                    transform = 1;
                }
            }

            int drawY;
            if ((this.flags & 2) != 0) {
                drawY = y - offsetY - (SpriteSheet.cache[this.definition.index].modules[module * 3 + 2] & 255);
                if ((partFlags & 2) == 0) {
                    transform |= 2;
                }
            } else {
                drawY = y + offsetY;
                if ((partFlags & 2) != 0) {
                    transform |= 2;
                }
            }

            // Draws the module with the combined transform, whose bit 0 is a horizontal flip and
            // bit 1 a vertical flip.
            definition.drawModule(this, module, drawX, drawY, transform, graphics);
        }

    }

    /**
     * Value comes from drawAll: the cue angle, the bar level, the bubble tick or, for sheet
     * sprites, the current sheet frame id.
     */
    private void drawByKind(int value, Graphics graphics) {
        switch (this.kind) {
            case -1:
                return;
            case 16:
                return;
            case 24:
                drawCue(value, this.posX, this.posY, graphics);
                return;
            case 27:
                drawBar(value, this.posX, this.posY, graphics);
                return;
            case 39:
                this.drawLabel(this.posX, this.posY, graphics);
                return;
            case 41:
                this.drawHeader(graphics, 4473958, 10066380);
                return;
            case 43:
                drawPlayerPanel(this.posX, this.posY, graphics);
                return;
            case 55:
                this.drawHighlight(this.posX, this.posY, graphics);
                return;
            case 60:
                this.drawPanel(this.posX, this.posY, graphics);
                return;
            case 61:
                this.drawFrame(this.posX, this.posY, graphics);
                return;
            case 77:
                this.drawBubble(value, this.posX, this.posY, graphics);
                return;
            case 78:
                drawBackground(graphics);
                return;
            case 79:
                this.drawTextPanel(this.posX, this.posY, graphics);
                return;
            case 81:
                this.drawSlider(graphics);
                return;
            case 82:
                // mask everything around the view rectangle
                graphics.setClip(GameCanvas2.viewRect[0], GameCanvas2.viewRect[1] - 16, GameCanvas2.viewRect[2], 17);
                graphics.drawImage(GameCanvas2.getImage(41), 0, 0, 20);
                graphics.setClip(GameCanvas2.viewRect[0], GameCanvas2.viewRect[1] + GameCanvas2.viewRect[3], GameCanvas2.viewRect[2], 16);
                graphics.drawImage(GameCanvas2.getImage(41), 0, 0, 20);
                graphics.setClip(0, GameCanvas2.viewRect[1] - 16, GameCanvas2.viewRect[0], GameCanvas2.viewRect[3] + 32);
                graphics.drawImage(GameCanvas2.getImage(41), 0, 0, 20);
                if (!ScreenManager.rightPanelVisible) {
                    graphics.setClip(GameCanvas2.viewRect[0] + GameCanvas2.viewRect[2], GameCanvas2.viewRect[1] - 16, 240 - GameCanvas2.viewRect[0] - GameCanvas2.viewRect[2], GameCanvas2.viewRect[3] + 32);
                    graphics.drawImage(GameCanvas2.getImage(41), 0, 0, 20);
                    return;
                }
                break;
            case 83:
                this.drawAimGuide(graphics);
                return;
            case 89:
                GameCanvas2.drawCounter(graphics, this.frame);
                return;
            case 90:
                this.drawArrows(graphics);
                return;
            case 200:
                this.drawSprite(this.posX, this.posY, graphics);
                return;
            case 1024:
                ScreenManager.paintPotted(graphics);
                return;
            case 1025:
                ScreenManager.paintDialog(graphics);
                return;
            case 1026:
                ScreenManager.paintStatusBar(graphics);
                return;
            case 1030:
                ScreenManager.paintOverlay(graphics);
                return;
            default:
                this.drawChildren(value, this.posX, this.posY, graphics);
        }

    }

    /**
     * Linear scan of one list; a null sprite is never in a list.
     */
    private static boolean isInLayer(Sprite sprite, int layerIndex) {
        if (sprite == null) {
            return false;
        } else {
            for (Sprite current = layerLists[layerIndex]; current != null; current = current.next) {
                if (sprite == current) {
                    return true;
                }
            }

            return false;
        }
    }

    // keeps each layer list sorted by ascending depth
    private static void insertIntoLayer(Sprite sprite, int layerIndex) {
        if (sprite != null) {
            for (Sprite current = layerLists[layerIndex]; current != null; current = current.next)
                if (sprite == current)
                    return;
            if (sprite.hidden) {
                sprite.drawn = true;
            }
            if (layerLists[layerIndex] == null) {
                sprite.next = null;
                layerLists[layerIndex] = sprite;
            } else if (layerLists[layerIndex].next == null) {
                if (sprite.depth <= layerLists[layerIndex].depth) {
                    sprite.next = layerLists[layerIndex];
                    layerLists[layerIndex] = sprite;
                } else {
                    layerLists[layerIndex].next = sprite;
                    sprite.next = null;
                }
            } else if (sprite.depth <= layerLists[layerIndex].depth) {
                sprite.next = layerLists[layerIndex];
                layerLists[layerIndex] = sprite;
            } else {
                Sprite previous = layerLists[layerIndex];
                Sprite current;

                for (current = layerLists[layerIndex].next; current != null; current = current.next) {
                    if (sprite.depth <= current.depth) {
                        previous.next = sprite;
                        sprite.next = current;
                        return;
                    }

                    previous = current;
                }

                // Reached when every depth is smaller; current is null here, so the sprite becomes
                // the tail.
                previous.next = sprite;
                sprite.next = current;
            }

        }
    }

    /**
     * Searches the lists in order 0, 1, 2 regardless of the sprite's layer field, unlinks the
     * first match and clears its next link.
     */
    private static int removeFromLayer(Sprite sprite) {
        Sprite current;
        for (int layerIndex = 0; layerIndex < 3; ++layerIndex) {
            if ((current = layerLists[layerIndex]) == sprite) {
                layerLists[layerIndex] = sprite.next;
                sprite.next = null;
                return layerIndex;
            }

            while (current != null) {
                if (current.next == sprite) {
                    current.next = sprite.next;
                    sprite.next = null;
                    return layerIndex;
                }

                current = current.next;
            }
        }

        return -1;
    }

    // a null graphics only advances animations
    static void drawAll(Graphics graphics, boolean overlayPass) {
        drawRangeRings(graphics, overlayPass);

        for (int layerIndex = 0; layerIndex < 3; ++layerIndex) {
            for (Sprite sprite = layerLists[layerIndex]; sprite != null; sprite = sprite.next) {
                boolean visible = true;
                if (overlayPass) {
                    // With a null Graphics, hidden sprites in the overlay pass still advance, and
                    // their drawn flag is left as it is.
                    if (sprite.hidden) {
                        if (graphics != null) {
                            if (GameCanvas2.isDirty || sprite.drawn) {
                                sprite.drawn = false;
                            } else {
                                visible = false;
                            }
                        }
                    } else {
                        visible = false;
                    }
                } else if (sprite.hidden) {
                    visible = false;
                }

                if (visible) {
                    int value;
                    // Update mode: custom kinds keep their fields, the power bar stores its level
                    // in frame, and any other kind steps its sheet animation.
                    if (graphics == null) {
                        switch (sprite.kind) {
                            case -1:
                            case 16:
                            case 24:
                            case 39:
                            case 41:
                            case 43:
                            case 55:
                            case 60:
                            case 61:
                            case 77:
                            case 78:
                            case 79:
                            case 81:
                            case 82:
                            case 83:
                            case 84:
                            case 89:
                            case 90:
                            case 200:
                            case 1024:
                            case 1025:
                            case 1026:
                            case 1027:
                            case 1028:
                            case 1029:
                            case 1030:
                                break;
                            case 27:
                                // Power is scaled by 16384, so 8192 becomes 8192 * 207 >> 14,
                                // which is 103.
                                sprite.frame = (short) (GameCanvas2.power * 207 >> 14);
                                break;
                            default:
                                sprite.advanceFrame();
                        }
                    } else {
                        value = 0;
                        switch (sprite.kind) {
                            case -1:
                            case 16:
                            case 39:
                            case 41:
                            case 43:
                            case 55:
                            case 60:
                            case 61:
                            case 78:
                            case 79:
                            case 81:
                            case 82:
                            case 83:
                            case 84:
                            case 89:
                            case 90:
                            case 200:
                            case 1024:
                            case 1025:
                            case 1026:
                            case 1027:
                            case 1028:
                            case 1029:
                            case 1030:
                                break;
                            case 24:
                                // fixedAtan2 takes the y component first, then x, of the aim
                                // direction.
                                value = GameCanvas2.fixedAtan2(GameCanvas2.aimDir[1], GameCanvas2.aimDir[0]);
                                break;
                            case 27:
                                value = GameCanvas2.power * 207 >> 14;
                                break;
                            case 77:
                                // Post-increment, so each paint of a bubble moves bubbleTick
                                // forward by one.
                                value = GameCanvas2.bubbleTick++;
                                break;
                            default:
                                // Default kinds draw the sheet frame id stored at
                                // records[animation][1 + frame].
                                value = SpriteSheet.cache[sprite.definition.index].records[sprite.animation][1 + sprite.frame] & 255;
                        }

                        sprite.drawByKind(value, graphics);
                    }
                }
            }
        }

    }

    /**
     * Runs only when layer 1 has sprites. It marks layer 0 sprites at depth 1 or 2 whose animation
     * is not 1, 2 or 3 with a 10-pixel dot, clipped to the board area. The visibility rule is the
     * same as in drawAll, but drawn is never cleared here.
     */
    private static void drawRangeRings(Graphics graphics, boolean overlayPass) {
        if (graphics != null && layerLists != null && layerLists[1] != null) {
            for (Sprite sprite = layerLists[0]; sprite != null; sprite = sprite.next) {
                if (sprite.animation != 3 && sprite.animation != 1 && sprite.animation != 2) {
                    if (sprite.depth == 1 || sprite.depth == 2) {
                        boolean visible = true;
                        if (overlayPass) {
                            if (sprite.hidden) {
                                if (!GameCanvas2.isDirty && !sprite.drawn) {
                                    visible = false;
                                }
                            } else {
                                visible = false;
                            }
                        } else if (sprite.hidden) {
                            visible = false;
                        }

                        if (visible) {
                            boolean clear = true;

                            // skip the ring when a board actor sits on top of the sprite
                            for (int actorIndex = 0; actorIndex < 6; ++actorIndex) {
                                // Pocket positions are board coordinates scaled by 16384 with y
                                // pointing up. Shifting by 14, negating y and adding the board
                                // offset gives screen pixels; a sprite within 15 pixels of any of
                                // the six pockets gets no dot.
                                if (Math.abs(sprite.posX - (GameCanvas2.boardOffsetX + (GameCanvas2.pockets[actorIndex].x >> 14))) < 15 && Math.abs(sprite.posY - (GameCanvas2.boardOffsetY + (-GameCanvas2.pockets[actorIndex].y >> 14))) < 15) {
                                    clear = false;
                                    break;
                                }
                            }

                            if (clear) {
                                graphics.setClip(GameCanvas2.boardOffsetX + 19, 16 + GameCanvas2.boardOffsetY, 110, 227);
                                graphics.setColor(GameCanvas2.ringColour);
                                graphics.fillArc(sprite.posX - 3, sprite.posY - 3, 10, 10, 0, 360);
                            }
                        }
                    }
                }
            }

        }
    }

    /**
     * Draws the two side tiles straight onto the screen graphics, 92 pixels left of the board and
     * 148 pixels to its right.
     */
    static void drawBorders() {
        GameCanvas2.screenGraphics.setClip(0, 0, 240, 320);
        Image left = ScreenManager.tileImageA;
        Image right = ScreenManager.tileImageB;
        GameCanvas2.screenGraphics.drawImage(left, GameCanvas2.boardOffsetX - 92, 0, 20);
        GameCanvas2.screenGraphics.drawImage(right, GameCanvas2.boardOffsetX + 148, 0, 20);
    }

    /**
     * Clears the cue ball target's velocity, offset and acceleration, and the bonus timer, before
     * the guide search. A nonzero deflection is replaced by a fixed value, while zero stays zero.
     */
    private static void resetProbe() {
        GameCanvas2.bonusTimer = 0;
        GameCanvas2.cueBall.target.velX = 0;
        GameCanvas2.cueBall.target.velY = 0;
        GameCanvas2.setVectorComponents(GameCanvas2.cueBall.target.offset, 0, 0);
        GameCanvas2.cueBall.target.accel = 0;
        if (GameCanvas2.cueBall.target.deflection != 0) {
            GameCanvas2.cueBall.target.deflection = 1474560;
        }

    }

    /**
     * Recomputes the guide points only when guideDirty is set, and draws them when draw is true.
     * Deflection is always cleared at the end, so the next recompute starts from zero.
     */
    private static void updateAimGuide(Graphics graphics, boolean draw) {
        int marker = 0;
        // For example, a threshold of 50 gives a reach of 18 + 18 * 50 * 3 / 100, which is 45.
        int reach = 18 + 18 * ScreenManager.scoreThresholds[ScreenManager.primaryColour * 2 + 1] * 3 / 100;
        if (GameCanvas2.guideDirty) {
            int attempts = 0;
            int searchStart = 1000;
            GameCanvas2.guideHit = false;
            resetProbe();
            graphics.setClip(GameCanvas2.boardOffsetX + 19, GameCanvas2.boardOffsetY + 16, 110, 226);
            Actor.pendingSearch = 1;
            int shiftX = 0;
            int shiftY = 0;

            // A successful findHit raises attempts to at least 1, so at most one hit is processed.
            // A negative result resets searchStart and leaves attempts unchanged, so the loop
            // repeats only if findHit set pendingSearch again.
            while (Actor.pendingSearch != 0 && attempts < 1) {
                Actor.pendingSearch = 0;
                if ((searchStart = Actor.findHit(Actor.hitTable, searchStart, true)) < 0) {
                    searchStart = 1000;
                } else {
                    if (Actor.hitInfo.type == Actor.BALL) {
                        GameCanvas2.guideBall = Actor.found;
                        // The addition happens before the shift, so this is the ball's position
                        // plus reach times its direction, converted to pixels; y is negated into
                        // screen orientation.
                        GameCanvas2.ballEndX = GameCanvas2.guideBall.x + GameCanvas2.guideBall.vector[0] * reach >> 14;
                        GameCanvas2.ballEndY = -(GameCanvas2.guideBall.y + GameCanvas2.guideBall.vector[1] * reach) >> 14;
                        // shiftX and shiftY are one-pixel nudges applied to the ghost marker
                        // according to where the hit ball sits relative to the cue ball.
                        shiftX = 0;
                        if (GameCanvas2.guideBall.x < GameCanvas2.cueBall.target.x) {
                            ++shiftX;
                        }

                        if (Actor.found.sprite.posY < GameCanvas2.cueBall.sprite.posY) {
                            ++shiftY;
                        }

                        if (Actor.found.sprite.posY > GameCanvas2.cueBall.sprite.posY) {
                            --shiftY;
                        }

                        if (GameCanvas2.guideBall.y < GameCanvas2.cueBall.target.y || GameCanvas2.guideBall.y >> 14 == GameCanvas2.cueBall.target.y >> 14) {
                            ++shiftY;
                        }
                    } else {
                        GameCanvas2.guideBall = null;
                        if (GameCanvas2.cueBall.target.y < -2129920) {
                            shiftY += 2;
                        }

                        if (GameCanvas2.cueBall.target.x > 1212416) {
                            ++shiftX;
                        }
                    }

                    if (Actor.hitInfo.type != Actor.BALL && Actor.hitInfo.type != Actor.SIDE && Actor.hitInfo.type != Actor.END) {
                        attempts = 1;
                    } else {
                        wasHit = Actor.hitInfo.type == Actor.SIDE || Actor.hitInfo.type == Actor.END;
                        GameCanvas2.guideHit = true;
                    }

                    ++attempts;
                }
            }

            GameCanvas2.guideDirty = false;
            GameCanvas2.ghostX = GameCanvas2.cueBall.target.x >> 14;
            GameCanvas2.ghostY = -GameCanvas2.cueBall.target.y >> 14;
            GameCanvas2.ghostX += shiftX;
            GameCanvas2.ghostY += shiftY;
            Actor target;
            // A deflection above 16384 gives a cue exit line of reach length along the target's
            // direction; otherwise the end point is the ghost itself, so that line has zero
            // length.
            if ((target = GameCanvas2.cueBall.target).deflection > 16384) {
                GameCanvas2.cueEndX = target.x + target.vector[0] * reach >> 14;
                GameCanvas2.cueEndY = -(target.y + target.vector[1] * reach) >> 14;
            } else {
                GameCanvas2.cueEndX = GameCanvas2.ghostX;
                GameCanvas2.cueEndY = GameCanvas2.ghostY;
            }
        }

        if (draw) {
            // The marker circle ends up 4 pixels up and left of the ghost position, with a
            // diameter of ghostSize - 1.
            int markerX = GameCanvas2.ghostX + GameCanvas2.boardOffsetX - 2;
            int markerY = GameCanvas2.ghostY + GameCanvas2.boardOffsetY - 2;
            graphics.setColor(GameCanvas2.guideColours[0]);
            graphics.setClip(GameCanvas2.boardOffsetX + 19, GameCanvas2.boardOffsetY + 16, 110, 226);
            graphics.drawLine(GameCanvas2.cueBall.sprite.posX, GameCanvas2.cueBall.sprite.posY, GameCanvas2.ghostX + GameCanvas2.boardOffsetX, GameCanvas2.ghostY + GameCanvas2.boardOffsetY);
            if (GameCanvas2.guideHit) {
                graphics.setColor(GameCanvas2.guideColours[0]);
                graphics.drawLine(GameCanvas2.cueEndX + GameCanvas2.boardOffsetX, GameCanvas2.cueEndY + GameCanvas2.boardOffsetY, GameCanvas2.ghostX + GameCanvas2.boardOffsetX, GameCanvas2.ghostY + GameCanvas2.boardOffsetY);
                if (GameCanvas2.guideBall != null) {
                    int colorIndex = GameCanvas2.guideBall.colorIndex;
                    // Ball style 1 collapses every colour except 8 to index 1 for values below 8
                    // and index 3 for values above.
                    if (GameCanvas2.ballStyle == 1 && colorIndex != 8) {
                        colorIndex = colorIndex < 8 ? 1 : 3;
                    }

                    if (colorIndex <= 8 && draw) {
                        graphics.setColor(GameCanvas2.guideColours[colorIndex]);
                        graphics.drawLine( GameCanvas2.ballEndX + GameCanvas2.boardOffsetX, GameCanvas2.ballEndY + GameCanvas2.boardOffsetY,  GameCanvas2.guideBall.sprite.posX,  GameCanvas2.guideBall.sprite.posY);
                    } else if (draw) {
                        // Colours above 8 are drawn with drawGradientLine and a pattern built from
                        // guide colour 0 and the ball's own colour.
                        int[] dashPattern = new int[]{3, GameCanvas2.guideColours[0], 3, GameCanvas2.guideColours[colorIndex]};
                        GameCanvas2.drawGradientLine(graphics,  GameCanvas2.ballEndX + GameCanvas2.boardOffsetX,  GameCanvas2.ballEndY + GameCanvas2.boardOffsetY,  GameCanvas2.guideBall.sprite.posX,  GameCanvas2.guideBall.sprite.posY, dashPattern, false);
                    }
                }

                graphics.setClip(0, 0, 240, 320);
                graphics.setColor(GameCanvas2.ghostColour);
                graphics.fillArc(markerX - 2, markerY - 2, GameCanvas2.ghostSize - 1, GameCanvas2.ghostSize - 1, 0, 360);
                graphics.setColor(16777215);
                graphics.drawArc(markerX - 2, markerY - 2, GameCanvas2.ghostSize - 1, GameCanvas2.ghostSize - 1, 0, 360);
            }
        }

        GameCanvas2.cueBall.target.deflection = 0;
    }

    /**
     * Forwards the three values to ScreenManager.setColorSet.
     */
    static void setColorSet(int primary, int secondary, int table) {
        ScreenManager.setColorSet(primary, secondary, table);
    }

    /**
     * Kind 200: uses frame as the width and animation as the height for both the clip and
     * ScreenManager's frame painter.
     */
    private void drawSprite(int x, int y, Graphics graphics) {
        graphics.setClip(x, y, this.frame, this.animation);
        ScreenManager.paintFrame(graphics, x, y, this.frame, this.animation);
    }


}

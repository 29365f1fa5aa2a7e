/*
 * Runs the game screen as a GameCanvas and keeps all race state in static fields, so the update
 * and drawing helpers share it directly without passing objects around. releaseResources drops
 * every loaded level object and cache between races. The shake code moves the Graphics origin, and
 * clip helpers correct for that offset. drawHud picks one screen for the current state: loading,
 * intro, race over, or normal play. During normal play it repaints only the HUD parts flagged in
 * dirtyFlags, spread over a six-frame rotation, then redraws the progress bar, the gear needle and
 * any blinking indicators.
 */
package ASP3;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameView extends GameCanvas implements Runnable {
    static final int[] constTable;
    static final int[][] constGrid;
    static final int[] auxTable;
    static final int[][] layoutGrid;
    static final int[][] frameGrid;
    static Graphics screenGraphics;
    static long timeMark;
    static byte[] byteBuffer;
    static byte[] dataBytes;
    static boolean stateFlag;
    static boolean updateFlag;
    static int frameCounter;
    static boolean menuOpen;
    static int status;
    static int subStatus;
    static int frameTime;
    static int stepCount;
    static int counter;
    static int[] intBuffer;
    static int cursor;
    static int selection;
    static int option;
    static int mode;
    static int speed;
    static int phase;
    static int delay;
    static int stage;
    static boolean metric;
    static int comboCount;
    static int score;
    static int messageTimer;
    static int messageId;
    static int bonusTime;
    // Bit mask of HUD parts that still have to be redrawn
    static int dirtyFlags;
    static int progressMid;
    static int progressLow;
    static int progressHigh;
    /**
     * Bar edges from the previous draw. drawProgressBar uses them to repaint the spans that moved
     * since then.
     */
    static int prevProgressLow;
    static int prevProgressHigh;
    static int needleAngle;
    /**
     * End point of the needle drawn last frame. drawHud erases the old needle by drawing over it
     * in black, then draws the new one in white.
     */
    static int needleX;
    static int needleY;
    /**
     * Angle drawn last frame; updateNeedle eases from it toward the new target.
     */
    static int prevNeedleAngle;
    static Image backgroundImage;
    static byte[][] tileData;
    static Image[][] tileImages;
    static int[][] tileInfo;
    static int flashTimer;
    static Image bufferImage;
    static Graphics bufferGraphics;
    static int[] pointsX;
    static int[] pointsY;
    static boolean[] pointFlags;
    static int ammoCount;
    static SpriteSheet[] fonts;
    static SpriteSheet hudSprites;
    static SpriteSheet extraSprites;
    static SpriteSheet transitionSprites;
    static int iconOffset;
    static int introTimer;
    static int outroTimer;
    static boolean raceOver;
    static byte[] introText;
    static int[] imageData;
    static Image frontImage;
    static Image backImage;
    static int hudTopColor;
    static Image[][] carImages;
    static int hudBottomColor;
    static short[] roadData;
    static int[] segmentX;
    static int[] segmentY;
    static byte[] segmentTypes;
    static int lap;
    static byte[] sceneryTypes;
    static short[][][] sceneryPaths;
    static short[][] sceneryPoints;
    static int[] objectData;
    static int[][] objectGrid;
    static byte[] objectTypes;
    static short[][] spanLeft;
    static short[][] spanRight;
    static int[] spanStart;
    static int[] spanEnd;
    static byte[] spanTypes;
    static short[] spanWidths;
    static short[] spanHeights;
    static byte[] spanFlags;
    static int[] projX;
    static int[] projY;
    static int[] projZ;
    static int[] projScale;
    static int[] screenX;
    static int[] screenY;
    static int[] screenW;
    static int[] clipTop;
    static int[] clipBottom;
    static int[] depths;
    static int[] rowOffsets;
    static short[] laneSpriteIds;
    static Player2[][] laneCars;
    static short[] sideSpriteIds;
    static Player2[][] sideCars;
    static int[] carSlots;
    static int[] carOrder;
    static int[] carDistances;
    static int[] carLaps;
    static short[] bendAngles;
    static short[] hillHeights;
    static int[] rankTable;
    static int[] lapTimes;
    static int[] bestTimes;
    static Player2 playerCar;
    static Player2 carB;
    static Player2 allyUnit;
    static Player2 bossUnit;
    static Player2 rivalCar;
    static Player2 bonusPickup;
    static Player2[] ambientCars;
    static int rank;
    static boolean loading;
    static int loadProgress;
    static int carCount;
    static int blinkTicks;
    /**
     * After formatNumber, the digits are read from this array as numberLength bytes starting at
     * numberOffset.
     */
    static final byte[] numberText;
    static int numberOffset;
    static int numberLength;
    /**
     * shakeDuration is the starting length and shakeRemaining counts it down by elapsed time;
     * their ratio scales the amplitude in updateShake.
     */
    static int shakeDuration;
    static int shakeRemaining;
    static int shakeX;
    static int shakeY;
    /**
     * Either +1 or -1, flipped on every shake frame so the offset alternates sides.
     */
    static int shakeSign;
    static int shakeStrength;
    /**
     * Offset currently applied to screenGraphics by translateTo. setClip and clipRect subtract it
     * so callers can keep using untranslated screen coordinates.
     */
    static int translateX;
    static int translateY;

    /**
     * Drops every level reference so the garbage collector can reclaim it. Rows of nested arrays
     * are cleared before the outer array, and each Player2 unit gets release() before it is
     * nulled. Every loop checks for null first, so calling this with nothing loaded, or twice,
     * does not throw. The static Player2 caches are shared by all units and are cleared here as
     * well, so they must be rebuilt before any unit is drawn again. freeMemory and System.gc run
     * last, once every reference is gone.
     */
    private static void releaseResources() throws Exception {
        imageData = null;
        backgroundImage = null;
        GameData.unloadGroup(0);
        GameData.unloadBank(0);
        projX = null;
        projY = null;
        projZ = null;
        projScale = null;
        screenX = null;
        screenY = null;
        screenW = null;
        clipTop = null;
        clipBottom = null;
        depths = null;
        rowOffsets = null;
        laneSpriteIds = null;
        sideSpriteIds = null;
        if (laneCars != null) {
            for (int i = 0; i < laneCars.length; i++) {
                laneCars[i] = null;
            }
            laneCars = null;
        }
        if (sideCars != null) {
            for (int i = 0; i < sideCars.length; i++) {
                sideCars[i] = null;
            }
            sideCars = null;
        }
        carSlots = null;
        carOrder = null;
        carDistances = null;
        frontImage = null;
        backImage = null;
        segmentX = null;
        segmentY = null;
        segmentTypes = null;
        carLaps = null;
        bendAngles = null;
        hillHeights = null;
        spanStart = null;
        spanEnd = null;
        roadData = null;
        if (spanLeft != null) {
            for (int i = 0; i < spanLeft.length; i++) {
                spanLeft[i] = null;
            }
            spanLeft = null;
        }
        if (spanRight != null) {
            for (int i = 0; i < spanRight.length; i++) {
                spanRight[i] = null;
            }
            spanRight = null;
        }
        spanTypes = null;
        spanWidths = null;
        spanHeights = null;
        spanFlags = null;
        if (carImages != null) {
            for (int i = 0; i < carImages.length; i++) {
                if (carImages[i] != null) {
                    for (int j = 0; j < carImages[i].length; j++) {
                        carImages[i][j] = null;
                    }
                }
                carImages[i] = null;
            }
            carImages = null;
        }
        sceneryTypes = null;
        sceneryPoints = null;
        if (sceneryPaths != null) {
            for (int i = 0; i < sceneryPaths.length; i++) {
                if (sceneryPaths[i] != null) {
                    for (int j = 0; j < sceneryPaths[i].length; j++) {
                        sceneryPaths[i][j] = null;
                    }
                    sceneryPaths[i] = null;
                }
            }
            sceneryPaths = null;
        }
        rankTable = null;
        lapTimes = null;
        bestTimes = null;
        Player2.iconSprites = null;
        Player2.frameCache = null;
        Player2.offsetCache = null;
        Player2.scaleCache = null;
        Player2.colorCache = null;
        Player2.sizeCache = null;
        Player2.widthCache = null;
        Player2.heightCache = null;
        hudSprites = null;
        transitionSprites = null;
        if (playerCar != null) {
            playerCar.release();
            playerCar = null;
        }
        if (bonusPickup != null) {
            bonusPickup.release();
            bonusPickup = null;
        }
        if (bossUnit != null) {
            bossUnit.release();
            bossUnit = null;
        }
        if (allyUnit != null) {
            allyUnit.release();
            allyUnit = null;
        }
        if (carB != null) {
            carB.release();
            carB = null;
        }
        if (rivalCar != null) {
            rivalCar.release();
            rivalCar = null;
        }
        if (ambientCars != null) {
            for (int i = 0; i < ambientCars.length; i++) {
                if (ambientCars[i] != null) {
                    ambientCars[i].release();
                    ambientCars[i] = null;
                }
            }
            ambientCars = null;
        }
        if (Player2.pathTables != null) {
            for (int i = 0; i < Player2.pathTables.length; i++) {
                Player2.pathTables[i] = null;
            }
            Player2.pathTables = null;
        }
        pointsX = null;
        pointsY = null;
        pointFlags = null;
        if (tileData != null) {
            for (int i = 0; i < tileData.length; i++) {
                tileData[i] = null;
            }
            tileData = null;
        }
        if (tileImages != null) {
            for (int i = 0; i < tileImages.length; i++) {
                tileImages[i] = null;
            }
            tileImages = null;
        }
        if (tileInfo != null) {
            for (int i = 0; i < tileInfo.length; i++) {
                tileInfo[i] = null;
            }
            tileInfo = null;
        }
        extraSprites = null;
        bufferImage = null;
        bufferGraphics = null;
        Player2.spriteCache = null;
        Player2.imageCache = null;
        GameData.releaseTables();
        // Unloads layers 0 to 28 but leaves layer 25 loaded across this reset.
        for (int i = 0; i < 29; i++) {
            if (i != 25) {
                unloadLayer(i);
            }
        }
        objectData = null;
        objectTypes = null;
        objectGrid = null;
        introText = null;
        Player2.modelData = null;
        freeMemory();
        System.gc();
    }

    // A running shake is only replaced by one at least as strong
    static void startShake(int duration, int amplitudeX, int amplitudeY, int strength) {
        // Ties go to the new shake, and the sign restarts at +1. Example: while a strength-3 shake
        // runs, a strength-2 request is ignored, but strength 3 or 5 restarts it.
        if (shakeRemaining <= 0 || shakeStrength <= strength) {
            shakeDuration = duration;
            shakeX = amplitudeX;
            shakeY = amplitudeY;
            shakeStrength = strength;
            shakeSign = 1;
            shakeRemaining = duration;
        }
    }

    /**
     * Clears the countdown and moves the origin back to (0,0), so no leftover offset stays on
     * later drawing.
     */
    private static void stopShake() {
        shakeRemaining = 0;
        translateTo(0, 0);
    }

    private static void updateShake(int elapsed) throws Exception {
        // While the race is over or a level is loading, the countdown is frozen and the current
        // offset stays as it is.
        if (raceOver)
            return;
        if (loading)
            return;
        if (shakeRemaining > 0) {
            // Amplitude fades out with the remaining time, direction flips each frame
            int scale = (shakeRemaining * shakeStrength << 12) / shakeDuration;
            // Example: with duration 400, remaining 200 and strength 2, scale is (200*2<<12)/400 =
            // 4096. That gives the full shakeX and shakeY offset; at remaining 100 the offset
            // halves.
            translateTo((shakeX * scale >> 12) * shakeSign, (shakeY * scale >> 12) * shakeSign);
            shakeSign = -shakeSign;
            // Time, not frame count, drives the countdown, so long frames end the shake sooner.
            // The origin is reset in the same frame the time runs out.
            shakeRemaining -= elapsed;
            if (shakeRemaining <= 0) {
                translateTo(0, 0);
                return;
            }
        }
    }

    /**
     * Graphics.translate is relative, so only the difference from the current offset is applied.
     * translateX and translateY then record the new absolute offset. Example: going from (3,0) to
     * (-3,0) translates by (-6,0).
     */
    private static void translateTo(int x, int y) {
        screenGraphics.translate(x - translateX, y - translateY);
        translateX = x;
        translateY = y;
    }

    /**
     * Clips to the band between the top HUD (0 to 56) and the bottom HUD (from 290), in screen
     * coordinates.
     */
    private static void clipGameArea() {
        setClip(0, 56, 240, 234);
    }

    /**
     * Replaces the clip, subtracting the current translation so x and y stay in screen space even
     * while a shake offset is applied.
     */
    private static void setClip(int x, int y, int w, int h) {
        screenGraphics.setClip(x - translateX, y - translateY, w, h);
    }

    /**
     * Intersects with the existing clip instead of replacing it, with the same translation
     * correction as setClip.
     */
    private static void clipRect(int x, int y, int w, int h) {
        screenGraphics.clipRect(x - translateX, y - translateY, w, h);
    }

    /**
     * Resets the shake offset first so the HUD itself never shakes. The states are checked in
     * order (loading, intro, race over, normal play), and only the first that applies is drawn. In
     * normal play, a part is repainted only when its dirty bit is set and the current rotation bit
     * matches.
     */
    private static void drawHud() throws Exception {
        translateTo(0, 0);
        if (loading) {
            drawTransition(loadProgress, 14336, 58);
        } else if (introTimer > 0) {
            drawIntro();
        } else if (raceOver) {
            if (bossUnit.finished) {
                drawTransition(outroTimer, 12288, -1);
            } else {
                setClip(0, 0, 240, 320);
                drawMessageBars(GameData.getText(messageId), 283, 17);
            }
            // With the previous high at 4096 and low at 0, the outer segments in drawProgressBar
            // span the whole bar, so it is fully repainted.
            prevProgressHigh = 4096;
            prevProgressLow = 0;
            drawProgressBar();
        } else {
            // Each frame redraws one HUD group in rotation
            int redrawMask = 1 << frameCounter % 6;
            // Example: frameCounter 8 gives 8 % 6 = 2 and mask 4. Only the position icon, tested
            // with 0x44, may be painted this frame.
            setClip(0, 0, 240, 320);
            if (menuOpen) {
                prevProgressHigh = 4096;
                prevProgressLow = 0;
                // Every group's test includes bit 0x40, so with the menu open each dirty group is
                // repainted in this same frame.
                redrawMask = redrawMask | 0x40;
                screenGraphics.setColor(hudTopColor);
                fillRect(0, 0, 240, 56);
                screenGraphics.setColor(hudBottomColor);
                fillRect(0, 290, 240, 30);
                screenGraphics.setColor(16777215);
                screenGraphics.drawLine(0, 31, 240, 31);
                screenGraphics.setColor(2128330);
                screenGraphics.drawLine(0, 30, 240, 30);
                hudSprites.drawFrame(screenGraphics, 9, 120, 0, 0);
                hudSprites.drawFrame(screenGraphics, mode == 1 ? 3 : 4, 120, 0, 0);
                if (mode != 1 && mode != 3) {
                    hudSprites.drawFrame(screenGraphics, 5, 120, 0, 0);
                }
                hudSprites.drawFrame(screenGraphics, 31, 120, 320, 0);
                hudSprites.drawFrame(screenGraphics, metric ? 35 : 34, 120, 320, 0);
                drawHudFrame();
                // Marks the parts the overlay painted over so they come back. 0x100f8 sets bits
                // 0x8 through 0x80 and 0x10000. The combo bar bit 0x4 is added only in modes other
                // than 1 and 3, and the message bit only while messageTimer runs.
                dirtyFlags |= 0x100f8;
                if (mode != 3 && mode != 1)
                    dirtyFlags |= 4;
                if (messageTimer > 0)
                    dirtyFlags |= 1;
            }
            if (dirtyFlags != 0) {
                screenGraphics.setColor(hudTopColor);
                if ((redrawMask & 0x42) != 0) {
                    if ((dirtyFlags & 2) != 0) {
                        hudSprites.drawFrame(screenGraphics, 5, 120, 0, 0);
                        dirtyFlags &= ~2;
                    }
                    if ((dirtyFlags & 4) != 0) {
                        int fillW;
                        // The bar width grows with comboCount, with 250 filling 91 px. Example:
                        // 125 gives 45 px. A width of zero or less draws nothing, but the bit is
                        // still cleared.
                        if ((fillW = comboCount * 91 / 250) > 0) {
                            setClip(146, 0, fillW, 56);
                            hudSprites.drawFrame(screenGraphics, 6, 120, 0, 0);
                            setClip(0, 0, 240, 320);
                        }
                        dirtyFlags &= ~4;
                    }
                }
                if ((dirtyFlags & 8) != 0 && (redrawMask & 0x44) != 0) {
                    // The position is clamped to 1..carCount and shown as frame position-1, so a
                    // position of 0 still shows frame 0.
                    hudSprites.drawFrame(screenGraphics, 0 + Math.min(Math.max(playerCar.position, 1), carCount) - 1, 120, 0, 0);
                    dirtyFlags &= ~8;
                }
                if ((dirtyFlags & 0x10) != 0 && (redrawMask & 0x48) != 0) {
                    int iconID;
                    if (mode == 2) {
                        iconID = 55 + iconOffset;
                    } else {
                        iconID = 18 + rank;
                    }
                    // The rectangle is filled with hudTopColor, set above, so the previous icon is
                    // wiped before the new frame is drawn.
                    fillRect(1, 0, 36, 28);
                    hudSprites.drawFrame(screenGraphics, iconID, 120, 0, 0);
                    dirtyFlags &= ~0x10;
                }
                if ((dirtyFlags & 0x20) != 0 && (redrawMask & 0x48) != 0) {
                    int iconID;
                    if (mode == 2) {
                        iconID = speed - 1;
                    } else {
                        iconID = lap;
                    }
                    fillRect(44, 1, 15, 12);
                    hudSprites.drawFrame(screenGraphics, 10 + iconID, 120, 0, 0);
                    dirtyFlags &= ~0x20;
                }
                if ((dirtyFlags & 0x40) != 0 && (redrawMask & 0x50) != 0) {
                    fillRect(158, 0, 80, 12);
                    // The fill erases the previous score digits before the new score is drawn.
                    drawNumber(score, 85, 0, 2, 238, 0, 24);
                    dirtyFlags &= ~0x40;
                }
                if ((dirtyFlags & 0x200) != 0) {
                    hudSprites.drawFrame(screenGraphics, 26, 120, 0, 0);
                    dirtyFlags &= ~0x200;
                }
                if ((dirtyFlags & 0x400) != 0) {
                    fillRect(0, 33, 40, 23);
                    dirtyFlags &= ~0x400;
                }
                if ((redrawMask & 0x41) != 0) {
                    if ((dirtyFlags & 0x80) != 0) {
                        if (mode == 3 || mode == 1) {
                            // Modes 1 and 3 use the full width of the message strip. Other modes
                            // keep 0 to 40 out of it, which bit 0x400 clears on its own.
                            fillRect(0, 33, 240, 23);
                        } else {
                            fillRect(40, 33, 200, 23);
                        }
                        dirtyFlags &= ~0x80;
                    }
                    if ((dirtyFlags & 1) != 0) {
                        if (messageId != -1) {
                            byte[] text = GameData.getText(messageId);
                            fonts[0].measureText(text, 0, text.length);
                            int textWidth = SpriteSheet.textWidth;
                            // The text is centred on x 120. Outside modes 1 and 3 it may not start
                            // left of 40, where the strip's fill begins.
                            int textX = 120 - (textWidth >> 1);
                            if (mode != 3 && mode != 1 && textX < 40) {
                                textX = 40;
                            }
                            fillRect(40, 33, 200, 23);
                            if (messageId == 37) {
                                // For message 37 the formatted bonusTime is drawn after the text,
                                // and the text is moved left by half the number's width so the
                                // pair stays centred. SpriteSheet.textStart and textLength hold
                                // the digit span only for that drawText call and are reset to -1
                                // afterwards.
                                int time = bonusTime;
                                if (!metric) {
                                    // 914 m are 1000 yd
                                    time = time * 1000 / 914;
                                }
                                formatNumber(time, metric ? 83 : 84, 0);
                                fonts[0].measureText(numberText, numberOffset, numberLength);
                                textX -= SpriteSheet.textWidth >> 1;
                                SpriteSheet.textStart = numberOffset;
                                SpriteSheet.textLength = numberLength;
                                drawText(numberText, 0, textX + textWidth, 38, 20);
                                SpriteSheet.textStart = -1;
                                SpriteSheet.textLength = -1;
                            }
                            drawTextId(messageId, 0, textX, 38, 20);
                            if (messageId != 37) {
                                int iconX = textX + textWidth;
                                // At most three icons follow the text, 6 px apart; larger ammo
                                // counts still show three.
                                int min = Math.min(ammoCount, 3);
                                for (int n = 0; n < min; n++) {
                                    Player2.iconSprites.drawFrame(screenGraphics, 16, iconX, 33, 0);
                                    iconX += 6;
                                }
                            }
                        }
                        dirtyFlags &= ~1;
                    }
                }
                if ((dirtyFlags & 0x10000) != 0 && (redrawMask & 0x60) != 0) {
                    // The speed box is filled before the converted playerCar.speed is drawn
                    // right-aligned at x 225.
                    screenGraphics.setColor(6316128);
                    fillRect(194, 297, 31, 13);
                    drawNumber(convertSpeed(playerCar.speed), -1, 0, 0, 225, 297, 24);
                    dirtyFlags &= ~0x10000;
                }
                if ((dirtyFlags & 0x20000) != 0) {
                    hudSprites.drawFrame(screenGraphics, 33, 120, 320, 0);
                    dirtyFlags &= ~0x20000;
                }
                if ((dirtyFlags & 0x40000) != 0) {
                    hudSprites.drawFrame(screenGraphics, 32, 120, 320, 0);
                    dirtyFlags &= ~0x40000;
                }
            }
            // The bar is redrawn every frame, whatever the rotation bit. The clip is reset after
            // it because drawBarSegment leaves a narrowed clip.
            drawProgressBar();
            setClip(0, 0, 240, 320);
            // Needle end point on a radius of 13 around the gauge centre
            int endX = 172 + (GameData.sinTable[needleAngle & 0x7ff] * 13 >> 12);
            // With the sine table masked to 2048 steps, 512 is a quarter turn, so this index reads
            // the cosine. Table values scaled by 4096 give a 13 px radius after >> 12.
            int endY = 317 + (GameData.sinTable[512 - needleAngle & 0x7ff] * 13 >> 12);
            screenGraphics.setColor(0);
            screenGraphics.drawLine(172, 317, needleX, needleY);
            screenGraphics.setColor(16777215);
            screenGraphics.drawLine(172, 317, endX, endY);
            needleX = endX;
            needleY = endY;
            prevNeedleAngle = needleAngle;
            // At the full combo of 250, the icon alternates between frames 7 and 8 every 8 blink
            // ticks.
            if (mode != 3 && mode != 1 && comboCount == 250) {
                int iconID;
                if ((blinkTicks >> 3 & 1) == 0) {
                    iconID = 7;
                } else {
                    iconID = 8;
                }
                hudSprites.drawFrame(screenGraphics, iconID, 120, 0, 0);
            }
            // flashTimer counts down by frame time, and the indicator is drawn on each frame while
            // it stays positive.
            if (flashTimer > 0) {
                flashTimer -= frameTime;
                drawIndicator(25, 114);
            }
        }
    }

    /**
     * Maps the speed inside the current gear's range to 0..768 angle steps past a base of 1024,
     * then moves only part of the way from the last drawn angle. Example: with lower 100, upper
     * 200 and speed 150 the target is 1024 + 256 = 1280. With elapsed 400, the needle covers
     * 2000/4096 of the gap; elapsed of about 820 or more jumps straight to the target. Bit 16 of
     * blinkTicks adds a small flicker. currentGear must be at least 1, and the two gear speeds
     * must differ.
     */
    private static void updateNeedle(int elapsed) {
        needleAngle = 1024;
        int lower = playerCar.gearSpeeds[Player2.currentGear - 1];
        int upper = playerCar.gearSpeeds[Player2.currentGear];
        int targetSpeed = 512 * (playerCar.speed - lower) / (upper - lower);
        if (targetSpeed > 768) {
            targetSpeed = 768;
        } else if (targetSpeed < 0) {
            targetSpeed = 0;
        }
        needleAngle += targetSpeed;
        needleAngle = prevNeedleAngle + (Math.min(Math.max(elapsed * 5, 0), 4096) * ((needleAngle & 0x7FF) - prevNeedleAngle) >> 12);
        needleAngle += blinkTicks & 16;
    }

    /**
     * Three phases depend on progress. Within 2048 of the maximum, frames 0 and 1 are drawn at a
     * ratio of (maxProgress - progress) / 2048. Below 2048, frames 2 and 3 are drawn at (2048 -
     * progress) / 2048. In between, frames 8 and 14 are drawn fixed and frame 4 cycles every
     * 10240. Example: with maxProgress 14336, progress 13312 gives 1024/2048. A splashID of -1
     * draws the bars with no text.
     */
    private static void drawTransition(int progress, int maxProgress, int splashID) {
        setClip(0, 0, 240, 320);
        drawMessageBars(splashID == -1 ? null : GameData.getText(splashID), 298, 3);
        if (progress > maxProgress - 2048) {
            Player2.drawScaled(transitionSprites, 0, 120, 0, maxProgress - progress, 2048);
            Player2.drawScaled(transitionSprites, 1, 120, 320, maxProgress - progress, 2048);
        } else if (progress < 2048) {
            Player2.drawScaled(transitionSprites, 2, 120, 0, 2048 - progress, 2048);
            Player2.drawScaled(transitionSprites, 3, 120, 320, 2048 - progress, 2048);
        } else {
            transitionSprites.drawFrame(screenGraphics, 8, 120, 0, 0);
            transitionSprites.drawFrame(screenGraphics, 14, 120, 320, 0);
            Player2.drawScaled(transitionSprites, 4, 120, 0, (maxProgress - progress - 2048) % 10240, 10240);
        }
    }

    private static void drawIntro() {
        setClip(0, 0, 240, 320);
        // The bars and intro text are repainted only when the timer is at 16384 or the menu is
        // open. Frames 9 and 4 are drawn every call, with frame 4 animated by intro time modulo
        // 10240.
        if (introTimer == 16384 || menuOpen) {
            drawMessageBars(introText, 305, 3);
            transitionSprites.drawFrame(screenGraphics, 8, 120, 0, 0);
        }
        transitionSprites.drawFrame(screenGraphics, 9, 120, 0, 0);
        Player2.drawScaled(transitionSprites, 4, 120, 0, (16384 - introTimer) % 10240, 10240);
    }

    /**
     * Paints the top (0 to 56) and bottom (275 to 320) bars black and draws the message wrapped to
     * 230 px. The HUD frame is drawn last, over the bars.
     */
    private static void drawMessageBars(byte[] message, int y, int anchor) {
        screenGraphics.setColor(0);
        fillRect(0, 0, 240, 56);
        fillRect(0, 275, 240, 45);
        if (message != null) {
            drawTextLines(wrapText(message, 0, 230), 0, 120, y, anchor);
        }
        drawHudFrame();
    }

    /**
     * Values are 4096ths of a 128 px bar that starts at x 15. Example: 1024 to 2048 clips x 47 to
     * 79 and draws barID through it. Nothing is drawn unless the target is past the start, and the
     * clip is left narrowed for the caller to reset.
     */
    private static void drawBarSegment(int startValue, int targetValue, int barID) {
        if (targetValue > startValue) {
            int left;
            setClip((left = startValue * 128 >> 12) + 15, 308, (targetValue * 128 >> 12) - left, 12);
            hudSprites.drawFrame(screenGraphics, barID, 120, 320, 0);
        }
    }

    /**
     * Low and high growing inward from their last values are painted with frames 28 and 27. The
     * spans low to mid and mid to high always get the blinking frame 29 or 30. The new edges are
     * then stored for the next call.
     */
    private static void drawProgressBar() {
        int frame;
        if ((blinkTicks & 1) == 0) {
            frame = 29;
        } else {
            frame = 30;
        }
        drawBarSegment(prevProgressLow, progressLow, 28);
        drawBarSegment(progressLow, progressMid, frame);
        drawBarSegment(progressMid, progressHigh, frame);
        drawBarSegment(progressHigh, prevProgressHigh, 27);
        prevProgressHigh = progressHigh;
        prevProgressLow = progressLow;
    }

    /**
     * Centres a panel 27 px per item plus one footer row, with a divider above the footer.
     * Example: 3 items give height 108 and top 106. A label id below 0 skips that label. The
     * returned top is what drawMenuItem expects.
     */
    private static int drawMenuPanel(int itemCount, int color, int rightLabel, int leftLabel) {
        int panelHeight = 27 * (itemCount + 1);
        int panelY = (320 - panelHeight) / 2;
        screenGraphics.setColor(color);
        fillRect(5, panelY, 230, panelHeight);
        screenGraphics.setColor(16777215);
        screenGraphics.drawRect(5, panelY, 229, panelHeight - 1);
        screenGraphics.drawLine(5, panelY + panelHeight - 27, 234, panelY + panelHeight - 27);
        int cancelID = rightLabel;
        int okID = leftLabel;
        int cancelX = cancelID;
        int cancelW = hudSprites.frameWidth(36, 0);
        if (cancelX >= 0) {
            hudSprites.drawFrame(screenGraphics, 36, 234, panelY + panelHeight - 1, 0);
            drawTextId(cancelID, 0, 235 - cancelW - 2, panelY + panelHeight - 13, 10);
        }
        if (okID >= 0) {
            hudSprites.drawFrame(screenGraphics, 36, 5 + cancelW + 1, panelY + panelHeight - 1, 0);
            drawTextId(okID, 0, 7 + cancelW, panelY + panelHeight - 13, 6);
        }
        return panelY;
    }

    /**
     * Highlights row index on a 27 px pitch below the panel top, inset 1 px, with a black outline.
     */
    private static void drawMenuItem(int top, int index, int color) {
        screenGraphics.setColor(color);
        screenGraphics.fillRect(8, top + 27 * index + 1, 224, 25);
        screenGraphics.setColor(0);
        screenGraphics.drawRect(8, top + 27 * index + 1, 223, 24);
    }

    private static void drawHudFrame() {
        // Draws HUD frame 36 anchored at the bottom-left corner of the screen.
        hudSprites.drawFrame(screenGraphics, 36, 0, 320, 1);
    }
}

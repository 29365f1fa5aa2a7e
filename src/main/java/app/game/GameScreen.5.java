/*
 * Projects a pseudo-3D road ahead of the camera, paints it, and advances one frame of race state.
 * updateGame runs the actors, collisions and rank count, then derives the camera segment, depth
 * offset, angles and scroll values from the player car. updateRoadSegments reads those camera
 * fields and writes up to eleven projected slice ends into the shared static arrays. drawRoad
 * reads those arrays and paints slices nearest first. As it goes, it narrows a horizontal window
 * and the drawBottom row, so farther slices only fill screen area that is still uncovered.
 * Projection must therefore run after the camera update and before drawing, and every per-slice
 * array needs at least eleven entries.
 */
package app.game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    /**
     * Used in updateGame to map a coordinate wrapped to 0..2047 onto 0..239 pixels.
     */
    private static final int SCREEN_WIDTH = 240;
    /**
     * Depth below which slice ends are clipped; the slice loop uses the same value as a literal.
     */
    private static final int NEAR_PLANE = 500;
    private static final int CANVAS_WIDTH = 240;
    /**
     * Upper bound for easing weights: after the >>12 in updateGame, a weight of 4096 moves the
     * whole remaining distance in one step.
     */
    private static final int LERP_SCALE = 4096;

    static final int[] lookupTable;
    static final int[][] lookupGrid;
    static final int[] valueTable;
    static final int[][] valueGrid;
    static Graphics screenGraphics;
    static boolean paused;
    static int scrollX;
    static int frameDelta;
    static int cameraLane;
    static int coinCount;
    static int currentMenu;
    static int difficulty;
    static int lapTimer;
    static int resultTimer;
    static boolean finished;
    static int creditIndex;
    static int creditResource;
    static int creditScroll;
    static int alertTimer;
    static int dirtyFlags;
    static int prevRank;
    static boolean alarmActive;
    static int auxX;
    static int cameraHeight;
    static int fogStart;
    static int cameraSlope;
    static int cameraAngle;
    static int cameraSegment;
    static int cameraOffsetZ;
    static int cameraBob;
    static int bumpOffset;
    static int smoothedSpeed;
    static int mapOriginX;
    static int mapOriginY;
    static int horizonLine;
    static int minimapX;
    static int sprite1BaseX;
    static int skyScroll;
    static int groundOffset;
    static int sprite1BaseY;
    static int groundScroll;
    static int hudX;
    static int hudY;
    static int cameraY;
    static int colorDim;
    static int colorBright;
    static int fadeStart;
    static Image[][] glyphImages;
    static int colorHighlight;
    static int colorShadow;
    static int bandWidth;
    static byte glyphScale;
    static short[] glyphWidths;
    static int trackLength;
    static int[] angleX;
    static int[] angleY;
    /**
     * Per-segment byte: bits 2-3 and 4-5 give the left and right narrowing steps that drawRoad
     * applies to the road span.
     */
    static byte[] angleSteps;
    static int[] anchorIds;
    static int[][] anchorColors;
    static byte[] anchorTypes;
    /**
     * Per-segment flags read by drawRoad: the top two bits pick the mode (128 side fill, 64
     * anchored border). Bits 0 and 1 pick the sides in mode 128, the low four bits pick the lane
     * entry in mode 64, and bit 5 ends a run.
     */
    static byte[] byteDataE;
    /**
     * This array and the next seven hold, per slice index, the segment, camera-relative start
     * x/z/y, direction dx/dz/dy, and two per-frame working values.
     */
    static int[] segmentIds;
    static int[] attackValues;
    static int[] defenseValues;
    static int[] intDataI;
    static int[] costValues;
    static int[] intDataK;
    static int[] cooldownValues;
    static int[] intDataM;
    /**
     * Window saved by drawRoad per slice: bottom row, left x and width, used to clip that slice's
     * textured rows.
     */
    static int[] clipBottom;
    static int[] clipLeft;
    static int[] clipRight;
    static short[] farCount;
    static short[] leftEdge;
    /**
     * Topmost screen row already painted; farther slices only draw above it.
     */
    static int drawBottom;
    /**
     * This array and the three after it hold projected screen x, screen y, width and scale for
     * each slice end; a width of 0 marks an end that is not visible.
     */
    static int[] damageTable;
    static int[] intDataR;
    static int[] intDataS;
    static int colorAlert;
    static int colorWarn;
    static Sprite2 playerCar;
    static Sprite2 carB;
    static Sprite2 allyUnit;
    static Sprite2 bossUnit;
    static Sprite2 activeSprite;
    static Sprite2 bonusPickup;
    static Sprite2[] ambientCars;
    static int rankCounter;
    static int blinkTick;
    static int cameraShakeX;

    // Projects the next ten road slices ahead of the camera into screen space.
    private static void updateRoadSegments() throws Exception {
        // After the loop these hold the far end of the tenth slice, which becomes slice end 10.
        int nearX = 0;
        int nearZ = 0;
        int nearY = 0;
        int segment = cameraSegment;
        int angle = cameraSlope;
        // angleY is absolute per segment and is taken relative to the eased cameraAngle, while
        // angleX values accumulate into the running angle below.
        int relAngle = angleY[segment] - cameraAngle;
        int x = -cameraBob;
        int z = -cameraOffsetZ;
        int baseY = -cameraHeight;
        // Vertical rise over the player's position in its segment. Index 512 - a reads the table a
        // quarter of its 2048-step range away from a, and the product is scaled back by >>12.
        int bump = (playerCar.segmentPos * FixedMath.sineTable[(((512 - (angleY[playerCar.segment] - cameraAngle)) & 2047))]) >> 12;
        if (playerCar.segment != cameraSegment) {
            // When the camera sits one segment behind the player, add the rise of a full 1024-unit
            // segment.
            bump += (FixedMath.sineTable[(((512 - (angleY[cameraSegment] - cameraAngle)) & 2047))] << 10) >> 12;
        }
        // The eye is lowered by both the road rise and the eased player height, so the road stays
        // level under the car.
        int y = baseY - (bump + smoothedSpeed);
        int roadWidth = bandWidth << 1;  // horizontal width

        int dz = 0;
        for (int n = 0; n < 10; n++) {
            farCount[n] = 0;
            leftEdge[n] = 0;
            // Direction components come from the table at 4096 scale; dz combines both angles.
            int dx = -FixedMath.sineTable[(((512 - angle) & 2047))];
            dz = (FixedMath.sineTable[(angle & 2047)] *  FixedMath.sineTable[(relAngle & 2047)] >> 12);
            short dy = FixedMath.sineTable[512 - relAngle & 2047];
            segmentIds[n] = segment;
            attackValues[n] = x;
            defenseValues[n] = z;
            intDataI[n] = y;
            costValues[n] = dx;
            intDataK[n] = dz;
            cooldownValues[n] = dy;
            int edgeX = x - bandWidth;
            int zPrev = z;
            int yPrev = y;
            // Components of up to 4096 shifted by 2 become steps of up to 1024 units, the segment
            // length that updateGame uses.
            x += dx >> 2;
            z += dz >> 2;
            y += dy >> 2;
            nearX = x - bandWidth;
            nearZ = z;
            nearY = y;
            intDataS[n] = 0;
            intDataM[n] = 0;
            // A slice is projected only if its far end reaches the near plane; otherwise its width
            // stays 0 and drawRoad skips it.
            if (nearZ >= 500) {
                if (zPrev < 500) {
                    // Clips the near end onto z = 500 by linear interpolation; for example, zPrev
                    // 300 and nearZ 700 move edgeX and yPrev halfway toward the far end. The
                    // divisor is positive because nearZ >= 500 > zPrev.
                    edgeX = edgeX + ((nearX - edgeX) * (500 - zPrev)) / (nearZ - zPrev);
                    yPrev = yPrev + ((nearY - yPrev) * (500 - zPrev)) / (nearZ - zPrev);
                    zPrev = 500;
                }
                // Perspective scale in 12-bit fixed point; zPrev is at least 500 here, so the
                // division never sees zero.
                int scale = (auxX << 12) / zPrev;
                int screenY = horizonLine - ((yPrev * scale) >> 12);
                int screenX = 120 + ((edgeX * scale)  >> 12);
                int screenWidth = (roadWidth * scale) >> 12;
                // Narrow spans are widened to 22 and recentred, because 22 is the smallest width
                // that maps to a glyph image. For example, width 10 moves screenX by (10 - 22) >>
                // 1 = -6.
                if (screenWidth < 22) {
                    screenX += (screenWidth - 22) >> 1;
                    screenWidth = 22;
                } else if (screenWidth > 518) {
                    int overflow = screenWidth - 518;
                    screenX += (overflow >> 1) + ((overflow * cameraBob) / (bandWidth << 1));
                    screenWidth = 518;
                }
                damageTable[n] = screenX;
                intDataR[n] = screenY;
                intDataS[n] = screenWidth;
                intDataM[n] = scale;
            }
            segment++;
            // The track is a loop, so walking past the last segment continues at segment 0.
            if (segment >= trackLength) {
                segment = 0;
            }
            angle += angleX[segment];
            relAngle = angleY[segment] - cameraAngle;
        }
        // End 10 is projected only if the final far end lies past the near plane and still moves
        // away from the camera.
        intDataS[10] = 0;
        intDataM[10] = 0;
        if (nearZ >= NEAR_PLANE && dz > 0) {
            int scale = (auxX << 12) / nearZ;
            int screenY = horizonLine - ((nearY * scale) >> 12);
            int screenX = 120 + ((nearX * scale) >> 12);
            int screenWidth = (roadWidth * scale) >> 12;
            attackValues[10] = x;
            defenseValues[10] = z;
            intDataI[10] = y;
            if (screenWidth < 22) {
                screenX += (screenWidth - 22) >> 1;
                screenWidth = 22;
            }
            damageTable[10] = screenX;
            intDataR[10] = screenY;
            intDataS[10] = screenWidth;
            intDataM[10] = scale;
        }
    }

    // Draws the projected road slices, their side fills and anchored lane borders.
    private static void drawRoad() {
        // x0 and x1 hold the previous slice's narrowing steps; donX and donW mark which sides the
        // current run fills, and sliceActive marks that a run is in progress.
        int x0 = 0, x1 = 0;
        int donX = 0, donW = 0;
        boolean sliceActive = false;
        int lastDonRx = 0, lastDonLx = 0;
        int segment = cameraSegment;
        // Rows are painted bottom-up from 290; floor tracks the lowest row still open for hidden
        // slices.
        drawBottom = 290;
        int floor = 290;
        // The open horizontal window runs from leftX with width rightX; limitX is its right edge,
        // and cameraShakeX shifts it sideways.
        int leftX = 0 - cameraShakeX, rightX = CANVAS_WIDTH, limitX = leftX + rightX;
        screenGraphics.setColor(0xFF0000);
        setFullClip();
        for (int idx = 0; idx < 10; idx++) {
            int fillLeft = 0, fillRight = 0;
            // A slice is drawn only when both of its ends were projected.
            if (intDataS[idx] != 0 && intDataS[idx + 1] != 0) {
                clipBottom[idx] = floor;
                clipLeft[idx] = leftX;
                clipRight[idx] = rightX;
                int x1n = damageTable[idx];
                int y1n = intDataR[idx];
                int w1n = intDataS[idx];
                int x0n = damageTable[idx + 1];
                int y0n = intDataR[idx + 1];
                int w0n = intDataS[idx + 1];
                // Narrowing steps come from bits 2-3 and 4-5 of the segment byte.
                int leanX = (angleSteps[segment] >> 2) & 3;
                int leanY = (angleSteps[segment] >> 4) & 3;
                int ax1, ax0, aw1, aw0;

                if (leanX > 0 || leanY > 0) {
                    // If the combined steps reach glyphScale, the span collapses to a zero-width
                    // line at its centre.
                    if (((leanX) + (leanY)) >= glyphScale) {
                        ax1 = x1n + (w1n >> 1);
                        ax0 = x0n + (w0n >> 1);
                        aw1 = 0;
                        aw0 = 0;
                    } else {
                        // Each step trims width/glyphScale pixels; for example, glyphScale 8,
                        // width 80, left 1, right 2 gives ax1 = x1n + 10 and aw1 = 50.
                        int unit1 = (w1n / glyphScale);
                        int unit0 = (w0n / glyphScale);
                        int shift1 = unit1 * leanX;
                        int shift0 = unit0 * leanX;
                        ax1 = x1n + shift1;
                        aw1 = w1n - (shift1 + unit1 * leanY);
                        ax0 = x0n + shift0;
                        aw0 = w0n - (shift0 + unit0 * leanY);
                    }
                } else {
                    ax1 = x1n;
                    ax0 = x0n;
                    aw1 = w1n;
                    aw0 = w0n;
                }
                // A change in narrowing from the previous slice ends the current run, so edge
                // state starts fresh.
                if (leanX != x0 || leanY != x1) {
                    sliceActive = false;
                }
                x0 = leanX;
                x1 = leanY;
                byte flags = byteDataE[segment];
                // Only slices overlapping the drawing band between rows 56 and 290 paint anything.
                if (y1n >= 56 && y0n <= 290) {
                    int defense;
                    // Fade grows from 0 at fadeStart to 256 at depth 10240; for example, fadeStart
                    // 5120 and depth 7680 give (2560 << 8) / 5120 = 128.
                    int fade = (defense = defenseValues[idx]) > fadeStart ? ((defense - fadeStart) << 8) / (10240 - fadeStart) : 0;
                    // Mode 128 paints full-height fills from row 56 down to drawBottom beside the
                    // road.
                    if ((flags & 192) == 128) {
                        if (!sliceActive) {
                            donX = (flags & 1) != 0 ? 1 : 0;
                            donW = (flags & 2) != 0 ? 1 : 0;
                        }
                        int baseColor = (segment & 1) == 0 ? colorAlert : colorWarn;
                        int color = blendColor(colorBright, baseColor, fade);
                        screenGraphics.setColor(color);
                        int bottom = drawBottom;
                        // The left fill covers from the nearer left edge to the farther one. It
                        // reaches the screen edge on the first slice of a run, then moves leftX to
                        // its right end so later slices stay to its right.
                        if (donX != 0) {
                            int lo, hi;
                            if (ax1 < ax0) {
                                lo = ax1;
                                hi = ax0;
                            } else {
                                lo = ax0;
                                hi = ax1;
                                if (ax1 > leftX) {
                                    clipRight[idx] += clipLeft[idx] - hi;
                                    clipLeft[idx] = hi;
                                }
                            }
                            if (hi > limitX) {
                                hi = limitX;
                            }
                            if (hi > leftX) {
                                if (!sliceActive || idx == 0) {
                                    lo = 0 - cameraShakeX;
                                }
                                if (lo < leftX) {
                                    lo = leftX;
                                }
                                screenGraphics.fillRect(lo, 56, hi - lo, bottom - 56);
                                // leftX moves right while rightX shrinks by the same amount,
                                // keeping limitX fixed.
                                rightX += leftX - hi;
                                leftX = hi;
                            }
                            fillLeft = 1;
                        }
                        // The right fill mirrors the left one and pulls limitX in to its left end.
                        if (donW != 0) {
                            int lo, hi = ax1 + aw1;
                            if ((lo = ax0 + aw0) > hi) {
                                int swap = hi;
                                hi = lo;
                                lo = swap;
                                if (swap < limitX) {
                                    clipRight[idx] = lo - clipLeft[idx];
                                }
                            }
                            if (lo < leftX) {
                                lo = leftX;
                            }
                            if (lo < limitX) {
                                if (!sliceActive || idx == 0) {
                                    hi = CANVAS_WIDTH - cameraShakeX;
                                }
                                if (hi > limitX) {
                                    hi = limitX;
                                }
                                screenGraphics.fillRect(lo, 56, hi - lo, bottom - 56);
                                rightX = lo - leftX;
                            }
                            fillRight = 1;
                        }
                        sliceActive = true;
                    }
                    // limitX is recomputed because the fills may have narrowed the window.
                    limitX = leftX + rightX;
                    // When the near end lies above the far end on screen, the slice faces away;
                    // the floor is raised instead of painting.
                    if (y1n < y0n) {
                        if (y1n < floor) {
                            floor = y1n + 1;
                        }
                        clipBottom[idx] = floor;
                    } else if (y1n >= y0n) {
                        // The first row is kept below anything already painted and inside the
                        // band.
                        int rowY = y1n;
                        if (rowY >= drawBottom) {
                            rowY = drawBottom - 1;
                        } else if (rowY >= 290) {
                            rowY = 289;
                        }
                        if (y0n < 56) {
                            y0n = 56;
                        }
                        if (rowY >= y0n && clipRight[idx] > 0) {
                            int rowColor = (segment & 1) == 0 ? colorHighlight : colorShadow;
                            int color = blendColor(colorDim, rowColor, fade);
                            // Mode 64 draws border strips at a per-lane offset outside the road
                            // edges, with the offset scaled by each end's projection scale.
                            if ((flags & 192) == 64) {
                                int laneIdx = flags & 15;
                                int laneColor = anchorColors[laneIdx][segment & 1];
                                int laneShade = blendColor(colorBright, laneColor, fade);
                                int anchorId = anchorIds[laneIdx];
                                int nextScale = intDataM[idx + 1];
                                // At the start of a run the previous border positions are seeded
                                // from the near end, and anchorTypes bits 0 and 1 pick the sides.
                                if (!sliceActive) {
                                    donX = 0;
                                    donW = 0;
                                    byte anchorType = anchorTypes[laneIdx];
                                    int anchorOffset = (anchorId * intDataM[idx]) >> 12;
                                    if ((anchorType & 1) != 0) {
                                        lastDonLx = ax1 - anchorOffset;
                                        donX = 1;
                                    }
                                    if ((anchorType & 2) != 0) {
                                        lastDonRx = ax1 + aw1 + anchorOffset;
                                        donW = 1;
                                    }
                                    sliceActive = true;
                                }
                                // The new far border positions become the previous ones for the
                                // next slice, so the strips join across slices.
                                int scaledOffset = (anchorId * nextScale) >> 12;
                                int maxSide = 0;
                                if (donX != 0) {
                                    int prevX = lastDonLx;
                                    int newY;
                                    lastDonLx = newY = ax0 - scaledOffset;
                                    fillSpanRight(prevX, newY, ax1 + 2, ax0 + 2, y1n, y0n, leftX, color, laneShade);
                                    fillLeft = 1;
                                    maxSide = Math.max(ax1, ax0);
                                }
                                if (donW != 0) {
                                    int prevX = lastDonRx;
                                    int newY;
                                    lastDonRx = newY = ax0 + aw0 + scaledOffset;
                                    fillSpanLeft(prevX, newY, ax1 + aw1 - 2, ax0 + aw0 - 2, y1n, y0n, maxSide, limitX, color, laneShade);
                                    fillRight = 1;
                                }
                            } 
                            // Without a side fill, solid colour covers from the window edge to two
                            // pixels past the road edge, overlapping the textured rows.
                            if (fillLeft == 0) {
                                int max, min;
                                max = Math.max(ax1, ax0) + 2;
                                min = Math.min(max, limitX);
                                if (leftX < min) {
                                    screenGraphics.setColor(color);
                                    screenGraphics.fillRect(leftX, y0n, min - leftX, y1n - y0n);
                                }
                            }
                            if (fillRight == 0) {
                                int lo, hi;
                                lo = Math.min(ax1 + aw1, ax0 + aw0) - 2;
                                hi = Math.max(lo, leftX);
                                if (limitX > hi) {
                                    screenGraphics.setColor(color);
                                    screenGraphics.fillRect(hi, y0n, limitX - hi, y1n - y0n);
                                }
                            }
                            // Per-row steps in 16.16 fixed point. y0n here is between 56 and y1n,
                            // so the divisor is at most -1 and never zero.
                            int stepX = ((x0n - x1n) << 16) / ((y0n - y1n) - 1);
                            int stepW = ((w0n - w1n) << 16) / ((y0n - y1n) - 1);
                            // The interpolation starts at rowY, which can sit above y1n after
                            // clamping.
                            int posX = (x1n << 16) + ((rowY - y1n) * stepX);
                            int posW = (w1n << 16) + ((rowY - y1n) * stepW);
                            // A collapsed span has no texture; it only marks its rows as painted.
                            if (((leanX) + (leanY)) < glyphScale) {
                                Image[] images = glyphImages[segment & 1];
                                while (rowY >= y0n) {
                                    int sx, sy, w, h, clipTop, clipBot;
                                    int glyphOff;

                                    // The glyph image is chosen by width in steps of 4 pixels; for
                                    // example, width 22 picks image 0 and width 62 picks image 10.
                                    sx = glyphOff = posW >> 16;
                                    sy = posX >> 16;
                                    glyphOff -= 22;
                                    glyphOff >>= 2;
                                    w = images[glyphOff].getWidth();
                                    // h becomes the left x at which the image is centred on the
                                    // span.
                                    h = ((w - sx) >> 1);
                                    h = sy - h;
                                    // Narrowing trims glyphWidths pixels per step from the image's
                                    // left and right sides.
                                    clipTop = leanX * glyphWidths[glyphOff];
                                    h += clipTop;
                                    w -= (clipTop + leanY * glyphWidths[glyphOff]);
                                    // The row is clipped to the window saved for this slice,
                                    // shifting the source offset when the left side is cut.
                                    clipBot = h - clipLeft[idx];
                                    if (clipBot < 0) {
                                        w += clipBot;
                                        clipTop -= clipBot;
                                        h = clipLeft[idx];
                                    }
                                    clipBot = clipLeft[idx] + clipRight[idx] - (h + w);
                                    if (clipBot < 0) {
                                        w += clipBot;
                                    }
                                    if (w > 0) {
                                        // Each row is a one-pixel-high region; anchor 20 is TOP |
                                        // LEFT.
                                        screenGraphics.drawRegion(images[glyphOff], clipTop, 0, w, 1, 0, h, rowY, 20);
                                    }
                                    rowY--;
                                    posX -= stepX;
                                    posW -= stepW;
                                }
                                // Later slices stop above the last row drawn here.
                                drawBottom = rowY + 1;
                            } else {
                                drawBottom = y0n;
                            }
                        }
                    }
                }
                if (++segment >= trackLength) {
                    segment = 0;
                }
                // Bit 5 ends the run after this slice, so the next slice starts new edges.
                if ((flags & 32) != 0) {
                    sliceActive = false;
                }
                continue;
            }
            // Slices that are not drawn still advance the segment, keeping later slices aligned
            // with the projection.
            if (++segment >= trackLength) {
                segment = 0;
            }
        }

        // The final window is stored at index 10 for use after the loop.
        clipLeft[10] = leftX;
        clipRight[10] = rightX;
    }

    private static void updateGame(int dt) throws Exception {
        // Each actor gets its own update before move; bossUnit and traffic are only updated here.
        blinkTick++;
        playerCar.updatePlayer(dt);
        playerCar.move(dt);
        carB.updateChaser(dt);
        carB.move(dt);
        activeSprite.updateRival(dt);
        activeSprite.move(dt);
        allyUnit.updateAlly(dt);
        allyUnit.move(dt);
        bossUnit.updateBoss(dt);
        int k;
        for (k = 0; k < ambientCars.length; k++) {
            ambientCars[k].updateTraffic(dt);
        }

        // The player is clamped first, so collisions test its corrected position.
        playerCar.clampToRoad();
        // No collisions are checked while the player is stopped.
        if (!playerCar.stopped) {
            for (k = 0; k < ambientCars.length; k++) {
                if (ambientCars[k].active) {
                    ambientCars[k].checkCollision();
                }
            }

            if (activeSprite.active) {
                activeSprite.clampToRoad();
                activeSprite.checkCollision();
            }

            if (carB.active) {
                carB.checkCollision();
            }
        }

        bonusPickup.updateBonus(dt);
        if (!playerCar.stopped && allyUnit.active) {
            allyUnit.clampToRoad();
            allyUnit.checkCollision();
        }

        // The rank count freezes once finished is set. With difficulty 1 it is at most 1;
        // otherwise it is activeSprite.count, plus one while that sprite is active and distanceTo
        // returns more than -10.
        if (!finished) {
            if (difficulty == 1) {
                if (activeSprite.active) {
                    rankCounter = 0;
                    if (activeSprite.distanceTo(playerCar) > -10) {
                        rankCounter++;
                    }
                } else {
                    if (activeSprite.remaining() <= 0) {
                        rankCounter = 0;
                    } else {
                        rankCounter = 1;
                    }
                }
            } else {
                rankCounter = activeSprite.count;
                if (activeSprite.active && activeSprite.distanceTo(playerCar) > -10) {
                    rankCounter++;
                }
            }
        }
        // A change in rank sets bit 16 of dirtyFlags, except with difficulty 2.
        if (prevRank != rankCounter) {
            if (difficulty != 2) {
                dirtyFlags |= 16;
            }

            prevRank = rankCounter;
        }

        horizonLine = 190 + (cameraY >> 1);
        bumpOffset = 0;
        // Eases toward the player's height by a weight of dt*5 out of 4096; for example, dt 100
        // gives 500/4096, about 12 percent, and dt 820 or more snaps fully.
        smoothedSpeed += Math.min(Math.max(dt * 5, 0), LERP_SCALE) * (playerCar.height - smoothedSpeed) >> 12;
        cameraSegment = playerCar.segment;
        // The camera trails the player by 640 + fogStart units.
        cameraOffsetZ = playerCar.segmentPos - (640 + fogStart);
        // If that reaches into the previous segment, it steps back one segment and adds 1024. For
        // example, segmentPos 300 with fogStart 0 gives -340, which becomes 684 in the previous
        // segment, wrapping to the last segment from 0.
        if (cameraOffsetZ < 0) {
            cameraOffsetZ += 1024;
            cameraSegment--;
            if (cameraSegment < 0) {
                cameraSegment += trackLength;
            }
            cameraSlope = -(angleX[playerCar.segment] * playerCar.segmentPos) >> 10;
            cameraBob = playerCar.lateral;
            cameraBob -= (FixedMath.sineTable[(((512 - cameraSlope) & 2047))] << 10) >> 12;
            cameraBob -= (FixedMath.sineTable[(((512 - (cameraSlope + angleX[playerCar.segment])) & 2047))] * playerCar.segmentPos) >> 12;
        } else {
            cameraSlope = (angleX[playerCar.segment] * (1024 - playerCar.segmentPos)) >> 10;
            cameraBob = playerCar.lateral - ((FixedMath.sineTable[(((512 - cameraSlope) & 2047))] * playerCar.segmentPos) >> 12);
        }
        // The lateral bump is applied only while alarmActive is false.
        if (!alarmActive) {
            cameraBob += bumpOffset;
        }

        // The camera angle eases toward the camera segment's angleY by dt*3 out of 4096.
        cameraAngle += Math.min(Math.max(dt * 3, 0), LERP_SCALE) * (angleY[cameraSegment] - cameraAngle) >> 12;
        int mapX = mapOriginX + ((angleX[playerCar.segment] * playerCar.segmentPos) >> 10);
        // The map x is divided by the HUD scale and wrapped to 0..2047, then mapped onto 0..239
        // pixels; for example, a wrapped value of 1024 gives 120.
        minimapX = (SCREEN_WIDTH * (((mapX << 7) / hudX) & 2047)) >> 11;
        groundOffset = (SCREEN_WIDTH * (((mapX << 7) / hudY) & 2047)) >> 11;
        int mapY = mapOriginY + ((angleY[playerCar.segment] * playerCar.segmentPos) >> 10);
        // Sky and ground offsets add a component of cameraAngle, divided by each scale, to
        // cameraY.
        int skyX = cameraY + (((FixedMath.sineTable[(((512 - cameraAngle) & 2047))] << 13) / hudX) >> 12);
        int skyY = cameraY + (((FixedMath.sineTable[(((512 - cameraAngle) & 2047))] << 13) / hudY) >> 12);
        skyScroll = sprite1BaseX + (mapY << 2) / hudX + skyX;
        groundScroll = sprite1BaseY + (mapY << 2) / hudY + skyY;
        updateShake(dt);
        updateTimers(dt);

        if (difficulty == 1) {
            // resetActiveSprite runs only on the frame the player's state first becomes 2.
            if (playerCar.state == 2 && playerCar.state != playerCar.prevState) {
                resetActiveSprite();
            }
            // While the rival is inactive with some remaining, event 15 is raised on every update
            // spent on a segment index divisible by 50.
            if (!activeSprite.active && activeSprite.remaining() > 0 && playerCar.segment % 50 == 0) {
                handleEvent(15);
            }
        }
    }

}

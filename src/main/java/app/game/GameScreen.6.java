/*
 * Draws each frame of a pseudo-3D road view on a 240-pixel-wide GameCanvas, with all state kept in
 * static fields. renderFrame runs first updateRoadSegments, then drawRoad, then the sky, mid and
 * ground bands and two horizontally wrapping backgrounds. It then places each visible sprite into
 * one of ten depth slices through queueSprite and calls renderTrack, which paints the slices from
 * far to near. Last come the optional ray and cloud-line effects. Every slice array must hold
 * values for the current frame before renderTrack reads it. Projection is 12-bit fixed point:
 * screen x is 120 + (worldX * scale >> 12) and screen y is horizonY - (worldY * scale >> 12).
 */
package app.game;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen
  extends GameCanvas
  implements Runnable
{
  static final int[] baseTable;
  static final int[][] baseGrid;
  static final int[] limitTable;
  static final int[] stepTable;
  static int mode;
  /**
   * Target of every draw call here, including the clip changes made by setFullClip and clipRect.
   */
  static Graphics graphics;
  static boolean enabled;
  static int tick;
  static int counter;
  static int phase;
  static int step;
  static int timer;
  static int posX;
  static int posY;
  static int speed;
  static int accel;
  static int heading;
  static int distance;
  static int viewOffset;
  static int farDepthLimit;
  /**
   * Screen row where world height zero lands for any slice scale, because the projected height is
   * subtracted from this row.
   */
  static int horizonY;
  static Image farBackground;
  static Image nearBackground;
  static int farScroll;
  static int farTop;
  static int nearScroll;
  static int nearTop;
  static int rayOffset;
  static int skyColor;
  static int midColor;
  static int groundColor;
  static int fogColor;
  /**
   * Depth at which fog begins; blending rises linearly from 0 here to 256 at depth 10240.
   */
  static int fogStart;
  static int wallBaseX;
  static int rayColorLit;
  static int rayColorDim;
  static int bottomFillColor;
  static int segmentCount;
  static byte[] modelPrimitiveCounts;
  static short[][][] modelPrimitives;
  static int[] propHeights;
  static byte[] propTypes;
  static short[] propOffsetsX;
  /**
   * Per segment: the top nibble picks prop (1), wall (2) or model (3), bit 0x800 is a mirror flag,
   * and the low 11 bits index that kind's tables.
   */
  static short[] segmentObjects;
  /**
   * Per segment: both top bits set marks a tunnel, and bit 0x10 marks a tunnel entrance.
   */
  static byte[] segmentFlags;
  /**
   * Index 0 is the nearest slice; each entry is the road segment shown in that slice.
   */
  static int[] sliceSegments;
  static int[] sliceX;
  static int[] sliceZ;
  static int[] sliceY;
  static int[] sliceScale;
  /**
   * Together with sliceClipX and sliceClipWidth this gives each slice's clip rectangle, whose top
   * is always row 56.
   */
  static int[] sliceClipBottom;
  static int[] sliceClipX;
  static int[] sliceClipWidth;
  static short[] sliceSpriteCounts;
  static Sprite2[][] sliceSprites;
  static short[] sliceShadowCounts;
  static Sprite2[][] sliceShadows;
  static int viewBottom;
  static int[] sliceLeft;
  static int[] sliceScreenY;
  static int[] sliceWidth;
  static int wallScroll;
  static int wallShade;
  static int wallSideShade;
  static int wallLightShade;
  static int[] wallColors;
  static short[] wallWidths;
  static short[] wallHeights;
  static int tunnelWallColorA;
  static int tunnelRoofColorA;
  static int tunnelWallColorB;
  static int tunnelRoofColorB;
  static int tunnelEntranceColor;
  static int tunnelEntranceWidth;
  static int tunnelEntranceHeight;
  static int tunnelHeight;
  static Sprite2 playerCar;
  static Sprite2 carB;
  static Sprite2 allyUnit;
  static Sprite2 bossUnit;
  static Sprite2 activeSprite;
  static Sprite2 bonusPickup;
  static Sprite2[] ambientCars;
  /**
   * When set, renderFrame skips the ambient cars and the ray and cloud effects.
   */
  static boolean lowDetail;
  static int[][] sparkles;
  static int rayShiftX;
  static int animFrame;
  /**
   * Shake offsets; shakeX is subtracted from most horizontal draw positions, and the sign of
   * shakeY picks which edge strip renderFrame fills.
   */
  static int shakeX;
  static int shakeY;
  static int[] cloudPoints;
  static int[][] cloudGroups;
  
  /**
   * Slices are painted from 9 down to 0, so nearer geometry overwrites farther geometry, and each
   * slice is clipped to its own rectangle.
   */
  private static void renderTrack()
    throws java.lang.Exception
  {
    // These three hold the screen edges and roof row of the last tunnel slice drawn, so the next,
    // nearer slice can join its walls to them.
    int prevSx1 = 0;
    int prevSx2 = 0;
    int prevSy = 0;
    boolean segSky = false;
    // One tenth of the lateral drift between slices 3 and 0, used by the ray effect; for example
    // sliceX[3]=300 and sliceX[0]=100 give 20.
    rayShiftX = (sliceX[3] - sliceX[0]) / 10;
    // slices are drawn from far to near
    for (int deltaSx = 9; deltaSx >= 0; deltaSx--)
    {
      setFullClip();
      graphics.clipRect(sliceClipX[deltaSx], 56, sliceClipWidth[deltaSx], sliceClipBottom[deltaSx] - 56);
      int seg = sliceSegments[deltaSx];
      int x = sliceX[deltaSx];
      int z = sliceZ[deltaSx];
      int y = sliceY[deltaSx];
      int scale = sliceScale[deltaSx];
      int alpha;
      if (z > fogStart) {
        // The subtraction happens before the shift, so with fogStart=5120 and z=7680 this gives
        // (2560<<8)/5120 = 128, an even blend.
        alpha = (z - fogStart << 8) / (10240 - fogStart);
      } else {
        alpha = 0;
      }
      // checkered banner over the first segment
      if ((seg == 0) && (z > 500))
      {
        // The banner spans world heights 500 to 800 above the slice and is split into 8 columns by
        // 2 rows.
        int y1 = y + 800;
        int y2 = y + 500;
        int x1 = sliceLeft[deltaSx];
        int x2 = x1 + sliceWidth[deltaSx];
        int sy1 = horizonY - (y1 * scale >> 12);
        int sy2 = horizonY - (y2 * scale >> 12);
        for (int sw = 0; sw < 2; sw++)
        {
          // Each row starts on its own parity, so the two rows are offset and form a checker
          // pattern.
          int graySq = sw & 1;
          for (int sx = 0; sx < 8; sx++)
          {
            if (graySq == 0) {
              graphics.setColor(0);
            } else {
              graphics.setColor(16777215);
            }
            // The extra pixel on width and height closes gaps left by truncating division.
            fillClipped(((x2 - x1) * sx >> 3) + x1, ((sy2 - sy1) * sw >> 1) + sy1, (x2 - x1 >> 3) + 1,
              (sy2 - sy1 >> 1) + 1);
            graySq = graySq + 1 & 1;
          }
        }
        graphics.setColor(0);
        // The two posts run from the banner top down to the slice's road row.
        graphics.drawLine(x1, sy1, x1, sliceScreenY[deltaSx]);
        graphics.drawLine(x2, sy1, x2, sliceScreenY[deltaSx]);
      }
      // The overlay is drawn at slice 2 so that slices 1 and 0 can cover it.
      if ((bossUnit.visible) && (deltaSx == 2)) {
        bossUnit.drawOverlay();
      }
      byte segType;
      if (((segType = segmentFlags[seg]) != 0) && ((segType & 0xC0) == 192))
      {
        int sx1;
        int sx2;
        int sy;
        if (deltaSx == 0)
        {
          // The nearest slice spreads the roof across the whole 240-pixel width at the view's top
          // row.
          sx1 = 0 - shakeX;
          sx2 = 240 - shakeX;
          sy = 56;
        }
        else
        {
          sx1 = sliceLeft[deltaSx];
          sx2 = sx1 + sliceWidth[deltaSx];
          // Roof row is the projection of the road height plus tunnelHeight.
          sy = horizonY - ((y + tunnelHeight) * scale >> 12);
        }
        // tunnel walls and roof between this slice and the previous one
        if (segSky)
        {
          int wallColor;
          int roofColor;
          // Colours alternate with segment parity, which gives stripes along the tunnel.
          if ((seg & 0x1) == 0)
          {
            wallColor = tunnelWallColorA;
            roofColor = tunnelRoofColorA;
          }
          else
          {
            wallColor = tunnelWallColorB;
            roofColor = tunnelRoofColorB;
          }
          if (alpha > 0)
          {
            wallColor = blendColor(fogColor, wallColor, alpha);
            roofColor = blendColor(fogColor, roofColor, alpha);
          }
          int topY = sliceScreenY[(deltaSx + 1)];
          graphics.setColor(roofColor);
          fillClipped(sx1, sy, sx2 - sx1, prevSy - sy);
          graphics.setColor(wallColor);
          int botY = sliceScreenY[deltaSx];
          fillTriangleClipped(sx1, sy, sx1, botY, prevSx1, prevSy);
          fillTriangleClipped(prevSx1, prevSy, sx1, botY, prevSx1, topY);
          fillTriangleClipped(sx2, sy, sx2, botY, prevSx2, prevSy);
          fillTriangleClipped(prevSx2, prevSy, sx2, botY, prevSx2, topY);
        }
        prevSx1 = sx1;
        prevSx2 = sx2;
        prevSy = sy;
        segSky = true;
        // tunnel entrance frame
        if ((segType & 0x10) != 0)
        {
          // Side posts are tunnelEntranceWidth/1024 of the roof width; for example a width of 200
          // with tunnelEntranceWidth=256 gives 50-pixel posts.
          int r5 = (sx2 - sx1) * tunnelEntranceWidth >> 10;
          int r6 = sliceScreenY[deltaSx];
          // The frame rises above the roof by the wall's screen height times
          // tunnelEntranceHeight/tunnelHeight.
          int r7 = sy - (r6 - sy) * tunnelEntranceHeight / tunnelHeight;
          int cf3 = tunnelEntranceColor;
          if (alpha > 0) {
            cf3 = blendColor(fogColor, cf3, alpha);
          }
          graphics.setColor(cf3);
          fillClipped(sx1 - r5, r7, r5, r6 - r7);
          fillClipped(sx2, r7, r5, r6 - r7);
          fillClipped(sx1, r7, sx2 - sx1, sy - r7);
          // Clearing the flag stops the nearer slice from joining its walls to slices behind the
          // entrance.
          segSky = false;
        }
      }
      short segSpecial;
      // Objects are drawn only when the slice depth is above 500, so very close slices show none.
      if (((segSpecial = segmentObjects[seg]) != 0) && (z > 500))
      {
        // roadside model built from colour, rectangle, triangle and line primitives
        if (((segSpecial & 0xF000) == 12288) && (deltaSx != 0) && (deltaSx < 15))
        {
          boolean mirrorX = (segSpecial & 0x800) != 0;
          int poolIdx = segSpecial & 0x7FF;
          int color = 0;
          // Opcode p[0]: 0 sets the colour, 1 fills a box on this slice, 2 fills a triangle and 3
          // draws a line; vertices of triangles and lines may lie on later slices.
          for (int prim = 0; prim < modelPrimitiveCounts[poolIdx]; prim++)
          {
            short[] p = modelPrimitives[poolIdx][prim];
            if (p[0] == 0)
            {
              // Packs p[1], p[2] and p[3] as red, green and blue; (255,128,0) gives 0xFF8000.
              color = p[3] + (p[2] << 8) + (p[1] << 16);
              if (alpha != 0) {
                color = blendColor(fogColor, color, alpha);
              }
            }
            else if (p[0] == 1)
            {
              int x5;
              int x5d;
              if (mirrorX)
              {
                // Mirroring reflects the box about the slice's x, so it spans x - p[1] - p[3] to x
                // - p[1].
                x5d = x - p[1];
                x5 = x5d - p[3];
              }
              else
              {
                x5 = p[1] + x;
                x5d = x5 + p[3];
              }
              int y5 = p[2] + y;
              int y5d = y5 + p[4];
              int left = 120 + (x5 * scale >> 12);
              int right = 120 + (x5d * scale >> 12);
              int top = horizonY - (y5d * scale >> 12);
              int bottom = horizonY - (y5 * scale >> 12);
              graphics.setColor(color);
              fillClipped(left, top, right - left, bottom - top);
            }
            else if (p[0] == 2)
            {
              // The high bits of each height word choose a slice offset and the low 13 bits hold
              // the height; for example 16684 gives offset 1 and height 300.
              int idx5 = deltaSx + (p[2] >> 14);
              int idy5 = deltaSx + (p[4] >> 14);
              int idz5 = deltaSx + (p[6] >> 14);
              // A triangle is skipped if any vertex falls past slice 9 or lands on a slice with
              // zero scale; lines below accept slice 10 as well.
              if ((idx5 < 10) && (idy5 < 10) && (idz5 < 10))
              {
                int s5 = sliceScale[idx5];
                int sd5 = sliceScale[idy5];
                int sz5 = sliceScale[idz5];
                if ((s5 != 0) && (sd5 != 0) && (sz5 != 0))
                {
                  int y5 = (p[2] & 0x1FFF) + sliceY[idx5];
                  int y5d = (p[4] & 0x1FFF) + sliceY[idy5];
                  int z5d = (p[6] & 0x1FFF) + sliceY[idz5];
                  int x5;
                  int x5d;
                  int x5z;
                  if (mirrorX)
                  {
                    x5 = -p[1] + sliceX[idx5];
                    x5d = -p[3] + sliceX[idy5];
                    x5z = -p[5] + sliceX[idz5];
                  }
                  else
                  {
                    x5 = p[1] + sliceX[idx5];
                    x5d = p[3] + sliceX[idy5];
                    x5z = p[5] + sliceX[idz5];
                  }
                  int px1 = 120 + (x5 * s5 >> 12);
                  int px2 = 120 + (x5d * sd5 >> 12);
                  int px3 = 120 + (x5z * sz5 >> 12);
                  int py1 = horizonY - (y5 * s5 >> 12);
                  int py2 = horizonY - (y5d * sd5 >> 12);
                  int py3 = horizonY - (z5d * sz5 >> 12);
                  graphics.setColor(color);
                  fillTriangleClipped(px1, py1, px2, py2, px3, py3);
                }
              }
            }
            else if (p[0] == 3)
            {
              int idx5 = deltaSx + (p[2] >> 14);
              int idy5 = deltaSx + (p[4] >> 14);
              if ((idx5 <= 10) && (idy5 <= 10))
              {
                int s5 = sliceScale[idx5];
                int sd5 = sliceScale[idy5];
                if ((s5 != 0) && (sd5 != 0))
                {
                  int y5 = (p[2] & 0x1FFF) + sliceY[idx5];
                  int y5d = (p[4] & 0x1FFF) + sliceY[idy5];
                  int x5;
                  int x5d;
                  if (mirrorX)
                  {
                    x5 = -p[1] + sliceX[idx5];
                    x5d = -p[3] + sliceX[idy5];
                  }
                  else
                  {
                    x5 = p[1] + sliceX[idx5];
                    x5d = p[3] + sliceX[idy5];
                  }
                  int px1 = 120 + (x5 * s5 >> 12);
                  int px2 = 120 + (x5d * sd5 >> 12);
                  int py1 = horizonY - (y5 * s5 >> 12);
                  int py2 = horizonY - (y5d * sd5 >> 12);
                  graphics.setColor(color);
                  graphics.drawLine(px1, py1, px2, py2);
                }
              }
            }
          }
        }
        // roadside wall block with its visible side face
        if ((segSpecial & 0xF000) == 8192)
        {
          // The wall reads slice deltaSx + 1 to place its side face, so it is never drawn at the
          // farthest slice.
          if (deltaSx >= 9) {
            continue;
          }
          boolean mirrorX = (segSpecial & 0x800) != 0;
          int sTreeIdx = segSpecial & 0x7FF;
          int x5 = wallBaseX + wallScroll;
          short tw = wallWidths[sTreeIdx];
          if (mirrorX) {
            // The mirrored wall keeps its width on the other side; an offset of 1000 with width
            // 200 spans 1000..1200 normally and -1200..-1000 mirrored.
            x5 = -x5 - tw;
          }
          int x5d = x5 + tw;
          int left = 120 + ((x + x5) * scale >> 12);
          int right = 120 + ((x + x5d) * scale >> 12);
          int top = horizonY - ((y + wallHeights[sTreeIdx]) * scale >> 12);
          int bottom = horizonY - (y * scale >> 12);
          int nextScale = sliceScale[(deltaSx + 1)];
          int nextY = sliceY[(deltaSx + 1)];
          int nextTop = horizonY - ((nextY + wallHeights[sTreeIdx]) * nextScale >> 12);
          int nextBottom = horizonY - (nextY * nextScale >> 12);
          // The front face is blended toward black by wallShade.
          int frontColor = blendColor(wallColors[sTreeIdx], 0, wallShade);
          if (alpha != 0) {
            frontColor = blendColor(fogColor, frontColor, alpha);
          }
          graphics.setColor(frontColor);
          fillClipped(left, top, right - left, bottom - top);
          int nextRight = 120 + ((sliceX[(deltaSx + 1)] + x5d) * nextScale >> 12);
          int nextLeft = 120 + ((sliceX[(deltaSx + 1)] + x5) * nextScale >> 12);
          // If the far right edge lies right of the near right edge, the right side face shows and
          // is blended toward white; otherwise the left face shows and is darkened.
          if (nextRight > right)
          {
            int sideColor = blendColor(wallColors[sTreeIdx], 16777215, wallLightShade);
            if (alpha != 0) {
              sideColor = blendColor(fogColor, sideColor, alpha);
            }
            graphics.setColor(sideColor);
            fillTriangleClipped(right, top, nextRight, nextTop, right, bottom);
            fillTriangleClipped(nextRight, nextTop, right, bottom, nextRight, nextBottom);
          }
          else
          {
            int sideColor = blendColor(wallColors[sTreeIdx], 0, wallSideShade);
            if (alpha != 0) {
              sideColor = blendColor(fogColor, sideColor, alpha);
            }
            graphics.setColor(sideColor);
            fillTriangleClipped(nextLeft, nextTop, left, top, nextLeft, nextBottom);
            fillTriangleClipped(left, top, nextLeft, nextBottom, left, bottom);
          }
        }
        // scaled roadside prop sprite
        if ((segSpecial & 0xF000) == 4096)
        {
          // This flag is set when bit 0x800 is clear, so props flip in the reverse sense from
          // walls and models.
          boolean mirrorX = (segSpecial & 0x800) == 0;
          int obsType = segSpecial & 0x7FF;
          short offsetX = propOffsetsX[obsType];
          int propType = propTypes[obsType] & 0xFF;
          int x5d = offsetX + x;
          int z5d = propHeights[propType] + y;
          // Scale is (640 + viewOffset) << 12 / z, capped at 4096; z=1280 with viewOffset 0 gives
          // 2048. Since z > 500 here, the division never sees zero.
          drawScaledSprite(10 + propType, Math.min(4096, (640 + viewOffset << 12) / z), 120 + (x5d * scale >> 12),
            horizonY - (z5d * scale >> 12), mirrorX ? 1 : 0);
        }
      }
      if (deltaSx <= 12)
      {
        // Shadows are drawn before sprites in the same slice, so cars cover their own shadows;
        // sprites are already ordered far to near.
        Sprite2[] lane5 = sliceShadows[deltaSx];
        short limit5 = sliceShadowCounts[deltaSx];
        for (int i = 0; i < limit5; i++) {
          lane5[i].drawShadow();
        }
        Sprite2[] lane6 = sliceSprites[deltaSx];
        short limit6 = sliceSpriteCounts[deltaSx];
        for (int i = 0; i < limit6; i++) {
          lane6[i].draw();
        }
      }
    }
    setFullClip();
  }
  
  // fills from clipLeft up to a sloped edge running from (bottomX, bottomY) to (topX, topY)
  private static void fillLeftOfEdge(int bottomX, int topX, int extentA, int extentB, int bottomY, int topY, int clipLeft, int innerColor, int outerColor)
  {
    // An example: topX=50, bottomX=-30, topY=100, bottomY=180 and clipLeft=0 cut the edge at
    // clipLeft, giving edgeY = 100 + 80*(-50)/(-80) + 1 = 151.
    int edgeY = bottomY;
    int cornerX;
    int cornerY;
    int farX;
    if (topX > bottomX)
    {
      if (bottomX < clipLeft)
      {
        edgeY = topY + (bottomY - topY) * (clipLeft - topX) / (bottomX - topX) + 1;
        bottomX = clipLeft;
      }
      cornerX = bottomX;
      cornerY = topY;
      farX = topX;
    }
    else
    {
      if (topX < clipLeft) {
        topX = clipLeft;
      }
      cornerX = topX;
      cornerY = bottomY;
      farX = bottomX;
    }
    int max;
    // Nothing is drawn unless the larger extent passes clipLeft; the inner colour fills from the
    // edge corner out to that extent only when it lies past the edge's far x.
    if ((max = Math.max(extentA, extentB)) > clipLeft)
    {
      if (max > farX)
      {
        graphics.setColor(innerColor);
        graphics.fillRect(cornerX, topY, max - cornerX, bottomY - topY);
      }
      graphics.setColor(outerColor);
      if (farX > clipLeft) {
        graphics.fillTriangle(bottomX, edgeY, topX, topY, cornerX, cornerY);
      }
      if (cornerX > clipLeft) {
        graphics.fillRect(clipLeft, topY, cornerX - clipLeft, bottomY - topY);
      }
    }
  }
  
  // fills from a sloped edge running from (bottomX, bottomY) to (topX, topY) up to clipRight
  private static void fillRightOfEdge(int bottomX, int topX, int extentA, int extentB, int bottomY, int topY, int clipLeft, int clipRight, int innerColor, int outerColor)
  {
    // Mirrors fillLeftOfEdge: the edge is cut at clipRight, and edgeY is interpolated at that
    // column.
    int edgeY = bottomY;
    int cornerX;
    int nearX;
    int cornerY;
    if (topX < bottomX)
    {
      if (bottomX > clipRight)
      {
        edgeY = topY + (bottomY - topY) * (clipRight - topX) / (bottomX - topX) + 1;
        bottomX = clipRight;
      }
      cornerX = bottomX;
      nearX = topX;
      cornerY = topY;
    }
    else
    {
      if (topX > clipRight) {
        topX = clipRight;
      }
      cornerX = topX;
      nearX = bottomX;
      cornerY = bottomY;
    }
    int min;
    if ((min = Math.min(extentA, extentB)) < clipRight)
    {
      if (min < nearX)
      {
        graphics.setColor(innerColor);
        // The inner fill starts no further left than clipLeft.
        if (min < clipLeft) {
          min = clipLeft;
        }
        graphics.fillRect(min, topY, cornerX - min, bottomY - topY);
      }
      graphics.setColor(outerColor);
      if (nearX < clipRight) {
        graphics.fillTriangle(bottomX, edgeY, topX, topY, cornerX, cornerY);
      }
      if (cornerX < clipRight) {
        graphics.fillRect(cornerX, topY, clipRight - cornerX, bottomY - topY);
      }
    }
  }
  
  /**
   * Drawing order sets overlap: backgrounds first, then the slices with their sprites, then the
   * effects on top.
   */
  private static void renderFrame()
    throws java.lang.Exception
  {
    updateRoadSegments();
    setFullClip();
    drawRoad();
    setFullClip();
    int hgGroundA = nearBackground.getHeight();
    int cxA;
    // cxA is the bottom row of the near background, kept at or above viewBottom.
    if ((cxA = nearTop + hgGroundA) > viewBottom)
    {
      hgGroundA = viewBottom - nearTop;
      cxA = viewBottom;
    }
    // The background pass runs only when the farthest clip rectangle, index 10, has width.
    if (sliceClipWidth[10] > 0)
    {
      setFullClip();
      // Shaking opens a strip at the top (positive shakeY, filled with sky) or at the bottom row
      // 290 (negative shakeY).
      if (shakeY > 0)
      {
        graphics.setColor(skyColor);
        graphics.fillRect(0 - shakeX, 56 - shakeY, 240, shakeY);
      }
      else if (shakeY < 0)
      {
        graphics.setColor(bottomFillColor);
        graphics.fillRect(0 - shakeX, 290, 240, -shakeY);
      }
      // Height 234 spans rows 56 to 290, the whole view.
      graphics.clipRect(sliceClipX[10], 56, sliceClipWidth[10], 234);
      int hgGroundB = farBackground.getHeight();
      int cxB;
      if ((cxB = farTop + hgGroundB) > viewBottom)
      {
        hgGroundB = viewBottom - farTop;
        cxB = viewBottom;
      }
      if (farTop > 56)
      {
        graphics.setColor(skyColor);
        graphics.fillRect(0 - shakeX, 56, 240, Math.min(farTop, viewBottom) - 56);
      }
      if (cxB < cxA)
      {
        graphics.setColor(midColor);
        fillClipped(0 - shakeX, cxB, 240, cxA - cxB);
      }
      else
      {
        // With no gap below it, the far background is trimmed to end where the near background
        // ends.
        hgGroundB = cxA - farTop;
      }
      // backgrounds wrap horizontally, so each is drawn in two pieces
      if (hgGroundB > 0)
      {
        // The image is treated as 240 wide and wraps; with farScroll=40, columns 0..199 go to x=40
        // and columns 200..239 go to x=0.
        graphics.drawRegion(farBackground, 0, 0, 240 - farScroll, hgGroundB, 0, farScroll - shakeX, farTop, 0);
        graphics.drawRegion(farBackground, 240 - farScroll, 0, farScroll, hgGroundB, 0, -shakeX, farTop, 0);
      }
      if (hgGroundA > 0)
      {
        graphics.drawRegion(nearBackground, 0, 0, 240 - nearScroll, hgGroundA, 0, nearScroll - shakeX, nearTop, 0);
        graphics.drawRegion(nearBackground, 240 - nearScroll, 0, nearScroll, hgGroundA, 0, -shakeX, nearTop, 0);
      }
      if (cxA < viewBottom)
      {
        graphics.setColor(groundColor);
        graphics.fillRect(0 - shakeX, cxA, 240, viewBottom - cxA);
      }
    }
    if (!lowDetail) {
      for (int i = 0; i < ambientCars.length; i++) {
        queueSprite(ambientCars[i]);
      }
    }
    // Queue order breaks depth ties: a later sprite goes after equal-depth ones, so the player
    // car, queued last, is drawn over them.
    queueSprite(bonusPickup);
    queueSprite(carB);
    queueSprite(activeSprite);
    queueSprite(allyUnit);
    queueSprite(playerCar);
    renderTrack();
    if ((!lowDetail) && (playerCar.effectLevel > 1))
    {
      setFullClip();
      intersectClip(1, 57, 238, 232);
      for (int i = 0; i < 5; i++)
      {
        // Both components come from the same sine table, x at 512 minus the angle and y at the
        // angle, each wrapped to 11 bits.
        int x1 = DataReader.sinTable[(512 - sparkles[i][0] & 0x7FF)] << 4;
        int y1 = DataReader.sinTable[(sparkles[i][0] & 0x7FF)] << 4;
        // The ray runs from radius 20 to radius lim2; rayOffset=0 with sparkles[i][1]=40 gives 10.
        int lim2 = (60 - rayOffset + sparkles[i][1]) / 10;
        // Angles from 624 to 1416 use the lit colour.
        if ((sparkles[i][0] >= 624) && (sparkles[i][0] <= 1416)) {
          graphics.setColor(rayColorLit);
        } else {
          graphics.setColor(rayColorDim);
        }
        graphics.drawLine(120 + (x1 * 20 >> 12), 170 + rayOffset + (y1 * 20 >> 12),
          120 + rayShiftX + (x1 * lim2 >> 12), 170 + rayOffset + (y1 * lim2 >> 12));
      }
      if (playerCar.effectLevel > 2)
      {
        // Steps through the 8 cloud groups, one step every two animation frames.
        int i5 = animFrame >> 1 & 0x7;
        int[] facesInCluster = cloudGroups[i5];
        for (int i6 = 0; i6 < facesInCluster.length; i6++)
        {
          int ii = facesInCluster[i6] * 3;
          int vx = cloudPoints[ii] + playerCar.screenX - playerCar.lean * 15;
          int vy = cloudPoints[(ii + 1)] + playerCar.screenY;
          int vz = 290 - cloudPoints[(ii + 2)];
          int xp;
          if (vy == 125) {
            xp = vx;
          } else {
            // Places xp on the line from (vx, vy) through (120, 125) at row vz; the vy == 125
            // branch avoids dividing by zero.
            xp = 120 - ((120 - vx << 12) / (125 - vy) * (125 - vz) >> 12);
          }
          graphics.setColor(14600869);
          graphics.drawLine(vx, vy, xp, vz);
        }
      }
    }
  }
  
  // inserts a sprite into its slice, keeping each slice's list sorted from far to near
  private static void queueSprite(Sprite2 sprite)
  {
    if (!sprite.visible) {
      return;
    }
    int lane;
    // Lane is the distance in segments from the nearest slice, wrapped around the looping track;
    // with segmentCount=200, nearest segment 198 and sprite segment 2 it is 4.
    if ((lane = sprite.segment - sliceSegments[0]) < 0) {
      lane += segmentCount;
    }
    // Lanes 0 to 8 are always accepted, lane 9 only closer than farDepthLimit, and project is
    // called only for accepted lanes.
    if (((lane < 9) || ((lane == 9) && (sprite.depth < farDepthLimit))) && (sprite.project(lane)))
    {
      short m1 = sliceSpriteCounts[lane];
      Sprite2[] lane5 = sliceSprites[lane];
      int j5 = 0;
      if (m1 < lane5.length)
      {
        // Finds the first entry with smaller depth and shifts the tail right, keeping the lane in
        // descending depth; a full lane leaves the sprite out of the draw list.
        for (; (j5 < m1) && (lane5[j5].depth >= sprite.depth); j5++) {}
        for (int i = m1; i > j5; i--) {
          lane5[i] = lane5[(i - 1)];
        }
        lane5[j5] = sprite;
        sliceSpriteCounts[lane]++;
      }
      // Kinds 0 and 4 also cast a shadow, and shadows are kept in queue order.
      if ((sprite.kind == 0) || (sprite.kind == 4))
      {
        sliceShadows[lane][sliceShadowCounts[lane]] = sprite;
        sliceShadowCounts[lane]++;
      }
    }
  }
}

package game2;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
  public static int groupBase;

  public static int menuIndex2 = 0;
  public static int menuIndex = 0;

  public static boolean paused2;

  public static int gameState;

  public static int ScreenWidth;
  public static short[] frameTable;
  public static int[] groupPositions;
  public static short[] frameOffsets;
  public static byte[] unitSides;
  public static byte[] unitStates;
  public static byte[] sideLists;
  public static int[] entryList;
  public static byte[] imageBuffer = new byte[17786];
  public static int[] unitData;

  public static int[] frameData;

  public static Graphics graphics;

  public static short[] meshVertices;
  public static int[] groupOffsets;
  public static short[] meshSizes;

  public static byte[] bufferB = new byte[17786];

  public static int cellCursor;

  public static int frameTime;

  public static int[] pixels;

  public static DataInputStream resourceStream;

  public static int bossTimer;

  public static int bonusLevel;

  public static int[] intStats = new int[20];

  public static int chainLength;
  public static boolean[] activeFlags;
  public static byte[] flags;
  public static int[] bodyOffsetX;
  public static int[] cameraConfig;

  public static int[] hitPoint;

  public static byte[] angleTable;

  public static int[] boundsPolys;

  private static boolean updateUnit(int unit) {
    int temp, tempU;
    int dist, step, frame1, frame2, dx, dy, dx2, dy2;
    boolean isHit = false;

    if (unitStates[unit] > 0) return false;

    if (bodyOffsetX[(unitData[(2 + (unit * 9) + 4)]) * 2] != 0
        || bodyOffsetX[((unitData[(2 + (unit * 9) + 4)]) * 2) + 1] != 0) return false;

    for (int i = 0; i < chainLength; i++) {
      if (meshSizes[unitData[2 + (unit * 9) + 2]] == cameraConfig[(i * 9) + 4]
          && isPointInQuad(cameraConfig[(i * 9)], cameraConfig[(i * 9) + 1], unit)) {
        tempU = unit;

        dx = cameraConfig[(i * 9)] - unitData[2 + (tempU * 9)];
        dy = cameraConfig[(i * 9) + 1] - unitData[2 + (tempU * 9) + 1];
        dist = isqrt(((dx * dx) + (dy * dy)) >> 8);
        dx = (dx << 8) / dist;
        dy = dx2 = (dy << 8) / dist;
        dy2 = -dx;

        // Distance relative to the quad's radius selects the table entry and the blend fraction
        temp = (dist << 11) / boundsPolys[(unit * 15) + 14];
        step = temp >> 8;
        dist = temp - (step << 8);

        if (step < 0) step = 0;
        else if (step > 7) step = 7;
        frame1 = step << 1;
        frame2 = frame1 + 1;

        dx = (angleTable[frame1] * (step + 7)) >> 3;
        dy = 0;
        if (step <= 6) dy = (angleTable[frame1 + 2] * (step + 8)) >> 3;
        temp = 0;
        if (step < 6) temp = (angleTable[frame1 + 4] * (step + 9)) >> 3;
        dx = interpolate(dx, dy, temp, dist);

        dy = (angleTable[frame2] * (step + 7)) >> 3;
        temp = 0;
        if (step <= 6) temp = (angleTable[frame2 + 2] * (step + 8)) >> 3;
        tempU = 0;
        if (step < 6) tempU = (angleTable[frame2 + 4] * (step + 9)) >> 3;
        dy = interpolate(dy, temp, tempU, dist);

        if (unitSides[unit] == 0) dy2 = -dy2;

        dist = ((dy2 * dx) - (dx2 * dy)) >> 8;
        dy = ((dx2 * dx) + (dy2 * dy)) >> 8;
        dx = dist;

        if (unitSides[unit] == 1) dx = -dx;
        cameraConfig[(i * 9) + 2] = (dx * unitData[(2 + (unit * 9) + 8)]) >> 3;
        cameraConfig[(i * 9) + 3] = (dy * unitData[(2 + (unit * 9) + 8)]) >> 3;
        tempU = unit;
        if (computeAffine(
            hitPoint,
            cameraConfig[(i * 9)],
            cameraConfig[(i * 9) + 1],
            cameraConfig[(i * 9)] + cameraConfig[(i * 9) + 2],
            cameraConfig[(i * 9) + 1] + cameraConfig[(i * 9) + 3],
            boundsPolys[(tempU * 15) + 8],
            boundsPolys[(tempU * 15) + 8 + 1],
            boundsPolys[(tempU * 15) + 10],
            boundsPolys[(tempU * 15) + 10 + 1])) {
          dx = hitPoint[0];
          dy = hitPoint[1];

          if (crossProduct(
                      boundsPolys[(tempU * 15) + 6],
                      boundsPolys[(tempU * 15) + 6 + 1],
                      boundsPolys[(tempU * 15) + 8],
                      boundsPolys[(tempU * 15) + 8 + 1],
                      dx,
                      dy)
                  < 0
              || crossProduct(
                      boundsPolys[(tempU * 15) + 10],
                      boundsPolys[(tempU * 15) + 10 + 1],
                      boundsPolys[(tempU * 15) + 12],
                      boundsPolys[(tempU * 15) + 12 + 1],
                      dx,
                      dy)
                  < 0) {
            if (unitSides[unit] == 0)
              computeAffine(
                  hitPoint,
                  cameraConfig[(i * 9)],
                  cameraConfig[(i * 9) + 1],
                  cameraConfig[(i * 9)] + cameraConfig[(i * 9) + 2],
                  cameraConfig[(i * 9) + 1] + cameraConfig[(i * 9) + 3],
                  boundsPolys[(tempU * 15) + 6],
                  boundsPolys[(tempU * 15) + 6 + 1],
                  boundsPolys[(tempU * 15) + 8],
                  boundsPolys[(tempU * 15) + 8 + 1]);
            else
              computeAffine(
                  hitPoint,
                  cameraConfig[(i * 9)],
                  cameraConfig[(i * 9) + 1],
                  cameraConfig[(i * 9)] + cameraConfig[(i * 9) + 2],
                  cameraConfig[(i * 9) + 1] + cameraConfig[(i * 9) + 3],
                  boundsPolys[(tempU * 15) + 10],
                  boundsPolys[(tempU * 15) + 10 + 1],
                  boundsPolys[(tempU * 15) + 12],
                  boundsPolys[(tempU * 15) + 12 + 1]);
            dx = hitPoint[0];
            dy = hitPoint[1];
          }
          cameraConfig[(i * 9)] = dx;
          cameraConfig[(i * 9) + 1] = dy;
        }
        isHit = true;
      }
    }
    unitStates[unit] = 1;

    temp = unit;

    detachEntry(unitData[(2 + (temp * 9) + 4)]);
    releaseEntry(unitData[(2 + (temp * 9) + 5)]);
    activeFlags[unitData[(2 + (temp * 9) + 2)]] = false;
    activeFlags[unitData[(2 + (temp * 9) + 3)]] = true;
    return isHit;
  }

  private static void computeBoundsPolygon() {
    int poly1, poly2;
    int edge1, edge2;
    int vx, len2, len1;
    int ux, uy, vx2, vy2;
    int dvx1, dvy1, tempU;
    int k, v3OffsetX, v3OffsetY;
    int a1x, a1y, a2x, a2y, b1x, b1y, b2x, b2y;
    int base, centerX, centerY, radius;

    for (int i = 2; i < 2 + sideLists[0]; i++) unitSides[sideLists[i]] = 0;
    for (int i = 2 + sideLists[0]; i < 2 + sideLists[0] + sideLists[1]; i++)
      unitSides[sideLists[i]] = 1;

    // Positions to 24.8 fixed point, field 8 scaled by 230/256
    for (k = 0; k < 4; k++) {
      int temp = k;

      unitData[2 + (temp * 9)] = (unitData[2 + (temp * 9)] << 8) + 128;
      unitData[2 + (temp * 9) + 1] = (unitData[2 + (temp * 9) + 1] << 8) + 128;
      unitData[2 + (temp * 9) + 8] = (230 * unitData[2 + (temp * 9) + 8]) >> 8;
    }
    boundsPolys = new int[4 * 15];
    for (k = 0; k < 4; k++) {
      poly1 = unitData[2 + (k * 9) + 2];
      poly2 = unitData[2 + (k * 9) + 3];

      // Longest edge with the wanted tag in each of the two groups
      edge1 = 0;
      edge2 = 0;
      len1 = 0;
      for (int j = 0; j < groupOffsets[groupBase + poly1]; j++) {
        if ((meshVertices[groupOffsets[poly1] + (j * 5) + 4] >> 8)
            == unitData[2 + (k * 9) + 6]) {
          dvx1 =
              ((frameTable[(meshVertices[groupOffsets[poly1] + (j * 5) + 1] << 1)] << 4)
                      + groupPositions[(poly1 * 2)])
                  - ((frameTable[(meshVertices[groupOffsets[poly1] + (j * 5)] << 1)] << 4)
                      + groupPositions[(poly1 * 2)]);
          dvy1 =
              ((frameTable[((meshVertices[groupOffsets[poly1] + (j * 5) + 1] << 1) + 1)]
                          << 4)
                      + groupPositions[(poly1 * 2) + 1])
                  - ((frameTable[((meshVertices[groupOffsets[poly1] + (j * 5)] << 1) + 1)]
                          << 4)
                      + groupPositions[(poly1 * 2) + 1]);
          vx = ((dvx1 * dvx1) + (dvy1 * dvy1)) >> 8;

          if (vx >= len1) {
            len1 = vx;
            edge1 = j;
          }
        }
      }

      len2 = 0;
      for (int j = 0; j < groupOffsets[groupBase + poly2]; j++) {
        if ((meshVertices[groupOffsets[poly2] + (j * 5) + 4] >> 8)
            == unitData[2 + (k * 9) + 7]) {
          dvx1 =
              ((frameTable[(meshVertices[groupOffsets[poly2] + (j * 5) + 1] << 1)] << 4)
                      + groupPositions[(poly2 * 2)])
                  - ((frameTable[(meshVertices[groupOffsets[poly2] + (j * 5)] << 1)] << 4)
                      + groupPositions[(poly2 * 2)]);
          dvy1 =
              ((frameTable[((meshVertices[groupOffsets[poly2] + (j * 5) + 1] << 1) + 1)]
                          << 4)
                      + groupPositions[(poly2 * 2) + 1])
                  - ((frameTable[((meshVertices[groupOffsets[poly2] + (j * 5)] << 1) + 1)]
                          << 4)
                      + groupPositions[(poly2 * 2) + 1]);
          vx = ((dvx1 * dvx1) + (dvy1 * dvy1)) >> 8;

          if (vx >= len2) {
            len2 = vx;
            edge2 = j;
          }
        }
      }

      // Unit normals of the two sides joining the chosen edges
      dvx1 =
          -((frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5)] << 1) + 1]
                      << 4)
                  + groupPositions[(poly2 * 2) + 1])
              + ((frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5) + 1] << 1)
                              + 1]
                          << 4)
                      + groupPositions[(poly1 * 2) + 1]);
      dvy1 =
          (frameTable[(meshVertices[groupOffsets[poly2] + edge2 * 5] << 1)] << 4)
              + groupPositions[poly2 * 2]
              - ((frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5) + 1] << 1)]
                      << 4)
                  + groupPositions[poly1 * 2]);
      vx = (dvx1 * dvx1) + (dvy1 * dvy1);
      len1 = isqrt(vx >> 8);
      ux = (dvx1 << 8) / len1;
      uy = (dvy1 << 8) / len1;

      dvx1 =
          -((frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5)] << 1) + 1]
                      << 4)
                  + groupPositions[(poly1 * 2) + 1])
              + ((frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5) + 1] << 1)
                              + 1]
                          << 4)
                      + groupPositions[(poly2 * 2) + 1]);
      dvy1 =
          (frameTable[(meshVertices[groupOffsets[poly1] + edge1 * 5] << 1)] << 4)
              + groupPositions[poly1 * 2]
              - ((frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5) + 1] << 1)]
                      << 4)
                  + groupPositions[poly2 * 2]);
      vx = (dvx1 * dvx1) + (dvy1 * dvy1);
      len1 = isqrt(vx >> 8);
      vx2 = (dvx1 << 8) / len1;
      vy2 = (dvy1 << 8) / len1;

      // Farthest vertex of both groups along each normal
      v3OffsetX = 0;
      for (int z = 0; z < 2; z++) {
        tempU = poly1;
        if (z == 1) tempU = poly2;
        for (int j = 0; j < groupOffsets[groupBase + tempU]; j++) {
          dvx1 =
              ((frameTable[(meshVertices[groupOffsets[tempU] + (j * 5)] << 1)] << 4)
                      + groupPositions[tempU * 2])
                  - ((frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5)] << 1)]
                          << 4)
                      + groupPositions[poly2 * 2]);
          dvy1 =
              ((frameTable[(meshVertices[groupOffsets[tempU] + (j * 5)] << 1) + 1] << 4)
                      + groupPositions[(tempU * 2) + 1])
                  - ((frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5)] << 1)
                              + 1]
                          << 4)
                      + groupPositions[(poly2 * 2) + 1]);

          if ((len1 = (dvx1 * ux + dvy1 * uy) >> 8) > v3OffsetX) {
            v3OffsetX = len1;
          }
        }
      }

      v3OffsetY = 0;
      for (int z = 0; z < 2; z++) {
        tempU = poly1;
        if (z == 1) tempU = poly2;
        for (int j = 0; j < groupOffsets[groupBase + tempU]; j++) {
          dvx1 =
              ((frameTable[(meshVertices[groupOffsets[tempU] + (j * 5)] << 1)] << 4)
                      + groupPositions[tempU * 2])
                  - ((frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5) + 1]
                              << 1)]
                          << 4)
                      + groupPositions[poly2 * 2]);
          dvy1 =
              ((frameTable[(meshVertices[groupOffsets[tempU] + (j * 5)] << 1) + 1] << 4)
                      + groupPositions[(tempU * 2) + 1])
                  - ((frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5) + 1]
                              << 1)
                          + 1]
                          << 4)
                      + groupPositions[(poly2 * 2) + 1]);

          if ((len1 = (dvx1 * vx2 + dvy1 * vy2) >> 8) > v3OffsetY) {
            v3OffsetY = len1;
          }
        }
      }

      // The two sides pushed out to the farthest vertices
      a1x = (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5) + 1] << 1)] << 4)
          + groupPositions[poly1 * 2]
          + ((v3OffsetX * ux) >> 8);
      a1y = (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5) + 1] << 1) + 1] << 4)
          + groupPositions[(poly1 * 2) + 1]
          + ((v3OffsetX * uy) >> 8);
      a2x = (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5)] << 1)] << 4)
          + groupPositions[poly2 * 2]
          + ((v3OffsetX * ux) >> 8);
      a2y = (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5)] << 1) + 1] << 4)
          + groupPositions[(poly2 * 2) + 1]
          + ((v3OffsetX * uy) >> 8);
      b1x = (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5) + 1] << 1)] << 4)
          + groupPositions[poly2 * 2]
          + ((v3OffsetY * vx2) >> 8);
      b1y = (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5) + 1] << 1) + 1] << 4)
          + groupPositions[(poly2 * 2) + 1]
          + ((v3OffsetY * vy2) >> 8);
      b2x = (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5)] << 1)] << 4)
          + groupPositions[poly1 * 2]
          + ((v3OffsetY * vx2) >> 8);
      b2y = (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5)] << 1) + 1] << 4)
          + groupPositions[(poly1 * 2) + 1]
          + ((v3OffsetY * vy2) >> 8);

      base = (k * 15);
      computeAffine(
          hitPoint,
          b1x,
          b1y,
          b2x,
          b2y,
          (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5)] << 1)] << 4)
              + groupPositions[(poly1 * 2)],
          (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5)] << 1) + 1] << 4)
              + groupPositions[(poly1 * 2) + 1],
          (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5) + 1] << 1)] << 4)
              + groupPositions[(poly1 * 2)],
          (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5) + 1] << 1) + 1] << 4)
              + groupPositions[(poly1 * 2) + 1]);
      boundsPolys[base + 4] = hitPoint[0];
      boundsPolys[base + 4 + 1] = hitPoint[1];

      computeAffine(
          hitPoint,
          a1x,
          a1y,
          a2x,
          a2y,
          (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5)] << 1)] << 4)
              + groupPositions[(poly1 * 2)],
          (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5)] << 1) + 1] << 4)
              + groupPositions[(poly1 * 2) + 1],
          (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5) + 1] << 1)] << 4)
              + groupPositions[(poly1 * 2)],
          (frameTable[(meshVertices[groupOffsets[poly1] + (edge1 * 5) + 1] << 1) + 1] << 4)
              + groupPositions[(poly1 * 2) + 1]);
      boundsPolys[base + 6] = hitPoint[0];
      boundsPolys[base + 6 + 1] = hitPoint[1];

      computeAffine(
          hitPoint,
          a1x,
          a1y,
          a2x,
          a2y,
          (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5)] << 1)] << 4)
              + groupPositions[(poly2 * 2)],
          (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5)] << 1) + 1] << 4)
              + groupPositions[(poly2 * 2) + 1],
          (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5) + 1] << 1)] << 4)
              + groupPositions[(poly2 * 2)],
          (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5) + 1] << 1) + 1] << 4)
              + groupPositions[(poly2 * 2) + 1]);
      boundsPolys[base + 8] = hitPoint[0];
      boundsPolys[base + 8 + 1] = hitPoint[1];

      computeAffine(
          hitPoint,
          b1x,
          b1y,
          b2x,
          b2y,
          (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5)] << 1)] << 4)
              + groupPositions[(poly2 * 2)],
          (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5)] << 1) + 1] << 4)
              + groupPositions[(poly2 * 2) + 1],
          (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5) + 1] << 1)] << 4)
              + groupPositions[(poly2 * 2)],
          (frameTable[(meshVertices[groupOffsets[poly2] + (edge2 * 5) + 1] << 1) + 1] << 4)
              + groupPositions[(poly2 * 2) + 1]);
      boundsPolys[base + 10] = hitPoint[0];
      boundsPolys[base + 10 + 1] = hitPoint[1];

      boundsPolys[base + 12] = boundsPolys[base + 2] = boundsPolys[base] =
          boundsPolys[base + 4];
      boundsPolys[base + 12 + 1] =
          boundsPolys[base + 2 + 1] =
              boundsPolys[base + 1] = boundsPolys[base + 4 + 1];

      // Bounding box of the quad corners
      for (int i = 3; i < 7; i++) {
        if (boundsPolys[base + i * 2] < boundsPolys[base])
          boundsPolys[base] = boundsPolys[base + i * 2];
        if (boundsPolys[base + i * 2] > boundsPolys[base + 2])
          boundsPolys[base + 2] = boundsPolys[base + i * 2];

        if (boundsPolys[base + i * 2 + 1] < boundsPolys[base + 1])
          boundsPolys[base + 1] = boundsPolys[base + i * 2 + 1];
        if (boundsPolys[base + i * 2 + 1] > boundsPolys[base + 2 + 1])
          boundsPolys[base + 2 + 1] = boundsPolys[base + i * 2 + 1];
      }

      // Largest distance from the unit position to a corner
      centerX = unitData[2 + (k * 9)];
      centerY = unitData[2 + (k * 9) + 1];
      radius = 0;
      for (int i = 2; i < 6; i++) {
        dvx1 = (boundsPolys[base + i * 2] - centerX);
        dvy1 = (boundsPolys[base + i * 2 + 1] - centerY);
        if ((len1 = isqrt((dvx1 * dvx1 + dvy1 * dvy1) >> 8)) > radius) {
          radius = len1;
          boundsPolys[base + 14] = radius;
        }
      }
    }
  }

  // Inside the bounding box and not outside any of the quad's edges
  private static boolean isPointInQuad(int dotX, int dotY, int tempU) {
    tempU *= 15;
    if (dotX < boundsPolys[tempU]
        || dotX >= boundsPolys[tempU + 2]
        || dotY < boundsPolys[tempU + 1]
        || dotY >= boundsPolys[tempU + 2 + 1]) return false;

    for (int j = 3; j < 7; j++)
      if (crossProduct(
              boundsPolys[tempU + (j - 1) * 2],
              boundsPolys[tempU + (j - 1) * 2 + 1],
              boundsPolys[tempU + j * 2],
              boundsPolys[tempU + j * 2 + 1],
              dotX,
              dotY)
          < 0) return false;
    return true;
  }

  private static int crossProduct(int dotX1, int dotY1, int dotX2, int dotY2, int dotX3, int dotY3) {
    return ((dotX3 - dotX1) * (dotY2 - dotY1)) - ((dotX2 - dotX1) * (dotY3 - dotY1));
  }

  private static void resetUnit(int unit) {
    unitStates[unit] = 0;

    for (int i = 0; i < chainLength; i++) {
      if (isPointInQuad(cameraConfig[(i * 9)], cameraConfig[(i * 9) + 1], unit))
        unitStates[unit] = 2;
    }

    int temp = unit;
    if (unitStates[(temp)] == 0) {
      releaseEntry(unitData[(2 + (temp * 9) + 4)]);
      detachEntry(unitData[(2 + (temp * 9) + 5)]);
      activeFlags[unitData[(2 + (temp * 9) + 2)]] = true;
      activeFlags[unitData[(2 + (temp * 9) + 3)]] = false;
    }
  }

  private static void releaseEntry(int id) {
    if ((flags[id] & 2) == 2)
      for (int i = 0; i < cellCursor; i++)
        if (entryList[i << 1] >> 20 == id) {
          for (int j = i + 1; j < cellCursor; j++) {
            entryList[(j - 1) << 1] = entryList[j << 1];
            entryList[((j - 1) << 1) + 1] = entryList[(j << 1) + 1];
          }
          cellCursor--;
          break;
        }
    flags[id] = 1;
  }

  private static void detachEntry(int id) {
    if ((flags[id] & 2) == 2)
      for (int i = 0; i < cellCursor; i++)
        if (entryList[i << 1] >> 20 == id) {
          for (int j = i + 1; j < cellCursor; j++) {
            entryList[(j - 1) << 1] = entryList[j << 1];
            entryList[((j - 1) << 1) + 1] = entryList[(j << 1) + 1];
          }
          cellCursor--;
          break;
        }
    flags[id] = 0;
  }

  private static void addEntry(int id, int group, int size, boolean interactive) {
    if (size < 0) return;

    detachEntry(id);

    if (cellCursor < 128) {
      if (size == 0)
        size = (frameData[(group << 1)] & 63) * (frameData[(group << 1)] >> 6);

      entryList[(cellCursor << 1)] = id << 20;
      entryList[(cellCursor << 1) + 1] =
          (interactive ? 0x80000000 : 0x00000000) | (group << 22) | size;
      cellCursor++;
      flags[id] = 2;
    }
  }

  private static void addEntryPlain(int id, int group, int size) {
    addEntry(id, group, size, false);
  }

  private static void shiftPosition(int unit, int dotX, int dotY) {
    bodyOffsetX[(unit) * 2] += dotX;
    bodyOffsetX[((unit) * 2) + 1] += dotY;
  }

  private static void resetPosition(int unit) {
    shiftPosition(unit, -bodyOffsetX[(unit) * 2], -bodyOffsetX[((unit) * 2) + 1]);
  }
}

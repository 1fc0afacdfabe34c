/*
 * Converts one packed bitmap into a TrueType outline made only of on-curve points on pixel
 * corners. The constructor unpacks rows into a padded label grid and clears background reachable
 * from the border. It labels each 4-connected set-pixel region and each enclosed hole as a
 * contour, then traces each boundary with traceContour. The resulting extents and widths are
 * folded into FontMetrics for hhea, hmtx, head and maxp.
 */
package font.truetype;

import java.awt.Point;
import java.util.ArrayList;

final class PixelGlyph extends Glyph {
  /**
   * Pops one cell, gives each neighbour still equal to mark the popped cell's label and pushes it;
   * callers repeat until the stack is empty. Cells are pushed only once relabelled, so the stack
   * stays within the pixel count.
   */
  private static int floodFillLabel(final int[] scratch, int stackLength, final int[] field, final int[] directions, int mark) {
    int center = scratch[--stackLength];
    int centerLabel = field[center];
    for (int i = 0; i < directions.length; i++) {
      int neighbor = center + directions[i];
      if (field[neighbor] == mark) {
        field[neighbor] = centerLabel;
        scratch[stackLength++] = neighbor;
      }
    }
    return stackLength;
  }
  
  PixelGlyph(FontMetrics fontMetrics, TtfOptions options, int[] packedData, int glyphIndex) {
    int unicode = packedData[0];
    this.unicode = unicode;
    int packedWidth = packedData[1], packedHeight = packedData[2];
    // A zero-size grid yields an empty glyph with zero advance and no outline.
    if (packedWidth * packedHeight == 0) {
      fontMetrics.advanceWidths[glyphIndex] = 0;
      return;
    }
    
    int pixelWidth, pixelHeight;
    if (options.version < 0) {
      pixelWidth = options.headerSize / packedWidth;
      pixelHeight = options.headerSize / packedHeight;
    } else {
      pixelWidth = options.version / packedWidth;
      pixelHeight = options.headerSize / packedHeight;
    }
    
    xMin = 32767; // these values are narrowed in addPoint
    xMax = -32768;
    yMin = 32767;
    yMax = -32768;
    
    // the pixel grid is padded by two cells on every side
    int w = packedWidth + 4, h = packedHeight + 4;
    // Set pixels start as layerNull and clear ones as layerBlack; border cells stay at layerNotch
    // (0).
    final int layerBlack = -2, layerNull = -1, layerNotch = 0;
    final int[] EightWay = {
      w, w + 1, 1, 1-w, -w, -1-w, -1, w-1
    };
    final int[] Neumann = {
      w, 1, -w, -1
    };
    // Indexes 0 to 3 move down, right, up and left, matching Neumann, since a larger row index
    // means a lower y.
    final int[] gridOffsetX = { 0, +pixelWidth, 0, -pixelWidth };
    final int[] gridOffsetY = { -pixelHeight, 0, +pixelHeight, 0 };
    
    int[] layers = new int[w*h];
    int i = 3;
    for (int row = 2; row < h-2; row++) {
      int top = row*w;
      // One int per row, with the leftmost column in bit packedWidth-1; at width 5, 0b10001 sets
      // columns 2 and 6 of the padded grid, so widths above 32 do not fit one int.
      int bits = packedData[i++];
      int shift = packedWidth-1;
      for (int col = 2; col < w-2; col++) {
        layers[top+col] = ((bits >>> shift) & 1) + layerBlack;
        shift--;
      }
    }
    
    int[] queue = new int[packedWidth*packedHeight];
    int stackLength = 0;
    
    // clear the background that is connected to the border
    for (int row = 1; row < h-1; row++) {
      int top = row*w;
      for (int col = 1; col < w-1; col++) {
        if (layers[top+col] == layerNotch) {
          queue[stackLength++] = top+col;
          while (stackLength > 0) {
            stackLength = floodFillLabel(queue, stackLength, layers, EightWay, layerBlack);
          }
        }
      }
    }
    
    // start labeling
    int contourIndex = layerNotch + 1;
    
    // build exterior contours
    for (int row = 1; row < h-1; row++) {
      int top = row*w;
      for (int col = 1; col < w-1; col++) {
        if (layers[top+col] == layerNull) {
          layers[top+col] = contourIndex;
          queue[stackLength++] = top+col;
          while (stackLength > 0) {
            stackLength = floodFillLabel(queue, stackLength, layers, Neumann, layerNull);
          }
          contourIndex++;
        }
      }
    }
    
    // Labels below this belong to set-pixel regions and holes get the higher ones, which decides
    // the trace direction.
    int outerContourLimit = contourIndex;
    
    // build interior contours
    for (int row = 1; row < h-1; row++) {
      int top = row*w;
      for (int col = 1; col < w-1; col++) {
        if (layers[top+col] == layerBlack) {
          layers[top+col] = contourIndex;
          queue[stackLength++] = top+col;
          while (stackLength > 0) {
            stackLength = floodFillLabel(queue, stackLength, layers, Neumann, layerBlack);
          }
          contourIndex++;
        }
      }
    }
    
    contourCount = contourIndex - 1;
    endPtsOfContours = new int[contourCount];
    ArrayList pointList;
    (pointList = new ArrayList()).add(new Point(0, 0));
    
    int pointIndex = 0;
    
    for (int contour = 1; contour < contourIndex; contour++) {
      scanLayers:
      for (int row = 2; row < h-2; row++) {
        int top = row*w;
        for (int col = 2; col < w-2; col++) {
          int here = top+col;
          if (layers[here] != contour) continue;
          // The start is the top-left corner of the first labelled cell in scan order; with 16
          // rows of 128 units and flags 512, the top row gives y = 16*128 - 512 = 1536.
          int x = ( (here % w)-2 )*pixelWidth, y = ( h-(here/w)-2 )*pixelHeight - options.flags;
          pointIndex = traceContour(
            contour,
            pointList, layers, (contour < outerContourLimit ? -1 : 1), here,
            x, y, addPoint(pointList, x, y, pointIndex),
            Neumann, gridOffsetX, gridOffsetY
          );
          break scanLayers;
        }
      }
    }
    
    if (fontMetrics.xMin > xMin) fontMetrics.xMin = xMin;
    if (fontMetrics.yMin > yMin) fontMetrics.yMin = yMin;
    if (fontMetrics.xMax < xMax) fontMetrics.xMax = xMax;
    if (fontMetrics.yMax < yMax) fontMetrics.yMax = yMax;
    
    int advanceWidth;
    if (options.version < 0) advanceWidth = options.headerSize; else advanceWidth = options.version;
    fontMetrics.advanceWidths[glyphIndex] = advanceWidth;
    if (advanceWidth > fontMetrics.advanceWidthMax) fontMetrics.advanceWidthMax = advanceWidth;
    int leftSideBearing = xMin;
    fontMetrics.leftSideBearings[glyphIndex] = leftSideBearing;
    if (fontMetrics.minLsb > leftSideBearing) fontMetrics.minLsb = leftSideBearing;
    // With an advance of 1024, xMin 128 and xMax 896, this gives 128, and xMaxExtent below gives
    // 896.
    rightSideBearing = advanceWidth - ( leftSideBearing + ( xMax - xMin ) );
    if (fontMetrics.xMinBound > rightSideBearing) fontMetrics.xMinBound = rightSideBearing;
    xMaxExtent = leftSideBearing + ( xMax - xMin );
    if (fontMetrics.xMaxBound < xMaxExtent) fontMetrics.xMaxBound = xMaxExtent;
    
    if (contourCount == 0) return;
    
    instructionLength = 0;
    pointCount = pointList.size()-1;
    flags = new int[pointCount+1];
    xCoords = new int[pointCount+1];
    yCoords = new int[pointCount+1];
    for (i = 0; i <= pointCount; i++) {
      Point point = (Point)pointList.get(i);
      flags[i] = 0x0001;
      xCoords[i] = point.x;
      yCoords[i] = point.y;
    }
    
    // calculate sizes
    if (pointCount > fontMetrics.maxPoints) fontMetrics.maxPoints = pointCount;
    if (contourCount > fontMetrics.flags) fontMetrics.flags = contourCount;
    // 10 header bytes, 2 per contour end point, 2 for instruction length and 5 per point: one flag
    // byte and two 2-byte coordinates, since the flag sets only the on-curve bit.
    length = 10 + (contourCount << 1) + 2 + (pointCount * 5);
    
    if (unicode == '_') {
      fontMetrics.underlineThickness = yMax - yMin;
      fontMetrics.underlinePosition = yMax;
    } else if (unicode == '-') {
      fontMetrics.strikeoutPosition = yMax;
    } else if (unicode == 'H') {
      fontMetrics.capHeight = yMax;
    } else if (unicode == 'x') {
      fontMetrics.xHeight = yMax;
    }
  }
  
  private int addPoint(ArrayList pointList, int x, int y, int pointIndex) {
    pointList.add(new Point(x, y));
    if (x < xMin) xMin = x;
    if (x > xMax) xMax = x;
    if (y < yMin) yMin = y;
    if (y > yMax) yMax = y;
    return pointIndex+1;
  }
  
  /**
   * Starting from a region's top-left corner, walks one cell edge per step and adds a point only
   * at corners, until it reaches the start again, then records the contour's last point. Outer
   * regions start downward and turn with -1, holes start rightward with +1, so the two wind in
   * opposite directions.
   */
  private int traceContour(
    final int contourTag,
    final ArrayList pointList, final int[] layers, final int contourDirection, final int start,
    final int xStart, final int yStart, int pointIndex,
    final int[] Neumann, final int[] gridOffsetX, final int[] gridOffsetY
  ) {
    // walk along the edge of the labeled region until the start point is reached again
    int index = start, x = xStart, y = yStart;
    int j = contourDirection == -1 ? 0 : 1;
    next:
    while (true) {
      int i = j;
      while (true) {
        int ahead = index + Neumann[i];
        // The cell ahead and to the side away from the region; if it belongs to the region, the
        // edge turns toward it at a concave corner.
        int diagonal = ahead + Neumann[(i + contourDirection) & 0x3];
        if (layers[ahead] != contourTag) break;
        x += gridOffsetX[i];
        y += gridOffsetY[i];
        if (x == xStart && y == yStart) break next;
        if (layers[diagonal] == contourTag) {
          // turn towards the diagonal cell
          pointIndex = addPoint(pointList, x, y, pointIndex);
          i = (i + contourDirection) & 0x3;
          index = diagonal;
        } else {
          index = ahead;
        }
      }
      // blocked ahead: turn the other way
      x += gridOffsetX[i];
      y += gridOffsetY[i];
      if (x == xStart && y == yStart) break;
      pointIndex = addPoint(pointList, x, y, pointIndex);
      j = (i - contourDirection) & 0x3;
    }
    // pointIndex counts real points, so this is the zero-based index of the contour's last point.
    endPtsOfContours[contourTag-1] = pointIndex - 1;
    return pointIndex;
  }
}

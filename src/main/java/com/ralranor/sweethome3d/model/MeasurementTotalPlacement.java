package com.ralranor.sweethome3d.model;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

/**
 * Placement of the total label of an area measurement. The interior point
 * with the largest clearance (distance to the outline) in the largest
 * polygon is searched by recursively dividing square cells, discarding the
 * cells that can't improve the best clearance found so far.
 */
public final class MeasurementTotalPlacement {

  /**
   * Fraction of the best clearance that a preferred point must reach to be
   * used as the placement of the label.
   */
  public static final double KEEP_FRACTION = 0.7;

  public final double x;
  public final double y;
  public final double clearanceCm;

  private MeasurementTotalPlacement(double x, double y, double clearanceCm) {
    this.x = x;
    this.y = y;
    this.clearanceCm = clearanceCm;
  }

  /**
   * Distance of a point to the outline of all the polygons if it is inside
   * the area, or -1 if it is outside. Even-odd criterion.
   */
  public static double depth(List<float[][]> polygons, double px, double py) {
    boolean inside = false;
    double minDistance = Double.MAX_VALUE;
    for (float[][] points : polygons) {
      for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
        float[] p1 = points[i];
        float[] p2 = points[j];
        // Even-odd ray crossing. The first test ensures p1[1] != p2[1], so the division never
        // divides by zero.
        if ((p1[1] > py) != (p2[1] > py) && px < (p2[0] - p1[0]) * (py - p1[1]) / (p2[1] - p1[1]) + p1[0]) {
          inside = !inside;
        }
        minDistance = Math.min(minDistance, Line2D.ptSegDist(p1[0], p1[1], p2[0], p2[1], px, py));
      }
    }
    // The clearance is the minimum over every polygon, holes included.
    return inside ? minDistance : -1;
  }

  /**
   * Returns where to place the label of the measure, or null if it is not
   * possible (degenerate polygon).
   *
   * @param preferredPoint preferred point to place the label as long as it does
   *          not lose too much clearance compared to the best one (may be null)
   */
  public static MeasurementTotalPlacement place(List<float[][]> polygons, double[] preferredPoint) {
    // Largest outer polygon, followed by the polygons it contains
    List<float[][]> interiorPolygons = largestPart(polygons);
    if (interiorPolygons.isEmpty()) {
      return null;
    }
    float[][] interiorPolygon = interiorPolygons.get(0);

    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for (float[] point : interiorPolygon) {
      minX = Math.min(minX, point[0]);
      minY = Math.min(minY, point[1]);
      maxX = Math.max(maxX, point[0]);
      maxY = Math.max(maxY, point[1]);
    }

    // Initial cell size: the smallest side of the bounding box
    double size = Math.min(maxX - minX, maxY - minY);
    // The negated test also rejects NaN bounds, as well as a zero width or height.
    if (!(size > 0)) {
      return null;
    }
    // Precision of the division: 0.5 or 1/400 of the polygon,
    // whichever is greater
    double epsilon = Math.max(0.5, Math.max(maxX - minX, maxY - minY) / 400);

    PriorityQueue<double[]> queue = new PriorityQueue<>(64, new Comparator<double[]>() {
      public int compare(double[] c1, double[] c2) {
        // Divide first the cells with the highest potential
        return Double.compare(c2[3], c1[3]);
      }
    });

    double h = size / 2;
    // The grid covers the bounding box, and the last row and column may extend past it.
    for (double xc = minX; xc < maxX; xc += size) {
      for (double yc = minY; yc < maxY; yc += size) {
        queue.add(cell(interiorPolygons, xc + h, yc + h, h));
      }
    }

    // Start from the centroid of the outer polygon, or from the center of the
    // bounding box if it has a greater clearance
    double[] best = centroidCell(interiorPolygons, interiorPolygon);
    double[] boundingBoxCenter = cell(interiorPolygons, (minX + maxX) / 2, (minY + maxY) / 2, 0);
    if (boundingBoxCenter[2] > best[2]) {
      best = boundingBoxCenter;
    }

    int iterationCount = 0;
    // The cap bounds the running time. When it is reached, the best cell found so far is used.
    while (!queue.isEmpty() && iterationCount++ < 20000) {
      double[] c = queue.poll();
      if (c[2] > best[2]) {
        best = c;
      }
      // The potential is an upper bound of the clearance anywhere in the cell, so this cell and
      // its children can't beat best by more than epsilon.
      if (c[3] - best[2] <= epsilon) {
        // This cell can't noticeably improve the best clearance
        continue;
      }
      h = c[4] / 2;
      queue.add(cell(interiorPolygons, c[0] - h, c[1] - h, h));
      queue.add(cell(interiorPolygons, c[0] + h, c[1] - h, h));
      queue.add(cell(interiorPolygons, c[0] - h, c[1] + h, h));
      queue.add(cell(interiorPolygons, c[0] + h, c[1] + h, h));
    }

    // A non-positive best means no inside point was found.
    if (best[2] <= 0) {
      return null;
    }
    // Prefer the suggested point as long as it does not lose too much clearance
    if (preferredPoint != null) {
      double preferredClearance = depth(interiorPolygons, preferredPoint[0], preferredPoint[1]);
      // Example: with a best clearance of 50, the preferred point must reach 35.
      if (preferredClearance >= KEEP_FRACTION * best[2]) {
        return new MeasurementTotalPlacement(preferredPoint[0], preferredPoint[1], preferredClearance);
      }
    }
    return new MeasurementTotalPlacement(best[0], best[1], best[2]);
  }

  /**
   * Creates a cell {x, y, depth, maximum potential, half side}. If the center
   * is outside the area, the depth is the negative distance to the outline.
   */
  private static double[] cell(List<float[][]> polygons, double x, double y, double h) {
    double depth = depth(polygons, x, y);
    if (depth < 0) {
      // A negative distance keeps outside cells ordered, so those whose potential still reaches
      // into the area are divided.
      depth = -distance(polygons, x, y);
    }
    // The potential adds the half diagonal. Example: h = 10 adds about 14.14.
    return new double[]{x, y, depth, depth + h * Math.sqrt(2), h};
  }

  /** Shortest distance from a point to the segments of all the polygons. */
  private static double distance(List<float[][]> polygons, double px, double py) {
    double minDistance = Double.MAX_VALUE;
    for (float[][] points : polygons) {
      for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
        minDistance = Math.min(minDistance, Line2D.ptSegDist(points[i][0], points[i][1],
            points[j][0], points[j][1], px, py));
      }
    }
    return minDistance;
  }

  /** Cell at the centroid of a polygon. */
  private static double[] centroidCell(List<float[][]> polygons, float[][] points) {
    double crossSum = 0;
    double xSum = 0;
    double ySum = 0;
    for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
      // The float coordinates are widened before multiplying to keep precision.
      double cross = points[j][0] * (double) points[i][1] - points[i][0] * (double) points[j][1];
      crossSum += cross;
      xSum += (points[j][0] + points[i][0]) * cross;
      ySum += (points[j][1] + points[i][1]) * cross;
    }
    // crossSum is twice the signed area, so near-zero means a degenerate polygon.
    if (Math.abs(crossSum) < 1E-9) {
      // Degenerate polygon: use the first point as a center
      return cell(polygons, points[0][0], points[0][1], 0);
    }
    // Standard polygon centroid, Sum((xi+xj)*cross) / (6*Area), written with 3*crossSum. It is
    // valid for either winding.
    return cell(polygons, xSum / (3 * crossSum), ySum / (3 * crossSum), 0);
  }

  /** Absolute area (shoelace formula). */
  private static double area(float[][] points) {
    double area = 0;
    for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
      area += points[j][0] * (double) points[i][1] - points[i][0] * (double) points[j][1];
    }
    return Math.abs(area / 2);
  }

  /**
   * Returns the largest polygon whose first vertex is not contained in a larger
   * polygon, followed by the smaller polygons whose first vertex it contains.
   */
  static List<float[][]> largestPart(List<float[][]> polygons) {
    List<float[][]> result = new ArrayList<float[][]>();
    float[][] largestPolygon = null;
    double maxArea = 0;
    for (float[][] polygon : polygons) {
      // Polygons with fewer than 3 points have no area and are ignored.
      if (polygon.length < 3) {
        continue;
      }
      boolean onTop = false;
      for (float[][] larger : polygons) {
        // A polygon whose first vertex lies inside a larger one is a hole or an island, not an
        // outer candidate.
        if (larger != polygon && larger.length >= 3 && area(larger) > area(polygon)
            && contains(larger, polygon[0][0], polygon[0][1])) {
          onTop = true;
          break;
        }
      }
      double polygonArea = area(polygon);
      // Because maxArea starts at 0, zero-area polygons are never chosen.
      if (!onTop && polygonArea > maxArea) {
        maxArea = polygonArea;
        largestPolygon = polygon;
      }
    }
    if (largestPolygon == null) {
      return result;
    }
    result.add(largestPolygon);
    for (float[][] polygon : polygons) {
      // Smaller polygons inside the largest one are kept so that depth treats them as holes under
      // the even-odd rule.
      if (polygon != largestPolygon && polygon.length >= 3 && area(polygon) < maxArea
          && contains(largestPolygon, polygon[0][0], polygon[0][1])) {
        result.add(polygon);
      }
    }
    return result;
  }

  /** Even-odd criterion. */
  private static boolean contains(float[][] points, double px, double py) {
    boolean inside = false;
    for (int i = 0, j = points.length - 1; i < points.length; j = i++) {
      float[] p1 = points[i];
      float[] p2 = points[j];
      if ((p1[1] > py) != (p2[1] > py) && px < (p2[0] - p1[0]) * (py - p1[1]) / (p2[1] - p1[1]) + p1[0]) {
        inside = !inside;
      }
    }
    return inside;
  }
}

/*
 * Works on outlines given as arrays of {x, y} points: it builds Path2D shapes from them, tests
 * whether a point or a rectangle touches them, computes a signed polygon area, and deep-copies or
 * translates them. The hit tests use an interior test for closed outlines of more than two points
 * and segment tests otherwise, so the same calls serve single points, open lines and polygons.
 */
package com.ralranor.sweethome3d.model;

import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

/**
 * Plan geometry shared by the model classes: outlines as shapes, hit tests and areas.
 */
public final class ModelGeometry {
  private ModelGeometry() {
  }

  /**
   * Returns the path joining the given points.
   */
  public static Path2D.Float getShape(float [][] points, boolean closed) {
    Path2D.Float path = new Path2D.Float();
    for (int i = 0; i < points.length; i++) {
      if (i == 0) {
        // The first point starts the path and each later point adds a straight segment; an empty
        // array yields an empty path.
        path.moveTo(points [i][0], points [i][1]);
      } else {
        path.lineTo(points [i][0], points [i][1]);
      }
    }
    if (closed && points.length > 0) {
      path.closePath();
    }
    return path;
  }

  /**
   * Returns <code>true</code> if the point lies in the polygon or within <code>margin</code>
   * of its outline.
   */
  static boolean containsPoint(float [][] points, boolean closed, float x, float y, float margin) {
    // Fewer than three points enclose nothing, so in that case only the distance to the outline is
    // checked.
    if (closed && points.length > 2 && getShape(points, true).contains(x, y)) {
      return true;
    }
    return isNearOutline(points, closed, x, y, margin);
  }

  static boolean isNearOutline(float [][] points, boolean closed, float x, float y, float margin) {
    // An open outline of 3 points has 2 segments; a closed one has 3, the last wrapping back to
    // index 0 through the modulo below. With no points the loop does not run and the method
    // returns false.
    int count = closed ? points.length : points.length - 1;
    for (int i = 0; i < count; i++) {
      float [] p = points [i];
      float [] q = points [(i + 1) % points.length];
      if (Line2D.ptSegDist(p [0], p [1], q [0], q [1], x, y) <= margin) {
        return true;
      }
    }
    return points.length == 1 && Math.hypot(points [0][0] - x, points [0][1] - y) <= margin;
  }

  static boolean intersectsRectangle(float [][] points, boolean closed,
                                     float x0, float y0, float x1, float y1) {
    // Accepts the two corners in any order: x0 = 10 and x1 = 4 give x = 4 and width 6.
    Rectangle2D rectangle = new Rectangle2D.Float(Math.min(x0, x1), Math.min(y0, y1),
        Math.abs(x1 - x0), Math.abs(y1 - y0));
    if (closed && points.length > 2) {
      return getShape(points, true).intersects(rectangle)
          || rectangle.contains(points [0][0], points [0][1]);
    }
    for (int i = 0; i < points.length - 1; i++) {
      if (rectangle.intersectsLine(points [i][0], points [i][1], points [i + 1][0], points [i + 1][1])) {
        return true;
      }
    }
    return points.length == 1 && rectangle.contains(points [0][0], points [0][1]);
  }

  /**
   * Returns the signed area of the polygon, positive when its points turn clockwise on screen.
   */
  static double signedArea(float [][] points) {
    double area = 0;
    for (int i = 0; i < points.length; i++) {
      float [] p = points [i];
      float [] q = points [(i + 1) % points.length];
      // Shoelace sum, computed in double. The square (0,0), (10,0), (10,10), (0,10) gives 0 + 100
      // + 100 + 0 = 200, so an area of 100.
      area += (double)p [0] * q [1] - (double)q [0] * p [1];
    }
    return area / 2;
  }

  static float [][] copy(float [][] points) {
    float [][] copy = new float [points.length][];
    for (int i = 0; i < points.length; i++) {
      copy [i] = points [i].clone();
    }
    return copy;
  }

  static void translate(float [][] points, float dx, float dy) {
    for (float [] point : points) {
      point [0] += dx;
      point [1] += dy;
    }
  }
}

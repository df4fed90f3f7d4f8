package com.ralranor.sweethome3d.j3d;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;

import com.ralranor.sweethome3d.model.ModelGeometry;

/**
 * Shapes built from the points of plan items.
 */
public final class ShapeTools {
  private ShapeTools() {
  }

  /**
   * Returns the path joining the points, closed if asked, transformed if a transform is given.
   */
  public static Shape getShape(float [][] points, boolean closed, AffineTransform transform) {
    Path2D.Float path = ModelGeometry.getShape(points, closed);
    return transform != null ? path.createTransformedShape(transform) : path;
  }

  /**
   * Returns the path of a polyline: straight between its points, or a smooth curve passing by
   * the middles of its sides when <code>curved</code> is true.
   */
  public static Shape getPolylineShape(float [][] points, boolean curved, boolean closed) {
    if (!curved || points.length < 3) {
      return getShape(points, closed, null);
    }
    GeneralPath path = new GeneralPath();
    int count = points.length;
    if (closed) {
      float [] start = middle(points [count - 1], points [0]);
      path.moveTo(start [0], start [1]);
      for (int i = 0; i < count; i++) {
        float [] end = middle(points [i], points [(i + 1) % count]);
        path.quadTo(points [i][0], points [i][1], end [0], end [1]);
      }
      path.closePath();
    } else {
      path.moveTo(points [0][0], points [0][1]);
      for (int i = 1; i < count - 1; i++) {
        float [] end = i == count - 2 ? points [count - 1] : middle(points [i], points [i + 1]);
        path.quadTo(points [i][0], points [i][1], end [0], end [1]);
      }
    }
    return path;
  }

  private static float [] middle(float [] p, float [] q) {
    return new float [] {(p [0] + q [0]) / 2, (p [1] + q [1]) / 2};
  }
}

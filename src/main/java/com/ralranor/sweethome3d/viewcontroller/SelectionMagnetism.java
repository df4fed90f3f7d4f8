package com.ralranor.sweethome3d.viewcontroller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.Wall;

/**
 * The magnetism of a moved selection: the offset that brings a corner of the moved walls and
 * pieces onto a corner near it, or else their faces onto the parallel faces near them, with the
 * relation it captured for the alignment guides.
 */
final class SelectionMagnetism {
  private static final double PARALLEL = 1E-3;

  private final List<Feature> moved = new ArrayList<Feature>();
  private final List<Feature> references = new ArrayList<Feature>();

  /**
   * Captures the features of the moved items where they are, and of the reference items.
   */
  SelectionMagnetism(Collection<? extends Selectable> movedItems, Collection<? extends Selectable> referenceItems) {
    for (Selectable item : movedItems) {
      addFeatures(item, this.moved);
    }
    for (Selectable item : referenceItems) {
      addFeatures(item, this.references);
    }
  }

  private static void addFeatures(Selectable item, List<Feature> features) {
    float [][] points;
    int [][] sides;
    if (item instanceof Wall) {
      Wall wall = (Wall)item;
      points = wall.getPoints();
      if (wall.getArcExtent() != null && wall.getArcExtent() != 0 || points.length != 4) {
        return;
      }
      sides = new int [][] {{0, 1}, {3, 2}, {0, 3}, {1, 2}};
    } else if (item instanceof HomePieceOfFurniture) {
      points = item.getPoints();
      sides = new int [][] {{0, 1}, {1, 2}, {2, 3}, {3, 0}};
    } else if (item instanceof Room) {
      points = item.getPoints();
      sides = new int [0][];
    } else {
      return;
    }
    for (float [] point : points) {
      features.add(new Feature(item, new float [][] {point}));
    }
    for (int [] side : sides) {
      if (points [side [0]][0] != points [side [1]][0] || points [side [0]][1] != points [side [1]][1]) {
        features.add(new Feature(item, new float [][] {points [side [0]], points [side [1]]}));
      }
    }
  }

  /**
   * Returns the snapped offset for the offset (dx, dy) of the moved items, or <code>null</code>
   * if no feature lies within the tolerance.
   */
  Snap snap(float dx, float dy, double tolerance) {
    // A corner onto a corner
    Feature movedPoint = null;
    Feature referencePoint = null;
    double nearest = tolerance;
    for (Feature moved : this.moved) {
      if (moved.points.length == 1) {
        for (Feature reference : this.references) {
          if (reference.points.length == 1) {
            double distance = Math.hypot(reference.points [0][0] - moved.points [0][0] - dx,
                reference.points [0][1] - moved.points [0][1] - dy);
            if (distance < nearest) {
              nearest = distance;
              movedPoint = moved;
              referencePoint = reference;
            }
          }
        }
      }
    }
    if (movedPoint != null) {
      float [] target = referencePoint.points [0];
      return new Snap(target [0] - movedPoint.points [0][0], target [1] - movedPoint.points [0][1],
          ExactAlignment.captured(ExactAlignment.Kind.CORNER, ExactAlignment.Kind.CORNER,
              ExactAlignment.Kind.CORNER.getLabel() + " = " + ExactAlignment.Kind.CORNER.getLabel(),
              referencePoint.item, target, target));
    }
    // Faces onto parallel faces, in one direction then in another one
    double [] first = nearestFace(dx, dy, tolerance, null);
    if (first == null) {
      return null;
    }
    double [] second = nearestFace(dx, dy, tolerance, first);
    double cx = first [0] * first [2];
    double cy = first [1] * first [2];
    if (second != null) {
      // The offset c meets c.n1 = s1 and c.n2 = s2
      double determinant = first [0] * second [1] - first [1] * second [0];
      cx = (first [2] * second [1] - second [2] * first [1]) / determinant;
      cy = (first [0] * second [2] - second [0] * first [2]) / determinant;
    }
    Feature reference = this.references.get((int)first [3]);
    Feature moved = this.moved.get((int)first [4]);
    float [] middle = {(float)((moved.points [0][0] + moved.points [1][0]) / 2 + dx + cx),
                       (float)((moved.points [0][1] + moved.points [1][1]) / 2 + dy + cy)};
    return new Snap((float)(dx + cx), (float)(dy + cy),
        ExactAlignment.capturedLine(ExactAlignment.Kind.FACE, ExactAlignment.Kind.FACE,
            ExactAlignment.Kind.FACE.getLabel() + " = " + ExactAlignment.Kind.FACE.getLabel(),
            reference.item, reference.points, middle));
  }

  /**
   * Returns {normal x, normal y, signed distance, reference index, moved index} of the moved face
   * nearest to a parallel reference face it overlaps, not parallel to <code>excluded</code>.
   */
  private double [] nearestFace(float dx, float dy, double tolerance, double [] excluded) {
    double [] nearest = null;
    double nearestDistance = tolerance;
    for (int i = 0; i < this.references.size(); i++) {
      Feature reference = this.references.get(i);
      if (reference.points.length != 2) {
        continue;
      }
      float [] a = reference.points [0];
      float [] b = reference.points [1];
      double length = Math.hypot(b [0] - a [0], b [1] - a [1]);
      double ux = (b [0] - a [0]) / length;
      double uy = (b [1] - a [1]) / length;
      if (excluded != null && Math.abs(ux * excluded [0] + uy * excluded [1]) < PARALLEL) {
        continue;
      }
      for (int j = 0; j < this.moved.size(); j++) {
        Feature moved = this.moved.get(j);
        if (moved.points.length != 2) {
          continue;
        }
        float [] c = moved.points [0];
        float [] d = moved.points [1];
        double movedLength = Math.hypot(d [0] - c [0], d [1] - c [1]);
        if (Math.abs(((d [0] - c [0]) * uy - (d [1] - c [1]) * ux) / movedLength) > PARALLEL) {
          continue;
        }
        // Projections of the moved face on the reference face must overlap
        double p0 = (c [0] + dx - a [0]) * ux + (c [1] + dy - a [1]) * uy;
        double p1 = (d [0] + dx - a [0]) * ux + (d [1] + dy - a [1]) * uy;
        if (Math.max(p0, p1) < 0 || Math.min(p0, p1) > length) {
          continue;
        }
        double distance = (a [0] - c [0] - dx) * -uy + (a [1] - c [1] - dy) * ux;
        if (Math.abs(distance) < nearestDistance) {
          nearestDistance = Math.abs(distance);
          nearest = new double [] {-uy, ux, distance, i, j};
        }
      }
    }
    return nearest;
  }

  /**
   * A corner or a face of an item.
   */
  private static final class Feature {
    final Selectable  item;
    final float [][]  points;

    Feature(Selectable item, float [][] points) {
      this.item = item;
      this.points = points;
    }
  }

  /**
   * A snapped offset and the relation it captured.
   */
  static final class Snap {
    final float                  dx;
    final float                  dy;
    final ExactAlignment.Relation relation;

    Snap(float dx, float dy, ExactAlignment.Relation relation) {
      this.dx = dx;
      this.dy = dy;
      this.relation = relation;
    }
  }
}

/*
 * Builds rectangles around a marker point and any extra seed points, each lying inside the barrier
 * area, and returns their union. The rectangles are aligned with an angle taken from the options
 * or from the nearest wall segment. The barrier is rotated about the marker by minus that angle,
 * so each seed's square can be grown side by side with plain axis-aligned containment tests. Each
 * grown rectangle is rotated back into a float ring and inset until rounding keeps it inside the
 * barrier. A rectangle is kept only if it overlaps or shares an edge with those already kept.
 * Failures throw IllegalArgumentException carrying a message key, and thread interruption throws
 * CancellationException.
 */
package com.ralranor.sweethome3d.model;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collections;

/** Finds gap-free rectangles, aligned with the nearest wall, around the marker and its additions. */
final class RoomRectangleSelection {
  /**
   * Length tolerance in cm with three uses: it stops the side bisection, it is the smallest usable
   * half-side of a seed square, and it is the smallest first inset.
   */
  static final double RESOLUTION_CM = 1E-5;

  /**
   * Result of select: the union of the accepted rectangles, the orientation in radians, and the
   * largest narrowing applied to any one rectangle (oblique shift plus inset), in cm.
   */
  static final class Selection {
    final Area area;
    final double angle;
    final double numericInsetCm;
    /** Rectangle rings in seed order. */
    final java.util.List<float[][]> rectangles;

    Selection(Area area, double angle, double numericInsetCm,
        java.util.List<float[][]> rectangles) {
      this.area = area;
      this.angle = angle;
      this.numericInsetCm = numericInsetCm;
      this.rectangles = rectangles;
    }
  }

  /**
   * Seeds are handled in order, marker first, so the first rectangle is always accepted and each
   * later one must touch the union built so far; a seed that touches only a later seed's rectangle
   * fails even if the final union would be connected.
   */
  static Selection select(RoomBoundaryAnalysis.Snapshot snapshot, Area barrier,
      double x, double y, RoomBoundaryAnalysis.Options options) {
    double angle = options.orientationRadians == null
        ? orientation(snapshot, x, y)
        : options.orientationRadians.doubleValue();
    // Rotating by minus the angle about the marker makes the wanted rectangles axis-aligned; from
    // is the inverse rotation, used later to map corners back to model coordinates.
    AffineTransform to = AffineTransform.getRotateInstance(-angle, x, y);
    Area axisArea = barrier.createTransformedArea(to);
    Rectangle2D axisBounds = axisArea.getBounds2D();
    AffineTransform from = AffineTransform.getRotateInstance(angle, x, y);
    java.util.List<RoomBoundaryAnalysis.Seed> seeds =
        new java.util.ArrayList<RoomBoundaryAnalysis.Seed>();
    seeds.add(new RoomBoundaryAnalysis.Seed(x, y));
    seeds.addAll(options.additions);
    double maximumInset = 0;
    Area selected = new Area();
    java.util.List<float[][]> rectangles = new java.util.ArrayList<float[][]>();
    for (RoomBoundaryAnalysis.Seed seed : seeds) {
      cancelled();
      Point2D rotated = to.transform(new Point2D.Double(seed.x, seed.y), null);
      double seedX = rotated.getX();
      double seedY = rotated.getY();
      if (!axisArea.contains(seedX, seedY)) {
        throw new IllegalArgumentException("room_measurement_seed_outside_contained_region");
      }
      // Half the distance to the nearest boundary segment gives a square whose corners, at
      // radius·√2 from the seed, stay closer than the boundary; a seed 40 cm from a wall starts
      // with a square reaching 20 cm each way.
      double radius = distance(axisArea, seedX, seedY) / 2;
      if (radius <= RESOLUTION_CM) {
        throw new IllegalArgumentException("room_measurement_seed_on_boundary");
      }
      double[] hull = new double[] {seedX - radius, seedY - radius,
                                       seedX + radius, seedY + radius};
      // The start square is confirmed with the exact Area test, because each growth step below
      // assumes the current hull is already contained.
      if (!contained(axisArea, hull)) {
        throw new IllegalArgumentException("room_measurement_no_contained_rectangle");
      }
      // Grow each side in turn towards the bounds, bisecting where the rectangle would leave the area.
      double[] maximum = new double[] {axisBounds.getMinX(), axisBounds.getMinY(),
          axisBounds.getMaxX(), axisBounds.getMaxY()};
      double shift = 0;
      // Sides are indexed minX, minY, maxX, maxY; visiting left, right, top, bottom widens
      // horizontally first, so the final shape depends on this order.
      for (int side : new int[] {0, 2, 1, 3}) {
        // |sin 2θ| is near zero only near multiples of 90°, where rotated corners keep their
        // alignment; the narrowing runs once, after both horizontal sides are set and before
        // vertical growth.
        if (side == 1 && Math.abs(Math.sin(2 * angle)) > 1.0E-6) {
        // On oblique orientations, narrow the hull by a few float ULPs around the seed
        // so that float rounding of the rotated ring keeps it inside the area.
        double ulpShift = 2 * Math.max(Math.ulp((float) seed.x), Math.ulp((float) seed.y));
        // Narrowing happens only when the hull stays wider than both shifts and the seed stays
        // strictly inside; shift then records the amount for numericInsetCm.
        if (hull[2] - hull[0] > 2 * ulpShift && seedX > hull[0] + ulpShift && seedX < hull[2] - ulpShift) {
            hull[0] += ulpShift; hull[2] -= ulpShift; shift = ulpShift;
          }
        }
        double low = hull[side];
        double high = maximum[side];
        // The full extent to the bounds is tried first; if it fits, no bisection is needed for
        // this side.
        hull[side] = high;
        if (contained(axisArea, hull)) {
          continue;
        }
        hull[side] = low;
        // Bisection keeps low contained and high not; 48 halvings cap the loop, and a 500 cm gap
        // drops under RESOLUTION_CM after 26.
        for (int iteration = 0; iteration < 48 && Math.abs(high - low) > RESOLUTION_CM; iteration++) {
          cancelled();
          double middle = (low + high) / 2;
          hull[side] = middle;
          if (contained(axisArea, hull)) {
            low = middle;
          } else {
            high = middle;
          }
        }
        // Settling on low, the last contained position, keeps the hull inside the area.
        hull[side] = low;
      }
      // Shrink the rectangle with a growing inset until its float ring stays inside the barrier area.
      double inset = 0;
      float[][] ring = null;
      Area result = null;
      // The inset starts at zero, then becomes max(RESOLUTION_CM, twice the largest float ULP of
      // the ring) and doubles; for coordinates between 512 and 1024 cm the ULP is about 6.1e-5,
      // giving 1.22e-4, then 2.44e-4.
      for (int attempt = 0; attempt < 9; attempt++) {
        double left = hull[0] + inset;
        double top = hull[1] + inset;
        double right = hull[2] - inset;
        double bottom = hull[3] - inset;
        // An inset that consumes the whole width or height means float rounding cannot be
        // absorbed.
        if (left >= right || top >= bottom) {
          throw new IllegalArgumentException("room_measurement_native_precision_limit");
        }
        Point2D[] insetCorners = new Point2D[] {
            new Point2D.Double(left, top), new Point2D.Double(right, top),
            new Point2D.Double(right, bottom), new Point2D.Double(left, bottom)};
        ring = new float[4][2];
        double rounding = 0;
        for (int i = 0; i < 4; i++) {
          Point2D point = from.transform(insetCorners[i], null);
          ring[i][0] = (float) point.getX();
          ring[i][1] = (float) point.getY();
          rounding = Math.max(rounding, Math.max(Math.ulp(ring[i][0]), Math.ulp(ring[i][1])));
        }
        // The test runs in model coordinates against the original barrier, on the very float ring
        // that will be returned, so rounding from the cast is covered.
        result = new Area(RoomBoundaryNetwork.path(ring));
        Area check = new Area(result);
        check.subtract(barrier);
        if (!result.isEmpty() && check.isEmpty()) {
          break;
        }
        if (attempt == 8) {
          throw new IllegalArgumentException("room_measurement_native_precision_limit");
        }
        inset = inset == 0 ? Math.max(RESOLUTION_CM, 2 * rounding) : inset * 2;
      }
      // Insetting can move an edge past a seed lying close to it, so the seed is rechecked against
      // the final float rectangle.
      if (!result.contains(seed.x, seed.y)) {
        throw new IllegalArgumentException("room_measurement_native_precision_limit");
      }
      // maximumInset keeps shift plus inset of the worst accepted rectangle.
      if (selected.isEmpty() || connected(selected, result, ring)) {
        maximumInset = Math.max(maximumInset, shift + inset);
        selected.add(result);
        rectangles.add(ring);
        continue;
      }
      throw new IllegalArgumentException("room_measurement_addition_requires_shared_edge");
    }
    Area check = new Area(selected);
    check.subtract(barrier);
    if (!check.isEmpty()) {
      throw new IllegalArgumentException("room_measurement_rectangle_crosses_barrier");
    }
    return new Selection(selected, angle, maximumInset,
        Collections.unmodifiableList(rectangles));
  }

  /**
   * Rectangle given as minX, minY, maxX, maxY; it is contained when subtracting the area leaves
   * nothing.
   */
  private static boolean contained(Area axisArea, double[] hull) {
    Area check = new Area(new Rectangle2D.Double(hull[0], hull[1],
        hull[2] - hull[0], hull[3] - hull[1]));
    check.subtract(axisArea);
    return check.isEmpty();
  }

  /** Whether the addition overlaps the existing selection or shares part of an edge with it. */
  private static boolean connected(Area existing, Area addition, float[][] ring) {
    Area shared = new Area(addition);
    shared.intersect(existing);
    if (!shared.isEmpty()) {
      return true;
    }
    // Without overlap, every edge of every existing ring is compared with every edge of the new
    // ring; edges count as touching only when both new endpoints are exactly collinear with the
    // existing edge in double arithmetic.
    for (float[][] rectangle : RoomBoundaryAnalysis.rings(existing)) {
      for (int j = 0; j < rectangle.length; j++) {
        for (int base = 0; base < 4; base++) {
          float[] p1 = rectangle[j];
          float[] p2 = rectangle[(j + 1) % rectangle.length];
          float[] p3 = ring[base];
          float[] p4 = ring[(base + 1) % 4];
          double dx = (double) p2[0] - p1[0];
          double dy = (double) p2[1] - p1[1];
          double len2 = dx * dx + dy * dy;
          if (len2 == 0) {
            continue;
          }
          double side3 = dx * ((double) p3[1] - p1[1]) - dy * ((double) p3[0] - p1[0]);
          double side4 = dx * ((double) p4[1] - p1[1]) - dy * ((double) p4[0] - p1[0]);
          if (side3 != 0 || side4 != 0) {
            continue;
          }
          double u3 = (((double) p3[0] - p1[0]) * dx + ((double) p3[1] - p1[1]) * dy) / len2;
          double u4 = (((double) p4[0] - p1[0]) * dx + ((double) p4[1] - p1[1]) * dy) / len2;
          // u3 and u4 place the new edge's ends along the existing edge as fractions; clamping to
          // [0,1] gives the shared part, so (0,0)–(100,0) against (50,0)–(150,0) yields 1 − 0.5 =
          // 0.5, while meeting only at a corner yields 0 and is rejected.
          double overlap = Math.min(1, Math.max(u3, u4)) - Math.max(0, Math.min(u3, u4));
          if (overlap > 0) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Smallest distance from the point to any segment of the area's rings, each ring closed back to
   * its first point; infinite when there are no rings.
   */
  private static double distance(Area area, double x, double y) {
    double result = Double.POSITIVE_INFINITY;
    for (float[][] ring : RoomBoundaryAnalysis.rings(area)) {
      for (int i = 0; i < ring.length; i++) {
        float[] p1 = ring[i];
        float[] p2 = ring[(i + 1) % ring.length];
        result = Math.min(result, Line2D.ptSegDist(p1[0], p1[1], p2[0], p2[1], x, y));
      }
    }
    return result;
  }

  /**
   * Direction of the wall outline segment nearest the point, folded into [0, π) so opposite edges
   * of a wall give the same angle; 0 when there are no walls.
   */
  private static double orientation(RoomBoundaryAnalysis.Snapshot snapshot, double x, double y) {
    double best = Double.POSITIVE_INFINITY;
    double angle = 0;
    // Avoid exposing model-list order in non-geometric ties.
    java.util.List<Integer> indices = new java.util.ArrayList<Integer>();
    for (int i = 0; i < snapshot.walls.size(); i++) {
      indices.add(Integer.valueOf(i));
    }
    // Walls are visited in wall ID order, so ties resolve the same way whatever the list order.
    Collections.sort(indices, (left, right) ->
        snapshot.wallIds.get(left).compareTo(snapshot.wallIds.get(right.intValue())));
    // Segments closer than the first one by less than a few float ULPs count as tied.
    double tieTolerance = 4 * Math.max(Math.ulp((float) x), Math.ulp((float) y));
    for (Integer index : indices) {
      float[][] ring = snapshot.walls.get(index.intValue());
      for (int i = 0; i < ring.length; i++) {
        float[] p1 = ring[i];
        float[] p2 = ring[(i + 1) % ring.length];
        double d = Line2D.ptSegDist(p1[0], p1[1], p2[0], p2[1], x, y);
        // A later segment replaces the best only when closer by more than the tolerance, so among
        // near-equal distances the first in ID and ring order wins.
        if (d < best - tieTolerance) {
          best = d;
          angle = Math.atan2((double) p2[1] - p1[1], (double) p2[0] - p1[0]);
        }
      }
    }
    // Java's % keeps the sign of the dividend, so negative results are shifted up: an atan2 of
    // −π/2 becomes π/2.
    angle %= Math.PI;
    return angle < 0 ? angle + Math.PI : angle;
  }

  /** Stops the computation when the current thread is interrupted. */
  private static void cancelled() {
    // isInterrupted does not clear the flag, so callers further up still see the interruption.
    if (java.lang.Thread.currentThread().isInterrupted()) {
      throw new java.util.concurrent.CancellationException();
    }
  }

  private RoomRectangleSelection() {
  }
}

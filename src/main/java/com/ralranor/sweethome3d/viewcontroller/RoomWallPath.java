/*
 * Builds the outline previewed while a room is traced from wall sides, given as an ordered list of
 * references into wall side paths. compose finds where each pair of neighbouring sides meets
 * through junction, which first filters pairs with wallsMeet and then intersects their path
 * segments. It then walks every path between those meeting points with follow and append, and
 * bridges pairs that never meet with a flagged segment to the next reference's projected anchor.
 * Building the Preview reruns isSimple to settle its validity. avoidsUnselectedWalls is a separate
 * later check of a finished Preview against every wall of a level.
 */
package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.Wall;

import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Composes wall side paths into the room polygon used while preview creating. */
final class RoomWallPath {
  /**
   * Distance tolerance shared by every test here: merging near points, overlap and parallel
   * checks, degenerate segments and the closing-point check.
   */
  static final double EPSILON = 0.001;

  /** Computes the points and derived-segment flags of a room preview. */
  static Preview compose(List<RoomWallReference> references, boolean closed) {
    List<float[]> points = new ArrayList<float[]>();
    List<Boolean> joined = new ArrayList<Boolean>();
    // With no references the preview holds no points, and isSimple then marks it invalid.
    int n = references.size();
    if (n == 0) {
      return new Preview(points, joined, closed);
    }

    // One junction pair per neighbouring pair of references, the last reference wrapping to the
    // first only when closed. Each pair holds the meeting point as a position on the current path,
    // then on the next path.
    Location [][] joins = new Location [closed ? n : Math.max(0, n - 1)][];
    boolean valid = true;
    for (int i = 0; i < joins.length; i++) {
      RoomWallReference current = references.get(i);
      RoomWallReference next = references.get((i + 1) % n);
      // Consecutive picks on the same side of one wall need no intersection, so both entries are
      // simply the next pick's own position.
      if (current.wall == next.wall && current.side == next.side) {
        Location ordered = location(next);
        joins[i] = new Location [] {ordered, ordered};
      } else {
        joins[i] = junction(current, next);
        // Opposite sides of one wall that cannot be joined make the outline invalid. Unrelated
        // walls instead fall through to a derived bridging segment below.
        if (joins[i] == null && current.wall == next.wall) {
          valid = false;
        }
      }
    }

    RoomWallReference first = references.get(0);
    // When closed and the last pair joins, tracing starts where the last path hands over to the
    // first, so the loop ends back on this point.
    Location cursor = closed && joins[n - 1] != null
        ? joins[n - 1] [1]
        : location(first);
    points.add(new float [] {cursor.x, cursor.y});
    for (int i = 0; i < n; i++) {
      RoomWallReference current = references.get(i);
      if (i < joins.length) {
        if (joins[i] != null) {
          // Trace the current path from the cursor to where it meets the next path, then continue
          // from the same point expressed as a position on the next path.
          follow(points, joined, current.path, cursor, joins[i] [0]);
          cursor = joins[i] [1];
        } else {
          // No junction: trace up to the reference's own point, then jump straight to the next
          // side.
          follow(points, joined, current.path, cursor, location(current));
          RoomWallReference next = references.get((i + 1) % n);
          // The next reference's anchor is projected onto its path. If the projection moves it by
          // more than EPSILON, the anchor is off its side and the preview is invalid.
          RoomWallReference projected = next.project(next.anchorX, next.anchorY);
          if (Math.hypot(projected.x - next.anchorX,
              projected.y - next.anchorY) > EPSILON) {
            valid = false;
          }
          // Flagged true, so the jump becomes a derived gap segment that avoidsUnselectedWalls
          // treats differently.
          append(points, joined, projected.x, projected.y, true);
          cursor = location(projected);
        }
      } else {
        // Only reached for the last reference of an open outline, which ends at its own point.
        follow(points, joined, current.path, cursor, location(current));
      }
    }
    // A closed outline that returns to its start would repeat its first point, so the copy is
    // dropped. Its flag stays in joined, where it now describes the closing segment.
    if (closed && points.size() > 1
        && distance(points.get(0), points.get(points.size() - 1)) <= EPSILON) {
      points.remove(points.size() - 1);
    }
    return new Preview(points, joined, closed, valid);
  }

  /** Rejects a valid topology whose boundary passes through an unselected wall. */
  static boolean avoidsUnselectedWalls(Preview preview,
      List<RoomWallReference> selectedReferences, Iterable<Wall> walls,
      Level level, boolean closed) {
    // An open outline has one segment fewer than points. A closed one also checks the segment from
    // the last point back to the first.
    int segmentCount = closed ? preview.points.length : preview.points.length - 1;
    for (Wall wall : walls) {
      if (wall.getLevel() != level) {
        continue;
      }
      // Segments traced along a selected wall's own sides lie on its outline, so for selected
      // walls only derived segments are tested.
      boolean selected = false;
      for (RoomWallReference reference : selectedReferences) {
        if (reference.wall == wall) {
          selected = true;
          break;
        }
      }
      // Wall outline as a closed polygon, used both for containment and for edge crossings.
      float[][] outline = wall.getPoints(false);
      Path2D.Float shape = new Path2D.Float();
      shape.moveTo(outline[0] [0], outline[0] [1]);
      for (int i = 1; i < outline.length; i++) {
        shape.lineTo(outline[i] [0], outline[i] [1]);
      }
      shape.closePath();
      for (int i = 0; i < segmentCount; i++) {
        float[] start = preview.points[i];
        float[] end = preview.points[(i + 1) % preview.points.length];
        // gaps may be one entry shorter than the segments when the closing segment has no flag, so
        // that segment counts as not derived.
        boolean derived = i < preview.gaps.length && preview.gaps[i];
        if (selected && !derived) {
          continue;
        }
        // A derived segment may start or end on this wall where a reference with a negative side,
        // meaning its point or anchor, touches the segment end. That contact is expected, so such
        // segments are skipped.
        if (derived) {
          boolean joinSegment = false;
          for (RoomWallReference reference : selectedReferences) {
            if (reference.wall != wall || reference.side >= 0) {
              continue;
            }
            if (Math.hypot(reference.x - start[0], reference.y - start[1]) <= EPSILON
                || Math.hypot(reference.x - end[0], reference.y - end[1]) <= EPSILON
                || Math.hypot(reference.anchorX - start[0], reference.anchorY - start[1])
                    <= EPSILON
                || Math.hypot(reference.anchorX - end[0], reference.anchorY - end[1])
                    <= EPSILON) {
              joinSegment = true;
              break;
            }
          }
          if (joinSegment) {
            continue;
          }
        }
        // Cheap bounding-box rejection before the exact crossing test.
        if (!shape.getBounds2D().intersectsLine(start [0], start [1], end [0], end [1])) {
          continue;
        }
        // Parameters 0 and 1 are the segment ends. Every strict crossing with a wall edge is
        // added, splitting the segment into pieces that lie wholly inside or wholly outside the
        // wall.
        List<Double> parameters = new ArrayList<Double>();
        parameters.add(0.);
        parameters.add(1.);
        double dx = end [0] - start [0];
        double dy = end [1] - start [1];
        for (int j = 0; j < outline.length; j++) {
          float[] borderStart = outline[j];
          float[] borderEnd = outline[(j + 1) % outline.length];
          double borderX = borderEnd [0] - borderStart [0];
          double borderY = borderEnd [1] - borderStart [1];
          // Cross product of the two directions. Near zero, the edges are parallel and add no
          // crossing.
          double denominator = dx * borderY - dy * borderX;
          if (Math.abs(denominator) < 1E-12) {
            continue;
          }
          double rx = borderStart [0] - start [0];
          double ry = borderStart [1] - start [1];
          // Solves start + t·d = borderStart + u·border. For example, a segment from (0,0) to
          // (10,0) crossing an edge from (5,-1) to (5,1) gives t = 0.5 and u = 0.5.
          double segmentParameter = (rx * borderY - ry * borderX) / denominator;
          double borderParameter = (rx * dy - ry * dx) / denominator;
          if (segmentParameter > 0. && segmentParameter < 1.
              && borderParameter >= 0. && borderParameter <= 1.) {
            parameters.add(segmentParameter);
          }
        }
        // Sorted, so neighbouring parameters bound one piece of the segment.
        Collections.sort(parameters);
        for (int j = 0; j < parameters.size() - 1; j++) {
          double length = Math.hypot(dx, dy);
          // Pieces no longer than EPSILON are ignored, so grazing a wall corner does not count.
          if ((parameters.get(j + 1) - parameters.get(j)) * length <= EPSILON) {
            continue;
          }
          // The midpoint of a piece decides for the whole piece. Any piece inside an unselected
          // wall rejects the outline.
          double middle = (parameters.get(j) + parameters.get(j + 1)) / 2;
          if (shape.contains(start [0] + middle * dx, start [1] + middle * dy)) {
            return false;
          }
        }
      }
    }
    return true;
  }

  /** Returns the location of the reference point along the path of its wall side. */
  private static Location location(RoomWallReference reference) {
    // Position is the segment index plus the fraction along that segment, unclamped. A point a
    // quarter of the way along segment 2 gives 2.25. A zero-length segment gives exactly 2.
    float[] start = reference.path[reference.segment];
    float[] end = reference.path[reference.segment + 1];
    double dx = end [0] - start [0];
    double dy = end [1] - start [1];
    double lengthSquare = dx * dx + dy * dy;
    double position = lengthSquare == 0
        ? 0
        : ((reference.x - start [0]) * dx
            + (reference.y - start [1]) * dy) / lengthSquare;
    return new Location(reference.x, reference.y, reference.segment + position);
  }

  /**
   * Follows a wall side path between two junction points, moving forward or backward
   * depending on their positions along the path.
   */
  private static void follow(List<float[]> points, List<Boolean> joined,
      float[][] path, Location start, Location end) {
    // Forward case: append path vertices strictly after the start position and strictly before the
    // end position. From 0.4 to 3.0 this adds vertices 1 and 2, then the end point.
    if (end.position >= start.position) {
      for (int i = Math.max(0, (int) Math.floor(start.position) + 1);
          i < path.length && i < end.position; i++) {
        append(points, joined, path [i] [0], path [i] [1], false);
      }
    } else {
      // Backward case mirrors it. From 2.5 to 0.2 this adds vertices 2 and 1, then the end point.
      // A start of exactly 2.0 skips vertex 2, where the cursor already is.
      for (int i = Math.min(path.length - 1, (int) Math.ceil(start.position) - 1);
          i >= 0 && i > end.position; i--) {
        append(points, joined, path [i] [0], path [i] [1], false);
      }
    }
    append(points, joined, end.x, end.y, false);
  }

  /**
   * Finds where two wall side paths meet, or null when the walls do not meet. Among all candidate
   * meeting points it keeps the one with the smallest summed distance to both references' points.
   */
  private static Location[] junction(RoomWallReference current, RoomWallReference next) {
    if (!wallsMeet(current, next)) {
      return null;
    }
    Location[] best = null;
    double bestDistance = Double.POSITIVE_INFINITY;
    // The combined thickness lets an intersection lie slightly beyond either path's outer ends,
    // since sides of joined walls may stop short of each other.
    double totalThickness = current.wall.getThickness() + next.wall.getThickness();
    for (int i = 0; i < current.path.length - 1; i++) {
      float[] start = current.path[i];
      float[] end = current.path[i + 1];
      double dx = end [0] - start [0];
      double dy = end [1] - start [1];
      double length = Math.hypot(dx, dy);
      if (length <= EPSILON) {
        continue;
      }
      for (int j = 0; j < next.path.length - 1; j++) {
        float[] otherStart = next.path[j];
        float[] otherEnd = next.path[j + 1];
        double otherDx = otherEnd [0] - otherStart [0];
        double otherDy = otherEnd [1] - otherStart [1];
        double otherLength = Math.hypot(otherDx, otherDy);
        double denominator = dx * otherDy - dy * otherDx;
        if (otherLength <= EPSILON) {
          continue;
        }
        double rx = otherStart [0] - start [0];
        double ry = otherStart [1] - start [1];
        // Parallel test scaled by both lengths, so it does not depend on segment size.
        if (Math.abs(denominator) <= 1.E-10 * length * otherLength) {
          // Parallel segments count only when collinear within EPSILON. They then meet at the
          // middle of their overlap on the current segment.
          if (Math.abs(rx * dy - ry * dx) / length > EPSILON) {
            continue;
          }
          // The next segment's ends are projected onto the current segment as fractions, then
          // clamped to 0..1 to get the shared range.
          double startPosition = (rx * dx + ry * dy) / (length * length);
          double endPosition = ((otherEnd [0] - start [0]) * dx
              + (otherEnd [1] - start [1]) * dy) / (length * length);
          double min = Math.max(0, Math.min(startPosition, endPosition));
          double max = Math.min(1, Math.max(startPosition, endPosition));
          if (min > max + EPSILON / length) {
            continue;
          }
          double position = (min + max) / 2;
          float x = (float) (start [0] + position * dx);
          float y = (float) (start [1] + position * dy);
          double otherPosition = ((x - otherStart [0]) * otherDx
              + (y - otherStart [1]) * otherDy) / (otherLength * otherLength);
          double distance = Math.hypot(x - current.x, y - current.y)
              + Math.hypot(x - next.x, y - next.y);
          if (distance < bestDistance) {
            bestDistance = distance;
            best = new Location [] {
                new Location(x, y, i + position),
                new Location(x, y, j + otherPosition)
            };
          }
          continue;
        }
        // a is the fraction along the current segment and b the fraction along the next segment
        // where the two lines cross.
        double a = (rx * otherDy - ry * otherDx) / denominator;
        double b = (rx * dy - ry * dx) / denominator;
        if (!onSupport(a, i, current.path.length, totalThickness / length)
            || !onSupport(b, j, next.path.length, totalThickness / otherLength)) {
          continue;
        }
        float x = (float) (start [0] + a * dx);
        float y = (float) (start [1] + a * dy);
        double distance = Math.hypot(x - current.x, y - current.y)
            + Math.hypot(x - next.x, y - next.y);
        if (distance < bestDistance) {
          bestDistance = distance;
          best = new Location [] {
              new Location(x, y, i + a),
              new Location(x, y, j + b)
          };
        }
      }
    }
    return best;
  }

  /**
   * Walls meet when they are the same wall, or either one is attached to the other's start or end.
   * Otherwise they meet when their outlines overlap, meaning a corner of one lies inside the other
   * or two edges cross.
   */
  private static boolean wallsMeet(RoomWallReference current, RoomWallReference next) {
    if (current.wall == next.wall
        || current.wall.getWallAtStart() == next.wall
        || current.wall.getWallAtEnd() == next.wall
        || next.wall.getWallAtStart() == current.wall
        || next.wall.getWallAtEnd() == current.wall) {
      return true;
    }
    float[][] currentPoints = current.wall.getPoints(false);
    float[][] nextPoints = next.wall.getPoints(false);
    Path2D.Float currentPath = new Path2D.Float();
    currentPath.moveTo(currentPoints [0] [0], currentPoints [0] [1]);
    for (int i = 1; i < currentPoints.length; i++) {
      currentPath.lineTo(currentPoints [i] [0], currentPoints [i] [1]);
    }
    currentPath.closePath();
    for (float[] point : nextPoints) {
      if (currentPath.contains(point [0], point [1])) {
        return true;
      }
    }
    Path2D.Float nextPath = new Path2D.Float();
    nextPath.moveTo(nextPoints [0] [0], nextPoints [0] [1]);
    for (int i = 1; i < nextPoints.length; i++) {
      nextPath.lineTo(nextPoints [i] [0], nextPoints [i] [1]);
    }
    nextPath.closePath();
    for (float[] point : currentPoints) {
      if (nextPath.contains(point [0], point [1])) {
        return true;
      }
    }
    for (int i = 0; i < currentPoints.length; i++) {
      float[] currentStart = currentPoints[i];
      float[] currentEnd = currentPoints[(i + 1) % currentPoints.length];
      for (int j = 0; j < nextPoints.length; j++) {
        float[] nextStart = nextPoints[j];
        float[] nextEnd = nextPoints[(j + 1) % nextPoints.length];
        if (Line2D.linesIntersect(currentStart[0], currentStart[1], currentEnd[0],
            currentEnd[1], nextStart[0], nextStart[1], nextEnd[0], nextEnd[1])) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Accepts a fraction within 0..1 on inner segments. The first segment may extend back and the
   * last forward by endTolerance. With walls 20 thick in total and a 100 long segment, that
   * reaches 0.2 beyond the end. 1E-7 absorbs rounding.
   */
  private static boolean onSupport(double position, int segment, int pathPoints,
      double endTolerance) {
    double start = segment == 0 ? -endTolerance : 0;
    double end = segment == pathPoints - 2 ? 1 + endTolerance : 1;
    return position >= start - 1E-7 && position <= end + 1E-7;
  }

  /**
   * Adds a point unless it lies within EPSILON of the last one. Each added point after the first
   * records one flag for the segment leading to it, so joined stays one shorter than points.
   */
  private static void append(List<float[]> points, List<Boolean> joined,
      float x, float y, boolean newJoin) {
    if (points.isEmpty() || Math.hypot(
        points.get(points.size() - 1) [0] - x, points.get(points.size() - 1) [1] - y) > EPSILON) {
      if (!points.isEmpty()) {
        joined.add(newJoin);
      }
      points.add(new float [] {x, y});
    }
  }

  private static double distance(float[] first, float[] second) {
    return Math.hypot(first [0] - second [0], first [1] - second [1]);
  }

  /** Tells whether the generated room outline is finite, non-degenerate and simple. */
  static boolean isSimple(float[][] originalPoints, boolean closed) {
    // A closed outline needs three points and an open one two. Every point must be finite and
    // every segment longer than EPSILON.
    if (originalPoints.length < (closed ? 3 : 2)) {
      return false;
    }
    float[][] points = originalPoints;
    int segmentCount = closed ? points.length : points.length - 1;
    double area = 0;
    for (int i = 0; i < points.length; i++) {
      if (Float.isNaN(points[i] [0]) || Float.isNaN(points[i] [1])
          || Float.isInfinite(points[i] [0]) || Float.isInfinite(points[i] [1])) {
        return false;
      }
    }
    for (int i = 0; i < segmentCount; i++) {
      float[] start = points[i];
      float[] end = points[(i + 1) % points.length];
      if (distance(start, end) <= EPSILON) {
        return false;
      }
      area += (double) start [0] * end [1] - (double) end [0] * start [1];
      for (int j = i + 1; j < segmentCount; j++) {
        float[] otherStart = points[j];
        float[] otherEnd = points[(j + 1) % points.length];
        // Adjacent segments share a vertex. They are rejected when the far end of either one lies
        // within EPSILON of the other segment, meaning the outline folds back on itself.
        // Non-adjacent segments must not touch at all.
        boolean adjacent = j == i + 1 || (closed && i == 0 && j == segmentCount - 1);
        if (adjacent) {
          float[] shared = j == i + 1 ? start : end;
          float[] startPoint = j == i + 1 ? end : start;
          float[] endPoint = j == i + 1 ? otherEnd : otherStart;
          if (Line2D.ptSegDist(shared [0], shared [1], startPoint [0], startPoint [1],
              endPoint [0], endPoint [1]) <= EPSILON
              || Line2D.ptSegDist(startPoint [0], startPoint [1], endPoint [0], endPoint [1],
              shared [0], shared [1]) <= EPSILON) {
            return false;
          }
          continue;
        }
        if (Line2D.linesIntersect(start [0], start [1], end [0], end [1],
            otherStart [0], otherStart [1], otherEnd [0], otherEnd [1])) {
          return false;
        }
      }
    }
    // The shoelace sum is twice the signed area. A closed outline must enclose area, while an open
    // one only needs the checks above.
    return !closed || Math.abs(area) > 1.E-6;
  }

  /**
   * Result of compose. gaps[i] flags the segment from points[i] to points[i + 1] as a derived
   * jump, and valid combines compose's checks with isSimple.
   */
  static final class Preview {
    final float[][] points;
    final boolean[] gaps;
    final boolean valid;

    Preview(List<float[]> points, List<Boolean> gaps, boolean closed) {
      this(points, gaps, closed, true);
    }

    Preview(List<float[]> pointList, List<Boolean> gapList, boolean closed, boolean valid) {
      this.points = pointList.toArray(new float [pointList.size()] []);
      this.gaps = new boolean [gapList.size()];
      for (int i = 0; i < gapList.size(); i++) {
        this.gaps[i] = gapList.get(i);
      }
      this.valid = valid && isSimple(this.points, closed);
    }
  }

  /**
   * A point on a wall side path with its position along that path, whole part the segment index
   * and fraction the offset within that segment.
   */
  private static final class Location {
    final float x;
    final float y;
    final double position;

    Location(float x, float y, double position) {
      this.x = x;
      this.y = y;
      this.position = position;
    }
  }
}

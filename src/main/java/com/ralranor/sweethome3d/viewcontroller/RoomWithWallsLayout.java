package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Wall;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The layout of a rectangular room surrounded by walls, computed from a rectangle of
 * room centerlines, a wall thickness and the existing walls and rooms of a level.
 * Sides already covered by existing walls get no new wall, and the layout is refused
 * when the rectangle overlaps existing walls or rooms.
 */
final class RoomWithWallsLayout {

  static final String PROPERTY = "zavia.roomWithWalls";

  /** The distance beyond which an existing wall along a side leaves a gap. */
  private static final float  CONTACT = 0.5f;
  /** The tolerance applied to checks and simplifications. */
  private static final float  EPSILON = 0.05f;
  /** The side below which no wall rectangle is created. */
  final static float MINIMUM_SIZE = 10f;

  /**
   * The reasons for which no wall rectangle can be created.
   */
  enum Refusal { TOO_SMALL, OVERLAPS_WALL, OVERLAPS_ROOM, GAP }

  /** A planned wall of the ring. */
  static final class Segment {
    /** The side of the rectangle the segment lies on, from 0 to 3. */
    final int side;
    /** The coordinates of the segment extremities, on its centerline. */
    final float xStart;
    final float yStart;
    final float xEnd;
    final float yEnd;
    /** Whether the segment starts / ends joined to the segment of the neighbor side. */
    boolean joinedAtStart;
    boolean joinedAtEnd;

    Segment(int side, float xStart, float yStart, float xEnd, float yEnd) {
      this.side = side;
      this.xStart = xStart;
      this.yStart = yStart;
      this.xEnd = xEnd;
      this.yEnd = yEnd;
    }
  }

  final float               xMin;
  final float               yMin;
  final float               xMax;
  final float               yMax;
  final float               thickness;
  final Refusal             refusal;
  final List<Segment>       segments;
  /**
   * Existing walls with a significant part in a side band, kept in discovery order; a GAP refusal
   * may return it partly filled.
   */
  final Set<Wall>           sharedWalls;

  /** The unit directions and, pointing to the outside, of the 4 sides of the rectangle. */
  private static final float [][]   DIRECTION = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
  /**
   * With the corner order of start(), side 0 runs along yMin, side 1 along xMax, side 2 along yMax
   * and side 3 along xMin, and OUTSIDE[i] points away from the rectangle for side i.
   */
  private static final float [][]   OUTSIDE   = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

  private RoomWithWallsLayout(float xMin, float yMin,
                              float xMax, float yMax,
                              float thickness,
                              Refusal refusal,
                              List<Segment> segments,
                              Set<Wall>     sharedWalls) {
    this.xMin = xMin;
    this.yMin = yMin;
    this.xMax = xMax;
    this.yMax = yMax;
    this.thickness = thickness;
    this.refusal = refusal;
    this.segments = segments;
    this.sharedWalls = sharedWalls;
  }

  /**
   * Returns whether a wall rectangle can be created.
   */
  boolean isValid() {
    // Refused layouts always carry an empty segment list.
    return this.refusal == null;
  }

  /**
   * Returns the width of the rectangle of room centerlines.
   */
  float getWidth() {
    return this.xMax - this.xMin;
  }

  /**
   * Returns the depth of the rectangle of room centerlines.
   */
  float getDepth() {
    return this.yMax - this.yMin;
  }

  /**
   * Returns the corners of the rectangle of room centerlines.
   */
  float [][] getRoomPoints() {
    return new float [][] {{this.xMin, this.yMin}, {this.xMax, this.yMin},
                           {this.xMax, this.yMax}, {this.xMin, this.yMax}};
  }

  /** Returns the corner i (i and i + 1 form side i). */
  private float [] start(int i) {
    switch (i) {
      case 0 : return new float [] {this.xMin, this.yMin};
      case 1 : return new float [] {this.xMax, this.yMin};
      case 2 : return new float [] {this.xMax, this.yMax};
      default : return new float [] {this.xMin, this.yMax};
    }
  }

  /** Returns the length of a side of the rectangle. */
  private float length(int side) {
    // Even sides run along x, odd sides along y.
    return side % 2 == 0 ? getWidth() : getDepth();
  }

  /**
   * Returns the point of side <code>side</code> at <code>along</code> from its start,
   * and <code>across</code> toward the outside (0 on the centerline).
   */
  private float [] point(int side, float along, float across) {
    float [] start = start(side);
    // For example side 1, along 20 and across 5 gives (xMax + 5, yMin + 20).
    return new float [] {start[0] + DIRECTION[side][0] * along + OUTSIDE[side][0] * across,
                         start[1] + DIRECTION[side][1] * along + OUTSIDE[side][1] * across};
  }

  /** Returns the area facing side <code>side</code> between two values along and two across. */
  private Area band(int side, float alongStart, float alongEnd, float acrossMin, float acrossMax) {
    float [] start = point(side, alongStart, acrossMin);
    float [] end = point(side, alongEnd, acrossMax);
    // Direction and outside vectors can be negative, so the corners are reordered into a positive
    // rectangle.
    return new Area(new Rectangle2D.Float(Math.min(start[0], end[0]), Math.min(start[1], end[1]),
        Math.abs(end[0] - start[0]), Math.abs(end[1] - start[1])));
  }

  /**
   * Returns the extent on side <code>side</code> of the corners of the given box:
   * minimum along, maximum along, minimum across and maximum across.
   */
  private float [] sideExtent(int side, Rectangle2D box) {
    float [] start = start(side);
    float minAlong = Float.MAX_VALUE;
    float maxAlong = -Float.MAX_VALUE;
    float minAcross = Float.MAX_VALUE;
    float maxAcross = -Float.MAX_VALUE;
    for (double [] corner : new double [][] {{box.getMinX(), box.getMinY()}, {box.getMaxX(), box.getMinY()},
                                             {box.getMaxX(), box.getMaxY()}, {box.getMinX(), box.getMaxY()}}) {
      float along = (float)((corner[0] - start[0]) * DIRECTION[side][0]
          + (corner[1] - start[1]) * DIRECTION[side][1]);
      float across = (float)((corner[0] - start[0]) * OUTSIDE[side][0]
          + (corner[1] - start[1]) * OUTSIDE[side][1]);
      minAlong = Math.min(minAlong, along);
      maxAlong = Math.max(maxAlong, along);
      minAcross = Math.min(minAcross, across);
      maxAcross = Math.max(maxAcross, across);
    }
    return new float [] {minAlong, maxAlong, minAcross, maxAcross};
  }

  /** Returns whether the given area is larger than a tolerance, and so more than a shared edge. */
  private static boolean isSignificant(Area area) {
    if (area.isEmpty()) {
      return false;
    } else {
      Rectangle2D bounds = area.getBounds2D();
      // Both dimensions must exceed EPSILON, so a shared edge or a thinner sliver doesn't count as
      // overlap.
      return bounds.getWidth() > EPSILON && bounds.getHeight() > EPSILON;
    }
  }

  /** Returns whether the given wall belongs to the level, null meaning no level at all. */
  static boolean isAtLevel(Wall wall, Level level) {
    return level == null ? wall.getLevel() == null : wall.isAtLevel(level);
  }

  /** Returns whether the given room belongs to the level, null meaning no level at all. */
  static boolean isAtLevel(Room room, Level level) {
    return level == null ? room.getLevel() == null : room.isAtLevel(level);
  }

  /** Returns the area of the closed polygon joining the given points. */
  private static Area area(float [][] points) {
    GeneralPath path = new GeneralPath();
    // Expects at least one point; rooms with fewer than 3 points are filtered out before this
    // call.
    path.moveTo(points[0][0], points[0][1]);
    for (int i = 1; i < points.length; i++) {
      path.lineTo(points[i][0], points[i][1]);
    }
    path.closePath();
    return new Area(path);
  }

  /**
   * Computes the wall rectangle from scratch.
   */
  static RoomWithWallsLayout compute(Collection<Wall> walls,
                           Collection<Room> rooms, Level level,
                           float xPressed, float yPressed,
                           float xMoved, float yMoved,
                           float thickness,
                           Collection<Wall> movedWalls,
                           Collection<Room> movedRooms) {
    return compute(walls, rooms, level, xPressed, yPressed, xMoved, yMoved, thickness, movedWalls, movedRooms, null);
  }

  /**
   * Computes the wall rectangle from scratch. The ranges in extraIntervals (indexed by side)
   * are additional ranges where no wall is built.
   */
  static RoomWithWallsLayout compute(Collection<Wall> walls,
                           Collection<Room> rooms, Level level,
                           float xPressed, float yPressed,
                           float xMoved, float yMoved,
                           float thickness,
                           Collection<Wall> movedWalls,
                           Collection<Room> movedRooms,
                           List<List<float []>> extraIntervals) {
    float xMin = Math.min(xPressed, xMoved);
    float xMax = Math.max(xPressed, xMoved);
    float yMin = Math.min(yPressed, yMoved);
    float yMax = Math.max(yPressed, yMoved);
    List<Segment> segments = new ArrayList<Segment>();
    Set<Wall> sharedWalls = new LinkedHashSet<Wall>();
    // Written as !(thickness > 0) so that a NaN thickness is refused too.
    if (xMax - xMin < MINIMUM_SIZE
        || yMax - yMin < MINIMUM_SIZE
        || !(thickness > 0)) {
      return new RoomWithWallsLayout(xMin, yMin, xMax, yMax, thickness, Refusal.TOO_SMALL, segments, sharedWalls);
    }
    // Built before the checks because band(), point() and length() need the bounds; segments and
    // sharedWalls are filled later through the same lists.
    RoomWithWallsLayout layout = new RoomWithWallsLayout(xMin, yMin, xMax, yMax, thickness, null, segments, sharedWalls);
    // The inside of the rectangle, which may not overlap with any preexisting item
    Area inside = new Area(new Rectangle2D.Float(xMin + EPSILON, yMin + EPSILON,
        xMax - xMin - 2 * EPSILON, yMax - yMin - 2 * EPSILON));
    List<Wall> wallList = new ArrayList<Wall>();
    List<Area> wallAreas = new ArrayList<Area>();
    for (Wall wall : walls) {
      if (isAtLevel(wall, level)
          && (movedWalls == null || !movedWalls.contains(wall))) {
        Area wallArea = area(wall.getPoints());
        Area overlap = new Area(wallArea);
        overlap.intersect(inside);
        if (isSignificant(overlap)) {
          return new RoomWithWallsLayout(xMin, yMin, xMax, yMax, thickness, Refusal.OVERLAPS_WALL, Collections.<Segment>emptyList(), sharedWalls);
        } else {
          wallList.add(wall);
          wallAreas.add(wallArea);
        }
      }
    }
    for (Room room : rooms) {
      if (isAtLevel(room, level)
          && room.getPointCount() > 2
          && (movedRooms == null || !movedRooms.contains(room))) {
        Area roomArea = area(room.getPoints());
        roomArea.intersect(inside);
        if (isSignificant(roomArea)) {
          return new RoomWithWallsLayout(xMin, yMin, xMax, yMax, thickness, Refusal.OVERLAPS_ROOM, Collections.<Segment>emptyList(), sharedWalls);
        }
      }
    }
    // Collect on each side the ranges covered by existing walls and keep the free ones
    List<List<float []>> intervals = new ArrayList<List<float[]>>(4);
    for (int i = 0; i < 4; i++) {
      float length = layout.length(i);
      // The strip where the new wall of side i would lie, from the side out to one thickness.
      Area sideBand = layout.band(i, 0, length, 0, thickness);
      List<float []> blocked = new ArrayList<float []>();
      Area walledBand = new Area();
      for (int j = 0; j < wallList.size(); j++) {
        Area wallPart = new Area(wallAreas.get(j));
        wallPart.intersect(sideBand);
        if (isSignificant(wallPart)) {
          walledBand.add(wallPart);
          sharedWalls.add(wallList.get(j));
        }
      }
      for (Rectangle2D part : getPartBounds(walledBand)) {
        float [] extent = layout.sideExtent(i, part);
        if (extent[1] - extent[0] > EPSILON && extent[3] - extent[2] > EPSILON) {
          // An existing wall part starting more than CONTACT beyond the side would leave a gap
          // between the room and that wall. For example, with thickness 10, a part spanning across
          // 2 to 10 is refused.
          if (extent[2] > CONTACT) {
            return new RoomWithWallsLayout(xMin, yMin, xMax, yMax, thickness, Refusal.GAP, Collections.<Segment>emptyList(), sharedWalls);
          }
          // Clamped to the side so blocked ranges stay within 0 to length.
          blocked.add(new float [] {Math.max(0, extent[0]), Math.min(length, extent[1])});
        }
      }
      // Extra blocked ranges given for this side
      if (extraIntervals != null && i < extraIntervals.size()) {
        for (float [] interval : extraIntervals.get(i)) {
          blocked.add(interval.clone());
        }
      }
      // subtract() sorts the blocked list in place.
      intervals.add(subtract(0, length, blocked));
    }
    // Check whether the corner area beyond the end of each side is free of walls
    boolean [] free = new boolean [4];
    for (int i = 0; i < 4; i++) {
      float length = layout.length(i);
      // The corner square beyond the end of side i, which is also the corner at the start of the
      // next side.
      Area outside = layout.band(i, length, length + thickness, 0, thickness);
      boolean meetsWall = false;
      for (Area wallArea : wallAreas) {
        Area wallPart = new Area(wallArea);
        wallPart.intersect(outside);
        if (isSignificant(wallPart)) {
          meetsWall = true;
          break;
        }
      }
      free[i] = !meetsWall;
    }
    // Build the walls of each side from the free ranges on it
    float halfThickness = thickness / 2;
    for (int i = 0; i < 4; i++) {
      float length = layout.length(i);
      int previous = (i + 3) % 4;
      int next = (i + 1) % 4;
      List<float []> sideIntervals = intervals.get(i);
      for (int j = 0; j < sideIntervals.size(); j++) {
        float floatStart = sideIntervals.get(j)[0];
        float floatEnd = sideIntervals.get(j)[1];
        boolean wallAtStart = floatStart <= EPSILON;
        boolean wallAtEnd = floatEnd >= length - EPSILON;
        boolean joinedAtStart = false;
        boolean joinedAtEnd = false;
        // Extend the segment into a free corner, joining it to the neighbor side
        // when that side has a segment reaching the same corner
        if (wallAtStart && free[previous]) {
          List<float []> prevIntervals = intervals.get(previous);
          // The previous side also builds a wall into this corner when its last free range reaches
          // its end.
          boolean prevAtEnd = !prevIntervals.isEmpty()
              && prevIntervals.get(prevIntervals.size() - 1)[1] >= layout.length(previous) - EPSILON;
          if (prevAtEnd) {
            // Both joined segments stop half a thickness into the corner so their centerlines
            // meet. With thickness 10, side 0 starts at (xMin - 5, yMin - 5), the same point where
            // side 3 ends.
            floatStart = -halfThickness;
            joinedAtStart = true;
          } else {
            // A lone wall extends a full thickness so that it covers the whole free corner square.
            floatStart = -thickness;
          }
        }
        if (wallAtEnd && free[i]) {
          List<float []> nextIntervals = intervals.get(next);
          boolean nextAtStart = !nextIntervals.isEmpty()
              && nextIntervals.get(0)[0] <= EPSILON;
          if (nextAtStart) {
            floatEnd = length + halfThickness;
            joinedAtEnd = true;
          } else {
            floatEnd = length + thickness;
          }
        }
        // The centerline is half a thickness outside, so the inner face of the wall lies on the
        // side of the rectangle.
        float [] start = layout.point(i, floatStart, halfThickness);
        float [] end = layout.point(i, floatEnd, halfThickness);
        Segment segment = new Segment(i, start[0], start[1], end[0], end[1]);
        segment.joinedAtStart = joinedAtStart;
        segment.joinedAtEnd = joinedAtEnd;
        segments.add(segment);
      }
    }
    return layout;
  }

  /**
   * Returns the given rectangle coordinates [xStart, yStart, xEnd, yEnd] where each side
   * marked in <code>snapped</code> is moved to the closest face of a horizontal or vertical
   * wall of the level within the given tolerance, a side being left as it is whenever
   * no suitable wall is found.
   */
  static float [] snapSidesToFaces(Collection<Wall> walls, Level level,
      float xStart, float yStart, float xEnd, float yEnd,
      float tolerance, boolean [] snapped) {
    float [] rectangle = new float [] {xStart, yStart, xEnd, yEnd};
    float [] bestDistance = new float []
        {tolerance, tolerance, tolerance, tolerance};
    float [] bestRectangle = rectangle.clone();
    for (Wall wall : walls) {
      if (isAtLevel(wall, level)
          && (wall.getArcExtent() == null || wall.getArcExtent() == 0)) {
        // The vertical and horizontal walls are the only ones able to be stuck to
        boolean vertical = Math.abs(wall.getXStart() - wall.getXEnd()) < .01f;
        // Skips walls that are both vertical and horizontal, meaning zero length, or neither,
        // meaning diagonal.
        if (vertical == (Math.abs(wall.getYStart() - wall.getYEnd()) < .01f)) {
          continue;
        }
        Rectangle2D box = area(wall.getPoints()).getBounds2D();
        float halfThickness = wall.getThickness() / 2;
        float position = vertical ? wall.getXStart() : wall.getYStart();
        // The shared extent between the rectangle and the wall, along the snapped side
        float extent = (float)(vertical
            ? Math.min(box.getMaxY(), yEnd) - Math.max(box.getMinY(), yStart)
            : Math.min(box.getMaxX(), xEnd) - Math.max(box.getMinX(), xStart));
        // A wall must overlap the rectangle along the snapped side, or miss it by less than the
        // tolerance.
        if (extent <= -tolerance) {
          continue;
        }
        // Indices 0 and 2 are the x coordinates and 1 and 3 the y coordinates of the rectangle
        // array.
        int low = vertical ? 0 : 1;
        int high = vertical ? 2 : 3;
        // The two faces of the wall
        float plus = position + halfThickness;
        float minus = position - halfThickness;
        // The low side snaps to the face with the higher coordinate and the high side to the lower
        // one. For example, a wall at x 100 with thickness 10 and xStart 103.2 gives xStart 105
        // when the tolerance is 5.
        if (snapped[low] && Math.abs(rectangle[low] - plus) < bestDistance[low]) {
          // Distances are measured from the unsnapped coordinates. Only a face strictly closer
          // than the tolerance, and closer than any earlier match, is kept.
          bestDistance[low] = Math.abs(rectangle[low] - plus);
          bestRectangle[low] = plus;
        }
        if (snapped[high] && Math.abs(rectangle[high] - minus) < bestDistance[high]) {
          bestDistance[high] = Math.abs(rectangle[high] - minus);
          bestRectangle[high] = minus;
        }
      }
    }
    return bestRectangle;
  }

  /** Returns the bounding boxes of the closed subpaths of the given area. */
  private static List<Rectangle2D> getPartBounds(Area area) {
    List<Rectangle2D> partBounds = new ArrayList<Rectangle2D>();
    GeneralPath part = null;
    PathIterator pathIterator = area.getPathIterator(null);
    while (!pathIterator.isDone()) {
      float [] coords = new float [6];
      int segment = pathIterator.currentSegment(coords);
      // Each closed subpath of an Area starts with SEG_MOVETO, and its bounds are taken at
      // SEG_CLOSE.
      if (segment == PathIterator.SEG_MOVETO) {
        part = new GeneralPath();
        part.moveTo(coords[0], coords[1]);
      } else if (segment == PathIterator.SEG_LINETO) {
        part.lineTo(coords[0], coords[1]);
      } else if (segment == PathIterator.SEG_CLOSE) {
        part.closePath();
        Rectangle2D bounds = part.getBounds2D();
        // Parts no larger than EPSILON in either dimension are dropped.
        if (bounds.getWidth() > EPSILON && bounds.getHeight() > EPSILON) {
          partBounds.add(bounds);
        }
      } else if (segment == PathIterator.SEG_QUADTO) {
        part.quadTo(coords[0], coords[1], coords[2], coords[3]);
      } else if (segment == PathIterator.SEG_CUBICTO) {
        part.curveTo(coords[0], coords[1], coords[2], coords[3], coords[4], coords[5]);
      }
      pathIterator.next();
    }
    return partBounds;
  }

  /** Returns the free intervals of a (start, end) range after having subtracted the given ones. */
  private static List<float []> subtract(float floatStart, float floatEnd, List<float []> intervals) {
    // Sorts the caller's list in place.
    Collections.sort(intervals, new Comparator<float []>() {
        public int compare(float [] interval1, float [] interval2) {
          return Float.compare(interval1[0], interval2[0]);
        }
      });
    List<float []> free = new ArrayList<float []>();
    float floatMin = floatStart;
    for (float [] interval : intervals) {
      // A gap of EPSILON or less before a blocked range is treated as covered. For example, range
      // 0 to 300 with blocked ranges [50, 120] and [100, 180] gives free ranges [0, 50] and [180,
      // 300].
      if (interval[0] > floatMin + EPSILON) {
        free.add(new float [] {floatMin, Math.min(interval[0], floatEnd)});
      }
      floatMin = Math.max(floatMin, interval[1]);
      if (floatMin >= floatEnd) {
        break;
      }
    }
    // The result is ascending and non-overlapping. It is the whole range when nothing is blocked
    // and empty when everything is.
    if (floatMin < floatEnd - EPSILON) {
      free.add(new float [] {floatMin, floatEnd});
    }
    return free;
  }
}

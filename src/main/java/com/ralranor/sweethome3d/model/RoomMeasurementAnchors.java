/*
 * Records which wall, manual cut or nothing supports each edge of a rectangular room-boundary
 * result, and where each seed sits inside its rectangle, then replays those supports against
 * current walls to rebuild the seeds and cuts. compute measures one Result against WallGeometry
 * copies taken by capture. resolve needs a fresh capture holding every id from wallIds. It follows
 * the orientation wall's rotation, re-places cuts and seeds, reruns RoomBoundaryAnalysis.analyze,
 * and checks that the new rectangles keep the same supports, coverage and free ends. It returns
 * either a "current" Resolution or a "needs_review" one with a reason code. write and read store
 * the anchors in one fixed field order, and read rejects out-of-range values.
 */
package com.ralranor.sweethome3d.model;

import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

/**
 * Values and support relations that let a room measurement track the current
 * room-boundary result instead of replaying stored polygon coordinates.
 */
public final class RoomMeasurementAnchors {
  /**
   * Side kinds; write stores them as a byte and read only accepts values from FREE to DIVISION.
   */
  public static final int FREE = 0;
  public static final int WALL = 1;
  public static final int DIVISION = 2;

  /**
   * Tolerances in plan units. A segment is parallel to an edge when its rotated endpoints differ
   * by at most PARALLEL_TOLERANCE on the edge's fixed axis, and near it when their midpoint lies
   * within POSITION_TOLERANCE of the edge line.
   */
  static final double PARALLEL_TOLERANCE = .02d;
  static final double POSITION_TOLERANCE = .06d;
  /**
   * MINIMUM_OVERLAP is the least overlap a support needs, the least length of a usable wall face,
   * and the margin that excludes wall ends near a side's corners. ENDPOINT_TOLERANCE bounds the
   * distance from a cut end to a wall outline.
   */
  static final double MINIMUM_OVERLAP = .5d;
  static final double ENDPOINT_TOLERANCE = .2d;

  /**
   * Rectangle orientation in radians; every box is measured in the frame rotated by -angle.
   */
  public final double angle;
  /**
   * Straight wall supporting the first parcel with the largest overlap, or null; its captured
   * angle lets resolve follow later rotation.
   */
  public final String orientationWallId;
  public final double orientationWallAngle;
  /**
   * Same order as the result's rectangles: index 0 pairs with the main seed, later entries with
   * the additional seeds in order.
   */
  public final List<Parcel> parcels;
  /**
   * One pair per cut, in options.divisions order; an entry is null when that end was not near a
   * straight wall.
   */
  public final List<Endpoint[]> divisionEnds;

  /** A wall as it participates in one reevaluation pass. */
  public static final class WallGeometry {
    public final String id;

    /**
     * Copied at construction, and points is copied row by row, so one pass compares stable values
     * even if the Wall changes meanwhile.
     */
    final double xs, ys, xe, ye, thickness;
    final boolean curved;
    final float[][] points;

    public WallGeometry(Wall wall) {
      this.id = wall.getId();
      this.xs = wall.getXStart();
      this.ys = wall.getYStart();
      this.xe = wall.getXEnd();
      this.ye = wall.getYEnd();
      this.thickness = wall.getThickness();
      // Curved means a non-null, non-zero arc extent; curved walls are never used for cut ends,
      // orientation or free ends.
      this.curved = wall.getArcExtent() != null
          && wall.getArcExtent().floatValue() != 0f;
      float[][] source = wall.getPoints();
      this.points = new float[source.length][];
      for (int i = 0; i < source.length; i++) {
        this.points[i] = source[i].clone();
      }
    }

    /**
     * Direction of the centerline from start to end, in the range returned by atan2.
     */
    double angle() {
      return Math.atan2(this.ye - this.ys, this.xe - this.xs);
    }
  }

  /**
   * Keeps only walls whose level is the very same object as the given one, keyed by id in home
   * order; a repeated id keeps the later wall.
   */
  public static Map<String, WallGeometry> capture(Home home, Level level) {
    Map<String, WallGeometry> walls = new LinkedHashMap<String, WallGeometry>();
    for (Wall wall : home.getWalls()) {
      if (wall.getLevel() == level) {
        walls.put(wall.getId(), new WallGeometry(wall));
      }
    }
    return walls;
  }

  /** One rectangular parcel; the edges are fixed sides A, B, C, D. */
  public static final class Parcel {
    /**
     * Fractions of the seed position across the rotated box, e.g. box x from 2 to 6 with seed x 3
     * gives u = 0.25. Side index i uses box[i] of {minX, minY, maxX, maxY}, so sides 0 and 2 are
     * vertical.
     */
    public final double u;
    public final double v;
    /** A, B, C, D entries; C and D are opposite to A and B. */
    public final Side [] sides;

    Parcel(double u, double v, Side [] sides) {
      this.u = u;
      this.v = v;
      this.sides = sides;
    }
  }

  /** The remembered boundary support for one rectangle limit. */
  public static final class Side {
    /** FREE, WALL or DIVISION. */
    public final int kind;
    /** Id of the supporting wall or manual cut, depending on the kind. */
    public final String ref;
    /** Coordinate in the captured room rotation. */
    public final double coordinate;
    /** Measured fraction of the limit covered by accepted supports. */
    public final double coverage;
    /** Wall ends along the limit that aren't connected to another wall. */
    public final int freeEnds;

    Side(int kind, String ref, double coordinate, double coverage,
        int freeEnds) {
      this.kind = kind;
      this.ref = ref;
      this.coordinate = coordinate;
      this.coverage = coverage;
      this.freeEnds = freeEnds;
    }
  }

  /** An end of a manual cut expressed on a captured wall centerline side. */
  public static final class Endpoint {
    public final String wallId;
    /**
     * t is the fraction along the centerline from its start; offset is the signed distance left of
     * the start-to-end direction divided by half the thickness, so plus or minus 1 lands on a
     * face; dirX, dirY is the captured unit direction, used to detect a reversed wall.
     */
    public final double t, offset, dirX, dirY, x, y;

    Endpoint(String wallId, double t, double offset, double dirX,
        double dirY, double x, double y) {
      this.wallId = wallId;
      this.t = t;
      this.offset = offset;
      this.dirX = dirX;
      this.dirY = dirY;
      this.x = x;
      this.y = y;
    }
  }

  /**
   * The lists are wrapped read-only here; callers build them and don't keep modifying them.
   */
  RoomMeasurementAnchors(double angle, String orientationWallId,
      double orientationWallAngle, List<Parcel> parcels,
      List<Endpoint[]> divisionEnds) {
    this.angle = angle;
    this.orientationWallId = orientationWallId;
    this.orientationWallAngle = orientationWallAngle;
    this.parcels = Collections.unmodifiableList(parcels);
    this.divisionEnds = Collections.unmodifiableList(divisionEnds);
  }

  /** Walls a reevaluation must capture before these anchors can be resolved. */
  public Set<String> wallIds() {
    Set<String> ids = new LinkedHashSet<String>();
    if (this.orientationWallId != null) {
      ids.add(this.orientationWallId);
    }
    for (Parcel parcel : this.parcels) {
      for (Side side : parcel.sides) {
        if (side.kind == WALL) {
          ids.add(side.ref);
        }
      }
    }
    for (Endpoint [] ends : this.divisionEnds) {
      for (Endpoint endpoint : ends) {
        if (endpoint != null) {
          ids.add(endpoint.wallId);
        }
      }
    }
    return ids;
  }

  /**
   * Measures the current solution once and remembers only the support of each
   * rectangular result edge. Returns null for an input that does not contain
   * a rectangular compound result matching its seeds.
   */
  public static RoomMeasurementAnchors compute(Map<String, WallGeometry> walls,
      double sx, double sy, RoomBoundaryAnalysis.Options options,
      RoomBoundaryAnalysis.Result result) {
    // Only rectangular analyses with at least one contour can be anchored.
    if (!options.rectangular || result.getContours().isEmpty()) {
      return null;
    }
    // One rectangle is expected per seed, the main seed then each addition; rectangle i is paired
    // with start i, and a count mismatch gives null.
    List<float [][]> current = result.getRectangles();
    List<double []> starts = new ArrayList<double []>();
    starts.add(new double [] {sx, sy});
    for (RoomBoundaryAnalysis.Seed seed : options.additions) {
      starts.add(new double [] {seed.x, seed.y});
    }
    if (current.size() != starts.size()) {
      return null;
    }
    double theta = result.orientationRadians;
    List<Parcel> parcels = new ArrayList<Parcel>();
    String orientationWallId = null;
    double best = 0d;
    List<double []> boxes = new ArrayList<double []>();
    for (float [][] polygon : current) {
      boxes.add(box(polygon, theta));
    }
    for (int i = 0; i < current.size(); i++) {
      double [] box = boxes.get(i);
      // The seed is turned into the same -theta frame as the boxes so u and v are plain fractions.
      double [] start = rotate(starts.get(i) [0], starts.get(i) [1],
          -theta);
      double width = box [2] - box [0];
      double height = box [3] - box [1];
      // A zero or negative extent, including the inverted box of an empty polygon, would make u or
      // v divide by zero.
      if (width <= 0d || height <= 0d) {
        return null;
      }
      Side [] sides = new Side [4];
      for (int edge = 0; edge < 4; edge++) {
        // With no required side, support searches all cuts and walls and picks the longest overlap
        // along this edge.
        Object [] support = support(walls, options.divisions, box, edge, theta,
            null);
        if (support == null) {
          // An unsupported side keeps its coordinate only, with zero coverage and zero free ends.
          sides [edge] = new Side(FREE, null, box [edge], 0d, 0);
        } else {
          sides [edge] = new Side(((Integer) support [0]).intValue(),
              (String) support [1], box [edge],
              coverage(walls, options.divisions, box, edge, theta, boxes),
              freeEnds(walls, box, edge, theta));
          // Only the first parcel's straight wall supports compete for the orientation wall; the
          // strict greater-than keeps the first of equal overlaps.
          if (i == 0 && ((Integer) support [0]).intValue() == WALL) {
            double overlap = ((Double) support [2]).doubleValue();
            WallGeometry supportWall = walls.get(support [1]);
            if (overlap > best && !supportWall.curved) {
              best = overlap;
              orientationWallId = (String) support [1];
            }
          }
        }
      }
      parcels.add(new Parcel((start [0] - box [0]) / width,
          (start [1] - box [1]) / height, sides));
    }
    // Every cut gets an endpoint pair, even if no parcel side uses it, so resolve can re-place all
    // cuts by index.
    List<Endpoint[]> divisionEnds = new ArrayList<Endpoint[]>();
    for (RoomBoundaryAnalysis.Division division : options.divisions) {
      divisionEnds.add(new Endpoint [] {
          endpoint(walls, division.x1, division.y1),
          endpoint(walls, division.x2, division.y2)});
    }
    return new RoomMeasurementAnchors(theta, orientationWallId,
        orientationWallId == null ? 0d : walls.get(orientationWallId).angle(),
        parcels, divisionEnds);
  }

  /**
   * Picks the straight wall whose outline is nearest to the point within ENDPOINT_TOLERANCE; with
   * <= a later wall at equal distance wins. Example: wall (0,0)-(10,0), thickness .2, point (4,
   * .1) gives t = .4 and offset = .1 / .1 = 1.
   */
  private static Endpoint endpoint(Map<String, WallGeometry> walls, double x,
      double y) {
    WallGeometry selected = null;
    double selectedDistance = ENDPOINT_TOLERANCE;
    for (WallGeometry wall : walls.values()) {
      if (wall.curved) {
        continue;
      }
      double distance = boundaryDistance(wall.points, x, y);
      if (distance <= selectedDistance) {
        selectedDistance = distance;
        selected = wall;
      }
    }
    if (selected == null) {
      return null;
    }
    double dx = selected.xe - selected.xs;
    double dy = selected.ye - selected.ys;
    double length = Math.hypot(dx, dy);
    // A zero-length centerline or zero thickness would divide by zero in t or offset.
    if (length <= 0d || selected.thickness <= 0d) {
      return null;
    }
    double ux = dx / length;
    double uy = dy / length;
    double t = ((x - selected.xs) * ux + (y - selected.ys) * uy) / length;
    // Cross product of the unit direction and the start-to-point vector; positive means left of
    // start-to-end.
    double side = ux * (y - selected.ys) - uy * (x - selected.xs);
    return new Endpoint(selected.id, t, side / (selected.thickness / 2d),
        ux, uy, x, y);
  }

  /**
   * Treats the points as a closed polygon, including the edge from the last point back to the
   * first; no points gives Double.MAX_VALUE.
   */
  private static double boundaryDistance(float [][] polygon, double x,
      double y) {
    double best = Double.MAX_VALUE;
    for (int i = 0; i < polygon.length; i++) {
      float [] a = polygon [i];
      float [] b = polygon [(i + 1) % polygon.length];
      best = Math.min(best, Line2D.ptSegDist(a [0], a [1], b [0], b [1], x, y));
    }
    return best;
  }

  /**
   * Returns {kind as Integer, id, overlap as Double} or null. requiredSide limits the search to
   * that side's kind and ref, which resolve uses to confirm the same support still exists.
   */
  private static Object [] support(Map<String, WallGeometry> walls,
      List<RoomBoundaryAnalysis.Division> divisions, double [] box, int edge,
      double theta, Side requiredSide) {
    boolean vertical = edge == 0 || edge == 2;
    double coordinate = box [edge];
    double start = vertical ? box [1] : box [0];
    double end = vertical ? box [3] : box [2];
    Object [] best = null;
    // Overlap must reach MINIMUM_OVERLAP. Cuts accept >= but walls need strictly more, and walls
    // are scanned after cuts, so a wall replaces a cut only with a longer overlap.
    double bestOverlap = MINIMUM_OVERLAP;
    if (requiredSide == null || requiredSide.kind == DIVISION) {
      for (RoomBoundaryAnalysis.Division division : divisions) {
        if (requiredSide != null && !requiredSide.ref.equals(division.id)) {
          continue;
        }
        double [] a = rotate(division.x1, division.y1, -theta);
        double [] b = rotate(division.x2, division.y2, -theta);
        double overlap = overlap(a, b, vertical, coordinate, start, end);
        if (overlap >= bestOverlap) {
          bestOverlap = overlap;
          best = new Object [] {Integer.valueOf(DIVISION), division.id,
              Double.valueOf(overlap)};
        }
      }
    }
    if (requiredSide == null || requiredSide.kind == WALL) {
      for (WallGeometry wall : walls.values()) {
        if (requiredSide != null && !requiredSide.ref.equals(wall.id)) {
          continue;
        }
        float [][] points = wall.points;
        for (int i = 0; i < points.length; i++) {
          double [] a = rotate(points [i] [0], points [i] [1], -theta);
          double [] b = rotate(points [(i + 1) % points.length] [0],
              points [(i + 1) % points.length] [1], -theta);
          double overlap = overlap(a, b, vertical, coordinate, start, end);
          if (overlap > bestOverlap) {
            bestOverlap = overlap;
            best = new Object [] {Integer.valueOf(WALL), wall.id,
                Double.valueOf(overlap)};
          }
        }
      }
    }
    return best;
  }

  /** Terminations on a side, excluding connections to surrounding walls. */
  static int freeEnds(Map<String, WallGeometry> walls, double [] box, int edge,
      double theta) {
    boolean vertical = edge == 0 || edge == 2;
    int alongIndex = vertical ? 1 : 0;
    double start = vertical ? box [1] : box [0];
    double end = vertical ? box [3] : box [2];
    int unsupported = 0;
    for (WallGeometry wall : walls.values()) {
      if (wall.curved || !alongSide(wall, box, edge, theta)) {
        continue;
      }
      for (double [] point : new double [][] {{wall.xs, wall.ys},
            {wall.xe, wall.ye}}) {
        // Only the along-side position is taken from the rotated point; the connection test below
        // uses the unrotated point against unrotated outlines.
        double position = rotate(point [0], point [1], -theta) [alongIndex];
        if (position <= start + MINIMUM_OVERLAP
            || position >= end - MINIMUM_OVERLAP) {
          continue;
        }
        boolean continued = false;
        for (WallGeometry other : walls.values()) {
          if (other == wall) {
            continue;
          }
          Path2D connector = new Path2D.Double(RoomBoundaryNetwork.path(
              other.points));
          if (connector.contains(point [0], point [1])
              || boundaryDistance(other.points, point [0], point [1])
              <= wall.thickness / 2d + ENDPOINT_TOLERANCE) {
            continued = true;
            break;
          }
        }
        if (!continued) {
          unsupported++;
        }
      }
    }
    return unsupported;
  }

  /**
   * True when any outline segment of the wall is parallel to and near this edge with positive
   * overlap inside its span.
   */
  private static boolean alongSide(WallGeometry wall, double [] box, int edge,
      double theta) {
    boolean vertical = edge == 0 || edge == 2;
    double start = vertical ? box [1] : box [0];
    double end = vertical ? box [3] : box [2];
    for (int j = 0; j < wall.points.length; j++) {
      double [] a = rotate(wall.points [j] [0], wall.points [j] [1], -theta);
      double [] b = rotate(
          wall.points [(j + 1) % wall.points.length] [0],
          wall.points [(j + 1) % wall.points.length] [1], -theta);
      if (overlap(a, b, vertical, box [edge], start, end) > 0d) {
        return true;
      }
    }
    return false;
  }

  /**
   * Quantified boundary presence on a result edge. Walls, manual cuts and
   * neighboring parcel faces are accepted.
   */
  static double coverage(Map<String, WallGeometry> walls,
      List<RoomBoundaryAnalysis.Division> divisions, double [] box, int edge,
      double theta, List<double []> allBoxes) {
    // Builds the covered length as a union of intervals along the edge span, from wall outline
    // edges, cuts and other boxes, then divides by the span length.
    boolean vertical = edge == 0 || edge == 2;
    int coordinateIndex = vertical ? 0 : 1;
    int startIndex = vertical ? 1 : 0;
    double coordinate = box [edge];
    double start = vertical ? box [1] : box [0];
    double end = vertical ? box [3] : box [2];
    List<double []> segments = new ArrayList<double []>();
    for (final WallGeometry wall : walls.values()) {
      for (int i = 0; i < wall.points.length; i++) {
        segments.add(new double [] {wall.points [i] [0], wall.points [i] [1],
            wall.points [(i + 1) % wall.points.length] [0],
            wall.points [(i + 1) % wall.points.length] [1]});
      }
    }
    for (RoomBoundaryAnalysis.Division division : divisions) {
      segments.add(new double [] {division.x1, division.y1, division.x2,
          division.y2});
    }
    List<double []> intervals = new ArrayList<double []>();
    for (double [] segment : segments) {
      double [] a = rotate(segment [0], segment [1], -theta);
      double [] b = rotate(segment [2], segment [3], -theta);
      if (Math.abs(a [coordinateIndex] - b [coordinateIndex])
          > PARALLEL_TOLERANCE) {
        continue;
      }
      double position = (a [coordinateIndex] + b [coordinateIndex]) / 2d;
      if (Math.abs(position - coordinate) > POSITION_TOLERANCE) {
        continue;
      }
      double first = Math.max(start, Math.min(a [startIndex], b [startIndex]));
      double last = Math.min(end, Math.max(a [startIndex], b [startIndex]));
      if (last > first) {
        intervals.add(new double [] {first, last});
      }
    }
    // Another box contributes its span only when its range on the fixed axis extends past the edge
    // line by more than POSITION_TOLERANCE on both sides.
    for (double [] other : allBoxes) {
      if (other == box
          || other [coordinateIndex] >= coordinate - POSITION_TOLERANCE
          || other [coordinateIndex + 2] <= coordinate + POSITION_TOLERANCE) {
        continue;
      }
      double first = Math.max(start, other [startIndex]);
      double last = Math.min(end, other [startIndex + 2]);
      if (last > first) {
        intervals.add(new double [] {first, last});
      }
    }
    // Sorted by start so one sweep can merge overlaps. Example: span 0..10 with [0,4], [3,6],
    // [8,10] adds 4, then 6 - 4 = 2, then 2, giving 8 / 10 = .8.
    Collections.sort(intervals, new Comparator<double []>() {
        public int compare(double [] a, double [] b) {
          return Double.compare(a [0], b [0]);
        }
      });
    double length = 0d;
    double cursor = start;
    for (double [] interval : intervals) {
      if (interval [1] > cursor) {
        length += interval [1] - Math.max(interval [0], cursor);
        cursor = interval [1];
      }
    }
    // Capped at 1; a zero-length span reports 0.
    return end > start ? Math.min(1d, length / (end - start)) : 0d;
  }

  /**
   * Returns 0 for a segment that is not parallel or not near the edge, otherwise the clipped
   * shared length, negative when disjoint. Example: span 0..5 and segment 3..9 give min(5, 9) -
   * max(0, 3) = 2.
   */
  private static double overlap(double [] a, double [] b, boolean vertical,
      double coordinate, double start, double end) {
    int coordinateIndex = vertical ? 0 : 1;
    int startIndex = vertical ? 1 : 0;
    if (Math.abs(a [coordinateIndex] - b [coordinateIndex])
        > PARALLEL_TOLERANCE) {
      return 0d;
    }
    double position = (a [coordinateIndex] + b [coordinateIndex]) / 2d;
    if (Math.abs(position - coordinate) > POSITION_TOLERANCE) {
      return 0d;
    }
    return Math.min(end, Math.max(a [startIndex], b [startIndex]))
        - Math.max(start, Math.min(a [startIndex], b [startIndex]));
  }

  /**
   * Among parallel outline segments at least MINIMUM_OVERLAP long, edges 0 and 1 take the largest
   * coordinate and edges 2 and 3 the smallest; null when the wall has none at this orientation.
   */
  private static Double faceCoordinate(WallGeometry wall, int edge,
      double theta) {
    boolean vertical = edge == 0 || edge == 2;
    int coordinateIndex = vertical ? 0 : 1;
    Double selected = null;
    for (int i = 0; i < wall.points.length; i++) {
      double [] a = rotate(wall.points [i] [0], wall.points [i] [1], -theta);
      double [] b = rotate(
          wall.points [(i + 1) % wall.points.length] [0],
          wall.points [(i + 1) % wall.points.length] [1], -theta);
      if (Math.abs(a [coordinateIndex] - b [coordinateIndex])
          > PARALLEL_TOLERANCE
          || Math.hypot(a [0] - b [0], a [1] - b [1]) < MINIMUM_OVERLAP) {
        continue;
      }
      double position = (a [coordinateIndex] + b [coordinateIndex]) / 2d;
      if (selected == null
          || (edge < 2 ? position > selected.doubleValue()
          : position < selected.doubleValue())) {
        selected = position;
      }
    }
    return selected;
  }

  /**
   * Bounds as {minX, minY, maxX, maxY} after rotating each point by -theta; an empty polygon
   * leaves the min values above the max values.
   */
  static double [] box(float [][] polygon, double theta) {
    double [] box = new double [] {Double.MAX_VALUE, Double.MAX_VALUE,
      -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (float [] point : polygon) {
      double [] rotated = rotate(point [0], point [1], -theta);
      box [0] = Math.min(box [0], rotated [0]);
      box [1] = Math.min(box [1], rotated [1]);
      box [2] = Math.max(box [2], rotated [0]);
      box [3] = Math.max(box [3], rotated [1]);
    }
    return box;
  }

  /**
   * Counterclockwise rotation by theta; -theta maps plan points into the box frame and theta maps
   * them back.
   */
  static double [] rotate(double x, double y, double theta) {
    double cos = Math.cos(theta);
    double sin = Math.sin(theta);
    return new double [] {x * cos - y * sin, x * sin + y * cos};
  }

  /** Result of re-evaluating resolvable parcel anchors. */
  public static final class Resolution {
    /**
     * state is "current" or "needs_review"; reason is null when current; x, y is the rebuilt main
     * seed and options the ones passed to analyze.
     */
    public final String state, reason;
    public final RoomBoundaryAnalysis.Result result;
    public final double x, y;
    public final RoomBoundaryAnalysis.Options options;

    Resolution(String state, String reason,
        RoomBoundaryAnalysis.Result result, double x, double y,
        RoomBoundaryAnalysis.Options options) {
      this.state = state;
      this.reason = reason;
      this.result = result;
      this.x = x;
      this.y = y;
      this.options = options;
    }

    public boolean isCurrent() {
      return "current".equals(this.state);
    }
  }

  /**
   * A review carries NaN coordinates and null result and options.
   */
  public static Resolution review(String reason) {
    return new Resolution("needs_review", reason, null, Double.NaN,
        Double.NaN, null);
  }

  public static Resolution resolve(RoomMeasurementAnchors anchors,
      RoomBoundaryAnalysis.Options options, Map<String, WallGeometry> walls,
      RoomBoundaryAnalysis.Snapshot snapshot) {
    // Every referenced wall must be captured, which also guarantees that later walls.get calls on
    // these ids are non-null.
    for (String id : anchors.wallIds()) {
      if (!walls.containsKey(id)) {
        return review("support_lost");
      }
    }
    double theta = anchors.angle;
    if (anchors.orientationWallId != null) {
      // The orientation wall's turn is reduced to (-pi/2, pi/2] because reversing a wall adds pi
      // without turning the rectangles. Example: captured .1, now .1 + pi + .05, so delta = .05.
      double delta = walls.get(anchors.orientationWallId).angle()
          - anchors.orientationWallAngle;
      while (delta > Math.PI / 2d) {
        delta -= Math.PI;
      }
      while (delta <= -Math.PI / 2d) {
        delta += Math.PI;
      }
      if (Math.abs(delta) > 1e-9d) {
        theta += delta;
      }
    }
    // A FREE side has no support to follow, so any rotation sends it to review below.
    boolean rotated = Math.abs(theta - anchors.angle) > 1e-9d;
    List<RoomBoundaryAnalysis.Division> divisions =
        new ArrayList<RoomBoundaryAnalysis.Division>();
    // Cuts are paired with stored endpoint pairs by index; a cut beyond the stored pairs gets null
    // ends and keeps its own coordinates through place.
    for (int i = 0; i < options.divisions.size(); i++) {
      RoomBoundaryAnalysis.Division division = options.divisions.get(i);
      Endpoint [] ends = i < anchors.divisionEnds.size()
          ? anchors.divisionEnds.get(i) : new Endpoint [2];
      double [] a = place(ends [0], walls, division.x1, division.y1);
      double [] b = place(ends [1], walls, division.x2, division.y2);
      if (a == null || b == null) {
        return review("cut_support_changed");
      }
      // The Division constructor may reject the new points with IllegalArgumentException, which is
      // reported as cut_collapsed.
      try {
        divisions.add(new RoomBoundaryAnalysis.Division(division.id,
            a [0], a [1], b [0], b [1]));
      } catch (IllegalArgumentException error) {
        return review("cut_collapsed");
      }
    }
    List<double []> parcelPoints = new ArrayList<double []>();
    for (Parcel parcel : anchors.parcels) {
      double [] limits = new double [4];
      for (int i = 0; i < 4; i++) {
        Side side = parcel.sides [i];
        if (side.kind == FREE) {
          if (rotated) {
            return review("rotation_unanchored_limit");
          }
          limits [i] = side.coordinate;
        } else if (side.kind == WALL) {
          // A wall-supported limit moves to that wall's current face in the theta frame.
          Double coordinate = faceCoordinate(walls.get(side.ref), i, theta);
          if (coordinate == null) {
            return review("support_not_parallel");
          }
          limits [i] = coordinate.doubleValue();
        } else {
          Double coordinate = null;
          // Searches the re-placed cuts; if several share the id, the last parallel one wins.
          for (RoomBoundaryAnalysis.Division division : divisions) {
            if (division.id.equals(side.ref)) {
              double [] a = rotate(division.x1, division.y1, -theta);
              double [] b = rotate(division.x2, division.y2, -theta);
              int index = i == 0 || i == 2 ? 0 : 1;
              if (Math.abs(a [index] - b [index]) <= PARALLEL_TOLERANCE) {
                coordinate = Double.valueOf((a [index] + b [index]) / 2d);
              }
            }
          }
          if (coordinate == null) {
            return review("cut_not_parallel");
          }
          limits [i] = coordinate.doubleValue();
        }
      }
      // Both extents must exceed .01 before the seed fractions are applied.
      if (limits [2] - limits [0] <= .01d
          || limits [3] - limits [1] <= .01d) {
        return review("parcel_collapsed");
      }
      // The seed keeps its recorded fractions of the new limits, e.g. limits 2..6 with u = .25 put
      // x at 3, then it is rotated back into plan coordinates.
      double x = limits [0] + parcel.u * (limits [2] - limits [0]);
      double y = limits [1] + parcel.v * (limits [3] - limits [1]);
      parcelPoints.add(rotate(x, y, theta));
    }
    List<RoomBoundaryAnalysis.Seed> additions =
        new ArrayList<RoomBoundaryAnalysis.Seed>();
    // The first rebuilt point is the main seed and the rest become additions in parcel order, so a
    // later compute pairs rectangles with parcels the same way.
    for (int i = 1; i < parcelPoints.size(); i++) {
      additions.add(new RoomBoundaryAnalysis.Seed(parcelPoints.get(i) [0],
          parcelPoints.get(i) [1]));
    }
    // Forces a rectangular analysis with theta as the orientation, so the new boxes share the
    // frame of the checks below.
    RoomBoundaryAnalysis.Options next =
        new RoomBoundaryAnalysis.Options(divisions, options.enabledPassages,
            options.disabledPassages, true, additions, Double.valueOf(theta));
    RoomBoundaryAnalysis.Result result;
    try {
      result = RoomBoundaryAnalysis.analyze(snapshot, parcelPoints.get(0) [0],
          parcelPoints.get(0) [1], next);
    } catch (CancellationException error) {
      throw error;
    } catch (RuntimeException error) {
      return review("analysis_refused");
    }
    if (result.getContours().isEmpty()) {
      return review("analysis_refused");
    }
    List<float [][]> current = result.getRectangles();
    if (current.size() != anchors.parcels.size()) {
      return review("parcel_count_changed");
    }
    List<double []> currentBoxes = new ArrayList<double []>();
    for (float [][] polygon : current) {
      currentBoxes.add(box(polygon, theta));
    }
    // Each non-free side must still have its same support above MINIMUM_OVERLAP, a side that was
    // at least 98% covered may lose at most .02 coverage, and no side may gain free ends.
    for (int i = 0; i < current.size(); i++) {
      double [] box = currentBoxes.get(i);
      for (int edge = 0; edge < 4; edge++) {
        Side side = anchors.parcels.get(i).sides [edge];
        if (side.kind != FREE
            && support(walls, divisions, box, edge, theta, side) == null) {
          return review("support_changed");
        }
        if (side.kind != FREE && side.coverage >= .98d
            && coverage(walls, divisions, box, edge, theta, currentBoxes)
            < side.coverage - .02d) {
          return review("boundary_opened");
        }
        if (side.kind != FREE
            && freeEnds(walls, box, edge, theta) > side.freeEnds) {
          return review("boundary_opened");
        }
      }
    }
    return new Resolution("current", null, result, parcelPoints.get(0) [0],
        parcelPoints.get(0) [1], next);
  }

  /**
   * Turns a stored endpoint back into plan coordinates on the wall's current centerline; a null
   * endpoint keeps the stored cut point.
   */
  private static double [] place(Endpoint endpoint,
      Map<String, WallGeometry> walls, double x, double y) {
    if (endpoint == null) {
      return new double [] {x, y};
    }
    WallGeometry wall = walls.get(endpoint.wallId);
    if (wall == null || wall.curved) {
      return null;
    }
    double dx = wall.xe - wall.xs;
    double dy = wall.ye - wall.ys;
    double length = Math.hypot(dx, dy);
    if (length <= 0d) {
      return null;
    }
    double ux = dx / length;
    double uy = dy / length;
    double t = endpoint.t;
    double offset = endpoint.offset;
    // When the wall now runs opposite to its captured direction, t and offset are mirrored so the
    // point stays on the same physical end and face.
    if (ux * endpoint.dirX + uy * endpoint.dirY < 0d) {
      t = 1d - t;
      offset = -offset;
    }
    // Moves t * length along the centerline, then offset half-thicknesses along the left normal
    // (-uy, ux). Example: wall (0,0)-(10,0), thickness .2, t .4, offset 1 gives (4, .1);
    // lengthened to 20 it gives (8, .1).
    double half = wall.thickness / 2d;
    return new double [] {wall.xs + t * length * ux - uy * offset * half,
        wall.ys + t * length * uy + ux * offset * half};
  }

  /**
   * Field order must match read exactly; ids are written with writeUTF and FREE sides omit their
   * ref.
   */
  void write(DataOutputStream out) throws IOException {
    out.writeDouble(this.angle);
    out.writeBoolean(this.orientationWallId != null);
    if (this.orientationWallId != null) {
      out.writeUTF(this.orientationWallId);
      out.writeDouble(this.orientationWallAngle);
    }
    out.writeInt(this.parcels.size());
    for (Parcel parcel : this.parcels) {
      out.writeDouble(parcel.u);
      out.writeDouble(parcel.v);
      for (Side side : parcel.sides) {
        out.writeByte(side.kind);
        if (side.kind != FREE) {
          out.writeUTF(side.ref);
        }
        out.writeDouble(side.coordinate);
        out.writeDouble(side.coverage);
        out.writeInt(side.freeEnds);
      }
    }
    out.writeInt(this.divisionEnds.size());
    for (Endpoint [] ends : this.divisionEnds) {
      for (Endpoint endpoint : ends) {
        out.writeBoolean(endpoint != null);
        if (endpoint != null) {
          out.writeUTF(endpoint.wallId);
          out.writeDouble(endpoint.t);
          out.writeDouble(endpoint.offset);
          out.writeDouble(endpoint.dirX);
          out.writeDouble(endpoint.dirY);
          out.writeDouble(endpoint.x);
          out.writeDouble(endpoint.y);
        }
      }
    }
  }

  /**
   * Every double must be finite with magnitude at most 1e6. Allowed ranges are 1 to 64 parcels, 0
   * to 64 cuts, coverage 0 to 1, free ends 0 to 2000, and non-empty text of at most 512
   * characters; anything else throws IOException.
   */
  static RoomMeasurementAnchors read(DataInputStream in) throws IOException {
    double angle = finite(in.readDouble());
    String orientationWallId = null;
    double orientationWallAngle = 0d;
    if (in.readBoolean()) {
      orientationWallId = text(in);
      orientationWallAngle = finite(in.readDouble());
    }
    int parcelCount = in.readInt();
    if (parcelCount < 1 || parcelCount > 64) {
      throw new IOException("parcel count");
    }
    List<Parcel> parcels = new ArrayList<Parcel>();
    for (int i = 0; i < parcelCount; i++) {
      double u = finite(in.readDouble());
      double v = finite(in.readDouble());
      Side [] sides = new Side [4];
      for (int j = 0; j < 4; j++) {
        // readByte is signed, so an out-of-range byte fails the kind check instead of wrapping
        // into a valid kind.
        int kind = in.readByte();
        if (kind < FREE || kind > DIVISION) {
          throw new IOException("side kind");
        }
        String ref = kind == FREE ? null : text(in);
        double coordinate = finite(in.readDouble());
        double coverage = finite(in.readDouble());
        if (coverage < 0d || coverage > 1d) {
          throw new IOException("coverage");
        }
        int freeEnds = in.readInt();
        if (freeEnds < 0 || freeEnds > 2000) {
          throw new IOException("free ends");
        }
        sides [j] = new Side(kind, ref, coordinate, coverage, freeEnds);
      }
      parcels.add(new Parcel(u, v, sides));
    }
    int divisionCount = in.readInt();
    if (divisionCount < 0 || divisionCount > 64) {
      throw new IOException("cut count");
    }
    List<Endpoint[]> ends = new ArrayList<Endpoint[]>();
    for (int i = 0; i < divisionCount; i++) {
      Endpoint [] pair = new Endpoint [2];
      for (int j = 0; j < 2; j++) {
        // Each flag says whether that end was written, which keeps null ends as null entries in
        // the pair.
        if (in.readBoolean()) {
          pair [j] = new Endpoint(text(in), finite(in.readDouble()),
              finite(in.readDouble()), finite(in.readDouble()),
              finite(in.readDouble()), finite(in.readDouble()),
              finite(in.readDouble()));
        }
      }
      ends.add(pair);
    }
    return new RoomMeasurementAnchors(angle, orientationWallId,
        orientationWallAngle, parcels, ends);
  }

  private static double finite(double value) throws IOException {
    if (!Double.isFinite(value) || Math.abs(value) > 1e6d) {
      throw new IOException("anchor value");
    }
    return value;
  }

  private static String text(DataInputStream in) throws IOException {
    String value = in.readUTF();
    if (value.isEmpty() || value.length() > 512) {
      throw new IOException("anchor text");
    }
    return value;
  }
}

/*
 * Recomputes, level by level, the walls around rooms flagged as rooms with walls, working from
 * each room's frame rectangle, angle and removed side ranges. regenerate collects the rooms, picks
 * the replaceable walls and reads or updates each room's rule and face decoration. It then lays
 * out candidate bands with layout and decompose, reuses the best-overlapping replaceable wall for
 * each resulting piece and deletes the unused ones. Tracker stores a fingerprint per level so that
 * afterEdit regenerates only the levels that changed, and it wraps before and after Snapshots in
 * an insignificant RegenerationEdit. TRACKERS is the one static state, shared by all homes and
 * keyed weakly by home.
 */
package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.Baseboard;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeObject;
import com.ralranor.sweethome3d.model.HomeTexture;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.RoomOpenings;
import com.ralranor.sweethome3d.model.TextureImage;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.WeakHashMap;

import javax.swing.undo.AbstractUndoableEdit;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Derives the walls along the sides of rooms with walls from the room rectangles and their
 * removed sides.
 *
 * <p>Each closed span of a room side receives a candidate band of wall, lying outside the room.
 * Candidates are cut back wherever they would overlap a room rectangle, another wall of the level
 * or a band laid before them. Replaceable walls overlapping the resulting pieces are reused,
 * the other ones are deleted.
 */
public final class RoomWalls {
  /** Wall property marking a wall as derived from a room side, valued 1|thickness|height. */
  public static final String DERIVED = "zavia.derivedWall";
  /** Room property carrying the derivation rule, valued 1;t=&lt;thickness&gt;;h=&lt;height&gt;. */
  public static final String RULE = "zavia.wallRule";

  /**
   * First field of both the rule string and the derivation property; Rule.read returns null for
   * any other value.
   */
  private static final String VERSION = "1";

  /** Direction of each side in the frame of the room, starting at the top side. */
  private static final float [][] DIRECTION = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
  /** Outward normal of each side in that frame. */
  private static final float [][] OUTSIDE = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

  /** Smallest length kept for a wall fragment or a closed interval. */
  private static final double MIN_SIZE = 0.2;
  /** Tolerance under which coordinates are considered equal. */
  private static final double EPS = 0.01;

  /**
   * Keys are weak, so a tracker goes away once its home is unreachable. Tracker only holds a
   * WeakReference to the home, so the value does not keep its own key alive.
   */
  private static final Map<Home, Tracker> TRACKERS = Collections.synchronizedMap(new WeakHashMap<Home, Tracker>());

  private RoomWalls() {
  }

  /**
   * Rounds to three decimals with a dot separator, then trims trailing zeros and a trailing dot.
   * For example 12.5 gives "12.500" and then "12.5", and 10 gives "10.000" and then "10". The
   * contains(".") test stops zeros of the integer part from being trimmed.
   */
  private static String format(float value) {
    String formatted = String.format(Locale.ROOT, "%.3f", Float.valueOf(value));
    while (formatted.contains(".") && (formatted.endsWith("0") || formatted.endsWith("."))) {
      formatted = formatted.substring(0, formatted.length() - 1);
    }
    return formatted;
  }

  /**
   * Any non-null value counts; the content of the property is not checked here.
   */
  public static boolean isDerived(Wall wall) {
    return wall != null && wall.getProperty(DERIVED) != null;
  }

  static Rule getRule(Room room) {
    return Rule.read(room.getProperty(RULE));
  }

  /**
   * Rounds to a thousandth so that coordinates compare stably, e.g. 12.34567 becomes 12346 /
   * 1000.0 = 12.346.
   */
  private static double snap(double value) {
    return Math.round(value * 1000) / 1000.0;
  }

  /**
   * Identity comparison; a null level matches objects with no level, which is the case levels()
   * produces for homes without levels.
   */
  private static boolean atLevel(Object objectLevel, Level level) {
    return objectLevel == level;
  }

  private static List<RoomInfo> rooms(Home home, Level level) {
    List<RoomInfo> infos = new ArrayList<RoomInfo>();
    for (Room room : home.getRooms()) {
      if (atLevel(room.getLevel(), level)
          && RoomContents.isRoomWithWalls(room)) {
        // Rooms with no frame rectangle are skipped. The rectangle is read as left, top, right,
        // bottom in the rotated frame of the room and snapped in place.
        float [] rectangle = RoomOpenings.getFrameRectangle(room);
        if (rectangle != null) {
          for (int i = 0; i < 4; i++) {
            rectangle [i] = (float)snap(rectangle [i]);
          }
          infos.add(new RoomInfo(room, rectangle, RoomOpenings.getFrameAngle(room)));
        }
      }
    }
    return infos;
  }

  /** Whether the wall lies on a side of the room rectangle, near enough to be a kept or derived wall. */
  private static boolean isAlongSide(Wall wall, RoomInfo info) {
    // Arc walls are never treated as lying along a side.
    if (wall.getArcExtent() != null) {
      return false;
    }
    float [] r = info.rectangle;
    float [] axis = info.wallAxis(wall);
    float xStart = axis [0];
    float yStart = axis [1];
    float xEnd = axis [2];
    float yEnd = axis [3];
    // Tolerance grows with the wall: a wall 10 thick gives 5 + 10 + 1 = 16, so its axis may lie up
    // to 16 outside a side but at most 1 inside it.
    float distance = wall.getThickness() / 2 + Math.max(wall.getThickness(), 1) + 1;
    // Axes whose ends differ by less than 0.5 in y count as horizontal. Such a wall must overlap
    // the side's extent widened by the tolerance and sit near the top or the bottom side.
    if (Math.abs(yStart - yEnd) < 0.5f) {
      return Math.max(xStart, xEnd) > r [0] - distance
              && Math.min(xStart, xEnd) < r [2] + distance
          && ((Math.abs(yStart - r [1]) <= distance && yStart <= r [1] + 1)
              || (Math.abs(yStart - r [3]) <= distance && yStart >= r [3] - 1));
    }
    if (Math.abs(xStart - xEnd) < 0.5f) {
      return Math.max(yStart, yEnd) > r [1] - distance
              && Math.min(yStart, yEnd) < r [3] + distance
          && ((Math.abs(xStart - r [0]) <= distance && xStart <= r [0] + 1)
              || (Math.abs(xStart - r [2]) <= distance && xStart >= r [2] - 1));
    }
    return false;
  }

  /** Walls to regenerate, either derived ones or kept ones along one of the room sides. */
  private static List<Wall> replaceable(Home home, Level level, Map<String, RoomInfo> roomsById) {
    List<Wall> result = new ArrayList<Wall>();
    for (Wall wall : home.getWalls()) {
      if (!atLevel(wall.getLevel(), level)) {
        continue;
      }
      // Derived walls of the level are always replaceable. Other walls qualify only if the room
      // they reference still exists on this level and they lie along one of its sides.
      String reference = wall.getProperty("zavia.roomWithWalls");
      if (isDerived(wall)) {
        result.add(wall);
      } else if (reference != null) {
        RoomInfo info = roomsById.get(reference);
        if (info != null && isAlongSide(wall, info)) {
          result.add(wall);
        }
      }
    }
    return result;
  }

  private static Area area(float [][] points) {
    // Builds a closed polygon from the wall outline; at least one point is needed because of
    // points [0].
    GeneralPath path = new GeneralPath();
    path.moveTo(points [0][0], points [0][1]);
    for (int i = 1; i < points.length; i++) {
      path.lineTo(points [i][0], points [i][1]);
    }
    path.closePath();
    return new Area(path);
  }

  /**
   * Probes a point just beyond the chosen side of the wall: the middle of the axis, moved by half
   * the thickness plus 1 along the normal (dy, -dx) or its opposite. The test is whether that
   * point falls in the room rectangle widened by 0.5. For a wall from (0, 0) to (100, 0), 10
   * thick, above a room spanning y 0..50, the left probe (50, -6) is outside and the right probe
   * (50, 6) is inside.
   */
  private static boolean faces(Wall wall, boolean leftSide, RoomInfo info) {
    float [] r = info.rectangle;
    float [] axis = info.wallAxis(wall);
    double dx = axis [2] - axis [0];
    double dy = axis [3] - axis [1];
    double length = Math.hypot(dx, dy);
    // A zero-length axis faces neither way, so readRules skips it.
    if (length < 0.001) {
      return false;
    }
    double nx = dy / length;
    double ny = -dx / length;
    if (!leftSide) {
      nx = -nx;
      ny = -ny;
    }
    double offset = wall.getThickness() / 2 + 1;
    double x = (axis [0] + axis [2]) / 2 + nx * offset;
    double y = (axis [1] + axis [3]) / 2 + ny * offset;
    return x > r [0] - 0.5 && x < r [2] + 0.5
        && y > r [1] - 0.5 && y < r [3] + 0.5;
  }

  /**
   * Builds the room rule from the walls along its sides. A stored rule is updated with the
   * thickness or height of derived walls modified since their derivation. The longest wall
   * defines the faces, pattern and top color reused by new walls, and, when the room has no rule yet,
   * its thickness and height, failing that the new wall preferences or the level height.
   */
  private static void readRules(RoomInfo info, List<Wall> walls, UserPreferences preferences,
                                Level level, Map<Room, String> rulesChanged) {
    Rule rule = getRule(info.room);
    Wall faceWall = null;
    boolean faceLeft = false;
    float longest = -1;
    for (Wall wall : walls) {
      // Only walls referencing this room and lying along its sides take part in the rule and face
      // reading.
      if (info.room.getId().equals(wall.getProperty("zavia.roomWithWalls"))
          && isAlongSide(wall, info)) {
        boolean left = faces(wall, true, info);
        // Skips walls facing both ways or neither way, because their inner side can't be told.
        if (left == faces(wall, false, info)) {
          continue;
        }
        String derivation = wall.getProperty(DERIVED);
        // The derivation keeps the thickness and height the wall was generated with. A current
        // value differing by more than EPS means the user edited the wall, and that edit overrides
        // the rule. When several walls differ, the last one read wins for each value.
        if (derivation != null && rule != null) {
          String [] previous = derivation.split("\\|");
          try {
            if (previous.length >= 3) {
              float thickness = Float.parseFloat(previous [1]);
              float height = Float.parseFloat(previous [2]);
              float newThickness = rule.thickness;
              float newHeight = rule.height;
              if (Math.abs(wall.getThickness() - thickness) > EPS) {
                newThickness = wall.getThickness();
              }
              if (wall.getHeight() != null
                  && Math.abs(wall.getHeight().floatValue() - height) > EPS) {
                newHeight = wall.getHeight();
              }
              // A new Rule is built only when a value actually changed, so an unedited room keeps
              // its stored rule.
              if (newThickness != rule.thickness || newHeight != rule.height) {
                rule = new Rule(newThickness, newHeight);
              }
            }
          } catch (NumberFormatException ex) {
            // Corrupted derivation, ignored
          }
        }
        float length = wall.getLength();
        // Strict comparison, so among walls of equal length the first one keeps the face role.
        if (length > longest) {
          longest = length;
          faceWall = wall;
          faceLeft = left;
        }
      }
    }
    // With no stored rule, thickness comes from the face wall or the new wall preference. A
    // missing height falls back to the level height, and failing that to the new wall height
    // preference.
    if (rule == null) {
      float thickness = faceWall != null
          ? faceWall.getThickness() : preferences.getNewWallThickness();
      Float height = faceWall != null
          ? faceWall.getHeight() : null;
      if (height == null) {
        height = level != null ? level.getHeight() : preferences.getNewWallHeight();
      }
      rule = new Rule(thickness, height);
    }
    String serialized = rule.write();
    // Only differences from the stored property are recorded; regenerate writes them after the
    // layout is computed.
    if (!serialized.equals(info.room.getProperty(RULE))) {
      rulesChanged.put(info.room, serialized);
    }
    info.rule = rule;
    // Without a face wall, inner, outer, pattern and top color stay null, and new walls then keep
    // the default decoration of Wall.
    if (faceWall != null) {
      info.inner = new Face(faceWall, faceLeft);
      info.outer = new Face(faceWall, !faceLeft);
      info.pattern = faceWall.getPattern();
      info.topColor = faceWall.getTopColor();
    }
  }

  private static List<List<float []>> opened(RoomInfo info) {
    List<List<float []>> ranges = RoomOpenings.readRemovedSides(info.room, info.rectangle);
    // A null result is handled as no removed side: four empty lists, so every side is closed along
    // its whole length.
    if (ranges == null) {
      ranges = new ArrayList<List<float []>>();
      for (int i = 0; i < 4; i++) {
        ranges.add(Collections.<float []>emptyList());
      }
    }
    return ranges;
  }

  /** Intervals of a side of the given length left between its open ranges, ignoring too short ones. */
  private static List<double []> closedIntervals(float length, List<float []> openRanges) {
    List<double []> intervals = new ArrayList<double []>();
    for (float [] range : openRanges) {
      intervals.add(new double [] {range [0], range [1]});
    }
    Collections.sort(intervals, new Comparator<double []>() {
        public int compare(double [] interval0, double [] interval1) {
          return Double.compare(interval0 [0], interval1 [0]);
        }
      });
    List<double []> closed = new ArrayList<double []>();
    double cursor = 0;
    for (double [] interval : intervals) {
      if (interval [0] - cursor > MIN_SIZE) {
        closed.add(new double [] {cursor, interval [0]});
      }
      // Taking the maximum lets overlapping or nested open ranges merge instead of moving the
      // cursor backwards.
      cursor = Math.max(cursor, interval [1]);
    }
    // Gaps of MIN_SIZE or less, here and above, produce no closed interval.
    if (length - cursor > MIN_SIZE) {
      closed.add(new double [] {cursor, length});
    }
    return closed;
  }

  /**
   * Widened by EPS at both ends, so it can tell whether a side is closed exactly at its start (0)
   * or at its end (its length).
   */
  private static boolean closedAt(List<double []> closed, double parameter) {
    for (double [] interval : closed) {
      if (parameter >= interval [0] - EPS
          && parameter <= interval [1] + EPS) {
        return true;
      }
    }
    return false;
  }

  /**
   * Corners in walking order: top-left, top-right, bottom-right, bottom-left.
   */
  private static float [] sideStart(float [] rectangle, int side) {
    switch (side) {
      case 0 : return new float [] {rectangle [0], rectangle [1]};
      case 1 : return new float [] {rectangle [2], rectangle [1]};
      case 2 : return new float [] {rectangle [2], rectangle [3]};
      default : return new float [] {rectangle [0], rectangle [3]};
    }
  }

  /**
   * Computes the candidate bands of the room, one per closed span of its sides, outside the
   * rectangle and extended around corners where it meets a neighbouring closed span.
   */
  private static List<Candidate> candidates(RoomInfo info) {
    List<Candidate> result = new ArrayList<Candidate>();
    List<List<float []>> openings = opened(info);
    float thickness = info.rule.thickness;
    List<List<double []>> intervals = new ArrayList<List<double []>>();
    float [] lengths = new float [4];
    for (int side = 0; side < 4; side++) {
      lengths [side] = RoomOpenings.getSideLength(info.rectangle, side);
      intervals.add(closedIntervals(lengths [side], openings.get(side)));
    }
    boolean [] touching = new boolean [4];
    int [] preferred = new int [4];
    // Corner end joins the end of side end to the start of the next side. It is touching when
    // either side is closed there. The horizontal side of the pair takes the corner when it is
    // closed there; otherwise the vertical one does.
    for (int end = 0; end < 4; end++) {
      int side = (end + 1) % 4;
      boolean atStart = closedAt(intervals.get(end), lengths [end]);
      boolean atEnd = closedAt(intervals.get(side), 0);
      touching [end] = atStart || atEnd;
      int horizontal = end % 2 == 0 ? end : side;
      int vertical = end % 2 == 0 ? side : end;
      preferred [end] = (horizontal == end ? atStart : atEnd) ? horizontal : vertical;
    }
    for (int side = 0; side < 4; side++) {
      float [] start = sideStart(info.rectangle, side);
      float [] direction = DIRECTION [side];
      float [] outside = OUTSIDE [side];
      int previous = (side + 3) % 4;
      for (double [] interval : intervals.get(side)) {
        double first = interval [0];
        double last = interval [1];
        // A span starting at the side start extends backwards by the thickness when the previous
        // corner was given to this side, so exactly one band fills each corner square.
        if (first <= EPS
            && touching [previous] && preferred [previous] == side) {
          first = -thickness;
        }
        if (last >= lengths [side] - EPS
            && touching [side] && preferred [side] == side) {
          last = lengths [side] + thickness;
        }
        // The band runs from the span start on the side line to the span end pushed out by the
        // thickness. For a 400 x 300 room at the origin, 10 thick, with a fully closed top side
        // owning both corners, the span [-10, 410] gives (-10, 0) and (410, -10), which Candidate
        // normalizes to x -10..410, y -10..0.
        double startX = start [0] + direction [0] * first;
        double startY = start [1] + direction [1] * first;
        double endX = start [0] + direction [0] * last + outside [0] * thickness;
        double endY = start [1] + direction [1] * last + outside [1] * thickness;
        result.add(new Candidate(info, side, snap(startX), snap(startY), snap(endX), snap(endY)));
      }
    }
    return result;
  }

  /**
   * Splits the free area of a candidate into strips along it and merges the adjacent strips
   * crossed by the same intervals into pieces.
   */
  private static List<Piece> decompose(Candidate candidate, Area available) {
    List<Piece> result = new ArrayList<Piece>();
    if (available.isEmpty()) {
      return result;
    }
    boolean horizontal = candidate.isHorizontal();
    // Cut positions along the band are its two ends plus every vertex of the free area, so that
    // between two consecutive cuts the cross-section does not change.
    Set<Double> coordinates = new TreeSet<Double>();
    coordinates.add(horizontal ? candidate.x0 : candidate.y0);
    coordinates.add(horizontal ? candidate.x1 : candidate.y1);
    double [] point = new double [6];
    PathIterator path = available.getPathIterator(null);
    while (!path.isDone()) {
      if (path.currentSegment(point) != PathIterator.SEG_CLOSE) {
        coordinates.add(horizontal ? point [0] : point [1]);
      }
      path.next();
    }
    List<Double> cuts = new ArrayList<Double>(coordinates);
    List<double []> spans = null;
    double spanStart = 0;
    double spanEnd = 0;
    // Each slab between cuts is sampled through a thin strip at its middle. Consecutive slabs with
    // equal cross intervals are merged. For a band x -10..410 cut by a wall at x 200..220, the
    // slabs [-10, 200] and [220, 410] become two pieces and the empty middle slab adds none.
    for (int i = 0; i + 1 < cuts.size(); i++) {
      double floor = cuts.get(i).doubleValue();
      double ceiling = cuts.get(i + 1).doubleValue();
      // Skips slabs too thin to sample.
      if (ceiling - floor < 1E-9) {
        continue;
      }
      List<double []> crossing = acrossIntervals(candidate, available, (floor + ceiling) / 2,
                                                 Math.min(0.001, (ceiling - floor) / 4));
      if (spans != null && sameIntervals(spans, crossing)) {
        spanEnd = ceiling;
      } else {
        flush(candidate, spans, spanStart, spanEnd, result);
        spans = crossing;
        spanStart = floor;
        spanEnd = ceiling;
      }
    }
    // Emits the last run, which the loop only flushes when the next slab differs.
    flush(candidate, spans, spanStart, spanEnd, result);
    return result;
  }

  /** Intervals of the free area crossing a thin strip of the candidate at a parameter along it. */
  private static List<double []> acrossIntervals(Candidate candidate, Area available, double along,
                                                 double half) {
    boolean horizontal = candidate.isHorizontal();
    // The strip covers the whole cross extent of the band plus 1 on each side, so the free area's
    // outline along the band edges is never clipped.
    Rectangle2D.Double strip = horizontal
        ? new Rectangle2D.Double(along - half, candidate.y0 - 1,
            2 * half, candidate.y1 - candidate.y0 + 2)
        : new Rectangle2D.Double(candidate.x0 - 1, along - half,
            candidate.x1 - candidate.x0 + 2, 2 * half);
    Area section = new Area(strip);
    section.intersect(available);
    List<double []> result = new ArrayList<double []>();
    double [] point = new double [6];
    double min = Double.MAX_VALUE;
    double max = -Double.MAX_VALUE;
    boolean open = false;
    for (PathIterator it = section.getPathIterator(null); !it.isDone(); it.next()) {
      int type = it.currentSegment(point);
      // Each subpath of the section starts with a move; its min and max cross coordinate become
      // one interval.
      if (type == PathIterator.SEG_MOVETO) {
        if (open) {
          result.add(new double [] {snap(min), snap(max)});
        }
        min = Double.MAX_VALUE;
        max = -Double.MAX_VALUE;
        open = true;
      }
      if (type != PathIterator.SEG_CLOSE) {
        double coordinate = horizontal ? point [1] : point [0];
        min = Math.min(min, coordinate);
        max = Math.max(max, coordinate);
      }
    }
    if (open) {
      result.add(new double [] {snap(min), snap(max)});
    }
    Collections.sort(result, new Comparator<double []>() {
        public int compare(double [] interval0, double [] interval1) {
          return Double.compare(interval0 [0], interval1 [0]);
        }
      });
    List<double []> merged = new ArrayList<double []>();
    for (double [] interval : result) {
      // Sorted intervals closer than EPS are merged. Intervals narrower than MIN_SIZE are then
      // dropped, so hairline leftovers give no wall.
      if (merged.isEmpty() || interval [0] > merged.get(merged.size() - 1) [1] + EPS) {
        merged.add(interval);
      } else {
        merged.get(merged.size() - 1) [1] = Math.max(merged.get(merged.size() - 1) [1], interval [1]);
      }
    }
    for (Iterator<double []> it = merged.iterator(); it.hasNext(); ) {
      double [] interval = it.next();
      if (interval [1] - interval [0] < MIN_SIZE) {
        it.remove();
      }
    }
    return merged;
  }

  /**
   * Compares position by position; both lists come sorted from acrossIntervals.
   */
  private static boolean sameIntervals(List<double []> intervals0, List<double []> intervals1) {
    if (intervals0.size() != intervals1.size()) {
      return false;
    }
    for (int i = 0; i < intervals0.size(); i++) {
      if (Math.abs(intervals0.get(i) [0] - intervals1.get(i) [0]) > EPS
          || Math.abs(intervals0.get(i) [1] - intervals1.get(i) [1]) > EPS) {
        return false;
      }
    }
    return true;
  }

  private static void flush(Candidate candidate, List<double []> spans, double spanStart,
                            double spanEnd, List<Piece> pieces) {
    // A null run, before the first slab, or a run shorter than MIN_SIZE along the band produces no
    // piece.
    if (spans == null || spanEnd - spanStart < MIN_SIZE) {
      return;
    }
    double start = snap(spanStart);
    double end = snap(spanEnd);
    for (double [] span : spans) {
      // Pieces are stored in the room frame: along-band bounds from the run, cross bounds from
      // each interval.
      if (candidate.isHorizontal()) {
        pieces.add(new Piece(candidate, start, span [0], end, span [1]));
      } else {
        pieces.add(new Piece(candidate, span [0], start, span [1], end));
      }
    }
  }

  private static Rectangle2D bounds(Candidate candidate) {
    return new Rectangle2D.Double(candidate.x0, candidate.y0,
        candidate.x1 - candidate.x0, candidate.y1 - candidate.y0);
  }

  /**
   * All candidates of all rooms are laid together, sorted by decreasing thickness, then by room
   * position, room id and side. Room rectangles, kept walls and the pieces already laid are
   * subtracted from each candidate before it is split into pieces.
   */
  private static List<Piece> layout(List<RoomInfo> rooms, List<Wall> walls) {
    List<Candidate> candidates = new ArrayList<Candidate>();
    for (RoomInfo info : rooms) {
      candidates.addAll(candidates(info));
    }
    // Thicker rules are laid first, so where bands overlap the thicker wall keeps the space. Ties
    // are broken by room top, room left, room id, side and position, which keeps the result
    // repeatable.
    Collections.sort(candidates, new Comparator<Candidate>() {
        public int compare(Candidate candidate0, Candidate candidate1) {
          int order = Float.compare(candidate1.info.rule.thickness, candidate0.info.rule.thickness);
          if (order == 0) {
            order = Float.compare(candidate0.info.rectangle [1], candidate1.info.rectangle [1]);
          }
          if (order == 0) {
            order = Float.compare(candidate0.info.rectangle [0], candidate1.info.rectangle [0]);
          }
          if (order == 0) {
            order = candidate0.info.room.getId().compareTo(candidate1.info.room.getId());
          }
          if (order == 0) {
            order = candidate0.side - candidate1.side;
          }
          if (order == 0) {
            order = Double.compare(candidate0.x0 + candidate0.y0, candidate1.x0 + candidate1.y0);
          }
          return order;
        }
      });
    List<Area> rectangles = new ArrayList<Area>();
    for (RoomInfo info : rooms) {
      // Room rectangles, kept walls and placed pieces are stored in plan coordinates, so rooms
      // with different angles can be compared once converted into each candidate's frame.
      rectangles.add(info.toPlan(new Area(new Rectangle2D.Double(info.rectangle [0], info.rectangle [1],
          info.rectangle [2] - info.rectangle [0], info.rectangle [3] - info.rectangle [1]))));
    }
    List<Area> walled = new ArrayList<Area>();
    for (Wall wall : walls) {
      float [][] points = wall.getPoints();
      // Wall points are snapped like room coordinates before becoming obstacles.
      for (float [] point : points) {
        point [0] = (float)snap(point [0]);
        point [1] = (float)snap(point [1]);
      }
      walled.add(area(points));
    }
    List<Piece> pieces = new ArrayList<Piece>();
    List<Area> placed = new ArrayList<Area>();
    for (Candidate candidate : candidates) {
      Rectangle2D bounds = bounds(candidate);
      Area free = new Area(bounds);
      // The plan bounds of the band serve as a cheap filter before any exact subtraction.
      Rectangle2D candidateBounds = candidate.info.toPlan(new Area(bounds)).getBounds2D();
      subtractAll(free, rectangles, candidateBounds, candidate.info);
      subtractAll(free, walled, candidateBounds, candidate.info);
      subtractAll(free, placed, candidateBounds, candidate.info);
      for (Piece piece : decompose(candidate, free)) {
        pieces.add(piece);
        // Each new piece immediately becomes an obstacle for the candidates that follow.
        placed.add(candidate.info.toPlan(new Area(new Rectangle2D.Double(piece.x0, piece.y0,
            piece.x1 - piece.x0, piece.y1 - piece.y0))));
      }
    }
    return pieces;
  }

  private static void subtractAll(Area free, List<Area> obstacles, Rectangle2D bounds, RoomInfo info) {
    for (Area obstacle : obstacles) {
      // Bounding boxes in plan coordinates are tested first; only obstacles that may touch the
      // band are transformed and subtracted.
      if (obstacle.getBounds2D().intersects(bounds)) {
        free.subtract(info.toFrame(obstacle));
      }
    }
  }

  /** Bounding area of the intersection of a wall with a piece, used to pick the wall to reuse. */
  private static double overlap(Wall wall, Piece piece) {
    // Compares bounding-box areas rather than exact areas, in the piece's frame. A 10 x 200 wall
    // overlapping a piece over 10 x 150 scores 1500.
    Area area = piece.candidate.info.toFrame(area(wall.getPoints()));
    area.intersect(new Area(new Rectangle2D.Double(piece.x0, piece.y0,
        piece.x1 - piece.x0, piece.y1 - piece.y0)));
    if (area.isEmpty()) {
      return 0;
    }
    Rectangle2D bounds = area.getBounds2D();
    return bounds.getWidth() * bounds.getHeight();
  }

  /**
   * Probes a point 1 beyond the outer edge of the piece, at its middle. Returns the first other
   * room, in list order, whose rectangle strictly contains that point in its own frame.
   */
  private static RoomInfo neighborOnLeft(Piece piece, List<RoomInfo> rooms) {
    RoomInfo info = piece.candidate.info;
    float [] outside = OUTSIDE [piece.candidate.side];
    double x;
    double y;
    if (piece.candidate.isHorizontal()) {
      x = (piece.x0 + piece.x1) / 2;
      y = outside [1] < 0 ? piece.y0 - 1 : piece.y1 + 1;
    } else {
      x = outside [0] < 0 ? piece.x0 - 1 : piece.x1 + 1;
      y = (piece.y0 + piece.y1) / 2;
    }
    double [] planPoint = info.toPlan(x, y);
    for (RoomInfo candidate : rooms) {
      double [] frame = candidate.toFrame(planPoint [0], planPoint [1]);
      if (candidate != info
          && frame [0] > candidate.rectangle [0] && frame [0] < candidate.rectangle [2]
          && frame [1] > candidate.rectangle [1] && frame [1] < candidate.rectangle [3]) {
        return candidate;
      }
    }
    return null;
  }

  private static boolean setProperty(HomeObject object, String name, String value) {
    String current = object.getProperty(name);
    // Two nulls count as equal; true is returned only when the property really changes.
    if (current == null ? value == null : current.equals(value)) {
      return false;
    }
    object.setProperty(name, value);
    return true;
  }

  /**
   * Clears every wall's join to this wall, then the wall's own joins, so no reference to it
   * survives.
   */
  private static void detach(Home home, Wall wall) {
    for (Wall other : home.getWalls()) {
      if (other.getWallAtStart() == wall) {
        other.setWallAtStart(null);
      }
      if (other.getWallAtEnd() == wall) {
        other.setWallAtEnd(null);
      }
    }
    wall.setWallAtStart(null);
    wall.setWallAtEnd(null);
  }

  /**
   * Regenerates the walls of one level.
   * @return <code>true</code> if the home was modified.
   */
  static boolean regenerate(Home home, Level level, UserPreferences preferences) {
    List<RoomInfo> infos = rooms(home, level);
    Map<String, RoomInfo> map = new HashMap<String, RoomInfo>();
    for (RoomInfo info : infos) {
      map.put(info.room.getId(), info);
    }
    List<Wall> replaced = replaceable(home, level, map);
    // With no rooms with walls and no replaceable walls, the level is left untouched.
    if (infos.isEmpty() && replaced.isEmpty()) {
      return false;
    }
    // Keyed by identity, so rooms are distinguished by instance rather than by equals.
    Map<Room, String> rulesChanged = new IdentityHashMap<Room, String>();
    for (RoomInfo info : infos) {
      readRules(info, replaced, preferences, level, rulesChanged);
    }
    // Walls that are not replaceable stay as they are and act as obstacles in the layout.
    List<Wall> kept = new ArrayList<Wall>();
    for (Wall wall : home.getWalls()) {
      if (atLevel(wall.getLevel(), level) && !replaced.contains(wall)) {
        kept.add(wall);
      }
    }
    // The layout is computed before anything is modified, so rule writes and wall edits can't
    // influence it.
    List<Piece> pieces = layout(infos, kept);
    boolean changed = false;
    for (Map.Entry<Room, String> entry : rulesChanged.entrySet()) {
      changed |= setProperty(entry.getKey(), RULE, entry.getValue());
    }

    // Reuse for each piece the replaceable wall overlapping it most, and delete the unused ones
    List<Wall> remaining = new ArrayList<Wall>(replaced);
    // Every wall change happens between beginUpdate and endUpdate, and endUpdate sits in finally
    // so it runs even if an edit throws.
    home.getAssociativeDimensionManager().beginUpdate();
    try {
      for (Piece piece : pieces) {
        RoomInfo info = piece.candidate.info;
        // The piece axis is in the room frame; for rotated rooms it is turned back into plan
        // coordinates.
        float [] frame = piece.axis();
        if (info.toPlan != null) {
          double [] start = info.toPlan(frame [0], frame [1]);
          double [] end = info.toPlan(frame [2], frame [3]);
          frame = new float [] {(float)start [0], (float)start [1], (float)end [0], (float)end [1]};
        }
        // The thickness comes from the piece, so a band cut narrower than the rule gives a thinner
        // wall.
        float thickness = piece.thickness();
        float height = info.rule.height;
        boolean horizontal = piece.candidate.isHorizontal();

        Wall reused = null;
        double overlap = 0;
        for (Wall wall : remaining) {
          float [] axis = info.wallAxis(wall);
          // A reusable wall must have the piece's orientation in the room frame and no arc. It
          // must beat the best overlap by more than 1E-6, so walls that don't overlap are never
          // reused.
          if (Math.abs(axis [1] - axis [3]) < Math.abs(axis [0] - axis [2]) == horizontal
              && wall.getArcExtent() == null) {
            double area = overlap(wall, piece);
            if (area > overlap + 1E-6) {
              overlap = area;
              reused = wall;
            }
          }
        }
        Wall wall;
        if (reused != null) {
          wall = reused;
          remaining.remove(reused);
          // A negative dot product means the reused wall points the other way. The new axis is
          // then reversed so the wall keeps its direction, and with it which side its decorations
          // are on.
          if ((wall.getXEnd() - wall.getXStart()) * (frame [2] - frame [0])
              + (wall.getYEnd() - wall.getYStart()) * (frame [3] - frame [1]) < 0) {
            frame = new float [] {frame [2], frame [3], frame [0], frame [1]};
          }
          if (wall.getWallAtStart() != null || wall.getWallAtEnd() != null) {
            // Derived walls aren't joined to other walls
            detach(home, wall);
            changed = true;
          }
          // Each coordinate, the thickness and the height are written only when they differ by
          // more than 0.0001, so an unchanged wall does not report a change.
          changed |= setCoordinates(wall, frame);
          if (Math.abs(wall.getThickness() - thickness) > 0.0001) {
            wall.setThickness(thickness);
            changed = true;
          }
          if (wall.getHeight() == null
              || Math.abs(wall.getHeight().floatValue() - height) > 0.0001) {
            wall.setHeight(height);
            changed = true;
          }
        } else {
          // Only new walls get decoration. The right side gets the room's inner face; the left
          // side gets the inner face of the room beyond the piece if there is one, otherwise the
          // room's own outer face.
          wall = new Wall(frame [0], frame [1], frame [2], frame [3], thickness, height);
          if (info.pattern != null) {
            wall.setPattern(info.pattern);
          }
          wall.setTopColor(info.topColor);
          if (info.inner != null) {
            info.inner.apply(wall, false);
          }
          RoomInfo neighbor = neighborOnLeft(piece, infos);
          if (neighbor != null && neighbor.inner != null) {
            neighbor.inner.apply(wall, true);
          } else if (info.outer != null) {
            info.outer.apply(wall, true);
          }
          home.addWall(wall);
          wall.setLevel(level);
          changed = true;
        }
        // Uses non-short-circuit | so all three properties are written. The derivation stores the
        // piece's own thickness, so a wall thinned by the layout is not taken as a user edit when
        // readRules runs next.
        changed |= setProperty(wall, "zavia.roomWithWalls", info.room.getId())
            | setProperty(wall, DERIVED, "1|" + format(thickness) + "|" + format(height))
            | setProperty(wall, "zavia.group", info.room.getProperty("zavia.group"));
      }
      // Replaceable walls matched by no piece are detached, then deleted.
      for (Wall wall : remaining) {
        detach(home, wall);
        home.deleteWall(wall);
        changed = true;
      }
    } finally {
      home.getAssociativeDimensionManager().endUpdate();
    }
    return changed;
  }

  /**
   * Each end coordinate is written only when it moves by more than 0.0001; the result tells
   * whether any moved.
   */
  private static boolean setCoordinates(Wall wall, float [] axis) {
    boolean changed = false;
    if (Math.abs(wall.getXStart() - axis [0]) > 0.0001) {
      wall.setXStart(axis [0]);
      changed = true;
    }
    if (Math.abs(wall.getYStart() - axis [1]) > 0.0001) {
      wall.setYStart(axis [1]);
      changed = true;
    }
    if (Math.abs(wall.getXEnd() - axis [2]) > 0.0001) {
      wall.setXEnd(axis [2]);
      changed = true;
    }
    if (Math.abs(wall.getYEnd() - axis [3]) > 0.0001) {
      wall.setYEnd(axis [3]);
      changed = true;
    }
    return changed;
  }

  /** Fingerprint of the rules and geometry of one level, to know when to regenerate. */
  static String fingerprint(Home home, Level level) {
    // Covers room ids, points, rules, removed sides and groups, plus every wall of the level with
    // its id, geometry, height, room reference and derivation. Any change to these makes afterEdit
    // regenerate the level. Null values are appended as "null".
    StringBuilder fingerprint = new StringBuilder();
    for (Room room : home.getRooms()) {
      if (atLevel(room.getLevel(), level)
          && RoomContents.isRoomWithWalls(room)) {
        fingerprint.append('R').append(room.getId());
        for (float [] point : room.getPoints()) {
          fingerprint.append(',').append(point [0]).append(',').append(point [1]);
        }
        fingerprint.append('|').append(room.getProperty(RULE)).append('|')
            .append(room.getProperty("zavia.removedWalls")).append('|')
            .append(room.getProperty("zavia.group")).append(';');
      }
    }
    for (Wall wall : home.getWalls()) {
      if (atLevel(wall.getLevel(), level)) {
        fingerprint.append('W').append(wall.getId()).append(',')
            .append(wall.getXStart()).append(',').append(wall.getYStart()).append(',')
            .append(wall.getXEnd()).append(',').append(wall.getYEnd()).append(',')
            .append(wall.getThickness()).append(',').append(wall.getHeight()).append(',')
            .append(wall.getProperty("zavia.roomWithWalls")).append(',')
            .append(wall.getProperty(DERIVED)).append(';');
      }
    }
    return fingerprint.toString();
  }

  private static List<Level> levels(Home home) {
    List<Level> levels = new ArrayList<Level>();
    // A home without levels is handled as a single null level, which atLevel matches against
    // objects with no level.
    if (home.getLevels().isEmpty()) {
      levels.add(null);
    } else {
      levels.addAll(home.getLevels());
    }
    return levels;
  }

  /** Returns the tracker of a home, created at first call. */
  static Tracker getTracker(Home home, UserPreferences preferences) {
    // Created lazily; the preferences passed on the first call are the ones the tracker keeps.
    Tracker tracker = TRACKERS.get(home);
    if (tracker == null) {
      tracker = new Tracker(home, preferences);
      TRACKERS.put(home, tracker);
    }
    return tracker;
  }

  /** Thickness of a wall created from a room side and its height. */
  static final class Rule {
    final float thickness;
    final float height;

    Rule(float thickness, float height) {
      this.thickness = thickness;
      this.height = height;
    }

    String write() {
      // For example, thickness 10 and height 250.5 give "1;t=10;h=250.5".
      return VERSION + ";t=" + RoomWalls.format(this.thickness) + ";h=" + RoomWalls.format(this.height);
    }

    static Rule read(String value) {
      if (value == null) {
        return null;
      }
      String [] parts = value.split(";");
      // Needs the version and at least two more parts. Unknown keys and parts without exactly one
      // "=" are skipped, and a repeated key keeps its last value.
      if (parts.length < 3 || !VERSION.equals(parts [0].trim())) {
        return null;
      }
      Float thickness = null;
      Float height = null;
      for (int i = 1; i < parts.length; i++) {
        String [] part = parts [i].split("=");
        if (part.length != 2) {
          continue;
        }
        try {
          if ("t".equals(part [0].trim())) {
            thickness = Float.parseFloat(part [1].trim());
          } else if ("h".equals(part [0].trim())) {
            height = Float.parseFloat(part [1].trim());
          }
        } catch (NumberFormatException ex) {
          return null;
        }
      }
      // A missing or non-positive thickness or height yields no rule, as does any number that
      // fails to parse.
      return thickness != null && height != null
          && thickness.floatValue() > 0 && height.floatValue() > 0
          ? new Rule(thickness.floatValue(), height.floatValue()) : null;
    }
  }

  /** Frame of a rotated room and rules it contributed. */
  private static final class RoomInfo {
    final Room room;
    // In the plan, the room rectangle is drawn in the frame rotated by the angle.
    // All computations are made in that frame where sides are horizontal and vertical
    final float [] rectangle;
    final double angle;
    final AffineTransform toPlan;
    final AffineTransform toFrame;
    Rule rule;
    Face inner;
    Face outer;
    TextureImage pattern;
    Integer topColor;

    RoomInfo(Room room, float [] rectangle, double angle) {
      this.room = room;
      this.rectangle = rectangle;
      this.angle = angle;
      // Zero angle leaves both transforms null, so every conversion returns its input unchanged.
      // Rotation is about the plan origin.
      this.toPlan = angle == 0 ? null : AffineTransform.getRotateInstance(angle);
      this.toFrame = angle == 0 ? null : AffineTransform.getRotateInstance(-angle);
    }

    double [] toFrame(double x, double y) {
      if (this.toFrame == null) {
        return new double [] {x, y};
      }
      double [] point = {x, y};
      this.toFrame.transform(point, 0, point, 0, 1);
      return point;
    }

    double [] toPlan(double x, double y) {
      if (this.toPlan == null) {
        return new double [] {x, y};
      }
      double [] point = {x, y};
      this.toPlan.transform(point, 0, point, 0, 1);
      return point;
    }

    /**
     * Wall axis expressed in the room frame as xStart, yStart, xEnd, yEnd.
     */
    float [] wallAxis(Wall wall) {
      if (this.toFrame == null) {
        return new float [] {wall.getXStart(), wall.getYStart(), wall.getXEnd(), wall.getYEnd()};
      } else {
        double [] start = toFrame(wall.getXStart(), wall.getYStart());
        double [] end = toFrame(wall.getXEnd(), wall.getYEnd());
        return new float [] {(float)start [0], (float)start [1], (float)end [0], (float)end [1]};
      }
    }

    Area toFrame(Area area) {
      return this.toFrame == null ? area : area.createTransformedArea(this.toFrame);
    }

    Area toPlan(Area area) {
      return this.toPlan == null ? area : area.createTransformedArea(this.toPlan);
    }
  }

  /** Decoration of one side of a wall, copied to new walls. */
  private static final class Face {
    final Integer color;
    final HomeTexture texture;
    final float shininess;
    final Baseboard baseboard;

    /**
     * Captures color, texture, shininess and baseboard of one side, reading the values without
     * copying them.
     */
    Face(Wall wall, boolean left) {
      this.color = left ? wall.getLeftSideColor() : wall.getRightSideColor();
      this.texture = left ? wall.getLeftSideTexture() : wall.getRightSideTexture();
      this.shininess = left ? wall.getLeftSideShininess() : wall.getRightSideShininess();
      this.baseboard = left ? wall.getLeftSideBaseboard() : wall.getRightSideBaseboard();
    }

    /**
     * left selects the wall side the captured values are written to; all four values are set,
     * nulls included.
     */
    void apply(Wall wall, boolean left) {
      if (left) {
        wall.setLeftSideColor(this.color);
        wall.setLeftSideTexture(this.texture);
        wall.setLeftSideShininess(this.shininess);
        wall.setLeftSideBaseboard(this.baseboard);
      } else {
        wall.setRightSideColor(this.color);
        wall.setRightSideTexture(this.texture);
        wall.setRightSideShininess(this.shininess);
        wall.setRightSideBaseboard(this.baseboard);
      }
    }
  }

  /** Band of the room frame where a wall is allowed to lie before it is cut by neighbours. */
  private static final class Candidate {
    final RoomInfo info;
    final int side;
    final double x0;
    final double y0;
    final double x1;
    final double y1;

    /**
     * Corners are normalized so that x0 <= x1 and y0 <= y1 whatever order the band ends came in;
     * side keeps the direction.
     */
    Candidate(RoomInfo info, int side, double startX, double startY, double endX, double endY) {
      this.info = info;
      this.side = side;
      this.x0 = Math.min(startX, endX);
      this.y0 = Math.min(startY, endY);
      this.x1 = Math.max(startX, endX);
      this.y1 = Math.max(startY, endY);
    }

    boolean isHorizontal() {
      return this.side % 2 == 0;
    }
  }

  /** Fragment of a candidate band, turned into one wall. */
  private static final class Piece {
    final Candidate candidate;
    final double x0;
    final double y0;
    final double x1;
    final double y1;

    Piece(Candidate candidate, double x0, double y0, double x1, double y1) {
      this.candidate = candidate;
      this.x0 = x0;
      this.y0 = y0;
      this.x1 = x1;
      this.y1 = y1;
    }

    float thickness() {
      // Cross extent of the piece: its height for horizontal sides, its width for vertical ones.
      return (float)(this.candidate.isHorizontal() ? this.y1 - this.y0 : this.x1 - this.x0);
    }

    /**
     * Runs along the middle of the piece in the side's direction. A top-side piece spanning x
     * 0..400 and y -10..0 gives (0, -5) to (400, -5).
     */
    float [] axis() {
      float [] direction = DIRECTION [this.candidate.side];
      if (this.candidate.isHorizontal()) {
        float y = (float)((this.y0 + this.y1) / 2);
        return direction [0] > 0
            ? new float [] {(float)this.x0, y, (float)this.x1, y}
            : new float [] {(float)this.x1, y, (float)this.x0, y};
      } else {
        float x = (float)((this.x0 + this.x1) / 2);
        return direction [1] > 0
            ? new float [] {x, (float)this.y0, x, (float)this.y1}
            : new float [] {x, (float)this.y1, x, (float)this.y0};
      }
    }
  }

  /**
   * Keeps the fingerprint of each level of a home and regenerates the levels whose
   * fingerprint changed.
   */
  static final class Tracker {
    /**
     * Weak reference, so this tracker, held as a value in TRACKERS, doesn't keep its home alive.
     */
    private final WeakReference<Home> home;
    private final UserPreferences preferences;
    private Map<Level, String> fingerprints = new HashMap<Level, String>();
    private boolean regenerating;

    Tracker(Home home, UserPreferences preferences) {
      this.home = new WeakReference<Home>(home);
      this.preferences = preferences;
      rebase();
    }

    /**
     * Replaces the whole map, so levels removed from the home drop out. A level not yet in the map
     * compares unequal, so it is regenerated on the next afterEdit.
     */
    void rebase() {
      Home home = this.home.get();
      if (home == null) {
        return;
      }
      Map<Level, String> rebased = new HashMap<Level, String>();
      for (Level level : RoomWalls.levels(home)) {
        rebased.put(level, RoomWalls.fingerprint(home, level));
      }
      this.fingerprints = rebased;
    }

    /** Regenerates the changed levels and returns the undoable edit, or <code>null</code>. */
    RegenerationEdit afterEdit() {
      Home home = this.home.get();
      // Calls made while a regeneration is running return null.
      if (this.regenerating || home == null) {
        return null;
      }
      this.regenerating = true;
      try {
        List<Snapshot> before = new ArrayList<Snapshot>();
        List<Snapshot> after = new ArrayList<Snapshot>();
        for (Level level : RoomWalls.levels(home)) {
          if (RoomWalls.fingerprint(home, level).equals(this.fingerprints.get(level))) {
            continue;
          }
          List<Room> levelRooms = new ArrayList<Room>();
          for (Room room : home.getRooms()) {
            if (atLevel(room.getLevel(), level)) {
              levelRooms.add(room);
            }
          }
          // The before snapshot must be taken before regenerate modifies the level; it is kept
          // only when regenerate reports a change.
          Snapshot snapshot = new Snapshot(home, level, levelRooms);
          if (RoomWalls.regenerate(home, level, this.preferences)) {
            before.add(snapshot);
            after.add(new Snapshot(home, level, levelRooms));
          }
        }
        // Rebasing after regenerating records the walls it just produced, so they don't trigger
        // another regeneration.
        rebase();
        return before.isEmpty() ? null : new RegenerationEdit(home, before, after);
      } finally {
        this.regenerating = false;
      }
    }
  }

  /** Insignificant undoable and redoable edit of a regeneration. */
  static final class RegenerationEdit extends AbstractUndoableEdit {
    private final Home home;
    private final List<Snapshot> before;
    private final List<Snapshot> after;

    RegenerationEdit(Home home, List<Snapshot> before, List<Snapshot> after) {
      this.home = home;
      this.before = before;
      this.after = after;
    }

    @Override
    public void undo() throws CannotUndoException {
      // super.undo checks the edit can be undone and throws otherwise; snapshots are restored in
      // reverse order.
      super.undo();
      for (int i = this.before.size() - 1; i >= 0; i--) {
        this.before.get(i).restore(this.home);
      }
    }

    @Override
    public void redo() throws CannotRedoException {
      // super.redo performs the matching check; the after snapshots are restored in their original
      // order.
      super.redo();
      for (Snapshot snapshot : this.after) {
        snapshot.restore(this.home);
      }
    }

    @Override
    public boolean isSignificant() {
      return false;
    }
  }

  /** State of the walls and room rules of one level, to undo or redo a regeneration. */
  private static final class Snapshot {
    final Level level;
    // Per wall: coordinates and thickness, joined walls, heights and derivation properties
    final Map<Wall, Object []> walls = new LinkedHashMap<Wall, Object []>();
    final Map<Room, String> rules = new IdentityHashMap<Room, String>();

    Snapshot(Home home, Level level, Collection<Room> levelRooms) {
      this.level = level;
      for (Wall wall : home.getWalls()) {
        if (atLevel(wall.getLevel(), level)) {
          this.walls.put(wall, new Object [] {
              new float [] {wall.getXStart(), wall.getYStart(), wall.getXEnd(), wall.getYEnd(), wall.getThickness()},
              wall.getWallAtStart(), wall.getWallAtEnd(),
              wall.getHeight(), wall.getHeightAtEnd(),
              wall.getProperty("zavia.roomWithWalls"),
              wall.getProperty(DERIVED),
              wall.getProperty("zavia.group")});
        }
      }
      for (Room room : levelRooms) {
        this.rules.put(room, room.getProperty(RULE));
      }
    }

    void restore(Home home) {
      home.getAssociativeDimensionManager().beginUpdate();
      try {
        // Walls of the level absent from the snapshot are deleted; walls of the snapshot missing
        // from the home are added back and given the level.
        for (Wall wall : new ArrayList<Wall>(home.getWalls())) {
          if (atLevel(wall.getLevel(), this.level) && !this.walls.containsKey(wall)) {
            home.deleteWall(wall);
          }
        }
        Collection<Wall> current = new HashSet<Wall>(home.getWalls());
        for (Wall wall : this.walls.keySet()) {
          if (!current.contains(wall)) {
            home.addWall(wall);
            wall.setLevel(this.level);
          }
        }
        // Each stored field is then restored: coordinates, thickness, joins, heights and the three
        // properties, in the order they were recorded.
        for (Map.Entry<Wall, Object []> entry : this.walls.entrySet()) {
          Wall wall = entry.getKey();
          Object [] state = entry.getValue();
          float [] frame = (float [])state [0];
          wall.setXStart(frame [0]);
          wall.setYStart(frame [1]);
          wall.setXEnd(frame [2]);
          wall.setYEnd(frame [3]);
          wall.setThickness(frame [4]);
          wall.setWallAtStart((Wall)state [1]);
          wall.setWallAtEnd((Wall)state [2]);
          wall.setHeight((Float)state [3]);
          wall.setHeightAtEnd((Float)state [4]);
          setProperty(wall, "zavia.roomWithWalls", (String)state [5]);
          setProperty(wall, DERIVED, (String)state [6]);
          setProperty(wall, "zavia.group", (String)state [7]);
        }
        for (Map.Entry<Room, String> entry : this.rules.entrySet()) {
          setProperty(entry.getKey(), RULE, entry.getValue());
        }
      } finally {
        home.getAssociativeDimensionManager().endUpdate();
      }
    }
  }
}

/*
 * Copies one level's walls, doors and glazing into a hashed snapshot, then finds the enclosed
 * floor region around a seed point and measures it. capture flattens each wall to a point array,
 * records free wall ends, and hashes a canonical text of every captured value into a SHA-256
 * revision. analyze unions the wall outlines into an Area and adds active gap-closing passage
 * thresholds. It checks declared divisions, then picks the smallest region outline containing the
 * seed, optionally widening it to the whole region or narrowing it to a rectangle selection. It
 * finishes with area, perimeter, touching walls and passage flags. The active, used and relevant
 * flags are written on the shared Passage objects during analyze and then read by describe and
 * buildDivisionLines, so that order matters.
 */
package com.ralranor.sweethome3d.model;

import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;

/**
 * Computes a deterministic, read-only room boundary estimate from one wall snapshot.
 */
public final class RoomBoundaryAnalysis {
  /**
   * Upper bound on walls per snapshot; capture throws once a 2001st wall on the level is reached.
   */
  public static final int MAX_WALLS = 2000;
  /**
   * Shared budget: capture applies it to the total wall vertices, and rings applies it to the path
   * segments read from one Area.
   */
  public static final int MAX_POINTS = 30000;

  /**
   * A point check with the same rule analyze applies to its seed: finite and at most 1e6 in
   * absolute value on each axis.
   */
  public static final class Seed {
    public final double x;
    public final double y;
    public Seed(double x, double y) {
      if (!Double.isFinite(x) || !Double.isFinite(y) || Math.abs(x) > 1e6 || Math.abs(y) > 1e6) {
        throw new IllegalArgumentException("room_measurement_invalid_point");
      }
      this.x = x;
      this.y = y;
    }
  }

  /**
   * Validated, immutable measurement settings; wholeRegion is false from both public constructors
   * and only withWholeRegion can turn it on.
   */
  public static final class Options {
    /** Whether the result is reduced to a rectangle selection. */
    public final boolean rectangular;
    /** Additional seed points for the rectangle selection. */
    public final List<Seed> additions;
    /** Optional rectangle orientation. */
    public final Double orientationRadians;
    public final List<Division> divisions;
    public final Set<String> enabledPassages;
    public final Set<String> disabledPassages;
    /** When set, the result is the whole region containing the point, without rectangle selection. */
    public final boolean wholeRegion;

    /**
     * Gives non-rectangular options, which must have no additions and no orientation.
     */
    public Options(List<Division> divisions, Set<String> enabledPassages, Set<String> disabledPassages) {
      this(divisions, enabledPassages, disabledPassages, false, Collections.<Seed>emptyList(), null);
    }

    public Options(List<Division> divisions, Set<String> enabledPassages, Set<String> disabledPassages,
        boolean rectangular, List<Seed> additions, Double orientationRadians) {
      // Additions and an orientation only steer the rectangle selection, so non-rectangular
      // options refuse them.
      if (!rectangular && (!additions.isEmpty() || orientationRadians != null)) {
        throw new IllegalArgumentException("room_measurement_legacy_has_no_rectangle_steps");
      }
      if (additions.size() > 63
          || (orientationRadians != null && !Double.isFinite(orientationRadians))) {
        throw new IllegalArgumentException("room_measurement_rectangle_budget_or_orientation");
      }
      // In rectangular mode analyze decides passage activity from openings and references alone,
      // so per-passage overrides are refused.
      if (rectangular && (!disabledPassages.isEmpty() || !enabledPassages.isEmpty())) {
        throw new IllegalArgumentException("room_measurement_rectangles_require_closed_passages");
      }
      this.rectangular = rectangular;
      this.additions = Collections.unmodifiableList(new ArrayList<Seed>(additions));
      this.orientationRadians = orientationRadians;
      if (divisions.size() > 64 || enabledPassages.size() > 128 || disabledPassages.size() > 128) {
        throw new IllegalArgumentException("room_measurement_option_budget");
      }
      // Division ids must be unique; a repeated id fails even when the coordinates differ.
      final Set<String> seen = new HashSet<String>();
      for (Division division : divisions) {
        if (!seen.add(division.id)) throw new IllegalArgumentException("room_measurement_duplicate_division");
      }
      // An id may not be both enabled and disabled; ids unknown to the snapshot are only caught
      // later, in analyze.
      for (String id : enabledPassages) {
        if (disabledPassages.contains(id)) throw new IllegalArgumentException("room_measurement_conflicting_passage");
      }
      this.divisions = Collections.unmodifiableList(new ArrayList<Division>(divisions));
      this.enabledPassages = Collections.unmodifiableSet(new HashSet<String>(enabledPassages));
      this.disabledPassages = Collections.unmodifiableSet(new HashSet<String>(disabledPassages));
      wholeRegion = false;
    }

    /**
     * Shares the source's already-unmodifiable collections and differs only in wholeRegion.
     */
    private Options(Options source) {
      rectangular = source.rectangular;
      additions = source.additions;
      orientationRadians = source.orientationRadians;
      divisions = source.divisions;
      enabledPassages = source.enabledPassages;
      disabledPassages = source.disabledPassages;
      wholeRegion = true;
    }

    /** Returns these options with whole-region results enabled. */
    public Options withWholeRegion() {
      return wholeRegion ? this : new Options(this);
    }

    /**
     * Rectangular mode with no divisions, overrides, additions or orientation; the seed-only
     * analyze overload uses these.
     */
    public static Options defaults() {
      return new Options(Collections.<Division>emptyList(), Collections.<String>emptySet(),
          Collections.<String>emptySet(), true, Collections.<Seed>emptyList(), null);
    }
  }

  /**
   * A user-declared split line; the id must be 1 to 160 characters, and the endpoints finite,
   * within 1e6, and at least 0.001 apart.
   */
  public static final class Division {
    public final String id;
    public final double x1;
    public final double y1;
    public final double x2;
    public final double y2;

    public Division(String id, double x1, double y1, double x2, double y2) {
      if (id == null || id.length() > 160 || id.isEmpty()
          || !Double.isFinite(x1) || !Double.isFinite(y1) || !Double.isFinite(x2) || !Double.isFinite(y2)
          || Math.abs(x1) > 1e6 || Math.abs(y1) > 1e6 || Math.abs(x2) > 1e6 || Math.abs(y2) > 1e6
          || Math.hypot(x2 - x1, y2 - y1) < 0.001) {
        throw new IllegalArgumentException("room_measurement_invalid_division");
      }
      this.id = id;
      this.x1 = x1;
      this.y1 = y1;
      this.x2 = x2;
      this.y2 = y2;
    }

    /**
     * Returns a fresh two-point float line each call; describe adds it to the overlay lines.
     */
    public float[][] getPoints() {
      return new float[][] {{(float) x1, (float) y1}, {(float) x2, (float) y2}};
    }
  }

  /**
   * Maximum deviation allowed when Area paths are flattened into straight segments in rings.
   */
  public static final double FLATNESS_CM = 0.05;

  /**
   * Builds a Snapshot of the walls whose level is exactly the given one, plus doors and glazing
   * captured by RoomPassageDiscovery. Each captured value goes into one canonical string, so a
   * change to any of them changes the revision hash.
   */
  public static Snapshot capture(Home home, Level level) {
    final List<float[][]> walls = new ArrayList<float[][]>();
    final List<String> ids = new ArrayList<String>();
    final List<RoomPassageDiscovery.End> ends = new ArrayList<RoomPassageDiscovery.End>();
    final ArrayList<RoomPassageDiscovery.Opening> openings = new ArrayList<RoomPassageDiscovery.Opening>();
    final ArrayList<RoomPassageDiscovery.Glazing> glazing = new ArrayList<RoomPassageDiscovery.Glazing>();
    // A null level is written as "unassigned", keeping the hash input distinct from any level id.
    final StringBuilder canonical = new StringBuilder(level == null ? "unassigned" : level.getId());
    boolean curved = false;
    int points = 0;
    int omitted = 0;

    for (Wall wall : home.getWalls()) {
      // Reference comparison: with a null level only walls without a level are kept; all others
      // only raise the omitted count.
      if (wall.getLevel() != level) { omitted++; continue; }
      if (walls.size() >= MAX_WALLS) throw new IllegalArgumentException("room_measurement_wall_budget");
      // The snapshot keeps its own copy of the outline, separate from the array the wall returned.
      final float[][] wallPoints = copyPoints(wall.getPoints(false));
      points += wallPoints.length;
      // The count is cumulative over the level, so many small walls can also exhaust the budget.
      if (points > MAX_POINTS) throw new IllegalArgumentException("room_measurement_vertex_budget");
      canonical.append('|').append(wall.getId()).append(':')
          .append(wall.getXStart()).append(':').append(wall.getYStart()).append(':').append(wall.getXEnd())
          .append(':').append(wall.getYEnd()).append(':').append(wall.getThickness()).append(':')
          .append(wall.getArcExtent()).append(':')
          .append(wall.getWallAtStart() == null ? null : wall.getWallAtStart().getId()).append(':')
          .append(wall.getWallAtEnd() == null ? null : wall.getWallAtEnd().getId());
      for (float[] point : wallPoints) {
        if (!Float.isFinite(point[0]) || !Float.isFinite(point[1])
            || Math.abs(point[0]) > 1e6f || Math.abs(point[1]) > 1e6f) {
          throw new IllegalArgumentException("room_measurement_nonfinite_wall");
        }
        // Bit patterns record each coordinate exactly, so values that would print alike still hash
        // differently.
        canonical.append(':').append(Float.floatToIntBits(point[0])).append(',')
            .append(Float.floatToIntBits(point[1]));
      }
      curved |= wall.getArcExtent() != null && wall.getArcExtent() != 0;
      walls.add(wallPoints);
      ids.add(wall.getId());
      // Only straight four-point walls longer than 0.001 become free-end candidates, with 0 for an
      // unjoined start and 1 for an unjoined end.
      if (wallPoints.length == 4 && (wall.getArcExtent() == null || wall.getArcExtent() == 0)
          && Math.hypot(wall.getXEnd() - wall.getXStart(), wall.getYEnd() - wall.getYStart()) > 0.001) {
        if (wall.getWallAtStart() == null) ends.add(new RoomPassageDiscovery.End(wall, 0, wallPoints));
        if (wall.getWallAtEnd() == null) ends.add(new RoomPassageDiscovery.End(wall, 1, wallPoints));
      }
    }
    RoomPassageDiscovery.captureDoors(home.getFurniture(), level, openings, canonical);
    RoomPassageDiscovery.captureGlazing(home.getPolylines(), level, glazing, canonical);
    // SHA-256 and UTF-8 are required on every Java platform, so the checked exceptions are only
    // rethrown as IllegalStateException.
    try {
      final byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(canonical.toString().getBytes("UTF-8"));
      final StringBuilder revision = new StringBuilder();
      // Each digest byte becomes two lowercase hex digits, so the 32-byte digest gives a
      // 64-character revision.
      for (byte value : digest) revision.append(String.format("%02x", value & 0xff));
      return new Snapshot(level == null ? null : level.getId(), revision.toString(), curved, omitted,
          walls, ids, ends, openings, glazing);
    } catch (NoSuchAlgorithmException ex) {
      throw new IllegalStateException(ex);
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException(ex);
    }
  }

  public static Result analyze(Snapshot snapshot, double seedX, double seedY) {
    return analyze(snapshot, seedX, seedY, Options.defaults());
  }

  /**
   * Each early exit returns a status with no rings; invalid input, budgets and geometry the Area
   * code cannot represent throw IllegalArgumentException, and thread interruption throws
   * CancellationException.
   */
  public static Result analyze(Snapshot snapshot, double seedX, double seedY, Options options) {
    if (!Double.isFinite(seedX) || !Double.isFinite(seedY) || Math.abs(seedX) > 1e6 || Math.abs(seedY) > 1e6) {
      throw new IllegalArgumentException("room_measurement_invalid_point");
    }
    final List<float[][]> emptyRings = Collections.emptyList();
    final List<String> emptyWalls = Collections.emptyList();
    if (snapshot.walls.isEmpty()) {
      return new Result("no_walls", snapshot, emptyRings, emptyWalls, 0, 0);
    }
    // A point on or inside any wall outline is rejected.
    Area walls = new Area();
    // Testing distance to every outline edge catches seeds on a boundary, where Area.contains
    // alone can go either way.
    for (float[][] wall : snapshot.walls) {
      checkCancelled();
      for (int i = 0; i < wall.length; i++) {
        final float[] a = wall[i];
        final float[] b = wall[(i + 1) % wall.length];
        if (Line2D.ptSegDist(a[0], a[1], b[0], b[1], seedX, seedY) <= PlanTolerance.CONTACT_CM) {
          return new Result("point_in_wall", snapshot, emptyRings, emptyWalls, 0, 0);
        }
      }
      final Area wallArea = new Area(path(wall));
      // In rectangular mode a wall whose outline yields an empty Area stops the analysis instead
      // of leaving a hole in the wall union.
      if (options.rectangular && wallArea.isEmpty()) throw new IllegalArgumentException("room_measurement_native_precision_limit");
      walls.add(wallArea);
    }
    if (walls.contains(seedX, seedY)) {
      return new Result("point_in_wall", snapshot, emptyRings, emptyWalls, 0, 0);
    }

    final List<Passage> passages = RoomPassageDiscovery.discover(snapshot, walls);
    final Set<String> knownPassages = new HashSet<String>();
    for (Passage passage : passages) {
      knownPassages.add(passage.id);
      // Rectangular mode activates a passage only when it has openings or references. Otherwise an
      // explicit enable wins, and a passage is active by default unless it is ambiguous or
      // disabled, so an ambiguous passage stays open unless enabled.
      passage.active = options.rectangular
          ? !passage.openingIds.isEmpty() || !passage.referenceIds.isEmpty()
              : (options.enabledPassages.contains(passage.id)
                  || !passage.ambiguous && !options.disabledPassages.contains(passage.id));
      // Active gap-closing thresholds join the wall union, so they block the region like walls do.
      if (passage.closesGap && passage.active) walls.add(new Area(path(passage.threshold)));
    }
    // Every override id must name a passage discovered in this snapshot, or the options were made
    // for other geometry.
    if (!knownPassages.containsAll(options.enabledPassages)
        || !knownPassages.containsAll(options.disabledPassages)) {
      throw new IllegalArgumentException("room_measurement_passage_reference_lost");
    }
    // Divisions are checked against walls plus closed thresholds, so a division may end on a
    // threshold edge.
    for (Division division : options.divisions) validateDivision(walls, division);
    // The seed already failed the wall test, so a hit here can only come from an added threshold.
    if (walls.contains(seedX, seedY)) {
      return describe(new Result("point_in_threshold", snapshot, emptyRings, emptyWalls, 0, 0), passages, options);
    }
    for (Division division : options.divisions) {
      if (Line2D.ptSegDist(division.x1, division.y1, division.x2, division.y2,
          seedX, seedY) <= PlanTolerance.CONTACT_CM) {
        return describe(new Result("point_on_division", snapshot, emptyRings, emptyWalls, 0, 0), passages, options);
      }
    }

    // Padding is the larger of 100 and 10% of the wider side: a 800 by 500 footprint gets 100, a
    // 2000 wide one gets 200.
    final java.awt.geom.Rectangle2D bounds = walls.getBounds2D();
    final double padding = Math.max(100, Math.max(bounds.getWidth(), bounds.getHeight()) * 0.1);
    final Area exterior = new Area(new Rectangle2D.Double(
        bounds.getMinX() - padding, bounds.getMinY() - padding,
        bounds.getWidth() + 2 * padding, bounds.getHeight() + 2 * padding));
    // The padded box minus the walls leaves every open space as a piece of one Area; the outer box
    // ring surrounds them all.
    exterior.subtract(walls);

    float[][] selected = null;
    double selectedArea = Double.POSITIVE_INFINITY;
    if (options.divisions.isEmpty()) {
      // Rings with negative signed area are taken as region outlines; of those containing the seed
      // the smallest wins, so an enclosed room beats the box ring that also contains it.
      for (float[][] ring : rings(exterior)) {
        final double area = signedArea(ring);
        if (area < 0 && path(ring).contains(seedX, seedY) && -area < selectedArea) {
          selected = ring;
          selectedArea = -area;
        }
      }
      // Only the padded box outline reaches bounds.minX - padding. Any region enclosed by walls
      // starts at or right of bounds.minX, so half the padding separates the two cases.
      if (selected != null && path(selected).getBounds2D().getMinX() <= bounds.getMinX() - padding / 2) {
        // The point is outside the modeled footprint but still inside the synthetic detection box.
        selected = null;
      }
    } else {
      // With divisions, faces come from the wall rings cut by the division lines, and again the
      // smallest face containing the seed is chosen.
      for (float[][] face : RoomBoundaryNetwork.faces(rings(walls), options.divisions)) {
        final double area = Math.abs(signedArea(face));
        if (path(face).contains(seedX, seedY) && area < selectedArea) {
          selected = face;
          selectedArea = area;
        }
      }
    }
    if (selected == null) {
      return describe(new Result("open_region", snapshot, emptyRings, emptyWalls, 0, 0), passages, options);
    }

    // Subtracting the walls removes wall islands and closed thresholds that lie inside the chosen
    // outline.
    Area result = new Area(path(selected));
    result.subtract(walls);
    if (options.wholeRegion) {
      Area containing = null;
      // Keeps only the connected piece holding the seed, then takes its largest negative ring as
      // the outer outline.
      for (Area component : ApartmentBoundaryAttribution.components(result)) {
        if (component.contains(seedX, seedY)) { containing = component; break; }
      }
      if (containing == null) {
        return describe(new Result("open_region", snapshot, emptyRings, emptyWalls, 0, 0), passages, options);
      }
      result = containing;
      selected = null;
      for (float[][] ring : rings(result)) {
        if (signedArea(ring) < 0 && (selected == null
            || -signedArea(ring) > -signedArea(selected))) selected = ring;
      }
      if (selected == null) {
        return describe(new Result("open_region", snapshot, emptyRings, emptyWalls, 0, 0), passages, options);
      }
    }
    double sourceArea = 0;
    // Outer rings are negative and holes positive, so subtracting every signed area gives net
    // area: outer -20000 and hole +400 give 19600.
    for (float[][] ring : rings(result)) sourceArea -= signedArea(ring);

    RoomRectangleSelection.Selection rectangle = null;
    if (options.rectangular && !options.wholeRegion) {
      rectangle = RoomRectangleSelection.select(snapshot, result, seedX, seedY, options);
      // Rectangle rings are combined with even-odd filling. The result must fit inside the region,
      // and exactly one outer ring may remain; several mean the additions produced disconnected
      // pieces.
      final Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
      for (float[][] ring : rings(rectangle.area)) path.append(path(ring), false);
      final Area candidate = new Area(path);
      final Area escapedArea = new Area(candidate);
      escapedArea.subtract(result);
      if (!escapedArea.isEmpty()) throw new IllegalArgumentException("room_measurement_native_precision_limit");
      result = candidate;
      selected = null;
      for (float[][] ring : rings(result)) {
        if (signedArea(ring) < 0) {
          if (selected != null) throw new IllegalArgumentException("room_measurement_disconnected_addition");
          selected = ring;
        }
      }
      if (selected == null) throw new IllegalArgumentException("room_measurement_no_contained_rectangle");
    }

    // The outer outline comes first, followed by every positive ring as a hole. For example, a 400
    // by 300 room with a 50 by 50 pillar gives area 120000 - 2500 = 117500 and perimeter 1400 +
    // 200 = 1600.
    final List<float[][]> directedRings = new ArrayList<float[][]>();
    directedRings.add(selected);
    for (float[][] ring : rings(result)) if (signedArea(ring) > 0) directedRings.add(ring);
    double area = 0;
    double perimeter = 0;
    for (int i = 0; i < directedRings.size(); i++) {
      final float[][] ring = directedRings.get(i);
      area += (i == 0 ? 1 : -1) * Math.abs(signedArea(ring));
      for (int j = 0; j < ring.length; j++) {
        perimeter += Math.hypot(ring[j][0] - ring[(j + 1) % ring.length][0],
            ring[j][1] - ring[(j + 1) % ring.length][1]);
      }
    }

    // A wall is listed when any of its outline edges runs along a result edge. The 4 million
    // comparison budget is counted across all walls together.
    final List<String> touchingWalls = new ArrayList<String>();
    long evaluations = 0;
    for (int w = 0; w < snapshot.walls.size(); w++) {
      checkCancelled();
      boolean touching = false;
      final float[][] wall = snapshot.walls.get(w);
      for (float[][] ring : directedRings) {
        for (int i = 0; i < ring.length; i++) {
          final float[] p = ring[i];
          final float[] q = ring[(i + 1) % ring.length];
          for (int k = 0; k < wall.length; k++) {
            if (++evaluations > 4_000_000L) {
              throw new IllegalArgumentException("room_measurement_provenance_budget");
            }
            if (sharesEdge(p, q, wall[k], wall[(k + 1) % wall.length])) touching = true;
          }
        }
      }
      if (touching) touchingWalls.add(snapshot.wallIds.get(w));
    }
    // A passage counts as used when one of its threshold edges lies along a result ring edge.
    long passageEvaluations = 0;
    for (Passage passage : passages) {
      for (float[][] ring : directedRings) {
        for (int i = 0; i < ring.length; i++) {
          for (int j = 0; j < passage.threshold.length; j++) {
            if (++passageEvaluations > 4_000_000L) {
              throw new IllegalArgumentException("room_measurement_passage_boundary_budget");
            }
            if (sharesEdge(ring[i], ring[(i + 1) % ring.length],
                passage.threshold[j],
                passage.threshold[(j + 1) % passage.threshold.length])) passage.used = true;
          }
        }
      }
    }

    boolean hasClosingPassage = false;
    boolean hasRelevantAlternative = false;
    for (Passage passage : passages) {
      final Area candidate = new Area(path(passage.threshold));
      candidate.intersect(result);
      // Relevant also covers thresholds that merely overlap the result area without forming part
      // of its boundary.
      passage.relevant = passage.used || !candidate.isEmpty();
      if (passage.used && passage.closesGap && passage.active) hasClosingPassage = true;
      if (passage.ambiguous && passage.relevant) hasRelevantAlternative = true;
    }
    // Priority order: declared divisions, then a used active closing passage, then a relevant
    // ambiguous passage, and otherwise plain walls.
    final String status = !options.divisions.isEmpty() ? "bounded_with_declared_divisions"
        : hasClosingPassage ? "candidate_with_supported_passages"
        : hasRelevantAlternative ? "bounded_with_passage_alternatives" : "bounded_by_walls";
    final Result detected = describe(new Result(status, snapshot,
        directedRings, touchingWalls, area, perimeter), passages, options);
    // Set after describe; these public fields are not part of the Result constructor.
    detected.availableAreaCm2 = sourceArea;
    if (rectangle != null) {
      detected.orientationRadians = rectangle.angle;
      detected.numericInsetCm = rectangle.numericInsetCm;
      detected.rectangles = rectangle.rectangles;
    }
    return detected;
  }

  /**
   * Marks gap-closing passages relevant for failed open_region and point_in_threshold results, so
   * the caller can see which gaps matter. It then attaches the passage list and divisions.
   */
  private static Result describe(Result result, List<Passage> passages, Options options) {
    if (result.rings.isEmpty()) {
      for (Passage passage : passages) {
        if (passage.closesGap && ("open_region".equals(result.status)
            || "point_in_threshold".equals(result.status))) passage.relevant = true;
      }
    }
    result.passages = Collections.unmodifiableList(new ArrayList<Passage>(passages));
    result.divisions = options.divisions;
    // Must run last, because buildDivisionLines reads the passages and divisions assigned just
    // above.
    result.divisionLines = Collections.unmodifiableList(result.buildDivisionLines());
    return result;
  }

  /** Returns the nearest point on a wall outline within the given distance, or null if there is none. */
  public static double[] snapDivisionEndpoint(Snapshot snapshot, double x, double y, double maxDistanceCm) {
    // Clamps the projection onto each outline edge; edges shorter than 1e-6 are skipped, and on
    // equal distances the later edge wins through <=. For example, edge (0,0)-(10,0) and point
    // (12,3) give t=1.2, clamped to 1, so (10,0) at distance 3.6.
    double best = maxDistanceCm;
    double[] point = null;
    for (float[][] wall : snapshot.walls) {
      for (int i = 0; i < wall.length; i++) {
        final float[] a = wall[i];
        final float[] b = wall[(i + 1) % wall.length];
        final double dx = b[0] - a[0];
        final double dy = b[1] - a[1];
        final double length2 = dx * dx + dy * dy;
        if (length2 < 1.0e-12) continue;
        final double t = Math.max(0, Math.min(1,
            ((x - a[0]) * dx + (y - a[1]) * dy) / length2));
        final double px = a[0] + t * dx;
        final double py = a[1] + t * dy;
        final double distance = Math.hypot(x - px, y - py);
        if (distance <= best) {
          best = distance;
          point = new double[] {px, py};
        }
      }
    }
    return point;
  }

  /** Requires both division endpoints on a boundary of the area and no part of the division inside it. */
  private static void validateDivision(Area area, Division division) {
    // Collects the parameters t at which the division crosses ring edges, then tests the midpoint
    // of each piece between cuts for being inside the area. For example, cuts {0, 0.4, 1} test
    // t=0.2 and t=0.7.
    final List<float[][]> rings = rings(area);
    final SortedSet<Double> cuts = new TreeSet<Double>();
    cuts.add(0.0);
    cuts.add(1.0);
    boolean startOnBoundary = false;
    boolean endOnBoundary = false;
    final double rx = division.x2 - division.x1;
    final double ry = division.y2 - division.y1;
    for (float[][] ring : rings) {
      for (int i = 0; i < ring.length; i++) {
        final float[] a = ring[i];
        final float[] b = ring[(i + 1) % ring.length];
        if (Line2D.ptSegDist(a[0], a[1], b[0], b[1], division.x1, division.y1) <= 1e-5) startOnBoundary = true;
        if (Line2D.ptSegDist(a[0], a[1], b[0], b[1], division.x2, division.y2) <= 1e-5) endOnBoundary = true;
        final double sx = b[0] - a[0];
        final double sy = b[1] - a[1];
        // Cross product of the two directions; near zero means the edge is parallel to the
        // division and can add no single crossing.
        final double denominator = rx * sy - ry * sx;
        if (Math.abs(denominator) <= 1e-12) continue;
        // t is the position along the division and u the position along the ring edge; only
        // crossings strictly inside the division count.
        final double t = ((a[0] - division.x1) * sy - (a[1] - division.y1) * sx) / denominator;
        final double u = ((a[0] - division.x1) * ry - (a[1] - division.y1) * rx) / denominator;
        if (t > 0 && t < 1 && u >= 0 && u <= 1) cuts.add(t);
      }
    }
    if (!startOnBoundary || !endOnBoundary) {
      throw new IllegalArgumentException("room_measurement_division_requires_wall_support");
    }
    Double previous = null;
    for (Double cut : cuts) {
      if (previous != null) {
        final double midpoint = (previous + cut) / 2;
        if (area.contains(division.x1 + midpoint * rx, division.y1 + midpoint * ry)) {
          throw new IllegalArgumentException("room_measurement_division_crosses_wall");
        }
      }
      previous = cut;
    }
  }

  /**
   * True when c and d both lie within 0.001 of line ab and their projections overlap the span [0,
   * length] by more than 0.001. For example, ab (0,0)-(10,0) and cd (8,0)-(15,0) overlap by
   * min(10,15) - max(0,8) = 2.
   */
  private static boolean sharesEdge(float[] a, float[] b, float[] c, float[] d) {
    final double abx = b[0] - a[0], aby = b[1] - a[1], length = Math.hypot(abx, aby);
    if (length < 0.001) return false;
    if (Math.abs(abx * (c[1] - a[1]) - aby * (c[0] - a[0])) / length > 0.001
        || Math.abs(abx * (d[1] - a[1]) - aby * (d[0] - a[0])) / length > 0.001) return false;
    final double ca = ((c[0] - a[0]) * abx + (c[1] - a[1]) * aby) / length;
    final double da = ((d[0] - a[0]) * abx + (d[1] - a[1]) * aby) / length;
    final double overlap = Math.min(length, Math.max(ca, da)) - Math.max(0, Math.min(ca, da));
    return overlap > 0.001;
  }

  private static void checkCancelled() {
    // isInterrupted leaves the flag set, so callers further up can still see the interrupt.
    if (Thread.currentThread().isInterrupted()) throw new CancellationException();
  }
  private static float[][] copyPoints(float[][] points) {
    final float[][] result = new float[points.length][2];
    for (int i = 0; i < points.length; i++) {
      result[i][0] = points[i][0];
      result[i][1] = points[i][1];
    }
    return result;
  }

  private static Path2D path(float[][] ring) {
    // Path2D.Double uses the non-zero winding rule by default; the ring is closed back to its
    // first point.
    final Path2D.Double path = new Path2D.Double();
    path.moveTo(ring[0][0], ring[0][1]);
    for (int i = 1; i < ring.length; i++) path.lineTo(ring[i][0], ring[i][1]);
    path.closePath();
    return path;
  }

  /**
   * Shoelace sum taken relative to the first vertex, which keeps products small for far-away
   * coordinates. (0,0),(10,0),(10,10),(0,10) gives +100, and the reverse order gives -100.
   */
  private static double signedArea(float[][] ring) {
    double sum = 0;
    final double originX = ring[0][0];
    final double originY = ring[0][1];
    for (int i = 0; i < ring.length; i++) {
      final float[] a = ring[i];
      final float[] b = ring[(i + 1) % ring.length];
      sum += (a[0] - originX) * (b[1] - originY) - (b[0] - originX) * (a[1] - originY);
    }
    return sum / 2;
  }

  /**
   * Each closed subpath with at least three points becomes one ring; a MOVETO starts a new list.
   * Curves cannot appear because the iterator is flattened. Every segment, closes included, counts
   * toward MAX_POINTS.
   */
  static List<float[][]> rings(Area area) {
    final List<double[][]> result = new ArrayList<double[][]>();
    List<double[]> current = new ArrayList<double[]>();
    final double[] coordinates = new double[6];
    int emitted = 0;
    for (final PathIterator i = area.getPathIterator(null, FLATNESS_CM); !i.isDone(); i.next()) {
      checkCancelled();
      if (++emitted > MAX_POINTS) throw new IllegalArgumentException("room_measurement_result_budget");
      final int type = i.currentSegment(coordinates);
      if (type == PathIterator.SEG_MOVETO) current = new ArrayList<double[]>();
      if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_LINETO) {
        current.add(new double[] {coordinates[0], coordinates[1]});
      }
      if (type == PathIterator.SEG_CLOSE && current.size() >= 3) {
        result.add(current.toArray(new double[current.size()][]));
      }
    }
    // Rings may share zero-width horizontal seams; merge them away when possible, otherwise keep the raw rings.
    final List<float[][]> simplified = withoutSeams(result);
    if (simplified != null) return simplified;
    final List<float[][]> raw = new ArrayList<float[][]>();
    for (final double[][] ring : result) {
      final float[][] floats = new float[ring.length][];
      for (int point = 0; point < ring.length; point++) {
        floats[point] = new float[] {(float) ring[point][0], (float) ring[point][1]};
      }
      raw.add(floats);
    }
    return raw;
  }

  /**
   * Horizontal edges are grouped by exact y, and where edges run both ways along one y their
   * opposite coverage cancels. The surviving edges are then walked back into rings. Returns null
   * when nothing cancelled or when the walk cannot close, so the caller falls back to the raw
   * rings.
   */
  static List<float[][]> withoutSeams(final List<double[][]> input) {
    final List<double[]> edges = new ArrayList<double[]>();
    final Map<Double, List<double[]>> horizontal = new HashMap<Double, List<double[]>>();
    for (final double[][] ring : input) {
      for (int i = 0; i < ring.length; i++) {
        final double[] a = ring[i];
        final double[] b = ring[(i + 1) % ring.length];
        if (a[0] == b[0] && a[1] == b[1]) continue;
        final double[] edge = new double[] {a[0], a[1], b[0], b[1]};
        if (a[1] == b[1]) {
          List<double[]> sameY = horizontal.get(a[1]);
          if (sameY == null) horizontal.put(a[1], sameY = new ArrayList<double[]>());
          sameY.add(edge);
        } else {
          edges.add(edge);
        }
      }
    }
    boolean removed = false;
    for (final List<double[]> sameY : horizontal.values()) {
      checkCancelled();
      boolean right = false, left = false;
      for (final double[] edge : sameY) {
        if (edge[2] > edge[0]) right = true; else left = true;
      }
      if (!right || !left) { edges.addAll(sameY); continue; }
      // Sweep over sorted x cuts with difference arrays. Example at one y: 0→10 and 10→4 give cuts
      // {0,4,10}; over [0,4] only the rightward edge is active, leaving 0→4, and over [4,10] both
      // are active and cancel.
      final TreeSet<Double> boundaries = new TreeSet<Double>();
      for (final double[] edge : sameY) { boundaries.add(edge[0]); boundaries.add(edge[2]); }
      final double[] cuts = new double[boundaries.size()];
      int cut = 0;
      for (final double value : boundaries) cuts[cut++] = value;
      final int[] directional = new int[cuts.length];
      final int[] reverse = new int[cuts.length];
      for (final double[] edge : sameY) {
        final int start = Arrays.binarySearch(cuts, Math.min(edge[0], edge[2]));
        final int end = Arrays.binarySearch(cuts, Math.max(edge[0], edge[2]));
        if (edge[2] > edge[0]) { directional[start]++; directional[end]--; } else { reverse[start]++; reverse[end]--; }
      }
      boolean overlap = false;
      int active = 0;
      int activeReverse = 0;
      final List<double[]> replacement = new ArrayList<double[]>();
      final double y = sameY.get(0)[1];
      for (int i = 0; i + 1 < cuts.length; i++) {
        active += directional[i];
        activeReverse += reverse[i];
        if (active > 0 && activeReverse > 0) overlap = true;
        for (int count = 0; count < active - activeReverse; count++) {
          replacement.add(new double[] {cuts[i], y, cuts[i + 1], y});
        }
        for (int count = 0; count < activeReverse - active; count++) {
          replacement.add(new double[] {cuts[i + 1], y, cuts[i], y});
        }
      }
      // A y with no overlapping opposite coverage keeps its original edges unchanged.
      if (overlap) { removed = true; edges.addAll(replacement); } else edges.addAll(sameY);
    }
    if (!removed) return null;
    // Point2D.Double equality is exact, so an edge continues only from a start point equal to its
    // end coordinates.
    final Map<Point2D.Double, List<Integer>> outgoing = new HashMap<Point2D.Double, List<Integer>>();
    for (int i = 0; i < edges.size(); i++) {
      final Point2D.Double start = new Point2D.Double(edges.get(i)[0], edges.get(i)[1]);
      List<Integer> list = outgoing.get(start);
      if (list == null) outgoing.put(start, list = new ArrayList<Integer>());
      list.add(i);
    }
    final boolean[] used = new boolean[edges.size()];
    final List<float[][]> components = new ArrayList<float[][]>();
    for (int i = 0; i < edges.size(); i++) {
      if (used[i]) continue;
      final List<double[]> polygon = new ArrayList<double[]>();
      int current = i;
      int steps = 0;
      do {
        checkCancelled();
        // More steps than there are edges means the walk is cycling without returning to the
        // start.
        if (++steps > edges.size()) return null;
        used[current] = true;
        final double[] edge = edges.get(current);
        polygon.add(new double[] {edge[0], edge[1]});
        final List<Integer> candidates = outgoing.get(new Point2D.Double(edge[2], edge[3]));
        // An edge without continuation cannot be closed into a ring; fall back to the raw rings.
        if (candidates == null) return null;
        final double incoming = Math.atan2(edge[3] - edge[1], edge[2] - edge[0]);
        double bestTurn = Double.POSITIVE_INFINITY;
        int next = -1;
        for (final Integer candidate : candidates) {
          // The starting edge stays available so the walk can close onto it.
          if (used[candidate] && candidate != i) continue;
          final double[] choice = edges.get(candidate);
          // The turn angle is normalised to (-π, π], and the smallest signed turn wins, which
          // decides how a vertex with several outgoing edges is split.
          double turn = Math.atan2(choice[3] - choice[1], choice[2] - choice[0]) - incoming;
          while (turn <= -Math.PI) turn += Math.PI * 2;
          while (turn > Math.PI) turn -= Math.PI * 2;
          if (turn < bestTurn) { bestTurn = turn; next = candidate; }
        }
        if (next < 0) return null;
        current = next;
      } while (current != i);
      final List<float[]> compact = new ArrayList<float[]>();
      for (final double[] point : polygon) {
        final float[] value = {(float) point[0], (float) point[1]};
        // Repeated points after float rounding are dropped, including a tail equal to the first
        // point.
        if (!compact.isEmpty() && compact.get(compact.size() - 1)[0] == value[0]
            && compact.get(compact.size() - 1)[1] == value[1]) continue;
        compact.add(value);
      }
      while (compact.size() > 1
          && compact.get(0)[0] == compact.get(compact.size() - 1)[0]
          && compact.get(0)[1] == compact.get(compact.size() - 1)[1]) compact.remove(compact.size() - 1);
      // Removes a middle point that lies between its neighbours on one horizontal line, but never
      // shrinks the ring below three points.
      for (int point = 0; compact.size() > 3 && point < compact.size(); ) {
        final float[] before = compact.get((point + compact.size() - 1) % compact.size());
        final float[] middle = compact.get(point);
        final float[] after = compact.get((point + 1) % compact.size());
        if (before[1] == middle[1] && middle[1] == after[1]
            && ((before[0] < middle[0] && middle[0] < after[0])
                || (before[0] > middle[0] && middle[0] > after[0]))) compact.remove(point);
        else point++;
      }
      if (compact.size() >= 3) components.add(compact.toArray(new float[compact.size()][]));
    }
    return components;
  }

  private RoomBoundaryAnalysis() {
  }

  /** Immutable copied wall facts for one selected level. */
  public static final class Snapshot {
    public final String levelId;
    public final String revision;
    public final boolean curved;
    public final int omittedOtherLevels;
    /**
     * Package-private and parallel by index: walls.get(i) is the copied outline of the wall with
     * wallIds.get(i).
     */
    final List<float[][]> walls;
    final List<String> wallIds;
    final List<RoomPassageDiscovery.End> ends;
    final List<RoomPassageDiscovery.Opening> openings;
    final List<RoomPassageDiscovery.Glazing> glazing;

    private Snapshot(String levelId, String revision, boolean curved, int omittedOtherLevels,
        List<float[][]> walls, List<String> wallIds, List<RoomPassageDiscovery.End> ends,
        List<RoomPassageDiscovery.Opening> openings, List<RoomPassageDiscovery.Glazing> glazing) {
      this.levelId = levelId;
      this.revision = revision;
      this.curved = curved;
      this.omittedOtherLevels = omittedOtherLevels;
      this.walls = walls;
      this.wallIds = wallIds;
      this.ends = ends;
      this.openings = openings;
      this.glazing = glazing;
    }
  }

  /** Result of one room boundary analysis. */
  public static final class Result {
    /**
     * One of the status strings set in analyze; only the bounded statuses carry rings, area and
     * perimeter.
     */
    public final String status;
    public final String levelId;
    public final String revision;
    public final double areaCm2;
    public final double perimeterCm;
    public final boolean curved;
    public final int omittedOtherLevels;
    /** Orientation of the rectangle selection, when one was made. */
    public double orientationRadians;
    /** Area of the region containing the point before rectangle selection. */
    public double availableAreaCm2;
    /** Numeric inset reported by the rectangle selection. */
    public double numericInsetCm;
    /** Rectangles of the rectangle selection; empty when no selection was made. */
    public List<float[][]> getRectangles() {
      // Every call returns new point arrays, so changing them does not touch the result.
      final List<float[][]> copy = new ArrayList<float[][]>();
      for (float[][] rectangle : rectangles) copy.add(copyPoints(rectangle));
      return copy;
    }

    private List<float[][]> rectangles = Collections.emptyList();
    private final List<float[][]> rings;
    private final List<String> walls;
    private List<Passage> passages = Collections.emptyList();
    private List<Division> divisions = Collections.emptyList();
    private List<float[][]> divisionLines = Collections.emptyList();

    /**
     * Returns the same Passage objects that analyze flagged, in an unmodifiable list.
     */
    public List<Passage> getPassages() { return passages; }
    public List<Division> getDivisions() { return divisions; }
    public List<float[][]> getDivisionLines() {
      final List<float[][]> copy = new ArrayList<float[][]>();
      for (float[][] line : divisionLines) copy.add(copyPoints(line));
      return copy;
    }

    /**
     * Builds the overlay lines: each division first, then two threshold sides for each relevant
     * unused closing passage, then the parts of used thresholds that lie along the result
     * boundary.
     */
    private List<float[][]> buildDivisionLines() {
      final List<float[][]> lines = new ArrayList<float[][]>();
      long evaluations = 0;
      for (Division division : divisions) lines.add(division.getPoints());
      for (Passage passage : passages) {
        if (!passage.used && passage.relevant && passage.closesGap) {
          // Door thresholds come from OpeningWallSupport.gap, whose faces are sides 0-1 and 2-3; a
          // CAD door keeps the id of the jamb pair it replaces, so the origin tells them apart.
          int side = passage.origin.endsWith("_and_wall_faces") ? 0 : 1;
          // Relies on four-point thresholds: side 0 emits 0-1 and 2-3, and side 1 emits 1-2 and
          // 3-0.
          lines.add(new float[][] {passage.threshold[side].clone(), passage.threshold[side + 1].clone()});
          lines.add(new float[][] {passage.threshold[side + 2].clone(), passage.threshold[(side + 3) % 4].clone()});
        }
      }
      // Emit only the shared spans of used passages, never whole result edges spanning several of them.
      for (Passage passage : passages) {
        if (!passage.used) continue;
        for (float[][] ring : rings) {
          for (int i = 0; i < ring.length; i++) {
            for (int j = 0; j < passage.threshold.length; j++) {
              // The line-count limit is checked before each comparison, so at most about 2049
              // lines can be built.
              if (++evaluations > 4_000_000L || lines.size() > 2_048) {
                throw new IllegalArgumentException("room_measurement_overlay_budget");
              }
              if (!RoomBoundaryAnalysis.sharesEdge(ring[i], ring[(i + 1) % ring.length],
                  passage.threshold[j], passage.threshold[(j + 1) % passage.threshold.length])) continue;
              final float[] a = passage.threshold[j];
              final float[] b = passage.threshold[(j + 1) % passage.threshold.length];
              final double dx = b[0] - a[0], dy = b[1] - a[1], length2 = dx * dx + dy * dy;
              // Projects the ring edge ends onto the threshold edge and clamps them to [0,1]. For
              // example, threshold (0,0)-(100,0) and ring edge (-20,0)-(60,0) give -0.2 and 0.6,
              // so the span (0,0)-(60,0).
              double start = ((ring[i][0] - a[0]) * dx + (ring[i][1] - a[1]) * dy) / length2;
              double end = ((ring[(i + 1) % ring.length][0] - a[0]) * dx
                  + (ring[(i + 1) % ring.length][1] - a[1]) * dy) / length2;
              final double min = Math.max(0, Math.min(start, end));
              final double max = Math.min(1, Math.max(start, end));
              lines.add(new float[][] {
                  {(float) (a[0] + min * dx), (float) (a[1] + min * dy)},
                  {(float) (a[0] + max * dx), (float) (a[1] + max * dy)}});
            }
          }
        }
      }
      return lines;
    }

    private Result(String status, Snapshot snapshot, List<float[][]> rings, List<String> walls,
        double areaCm2, double perimeterCm) {
      // Level, revision, curve flag and omitted count come from the snapshot; the wall id list is
      // copied.
      this.status = status;
      this.levelId = snapshot.levelId;
      this.revision = snapshot.revision;
      this.curved = snapshot.curved;
      this.omittedOtherLevels = snapshot.omittedOtherLevels;
      this.rings = rings;
      this.walls = Collections.unmodifiableList(new ArrayList<String>(walls));
      this.areaCm2 = areaCm2;
      this.perimeterCm = perimeterCm;
    }

    /**
     * Deep copy inside an unmodifiable list, so callers cannot change the stored rings.
     */
    public List<float[][]> getContours() {
      final List<float[][]> copy = new ArrayList<float[][]>();
      for (float[][] ring : rings) copy.add(copyPoints(ring));
      return Collections.unmodifiableList(copy);
    }

    public List<String> getWallIds() {
      return walls;
    }
  }

  /** One deterministically inferred separation; this is geometry, not a semantic room object. */
  public static final class Passage {
    public final String id;
    public final String origin;
    /**
     * ambiguous is fixed at construction; active, used and relevant start false and are written by
     * analyze and describe.
     */
    boolean ambiguous;
    public final boolean closesGap;
    boolean active;
    boolean used;
    boolean relevant;
    final List<String> wallIds;
    final List<String> openingIds;
    final List<String> referenceIds;
    /**
     * Threshold polygon; it may be added to the wall union and is compared edge by edge with
     * result rings.
     */
    final float[][] threshold;

    Passage(String id, String origin, List<String> wallIds, List<String> openingIds,
        float[][] threshold, boolean closesGap, boolean ambiguous) {
      this(id, origin, wallIds, openingIds, Collections.<String>emptyList(),
          threshold, closesGap, ambiguous);
    }

    Passage(String id, String origin, List<String> wallIds, List<String> openingIds,
        List<String> referenceIds, float[][] threshold, boolean closesGap, boolean ambiguous) {
      this.id = id;
      this.origin = origin;
      this.wallIds = Collections.unmodifiableList(new ArrayList<String>(wallIds));
      this.openingIds = Collections.unmodifiableList(new ArrayList<String>(openingIds));
      // The constructor and getThreshold both copy, so the stored polygon is never shared.
      this.threshold = copyPoints(threshold);
      this.referenceIds = Collections.unmodifiableList(
          new ArrayList<String>(referenceIds));
      this.closesGap = closesGap;
      this.ambiguous = ambiguous;
    }

    public boolean isAmbiguous() { return ambiguous; }
    public boolean isActive() { return active; }
    public boolean isUsed() { return used; }
    public boolean isRelevant() { return relevant; }
    public List<String> getWallIds() { return wallIds; }
    public List<String> getOpeningIds() { return openingIds; }
    public List<String> getReferenceIds() { return referenceIds; }
    public float[][] getThreshold() { return copyPoints(threshold); }

    /** Unsigned floor-plan area for this inferred threshold, not a room surface. */
    public double getThresholdAreaCm2() { return Math.abs(signedArea(threshold)); }
  }
}

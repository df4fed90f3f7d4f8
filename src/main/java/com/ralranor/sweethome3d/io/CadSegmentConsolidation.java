/*
 * Trims open straight CAD polylines wherever their segments lie along wall outline sides, hatch
 * loop sides or the sides of other paths, and drops curved paths that repeat an earlier curve.
 * consolidate first fills a grid Index with wall, hatch and protected-path edges, then groups
 * curves by curveKey and compares them with sameCurve. It then walks the open straight paths in
 * order; each one, or the remainders left after trimming, is added to the index so that later
 * paths can be trimmed against it. Each removed part becomes a Stroke stored on the object that
 * now draws it, through write or writeWall, together with a geometry fingerprint that read checks.
 * One Budget is shared by all steps, so cancellation or too much work aborts the run with the
 * items left unchanged.
 */
package com.ralranor.sweethome3d.io;

import com.ralranor.sweethome3d.model.HomeObject;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.Wall;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Trims straight CAD strokes drawn over by walls, hatch outlines or other kept strokes, and draws
 * identical curve copies once. The layer, style and source ID of every removed stroke stay recorded
 * on the object that draws it, bound to that object's current geometry.
 */
public final class CadSegmentConsolidation {
  /**
   * Property holding a Base64 payload on a polyline: a version int (1), a stroke count and the
   * serialized strokes it now draws.
   */
  public static final String STROKES="zavia.cad.segment.strokes";
  /**
   * Fingerprint of the polyline geometry taken when STROKES was written; read ignores STROKES when
   * the fingerprint no longer matches.
   */
  public static final String NATIVE="zavia.cad.segment.native";
  /**
   * Written on both walls and polylines as "layer:sourceId" entries joined by ';', one entry per
   * stored stroke.
   */
  public static final String SOURCE_IDS="zavia.cad.segment.sourceIds";
  /**
   * Set on a kept curve: the source IDs of its dropped identical copies, joined by ';'.
   */
  public static final String CURVE_COPIES="zavia.cad.segment.curveCopies";
  public static final String WALL_STROKES="zavia.cad.wall.strokes";
  public static final String WALL_NATIVE="zavia.cad.wall.native";
  /**
   * Paths on these layers are never trimmed: straight ones are indexed whole so they can cover
   * others, and curved ones are kept and counted as represented.
   */
  private static final Set<String> SEMANTIC_LAYERS=new HashSet<String>(Arrays.asList("A-GLAZ","A-DOOR"));
  /**
   * Grid cell size for Index, also used by curveKey to round curve centres, so curves whose
   * centres round to different cells get different keys and are never compared.
   */
  private static final double CELL=100;
  /** Edges spanning more cells than this stay in a flat list instead of being registered cell by cell. */
  private static final int LARGE_CELLS=64*64;

  private CadSegmentConsolidation() {}

  /**
   * Floor of 5e-6, or 256 double ulps once that is larger. At magnitude 1000 the ulp term is about
   * 2.9e-11, so 5e-6 applies; the ulp term only wins above roughly 1.3e8.
   */
  static double tolerance(double magnitude) {
    return Math.max(5e-6, 256*Math.ulp(Math.max(1, magnitude)));
  }

  /** Four float32 ulps at the given coordinate magnitude: outlines closer than this cannot be told
      apart once their coordinates went through float32. */
  static double floatOutlineError(double magnitude) {
    // Example: at magnitude 1000 one float ulp is 2^-14, about 6.1e-5, so the result is about
    // 2.44e-4. Magnitudes below 1 are treated as 1.
    return 4*Math.ulp((float)Math.max(1, magnitude));
  }

  /**
   * Maps null to an empty string so keys and stroke fields stay concatenable and writeUTF never
   * receives null.
   */
  private static String value(String value) {
    return value == null?"":value;
  }

  /**
   * Builds the bucket key that decides which curves are compared at all: layer, colour, thickness,
   * dash, layer style, then either the circle centre rounded to CELL or the closed flag, vertex
   * count and rounded vertex centroid. Because circles key on their centre only, two circles drawn
   * with different vertex counts can still be matched.
   */
  private static String curveKey(Polyline polyline, List<double[]> points) {
    double cx = 0, cy = 0;
    double[] circle = polyline.isClosedPath() ? circle(points) : null;
    for (double[] point : points) {
      cx += point[0];
      cy += point[1];
    }
    return polyline.getProperty("zavia.cad.layer")+"\n"+polyline.getColor()+":"+polyline.getThickness()+":"+polyline.getDashStyle()+":"+polyline.getProperty("zavia.cad.layer.style")+"\n"+(circle!=null?"circle:"+Math.round(circle[0]/CELL)+":"+Math.round(circle[1]/CELL):polyline.isClosedPath()+":"+points.size()+":"+Math.round(cx/points.size()/CELL)+":"+Math.round(cy/points.size()/CELL));
  }

  /**
   * Returns true when b traces the same curve as a within tolerance, trying every start offset for
   * closed paths and both directions. A null a, meaning the stored candidate has no unchanged
   * points, never matches. Each vertex comparison is charged to the budget.
   */
  private static boolean sameCurve(List<double[]> a, List<double[]> b, boolean closed,
      Budget budget) throws IOException {
    if (a == null) return false;
    if (closed) {
      double[] ca = circle(a), cb = circle(b);
      // If either closed path forms a full circle, the two match only when both are circles whose
      // centres and radii agree, whatever their vertex counts.
      if (ca != null || cb != null) {
        if (ca == null || cb == null) return false;
        double tol = tolerance(Math.max(Math.abs(ca[0]), Math.abs(ca[1])));
        return Math.hypot(ca[0]-cb[0], ca[1]-cb[1]) <= tol && Math.abs(ca[2]-cb[2]) <= tol;
      }
    }
    if (a.size() != b.size()) return false;
    int count = a.size();
    // Closed paths compare all count segments, including the closing one; open paths compare
    // count-1 segments, so the last vertex's bulge is ignored.
    int limit = closed ? count : count-1;
    // Open paths only try offset 0 because their endpoints are fixed; reversal alone covers a path
    // drawn end to start.
    for (int offset = 0; offset < (closed ? count : 1); offset++)
      for (int direction : new int[] {1,-1}) {
        boolean equal = true;
        for (int i = 0; i < limit && equal; i++) {
          budget.step();
          // Maps step i to b's vertex. Open and reversed with count 3: i=0 gives 2, i=1 gives 1,
          // so a0 is compared with b2 and a1 with b1.
          int index = direction > 0 ? (i+offset)%count
              : ((closed ? offset-i : count-1-i)%count+count)%count;
          int other = direction > 0 ? (index+1)%count : (index-1+count)%count;
          double[] p = a.get(i), q = a.get((i+1)%count),
              r = b.get(index), s = b.get(other);
          // Walking b backwards, the arc from r to s is stored as the bulge of s in the opposite
          // sense, so its sign is flipped before it is compared with p's bulge.
          double bulge = direction > 0 ? r[2] : -s[2];
          double first = tolerance(Math.max(Math.max(Math.abs(p[0]), Math.abs(p[1])),
              Math.max(Math.abs(r[0]), Math.abs(r[1]))));
          equal = Math.hypot(p[0]-r[0], p[1]-r[1]) <= first
              && Math.hypot(q[0]-s[0], q[1]-s[1]) <= first
              && Math.abs(p[2]-bulge) <= 1e-9;
        }
        if (equal) return true;
      }
    return false;
  }

  /** Centre and radius of a path whose bulged segments share one centre and radius and sweep a
      full turn, or null otherwise. */
  private static double[] circle(List<double[]> points) {
    int count = points.size();
    double cx = 0, cy = 0, radius = 0, sweep = 0;
    for (int index = 0; index < count; index++) {
      double[] a = points.get(index), b = points.get((index+1)%count);
      double bulge = a[2];
      if (bulge == 0) return null;
      double chord = Math.hypot(b[0]-a[0], b[1]-a[1]);
      if (chord == 0) return null;
      double sagitta = chord*(1-bulge*bulge)/(4*bulge);
      double offsetX = -(b[1]-a[1])/chord, offsetY = (b[0]-a[0])/chord;
      double nextX = (a[0]+b[0])/2+offsetX*sagitta, nextY = (a[1]+b[1])/2+offsetY*sagitta;
      double nextRadius = chord*(1+bulge*bulge)/(4*Math.abs(bulge));
      if (index == 0) { cx = nextX; cy = nextY; radius = nextRadius; }
      else {
        double tolerance = tolerance(Math.max(Math.abs(nextX), Math.abs(nextY)));
        if (Math.hypot(nextX-cx, nextY-cy) > tolerance
            || Math.abs(nextRadius-radius) > tolerance) return null;
      }
      sweep += 4*Math.atan(bulge);
    }
    // The summed sweep must equal a full turn in either direction within 1e-9; a path that only
    // partly covers a circle returns null.
    return Math.abs(Math.abs(sweep)-Math.PI*2) < 1e-9
        ? new double[] {cx, cy, radius} : null;
  }

  /**
   * Any property under the hatch prefix marks the polyline as part of a hatch, and consolidate
   * then leaves it alone.
   */
  private static boolean hatchMember(Polyline polyline) {
    for (String name : polyline.getPropertyNames())
      if (name.startsWith("zavia.cad.hatch.")) return true;
    return false;
  }

  /**
   * Checks the bulge of every segment's start vertex; on open paths the last vertex starts no
   * segment, so its bulge is not checked.
   */
  private static boolean straight(List<double[]> points, boolean closed) {
    for (int i = 0; i < points.size()-(closed ? 0 : 1); i++) if (points.get(i)[2] != 0) return false;
    return true;
  }

  /**
   * Rewrites items in place, replacing trimmed paths with their remainders and removing absorbed
   * paths and curve copies, and appends summary lines to warnings. A non-interrupt IOException
   * raised inside the try adds a warning and returns before items or properties change; an
   * InterruptedIOException is rethrown, and failures while writing properties afterwards
   * propagate.
   */
  public static void consolidate(List<Selectable> items, List<String> warnings) throws IOException {
    List<Polyline> candidates = new ArrayList<Polyline>();
    // Only polylines carrying a source format property take part; all other items pass through
    // untouched.
    for (Selectable item : items) if (item instanceof Polyline
        && ((Polyline)item).getProperty("zavia.cad.sourceFormat") != null) candidates.add((Polyline)item);
    CadHatchMetadata.Result hatches = CadHatchMetadata.collect(candidates);
    Budget budget = new Budget();
    Index index = new Index();
    // Identity maps are keyed by object, not by equals: each covering wall or polyline to the
    // strokes it now draws.
    Map<HomeObject, List<Stroke>> strokes =
        new IdentityHashMap<HomeObject, List<Stroke>>();
    // An empty list removes the polyline; a non-empty list replaces it with the listed pieces in
    // the same position.
    Map<Polyline, List<Polyline>> replacements = new IdentityHashMap<Polyline, List<Polyline>>();
    int trimmed = 0, absorbed = 0, represented = 0, copies = 0;
    int keptWhole = 0; double covered = 0;
    Map<String, List<Polyline>> curves = new HashMap<String, List<Polyline>>();
    Map<Polyline, List<String>> copySources = new IdentityHashMap<Polyline, List<String>>();
    try {
      // Wall outline sides carry a tolerance of at least FACE_TOLERANCE and the float error of
      // their coordinates, which later lets wall faces snap trimmed ends to a segment's end
      // points.
      for (Selectable item : items) if (item instanceof Wall) for (double[] outline
          : CadWallCoverage.outline((Wall)item)) {
        double tol = Math.max(tolerance(Math.max(Math.max(Math.abs(outline[0]), Math.abs(outline[1])),
            Math.max(Math.abs(outline[2]), Math.abs(outline[3])))), CadWallCoverage.FACE_TOLERANCE);
        if (Math.hypot(outline[2]-outline[0], outline[3]-outline[1]) > tol)
          index.add(new Edge(outline[0], outline[1], outline[2], outline[3],
              (Wall)item, tol, floatOutlineError(Math.max(Math.max(Math.abs(outline[0]),
              Math.abs(outline[1])), Math.max(Math.abs(outline[2]), Math.abs(outline[3]))))), tol, budget);
      }
      for (CadHatchMetadata.Entry hatch : hatches.entries) {
        List<double[][]> loops = hatch.hatch.loops();
        // Loops are paired with outlines by index, and only as many loops as there are outlines
        // are indexed; each side is owned by that loop's outline polyline.
        for (int loop = 0; loop < loops.size() && loop < hatch.outlines.size(); loop++)
          for (double[] side : loops.get(loop)) {
          double tol = tolerance(Math.max(Math.max(Math.abs(side[0]), Math.abs(side[1])),
              Math.max(Math.abs(side[2]), Math.abs(side[3]))));
            if (Math.hypot(side[2]-side[0], side[3]-side[1]) > tol)
              index.add(new Edge(side[0], side[1], side[2], side[3],
                hatch.outlines.get(loop)), tol, budget);
          }
      }
      List<Polyline> segments = new ArrayList<Polyline>();
      for (Polyline polyline : candidates) {
        // Hatch members are neither trimmed nor indexed; hatch coverage comes only from the loop
        // sides added above.
        if (hatches.members.contains(polyline) || hatchMember(polyline)) continue;
        List<double[]> points = CadPathMetadata.unchanged(polyline);
        // Paths for which unchanged returns null, or which carry spline data, are left exactly as
        // imported.
        if (points == null || CadPathMetadata.unchangedSpline(polyline) != null) continue;
        if (straight(points, polyline.isClosedPath())) {
          // Only open straight paths that are not door candidates, boundary sources or
          // semantic-layer lines are trimmed; the others are kept whole and their sides indexed so
          // they can cover other paths.
          if (!polyline.isClosedPath() && polyline.getProperty("zavia.cad.door.candidate") == null
              && polyline.getProperty("zavia.cad.boundary.sources") == null
              && !SEMANTIC_LAYERS.contains(polyline.getProperty("zavia.cad.layer")))
            segments.add(polyline);
          else for (int i = 0; i < points.size()-(polyline.isClosedPath() ? 0 : 1); i++) {
            double[] a = points.get(i), b = points.get((i+1)%points.size());
            double tol = tolerance(Math.max(Math.max(Math.abs(a[0]), Math.abs(a[1])),
                Math.max(Math.abs(b[0]), Math.abs(b[1]))));
            if (Math.hypot(b[0]-a[0], b[1]-a[1]) > tol)
              index.add(new Edge(a[0], a[1], b[0], b[1], polyline), tol, budget);
          }
          continue;
        }
        if (polyline.getProperty("zavia.cad.door.candidate") != null
            || SEMANTIC_LAYERS.contains(polyline.getProperty("zavia.cad.layer"))) {
          ++represented;
          continue;
        }
        // The first curve seen in each key bucket is kept, and each later one is checked against
        // every kept curve in its bucket.
        String key = curveKey(polyline, points);
        List<Polyline> equivalent = curves.get(key);
        if (equivalent == null) { curves.put(key, equivalent = new ArrayList<Polyline>()); }
        Polyline original = null;
        for (Polyline candidate : equivalent)
          if (sameCurve(CadPathMetadata.unchanged(candidate), points, polyline.isClosedPath(), budget)) {
            original = candidate; break;
          }
        if (original == null) { equivalent.add(polyline); ++represented; continue; }
        // A copy is dropped, and its source ID is recorded on the kept curve that it matches.
        replacements.put(polyline, Collections.<Polyline>emptyList());
        ++copies;
        List<String> ids = copySources.get(original);
        if (ids == null) copySources.put(original, ids = new ArrayList<String>());
        ids.add(value(polyline.getProperty("zavia.cad.sourceId")));
      }
      // Order matters here: each path is indexed after it is processed, so of two identical
      // strokes the first is kept and the second is absorbed into it.
      for (Polyline candidate : segments) {
        List<double[]> path = CadPathMetadata.unchanged(candidate);
        List<List<double[]>> keepers = new ArrayList<List<double[]>>();
        // keepers collects the kept remainder runs, and keeper is the run being extended; null
        // means the next kept point starts a new run.
        List<double[]> keeper = null; boolean partial = false;
        List<Stroke> output = new ArrayList<Stroke>(); List<HomeObject> owners = new ArrayList<HomeObject>();
        double drawn = 0;
        for (int entry = 0; entry+1 < path.size(); entry++) {
          double[] a = path.get(entry), b = path.get(entry+1);
          double dx = b[0]-a[0], dy = b[1]-a[1], length = Math.hypot(dx, dy);
          double tol = tolerance(Math.max(Math.max(Math.abs(a[0]), Math.abs(a[1])),
              Math.max(Math.abs(b[0]), Math.abs(b[1]))));
          // A segment no longer than tolerance is kept as is, without searching for coverage.
          if (length <= tol) {
            if (keeper == null) { keeper = new ArrayList<double[]>(); keepers.add(keeper); keeper.add(a); }
            keeper.add(b);
            continue;
          }
          double ux = dx/length, uy = dy/length;
          List<double[]> overlaps = new ArrayList<double[]>();
          Map<double[], HomeObject> overlapOwners = new IdentityHashMap<double[], HomeObject>();
          // The search radius is at least 0.02, even for tiny tolerances.
          for (Edge edge : index.near(a[0], a[1], b[0], b[1], Math.max(tol, 0.02), budget)) {
            budget.step();
            // Skips this path's own sides, for example when it was indexed earlier under the same
            // polyline.
            if (edge.owner == candidate) continue;
            double span = Math.max(tol, edge.tol);
            // Cross products give each edge end's perpendicular distance from the segment's line;
            // both must be within span, so only collinear edges count.
            double p0 = (edge.ax-a[0])*uy-(edge.ay-a[1])*ux;
            double p1 = (edge.bx-a[0])*uy-(edge.by-a[1])*ux;
            if (Math.abs(p0) > span || Math.abs(p1) > span) continue;
            // Dot products project the edge onto the segment, clamped to [0,length]. Example:
            // segment (0,0)-(10,0) and edge (2,0)-(15,0) give s0=2 and s1=15, so the covered span
            // is [2,10].
            double s0 = (edge.ax-a[0])*ux+(edge.ay-a[1])*uy;
            double s1 = (edge.bx-a[0])*ux+(edge.by-a[1])*uy;
            double from = Math.max(0, Math.min(s0, s1)), to = Math.min(length, Math.max(s0, s1));
            if (to-from <= span) continue;
            // Edges with a wider tolerance, such as wall faces, pull covered ends that lie within
            // span onto the segment's end points.
            if (edge.tol > tol) {
              if (from <= span) from = 0;
              if (to >= length-span) to = length;
            }
            double error = Math.max(tol, edge.err);
            // Layout: from, to, start error, end error; both errors are the larger of this
            // tolerance and the edge's float error.
            double[] interval = {from, to, error, error};
            overlaps.add(interval); overlapOwners.put(interval, edge.owner);
          }
          Collections.sort(overlaps, new Comparator<double[]>() {
            public int compare(double[] x, double[] y) { return Double.compare(x[0], y[0]); } });
          List<double[]> merged = new ArrayList<double[]>();
          List<HomeObject> mergedOwners = new ArrayList<HomeObject>();
          // Merges sorted overlaps into runs that do not overlap and each have one owner. Merged
          // layout: start, end, end error, start error. An overlap of a different owner that
          // starts inside a run continues from that run's end and inherits its end error as its
          // start error.
          for (double[] interval : overlaps) {
            // Ends within their error of the segment's ends are snapped to 0 or length.
            double start = interval[0] <= interval[2] ? 0 : interval[0];
            double end = interval[1] >= length-interval[3] ? length : interval[1];
            if (merged.isEmpty() || !(start <= merged.get(merged.size()-1)[1]+
                Math.max(merged.get(merged.size()-1)[2], interval[2]))) {
              merged.add(new double[] {start, end, interval[3], interval[2]});
              mergedOwners.add(overlapOwners.get(interval));
            } else {
              double[] last = merged.get(merged.size()-1);
              if (end > last[1]) {
                if (overlapOwners.get(interval) == mergedOwners.get(merged.size()-1))
                  { last[1] = end; last[2] = interval[3]; }
                else { merged.add(new double[] {last[1], end, interval[3], last[2]});
                  mergedOwners.add(overlapOwners.get(interval)); }
              }
            }
          }
          // cursor is the distance along the segment already handled; previousError is the end
          // error of the last covered run.
          double cursor = 0, previousError = tol;
          for (int overlap = 0; overlap < merged.size(); overlap++) {
            double[] interval = merged.get(overlap);
            double from = Math.max(cursor, interval[0]);
            if (interval[1]-from <= tol) continue;
            // A gap wider than both errors is kept as a remainder from cursor to from; a smaller
            // gap is absorbed into the stroke by starting the stroke at cursor.
            if (from > cursor+Math.max(previousError, interval[3])) {
              if (keeper == null) { keeper = new ArrayList<double[]>(); keepers.add(keeper);
                keeper.add(new double[] {a[0]+ux*cursor, a[1]+uy*cursor, 0}); }
              keeper.add(new double[] {a[0]+ux*from, a[1]+uy*from, 0});
            } else from = cursor;
            owners.add(mergedOwners.get(overlap));
            output.add(new Stroke(candidate, a[0]+ux*from, a[1]+uy*from,
                a[0]+ux*interval[1], a[1]+uy*interval[1]));
            partial = true;
            drawn += interval[1]-from;
            // Ending the run means the next kept part starts a new piece, so a segment covered in
            // the middle yields two pieces.
            keeper = null; cursor = interval[1]; previousError = interval[2];
          }
          // The tail ends at b itself rather than a recomputed point, so the original vertex is
          // kept exactly. Example: segment 0..10 covered on 2..10 keeps only (0,0)-(2,0), and the
          // wall draws (2,0)-(10,0).
          if (cursor < length-previousError) {
            if (keeper == null) { keeper = new ArrayList<double[]>(); keepers.add(keeper);
              keeper.add(new double[] {a[0]+ux*cursor, a[1]+uy*cursor, 0}); }
            keeper.add(b);
          }
        }
        // piece stores float coordinates. If any kept remainder collapses to one float point, the
        // whole path is kept unchanged and counted in keptWhole.
        if (partial) {
          for (List<double[]> part : keepers) {
            double length = 0;
            for (int v = 0; v+1 < part.size(); v++)
              length += Math.hypot(part.get(v+1)[0]-part.get(v)[0], part.get(v+1)[1]-part.get(v)[1]);
            // Remainders no longer than tolerance are dropped rather than checked.
            if (part.size() < 2 || length <= tolerance(Math.abs(part.get(0)[0])+Math.abs(part.get(0)[1])))
              continue;
            boolean samePoint = true;
            for (int v = 1; v < part.size() && samePoint; v++)
              samePoint = (float)part.get(v)[0] == (float)part.get(0)[0]
                  && (float)part.get(v)[1] == (float)part.get(0)[1];
            if (samePoint) { partial = false; ++keptWhole; break; }
          }
        }
        // Strokes are committed to their owners only for paths that are actually trimmed.
        if (partial) for (int entry = 0; entry < output.size(); entry++) {
          HomeObject owner = owners.get(entry);
          List<Stroke> list = strokes.get(owner);
          if (list == null) strokes.put(owner, list = new ArrayList<Stroke>());
          list.add(output.get(entry));
        }
        if (partial) covered += drawn;
        // Paths kept whole are indexed under their own polyline so later paths can be trimmed
        // against them.
        if (!partial) {
          for (int entry = 0; entry+1 < path.size(); entry++) {
            double[] a = path.get(entry), b = path.get(entry+1);
            double tol = tolerance(Math.max(Math.abs(a[0]), Math.abs(a[1])));
            if (Math.hypot(b[0]-a[0], b[1]-a[1]) > tol)
              index.add(new Edge(a[0], a[1], b[0], b[1], candidate), tol, budget);
          }
          continue;
        }
        List<Polyline> replacement = new ArrayList<Polyline>();
        for (List<double[]> part : keepers) {
          double length = 0;
          for (int v = 0; v+1 < part.size(); v++)
            length += Math.hypot(part.get(v+1)[0]-part.get(v)[0],
                part.get(v+1)[1]-part.get(v)[1]);
          if (part.size() < 2 || length <= tolerance(Math.abs(part.get(0)[0])+Math.abs(part.get(0)[1])))
            continue;
          // Remainder pieces are indexed as owned by the new piece, so strokes a later path loses
          // are written onto the piece.
          Polyline replacementPath = piece(candidate, part);
          replacement.add(replacementPath);
          for (int v = 0; v+1 < part.size(); v++) {
            double[] a = part.get(v), b = part.get(v+1);
            double tol = tolerance(Math.max(Math.abs(a[0]), Math.abs(a[1])));
            if (Math.hypot(b[0]-a[0], b[1]-a[1]) > tol)
              index.add(new Edge(a[0], a[1], b[0], b[1], replacementPath), tol, budget);
          }
        }
        replacements.put(candidate, replacement);
        // A trimmed path with no remainder longer than tolerance is absorbed completely.
        if (replacement.isEmpty()) ++absorbed; else ++trimmed;
      }
    } catch (InterruptedIOException interrupted) { throw interrupted; } catch (IOException failure) {
      warnings.add(failure.getMessage()+"; overlapping CAD strokes preserved unchanged");
      return;
    }
    if (keptWhole > 0) warnings.add("CAD: "+keptWhole+" overlapping straight paths kept whole: trimming would leave a remainder below native float resolution");
    // Returning here skips the property writes; strokes and copy sources only exist when some
    // replacement was recorded.
    if (replacements.isEmpty()) return;
    int wallStrokes = 0;
    // Wall strokes replace whatever the wall stored before, while polyline strokes are appended to
    // the still-valid strokes the polyline already holds.
    for (Map.Entry<HomeObject, List<Stroke>> owned : strokes.entrySet()) {
      if (owned.getKey() instanceof Wall) { writeWall((Wall)owned.getKey(), owned.getValue());
        wallStrokes += owned.getValue().size(); }
      else write((Polyline)owned.getKey(), owned.getValue());
    }
    for (Map.Entry<Polyline, List<String>> inherited : copySources.entrySet()) {
      StringBuilder value = new StringBuilder();
      for (String id : inherited.getValue()) {
        if (value.length() > 0) value.append(';');
        value.append(id);
      }
      inherited.getKey().setProperty(CURVE_COPIES, value.toString());
    }
    // Items are rebuilt in their original order, with replacement pieces inserted where the path
    // they replace stood.
    List<Selectable> result = new ArrayList<Selectable>(items.size());
    int consolidatedPieces = 0;
    for (Selectable item : items) {
      List<Polyline> replacement = item instanceof Polyline ? replacements.get(item) : null;
      if (replacement == null) result.add(item);
      else { result.addAll(replacement); consolidatedPieces += replacement.size(); }
    }
    items.clear(); items.addAll(result);
    warnings.add(String.format(Locale.ROOT,
        "CAD: %d overlapping straight paths trimmed and %d fully covered paths absorbed (%.2f m drawn by another kept stroke); %d identical curve copies drawn once; every source layer/style/id retained on the keeper; hatch outlines, closed contours, door symbols and A-GLAZ/A-DOOR lines kept whole%s",
        trimmed,absorbed,covered/100.0,copies,
        represented > 0?"; "+represented+" distinct curved paths kept unchanged (partial curve overlap is not merged)":""));
    // A second summary, in Portuguese, reports how many strokes walls now draw, and is only added
    // when at least one was recorded.
    if (wallStrokes > 0) warnings.add("Paredes: "+wallStrokes
        +" trechos CAD sobre as faces das paredes nativas s\u00e3o desenhados pela parede; origem e camada registradas na parede; a exporta\u00e7\u00e3o CAD devolve esses tra\u00e7os \u00e0s suas camadas enquanto a parede n\u00e3o for editada.");
  }

  /**
   * Builds an open polyline from a remainder, with float vertices and the source's colour,
   * thickness, dash, cap and join styles. It copies every property except the path-metadata ones
   * and then attaches fresh path metadata, with double coordinates, layer, source ID and block
   * path.
   */
  private static Polyline piece(Polyline source, List<double[]> points) throws IOException {
    float[][] local = new float[points.size()][2];
    List<CadImportDrawing.Point> cadPoints = new ArrayList<CadImportDrawing.Point>();
    for (int i = 0; i < points.size(); i++) {
      double[] point = points.get(i);
      local[i] = new float[] {(float)point[0], (float)point[1]};
      cadPoints.add(new CadImportDrawing.Point(point[0], point[1]));
    }
    Polyline fragment = new Polyline(local);
    fragment.setClosedPath(false);
    fragment.setColor(source.getColor()); fragment.setThickness(source.getThickness());
    fragment.setDashStyle(source.getDashStyle()); fragment.setCapStyle(source.getCapStyle());
    fragment.setJoinStyle(source.getJoinStyle());
    for (String name : source.getPropertyNames()) if (!name.startsWith("zavia.cad.path."))
      fragment.setProperty(name, source.getProperty(name));
    CadImportDrawing.Path sourcePath = new CadImportDrawing.Path(
        value(source.getProperty("zavia.cad.layer")), cadPoints, false)
        .withOrigin(value(source.getProperty("zavia.cad.sourceId")),
            value(source.getProperty("zavia.cad.blockPath")));
    CadPathMetadata.attach(fragment, sourcePath, 1, 0, 0, false);
    return fragment;
  }

  /**
   * Merges the strokes already stored, which read returns only while the fingerprint still
   * matches, with the new ones and rewrites all three properties. More than 4,000,000 encoded
   * bytes throws.
   */
  private static void write(Polyline polyline, List<Stroke> follower) throws IOException {
    List<Stroke> owned = new ArrayList<Stroke>(read(polyline)); owned.addAll(follower);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes); out.writeInt(1);
    out.writeInt(owned.size()); for (Stroke stroke : owned) stroke.write(out); out.close();
    if (bytes.size() > 4000000) throw new IOException("CAD stroke provenance budget");
    StringBuilder sourceIds = new StringBuilder();
    for (Stroke stroke : owned) {
      if (sourceIds.length() > 0) sourceIds.append(';');
      sourceIds.append(stroke.layer).append(':').append(stroke.sourceId);
    }
    polyline.setProperty(STROKES, Base64.getEncoder().encodeToString(bytes.toByteArray()));
    polyline.setProperty(SOURCE_IDS, sourceIds.toString());
    // Binds the stored strokes to the polyline's current geometry.
    polyline.setProperty(NATIVE, CadPathMetadata.geometryFingerprint(polyline));
  }

  /** Wall geometry, thickness and arc extent that stored strokes are bound to. */
  public static String wallFingerprint(Wall wall) {
    return wall.getXStart()+","+wall.getYStart()+","+wall.getXEnd()+","+wall.getYEnd()
        +","+wall.getThickness()+","+wall.getArcExtent();
  }

  /**
   * Same payload format as write, but the wall's earlier strokes are overwritten rather than
   * merged.
   */
  private static void writeWall(Wall wall, List<Stroke> follower) throws IOException {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    out.writeInt(1); out.writeInt(follower.size());
    for (Stroke stroke : follower) stroke.write(out);
    out.close();
    if (bytes.size() > 4000000) throw new IOException("CAD stroke provenance budget");
    StringBuilder sourceIds = new StringBuilder();
    for (Stroke stroke : follower) {
      if (sourceIds.length() > 0) sourceIds.append(';');
      sourceIds.append(stroke.layer).append(':').append(stroke.sourceId);
    }
    wall.setProperty(WALL_STROKES, Base64.getEncoder().encodeToString(bytes.toByteArray()));
    wall.setProperty(SOURCE_IDS, sourceIds.toString());
    wall.setProperty(WALL_NATIVE, wallFingerprint(wall));
  }

  /** Source lines an imported wall still explains, exact while its geometry is untouched. */
  public static List<Stroke> read(Wall wall) throws IOException {
    String payload = wall.getProperty(WALL_STROKES), storedFingerprint = wall.getProperty(WALL_NATIVE);
    if (payload == null || storedFingerprint == null || !storedFingerprint.equals(wallFingerprint(wall)))
      return Collections.emptyList();
    try {
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(payload)));
      if (input.readInt() != 1) throw new IOException("CAD stroke provenance version");
      int count = input.readInt(); if (count < 0 || count > 200000)
        throw new IOException("CAD stroke provenance count");
      List<Stroke> result = new ArrayList<Stroke>(count);
      for (int i = 0; i < count; i++) result.add(new Stroke(input));
      return result;
    } catch (IllegalArgumentException invalid) { throw new IOException("Invalid CAD stroke provenance", invalid); }
      catch (EOFException truncated) { throw new IOException("Invalid CAD stroke provenance", truncated); }
  }

  /**
   * Like read(Wall), but it rejects payloads over 6,000,000 Base64 characters before decoding
   * them; that text decodes to about 4,500,000 bytes, above the write limit.
   */
  public static List<Stroke> read(Polyline polyline) throws IOException {
    String payload = polyline.getProperty(STROKES), storedFingerprint = polyline.getProperty(NATIVE);
    if (payload == null || storedFingerprint == null || !storedFingerprint.equals(CadPathMetadata.geometryFingerprint(polyline)))
      return Collections.emptyList();
    if (payload.length() > 6000000) throw new IOException("CAD stroke provenance budget");
    try {
      DataInputStream input = new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(payload)));
      if (input.readInt() != 1) throw new IOException("CAD stroke provenance version");
      int count = input.readInt(); if (count < 0 || count > 200000)
        throw new IOException("CAD stroke provenance count");
      List<Stroke> result = new ArrayList<Stroke>(count);
      for (int i = 0; i < count; i++) result.add(new Stroke(input));
      return result;
    } catch (IllegalArgumentException invalid) { throw new IOException("Invalid CAD stroke provenance", invalid); }
      catch (EOFException truncated) { throw new IOException("Invalid CAD stroke provenance", truncated); }
  }

  /**
   * One instance is shared by a whole consolidate run, so its work count covers indexing, queries
   * and curve comparisons together.
   */
  private static final class Budget {
    int work;
    void step() throws IOException {
      if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("CAD import cancelled");
      if (++work > 5000000) throw new IOException("CAD stroke comparison budget");
    }
  }

  /**
   * Uniform grid of CELL-sized squares. Example: edge (0,0)-(250,0) with tolerance 5e-6 spans
   * cells x -1..2 and y -1..0, so 8 buckets; a box over 4096 cells, such as 66 by 66, goes to
   * large.
   */
  private static final class Index {
    final Map<Long, List<Edge>> cells = new HashMap<Long, List<Edge>>();
    /** Outlines too long to register cell by cell, scanned on every query instead. */
    final List<Edge> large = new ArrayList<Edge>();
    /**
     * Packs the cell x into the high 32 bits and the low 32 bits of y into the low half.
     */
    static long key(long x, long y) { return (x << 32) ^ (y & 0xffffffffL); }
    void add(Edge edge, double tolerance, Budget budget) throws IOException {
      long xMin = (long)Math.floor((Math.min(edge.ax, edge.bx)-tolerance)/CELL);
      long xMax = (long)Math.floor((Math.max(edge.ax, edge.bx)+tolerance)/CELL);
      long yMin = (long)Math.floor((Math.min(edge.ay, edge.by)-tolerance)/CELL);
      long yMax = (long)Math.floor((Math.max(edge.ay, edge.by)+tolerance)/CELL);
      if ((xMax-xMin+1)*(yMax-yMin+1) > LARGE_CELLS) { large.add(edge); return; }
      for (long x = xMin; x <= xMax; x++) for (long y = yMin; y <= yMax; y++) {
        budget.step(); List<Edge> bucket = cells.get(key(x, y));
        if (bucket == null) cells.put(key(x, y), bucket = new ArrayList<Edge>());
        bucket.add(edge);
      }
    }
    /**
     * Returns candidate edges in the cells around the query box, together with every large edge;
     * an identity set drops edges registered in several cells, and the caller checks exact
     * collinearity.
     */
    Collection<Edge> near(double ax, double ay, double bx, double by, double tolerance, Budget budget) throws IOException {
      Set<Edge> result = Collections.newSetFromMap(new IdentityHashMap<Edge, Boolean>());
      result.addAll(large);
      long xMin = (long)Math.floor((Math.min(ax, bx)-tolerance)/CELL);
      long xMax = (long)Math.floor((Math.max(ax, bx)+tolerance)/CELL);
      long yMin = (long)Math.floor((Math.min(ay, by)-tolerance)/CELL);
      long yMax = (long)Math.floor((Math.max(ay, by)+tolerance)/CELL);
      // A query spanning too many cells collects every bucket instead of enumerating cells.
      if ((xMax-xMin+1)*(yMax-yMin+1) > LARGE_CELLS) {
        for (List<Edge> bucket : cells.values()) { budget.step(); result.addAll(bucket); }
        return result;
      }
      for (long x = xMin; x <= xMax; x++) for (long y = yMin; y <= yMax; y++) {
        budget.step(); List<Edge> bucket = cells.get(key(x, y)); if (bucket != null) result.addAll(bucket);
      }
      return result;
    }
  }

  private static final class Edge {
    /**
     * tol and err stay 0 for hatch and path edges; only wall edges carry a face tolerance and a
     * float outline error.
     */
    final double ax, ay, bx, by, tol, err; final HomeObject owner;
    Edge(double ax, double ay, double bx, double by, HomeObject owner) { this(ax,ay,bx,by,owner,0); }
    Edge(double ax, double ay, double bx, double by, HomeObject owner, double tol) {
      this(ax,ay,bx,by,owner,tol,0);
    }
    Edge(double ax, double ay, double bx, double by, HomeObject owner, double tol, double err) {
      this.ax=ax; this.ay=ay; this.bx=bx; this.by=by; this.owner=owner; this.tol=tol; this.err=err;
    }
  }

  /**
   * Removed part of a source path, with the layer, source ID, style, colour, thickness and dash of
   * that path. The field order in write must match the stream constructor exactly, and writeUTF
   * fails with an IOException on strings over 65535 encoded bytes.
   */
  public static final class Stroke {
    public final String layer, sourceId, layerStyle; public final int color; public final float thickness; public final String dash;
    public final double x1,y1,x2,y2;
    Stroke(Polyline polyline,double x1,double y1,double x2,double y2) {
      this.layer=value(polyline.getProperty("zavia.cad.layer"));
      this.sourceId=value(polyline.getProperty("zavia.cad.sourceId"));
      this.layerStyle=value(polyline.getProperty("zavia.cad.layer.style"));
      this.color=polyline.getColor(); this.thickness=polyline.getThickness();
      this.dash=String.valueOf(polyline.getDashStyle()); this.x1=x1; this.y1=y1; this.x2=x2; this.y2=y2;
    }
    /**
     * Reads the fields in the exact order write emits them; a truncated stream raises
     * EOFException, which read wraps.
     */
    Stroke(DataInputStream input) throws IOException {
      this.layer=input.readUTF(); this.sourceId=input.readUTF(); this.layerStyle=input.readUTF();
      this.color=input.readInt(); this.thickness=input.readFloat(); this.dash=input.readUTF();
      this.x1=input.readDouble(); this.y1=input.readDouble(); this.x2=input.readDouble(); this.y2=input.readDouble();
    }
    void write(DataOutputStream output) throws IOException {
      output.writeUTF(layer); output.writeUTF(sourceId); output.writeUTF(layerStyle);
      output.writeInt(color); output.writeFloat(thickness);
      output.writeUTF(dash); output.writeDouble(x1); output.writeDouble(y1); output.writeDouble(x2); output.writeDouble(y2);
    }
  }
}

/*
 * Recognises wall candidates in a CAD drawing by matching opposite faces. recognize scales each
 * in-scope path edge to centimetres as a Face and merges duplicate faces. It pairs parallel
 * straight faces, or concentric curved ones, into Candidates whose centreline lies midway between
 * the faces and whose thickness is the measured separation, and it cuts glazing out of them. It
 * then subdivides and classifies candidates by layer-name hints, end caps, junctions and competing
 * pairs, adds intervals from hatches on wall-hinted layers through a nested recognize call, and
 * finally coalesces, aligns and heals the suggested candidates. Candidates refer to faces by index
 * into the returned face list, and a shared cache keeps layer classifications across calls;
 * exceeding the main face or pair budgets returns an empty candidate list with a single
 * diagnostic.
 */
package com.ralranor.sweethome3d.io;

import java.awt.Shape;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.regex.Pattern;

/** Conservative opposite-face matching for CAD outlines in a user-selected layer scope. */
public final class CadWallRecognition {
  /**
   * Budget on consolidated faces; once the face list grows past it, recognize returns no
   * candidates, only a limit diagnostic.
   */
  public static final int MAX_FACES = 4000;
  /**
   * Budget on candidate pairs: the pairing and subdivision stages abort with a limit diagnostic
   * past it, while short features, suppressed pairs and hatch additions are simply capped at it.
   */
  public static final int MAX_CANDIDATES = 2000;
  /**
   * ANGLE_TOLERANCE bounds the sine of the angle between unit directions in parallel tests, and
   * the difference of start and sweep angles in radians when arcs are compared as duplicates.
   */
  private static final double ANGLE_TOLERANCE = 1e-7, TWO_PI = 2 * Math.PI;
  /**
   * Layer names are decomposed with NFD, stripped of combining marks and lower-cased before these
   * patterns apply; TOKEN_BREAK splits them into alphanumeric tokens and DOOR_WORDS matches any
   * name containing a door word.
   */
  private static final Pattern COMBINING_MARKS = Pattern.compile("\\p{M}"), TOKEN_BREAK =
      Pattern.compile("[^a-z0-9]+"), DOOR_WORDS = Pattern.compile(".*(door|porta).*");
  // Layer kinds are looked up for many face pairs; memoise them per layer name so the Unicode
  // normalisation and substring scans run once per layer rather than per pair.
  private static final Map<String, LayerKind> LAYER_KINDS =
      Collections.synchronizedMap(
          new LinkedHashMap<String, LayerKind>(64, 0.75f, true) {
            // An access-ordered map with this override is a least-recently-used cache of at most
            // 1024 names; the synchronized wrapper matters because even get reorders an
            // access-ordered map.
            @Override protected boolean removeEldestEntry(Map.Entry<String, LayerKind> eldest) {
              return size() > 1024;
            }
          });

  private CadWallRecognition() {}

  /** Straight or curved source face in centimetres, with the source paths and hatches it comes from. */
  public static final class Face {
    /**
     * Layer name as drawn; classification works on its normalised form through layerKind.
     */
    public final String layer;
    /**
     * Face endpoints in centimetres; for arcs they are the arc's points at fractions 0 and 1, so
     * they follow its positive sweep.
     */
    public final CadImportDrawing.Point start, end;
    /**
     * Scaled arc with non-negative sweep and start angle in [0, 2π), or null for a straight face.
     */
    public final CadImportDrawing.Arc arc;
    /**
     * Indices into the drawing's paths and hatches that produced this face; consolidate unions
     * them when faces merge, and the temporary faces built by helper methods carry empty sets.
     */
    public final Set<Integer> sourcePaths, sourceHatches;

    /**
     * Line frame of the chord: (ux, uy) is the unit direction, offset is the signed perpendicular
     * distance of the line from the origin, and [lo, hi] is the span of the endpoints projected on
     * the direction. The same line drawn in either order gets identical values, which is what
     * parallel, pair and consolidate compare.
     */
    private final double ux, uy, offset, lo, hi;
    /**
     * Copied from the layer classification; withoutGlazing and healMicroBreaks use these flags to
     * find possible openings.
     */
    private final boolean glazing, door;

    private Face(
        String layer,
        CadImportDrawing.Point start,
        CadImportDrawing.Point end,
        CadImportDrawing.Arc arc,
        Set<Integer> sourcePaths) {
      // Path-derived faces have no hatch source.
      this(layer, start, end, arc, sourcePaths, Collections.emptySet());
    }

    private Face(
        String layer,
        CadImportDrawing.Point start,
        CadImportDrawing.Point end,
        CadImportDrawing.Arc arc,
        Set<Integer> sourcePaths,
        Set<Integer> sourceHatches) {
      this.sourceHatches =
          Collections.unmodifiableSet(new LinkedHashSet<Integer>(sourceHatches));
      this.layer = layer;
      this.start = start;
      this.end = end;
      this.arc = arc;
      LayerKind kind = layerKind(layer);
      this.glazing = kind.glazing;
      this.door = kind.door;
      this.sourcePaths = Collections.unmodifiableSet(new LinkedHashSet<Integer>(sourcePaths));
      // A zero-length chord leaves the direction (0, 0), so offset, lo and hi all become 0.
      double length = distance(start, end);
      double x = length == 0 ? 0 : (end.x - start.x) / length;
      double y = length == 0 ? 0 : (end.y - start.y) / length;
      // Canonical sign keeps x >= 0, and y >= 0 when x is zero, so reversed duplicates share one
      // frame. Example: (100,10)→(0,10) gives (-1,0) before the flip and (1,0) after it.
      if (x < 0 || x == 0 && y < 0) {
        x = -x;
        y = -y;
      }
      this.ux = x;
      this.uy = y;
      // Cross product of the direction with the start point, equal for every point of the line;
      // direction (1,0) and start (0,10) give offset 10.
      this.offset = -y * start.x + x * start.y;
      // Projections of both endpoints on the direction; (0,10)–(100,10) gives lo 0 and hi 100
      // whichever end comes first.
      this.lo = Math.min(x * start.x + y * start.y, x * end.x + y * end.y);
      this.hi = Math.max(x * start.x + y * start.y, x * end.x + y * end.y);
    }

    /**
     * Curved faces pair only with concentric curved faces, and they are skipped as caps and as
     * glazing.
     */
    public boolean isCurved() {
      return arc != null;
    }
  }

  /** Opposite-face mapping retaining source evidence and reviewable hypotheses. */
  public static final class Candidate {
    /**
     * Indices into the face list that accompanies the candidate; after supplementHatchBoundaries
     * they may point at faces appended from hatch loops.
     */
    public final int firstFace, secondFace;
    public final String layer;
    /**
     * Centreline ends midway between the two faces at the ends of their common span, or the ends
     * of the centreline arc for curved walls.
     */
    public final CadImportDrawing.Point start, end;
    /** Finite, positive wall thickness measured in centimetres. */
    public final double thickness, arcExtent, overlapRatio;
    /**
     * suggested marks candidates chosen for automatic use, ambiguous those needing review.
     * arcExtent is the centreline sweep in radians (0 when straight), and overlapRatio is the
     * common span divided by the shorter face's span.
     */
    public final boolean suggested, ambiguous;
    /**
     * Evidence collected by each stage; stages copy and extend the list rather than share it.
     */
    public final List<String> reasons;

    private Candidate(
        int firstFace,
        int secondFace,
        String layer,
        CadImportDrawing.Point start,
        CadImportDrawing.Point end,
        double thickness,
        double arcExtent,
        double overlapRatio,
        boolean suggested,
        boolean ambiguous,
        List<String> reasons) {
      // NaN thickness fails the finiteness test and is rejected as well; arcExtent may be zero but
      // not infinite or NaN.
      if (thickness <= 0 || !Double.isFinite(thickness) || !Double.isFinite(arcExtent)) {
        throw new IllegalArgumentException("Positive finite measured thickness required");
      }
      this.firstFace = firstFace;
      this.secondFace = secondFace;
      this.layer = layer;
      this.start = start;
      this.end = end;
      this.thickness = thickness;
      this.arcExtent = arcExtent;
      this.overlapRatio = overlapRatio;
      this.suggested = suggested;
      this.ambiguous = ambiguous;
      this.reasons = Collections.unmodifiableList(new ArrayList<String>(reasons));
    }

    /**
     * The correction is recorded as a reason and clears suggested, so the copy no longer counts as
     * an automatic choice.
     */
    public Candidate withThickness(double value) {
      List<String> next = new ArrayList<String>(reasons);
      next.add("Manual thickness correction");
      return new Candidate(
          firstFace,
          secondFace,
          layer,
          start,
          end,
          value,
          arcExtent,
          overlapRatio,
          false,
          ambiguous,
          next);
    }

    /**
     * Both halves share the computed middle point and divide arcExtent in the same proportion;
     * fraction 0.25 of a π/2 arc gives extents π/8 and 3π/8.
     */
    public Candidate[] split(double fraction) {
      // The negated test also rejects NaN, which fails both comparisons.
      if (!(fraction > 0 && fraction < 1)) {
        throw new IllegalArgumentException("Split point must be inside the wall");
      }
      CadImportDrawing.Point middle;
      if (arcExtent == 0) {
        middle = interpolate(start, end, fraction);
      } else {
        // The curved split point comes from a temporary two-point path whose first edge has bulge
        // tan(extent/4), the usual CAD polyline encoding of an arc's sweep over its chord, so the
        // point lies on the arc between start and end.
        CadImportDrawing.Path path =
            new CadImportDrawing.Path(
                layer,
                Arrays.asList(start, end),
                Arrays.asList(Math.tan(arcExtent / 4), 0.0),
                false,
                0.0);
        middle = path.arc(0).point(fraction);
      }
      // Both halves keep the face references but drop suggested and all earlier reasons.
      List<String> reason = Collections.singletonList("Manual split; reference preserved");
      return new Candidate[] {
        new Candidate(
            firstFace, secondFace, layer, start, middle, thickness, arcExtent * fraction, overlapRatio,
            false, ambiguous, reason),
        new Candidate(
            firstFace, secondFace, layer, middle, end, thickness, arcExtent * (1 - fraction),
            overlapRatio, false, ambiguous, reason)
      };
    }
  }

  /** Recognized faces, wall candidates and diagnostics. */
  public static final class Result {
    /**
     * Faces in index order; Candidate.firstFace and secondFace are positions in this list.
     */
    public final List<Face> faces;
    public final List<Candidate> candidates;
    public final List<String> diagnostics;

    private Result(List<Face> faces, List<Candidate> candidates, List<String> diagnostics) {
      this.faces = Collections.unmodifiableList(new ArrayList<Face>(faces));
      this.candidates = Collections.unmodifiableList(new ArrayList<Candidate>(candidates));
      this.diagnostics = Collections.unmodifiableList(new ArrayList<String>(diagnostics));
    }
  }

  /**
   * Runs door recognition over the same layers and excludes every path that belongs to a
   * recognised door symbol, so that geometry never becomes a wall face.
   */
  public static Result recognize(
      CadImportDrawing drawing, double centimetersPerSourceUnit, Set<String> layerScope)
      throws IOException {
    Set<Integer> doorPaths = new LinkedHashSet<Integer>();
    for (CadDoorRecognition.Candidate candidate :
        CadDoorRecognition.recognize(drawing, layerScope).candidates) {
      doorPaths.addAll(candidate.symbolPaths);
    }
    return recognize(drawing, centimetersPerSourceUnit, layerScope, doorPaths);
  }

  /**
   * Edges become faces, faces become candidate pairs, and the pairs are then subdivided,
   * classified, supplemented from hatches, merged, aligned and healed. A null layerScope takes
   * every layer, and thread interruption is polled between stages and aborts with an IOException.
   */
  public static Result recognize(
      CadImportDrawing drawing,
      double centimetersPerSourceUnit,
      Set<String> layerScope,
      Set<Integer> excludedPathIndexes)
      throws IOException {
    // Scale must be positive and finite; NaN fails isFinite.
    if (centimetersPerSourceUnit <= 0 || !Double.isFinite(centimetersPerSourceUnit)) {
      throw new IOException("Choose CAD units/scale first");
    }
    List<Face> faces = new ArrayList<Face>();
    List<String> diagnostics = new ArrayList<String>();
    // Each path index is the value stored in Face.sourcePaths, so excluded indexes and provenance
    // share one numbering.
    for (int index = 0; index < drawing.paths.size(); index++) {
      interrupted();
      CadImportDrawing.Path path = drawing.paths.get(index);
      if (excludedPathIndexes.contains(index)
          || layerScope != null && !layerScope.contains(path.layer)) continue;
      // Spline or approximated paths are not exact geometry; they get a diagnostic and produce no
      // faces.
      if (path.spline != null || path.approximationError > 0) {
        diagnostics.add("Approximated curve kept as reference on " + path.layer);
        continue;
      }
      // edgeCount sets how many edges are read; the modulo lets the last edge index wrap back to
      // the first point.
      for (int edge = 0; edge < path.edgeCount(); edge++) {
        CadImportDrawing.Point start =
            scale(path.points.get(edge), centimetersPerSourceUnit),
            end = scale(path.points.get((edge + 1) % path.points.size()), centimetersPerSourceUnit);
        // Zero-length edges are dropped before any face is built.
        if (distance(start, end) == 0) continue;
        CadImportDrawing.Arc arc = path.arc(edge);
        // Arcs are rebuilt in centimetres with a non-negative sweep: a negative sweep starts at
        // start+sweep instead, so start π/2 with sweep -π/2 becomes start 0 with sweep π/2. The
        // endpoints are then taken from the rebuilt arc so that they lie exactly on it.
        if (arc != null) {
          double begin = arc.sweep < 0 ? arc.start + arc.sweep : arc.start;
          arc =
              new CadImportDrawing.Arc(
                  scale(arc.center, centimetersPerSourceUnit),
                  arc.radius * centimetersPerSourceUnit,
                  normalize(begin),
                  Math.abs(arc.sweep));
          start = arc.point(0);
          end = arc.point(1);
        }
        // Each face is consolidated on arrival, so a line drawn on several paths collapses into
        // one face carrying all their indexes.
        consolidate(
            faces,
            new Face(path.layer, start, end, arc, Collections.singleton(index)));
        // On overflow, earlier diagnostics are dropped and only the faces built so far and the
        // limit message are returned.
        if (faces.size() > MAX_FACES) {
          return limited(faces, "Recognition exceeds 4000 faces; use reference mode or select fewer layers");
        }
      }
    }

    // candidates may be used automatically; shortFeatures are short same-layer wall pieces kept
    // only as junction evidence; suppressed are pairs kept for manual review only.
    List<Candidate> candidates = new ArrayList<Candidate>(), shortFeatures = new ArrayList<Candidate>(), suppressed = new ArrayList<Candidate>();
    int rejectedAmbiguous = 0;
    // Every unordered face pair is tried once, so cost grows with the square of the face count;
    // pair returns null for nonparallel, collinear, nonoverlapping or nonconcentric faces.
    for (int i = 0; i < faces.size(); i++) {
      interrupted();
      for (int j = i + 1; j < faces.size(); j++) {
        Candidate candidate = pair(faces.get(i), faces.get(j), i, j);
        if (candidate == null) continue;
        // Glazing is cut out before the overlap test. A pair with poor overlap is rejected when
        // glazing left it unchanged (the same object comes back), but a cut pair survives if its
        // overlapRatio is at least 0.5.
        List<Candidate> pieces = withoutGlazing(candidate, faces);
        // Example: a shorter face of 100, overlap 60 and thickness 20 give ratio 0.6 and 40
        // uncovered, which fails sufficientOverlap; the pair is rejected unless glazing cut it.
        if (!sufficientOverlap(candidate, faces)
            && (pieces.size() == 1 && pieces.get(0) == candidate || candidate.overlapRatio < 0.5)) {
          rejectedAmbiguous++;
          continue;
        }
        // Each piece is judged first by its length against its thickness, then by the layer hints
        // of the two faces.
        for (Candidate piece : pieces) {
        // Example: a 30 cm piece of a 20 cm thick pair has ratio 1.5 and is short; it becomes a
        // short feature only if it is at least 10 cm long and no thicker than either face is long.
        if (distance(piece.start, piece.end) / piece.thickness < 2) {
          // Pieces shorter than twice their thickness are not walls; same-layer wall pieces are
          // kept as short features that still count as junctions.
          if (faces.get(i).layer.equals(faces.get(j).layer) && positiveLayer(faces.get(i).layer)
              && !negativeLayer(faces.get(i).layer)
              && distance(piece.start, piece.end) >= piece.thickness * 0.5
              && piece.thickness <= Math.min(
                  distance(faces.get(i).start, faces.get(i).end),
                  distance(faces.get(j).start, faces.get(j).end))
              && shortFeatures.size() < MAX_CANDIDATES) shortFeatures.add(piece);
          rejectedAmbiguous++;
        } else if (negativeLayer(faces.get(i).layer) || negativeLayer(faces.get(j).layer)
            || !faces.get(i).layer.equals(faces.get(j).layer)
                && (!positiveLayer(faces.get(i).layer) || !positiveLayer(faces.get(j).layer))) {
          // Any furniture or dimension layer, or a cross-layer pair whose layers are not both
          // wall-hinted, gives a review-only suppressed entry that is still counted in the
          // diagnostic.
          rejectedAmbiguous++;
          if (suppressed.size() < MAX_CANDIDATES) suppressed.add(piece);
        } else candidates.add(piece);
          // Checked after each piece; overflow discards all partial results, as the face limit
          // does.
          if (candidates.size() > MAX_CANDIDATES) {
            return limited(faces, "Recognition exceeds 2000 pairs; use reference mode or select fewer layers");
          }
        }
      }
    }
    // One summary line covers short, suppressed and rejected pairs.
    if (rejectedAmbiguous > 0) diagnostics.add("Nonautomatic face pairs retained as reference only: "
        + rejectedAmbiguous + "; explicit manual pairing remains available");
    // Each straight candidate is cut wherever a neighbour that shares a face, is at most 25%
    // thicker and overlaps it begins or ends inside it, so each piece has a single set of
    // competitors. Arcs pass through unchanged.
    List<Candidate> represented = new ArrayList<Candidate>();
    for (Candidate candidate : candidates) {
      if (candidate.arcExtent != 0) {
        represented.add(candidate);
        continue;
      }
      double dx = candidate.end.x - candidate.start.x, dy = candidate.end.y - candidate.start.y, length = Math.hypot(dx, dy);
      SortedSet<Double> breakpoints = new TreeSet<Double>();
      breakpoints.add(0.0);
      breakpoints.add(1.0);
      for (Candidate other : candidates) {
        if (other == candidate || other.arcExtent != 0 || !sharesFace(candidate, other)
            || other.thickness > candidate.thickness * 1.25 || !overlaps(candidate, other)) continue;
        for (CadImportDrawing.Point point : new CadImportDrawing.Point[] {other.start, other.end}) {
          // Projection of the other endpoint as a fraction of this centreline: centreline
          // (0,0)–(400,0) and endpoint (150,30) give 0.375. Only fractions strictly inside 0..1
          // become cut points.
          double fraction = ((point.x - candidate.start.x) * dx + (point.y - candidate.start.y) * dy) / (length * length);
          if (fraction > 0 && fraction < 1) breakpoints.add(fraction);
        }
      }
      // Consecutive breakpoints bound the pieces, and pieces no longer than coordinate roundoff
      // are dropped. Even without cuts the candidate is rebuilt from 0 to 1, so every straight
      // candidate leaves this stage unsuggested and ambiguous.
      Double previous = null;
      for (Double value : breakpoints) {
        if (previous != null && (value - previous) * length > coordinateRoundoff(candidate.start, candidate.end)) {
          represented.add(new Candidate(
              candidate.firstFace, candidate.secondFace, candidate.layer,
              interpolate(candidate.start, candidate.end, previous),
              interpolate(candidate.start, candidate.end, value),
              candidate.thickness, 0, candidate.overlapRatio, false, true, candidate.reasons));
        }
        previous = value;
      }
      // Budget checked after each source candidate's pieces are added.
      if (represented.size() > MAX_CANDIDATES) {
        return limited(faces, "Recognition exceeds 2000 local pairs; select fewer layers");
      }
    }
    candidates = represented;
    // Cap detection: a straight face that runs exactly from an endpoint of one paired face to an
    // endpoint of the other closes that wall's end. endpointNeighbors lists, for each face index,
    // the candidates that face caps, and endpointDegree counts the caps of each candidate.
    List<List<Integer>> endpointNeighbors = new ArrayList<List<Integer>>();
    for (int index = 0; index < faces.size(); index++) endpointNeighbors.add(new ArrayList<Integer>());
    int[] endpointDegree = new int[candidates.size()];
    for (int i = 0; i < candidates.size(); i++) {
      Candidate first = candidates.get(i);
      if (first.arcExtent != 0) continue;
      Face a = faces.get(first.firstFace), b = faces.get(first.secondFace);
      for (int faceIndex = 0; faceIndex < faces.size(); faceIndex++) {
        Face face = faces.get(faceIndex);
        // A pair's own faces and curved faces never count as caps.
        if (face == a || face == b || face.isCurved()) continue;
        if (connects(face, a.start, b.start) || connects(face, a.start, b.end)
            || connects(face, a.end, b.start) || connects(face, a.end, b.end)) {
          endpointNeighbors.get(faceIndex).add(i);
          endpointDegree[i]++;
        }
      }
    }

    List<Candidate> result = new ArrayList<Candidate>();
    for (int candidateIndex = 0; candidateIndex < candidates.size(); candidateIndex++) {
      interrupted();
      Candidate candidate = candidates.get(candidateIndex);
      Face first = faces.get(candidate.firstFace), second = faces.get(candidate.secondFace);
      // competing is set when another candidate shares a face, is at most 25% thicker and overlaps
      // this one, unless that candidate is a short detail across the shared face.
      // collinearNeighbors counts candidates on other faces whose extended centrelines cross this
      // one within the junction allowance and whose source faces touch.
      boolean competing = false;
      int collinearNeighbors = 0;
      for (int other = 0; other < candidates.size(); other++) {
        if (candidateIndex == other) continue;
        Candidate nearby = candidates.get(other);
        if (sharesFace(candidate, nearby) && nearby.thickness <= candidate.thickness * 1.25
            && overlaps(candidate, nearby) && !shortExteriorDetail(candidate, nearby, faces)) competing = true;
        if (!sharesFace(candidate, nearby) && candidate.arcExtent == 0 && nearby.arcExtent == 0
            && intersection(candidate.start, candidate.end, nearby.start, nearby.end,
                junctionAllowance(candidate, nearby)) != null
            && touchesSources(candidate, nearby, faces)) collinearNeighbors++;
      }
      // Short features add junction evidence but never compete.
      int junctions = endpointDegree[candidateIndex];
      for (Candidate lineFeature : shortFeatures) {
        if (!sharesFace(candidate, lineFeature) && candidate.arcExtent == 0
            && lineFeature.arcExtent == 0
            && intersection(candidate.start, candidate.end, lineFeature.start, lineFeature.end,
                junctionAllowance(candidate, lineFeature)) != null
            && touchesSources(candidate, lineFeature, faces)) collinearNeighbors++;
      }
      // If this pair's two faces cap two different candidates that lie on one line with a gap
      // between them, this pair bridges that gap, a potential opening, and it is flagged as
      // competing.
      boolean openingCandidate = false;
      for (int firstNeighbor : endpointNeighbors.get(candidate.firstFace)) {
        for (int secondNeighbor : endpointNeighbors.get(candidate.secondFace)) {
          if (firstNeighbor != secondNeighbor
              && collinearGap(candidates.get(firstNeighbor), candidates.get(secondNeighbor))) {
            openingCandidate = true;
          }
        }
      }
      if (openingCandidate) competing = true;
      boolean furniture = negativeLayer(first.layer) || negativeLayer(second.layer);
      boolean autoLayers = positiveLayer(first.layer) && positiveLayer(second.layer);
      // Span of the whole face pair rather than this piece, so pieces cut at breakpoints are
      // judged by the full wall; a 15 cm piece of a 300 cm pair of thickness 20 passes because 300
      // / 20 ≥ 2.
      double measuredSpan = measuredSpan(candidate, faces);
      // Automatic selection requires all of these: no competition or opening, no furniture or
      // dimension layer, enough overlap, a span at least twice the thickness, wall hints on both
      // layers, and at least one cap or supported junction.
      boolean suggested = !competing && !furniture && sufficientOverlap(candidate, faces)
          && measuredSpan / candidate.thickness >= 2.0 && autoLayers
          && (junctions > 0 || collinearNeighbors > 0);
      List<String> reasons = new ArrayList<String>(candidate.reasons);
      reasons.add("Measured face separation; no thickness quantization");
      reasons.add("Endpoint caps=" + junctions + "; source-supported junctions=" + collinearNeighbors);
      if (autoLayers) reasons.add("Wall-related layer hint; not proof of semantics");
      else reasons.add("Unclassified layer context: review before assigning wall semantics");
      if (!first.layer.equals(second.layer)) reasons.add("Faces on different layers");
      if (furniture) reasons.add("Furniture/dimension context: reference by default");
      if (openingCandidate) reasons.add("Potential opening between collinear wall portions: reference by default");
      if (competing) reasons.add("Competing nearby pair: review required");
      if (!suggested) reasons.add("Not selected automatically; preserve reference unless reviewed");

      // ambiguous now takes the competing flag, replacing the blanket ambiguity set during
      // subdivision.
      result.add(new Candidate(candidate.firstFace, candidate.secondFace, candidate.layer,
          candidate.start, candidate.end, candidate.thickness, candidate.arcExtent,
          candidate.overlapRatio, suggested, competing, reasons));
    }
    // Suppressed pairs come after all classified ones, up to the candidate budget, with their
    // earlier reasons replaced.
    for (Candidate candidate : suppressed) {
      if (result.size() >= MAX_CANDIDATES) break;
      result.add(new Candidate(candidate.firstFace, candidate.secondFace, candidate.layer, candidate.start,
          candidate.end, candidate.thickness, candidate.arcExtent, candidate.overlapRatio, false, true,
          Collections.singletonList("Non-wall or mixed layer context: manual review only")));
    }
    // Hatch intervals are added first so they take part in coalescing; only suggested candidates
    // are aligned; healing then joins hairline gaps, and a second coalesce merges intervals that
    // now overlap or touch.
    supplementHatchBoundaries(drawing, centimetersPerSourceUnit, layerScope, faces, result, diagnostics);
    coalesceContinuous(result);
    List<Candidate> automatic = new ArrayList<Candidate>();
    List<Integer> automaticIndexes = new ArrayList<Integer>();
    for (int i = 0; i < result.size(); i++) if (result.get(i).suggested) {
      automatic.add(result.get(i));
      automaticIndexes.add(i);
    }
    // alignJunctions returns a list of the same size and order as its input, so results map back
    // through automaticIndexes.
    List<Candidate> aligned = alignJunctions(automatic, faces);
    for (int i = 0; i < aligned.size(); i++) result.set(automaticIndexes.get(i), aligned.get(i));
    healMicroBreaks(result, faces);
    coalesceContinuous(result);
    return new Result(faces, result, diagnostics);
  }

  /**
   * The partial face list is still returned, with no candidates.
   */
  private static Result limited(List<Face> faces, String diagnostic) {
    return new Result(faces, Collections.<Candidate>emptyList(), Collections.singletonList(diagnostic));
  }

  /** Merges duplicate or overlapping collinear faces and identical arcs into a single face. */
  private static void consolidate(List<Face> faces, Face candidate) {
    // The incoming face absorbs each existing face it duplicates. After each absorption the scan
    // restarts at index 0, because the grown face may now reach faces it passed earlier.
    Face current = candidate;
    for (int index = 0; index < faces.size(); ) {
      Face existing = faces.get(index);
      // Faces on different layers merge only when at least one came from a hatch and both layers
      // are wall-hinted and not furniture or dimension; otherwise the existing face is skipped.
      if (!existing.layer.equals(current.layer)
          && (existing.sourceHatches.isEmpty() && current.sourceHatches.isEmpty()
              || !positiveLayer(existing.layer) || !positiveLayer(current.layer)
              || negativeLayer(existing.layer) || negativeLayer(current.layer))) {
        index++;
        continue;
      }
      boolean duplicate;
      // Arcs merge only with arcs of the same centre and radius within roundoff and the same start
      // and sweep angles, so partly overlapping arcs stay separate.
      if (existing.isCurved() || current.isCurved()) {
        duplicate = existing.isCurved() && current.isCurved()
            && nearRoundoff(existing.arc.center.x, current.arc.center.x)
            && nearRoundoff(existing.arc.center.y, current.arc.center.y)
            && nearRoundoff(existing.arc.radius, current.arc.radius)
            && Math.abs(existing.arc.start - current.arc.start) < ANGLE_TOLERANCE
            && Math.abs(existing.arc.sweep - current.arc.sweep) < ANGLE_TOLERANCE;
      } else {
        // Straight faces merge when they are parallel, both ends of the new face lie on the
        // existing line within roundoff, and their projected spans overlap or touch. Example:
        // (0,0)–(100,0) and (100,0)–(250,0) touch at 100 and become (0,0)–(250,0).
        double currentStart = existing.ux * current.start.x + existing.uy * current.start.y;
        double currentEnd = existing.ux * current.end.x + existing.uy * current.end.y;
        double roundoff = coordinateRoundoff(existing.start, existing.end, current.start, current.end);
        duplicate = parallel(existing, current)
            && nearRoundoff(existing.offset, -existing.uy * current.start.x
                + existing.ux * current.start.y)
            && nearRoundoff(existing.offset, -existing.uy * current.end.x
                + existing.ux * current.end.y)
            && Math.min(existing.hi, Math.max(currentStart, currentEnd))
                >= Math.max(existing.lo, Math.min(currentStart, currentEnd)) - roundoff;
      }
      if (!duplicate) {
        index++;
        continue;
      }
      Set<Integer> paths = new LinkedHashSet<Integer>(existing.sourcePaths);
      paths.addAll(current.sourcePaths);
      Set<Integer> hatches = new LinkedHashSet<Integer>(existing.sourceHatches);
      hatches.addAll(current.sourceHatches);
      // The merged face keeps the existing face's layer and line frame; straight faces are rebuilt
      // on that line across the union of both spans.
      if (existing.isCurved()) {
        current = new Face(existing.layer, existing.start, existing.end, existing.arc, paths, hatches);
      } else {
        double currentStart = existing.ux * current.start.x + existing.uy * current.start.y;
        double currentEnd = existing.ux * current.end.x + existing.uy * current.end.y;
        current = new Face(existing.layer,
            onLine(existing, Math.min(existing.lo, Math.min(currentStart, currentEnd)), existing.offset),
            onLine(existing, Math.max(existing.hi, Math.max(currentStart, currentEnd)), existing.offset),
            null, paths, hatches);
      }
      // The absorbed face is removed, and the merged result is appended at the end once no more
      // duplicates remain.
      faces.remove(index);
      index = 0;
    }
    faces.add(current);
  }

  /**
   * Straight faces must be parallel but not collinear and share a projected span; thickness is the
   * distance between the lines, and the centreline runs at the mid offset. Example: (0,0)–(100,0)
   * with (20,20)–(140,20) gives span 20..100, thickness 20, centreline (20,10)–(100,10) and
   * overlapRatio 80/100 = 0.8.
   */
  public static Candidate pair(Face first, Face second, int firstIndex, int secondIndex) {
    String pairLayer = first.layer.equals(second.layer)
        ? first.layer : first.layer + " / " + second.layer;
    if (!first.isCurved() && !second.isCurved()) {
      if (!parallel(first, second)) return null;
      double secondStart = first.ux * second.start.x + first.uy * second.start.y;
      double secondEnd = first.ux * second.end.x + first.uy * second.end.y;
      double start = Math.max(first.lo, Math.min(secondStart, secondEnd)),
          end = Math.min(first.hi, Math.max(secondStart, secondEnd));
      // The second face's offset is taken in the first face's frame; parallel faces share the
      // canonical direction, so the difference is their separation.
      double secondOffset = -first.uy * second.start.x + first.ux * second.start.y;
      double thickness = Math.abs(first.offset - secondOffset);
      // Spans that only touch (end == start) and coincident lines are not pairs.
      if (!(end > start) || nearRoundoff(first.offset, secondOffset)) return null;
      return new Candidate(
          firstIndex,
          secondIndex,
          pairLayer,
          onLine(first, start, (first.offset + secondOffset) / 2),
          onLine(first, end, (first.offset + secondOffset) / 2),
          thickness,
          0,
          (end - start)
              / Math.min(first.hi - first.lo, Math.abs(secondEnd - secondStart)),
          false,
          true,
          Collections.<String>emptyList());
    }
    // For concentric arcs, thickness is the radius difference, and the angular overlap is searched
    // with the second arc shifted by −2π, 0 and +2π, keeping the widest. Example: one arc from
    // 350° sweeping 20° and one from 0° sweeping 10° overlap only with the +2π shift, giving
    // 360°..370°.
    if (first.isCurved() && second.isCurved()
        && nearRoundoff(first.arc.center.x, second.arc.center.x)
        && nearRoundoff(first.arc.center.y, second.arc.center.y)) {
      double thickness = Math.abs(first.arc.radius - second.arc.radius);
      if (!(thickness > 0)) return null;
      double start = 0, end = 0;
      for (int turn = -1; turn <= 1; turn++) {
        double low = Math.max(first.arc.start, second.arc.start + turn * TWO_PI);
        double high = Math.min(first.arc.start + first.arc.sweep,
            second.arc.start + second.arc.sweep + turn * TWO_PI);
        if (high - low > end - start) {
          start = low;
          end = high;
        }
      }
      if (!(end > start)) return null;
      // Centreline arc at mean radius over the common angles; its sweep is also the candidate's
      // arcExtent.
      CadImportDrawing.Arc centreline = new CadImportDrawing.Arc(
          first.arc.center,
          (first.arc.radius + second.arc.radius) / 2,
          start,
          end - start);
      return new Candidate(
          firstIndex,
          secondIndex,
          pairLayer,
          centreline.point(0),
          centreline.point(1),
          thickness,
          centreline.sweep,
          centreline.sweep / Math.min(first.arc.sweep, second.arc.sweep),
          false,
          true,
          Collections.<String>emptyList());
    }
    return null;
  }

  /**
   * Merges two straight candidates on one line: thicknesses equal within roundoff, centrelines
   * collinear, spans overlapping or touching. No gap is bridged; the result spans both, keeps the
   * first candidate's faces and layer and the smaller overlapRatio, and is neither suggested nor
   * ambiguous.
   */
  public static Candidate merge(Candidate first, Candidate second) {
    if (first.arcExtent != 0 || second.arcExtent != 0
        || !nearRoundoff(first.thickness, second.thickness)) {
      throw new IllegalArgumentException("Merge requires straight walls with the same reviewed thickness");
    }
    // Temporary faces give both centrelines the canonical line frame used by the collinearity
    // test.
    Face a = new Face(first.layer, first.start, first.end, null, Collections.<Integer>emptySet());
    Face b = new Face(second.layer, second.start, second.end, null, Collections.<Integer>emptySet());
    if (!parallel(a, b) || !nearRoundoff(a.offset, b.offset)
        || Math.min(a.hi, b.hi) < Math.max(a.lo, b.lo) - roundoff(a.hi, b.hi)) {
      throw new IllegalArgumentException("Cannot bridge a gap or merge noncollinear walls");
    }
    return new Candidate(first.firstFace, first.secondFace, first.layer,
        onLine(a, Math.min(a.lo, b.lo), a.offset),
        onLine(a, Math.max(a.hi, b.hi), a.offset), first.thickness, 0,
        Math.min(first.overlapRatio, second.overlapRatio), false, false,
        Collections.singletonList("Manual merge; no gap bridged"));
  }

  /**
   * Indexes of the other candidates with the same layer string, the same straight or curved kind
   * and a thickness within the tolerance; tolerance 1 around 20 cm accepts 19 to 21. The selected
   * index is left out.
   */
  public static List<Integer> similar(
      List<Candidate> candidates, int selectedIndex, double thicknessTolerance) {
    if (thicknessTolerance < 0 || !Double.isFinite(thicknessTolerance)) {
      throw new IllegalArgumentException("Choose a finite similarity tolerance");
    }
    Candidate selected = candidates.get(selectedIndex);
    List<Integer> result = new ArrayList<Integer>();
    for (int index = 0; index < candidates.size(); index++) {
      if (index == selectedIndex) continue;
      Candidate candidate = candidates.get(index);
      if (candidate.layer.equals(selected.layer)
          && (candidate.arcExtent == 0) == (selected.arcExtent == 0)
          && Math.abs(candidate.thickness - selected.thickness) <= thicknessTolerance) {
        result.add(index);
      }
    }
    return Collections.unmodifiableList(result);
  }

  /**
   * True when the two candidates use any face in common, in either position.
   */
  private static boolean sharesFace(Candidate a, Candidate b) {
    return a.firstFace == b.firstFace || a.firstFace == b.secondFace
        || a.secondFace == b.firstFace || a.secondFace == b.secondFace;
  }

  /**
   * True only for two straight collinear candidates whose spans are strictly separated; spans that
   * touch do not count as a gap.
   */
  private static boolean collinearGap(Candidate a, Candidate b) {
    if (a.arcExtent != 0 || b.arcExtent != 0) return false;
    Face first = new Face(a.layer, a.start, a.end, null, Collections.<Integer>emptySet());
    Face second = new Face(b.layer, b.start, b.end, null, Collections.<Integer>emptySet());
    return parallel(first, second) && nearRoundoff(first.offset, second.offset)
        && Math.min(first.hi, second.hi) < Math.max(first.lo, second.lo);
  }

  /**
   * Arcs count as overlapping anything. For straight candidates the second is projected on the
   * first's centreline in length units and clipped to [0, length], and the shared length must
   * exceed roundoff: (0,0)–(100,0) and (90,20)–(200,20) share 10 and overlap.
   */
  private static boolean overlaps(Candidate first, Candidate second) {
    if (first.arcExtent != 0 || second.arcExtent != 0) return true;
    double x = first.end.x - first.start.x, y = first.end.y - first.start.y;
    double length = Math.hypot(x, y);
    double a = ((second.start.x - first.start.x) * x
        + (second.start.y - first.start.y) * y) / length;
    double b = ((second.end.x - first.start.x) * x
        + (second.end.y - first.start.y) * y) / length;
    return Math.min(length, Math.max(a, b))
        > Math.max(0, Math.min(a, b)) + coordinateRoundoff(
            first.start, first.end, second.start, second.end);
  }

  /**
   * Sine of the angle between the unit directions; at most 1e-7 counts as parallel.
   */
  private static boolean parallel(Face a, Face b) {
    return Math.abs(a.ux * b.uy - a.uy * b.ux) <= ANGLE_TOLERANCE;
  }

  /**
   * Inverse of the face frame: turns a position along the direction and a perpendicular offset
   * back into a point; along 50 and offset 10 on direction (1,0) give (50,10).
   */
  private static CadImportDrawing.Point onLine(Face face, double along, double offset) {
    return new CadImportDrawing.Point(
        face.ux * along - face.uy * offset, face.uy * along + face.ux * offset);
  }

  /**
   * True when the face runs from first to second, in either orientation, within coordinate
   * roundoff.
   */
  private static boolean connects(
      Face face, CadImportDrawing.Point first, CadImportDrawing.Point second) {
    double roundoff = coordinateRoundoff(face.start, face.end, first, second);
    return distance(face.start, first) <= roundoff
        && distance(face.end, second) <= roundoff
        || distance(face.start, second) <= roundoff
            && distance(face.end, first) <= roundoff;
  }

  /**
   * Exempts a nearby pair from competition when it is a short detail: its full span is at most
   * twice this candidate's thickness and at most a quarter of this pair's span, and its other face
   * lies on the opposite side of the shared face. Example: a 300 cm wall of thickness 20 and a 30
   * cm pair across its outer face.
   */
  private static boolean shortExteriorDetail(Candidate candidate, Candidate nearby, List<Face> faces) {
    if (candidate.arcExtent != 0 || nearby.arcExtent != 0) return false;
    // Spans are recomputed from the full face pairs, so earlier cuts do not affect the comparison.
    Candidate first = pair(
        faces.get(candidate.firstFace), faces.get(candidate.secondFace), candidate.firstFace,
        candidate.secondFace);
    Candidate second = pair(
        faces.get(nearby.firstFace), faces.get(nearby.secondFace), nearby.firstFace,
        nearby.secondFace);
    if (first == null || second == null) return false;
    double nearbySpan = distance(second.start, second.end);
    if (nearbySpan > 2 * candidate.thickness + coordinateRoundoff(candidate.start, candidate.end)
        || distance(first.start, first.end) < nearbySpan * 4) return false;
    // Picks the face the two pairs share; callers only ask after sharesFace holds.
    int shared = candidate.firstFace != nearby.firstFace && candidate.firstFace != nearby.secondFace
        ? candidate.secondFace : candidate.firstFace;
    Face sharedFace = faces.get(shared);
    Face oppositeA = faces.get(candidate.firstFace == shared ? candidate.secondFace : candidate.firstFace);
    Face oppositeB = faces.get(nearby.firstFace == shared ? nearby.secondFace : nearby.firstFace);
    // Paired faces are parallel and share a frame, so opposite signs of the two offset differences
    // place the two opposite faces on different sides of the shared face.
    return (oppositeA.offset - sharedFace.offset) * (oppositeB.offset - sharedFace.offset) < 0;
  }

  /**
   * Glazing faces count when both their ends lie within half the thickness of the centreline's
   * line; their projections are clipped to the centreline, sorted by start and merged, and the
   * solid pieces between long glazed spans are returned. Example: a 500 cm centreline of thickness
   * 20 with glazing over 200..320 gives pieces 0..200 and 320..500.
   */
  private static List<Candidate> withoutGlazing(Candidate candidate, List<Face> faces) {
    // Arcs, and pairs whose layer string is not wall-hinted or is furniture or dimension, come
    // back unchanged.
    if (candidate.arcExtent != 0 || !positiveLayer(candidate.layer) || negativeLayer(candidate.layer)) {
      return Collections.singletonList(candidate);
    }
    double length = distance(candidate.start, candidate.end);
    double x = (candidate.end.x - candidate.start.x) / length;
    double y = (candidate.end.y - candidate.start.y) / length;
    List<double[]> glazed = new ArrayList<double[]>();
    double allowance = coordinateRoundoff(candidate.start, candidate.end);
    for (Face face : faces) {
      if (face.isCurved() || !face.glazing) continue;
      double a = Math.max(
          Math.abs((face.start.x - candidate.start.x) * y - (face.start.y - candidate.start.y) * x),
          Math.abs((face.end.x - candidate.start.x) * y - (face.end.y - candidate.start.y) * x));
      if (a > candidate.thickness / 2 + allowance) continue;
      double s = (face.start.x - candidate.start.x) * x + (face.start.y - candidate.start.y) * y;
      double e = (face.end.x - candidate.start.x) * x + (face.end.y - candidate.start.y) * y;
      double lo = Math.max(0, Math.min(s, e)), hi = Math.min(length, Math.max(s, e));
      if (hi >= lo) glazed.add(new double[] {lo, hi});
    }
    if (glazed.isEmpty()) return Collections.singletonList(candidate);
    Collections.sort(glazed, new Comparator<double[]>() {
      public int compare(double[] a, double[] b) {
        return Double.compare(a[0], b[0]);
      }
    });
    List<double[]> merged = new ArrayList<double[]>();
    for (double[] span : glazed) {
      if (merged.isEmpty() || span[0] > merged.get(merged.size() - 1)[1] + allowance) {
        merged.add(span.clone());
      } else {
        merged.get(merged.size() - 1)[1] =
            Math.max(merged.get(merged.size() - 1)[1], span[1]);
      }
    }
    List<Candidate> pieces = new ArrayList<Candidate>();
    double cursor = 0;
    boolean foundSolidPiece = false;
    for (double[] span : merged) {
      // Merged glazing spans shorter than twice the thickness (40 cm at thickness 20) do not cut
      // the wall; if no span is long enough, the candidate comes back unchanged.
      if (span[1] - span[0] < 2 * candidate.thickness) continue;
      foundSolidPiece = true;
      // Solid stretches no longer than the allowance are not emitted, so glazing at either end
      // leaves no sliver.
      if (span[0] - cursor > allowance) pieces.add(solidInterval(candidate, cursor / length, span[0] / length));
      cursor = span[1];
    }
    if (!foundSolidPiece) return Collections.singletonList(candidate);
    if (length - cursor > allowance) pieces.add(solidInterval(candidate, cursor / length, 1));
    return pieces;
  }

  /**
   * Builds the piece between two fractions of the centreline. overlapRatio 1 and the added reason
   * mark it as a measured solid piece, and measuredSpan looks for that exact reason text.
   */
  private static Candidate solidInterval(Candidate candidate, double start, double end) {
    List<String> reasons = new ArrayList<String>(candidate.reasons);
    reasons.add("Measured solid interval outside glazing");
    return new Candidate(
        candidate.firstFace, candidate.secondFace, candidate.layer,
        interpolate(candidate.start, candidate.end, start),
        interpolate(candidate.start, candidate.end, end),
        candidate.thickness, 0, 1, false, true, reasons);
  }

  /**
   * Overlap is enough when the ratio is at least 0.75, or, for straight faces, when the shorter
   * face's uncovered length is at most the thickness. Example: shorter face 30, overlap 15 and
   * thickness 20 give ratio 0.5 but only 15 uncovered, so true. Curved pairs below 0.75 fail.
   */
  private static boolean sufficientOverlap(Candidate candidate, List<Face> faces) {
    if (candidate.overlapRatio >= 0.75) return true;
    Face first = faces.get(candidate.firstFace), second = faces.get(candidate.secondFace);
    if (first.isCurved() || second.isCurved()) return false;
    double shorter = Math.min(distance(first.start, first.end), distance(second.start, second.end));
    return shorter - shorter * candidate.overlapRatio
        <= candidate.thickness + coordinateRoundoff(first.start, first.end);
  }

  /**
   * isInterrupted leaves the interrupt flag set, so callers further up can still see it.
   */
  private static void interrupted() throws IOException {
    if (Thread.currentThread().isInterrupted()) throw new IOException("Wall recognition cancelled");
  }

  /**
   * Repeats full passes until nothing merges. Each suggested straight anchor absorbs later
   * suggested straight candidates of equal thickness, both on wall-hinted layers, that lie on its
   * line and overlap or touch its span. The absorbed entry stays in the list, unsuggested, with a
   * reason naming the anchor's index, so no positions shift.
   */
  private static void coalesceContinuous(List<Candidate> result) {
    boolean changed;
    do {
      changed = false;
      for (int i = 0; i < result.size(); i++) {
        if (!result.get(i).suggested) continue;
        Candidate anchor = result.get(i);
        if (anchor.arcExtent != 0) continue;
        for (int j = i + 1; j < result.size(); j++) {
          Candidate other = result.get(j);
          if (!other.suggested || other.arcExtent != 0 || !positiveLayer(anchor.layer)
              || !positiveLayer(other.layer)) continue;
          // The allowance is only coordinate roundoff, so thickness and line must agree almost
          // exactly.
          double allowance = coordinateRoundoff(anchor.start, anchor.end, other.start, other.end);
          if (Math.abs(anchor.thickness - other.thickness) > allowance) continue;
          Face face = new Face(anchor.layer, anchor.start, anchor.end, null, Collections.<Integer>emptySet());
          if (Math.abs(-face.uy * other.start.x + face.ux * other.start.y - face.offset) > allowance
              || Math.abs(-face.uy * other.end.x + face.ux * other.end.y - face.offset) > allowance) continue;
          double otherStart = face.ux * other.start.x + face.uy * other.start.y;
          double otherEnd = face.ux * other.end.x + face.uy * other.end.y;
          double otherLo = Math.min(otherStart, otherEnd);
          double otherHi = Math.max(otherStart, otherEnd);
          // Spans are compared in the anchor's frame; anchor 0..200 and other 200..350 touch and
          // merge into 0..350.
          if (Math.max(face.lo, otherLo) > Math.min(face.hi, otherHi) + allowance) continue;
          List<String> reasons = new ArrayList<String>(anchor.reasons);
          for (String reason : other.reasons) if (!reasons.contains(reason)) reasons.add(reason);
          reasons.add("Continuous measured interval includes source faces=" + other.firstFace + "," + other.secondFace);
          anchor = new Candidate(
              anchor.firstFace, anchor.secondFace, anchor.layer,
              onLine(face, Math.min(face.lo, otherLo), face.offset),
              onLine(face, Math.max(face.hi, otherHi), face.offset),
              anchor.thickness, 0, Math.min(anchor.overlapRatio, other.overlapRatio),
              true, false, reasons);
          // The anchor is written back at once, and later iterations extend from the grown
          // interval.
          result.set(i, anchor);
          result.set(j, new Candidate(
              other.firstFace, other.secondFace, other.layer, other.start, other.end,
              other.thickness, 0, other.overlapRatio, false, false,
              Collections.singletonList("Included in continuous measured candidate=" + i)));
          changed = true;
        }
      }
    } while (changed);
  }

  /**
   * A single pass that joins suggested straight candidates on the same layer across a hairline
   * gap. Both must have the same thickness, be at least four times the thickness long and lie on
   * one line, with a gap above roundoff and at most 1% of the thickness; thickness 20 allows gaps
   * up to 0.2 cm between walls of 80 cm or more.
   */
  private static void healMicroBreaks(List<Candidate> result, List<Face> faces) {
    for (int i = 0; i < result.size(); i++) {
      if (!result.get(i).suggested || result.get(i).arcExtent != 0) continue;
      Candidate anchor = result.get(i);
      for (int j = i + 1; j < result.size(); j++) {
        Candidate other = result.get(j);
        if (!other.suggested || other.arcExtent != 0 || !anchor.layer.equals(other.layer)) continue;
        double allowance = coordinateRoundoff(anchor.start, anchor.end, other.start, other.end);
        if (Math.abs(anchor.thickness - other.thickness) > allowance
            || Math.min(distance(anchor.start, anchor.end), distance(other.start, other.end))
                < anchor.thickness * 4) continue;
        Face face = new Face(anchor.layer, anchor.start, anchor.end, null, Collections.<Integer>emptySet());
        double otherLo = Math.min(
            face.ux * other.start.x + face.uy * other.start.y, face.ux * other.end.x + face.uy * other.end.y);
        double otherHi = Math.max(
            face.ux * other.start.x + face.uy * other.start.y, face.ux * other.end.x + face.uy * other.end.y);
        if (Math.abs(-face.uy * other.start.x + face.ux * other.start.y - face.offset) > allowance
            || Math.abs(-face.uy * other.end.x + face.ux * other.end.y - face.offset) > allowance) continue;
        // A positive gap means separated spans; overlaps and touches are left to
        // coalesceContinuous.
        double gap = Math.max(face.lo, otherLo) - Math.min(face.hi, otherHi);
        if (gap <= allowance || gap > anchor.thickness * 0.01) continue;
        // A gap next to a glazing or door face may be an opening, so it is left unjoined.
        CadImportDrawing.Point gapStart = onLine(face, Math.min(face.hi, otherHi), face.offset);
        CadImportDrawing.Point gapEnd = onLine(face, Math.max(face.lo, otherLo), face.offset);
        boolean spans = false;
        for (Face opening : faces) {
          if (!opening.glazing && !opening.door) continue;
          if (pointSegment(opening.start, gapStart, gapEnd) <= anchor.thickness / 2 + allowance
              || pointSegment(opening.end, gapStart, gapEnd) <= anchor.thickness / 2 + allowance) {
            spans = true;
            break;
          }
        }
        if (spans) continue;
        // Unlike coalesceContinuous, reasons are concatenated without removing repeats, and the
        // gap size is recorded.
        List<String> reasons = new ArrayList<String>(anchor.reasons);
        reasons.addAll(other.reasons);
        reasons.add("Microscopic break joined between measured source faces="
            + anchor.firstFace + "," + anchor.secondFace + " and " + other.firstFace + ","
            + other.secondFace + "; gap_cm=" + gap);
        anchor = new Candidate(
            anchor.firstFace, anchor.secondFace, anchor.layer,
            onLine(face, Math.min(face.lo, otherLo), face.offset),
            onLine(face, Math.max(face.hi, otherHi), face.offset),
            anchor.thickness, 0, Math.min(anchor.overlapRatio, other.overlapRatio),
            true, false, reasons);
        result.set(i, anchor);
        result.set(j, new Candidate(
            other.firstFace, other.secondFace, other.layer, other.start, other.end,
            other.thickness, other.arcExtent, other.overlapRatio, false, false,
            Collections.singletonList("Included in measured microscopic-break continuation at candidate=" + i)));
      }
    }
  }

  /**
   * Each in-scope hatch on a wall-hinted, non-furniture layer has its boundary loops run through
   * recognize as closed paths, with no layer scope or exclusions. The derived faces are appended
   * to faces with the hatch index as their source. Suggested derived candidates whose centreline
   * lies inside the hatch are then added wherever no existing suggested candidate covers them.
   */
  private static void supplementHatchBoundaries(
      CadImportDrawing drawing, double scale, Set<String> layerScope, List<Face> faces,
      List<Candidate> result, List<String> diagnostics) throws IOException {
    int supplemented = 0;
    for (int hatchIndex = 0; hatchIndex < drawing.hatches.size(); hatchIndex++) {
      interrupted();
      CadHatch hatch = drawing.hatches.get(hatchIndex);
      if (layerScope != null && !layerScope.contains(hatch.layer)
          || !positiveLayer(hatch.layer) || negativeLayer(hatch.layer)) continue;
      // Loop coordinates stay in source units; the nested recognize applies the same scale.
      List<CadImportDrawing.Path> loops = new ArrayList<CadImportDrawing.Path>();
      for (double[][] loop : hatch.loops()) {
        List<CadImportDrawing.Point> points = new ArrayList<CadImportDrawing.Point>();
        for (double[] point : loop) points.add(new CadImportDrawing.Point(point[0], point[1]));
        loops.add(new CadImportDrawing.Path(hatch.layer, points, true));
      }
      Result derived = recognize(
          new CadImportDrawing("hatch-boundary", 0, loops, Collections.emptyList(),
              Collections.emptyList()), scale, null, Collections.<Integer>emptySet());
      // Derived candidates index the derived face list, so their face indexes are shifted by the
      // current size of faces; if the new faces would pass MAX_FACES, this hatch and all later
      // ones are skipped.
      int sourceOffset = faces.size();
      if (sourceOffset + derived.faces.size() > MAX_FACES) {
        diagnostics.add("Hatch boundary face budget reached; remaining hatches retained as reference");
        break;
      }
      for (Face face : derived.faces) faces.add(new Face(
          face.layer, face.start, face.end, face.arc, Collections.<Integer>emptySet(),
          Collections.singleton(hatchIndex)));
      // Containment is tested at 10%, 50% and 90% of the centreline, each sample divided by the
      // scale before the hatch shape is tested.
      Shape outer = hatch.shape();
      for (Candidate candidate : derived.candidates) {
        if (!candidate.suggested) continue;
        boolean inside = true;
        for (double fraction : new double[] {0.1, 0.5, 0.9}) {
          CadImportDrawing.Point sample = interpolate(candidate.start, candidate.end, fraction);
          if (!outer.contains(sample.x / scale, sample.y / scale)) { inside = false; break; }
        }
        if (!inside) continue;
        List<String> reasons = new ArrayList<String>(candidate.reasons);
        reasons.add("Measured wall hatch boundary index=" + hatchIndex
            + "; pattern strokes excluded");
        // Glazing is cut out against all faces, including those just appended, and each piece is
        // then reduced by subtracting every existing suggested candidate in turn.
        for (Candidate independent : withoutGlazing(new Candidate(
            candidate.firstFace + sourceOffset, candidate.secondFace + sourceOffset,
            candidate.layer, candidate.start, candidate.end, candidate.thickness,
            candidate.arcExtent, candidate.overlapRatio, true, false, reasons), faces)) {
          List<Candidate> segments = new ArrayList<Candidate>();
          segments.add(independent);
          for (Candidate existing : result) {
            if (!existing.suggested) continue;
            List<Candidate> uncovered = new ArrayList<Candidate>();
            for (Candidate segment : segments) uncovered.addAll(uncoveredInterval(segment, existing));
            segments = uncovered;
            if (segments.isEmpty()) break;
          }
          for (Candidate segment : segments) {
            // At the budget the method returns at once with a diagnostic, leaving later hatches
            // unprocessed.
            if (result.size() >= MAX_CANDIDATES) {
              diagnostics.add("Hatch candidate budget reached; remaining geometry retained as reference");
              return;
            }
            result.add(new Candidate(
                segment.firstFace, segment.secondFace, segment.layer, segment.start,
                segment.end, segment.thickness, segment.arcExtent, segment.overlapRatio,
                true, false, segment.reasons));
            supplemented++;
          }
        }
      }
    }
    if (supplemented > 0) diagnostics.add("Additional measured wall-hatch intervals=" + supplemented);
  }

  /**
   * Returns source unchanged when either candidate is an arc, the thicknesses differ, existing
   * lies off source's line, or the shared length is within the allowance. Otherwise it returns up
   * to two solid pieces before and after existing, or none when fully covered: source 0..300 and
   * existing 100..200 give 0..100 and 200..300.
   */
  private static List<Candidate> uncoveredInterval(Candidate source, Candidate existing) {
    if (source.arcExtent != 0 || existing.arcExtent != 0) return Collections.singletonList(source);
    double length = distance(source.start, source.end);
    double x = (source.end.x - source.start.x) / length;
    double y = (source.end.y - source.start.y) / length;
    double allowance = coordinateRoundoff(source.start, source.end, existing.start, existing.end);
    if (Math.abs(source.thickness - existing.thickness) > allowance) {
      return Collections.singletonList(source);
    }
    if (Math.abs((existing.start.x - source.start.x) * y - (existing.start.y - source.start.y) * x) > allowance
        || Math.abs((existing.end.x - source.start.x) * y - (existing.end.y - source.start.y) * x) > allowance) {
      return Collections.singletonList(source);
    }
    double a = (existing.start.x - source.start.x) * x + (existing.start.y - source.start.y) * y;
    double b = (existing.end.x - source.start.x) * x + (existing.end.y - source.start.y) * y;
    double first = Math.max(0, Math.min(a, b)), second = Math.min(length, Math.max(a, b));
    if (second <= first + allowance) return Collections.singletonList(source);
    List<Candidate> result = new ArrayList<Candidate>();
    if (first > allowance) result.add(solidInterval(source, 0, first / length));
    if (length - second > allowance) result.add(solidInterval(source, second / length, 1));
    return result;
  }

  /**
   * Glazing-cut pieces are measured by their own length; every other candidate uses the full span
   * of its face pair, or its own length when the faces no longer pair.
   */
  private static double measuredSpan(Candidate candidate, List<Face> faces) {
    if (candidate.reasons.contains("Measured solid interval outside glazing")) {
      return distance(candidate.start, candidate.end);
    }
    Candidate paired = pair(faces.get(candidate.firstFace), faces.get(candidate.secondFace),
        candidate.firstFace, candidate.secondFace);
    return paired == null ? distance(candidate.start, candidate.end)
        : distance(paired.start, paired.end);
  }

  /** Moves the ends of straight candidates touching the same source faces to their line intersection. */
  public static List<Candidate> alignJunctions(List<Candidate> candidates, List<Face> faces) {
    // Pairs are visited in index order and each adjustment is written back at once, so later pairs
    // see ends that earlier pairs already moved.
    List<Candidate> result = new ArrayList<Candidate>(candidates);
    for (int i = 0; i < result.size(); i++) {
      for (int j = i + 1; j < result.size(); j++) {
        Candidate a = result.get(i), b = result.get(j);
        if (a.arcExtent != 0 || b.arcExtent != 0 || !touchesSources(a, b, faces)) continue;
        double allowance = junctionAllowance(a, b);
        // Both centrelines may be extended by the allowance; only an endpoint within the allowance
        // of the crossing is moved.
        CadImportDrawing.Point joint = intersection(a.start, a.end, b.start, b.end, allowance);
        if (joint == null) continue;
        result.set(i, adjustEndpoint(a, joint, allowance));
        result.set(j, adjustEndpoint(b, joint, allowance));
      }
    }
    return result;
  }

  /**
   * Mean thickness divided by the sine of the crossing angle: perpendicular walls of 20 and 10
   * give 15, and the same walls at 30° give 30. The sine is floored at 1e-7, so near-parallel
   * pairs get a huge allowance, but intersection rejects them.
   */
  private static double junctionAllowance(Candidate a, Candidate b) {
    double ax = a.end.x - a.start.x, ay = a.end.y - a.start.y;
    double bx = b.end.x - b.start.x, by = b.end.y - b.start.y;
    double sin = Math.abs(ax * by - ay * bx) / (Math.hypot(ax, ay) * Math.hypot(bx, by));
    return (a.thickness + b.thickness) / 2 / Math.max(ANGLE_TOLERANCE, sin);
  }

  /**
   * Source faces touch when an endpoint of one lies on the other segment within roundoff or 1% of
   * the thinner thickness, whichever is larger; any of the four face combinations is enough.
   */
  private static boolean touchesSources(Candidate a, Candidate b, List<Face> faces) {
    for (int left : new int[] {a.firstFace, a.secondFace}) {
      for (int right : new int[] {b.firstFace, b.secondFace}) {
        Face x = faces.get(left), y = faces.get(right);
        double allowance = Math.max(
            coordinateRoundoff(x.start, x.end, y.start, y.end),
            Math.min(a.thickness, b.thickness) * 0.01);
        if (pointSegment(x.start, y.start, y.end) <= allowance
            || pointSegment(x.end, y.start, y.end) <= allowance
            || pointSegment(y.start, x.start, x.end) <= allowance
            || pointSegment(y.end, x.start, x.end) <= allowance) return true;
      }
    }
    return false;
  }

  /**
   * Moves the nearer end to the joint (the start on a tie), but only if that end lies within the
   * allowance.
   */
  private static Candidate adjustEndpoint(Candidate candidate, CadImportDrawing.Point joint, double allowance) {
    double startDistance = distance(candidate.start, joint);
    double endDistance = distance(candidate.end, joint);
    if (Math.min(startDistance, endDistance) > allowance) return candidate;
    List<String> reasons = new ArrayList<String>(candidate.reasons);
    reasons.add("Source-supported junction alignment; review preview");
    return new Candidate(candidate.firstFace, candidate.secondFace, candidate.layer,
        startDistance <= endDistance ? joint : candidate.start,
        startDistance <= endDistance ? candidate.end : joint,
        candidate.thickness, 0, candidate.overlapRatio, candidate.suggested,
        candidate.ambiguous, reasons);
  }

  /** Intersection of two segments each extended by allowance at both ends; null if parallel or out of reach. */
  public static CadImportDrawing.Point intersection(
      CadImportDrawing.Point a, CadImportDrawing.Point b, CadImportDrawing.Point c,
      CadImportDrawing.Point d, double allowance) {
    // t is the parameter along a–b and u along c–d. Example: a(0,0), b(100,0), c(110,−50),
    // d(110,50) give t 1.1 and u 0.5; with allowance 15 the limit on t is 1.15, so (110,0) is
    // returned.
    double adx = b.x - a.x, ady = b.y - a.y, cdx = d.x - c.x, cdy = d.y - c.y;
    double cross = adx * cdy - ady * cdx, aLength = Math.hypot(adx, ady), cLength = Math.hypot(cdx, cdy);
    // Zero-length segments and lines whose crossing sine is at most 1e-7 give no intersection.
    if (aLength == 0 || cLength == 0 || Math.abs(cross) <= ANGLE_TOLERANCE * aLength * cLength) return null;
    double t = ((c.x - a.x) * cdy - (c.y - a.y) * cdx) / cross;
    double u = ((c.x - a.x) * ady - (c.y - a.y) * adx) / cross;
    // The allowance is turned into parameter units for each segment, so both can extend by the
    // same distance.
    if (t < -allowance / aLength || t > 1 + allowance / aLength
        || u < -allowance / cLength || u > 1 + allowance / cLength) return null;
    return interpolate(a, b, t);
  }

  /**
   * Distance from a point to the nearest point of the segment, the projection clamped to its ends;
   * a zero-length segment measures to its start.
   */
  public static double pointSegment(
      CadImportDrawing.Point point, CadImportDrawing.Point start, CadImportDrawing.Point end) {
    double dx = end.x - start.x, dy = end.y - start.y, length = dx * dx + dy * dy;
    double fraction = length == 0 ? 0
        : Math.max(0, Math.min(1,
            ((point.x - start.x) * dx + (point.y - start.y) * dy) / length));
    return distance(point, interpolate(start, end, fraction));
  }

  private static CadImportDrawing.Point interpolate(
      CadImportDrawing.Point a, CadImportDrawing.Point b, double fraction) {
    return new CadImportDrawing.Point(
        a.x + (b.x - a.x) * fraction, a.y + (b.y - a.y) * fraction);
  }

  /**
   * Classification depends only on the name, so a value computed twice for the same name is
   * identical.
   */
  private static LayerKind layerKind(String layer) {
    LayerKind kind = LAYER_KINDS.get(layer);
    if (kind == null) {
      kind = new LayerKind(layer);
      LAYER_KINDS.put(layer, kind);
    }
    return kind;
  }

  /**
   * Wall hint: the normalised name contains a wall or structure word.
   */
  private static boolean positiveLayer(String value) {
    return layerKind(value).positive;
  }

  private static boolean negativeLayer(String value) {
    return layerKind(value).negative;
  }

  /** Furniture and dimension words match as substrings, the other negative words only as whole tokens. */
  private static boolean negativeWords(String layer) {
    // Substring matches catch compound names, such as "furniture_2" or "cotas".
    if (layer.contains("furniture") || layer.contains("movel") || layer.contains("moveis")
        || layer.contains("mobili") || layer.contains("cota") || layer.contains("dimens")) {
      return true;
    }
    // Token matches need a whole word: "a-door-01" splits into "a", "door" and "01" and matches,
    // while "doorframe" does not.
    for (String token : TOKEN_BREAK.split(layer)) {
      if (Arrays.asList("door", "doors", "window", "windows", "glaz", "glazing",
          "porta", "portas", "janela", "janelas", "road", "roads", "rua", "terrain",
          "topography", "topografia", "contour", "text", "texto", "annotation", "anno",
          "hatch", "hachura").contains(token)) return true;
    }
    return false;
  }

  /** Classification of a layer name, computed on its accent-free lower-case form. */
  private static final class LayerKind {
    final boolean positive, negative, glazing, door;

    LayerKind(String layer) {
      // Example: "Construção" decomposes, loses its marks and becomes "construcao", which contains
      // "construc" and is wall-hinted. A name can be both positive and negative, and callers check
      // both flags.
      String name = COMBINING_MARKS.matcher(Normalizer.normalize(layer, Normalizer.Form.NFD))
          .replaceAll("").toLowerCase(Locale.ROOT);
      positive = name.contains("wall") || name.contains("parede") || name.contains("alvenaria")
          || name.contains("structure") || name.contains("construc");
      negative = negativeWords(name);
      glazing = name.contains("glaz") || name.contains("window") || name.contains("janela");
      // Door detection is a plain substring match, so "doorframe" is a door here although it is
      // not a negative token.
      door = DOOR_WORDS.matcher(name).matches();
    }
  }

  /**
   * Coordinates that overflow to infinity, or are NaN, raise an IOException instead of producing
   * unusable faces.
   */
  private static CadImportDrawing.Point scale(CadImportDrawing.Point point, double scale)
      throws IOException {
    double x = point.x * scale, y = point.y * scale;
    if (!Double.isFinite(x) || !Double.isFinite(y)) throw new IOException("CAD scale overflow");
    return new CadImportDrawing.Point(x, y);
  }

  private static double distance(CadImportDrawing.Point first, CadImportDrawing.Point second) {
    return Math.hypot(first.x - second.x, first.y - second.y);
  }

  /**
   * Java's % keeps the sign of the dividend, so adding 2π and taking the modulo again maps −π/2 to
   * 3π/2; results lie in [0, 2π).
   */
  private static double normalize(double angle) {
    return (angle % TWO_PI + TWO_PI) % TWO_PI;
  }

  /**
   * 32 units in the last place of the largest absolute coordinate; at about 1000 cm that is 2^-38,
   * roughly 3.6e-12 cm, so it absorbs only floating-point noise.
   */
  private static double coordinateRoundoff(CadImportDrawing.Point... points) {
    double magnitude = 0;
    for (CadImportDrawing.Point point : points) {
      magnitude = Math.max(magnitude, Math.max(Math.abs(point.x), Math.abs(point.y)));
    }
    return 32 * Math.ulp(magnitude);
  }

  /** Duplicate lines may differ only by floating-point transformation roundoff. */
  private static double roundoff(double first, double second) {
    // The same 32-ulp rule applied to two scalars, such as offsets, radii or thicknesses.
    return 32 * Math.ulp(Math.max(Math.abs(first), Math.abs(second)));
  }

  /**
   * Two zeros compare equal, since the tolerance is then 32 times the smallest positive double.
   */
  private static boolean nearRoundoff(double first, double second) {
    return Math.abs(first - second) <= roundoff(first, second);
  }
}

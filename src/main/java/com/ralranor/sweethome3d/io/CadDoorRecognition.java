/*
 * Recognizes door symbols in an imported CAD drawing. Contiguous arc pieces with the same center
 * and radius are joined into a swing of at least 75°, then a straight leaf edge lying radially
 * from the swing center is matched to it, and a pair of jamb edges around the opening is searched
 * for. recognize delegates to recognizeBounded, which makes three passes over the selected
 * non-spline paths: it indexes straight edges by endpoint x, buckets arc pieces by layer and
 * source parent, and then builds candidates. Every comparison calls Index.step on one shared
 * counter, including those in joinedSwing and findGap. Exceeding MAX_WORK throws WorkLimit, which
 * recognize turns into an empty, incomplete Result.
 */
package com.ralranor.sweethome3d.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/** Bounded door inference from imported CAD symbols.
 *
 * A door is a swing arc close to a quarter turn with a radial leaf at its center.
 * When two jamb-like edges are found around the swing, the opening between
 * them is measured. Heights and materials are never inferred.
 */
public final class CadDoorRecognition {
    /**
     * Budget for Index.step calls in one run. The counter is shared by all three passes and by
     * findGap, so a drawing with many edges can exhaust it and produce an empty result.
     */
    private static final int MAX_WORK = 2000000;
    /**
     * One recognized door: the joined swing, its leaf, the closed-tip point and, when findGap
     * succeeds, the measured opening. pathIndex and edgeIndex point at the arc piece the swing was
     * grown from.
     */
    public static final class Candidate {
        public final int pathIndex;
        public final int edgeIndex;
        public final int leafPathIndex;
        public final String sourceId;
        public final String blockPath;
        public final String layer;
        /**
         * Joined arc with non-negative sweep; its start is the start of the first piece after
         * SwingPiece normalization.
         */
        public final CadImportDrawing.Arc swing;
        public final CadImportDrawing.Point leafHinge;
        public final CadImportDrawing.Point leafTip;
        /**
         * Arc end opposite the drawn leaf tip, found by picking whichever of point(0) and point(1)
         * is farther from the tip.
         */
        public final CadImportDrawing.Point closedTip;
        // Null when the swing is valid but its host opening is not recognized.
        public final CadImportDrawing.Point openingStart;
        public final CadImportDrawing.Point openingEnd;
        /**
         * Mean length of the two jamb edges, or 0 when no gap was found.
         */
        public final double depth;
        /**
         * True exactly when findGap returned a gap; the opening points are non-null only then.
         */
        public final boolean supported;
        public final List<String> reasons;
        /**
         * Swing paths, the leaf path and residual contours accepted as part of the symbol.
         */
        public final Set<Integer> symbolPaths;
        // Source contours forming the joined swing arc.
        public final Set<Integer> swingPaths;
        /**
         * Copies both path sets into insertion-ordered unmodifiable sets; an empty sourceId falls
         * back to the path index, so path 7 becomes "path-7".
         */
        Candidate(int pathIndex, int edgeIndex, Edge leaf, CadImportDrawing.Path path,
                CadImportDrawing.Arc swing, CadImportDrawing.Point hinge,
                CadImportDrawing.Point leafTip, CadImportDrawing.Point closedTip, Gap gap,
                Set<Integer> symbolPaths, Set<Integer> swingPaths, String reason) {
            this.pathIndex = pathIndex;
            this.edgeIndex = edgeIndex;
            this.leafPathIndex = leaf.path;
            // A door symbol may span several source contours.
            this.symbolPaths = Collections.unmodifiableSet(new LinkedHashSet<>(symbolPaths));
            this.swingPaths = Collections.unmodifiableSet(new LinkedHashSet<>(swingPaths));
            this.sourceId = path.sourceId.isEmpty() ? "path-" + pathIndex : path.sourceId;
            this.blockPath = path.blockPath;
            this.layer = path.layer;
            this.swing = swing;
            this.leafHinge = hinge;
            this.leafTip = leafTip;
            this.closedTip = closedTip;
            this.openingStart = gap == null ? null : gap.a;
            this.openingEnd = gap == null ? null : gap.b;
            this.depth = gap == null ? 0 : gap.depth;
            this.supported = gap != null;
            this.reasons = Collections.singletonList(reason);
        }
        /**
         * Distance between the jamb midpoints; NaN when unsupported, so callers must check
         * supported before using it as a size.
         */
        public double openingWidth() {
            return this.supported
                    ? CadDoorRecognition.distance(this.openingStart, this.openingEnd)
                    : Double.NaN;
        }
        /**
         * The swing radius, which the leaf length must match to within 0.78 to 1.15 of itself.
         */
        public double symbolWidth() {
            return this.swing.radius;
        }
    }

    /**
     * Outcome of one run: the candidates, one diagnostic line, and whether the run finished within
     * budget.
     */
    public static final class Result {
        public final List<Candidate> candidates;
        public final List<String> diagnostics;
        public final boolean complete;
        Result(List<Candidate> candidates, int work) {
            // recognize passes -1 after the budget is hit; that yields complete false, no
            // candidates, and a diagnostic asking for fewer layers.
            this.complete = work >= 0;
            this.candidates = Collections.unmodifiableList(candidates);
            this.diagnostics = Collections.singletonList(this.complete
                    ? "Door inference: " + candidates.size() + " swing/leaf candidates; "
                    + work + " bounded geometric comparisons; no heights/materials inferred"
                    : "Door inference reached geometric work budget; partial candidates discarded; all source contours remain reference. Select fewer layers for door review.");
        }
    }

    /**
     * Straight segment of a path; length is computed once here and reused by every size and
     * direction test.
     */
    private static final class Edge {
        final int path;
        final int index;
        final CadImportDrawing.Point a;
        final CadImportDrawing.Point b;
        final double length;
        Edge(int path, int index, CadImportDrawing.Point a, CadImportDrawing.Point b) {
            this.path = path;
            this.index = index;
            this.a = a;
            this.b = b;
            this.length = CadDoorRecognition.distance(a, b);
        }

        CadImportDrawing.Point middle() {
            return new CadImportDrawing.Point((a.x + b.x) / 2.0, (a.y + b.y) / 2.0);
        }
    }

    /**
     * Jamb pair found by findGap: a is the hinge-side jamb midpoint and b the opening-side one.
     */
    private static final class Gap {
        final CadImportDrawing.Point a;
        final CadImportDrawing.Point b;
        final double depth;

        Gap(CadImportDrawing.Point a, CadImportDrawing.Point b, double depth) {
            this.a = a;
            this.b = b;
            this.depth = depth;
        }
    }

    /**
     * Joined swing arc plus the paths whose pieces were merged into it.
     */
    private static final class Swing {
        final CadImportDrawing.Arc arc;
        final Set<Integer> paths;

        Swing(CadImportDrawing.Arc arc, Set<Integer> paths) {
            this.arc = arc;
            this.paths = paths;
        }
    }

    /**
     * One arc edge of a path, stored with non-negative sweep so point(0) is always the end the
     * join search looks up.
     */
    private static final class SwingPiece {
        final int path;
        final int edge;
        final CadImportDrawing.Arc arc;

        SwingPiece(int path, int edge, CadImportDrawing.Arc arc) {
            this.path = path;
            this.edge = edge;
            // Flips a negative sweep over the same angles: start 1.0 with sweep -0.5 becomes start
            // 0.5 with sweep 0.5.
            this.arc = arc.sweep < 0
                    ? new CadImportDrawing.Arc(arc.center, arc.radius, arc.start + arc.sweep, -arc.sweep)
                    : arc;
        }
    }

    /** Joins contiguous arc pieces sharing center and radius until the sweep reaches 75°.
     * Returns null when no single piece continues the arc. */
    private static Swing joinedSwing(SwingPiece first,
                                     TreeMap<Double, List<SwingPiece>> byStartX,
                                     Index index) throws IOException {
        // Only the sweep grows; center, radius and start stay those of the first piece.
        CadImportDrawing.Arc arc = first.arc;
        // Keeps a piece from being joined a second time.
        Set<SwingPiece> used = new HashSet<SwingPiece>();
        used.add(first);
        Set<Integer> paths = new LinkedHashSet<Integer>();
        paths.add(first.path);
        // A first piece already at 75° or more is returned unchanged without any neighbor search.
        while (arc.sweep < 1.3089969389957472) {
            CadImportDrawing.Point end = arc.point(1.0);
            // Tolerance scales with size: a radius of 900 allows a mismatch of 0.009 in center,
            // radius and endpoint.
            double tolerance = arc.radius * 0.00001;
            SwingPiece next = null;
            // Only pieces whose start x lies within tolerance of the current end x are examined.
            for (List<SwingPiece> bucket : byStartX.subMap(
                    Double.valueOf(end.x - tolerance), true,
                    Double.valueOf(end.x + tolerance), true).values()) {
                for (SwingPiece candidate : bucket) {
                    index.step();
                    // Rejects pieces already used, with another center or radius, not starting at
                    // the current end, or that would push the total sweep past 105°.
                    if (used.contains(candidate)
                            || distance(candidate.arc.center, arc.center) > tolerance
                            || Math.abs(candidate.arc.radius - arc.radius) > tolerance
                            || distance(candidate.arc.point(0), end) > tolerance
                            || arc.sweep + candidate.arc.sweep > 1.832595714594046) {
                        continue;
                    }
                    // Two possible continuations make the join ambiguous, so no swing is reported
                    // for this start piece.
                    if (next != null) return null;
                    next = candidate;
                }
            }
            if (next == null) return null;
            used.add(next);
            paths.add(Integer.valueOf(next.path));
            // Two 45° pieces give 90°, which passes the 75° test and ends the loop.
            arc = new CadImportDrawing.Arc(arc.center, arc.radius, arc.start,
                    arc.sweep + next.arc.sweep);
        }
        return new Swing(arc, paths);
    }

    /**
     * Subclass of IOException so it passes through the same throws clauses; recognize catches only
     * this type, so cancellation still propagates.
     */
    private static final class WorkLimit extends IOException {
        private static final long serialVersionUID = 1L;
    }

    private CadDoorRecognition() {
    }

    /**
     * Straight edges keyed by the exact x of each endpoint, so every edge is listed twice; it also
     * holds the work counter for the whole run.
     */
    private static final class Index {
        final TreeMap<Double, List<Edge>> endpoints = new TreeMap<Double, List<Edge>>();
        int work;

        void add(Edge edge) {
            for (CadImportDrawing.Point p : Arrays.asList(edge.a, edge.b)) {
                List<Edge> bucket = this.endpoints.get(Double.valueOf(p.x));
                if (bucket == null) {
                    bucket = new ArrayList<Edge>();
                    this.endpoints.put(Double.valueOf(p.x), bucket);
                }
                bucket.add(edge);
            }
        }

        /**
         * Interruption is checked first and surfaces as a plain IOException, which recognize does
         * not swallow.
         */
        void step() throws IOException {
            if (Thread.currentThread().isInterrupted()) throw new IOException("CAD import cancelled");
            if (++this.work > MAX_WORK) throw new WorkLimit();
        }

        /**
         * Narrows by x range, then keeps edges with either endpoint within radius; the set drops
         * the second listing of an edge and keeps first-found order.
         */
        List<Edge> near(CadImportDrawing.Point p, double radius) throws IOException {
            Set<Edge> found = new LinkedHashSet<Edge>();
            for (List<Edge> bucket : this.endpoints.subMap(
                    Double.valueOf(p.x - radius), true,
                    Double.valueOf(p.x + radius), true).values()) {
                for (Edge edge : bucket) {
                    step();
                    if (distance(p, edge.a) <= radius || distance(p, edge.b) <= radius) found.add(edge);
                }
            }
            return new ArrayList<Edge>(found);
        }
    }

    /**
     * First pass: index every straight edge of the selected non-spline paths as a possible leaf,
     * jamb or wall.
     */
    private static Result recognizeBounded(CadImportDrawing drawing, Set<String> selectedLayers) throws IOException {
        Index jambs = new Index();
        for (int p = 0; p < drawing.paths.size(); p++) {
            CadImportDrawing.Path path = drawing.paths.get(p);
            // A null selectedLayers selects every layer.
            if (selectedLayers != null && !selectedLayers.contains(path.layer)) continue;
            if (path.spline != null) continue;
            for (int e = 0; e < path.edgeCount(); e++) {
                jambs.step();
                // A nonzero bulge marks an arc edge, which is never indexed as a straight edge.
                if (path.bulges.get(e).doubleValue() != 0) continue;
                Edge edge = new Edge(p, e,
                        path.points.get(e),
                        path.points.get((e + 1) % path.points.size()));
                // Zero-length edges have no direction, so they are left out of the index.
                if (edge.length > 0) jambs.add(edge);
            }
        }

        // Second pass: arc pieces are grouped per layer and source parent, so joins only happen
        // inside one group.
        Map<String, TreeMap<Double, List<SwingPiece>>> arcBuckets =
                new HashMap<String, TreeMap<Double, List<SwingPiece>>>();
        Map<Long, SwingPiece> symbolEdges = new HashMap<Long, SwingPiece>();
        for (int p = 0; p < drawing.paths.size(); p++) {
            CadImportDrawing.Path path = drawing.paths.get(p);
            if (selectedLayers != null && !selectedLayers.contains(path.layer)) continue;
            if (path.spline != null) continue;
            // Prefixing the layer length keeps keys distinct: layer "a" with parent "b/" gives
            // "1:ab/", while layer "ab" with no parent gives "2:ab".
            String key = path.layer.length() + ":" + path.layer + parent(path.sourceId);
            TreeMap<Double, List<SwingPiece>> buckets = arcBuckets.get(key);
            if (buckets == null) {
                buckets = new TreeMap<Double, List<SwingPiece>>();
                arcBuckets.put(key, buckets);
            }
            for (int e = 0; e < path.edgeCount(); e++) {
                jambs.step();
                CadImportDrawing.Arc arc = path.arc(e);
                // Arcs sweeping more than 105° can't be part of a door swing.
                if (arc != null && !(Math.abs(arc.sweep) > 1.832595714594046)) {
                    SwingPiece piece = new SwingPiece(p, e, arc);
                    // Packs the path index into the high 32 bits and the edge index into the low
                    // bits: path 3, edge 5 gives (3 << 32) | 5.
                    symbolEdges.put(Long.valueOf(((long) p << 32) | e), piece);
                    // Bucket pieces by the x of their start point for the join search.
                    double originX = piece.arc.point(0).x;
                    List<SwingPiece> bucket = buckets.get(Double.valueOf(originX));
                    if (bucket == null) {
                        bucket = new ArrayList<SwingPiece>();
                        buckets.put(Double.valueOf(originX), bucket);
                    }
                    bucket.add(piece);
                }
            }
        }

        // Third pass: each stored arc piece, in path and edge order, is tried as the start of a
        // swing.
        List<Candidate> rawCandidates = new ArrayList<Candidate>();
        TreeMap<Double, List<Candidate>> duplicateBuckets =
                new TreeMap<Double, List<Candidate>>();
        for (int p = 0; p < drawing.paths.size(); p++) {
            CadImportDrawing.Path path = drawing.paths.get(p);
            if (selectedLayers != null && !selectedLayers.contains(path.layer)) continue;
            if (path.spline != null) continue;
            for (int e = 0; e < path.edgeCount(); e++) {
                jambs.step();
                SwingPiece first = symbolEdges.get(Long.valueOf(((long) p << 32) | e));
                if (first == null) continue;
                // Same key as the second pass, so the bucket map exists for every piece in
                // symbolEdges.
                Swing merged = joinedSwing(first,
                        arcBuckets.get(path.layer.length() + ":" + path.layer + parent(path.sourceId)),
                        jambs);
                if (merged == null) continue;
                CadImportDrawing.Arc arc = merged.arc;
                // Leaf candidates are straight edges with an endpoint within 0.18 of the radius
                // from the center.
                List<Edge> nearLeaf = jambs.near(arc.center, arc.radius * 0.18);
                Edge bestLeaf = null;
                CadImportDrawing.Point bestHinge = null;
                CadImportDrawing.Point bestTip = null;
                CadImportDrawing.Point bestClosed = null;
                double bestCost = Double.POSITIVE_INFINITY;
                for (Edge leaf : nearLeaf) {
                    // For radius 800, leaf lengths from 624 to 920 are accepted.
                    if (leaf.length < arc.radius * 0.78 || leaf.length > arc.radius * 1.15) continue;
                    // Tries both ends of the edge as the hinge.
                    for (int endpoint = 0; endpoint < 2; endpoint++) {
                        CadImportDrawing.Point hinge = endpoint == 0 ? leaf.a : leaf.b;
                        CadImportDrawing.Point tip = endpoint == 0 ? leaf.b : leaf.a;
                        double closedA = distance(tip, arc.point(0));
                        double closedB = distance(tip, arc.point(1));
                        // Cost is the hinge offset plus the tip's distance to the nearer arc end;
                        // the hinge must lie within 0.14 r and the tip within 0.06 r, and the
                        // lowest cost wins.
                        double cost = distance(hinge, arc.center) + Math.min(closedA, closedB);
                        if (distance(hinge, arc.center) <= arc.radius * 0.14
                                && Math.min(closedA, closedB) <= arc.radius * 0.06 && cost < bestCost) {
                            bestCost = cost;
                            bestLeaf = leaf;
                            bestHinge = hinge;
                            bestTip = tip;
                            bestClosed = arc.point(closedA < closedB ? 1 : 0);
                        }
                    }
                }
                if (bestLeaf == null) continue;
                boolean duplicate = false;
                // 0.5% of the radius; for radius 800 that is 4 units.
                double duplicateTolerance = arc.radius * 0.005;
                // Skip swings already found with the same center, radius, leaf tip and closed tip.
                for (List<Candidate> bucket : duplicateBuckets.subMap(
                        Double.valueOf(arc.center.x - duplicateTolerance), true,
                        Double.valueOf(arc.center.x + duplicateTolerance), true).values()) {
                    for (Candidate seen : bucket) {
                        jambs.step();
                        if (distance(seen.swing.center, arc.center) <= duplicateTolerance
                                && Math.abs(seen.swing.radius - arc.radius) <= duplicateTolerance
                                && distance(seen.leafTip, bestTip) <= duplicateTolerance
                                && distance(seen.closedTip, bestClosed) <= duplicateTolerance) {
                            duplicate = true;
                        }
                    }
                }
                // Duplicates are dropped before findGap, so repeated geometry does no gap search.
                if (duplicate) continue;

                // The swing's first path and the leaf path are excluded as jambs and walls.
                Gap gap = findGap(jambs, arc.center, bestClosed, arc.radius, p, bestLeaf.path);
                // The symbol is made of the swing, the leaf and nearby residual contours.
                Set<Integer> consumed = new LinkedHashSet<Integer>(merged.paths);
                consumed.add(Integer.valueOf(bestLeaf.path));
                // Unit vector from hinge to tip; its length is at least 0.78 r, so the division is
                // safe.
                double leafX = (bestTip.x - bestHinge.x) / bestLeaf.length;
                double leafY = (bestTip.y - bestHinge.y) / bestLeaf.length;
                // Residual edges near the hinge or the tip belong to the symbol when
                // both ends lie along the leaf and they are parallel to it or short.
                Set<Edge> nearbyResiduals = new LinkedHashSet<Edge>(nearLeaf);
                nearbyResiduals.addAll(jambs.near(bestTip, arc.radius * 0.18));
                for (Edge residual : nearbyResiduals) {
                    jambs.step();
                    String symbolFamily = parent(path.sourceId);
                    String residualFamily = parent(drawing.paths.get(residual.path).sourceId);
                    // Residuals must share the source parent of the symbol, if it has one.
                    if (!symbolFamily.isEmpty() && !symbolFamily.equals(residualFamily)) {
                        continue;
                    }
                    boolean local = true;
                    for (CadImportDrawing.Point p2 : Arrays.asList(residual.a, residual.b)) {
                        // u is the distance along the leaf from the hinge and v the perpendicular
                        // offset. Both endpoints must lie within the leaf's span plus 2% of r and
                        // within 0.14 r of its line.
                        double u = (p2.x - bestHinge.x) * leafX
                                + (p2.y - bestHinge.y) * leafY;
                        double v = Math.abs((p2.x - bestHinge.x) * leafY
                                - (p2.y - bestHinge.y) * leafX);
                        if (u < -arc.radius * 0.02
                                || u > bestLeaf.length + arc.radius * 0.02
                                || v > arc.radius * 0.14) {
                            local = false;
                        }
                    }
                    // Local edges join the symbol when they run parallel to the leaf or are
                    // shorter than 0.14 r.
                    if (local && (parallel(residual, leafX, leafY)
                            || residual.length < arc.radius * 0.14)) {
                        consumed.add(Integer.valueOf(residual.path));
                    }
                }
                Candidate candidate = new Candidate(p, e, bestLeaf, path,
                        arc, bestHinge, bestTip, bestClosed, gap, consumed, merged.paths,
                        gap == null
                        ? "Door identified by near-quarter-turn arc and radial leaf. "
                            + "Width from symbol; wall depth/height unknown; original drawing retained."
                        : "Door identified by near-quarter-turn arc and radial leaf; measured gap provides additional support. Height/material unknown.");
                rawCandidates.add(candidate);
                // Indexes the accepted candidate by center x for later duplicate checks.
                List<Candidate> bucket = duplicateBuckets.get(Double.valueOf(arc.center.x));
                if (bucket == null) {
                    bucket = new ArrayList<Candidate>();
                    duplicateBuckets.put(Double.valueOf(arc.center.x), bucket);
                }
                bucket.add(candidate);
            }
        }
        // The counter is non-negative here, so the Result is marked complete.
        return new Result(rawCandidates, jambs.work);
    }

    /**
     * Budget exhaustion becomes an empty Result with work -1; cancellation and other IOExceptions
     * reach the caller.
     */
    public static Result recognize(CadImportDrawing drawing, Set<String> selectedLayers) throws IOException {
        try {
            return recognizeBounded(drawing, selectedLayers);
        } catch (WorkLimit limited) {
            return new Result(Collections.<Candidate>emptyList(), -1);
        }
    }

    /** Finds the pair of jambs around the hinge and the closed tip that best matches
     * the swing, rejecting pairs crossed by a parallel wall edge. */
    private static Gap findGap(Index index, CadImportDrawing.Point center,
            CadImportDrawing.Point openingEnd, double width, int swingPath, int leafPath) throws IOException {
        // Unit direction from the swing center toward the closed tip, because the closed tip lies
        // on the arc at distance width.
        double openX = (openingEnd.x - center.x) / width;
        double openY = (openingEnd.y - center.y) / width;
        // Jambs are searched within 0.35 width of each end of the opening.
        List<Edge> hingeSide = index.near(center, width * 0.35);
        List<Edge> openingSide = index.near(openingEnd, width * 0.35);
        Gap best = null;
        double bestCost = Double.POSITIVE_INFINITY;
        for (Edge a : hingeSide) {
            for (Edge b : openingSide) {
                index.step();
                // Skips pairs that reuse one edge or draw on the swing's first path or the leaf
                // path.
                if (a == b || a.path == swingPath || a.path == leafPath
                        || b.path == swingPath || b.path == leafPath) continue;
                // Both jambs must be short and nearly perpendicular to the opening direction.
                if (!jamb(a, openX, openY, width) || !jamb(b, openX, openY, width)) continue;
                CadImportDrawing.Point ma = a.middle(), mb = b.middle();
                // Midpoints must be 0.85 to 1.7 widths apart along the opening: 765 to 1530 for
                // width 900. Their lateral offset is limited to 15% of the shorter jamb, and their
                // lengths may differ by at most 20% of the longer.
                double along = (mb.x - ma.x) * openX
                        + (mb.y - ma.y) * openY;
                double cross = Math.abs((mb.x - ma.x) * openY
                        - (mb.y - ma.y) * openX);
                if (along < width * 0.85 || along > width * 1.7
                        || cross > Math.min(a.length, b.length) * 0.15
                        || Math.abs(a.length - b.length) > Math.max(a.length, b.length) * 0.2) continue;
                boolean blocked = false;
                // A parallel edge near the hinge jamb that spans from the first 10% to past 90% of
                // the opening, within 0.6 jamb lengths sideways, closes the gap, and the pair is
                // rejected.
                for (Edge wall : index.near(ma, width * 0.45)) {
                    index.step();
                    if (wall.path == swingPath || wall.path == leafPath
                            || !parallel(wall, openX, openY)) continue;
                    double projectedA = (wall.a.x - ma.x) * openX
                            + (wall.a.y - ma.y) * openY;
                    double projectedB = (wall.b.x - ma.x) * openX
                            + (wall.b.y - ma.y) * openY;
                    double wallCross = Math.abs((wall.a.x - ma.x) * openY
                            - (wall.a.y - ma.y) * openX);
                    if (wallCross <= a.length * 0.6 && Math.min(projectedA, projectedB) <= along * 0.1
                            && Math.max(projectedA, projectedB) >= along * 0.9) {
                        blocked = true;
                        break;
                    }
                }
                if (blocked) continue;
                // Prefers jambs centered on the hinge and closed tip and well aligned with each
                // other.
                double cost = distance(ma, center)
                        + distance(mb, openingEnd)
                        + cross;
                if (cost < bestCost) {
                    bestCost = cost;
                    best = new Gap(ma, mb, (a.length + b.length) / 2.0);
                }
            }
        }
        return best;
    }

    /**
     * Length must be 2.5% to 55% of width (22.5 to 495 for width 900), with its projection on the
     * direction at most 2% of its length.
     */
    private static boolean jamb(Edge edge, double dirX, double dirY, double width) {
        return edge.length >= width * 0.025 && edge.length <= width * 0.55
                && Math.abs((edge.b.x - edge.a.x) * dirX
                + (edge.b.y - edge.a.y) * dirY)
                <= edge.length * 0.02;
    }

    /**
     * The cross product with the unit direction may be at most 2% of the edge length, i.e. an
     * angle with a sine of about 0.02 or less.
     */
    private static boolean parallel(Edge edge, double dirX, double dirY) {
        return Math.abs((edge.b.x - edge.a.x) * dirY
                - (edge.b.y - edge.a.y) * dirX) <= edge.length * 0.02;
    }

    /**
     * "blocks/door/3" gives "blocks/door/"; the trailing slash is kept in the result.
     */
    private static String parent(String sourceId) {
        int slash = sourceId.lastIndexOf('/');
        // Source id up to its last slash, or empty when it has none.
        return slash < 0 ? "" : sourceId.substring(0, slash + 1);
    }

    /**
     * Euclidean distance; Math.hypot avoids intermediate overflow.
     */
    private static double distance(CadImportDrawing.Point a, CadImportDrawing.Point b) {
        return Math.hypot(a.x - b.x, a.y - b.y);
    }
}

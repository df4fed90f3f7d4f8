package com.ralranor.sweethome3d.model;

import java.awt.BasicStroke;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

// Attribution of wall areas to an apartment. Each wall side next to the apartment rooms is classified
// against the rooms, the walls, the enclosed gaps and the unbounded territory around the walls; the
// resulting face pieces are either counted, excluded or reported as pending segments.
public final class ApartmentBoundaryAttribution {
    /**
     * Correction choices for a wall span. AUTO keeps the computed decision, MID excludes the far
     * face piece, and EXTERNAL counts it. Pieces whose far side is a barrier are counted whatever
     * the choice.
     */
    public static final int AUTO = 0;
    public static final int MID = 1;
    public static final int EXTERNAL = 2;

    // Decisions taken for a face piece
    static final int EXCLUDE = 0;
    /**
     * KEEP adds a piece to the counted area and OPEN adds it to the debatable area, which only
     * maxAreaCm2 includes. EXCLUDE adds it to the excluded area, which closeCorners only uses as a
     * reference of already assigned space.
     */
    static final int KEEP = 1;
    static final int OPEN = 2;

    /**
     * Territory kinds returned by Classifier.kind and stored as Segment.neighbour. When areas
     * overlap, INCLUDED takes priority, then BARRIER, then VOID, then UNBOUNDED; ENCLOSED is what
     * is left.
     */
    public static final int INCLUDED = 0;
    public static final int ENCLOSED = 1;
    public static final int UNBOUNDED = 2;
    public static final int BARRIER = 3;
    public static final int VOID = 4;
    /**
     * An enclosed gap without a door becomes a void when it is glazed or smaller than this. Faces
     * towards a void are counted automatically.
     */
    public static final double VOID_MAX_CM2 = 10000.0; // 1 m2
    /**
     * Furthest distance, in cm, at which a free wall end still counts as evidence of a partial
     * drawing. It is also the padding added on both sides of a free end's hit when cutting a face.
     */
    public static final double PARTIAL_DISTANCE_CM = 200.0;
    public static final String REASON_EXTERIOR = "exterior";
    public static final String REASON_NEIGHBOUR = "neighbour";
    public static final String REASON_VOID = "void";
    public static final String REASON_DOOR = "door_to_undrawn";
    public static final String REASON_PARTIAL = "partial_drawing";
    public static final String REASON_CHOICE = "choice";
    /**
     * Offset, in cm, by which probe points are pushed past a face or a threshold side, so that
     * they fall just outside the outline being tested.
     */
    public static final double PROBE_CM = 0.2;
    /**
     * Tolerance used when merging cut positions, matching door ranges and matching a corner
     * owner's position to a segment's t range.
     */
    static final double MERGE = 1e-7;
    public static final double SLIVER_CM = 0.05;
    public static final int MAX_CORRECTIONS = 512;

    /**
     * Stores a user's choice for the span t0..t1 of a wall, given as fractions of its midline
     * length. refX/refY let choice and attributeWall flip the fractions when the wall's midline
     * starts at the other end.
     */
    public static final class Correction {
        public final String wallId;
        public final double t0;
        public final double t1;
        // Point telling from which wall end t0 and t1 are measured
        public final float refX;
        public final float refY;
        public final int choice;

        public Correction(String wallId, double t0, double t1, float refX, float refY, int choice) {
            // Rejects an empty or over-long id, an out-of-range or empty span (NaN also fails !(t1
            // > t0)), non-finite reference points and unknown choices, all with the same message
            // key.
            if (wallId == null || wallId.isEmpty() || wallId.length() > 512
                    || t0 < 0 || t1 > 1 || !(t1 > t0) || !Float.isFinite(refX) || !Float.isFinite(refY)
                    || choice < AUTO || choice > EXTERNAL) {
                throw new IllegalArgumentException("apartment_measurement_invalid_correction");
            }
            this.wallId = wallId;
            this.t0 = t0;
            this.t1 = t1;
            this.refX = refX;
            this.refY = refY;
            this.choice = choice;
        }
    }

    /**
     * One attributed stretch of a wall face whose far side borders the region. Adjacent stretches
     * with identical attribution are merged by addSegment.
     */
    public static final class Segment {
        public final String wallId;
        public final double t0;
        public final double t1;
        /**
         * Territory kind beyond the outer face, one of INCLUDED..VOID.
         */
        public final int neighbour;
        public final int choice;
        public final boolean pending;
        // True when the outer face piece was counted in the apartment area
        public final boolean external;
        /**
         * Area of the face piece in cm²; merged segments carry the sum of their parts.
         */
        public final double outerAreaCm2;
        public final String reason;
        // Span of the wall midline covered by the segment
        public final float[][] line;
        public final float refX;
        public final float refY;
        /**
         * Why the reason was chosen: a door passage id, "free_end:" plus a wall id, or a space
         * evidence such as "access:…", "glazing", "size" or "enclosed_without_access". It may be
         * null.
         */
        public final String evidence;
        // Outline of the pending face piece, null when the segment isn't pending
        public final float[][] band;
        // Pending face area collected while attributing walls
        transient Area pendingPiece;

        /**
         * Shorter constructors leave evidence and band null; attribute later rebuilds pending
         * segments with their band.
         */
        Segment(String wallId, double t0, double t1, int neighbour, int choice, boolean pending,
                boolean external, double outerAreaCm2, float[][] line, float refX, float refY, String reason) {
            this(wallId, t0, t1, neighbour, choice, pending, external, outerAreaCm2, line, refX, refY, reason, null);
        }

        Segment(String wallId, double t0, double t1, int neighbour, int choice, boolean pending,
                boolean external, double outerAreaCm2, float[][] line, float refX, float refY, String reason,
                String evidence) {
            this(wallId, t0, t1, neighbour, choice, pending, external, outerAreaCm2, line, refX, refY,
                    reason, evidence, null);
        }

        Segment(String wallId, double t0, double t1, int neighbour, int choice, boolean pending,
                boolean external, double outerAreaCm2, float[][] line, float refX, float refY, String reason,
                String evidence, float[][] band) {
            this.wallId = wallId;
            this.t0 = t0;
            this.t1 = t1;
            this.neighbour = neighbour;
            this.choice = choice;
            this.pending = pending;
            this.external = external;
            this.outerAreaCm2 = outerAreaCm2;
            this.line = line;
            this.refX = refX;
            this.refY = refY;
            this.reason = reason;
            this.evidence = evidence;
            this.band = band;
        }

        /**
         * A point is near when it lies inside the pending band outline, or within tolerance of the
         * covered midline span, as measured by Line2D.ptSegDist.
         */
        public boolean isNear(double x, double y, double tolerance) {
            if (this.band != null && path(this.band).contains(x, y)) {
                return true;
            }
            return Line2D.ptSegDist(this.line[0][0], this.line[0][1], this.line[1][0], this.line[1][1], x, y)
                    <= tolerance;
        }
    }

    /**
     * Outcome of attribute: areas in cm², contours of the counted and pending areas, and the
     * attributed segments.
     */
    public static final class Result {
        public final String status; // "current" | "pending"
        public final double areaCm2; // without the pending areas
        public final double maxAreaCm2; // if every pending area were accepted
        /**
         * Rings of the counted area; getContours and getPendingContours hand out deep copies so
         * callers can't alter them.
         */
        final List<float[][]> contours;
        final List<float[][]> pendingContours;
        public final List<Segment> segments;

        Result(String status, double areaCm2, double maxAreaCm2, List<float[][]> contours,
                List<float[][]> pendingContours, List<Segment> segments) {
            this.status = status;
            this.areaCm2 = areaCm2;
            this.maxAreaCm2 = maxAreaCm2;
            this.contours = contours;
            this.pendingContours = pendingContours;
            // Read-only view over the list built by attribute.
            this.segments = Collections.unmodifiableList(segments);
        }

        public boolean isPending() {
            return "pending".equals(this.status);
        }

        /**
         * Counts the segments flagged pending. This can be zero even when status is "pending" only
         * if the segments disagree with status, which attribute avoids by deriving status from the
         * same flags.
         */
        public int pendingCount() {
            int count = 0;
            for (Segment segment : this.segments) {
                if (segment.pending) {
                    count++;
                }
            }
            return count;
        }

        public List<float[][]> getContours() {
            return copy(this.contours);
        }

        public List<float[][]> getPendingContours() {
            return copy(this.pendingContours);
        }
    }

    // regionRings: the apartment's rooms, each one as an outer ring followed by its holes.
    public static Result attribute(RoomBoundaryAnalysis.Snapshot snapshot, List<List<float[][]>> regionRings,
                                   List<Correction> corrections) {
        // The region is the union of all rooms, each room being its outer ring minus its holes.
        // Rooms given with no rings are skipped.
        Area region = new Area();
        for (List<float[][]> rings : regionRings) {
            if (rings.isEmpty()) {
                continue;
            }
            Area footprint = new Area(path(rings.get(0)));
            for (int i = 1; i < rings.size(); i++) {
                footprint.subtract(new Area(path(rings.get(i))));
            }
            region.add(footprint);
        }
        // Also reached when every room is empty or its holes cancel its outer ring.
        if (region.isEmpty()) {
            throw new IllegalArgumentException("apartment_measurement_no_region");
        }
        // lineRings and lineIds share their indexes; a ring's index becomes the wall number stored
        // in Zones and Limits.
        List<float[][]> lineRings = new ArrayList<float[][]>(); // walls plus closing passage thresholds
        List<String> lineIds = new ArrayList<String>();
        Area wallArea = new Area();
        for (int i = 0; i < snapshot.walls.size(); i++) {
            float[][] polygon = snapshot.walls.get(i);
            wallArea.add(new Area(path(polygon)));
            lineRings.add(polygon);
            lineIds.add(snapshot.wallIds.get(i));
        }
        // Barriers start as the walls alone; wallArea itself stays walls-only for passage
        // discovery and for thresholdAsWall.
        Area barriers = new Area(wallArea);
        List<RoomBoundaryAnalysis.Passage> passages =
                RoomPassageDiscovery.discover(snapshot, wallArea);
        for (RoomBoundaryAnalysis.Passage passage : passages) {
            // A passage adds a barrier only when it closes a gap and carries at least one opening
            // or reference id; the && binds tighter than the ||.
            if (!passage.closesGap || passage.openingIds.isEmpty() && passage.referenceIds.isEmpty()) {
                continue;
            }
            barriers.add(new Area(path(passage.threshold)));
            // The threshold is also attributed like a wall, under a "passage:" id, when it is a
            // four-point ring.
            float[][] wall = thresholdAsWall(passage.threshold, wallArea);
            if (wall != null) {
                lineRings.add(wall);
                lineIds.add("passage:" + passage.id);
            }
        }

        // Unbounded territory is what remains outside every barrier once the enclosed gaps are removed
        Rectangle2D extent = barriers.getBounds2D();
        extent.add(region.getBounds2D());
        // The margin is at least 100 cm, or a tenth of the larger extent: for a 3000 cm wide plan
        // it is 300 cm. This leaves a ring of free space around everything that can only be
        // unbounded.
        double margin = Math.max(100, Math.max(extent.getWidth(), extent.getHeight()) * 0.1);
        Rectangle2D.Double bounds = new Rectangle2D.Double(extent.getMinX() - margin, extent.getMinY() - margin,
                extent.getWidth() + 2 * margin, extent.getHeight() + 2 * margin);
        Area freeSpace = new Area(bounds);
        freeSpace.subtract(barriers);
        Area enclosed = new Area();
        // Rings with positive signed area are the ones components treats as holes. Filling each
        // one covers a barrier cluster together with every pocket it surrounds.
        for (float[][] ring : RoomBoundaryAnalysis.rings(freeSpace)) {
            if (signedArea(ring) > 0) {
                enclosed.add(new Area(path(ring)));
            }
        }
        // Subtracting the filled clusters and the barriers leaves only the free space connected to
        // the outer margin.
        Area unbounded = new Area(bounds);
        unbounded.subtract(enclosed);
        unbounded.subtract(barriers);

        List<RoomBoundaryAnalysis.Passage> doorPassages = new ArrayList<RoomBoundaryAnalysis.Passage>();
        List<RoomBoundaryAnalysis.Passage> referencePassages = new ArrayList<RoomBoundaryAnalysis.Passage>();
        // A passage counted as a door is never also used as a reference passage, so glazing is
        // only checked when no door touches a gap.
        for (RoomBoundaryAnalysis.Passage passage : passages) {
            if (isDoor(passage)) {
                doorPassages.add(passage);
            } else if (!passage.referenceIds.isEmpty()) {
                referencePassages.add(passage);
            }
        }
        // The pockets: free space lying inside filled barrier clusters.
        Area gaps = new Area(freeSpace);
        gaps.intersect(enclosed);
        Area voids = new Area();
        List<Object[]> spaces = new ArrayList<Object[]>();
        // Gaps overlapping the apartment rooms are part of the region itself and get no evidence.
        for (Area gap : components(gaps)) {
            check();
            Area roomOverlap = new Area(gap);
            roomOverlap.intersect(region);
            if (!roomOverlap.isEmpty()) {
                continue;
            }
            String door = null;
            for (RoomBoundaryAnalysis.Passage passage : doorPassages) {
                if (touches(passage.threshold, gap)) {
                    door = passage.id;
                    break;
                }
            }
            boolean glazed = false;
            if (door == null) {
                for (RoomBoundaryAnalysis.Passage passage : referencePassages) {
                    if (touches(passage.threshold, gap)) {
                        glazed = true;
                        break;
                    }
                }
            }
            // The first door whose threshold touches the gap wins. Otherwise a touching reference
            // passage gives "glazing", and otherwise the size decides.
            String evidence = door != null ? "access:" + door : glazed ? "glazing"
                    : area(gap) < VOID_MAX_CM2 ? "size" : "enclosed_without_access";
            // Gaps with a door, or unglazed gaps of at least 1 m², stay enclosed spaces. The
            // others become voids: a 6000 cm² closet without a door has evidence "size" and is a
            // void. Both kinds remain in spaces for evidence lookup.
            if (door != null || !glazed && area(gap) >= VOID_MAX_CM2) {
                spaces.add(new Object[]{gap, evidence});
                continue;
            }
            voids.add(gap);
            spaces.add(new Object[]{gap, evidence});
        }
        // Thresholds of doors leading from the region to unbounded territory, per wall id
        Map<String, List<float[][]>> doorThresholds = new HashMap<String, List<float[][]>>();
        // Lists under the same key are filled together, so index k of a wall's thresholds and of
        // its evidence describe the same passage.
        Map<String, List<String[]>> wallEvidence = new HashMap<String, List<String[]>>(); // {passage id}
        for (RoomBoundaryAnalysis.Passage passage : doorPassages) {
            // Only doors joining the region to unbounded territory matter; doors into enclosed
            // gaps were used above as access evidence.
            if (!touches(passage.threshold, region) || !touches(passage.threshold, unbounded)) {
                continue;
            }
            // The passage pseudo-wall gets a null threshold, which attributeWall reads as a door
            // range over its whole length.
            List<String> sides = new ArrayList<String>(passage.wallIds);
            sides.add("passage:" + passage.id);
            for (String wallId : sides) {
                if (!doorThresholds.containsKey(wallId)) {
                    doorThresholds.put(wallId, new ArrayList<float[][]>());
                    wallEvidence.put(wallId, new ArrayList<String[]>());
                }
                doorThresholds.get(wallId).add(wallId.startsWith("passage:") ? null : passage.threshold);
                wallEvidence.get(wallId).add(new String[]{passage.id});
            }
        }
        // Wall ends whose continuation lies entirely in unbounded territory
        List<RoomPassageDiscovery.End> freeEnds = new ArrayList<RoomPassageDiscovery.End>();
        for (RoomPassageDiscovery.End end : snapshot.ends) {
            // Probes span the end's width less 0.5 cm on each side. A 20 cm thick wall gives
            // offsets −9.5, 0 and 9.5 cm, all 1 cm past the end along its direction.
            double band = Math.max(0, end.thickness / 2 - 0.5);
            boolean entirelyUnbounded = true;
            for (double side : new double[]{-band, 0, band}) {
                // (dx, dy) is used as a unit direction; (−dy, dx) is its left normal.
                double probeX = end.x + end.dx * 1.0 - end.dy * side;
                double probeY = end.y + end.dy * 1.0 + end.dx * side;
                entirelyUnbounded &= unbounded.contains(probeX, probeY);
            }
            if (entirelyUnbounded) {
                freeEnds.add(end);
            }
        }
        // Only real walls are mapped; passage pseudo-walls never appear as a free end's wall.
        Map<String, float[][]> wallPolygons = new HashMap<String, float[][]>();
        for (int i = 0; i < snapshot.walls.size(); i++) {
            wallPolygons.put(snapshot.wallIds.get(i), snapshot.walls.get(i));
        }
        // The classifier gets the walls plus closing thresholds as barriers, so a threshold reads
        // as BARRIER on a face.
        Classifier classifier = new Classifier(region, barriers, unbounded, voids);
        classifier.spaces = spaces;
        classifier.freeEnds = freeEnds;
        classifier.wallPolygons = wallPolygons;

        Rectangle2D regionBounds = region.getBounds2D();
        Area areaIn = new Area(region);
        Area debatableOutside = new Area();
        List<Segment> collected = new ArrayList<Segment>();
        List<Zone> zones = new ArrayList<Zone>(); // pieces at wall ends, decided once all walls are known
        List<Limit> limits = new ArrayList<Limit>();
        Area excludedArea = new Area();
        // Walls are attributed in ring order; addSegment only merges with the last collected
        // segment, so segments of one wall stay contiguous.
        for (int ringIndex = 0; ringIndex < lineRings.size(); ringIndex++) {
            check();
            float[][] ring = lineRings.get(ringIndex);
            // attributeWall pairs the first and reversed second half of the ring, which needs an
            // even count of at least four points.
            if (ring.length < 4 || ring.length % 2 != 0) {
                continue;
            }
            // The region's bounds are widened by 0.4 cm so that walls merely touching the region
            // are still attributed.
            if (!path(ring).getBounds2D().intersects(regionBounds.getMinX() - 0.4, regionBounds.getMinY() - 0.4,
                    regionBounds.getWidth() + 0.8, regionBounds.getHeight() + 0.8)) {
                continue; // away from the region
            }
            String wallId = lineIds.get(ringIndex);
            attributeWall(ringIndex, wallId, ring, classifier, corrections, areaIn, debatableOutside, collected,
                    zones, limits, excludedArea, doorThresholds.get(wallId), wallEvidence.get(wallId));
        }

        // A wall end piece shared by two walls gets a decision combining both walls' decisions
        for (Zone zone : zones) {
            // With a matching zone from another wall: EXCLUDE if either excludes, KEEP if both
            // keep, otherwise OPEN. Each zone of the pair computes the same result, so both pieces
            // land in the same area. A zone without a match keeps its own decision.
            int decision = zone.decision;
            for (Zone other : zones) {
                // Zones are matched by their end edge, not by ring index alone; only the first
                // matching zone is used.
                if (other.wall != zone.wall && other.matches(zone)) {
                    decision = zone.decision != EXCLUDE && other.decision != EXCLUDE
                            ? (zone.decision == KEEP && other.decision == KEEP ? KEEP : OPEN)
                            : EXCLUDE;
                    break;
                }
            }
            if (decision == KEEP) {
                areaIn.add(zone.piece);
            } else if (decision == OPEN) {
                debatableOutside.add(zone.piece);
            } else {
                excludedArea.add(zone.piece);
            }
            if (decision != OPEN) {
                continue;
            }
            // Attach the pending piece to a nearby pending segment, preferring one of the same wall
            Rectangle2D shell = zone.piece.getBounds2D();
            // The piece's bounds are widened by 0.5 cm on each side so that a pending piece merely
            // touching it still qualifies.
            shell.setRect(shell.getX() - 0.5, shell.getY() - 0.5, shell.getWidth() + 1, shell.getHeight() + 1);
            Segment owner = null;
            for (Segment segment : collected) {
                if (segment.pendingPiece == null || !segment.pendingPiece.getBounds2D().intersects(shell)) {
                    continue;
                }
                // The first candidate found is kept, unless a later one belongs to the zone's own
                // wall while the current one doesn't.
                if (owner == null || segment.wallId.equals(lineIds.get(zone.wall))
                        && !owner.wallId.equals(lineIds.get(zone.wall))) {
                    owner = segment;
                }
            }
            // Without an owner the piece still counts towards maxAreaCm2, but no segment band
            // shows it.
            if (owner != null) {
                owner.pendingPiece.add(zone.piece);
            }
        }

        // Runs after the zones so that zone pieces already belong to the reference areas
        // closeCorners subtracts.
        closeCorners(limits, barriers, excludedArea, areaIn, debatableOutside, collected);

        // The band of a pending segment is the largest ring of its piece outside the counted area
        for (int i = 0; i < collected.size(); i++) {
            Segment segment = collected.get(i);
            if (segment.pendingPiece == null) {
                continue;
            }
            float[][] outline = null;
            double outlineArea = 0;
            // Parts of the pending piece that ended up counted anyway are left out of the band.
            Area outside = new Area(segment.pendingPiece);
            outside.subtract(areaIn);
            for (float[][] ring : withoutSlits(RoomBoundaryAnalysis.rings(outside))) {
                double ringArea = Math.abs(signedArea(ring));
                if (ringArea > outlineArea) {
                    outlineArea = ringArea;
                    outline = ring;
                }
            }
            // The rebuilt segment carries the band but no pendingPiece, so the collected list ends
            // up free of working areas.
            collected.set(i, new Segment(segment.wallId, segment.t0, segment.t1, segment.neighbour,
                    segment.choice, segment.pending, segment.external, segment.outerAreaCm2, segment.line,
                    segment.refX, segment.refY, segment.reason, segment.evidence, outline));
        }

        // Counted area plus every debatable piece: the area if all pending pieces were accepted.
        Area areaOut = new Area(areaIn);
        areaOut.add(debatableOutside);
        // Pending contours exclude anything also counted, so the two contour sets never overlap.
        Area pendingAreaOut = new Area(debatableOutside);
        pendingAreaOut.subtract(areaIn);
        double current = area(areaIn);
        double max = area(areaOut);
        boolean pending = false;
        for (Segment segment : collected) {
            pending |= segment.pending;
        }
        // maxAreaCm2 equals areaCm2 when no segment is pending, even if some debatable area exists
        // from unowned zones.
        return new Result(pending ? "pending" : "current", current, pending ? max : current,
                withoutSlits(RoomBoundaryAnalysis.rings(areaIn)),
                withoutSlits(RoomBoundaryAnalysis.rings(pendingAreaOut)), collected);
    }

    // Fills the notches left between limits of different walls meeting at a corner: notches owned by a
    // pending limit become debatable, the others are counted.
    private static void closeCorners(List<Limit> limits, Area barriers, Area excludedArea, Area areaIn,
                                     Area debatableOutside, List<Segment> collected) {
        // Everything already assigned to any of the three areas; notches only fill what lies
        // outside it.
        Area reference = new Area(areaIn);
        reference.add(debatableOutside);
        reference.add(excludedArea);
        List<Corner> corners = new ArrayList<Corner>();
        for (int i = 0; i < limits.size(); i++) {
            check();
            Limit a = limits.get(i);
            for (int k = i + 1; k < limits.size(); k++) {
                Limit b = limits.get(k);
                // Limits of the same wall never form a corner, nor do two limits that both lie on
                // a midline.
                if (a.wall == b.wall || a.middle && b.middle) {
                    continue;
                }
                // Tries each end of a against each end of b as the ends meeting at the corner;
                // cornerCell rejects the pairings that don't form a nearby notch.
                for (double[][] first : new double[][][]{{a.start, a.end}, {a.end, a.start}}) {
                    for (double[][] second : new double[][][]{{b.start, b.end}, {b.end, b.start}}) {
                        float[][] cell = cornerCell(first[0], first[1], second[0], second[1], a.thickness,
                                b.thickness);
                        if (cell == null) {
                            continue;
                        }
                        Area fill = new Area(path(cell));
                        Area uncovered = new Area(fill);
                        uncovered.subtract(barriers);
                        // The notch must lie almost entirely in walls: a 25 cm² cell may leave at
                        // most 0.5 + 0.05 cm² uncovered by barriers.
                        if (area(uncovered) > area(fill) * CORNER_OUTSIDE + 0.05) {
                            continue; // notch not covered by barriers
                        }
                        fill.subtract(reference);
                        // Notches reduced to 0.01 cm² or less by already assigned space are
                        // dropped.
                        if (area(fill) <= CORNER_MIN_CM2) {
                            continue;
                        }
                        // The leftover must reach into both limit ends, tested at points 5% of the
                        // way between the cell's two limit corners.
                        if (!opens(fill, cell[0], cell[2]) || !opens(fill, cell[2], cell[0])) {
                            continue;
                        }
                        // A pending limit owns the notch; between two pending limits the greater key wins
                        Limit owner = !a.open ? (b.open ? b : null)
                                : (b.open && a.key().compareTo(b.key()) > 0 ? b : a);
                        corners.add(new Corner(fill, owner));
                    }
                }
            }
        }
        // Owned notches first, in key order
        Collections.sort(corners, new Comparator<Corner>() {
            @Override
            public int compare(Corner a, Corner b) {
                return a.owner == null ? (b.owner == null ? 0 : 1)
                        : b.owner == null ? -1 : a.owner.key().compareTo(b.owner.key());
            }
        });
        // Union of owned notches; each later notch only adds what earlier ones haven't claimed, so
        // overlaps are counted once.
        Area pendingStays = new Area();
        for (Corner corner : corners) {
            if (corner.owner == null) {
                continue;
            }
            Area accepted = new Area(corner.piece);
            accepted.subtract(pendingStays);
            pendingStays.add(accepted);
            // The notch goes to the first pending segment of the owner's wall whose t range covers
            // the owner's position.
            for (Segment segment : collected) {
                if (segment.pendingPiece == null || !segment.wallId.equals(corner.owner.wallId)
                        || corner.owner.t < segment.t0 - MERGE || corner.owner.t > segment.t1 + MERGE) {
                    continue;
                }
                segment.pendingPiece.add(accepted);
                break;
            }
        }
        debatableOutside.add(pendingStays);
        // Unowned notches are counted, except where a pending notch already claimed the space.
        for (Corner corner : corners) {
            if (corner.owner != null) {
                continue;
            }
            Area accepted = new Area(corner.piece);
            accepted.subtract(pendingStays);
            areaIn.add(accepted);
        }
    }

    // Drops repeated vertices, backtracking spikes and slits at most SLIT_CM wide from rings.
    private static final double SLIT_CM = 0.01;

    /**
     * Works on a list copy of each ring and restarts the scan at index 0 after every removal,
     * since removing points changes both neighbours and indexes. Rings left with fewer than three
     * points are dropped.
     */
    public static List<float[][]> withoutSlits(List<float[][]> rings) {
        List<float[][]> out = new ArrayList<float[][]>();
        for (float[][] ring : rings) {
            List<float[]> points = new ArrayList<float[]>(Arrays.asList(ring));
            for (int i = 0; i < points.size() && points.size() >= 3; ) {
                int n = points.size();
                float[] p0 = points.get((i + n - 1) % n);
                float[] p1 = points.get(i);
                float[] p2 = points.get((i + 1) % n);
                float[] p3 = points.get((i + 2) % n);
                // A slit is a step p1→p2 of at most SLIT_CM followed by p2→p3 running back along
                // p0→p1. Both p1 and p2 are removed; p1 is looked up again because removing p2 may
                // shift its index.
                if (Math.hypot(p1[0] - p2[0], p1[1] - p2[1]) <= SLIT_CM && goesBack(p0, p1, p2, p3)) {
                    points.remove((i + 1) % n);
                    points.remove(points.indexOf(p1));
                    i = 0;
                } else if ((p0[0] == p1[0] && p0[1] == p1[1]) || goesBack(p0, p1, p1, p2)) {
                    points.remove(i);
                    i = 0;
                } else {
                    i++;
                }
            }
            if (points.size() >= 3) {
                out.add(points.toArray(new float[0][]));
            }
        }
        return out;
    }

    // Whether p2-p3 runs back along p0-p1 at a distance of at most SLIT_CM.
    private static boolean goesBack(float[] p0, float[] p1, float[] p2, float[] p3) {
        // The segments must point in opposite directions, and their cross product divided by the
        // longer length must be at most SLIT_CM. For a = (10, 0) and b = (−5, 0.005): the dot
        // product is −50 and 0.05 / 10 = 0.005, so they go back.
        double ax = p1[0] - p0[0], ay = p1[1] - p0[1];
        double bx = p3[0] - p2[0], by = p3[1] - p2[1];
        double la = Math.hypot(ax, ay), lb = Math.hypot(bx, by);
        return la > 0 && lb > 0 && ax * bx + ay * by < 0
                && Math.abs(ax * by - ay * bx) / Math.max(la, lb) <= SLIT_CM;
    }

    /**
     * Tests a point 5% of the way from corner towards inner, which lies inside fill only when fill
     * reaches into that corner of the cell.
     */
    private static boolean opens(Area fill, float[] corner, float[] inner) {
        return fill.contains(corner[0] + (inner[0] - corner[0]) * 0.05,
                corner[1] + (inner[1] - corner[1]) * 0.05);
    }

    // Parallelogram between the limits fa-fb and ga-gb meeting at a corner, or null when the limits are
    // nearly parallel or their intersection lies too far from their ends.
    private static final double CORNER_MIN_SINE = 0.1;
    private static final double CORNER_OUTSIDE = 0.02;
    private static final double CORNER_MIN_CM2 = 0.01;

    /**
     * fa and ga are the limit ends at the corner; ta and tb bound how far each limit's line may be
     * extended to reach the other.
     */
    private static float[][] cornerCell(double[] fa, double[] fb, double[] ga, double[] gb, double ta, double tb) {
        double la = Math.hypot(fa[0] - fb[0], fa[1] - fb[1]);
        double lb = Math.hypot(ga[0] - gb[0], ga[1] - gb[1]);
        if (la <= 1e-6 || lb <= 1e-6) {
            return null;
        }
        // Directions point from the far ends fb and gb towards fa and ga, so positive distances
        // extend each limit beyond its corner end.
        double ux = (fa[0] - fb[0]) / la, uy = (fa[1] - fb[1]) / la;
        double vx = (ga[0] - gb[0]) / lb, vy = (ga[1] - gb[1]) / lb;
        double det = ux * vy - uy * vx;
        // det is the sine of the angle between the limits; 0.1 rejects angles below about 5.7°.
        if (Math.abs(det) < CORNER_MIN_SINE) {
            return null;
        }
        double cx = ga[0] - fa[0], cy = ga[1] - fa[1];
        // Solves fa + u·faceDistance = ga + v·refDistance with Cramer's rule. For fa = (0,0), u =
        // (1,0), ga = (5,5), v = (0,−1): det = −1 and both distances are 5.
        double faceDistance = (cx * vy - cy * vx) / det;
        double refDistance = (cx * uy - cy * ux) / det;
        // Both limits must actually be extended past their end, by no more than the other wall's
        // thickness plus PROBE_CM.
        if (faceDistance < 0.001 || refDistance < 0.001
                || faceDistance > tb + PROBE_CM || refDistance > ta + PROBE_CM) {
            return null;
        }
        // k is where the extended limits cross. In the example above it is (5,0), and the cell
        // becomes (0,0), (5,0), (5,5), (0,5).
        double kx = fa[0] + ux * faceDistance, ky = fa[1] + uy * faceDistance;
        return new float[][]{{(float) fa[0], (float) fa[1]}, {(float) kx, (float) ky},
                {(float) ga[0], (float) ga[1]}, {(float) (fa[0] + ga[0] - kx), (float) (fa[1] + ga[1] - ky)}};
    }

    /**
     * A straight outline edge of an attributed non-included face piece, used by closeCorners to
     * find notches between walls.
     */
    private static final class Limit {
        final int wall;
        final String wallId;
        final double t;
        final double thickness;
        // Whether the limit belongs to a pending face piece
        final boolean open;
        // Whether the limit lies on the wall midline
        final boolean middle;
        /**
         * Ends of the edge, either on the outer face or, for excluded pieces, on the midline.
         */
        final double[] start;
        final double[] end;

        Limit(int wall, String wallId, double t, double thickness, boolean open, boolean middle,
              double[] start, double[] end) {
            this.wall = wall;
            this.wallId = wallId;
            this.t = t;
            this.thickness = thickness;
            this.open = open;
            this.middle = middle;
            this.start = start;
            this.end = end;
        }

        // Identity of the limit independent of its direction
        String key() {
            // Coordinates are rounded to hundredths of a cm and the two ends are ordered as
            // strings. A start of (1.234, 5) and an end of (0,0) give "0,0/123,500" in either
            // direction.
            String a = Math.round(this.start[0] * 100) + "," + Math.round(this.start[1] * 100);
            String b = Math.round(this.end[0] * 100) + "," + Math.round(this.end[1] * 100);
            return a.compareTo(b) < 0 ? a + "/" + b : b + "/" + a;
        }
    }

    /**
     * A notch to fill at a corner, with the pending limit that claims it if any.
     */
    private static final class Corner {
        final Area piece;
        final Limit owner; // null when no pending limit owns the notch

        Corner(Area piece, Limit owner) {
            this.piece = piece;
            this.owner = owner;
        }
    }

    /**
     * A face piece at a wall end beyond the midline's first or last point, kept until all walls
     * are attributed.
     */
    private static final class Zone {
        final int wall;
        final int decision;
        final Area piece;
        /**
         * One end is the outer face corner and the other the midline end point, so two walls
         * meeting at the same end edge produce matching zones.
         */
        final float[] edgeA; // ends of the wall end edge bounding the piece
        final float[] edgeB;

        Zone(int wall, Area piece, float[] edgeA, float[] edgeB, int decision) {
            this.wall = wall;
            this.piece = piece;
            this.edgeA = edgeA;
            this.edgeB = edgeB;
            this.decision = decision;
        }

        // Whether both zones lie along the same edge
        boolean matches(Zone other) {
            // Edges match in either direction when both pairs of ends are within 0.01 cm.
            return close(this.edgeA, other.edgeA) && close(this.edgeB, other.edgeB)
                    || close(this.edgeA, other.edgeB) && close(this.edgeB, other.edgeA);
        }

        private static boolean close(float[] a, float[] b) {
            return Math.hypot(a[0] - b[0], a[1] - b[1]) <= 0.01;
        }
    }

    /**
     * Returns the choice of the last matching correction whose span contains the fraction t, or
     * AUTO when none does or corrections is null.
     */
    static int choice(List<Correction> corrections, String wallId, double t,
                      double[] p0, double[] p1) {
        int selected = AUTO;
        if (corrections == null) {
            return selected;
        }
        for (Correction correction : corrections) {
            if (!correction.wallId.equals(wallId)) {
                continue;
            }
            // The fraction is flipped when the correction's reference point is closer to p1 than
            // to p0. For t = 0.3 the flipped fraction is 0.7, which falls inside a correction
            // spanning 0.6..0.8.
            boolean reversed = Math.hypot(p1[0] - correction.refX, p1[1] - correction.refY)
                    < Math.hypot(p0[0] - correction.refX, p0[1] - correction.refY);
            double p = reversed ? 1 - t : t;
            if (p >= correction.t0 - 1e-9 && p <= correction.t1 + 1e-9) {
                selected = correction.choice;
            }
        }
        return selected;
    }

    /**
     * Linear interpolation between a and b, whose axis positions are a0 and a1. With a0 = 0, a1 =
     * 10 and t = 2.5 the point lies a quarter of the way along. a1 must differ from a0.
     */
    private static double[] on(float[] a, float[] b, double a0, double a1, double t) {
        double u = (t - a0) / (a1 - a0);
        return new double[]{a[0] + (b[0] - a[0]) * u, a[1] + (b[1] - a[1]) * u};
    }

    // Splits an area into its outer rings minus the holes they contain.
    static List<Area> components(Area area) {
        List<Area> result = new ArrayList<Area>();
        List<float[][]> rings = RoomBoundaryAnalysis.rings(area);
        List<float[][]> holes = new ArrayList<float[][]>();
        // Positive signed-area rings are taken as holes and the others as outer rings, matching
        // the sign convention area() relies on.
        for (float[][] ring : rings) {
            if (signedArea(ring) > 0) {
                holes.add(ring);
            }
        }
        for (float[][] ring : rings) {
            if (signedArea(ring) > 0) {
                continue;
            }
            Area component = new Area(path(ring));
            double ringArea = Math.abs(signedArea(ring));
            for (float[][] hole : holes) {
                // A hole is removed from an outer ring when it is smaller and its first vertex
                // lies inside that ring.
                if (Math.abs(signedArea(hole)) < ringArea && path(ring).contains(hole[0][0], hole[0][1])) {
                    component.subtract(new Area(path(hole)));
                }
            }
            result.add(component);
        }
        return result;
    }

    /**
     * A passage counts as a door when it has openings or an origin starting with "cad_door".
     */
    static boolean isDoor(RoomBoundaryAnalysis.Passage passage) {
        return !passage.openingIds.isEmpty()
                || passage.origin != null && passage.origin.startsWith("cad_door");
    }

    // Parameter along a-b of its intersection with segment c-d, or NaN when they don't cross.
    private static double intersection(double ax, double ay, double bx, double by,
                                       double cx, double cy, double dx, double dy) {
        // Solves a + t·(b−a) = c + u·(d−c). Only u is bounded to [0,1] with a small tolerance, so
        // the caller filters t itself.
        double rx = bx - ax, ry = by - ay, sx = dx - cx, sy = dy - cy;
        double det = rx * sy - ry * sx;
        if (Math.abs(det) <= 1e-12) {
            return Double.NaN;
        }
        double qx = cx - ax, qy = cy - ay;
        double t = (qx * sy - qy * sx) / det;
        double u = (qx * ry - qy * rx) / det;
        return u >= -1e-9 && u <= 1 + 1e-9 ? t : Double.NaN;
    }

    /**
     * Answers which territory lies at a point or beyond a wall face, and finds evidence for
     * pending faces. attribute fills spaces, freeEnds and wallPolygons after construction and
     * before any face is attributed.
     */
    private static final class Classifier {
        final Area included; // apartment rooms
        final Area barriers;
        final Area unbounded;
        final Area voids;
        /**
         * Boundary rings of all four areas; every crossing of a probe line with them is a place
         * where the kind beyond a face may change.
         */
        final List<float[][]> edges = new ArrayList<float[][]>();
        List<Object[]> spaces = new ArrayList<Object[]>(); // enclosed gaps {area, access evidence}
        List<RoomPassageDiscovery.End> freeEnds = new ArrayList<RoomPassageDiscovery.End>();
        Map<String, float[][]> wallPolygons = new HashMap<String, float[][]>(); // wall id -> polygon

        Classifier(Area included, Area barriers, Area unbounded, Area voids) {
            this.included = included;
            this.barriers = barriers;
            this.unbounded = unbounded;
            this.voids = voids;
            for (Area region : new Area[]{included, barriers, unbounded, voids}) {
                this.edges.addAll(RoomBoundaryAnalysis.rings(region));
            }
        }

        // Outward unit normal of the face a0-a1 and its distance to the midline b0-b1
        static double[] outward(float[] a0, float[] a1, double[] b0, double[] b1,
                                double ux, double uy) {
            // The normal is flipped towards the face's midpoint. For a midline from (0,0) to
            // (10,0) and a face from (0,10) to (10,10) it returns (0, 1, 10), where 10 is the half
            // thickness.
            double mx = (a0[0] + a1[0]) / 2 - (b0[0] + b1[0]) / 2;
            double my = (a0[1] + a1[1]) / 2 - (b0[1] + b1[1]) / 2;
            double px = -uy;
            double py = ux;
            if (mx * px + my * py < 0) {
                px = -px;
                py = -py;
            }
            return new double[]{px, py, mx * px + my * py};
        }

        /**
         * A point in a room counts as INCLUDED even when it also lies in a wall.
         */
        int kind(double x, double y) {
            if (this.included.contains(x, y)) {
                return INCLUDED;
            }
            if (this.barriers.contains(x, y)) {
                return BARRIER;
            }
            if (this.voids.contains(x, y)) {
                return VOID;
            }
            return this.unbounded.contains(x, y) ? UNBOUNDED : ENCLOSED;
        }

        String spaceEvidence(float[] a0, float[] a1, double[] b0, double[] b1,
                             double ux, double uy, double t) {
            // Probes just beyond the face at axis position t. The first enclosed space containing
            // the probe gives the evidence; the result is null when none does.
            double[] out = outward(a0, a1, b0, b1, ux, uy);
            double px = b0[0] + ux * t + out[0] * (out[2] + PROBE_CM);
            double py = b0[1] + uy * t + out[1] * (out[2] + PROBE_CM);
            for (Object[] space : this.spaces) {
                if (((Area) space[0]).contains(px, py)) {
                    return (String) space[1];
                }
            }
            return null;
        }

        // Position along the face axis where the continuation of a free wall end meets the face,
        // or NaN when it doesn't meet it within the face extent.
        double endHit(RoomPassageDiscovery.End end, double[] b0, double ux, double uy,
                      double[] out, double s0, double s1) {
            // gap is how far the end lies beyond the face line along the outward normal. Ends more
            // than 0.5 cm behind the face or over PARTIAL_DISTANCE_CM beyond it are ignored.
            double gap = (end.x - b0[0]) * out[0] + (end.y - b0[1]) * out[1] - out[2];
            if (gap < -0.5 || gap > PARTIAL_DISTANCE_CM) {
                return Double.NaN; // behind the face or too far
            }
            double along = end.dx * out[0] + end.dy * out[1];
            double px, py;
            // An end lying on the face counts at its own position, unless it points away from the
            // face.
            if (gap <= 0.5) {
                if (along > 1e-6) {
                    return Double.NaN;
                }
                px = end.x;
                py = end.y;
            } else if (along < -1e-6) {
                // An end pointing towards the face is followed to the face line. With a gap of 50
                // cm and along = −0.5 the face is reached after 100 cm, which is within range.
                double distance = gap / -along;
                if (distance > PARTIAL_DISTANCE_CM) {
                    return Double.NaN;
                }
                px = end.x + end.dx * distance;
                py = end.y + end.dy * distance;
            } else if (along > 1e-6) {
                // End pointing away from the face: accepted only when the face lies along its own wall
                double reach = gap / along;
                double depth = 0;
                float[][] wall = this.wallPolygons.get(end.wallId);
                if (wall != null) {
                    for (float[] point : wall) {
                        // Depth of the end's own wall behind the end, measured against the end
                        // direction. The face must lie within that depth plus 0.5 cm, so the hit
                        // point is taken back along the wall itself.
                        depth = Math.max(depth, -((point[0] - end.x) * end.dx + (point[1] - end.y) * end.dy));
                    }
                }
                if (reach > depth + 0.5) {
                    return Double.NaN;
                }
                px = end.x - end.dx * reach;
                py = end.y - end.dy * reach;
            } else {
                // Ends running parallel to the face never hit it.
                return Double.NaN;
            }
            double k = (px - b0[0]) * ux + (py - b0[1]) * uy;
            double slack = end.thickness / 2 + 1;
            // The hit may overshoot the face extent by half the end's thickness plus 1 cm: for a
            // 20 cm wall, 11 cm on each side.
            return k < s0 - slack || k > s1 + slack ? Double.NaN : k;
        }

        // Evidence of a free wall end near the face span k0-k1 whose way to the face isn't blocked
        // by another barrier.
        String relatedEnd(List<RoomPassageDiscovery.End> frames, float[] a0, float[] a1, double[] b0,
                          double[] b1, double ux, double uy, double k0, double k1,
                          double s0, double s1) {
            // Returns null when there are no candidate ends or the span is empty.
            if (frames.isEmpty() || k1 <= k0) {
                return null;
            }
            double[] out = outward(a0, a1, b0, b1, ux, uy);
            double k = (k0 + k1) / 2;
            for (RoomPassageDiscovery.End end : frames) {
                double hit = endHit(end, b0, ux, uy, out, s0, s1);
                if (Double.isNaN(hit) || Math.abs(k - hit) > PARTIAL_DISTANCE_CM) {
                    continue;
                }
                // The probe is clamped into the span k0..k1, so an end hitting just beside the
                // span still leads to a point on this face.
                double t = Math.max(k0, Math.min(k1, hit));
                double px = b0[0] + ux * t + out[0] * (out[2] + PROBE_CM);
                double py = b0[1] + uy * t + out[1] * (out[2] + PROBE_CM);
                float[][] wall = this.wallPolygons.get(end.wallId);
                Path2D wallPath = wall == null ? null : path(wall);
                // Sample the way from the end to the face, ignoring the end's own wall
                int steps = (int) Math.min(200, Math.max(2, Math.ceil(Math.hypot(px - end.x, py - end.y) / 2)));
                boolean clear = true;
                for (int i = 1; clear && i < steps; i++) {
                    double u = i / (double) steps;
                    double sx = end.x + (px - end.x) * u;
                    double sy = end.y + (py - end.y) * u;
                    // A sample blocks the way only when it lies in a barrier outside the end's own
                    // wall.
                    clear = !this.barriers.contains(sx, sy) || wallPath != null && wallPath.contains(sx, sy);
                }
                if (clear) {
                    return "free_end:" + end.wallId;
                }
            }
            return null;
        }

        // Kinds of the territory beyond the face a0-a1, as [from, to, kind] runs along the face axis,
        // the last run extending to the end of the axis. Null when the face lies on the midline.
        List<double[]> face(float[] a0, float[] a1, double[] b0, double[] b1, double ux, double uy) {
            // Returns null when the face lies on the midline, which attributeWall treats as a
            // segment with nothing to attribute.
            double length = Math.hypot(a1[0] - a0[0], a1[1] - a0[1]);
            double faceX = (a0[0] + a1[0]) / 2 - (b0[0] + b1[0]) / 2;
            double faceY = (a0[1] + a1[1]) / 2 - (b0[1] + b1[1]) / 2;
            double nx = -uy;
            double ny = ux;
            if (faceX * nx + faceY * ny < 0) {
                nx = -nx;
                ny = -ny;
            }
            if (Math.abs(faceX * nx + faceY * ny) <= 1e-6) {
                return null;
            }
            double left = (a0[0] - b0[0]) * ux + (a0[1] - b0[1]) * uy;
            double right = (a1[0] - b0[0]) * ux + (a1[1] - b0[1]) * uy;
            List<double[]> result = new ArrayList<double[]>();
            // A face of zero length gets a single run classified at its first corner.
            if (length <= 1e-6) {
                result.add(new double[]{Math.min(left, right), Math.max(left, right),
                        kind(a0[0] + nx * PROBE_CM, a0[1] + ny * PROBE_CM)});
            } else {
                // The probe line runs parallel to the face, PROBE_CM outside it, so face corners
                // don't sit exactly on area boundaries.
                double bx0 = a0[0] + nx * PROBE_CM, by0 = a0[1] + ny * PROBE_CM;
                double bx1 = a1[0] + nx * PROBE_CM, by1 = a1[1] + ny * PROBE_CM;
                List<Double> fractions = new ArrayList<Double>();
                fractions.add(0.0);
                fractions.add(1.0);
                double minX = Math.min(bx0, bx1) - 1e-6, maxX = Math.max(bx0, bx1) + 1e-6;
                double minY = Math.min(by0, by1) - 1e-6, maxY = Math.max(by0, by1) + 1e-6;
                // Edges whose bounding box misses the probe line's box, widened by 1e-6, are
                // skipped before the exact intersection test.
                for (float[][] ring : this.edges) {
                    for (int i = 0; i < ring.length; i++) {
                        float[] p0 = ring[i], p1 = ring[(i + 1) % ring.length];
                        if (Math.max(p0[0], p1[0]) < minX || Math.min(p0[0], p1[0]) > maxX
                                || Math.max(p0[1], p1[1]) < minY || Math.min(p0[1], p1[1]) > maxY) {
                            continue;
                        }
                        double t = intersection(bx0, by0, bx1, by1, p0[0], p0[1], p1[0], p1[1]);
                        // Only crossings strictly inside the probe line split it; the ends 0 and 1
                        // are already in the list.
                        if (t > 0 && t < 1) {
                            fractions.add(t);
                        }
                    }
                }
                Collections.sort(fractions);
                for (int i = 0; i + 1 < fractions.size(); i++) {
                    double f0 = fractions.get(i);
                    double f1 = fractions.get(i + 1);
                    if (f1 - f0 <= 1e-9) {
                        continue;
                    }
                    double fm = (f0 + f1) / 2;
                    // Each interval between crossings has a single kind, sampled at its middle.
                    int kind = kind(bx0 + (bx1 - bx0) * fm, by0 + (by1 - by0) * fm);
                    double u0 = left + (right - left) * f0;
                    double u1 = left + (right - left) * f1;
                    result.add(new double[]{Math.min(u0, u1), Math.max(u0, u1), kind});
                }
                // Runs are kept in ascending axis order even when the face runs against the
                // midline direction.
                if (right < left) {
                    Collections.reverse(result);
                }
            }

            // Runs shorter than 0.05 cm count as barriers
            if (result.size() > 1) {
                for (double[] piece : result) {
                    if (piece[1] - piece[0] < SLIVER_CM) {
                        piece[2] = BARRIER;
                    }
                }
            }
            // Adjacent runs of the same kind are joined so that later steps see maximal runs.
            List<double[]> runs = new ArrayList<double[]>();
            for (double[] piece : result) {
                double[] last = runs.isEmpty() ? null : runs.get(runs.size() - 1);
                if (last != null && last[2] == piece[2]) {
                    last[1] = piece[1];
                } else {
                    runs.add(piece.clone());
                }
            }

            // Barrier runs take the kinds of their neighbours, split at their middle when they have two
            boolean onlyBarriers = true;
            for (double[] piece : runs) {
                onlyBarriers &= piece[2] == BARRIER;
            }
            if (!onlyBarriers) {
                for (int i = 0; i < runs.size(); i++) {
                    double[] piece = runs.get(i);
                    if (piece[2] != BARRIER) {
                        continue;
                    }
                    double[] before = null, after = null;
                    for (int k = i - 1; k >= 0; k--) {
                        if (runs.get(k)[2] != BARRIER) {
                            before = runs.get(k);
                            break;
                        }
                    }
                    for (int k = i + 1; k < runs.size(); k++) {
                        if (runs.get(k)[2] != BARRIER) {
                            after = runs.get(k);
                            break;
                        }
                    }
                    // A barrier between two other kinds is split at its middle. [0,3 INCLUDED],
                    // [3,5 BARRIER], [5,10 UNBOUNDED] becomes [0,4 INCLUDED] and [4,10 UNBOUNDED].
                    // A barrier at an end takes its only neighbour's kind.
                    if (before != null && after != null) {
                        double mark = (piece[0] + piece[1]) / 2;
                        runs.set(i, new double[]{piece[0], mark, before[2]});
                        runs.add(i + 1, new double[]{mark, piece[1], after[2]});
                        i++;
                    } else {
                        piece[2] = before != null ? before[2] : after[2];
                    }
                }
                List<double[]> joined = new ArrayList<double[]>();
                for (double[] piece : runs) {
                    double[] last = joined.isEmpty() ? null : joined.get(joined.size() - 1);
                    if (last != null && last[2] == piece[2]) {
                        last[1] = piece[1];
                    } else {
                        joined.add(piece);
                    }
                }
                runs = joined;
            }
            List<double[]> bounded = new ArrayList<double[]>();
            for (int i = 0; i < runs.size(); i++) {
                double[] piece = runs.get(i);
                // The last run reaches Double.MAX_VALUE so that positions past the face end, such
                // as mitered wall ends, still get a kind. kindAt gives positions before the first
                // run the first run's kind.
                bounded.add(new double[]{piece[0], i == runs.size() - 1 ? Double.MAX_VALUE : piece[1], piece[2]});
            }
            return bounded;
        }
    }

    // Attributes the two sides of a wall outline, whose first half and reversed second half are its two
    // faces, along its midline.
    private static void attributeWall(int wall, String wallId, float[][] ring, Classifier classifier,
                                      List<Correction> corrections, Area areaIn, Area debatableOutside,
                                      List<Segment> collected, List<Zone> zones, List<Limit> limits,
                                      Area excludedArea, List<float[][]> doorThresholds,
                                      List<String[]> evidence) {
        // Point i pairs with point n−1−i. A 6-point ring gives midline points from the pairs 0–5,
        // 1–4 and 2–3, and segment i lies between faces ring[i]→ring[i+1] and
        // ring[n−1−i]→ring[n−2−i].
        int n = ring.length;
        double[][] midline = new double[n / 2][];
        for (int i = 0; i < midline.length; i++) {
            midline[i] = new double[]{(ring[i][0] + ring[n - 1 - i][0]) / 2, (ring[i][1] + ring[n - 1 - i][1]) / 2};
        }
        double wallLength = 0;
        // offsets[i] is the midline length before point i, which turns local positions into
        // fractions of the whole wall.
        double[] offsets = new double[midline.length];
        for (int i = 1; i < midline.length; i++) {
            wallLength += Math.hypot(midline[i][0] - midline[i - 1][0], midline[i][1] - midline[i - 1][1]);
            offsets[i] = wallLength;
        }
        if (wallLength <= 1e-6) {
            return;
        }
        // Segments refer to the first midline point of the wall
        float refX = (float) midline[0][0];
        float refY = (float) midline[0][1];
        // Each midline segment is attributed on its own axis, starting at its first point, so
        // positions d0..d1 are local to this segment.
        for (int i = 0; i < midline.length - 1; i++) {
            float[] ip = ring[i];
            float[] ipn = ring[i + 1];
            float[] ie = ring[n - 1 - i];
            float[] ien = ring[n - 2 - i];
            double[] reference = midline[i];
            double[] referenceNext = midline[i + 1];
            double du = Math.hypot(referenceNext[0] - reference[0], referenceNext[1] - reference[1]);
            if (du <= 1e-6) {
                continue;
            }
            double ux = (referenceNext[0] - reference[0]) / du;
            double uy = (referenceNext[1] - reference[1]) / du;
            List<double[]> firstFace = classifier.face(ip, ipn, reference, referenceNext, ux, uy);
            List<double[]> secondFace = classifier.face(ie, ien, reference, referenceNext, ux, uy);
            // A segment where either face lies on the midline is skipped entirely.
            if (firstFace == null || secondFace == null) {
                continue;
            }
            // Positions along the midline where the attribution may change
            List<Double> cuts = new ArrayList<Double>();
            // The face corners may extend before 0 or past du where wall ends are mitered; those
            // overhangs are still attributed as head or tail pieces.
            double faceLow = Double.MAX_VALUE;
            double faceHigh = -Double.MAX_VALUE;
            for (float[] point : new float[][]{ip, ipn, ie, ien}) {
                double s = (point[0] - reference[0]) * ux + (point[1] - reference[1]) * uy;
                faceLow = Math.min(faceLow, s);
                faceHigh = Math.max(faceHigh, s);
            }
            for (double[] piece : firstFace) {
                cuts.add(piece[1]);
            }
            for (double[] piece : secondFace) {
                cuts.add(piece[1]);
            }
            cuts.add(0.0);
            cuts.add(du);
            // doorThresholds and evidence are null for walls without doors to unbounded territory.
            double[][] doorRanges = doorThresholds == null ? new double[0][] : new double[doorThresholds.size()][];
            for (int range = 0; range < doorRanges.length; range++) {
                float[][] threshold = doorThresholds.get(range);
                if (threshold == null) { // passage seen as wall: the whole range
                    doorRanges[range] = new double[]{-Double.MAX_VALUE, Double.MAX_VALUE};
                    continue;
                }
                double start = Double.MAX_VALUE;
                double end = -Double.MAX_VALUE;
                for (float[] point : threshold) {
                    double k = (point[0] - reference[0]) * ux + (point[1] - reference[1]) * uy;
                    start = Math.min(start, k);
                    end = Math.max(end, k);
                }
                doorRanges[range] = new double[]{start, end};
                cuts.add(start);
                cuts.add(end);
            }
            // Free ends of other walls whose continuation hits either face; their hits, padded by
            // PARTIAL_DISTANCE_CM, become cuts so that evidence can change there.
            List<RoomPassageDiscovery.End> frames = new ArrayList<RoomPassageDiscovery.End>();
            double[] firstOut = Classifier.outward(ip, ipn, reference, referenceNext, ux, uy);
            double[] secondOut = Classifier.outward(ie, ien, reference, referenceNext, ux, uy);
            for (RoomPassageDiscovery.End candidate : classifier.freeEnds) {
                if (candidate.wallId.equals(wallId)) {
                    continue;
                }
                boolean hit = false;
                for (double[] out : new double[][]{firstOut, secondOut}) {
                    double crossing = classifier.endHit(candidate, reference, ux, uy, out, faceLow, faceHigh);
                    if (!Double.isNaN(crossing)) {
                        hit = true;
                        cuts.add(crossing - PARTIAL_DISTANCE_CM);
                        cuts.add(crossing + PARTIAL_DISTANCE_CM);
                    }
                }
                if (hit) {
                    frames.add(candidate);
                }
            }
            // A correction's span ends become local cuts. For a 500 cm wall, this segment starting
            // at 200 cm and t0 = 0.5 not flipped, the cut lies 50 cm into the segment.
            if (corrections != null) {
                for (Correction correction : corrections) {
                    if (!correction.wallId.equals(wallId)) {
                        continue;
                    }
                    boolean reversedFragment = Math.hypot(midline[midline.length - 1][0] - correction.refX,
                            midline[midline.length - 1][1] - correction.refY)
                            < Math.hypot(midline[0][0] - correction.refX, midline[0][1] - correction.refY);
                    for (double t : new double[]{correction.t0, correction.t1}) {
                        double p = reversedFragment ? 1 - t : t;
                        cuts.add(p * wallLength - offsets[i]);
                    }
                }
            }
            // Cuts outside the face extent, or within MERGE of the previous kept bound, are
            // dropped. The Double.MAX_VALUE run ends fall out here.
            List<Double> bounds = new ArrayList<Double>();
            bounds.add(faceLow);
            Collections.sort(cuts);
            for (double cut : cuts) {
                if (cut > faceLow + MERGE && cut < faceHigh - MERGE && cut > bounds.get(bounds.size() - 1) + MERGE) {
                    bounds.add(cut);
                }
            }
            bounds.add(faceHigh);

            // Each cell is the quadrilateral between one face and the midline; strip cuts it
            // across the axis.
            float[][] firstCell = {ip, ipn, toPoint(referenceNext), toPoint(reference)};
            float[][] secondCell = {toPoint(reference), toPoint(referenceNext), ien, ie};
            for (int sub = 0; sub + 1 < bounds.size(); sub++) {
                double d0 = bounds.get(sub);
                double d1 = bounds.get(sub + 1);
                double dm = (d0 + d1) / 2;
                // Each sub-interval is classified at its middle on both faces.
                int firstKind = kindAt(firstFace, dm);
                int secondKind = kindAt(secondFace, dm);
                if (firstKind != INCLUDED && secondKind != INCLUDED) {
                    continue; // neither side is next to the region
                }
                // Fraction of the wall length at the interval's middle, clamped to this segment,
                // used to look up corrections.
                double s = (offsets[i] + Math.max(0, Math.min(du, dm))) / wallLength;
                // With a single interval the whole cell is used, saving the slab intersection.
                boolean single = bounds.size() == 2;
                // The interval lies in the overhang before the wall's first midline point or after
                // its last one.
                boolean atHead = i == 0 && dm < 0;
                boolean atTail = i == midline.length - 2 && dm > du;
                for (int side = 0; side < 2; side++) {
                    int kind = side == 0 ? firstKind : secondKind;
                    int other = side == 0 ? secondKind : firstKind;
                    float[][] cell = side == 0 ? firstCell : secondCell;
                    // The corrections are searched again for every side of every interval.
                    Area piece = single ? new Area(path(cell)) : strip(cell, reference, ux, uy, d0, d1);
                    int selected = choice(corrections, wallId, s, midline[0], midline[midline.length - 1]);
                    String reason = REASON_NEIGHBOUR;
                    String reasonEvidence = null;
                    float[] alongA = side == 0 ? ip : ie;
                    float[] alongB = side == 0 ? ipn : ien;
                    // An unbounded face first looks for a door range covering the interval middle,
                    // then for a free end of a partial drawing, and otherwise is exterior.
                    if (kind == UNBOUNDED) {
                        // evidence and doorThresholds share their indexes. The first range
                        // containing the position gives the passage id.
                        for (int k = 0; k < doorRanges.length && reasonEvidence == null; k++) {
                            if (dm >= doorRanges[k][0] - MERGE && dm <= doorRanges[k][1] + MERGE) {
                                reasonEvidence = evidence.get(k)[0];
                            }
                        }
                        if (reasonEvidence != null) {
                            reason = REASON_DOOR;
                        } else {
                            reasonEvidence = classifier.relatedEnd(frames, alongA, alongB, reference,
                                    referenceNext, ux, uy, Math.max(faceLow, d0), Math.min(faceHigh, d1),
                                    faceLow, faceHigh);
                            reason = reasonEvidence != null ? REASON_PARTIAL : REASON_EXTERIOR;
                        }
                    } else if (kind == VOID || kind == ENCLOSED) {
                        // Enclosed spaces keep the neighbour reason, voids get their own; both
                        // look up the evidence of the space beyond the face.
                        if (kind == VOID) {
                            reason = REASON_VOID;
                        }
                        reasonEvidence = classifier.spaceEvidence(alongA, alongB, reference,
                                referenceNext, ux, uy, Math.max(faceLow, Math.min(faceHigh, dm)));
                    }
                    // Exterior and void faces are kept, neighbour faces excluded, and door or
                    // partial-drawing faces left open.
                    int automatic = !REASON_EXTERIOR.equals(reason) && !REASON_VOID.equals(reason)
                            ? (REASON_NEIGHBOUR.equals(reason) ? EXCLUDE : OPEN)
                            : KEEP;
                    // Pieces facing the region are kept. For a piece whose other side faces the
                    // region: a barrier or an EXTERNAL choice keeps it, MID excludes it, and AUTO
                    // uses the automatic decision. An exterior face beyond a room is thus counted.
                    int decision = kind != INCLUDED && (other != INCLUDED || kind != BARRIER && selected != EXTERNAL)
                            ? (other == INCLUDED && selected != MID ? automatic : EXCLUDE)
                            : KEEP;
                    if (selected != AUTO) {
                        reason = REASON_CHOICE;
                    }

                    // Overhang pieces can be shared with another wall's end, so they are deferred
                    // as zones whatever their kind.
                    if (atHead || atTail) {
                        // Wall end pieces are decided later with the other walls sharing them
                        zones.add(new Zone(wall, piece, side == 0 ? (atHead ? ip : ipn) : (atHead ? ie : ien),
                                toPoint(atHead ? reference : referenceNext), decision));
                    } else if (kind == INCLUDED) {
                        areaIn.add(piece);
                    } else if (other == INCLUDED) {
                        // Barrier pieces facing the region are counted without producing a
                        // segment.
                        if (kind == BARRIER) {
                            areaIn.add(piece);
                        } else {
                            boolean pending = decision == OPEN;
                            boolean external = decision == KEEP;
                            if (external) {
                                areaIn.add(piece);
                            } else if (pending) {
                                debatableOutside.add(piece);
                            } else {
                                excludedArea.add(piece);
                            }
                            // Excluded faces are limited at the midline, the others at their outer face
                            float[] pA = decision == EXCLUDE ? toPoint(reference) : alongA;
                            float[] pB = decision == EXCLUDE ? toPoint(referenceNext) : alongB;
                            double pO0 = (pA[0] - reference[0]) * ux + (pA[1] - reference[1]) * uy;
                            double pO1 = (pB[0] - reference[0]) * ux + (pB[1] - reference[1]) * uy;
                            // The piece edge is clipped to the interval d0..d1, and degenerate
                            // edges yield no limit.
                            double ivl0 = Math.max(d0, Math.min(pO0, pO1));
                            double ivl1 = Math.min(d1, Math.max(pO0, pO1));
                            if (ivl1 > ivl0 && Math.abs(pO1 - pO0) > 1e-6) {
                                double halfThickness = Math.abs(Classifier.outward(alongA, alongB, reference,
                                        referenceNext, ux, uy)[2]);
                                // Thickness is twice the face's distance from the midline. The
                                // limit is open when pending and lies on the midline when
                                // excluded.
                                limits.add(new Limit(wall, wallId, s, 2 * halfThickness, pending,
                                        decision == EXCLUDE, on(pA, pB, pO0, pO1, ivl0), on(pA, pB, pO0, pO1, ivl1)));
                            }
                            // The segment's midline span is clamped to this midline segment, so
                            // overhang positions map to its end points.
                            double c0 = Math.max(0, Math.min(du, d0));
                            double c1 = Math.max(0, Math.min(du, d1));
                            float[][] line = {{(float) (reference[0] + ux * c0), (float) (reference[1] + uy * c0)},
                                    {(float) (reference[0] + ux * c1), (float) (reference[1] + uy * c1)}};
                            // Fractions use the whole wall length: with offsets[i] = 200, c0 = 0,
                            // c1 = 50 and a 500 cm wall, the segment spans 0.4..0.5.
                            Segment segment = new Segment(wallId, (offsets[i] + c0) / wallLength,
                                    (offsets[i] + c1) / wallLength, kind, selected, pending, external,
                                    area(piece), line, refX, refY, reason, reasonEvidence);
                            if (pending) {
                                // Pending pieces keep a copy of their area so that zones and
                                // corners can add to it before the band is built.
                                segment.pendingPiece = new Area(piece);
                            }
                            addSegment(collected, segment);
                        }
                    }
                }
            }
        }
    }

    // Appends a segment, merging it with the previous one when it continues it with the same attribution.
    private static void addSegment(List<Segment> collected, Segment candidate) {
        // Empty candidates, with no span and no area, are ignored.
        if (candidate.t1 - candidate.t0 <= MERGE && candidate.outerAreaCm2 <= 1e-6) {
            return;
        }

        if (!collected.isEmpty()) {
            Segment previous = collected.get(collected.size() - 1);
            // Merging requires the same wall, kind, choice, reason, pending flag and evidence, and
            // a span that starts where the previous one ends both in t and in exact midline
            // coordinates.
            if (previous.wallId.equals(candidate.wallId) && previous.neighbour == candidate.neighbour
                    && previous.choice == candidate.choice && previous.reason.equals(candidate.reason)
                    && previous.pending == candidate.pending && Math.abs(previous.t1 - candidate.t0) <= 1e-6
                    && (previous.evidence == null ? candidate.evidence == null
                    : previous.evidence.equals(candidate.evidence))
                    && previous.line[1][0] == candidate.line[0][0]
                    && previous.line[1][1] == candidate.line[0][1]) {
                Segment merged = new Segment(previous.wallId, previous.t0, candidate.t1, previous.neighbour,
                        previous.choice, previous.pending, previous.external,
                        previous.outerAreaCm2 + candidate.outerAreaCm2,
                        new float[][]{previous.line[0], candidate.line[1]},
                        previous.refX, previous.refY, previous.reason, previous.evidence);
                // The merged segment reuses, and grows, the previous segment's pending area.
                if (previous.pendingPiece != null) {
                    merged.pendingPiece = previous.pendingPiece;
                    if (candidate.pendingPiece != null) {
                        merged.pendingPiece.add(candidate.pendingPiece);
                    }
                }
                collected.set(collected.size() - 1, merged);
                return;
            }
        }
        collected.add(candidate);
    }

    /**
     * Returns the kind of the first run ending at or after s, or the last run's kind otherwise.
     */
    private static int kindAt(List<double[]> runs, double s) {
        for (double[] pair : runs) {
            if (s <= pair[1]) {
                return (int) pair[2];
            }
        }
        return (int) runs.get(runs.size() - 1)[2];
    }

    private static float[] toPoint(double[] p) {
        return new float[]{(float) p[0], (float) p[1]};
    }

    /**
     * Outer rings have negative signed area in this convention, so negating and summing adds outer
     * rings and subtracts holes.
     */
    static double area(Area area) {
        double result = 0;
        for (float[][] ring : RoomBoundaryAnalysis.rings(area)) {
            result -= signedArea(ring);
        }
        return result;
    }

    /**
     * A ring touches a region when the ring, widened by 1 cm on each side through a 2-unit stroke
     * of its outline, overlaps it. Null rings or rings with fewer than three points never touch.
     */
    static boolean touches(float[][] ring, Area region) {
        if (ring == null || ring.length < 3) {
            return false;
        }
        Area touched = new Area(path(ring));
        touched.add(new Area(new BasicStroke(2f).createStrokedShape(path(ring))));
        touched.intersect(region);
        return !touched.isEmpty();
    }

    // Part of the ring between the positions t0 and t1 along the axis (ux, uy) from reference.
    private static Area strip(float[][] ring, double[] reference, double ux, double uy, double t0, double t1) {
        // The slab reaches 100000 cm on each side of the axis, which is taken to exceed any wall.
        double span = 100_000;
        double px = -uy;
        double py = ux;
        double ax = reference[0] + ux * t0;
        double ay = reference[1] + uy * t0;
        double bx = reference[0] + ux * t1;
        double by = reference[1] + uy * t1;
        Path2D.Double slab = new Path2D.Double();
        slab.moveTo(ax + px * span, ay + py * span);
        slab.lineTo(bx + px * span, by + py * span);
        slab.lineTo(bx - px * span, by - py * span);
        slab.lineTo(ax - px * span, ay - py * span);
        slab.closePath();
        Area result = new Area(path(ring));
        result.intersect(new Area(slab));
        return result;
    }

    // Orders a threshold rectangle like a wall outline, choosing as wall ends the pair of opposite
    // sides that abut the most walls.
    static float[][] thresholdAsWall(float[][] ring, Area barriers) {
        // Only four-point thresholds can be reordered; other shapes are barriers only.
        if (ring.length != 4) {
            return null;
        }
        // In the original order the midline pairs points 0–3 and 1–2, so sides 1–2 and 3–0 are the
        // wall ends; across1 counts walls beyond those. On a tie the original order is kept.
        int across1 = cap(ring[1], ring[2], ring, barriers) + cap(ring[3], ring[0], ring, barriers);
        int across0 = cap(ring[0], ring[1], ring, barriers) + cap(ring[2], ring[3], ring, barriers);
        return across1 >= across0
                ? new float[][]{ring[0], ring[1], ring[2], ring[3]}
                : new float[][]{ring[1], ring[2], ring[3], ring[0]};
    }

    /**
     * Probes PROBE_CM beyond the side's midpoint, away from the centroid of the four points, and
     * returns 1 when that probe lies in a wall.
     */
    private static int cap(float[] a, float[] b, float[][] ring, Area barriers) {
        double mx = 0, my = 0;
        for (float[] point : ring) {
            mx += point[0] / 4;
            my += point[1] / 4;
        }
        double dx = (a[0] + b[0]) / 2 - mx;
        double dy = (a[1] + b[1]) / 2 - my;
        double length = Math.hypot(dx, dy);
        return length <= 1e-9 ? 0 : (barriers.contains((a[0] + b[0]) / 2 + dx / length * PROBE_CM,
                (a[1] + b[1]) / 2 + dy / length * PROBE_CM) ? 1 : 0);
    }

    private ApartmentBoundaryAttribution() {
    }

    /**
     * Shoelace formula in double precision. Counter-clockwise rings come out positive in a y-up
     * frame.
     */
    public static double signedArea(float[][] ring) {
        double sum = 0;
        for (int i = 0; i < ring.length; i++) {
            float[] a = ring[i];
            float[] b = ring[(i + 1) % ring.length];
            sum += (double) a[0] * b[1] - (double) b[0] * a[1];
        }
        return sum / 2;
    }

    /**
     * Deep copy: each point array is cloned so callers can't alter the result's rings.
     */
    private static List<float[][]> copy(List<float[][]> rings) {
        List<float[][]> result = new ArrayList<float[][]>();
        for (float[][] source : rings) {
            float[][] ring = new float[source.length][];
            for (int i = 0; i < source.length; i++) {
                ring[i] = source[i].clone();
            }
            result.add(ring);
        }
        return result;
    }

    /**
     * Checked once per gap, wall ring and limit, so interrupting the calling thread stops a long
     * attribution with CancellationException.
     */
    private static void check() {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
    }

    /**
     * The ring must have at least one point; the path is closed back to it.
     */
    static Path2D path(float[][] ring) {
        Path2D.Double path = new Path2D.Double();
        path.moveTo(ring[0][0], ring[0][1]);
        for (int i = 1; i < ring.length; i++) {
            path.lineTo(ring[i][0], ring[i][1]);
        }
        path.closePath();
        return path;
    }
}

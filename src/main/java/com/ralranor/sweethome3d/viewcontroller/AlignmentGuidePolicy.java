/*
 * Chooses which alignment guides to draw while an item is dragged: organize pools the captured,
 * traced and remote relations, ranks them, then keeps at most MAX_GUIDES that are near the cursor
 * and not redundant with guides already kept. localReferences applies the same reach to plain
 * selectable items and returns them nearest first. Both scale the reach by the caller's tolerance,
 * so guide and reference filtering grow or shrink together with the view scale.
 */
package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Selectable;

import java.awt.geom.Line2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/** Selects the small set of nearby guides shown while dragging. */
public final class AlignmentGuidePolicy {
    /** Distance, in tolerance units, beyond which a reference is no longer considered local. */
    private static final double LOCAL_REACH = 240;

    /**
     * The acceptance loop in organize stops as soon as this many guides are kept, so candidates
     * after that point are never examined.
     */
    public static final int MAX_GUIDES = 2;

    private AlignmentGuidePolicy() {
    }

    public static List<ExactAlignment.Relation> organize(ExactAlignment.Relation captured,
            ExactAlignment.Relation traced, List<ExactAlignment.Relation> remote,
            float x, float y, double realTolerance) {
        // Clamping keeps the reach and the redundancy thresholds above zero even when the caller
        // passes zero or a negative tolerance.
        double tolerance = Math.max(1e-6, realTolerance);
        // Integer.MAX_VALUE is passed as the merge limit, so the count is capped only later by
        // MAX_GUIDES; the traced relation, if any, joins the same pool.
        List<ExactAlignment.Relation> candidates =
                new ArrayList<>(ExactAlignment.merge(captured, remote, Integer.MAX_VALUE));
        if (traced != null) {
            candidates.add(traced);
        }
        // Order is by priority first (captured, traced face, exact, other) and then by ascending
        // score, so the best guides are offered to the loop first.
        Collections.sort(candidates, new Comparator<ExactAlignment.Relation>() {
            @Override
            public int compare(ExactAlignment.Relation a, ExactAlignment.Relation b) {
                int priority = Integer.compare(priority(a), priority(b));
                if (priority == 0) {
                    priority = Double.compare(score(a, x, y), score(b, x, y));
                }
                return priority;
            }
        });
        List<ExactAlignment.Relation> shown = new ArrayList<>();
        for (ExactAlignment.Relation candidate : candidates) {
            // Captured and traced-face guides are kept whatever their distance; only the others
            // must lie within the local reach.
            boolean protect = candidate.isCaptured() || ExactAlignment.isTracedFace(candidate);
            // For example, with tolerance 0.5 the reach is 240 × 0.5 = 120, so a non-protected
            // guide whose reference is 130 away is skipped.
            if (!protect && referenceDistance(candidate, x, y) > LOCAL_REACH * tolerance) {
                continue;
            }
            boolean redundant = false;
            for (ExactAlignment.Relation accepted : shown) {
                // A guide parallel to one already shown adds nothing, and because of the sort
                // order the one kept is the higher-ranked of the two.
                if (sameDirection(accepted, candidate, tolerance)) {
                    redundant = true;
                    break;
                }
                // An approaching guide is dropped once a captured or exact guide is shown
                if (candidate.getState() == ExactAlignment.State.APPROACH
                        && (accepted.isCaptured()
                        || accepted.getState() == ExactAlignment.State.EXACT)) {
                    redundant = true;
                    break;
                }
            }
            if (!redundant) {
                shown.add(candidate);
                // Stopping here keeps the result at two guides at most.
                if (shown.size() == MAX_GUIDES) {
                    break;
                }
            }
        }
        return shown;
    }

    /**
     * Returns the references close to the given point, sorted from the nearest.
     */
    static List<Selectable> localReferences(List<Selectable> all,
            float x, float y, double realTolerance) {
        // The reach uses the raw tolerance, unlike organize, which clamps it first.
        final double reach = LOCAL_REACH * realTolerance;
        List<Selectable> local = new ArrayList<>();
        for (Selectable item : all) {
            if (distanceToItem(item, x, y) <= reach) {
                local.add(item);
            }
        }
        // Distances are recomputed on each comparison rather than cached from the filtering pass.
        Collections.sort(local, new Comparator<Selectable>() {
            @Override
            public int compare(Selectable a, Selectable b) {
                return Double.compare(distanceToItem(a, x, y), distanceToItem(b, x, y));
            }
        });
        return local;
    }

    private static double distanceToItem(Selectable item, float x, float y) {
        float [][] points = item.getPoints();
        double distance = Double.POSITIVE_INFINITY;
        // The modulo also takes the segment from the last point back to the first, so each outline
        // is treated as closed.
        for (int i = 0; i < points.length; i++) {
            float [] a = points [i];
            float [] b = points [(i + 1) % points.length];
            // Rooms and polylines are measured only to their vertices; every other item is
            // measured to the nearest point on each outline edge.
            distance = Math.min(distance,
                    (item instanceof Room || item instanceof Polyline)
                            ? Math.hypot(a [0] - x, a [1] - y)
                            : Line2D.ptSegDist(a [0], a [1], b [0], b [1], x, y));
        }
        // A piece of furniture also counts as near when the cursor is close to its center, even if
        // far from its outline.
        if (item instanceof HomePieceOfFurniture) {
            HomePieceOfFurniture piece = (HomePieceOfFurniture) item;
            distance = Math.min(distance, Math.hypot(piece.getX() - x, piece.getY() - y));
        }
        return distance;
    }

    /**
     * Lower values sort first: 0 for captured, 1 for a traced face, 2 for exact and 3 for
     * everything else.
     */
    private static int priority(ExactAlignment.Relation relation) {
        if (relation.isCaptured()) {
            return 0;
        }
        if (ExactAlignment.isTracedFace(relation)) {
            return 1;
        }
        return relation.getState() == ExactAlignment.State.EXACT ? 2 : 3;
    }

    /**
     * The moved point's offset from the cursor counts a quarter as much; for example, a reference
     * distance of 8 plus a moved offset of 4 scores 8 + 1 = 9.
     */
    private static double score(ExactAlignment.Relation relation, float x, float y) {
        float [] moved = relation.getMovedPoint();
        return referenceDistance(relation, x, y)
                + 0.25 * Math.hypot(moved [0] - x, moved [1] - y);
    }

    /**
     * Measures the shortest distance from the cursor or the moved point to
     * the reference point, or to the referenced object for non point references.
     */
    private static double referenceDistance(ExactAlignment.Relation relation,
            float x, float y) {
        float [] moved = relation.getMovedPoint();
        float [] reference = relation.getReferencePoint();
        // The reference is near if either the cursor or the dragged point is close to it.
        double distance = Math.min(
                Math.hypot(reference [0] - x, reference [1] - y),
                Math.hypot(reference [0] - moved [0], reference [1] - moved [1]));
        Object referenceItem = relation.getReferenceItem();
        ExactAlignment.Kind kind = relation.getReferenceKind();
        boolean point = kind == ExactAlignment.Kind.END
                || kind == ExactAlignment.Kind.CORNER
                || kind == ExactAlignment.Kind.VERTEX
                || kind == ExactAlignment.Kind.DIMENSION_END
                || kind == ExactAlignment.Kind.DIMENSION_ANCHOR;
        // Point-like references keep this point distance; other kinds are measured against the
        // referenced object's outline.
        if (point) {
            return distance;
        }
        // For non-point references on a selectable item, the point distance is replaced by the
        // closest distance from the cursor or moved point to any edge of the item's closed
        // outline; items that are not selectable keep the point distance.
        if (referenceItem instanceof Selectable) {
            float [][] points = ((Selectable) referenceItem).getPoints();
            distance = Double.POSITIVE_INFINITY;
            for (int i = 0; i < points.length; i++) {
                float [] start = points [i];
                float [] end = points [(i + 1) % points.length];
                distance = Math.min(distance, Math.min(
                        Line2D.ptSegDist(start [0], start [1], end [0], end [1], x, y),
                        Line2D.ptSegDist(start [0], start [1], end [0], end [1],
                                moved [0], moved [1])));
            }
        }
        return distance;
    }

    private static boolean sameDirection(ExactAlignment.Relation a,
            ExactAlignment.Relation b, double tolerance) {
        float [][] guideA = a.getGuide();
        float [][] guideB = b.getGuide();
        double ax = guideA [1][0] - guideA [0][0];
        double ay = guideA [1][1] - guideA [0][1];
        double bx = guideB [1][0] - guideB [0][0];
        double by = guideB [1][1] - guideB [0][1];
        double lengthA = Math.hypot(ax, ay);
        double lengthB = Math.hypot(bx, by);
        // A guide no longer than the tolerance has no usable direction, so two guides count as the
        // same only when their moved points and their reference points both lie within 4 ×
        // tolerance of each other.
        if (lengthA <= tolerance || lengthB <= tolerance) {
            float [] movedA = a.getMovedPoint();
            float [] movedB = b.getMovedPoint();
            float [] refA = a.getReferencePoint();
            float [] refB = b.getReferencePoint();
            return Math.hypot(movedA [0] - movedB [0], movedA [1] - movedB [1])
                    <= tolerance * 4
                    && Math.hypot(refA [0] - refB [0], refA [1] - refB [1])
                    <= tolerance * 4;
        }
        // The absolute cross product divided by both lengths is the sine of the angle between the
        // guides, so opposite directions also match; the limit 1e-3 allows roughly 0.057 degrees.
        double cross = Math.abs(ax * by - ay * bx);
        return cross <= 1e-3 * lengthA * lengthB;
    }
}

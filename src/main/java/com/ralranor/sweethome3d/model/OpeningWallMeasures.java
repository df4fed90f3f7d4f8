/*
 * Finds the straight wall run a door or window sits in, and four points to dimension it on one
 * wall face: run start, both jambs and run end. measure turns each candidate wall into a Local in
 * the piece's frame, where u runs along its width, v runs across it and the origin is its center.
 * It then picks the single parallel wall band that covers the opening. side grows the run along
 * one face of that band by chaining touching parallel walls, and cuts it at walls standing in
 * front. When no wall covers the opening, jambs measures the gap between the walls on either side
 * instead. Ambiguous layouts return null.
 */
package com.ralranor.sweethome3d.model;

import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class OpeningWallMeasures {
    /**
     * Tolerances in plan units, except PARALLEL, which caps sideways drift as a share of wall
     * length: a 500 long wall may drift 1 across the piece axis and still count as parallel.
     */
    private static final double PARALLEL = 0.002;
    /**
     * CONTACT is the gap under which faces or ends count as touching, COVER the slack when a wall
     * must span the whole opening, and TIE the margin by which the second face's run must be
     * shorter to win.
     */
    private static final double CONTACT = 0.05;
    /**
     * Probe depths just inside a face, to sample walls lying on it, and well outside it, to find
     * walls standing in front.
     */
    private static final double FACE_INSIDE = 0.001;
    private static final double FACE_OUTSIDE = 0.25;
    private static final double COVER = 0.01;
    private static final double TIE = 0.5;

    /**
     * How a run end was found: a free wall end, an end joined to another wall, a wall crossing in
     * front of the face, or the opening's own jamb when nothing extends past it.
     */
    public enum Limit {
        WALL_END,
        JUNCTION,
        CROSSING_WALL,
        JAMB
    }

    public final List<String> wallIds;
    /**
     * Four plan points along the measured face, in run order: run start, first jamb, second jamb,
     * run end.
     */
    public final float [] limitA;
    public final float [] jambA;
    public final float [] jambB;
    public final float [] limitB;
    public final Limit referenceA;
    public final Limit referenceB;
    /**
     * Lengths from run start to the first jamb, of the opening, and from the second jamb to run
     * end; getRunLength sums them, e.g. 30 + 80 + 45 = 155.
     */
    public final double offsetA;
    public final double width;
    public final double offsetB;
    /**
     * dir is the unit vector along the piece width; out is the unit normal pointing to the
     * measured face, and face is that side as -1 or 1.
     */
    public final double dirX;
    public final double dirY;
    public final double outX;
    public final double outY;
    public final int face;

    private OpeningWallMeasures(List<String> wallIds, float [][] limits, Limit referenceA,
                                Limit referenceB, double offsetA, double width, double offsetB,
                                double dirX, double dirY, double outX, double outY, int face) {
        this.wallIds = Collections.unmodifiableList(wallIds);
        this.limitA = limits [0];
        this.jambA = limits [1];
        this.jambB = limits [2];
        this.limitB = limits [3];
        this.referenceA = referenceA;
        this.referenceB = referenceB;
        this.offsetA = offsetA;
        this.width = width;
        this.offsetB = offsetB;
        this.dirX = dirX;
        this.dirY = dirY;
        this.outX = outX;
        this.outY = outY;
        this.face = face;
    }

    public double getRunLength() {
        return this.offsetA + this.width + this.offsetB;
    }

    public static OpeningWallMeasures measure(HomeDoorOrWindow piece, Collection<Wall> walls, Level preferredLevel) {
        return measure(piece, walls, preferredLevel, 0);
    }

    /**
     * Measures {@code piece} against {@code walls} and returns the wall run to dimension, or
     * {@code null} when it can't be determined. A non-zero {@code forcedSide} (+1 or -1)
     * selects the face of the band to measure; {@code 0} tries both faces, starting with
     * the one opposite to the side the door opens toward.
     */
    public static OpeningWallMeasures measure(HomeDoorOrWindow piece, Collection<Wall> walls,
                                              Level preferredLevel, int forcedSide) {
        double width = piece.getWidth();
        // The negated comparisons also reject NaN sizes.
        if (!(width > 0) || !(piece.getDepth() > 0)) {
            return null;
        }
        double pieceX = piece.getX();
        double pieceY = piece.getY();
        double cosAngle = Math.cos(piece.getAngle());
        double sinAngle = Math.sin(piece.getAngle());
        List<Local> locals = new ArrayList<Local>();
        for (Wall wall : walls) {
            // Skips walls on other levels and walls that don't overlap the piece vertically.
            if (!wall.isAtLevel(preferredLevel) || !reaches(piece, wall)) {
                continue;
            }
            Local local = local(wall, pieceX, pieceY, cosAngle, sinAngle);
            if (local == null) {
                continue;
            }
            if (local.curved && contains(local.polygon, 0, 0)) {
                // The opening lies inside a curved wall: there is no straight run to measure.
                return null;
            }
            locals.add(local);
        }

        List<Local> band = new ArrayList<Local>();
        for (Local local : locals) {
            // A band wall is straight and parallel, its thickness plus CONTACT holds the center
            // line, and it spans the full width less COVER at each end.
            if (local.bandContains(0) && local.min <= -width / 2 + COVER && local.max >= width / 2 - COVER) {
                band.add(local);
            }
        }
        if (band.size() > 1) {
            // Several walls cover the opening: the reference is ambiguous.
            return null;
        }

        // Walls beside the jambs must have faces between width/2 - depth and width/2 + 2*depth
        // from the center: with width 80 and depth 20, that is between 20 and 80.
        double maxJambReach = width / 2 + 2 * piece.getDepth();
        if (band.isEmpty()) {
            // No wall runs through the opening: look for the walls beside its jambs.
            Local near = null;
            Local far = null;
            double nearLow = -Double.MAX_VALUE;
            double farHigh = Double.MAX_VALUE;
            for (Local local : locals) {
                // Spans are read on the center line v = 0; near keeps the wall ending closest
                // before the center, far the wall starting closest after it.
                double[] span = local.extentAt(0);
                if (span == null) {
                    continue;
                }
                if (span [0] < 0 && span [1] > 0) {
                    // A wall crosses the center of the opening: there is no gap to measure.
                    return null;
                }
                if (span [1] <= 0 && span [1] > nearLow) {
                    nearLow = span [1];
                    near = local;
                }
                if (span [0] >= 0 && span [0] < farHigh) {
                    farHigh = span [0];
                    far = local;
                }
            }
            if (near == null || far == null || near == far
                    || -nearLow > maxJambReach || farHigh > maxJambReach
                    || -nearLow < width / 2 - piece.getDepth() || farHigh < width / 2 - piece.getDepth()) {
                return null;
            }
            // A jamb wall that is itself a band wall becomes the reference, so the run is measured
            // on its faces; if both qualify, near is used.
            if (near.bandContains(0)) {
                band.add(near);
            }
            if (far.bandContains(0)) {
                band.add(far);
            }
            if (band.isEmpty()) {
                return jambs(piece, near, far, nearLow, farHigh, pieceX, pieceY, cosAngle, sinAngle, forcedSide);
            }
        }

        Local reference = band.get(0);
        Side side = null;
        int facing = swingSide(piece);
        // Without a forced side, the face opposite the swing is tried first; the other face
        // replaces it only when its run is shorter by more than TIE. A face returning null is
        // skipped.
        int [] signs = forcedSide != 0
                ? new int [] {forcedSide}
                : new int [] {-facing, facing};
        for (int sign : signs) {
            Side candidate = side(sign, reference, locals, width);
            if (candidate != null && (side == null || candidate.length() < side.length() - TIE)) {
                side = candidate;
            }
        }
        if (side == null) {
            return null;
        }

        double startU = side.start;
        double endU = side.end;
        double face = side.face;
        List<String> ids = new ArrayList<String>();
        for (Local runWall : side.run) {
            ids.add(runWall.wall.getId());
        }
        float [][] limits = {
            point(pieceX, pieceY, cosAngle, sinAngle, startU, face),
            point(pieceX, pieceY, cosAngle, sinAngle, -width / 2, face),
            point(pieceX, pieceY, cosAngle, sinAngle, width / 2, face),
            point(pieceX, pieceY, cosAngle, sinAngle, endU, face)
        };
        // A run from u -70 to 85 around an 80 wide opening gives offsetA 30 and offsetB 45; out is
        // the v axis turned toward the chosen face.
        return new OpeningWallMeasures(ids, limits, side.kindA, side.kindB, -width / 2 - startU,
            width, endU - width / 2, cosAngle, sinAngle, -sinAngle * side.sign, cosAngle * side.sign,
            side.sign);
    }

    /** One face of the band and the parallel wall run that the opening carves on it. */
    private static Side side(int sign, Local reference, List<Local> locals, double width) {
        Side side = new Side();
        side.sign = sign;
        // The face is the reference wall's surface on this side. Probing FACE_INSIDE inside it
        // samples walls lying on that surface rather than their outer edge.
        side.face = reference.axis + sign * reference.half;
        side.start = -width / 2;
        side.end = width / 2;
        double probe = side.face - sign * FACE_INSIDE;
        List<Local> parallel = new ArrayList<Local>();
        for (Local other : locals) {
            // Only straight parallel walls whose surface on the same side lies within CONTACT of
            // this face can extend the run.
            if (other.parallel && !other.curved
                    && Math.abs(other.axis + sign * other.half - side.face) <= CONTACT) {
                parallel.add(other);
            }
        }
        Local endA = null;
        Local endB = null;
        boolean grew = true;
        // Repeats until nothing grows, so chains of touching walls join whatever their list order;
        // an extension must begin more than CONTACT/10 beyond the current end and reach within
        // CONTACT of it.
        while (grew) {
            grew = false;
            for (Local other : parallel) {
                double[] span = other.extentAt(probe);
                if (span == null) {
                    continue;
                }
                if (span [0] < side.start - CONTACT * 0.1 && span [1] >= side.start - CONTACT) {
                    side.start = span [0];
                    endA = other;
                    grew = true;
                }
                if (span [1] > side.end + CONTACT * 0.1 && span [0] <= side.end + CONTACT) {
                    side.end = span [1];
                    endB = other;
                    grew = true;
                }
            }
        }
        // If no wall extends past either jamb, this face has no run of its own.
        if (endA == null && endB == null) {
            return null;
        }
        // The run keeps every parallel wall touching the final extent, including walls lying
        // wholly inside it.
        for (Local other : parallel) {
            double[] span = other.extentAt(probe);
            if (span != null && span [1] >= side.start - CONTACT && span [0] <= side.end + CONTACT) {
                side.run.add(other);
            }
        }
        side.kindA = endA == null ? Limit.JAMB
                : endKind(endA, side.start);
        side.kindB = endB == null ? Limit.JAMB : endKind(endB, side.end);

        // Sampled FACE_OUTSIDE in front of the face, a wall overlapping the opening rejects this
        // face, and one beside it cuts the run where it meets the face, never inside the jamb.
        double outer = side.face + sign * FACE_OUTSIDE;
        for (Local other : locals) {
            if (side.run.contains(other)) {
                continue;
            }
            double[] span = other.extentAt(outer);
            if (span == null) {
                continue;
            }
            if (span [1] > -width / 2 + COVER && span [0] < width / 2 - COVER) {
                // A wall stands in front of the opening on this face.
                return null;
            }
            if (span [1] <= -width / 2 + COVER) {
                if (span [1] > side.start + CONTACT) {
                    side.start = Math.min(span [1], -width / 2);
                    side.kindA = Limit.CROSSING_WALL;
                }
            } else if (span [0] < side.end - CONTACT) {
                side.end = Math.max(span [0], width / 2);
                side.kindB = Limit.CROSSING_WALL;
            }
        }
        return side;
    }

    private static Limit endKind(Local local, double at) {
        // Uses the wall end nearer the run limit; it is a junction when another wall is attached
        // at that end.
        boolean startEnd = Math.abs(local.startU - at) <= Math.abs(local.endU - at);
        return (startEnd ? local.wall.getWallAtStart() : local.wall.getWallAtEnd()) != null
            ? Limit.JUNCTION : Limit.WALL_END;
    }

    /** No wall runs through the opening: the run spans the gap between the walls beside its jambs. */
    private static OpeningWallMeasures jambs(HomeDoorOrWindow piece, Local near, Local far,
                                             double nearLow, double farHigh, double pieceX, double pieceY,
                                             double cosAngle, double sinAngle, int forcedSide) {
        double width = piece.getWidth();
        double halfDepth = piece.getDepth() / 2;
        // The face defaults to the side opposite the swing, as in measure, and lies on the piece's
        // own depth, since no band wall defines it here.
        int side = forcedSide != 0 ? forcedSide : -swingSide(piece);
        double face = side * halfDepth;
        float [][] limits = {
            point(pieceX, pieceY, cosAngle, sinAngle, nearLow, face),
            point(pieceX, pieceY, cosAngle, sinAngle, -width / 2, face),
            point(pieceX, pieceY, cosAngle, sinAngle, width / 2, face),
            point(pieceX, pieceY, cosAngle, sinAngle, farHigh, face)
        };
        List<String> ids = new ArrayList<String>(
            Arrays.asList(near.wall.getId(), far.wall.getId()));
        // Offsets are clamped at 0 because a jamb wall may reach up to one depth into the opening:
        // width 80 and nearLow -35 give -5, reported as 0.
        return new OpeningWallMeasures(ids, limits, Limit.JAMB, Limit.JAMB,
            Math.max(0, -width / 2 - nearLow), width, Math.max(0, farHigh - width / 2),
            cosAngle, sinAngle, -sinAngle * side, cosAngle * side, side);
    }

    /**
     * The side (-1 or 1) of the piece axis where its sashes lie, that is the side
     * the door opens toward.
     */
    private static int swingSide(HomeDoorOrWindow piece) {
        // Sums the v coordinate of each sash outline's bounding-box center; a zero sum, including
        // a piece with no sashes, yields 1.
        double sum = 0;
        for (Sash sash : piece.getSashes()) {
            Rectangle2D box = OpeningPlanGeometry.sashShape(piece, sash).getBounds2D();
            sum += -(box.getCenterX() - piece.getX()) * Math.sin(piece.getAngle())
                 +  (box.getCenterY() - piece.getY()) * Math.cos(piece.getAngle());
        }
        return sum < 0 ? -1 : 1;
    }

    private static boolean reaches(HomeDoorOrWindow piece, Wall wall) {
        // A wall without a height counts as 250 high, and a sloped wall uses its higher end; the
        // piece must start below that top and end above the floor.
        float wallTop = wall.getHeight() == null ? 250 : wall.getHeight();
        if (wall.getHeightAtEnd() != null) {
            wallTop = Math.max(wallTop, wall.getHeightAtEnd());
        }
        return piece.getElevation() < wallTop && piece.getElevation() + piece.getHeight() > 0;
    }

    private static Local local(Wall wall, double pieceX, double pieceY, double cosAngle, double sinAngle) {
        float [][] points = wall.getPoints();
        if (points.length < 3) {
            return null;
        }
        double [][] polygon = new double [points.length] [];
        for (int i = 0; i < points.length; i++) {
            double dx = points [i] [0] - pieceX;
            double dy = points [i] [1] - pieceY;
            // Rotates into the piece frame: u along (cos, sin), v along (-sin, cos); point applies
            // the inverse.
            polygon [i] = new double [] {dx * cosAngle + dy * sinAngle, -dx * sinAngle + dy * cosAngle};
        }
        double wallDx = wall.getXEnd() - wall.getXStart();
        double wallDy = wall.getYEnd() - wall.getYStart();
        double length = Math.hypot(wallDx, wallDy);
        boolean curved = wall.getArcExtent() != null && wall.getArcExtent() != 0;
        // Parallel when the cross product of the wall direction and the piece axis is within
        // PARALLEL of the wall length; a zero-length wall never counts.
        boolean parallel = length > 0 && Math.abs(wallDx * sinAngle - wallDy * cosAngle) <= length * PARALLEL;
        double startX = wall.getXStart() - pieceX;
        double startY = wall.getYStart() - pieceY;
        double endX = wall.getXEnd() - pieceX;
        double endY = wall.getYEnd() - pieceY;
        // axis is the v of the wall start, which equals the centerline offset only for parallel
        // walls.
        return new Local(wall, polygon,
            -startX * sinAngle + startY * cosAngle, wall.getThickness() / 2,
            startX * cosAngle + startY * sinAngle, endX * cosAngle + endY * sinAngle,
            parallel, curved);
    }

    /**
     * Point-in-polygon test, using java.awt.geom, on the closed local outline.
     */
    private static boolean contains(double [][] polygon, double u, double v) {
        Path2D.Double path = new Path2D.Double();
        for (int i = 0; i < polygon.length; i++) {
            if (i == 0) {
                path.moveTo(polygon [i] [0], polygon [i] [1]);
            } else {
                path.lineTo(polygon [i] [0], polygon [i] [1]);
            }
        }
        path.closePath();
        return path.contains(u, v);
    }

    private static float[] point(double pieceX, double pieceY, double cosAngle, double sinAngle,
                                 double u, double v) {
        return new float[] {
            (float)(pieceX + u * cosAngle - v * sinAngle),
            (float)(pieceY + u * sinAngle + v * cosAngle)
        };
    }

    /**
     * A wall in the piece frame: its outline, centerline offset and half thickness, the u range of
     * its outline and endpoints, and shape flags.
     */
    private static final class Local {
        final Wall wall;
        final double [][] polygon;
        final double axis;
        final double half;
        final double min;
        final double max;
        final double startU;
        final double endU;
        final boolean parallel;
        final boolean curved;

        Local(Wall wall, double [][] polygon, double axis, double half,
              double startU, double endU, boolean parallel, boolean curved) {
            this.wall = wall;
            this.polygon = polygon;
            this.axis = axis;
            this.half = half;
            this.parallel = parallel;
            this.curved = curved;
            this.startU = startU;
            this.endU = endU;
            double low = Double.MAX_VALUE;
            double high = -Double.MAX_VALUE;
            for (double [] point : polygon) {
                low = Math.min(low, point [0]);
                high = Math.max(high, point [0]);
            }
            this.min = low;
            this.max = high;
        }

        boolean bandContains(double v) {
            // True when depth v lies within the wall thickness widened by CONTACT.
            return this.parallel && !this.curved && Math.abs(v - this.axis) <= this.half + CONTACT;
        }

        /** The horizontal span the wall covers at depth {@code v}. */
        double [] extentAt(double v) {
            double low = Double.MAX_VALUE;
            double high = -Double.MAX_VALUE;
            for (int i = 0; i < this.polygon.length; i++) {
                double [] start = this.polygon [i];
                double [] end = this.polygon [(i + 1) % this.polygon.length];
                // Edges that don't cross depth v, or that run along it, are skipped; skipping the
                // latter also avoids dividing by zero.
                if (v < Math.min(start [1], end [1]) || v > Math.max(start [1], end [1])
                        || start [1] == end [1]) {
                    continue;
                }
                // A rectangle spanning u 0 to 100 and v -5 to 5, cut at v = 0, meets its two end
                // edges and yields [0, 100]; a depth outside the outline yields null.
                double u = start [0] + (end [0] - start [0]) * (v - start [1]) / (end [1] - start [1]);
                low = Math.min(low, u);
                high = Math.max(high, u);
            }
            return low > high ? null : new double [] {low, high};
        }
    }

    /**
     * Result of side, filled in step by step: face sign and depth, run extent in u, end kinds and
     * the walls forming the run.
     */
    private static final class Side {
        int sign;
        double face;
        double start;
        double end;
        Limit kindA;
        Limit kindB;
        List<Local> run = new ArrayList<Local>();

        double length() {
            return this.end - this.start;
        }
    }
}

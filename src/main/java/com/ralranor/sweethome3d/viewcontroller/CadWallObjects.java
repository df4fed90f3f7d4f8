/*
 * Converts recognized CAD wall candidates into Wall objects in float model coordinates, shifted by
 * the given offsets and optionally mirrored on Y. Each straight candidate is cut wherever another
 * straight candidate intersects it, while arc candidates stay whole. A second pass links each wall
 * end to the one other wall whose start or end lies at exactly the same float point. Bad input,
 * out-of-range coordinates, thread interruption and going past the wall cap all end in
 * IOException, while dropped fragments and unlinked junctions become diagnostic messages.
 */
package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.io.CadImportDrawing;
import com.ralranor.sweethome3d.io.CadWallRecognition;
import com.ralranor.sweethome3d.model.Wall;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/** Builds native walls from a selected CAD candidate set. */
public final class CadWallObjects {
    /**
     * Cap checked by add before each wall is appended; its error message repeats this number, so
     * both must change together.
     */
    private static final int MAX_WALLS = 10000;
    private CadWallObjects() {}

    /**
     * Read-only views of the built walls and of the diagnostic messages.
     */
    public static final class Result {
        public final List<Wall> walls; public final List<String> diagnostics;
        private Result(List<Wall> w, List<String> d) { walls = Collections.unmodifiableList(w);
            diagnostics = Collections.unmodifiableList(d); }
    }

    /** Splits straight candidates at their mutual intersections and links walls sharing a single end point. */
    public static Result create(List<CadWallRecognition.Candidate> candidates, float height,
            double modelXOffset, double modelYOffset, boolean flipY) throws IOException {
        // NaN fails the isFinite checks, so NaN height or offsets are rejected here along with
        // non-positive heights.
        if (height <= 0 || !Float.isFinite(height) || !Double.isFinite(modelXOffset)
                || !Double.isFinite(modelYOffset)) {
            throw new IOException("Choose a positive wall height and finite position"); }
        List<Wall> walls = new ArrayList<Wall>(); List<String> diag = new ArrayList<String>();
        int collapsed = 0;
        for (CadWallRecognition.Candidate c : candidates) {
            // Polled once per candidate so a background import can be cancelled; the interrupt
            // flag is left set.
            if (Thread.currentThread().isInterrupted()) throw new IOException("CAD import cancelled");
            // Arcs are never split, and the inner loop also skips them as cutters, so arcs never
            // cause cuts in straight walls.
            if (c.arcExtent != 0) { add(walls, wall(c.start, c.end, c.thickness,
                    height, modelXOffset, modelYOffset, flipY, c.arcExtent)); continue; }
            // Cut positions are fractions along c, where 0 is its start and 1 its end; the TreeSet
            // sorts them and drops repeated values.
            TreeSet<Double> cuts = new TreeSet<Double>(); cuts.add(0d); cuts.add(1d);
            double ux = c.end.x - c.start.x, uy = c.end.y - c.start.y;
            double len2 = ux * ux + uy * uy;
            for (CadWallRecognition.Candidate other : candidates) {
                if (other == c || other.arcExtent != 0) continue;
                CadImportDrawing.Point p = CadWallRecognition.intersection(
                        c.start, c.end, other.start, other.end, 0);
                if (p != null) {
                    // Projects the intersection onto c's direction, e.g. start (0,0), end (10,0)
                    // and p (4,0) give t = 40 / 100 = 0.4.
                    double t = ((p.x - c.start.x) * ux + (p.y - c.start.y) * uy) / len2;
                    // The strict bounds ignore intersections at or next to c's own ends, which
                    // would otherwise yield near-zero pieces.
                    if (t > 1.0e-9 && t < 0.999999999) cuts.add(t); } }
            Double prev = null;
            // Each neighbouring pair of cuts becomes one piece, so cuts {0, 0.4, 1} give two
            // walls.
            for (double t : cuts) {
                if (prev != null) {
                    CadImportDrawing.Point a = new CadImportDrawing.Point(
                            c.start.x + prev * ux, c.start.y + prev * uy);
                    CadImportDrawing.Point b = new CadImportDrawing.Point(
                            c.start.x + t * ux, c.start.y + t * uy);
                    // Uses the same float conversion as wall(), so a piece whose ends round to one
                    // point is counted here instead of making wall() throw.
                    if (value(a.x + modelXOffset) == value(b.x + modelXOffset)
                            && value((flipY ? -a.y : a.y) + modelYOffset)
                            == value((flipY ? -b.y : b.y) + modelYOffset)) collapsed++;
                    else add(walls, wall(a, b, c.thickness, height,
                            modelXOffset, modelYOffset, flipY, 0d));
                } prev = t; }
        }
        if (collapsed > 0) diag.add("Intersection fragments below native float resolution "
                + "collapsed: " + collapsed + "; original CAD contours remain available "
                + "as reference");
        boolean ambiguousNeighbors = false;
        // Every end of every wall is compared with every end of every other wall, which is
        // quadratic in the wall count.
        for (Wall wall : walls) {
            for (boolean start : new boolean[] { true, false }) {
                if (Thread.currentThread().isInterrupted()) throw new IOException("CAD import cancelled");
                double x = start ? wall.getXStart() : wall.getXEnd();
                double y = start ? wall.getYStart() : wall.getYEnd();
                Wall match = null; boolean matchAtStart = false; int count = 0;
                for (Wall other : walls) {
                    if (other == wall) continue;
                    if (x == other.getXStart() && y == other.getYStart()) {
                        match = other; matchAtStart = true; count++; }
                    if (x == other.getXEnd() && y == other.getYEnd()) {
                        match = other; matchAtStart = false; count++; } }
                // Links are set in both directions only when exactly one other end coincides; a
                // point shared by three or more wall ends gives count ≥ 2 and is left unlinked.
                if (count == 1) {
                    if (start) wall.setWallAtStart(match); else wall.setWallAtEnd(match);
                    if (matchAtStart) match.setWallAtStart(wall); else match.setWallAtEnd(wall);
                } else if (count > 1) {
                    ambiguousNeighbors = true; } }
        }
        if (ambiguousNeighbors) diag.add("T/crossing axes split at shared coordinates; "
                + "native single-neighbor slots left unassigned at multiway nodes");
        return new Result(walls, diag);
    }

    /**
     * Enforces MAX_WALLS before appending, so the list never grows past the cap.
     */
    private static void add(List<Wall> walls, Wall wall) throws IOException {
        if (walls.size() >= MAX_WALLS) throw new IOException(
                "CAD import exceeds 10000 native walls; select fewer layers"); walls.add(wall);
    }
    /**
     * The Y mirror also negates the arc extent, since mirroring reverses the arc's direction;
     * thickness that rounds to zero or less, or ends that round to the same point, are rejected.
     */
    private static Wall wall(CadImportDrawing.Point start, CadImportDrawing.Point end,
            double thickness, float height, double modelXOffset, double modelYOffset,
            boolean flipY, double arcExtent) throws IOException {
        float x1 = value(start.x + modelXOffset), y1 = value((flipY ? -start.y : start.y) + modelYOffset);
        float x2 = value(end.x + modelXOffset), y2 = value((flipY ? -end.y : end.y) + modelYOffset);
        float native_thickness = value(thickness);
        if (native_thickness <= 0 || (x1 == x2 && y1 == y2)) throw new IOException(
                "CAD wall not representable in native coordinates");
        Wall wall = new Wall(x1, y1, x2, y2, native_thickness, height);
        if (arcExtent != 0) wall.setArcExtent(value(flipY ? -arcExtent : arcExtent));
        return wall;
    }
    /**
     * Narrowing to float turns values beyond float range into infinity, and NaN stays NaN; both
     * are rejected here.
     */
    private static float value(double value) throws IOException {
        float out = (float) value;
        if (!Float.isFinite(out)) throw new IOException("CAD coordinate exceeds native range");
        return out; }
}

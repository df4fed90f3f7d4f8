/*
 * Decides whether a door or window is held by the walls on its level. Both public checks first
 * keep the walls whose vertical span overlaps the opening, and merge their outlines into one
 * footprint. isSupported then counts straight walls parallel to the opening that fully span its
 * width, and accepts exactly one. Only when no wall spans it does isSupported fall back, as
 * isBetweenJambs always does, to gap. gap searches across the opening for two different walls
 * bounding it on the left and right. It returns a Support holding those two wall ids and the
 * threshold rectangle between them, or null.
 */
package com.ralranor.sweethome3d.model;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;

/**
 * Support-wall decisions for plan openings.
 */
public final class OpeningWallSupport {
    private OpeningWallSupport() {
    }

    /**
     * Returns true when exactly one straight wall hosts the opening, or, when no wall hosts it,
     * when the opening sits between two different walls.
     */
    public static boolean isSupported(HomeDoorOrWindow opening, List<Wall> walls) {
        List<float[][]> outlines = new ArrayList<float[][]>();
        List<String> ids = new ArrayList<String>();
        double x = opening.getX();
        double y = opening.getY();
        double cosAngle = Math.cos(opening.getAngle());
        double sinAngle = Math.sin(opening.getAngle());
        double width = opening.getWidth();
        double depth = opening.getDepth();
        Area wallFootprint = new Area();
        int crossings = 0;
        for (Wall wall : walls) {
            // Levels are compared by reference, so only walls on the very same Level object as the
            // opening take part, or walls that have no level when the opening has none.
            if (wall.getLevel() != opening.getLevel()) {
                continue;
            }
            // A wall without a height counts as 250 tall, and a sloping wall uses its higher end,
            // so a wall is kept whenever any part of it could reach the opening.
            float height = wall.getHeight() == null ? 250f : wall.getHeight();
            if (wall.getHeightAtEnd() != null) {
                height = Math.max(height, wall.getHeightAtEnd());
            }
            // Walls whose top is at or below the opening's bottom are dropped, and so is every
            // wall when the opening's top is at or below 0; only the kept walls feed the footprint
            // and the gap search.
            if (opening.getElevation() >= height
                    || opening.getElevation() + opening.getHeight() <= 0f) {
                continue;
            }
            float [][] outline = wall.getPoints();
            outlines.add(outline);
            ids.add(wall.getId());
            wallFootprint.add(new Area(path(outline)));
            double dx = wall.getXEnd() - wall.getXStart();
            double dy = wall.getYEnd() - wall.getYStart();
            double length = Math.hypot(dx, dy);
            // Only straight walls of non-zero length that run parallel to the opening can host it.
            // The cross product of the wall direction with (cos, sin) must stay within 1e-5 of the
            // wall length, and either direction along the axis is accepted.
            if (length == 0d
                    || wall.getArcExtent() != null
                    && wall.getArcExtent() != 0f
                    || Math.abs(dx * sinAngle - dy * cosAngle) > length * 1e-5) {
                continue;
            }
            // Wall ends are projected onto the opening's own axes. Take an opening at (0, 0),
            // angle 0, width 80, and a wall from (-100, 0) to (100, 0) of thickness 20: startAlong
            // = -100, endAlong = 100 and across = 0, so the wall counts as crossing.
            double startAlong = (wall.getXStart() - x) * cosAngle + (wall.getYStart() - y) * sinAngle;
            double endAlong = (wall.getXEnd() - x) * cosAngle + (wall.getYEnd() - y) * sinAngle;
            double across = -(wall.getXStart() - x) * sinAngle + (wall.getYStart() - y) * cosAngle;
            // The wall centre line must pass within half a thickness of the opening centre and
            // reach past both side edges at plus and minus width/2.
            if (Math.abs(across) < wall.getThickness() / 2f
                    && Math.min(startAlong, endAlong) <= -width / 2d
                    && Math.max(startAlong, endAlong) >= width / 2d) {
                crossings++;
            }
        }
        // Two or more hosting walls make the opening unsupported; the gap search runs only when no
        // wall hosts it.
        if (crossings > 0) {
            return crossings == 1;
        }
        return gap(outlines, ids, wallFootprint, x, y, cosAngle, sinAngle, width, depth)
                != null;
    }

    /** Returns true when the opening sits between two jambs, regardless of any host wall. */
    public static boolean isBetweenJambs(HomeDoorOrWindow opening, List<Wall> walls) {
        List<float [][]> outlines = new ArrayList<float [][]>();
        List<String> ids = new ArrayList<String>();
        Area wallFootprint = new Area();
        for (Wall wall : walls) {
            if (wall.getLevel() != opening.getLevel()) {
                continue;
            }
            float height = wall.getHeight() == null ? 250f : wall.getHeight();
            if (wall.getHeightAtEnd() != null) {
                height = Math.max(height, wall.getHeightAtEnd());
            }
            if (opening.getElevation() >= height
                    || opening.getElevation() + opening.getHeight() <= 0f) {
                continue;
            }
            float [][] outline = wall.getPoints();
            outlines.add(outline);
            ids.add(wall.getId());
            wallFootprint.add(new Area(path(outline)));
        }
        return gap(outlines, ids, wallFootprint, opening.getX(), opening.getY(), Math.cos(opening.getAngle()),
                Math.sin(opening.getAngle()), opening.getWidth(), opening.getDepth()) != null;
    }

    static Support gap(List<float [][]> outlines, List<String> ids, Area wallFootprint,
                       double x, double y, double cos, double sin, double width, double depth) {
        // The negated comparisons also reject NaN widths and depths.
        if (!(width > 0d) || !(depth > 0d) || wallFootprint.contains(x, y)) {
            // A degenerate opening has no gap, and an opening centered inside the merged wall
            // footprint cannot have jambs on both sides.
            return null;
        }
        // Jambs are searched up to twice the depth beyond each side edge: a width of 80 and a
        // depth of 10 give a horizon of 60.
        double horizon = width / 2d + 2d * depth;
        // Wall points are floats, so offsets a few float steps beyond half the depth still count.
        double tolerance = 4f * Math.max(Math.ulp((float) x), Math.ulp((float) y));
        // Sample offsets are ordered by distance from the opening's centre line, starting with 0,
        // so the first sample that finds valid jambs decides the result.
        Set<Double> offsets = new TreeSet<Double>((left, right) -> {
            int deviation = Double.compare(Math.abs(left), Math.abs(right));
            return deviation != 0 ? deviation : Double.compare(left, right);
        });
        offsets.add(Double.valueOf(0d));
        for (float [][] outline : outlines) {
            for (float [] point : outline) {
                double along = (point[0] - x) * cos + (point[1] - y) * sin;
                double offset = -(point[0] - x) * sin + (point[1] - y) * cos;
                // Each wall vertex near the opening adds its own cross offset, which puts a sample
                // line through every nearby corner where the jamb positions can change.
                if (Math.abs(along) <= horizon && Math.abs(offset) <= depth / 2d + tolerance) {
                    offsets.add(Double.valueOf(offset));
                }
            }
        }
        // The counter runs across every sample line, so the limit of 4 000 000 applies to the
        // whole search.
        long segmentSteps = 0;
        for (Double sample : offsets) {
            double offset = sample.doubleValue();
            // The check runs once per sample, so interrupting the thread cancels a long search;
            // isInterrupted leaves the flag set.
            if (Thread.currentThread().isInterrupted()) {
                throw new CancellationException();
            }
            double leftDistance = -Double.MAX_VALUE;
            double rightDistance = Double.MAX_VALUE;
            String left = null;
            String right = null;
            for (int outlineIndex = 0; outlineIndex < outlines.size(); outlineIndex++) {
                float [][] outline = outlines.get(outlineIndex);
                for (int point = 0; point < outline.length; point++) {
                    // Bound the total number of edge scans.
                    if (++segmentSteps > 4_000_000L) {
                        throw new IllegalArgumentException("opening_wall_support_budget");
                    }
                    float [] from = outline[point];
                    // Outlines are treated as closed: the last point joins the first.
                    float [] to = outline[(point + 1) % outline.length];
                    double fromAlong = (from[0] - x) * cos + (from[1] - y) * sin;
                    double fromOffset = -(from[0] - x) * sin + (from[1] - y) * cos;
                    double toAlong = (to[0] - x) * cos + (to[1] - y) * sin;
                    double toOffset = -(to[0] - x) * sin + (to[1] - y) * cos;
                    // Edges that miss the sample line, or run almost along it, are skipped. The
                    // rest are cut at the sample offset by linear interpolation.
                    if (offset < Math.min(fromOffset, toOffset) || offset > Math.max(fromOffset, toOffset)
                            || Math.abs(toOffset - fromOffset) < 1e-10) {
                        continue;
                    }
                    double along = fromAlong + (toAlong - fromAlong) * (offset - fromOffset)
                            / (toOffset - fromOffset);
                    // The nearest hit on each side wins; a hit exactly at along 0 belongs to
                    // neither side.
                    if (along < 0d && along > leftDistance) {
                        leftDistance = along;
                        left = ids.get(outlineIndex);
                    }
                    if (along > 0d && along < rightDistance) {
                        rightDistance = along;
                        right = ids.get(outlineIndex);
                    }
                }
            }
            // Jambs must come from walls with different ids: outlines that share an id count as
            // one wall, and a null id counts as no jamb. With width 80 and depth 10, each jamb
            // must lie between 30 and 60 from the centre.
            if (left == null || right == null || left.equals(right)
                    || -leftDistance > horizon || rightDistance > horizon
                    // Each jamb must not reach into the opening by more than its depth.
                    || -leftDistance < width / 2d - depth
                    || rightDistance < width / 2d - depth) {
                continue;
            }
            // The threshold spans the whole distance between the jambs and the opening depth
            // centred on the sample line.
            float [][] threshold = outline(x, y, cos, sin, leftDistance, rightDistance, offset - depth / 2d,
                    offset + depth / 2d);
            // A rectangle that collapses after the float conversion encloses no area, so the next
            // sample is tried.
            if (new Area(path(threshold)).isEmpty()) {
                continue;
            }
            // Ids are listed with the left jamb first and the right jamb second.
            return new Support(Arrays.asList(new String [] {left, right}), threshold);
        }
        return null;
    }

    private static float [][] outline(double x, double y, double cos, double sin,
                                      double minAlong, double maxAlong, double minOffset, double maxOffset) {
        // The corners go round the rectangle in the opening's local frame. They are then rotated
        // by the opening angle, moved to its centre, and rounded to floats like wall points.
        double [][] local = {{minAlong, minOffset}, {maxAlong, minOffset}, {maxAlong, maxOffset}, {minAlong, maxOffset}};
        float [][] world = new float[4][2];
        for (int i = 0; i < local.length; i++) {
            world[i][0] = (float) (x + local[i][0] * cos - local[i][1] * sin);
            world[i][1] = (float) (y + local[i][0] * sin + local[i][1] * cos);
        }
        return world;
    }

    /**
     * Joins the points into one closed polygon for Area, so outlines need no repeated closing
     * point.
     */
    private static Path2D path(float [][] points) {
        Path2D path = new Path2D.Double();
        for (int i = 0; i < points.length; i++) {
            if (i == 0) {
                path.moveTo(points[i][0], points[i][1]);
            } else {
                path.lineTo(points[i][0], points[i][1]);
            }
        }
        path.closePath();
        return path;
    }

    /**
     * Result of gap: the ids of the left and right jamb walls, in that order, and the threshold
     * corners in plan coordinates.
     */
    static final class Support {
        final List<String> ids;
        final float [][] threshold;

        Support(List<String> ids, float [][] threshold) {
            this.ids = ids;
            this.threshold = threshold;
        }
    }
}

/*
 * Models a point attached to a wall's centre line (side -1) or to one of its two faces (sides 0
 * and 1), stored as a polyline path, the segment index on it, the point itself and a separate
 * anchor point. explicit places the point at a length ratio along the path, project re-snaps a
 * point to the closest segment, and withMode switches between centre line and face. Acquisition
 * gathers end-point and segment candidates near a pointer from walls on the selected level, merges
 * coincident ones and lets a VisualSnap session pick the result. Per-wall geometry is cached by
 * wall identity, and only invalidate drops it.
 */
package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.Wall;

import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

final class RoomWallReference {
    final Wall wall;
    /**
     * -1 selects the path from axisPath; 0 and 1 select the two halves of the wall outline built
     * by facePath.
     */
    final int side;
    /**
     * Shared with other references and with the Acquisition geometry cache; it is never modified
     * after it is built.
     */
    final float[][] path;
    /**
     * Index of the segment from path[segment] to path[segment + 1] that holds (x, y).
     */
    final int segment;
    final float x;
    final float y;
    /**
     * Equal to (x, y) unless withAnchor carried over the anchor of an earlier reference.
     */
    final float anchorX;
    final float anchorY;

    private RoomWallReference(Wall wall, int side, float[][] path, int segment, float x, float y) {
        this(wall, side, path, segment, x, y, x, y);
    }

    private RoomWallReference(Wall wall, int side, float[][] path, int segment,
                              float x, float y, float anchorX, float anchorY) {
        this.wall = wall;
        this.side = side;
        this.path = path;
        this.segment = segment;
        this.x = x;
        this.y = y;
        this.anchorX = anchorX;
        this.anchorY = anchorY;
    }

    /**
     * The ratio is a fraction of the path's total length. Example: segment lengths 3 and 1 give a
     * total of 4; ratio 0.5 leaves 2, which fits in segment 0, so the point lies at scale 2/3
     * along it.
     */
    static RoomWallReference explicit(Wall wall, int side, double ratio) {
        if (wall == null || side < -1 || side > 1 || !Double.isFinite(ratio)
            || ratio < 0 || ratio > 1) {
            throw new IllegalArgumentException("Invalid wall support");
        }
        float [][] path = side < 0 ? axisPath(wall) : facePath(wall.getPoints(false), side);
        double total = 0;
        for (int i = 1; i < path.length; i++) {
            total += Math.hypot(path[i][0] - path[i - 1][0],
                path[i][1] - path[i - 1][1]);
        }
        // The negated comparison also rejects a NaN total.
        if (!(total > 1E-3)) {
            throw new IllegalArgumentException("Collapsed wall support");
        }
        double remaining = ratio * total;
        for (int i = 1; i < path.length; i++) {
            double length = Math.hypot(path[i][0] - path[i - 1][0],
                path[i][1] - path[i - 1][1]);
            // Zero-length segments are skipped. The last segment takes any rounding excess, and
            // Math.min keeps the point at its end, so ratio 1 yields the final path point.
            if (length > 0 && (remaining <= length || i == path.length - 1)) {
                double scale = Math.min(1, remaining / length);
                return new RoomWallReference(wall, side, path, i - 1,
                    (float) (path[i - 1][0] + scale * (path[i][0] - path[i - 1][0])),
                    (float) (path[i - 1][1] + scale * (path[i][1] - path[i - 1][1])));
            }
            remaining -= length;
        }
        // Reached only when no segment of positive length took the remaining distance.
        throw new IllegalArgumentException("Unresolved wall support");
    }

    /**
     * Keeps this position and segment but takes the other reference's anchor, so an anchor
     * survives chained re-projections.
     */
    RoomWallReference withAnchor(RoomWallReference anchor) {
        return new RoomWallReference(this.wall, this.side, this.path, this.segment,
            this.x, this.y, anchor.anchorX, anchor.anchorY);
    }

    /**
     * Distances use a unit metric, so they are in model coordinates. The strict comparison keeps
     * the earliest segment on ties; a one-point path returns that point with segment 0.
     */
    RoomWallReference project(float x, float y) {
        VisualSnap.Metric metric = VisualSnap.Metric.uniform(1);
        int nearest = 0; float nearestX = path[0][0], nearestY = path[0][1]; double distance = Double.POSITIVE_INFINITY;
        for (int i = 0; i < path.length - 1; i++) {
            double projected = metric.project(x, y, path[i][0], path[i][1], path[i + 1][0], path[i + 1][1]);
            float resolvedX = (float)(path[i][0] + projected * (path[i + 1][0] - path[i][0]));
            float resolvedY = (float)(path[i][1] + projected * (path[i + 1][1] - path[i][1]));
            double candidateDistance = metric.squaredDistance(resolvedX, resolvedY, x, y);
            if (candidateDistance < distance) {
                distance = candidateDistance; nearest = i; nearestX = resolvedX; nearestY = resolvedY;
            }
        }
        return new RoomWallReference(wall, side, path, nearest, nearestX, nearestY);
    }

    RoomWallReference withMode(boolean axis, float pointerX, float pointerY) {
        // Already in the requested mode, so nothing changes.
        if (axis == (side < 0)) return this;
        float [][] points = wall.getPoints(false);
        // Moving to the centre line only projects the current point onto it.
        if (axis) return new RoomWallReference(wall, -1, axisPath(wall), 0, x, y)
            .project(x, y).withAnchor(this);
        RoomWallReference face0 = new RoomWallReference(wall, 0, facePath(points, 0), 0, x, y);
        RoomWallReference face1 = new RoomWallReference(wall, 1, facePath(points, 1), 0, x, y);
        // Both faces are projected from the pointer; the face whose projection is closer to the
        // pointer wins, face 0 on a tie, and the current point is then projected onto it.
        face0 = face0.project(pointerX, pointerY); face1 = face1.project(pointerX, pointerY);
        return (Math.hypot(face0.x - pointerX, face0.y - pointerY)
            <= Math.hypot(face1.x - pointerX, face1.y - pointerY) ? face0 : face1)
            .project(x, y).withAnchor(this);
    }

    /**
     * Side 0 takes the first half of the outline in order, and side 1 takes the second half from
     * the last point backwards. Example: four points p0..p3 give p0,p1 for side 0 and p3,p2 for
     * side 1. Points are cloned so the path never aliases the outline arrays.
     */
    private static float[][] facePath(float[][] points, int side) {
        int count = points.length / 2; float[][] path = new float[count][2];
        for (int i = 0; i < count; i++) path[i] = points[side == 0 ? i : points.length - 1 - i].clone();
        return path;
    }

    private static float[][] axisPath(Wall wall) {
        Float extent = wall.getArcExtent();
        // Straight walls, meaning a null or zero arc extent, use the two end points.
        if (extent == null || extent == 0) return new float[][]{ {wall.getXStart(), wall.getYStart()}, {wall.getXEnd(), wall.getYEnd()} };
        double cx = wall.getXArcCircleCenter(), cy = wall.getYArcCircleCenter();
        double radius = Math.hypot(wall.getXStart() - cx, wall.getYStart() - cy);
        if (!(radius > 0)) return new float[][]{ {wall.getXStart(), wall.getYStart()}, {wall.getXEnd(), wall.getYEnd()} };
        // This step angle keeps the gap between each chord and its arc at 0.05, since that gap
        // equals 2r·sin²(step/4). Example: radius 100 gives about 0.0632 rad, so an extent of π/2
        // needs 25 segments. The min caps the asin argument at 1 for tiny radii.
        double step = 4 * Math.asin(Math.sqrt(Math.min(0.05 / (2 * radius), 1)));
        int segments = Math.max(1, (int)Math.ceil(Math.abs(extent) / step));
        float [][] path = new float[segments + 1][2];
        // The sweep starts at the start point's angle, and the sign of the extent sets the
        // direction.
        double start = Math.atan2(wall.getYStart() - cy, wall.getXStart() - cx);
        for (int i = 0; i <= segments; i++) {
            double angle = start + (double) extent * i / segments;
            path[i][0] = (float)(cx + radius * Math.cos(angle));
            path[i][1] = (float)(cy + radius * Math.sin(angle));
        }
        // The sampled ends are replaced by the exact wall end points so that rounding in cos and
        // sin does not shift them.
        path[0] = new float[]{wall.getXStart(), wall.getYStart()};
        path[segments] = new float[]{wall.getXEnd(), wall.getYEnd()};
        return path;
    }

    /**
     * Order-sensitive hash of the exact float bits, sent with each candidate as an identity for
     * the path geometry.
     */
    private static long fingerprint(float[][] points) {
        long value = 1125899906842597L;
        for (float [] point : points) {
            value = 31 * value + Float.floatToIntBits(point[0]);
            value = 31 * value + Float.floatToIntBits(point[1]);
        }
        return value;
    }

    /**
     * Keeps the snap session across calls; clear resets only the session, while invalidate also
     * drops cached wall geometry, which is otherwise never recomputed.
     */
    static final class Acquisition {
        private final VisualSnap.Session<RoomWallReference> session = new VisualSnap.Session<>();
        private final Map<Wall, Geometry> cache = new IdentityHashMap<>();

        void clear() { session.clear(); }
        void invalidate() { clear(); cache.clear(); }

        RoomWallReference resolve(Home home, float x, float y, boolean axis, float scale) {
            return resolve(home, x, y, axis, scale, null);
        }

        /**
         * A non-null captureWall limits the search to that wall. The limits 196 and 576 are the
         * squares of 14 and 24, the radii later passed to session.resolve.
         */
        RoomWallReference resolve(Home home, float x, float y, boolean axis, float scale, Wall captureWall) {
            VisualSnap.Metric metric = VisualSnap.Metric.uniform(scale);
            List candidates = new ArrayList<>();
            Level level = home.getSelectedLevel();
            for (Wall wall : home.getWalls()) {
                if (captureWall != null && wall != captureWall) continue;
                // Walls on other levels are skipped, and when the selected level is not viewable
                // and visible every wall is skipped.
                if (wall.getLevel() != level || (level != null && !level.isViewableAndVisible())) continue;
                Geometry geometry = cache.get(wall);
                if (geometry == null) { geometry = new Geometry(wall); cache.put(wall, geometry); }
                double pad = 24 * scale;
                // A cheap bounding-box test, padded by 24·scale, skips walls far from the pointer.
                if (x < geometry.minX - pad || x > geometry.maxX + pad
                    || y < geometry.minY - pad || y > geometry.maxY + pad) continue;
                // Axis mode visits only side -1, and face mode visits sides 0 and 1; paths and
                // fingerprints are indexed by side + 1.
                for (int side = axis ? -1 : 0; side < (axis ? 0 : 2); side++) {
                    float [][] path = geometry.paths[side + 1]; long fingerprint = geometry.fingerprints[side + 1];
                    boolean endpoint = false;
                    for (int e = 0; e < 2; e++) {
                        float [] anchor = path[e == 0 ? 0 : path.length - 1];
                        // Face end points buried inside another wall's outline are ignored, so
                        // they neither make candidates nor suppress segments.
                        if (!axis && !isExposed(home, wall, anchor[0], anchor[1], level)) continue;
                        double distance = metric.squaredDistance(anchor[0], anchor[1], x, y);
                        if (distance <= 196) endpoint = true;
                        if (!(distance <= 576)) continue;
                        // An end reference lies on the first segment or on the last one,
                        // path.length - 2.
                        RoomWallReference ref = new RoomWallReference(wall, side, path,
                            e == 0 ? 0 : path.length - 2, anchor[0], anchor[1]);
                        candidates.add(new VisualSnap.Candidate(wall, side + ":end:" + e,
                            VisualSnap.Kind.POINT, fingerprint, anchor[0], anchor[1], ref));
                    }
                    // Segments are only proposed when no end point is close enough
                    if (endpoint) continue;
                    for (int i = 0; i < path.length - 1; i++) {
                        double projected = metric.project(x, y, path[i][0], path[i][1], path[i + 1][0], path[i + 1][1]);
                        float px = (float)(path[i][0] + projected * (path[i + 1][0] - path[i][0]));
                        float py = (float)(path[i][1] + projected * (path[i + 1][1] - path[i][1]));
                        if (!axis && !isExposed(home, wall, px, py, level)) continue;
                        if (metric.squaredDistance(px, py, x, y) > 576) continue;
                        RoomWallReference ref = new RoomWallReference(wall, side, path, i, px, py);
                        candidates.add(new VisualSnap.Candidate(wall, side + ":" + i,
                            VisualSnap.Kind.SEGMENT, fingerprint, px, py, ref));
                    }
                }
            }
            // Merge coincident candidates, preferring retained owners, then points over segments
            for (int i = 0; i < candidates.size(); i++) {
                VisualSnap.Candidate first = (VisualSnap.Candidate) candidates.get(i);
                for (int j = candidates.size() - 1; j > i; j--) {
                    VisualSnap.Candidate second = (VisualSnap.Candidate) candidates.get(j);
                    if (Math.hypot(first.x - second.x, first.y - second.y) <= 1E-3) {
                        if ((session.retainsOwner(second.owner)
                            && !session.retainsOwner(first.owner))
                            || (!session.retainsOwner(first.owner)
                            && first.kind != VisualSnap.Kind.POINT
                            && second.kind == VisualSnap.Kind.POINT)) {
                            first = second; candidates.set(i, second);
                        }
                        candidates.remove(j);
                    }
                }
            }
            VisualSnap.Candidate selected = session.resolve(candidates, x, y, metric, 14, 24, 3);
            return selected == null ? null : (RoomWallReference) selected.value;
        }

        /**
         * A point counts as hidden only when a square of side 2·epsilon around it lies wholly
         * inside another wall's outline on the same level, so points on a shared boundary stay
         * exposed. This also fills the cache for walls outside the padded box.
         */
        private boolean isExposed(Home home, Wall reference, float x, float y, Level level) {
            for (Wall wall : home.getWalls()) {
                if (wall == reference || wall.getLevel() != level) continue;
                Geometry geometry = cache.get(wall);
                if (geometry == null) { geometry = new Geometry(wall); cache.put(wall, geometry); }
                double epsilon = 1E-3;
                if (geometry.outlineShape.contains(x - epsilon, y - epsilon,
                    2 * epsilon, 2 * epsilon)) return false;
            }
            return true;
        }

        /**
         * paths holds the centre line, face 0 and face 1 in that order, and the bounds span all
         * three paths.
         */
        private static final class Geometry {
            final float [][][] paths;
            final long [] fingerprints;
            final Path2D.Float outlineShape;
            final double minX, minY, maxX, maxY;
            Geometry(Wall wall) {
                float [][] points = wall.getPoints(false);
                outlineShape = new Path2D.Float();
                outlineShape.moveTo(points[0][0], points[0][1]);
                for (int i = 1; i < points.length; i++)
                    outlineShape.lineTo(points[i][0], points[i][1]);
                outlineShape.closePath();
                paths = new float[][][] {axisPath(wall), facePath(points, 0), facePath(points, 1)};
                fingerprints = new long[] {fingerprint(paths[0]), fingerprint(paths[1]), fingerprint(paths[2])};
                double left = Double.POSITIVE_INFINITY, top = left, right = Double.NEGATIVE_INFINITY, bottom = right;
                for (float [][] path : paths) for (float [] point : path) {
                    left = Math.min(left, point[0]); top = Math.min(top, point[1]);
                    right = Math.max(right, point[0]); bottom = Math.max(bottom, point[1]);
                }
                minX = left; minY = top; maxX = right; maxY = bottom;
            }
        }
    }
}

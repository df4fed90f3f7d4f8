/*
 * Picks which snap candidate, if any, a pointer position acquires, measuring distances through
 * either a linear 2×2 metric or a projection of model coordinates. A Session resolves a list of
 * Candidates against one Metric. It keeps the last chosen feature sticky while that feature stays
 * within the keep radius and the metric is unchanged, and it refuses to choose when distinct
 * owners tie. Sessions nest through a lazily created secondary session, which clear and copyFrom
 * walk recursively. Metric also reports local model-to-view scale and finds a point's clamped
 * position along a segment.
 */
package com.ralranor.sweethome3d.viewcontroller;

import java.util.List;

/** Pure deterministic selector for endpoint and alignment acquisition. */
final class VisualSnap {
    private VisualSnap() { }

    /** Metric over view pixels. Anisotropic/projection metrics are supported. */
    static final class Metric {
        /**
         * Row-major 2×2 matrix applied to a coordinate difference before its length is taken; it
         * stays the identity when a projection is set.
         */
        final double xx, xy, yx, yy;
        private Projection projection;
        private Object projectionSource;
        /**
         * Together with projectionSource, this identifies a projected metric in same; projected
         * metrics never compare their matrices.
         */
        private long revision;

        Metric(double xx, double xy, double yx, double yy) {
            // A NaN or infinite entry makes the sum NaN or infinite, so either is rejected, and a
            // determinant below 1e-20 is refused so the metric stays invertible for
            // modelUnitsPerViewUnit.
            if (Double.isNaN(xx + xy + yx + yy) || Double.isInfinite(xx + xy + yx + yy)
                    || Math.abs(xx * yy - xy * yx) < 1.0E-20) {
                throw new IllegalArgumentException("Non-invertible visual metric");
            }
            this.xx = xx; this.xy = xy; this.yx = yx; this.yy = yy;
        }

        static Metric uniform(double pixelsPerViewUnit) {
            // The negated comparison also rejects NaN; each axis is scaled by the reciprocal, so
            // uniform(2) halves every measured distance.
            if (!(pixelsPerViewUnit > 0)) {
                throw new IllegalArgumentException("Invalid view unit");
            }
            return new Metric(1 / pixelsPerViewUnit, 0, 0, 1 / pixelsPerViewUnit);
        }

        static Metric projected(Projection projection, Object source, long revision) {
            // The identity matrix only satisfies the constructor; projected distances bypass it.
            Metric metric = new Metric(1, 0, 0, 1);
            metric.projection = projection;
            metric.projectionSource = source;
            metric.revision = revision;
            return metric;
        }

        /**
         * For uniform(2), a difference of (4, 0) maps to (2, 0) and gives 4.
         */
        double squaredDistance(double dx, double dy) {
            double qx = xx * dx + xy * dy;
            double qy = yx * dx + yy * dy;
            return qx * qx + qy * qy;
        }

        double squaredDistance(double firstX, double firstY, double secondX, double secondY) {
            if (projection == null) {
                return squaredDistance(firstX - secondX, firstY - secondY);
            }
            double[] first = projection.project(firstX, firstY);
            double[] second = projection.project(secondX, secondY);
            // A point the projection cannot map is infinitely far, so it never falls within an
            // acquire or keep radius.
            if (first == null || second == null) {
                return Double.POSITIVE_INFINITY;
            }
            return (first[0] - second[0]) * (first[0] - second[0])
                    + (first[1] - second[1]) * (first[1] - second[1]);
        }

        double modelUnitsPerViewUnit(double modelX, double modelY) {
            if (projection == null) {
                // For a linear metric the scale is one over the square root of the absolute
                // determinant; uniform(2) has determinant 0.25, which gives 2.
                return 1 / Math.sqrt(Math.abs(xx * yy - xy * yx));
            }
            // Unit steps along model x and y estimate the columns of the projection's local
            // Jacobian.
            double[] base = projection.project(modelX, modelY);
            double[] xStep = projection.project(modelX + 1, modelY);
            double[] yStep = projection.project(modelX, modelY + 1);
            if (base == null || xStep == null || yStep == null) {
                return Double.NaN;
            }
            double ax = xStep[0] - base[0];
            double ay = xStep[1] - base[1];
            double bx = yStep[0] - base[0];
            double by = yStep[1] - base[1];
            double squareSum = ax * ax + ay * ay + bx * bx + by * by;
            double determinant = ax * by - bx * ay;
            // This is the larger singular value squared, taken from the column square sum and the
            // determinant; its root over the determinant is the reciprocal of the smaller singular
            // value. Steps (2,0) and (0,4) give sum 20, determinant 8 and square (20+12)/2 = 16,
            // so 4/8 = 0.5.
            double largestSingularSquare = (squareSum
                    + Math.sqrt(Math.max(0, squareSum * squareSum - 4 * determinant * determinant))) / 2;
            return Math.abs(determinant) < 1.0E-12 || largestSingularSquare == 0.0
                    ? Double.NaN : Math.sqrt(largestSingularSquare) / Math.abs(determinant);
        }

        /**
         * Returns the fraction in [0, 1] along the segment from (x0, y0) to (x1, y1) at which (x,
         * y) projects orthogonally in the measured space; a zero-length segment gives 0.
         */
        double project(double x, double y, double x0, double y0, double x1, double y1) {
            if (projection != null) {
                double[] point = projection.project(x, y);
                double[] start = projection.project(x0, y0);
                double[] end = projection.project(x1, y1);
                if (point == null || start == null || end == null) {
                    return 0;
                }
                double qx = end[0] - start[0];
                double qy = end[1] - start[1];
                double denominator = qx * qx + qy * qy;
                double t = denominator == 0 ? 0
                        : Math.max(0, Math.min(1, ((point[0] - start[0]) * qx
                        + (point[1] - start[1]) * qy) / denominator));
                // The fraction found between the projected endpoints is turned back into a model
                // fraction by weighting with each endpoint's third projected component: t 0.5 with
                // start 1 and end 3 gives 0.5 / (1.5 + 0.5) = 0.25.
                return t * start[2] / ((1 - t) * end[2] + t * start[2]);
            }
            // The segment and the point offset both pass through the matrix, so orthogonality
            // holds in metric space; with the identity, segment (0,0)–(10,0) and point (4,3) give
            // 0.4.
            double qx = xx * (x1 - x0) + xy * (y1 - y0);
            double qy = yx * (x1 - x0) + yy * (y1 - y0);
            double px = xx * (x - x0) + xy * (y - y0);
            double py = yx * (x - x0) + yy * (y - y0);
            double denominator = qx * qx + qy * qy;
            return denominator == 0 ? 0 : Math.max(0, Math.min(1, (px * qx + py * qy) / denominator));
        }

        boolean same(Metric other) {
            if (other == null) {
                return false;
            }
            if (projection != null || other.projection != null) {
                // A new revision alone makes projected metrics differ, which makes resolve drop
                // its sticky candidate.
                return projectionSource == other.projectionSource && revision == other.revision;
            }
            return xx == other.xx && xy == other.xy && yx == other.yx && yy == other.yy;
        }
    }

    interface Projection { double[] project(double modelX, double modelY); }
    enum Kind { POINT, SEGMENT, ALIGNMENT }

    /**
     * A snap target whose owner, feature and geometry together decide identity in sameFeature,
     * plus a position and a payload value.
     */
    static final class Candidate<T> {
        final Object owner;
        final Object feature;
        final Kind kind;
        final long geometry;
        final double x, y;
        final T value;
        /**
         * When set, distance is measured from the contact point instead of the caller's fallback
         * position.
         */
        private boolean contactDistance;
        private double contactX, contactY;

        Candidate(Object owner, Object feature, Kind kind, long geometry,
                  double x, double y, T value) {
            this.owner = owner; this.feature = feature; this.kind = kind;
            this.geometry = geometry; this.x = x; this.y = y; this.value = value;
        }

        Candidate(Object owner, Object feature, Kind kind, long geometry,
                  double x, double y, T value, double contactX, double contactY) {
            this(owner, feature, kind, geometry, x, y, value);
            this.contactDistance = true;
            this.contactX = contactX;
            this.contactY = contactY;
        }

        double squaredDistance(Metric metric, double fallbackX, double fallbackY) {
            return metric.squaredDistance(x, y,
                    contactDistance ? contactX : fallbackX,
                    contactDistance ? contactY : fallbackY);
        }

        boolean sameFeature(Candidate<?> other) {
            // Owners compare by identity but features by equals, and a differing geometry value
            // makes the same feature count as a new one.
            return other != null && owner == other.owner && feature.equals(other.feature)
                    && geometry == other.geometry;
        }
    }

    /**
     * Holds state between resolve calls: the last chosen candidate and the metric it was measured
     * with.
     */
    static final class Session<T> {
        private Candidate<T> previous;
        private Metric metric;
        private Session<T> secondary;

        void clear() {
            previous = null;
            metric = null;
            if (secondary != null) {
                secondary.clear();
            }
        }

        boolean retainsOwner(Object owner) {
            return previous != null && previous.owner == owner;
        }

        boolean retains(Candidate<?> candidate) {
            return candidate.sameFeature(previous);
        }

        /**
         * Shares the other session's candidate and metric references and recurses into the
         * secondary chain; when the source has no secondary, this one's is cleared rather than
         * dropped.
         */
        void copyFrom(Session<T> other) {
            this.previous = other.previous;
            this.metric = other.metric;
            if (other.secondary != null) {
                secondary().copyFrom(other.secondary);
            } else if (secondary != null) {
                secondary.clear();
            }
        }

        Session<T> secondary() {
            if (secondary == null) {
                secondary = new Session<T>();
            }
            return secondary;
        }

        Candidate<T> resolve(List<Candidate<T>> candidates, double fallbackX, double fallbackY,
                             Metric metric, double acquire, double keep, double hysteresis) {
            // Keep must be at least acquire, so an acquired feature stays available beyond the
            // distance needed to acquire it.
            if (!(acquire > 0 && keep >= acquire && hysteresis >= 0)) {
                throw new IllegalArgumentException("Invalid acquisition policy");
            }
            // After a metric change, earlier distances no longer compare, so stickiness is
            // dropped.
            if (!metric.same(this.metric)) {
                previous = null;
            }
            this.metric = metric;
            Candidate<T> best = null;
            Candidate<T> sticky = null;
            double bestDistance = Double.POSITIVE_INFINITY;
            double stickyDistance = Double.POSITIVE_INFINITY;
            boolean independentTie = false;
            for (Candidate<T> candidate : candidates) {
                double squaredDistance = candidate.squaredDistance(metric, fallbackX, fallbackY);
                double distance = Math.sqrt(squaredDistance);
                // Stickiness is checked before the acquire cutoff, so the kept feature survives
                // past the acquire radius; if several candidates match, the last one wins.
                if (candidate.sameFeature(previous) && distance <= keep) {
                    sticky = candidate;
                    stickyDistance = distance;
                }
                if (distance > acquire) {
                    continue;
                }
                // Differences within 1e-7 count as ties, and a candidate closer by more than that
                // replaces best and clears any tie.
                if (distance < bestDistance - 1.0E-7) {
                    best = candidate;
                    bestDistance = distance;
                    independentTie = false;
                } else if (Math.abs(distance - bestDistance) <= 1.0E-7 && best != null
                        && candidate.owner != best.owner) {
                    independentTie = true;
                }
            }
            // The previously kept feature wins unless another one is closer by more than the hysteresis;
            // an equally close candidate of another owner makes the choice ambiguous
            if (sticky != null && stickyDistance <= bestDistance + hysteresis) {
                best = sticky;
            } else if (independentTie) {
                best = null;
            }
            // A null result also clears previous, so nothing stays sticky after a miss or an
            // ambiguous tie.
            previous = best;
            return best;
        }
    }
}

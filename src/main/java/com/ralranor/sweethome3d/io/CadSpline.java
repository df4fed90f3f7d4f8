/*
 * Holds a validated, clamped rational B-spline (NURBS) curve made of 2D control points, knots and
 * weights, and flattens it into a polyline within a chord tolerance. The constructor checks and
 * copies every array, and both transform and decode build their result through it. path inserts
 * each interior breakpoint until its multiplicity equals the degree, which splits the curve into
 * rational Bezier spans. It then subdivides each span until its control points lie within the
 * tolerance of its chord. encode and decode convert the curve to and from a semicolon-separated
 * text form.
 */
package com.ralranor.sweethome3d.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** Sidecar metadata kept beside the flattened spline vertices. */
public final class CadSpline {
    public final int degree; public final boolean closed; private final double[] knots, weights;
    private final double[][] controls;
    /**
     * Rejects bad input with IOException, and well-formed but unclamped curves with Unsupported.
     * Example: degree 2 with 4 controls needs 7 knots, such as {0,0,0,1,2,2,2}; the first and last
     * three knots are equal, and knots[2]=0 < knots[4]=2 gives a non-empty domain.
     */
    public CadSpline(int degree, boolean closed, double[] knots, double[][] controls, double[] weights) throws IOException {
        if (degree < 1 || degree > 10 || controls.length < degree + 1 || controls.length > 10_000 || knots.length != controls.length + degree + 1 || weights.length != controls.length) throw new IOException("Unsupported CAD spline counts/degree");
        for (int i = 0; i < knots.length; i++) if (!Double.isFinite(knots[i]) || (i > 0 && knots[i] < knots[i - 1])) throw new IOException("Invalid CAD spline knots");
        for (int i = 0; i < controls.length; i++) if (controls[i].length != 2 || !Double.isFinite(controls[i][0]) || !Double.isFinite(controls[i][1]) || !(weights[i] > 0) || !Double.isFinite(weights[i])) throw new IOException("Invalid CAD spline controls/weights");
        // Clamped end knots make the curve start at the first control point, which path emits as
        // the first vertex.
        for (int i = 0; i <= degree; i++) if (knots[i] != knots[0] || knots[knots.length - 1 - i] != knots[knots.length - 1]) throw new Unsupported("Unclamped/periodic CAD spline unsupported");
        if (!(knots[degree] < knots[controls.length])) throw new IOException("Empty CAD spline domain");
        this.degree = degree; this.closed = closed; this.knots = knots.clone(); this.weights = weights.clone(); this.controls = new double[controls.length][];
        for (int i = 0; i < controls.length; i++) this.controls[i] = controls[i].clone();
    }
    public double[] knots() { return knots.clone(); } public double[] weights() { return weights.clone(); }
    public double[][] controls() { double[][] result = new double[controls.length][]; for (int i = 0; i < result.length; i++) result[i] = controls[i].clone(); return result; }
    /**
     * Affine maps commute with NURBS evaluation, so moving only the control points is exact; the
     * constructor checks the result again, so a map that overflows a coordinate throws.
     */
    public CadSpline transform(java.awt.geom.AffineTransform transform) throws IOException {
        double[][] transformed = controls();
        for (double[] point : transformed) { java.awt.geom.Point2D next = transform.transform(new java.awt.geom.Point2D.Double(point[0], point[1]), null); point[0] = next.getX(); point[1] = next.getY(); }
        return new CadSpline(degree, closed, knots, transformed, weights);
    }
    public CadImportDrawing.Path path(String layer, double chord) throws IOException {
        if (!(chord > 0) || !Double.isFinite(chord)) throw new IOException("Invalid spline chord tolerance");
        List<Double> localKnots = new ArrayList<Double>();
        for (double knot : knots) localKnots.add(knot);
        List<double[]> homogeneous = new ArrayList<double[]>();
        // Weighting each point turns knot insertion and subdivision into plain affine combinations
        // of (wx, wy, w).
        for (int i = 0; i < controls.length; i++) homogeneous.add(new double[] {controls[i][0] * weights[i], controls[i][1] * weights[i], weights[i]});
        java.util.Set<Double> breakpoints = new java.util.LinkedHashSet<Double>();
        // Only knots strictly inside the clamped ends are breakpoints; the set drops repeated
        // values but keeps their order.
        for (int i = degree + 1; i < controls.length; i++) breakpoints.add(knots[i]);
        long work = 0;
        for (double knot : breakpoints) {
            int multiplicity = java.util.Collections.frequency(localKnots, knot);
            if (multiplicity > degree) throw new Unsupported("Discontinuous CAD spline unsupported");
            // Boehm insertion raises the knot's multiplicity to the degree, after which each
            // non-empty span is a rational Bezier segment with degree+1 controls.
            while (multiplicity++ < degree) {
                if (Thread.currentThread().isInterrupted()) throw new IOException("CAD import cancelled");
                if ((work += homogeneous.size()) > 5_000_000L) throw new IOException("CAD spline knot insertion work budget exceeded");
                // Example: degree 2, knots {0,0,0,1,2,2,2}, knot 1: last=3 and mult=1, so P0 and
                // P1 are kept and P2 and P3 move to slots 3 and 4. Slot 2 becomes 0.5*P2+0.5*P1
                // because alpha=(1-0)/(2-0), and the knots become {0,0,0,1,1,2,2,2}.
                int last = localKnots.lastIndexOf(knot), mult = java.util.Collections.frequency(localKnots, knot), oldLast = homogeneous.size() - 1;
                List<double[]> next = new ArrayList<double[]>(java.util.Collections.nCopies(oldLast + 2, (double[]) null));
                for (int i = 0; i <= last - degree; i++) next.set(i, homogeneous.get(i));
                for (int i = last - mult + 1; i <= oldLast + 1; i++) next.set(i, homogeneous.get(i - 1));
                for (int i = last - degree + 1; i <= last - mult; i++) {
                    double alpha = (knot - localKnots.get(i)) / (localKnots.get(i + degree) - localKnots.get(i)); double[] value = new double[3];
                    for (int axis = 0; axis < 3; axis++) value[axis] = alpha * homogeneous.get(i)[axis] + (1 - alpha) * homogeneous.get(i - 1)[axis];
                    next.set(i, value);
                }
                localKnots.add(last + 1, knot); homogeneous = next;
            }
        }
        List<CadImportDrawing.Point> vertices = new ArrayList<CadImportDrawing.Point>(); vertices.add(cartesian(homogeneous.get(0)));
        // In that example, spans start at i=2 and i=4 and use controls 0..2 and 2..4; adjacent
        // spans share their joint control, so subdivide appends only end points.
        for (int i = degree; i < homogeneous.size(); i++) if (localKnots.get(i) < localKnots.get(i + 1)) subdivide(homogeneous.subList(i - degree, i + 1).toArray(new double[0][]), chord, 0, vertices);
        return new CadImportDrawing.Path(layer, vertices, java.util.Collections.nCopies(vertices.size(), 0d), closed, chord, this);
    }
    private static CadImportDrawing.Point cartesian(double[] h) throws IOException {
        double x = h[0] / h[2], y = h[1] / h[2]; if (!Double.isFinite(x) || !Double.isFinite(y)) throw new IOException("Spline numeric overflow"); return new CadImportDrawing.Point(x, y);
    }
    /**
     * Emits the segment's end point once every dehomogenized control point lies within chord of
     * the first-to-last segment; with positive weights the curve stays inside their convex hull,
     * so it is within the tolerance too. Otherwise it splits at the parameter midpoint and
     * recurses left before right, which keeps the vertices in curve order.
     */
    private static void subdivide(double[][] p, double chord, int depth, List<CadImportDrawing.Point> output) throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new IOException("CAD import cancelled");
        if (output.size() > 200_000) throw new IOException("CAD spline subdivision budget exceeded");
        CadImportDrawing.Point a = cartesian(p[0]), b = cartesian(p[p.length - 1]);
        double d = 0, vx = b.x - a.x, vy = b.y - a.y, length2 = vx * vx + vy * vy;
        for (double[] sourceControl : p) {
            CadImportDrawing.Point c = cartesian(sourceControl);
            double t = length2 == 0 ? 0 : Math.max(0, Math.min(1, ((c.x - a.x) * vx + (c.y - a.y) * vy) / length2));
            d = Math.max(d, Math.hypot(c.x - a.x - t * vx, c.y - a.y - t * vy));
        }
        if (d <= chord) { output.add(b); return; }
        // Rational de Casteljau is projectively invariant; split in homogeneous
        // coordinates so weighted NURBS splines do not become their control
        // polygon's polynomial Bezier after dehomogenization.
        if (depth >= 30) throw new IOException("CAD spline subdivision precision limit");
        int length = p.length;
        double[][] left = new double[length][], right = new double[length][], work = new double[length][];
        for (int i = 0; i < length; i++) work[i] = p[i].clone();
        left[0] = work[0].clone(); right[length - 1] = work[length - 1].clone();
        // Each level averages neighbours, and the first and last entries of a level become the
        // next controls of the left and right halves.
        for (int level = 1; level < length; level++) {
            for (int i = 0; i < length - level; i++) for (int axis = 0; axis < 3; axis++) work[i][axis] = (work[i][axis] + work[i + 1][axis]) * 0.5;
            left[level] = work[0].clone(); right[length - 1 - level] = work[length - 1 - level].clone();
        }
        subdivide(left, chord, depth + 1, output); subdivide(right, chord, depth + 1, output);
    }
    /**
     * Example: degree 1, open, knots {0,0,1,1}, controls (0,0) and (2,0) with weight 1 give
     * "1,0;0.0,0.0,1.0,1.0,;0.0,0.0,1.0;2.0,0.0,1.0;".
     */
    public String encode() {
        StringBuilder result = new StringBuilder().append(degree).append(',').append(closed ? 1 : 0).append(';');
        for (double knot : knots) result.append(knot).append(',');
        result.append(';');
        for (int i = 0; i < controls.length; i++) result.append(controls[i][0]).append(',').append(controls[i][1]).append(',').append(weights[i]).append(';');
        return result.toString();
    }
    public static CadSpline decode(String value) throws IOException {
        if (value == null || value.length() > 3_000_000) throw new IOException("CAD spline metadata budget");
        // Any runtime failure while parsing, such as a bad number or a short row, is rethrown as
        // an IOException.
        try {
            // The empty piece after encode's final ';' is dropped; header, knots and up to 10,000
            // control rows give at most 10,002 rows.
            String[] rows = value.split(";", 10_004); if (rows.length > 0 && rows[rows.length - 1].isEmpty()) rows = java.util.Arrays.copyOf(rows, rows.length - 1);
            if (rows.length < 3 || rows.length > 10_002) throw new NumberFormatException();
            // 10,011 knots is the most the constructor can accept: 10,000 controls plus degree 10
            // plus 1.
            String[] header = rows[0].split(",", -1); String[] knotRows = rows[1].split(",", 10_013); if (knotRows.length > 0 && knotRows[knotRows.length - 1].isEmpty()) knotRows = java.util.Arrays.copyOf(knotRows, knotRows.length - 1);
            if (header.length != 2 || (!header[1].equals("0") && !header[1].equals("1")) || knotRows.length > 10_011) throw new NumberFormatException();
            double[] knots = new double[knotRows.length], weights = new double[rows.length - 2]; double[][] controls = new double[weights.length][2];
            for (int i = 0; i < knots.length; i++) knots[i] = Double.parseDouble(knotRows[i]);
            for (int i = 0; i < weights.length; i++) { String[] point = rows[i + 2].split(","); if (point.length != 3) throw new NumberFormatException(); controls[i][0] = Double.parseDouble(point[0]); controls[i][1] = Double.parseDouble(point[1]); weights[i] = Double.parseDouble(point[2]); }
            return new CadSpline(Integer.parseInt(header[0]), header[1].equals("1"), knots, controls, weights);
        } catch (RuntimeException ex) { throw new IOException("Invalid CAD spline metadata", ex); }
    }
    /**
     * Lets a caller tell well-formed curves of an unhandled kind apart from invalid ones by
     * exception type.
     */
    public static final class Unsupported extends IOException { public Unsupported(String message) { super(message); } }
}

/*
 * Paints a hatch onto a disposable copy of the caller's `Graphics2D`, so colour, clip and stroke
 * changes stay local. Solid hatches are simply filled. Pattern hatches are clipped to the shape,
 * and each row's family of parallel lines, optionally dashed, is laid across the shape's bounding
 * box. A `false` result means the hatch was not fully drawn: it is a double pattern, has a
 * degenerate spacing, exceeds the line budget, or the thread was interrupted.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.io.CadHatch;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;

public final class CadHatchPainter {
    private CadHatchPainter() {}

    public static boolean paint(Graphics2D graphics, CadHatch hatch, float vectorScale) {
        Path2D.Double shape = hatch.shape();
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            // A negative colour is treated as unset and drawn grey.
            g.setColor(new Color(hatch.color < 0 ? 0x808080 : hatch.color));
            if (hatch.solid) { g.fill(shape); return true; }
            if (hatch.doublePattern) return false;
            g.clip(shape);
            // The stroke width is divided by `vectorScale` so lines keep a similar device width;
            // for example, a scale of 2 gives a width of 0.25.
            g.setStroke(new BasicStroke(Math.max(0.01f, 0.5f / Math.max(0.001f, vectorScale))));
            Rectangle2D b = shape.getBounds2D();
            long budget = 0;
            // Each row: angle, origin x, origin y, offset x, offset y, then optional dash lengths
            for (double[] row : hatch.rows()) {
                double c = Math.cos(row[0]), s = Math.sin(row[0]);
                double nx = -s, ny = c;
                // `denom` is the offset's component perpendicular to the lines, which is the
                // spacing between neighbouring lines; near zero, the lines would coincide.
                double denom = nx * row[3] + ny * row[4];
                double origin = nx * row[1] + ny * row[2];
                if (!Double.isFinite(denom) || Math.abs(denom) < 1.0E-12) return false;
                double mn = Double.POSITIVE_INFINITY, mx = Double.NEGATIVE_INFINITY;
                double along0 = mn, along1 = mx;
                // The four corners are projected onto the normal and onto the line direction,
                // giving the range of perpendicular positions and the along-line extent that cover
                // the box.
                for (double x : new double[]{b.getMinX(), b.getMaxX()}) for (double y : new double[]{b.getMinY(), b.getMaxY()}) {
                    double n = x * nx + y * ny, along = x * c + y * s;
                    mn = Math.min(mn, n); mx = Math.max(mx, n); along0 = Math.min(along0, along); along1 = Math.max(along1, along);
                }
                double t0 = (mn - origin) / denom, t1 = (mx - origin) / denom;
                // For example, if `mn - origin` is 0, `mx - origin` is 10 and `denom` is 2, then t
                // runs from 0 to 5, and lines -1 through 6 are drawn, with one spare line on each
                // side.
                long first = (long) Math.floor(Math.min(t0, t1)) - 1, last = (long) Math.ceil(Math.max(t0, t1)) + 1;
                if (last - first > 200_000L) return false;
                double period = 0; for (int i = 5; i < row.length; i++) period += Math.abs(row[i]);
                for (long k = first; k <= last; k++) {
                    // The budget is shared across all rows and dash segments, so the total work is
                    // capped at 200,000 steps.
                    if (++budget > 200_000L || Thread.currentThread().isInterrupted()) return false;
                    double x0 = row[1] + k * row[3], y0 = row[2] + k * row[4];
                    double base = x0 * c + y0 * s;
                    if (row.length == 5) {
                        g.draw(new Line2D.Double(x0 + (along0 - base) * c, y0 + (along0 - base) * s, x0 + (along1 - base) * c, y0 + (along1 - base) * s));
                        continue;
                    }
                    if (!(period > 0)) return false;
                    // The loop starts at a whole multiple of the period at or before the box
                    // start, so the dash phase stays anchored at each line's origin.
                    for (double along = Math.floor((along0 - base) / period) * period; along + base <= along1; along += period) {
                        double cursor = along;
                        for (int i = 5; i < row.length; i++) {
                            if (++budget > 200_000L) return false;
                            double len = Math.abs(row[i]);
                            // Negative entries are gaps: the cursor advances without drawing.
                            if (row[i] >= 0) {
                                // Zero-length dashes are drawn as dots
                                double end = cursor + (len == 0 ? 0.5 / Math.max(0.001, vectorScale) : len);
                                g.draw(new Line2D.Double(x0 + cursor * c, y0 + cursor * s, x0 + end * c, y0 + end * s));
                            }
                            cursor += len;
                        }
                    }
                }
            }
            return true;
        } finally { g.dispose(); }
    }
}

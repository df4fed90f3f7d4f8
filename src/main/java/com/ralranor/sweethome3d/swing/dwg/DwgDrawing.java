/*
 * Builds a DWG drawing in memory and turns it into file bytes. A seeded map from handle to encoded
 * object record grows as each drawing call allocates a handle, encodes one record through
 * DwgRecord and adds the handle to model space or to the block opened by beginBlock. Layers are
 * created on first use, but line types must already be known. A block must be closed with endBlock
 * before insert, dimension or write is called, and insert can only name a block defined earlier.
 * write rebuilds the control tables, joins every record, builds the paged handle-to-offset map and
 * passes both to DwgFileContainer.
 */
package com.ralranor.sweethome3d.swing.dwg;

import com.ralranor.sweethome3d.io.CadDimensionFormat;
import com.ralranor.sweethome3d.io.CadHatch;
import com.ralranor.sweethome3d.io.CadLayerStyle;
import com.ralranor.sweethome3d.io.CadSpline;
import com.ralranor.sweethome3d.swing.CadPlanGeometry;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public final class DwgDrawing {
    /**
     * Records keyed by handle. LinkedHashMap keeps the order in which keys were first put, so a
     * record that replaces a seeded one keeps its seeded place in the object stream, and new
     * records follow in the order they were added.
     */
    private final LinkedHashMap<Long, byte[]> objects = DwgSeed.objects();
    private final Map<String, Long> layers = DwgSeed.layers();
    private final Map<String, Long> lineTypes = DwgSeed.lineTypes();
    /**
     * Handles of entities drawn while no block is open; write lists them in the model-space block
     * record.
     */
    private final List<Long> model = new ArrayList<Long>();
    private final Map<String, Block> blocks = new LinkedHashMap<String, Block>();
    /**
     * Handles of the generated dimension styles; the list size gives the numeric suffix of the
     * next ZAV_DIM_ name.
     */
    private final List<Long> dimensionStyles = new ArrayList<Long>();
    /**
     * current is the open block or null; it decides where target() sends handles and which owner
     * entity() writes. pointCount is one budget of 1,000,000 shared by polylines, Beziers, hatch
     * edges, spline controls and block lines; text and inserts are not counted.
     */
    private Block current; private long nextHandle = DwgSeed.FIRST_DYNAMIC_HANDLE; private int pointCount;

    public void beginBlock(String name) throws IOException { beginBlock(name, false); }
    /**
     * Public callers can only open ZAV_ names, while dimensions open *D plus digits. Blocks cannot
     * nest, names must be unique, names are at most 250 characters, and there can be at most 32760
     * blocks.
     */
    private void beginBlock(String name, boolean dimension) throws IOException {
        if (current != null || name == null || (dimension ? !name.matches("\\*D[0-9]+")
                : !name.matches("ZAV_[A-Za-z0-9_]+")) || name.length() > 250
                || blocks.containsKey(name) || blocks.size() >= 32760) throw new IOException("Invalid or duplicate DWG block");
        // Each block takes three handles: its block record, its begin entity and its end entity.
        Block b = new Block(); b.name = name; b.handle = allocate(); b.beginHandle = allocate(); b.endHandle = allocate();
        // current is set before the begin and end records are built, so entity() writes them as
        // owned by this block. They are not added to entities, because blockRecord places them
        // around that list itself.
        blocks.put(name, b); current = b;
        DwgRecord begin = entity(4, b.beginHandle, "0", "ByLayer"); begin.text.text(name); objects.put(b.beginHandle, begin.finish());
        objects.put(b.endHandle, entity(5, b.endHandle, "0", "ByLayer").finish());
    }
    /**
     * Closing only clears current; the block's records were already stored as its entities were
     * drawn.
     */
    public void endBlock() throws IOException { if (current == null) throw new IOException("Unexpected DWG block end"); current = null; }
    private List<Long> target() { return current == null ? model : current.entities; }

    public void polyline(String layer, String lineType, List<double[]> points, boolean closed) throws IOException {
        // A polyline needs at least two vertices and must fit in the remaining budget. For
        // example, with 999,999 points used, a two-point polyline is rejected.
        if (points == null || points.size() < 2 || points.size() > 1000000 - pointCount) throw new IOException("DWG point count exceeds profile");
        for (double[] p : points) if (p == null || (p.length != 2 && p.length != 3) || !Double.isFinite(p[0]) || !Double.isFinite(p[1]) || (p.length == 3 && !Double.isFinite(p[2]))) throw new IOException("Invalid DWG vertex");
        pointCount += points.size(); long handle = allocate(); DwgRecord r = entity(77, handle, layer, lineType);
        // The 3D form is chosen only when some z is non-zero. For example, vertices (0,0,0) and
        // (1,1) stay 2D, and no elevations are written.
        boolean threeD = false; for (double[] p : points) if (p.length == 3 && p[2] != 0d) threeD = true;
        // In the 3D form the vertex count is written a second time, ahead of the per-vertex z
        // values written later.
        r.data.bitShort((closed ? 0x200 : 0) | (threeD ? 0x10 : 0)); r.data.bitLong(points.size()); if (threeD) r.data.bitLong(points.size());
        double[] first = points.get(0); r.data.rawDouble(first[0]); r.data.rawDouble(first[1]); double[] previous = first;
        // Each later coordinate is written with the previous vertex's value as its default. For
        // example, for (0,0) then (5,0), the second y is written against 0.
        for (int i = 1; i < points.size(); i++) { r.data.defaultDouble(previous[0], points.get(i)[0]); r.data.defaultDouble(previous[1], points.get(i)[1]); previous = points.get(i); }
        if (threeD) for (double[] p : points) r.data.bitDouble(p.length == 3 ? p[2] : 0d);
        objects.put(handle, r.finish()); target().add(handle);
    }

    /** Writes an exact non-rational cubic or quadratic Bezier with clamped unit knots. */
    public void bezier(String layer, String lineType, int degree, double[] controlPolygon) throws IOException {
        // Only degree 2 or 3 is accepted, with exactly degree+1 x,y pairs. For example, a cubic
        // needs 8 numbers.
        if (degree != 2 && degree != 3 || controlPolygon == null
                || controlPolygon.length != 2*(degree + 1)
                || pointCount + degree + 1 > 1000000) {
            throw new IOException("Invalid DWG Bezier controls");
        }
        finite(controlPolygon);
        pointCount += degree + 1;
        long handle = allocate();
        DwgRecord r = entity(36, handle, layer, lineType);
        // Non-rational, open and not periodic: three flag bits are written as zero.
        r.data.bitLong(1); r.data.bitLong(0); r.data.bitLong(0);
        r.data.bitLong(degree); r.data.bits(0, 3);
        r.data.bitDouble(1e-7); r.data.bitDouble(1e-7);
        r.data.bitLong(2*(degree + 1)); r.data.bitLong(degree + 1); r.data.bit(false);
        // Writes degree+1 zeros and then degree+1 ones as the knot vector. For example, a cubic
        // gives 0,0,0,0,1,1,1,1, which clamps the curve to its first and last control points.
        for (int coordinate = 0; coordinate < 2; coordinate++) for (int k = 0; k <= degree; k++) {
            r.data.bitDouble(coordinate);
        }
        // Control points are written in order with z fixed at 0.
        for (int k = 0; k <= degree; k++) xyz(r.data, controlPolygon[2*k], controlPolygon[2*k + 1], 0d);
        objects.put(handle, r.finish()); target().add(handle);
    }


    /** Writes a non-associative ACAD_HATCH with outer/inner loops and straight polyline edges. */
    public void hatch(CadHatch hatch) throws IOException {
        // Each edge counts as one point against the shared budget.
        if (hatch.edgeCount() > 1000000 - pointCount) throw new IOException("DWG HATCH point budget");
        pointCount += hatch.edgeCount(); long handle = allocate();
        // The hatch takes its color index from CadHatch, so entity() writes an explicit color
        // instead of the default.
        DwgRecord r = entity(78, handle, hatch.layer, "ByLayer", hatch.color);
        r.data.bitLong(0); r.data.bitLong(0); r.data.bitDouble(0); r.data.bitDouble(0);
        r.data.bitLong(0); r.data.bitDouble(0); r.data.bitLong(0); r.text.text("");
        r.data.bitDouble(0); xyz(r.data, 0, 0, 1); r.text.text(hatch.name);
        r.data.bit(hatch.solid); r.data.bit(false); java.util.List<double[][]> loops = hatch.loops();
        r.data.bitLong(loops.size());
        // Each loop writes its edge count and then, for each edge, a one-byte marker followed by
        // every value in that edge array.
        for (double[][] loop : loops) {
            r.data.bitLong(1); r.data.bitLong(loop.length);
            for (double[] edge : loop) { r.data.rawByte(1); for (double v : edge) r.data.rawDouble(v); }
            r.data.bitLong(0); // no associated boundary-object handles
        }
        r.data.bitShort(0); r.data.bitShort(hatch.patternType);
        // Pattern angle, scale and rows are written only for non-solid hatches.
        if (!hatch.solid) {
            r.data.bitDouble(hatch.angle); r.data.bitDouble(hatch.scale);
            r.data.bit(hatch.doublePattern); java.util.List<double[]> definitions = hatch.rows();
            r.data.bitShort(definitions.size());
            // Each row must hold at least five values. The first five are written as they are,
            // then the count of the rest and the rest. For example, a row of 7 values writes 5
            // values, then 2, then 2 more values.
            for (double[] d : definitions) {
                for (int i = 0; i < 5; i++) r.data.bitDouble(d[i]);
                r.data.bitShort(d.length - 5);
                for (int i = 5; i < d.length; i++) r.data.bitDouble(d[i]);
            }
        }
        r.data.bitLong(0); objects.put(handle, r.finish()); target().add(handle);
    }

    /** Writes a conservative native AutoCAD NURBS SPLINE that preserves CV, knots and weights. */
    public void spline(String layer, String lineType, CadSpline spline) throws IOException {
        // The loop at 117 reads weights[i] for each control whenever any weight differs from 1, so
        // weights must then be at least as long as controls.
        double[][] controls = spline.controls(); double[] knots = spline.knots(); double[] weights = spline.weights();
        if (controls.length > 1_000_000 - pointCount) throw new IOException("DWG spline point budget");
        pointCount += controls.length; boolean rational = false;
        // The spline is marked rational as soon as any weight is not exactly 1; otherwise no
        // weights are stored.
        for (double w : weights) rational |= w != 1; long handle = allocate();
        DwgRecord r = entity(36, handle, layer, lineType);
        r.data.bitLong(1); r.data.bitLong(spline.closed ? 4 : 0); r.data.bitLong(15);
        r.data.bitLong(spline.degree); r.data.bit(rational); r.data.bit(spline.closed); r.data.bit(false);
        r.data.bitDouble(1e-9); r.data.bitDouble(1e-10); r.data.bitLong(knots.length); r.data.bitLong(controls.length); r.data.bit(rational);
        for (double k : knots) r.data.bitDouble(k);
        // Each control point is written as x, y and a z of 0, each value after a two-bit prefix,
        // followed by its weight only in the rational case.
        for (int i = 0; i < controls.length; i++) { for (double v : new double[]{controls[i][0], controls[i][1], 0}) { r.data.bits(0, 2); r.data.rawDouble(v);} if (rational) r.data.bitDouble(weights[i]); }
        objects.put(handle, r.finish()); target().add(handle);
    }

    public void text(String layer, String value, double x, double y, double rotation, double height, int horizontal) throws IOException {
        // Text must be at most 1000 characters with a positive height, and horizontal must be
        // between 0 and 2. Text does not use the point budget.
        finite(x, y, rotation, height); if (value == null || value.length() > 1000 || height <= 0 || horizontal < 0 || horizontal > 2) throw new IOException("Invalid DWG text");
        long handle = allocate(); DwgRecord r = entity(1, handle, layer, "ByLayer");
        // Each optional bit set here leaves out one field below. For example, text at (0,0) with
        // rotation 0 and horizontal 1 gives 0xb5|2|8 = 0xbf: the alignment point and rotation are
        // skipped, but the horizontal value is written.
        int dataFlags = 0xb5; if (x == 0 && y == 0) dataFlags |= 2; if (rotation == 0) dataFlags |= 8; if (horizontal == 0) dataFlags |= 0x40;
        r.data.rawByte(dataFlags); r.data.rawDouble(x); r.data.rawDouble(y);
        // When the point is not at the origin, the alignment point is written equal to the
        // insertion point, with the insertion values as defaults.
        if ((dataFlags & 2) == 0) { r.data.defaultDouble(x, x); r.data.defaultDouble(y, y); }
        r.data.bit(true);
        r.data.bit(true);
        if ((dataFlags & 8) == 0) r.data.rawDouble(rotation);
        r.data.rawDouble(height); r.text.text(value); if ((dataFlags & 0x40) == 0) r.data.bitShort(horizontal);
        r.handles.handle(5, DwgSeed.TEXTSTYLE); objects.put(handle, r.finish()); target().add(handle);
    }

    public void insert(String layer, String block, double x, double y, double sx, double sy, double rotation) throws IOException {
        // Inserts are only made outside any block, of a block already defined, with non-zero x and
        // y scale.
        finite(x, y, sx, sy, rotation); Block b = blocks.get(block); if (b == null || sx == 0 || sy == 0 || current != null) throw new IOException("Invalid DWG block insertion");
        // The y scale is written with x as its default, and z with default x and value 1.
        long handle = allocate(); DwgRecord r = entity(7, handle, layer, "ByLayer"); xyz(r.data, x, y, 0); r.data.bits(0, 2); r.data.rawDouble(sx); r.data.defaultDouble(sx, sy); r.data.defaultDouble(sx, 1); r.data.bitDouble(rotation); xyz(r.data, 0, 0, 1); r.data.bit(false);
        // Recording the insert in the block lets blockRecord list every insert that references it.
        r.handles.handle(5, b.handle); objects.put(handle, r.finish()); target().add(handle); b.inserts.add(handle);
    }


    /** Writes AutoCAD's standard DIMLINEAR block and associative dimension entity. */
    public void dimension(String layer, double x1, double y1, double x2, double y2, double offset, double textHeight, double markSize) throws IOException {
        // The dimension line is placed on the right of the direction from the first point to the
        // second. For example, (0,0) to (10,0) with offset 2 gives a dimension point (10,-2), text
        // at (5,-2) and angle 0. Equal points give NaN here, which finite() then rejects.
        double len = Math.hypot(x2-x1, y2-y1);
        double ux = (x2-x1)/len, uy = (y2-y1)/len;
        dimension(layer, x1, y1, x2, y2, offset, textHeight, markSize, false, Math.atan2(uy, ux),
                x2 + uy*offset, y2 - ux*offset, (x1+x2)/2 + uy*offset, (y1+y2)/2 - ux*offset, "<>");
    }

    public void dimension(String layer, double x1, double y1, double x2, double y2, double clearance,
            double textHeight, double markSize, boolean aligned, double angle, double dimensionX, double dimensionY,
            double textX, double textY, String text) throws IOException {
        dimension(layer, x1, y1, x2, y2, clearance, textHeight, markSize, aligned, angle,
                dimensionX, dimensionY, textX, textY, text, CadDimensionFormat.DEFAULT);
    }

    public void dimension(String layer, double x1, double y1, double x2, double y2, double clearance,
            double textHeight, double markSize, boolean aligned, double angle, double dimensionX, double dimensionY,
            double textX, double textY, String text, CadDimensionFormat format) throws IOException {
        finite(x1, y1, x2, y2, clearance, textHeight, markSize, angle, dimensionX, dimensionY, textX, textY);
        double len = Math.sqrt((x2-x1)*(x2-x1) + (y2-y1)*(y2-y1));
        // An aligned dimension measures only the span along angle. For example, (0,0) to (3,4) at
        // angle 0 gives 3, against 5 when not aligned.
        if (aligned) len = Math.abs((x2-x1)*Math.cos(angle) + (y2-y1)*Math.sin(angle));
        if (current != null || len <= 0 || textHeight <= 0 || markSize < 0) throw new IOException("Invalid DWG dimension");

        // The style handle is allocated before the dimension handle. The dimension handle also
        // names the anonymous block, so each *D name is unique.
        long styleHandle = allocate(); long dimensionHandle = allocate();
        String styleName = "ZAV_DIM_" + dimensionStyles.size();
        objects.put(styleHandle, DwgDimensionStyle.write(styleHandle, styleName, textHeight, markSize, format));
        dimensionStyles.add(styleHandle);

        // Write AutoCAD's canonical anonymous block before the associative dimension.
        double cos = Math.cos(angle), sin = Math.sin(angle);
        // local1 and local2 are the signed distances from each measured point to the dimension
        // point, across the measuring direction. For example, at angle 0 with points (0,0), (10,0)
        // and dimension point (10,-2), both are -2, so the dimension line ends at (0,-2) and
        // (10,-2).
        double local1 = -(dimensionX-x1)*sin + (dimensionY-y1)*cos;
        double local2 = -(dimensionX-x2)*sin + (dimensionY-y2)*cos;
        double dimX1 = x1 - sin*local1, dimY1 = y1 + cos*local1;
        double dimX2 = x2 - sin*local2, dimY2 = y2 + cos*local2;
        // block is kept because endBlock clears current, while its handle is still needed at 191.
        beginBlock("*D" + dimensionHandle, true); Block block = current;
        // These two lines run from each measured point to the dimension line, and the third line
        // joins their ends.
        line(x1, y1, dimX1, dimY1); line(x2, y2, dimX2, dimY2); line(dimX1, dimY1, dimX2, dimY2);
        // Ticks are drawn at 45 degrees to the line. At angle 0 each one runs from (-tail,-tail)
        // to (+tail,+tail) around its end point.
        line(dimX1-markSize*(cos-sin), dimY1-markSize*(sin+cos), dimX1+markSize*(cos-sin), dimY1+markSize*(sin+cos));
        line(dimX2-markSize*(cos-sin), dimY2-markSize*(sin+cos), dimX2+markSize*(cos-sin), dimY2+markSize*(sin+cos));
        String resolved = format.format(len);
        // Without text the formatted measurement is shown; otherwise every <> is replaced by it.
        // atan2 brings the rotation into the range -π to π.
        text("0", text == null || text.isEmpty() ? resolved : text.replace("<>", resolved), textX, textY, Math.atan2(sin, cos), textHeight, 1);
        endBlock();

        DwgRecord r = entity(aligned ? 21 : 22, dimensionHandle, layer, "ByLayer");
        r.data.rawByte(0); xyz(r.data, 0, 0, 1); r.data.rawDouble(textX); r.data.rawDouble(textY);
        // The stored override keeps <> rather than the resolved number, so the value shown follows
        // the measurement given below.
        r.data.bitDouble(0); r.data.rawByte(3); r.text.text(text != null && !text.isEmpty() ? text : "<>");
        r.data.bitDouble(0); r.data.bitDouble(0); xyz(r.data, 1, 1, 1); r.data.bitDouble(0);
        // The measurement len is stored here, along with the style handle and the handle of the
        // block drawn above.
        r.data.bitShort(0); r.data.bitShort(0); r.data.bitDouble(0); r.data.bitDouble(len);
        r.data.bits(0, 3); r.data.rawDouble(0); r.data.rawDouble(0); r.handles.handle(5, styleHandle);
        r.handles.handle(5, block.handle);
        xyz(r.data, x1, y1, 0); xyz(r.data, x2, y2, 0); xyz(r.data, dimensionX, dimensionY, 0); r.data.bitDouble(0);
        if (aligned) r.data.bitDouble(angle);
        // The dimension always goes to model space, since a block can no longer be open here.
        objects.put(dimensionHandle, r.finish()); model.add(dimensionHandle);
    }

    /**
     * Block lines always go on layer 0 with ByLayer line type, and each line counts two points.
     */
    private void line(double x1, double y1, double x2, double y2) throws IOException {
        if (pointCount + 2 > 1_000_000) throw new IOException("DWG point count exceeds profile");
        pointCount += 2; long handle = allocate(); DwgRecord r = entity(19, handle, "0", "ByLayer");
        // Each end coordinate is written with the matching start coordinate as its default.
        r.data.bit(true); r.data.rawDouble(x1); r.data.defaultDouble(x1, x2); r.data.rawDouble(y1); r.data.defaultDouble(y1, y2); r.data.bit(true); r.data.bit(true);
        objects.put(handle, r.finish()); target().add(handle);
    }

    /**
     * Rejects NaN and both infinities.
     */
    private static void finite(double... values) throws IOException { for (double v : values) if (!Double.isFinite(v)) throw new IOException("Non-finite DWG value"); }

    /**
     * Writes a point or vector as three bit-coded doubles in x, y, z order.
     */
    private static void xyz(DwgBits b, double x, double y, double z) { b.bitDouble(x); b.bitDouble(y); b.bitDouble(z); }

    /** Writes the layer table record with the given style, creating the layer if needed. */
    public void layerStyle(String layer, CadLayerStyle style) throws IOException {
        // The layer name is checked even when the layer already exists.
        CadPlanGeometry.validateLayer(layer); Long handle = layers.get(layer);
        if (handle == null) {
            if (layers.size() >= 32760) throw new IOException("DWG layer limit");
            handle = allocate(); layers.put(layer, handle);
        }
        // Rewrites the layer record under its existing handle, so a default record made by
        // entity() is replaced. Because of this, the call order of layerStyle and drawing calls
        // does not matter.
        DwgRecord r = new DwgRecord(51, handle); r.nonEntity(2); r.text.text(layer);
        r.data.bitShort(0); r.data.bitShort(style.flags); r.data.bitShort(0);
        r.data.bitLong(style.color); r.data.rawByte(0); r.handles.handle(5, 0L);
        r.handles.handle(5, 0L); r.handles.handle(5, 0L);
        // Refers to the same handle 59 that auto-created layers use at 236.
        r.handles.handle(5, 59L); r.handles.handle(5, 0L);
        objects.put(handle, r.finish());
    }

    /**
     * At most 200,000 handles beyond the seeded ones, shared by entities, block records, new
     * layers and dimension styles.
     */
    private long allocate() throws IOException { if (nextHandle-DwgSeed.FIRST_DYNAMIC_HANDLE >= 200000L) throw new IOException("DWG entity limit exceeded"); return nextHandle++; }

    private DwgRecord entity(int type, long handle, String layer, String lineType) throws IOException {
        return entity(type, handle, layer, lineType, -1);
    }

    /**
     * A negative colorIndex writes the default color; otherwise an explicit color with that index
     * is written.
     */
    private DwgRecord entity(int type, long handle, String layer, String lineType, int colorIndex) throws IOException {
        Long layerHandle = layers.get(layer);
        if (layerHandle == null) {
            // An unknown layer is validated, created with default flags and color, and remembered
            // for later use.
            CadPlanGeometry.validateLayer(layer);
            if (layers.size() >= 32760) throw new IOException("DWG layer table limit exceeded");
            layerHandle = allocate(); DwgRecord l = new DwgRecord(51, layerHandle);
            l.nonEntity(2); l.text.text(layer); l.data.bitShort(0); l.data.bitShort(1008); l.data.bitShort(0);
            l.data.bitLong(0xc3000007); l.data.rawByte(0); l.handles.handle(5, 0); l.handles.handle(5, 0); l.handles.handle(5, 0); l.handles.handle(5, 0x3b); l.handles.handle(5, 0);
            objects.put(layerHandle, l.finish()); layers.put(layer, layerHandle);
        }
        // Outside a block the owner is left implicit; inside a block the owner handle is written
        // next.
        DwgRecord r = new DwgRecord(type, handle); r.data.bit(false); r.data.bits(current == null ? 2 : 0, 2);
        if (current != null) r.handles.handle(4, current.handle);
        r.reactors(); r.data.bitShort(colorIndex < 0 ? 256 : 0x8000);
        if (colorIndex >= 0) r.data.bitLong(0xc2000000 | colorIndex);
        r.data.bitDouble(1.0); r.handles.handle(5, layerHandle);
        // Continuous, ByLayer and ByBlock are encoded in two bits without a handle. Any other name
        // must be in lineTypes, whose handle is then added.
        if ("CONTINUOUS".equals(lineType) || "Continuous".equals(lineType)) r.data.bits(2, 2);
        else if ("ByLayer".equals(lineType)) r.data.bits(0, 2);
        else if ("ByBlock".equals(lineType)) r.data.bits(1, 2);
        else { Long lt = lineTypes.get(lineType); if (lt == null) throw new IOException("Unknown DWG linetype: " + lineType); r.data.bits(3, 2); r.handles.handle(5, lt); }
        r.data.bits(0, 2); r.data.rawByte(0); r.data.bits(0, 2); r.data.bits(0, 3); r.data.bitShort(0); r.data.rawByte(0x1d);
        return r;
    }

    private byte[] blockRecord(long handle, String name, long begin, long end, long layout, List<Long> entities, List<Long> inserts) throws IOException {
        // Writes the block record under the block control, with the block's name and entity count.
        DwgRecord r = new DwgRecord(49, handle); r.nonEntity(DwgSeed.BLOCKCONTROL); r.text.text(name); r.data.bitShort(0); r.data.bits(0, 5);
        r.data.bitLong(entities.size()); r.data.bitDouble(0); r.data.bitDouble(0); r.data.bitDouble(0); r.text.text("");
        // One byte 1 is written for each insert, then a 0 ends that list.
        for (long ignored : inserts) r.data.rawByte(1); r.data.rawByte(0); r.text.text(""); r.data.bitLong(0); r.data.bitShort(0); r.data.bit(false); r.data.rawByte(1);
        // Handles follow in order: the begin entity, each entity, the end entity, each insert,
        // then the layout.
        r.handles.handle(5, 0); r.handles.handle(3, begin); for (long h : entities) r.handles.handle(3, h); r.handles.handle(3, end);
        for (long h : inserts) r.handles.handle(4, h); r.handles.handle(5, layout); return r.finish();
    }

    public byte[] write() throws IOException {
        // An open block would leave its records without a closing block record.
        if (current != null) throw new IOException("Unclosed DWG block");
        // The layer control is rebuilt from every seeded and created layer.
        DwgRecord table = new DwgRecord(50, 2); table.nonEntity(0); table.data.bitLong(layers.size());
        for (long h : layers.values()) table.handles.handle(2, h); objects.put(2L, table.finish());
        // Model space is written with no inserts under the seeded layout. It replaces the seeded
        // record and keeps that record's place.
        objects.put(DwgSeed.MODEL, blockRecord(DwgSeed.MODEL, "*Model_Space", DwgSeed.MODELBEGIN, DwgSeed.MODELEND, DwgSeed.MODELLAYOUT, model, Collections.<Long>emptyList()));
        if (!blocks.isEmpty()) {
            // The block control is rebuilt only when blocks were defined, listing them followed by
            // model and paper space.
            DwgRecord blockTable = new DwgRecord(48, DwgSeed.BLOCKCONTROL); blockTable.nonEntity(0); blockTable.data.bitLong(blocks.size());
            for (Block b : blocks.values()) { blockTable.handles.handle(2, b.handle); objects.put(b.handle, blockRecord(b.handle, b.name, b.beginHandle, b.endHandle, 0, b.entities, b.inserts)); }
            blockTable.handles.handle(3, DwgSeed.MODEL); blockTable.handles.handle(3, DwgSeed.PAPER); objects.put(DwgSeed.BLOCKCONTROL, blockTable.finish());
        }
        if (!dimensionStyles.isEmpty()) {
            DwgRecord styles = new DwgRecord(68, DwgSeed.DIMENSIONCONTROL); styles.nonEntity(0);
            // The count includes the seeded style listed first, plus one for each generated style.
            styles.data.bitLong(dimensionStyles.size() + 1); styles.data.rawByte(0);
            styles.handles.handle(2, DwgSeed.DIMENSIONSTYLE);
            for (long handle : dimensionStyles) styles.handles.handle(2, handle);
            objects.put(DwgSeed.DIMENSIONCONTROL, styles.finish());
        }
        // Offsets are measured from the start of this stream, which includes the four leading
        // bytes.
        ByteArrayOutputStream objectData = new ByteArrayOutputStream(); objectData.write(new byte[]{(byte)0xca, 13, 0, 0});
        SortedMap<Long, Integer> offsets = new TreeMap<Long, Integer>();
        for (final Map.Entry<Long, byte[]> object : objects.entrySet()) {
            offsets.put(object.getKey(), objectData.size()); objectData.write(object.getValue());
            // The size is checked after each record, so an oversized stream fails before the
            // handle map is built.
            if (objectData.size() > DwgFileContainer.MAX_BYTES) throw new IOException("DWG object budget exceeded");
        }
        byte[] handleData = handles(offsets);
        return DwgFileContainer.write(DwgSeed.sections(objectData.toByteArray(), handleData, objects.size()), DwgSeed.MAINTENANCE, 30);
    }

    /**
     * Entries are written in handle order as the gap from the previous handle and the change in
     * offset. For example, handles 5 and 7 at offsets 4 and 30 give (5,4) then (2,26).
     */
    private static byte[] handles(SortedMap<Long, Integer> offsets) throws IOException {
        ByteArrayOutputStream all = new ByteArrayOutputStream(), page = new ByteArrayOutputStream(); long previousHandle = 0; int previousOffset = 0;
        for (Map.Entry<Long, Integer> e : offsets.entrySet()) {
            byte[] h = DwgBits.modularUnsigned(e.getKey() - previousHandle), o = DwgBits.modularSigned(e.getValue() - previousOffset);
            // A page is closed before it would pass 2032 bytes. The next page starts again from
            // zero, so its first entry holds the absolute handle and offset.
            if (page.size() + h.length + o.length + 2 > 2032) { handlePage(all, page.toByteArray()); page.reset(); previousHandle = 0; previousOffset = 0; h = DwgBits.modularUnsigned(e.getKey()); o = DwgBits.modularSigned(e.getValue()); }
            page.write(h); page.write(o); previousHandle = e.getKey(); previousOffset = e.getValue();
        }
        // An empty page ends the map.
        handlePage(all, page.toByteArray()); handlePage(all, new byte[0]); return all.toByteArray();
    }

    private static void handlePage(ByteArrayOutputStream all, byte[] body) throws IOException {
        // The page starts with a big-endian size equal to the body length plus two.
        int size = body.length + 2; ByteArrayOutputStream sized = new ByteArrayOutputStream(); sized.write(size >>> 8); sized.write(size); sized.write(body);
        // A CRC-16 seeded with 0xc0c1 over the size and body is appended high byte first.
        byte[] data = sized.toByteArray(); int crc = DwgBits.crc16(data, 0xc0c1); all.write(data); all.write(crc >>> 8); all.write(crc);
    }

    /**
     * Keeps a block's handles and the entity and insert lists that blockRecord writes.
     */
    private static final class Block { String name; long handle, beginHandle, endHandle; final List<Long> entities = new ArrayList<Long>(), inserts = new ArrayList<Long>(); }
}

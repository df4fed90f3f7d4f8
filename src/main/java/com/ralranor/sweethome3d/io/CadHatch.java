/*
 * Holds a validated hatch made of closed loops of straight edges, pattern definition rows and
 * provenance strings. Every instance, whether built directly, by withOrigin, withBoundarySources,
 * transform or decode, goes through the private constructor, so all budgets and shape rules are
 * rechecked each time. The accessors hand out deep copies, so stored arrays never change after
 * construction. encode writes a version-2 binary record as Base64, and decode reads it back;
 * decode also accepts version 1, which carries no provenance. Unsupported separates well-formed
 * input that is not handled from malformed input.
 */
package com.ralranor.sweethome3d.io;

import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

/** Immutable, bounded description of a CAD HATCH entity. */
public final class CadHatch {
    public final String layer, name, sourceId, blockPath;
    public final boolean solid, doublePattern;
    public final int patternType, color; public final double angle, scale;
    /**
     * Each loop edge is a 4-value array {x1, y1, x2, y2}. Each row holds an angle, an origin x/y,
     * an offset x/y, then dash lengths, which matches how transform treats indexes 0, 1–2, 3–4 and
     * 5 onward.
     */
    private final List<double[][]> loops; private final List<double[]> rows;
    /**
     * Holds one unmodifiable list of origin strings per loop, in loop order. When no sources are
     * given, each list is empty.
     */
    public final List<List<String>> boundarySources;

    /**
     * Creates a hatch with empty sourceId and blockPath and an empty origin list for every loop.
     */
    public CadHatch(String layer, String name, boolean solid, int style, int patternType,
                    double angle, double scale, boolean doublePattern, int color,
                    List<double[][]> boundaries, List<double[]> pattern) throws IOException {
        this(layer, name, solid, style, patternType, angle, scale, doublePattern, color,
                boundaries, pattern, "", "", null);
    }

    private CadHatch(String layer, String name, boolean solid, int style, int patternType,
                     double angle, double scale, boolean doublePattern, int color,
                     List<double[][]> boundaries, List<double[]> pattern,
                     String sourceId, String blockPath, List<List<String>> boundarySources)
            throws IOException {
        // Origin strings are checked first. Null or anything over 4096 chars is rejected before
        // any other field is looked at.
        if (sourceId == null || blockPath == null || sourceId.length() > 4096
                || blockPath.length() > 4096) throw new IOException("HATCH origin budget");
        this.sourceId = sourceId; this.blockPath = blockPath;
        List<List<String>> origins = new ArrayList<List<String>>(); int association = 0;
        for (int index = 0; index < boundaries.size(); index++) {
            List<String> origin = boundarySources == null
                    ? Collections.<String>emptyList() : boundarySources.get(index);
            // The running total of origins across all loops is capped at 100000. It is checked
            // before the strings of the current loop are examined.
            if ((association += origin.size()) > 100000)
                throw new IOException("HATCH association budget");
            for (String value : origin) if (value == null || value.length() > 4096)
                throw new IOException("HATCH association origin budget");
            // Each origin list is copied, so later changes to the caller's list cannot reach this
            // instance.
            origins.add(Collections.unmodifiableList(new ArrayList<String>(origin)));
        }
        this.boundarySources = Collections.unmodifiableList(origins);
        // Only style 0, odd parity, is accepted. Anything else throws Unsupported rather than a
        // plain IOException.
        if (style != 0) throw new Unsupported("HATCH style other than odd parity unsupported");
        // Accepted ranges: name up to 255 chars, 1 to 1000 loops, at most 1000 rows, a finite
        // angle, a finite scale above 0, patternType 0 to 2, and color from -1 to 0xFFFFFF.
        if (layer == null || name == null || name.length() > 255 || boundaries.isEmpty()
                || boundaries.size() > 1000 || pattern.size() > 1000
                || !Double.isFinite(angle) || scale <= 0 || !Double.isFinite(scale)
                || patternType < 0 || patternType > 2 || color < -1 || color > 0xFFFFFF)
            throw new IOException("Invalid CAD hatch profile");
        for (int index = 0; index < name.length(); index++)
            if (Character.isISOControl(name.charAt(index)))
                throw new IOException("HATCH pattern name control character");
        this.layer = layer; this.name = name; this.solid = solid; this.patternType = patternType;
        this.angle = angle; this.scale = scale; this.doublePattern = doublePattern; this.color = color;
        loops = new ArrayList<double[][]>(); rows = new ArrayList<double[]>(); int edges = 0;
        for (double[][] source : boundaries) {
            // Each loop needs at least 3 edges. The edge total over all loops may not exceed
            // 100000.
            if (source.length < 3 || (edges += source.length) > 100000)
                throw new IOException("HATCH edge budget/count");
            double[][] edge = new double[source.length][];
            for (int index = 0; index < source.length; index++) {
                // next wraps to the first edge, so the last edge must end where the first begins,
                // which closes the loop. For a 3-edge loop, index 2 is compared with source[0].
                double[] value = source[index]; double[] next = source[(index + 1) % source.length];
                // Straight edges only; reject nonfinite and disconnected chains.
                if (value.length != 4 || next.length != 4)
                    throw new IOException("HATCH straight edge expected");
                for (double coordinate : value) if (!Double.isFinite(coordinate))
                    throw new IOException("HATCH nonfinite edge");
                // The end of an edge may be at most 1e-8 away from the start of the next one,
                // measured as an absolute distance.
                if (Math.hypot(value[2] - next[0], value[3] - next[1]) > 1.0e-8)
                    throw new Unsupported("Disconnected HATCH boundary unsupported");
                edge[index] = value.clone();
            }
            loops.add(edge);
        }
        for (double[] row : pattern) {
            // A row has at least the 5 fixed values and at most 1000 dash lengths after them.
            if (row.length < 5 || row.length > 1005) throw new IOException("HATCH pattern row budget");
            for (double value : row) if (!Double.isFinite(value)) throw new IOException("HATCH nonfinite pattern");
            rows.add(row.clone());
        }
        // A pattern hatch needs at least one row. A solid hatch may have rows or none.
        if (!solid && pattern.isEmpty()) throw new Unsupported("HATCH pattern without definition rows unsupported");
    }

    /**
     * Rebuilds the hatch with style 0, so every check runs again. Loops, rows and boundary sources
     * are kept; the constructor clones the edges again.
     */
    public CadHatch withOrigin(String sourceId, String blockPath) throws IOException {
        return new CadHatch(layer, name, solid, 0, patternType, angle, scale, doublePattern,
                color, loops, rows, sourceId, blockPath, boundarySources);
    }

    public CadHatch withBoundarySources(List<List<String>> sources) throws IOException {
        // The source lists must pair one-to-one with the loops.
        if (sources.size() != loops.size()) throw new IOException("HATCH boundary provenance count");
        return new CadHatch(layer, name, solid, 0, patternType, angle, scale, doublePattern,
                color, loops, rows, sourceId, blockPath, sources);
    }

    public List<double[][]> loops() {
        List<double[][]> result = new ArrayList<double[][]>();
        for (double[][] loop : loops) {
            double[][] copy = new double[loop.length][]; for (int index=0; index<loop.length; index++) copy[index] = loop[index].clone(); result.add(copy);
        }
        return result;
    }
    public List<double[]> rows() {
        List<double[]> result = new ArrayList<double[]>(); for (double[] row : rows) result.add(row.clone()); return result;
    }
    public int edgeCount() { int count=0; for (double[][] loop : loops) count += loop.length; return count; }
    /**
     * Works on copies of the loops and maps the start point (index 0) and end point (index 2) of
     * every edge in place. The layer argument replaces the current layer.
     */
    public CadHatch transform(AffineTransform value, String layer) throws IOException {
        List<double[][]> newLoops = loops();
        for (double[][] loop : newLoops) for (double[] edge : loop) for (int index=0; index<4; index+=2) {
            Point2D point = value.transform(new Point2D.Double(edge[index], edge[index+1]), null);
            edge[index] = point.getX(); edge[index+1] = point.getY();
        }
        // xScale and yScale are the lengths of the transformed unit x and unit y vectors, and dot
        // measures how far their images are from perpendicular. A pattern hatch accepts only
        // uniform scaling without shear, combined with rotation or reflection. For example,
        // scale(2,2) gives 2, 2 and 0 and passes, while scale(2,1) gives 2 against 1 and throws. A
        // solid hatch accepts any transform.
        double xScale=Math.hypot(value.getScaleX(), value.getShearY());
        double yScale=Math.hypot(value.getScaleY(), value.getShearX());
        double dot=value.getScaleX()*value.getShearX()+value.getShearY()*value.getScaleY();
        if (!solid && (Math.abs(xScale-yScale)>1.0e-10*Math.max(xScale,yScale)
                || Math.abs(dot)>1.0e-10*xScale*yScale))
            throw new Unsupported("Anisotropic HATCH pattern unsupported");
        List<double[]> newRows=rows();
        for (double[] row : newRows) {
            // Transform the line angle, origin and offset, then rescale the dash lengths.
            Point2D axis = value.deltaTransform(new Point2D.Double(Math.cos(row[0]), Math.sin(row[0])), null);
            double scale = axis.distance(0, 0); row[0] = Math.atan2(axis.getY(), axis.getX());
            for (int offset=1; offset<5; offset += 2) {
                // The origin (offset 1) gets the full transform, including translation. The offset
                // vector (offset 3) gets only the linear part.
                Point2D point=offset == 1 ? value.transform(new Point2D.Double(row[offset],row[offset+1]),null)
                        : value.deltaTransform(new Point2D.Double(row[offset],row[offset+1]),null);
                row[offset]=point.getX(); row[offset+1]=point.getY(); }
            for (int index=5; index<row.length; index++) row[index] *= scale;
        }
        // The hatch angle is mapped the same way as the row angles.
        Point2D angleAxis=value.deltaTransform(new Point2D.Double(Math.cos(angle),Math.sin(angle)),null);
        double newAngle=Math.atan2(angleAxis.getY(), angleAxis.getX());
        // Uses the field scale, not the per-row local declared inside the loop. It grows by
        // xScale, which equals yScale whenever a pattern hatch gets here.
        double newScale=scale*xScale;
        return new CadHatch(layer,name,solid,0,patternType,newAngle,newScale,doublePattern,color,newLoops,
                newRows, sourceId, blockPath, boundarySources);
    }

    public Path2D.Double shape() {
        // Even-odd filling makes nested loops cut holes, which matches the odd-parity style.
        Path2D.Double path=new Path2D.Double(Path2D.WIND_EVEN_ODD);
        for (double[][] loop : loops) {
            path.moveTo(loop[0][0], loop[0][1]);
            // Each edge contributes its end point. The last end lies within 1e-8 of the start, and
            // closePath seals the loop.
            for (double[] edge : loop) path.lineTo(edge[2],edge[3]); path.closePath(); }
        return path;
    }

    public String encode() throws IOException {
        ByteArrayOutputStream bytes=new ByteArrayOutputStream(); DataOutputStream out=new DataOutputStream(bytes);
        // The record always starts with version 2. Field order must match decode exactly. writeUTF
        // throws for strings longer than 65535 encoded bytes.
        out.writeInt(2); out.writeUTF(layer); out.writeUTF(name); out.writeBoolean(solid); out.writeInt(patternType);
        out.writeDouble(angle); out.writeDouble(scale); out.writeBoolean(doublePattern); out.writeInt(color);
        out.writeInt(loops.size());
        for (double[][] loop : loops) { out.writeInt(loop.length); for (double[] edge : loop) for (double value : edge) out.writeDouble(value); }
        out.writeInt(rows.size()); for (double[] row : rows) { out.writeInt(row.length); for (double value : row) out.writeDouble(value); }
        out.writeUTF(sourceId); out.writeUTF(blockPath);
        // No list count is written. decode reads one origin list per loop.
        for (List<String> origins : boundarySources) { out.writeInt(origins.size());
            for (String origin : origins) out.writeUTF(origin); }
        // The 4,000,000-byte cap gives at most 5,333,336 Base64 chars, which stays under decode's
        // 5,400,000 limit.
        out.close(); if (bytes.size()>4000000) throw new IOException("HATCH metadata budget");
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }
    public static CadHatch decode(String data) throws IOException {
        // Text length is checked before decoding. Invalid Base64 raises IllegalArgumentException,
        // which is wrapped below, and a truncated record ends in an EOFException.
        if (data==null || data.length()>5400000) throw new IOException("HATCH metadata budget");
        try {
        DataInputStream in=new DataInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)));
        int version=in.readInt(); if (version!=1 && version!=2) throw new IOException("HATCH metadata version");
        String layer=in.readUTF(), name=in.readUTF(); boolean solid=in.readBoolean();
        int patternType=in.readInt(); double angle=in.readDouble(), scale=in.readDouble();
        boolean doublePattern=in.readBoolean(); int color=in.readInt();
        int loopCount=count(in,1000), edges=0; List<double[][]> loops=new ArrayList<double[][]>();
        // Each loop count is checked against the limit and the running total before its arrays are
        // allocated. This keeps memory bounded even for hostile counts.
        for (int i=0; i<loopCount; i++) { int count=count(in,100000); if ((edges+=count)>100000) throw new IOException("HATCH edge budget");
            double[][] loop=new double[count][4]; for (double[] edge : loop) for (int index=0; index<4; index++) edge[index]=in.readDouble(); loops.add(loop); }
        int rowCount=count(in,1000); List<double[]> pattern=new ArrayList<double[]>();
        // Row length is capped at 1005 before allocation. The minimum of 5 is enforced later by
        // the constructor.
        for (int i=0; i<rowCount; i++) { double[] row=new double[count(in,1005)]; for (int index=0; index<row.length; index++) row[index]=in.readDouble(); pattern.add(row); }
        // Version-1 records keep empty origin strings and null sources, which the constructor
        // turns into empty per-loop lists.
        String sourceId="", blockPath=""; List<List<String>> sources=null;
        if (version==2) {
            sourceId=in.readUTF(); blockPath=in.readUTF(); sources=new ArrayList<List<String>>();
            int association=0;
            for (int index=0; index<loops.size(); index++) { int count=count(in,100000);
                if ((association+=count)>100000) throw new IOException("HATCH association budget");
                List<String> origins=new ArrayList<String>();
                for (int value=0; value<count; value++) origins.add(in.readUTF()); sources.add(origins); }
        }
        // The stream is backed by a byte array, so available() is the exact count of unread bytes.
        // Any leftover byte rejects the record.
        if (in.available()!=0) throw new IOException("Trailing HATCH metadata");
        // Style 0 is passed, so the decoded values go through the full constructor validation.
        return new CadHatch(layer,name,solid,0,patternType,angle,scale,doublePattern,color,loops,pattern,sourceId,blockPath,sources);
        } catch (IllegalArgumentException e) { throw new IOException("Invalid HATCH metadata", e); }
    }
    private static int count(DataInputStream in, int limit) throws IOException {
        // Rejects negative counts and counts above the given limit.
        int value=in.readInt(); if (value<0 || value>limit) throw new IOException("HATCH metadata count budget"); return value;
    }
    /**
     * Extends IOException, so ordinary IOException handlers also catch it.
     */
    public static final class Unsupported extends IOException {
        public Unsupported(String message) { super(message); } }
}

/*
 * Decodes one DWG object record's entity data into drawing shapes. The constructor reads the
 * common entity header from both the data and handle streams, and keeps the entity mode, a
 * resolved RGB color, and the owner and layer handles. Each type-specific reader (path, hatch,
 * text, dimension, mtext, insert) then continues from the positions the header left in those
 * streams. Readers read every field in stream order, including values they ignore, so later fields
 * stay aligned. They throw IOException, or an Unsupported subtype, for anything not flat in the XY
 * plane or otherwise not modelled.
 */
package com.ralranor.sweethome3d.io;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class DwgEntityInput {
    /**
     * Placement of a block reference: the block handle, the XY insertion point, the X and Y scale
     * factors, and the rotation angle as read from the stream.
     */
    static final class Insert {
        long block;
        double x;
        double y;
        double sx;
        double sy;
        double angle;
    }

    /**
     * The record being decoded; its data and handles streams are shared with the two fields below,
     * so every read here advances the record's own streams.
     */
    final DwgObjectRecord record;
    final DwgBitInput data;
    final DwgBitInput handles;
    final String version;
    /**
     * Two-bit entity mode from the header; the value 3 is rejected, so only 0, 1 or 2 remain.
     */
    final int mode;
    /**
     * Resolved 24-bit RGB color, or -1 when the entity gives neither a true color nor an index
     * from 1 to 7.
     */
    final int rgb;
    /**
     * Owner handle, read only when mode is 0; otherwise it stays 0.
     */
    final long owner;
    final long layer;
    /**
     * These flags come from comparing the version string as text, so "AC1021" counts as at or
     * after "AC1018" and sets both r2004 and r2007.
     */
    private final boolean r2004;
    private final boolean r2007;
    private final boolean r2010;
    private final boolean r2013;

    DwgEntityInput(DwgObjectRecord record, String version) throws IOException {
        this.record = record;
        this.version = version;
        data = record.data;
        handles = record.handles;
        r2004 = version.compareTo("AC1018") >= 0;
        r2007 = version.compareTo("AC1021") >= 0;
        r2010 = version.compareTo("AC1024") >= 0;
        r2013 = version.compareTo("AC1027") >= 0;
        int edata;
        // Skips extended-data blocks: each nonzero size is followed by a handle reference and that
        // many bytes, and a zero size ends the list.
        while ((edata = data.bitShort()) != 0) {
            data.reference(record.handle);
            for (int i = 0; i < edata; i++) data.rawByte();
        }
        // Optional proxy graphics: only their byte size is decoded, and the bytes are skipped.
        if (data.bits(1) != 0) {
            long size;
            if (r2010) {
                int sizeBytes = data.bits(3);
                size = 0;
                // From AC1024 the size is little-endian in 0 to 7 bytes; for example, sizeBytes 2
                // with bytes 0x10, 0x02 gives 0x0210 = 528.
                for (int i = 0; i < sizeBytes; i++) size |= (long) (data.rawByte() & 0xff) << (8 * i);
            } else {
                size = data.rawLong() & 0xffff_ffffL;
            }
            // Rejects a size above remaining()/8 before the skip loop, so a corrupt count fails at
            // once and does not run a long loop.
            if (size > data.remaining() / 8) throw new IOException("Truncated DWG proxy graphics");
            for (long i = 0; i < size; i++) data.rawByte();
        }
        mode = data.bits(2);
        if (mode == 3) throw new IOException("Reserved DWG entity mode");
        int reactors = data.bitLong();
        // Bounds the reactor count, because the same number of handle references is read further
        // down.
        if (reactors < 0 || reactors > 100000) throw new IOException("DWG reactor count limit");
        // Before AC1018 this bit is never read and dictionary data is treated as present, so one
        // handle is always consumed for it.
        boolean dictionaryDataAbsent = r2004 && data.bits(1) != 0;
        if (r2013 && data.bits(1) != 0) {
            throw new IOException("DWG associated binary data unsupported");
        }
        boolean linetypeAbsent = !r2004 && data.bits(1) != 0;
        int bitFlags = data.bitShort();
        int entityColor = -1;
        if (r2004) {
            if ((bitFlags & 0x8000) != 0) {
                entityColor = data.bitLong() & 0xffffff;
            }
            if ((bitFlags & 0x2000) != 0) {
                data.bitLong(); // color transparency
            }
        }
        // The true color from the header wins. Otherwise the low 9 bits act as an index, and only
        // 1 to 7 map through the table: index 1 gives 0xff0000, index 7 gives 0xffffff. Index 0
        // and indices above 7 give -1.
        rgb = entityColor >= 0 ? entityColor : (bitFlags & 0x01ff) >= 1 && (bitFlags & 0x01ff) <= 7
                ? new int[]{0, 0xff0000, 0xffff00, 0x00ff00, 0x00ffff, 0x0000ff, 0xff00ff, 0xffffff}[bitFlags & 0x01ff] : -1;
        data.bitDouble(); // linetype scale
        int linetypeFlags = data.bits(2);
        int plotstyleFlags = data.bits(2);
        int materialFlags = 0;
        if (r2007) {
            materialFlags = data.bits(2);
            data.rawByte(); // shadow flags
        }
        int visualstyleFlags = r2010 ? data.bits(3) : 0;
        data.bitShort(); // invisibility
        data.rawByte(); // lineweight
        // The handle stream must be read in exactly this order: owner, reactors, dictionary, then
        // linetype handles before AC1018, then the optional 0x4000 handle, layer, and the
        // flag-selected linetype, material, plot style and visual style handles. Reading out of
        // order would misalign layer.
        owner = mode == 0 ? handles.reference(record.handle) : 0;
        for (int i = 0; i < reactors; i++) handles.reference(record.handle);
        if (!dictionaryDataAbsent) handles.reference(record.handle);
        if (!r2004 && !linetypeAbsent) {
            handles.reference(record.handle);
            handles.reference(record.handle);
        }
        if (r2004 && (bitFlags & 0x4000) != 0) handles.reference(record.handle);
        layer = handles.reference(record.handle);
        if (linetypeFlags == 3) handles.reference(record.handle);
        if (materialFlags == 3) handles.reference(record.handle);
        if (plotstyleFlags == 3) handles.reference(record.handle);
        // Each of the three visual style bits that is set adds one more handle to skip.
        for (int i = 0; i < 3; i++) {
            if ((visualstyleFlags & (1 << i)) != 0) handles.reference(record.handle);
        }
    }

    /**
     * Builds a path for record types 19, 17, 18, 77 and 36 and throws for any other type. Type 19
     * gives a straight two-point segment whose end coordinates are stored relative to the start
     * through defaultDouble.
     */
    CadImportDrawing.Path path(String name) throws IOException {
        if (record.type == 19) {
            // When this bit is set, both Z values are implied zero and are not read.
            boolean z0 = data.bits(1) != 0;
            double x0 = data.rawDouble();
            double x1 = data.defaultDouble(x0);
            double y0 = data.rawDouble();
            double y1 = data.defaultDouble(y0);
            double zStart = z0 ? 0 : data.rawDouble();
            double zEnd = z0 ? 0 : data.defaultDouble(zStart);
            thickness();
            extrusion();
            planar(zStart);
            planar(zEnd);
            return new CadImportDrawing.Path(name, Arrays.asList(point(x0, y0), point(x1, y1)), false);
        }
        if (record.type == 17 || record.type == 18) {
            double x = data.bitDouble();
            double y = data.bitDouble();
            double z = data.bitDouble();
            double radius = data.bitDouble();
            thickness();
            extrusion();
            planar(z);
            // The negated test also rejects a NaN radius.
            if (!(radius > 0)) throw new IOException("Invalid DWG circle radius");
            double start = record.type == 17 ? data.bitDouble() : 0;
            double end = record.type == 17 ? data.bitDouble() : Math.PI * 2;
            if (record.type == 18) {
                // A full circle becomes two opposite points with bulge 1 on each edge, making two
                // closed half circles.
                return new CadImportDrawing.Path(name, Arrays.asList(point(x + radius, y),
                        point(x - radius, y)), Arrays.asList(1d, 1d), true, 0);
            }
            // Normalises the sweep into (0, 2π]. For example, start 3π/2 and end π/2 give -π % 2π
            // = -π, which becomes π, and a bulge of tan(π/4) = 1. Start 0 and end π/2 give a bulge
            // of tan(π/8) ≈ 0.414.
            double sweep = (end - start) % (Math.PI * 2);
            if (sweep <= 0) sweep += Math.PI * 2;
            return new CadImportDrawing.Path(name, Arrays.asList(
                    point(x + radius * Math.cos(start), y + radius * Math.sin(start)),
                    point(x + radius * Math.cos(end), y + radius * Math.sin(end))),
                    Arrays.asList(Math.tan(sweep / 4), 0d), false, 0);
        }
        if (record.type == 77) return polyline(name);
        if (record.type == 36) return spline().path(name, 1.0e-5);
        throw new IOException("DWG path entity not implemented: " + record.type);
    }

    /**
     * Reads a hatch's boundary loops, pattern lines and boundary-source handles. Gradient fills,
     * non-flat extrusion, curved edges and open or curved polyline loops all throw
     * CadHatch.Unsupported. Each loop is stored as rows of [x0, y0, x1, y1].
     */
    CadHatch hatch(String name, Charset charset) throws IOException {
        if (r2004) {
            // Before the string, only a zero gradient flag and a zero color count are accepted;
            // the values in between are read and dropped.
            if (data.bitLong() != 0) throw new CadHatch.Unsupported("Gradient HATCH unsupported");
            data.bitLong(); data.bitDouble(); data.bitDouble();
            data.bitLong(); data.bitDouble();
            if (data.bitLong() != 0) throw new CadHatch.Unsupported("Gradient color definitions unsupported");
            record.string(version, charset);
        }
        planar(data.bitDouble());
        double ex = data.bitDouble(), ey = data.bitDouble(), ez = data.bitDouble();
        if (ex != 0 || ey != 0 || ez != 1) {
            throw new CadHatch.Unsupported("HATCH nonplanar extrusion unsupported");
        }
        String pattern = record.string(version, charset);
        boolean solid = data.bits(1) != 0;
        data.bits(1);
        // Path, edge, association, line, dash and seed counts all pass through hatchCount. Edges
        // and associations also share totals of 100 000 across all paths.
        int paths = hatchCount(data.bitLong(), 1000);
        List<double[][]> loops = new ArrayList<>();
        boolean derivedBounds = false;
        int totalEdges = 0, totalAssociations = 0;
        List<List<String>> sources = new ArrayList<>();
        for (int i = 0; i < paths; i++) {
            int flag = data.bitLong();
            derivedBounds |= (flag & 4) != 0;
            double[][] loop;
            // Bit 2 of the path flag selects the polyline form; without it each edge carries a
            // type byte, and only type 1 (four raw doubles) is accepted.
            if ((flag & 2) == 0) {
                int edges = hatchCount(data.bitLong(), 100_000);
                if ((totalEdges += edges) > 100_000) throw new IOException("HATCH edge budget");
                loop = new double[edges][4];
                for (double[] edge : loop) {
                    if (data.rawByte() != 1) throw new CadHatch.Unsupported("Nonlinear HATCH boundary unsupported");
                    for (int j = 0; j < 4; j++) edge[j] = data.rawDouble();
                }
            } else {
                boolean bulge = data.bits(1) != 0;
                if (data.bits(1) == 0) throw new CadHatch.Unsupported("Open HATCH polyline unsupported");
                int vertices = hatchCount(data.bitLong(), 100_000);
                if ((totalEdges += vertices) > 100_000) throw new IOException("HATCH edge budget");
                double[][] vertexBuffer = new double[vertices][2];
                for (double[] vertex : vertexBuffer) {
                    vertex[0] = data.rawDouble();
                    vertex[1] = data.rawDouble();
                    if (bulge && data.bitDouble() != 0) {
                        throw new CadHatch.Unsupported("Curved HATCH polyline unsupported");
                    }
                }
                // Turns the vertices into closing edges: with 3 vertices the edges are v0→v1,
                // v1→v2 and v2→v0, because of the modulo on j + 1.
                loop = new double[vertices][4];
                for (int j = 0; j < vertices; j++) {
                    loop[j] = new double[] {
                            vertexBuffer[j][0], vertexBuffer[j][1],
                            vertexBuffer[(j + 1) % vertices][0], vertexBuffer[(j + 1) % vertices][1]
                    };
                }
            }
            int associated = hatchCount(data.bitLong(), 100_000);
            if ((totalAssociations += associated) > 100_000) {
                throw new IOException("HATCH association budget");
            }
            List<String> pathSources = new ArrayList<>();
            for (int j = 0; j < associated; j++) {
                // Each associated boundary object is kept as its handle in lowercase hex, grouped
                // per loop in the same order as loops.
                pathSources.add(Long.toHexString(handles.reference(record.handle)));
            }
            sources.add(pathSources);
            loops.add(loop);
        }
        int style = data.bitShort();
        int patternType = data.bitShort();
        double angle = 0;
        double scale = 1;
        boolean doubled = false;
        List<double[]> definitionLines = new ArrayList<>();
        // Solid hatches carry no pattern data, so angle 0, scale 1 and no definition lines remain.
        if (!solid) {
            angle = data.bitDouble();
            scale = data.bitDouble();
            doubled = data.bits(1) != 0;
            int lines = hatchCount(data.bitShort(), 1000);
            for (int i = 0; i < lines; i++) {
                double[] line = new double[5];
                for (int j = 0; j < line.length; j++) line[j] = data.bitDouble();
                // Each line starts with 5 doubles, then its dash count extends the array. For
                // example, 2 dashes give a length of 7, filled from index 5.
                line = Arrays.copyOf(line, line.length + hatchCount(data.bitShort(), 1000));
                for (int j = 5; j < line.length; j++) line[j] = data.bitDouble();
                definitionLines.add(line);
            }
        }
        // A pixel-size double is present only when some path set flag bit 4; seed points are read
        // and dropped.
        if (derivedBounds) data.bitDouble();
        int seeds = hatchCount(data.bitLong(), 100_000);
        for (int i = 0; i < seeds; i++) {
            data.rawDouble();
            data.rawDouble();
        }
        return new CadHatch(name, pattern, solid, style, patternType, angle, scale, doubled, rgb,
                loops, definitionLines).withBoundarySources(sources);
    }

    /**
     * Accepts counts from 0 to limit inclusive and otherwise throws, which keeps array sizes and
     * loop lengths bounded before anything is allocated.
     */
    private int hatchCount(int count, int limit) throws IOException {
        if (count < 0 || count > limit) throw new IOException("DWG HATCH count budget");
        return count;
    }

    /**
     * Reads a spline in control-point form. From AC1027 the scenario comes from the flags instead:
     * it becomes 2, which is rejected, only when bit 1 is set and the knot parameter is not 15.
     */
    private CadSpline spline() throws IOException {
        int scenario = data.bitLong();
        if (r2013) {
            int flags = data.bitLong();
            int knotParameter = data.bitLong();
            scenario = knotParameter != 15 && (flags & 1) != 0 ? 2 : 1;
        }
        int degree = data.bitLong();
        if (scenario != 1) throw new CadSpline.Unsupported("DWG fit-point-only SPLINE unsupported");
        data.bits(1); // rational
        boolean closed = data.bits(1) != 0;
        boolean periodic = data.bits(1) != 0;
        if (periodic) throw new CadSpline.Unsupported("Periodic DWG SPLINE unsupported");
        data.bitDouble(); // knot tolerance
        data.bitDouble(); // control tolerance
        int knots = data.bitLong();
        int controls = data.bitLong();
        boolean weighted = data.bits(1) != 0;
        // Bounds checked before allocation: 2 to 10 000 control points and 2 to 10 011 knots.
        // Degree is not checked against these counts here.
        if (controls < 2 || controls > 10_000 || knots < 2 || knots > 10_011) {
            throw new IOException("DWG spline count budget");
        }
        double[] knotValues = new double[knots];
        double[] weights = new double[controls];
        double[][] controlPoints = new double[controls][2];
        for (int i = 0; i < knots; i++) knotValues[i] = data.bitDouble();
        for (int i = 0; i < controls; i++) {
            controlPoints[i][0] = data.bitDouble();
            controlPoints[i][1] = data.bitDouble();
            planar(data.bitDouble());
            // An unweighted spline gets a weight of 1 for every control point.
            weights[i] = weighted ? data.bitDouble() : 1;
        }
        return new CadSpline(degree, closed, knotValues, controlPoints, weights);
    }

    /**
     * Reads a single-line text. Each flag bit from 1 to 0x80, when clear, means the matching field
     * is present; when set, the field takes the default shown.
     */
    CadImportDrawing.Text text(String name, Charset charset) throws IOException {
        int flags = data.rawByte();
        double elevation = (flags & 1) == 0 ? data.rawDouble() : 0;
        double ix = data.rawDouble(), iy = data.rawDouble();
        double ax = ix, ay = iy;
        if ((flags & 2) == 0) {
            // The alignment point is stored relative to the insertion point and equals it when
            // flag bit 2 is set.
            ax = data.defaultDouble(ix);
            ay = data.defaultDouble(iy);
        }
        extrusion();
        thickness();
        double obliqueAngle = (flags & 4) == 0 ? data.rawDouble() : 0;
        double rotation = (flags & 8) == 0 ? data.rawDouble() : 0;
        double height = data.rawDouble();
        double widthFactor = (flags & 0x10) == 0 ? data.rawDouble() : 1;
        String value = record.string(version, charset);
        int generation = (flags & 0x20) == 0 ? data.bitShort() : 0;
        int justificationH = (flags & 0x40) == 0 ? data.bitShort() : 0;
        int justificationV = (flags & 0x80) == 0 ? data.bitShort() : 0;
        // Consumes the style handle, which is not used.
        handles.reference(record.handle);
        planar(elevation);
        // Only plain text is kept: no oblique angle, width factor 1, generation 0, vertical
        // justification 0, horizontal justification 0 to 2, and a positive height. The check
        // rejects a NaN height as well.
        if (obliqueAngle != 0 || widthFactor != 1 || generation != 0 ||
                justificationH < 0 || justificationH > 2 || justificationV != 0 || !(height > 0)) {
            throw new IOException("DWG special text alignment/shape unsupported");
        }
        return new CadImportDrawing.Text(name, value,
                justificationH == 0 ? point(ix, iy) : point(ax, ay), height, rotation);
    }

    /**
     * A decoded dimension together with its style and block handles, which are read in that order
     * from the handle stream.
     */
    static final class Dimension {
        CadImportDrawing.Dimension value;
        long block;
        long style;
    }

    /**
     * Reads the common dimension fields followed by three definition points. Scaled or rotated
     * presentation and a nonzero first extra value are rejected.
     */
    Dimension dimension(String name, Charset charset) throws IOException {
        // From AC1024 a class-version byte comes first, and values above 10 are refused.
        if (r2010 && data.rawByte() > 10) {
            throw new IOException("Unsupported DWG dimension class version");
        }
        explicitExtrusion();
        CadImportDrawing.Point text = point(data.rawDouble(), data.rawDouble());
        planar(data.bitDouble());
        data.rawByte(); // dimension flags
        String value = record.string(version, charset);
        data.bitDouble();
        data.bitDouble();
        double scaleX = data.bitDouble(), scaleY = data.bitDouble(), scaleZ = data.bitDouble();
        double layoutRotation = data.bitDouble();
        if (scaleX != 1 || scaleY != 1 || scaleZ != 1 || layoutRotation != 0) {
            throw new IOException("DWG transformed dimension presentation unsupported");
        }
        data.bitShort(); // attachment point
        data.bitShort(); // line spacing style
        data.bitDouble(); // line spacing factor
        double lineRotation = data.bitDouble();
        if (r2007) data.bits(3); // general flags
        data.rawDouble();
        data.rawDouble(); // insertion point
        CadImportDrawing.Point p0 = point(data.bitDouble(), data.bitDouble());
        planar(data.bitDouble());
        CadImportDrawing.Point p1 = point(data.bitDouble(), data.bitDouble());
        planar(data.bitDouble());
        CadImportDrawing.Point p2 = point(data.bitDouble(), data.bitDouble());
        planar(data.bitDouble());
        double p3X = data.bitDouble();
        boolean angular = record.type == 22;
        // For type 22 no double is read here; the angle of p0→p1 is used instead. For example, p0
        // (0,0) and p1 (1,1) give π/4.
        double p3Y = angular ? Math.atan2(p1.y - p0.y, p1.x - p0.x) : data.bitDouble();
        if (p3X != 0) throw new IOException("DWG oblique dimension extension lines unsupported");
        Dimension dimension = new Dimension();
        dimension.style = handles.reference(record.handle);
        dimension.block = handles.reference(record.handle);
        dimension.value = new CadImportDrawing.Dimension(name, p0, p1, p2,
                text, angular, p3Y, lineRotation, value, 0);
        return dimension;
    }

    /**
     * Reads multiline text and passes layout to CadImportDrawing.mtext. The rotation comes from
     * the direction vector, so direction (0, 1) gives π/2.
     */
    List<CadImportDrawing.Text> mtext(String name, Charset charset) throws IOException {
        double ix = data.bitDouble(), iy = data.bitDouble();
        planar(data.bitDouble());
        explicitExtrusion();
        double dx = data.bitDouble(), dy = data.bitDouble();
        planar(data.bitDouble());
        double rectangleWidth = data.bitDouble();
        if (r2007) data.bitDouble();
        double height = data.bitDouble();
        int attachment = data.bitShort();
        int drawingDirection = data.bitShort();
        double extentsHeight = data.bitDouble(), extentsWidth = data.bitDouble();
        String value = record.string(version, charset);
        handles.reference(record.handle); // style
        data.bitShort();
        double lineSpacingFactor = data.bitDouble();
        data.bits(1); // unknown bit
        // Only drawing directions 1 and 5 with a non-zero direction vector are accepted.
        if (drawingDirection != 1 && drawingDirection != 5 || Math.hypot(dx, dy) == 0) {
            throw new IOException("DWG vertical/invalid MTEXT direction unsupported");
        }
        try {
            return CadImportDrawing.mtext(name, value, ix, iy, height,
                    Math.atan2(dy, dx), attachment,
                    extentsWidth > 0 ? extentsWidth : rectangleWidth,
                    extentsHeight, lineSpacingFactor);
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid DWG MTEXT layout", e);
        }
    }

    /**
     * Reads a block reference with the scale encoded by two bits, and rejects attributes and zero
     * X or Y scale.
     */
    Insert insert() throws IOException {
        Insert insert = new Insert();
        insert.x = data.bitDouble();
        insert.y = data.bitDouble();
        planar(data.bitDouble());
        int scale = data.bits(2);
        // Scale code 3 means unit scale with nothing stored. Code 1 fixes X at 1 and reads Y
        // relative to 1. Code 2 reads one value for all axes. Code 0 reads X raw and Y relative to
        // X. The Z value is read and dropped where present.
        if (scale == 3) {
            insert.sx = insert.sy = 1;
        } else if (scale == 1) {
            insert.sx = 1;
            insert.sy = data.defaultDouble(1);
            data.defaultDouble(1);
        } else if (scale == 2) {
            insert.sx = insert.sy = data.rawDouble();
        } else {
            insert.sx = data.rawDouble();
            insert.sy = data.defaultDouble(insert.sx);
            data.defaultDouble(insert.sx);
        }
        insert.angle = data.bitDouble();
        explicitExtrusion();
        boolean withAttributes = data.bits(1) != 0;
        // From AC1018 the attribute count is read before the attribute case is rejected.
        if (r2004 && withAttributes) data.bitLong();
        if (withAttributes) throw new IOException("DWG INSERT attributes unsupported");
        insert.block = handles.reference(record.handle);
        if (insert.sx == 0 || insert.sy == 0) throw new IOException("Singular DWG block transform");
        return insert;
    }

    /**
     * Reads a lightweight polyline. Flag bits select optional width, elevation, thickness,
     * extrusion, bulge, id and width lists; nonzero widths and thickness throw.
     */
    private CadImportDrawing.Path polyline(String name) throws IOException {
        int flag = data.bitShort();
        if ((flag & 4) != 0 && data.bitDouble() != 0) {
            throw new IOException("DWG polyline width not implemented");
        }
        if ((flag & 8) != 0) planar(data.bitDouble());
        if ((flag & 2) != 0 && data.bitDouble() != 0) {
            throw new IOException("DWG polyline thickness not implemented");
        }
        if ((flag & 1) != 0) explicitExtrusion();
        int pointCount = data.bitLong();
        int bulges = (flag & 0x10) != 0 ? data.bitLong() : 0;
        int ids = r2010 && (flag & 0x400) != 0 ? data.bitLong() : 0;
        int widths = (flag & 0x20) != 0 ? data.bitLong() : 0;
        // 2 to 1 000 000 points. Bulge, id and width counts may not exceed the point count, which
        // keeps the padding loop below well formed.
        if (pointCount < 2 || pointCount > 1_000_000 || bulges < 0 || bulges > pointCount
                || ids < 0 || ids > pointCount || widths < 0 || widths > pointCount) {
            throw new IOException("DWG polyline count limit");
        }
        List<CadImportDrawing.Point> points = new ArrayList<>();
        double x = data.rawDouble(), y = data.rawDouble();
        points.add(point(x, y));
        for (int i = 1; i < pointCount; i++) {
            // Each later coordinate is stored relative to the previous one, so every value depends
            // on the one read before it.
            x = data.defaultDouble(x);
            y = data.defaultDouble(y);
            points.add(point(x, y));
        }
        List<Double> pathBulges = new ArrayList<>();
        for (int i = 0; i < pointCount; i++) {
            // Pads missing bulges with 0 so the list always has one entry per point.
            pathBulges.add(i < bulges ? data.bitDouble() : 0d);
        }
        for (int i = 0; i < ids; i++) data.bitLong();
        for (int i = 0; i < widths; i++) {
            if (data.bitDouble() != 0 || data.bitDouble() != 0) {
                throw new IOException("DWG vertex width not implemented");
            }
        }
        return new CadImportDrawing.Path(name, points, pathBulges,
                (flag & 0x200) != 0, 0);
    }

    /**
     * A set bit means zero thickness with nothing stored; otherwise the stored thickness must be
     * zero.
     */
    private void thickness() throws IOException {
        if (data.bits(1) == 0 && data.bitDouble() != 0) {
            throw new IOException("DWG extrusion thickness not implemented");
        }
    }

    /**
     * A set bit means the default (0, 0, 1) extrusion with nothing stored.
     */
    private void extrusion() throws IOException {
        if (data.bits(1) == 0) explicitExtrusion();
    }

    /**
     * Requires the extrusion to be exactly (0, 0, 1), so all geometry stays in the XY plane.
     */
    private void explicitExtrusion() throws IOException {
        // Stops reading at the first component that differs from (0, 0, 1)
        if (data.bitDouble() != 0 || data.bitDouble() != 0 || data.bitDouble() != 1) {
            throw new IOException("DWG nonstandard OCS not implemented");
        }
    }

    /**
     * Rejects any nonzero Z, and NaN too, because NaN != 0 is true.
     */
    private void planar(double z) throws IOException {
        if (z != 0) throw new IOException("DWG nonzero Z not implemented");
    }

    private CadImportDrawing.Point point(double x, double y) {
        return new CadImportDrawing.Point(x, y);
    }
}

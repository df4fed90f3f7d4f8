/*
 * Turns a home plan into the bytes of a DXF drawing. `inspect` reports coverage, and `prepare`
 * refuses unsupported coverage before it collects geometry. A private `Document` then has
 * `collect` emit every block and model entity as `Record` lists and build the symbol tables.
 * `encode` writes the HEADER, CLASSES, TABLES, BLOCKS and ENTITIES sections in that order. One
 * `Document` owns a single handle counter plus the entity, vertex and output-size budgets, and
 * `collect` must run before `encode` because the tables and dimension blocks exist only after it.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.io.CadDimensionFormat;
import com.ralranor.sweethome3d.io.CadHatch;
import com.ralranor.sweethome3d.io.CadLayerStyle;
import com.ralranor.sweethome3d.io.CadSpline;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.UserPreferences;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Pure-Java AutoCAD 2013/DXF exporter built on the shared CAD plan collector. */
public final class DxfPlanExporter {
    /**
     * Written as the `$ACADVER` value in the HEADER section.
     */
    public static final String VERSION = "AC1027";
    /** DXF model coordinates are metres. */
    public static final String UNIT = "m";
    public static final double FLATNESS_CM = 0.01;
    /**
     * Counted by every `entity` call, including the BLOCK and ENDBLK wrappers created during
     * `encode`.
     */
    private static final int MAX_ENTITIES = 200_000;
    /**
     * Shared budget for polyline points, spline control points and hatch edges across the whole
     * document.
     */
    private static final int MAX_VERTICES = 1_000_000;
    /**
     * Checked after each group pair is appended, so the builder can pass this size by at most one
     * pair before the exception.
     */
    private static final int MAX_OUTPUT_CHARS = 64_000_000;

    private DxfPlanExporter() {
    }

    public static Coverage inspect(Home home, UserPreferences preferences) {
        return new Coverage(CadPlanGeometry.inspect(home, preferences));
    }

    /**
     * Coverage errors abort the export with all error texts in the message, and coverage notes are
     * handed to the collector so it can add to them.
     */
    public static Prepared prepare(Home home, UserPreferences preferences) throws java.io.IOException {
        Coverage coverage = inspect(home, preferences);
        if (!coverage.isSupported()) {
            throw new java.io.IOException("DXF coverage: " + coverage.getErrors());
        }
        return prepare(CadPlanGeometry.collect(home, preferences, coverage.getNotes()), coverage);
    }

    /**
     * `collect` must come before `encode`, because the tables, symbol blocks and dimension blocks
     * are filled only during collection.
     */
    public static Prepared prepare(CadPlanGeometry geometry, Coverage coverage) throws java.io.IOException {
        Document document = new Document(geometry);
        document.collect();
        return new Prepared(document.encode(), coverage);
    }

    public static void writeNew(Home home, UserPreferences preferences, Path output) throws java.io.IOException {
        prepare(home, preferences).writeNew(output);
    }

    /**
     * Read-only view that delegates every query to the collector's coverage result.
     */
    public static final class Coverage {
        private final CadPlanGeometry.Coverage coverage;

        private Coverage(CadPlanGeometry.Coverage coverage) {
            this.coverage = coverage;
        }

        public boolean isSupported() {
            return coverage.isSupported();
        }

        public List<String> getErrors() {
            return coverage.getErrors();
        }

        public List<String> getNotes() {
            return coverage.getNotes();
        }

        public int getWallCount() {
            return coverage.getWallCount();
        }

        public int getFurnitureCount() {
            return coverage.getFurnitureCount();
        }

        public int getRoomCount() {
            return coverage.getRoomCount();
        }

        public int getPolylineCount() {
            return coverage.getPolylineCount();
        }

        public int getDimensionCount() {
            return coverage.getDimensionCount();
        }
    }

    /**
     * Holds the finished DXF bytes together with the coverage they were built from; every output
     * method delegates to the wrapped `CadExportFile`.
     */
    public static final class Prepared {
        private final CadExportFile file;
        private final Coverage coverage;

        private Prepared(byte[] bytes, Coverage coverage) {
            this.file = new CadExportFile(bytes);
            this.coverage = coverage;
        }

        public Coverage getCoverage() {
            return coverage;
        }

        public void write(java.io.OutputStream output) throws java.io.IOException {
            file.write(output);
        }

        public void publishNew(Path target) throws java.io.IOException {
            file.publishNew(target);
        }

        public void writeNew(Path target) throws java.io.IOException {
            file.writeNew(target);
        }
    }

    /**
     * Mutable build state for one export; handles, counters and lists are shared by all emit
     * methods and must not be reused across exports.
     */
    private static final class Document {
        final CadPlanGeometry geometry;
        final Set<String> layers;
        /**
         * Source block name to emitted block, filled before any entity is emitted so that INSERT
         * lookups can resolve blocks that appear later.
         */
        final Map<String, Block> symbols = new LinkedHashMap<>();
        /**
         * Creation order fixes the order of BLOCK_RECORD entries and BLOCKS definitions; model
         * space and paper space are always first.
         */
        final List<Block> blocks = new ArrayList<>();
        final List<Record> tables = new ArrayList<>();
        /**
         * Dimension style key mapped to {style name, handle, text height, marker size, encoded
         * format}, all stored as strings and parsed back in `tables`.
         */
        final Map<String, String[]> dimensionStyles = new LinkedHashMap<>();
        final List<Record> entities = new ArrayList<>();
        final String ltypeTable;
        final String layerTable;
        final String styleTable;
        final String dimstyleTable;
        final String blockTable;
        final String textStyle;
        final String dimStyle;
        final Block model;
        final Block paper;
        /**
         * Handles below 0x10 are never allocated; after `encode` this value becomes `$HANDSEED`.
         */
        long nextHandle = 0x10L;
        int entityCount;
        int vertexCount;

        /**
         * The fixed allocation order gives ltype table "10", layer table "11", style table "12",
         * dimstyle table "13", block table "14", text style "15", standard dimstyle "16", model
         * space "17" and paper space "18".
         */
        Document(CadPlanGeometry geometry) throws java.io.IOException {
            this.geometry = geometry;
            this.layers = geometry.getLayerNames();
            this.ltypeTable = handle();
            this.layerTable = handle();
            this.styleTable = handle();
            this.dimstyleTable = handle();
            this.blockTable = handle();
            this.textStyle = handle();
            this.dimStyle = handle();
            this.model = block("*Model_Space");
            this.paper = block("*Paper_Space");
        }

        /**
         * Upper-case hexadecimal of the counter before it is incremented, so 26 becomes "1A".
         */
        String handle() {
            return Long.toHexString(nextHandle++).toUpperCase(java.util.Locale.ROOT);
        }

        /**
         * The block's handle also serves as its BLOCK_RECORD handle and as the 330 owner of its
         * entities; the 32761st block is rejected.
         */
        Block block(String name) throws java.io.IOException {
            if (blocks.size() >= 32760) throw new java.io.IOException("DXF block table limit exceeded before publication");
            Block block = new Block(name, handle());
            blocks.add(block);
            return block;
        }

        Record entity(String type, String owner, String layer, String subclass) throws java.io.IOException {
            return entity(type, owner, layer, subclass, "CONTINUOUS");
        }

        /**
         * The counter is incremented before the check, so the 200,001st entity throws. Every
         * entity starts with type, handle, owner, layer, line type and subclass in that order.
         */
        Record entity(String type, String owner, String layer, String subclass, String lineType)
                throws java.io.IOException {
            if (++entityCount > MAX_ENTITIES) throw new java.io.IOException("DXF entity limit exceeded before publication");
            return new Record().add(0, type).add(5, handle()).add(330, owner).add(100, "AcDbEntity")
                    .add(8, layer).add(6, lineType).add(100, subclass);
        }

        /**
         * Two passes are used because the first registers every symbol block so an INSERT in any
         * block can find its target. `tables` runs last since dimensions emitted here add blocks
         * and styles.
         */
        void collect() throws java.io.IOException {
            for (CadPlanGeometry.Block source : geometry.getBlocks()) symbols.put(source.name, block(source.name));
            for (CadPlanGeometry.Block source : geometry.getBlocks()) {
                Block symbol = symbols.get(source.name);
                for (CadPlanGeometry.Entity entity : source.entities) {
                    emit(entity, symbol.entities, symbol.owner);
                }
            }
            for (CadPlanGeometry.Entity entity : geometry.getEntities()) emit(entity, entities, model.owner);
            tables();
        }

        /**
         * Dispatches on the concrete geometry type. A dimension ignores `into` and `owner` and
         * always lands in the model entity list, and an unknown type aborts the export.
         */
        void emit(CadPlanGeometry.Entity item, List<Record> into, String owner)
                throws java.io.IOException {
            if (item instanceof CadPlanGeometry.Path) {
                paths((CadPlanGeometry.Path) item, into, owner);
            } else if (item instanceof CadPlanGeometry.Hatch) {
                CadHatch hatch = ((CadPlanGeometry.Hatch) item).value;
                // Hatch edges are charged to the vertex budget before any record is built.
                vertexCount += hatch.edgeCount();
                if (vertexCount > MAX_VERTICES) throw new java.io.IOException("DXF HATCH point budget");
                Record record = entity("HATCH", owner, hatch.layer, "AcDbHatch");
                // A negative colour means no true-colour group is written, leaving the layer
                // colour in effect.
                if (hatch.color >= 0) record.add(420, hatch.color);
                // Elevation point is zero, extrusion is +Z, the solid flag is 1 or 0, and
                // associativity is off.
                record.add(10, 0).add(20, 0).add(30, 0).add(210, 0).add(220, 0).add(230, 1)
                        .add(2, hatch.name).add(70, hatch.solid ? 1 : 0).add(71, 0);
                List<double[][]> loops = hatch.loops();
                record.add(91, loops.size());
                for (double[][] loop : loops) {
                    // Each loop is written as an external path (92=1) made of line edges (72=1)
                    // running from start 10/20 to end 11/21, with no source boundary objects
                    // (97=0).
                    record.add(92, 1).add(93, loop.length);
                    for (double[] edge : loop) record.add(72, 1).add(10, edge[0]).add(20, edge[1])
                            .add(11, edge[2]).add(21, edge[3]);
                    record.add(97, 0);
                }
                record.add(75, 0).add(76, hatch.patternType);
                if (!hatch.solid) {
                    // Angles are stored in radians and written in degrees. Pattern data appears
                    // only for non-solid hatches.
                    record.add(52, Math.toDegrees(hatch.angle)).add(41, hatch.scale)
                            .add(77, hatch.doublePattern ? 1 : 0);
                    List<double[]> definitions = hatch.rows();
                    record.add(78, definitions.size());
                    for (double[] row : definitions) {
                        // Each row holds angle, base point, offset and then dashes, so a row of
                        // length 7 writes 79=2 followed by two 49 values.
                        record.add(53, Math.toDegrees(row[0])).add(43, row[1]).add(44, row[2])
                                .add(45, row[3]).add(46, row[4]).add(79, row.length - 5);
                        for (int i = 5; i < row.length; i++) record.add(49, row[i]);
                    }
                }
                // No seed points follow the boundary data.
                record.add(98, 0);
                into.add(record);
            } else if (item instanceof CadPlanGeometry.Spline) {
                CadSpline spline = ((CadPlanGeometry.Spline) item).value;
                double[] knots = spline.knots();
                double[] weights = spline.weights();
                double[][] points = spline.controls();
                vertexCount += points.length;
                if (vertexCount > MAX_VERTICES) throw new java.io.IOException("DXF spline point budget");
                boolean rational = false;
                // The spline counts as rational as soon as any weight differs from 1.0, and only
                // then are the weights written.
                for (double weight : weights) rational |= weight != 1.0;
                // Flag 70 combines planar (8), closed (1) and rational (4), so a closed rational
                // spline gets 13.
                Record record = entity("SPLINE", owner, item.layer, "AcDbSpline")
                        .add(70, 8 | (spline.closed ? 1 : 0) | (rational ? 4 : 0))
                        .add(71, spline.degree).add(72, knots.length).add(73, points.length).add(74, 0)
                        .add(42, 1.0E-9).add(43, 1.0E-10);
                for (double knot : knots) record.add(40, knot);
                if (rational) for (double weight : weights) record.add(41, weight);
                for (double[] point : points) record.add(10, point[0]).add(20, point[1]).add(30, 0);
                into.add(record);
            } else if (item instanceof CadPlanGeometry.Insert) {
                CadPlanGeometry.Insert insert = (CadPlanGeometry.Insert) item;
                // Only names registered in `symbols` during the first pass of `collect` are
                // accepted.
                if (!symbols.containsKey(insert.block)) throw new java.io.IOException("Missing CAD block " + insert.block);
                // Z scale is fixed at 1 and rotation is converted from radians to degrees.
                into.add(entity("INSERT", owner, item.layer, "AcDbBlockReference")
                        .add(2, insert.block).add(10, insert.x).add(20, insert.y).add(30, 0)
                        .add(41, insert.scaleX).add(42, insert.scaleY).add(43, 1)
                        .add(50, Math.toDegrees(insert.angle)).add(210, 0).add(220, 0).add(230, 1));
            } else if (item instanceof CadPlanGeometry.Text) {
                CadPlanGeometry.Text text = (CadPlanGeometry.Text) item;
                text(text.value, text.x, text.y, text.angle, text.height, text.alignment, into, owner, item.layer);
            } else if (item instanceof CadPlanGeometry.Dimension) {
                dimension((CadPlanGeometry.Dimension) item);
            } else {
                throw new java.io.IOException("Unsupported common CAD entity: " + item.getClass().getName());
            }
        }

        /**
         * Null or empty text returns before `entity` runs, so it uses neither a handle nor entity
         * budget.
         */
        void text(String value, double x, double y, double angle, double height, int alignment,
                  List<Record> into, String owner, String layer) throws java.io.IOException {
            if (value == null || value.length() == 0) return;
            // The alignment point 11/21 repeats the insertion point, and vertical alignment 73 is
            // fixed at 0 after the second AcDbText marker.
            into.add(entity("TEXT", owner, layer, "AcDbText").add(10, x).add(20, y).add(30, 0)
                    .add(40, height).add(1, CadPlanGeometry.encodeText(value))
                    .add(50, Math.toDegrees(angle)).add(7, "STANDARD").add(72, alignment)
                    .add(11, x).add(21, y).add(31, 0).add(100, "AcDbText").add(73, 0));
        }

        void line(double x1, double y1, double x2, double y2, List<Record> into, String owner, String layer)
                throws java.io.IOException {
            into.add(entity("LINE", owner, layer, "AcDbLine").add(10, x1).add(20, y1).add(30, 0)
                    .add(11, x2).add(21, y2).add(31, 0));
        }

        /**
         * Builds an anonymous dimension block holding two extension lines, the dimension line, two
         * ticks and the text, then references it with a DIMENSION entity in model space.
         */
        void dimension(CadPlanGeometry.Dimension dimension) throws java.io.IOException {
            double displayX1 = dimension.x1, displayY1 = dimension.y1;
            double displayX2 = dimension.x2, displayY2 = dimension.y2;
            double cos = Math.cos(dimension.rotation), sin = Math.sin(dimension.rotation);
            // A rotated dimension measures the projection onto the rotation direction, so (0,0) to
            // (3,4) at rotation 0 gives 3; otherwise it gives the straight distance of 5.
            double length = dimension.rotated
                    ? Math.abs((displayX2 - displayX1) * cos + (displayY2 - displayY1) * sin)
                    : Math.hypot(displayX2 - displayX1, displayY2 - displayY1);
            // Signed distance of the definition point from each measured point along the normal
            // (-sin, cos); at rotation 0 with definition y 2 and y1 0, offset1 is 2.
            double offset1 = -(dimension.definitionX - displayX1) * sin
                    + (dimension.definitionY - displayY1) * cos;
            double offset2 = -(dimension.definitionX - displayX2) * sin
                    + (dimension.definitionY - displayY2) * cos;
            // Each measured point is moved along the normal by its offset, so in that example the
            // first dimension-line end is (x1, 2).
            double dimension1X = displayX1 - offset1 * sin;
            double dimension1Y = displayY1 + offset1 * cos;
            double dimension2X = displayX2 - offset2 * sin;
            double dimension2Y = displayY2 + offset2 * cos;
            // The block count already includes model and paper space, so with no symbol blocks the
            // first dimension block is "*D1".
            Block block = block("*D" + (blocks.size() - 1));
            line(displayX1, displayY1, dimension1X, dimension1Y, block.entities, block.owner, "0");
            line(displayX2, displayY2, dimension2X, dimension2Y, block.entities, block.owner, "0");
            line(dimension1X, dimension1Y, dimension2X, dimension2Y, block.entities, block.owner, "0");
            double markerSize = dimension.markSize;
            // Dimensions with equal text height, marker size and format share one style. Each new
            // style is named by its insertion index and gets its own handle.
            String styleKey = Double.toString(dimension.textHeight) + ':'
                    + Double.toString(markerSize) + ':' + dimension.format.encode();
            String[] style = dimensionStyles.get(styleKey);
            if (style == null) {
                style = new String[] {"ZAV_DIM_" + dimensionStyles.size(), handle(),
                        Double.toString(dimension.textHeight), Double.toString(markerSize),
                        dimension.format.encode()};
                dimensionStyles.put(styleKey, style);
            }
            // Ticks run at 45 degrees to the dimension direction; at rotation 0 with size m, a
            // tick spans (x-m, y-m) to (x+m, y+m).
            line(dimension1X - markerSize * (cos - sin), dimension1Y - markerSize * (sin + cos),
                    dimension1X + markerSize * (cos - sin), dimension1Y + markerSize * (sin + cos),
                    block.entities, block.owner, "0");
            line(dimension2X - markerSize * (cos - sin), dimension2Y - markerSize * (sin + cos),
                    dimension2X + markerSize * (cos - sin), dimension2Y + markerSize * (sin + cos),
                    block.entities, block.owner, "0");
            double textX = dimension.textX, textY = dimension.textY;
            // "<>" in the user text is replaced by the formatted measured length. `atan2`
            // normalises the rotation angle, and alignment 1 centres the text on its point.
            text(dimension.userText.replace("<>", dimension.format.format(length)), textX, textY,
                    Math.atan2(sin, cos), dimension.textHeight, 1, block.entities, block.owner, "0");
            // Flag 70 sets 32 for a block used only by this dimension, plus 0 for rotated or 1 for
            // aligned. The raw user text, with "<>" intact, is kept for the reading application.
            Record record = entity("DIMENSION", model.owner, dimension.layer, "AcDbDimension")
                    .add(2, block.name).add(10, dimension.definitionX).add(20, dimension.definitionY)
                    .add(30, 0).add(11, textX).add(21, textY).add(31, 0)
                    .add(70, dimension.rotated ? 32 : 33).add(1, dimension.userText).add(3, style[0])
                    .add(210, 0).add(220, 0).add(230, 1)
                    .add(100, "AcDbAlignedDimension").add(13, displayX1).add(23, displayY1).add(33, 0)
                    .add(14, displayX2).add(24, displayY2).add(34, 0);
            // Only rotated dimensions carry the angle and the extra AcDbRotatedDimension subclass.
            if (dimension.rotated) record.add(50, Math.toDegrees(dimension.rotation))
                    .add(100, "AcDbRotatedDimension");
            entities.add(record);
        }

        /**
         * The path visitor sends straight runs to `polyline` and Bezier segments to `spline`, and
         * both take their layer and line type from the path.
         */
        void paths(final CadPlanGeometry.Path path, final List<Record> into, final String owner)
                throws java.io.IOException {
            path.visit(new CadPlanGeometry.PathVisitor() {
                public void polyline(List<double[]> points, boolean closed) throws java.io.IOException { Document.this.polyline(points, closed, into, owner, path); }
                public void bezier(int degree, double[] points) throws java.io.IOException { Document.this.spline(points, degree, into, owner, path); }
            });
        }

        /**
         * Writes one Bezier segment as a clamped B-spline. Degree 3 gives knots 0,0,0,0,1,1,1,1
         * and four control points read from flat x,y pairs in `points[0..7]`.
         */
        void spline(double[] points, int degree, List<Record> into, String owner,
                    CadPlanGeometry.Path path) throws java.io.IOException {
            // Charges degree+1 control points to the vertex budget before the record is built.
            vertexCount += degree + 1;
            if (vertexCount > MAX_VERTICES) throw new java.io.IOException("CAD control point limit exceeded before publication");
            Record record = entity("SPLINE", owner, path.layer, "AcDbSpline", path.lineType)
                    .add(210, 0).add(220, 0).add(230, 1)
                    .add(70, 8).add(71, degree).add(72, 2 * (degree + 1)).add(73, degree + 1).add(74, 0)
                    .add(42, 1.0E-10).add(43, 1.0E-10).add(44, 1.0E-10);
            for (int i = 0; i <= degree; i++) record.add(40, 0);
            for (int i = 0; i <= degree; i++) record.add(40, 1);
            for (int i = 0; i <= degree; i++) record.add(10, points[2 * i]).add(20, points[2 * i + 1]).add(30, 0);
            into.add(record);
        }

        /**
         * Paths with fewer than two points are dropped before anything is counted. The full point
         * count is charged even when a repeated closing point is later omitted.
         */
        void polyline(List<double[]> points, boolean closed, List<Record> into, String owner,
                      CadPlanGeometry.Path path) throws java.io.IOException {
            if (points.size() < 2) return;
            int count = points.size();
            vertexCount += count;
            if (vertexCount > MAX_VERTICES) throw new java.io.IOException("CAD vertex limit exceeded before publication");
            // For a closed path whose last point repeats the first, the duplicate is dropped and
            // the closed flag draws the final side, so a five-point square writes four vertices.
            if (closed && count > 2 && Arrays.equals(points.get(0), points.get(count - 1))) count--;
            Record record = entity("LWPOLYLINE", owner, path.layer, "AcDbPolyline", path.lineType)
                    .add(90, count).add(70, closed ? 1 : 0).add(38, 0);
            for (int i = 0; i < count; i++) {
                double[] point = points.get(i);
                record.add(10, point[0]).add(20, point[1]);
                // A third coordinate is treated as the bulge and is written only when nonzero.
                if (point.length > 2 && point[2] != 0) record.add(42, point[2]);
            }
            record.add(210, 0).add(220, 0).add(230, 1);
            into.add(record);
        }

        /**
         * Symbol tables are owned by handle "0", and the count must match the entries added before
         * `endTable`.
         */
        Record table(String name, String handle, int count) {
            Record record = new Record().add(0, "TABLE").add(2, name).add(5, handle).add(330, "0")
                    .add(100, "AcDbSymbolTable").add(70, count);
            tables.add(record);
            return record;
        }

        /**
         * Each entry takes a fresh handle. Flags start at 0 and may be replaced later through
         * `Record.set`.
         */
        Record tableEntry(String type, String owner, String subclass, String name) {
            Record record = new Record().add(0, type).add(5, handle()).add(330, owner)
                    .add(100, "AcDbSymbolTableRecord").add(100, subclass).add(2, name).add(70, 0);
            tables.add(record);
            return record;
        }

        void endTable() {
            tables.add(new Record().add(0, "ENDTAB"));
        }

        /**
         * Builds the tables in the order LTYPE, LAYER, STYLE, DIMSTYLE, BLOCK_RECORD, after
         * collection has fixed the layers, dimension styles and blocks.
         */
        void tables() {
            table("LTYPE", ltypeTable, 2);
            tableEntry("LTYPE", ltypeTable, "AcDbLinetypeTableRecord", "CONTINUOUS")
                    .add(3, "Solid line").add(72, 65).add(73, 0).add(40, 0);
            // The pattern length 0.09 equals the 0.05 dash plus the 0.04 gap, where the negative
            // value marks the gap.
            tableEntry("LTYPE", ltypeTable, "AcDbLinetypeTableRecord", "DASHED")
                    .add(3, "Native symbol dashed line").add(72, 65).add(73, 2).add(40, 0.09)
                    .add(49, 0.05).add(74, 0).add(49, -0.04).add(74, 0);
            endTable();
            table("LAYER", layerTable, layers.size());
            for (String name : layers) {
                // Layers default to colour 7 with a continuous line; a matching layer style
                // overwrites flags and colour in place.
                Record layer = tableEntry("LAYER", layerTable, "AcDbLayerTableRecord", name)
                        .add(62, 7).add(6, "CONTINUOUS");
                CadLayerStyle style = geometry.getLayerStyles().get(name);
                if (style != null) {
                    // Style bit 1 stays bit 1, bit 4 becomes bit 2 and bit 8 becomes bit 4, so
                    // flags 13 map to 7.
                    layer.set(70, (style.flags & 1) | ((style.flags & 4) >> 1) | ((style.flags & 8) >> 1));
                    // A colour whose top byte is 0xc3 supplies its low byte as the colour index;
                    // any other colour falls back to 7, and style bit 2 negates the index.
                    int index = (style.color >>> 24) == 0xc3 ? style.color & 0xff : 7;
                    layer.set(62, (style.flags & 2) != 0 ? -index : index)
                            .add(370, style.lineweight()).add(290, (style.flags & 0x10) != 0 ? 1 : 0);
                    // A colour whose top byte is 0xc2 also writes its low 24 bits as a true
                    // colour.
                    if ((style.color >>> 24) == 0xc2) layer.add(420, style.color & 0xffffff);
                }
            }
            endTable();
            // A single STANDARD text style uses the handle reserved in the constructor, and every
            // TEXT and dimension style refers to it.
            table("STYLE", styleTable, 1);
            tables.add(new Record().add(0, "STYLE").add(5, textStyle).add(330, styleTable)
                    .add(100, "AcDbSymbolTableRecord").add(100, "AcDbTextStyleTableRecord")
                    .add(2, "STANDARD").add(70, 0).add(40, 0).add(41, 1).add(50, 0).add(71, 0)
                    .add(42, 0.15).add(3, "txt").add(4, ""));
            endTable();
            // The count covers the STANDARD style plus each collected dimension style. DIMSTYLE
            // entries carry their handle in group 105 rather than 5.
            table("DIMSTYLE", dimstyleTable, 1 + dimensionStyles.size()).add(100, "AcDbDimStyleTable");
            tables.add(new Record().add(0, "DIMSTYLE").add(105, dimStyle).add(330, dimstyleTable)
                    .add(100, "AcDbSymbolTableRecord").add(100, "AcDbDimStyleTableRecord")
                    .add(2, "STANDARD").add(70, 0)
                    .add(3, "<> " + UNIT).add(40, 1).add(41, 0.1).add(140, 0.15).add(144, 1)
                    .add(271, 6).add(277, 2).add(278, 46).add(340, textStyle));
            for (String[] style : dimensionStyles.values()) {
                // Height and marker size are parsed back from the strings stored by `dimension`,
                // and the format is decoded from its encoded form.
                CadDimensionFormat format = CadDimensionFormat.decode(style[4]);
                tables.add(new Record().add(0, "DIMSTYLE").add(105, style[1]).add(330, dimstyleTable)
                        .add(100, "AcDbSymbolTableRecord").add(100, "AcDbDimStyleTableRecord")
                        .add(2, style[0]).add(70, 0).add(3, CadPlanGeometry.encodeText(format.post))
                        .add(40, 1).add(41, Double.parseDouble(style[3])).add(140, Double.parseDouble(style[2]))
                        .add(142, Double.parseDouble(style[3])).add(144, format.factor)
                        .add(271, format.precision).add(78, format.zeroSuppression).add(277, 2)
                        .add(278, format.separator).add(340, textStyle));
            }
            endTable();
            // One entry per block, reusing the block handle that its BLOCK and its entities name
            // as owner.
            table("BLOCK_RECORD", blockTable, blocks.size());
            for (Block block : blocks) {
                tables.add(new Record().add(0, "BLOCK_RECORD").add(5, block.owner).add(330, blockTable)
                        .add(100, "AcDbSymbolTableRecord").add(100, "AcDbBlockTableRecord").add(2, block.name).add(70, 0));
            }
            endTable();
        }

        /**
         * The BLOCK and ENDBLK records are built before `$HANDSEED` is written, so the seed
         * exceeds every handle they take; they also count toward the entity limit.
         */
        byte[] encode() throws java.io.IOException {
            StringBuilder builder = new StringBuilder();
            // The HEADER section is left open here and closed by the following record after
            // `$HANDSEED`.
            append(builder, new Record().add(0, "SECTION").add(2, "HEADER")
                    .add(9, "$ACADVER").add(1, VERSION).add(9, "$INSUNITS").add(70, 6)
                    .add(9, "$MEASUREMENT").add(70, 1)
                    .add(9, "$LUNITS").add(70, 2).add(9, "$LUPREC").add(70, 6)
                    .add(9, "$DIMASSOC").add(280, 1));
            List<Record> blockEntities = new ArrayList<>();
            for (Block block : blocks) {
                // Blocks named with the "*D" prefix get flag 1, which marks them anonymous.
                blockEntities.add(entity("BLOCK", block.owner, "0", "AcDbBlockBegin").add(2, block.name)
                        .add(70, block.name.startsWith("*D") ? 1 : 0).add(10, 0).add(20, 0).add(30, 0)
                        .add(3, block.name).add(1, ""));
                blockEntities.addAll(block.entities);
                blockEntities.add(entity("ENDBLK", block.owner, "0", "AcDbBlockEnd"));
            }
            // Closes HEADER, writes an empty CLASSES section and opens TABLES.
            append(builder, new Record().add(9, "$HANDSEED")
                    .add(5, Long.toHexString(nextHandle).toUpperCase(java.util.Locale.ROOT))
                    .add(0, "ENDSEC").add(0, "SECTION").add(2, "CLASSES").add(0, "ENDSEC")
                    .add(0, "SECTION").add(2, "TABLES"));
            for (Record record : tables) append(builder, record);
            append(builder, new Record().add(0, "ENDSEC").add(0, "SECTION").add(2, "BLOCKS"));
            for (Record record : blockEntities) append(builder, record);
            append(builder, new Record().add(0, "ENDSEC").add(0, "SECTION").add(2, "ENTITIES"));
            for (Record record : entities) append(builder, record);
            append(builder, new Record().add(0, "ENDSEC").add(0, "EOF"));
            return builder.toString().getBytes(StandardCharsets.UTF_8);
        }

        /**
         * Writes each pair as a code line and a value line ended by CRLF. Non-finite numbers and
         * values containing line breaks are rejected, because either would corrupt the line-pair
         * layout.
         */
        void append(StringBuilder output, Record record) throws java.io.IOException {
            for (int i = 0; i < record.pairs.size(); i += 2) {
                Object value = record.pairs.get(i + 1);
                if (value instanceof Double && !Double.isFinite((Double) value)) {
                    throw new java.io.IOException("Non-finite DXF number");
                }
                String text = String.valueOf(value);
                if (text.indexOf('\n') >= 0 || text.indexOf('\r') >= 0) {
                    throw new java.io.IOException("DXF group value contains newline");
                }
                output.append(record.pairs.get(i)).append("\r\n").append(text).append("\r\n");
                if (output.length() > MAX_OUTPUT_CHARS) {
                    throw new java.io.IOException("DXF output size limit exceeded before publication");
                }
            }
        }
    }

    /**
     * The owner string is the block's own handle, used for its block record and as the owner of
     * its entities.
     */
    private static final class Block {
        final String name;
        final String owner;
        final List<Record> entities = new ArrayList<>();

        Block(String name, String owner) {
            this.name = name;
            this.owner = owner;
        }
    }

    /**
     * Group codes and values alternate in one flat list, in the exact order they are written.
     */
    private static final class Record {
        final List<Object> pairs = new ArrayList<>();

        Record add(int code, Object value) {
            pairs.add(code);
            pairs.add(value);
            return this;
        }

        /**
         * Replaces only the first pair with the given code, or appends a new pair if there is
         * none, so repeated codes such as 100 keep their later copies.
         */
        Record set(int code, Object value) {
            for (int i = 0; i < pairs.size(); i += 2) {
                if (((Integer) pairs.get(i)) == code) {
                    pairs.set(i + 1, value);
                    return this;
                }
            }
            return add(code, value);
        }
    }
}

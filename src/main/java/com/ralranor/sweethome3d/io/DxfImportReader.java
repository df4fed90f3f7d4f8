/*
 * Reads ASCII DXF text into a CadImportDrawing in two phases: parse first splits the input into
 * code/value pairs under per-line and total-count limits and requires a final 0/EOF pair, then
 * walks those pairs by section, collecting the header version and units, LAYER and DIMSTYLE table
 * records, block definitions and top-level entity records. Each model-space record is then
 * expanded recursively through expand and expandEntity, which resolve INSERT through the block map
 * with composed AffineTransforms and append results to the shared paths, texts, hatches and
 * dimensions lists. The expanded and points counters persist across the whole expansion and cap
 * total work. Much dropped or approximated content becomes a deduplicated diagnostic, while
 * structural errors abort with IOException. Each instance serves one parse, created by the static
 * read.
 */
package com.ralranor.sweethome3d.io;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Bounded ASCII DXF ingress for the supported baseline.
 */
public final class DxfImportReader {
    /**
     * MAX_PAIRS caps the group pairs read, MAX_ENTITIES caps entity visits during expansion (each
     * nested block copy counts again), and MAX_POINTS caps output points counted across all
     * geometry.
     */
    private static final int MAX_PAIRS = 1_000_000, MAX_ENTITIES = 100_000, MAX_POINTS = 1_000_000;
    /**
     * Output lists are filled in visiting order; expand later replaces the paths and hatches added
     * for an entity with copies that carry origin ids.
     */
    private final List<CadImportDrawing.Path> paths = new ArrayList<CadImportDrawing.Path>();
    private final List<CadImportDrawing.Text> texts = new ArrayList<CadImportDrawing.Text>();
    private final List<CadHatch> hatches = new ArrayList<CadHatch>();
    private final List<CadImportDrawing.Dimension> dimensions = new ArrayList<CadImportDrawing.Dimension>();
    /**
     * Insertion order is kept and repeated messages collapse, so a message added once per entity
     * appears only once in the result.
     */
    private final Set<String> diagnostics = new LinkedHashSet<String>();
    /**
     * Filled from TABLES LAYER records keyed by the code 2 name; a later record with the same name
     * replaces the earlier style.
     */
    private final Map<String, CadLayerStyle> layerStyles = new LinkedHashMap<String, CadLayerStyle>();
    /**
     * Keys are upper-cased DIMSTYLE names, matching the upper-cased code 3 lookup made for each
     * DIMENSION.
     */
    private final Map<String, CadDimensionFormat> dimensionFormats =
            new HashMap<String, CadDimensionFormat>();
    /**
     * Block definitions by name; parse rejects empty and repeated names, so each key maps to
     * exactly one definition.
     */
    private final Map<String, Block> blocks = new HashMap<String, Block>();
    /**
     * expanded counts expandEntity calls; points counts every point passed through point plus
     * spline points and two per hatch edge, checked against MAX_POINTS.
     */
    private int expanded, points;

    /**
     * Geometry constructors may throw IllegalArgumentException; it is rewrapped so callers handle
     * only IOException. A new reader is made per call because the fields accumulate state.
     */
    public static CadImportDrawing read(Reader reader) throws IOException {
        try {
            return new DxfImportReader().parse(reader);
        } catch (IllegalArgumentException ex) {
            throw new IOException("Invalid/overflowing CAD geometry", ex);
        }
    }
    /**
     * Polled once per pair read and once per entity expansion; isInterrupted leaves the interrupt
     * flag set for the caller.
     */
    private static void cancelled() throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("CAD import cancelled");
        }
    }

    /**
     * Surrounding whitespace is ignored, and NaN and infinities are rejected along with unparsable
     * text, so every number the reader uses starts finite.
     */
    private static double finite(String value) throws IOException {
        try {
            double d = Double.parseDouble(value.trim());
            if (Double.isFinite(d)) {
                return d;
            }
        } catch (NumberFormatException ex) {
            // Falls through to the error below.
        }
        throw new IOException("Invalid DXF number: " + value);
    }

    /**
     * Reads one line up to '\n', dropping '\r' so CRLF input works. Length is checked before
     * appending, so exactly max characters pass and the next non-'\r', non-newline character
     * throws; with max 16, "  10\r\n" yields "  10". A final line without a newline is still
     * returned; null comes back only when the stream ends before any character is kept.
     */
    private static String boundedLine(BufferedReader reader, int max)
            throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            if (c == '\n') {
                return line.toString();
            }
            if (line.length() >= max) {
                throw new IOException("DXF group too long");
            }
            if (c != '\r') {
                line.append((char)c);
            }
        }
        return line.length() == 0 ? null : line.toString();
    }

    /**
     * Accepts integral text such as "70" or "70.0"; "1.5" or a value beyond the int range throws.
     */
    private static int integer(String value) throws IOException {
        double d = finite(value);
        if (d != Math.rint(d) || d < Integer.MIN_VALUE || d > Integer.MAX_VALUE) {
            throw new IOException("Invalid DXF integer");
        }
        return (int)d;
    }

    /**
     * Phase one tokenizes the whole stream into pairs; phase two walks the pairs once, then
     * expands model-space entities and assembles the drawing.
     */
    private CadImportDrawing parse(Reader in) throws IOException {
        BufferedReader reader = new BufferedReader(in);
        List<Pair> pairs = new ArrayList<Pair>();
        String codeLine;
        // Code lines are limited to 16 characters and value lines to 65536, bounding memory per
        // pair.
        while ((codeLine = boundedLine(reader, 16)) != null) {
            cancelled();
            String value = boundedLine(reader, 65536);
            if (value == null) {
                throw new IOException("Truncated DXF group pair");
            }
            if (codeLine.length() > 16 || value.length() > 65536) {
                throw new IOException("DXF group too long");
            }
            try {
                int code = Integer.parseInt(codeLine.trim());
                // Values of codes 1 and 3 keep their spaces because they carry text content; every
                // other value is trimmed.
                pairs.add(new Pair(code, code == 1 || code == 3 ? value : value.trim()));
            } catch (NumberFormatException ex) {
                throw new IOException("Expected ASCII DXF group code", ex);
            }
            // Checked after adding, so exactly MAX_PAIRS pairs are allowed and one more fails.
            if (pairs.size() > MAX_PAIRS) {
                throw new IOException("DXF exceeds group limit");
            }
        }
        // Since reading runs to the end of the stream, anything after the 0/EOF pair other than
        // another such pair makes this check fail.
        if (pairs.isEmpty() || pairs.get(pairs.size() - 1).code != 0
                || !"EOF".equals(pairs.get(pairs.size() - 1).value)) {
            throw new IOException("Missing DXF EOF");
        }
        // section holds the name of the open section, or "" between sections.
        String version = null, section = "";
        int units = 0;
        boolean hasUnits = false;
        List<Entity> entities = new ArrayList<Entity>();
        Block currentBlock = null;
        // Branches advance i past the pairs they consume, so each pair is examined once by this
        // loop.
        for (int i = 0; i < pairs.size();) {
            Pair pair = pairs.get(i++);
            // The section name must follow immediately in a code 2 pair.
            if (pair.code == 0 && "SECTION".equals(pair.value)) {
                if (i >= pairs.size() || pairs.get(i).code != 2) {
                    throw new IOException("Missing section name");
                }
                section = pairs.get(i++).value;
            } else if (pair.code == 0 && "ENDSEC".equals(pair.value)) {
                // Clearing currentBlock stops a BLOCK left without ENDBLK from collecting records
                // of a later BLOCKS section.
                section = "";
                currentBlock = null;
            } else if ("HEADER".equals(section) && pair.code == 9
                    && "$ACADVER".equals(pair.value)) {
                // The version must be the next pair with code 1; a repeated $ACADVER overwrites
                // the earlier one.
                if (i >= pairs.size() || pairs.get(i).code != 1) {
                    throw new IOException("Missing DXF version");
                }
                version = pairs.get(i++).value;
            } else if ("HEADER".equals(section) && pair.code == 9
                    && "$INSUNITS".equals(pair.value)) {
                if (i >= pairs.size() || pairs.get(i).code != 70) {
                    throw new IOException("Missing DXF units");
                }
                // A repeated $INSUNITS is tolerated only when it gives the same value.
                int found = integer(pairs.get(i++).value);
                if (hasUnits && found != units) {
                    throw new IOException("Contradictory DXF units");
                }
                units = found;
                hasUnits = true;
            } else if (pair.code == 0 && "TABLES".equals(section)
                    && "LAYER".equals(pair.value)) {
                // A LAYER record's fields are every pair up to the next code 0; lookups return the
                // first pair with a given code.
                Entity layer = new Entity(pair.value);
                while (i < pairs.size() && pairs.get(i).code != 0) {
                    layer.fields.add(pairs.get(i++));
                }
                // Defaults when groups are absent: flags 0, color 7, lineweight -3 before
                // conversion by CadLayerStyle.weightCode.
                int flags = (int)layer.number(70, 0);
                int color = (int)layer.number(62, 7);
                int weight = CadLayerStyle.weightCode((int)layer.number(370, -3));

                // Bit packing: flag bit 1 goes to bit 0, flag bits 2 and 4 shift up one to bits 2
                // and 3, a negative color sets bit 1, a nonzero or absent code 290 sets bit 4, and
                // the weight code sits from bit 5 up. Example: flags 3, color -5, no 290 gives 1 +
                // 4 + 2 + 16 = 23 plus weight << 5.
                int style = (flags & 1) | ((flags & 2) << 1) | ((flags & 4) << 1)
                        | (color < 0 ? 2 : 0)
                        | (layer.number(290, 1) != 0 ? 16 : 0) | (weight << 5);

                // With code 420 present its low 24 bits are used under one fixed high byte;
                // otherwise the absolute color number is used under another, so color -5
                // contributes 5.
                int argb = layer.string(420, null) != null
                        ? (0xC2000000 | ((int)layer.number(420, 0) & 0x00FFFFFF))
                        : (0xC3000000 | Math.abs(color));
                try {
                    // A layer without code 2 is stored under ""; if CadLayerStyle rejects the
                    // values, only a diagnostic is added and the layer gets no style.
                    layerStyles.put(layer.string(2, ""), new CadLayerStyle(argb, style));
                } catch (IllegalArgumentException ex) {
                    diagnostics.add("Unsupported DXF layer display properties");
                }
            } else if (pair.code == 0 && "TABLES".equals(section)
                    && "DIMSTYLE".equals(pair.value)) {
                Entity style = new Entity(pair.value);
                while (i < pairs.size() && pairs.get(i).code != 0) {
                    style.fields.add(pairs.get(i++));
                }
                try {
                    // Only records with code 277 equal to 2 (the default) and codes 71, 72 and 170
                    // all zero are stored; a DIMENSION naming any other style finds no entry and
                    // receives a null format.
                    if (style.number(277, 2) != 2 || style.number(71, 0) != 0
                            || style.number(72, 0) != 0 || style.number(170, 0) != 0) {
                        diagnostics.add("DXF dimension format outside supported decimal subset; export uses native format");
                    } else {
                        dimensionFormats.put(style.string(2, "").toUpperCase(Locale.ROOT),
                                new CadDimensionFormat((int)style.number(271, 2),
                                        (int)style.number(278, 46), (int)style.number(78, 0),
                                        style.number(144, 1), decodeText(style.string(3, "<>"))));
                    }
                } catch (IllegalArgumentException ex) {
                    diagnostics.add("DXF invalid decimal dimension format; export uses native format");
                }
            } else if (pair.code == 0 && ("ENTITIES".equals(section)
                    || "BLOCKS".equals(section))) {
                // i already points past the code 0 pair, so "record-" + i is unique per record and
                // the same for the same input.
                Entity entity = new Entity(pair.value);
                entity.sourceId = "record-" + i;
                while (i < pairs.size() && pairs.get(i).code != 0) {
                    entity.fields.add(pairs.get(i++));
                }
                // Inside BLOCKS, BLOCK opens a definition, ENDBLK closes it, and records in
                // between join it; records outside any BLOCK..ENDBLK are dropped without a
                // diagnostic.
                if ("BLOCKS".equals(section)) {
                    if ("BLOCK".equals(entity.type)) {
                        currentBlock = new Block(entity);
                        String name = entity.string(2, "");
                        // An empty or repeated block name aborts the whole import.
                        if (name.length() == 0 || blocks.put(name, currentBlock) != null) {
                            throw new IOException("Ambiguous DXF block name");
                        }
                    } else if ("ENDBLK".equals(entity.type)) {
                        currentBlock = null;
                    } else if (currentBlock != null) {
                        currentBlock.entities.add(entity);
                    }
                } else {
                    // Top-level records are kept in file order, which sets the order of output
                    // geometry.
                    entities.add(entity);
                }
            }
        }
        // A missing $ACADVER leaves version null, which is not in the list, so it fails here.
        if (!Arrays.asList("AC1009", "AC1012", "AC1014", "AC1015",
                "AC1018", "AC1021", "AC1024", "AC1027", "AC1032").contains(version)) {
            throw new IOException("Unsupported/missing DXF version: " + version);
        }
        for (Entity entity : entities) {
            // Code 67 must be zero and code 410 "Model", both defaults when absent. Each top-level
            // expansion starts from the identity transform, layer "0" and an empty ancestry set.
            if (entity.number(67, 0) == 0 && "Model".equals(entity.string(410, "Model"))) {
                expand(entity, new AffineTransform(), "0", new LinkedHashSet<String>());
            } else {
                diagnostics.add("Paper-space/layout entity omitted: " + entity.type);
            }
        }
        // Zero, whether explicit or from a missing $INSUNITS, and any code other than 1, 2, 4, 5
        // or 6 only add a diagnostic; the value is still passed through.
        if (units == 0) {
            diagnostics.add("Units absent: choose the source unit before confirming");
        } else if (units != 1 && units != 2 && units != 4 && units != 5 && units != 6) {
            diagnostics.add("Unsupported unit code " + units + ": choose source unit");
        }
        // Diagnostics are copied into a list in first-seen order.
        return new CadImportDrawing("DXF", version, version, units, paths, texts,
                dimensions, hatches, new ArrayList<String>(diagnostics), layerStyles);
    }

    /**
     * Reads HATCH groups strictly in sequence with a cursor positioned at the first code 91 group;
     * each boundary loop becomes an array of segments [x1, y1, x2, y2]. Features outside the
     * handled subset throw CadHatch.Unsupported, which the caller turns into a diagnostic, while
     * out-of-order or over-budget groups throw IOException and abort the import.
     */
    private CadHatch hatch(Entity h, String layer) throws IOException {
        // Code 450 is read by scanning all fields, not through the cursor, so its position does
        // not matter.
        if (h.number(450, 0) != 0) {
            throw new CadHatch.Unsupported("Gradient DXF HATCH unsupported");
        }
        HatchCursor cursor = new HatchCursor(h);
        // At most 1000 loops per hatch.
        int pathCount = cursor.count(91, 1000), edgeCount = 0, associations = 0;
        List<double[][]> loops = new ArrayList<double[][]>();
        List<List<String>> sources = new ArrayList<List<String>>();
        for (int p = 0; p < pathCount; p++) {
            double[][] segments;
            // Bit 2 of code 92 selects the vertex-list form; otherwise each edge carries its own
            // type in code 72, and every edge must be type 1 with explicit start and end points.
            if ((cursor.count(92, 65_535) & 2) == 0) {
                int count = cursor.count(93, 100_000);
                // edgeCount sums across all loops, so the 100000 budget applies per hatch, not per
                // loop.
                edgeCount += count;
                if (edgeCount > 100_000) {
                    throw new IOException("DXF HATCH edge budget");
                }
                segments = new double[count][4];
                for (double[] edge : segments) {
                    if (cursor.count(72, 4) != 1) {
                        throw new CadHatch.Unsupported(
                                "Nonlinear DXF HATCH boundary unsupported");
                    }
                    edge[0] = cursor.number(10);
                    edge[1] = cursor.number(20);
                    edge[2] = cursor.number(11);
                    edge[3] = cursor.number(21);
                }
            } else {
                // Vertex-list form: code 72 says whether bulges may follow, and code 73 must mark
                // the loop closed.
                boolean bulge = cursor.count(72, 1) != 0;
                if (cursor.count(73, 1) == 0) {
                    throw new CadHatch.Unsupported("Open HATCH boundary unsupported");
                }
                int count = cursor.count(93, 100_000);
                edgeCount += count;
                if (edgeCount > 100_000) {
                    throw new IOException("DXF HATCH edge budget");
                }
                double[][] vertices = new double[count][2];
                for (double[] v : vertices) {
                    v[0] = cursor.number(10);
                    v[1] = cursor.number(20);
                    // When bulges are flagged, a code 42 after a vertex is consumed; zero is
                    // accepted and any nonzero value rejects the hatch. Without a following 42
                    // nothing is consumed.
                    if (bulge && cursor.at < cursor.fields.size()
                            && cursor.fields.get(cursor.at).code == 42
                            && cursor.number(42) != 0.0) {
                        throw new CadHatch.Unsupported("Curved HATCH boundary unsupported");
                    }
                }
                // Vertices are joined cyclically: with 3 vertices the segments run 0→1, 1→2 and
                // 2→0; zero vertices give an empty loop.
                segments = new double[count][4];
                for (int i = 0; i < count; i++) {
                    segments[i] = new double[] {vertices[i][0], vertices[i][1],
                            vertices[(i + 1) % count][0], vertices[(i + 1) % count][1]};
                }
            }
            // Code 97 counts boundary object handles, each of which must follow immediately as a
            // code 330 pair; handles are trimmed and lower-cased.
            int associationCount = cursor.count(97, 100_000);
            associations += associationCount;
            if (associations > 100_000) {
                throw new IOException("HATCH association budget");
            }
            List<String> boundaryHandles = new ArrayList<String>();
            for (int a = 0; a < associationCount; a++) {
                if (cursor.at >= cursor.fields.size() || cursor.fields.get(cursor.at).code != 330) {
                    throw new IOException("HATCH boundary handle group");
                }
                boundaryHandles.add(cursor.fields.get(cursor.at++).value.trim()
                        .toLowerCase(Locale.ROOT));
            }
            sources.add(boundaryHandles);
            loops.add(segments);
        }
        // Codes 75 and 76 must follow the last loop in that order.
        int hatchStyle = cursor.count(75, 2);
        int patternType = cursor.count(76, 2);
        // The solid flag comes from a scan of code 70; pattern groups are read only for non-solid
        // hatches.
        boolean solid = h.number(70, 0) != 0;
        double angle = 0, scale = 1;
        boolean doubleHatch = false;
        List<double[]> patterns = new ArrayList<double[]>();
        if (!solid) {
            angle = Math.toRadians(cursor.number(52));
            scale = cursor.number(41);
            doubleHatch = cursor.count(77, 1) != 0;
            int lines = cursor.count(78, 1000);
            for (int i = 0; i < lines; i++) {
                double patternAngle = Math.toRadians(cursor.number(53));
                double x = cursor.number(43), y = cursor.number(44);
                double dx = cursor.number(45), dy = cursor.number(46);
                // Layout is [angle, x, y, dx, dy, dashes...]; with 79 equal to 2 the array has
                // length 7.
                double[] pattern = new double[5 + cursor.count(79, 1000)];
                pattern[0] = patternAngle; pattern[1] = x; pattern[2] = y;
                pattern[3] = dx; pattern[4] = dy;
                for (int j = 5; j < pattern.length; j++) {
                    pattern[j] = cursor.number(49);
                }
                patterns.add(pattern);
            }
        }
        // Code 420 is used when present; otherwise colors 1 to 7 come from a fixed table whose
        // index 0 is unused, and any other value, including the default 256, leaves argb at -1.
        int argb = (int)h.number(420, -1);
        int color = (int)h.number(62, 256);
        if (argb < 0 && color >= 1 && color <= 7) {
            argb = new int[] {0, 0xFF0000, 0xFFFF00, 0x00FF00, 0x00FFFF,
                    0x0000FF, 0xFF00FF, 0xFFFFFF}[color];
        }
        // withBoundarySources pairs each loop with its handle list by position, since loops and
        // sources were added in step.
        return new CadHatch(layer, h.string(2, "SOLID"), solid, hatchStyle, patternType,
                angle, scale, doubleHatch, argb, loops, patterns)
                .withBoundarySources(sources);
    }

    /**
     * One group code with its value as read.
     */
    private static final class Pair {
        final int code;
        final String value;

        Pair(int code, String value) {
            this.code = code;
            this.value = value;
        }
    }

    /**
     * One record: type is the code 0 value and fields are the following pairs up to the next code
     * 0, in file order. string returns the first pair with a code; number parses it through
     * finite, so malformed numeric text throws even when a default exists.
     */
    private static final class Entity {
        String sourceId;
        final String type;

        final List<Pair> fields = new ArrayList<Pair>();

        Entity(String type) {
            this.type = type;
        }

        String string(int code, String defaultValue) {
            for (Pair pair : fields) {
                if (pair.code == code) {
                    return pair.value;
                }
            }
            return defaultValue;
        }

        double number(int code, double defaultValue) throws IOException {
            String value = string(code, null);
            return value == null ? defaultValue : finite(value);
        }
    }

    /**
     * A block definition: the BLOCK record, whose 10/20 base point and 70 flags INSERT reads, and
     * its member records in order.
     */
    private static final class Block {
        final Entity header;
        final List<Entity> entities = new ArrayList<Entity>();

        Block(Entity header) {
            this.header = header;
        }
    }

    /**
     * Sequential reader over a record's fields, used only for HATCH groups whose meaning depends
     * on position.
     */
    private static final class HatchCursor {
        final List<Pair> fields;

        int at;

        /**
         * Groups before the first code 91 are skipped; a record without one throws.
         */
        HatchCursor(Entity entity) throws IOException {
            this.fields = entity.fields;
            while (at < fields.size() && fields.get(at).code != 91) {
                at++;
            }
            if (at == fields.size()) {
                throw new IOException("HATCH missing path count");
            }
        }

        /**
         * Requires the exact code at the current position and consumes it; any other code throws.
         */
        double number(int expected) throws IOException {
            if (at >= fields.size() || fields.get(at).code != expected) {
                throw new IOException("HATCH group order, expected " + expected);
            }
            return finite(fields.get(at++).value);
        }

        /**
         * count("3") returns 3; "3.5", a negative value or a value above max throws. The group is
         * consumed before the check.
         */
        int count(int expected, int max) throws IOException {
            double value = number(expected);
            if (value != Math.rint(value) || value < 0 || value > max) {
                throw new IOException("HATCH count budget " + expected);
            }
            return (int)value;
        }
    }
    /**
     * Top-level entry point with empty origin prefixes.
     */
    private void expand(Entity entity, AffineTransform transform, String inheritedLayer,
            Set<String> ancestry) throws IOException {
        expand(entity, transform, inheritedLayer, ancestry, "", "");
    }

    /**
     * Wraps expandEntity and tags every path and hatch added during the call with an origin id and
     * block path; texts and dimensions are not tagged. INSERT returns early because nested expand
     * calls already tagged their own results.
     */
    private void expand(Entity entity, AffineTransform transform, String inheritedLayer, Set<String> ancestry,
            String entityPrefix, String blockPrefix) throws IOException {
        int first = paths.size(), firstHatch = hatches.size();
        expandEntity(entity, transform, inheritedLayer, ancestry, entityPrefix, blockPrefix);
        if ("INSERT".equals(entity.type)) {
            return;
        }
        // The code 5 handle is used when it is 1 to 16 hex digits, else the record's sourceId.
        // Example: a LINE with handle 2B inside an INSERT with handle 1A of block DOOR gets origin
        // "1A/2B" and block path "DOOR".
        String handle = entity.string(5, entity.sourceId);
        if (handle == null || !handle.matches("[A-Fa-f0-9]{1,16}")) {
            handle = entity.sourceId;
        }
        for (int i = first; i < paths.size(); i++) {
            paths.set(i, paths.get(i).withOrigin(entityPrefix + handle, blockPrefix));
        }
        for (int i = firstHatch; i < hatches.size(); i++) {
            hatches.set(i, hatches.get(i).withOrigin(entityPrefix + handle, blockPrefix));
        }
    }

    private void expandEntity(Entity entity, AffineTransform transform, String inheritedLayer, Set<String> ancestry,
            String entityPrefix, String blockPrefix) throws IOException {
        // Every visit counts, nested copies included, so 1000 inserts of a 100-record block use
        // the whole MAX_ENTITIES budget.
        cancelled();
        if (++expanded > MAX_ENTITIES) {
            throw new IOException("DXF expanded entity limit exceeded");
        }
        // Layer "0", the default when code 8 is absent, takes the enclosing INSERT's resolved
        // layer, or "0" at top level.
        String layer = entity.string(8, "0");
        if ("0".equals(layer)) {
            layer = inheritedLayer;
        }
        // Only extrusion (0, 0, 1), the default, is handled; anything else skips the entity
        // entirely, INSERTs and their contents included.
        if (entity.number(210, 0.0) != 0 || entity.number(220, 0.0) != 0
                || entity.number(230, 1) != 1) {
            diagnostics.add("Unsupported OCS/extrusion: " + entity.type + " on " + layer);
            return;
        }
        // Z values are ignored with a diagnostic, and the entity is still drawn in XY.
        if (entity.number(30, 0) != 0 || entity.number(31, 0) != 0
                || entity.number(38, 0) != 0) {
            diagnostics.add("Nonzero CAD Z projected to XY on " + layer + ": choose destination level explicitly");
        }
        if (entity.number(39, 0) != 0) diagnostics.add("CAD extrusion thickness omitted in 2D projection on " + layer);
        if ("INSERT".equals(entity.type)) {
            String name = entity.string(2, "");
            // An unknown block name only adds a diagnostic.
            Block block = blocks.get(name);
            if (block == null) {
                diagnostics.add("Missing/external block: " + name);
                return;
            }
            // Flags 4 and 8 mark external references
            if ((((int)block.header.number(70, 0)) & 0xC) != 0) {
                diagnostics.add("External block reference: " + name + "; external file not loaded");
            }
            // ancestry holds block names along the current insert chain; a repeat or a depth of 32
            // aborts the import. Names are removed on return, so sibling inserts of one block are
            // allowed.
            if (ancestry.size() >= 32 || !ancestry.add(name)) {
                throw new IOException("Recursive/deep DXF block: " + name);
            }
            // Column and row counts in codes 70 and 71 must both be 1; the name is removed from
            // ancestry before returning.
            if (entity.number(70, 1) != 1 || entity.number(71, 1) != 1) {
                diagnostics.add("Unsupported INSERT array: " + name);
                ancestry.remove(name);
                return;
            }
            // child = parent · T(insert) · R(rotation) · S(scale) · T(-base). Example: base (1,
            // 0), insert (10, 0), rotation 90 and scale 1 map block point (2, 0) to (10, 1).
            AffineTransform child = new AffineTransform(transform);
            child.translate(entity.number(10, 0), entity.number(20, 0));
            child.rotate(Math.toRadians(entity.number(50, 0)));
            child.scale(entity.number(41, 1), entity.number(42, 1));
            child.translate(-block.header.number(10, 0), -block.header.number(20, 0));
            String handle = entity.string(5, entity.sourceId);
            if (handle == null || !handle.matches("[A-Fa-f0-9]{1,16}")) {
                handle = entity.sourceId;
            }
            // Block names are truncated to 100 characters and joined with '/', for example "A/B"
            // for block B inside block A.
            String childBlockPrefix = blockPrefix + (blockPrefix.isEmpty() ? "" : "/") + name.substring(0, Math.min(100, name.length()));
            for (Entity nested : block.entities) {
                // Nested records inherit this insert's resolved layer, and their origin prefix
                // gains this insert's handle.
                expand(nested, child, layer, ancestry, entityPrefix + handle + "/", childBlockPrefix);
            }
            ancestry.remove(name);
        } else if ("HATCH".equals(entity.type)) {
            try {
                // The hatch is built in block coordinates, then transformed; the budget counts two
                // points per edge.
                CadHatch hatch = hatch(entity, layer).transform(transform, layer);
                points += 2 * hatch.edgeCount();
                if (points > MAX_POINTS) {
                    throw new IOException("DXF HATCH point budget");
                }
                hatches.add(hatch);
                diagnostics.add("HATCH straight-edge loops and patterns retained; boundary association/seeds not reproduced; excluded from walls");
            } catch (CadHatch.Unsupported ex) {
                diagnostics.add(ex.getMessage() + " on " + layer + "; omitted");
            }
        } else if ("SPLINE".equals(entity.type)) {
            // Bit 2 of code 70 marks a periodic spline, which is omitted; bit 1 is passed on as
            // the closed flag.
            int flags = (int)entity.number(70, 0);
            if ((flags & 2) != 0) {
                diagnostics.add("Periodic DXF SPLINE omitted on " + layer);
                return;
            }
            List<Double> knots = new ArrayList<Double>(), weights = new ArrayList<Double>();
            List<Double> xs = new ArrayList<Double>(), ys = new ArrayList<Double>();
            // Knots, weights and control coordinates are collected in file order; any nonzero code
            // 30 aborts the whole import.
            for (Pair pair : entity.fields) {
                if (pair.code == 40) knots.add(finite(pair.value));
                else if (pair.code == 41) weights.add(finite(pair.value));
                else if (pair.code == 10) xs.add(finite(pair.value));
                else if (pair.code == 20) ys.add(finite(pair.value));
                else if (pair.code == 30 && finite(pair.value) != 0.0) {
                    throw new IOException("Nonplanar DXF spline unsupported");
                }
            }
            // A spline without control points is omitted with a diagnostic.
            if (xs.isEmpty()) {
                diagnostics.add("Fit-point-only DXF SPLINE omitted on " + layer);
                return;
            }
            // ys must match xs, weights must be absent or one per control point, and codes 72 and
            // 73, when present, must equal the knot and control counts.
            if (xs.size() != ys.size() || (!weights.isEmpty() && weights.size() != xs.size())
                    || entity.number(72, knots.size()) != knots.size()
                    || entity.number(73, xs.size()) != xs.size()) {
                throw new IOException("DXF spline counts");
            }
            double[] knotArray = new double[knots.size()], weightArray = new double[xs.size()];
            double[][] controls = new double[xs.size()][2];
            for (int i = 0; i < knotArray.length; i++) {
                knotArray[i] = knots.get(i);
            }
            for (int i = 0; i < controls.length; i++) {
                controls[i][0] = xs.get(i);
                controls[i][1] = ys.get(i);
                weightArray[i] = weights.isEmpty() ? 1.0 : weights.get(i);
            }
            CadImportDrawing.Path spline;
            try {
                // Degree comes from code 71, default 3; the spline is transformed first and then
                // chorded with tolerance 0.00001 in output units.
                spline = new CadSpline((int)entity.number(71, 3),
                        (flags & 1) != 0, knotArray, controls, weightArray).transform(transform)
                        .path(layer, 0.00001);
            } catch (CadSpline.Unsupported ex) {
                diagnostics.add(ex.getMessage() + " on " + layer + "; omitted");
                return;
            }
            points += spline.points.size();
            if (points > MAX_POINTS) {
                throw new IOException("DXF expanded point limit exceeded");
            }
            paths.add(spline);
            diagnostics.add("SPLINE native view uses bounded chords; original controls/knots retained; excluded from walls");
        } else if ("LINE".equals(entity.type)) {
            // All four coordinates must be present; a missing one is fatal.
            for (int c : new int[] {10, 20, 11, 21}) {
                if (entity.string(c, null) == null) {
                    throw new IOException("Missing LINE coordinate " + c);
                }
            }
            List<CadImportDrawing.Point> coordinates = new ArrayList<CadImportDrawing.Point>();
            coordinates.add(point(transform, entity.number(10, 0), entity.number(20, 0)));
            coordinates.add(point(transform, entity.number(11, 0), entity.number(21, 0)));
            paths.add(new CadImportDrawing.Path(layer, coordinates, false));
        } else if ("LWPOLYLINE".equals(entity.type)) {
            List<CadImportDrawing.Point> coordinates = new ArrayList<CadImportDrawing.Point>();
            List<Double> xs = new ArrayList<Double>(), ys = new ArrayList<Double>(),
                    bulges = new ArrayList<Double>();
            // Each code 10 starts a vertex with pending Y and bulge 0, a code 20 fills the pending
            // Y once, and a code 42 sets the latest vertex's bulge. Sequence 10, 20, 42, 10, 20
            // yields two vertices, the first bulged; a second 20 for one vertex or a 20 before any
            // 10 throws.
            for (Pair p : entity.fields) {
                if ((p.code == 40 || p.code == 41)
                        && finite(p.value) != 0.0) {
                    diagnostics.add("Variable polyline width retained only as centerline on " + layer);
                }
                if (p.code == 10) {
                    xs.add(finite(p.value));
                    ys.add(null);
                    bulges.add(0.0);
                } else if (p.code == 20 && !ys.isEmpty() && ys.get(ys.size() - 1) == null) {
                    ys.set(ys.size() - 1, finite(p.value));
                } else if (p.code == 42 && !bulges.isEmpty()) {
                    bulges.set(bulges.size() - 1, finite(p.value));
                } else if (p.code == 20) {
                    throw new IOException("DXF vertex without X");
                } else if (p.code == 42) {
                    throw new IOException("DXF bulge without vertex");
                }
            }
            for (int i = 0; i < xs.size(); i++) {
                if (ys.get(i) == null) {
                    throw new IOException("Incomplete DXF vertex");
                }
                coordinates.add(new CadImportDrawing.Point(xs.get(i), ys.get(i)));
            }
            // At least two vertices are required, and code 90, when present, must equal the count;
            // bit 1 of code 70 closes the path.
            if (coordinates.size() < 2
                    || entity.number(90, coordinates.size()) != (double)coordinates.size()) {
                throw new IOException("Invalid DXF vertex count");
            }
            if (entity.number(43, 0) != 0) diagnostics.add("Polyline width retained only as centerline on " + layer);
            addPath(transform, layer, coordinates, bulges, (((int)entity.number(70, 0)) & 1) != 0);
        } else if ("ARC".equals(entity.type) || "CIRCLE".equals(entity.type)) {
            double radius = entity.number(40, 0), cx = entity.number(10, 0), cy = entity.number(20, 0);
            // Rejects zero and negative radii.
            if (!(radius > 0)) {
                throw new IOException("Invalid CAD arc radius");
            }
            double start = Math.toRadians(entity.number(50, 0));
            List<CadImportDrawing.Point> coordinates = new ArrayList<CadImportDrawing.Point>();
            List<Double> bulges = new ArrayList<Double>();
            if ("CIRCLE".equals(entity.type)) {
                // A circle becomes two semicircles with bulge 1, from (cx + r, cy) to (cx - r, cy)
                // and back, closed.
                coordinates.add(new CadImportDrawing.Point(cx + radius, cy));
                coordinates.add(new CadImportDrawing.Point(cx - radius, cy));
                bulges.add(1.0);
                bulges.add(1.0);
                addPath(transform, layer, coordinates, bulges, true);
            } else {
                // Sweep is end minus start, reduced into [0, 2π). Start 350° and end 10° give
                // -340° → 20°; start 0° and end 360° give 0 and the arc is dropped.
                double sweep = ((Math.toRadians(entity.number(51, 0)) - start) % (2.0 * Math.PI)
                        + 2.0 * Math.PI) % (2.0 * Math.PI);
                if (sweep == 0) {
                    diagnostics.add("Zero-sweep ARC omitted on " + layer);
                    return;
                }
                coordinates.add(new CadImportDrawing.Point(cx + radius * Math.cos(start), cy
                        + radius * Math.sin(start)));
                coordinates.add(new CadImportDrawing.Point(cx + radius * Math.cos(start + sweep),
                        cy + radius * Math.sin(start + sweep)));
                // Bulge is tan(sweep / 4): a 90° sweep gives about 0.414.
                bulges.add(Math.tan(sweep / 4.0));
                bulges.add(0.0);
                addPath(transform, layer, coordinates, bulges, false);
            }
        } else if ("DIMENSION".equals(entity.type)) {
            // Only the low three bits are used; type 1 measures along the line between its two
            // definition points, type 0 along the code 50 angle.
            int dimensionType = (int)entity.number(70, 0) & 7;
            if (dimensionType != 0 && dimensionType != 1) {
                diagnostics.add("Unsupported dimension type " + dimensionType + " on " + layer);
                return;
            }
            // sx and sy are the lengths of the transform's columns and dot their dot product;
            // unequal scales, shear, mirroring or a nonzero code 52 reject the dimension.
            double sx = Math.hypot(transform.getScaleX(), transform.getShearY());
            double sy = Math.hypot(transform.getScaleY(), transform.getShearX());
            double dot = transform.getScaleX() * transform.getShearX()
                    + transform.getShearY() * transform.getScaleY();
            if (Math.abs(sx - sy) > 1e-10 * Math.max(sx, sy)
                    || Math.abs(dot) > 1e-10 * sx * sy || transform.getDeterminant() <= 0
                    || entity.number(52, 0.0) != 0.0) {
                diagnostics.add("Unsupported transformed/oblique dimension on " + layer);
                return;
            }
            for (int code : new int[] {13, 23, 14, 24, 10, 20}) {
                if (entity.string(code, null) == null) {
                    throw new IOException("Missing DXF dimension point " + code);
                }
            }
            // Points (0, 0) and (3, 4) give length 3 at angle 0 for type 0, and angle atan2(4, 3)
            // with length 5 for type 1.
            double measureAngle = dimensionType == 1
                    ? Math.atan2(entity.number(24, 0) - entity.number(23, 0),
                    entity.number(14, 0) - entity.number(13, 0))
                    : Math.toRadians(entity.number(50, 0));
            double nativeLength = Math.abs((entity.number(14, 0) - entity.number(13, 0))
                    * Math.cos(measureAngle) + (entity.number(24, 0) - entity.number(23, 0))
                    * Math.sin(measureAngle));
            double textHeight = 0.0;
            // Text height comes from the last TEXT or MTEXT member of the block named in code 2,
            // else 0.
            Block measurementBlock = blocks.get(entity.string(2, ""));
            if (measurementBlock != null) {
                for (Entity memberEntity : measurementBlock.entities) {
                    if ("MTEXT".equals(memberEntity.type) || "TEXT".equals(memberEntity.type)) {
                        textHeight = memberEntity.number(40, 0.0);
                    }
                }
            }
            // The measurement uses code 42 when present, else nativeLength, scaled by sx; the
            // angle gains the transform's rotation, and an unknown style name gives a null format.
            dimensions.add(new CadImportDrawing.Dimension(layer, point(transform,
                    entity.number(13, 0), entity.number(23, 0)),
                    point(transform, entity.number(14, 0), entity.number(24, 0)),
                    point(transform, entity.number(10, 0), entity.number(20, 0)),
                    point(transform, entity.number(11, 0), entity.number(21, 0)),
                    dimensionType == 1, measureAngle + Math.atan2(transform.getShearY(),
                    transform.getScaleX()), entity.number(42, nativeLength) * sx,
                    decodeText(entity.string(1, "")), textHeight * sx,
                    dimensionFormats.get(entity.string(3, "STANDARD").toUpperCase(Locale.ROOT))));
            diagnostics.add("DXF linear/aligned dimensions retained semantically; native annotation style/presentation regenerated");
        } else if ("MTEXT".equals(entity.type)) {
            // MTEXT needs a uniform, unsheared, unmirrored transform and a code 72 value of 1 or
            // 5; the scale difference is compared against an absolute 1e-9.
            double horizontalScale = Math.hypot(transform.getScaleX(), transform.getShearY());
            double verticalScale = Math.hypot(transform.getShearX(), transform.getScaleY());
            double dot = transform.getScaleX() * transform.getShearX()
                    + transform.getShearY() * transform.getScaleY();
            int attachment = (int)entity.number(72, 1);
            if (Math.abs(horizontalScale - verticalScale) > 1e-9
                    || Math.abs(dot) > 1e-9 * horizontalScale * verticalScale
                    || transform.getDeterminant() <= 0
                    || (attachment != 1 && attachment != 5)) {
                diagnostics.add("Unsupported transformed/vertical MTEXT on " + layer);
                return;
            }
            StringBuilder accepted = new StringBuilder();
            // Code 3 chunks and code 1 are concatenated in field order.
            for (Pair field : entity.fields) {
                if (field.code == 3 || field.code == 1) accepted.append(field.value);
            }
            double angle = Math.toRadians(entity.number(50, 0));
            // A direction vector in codes 11/21 replaces the code 50 rotation; a zero vector is
            // fatal.
            if (entity.string(11, null) != null) {
                double x = entity.number(11, 1), y = entity.number(21, 0);
                if (Math.hypot(x, y) == 0) throw new IOException("Invalid DXF MTEXT direction");
                angle = Math.atan2(y, x);
            }
            // Width comes from code 42 when positive, else code 41.
            double boxWidth = entity.number(42, 0);
            for (CadImportDrawing.Text result : CadImportDrawing.mtext(layer,
                    decodeText(accepted.toString()), entity.number(10, 0), entity.number(20, 0),
                    entity.number(40, 1), angle, (int)entity.number(71, 1),
                    boxWidth > 0 ? boxWidth : entity.number(41, 0), entity.number(43, 0),
                    entity.number(44, 1))) {
                // Each label from CadImportDrawing.mtext is positioned in block coordinates, so
                // its position is transformed here, its height scaled and its rotation offset by
                // the transform's rotation.
                texts.add(new CadImportDrawing.Text(layer, result.value,
                        point(transform, result.position.x, result.position.y),
                        result.height * verticalScale, result.rotation
                        + Math.atan2(transform.getShearY(), transform.getScaleX())));
            }
            diagnostics.add("DXF MTEXT retained as plain single-line labels; rich formatting, wrapping, attachment and font metrics approximated");
        } else if ("TEXT".equals(entity.type)) {
            // TEXT needs a conformal transform as for MTEXT, no oblique angle (51), an integral
            // horizontal alignment 0 to 2, and zero vertical alignment (73) and generation flags
            // (71).
            double horizontalScale = Math.hypot(transform.getScaleX(), transform.getShearY());
            double verticalScale = Math.hypot(transform.getShearX(), transform.getScaleY());
            double dot = transform.getScaleX() * transform.getShearX() + transform.getShearY() * transform.getScaleY();
            double halign = entity.number(72, 0);
            if (Math.abs(horizontalScale - verticalScale) > 1e-9 || Math.abs(dot) > 1e-9 * horizontalScale * verticalScale
                    || transform.getDeterminant() <= 0 || entity.number(51, 0) != 0.0
                    || halign < 0 || halign > 2 || halign != Math.rint(halign)
                    || entity.number(73, 0) != 0.0 || entity.number(71, 0) != 0.0) {
                diagnostics.add("Unsupported transformed TEXT on " + layer);
                return;
            }
            // Height defaults to 1 when absent; zero or negative is fatal.
            if (entity.number(40, 1) <= 0) {
                throw new IOException("Invalid DXF text height");
            }
            if (halign != 0.0) {
                diagnostics.add("DXF text alignment approximated with native font metrics on " + layer);
            }
            double x = entity.number(10, 0);
            double y = entity.number(20, 0);
            // Aligned text anchors on the 11/21 point, falling back to the 10/20 insertion point.
            if (halign != 0) {
                x = entity.number(11, x);
                y = entity.number(21, y);
            }
            texts.add(new CadImportDrawing.Text(layer, CadImportDrawing.controlCodes(decodeText(entity.string(1, ""))), point(transform, x, y),
                    entity.number(40, 1) * verticalScale, Math.toRadians(entity.number(50, 0))
                    + Math.atan2(transform.getShearY(), transform.getScaleX())));
        } else {
            // Other record types add a diagnostic naming the type and layer.
            diagnostics.add("Unsupported entity " + entity.type + " on " + layer);
        }
    }

    /**
     * Counts the point before mapping it, and rejects non-finite results, such as from extreme
     * insert scales.
     */
    private CadImportDrawing.Point point(AffineTransform transform, double x, double y) throws IOException {
        if (++points > MAX_POINTS) {
            throw new IOException("DXF expanded point limit exceeded");
        }
        Point2D location = transform.transform(new Point2D.Double(x, y), null);
        if (!Double.isFinite(location.getX()) || !Double.isFinite(location.getY())) {
            throw new IOException("DXF transformation overflow");
        }
        return new CadImportDrawing.Point(location.getX(), location.getY());
    }

    /**
     * Builds the source path and evaluates each bulged edge's arc before mapping; any
     * IllegalArgumentException from path construction or arc evaluation becomes IOException.
     */
    private void addPath(AffineTransform transform, String layer, List<CadImportDrawing.Point> points,
            List<Double> bulges, boolean closed) throws IOException {
        try {
            CadImportDrawing.Path source = new CadImportDrawing.Path(layer, points, bulges, closed, 0);
            for (int i = 0; i < source.edgeCount(); i++) {
                if (bulges.get(i) != 0) source.arc(i);
            }
            double sx = Math.hypot(transform.getScaleX(), transform.getShearY());
            double sy = Math.hypot(transform.getShearX(), transform.getScaleY());
            double dot = transform.getScaleX() * transform.getShearX() + transform.getShearY() * transform.getScaleY();
            // circular means the transform is a nonsingular similarity, under which circular arcs
            // stay circular, so only vertices are mapped.
            boolean circular = Math.abs(sx - sy) <= 1e-10 * Math.max(sx, sy)
                    && Math.abs(dot) <= 1e-10 * sx * sy && transform.getDeterminant() != 0;
            List<CadImportDrawing.Point> mapped = new ArrayList<CadImportDrawing.Point>();
            List<Double> mappedBulges = new ArrayList<Double>();
            if (circular || !hasBulge(bulges)) {
                for (int i = 0; i < points.size(); i++) {
                    mapped.add(point(transform, points.get(i).x, points.get(i).y));
                    // A negative determinant mirrors the drawing, which reverses arc direction, so
                    // bulge signs are flipped.
                    mappedBulges.add(transform.getDeterminant() < 0 ? -bulges.get(i)
                            : bulges.get(i));
                }
                paths.add(new CadImportDrawing.Path(layer, mapped, mappedBulges, closed, 0));
                return;
            }
            // Under other transforms bulged edges are sampled: each edge's start point is mapped,
            // then steps - 1 interior arc points from ellipticSteps.
            CadImportDrawing.Path transformed = new CadImportDrawing.Path(layer, points, bulges, closed, 0);
            double deviation = 0, scale = Math.hypot(sx, sy);
            for (int i = 0; i < transformed.edgeCount(); i++) {
                CadImportDrawing.Arc arc = transformed.arc(i);
                CadImportDrawing.Point start = points.get(i);
                mapped.add(point(transform, start.x, start.y));
                if (arc != null) {
                    int steps = CadImportDrawing.ellipticSteps(arc.sweep);
                    // Deviation is the chord sagitta r(1 - cos(θ / 2n)) times hypot(sx, sy), the
                    // Frobenius norm of the linear part, which is at least its largest stretch.
                    // With r 1, sweep π and 8 steps: about 0.019 times that norm.
                    deviation = Math.max(deviation, arc.radius
                            * (1 - Math.cos(arc.sweep / (2 * steps))) * scale);
                    for (int j = 1; j < steps; j++) {
                        CadImportDrawing.Point p = arc.point(j / (double)steps);
                        mapped.add(point(transform, p.x, p.y));
                    }
                }
            }
            // Open paths add their last vertex explicitly; closed paths wrap back to the first.
            if (!closed) {
                CadImportDrawing.Point end = points.get(points.size() - 1);
                mapped.add(point(transform, end.x, end.y));
            }
            paths.add(new CadImportDrawing.Path(layer, mapped, Collections.nCopies(mapped.size(), 0.0),
                    closed, deviation));
            diagnostics.add("Elliptic curve approximated as reference on " + layer
                    + "; chord deviation <= " + deviation + " source units");
        } catch (IllegalArgumentException ex) {
            throw new IOException("Invalid/overflowing CAD curve", ex);
        }
    }

    /**
     * True when any bulge is nonzero.
     */
    private static boolean hasBulge(List<Double> bulges) {
        for (Double bulge : bulges) {
            if (bulge != 0) return true;
        }
        return false;
    }

    /**
     * Replaces each "\U+" followed by exactly four hex digits with that single UTF-16 unit;
     * "\U+0041" becomes "A". An escape with fewer than four characters left is copied as is, and
     * non-hex digits are fatal.
     */
    private static String decodeText(String value) throws IOException {
        StringBuilder decoded = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            if (value.startsWith("\\U+", i) && i + 7 <= value.length()) {
                try {
                    decoded.append((char)Integer.parseInt(value.substring(i + 3, i + 7), 16));
                    // Together with the loop increment this skips all seven characters of the
                    // escape.
                    i += 6;
                } catch (NumberFormatException ex) {
                    throw new IOException("Invalid DXF Unicode escape", ex);
                }
            } else {
                decoded.append(value.charAt(i));
            }
        }
        return decoded.toString();
    }
}

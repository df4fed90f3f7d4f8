/*
 * Turns DWG bytes into a CadImportDrawing of paths, texts, dimensions and hatches plus warnings.
 * parse splits the sections, reads the units from the header, checks the codepage and frames every
 * indexed object record. It then makes three passes over the records: layers and block headers,
 * dimension styles, and finally entities built into Nodes. Those Nodes are filed either as
 * model-space roots or as block contents. Each root is then expanded recursively, applying INSERT
 * transforms and appending results to shared lists. The expanded and points counters cap total
 * work across the whole instance, which is used once through read.
 */
package com.ralranor.sweethome3d.io;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Conservative DWG interpreter for model-space geometry.
 * Expansion is bounded and non-geometric entities are ignored.
 */
public final class DwgImportReader {
    /**
     * Cap on the points counter, which is shared by every transformed point, two per hatch edge
     * and each spline chord point.
     */
    private static final int MAX_OBJECT_POINTS = 1000000;
    /**
     * Keyed by layer name; the linked map keeps layers in record order.
     */
    private final Map<String, CadLayerStyle> layerStyles =
            new LinkedHashMap<String, CadLayerStyle>();
    /**
     * Keyed by the handle of a type 69 record; dimensions look up their style handle here.
     */
    private final Map<Long, CadDimensionFormat> dimensionFormats =
            new HashMap<Long, CadDimensionFormat>();
    /**
     * Maps a type 51 record handle to its name; every entity must resolve here, or the import
     * fails.
     */
    private final Map<Long, String> layers = new HashMap<Long, String>();
    /**
     * Block headers (type 49) by handle, used both to file entities by owner and to resolve INSERT
     * and dimension block references.
     */
    private final Map<Long, Block> blocks = new HashMap<Long, Block>();
    /**
     * Root nodes expanded with the identity transform.
     */
    private final List<Node> model = new ArrayList<Node>();
    private final List<CadImportDrawing.Path> paths = new ArrayList<CadImportDrawing.Path>();
    private final List<CadImportDrawing.Text> texts = new ArrayList<CadImportDrawing.Text>();
    private final List<CadHatch> hatches = new ArrayList<CadHatch>();
    private final List<CadImportDrawing.Dimension> dimensions =
            new ArrayList<CadImportDrawing.Dimension>();
    /**
     * A set, so a message repeated per entity appears once, in first-seen order.
     */
    private final Set<String> warnings = new LinkedHashSet<String>();
    /**
     * Counts every expand call, nested ones included, against the limit of 100000.
     */
    private int expanded;
    private int points;

    private DwgImportReader() {
    }

    public static CadImportDrawing read(byte[] bytes) throws IOException {
        try {
            return new DwgImportReader().parse(bytes);
        } catch (IllegalArgumentException ex) {
            throw new IOException("Invalid DWG geometry", ex);
        }
    }

    private CadImportDrawing parse(byte[] bytes) throws IOException {
        Map<String, byte[]> sections = DwgSectionInput.read(bytes);
        String version = new String(bytes, 0, 6, StandardCharsets.US_ASCII);
        int maintenance = bytes[11] & 255;
        // A missing header section arrives as null, and DwgHeaderInput rejects it.
        int units = DwgHeaderInput.units(sections.get("AcDb:Header"), version, maintenance);
        int codepage = (bytes[19] & 255) | ((bytes[20] & 255) << 8);
        // Before AC1021 only codepages 30 and 29 are accepted. 29 selects windows-1251, and every
        // other accepted value selects windows-1252.
        if (version.compareTo("AC1021") < 0
                && codepage != 30 && codepage != 29) {
            throw new IOException("DWG legacy codepage not implemented: " + codepage);
        }
        Charset charset = Charset.forName(codepage == 29 ? "windows-1251" : "windows-1252");
        byte[] objects = sections.get("AcDb:AcDbObjects");
        if (objects == null) {
            throw new IOException("Missing DWG objects section");
        }
        Map<Long, Integer> handles = DwgObjectIndex.read(sections.get("AcDb:Handles"), objects.length);
        List<DwgObjectRecord> records = new ArrayList<DwgObjectRecord>();
        long aggregateFramedBytes = 0;
        for (Map.Entry<Long, Integer> index : handles.entrySet()) {
            DwgObjectRecord record =
                    new DwgObjectRecord(objects, index.getValue(), version, index.getKey());
            aggregateFramedBytes += record.framedBytes;
            // Bound the total framed size before interpreting any object.
            if (aggregateFramedBytes > objects.length) {
                throw new IOException("DWG aggregate object size limit");
            }
            records.add(record);
        }
        // Layers (51) and block headers (49) must be known before the entity pass, which looks up
        // both.
        for (DwgObjectRecord record : records) {
            if (record.type != 51 && record.type != 49) {
                continue;
            }
            record.nonEntityPrefix(version);
            String name = record.string(version, charset);
            if (record.type == 51) {
                layers.put(record.handle, name);
                if (version.compareTo("AC1015") >= 0) {
                    // The layer name is already registered, so a decode failure here only loses
                    // its style and adds a warning.
                    try {
                        // Layer color and line weight.
                        if (version.compareTo("AC1021") < 0) record.data.bits(1);
                        record.data.bitShort();
                        if (version.compareTo("AC1021") < 0) record.data.bits(1);
                        int flags = record.data.bitShort();
                        int colorIndex = record.data.bitShort() & 0xff;
                        // Before AC1018 the style keeps the color index in the low byte under the
                        // fixed top byte 0xc3; from AC1018 the bit long replaces it.
                        int rgb = 0xc3000000 | colorIndex;
                        if (version.compareTo("AC1018") >= 0) {
                            rgb = record.data.bitLong();
                            int colorBytes = record.data.rawByte();
                            // The color name strings are read only to advance the reader.
                            if ((colorBytes & 1) != 0) record.string(version, charset);
                            if ((colorBytes & 2) != 0) record.string(version, charset);
                        }
                        layerStyles.put(name, new CadLayerStyle(rgb, flags));
                    } catch (IOException ex) {
                        warnings.add("DWG layer display properties not decoded on " + name);
                    } catch (IllegalArgumentException ex) {
                        warnings.add("Unsupported DWG layer display properties on " + name);
                    }
                }
                continue;
            }
            Block block = new Block();
            block.name = name;
            if (version.compareTo("AC1021") < 0) record.data.bits(1);
            record.data.bitShort();
            if (version.compareTo("AC1021") < 0) record.data.bits(1);
            // Either of the two flag bits masked by 6 aborts the whole import rather than skipping
            // the block.
            if ((record.data.bits(5) & 6) != 0) {
                throw new IOException("DWG external block reference unsupported");
            }
            if (version.compareTo("AC1018") >= 0) {
                // The count is only range-checked; block contents come from entity owners instead.
                int entityCount = record.data.bitLong();
                if (entityCount < 0 || entityCount > 100000) {
                    throw new IOException("DWG block entity limit");
                }
            }
            block.x = record.data.bitDouble();
            block.y = record.data.bitDouble();
            // The base Z must be exactly zero; any other value fails the import.
            if (record.data.bitDouble() != 0) {
                throw new IOException("DWG nonplanar block base unsupported");
            }
            blocks.put(record.handle, block);
        }
        // Styles are decoded before entities, but a failure only adds a warning, and the
        // dimensions fall back to having no format.
        for (DwgObjectRecord record : records) {
            if (record.type == 69) {
                try {
                    CadDimensionFormat format =
                            DwgDimensionFormatInput.read(record, version, charset);
                    if (format != null) {
                        dimensionFormats.put(record.handle, format);
                    } else {
                        warnings.add("DWG dimension format outside supported decimal subset; export uses native format");
                    }
                } catch (IOException ex) {
                    warnings.add("DWG dimension style could not be decoded; export uses native format");
                }
            }
        }
        // A TreeSet, so the warning lists the type numbers in ascending order.
        Set<Integer> unsupported = new TreeSet<Integer>();
        for (DwgObjectRecord record : records) {
            if (record.type != 1 && record.type != 7 && record.type != 17 && record.type != 18
                    && record.type != 19 && record.type != 21 && record.type != 22
                    && record.type != 36 && record.type != 44
                    && record.type != 77 && record.type != 78) {
                // Type 27 gets its own warning; types 4, 5, 49, 51 and 69 are skipped silently,
                // and every other type goes into the unsupported list.
                if (record.type == 27) {
                    warnings.add("Unsupported DWG entity POINT omitted");
                    continue;
                }
                if (record.type != 4 && record.type != 5
                        && record.type != 49 && record.type != 51 && record.type != 69) {
                    unsupported.add(record.type);
                }
                continue;
            }
            DwgEntityInput input = new DwgEntityInput(record, version);
            Node node = new Node();
            node.handle = record.handle;
            node.layer = input.layer;
            node.owner = input.owner;
            node.mode = input.mode;
            String layer = layers.get(input.layer);
            if (layer == null) {
                throw new IOException("Missing DWG layer reference " + input.layer);
            }
            // Each supported type fills exactly one payload field. Unsupported hatch or spline
            // content drops only that entity, with a warning.
            if (record.type == 78) {
                try {
                    node.hatch = input.hatch(layer, charset);
                } catch (CadHatch.Unsupported ex) {
                    warnings.add(ex.getMessage() + " on " + layer + "; omitted");
                    continue;
                }
            } else if (record.type == 1) {
                node.text = input.text(layer, charset);
            } else if (record.type == 21 || record.type == 22) {
                node.dimension = input.dimension(layer, charset);
            } else if (record.type == 44) {
                node.textLines = input.mtext(layer, charset);
                warnings.add("DWG MTEXT retained as plain single-line labels; rich formatting, wrapping, attachment and font metrics approximated");
            } else if (record.type == 7) {
                node.insert = input.insert();
            } else {
                try {
                    node.path = input.path(layer);
                } catch (CadSpline.Unsupported ex) {
                    warnings.add(ex.getMessage() + " on " + layer + "; omitted");
                    continue;
                }
            }
            // Mode 2 makes a model root and mode 1 is dropped. Any other mode files the entity
            // under its owner block, where a block named *Model_Space (any case) also counts as
            // model. Entities in other blocks appear only when an INSERT reaches them.
            if (node.mode == 2) {
                model.add(node);
            } else if (node.mode == 1) {
                warnings.add("DWG paper-space entities omitted");
            } else {
                Block block = blocks.get(node.owner);
                if (block == null) {
                    throw new IOException("Missing DWG entity owner " + node.owner);
                }
                if (block.name.equalsIgnoreCase("*Model_Space")) {
                    model.add(node);
                } else {
                    block.nodes.add(node);
                }
            }
        }
        for (Node root : model) {
            // Each root starts with the identity transform, inherited layer "0", an empty active
            // set and empty origin paths.
            expand(root, new AffineTransform(), "0", new HashSet<Long>(), "", "");
        }
        if (paths.isEmpty() && texts.isEmpty() && dimensions.isEmpty()
                && hatches.isEmpty()) {
            // The collected warnings go into the message so the caller sees why nothing was kept.
            throw new IOException("DWG contains no supported model-space geometry; " + warnings);
        }
        if (!unsupported.isEmpty()) {
            warnings.add("DWG object types not interpreted (may include unsupported graphics): " + unsupported);
        }
        // A unit code of 0 means the drawing is unitless.
        if (units == 0) {
            warnings.add("DWG has no declared unit; explicit unit selection required");
        }
        warnings.add("DWG font metrics, text alignment, appearance and application-specific metadata are not reproduced exactly");
        return new CadImportDrawing("DWG", version, version, units, paths, texts, dimensions,
                hatches, new ArrayList<String>(warnings), layerStyles);
    }

    /**
     * Dispatches on the first payload found, in this order: insert, hatch, dimension, path, text
     * lines, and otherwise a single text. Results are appended to the shared lists. Insert and
     * text-line nodes recurse with the same active set.
     */
    private void expand(Node node, AffineTransform transform, String inheritedLayer, Set<Long> active,
                        String handlePath, String blockPath) throws IOException {
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("CAD import cancelled");
        }
        if (++expanded > 100000) {
            throw new IOException("DWG expanded entity limit");
        }
        String layer = layers.get(node.layer);
        // In an insertion subtree layer 0 means the containing INSERT's layer.
        if (layer.equals("0")) {
            layer = inheritedLayer;
        }
        if (node.insert != null) {
            DwgEntityInput.Insert insert = node.insert;
            Block block = blocks.get(insert.block);
            if (block == null) {
                throw new IOException("Missing DWG block reference " + insert.block);
            }
            // active holds the block handles on the current insertion chain. More than 32 levels,
            // or a block that is already on the chain, aborts the import.
            if (active.size() >= 32 || !active.add(insert.block)) {
                throw new IOException("DWG block recursion/depth limit");
            }
            // For a point p the child maps p to T(insert)·R·S·T(-base)·p. Example: base (10,0),
            // insertion point (100,50), angle 0, scale 2: point (12,0) becomes (2,0), then (4,0),
            // then (104,50).
            AffineTransform child = new AffineTransform(transform);
            child.translate(insert.x, insert.y);
            child.rotate(insert.angle);
            child.scale(insert.sx, insert.sy);
            child.translate(-block.x, -block.y);
            String childHandlePath = handlePath + Long.toHexString(node.handle) + "/";
            // Block names are cut to 100 characters and joined with "/". Handle paths add each
            // INSERT handle in hex followed by "/".
            String childBlockPath = blockPath
                    + (blockPath.isEmpty() ? "" : "/") + block.name.substring(0, Math.min(100, block.name.length()));
            for (Node nested : block.nodes) {
                expand(nested, child, layer, active, childHandlePath, childBlockPath);
            }
            // Removed after the children, so sibling INSERTs may use the same block again.
            active.remove(insert.block);
        } else if (node.hatch != null) {
            try {
                CadHatch hatch = node.hatch.transform(transform, layer)
                        .withOrigin(handlePath + Long.toHexString(node.handle), blockPath);
                // Hatch edges are not transformed through point(), so each edge is charged two
                // points here.
                points += 2 * hatch.edgeCount();
                if (points > MAX_OBJECT_POINTS) {
                    throw new IOException("DWG expanded point limit");
                }
                hatches.add(hatch);
                warnings.add("HATCH straight-edge loops/patterns retained; boundary associativity/seeds not reproduced; no wall inference");
            } catch (CadHatch.Unsupported ex) {
                warnings.add(ex.getMessage() + " on " + layer + "; omitted");
            }
        } else if (node.dimension != null) {
            // sx and sy are the lengths of the matrix columns, and dot is their dot product. The
            // check passes only for a uniform scale with rotation and no mirroring. Scale (2,2)
            // passes, scale (2,1) fails on sx and sy, and a mirror (-1,1) fails on the
            // determinant.
            double sx = Math.hypot(transform.getScaleX(), transform.getShearY());
            double sy = Math.hypot(transform.getScaleY(), transform.getShearX());
            double dot = transform.getScaleX() * transform.getShearX()
                    + transform.getShearY() * transform.getScaleY();
            if (Math.abs(sx - sy) > 1e-10 * Math.max(sx, sy)
                    || Math.abs(dot) > 1e-10 * sx * sy
                    || transform.getDeterminant() <= 0) {
                warnings.add("Unsupported reflected/anisotropic DWG dimension omitted on " + layer);
            } else {
                CadImportDrawing.Dimension d = node.dimension.value;
                double textHeight = 0;
                Block block = blocks.get(node.dimension.block);
                if (block != null) {
                    // The height comes from the last TEXT in block order, or the first line of a
                    // later MTEXT. It stays 0 when the block is absent.
                    for (Node blockNode : block.nodes) {
                        if (blockNode.text != null) {
                            textHeight = blockNode.text.height;
                        }
                        if (blockNode.textLines != null
                                && !blockNode.textLines.isEmpty()) {
                            textHeight = blockNode.textLines.get(0).height;
                        }
                    }
                }
                dimensions.add(new CadImportDrawing.Dimension(layer,
                        point(transform, d.start), point(transform, d.end), point(transform, d.definition),
                        point(transform, d.textPosition), d.aligned,
                        d.rotation + Math.atan2(transform.getShearY(), transform.getScaleX()),
                        d.measurement * sx, d.userText, textHeight * sx,
                        dimensionFormats.get(Long.valueOf(node.dimension.style))));
                warnings.add("DWG linear/aligned dimensions retained semantically; native annotation style/presentation regenerated");
            }
        } else if (node.path != null) {
            paths.add(transform(node.path, transform, layer)
                    .withOrigin(handlePath + Long.toHexString(node.handle), blockPath));
        } else if (node.textLines != null) {
            // Each MTEXT line is expanded as its own single-text node. The original inherited
            // layer is passed on, so the layer 0 substitution gives the same result, and each line
            // counts toward the expansion limit.
            for (CadImportDrawing.Text line : node.textLines) {
                Node lineNode = new Node();
                lineNode.layer = node.layer;
                lineNode.text = line;
                expand(lineNode, transform, inheritedLayer, active, handlePath, blockPath);
            }
        } else {
            double sx = Math.hypot(transform.getScaleX(), transform.getShearY());
            double sy = Math.hypot(transform.getScaleY(), transform.getShearX());
            double dot = transform.getScaleX() * transform.getShearX()
                    + transform.getShearY() * transform.getScaleY();
            if (Math.abs(sx - sy) > 1e-10 * Math.max(sx, sy)
                    || Math.abs(dot) > 1e-10 * sx * sy
                    || transform.getDeterminant() <= 0) {
                warnings.add("Unsupported transformed DWG TEXT omitted on " + layer);
            } else {
                CadImportDrawing.Text source = node.text;
                texts.add(new CadImportDrawing.Text(layer, source.value,
                        point(transform, source.position), source.height * sx,
                        source.rotation + Math.atan2(transform.getShearY(), transform.getScaleX())));
            }
        }
    }

    /**
     * Splines are transformed and then chorded with tolerance 1e-5. Other paths keep their bulges
     * when the scale is uniform and orthogonal. Otherwise bulged edges become chords.
     */
    private CadImportDrawing.Path transform(CadImportDrawing.Path path, AffineTransform transform, String layer) throws IOException {
        if (path.spline != null) {
            warnings.add("SPLINE native view uses bounded chords; exact controls/knots retained for unchanged export; excluded from walls");
            CadImportDrawing.Path base = path.spline.transform(transform).path(layer, 1e-5);
            points += base.points.size();
            if (points > MAX_OBJECT_POINTS) throw new IOException("DWG expanded point limit");
            return base;
        }
        double sx = Math.hypot(transform.getScaleX(), transform.getShearY());
        double sy = Math.hypot(transform.getScaleY(), transform.getShearX());
        double dot = transform.getScaleX() * transform.getShearX() + transform.getShearY() * transform.getScaleY();
        boolean rigidScale = Math.abs(sx - sy) <= 1e-10 * Math.max(sx, sy)
                && Math.abs(dot) <= 1e-10 * sx * sy;
        boolean bulged = false;
        // Straight-only paths keep their bulge list, even under a non-uniform transform.
        for (Double bulge : path.bulges) bulged |= bulge != 0;
        List<CadImportDrawing.Point> transformed = new ArrayList<CadImportDrawing.Point>();
        List<Double> newBulges = new ArrayList<Double>();
        double deviation = 0;
        if (!rigidScale && bulged) {
            // Arcs under a non-uniform transform become ellipses, approximated by chords.
            for (int edge = 0; edge < path.edgeCount(); edge++) {
                transformed.add(point(transform, path.points.get(edge)));
                CadImportDrawing.Arc arc = path.arc(edge);
                if (arc != null) {
                    int steps = CadImportDrawing.ellipticSteps(arc.sweep);
                    // The bound is the chord sagitta r(1 - cos(sweep / (2·steps))) times hypot(sx,
                    // sy). For example, radius 10 and sweep π/2 in 8 steps gives about 0.048
                    // before scaling.
                    deviation = Math.max(deviation,
                            arc.radius * (1 - Math.cos(arc.sweep / (2 * steps)))
                            * Math.hypot(sx, sy));
                    // Only interior points, i/steps for i from 1 to steps - 1, are added here. The
                    // edge's end point is the next edge's start, or it is added after the loop
                    // when the path is open.
                    for (int i = 1; i < steps; i++) {
                        transformed.add(point(transform, arc.point((double) i / steps)));
                    }
                }
            }
            if (!path.closed) transformed.add(point(transform, path.points.get(path.points.size() - 1)));
            newBulges.addAll(Collections.nCopies(transformed.size(), Double.valueOf(0)));
            warnings.add("DWG elliptic curve approximated; deviation <= " + deviation + " source units");
        } else {
            for (int i = 0; i < path.points.size(); i++) {
                transformed.add(point(transform, path.points.get(i)));
                // A reflection reverses arc direction, so each bulge changes sign when the
                // determinant is negative.
                newBulges.add(Double.valueOf(transform.getDeterminant() < 0
                        ? -path.bulges.get(i).doubleValue() : path.bulges.get(i).doubleValue()));
            }
        }
        return new CadImportDrawing.Path(layer, transformed, newBulges, path.closed, deviation);
    }

    private CadImportDrawing.Point point(AffineTransform transform, CadImportDrawing.Point p) throws IOException {
        // Each transformed point of paths, texts and dimensions counts toward the shared limit
        // before it is built.
        if (++points > MAX_OBJECT_POINTS) {
            throw new IOException("DWG expanded point limit");
        }
        Point2D out = transform.transform(new Point2D.Double(p.x, p.y), null);
        return new CadImportDrawing.Point(out.getX(), out.getY());
    }

    /**
     * The base point x, y is subtracted in an INSERT transform; nodes are the owned entities in
     * record order.
     */
    private static final class Block {
        String name;
        double x;
        double y;
        final List<Node> nodes = new ArrayList<Node>();
    }

    /**
     * Exactly one payload field is set. mode 2 is model space and 1 is paper space; with any other
     * value, owner names the containing block.
     */
    private static final class Node {
        long handle;
        long layer;
        long owner;
        int mode;
        CadImportDrawing.Path path;
        CadImportDrawing.Text text;
        List<CadImportDrawing.Text> textLines;
        CadHatch hatch;
        DwgEntityInput.Insert insert;
        DwgEntityInput.Dimension dimension;
    }
}

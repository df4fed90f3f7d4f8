/*
 * Converts a parsed CAD drawing into home objects (polylines, labels, dimension lines, walls and
 * door openings) plus a list of diagnostic messages, tagging each object with its CAD layer and
 * source in properties. The main prepare first decides which door candidates become native
 * openings. It then flattens each visible path into a polyline, sends each hatch into wall
 * properties, a dropped-area tally or outline polylines, converts texts and dimensions, appends
 * walls and openings, and finally consolidates the list and binds openings to walls. A null layer
 * set means every layer is visible. A shared point budget, an object cap checked after each add
 * and the thread interrupt flag can abort the run with an IOException.
 */
package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.io.CadBoundaryConsolidation;
import com.ralranor.sweethome3d.io.CadDoorRecognition;
import com.ralranor.sweethome3d.io.CadHatch;
import com.ralranor.sweethome3d.io.CadHatchMetadata;
import com.ralranor.sweethome3d.io.CadImportDrawing;
import com.ralranor.sweethome3d.io.CadPathMetadata;
import com.ralranor.sweethome3d.io.CadSegmentConsolidation;
import com.ralranor.sweethome3d.io.CadWallCoverage;
import com.ralranor.sweethome3d.io.CadWallRecognition;
import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomeObject;
import com.ralranor.sweethome3d.model.Label;
import com.ralranor.sweethome3d.model.OpeningWallSupport;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.TextStyle;
import com.ralranor.sweethome3d.model.Wall;

import java.awt.geom.AffineTransform;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Converts an imported CAD drawing into native home objects that keep their CAD source in properties. */
public final class CadImportObjects {
    /**
     * EDITABLE yields darker, thicker lines with the reference flag false. WALLS also adds
     * recognized walls and is the only mode that accepts native door paths.
     */
    public enum Mode { REFERENCE, EDITABLE, WALLS }
    /**
     * Cap on the size of the result list, checked by limitObjects after every add.
     */
    private static final int MAX_OBJECTS = 10_000;
    /**
     * Shared budget covering path vertices, arc chord points and hatch edges, counted together
     * across the whole drawing.
     */
    private static final int MAX_POINTS = 200_000;
    /**
     * Maximum gap, in scaled units, between a chord and the arc it replaces; the curve diagnostic
     * reports it in cm.
     */
    private static final double CHORD_ERROR_CM = .01D;
    /**
     * Divisor that turns a scaled CAD text height into a native text height, e.g. 10 / .729 ≈
     * 13.72.
     */
    public static final double CAD_TEXT_CAP_RATIO = .729D;
    /**
     * Property holding "scaledCadHeight,nativeHeight" on labels and dimension lines.
     */
    public static final String TEXT_HEIGHT = "zavia.cad.text.height";

    /**
     * Wall property with the ';'-joined "layer:sourceId" of every wall-fill hatch lying under that
     * wall.
     */
    public static final String WALL_HATCH_SOURCES = "zavia.cad.wall.hatchSources";
    /**
     * Prefix followed by an index n: it holds the encoded hatch on the first covered wall, and
     * with WALL_HATCH_WALLS appended it holds the "id=fingerprint" list of all covered walls.
     */
    public static final String WALL_HATCH_DATA = "zavia.cad.wall.hatch.";
    public static final String WALL_HATCH_WALLS = ".walls";
    private CadImportObjects() {}

    /**
     * Runs door recognition, preselects supported doors only in WALLS mode and uses a 210 opening
     * height. Recognition diagnostics are appended only when recognition reports itself
     * incomplete.
     */
    public static Result prepare(CadImportDrawing drawing, Mode mode, double scale, Set<String> layers,
            List<CadWallRecognition.Candidate> walls, float thickness, double dx, double dy,
            boolean yDown) throws IOException {
        CadDoorRecognition.Result doors = CadDoorRecognition.recognize(drawing, layers);
        Result prepared = prepare(drawing, mode, scale, layers, walls, thickness, dx, dy, yDown,
                doors.candidates, defaultDoors(mode, doors.candidates), 210F);
        if (!doors.complete) {
            List<String> diagnostics = new ArrayList<String>(prepared.diagnostics);
            diagnostics.addAll(doors.diagnostics);
            return new Result(prepared.items, diagnostics);
        }
        return prepared;
    }

    /**
     * Tests whether a symbol path contains nothing but the door leaf and swing. Each arc must
     * share the swing centre and radius within 0.1% of the radius. Each straight-edge endpoint
     * must lie along the hinge-to-tip line, from 2% of the radius before the hinge to 2% past the
     * tip, and within 14% of the radius sideways. For a radius of 90, that is centre and radius
     * within 0.09 and sideways offset at most 12.6.
     */
    private static boolean symbolOnly(CadImportDrawing.Path path, CadDoorRecognition.Candidate candidate) {
        double maximum = candidate.swing.radius;
        double length = Math.hypot(candidate.leafTip.x - candidate.leafHinge.x,
                                   candidate.leafTip.y - candidate.leafHinge.y);
        double ux = (candidate.leafTip.x - candidate.leafHinge.x) / length;
        double uy = (candidate.leafTip.y - candidate.leafHinge.y) / length;

        for (int i = 0; i < path.edgeCount(); i++) {
            CadImportDrawing.Arc arc = path.arc(i);
            if (arc != null) {
                if (Math.hypot(arc.center.x - candidate.swing.center.x,
                               arc.center.y - candidate.swing.center.y) > maximum * .001D
                        || Math.abs(arc.radius - maximum) > maximum * .001D) {
                    return false;
                }
                continue;
            }
            CadImportDrawing.Point start = path.points.get(i);
            // The modulo makes the last edge end at the first point, which closes the path.
            CadImportDrawing.Point end = path.points.get((i + 1) % path.points.size());

            for (CadImportDrawing.Point point : new CadImportDrawing.Point[]{start, end}) {
                double dx = point.x - candidate.leafHinge.x;
                double dy = point.y - candidate.leafHinge.y;
                double along = dx * ux + dy * uy;

                // along is the projection onto the unit leaf direction. The cross term is the
                // perpendicular distance from the leaf line.
                if (along < -.02D * maximum || along > length + .02D * maximum
                        || Math.abs(dx * uy - dy * ux) > .14D * maximum) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Outside WALLS mode this returns an empty set, so the mode check in the full prepare passes.
     */
    private static Set<Integer> defaultDoors(Mode mode, List<CadDoorRecognition.Candidate> doors) {
        Set<Integer> paths = new LinkedHashSet<Integer>();

        if (mode == Mode.WALLS) {
            for (CadDoorRecognition.Candidate candidate : doors) {
                if (candidate.supported) {
                    paths.add(candidate.pathIndex);
                }
            }
        }
        return paths;
    }
    /**
     * Same as the full overload, with wall-bounded area hatches dropped rather than kept.
     */
    public static Result prepare(CadImportDrawing drawing, Mode mode, double scale, Set<String> layers,
            List<CadWallRecognition.Candidate> walls, float thickness, double dx, double dy,
            boolean yDown, List<CadDoorRecognition.Candidate> doors, Set<Integer> nativeDoorPaths,
            float openingHeight) throws IOException {
        return prepare(drawing, mode, scale, layers, walls, thickness, dx, dy, yDown, doors,
                nativeDoorPaths, openingHeight, false);
    }

    public static Result prepare(CadImportDrawing drawing, Mode mode, double scale, Set<String> layers,
            List<CadWallRecognition.Candidate> walls, float thickness, double dx, double dy,
            boolean yDown, List<CadDoorRecognition.Candidate> doors, Set<Integer> nativeDoorPaths,
            float openingHeight, boolean keepWallAreas) throws IOException {
        // Runs before the null-mode check, so nativeDoorPaths must be non-null even when mode is
        // invalid.
        if (mode != Mode.WALLS && !nativeDoorPaths.isEmpty()) {
            throw new IOException("Aberturas nativas exigem modo Paredes com revisão");
        }
        if (mode == null || scale <= 0 || !Double.isFinite(scale)
                || !Double.isFinite(dx) || !Double.isFinite(dy)) {
            throw new IOException("Choose CAD mode, units/scale and finite position");
        }
        List<Selectable> result = new ArrayList<Selectable>();
        List<String> diagnostics = new ArrayList<String>(drawing.diagnostics);
        // Maps each symbol path index to its door candidate for every candidate on a visible
        // layer, selected or not, so the polylines left as drawing can carry door metadata. A path
        // shared by several candidates keeps the last one.
        Map<Integer, CadDoorRecognition.Candidate> leafBySymbol = new HashMap<Integer, CadDoorRecognition.Candidate>();
        // Keyed by the candidate's path index. Insertion order fixes the order in which openings
        // are appended to the result.
        Map<Integer, HomeDoorOrWindow> openingsByPath = new LinkedHashMap<Integer, HomeDoorOrWindow>();
        // One comparison counter shared across all candidates. It caps the pairwise checks below
        // at 2,000,000 steps; hitting the cap marks a door ambiguous rather than failing the
        // import.
        int counter = 0;
        for (CadDoorRecognition.Candidate candidate : doors) {
            if (layers != null && !layers.contains(candidate.layer)) {
                continue;
            }
            for (Integer symbolPath : candidate.symbolPaths) {
                leafBySymbol.put(symbolPath, candidate);
            }
            if (!nativeDoorPaths.contains(candidate.pathIndex)) {
                continue;
            }
            // A symbol path holding geometry beyond the leaf and swing marks the door as mixed and
            // keeps it as drawing.
            boolean ambiguous = false;
            for (Integer symbolPath : candidate.symbolPaths) {
                if (!symbolOnly(drawing.paths.get(symbolPath), candidate)) {
                    ambiguous = true;
                }
            }
            // Selected but unsupported candidates are reported and left as drawing.
            if (!candidate.supported) {
                diagnostics.add("Porta " + candidate.sourceId
                        + ": vão sem apoio; desenho preservado.");
                continue;
            }
            // Symbols shared with another candidate or openings at the same place stay as drawing
            for (CadDoorRecognition.Candidate other : doors) {
                if (other == candidate) {
                    continue;
                }
                cancelled();
                if (++counter > 2_000_000) {
                    ambiguous = true;
                    diagnostics.add("Limite de comparações de portas; símbolo preservado.");
                    break;
                }
                for (Integer symbolPath : candidate.symbolPaths) {
                    if (++counter > 2_000_000 || other.symbolPaths.contains(symbolPath)) {
                        ambiguous = true;
                        break;
                    }
                }
                // Half the difference of the endpoint sums is the distance between the two opening
                // midpoints. Openings closer than 0.5% of the wider width are treated as the same
                // gap, e.g. widths 80 and 90 give a limit of 0.45.
                if (other.supported && Math.hypot((candidate.openingStart.x + candidate.openingEnd.x
                        - other.openingStart.x - other.openingEnd.x) / 2D,
                        (candidate.openingStart.y + candidate.openingEnd.y
                                - other.openingStart.y - other.openingEnd.y) / 2D)
                        < Math.max(candidate.openingWidth(), other.openingWidth()) * .005D) {
                    ambiguous = true;
                }
                if (ambiguous) {
                    break;
                }
            }
            if (ambiguous) {
                diagnostics.add("Porta " + candidate.sourceId
                        + ": símbolo compartilhado, misto ou vão disputado; desenho preservado.");
                continue;
            }
            // Two accepted candidates on one CAD path cannot both become openings, so the whole
            // import stops.
            if (openingsByPath.containsKey(candidate.pathIndex)) {
                throw new IOException("Mais de uma folha no mesmo caminho CAD: mantenha referência e revise");
            }
            if (!candidate.supported) {
                throw new IOException("Candidato sem vão comprovado: mantenha referência");
            }
            // The opening is built directly in home coordinates using the same scale, offset and Y
            // flip as the drawing.
            openingsByPath.put(candidate.pathIndex,
                    CadDoorObjects.create(candidate, scale, openingHeight, dx, dy, yDown));
        }
        // Only symbol paths of converted openings are left out of the polylines. Every other
        // candidate, including those on hidden layers, gets a diagnostic with its reasons.
        Set<Integer> recognizedSymbols = new HashSet<Integer>();
        for (CadDoorRecognition.Candidate candidate : doors) {
            if (openingsByPath.containsKey(candidate.pathIndex)) {
                recognizedSymbols.addAll(candidate.symbolPaths);
            } else {
                diagnostics.add("Porta " + candidate.sourceId
                        + ": desenho preservado; " + String.join("; ", candidate.reasons));
            }
        }
        // Walls are created only in WALLS mode. Coverage exists only when at least one wall was
        // produced, otherwise every hatch is kept as outlines.
        CadWallObjects.Result wallResult = mode == Mode.WALLS ? CadWallObjects.create(walls, thickness, dx, dy, yDown) : null;
        CadWallCoverage coverage = wallResult == null || wallResult.walls.isEmpty() ? null : new CadWallCoverage(wallResult.walls);
        int guardedFills = 0;
        int fillAreas = 0;
        double fillArea = 0;
        Set<String> fillLayers = new TreeSet<String>();
        // Running total compared against MAX_POINTS by both the path and hatch loops.
        int points = 0;
        boolean hasCurves = false;
        for (int i = 0; i < drawing.paths.size(); i++) {
            CadImportDrawing.Path path = drawing.paths.get(i);
            cancelled();
            if (layers != null && !layers.contains(path.layer)) continue;
            if (recognizedSymbols.contains(i)) continue;
            // The polygon gets each edge's start vertex plus the interior chord points of any arc
            // edge. The arc's end point comes from the next edge's start.
            List<CadImportDrawing.Point> polygon = new ArrayList<CadImportDrawing.Point>();
            for (int edge = 0; edge < path.edgeCount(); edge++) {
                polygon.add(path.points.get(edge));
                points++;

                CadImportDrawing.Arc arc = path.arc(edge);
                if (arc != null) {
                    hasCurves = true;
                    double unitRadius = arc.radius * scale;

                    if (!Double.isFinite(unitRadius)) {
                        throw new IOException("CAD curve scale overflow");
                    }
                    // Largest chord angle keeping the deviation from the arc under CHORD_ERROR_CM
                    double maximumAngle = unitRadius <= CHORD_ERROR_CM
                            ? Math.PI
                            : 2D * Math.acos(Math.max(-1D,
                            1D - CHORD_ERROR_CM / unitRadius));

                    // A radius so large that 1 - error/radius rounds to 1 gives acos(1) = 0, which
                    // would need unbounded segments.
                    if (!(maximumAngle > 0D)) {
                        throw new IOException("CAD curve exceeds reference precision/resource limits");
                    }
                    // Each chord spans at most a quarter turn, so a full circle uses at least 4. A
                    // quarter arc of radius 100 needs ceil(1.5708 / 0.02828) = 56 segments.
                    double segmentsRequested = Math.ceil(Math.abs(arc.sweep)
                            / Math.min(Math.PI / 2D, maximumAngle));

                    // Checked before generating the chord points, so a huge segment count is
                    // rejected without allocating them.
                    if (segmentsRequested > MAX_POINTS - points) {
                        throw new IOException("CAD reference exceeds 200000 points; select fewer layers");
                    }
                    // A zero sweep gives 0 requested segments; the floor of 1 adds no interior
                    // points.
                    int segments = Math.max(1, (int) segmentsRequested);

                    // Only interior points are added, at fractions 1/segments through
                    // (segments-1)/segments of the arc, e.g. 55 points for 56 segments.
                    for (int segment = 1; segment < segments; segment++) {
                        polygon.add(arc.point(segment / (double) segments));
                        points++;
                    }
                }

                if (points > MAX_POINTS) {
                    throw new IOException("CAD reference exceeds 200000 points; select fewer layers");
                }
            }

            // Open paths get their last vertex appended so the polyline reaches the end of the
            // drawn path.
            if (!path.closed && !path.points.isEmpty()) {
                polygon.add(path.points.get(path.points.size() - 1));
                points++;
            }

            if (points > MAX_POINTS) {
                throw new IOException("CAD reference exceeds 200000 points; select fewer layers");
            }
            // Single-point paths are dropped with a diagnostic instead of becoming degenerate
            // polylines.
            if (polygon.size() < 2) {
                diagnostics.add("Path with fewer than two vertices omitted on "
                        + path.layer);
                continue;
            }
            float[][] coordinates = new float[polygon.size()][2];
            for (int j = 0; j < polygon.size(); j++) {
                // Drawing-to-home transform: x·scale + dx, and y negated first when yDown. For
                // example y = 5, scale 2, dy 10 with yDown gives -10 + 10 = 0.
                coordinates[j][0] = value(polygon.get(j).x * scale + dx);
                coordinates[j][1] = value((yDown ? -polygon.get(j).y : polygon.get(j).y) * scale + dy);
            }
            Polyline object = new Polyline(coordinates);
            object.setClosedPath(path.closed);
            object.setThickness(mode == Mode.EDITABLE ? .5f : .25f);
            object.setColor(mode == Mode.EDITABLE ? 0x202020 : 0x808080);
            // Every mode except EDITABLE marks the polyline as reference.
            provenance(object, drawing, path.layer, mode != Mode.EDITABLE);
            CadPathMetadata.attach(object, path, scale, dx, dy, yDown);
            // Only symbol paths left as drawing reach here, because converted ones were skipped
            // above. They carry the candidate, its status, their role and reasons, plus the
            // opening id when the candidate's own path was converted.
            CadDoorRecognition.Candidate door = leafBySymbol.get(i);
            if (door != null) {
                object.setProperty("zavia.cad.door.candidate",
                        door.sourceId + ":" + door.edgeIndex);
                object.setProperty("zavia.cad.door.status",
                        door.supported ? "gap-supported" : "swing-leaf-recognized");
                object.setProperty("zavia.cad.door.role",
                        door.swingPaths.contains(i) ? "swing" : "leaf-outline");
                object.setProperty("zavia.cad.door.reason",
                        String.join("; ", door.reasons));
                if (openingsByPath.containsKey(door.pathIndex)) {
                    object.setProperty("zavia.cad.door.openingId", openingsByPath.get(door.pathIndex).getId());
                }
            }
            result.add(object);
            limitObjects(result);
        }
        for (CadHatch source : drawing.hatches) {
            cancelled();
            if (layers != null && !layers.contains(source.layer)) continue;
            // Hatches get the same transform as path points: scale on x, signed scale on y, then
            // the dx and dy offset.
            CadHatch hatch = source.transform(new AffineTransform(scale, 0D, 0D, yDown ? -scale : scale, dx, dy), source.layer);
            CadWallCoverage.Role role = coverage == null ? CadWallCoverage.Role.KEEP : coverage.classify(hatch);
            // A wall fill that actually lies on walls is recorded on every covered wall as a
            // source. Its encoded data and target list are stored once, on the first covered wall.
            // A fill with no walls under it falls through and is kept as outlines.
            if (role == CadWallCoverage.Role.WALL_FILL) {
                List<Wall> covered = coverage.wallsUnder(hatch);
                if (!covered.isEmpty()) {
                    String sourceId = hatch.layer + ":" + (hatch.sourceId == null ? "" : hatch.sourceId);
                    for (Wall wall : covered) {
                        String sources = wall.getProperty(WALL_HATCH_SOURCES);
                        wall.setProperty(WALL_HATCH_SOURCES, sources == null ? sourceId : sources + ";" + sourceId);
                    }
                    Wall wall = covered.get(0);
                    int index = 0;
                    while (wall.getProperty(WALL_HATCH_DATA + index) != null) index++;
                    wall.setProperty(WALL_HATCH_DATA + index, hatch.encode());

                    StringBuilder targets = new StringBuilder();
                    for (Wall target : covered) {
                        if (targets.length() > 0) targets.append(';');
                        // Each target is stored as "id=fingerprint", e.g. "w1=…;w2=…", so the
                        // walls can later be checked against their state at import.
                        targets.append(target.getId()).append('=')
                                .append(CadSegmentConsolidation.wallFingerprint(target));
                    }
                    wall.setProperty(WALL_HATCH_DATA + index + WALL_HATCH_WALLS,
                            targets.toString());
                    guardedFills++;
                    continue;
                }
            }
            // Area hatches bounded by wall faces are dropped unless the caller keeps them. Their
            // count, summed area and layers feed one diagnostic, where the area is divided by
            // 10,000 to show m².
            if (role == CadWallCoverage.Role.WALL_BOUNDED_AREA && !keepWallAreas) {
                fillAreas++;
                fillArea += CadWallCoverage.area(hatch.shape());
                fillLayers.add(hatch.layer);
                continue;
            }
            // Kept hatches charge their edge count to the same point budget as paths.
            points += hatch.edgeCount();
            if (points > MAX_POINTS) throw new IOException("CAD hatch exceeds native point budget");
            // One hatch may produce several outline polylines, and each is marked as reference
            // regardless of mode.
            for (Polyline object : CadHatchMetadata.prepare(hatch)) {
                provenance(object, drawing, source.layer, true);
                result.add(object);
                limitObjects(result);
            }
        }
        if (!drawing.hatches.isEmpty()) {
            diagnostics.add("HATCH uses grouped editable outlines with guarded fill/pattern metadata; editing/partial group invalidates original fill; no wall semantics");
        }
        for (CadImportDrawing.Text source : drawing.texts) {
            cancelled();
            if (layers != null && !layers.contains(source.layer)) continue;
            Label label = new Label(source.value, value(source.position.x * scale + dx),
                    value((yDown ? -source.position.y : source.position.y) * scale + dy));
            // Example: a CAD height of 2.5 at scale 10 gives 25 / .729 ≈ 34.29.
            float labelHeight = value(source.height * scale / CAD_TEXT_CAP_RATIO);

            // Rejects zero, negative and NaN heights; value already rejects infinite ones.
            if (!(labelHeight > 0F)) {
                throw new IOException("CAD text size outside native range");
            }
            label.setStyle(new TextStyle(labelHeight));
            label.setProperty(TEXT_HEIGHT, (source.height * scale) + "," + labelHeight);
            // Mirroring the Y axis reverses the rotation sense, so the angle is negated together
            // with y.
            label.setAngle(value(yDown ? -source.rotation : source.rotation));
            provenance(label, drawing, source.layer, mode != Mode.EDITABLE);
            result.add(label);
            limitObjects(result);
        }
        if (!drawing.texts.isEmpty()) {
            diagnostics.add("CAD text uses native font metrics; original CAD "
                    + "fonts/alignment are not reproduced exactly");
        }
        for (CadImportDrawing.Dimension source : drawing.dimensions) {
            cancelled();
            if (layers != null && !layers.contains(source.layer)) continue;
            double unitX = Math.cos(source.rotation);
            double unitY = Math.sin(source.rotation);
            // Length of the start-to-end vector projected on the rotation direction. A rotation of
            // 0 with start (0,0) and end (3,4) gives 3, so the native line runs from (0,0) to
            // (3,0).
            double projected = (source.end.x - source.start.x) * unitX
                    + (source.end.y - source.start.y) * unitY;

            // Skipping near-zero projections also keeps the offset below from dividing by a zero
            // length.
            if (Math.abs(projected) * scale < 1e-7D) {
                diagnostics.add("Zero projected dimension omitted on "
                        + source.layer);
                continue;
            }
            double sourceStartX = source.start.x * scale + dx;
            double sourceStartY = (yDown ? -source.start.y : source.start.y)
                    * scale + dy;
            // The end is rebuilt from the start plus the projection, so the native line stays
            // parallel to the CAD rotation even for linear dimensions.
            double sourceEndX = (source.start.x + unitX * projected)
                    * scale + dx;
            double sourceEndY = (yDown
                    ? -(source.start.y + unitY * projected)
                    : source.start.y + unitY * projected) * scale + dy;
            double definitionX = source.definition.x * scale + dx;
            double definitionY = (yDown ? -source.definition.y : source.definition.y)
                    * scale + dy;
            // Signed perpendicular distance of the definition point from the native line: the
            // cross product divided by the line length. For start (0,0), end (100,0) and
            // definition (50,20), it is 2000 / 100 = 20; the sign gives the side.
            double offset = ((sourceEndX - sourceStartX)
                    * (definitionY - sourceStartY)
                    - (sourceEndY - sourceStartY)
                    * (definitionX - sourceStartX))
                    / Math.hypot(sourceEndX - sourceStartX, sourceEndY - sourceStartY);
            DimensionLine dimension = new DimensionLine(value(sourceStartX),
                    value(sourceStartY), value(sourceEndX), value(sourceEndY),
                    value(offset));

            // Dimensions without a positive text height keep the default native length style.
            if (source.textHeight > 0D) {
                float textHeight = value(source.textHeight * scale
                        / CAD_TEXT_CAP_RATIO);
                dimension.setLengthStyle(new TextStyle(textHeight));
                dimension.setProperty(TEXT_HEIGHT,
                        (source.textHeight * scale) + "," + textHeight);
            }
            provenance(dimension, drawing, source.layer, mode != Mode.EDITABLE);
            // Stores the float values actually used, so they can be compared against later edits.
            dimension.setProperty("zavia.cad.dimension.native",
                    dimension.getXStart() + "," + dimension.getYStart() + ","
                    + dimension.getXEnd() + "," + dimension.getYEnd() + ","
                    + dimension.getOffset());
            // Keeps the unprojected CAD end, the definition point, the text position and the
            // rotation, all transformed to home coordinates and unrounded.
            dimension.setProperty("zavia.cad.dimension.source",
                    sourceStartX + "," + sourceStartY + ","
                    + (source.end.x * scale + dx) + ","
                    + ((yDown ? -source.end.y : source.end.y) * scale + dy) + ","
                    + definitionX + "," + definitionY + ","
                    + (source.textPosition.x * scale + dx) + ","
                    + ((yDown ? -source.textPosition.y : source.textPosition.y)
                    * scale + dy) + ","
                    + (yDown ? -source.rotation : source.rotation));
            dimension.setProperty("zavia.cad.dimension.type",
                    source.aligned ? "aligned" : "linear");
            dimension.setProperty("zavia.cad.dimension.userText",
                    source.userText);

            if (source.format != null) {
                // The format is rescaled by 100 / scale, e.g. 100 at scale 1.
                dimension.setProperty("zavia.cad.dimension.format",
                        source.format.scaleFactor(100D / scale).encode());
            }
            dimension.setProperty("zavia.cad.dimension.measurement",
                    Double.toString(source.measurement * scale));
            result.add(dimension);
            limitObjects(result);
        }
        if (!drawing.dimensions.isEmpty()) {
            diagnostics.add("CAD dimensions are editable native measures; "
                    + "original extension points/text retained in metadata; "
                    + "native presentation regenerated");
        }
        if (hasCurves) {
            diagnostics.add("Circular reference paths use chords with deviation <= 0.01 cm before native float rounding; unchanged paths retain original XY/bulges for export; edits invalidate source geometry; recognized walls remain circular");
        }

        // In WALLS mode, walls follow all drawing objects in the result; wallResult is non-null
        // here.
        if (mode == Mode.WALLS) {
            for (Selectable wallObject : wallResult.walls) {
                result.add(wallObject);
                limitObjects(result);
            }

            diagnostics.addAll(wallResult.diagnostics);

            if (guardedFills > 0) {
                diagnostics.add("Paredes: " + guardedFills
                        + " preenchimentos CAD contidos nas paredes nativas não foram repetidos como contornos; camada, origem e dados do preenchimento ficam nas propriedades da parede e a exportação CAD os devolve como HATCH enquanto essas paredes não forem editadas.");
            }
            if (fillAreas > 0) {
                diagnostics.add(String.format(Locale.ROOT, keepWallAreas
                        ? "Áreas: %d preenchimentos de área delimitados pelas paredes (%.2f m²; %s) mantidos como referência por escolha na prévia."
                        : "Áreas: %d preenchimentos de área cujo contorno acompanha as faces das paredes (%.2f m²; %s), como área de apartamento, não foram importados; marque a opção da prévia para mantê-los como referência.",
                        fillAreas, fillArea / 10_000D, String.join(", ", fillLayers)));
            }
            diagnostics.add("Demais contornos CAD mantidos como referência "
                    + "editável; traços sobre as faces das paredes nativas são "
                    + "desenhados pela parede, com origem registrada nela.");
        }
        // Openings come last, after the walls, in candidate order.
        for (HomeDoorOrWindow opening : openingsByPath.values()) {
            result.add(opening);
            limitObjects(result);
        }
        if (!doors.isEmpty()) {
            diagnostics.add("Portas: " + doors.size() + " candidatos de arco/folha; origem e ambiguidade nos metadados. Casos sem vão comprovado permanecem referência; correr/folhas múltiplas não são convertidas por este perfil.");
        }
        if (!openingsByPath.isEmpty()) {
            diagnostics.add("Composição explícita: portas nativas de abrir com folha e arco próprios; símbolo CAD original substituído, sem folha/arco duplicados. Altura " + openingHeight + " cm e aparência da moldura são escolhas do produto, não dados CAD; elevação no piso do pavimento.");
        }

        // Both consolidations get the fully assembled list and the diagnostics, so they must run
        // after every object has been added.
        CadBoundaryConsolidation.consolidate(result, diagnostics);
        CadSegmentConsolidation.consolidate(result, diagnostics);

        // Walls are taken after consolidation so that binding checks openings against the final
        // walls.
        List<Wall> wallList = Home.getWallsSubList(result);

        for (HomeDoorOrWindow opening : openingsByPath.values()) {
            // An opening is bound to a wall only when OpeningWallSupport confirms a supporting
            // wall in the list.
            opening.setBoundToWall(OpeningWallSupport.isSupported(opening, wallList));
        }
        return new Result(result, diagnostics);
    }


    /**
     * Writes the layer, the encoded layer style when the drawing has one, the source format and
     * version, and the reference flag.
     */
    private static void provenance(HomeObject object, CadImportDrawing drawing,
                                   String layer, boolean reference) {
        object.setProperty("zavia.cad.layer", layer);
        if (drawing.layerStyles.containsKey(layer)) {
            object.setProperty("zavia.cad.layer.style",
                    drawing.layerStyles.get(layer).encode());
        }
        object.setProperty("zavia.cad.sourceFormat", drawing.sourceFormat);
        object.setProperty("zavia.cad.sourceVersion", drawing.sourceVersion);
        object.setProperty("zavia.cad.reference", Boolean.toString(reference));
    }

    /**
     * Only reads the interrupt flag and does not clear it, so callers further up still see the
     * cancellation.
     */
    private static void cancelled() throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new IOException("CAD import cancelled");
    }

    private static void limitObjects(List<Selectable> items) throws IOException {
        if (items.size() > MAX_OBJECTS) {
            throw new IOException("CAD import exceeds 10000 native objects; select fewer layers");
        }
    }
    /**
     * Rejects doubles that are infinite or NaN, or that overflow float, e.g. 1e39 becomes float
     * infinity.
     */
    private static float value(double value) throws IOException {
        if (!Double.isFinite(value) || !Float.isFinite((float) value)) {
            throw new IOException("CAD coordinate exceeds native range");
        }
        return (float) value;
    }
    /**
     * Holds the objects and diagnostics as unmodifiable views over the lists built by prepare.
     */
    public static final class Result {
        public final List<Selectable> items; public final List<String> diagnostics;
        private Result(List<Selectable> items, List<String> diagnostics) {
            this.items = Collections.unmodifiableList(items);
            this.diagnostics = Collections.unmodifiableList(diagnostics);
        }
    }
}

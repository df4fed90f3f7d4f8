/*
 * Collects the triangles of a Java 3D scene graph, transformed into the root's frame and grouped
 * by the home object that owns each subtree, and uses them to answer a pixel pick and to outline
 * chosen objects on a rendered image. capture must run before inspect: it walks the graph and
 * fills the face, owner and omission lists plus the skip counters. inspect reads those lists. It
 * casts a ray from the canvas eye through the pick pixel against every face, and projects
 * highlighted faces to draw their edges. Both results go, with diagnostics, into the map returned
 * by metadata. Exceeding node, triangle, object or edge limits throws instead of keeping a partial
 * capture.
 */
package com.ralranor.sweethome3d.j3d;

import com.ralranor.sweethome3d.model.HomeObject;
import com.sun.j3d.utils.geometry.GeometryInfo;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.media.j3d.Appearance;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedLineArray;
import javax.media.j3d.IndexedLineStripArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.IndexedTriangleFanArray;
import javax.media.j3d.IndexedTriangleStripArray;
import javax.media.j3d.LineArray;
import javax.media.j3d.LineStripArray;
import javax.media.j3d.Link;
import javax.media.j3d.Node;
import javax.media.j3d.PointArray;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.TriangleFanArray;
import javax.media.j3d.TriangleStripArray;
import javax.media.j3d.View;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector4d;

/**
 * Derives optional 3-D pick/highlight metadata from the same physical scene that was offscreen rendered.
 */
public final class NativeCaptureInspection {
    /**
     * Caps stored faces; times three (600,000) it also caps the vertex and index counts of any
     * single geometry.
     */
    private static final int MAX_TRIANGLES = 200_000;
    /**
     * Counted over every visit, so a node reached again through another path counts again.
     */
    private static final int MAX_NODES = 200_000;
    /**
     * Three edges per highlighted face, so at most 20,000 highlighted triangles.
     */
    private static final int MAX_EDGES = 60_000;
    /**
     * Pick pixel; both coordinates are null when no pick is requested.
     */
    private final Double pixelX;
    private final Double pixelY;
    private final Set<String> highlights;
    /**
     * Nondegenerate triangles in traversal order; inspect tests and draws every one of them.
     */
    private final List<Face> faces = new ArrayList<>();
    /**
     * Placed into the metadata by reference, so rows added after inspect still appear there.
     */
    private final List<Object> omissions = new ArrayList<>();
    /**
     * Owner ID to object, used to reject ambiguous IDs and to report each hit's class name.
     */
    private final Map<String, HomeObject> owners = new HashMap<>();
    /**
     * Insertion-ordered so metadata keys keep the order in which they are written.
     */
    private final Map<String, Object> result = new LinkedHashMap<>();
    private int nodes;
    /**
     * These four counters and degenerate record what capture skipped; inspect reports them but
     * never uses them to decide anything.
     */
    private int unowned;
    private int hidden;
    private int nonSurface;
    private int degenerate;

    /**
     * Both coordinates must be null or both finite; highlight IDs are copied into a set, so
     * repeats count once, and more than 100 distinct IDs are rejected.
     */
    public NativeCaptureInspection(Double pixelX, Double pixelY, Collection<String> highlights) {
        if ((pixelX == null) != (pixelY == null) || (pixelX != null && (!Double.isFinite(pixelX) || !Double.isFinite(pixelY)))) {
            throw new IllegalArgumentException("Finite capture pixel pair required");
        }
        this.pixelX = pixelX;
        this.pixelY = pixelY;
        this.highlights = new HashSet<String>(highlights);
        if (this.highlights.size() > 100) {
            throw new IllegalArgumentException("At most 100 highlight IDs");
        }
    }

    /**
     * Builds an ordered map from alternating key and value arguments; keys must be strings, and an
     * odd argument count throws when the last value is read.
     */
    private static Map<String, Object> row(Object... pairs) {
        Map<String, Object> value = new LinkedHashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            value.put((String)pairs[i], pairs[i + 1]);
        }
        return value;
    }

    /** Collects the owned triangle surfaces of the scene graph under the given root; throws on unsupported geometry or limits. */
    public void capture(Node root) {
        // Starts at the identity transform with no owner; the identity-based set compares node
        // instances, not equals, when detecting cycles.
        walk(root, new Transform3D(), null, "scene", Collections.newSetFromMap(new IdentityHashMap<Node, Boolean>()), 0);
        if (faces.isEmpty()) {
            // An empty capture is not an error; it only leaves this row.
            omissions.add(row("reason", "no_supported_owned_triangle_surfaces"));
        }
        // Each highlighted face adds three edges; for example, 20,001 such faces give 60,003 edges
        // and throw before anything is drawn.
        int edgeWork = 0;
        Set<String> drawable = new HashSet<String>();
        for (Face face : faces) {
            if (highlights.contains(face.id)) {
                edgeWork += 3;
                drawable.add(face.id);
            }
        }
        if (edgeWork > MAX_EDGES) {
            throw new IllegalArgumentException("Temporary highlight exceeds " + MAX_EDGES + " triangle edges; narrow IDs");
        }
        // An ID with no captured face is reported here; having a face does not prove it will be
        // visible in the image.
        for (String id : highlights) {
            if (!drawable.contains(id)) {
                omissions.add(row("id", id, "reason", "highlight_has_no_supported_visible_surface"));
            }
        }
    }

    /**
     * Depth-first walk carrying the product of ancestor transforms, the nearest owning object, and
     * a path of child indexes such as "scene/0/2/link".
     */
    private void walk(Node node, Transform3D parent, HomeObject owner, String path,
                      Set<Node> active, int depth) {
        // active holds only the nodes on the current path, since finally removes each one, so a
        // cycle is rejected but a node reached along two separate paths is walked twice.
        if (depth > 128 || ++nodes > MAX_NODES || !active.add(node)) {
            throw new IllegalArgumentException("Capture geometry depth/node/cycle limit; no partial capture");
        }
        try {
            // An Object3DBranch carrying a HomeObject becomes the owner of its subtree and
            // replaces any outer owner.
            if (node instanceof Object3DBranch && node.getUserData() instanceof HomeObject) {
                owner = (HomeObject)node.getUserData();
                // The same instance seen again is accepted; a different object under an already
                // used ID throws.
                HomeObject existing = owners.put(owner.getId(), owner);
                if (existing != null && existing != owner) {
                    throw new IllegalArgumentException("Ambiguous capture object ID");
                }
                if (owners.size() > 10_000) {
                    throw new IllegalArgumentException("Capture inspection object limit");
                }
            }
            // Nodes that isDisplayPlaceholder reports are skipped with their whole subtree and
            // logged with the owner ID, or null when there is none.
            if (HomePieceOfFurniture3D.isDisplayPlaceholder(node)) {
                omissions.add(row("id", owner == null ? null : owner.getId(), "reason", "display_fallback_box_not_identified"));
                return;
            }
            // Copied so siblings do not inherit this node's local transform; mul puts local on the
            // right, so child points get local first, then the ancestors'.
            Transform3D transform = new Transform3D(parent);
            if (node instanceof TransformGroup) {
                Transform3D local = new Transform3D();
                ((TransformGroup)node).getTransform(local);
                transform.mul(local);
            }
            if (node instanceof Link) {
                walk(((Link)node).getSharedGroup(), transform, owner, path + "/link",
                    active, depth + 1);
            } else if (node instanceof Group) {
                Group group = (Group)node;
                // Plain groups act as CHILD_ALL; a Switch walks one index or its mask, and
                // CHILD_NONE matches no index, so no child is walked.
                int selectedChild = node instanceof Switch ? ((Switch)node).getWhichChild() : Switch.CHILD_ALL;
                BitSet mask = node instanceof Switch && selectedChild == Switch.CHILD_MASK ? ((Switch)node).getChildMask() : null;
                for (int i = 0; i < group.numChildren(); i++) {
                    if (selectedChild == Switch.CHILD_ALL || selectedChild == Switch.CHILD_MASK && mask.get(i) || selectedChild == i) {
                        walk(group.getChild(i), transform, owner, path + "/" + i,
                            active, depth + 1);
                    }
                }
            } else if (node instanceof Shape3D) {
                // Shapes outside any owned subtree are only counted.
                if (owner == null) {
                    unowned++;
                    return;
                }
                Shape3D shape = (Shape3D)node;
                Appearance appearance = shape.getAppearance();
                RenderingAttributes rendering = appearance == null ? null : appearance.getRenderingAttributes();
                // A missing appearance or missing attributes counts as visible, and as filled at
                // the next check.
                if (rendering != null && !rendering.getVisible()) {
                    hidden++;
                    return;
                }
                PolygonAttributes polygons = appearance == null ? null : appearance.getPolygonAttributes();
                if (polygons != null && polygons.getPolygonMode() != PolygonAttributes.POLYGON_FILL) {
                    nonSurface++;
                    return;
                }
                // Each geometry of the shape is stored with its own index so faces can be traced
                // back to it.
                for (int i = 0; i < shape.numGeometries(); i++) {
                    append(shape.getGeometry(i), transform, owner.getId(), path, i);
                }
            }
        } finally {
            active.remove(node);
        }
    }

    /**
     * Expands one geometry into triangles transformed by the accumulated matrix and appends the
     * nondegenerate ones to faces.
     */
    private void append(Geometry geometry, Transform3D transform, String id, String path, int geometryIndex) {
        // Null, line and point geometry only raise the non-surface count; any other type outside
        // the triangle and quad family throws below.
        if (geometry == null || geometry instanceof LineArray || geometry instanceof LineStripArray
            || geometry instanceof IndexedLineArray || geometry instanceof IndexedLineStripArray
            || geometry instanceof PointArray) {
            nonSurface++;
            return;
        }
        if (!(geometry instanceof TriangleArray || geometry instanceof TriangleStripArray
            || geometry instanceof TriangleFanArray || geometry instanceof QuadArray
            || geometry instanceof IndexedTriangleArray || geometry instanceof IndexedTriangleStripArray
            || geometry instanceof IndexedTriangleFanArray || geometry instanceof IndexedQuadArray)) {
            throw new IllegalArgumentException("Unsupported capture geometry primitive; no envelope fallback");
        }
        GeometryArray source = (GeometryArray)geometry;
        // Checked before conversion, so oversized arrays are rejected without expanding them.
        if (source.getVertexCount() > MAX_TRIANGLES * 3
            || source instanceof IndexedGeometryArray && ((IndexedGeometryArray)source).getIndexCount() > MAX_TRIANGLES * 3) {
            throw new IllegalArgumentException("Capture geometry index/vertex limit");
        }
        // GeometryInfo turns strips, fans and quads into indexed triangles, and unindexify expands
        // them so each three consecutive coordinates form one triangle.
        GeometryInfo info = new GeometryInfo(source);
        info.convertToIndexedTriangles();
        info.unindexify();
        Point3f[] source3f = info.getCoordinates();
        if (source3f == null || source3f.length % 3 != 0) {
            throw new IllegalArgumentException("Invalid capture triangle coordinates");
        }
        for (int i = 0; i < source3f.length; i += 3) {
            Point3d[] triangle = new Point3d[3];
            for (int j = 0; j < 3; j++) {
                triangle[j] = new Point3d(source3f[i + j]);
                transform.transform(triangle[j]);
                // The sum is non-finite if any component is NaN or infinite.
                if (!Double.isFinite(triangle[j].x + triangle[j].y + triangle[j].z)) {
                    throw new IllegalArgumentException("Nonfinite capture geometry");
                }
            }
            Vector3d a = new Vector3d();
            Vector3d b = new Vector3d();
            Vector3d cross = new Vector3d();
            a.sub(triangle[1], triangle[0]);
            b.sub(triangle[2], triangle[0]);
            cross.cross(a, b);
            // The cross product's length is twice the triangle's area, so this drops triangles
            // with area under 5E-11; they neither become faces nor count toward MAX_TRIANGLES.
            if (cross.lengthSquared() < 1E-20) {
                degenerate++;
            } else if (faces.size() >= MAX_TRIANGLES) {
                throw new IllegalArgumentException("Capture exceeds " + MAX_TRIANGLES + " native triangles; no partial capture");
            } else {
                // i / 3 indexes the expanded triangle list, so it still counts the degenerate
                // triangles that were skipped.
                faces.add(new Face(id, path, geometryIndex, i / 3, triangle));
            }
        }
    }

    /**
     * Lists the coordinates as x, z, y, swapping the second and third components.
     */
    private static List<Double> point(Point3d point) {
        return Arrays.asList(point.x, point.z, point.y);
    }

    /** Two-sided ray-triangle intersection returning the distance along the ray, or -1 when missed. */
    private static double intersect(Point3d origin, Vector3d direction, Face face) {
        // Solves for barycentric u and v and the distance along the ray; the determinant's sign is
        // never tested, so both sides of a face are hit.
        Vector3d edge1 = new Vector3d();
        Vector3d edge2 = new Vector3d();
        Vector3d p = new Vector3d();
        Vector3d t = new Vector3d();
        Vector3d q = new Vector3d();
        edge1.sub(face.points[1], face.points[0]);
        edge2.sub(face.points[2], face.points[0]);
        p.cross(direction, edge2);
        double determinant = edge1.dot(p);
        // A near-zero determinant means the ray runs parallel to the triangle's plane.
        if (Math.abs(determinant) < 1E-12) {
            return -1;
        }
        t.sub(origin, face.points[0]);
        double u = t.dot(p) / determinant;
        if (u < 0 || u > 1) {
            return -1;
        }
        q.cross(t, edge1);
        double v = direction.dot(q) / determinant;
        if (v < 0 || u + v > 1) {
            return -1;
        }
        double distance = edge2.dot(q) / determinant;
        // The distance is measured in lengths of direction; hits behind the origin are reported as
        // misses.
        return distance >= 0 ? distance : -1;
    }

    /**
     * Projects to homogeneous clip space; a point is clipped when w is not positive (NaN included)
     * or z lies outside [-w, w]. x and y are not tested, so points beside the view still pass.
     */
    private static boolean clipped(Point3d point, Transform3D projection) {
        Vector4d clip = new Vector4d(point.x, point.y, point.z, 1);
        projection.transform(clip);
        return !(clip.w > 0) || clip.z < -clip.w || clip.z > clip.w;
    }

    /** Adds pick/highlight metadata and draws overlay edges on the given image. */
    public void inspect(Canvas3D canvas, BufferedImage image) {
        Transform3D projection = new Transform3D();
        Transform3D rightProjection = new Transform3D();
        Transform3D imagePlate = new Transform3D();
        // Only the left-eye projection is used; the right one is discarded.
        canvas.getVworldProjection(projection, rightProjection);
        canvas.getVworldToImagePlate(imagePlate);
        double[] projectionMatrix = new double[16];
        // Transform3D writes its 16 values in row-major order.
        projection.get(projectionMatrix);
        List<Object> matrix = new ArrayList<Object>();
        for (double value : projectionMatrix) {
            matrix.add(value);
        }
        result.putAll(row(
            "representation", "same_rendered_native_scene_triangles",
            "worldToClip", matrix,
            "projectionPolicy", "actual offscreen Canvas3D; no reconstructed field-of-view",
            "triangleCount", faces.size(),
            "omissions", omissions,
            "unownedShapesOmitted", unowned,
            "hiddenShapesOmitted", hidden,
            "nonSurfaceShapesOmitted", nonSurface,
            "degenerateTrianglesOmitted", degenerate,
            "limits", row("triangles", MAX_TRIANGLES, "nodes", MAX_NODES, "highlightEdges", MAX_EDGES),
            "occlusionComplete", false,
            "limitations", Arrays.asList(
                "Two-sided geometric intersections, not final pixel ownership: transparency, culling, alpha textures and antialiasing may differ",
                "Unowned scenery/ground, missing-model display boxes, lines and points are not identified",
                "Face paths and triangle indices belong only to this image snapshot; no semantic face classification or persistent binding")));

        if (pixelX != null) {
            // Fractional coordinates are allowed but must lie inside the image bounds.
            if (pixelX < 0 || pixelY < 0 || pixelX >= image.getWidth() || pixelY >= image.getHeight()) {
                throw new IllegalArgumentException("Pick outside captured image");
            }
            Point3d eye = new Point3d();
            Point3d click = new Point3d();
            canvas.getCenterEyeInImagePlate(eye);
            canvas.getPixelLocationInImagePlate(new Point2d(pixelX, pixelY), click);
            int policy = canvas.getView().getProjectionPolicy();
            // Without perspective, the eye is moved onto the click's x and y, so every ray runs
            // straight into the image plate.
            if (policy != View.PERSPECTIVE_PROJECTION) {
                eye.x = click.x;
                eye.y = click.y;
            }
            Transform3D plateToWorld = new Transform3D();
            canvas.getImagePlateToVworld(plateToWorld);
            // Both points move into virtual-world space; normalizing the direction makes hit
            // distances world distances.
            plateToWorld.transform(eye);
            plateToWorld.transform(click);
            Vector3d direction = new Vector3d();
            direction.sub(click, eye);
            direction.normalize();
            final Map<String, Double> nearest = new HashMap<String, Double>();
            Map<String, Face> nearestFace = new HashMap<String, Face>();
            // Keeps only the nearest hit per owner ID, along with the face that produced it.
            for (Face face : faces) {
                double hit = intersect(eye, direction, face);
                if (hit < 0) {
                    continue;
                }
                Point3d hitPoint = new Point3d(direction);
                hitPoint.scale(hit);
                hitPoint.add(eye);
                // Hits behind the eye or outside the near and far range are ignored.
                if (clipped(hitPoint, projection)) {
                    continue;
                }
                Double current = nearest.get(face.id);
                if (current == null || hit < current) {
                    nearest.put(face.id, hit);
                    nearestFace.put(face.id, face);
                }
            }
            List<String> orderedIds = new ArrayList<String>(nearestFace.keySet());
            // Sorted by distance, with equal distances ordered by ID, so the order does not depend
            // on map iteration.
            Collections.sort(orderedIds, new Comparator<String>() {
                @Override
                public int compare(String first, String second) {
                    int result = Double.compare(nearest.get(first), nearest.get(second));
                    return result == 0 ? first.compareTo(second) : result;
                }
            });
            List<Object> candidates = new ArrayList<Object>();
            // front is the nearest hit over all objects, or 0 when there are none.
            double front = orderedIds.isEmpty() ? 0 : nearest.get(orderedIds.get(0));
            for (String id : orderedIds) {
                // At most 100 hit rows are written; the rest are only counted as omitted.
                if (candidates.size() >= 100) {
                    break;
                }
                Face face = nearestFace.get(id);
                double distance = nearest.get(id);
                Point3d hitPoint = new Point3d(direction);
                hitPoint.scale(distance);
                hitPoint.add(eye);
                // The tie margin is max(1E-3, front * 1E-6); with front at 250 the margin is
                // 0.001, so a hit at 250.0005 is tied and one at 250.01 is behind.
                candidates.add(row(
                    "id", id,
                    "nativeClass", owners.get(id).getClass().getSimpleName(),
                    "distanceCm", distance,
                    "pointXYZ", point(hitPoint),
                    "face", row("scenePath", face.path, "geometryIndex", face.geometry,
                        "triangleIndex", face.triangle, "persistence", "this image snapshot only"),
                    "occlusion", distance <= front + Math.max(1E-3, front * 1E-6)
                        ? "nearest_or_tied_geometric_candidate" : "behind_nearer_geometric_candidate"));
            }
            result.put("pick", row("pixelX", pixelX, "pixelY", pixelY, "originXYZ", point(eye),
                "directionXYZ", Arrays.asList(direction.x, direction.z, direction.y),
                "hits", candidates, "candidateCount", orderedIds.size(),
                "omittedCandidateCount", Math.max(0, orderedIds.size() - candidates.size()),
                "marginPixels", 0,
                "selectionPolicy", "All identified objects along exact ray, nearest surface per object; no automatic selection"));
        }

        // Highlighted faces are outlined whether or not other geometry covers them.
        if (!highlights.isEmpty()) {
            Point3d eye = new Point3d();
            canvas.getCenterEyeInImagePlate(eye);
            Graphics2D graphics = image.createGraphics();
            Set<String> drawn = new TreeSet<String>();
            try {
                graphics.setColor(new Color(220, 20, 100));
                graphics.setStroke(new BasicStroke(2));
                for (Face face : faces) {
                    if (!highlights.contains(face.id)) {
                        continue;
                    }
                    Point2d[] polygon = new Point2d[3];
                    for (int i = 0; i < 3; i++) {
                        // A vertex outside the near and far range leaves its slot null, which
                        // removes both edges that touch it.
                        if (clipped(face.points[i], projection)) {
                            continue;
                        }
                        Point3d plate = new Point3d(face.points[i]);
                        imagePlate.transform(plate);
                        // The point is projected from the eye onto the plate plane z = 0 by
                        // scaling its offset by eye.z / depth; for example, with eye.z 0.5 and
                        // plate.z -0.5 the depth is 1, so x and y move halfway toward the eye.
                        if (canvas.getView().getProjectionPolicy() == View.PERSPECTIVE_PROJECTION) {
                            // Project the point from the eye onto the image plate
                            double depth = eye.z - plate.z;
                            // Vertices level with or in front of the eye cannot be projected and
                            // are skipped.
                            if (!(depth > 0)) {
                                continue;
                            }
                            plate.x = eye.x + (plate.x - eye.x) * eye.z / depth;
                            plate.y = eye.y + (plate.y - eye.y) * eye.z / depth;
                            plate.z = 0;
                        }
                        polygon[i] = new Point2d();
                        canvas.getPixelLocationFromImagePlate(plate, polygon[i]);
                    }
                    // An edge is drawn only when both ends were projected; a face counts as drawn
                    // once any of its edges is drawn.
                    for (int i = 0; i < 3; i++) {
                        if (polygon[i] != null && polygon[(i + 1) % 3] != null) {
                            graphics.draw(new Line2D.Double(polygon[i].x, polygon[i].y,
                                polygon[(i + 1) % 3].x, polygon[(i + 1) % 3].y));
                            drawn.add(face.id);
                        }
                    }
                }
            } finally {
                // Disposed in finally so the graphics context is released even when drawing
                // throws.
                graphics.dispose();
            }
            // Both ID sets are TreeSets, so they are reported in sorted order.
            result.put("highlight", row("requestedIds", new TreeSet<String>(highlights), "drawnIds", drawn,
                "representation", "temporary native triangle edge overlay",
                "occlusion", "xray diagnostic overlay; hidden-by-other-object edges may be drawn; clipped edges omitted",
                "lifetime", "returned image only; no selection/camera/model changes or retained resource"));
        }
    }

    /**
     * Returns the live result map, which stays empty until inspect fills it.
     */
    public Map<String, Object> metadata() {
        return result;
    }

    /**
     * One captured triangle: its owner ID, traversal path, geometry index within the shape,
     * triangle index within the expanded geometry, and three transformed points.
     */
    private static final class Face {
        String id;
        String path;
        int geometry;
        int triangle;
        Point3d[] points;

        Face(String id, String path, int geometry, int triangle, Point3d[] points) {
            this.id = id;
            this.path = path;
            this.geometry = geometry;
            this.triangle = triangle;
            this.points = points;
        }
    }
}

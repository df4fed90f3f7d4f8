/*
 * Walks the Java3D scene graph built for one furniture piece or one wall and collects every
 * visible surface triangle in world coordinates. It fails rather than return a partial or
 * approximated mesh. extract and extractWall create an instance, start walk at the root with an
 * identity transform, and reject an empty result. walk accumulates transforms through groups,
 * links and switches, and hands each visible shape's geometries to append. append triangulates
 * them, transforms and validates each vertex, drops near-zero-area triangles and enforces the
 * triangle limit. The public counters record what was skipped along the way.
 */
package com.ralranor.sweethome3d.j3d;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Wall;
import com.sun.j3d.utils.geometry.GeometryInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javax.media.j3d.Appearance;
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
import javax.media.j3d.QuadArray;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.TriangleFanArray;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.Point3d;
import javax.vecmath.Point3f;

/** Extracts native Java3D triangle topology without adding any surface fallback. */
public final class NativeMeasurementMesh {
    /**
     * One kept triangle: three world-space vertices stored as (x, z, y), the walk path of its
     * shape such as "root/0/2", the geometry's index within that shape, and its position in the
     * triangulated stream, where skipped degenerate triangles still count.
     */
    public static final class Triangle {
        public final double[][] points;
        public final String path;
        public final int geometryIndex;
        public final int triangleIndex;
        Triangle(double[][] points, String path, int geometryIndex, int triangleIndex) {
            this.points = points; this.path = path; this.geometryIndex = geometryIndex; this.triangleIndex = triangleIndex;
        }
    }

    public final List<Triangle> triangles = new ArrayList<>();
    /**
     * Shapes skipped because their RenderingAttributes are set invisible.
     */
    public int hiddenShapes;
    /**
     * Null, line and point geometries skipped without failing.
     */
    public int nonSurfaceGeometries;
    public int degenerateTriangles;
    /**
     * Maximum number of kept triangles; append also uses it to cap vertex and index counts at
     * three times this value.
     */
    private final int limit;
    /**
     * Counts every visit across the whole walk, including repeat visits to a shared group reached
     * through several links.
     */
    private int nodeCount;

    private NativeMeasurementMesh(int limit) { this.limit = limit; }

    /**
     * The 1..20000 range keeps limit * 3 at or below 60000. The identity-based set treats distinct
     * nodes as distinct even if they compare equal.
     */
    public static NativeMeasurementMesh extract(HomePieceOfFurniture piece, int triangleLimit) throws IOException {
        if (triangleLimit < 1 || triangleLimit > 20_000) throw new IllegalArgumentException("Triangle limit must be 1..20000");
        NativeMeasurementMesh result = new NativeMeasurementMesh(triangleLimit);
        result.walk(HomePieceOfFurniture3D.createMeasurementGeometry(piece), new Transform3D(), "root", Collections.newSetFromMap(new IdentityHashMap<>()), 0);
        if (result.triangles.isEmpty()) throw new IOException("No supported visible native triangle surface; no envelope fallback");
        return result;
    }

    /**
     * The wall must be in the home's wall list, and the limit must satisfy the same range as
     * extract.
     */
    public static NativeMeasurementMesh extractWall(Wall wall, Home home,
            int triangleLimit) throws IOException {
        if (triangleLimit < 1 || triangleLimit > 20_000 || !home.getWalls().contains(wall)) {
            throw new IllegalArgumentException("Explicit snapshot wall and triangle limit required");
        }
        NativeMeasurementMesh result = new NativeMeasurementMesh(triangleLimit);
        result.walk(new Wall3D(wall, home, true, true), new Transform3D(), "wall", Collections.newSetFromMap(new IdentityHashMap<>()), 0);
        if (result.triangles.isEmpty()) throw new IOException("No visible native wall surface; no envelope fallback");
        return result;
    }

    /**
     * active holds only the nodes on the current recursion path, because finally removes each node
     * on return. A node reached twice through different branches is therefore allowed, but a node
     * that is its own ancestor aborts as a cycle. nodeCount is incremented before the cycle test.
     */
    private void walk(Node node, Transform3D parent, String path, Set<Node> active, int depth) throws IOException {
        if (depth > 128 || ++nodeCount > 200_000 || !active.add(node)) {
            throw new IOException("Native scene graph depth/node/cycle limit; no partial surface result");
        }
        try {
            // Copies the parent so sibling branches never see each other's local transforms. The
            // mul call computes parent × local, so the local transform is applied to points first.
            Transform3D transform = new Transform3D(parent);
            if (node instanceof TransformGroup) {
                Transform3D t = new Transform3D();
                ((TransformGroup) node).getTransform(t);
                transform.mul(t);
            }
            if (node instanceof Link) {
                walk(((Link)node).getSharedGroup(), transform, path + "/link", active, depth + 1);
            } else if (node instanceof Group) {
                Group group = (Group) node;
                // Plain groups behave as CHILD_ALL. For a Switch, CHILD_NONE is negative, so it
                // matches no index and no child is visited; whichChild 2 visits only child 2.
                int whichChild = node instanceof Switch ? ((Switch)node).getWhichChild() : Switch.CHILD_ALL;
                BitSet childMask = node instanceof Switch && whichChild == Switch.CHILD_MASK
                    ? ((Switch)node).getChildMask() : null;
                for (int i = 0; i < group.numChildren(); i++) {
                    if (whichChild == Switch.CHILD_ALL || (whichChild == Switch.CHILD_MASK && childMask.get(i)) || whichChild == i) {
                        walk(group.getChild(i), transform, path + "/" + i, active, depth + 1);
                    }
                }
            } else if (node instanceof Shape3D) {
                Shape3D shape = (Shape3D) node;
                Appearance ap = shape.getAppearance();
                RenderingAttributes ra = ap == null ? null : ap.getRenderingAttributes();
                // A shape with no appearance or no rendering attributes counts as visible.
                if (ra != null && !ra.getVisible()) { hiddenShapes++; return; }
                for (int i = 0; i < shape.numGeometries(); i++) append(shape.getGeometry(i), transform, path, i);
            }
        } finally { active.remove(node); }
    }

    /**
     * Unsupported primitive types abort the whole extraction, while null, line and point geometry
     * is only counted. Sizes are checked before triangulating: with limit 100, an array of more
     * than 300 vertices or indices is rejected.
     */
    private void append(Geometry geometry, Transform3D transform, String path, int index) throws IOException {
        if (geometry == null) { nonSurfaceGeometries++; return; }
        if (geometry instanceof LineArray || geometry instanceof LineStripArray || geometry instanceof IndexedLineArray
            || geometry instanceof IndexedLineStripArray || geometry instanceof PointArray) {
            nonSurfaceGeometries++;
            return;
        }
        if (!(geometry instanceof TriangleArray || geometry instanceof TriangleStripArray || geometry instanceof TriangleFanArray
            || geometry instanceof QuadArray || geometry instanceof IndexedTriangleArray || geometry instanceof IndexedTriangleStripArray
            || geometry instanceof IndexedTriangleFanArray || geometry instanceof IndexedQuadArray)) {
            throw new IOException("Unsupported native geometry primitive; no surface approximation");
        }
        GeometryArray array = (GeometryArray)geometry;
        if (array.getVertexCount() > limit * 3 || (array instanceof IndexedGeometryArray&&((IndexedGeometryArray)array).getIndexCount() > limit * 3)) {
            throw new IOException("Native geometry vertex/index limit; no partial measurement");
        }
        Point3f[] points;
        try {
            GeometryInfo info = new GeometryInfo(array);
            // Converting to indexed triangles and then unindexing yields a flat stream where each
            // three consecutive coordinates form one triangle, so a quad becomes two triangles and
            // a strip or fan is expanded.
            info.convertToIndexedTriangles(); info.unindexify(); points = info.getCoordinates();
        } catch (RuntimeException ex) { throw new IOException("Native geometry cannot be triangulated; no envelope fallback", ex); }
        if (points == null || points.length % 3 != 0) throw new IOException("Invalid native triangle coordinate stream");
        for (int start = 0; start < points.length; start += 3) {
            double[][] triangle = new double[3][3];
            for (int i = 0; i < 3; i++) {
                // The transform runs in double precision on a copy of the float vertex.
                Point3d p = new Point3d(points[start + i]); transform.transform(p);
                if(!Double.isFinite(p.x)||!Double.isFinite(p.y)||!Double.isFinite(p.z)){
                    throw new IOException("Nonfinite transformed model coordinate");
                }
                // Store as (x, z, y) so the model's vertical y axis becomes the third coordinate.
                triangle[i] = new double[]{p.x, p.z, p.y};
            }
            double ax=triangle[1][0]-triangle[0][0],ay=triangle[1][1]-triangle[0][1],az=triangle[1][2]-triangle[0][2];
            double bx=triangle[2][0]-triangle[0][0],by=triangle[2][1]-triangle[0][1],bz=triangle[2][2]-triangle[0][2];
            // (cx, cy, cz) is the cross product of two edges; its length is twice the triangle's
            // area. Collinear points such as (0,0,0), (1,0,0), (2,0,0) give zero and are counted
            // as degenerate.
            double cx=ay*bz-az*by,cy=az*bx-ax*bz,cz=ax*by-ay*bx;
            if(cx*cx+cy*cy+cz*cz<1e-20){degenerateTriangles++;continue;}
            // Only non-degenerate triangles count toward the limit, and exceeding it discards
            // everything collected so far.
            if (triangles.size()>=limit) throw new IOException("Native mesh exceeds triangle limit; no partial measurement");
            triangles.add(new Triangle(triangle,path,index,start/3));
        }
    }
}

/*
 * Divides the geometry of one wall side into base geometry and per-region geometry. It clips
 * triangles that lie on a wall face against each region's rectangle, measured as distance along
 * the wall from its start and height above the level elevation. The constructor computes the
 * wall's unit direction, keeps the regions of the requested side in read order, and partitions
 * each source geometry. partition packs vertices into eight floats (position, normal, texture
 * coordinate), clips face triangles region by region so that each piece goes to the first region
 * that contains it, and sends whatever is left to base. emit fan-triangulates the clipped polygons
 * and sets region texture coordinates, and geometry rebuilds Java3D arrays from the vertex lists.
 */
package com.ralranor.sweethome3d.j3d;

import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.model.WallSurfaceRegion;
import com.sun.j3d.utils.geometry.GeometryInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

/** Splits the geometry of a wall side into base geometry and geometry of the surface regions of that side. */
final class WallRegionMesh {
    /**
     * Holds geometries passed through unchanged plus, per partitioned source geometry, one array
     * of the triangles no region claimed.
     */
    final List<Geometry> base = new ArrayList<>();
    /**
     * Insertion order is the read order, and it decides which of two overlapping regions claims a
     * piece.
     */
    final Map<WallSurfaceRegion, List<Geometry>> regions = new LinkedHashMap<>();
    private final Wall wall;
    /**
     * ux, uy form the unit vector from wall start to wall end in plan. Plan x matches vertex[0]
     * and plan y matches vertex[2].
     */
    private final double ux;
    private final double uy;
    /**
     * Elevation of the wall's level, or 0 without a level; it is subtracted from vertex y to get
     * the height on the wall.
     */
    private final float floor;

    WallRegionMesh(Wall wall, String side, List<Geometry> source) {
        this.wall = wall;
        double length = Math.hypot(wall.getXEnd() - wall.getXStart(), wall.getYEnd() - wall.getYStart());
        ux = (wall.getXEnd() - wall.getXStart()) / length;
        uy = (wall.getYEnd() - wall.getYStart()) / length;
        floor = wall.getLevel() == null ? 0f : wall.getLevel().getElevation();
        for (WallSurfaceRegion region : WallSurfaceRegion.read(wall)) {
            if (side.equals(region.side)) regions.put(region, new ArrayList<>());
        }
        for (Geometry geometry : source) partition(geometry);
    }

    /**
     * Projects a vertex onto the wall direction; for a wall from (0,0) to (4,0), a vertex with x
     * 1.5 gives 1.5.
     */
    private float along(float[] vertex) {
        return (float) ((vertex[0] - wall.getXStart()) * ux + (vertex[2] - wall.getYStart()) * uy);
    }

    private float ordinate(float[] vertex, int axis) {
        return axis == 0 ? along(vertex) : vertex[1] - floor;
    }

    /**
     * True only when every vertex lies at the same perpendicular offset, within 0.002, and that
     * offset is plus or minus half the thickness. This keeps the two long faces and excludes wall
     * ends and tops; for thickness 10 the offset must be about ±5.
     */
    private boolean face(List<float[]> triangle) {
        double offset = -(triangle.get(0)[0] - wall.getXStart()) * uy + (triangle.get(0)[2] - wall.getYStart()) * ux;
        if (Math.abs(Math.abs(offset) - wall.getThickness() / 2f) > .002) return false;
        for (float[] vertex : triangle) {
            double vertexOffset = -(vertex[0] - wall.getXStart()) * uy + (vertex[2] - wall.getYStart()) * ux;
            if (Math.abs(vertexOffset - offset) > .002) return false;
        }
        return true;
    }

    /**
     * One Sutherland–Hodgman pass against a single line: keep true retains ordinate >= value and
     * false retains ordinate <= value, and vertices exactly on the line are kept either way. A
     * crossing edge adds a vertex with all eight attributes interpolated; distances 2 then -1 give
     * weight 2/3.
     */
    private List<float[]> clip(List<float[]> input, int axis, float value, boolean keep) {
        List<float[]> output = new ArrayList<>();
        if (input.isEmpty()) return output;
        float[] previous = input.get(input.size() - 1);
        float previousDistance = ordinate(previous, axis) - value;
        for (float[] current : input) {
            float distance = ordinate(current, axis) - value;
            boolean previousInside = keep ? previousDistance >= 0 : previousDistance <= 0;
            boolean currentInside = keep ? distance >= 0 : distance <= 0;
            if (previousInside != currentInside) {
                float weight = previousDistance / (previousDistance - distance);
                float[] intersection = new float[8];
                for (int i = 0; i < intersection.length; i++) {
                    intersection[i] = previous[i] + weight * (current[i] - previous[i]);
                }
                output.add(intersection);
            }
            if (currentInside) output.add(current);
            previous = current;
            previousDistance = distance;
        }
        return output;
    }

    /**
     * Fan-triangulates a convex clipped polygon from its first vertex and skips slivers. Vertices
     * are cloned so shared arrays are not changed. For a region, u is the distance along the wall
     * minus region.start, with the sign flipped for a left-side texture oriented left to right,
     * and v is the height above region.bottom; along 130 with start 100 gives u 30.
     */
    private void emit(List<float[]> polygon, List<float[]> output, WallSurfaceRegion region) {
        for (int i = 1; i + 1 < polygon.size(); i++) {
            float[] triangle0 = polygon.get(0);
            float[] triangle1 = polygon.get(i);
            float[] triangle2 = polygon.get(i + 1);
            double ax = triangle1[0] - triangle0[0];
            double ay = triangle1[1] - triangle0[1];
            double az = triangle1[2] - triangle0[2];
            double bx = triangle2[0] - triangle0[0];
            double by = triangle2[1] - triangle0[1];
            double bz = triangle2[2] - triangle0[2];
            double nx = ay * bz - az * by;
            double ny = az * bx - ax * bz;
            double nz = ax * by - ay * bx;
            if (nx * nx + ny * ny + nz * nz < 1.0e-16) continue;
            for (float[] source : Arrays.asList(triangle0, triangle1, triangle2)) {
                source = source.clone();
                if (region != null) {
                    source[6] = (along(source) - region.start) *
                        ("left".equals(region.side) && region.texture != null && region.texture.isLeftToRightOriented() ? -1 : 1);
                    source[7] = source[1] - floor - region.bottom;
                }
                output.add(source);
            }
        }
    }

    /**
     * Returns null for an empty list so callers add nothing. Texture coordinates are set only when
     * requested.
     */
    private Geometry geometry(List<float[]> vertices, boolean texture) {
        if (vertices.isEmpty()) return null;
        Point3f[] points = new Point3f[vertices.size()];
        Vector3f[] normals = new Vector3f[points.length];
        TexCoord2f[] texCoords = new TexCoord2f[points.length];
        for (int i = 0; i < points.length; i++) {
            float[] vertex = vertices.get(i);
            points[i] = new Point3f(vertex[0], vertex[1], vertex[2]);
            normals[i] = new Vector3f(vertex[3], vertex[4], vertex[5]);
            texCoords[i] = new TexCoord2f(vertex[6], vertex[7]);
        }
        GeometryInfo info = new GeometryInfo(GeometryInfo.TRIANGLE_ARRAY);
        info.setCoordinates(points);
        info.setNormals(normals);
        if (texture) {
            info.setTextureCoordinateParams(1, 2);
            info.setTextureCoordinates(0, texCoords);
        }
        return info.getIndexedGeometryArray();
    }

    private void partition(Geometry geometry) {
        if (!(geometry instanceof GeometryArray) || regions.isEmpty()) { base.add(geometry); return; }
        GeometryInfo info = new GeometryInfo((GeometryArray)geometry);
        info.convertToIndexedTriangles();
        info.unindexify();
        Point3f[] coordinates = info.getCoordinates();
        Vector3f[] normals = info.getNormals();
        // Without texture coordinates each vertex gets (0, 0).
        Object[] texCoords = info.getTexCoordSetCount() > 0 ? info.getTextureCoordinates(0) : null;
        List<float[]> baseVertices = new ArrayList<>();
        Map<WallSurfaceRegion, List<float[]>> regionVertices = new LinkedHashMap<>();
        for (WallSurfaceRegion region : regions.keySet()) regionVertices.put(region, new ArrayList<>());
        for (int i = 0; i < coordinates.length; i += 3) {
            List<float[]> triangle = new ArrayList<>();
            for (int j = i; j < i + 3; j++) {
                TexCoord2f texture = texCoords == null ? new TexCoord2f() : (TexCoord2f) texCoords[j];
                triangle.add(new float[]{coordinates[j].x,coordinates[j].y,coordinates[j].z,
                    normals[j].x,normals[j].y,normals[j].z,texture.x,texture.y});
            }
            List<List<float[]>> remaining = new ArrayList<>();
            remaining.add(triangle);
            // Triangles that are not on a face skip region clipping and go whole to base.
            if (face(triangle)) for (WallSurfaceRegion region : regions.keySet()) {
                List<List<float[]>> nextRemaining = new ArrayList<>();
                for (List<float[]> polygon : remaining) {
                    // Clip against each edge of the region rectangle; parts outside an edge are kept for the next regions.
                    float[] bounds = {region.start,region.start+region.width,region.bottom,region.bottom+region.height};
                    for (int plane = 0; plane < 4; plane++) {
                        int axis = plane/2; boolean keepAbove=plane%2==0;
                        // The part outside each edge is taken from the polygon already clipped by
                        // the earlier edges, so the leftover pieces never overlap one another.
                        List<float[]> outside = clip(polygon,axis,bounds[plane],!keepAbove);
                        if (outside.size()>2) nextRemaining.add(outside);
                        polygon = clip(polygon,axis,bounds[plane],keepAbove);
                    }
                    emit(polygon,regionVertices.get(region),region);
                }
                // Later regions see only the pieces earlier regions did not claim.
                remaining = nextRemaining;
            }
            for (List<float[]> polygon : remaining) emit(polygon, baseVertices, null);
        }
        Geometry baseGeometry = geometry(baseVertices, texCoords != null);
        if (baseGeometry != null) base.add(baseGeometry);
        for (WallSurfaceRegion region : regionVertices.keySet()) {
            // Region geometry carries texture coordinates only when the region has a texture,
            // independent of whether the source had any.
            Geometry regionGeometry = geometry(regionVertices.get(region), region.texture != null);
            if (regionGeometry != null) regions.get(region).add(regionGeometry);
        }
    }
}

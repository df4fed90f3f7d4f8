package com.ralranor.sweethome3d.j3d;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeTexture;
import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.model.WallSurfaceRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleArray;

/**
 * The 3D solid of a wall: its plan outline raised from the elevation of its level to its heights
 * at its start and end. The faces of its left and right sides are split into the surface regions
 * of each side.
 */
public class Wall3D extends Object3DBranch {
  /**
   * Builds the solid of <code>wall</code>, whose missing heights are the wall height of
   * <code>home</code>.
   * @param ignoreLevelVisibility if <code>true</code> the wall is shown whatever its level,
   *     otherwise it's hidden when its level isn't shown in 3D
   * @param strict if <code>true</code> unreadable surface regions stored in the wall throw an
   *     {@link IllegalArgumentException}, otherwise its sides are built without regions
   */
  public Wall3D(Wall wall, Home home, boolean ignoreLevelVisibility, boolean strict) {
    super(wall);
    boolean visible = ignoreLevelVisibility || isLevelShown(wall.getLevel(), home);
    float [][] points = wall.getPoints();
    int count = points.length / 2;
    float startHeight = wall.getHeight() != null ? wall.getHeight() : home.getWallHeight();
    float endHeight = wall.getHeightAtEnd() != null ? wall.getHeightAtEnd() : startHeight;
    float floor = wall.getLevel() != null ? wall.getLevel().getElevation() : 0;
    double length = Math.hypot(wall.getXEnd() - wall.getXStart(), wall.getYEnd() - wall.getYStart());
    float ux = length > 0 ? (float)((wall.getXEnd() - wall.getXStart()) / length) : 1;
    float uz = length > 0 ? (float)((wall.getYEnd() - wall.getYStart()) / length) : 0;
    // Vertices at the bottom and the top of each station of the left and right faces, from start to end
    float [][] leftBottom = new float [count][];
    float [][] leftTop = new float [count][];
    float [][] rightBottom = new float [count][];
    float [][] rightTop = new float [count][];
    for (int i = 0; i < count; i++) {
      float top = floor + startHeight + (endHeight - startHeight) * i / Math.max(1, count - 1);
      float [] left = points [i];
      float [] right = points [points.length - 1 - i];
      leftBottom [i] = new float [] {left [0], floor, left [1]};
      leftTop [i] = new float [] {left [0], top, left [1]};
      rightBottom [i] = new float [] {right [0], floor, right [1]};
      rightTop [i] = new float [] {right [0], top, right [1]};
    }
    Mesh left = new Mesh(wall, ux, uz, floor);
    Mesh right = new Mesh(wall, ux, uz, floor);
    Mesh top = new Mesh(wall, ux, uz, floor);
    Mesh others = new Mesh(wall, ux, uz, floor);
    for (int i = 0; i + 1 < count; i++) {
      left.addQuad(leftBottom [i], leftBottom [i + 1], leftTop [i + 1], leftTop [i],
          difference(leftBottom [i], rightBottom [i]));
      right.addQuad(rightBottom [i], rightBottom [i + 1], rightTop [i + 1], rightTop [i],
          difference(rightBottom [i], leftBottom [i]));
      top.addQuad(leftTop [i], leftTop [i + 1], rightTop [i + 1], rightTop [i], new float [] {0, 1, 0});
      others.addQuad(leftBottom [i], leftBottom [i + 1], rightBottom [i + 1], rightBottom [i],
          new float [] {0, -1, 0});
    }
    others.addQuad(leftBottom [0], rightBottom [0], rightTop [0], leftTop [0],
        difference(leftBottom [0], leftBottom [1]));
    others.addQuad(leftBottom [count - 1], rightBottom [count - 1], rightTop [count - 1], leftTop [count - 1],
        difference(leftBottom [count - 1], leftBottom [count - 2]));

    addSide(wall, "left", left.getGeometry(), wall.getLeftSideColor(), wall.getLeftSideTexture(),
        wall.getLeftSideShininess(), visible, strict);
    addSide(wall, "right", right.getGeometry(), wall.getRightSideColor(), wall.getRightSideTexture(),
        wall.getRightSideShininess(), visible, strict);
    addShape(top.getGeometry(), wall.getTopColor(), null, 0, visible);
    addShape(others.getGeometry(), null, null, 0, visible);
  }

  private static float [] difference(float [] p, float [] q) {
    return new float [] {p [0] - q [0], p [1] - q [1], p [2] - q [2]};
  }

  /**
   * Adds the shapes of a side: the part outside regions in the color or texture of the side,
   * and the part of each region in its own color or texture.
   */
  private void addSide(Wall wall, String side, Geometry geometry, Integer color, HomeTexture texture,
                       float shininess, boolean visible, boolean strict) {
    if (geometry == null) {
      return;
    }
    List<Geometry> base;
    Map<WallSurfaceRegion, List<Geometry>> regions;
    try {
      WallRegionMesh mesh = new WallRegionMesh(wall, side, Collections.singletonList(geometry));
      base = mesh.base;
      regions = mesh.regions;
    } catch (IllegalArgumentException ex) {
      if (strict) {
        throw ex;
      }
      base = Collections.singletonList(geometry);
      regions = Collections.emptyMap();
    }
    for (Geometry part : base) {
      addShape(part, color, texture, shininess, visible);
    }
    for (Map.Entry<WallSurfaceRegion, List<Geometry>> entry : regions.entrySet()) {
      WallSurfaceRegion region = entry.getKey();
      for (Geometry part : entry.getValue()) {
        addShape(part, region.color, region.texture, region.shininess, visible);
      }
    }
  }

  private void addShape(Geometry geometry, Integer color, HomeTexture texture, float shininess,
                        boolean visible) {
    if (geometry != null) {
      addChild(new Shape3D(geometry, createAppearance(color, texture, shininess, visible,
          PolygonAttributes.CULL_BACK)));
    }
  }

  /**
   * Triangles of wall faces, with their normals and texture coordinates in cm: the distance along
   * the wall from its start and the height above its floor.
   */
  private static class Mesh {
    private final Wall wall;
    private final float ux;
    private final float uz;
    private final float floor;
    private final List<float []> vertices = new ArrayList<float []>();

    Mesh(Wall wall, float ux, float uz, float floor) {
      this.wall = wall;
      this.ux = ux;
      this.uz = uz;
      this.floor = floor;
    }

    /**
     * Adds the quad a b c d as two triangles turned towards <code>outward</code>.
     */
    void addQuad(float [] a, float [] b, float [] c, float [] d, float [] outward) {
      float [] normal = normal(a, b, c);
      if (normal == null) {
        normal = normal(a, c, d);
      }
      if (normal == null) {
        return;
      }
      if (normal [0] * outward [0] + normal [1] * outward [1] + normal [2] * outward [2] < 0) {
        // Counterclockwise seen from outside
        float [] swap = b;
        b = d;
        d = swap;
        normal = new float [] {-normal [0], -normal [1], -normal [2]};
      }
      for (float [] vertex : new float [][] {a, b, c, a, c, d}) {
        float u = (vertex [0] - this.wall.getXStart()) * this.ux + (vertex [2] - this.wall.getYStart()) * this.uz;
        this.vertices.add(new float [] {vertex [0], vertex [1], vertex [2],
            normal [0], normal [1], normal [2], u, vertex [1] - this.floor});
      }
    }

    private static float [] normal(float [] a, float [] b, float [] c) {
      float [] ab = difference(b, a);
      float [] ac = difference(c, a);
      float x = ab [1] * ac [2] - ab [2] * ac [1];
      float y = ab [2] * ac [0] - ab [0] * ac [2];
      float z = ab [0] * ac [1] - ab [1] * ac [0];
      float length = (float)Math.sqrt(x * x + y * y + z * z);
      return length > 1E-6f ? new float [] {x / length, y / length, z / length} : null;
    }

    /**
     * Returns the triangles, or <code>null</code> if there's none.
     */
    GeometryArray getGeometry() {
      if (this.vertices.isEmpty()) {
        return null;
      }
      int count = this.vertices.size();
      float [] coordinates = new float [count * 3];
      float [] normals = new float [count * 3];
      float [] textureCoordinates = new float [count * 2];
      for (int i = 0; i < count; i++) {
        float [] vertex = this.vertices.get(i);
        System.arraycopy(vertex, 0, coordinates, i * 3, 3);
        System.arraycopy(vertex, 3, normals, i * 3, 3);
        System.arraycopy(vertex, 6, textureCoordinates, i * 2, 2);
      }
      TriangleArray geometry = new TriangleArray(count,
          GeometryArray.COORDINATES | GeometryArray.NORMALS | GeometryArray.TEXTURE_COORDINATE_2);
      geometry.setCoordinates(0, coordinates);
      geometry.setNormals(0, normals);
      geometry.setTextureCoordinates(0, 0, textureCoordinates);
      return geometry;
    }
  }
}

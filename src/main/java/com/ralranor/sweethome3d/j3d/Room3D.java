package com.ralranor.sweethome3d.j3d;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.Room;
import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;

import javax.media.j3d.Appearance;
import javax.media.j3d.Geometry;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3f;
import javax.vecmath.TexCoord2f;

/**
 * The floor and the ceiling of a room: flat polygons at the elevation of its level and at the
 * top of its level, facing the inside of the room. The ceiling is left out while the camera of
 * the home is above it, as it can't be seen from there.
 */
public class Room3D extends Object3DBranch {
  /**
   * Returns the elevation of the ceiling of a room.
   */
  public static float getCeilingElevation(Room room, Home home) {
    return room.getLevel() != null
        ? room.getLevel().getElevation() + room.getLevel().getHeight() : home.getWallHeight();
  }

  public Room3D(Room room, Home home) {
    super(room);
    float [][] points = room.getPoints();
    if (points.length < 3 || Math.abs(area(points)) < 1E-3f) {
      return;
    }
    boolean visible = isLevelShown(room.getLevel(), home);
    float floor = room.getLevel() != null ? room.getLevel().getElevation() : 0;
    float ceiling = getCeilingElevation(room, home);
    if (room.isFloorVisible()) {
      addPolygon(createPolygon(points, floor, true), createAppearance(room.getFloorColor(),
          room.getFloorTexture(), 0, visible, PolygonAttributes.CULL_BACK));
    }
    if (room.isCeilingVisible() && home.getCamera().getZ() < ceiling) {
      addPolygon(createPolygon(points, ceiling, false), createAppearance(room.getCeilingColor(),
          room.getCeilingTexture(), 0, visible, PolygonAttributes.CULL_BACK));
    }
  }

  private void addPolygon(Geometry geometry, Appearance appearance) {
    if (geometry != null) {
      addChild(new Shape3D(geometry, appearance));
    }
  }

  /**
   * Returns the signed area of the polygon in the plan; it's positive when the polygon turns
   * clockwise on screen, which faces down in the scene.
   */
  private static float area(float [][] points) {
    float area = 0;
    for (int i = 0; i < points.length; i++) {
      float [] p = points [i];
      float [] q = points [(i + 1) % points.length];
      area += p [0] * q [1] - q [0] * p [1];
    }
    return area / 2;
  }

  /**
   * Returns the triangles of the polygon at the given elevation, facing up or down, with texture
   * coordinates in cm, or <code>null</code>.
   */
  private static Geometry createPolygon(float [][] points, float elevation, boolean up) {
    boolean reversed = (area(points) > 0) == up;
    int count = points.length;
    Point3f [] coordinates = new Point3f [count];
    TexCoord2f [] textureCoordinates = new TexCoord2f [count];
    for (int i = 0; i < count; i++) {
      float [] point = points [reversed ? count - 1 - i : i];
      coordinates [i] = new Point3f(point [0], elevation, point [1]);
      textureCoordinates [i] = new TexCoord2f(point [0], point [1]);
    }
    GeometryInfo info = new GeometryInfo(GeometryInfo.POLYGON_ARRAY);
    info.setCoordinates(coordinates);
    info.setStripCounts(new int [] {count});
    info.setTextureCoordinateParams(1, 2);
    info.setTextureCoordinates(0, textureCoordinates);
    try {
      new NormalGenerator().generateNormals(info);
      return info.getIndexedGeometryArray();
    } catch (RuntimeException ex) {
      // A polygon the triangulator can't split isn't drawn
      return null;
    }
  }
}

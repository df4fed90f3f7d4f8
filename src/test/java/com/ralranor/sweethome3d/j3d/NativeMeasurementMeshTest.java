/*
 * Checks the measurement meshes extracted from walls and pieces by their triangle count, their
 * axis-aligned bounds and the area of their faces lying in a given plane. The helpers bounds and
 * areaAtY fold over all triangles, so the assertions don't depend on triangle order. Wall
 * extraction must throw on an unreadable surface-region property, and piece extraction must throw
 * on a missing model. The piece helper is shared with NativeCaptureInspectionTest.
 */
package com.ralranor.sweethome3d.j3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

import com.ralranor.sweethome3d.model.CatalogPieceOfFurniture;
import com.ralranor.sweethome3d.model.Content;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.model.WallSurfaceRegion;
import com.ralranor.sweethome3d.tools.URLContent;

public class NativeMeasurementMeshTest {
  /**
   * Returns a piece of the given size whose model is the placeholder cube of the catalog, or
   * none.
   */
  static HomePieceOfFurniture piece(boolean withModel, float width, float depth, float height) {
    // Without a model the catalog piece gets null content, which extract refuses with IOException
    // and capture leaves out.
    Content model = withModel ? new URLContent(
        NativeMeasurementMeshTest.class.getResource("/com/ralranor/sweethome3d/io/placeholder.obj")) : null;
    return new HomePieceOfFurniture(new CatalogPieceOfFurniture("id", "Caixa", "Teste", null, null,
        model, width, depth, height, 0, true, null, true, true, true));
  }

  /**
   * Returns {min x, y, elevation, max x, y, elevation} of the triangles.
   */
  private static double [] bounds(NativeMeasurementMesh mesh) {
    // Maxima start at -MAX_VALUE rather than MIN_VALUE, because MIN_VALUE is the smallest positive
    // double; the first point then replaces every entry, and an empty mesh returns these values
    // unchanged.
    double [] bounds = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE,
                        -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (NativeMeasurementMesh.Triangle triangle : mesh.triangles) {
      for (double [] point : triangle.points) {
        for (int i = 0; i < 3; i++) {
          // Index i is x, y or elevation: its minimum goes to slot i and its maximum to slot i +
          // 3.
          bounds [i] = Math.min(bounds [i], point [i]);
          bounds [i + 3] = Math.max(bounds [i + 3], point [i]);
        }
      }
    }
    return bounds;
  }

  /**
   * Returns the area of the triangles lying in the plane y = <code>y</code>.
   */
  private static double areaAtY(NativeMeasurementMesh mesh, double y) {
    double area = 0;
    for (NativeMeasurementMesh.Triangle triangle : mesh.triangles) {
      double [][] p = triangle.points;
      // A triangle counts only if all three vertices lie within 1E-3 of y, so a triangle crossing
      // the plane adds nothing.
      if (Math.abs(p [0][1] - y) < 1E-3 && Math.abs(p [1][1] - y) < 1E-3 && Math.abs(p [2][1] - y) < 1E-3) {
        // Half the absolute cross product of two edges projected on x and elevation; for (0, 0),
        // (400, 0) and (0, 300) this gives |400 * 300 - 0 * 0| / 2 = 60000.
        area += Math.abs((p [1][0] - p [0][0]) * (p [2][2] - p [0][2]) - (p [2][0] - p [0][0]) * (p [1][2] - p [0][2])) / 2;
      }
    }
    return area;
  }

  @Test
  public void testExtractWallGivesItsSolid() throws IOException {
    Home home = new Home(250);
    Wall wall = new Wall(0, 0, 400, 0, 20, 300f);
    wall.setHeightAtEnd(200f);
    home.addWall(wall);
    NativeMeasurementMesh mesh = NativeMeasurementMesh.extractWall(wall, home, 100);
    // 2 triangles for each side, end, top and bottom
    assertEquals(12, mesh.triangles.size());
    // The thickness of 20, centred on the axis y = 0, gives y from -10 to 10, and the start height
    // gives the top at 300. The side face at y = -10 is then a trapezoid of (300 + 200) / 2 * 400
    // = 100000.
    assertTrue(Arrays.toString(bounds(mesh)),
        Arrays.equals(new double [] {0, -10, 0, 400, 10, 300}, bounds(mesh)));
    // The sloping top: 300 cm high at the start, 200 at the end
    assertEquals(400 * 250, areaAtY(mesh, -10), 1E-2);
  }

  @Test
  public void testRegionSplitsSideWithoutChangingItsSurface() throws IOException {
    Home home = new Home(250);
    Wall wall = new Wall(0, 0, 400, 0, 20, 250);
    home.addWall(wall);
    // One region on one side of the wall, so only that side has to be split.
    WallSurfaceRegion.write(wall, Arrays.asList(
        new WallSurfaceRegion("azulejo", "left", 100, 50, 100, 100, 0x3060A0, null, 0)));
    NativeMeasurementMesh mesh = NativeMeasurementMesh.extractWall(wall, home, 100);
    // Splitting the side around the region adds triangles, so the mesh has more than the 12 of a
    // plain wall. Its bounds and its two side areas still match the plain 400 x 250 wall, 100000
    // each.
    assertTrue(mesh.triangles.size() > 12);
    assertTrue(Arrays.equals(new double [] {0, -10, 0, 400, 10, 250}, bounds(mesh)));
    assertEquals(400 * 250, areaAtY(mesh, -10), 1E-2);
    assertEquals(400 * 250, areaAtY(mesh, 10), 1E-2);
  }

  @Test
  public void testUnreadableRegionsRefusedOnlyWhenStrict() throws IOException {
    Home home = new Home(250);
    Wall wall = new Wall(0, 0, 400, 0, 20, 250);
    home.addWall(wall);
    // A value the region reader can't parse.
    wall.setProperty(WallSurfaceRegion.PROPERTY, "AAAA");
    // Wall3D still builds the wall from this property, with 4 children, while extraction below is
    // strict and throws.
    assertEquals(4, new Wall3D(wall, home, true, false).numChildren());
    try {
      NativeMeasurementMesh.extractWall(wall, home, 100);
      fail("Unreadable regions measured");
    } catch (IllegalArgumentException ex) {
      // Expected
    }
  }

  @Test
  public void testExtractPiecePlacesModelInItsBox() throws IOException {
    HomePieceOfFurniture piece = piece(true, 100, 50, 80);
    piece.setX(200);
    piece.setY(300);
    piece.setElevation(10);
    // A quarter turn swaps the extents in plan, so the 100 width runs along y and the 50 depth
    // along x.
    piece.setAngle((float)Math.PI / 2);
    NativeMeasurementMesh mesh = NativeMeasurementMesh.extract(piece, 100);
    assertEquals(12, mesh.triangles.size());
    double [] bounds = bounds(mesh);
    // x 200 ± 25 gives 175 to 225, y 300 ± 50 gives 250 to 350, and elevation runs from 10 to 10 +
    // 80 = 90.
    double [] expected = {175, 250, 10, 225, 350, 90};
    for (int i = 0; i < 6; i++) {
      assertEquals(Arrays.toString(bounds), expected [i], bounds [i], 1E-3);
    }
  }

  @Test(expected = IOException.class)
  public void testPieceWithoutModelHasNoMeasurement() throws IOException {
    // The IOException expected by the annotation is the whole check.
    NativeMeasurementMesh.extract(piece(false, 100, 50, 80), 100);
  }
}

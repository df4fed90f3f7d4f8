/*
 * Checks that capturing a Java 3D scene files each triangle under the id of the home object that
 * built its shape. The test builds a scene with four shapes: a ground quad owned by no object, one
 * wall, one piece with a model and one piece without. It captures the scene and tallies the
 * captured faces by id through countById. That helper reads the private list of faces by
 * reflection, so the test never calls inspect and needs no OpenGL canvas.
 */
package com.ralranor.sweethome3d.j3d;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;

import org.junit.Test;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Wall;

public class NativeCaptureInspectionTest {
  /**
   * Returns the count of captured triangles by object id, read from the inspection, as only
   * {@link NativeCaptureInspection#inspect} reports them and it needs an OpenGL canvas.
   */
  private static Map<String, Integer> countById(NativeCaptureInspection inspection) throws Exception {
    // The names "faces" and "id" must match the private fields of NativeCaptureInspection and its
    // face type; renaming either makes getDeclaredField throw NoSuchFieldException and fails the
    // test.
    Field facesField = NativeCaptureInspection.class.getDeclaredField("faces");
    facesField.setAccessible(true);
    Map<String, Integer> counts = new HashMap<String, Integer>();
    for (Object face : (List<?>)facesField.get(inspection)) {
      Field idField = face.getClass().getDeclaredField("id");
      idField.setAccessible(true);
      // merge stores 1 the first time an id appears and adds 1 for each later face, so twelve
      // faces of a wall end as 12.
      counts.merge((String)idField.get(face), 1, Integer::sum);
    }
    return counts;
  }

  @Test
  public void testCaptureCollectsTrianglesByObjectId() throws Exception {
    Home home = new Home(250);
    Wall wall = new Wall(0, 0, 400, 0, 20, 250);
    home.addWall(wall);
    HomePieceOfFurniture piece = NativeMeasurementMeshTest.piece(true, 100, 50, 80);
    HomePieceOfFurniture missing = NativeMeasurementMeshTest.piece(false, 100, 50, 80);
    home.addPieceOfFurniture(piece);
    home.addPieceOfFurniture(missing);
    BranchGroup root = new BranchGroup();
    // Unowned ground
    root.addChild(new Shape3D(new QuadArray(4, QuadArray.COORDINATES)));
    root.addChild(new Wall3D(wall, home, false, false));
    root.addChild(new HomePieceOfFurniture3D(piece, home));
    root.addChild(new HomePieceOfFurniture3D(missing, home));
    NativeCaptureInspection inspection = new NativeCaptureInspection(null, null, Collections.<String>emptyList());
    inspection.capture(root);
    Map<String, Integer> counts = countById(inspection);
    // The wall solid and the piece's cube each give 6 faces of 2 triangles, which is 12 triangles
    // each.
    assertEquals(12, counts.get(wall.getId()).intValue());
    assertEquals(12, counts.get(piece.getId()).intValue());
    // The box standing for the missing model isn't captured
    assertEquals(2, counts.size());
  }
}

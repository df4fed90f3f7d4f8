/*
 * Reads the sample DXF and converts it with CadImportObjects.prepare in three modes, then filters
 * the returned Selectable items by type to check them. Reference and editable modes keep the
 * drawing as polylines, labels and dimension lines tagged with their source layer and style, and
 * differ in reference flag, color and thickness. Walls mode takes the wall candidates found by
 * CadWallRecognition, builds walls from them, and replaces the recognised door symbol with a
 * catalogue door bound to its wall. Plan y values come out flipped relative to the drawing.
 */
package com.ralranor.sweethome3d.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.ralranor.sweethome3d.io.CadImportDrawing;
import com.ralranor.sweethome3d.io.CadImportReader;
import com.ralranor.sweethome3d.io.CadWallRecognition;
import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.Label;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Sash;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.Wall;

/**
 * Converts sample.dxf (in cm) with the plan's y axis pointing down, as the import dialog does.
 */
public class CadImportObjectsTest {
  /**
   * Package-private, so other tests in this package can load the same drawing and pass it to
   * prepareWalls.
   */
  static CadImportDrawing sample() throws Exception {
    return CadImportReader.read(Paths.get(CadImportObjectsTest.class
        .getResource("/com/ralranor/sweethome3d/io/sample.dxf").toURI()));
  }

  /**
   * Walls mode with the suggested walls, as the dialog passes them (wall height 250).
   */
  static CadImportObjects.Result prepareWalls(CadImportDrawing drawing) throws Exception {
    // The aligned candidates and the 250 passed to prepare set every wall's height, which
    // testPreparesWallsAndNativeDoor checks on each wall.
    CadWallRecognition.Result recognition = CadWallRecognition.recognize(drawing, 1, null);
    return CadImportObjects.prepare(drawing, CadImportObjects.Mode.WALLS, 1, null,
        CadWallRecognition.alignJunctions(recognition.candidates, recognition.faces),
        250, 0, 0, true);
  }

  /**
   * Keeps the items in their original order, which the tests rely on when they index results such
   * as polylines.get(1) or get(4).
   */
  private static <T> List<T> select(List<Selectable> items, Class<T> type) {
    List<T> selected = new ArrayList<T>();
    for (Selectable item : items) {
      if (type.isInstance(item)) {
        selected.add(type.cast(item));
      }
    }
    return selected;
  }

  @Test
  public void testPreparesReferenceAndEditableDrawing() throws Exception {
    CadImportDrawing drawing = sample();
    CadImportObjects.Result reference = CadImportObjects.prepare(drawing,
        CadImportObjects.Mode.REFERENCE, 1, null, Collections.<CadWallRecognition.Candidate>emptyList(),
        250, 0, 0, true);
    // 4 paths and 2 hatch outlines, 3 labels and 1 dimension line; no wall, no door
    assertEquals(10, reference.items.size());
    List<Polyline> polylines = select(reference.items, Polyline.class);
    // 4 paths plus 2 hatch outlines make 6 polylines; with 3 labels and 1 dimension line that
    // gives the 10 items.
    assertEquals(6, polylines.size());
    Polyline walls = polylines.get(0);
    // The wall ring comes through as one closed polyline of 12 points in reference grey.
    assertEquals(12, walls.getPointCount());
    assertTrue(walls.isClosedPath());
    assertEquals(0x808080, walls.getColor());
    assertEquals("A-WALL", walls.getProperty("zavia.cad.layer"));
    assertEquals("true", walls.getProperty("zavia.cad.reference"));
    // Each polyline carries its layer's style as the encoded string from drawing.layerStyles.
    assertEquals(drawing.layerStyles.get("A-WALL").encode(), walls.getProperty("zavia.cad.layer.style"));
    // The door arc is chorded and stays a drawing, tagged as a door swing
    assertEquals("swing", polylines.get(1).getProperty("zavia.cad.door.role"));
    assertTrue(polylines.get(1).getPointCount() > 2);
    // The last polyline is a hatch outline, drawn in red and carrying its hatch data as a
    // property.
    assertEquals(0xFF0000, polylines.get(5).getColor());
    assertTrue(polylines.get(5).getProperty("zavia.cad.hatch.data") != null);

    List<Label> labels = select(reference.items, Label.class);
    // The Ø and ° characters of the CAD text survive as Unicode.
    assertEquals("SALA \u00d850 90\u00b0", labels.get(0).getText());
    assertEquals(60, labels.get(0).getX(), 0);
    // With the y axis pointing down, a text 300 units above the drawing's origin lands at plan y
    // -300.
    assertEquals(-300, labels.get(0).getY(), 0);
    // The font size is the 12-unit CAD text height divided by CAD_TEXT_CAP_RATIO.
    assertEquals(12 / CadImportObjects.CAD_TEXT_CAP_RATIO, labels.get(0).getStyle().getFontSize(), 1e-4);
    DimensionLine dimension = select(reference.items, DimensionLine.class).get(0);
    assertEquals(0, dimension.getXStart(), 0);
    assertEquals(-420, dimension.getYStart(), 0);
    assertEquals(520, dimension.getXEnd(), 0);
    assertEquals(-420, dimension.getYEnd(), 0);
    assertEquals(-50, dimension.getOffset(), 0);
    // The measured value is kept as a string property next to the dimension line.
    assertEquals("520.0", dimension.getProperty("zavia.cad.dimension.measurement"));

    CadImportObjects.Result editable = CadImportObjects.prepare(drawing,
        CadImportObjects.Mode.EDITABLE, 1, null, Collections.<CadWallRecognition.Candidate>emptyList(),
        250, 0, 0, true);
    // Editable mode yields the same 10 items; only the drawing's look and reference flag change.
    assertEquals(10, editable.items.size());
    Polyline editableWalls = select(editable.items, Polyline.class).get(0);
    // Editable polylines get a 0.5 thickness and a dark color instead of reference grey.
    assertEquals(0.5, editableWalls.getThickness(), 0);
    assertEquals(0x202020, editableWalls.getColor());
    assertEquals("false", editableWalls.getProperty("zavia.cad.reference"));
    // Hatch outlines stay reference in editable mode
    assertEquals("true", select(editable.items, Polyline.class).get(4).getProperty("zavia.cad.reference"));
  }

  @Test
  public void testPreparesWallsAndNativeDoor() throws Exception {
    CadImportObjects.Result result = prepareWalls(sample());
    List<Wall> walls = select(result.items, Wall.class);
    assertEquals(5, walls.size());
    for (Wall wall : walls) {
      assertEquals(20, wall.getThickness(), 0);
      assertEquals(250, wall.getHeight(), 0);
    }
    // The bottom wall left of the gap, from the left wall's axis to the hinge jamb
    assertEquals(10, walls.get(0).getXStart(), 0);
    assertEquals(-10, walls.get(0).getYStart(), 0);
    assertEquals(100, walls.get(0).getXEnd(), 0);
    // Joined at its start to the next wall and open at its end, where the door gap begins.
    assertEquals(walls.get(1), walls.get(0).getWallAtStart());
    assertNull(walls.get(0).getWallAtEnd());

    List<HomeDoorOrWindow> doors = select(result.items, HomeDoorOrWindow.class);
    assertEquals(1, doors.size());
    HomeDoorOrWindow door = doors.get(0);
    assertEquals("zavia.catalogo.v1.ZAV-036", door.getCatalogId());
    assertEquals("Porta de abrir", door.getName());
    assertEquals(145, door.getX(), 0);
    assertEquals(-10, door.getY(), 0);
    assertEquals(90, door.getWidth(), 0);
    // The door's depth matches the 20 cm wall thickness, and its angle 0 follows the bottom wall.
    assertEquals(20, door.getDepth(), 0);
    assertEquals(210, door.getHeight(), 0);
    assertEquals(0, door.getAngle(), 0);
    assertTrue(door.isBoundToWall());
    // Hinged at the back left corner, 90 cm leaf opening a quarter turn toward the room
    Sash sash = door.getSashes() [0];
    // The sash values are relative to the door's size, so a width of 1 is the whole 90 cm leaf,
    // hinged at (0, 0).
    assertEquals(0, sash.getXAxis(), 1e-6);
    assertEquals(0, sash.getYAxis(), 1e-6);
    assertEquals(1, sash.getWidth(), 1e-6);
    assertEquals(Math.PI / 2, sash.getEndAngle(), 1e-6);
    // The source id ties the door to the drawing entity it replaced.
    assertEquals("2A/21", door.getProperty("zavia.cad.sourceId"));

    // The door symbol is replaced by the native door; the wall ring, spline and hatches stay
    List<Polyline> polylines = select(result.items, Polyline.class);
    // Of the 6 reference polylines, the 2 door symbol polylines are gone, leaving 4, and none of
    // them still has a door role.
    assertEquals(4, polylines.size());
    for (Polyline polyline : polylines) {
      assertNull(polyline.getProperty("zavia.cad.door.role"));
    }
    // and the diagnostics say so
    for (String diagnostic : result.diagnostics) {
      // No diagnostic may carry the "original preservado" text, since the door symbol was
      // replaced.
      assertTrue(diagnostic, !diagnostic.contains("original preservado"));
    }
    // Walls mode leaves the labels and the dimension line as they were in reference mode.
    assertEquals(3, select(result.items, Label.class).size());
    assertEquals(1, select(result.items, DimensionLine.class).size());
  }
}

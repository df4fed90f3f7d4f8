/*
 * Builds a small furnished home, writes it as a new DXF file and reads it back through the CAD
 * import reader, checking the version, layers, texts, dimension and hatch. home() and assertPlan
 * are package-level so that DwgPlanExporterTest reuses the same home and checks. Writing runs on
 * the Swing event thread inside invokeAndWait, with checked exceptions rewrapped so that they fail
 * the test.
 */
package com.ralranor.sweethome3d.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralranor.sweethome3d.io.CadHatch;
import com.ralranor.sweethome3d.io.CadHatchMetadata;
import com.ralranor.sweethome3d.io.CadImportDrawing;
import com.ralranor.sweethome3d.io.CadImportReader;
import com.ralranor.sweethome3d.io.DefaultFurnitureCatalog;
import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.DoorOrWindow;
import com.ralranor.sweethome3d.model.FurnitureCatalog;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Label;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;

/**
 * Exports a small home to DXF and reads it back through the CAD import reader.
 */
public class DxfPlanExporterTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Returns a home of 500 x 400 cm with four joined walls, a door in the top wall, a sofa, a room,
   * a label, a polyline, a dimension line and an imported solid hatch.
   */
  static Home home() throws Exception {
    Home home = new Home();
    Wall [] walls = {new Wall(0, 0, 500, 0, 10, 250), new Wall(500, 0, 500, 400, 10, 250),
        new Wall(500, 400, 0, 400, 10, 250), new Wall(0, 400, 0, 0, 10, 250)};
    // Each wall's end is joined to the next wall, and that wall's start back to it; (i + 1) % 4
    // wraps the last wall to the first, closing the loop.
    for (int i = 0; i < walls.length; i++) {
      walls [i].setWallAtEnd(walls [(i + 1) % 4]);
      walls [(i + 1) % 4].setWallAtStart(walls [i]);
      home.addWall(walls [i]);
    }
    FurnitureCatalog catalog = new DefaultFurnitureCatalog();
    // The cast requires this catalogue id to name a door or window in the default catalogue.
    HomeDoorOrWindow door = new HomeDoorOrWindow(
        (DoorOrWindow)catalog.getPieceOfFurnitureWithId("zavia.catalogo.v1.ZAV-036"));
    door.setX(250);
    door.setY(0);
    door.setDepth(10);
    // At y 0 on the top wall axis, with the wall's 10 cm depth and bound to the wall, the door
    // lies in the top wall.
    door.setBoundToWall(true);
    home.addPieceOfFurniture(door);
    HomePieceOfFurniture sofa = new HomePieceOfFurniture(
        catalog.getPieceOfFurnitureWithId("zavia.catalogo.v1.ZAV-010"));
    sofa.setX(250);
    sofa.setY(300);
    home.addPieceOfFurniture(sofa);
    Room room = new Room(new float [][] {{5, 5}, {495, 5}, {495, 395}, {5, 395}});
    room.setName("Sala");
    home.addRoom(room);
    home.addLabel(new Label("Entrada", 250, 60));
    home.addPolyline(new Polyline(new float [][] {{50, 150}, {150, 150}, {150, 250}}));
    home.addDimensionLine(new DimensionLine(0, -40, 500, -40, 20));
    // CadHatchMetadata.prepare turns a solid hatch over the square from (300,100) to (400,200)
    // into polylines added to the home; assertPlan expects it back as exactly one hatch, on layer
    // HACHURA.
    for (Polyline outline : CadHatchMetadata.prepare(new CadHatch("HACHURA", "SOLID", true, 0, 1, 0, 1,
        false, -1, Collections.singletonList(new double [][] {{300, 100, 400, 100}, {400, 100, 400, 200},
            {400, 200, 300, 200}, {300, 200, 300, 100}}), Collections.<double[]>emptyList()))) {
      home.addPolyline(outline);
    }
    return home;
  }

  /**
   * Checks the entities of the home came back, in metres.
   */
  static void assertPlan(CadImportDrawing drawing) {
    // Units code 6 is metres in DXF, and the 500 cm dimension line comes back measuring 5, so
    // lengths are written in metres.
    assertEquals(6, drawing.units);
    Set<String> layers = new HashSet<String>();
    for (CadImportDrawing.Path path : drawing.paths) {
      layers.add(path.layer);
    }
    // Other layers may also appear; only these five must be present.
    assertTrue(layers.toString(), layers.containsAll(Arrays.asList("WALLS", "OPENINGS", "FURNITURE", "ROOMS", "LINES")));
    Set<String> texts = new HashSet<String>();
    for (CadImportDrawing.Text text : drawing.texts) {
      texts.add(text.value);
    }
    assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Sala", "Entrada")));
    assertEquals(1, drawing.dimensions.size());
    assertEquals(5, drawing.dimensions.get(0).measurement, 1e-6);
    assertEquals(1, drawing.hatches.size());
    assertEquals("HACHURA", drawing.hatches.get(0).layer);
  }

  @Test
  public void testExportedPlanReadsBack() throws Exception {
    final Home home = home();
    final Path file = this.folder.getRoot().toPath().resolve("planta.dxf");
    SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          try {
            DxfPlanExporter.writeNew(home, new UserPreferences(), file);
          } catch (Exception ex) {
            throw new RuntimeException(ex);
          }
        }
      });
    CadImportDrawing drawing = CadImportReader.read(file);
    // AC1027 is the DXF version the export writes; CadPlanExportTest looks for the same string in
    // its output file.
    assertEquals("AC1027", drawing.version);
    assertPlan(drawing);
  }
}

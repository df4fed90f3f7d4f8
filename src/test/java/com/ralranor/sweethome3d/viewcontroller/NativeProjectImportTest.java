/*
 * Tests that a saved project can be read back with NativeProjectImport.read, turned by prepare
 * into an ImportedContent batch aimed at another home, and committed by confirm, with a single
 * undo taking the whole import out again. Each test calls save to build and write the source
 * project into the temporary folder. The batch is then confirmed through confirm, which connects
 * an UndoManager to an UndoableEditSupport and checks the resulting selection. Work that touches
 * the destination runs inside onEdt, which rethrows the real failure so JUnit reports it directly.
 */
package com.ralranor.sweethome3d.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEditSupport;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralranor.sweethome3d.io.HomeFileRecorder;
import com.ralranor.sweethome3d.model.CatalogPieceOfFurniture;
import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.DimensionLineReference;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeObject;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.Wall;

public class NativeProjectImportTest {
  /**
   * JUnit gives each test a fresh directory and deletes it afterwards; save writes its project
   * file there.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Everything of a saved project goes into new levels of another home with new ids, the walls
   * joined among the copies and the dimension line referencing the copied walls; undo takes it all
   * out again.
   */
  @Test
  public void testImportAllIntoNewLevels() throws Throwable {
    final Home source = NativeProjectImport.read(save());
    final Home destination = new Home();
    // The destination already has a level with the name the copied ground level would get, so the
    // copy must take a numbered name, as checked below.
    destination.addLevel(new Level("Importado \u2014 T\u00e9rreo", 0, 12, 250));
    // With NEW_LEVELS no current level is needed, hence null. The assertions below show what the
    // three numbers do: 20 is added to copied level elevations (300 becomes 320), 100 is added to
    // x coordinates and 0 to y coordinates.
    final ImportedContent batch = NativeProjectImport.prepare(source, destination,
        NativeProjectImport.allItems(source), NativeProjectImport.LevelPolicy.NEW_LEVELS, null, 20, 100, 0);
    // Levels come in the order of the items, furniture first
    assertEquals(2, batch.newLevels.size());
    final Level upper = batch.newLevels.get(0);
    final Level ground = batch.newLevels.get(1);
    assertEquals("Importado \u2014 Superior", upper.getName());
    assertEquals(300 + 20, upper.getElevation(), 0);
    assertEquals("Importado \u2014 T\u00e9rreo (2)", ground.getName());
    final UndoManager undoManager = new UndoManager();
    // invokeAndWait blocks until the task ends on the event dispatch thread, so the assertions
    // inside run before the test method returns.
    onEdt(new Runnable() {
        public void run() {
          confirm(batch, destination, undoManager);
          // This count is the pre-existing level plus the two new ones.
          assertEquals(3, destination.getLevels().size());
          Wall wall0 = destination.getWalls().get(0);
          Wall wall1 = destination.getWalls().get(1);
          // The join between the two source walls must be rebuilt between their copies, not left
          // pointing at the source walls.
          assertSame(wall1, wall0.getWallAtEnd());
          assertSame(ground, wall0.getLevel());
          assertSame(upper, destination.getFurniture().get(0).getLevel());
          // The source wall starts at x 0, so its copy must start at 0 + 100.
          assertEquals(source.getWalls().get(0).getXStart() + 100, wall0.getXStart(), 0);
          // Every destination item is checked against every source id, which proves that each copy
          // received a new id.
          Set<String> sourceIds = new HashSet<String>();
          for (Selectable item : NativeProjectImport.allItems(source)) {
            sourceIds.add(((HomeObject)item).getId());
          }
          for (Selectable item : NativeProjectImport.allItems(destination)) {
            assertFalse(sourceIds.contains(((HomeObject)item).getId()));
          }
          DimensionLine dimensionLine = destination.getDimensionLines().get(0);
          // Both dimension references must be retargeted from the source walls to the ids of their
          // copies.
          assertEquals(wall0.getId(), reference(dimensionLine, DimensionLineReference.START).getWallId());
          assertEquals(wall1.getId(), reference(dimensionLine, DimensionLineReference.END).getWallId());

          // One undo must remove both new levels and every item, which means confirm records the
          // whole import as a single edit.
          undoManager.undo();
          assertEquals(1, destination.getLevels().size());
          assertTrue(NativeProjectImport.allItems(destination).isEmpty());
        }
      });
  }

  /**
   * A dimension line and one of the two walls it references go into the current level: the
   * reference to the copied wall follows the copy, the other one is isolated with a warning.
   */
  @Test
  public void testImportPartOfALevelIntoCurrentLevel() throws Throwable {
    final Home source = NativeProjectImport.read(save());
    final Home destination = new Home();
    final Level current = new Level("Pavimento", 0, 12, 250);
    destination.addLevel(current);
    Wall wall0 = source.getWalls().get(0);
    List<Selectable> selection = Arrays.<Selectable>asList(wall0, source.getDimensionLines().get(0));
    // CURRENT_LEVEL places the items into the given level; the offsets here are 0 in x and 50 in
    // y, with no elevation change.
    final ImportedContent batch = NativeProjectImport.prepare(source, destination, selection,
        NativeProjectImport.LevelPolicy.CURRENT_LEVEL, current, 0, 0, 50);
    assertTrue(batch.newLevels.isEmpty());
    // The dimension line's end refers to the second source wall, which is not selected, so that
    // reference cannot follow a copy and is reported instead.
    assertTrue(batch.diagnostics.contains("Dimension references an unselected/missing wall: "
        + "reference isolated from destination, last coordinates preserved"));
    onEdt(new Runnable() {
        public void run() {
          confirm(batch, destination, new UndoManager());
        }
      });
    // These assertions run on the test thread, after invokeAndWait has returned from the confirm
    // task.
    Wall copy = destination.getWalls().get(0);
    assertNotEquals(wall0.getId(), copy.getId());
    // Only one of the joined walls was copied, so the copy has no wall at its end.
    assertNull(copy.getWallAtEnd());
    assertSame(current, copy.getLevel());
    // The source wall starts at y 0, so its copy must start at y 50.
    assertEquals(wall0.getYStart() + 50, copy.getYStart(), 0);
    DimensionLine dimensionLine = destination.getDimensionLines().get(0);
    assertSame(current, dimensionLine.getLevel());
    assertEquals(copy.getId(), reference(dimensionLine, DimensionLineReference.START).getWallId());
    // The isolated reference gets a fresh wall id that does not match the unselected source wall.
    String isolated = reference(dimensionLine, DimensionLineReference.END).getWallId();
    assertTrue(isolated.startsWith("wall-"));
    assertNotEquals(source.getWalls().get(1).getId(), isolated);
  }

  /**
   * Saves a project with two joined walls, a room and a dimension line between the walls on the
   * ground level, and a piece upstairs.
   */
  private Path save() throws Exception {
    // The ground level sits at elevation 0 and the upper level at 300. The walls meet at (400,0),
    // and the dimension line refers to the start of the first wall and the end of the second.
    Home home = new Home();
    Level ground = new Level("T\u00e9rreo", 0, 12, 250);
    Level upper = new Level("Superior", 300, 12, 250);
    home.addLevel(ground);
    home.addLevel(upper);
    Wall wall0 = new Wall(0, 0, 400, 0, 10, 250);
    Wall wall1 = new Wall(400, 0, 400, 300, 10, 250);
    wall0.setWallAtEnd(wall1);
    wall1.setWallAtStart(wall0);
    Room room = new Room(new float [][] {{0, 0}, {400, 0}, {400, 300}});
    DimensionLine dimensionLine = new DimensionLine(0, -5, 405, 300, 20);
    dimensionLine.setProperty(DimensionLineReference.START,
        new DimensionLineReference(wall0.getId(), DimensionLineReference.Feature.LEFT_START, 0f).encode());
    dimensionLine.setProperty(DimensionLineReference.END,
        new DimensionLineReference(wall1.getId(), DimensionLineReference.Feature.LEFT_END, 1f).encode());
    for (Selectable item : new Selectable [] {wall0, wall1, room, dimensionLine}) {
      // Each plan item is assigned to the ground level before it is added to the home; the bed is
      // assigned to the upper level separately.
      ImportedContent.setLevel(item, ground);
    }
    home.addWall(wall0);
    home.addWall(wall1);
    home.addRoom(room);
    home.addDimensionLine(dimensionLine);
    HomePieceOfFurniture bed = new HomePieceOfFurniture(new CatalogPieceOfFurniture("cat-cama", "Cama",
        "Quarto", null, null, null, 140, 190, 50, 0, true, null, true, true, true));
    bed.setLevel(upper);
    home.addPieceOfFurniture(bed);
    File file = new File(this.folder.getRoot(), "origem.zav");
    new HomeFileRecorder(0, false, null, false, true, false).writeHome(home, file.getPath());
    // The returned path is the input to NativeProjectImport.read in each test.
    return file.toPath();
  }

  private static DimensionLineReference reference(DimensionLine dimensionLine, String property) {
    return DimensionLineReference.decode(dimensionLine.getProperty(property));
  }

  private static void confirm(ImportedContent batch, Home destination, UndoManager undoManager) {
    UndoableEditSupport undoSupport = new UndoableEditSupport();
    undoSupport.addUndoableEditListener(undoManager);
    try {
      batch.confirm(destination, undoSupport, "Importar projeto");
    } catch (IOException ex) {
      throw new AssertionError(ex);
    }
    // After confirm the destination's selection must be exactly the imported items.
    assertEquals(batch.items, destination.getSelectedItems());
    // canUndo shows that confirm posted an edit to the support that the manager listens to.
    assertTrue(undoManager.canUndo());
  }

  private static void onEdt(Runnable runnable) throws Throwable {
    try {
      EventQueue.invokeAndWait(runnable);
    } catch (InvocationTargetException ex) {
      // Unwrapping the exception lets an AssertionError thrown on the event thread fail the test
      // as itself, rather than as an InvocationTargetException.
      throw ex.getCause();
    }
  }
}

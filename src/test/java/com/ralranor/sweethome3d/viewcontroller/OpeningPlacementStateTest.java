/*
 * Drives PlanController through the door and window placement modes with simulated clicks on a
 * home holding one wall, 15 thick, running from (0,0) to (400,0). The checks cover what gets
 * placed, that it stays bound to the wall and how undo records each placement. setUp connects an
 * UndoManager to the controller's UndoableEditSupport and builds a PlanComponent over the same
 * home and controller. click sends the move, press and release sequence that a placement responds
 * to.
 */
package com.ralranor.sweethome3d.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEditSupport;

import org.junit.Before;
import org.junit.Test;

import com.ralranor.sweethome3d.io.DefaultFurnitureCatalog;
import com.ralranor.sweethome3d.model.CatalogDoorOrWindow;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.OpeningWallPlacement;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.swing.PlanComponent;

public class OpeningPlacementStateTest {
  private Home           home;
  private PlanController controller;
  private UndoManager    undoManager;

  @Before
  public void setUp() {
    this.home = new Home();
    this.home.addWall(new Wall(0, 0, 400, 0, 15, 250));
    UserPreferences preferences = new UserPreferences();
    this.undoManager = new UndoManager();
    UndoableEditSupport undoSupport = new UndoableEditSupport();
    undoSupport.addUndoableEditListener(this.undoManager);
    this.controller = new PlanController(this.home, preferences, undoSupport);
    new PlanComponent(this.home, preferences, this.controller);
  }

  /**
   * The pointer is moved to the point before the press, as a real pointer would be, so the state
   * already knows the position when the button goes down.
   */
  private void click(float x, float y) {
    this.controller.moveMouse(x, y);
    this.controller.pressMouse(x, y, 1, false, false);
    this.controller.releaseMouse(x, y);
  }

  /**
   * Doors clicked over a wall fit in it; Space turns the next one to open to the other
   * side; each placement is undone separately.
   */
  @Test
  public void testDoorsPlacedInWallWithCycledOrientation() {
    this.controller.setMode(PlanController.Mode.DOOR_PLACEMENT);
    // The clicks at y 5 and y -5 are on opposite sides of the wall axis but within half the
    // thickness (7.5), so both land over the wall.
    click(100, 5);
    // Cycling the orientation between the clicks affects only the second door: its angle differs
    // from the first by pi and its mirroring is flipped.
    this.controller.cycleOrientation();
    click(300, -5);

    List<HomePieceOfFurniture> furniture = this.home.getFurniture();
    assertEquals(2, furniture.size());
    HomeDoorOrWindow first = (HomeDoorOrWindow)furniture.get(0);
    HomeDoorOrWindow second = (HomeDoorOrWindow)furniture.get(1);
    assertEquals(OpeningPlacementState.DOOR_ID, first.getCatalogId());
    assertEquals(100, first.getX(), 0.01f);
    assertEquals(300, second.getX(), 0.01f);
    for (HomeDoorOrWindow door : new HomeDoorOrWindow [] {first, second}) {
      assertTrue(door.isBoundToWall());
      assertTrue(OpeningWallPlacement.isSupported(OpeningWallPlacement.Scene.of(this.home, door), door));
    }
    assertEquals(Math.PI, Math.abs(second.getAngle() - first.getAngle()), 1E-4);
    assertNotEquals(first.isModelMirrored(), second.isModelMirrored());
    // Only the last placed door stays selected, and the mode does not change, so further doors can
    // be placed with more clicks.
    assertEquals(Collections.singletonList(second), this.home.getSelectedItems());
    assertEquals(PlanController.Mode.DOOR_PLACEMENT, this.controller.getMode());

    // Each click is its own edit: two undos remove both doors, and redo brings back only the
    // first.
    this.undoManager.undo();
    assertEquals(Collections.singletonList(first), this.home.getFurniture());
    this.undoManager.undo();
    assertTrue(this.home.getFurniture().isEmpty());
    this.undoManager.redo();
    assertEquals(Collections.singletonList(first), this.home.getFurniture());
  }

  /**
   * A click away from the walls places nothing.
   */
  @Test
  public void testPlacementOverNoWallRefused() {
    this.controller.setMode(PlanController.Mode.WINDOW_PLACEMENT);
    // This point is 300 away from the wall axis at y 0, so nothing is under it and no edit is
    // recorded.
    click(200, 300);
    assertTrue(this.home.getFurniture().isEmpty());
    assertFalse(this.undoManager.canUndo());
  }

  /**
   * A window chosen in the catalog is placed by the window mode, which Escape leaves.
   */
  @Test
  public void testCatalogWindowPlaced() {
    // The cast requires that this catalog entry is a door or window.
    CatalogDoorOrWindow window = (CatalogDoorOrWindow)new DefaultFurnitureCatalog()
        .getPieceOfFurnitureWithId("zavia.catalogo.v1.ZAV-040");
    // placeOpening switches the controller to WINDOW_PLACEMENT for the chosen piece, as asserted
    // next.
    this.controller.placeOpening(window);
    assertEquals(PlanController.Mode.WINDOW_PLACEMENT, this.controller.getMode());
    click(200, 0);
    // Escape leaves the placement mode after the one window has been placed, returning to
    // SELECTION.
    this.controller.escape();

    assertEquals(PlanController.Mode.SELECTION, this.controller.getMode());
    assertEquals(1, this.home.getFurniture().size());
    HomePieceOfFurniture placed = this.home.getFurniture().get(0);
    assertEquals(window.getId(), placed.getCatalogId());
    assertEquals(150, placed.getElevation(), 0);
    assertTrue(((HomeDoorOrWindow)placed).isBoundToWall());
  }
}

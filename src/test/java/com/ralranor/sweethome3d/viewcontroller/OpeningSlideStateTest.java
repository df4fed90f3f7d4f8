/*
 * Checks that a door placed in a wall and then dragged in selection mode slides along the wall and
 * stays bound to it. The check uses the wall areas returned by PlanComponent.copyWallPlanAreas,
 * whose cut for the door must follow the door. It also checks that the slide and a later
 * orientation cycle are recorded as separate undoable edits.
 */
package com.ralranor.sweethome3d.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Shape;

import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEditSupport;

import org.junit.Test;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.swing.PlanComponent;

public class OpeningSlideStateTest {
  /**
   * A selected door dragged away from its wall slides along it, its cut in the drawn walls
   * following it, and the slide is undone and its orientation cycled as single edits.
   */
  @Test
  public void testSelectedDoorSlidesAlongWall() {
    Home home = new Home();
    home.addWall(new Wall(0, 0, 400, 0, 15, 250));
    UserPreferences preferences = new UserPreferences();
    UndoManager undoManager = new UndoManager();
    UndoableEditSupport undoSupport = new UndoableEditSupport();
    undoSupport.addUndoableEditListener(undoManager);
    PlanController controller = new PlanController(home, preferences, undoSupport);
    PlanComponent planComponent = new PlanComponent(home, preferences, controller);
    controller.setMode(PlanController.Mode.DOOR_PLACEMENT);
    controller.moveMouse(100, 0);
    controller.pressMouse(100, 0, 1, false, false);
    controller.releaseMouse(100, 0);
    controller.setMode(PlanController.Mode.SELECTION);
    HomeDoorOrWindow door = (HomeDoorOrWindow)home.getFurniture().get(0);
    float y = door.getY();
    // The door placed at x 100 cuts the wall area there, so that point is outside the drawn wall.
    assertFalse(planComponent.copyWallPlanAreas().get(0).contains(100, 0));

    // The press is made on the door itself, at its own y, so that the drag moves the door. The
    // pointer then leaves the wall by 60 and 40, but only x follows the pointer, ending at 250.
    controller.pressMouse(100, y, 1, false, false);
    controller.moveMouse(180, y + 60);
    controller.moveMouse(250, y + 40);
    controller.releaseMouse(250, y + 40);
    assertEquals(250, door.getX(), 0.01f);
    assertEquals(y, door.getY(), 0.01f);
    assertTrue(door.isBoundToWall());
    Shape walls = planComponent.copyWallPlanAreas().get(0);
    // After the slide the cut has moved: the old spot at x 100 is wall again, and x 250 is now
    // open.
    assertTrue(walls.contains(100, 0));
    assertFalse(walls.contains(250, 0));

    float angle = door.getAngle();
    controller.cycleOrientation();
    assertEquals(Math.PI, Math.abs(door.getAngle() - angle), 1E-4);
    // The first undo reverses only the orientation cycle; the second reverses the slide, bringing
    // the door back to x 100.
    undoManager.undo();
    assertEquals(angle, door.getAngle(), 0);
    undoManager.undo();
    assertEquals(100, door.getX(), 0.01f);
    assertEquals(PlanController.Mode.SELECTION, controller.getMode());
  }
}

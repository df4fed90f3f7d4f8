/*
 * Checks the room-with-walls creation mode of the plan controller. A drag from (0, 0) to (400,
 * 300) must create one room with that rectangle and four 15 cm walls that RoomWalls reports as
 * derived, all undone and redone as a single edit, while a rectangle crossed by an existing wall
 * creates nothing. newController gives the controller a PlanComponent as its plan view and is
 * shared with other tests.
 */
package com.ralranor.sweethome3d.viewcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.swing.PlanComponent;

public class RoomWithWallsCreationStateTest {
  /**
   * Returns the controller of a home with a plan view, as the main window builds them.
   */
  static HomeController newController(Home home) {
    HomeController controller = HomeControllerTest.newController(home);
    // Building the component is what sets it as the plan controller's view; the instance isn't
    // kept.
    new PlanComponent(home, controller.getUserPreferences(), controller.getPlanController());
    return controller;
  }

  @Test
  public void testDragCreatesRoomAndItsWallsInOneEdit() {
    Home home = new Home();
    HomeController controller = newController(home);
    PlanController plan = controller.getPlanController();
    plan.setMode(PlanController.Mode.ROOM_WITH_WALLS_CREATION);
    plan.pressMouse(0, 0, 1, false, false);
    // An intermediate move before the end point, as a real drag sends.
    plan.moveMouse(200, 150);
    plan.moveMouse(400, 300);
    plan.releaseMouse(400, 300);

    assertEquals(1, home.getRooms().size());
    Room room = home.getRooms().get(0);
    assertArrayEquals(new float [][] {{0, 0}, {400, 0}, {400, 300}, {0, 300}}, room.getPoints());
    assertEquals(4, home.getWalls().size());
    for (Wall wall : home.getWalls()) {
      // Every created wall is marked as derived from the room and has the 15 cm thickness.
      assertTrue(RoomWalls.isDerived(wall));
      assertEquals(15, wall.getThickness(), 0);
    }

    // One undo removes the room and its four walls together, and one redo brings them all back.
    controller.undo();
    assertTrue(home.getRooms().isEmpty());
    assertTrue(home.getWalls().isEmpty());
    controller.redo();
    assertEquals(1, home.getRooms().size());
    assertEquals(4, home.getWalls().size());
  }

  @Test
  public void testRectangleOverlappingWallIsRefused() {
    Home home = new Home();
    // A vertical wall at x 200 from y -100 to 400 runs right across the 400 by 300 rectangle
    // dragged below.
    home.addWall(new Wall(200, -100, 200, 400, 15, 250));
    PlanController plan = newController(home).getPlanController();
    plan.setMode(PlanController.Mode.ROOM_WITH_WALLS_CREATION);
    plan.pressMouse(0, 0, 1, false, false);
    plan.moveMouse(400, 300);
    plan.releaseMouse(400, 300);

    // The drag is refused: no room is made and only the existing wall remains.
    assertTrue(home.getRooms().isEmpty());
    assertEquals(1, home.getWalls().size());
  }
}

/*
 * Checks room creation mode on four walls joined in a ring, 10 thick around the axes of the
 * rectangle from (0,0) to (400,300). The room must come out on the inner wall faces, whether it is
 * drawn by clicks or made by a double click inside the walls. fourWalls builds the ring, and
 * newController from RoomWithWallsCreationStateTest supplies the controller.
 */
package com.ralranor.sweethome3d.viewcontroller;

import static com.ralranor.sweethome3d.viewcontroller.RoomWithWallsCreationStateTest.newController;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.Wall;

public class RoomCreationStateTest {
  /**
   * Returns a home with four joined walls 10 thick around axes (0,0)-(400,300).
   */
  private static Home fourWalls() {
    Home home = new Home();
    Wall [] walls = {new Wall(0, 0, 400, 0, 10, 250), new Wall(400, 0, 400, 300, 10, 250),
                     new Wall(400, 300, 0, 300, 10, 250), new Wall(0, 300, 0, 0, 10, 250)};
    for (int i = 0; i < walls.length; i++) {
      // The index wraps with % 4 so that the last wall's end joins the first wall's start, closing
      // the ring.
      walls [i].setWallAtEnd(walls [(i + 1) % 4]);
      walls [(i + 1) % 4].setWallAtStart(walls [i]);
      home.addWall(walls [i]);
    }
    return home;
  }

  @Test
  public void testRoomDrawnOnInnerFacesOfFourWalls() {
    Home home = fourWalls();
    HomeController controller = newController(home);
    PlanController plan = controller.getPlanController();
    plan.setMode(PlanController.Mode.ROOM_CREATION);
    // Each click lies within 1 of an inner face (at 5, 395 and 295), and the result shows the
    // points are put on the inner corners. The last click, near the first point, closes the room.
    float [][] clicks = {{200, 6}, {394, 150}, {200, 294}, {6, 150}, {201, 5}};
    for (float [] click : clicks) {
      plan.moveMouse(click [0], click [1]);
      plan.pressMouse(click [0], click [1], 1, false, false);
      plan.releaseMouse(click [0], click [1]);
    }

    assertEquals(1, home.getRooms().size());
    assertArrayEquals(new float [][] {{5, 5}, {395, 5}, {395, 295}, {5, 295}}, home.getRooms().get(0).getPoints());
    // One undo removes the drawn room, so its creation is a single edit.
    controller.undo();
    assertTrue(home.getRooms().isEmpty());
  }

  @Test
  public void testDoubleClickInsideWallsCreatesWholeRoom() {
    Home home = fourWalls();
    PlanController plan = newController(home).getPlanController();
    plan.setMode(PlanController.Mode.ROOM_CREATION);
    plan.pressMouse(200, 150, 1, false, false);
    // The double click at (200,150), inside the ring, creates a room over the whole inner area:
    // 390 by 290, that is 113100.
    plan.pressMouse(200, 150, 2, false, false);

    assertEquals(1, home.getRooms().size());
    assertEquals(390 * 290, home.getRooms().get(0).getArea(), 0.1f);
  }
}

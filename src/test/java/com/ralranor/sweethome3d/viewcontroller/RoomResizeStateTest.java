/*
 * Checks the room resize mode on a room made with its walls by a 400 by 300 drag in
 * room-with-walls creation mode, using the controller helper of RoomWithWallsCreationStateTest.
 * Each drag moves one side of the room; the tests read the room rectangle through
 * RoomOpenings.getRectangle and check that a piece or door on the dragged side moves with it, that
 * openings on other sides keep their place, and that a move with no room left for them is refused.
 * Undo walks back the resizes. The door helper adds a one-sash door at a given place and angle,
 * and rightWall picks the vertical wall farthest to the right.
 */
package com.ralranor.sweethome3d.viewcontroller;

import static com.ralranor.sweethome3d.viewcontroller.RoomWithWallsCreationStateTest.newController;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.ralranor.sweethome3d.model.CatalogDoorOrWindow;
import com.ralranor.sweethome3d.model.CatalogPieceOfFurniture;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.RoomOpenings;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Sash;
import com.ralranor.sweethome3d.model.Wall;

public class RoomResizeStateTest {
  @Test
  public void testResizeKeepsPieceAgainstItsWallOrIsRefused() {
    Home home = new Home();
    HomeController controller = newController(home);
    PlanController plan = controller.getPlanController();
    plan.setMode(PlanController.Mode.ROOM_WITH_WALLS_CREATION);
    plan.pressMouse(0, 0, 1, false, false);
    plan.moveMouse(400, 300);
    plan.releaseMouse(400, 300);
    Room room = home.getRooms().get(0);
    // A wardrobe 200 wide against the middle of the right wall
    HomePieceOfFurniture wardrobe = new HomePieceOfFurniture(new CatalogPieceOfFurniture("armario", "Armário",
        "Móveis", null, null, null, 60, 200, 200, 0, true, null, true, true, true));
    // At x 370 the piece's centre is 30 cm in from the room side at x 400.
    wardrobe.setX(370);
    wardrobe.setY(150);
    home.addPieceOfFurniture(wardrobe);

    // Dragging the wall of the right side to the right: the wardrobe follows it
    plan.setMode(PlanController.Mode.ROOM_RESIZE);
    // The walls made here are 15 cm thick and centred 7.5 cm outside the room's sides, so x 405
    // lies on the right wall.
    plan.moveMouse(405, 150);
    plan.pressMouse(405, 150, 1, false, false);
    plan.moveMouse(505, 150);
    plan.releaseMouse(505, 150);
    assertArrayEquals(new float [] {0, 0, 500, 300}, RoomOpenings.getRectangle(room), 0);
    // The side went from 400 to 500, and the wardrobe moved the same 100 cm, from 370 to 470.
    assertEquals(470, wardrobe.getX(), 0.01f);
    // 507.5 is the new side at 500 plus half of the 15 cm wall thickness.
    assertEquals(507.5f, rightWall(home).getXStart(), 0.01f);

    // Dragging the bottom side up to 190 cm leaves no place to the wardrobe: 250 cm stays
    plan.pressMouse(250, 302, 1, false, false);
    plan.moveMouse(250, 252);
    // The move to y 252 puts the side at 250; the move to y 192 would put it at 190 and is
    // refused, so the side stays at 250, the last accepted place.
    plan.moveMouse(250, 192);
    plan.releaseMouse(250, 192);
    assertArrayEquals(new float [] {0, 0, 500, 250}, RoomOpenings.getRectangle(room), 0);
    // 125 is the middle of the 250 cm height kept.
    assertEquals(125, wardrobe.getY(), 0.01f);

    // Two undos, one for each resize, bring back the room, the wardrobe and the wall.
    controller.undo();
    controller.undo();
    assertArrayEquals(new float [] {0, 0, 400, 300}, RoomOpenings.getRectangle(room), 0);
    assertEquals(370, wardrobe.getX(), 0);
    assertEquals(150, wardrobe.getY(), 0);
    assertEquals(407.5f, rightWall(home).getXStart(), 0.01f);
  }

  @Test
  public void testDoorsOfTheDraggedSideFollowItAndDoorsOfOtherSidesStayOnTheirs() {
    Home home = new Home();
    HomeController controller = newController(home);
    PlanController plan = controller.getPlanController();
    plan.setMode(PlanController.Mode.ROOM_WITH_WALLS_CREATION);
    plan.pressMouse(0, 0, 1, false, false);
    plan.moveMouse(400, 300);
    plan.releaseMouse(400, 300);
    Room room = home.getRooms().get(0);
    // The right door sits on the right wall's centre line at x 407.5, turned a quarter turn to lie
    // along it; the top door sits on the top wall's centre line at y -7.5.
    HomeDoorOrWindow rightDoor = door(home, 407.5f, 150, (float)Math.PI / 2);
    HomeDoorOrWindow topDoor = door(home, 340, -7.5f, 0);

    plan.setMode(PlanController.Mode.ROOM_RESIZE);
    // Pressing at x 402 grabs the right side 2 cm to its right; moving to 502 puts it at 500.
    plan.pressMouse(402, 100, 1, false, false);
    plan.moveMouse(502, 100);
    plan.releaseMouse(502, 100);
    // The door of the dragged side moves the 100 cm with it; the door on the top side stays at x
    // 340.
    assertEquals(507.5f, rightDoor.getX(), 0.01f);
    assertEquals(340, topDoor.getX(), 0);

    // The top door would go past the right side of a room 370 cm wide
    plan.pressMouse(502, 100, 1, false, false);
    plan.moveMouse(402, 100);
    plan.moveMouse(372, 100);
    plan.releaseMouse(372, 100);
    assertArrayEquals(new float [] {0, 0, 400, 300}, RoomOpenings.getRectangle(room), 0);
    assertEquals(407.5f, rightDoor.getX(), 0.01f);

    // Two undos walk back the second drag and then the first, leaving the right door at its first
    // place.
    controller.undo();
    controller.undo();
    assertEquals(407.5f, rightDoor.getX(), 0);
  }

  private static HomeDoorOrWindow door(Home home, float x, float y, float angle) {
    HomeDoorOrWindow door = new HomeDoorOrWindow(new CatalogDoorOrWindow("porta", "Porta", "Portas",
        null, null, null, 90, 15, 210, 0, true, 1, 0, 1, 0, new Sash [] {new Sash(0, 1, 1, 0, (float)-Math.PI / 2)},
        false));
    door.setX(x);
    door.setY(y);
    door.setAngle(angle);
    home.addPieceOfFurniture(door);
    return door;
  }

  /**
   * Only walls with equal start and end x are looked at; among them the largest x wins, and the
   * result is null when there is none.
   */
  private static Wall rightWall(Home home) {
    Wall right = null;
    for (Wall wall : home.getWalls()) {
      if (wall.getXStart() == wall.getXEnd() && (right == null || wall.getXStart() > right.getXStart())) {
        right = wall;
      }
    }
    return right;
  }
}

/*
 * Checks the handles that adjust a room used as an image floor: rotating the image turns the
 * room's points and texture angle, and a corner handle with the first modifier flag set scales the
 * room while keeping its proportions. The plan's mouse methods are called directly from the test
 * thread, on a controller from the room-with-walls test helper. Handle positions are read from the
 * plan, so each press lands on its handle.
 */
package com.ralranor.sweethome3d.viewcontroller;

import static com.ralranor.sweethome3d.viewcontroller.RoomWithWallsCreationStateTest.newController;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Test;

import com.ralranor.sweethome3d.model.Content;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeTexture;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.TextureImage;

public class ImageFloorAdjustmentStateTest {
  /**
   * Builds a 200 by 100 room whose floor texture is a 200 by 100 image without content, marks it
   * as an image floor, adds it to the home and selects it; the handles apply to the selected room.
   */
  private static Room imageFloor(Home home) {
    Room room = new Room(new float [][] {{0, 0}, {200, 0}, {200, 100}, {0, 100}});
    room.setFloorTexture(new HomeTexture(new TextureImage() {
        public String getName() {
          return "imagem";
        }

        public String getCreator() {
          return null;
        }

        public Content getImage() {
          return null;
        }

        public float getWidth() {
          return 200;
        }

        public float getHeight() {
          return 100;
        }
      }, 0, 0, 0, 1, true, true));
    room.setImageFloor(true);
    home.addRoom(room);
    home.setSelectedItems(Collections.<Selectable>singletonList(room));
    return room;
  }

  @Test
  public void testRotationHandleTurnsImageFloor() {
    Home home = new Home();
    HomeController controller = newController(home);
    PlanController plan = controller.getPlanController();
    Room room = imageFloor(home);
    // Reads the rotation handle's position, so the press lands on it.
    float [] handle = plan.getImageFloorHandles() [ImageFloorAdjustmentState.ROTATION];
    plan.pressMouse(handle [0], handle [1], 1, false, false);
    // A quarter turn around the center (100, 50)
    plan.moveMouse(206, 50);
    plan.releaseMouse(206, 50);

    assertEquals(Math.PI / 2, room.getFloorTexture().getAngle(), 1E-5);
    // The corner (0, 0) is (-100, -50) from the centre; turning it a quarter turn gives (50,
    // -100), which is (150, -50) once the centre is added back.
    assertArrayEquals(new float [] {150, -50}, room.getPoints() [0], 1E-3f);
    controller.undo();
    // Undo restores the texture angle and the corner exactly.
    assertEquals(0, room.getFloorTexture().getAngle(), 0);
    assertArrayEquals(new float [] {0, 0}, room.getPoints() [0], 0);
  }

  @Test
  public void testCornerHandleResizesKeepingProportionsWithShift() {
    Home home = new Home();
    PlanController plan = newController(home).getPlanController();
    Room room = imageFloor(home);
    float [] corner = plan.getImageFloorHandles() [3];
    // Presses corner handle 3 with the first modifier flag set.
    plan.pressMouse(corner [0], corner [1], 1, true, false);
    plan.moveMouse(400, 120);
    plan.releaseMouse(400, 120);

    // Width doubles from 200 to 400, so height doubles from 100 to 200 and the y of 120 is not
    // followed; the corner at (0, 0) stays put.
    assertArrayEquals(new float [][] {{0, 0}, {400, 0}, {400, 200}, {0, 200}}, room.getPoints());
  }
}

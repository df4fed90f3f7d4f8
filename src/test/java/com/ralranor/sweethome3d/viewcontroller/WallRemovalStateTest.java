/*
 * Tests removing a stretch of wall in the plan, and putting it back. Each test runs on the event
 * dispatch thread through onEdt. Each builds a home whose first wall, kept as top, is 400 long. It
 * removes part of that wall by mouse clicks, a direct call or a typed length. It then checks that
 * the wall is split and a polyline records the gap, and that deleting that polyline or undoing
 * joins the wall again.
 */
package com.ralranor.sweethome3d.viewcontroller;

import static com.ralranor.sweethome3d.viewcontroller.HomeControllerTest.onEdt;
import static com.ralranor.sweethome3d.viewcontroller.RoomMeasurementStateTest.newPlanController;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.Wall;

public class WallRemovalStateTest {
  @Test
  public void testRemoveStretchAndRestoreItByDeletingTheVao() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          RoomMeasurementStateTest.addWalls(home, 0, 0, 400, 300);
          Wall top = home.getWalls().get(0);
          HomeController controller = newPlanController(home);
          PlanController plan = controller.getPlanController();
          plan.setMode(PlanController.Mode.WALL_REMOVAL);
          plan.pressMouse(101, 2, 1, false, false);
          plan.moveMouse(250, 0);
          // Both clicks are 2 off the wall and still cut it. Afterwards top keeps 100 units, one
          // new wall holds the rest, and one polyline marks the gap.
          plan.pressMouse(199, -2, 1, false, false);
          // The second click of a double click starts nothing
          plan.pressMouse(199, -2, 2, false, false);
          assertFalse(plan.isModificationState());
          assertEquals(5, home.getWalls().size());
          assertEquals(1, home.getPolylines().size());
          assertEquals(100, top.getLength(), 0.01);

          // The delete below removes the polyline, and with it the split goes away: the count
          // drops back to 4 walls and top returns to 400.
          plan.setMode(PlanController.Mode.SELECTION);
          controller.delete();
          assertEquals(4, home.getWalls().size());
          assertTrue(home.getPolylines().isEmpty());
          assertEquals(400, top.getLength(), 0.01);
        }
      });
  }

  @Test
  public void testMovedVaoRestoresWallsWhereTheyWent() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          RoomMeasurementStateTest.addWalls(home, 0, 0, 400, 300);
          Wall top = home.getWalls().get(0);
          HomeController controller = newPlanController(home);
          PlanController plan = controller.getPlanController();
          // The call returns true once the stretch from x 100 to 200 is cut.
          assertTrue(plan.removeWallStretch(100, 0, 200, 0, null));
          String record = home.getPolylines().get(0).getProperty(Vaos.PROPERTY);
          plan.selectAll();
          // Moving everything 100 along x must also update the polyline's record, since undo is
          // checked to give back the exact string and redo moves again.
          plan.moveItems(home.getSelectedItems(), 100, 0);
          controller.undo();
          assertEquals(record, home.getPolylines().get(0).getProperty(Vaos.PROPERTY));
          controller.redo();

          plan.selectItem(home.getPolylines().get(0));
          // Deleting the moved polyline rebuilds top shifted by 100, from 100 to 500. The loop
          // then checks that no wall is joined to a wall outside the home.
          controller.delete();
          assertEquals(4, home.getWalls().size());
          assertEquals(100, top.getXStart(), 0.01);
          assertEquals(500, top.getXEnd(), 0.01);
          for (Wall wall : home.getWalls()) {
            assertTrue(home.getWalls().contains(wall.getWallAtStart()));
            assertTrue(home.getWalls().contains(wall.getWallAtEnd()));
          }
        }
      });
  }

  @Test
  public void testRemoveTypedLength() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          RoomMeasurementStateTest.addWalls(home, 0, 0, 400, 300);
          Wall top = home.getWalls().get(0);
          HomeController controller = newPlanController(home);
          PlanController plan = controller.getPlanController();
          plan.setMode(PlanController.Mode.WALL_REMOVAL);
          plan.pressMouse(100, 0, 1, false, false);
          plan.moveMouse(300, 0);
          // Pressing at x 100 and pointing at 300 leaves 200 units to the pointer, so 250 is
          // refused and 4 walls remain.
          plan.setEditionActivated(true);
          // Longer than the stretch up to the pointer, the length is refused
          plan.updateEditableProperty(PlanController.EditableProperty.LENGTH, 250f);
          plan.setEditionActivated(true);
          assertEquals(4, home.getWalls().size());
          // With 50 typed, top keeps 100 and the new wall gets the rest: 400 − 100 − 50 = 250.
          plan.updateEditableProperty(PlanController.EditableProperty.LENGTH, 50f);
          plan.setEditionActivated(true);
          assertEquals(5, home.getWalls().size());
          assertEquals(100, top.getLength(), 0.01);
          assertEquals(250, home.getWalls().get(4).getLength(), 0.01);
          controller.undo();
          assertEquals(400, top.getLength(), 0.01);
        }
      });
  }
}

/*
 * Uses mouse presses on the event dispatch thread to drive PlanController in APARTMENT_MEASUREMENT
 * mode, then reads the result through ApartmentMeasurements, which the home keeps as a property.
 * One test measures two rooms split by a middle wall, with a repeated click, a Shift+click and an
 * undone step, then checks the area and that a single home undo removes the record. The other
 * measures one room, replaces its top wall, and checks that reviewing the measurement takes up the
 * new wall and that undo restores the old anchors.
 */
package com.ralranor.sweethome3d.viewcontroller;

import static com.ralranor.sweethome3d.viewcontroller.HomeControllerTest.onEdt;
import static com.ralranor.sweethome3d.viewcontroller.RoomMeasurementStateTest.newPlanController;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.ralranor.sweethome3d.model.ApartmentMeasurements;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.Wall;

public class ApartmentMeasurementStateTest {
  @Test
  public void testMeasureApartmentOfTwoRooms() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          // A ring of walls from (0, 0) to (800, 300); the middle wall at x = 400 splits it into
          // the two rooms clicked at (100, 100) and (600, 100).
          RoomMeasurementStateTest.addWalls(home, 0, 0, 800, 300);
          home.addWall(new Wall(400, 0, 400, 300, 10, 250));
          HomeController controller = newPlanController(home);
          PlanController plan = controller.getPlanController();
          plan.setMode(PlanController.Mode.APARTMENT_MEASUREMENT);
          plan.pressMouse(100, 100, 1, false, false);
          plan.pressMouse(600, 100, 1, false, false);
          // Clicking a room again doesn't count it twice, Shift+click takes it out
          plan.pressMouse(650, 150, 1, false, false);
          plan.pressMouse(650, 150, 1, true, false);
          plan.undoMeasurementStep();
          plan.finish();

          List<ApartmentMeasurements.Record> records = ApartmentMeasurements.read(home);
          assertEquals(1, records.size());
          ApartmentMeasurements.Record record = records.get(0);
          assertTrue(ApartmentMeasurements.isApartmentId(record.id));
          assertEquals(2, record.components.size());
          // The rooms, the wall between them and the outer walls up to their outer faces
          assertEquals(810 * 310, record.annotation.lastAreaCm2, 1);

          // A single undo on the home controller removes the whole measurement, property included.
          controller.undo();
          assertNull(home.getProperty(ApartmentMeasurements.PROPERTY));
        }
      });
  }

  @Test
  public void testReviewApartmentFollowsReplacedWall() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          RoomMeasurementStateTest.addWalls(home, 0, 0, 400, 300);
          HomeController controller = newPlanController(home);
          PlanController plan = controller.getPlanController();
          plan.setMode(PlanController.Mode.APARTMENT_MEASUREMENT);
          plan.pressMouse(100, 100, 1, false, false);
          plan.finish();
          // Back in selection mode, the measurement's label can be selected and reviewed.
          plan.setMode(PlanController.Mode.SELECTION);

          // The top wall is replaced by a wall farther up, which the saved anchors don't know
          Wall top = home.getWalls().get(0);
          // This wall at y = -100 and the two side walls below it close a taller room from y =
          // -100 to 300, while the saved anchors still name the deleted top wall.
          Wall newTop = new Wall(0, -100, 400, -100, 10, 250);
          home.deleteWall(top);
          home.addWall(newTop);
          home.addWall(new Wall(0, -100, 0, 0, 10, 250));
          home.addWall(new Wall(400, -100, 400, 0, 10, 250));
          String id = ApartmentMeasurements.read(home).get(0).id;
          // The tracker returns the plan label for the record id, and reviewSelectedMeasurement
          // acts on that selection.
          plan.selectItem(plan.getRoomMeasurementTracker().label(id));
          plan.reviewSelectedMeasurement();
          ApartmentMeasurements.Component component = ApartmentMeasurements.read(home).get(0).components.get(0);
          assertTrue(component.anchors.wallIds().contains(newTop.getId()));
          // Undoing the review puts back the anchors saved before the new wall existed.
          controller.undo();
          assertFalse(ApartmentMeasurements.read(home).get(0).components.get(0).anchors.wallIds()
              .contains(newTop.getId()));
        }
      });
  }
}

/*
 * Drives the room measurement mode of the plan controller with simulated mouse presses on a home
 * whose four joined walls enclose a 400 by 300 rectangle, then checks the records that
 * RoomMeasurementDivisions reads back from the home and the entries of the controller's
 * RoomMeasurementTracker. addWalls builds the walls, newPlanController gives the controller a
 * PlanComponent as its plan view, and waitForTracker polls the tracker until it reports idle. The
 * tests then walk the saved measurements back and forth through the HomeController's undo and
 * redo.
 */
package com.ralranor.sweethome3d.viewcontroller;

import static com.ralranor.sweethome3d.viewcontroller.HomeControllerTest.newController;
import static com.ralranor.sweethome3d.viewcontroller.HomeControllerTest.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.util.List;

import org.junit.Test;

import com.ralranor.sweethome3d.model.ApartmentMeasurements;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.RoomMeasurementDivisions;
import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.swing.PlanComponent;

public class RoomMeasurementStateTest {
  /**
   * Adds to the home the joined walls, 10 cm thick, around the rectangle of the given corners.
   */
  static void addWalls(Home home, float xMin, float yMin, float xMax, float yMax) {
    // Corners go in order around the rectangle, so wall i runs from corner i to corner i + 1, and
    // the % 4 makes the fourth wall end back on the first corner.
    float [][] corners = {{xMin, yMin}, {xMax, yMin}, {xMax, yMax}, {xMin, yMax}};
    Wall [] walls = new Wall [4];
    for (int i = 0; i < 4; i++) {
      // Walls are 10 cm thick and centred on the rectangle's edges, so each inner face is 5 cm
      // inside an edge: a 400 by 300 rectangle leaves 390 by 290 inside, the area the tests
      // expect.
      walls [i] = new Wall(corners [i][0], corners [i][1], corners [(i + 1) % 4][0], corners [(i + 1) % 4][1], 10, 250);
    }
    for (int i = 0; i < 4; i++) {
      // The joint is recorded on both walls, the end of wall i to the start of wall i + 1, closing
      // the loop.
      walls [i].setWallAtEnd(walls [(i + 1) % 4]);
      walls [(i + 1) % 4].setWallAtStart(walls [i]);
      home.addWall(walls [i]);
    }
  }

  /**
   * Returns a controller whose plan view is a plan component, as in the window.
   */
  static HomeController newPlanController(Home home) {
    HomeController controller = newController(home);
    // The component isn't stored: building it is what gives the plan controller this view.
    new PlanComponent(home, controller.getUserPreferences(), controller.getPlanController());
    return controller;
  }

  /**
   * Waits until the measurement tracker ended its analyses.
   */
  static void waitForTracker(final RoomMeasurementTracker tracker) throws Exception {
    // A one-element array lets the anonymous Runnable write the result back, since a captured
    // local must be final.
    final boolean [] idle = new boolean [1];
    // At most 500 polls 20 ms apart, about 10 seconds, before the assertion below fails.
    for (int i = 0; i < 500 && !idle [0]; i++) {
      Thread.sleep(20);
      // isIdle is read on the event dispatch thread; invokeAndWait blocks until that read is done.
      EventQueue.invokeAndWait(new Runnable() {
          public void run() {
            idle [0] = tracker.isIdle();
          }
        });
    }
    assertTrue(idle [0]);
  }

  @Test
  public void testMeasureRoomSaveDragLabelAndUndo() throws Exception {
    final Home home = new Home();
    addWalls(home, 0, 0, 400, 300);
    final HomeController controller = newPlanController(home);
    final PlanController plan = controller.getPlanController();
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          // One press and release at (100, 100), inside the room, then finish saves the
          // measurement of the room around that point.
          plan.setMode(PlanController.Mode.ROOM_MEASUREMENT);
          plan.moveMouse(100, 100);
          plan.pressMouse(100, 100, 1, false, false);
          plan.releaseMouse(100, 100);
          plan.finish();
          List<RoomMeasurementDivisions.Record> records = RoomMeasurementDivisions.read(home);
          assertEquals(1, records.size());
          assertFalse(ApartmentMeasurements.isApartmentId(records.get(0).id));
          // 390 × 290 = 113100 cm², the inner area of the walls, within half a square centimetre.
          assertEquals(390 * 290, records.get(0).annotation.lastAreaCm2, 0.5);
          assertNotNull(records.get(0).anchors);
          plan.setMode(PlanController.Mode.SELECTION);
        }
      });
    // Called outside onEdt because EventQueue.invokeAndWait throws an Error when called from the
    // event dispatch thread itself.
    waitForTracker(plan.getRoomMeasurementTracker());
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          RoomMeasurementTracker tracker = plan.getRoomMeasurementTracker();
          RoomMeasurementTracker.Entry entry = tracker.entries(null).get(0);
          assertTrue(entry.isAreaCurrent());
          assertEquals(390 * 290, entry.areaCm2, 0.5);

          // The label is picked where it's drawn and dragged as one undoable edit
          float [] location = plan.getMeasurementLabelLocation(entry);
          // The label is hit 5 cm above the location the controller gives for it.
          assertSame(entry.label, plan.getSelectableItemAt(location [0], location [1] - 5));
          // The pointer goes from (x, y - 5) to (x + 50, y + 25): a move of 50 across and 30 down,
          // which the next assertions expect on the label.
          plan.pressMouse(location [0], location [1] - 5, 1, false, false);
          plan.moveMouse(location [0] + 20, location [1] - 5);
          plan.moveMouse(location [0] + 50, location [1] + 25);
          plan.releaseMouse(location [0] + 50, location [1] + 25);
          entry = tracker.entries(null).get(0);
          assertEquals(location [0] + 50, plan.getMeasurementLabelLocation(entry) [0], 0.01);
          assertEquals(location [1] + 30, plan.getMeasurementLabelLocation(entry) [1], 0.01);
          // The first undo reverses only the label drag, putting its offset back to 0.
          controller.undo();
          entry = tracker.entries(null).get(0);
          assertEquals(0, entry.annotation.dx, 0);
          assertEquals(location [0], plan.getMeasurementLabelLocation(entry) [0], 0.01);

          // Undoing the save removes the measurement
          controller.undo();
          assertNull(home.getProperty(RoomMeasurementDivisions.PROPERTY));
          assertTrue(tracker.entries(null).isEmpty());
          controller.redo();
          assertEquals(1, RoomMeasurementDivisions.read(home).size());
        }
      });
  }

  @Test
  public void testReviewKeepsTheAreaItMeasured() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          addWalls(home, 0, 0, 400, 300);
          HomeController controller = newPlanController(home);
          PlanController plan = controller.getPlanController();
          plan.setMode(PlanController.Mode.ROOM_MEASUREMENT);
          plan.pressMouse(100, 100, 1, false, false);
          plan.finish();
          plan.setMode(PlanController.Mode.SELECTION);

          // The right wall goes 100 cm farther, with the ends of the walls joined to it
          for (Wall wall : home.getWalls()) {
            // Every wall end at x 400 goes to 500: both ends of the right wall and the ends of the
            // top and bottom walls joined to it.
            wall.setXStart(wall.getXStart() == 400 ? 500 : wall.getXStart());
            wall.setXEnd(wall.getXEnd() == 400 ? 500 : wall.getXEnd());
          }
          // The measurement is selected through the label the tracker holds for the id of the only
          // saved record.
          plan.selectItem(plan.getRoomMeasurementTracker().label(RoomMeasurementDivisions.read(home).get(0).id));
          plan.reviewSelectedMeasurement();
          // Review measures again: 490 × 290 with the right inner face now at x 495.
          assertEquals(490 * 290, RoomMeasurementDivisions.read(home).get(0).annotation.lastAreaCm2, 0.5);
          // Undoing the review brings back the area that was saved before the wall moved.
          controller.undo();
          assertEquals(390 * 290, RoomMeasurementDivisions.read(home).get(0).annotation.lastAreaCm2, 0.5);
        }
      });
  }

  @Test
  public void testCutUndoneStepByStep() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          addWalls(home, 0, 0, 400, 300);
          HomeController controller = newPlanController(home);
          PlanController plan = controller.getPlanController();
          plan.setMode(PlanController.Mode.ROOM_MEASUREMENT);
          // Nothing is undoable before the first click of a measurement.
          assertFalse(plan.isMeasurementStepUndoable());
          plan.pressMouse(100, 100, 1, false, false);
          // A cut across the room, from a wall to the opposite one, held with Alt
          plan.toggleMagnetism(true);
          // With walls centred on y 0 and y 300, their inner faces are at y 5 and y 295, so
          // presses at y 8 and y 292 fall just inside them.
          plan.pressMouse(200, 8, 1, false, false);
          plan.toggleMagnetism(false);
          plan.moveMouse(200, 290);
          plan.pressMouse(200, 292, 1, false, false);
          assertTrue(plan.isMeasurementStepUndoable());
          // Undoing the step takes back the cut, so finish saves the whole room.
          plan.undoMeasurementStep();
          plan.finish();
          // Back to the whole room
          assertEquals(390 * 290, RoomMeasurementDivisions.read(home).get(0).annotation.lastAreaCm2, 0.5);

          plan.pressMouse(100, 100, 1, false, false);
          plan.toggleMagnetism(true);
          plan.pressMouse(200, 8, 1, false, false);
          plan.toggleMagnetism(false);
          plan.pressMouse(200, 292, 1, false, false);
          plan.finish();
          // Index 1 is the second saved record, the one with the cut.
          RoomMeasurementDivisions.Record cut = RoomMeasurementDivisions.read(home).get(1);
          // The cut at x 200 splits the inner span 5 to 395; the part holding the click at x 100
          // runs from 5 to 200, 195 cm wide, times 290.
          assertEquals(195 * 290, cut.annotation.lastAreaCm2, 0.5);
          assertEquals(1, cut.options.divisions.size());
          // Finishing leaves no step to undo.
          assertFalse(plan.isMeasurementStepUndoable());

          // A cut started, then the measurement saved: the next click measures anew
          plan.pressMouse(100, 100, 1, false, false);
          plan.toggleMagnetism(true);
          plan.pressMouse(200, 8, 1, false, false);
          plan.toggleMagnetism(false);
          // Finishing while a cut is only started still saves a record, at index 2.
          plan.finish();
          plan.pressMouse(100, 100, 1, false, false);
          plan.finish();
          // The click after that starts a new measurement with no cut, saved at index 3 with the
          // whole room's area.
          assertEquals(390 * 290, RoomMeasurementDivisions.read(home).get(3).annotation.lastAreaCm2, 0.5);
        }
      });
  }
}

/*
 * Checks wall creation mode through a plan controller with a PlanComponent view, running on the
 * event dispatch thread: a length and angle typed for the first wall, a second wall squared by
 * magnetism, a sequence closed on the first wall's start, walls drawn by their inner face around a
 * traced rectangle, and a typed length that's refused without stopping the drawing. ends gives a
 * wall's start and end coordinates in the order the array assertions use, and undo is checked to
 * remove one wall at a time with its joints.
 */
package com.ralranor.sweethome3d.viewcontroller;

import static com.ralranor.sweethome3d.viewcontroller.HomeControllerTest.newController;
import static com.ralranor.sweethome3d.viewcontroller.HomeControllerTest.onEdt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.Wall;

public class WallCreationStateTest {
  /**
   * The order is xStart, yStart, xEnd, yEnd.
   */
  private static float [] ends(Wall wall) {
    return new float [] {wall.getXStart(), wall.getYStart(), wall.getXEnd(), wall.getYEnd()};
  }

  @Test
  public void testTwoJoinedWallsWithTypedLengthUndoneSeparately() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          HomeController controller = newController(home);
          PlanController plan = SelectionStateTest.plan(controller);
          plan.setMode(PlanController.Mode.WALL_CREATION);
          plan.moveMouse(0, 0);
          // A single press and release at the origin starts the first wall.
          plan.pressMouse(0, 0, 1, false, false);
          plan.releaseMouse(0, 0);
          // The pointer sits at (120, 30), but the typed length 300 and angle 0 override it,
          // ending the wall at (300, 0).
          plan.moveMouse(120, 30);
          plan.setEditionActivated(true);
          plan.updateEditableProperty(PlanController.EditableProperty.LENGTH, 300f);
          plan.updateEditableProperty(PlanController.EditableProperty.ANGLE, 0f);
          // Called again once both values are typed, and the first wall then exists, as checked
          // just below.
          plan.setEditionActivated(true);
          assertEquals(1, home.getWalls().size());
          Wall first = home.getWalls().get(0);
          assertArrayEquals(new float [] {0, 0, 300, 0}, ends(first), 1E-4f);

          // Magnetism makes the second wall square to the first one and 200 cm long
          plan.moveMouse(306, 198);
          plan.pressMouse(306, 198, 1, false, false);
          // A second press with a click count of 2 at the same point follows, as a double click
          // sends.
          plan.pressMouse(306, 198, 2, false, false);
          assertEquals(2, home.getWalls().size());
          Wall second = home.getWalls().get(1);
          assertArrayEquals(new float [] {300, 0, 300, 200}, ends(second), 1E-4f);
          assertSame(second, first.getWallAtEnd());
          assertSame(first, second.getWallAtStart());
          // The new wall gets the thickness set in the user preferences.
          assertEquals(controller.getUserPreferences().getNewWallThickness(), second.getThickness(), 0);

          // One undo removes only the second wall and clears the first wall's end joint; the view
          // got the undo name "Criar parede".
          controller.undo();
          assertEquals(1, home.getWalls().size());
          assertNull(first.getWallAtEnd());
          assertEquals("Criar parede", ((HomeControllerTest.TestView)controller.getView()).undoName);
          controller.redo();
          assertEquals(2, home.getWalls().size());
          assertSame(second, first.getWallAtEnd());
        }
      });
  }

  @Test
  public void testWallClosingOnFirstWallJoinsItAndEnds() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          HomeController controller = newController(home);
          PlanController plan = SelectionStateTest.plan(controller);
          plan.setMode(PlanController.Mode.WALL_CREATION);
          // The last point (3, 2) is close to the first wall's start, so pressing there closes the
          // loop with a third wall instead of starting a fourth.
          float [][] points = {{0, 0}, {300, 0}, {300, 200}, {3, 2}};
          for (float [] point : points) {
            plan.moveMouse(point [0], point [1]);
            plan.pressMouse(point [0], point [1], 1, false, false);
          }
          assertEquals(3, home.getWalls().size());
          Wall first = home.getWalls().get(0);
          Wall last = home.getWalls().get(2);
          // The closing wall ends exactly at (0, 0), not at the pressed (3, 2), and is joined to
          // the first wall's start.
          assertArrayEquals(new float [] {300, 200, 0, 0}, ends(last), 1E-4f);
          assertSame(first, last.getWallAtEnd());
          assertSame(last, first.getWallAtStart());
          // After closing, all walls created are the selection.
          assertEquals(home.getWalls(), home.getSelectedItems());
        }
      });
  }

  @Test
  public void testWallsDrawnByTheirFaceMeetAroundTheTracedRectangle() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          HomeController controller = newController(home);
          PlanController plan = SelectionStateTest.plan(controller);
          plan.setMode(PlanController.Mode.WALL_CREATION);
          // Switches to drawing by face, so the traced points mark the inside faces and each
          // wall's centre line lies half a thickness outside them.
          plan.toggleWallReference();
          float [][] points = {{0, 0}, {400, 0}, {400, 300}, {0, 300}, {3, 2}};
          for (float [] point : points) {
            plan.moveMouse(point [0], point [1]);
            plan.pressMouse(point [0], point [1], 1, false, false);
          }
          assertEquals(4, home.getWalls().size());
          float half = controller.getUserPreferences().getNewWallThickness() / 2;
          Wall first = home.getWalls().get(0);
          Wall last = home.getWalls().get(3);
          // With half the preference thickness as half, the top face at y 0 gives a centre line at
          // y -half, running from -half to 400 + half across the corners.
          assertArrayEquals(new float [] {-half, -half, 400 + half, -half}, ends(first), 1E-3f);
          assertArrayEquals(new float [] {-half, 300 + half, -half, -half}, ends(last), 1E-3f);
          assertSame(first, last.getWallAtEnd());
          assertSame(last, first.getWallAtStart());

          // Undoing the closing wall gives back the first wall its start
          controller.undo();
          assertEquals(0, first.getXStart(), 1E-3f);
          assertNull(first.getWallAtStart());
        }
      });
  }

  @Test
  public void testRefusedTypedLengthKeepsDrawing() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          HomeController controller = newController(home);
          PlanController plan = SelectionStateTest.plan(controller);
          plan.setMode(PlanController.Mode.WALL_CREATION);
          plan.moveMouse(0, 0);
          plan.setEditionActivated(true);
          // A typed length of 0 is refused and creates no wall, but drawing goes on.
          plan.updateEditableProperty(PlanController.EditableProperty.LENGTH, 0f);
          plan.setEditionActivated(true);
          assertEquals(0, home.getWalls().size());
          plan.updateEditableProperty(PlanController.EditableProperty.LENGTH, 250f);
          // 250 cm at 90° ends at (0, -250): with the plan's y axis pointing down, 90° goes toward
          // negative y.
          plan.updateEditableProperty(PlanController.EditableProperty.ANGLE, 90f);
          plan.setEditionActivated(true);
          assertArrayEquals(new float [] {0, 0, 0, -250}, ends(home.getWalls().get(0)), 1E-4f);
        }
      });
  }
}

/*
 * Checks that dimension lines drawn in dimension line mode attach to the wall features they start
 * or end on, and follow those features when walls move. Each test runs its body on the event
 * dispatch thread through onEdt with a controller from newController. It drives the plan
 * controller with the click helper, then reads the line's coordinates, its offset and the
 * references it stores as properties, and checks that undo restores the line with the wall.
 */
package com.ralranor.sweethome3d.viewcontroller;

import static com.ralranor.sweethome3d.viewcontroller.HomeControllerTest.newController;
import static com.ralranor.sweethome3d.viewcontroller.HomeControllerTest.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import com.ralranor.sweethome3d.model.CatalogDoorOrWindow;
import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.DimensionLineReference;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.OpeningWallPlacement;
import com.ralranor.sweethome3d.model.Sash;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.Wall;

public class DimensionLineCreationStateTest {
  /**
   * Moves the pointer to the point before the press, so the plan's state sees the same location on
   * move, press and release; the press has click count 1 and both boolean flags false.
   */
  private static void click(PlanController plan, float x, float y) {
    plan.moveMouse(x, y);
    plan.pressMouse(x, y, 1, false, false);
    plan.releaseMouse(x, y);
  }

  @Test
  public void testDimensionOnWallFaceFollowsMovedWall() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          // A vertical wall on x 0 that is 10 thick, so its two faces lie at x -5 and x 5.
          Wall wall = new Wall(0, 0, 0, 300, 10, 250);
          home.addWall(wall);
          HomeController controller = newController(home);
          PlanController plan = SelectionStateTest.plan(controller);
          plan.setMode(PlanController.Mode.DIMENSION_LINE_CREATION);
          // From the left face of the wall at x 5, square to it, then 40 cm away
          click(plan, 7, 100);
          // The end is clicked 3 cm lower than the start, yet the line ends at y 100, so the end
          // is squared to the wall.
          click(plan, 200, 103);
          // The third click sets the offset from the measured points: 140 - 100 = 40.
          click(plan, 200, 140);
          assertEquals(1, home.getDimensionLines().size());
          DimensionLine line = home.getDimensionLines().get(0);
          // Clicked at x 7, the start snaps onto the face at x 5.
          assertEquals(5, line.getXStart(), 1E-4);
          assertEquals(100, line.getYEnd(), 1E-4);
          assertEquals(40, line.getOffset(), 1E-4);
          assertEquals(DimensionLineReference.Feature.LEFT_FACE,
              DimensionLineReference.decode(line.getProperty(DimensionLineReference.START)).getFeature());
          // Only the start is tied to a wall feature; the free end keeps no reference.
          assertNull(line.getProperty(DimensionLineReference.END));

          // Dragged alone, it only goes farther from the wall it measures
          plan.setMode(PlanController.Mode.SELECTION);
          // The drag grabs the line on its offset at y 140 and moves it 30 in x and 30 in y; the
          // offset grows by 30 to 70 and the start stays at x 5, so the x part of the move is
          // dropped.
          SelectionStateTest.drag(plan, 100, 140, 130, 170);
          assertEquals(70, line.getOffset(), 1E-4);
          assertEquals(5, line.getXStart(), 1E-4);

          // Only the wall is selected, so the next drag moves the wall and not the line.
          home.setSelectedItems(Collections.<Selectable>singletonList(wall));
          SelectionStateTest.drag(plan, 0, 200, -50, 200);
          // Moving the wall 50 to the left takes the attached start from x 5 to x -45, while the
          // free end stays at (200, 100).
          assertEquals(-45, line.getXStart(), 1E-4);
          assertEquals(100, line.getYStart(), 1E-4);
          assertEquals(200, line.getXEnd(), 1E-4);
          // Undoing the wall move also puts the attached start back on the face at x 5.
          controller.undo();
          assertEquals(5, line.getXStart(), 1E-4);
        }
      });
  }

  @Test
  public void testDimensionBetweenDoorJambsFollowsMovedWallAndDoor() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          // A horizontal wall on y 0, 400 long, whose upper face lies at y 5.
          Wall wall = new Wall(0, 0, 400, 0, 10, 250);
          home.addWall(wall);
          // A door 90 wide with a single sash, checked against the 90 cm length measured below.
          HomeDoorOrWindow door = new HomeDoorOrWindow(new CatalogDoorOrWindow("porta", "Porta", "Portas",
              null, null, null, 90, 10, 210, 0, true, 1, 0, 1, 0,
              new Sash [] {new Sash(0, 1, 1, 0, (float)-Math.PI / 2)}, false));
          // The door is centred at x 200 in the wall, so its jambs lie at x 155 and x 245.
          OpeningWallPlacement.locate(OpeningWallPlacement.Scene.of(home, door), door, wall, 200, 0, 50, 0, false)
              .applyTo(door);
          home.addPieceOfFurniture(door);
          HomeController controller = newController(home);
          PlanController plan = SelectionStateTest.plan(controller);
          plan.setMode(PlanController.Mode.DIMENSION_LINE_CREATION);
          // Clicks 2 cm inside each jamb and near the wall face; the start and end snap onto the
          // jambs, which gives the exact 90 cm length.
          click(plan, 157, 7);
          click(plan, 243, 7);
          click(plan, 200, 40);
          DimensionLine line = home.getDimensionLines().get(0);
          assertEquals(90, line.getLength(), 1E-3);
          // Both ends carry an encoded reference with the same leading tag, so each end is tied to
          // a jamb and not to the wall face.
          assertTrue(line.getProperty(DimensionLineReference.START).startsWith("3|"));
          assertTrue(line.getProperty(DimensionLineReference.END).startsWith("3|"));
          // The line's y is kept so that it can be compared after the wall moves.
          float y = line.getYStart();

          plan.setMode(PlanController.Mode.SELECTION);
          home.setSelectedItems(Collections.<Selectable>singletonList(wall));
          // Drags the selected wall 50 down; the door hosted in it moves along.
          SelectionStateTest.drag(plan, 100, 0, 100, 50);
          // Both ends move by the same 50 and the length stays 90, so the line still rests on the
          // jambs of the moved door.
          assertEquals(y + 50, line.getYStart(), 1E-3);
          assertEquals(y + 50, line.getYEnd(), 1E-3);
          assertEquals(90, line.getLength(), 1E-3);
        }
      });
  }
}

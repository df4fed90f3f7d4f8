package com.ralranor.sweethome3d.viewcontroller;

import static com.ralranor.sweethome3d.viewcontroller.HomeControllerTest.newController;
import static com.ralranor.sweethome3d.viewcontroller.HomeControllerTest.onEdt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;

import org.junit.Test;

import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.DimensionLineReference;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.Wall;

public class DimensionLineCreationStateTest {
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
          Wall wall = new Wall(0, 0, 0, 300, 10, 250);
          home.addWall(wall);
          HomeController controller = newController(home);
          PlanController plan = SelectionStateTest.plan(controller);
          plan.setMode(PlanController.Mode.DIMENSION_LINE_CREATION);
          // From the left face of the wall at x 5, square to it, then 40 cm away
          click(plan, 7, 100);
          click(plan, 200, 103);
          click(plan, 200, 140);
          assertEquals(1, home.getDimensionLines().size());
          DimensionLine line = home.getDimensionLines().get(0);
          assertEquals(5, line.getXStart(), 1E-4);
          assertEquals(100, line.getYEnd(), 1E-4);
          assertEquals(40, line.getOffset(), 1E-4);
          assertEquals(DimensionLineReference.Feature.LEFT_FACE,
              DimensionLineReference.decode(line.getProperty(DimensionLineReference.START)).getFeature());
          assertNull(line.getProperty(DimensionLineReference.END));

          // Dragged alone, it only goes farther from the wall it measures
          plan.setMode(PlanController.Mode.SELECTION);
          SelectionStateTest.drag(plan, 100, 140, 130, 170);
          assertEquals(70, line.getOffset(), 1E-4);
          assertEquals(5, line.getXStart(), 1E-4);

          home.setSelectedItems(Collections.<Selectable>singletonList(wall));
          SelectionStateTest.drag(plan, 0, 200, -50, 200);
          assertEquals(-45, line.getXStart(), 1E-4);
          assertEquals(100, line.getYStart(), 1E-4);
          assertEquals(200, line.getXEnd(), 1E-4);
          controller.undo();
          assertEquals(5, line.getXStart(), 1E-4);
        }
      });
  }
}

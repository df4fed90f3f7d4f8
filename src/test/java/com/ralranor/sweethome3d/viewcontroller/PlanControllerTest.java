/*
 * Exercises PlanController editing operations on hand-built homes, each one run inside the onEdt
 * task of HomeControllerTest with a controller from newController. The operations are wall
 * unification, surface regions, a wall thickness change carrying its window, rotation with
 * refusal, wall face adjustment, and removal of wall stretches. Each test checks the result and
 * that HomeController undo and redo restore the exact earlier state. newRoomWithWalls builds a
 * rectangular room carrying the properties the room-with-walls code reads.
 */
package com.ralranor.sweethome3d.viewcontroller;

import static com.ralranor.sweethome3d.viewcontroller.HomeControllerTest.newController;
import static com.ralranor.sweethome3d.viewcontroller.HomeControllerTest.onEdt;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.ralranor.sweethome3d.io.DefaultFurnitureCatalog;
import com.ralranor.sweethome3d.model.CatalogDoorOrWindow;
import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.DimensionLineReference;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.model.WallFaceAdjustment;
import com.ralranor.sweethome3d.model.WallFaceSpan;
import com.ralranor.sweethome3d.model.WallSurfaceRegion;

public class PlanControllerTest {
  @Test
  public void testUnifyCollinearWallsAndUndo() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          Wall wall = new Wall(0, 0, 100, 0, 10, 250);
          Wall other = new Wall(100, 0, 250, 0, 10, 250);
          // The three walls form a chain: 0 to 100 and 100 to 250 along y 0, then a corner wall
          // going down from (250,0).
          Wall corner = new Wall(250, 0, 250, 200, 10, 250);
          wall.setWallAtEnd(other);
          other.setWallAtStart(wall);
          other.setWallAtEnd(corner);
          corner.setWallAtStart(other);
          home.addWall(wall);
          home.addWall(other);
          home.addWall(corner);
          // A dimension line along the removed wall gets both its ends back on undo
          DimensionLine dimensionLine = new DimensionLine(100, -5, 250, -5, 20);
          String start = new DimensionLineReference(other.getId(), DimensionLineReference.Feature.LEFT_START, 0f).encode();
          String end = new DimensionLineReference(other.getId(), DimensionLineReference.Feature.LEFT_END, 1f).encode();
          dimensionLine.setProperty(DimensionLineReference.START, start);
          dimensionLine.setProperty(DimensionLineReference.END, end);
          home.addDimensionLine(dimensionLine);
          HomeController controller = newController(home);
          PlanController plan = controller.getPlanController();

          // A null refusal means the two walls may be unified.
          assertNull(plan.getWallsUnificationRefusal(wall, other));
          // The middle wall is removed; the first wall grows to 250 and takes over its join to the
          // corner wall from both sides.
          plan.unifyWalls(wall, other);
          assertEquals(Arrays.asList(wall, corner), home.getWalls());
          assertEquals(250, wall.getXEnd(), 0);
          assertSame(corner, wall.getWallAtEnd());
          assertSame(wall, corner.getWallAtStart());

          controller.undo();
          assertEquals(3, home.getWalls().size());
          assertEquals(100, wall.getXEnd(), 0);
          assertSame(other, wall.getWallAtEnd());
          assertSame(other, corner.getWallAtStart());
          assertSame(corner, other.getWallAtEnd());
          // Undo must restore the encoded reference strings exactly as they were, after
          // unification had moved them off the removed wall.
          assertEquals(start, dimensionLine.getProperty(DimensionLineReference.START));
          assertEquals(end, dimensionLine.getProperty(DimensionLineReference.END));
        }
      });
  }

  @Test
  public void testUnifiedWallRegainsItsSurfaceRegionsOnUndo() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          Wall wall = new Wall(0, 0, 100, 0, 10, 250);
          Wall other = new Wall(100, 0, 250, 0, 10, 250);
          wall.setWallAtEnd(other);
          other.setWallAtStart(wall);
          // Each wall starts with one surface region on its left face. After unification the kept
          // wall holds both regions, undo brings it back to its own one, and redo gives it both
          // again.
          WallSurfaceRegion.write(wall, Collections.singletonList(
              new WallSurfaceRegion("r1", "left", 10, 0, 50, 100, 0xFF0000, null, 0)));
          WallSurfaceRegion.write(other, Collections.singletonList(
              new WallSurfaceRegion("r2", "left", 10, 0, 50, 100, 0x00FF00, null, 0)));
          home.addWall(wall);
          home.addWall(other);
          HomeController controller = newController(home);

          controller.getPlanController().unifyWalls(wall, other);
          assertEquals(2, WallSurfaceRegion.read(wall).size());
          controller.undo();
          assertEquals(1, WallSurfaceRegion.read(wall).size());
          controller.redo();
          assertEquals(2, WallSurfaceRegion.read(wall).size());
        }
      });
  }

  @Test
  public void testModifiedWallTakesItsWindowAndUnchangedWallRecordsNoEdit() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          Wall wall = new Wall(0, 0, 400, 0, 15, 250);
          // The HomeControllerTest helper creates a window at 200 along the wall, and the next
          // line adds it to the home.
          HomeDoorOrWindow window = HomeControllerTest.newOpeningInWall(home, wall, "zavia.catalogo.v1.ZAV-038", 200);
          home.addPieceOfFurniture(window);
          float depth = window.getDepth();
          HomeController controller = newController(home);
          PlanController plan = controller.getPlanController();

          plan.selectItem(wall);
          // The selected wall is made 25 thick. The window's depth times its getWallThickness
          // value must then equal the new thickness of 25.
          assertTrue(plan.modifySelectedWalls(25f, null));
          assertEquals(25, window.getDepth() * window.getWallThickness(), 0.01f);
          float newDepth = window.getDepth();
          controller.undo();
          assertEquals(depth, window.getDepth(), 0);
          controller.redo();
          assertEquals(newDepth, window.getDepth(), 0);

          // OK with nothing changed: the first undo takes back the thickness
          assertTrue(plan.modifySelectedWalls(null, null));
          controller.undo();
          assertEquals(15, wall.getThickness(), 0);
          assertEquals(depth, window.getDepth(), 0);
        }
      });
  }

  @Test
  public void testRotateSelectionAndRefusal() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          // The wall runs from (0,500) to (100,500), so turning it by pi/2 about its middle
          // (50,500) makes it vertical at x 50, still 100 long.
          Wall wall = new Wall(0, 500, 100, 500, 10, 250);
          // The room spans x 0 to 400 and y 0 to 100. Turned by pi/2 about its centre (200,50), it
          // would span x 150 to 250 and y -150 to 250, crossing the room at x 100 to 300, y 120 to
          // 220. The rotation is therefore refused and the third point stays at (400,100).
          Room room = newRoomWithWalls(0, 0, 400, 100);
          Room below = newRoomWithWalls(100, 120, 300, 220);
          home.addWall(wall);
          home.addRoom(room);
          home.addRoom(below);
          HomeController controller = newController(home);
          PlanController plan = controller.getPlanController();

          plan.selectItem(wall);
          assertTrue(plan.rotateSelectedItems(Math.PI / 2));
          assertEquals(50, wall.getXStart(), 0.001);
          assertEquals(50, wall.getXEnd(), 0.001);
          assertEquals(100, Math.abs(wall.getYEnd() - wall.getYStart()), 0.001);
          controller.undo();
          assertArrayEquals(new float [] {0, 500, 100, 500},
              new float [] {wall.getXStart(), wall.getYStart(), wall.getXEnd(), wall.getYEnd()}, 0.001f);

          // Turned upright, the room would cross the room below it
          plan.selectItem(room);
          assertFalse(plan.rotateSelectedItems(Math.PI / 2));
          assertArrayEquals(new float [] {400, 100}, room.getPoints() [2], 0.001f);
        }
      });
  }

  static Room newRoomWithWalls(float xMin, float yMin, float xMax, float yMax) {
    Room room = new Room(new float [][] {{xMin, yMin}, {xMax, yMin}, {xMax, yMax}, {xMin, yMax}});
    // These two properties mark the room for RoomWithWallsLayout and RoomWalls.
    room.setProperty(RoomWithWallsLayout.PROPERTY, "1");
    room.setProperty(RoomWalls.RULE, "1;t=10;h=250");
    return room;
  }

  @Test
  public void testWallFaceAdjustmentUndoneAndRedone() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          Wall wall = new Wall(0, 0, 400, 0, 10, 250);
          Wall opposite = new Wall(0, 300, 400, 300, 10, 250);
          home.addWall(wall);
          home.addWall(opposite);
          HomeController controller = newController(home);
          PlanController plan = controller.getPlanController();

          // The walls are parallel with axes 300 apart, 10 thick, so the first face span of the
          // lower wall faces the other wall.
          WallFaceSpan span = plan.getWallFaceSpans(wall).get(0);
          assertSame(opposite, span.opposite);
          // The proposal asks for 320 between interior faces. The lower wall's interior face is at
          // y 5, so the other wall's interior face must sit at y 325 and its axis at 325 + 5 =
          // 330.
          WallFaceAdjustment.Proposal proposal = plan.proposeWallFaceAdjustment(span,
              WallFaceSpan.Reference.INTERIOR, true, 320);
          assertTrue(proposal.isValid());
          assertEquals(300, opposite.getYStart(), 0);
          plan.applyWallFaceAdjustment(proposal);
          assertEquals(330, opposite.getYStart(), 0.001);
          assertEquals(330, opposite.getYEnd(), 0.001);
          controller.undo();
          assertEquals(300, opposite.getYStart(), 0);
          controller.redo();
          assertEquals(330, opposite.getYEnd(), 0.001);
        }
      });
  }

  @Test
  public void testWallStretchRemovalRefusedAcrossDoor() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() throws Exception {
          Home home = new Home();
          Wall wall = new Wall(0, 0, 400, 0, 10, 250);
          home.addWall(wall);
          // The door sits on the wall axis at x 150, with its depth matching the wall's thickness
          // of 10.
          HomeDoorOrWindow door = new HomeDoorOrWindow((CatalogDoorOrWindow)new DefaultFurnitureCatalog()
              .getPieceOfFurnitureWithId("zavia.catalogo.v1.ZAV-036"));
          door.setX(150);
          door.setY(0);
          door.setDepth(10);
          home.addPieceOfFurniture(door);
          HomeController controller = newController(home);
          PlanController plan = controller.getPlanController();

          // The stretch from 100 to 200 covers the door at 150, so removal is refused and neither
          // walls nor polylines change.
          assertFalse(plan.removeWallStretch(100, 0, 200, 0, null));
          assertEquals(Collections.singletonList(wall), home.getWalls());
          assertTrue(home.getPolylines().isEmpty());
          // A typed length keeping clear of the door is accepted
          assertTrue(plan.removeWallStretch(300, 0, 100, 0, 50f));
          assertEquals(2, home.getWalls().size());
          assertEquals(250, wall.getLength(), 0.01);
        }
      });
  }

  @Test
  public void testWallStretchRemovalOpensSideOfRoomWithWalls() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          Room room = newRoomWithWalls(0, 0, 400, 300);
          home.addRoom(room);
          HomeController controller = newController(home);
          PlanController plan = controller.getPlanController();
          // The walls of the room come with its first edit
          plan.moveItems(Collections.singletonList(room), 0, 0.5f);
          plan.moveItems(Collections.singletonList(room), 0, -0.5f);
          assertEquals(4, home.getWalls().size());

          // The stretch runs along the top side from x 100 to 200. The room records the removed
          // range in its property, the side becomes two walls, and redo brings back the single
          // polyline created with the opening.
          assertTrue(plan.removeWallStretch(100, -5, 200, -5, null));
          assertEquals("0:100.00:200.00", room.getProperty(WallRemoval.ROOM_PROPERTY));
          assertEquals(5, home.getWalls().size());
          controller.undo();
          assertEquals(4, home.getWalls().size());
          assertNull(room.getProperty(WallRemoval.ROOM_PROPERTY));
          assertTrue(home.getPolylines().isEmpty());
          controller.redo();
          assertEquals(5, home.getWalls().size());
          assertEquals(1, home.getPolylines().size());

          // Deleting the vão closes the side again
          controller.delete();
          assertTrue(home.getPolylines().isEmpty());
          assertEquals(4, home.getWalls().size());
          assertNull(room.getProperty(WallRemoval.ROOM_PROPERTY));
          controller.undo();
          assertEquals(5, home.getWalls().size());
          assertEquals("0:100.00:200.00", room.getProperty(WallRemoval.ROOM_PROPERTY));
        }
      });
  }
}

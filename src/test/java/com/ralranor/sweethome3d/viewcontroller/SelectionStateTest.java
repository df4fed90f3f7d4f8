/*
 * Checks drags in selection mode through a plan controller that has a PlanComponent as its view: a
 * moved wall carries its bound door, a moved room with walls carries its piece and door, a locked
 * piece stays put, a piece snaps to a wall face, a dragged wall end takes the joined wall along,
 * the rotation indicator turns a piece by a quarter and the arc handle bends a wall. drag sends a
 * move to the start, a press, a move through the midpoint, a move to the end and a release. Most
 * tests run on the event dispatch thread with onEdt and end by checking undo and redo.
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
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.MovementLock;
import com.ralranor.sweethome3d.model.OpeningWallPlacement;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Sash;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.swing.PlanComponent;

public class SelectionStateTest {
  /**
   * Returns the plan controller of the given controller, with a plan component as its view.
   */
  static PlanController plan(HomeController controller) {
    // The new component isn't stored; constructing it gives the plan controller its view.
    new PlanComponent(controller.getHome(), controller.getUserPreferences(), controller.getPlanController());
    return controller.getPlanController();
  }

  static void drag(PlanController plan, float x0, float y0, float x1, float y1) {
    // The pointer is moved to the start before the press, then through the midpoint, so the state
    // sees a move both before the press and during the drag.
    plan.moveMouse(x0, y0);
    plan.pressMouse(x0, y0, 1, false, false);
    plan.moveMouse((x0 + x1) / 2, (y0 + y1) / 2);
    plan.moveMouse(x1, y1);
    plan.releaseMouse(x1, y1);
  }

  @Test
  public void testMovedWallCarriesItsDoor() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          Wall wall = new Wall(0, 0, 400, 0, 10, 250);
          home.addWall(wall);
          HomeDoorOrWindow door = new HomeDoorOrWindow(new CatalogDoorOrWindow("porta", "Porta", "Portas",
              null, null, null, 90, 10, 210, 0, true, 1, 0, 1, 0,
              new Sash [] {new Sash(0, 1, 1, 0, (float)-Math.PI / 2)}, false));
          // The placement is computed against the wall and written into the door before the door
          // is added to the home.
          OpeningWallPlacement.locate(OpeningWallPlacement.Scene.of(home, door), door, wall, 200, 0, 50, 0, false)
              .applyTo(door);
          home.addPieceOfFurniture(door);
          // The door's placed coordinates are kept so the checks below are relative to them.
          float x = door.getX();
          float y = door.getY();
          HomeController controller = newController(home);
          PlanController plan = plan(controller);
          home.setSelectedItems(Collections.<Selectable>singletonList(wall));

          // The wall is grabbed at (100, 0) and moved 60 cm down; the door must move the same 60
          // and stay bound to the wall.
          drag(plan, 100, 0, 100, 60);
          assertEquals(60, wall.getYStart(), 0);
          assertEquals(x, door.getX(), 1E-3);
          assertEquals(y + 60, door.getY(), 1E-3);
          assertTrue(door.isBoundToWall());

          // Undo puts both the wall and the door back, and redo moves both again.
          controller.undo();
          assertEquals(0, wall.getYStart(), 0);
          assertEquals(y, door.getY(), 1E-3);
          controller.redo();
          assertEquals(y + 60, door.getY(), 1E-3);
        }
      });
  }

  @Test
  public void testMovedRoomWithWallsCarriesItsContents() throws Exception {
    Home home = new Home();
    HomeController controller = RoomWithWallsCreationStateTest.newController(home);
    PlanController plan = controller.getPlanController();
    plan.setMode(PlanController.Mode.ROOM_WITH_WALLS_CREATION);
    // This test runs on the test thread; the drag creates the 400 by 300 room and its 15 cm walls.
    drag(plan, 0, 0, 400, 300);
    plan.setMode(PlanController.Mode.SELECTION);
    Room room = home.getRooms().get(0);
    HomePieceOfFurniture piece = HomeControllerTest.newPiece(200, 150);
    home.addPieceOfFurniture(piece);
    HomeDoorOrWindow door = new HomeDoorOrWindow(new CatalogDoorOrWindow("porta", "Porta", "Portas",
        null, null, null, 90, 15, 210, 0, true, 1, 0, 1, 0, new Sash [0], false));
    door.setX(200);
    // y -7.5 is the centre line of the top wall, which is centred 7.5 cm above the room's top
    // side.
    door.setY(-7.5f);
    home.addPieceOfFurniture(door);

    home.setSelectedItems(Collections.<Selectable>singletonList(room));
    // Two edits: the drag moves the room 50 cm right, then moveItems moves the selection 20 cm
    // down.
    drag(plan, 100, 100, 150, 100);
    plan.moveItems(home.getSelectedItems(), 0, 20);
    assertEquals(250, piece.getX(), 1E-3);
    assertEquals(250, door.getX(), 1E-3);
    // -7.5 + 20 = 12.5: the door follows its wall down.
    assertEquals(12.5f, door.getY(), 1E-3);
    // The first undo reverses only the 20 cm move; the second reverses the 50 cm drag.
    controller.undo();
    assertEquals(-7.5f, door.getY(), 1E-3);
    controller.undo();
    assertEquals(200, door.getX(), 1E-3);
    assertEquals(150, piece.getY(), 1E-3);
    // Redo reapplies only the drag, so x is back to 250.
    controller.redo();
    assertEquals(250, door.getX(), 1E-3);
    assertEquals(250, piece.getX(), 1E-3);
  }

  @Test
  public void testLockedPieceDoesNotMove() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          HomePieceOfFurniture piece = HomeControllerTest.newPiece(100, 100);
          home.addPieceOfFurniture(piece);
          MovementLock.setLocked(piece, true);
          HomeController controller = newController(home);
          PlanController plan = plan(controller);
          home.setSelectedItems(Collections.<Selectable>singletonList(piece));

          // The drag tries to move the locked piece 80 cm right and 40 cm down.
          drag(plan, 100, 100, 180, 140);
          assertEquals(100, piece.getX(), 0);
          assertEquals(100, piece.getY(), 0);
          // The test view recorded no undo name, so no edit was registered.
          assertNull(((HomeControllerTest.TestView)controller.getView()).undoName);
        }
      });
  }

  @Test
  public void testMovedPieceSnapsOnWallFace() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          home.addWall(new Wall(0, 0, 400, 0, 10, 250));
          HomePieceOfFurniture piece = HomeControllerTest.newPiece(200, 100);
          home.addPieceOfFurniture(piece);
          HomeController controller = newController(home);
          PlanController plan = plan(controller);
          home.setSelectedItems(Collections.<Selectable>singletonList(piece));

          // The back of the piece comes 3 cm from the face of the wall at y 5, within the margin
          drag(plan, 200, 100, 200, 38);
          assertEquals(35, piece.getY(), 1E-3);
          // With magnetism off, the same 3 cm drag lands exactly where the pointer stops.
          controller.getUserPreferences().setMagnetismEnabled(false);
          drag(plan, 200, 35, 200, 38);
          assertEquals(38, piece.getY(), 1E-3);
        }
      });
  }

  @Test
  public void testDraggedWallEndTakesJoinedWallAlong() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          Wall wall = new Wall(0, 0, 300, 0, 10, 250);
          Wall joined = new Wall(300, 0, 300, 200, 10, 250);
          wall.setWallAtEnd(joined);
          joined.setWallAtStart(wall);
          home.addWall(wall);
          home.addWall(joined);
          HomeController controller = newController(home);
          PlanController plan = plan(controller);
          home.setSelectedItems(Collections.<Selectable>singletonList(wall));

          // The end is dragged from (300, 0) to (341, 4), yet ends at (340, 0); the joined wall's
          // start goes with it and the other end stays put.
          drag(plan, 300, 0, 341, 4);
          assertEquals(340, wall.getXEnd(), 1E-4);
          assertEquals(0, wall.getYEnd(), 1E-4);
          assertEquals(340, joined.getXStart(), 1E-4);
          assertEquals(0, wall.getXStart(), 0);
          // One undo puts back both the wall end and the joined wall's start.
          controller.undo();
          assertEquals(300, wall.getXEnd(), 0);
          assertEquals(300, joined.getXStart(), 0);
        }
      });
  }

  @Test
  public void testRotationIndicatorTurnsPieceByQuarterUndoably() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          HomePieceOfFurniture piece = HomeControllerTest.newPiece(200, 200);
          home.addPieceOfFurniture(piece);
          HomeController controller = newController(home);
          PlanController plan = plan(controller);
          home.setSelectedItems(Collections.<Selectable>singletonList(piece));

          // The indicator's place depends on the plan scale, so it's asked for at the current one.
          float [] indicator = PieceRotationState.getIndicatorLocation(piece, plan.getScale());
          // A quarter turn of the pointer around the piece, a bit short, snaps to 90°
          drag(plan, indicator [0], indicator [1], 200 - (indicator [1] - 200) - 3, 200 + (indicator [0] - 200));
          // The angle snaps to exactly π / 2 and the centre stays at x 200.
          assertEquals(Math.PI / 2, piece.getAngle(), 1E-5);
          assertEquals(200, piece.getX(), 1E-4);
          controller.undo();
          assertEquals(0, piece.getAngle(), 0);
        }
      });
  }

  @Test
  public void testArcHandleBendsWallUndoably() throws Exception {
    onEdt(new HomeControllerTest.Task() {
        public void run() {
          Home home = new Home();
          Wall wall = new Wall(0, 0, 400, 0, 10, 250);
          home.addWall(wall);
          HomeController controller = newController(home);
          PlanController plan = plan(controller);
          home.setSelectedItems(Collections.<Selectable>singletonList(wall));

          // The handle's place is asked for with 1 / scale.
          float [] handle = WallArcHandle.getLocation(wall, 1 / plan.getScale());
          plan.pressMouse(handle [0], handle [1], 1, false, false);
          plan.moveMouse(handle [0], handle [1] - 50);
          // Escape during the drag cancels it, so the wall gets no arc.
          plan.escape();
          assertNull(wall.getArcExtent());

          // The middle of the wall goes 200 cm to the left of its chord: a half circle
          drag(plan, handle [0], handle [1], handle [0], handle [1] - 200);
          // A chord of 400 with its middle pushed 200 cm off it, half the chord, makes a half
          // circle: 180°.
          assertEquals(180, Math.toDegrees(wall.getArcExtent()), 1E-3);
          controller.undo();
          assertNull(wall.getArcExtent());
        }
      });
  }
}

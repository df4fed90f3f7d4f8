/*
 * Exercises HomeController with its plan and furniture controllers: grouping and editing inside a
 * group, copy and paste of joined walls, movement locks, removal of a stretch of wall, plan
 * sheets, confirmation of imported content, walls derived from a room, and cycling a piece through
 * its catalog variants. Most checks run the change, then undo and redo it. Shared helpers serve
 * the other test classes of the package too: onEdt runs a Task on the event dispatch thread and
 * rethrows its failure on the test thread, newController wires a controller to a recording
 * TestView, and newPiece and newOpeningInWall build fixtures.
 */
package com.ralranor.sweethome3d.viewcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.undo.AbstractUndoableEdit;

import org.junit.Test;

import com.ralranor.sweethome3d.io.DefaultFurnitureCatalog;
import com.ralranor.sweethome3d.model.CatalogDoorOrWindow;
import com.ralranor.sweethome3d.model.CatalogPieceOfFurniture;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomeLight;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Label;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.MovementLock;
import com.ralranor.sweethome3d.model.OpeningWallPlacement;
import com.ralranor.sweethome3d.model.PlanSheets;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;

public class HomeControllerTest {
  /**
   * A home view running its later tasks on the event dispatch thread, keeping the undo name
   * and the messages it shows.
   */
  static class TestView implements HomeView {
    /**
     * Last undo text the controller passed to setUndoRedoName; tests only compare how it ends.
     */
    String undoName;
    /**
     * Errors and plain messages go into this one list, in the order they were shown.
     */
    final List<String> messages = new ArrayList<String>();

    /**
     * Posts to the event queue, so work scheduled here runs after the current onEdt task and
     * before any onEdt task queued later.
     */
    public void invokeLater(Runnable runnable) {
      EventQueue.invokeLater(runnable);
    }

    public void setEnabled(ActionType actionType, boolean enabled) {
    }

    public void setUndoRedoName(String undoText, String redoText) {
      this.undoName = undoText;
    }

    public void showError(String message) {
      this.messages.add(message);
    }

    public void showMessage(String message) {
      this.messages.add(message);
    }

    /**
     * The dialog methods return fixed answers at once, so a test never waits on a user.
     */
    public String showInputDialog(String message, String initialValue) {
      return null;
    }

    public Boolean confirmSave(String homeName) {
      return Boolean.FALSE;
    }

    public boolean confirmRecovery(String message) {
      return false;
    }

    public void openHome(Home home) {
    }

    public void closeView() {
    }
  }

  /**
   * Like Runnable, but the body may throw checked exceptions, which onEdt carries back to the test
   * thread.
   */
  interface Task {
    void run() throws Exception;
  }

  /**
   * Runs the task on the event dispatch thread, as the program runs its edits.
   */
  static void onEdt(final Task task) throws Exception {
    // One-element arrays because the anonymous Runnable can only capture final locals, yet it must
    // hand out what it caught.
    final Exception [] failure = new Exception [1];
    final Error [] error = new Error [1];
    // The task's own throwables are caught inside the Runnable, so invokeAndWait returns normally
    // and the original exception, not a wrapper, is rethrown below.
    EventQueue.invokeAndWait(new Runnable() {
        public void run() {
          try {
            task.run();
          } catch (Exception ex) {
            failure [0] = ex;
          } catch (Error ex) {
            // Failed JUnit assertions are Errors, so they are kept here and rethrown so that the
            // test fails.
            error [0] = ex;
          }
        }
      });
    // At most one of the two slots is set, since a single catch runs per task.
    if (failure [0] != null) {
      throw failure [0];
    }
    if (error [0] != null) {
      throw error [0];
    }
  }

  /**
   * Each call builds a controller with new default preferences and its own TestView; tests reach
   * that view again by casting getView.
   */
  static HomeController newController(Home home) {
    HomeController controller = new HomeController(home, new UserPreferences(), null);
    controller.setView(new TestView());
    return controller;
  }

  /**
   * Each call makes a new catalog piece and places it at (x, y).
   */
  static HomePieceOfFurniture newPiece(float x, float y) {
    HomePieceOfFurniture piece = new HomePieceOfFurniture(new CatalogPieceOfFurniture("mesa", "Mesa", "Salas",
        null, null, null, 80, 60, 75, 0, true, null, true, false, true));
    piece.setX(x);
    piece.setY(y);
    return piece;
  }

  @Test
  public void testGroupUngroupAndPasteIntoEditedGroup() throws Exception {
    onEdt(new Task() {
        public void run() {
          Home home = new Home();
          HomePieceOfFurniture piece1 = newPiece(100, 100);
          HomePieceOfFurniture piece2 = newPiece(300, 100);
          home.addPieceOfFurniture(piece1);
          home.addPieceOfFurniture(piece2);
          HomeController controller = newController(home);
          PlanController plan = controller.getPlanController();

          plan.selectItems(Arrays.asList(piece1, piece2));
          // Grouping gives both pieces the same one-level group path.
          plan.groupSelectedItems();
          String [] group = ObjectGroups.getPath(piece1);
          assertEquals(1, group.length);
          assertArrayEquals(group, ObjectGroups.getPath(piece2));

          // Selecting one member outside group edition selects its whole group, hence 2 selected
          // items.
          plan.selectItem(piece1);
          assertEquals(2, home.getSelectedItems().size());
          // Entering the selected group makes its path the edited group.
          plan.editSelectedGroup();
          assertArrayEquals(group, plan.getEditedGroup());
          // Inside group edition the same click selects piece1 alone, so only it is copied.
          plan.selectItem(piece1);
          controller.copy();
          // The pasted copy joins the edited group, giving 3 pieces, with the copy selected first.
          controller.paste();
          assertEquals(3, home.getFurniture().size());
          Selectable copy = home.getSelectedItems().get(0);
          assertTrue(copy != piece1);
          assertArrayEquals(group, ObjectGroups.getPath(copy));

          // Leaving the edition selects the 3 members of the group, which the ungroup step needs.
          plan.exitGroupEdition();
          assertEquals(3, home.getSelectedItems().size());
          // Ungrouping leaves every piece with an empty group path.
          plan.ungroupSelectedItems();
          for (HomePieceOfFurniture piece : home.getFurniture()) {
            assertEquals(0, ObjectGroups.getPath(piece).length);
          }
          // A single undo reverts the ungroup only, so the group path returns.
          controller.undo();
          assertArrayEquals(group, ObjectGroups.getPath(piece2));
        }
      });
  }

  @Test
  public void testPastedWallsKeepTheirJoins() throws Exception {
    onEdt(new Task() {
        public void run() {
          Home home = new Home();
          Wall wall1 = new Wall(0, 0, 100, 0, 10, 250);
          Wall wall2 = new Wall(100, 0, 100, 100, 10, 250);
          // Joins are set in both directions, as a corner of two walls needs.
          wall1.setWallAtEnd(wall2);
          wall2.setWallAtStart(wall1);
          home.addWall(wall1);
          home.addWall(wall2);
          HomeController controller = newController(home);
          controller.copy(Arrays.asList(wall1, wall2));
          controller.paste();
          // The pasted walls are appended after the two originals in the copied order, and their
          // joins point at each other rather than at the originals.
          Wall copy1 = home.getWalls().get(2);
          Wall copy2 = home.getWalls().get(3);
          assertSame(copy2, copy1.getWallAtEnd());
          assertSame(copy1, copy2.getWallAtStart());
        }
      });
  }

  @Test
  public void testLockedPieceMoveRefusedAndUndone() throws Exception {
    // Home and piece are made off the event thread as finals, and the controller sits in an array
    // so that the second task can reach it.
    final Home home = new Home();
    final HomePieceOfFurniture piece = newPiece(100, 100);
    home.addPieceOfFurniture(piece);
    final HomeController [] controller = new HomeController [1];
    onEdt(new Task() {
        public void run() {
          controller [0] = newController(home);
          PlanController plan = controller [0].getPlanController();
          plan.setMovementLocked(Collections.singletonList(piece), true);
          // The move of a locked piece is refused: x stays 100.
          plan.moveItems(Collections.singletonList(piece), 50, 0);
          assertEquals(100, piece.getX(), 0);
          // The undo name is still the one left by the locking, so the refused move posted no
          // edit.
          assertTrue(((TestView)controller [0].getView()).undoName.endsWith("Travar movimento"));

          // An edit moving the piece anyway is undone once posted
          piece.setX(150);
          controller [0].getUndoableEditSupport().postEdit(new AbstractUndoableEdit() {
              @Override
              public void undo() {
                super.undo();
                piece.setX(100);
              }

              @Override
              public void redo() {
                super.redo();
                piece.setX(150);
              }
            });
        }
      });
    // These checks run in a second task, queued behind whatever the first task posted to the event
    // queue, so the work scheduled through the view's invokeLater has already run.
    onEdt(new Task() {
        public void run() {
          TestView view = (TestView)controller [0].getView();
          // The posted edit was undone: the piece is back at x 100 and no undo name replaced the
          // locking one.
          assertEquals(100, piece.getX(), 0);
          // Exactly one message reached the view over the whole test.
          assertEquals(1, view.messages.size());
          assertTrue(view.undoName.endsWith("Travar movimento"));
        }
      });
  }

  @Test
  public void testDeletingVaoRestoresWalls() throws Exception {
    onEdt(new Task() {
        public void run() {
          Home home = new Home();
          Wall wall = new Wall(0, 0, 400, 0, 10, 250);
          // A side colour is set so that the later merge can be checked for keeping it.
          wall.setLeftSideColor(0xFF0000);
          home.addWall(wall);
          HomeController controller = newController(home);
          // Removing the stretch from x 100 to 200 splits the wall: the original is cut to 100
          // long, a second wall is added, and a polyline marking the gap is added and selected.
          assertTrue(controller.getPlanController().removeWallStretch(100, 0, 200, 0, null));
          assertEquals(2, home.getWalls().size());
          assertEquals(100, wall.getLength(), 0.01);
          Polyline vao = home.getPolylines().get(0);
          assertTrue(Vaos.isVao(vao));
          assertEquals(Collections.singletonList(vao), home.getSelectedItems());

          // Deleting the selected gap polyline removes it and joins the pieces back into the
          // original wall, 400 long and with its colour.
          controller.delete();
          assertEquals(0, home.getPolylines().size());
          assertEquals(Collections.singletonList(wall), home.getWalls());
          assertEquals(400, wall.getLength(), 0.01);
          assertEquals(Integer.valueOf(0xFF0000), wall.getLeftSideColor());

          // Undoing the delete brings back the split and the polyline.
          controller.undo();
          assertEquals(2, home.getWalls().size());
          assertEquals(100, wall.getLength(), 0.01);
          assertEquals(1, home.getPolylines().size());
          controller.redo();
          assertEquals(Collections.singletonList(wall), home.getWalls());
          assertEquals(400, wall.getXEnd(), 0.01);
          // The first undo reverts the redone delete and the second reverts the stretch removal,
          // which leaves the single original wall and no polyline.
          controller.undo();
          controller.undo();
          assertEquals(Collections.singletonList(wall), home.getWalls());
          assertEquals(0, home.getPolylines().size());
        }
      });
  }

  @Test
  public void testPlanSheetsUndoneAndRedone() throws Exception {
    onEdt(new Task() {
        public void run() {
          Home home = new Home();
          HomeController controller = newController(home);
          // Encodes a list of one A3 sheet into the string stored as a home property.
          String sheets = PlanSheets.encode(Collections.singletonList(
              PlanSheets.newSheet(PlanSheets.Paper.A3, true, null, 50, 0, 0)));
          // The encoded text is stored as it is, so it can be compared with equals.
          controller.applyPlanSheets(sheets);
          assertEquals(sheets, home.getProperty(PlanSheets.PROPERTY));
          controller.undo();
          // The home had no sheets before, so undo leaves the property null.
          assertNull(home.getProperty(PlanSheets.PROPERTY));
          controller.redo();
          assertEquals(sheets, home.getProperty(PlanSheets.PROPERTY));
          // After redo the stored text decodes back to one sheet.
          assertEquals(1, PlanSheets.read(home).size());
        }
      });
  }

  @Test
  public void testImportConfirmationUndoneAndRedone() throws Exception {
    onEdt(new Task() {
        public void run() throws Exception {
          Home home = new Home();
          HomeController controller = newController(home);
          Wall wall = new Wall(0, 0, 300, 0, 10, 250);
          Room room = new Room(new float [][] {{0, 5}, {300, 5}, {300, 200}, {0, 200}});
          Label label = new Label("Sala", 150, 100);
          // The imported items come with an empty level list and an empty string list.
          controller.confirmImportedContent(new ImportedContent(Arrays.<Selectable>asList(wall, room, label),
              Collections.<Level>emptyList(), Collections.<String>emptyList()));
          assertEquals(Collections.singletonList(wall), home.getWalls());
          assertEquals(Collections.singletonList(room), home.getRooms());
          assertEquals(Collections.singletonList(label), home.getLabels());
          // One undo takes out all three kinds of item together.
          controller.undo();
          assertTrue(home.getWalls().isEmpty());
          assertTrue(home.getRooms().isEmpty());
          assertTrue(home.getLabels().isEmpty());
          controller.redo();
          assertEquals(Collections.singletonList(wall), home.getWalls());
          assertEquals(Collections.singletonList(label), home.getLabels());
        }
      });
  }

  @Test
  public void testRoomWithWallsFollowsEditsThroughUndoAndRedo() throws Exception {
    onEdt(new Task() {
        public void run() {
          Home home = new Home();
          Room room = new Room(new float [][] {{0, 0}, {400, 0}, {400, 300}, {0, 300}});
          // The two properties make the room carry walls derived from it; the home starts with no
          // walls.
          room.setProperty(RoomWithWallsLayout.PROPERTY, "1");
          room.setProperty(RoomWalls.RULE, "1;t=10;h=250");
          home.addRoom(room);
          HomeController controller = newController(home);
          PlanController plan = controller.getPlanController();

          // Moving the room builds 4 walls around its new place, within an edit named for the
          // move.
          plan.moveItems(Collections.singletonList(room), 50, 0);
          assertWallsAround(home, 50, 0, 450, 300);
          assertTrue(((TestView)controller.getView()).undoName.endsWith("Mover"));
          // Undo puts the room back and removes every derived wall, so the walls belong to the
          // move edit.
          controller.undo();
          assertEquals(0, room.getPoints() [0][0], 0);
          assertTrue(home.getWalls().isEmpty());
          controller.redo();
          assertWallsAround(home, 50, 0, 450, 300);
          // A second move rebuilds the walls 20 lower, and its undo goes back to the first move's
          // walls only.
          plan.moveItems(Collections.singletonList(room), 0, 20);
          assertWallsAround(home, 50, 20, 450, 320);
          controller.undo();
          assertWallsAround(home, 50, 0, 450, 300);
        }
      });
  }

  /**
   * Checks that 4 derived walls 10 thick lie just outside the given rectangle.
   */
  private static void assertWallsAround(Home home, float xMin, float yMin, float xMax, float yMax) {
    assertEquals(4, home.getWalls().size());
    // Bounds start at opposite extremes so the first point replaces them; -Float.MAX_VALUE is used
    // because Float.MIN_VALUE is the smallest positive float.
    float [] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
    for (Wall wall : home.getWalls()) {
      assertTrue(RoomWalls.isDerived(wall));
      for (float [] point : wall.getPoints()) {
        bounds [0] = Math.min(bounds [0], point [0]);
        bounds [1] = Math.min(bounds [1], point [1]);
        bounds [2] = Math.max(bounds [2], point [0]);
        bounds [3] = Math.max(bounds [3], point [1]);
      }
    }
    // Each side is pushed out by the 10 cm thickness, so the walls lie wholly outside the room: a
    // room from x 50 to 450 gives walls spanning x 40 to 460.
    assertArrayEquals(new float [] {xMin - 10, yMin - 10, xMax + 10, yMax + 10}, bounds, 0.01f);
  }

  /**
   * Adds the wall, lying along the x axis, to the home and returns a door or window of the
   * catalog placed in it at x.
   */
  static HomeDoorOrWindow newOpeningInWall(Home home, Wall wall, String catalogId, float x) {
    // The wall is added to the home here, but the opening is not; the caller must add it.
    home.addWall(wall);
    // The cast requires that the id names a door or window of the default catalog.
    HomeDoorOrWindow opening = new HomeDoorOrWindow((CatalogDoorOrWindow)new DefaultFurnitureCatalog()
        .getPieceOfFurnitureWithId(catalogId));
    // The opening is located at x along the wall, which lies on the x axis, and the placement is
    // applied to it.
    OpeningWallPlacement.locate(OpeningWallPlacement.Scene.of(home, opening), opening, wall, x, 0, 0, 0, true)
        .applyTo(opening);
    return opening;
  }

  @Test
  public void testDoorTypeCycleWrapsToFirstVariantInItsWall() throws Exception {
    onEdt(new Task() {
        public void run() {
          Home home = new Home();
          Wall wall = new Wall(0, 0, 400, 0, 12, 250);
          // The last variant of the door family
          HomeDoorOrWindow door = newOpeningInWall(home, wall, "zavia.catalogo.v1.ZAV-037", 200);
          home.addPieceOfFurniture(door);
          home.setSelectedItems(Collections.singletonList(door));
          HomeController controller = newController(home);
          // Cycling from the last variant wraps to the first one and replaces the piece.
          controller.getFurnitureController().cycleSelectedFurnitureType();
          HomeDoorOrWindow first = (HomeDoorOrWindow)home.getFurniture().get(0);
          assertEquals("zavia.catalogo.v1.ZAV-036", first.getCatalogId());
          // The replacement stays hosted in the same wall, at the same x 200.
          assertSame(wall, OpeningWallPlacement.findHost(OpeningWallPlacement.Scene.of(home, first), first));
          assertEquals(200, first.getX(), 0.01f);
          controller.undo();
          // Undo restores the original door object in the furniture list.
          assertEquals(Arrays.asList(door), home.getFurniture());
        }
      });
  }

  @Test
  public void testDoorTypeCycleTakesOnlyVariantsFittingItsWall() throws Exception {
    onEdt(new Task() {
        public void run() {
          Home home = new Home();
          // A wall 155 long, with the door centred at 77.5.
          Wall wall = new Wall(0, 0, 155, 0, 12, 250);
          // The 149 cm door, hinge side flipped and locked
          HomeDoorOrWindow door = newOpeningInWall(home, wall, "zavia.variantes.v1.porta-duas-folhas", 77.5f);
          door.setModelMirrored(true);
          MovementLock.setLocked(door, true);
          home.addPieceOfFurniture(door);
          home.setSelectedItems(Collections.singletonList(door));
          HomeController controller = newController(home);

          // The 160 cm door is passed over for the 87 cm one, which keeps id, lock and hinge side
          controller.getFurnitureController().cycleSelectedFurnitureType();
          HomeDoorOrWindow cycled = (HomeDoorOrWindow)home.getFurniture().get(0);
          // The cycled door keeps the id, the lock and the mirroring of the door it replaces.
          assertEquals("zavia.catalogo.v1.ZAV-036", cycled.getCatalogId());
          assertSame(wall, OpeningWallPlacement.findHost(OpeningWallPlacement.Scene.of(home, cycled), cycled));
          assertEquals(door.getId(), cycled.getId());
          assertTrue(MovementLock.isLocked(cycled));
          assertTrue(cycled.isModelMirrored());

          // In a 120 cm wall, no other variant fits: nothing changes
          wall.setXEnd(120);
          cycled.setX(60);
          controller.getFurnitureController().cycleSelectedFurnitureType();
          // The same object is still the only piece, so nothing was replaced.
          assertEquals(Arrays.asList(cycled), home.getFurniture());
          // One undo goes straight back to the first door, so the cycle that found nothing posted
          // no edit.
          controller.undo();
          assertEquals(Arrays.asList(door), home.getFurniture());
        }
      });
  }

  @Test
  public void testLampTypeCycleKeepsALight() throws Exception {
    onEdt(new Task() {
        public void run() {
          Home home = new Home();
          HomeController controller = newController(home);
          // The added piece becomes the selection that the cycle below works on.
          controller.getFurnitureController().addPieceOfFurniture(
              new DefaultFurnitureCatalog().getPieceOfFurnitureWithId("zavia.catalogo.v1.ZAV-047"), 100, 100);
          String id = home.getFurniture().get(0).getId();
          controller.getFurnitureController().cycleSelectedFurnitureType();
          HomeLight lamp = (HomeLight)home.getFurniture().get(0);
          // The cycled piece keeps the id of the added one and is a light with one light source.
          assertEquals(id, lamp.getId());
          assertEquals("zavia.refinado.v1.abajur", lamp.getCatalogId());
          assertEquals(1, lamp.getLightSources().length);
        }
      });
  }
}

/*
 * Drives HomePane windows made by createHomeFrame through their plan context menu, their action
 * map and their dialogs, then checks the resulting home. The tests cover wall joining, unifying,
 * reversing and splitting, the visitor marker, modify dialogs, the refusal of sizes of zero or
 * less, save and reopen, image paste, dimension adjustment, a locked rotation, catalog lamps,
 * furniture commands and an appearance shared between windows. Swing work runs on the event
 * dispatch thread through onEdt, and the test thread only waits, polling for an active window or a
 * shown option pane. Actions that open a dialog are posted with invokeLater, so that this thread
 * stays free to find the dialog with showingOptionPane and close it by setting a value.
 */
package com.ralranor.sweethome3d.swing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.media.j3d.SpotLight;
import javax.swing.ActionMap;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.vecmath.Vector3f;

import org.junit.Test;

import com.ralranor.sweethome3d.io.DefaultFurnitureCatalog;
import com.ralranor.sweethome3d.io.HomeFileRecorder;
import com.ralranor.sweethome3d.j3d.HomePieceOfFurniture3D;
import com.ralranor.sweethome3d.model.CatalogPieceOfFurniture;
import com.ralranor.sweethome3d.model.Compass;
import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.DimensionLineReference;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeFurnitureGroup;
import com.ralranor.sweethome3d.model.HomeLight;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Label;
import com.ralranor.sweethome3d.model.MovementLock;
import com.ralranor.sweethome3d.model.ObserverCamera;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.model.WallFaceSpan;
import com.ralranor.sweethome3d.viewcontroller.ContentManager;
import com.ralranor.sweethome3d.viewcontroller.HomeView;
import com.ralranor.sweethome3d.viewcontroller.PlanController;
import com.ralranor.sweethome3d.viewcontroller.View;

/**
 * The main window as the user works in it: the context menu of two walls, saving and reopening
 * through the File actions, and pasting an image.
 */
public class HomePaneTest {
  /**
   * Like Runnable, but allowed to throw checked exceptions, so reflective calls and file work can
   * run on the event thread.
   */
  private interface Task {
    void run() throws Exception;
  }

  /**
   * Exceptions from the task are kept in the one-element array and rethrown on the calling thread;
   * an AssertionError escapes the catch and reaches the caller as the InvocationTargetException of
   * invokeAndWait.
   */
  private static void onEdt(final Task task) throws Exception {
    final Exception [] failure = new Exception [1];
    EventQueue.invokeAndWait(new Runnable() {
        public void run() {
          try {
            task.run();
          } catch (Exception ex) {
            failure [0] = ex;
          }
        }
      });
    if (failure [0] != null) {
      throw failure [0];
    }
  }

  /**
   * A content manager answering always the same file.
   */
  private static ContentManager answering(final String path) {
    // Every open or save request returns the given path without showing anything, whatever its
    // title or content type, so File actions run with no user input.
    return new ContentManager() {
        public String showOpenDialog(View parentView, String dialogTitle, ContentType contentType) {
          return path;
        }

        public String showSaveDialog(View parentView, String dialogTitle, ContentType contentType, String name) {
          return path;
        }
      };
  }

  /**
   * Links the end of the first wall to the start of the second in both directions before adding
   * both, and returns the first.
   */
  private static Wall joined(Home home, Wall wall1, Wall wall2) {
    wall1.setWallAtEnd(wall2);
    wall2.setWallAtStart(wall1);
    home.addWall(wall1);
    home.addWall(wall2);
    return wall1;
  }

  @Test
  public void testWallPairMenuJoinsAndUnifies() throws Exception {
    final Home home = new Home();
    // left and right are collinear on y 0 and joined at x 200. upright and lying stay apart:
    // upright ends at y 300 and lying starts at x 610, so joining them must extend both to the
    // corner at (600, 400).
    final Wall left = new Wall(0, 0, 200, 0, 20, 250);
    final Wall right = new Wall(200, 0, 400, 0, 20, 250);
    joined(home, left, right);
    final Wall upright = new Wall(600, 10, 600, 300, 20, 250);
    final Wall lying = new Wall(610, 400, 900, 400, 20, 250);
    home.addWall(upright);
    home.addWall(lying);
    final JFrame [] frames = new JFrame [1];
    onEdt(new Task() {
        public void run() throws Exception {
          frames [0] = HomePane.createHomeFrame(home, new UserPreferences(), null);
          frames [0].setVisible(true);
          frames [0].toFront();
        }
      });
    // The menu acts only in the active window that shows it
    for (long end = System.currentTimeMillis() + 10000; !frames [0].isActive() && System.currentTimeMillis() < end; ) {
      Thread.sleep(50);
    }
    onEdt(new Task() {
        public void run() throws Exception {
          JFrame frame = frames [0];
          HomePane pane = (HomePane)frame.getRootPane();
          PlanComponent plan = pane.getPlanPanel().getPlanComponent();
          // Gives the plan its preferred size before model points are converted to pixels and the
          // menu is prepared at one of them.
          plan.setSize(plan.getPreferredSize());
          PlanContextPopupMenu menu = (PlanContextPopupMenu)plan.getComponentPopupMenu();

          // Two collinear walls: unify merges them
          home.setSelectedItems(Arrays.<Selectable>asList(left, right));
          // prepare builds the menu for the pixel and returns whether it has anything to show; the
          // point (100, 0) lies on left.
          assertTrue(menu.prepare(plan, plan.convertXModelToPixel(100), plan.convertYModelToPixel(0)));
          JMenuItem unify = findItem(menu, "Unificar paredes");
          assertNotNull(unify);
          assertTrue(unify.isEnabled());
          unify.doClick();
          // Unifying keeps left, stretched to right's end at x 400, and removes right from the
          // list of walls.
          assertEquals(Arrays.asList(left, upright, lying), home.getWalls());
          assertEquals(400, left.getXEnd(), 0.01f);

          // Two walls meeting at a corner: join extends them to their crossing
          home.setSelectedItems(Arrays.<Selectable>asList(upright, lying));
          assertTrue(menu.prepare(plan, plan.convertXModelToPixel(600), plan.convertYModelToPixel(150)));
          JMenuItem join = findItem(menu, "Unir paredes");
          assertNotNull(join);
          join.doClick();
          // upright runs from (600, 10) to (600, 300) and lying from (610, 400) to (900, 400);
          // their lines cross at (600, 400), so upright's end moves to y 400, lying's start moves
          // to x 600, and the two are then linked.
          assertEquals(400, upright.getYEnd(), 0.01f);
          assertEquals(600, lying.getXStart(), 0.01f);
          assertTrue(upright.getWallAtEnd() == lying && lying.getWallAtStart() == upright);
          frame.dispose();
        }
      });
  }

  @Test
  public void testVisitorMarkerPickedDraggedAndModified() throws Exception {
    final Home home = new Home();
    home.addRoom(new Room(new float [][] {{0, 0}, {300, 0}, {300, 300}, {0, 300}}));
    final ObserverCamera camera = home.getObserverCamera();
    final JFrame frame = showFrame(home);
    onEdt(new Task() {
        public void run() throws Exception {
          HomePane pane = (HomePane)frame.getRootPane();
          PlanComponent plan = pane.getPlanPanel().getPlanComponent();
          plan.setSize(plan.getPreferredSize());
          PlanContextPopupMenu menu = (PlanContextPopupMenu)plan.getComponentPopupMenu();
          // The camera's starting point, which is (50, 50) as the undo checks below show,
          // converted to pixels.
          int x = plan.convertXModelToPixel(camera.getX());
          int y = plan.convertYModelToPixel(camera.getY());

          // Picked above the room within the marker's half sizes, never deleted or copied
          assertTrue(menu.prepare(plan, x + (int)VisitorMarker.HALF_WIDTH - 1, y + (int)VisitorMarker.HALF_HEIGHT - 1));
          assertNotNull(findItem(menu, "Modificar visitante"));
          assertNull(findItem(menu, "Excluir"));
          assertEquals(Arrays.asList(camera), home.getSelectedItems());
          // With only the visitor selected, the delete and copy actions are disabled.
          assertFalse(pane.getActionMap().get(HomeView.ActionType.DELETE).isEnabled());
          assertFalse(pane.getActionMap().get(HomeView.ActionType.COPY).isEnabled());
          // Reads the private planController field of the pane by reflection.
          PlanController controller = (PlanController)field(pane, "planController");
          // Two pixels past the half width the marker no longer covers the point, so the room
          // under it is picked instead.
          assertTrue(controller.getSelectableItemAt(plan.convertXPixelToModel(x + (int)VisitorMarker.HALF_WIDTH + 2),
              camera.getY()) instanceof Room);

          // Dragged in the selection mode, as one undoable move
          plan.dispatchEvent(new MouseEvent(plan, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
              x, y, 1, false, MouseEvent.BUTTON1));
          plan.dispatchEvent(new MouseEvent(plan, MouseEvent.MOUSE_DRAGGED, 0, InputEvent.BUTTON1_DOWN_MASK,
              x + 100, y + 40, 1, false, MouseEvent.NOBUTTON));
          plan.dispatchEvent(new MouseEvent(plan, MouseEvent.MOUSE_RELEASED, 0, 0,
              x + 100, y + 40, 1, false, MouseEvent.BUTTON1));
          float movedX = camera.getX();
          // Pixel offsets divided by the plan scale give model units, and the tolerance is one
          // pixel in model units.
          assertEquals(50 + 100 / plan.getScale(), movedX, 1 / plan.getScale());
          assertEquals(50 + 40 / plan.getScale(), camera.getY(), 1 / plan.getScale());
          // A single undo restores both coordinates, so the drag was recorded as one edit.
          pane.getActionMap().get(HomeView.ActionType.UNDO).actionPerformed(null);
          assertEquals(50, camera.getX(), 0);
          assertEquals(50, camera.getY(), 0);
          pane.getActionMap().get(HomeView.ActionType.REDO).actionPerformed(null);
          assertEquals(movedX, camera.getX(), 0);

          // The apply step of its dialog refuses an eye height of 0 and undoes its changes
          assertFalse(controller.modifyObserverCamera(10, 20, 0, 1));
          assertEquals(170, camera.getZ(), 0);
          assertTrue(controller.modifyObserverCamera(10, 20, 160, 1));
          assertArrayEquals(new float [] {10, 20, 160, 1},
              new float [] {camera.getX(), camera.getY(), camera.getZ(), camera.getYaw()}, 0);
          // The same values, a turn more, record no edit, nor do those of the compass
          assertTrue(controller.modifyObserverCamera(10, 20, 160, 1 + (float)(2 * Math.PI)));
          Compass compass = home.getCompass();
          controller.modifyCompass(compass.getLatitude(), compass.getLongitude(),
              compass.getNorthDirection() + (float)(2 * Math.PI), compass.getTimeZone());
          // Neither of the two calls above recorded an edit, so this undo reverts the accepted
          // change to 10, 20, 160, 1 and restores the dragged x and the height 170.
          pane.getActionMap().get(HomeView.ActionType.UNDO).actionPerformed(null);
          assertArrayEquals(new float [] {movedX, 170},  new float [] {camera.getX(), camera.getZ()}, 0);
          frame.dispose();
        }
      });
  }

  @Test
  public void testModifyCommandsOfPlanMenu() throws Exception {
    final Home home = new Home();
    final Wall wall = new Wall(0, 0, 300, 0, 10, 250);
    home.addWall(wall);
    home.addRoom(new Room(new float [][] {{0, 100}, {200, 100}, {200, 300}, {0, 300}}));
    // 80, 60 and 75 are width, depth and height, as the undo checks below confirm.
    final HomePieceOfFurniture piece = new HomePieceOfFurniture(new CatalogPieceOfFurniture("mesa", "Mesa",
        "Salas", null, null, null, 80, 60, 75, 0, true, null, true, false, true));
    piece.setX(500);
    piece.setY(200);
    home.addPieceOfFurniture(piece);
    home.addPolyline(new Polyline(new float [][] {{400, 400}, {600, 400}}));
    home.addDimensionLine(new DimensionLine(0, -100, 300, -100, 0));
    home.addLabel(new Label("Nota", 700, 200));
    final JFrame frame = showFrame(home);
    // Each point lies on one kind of item: inside the room, on the polyline, on the dimension line
    // at y -100 and on the label; at (-100, 50) the menu must offer the compass item.
    float [][] points = {{100, 200}, {500, 400}, {150, -100}, {700, 200}, {-100, 50}};
    String [] names = {"Modificar cômodos", "Modificar linhas", "Modificar cotas", "Modificar textos",
        "Modificar bússola"};
    for (int i = 0; i < points.length; i++) {
      // Items are looked up by prefix; the name is the assertion message, so a failure shows which
      // item is missing.
      assertNotNull(names [i], menuItem(frame, points [i][0], points [i][1], names [i]));
    }
    // The dialogs of the wall and of the piece, filled as the user would, empty fields keeping values
    fillDialog(menuItem(frame, 150, 0, "Modificar paredes"), "30", "");
    // Fields are filled in the dialog's order: name, width, an empty depth, height, elevation and
    // angle 90, taken as degrees, since the angle becomes pi/2.
    fillDialog(menuItem(frame, 500, 200, "Modificar móveis"), "Mesa alta", "120", "", "90", "10", "90");
    onEdt(new Task() {
        public void run() throws Exception {
          ActionMap actions = frame.getRootPane().getActionMap();
          assertEquals(30, wall.getThickness(), 0);
          assertEquals(250, wall.getHeight(), 0);
          assertEquals(Arrays.asList("Mesa alta", 120f, 60f, 90f, 10f), Arrays.asList(piece.getName(),
              piece.getWidth(), piece.getDepth(), piece.getHeight(), piece.getElevation()));
          assertEquals(Math.PI / 2, piece.getAngle(), 1E-5);
          // The piece dialog was applied last, so the first undo reverts all of its changes in one
          // step and the second undo reverts the wall.
          actions.get(HomeView.ActionType.UNDO).actionPerformed(null);
          assertEquals(Arrays.asList("Mesa", 80f, 60f, 75f, 0f, 0f), Arrays.asList(piece.getName(),
              piece.getWidth(), piece.getDepth(), piece.getHeight(), piece.getElevation(), piece.getAngle()));
          actions.get(HomeView.ActionType.UNDO).actionPerformed(null);
          assertEquals(10, wall.getThickness(), 0);
          actions.get(HomeView.ActionType.REDO).actionPerformed(null);
          assertEquals(30, wall.getThickness(), 0);
          frame.dispose();
        }
      });
  }

  @Test
  public void testModifyRefusesSizeOfZeroOrLess() throws Exception {
    final Home home = new Home();
    final Wall wall = new Wall(0, 0, 300, 0, 10, 250);
    home.addWall(wall);
    final JFrame frame = showFrame(home);
    // Thickness 0 with height 300: the whole dialog is refused, so even the valid height is not
    // applied.
    fillDialog(menuItem(frame, 150, 0, "Modificar paredes"), "0", "300");
    // Waits for the message dialog raised by the refusal.
    final JOptionPane message = showingOptionPane();
    onEdt(new Task() {
        public void run() throws Exception {
          assertEquals("As medidas devem ser maiores que zero. Nada foi alterado.", message.getMessage());
          // Setting the value closes the message dialog.
          message.setValue(JOptionPane.OK_OPTION);
          assertEquals(10, wall.getThickness(), 0);
          assertEquals(250, wall.getHeight(), 0);
          // Nothing was changed, so the home still counts as unmodified.
          assertFalse(home.isModified());
          frame.dispose();
        }
      });
  }

  /**
   * Returns a new visible and active window of the home.
   */
  private static JFrame showFrame(final Home home) throws Exception {
    final JFrame [] frame = new JFrame [1];
    onEdt(new Task() {
        public void run() throws Exception {
          frame [0] = HomePane.createHomeFrame(home, new UserPreferences(), null);
          frame [0].setVisible(true);
          frame [0].toFront();
        }
      });
    waitActive(frame [0]);
    return frame [0];
  }

  /**
   * Waits until the window is active, as the plan menu acts only then, and a closed dialog gives
   * the focus back to its window later.
   */
  private static void waitActive(JFrame frame) throws InterruptedException {
    // Polls every 50 ms for at most 10 seconds, and returns even if the window never became
    // active.
    for (long end = System.currentTimeMillis() + 10000; !frame.isActive() && System.currentTimeMillis() < end; ) {
      Thread.sleep(50);
    }
  }

  /**
   * Returns the item of the given text in the plan menu opened at a point of the plan.
   */
  private static JMenuItem menuItem(final JFrame frame, final float x, final float y, final String text) throws Exception {
    final JMenuItem [] item = new JMenuItem [1];
    waitActive(frame);
    // The item is found on the event thread and handed back through the one-element array.
    onEdt(() -> item [0] = menuItemAt(frame, x, y, text));
    return item [0];
  }

  private static JMenuItem menuItemAt(JFrame frame, float x, float y, String text) {
    PlanComponent plan = ((HomePane)frame.getRootPane()).getPlanPanel().getPlanComponent();
    plan.setSize(plan.getPreferredSize());
    PlanContextPopupMenu menu = (PlanContextPopupMenu)plan.getComponentPopupMenu();
    // Returns null both when the menu has nothing to show at that point and when no item begins
    // with the text.
    return menu.prepare(plan, plan.convertXModelToPixel(x), plan.convertYModelToPixel(y))
        ? findItem(menu, text) : null;
  }

  /**
   * Clicks a menu item opening a dialog, types the given texts in its fields, and accepts it.
   */
  private static void fillDialog(final JMenuItem item, final String ... texts) throws Exception {
    // Posted with invokeLater, so the test thread is free to poll for the dialog that the click
    // opens.
    EventQueue.invokeLater(() -> item.doClick());
    final JOptionPane dialog = showingOptionPane();
    onEdt(new Task() {
        public void run() throws Exception {
          List<JTextField> fields = new ArrayList<JTextField>();
          findFields(dialog, fields);
          // Texts fill the fields in the depth-first order that findFields meets them; extra
          // fields keep their contents, and more texts than fields throw an
          // IndexOutOfBoundsException.
          for (int i = 0; i < texts.length; i++) {
            fields.get(i).setText(texts [i]);
          }
          // Setting the value closes the dialog with OK as the chosen option.
          dialog.setValue(JOptionPane.OK_OPTION);
        }
      });
  }

  /**
   * getDeclaredField finds only fields declared on the object's own class, not those of its
   * superclasses; the field is made accessible before it is read.
   */
  private static Object field(Object object, String name) throws Exception {
    java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
    field.setAccessible(true);
    return field.get(object);
  }

  /**
   * Waits for a dialog of an option pane to show, and returns its option pane.
   */
  private static JOptionPane showingOptionPane() throws Exception {
    // Checks at once, then every 50 ms for at most 10 seconds, and returns null when no option
    // pane shows by then.
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      final JOptionPane [] pane = new JOptionPane [1];
      onEdt(new Task() {
          public void run() {
            // When several such dialogs are showing, the last one in the window list wins.
            for (Window window : Window.getWindows()) {
              if (window instanceof JDialog && window.isShowing()
                  && ((JDialog)window).getContentPane().getComponentCount() > 0
                  && ((JDialog)window).getContentPane().getComponent(0) instanceof JOptionPane) {
                pane [0] = (JOptionPane)((JDialog)window).getContentPane().getComponent(0);
              }
            }
          }
        });
      if (pane [0] != null) {
        return pane [0];
      }
    }
    return null;
  }

  /**
   * Collects text fields depth first; the children of a text field itself are not searched.
   */
  private static void findFields(Container container, List<JTextField> fields) {
    for (Component component : container.getComponents()) {
      if (component instanceof JTextField) {
        fields.add((JTextField)component);
      } else if (component instanceof Container) {
        findFields((Container)component, fields);
      }
    }
  }

  private static JMenuItem findItem(Container menu, String text) {
    for (Component component : menu.getComponents()) {
      // Takes the first direct child whose text begins with the given text, so a nested menu is
      // reached only through its popup menu, as appearanceItem does.
      if (component instanceof JMenuItem && ((JMenuItem)component).getText().startsWith(text)) {
        return (JMenuItem)component;
      }
    }
    return null;
  }

  @Test
  public void testSaveAndReopenThroughFileActions() throws Exception {
    // Only an unused path is wanted, so the new file is deleted and SAVE_AS writes it afresh.
    final File file = File.createTempFile("casa", ".zav");
    file.delete();
    onEdt(new Task() {
        public void run() throws Exception {
          Home home = new Home();
          joined(home, new Wall(0, 0, 300, 0, 15, 250), new Wall(300, 0, 300, 200, 15, 250));
          home.addRoom(new Room(new float [][] {{0, 0}, {300, 0}, {300, 200}}));
          JFrame frame = HomePane.createHomeFrame(home, new UserPreferences(), answering(file.getPath()));
          HomePane pane = (HomePane)frame.getRootPane();
          // The content manager answers the temporary path, so SAVE_AS saves there without a
          // dialog and the home takes that path as its name.
          pane.getActionMap().get(HomeView.ActionType.SAVE_AS).actionPerformed(null);
          assertTrue(file.isFile());
          assertEquals(file.getPath(), home.getName());
          // Frames that exist before OPEN, so what remains after removing them is the one window
          // opened for the file.
          List<Frame> before = Arrays.asList(Frame.getFrames());
          pane.getActionMap().get(HomeView.ActionType.OPEN).actionPerformed(null);
          List<Frame> opened = new ArrayList<Frame>(Arrays.asList(Frame.getFrames()));
          opened.removeAll(before);
          assertEquals(1, opened.size());
          // homeOf reads the private home field of HomePane by reflection.
          Home reopened = homeOf((JFrame)opened.get(0));
          assertEquals(2, reopened.getWalls().size());
          // The link between the two walls must survive the save and the reload.
          assertTrue(reopened.getWalls().get(0).getWallAtEnd() == reopened.getWalls().get(1));
          assertEquals(1, reopened.getRooms().size());
          opened.get(0).dispose();
          frame.dispose();
        }
      });
    file.delete();
  }

  private static Home homeOf(JFrame frame) throws Exception {
    java.lang.reflect.Field field = HomePane.class.getDeclaredField("home");
    field.setAccessible(true);
    return (Home)field.get(frame.getRootPane());
  }

  @Test
  public void testPastedImageBecomesImageFloor() throws Exception {
    onEdt(new Task() {
        public void run() throws Exception {
          Home home = new Home();
          JFrame frame = HomePane.createHomeFrame(home, new UserPreferences(), null);
          PlanComponent plan = ((HomePane)frame.getRootPane()).getPlanPanel().getPlanComponent();
          // 40 x 20 pixels, so a floor texture that keeps the image's proportions has a width over
          // height of 2.
          final BufferedImage image = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
          Transferable transferable = new Transferable() {
              public DataFlavor [] getTransferDataFlavors() {
                return new DataFlavor [] {DataFlavor.imageFlavor};
              }

              public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.imageFlavor.equals(flavor);
              }

              public Object getTransferData(DataFlavor flavor) {
                return image;
              }
            };
          TransferHandler handler = plan.getTransferHandler();
          // Imports straight through the plan's transfer handler, with no clipboard involved.
          assertTrue(handler.importData(new TransferHandler.TransferSupport(plan, transferable)));
          assertEquals(1, home.getRooms().size());
          Room room = home.getRooms().get(0);
          assertTrue(room.isImageFloor());
          assertTrue(room.getFloorTexture().isFittingArea());
          assertEquals(2f, room.getFloorTexture().getWidth() / room.getFloorTexture().getHeight(), 0.01f);
          frame.dispose();
        }
      });
  }

  /**
   * Performs an action of the pane later and returns the dialog it opens, once shown.
   */
  private static JOptionPane dialogOf(final HomePane pane, final HomeView.ActionType type) throws Exception {
    // Posted later so the action can open its dialog while this thread waits for it.
    EventQueue.invokeLater(() -> pane.getActionMap().get(type).actionPerformed(null));
    final JOptionPane optionPane = showingOptionPane();
    if (optionPane == null) {
      throw new AssertionError("No dialog");
    }
    // The dialog is closed at once; its option pane stays readable for the checks made afterwards.
    onEdt(() -> SwingUtilities.getWindowAncestor(optionPane).dispose());
    return optionPane;
  }

  @Test
  public void testAdjustDimensionOpensOnTheAttachedFaces() throws Exception {
    // A room 285 x 250 inside its walls, on their left faces, and a wall 90 cm west of it
    final Home home = new Home();
    // Four walls of thickness 10 around a 295 x 260 outline, each linked to the next so that they
    // close a loop.
    Wall [] walls = {new Wall(0, 0, 0, 260, 10, 250), new Wall(0, 260, 295, 260, 10, 250),
                     new Wall(295, 260, 295, 0, 10, 250), new Wall(295, 0, 0, 0, 10, 250)};
    for (int i = 0; i < walls.length; i++) {
      walls [i].setWallAtEnd(walls [(i + 1) % 4]);
      walls [(i + 1) % 4].setWallAtStart(walls [i]);
      home.addWall(walls [i]);
    }
    // A parallel wall outside, 100 cm west of the west wall's centre line.
    home.addWall(new Wall(-100, 0, -100, 260, 10, 250));
    // The west wall is centred on x 0 and the east wall on x 295; their left faces at x 5 and x
    // 290 are 285 apart, the length of this line.
    DimensionLine width = new DimensionLine(5, 130, 290, 130, 0);
    width.setProperty(DimensionLineReference.START,
        new DimensionLineReference(walls [0].getId(), DimensionLineReference.Feature.LEFT_FACE, 0.5).encode());
    width.setProperty(DimensionLineReference.END,
        new DimensionLineReference(walls [2].getId(), DimensionLineReference.Feature.LEFT_FACE, 0.5).encode());
    // The length of the north wall, between its own corners
    DimensionLine length = new DimensionLine(290, 5, 5, 5, 20);
    length.setProperty(DimensionLineReference.START,
        new DimensionLineReference(walls [3].getId(), DimensionLineReference.Feature.LEFT_START, 0).encode());
    length.setProperty(DimensionLineReference.END,
        new DimensionLineReference(walls [3].getId(), DimensionLineReference.Feature.LEFT_END, 0).encode());
    home.addDimensionLine(width);
    home.addDimensionLine(length);
    final JFrame [] frame = new JFrame [1];
    onEdt(() -> frame [0] = HomePane.createHomeFrame(home, new UserPreferences(), null));
    HomePane pane = (HomePane)frame [0].getRootPane();

    onEdt(() -> home.setSelectedItems(Arrays.<Selectable>asList(width)));
    // The dialog's message is an AdjustDimensionPanel; its proposal's span names the wall found
    // opposite and the interior distance.
    WallFaceSpan span = ((AdjustDimensionPanel)dialogOf(pane, HomeView.ActionType.ADJUST_DIMENSION)
        .getMessage()).getProposal().span;
    // The east wall, not the outer wall at x -100, is found opposite, and the interior is 285.
    assertSame(walls [2], span.opposite);
    assertEquals(285, span.interior, 0.01);
    onEdt(() -> home.setSelectedItems(Arrays.<Selectable>asList(length)));
    // For a dimension between the north wall's own corners, the action shows a plain message
    // instead of the panel.
    assertEquals("Nenhuma parede paralela foi encontrada diante das faces desta parede.",
        dialogOf(pane, HomeView.ActionType.ADJUST_DIMENSION).getMessage());
    onEdt(() -> frame [0].dispose());
  }

  @Test
  public void testLockedRotationTellsTheLock() throws Exception {
    final Home home = new Home();
    final HomePieceOfFurniture piece = new HomePieceOfFurniture(new CatalogPieceOfFurniture("mesa", "Mesa",
        "Salas", null, null, null, 80, 60, 75, 0, true, null, true, false, true));
    home.addPieceOfFurniture(piece);
    // The lock makes ROTATE_OBJECTS show a message and leave the angle at 0.
    MovementLock.setLocked(piece, true);
    final JFrame [] frame = new JFrame [1];
    onEdt(() -> {
        frame [0] = HomePane.createHomeFrame(home, new UserPreferences(), null);
        home.setSelectedItems(Arrays.<Selectable>asList(piece));
      });
    assertEquals("Objeto travado: destrave-o para mover",
        dialogOf((HomePane)frame [0].getRootPane(), HomeView.ActionType.ROTATE_OBJECTS).getMessage());
    assertEquals(0, piece.getAngle(), 0);
    onEdt(() -> frame [0].dispose());
  }

  @Test
  public void testCatalogLampIsSavedAsLightAndLit() throws Exception {
    final File file = File.createTempFile("casa", ".zav");
    onEdt(() -> {
        Home home = new Home();
        JFrame frame = HomePane.createHomeFrame(home, new UserPreferences(), answering(file.getPath()));
        HomePane pane = (HomePane)frame.getRootPane();
        // The catalog list is found by its component name.
        JList<?> catalog = (JList<?>)findNamed(pane, "catalog");
        for (int i = 0; i < catalog.getModel().getSize(); i++) {
          // Selects the item named Arandela; if several match, the last of them stays selected.
          if (((CatalogPieceOfFurniture)catalog.getModel().getElementAt(i)).getName().equals("Arandela")) {
            catalog.setSelectedIndex(i);
          }
        }
        // Runs the list's own addPiece action; undo then redo checks that adding the piece is one
        // edit that can come back.
        catalog.getActionMap().get("addPiece").actionPerformed(null);
        pane.getActionMap().get(HomeView.ActionType.UNDO).actionPerformed(null);
        assertTrue(home.getFurniture().isEmpty());
        pane.getActionMap().get(HomeView.ActionType.REDO).actionPerformed(null);
        pane.getActionMap().get(HomeView.ActionType.SAVE_AS).actionPerformed(null);
        frame.dispose();

        // Reads the file back on its own, without a window; the first piece must be a HomeLight,
        // or the cast fails.
        Home reopened = new HomeFileRecorder(0, false, null, false, true, false).readHome(file.getPath());
        HomeLight light = (HomeLight)reopened.getFurniture().get(0);
        assertEquals(1, light.getLightSources().length);
        assertArrayEquals(new float [] {0, 1, 0}, light.getBeamDirectionInModel(), 0);
        HomePieceOfFurniture3D piece3D = new HomePieceOfFurniture3D(light, reopened);
        // The last child of the 3D piece is taken as its spot light, and its direction must follow
        // the beam's y of 1.
        SpotLight spotLight = (SpotLight)piece3D.getChild(piece3D.numChildren() - 1);
        Vector3f direction = new Vector3f();
        spotLight.getDirection(direction);
        assertEquals(1, direction.y, 0.001f);
      });
    file.delete();
  }

  private static Component findNamed(Container container, String name) {
    for (Component component : container.getComponents()) {
      // Depth first: a match inside an earlier child's subtree wins over later siblings.
      Component found = name.equals(component.getName()) ? component
          : (component instanceof Container ? findNamed((Container)component, name) : null);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * Opens the context menu of the plan at a model point and clicks its item beginning with the
   * given text. Returns <code>false</code> if the menu has no such item.
   */
  private static boolean clickMenuItem(JFrame frame, float x, float y, String text) {
    JMenuItem item = menuItemAt(frame, x, y, text);
    if (item != null) {
      item.doClick();
    }
    return item != null;
  }

  private static void assertPoints(float [][] expected, float [][] actual) {
    // Compares only the first expected.length rows, each coordinate within 0.01.
    for (int i = 0; i < expected.length; i++) {
      assertArrayEquals(expected [i], actual [i], 0.01f);
    }
  }

  @Test
  public void testWallMenuReversesAndSplitsWalls() throws Exception {
    final Home home = new Home();
    final Wall wall = new Wall(0, 0, 400, 0, 20, 250);
    final Wall corner = new Wall(400, 0, 400, 300, 20, 250);
    joined(home, wall, corner);
    // A dimension line from a point of the left face of the wall to its end corner
    DimensionLineReference start = new DimensionLineReference(wall.getId(), DimensionLineReference.Feature.LEFT_FACE, 0.75f);
    DimensionLineReference end = new DimensionLineReference(wall.getId(), DimensionLineReference.Feature.LEFT_END, 0f);
    float [] startPoint = start.resolve(wall, wall.getPoints());
    float [] endPoint = end.resolve(wall, wall.getPoints());
    final DimensionLine line = new DimensionLine(startPoint [0], startPoint [1], endPoint [0], endPoint [1], -30);
    line.setProperty(DimensionLineReference.START, start.encode());
    line.setProperty(DimensionLineReference.END, end.encode());
    home.addDimensionLine(line);
    // The line's points are kept to check that reversing or splitting the wall never moves it.
    final float [][] linePoints = line.getPoints();
    final JFrame frame = showFrame(home);
    onEdt(() -> {
        ActionMap actions = frame.getRootPane().getActionMap();
        // (100, 0) lies on the wall; reversing swaps its ends, so its link to corner moves from
        // its end to its start.
        assertTrue(clickMenuItem(frame, 100, 0, "Inverter o sentido da parede"));
        assertArrayEquals(new float [] {400, 0, 0, 0},
            new float [] {wall.getXStart(), wall.getYStart(), wall.getXEnd(), wall.getYEnd()}, 0);
        assertTrue(wall.getWallAtStart() == corner && wall.getWallAtEnd() == null && corner.getWallAtStart() == wall);
        assertPoints(linePoints, line.getPoints());
        // The menu of two walls reverses both
        home.setSelectedItems(Arrays.<Selectable>asList(wall, corner));
        assertTrue(clickMenuItem(frame, 100, 0, "Inverter o sentido das paredes"));
        // Reversing both walls brings wall back to starting at 0, and corner now ends at (400, 0).
        assertTrue(wall.getXStart() == 0 && wall.getWallAtEnd() == corner && corner.getYEnd() == 0);
        assertPoints(linePoints, line.getPoints());

        home.setSelectedItems(Collections.<Selectable>emptyList());
        // Splitting at the middle leaves wall from 0 to 200 and adds a third wall from 200 to 400,
        // linked between wall and corner.
        assertTrue(clickMenuItem(frame, 100, 0, "Dividir a parede ao meio"));
        assertEquals(3, home.getWalls().size());
        Wall second = home.getWalls().get(2);
        assertArrayEquals(new float [] {200, 200, 400},
            new float [] {wall.getXEnd(), second.getXStart(), second.getXEnd()}, 0);
        assertTrue(wall.getWallAtEnd() == second && second.getWallAtStart() == wall
            && second.getWallAtEnd() == corner && corner.getWallAtEnd() == second);
        assertPoints(linePoints, line.getPoints());
        actions.get(HomeView.ActionType.UNDO).actionPerformed(null);
        // Undo removes the new wall and restores wall's end and its links.
        assertEquals(Arrays.asList(wall, corner), home.getWalls());
        assertTrue(wall.getXEnd() == 400 && wall.getWallAtEnd() == corner && corner.getWallAtEnd() == wall);
        assertPoints(linePoints, line.getPoints());
        actions.get(HomeView.ActionType.REDO).actionPerformed(null);
        assertEquals(Arrays.asList(wall, corner, second), home.getWalls());
        assertPoints(linePoints, line.getPoints());
        frame.dispose();
      });
  }

  @Test
  public void testPieceMenuCyclesTypeMeasuresPastesStyleAndUngroups() throws Exception {
    DefaultFurnitureCatalog catalog = new DefaultFurnitureCatalog();
    final Home home = new Home();
    // Both ids must exist in the default catalog, and ZAV-Q01 must belong to a family whose next
    // model is ZAV-Q02.
    final HomePieceOfFurniture bed = new HomePieceOfFurniture(catalog.getPieceOfFurnitureWithId("zavia.catalogo.v1.ZAV-Q01"));
    bed.setX(100);
    bed.setY(300);
    bed.setAngle(0.5f);
    bed.setElevation(10);
    final HomePieceOfFurniture box = new HomePieceOfFurniture(catalog.getPieceOfFurnitureWithId("zavia.basic.v1.box"));
    box.setX(500);
    box.setY(300);
    // Two copies of the box, placed at x 800 and x 900, form the group.
    HomePieceOfFurniture grouped1 = new HomePieceOfFurniture(box);
    HomePieceOfFurniture grouped2 = new HomePieceOfFurniture(box);
    grouped1.setX(800);
    grouped2.setX(900);
    final HomeFurnitureGroup group = new HomeFurnitureGroup(Arrays.asList(grouped1, grouped2), "Grupo");
    home.addPieceOfFurniture(bed);
    home.addPieceOfFurniture(box);
    home.addPieceOfFurniture(group);
    final JFrame frame = showFrame(home);
    onEdt(() -> {
        ActionMap actions = frame.getRootPane().getActionMap();
        // The bed becomes the next variant of its family in its place
        assertTrue(clickMenuItem(frame, 100, 300, "Trocar pelo próximo modelo"));
        HomePieceOfFurniture variant = home.getFurniture().get(0);
        assertEquals("zavia.catalogo.v1.ZAV-Q02", variant.getCatalogId());
        assertArrayEquals(new float [] {100, 300, 0.5f, 10},
            new float [] {variant.getX(), variant.getY(), variant.getAngle(), variant.getElevation()}, 0);
        actions.get(HomeView.ActionType.UNDO).actionPerformed(null);
        // Undo brings back the very same bed object, and redo the same variant object.
        assertSame(bed, home.getFurniture().get(0));
        actions.get(HomeView.ActionType.REDO).actionPerformed(null);
        assertSame(variant, home.getFurniture().get(0));

        // A piece without family can't change type; its dimensions measure its width and depth
        assertFalse(clickMenuItem(frame, 500, 300, "Trocar pelo próximo modelo"));
        assertTrue(clickMenuItem(frame, 500, 300, "Cotar"));
        assertEquals(2, home.getDimensionLines().size());
        // Both dimension lines measure 100, the box's width and depth.
        assertEquals(100, home.getDimensionLines().get(0).getLength(), 0.01f);
        assertEquals(100, home.getDimensionLines().get(1).getLength(), 0.01f);

        // The style of the copied bed goes to the box
        home.setSelectedItems(Collections.singletonList(variant));
        actions.get(HomeView.ActionType.COPY).actionPerformed(null);
        // Pasting the style onto the box copies the bed's angle of 0.5 and its elevation of 10.
        assertTrue(clickMenuItem(frame, 500, 300, "Colar estilo"));
        assertTrue(box.getAngle() == 0.5f && box.getElevation() == 10);

        // The group's first piece sits at (800, 0), since its y was never set.
        assertTrue(clickMenuItem(frame, 800, 0, "Desagrupar"));
        // Ungrouping puts the two pieces where the group stood, at the end of the list, and undo
        // restores the group itself.
        assertEquals(Arrays.asList(variant, box, grouped1, grouped2), home.getFurniture());
        actions.get(HomeView.ActionType.UNDO).actionPerformed(null);
        assertEquals(Arrays.asList(variant, box, group), home.getFurniture());
        frame.dispose();
      });
  }

  @Test
  public void testAppearanceChoiceShowsInEveryWindow() throws Exception {
    onEdt(new Task() {
        public void run() throws Exception {
          Home home = new Home();
          joined(home, new Wall(0, 0, 300, 0, 15, 250), new Wall(300, 0, 300, 200, 15, 250));
          JFrame frame = HomePane.createHomeFrame(home, new UserPreferences(), null);
          frame.pack();
          // Frames that exist before NEW_HOME, so what remains after removing them is the new
          // window.
          List<Frame> before = Arrays.asList(Frame.getFrames());
          frame.getRootPane().getActionMap().get(HomeView.ActionType.NEW_HOME).actionPerformed(null);
          List<Frame> opened = new ArrayList<Frame>(Arrays.asList(Frame.getFrames()));
          opened.removeAll(before);
          // Escura chosen in one window shows as chosen in the window Arquivo > Novo opened
          appearanceItem(frame, "Escura").doClick();
          assertTrue(appearanceItem((JFrame)opened.get(0), "Escura").isSelected());
          opened.get(0).dispose();
          frame.dispose();
        }
      });
  }

  private static JMenuItem appearanceItem(JFrame frame, String text) {
    // Walks from the Preferências menu to its Aparência submenu through their popup menus,
    // matching each item by prefix.
    JMenu preferences = (JMenu)findItem(frame.getJMenuBar(), "Preferências");
    return findItem(((JMenu)findItem(preferences.getPopupMenu(), "Aparência")).getPopupMenu(), text);
  }
}

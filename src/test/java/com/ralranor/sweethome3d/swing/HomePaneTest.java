package com.ralranor.sweethome3d.swing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JDialog;
import javax.media.j3d.SpotLight;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.TransferHandler;
import javax.vecmath.Vector3f;

import org.junit.Test;

import com.ralranor.sweethome3d.io.HomeFileRecorder;
import com.ralranor.sweethome3d.j3d.HomePieceOfFurniture3D;
import com.ralranor.sweethome3d.model.CatalogPieceOfFurniture;
import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.DimensionLineReference;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeLight;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.MovementLock;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.model.WallFaceSpan;
import com.ralranor.sweethome3d.viewcontroller.ContentManager;
import com.ralranor.sweethome3d.viewcontroller.HomeView;
import com.ralranor.sweethome3d.viewcontroller.View;

/**
 * The main window as the user works in it: the context menu of two walls, saving and reopening
 * through the File actions, and pasting an image.
 */
public class HomePaneTest {
  private interface Task {
    void run() throws Exception;
  }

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
    return new ContentManager() {
        public String showOpenDialog(View parentView, String dialogTitle, ContentType contentType) {
          return path;
        }

        public String showSaveDialog(View parentView, String dialogTitle, ContentType contentType, String name) {
          return path;
        }
      };
  }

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
          plan.setSize(plan.getPreferredSize());
          PlanContextPopupMenu menu = (PlanContextPopupMenu)plan.getComponentPopupMenu();

          // Two collinear walls: unify merges them
          home.setSelectedItems(Arrays.<Selectable>asList(left, right));
          assertTrue(menu.prepare(plan, plan.convertXModelToPixel(100), plan.convertYModelToPixel(0)));
          JMenuItem unify = findItem(menu, "Unificar paredes");
          assertNotNull(unify);
          assertTrue(unify.isEnabled());
          unify.doClick();
          assertEquals(Arrays.asList(left, upright, lying), home.getWalls());
          assertEquals(400, left.getXEnd(), 0.01f);

          // Two walls meeting at a corner: join extends them to their crossing
          home.setSelectedItems(Arrays.<Selectable>asList(upright, lying));
          assertTrue(menu.prepare(plan, plan.convertXModelToPixel(600), plan.convertYModelToPixel(150)));
          JMenuItem join = findItem(menu, "Unir paredes");
          assertNotNull(join);
          join.doClick();
          assertEquals(400, upright.getYEnd(), 0.01f);
          assertEquals(600, lying.getXStart(), 0.01f);
          assertTrue(upright.getWallAtEnd() == lying && lying.getWallAtStart() == upright);
          frame.dispose();
        }
      });
  }

  private static JMenuItem findItem(Container menu, String text) {
    for (Component component : menu.getComponents()) {
      if (component instanceof JMenuItem && ((JMenuItem)component).getText().startsWith(text)) {
        return (JMenuItem)component;
      }
    }
    return null;
  }

  @Test
  public void testSaveAndReopenThroughFileActions() throws Exception {
    final File file = File.createTempFile("casa", ".zav");
    file.delete();
    onEdt(new Task() {
        public void run() throws Exception {
          Home home = new Home();
          joined(home, new Wall(0, 0, 300, 0, 15, 250), new Wall(300, 0, 300, 200, 15, 250));
          home.addRoom(new Room(new float [][] {{0, 0}, {300, 0}, {300, 200}}));
          JFrame frame = HomePane.createHomeFrame(home, new UserPreferences(), answering(file.getPath()));
          HomePane pane = (HomePane)frame.getRootPane();
          pane.getActionMap().get(HomeView.ActionType.SAVE_AS).actionPerformed(null);
          assertTrue(file.isFile());
          assertEquals(file.getPath(), home.getName());
          List<Frame> before = Arrays.asList(Frame.getFrames());
          pane.getActionMap().get(HomeView.ActionType.OPEN).actionPerformed(null);
          List<Frame> opened = new ArrayList<Frame>(Arrays.asList(Frame.getFrames()));
          opened.removeAll(before);
          assertEquals(1, opened.size());
          Home reopened = homeOf((JFrame)opened.get(0));
          assertEquals(2, reopened.getWalls().size());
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
    EventQueue.invokeLater(() -> pane.getActionMap().get(type).actionPerformed(null));
    for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
      for (Window window : Window.getWindows()) {
        if (window instanceof JDialog && window.isShowing()) {
          final JDialog dialog = (JDialog)window;
          JOptionPane optionPane = (JOptionPane)dialog.getContentPane().getComponent(0);
          onEdt(() -> dialog.dispose());
          return optionPane;
        }
      }
    }
    throw new AssertionError("No dialog");
  }

  @Test
  public void testAdjustDimensionOpensOnTheAttachedFaces() throws Exception {
    // A room 285 x 250 inside its walls, on their left faces, and a wall 90 cm west of it
    final Home home = new Home();
    Wall [] walls = {new Wall(0, 0, 0, 260, 10, 250), new Wall(0, 260, 295, 260, 10, 250),
                     new Wall(295, 260, 295, 0, 10, 250), new Wall(295, 0, 0, 0, 10, 250)};
    for (int i = 0; i < walls.length; i++) {
      walls [i].setWallAtEnd(walls [(i + 1) % 4]);
      walls [(i + 1) % 4].setWallAtStart(walls [i]);
      home.addWall(walls [i]);
    }
    home.addWall(new Wall(-100, 0, -100, 260, 10, 250));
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
    WallFaceSpan span = ((AdjustDimensionPanel)dialogOf(pane, HomeView.ActionType.ADJUST_DIMENSION)
        .getMessage()).getProposal().span;
    assertSame(walls [2], span.opposite);
    assertEquals(285, span.interior, 0.01);
    onEdt(() -> home.setSelectedItems(Arrays.<Selectable>asList(length)));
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
        JList<?> catalog = (JList<?>)findNamed(pane, "catalog");
        for (int i = 0; i < catalog.getModel().getSize(); i++) {
          if (((CatalogPieceOfFurniture)catalog.getModel().getElementAt(i)).getName().equals("Arandela")) {
            catalog.setSelectedIndex(i);
          }
        }
        catalog.getActionMap().get("addPiece").actionPerformed(null);
        pane.getActionMap().get(HomeView.ActionType.UNDO).actionPerformed(null);
        assertTrue(home.getFurniture().isEmpty());
        pane.getActionMap().get(HomeView.ActionType.REDO).actionPerformed(null);
        pane.getActionMap().get(HomeView.ActionType.SAVE_AS).actionPerformed(null);
        frame.dispose();

        Home reopened = new HomeFileRecorder(0, false, null, false, true, false).readHome(file.getPath());
        HomeLight light = (HomeLight)reopened.getFurniture().get(0);
        assertEquals(1, light.getLightSources().length);
        assertArrayEquals(new float [] {0, 1, 0}, light.getBeamDirectionInModel(), 0);
        HomePieceOfFurniture3D piece3D = new HomePieceOfFurniture3D(light, reopened);
        SpotLight spotLight = (SpotLight)piece3D.getChild(piece3D.numChildren() - 1);
        Vector3f direction = new Vector3f();
        spotLight.getDirection(direction);
        assertEquals(1, direction.y, 0.001f);
      });
    file.delete();
  }

  private static Component findNamed(Container container, String name) {
    for (Component component : container.getComponents()) {
      Component found = name.equals(component.getName()) ? component
          : (component instanceof Container ? findNamed((Container)component, name) : null);
      if (found != null) {
        return found;
      }
    }
    return null;
  }
}

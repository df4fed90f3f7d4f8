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
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.TransferHandler;

import org.junit.Test;

import com.ralranor.sweethome3d.io.DefaultFurnitureCatalog;
import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.DimensionLineReference;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeFurnitureGroup;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;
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
   * Shows a window of the home and waits until it is active, as the context menu acts only then.
   */
  private static JFrame showActiveFrame(final Home home) throws Exception {
    final JFrame [] frames = new JFrame [1];
    onEdt(() -> {
        frames [0] = HomePane.createHomeFrame(home, new UserPreferences(), null);
        frames [0].setVisible(true);
        frames [0].toFront();
      });
    for (long end = System.currentTimeMillis() + 10000; !frames [0].isActive() && System.currentTimeMillis() < end; ) {
      Thread.sleep(50);
    }
    return frames [0];
  }

  /**
   * Opens the context menu of the plan at a model point and clicks its item beginning with the
   * given text. Returns <code>false</code> if the menu has no such item.
   */
  private static boolean clickMenuItem(JFrame frame, float x, float y, String text) {
    PlanComponent plan = ((HomePane)frame.getRootPane()).getPlanPanel().getPlanComponent();
    plan.setSize(plan.getPreferredSize());
    PlanContextPopupMenu menu = (PlanContextPopupMenu)plan.getComponentPopupMenu();
    JMenuItem item = menu.prepare(plan, plan.convertXModelToPixel(x), plan.convertYModelToPixel(y))
        ? findItem(menu, text) : null;
    if (item != null) {
      item.doClick();
    }
    return item != null;
  }

  private static void assertPoints(float [][] expected, float [][] actual) {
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
    final float [][] linePoints = line.getPoints();
    final JFrame frame = showActiveFrame(home);
    onEdt(() -> {
        ActionMap actions = frame.getRootPane().getActionMap();
        assertTrue(clickMenuItem(frame, 100, 0, "Inverter o sentido da parede"));
        assertArrayEquals(new float [] {400, 0, 0, 0},
            new float [] {wall.getXStart(), wall.getYStart(), wall.getXEnd(), wall.getYEnd()}, 0);
        assertTrue(wall.getWallAtStart() == corner && wall.getWallAtEnd() == null && corner.getWallAtStart() == wall);
        assertPoints(linePoints, line.getPoints());
        // The menu of two walls reverses both
        home.setSelectedItems(Arrays.<Selectable>asList(wall, corner));
        assertTrue(clickMenuItem(frame, 100, 0, "Inverter o sentido das paredes"));
        assertTrue(wall.getXStart() == 0 && wall.getWallAtEnd() == corner && corner.getYEnd() == 0);
        assertPoints(linePoints, line.getPoints());

        home.setSelectedItems(Collections.<Selectable>emptyList());
        assertTrue(clickMenuItem(frame, 100, 0, "Dividir a parede ao meio"));
        assertEquals(3, home.getWalls().size());
        Wall second = home.getWalls().get(2);
        assertArrayEquals(new float [] {200, 200, 400},
            new float [] {wall.getXEnd(), second.getXStart(), second.getXEnd()}, 0);
        assertTrue(wall.getWallAtEnd() == second && second.getWallAtStart() == wall
            && second.getWallAtEnd() == corner && corner.getWallAtEnd() == second);
        assertPoints(linePoints, line.getPoints());
        actions.get(HomeView.ActionType.UNDO).actionPerformed(null);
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
    final HomePieceOfFurniture bed = new HomePieceOfFurniture(catalog.getPieceOfFurnitureWithId("zavia.catalogo.v1.ZAV-Q01"));
    bed.setX(100);
    bed.setY(300);
    bed.setAngle(0.5f);
    bed.setElevation(10);
    final HomePieceOfFurniture box = new HomePieceOfFurniture(catalog.getPieceOfFurnitureWithId("zavia.basic.v1.box"));
    box.setX(500);
    box.setY(300);
    HomePieceOfFurniture grouped1 = new HomePieceOfFurniture(box);
    HomePieceOfFurniture grouped2 = new HomePieceOfFurniture(box);
    grouped1.setX(800);
    grouped2.setX(900);
    final HomeFurnitureGroup group = new HomeFurnitureGroup(Arrays.asList(grouped1, grouped2), "Grupo");
    home.addPieceOfFurniture(bed);
    home.addPieceOfFurniture(box);
    home.addPieceOfFurniture(group);
    final JFrame frame = showActiveFrame(home);
    onEdt(() -> {
        ActionMap actions = frame.getRootPane().getActionMap();
        // The bed becomes the next variant of its family in its place
        assertTrue(clickMenuItem(frame, 100, 300, "Trocar pelo próximo modelo"));
        HomePieceOfFurniture variant = home.getFurniture().get(0);
        assertEquals("zavia.catalogo.v1.ZAV-Q02", variant.getCatalogId());
        assertArrayEquals(new float [] {100, 300, 0.5f, 10},
            new float [] {variant.getX(), variant.getY(), variant.getAngle(), variant.getElevation()}, 0);
        actions.get(HomeView.ActionType.UNDO).actionPerformed(null);
        assertSame(bed, home.getFurniture().get(0));
        actions.get(HomeView.ActionType.REDO).actionPerformed(null);
        assertSame(variant, home.getFurniture().get(0));

        // A piece without family can't change type; its dimensions measure its width and depth
        assertFalse(clickMenuItem(frame, 500, 300, "Trocar pelo próximo modelo"));
        assertTrue(clickMenuItem(frame, 500, 300, "Cotar"));
        assertEquals(2, home.getDimensionLines().size());
        assertEquals(100, home.getDimensionLines().get(0).getLength(), 0.01f);
        assertEquals(100, home.getDimensionLines().get(1).getLength(), 0.01f);

        // The style of the copied bed goes to the box
        home.setSelectedItems(Collections.singletonList(variant));
        actions.get(HomeView.ActionType.COPY).actionPerformed(null);
        assertTrue(clickMenuItem(frame, 500, 300, "Colar estilo"));
        assertTrue(box.getAngle() == 0.5f && box.getElevation() == 10);

        assertTrue(clickMenuItem(frame, 800, 0, "Desagrupar"));
        assertEquals(Arrays.asList(variant, box, grouped1, grouped2), home.getFurniture());
        actions.get(HomeView.ActionType.UNDO).actionPerformed(null);
        assertEquals(Arrays.asList(variant, box, group), home.getFurniture());
        frame.dispose();
      });
  }
}

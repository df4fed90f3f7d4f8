package com.ralranor.sweethome3d.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.TransferHandler;

import org.junit.Test;

import com.ralranor.sweethome3d.model.Home;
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

  @Test
  public void testAppearanceChoiceShowsInEveryWindow() throws Exception {
    onEdt(new Task() {
        public void run() throws Exception {
          Home home = new Home();
          joined(home, new Wall(0, 0, 300, 0, 15, 250), new Wall(300, 0, 300, 200, 15, 250));
          JFrame frame = HomePane.createHomeFrame(home, new UserPreferences(), null);
          frame.pack();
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
    JMenu preferences = (JMenu)findItem(frame.getJMenuBar(), "Preferências");
    return findItem(((JMenu)findItem(preferences.getPopupMenu(), "Aparência")).getPopupMenu(), text);
  }
}

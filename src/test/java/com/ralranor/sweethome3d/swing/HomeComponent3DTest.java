/*
 * Builds a home with one wall and one piece of furniture and shows HomeComponent3D in a 320 x 260
 * frame. The tests then check the rendered frame, the failure shown when the renderer refuses to
 * start, picking by mouse clicks and the solar study display. All Swing work goes through
 * onEventQueue, which runs a task on the event dispatch thread and hands its result back, while
 * the test thread sleeps between polls. Each test that looks at the view calls show first, and
 * dispose closes the frame after every test.
 */
package com.ralranor.sweethome3d.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.After;
import org.junit.Test;

import com.ralranor.sweethome3d.model.CatalogPieceOfFurniture;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.tools.URLContent;

/**
 * Shows a home with a wall and a piece in a window through the renderer stand-in.
 */
public class HomeComponent3DTest {
  /**
   * RGB without alpha, as every read below masks with 0xFFFFFF, expected at the top rows of the
   * view where only sky shows.
   */
  private static final int SKY = 0xCCE4FC;

  private final Home home = new Home(250);
  private final Wall wall = new Wall(0, 0, 400, 0, 20, 250);
  /**
   * Width, depth and height are 100, 50 and 80, in the order the other tests confirm for this
   * constructor, so a click at elevation 79 lands just under the top of the box.
   */
  private final HomePieceOfFurniture piece = new HomePieceOfFurniture(new CatalogPieceOfFurniture(
      "id", "Caixa", "Teste", null, null, new URLContent(HomeComponent3DTest.class.getResource(
      "/com/ralranor/sweethome3d/io/placeholder.obj")), 100, 50, 80, 0, true, null, true, true, true));
  private JFrame frame;
  private HomeComponent3D component;

  /**
   * invokeAndWait returns after the task has run; future.get then returns its value, or rethrows
   * an exception the task threw, wrapped in an ExecutionException.
   */
  private static <T> T onEventQueue(Callable<T> task) throws Exception {
    FutureTask<T> future = new FutureTask<T>(task);
    EventQueue.invokeAndWait(future);
    return future.get();
  }

  /**
   * Shows the home seen slightly from above, so that the sky shows at the top.
   */
  private void show() throws Exception {
    this.home.addWall(this.wall);
    // The wall spans x 0 to 400, so a piece centred at x 600 with width 100 covers x 550 to 650,
    // clear of the wall for the picking test.
    this.piece.setX(600);
    this.piece.setY(100);
    this.home.addPieceOfFurniture(this.piece);
    this.home.getCamera().setPitch(0.1f);
    onEventQueue(() -> {
        this.component = new HomeComponent3D(this.home, new UserPreferences());
        this.frame = new JFrame();
        this.frame.add(this.component);
        this.frame.setSize(320, 260);
        this.frame.setVisible(true);
        return null;
      });
  }

  /**
   * Runs after each test; frame is still null if show was never reached, so a test failing early
   * does not throw here as well.
   */
  @After
  public void dispose() throws Exception {
    onEventQueue(() -> {
        if (this.frame != null) {
          this.frame.dispose();
        }
        return null;
      });
  }

  /**
   * Returns the pixel {x, y} where the point is seen.
   */
  private int [] project(float x, float y, float elevation) throws Exception {
    // projectModelPoint gives fractional pixels, rounded to the nearest one; for example 150.6
    // becomes 151.
    float [] point = onEventQueue(() -> this.component.projectModelPoint(x, y, elevation));
    return new int [] {Math.round(point [0]), Math.round(point [1])};
  }

  /**
   * Returns the view painted once it shows the same frame of the renderer twice in a row, so
   * that the frame follows the last camera.
   */
  private BufferedImage paintFrame() throws Exception {
    // previous starts null, so the first image can never match and at least two paints are always
    // needed.
    int [] previous = null;
    // At most 100 tries 200 ms apart, about 20 seconds, before failing with the renderer's failure
    // text.
    for (int i = 0; i < 100; i++) {
      BufferedImage image = onEventQueue(() -> {
          BufferedImage painted = new BufferedImage(this.component.getWidth(), this.component.getHeight(),
              BufferedImage.TYPE_INT_RGB);
          this.component.paint(painted.getGraphics());
          return painted;
        });
      // Reads every pixel row by row as ARGB ints, so the two arrays are equal only when each
      // pixel matches.
      int [] pixels = image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth());
      // Before the first frame the view shows its light grey background
      if ((pixels [0] & 0xFFFFFF) != 0xE6E6E6 && Arrays.equals(previous, pixels)) {
        return image;
      }
      previous = pixels;
      Thread.sleep(200);
    }
    throw new AssertionError("No frame rendered, failure: " + this.component.getFilamentFailure());
  }

  @Test
  public void testFrameShowsWallOverSky() throws Exception {
    show();
    BufferedImage image = paintFrame();
    // The face of the wall turned towards the camera, the ground before it and the sky above
    int [] wallPixel = project(200, 10, 125);
    int [] groundPixel = project(200, 200, 0);
    int wallColor = image.getRGB(wallPixel [0], wallPixel [1]) & 0xFFFFFF;
    assertNotEquals(SKY, wallColor);
    assertNotEquals(image.getRGB(groundPixel [0], groundPixel [1]) & 0xFFFFFF, wallColor);
    // Row 2 in the wall's column must be pure sky, which holds only while the camera pitch set in
    // show keeps the wall top below it.
    assertEquals(SKY, image.getRGB(wallPixel [0], 2) & 0xFFFFFF);
    // Also checks that the frame came through the filament renderer and that no other interactive
    // renderer was used.
    assertEquals("filament", this.component.getActiveInteractiveRenderer());
  }

  @Test
  public void testRendererFailureShownInView() throws Exception {
    // The property must be set while show builds the component and is cleared in finally, so it
    // does not leak into later tests.
    System.setProperty("zavia.filament.refuseInit", "true");
    try {
      show();
    } finally {
      System.clearProperty("zavia.filament.refuseInit");
    }
    String failure = onEventQueue(() -> this.component.getFilamentFailure());
    assertTrue(failure, failure.contains("refuseInit"));
    // With initialisation refused no interactive renderer is active, and the first child of the
    // component is a label whose text includes the failure.
    assertEquals(null, this.component.getActiveInteractiveRenderer());
    JLabel label = onEventQueue(() -> (JLabel)this.component.getComponent(0));
    assertTrue(label.getText(), label.getText().contains(failure));
  }

  /**
   * Clicks the pixel of the view.
   */
  private void click(int [] pixel) throws Exception {
    onEventQueue(() -> {
        // Events go to the first child of the component, the same child whose text the failure
        // test reads.
        Component view = this.component.getComponent(0);
        // A press followed by a release at the same pixel with button 1 makes one click; no
        // MOUSE_CLICKED event is sent.
        for (int id : new int [] {MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED}) {
          view.dispatchEvent(new MouseEvent(view, id, System.currentTimeMillis(), InputEvent.BUTTON1_DOWN_MASK,
              pixel [0], pixel [1], 1, false, MouseEvent.BUTTON1));
        }
        return null;
      });
  }

  @Test
  public void testClickSelectsPieceFollowingItsMoves() throws Exception {
    show();
    paintFrame();
    // Elevation 79 is one below the piece's height of 80, a point on its top seen from above.
    click(project(600, 100, 79));
    assertEquals(Arrays.asList(this.piece), this.home.getSelectedItems());
    click(project(200, 10, 125));
    assertEquals(Arrays.asList(this.wall), this.home.getSelectedItems());
    onEventQueue(() -> {
        this.piece.setX(-300);
        return null;
      });
    // Lets the scene and then the camera follow the move
    onEventQueue(() -> null);
    onEventQueue(() -> null);
    click(project(-300, 100, 79));
    assertEquals(Arrays.asList(this.piece), this.home.getSelectedItems());
    // Row 2 above the wall shows sky, so the click hits nothing and must clear the selection.
    click(new int [] {project(200, 10, 125) [0], 2});
    assertEquals(Collections.emptyList(), this.home.getSelectedItems());
  }

  @Test
  public void testSolarStudyPanelLightsView() throws Exception {
    show();
    paintFrame();
    // The two empty runnables only fill the constructor; the test looks at the panel's effect on
    // the view, not at its callbacks.
    SolarStudyPanel panel = onEventQueue(() -> new SolarStudyPanel(this.home, this.component,
        new UserPreferences(), () -> { }, () -> { }));
    // The panel must know a sun direction as soon as it has been built.
    assertNotNull(panel.getLastDirection());
    // Polls up to 100 times about 100 ms apart, repainting the whole component on each turn, until
    // the view reports the solar study as displayed.
    for (int i = 0; i < 100 && !onEventQueue(() -> this.component.isSolarStudyDisplayed()); i++) {
      onEventQueue(() -> {
          this.component.paintImmediately(this.component.getBounds());
          return null;
        });
      Thread.sleep(100);
    }
    assertTrue(onEventQueue(() -> this.component.isSolarStudyDisplayed()));
    onEventQueue(() -> {
        panel.dispose();
        return null;
      });
    // Read on the test thread just after invokeAndWait returned from the dispose, so the panel's
    // removal has already taken effect.
    assertFalse(this.component.isSolarStudyDisplayed());
  }
}

/*
 * Runs CadPlanExport.export on the Swing event thread against a home controller whose content
 * manager and view are dynamic proxies sharing one handler. The handler records each call whose
 * name starts with show and answers the save dialog with a given path. It also counts down a latch
 * on a message or an error, so a test can wait for an export that finishes after export returns.
 */
package com.ralranor.sweethome3d.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.viewcontroller.ContentManager;
import com.ralranor.sweethome3d.viewcontroller.HomeController;
import com.ralranor.sweethome3d.viewcontroller.HomeView;

/**
 * Runs the export command with a view and a content manager that record what they're asked.
 */
public class CadPlanExportTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The handler adds entries on the event thread while the test thread reads them, hence the
   * synchronized list.
   */
  private final List<String>   calls = Collections.synchronizedList(new ArrayList<String>());
  private final CountDownLatch shown = new CountDownLatch(1);

  /**
   * Returns a controller of the home whose save dialog answers <code>file</code>.
   */
  private HomeController controller(Home home, final String file) {
    InvocationHandler handler = new InvocationHandler() {
        public Object invoke(Object proxy, Method method, Object [] args) {
          if (method.getName().startsWith("show")) {
            calls.add(method.getName() + " " + Arrays.toString(args));
          }
          if (method.getName().equals("showSaveDialog")) {
            return file;
          } else if (method.getName().equals("showMessage") || method.getName().equals("showError")) {
            shown.countDown();
          }
          return null;
        }
      };
    // Both proxies share the handler, so calls and the latch see dialogs and messages from
    // whichever interface declares them.
    HomeController controller = new HomeController(home, new UserPreferences(), (ContentManager)Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class [] {ContentManager.class}, handler));
    controller.setView((HomeView)Proxy.newProxyInstance(
        getClass().getClassLoader(), new Class [] {HomeView.class}, handler));
    return controller;
  }

  private void export(final HomeController controller, final boolean dwg) throws Exception {
    SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          CadPlanExport.export(controller, dwg);
        }
      });
  }

  @Test
  public void testUncoveredPlanRefusedBeforeAskingFile() throws Exception {
    Home home = new Home();
    Polyline arrow = new Polyline(new float [][] {{0, 0}, {100, 0}});
    arrow.setEndArrowStyle(Polyline.ArrowStyle.DELTA);
    home.addPolyline(arrow);
    export(controller(home, null), true);
    // A single recorded call, an error naming DWG and arrowheads, means the refusal came before
    // any save dialog was shown.
    assertEquals(1, this.calls.size());
    assertTrue(this.calls.get(0), this.calls.get(0).startsWith("showError")
        && this.calls.get(0).contains("DWG") && this.calls.get(0).contains("arrowheads"));
  }

  @Test
  public void testConfirmedFileReplacedOnceWritten() throws Exception {
    Path file = this.folder.getRoot().toPath().resolve("planta.dxf");
    Files.write(file, "old".getBytes(StandardCharsets.UTF_8));
    export(controller(DxfPlanExporterTest.home(), file.toString()), false);
    // The message can come after export returns, so the test waits up to 20 seconds for the latch.
    // The message is read at index 1 because one other show call precedes it.
    assertTrue(this.shown.await(20, TimeUnit.SECONDS));
    assertTrue(this.calls.toString(), this.calls.get(1).startsWith("showMessage [Planta exportada em planta.dxf."));
    assertTrue(new String(Files.readAllBytes(file), StandardCharsets.UTF_8).contains("AC1027"));
    // No temporary file left beside it
    assertEquals(Arrays.asList("planta.dxf"), Arrays.asList(this.folder.getRoot().list()));
  }
}

/*
 * Starts Zavia as a user would and checks what comes out. The first test runs Zavia.main in this
 * JVM with the startup trace property set and System.err captured. It then polls until a frame
 * titled Zavia is showing and the trace reports the painted, responsive main window. Next it
 * checks the trace markers and the window's menus and components, and disposes the frame. The
 * second test runs Zavia in a headless child JVM and reads the failure event from that run's local
 * measurement queue. contains and findFrame search the AWT hierarchy.
 */
package com.ralranor.sweethome3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;

import org.junit.Test;

import com.ralranor.sweethome3d.swing.HomePane;

/**
 * Starts Zavia as its main does and checks the main window and the startup trace.
 */
public class ZaviaTest {
  @Test
  public void testStartShowsMainWindowAndTrace() throws Exception {
    PrintStream err = System.err;
    ByteArrayOutputStream trace = new ByteArrayOutputStream();
    // Set before main runs, so startup can see it; finally clears it.
    System.setProperty("arestra.startup.trace", "true");
    // Autoflush and UTF-8 let the polling loop decode the trace while it is still being written.
    System.setErr(new PrintStream(trace, true, "UTF-8"));
    try {
      Zavia.main(new String [0]);
      Frame main = null;
      // Stops early once both the frame and the final trace marker are there; after 20 seconds it
      // gives up and leaves the assertions below to report what is missing.
      for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(100)) {
        main = findFrame("Zavia");
        if (main != null && trace.toString("UTF-8").contains("main-painted-edt-responsive")) {
          break;
        }
      }
      assertTrue("No visible frame titled Zavia", main != null && main.isShowing());
      String output = trace.toString("UTF-8");
      assertTrue(output, output.contains("ARESTRA_STARTUP indicator-visible"));
      assertTrue(output, output.contains("ARESTRA_STARTUP main-painted-edt-responsive"));
      // The main window holds its menus, the plan, the catalog pane and the status bar
      JFrame window = (JFrame)main;
      assertTrue(window.getRootPane() instanceof HomePane);
      assertEquals("Arquivo", window.getJMenuBar().getMenu(0).getText());
      // The last menu in the bar is checked, so the test still holds if menus are added in
      // between.
      assertEquals("Ajuda", window.getJMenuBar().getMenu(window.getJMenuBar().getMenuCount() - 1).getText());
      // Components are matched by simple class name, so the test needs no reference to those
      // classes.
      assertTrue(contains(window, "PlanComponent") && contains(window, "AutoHideCatalogPane")
          && contains(window, "McpStatusLabel"));
      final Frame frame = main;
      // Disposal runs on the event dispatch thread, and invokeAndWait blocks until it is done.
      EventQueue.invokeAndWait(new Runnable() {
          public void run() {
            frame.dispose();
          }
        });
    } finally {
      // Restored even if an assertion failed, so later tests write to the real stderr again.
      System.setErr(err);
      System.clearProperty("arestra.startup.trace");
    }
  }

  @Test
  public void testWindowFailureReportsItsCause() throws Exception {
    // Without a display the main window can't be made: app_falha names what it threw, not the wrapper
    File program = Files.createTempDirectory("zavia-programa").toFile();
    File user = Files.createTempDirectory("zavia-usuario").toFile();
    new FileOutputStream(new File(program, "Zavia.jar")).close();
    // These settings turn measurement on; the assertion reads the local queue file and not a
    // server.
    Files.write(new File(program, MedicaoAplicativo.ARQUIVO_CONFIGURACAO).toPath(),
        "endpoint=http://127.0.0.1:1/\nsite=teste\naplicativo=zavia\nversao=1.0\n".getBytes(StandardCharsets.UTF_8));
    // Uses the same JVM installation and class path, with the empty jar first, headless mode, and
    // user.home set to the temp folder. Output is discarded.
    Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
        "-Djava.awt.headless=true", "-Duser.home=" + user, "-cp",
        new File(program, "Zavia.jar") + File.pathSeparator + System.getProperty("java.class.path"),
        Zavia.class.getName()).redirectErrorStream(true).redirectOutput(Redirect.DISCARD).start();
    // waitFor returns false if the process is still running after 60 seconds, which fails the
    // test.
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    // The queue file sits under .zavia/medicao inside the user.home given to the child process.
    String queue = new String(Files.readAllBytes(new File(user, ".zavia/medicao/fila.jsonl").toPath()),
        StandardCharsets.UTF_8);
    assertTrue(queue, queue.contains("\"etapa\":\"janela\",\"classe\":\"java.awt.HeadlessException\""));
  }

  /**
   * Depth-first search. && binds tighter than ||, so a component counts if its own class name
   * matches, or if it is a Container and some descendant matches.
   */
  private static boolean contains(Container container, String simpleClassName) {
    for (Component component : container.getComponents()) {
      if (component.getClass().getSimpleName().equals(simpleClassName)
          || component instanceof Container && contains((Container)component, simpleClassName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the first frame that is showing and has exactly this title, or null. It is
   * package-private so other tests can use it.
   */
  static Frame findFrame(String title) {
    for (Frame frame : Frame.getFrames()) {
      if (frame.isShowing() && title.equals(frame.getTitle())) {
        return frame;
      }
    }
    return null;
  }
}

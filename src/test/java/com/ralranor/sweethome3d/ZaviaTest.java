package com.ralranor.sweethome3d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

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
    System.setProperty("arestra.startup.trace", "true");
    System.setErr(new PrintStream(trace, true, "UTF-8"));
    try {
      Zavia.main(new String [0]);
      Frame main = null;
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
      assertEquals("Ajuda", window.getJMenuBar().getMenu(window.getJMenuBar().getMenuCount() - 1).getText());
      assertTrue(contains(window, "PlanComponent") && contains(window, "AutoHideCatalogPane")
          && contains(window, "McpStatusLabel"));
      final Frame frame = main;
      EventQueue.invokeAndWait(new Runnable() {
          public void run() {
            frame.dispose();
          }
        });
    } finally {
      System.setErr(err);
      System.clearProperty("arestra.startup.trace");
    }
  }

  private static boolean contains(Container container, String simpleClassName) {
    for (Component component : container.getComponents()) {
      if (component.getClass().getSimpleName().equals(simpleClassName)
          || component instanceof Container && contains((Container)component, simpleClassName)) {
        return true;
      }
    }
    return false;
  }

  static Frame findFrame(String title) {
    for (Frame frame : Frame.getFrames()) {
      if (frame.isShowing() && title.equals(frame.getTitle())) {
        return frame;
      }
    }
    return null;
  }
}

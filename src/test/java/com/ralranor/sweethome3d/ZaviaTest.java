package com.ralranor.sweethome3d;

import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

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

  static Frame findFrame(String title) {
    for (Frame frame : Frame.getFrames()) {
      if (frame.isShowing() && title.equals(frame.getTitle())) {
        return frame;
      }
    }
    return null;
  }
}

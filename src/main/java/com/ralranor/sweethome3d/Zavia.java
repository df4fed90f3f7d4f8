package com.ralranor.sweethome3d;

import java.awt.EventQueue;
import java.io.File;
import java.util.concurrent.Callable;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

import com.ralranor.sweethome3d.swing.ArestraStartup;

/**
 * Zavia's start: shows the startup indicator, starts usage measurement and opens the main frame.
 */
public class Zavia {
  private Zavia() {
  }

  public static void main(final String [] args) {
    ArestraStartup.show();
    MedicaoAplicativo.iniciar(new Callable<File>() {
        public File call() {
          return getApplicationFolder();
        }
      });
    final JFrame [] frame = new JFrame [1];
    try {
      EventQueue.invokeAndWait(new Runnable() {
          public void run() {
            frame [0] = new JFrame("Zavia");
            frame [0].setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
            frame [0].setAutoRequestFocus(false);
            frame [0].setSize(1024, 720);
            frame [0].setLocationByPlatform(true);
            frame [0].setVisible(true);
          }
        });
    } catch (Throwable ex) {
      MedicaoAplicativo.falha("janela", ex);
      ex.printStackTrace();
      return;
    }
    ArestraStartup.ready(frame [0], new Runnable() {
        public void run() {
          MedicaoAplicativo.pronto();
        }
      });
  }

  /**
   * Returns the per-user folder of the program.
   */
  static File getApplicationFolder() {
    return new File(System.getProperty("user.home"), ".zavia");
  }
}

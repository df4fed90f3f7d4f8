/*
 * Starts the program in a fixed order. The startup indicator and usage measurement come first,
 * then the preferences and appearance; if either of those fails, the failure is reported and main
 * returns. The main window is built on the event thread with invokeAndWait, so main goes on only
 * once the window exists. With no argument the window is marked ready at once. Otherwise
 * openProject reads the file on the calling thread and passes the result to the event thread with
 * invokeLater.
 */
package com.ralranor.sweethome3d;

import java.awt.EventQueue;
import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;

import javax.swing.JFrame;

import com.ralranor.sweethome3d.io.HomeFileRecorder;
import com.ralranor.sweethome3d.model.DamagedHomeRecorderException;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.RecorderException;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.swing.AppearanceManager;
import com.ralranor.sweethome3d.swing.ArestraStartup;
import com.ralranor.sweethome3d.swing.FileContentManager;
import com.ralranor.sweethome3d.swing.HomePane;
import com.ralranor.sweethome3d.viewcontroller.HomeController;

/**
 * Zavia's start: shows the startup indicator, starts usage measurement, reads the preferences,
 * installs the appearance and opens the main window, with the project given as argument if any.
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
    final UserPreferences preferences;
    try {
      preferences = new UserPreferences(new File(getApplicationFolder(), "preferencias.properties"));
      AppearanceManager.install(preferences);
    } catch (Throwable ex) {
      MedicaoAplicativo.falha("preferencias", ex);
      ex.printStackTrace();
      return;
    }
    final String path = args.length > 0 ? args [0] : null;
    // A one-slot array lets the anonymous Runnable hand the frame back, since captured locals
    // can't be reassigned.
    final JFrame [] frame = new JFrame [1];
    try {
      EventQueue.invokeAndWait(new Runnable() {
          public void run() {
            frame [0] = HomePane.createHomeFrame(new Home(preferences.getNewWallHeight()), preferences,
                new FileContentManager(preferences));
            frame [0].setAutoRequestFocus(false);
            if (path != null) {
              ArestraStartup.prepareProject(frame [0]);
            }
            frame [0].setVisible(true);
          }
        });
    } catch (Throwable ex) {
      // invokeAndWait wraps what the window threw
      MedicaoAplicativo.falha("janela", ex instanceof InvocationTargetException ? ex.getCause() : ex);
      ex.printStackTrace();
      return;
    }
    if (path == null) {
      ready(frame [0]);
    } else {
      openProject(path, frame [0], preferences);
    }
  }

  /**
   * Reads the project of the given path while its loading indicator is shown, then opens it in
   * place of the empty window.
   */
  private static void openProject(final String path, final JFrame frame, final UserPreferences preferences) {
    Home home = null;
    Exception error = null;
    try {
      // The file is read here, off the event thread. Only a RuntimeException is reported to
      // measurement; a RecorderException is just kept for the event thread.
      home = new HomeFileRecorder(0, false, preferences, false, true, false).readHome(path);
    } catch (RecorderException ex) {
      error = ex;
    } catch (RuntimeException ex) {
      MedicaoAplicativo.falha("projeto", ex);
      error = ex;
    }
    final Home readHome = home;
    final Exception readError = error;
    EventQueue.invokeLater(new Runnable() {
        public void run() {
          HomePane pane = (HomePane)frame.getRootPane();
          Home openedHome = readHome;
          // A damaged file is read again through HomeController with the pane. Any other error
          // marks the window ready and shows its message instead of opening a home.
          if (readError instanceof DamagedHomeRecorderException) {
            openedHome = HomeController.readHome(path, pane, preferences);
          } else if (readError != null) {
            ready(frame);
            pane.showError(readError.getMessage());
            return;
          }
          // If no home comes back, the empty window stays as it is.
          if (openedHome != null) {
            pane.openHome(openedHome);
          }
          // Every showing JFrame is marked ready, not just the frame passed in.
          for (java.awt.Frame openedFrame : java.awt.Frame.getFrames()) {
            if (openedFrame instanceof JFrame && openedFrame.isShowing()) {
              ready((JFrame)openedFrame);
            }
          }
        }
      });
  }

  private static void ready(JFrame frame) {
    ArestraStartup.ready(frame, new Runnable() {
        public void run() {
          MedicaoAplicativo.pronto();
        }
      });
  }

  /**
   * Returns the per-user folder of the program.
   */
  static File getApplicationFolder() {
    // With user.home set to /home/u, this gives /home/u/.zavia. The folder isn't created here.
    return new File(System.getProperty("user.home"), ".zavia");
  }
}

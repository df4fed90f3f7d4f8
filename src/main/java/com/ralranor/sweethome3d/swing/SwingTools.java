package com.ralranor.sweethome3d.swing;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.UIManager;

import com.ralranor.sweethome3d.model.UserPreferences;

/**
 * Helpers for the Swing user interface.
 */
public final class SwingTools {
  private SwingTools() {
  }

  /**
   * Returns the scale of the user interface: <code>flatlaf.uiScale</code> when it's set, else the
   * ratio of the screen resolution to 96 dpi.
   */
  public static float getResolutionScale() {
    String uiScale = System.getProperty("flatlaf.uiScale");
    if (uiScale != null) {
      try {
        return Math.max(0.5f, Float.parseFloat(uiScale.replace("x", "")));
      } catch (NumberFormatException ex) {
        // Default scale below
      }
    }
    try {
      return Math.max(1, Toolkit.getDefaultToolkit().getScreenResolution() / 96f);
    } catch (RuntimeException ex) {
      return 1;
    }
  }

  /**
   * Sets the texts of the standard Swing dialogs in the language of the preferences.
   */
  public static void updateSwingResourceLanguage(UserPreferences preferences) {
    if ("pt".equals(preferences.getLanguage())) {
      UIManager.put("OptionPane.yesButtonText", "Sim");
      UIManager.put("OptionPane.noButtonText", "Não");
      UIManager.put("OptionPane.cancelButtonText", "Cancelar");
      UIManager.put("OptionPane.okButtonText", "OK");
      UIManager.put("FileChooser.openButtonText", "Abrir");
      UIManager.put("FileChooser.saveButtonText", "Salvar");
      UIManager.put("FileChooser.cancelButtonText", "Cancelar");
      UIManager.put("FileChooser.lookInLabelText", "Procurar em:");
      UIManager.put("FileChooser.saveInLabelText", "Salvar em:");
      UIManager.put("FileChooser.fileNameLabelText", "Nome do arquivo:");
      UIManager.put("FileChooser.filesOfTypeLabelText", "Arquivos do tipo:");
    }
  }

  /**
   * Opens the given page in the browser of the system.
   */
  public static void showDocumentInBrowser(URL url) {
    try {
      if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
        Desktop.getDesktop().browse(url.toURI());
      }
    } catch (Exception ex) {
      // No browser: the link stays unopened
    }
  }

  /**
   * Returns a scroll pane showing the given component.
   */
  public static JScrollPane createScrollPane(JComponent component) {
    JScrollPane scrollPane = new JScrollPane(component);
    scrollPane.getVerticalScrollBar().setUnitIncrement(16);
    scrollPane.getHorizontalScrollBar().setUnitIncrement(16);
    return scrollPane;
  }
}

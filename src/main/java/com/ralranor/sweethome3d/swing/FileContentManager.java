/*
 * Shows Swing file choosers that return the path the user picked to open or save, or null when the
 * user cancels. Each dialog starts in the directory where the last approved one ended. Saving
 * proposes a name with the extension of the content type and adds that extension when it is
 * missing. It also asks before an existing file is replaced.
 */
package com.ralranor.sweethome3d.swing;

import java.awt.Component;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileNameExtensionFilter;

import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.viewcontroller.ContentManager;
import com.ralranor.sweethome3d.viewcontroller.View;

/**
 * Asks the user which file to open or write, with a file chooser.
 */
public class FileContentManager implements ContentManager {
  private final UserPreferences preferences;
  /**
   * Null until a dialog is approved; every chooser created afterwards opens here.
   */
  private File                  currentDirectory;

  public FileContentManager(UserPreferences preferences) {
    this.preferences = preferences;
  }

  public String showOpenDialog(View parentView, String dialogTitle, ContentType contentType) {
    JFileChooser chooser = createFileChooser(dialogTitle, contentType);
    if (chooser.showOpenDialog(parentView instanceof Component ? (Component)parentView : null)
        == JFileChooser.APPROVE_OPTION) {
      this.currentDirectory = chooser.getCurrentDirectory();
      return chooser.getSelectedFile().getPath();
    }
    return null;
  }

  public String showSaveDialog(View parentView, String dialogTitle, ContentType contentType, String path) {
    JFileChooser chooser = createFileChooser(dialogTitle, contentType);
    String extension = getExtension(contentType);
    if (path != null) {
      File proposed = new File(path);
      // A name proposed with the extension of another type, like the file of the home, takes this one
      if (extension != null && !proposed.getName().toLowerCase().endsWith(extension)) {
        // For example, "house.zav" proposed for DXF loses its last extension and becomes
        // "house.dxf", while a name without a dot only gets ".dxf" appended.
        proposed = new File(proposed.getParentFile(), proposed.getName().replaceFirst("\\.[^.]*$", "") + extension);
      }
      chooser.setSelectedFile(proposed);
    }
    Component parent = parentView instanceof Component ? (Component)parentView : null;
    // Refusing to overwrite reopens the dialog; only cancelling ends the loop with null.
    while (chooser.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
      this.currentDirectory = chooser.getCurrentDirectory();
      File file = chooser.getSelectedFile();
      // The check ignores case, so "PLAN.DXF" is kept as it is, while "plan" becomes "plan.dxf".
      if (extension != null && !file.getName().toLowerCase().endsWith(extension)) {
        file = new File(file.getPath() + extension);
      }
      // The existence test uses the name with its added extension, so the confirmation concerns
      // the file actually returned.
      if (!file.exists() || JOptionPane.showConfirmDialog(parent,
            this.preferences.getLocalizedString(FileContentManager.class, "confirmOverwrite", file.getName()),
            dialogTitle, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
        return file.getPath();
      }
    }
    return null;
  }

  private JFileChooser createFileChooser(String dialogTitle, ContentType contentType) {
    JFileChooser chooser = new JFileChooser(this.currentDirectory);
    chooser.setDialogTitle(dialogTitle);
    String extension = getExtension(contentType);
    if (extension != null) {
      // The filter expects extensions without their dot, and its description comes from a key such
      // as "DXF.description".
      chooser.setFileFilter(new FileNameExtensionFilter(
          this.preferences.getLocalizedString(FileContentManager.class, contentType.name() + ".description"),
          extension.substring(1)));
    }
    return chooser;
  }

  private static String getExtension(ContentType contentType) {
    switch (contentType) {
      case ZAVIA :
        return ".zav";
      case PDF :
        return ".pdf";
      case DXF :
        return ".dxf";
      case DWG :
        return ".dwg";
      default :
        // Other types get neither a filter nor a forced extension.
        return null;
    }
  }
}

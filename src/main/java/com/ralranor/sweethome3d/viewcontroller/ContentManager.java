package com.ralranor.sweethome3d.viewcontroller;

/**
 * Asks the user which file to open or to write.
 */
public interface ContentManager {
  public enum ContentType {ZAVIA, PDF, DXF, DWG, IMAGE}

  /**
   * Returns the path of the file chosen to be opened, or <code>null</code>.
   */
  public abstract String showOpenDialog(View parentView, String dialogTitle, ContentType contentType);

  /**
   * Returns the path of the file chosen to be written, or <code>null</code> if the user cancelled.
   */
  public abstract String showSaveDialog(View parentView, String dialogTitle, ContentType contentType,
                                        String path);
}

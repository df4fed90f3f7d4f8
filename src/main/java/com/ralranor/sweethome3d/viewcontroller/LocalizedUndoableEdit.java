/*
 * Undoable edit whose name for undo and redo is looked up in the user preferences under a key of
 * the given controller class. Subclasses add what undo and redo change.
 */
package com.ralranor.sweethome3d.viewcontroller;

import javax.swing.undo.AbstractUndoableEdit;

import com.ralranor.sweethome3d.model.UserPreferences;

/**
 * An undoable edit whose presentation name is a localized text of a controller.
 */
public class LocalizedUndoableEdit extends AbstractUndoableEdit {
  private static final long serialVersionUID = 1L;

  private final UserPreferences             preferences;
  private final Class<? extends Controller> controllerClass;
  private final String                      presentationNameKey;

  public LocalizedUndoableEdit(UserPreferences preferences, Class<? extends Controller> controllerClass,
                               String presentationNameKey) {
    this.preferences = preferences;
    this.controllerClass = controllerClass;
    this.presentationNameKey = presentationNameKey;
  }

  @Override
  public String getPresentationName() {
    // The text is read again on each call rather than stored, so it follows the preferences at the
    // time it is asked for.
    return this.preferences.getLocalizedString(this.controllerClass, this.presentationNameKey);
  }
}

package com.ralranor.sweethome3d.viewcontroller;

/**
 * The main view of a home, holding its actions.
 */
public interface HomeView extends View {
  /**
   * The actions of the home view, named after their command.
   */
  public enum ActionType {
    NEW_HOME, OPEN, CLOSE, SAVE, SAVE_AS, IMPORT, EXPORT_TO_DXF, EXPORT_TO_DWG, PLAN_SHEETS,
    PREFERENCES, EXIT,
    UNDO, REDO, CUT, COPY, PASTE, PASTE_TO_GROUP, PASTE_STYLE, DELETE, SELECT_ALL,
    ADD_HOME_FURNITURE,
    SELECT, PAN, CREATE_WALLS, CREATE_ROOMS, CREATE_ROOMS_WITH_WALLS, CREATE_POLYLINES,
    CREATE_DIMENSION_LINES, CREATE_LABELS, PLACE_DOOR, PLACE_WINDOW, PLACE_FREE_OPENING, REMOVE_WALLS,
    RESIZE_ROOM, MEASURE_ROOM, MEASURE_APARTMENT, SAVE_ROOM_MEASUREMENT,
    ENABLE_MAGNETISM, DISABLE_MAGNETISM, ZOOM_IN, ZOOM_OUT, ADD_LEVEL,
    JOIN_WALLS, MODIFY_WALL, REVERSE_WALL_DIRECTION, SPLIT_WALL, ADJUST_DIMENSION,
    ADD_ROOM_POINT, DELETE_ROOM_POINT, RECOMPUTE_ROOM_POINTS,
    MODIFY_ROOM, MODIFY_FURNITURE, MODIFY_POLYLINE, MODIFY_DIMENSION_LINE, MODIFY_LABEL,
    MODIFY_COMPASS, MODIFY_OBSERVER,
    ROTATE_OBJECTS, CYCLE_FURNITURE_TYPE, CYCLE_ORIENTATION, UNGROUP_FURNITURE,
    RESET_FURNITURE_ELEVATION, FLIP_HORIZONTALLY, FLIP_VERTICALLY, CREATE_MEASURE_DIMENSIONS,
    TOGGLE_BOLD_STYLE, TOGGLE_ITALIC_STYLE, INCREASE_TEXT_SIZE, DECREASE_TEXT_SIZE,
    MODIFY_ROOM_MEASUREMENT, REVIEW_ROOM_MEASUREMENT, REMOVE_ROOM_MEASUREMENT,
    CREATE_PHOTO, CREATE_VIDEO, SOLAR_STUDY, HELP, ABOUT
  }

  /**
   * Runs the given task later on the thread of the view.
   */
  public abstract void invokeLater(Runnable runnable);

  /**
   * Enables or disables the action of the given type.
   */
  public abstract void setEnabled(ActionType actionType, boolean enabled);

  /**
   * Shows the names of the edits that undo and redo would cancel or do again.
   */
  public abstract void setUndoRedoName(String undoText, String redoText);

  public abstract void showError(String message);

  public abstract void showMessage(String message);

  /**
   * Asks a text to the user and returns it, or <code>null</code> if cancelled.
   */
  public abstract String showInputDialog(String message, String initialValue);

  /**
   * Asks whether the modified home should be saved: returns <code>TRUE</code> to save it,
   * <code>FALSE</code> to lose its changes, or <code>null</code> to cancel.
   */
  public abstract Boolean confirmSave(String homeName);

  /**
   * Asks whether a damaged file should be recovered.
   */
  public abstract boolean confirmRecovery(String message);

  /**
   * Shows the given home in a view of its own.
   */
  public abstract void openHome(com.ralranor.sweethome3d.model.Home home);

  /**
   * Closes this view.
   */
  public abstract void closeView();
}

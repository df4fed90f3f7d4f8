package com.ralranor.sweethome3d.viewcontroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A state of the measurement tools: the user builds a measurement step by step, and the undo key
 * takes the steps back one by one until the measurement is saved. Alt is held to cut or to change
 * a limit.
 */
abstract class MeasurementState extends ToolState {
  private boolean altDown;

  MeasurementState(PlanController controller) {
    super(controller);
  }

  /**
   * Returns <code>true</code> if the measurement in progress has a step to undo.
   */
  abstract boolean isStepUndoable();

  /**
   * Undoes the last step of the measurement in progress.
   */
  abstract void undoStep();

  @Override
  void toggleMagnetism(boolean magnetismToggled) {
    this.altDown = magnetismToggled;
  }

  boolean isAltDown() {
    return this.altDown;
  }

  /**
   * Returns <code>true</code> while a measurement is in progress, so that undoing an edit of the
   * home ends it.
   */
  @Override
  boolean isModificationState() {
    return isStepUndoable();
  }

  @Override
  void exit() {
    super.exit();
    this.altDown = false;
  }

  String text(String key, Object ... args) {
    return this.controller.getUserPreferences().getLocalizedString(PlanController.class, key, args);
  }

  /**
   * Returns the text telling why the given refusal code was refused, or <code>null</code>.
   */
  String refusalText(String code) {
    try {
      return text("toolHint.refusal." + code);
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  /**
   * Shows the hint of the given step at (x, y), after the given notes.
   */
  void showHint(ToolHelp.Step step, float x, float y, String ... notes) {
    if (this.controller.getView() != null) {
      List<String> parts = new ArrayList<String>();
      parts.add(ToolHelp.getHint(this.controller.getUserPreferences(), getMode(), step));
      for (String note : notes) {
        if (note != null) {
          parts.add(note);
        }
      }
      this.controller.getView().setToolTipFeedback(String.join(ToolHelp.SEPARATOR, parts), x, y);
    }
  }

  /**
   * Shows that the last gesture was refused for the given code.
   */
  void showRefusal(String code, float x, float y) {
    showHint(ToolHelp.Step.REFUSED, x, y, refusalText(code));
  }

  void showOutlines(List<float [][]> polygons, List<float [][]> pendingPolygons, List<float [][]> lines,
                    boolean refused) {
    PlanView view = this.controller.getView();
    if (view != null) {
      view.setOutlineFeedback(polygons, lines, refused);
      view.setPendingOutlineFeedback(pendingPolygons);
    }
  }
}

package com.ralranor.sweethome3d.viewcontroller;

/**
 * The start state of a drawing or placement tool, left for the selection mode when the user
 * escapes from it with nothing in progress.
 */
abstract class ToolState extends PlanState {
  private boolean exiting;

  ToolState(PlanController controller) {
    super(controller);
  }

  /**
   * Goes back to the selection mode. Switching modes escapes the current state again, so the
   * nested call does nothing more.
   */
  void exitTool() {
    if (!this.exiting) {
      this.exiting = true;
      try {
        this.controller.setMode(PlanController.Mode.SELECTION);
      } finally {
        this.exiting = false;
      }
    }
  }

  @Override
  void enter() {
    if (this.controller.getView() != null) {
      this.controller.getView().setCursor(PlanView.CursorType.DRAW);
    }
  }

  @Override
  void exit() {
    if (this.controller.getView() != null) {
      this.controller.getView().deleteFeedback();
    }
  }
}

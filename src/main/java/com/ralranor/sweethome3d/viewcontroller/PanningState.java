/*
 * Handles the panning tool: a press records the pointer location, each drag moves the view by the
 * offset from that point, and release or escape clears it so later moves do nothing.
 */
package com.ralranor.sweethome3d.viewcontroller;

/**
 * The panning mode: dragging moves the view of the plan.
 */
final class PanningState extends PlanState {
  /**
   * Null while no button is down, and set and cleared together with yLast, so moveMouse checks
   * only this one.
   */
  private Float xLast;
  private Float yLast;

  PanningState(PlanController controller) {
    super(controller);
  }

  @Override
  PlanController.Mode getMode() {
    return PlanController.Mode.PANNING;
  }

  @Override
  void enter() {
    if (this.controller.getView() != null) {
      this.controller.getView().setCursor(PlanView.CursorType.PANNING);
    }
  }

  @Override
  void pressMouse(float x, float y, int clickCount, boolean shiftDown, boolean duplicationActivated) {
    this.xLast = x;
    this.yLast = y;
  }

  @Override
  void moveMouse(float x, float y) {
    if (this.xLast != null) {
      // The point under the pointer stays under it
      this.controller.getView().moveView(this.xLast - x, this.yLast - y);
    }
  }

  @Override
  void releaseMouse(float x, float y) {
    this.xLast = null;
    this.yLast = null;
  }

  @Override
  void escape() {
    this.xLast = null;
    this.yLast = null;
  }
}

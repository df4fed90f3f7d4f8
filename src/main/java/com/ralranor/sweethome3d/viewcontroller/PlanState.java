package com.ralranor.sweethome3d.viewcontroller;

/**
 * A state of the plan controller: the mode in use and what the user is doing in it. The plan
 * controller hands each user gesture to its current state, in plan centimeters.
 */
abstract class PlanState {
  protected final PlanController controller;

  PlanState(PlanController controller) {
    this.controller = controller;
  }

  /**
   * Returns the mode this state belongs to.
   */
  abstract PlanController.Mode getMode();

  /**
   * Returns <code>true</code> if this state is modifying items, until the user ends or escapes.
   */
  boolean isModificationState() {
    return false;
  }

  void enter() {
  }

  void exit() {
  }

  void moveMouse(float x, float y) {
  }

  void pressMouse(float x, float y, int clickCount, boolean shiftDown, boolean duplicationActivated) {
  }

  void releaseMouse(float x, float y) {
  }

  void escape() {
  }

  /**
   * Called when the key that toggles magnetism is pressed or released.
   */
  void toggleMagnetism(boolean magnetismToggled) {
  }

  /**
   * Called when the key that locks angles or keeps proportions is pressed or released.
   */
  void setAlignmentActivated(boolean alignmentActivated) {
  }

  void setDuplicationActivated(boolean duplicationActivated) {
  }

  /**
   * Called when the user starts or confirms typing a length.
   */
  void setEditionActivated(boolean editionActivated) {
  }

  /**
   * Called when the user types the value of a property.
   */
  void updateEditableProperty(PlanController.EditableProperty editableProperty, Object value) {
  }

  /**
   * Called when the user asks the next orientation of what is placed.
   */
  void cycleOrientation() {
  }

  /**
   * Called when the user asks to keep what is drawn, as the save command of measurements.
   */
  void finish() {
  }

  /**
   * Called when the user switches between the axis and the faces of walls as reference; returns
   * <code>false</code> if this state has no wall reference.
   */
  boolean toggleWallReference() {
    return false;
  }
}

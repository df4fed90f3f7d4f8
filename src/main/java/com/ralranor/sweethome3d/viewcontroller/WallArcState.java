/*
 * Handles the drag of a wall's arc handle inside selection mode. start must run before the
 * controller enters this state: it records the wall, its old arc extent, whether the wall may
 * move, the old sagitta and the pointer's distance from the chord. Each pointer move adds the
 * pointer's shift across the chord to the old sagitta, turns the result into an extent and sets it
 * on the wall at once. Release posts one undoable edit when the extent changed, while escape puts
 * the old extent back. Both then return to the selection state.
 */
package com.ralranor.sweethome3d.viewcontroller;

import java.util.Collections;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.Wall;

/**
 * Dragging the arc handle of a selected wall: the middle of the wall follows the pointer across
 * its length and the wall becomes an arc, straight again near its chord. With magnetism the arc
 * extent is rounded to 5°. Escape puts the wall back.
 */
final class WallArcState extends PlanState {
  /**
   * Extents are clamped to plus or minus 270 degrees.
   */
  private static final double MAXIMUM_EXTENT = Math.toRadians(270);

  private Wall    wall;
  /**
   * Null means the wall was straight.
   */
  private Float   oldArcExtent;
  /**
   * Distance from the middle of the chord to the middle of the arc, chord / 2 · tan(extent / 4);
   * for a chord of 200 and an extent of 180°, it gives 100, the half circle's radius.
   */
  private double  oldSagitta;
  /**
   * The pointer's starting offset is subtracted later, so the arc follows the pointer's movement
   * instead of jumping to it.
   */
  private double  pressedDistance;
  private boolean blocked;
  private boolean magnetismToggled;
  private float   xLast;
  private float   yLast;

  WallArcState(PlanController controller) {
    super(controller);
  }

  @Override
  PlanController.Mode getMode() {
    // The state is a step of selection mode, so it reports that mode.
    return PlanController.Mode.SELECTION;
  }

  @Override
  boolean isModificationState() {
    // A blocked wall is never changed, so its drag counts as no modification.
    return this.wall != null && !this.blocked;
  }

  /**
   * Starts dragging the arc handle of the wall pressed at (x, y).
   */
  void start(Wall wall, float x, float y) {
    this.wall = wall;
    this.oldArcExtent = wall.getArcExtent();
    // Checked once, when the drag starts.
    this.blocked = this.controller.isAnyMovementBlocked(Collections.singletonList(wall));
    float extent = this.oldArcExtent != null ? this.oldArcExtent : 0;
    this.oldSagitta = getChordLength() / 2 * Math.tan(extent / 4);
    this.pressedDistance = getLeftDistance(x, y);
    this.xLast = x;
    this.yLast = y;
  }

  @Override
  void enter() {
    // Uses the point stored by start, which is why start must come first.
    this.controller.getView().setCursor(PlanView.CursorType.RESIZE);
    if (this.blocked) {
      this.controller.getView().setToolTipFeedback(SelectionState.getBlockedHint(this.controller,
          Collections.singletonList(this.wall)), this.xLast, this.yLast);
    }
  }

  private double getChordLength() {
    return Math.hypot(this.wall.getXEnd() - this.wall.getXStart(), this.wall.getYEnd() - this.wall.getYStart());
  }

  /**
   * Returns the distance of (x, y) from the chord of the wall, positive on its left side.
   */
  private double getLeftDistance(float x, float y) {
    double length = getChordLength();
    // Unit vector along the chord; the dot product with (uy, -ux) gives the signed distance from
    // the chord's middle.
    double ux = (this.wall.getXEnd() - this.wall.getXStart()) / length;
    double uy = (this.wall.getYEnd() - this.wall.getYStart()) / length;
    return (x - (this.wall.getXStart() + this.wall.getXEnd()) / 2.) * uy
        - (y - (this.wall.getYStart() + this.wall.getYEnd()) / 2.) * ux;
  }

  @Override
  void moveMouse(float x, float y) {
    this.xLast = x;
    this.yLast = y;
    // A zero chord would divide by zero in getLeftDistance and in the extent formula.
    if (this.blocked || getChordLength() == 0) {
      return;
    }
    // For example, with a straight wall, a chord of 200 and the pointer moved 50 to the left, the
    // sagitta is 50, the extent 4·atan(0.5) ≈ 106.3°, and 105° with magnetism.
    double sagitta = this.oldSagitta + getLeftDistance(x, y) - this.pressedDistance;
    double extent = Math.max(-MAXIMUM_EXTENT, Math.min(MAXIMUM_EXTENT, 4 * Math.atan(2 * sagitta / getChordLength())));
    if (this.controller.isMagnetismEnabled(this.magnetismToggled)) {
      extent = Math.toRadians(Math.round(Math.toDegrees(extent) / 5) * 5);
    }
    // Within the margin of the chord, or at a rounded extent of 0, the wall becomes straight.
    Float arcExtent = Math.abs(sagitta) < this.controller.getMargin() || extent == 0 ? null : (float)extent;
    setArcExtent(this.controller.getHome(), this.wall, arcExtent);
    this.controller.getView().setToolTipFeedback(
        this.controller.getUserPreferences().getLocalizedString(PlanController.class, "toolHint.arcExtent",
            Math.round(Math.toDegrees(arcExtent != null ? arcExtent : 0)))
        + ToolHelp.SEPARATOR
        + this.controller.getUserPreferences().getLocalizedString(PlanController.class, "toolHint.adjustCancel"),
        x, y);
  }

  @Override
  void toggleMagnetism(boolean magnetismToggled) {
    this.magnetismToggled = magnetismToggled;
    // Recomputes the arc for the last pointer position under the new magnetism setting.
    moveMouse(this.xLast, this.yLast);
  }

  @Override
  void releaseMouse(float x, float y) {
    // Copied into final locals because the edit outlives this state's fields, which end clears.
    final Wall wall = this.wall;
    final Float oldArcExtent = this.oldArcExtent;
    final Float newArcExtent = wall.getArcExtent();
    final Home home = this.controller.getHome();
    // Handles null on either side; equal Float values post no edit.
    if (!this.blocked && (newArcExtent == null ? oldArcExtent != null : !newArcExtent.equals(oldArcExtent))) {
      this.controller.getUndoableEditSupport().postEdit(new LocalizedUndoableEdit(
          this.controller.getUserPreferences(), PlanController.class, "undoModifyWallArcName") {
          @Override
          public void undo() throws CannotUndoException {
            super.undo();
            setArcExtent(home, wall, oldArcExtent);
          }

          @Override
          public void redo() throws CannotRedoException {
            super.redo();
            setArcExtent(home, wall, newArcExtent);
          }
        });
    }
    end();
  }

  @Override
  void escape() {
    if (!this.blocked) {
      // A blocked wall was never changed, so it has nothing to put back.
      setArcExtent(this.controller.getHome(), this.wall, this.oldArcExtent);
    }
    end();
  }

  private void end() {
    this.wall = null;
    this.controller.getView().deleteFeedback();
    this.controller.setState(this.controller.getSelectionState());
  }

  private static void setArcExtent(Home home, Wall wall, Float arcExtent) {
    // Live changes, undo and redo all set the extent inside this begin and end update bracket.
    home.getAssociativeDimensionManager().beginUpdate();
    try {
      wall.setArcExtent(arcExtent);
    } finally {
      home.getAssociativeDimensionManager().endUpdate();
    }
  }
}

/*
 * Turns one piece of furniture around its own center while its rotation indicator is dragged.
 * getRotatablePiece and isOnIndicator let a caller detect a press on the indicator, and start must
 * then run before this state is entered, because enter and moveMouse read the fields it sets. Each
 * move restores the snapshot taken by start and applies the whole turn again. Release posts one
 * undoable edit if the angle changed, and escape restores the snapshot; both return to the
 * selection state.
 */
package com.ralranor.sweethome3d.viewcontroller;

import java.util.Collections;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Selectable;

/**
 * Dragging the rotation indicator of a piece of furniture selected alone: the piece turns around
 * its center with the pointer, by steps of 15° with magnetism. Escape puts it back.
 */
final class PieceRotationState extends PlanState {
  /**
   * Gap in pixels beyond the corner; getIndicatorLocation divides it by the scale, so the gap
   * looks the same at any zoom.
   */
  private static final float  INDICATOR_DISTANCE = 12;
  /**
   * Magnetism rounds the absolute angle to a multiple of this step.
   */
  private static final double STEP = Math.toRadians(15);

  private HomePieceOfFurniture    piece;
  private List<Selectable>        items;
  /**
   * Snapshot taken by start, restored before every move so turns never pile up.
   */
  private SelectionRotation.State oldState;
  private float                   oldAngle;
  /**
   * Direction in radians from the piece center to the press point; the applied turn is how far the
   * pointer direction has moved from it.
   */
  private double                  pressedAngle;
  /**
   * Set by start when isAnyMovementBlocked refuses the piece; moves then change nothing.
   */
  private boolean                 blocked;
  private boolean                 magnetismToggled;
  private float                   xLast;
  private float                   yLast;

  PieceRotationState(PlanController controller) {
    super(controller);
  }

  @Override
  PlanController.Mode getMode() {
    return PlanController.Mode.SELECTION;
  }

  @Override
  boolean isModificationState() {
    return this.piece != null && !this.blocked;
  }

  /**
   * Returns the piece selected alone whose rotation indicator may be shown, or <code>null</code>.
   */
  static HomePieceOfFurniture getRotatablePiece(PlanController controller) {
    List<Selectable> selection = controller.getHome().getSelectedItems();
    if (selection.size() == 1 && selection.get(0) instanceof HomePieceOfFurniture
        && !(selection.get(0) instanceof HomeDoorOrWindow)) {
      HomePieceOfFurniture piece = (HomePieceOfFurniture)selection.get(0);
      return piece.isVisible() && piece.isAtLevel(controller.getHome().getSelectedLevel()) ? piece : null;
    }
    return null;
  }

  /**
   * Returns the location of the rotation indicator of a piece, beyond its back left corner.
   * @param scale the scale of the plan, in pixels per cm
   */
  static float [] getIndicatorLocation(HomePieceOfFurniture piece, float scale) {
    // Example: center (0,0), corner (30,40), scale 0.5 gives length 50, distance 24 cm and an
    // indicator at (44.4, 59.2).
    float [] corner = piece.getPoints() [0];
    double dx = corner [0] - piece.getX();
    double dy = corner [1] - piece.getY();
    double length = Math.hypot(dx, dy);
    double distance = INDICATOR_DISTANCE / scale;
    // A zero-size piece has its corner on its center, so there is no direction and the corner is
    // returned.
    return length > 0
        ? new float [] {(float)(corner [0] + dx / length * distance), (float)(corner [1] + dy / length * distance)}
        : corner;
  }

  /**
   * Returns <code>true</code> if (x, y) is on the rotation indicator of the piece.
   */
  static boolean isOnIndicator(PlanController controller, HomePieceOfFurniture piece, float x, float y) {
    float [] indicator = getIndicatorLocation(piece, controller.getScale());
    return Math.hypot(indicator [0] - x, indicator [1] - y) <= WallArcHandle.MOUSE_RADIUS / controller.getScale();
  }

  /**
   * Starts turning the piece pressed at (x, y).
   */
  void start(HomePieceOfFurniture piece, float x, float y) {
    this.piece = piece;
    this.items = Collections.<Selectable>singletonList(piece);
    this.blocked = this.controller.isAnyMovementBlocked(this.items);
    this.oldState = new SelectionRotation.State(this.items);
    this.oldAngle = piece.getAngle();
    this.pressedAngle = Math.atan2(y - piece.getY(), x - piece.getX());
    this.xLast = x;
    this.yLast = y;
  }

  @Override
  void enter() {
    this.controller.getView().setCursor(PlanView.CursorType.ROTATION);
    if (this.blocked) {
      this.controller.getView().setToolTipFeedback(SelectionState.getBlockedHint(this.controller, this.items),
          this.xLast, this.yLast);
    }
  }

  @Override
  void moveMouse(float x, float y) {
    this.xLast = x;
    this.yLast = y;
    if (this.blocked) {
      return;
    }
    this.oldState.restore();
    // Example: oldAngle 0, press at 0 rad, pointer now at 0.5 rad gives 0.5; magnetism rounds
    // 0.5/0.2618 to 2, which is 30°.
    double angle = this.oldAngle + Math.atan2(y - this.piece.getY(), x - this.piece.getX()) - this.pressedAngle;
    if (this.controller.isMagnetismEnabled(this.magnetismToggled)) {
      angle = Math.round(angle / STEP) * STEP;
    }
    // rotate takes a change of angle, hence the difference after the restore.
    SelectionRotation.rotate(this.items, this.piece.getX(), this.piece.getY(), angle - this.oldAngle);
    this.controller.getView().setToolTipFeedback(
        this.controller.getUserPreferences().getLocalizedString(PlanController.class, "toolHint.pieceAngle",
            Math.round(Math.toDegrees(this.piece.getAngle())) % 360)
        + ToolHelp.SEPARATOR
        + this.controller.getUserPreferences().getLocalizedString(PlanController.class, "toolHint.adjustCancel"),
        x, y);
  }

  @Override
  void toggleMagnetism(boolean magnetismToggled) {
    this.magnetismToggled = magnetismToggled;
    // Replays the last pointer location so the snap applies or lifts without waiting for a move.
    moveMouse(this.xLast, this.yLast);
  }

  @Override
  void releaseMouse(float x, float y) {
    // No edit is posted for a blocked piece or one left at its starting angle.
    if (!this.blocked && this.piece.getAngle() != this.oldAngle) {
      final SelectionRotation.State oldState = this.oldState;
      final SelectionRotation.State newState = new SelectionRotation.State(this.items);
      this.controller.getUndoableEditSupport().postEdit(new LocalizedUndoableEdit(
          this.controller.getUserPreferences(), PlanController.class, "undoRotateName") {
          @Override
          public void undo() throws CannotUndoException {
            super.undo();
            oldState.restore();
          }

          @Override
          public void redo() throws CannotRedoException {
            super.redo();
            newState.restore();
          }
        });
    }
    end();
  }

  @Override
  void escape() {
    if (!this.blocked) {
      // A blocked piece was never turned, so there is nothing to restore.
      this.oldState.restore();
    }
    end();
  }

  private void end() {
    // Clearing piece makes isModificationState false before control goes back to the selection
    // state.
    this.piece = null;
    this.controller.getView().deleteFeedback();
    this.controller.setState(this.controller.getSelectionState());
  }
}

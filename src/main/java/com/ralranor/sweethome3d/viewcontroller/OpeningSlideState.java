/*
 * Selection-mode state for dragging one door or window along its host wall or into another wall.
 * start checks the selection and records the old location, the pointer offset and the host wall.
 * Each moveMouse asks OpeningWallPlacement for a placement at the pointer plus that offset and
 * applies only valid ones. Release posts one undoable edit if the opening changed, Escape restores
 * the old location, and both clear the state and return to the selection state.
 */
package com.ralranor.sweethome3d.viewcontroller;

import java.util.Collections;
import java.util.List;

import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.OpeningWallPlacement;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.Wall;

/**
 * Dragging a selected door or window in its wall: it slides along the wall, or fits in another
 * wall under the pointer. Where it doesn't fit, it stays where it last fitted. Escape puts it
 * back.
 */
final class OpeningSlideState extends PlanState {
  private HomeDoorOrWindow        opening;
  private OpeningChanges.Location oldLocation;
  private Wall                    wall;
  private float                   dx;
  private float                   dy;

  OpeningSlideState(PlanController controller) {
    super(controller);
  }

  @Override
  PlanController.Mode getMode() {
    return PlanController.Mode.SELECTION;
  }

  @Override
  boolean isModificationState() {
    // Reports a modification only while a slide is in progress and the opening has left its
    // recorded location.
    return this.opening != null && !this.oldLocation.isCurrent();
  }

  /**
   * Starts sliding the selection pressed at (x, y) if it's a door or a window in a wall, and
   * returns <code>true</code> then.
   */
  boolean start(float x, float y) {
    List<Selectable> selection = this.controller.getHome().getSelectedItems();
    // Only a single selected door or window whose movement isn't blocked can slide; otherwise
    // false is returned and no field changes.
    if (selection.size() != 1 || !(selection.get(0) instanceof HomeDoorOrWindow)
        || this.controller.isAnyMovementBlocked(selection)) {
      return false;
    }
    HomeDoorOrWindow opening = (HomeDoorOrWindow)selection.get(0);
    Wall host = OpeningWallPlacement.findHost(OpeningWallPlacement.Scene.of(this.controller.getHome(), opening), opening);
    // An opening that has no host wall is not slid.
    if (host == null) {
      return false;
    }
    this.opening = opening;
    this.oldLocation = new OpeningChanges.Location(opening);
    this.wall = host;
    // The pointer keeps its offset from the center of the opening
    this.dx = opening.getX() - x;
    this.dy = opening.getY() - y;
    return true;
  }

  @Override
  void moveMouse(float x, float y) {
    // Moves after end, or before a successful start, are ignored.
    if (this.opening == null) {
      return;
    }
    // For example, a press at (105, 50) on an opening centered at (100, 40) gives dx = -5 and dy =
    // -10, so the pointer at (205, 50) aims the center at (200, 40).
    float xOpening = x + this.dx;
    float yOpening = y + this.dy;
    OpeningWallPlacement.Scene scene = OpeningWallPlacement.Scene.of(this.controller.getHome(), this.opening);
    Wall wall = OpeningWallPlacement.wallAt(scene, xOpening, yOpening, 4 * this.controller.getMargin(), this.wall);
    // With no wall under the point, or with the same wall, the opening slides along its current
    // wall; a different wall gets a fresh placement using the opening's width.
    OpeningWallPlacement.Placement placement = wall == null || wall == this.wall
        ? OpeningWallPlacement.slide(scene, this.opening, this.wall, xOpening, yOpening)
        : OpeningWallPlacement.locate(scene, this.opening, wall, xOpening, yOpening,
            this.opening.getWidth(), 0, true);
    PlanView view = this.controller.getView();
    String hint = ToolHelp.getAdjustmentHint(this.controller.getUserPreferences(), ToolHelp.Adjustment.MOVE);
    // Only a valid placement changes the host wall and the opening, inside a dimension update; an
    // invalid one changes nothing and puts the refusal text before the hint.
    if (placement.isValid()) {
      this.wall = placement.wall;
      this.controller.getHome().getAssociativeDimensionManager().beginUpdate();
      try {
        placement.applyTo(this.opening);
      } finally {
        this.controller.getHome().getAssociativeDimensionManager().endUpdate();
      }
    } else {
      hint = this.controller.getUserPreferences().getLocalizedString(PlanController.class,
          "toolHint.openingRefusal." + placement.refusal.name()) + ToolHelp.SEPARATOR + hint;
    }
    if (view != null) {
      view.setCursor(PlanView.CursorType.MOVE);
      view.setToolTipFeedback(hint, x, y);
      view.makePointVisible(x, y);
    }
  }

  @Override
  void releaseMouse(float x, float y) {
    // No edit is posted when the opening ends where it started.
    if (this.opening != null && !this.oldLocation.isCurrent()) {
      OpeningChanges.postEdit(this.controller, Collections.singletonMap(this.opening, this.oldLocation),
          "undoSlideOpeningName");
    }
    end();
  }

  @Override
  void escape() {
    if (this.opening != null) {
      this.controller.getHome().getAssociativeDimensionManager().beginUpdate();
      try {
        // Restoring runs inside a dimension manager update, like every other change made here.
        this.oldLocation.restore();
      } finally {
        this.controller.getHome().getAssociativeDimensionManager().endUpdate();
      }
    }
    end();
  }

  private void end() {
    // Clearing the opening makes later moveMouse calls and isModificationState do nothing until
    // start succeeds again.
    this.opening = null;
    this.oldLocation = null;
    this.wall = null;
    if (this.controller.getView() != null) {
      this.controller.getView().deleteFeedback();
    }
    this.controller.setState(this.controller.getSelectionState());
  }
}

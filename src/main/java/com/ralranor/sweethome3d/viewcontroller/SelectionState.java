package com.ralranor.sweethome3d.viewcontroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.ralranor.sweethome3d.model.Selectable;

/**
 * The selection mode: a click selects the item under the pointer, shift adds or removes it, a
 * drag from an empty place selects the items in a rectangle, and a drag from a selected item
 * moves the selection, Escape putting it back.
 */
final class SelectionState extends PlanState {
  private final SelectionMoveState      moveState;
  private final RectangleSelectionState rectangleState;
  private final OpeningSlideState       slideState;
  private final ImageFloorAdjustmentState imageFloorState;

  SelectionState(PlanController controller) {
    super(controller);
    this.moveState = new SelectionMoveState(controller);
    this.rectangleState = new RectangleSelectionState(controller);
    this.slideState = new OpeningSlideState(controller);
    this.imageFloorState = new ImageFloorAdjustmentState(controller);
  }

  @Override
  PlanController.Mode getMode() {
    return PlanController.Mode.SELECTION;
  }

  @Override
  void enter() {
    if (this.controller.getView() != null) {
      this.controller.getView().setCursor(PlanView.CursorType.SELECTION);
    }
  }

  @Override
  void moveMouse(float x, float y) {
    int handle = ImageFloorAdjustmentState.getHandleAt(this.controller, x, y);
    if (handle >= 0 && this.controller.getView() != null) {
      this.controller.getView().setCursor(handle == ImageFloorAdjustmentState.ROTATION
          ? PlanView.CursorType.ROTATION : PlanView.CursorType.RESIZE);
    } else if (this.controller.getView() != null) {
      Selectable item = this.controller.getSelectableItemAt(x, y);
      this.controller.getView().setCursor(item != null
          && this.controller.getHome().getSelectedItems().contains(item)
          ? PlanView.CursorType.MOVE : PlanView.CursorType.SELECTION);
    }
  }

  @Override
  void pressMouse(float x, float y, int clickCount, boolean shiftDown, boolean duplicationActivated) {
    if (clickCount != 1) {
      return;
    } else if (this.imageFloorState.start(x, y, shiftDown)) {
      this.controller.setState(this.imageFloorState);
      return;
    }
    Selectable item = this.controller.getSelectableItemAt(x, y);
    List<Selectable> selection = this.controller.getHome().getSelectedItems();
    if (item == null) {
      if (!shiftDown) {
        this.controller.getHome().setSelectedItems(Collections.<Selectable>emptyList());
      }
      this.rectangleState.start(x, y, shiftDown);
      this.controller.setState(this.rectangleState);
    } else if (shiftDown) {
      List<Selectable> items = new ArrayList<Selectable>(selection);
      List<Selectable> unit = ObjectGroups.expand(Collections.singletonList(item),
          this.controller.getSelectableItems(), this.controller.getEditedGroup());
      if (items.contains(item)) {
        items.removeAll(unit);
      } else {
        items.addAll(unit);
      }
      this.controller.getHome().setSelectedItems(items);
    } else {
      if (!selection.contains(item)) {
        this.controller.selectItem(item);
      }
      if (this.slideState.start(x, y)) {
        this.controller.setState(this.slideState);
        return;
      }
      this.moveState.start(x, y);
      this.controller.setState(this.moveState);
    }
  }

  @Override
  void cycleOrientation() {
    OpeningChanges.cycleSelectedOpenings(this.controller);
  }

  /**
   * Moving the selection with the pointer.
   */
  static final class SelectionMoveState extends PlanState {
    private float     xStart;
    private float     yStart;
    private ItemsMove move;
    private boolean   moved;

    SelectionMoveState(PlanController controller) {
      super(controller);
    }

    @Override
    PlanController.Mode getMode() {
      return PlanController.Mode.SELECTION;
    }

    @Override
    boolean isModificationState() {
      return this.move != null && this.moved;
    }

    void start(float x, float y) {
      this.xStart = x;
      this.yStart = y;
      this.moved = false;
      List<Selectable> items = new ArrayList<Selectable>(this.controller.getHome().getSelectedItems());
      this.move = this.controller.isAnyMovementBlocked(items)
          ? null
          : new ItemsMove(this.controller.getHome(), items);
    }

    @Override
    void moveMouse(float x, float y) {
      if (this.move != null) {
        this.moved = true;
        this.move.moveBy(x - this.xStart, y - this.yStart);
        this.controller.getView().makePointVisible(x, y);
      }
    }

    @Override
    void releaseMouse(float x, float y) {
      if (this.move != null && this.moved && (this.move.getDx() != 0 || this.move.getDy() != 0)) {
        this.move.end();
        this.controller.getUndoableEditSupport().postEdit(
            this.move.createEdit(this.controller.getUserPreferences(), "undoMoveSelectionName"));
      }
      this.move = null;
      this.controller.setState(this.controller.getSelectionState());
    }

    @Override
    void escape() {
      if (this.move != null) {
        this.move.restore();
        this.move = null;
      }
      this.controller.setState(this.controller.getSelectionState());
    }
  }

  /**
   * Selecting the items in a rectangle.
   */
  static final class RectangleSelectionState extends PlanState {
    private float            xStart;
    private float            yStart;
    private List<Selectable> oldSelection;

    RectangleSelectionState(PlanController controller) {
      super(controller);
    }

    @Override
    PlanController.Mode getMode() {
      return PlanController.Mode.SELECTION;
    }

    void start(float x, float y, boolean shiftDown) {
      this.xStart = x;
      this.yStart = y;
      this.oldSelection = shiftDown
          ? new ArrayList<Selectable>(this.controller.getHome().getSelectedItems())
          : new ArrayList<Selectable>();
    }

    @Override
    void moveMouse(float x, float y) {
      List<Selectable> items = new ArrayList<Selectable>(this.oldSelection);
      for (Selectable item : this.controller.getSelectableItems()) {
        if (!items.contains(item) && item.intersectsRectangle(this.xStart, this.yStart, x, y)) {
          items.add(item);
        }
      }
      this.controller.selectItems(items);
      this.controller.getView().setRectangleFeedback(this.xStart, this.yStart, x, y);
      this.controller.getView().makePointVisible(x, y);
    }

    @Override
    void releaseMouse(float x, float y) {
      this.controller.getView().deleteFeedback();
      this.controller.setState(this.controller.getSelectionState());
    }

    @Override
    void escape() {
      this.controller.getView().deleteFeedback();
      this.controller.setState(this.controller.getSelectionState());
    }
  }
}

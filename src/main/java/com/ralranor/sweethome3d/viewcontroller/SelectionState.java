/*
 * Routes the presses of the selection mode to sub-states, tried in this order: the image floor
 * handles, the arc handle or an end of a wall selected alone, the rotation indicator of a piece,
 * then the item under the pointer. An empty place starts a rectangle selection, shift adds or
 * removes the item with its group, a measurement label is dragged alone, and any other item is
 * selected and then slid as an opening or moved. The move state captures, at its start, the moved
 * items, the dimension line offsets, the followed openings, the guide references and the
 * magnetism. Each pointer move then reapplies the total offset from the press point, and release
 * posts a single compound undo while Escape restores everything. Each sub-state hands control back
 * to the controller's selection state when it ends.
 */
package com.ralranor.sweethome3d.viewcontroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import com.ralranor.sweethome3d.model.AssociativeDimensionManager;
import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.MovementLock;
import com.ralranor.sweethome3d.model.RoomMeasurementLabel;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.Wall;

/**
 * The selection mode: a click selects the item under the pointer, shift adds or removes it, a
 * drag from an empty place selects the items in a rectangle, and a drag from a selected item
 * moves the selection, Escape putting it back. The arc handle and the ends of a single selected
 * wall may be dragged.
 */
final class SelectionState extends PlanState {
  /**
   * The sub-states are built once and reused for every gesture; their start methods reset them
   * before setState hands them control.
   */
  private final SelectionMoveState      moveState;
  private final RectangleSelectionState rectangleState;
  private final OpeningSlideState       slideState;
  private final ImageFloorAdjustmentState imageFloorState;
  private final WallArcState            wallArcState;
  private final WallResizeState         wallResizeState;
  private final PieceRotationState      pieceRotationState;
  private final MeasurementLabelMoveState labelMoveState;

  SelectionState(PlanController controller) {
    super(controller);
    this.moveState = new SelectionMoveState(controller);
    this.rectangleState = new RectangleSelectionState(controller);
    this.slideState = new OpeningSlideState(controller);
    this.imageFloorState = new ImageFloorAdjustmentState(controller);
    this.wallArcState = new WallArcState(controller);
    this.wallResizeState = new WallResizeState(controller);
    this.pieceRotationState = new PieceRotationState(controller);
    this.labelMoveState = new MeasurementLabelMoveState(controller);
  }

  @Override
  PlanController.Mode getMode() {
    return PlanController.Mode.SELECTION;
  }

  @Override
  void enter() {
    // The view may be absent, so the cursor is only set when there is one.
    if (this.controller.getView() != null) {
      this.controller.getView().setCursor(PlanView.CursorType.SELECTION);
    }
  }

  @Override
  void moveMouse(float x, float y) {
    // The checks follow the order of pressMouse, so the cursor shows what a press here would
    // start.
    int handle = ImageFloorAdjustmentState.getHandleAt(this.controller, x, y);
    Wall wall = getSelectedWall();
    HomePieceOfFurniture piece = PieceRotationState.getRotatablePiece(this.controller);
    if (handle >= 0 && this.controller.getView() != null) {
      this.controller.getView().setCursor(handle == ImageFloorAdjustmentState.ROTATION
          ? PlanView.CursorType.ROTATION : PlanView.CursorType.RESIZE);
    } else if (wall != null && (isOnArcHandle(wall, x, y) || getWallEndAt(wall, x, y) != null)
        && this.controller.getView() != null) {
      this.controller.getView().setCursor(PlanView.CursorType.RESIZE);
    } else if (piece != null && PieceRotationState.isOnIndicator(this.controller, piece, x, y)
        && this.controller.getView() != null) {
      this.controller.getView().setCursor(PlanView.CursorType.ROTATION);
    } else if (this.controller.getView() != null) {
      // MOVE is shown only over an item already selected; an unselected item shows SELECTION even
      // though pressing it would select it and move it.
      Selectable item = this.controller.getSelectableItemAt(x, y);
      this.controller.getView().setCursor(item != null
          && this.controller.getHome().getSelectedItems().contains(item)
          ? PlanView.CursorType.MOVE : PlanView.CursorType.SELECTION);
    }
  }

  /**
   * Returns the wall selected alone at the selected level, or <code>null</code>.
   */
  private Wall getSelectedWall() {
    List<Selectable> selection = this.controller.getHome().getSelectedItems();
    // The wall handles only apply when a wall is the sole selected item and lies at the selected
    // level.
    return selection.size() == 1 && selection.get(0) instanceof Wall
        && ((Wall)selection.get(0)).isAtLevel(this.controller.getHome().getSelectedLevel())
        ? (Wall)selection.get(0) : null;
  }

  private boolean isOnArcHandle(Wall wall, float x, float y) {
    // Dividing by the scale (pixels per cm) turns pixel sizes into plan units, so the hit area
    // keeps the same size on screen at any zoom; at a scale of 0.5, a radius of R pixels covers 2R
    // cm.
    float [] handle = WallArcHandle.getLocation(wall, 1 / this.controller.getScale());
    return Math.hypot(handle [0] - x, handle [1] - y) <= WallArcHandle.MOUSE_RADIUS / this.controller.getScale();
  }

  /**
   * Returns <code>TRUE</code> if (x, y) is on the start of the wall, <code>FALSE</code> on its end,
   * or <code>null</code>.
   */
  private Boolean getWallEndAt(Wall wall, float x, float y) {
    // The start is tested first, so on a wall shorter than the margin a press near both ends picks
    // the start.
    float margin = 2 * this.controller.getMargin();
    if (Math.hypot(wall.getXStart() - x, wall.getYStart() - y) <= margin) {
      return Boolean.TRUE;
    } else if (Math.hypot(wall.getXEnd() - x, wall.getYEnd() - y) <= margin) {
      return Boolean.FALSE;
    }
    return null;
  }

  /**
   * Returns the hint telling why the given items may not move.
   */
  static String getBlockedHint(PlanController controller, List<? extends Selectable> items) {
    // Used when no item reports a blocking reason; otherwise the first item that reports one gives
    // its enum name to the hint key.
    String reason = "BASE_PLAN";
    for (Selectable item : items) {
      MovementLock.Reason blocking = MovementLock.getBlockingReason(controller.getHome(), item);
      if (blocking != null) {
        reason = blocking.name();
        break;
      }
    }
    return controller.getUserPreferences().getLocalizedString(PlanController.class, "toolHint.movementBlocked." + reason);
  }

  @Override
  void pressMouse(float x, float y, int clickCount, boolean shiftDown, boolean duplicationActivated) {
    // Only single clicks are handled. imageFloorState.start returns true when it takes the press
    // itself.
    if (clickCount != 1) {
      return;
    } else if (this.imageFloorState.start(x, y, shiftDown)) {
      this.controller.setState(this.imageFloorState);
      return;
    }
    // Shift disables the wall handles and the rotation indicator, so a shift press always goes to
    // selection.
    Wall wall = shiftDown ? null : getSelectedWall();
    if (wall != null && isOnArcHandle(wall, x, y)) {
      this.wallArcState.start(wall, x, y);
      this.controller.setState(this.wallArcState);
      return;
    }
    // TRUE resizes from the start of the wall, FALSE from its end.
    Boolean atStart = wall != null ? getWallEndAt(wall, x, y) : null;
    if (atStart != null) {
      this.wallResizeState.start(wall, atStart, x, y);
      this.controller.setState(this.wallResizeState);
      return;
    }
    HomePieceOfFurniture piece = shiftDown ? null : PieceRotationState.getRotatablePiece(this.controller);
    if (piece != null && PieceRotationState.isOnIndicator(this.controller, piece, x, y)) {
      this.pieceRotationState.start(piece, x, y);
      this.controller.setState(this.pieceRotationState);
      return;
    }
    Selectable item = this.controller.getSelectableItemAt(x, y);
    List<Selectable> selection = this.controller.getHome().getSelectedItems();
    if (item == null) {
      // Without shift the selection is cleared first; with shift the rectangle state keeps it and
      // adds to it.
      if (!shiftDown) {
        this.controller.getHome().setSelectedItems(Collections.<Selectable>emptyList());
      }
      this.rectangleState.start(x, y, shiftDown);
      this.controller.setState(this.rectangleState);
    } else if (shiftDown) {
      List<Selectable> items = new ArrayList<Selectable>(selection);
      // The pressed item is expanded through ObjectGroups.expand within the edited group; the
      // whole unit is removed when the pressed item is already selected, and added otherwise.
      List<Selectable> unit = ObjectGroups.expand(Collections.singletonList(item),
          this.controller.getSelectableItems(), this.controller.getEditedGroup());
      if (items.contains(item)) {
        items.removeAll(unit);
      } else {
        items.addAll(unit);
      }
      this.controller.getHome().setSelectedItems(items);
    } else if (item instanceof RoomMeasurementLabel) {
      // A measurement label is dragged alone
      this.controller.getHome().setSelectedItems(Collections.singletonList(item));
      this.labelMoveState.start((RoomMeasurementLabel)item,
          this.controller.getRoomMeasurementTracker().entry((RoomMeasurementLabel)item), x, y);
      this.controller.setState(this.labelMoveState);
    } else {
      // An item that is already selected keeps the rest of the selection, so a drag moves the
      // whole selection. A slide of an opening takes precedence over a move.
      if (!selection.contains(item)) {
        this.controller.selectItem(item);
      }
      if (this.slideState.start(x, y)) {
        this.controller.setState(this.slideState);
        return;
      }
      this.moveState.start(x, y, item);
      this.controller.setState(this.moveState);
    }
  }

  @Override
  void cycleOrientation() {
    OpeningChanges.cycleSelectedOpenings(this.controller);
  }

  /**
   * Moving the selection with the pointer: alignment guides are shown, magnetism snaps the
   * selection to the corners and faces near it, and doors and windows stay on the moved walls.
   */
  static final class SelectionMoveState extends PlanState {
    /**
     * The press point, from which every move computes the total offset passed to move.moveBy.
     */
    private float             xStart;
    private float             yStart;
    private float             xLast;
    private float             yLast;
    private List<Selectable>  items;
    private Selectable        pressedItem;
    private ItemsMove         move;
    /**
     * The offsets that dimension lines had at the start, kept only when no wall or piece moves;
     * restored on Escape and undo.
     */
    private Map<DimensionLine, Float> offsets;
    private OpeningWallFollow openingFollow;
    private List<Selectable>  references;
    private Set<Selectable>   ignored;
    private SelectionMagnetism magnetism;
    private boolean           magnetismToggled;
    /**
     * Becomes true on the first pointer move of a permitted move; until then release treats the
     * gesture as a click.
     */
    private boolean           moved;

    SelectionMoveState(PlanController controller) {
      super(controller);
    }

    @Override
    PlanController.Mode getMode() {
      return PlanController.Mode.SELECTION;
    }

    @Override
    boolean isModificationState() {
      // Only a permitted move that the pointer actually drove counts as a modification.
      return this.move != null && this.moved;
    }

    void start(float x, float y, Selectable pressedItem) {
      this.xStart = this.xLast = x;
      this.yStart = this.yLast = y;
      this.pressedItem = pressedItem;
      this.moved = false;
      Home home = this.controller.getHome();
      this.items = this.controller.getItemsWithRoomContents(home.getSelectedItems());
      // Dimension lines kept on walls or openings that don't move go only away from what they measure
      this.offsets = new LinkedHashMap<DimensionLine, Float>();
      // The first wall or piece clears the map, including lines already put, and stops the loop:
      // [line, wall] ends empty, while [line, line] keeps both.
      for (Selectable item : this.items) {
        if (item instanceof Wall || item instanceof HomePieceOfFurniture) {
          this.offsets.clear();
          break;
        } else if (item instanceof DimensionLine && AssociativeDimensionManager.hasReferences((DimensionLine)item)) {
          this.offsets.put((DimensionLine)item, ((DimensionLine)item).getOffset());
        }
      }
      // A blocked move leaves move null; the state is still entered so that it can show why the
      // items may not move.
      if (this.controller.isAnyMovementBlocked(this.items)) {
        this.move = null;
        return;
      }
      this.move = new ItemsMove(home, this.items);
      List<Wall> walls = Home.getWallsSubList(this.items);
      this.openingFollow = new OpeningWallFollow(home, walls, this.items);
      // Walls joined to moved walls and doors or windows in moved walls move too
      this.ignored = new HashSet<Selectable>();
      // Walls joined at their start or end to a moved wall, without moving themselves, are left
      // out of the guide references.
      for (Wall wall : home.getWalls()) {
        if (!walls.contains(wall) && (walls.contains(wall.getWallAtStart()) || walls.contains(wall.getWallAtEnd()))) {
          this.ignored.add(wall);
        }
      }
      this.references = AlignmentGuides.getReferences(this.controller, this.items);
      for (Selectable item : this.references) {
        // Openings that follow the moved walls are left out as well, since they move with the
        // selection.
        if (item instanceof HomeDoorOrWindow && this.openingFollow.isFollowed((HomeDoorOrWindow)item)) {
          this.ignored.add(item);
        }
      }
      this.references.removeAll(this.ignored);
      // Above AlignmentGuides.MAXIMUM_MOVED_ITEMS items, magnetism is null and the offset is never
      // snapped.
      this.magnetism = this.items.size() <= AlignmentGuides.MAXIMUM_MOVED_ITEMS
          ? new SelectionMagnetism(this.items, this.references)
          : null;
    }

    @Override
    void enter() {
      if (this.move == null && !this.items.isEmpty()) {
        this.controller.getView().setToolTipFeedback(getBlockedHint(this.controller, this.items), this.xLast, this.yLast);
      }
    }

    @Override
    void moveMouse(float x, float y) {
      this.xLast = x;
      this.yLast = y;
      PlanView view = this.controller.getView();
      if (this.move != null) {
        this.moved = true;
        // The offset is the total from the press point, not an increment, so the snap and the move
        // always start from the captured positions.
        float dx = x - this.xStart;
        float dy = y - this.yStart;
        ExactAlignment.Relation captured = null;
        if (this.magnetism != null && this.controller.isMagnetismEnabled(this.magnetismToggled)) {
          // The margin is the tolerance; a snap replaces the offset with one that puts a corner on
          // a corner or faces on faces, and its relation is passed to the guides.
          SelectionMagnetism.Snap snap = this.magnetism.snap(dx, dy, this.controller.getMargin());
          if (snap != null) {
            dx = snap.dx;
            dy = snap.dy;
            captured = snap.relation;
          }
        }
        Home home = this.controller.getHome();
        // The move, the opening follow and the offsets are made inside one update of the
        // associative dimension manager; finally keeps begin and end paired if a step throws.
        home.getAssociativeDimensionManager().beginUpdate();
        try {
          this.move.moveBy(dx, dy);
          this.openingFollow.update();
          setOffsets(dx, dy);
        } finally {
          home.getAssociativeDimensionManager().endUpdate();
        }
        view.setAlignmentFeedback(AlignmentGuides.find(this.controller, this.items, this.references,
            this.ignored, x, y, -1, captured, null));
        view.setToolTipFeedback(ToolHelp.getAdjustmentHint(this.controller.getUserPreferences(),
            ToolHelp.Adjustment.MOVE), x, y);
        view.makePointVisible(x, y);
      } else if (!this.items.isEmpty()) {
        view.setToolTipFeedback(getBlockedHint(this.controller, this.items), x, y);
      }
    }

    /**
     * Sets the offsets of the dimension lines kept on walls, moved by (dx, dy) from where they were.
     */
    private void setOffsets(float dx, float dy) {
      for (Map.Entry<DimensionLine, Float> entry : this.offsets.entrySet()) {
        DimensionLine line = entry.getKey();
        double length = Math.hypot(line.getXEnd() - line.getXStart(), line.getYEnd() - line.getYStart());
        if (length > 0) {
          // The offset grows by the component of (dx, dy) along the line's normal (-(yEnd -
          // yStart), xEnd - xStart) / length. For a line from (0, 0) to (100, 0), dy = 10 adds 10
          // and dx adds nothing. Lines of zero length are skipped.
          line.setOffset(entry.getValue() + (float)((-dx * (line.getYEnd() - line.getYStart())
              + dy * (line.getXEnd() - line.getXStart())) / length));
        }
      }
    }

    @Override
    void toggleMagnetism(boolean magnetismToggled) {
      // Replaying the last position shows the toggled snapping at once, though only after the
      // pointer has moved.
      this.magnetismToggled = magnetismToggled;
      if (this.moved) {
        moveMouse(this.xLast, this.yLast);
      }
    }

    @Override
    void releaseMouse(float x, float y) {
      this.controller.getView().deleteFeedback();
      // An undo is posted only when the pointer moved and the net offset is not zero.
      if (this.move != null && this.moved && (this.move.getDx() != 0 || this.move.getDy() != 0)) {
        this.move.end();
        UndoableEditSupport undoSupport = this.controller.getUndoableEditSupport();
        UndoableEdit openingsEdit = this.openingFollow.createEdit(this.controller.getUserPreferences(),
            PlanController.class, "undoMoveSelectionName");
        // The move, the openings and the offsets edits are grouped, so a single undo reverts all
        // of them.
        undoSupport.beginUpdate();
        undoSupport.postEdit(this.move.createEdit(this.controller.getUserPreferences(), "undoMoveSelectionName"));
        if (openingsEdit != null) {
          undoSupport.postEdit(openingsEdit);
        }
        if (!this.offsets.isEmpty()) {
          // The old offsets are those captured at start; the new ones are read now, after the last
          // move.
          final Map<DimensionLine, Float> oldOffsets = this.offsets;
          final Map<DimensionLine, Float> newOffsets = new LinkedHashMap<DimensionLine, Float>();
          for (DimensionLine line : oldOffsets.keySet()) {
            newOffsets.put(line, line.getOffset());
          }
          undoSupport.postEdit(new LocalizedUndoableEdit(this.controller.getUserPreferences(), PlanController.class,
              "undoMoveSelectionName") {
              @Override
              public void undo() throws CannotUndoException {
                super.undo();
                restoreOffsets(oldOffsets);
              }

              @Override
              public void redo() throws CannotRedoException {
                super.redo();
                restoreOffsets(newOffsets);
              }
            });
        }
        undoSupport.endUpdate();
      } else if (!this.moved && this.pressedItem != null && this.items.size() > 1) {
        // A click on an item of a larger selection selects it alone
        this.controller.selectItem(this.pressedItem);
      }
      // Clearing move makes isModificationState false once the gesture is over.
      this.move = null;
      this.controller.setState(this.controller.getSelectionState());
    }

    @Override
    void escape() {
      this.controller.getView().deleteFeedback();
      if (this.move != null) {
        Home home = this.controller.getHome();
        home.getAssociativeDimensionManager().beginUpdate();
        try {
          // Each piece of the state is put back where it was at start, inside one update of the
          // dimension manager.
          this.move.restore();
          this.openingFollow.restore();
          restoreOffsets(this.offsets);
        } finally {
          home.getAssociativeDimensionManager().endUpdate();
        }
        this.move = null;
      }
      this.controller.setState(this.controller.getSelectionState());
    }
  }

  /**
   * Shared by Escape and by the undo and redo of the offsets edit.
   */
  private static void restoreOffsets(Map<DimensionLine, Float> offsets) {
    for (Map.Entry<DimensionLine, Float> entry : offsets.entrySet()) {
      entry.getKey().setOffset(entry.getValue());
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
      // With shift, a copy of the current selection is kept as the base that the rectangle adds
      // to.
      this.oldSelection = shiftDown
          ? new ArrayList<Selectable>(this.controller.getHome().getSelectedItems())
          : new ArrayList<Selectable>();
    }

    @Override
    void moveMouse(float x, float y) {
      // The selection is rebuilt from the base on every move, so items that leave the rectangle
      // are dropped again unless they were in the base.
      List<Selectable> items = new ArrayList<Selectable>(this.oldSelection);
      for (Selectable item : this.controller.getSelectableItems()) {
        // Items in the base are skipped, so each item appears once in the list.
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
      // The selection made by the last move stays as it is.
      this.controller.getView().deleteFeedback();
      this.controller.setState(this.controller.getSelectionState());
    }

    @Override
    void escape() {
      // Like release, Escape leaves the selection made by the last move and only removes the
      // feedback.
      this.controller.getView().deleteFeedback();
      this.controller.setState(this.controller.getSelectionState());
    }
  }
}

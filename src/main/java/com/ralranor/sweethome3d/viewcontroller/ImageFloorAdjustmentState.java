package com.ralranor.sweethome3d.viewcontroller;

import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import com.ralranor.sweethome3d.model.HomeTexture;
import com.ralranor.sweethome3d.model.ImageFloorGeometry;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.UserPreferences;

/**
 * Rotating or resizing the selected image floor with its handles, in the selection mode: the
 * rotation handle turns the room and its image around its center, by steps of 15° while the
 * alignment key is held, and a corner handle resizes them, keeping their proportions while that
 * key is held. Escape puts the image back.
 */
final class ImageFloorAdjustmentState extends PlanState {
  /** Index of the rotation handle among the handles; the corners follow it. */
  static final int ROTATION = 0;

  private static final double ANGLE_STEP = Math.PI / 12;
  private static final float  MINIMUM_SIZE = 10;
  private static final float  MAXIMUM_SIZE = 100000;

  private Room        room;
  private int         handle;
  private float [][]  oldPoints;
  private HomeTexture oldTexture;
  private float       xCenter;
  private float       yCenter;
  private double      pressAngle;
  private boolean     alignmentActivated;
  private boolean     moved;
  private float       xPointer;
  private float       yPointer;

  ImageFloorAdjustmentState(PlanController controller) {
    super(controller);
  }

  @Override
  PlanController.Mode getMode() {
    return PlanController.Mode.SELECTION;
  }

  @Override
  boolean isModificationState() {
    return this.moved;
  }

  /**
   * Returns the handles of the selected image floor, the rotation handle then its corners top
   * left, top right, bottom right and bottom left in the frame of its image, or <code>null</code>
   * if the selection isn't one image floor that may move.
   */
  static float [][] getHandles(PlanController controller) {
    List<Selectable> selection = controller.getHome().getSelectedItems();
    if (selection.size() != 1 || !(selection.get(0) instanceof Room)) {
      return null;
    }
    Room room = (Room)selection.get(0);
    if (!room.isImageFloor() || room.getFloorTexture() == null || room.getPointCount() < 3
        || !controller.getSelectableItems().contains(room)
        || controller.isAnyMovementBlocked(Collections.singletonList(room))) {
      return null;
    }
    float angle = room.getFloorTexture().getAngle();
    Rectangle2D bounds = ImageFloorGeometry.getTextureBounds(room.getPoints(), angle);
    double [][] corners = {{bounds.getMinX(), bounds.getMinY()}, {bounds.getMaxX(), bounds.getMinY()},
                           {bounds.getMaxX(), bounds.getMaxY()}, {bounds.getMinX(), bounds.getMaxY()}};
    float [][] handles = new float [5][];
    handles [ROTATION] = ImageFloorGeometry.getRotationHandle(room, 1 / controller.getScale());
    double cos = Math.cos(angle);
    double sin = Math.sin(angle);
    for (int i = 0; i < 4; i++) {
      // Back from the frame of the image to the plan
      handles [i + 1] = new float [] {(float)(corners [i][0] * cos - corners [i][1] * sin),
                                      (float)(corners [i][0] * sin + corners [i][1] * cos)};
    }
    return handles;
  }

  /**
   * Returns the index of the handle of the selected image floor at (x, y), or -1.
   */
  static int getHandleAt(PlanController controller, float x, float y) {
    float [][] handles = getHandles(controller);
    if (handles != null) {
      float margin = 2 * controller.getMargin();
      for (int i = 0; i < handles.length; i++) {
        if (Math.hypot(handles [i][0] - x, handles [i][1] - y) <= margin) {
          return i;
        }
      }
    }
    return -1;
  }

  /**
   * Starts adjusting the selected image floor if a handle is at (x, y), and returns
   * <code>true</code> then.
   */
  boolean start(float x, float y, boolean alignmentActivated) {
    int handle = getHandleAt(this.controller, x, y);
    if (handle < 0) {
      return false;
    }
    this.room = (Room)this.controller.getHome().getSelectedItems().get(0);
    this.handle = handle;
    this.oldPoints = this.room.getPoints();
    this.oldTexture = this.room.getFloorTexture();
    this.xCenter = this.room.getXCenter();
    this.yCenter = this.room.getYCenter();
    this.pressAngle = Math.atan2(y - this.yCenter, x - this.xCenter);
    this.alignmentActivated = alignmentActivated;
    this.moved = false;
    this.xPointer = x;
    this.yPointer = y;
    return true;
  }

  @Override
  void enter() {
    PlanView view = this.controller.getView();
    if (view != null) {
      view.setCursor(this.handle == ROTATION ? PlanView.CursorType.ROTATION : PlanView.CursorType.RESIZE);
      UserPreferences preferences = this.controller.getUserPreferences();
      view.setToolTipFeedback(this.handle == ROTATION
          ? preferences.getLocalizedString(PlanController.class, "toolHint.rotateImage")
              + ToolHelp.SEPARATOR + preferences.getLocalizedString(PlanController.class, "toolHint.rotateImageSteps")
              + ToolHelp.SEPARATOR + preferences.getLocalizedString(PlanController.class, "toolHint.adjustCancel")
          : ToolHelp.getAdjustmentHint(preferences, ToolHelp.Adjustment.IMAGE), this.xPointer, this.yPointer);
    }
  }

  @Override
  void exit() {
    if (this.controller.getView() != null) {
      this.controller.getView().deleteFeedback();
    }
  }

  @Override
  void moveMouse(float x, float y) {
    this.xPointer = x;
    this.yPointer = y;
    this.moved = true;
    adjust();
    PlanView view = this.controller.getView();
    if (view != null) {
      enter();
      view.makePointVisible(x, y);
    }
  }

  @Override
  void setAlignmentActivated(boolean alignmentActivated) {
    this.alignmentActivated = alignmentActivated;
    if (this.moved) {
      adjust();
    }
  }

  private void adjust() {
    if (this.handle == ROTATION) {
      double angle = this.oldTexture.getAngle()
          + Math.atan2(this.yPointer - this.yCenter, this.xPointer - this.xCenter) - this.pressAngle;
      if (this.alignmentActivated) {
        angle = Math.round(angle / ANGLE_STEP) * ANGLE_STEP;
      }
      ImageFloorGeometry.rotate(this.room, this.oldPoints, this.oldTexture, this.xCenter, this.yCenter, (float)angle);
    } else {
      ImageFloorGeometry.resize(this.room, this.oldPoints, this.oldTexture, this.handle - 1,
          this.xPointer, this.yPointer, this.alignmentActivated, MINIMUM_SIZE, MAXIMUM_SIZE);
    }
  }

  @Override
  void releaseMouse(float x, float y) {
    final Room room = this.room;
    if (room == null) {
      this.controller.setState(this.controller.getSelectionState());
      return;
    }
    final float [][] oldPoints = this.oldPoints;
    final HomeTexture oldTexture = this.oldTexture;
    final float [][] newPoints = room.getPoints();
    final HomeTexture newTexture = room.getFloorTexture();
    if (this.moved) {
      this.controller.getUndoableEditSupport().postEdit(new LocalizedUndoableEdit(
          this.controller.getUserPreferences(), PlanController.class,
          this.handle == ROTATION ? "undoRotateImageFloorName" : "undoResizeImageFloorName") {
          @Override
          public void undo() throws CannotUndoException {
            super.undo();
            room.setFloorTexture(oldTexture);
            room.setPoints(oldPoints);
          }

          @Override
          public void redo() throws CannotRedoException {
            super.redo();
            room.setFloorTexture(newTexture);
            room.setPoints(newPoints);
          }
        });
    }
    this.room = null;
    this.controller.setState(this.controller.getSelectionState());
  }

  @Override
  void escape() {
    if (this.room != null) {
      this.room.setFloorTexture(this.oldTexture);
      this.room.setPoints(this.oldPoints);
      this.room = null;
    }
    this.controller.setState(this.controller.getSelectionState());
  }
}

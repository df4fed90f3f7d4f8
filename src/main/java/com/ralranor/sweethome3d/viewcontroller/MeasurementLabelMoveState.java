package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.ApartmentMeasurements;
import com.ralranor.sweethome3d.model.RoomMeasurementDivisions;
import com.ralranor.sweethome3d.model.RoomMeasurementLabel;

/**
 * Dragging the label of a measurement in the selection mode: the label follows the pointer, its
 * offset is kept in the measurement store as one undoable edit, and Escape puts it back.
 */
final class MeasurementLabelMoveState extends PlanState {
  private RoomMeasurementLabel label;
  private float   xStart;
  private float   yStart;
  private float   dxLabel;
  private float   dyLabel;
  private float   dxMoved;
  private float   dyMoved;
  private String  oldRoomStore;
  private String  oldApartmentStore;

  MeasurementLabelMoveState(PlanController controller) {
    super(controller);
  }

  @Override
  PlanController.Mode getMode() {
    return PlanController.Mode.SELECTION;
  }

  @Override
  boolean isModificationState() {
    return this.dxMoved != 0 || this.dyMoved != 0;
  }

  void start(RoomMeasurementLabel label, RoomMeasurementTracker.Entry entry, float x, float y) {
    this.label = label;
    this.xStart = x;
    this.yStart = y;
    this.dxMoved = 0;
    this.dyMoved = 0;
    this.oldRoomStore = this.controller.getHome().getProperty(RoomMeasurementDivisions.PROPERTY);
    this.oldApartmentStore = this.controller.getHome().getProperty(ApartmentMeasurements.PROPERTY);
    // A label without offset is drawn where it has the most room, which its offset must add
    float [] location = this.controller.getMeasurementLabelLocation(entry);
    this.dxLabel = location [0] - entry.getX();
    this.dyLabel = location [1] - entry.getY();
  }

  @Override
  void moveMouse(float x, float y) {
    float dx = this.dxLabel + x - this.xStart;
    float dy = this.dyLabel + y - this.yStart;
    this.controller.getRoomMeasurementTracker().moveLabel(this.label, dx - this.dxMoved, dy - this.dyMoved);
    this.dxMoved = dx;
    this.dyMoved = dy;
    if (this.controller.getView() != null) {
      this.controller.getView().makePointVisible(x, y);
    }
  }

  @Override
  void releaseMouse(float x, float y) {
    if (this.dxMoved != 0 || this.dyMoved != 0) {
      // The stores go back as they were, so that the move is kept as one edit
      final float dx = this.dxMoved;
      final float dy = this.dyMoved;
      restoreStores();
      this.controller.changeMeasurementStores(new Runnable() {
          public void run() {
            controller.getRoomMeasurementTracker().moveLabel(label, dx, dy);
          }
        }, "undoMoveMeasurementLabelName");
    }
    this.controller.setState(this.controller.getSelectionState());
  }

  @Override
  void escape() {
    restoreStores();
    this.controller.setState(this.controller.getSelectionState());
  }

  private void restoreStores() {
    this.controller.getHome().setProperty(RoomMeasurementDivisions.PROPERTY, this.oldRoomStore);
    this.controller.getHome().setProperty(ApartmentMeasurements.PROPERTY, this.oldApartmentStore);
    this.dxMoved = 0;
    this.dyMoved = 0;
  }
}

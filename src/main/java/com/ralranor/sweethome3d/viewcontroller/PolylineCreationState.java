/*
 * Collects clicked points into a polyline and adds it to the home through the controller when a
 * double click or Escape ends it, provided it has two points or more. Mouse moves update pointer,
 * which showFeedback draws as the open end of the line, with a dimension line from the last point.
 * While a typed length is active, the end comes from typedLength instead and mouse moves and
 * presses are ignored. Holding Shift or the alignment key projects the pointer on a direction
 * chosen by angleSnap, and exit clears all state so the next drawing starts empty.
 */
package com.ralranor.sweethome3d.viewcontroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.Polyline;

/**
 * The polyline creation mode: each click adds a point, a double click ends the line, and Escape
 * ends it keeping what is drawn. Enter types the length and the angle of the next segment, and
 * Shift holds its direction along the previous segment or the plan axes.
 */
final class PolylineCreationState extends ToolState {
  /**
   * Upper limit handed to typedLength.updateLength for a typed segment length, in cm.
   */
  private static final float MAXIMUM_LENGTH = 100000;

  /**
   * Points of the polyline being drawn, in cm; a non-empty list means a drawing is in progress,
   * which is what isModificationState reports.
   */
  private final List<float []>    points = new ArrayList<float []>();
  /**
   * Cleared whenever a point is added or a line ends, so its state only concerns the current last
   * point.
   */
  private final RelativeAngleSnap angleSnap = new RelativeAngleSnap();
  private final TypedLengthEntry  typedLength = new TypedLengthEntry();
  private boolean                 alignmentActivated;
  /**
   * Last pointer position after angle locking, or the last point added; stays null until the first
   * mouse event, and showFeedback draws nothing while it is null.
   */
  private float []                pointer;

  PolylineCreationState(PlanController controller) {
    super(controller);
  }

  @Override
  PlanController.Mode getMode() {
    return PlanController.Mode.POLYLINE_CREATION;
  }

  @Override
  boolean isModificationState() {
    return !this.points.isEmpty();
  }

  @Override
  void exit() {
    this.points.clear();
    this.angleSnap.clear();
    this.typedLength.stop();
    this.pointer = null;
    super.exit();
  }

  @Override
  void moveMouse(float x, float y) {
    if (!this.typedLength.isActive()) {
      this.pointer = getPoint(x, y, this.alignmentActivated);
      showFeedback(this.points.isEmpty() ? ToolHelp.Step.START : ToolHelp.Step.NEXT);
    }
  }

  @Override
  void pressMouse(float x, float y, int clickCount, boolean shiftDown, boolean duplicationActivated) {
    if (this.typedLength.isActive()) {
      return;
    }
    // A double click only ends the line; it adds no point of its own.
    if (clickCount == 2) {
      // The first click of the double click added the last point
      end();
    } else if (clickCount == 1) {
      float [] point = getPoint(x, y, shiftDown || this.alignmentActivated);
      float [] last = this.points.isEmpty() ? null : this.points.get(this.points.size() - 1);
      // A click within the controller margin of the last point adds no point, which avoids
      // near-zero segments, but it still moves the pointer there.
      if (last == null
          || Math.hypot(point [0] - last [0], point [1] - last [1]) > this.controller.getMargin()) {
        this.points.add(point);
        this.angleSnap.clear();
      }
      this.pointer = point;
      showFeedback(ToolHelp.Step.NEXT);
    }
  }

  /**
   * Returns the point at (x, y), held on a direction of the previous segment or of the plan
   * when the angle is locked.
   */
  private float [] getPoint(float x, float y, boolean angleLocked) {
    // The first point is never locked because there is no anchor yet.
    if (!angleLocked || this.points.isEmpty()) {
      return new float [] {x, y};
    }
    float [] anchor = this.points.get(this.points.size() - 1);
    float [] previous = this.points.size() > 1 ? this.points.get(this.points.size() - 2) : null;
    // With a single point there is no previous segment, so the reference delta is (0, 0).
    double referenceDx = previous != null ? anchor [0] - previous [0] : 0;
    double referenceDy = previous != null ? anchor [1] - previous [1] : 0;
    // 1 / scale is the length of one pixel in cm, since the view scale is in pixels per cm; a
    // negative step means no direction applies and the raw point is kept.
    int step = this.angleSnap.resolveSquare(previous, referenceDx, referenceDy, anchor [0], anchor [1],
        x, y, 1 / this.controller.getScale());
    if (step < 0) {
      return new float [] {x, y};
    }
    double [] direction = RelativeAngleSnap.squareDirection(referenceDx, referenceDy, step);
    // The pointer offset is projected on the direction and clamped at zero, so the point never
    // falls behind the anchor; e.g. anchor (0, 0), direction (1, 0) and pointer (-30, 40) give
    // distance 0, so the anchor itself.
    double distance = Math.max(0, (x - anchor [0]) * direction [0] + (y - anchor [1]) * direction [1]);
    return new float [] {(float)(anchor [0] + distance * direction [0]),
                         (float)(anchor [1] + distance * direction [1])};
  }

  @Override
  void setAlignmentActivated(boolean alignmentActivated) {
    this.alignmentActivated = alignmentActivated;
    // Replays the last pointer so the lock applies or releases without waiting for a mouse move.
    if (this.pointer != null && !this.typedLength.isActive()) {
      moveMouse(this.pointer [0], this.pointer [1]);
    }
  }

  @Override
  void setEditionActivated(boolean editionActivated) {
    // Typing needs a last point as the start of the segment, and releasing the key does nothing
    // here.
    if (!editionActivated || this.points.isEmpty()) {
      return;
    }
    PlanView view = this.controller.getView();
    if (this.typedLength.isActive()) {
      // A refused value adds no point and only shows the refusal hint.
      if (this.typedLength.confirm()) {
        this.points.add(new float [] {this.typedLength.getX(), this.typedLength.getY()});
        this.pointer = this.points.get(this.points.size() - 1);
        if (view != null) {
          view.deleteToolTipFeedback();
        }
        showFeedback(ToolHelp.Step.NEXT);
      } else {
        showFeedback(ToolHelp.Step.REFUSED);
      }
    } else {
      float [] last = this.points.get(this.points.size() - 1);
      // Typing starts along the pointer direction, or, when the pointer is missing or on the last
      // point, 100 cm to the right of it.
      float [] end = this.pointer != null && (this.pointer [0] != last [0] || this.pointer [1] != last [1])
          ? this.pointer
          : new float [] {last [0] + 100, last [1]};
      this.typedLength.begin(last [0], last [1], end [0], end [1]);
      if (view != null) {
        view.setToolTipEditedProperties(new PlanController.EditableProperty [] {
            PlanController.EditableProperty.LENGTH, PlanController.EditableProperty.ANGLE},
            new Object [] {this.typedLength.getLength(),
                           (float)Math.toDegrees(Math.atan2(last [1] - end [1], end [0] - last [0]))},
            end [0], end [1]);
      }
      showFeedback(ToolHelp.Step.TYPED);
    }
  }

  @Override
  void updateEditableProperty(PlanController.EditableProperty editableProperty, Object value) {
    if (!this.typedLength.isActive()) {
      return;
    }
    if (editableProperty == PlanController.EditableProperty.LENGTH) {
      this.typedLength.updateLength(value, MAXIMUM_LENGTH);
    } else {
      this.typedLength.updateAngle(value, 0);
    }
    showFeedback(ToolHelp.Step.TYPED);
  }

  @Override
  void escape() {
    // Escape steps back one level: it first cancels typing, then ends the line, and only with no
    // points leaves the tool.
    if (this.typedLength.isActive()) {
      this.typedLength.stop();
      if (this.controller.getView() != null) {
        this.controller.getView().deleteToolTipFeedback();
      }
      showFeedback(ToolHelp.Step.NEXT);
    } else if (!this.points.isEmpty()) {
      end();
    } else {
      exitTool();
    }
  }

  /**
   * Adds the polyline drawn if it has two points or more, and starts a new one.
   */
  private void end() {
    // A single point makes no polyline and is dropped.
    if (this.points.size() > 1) {
      Polyline polyline = new Polyline(this.points.toArray(new float [this.points.size()][]));
      this.controller.addItems(Collections.singletonList(polyline), "undoCreatePolylineName");
    }
    this.points.clear();
    this.angleSnap.clear();
    showFeedback(ToolHelp.Step.START);
  }

  private void showFeedback(ToolHelp.Step step) {
    PlanView view = this.controller.getView();
    if (view == null || this.pointer == null) {
      return;
    }
    // While typing, the segment end is the typed point rather than the pointer.
    float [] end = this.typedLength.isActive()
        ? new float [] {this.typedLength.getX(), this.typedLength.getY()}
        : this.pointer;
    if (this.points.isEmpty()) {
      view.setOutlineFeedback(null, null, false);
      view.setDimensionLinesFeedback(null);
    } else {
      List<float []> line = new ArrayList<float []>(this.points);
      line.add(end);
      view.setOutlineFeedback(null, Collections.singletonList(line.toArray(new float [line.size()][])), false);
      float [] last = this.points.get(this.points.size() - 1);
      // The offset is 20 pixels converted to cm, so the dimension line keeps the same screen gap
      // at any zoom.
      view.setDimensionLinesFeedback(Collections.singletonList(
          new DimensionLine(last [0], last [1], end [0], end [1], -20 / this.controller.getScale())));
    }
    String hint = ToolHelp.getHint(this.controller.getUserPreferences(), getMode(), step);
    // Typed and refused hints follow the typed end; the others follow the pointer.
    if (step == ToolHelp.Step.TYPED || step == ToolHelp.Step.REFUSED) {
      view.setToolTipFeedback(hint, end [0], end [1]);
    } else {
      view.setToolTipFeedback(hint, this.pointer [0], this.pointer [1]);
    }
  }
}

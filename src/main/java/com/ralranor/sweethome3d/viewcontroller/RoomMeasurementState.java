/*
 * Drives an interactive measurement of plan spaces as a stack of steps, each step holding a seed
 * point, its RoomBoundaryAnalysis options and the result of one analysis. A plain click pushes a
 * fresh measurement. Shift+click reruns the last step from its own seed with one more addition
 * seed. An Alt+click followed by a second click adds a division line whose ends are snapped to
 * walls, then reruns the step. Only the top step is drawn and saved: undo pops it or drops a
 * half-drawn cut, escape works in three levels, and finish turns the top step into a record kept
 * in a home property.
 */
package com.ralranor.sweethome3d.viewcontroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.RoomBoundaryAnalysis;
import com.ralranor.sweethome3d.model.RoomMeasurementAnchors;
import com.ralranor.sweethome3d.model.RoomMeasurementDivisions;

/**
 * The room measurement mode: a click inside a space measures it, Shift+click adds a part to it,
 * Alt+click starts a cut that a second click ends on a wall, and the save command keeps the
 * measurement in the home.
 */
final class RoomMeasurementState extends MeasurementState {
  /**
   * Distance in pixels within which the ends of a cut go onto a wall.
   */
  private static final int CUT_SNAP_PIXELS = 16;

  /**
   * Measurement history whose last entry is the current one; each successful analysis appends
   * here, so undo falls back to the previous result.
   */
  private final List<Measure> steps = new ArrayList<Measure>();
  /**
   * Walls captured at the last analysis or at the Alt+click; snapCutEnd reads it, so a cut snaps
   * against the home as it was when the cut began.
   */
  private RoomBoundaryAnalysis.Snapshot snapshot;
  /**
   * First snapped end {x, y} of a cut being drawn, or null; it can only be set while a step
   * exists, because the Alt branch of pressMouse requires one.
   */
  private double []   cutStart;

  RoomMeasurementState(PlanController controller) {
    super(controller);
  }

  @Override
  PlanController.Mode getMode() {
    return PlanController.Mode.ROOM_MEASUREMENT;
  }

  @Override
  void exit() {
    super.exit();
    this.steps.clear();
    this.snapshot = null;
    this.cutStart = null;
  }

  @Override
  boolean isStepUndoable() {
    // A pending cut implies a step, so testing the steps alone covers both things undoStep can
    // cancel.
    return !this.steps.isEmpty();
  }

  @Override
  void undoStep() {
    // A pending cut is dropped first and leaves the steps untouched; only when there is none does
    // the last step go.
    if (this.cutStart != null) {
      this.cutStart = null;
    } else if (!this.steps.isEmpty()) {
      this.steps.remove(this.steps.size() - 1);
    }
    Measure measure = getMeasure();
    // Redraws the new top step, or nothing once the list is empty, without any cut line.
    showMeasure(null);
    if (measure != null) {
      showHint(ToolHelp.Step.NEXT, (float)measure.x, (float)measure.y, resultText(measure.result));
    } else if (this.controller.getView() != null) {
      this.controller.getView().deleteToolTipFeedback();
    }
  }

  private Measure getMeasure() {
    return this.steps.isEmpty() ? null : this.steps.get(this.steps.size() - 1);
  }

  @Override
  void moveMouse(float x, float y) {
    Measure measure = getMeasure();
    if (this.controller.getView() == null) {
      return;
    } else if (this.cutStart != null) {
      // While a cut is open, the preview line runs from its start to the wall point near the
      // pointer, or to the raw pointer when no wall is within reach.
      double [] end = snapCutEnd(x, y);
      showMeasure(new float [][] {{(float)this.cutStart [0], (float)this.cutStart [1]},
          end != null ? new float [] {(float)end [0], (float)end [1]} : new float [] {x, y}});
      this.controller.getView().setToolTipFeedback(text("toolHint.ROOM_MEASUREMENT.EXTEND")
          + ToolHelp.SEPARATOR + text("toolHint.exitCancels"), x, y);
    } else if (measure != null) {
      showHint(ToolHelp.Step.NEXT, x, y, resultText(measure.result));
    } else {
      showHint(ToolHelp.Step.START, x, y);
    }
  }

  @Override
  void pressMouse(float x, float y, int clickCount, boolean shiftDown, boolean duplicationActivated) {
    // Double clicks are ignored, so the second press of a double click does not start another
    // measurement.
    if (clickCount != 1) {
      return;
    }
    Measure measure = getMeasure();
    if (this.cutStart != null) {
      endCut(measure, x, y);
    } else if (measure != null && isAltDown()) {
      // The home is recaptured so the cut start snaps to the current walls; a null start leaves no
      // cut open and only shows the refusal.
      this.snapshot = capture();
      this.cutStart = snapCutEnd(x, y);
      if (this.cutStart == null) {
        showRefusal("cutOutsideWall", x, y);
      } else {
        moveMouse(x, y);
      }
    } else if (measure != null && shiftDown) {
      // A part is one more rectangle grown around the clicked point
      List<RoomBoundaryAnalysis.Seed> additions = new ArrayList<RoomBoundaryAnalysis.Seed>(measure.options.additions);
      additions.add(new RoomBoundaryAnalysis.Seed(x, y));
      // Reruns from the step's own seed, not from the click, and keeps its divisions; the click
      // only becomes an extra seed.
      measure(measure.x, measure.y, new RoomBoundaryAnalysis.Options(measure.options.divisions,
          Collections.<String>emptySet(), Collections.<String>emptySet(), true, additions, null), x, y);
    } else {
      // Without modifiers, a new measurement starts at the click with default options and is
      // pushed on top of the existing steps.
      measure(x, y, RoomBoundaryAnalysis.Options.defaults(), x, y);
    }
  }

  private void endCut(Measure measure, float x, float y) {
    double [] end = snapCutEnd(x, y);
    // A missing wall, or an end closer than 1 plan unit to the start, keeps the cut open so that
    // another click can end it.
    if (end == null || Math.hypot(end [0] - this.cutStart [0], end [1] - this.cutStart [1]) < 1) {
      showRefusal("cutOutsideWall", x, y);
      return;
    }
    List<RoomBoundaryAnalysis.Division> divisions =
        new ArrayList<RoomBoundaryAnalysis.Division>(measure.options.divisions);
    // Divisions are named by their count: with two existing cuts, the new one is corte-3.
    divisions.add(new RoomBoundaryAnalysis.Division("corte-" + (divisions.size() + 1),
        this.cutStart [0], this.cutStart [1], end [0], end [1]));
    // The cut is cleared before measuring, so a refused rerun still closes the cut and leaves the
    // steps as they were.
    this.cutStart = null;
    measure(measure.x, measure.y, new RoomBoundaryAnalysis.Options(divisions,
        Collections.<String>emptySet(), Collections.<String>emptySet(), true, measure.options.additions, null), x, y);
  }

  private double [] snapCutEnd(float x, float y) {
    return RoomBoundaryAnalysis.snapDivisionEndpoint(this.snapshot, x, y,
        CUT_SNAP_PIXELS / this.controller.getScale());
  }

  private RoomBoundaryAnalysis.Snapshot capture() {
    return RoomBoundaryAnalysis.capture(this.controller.getHome(), this.controller.getHome().getSelectedLevel());
  }

  /**
   * Measures the space at (x, y) with the given options and keeps it as the next step, or shows
   * why it's refused at the pointer (xPointer, yPointer).
   */
  private void measure(double x, double y, RoomBoundaryAnalysis.Options options, float xPointer, float yPointer) {
    String refusal;
    try {
      // Each analysis captures the home afresh, so walls edited since the last step are taken into
      // account.
      this.snapshot = capture();
      RoomBoundaryAnalysis.Result result = RoomBoundaryAnalysis.analyze(this.snapshot, x, y, options);
      // An empty contour list means nothing was measured; the result's status is then shown as the
      // refusal, just like the message of an IllegalArgumentException.
      if (!result.getContours().isEmpty()) {
        Measure measure = new Measure(x, y, options, result);
        this.steps.add(measure);
        showMeasure(null);
        showHint(ToolHelp.Step.NEXT, xPointer, yPointer, resultText(result));
        return;
      }
      refusal = result.status;
    } catch (IllegalArgumentException ex) {
      refusal = ex.getMessage();
    }
    showRefusal(refusal, xPointer, yPointer);
  }

  /**
   * Shows the contours of the measurement in progress, its cuts, and the cut being drawn.
   */
  private void showMeasure(float [][] cut) {
    Measure measure = getMeasure();
    List<float [][]> lines = new ArrayList<float [][]>();
    List<float [][]> contours = new ArrayList<float [][]>();
    if (measure != null) {
      // Only the top step is drawn; earlier steps stay in the list for undo.
      contours.addAll(measure.result.getContours());
      lines.addAll(measure.result.getDivisionLines());
    }
    if (cut != null) {
      lines.add(cut);
    }
    showOutlines(contours, null, lines, false);
  }

  private String resultText(RoomBoundaryAnalysis.Result result) {
    return text("toolHint.ROOM_MEASUREMENT.result",
        this.controller.getUserPreferences().getLengthUnit().getAreaFormatWithUnit().format(result.areaCm2),
        this.controller.getUserPreferences().getLengthUnit().getFormatWithUnit().format(result.perimeterCm));
  }

  @Override
  void escape() {
    // Escape cancels in three levels: first the open cut, then every step, then the tool itself.
    if (this.cutStart != null) {
      this.cutStart = null;
      showMeasure(null);
    } else if (!this.steps.isEmpty()) {
      this.steps.clear();
      if (this.controller.getView() != null) {
        this.controller.getView().deleteFeedback();
      }
    } else {
      exitTool();
    }
  }

  /**
   * Saves the measurement in progress in the home, as an undoable edit.
   */
  @Override
  void finish() {
    Measure measure = getMeasure();
    if (measure == null) {
      return;
    }
    Level level = this.controller.getHome().getSelectedLevel();
    String refusal = null;
    try {
      // The record gets a random id, anchors computed from the home at the selected level, and an
      // annotation showing the name and the area.
      final RoomMeasurementDivisions.Record record = new RoomMeasurementDivisions.Record(
          "room-" + UUID.randomUUID(), measure.x, measure.y, measure.options, measure.result,
          RoomMeasurementAnchors.compute(RoomMeasurementAnchors.capture(this.controller.getHome(), level),
              measure.x, measure.y, measure.options, measure.result),
          new RoomMeasurementDivisions.Annotation(null, RoomMeasurementDivisions.NAME_AND_AREA, 0, 0,
              measure.result.areaCm2));
      this.controller.changeMeasurementStores(new Runnable() {
          public void run() {
            // The property value is rebuilt from the current one with the record put in, inside
            // the runnable handed to the controller with the undo name key.
            controller.getHome().setProperty(RoomMeasurementDivisions.PROPERTY, RoomMeasurementDivisions.put(
                controller.getHome().getProperty(RoomMeasurementDivisions.PROPERTY), record));
          }
        }, "undoSaveMeasurementName");
    } catch (IllegalArgumentException ex) {
      refusal = ex.getMessage();
    }
    // On refusal the steps stay, so the user can adjust and save again; on success the whole
    // measurement ends.
    if (refusal != null) {
      showRefusal(refusal, (float)measure.x, (float)measure.y);
    } else {
      this.steps.clear();
      this.cutStart = null;
      if (this.controller.getView() != null) {
        this.controller.getView().deleteFeedback();
      }
    }
  }

  /**
   * A step of the measurement: its point, its options and what they measure.
   */
  private static final class Measure {
    final double x;
    final double y;
    final RoomBoundaryAnalysis.Options options;
    final RoomBoundaryAnalysis.Result result;

    Measure(double x, double y, RoomBoundaryAnalysis.Options options, RoomBoundaryAnalysis.Result result) {
      this.x = x;
      this.y = y;
      this.options = options;
      this.result = result;
    }
  }
}

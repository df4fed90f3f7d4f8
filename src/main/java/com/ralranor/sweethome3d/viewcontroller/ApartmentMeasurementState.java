/*
 * Keeps a history of apartment steps, each a snapshot of the chosen rooms, the wall limit
 * corrections and the measurement they give, with the last step as the current apartment. A single
 * click goes to addRoom, removeRoom or changeLimit. These build new lists instead of changing the
 * lists of an earlier step, and most of them end in resolve, which measures with
 * ApartmentMeasurements and adds a step only when the measurement is resolved. Undo just drops the
 * last step. finish stores the current step as a record in a home property and then clears the
 * history.
 */
package com.ralranor.sweethome3d.viewcontroller;

import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.ralranor.sweethome3d.model.ApartmentBoundaryAttribution;
import com.ralranor.sweethome3d.model.ApartmentMeasurements;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.RoomBoundaryAnalysis;
import com.ralranor.sweethome3d.model.RoomMeasurementAnchors;
import com.ralranor.sweethome3d.model.RoomMeasurementDivisions;
import com.ralranor.sweethome3d.model.Wall;

/**
 * The apartment measurement mode: a click adds the space under the pointer to the apartment,
 * Shift+click takes it out, Alt+click on a wall limit changes how much of the wall counts, and
 * the save command keeps the apartment measurement in the home.
 */
final class ApartmentMeasurementState extends MeasurementState {
  /**
   * Every accepted click adds one step, so the list is also the undo history; when it is empty, no
   * apartment is started.
   */
  private final List<Apartment> steps = new ArrayList<Apartment>();

  ApartmentMeasurementState(PlanController controller) {
    super(controller);
  }

  @Override
  PlanController.Mode getMode() {
    return PlanController.Mode.APARTMENT_MEASUREMENT;
  }

  @Override
  void exit() {
    super.exit();
    // Clearing the history on exit makes a later return to this mode start with no apartment.
    this.steps.clear();
  }

  @Override
  boolean isStepUndoable() {
    return !this.steps.isEmpty();
  }

  @Override
  void undoStep() {
    // The guard keeps an undo with no steps from failing; the display is then refreshed from
    // whatever step is left.
    if (!this.steps.isEmpty()) {
      this.steps.remove(this.steps.size() - 1);
    }
    Apartment apartment = getApartment();
    showApartment();
    // A step whose measurement is null has no rooms, so lastComponent would fail on it; in that
    // case, or with no step left, the tooltip is removed instead.
    if (apartment != null && apartment.measurement != null) {
      ApartmentMeasurements.Component component = apartment.lastComponent();
      showHint(ToolHelp.Step.NEXT, (float)component.x, (float)component.y, resultText(apartment));
    } else if (this.controller.getView() != null) {
      this.controller.getView().deleteToolTipFeedback();
    }
  }

  private Apartment getApartment() {
    return this.steps.isEmpty() ? null : this.steps.get(this.steps.size() - 1);
  }

  @Override
  void moveMouse(float x, float y) {
    Apartment apartment = getApartment();
    if (apartment != null && apartment.measurement != null) {
      showHint(ToolHelp.Step.NEXT, x, y, resultText(apartment));
    } else {
      showHint(ToolHelp.Step.START, x, y);
    }
  }

  @Override
  void pressMouse(float x, float y, int clickCount, boolean shiftDown, boolean duplicationActivated) {
    // Only the first press of a click counts, so the extra presses of a double click add or remove
    // nothing.
    if (clickCount != 1) {
      return;
    }
    Apartment apartment = getApartment();
    boolean measured = apartment != null && apartment.measurement != null;
    // Alt and Shift only act once a measured apartment exists, and Alt is checked before Shift;
    // otherwise every click tries to add the room under the pointer.
    if (measured && isAltDown()) {
      changeLimit(apartment, x, y);
    } else if (measured && shiftDown) {
      removeRoom(apartment, x, y);
    } else {
      addRoom(apartment, x, y);
    }
  }

  private void addRoom(Apartment apartment, float x, float y) {
    // environmentAt returns -1 when the step has no measurement, so such a step never blocks an
    // addition.
    if (apartment != null && apartment.environmentAt(x, y) >= 0) {
      showRefusal("roomAlreadyIncluded", x, y);
      return;
    }
    Level level = this.controller.getHome().getSelectedLevel();
    RoomBoundaryAnalysis.Options options = RoomBoundaryAnalysis.Options.defaults();
    String refusal;
    try {
      // The boundary is analyzed on a fresh capture of the selected level; empty contours mean no
      // room encloses the point, and the result status becomes the refusal key.
      RoomBoundaryAnalysis.Result result = RoomBoundaryAnalysis.analyze(
          RoomBoundaryAnalysis.capture(this.controller.getHome(), level), x, y, options);
      if (!result.getContours().isEmpty()) {
        // Copying the previous components keeps the earlier step unchanged for undo.
        List<ApartmentMeasurements.Component> components = apartment != null
            ? new ArrayList<ApartmentMeasurements.Component>(apartment.components)
            : new ArrayList<ApartmentMeasurements.Component>();
        // The anchors let the saved apartment follow its walls when they move
        components.add(new ApartmentMeasurements.Component(x, y, options, RoomMeasurementAnchors.compute(
            RoomMeasurementAnchors.capture(this.controller.getHome(), level), x, y, options, result)));
        // The limit choices made for earlier rooms carry over to the new apartment.
        resolve(components, apartment != null ? apartment.corrections
            : Collections.<ApartmentBoundaryAttribution.Correction>emptyList(), x, y);
        return;
      }
      refusal = result.status;
    } catch (IllegalArgumentException ex) {
      // An IllegalArgumentException from the analysis is shown through its message, used as a
      // refusal key like a status.
      refusal = ex.getMessage();
    }
    showRefusal(refusal, x, y);
  }

  private void removeRoom(Apartment apartment, float x, float y) {
    // Only called with a measured apartment, so environmentAt can find the room under the pointer.
    int index = apartment.environmentAt(x, y);
    if (index < 0) {
      showRefusal("roomNotIncluded", x, y);
      return;
    }
    List<ApartmentMeasurements.Component> components =
        new ArrayList<ApartmentMeasurements.Component>(apartment.components);
    // The index of the environment under the pointer is used as the index of the component to
    // remove, which requires both lists to be in the same order.
    components.remove(index);
    if (components.isEmpty()) {
      // An apartment without rooms is a step too, so that undoing brings its room back
      this.steps.add(new Apartment(components, apartment.corrections, null));
      showApartment();
      showHint(ToolHelp.Step.START, x, y);
    } else {
      resolve(components, apartment.corrections, x, y);
    }
  }

  /**
   * Turns the choice of the wall limit under (x, y) to the next one: pending or automatic, to the
   * wall midline, to the outer face of the wall.
   */
  private void changeLimit(Apartment apartment, float x, float y) {
    ApartmentBoundaryAttribution.Segment limit = null;
    for (ApartmentBoundaryAttribution.Segment segment : apartment.measurement.result.segments) {
      // Only limits that are pending or have a choice other than AUTO can be changed. A pending
      // limit wins over a non-pending one, and otherwise the first near limit found is kept. For
      // example, if a non-pending limit is found first and a pending one second, the pending one
      // is changed.
      if ((segment.pending || segment.choice != ApartmentBoundaryAttribution.AUTO)
          && segment.isNear(x, y, getTolerance(segment))
          && (limit == null || segment.pending && !limit.pending)) {
        limit = segment;
      }
    }
    if (limit == null) {
      showRefusal("noLimit", x, y);
      return;
    }
    List<ApartmentBoundaryAttribution.Correction> corrections =
        new ArrayList<ApartmentBoundaryAttribution.Correction>();
    for (ApartmentBoundaryAttribution.Correction correction : apartment.corrections) {
      // Any earlier correction for the same wall span (same wall, t0 and t1 within 1E-6) is
      // dropped, so a span has at most one correction.
      if (!correction.wallId.equals(limit.wallId)
          || Math.abs(correction.t0 - limit.t0) > 1E-6 || Math.abs(correction.t1 - limit.t1) > 1E-6) {
        corrections.add(correction);
      }
    }
    corrections.add(new ApartmentBoundaryAttribution.Correction(limit.wallId, limit.t0, limit.t1,
        limit.refX, limit.refY, (limit.choice + 1) % (ApartmentBoundaryAttribution.EXTERNAL + 1)));
    // The rooms stay the same; only the corrections change before measuring again.
    resolve(apartment.components, corrections, x, y);
  }

  /**
   * Returns the distance from its midline within which a limit is under the pointer.
   */
  private float getTolerance(ApartmentBoundaryAttribution.Segment segment) {
    for (Wall wall : this.controller.getHome().getWalls()) {
      if (wall.getId().equals(segment.wallId)) {
        // Half the wall thickness plus the margin: a wall 20 thick with a margin of 5 gives a
        // tolerance of 15 from its midline.
        return wall.getThickness() / 2 + this.controller.getMargin();
      }
    }
    // If the wall id matches no wall of the home, only the margin is used.
    return this.controller.getMargin();
  }

  /**
   * Measures the apartment made of the given rooms and limit choices, and keeps it as the next
   * step, or shows why it's refused.
   */
  private void resolve(List<ApartmentMeasurements.Component> components,
                       List<ApartmentBoundaryAttribution.Correction> corrections, float x, float y) {
    Level level = this.controller.getHome().getSelectedLevel();
    String refusal;
    try {
      // Walls and boundaries are captured again at each call, so the measurement reflects the home
      // as it is now.
      Map<String, RoomMeasurementAnchors.WallGeometry> walls =
          RoomMeasurementAnchors.capture(this.controller.getHome(), level);
      ApartmentMeasurements.Measurement measurement = ApartmentMeasurements.resolve(components, corrections,
          walls, RoomBoundaryAnalysis.capture(this.controller.getHome(), level));
      if (measurement.isResolved()) {
        Apartment apartment = new Apartment(components, corrections, measurement);
        this.steps.add(apartment);
        showApartment();
        showHint(ToolHelp.Step.NEXT, x, y, resultText(apartment));
        return;
      }
      // The reason of an environment is given after its number
      refusal = measurement.reason.substring(measurement.reason.indexOf(':') + 1);
    } catch (IllegalArgumentException ex) {
      refusal = ex.getMessage();
    }
    showRefusal(refusal, x, y);
  }

  private void showApartment() {
    Apartment apartment = getApartment();
    if (apartment != null && apartment.measurement != null) {
      // Draws the resolved contours and the pending contours; the branch with nulls clears the
      // outlines for an empty or missing step.
      showOutlines(apartment.measurement.result.getContours(), apartment.measurement.result.getPendingContours(),
          null, false);
    } else {
      showOutlines(null, null, null, false);
    }
  }

  private String resultText(Apartment apartment) {
    ApartmentBoundaryAttribution.Result result = apartment.measurement.result;
    java.text.Format format = this.controller.getUserPreferences().getLengthUnit().getAreaFormatWithUnit();
    // A pending result shows its area, its maximum area and the number of pending limits; a
    // settled result shows its area and its room count.
    if (result.isPending()) {
      return text("toolHint.APARTMENT_MEASUREMENT.pendingResult", format.format(result.areaCm2),
          format.format(result.maxAreaCm2), result.pendingCount());
    } else {
      return text("toolHint.APARTMENT_MEASUREMENT.result", format.format(result.areaCm2),
          apartment.components.size());
    }
  }

  @Override
  void escape() {
    // The first Escape drops the apartment in progress, and a second one leaves the tool.
    if (!this.steps.isEmpty()) {
      clear();
    } else {
      exitTool();
    }
  }

  private void clear() {
    this.steps.clear();
    // The view can be null, so feedback is only removed when there is one.
    if (this.controller.getView() != null) {
      this.controller.getView().deleteFeedback();
    }
  }

  /**
   * Saves the apartment measurement in progress in the home, as an undoable edit.
   */
  @Override
  void finish() {
    Apartment apartment = getApartment();
    if (apartment == null || apartment.measurement == null) {
      return;
    }
    Level level = this.controller.getHome().getSelectedLevel();
    String refusal = null;
    try {
      // Each save gets a new id made of the prefix and a random UUID, so saving twice adds two
      // records. The level id is null when no level is selected.
      final ApartmentMeasurements.Record record = new ApartmentMeasurements.Record(
          ApartmentMeasurements.ID_PREFIX + UUID.randomUUID(), level != null ? level.getId() : null,
          apartment.components, apartment.corrections,
          new RoomMeasurementDivisions.Annotation(null, RoomMeasurementDivisions.NAME_AND_AREA, 0, 0,
              apartment.measurement.result.areaCm2));
      this.controller.changeMeasurementStores(new Runnable() {
          public void run() {
            // put receives the current property value and the new record, and its return value
            // becomes the new property value, inside the edit that changeMeasurementStores runs.
            controller.getHome().setProperty(ApartmentMeasurements.PROPERTY, ApartmentMeasurements.put(
                controller.getHome().getProperty(ApartmentMeasurements.PROPERTY), record));
          }
        }, "undoSaveApartmentMeasurementName");
    } catch (IllegalArgumentException ex) {
      refusal = ex.getMessage();
    }
    if (refusal != null) {
      ApartmentMeasurements.Component component = apartment.lastComponent();
      // The refusal appears at the point of the last room added.
      showRefusal(refusal, (float)component.x, (float)component.y);
    } else {
      // After a save the history is emptied, so the next click starts a new apartment.
      clear();
    }
  }

  /**
   * A step of the apartment measurement: its rooms, its limit choices and what they measure.
   */
  private static final class Apartment {
    final List<ApartmentMeasurements.Component> components;
    final List<ApartmentBoundaryAttribution.Correction> corrections;
    /**
     * null only in the step left by removing the last room.
     */
    final ApartmentMeasurements.Measurement measurement;

    Apartment(List<ApartmentMeasurements.Component> components,
              List<ApartmentBoundaryAttribution.Correction> corrections,
              ApartmentMeasurements.Measurement measurement) {
      this.components = components;
      this.corrections = corrections;
      this.measurement = measurement;
    }

    ApartmentMeasurements.Component lastComponent() {
      // Fails on an empty list; callers first check that measurement is not null.
      return this.components.get(this.components.size() - 1);
    }

    /**
     * Returns the index of the room of the apartment containing (x, y), or -1.
     */
    int environmentAt(float x, float y) {
      if (this.measurement != null) {
        for (int i = 0; i < this.measurement.environments.size(); i++) {
          // Each environment gets its own even-odd path with all its contours closed, so a point
          // inside an inner contour is outside the room; the first environment containing the
          // point wins.
          Path2D.Float path = new Path2D.Float(Path2D.WIND_EVEN_ODD);
          for (float [][] contour : this.measurement.environments.get(i).getContours()) {
            for (int j = 0; j < contour.length; j++) {
              if (j == 0) {
                path.moveTo(contour [j][0], contour [j][1]);
              } else {
                path.lineTo(contour [j][0], contour [j][1]);
              }
            }
            path.closePath();
          }
          if (path.contains(x, y)) {
            return i;
          }
        }
      }
      return -1;
    }
  }
}

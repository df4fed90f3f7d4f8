/*
 * Builds a dimension line in three clicks, tracked by step: START fixes the start anchor, NEXT
 * fixes the end once it is at least MINIMUM_LENGTH away, and OFFSET fixes the offset and adds the
 * line as an undoable item. The references of the snapped ends are stored as properties of the
 * line. moveMouse recomputes whatever the current step lets move, and the magnetism and alignment
 * toggles replay the last pointer position through it. In edition mode, TypedLengthEntry sets the
 * end from a typed length and angle until it is confirmed. Anchors come from findFeature, from
 * SegmentSnap's direction snapping, or from the 5 cm grid.
 */
package com.ralranor.sweethome3d.viewcontroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.DimensionLineReference;
import com.ralranor.sweethome3d.model.FiveCentimeterGrid;
import com.ralranor.sweethome3d.model.GeometricReference;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.OpeningDimensionReference;
import com.ralranor.sweethome3d.model.OpeningWallMeasures;
import com.ralranor.sweethome3d.model.OpeningWallPlacement;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.Wall;

/**
 * The dimension line creation mode: click the start, click the end, move to set the offset and
 * click to finish. With magnetism, the ends snap to the corners and faces of walls and to the
 * jambs of doors and windows, and keep a reference to them, so the dimension line follows them.
 */
final class DimensionLineCreationState extends ToolState {
  /**
   * A second click closer than this to the start keeps the NEXT step, and typed entry uses a
   * default end instead of such a short segment.
   */
  private static final float MINIMUM_LENGTH = 0.5f;
  /**
   * Upper bound handed to TypedLengthEntry when a length is typed.
   */
  private static final float MAXIMUM_LENGTH = 100000;

  /**
   * Snaps and optionally locks the direction from the start to the end during the NEXT step.
   */
  private final SegmentSnap      segment = new SegmentSnap();
  private final TypedLengthEntry typedLength = new TypedLengthEntry();
  private ToolHelp.Step step = ToolHelp.Step.START;
  /**
   * Passed to controller.isMagnetismEnabled together with the preference to decide whether
   * magnetism applies.
   */
  private boolean magnetismToggled;
  /**
   * The last pointer position, replayed when a toggle or activation changes how the pointer is
   * interpreted.
   */
  private float   xLast;
  private float   yLast;
  private Anchor  start;
  private Anchor  end;
  private float   offset;

  DimensionLineCreationState(PlanController controller) {
    super(controller);
  }

  @Override
  PlanController.Mode getMode() {
    return PlanController.Mode.DIMENSION_LINE_CREATION;
  }

  @Override
  boolean isModificationState() {
    // A line is in progress from the first click until it is added or cancelled.
    return this.step != ToolHelp.Step.START;
  }

  @Override
  void enter() {
    // The step is reset before the superclass enter runs, so a line left unfinished earlier is not
    // resumed.
    this.step = ToolHelp.Step.START;
    super.enter();
  }

  @Override
  void exit() {
    // Stopping typed entry keeps it from staying active after the mode is left.
    this.typedLength.stop();
    super.exit();
  }

  @Override
  void moveMouse(float x, float y) {
    this.xLast = x;
    this.yLast = y;
    if (this.step == ToolHelp.Step.START) {
      // Before the first click the start anchor follows the pointer, and feedback marks only that
      // anchor.
      this.start = anchorAt(x, y);
      showFeedback(null);
    } else if (this.step == ToolHelp.Step.NEXT) {
      // While a length is typed, the pointer does not move the end.
      if (!this.typedLength.isActive()) {
        this.end = resolveEnd(x, y);
        showFeedback(new DimensionLine(this.start.x, this.start.y, this.end.x, this.end.y, 0));
      }
    } else {
      double length = Math.hypot(this.end.x - this.start.x, this.end.y - this.start.y);
      // Signed distance of the pointer from the start-to-end line, from the cross product divided
      // by the length. With start (0, 0), end (100, 0) and pointer (30, -20) it gives (30 × 0 +
      // (-20) × 100) / 100 = -20; the sign tells the side.
      float offset = (float)(((x - this.start.x) * -(this.end.y - this.start.y)
          + (y - this.start.y) * (this.end.x - this.start.x)) / length);
      // With magnetism the offset snaps to the 5 cm grid.
      this.offset = isMagnetismEnabled() ? FiveCentimeterGrid.snap(offset) : offset;
      showFeedback(new DimensionLine(this.start.x, this.start.y, this.end.x, this.end.y, this.offset));
    }
  }

  @Override
  void pressMouse(float x, float y, int clickCount, boolean shiftDown, boolean duplicationActivated) {
    if (clickCount != 1) {
      return;
    }
    if (this.step == ToolHelp.Step.START) {
      this.start = anchorAt(x, y);
      // The end starts on the start, and the direction snap is cleared so no lock carries over
      // from an earlier line.
      this.end = this.start;
      this.segment.clear();
      this.step = ToolHelp.Step.NEXT;
    } else if (this.step == ToolHelp.Step.NEXT) {
      if (this.typedLength.isActive()) {
        confirmTypedLength();
      } else {
        this.end = resolveEnd(x, y);
        // A click too close to the start is ignored and the step stays NEXT.
        if (Math.hypot(this.end.x - this.start.x, this.end.y - this.start.y) >= MINIMUM_LENGTH) {
          this.offset = 0;
          this.step = ToolHelp.Step.OFFSET;
        }
      }
    } else {
      DimensionLine dimensionLine = new DimensionLine(this.start.x, this.start.y, this.end.x, this.end.y, this.offset);
      // Only ends that snapped to a wall or an opening get a reference, so a free end follows
      // nothing.
      if (this.start.reference != null) {
        dimensionLine.setProperty(DimensionLineReference.START, this.start.reference);
      }
      if (this.end.reference != null) {
        dimensionLine.setProperty(DimensionLineReference.END, this.end.reference);
      }
      // The state is reset and the feedback removed before the item is added.
      this.step = ToolHelp.Step.START;
      this.controller.getView().deleteFeedback();
      this.controller.addItems(Collections.singletonList(dimensionLine), "undoCreateDimensionLineName");
    }
    // Refreshes the feedback for the new step; after the last click the start anchor follows the
    // pointer again.
    moveMouse(x, y);
  }

  @Override
  void escape() {
    // Escape cancels a line in progress, and only leaves the tool when no line is started.
    if (this.step != ToolHelp.Step.START) {
      this.step = ToolHelp.Step.START;
      this.typedLength.stop();
      this.controller.getView().deleteFeedback();
    } else {
      exitTool();
    }
  }

  @Override
  void toggleMagnetism(boolean magnetismToggled) {
    this.magnetismToggled = magnetismToggled;
    moveMouse(this.xLast, this.yLast);
  }

  @Override
  void setAlignmentActivated(boolean alignmentActivated) {
    // The direction can only be locked while the end is driven by the pointer.
    if (this.step == ToolHelp.Step.NEXT && !this.typedLength.isActive()) {
      this.segment.setDirectionLocked(alignmentActivated, this.start.x, this.start.y, this.end.x, this.end.y);
      moveMouse(this.xLast, this.yLast);
    }
  }

  @Override
  void setEditionActivated(boolean editionActivated) {
    // Typed entry has no meaning for the offset step, and deactivation needs no action here.
    if (!editionActivated || this.step == ToolHelp.Step.OFFSET) {
      return;
    }
    if (this.step == ToolHelp.Step.START) {
      // At START, a simulated click at the last pointer position fixes the start and moves to
      // NEXT.
      pressMouse(this.xLast, this.yLast, 1, false, false);
    }
    if (this.typedLength.isActive()) {
      confirmTypedLength();
      return;
    }
    float xEnd = this.end.x;
    float yEnd = this.end.y;
    // A segment too short to give a direction gets a default end 100 along +x.
    if (Math.hypot(xEnd - this.start.x, yEnd - this.start.y) < MINIMUM_LENGTH) {
      xEnd = this.start.x + 100;
      yEnd = this.start.y;
    }
    this.typedLength.begin(this.start.x, this.start.y, xEnd, yEnd);
    this.end = new Anchor(this.typedLength.getX(), this.typedLength.getY(), null);
    // The y difference is negated, so the angle grows counterclockwise on a plan whose y axis
    // points down. Rounded to a tenth of a degree and brought into [0, 360): an end 100 above the
    // start gives atan2(100, 0) = 90, and -90 becomes 270.
    double angle = Math.toDegrees(Math.atan2(this.start.y - this.end.y, this.end.x - this.start.x));
    this.controller.getView().setToolTipEditedProperties(
        new PlanController.EditableProperty [] {PlanController.EditableProperty.LENGTH,
                                                PlanController.EditableProperty.ANGLE},
        new Object [] {this.typedLength.getLength(), (float)Math.round((angle + 360) % 360 * 10) / 10},
        this.end.x, this.end.y);
    showFeedback(new DimensionLine(this.start.x, this.start.y, this.end.x, this.end.y, 0));
  }

  @Override
  void updateEditableProperty(PlanController.EditableProperty editableProperty, Object value) {
    if (!this.typedLength.isActive()) {
      return;
    }
    if (editableProperty == PlanController.EditableProperty.LENGTH) {
      // The length is limited by MAXIMUM_LENGTH; any other property is treated as the angle.
      this.typedLength.updateLength(value, MAXIMUM_LENGTH);
    } else {
      this.typedLength.updateAngle(value, 0);
    }
    // A typed end is a free point with no reference.
    this.end = new Anchor(this.typedLength.getX(), this.typedLength.getY(), null);
    showFeedback(new DimensionLine(this.start.x, this.start.y, this.end.x, this.end.y, 0));
  }

  private void confirmTypedLength() {
    // Only a confirmed entry moves on to the offset step; otherwise the problem is shown and
    // typing continues.
    if (this.typedLength.confirm()) {
      this.end = new Anchor(this.typedLength.getX(), this.typedLength.getY(), null);
      this.controller.getView().deleteToolTipFeedback();
      this.offset = 0;
      this.step = ToolHelp.Step.OFFSET;
      showFeedback(new DimensionLine(this.start.x, this.start.y, this.end.x, this.end.y, 0));
    } else {
      TypedLengthEntry.Problem problem = this.typedLength.getProblem();
      this.controller.getView().setToolTipFeedback(getHint(ToolHelp.Step.REFUSED) + (problem != null
          ? ToolHelp.SEPARATOR + this.controller.getUserPreferences().getLocalizedString(PlanController.class,
              "toolHint.problem." + problem.name())
          : ""), this.end.x, this.end.y);
    }
  }

  private boolean isMagnetismEnabled() {
    return this.controller.isMagnetismEnabled(this.magnetismToggled);
  }

  private String getHint(ToolHelp.Step step) {
    return ToolHelp.getHint(this.controller.getUserPreferences(), getMode(), step);
  }

  /**
   * Shows the drawn dimension line, marks on the ends that snapped to a wall or an opening and
   * the hint of the current step.
   */
  private void showFeedback(DimensionLine dimensionLine) {
    PlanView view = this.controller.getView();
    List<float [][]> marks = new ArrayList<float [][]>();
    // The half-size of the square marks is 4 divided by the plan scale.
    float half = 4 / this.controller.getScale();
    // Without a line only the start is marked; afterwards both ends are considered.
    for (Anchor anchor : dimensionLine != null ? new Anchor [] {this.start, this.end} : new Anchor [] {this.start}) {
      if (anchor.reference != null) {
        marks.add(new float [][] {{anchor.x - half, anchor.y - half}, {anchor.x + half, anchor.y - half},
                                  {anchor.x + half, anchor.y + half}, {anchor.x - half, anchor.y + half}});
      }
    }
    view.setOutlineFeedback(marks, null, false);
    // A zero-length line is not drawn, which happens when the end still lies on the start.
    view.setDimensionLinesFeedback(dimensionLine != null && dimensionLine.getLength() > 0
        ? Collections.singletonList(dimensionLine) : null);
    Anchor anchor = dimensionLine != null ? this.end : this.start;
    // The hint follows the end once a line exists, and shows the TYPED step while a length is
    // being typed.
    view.setToolTipFeedback(getHint(this.typedLength.isActive() ? ToolHelp.Step.TYPED : this.step),
        anchor.x, anchor.y);
  }

  /**
   * Returns the end of the dimension line for the pointer at (x, y): a point of a wall or an
   * opening near it, or the point in a snapped direction from the start, on a wall face if it
   * crosses one near the pointer.
   */
  private Anchor resolveEnd(float x, float y) {
    boolean magnetism = isMagnetismEnabled();
    // With a locked direction no feature is searched, so the lock wins over snapping to walls.
    Anchor feature = magnetism && !this.segment.isDirectionLocked() ? findFeature(x, y) : null;
    // A corner or a jamb wins outright; a face is only used with the snapped direction below.
    if (feature != null && feature.face == null) {
      return feature;
    }
    Wall reference = this.start.wall;
    // The start wall's start-to-end vector is passed as a reference direction, zero when the start
    // is not on a wall.
    float [] point = this.segment.resolve(reference,
        reference != null ? reference.getXEnd() - reference.getXStart() : 0,
        reference != null ? reference.getYEnd() - reference.getYStart() : 0,
        this.start.x, this.start.y, x, y, magnetism, this.controller.getScale());
    if (feature != null) {
      Anchor crossing = feature.crossing(this.start.x, this.start.y, point [0], point [1]);
      // The crossing with the face along the snapped direction is kept only within twice the
      // margin of the pointer; otherwise the nearest point of the face is used.
      return crossing != null && Math.hypot(crossing.x - x, crossing.y - y) <= 2 * this.controller.getMargin()
          ? crossing : feature;
    }
    return new Anchor(point [0], point [1], null);
  }

  /**
   * Returns the start of a dimension line at (x, y): a point of a wall or an opening near it, or
   * with magnetism the nearest point of the 5 cm grid.
   */
  private Anchor anchorAt(float x, float y) {
    if (isMagnetismEnabled()) {
      Anchor feature = findFeature(x, y);
      // Without a feature, magnetism snaps the start to the 5 cm grid; without magnetism the
      // pointer is used as is.
      return feature != null ? feature : new Anchor(FiveCentimeterGrid.snap(x), FiveCentimeterGrid.snap(y), null);
    }
    return new Anchor(x, y, null);
  }

  /**
   * Returns the jamb of an opening, the wall corner or the wall face nearest to (x, y), points
   * winning over faces, or <code>null</code> if none is within twice the margin.
   */
  private Anchor findFeature(float x, float y) {
    Home home = this.controller.getHome();
    // The best distances start at the tolerance, so only features strictly closer than twice the
    // margin are kept.
    double tolerance = 2 * this.controller.getMargin();
    Anchor point = null;
    double pointDistance = tolerance;
    Anchor face = null;
    double faceDistance = tolerance;
    for (Selectable item : this.controller.getSelectableItems()) {
      if (!(item instanceof Wall) || !DimensionLineReference.isSupported((Wall)item)) {
        continue;
      }
      Wall wall = (Wall)item;
      float [][] contour = wall.getPoints();
      // Only walls whose contour has exactly four points are searched, since feature indexes refer
      // to those points.
      if (contour.length != 4) {
        continue;
      }
      for (DimensionLineReference.Feature feature : DimensionLineReference.Feature.values()) {
        // The two enums are matched by name to get the contour indexes of each feature.
        GeometricReference.Feature contourFeature = GeometricReference.Feature.valueOf(feature.name());
        float [] first = contour [contourFeature.getFirstContourPoint()];
        float [] last = contour [contourFeature.getLastContourPoint()];
        if (contourFeature.isPoint()) {
          double distance = Math.hypot(first [0] - x, first [1] - y);
          if (distance < pointDistance) {
            pointDistance = distance;
            point = new Anchor(first [0], first [1], new DimensionLineReference(wall.getId(), feature, 0).encode());
            point.wall = wall;
          }
        } else {
          double dx = last [0] - first [0];
          double dy = last [1] - first [1];
          double length2 = dx * dx + dy * dy;
          // The projection parameter is clamped to [0, 1], and a zero-length face uses t = 0. For
          // a face from (0, 0) to (100, 0) and a pointer at (130, 10), t = 1 and the distance is
          // about 31.6.
          double t = length2 > 0 ? Math.max(0, Math.min(1, ((x - first [0]) * dx + (y - first [1]) * dy) / length2)) : 0;
          double distance = Math.hypot(first [0] + t * dx - x, first [1] + t * dy - y);
          if (distance < faceDistance) {
            faceDistance = distance;
            face = Anchor.onFace(wall, feature, contour, t);
          }
        }
      }
    }
    for (HomeDoorOrWindow opening : OpeningWallPlacement.getOpenings(home)) {
      // Openings are skipped when hidden, on another level, or farther from their center than
      // their largest size plus the tolerance.
      if (!opening.isVisible() || !opening.isAtLevel(home.getSelectedLevel())
          || Math.hypot(opening.getX() - x, opening.getY() - y) > Math.max(opening.getWidth(), opening.getDepth()) + tolerance) {
        continue;
      }
      for (int side : new int [] {1, -1}) {
        // Both sides are measured; a side with no measures adds no jambs.
        OpeningWallMeasures measures = OpeningWallMeasures.measure(opening, home.getWalls(), opening.getLevel(), side);
        if (measures != null) {
          OpeningDimensionReference.Feature [] features = {OpeningDimensionReference.Feature.JAMB_A,
                                                           OpeningDimensionReference.Feature.JAMB_B};
          float [][] jambs = {measures.jambA, measures.jambB};
          for (int i = 0; i < jambs.length; i++) {
            double distance = Math.hypot(jambs [i][0] - x, jambs [i][1] - y);
            // Jambs share the best point distance with wall corners, so the nearest point of
            // either kind wins.
            if (distance < pointDistance) {
              pointDistance = distance;
              point = new Anchor(jambs [i][0], jambs [i][1], new OpeningDimensionReference(opening.getId(),
                  features [i], side, opening.getAngle()).encode());
            }
          }
        }
      }
    }
    // Any point within tolerance beats every face, even a closer face.
    return point != null ? point : face;
  }

  /**
   * A point of a dimension line, with the encoded reference of the feature it lies on.
   */
  private static final class Anchor {
    final float  x;
    final float  y;
    final String reference;
    /**
     * Set for corner and face anchors, not for jambs, so a line starting on a jamb gets no
     * reference direction.
     */
    Wall         wall;
    DimensionLineReference.Feature face;
    /**
     * The face and contour are only set for face anchors, and crossing needs them.
     */
    float [][]   contour;

    Anchor(float x, float y, String reference) {
      this.x = x;
      this.y = y;
      this.reference = reference;
    }

    static Anchor onFace(Wall wall, DimensionLineReference.Feature face, float [][] contour, double t) {
      DimensionLineReference reference = new DimensionLineReference(wall.getId(), face, t);
      // The position comes from resolving the reference, so the anchor is the point the reference
      // will give later.
      float [] point = reference.resolve(wall, contour);
      Anchor anchor = new Anchor(point [0], point [1], reference.encode());
      anchor.wall = wall;
      anchor.face = face;
      anchor.contour = contour;
      return anchor;
    }

    /**
     * Returns the point where the line from (x0, y0) through (x1, y1) crosses the face of this
     * anchor, or <code>null</code>.
     */
    Anchor crossing(float x0, float y0, float x1, float y1) {
      GeometricReference.Feature contourFeature = GeometricReference.Feature.valueOf(this.face.name());
      float [] first = this.contour [contourFeature.getFirstContourPoint()];
      float [] last = this.contour [contourFeature.getLastContourPoint()];
      double ux = x1 - x0;
      double uy = y1 - y0;
      double fx = last [0] - first [0];
      double fy = last [1] - first [1];
      // Cross product of the line direction and the face direction; a value near zero relative to
      // both lengths means they are parallel and nothing crosses.
      double cross = ux * fy - uy * fx;
      if (Math.abs(cross) <= 1E-9 * Math.hypot(ux, uy) * Math.hypot(fx, fy)) {
        return null;
      }
      // Position of the crossing along the face. With the line from (0, 0) through (0, 100) and a
      // face from (-50, 50) to (50, 50), cross = -10000 and t = -5000 / -10000 = 0.5, the point
      // (0, 50).
      double t = ((first [0] - x0) * uy - (first [1] - y0) * ux) / cross;
      // The line runs without limit both ways, but the crossing has to lie within the face.
      return t >= 0 && t <= 1 ? onFace(this.wall, this.face, this.contour, t) : null;
    }
  }
}

/*
 * Builds a room outline from corners that are either wall references found under the pointer by
 * acquisition or free points, and adds a Room through the controller once the room ends. Each
 * gesture resolves the pointer into current, and showFeedback draws the outline of the corners
 * plus current through outline, which joins consecutive wall references along their walls with
 * RoomWallPath and checks the result. A corner is only kept when the outline extended with it
 * stays valid, so the refused hint shows instead. reset clears corners, typing and the acquisition
 * cache and removes the view feedback; it runs after each room and on exit.
 */
package com.ralranor.sweethome3d.viewcontroller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import com.ralranor.sweethome3d.model.FiveCentimeterGrid;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.RoomBoundaryAnalysis;
import com.ralranor.sweethome3d.model.UserPreferences;

/**
 * The room drawing mode: each click adds a corner, snapped on the face or the axis of the wall
 * under the pointer, where the outline follows the sides of the walls between corners. A double
 * click or a click on the first corner ends the room; a double click inside walls before any
 * corner creates the room of the whole space.
 */
final class RoomCreationState extends ToolState {
  /**
   * 15° in radians, the step used to round the direction while the alignment key is held.
   */
  private static final double ANGLE_STEP = Math.PI / 12;
  private static final float  MAXIMUM_LENGTH = 100000;

  /**
   * Invalidated on enter, before a first corner and on reset, so references are found on the walls
   * as they are then.
   */
  private final RoomWallReference.Acquisition acquisition = new RoomWallReference.Acquisition();
  private final TypedLengthEntry typedLength = new TypedLengthEntry();
  // Corners: wall references or free points {x, y}
  private final List<Object> corners = new ArrayList<Object>();
  /**
   * Corner resolved under the pointer or the typed point; appended to corners on click and null
   * after reset.
   */
  private Object  current;
  /**
   * Whether wall references snap on wall axes instead of faces; reset leaves it, so the choice
   * holds for the next rooms.
   */
  private boolean axis;
  private boolean magnetismToggled;
  private boolean alignmentActivated;
  /**
   * Set when a single click closed the room, so the double click event that follows neither
   * finishes nor creates another room.
   */
  private boolean finishedByClick;
  /**
   * Last pointer position, kept so toggles can replay moveMouse without a new mouse event.
   */
  private float   xPointer;
  private float   yPointer;

  RoomCreationState(PlanController controller) {
    super(controller);
  }

  @Override
  PlanController.Mode getMode() {
    return PlanController.Mode.ROOM_CREATION;
  }

  @Override
  boolean isModificationState() {
    return !this.corners.isEmpty();
  }

  @Override
  void enter() {
    this.acquisition.invalidate();
    super.enter();
  }

  @Override
  void exit() {
    reset();
  }

  @Override
  void moveMouse(float x, float y) {
    this.xPointer = x;
    this.yPointer = y;
    if (!this.typedLength.isActive()) {
      this.current = resolve(x, y);
      showFeedback(null);
    }
  }

  @Override
  void pressMouse(float x, float y, int clickCount, boolean shiftDown, boolean duplicationActivated) {
    if (clickCount == 1) {
      stopTyping();
      if (this.corners.isEmpty()) {
        // Walls may have changed since the last room
        this.acquisition.invalidate();
      }
      this.finishedByClick = false;
      this.current = resolve(x, y);
      float [] point = point(this.current);
      // The closing test comes before adding, so a click on the first corner ends the room instead
      // of adding a corner there.
      if (isClosing()) {
        finishRoom(false);
        this.finishedByClick = true;
      } else if (this.corners.isEmpty()
          || distance(point, point(this.corners.get(this.corners.size() - 1))) > RoomWallPath.EPSILON) {
        // The corner is tried on a copy, so a corner that would make the outline invalid is never
        // kept; a first corner is always accepted.
        List<Object> corners = new ArrayList<Object>(this.corners);
        corners.add(this.current);
        if (corners.size() == 1 || outline(corners, false).valid) {
          this.corners.add(this.current);
          showFeedback(null);
        } else {
          showFeedback(ToolHelp.Step.REFUSED);
        }
      }
    } else if (clickCount == 2 && !this.finishedByClick) {
      // With no corner, or only one free corner, a double click takes the whole space bounded by
      // walls; a single wall reference corner goes to finishRoom, which only resets with fewer
      // than three corners.
      if (this.corners.size() <= 1
          && (this.corners.isEmpty() || this.corners.get(0) instanceof float [])) {
        createWholeRoom(x, y);
      } else {
        finishRoom(false);
      }
    }
  }

  @Override
  void escape() {
    if (this.typedLength.isActive()) {
      stopTyping();
      showFeedback(null);
    } else if (!this.corners.isEmpty()) {
      // Escape keeps the room drawn so far, as the hint of the tool tells
      finishRoom(true);
    } else {
      reset();
      exitTool();
    }
  }

  @Override
  void toggleMagnetism(boolean magnetismToggled) {
    this.magnetismToggled = magnetismToggled;
    moveMouse(this.xPointer, this.yPointer);
  }

  @Override
  void setAlignmentActivated(boolean alignmentActivated) {
    this.alignmentActivated = alignmentActivated;
    moveMouse(this.xPointer, this.yPointer);
  }

  @Override
  boolean toggleWallReference() {
    // Clears the cached references of the other mode and rebuilds current at the pointer, so the
    // feedback switches at once.
    this.axis = !this.axis;
    this.acquisition.clear();
    if (this.current instanceof RoomWallReference) {
      this.current = ((RoomWallReference)this.current).withMode(this.axis, this.xPointer, this.yPointer);
    }
    showFeedback(null);
    return true;
  }

  @Override
  void setEditionActivated(boolean editionActivated) {
    PlanView view = this.controller.getView();
    // Typing needs a view and a last corner as the start of the side.
    if (!editionActivated || view == null || this.corners.isEmpty()) {
      return;
    }
    float [] last = point(this.corners.get(this.corners.size() - 1));
    if (!this.typedLength.isActive()) {
      float [] target = point(this.current != null ? this.current : new float [] {this.xPointer, this.yPointer});
      // When the target is on the last corner, typing starts 100 cm to the right of it.
      if (distance(target, last) <= RoomWallPath.EPSILON) {
        target = new float [] {last [0] + 100, last [1]};
      }
      this.typedLength.begin(last [0], last [1], target [0], target [1]);
      // current becomes the typed end so showFeedback draws the side being typed.
      this.current = new float [] {this.typedLength.getX(), this.typedLength.getY()};
      double angle = Math.toDegrees(Math.atan2(last [1] - target [1], target [0] - last [0]));
      view.setToolTipEditedProperties(
          new PlanController.EditableProperty [] {PlanController.EditableProperty.LENGTH,
                                                   PlanController.EditableProperty.ANGLE},
          new Object [] {this.typedLength.getLength(), (float)angle}, target [0], target [1]);
      showFeedback(ToolHelp.Step.TYPED);
    } else if (this.typedLength.confirm()) {
      view.deleteToolTipFeedback();
      float [] point = {this.typedLength.getX(), this.typedLength.getY()};
      List<Object> corners = new ArrayList<Object>(this.corners);
      corners.add(point);
      // A confirmed point is tried on a copy like a clicked corner and refused if it makes the
      // outline invalid.
      if (outline(corners, false).valid) {
        this.corners.add(point);
        this.current = point;
        showFeedback(null);
      } else {
        showFeedback(ToolHelp.Step.REFUSED);
      }
    } else {
      showFeedback(ToolHelp.Step.REFUSED);
    }
  }

  @Override
  void updateEditableProperty(PlanController.EditableProperty editableProperty, Object value) {
    if (this.typedLength.isActive()) {
      if (editableProperty == PlanController.EditableProperty.LENGTH) {
        this.typedLength.updateLength(value, MAXIMUM_LENGTH);
      } else {
        this.typedLength.updateAngle(value, 0);
      }
      this.current = new float [] {this.typedLength.getX(), this.typedLength.getY()};
      showFeedback(ToolHelp.Step.TYPED);
    }
  }

  /**
   * Returns the wall reference under the pointer, or else the free point at (x, y), rounded to
   * the grid by magnetism and to steps of 15° while the alignment key is held.
   */
  private Object resolve(float x, float y) {
    // The controller tells whether magnetism applies given the state of the toggle key.
    boolean magnetism = this.controller.isMagnetismEnabled(this.magnetismToggled);
    if (magnetism) {
      // A wall reference wins over grid and angle rounding; 1 / scale is one pixel in cm.
      RoomWallReference reference = this.acquisition.resolve(this.controller.getHome(), x, y, this.axis,
          1 / this.controller.getScale());
      if (reference != null) {
        return reference;
      }
    }
    // The first corner is only snapped to the grid, as there is no last corner to take an angle
    // from.
    if (this.corners.isEmpty()) {
      return magnetism
          ? new float [] {FiveCentimeterGrid.snap(x), FiveCentimeterGrid.snap(y)}
          : new float [] {x, y};
    }
    float [] last = point(this.corners.get(this.corners.size() - 1));
    double angle = Math.atan2(y - last [1], x - last [0]);
    double length = Math.hypot(x - last [0], y - last [1]);
    if (this.alignmentActivated) {
      // e.g. a pointer 100 cm away at 40° from the last corner: 40 / 15 = 2.67 rounds to 3, giving
      // 45° and the point (70.71, 70.71) from the last corner.
      angle = Math.round(angle / ANGLE_STEP) * ANGLE_STEP;
    }
    if (magnetism) {
      length = FiveCentimeterGrid.snap((float)length);
    }
    // With neither magnetism nor alignment the raw pointer is kept, avoiding float drift from the
    // polar round trip.
    return this.alignmentActivated || magnetism
        ? new float [] {(float)(last [0] + length * Math.cos(angle)), (float)(last [1] + length * Math.sin(angle))}
        : new float [] {x, y};
  }

  /**
   * Returns <code>true</code> if the current point is on the first corner of a room of three
   * corners or more.
   */
  private boolean isClosing() {
    // The room closes within twice the controller margin of the first corner, and only once it has
    // three corners.
    return this.corners.size() >= 3 && this.current != null
        && distance(point(this.current), point(this.corners.get(0))) <= 2 * this.controller.getMargin();
  }

  private static float [] point(Object corner) {
    if (corner instanceof RoomWallReference) {
      RoomWallReference reference = (RoomWallReference)corner;
      return new float [] {reference.x, reference.y};
    } else {
      // A free corner is returned as is, not as a copy.
      return (float [])corner;
    }
  }

  private static double distance(float [] point1, float [] point2) {
    return Math.hypot(point1 [0] - point2 [0], point1 [1] - point2 [1]);
  }

  /**
   * Returns the outline through the given corners: successive wall references follow the sides
   * of their walls, free points are joined by straight lines.
   */
  private Outline outline(List<Object> corners, boolean closed) {
    Level level = this.controller.getHome().getSelectedLevel();
    List<RoomWallReference> references = new ArrayList<RoomWallReference>();
    for (Object corner : corners) {
      if (corner instanceof RoomWallReference) {
        references.add((RoomWallReference)corner);
      }
    }
    // When all corners are wall references the whole path is composed along the walls, and the
    // closed path also joins the last reference back to the first one.
    if (references.size() == corners.size()) {
      RoomWallPath.Preview preview = RoomWallPath.compose(references, closed);
      return new Outline(preview.points, preview.valid && RoomWallPath.avoidsUnselectedWalls(
          preview, references, this.controller.getHome().getWalls(), level, closed));
    }
    List<float []> points = new ArrayList<float []>();
    boolean valid = true;
    List<RoomWallReference> run = new ArrayList<RoomWallReference>();
    // The loop runs one step past the end with a null corner so the last run of references is
    // flushed.
    for (int i = 0; i <= corners.size(); i++) {
      Object corner = i < corners.size() ? corners.get(i) : null;
      if (corner instanceof RoomWallReference) {
        run.add((RoomWallReference)corner);
        continue;
      }
      // A lone reference only gives its point; runs of two or more follow the walls between them,
      // and free points are added directly.
      if (run.size() == 1) {
        addPoint(points, point(run.get(0)));
      } else if (run.size() > 1) {
        RoomWallPath.Preview preview = RoomWallPath.compose(run, false);
        valid &= preview.valid && RoomWallPath.avoidsUnselectedWalls(
            preview, run, this.controller.getHome().getWalls(), level, false);
        for (float [] point : preview.points) {
          addPoint(points, point);
        }
      }
      run.clear();
      if (corner != null) {
        addPoint(points, (float [])corner);
      }
    }
    // A closed outline whose last point lies on the first one drops the duplicate.
    if (closed && points.size() > 1 && distance(points.get(0), points.get(points.size() - 1)) <= RoomWallPath.EPSILON) {
      points.remove(points.size() - 1);
    }
    float [][] outline = points.toArray(new float [points.size()][]);
    // Beyond the checks of each wall path, the outline must be a simple polygon to be valid.
    return new Outline(outline, valid && RoomWallPath.isSimple(outline, closed));
  }

  private static void addPoint(List<float []> points, float [] point) {
    if (points.isEmpty() || distance(points.get(points.size() - 1), point) > RoomWallPath.EPSILON) {
      points.add(point);
    }
  }

  /**
   * Creates the room of the corners if their outline is valid, and starts a new room.
   */
  private void finishRoom(boolean escaped) {
    // With fewer than three corners the room is dropped; an invalid outline keeps the corners
    // after a click so the user can go on, but is discarded on Escape.
    if (this.corners.size() >= 3) {
      Outline outline = outline(this.corners, true);
      if (outline.valid) {
        // Corners and feedback are cleared before the room is added.
        reset();
        createRoom(outline.points);
        return;
      } else if (!escaped) {
        showFeedback(ToolHelp.Step.REFUSED);
        return;
      }
    }
    reset();
  }

  /**
   * Creates the room of the whole space bounded by walls at (x, y).
   */
  private void createWholeRoom(float x, float y) {
    float [][] points = null;
    try {
      RoomBoundaryAnalysis.Result result = RoomBoundaryAnalysis.analyze(
          RoomBoundaryAnalysis.capture(this.controller.getHome(), this.controller.getHome().getSelectedLevel()), x, y,
          RoomBoundaryAnalysis.Options.defaults().withWholeRegion());
      List<float [][]> contours = result.getContours();
      // Only a single contour of three points or more is used; any other result, or a
      // RuntimeException from the analysis, shows the refusal.
      if (contours.size() == 1 && contours.get(0).length >= 3) {
        points = contours.get(0);
      }
    } catch (RuntimeException ex) {
      // No space bounded by walls there
    }
    reset();
    if (points != null) {
      createRoom(points);
    } else {
      showFeedback(ToolHelp.Step.REFUSED);
    }
  }

  private void createRoom(float [][] points) {
    this.controller.addItems(Collections.singletonList(new Room(points)), "undoCreateRoomName");
  }

  private void stopTyping() {
    if (this.typedLength.isActive()) {
      this.typedLength.stop();
      if (this.controller.getView() != null) {
        this.controller.getView().deleteToolTipFeedback();
      }
    }
  }

  private void reset() {
    stopTyping();
    this.corners.clear();
    this.current = null;
    this.acquisition.invalidate();
    if (this.controller.getView() != null) {
      this.controller.getView().deleteFeedback();
    }
  }

  /**
   * Shows the outline drawn so far up to the current point, the side of the wall the current point
   * is snapped on and the hint of the given step, or of the current step if <code>null</code>.
   */
  private void showFeedback(ToolHelp.Step step) {
    PlanView view = this.controller.getView();
    if (view == null) {
      return;
    }
    List<Object> corners = new ArrayList<Object>(this.corners);
    if (this.current != null) {
      corners.add(this.current);
    }
    List<float [][]> polygons = new ArrayList<float [][]>();
    List<float [][]> lines = new ArrayList<float [][]>();
    boolean refused = step == ToolHelp.Step.REFUSED;
    // Near the first corner the closed room is shown as it would be created, without the current
    // point.
    if (isClosing()) {
      // A click here ends the room
      Outline outline = outline(this.corners, true);
      polygons.add(outline.points);
      refused |= !outline.valid;
    } else if (corners.size() >= 2) {
      Outline outline = outline(corners, false);
      lines.add(outline.points);
      refused |= !outline.valid;
      // From three points the closed outline is also shown, beside the open one.
      if (corners.size() >= 3) {
        polygons.add(outline(corners, true).points);
      }
    }
    // Shows the side of the wall the current point snaps on.
    if (this.current instanceof RoomWallReference) {
      lines.add(((RoomWallReference)this.current).path);
    }
    view.setOutlineFeedback(polygons, lines, refused);
    float [] point = this.current != null ? point(this.current) : new float [] {this.xPointer, this.yPointer};
    if (step == null) {
      // Without a given step, the refusal of the outline or the number of corners decides the
      // hint.
      step = refused ? ToolHelp.Step.REFUSED : (this.corners.isEmpty() ? ToolHelp.Step.START : ToolHelp.Step.NEXT);
    }
    view.setToolTipFeedback(getHint(step), point [0], point [1]);
  }

  /**
   * Returns the hint of the given step, telling the wall reference in use before and while drawing.
   */
  private String getHint(ToolHelp.Step step) {
    UserPreferences preferences = this.controller.getUserPreferences();
    String hint = ToolHelp.getHint(preferences, getMode(), step);
    // Only the START and NEXT hints tell the wall reference in use.
    if (step != ToolHelp.Step.START && step != ToolHelp.Step.NEXT) {
      return hint;
    }
    // The wall reference texts go in second and third place; e.g. parts A and B become A, mode
    // text, wall reference text, B.
    List<String> parts = new ArrayList<String>(Arrays.asList(hint.split(Pattern.quote(ToolHelp.SEPARATOR))));
    parts.add(1, preferences.getLocalizedString(PlanController.class,
        "toolHint.wallReference." + (this.axis ? "AXIS" : "FACE")));
    parts.add(2, preferences.getLocalizedString(PlanController.class, "toolHint.wallReference"));
    StringBuilder text = new StringBuilder();
    for (String part : parts) {
      text.append(text.length() > 0 ? ToolHelp.SEPARATOR : "").append(part);
    }
    return text.toString();
  }

  /**
   * Points of an outline and whether it makes a valid room side path.
   */
  private static final class Outline {
    final float [][] points;
    final boolean    valid;

    Outline(float [][] points, boolean valid) {
      this.points = points;
      this.valid = valid;
    }
  }
}

/*
 * Drives the wall removal tool through the start, end, route and network fields. The first press
 * locates a start point on the walls of the selected level. Each later pointer move relocates the
 * end, recomputes the route and draws the bands a removal would take out, refusing it when a door
 * or window lies in them. A second press, finish, or Enter followed by a confirmed typed length
 * passes both points to the controller's removeWallStretch, and a success clears the state for a
 * new stretch. The wall network is cached and rebuilt only after a reset or when a new start is
 * pressed.
 */
package com.ralranor.sweethome3d.viewcontroller;

import java.util.ArrayList;
import java.util.List;

import com.ralranor.sweethome3d.model.Wall;

/**
 * The wall removal mode: a click on a wall starts the stretch to remove, the removed bands follow
 * the pointer along the walls, and a second click, or Enter and a typed length, removes them.
 */
final class WallRemovalState extends ToolState {
  /**
   * Step in cm of the points on walls while magnetism is on.
   */
  private static final float MAGNETIZED_STEP = 5;

  /**
   * While this entry is active, pointer moves are ignored and presses act as a confirmation of the
   * typed length.
   */
  private final TypedLengthEntry   typedLength = new TypedLengthEntry();
  /**
   * Built from the walls of the selected level by locate on first use and reused afterwards; null
   * means it must be rebuilt.
   */
  private WallRemoval.Network      network;
  /**
   * A non-null start is what makes this a modification state and what switches moveMouse from
   * marking a point to drawing a route.
   */
  private WallRemoval.Locus        start;
  private WallRemoval.Locus        end;
  /**
   * Null when the route from start to end is refused, empty when it crosses no wall; it keeps its
   * last value while the pointer is off every wall.
   */
  private List<WallRemoval.Step>   route;
  /**
   * Survives reset, so it carries over to the next stretch, and is cleared only when the tool
   * exits.
   */
  private boolean                  magnetismToggled;

  WallRemovalState(PlanController controller) {
    super(controller);
  }

  @Override
  PlanController.Mode getMode() {
    return PlanController.Mode.WALL_REMOVAL;
  }

  @Override
  boolean isModificationState() {
    return this.start != null;
  }

  @Override
  void exit() {
    super.exit();
    // reset leaves magnetismToggled alone, so it is cleared here separately when the tool is left.
    reset();
    this.magnetismToggled = false;
  }

  private void reset() {
    this.network = null;
    this.start = null;
    this.end = null;
    this.route = null;
    this.typedLength.stop();
  }

  @Override
  void toggleMagnetism(boolean magnetismToggled) {
    this.magnetismToggled = magnetismToggled;
  }

  private WallRemoval.Locus locate(float x, float y) {
    if (this.network == null) {
      // Walls changed after this build are not seen until network is nulled by reset or by a new
      // start press.
      this.network = WallRemoval.build(this.controller.getHome().getWalls(),
          this.controller.getHome().getSelectedLevel());
    }
    // With magnetism on, points are located with a 5 cm step; otherwise 0 is passed as the step.
    return WallRemoval.locate(this.network, x, y, this.controller.getMargin(),
        this.controller.isMagnetismEnabled(this.magnetismToggled) ? MAGNETIZED_STEP : 0);
  }

  @Override
  void moveMouse(float x, float y) {
    // While a length is being typed, the drawn route must stay the one being edited, and without a
    // view there is nothing to draw.
    if (this.typedLength.isActive() || this.controller.getView() == null) {
      return;
    }
    WallRemoval.Locus locus = locate(x, y);
    if (this.start == null) {
      // The point where the stretch would start is marked across its wall
      List<float [][]> lines = new ArrayList<float [][]>();
      if (locus != null) {
        lines.add(getMark(locus));
      }
      this.controller.getView().setOutlineFeedback(null, lines, false);
      showHint(ToolHelp.Step.START, x, y, null);
    } else {
      // Off every wall, end and route keep their last values, so the feedback stays on the last
      // stretch found.
      if (locus != null) {
        this.end = locus;
        this.route = WallRemoval.route(this.network, this.start, this.end);
      }
      showRoute(this.route, x, y, ToolHelp.Step.NEXT);
    }
  }

  /**
   * Returns a line across the wall of the given point.
   */
  private static float [][] getMark(WallRemoval.Locus locus) {
    Wall wall = locus.wall;
    // The mark is the wall's unit normal (-dy, dx) scaled by half the thickness; for a wall from
    // (0, 0) to (100, 0) that is 20 thick, dx = 0 and dy = 10, so the mark runs from (x, y - 10)
    // to (x, y + 10).
    double length = Math.hypot(wall.getXEnd() - wall.getXStart(), wall.getYEnd() - wall.getYStart());
    double half = wall.getThickness() / 2;
    // A zero-length wall has no direction, so the mark falls back to a horizontal line of half the
    // thickness on each side.
    double dx = length > 0 ? -(wall.getYEnd() - wall.getYStart()) / length * half : half;
    double dy = length > 0 ? (wall.getXEnd() - wall.getXStart()) / length * half : 0;
    return new float [][] {{(float)(locus.x - dx), (float)(locus.y - dy)},
                           {(float)(locus.x + dx), (float)(locus.y + dy)}};
  }

  /**
   * Shows the walls the given route would remove, with the hint of the given step and the length
   * of the route near (x, y).
   */
  private void showRoute(List<WallRemoval.Step> steps, float x, float y, ToolHelp.Step step) {
    List<float [][]> lines = new ArrayList<float [][]>();
    lines.add(getMark(this.start));
    // A plan is computed only for a non-empty route; a null route stands for a refused one.
    WallRemoval.Plan plan = steps != null && !steps.isEmpty() ? WallRemoval.plan(this.network, steps) : null;
    if (plan == null || plan.isEmpty()) {
      // The refusal flag is set only for a null route; an empty route or plan just shows the start
      // mark without refusing.
      this.controller.getView().setOutlineFeedback(null, lines, steps == null);
      showHint(steps == null ? ToolHelp.Step.REFUSED : step, x, y, null);
    } else {
      lines.add(Vaos.pathPoints(steps));
      // Doors and windows in the way refuse the removal
      boolean refused = !WallRemoval.openingsHit(this.controller.getHome().getFurniture(),
          this.controller.getHome().getSelectedLevel(), WallRemoval.removedBands(plan)).isEmpty();
      // The removed pieces are drawn as the outline, with the start mark and the route path as
      // lines.
      this.controller.getView().setOutlineFeedback(plan.removed, lines, refused);
      // The note after the hint is either the refusal message or the route length formatted in the
      // user's unit.
      showHint(refused ? ToolHelp.Step.REFUSED : step, x, y,
          this.controller.getUserPreferences().getLocalizedString(PlanController.class,
              refused ? "toolHint.refusal.openingInTheWay" : "toolHint.WALL_REMOVAL.length",
              this.controller.getUserPreferences().getLengthUnit().getFormatWithUnit()
                  .format(WallRemoval.length(steps))));
    }
  }

  private void showHint(ToolHelp.Step step, float x, float y, String note) {
    String hint = ToolHelp.getHint(this.controller.getUserPreferences(), getMode(), step);
    // A note is appended after the separator; without one, only the step hint is shown.
    this.controller.getView().setToolTipFeedback(note != null ? hint + ToolHelp.SEPARATOR + note : hint, x, y);
  }

  @Override
  void pressMouse(float x, float y, int clickCount, boolean shiftDown, boolean duplicationActivated) {
    // The press following the click that confirmed a removal is swallowed, so the double click's
    // second press doesn't start a new stretch at the same point.
    if (this.typedLength.continuesConfirmingClick(x, y, clickCount, this.controller.getMargin())) {
      // Second click of the double click that removed a stretch
      return;
    }
    if (this.typedLength.isActive()) {
      // Clicking while a length is typed confirms it as Enter does.
      setEditionActivated(true);
      return;
    }
    if (this.start == null) {
      // Dropping the network forces a rebuild that sees the walls changed by the previous removal.
      this.network = null;
      this.start = locate(x, y);
      this.end = null;
      this.route = null;
      if (this.start == null) {
        if (this.controller.getView() != null) {
          showHint(ToolHelp.Step.REFUSED, x, y, null);
        }
      } else {
        // Draws the route feedback at once, before the pointer moves.
        moveMouse(x, y);
      }
    } else {
      WallRemoval.Locus locus = locate(x, y);
      if (locus != null) {
        this.end = locus;
        this.route = WallRemoval.route(this.network, this.start, this.end);
      }
      // A second press that finds no usable route keeps the start, so the user can click
      // elsewhere.
      if (this.route != null && !this.route.isEmpty()) {
        remove(null, x, y);
      }
    }
  }

  /**
   * Removes the stretch from the start point to the end point, cut at the given length if it
   * isn't <code>null</code>.
   */
  private void remove(Float length, float x, float y) {
    // The controller reruns the removal from the two points; on false the state is kept and only
    // the refusal hint is shown, so another end can be tried.
    if (this.controller.removeWallStretch((float)this.start.x, (float)this.start.y,
          (float)this.end.x, (float)this.end.y, length)) {
      reset();
      // Remembered so that the second press of a double click is ignored by pressMouse.
      this.typedLength.rememberConfirmingClick(x, y);
      if (this.controller.getView() != null) {
        this.controller.getView().deleteFeedback();
        showHint(ToolHelp.Step.START, x, y, null);
      }
    } else if (this.controller.getView() != null) {
      showHint(ToolHelp.Step.REFUSED, x, y, null);
    }
  }

  @Override
  void setEditionActivated(boolean editionActivated) {
    // Typing a length needs a complete, non-empty route.
    if (!editionActivated || this.start == null || this.end == null
        || this.route == null || this.route.isEmpty()) {
      return;
    }
    PlanView view = this.controller.getView();
    if (!this.typedLength.isActive()) {
      // When start and end are the same point, there is no direction along which to type a length.
      if (this.start.isSame(this.end)) {
        return;
      }
      this.typedLength.begin((float)this.start.x, (float)this.start.y, (float)this.end.x, (float)this.end.y);
      float length = (float)WallRemoval.length(this.route);
      // The typed length starts at the full route length, which is also its maximum.
      this.typedLength.updateLength(length, length);
      if (view != null) {
        view.setToolTipEditedProperties(new PlanController.EditableProperty [] {PlanController.EditableProperty.LENGTH},
            new Object [] {length}, (float)this.end.x, (float)this.end.y);
        showRoute(this.route, (float)this.end.x, (float)this.end.y, ToolHelp.Step.TYPED);
      }
    } else if (this.typedLength.confirm()) {
      float length = this.typedLength.getLength();
      if (view != null) {
        view.deleteToolTipFeedback();
      }
      remove(length, (float)this.end.x, (float)this.end.y);
    } else if (view != null) {
      showHint(ToolHelp.Step.REFUSED, (float)this.end.x, (float)this.end.y,
          this.controller.getUserPreferences().getLocalizedString(PlanController.class,
              "toolHint.WALL_REMOVAL.maximumLength", this.controller.getUserPreferences().getLengthUnit()
                  .getFormatWithUnit().format(this.typedLength.getMaximumLength())));
    }
  }

  @Override
  void updateEditableProperty(PlanController.EditableProperty editableProperty, Object value) {
    if (!this.typedLength.isActive() || editableProperty != PlanController.EditableProperty.LENGTH) {
      return;
    }
    // The full route length bounds each typed value; when updateLength accepts it, the preview
    // shows the route cut at the typed length.
    float maximum = (float)WallRemoval.length(this.route);
    if (this.typedLength.updateLength(value, maximum) && this.controller.getView() != null) {
      showRoute(WallRemoval.cut(this.route, this.typedLength.getLength()), (float)this.end.x, (float)this.end.y,
          ToolHelp.Step.TYPED);
    }
  }

  @Override
  void escape() {
    // Escape goes back one level: from typing to the pointer, from a started stretch to an empty
    // tool, and from an empty tool out of the tool.
    if (this.typedLength.isActive()) {
      // Back to the pointer
      this.typedLength.stop();
      if (this.controller.getView() != null) {
        this.controller.getView().deleteToolTipFeedback();
        showRoute(this.route, (float)this.end.x, (float)this.end.y, ToolHelp.Step.NEXT);
      }
    } else if (this.start != null) {
      reset();
      if (this.controller.getView() != null) {
        this.controller.getView().deleteFeedback();
      }
    } else {
      reset();
      exitTool();
    }
  }

  /**
   * Removes the stretch drawn so far, as a double click does.
   */
  @Override
  void finish() {
    // Does nothing until a start is set and a non-empty route exists.
    if (this.start != null && this.route != null && !this.route.isEmpty()) {
      remove(null, (float)this.end.x, (float)this.end.y);
    }
  }
}

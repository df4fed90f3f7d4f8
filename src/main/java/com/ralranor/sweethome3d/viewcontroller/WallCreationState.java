/*
 * Draws chained walls one click at a time and adds each one to the home as its own undoable edit.
 * Before drawing, pointer moves show the snapped start point; the first click fixes it. While
 * drawing, updateEnd places the end on a wall end, on the closing point or through SegmentSnap.
 * Each further click or confirmed typed entry calls addWall. addWall builds the wall's axis with
 * getAxis, moves the previous and first walls' ends to meet it, joins free ends and chains the
 * next start to the new wall. startJoin, chained, endJoin and drawnWalls carry this state from
 * wall to wall, and drawing ends on a double click, on Escape or when a wall closes on a wall end.
 */
package com.ralranor.sweethome3d.viewcontroller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.FiveCentimeterGrid;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;

/**
 * The wall creation mode: each click adds a wall joined to the previous one, and a double click
 * or Escape ends. Enter types the length and angle of the next wall. With magnetism, the ends
 * snap onto wall ends, the direction to right angles of the previous wall or to the plan axes,
 * and the length to 5 cm; Shift locks the direction. Tab switches the drawn line from the axis
 * of the walls to their right face, the walls lying on its left. Each wall is one undoable edit.
 */
final class WallCreationState extends ToolState {
  /**
   * Shorter segments are neither shown nor added.
   */
  private static final float MINIMUM_LENGTH = 0.5f;
  private static final float MAXIMUM_LENGTH = 100000;

  private final SegmentSnap      segment = new SegmentSnap();
  private final TypedLengthEntry typedLength = new TypedLengthEntry();
  /**
   * Walls added since drawing began, selected when drawing ends.
   */
  private final List<Wall>       drawnWalls = new ArrayList<Wall>();
  private boolean   magnetismToggled;
  /**
   * True when the drawn line is the wall axis, false when it is the wall's right face.
   */
  private boolean   axisReference = true;
  private boolean   drawing;
  private float     xLast;
  private float     yLast;
  private float     xStart;
  private float     yStart;
  private float     xEnd;
  private float     yEnd;
  /**
   * Point where drawing began, the closing target in right-face mode.
   */
  private float     xFirst;
  private float     yFirst;
  /**
   * End the next wall starts from: an existing end snapped at the start, or the end of the
   * previous drawn wall.
   */
  private WallEnd   startJoin;
  /**
   * True once startJoin is the previous drawn wall's end, whose point is then moved to meet the
   * new axis.
   */
  private boolean   chained;
  /**
   * End the current end point is snapped to; when it is set at addWall, drawing ends.
   */
  private WallEnd   endJoin;
  /**
   * Cached alignment references, reset whenever the walls change.
   */
  private List<Selectable> references;

  WallCreationState(PlanController controller) {
    super(controller);
  }

  @Override
  PlanController.Mode getMode() {
    return PlanController.Mode.WALL_CREATION;
  }

  @Override
  boolean isModificationState() {
    return this.drawing;
  }

  @Override
  void enter() {
    this.drawing = false;
    this.references = null;
    super.enter();
  }

  @Override
  void moveMouse(float x, float y) {
    this.xLast = x;
    this.yLast = y;
    if (!this.drawing) {
      // Wall ends are snapped only in axis mode, because in right-face mode the drawn line is
      // offset from the axis.
      WallEnd end = isMagnetismEnabled() && this.axisReference
          ? findWallEnd(this.controller, x, y, Collections.<Wall>emptySet()) : null;
      float [] point = end != null ? end.getPoint() : getGridPoint(x, y);
      ExactAlignment.Relation captured = end != null
          ? ExactAlignment.captured(ExactAlignment.Kind.END, ExactAlignment.Kind.END,
              ExactAlignment.Kind.END.getLabel(), end.wall, point, point)
          : null;
      PlanView view = this.controller.getView();
      view.setAlignmentFeedback(AlignmentGuides.findAtPoint(this.controller, getReferences(),
          point [0], point [1], captured));
      view.setToolTipFeedback(getHint(ToolHelp.Step.START), x, y);
    } else if (!this.typedLength.isActive()) {
      updateEnd(x, y);
      showFeedback(getHint(this.drawnWalls.isEmpty() ? ToolHelp.Step.NEXT : ToolHelp.Step.EXTEND));
    }
  }

  @Override
  void pressMouse(float x, float y, int clickCount, boolean shiftDown, boolean duplicationActivated) {
    if (!this.drawing) {
      // Only a single click starts drawing.
      if (clickCount == 1) {
        startAt(x, y);
      }
    } else if (this.typedLength.isActive()) {
      if (clickCount == 1) {
        // The click is remembered so that continuesConfirmingClick can keep the clicks following
        // it from adding a wall or ending the drawing.
        confirmTypedLength();
        this.typedLength.rememberConfirmingClick(x, y);
      }
    } else if (!this.typedLength.continuesConfirmingClick(x, y, clickCount, this.controller.getMargin())) {
      // The first click of a double click has already added a wall, so the second one only ends
      // the drawing.
      if (clickCount == 2) {
        endDrawing();
      } else {
        updateEnd(x, y);
        addWall();
      }
    }
  }

  @Override
  void escape() {
    // Ending keeps the walls already added; Escape with nothing drawn leaves the tool.
    if (this.drawing) {
      endDrawing();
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
  boolean toggleWallReference() {
    if (!this.typedLength.isActive()) {
      // Ignored while typing, but still reported as handled.
      this.axisReference = !this.axisReference;
      moveMouse(this.xLast, this.yLast);
    }
    return true;
  }

  @Override
  void setAlignmentActivated(boolean alignmentActivated) {
    if (this.drawing && !this.typedLength.isActive()) {
      // Locks the direction to the current segment, or unlocks it.
      this.segment.setDirectionLocked(alignmentActivated, this.xStart, this.yStart, this.xEnd, this.yEnd);
      moveMouse(this.xLast, this.yLast);
    }
  }

  @Override
  void setEditionActivated(boolean editionActivated) {
    if (!editionActivated) {
      return;
    }
    // Enter before any click starts drawing at the last pointer position.
    if (!this.drawing) {
      startAt(this.xLast, this.yLast);
    }
    if (!this.typedLength.isActive()) {
      float xEnd = this.xEnd;
      float yEnd = this.yEnd;
      // A segment that is too short has no usable direction, so the entry starts 100 along x.
      if (Math.hypot(xEnd - this.xStart, yEnd - this.yStart) < MINIMUM_LENGTH) {
        xEnd = this.xStart + 100;
        yEnd = this.yStart;
      }
      this.typedLength.begin(this.xStart, this.yStart, xEnd, yEnd);
      this.xEnd = this.typedLength.getX();
      this.yEnd = this.typedLength.getY();
      // A typed end is joined only if confirmTypedLength finds it exactly on a wall end.
      this.endJoin = null;
      // y is negated so the angle grows counterclockwise with y pointing down; for example, -90°
      // becomes 270 and is rounded to a tenth.
      double angle = Math.toDegrees(Math.atan2(this.yStart - this.yEnd, this.xEnd - this.xStart));
      this.controller.getView().setToolTipEditedProperties(
          new PlanController.EditableProperty [] {PlanController.EditableProperty.LENGTH,
                                                  PlanController.EditableProperty.ANGLE},
          new Object [] {this.typedLength.getLength(), (float)Math.round((angle + 360) % 360 * 10) / 10},
          this.xEnd, this.yEnd);
      showFeedback(getHint(ToolHelp.Step.TYPED));
    } else {
      confirmTypedLength();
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
    this.xEnd = this.typedLength.getX();
    this.yEnd = this.typedLength.getY();
    showFeedback(getHint(ToolHelp.Step.TYPED));
  }

  private void confirmTypedLength() {
    // On refusal, the hint adds the localized reason when one is given.
    if (this.typedLength.confirm()) {
      this.xEnd = this.typedLength.getX();
      this.yEnd = this.typedLength.getY();
      // A typed end lying on a wall end is joined to it
      WallEnd end = this.axisReference
          ? findWallEnd(this.controller, this.xEnd, this.yEnd, Collections.<Wall>emptySet())
          : getClosingEnd(this.xEnd, this.yEnd);
      // In right-face mode the closing target is the point where drawing began, not the first
      // wall's stored start.
      float [] point = end != null ? (this.axisReference ? end.getPoint() : new float [] {this.xFirst, this.yFirst}) : null;
      // The typed end must land within 0.01 of the end point to be joined.
      this.endJoin = end != null && Math.hypot(point [0] - this.xEnd, point [1] - this.yEnd) < 0.01f
          ? end : null;
      this.controller.getView().deleteToolTipFeedback();
      addWall();
      // addWall may have ended drawing; otherwise a zero-length segment hides the outline until
      // the pointer moves.
      if (this.drawing) {
        this.xEnd = this.xStart;
        this.yEnd = this.yStart;
        showFeedback(getHint(ToolHelp.Step.EXTEND));
      }
    } else {
      TypedLengthEntry.Problem problem = this.typedLength.getProblem();
      showFeedback(getHint(ToolHelp.Step.REFUSED) + (problem != null
          ? ToolHelp.SEPARATOR + this.controller.getUserPreferences().getLocalizedString(PlanController.class,
              "toolHint.problem." + problem.name())
          : ""));
    }
  }

  private boolean isMagnetismEnabled() {
    return this.controller.isMagnetismEnabled(this.magnetismToggled);
  }

  private List<Selectable> getReferences() {
    if (this.references == null) {
      this.references = AlignmentGuides.getReferences(this.controller, Collections.<Selectable>emptyList());
    }
    return this.references;
  }

  private String getHint(ToolHelp.Step step) {
    return ToolHelp.getWallHint(this.controller.getUserPreferences(), step, this.axisReference);
  }

  /**
   * Starts drawing at (x, y), or at the wall end near it with magnetism.
   */
  private void startAt(float x, float y) {
    this.startJoin = isMagnetismEnabled() && this.axisReference
        ? findWallEnd(this.controller, x, y, Collections.<Wall>emptySet()) : null;
    // The start is either the snapped wall end or the point snapped to the grid.
    float [] point = this.startJoin != null ? this.startJoin.getPoint() : getGridPoint(x, y);
    x = point [0];
    y = point [1];
    this.chained = false;
    this.xFirst = x;
    this.yFirst = y;
    this.drawing = true;
    this.drawnWalls.clear();
    this.segment.clear();
    this.references = null;
    this.xStart = this.xEnd = x;
    this.yStart = this.yEnd = y;
    this.endJoin = null;
  }

  /**
   * Returns (x, y) on the 5 cm grid with magnetism.
   */
  private float [] getGridPoint(float x, float y) {
    return isMagnetismEnabled()
        ? new float [] {FiveCentimeterGrid.snap(x), FiveCentimeterGrid.snap(y)}
        : new float [] {x, y};
  }

  /**
   * Computes the end of the drawn wall for the pointer at (x, y).
   */
  private void updateEnd(float x, float y) {
    boolean magnetism = isMagnetismEnabled();
    Set<Wall> excluded = new HashSet<Wall>();
    // Excluded so the end can't snap back onto the wall it starts from.
    if (this.startJoin != null && this.startJoin.wall != null) {
      excluded.add(this.startJoin.wall);
    }
    this.endJoin = null;
    // A locked direction disables end snapping.
    if (magnetism && !this.segment.isDirectionLocked()) {
      this.endJoin = this.axisReference ? findWallEnd(this.controller, x, y, excluded) : getClosingEnd(x, y);
    }
    if (this.endJoin != null) {
      float [] point = this.axisReference ? this.endJoin.getPoint() : new float [] {this.xFirst, this.yFirst};
      this.xEnd = point [0];
      this.yEnd = point [1];
    } else {
      // The start wall's direction is passed so SegmentSnap can snap to right angles of it.
      Wall reference = this.startJoin != null ? this.startJoin.wall : null;
      float [] end = this.segment.resolve(reference,
          reference != null ? reference.getXEnd() - reference.getXStart() : 0,
          reference != null ? reference.getYEnd() - reference.getYStart() : 0,
          this.xStart, this.yStart, x, y, magnetism, this.controller.getScale());
      this.xEnd = end [0];
      this.yEnd = end [1];
    }
  }

  /**
   * Shows the drawn wall, its length, its guides and the given hint.
   */
  private void showFeedback(String hint) {
    PlanView view = this.controller.getView();
    // Below the minimum length, only the tooltip is shown.
    if (Math.hypot(this.xEnd - this.xStart, this.yEnd - this.yStart) >= MINIMUM_LENGTH) {
      Wall wall = createWall();
      if (this.startJoin != null) {
        // The preview wall gets the same start join the added wall will have.
        wall.setWallAtStart(this.startJoin.wall);
      }
      view.setOutlineFeedback(Collections.singletonList(wall.getPoints()), null, false);
      // The dimension line lies 20 screen units away at the plan's scale, and in axis mode also
      // clears half the thickness, on the opposite side from right-face mode.
      float offset = this.axisReference
          ? -(wall.getThickness() / 2 + 20 / this.controller.getScale())
          : 20 / this.controller.getScale();
      view.setDimensionLinesFeedback(Collections.singletonList(
          new DimensionLine(this.xStart, this.yStart, this.xEnd, this.yEnd, offset)));
      Set<Wall> ignored = new HashSet<Wall>();
      if (this.startJoin != null) {
        ignored.add(this.startJoin.wall);
      }
      float [] end = {this.xEnd, this.yEnd};
      ExactAlignment.Relation captured = this.endJoin != null
          ? ExactAlignment.captured(ExactAlignment.Kind.END, ExactAlignment.Kind.END,
              ExactAlignment.Kind.END.getLabel(), this.endJoin.wall, end, end)
          : null;
      // A traced face relation is given only in right-face mode.
      ExactAlignment.Relation traced = this.axisReference
          ? null
          : ExactAlignment.tracedFace(wall, new float [] {this.xStart, this.yStart}, end);
      view.setAlignmentFeedback(AlignmentGuides.find(this.controller, Collections.singletonList(wall),
          getReferences(), ignored, this.xEnd, this.yEnd, 1, captured, traced));
    } else {
      view.setOutlineFeedback(null, null, false);
      view.setDimensionLinesFeedback(null);
      view.setAlignmentFeedback(null);
    }
    view.setToolTipFeedback(hint, this.xEnd, this.yEnd);
  }

  private Wall createWall() {
    UserPreferences preferences = this.controller.getUserPreferences();
    float [] axis = getAxis();
    return new Wall(axis [0], axis [1], axis [2], axis [3],
        preferences.getNewWallThickness(), preferences.getNewWallHeight());
  }

  /**
   * Returns the axis {xStart, yStart, xEnd, yEnd} of the wall drawn from the start to the end,
   * meeting the axis of the previous wall, and of the first wall when it closes the walls drawn.
   */
  private float [] getAxis() {
    double dx = this.xEnd - this.xStart;
    double dy = this.yEnd - this.yStart;
    double length = Math.hypot(dx, dy);
    double xOffset = 0;
    double yOffset = 0;
    // For example, drawing from (0, 0) to (100, 0) with a thickness of 10 gives the axis (0, -5)
    // to (100, -5).
    if (!this.axisReference && length > 0) {
      // The drawn line is the right face of the wall
      double half = this.controller.getUserPreferences().getNewWallThickness() / 2;
      xOffset = dy / length * half;
      yOffset = -dx / length * half;
    }
    float [] axis = {(float)(this.xStart + xOffset), (float)(this.yStart + yOffset),
                     (float)(this.xEnd + xOffset), (float)(this.yEnd + yOffset)};
    // When chained and the axis doesn't start exactly on the previous wall's end, as after a
    // right-face offset, the start moves to where the two axes cross; with parallel axes it stays.
    float [] start = this.chained && !isAt(this.startJoin, axis [0], axis [1])
        ? getCrossing(this.startJoin.wall, axis) : null;
    // The end is adjusted only when it closes on a wall drawn in this session.
    float [] end = this.endJoin != null && this.drawnWalls.contains(this.endJoin.wall) && !isAt(this.endJoin, axis [2], axis [3])
        ? getCrossing(this.endJoin.wall, axis) : null;
    if (start != null) {
      axis [0] = start [0];
      axis [1] = start [1];
    }
    if (end != null) {
      axis [2] = end [0];
      axis [3] = end [1];
    }
    return axis;
  }

  private static boolean isAt(WallEnd end, float x, float y) {
    float [] point = end.getPoint();
    return point [0] == x && point [1] == y;
  }

  /**
   * Returns the crossing of the axis of the wall with the given line, or <code>null</code> if
   * they're parallel.
   */
  private static float [] getCrossing(Wall wall, float [] line) {
    double ux = wall.getXEnd() - wall.getXStart();
    double uy = wall.getYEnd() - wall.getYStart();
    double vx = line [2] - line [0];
    double vy = line [3] - line [1];
    double cross = ux * vy - uy * vx;
    // The lines count as parallel when the sine of the angle between them is at most 1E-6.
    if (Math.abs(cross) <= 1E-6 * Math.hypot(ux, uy) * Math.hypot(vx, vy)) {
      return null;
    }
    // t is measured along the wall's axis and may fall outside its ends, since both lines are
    // treated as unbounded.
    double t = ((line [0] - wall.getXStart()) * vy - (line [1] - wall.getYStart()) * vx) / cross;
    return new float [] {(float)(wall.getXStart() + t * ux), (float)(wall.getYStart() + t * uy)};
  }

  /**
   * Returns the start of the first wall drawn if (x, y) is near the point where drawing began
   * and at least two walls were drawn, or <code>null</code>.
   */
  private WallEnd getClosingEnd(float x, float y) {
    // Closing needs at least two drawn walls, a free start on the first wall and the point within
    // twice the margin of where drawing began.
    return this.drawnWalls.size() >= 2 && this.drawnWalls.get(0).getWallAtStart() == null
        && Math.hypot(x - this.xFirst, y - this.yFirst) <= 2 * this.controller.getMargin()
        ? new WallEnd(this.drawnWalls.get(0), true) : null;
  }

  /**
   * Adds the drawn wall to the home, joined to the previous wall and to the wall ends it lies on,
   * as an undoable edit; drawing ends when the wall closes on a wall end.
   */
  private void addWall() {
    // Too short a segment adds nothing and drawing continues.
    if (Math.hypot(this.xEnd - this.xStart, this.yEnd - this.yStart) < MINIMUM_LENGTH) {
      return;
    }
    final Wall wall = createWall();
    wall.setLevel(this.controller.getHome().getSelectedLevel());
    // The previous wall and the first wall end where the new wall meets them
    final List<WallEnd> movedEnds = new ArrayList<WallEnd>();
    final List<float []> oldPoints = new ArrayList<float []>();
    final List<float []> newPoints = new ArrayList<float []>();
    // The previous wall's end moves to the new wall's start, which getAxis may have put on the
    // crossing.
    if (this.chained) {
      movedEnds.add(this.startJoin);
      newPoints.add(new float [] {wall.getXStart(), wall.getYStart()});
    }
    // When closing on the first wall, its start moves to the new wall's end.
    if (this.endJoin != null && this.drawnWalls.contains(this.endJoin.wall)) {
      movedEnds.add(this.endJoin);
      newPoints.add(new float [] {wall.getXEnd(), wall.getYEnd()});
    }
    // Read before doAddWall moves the ends; getPoint returns a new array each time, so these stay
    // old values for undo.
    for (WallEnd end : movedEnds) {
      oldPoints.add(end.getPoint());
    }
    final List<WallEnd> joins = new ArrayList<WallEnd>();
    // Only ends with no wall joined are joined.
    if (this.startJoin != null && this.startJoin.isFree()) {
      joins.add(this.startJoin);
    }
    // An end on the same wall as the start join isn't joined a second time.
    if (this.endJoin != null && this.endJoin.isFree() && this.endJoin.wall != wall
        && (this.startJoin == null || this.startJoin.wall != this.endJoin.wall)) {
      joins.add(this.endJoin);
    }
    final Home home = this.controller.getHome();
    // Computed now because startJoin is replaced after this call.
    final boolean [] joinedAtStart = new boolean [joins.size()];
    for (int i = 0; i < joins.size(); i++) {
      joinedAtStart [i] = joins.get(i) == this.startJoin;
    }
    // The same routine serves redo, so the first application and redo match.
    doAddWall(home, wall, joins, joinedAtStart, movedEnds, newPoints);
    this.controller.getUndoableEditSupport().postEdit(new LocalizedUndoableEdit(
        this.controller.getUserPreferences(), PlanController.class, "undoCreateWallName") {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          home.getAssociativeDimensionManager().beginUpdate();
          try {
            // Undo runs in reverse: unjoin, delete the wall, then move the ends back.
            for (WallEnd join : joins) {
              join.setJoinedWall(null);
            }
            home.deleteWall(wall);
            for (int i = 0; i < movedEnds.size(); i++) {
              movedEnds.get(i).setPoint(oldPoints.get(i));
            }
          } finally {
            home.getAssociativeDimensionManager().endUpdate();
          }
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          doAddWall(home, wall, joins, joinedAtStart, movedEnds, newPoints);
        }
      });
    this.drawnWalls.add(wall);
    // Any end join, closing on the first wall or snapping onto an existing end, ends the drawing.
    if (this.endJoin != null) {
      endDrawing();
    } else {
      this.startJoin = new WallEnd(wall, false);
      this.chained = true;
      // The next wall starts from the drawn end, not from the possibly offset axis end.
      this.xStart = this.xEnd;
      this.yStart = this.yEnd;
      this.segment.clear();
      this.references = null;
    }
  }

  private static void doAddWall(Home home, Wall wall, List<WallEnd> joins, boolean [] joinedAtStart,
                                List<WallEnd> movedEnds, List<float []> newPoints) {
    home.getAssociativeDimensionManager().beginUpdate();
    try {
      // Ends are moved before the wall is added and joined.
      for (int i = 0; i < movedEnds.size(); i++) {
        movedEnds.get(i).setPoint(newPoints.get(i));
      }
      home.addWall(wall);
      for (int i = 0; i < joins.size(); i++) {
        WallEnd join = joins.get(i);
        join.setJoinedWall(wall);
        if (joinedAtStart [i]) {
          wall.setWallAtStart(join.wall);
        } else {
          wall.setWallAtEnd(join.wall);
        }
      }
    } finally {
      home.getAssociativeDimensionManager().endUpdate();
    }
  }

  /**
   * Ends drawing, selecting the drawn walls.
   */
  private void endDrawing() {
    this.drawing = false;
    this.typedLength.stop();
    this.segment.clear();
    this.references = null;
    this.controller.getView().deleteFeedback();
    if (!this.drawnWalls.isEmpty()) {
      this.controller.selectItems(new ArrayList<Wall>(this.drawnWalls));
      this.drawnWalls.clear();
    }
  }

  /**
   * Returns the wall end of the selected level nearest to (x, y) within twice the margin, a
   * free end winning over a joined one at the same place, or <code>null</code>.
   */
  static WallEnd findWallEnd(PlanController controller, float x, float y, Collection<Wall> excluded) {
    // Ends within twice the margin count.
    double margin = 2 * controller.getMargin();
    WallEnd nearest = null;
    double nearestDistance = Double.MAX_VALUE;
    for (Selectable item : controller.getSelectableItems()) {
      if (item instanceof Wall && !excluded.contains(item)) {
        for (boolean atStart : new boolean [] {true, false}) {
          WallEnd end = new WallEnd((Wall)item, atStart);
          float [] point = end.getPoint();
          double distance = Math.hypot(point [0] - x, point [1] - y);
          // A strictly nearer end wins by more than 1E-3; within 1E-3, a free end replaces a
          // joined one.
          if (distance <= margin
              && (distance < nearestDistance - 1E-3
                  || distance < nearestDistance + 1E-3 && end.isFree() && !nearest.isFree())) {
            nearest = end;
            nearestDistance = distance;
          }
        }
      }
    }
    return nearest;
  }

  /**
   * An end of a wall, where another wall may be joined.
   */
  static final class WallEnd {
    final Wall    wall;
    final boolean atStart;

    WallEnd(Wall wall, boolean atStart) {
      this.wall = wall;
      this.atStart = atStart;
    }

    /**
     * Returns a new array on each call, so callers may keep it as a snapshot.
     */
    float [] getPoint() {
      return this.atStart
          ? new float [] {this.wall.getXStart(), this.wall.getYStart()}
          : new float [] {this.wall.getXEnd(), this.wall.getYEnd()};
    }

    boolean isFree() {
      // Free when no wall is joined at this end.
      return (this.atStart ? this.wall.getWallAtStart() : this.wall.getWallAtEnd()) == null;
    }

    void setPoint(float [] point) {
      if (this.atStart) {
        this.wall.setXStart(point [0]);
        this.wall.setYStart(point [1]);
      } else {
        this.wall.setXEnd(point [0]);
        this.wall.setYEnd(point [1]);
      }
    }

    void setJoinedWall(Wall joined) {
      if (this.atStart) {
        this.wall.setWallAtStart(joined);
      } else {
        this.wall.setWallAtEnd(joined);
      }
    }
  }
}

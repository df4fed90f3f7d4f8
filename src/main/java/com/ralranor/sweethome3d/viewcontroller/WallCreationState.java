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
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;

/**
 * The wall creation mode: each click adds a wall joined to the previous one, and a double click
 * or Escape ends. Enter types the length and angle of the next wall. With magnetism, the ends
 * snap onto wall ends, the direction to right angles of the previous wall or to the plan axes,
 * and the length to 5 cm; Shift locks the direction. Each wall is one undoable edit.
 */
final class WallCreationState extends PlanState {
  private static final float MINIMUM_LENGTH = 0.5f;
  private static final float MAXIMUM_LENGTH = 100000;

  private final SegmentSnap      segment = new SegmentSnap();
  private final TypedLengthEntry typedLength = new TypedLengthEntry();
  private final List<Wall>       drawnWalls = new ArrayList<Wall>();
  private boolean   magnetismToggled;
  private boolean   drawing;
  private boolean   leaving;
  private float     xLast;
  private float     yLast;
  private float     xStart;
  private float     yStart;
  private float     xEnd;
  private float     yEnd;
  private WallEnd   startJoin;
  private WallEnd   endJoin;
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
    if (this.controller.getView() != null) {
      this.controller.getView().setCursor(PlanView.CursorType.DRAW);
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
    this.xLast = x;
    this.yLast = y;
    if (!this.drawing) {
      WallEnd end = isMagnetismEnabled() ? findWallEnd(this.controller, x, y, Collections.<Wall>emptySet()) : null;
      float [] point = end != null ? end.getPoint() : new float [] {x, y};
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
      if (clickCount == 1) {
        startAt(x, y);
      }
    } else if (this.typedLength.isActive()) {
      if (clickCount == 1) {
        confirmTypedLength();
        this.typedLength.rememberConfirmingClick(x, y);
      }
    } else if (!this.typedLength.continuesConfirmingClick(x, y, clickCount, this.controller.getMargin())) {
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
    if (this.drawing) {
      endDrawing();
    } else if (!this.leaving) {
      // Escape leaves the tool once nothing is drawn
      this.leaving = true;
      try {
        this.controller.setMode(PlanController.Mode.SELECTION);
      } finally {
        this.leaving = false;
      }
    }
  }

  @Override
  void toggleMagnetism(boolean magnetismToggled) {
    this.magnetismToggled = magnetismToggled;
    moveMouse(this.xLast, this.yLast);
  }

  @Override
  void setAlignmentActivated(boolean alignmentActivated) {
    if (this.drawing && !this.typedLength.isActive()) {
      this.segment.setDirectionLocked(alignmentActivated, this.xStart, this.yStart, this.xEnd, this.yEnd);
      moveMouse(this.xLast, this.yLast);
    }
  }

  @Override
  void setEditionActivated(boolean editionActivated) {
    if (!editionActivated) {
      return;
    }
    if (!this.drawing) {
      startAt(this.xLast, this.yLast);
    }
    if (!this.typedLength.isActive()) {
      float xEnd = this.xEnd;
      float yEnd = this.yEnd;
      if (Math.hypot(xEnd - this.xStart, yEnd - this.yStart) < MINIMUM_LENGTH) {
        xEnd = this.xStart + 100;
        yEnd = this.yStart;
      }
      this.typedLength.begin(this.xStart, this.yStart, xEnd, yEnd);
      this.xEnd = this.typedLength.getX();
      this.yEnd = this.typedLength.getY();
      this.endJoin = null;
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
    if (this.typedLength.confirm()) {
      this.xEnd = this.typedLength.getX();
      this.yEnd = this.typedLength.getY();
      // A typed end lying on a wall end is joined to it
      WallEnd end = findWallEnd(this.controller, this.xEnd, this.yEnd, Collections.<Wall>emptySet());
      this.endJoin = end != null && Math.hypot(end.getPoint() [0] - this.xEnd, end.getPoint() [1] - this.yEnd) < 0.01f
          ? end : null;
      this.controller.getView().deleteToolTipFeedback();
      addWall();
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
    return ToolHelp.getWallHint(this.controller.getUserPreferences(), step, true);
  }

  /**
   * Starts drawing at (x, y), or at the wall end near it with magnetism.
   */
  private void startAt(float x, float y) {
    this.startJoin = isMagnetismEnabled() ? findWallEnd(this.controller, x, y, Collections.<Wall>emptySet()) : null;
    if (this.startJoin != null) {
      x = this.startJoin.getPoint() [0];
      y = this.startJoin.getPoint() [1];
    }
    this.drawing = true;
    this.drawnWalls.clear();
    this.segment.clear();
    this.references = null;
    this.xStart = this.xEnd = x;
    this.yStart = this.yEnd = y;
    this.endJoin = null;
  }

  /**
   * Computes the end of the drawn wall for the pointer at (x, y).
   */
  private void updateEnd(float x, float y) {
    boolean magnetism = isMagnetismEnabled();
    Set<Wall> excluded = new HashSet<Wall>();
    if (this.startJoin != null && this.startJoin.wall != null) {
      excluded.add(this.startJoin.wall);
    }
    this.endJoin = magnetism && !this.segment.isDirectionLocked()
        ? findWallEnd(this.controller, x, y, excluded)
        : null;
    if (this.endJoin != null) {
      this.xEnd = this.endJoin.getPoint() [0];
      this.yEnd = this.endJoin.getPoint() [1];
    } else {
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
    if (Math.hypot(this.xEnd - this.xStart, this.yEnd - this.yStart) >= MINIMUM_LENGTH) {
      Wall wall = createWall();
      if (this.startJoin != null) {
        wall.setWallAtStart(this.startJoin.wall);
      }
      view.setOutlineFeedback(Collections.singletonList(wall.getPoints()), null, false);
      float offset = -(wall.getThickness() / 2 + 20 / this.controller.getScale());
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
      view.setAlignmentFeedback(AlignmentGuides.find(this.controller, Collections.singletonList(wall),
          getReferences(), ignored, this.xEnd, this.yEnd, 1, captured));
    } else {
      view.setOutlineFeedback(null, null, false);
      view.setDimensionLinesFeedback(null);
      view.setAlignmentFeedback(null);
    }
    view.setToolTipFeedback(hint, this.xEnd, this.yEnd);
  }

  private Wall createWall() {
    UserPreferences preferences = this.controller.getUserPreferences();
    return new Wall(this.xStart, this.yStart, this.xEnd, this.yEnd,
        preferences.getNewWallThickness(), preferences.getNewWallHeight());
  }

  /**
   * Adds the drawn wall to the home, joined to the previous wall and to the wall ends it lies on,
   * as an undoable edit; drawing ends when the wall closes on a wall end.
   */
  private void addWall() {
    if (Math.hypot(this.xEnd - this.xStart, this.yEnd - this.yStart) < MINIMUM_LENGTH) {
      return;
    }
    final Wall wall = createWall();
    wall.setLevel(this.controller.getHome().getSelectedLevel());
    final List<WallEnd> joins = new ArrayList<WallEnd>();
    if (this.startJoin != null && this.startJoin.isFree()) {
      joins.add(this.startJoin);
    }
    if (this.endJoin != null && this.endJoin.isFree() && this.endJoin.wall != wall
        && (this.startJoin == null || this.startJoin.wall != this.endJoin.wall)) {
      joins.add(this.endJoin);
    }
    final Home home = this.controller.getHome();
    final boolean [] joinedAtStart = new boolean [joins.size()];
    for (int i = 0; i < joins.size(); i++) {
      joinedAtStart [i] = joins.get(i) == this.startJoin;
    }
    doAddWall(home, wall, joins, joinedAtStart);
    this.controller.getUndoableEditSupport().postEdit(new LocalizedUndoableEdit(
        this.controller.getUserPreferences(), PlanController.class, "undoCreateWallName") {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          home.getAssociativeDimensionManager().beginUpdate();
          try {
            for (WallEnd join : joins) {
              join.setJoinedWall(null);
            }
            home.deleteWall(wall);
          } finally {
            home.getAssociativeDimensionManager().endUpdate();
          }
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          doAddWall(home, wall, joins, joinedAtStart);
        }
      });
    this.drawnWalls.add(wall);
    if (this.endJoin != null) {
      endDrawing();
    } else {
      this.startJoin = new WallEnd(wall, false);
      this.xStart = this.xEnd;
      this.yStart = this.yEnd;
      this.segment.clear();
      this.references = null;
    }
  }

  private static void doAddWall(Home home, Wall wall, List<WallEnd> joins, boolean [] joinedAtStart) {
    home.getAssociativeDimensionManager().beginUpdate();
    try {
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
    double margin = 2 * controller.getMargin();
    WallEnd nearest = null;
    double nearestDistance = Double.MAX_VALUE;
    for (Selectable item : controller.getSelectableItems()) {
      if (item instanceof Wall && !excluded.contains(item)) {
        for (boolean atStart : new boolean [] {true, false}) {
          WallEnd end = new WallEnd((Wall)item, atStart);
          float [] point = end.getPoint();
          double distance = Math.hypot(point [0] - x, point [1] - y);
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

    float [] getPoint() {
      return this.atStart
          ? new float [] {this.wall.getXStart(), this.wall.getYStart()}
          : new float [] {this.wall.getXEnd(), this.wall.getYEnd()};
    }

    boolean isFree() {
      return (this.atStart ? this.wall.getWallAtStart() : this.wall.getWallAtEnd()) == null;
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

/*
 * Moves one end of a wall while it is dragged in selection mode. start must run before this state
 * is entered: it records the wall, the wall joined at the dragged end when the join is mutual, the
 * walls' state, the wall's four coordinates, the openings that follow the walls and the alignment
 * references. Each pointer move snaps the point to a nearby wall end or resolves it against the
 * fixed end, then moves both joined ends together. Release posts one grouped undoable edit if the
 * wall's points changed, escape restores the recorded walls and openings, and both return to the
 * selection state.
 */
package com.ralranor.sweethome3d.viewcontroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.Wall;

/**
 * Dragging an end of a selected wall: the end of the wall joined there follows it, and doors and
 * windows stay on both walls. With magnetism the end snaps onto wall ends, the direction to right
 * angles and the length to 5 cm; Shift locks the direction. Escape puts the walls back.
 */
final class WallResizeState extends PlanState {
  /**
   * Holds the Shift direction lock and the snapping of direction and length; cleared at the start
   * of each drag.
   */
  private final SegmentSnap segment = new SegmentSnap();
  private Wall              wall;
  /**
   * True when the start is dragged; the opposite end is then the fixed anchor.
   */
  private boolean           atStart;
  /**
   * Kept only when that wall is joined back to the dragged wall.
   */
  private Wall              joinedWall;
  private boolean           joinedAtStart;
  private List<Wall>        walls;
  /**
   * Recorded at start; escape and undo restore it.
   */
  private WallsState        oldWalls;
  /**
   * Compared at release so that a drag ending where it began posts no edit.
   */
  private float []          oldPoints;
  private OpeningWallFollow openingFollow;
  private List<Selectable>  references;
  /**
   * True when any dragged wall can't move: moves then change nothing, a hint is shown and no edit
   * is posted.
   */
  private boolean           blocked;
  private boolean           magnetismToggled;
  /**
   * Last pointer position, reused when magnetism is toggled so the feedback is redrawn without a
   * move.
   */
  private float             xLast;
  private float             yLast;

  WallResizeState(PlanController controller) {
    super(controller);
  }

  @Override
  PlanController.Mode getMode() {
    return PlanController.Mode.SELECTION;
  }

  @Override
  boolean isModificationState() {
    return this.wall != null && !this.blocked;
  }

  /**
   * Starts dragging the start or the end of a wall from (x, y).
   */
  void start(Wall wall, boolean atStart, float x, float y) {
    this.wall = wall;
    this.atStart = atStart;
    this.xLast = x;
    this.yLast = y;
    this.walls = new ArrayList<Wall>();
    this.walls.add(wall);
    this.joinedWall = atStart ? wall.getWallAtStart() : wall.getWallAtEnd();
    // A one-way join is ignored, so that only a wall that points back to this one moves with it.
    if (this.joinedWall != null && (this.joinedWall.getWallAtStart() == wall || this.joinedWall.getWallAtEnd() == wall)) {
      this.joinedAtStart = this.joinedWall.getWallAtStart() == wall;
      this.walls.add(this.joinedWall);
    } else {
      this.joinedWall = null;
    }
    this.blocked = this.controller.isAnyMovementBlocked(this.walls);
    this.oldWalls = new WallsState(this.walls);
    this.oldPoints = new float [] {wall.getXStart(), wall.getYStart(), wall.getXEnd(), wall.getYEnd()};
    // Created before any move, from the walls and the selection, so the openings can later be
    // restored or recorded in an edit.
    this.openingFollow = new OpeningWallFollow(this.controller.getHome(), this.walls,
        this.controller.getHome().getSelectedItems());
    this.references = AlignmentGuides.getReferences(this.controller, this.walls);
    this.segment.clear();
  }

  @Override
  void enter() {
    this.controller.getView().setCursor(PlanView.CursorType.RESIZE);
    if (this.blocked) {
      this.controller.getView().setToolTipFeedback(SelectionState.getBlockedHint(this.controller,
          this.walls), this.xLast, this.yLast);
    }
  }

  @Override
  void moveMouse(float x, float y) {
    this.xLast = x;
    this.yLast = y;
    if (this.blocked) {
      return;
    }
    boolean magnetism = this.controller.isMagnetismEnabled(this.magnetismToggled);
    // While the direction is locked, snapping onto wall ends is skipped so Shift keeps the
    // direction.
    WallCreationState.WallEnd end = magnetism && !this.segment.isDirectionLocked()
        ? WallCreationState.findWallEnd(this.controller, x, y, this.walls)
        : null;
    float [] point;
    ExactAlignment.Relation captured = null;
    if (end != null) {
      point = end.getPoint();
      // The captured relation tells the alignment guides that the point matched a wall end.
      captured = ExactAlignment.captured(ExactAlignment.Kind.END, ExactAlignment.Kind.END,
          ExactAlignment.Kind.END.getLabel(), end.wall, point, point);
    } else {
      float [] anchor = getAnchor();
      // The wall joined at the fixed end gives a reference direction for the snap; without one, a
      // zero direction is passed.
      Wall reference = this.atStart ? this.wall.getWallAtEnd() : this.wall.getWallAtStart();
      point = this.segment.resolve(reference,
          reference != null ? reference.getXEnd() - reference.getXStart() : 0,
          reference != null ? reference.getYEnd() - reference.getYStart() : 0,
          anchor [0], anchor [1], x, y, magnetism, this.controller.getScale());
    }
    moveEnd(point [0], point [1]);
    PlanView view = this.controller.getView();
    // Only the joined wall is ignored by the alignment guides, since it moves with the point.
    Set<Wall> ignored = new HashSet<Wall>(this.walls);
    ignored.remove(this.wall);
    view.setAlignmentFeedback(AlignmentGuides.find(this.controller, Collections.singletonList(this.wall),
        this.references, ignored, point [0], point [1], this.atStart ? 0 : 1, captured, null));
    view.setDimensionLinesFeedback(Collections.singletonList(new DimensionLine(this.wall.getXStart(),
        this.wall.getYStart(), this.wall.getXEnd(), this.wall.getYEnd(),
        -(this.wall.getThickness() / 2 + 20 / this.controller.getScale()))));
    view.setToolTipFeedback(ToolHelp.getAdjustmentHint(this.controller.getUserPreferences(),
        ToolHelp.Adjustment.WALL), x, y);
  }

  private float [] getAnchor() {
    return this.atStart
        ? new float [] {this.wall.getXEnd(), this.wall.getYEnd()}
        : new float [] {this.wall.getXStart(), this.wall.getYStart()};
  }

  private void moveEnd(float x, float y) {
    Home home = this.controller.getHome();
    // The coordinate changes of both walls and the openings are grouped into one associative
    // dimension update.
    home.getAssociativeDimensionManager().beginUpdate();
    try {
      if (this.atStart) {
        this.wall.setXStart(x);
        this.wall.setYStart(y);
      } else {
        this.wall.setXEnd(x);
        this.wall.setYEnd(y);
      }
      if (this.joinedWall != null) {
        if (this.joinedAtStart) {
          this.joinedWall.setXStart(x);
          this.joinedWall.setYStart(y);
        } else {
          this.joinedWall.setXEnd(x);
          this.joinedWall.setYEnd(y);
        }
      }
      // Openings are moved after both walls, so they follow the new geometry.
      this.openingFollow.update();
    } finally {
      home.getAssociativeDimensionManager().endUpdate();
    }
  }

  @Override
  void toggleMagnetism(boolean magnetismToggled) {
    this.magnetismToggled = magnetismToggled;
    moveMouse(this.xLast, this.yLast);
  }

  @Override
  void setAlignmentActivated(boolean alignmentActivated) {
    if (!this.blocked) {
      float [] anchor = getAnchor();
      // The direction is locked along the line from the fixed end to the dragged end's current
      // point.
      this.segment.setDirectionLocked(alignmentActivated, anchor [0], anchor [1],
          this.atStart ? this.wall.getXStart() : this.wall.getXEnd(),
          this.atStart ? this.wall.getYStart() : this.wall.getYEnd());
    }
  }

  @Override
  void releaseMouse(float x, float y) {
    if (!this.blocked) {
      final Home home = this.controller.getHome();
      // Copied into finals so the anonymous edit keeps them after end() clears the drag.
      final WallsState oldWalls = this.oldWalls;
      final WallsState newWalls = new WallsState(this.walls);
      final Wall wall = this.wall;
      float [] oldPoints = this.oldPoints;
      // Exact float comparison: a drag back to the starting point posts no edit.
      if (oldPoints [0] != wall.getXStart() || oldPoints [1] != wall.getYStart()
          || oldPoints [2] != wall.getXEnd() || oldPoints [3] != wall.getYEnd()) {
        UndoableEditSupport undoSupport = this.controller.getUndoableEditSupport();
        UndoableEdit openingsEdit = this.openingFollow.createEdit(this.controller.getUserPreferences(),
            PlanController.class, "undoResizeWallName");
        // Wall and opening edits are grouped so one undo reverts both.
        undoSupport.beginUpdate();
        undoSupport.postEdit(new LocalizedUndoableEdit(this.controller.getUserPreferences(), PlanController.class,
            "undoResizeWallName") {
            @Override
            public void undo() throws CannotUndoException {
              super.undo();
              // Only the walls are restored here; the openings edit posted after it undoes the
              // openings.
              oldWalls.restore(home);
            }

            @Override
            public void redo() throws CannotRedoException {
              super.redo();
              newWalls.restore(home);
            }
          });
        if (openingsEdit != null) {
          undoSupport.postEdit(openingsEdit);
        }
        undoSupport.endUpdate();
      }
    }
    end();
  }

  @Override
  void escape() {
    if (!this.blocked) {
      Home home = this.controller.getHome();
      home.getAssociativeDimensionManager().beginUpdate();
      try {
        // Walls are put back before the openings that follow them.
        this.oldWalls.restore(home);
        this.openingFollow.restore();
      } finally {
        home.getAssociativeDimensionManager().endUpdate();
      }
    }
    end();
  }

  private void end() {
    // A null wall ends the modification state before control returns to selection.
    this.wall = null;
    this.controller.getView().deleteFeedback();
    this.controller.setState(this.controller.getSelectionState());
  }
}

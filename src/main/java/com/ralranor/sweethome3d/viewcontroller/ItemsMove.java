/*
 * Moves a fixed set of items by an offset that each call counts from where they stood when the
 * move began, so repeated calls replace each other instead of adding up. The constructor records
 * the plan points of walls, free dimension lines, doors and windows, observer cameras and vao
 * polylines. It also records the points of unselected walls joined to a moved wall. moveBy writes
 * each recorded point plus (dx, dy) back inside one update of the associative dimension manager.
 * restore moves by zero and then lets the captured locations put things back, and createEdit wraps
 * the last offset in an undoable edit that calls restore and moveBy.
 */
package com.ralranor.sweethome3d.viewcontroller;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import com.ralranor.sweethome3d.model.AssociativeDimensionManager;
import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.ObserverCamera;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;

/**
 * The move of items by a total offset from where they were: walls move with the ends of the
 * walls joined to them, and associative dimension lines are left to follow what they measure.
 */
final class ItemsMove {
  private final Home                 home;
  private final List<Selectable>     items;
  private final ItemLocations        locations;
  private final Map<Wall, float []>  walls = new LinkedHashMap<Wall, float []>();
  private final Map<Wall, float []>  joinedEnds = new LinkedHashMap<Wall, float []>();
  private final Map<DimensionLine, float []> dimensionLines = new LinkedHashMap<DimensionLine, float []>();
  private final Map<HomeDoorOrWindow, float []> openings = new LinkedHashMap<HomeDoorOrWindow, float []>();
  private final Map<ObserverCamera, float []> cameras = new LinkedHashMap<ObserverCamera, float []>();
  private final Map<Polyline, String> vaos = new LinkedHashMap<Polyline, String>();
  private float dx;
  private float dy;

  ItemsMove(Home home, List<? extends Selectable> items) {
    this.home = home;
    // The list is copied, so later changes to the caller's list don't change what this move
    // covers.
    this.items = new ArrayList<Selectable>(items);
    this.locations = ItemLocations.capture(this.items);
    // Each item lands in at most one map, by the first test it matches in this chain; a dimension
    // line that has references is not recorded as a dimension line.
    for (Selectable item : this.items) {
      if (item instanceof Wall) {
        Wall wall = (Wall)item;
        // Points are stored as {xStart, yStart, xEnd, yEnd}, and moveBy reads them back by indexes
        // 0 to 3.
        this.walls.put(wall, new float [] {wall.getXStart(), wall.getYStart(), wall.getXEnd(), wall.getYEnd()});
      } else if (item instanceof DimensionLine && !AssociativeDimensionManager.hasReferences((DimensionLine)item)) {
        DimensionLine line = (DimensionLine)item;
        this.dimensionLines.put(line, new float [] {line.getXStart(), line.getYStart(), line.getXEnd(), line.getYEnd()});
      } else if (item instanceof HomeDoorOrWindow) {
        this.openings.put((HomeDoorOrWindow)item,
            new float [] {((HomeDoorOrWindow)item).getX(), ((HomeDoorOrWindow)item).getY()});
      } else if (item instanceof ObserverCamera) {
        this.cameras.put((ObserverCamera)item,
            new float [] {((ObserverCamera)item).getX(), ((ObserverCamera)item).getY()});
      } else if (Vaos.isVao(item)) {
        this.vaos.put((Polyline)item, ((Polyline)item).getProperty(Vaos.PROPERTY));
      }
    }
    // Walls joined to moved walls keep their joined end on them
    for (Wall wall : home.getWalls()) {
      // A wall that is moved whole is skipped here; an unmoved wall joined at either end records
      // all four points, and moveBy later picks which end to shift.
      if (!this.walls.containsKey(wall)
          && (this.walls.containsKey(wall.getWallAtStart()) || this.walls.containsKey(wall.getWallAtEnd()))) {
        this.joinedEnds.put(wall, new float [] {wall.getXStart(), wall.getYStart(), wall.getXEnd(), wall.getYEnd()});
      }
    }
  }

  List<Selectable> getItems() {
    return this.items;
  }

  /**
   * Moves the items by (dx, dy) from where they were captured.
   */
  void moveBy(float dx, float dy) {
    // The offset is kept for getDx, getDy and createEdit.
    this.dx = dx;
    this.dy = dy;
    // Every setter runs between beginUpdate and endUpdate, and the finally block closes the update
    // even if a setter throws.
    this.home.getAssociativeDimensionManager().beginUpdate();
    try {
      this.locations.translate(dx, dy);
      for (Map.Entry<Wall, float []> entry : this.walls.entrySet()) {
        float [] points = entry.getValue();
        Wall wall = entry.getKey();
        // Points come from the record plus the offset, not from the current points, so moveBy(10,
        // 0) then moveBy(15, 0) leaves the start x at its recorded value plus 15, not plus 25.
        wall.setXStart(points [0] + dx);
        wall.setYStart(points [1] + dy);
        wall.setXEnd(points [2] + dx);
        wall.setYEnd(points [3] + dy);
      }
      for (Map.Entry<Wall, float []> entry : this.joinedEnds.entrySet()) {
        Wall wall = entry.getKey();
        float [] points = entry.getValue();
        // Only an end joined to a moved wall shifts; if only the wall at start is moved, the end
        // point stays put and the wall stretches.
        if (this.walls.containsKey(wall.getWallAtStart())) {
          wall.setXStart(points [0] + dx);
          wall.setYStart(points [1] + dy);
        }
        if (this.walls.containsKey(wall.getWallAtEnd())) {
          wall.setXEnd(points [2] + dx);
          wall.setYEnd(points [3] + dy);
        }
      }
      for (Map.Entry<DimensionLine, float []> entry : this.dimensionLines.entrySet()) {
        float [] points = entry.getValue();
        entry.getKey().setResolvedPlanPoints(points [0] + dx, points [1] + dy, points [2] + dx, points [3] + dy);
      }
      for (Map.Entry<HomeDoorOrWindow, float []> entry : this.openings.entrySet()) {
        entry.getKey().setX(entry.getValue() [0] + dx);
        entry.getKey().setY(entry.getValue() [1] + dy);
      }
      for (Map.Entry<ObserverCamera, float []> entry : this.cameras.entrySet()) {
        entry.getKey().setX(entry.getValue() [0] + dx);
        entry.getKey().setY(entry.getValue() [1] + dy);
      }
      // The removed wall parts a vao keeps move with its points, from the record it had at first
      for (Map.Entry<Polyline, String> entry : this.vaos.entrySet()) {
        // The property is put back to its captured value before translating, so that offsets from
        // earlier calls don't stack up.
        entry.getKey().setProperty(Vaos.PROPERTY, entry.getValue());
        entry.getKey().setProperty(Vaos.PROPERTY, Vaos.translate(entry.getKey(), dx, dy));
      }
    } finally {
      this.home.getAssociativeDimensionManager().endUpdate();
    }
  }

  /**
   * Puts the items back where they were captured.
   */
  void restore() {
    // moveBy(0, 0) puts the recorded points back and also sets dx and dy to zero;
    // locations.restore then runs on what was captured at construction.
    moveBy(0, 0);
    this.locations.restore();
  }

  /**
   * Ends the move, keeping the last offset for the undoable edit.
   */
  void end() {
  }

  /**
   * Returns the offset of the last moveBy call, which is zero after restore.
   */
  float getDx() {
    return this.dx;
  }

  float getDy() {
    return this.dy;
  }

  /**
   * Returns the edit undoing and redoing this move.
   */
  UndoableEdit createEdit(UserPreferences preferences, String presentationNameKey) {
    // The offset is copied here because undo calls restore, which sets the fields to zero, while
    // redo must still move by this edit's offset.
    final float dx = this.dx;
    final float dy = this.dy;
    return new LocalizedUndoableEdit(preferences, PlanController.class, presentationNameKey) {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          restore();
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          moveBy(dx, dy);
        }
      };
  }
}

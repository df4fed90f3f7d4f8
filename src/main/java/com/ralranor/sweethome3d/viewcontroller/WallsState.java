/*
 * Records each given wall's coordinates, thickness, joined walls, heights and arc extent, in
 * insertion order, so an edit can set them back. restore writes every value back inside one
 * associative dimension update. restoreHomeWalls first makes the home's walls exactly the recorded
 * ones, deleting the others and adding back missing ones, then restores them.
 */
package com.ralranor.sweethome3d.viewcontroller;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.Wall;

/**
 * The geometry and joins of some walls, to undo or redo their changes.
 */
final class WallsState {
  /**
   * Layout: [0] x start, y start, x end, y end and thickness; [1] wall at start; [2] wall at end;
   * [3] height; [4] height at end; [5] arc extent.
   */
  private final Map<Wall, Object []> walls = new LinkedHashMap<Wall, Object []>();

  WallsState(List<Wall> walls) {
    for (Wall wall : walls) {
      this.walls.put(wall, new Object [] {
          new float [] {wall.getXStart(), wall.getYStart(), wall.getXEnd(), wall.getYEnd(), wall.getThickness()},
          wall.getWallAtStart(), wall.getWallAtEnd(), wall.getHeight(), wall.getHeightAtEnd(),
          wall.getArcExtent()});
    }
  }

  /**
   * Makes the walls of the home the captured walls, in their captured state.
   */
  void restoreHomeWalls(Home home) {
    // Iterates over a copy because deleting a wall changes the home's list.
    for (Wall wall : new java.util.ArrayList<Wall>(home.getWalls())) {
      if (!this.walls.containsKey(wall)) {
        home.deleteWall(wall);
      }
    }
    for (Wall wall : this.walls.keySet()) {
      if (!home.getWalls().contains(wall)) {
        home.addWall(wall);
      }
    }
    // Joins are restored only once every recorded wall is back in the home.
    restore(home);
  }

  void restore(Home home) {
    home.getAssociativeDimensionManager().beginUpdate();
    try {
      for (Map.Entry<Wall, Object []> entry : this.walls.entrySet()) {
        Wall wall = entry.getKey();
        Object [] state = entry.getValue();
        float [] frame = (float [])state [0];
        wall.setXStart(frame [0]);
        wall.setYStart(frame [1]);
        wall.setXEnd(frame [2]);
        wall.setYEnd(frame [3]);
        wall.setThickness(frame [4]);
        wall.setWallAtStart((Wall)state [1]);
        wall.setWallAtEnd((Wall)state [2]);
        wall.setHeight((Float)state [3]);
        wall.setHeightAtEnd((Float)state [4]);
        wall.setArcExtent((Float)state [5]);
      }
    } finally {
      home.getAssociativeDimensionManager().endUpdate();
    }
  }
}

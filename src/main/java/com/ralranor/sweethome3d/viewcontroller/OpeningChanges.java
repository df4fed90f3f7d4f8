package com.ralranor.sweethome3d.viewcontroller;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.OpeningWallPlacement;

/**
 * The orientation cycle of doors and windows, and the undoable changes of their location in
 * their walls.
 */
final class OpeningChanges {
  private OpeningChanges() {
  }

  /**
   * Gives the opening its next orientation: its sashes swing to the other side of its wall, or
   * its hinges move to its other side. Returns <code>false</code> if it has no orientation.
   */
  static boolean cycleOrientation(HomeDoorOrWindow opening) {
    if (!OpeningWallPlacement.hasOrientation(opening)) {
      return false;
    } else if (OpeningWallPlacement.nextOrientationSwings(opening)) {
      OpeningWallPlacement.flipSwing(opening);
    } else {
      OpeningWallPlacement.flipHinge(opening);
    }
    return true;
  }

  /**
   * Returns the index of the hint telling what the next orientation of the opening changes,
   * 0 if it has no orientation.
   */
  static int getOrientationHint(HomeDoorOrWindow opening) {
    if (!OpeningWallPlacement.hasOrientation(opening)) {
      return 0;
    }
    return OpeningWallPlacement.nextOrientationSwings(opening) ? 1 : 2;
  }

  /**
   * Cycles the orientation of the selected doors and windows as one undoable edit.
   */
  static void cycleSelectedOpenings(PlanController controller) {
    Map<HomeDoorOrWindow, Location> oldLocations = new LinkedHashMap<HomeDoorOrWindow, Location>();
    for (HomePieceOfFurniture piece : Home.getFurnitureSubList(controller.getHome().getSelectedItems())) {
      if (piece instanceof HomeDoorOrWindow
          && OpeningWallPlacement.hasOrientation((HomeDoorOrWindow)piece)) {
        oldLocations.put((HomeDoorOrWindow)piece, new Location((HomeDoorOrWindow)piece));
      }
    }
    if (oldLocations.isEmpty()) {
      return;
    }
    controller.getHome().getAssociativeDimensionManager().beginUpdate();
    try {
      for (HomeDoorOrWindow opening : oldLocations.keySet()) {
        cycleOrientation(opening);
      }
    } finally {
      controller.getHome().getAssociativeDimensionManager().endUpdate();
    }
    postEdit(controller, oldLocations, "undoCycleOrientationName");
  }

  /**
   * Posts the change of the openings from their old locations to their current ones.
   */
  static void postEdit(PlanController controller, Map<HomeDoorOrWindow, Location> oldLocations,
                       String presentationNameKey) {
    final Home home = controller.getHome();
    final List<Location> undone = new ArrayList<Location>(oldLocations.values());
    final List<Location> redone = new ArrayList<Location>();
    for (HomeDoorOrWindow opening : oldLocations.keySet()) {
      redone.add(new Location(opening));
    }
    controller.getUndoableEditSupport().postEdit(new LocalizedUndoableEdit(controller.getUserPreferences(),
        PlanController.class, presentationNameKey) {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          restore(home, undone);
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          restore(home, redone);
        }
      });
  }

  private static void restore(Home home, List<Location> locations) {
    home.getAssociativeDimensionManager().beginUpdate();
    try {
      for (Location location : locations) {
        location.restore();
      }
    } finally {
      home.getAssociativeDimensionManager().endUpdate();
    }
  }

  /**
   * Where an opening is in its wall: its location, angle, depth, mirroring and binding.
   */
  static final class Location {
    private final HomeDoorOrWindow opening;
    private final float            x;
    private final float            y;
    private final float            angle;
    private final float            depth;
    private final float            depthInPlan;
    private final boolean          modelMirrored;
    private final boolean          boundToWall;

    Location(HomeDoorOrWindow opening) {
      this.opening = opening;
      this.x = opening.getX();
      this.y = opening.getY();
      this.angle = opening.getAngle();
      this.depth = opening.getDepth();
      this.depthInPlan = opening.getDepthInPlan();
      this.modelMirrored = opening.isModelMirrored();
      this.boundToWall = opening.isBoundToWall();
    }

    boolean isCurrent() {
      return this.x == this.opening.getX() && this.y == this.opening.getY()
          && this.angle == this.opening.getAngle() && this.depth == this.opening.getDepth()
          && this.modelMirrored == this.opening.isModelMirrored();
    }

    void restore() {
      this.opening.setDepth(this.depth);
      this.opening.setDepthInPlan(this.depthInPlan);
      this.opening.setModelMirrored(this.modelMirrored);
      this.opening.setAngle(this.angle);
      this.opening.setX(this.x);
      this.opening.setY(this.y);
      this.opening.setBoundToWall(this.boundToWall);
    }
  }
}

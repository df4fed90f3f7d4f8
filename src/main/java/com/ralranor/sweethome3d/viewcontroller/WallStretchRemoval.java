/*
 * Removes a stretch of walls on the selected level from two points, recomputing the network, route
 * and plan rather than reusing the tool's state. The removal is refused when the route, the typed
 * length or the plan is unusable, or when a door or window lies in the removed bands. Before any
 * change, it records the walls, the selection and the side coverage of rooms with walls along the
 * bands. After applying the plan, it compares coverage to store each room's removed sides and adds
 * a polyline describing the cut walls. The returned edit swaps whole wall sets, room property
 * values and that polyline.
 */
package com.ralranor.sweethome3d.viewcontroller;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.RoomOpenings;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;

/**
 * The removal of a stretch of walls between two points of the selected level, as the wall
 * removal tool finishes it: the walls along the route are cut or deleted, the rooms with walls
 * along the removed bands record their removed sides, and a vão polyline records the removal so
 * that deleting it puts the walls back.
 */
final class WallStretchRemoval {
  private WallStretchRemoval() {
  }

  /**
   * Removes the walls along the route from (xStart, yStart) to (xEnd, yEnd), cut at
   * <code>typedLength</code> if it isn't <code>null</code>, and returns the edit undoing and
   * redoing it, or <code>null</code> when nothing is removed or the removal would cut a door or
   * a window.
   */
  static UndoableEdit remove(final Home home, UserPreferences preferences, float xStart, float yStart,
                             float xEnd, float yEnd, Float typedLength, double margin) {
    final Level level = home.getSelectedLevel();
    WallRemoval.Network network = WallRemoval.build(home.getWalls(), level);
    // Both points are located with the given margin and a step of 0.
    WallRemoval.Locus from = WallRemoval.locate(network, xStart, yStart, margin, 0);
    WallRemoval.Locus to = WallRemoval.locate(network, xEnd, yEnd, margin, 0);
    List<WallRemoval.Step> steps = WallRemoval.route(network, from, to);
    if (steps == null) {
      return null;
    }
    if (typedLength != null) {
      // Rejects zero, negative and NaN lengths.
      if (!(typedLength > 0)) {
        return null;
      }
      // A typed length beyond the route is capped: typing 300 on a 250 route cuts at 250.
      steps = WallRemoval.cut(steps, Math.min(typedLength, WallRemoval.length(steps)));
    }
    WallRemoval.Plan plan = WallRemoval.plan(network, steps);
    List<float [][]> bands = WallRemoval.removedBands(plan);
    if (plan.isEmpty() || !WallRemoval.openingsHit(home.getFurniture(), level, bands).isEmpty()) {
      return null;
    }

    // Recorded before apply so that undo can bring back walls that are deleted or cut.
    final WallsState stateBefore = new WallsState(home.getWalls());
    final List<Selectable> oldSelection = new ArrayList<Selectable>(home.getSelectedItems());
    List<Room> rooms = new ArrayList<Room>();
    List<float []> rectangles = new ArrayList<float []>();
    List<AffineTransform> transforms = new ArrayList<AffineTransform>();
    List<List<List<double []>>> coverages = new ArrayList<List<List<double []>>>();
    for (Room room : WallRemoval.roomsAlong(home.getRooms(), level, bands)) {
      float [] rectangle = RoomOpenings.getFrameRectangle(room);
      // Only rooms with walls that have a frame rectangle get their removed sides recorded.
      if (RoomContents.isRoomWithWalls(room) && rectangle != null) {
        // Walls are compared with the sides in the frame of the room
        double angle = RoomOpenings.getFrameAngle(room);
        // No transform is kept for an unrotated room.
        AffineTransform toFrame = angle == 0 ? null : AffineTransform.getRotateInstance(-angle);
        rooms.add(room);
        rectangles.add(rectangle);
        transforms.add(toFrame);
        // Coverage of the four sides before removal, compared after apply.
        coverages.add(WallRemoval.sideCoverage(home.getWalls(), level, rectangle, toFrame));
      }
    }
    Map<Wall, Vaos.WallPart> parts = new LinkedHashMap<Wall, Vaos.WallPart>();
    for (Wall wall : plan.pieces.keySet()) {
      // Each wall is described before apply changes it.
      parts.put(wall, Vaos.describe(wall));
    }

    final Map<Room, String> oldRoomValues = new IdentityHashMap<Room, String>();
    final Map<Room, String> newRoomValues = new IdentityHashMap<Room, String>();
    final Polyline vao = new Polyline(Vaos.pathPoints(steps));
    home.getAssociativeDimensionManager().beginUpdate();
    try {
      // apply fills this with the pieces left of each planned wall.
      Map<Wall, List<Wall>> created = new IdentityHashMap<Wall, List<Wall>>();
      WallRemoval.apply(home, plan, created);
      for (int i = 0; i < rooms.size(); i++) {
        Room room = rooms.get(i);
        List<List<double []>> before = coverages.get(i);
        List<List<double []>> after = WallRemoval.sideCoverage(home.getWalls(), level, rectangles.get(i),
            transforms.get(i));
        List<List<double []>> removedRanges = new ArrayList<List<double []>>();
        boolean removed = false;
        // For each of the four sides, the removed ranges are the coverage before minus the
        // coverage after.
        for (int side = 0; side < 4; side++) {
          removedRanges.add(WallRemoval.subtract(before.get(side), after.get(side)));
          removed |= !removedRanges.get(side).isEmpty();
        }
        if (removed) {
          // The previous value, possibly null, is kept for undo.
          oldRoomValues.put(room, room.getProperty(WallRemoval.ROOM_PROPERTY));
          room.setProperty(WallRemoval.ROOM_PROPERTY, WallRemoval.writeRemovedSides(room, rectangles.get(i), removedRanges));
          newRoomValues.put(room, room.getProperty(WallRemoval.ROOM_PROPERTY));
        }
      }
      for (Map.Entry<Wall, Vaos.WallPart> entry : parts.entrySet()) {
        Vaos.WallPart part = entry.getValue();
        List<Wall> pieces = created.get(entry.getKey());
        part.pieces.addAll(plan.pieces.get(entry.getKey()));
        for (Wall piece : pieces) {
          part.pieceIds.add(piece.getId());
        }
        // Vaos.remember is called for a wall that left no pieces.
        if (pieces.isEmpty()) {
          Vaos.remember(entry.getKey());
        }
      }
      vao.setColor(Vaos.COLOR);
      vao.setThickness(Vaos.THICKNESS);
      // The polyline stores the description of every cut wall, so deleting it can put them back.
      vao.setProperty(Vaos.PROPERTY, Vaos.write(new ArrayList<Vaos.WallPart>(parts.values())));
      vao.setLevel(level);
      home.addPolyline(vao);
    } finally {
      home.getAssociativeDimensionManager().endUpdate();
    }
    home.setSelectedItems(Collections.singletonList(vao));

    // Recorded after apply so redo can restore the exact result, pieces included.
    final WallsState stateAfter = new WallsState(home.getWalls());
    return new LocalizedUndoableEdit(preferences, PlanController.class, "undoRemoveWallsName") {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          home.getAssociativeDimensionManager().beginUpdate();
          try {
            // The polyline goes before the walls are restored, the reverse of redo.
            home.deletePolyline(vao);
            stateBefore.restoreHomeWalls(home);
            setRoomValues(oldRoomValues);
          } finally {
            home.getAssociativeDimensionManager().endUpdate();
          }
          home.setSelectedItems(oldSelection);
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          home.getAssociativeDimensionManager().beginUpdate();
          try {
            stateAfter.restoreHomeWalls(home);
            setRoomValues(newRoomValues);
            home.addPolyline(vao);
          } finally {
            home.getAssociativeDimensionManager().endUpdate();
          }
          home.setSelectedItems(Collections.singletonList(vao));
        }
      };
  }

  /**
   * Writes each recorded value back, null included, to the room property.
   */
  private static void setRoomValues(Map<Room, String> values) {
    for (Map.Entry<Room, String> entry : values.entrySet()) {
      entry.getKey().setProperty(WallRemoval.ROOM_PROPERTY, entry.getValue());
    }
  }
}

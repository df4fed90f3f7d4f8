/*
 * Puts walls back where the vão polylines recorded removed stretches, and does all of it in the
 * constructor. For each polyline, it takes each recorded wall part and finds the stretches of that
 * part that no wall on the level now covers. Each such stretch becomes a wall, which is merged
 * into same-look neighbours at both ends. The rooms along the restored walls then have their
 * removed-side property narrowed. Wall snapshots taken before and after the whole run, plus the
 * old and new property strings of each changed room, let undo and redo swap the two states.
 */
package com.ralranor.sweethome3d.viewcontroller;

import java.awt.geom.AffineTransform;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.RoomOpenings;
import com.ralranor.sweethome3d.model.Wall;

/**
 * Puts back the walls a wall removal took away, when the vão polylines recording it are
 * deleted: each removed stretch not covered by a wall again becomes a wall with its former look,
 * merged with the pieces of the same wall that are still there.
 */
final class VaoRestoration {
  private final Home       home;
  private final WallsState stateBefore;
  private final WallsState stateAfter;
  /**
   * Old and new removed-side property for each changed room, at index 0 and 1; rooms are keyed by
   * identity.
   */
  private final Map<Room, String []> removedSides = new IdentityHashMap<Room, String []>();

  /**
   * Restores the walls of the given deleted vãos.
   */
  VaoRestoration(Home home, List<Polyline> vaos) {
    this.home = home;
    // Taken before any wall is added, merged or deleted, because undo restores exactly this list.
    this.stateBefore = new WallsState(home.getWalls());
    for (Polyline vao : vaos) {
      // Footprints of the walls restored for this polyline only, used to find the rooms along
      // them.
      List<float [][]> bands = new ArrayList<float [][]>();
      for (Vaos.WallPart part : Vaos.read(vao)) {
        restore(part, vao.getLevel(), bands);
      }
      // Runs once per polyline, after all its parts, so rooms see every wall restored for it.
      closeRemovedSides(vao.getLevel(), bands);
    }
    // Taken after every polyline is handled, so redo restores the final walls in one step.
    this.stateAfter = new WallsState(home.getWalls());
  }

  private void restore(Vaos.WallPart part, Level level, List<float [][]> bands) {
    double length = part.length();
    // Along-axis ranges of the part already occupied by walls on the level; walls for which
    // alongAxis returns null are skipped.
    List<double []> covered = new ArrayList<double []>();
    for (Wall wall : this.home.getWalls()) {
      if (Vaos.isAtLevel(wall, level)) {
        double [] along = Vaos.alongAxis(part, wall);
        if (along != null) {
          covered.add(along);
        }
      }
    }
    // Each range Vaos.subtract leaves from [0, length] after the covered ranges becomes one wall.
    for (double [] gap : Vaos.subtract(new double [] {0, length}, covered)) {
      double [] start = part.point(gap [0]);
      double [] end = part.point(gap [1]);
      Wall remembered = Vaos.remembered(part.id);
      Wall wall;
      // The remembered wall object is reused only when the gap spans the whole part within
      // Vaos.SAME and that wall is no longer in the home; its joins are cleared because the merges
      // below rebuild them.
      if (gap [0] <= Vaos.SAME && gap [1] >= length - Vaos.SAME
          && remembered != null && !this.home.getWalls().contains(remembered)) {
        // The whole wall was removed: it comes back as it was
        wall = remembered;
        wall.setXStart((float)start [0]);
        wall.setYStart((float)start [1]);
        wall.setXEnd((float)end [0]);
        wall.setYEnd((float)end [1]);
        wall.setWallAtStart(null);
        wall.setWallAtEnd(null);
      } else {
        wall = new Wall((float)start [0], (float)start [1], (float)end [0], (float)end [1],
            part.thickness, 0);
        Vaos.applyLook(part.look, wall);
      }
      // Thickness and heights come from the part even for a remembered wall; the end height is set
      // only when the part records one, evaluated at the gap's end.
      wall.setThickness(part.thickness);
      wall.setHeight(part.heightAt(gap [0]));
      wall.setHeightAtEnd(part.heightAtEnd != null ? part.heightAt(gap [1]) : null);
      // The band is taken before merging, so it covers only the restored stretch and not the
      // neighbours it joins.
      bands.add(WallRemoval.band(wall, 0, wall.getLength()));
      // The wall must be in the home before the merges, which scan the home's walls.
      this.home.addWall(wall);
      wall.setLevel(level);
      // mergeWithLeft may delete the new wall and return the wall that absorbed it, so
      // mergeWithRight extends the wall actually kept.
      wall = mergeWithLeft(wall, level);
      mergeWithRight(wall, level);
    }
  }

  /**
   * Merges the wall into a wall of the same look ending at its start, and returns the wall kept.
   */
  private Wall mergeWithLeft(Wall wall, Level level) {
    // Iterates over a copy because deleteWall changes the home's list; the first mergeable wall
    // ends the search, while walls whose free end lies within Vaos.SAME of the start only get
    // joined.
    for (Wall left : new ArrayList<Wall>(this.home.getWalls())) {
      if (left != wall && Vaos.isAtLevel(left, level) && Vaos.canMerge(left, wall)) {
        left.setXEnd(wall.getXEnd());
        left.setYEnd(wall.getYEnd());
        if (left.getHeightAtEnd() != null) {
          // A sloping left wall takes the new wall's end height, or its height when the new wall
          // has none.
          left.setHeightAtEnd(wall.getHeightAtEnd() != null ? wall.getHeightAtEnd() : wall.getHeight());
        }
        // Called from restore before mergeWithRight, so the absorbed wall has no end join yet and
        // nothing is lost by dropping it.
        left.setWallAtEnd(null);
        this.home.deleteWall(wall);
        return left;
      } else if (left != wall && Vaos.isAtLevel(left, level) && left.getWallAtEnd() == null
          && Math.hypot(left.getXEnd() - wall.getXStart(), left.getYEnd() - wall.getYStart()) <= Vaos.SAME) {
        left.setWallAtEnd(wall);
        wall.setWallAtStart(left);
      }
    }
    return wall;
  }

  /**
   * Merges into the wall a wall of the same look starting at its end.
   */
  private void mergeWithRight(Wall wall, Level level) {
    for (Wall right : new ArrayList<Wall>(this.home.getWalls())) {
      if (right != wall && Vaos.isAtLevel(right, level) && Vaos.canMerge(wall, right)) {
        // Read before right's joins are cleared, so the wall beyond right can be rejoined to the
        // kept wall.
        Wall joined = right.getWallAtEnd();
        wall.setXEnd(right.getXEnd());
        wall.setYEnd(right.getYEnd());
        // The merged wall keeps a sloping end if either wall had one, using right's end height or
        // else its height.
        if (wall.getHeightAtEnd() != null || right.getHeightAtEnd() != null) {
          wall.setHeightAtEnd(right.getHeightAtEnd() != null ? right.getHeightAtEnd() : right.getHeight());
        }
        right.setWallAtStart(null);
        right.setWallAtEnd(null);
        this.home.deleteWall(right);
        wall.setWallAtEnd(joined);
        if (joined != null) {
          // Whichever end of the joined wall pointed at the deleted wall now points at the kept
          // one.
          if (joined.getWallAtStart() == right) {
            joined.setWallAtStart(wall);
          }
          if (joined.getWallAtEnd() == right) {
            joined.setWallAtEnd(wall);
          }
        }
        return;
      } else if (right != wall && Vaos.isAtLevel(right, level) && right.getWallAtStart() == null
          && Math.hypot(right.getXStart() - wall.getXEnd(), right.getYStart() - wall.getYEnd()) <= Vaos.SAME) {
        right.setWallAtStart(wall);
        wall.setWallAtEnd(right);
      }
    }
  }

  /**
   * Takes the restored stretches out of the removed sides of the rooms with walls along them,
   * so that their derived walls aren't removed again.
   */
  private void closeRemovedSides(Level level, List<float [][]> bands) {
    for (Room room : WallRemoval.roomsAlong(this.home.getRooms(), level, bands)) {
      float [] rectangle = RoomOpenings.getFrameRectangle(room);
      // Only rooms with walls, a frame rectangle and readable removed sides are changed.
      List<List<float []>> removed = RoomContents.isRoomWithWalls(room) && rectangle != null
          ? WallRemoval.readRemovedSides(room, rectangle)
          : null;
      if (removed == null) {
        continue;
      }
      double angle = RoomOpenings.getFrameAngle(room);
      // Coverage is measured in the frame's own axes, rotating by minus the frame angle when it
      // isn't zero.
      List<List<double []>> coverage = WallRemoval.sideCoverage(this.home.getWalls(), level, rectangle,
          angle == 0 ? null : AffineTransform.getRotateInstance(-angle));
      List<List<double []>> open = new ArrayList<List<double []>>();
      // For each of the four sides, the ranges still open are the removed ranges minus those now
      // covered by walls.
      for (int side = 0; side < 4; side++) {
        List<double []> ranges = new ArrayList<double []>();
        for (float [] range : removed.get(side)) {
          ranges.add(new double [] {range [0], range [1]});
        }
        open.add(WallRemoval.subtract(ranges, coverage.get(side)));
      }
      // The property is written, and recorded for undo and redo, only when its text actually
      // changes.
      String [] values = {room.getProperty(WallRemoval.ROOM_PROPERTY), WallRemoval.formatRemovedSides(rectangle, open)};
      if (!values [0].equals(values [1])) {
        this.removedSides.put(room, values);
        room.setProperty(WallRemoval.ROOM_PROPERTY, values [1]);
      }
    }
  }

  void undo() {
    // Walls first, then the old property values at index 0.
    this.stateBefore.restoreHomeWalls(this.home);
    setRemovedSides(0);
  }

  void redo() {
    this.stateAfter.restoreHomeWalls(this.home);
    setRemovedSides(1);
  }

  /**
   * Index 0 holds the value before the restoration and index 1 the value after it.
   */
  private void setRemovedSides(int index) {
    for (Map.Entry<Room, String []> entry : this.removedSides.entrySet()) {
      entry.getKey().setProperty(WallRemoval.ROOM_PROPERTY, entry.getValue() [index]);
    }
  }
}

/*
 * Records where each deleted item sat in the home so that the deletion can be undone. The
 * constructor must run before apply, because it reads each item's index in the home's current
 * lists, and after deletion those lookups would return -1. It also gathers every deleted wall,
 * plus every remaining wall joined at its start or end to a deleted item, into a WallsState. That
 * state is built before apply clears those joins, and undo passes it to restore once every wall is
 * back.
 */
package com.ralranor.sweethome3d.viewcontroller;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Label;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.Wall;

/**
 * The deletion of items from a home, with what is needed to put them back where they were:
 * their indexes, and the joins between the deleted walls and the others.
 */
final class ItemsDeletion {
  private final Home               home;
  private final List<Selectable>   items;
  /**
   * A LinkedHashMap keeps the items in the order they were given, so items with equal indexes in
   * different lists keep that order after the stable sort in undo.
   */
  private final Map<Selectable, Integer> indexes = new LinkedHashMap<Selectable, Integer>();
  private final WallsState         joins;

  ItemsDeletion(Home home, List<? extends Selectable> items) {
    this.home = home;
    this.items = new ArrayList<Selectable>(items);
    List<Wall> joinedWalls = new ArrayList<Wall>();
    for (Selectable item : this.items) {
      this.indexes.put(item, indexOf(home, item));
      if (item instanceof Wall) {
        joinedWalls.add((Wall)item);
      }
    }
    for (Wall wall : home.getWalls()) {
      if (!joinedWalls.contains(wall)
          && (this.items.contains(wall.getWallAtStart()) || this.items.contains(wall.getWallAtEnd()))) {
        joinedWalls.add(wall);
      }
    }
    this.joins = new WallsState(joinedWalls);
  }

  /**
   * Returns the index of the item in the list of its kind in the home, or -1 if it isn't there.
   */
  static int indexOf(Home home, Selectable item) {
    // Any item that is not a wall, room, piece, polyline or dimension line is looked up among the
    // labels.
    if (item instanceof Wall) {
      return home.getWalls().indexOf(item);
    } else if (item instanceof Room) {
      return home.getRooms().indexOf(item);
    } else if (item instanceof HomePieceOfFurniture) {
      return home.getFurniture().indexOf(item);
    } else if (item instanceof Polyline) {
      return home.getPolylines().indexOf(item);
    } else if (item instanceof DimensionLine) {
      return home.getDimensionLines().indexOf(item);
    } else {
      return home.getLabels().indexOf(item);
    }
  }

  /**
   * Deletes the items, detaching the walls that were joined to deleted walls.
   */
  void apply() {
    // The loop runs over all walls, including the deleted ones, so a join from one deleted wall to
    // another is cleared too.
    for (Wall wall : this.home.getWalls()) {
      if (this.items.contains(wall.getWallAtStart())) {
        wall.setWallAtStart(null);
      }
      if (this.items.contains(wall.getWallAtEnd())) {
        wall.setWallAtEnd(null);
      }
    }
    for (Selectable item : this.items) {
      if (item instanceof Wall) {
        this.home.deleteWall((Wall)item);
      } else if (item instanceof Room) {
        this.home.deleteRoom((Room)item);
      } else if (item instanceof HomePieceOfFurniture) {
        this.home.deletePieceOfFurniture((HomePieceOfFurniture)item);
      } else if (item instanceof Polyline) {
        this.home.deletePolyline((Polyline)item);
      } else if (item instanceof DimensionLine) {
        this.home.deleteDimensionLine((DimensionLine)item);
      } else if (item instanceof Label) {
        this.home.deleteLabel((Label)item);
      }
    }
  }

  /**
   * Puts the items back at their indexes, with their joins.
   */
  void undo() {
    // Ascending indexes put each item back at its place
    List<Map.Entry<Selectable, Integer>> entries = new ArrayList<Map.Entry<Selectable, Integer>>(this.indexes.entrySet());
    // Example: pieces deleted from indexes 1 and 3 of [a, b, c, d] leave [a, c]; inserting b at 1
    // gives [a, b, c], and then d at 3 gives [a, b, c, d].
    entries.sort((e1, e2) -> e1.getValue() - e2.getValue());
    for (Map.Entry<Selectable, Integer> entry : entries) {
      Selectable item = entry.getKey();
      // Walls are appended with no index, and all of them come back before the other items.
      if (item instanceof Wall) {
        this.home.addWall((Wall)item);
      }
    }
    for (Map.Entry<Selectable, Integer> entry : entries) {
      Selectable item = entry.getKey();
      int index = entry.getValue();
      if (item instanceof Room) {
        // Math.min keeps an index that is past the current end of the list a valid insertion
        // point.
        this.home.addRoom((Room)item, Math.min(index, this.home.getRooms().size()));
      } else if (item instanceof HomePieceOfFurniture) {
        this.home.addPieceOfFurniture((HomePieceOfFurniture)item, Math.min(index, this.home.getFurniture().size()));
      } else if (item instanceof Polyline) {
        // Polylines, dimension lines and labels are appended at the end of their list, not at
        // their recorded index.
        this.home.addPolyline((Polyline)item);
      } else if (item instanceof DimensionLine) {
        this.home.addDimensionLine((DimensionLine)item);
      } else if (item instanceof Label) {
        this.home.addLabel((Label)item);
      }
    }
    // This runs last, once every deleted wall is back in the home.
    this.joins.restore(this.home);
  }
}

/*
 * Stores a movement lock as a string property on home objects and decides whether a selectable
 * item may move, reporting the first rule that blocks it. An item is blocked by its own lock, by a
 * locked enclosing furniture group, by a locked piece inside a group, by a locked wall joined at
 * either end, or by a locked door or window hosted on the wall or on a wall joined to it. Snapshot
 * records the positions and levels of every locked object in a home, so that after an edit
 * getMovedObjects can list the objects that are still locked but whose coordinates or level
 * changed. unlockCopies clears the property on given items and on all pieces inside groups among
 * them.
 */
package com.ralranor.sweethome3d.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reversible movement lock for arbitrary plan objects.
 */
public final class MovementLock {
  public static final String PROPERTY = "zavia.movementLocked";
  /**
   * Largest per-coordinate difference still treated as unchanged in samePosition, so float
   * rounding during an edit is not reported as a move.
   */
  private static final float TOLERANCE = 0.001f;

  private MovementLock() {}

  /**
   * Only objects that are both HomeObject and Selectable can hold the lock, and cameras are
   * excluded even though they meet both tests.
   */
  public static boolean isLockable(Object item) {
    return item instanceof HomeObject && item instanceof Selectable && !(item instanceof Camera);
  }

  public static boolean isLocked(Object item) {
    // Any value other than the exact string "true" counts as unlocked, as does null or any object
    // that is not a HomeObject.
    return item instanceof HomeObject && "true".equals(((HomeObject)item).getProperty(PROPERTY));
  }

  public static void setLocked(HomeObject item, boolean locked) {
    // Writes only on a real change, so a redundant call leaves the object untouched; unlocking
    // removes the property by passing null instead of storing "false".
    if (isLocked(item) != locked) item.setProperty(PROPERTY, locked ? "true" : null);
  }

  public static boolean isMovementBlocked(Home home, Selectable item) {
    return getBlockingReason(home, item) != null;
  }

  public static boolean isAnyMovementBlocked(Home home, Collection<? extends Selectable> items) {
    for (Selectable item : items) {
      if (isMovementBlocked(home, item)) return true;
    }
    return false;
  }

  /**
   * Checks run in a fixed order and the first match wins, so a locked piece inside a locked group
   * reports LOCKED. Returns null when nothing blocks. With a null home, only the item's own lock,
   * locked pieces inside a group and locked joined walls are checked.
   */
  public static Reason getBlockingReason(Home home, Selectable item) {
    if (isLocked(item)) return Reason.LOCKED;
    if (item instanceof HomePieceOfFurniture) {
      if (home != null) {
        for (HomeFurnitureGroup group : getAncestors(home, (HomePieceOfFurniture)item)) {
          if (isLocked(group)) return Reason.GROUP_LOCKED;
        }
      }
      if (item instanceof HomeFurnitureGroup) {
        for (HomePieceOfFurniture piece : ((HomeFurnitureGroup)item).getAllFurniture()) {
          if (isLocked(piece)) return Reason.PIECE_LOCKED;
        }
      }
    } else if (item instanceof Wall) {
      Wall wall = (Wall)item;
      // isLocked returns false for null, so a wall without a join at one end is handled without a
      // separate null test.
      if (isLocked(wall.getWallAtStart()) || isLocked(wall.getWallAtEnd())) {
        return Reason.JOINED_WALL_LOCKED;
      }
      if (home != null) {
        // Holds the wall and its joined walls; a locked opening hosted on any of them blocks the
        // move.
        Set<Wall> wallAndJoined = new LinkedHashSet<Wall>();
        wallAndJoined.add(wall);
        if (wall.getWallAtStart() != null) wallAndJoined.add(wall.getWallAtStart());
        if (wall.getWallAtEnd() != null) wallAndJoined.add(wall.getWallAtEnd());
        for (HomeDoorOrWindow locked : getLockedOpenings(home)) {
          // A null host means the opening sits on none of the walls, so it blocks nothing.
          Wall host = OpeningWallPlacement.findHost(
              OpeningWallPlacement.Scene.of(home, locked), locked);
          if (host != null && wallAndJoined.contains(host)) return Reason.OPENING_LOCKED;
        }
      }
    }
    return null;
  }

  /**
   * Returns the groups enclosing the item from the top level down, or an empty list when the item
   * is top-level or not found. Example: piece P in group B in top-level group A gives [A, B].
   */
  public static List<HomeFurnitureGroup> getAncestors(Home home, HomePieceOfFurniture item) {
    List<HomeFurnitureGroup> path = new ArrayList<HomeFurnitureGroup>();
    return findPath(home.getFurniture(), item, path) ? path : Collections.<HomeFurnitureGroup>emptyList();
  }

  /**
   * path works as a stack: each group is pushed before its contents are searched and popped when
   * the item is not inside it, so on success it holds exactly the chain of enclosing groups. Items
   * are matched by reference.
   */
  private static boolean findPath(List<HomePieceOfFurniture> furniture,
      HomePieceOfFurniture item, List<HomeFurnitureGroup> path) {
    for (HomePieceOfFurniture current : furniture) {
      if (current == item) return true;
      if (current instanceof HomeFurnitureGroup) {
        path.add((HomeFurnitureGroup)current);
        if (findPath(((HomeFurnitureGroup)current).getFurniture(), item, path)) return true;
        path.remove(path.size() - 1);
      }
    }
    return false;
  }

  private static List<HomeDoorOrWindow> getLockedOpenings(Home home) {
    List<HomeDoorOrWindow> lockedOpenings = new ArrayList<HomeDoorOrWindow>();
    // An opening counts as locked when it is locked itself or when any group enclosing it is
    // locked.
    for (HomePieceOfFurniture piece : getAllFurniture(home)) {
      if (piece instanceof HomeDoorOrWindow
          && (isLocked(piece) || isAncestorLocked(home, piece))) {
        lockedOpenings.add((HomeDoorOrWindow)piece);
      }
    }
    return lockedOpenings;
  }

  private static boolean isAncestorLocked(Home home, HomePieceOfFurniture item) {
    for (HomeFurnitureGroup group : getAncestors(home, item)) {
      if (isLocked(group)) return true;
    }
    return false;
  }

  /**
   * Lists each top-level piece followed by the pieces its group returns from getAllFurniture.
   */
  private static List<HomePieceOfFurniture> getAllFurniture(Home home) {
    List<HomePieceOfFurniture> result = new ArrayList<HomePieceOfFurniture>();
    for (HomePieceOfFurniture piece : home.getFurniture()) {
      result.add(piece);
      if (piece instanceof HomeFurnitureGroup) {
        result.addAll(((HomeFurnitureGroup)piece).getAllFurniture());
      }
    }
    return result;
  }

  /**
   * Cameras and levels are never collected, since only the categories added below are scanned.
   */
  public static List<HomeObject> getLockedObjects(Home home) {
    List<HomeObject> result = new ArrayList<HomeObject>();
    List<HomeObject> objects = new ArrayList<HomeObject>(getAllFurniture(home));
    objects.addAll(home.getWalls());
    objects.addAll(home.getRooms());
    objects.addAll(home.getPolylines());
    objects.addAll(home.getDimensionLines());
    objects.addAll(home.getLabels());
    if (home.getCompass() != null) objects.add(home.getCompass());
    for (HomeObject object : objects) {
      if (isLocked(object)) result.add(object);
    }
    return result;
  }

  /**
   * Ancestor groups are not consulted; only each item and the pieces inside it are unlocked.
   */
  public static void unlockCopies(Collection<? extends Selectable> items) {
    for (Selectable item : items) {
      if (item instanceof HomeObject) setLocked((HomeObject)item, false);
      if (item instanceof HomeFurnitureGroup) {
        for (HomePieceOfFurniture piece : ((HomeFurnitureGroup)item).getAllFurniture()) {
          setLocked(piece, false);
        }
      }
    }
  }

  /**
   * Only objects locked at capture time are recorded; the identity maps keep distinct objects
   * apart even when they compare equal.
   */
  public static Snapshot capture(Home home) {
    Snapshot snapshot = new Snapshot();
    for (HomeObject object : getLockedObjects(home)) {
      snapshot.positions.put(object, getPosition(object));
      snapshot.levels.put(object, getLevel(object));
    }
    return snapshot;
  }

  private static Level getLevel(HomeObject object) {
    return object instanceof Elevatable ? ((Elevatable)object).getLevel() : null;
  }

  /**
   * Arrays of different length count as a move, for example a room that gained a point. Each
   * coordinate may drift by up to TOLERANCE: 100.0005 against 100.0 counts as unchanged.
   */
  private static boolean samePosition(float[] before, float[] after) {
    if (before.length != after.length) return false;
    for (int i = 0; i < before.length; i++) {
      if (Math.abs(before[i] - after[i]) > TOLERANCE
          && !(Float.isNaN(before[i]) && Float.isNaN(after[i]))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Each type has its own layout: furniture and labels give [x, y, elevation], walls [xStart,
   * yStart, xEnd, yEnd], rooms their flattened points, polylines their points plus elevation.
   * Other types give an empty array, so only a level change can mark them moved.
   */
  static float[] getPosition(HomeObject object) {
    if (object instanceof HomePieceOfFurniture) {
      HomePieceOfFurniture item = (HomePieceOfFurniture)object;
      return new float[] {item.getX(), item.getY(), item.getElevation()};
    } else if (object instanceof Wall) {
      Wall wall = (Wall)object;
      return new float[] {wall.getXStart(), wall.getYStart(), wall.getXEnd(), wall.getYEnd()};
    } else if (object instanceof Room) {
      return flatten(((Room)object).getPoints());
    } else if (object instanceof Polyline) {
      Polyline polyline = (Polyline)object;
      float[] data = flatten(polyline.getPoints());
      float[] result = Arrays.copyOf(data, data.length + 1);
      result[data.length] = polyline.getElevation();
      return result;
    } else if (object instanceof DimensionLine) {
      DimensionLine line = (DimensionLine)object;
      // Associated ends follow other objects, so only free ends are compared
      boolean startFree = line.getProperty("local.associativeDimension.start") == null;
      boolean endFree = line.getProperty("local.associativeDimension.end") == null;
      return new float[] {
          startFree ? line.getXStart() : Float.NaN, startFree ? line.getYStart() : Float.NaN,
          endFree ? line.getXEnd() : Float.NaN, endFree ? line.getYEnd() : Float.NaN,
          line.getOffset()};
    } else if (object instanceof Label) {
      Label label = (Label)object;
      return new float[] {label.getX(), label.getY(), label.getElevation()};
    } else if (object instanceof Compass) {
      Compass compass = (Compass)object;
      return new float[] {compass.getX(), compass.getY()};
    }
    return new float[0];
  }

  /**
   * Example: [[1, 2], [3, 4]] becomes [1, 2, 3, 4]; only the first two coordinates of each point
   * are read.
   */
  private static float[] flatten(float[][] points) {
    float[] result = new float[points.length * 2];
    for (int i = 0; i < points.length; i++) {
      result[2 * i] = points[i][0];
      result[2 * i + 1] = points[i][1];
    }
    return result;
  }

  /**
   * Furniture can only yield the first three values and walls LOCKED or the last two, matching the
   * order of checks in getBlockingReason.
   */
  public enum Reason {
    LOCKED, GROUP_LOCKED, PIECE_LOCKED, JOINED_WALL_LOCKED, OPENING_LOCKED
  }

  public static final class Snapshot {
    private final Map<HomeObject, float[]> positions = new IdentityHashMap<HomeObject, float[]>();
    private final Map<HomeObject, Level> levels = new IdentityHashMap<HomeObject, Level>();

    private Snapshot() {}

    /**
     * An object unlocked since capture is skipped. Levels are compared by reference, and a level
     * change or any coordinate outside TOLERANCE reports the object.
     */
    public List<HomeObject> getMovedObjects() {
      List<HomeObject> result = new ArrayList<HomeObject>();
      for (Map.Entry<HomeObject, float[]> entry : positions.entrySet()) {
        HomeObject object = entry.getKey();
        if (isLocked(object)
            && (levels.get(object) != getLevel(object)
                || !samePosition(entry.getValue(), getPosition(object)))) {
          result.add(object);
        }
      }
      return result;
    }

    /**
     * True when no object was locked at capture time.
     */
    public boolean isEmpty() {
      return this.positions.isEmpty();
    }
  }
}

package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.CollectionEvent;
import com.ralranor.sweethome3d.model.CollectionListener;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.Wall;

import java.awt.EventQueue;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The contents of a room: the furniture sitting inside a room contour. The
 * containment relationship is stored on each piece as the {@value
 * #PROPERTY} property holding the id of its room.
 *
 * <p>Evaluation is geometry against the room contour at the furniture's
 * level: centre point for ordinary furniture, side attachment for
 * doors/windows, because an opening sits on its wall and lies on or outside
 * the contour.
 *
 * <p>Only rooms with walls (rooms carrying the {@code zavia.roomWithWalls}
 * property) participate.
 */
final class RoomContents {
  /** Piece property holding the id of its room. */
  static final String PROPERTY = "zavia.room";

  /**
   * Minimum distance, in cm, between a door/window and a side of the room's
   * bounding box within which it is considered belonging to the room.
   */
  private static final float OPENING_REACH = 40f;

  private RoomContents() {
  }

  /** Per-home suspension state:
   *  {@code [0] = depth, [1] = runnable flushing pending changes on resume}. */
  private static final Map<Home, Object[]> SUSPENSIONS = new WeakHashMap<Home, Object[]>();

  /** Nested suspension of containment updates. Changes received meanwhile
   *  are processed when the outermost suspension ends. */
  static void suspend(Home home) {
    Object[] state = SUSPENSIONS.get(home);
    if (state != null) {
      // Only installed homes have a state. Each suspend must be matched by one resume.
      state[0] = (Integer)state[0] + 1;
    }
  }

  static void resume(Home home) {
    Object[] state = SUSPENSIONS.get(home);
    // Extra resume calls at depth 0 are ignored, so the depth never goes negative.
    if (state != null && (Integer)state[0] > 0) {
      state[0] = (Integer)state[0] - 1;
      // Only the outermost resume runs the pending pass.
      if ((Integer)state[0] == 0) {
        ((Runnable)state[1]).run();
      }
    }
  }

  private static boolean isSuspended(Home home) {
    Object[] state = SUSPENSIONS.get(home);
    return state != null && (Integer)state[0] > 0;
  }

  /** Whether the room is a room with walls with at least three points. */
  static boolean isRoomWithWalls(Room room) {
    // Fewer than three points cannot form a contour, and it keeps getBounds from returning an
    // inverted box.
    return room != null && room.getProperty("zavia.roomWithWalls") != null
        && room.getPointCount() > 2;
  }

  /** The room an id addresses, level-blind. */
  static Room getRoom(Home home, String id) {
    if (id == null) {
      return null;
    }
    for (Room room : home.getRooms()) {
      if (id.equals(room.getId())) {
        return room;
      }
    }
    return null;
  }

  /**
   * The room a piece declares ownership of: the stamped room, provided it is
   * a room with walls that is still a valid owner of the piece. Null otherwise.
   */
  static Room getOwner(Home home, HomePieceOfFurniture piece) {
    Room room = getRoom(home, piece.getProperty(PROPERTY));
    return isRoomWithWalls(room) && isValidOwner(room, piece) ? room : null;
  }

  /** Rooms and furniture live on the same level. */
  private static boolean sameLevel(Room room, HomePieceOfFurniture piece) {
    return room.getLevel() == piece.getLevel();
  }

  /** The contour's bounding box: {@code {minX, minY, maxX, maxY}}. */
  private static float[] getBounds(Room room) {
    float[] bounds = new float[] {
        Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
    for (float[] point : room.getPoints()) {
      bounds[0] = Math.min(bounds[0], point[0]);
      bounds[1] = Math.min(bounds[1], point[1]);
      bounds[2] = Math.max(bounds[2], point[0]);
      bounds[3] = Math.max(bounds[3], point[1]);
    }
    return bounds;
  }

  /**
   * Whether a door or window lies along a side of the room's bounding box:
   * within the span of that side, at most the reach away from it and no more
   * than 1 cm inside the box.
   */
  static boolean isOnSide(Room room, HomePieceOfFurniture piece) {
    // Doors and windows on another level never attach, whatever their position.
    if (!sameLevel(room, piece)) {
      return false;
    }
    float[] bounds = getBounds(room);
    // Deep openings reach further: a depth of 60 gives a reach of 60, while anything up to 40 deep
    // keeps the 40 cm reach.
    float reach = Math.max(OPENING_REACH, piece.getDepth());
    float x = piece.getX();
    float y = piece.getY();
    // With bounds {0, 0, 400, 300} and reach 40, a window at (200, -10) is on the top side, one at
    // (200, 5) is more than 1 cm inside and fails, and x = 0 or 400 fails because the span test is
    // strict, so corners never match.
    boolean onHorizontalSide =
        x > bounds[0] && x < bounds [2]
          && ((Math.abs(y - bounds [1]) <= reach && y <= bounds [1] + 1)
              || (Math.abs(y - bounds [3]) <= reach && y >= bounds [3] - 1));
    boolean onVerticalSide =
        y > bounds[1] && y < bounds [3]
          && ((Math.abs(x - bounds [0]) <= reach && x <= bounds [0] + 1)
              || (Math.abs(x - bounds [2]) <= reach && x >= bounds [2] - 1));
    return onHorizontalSide || onVerticalSide;
  }

  /** Whether the room may own the piece: same level, and on its side for
   *  doors/windows or containing its centre for other furniture. */
  private static boolean isValidOwner(Room room, HomePieceOfFurniture piece) {
    if (!sameLevel(room, piece)) {
      return false;
    }
    if (piece instanceof HomeDoorOrWindow) {
      return isOnSide(room, piece);
    }
    return room.containsPoint(piece.getX(), piece.getY(), 0);
  }

  /**
   * The room a piece belongs to. A stamp that still designates a valid owner wins.
   * Otherwise furniture is tested by its centre, in plain containment, with no
   * tolerance, and the last matching room is kept. Openings are tested by side
   * attachment, because opening centres lie on wall lines.
   */
  static Room evaluate(Home home, HomePieceOfFurniture piece) {
    // A stamp that still validates is kept, so a piece sitting in overlapping rooms does not jump
    // between them on every pass.
    Room owner = getOwner(home, piece);
    if (owner != null) {
      return owner;
    }
    List<Room> rooms = home.getRooms();
    if (piece instanceof HomeDoorOrWindow) {
      // The room of a wall containing the opening takes precedence
      Room roomOfWall = null;
      // The first matching wall wins. Its 1 cm margin lets an opening centred on the wall line
      // count as contained.
      for (Wall wall : home.getWalls()) {
        String wallRoom = wall.getProperty("zavia.roomWithWalls");
        if (wallRoom != null && wall.getLevel() == piece.getLevel()
            && wall.containsPoint(piece.getX(), piece.getY(), 1)) {
          Room room = getRoom(home, wallRoom);
          if (isRoomWithWalls(room) && isOnSide(room, piece)) {
            roomOfWall = room;
            break;
          }
        }
      }
      if (roomOfWall != null) {
        return roomOfWall;
      }
      Room selected = null;
      // Without a wall match, the last room in the home's list that accepts the opening wins.
      for (Room room : rooms) {
        if (isRoomWithWalls(room) && isOnSide(room, piece)) {
          selected = room;
        }
      }
      return selected;
    }
    Room selected = null;
    for (Room room : rooms) {
      if (isRoomWithWalls(room) && sameLevel(room, piece)
          && room.containsPoint(piece.getX(), piece.getY(), 0)) {
        selected = room;
      }
    }
    return selected;
  }

  /** Stamps the evaluated room (null clears) and reports whether
   *  the stamp changed. */
  static boolean assign(Home home, HomePieceOfFurniture piece) {
    Room room = evaluate(home, piece);
    String stamp = room != null ? room.getId() : null;
    String current = piece.getProperty(PROPERTY);
    // Null-safe comparison; an unchanged stamp is not written again, so no property change is
    // fired.
    if (stamp == null ? current == null : stamp.equals(current)) {
      return false;
    }
    piece.setProperty(PROPERTY, stamp);
    return true;
  }

  /** The furniture belonging to room and level, filtered by the property — id equality. */
  static List<HomePieceOfFurniture> getContents(Home home, Room room) {
    List<HomePieceOfFurniture> contents = new ArrayList<HomePieceOfFurniture>();
    String id = room.getId();
    for (HomePieceOfFurniture piece : home.getFurniture()) {
      // A matching stamp alone is not enough: a piece moved to another level keeps its stamp until
      // it is reassigned.
      if (id.equals(piece.getProperty(PROPERTY)) && sameLevel(room, piece)) {
        contents.add(piece);
      }
    }
    return contents;
  }

  /**
   * Re-links a selection's walls and pieces to the rooms with walls of the same
   * selection, so that copied items refer to copied rooms.
   */
  static void linkCopies(List<? extends Selectable> selection) {
    List<Room> rooms = new ArrayList<Room>();
    for (Selectable item : selection) {
      if (item instanceof Room && isRoomWithWalls((Room)item)) {
        rooms.add((Room)item);
      }
    }
    if (rooms.isEmpty()) {
      return;
    }
    for (Selectable item : selection) {
      if (item instanceof Wall) {
        Wall wall = (Wall)item;
        // Walls not tied to a room with walls are left alone. A tied wall matching no copied room
        // keeps its previous id.
        if (wall.getProperty("zavia.roomWithWalls") == null) {
          continue;
        }
        for (Room room : rooms) {
          if (isWallOnSide(room, wall)) {
            wall.setProperty("zavia.roomWithWalls", room.getId());
            break;
          }
        }
      } else if (item instanceof HomePieceOfFurniture) {
        HomePieceOfFurniture piece = (HomePieceOfFurniture)item;
        Room owner = null;
        for (Room room : rooms) {
          // Unlike evaluate, the first matching copied room wins here.
          if (piece instanceof HomeDoorOrWindow ? isOnSide(room, piece)
              : room.containsPoint(piece.getX(), piece.getY(), 0)) {
            owner = room;
            break;
          }
        }
        if (owner != null) {
          piece.setProperty(PROPERTY, owner.getId());
        } else if (piece.getProperty(PROPERTY) != null && !(piece instanceof HomeDoorOrWindow)) {
          piece.setProperty(PROPERTY, null);
        }
      }
    }
  }

  /** Whether an axis-aligned wall runs along a side of the room's bounding
   *  box, its inner face on that side and overlapping it. */
  static boolean isWallOnSide(Room room, Wall wall) {
    float[] bounds = getBounds(room);
    boolean vertical = Math.abs(wall.getXStart() - wall.getXEnd()) < 0.01f;
    // Rejects walls that are neither vertical nor horizontal, and zero-length walls that are both.
    if (vertical == (Math.abs(wall.getYStart() - wall.getYEnd()) < 0.01f)) {
      return false;
    }
    float offset = wall.getThickness() / 2;
    float wallCoord = vertical ? wall.getXStart() : wall.getYStart();
    float wallStart = vertical ? Math.min(wall.getYStart(), wall.getYEnd())
        : Math.min(wall.getXStart(), wall.getXEnd());
    float wallEnd = vertical ? Math.max(wall.getYStart(), wall.getYEnd())
        : Math.max(wall.getXStart(), wall.getXEnd());
    float roomLow = vertical ? bounds[0] : bounds[1];
    float roomHigh = vertical ? bounds[2] : bounds[3];
    float roomStart = vertical ? bounds[1] : bounds[0];
    float roomEnd = vertical ? bounds[3] : bounds[2];
    // The wall's inner face must lie within 0.5 cm of a bounding side. For a room with minX = 100,
    // a vertical wall at x = 90 and 20 thick has its face at 90 + 10 = 100 and matches the low
    // side. The wall must also overlap that side by more than 0.5 cm.
    return (Math.abs(wallCoord + offset - roomLow) < 0.5f
      || Math.abs(wallCoord - offset - roomHigh) < 0.5f)
      && Math.min(wallEnd, roomEnd) - Math.max(wallStart, roomStart) > 0.5f;
  }

  /**
   * Installs reference management on a home: furniture room (re)assignment
   * when pieces are added, moved or change level, and when rooms with walls
   * are added — one deferred pass per burst of changes.
   */
  static void install(final Home home) {
    final Set<HomePieceOfFurniture> dirty = new LinkedHashSet<HomePieceOfFurniture>();
    final boolean[] scheduled = new boolean[] {false};
    // Set when all unowned pieces must be evaluated again
    final boolean[] fullPass = new boolean[] {false};
    final WeakReference<Home> homeReference = new WeakReference<Home>(home);
    final Runnable flush = new Runnable() {
        public void run() {
          // Cleared first, so changes arriving from here on schedule a new flush.
          scheduled [0] = false;
          Home home = homeReference.get();
          if (home == null) {
            return;
          }
          // While suspended, pending pieces stay in the dirty set for the resume runnable.
          if (isSuspended(home)) {
            return;
          }
          // Copied before clearing, so pieces that become dirty during assignment go into the next
          // pass.
          List<HomePieceOfFurniture> pieces = new ArrayList<HomePieceOfFurniture>(dirty);
          dirty.clear();
          boolean full = fullPass[0];
          fullPass[0] = false;
          if (full) {
            for (HomePieceOfFurniture piece : home.getFurniture()) {
              // Owned pieces are skipped: evaluate would return their valid stamp anyway.
              if (getOwner(home, piece) == null) {
                pieces.add(piece);
              }
            }
          }
          Map<HomePieceOfFurniture, Boolean> done =
              new IdentityHashMap<HomePieceOfFurniture, Boolean>();
          // Pieces are deduplicated by identity and skipped if no longer in the home
          List<HomePieceOfFurniture> furniture = home.getFurniture();
          for (HomePieceOfFurniture piece : pieces) {
            // A piece can be both dirty and unowned. put returns null only the first time it is
            // seen.
            if (done.put(piece, Boolean.TRUE) == null && furniture.contains(piece)) {
              assign(home, piece);
            }
          }
        }
      };
    final Runnable schedule = new Runnable() {
        public void run() {
          if (!scheduled [0]) {
            scheduled [0] = true;
            // On the event thread, a burst of changes coalesces into one later flush. Elsewhere
            // the flush runs immediately.
            if (EventQueue.isDispatchThread()) {
              EventQueue.invokeLater(flush);
            } else {
              flush.run();
            }
          }
        }
      };
    // Suspension depth starts at 0. suspend and resume do nothing for a home that was never
    // installed.
    SUSPENSIONS.put(home, new Object[] {0, new Runnable() {
        public void run() {
          // Changes received while suspended are processed now
          if (!dirty.isEmpty() || fullPass[0]) {
            // Forces a new flush even if one is still flagged as pending; a redundant flush finds
            // nothing to do.
            scheduled [0] = false;
            schedule.run();
          }
        }
      }});
    final PropertyChangeListener pieceListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent event) {
          String property = event.getPropertyName();
          // Only moves and level changes trigger re-evaluation. Size or angle changes do not,
          // although isOnSide depends on depth.
          if (HomePieceOfFurniture.Property.X.name().equals(property)
              || HomePieceOfFurniture.Property.Y.name().equals(property)
              || HomePieceOfFurniture.Property.LEVEL.name().equals(property)) {
            dirty.add((HomePieceOfFurniture)event.getSource());
            schedule.run();
          }
        }
      };
    // Existing pieces are not evaluated now, only once they move or a room with walls is added.
    for (HomePieceOfFurniture piece : home.getFurniture()) {
      piece.addPropertyChangeListener(pieceListener);
    }
    home.addFurnitureListener(new CollectionListener<HomePieceOfFurniture>() {
        public void collectionChanged(CollectionEvent<HomePieceOfFurniture> event) {
          HomePieceOfFurniture piece = event.getItem();
          if (event.getType() == CollectionEvent.Type.ADD) {
            piece.addPropertyChangeListener(pieceListener);
            dirty.add(piece);
            schedule.run();
          } else if (event.getType() == CollectionEvent.Type.DELETE) {
            piece.removePropertyChangeListener(pieceListener);
            // A deleted piece is dropped from the pending set. flush also skips pieces no longer
            // in the home.
            dirty.remove(piece);
          }
        }
      });
    // An added room with walls may now contain furniture
    home.addRoomsListener(new CollectionListener<Room>() {
        public void collectionChanged(CollectionEvent<Room> event) {
          // Removed rooms need no pass: getOwner rejects a stamp whose room is gone.
          if (event.getType() == CollectionEvent.Type.ADD
              && isRoomWithWalls(event.getItem())) {
            fullPass [0] = true;
            schedule.run();
          }
        }
      });
  }
}

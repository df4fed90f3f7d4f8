package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.HomeTexture;
import com.ralranor.sweethome3d.model.ImageFloorGeometry;
import com.ralranor.sweethome3d.model.Label;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.RoomOpenings;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.Wall;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Per-item rotation of a selection: a family of static, stateless functions.
 *
 * <p>What rotating each item means:
 * <ul>
 *   <li>pieces, vaos, walls, dimension lines: their position turns about
 *       the common centre and their orientation advances by the turn.</li>
 *   <li>rooms: the shape turns about the common centre, the textures follow,
 *       the name and area labels keep their relative placement, and a quarter
 *       turn permutes the side numbers of the removed walls.</li>
 *   <li>text labels: turn position and angle (kept upright).</li>
 * </ul>
 */
final class SelectionRotation {
  private static final double QUARTER_TURN = Math.PI / 2.0;

  private SelectionRotation() {
  }

  /**
   * Snapshot of everything a rotation may touch, so that it can be restored.
   */
  static final class State {
    private final ObjectGroups.Geometry geometry;
    private final Map<Room, HomeTexture[]> textures = new LinkedHashMap<Room, HomeTexture[]>();
    private final Map<HomeDoorOrWindow, Boolean> bound = new LinkedHashMap<HomeDoorOrWindow, Boolean>();

    State(Collection<? extends Selectable> items) {
      this.geometry = new ObjectGroups.Geometry(items);
      for (Selectable item : items) {
        if (item instanceof HomeDoorOrWindow) {
          this.bound.put((HomeDoorOrWindow) item, ((HomeDoorOrWindow) item).isBoundToWall());
        }
        if (item instanceof Room) {
          Room room = (Room) item;
          this.textures.put(room, new HomeTexture [] {room.getFloorTexture(), room.getCeilingTexture()});
        }
      }
    }

    void restore() {
      for (Map.Entry<Room, HomeTexture[]> entry : this.textures.entrySet()) {
        entry.getKey().setFloorTexture(entry.getValue() [0]);
        entry.getKey().setCeilingTexture(entry.getValue() [1]);
      }
      this.geometry.restore();
      // Runs last, after positions have been restored, so each flag ends as it was captured.
      for (Map.Entry<HomeDoorOrWindow, Boolean> entry : this.bound.entrySet()) {
        entry.getKey().setBoundToWall(entry.getValue());
      }
    }

    /**
     * Returns true when a rotated room with walls now overlaps another room
     * with walls of the same level by more than 1 in width and height.
     */
    boolean overlapsOtherRooms(Collection<Room> levelRooms) {
      // Only the rotated rooms are keys of textures. Other rotated rooms are skipped as partners
      // too, because they moved together.
      for (Room room : this.textures.keySet()) {
        if (!RoomContents.isRoomWithWalls(room)) {
          continue;
        }
        Area shape = area(room.getPoints());
        Rectangle2D bounds = shape.getBounds2D();
        for (Room other : levelRooms) {
          // Levels are compared by reference.
          if (other == room || this.textures.containsKey(other) || other.getLevel() != room.getLevel()
              || !RoomContents.isRoomWithWalls(other)) {
            continue;
          }
          Area otherShape = area(other.getPoints());
          // A cheap bounds test before the costly area intersection.
          if (!otherShape.getBounds2D().intersects(bounds)) {
            continue;
          }
          otherShape.intersect(shape);
          Rectangle2D intersection = otherShape.getBounds2D();
          // The 1-unit margin ignores rooms that only touch along an edge or overlap by a sliver.
          if (!otherShape.isEmpty() && intersection.getWidth() > 1 && intersection.getHeight() > 1) {
            return true;
          }
        }
      }
      return false;
    }
  }

  /**
   * Returns true when the item is something the selection rotator knows.
   */
  static boolean isRotatable(Selectable item) {
    return item instanceof HomePieceOfFurniture
        || item instanceof Wall
        || item instanceof Room
        || item instanceof Polyline
        || item instanceof DimensionLine
        || item instanceof Label;
  }

  /**
   * Returns the common centre used by the rotator: the average of the room
   * centroids when rooms are involved, the position of a single piece,
   * otherwise the centre of the merged axis-aligned bounding box of every item.
   */
  static double[] getCenter(List<? extends Selectable> items) {
    double centersX = 0;
    double centersY = 0;
    int rooms = 0;
    for (Selectable room : items) {
      // Rooms with fewer than 3 points are ignored. The centre of a room is the mean of its
      // vertices, not its area centroid.
      if (room instanceof Room && ((Room) room).getPointCount() >= 3) {
        float[][] points = ((Room) room).getPoints();
        double meanX = 0;
        double meanY = 0;
        for (float[] point : points) {
          meanX += point [0];
          meanY += point [1];
        }
        centersX += meanX / points.length;
        centersY += meanY / points.length;
        rooms++;
      }
    }
    if (rooms > 0) {
      return new double [] {centersX / rooms, centersY / rooms};
    }
    if (items.size() == 1 && items.get(0) instanceof HomePieceOfFurniture) {
      // A single piece turns around its own centre
      HomePieceOfFurniture piece = (HomePieceOfFurniture) items.get(0);
      return new double [] {piece.getX(), piece.getY()};
    }
    // With no items the bounds stay at plus and minus MAX_VALUE, and the returned centre is (0,
    // 0).
    double minX = Double.MAX_VALUE;
    double minY = Double.MAX_VALUE;
    double maxX = -Double.MAX_VALUE;
    double maxY = -Double.MAX_VALUE;
    for (Selectable item : items) {
      for (float[] point : item.getPoints()) {
        minX = Math.min(minX, point [0]);
        minY = Math.min(minY, point [1]);
        maxX = Math.max(maxX, point [0]);
        maxY = Math.max(maxY, point [1]);
      }
    }
    return new double [] {(minX + maxX) / 2, (minY + maxY) / 2};
  }

  /**
   * Returns cos/sin of a turn. Quarter turns are computed exactly.
   */
  private static double[] cosSin(double angle) {
    double quarters = angle / QUARTER_TURN;
    // Near-exact quarter turns give exact 0 and 1 instead of values like 6e-17, so axis-aligned
    // walls and rooms stay axis-aligned.
    if (Math.abs(quarters - Math.rint(quarters)) < 1e-9) {
      int turns = (int) Math.rint(quarters);
      // Brings negative counts into 0..3, so -1 quarter gives 3, which is cos 0 and sin -1.
      turns = ((turns % 4) + 4) % 4;
      return new double [] {turns == 0 ? 1 : turns == 2 ? -1 : 0,
                            turns == 1 ? 1 : turns == 3 ? -1 : 0};
    }
    return new double [] {Math.cos(angle), Math.sin(angle)};
  }

  /**
   * Returns an angle advanced by a turn, in the range [0, 2 pi[, snapped to a
   * quarter turn when the sum is that close to one.
   */
  static float addAngle(float angle, double delta) {
    double sum = angle + delta;
    double turns = sum / QUARTER_TURN;
    double rounded = Math.rint(turns);
    // Snaps the sum to a quarter turn. For example, 3 pi/2 + pi/2 gives 4 quarters and returns 0,
    // and -pi/2 gives 3 pi/2.
    if (Math.abs(turns - rounded) < 1e-6) {
      return (float) (((rounded % 4) + 4) % 4 * QUARTER_TURN);
    }
    // The remainder keeps the sign of the sum, so -0.5 becomes 2 pi - 0.5.
    sum %= 2 * Math.PI;
    if (sum < 0) {
      sum += 2 * Math.PI;
    }
    return (float) sum;
  }

  /**
   * Returns a label angle advanced by a turn and corrected so that the text is
   * never read upside down (between a quarter and three quarters of a turn a
   * half turn is added).
   */
  private static float textAngle(float angle, double delta) {
    float result = addAngle(angle, delta);
    // The 1e-6 margins leave exact quarter and three-quarter angles unchanged. A label at 0 turned
    // by pi gives pi, which lies inside the band and returns 0.
    if (result > QUARTER_TURN + 1e-6 && result < 3 * QUARTER_TURN - 1e-6) {
      result = addAngle(result, Math.PI);
    }
    return result;
  }

  /**
   * Rotates the given items of a selection around the given centre.
   */
  static void rotate(Collection<? extends Selectable> items,
                     double centerX, double centerY, double angle) {
    // Computed once for the whole selection; addAngle still receives the raw angle.
    double [] cosSin = cosSin(angle);
    double cos = cosSin [0];
    double sin = cosSin [1];
    for (Selectable item : items) {
      if (item instanceof HomePieceOfFurniture) {
        HomePieceOfFurniture piece = (HomePieceOfFurniture) item;
        double [] pivot = turn(piece.getX(), piece.getY(), centerX, centerY, cos, sin);
        // A door or window bound to a wall stays bound after the move
        boolean wasBound = piece instanceof HomeDoorOrWindow && ((HomeDoorOrWindow) piece).isBoundToWall();
        piece.setAngle(addAngle(piece.getAngle(), angle));
        piece.setX((float) pivot [0]);
        piece.setY((float) pivot [1]);
        if (wasBound) {
          ((HomeDoorOrWindow) piece).setBoundToWall(true);
        }
        if (piece.getProperty("zavia.roomAnchor") != null) {
          piece.setProperty("zavia.roomAnchor", null);
        }
      } else if (item instanceof Wall) {
        Wall wall = (Wall) item;
        double [] start = turn(wall.getXStart(), wall.getYStart(), centerX, centerY, cos, sin);
        double [] end   = turn(wall.getXEnd(),   wall.getYEnd(),   centerX, centerY, cos, sin);
        wall.setXStart((float) start [0]);
        wall.setYStart((float) start [1]);
        wall.setXEnd((float)   end   [0]);
        wall.setYEnd((float)   end   [1]);
      } else if (item instanceof Room) {
        rotateRoom((Room) item, centerX, centerY, angle, cos, sin);
      } else if (item instanceof Polyline) {
        Polyline polyline = (Polyline) item;
        if (Vaos.isVao(polyline)) {
          // Done before setPoints, so Vaos.rotate is given the polyline as it was before the turn.
          polyline.setProperty("zavia.vao", Vaos.rotate(polyline, centerX, centerY, angle));
        }
        polyline.setPoints(turn(polyline.getPoints(), centerX, centerY, cos, sin));
      } else if (item instanceof DimensionLine) {
        DimensionLine dimension = (DimensionLine) item;
        double [] start = turn(dimension.getXStart(), dimension.getYStart(), centerX, centerY, cos, sin);
        double [] end   = turn(dimension.getXEnd(),   dimension.getYEnd(),   centerX, centerY, cos, sin);
        dimension.setXStart((float) start [0]);
        dimension.setYStart((float) start [1]);
        dimension.setXEnd((float)   end   [0]);
        dimension.setYEnd((float)   end   [1]);
      } else if (item instanceof Label) {
        Label label = (Label) item;
        double [] pivot = turn(label.getX(), label.getY(), centerX, centerY, cos, sin);
        label.setX((float) pivot [0]);
        label.setY((float) pivot [1]);
        label.setAngle(textAngle(label.getAngle(), angle));
      }
    }
  }

  /**
   * Rotates one room about the given centre: shape, textures, name and area
   * labels, and the side numbers of the removed walls.
   */
  private static void rotateRoom(Room room, double centerX, double centerY,
                                 double angle, double cos, double sin) {
    // Read before the shape changes, because the quarter count below compares it with the frame
    // angle after the turn.
    double wallsAngleBefore = RoomOpenings.getFrameAngle(room);
    boolean wallFrame = RoomOpenings.getFrameRectangle(room) != null;
    // Only the midpoint of the two labels turns about the room; each label keeps its offset from
    // that midpoint. With name (0, -20) and area (0, 20), a quarter turn leaves both where they
    // were, so the text never ends up side by side.
    float centerOfLabelsX = (room.getNameXOffset() + room.getAreaXOffset()) / 2;
    float centerOfLabelsY = (room.getNameYOffset() + room.getAreaYOffset()) / 2;
    float [] labelsPivot = turnVector(centerOfLabelsX, centerOfLabelsY, cos, sin);
    float nameX = labelsPivot [0] + room.getNameXOffset() - centerOfLabelsX;
    float nameY = labelsPivot [1] + room.getNameYOffset() - centerOfLabelsY;
    float areaX = labelsPivot [0] + room.getAreaXOffset() - centerOfLabelsX;
    float areaY = labelsPivot [1] + room.getAreaYOffset() - centerOfLabelsY;
    // ImageFloorGeometry.rotate moves both the points and the floor texture. The other branch
    // turns them separately, and the ceiling texture is turned in both cases.
    if (room.isImageFloor() && room.getFloorTexture() != null) {
      // The floor image turns together with the shape
      HomeTexture floorTexture = room.getFloorTexture();
      ImageFloorGeometry.rotate(room, room.getPoints(), floorTexture,
          (float) centerX, (float) centerY,
          addAngle(floorTexture.getAngle(), angle));
    } else {
      room.setPoints(turn(room.getPoints(), centerX, centerY, cos, sin));
      if (room.getFloorTexture() != null) {
        room.setFloorTexture(turned(room.getFloorTexture(), angle));
      }
    }
    if (room.getCeilingTexture() != null) {
      room.setCeilingTexture(turned(room.getCeilingTexture(), angle));
    }
    room.setNameXOffset(nameX);
    room.setNameYOffset(nameY);
    room.setAreaXOffset(areaX);
    room.setAreaYOffset(areaY);
    // Side numbers of the removed walls are shifted by the count of quarter
    // turns the wall frame made
    String removedWalls = room.getProperty("zavia.removedWalls");
    if (removedWalls != null && wallFrame) {
      // Rounds the frame's own turn to whole quarters and brings it into 0..3. For example, a
      // frame at 0 turned by pi/2 that now reports 0 gives 1, and one that now reports pi/2 gives
      // 0.
      int quarters = ((int) Math.rint((wallsAngleBefore + angle
          - RoomOpenings.getFrameAngle(room)) / QUARTER_TURN) % 4 + 4) % 4;
      room.setProperty("zavia.removedWalls", renumberSides(removedWalls, quarters));
    }
  }

  /**
   * Renumbers a removed-wall list of <code>side:field:field</code> entries
   * separated by semicolons after the room turned the given count of quarters.
   * Sides 0..3 are shifted, the order of entries never changes.
   */
  static String renumberSides(String removedWalls, int quarters) {
    // An empty list or a whole number of full turns is returned unchanged.
    if (quarters == 0 || removedWalls.length() == 0) {
      return removedWalls;
    }
    StringBuilder renumbered = new StringBuilder();
    // Empty entries between semicolons are kept, but trailing ones are dropped by split.
    for (String entry : removedWalls.split(";")) {
      // The -1 limit keeps empty trailing fields, so "2:a:" still counts as three fields.
      String [] fields = entry.split(":", -1);
      if (fields.length == 3) {
        try {
          int side = Integer.parseInt(fields[0].trim());
          if (side >= 0 && side <= 3) {
            // Side 1 with 3 quarters gives 0. A side read with spaces around it is written back
            // without them.
            entry = ((side + quarters) % 4) + ":" + fields [1] + ':' + fields [2];
          }
        } catch (NumberFormatException keep) {
          // Entries with an unreadable side are kept as they are
        }
      }
      if (renumbered.length() > 0) {
        renumbered.append(';');
      }
      renumbered.append(entry);
    }
    return renumbered.toString();
  }

  /**
   * Only the angle changes; offsets, scale, fitting and orientation are carried over.
   */
  private static HomeTexture turned(HomeTexture texture, double angle) {
    return new HomeTexture(texture,
        texture.getXOffset(), texture.getYOffset(),
        addAngle(texture.getAngle(), angle),
        texture.getScale(),
        texture.isFittingArea(),
        texture.isLeftToRightOriented());
  }

  /**
   * Turns a point cos/sin about a centre.
   */
  private static double[] turn(double x, double y, double originX, double originY,
                               double cos, double sin) {
    double relativeX = x - originX;
    double relativeY = y - originY;
    return new double [] {originX + relativeX * cos - relativeY * sin,
                          originY + relativeX * sin + relativeY * cos};
  }

  private static float[][] turn(float[][] points, double centerX, double centerY,
                                double cos, double sin) {
    float[][] turned = new float [points.length][];
    for (int i = 0; i < points.length; i++) {
      double [] point = turn(points [i][0], points [i][1], centerX, centerY, cos, sin);
      turned [i] = new float [] {(float) point [0], (float) point [1]};
    }
    return turned;
  }

  /**
   * Turns a plane vector (e.g. an offset) about the origin.
   */
  private static float[] turnVector(float x, float y, double cos, double sin) {
    return new float [] {(float) (x * cos - y * sin), (float) (x * sin + y * cos)};
  }

  /**
   * Expects at least one point.
   */
  private static Area area(float[][] points) {
    GeneralPath path = new GeneralPath();
    path.moveTo(points [0][0], points [0][1]);
    for (int i = 1; i < points.length; i++) {
      path.lineTo(points [i][0], points [i][1]);
    }
    path.closePath();
    return new Area(path);
  }

  /**
   * Returns the items of a selection the rotator cannot move.
   */
  static List<Selectable> getNotRotatable(Collection<? extends Selectable> items) {
    List<Selectable> notRotatable = new ArrayList<Selectable>();
    for (Selectable item : items) {
      if (!isRotatable(item)) {
        notRotatable.add(item);
      }
    }
    return notRotatable;
  }

}

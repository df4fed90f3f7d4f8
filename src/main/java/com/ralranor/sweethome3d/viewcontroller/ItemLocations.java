package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.Compass;
import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomeFurnitureGroup;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Label;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Selectable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Snapshot of item coordinates that can later be translated from or restored.
 * Pieces inside groups are captured too and updated through their groups.
 */
final class ItemLocations {
  private final Map<Room, float[][]> rooms = new LinkedHashMap<Room, float[][]>();
  private final Map<Polyline, float[][]> polylines = new LinkedHashMap<Polyline, float[][]>();
  /**
   * Holds x, y and angle for every captured piece and, through addPiece, for every piece nested in
   * a captured group. capturedPieces keeps only the pieces passed to capture.
   */
  private final Map<HomePieceOfFurniture, float[]> pieces = new LinkedHashMap<HomePieceOfFurniture, float[]>();
  private final List<HomePieceOfFurniture> capturedPieces = new ArrayList<HomePieceOfFurniture>();
  private final Map<HomeDoorOrWindow, Boolean> boundToWall = new LinkedHashMap<HomeDoorOrWindow,Boolean>();
  private final Map<Label, float[]> labels = new LinkedHashMap<Label, float[]>();
  private final Map<Compass, float[]> compasses = new LinkedHashMap<Compass, float[]>();
  private final Map<DimensionLine, float[]> dimensionLines = new LinkedHashMap<DimensionLine,float[]>();

  private ItemLocations() {
  }

  /**
   * Items of other types are ignored. An item given twice is added twice to capturedPieces, which
   * changes nothing because translate and restore set absolute values from the same snapshot.
   */
  static ItemLocations capture(Collection<? extends Selectable> items) {
    ItemLocations result = new ItemLocations();
    for (Selectable item : items) {
      if (item instanceof Room) {
        result.rooms.put((Room)item, ((Room)item).getPoints());
      } else if (item instanceof Polyline) {
        result.polylines.put((Polyline)item, ((Polyline)item).getPoints());
      } else if (item instanceof HomePieceOfFurniture) {
        result.capturedPieces.add((HomePieceOfFurniture)item);
        result.addPiece((HomePieceOfFurniture)item);
      } else if (item instanceof Label) {
        result.labels.put((Label)item, new float[] {((Label)item).getX(), ((Label)item).getY()});
      } else if (item instanceof Compass) {
        result.compasses.put((Compass)item, new float[] {((Compass)item).getX(),((Compass)item).getY()});
      } else if (item instanceof DimensionLine) {
        DimensionLine line = (DimensionLine)item;
        result.dimensionLines.put(line, new float[] {
          line.getXStart(),
          line.getYStart(),
          line.getXEnd(),
          line.getYEnd(),
          line.getOffset()});
      }
    }
    return result;
  }

  /**
   * Recurses into groups so that restoreLocations later finds an entry for each nested piece. It
   * also records the wall binding of doors or windows at any depth.
   */
  private void addPiece(HomePieceOfFurniture piece) {
    pieces.put(piece, new float[] {piece.getX(), piece.getY(), piece.getAngle()});
    if (piece instanceof HomeDoorOrWindow) {
      boundToWall.put((HomeDoorOrWindow)piece, ((HomeDoorOrWindow)piece).isBoundToWall());
    }
    if (piece instanceof HomeFurnitureGroup) {
      for (HomePieceOfFurniture child : ((HomeFurnitureGroup)piece).getFurniture()) {
        addPiece(child);
      }
    }
  }

  void translate(double dx, double dy) {
    for (Map.Entry<Room, float[][]> entry : rooms.entrySet()) {
      entry.getKey().setPoints(translated(entry.getValue(), dx, dy));
    }
    for (Map.Entry<Polyline, float[][]> entry : polylines.entrySet()) {
      entry.getKey().setPoints(translated(entry.getValue(), dx, dy));
    }
    // Built once, on the first group, from every recorded piece with x and y shifted and the angle
    // kept. For example, {200, 80, 0.5} with dx 10 and dy -20 becomes {210, 60, 0.5}. All groups
    // share this map.
    Map<HomePieceOfFurniture, float[]> moved = null;
    for (HomePieceOfFurniture piece : capturedPieces) {
      if (piece instanceof HomeDoorOrWindow) {
        continue; // doors and windows are not translated here
      } else if (piece instanceof HomeFurnitureGroup) {
        if (moved == null) {
          moved = new LinkedHashMap<HomePieceOfFurniture, float[]>();
          for (Map.Entry<HomePieceOfFurniture, float[]> entry : pieces.entrySet()) {
            float[] coordinates = entry.getValue();
            moved.put(entry.getKey(), new float[] {
                (float)(coordinates[0] + dx), (float)(coordinates[1] + dy), coordinates[2]});
          }
        }
        ((HomeFurnitureGroup)piece).restoreLocations(moved);
      } else {
        // Never null, since every entry of capturedPieces went through addPiece. Only x and y
        // change here; the angle stays as it is.
        float[] coordinates = pieces.get(piece);
        piece.setX((float)(coordinates[0] + dx));
        piece.setY((float)(coordinates[1] + dy));
      }
    }
    // Dimension lines keep their positions in this method; only restore sets them back.
    for (Map.Entry<Label, float[]> entry : labels.entrySet()) {
      entry.getKey().setX((float)(entry.getValue()[0] + dx));
      entry.getKey().setY((float)(entry.getValue()[1] + dy));
    }
    for (Map.Entry<Compass, float[]> entry : compasses.entrySet()) {
      entry.getKey().setX((float)(entry.getValue()[0] + dx));
      entry.getKey().setY((float)(entry.getValue()[1] + dy));
    }
  }

  /**
   * Each point is cloned, so values after x and y stay and the stored snapshot is left unchanged.
   * For example, {5, 7} with dx 1.5 and dy 0 gives {6.5, 7}. Sums are computed in double, then
   * cast to float.
   */
  private static float[][] translated(float[][] source, double dx, double dy) {
    float[][] result = new float[source.length][];
    for (int i = 0; i < source.length; i++) {
      result[i] = source[i].clone();
      result[i][0] = (float)(source[i][0] + dx);
      result[i][1] = (float)(source[i][1] + dy);
    }
    return result;
  }

  void restore() {
    for (Map.Entry<Room, float[][]> entry : rooms.entrySet()) {
      entry.getKey().setPoints(entry.getValue());
    }
    for (Map.Entry<Polyline, float[][]> entry : polylines.entrySet()) {
      entry.getKey().setPoints(entry.getValue());
    }
    // Groups receive the whole map, including the coordinates of nested pieces. Other pieces get
    // back their angle as well as their position.
    for (HomePieceOfFurniture piece : capturedPieces) {
      if (piece instanceof HomeFurnitureGroup) {
        ((HomeFurnitureGroup)piece).restoreLocations(pieces);
      } else {
        float[] coordinates = pieces.get(piece);
        piece.setX(coordinates[0]); piece.setY(coordinates[1]); piece.setAngle(coordinates[2]);
      }
    }
    // Runs after all pieces are restored, including doors or windows nested in groups, so each one
    // ends with its captured binding.
    for (Map.Entry<HomeDoorOrWindow, Boolean> entry : boundToWall.entrySet()) {
      entry.getKey().setBoundToWall(entry.getValue());
    }
    for (Map.Entry<Label, float[]> entry : labels.entrySet()) {
      entry.getKey().setX(entry.getValue()[0]);
      entry.getKey().setY(entry.getValue()[1]);
    }
    for (Map.Entry<Compass, float[]> entry : compasses.entrySet()) {
      entry.getKey().setX(entry.getValue()[0]);
      entry.getKey().setY(entry.getValue()[1]);
    }
    for (Map.Entry<DimensionLine,float[]> entry : dimensionLines.entrySet()) {
      float[] coordinates = entry.getValue();
      // End points are set before the offset, and all five values come from capture.
      entry.getKey().setResolvedPlanPoints(
          coordinates[0],coordinates[1],coordinates[2],coordinates[3]);
      entry.getKey().setOffset(coordinates[4]);
    }
  }
}

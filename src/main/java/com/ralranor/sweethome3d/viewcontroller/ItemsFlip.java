/*
 * Mirrors plan items in place, each coordinate becoming twice the axis minus itself. For example,
 * with an axis at x = 100, a point at x = 30 moves to x = 170. Pieces also change their angle and
 * mirrored state. Walls and dimension lines swap their ends, while rooms and polylines have their
 * point arrays rewritten in place.
 */
package com.ralranor.sweethome3d.viewcontroller;

import java.util.List;

import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Label;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.Wall;

/**
 * Mirrors plan items around a vertical or horizontal axis.
 */
final class ItemsFlip {
  private ItemsFlip() {
  }

  /**
   * Mirrors the items around the vertical axis at x = <code>xAxis</code> when
   * <code>horizontally</code> is true, else around the horizontal axis at y = <code>yAxis</code>.
   */
  static void flip(List<Selectable> items, boolean horizontally, float xAxis, float yAxis) {
    for (Selectable item : items) {
      if (item instanceof HomePieceOfFurniture) {
        HomePieceOfFurniture piece = (HomePieceOfFurniture)item;
        if (horizontally) {
          piece.setX(2 * xAxis - piece.getX());
          // A reflection across a vertical line turns angle a into -a; across a horizontal line it
          // turns a into π - a, so an angle of 0 becomes π.
          piece.setAngle(-piece.getAngle());
        } else {
          piece.setY(2 * yAxis - piece.getY());
          piece.setAngle((float)Math.PI - piece.getAngle());
        }
        // A reflection reverses handedness, so the model's mirrored flag is toggled on both axes.
        piece.setModelMirrored(!piece.isModelMirrored());
      } else if (item instanceof Wall) {
        Wall wall = (Wall)item;
        // The mirrored wall runs from its mirrored end to its mirrored start, so that its left
        // side stays the same face
        float xStart = flipX(wall.getXEnd(), horizontally, xAxis);
        float yStart = flipY(wall.getYEnd(), horizontally, yAxis);
        float xEnd = flipX(wall.getXStart(), horizontally, xAxis);
        float yEnd = flipY(wall.getYStart(), horizontally, yAxis);
        Wall wallAtStart = wall.getWallAtStart();
        Float height = wall.getHeight();
        wall.setXStart(xStart);
        wall.setYStart(yStart);
        wall.setXEnd(xEnd);
        wall.setYEnd(yEnd);
        // The joins swap along with the ends, so the wall at start stays the one touching the new
        // start point.
        wall.setWallAtStart(wall.getWallAtEnd());
        wall.setWallAtEnd(wallAtStart);
        // Only a sloping wall has a height at end; its two heights swap because the old end is now
        // the start.
        if (wall.getHeightAtEnd() != null) {
          wall.setHeight(wall.getHeightAtEnd());
          wall.setHeightAtEnd(height);
        }
      } else if (item instanceof Room) {
        Room room = (Room)item;
        room.setPoints(flip(room.getPoints(), horizontally, xAxis, yAxis));
      } else if (item instanceof Polyline) {
        Polyline polyline = (Polyline)item;
        polyline.setPoints(flip(polyline.getPoints(), horizontally, xAxis, yAxis));
      } else if (item instanceof DimensionLine) {
        DimensionLine line = (DimensionLine)item;
        // As for walls, the mirrored end point is passed before the mirrored start point.
        line.setResolvedPlanPoints(flipX(line.getXEnd(), horizontally, xAxis), flipY(line.getYEnd(), horizontally, yAxis),
            flipX(line.getXStart(), horizontally, xAxis), flipY(line.getYStart(), horizontally, yAxis));
      } else if (item instanceof Label) {
        Label label = (Label)item;
        label.setX(flipX(label.getX(), horizontally, xAxis));
        label.setY(flipY(label.getY(), horizontally, yAxis));
      }
    }
  }

  private static float flipX(float x, boolean horizontally, float xAxis) {
    // When mirroring vertically, x is unchanged.
    return horizontally ? 2 * xAxis - x : x;
  }

  private static float flipY(float y, boolean horizontally, float yAxis) {
    // When mirroring horizontally, y is unchanged.
    return horizontally ? y : 2 * yAxis - y;
  }

  private static float [][] flip(float [][] points, boolean horizontally, float xAxis, float yAxis) {
    // The given arrays are changed in place, and the same array is returned for the setter.
    for (float [] point : points) {
      point [0] = flipX(point [0], horizontally, xAxis);
      point [1] = flipY(point [1], horizontally, yAxis);
    }
    return points;
  }
}

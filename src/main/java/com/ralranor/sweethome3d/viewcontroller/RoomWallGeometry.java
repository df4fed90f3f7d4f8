/*
 * Checks a room contour built from caller-chosen wall supports on one level. Each support becomes
 * an explicit wall reference, RoomWallPath composes the path, and that path must be valid and pass
 * the avoidsUnselectedWalls check. The gap edges it derives must also equal the declared set
 * exactly. Any failure throws IllegalArgumentException, and success returns a Result holding
 * copies of the points and gap flags.
 */
package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.Wall;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class RoomWallGeometry {
  private RoomWallGeometry() { }

  /** Composes a room contour from wall supports at the given level and checks
      that its derived gap edges match the declared ones. */
  public static Result compose(List<Support> supports, Iterable<Wall> candidates,
                               Level level, Set<Integer> gapEdgeIndices) {
    // Fewer than 3 or more than 100 supports, or a null gap set, are rejected before any wall is
    // read.
    if (supports == null || supports.size() < 3 || supports.size() > 100
        || gapEdgeIndices == null) {
      throw new IllegalArgumentException(
        "Provide 3..100 supports and explicit gap edge set");
    }
    List<RoomWallReference> references = new ArrayList<RoomWallReference>();
    for (Support support : supports) {
      // Levels are compared by reference, so a support on any other Level object is rejected.
      if (support.wall == null || support.wall.getLevel() != level) {
        throw new IllegalArgumentException("Support level mismatch");
      }
      references.add(RoomWallReference.explicit(
          support.wall, support.side, support.position));
    }
    RoomWallPath.Preview preview =
        RoomWallPath.compose(references, true);
    if (!preview.valid
        || !RoomWallPath.avoidsUnselectedWalls(
          preview, references, candidates, level, true)) {
      throw new IllegalArgumentException("Invalid contour or wall-crossing gap");
    }
    Set<Integer> derivedGaps = new HashSet<Integer>();
    // Edge index i is a gap when preview.gaps[i] is true, so flags {false, true, false, true} give
    // {1, 3}.
    for (int index = 0; index < preview.gaps.length; index++) {
      if (preview.gaps[index]) {
        derivedGaps.add(index);
      }
    }
    // A declared {1} against a derived {1, 3} fails, and the message lists the derived set.
    if (!derivedGaps.equals(gapEdgeIndices)) {
      throw new IllegalArgumentException("Derived gap edge indices differ from explicit declarations: "
          + derivedGaps);
    }
    return new Result(preview);
  }

  /** A model wall with the side and position selected by the caller. */
  public static final class Support {
    final Wall wall;
    final int side;
    final double position;

    public Support(Wall wall, int side, double position) {
      this.wall = wall;
      this.side = side;
      this.position = position;
    }
  }

  /** Immutable product of {@link #compose}. */
  public static final class Result {
    private final float[][] points;
    private final boolean[] gaps;

    Result(RoomWallPath.Preview preview) {
      points = copy(preview.points);
      gaps = preview.gaps.clone();
    }

    public float[][] getPoints() {
      return copy(points);
    }

    public boolean[] getGaps() {
      return gaps.clone();
    }

    /**
     * Each row is cloned as well as the outer array, so neither the preview nor a getter's caller
     * shares rows with this result.
     */
    private static float[][] copy(float[][] source) {
      float[][] target = new float[source.length][];
      for (int index = 0; index < source.length; index++) {
        target[index] = source[index].clone();
      }
      return target;
    }
  }
}

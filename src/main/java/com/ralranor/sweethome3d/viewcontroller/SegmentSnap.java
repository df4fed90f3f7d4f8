package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.FiveCentimeterGrid;

/**
 * The end of a segment drawn from an anchor to the pointer. With magnetism, its direction snaps
 * to the right angles of a reference direction or to the plan axes, and its length to 5 cm. A
 * locked direction keeps only the length given by the pointer.
 */
final class SegmentSnap {
  private final RelativeAngleSnap angleSnap = new RelativeAngleSnap();
  private double []               lockedDirection;

  void clear() {
    this.angleSnap.clear();
    this.lockedDirection = null;
  }

  /**
   * Locks the direction from the anchor to the given end, or unlocks it if <code>locked</code>
   * is false or the end is on the anchor.
   */
  void setDirectionLocked(boolean locked, float xAnchor, float yAnchor, float xEnd, float yEnd) {
    double length = Math.hypot(xEnd - xAnchor, yEnd - yAnchor);
    this.lockedDirection = locked && length > 0
        ? new double [] {(xEnd - xAnchor) / length, (yEnd - yAnchor) / length}
        : null;
  }

  boolean isDirectionLocked() {
    return this.lockedDirection != null;
  }

  /**
   * Returns the end of the segment drawn from the anchor toward (x, y).
   * @param reference the item giving the reference direction, or <code>null</code> for the plan axes
   * @param scale     the scale of the plan, in pixels per cm
   */
  float [] resolve(Object reference, double referenceDx, double referenceDy,
                   float xAnchor, float yAnchor, float x, float y, boolean magnetism, float scale) {
    double dx = x - xAnchor;
    double dy = y - yAnchor;
    double [] direction = this.lockedDirection;
    if (direction == null && magnetism) {
      int step = this.angleSnap.resolveSquare(reference, referenceDx, referenceDy, xAnchor, yAnchor, x, y, 1 / scale);
      if (step >= 0) {
        direction = RelativeAngleSnap.squareDirection(referenceDx, referenceDy, step);
      }
    }
    double length;
    if (direction != null) {
      length = dx * direction [0] + dy * direction [1];
    } else {
      length = Math.hypot(dx, dy);
      if (length == 0) {
        return new float [] {x, y};
      }
      direction = new double [] {dx / length, dy / length};
    }
    if (magnetism) {
      length = FiveCentimeterGrid.snap((float)length);
    }
    return new float [] {(float)(xAnchor + direction [0] * length), (float)(yAnchor + direction [1] * length)};
  }
}

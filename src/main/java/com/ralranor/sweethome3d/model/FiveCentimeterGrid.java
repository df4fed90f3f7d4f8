package com.ralranor.sweethome3d.model;

/**
 * Rounding to a five-centimetre grid.
 */
public final class FiveCentimeterGrid {
  private FiveCentimeterGrid() {
  }

  /**
   * Snaps a metric coordinate to the five-centimetre node set.
   */
  public static float snap(float length) {
    // Ties round away from zero, so 2.5 snaps to 5 and -2.5 to -5. Adding 0f turns -0 into 0.
    return (float)GridRounding.snap(length, 0, 5, GridRounding.Tie.AWAY_FROM_ZERO)
        + 0f;
  }

  /**
   * Returns the snapped dimension, never smaller than one grid step.
   */
  public static float dimension(float length) {
    return Math.max(5f, snap(length));
  }
}

package com.ralranor.sweethome3d.model;

/**
 * Grid node rounding.
 */
public final class GridRounding {
  /**
   * A policy for values exactly halfway between two node indices.
   */
  public enum Tie {
    /** Rounds {@code x.5} away from zero. */
    AWAY_FROM_ZERO,
    /** Rounds {@code x.5} toward positive infinity. */
    TOWARD_POSITIVE_INFINITY
  }

  private GridRounding() {
  }

  /**
   * Snaps a coordinate in units whose node spacing is constant.
   */
  public static double snap(double value, double origin, double spacing, Tie tie) {
    // This is computed before the spacing check. Zero or negative spacing, NaN and infinite
    // positions all return the value unchanged.
    double position = (value - origin) / spacing;
    if (spacing <= 0 || Double.isNaN(position) || Double.isInfinite(position)) {
      return value;
    }
    return origin + nodeIndex(position, tie) * spacing;
  }

  private static double nodeIndex(double position, Tie tie) {
    if (tie == Tie.AWAY_FROM_ZERO) {
      double magnitude = Math.abs(position);
      double base = Math.floor(magnitude);
      // For example, 2.5 becomes 3 and -2.5 becomes -3. copySign keeps the sign, so -0.2 gives
      // -0.0.
      if (magnitude - base >= 0.5) {
        base++;
      }
      return Math.copySign(base, position);
    }
    double floor = Math.floor(position);
    // Ties go up, so -2.5 becomes -2 and 2.5 becomes 3.
    return position - floor >= 0.5 ? floor + 1 : floor;
  }
}

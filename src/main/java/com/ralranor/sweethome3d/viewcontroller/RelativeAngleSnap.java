/*
 * Keeps a hysteresis state for snapping a dragged point to directions around an anchor: four
 * directions relative to a reference vector, plus the four plan axes for square snapping. Each
 * resolve call compares the candidate's angle and perpendicular pixel error to each direction and
 * returns the chosen direction index or -1. Entry thresholds are tighter than exit thresholds, so
 * a held direction stays snapped until the pointer clearly leaves it. The state resets whenever
 * the caller passes a different reference object, so callers need a stable reference per drag.
 */
package com.ralranor.sweethome3d.viewcontroller;

/**
 * Small angular snapping state machine.
 */
final class RelativeAngleSnap {
  /**
   * Pixel limits are turned into plan units by multiplying by pixelLengthCm; entering needs both
   * errors under the ENTER limits, staying needs them under the wider EXIT limits.
   */
  static final double ENTER_PIXELS = 10;
  static final double EXIT_PIXELS = 16;
  static final double ENTER_ANGLE = Math.toRadians(12);
  static final double EXIT_ANGLE = Math.toRadians(20);
  static final double MINIMUM_PIXELS = 6;
  static final double SQUARE_ENTER_PIXELS = 20;
  static final double SQUARE_EXIT_PIXELS = 30;
  static final double SQUARE_ENTER_ANGLE = Math.toRadians(22);
  static final double SQUARE_EXIT_ANGLE = Math.toRadians(28);
  /**
   * Floors allow entry or staying on angle alone, however far the candidate is off in pixels.
   */
  static final double SQUARE_ENTER_FLOOR = Math.toRadians(12);
  static final double SQUARE_EXIT_FLOOR = Math.toRadians(16);
  /**
   * Added to plan-axis scores when a reference exists, so relative directions win near ties; a new
   * best must beat the held score by SQUARE_SWITCH to take over.
   */
  static final double PLAN_HANDICAP = Math.toRadians(4);
  static final double SQUARE_SWITCH = Math.toRadians(6);

  /** First index of the plan axis directions; indices below it are relative to the reference. */
  static final int PLAN = 4;
  /**
   * Sentinel reference used when square snapping has no usable reference vector.
   */
  private static final Object PLAN_REFERENCE = new Object();
  private Object reference;
  /**
   * Index of the held direction, or -1 when nothing is snapped.
   */
  private int step = -1;

  void clear() {
    this.reference = null;
    this.step = -1;
  }

  /**
   * Snaps only to the four directions relative to the reference. With a null reference,
   * zero-length vector, invalid pixel length or a candidate under six pixels away, it keeps and
   * returns the held step if the reference is unchanged, else clears and returns -1.
   */
  int resolve(Object reference,
              double referenceUnitDx,
              double referenceUnitDy,
              double anchorX,
              double anchorY,
              double candidateX,
              double candidateY,
              double pixelLengthCm) {
    double referenceLength = Math.hypot(referenceUnitDx, referenceUnitDy);
    double relativeDx = candidateX - anchorX;
    double relativeDy = candidateY - anchorY;
    double distance = Math.hypot(relativeDx, relativeDy);
    if (reference == null || !(referenceLength > 0) || !(pixelLengthCm > 0)
        || distance < MINIMUM_PIXELS * pixelLengthCm) {
      if (!same(reference)) {
        clear();
      }
      return same(reference) ? step : -1;
    }
    if (!same(reference)) {
      clear();
      this.reference = reference;
    }

    double unitDx = referenceUnitDx / referenceLength;
    double unitDy = referenceUnitDy / referenceLength;
    int entered = -1;
    double enteredError = Double.POSITIVE_INFINITY;
    double currentError = Double.POSITIVE_INFINITY;
    for (int i = 0; i < 4; i++) {
      double[] direction = direction(unitDx, unitDy, i);
      double dot = relativeDx * direction[0] + relativeDy * direction[1];
      if (dot <= 0) {
        continue;
      }
      // Cross product of the offset with a unit direction is the perpendicular distance. Example:
      // pixelLengthCm 2 and an offset of 100 along, 24 across give 12 pixels and about 13.5
      // degrees, too far to enter but close enough to stay.
      double errorPixels = Math.abs(relativeDx * direction[1] - relativeDy * direction[0]) / pixelLengthCm;
      double angle = Math.atan2(Math.abs(relativeDx * direction[1] - relativeDy * direction[0]), dot);
      if (i == this.step && errorPixels <= EXIT_PIXELS && angle <= EXIT_ANGLE) {
        currentError = errorPixels;
      }
      if (errorPixels <= ENTER_PIXELS && angle <= ENTER_ANGLE && errorPixels < enteredError) {
        enteredError = errorPixels;
        entered = i;
      }
    }

    // A held direction that is still within exit limits wins even when another direction has a
    // smaller error.
    if (currentError != Double.POSITIVE_INFINITY) {
      return this.step;
    }
    // Otherwise the best entering direction by pixel error is taken, possibly -1.
    this.step = entered;
    return this.step;
  }

  /**
   * Like resolve but over eight candidates: indices 0 to 3 relative to the reference and PLAN to
   * PLAN+3 along the plan axes. Candidates are ranked by angle score, not by pixel error.
   */
  int resolveSquare(Object reference,
                    double referenceDx,
                    double referenceDy,
                    double anchorX,
                    double anchorY,
                    double candidateX,
                    double candidateY,
                    double pixelLengthCm) {
    double referenceLength = Math.hypot(referenceDx, referenceDy);
    Object effectiveReference = reference == null || !(referenceLength > 0)
        ? PLAN_REFERENCE : reference;
    double relativeDx = candidateX - anchorX;
    double relativeDy = candidateY - anchorY;
    double distance = Math.hypot(relativeDx, relativeDy);
    if (!same(effectiveReference)) {
      clear();
      this.reference = effectiveReference;
    }
    // Unlike resolve, a short or invalid move keeps the held step even after a reference change,
    // which has just reset it to -1.
    if (!(pixelLengthCm > 0) || distance < MINIMUM_PIXELS * pixelLengthCm) {
      return this.step;
    }

    int entered = -1;
    double enteredError = Double.POSITIVE_INFINITY;
    double currentError = Double.POSITIVE_INFINITY;
    int first = effectiveReference == PLAN_REFERENCE ? PLAN : 0;
    for (int i = first; i < 8; i++) {
      double[] direction = squareDirection(referenceDx, referenceDy, i);
      // Skip plan axes that coincide with the reference's own directions
      if (i >= PLAN && effectiveReference != PLAN_REFERENCE
          && isReferenceRay(referenceDx / referenceLength, referenceDy / referenceLength, direction)) {
        continue;
      }
      double dot = relativeDx * direction[0] + relativeDy * direction[1];
      if (dot <= 0) {
        continue;
      }
      double cross = Math.abs(relativeDx * direction[1] - relativeDy * direction[0]);
      double errorPixels = cross / pixelLengthCm;
      double angle = Math.atan2(cross, dot);
      double score = angle
          + (i >= PLAN && effectiveReference != PLAN_REFERENCE ? PLAN_HANDICAP : 0);
      if (i == this.step && (angle <= SQUARE_EXIT_FLOOR
          || (errorPixels <= SQUARE_EXIT_PIXELS && angle <= SQUARE_EXIT_ANGLE))) {
        currentError = score;
      }
      if ((angle <= SQUARE_ENTER_FLOOR
          || (errorPixels <= SQUARE_ENTER_PIXELS && angle <= SQUARE_ENTER_ANGLE))
          && score < enteredError) {
        enteredError = score;
        entered = i;
      }
    }
    // Keeps the held step unless the best entering candidate scores at least SQUARE_SWITCH lower.
    // Example: held score 10 degrees, new 3 degrees gives 9, so it switches; new 5 degrees gives
    // 11, so it stays.
    if (currentError != Double.POSITIVE_INFINITY
        && (entered == this.step
        || !(enteredError + SQUARE_SWITCH <= currentError))) {
      return this.step;
    }
    this.step = entered;
    return entered;
  }

  /**
   * True when the direction is parallel or perpendicular to the unit reference, within 1e-9.
   */
  private static boolean isReferenceRay(double unitX,
                                        double unitY,
                                        double[] direction) {
    return Math.abs(unitX * direction[1] - unitY * direction[0]) < 1.0E-9
        || Math.abs(unitX * direction[0] + unitY * direction[1]) < 1.0E-9;
  }

  /**
   * Plan indices ignore the reference; relative indices divide by its length, so a zero-length
   * reference gives NaN components.
   */
  static double[] squareDirection(double referenceDx, double referenceDy, int index) {
    if (index >= PLAN) {
      return direction(1, 0, index - PLAN);
    }
    double length = Math.hypot(referenceDx, referenceDy);
    return direction(referenceDx / length, referenceDy / length, index);
  }

  static boolean isOnSquareRay(double referenceDx,
                               double referenceDy,
                               int index,
                               double anchorX,
                               double anchorY,
                               double candidateX,
                               double candidateY) {
    return index >= PLAN
        ? isOnRay(1, 0, index - PLAN, anchorX, anchorY, candidateX, candidateY)
        : isOnRay(referenceDx, referenceDy, index, anchorX, anchorY, candidateX, candidateY);
  }

  /**
   * A null reference never matches, even when no reference is held.
   */
  private boolean same(Object other) {
    return other != null && other.equals(this.reference);
  }

  /**
   * Rotates by step quarter turns: 1 gives (-dy, dx), 2 the opposite, 3 (dy, -dx). Only the low
   * two bits count, so 5 acts as 1 and -1 as 3.
   */
  static double[] direction(double unitDx, double unitDy, int step) {
    switch (step & 3) {
      case 0: return new double[]{unitDx, unitDy};
      case 1: return new double[]{-unitDy, unitDx};
      case 2: return new double[]{-unitDx, -unitDy};
      default: return new double[]{unitDy, -unitDx};
    }
  }

  /**
   * Exact-geometry check that a point lies strictly ahead of the anchor on the given ray, allowing
   * only float rounding error across it.
   */
  static boolean isOnRay(double unitDx, double unitDy, int step,
                         double anchorX, double anchorY, double x, double y) {
    double referenceLength = Math.hypot(unitDx, unitDy);
    if (step < 0 || !(referenceLength > 0)) {
      return false;
    }
    double[] direction = direction(unitDx / referenceLength, unitDy / referenceLength, step);
    double dx = x - anchorX;
    double dy = y - anchorY;
    double dot = dx * direction[0] + dy * direction[1];
    // Tolerance scales with float precision at the coordinates' size; for coordinates near 1000
    // each ulp is about 6.1e-5, giving about 1.8e-4.
    double tolerance = 1.5 * (Math.ulp((float)Math.max(Math.abs(x), Math.abs(y)))
        + Math.ulp((float)Math.max(Math.abs(anchorX), Math.abs(anchorY))));
    return dot > 0 && Math.abs(dx * direction[1] - dy * direction[0]) <= tolerance;
  }
}

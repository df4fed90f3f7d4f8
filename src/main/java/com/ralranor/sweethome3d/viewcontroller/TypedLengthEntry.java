/*
 * Tracks a length or angle typed while drawing from an origin point, keeping the resulting end
 * point and the problem of each currently invalid property. begin seeds the origin, unit direction
 * and length from the pointer position; updateLength and updateAngle then recompute the end point
 * through update, which records a Problem for each value it rejects. confirm ends the entry only
 * when no property is invalid, and otherwise marks it refused. A click that confirmed the entry
 * can be remembered, so that a following double click near it can be recognized.
 */
package com.ralranor.sweethome3d.viewcontroller;

import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

final class TypedLengthEntry {
  private static final float MINIMUM_LENGTH = 0.001f;

  enum Problem { INCOMPLETE, TOO_SMALL, TOO_LARGE, OUT_OF_RANGE }

  // The problem of each invalid property; its keys are the invalid properties.
  private final Map<PlanController.EditableProperty, Problem> problems =
      new HashMap<PlanController.EditableProperty, Problem>();
  /**
   * Live key-set view of problems, so clearing or removing a property here also drops its recorded
   * problem.
   */
  private final Set<PlanController.EditableProperty> invalidProperties = this.problems.keySet();

  private float      xOrigin;
  private float      yOrigin;
  private double     xDirection;
  private double     yDirection;
  private float      length;
  private float x;
  private float y;
  private float      maximumLength;
  private boolean active;
  private Problem    problem;
  private boolean refused;
  private boolean confirmedByClick;
  private float      xConfirmingClick;
  private float      yConfirmingClick;

  void begin(float xOrigin, float yOrigin, float x, float y) {
    // The direction is kept as a unit vector, e.g. origin (0,0) and point (3,4) give length 5 and
    // direction (0.6,0.8).
    double length = Math.hypot((double) x - xOrigin, (double) y - yOrigin);
    this.xOrigin = xOrigin;
    this.yOrigin = yOrigin;
    this.xDirection = ((double) x - xOrigin) / length;
    this.yDirection = ((double) y - yOrigin) / length;
    this.length = (float) length;
    this.x = x;
    this.y = y;
    this.invalidProperties.clear();
    this.problem = null;
    this.refused = false;
    this.active = true;
  }

  boolean isActive() {
    return this.active;
  }

  boolean isRefused() {
    return this.refused;
  }

  Problem getProblem() {
    // A problem is reported only while at least one property is still invalid.
    return this.invalidProperties.isEmpty() ? null : this.problem;
  }

  float getMaximumLength() {
    return this.maximumLength;
  }

  float getLength() {
    return this.length;
  }

  void stop() {
    this.active = false;
    this.refused = false;
    this.problem = null;
    this.invalidProperties.clear();
    this.confirmedByClick = false;
  }

  float getX() {
    return this.x;
  }

  float getY() {
    return this.y;
  }

  boolean updateLength(Object length, float maximumLength) {
    float lengthValue = length != null ? ((Number)length).floatValue() : 0;
    this.maximumLength = maximumLength;
    // Valid lengths lie in [0.001, maximumLength]: with a maximum of 10, a null value gives
    // INCOMPLETE, 12 gives TOO_LARGE and 0 gives TOO_SMALL. A null value is then passed on as 0,
    // so update rejects it.
    if (length == null || lengthValue < MINIMUM_LENGTH || lengthValue > maximumLength) {
      this.problem = length == null ? Problem.INCOMPLETE
          : lengthValue > maximumLength ? Problem.TOO_LARGE : Problem.TOO_SMALL;
    }
    return update(PlanController.EditableProperty.LENGTH,
        lengthValue >= MINIMUM_LENGTH && lengthValue <= maximumLength,
        lengthValue, this.xDirection, this.yDirection);
  }

  boolean updateAngle(Object angle, double referenceAngle) {
    // The typed angle, in degrees, is made relative to referenceAngle. The direction (cos, -sin)
    // makes positive angles turn toward smaller y, e.g. 90 with a reference of 0 gives direction
    // (0,-1).
    double newAngle = angle != null ? Math.toRadians(((Number)angle).doubleValue()) - referenceAngle : Double.NaN;
    if (angle == null || Double.isNaN(newAngle) || Double.isInfinite(newAngle)) {
      this.problem = angle == null ? Problem.INCOMPLETE : Problem.OUT_OF_RANGE;
    }
    return update(PlanController.EditableProperty.ANGLE,
        !Double.isNaN(newAngle) && !Double.isInfinite(newAngle),
        this.length, Math.cos(newAngle), -Math.sin(newAngle));
  }

  private boolean update(PlanController.EditableProperty property, boolean validProperty, float length, double xDirection, double yDirection) {
    float newX = (float)(this.xOrigin + length * xDirection);
    float newY = (float)(this.yOrigin + length * yDirection);
    this.refused = false;
    // A valid value whose end point rounds back onto the origin is rejected as TOO_SMALL. For an
    // invalid value, the problem already set by the caller is kept.
    if (!validProperty
        || (newX == this.xOrigin && newY == this.yOrigin)) {
      if (validProperty) {
        this.problem = Problem.TOO_SMALL;
      }
      // A rejected value leaves the length, direction and end point unchanged.
      this.problems.put(property, this.problem);
      return false;
    } else {
      removeInvalidProperty(property);
      this.length = length;
      this.xDirection = xDirection;
      this.yDirection = yDirection;
      this.x = newX;
      this.y = newY;
      return true;
    }
  }

  private void removeInvalidProperty(PlanController.EditableProperty property) {
    this.invalidProperties.remove(property);
    if (!this.invalidProperties.isEmpty()) {
      // The shown problem switches to that of another invalid property. Which one depends on
      // HashMap iteration order.
      this.problem = this.problems.get(this.invalidProperties.iterator().next());
    }
  }

  void setPropertyValid(PlanController.EditableProperty property, boolean validProperty) {
    this.refused = false;
    if (validProperty) {
      removeInvalidProperty(property);
    } else {
      this.problem = Problem.OUT_OF_RANGE;
      this.problems.put(property, this.problem);
    }
  }

  boolean confirm() {
    // Any invalid property blocks confirmation and sets refused, which clears on the next update
    // or setPropertyValid call.
    if (this.invalidProperties.isEmpty()) {
      stop();
      return true;
    } else {
      this.refused = true;
      return false;
    }
  }

  void rememberConfirmingClick(float x, float y) {
    this.confirmedByClick = true;
    this.xConfirmingClick = x;
    this.yConfirmingClick = y;
  }

  boolean isConfirmingClickRemembered() {
    return this.confirmedByClick;
  }

  boolean continuesConfirmingClick(float x, float y, int clickCount, float removalProximityTolerance) {
    if (this.confirmedByClick) {
      // Only a multiple click within 4 times the tolerance of the remembered click continues it,
      // e.g. within 8 units for a tolerance of 2. Any other click forgets it.
      if (clickCount > 1
          && Point2D.distance(x, y, this.xConfirmingClick, this.yConfirmingClick) <= 4 * removalProximityTolerance) {
        return true;
      } else {
        this.confirmedByClick = false;
      }
    }
    return false;
  }
}

/*
 * Represents the visitor's camera in the plan as a rectangle whose size follows the camera's z and
 * whose corners turn with its yaw. Hit tests and rectangle selection run on that rotated closed
 * footprint through ModelGeometry.
 */
package com.ralranor.sweethome3d.model;

/**
 * The camera of the virtual visitor, shown in the plan.
 */
public class ObserverCamera extends Camera implements Selectable, Elevatable {
  private static final long serialVersionUID = 1L;

  private Level level;

  public ObserverCamera(float x, float y, float z, float yaw, float pitch, float fieldOfView) {
    super(createId("observerCamera"), x, y, z, yaw, pitch, fieldOfView);
  }

  /**
   * Returns the width of the visitor, proportional to its eyes elevation.
   */
  public float getWidth() {
    // With z = 170, the width is 170 * 4 / 14 ≈ 48.6, and the depth below is 170 * 8 / 70 ≈ 19.4.
    return getZ() * 4 / 14;
  }

  public float getDepth() {
    return getZ() * 8 / 70;
  }

  public Level getLevel() {
    return this.level;
  }

  public void setLevel(Level level) {
    this.level = level;
  }

  public boolean isAtLevel(Level level) {
    return this.level == level;
  }

  /**
   * Returns the corners of the visitor's footprint, turned by its yaw.
   */
  public float [][] getPoints() {
    double cos = Math.cos(getYaw());
    double sin = Math.sin(getYaw());
    float halfWidth = getWidth() / 2;
    float halfDepth = getDepth() / 2;
    float [][] local = {{-halfWidth, -halfDepth}, {halfWidth, -halfDepth},
                        {halfWidth, halfDepth}, {-halfWidth, halfDepth}};
    float [][] points = new float [4][];
    for (int i = 0; i < 4; i++) {
      // Rotates each corner of the centred rectangle by the yaw, then shifts it to (x, y); with
      // yaw 0 the corners are simply x ± half the width and y ± half the depth.
      points [i] = new float [] {(float)(getX() + local [i][0] * cos - local [i][1] * sin),
                                 (float)(getY() + local [i][0] * sin + local [i][1] * cos)};
    }
    return points;
  }

  public boolean intersectsRectangle(float x0, float y0, float x1, float y1) {
    return ModelGeometry.intersectsRectangle(getPoints(), true, x0, y0, x1, y1);
  }

  public boolean containsPoint(float x, float y, float margin) {
    // The footprint is closed, so a point inside the four corners matches, as does one within
    // margin of an edge.
    return ModelGeometry.containsPoint(getPoints(), true, x, y, margin);
  }

  public void move(float dx, float dy) {
    setX(getX() + dx);
    setY(getY() + dy);
  }

  @Override
  public ObserverCamera clone() {
    return (ObserverCamera)super.clone();
  }
}

package com.ralranor.sweethome3d.model;

/**
 * An object that may be selected and moved in the plan.
 */
public interface Selectable extends Cloneable {
  /**
   * Returns the points of the outline of this object, in cm.
   */
  public abstract float [][] getPoints();

  public abstract boolean intersectsRectangle(float x0, float y0, float x1, float y1);

  public abstract boolean containsPoint(float x, float y, float margin);

  public abstract void move(float dx, float dy);

  public abstract Selectable clone();
}

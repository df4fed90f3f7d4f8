package com.ralranor.sweethome3d.model;

import java.io.Serializable;

/**
 * A sash of a door or a window: its hinge location as fractions of the piece's width and depth
 * from its top left corner, its width as a fraction of the piece's width, and the angles of its
 * swing in radians.
 */
public class Sash implements Serializable {
  private static final long serialVersionUID = 1L;

  private final float xAxis;
  private final float yAxis;
  private final float width;
  private final float startAngle;
  private final float endAngle;

  public Sash(float xAxis, float yAxis, float width, float startAngle, float endAngle) {
    this.xAxis = xAxis;
    this.yAxis = yAxis;
    this.width = width;
    this.startAngle = startAngle;
    this.endAngle = endAngle;
  }

  public float getXAxis() {
    return this.xAxis;
  }

  public float getYAxis() {
    return this.yAxis;
  }

  public float getWidth() {
    return this.width;
  }

  public float getStartAngle() {
    return this.startAngle;
  }

  public float getEndAngle() {
    return this.endAngle;
  }
}

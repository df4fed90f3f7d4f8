package com.ralranor.sweethome3d.model;

import java.io.Serializable;

/**
 * A light source of a light, located by fractions of the model box (x along the width, y along
 * the depth, z along the height), with its RGB color and diameter in cm.
 */
public class LightSource implements Serializable {
  private static final long serialVersionUID = 1L;

  private final float x;
  private final float y;
  private final float z;
  private final int   color;
  private final Float diameter;

  public LightSource(float x, float y, float z, int color, Float diameter) {
    this.x = x;
    this.y = y;
    this.z = z;
    this.color = color;
    this.diameter = diameter;
  }

  public float getX() {
    return this.x;
  }

  public float getY() {
    return this.y;
  }

  public float getZ() {
    return this.z;
  }

  public int getColor() {
    return this.color;
  }

  public Float getDiameter() {
    return this.diameter;
  }
}

/*
 * Describes a baseboard as an immutable value of thickness, height and an optional color and
 * texture; getInstance builds a new object on each call, and equality and hashing go by these four
 * values.
 */
package com.ralranor.sweethome3d.model;

import java.io.Serializable;

/**
 * A baseboard along a wall side, compared by value.
 */
public class Baseboard implements Serializable {
  private static final long serialVersionUID = 1L;

  private final float       thickness;
  private final float       height;
  private final Integer     color;
  private final HomeTexture texture;

  private Baseboard(float thickness, float height, Integer color, HomeTexture texture) {
    this.thickness = thickness;
    this.height = height;
    this.color = color;
    this.texture = texture;
  }

  public static Baseboard getInstance(float thickness, float height, Integer color, HomeTexture texture) {
    return new Baseboard(thickness, height, color, texture);
  }

  public float getThickness() {
    return this.thickness;
  }

  public float getHeight() {
    return this.height;
  }

  public Integer getColor() {
    return this.color;
  }

  public HomeTexture getTexture() {
    return this.texture;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof Baseboard) {
      Baseboard baseboard = (Baseboard)obj;
      // Floats are compared with ==, so 0 and -0 match and a NaN size never does; a null color or
      // texture matches only null.
      return baseboard.thickness == this.thickness
          && baseboard.height == this.height
          && (baseboard.color == null ? this.color == null : baseboard.color.equals(this.color))
          && (baseboard.texture == null ? this.texture == null : baseboard.texture.equals(this.texture));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Thickness and height are weighted apart by 31 so swapped sizes usually hash differently;
    // color and texture are added, with 0 for null.
    return Float.floatToIntBits(this.thickness) + 31 * Float.floatToIntBits(this.height)
        + (this.color != null ? this.color.hashCode() : 0)
        + (this.texture != null ? this.texture.hashCode() : 0);
  }
}

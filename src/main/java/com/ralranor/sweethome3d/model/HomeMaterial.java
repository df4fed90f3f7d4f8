/*
 * Immutable description of one named material of a model. Color, texture and shininess are object
 * types, so each may be null, and no field is ever reassigned after construction.
 */
package com.ralranor.sweethome3d.model;

import java.io.Serializable;

/**
 * A material of a piece's model with its color or texture.
 */
public class HomeMaterial implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String      name;
  private final Integer     color;
  private final HomeTexture texture;
  private final Float       shininess;

  public HomeMaterial(String name, Integer color, HomeTexture texture, Float shininess) {
    this.name = name;
    this.color = color;
    this.texture = texture;
    this.shininess = shininess;
  }

  public String getName() {
    return this.name;
  }

  public Integer getColor() {
    return this.color;
  }

  public HomeTexture getTexture() {
    return this.texture;
  }

  public Float getShininess() {
    return this.shininess;
  }
}

/*
 * Holds a fixed texture description: the name, creator, image and size read once from a source
 * TextureImage, plus how it is laid on a surface (offsets, angle, scale, stretching over the area
 * and orientation). All fields are final and set only in the constructors, so they never change
 * after construction. equals compares all eleven fields, while hashCode mixes only some of them.
 */
package com.ralranor.sweethome3d.model;

import java.io.Serializable;

/**
 * A texture applied to a part of a home, with its placement.
 */
public class HomeTexture implements TextureImage, Serializable {
  private static final long serialVersionUID = 1L;

  private final String  name;
  private final String  creator;
  private final Content image;
  private final float   width;
  private final float   height;
  private final float   xOffset;
  private final float   yOffset;
  private final float   angle;
  private final float   scale;
  private final boolean fittingArea;
  private final boolean leftToRightOriented;

  public HomeTexture(TextureImage texture) {
    // Defaults are no offset, no rotation, scale 1, not stretched over the area, and left-to-right
    // orientation.
    this(texture, 0, 0, 0, 1, false, true);
  }

  /**
   * Creates a texture from an image, with offsets in cm, an angle in radians, and
   * <code>fittingArea</code> true when the image is stretched over the area it covers.
   */
  public HomeTexture(TextureImage texture, float xOffset, float yOffset, float angle, float scale,
                     boolean fittingArea, boolean leftToRightOriented) {
    // The source is read through its getters, so it must not be null; its values are copied into
    // this object's fields at construction.
    this.name = texture.getName();
    this.creator = texture.getCreator();
    this.image = texture.getImage();
    this.width = texture.getWidth();
    this.height = texture.getHeight();
    this.xOffset = xOffset;
    this.yOffset = yOffset;
    this.angle = angle;
    this.scale = scale;
    this.fittingArea = fittingArea;
    this.leftToRightOriented = leftToRightOriented;
  }

  public String getName() {
    return this.name;
  }

  public String getCreator() {
    return this.creator;
  }

  public Content getImage() {
    return this.image;
  }

  public float getWidth() {
    return this.width;
  }

  public float getHeight() {
    return this.height;
  }

  public float getXOffset() {
    return this.xOffset;
  }

  public float getYOffset() {
    return this.yOffset;
  }

  public float getAngle() {
    return this.angle;
  }

  public float getScale() {
    return this.scale;
  }

  public boolean isFittingArea() {
    return this.fittingArea;
  }

  public boolean isLeftToRightOriented() {
    return this.leftToRightOriented;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) {
      return true;
    } else if (obj instanceof HomeTexture) {
      HomeTexture texture = (HomeTexture)obj;
      // name, creator and image go through the null-tolerant helper below; the floats and booleans
      // are compared with ==.
      return equal(texture.name, this.name)
          && equal(texture.creator, this.creator)
          && equal(texture.image, this.image)
          && texture.width == this.width
          && texture.height == this.height
          && texture.xOffset == this.xOffset
          && texture.yOffset == this.yOffset
          && texture.angle == this.angle
          && texture.scale == this.scale
          && texture.fittingArea == this.fittingArea
          && texture.leftToRightOriented == this.leftToRightOriented;
    }
    return false;
  }

  private static boolean equal(Object o1, Object o2) {
    // Two nulls count as equal, and a null never equals a non-null; otherwise the first object's
    // equals decides.
    return o1 == null ? o2 == null : o1.equals(o2);
  }

  @Override
  public int hashCode() {
    // Only name, image, width, height, angle and scale feed the hash, so textures that differ only
    // in creator, offsets or the two flags get the same hash code; a null name or image adds 0.
    return (this.name != null ? this.name.hashCode() : 0)
        + (this.image != null ? this.image.hashCode() : 0)
        + Float.floatToIntBits(this.width) + 31 * Float.floatToIntBits(this.height)
        + Float.floatToIntBits(this.angle) + Float.floatToIntBits(this.scale);
  }
}

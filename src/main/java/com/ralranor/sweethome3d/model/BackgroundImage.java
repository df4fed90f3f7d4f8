/*
 * Holds, unchanged after construction, an image for the plan with two image points and the real
 * distance between them that set its scale, plus an origin and a visibility flag; getScale is the
 * only derived value.
 */
package com.ralranor.sweethome3d.model;

import java.io.Serializable;

/**
 * An image displayed under the plan, scaled by a known distance between two of its points.
 */
public class BackgroundImage implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Content image;
  /**
   * Real length between the two scale points below, which are given in image pixels.
   */
  private final float   scaleDistance;
  private final float   scaleDistanceXStart;
  private final float   scaleDistanceYStart;
  private final float   scaleDistanceXEnd;
  private final float   scaleDistanceYEnd;
  private final float   xOrigin;
  private final float   yOrigin;
  private final boolean visible;

  public BackgroundImage(Content image, float scaleDistance,
                         float scaleDistanceXStart, float scaleDistanceYStart,
                         float scaleDistanceXEnd, float scaleDistanceYEnd,
                         float xOrigin, float yOrigin, boolean visible) {
    this.image = image;
    this.scaleDistance = scaleDistance;
    this.scaleDistanceXStart = scaleDistanceXStart;
    this.scaleDistanceYStart = scaleDistanceYStart;
    this.scaleDistanceXEnd = scaleDistanceXEnd;
    this.scaleDistanceYEnd = scaleDistanceYEnd;
    this.xOrigin = xOrigin;
    this.yOrigin = yOrigin;
    this.visible = visible;
  }

  public Content getImage() {
    return this.image;
  }

  public float getScaleDistance() {
    return this.scaleDistance;
  }

  public float getScaleDistanceXStart() {
    return this.scaleDistanceXStart;
  }

  public float getScaleDistanceYStart() {
    return this.scaleDistanceYStart;
  }

  public float getScaleDistanceXEnd() {
    return this.scaleDistanceXEnd;
  }

  public float getScaleDistanceYEnd() {
    return this.scaleDistanceYEnd;
  }

  /**
   * Returns the scale of the image in cm per image pixel.
   */
  public float getScale() {
    // Divides the real distance by the pixel length between the two points: 500 cm over
    // (0,0)-(300,400), whose hypot is 500 pixels, gives 1 cm per pixel. Coinciding points give a
    // zero divisor, hence infinity, or NaN when the distance is also 0.
    return (float)(this.scaleDistance / Math.hypot(this.scaleDistanceXEnd - this.scaleDistanceXStart,
        this.scaleDistanceYEnd - this.scaleDistanceYStart));
  }

  public float getXOrigin() {
    return this.xOrigin;
  }

  public float getYOrigin() {
    return this.yOrigin;
  }

  public boolean isVisible() {
    return this.visible;
  }
}

package com.ralranor.sweethome3d.model;

/**
 * Geometry of proportional resizing.
 */
public final class ResizeGeometry {
  private ResizeGeometry() {
  }

  /**
   * Returns the uniform scale to apply to a box of the current size so that it follows the
   * requested size along its dominant change, keeping the base size times the scale between
   * <code>minSize</code> and <code>maxSize</code>.
   */
  public static float proportionalScale(float currentWidth, float currentHeight,
                                        float requestedWidth, float requestedHeight,
                                        float minSize, float maxSize, float baseWidth, float baseHeight) {
    float widthScale = currentWidth > 0 ? requestedWidth / currentWidth : 1;
    float heightScale = currentHeight > 0 ? requestedHeight / currentHeight : 1;
    float scale = Math.abs(widthScale - 1) >= Math.abs(heightScale - 1) ? widthScale : heightScale;
    float smallest = Math.min(baseWidth, baseHeight);
    float largest = Math.max(baseWidth, baseHeight);
    if (smallest > 0) {
      scale = Math.max(scale, minSize / smallest);
    }
    if (largest > 0) {
      scale = Math.min(scale, maxSize / largest);
    }
    return scale;
  }
}

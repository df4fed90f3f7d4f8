/*
 * Remembers the interaction shapes of one door or window together with the geometry and sash
 * values they were computed from. matches tells whether those values still equal the opening's
 * exactly, so a caller can keep this cache or build a new one. shape returns the cached rectangle
 * shape for a margin of zero or the point shape for a nonzero margin, otherwise computes it with
 * OpeningPlanGeometry and stores it only while both slots together stay within MAX_SEGMENTS path
 * segments.
 */
package com.ralranor.sweethome3d.model;

import java.awt.Shape;
import java.awt.geom.PathIterator;

final class OpeningInteractionCache {
  /**
   * Upper bound on the total path segments held across both cached shapes.
   */
  private static final int MAX_SEGMENTS = 8192;

  private final float x;
  private final float y;
  private final float width;
  private final float depth;
  private final float angle;
  private final float wallWidth;
  private final float wallThickness;
  private final float wallDistance;
  private final boolean mirrored;
  private final float[][] sashes;
  private Shape rectangleShape;
  private Shape pointShape;
  private float pointMargin;
  private int rectangleSegments;
  private int pointSegments;

  OpeningInteractionCache(HomeDoorOrWindow opening, Sash[] openingSashes) {
    this.x = opening.getX();
    this.y = opening.getY();
    this.width = opening.getWidth();
    this.depth = opening.getDepth();
    this.angle = opening.getAngle();
    this.mirrored = opening.isModelMirrored();
    this.wallWidth = opening.getWallWidth();
    this.wallThickness = opening.getWallThickness();
    this.wallDistance = opening.getWallDistance();
    // Each sash is copied as xAxis, yAxis, width, startAngle, endAngle so matches can compare
    // index by index.
    this.sashes = new float[openingSashes.length][];
    for (int i = 0; i < openingSashes.length; i++) {
      Sash sash = openingSashes[i];
      this.sashes[i] = new float[] {sash.getXAxis(), sash.getYAxis(),
          sash.getWidth(), sash.getStartAngle(), sash.getEndAngle()};
    }
  }

  boolean matches(HomeDoorOrWindow opening, Sash[] openingSashes) {
    // Uses exact float equality, so even a tiny change to any value makes the cache stale.
    if (this.x != opening.getX() || this.y != opening.getY()
        || this.width != opening.getWidth() || this.depth != opening.getDepth()
        || this.angle != opening.getAngle()
        || this.mirrored != opening.isModelMirrored()
        || this.wallWidth != opening.getWallWidth()
        || this.wallThickness != opening.getWallThickness()
        || this.wallDistance != opening.getWallDistance()
        || this.sashes.length != openingSashes.length) return false;
    for (int i = 0; i < openingSashes.length; i++) {
      Sash sash = openingSashes[i];
      float[] expected = this.sashes[i];
      if (expected[0] != sash.getXAxis()
          || expected[1] != sash.getYAxis()
          || expected[2] != sash.getWidth()
          || expected[3] != sash.getStartAngle()
          || expected[4] != sash.getEndAngle()) return false;
    }
    return true;
  }

  Shape shape(HomeDoorOrWindow opening, float pointMargin) {
    if (pointMargin == 0 && this.rectangleShape != null) return this.rectangleShape;
    // Margins are compared by bit pattern, so a cached point shape serves only the identical
    // margin.
    if (pointMargin != 0 && this.pointShape != null
        && Float.floatToIntBits(pointMargin)
           == Float.floatToIntBits(this.pointMargin)) return this.pointShape;
    Shape shape = OpeningPlanGeometry.interactionShape(opening, pointMargin);
    int segments = 0;
    // Each iterator step counts as one segment, including move and close steps.
    PathIterator iterator = shape.getPathIterator(null);
    while (!iterator.isDone()) {
      segments++;
      iterator.next();
    }
    if (pointMargin == 0) {
      // The slot is cleared before the size test, so a shape too large to cache also drops the
      // previous one. Example: with 5000 point segments cached, a new 4000-segment rectangle gives
      // 9000 > 8192 and is returned without being stored.
      this.rectangleShape = null;
      this.rectangleSegments = 0;
      if (this.pointSegments + segments <= MAX_SEGMENTS) {
        this.rectangleShape = shape;
        this.rectangleSegments = segments;
      }
    } else {
      this.pointShape = null;
      this.pointSegments = 0;
      if (this.rectangleSegments + segments <= MAX_SEGMENTS) {
        this.pointShape = shape;
        this.pointSegments = segments;
        this.pointMargin = pointMargin;
      }
    }
    return shape;
  }
}

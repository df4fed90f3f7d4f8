/*
 * Immutable reference from a dimension to one point of a door or window: a feature (outer limit or
 * jamb on side A or B), a wall face of +1 or -1, and a reference direction in radians. It
 * round-trips through a five-field string separated by "|" and headed by "3". To resolve
 * coordinates it measures the opening against walls and picks the feature's point, swapping sides
 * A and B and the face sign when the opening's angle lies more than a quarter turn from the stored
 * direction.
 */
package com.ralranor.sweethome3d.model;

import java.util.Collection;

public final class OpeningDimensionReference {
  public enum Feature {
    LIMIT_A, JAMB_A, JAMB_B, LIMIT_B
  }

  private final String openingId;
  private final Feature feature;
  private final int face;
  private final double direction;

  public OpeningDimensionReference(String openingId, Feature feature,
      int face, double direction) {
    // '|' is refused because it separates fields in the encoded form, and the direction must be
    // finite so that encoding and decoding round-trip.
    if (openingId == null || openingId.length() == 0
        || openingId.indexOf('|') >= 0 || feature == null
        || (face != 1 && face != -1) || Double.isNaN(direction)
        || Double.isInfinite(direction)) throw new IllegalArgumentException("Invalid opening reference");
    this.openingId = openingId;
    this.feature = feature;
    this.face = face;
    this.direction = direction;
  }

  public String getOpeningId() {
    return this.openingId;
  }

  public Feature getFeature() {
    return this.feature;
  }

  public int getFace() {
    return this.face;
  }

  /**
   * The feature is left out, so all four features of one opening, face and direction share a key,
   * for example "d7|1|0.0".
   */
  public String getMeasureKey() {
    return this.openingId + "|" + this.face + "|" + this.direction;
  }

  /**
   * Example: ID "d7", JAMB_A, face -1 and direction 0 encode as "3|d7|JAMB_A|-1|0.0".
   */
  public String encode() {
    return "3|" + this.openingId + "|" + this.feature.name() + "|"
        + this.face + "|" + Double.toString(this.direction);
  }

  public static OpeningDimensionReference decode(String encoded) {
    if (encoded == null) return null;
    // The limit -1 keeps trailing empty fields, so "3|d7|JAMB_A|1|" still splits into five parts
    // and then fails on the number.
    String[] parts = encoded.split("\\|", -1);
    if (parts.length != 5 || !"3".equals(parts[0])) return null;
    try {
      return new OpeningDimensionReference(parts[1], Feature.valueOf(parts[2]),
          Integer.parseInt(parts[3]), Double.parseDouble(parts[4]));
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  public OpeningDimensionReference withOpeningId(String newOpeningId) {
    return new OpeningDimensionReference(newOpeningId, this.feature, this.face, this.direction);
  }

  /**
   * Example: direction 0.5 becomes -0.5, or PI - 0.5 when the model is mirrored; the face sign
   * always flips.
   */
  public OpeningDimensionReference flipped(boolean modelMirrored) {
    return new OpeningDimensionReference(this.openingId, this.feature,
        -this.face, modelMirrored ? Math.PI - this.direction : -this.direction);
  }

  public OpeningWallMeasures measure(HomeDoorOrWindow opening,
      Collection<Wall> walls) {
    // The stored face is relative to the direction, so a reversed opening measures the opposite
    // wall face.
    int wallFace = isReversed(opening) ? -this.face : this.face;
    return OpeningWallMeasures.measure(opening, walls, opening.getLevel(), wallFace);
  }

  public float[] getPoint(HomeDoorOrWindow opening,
      OpeningWallMeasures measures) {
    boolean reversed = isReversed(opening);
    // When reversed, side A and side B swap: LIMIT_A reads limitB, JAMB_A reads jambB, and so on;
    // default covers LIMIT_B.
    switch (this.feature) {
      case LIMIT_A:
        return reversed ? measures.limitB : measures.limitA;
      case JAMB_A:
        return reversed ? measures.jambB : measures.jambA;
      case JAMB_B:
        return reversed ? measures.jambA : measures.jambB;
      default:
        return reversed ? measures.limitA : measures.limitB;
    }
  }

  private boolean isReversed(HomeDoorOrWindow opening) {
    // Example: opening angle PI against direction 0 gives a cosine of -1, so the opening is
    // reversed.
    return Math.cos(opening.getAngle() - this.direction) < 0;
  }
}

package com.ralranor.sweethome3d.model;

/**
 * A persistent reference to a wall feature.
 * <p>
 * Wall ids must not contain {@code |}, and parameters must remain finite and
 * within 0..1.
 * </p>
 */
public final class DimensionLineReference {
  /** Property carrying the start reference. */
  public static final String START = "local.associativeDimension.start";
  /** Property carrying the end reference. */
  public static final String END = "local.associativeDimension.end";

  /**
   * Wall features, matching {@link GeometricReference.Feature} by name.
   */
  public enum Feature {
    /** Contour point 0. */
    LEFT_START,
    /** Contour point 1. */
    LEFT_END,
    /** Contour point 3. */
    RIGHT_START,
    /** Contour point 2. */
    RIGHT_END,
    /** Segment between contour points 0 and 1. */
    LEFT_FACE,
    /** Segment between contour points 3 and 2. */
    RIGHT_FACE,
    /** Segment between contour points 0 and 3. */
    START_FACE,
    /** Segment between contour points 1 and 2. */
    END_FACE
  }

  private final String wallId;
  private final Feature feature;
  private final double parameter;
  private final boolean reversedParameter;

  /**
   * Creates a reference to a point of a wall feature.
   */
  public DimensionLineReference(String wallId, Feature feature, float parameter) {
    this(wallId, feature, parameter, false);
  }

  /** Overloaded double constructor. */
  public DimensionLineReference(String wallId, Feature feature, double parameter) {
    this(wallId, feature, parameter, false);
  }

  private DimensionLineReference(String wallId, Feature feature, double parameter,
                                 boolean reversedParameter) {
    // NaN needs its own check because both range comparisons are false for NaN. '|' is barred
    // because it separates the fields of encode().
    if (wallId == null || wallId.length() == 0 || wallId.indexOf('|') >= 0
        || feature == null || Double.isNaN(parameter)
        || Double.isInfinite(parameter) || parameter < 0 || parameter > 1) {
      throw new IllegalArgumentException("Invalid wall reference");
    }
    this.wallId = wallId;
    this.feature = feature;
    this.parameter = parameter;
    this.reversedParameter = reversedParameter;
  }

  /** Returns the referenced wall identifier. */
  public String getWallId() {
    return this.wallId;
  }

  /** Returns the reference feature. */
  public Feature getFeature() {
    return this.feature;
  }

  /** Returns the 0..1 position along the feature. */
  public float getParameter() {
    // Narrowed to float only here; encode() writes the full double, so a decode round trip keeps
    // the stored precision.
    return (float)this.parameter;
  }

  /**
   * Encodes this reference as a text value.
   */
  public String encode() {
    // Five fields, e.g. "2|w1|LEFT_FACE|0.25|0". Since the wall id can't contain '|', splitting
    // always gives exactly five parts.
    return "2|" + this.wallId + '|' + this.feature.name() + '|'
        + Double.toString(this.parameter) + '|' + (this.reversedParameter ? '1' : '0');
  }

  /**
   * Decodes a reference from a value that may come from user
   * preferences storage.
   */
  public static DimensionLineReference decode(String value) {
    if (value == null) {
      return null;
    }
    // Limit -1 keeps trailing empty fields, so "1|w1|LEFT_FACE|" gives four parts and fails in
    // parseDouble instead of shrinking to three.
    String [] parts = value.split("\\|", -1);
    // Version 1 had no reversed flag; it decodes as not reversed.
    boolean legacy = parts.length == 4 && "1".equals(parts [0]);
    boolean current = parts.length == 5 && "2".equals(parts [0])
        && ("0".equals(parts [4]) || "1".equals(parts [4]));
    if (!legacy && !current) {
      return null;
    }
    try {
      // Unknown feature names, unparsable numbers and rejected values such as "NaN" or 1.5 all
      // throw IllegalArgumentException (NumberFormatException included), which becomes null.
      return new DimensionLineReference(parts [1], Feature.valueOf(parts [2]),
          Double.parseDouble(parts [3]), current && "1".equals(parts [4]));
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  /** Returns a copy of this reference pointing to another wall. */
  public DimensionLineReference withWallId(String newWallId) {
    return new DimensionLineReference(newWallId, this.feature, this.parameter,
        this.reversedParameter);
  }

  /** Returns the equivalent reference for the wall with reversed direction. */
  public DimensionLineReference reversedWall() {
    Feature reversed;
    switch (this.feature) {
      case LEFT_START: reversed = Feature.RIGHT_END; break;
      case LEFT_END: reversed = Feature.RIGHT_START; break;
      case RIGHT_START: reversed = Feature.LEFT_END; break;
      case RIGHT_END: reversed = Feature.LEFT_START; break;
      case LEFT_FACE: reversed = Feature.RIGHT_FACE; break;
      case RIGHT_FACE: reversed = Feature.LEFT_FACE; break;
      case START_FACE: reversed = Feature.END_FACE; break;
      case END_FACE: reversed = Feature.START_FACE; break;
      default: throw new IllegalStateException();
    }
    // Reversing a wall swaps its start with its end and its left with its right. Old face points
    // then run against the new face direction, so the flag flips. For corner points first equals
    // last, so the flag has no effect.
    boolean face = this.feature.name().endsWith("FACE");
    return new DimensionLineReference(this.wallId, reversed, this.parameter,
        face ? !this.reversedParameter : this.reversedParameter);
  }

  /** Swaps left and right features when the wall is mirrored. */
  public DimensionLineReference mirroredWall() {
    Feature mirrored = this.feature;
    if (this.feature == Feature.LEFT_START) {
      mirrored = Feature.RIGHT_START;
    } else if (this.feature == Feature.LEFT_END) {
      mirrored = Feature.RIGHT_END;
    } else if (this.feature == Feature.RIGHT_START) {
      mirrored = Feature.LEFT_START;
    } else if (this.feature == Feature.RIGHT_END) {
      mirrored = Feature.LEFT_END;
    } else if (this.feature == Feature.LEFT_FACE) {
      mirrored = Feature.RIGHT_FACE;
    } else if (this.feature == Feature.RIGHT_FACE) {
      mirrored = Feature.LEFT_FACE;
    }
    // Mirroring keeps the lateral faces' direction but runs the start and end faces from point 3
    // to 0, so only those two flip.
    boolean face = this.feature == Feature.START_FACE
        || this.feature == Feature.END_FACE;
    return new DimensionLineReference(this.wallId, mirrored, this.parameter,
        face ? !this.reversedParameter : this.reversedParameter);
  }

  /**
   * Resolves the reference using wall geometry and a four-point contour.
   *
   * @return x, y, or null when the referenced geometry is not representable
   */
  public float[] resolve(Wall wall, float [][] contour) {
    if (!isSupported(wall) || contour.length != 4) {
      return null;
    }
    // Relies on every Feature name existing in GeometricReference.Feature, which also has AXIS.
    GeometricReference.Feature nativeFeature =
        GeometricReference.Feature.valueOf(this.feature.name());
    int first = nativeFeature.getFirstContourPoint();
    int last = nativeFeature.getLastContourPoint();
    // A reversed parameter is measured from the last point. For example, with first (0,0), last
    // (100,20) and parameter 0.25, the result is (25,5), or (75,15) when reversed.
    double value = this.reversedParameter ? 1 - this.parameter : this.parameter;
    float x = (float)(contour [first][0]
        + ((double)contour [last][0] - contour [first][0]) * value);
    float y = (float)(contour [first][1]
        + ((double)contour [last][1] - contour [first][1]) * value);
    // Non-finite contour coordinates give null rather than an unusable point.
    if (Float.isNaN(x) || Float.isInfinite(x) || Float.isNaN(y)
        || Float.isInfinite(y)) {
      return null;
    }
    return new float [] {x, y};
  }

  /**
   * Returns true for straight walls with a positive finite length and thickness,
   * whose neighbors are straight too.
   */
  public static boolean isSupported(Wall wall) {
    // An arc extent of null or 0 means straight. A NaN length fails the > 0 test.
    return wall != null && wall.getLength() > 0 && wall.getThickness() > 0
        && !Float.isInfinite(wall.getLength())
        && (wall.getArcExtent() == null || wall.getArcExtent() == 0)
        && straightNeighbor(wall.getWallAtStart())
        && straightNeighbor(wall.getWallAtEnd());
  }

  /**
   * A wall with no neighbor at that end counts as straight.
   */
  private static boolean straightNeighbor(Wall neighbor) {
    return neighbor == null || neighbor.getArcExtent() == null
        || neighbor.getArcExtent() == 0;
  }
}

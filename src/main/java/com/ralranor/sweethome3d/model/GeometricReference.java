/*
 * Turns a wall and one of its features into a line segment in plan coordinates, by one of three
 * paths: the wall axis, a lateral face offset from the axis by half the thickness, or two points
 * taken from a four-point contour. Each factory computes both endpoints once and stores them as
 * doubles, and the representation records which path produced them. For corners, the contour is
 * used only at an end joined to another wall. Each Feature names the contour point indices it
 * spans, and a point feature repeats the same index.
 */
package com.ralranor.sweethome3d.model;

/**
 * Geometry resolved from an indexed wall reference.
 */
public final class GeometricReference {
  /** A topological wall feature. {@link #AXIS} is the centreline. */
  public enum Feature {
    /**
     * AXIS uses -1 for both indices, so it spans no contour point: contour() rejects it and
     * isPoint() returns false for it.
     */
    AXIS(-1, -1),
    LEFT_START(0, 0),
    LEFT_END(1, 1),
    RIGHT_END(2, 2),
    RIGHT_START(3, 3),
    /**
     * Right-side indices run from 3 at the start to 2 at the end, so RIGHT_FACE goes from 3 to 2.
     */
    LEFT_FACE(0, 1),
    RIGHT_FACE(3, 2),
    START_FACE(0, 3),
    END_FACE(1, 2);

    private final int first;
    private final int last;

    Feature(int first, int last) {
      this.first = first;
      this.last = last;
    }

    public int getFirstContourPoint() {
      return this.first;
    }

    public int getLastContourPoint() {
      return this.last;
    }

    /**
     * True only for the four corner features; the first >= 0 test keeps AXIS out even though its
     * two indices are equal.
     */
    public boolean isPoint() {
      return this.first >= 0 && this.first == this.last;
    }
  }

  /** How the referenced geometry was obtained. */
  public enum Representation {
    AXIS,
    NOMINAL_FACE,
    NATIVE_CONTOUR
  }

  private final Wall wall;
  private final Feature feature;
  private final Representation representation;
  private final double xStart;
  private final double yStart;
  private final double xEnd;
  private final double yEnd;

  private GeometricReference(Wall wall, Feature feature, Representation representation,
                             double xStart, double yStart, double xEnd, double yEnd) {
    this.wall = wall;
    this.feature = feature;
    this.representation = representation;
    this.xStart = xStart;
    this.yStart = yStart;
    this.xEnd = xEnd;
    this.yEnd = yEnd;
  }

  /** Creates a wall-axis reference. */
  public static GeometricReference axis(Wall wall) {
    return new GeometricReference(wall, Feature.AXIS, Representation.AXIS,
        wall.getXStart(), wall.getYStart(), wall.getXEnd(), wall.getYEnd());
  }

  /** Creates a nominal lateral face reference. */
  public static GeometricReference nominalFace(Wall wall, Feature feature) {
    if (feature != Feature.LEFT_FACE && feature != Feature.RIGHT_FACE) {
      throw new IllegalArgumentException("Only lateral faces are nominal lines");
    }
    // The right face is offset by plus half the thickness along the right normal and the left face
    // by minus half; with thickness 10 each face lies 5 from the axis.
    double [] normal = rightNormal(wall,
        feature == Feature.RIGHT_FACE ? wall.getThickness() / 2.0 : -wall.getThickness() / 2.0);
    return new GeometricReference(wall, feature, Representation.NOMINAL_FACE,
        wall.getXStart() + normal [0], wall.getYStart() + normal [1],
        wall.getXEnd() + normal [0], wall.getYEnd() + normal [1]);
  }

  /** Creates a native contour reference from a four-point polygon. */
  public static GeometricReference contour(Wall wall, Feature feature,
                                           float [][] points) {
    // The points array must hold exactly four entries, indexed as in Feature.
    if (feature == Feature.AXIS || points.length != 4) {
      throw new IllegalArgumentException("No such contour feature");
    }
    float [] first = points [feature.getFirstContourPoint()];
    float [] last = points [feature.getLastContourPoint()];
    return new GeometricReference(wall, feature, Representation.NATIVE_CONTOUR,
        first [0], first [1], last [0], last [1]);
  }

  /** Creates the four corner references of a straight wall. */
  public static GeometricReference [] corners(Wall wall) {
    // For a wall from (0,0) to (100,0) with thickness 20, dx=100 and dy=0, so the normal is
    // (0,10): the right start is (0,10) and the left start is (0,-10).
    double [] normal = rightNormal(wall, wall.getThickness() / 2.0);
    // The contour is read only when at least one neighbour exists; an unjoined wall always gets
    // nominal corners.
    float [][] contour = wall.getWallAtStart() != null
        || wall.getWallAtEnd() != null ? wall.getPoints() : null;
    boolean nativeCorners = contour != null && contour.length == 4;
    // The order is right start, left start, right end, left end; each end uses contour points only
    // if a wall is joined at that same end.
    return new GeometricReference [] {
        corner(wall, Feature.RIGHT_START,
               wall.getXStart() + normal [0], wall.getYStart() + normal [1],
               nativeCorners && wall.getWallAtStart() != null, contour),
        corner(wall, Feature.LEFT_START,
               wall.getXStart() - normal [0], wall.getYStart() - normal [1],
               nativeCorners && wall.getWallAtStart() != null, contour),
        corner(wall, Feature.RIGHT_END,
               wall.getXEnd() + normal [0], wall.getYEnd() + normal [1],
               nativeCorners && wall.getWallAtEnd() != null, contour),
        corner(wall, Feature.LEFT_END,
               wall.getXEnd() - normal [0], wall.getYEnd() - normal [1],
               nativeCorners && wall.getWallAtEnd() != null, contour)
    };
  }

  private static GeometricReference corner(Wall wall, Feature feature,
                                           double x, double y,
                                           boolean nativeCorner,
                                           float [][] contour) {
    // A nominal corner stores the same point as both start and end, giving a zero-length segment
    // marked NOMINAL_FACE.
    return nativeCorner ? contour(wall, feature, contour)
        : new GeometricReference(wall, feature, Representation.NOMINAL_FACE,
            x, y, x, y);
  }

  private static double [] rightNormal(Wall wall, double distance) {
    double dx = (double)wall.getXEnd() - wall.getXStart();
    double dy = (double)wall.getYEnd() - wall.getYStart();
    double length = Math.hypot(dx, dy);
    return new double [] {-dy / length * distance, dx / length * distance};
  }

  public Wall getWall() { return this.wall; }
  public Feature getFeature() { return this.feature; }
  public Representation getRepresentation() { return this.representation; }
  public double getXStart() { return this.xStart; }
  public double getYStart() { return this.yStart; }
  public double getXEnd() { return this.xEnd; }
  public double getYEnd() { return this.yEnd; }

  /** Returns a line sampled at the feature endpoints. */
  public float [][] toLine() {
    // The stored doubles are narrowed to float here, so nearby values may collapse to the same
    // float.
    return new float [][] {{(float)this.xStart, (float)this.yStart},
        {(float)this.xEnd, (float)this.yEnd}};
  }

  public boolean isSameFeature(GeometricReference other) {
    // Walls are compared by identity and the representation and coordinates are ignored, so a
    // nominal and a contour reference to one feature of the same wall match.
    return other != null && other.wall == this.wall && other.feature == this.feature;
  }

  @Override
  public String toString() {
    return this.feature + "/" + this.representation + " " + this.wall.getId();
  }
}

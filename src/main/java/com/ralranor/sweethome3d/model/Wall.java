package com.ralranor.sweethome3d.model;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * A wall of a home, drawn along the line from its start to its end point, straight or round.
 * Plan coordinates are in cm with y pointing down; its left face lies on the (dy,-dx) side.
 */
public class Wall extends HomeObject implements Selectable, Elevatable {
  private static final long serialVersionUID = 1L;

  public enum Property {X_START, Y_START, X_END, Y_END, WALL_AT_START, WALL_AT_END, THICKNESS,
      HEIGHT, HEIGHT_AT_END, ARC_EXTENT, LEFT_SIDE_COLOR, LEFT_SIDE_TEXTURE, LEFT_SIDE_SHININESS,
      LEFT_SIDE_BASEBOARD, RIGHT_SIDE_COLOR, RIGHT_SIDE_TEXTURE, RIGHT_SIDE_SHININESS,
      RIGHT_SIDE_BASEBOARD, PATTERN, TOP_COLOR, LEVEL}

  /**
   * Joined ends farther than this many thicknesses from the wall end keep a square cap.
   */
  private static final float MITER_LIMIT = 10;

  private float        xStart;
  private float        yStart;
  private float        xEnd;
  private float        yEnd;
  private Wall         wallAtStart;
  private Wall         wallAtEnd;
  private float        thickness;
  private Float        height;
  private Float        heightAtEnd;
  private Float        arcExtent;
  private Integer      leftSideColor;
  private HomeTexture  leftSideTexture;
  private float        leftSideShininess;
  private Baseboard    leftSideBaseboard;
  private Integer      rightSideColor;
  private HomeTexture  rightSideTexture;
  private float        rightSideShininess;
  private Baseboard    rightSideBaseboard;
  private TextureImage pattern;
  private Integer      topColor;
  private Level        level;

  public Wall(float xStart, float yStart, float xEnd, float yEnd, float thickness, float height) {
    this(createId("wall"), xStart, yStart, xEnd, yEnd, thickness, height);
  }

  public Wall(String id, float xStart, float yStart, float xEnd, float yEnd, float thickness,
              Float height) {
    super(id);
    this.xStart = xStart;
    this.yStart = yStart;
    this.xEnd = xEnd;
    this.yEnd = yEnd;
    this.thickness = thickness;
    this.height = height;
  }

  public float getXStart() {
    return this.xStart;
  }

  public void setXStart(float xStart) {
    if (xStart != this.xStart) {
      float old = this.xStart;
      this.xStart = xStart;
      firePropertyChange(Property.X_START.name(), old, xStart);
    }
  }

  public float getYStart() {
    return this.yStart;
  }

  public void setYStart(float yStart) {
    if (yStart != this.yStart) {
      float old = this.yStart;
      this.yStart = yStart;
      firePropertyChange(Property.Y_START.name(), old, yStart);
    }
  }

  public float getXEnd() {
    return this.xEnd;
  }

  public void setXEnd(float xEnd) {
    if (xEnd != this.xEnd) {
      float old = this.xEnd;
      this.xEnd = xEnd;
      firePropertyChange(Property.X_END.name(), old, xEnd);
    }
  }

  public float getYEnd() {
    return this.yEnd;
  }

  public void setYEnd(float yEnd) {
    if (yEnd != this.yEnd) {
      float old = this.yEnd;
      this.yEnd = yEnd;
      firePropertyChange(Property.Y_END.name(), old, yEnd);
    }
  }

  /**
   * Returns the length of the wall, along its arc when it is round.
   */
  public float getLength() {
    if (!isRound()) {
      return getStartPointToEndPointDistance();
    }
    double radius = Math.hypot(getXArcCircleCenter() - this.xStart, getYArcCircleCenter() - this.yStart);
    return (float)(Math.abs(this.arcExtent) * radius);
  }

  public float getStartPointToEndPointDistance() {
    return (float)Math.hypot(this.xEnd - this.xStart, this.yEnd - this.yStart);
  }

  public Wall getWallAtStart() {
    return this.wallAtStart;
  }

  /**
   * Joins the start of this wall to <code>wallAtStart</code>; the other wall is left as it is.
   */
  public void setWallAtStart(Wall wallAtStart) {
    if (wallAtStart != this.wallAtStart) {
      Wall old = this.wallAtStart;
      this.wallAtStart = wallAtStart;
      firePropertyChange(Property.WALL_AT_START.name(), old, wallAtStart);
    }
  }

  public Wall getWallAtEnd() {
    return this.wallAtEnd;
  }

  /**
   * Joins the end of this wall to <code>wallAtEnd</code>; the other wall is left as it is.
   */
  public void setWallAtEnd(Wall wallAtEnd) {
    if (wallAtEnd != this.wallAtEnd) {
      Wall old = this.wallAtEnd;
      this.wallAtEnd = wallAtEnd;
      firePropertyChange(Property.WALL_AT_END.name(), old, wallAtEnd);
    }
  }

  public float getThickness() {
    return this.thickness;
  }

  public void setThickness(float thickness) {
    if (thickness != this.thickness) {
      float old = this.thickness;
      this.thickness = thickness;
      firePropertyChange(Property.THICKNESS.name(), old, thickness);
    }
  }

  /**
   * Returns the height of the wall at its start, or <code>null</code> for the home's wall height.
   */
  public Float getHeight() {
    return this.height;
  }

  public void setHeight(Float height) {
    if (height != this.height && (height == null || !height.equals(this.height))) {
      Float old = this.height;
      this.height = height;
      firePropertyChange(Property.HEIGHT.name(), old, height);
    }
  }

  /**
   * Returns the height at the end of a sloping wall, or <code>null</code> when its height is
   * constant.
   */
  public Float getHeightAtEnd() {
    return this.heightAtEnd;
  }

  public void setHeightAtEnd(Float heightAtEnd) {
    if (heightAtEnd != this.heightAtEnd
        && (heightAtEnd == null || !heightAtEnd.equals(this.heightAtEnd))) {
      Float old = this.heightAtEnd;
      this.heightAtEnd = heightAtEnd;
      firePropertyChange(Property.HEIGHT_AT_END.name(), old, heightAtEnd);
    }
  }

  public boolean isTrapezoidal() {
    return this.height != null && this.heightAtEnd != null && !this.height.equals(this.heightAtEnd);
  }

  /**
   * Returns the signed angle in radians swept around the arc center from the start to the end
   * point, or <code>null</code> for a straight wall.
   */
  public Float getArcExtent() {
    return this.arcExtent;
  }

  public void setArcExtent(Float arcExtent) {
    if (arcExtent != this.arcExtent && (arcExtent == null || !arcExtent.equals(this.arcExtent))) {
      Float old = this.arcExtent;
      this.arcExtent = arcExtent;
      firePropertyChange(Property.ARC_EXTENT.name(), old, arcExtent);
    }
  }

  private boolean isRound() {
    return this.arcExtent != null && this.arcExtent.floatValue() != 0
        && (this.xStart != this.xEnd || this.yStart != this.yEnd);
  }

  /**
   * Returns the abscissa of the center of the arc, or of the middle of a straight wall.
   */
  public float getXArcCircleCenter() {
    return (float)getArcCircleCenter() [0];
  }

  public float getYArcCircleCenter() {
    return (float)getArcCircleCenter() [1];
  }

  private double [] getArcCircleCenter() {
    double xMiddle = (this.xStart + this.xEnd) / 2.;
    double yMiddle = (this.yStart + this.yEnd) / 2.;
    if (!isRound()) {
      return new double [] {xMiddle, yMiddle};
    }
    double length = Math.hypot(this.xEnd - this.xStart, this.yEnd - this.yStart);
    double ux = (this.xEnd - this.xStart) / length;
    double uy = (this.yEnd - this.yStart) / length;
    // Rotating the start by +extent around the center reaches the end
    double offset = length / 2 / Math.tan(this.arcExtent / 2.);
    return new double [] {xMiddle - uy * offset, yMiddle + ux * offset};
  }

  public Integer getLeftSideColor() {
    return this.leftSideColor;
  }

  public void setLeftSideColor(Integer leftSideColor) {
    if (leftSideColor != this.leftSideColor
        && (leftSideColor == null || !leftSideColor.equals(this.leftSideColor))) {
      Integer old = this.leftSideColor;
      this.leftSideColor = leftSideColor;
      firePropertyChange(Property.LEFT_SIDE_COLOR.name(), old, leftSideColor);
    }
  }

  public HomeTexture getLeftSideTexture() {
    return this.leftSideTexture;
  }

  public void setLeftSideTexture(HomeTexture leftSideTexture) {
    if (leftSideTexture != this.leftSideTexture
        && (leftSideTexture == null || !leftSideTexture.equals(this.leftSideTexture))) {
      HomeTexture old = this.leftSideTexture;
      this.leftSideTexture = leftSideTexture;
      firePropertyChange(Property.LEFT_SIDE_TEXTURE.name(), old, leftSideTexture);
    }
  }

  public float getLeftSideShininess() {
    return this.leftSideShininess;
  }

  public void setLeftSideShininess(float leftSideShininess) {
    if (leftSideShininess != this.leftSideShininess) {
      float old = this.leftSideShininess;
      this.leftSideShininess = leftSideShininess;
      firePropertyChange(Property.LEFT_SIDE_SHININESS.name(), old, leftSideShininess);
    }
  }

  public Baseboard getLeftSideBaseboard() {
    return this.leftSideBaseboard;
  }

  public void setLeftSideBaseboard(Baseboard leftSideBaseboard) {
    if (leftSideBaseboard != this.leftSideBaseboard
        && (leftSideBaseboard == null || !leftSideBaseboard.equals(this.leftSideBaseboard))) {
      Baseboard old = this.leftSideBaseboard;
      this.leftSideBaseboard = leftSideBaseboard;
      firePropertyChange(Property.LEFT_SIDE_BASEBOARD.name(), old, leftSideBaseboard);
    }
  }

  public Integer getRightSideColor() {
    return this.rightSideColor;
  }

  public void setRightSideColor(Integer rightSideColor) {
    if (rightSideColor != this.rightSideColor
        && (rightSideColor == null || !rightSideColor.equals(this.rightSideColor))) {
      Integer old = this.rightSideColor;
      this.rightSideColor = rightSideColor;
      firePropertyChange(Property.RIGHT_SIDE_COLOR.name(), old, rightSideColor);
    }
  }

  public HomeTexture getRightSideTexture() {
    return this.rightSideTexture;
  }

  public void setRightSideTexture(HomeTexture rightSideTexture) {
    if (rightSideTexture != this.rightSideTexture
        && (rightSideTexture == null || !rightSideTexture.equals(this.rightSideTexture))) {
      HomeTexture old = this.rightSideTexture;
      this.rightSideTexture = rightSideTexture;
      firePropertyChange(Property.RIGHT_SIDE_TEXTURE.name(), old, rightSideTexture);
    }
  }

  public float getRightSideShininess() {
    return this.rightSideShininess;
  }

  public void setRightSideShininess(float rightSideShininess) {
    if (rightSideShininess != this.rightSideShininess) {
      float old = this.rightSideShininess;
      this.rightSideShininess = rightSideShininess;
      firePropertyChange(Property.RIGHT_SIDE_SHININESS.name(), old, rightSideShininess);
    }
  }

  public Baseboard getRightSideBaseboard() {
    return this.rightSideBaseboard;
  }

  public void setRightSideBaseboard(Baseboard rightSideBaseboard) {
    if (rightSideBaseboard != this.rightSideBaseboard
        && (rightSideBaseboard == null || !rightSideBaseboard.equals(this.rightSideBaseboard))) {
      Baseboard old = this.rightSideBaseboard;
      this.rightSideBaseboard = rightSideBaseboard;
      firePropertyChange(Property.RIGHT_SIDE_BASEBOARD.name(), old, rightSideBaseboard);
    }
  }

  public TextureImage getPattern() {
    return this.pattern;
  }

  public void setPattern(TextureImage pattern) {
    if (pattern != this.pattern && (pattern == null || !pattern.equals(this.pattern))) {
      TextureImage old = this.pattern;
      this.pattern = pattern;
      firePropertyChange(Property.PATTERN.name(), old, pattern);
    }
  }

  public Integer getTopColor() {
    return this.topColor;
  }

  public void setTopColor(Integer topColor) {
    if (topColor != this.topColor && (topColor == null || !topColor.equals(this.topColor))) {
      Integer old = this.topColor;
      this.topColor = topColor;
      firePropertyChange(Property.TOP_COLOR.name(), old, topColor);
    }
  }

  public Level getLevel() {
    return this.level;
  }

  public void setLevel(Level level) {
    if (level != this.level) {
      Level old = this.level;
      this.level = level;
      firePropertyChange(Property.LEVEL.name(), old, level);
    }
  }

  public boolean isAtLevel(Level level) {
    return this.level == level;
  }

  /**
   * Returns the outline of the wall without baseboards: for a straight wall the 4 points
   * left start, left end, right end, right start; for a round wall the left face from start to
   * end followed by the right face from end to start, point i facing point n-1-i.
   */
  public float [][] getPoints() {
    return getPoints(false);
  }

  /**
   * Returns a new array with the outline of the wall, with its baseboards if
   * <code>includeBaseboards</code> is true. Joined ends are mitred on the faces of the joined
   * wall.
   */
  public float [][] getPoints(boolean includeBaseboards) {
    float leftHalf = this.thickness / 2 + baseboardThickness(this.leftSideBaseboard, includeBaseboards);
    float rightHalf = this.thickness / 2 + baseboardThickness(this.rightSideBaseboard, includeBaseboards);
    double [][] axis = getAxisStations();
    int count = axis.length;
    float [][] points = new float [2 * count][];
    for (int i = 0; i < count; i++) {
      double [] station = axis [i];
      // station = {x, y, tangent x, tangent y}; the left normal is (ty, -tx)
      points [i] = new float [] {(float)(station [0] + station [3] * leftHalf),
                                 (float)(station [1] - station [2] * leftHalf)};
      points [2 * count - 1 - i] = new float [] {(float)(station [0] - station [3] * rightHalf),
                                                 (float)(station [1] + station [2] * rightHalf)};
    }
    if (this.wallAtStart != null) {
      miter(points, true, axis [0], includeBaseboards);
    }
    if (this.wallAtEnd != null) {
      miter(points, false, axis [count - 1], includeBaseboards);
    }
    return points;
  }

  private static float baseboardThickness(Baseboard baseboard, boolean includeBaseboards) {
    return includeBaseboards && baseboard != null ? baseboard.getThickness() : 0;
  }

  /**
   * Returns the stations of the wall axis as {x, y, unit tangent x, unit tangent y}.
   */
  private double [][] getAxisStations() {
    double dx = this.xEnd - this.xStart;
    double dy = this.yEnd - this.yStart;
    double length = Math.hypot(dx, dy);
    if (!isRound()) {
      double ux = length > 0 ? dx / length : 1;
      double uy = length > 0 ? dy / length : 0;
      return new double [][] {{this.xStart, this.yStart, ux, uy}, {this.xEnd, this.yEnd, ux, uy}};
    }
    double [] center = getArcCircleCenter();
    double radius = Math.hypot(this.xStart - center [0], this.yStart - center [1]);
    double extent = this.arcExtent;
    // Chords stray at most 0.1 cm from the arc
    double step = 4 * Math.asin(Math.sqrt(Math.min(0.1 / (2 * radius), 1)));
    int segments = Math.max(2, Math.min(500, (int)Math.ceil(Math.abs(extent) / step)));
    double startAngle = Math.atan2(this.yStart - center [1], this.xStart - center [0]);
    double sign = Math.signum(extent);
    double [][] stations = new double [segments + 1][];
    for (int i = 0; i <= segments; i++) {
      double angle = startAngle + extent * i / segments;
      double x = i == 0 ? this.xStart : (i == segments ? this.xEnd : center [0] + radius * Math.cos(angle));
      double y = i == 0 ? this.yStart : (i == segments ? this.yEnd : center [1] + radius * Math.sin(angle));
      // The tangent turns with the sweep direction
      stations [i] = new double [] {x, y, -Math.sin(angle) * sign, Math.cos(angle) * sign};
    }
    return stations;
  }

  /**
   * Moves the two corners of a joined end to the faces of the joined wall.
   */
  private void miter(float [][] points, boolean atStart, double [] station, boolean includeBaseboards) {
    Wall joined = atStart ? this.wallAtStart : this.wallAtEnd;
    int n = points.length;
    int leftIndex = atStart ? 0 : n / 2 - 1;
    int rightIndex = atStart ? n - 1 : n / 2;
    double [][] joinedFaces = joined.getFaceLinesAt(this,
        atStart ? this.xStart : this.xEnd, atStart ? this.yStart : this.yEnd,
        atStart ? this.xEnd : this.xStart, atStart ? this.yEnd : this.yStart, includeBaseboards);
    // Which face of the joined wall meets which face of this wall
    double [] leftTarget;
    double [] rightTarget;
    if (joinedFaces.length == 1) {
      leftTarget = rightTarget = joinedFaces [0];
    } else {
      boolean sameDirection = joinedFaces [2][0] > 0 == atStart;
      leftTarget = sameDirection ? joinedFaces [0] : joinedFaces [1];
      rightTarget = sameDirection ? joinedFaces [1] : joinedFaces [0];
    }
    double limit = MITER_LIMIT * Math.max(this.thickness, joined.thickness);
    moveCorner(points [leftIndex], station, leftTarget, limit);
    moveCorner(points [rightIndex], station, rightTarget, limit);
  }

  /**
   * Moves the corner along its face line, of direction the station tangent, to the target line.
   */
  private void moveCorner(float [] corner, double [] station, double [] target, double limit) {
    double ux = station [2];
    double uy = station [3];
    double cross = ux * target [3] - uy * target [2];
    if (Math.abs(cross) < 1E-6) {
      return;
    }
    double t = ((target [0] - corner [0]) * target [3] - (target [1] - corner [1]) * target [2]) / cross;
    double x = corner [0] + ux * t;
    double y = corner [1] + uy * t;
    if (Math.hypot(x - station [0], y - station [1]) <= limit) {
      corner [0] = (float)x;
      corner [1] = (float)y;
    }
  }

  /**
   * Returns the face lines {x, y, ux, uy} of this wall where <code>wall</code> joins it at the
   * point (x, y) coming from (xOther, yOther): its left and right faces followed by {1} when the
   * joint is at the end of this wall or {-1} at its start, or only the face turned towards
   * the joining wall when it abuts this wall elsewhere.
   */
  private double [][] getFaceLinesAt(Wall wall, double x, double y,
                                     double xOther, double yOther, boolean includeBaseboards) {
    double leftHalf = this.thickness / 2 + baseboardThickness(this.leftSideBaseboard, includeBaseboards);
    double rightHalf = this.thickness / 2 + baseboardThickness(this.rightSideBaseboard, includeBaseboards);
    double [][] axis = getAxisStations();
    double [] start = axis [0];
    double [] end = axis [axis.length - 1];
    boolean atStart = this.wallAtStart == wall;
    boolean atEnd = this.wallAtEnd == wall;
    if (atStart && atEnd) {
      atStart = Math.hypot(x - this.xStart, y - this.yStart) <= Math.hypot(x - this.xEnd, y - this.yEnd);
      atEnd = !atStart;
    }
    if (atStart || atEnd) {
      double [] station = atStart ? start : end;
      return new double [][] {
          faceLine(station, leftHalf), faceLine(station, -rightHalf), {atEnd ? 1 : -1}};
    }
    // The joining wall abuts a face: keep the face on its side, at the station nearest to it
    double [] nearest = axis [0];
    for (double [] station : axis) {
      if (Math.hypot(station [0] - x, station [1] - y) < Math.hypot(nearest [0] - x, nearest [1] - y)) {
        nearest = station;
      }
    }
    double side = (xOther - nearest [0]) * nearest [3] - (yOther - nearest [1]) * nearest [2];
    return new double [][] {side >= 0 ? faceLine(nearest, leftHalf) : faceLine(nearest, -rightHalf)};
  }

  private static double [] faceLine(double [] station, double offset) {
    return new double [] {station [0] + station [3] * offset, station [1] - station [2] * offset,
                          station [2], station [3]};
  }

  public boolean intersectsRectangle(float x0, float y0, float x1, float y1) {
    return ModelGeometry.intersectsRectangle(getPoints(), true, x0, y0, x1, y1);
  }

  public boolean containsPoint(float x, float y, float margin) {
    return containsPoint(x, y, false, margin);
  }

  public boolean containsPoint(float x, float y, boolean includeBaseboards, float margin) {
    return ModelGeometry.containsPoint(getPoints(includeBaseboards), true, x, y, margin);
  }

  public void move(float dx, float dy) {
    setXStart(this.xStart + dx);
    setYStart(this.yStart + dy);
    setXEnd(this.xEnd + dx);
    setYEnd(this.yEnd + dy);
  }

  /**
   * Returns copies of the given walls with the same ids, joined among themselves as the
   * originals are; joins to walls outside the list are dropped.
   */
  public static List<Wall> clone(List<Wall> walls) {
    Map<Wall, Wall> copies = new IdentityHashMap<Wall, Wall>();
    List<Wall> result = new ArrayList<Wall>(walls.size());
    for (Wall wall : walls) {
      Wall copy = wall.clone();
      copies.put(wall, copy);
      result.add(copy);
    }
    for (Wall copy : result) {
      copy.wallAtStart = copies.get(copy.wallAtStart);
      copy.wallAtEnd = copies.get(copy.wallAtEnd);
    }
    return result;
  }

  @Override
  public Wall duplicate() {
    return (Wall)super.duplicate();
  }

  @Override
  public Wall clone() {
    return (Wall)super.clone();
  }
}

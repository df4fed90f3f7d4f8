/*
 * Models a room as a polygon of plan points plus separate settings for the name label, the area
 * text, the floor, the ceiling and the level. Each setter fires a property change named after its
 * Property constant, and only when the value really changes. The point array belongs to the room
 * alone: it is copied on construction, on every read through getPoints, on every write and in
 * clone, so callers never hold the array the room currently stores. addPoint, removePoint and move
 * build a new array and pass it through setPoints, so each edit yields a single POINTS event.
 */
package com.ralranor.sweethome3d.model;

/**
 * A room of a home, a polygon with a name, an area text, a floor and a ceiling.
 */
public class Room extends HomeObject implements Selectable, Elevatable {
  private static final long serialVersionUID = 1L;

  /**
   * Each constant's name() is the property name passed to firePropertyChange, so renaming a
   * constant changes the event name that listeners receive.
   */
  public enum Property {NAME, NAME_X_OFFSET, NAME_Y_OFFSET, NAME_STYLE, NAME_ANGLE, POINTS,
      AREA_VISIBLE, AREA_X_OFFSET, AREA_Y_OFFSET, AREA_STYLE, AREA_ANGLE, FLOOR_VISIBLE, FLOOR_COLOR,
      FLOOR_TEXTURE, CEILING_VISIBLE, CEILING_COLOR, CEILING_TEXTURE, IMAGE_FLOOR, LEVEL}

  private String      name;
  private float       nameXOffset;
  private float       nameYOffset;
  private TextStyle   nameStyle;
  private float       nameAngle;
  /**
   * Each entry is an {x, y} pair in cm; the array is only ever replaced as a whole and is never
   * changed in place.
   */
  private float [][]  points;
  private boolean     areaVisible;
  private float       areaXOffset;
  private float       areaYOffset;
  private TextStyle   areaStyle;
  private float       areaAngle;
  private boolean     floorVisible;
  private Integer     floorColor;
  private HomeTexture floorTexture;
  private boolean     ceilingVisible;
  private Integer     ceilingColor;
  private HomeTexture ceilingTexture;
  private boolean     imageFloor;
  private Level       level;

  public Room(float [][] points) {
    this(createId("room"), points);
  }

  public Room(String id, float [][] points) {
    super(id);
    // Rejects zero or one point with IllegalStateException; a two-point room is accepted here.
    if (points.length <= 1) {
      throw new IllegalStateException("Room points must contain at least two points");
    }
    this.points = ModelGeometry.copy(points);
    this.areaVisible = true;
    // The name label starts offset by -40 along y, and the area text, floor and ceiling start
    // visible.
    this.nameYOffset = -40;
    this.floorVisible = true;
    this.ceilingVisible = true;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    // The identity test covers the same reference and two nulls; otherwise equals decides, so a
    // new but equal string fires nothing.
    if (name != this.name && (name == null || !name.equals(this.name))) {
      String old = this.name;
      this.name = name;
      firePropertyChange(Property.NAME.name(), old, name);
    }
  }

  public float getNameXOffset() {
    return this.nameXOffset;
  }

  public void setNameXOffset(float nameXOffset) {
    if (nameXOffset != this.nameXOffset) {
      float old = this.nameXOffset;
      this.nameXOffset = nameXOffset;
      firePropertyChange(Property.NAME_X_OFFSET.name(), old, nameXOffset);
    }
  }

  public float getNameYOffset() {
    return this.nameYOffset;
  }

  public void setNameYOffset(float nameYOffset) {
    if (nameYOffset != this.nameYOffset) {
      float old = this.nameYOffset;
      this.nameYOffset = nameYOffset;
      firePropertyChange(Property.NAME_Y_OFFSET.name(), old, nameYOffset);
    }
  }

  public TextStyle getNameStyle() {
    return this.nameStyle;
  }

  public void setNameStyle(TextStyle nameStyle) {
    // Styles are compared by reference here, so setting a distinct TextStyle that is equal by
    // value still fires NAME_STYLE.
    if (nameStyle != this.nameStyle) {
      TextStyle old = this.nameStyle;
      this.nameStyle = nameStyle;
      firePropertyChange(Property.NAME_STYLE.name(), old, nameStyle);
    }
  }

  public float getNameAngle() {
    return this.nameAngle;
  }

  public void setNameAngle(float nameAngle) {
    if (nameAngle != this.nameAngle) {
      float old = this.nameAngle;
      this.nameAngle = nameAngle;
      firePropertyChange(Property.NAME_ANGLE.name(), old, nameAngle);
    }
  }

  /**
   * Returns a copy of the points of this room, in cm.
   */
  public float [][] getPoints() {
    // A deep copy, so callers can edit the result without changing the room or skipping the POINTS
    // event.
    return ModelGeometry.copy(this.points);
  }

  public int getPointCount() {
    return this.points.length;
  }

  public void setPoints(float [][] points) {
    // deepEquals compares coordinates, so setting identical points fires nothing; the stored value
    // and the event's new value are separate copies, and the old value is the array just replaced.
    if (!java.util.Arrays.deepEquals(this.points, points)) {
      float [][] old = this.points;
      this.points = ModelGeometry.copy(points);
      firePropertyChange(Property.POINTS.name(), old, ModelGeometry.copy(points));
    }
  }

  /**
   * Adds a point at the given index.
   */
  public void addPoint(float x, float y, int index) {
    // Example: with p0, p1, p2 and index 1, the first copy takes p0, slot 1 gets (x, y) and the
    // second copy moves p1 and p2 to slots 2 and 3. Valid indexes run from 0 to getPointCount();
    // any other index makes the array access or arraycopy throw.
    float [][] newPoints = new float [this.points.length + 1][];
    System.arraycopy(this.points, 0, newPoints, 0, index);
    newPoints [index] = new float [] {x, y};
    System.arraycopy(this.points, index, newPoints, index + 1, this.points.length - index);
    setPoints(newPoints);
  }

  public void removePoint(int index) {
    // Removal is refused once the room has three or fewer points, so removing points never takes a
    // room below three.
    if (this.points.length <= 3) {
      throw new IllegalStateException("Room points must contain at least three points");
    }
    float [][] newPoints = new float [this.points.length - 1][];
    // Copies the points before index, then moves the later ones down by one; with four points and
    // index 1 the result is p0, p2, p3.
    System.arraycopy(this.points, 0, newPoints, 0, index);
    System.arraycopy(this.points, index + 1, newPoints, index, this.points.length - index - 1);
    setPoints(newPoints);
  }

  public boolean isAreaVisible() {
    return this.areaVisible;
  }

  public void setAreaVisible(boolean areaVisible) {
    if (areaVisible != this.areaVisible) {
      this.areaVisible = areaVisible;
      // The old value is the negation of the new one, because this branch runs only when the flag
      // actually changed.
      firePropertyChange(Property.AREA_VISIBLE.name(), !areaVisible, areaVisible);
    }
  }

  public float getAreaXOffset() {
    return this.areaXOffset;
  }

  public void setAreaXOffset(float areaXOffset) {
    if (areaXOffset != this.areaXOffset) {
      float old = this.areaXOffset;
      this.areaXOffset = areaXOffset;
      firePropertyChange(Property.AREA_X_OFFSET.name(), old, areaXOffset);
    }
  }

  public float getAreaYOffset() {
    return this.areaYOffset;
  }

  public void setAreaYOffset(float areaYOffset) {
    if (areaYOffset != this.areaYOffset) {
      float old = this.areaYOffset;
      this.areaYOffset = areaYOffset;
      firePropertyChange(Property.AREA_Y_OFFSET.name(), old, areaYOffset);
    }
  }

  public TextStyle getAreaStyle() {
    return this.areaStyle;
  }

  public void setAreaStyle(TextStyle areaStyle) {
    if (areaStyle != this.areaStyle) {
      TextStyle old = this.areaStyle;
      this.areaStyle = areaStyle;
      firePropertyChange(Property.AREA_STYLE.name(), old, areaStyle);
    }
  }

  public float getAreaAngle() {
    return this.areaAngle;
  }

  public void setAreaAngle(float areaAngle) {
    if (areaAngle != this.areaAngle) {
      float old = this.areaAngle;
      this.areaAngle = areaAngle;
      firePropertyChange(Property.AREA_ANGLE.name(), old, areaAngle);
    }
  }

  /**
   * Returns the area of the polygon of this room, in cm².
   */
  public float getArea() {
    // The sign of ModelGeometry's signed area depends on which way the points wind, so the
    // absolute value gives the area for either direction.
    return (float)Math.abs(ModelGeometry.signedArea(this.points));
  }

  /**
   * Returns <code>true</code> if the points of this room turn clockwise on screen.
   */
  public boolean isClockwise() {
    // A polygon whose signed area is zero counts as not clockwise.
    return ModelGeometry.signedArea(this.points) > 0;
  }

  public boolean isFloorVisible() {
    return this.floorVisible;
  }

  public void setFloorVisible(boolean floorVisible) {
    if (floorVisible != this.floorVisible) {
      this.floorVisible = floorVisible;
      firePropertyChange(Property.FLOOR_VISIBLE.name(), !floorVisible, floorVisible);
    }
  }

  public Integer getFloorColor() {
    return this.floorColor;
  }

  public void setFloorColor(Integer floorColor) {
    if (floorColor != this.floorColor && (floorColor == null || !floorColor.equals(this.floorColor))) {
      Integer old = this.floorColor;
      this.floorColor = floorColor;
      firePropertyChange(Property.FLOOR_COLOR.name(), old, floorColor);
    }
  }

  public HomeTexture getFloorTexture() {
    return this.floorTexture;
  }

  public void setFloorTexture(HomeTexture floorTexture) {
    if (floorTexture != this.floorTexture
        && (floorTexture == null || !floorTexture.equals(this.floorTexture))) {
      HomeTexture old = this.floorTexture;
      this.floorTexture = floorTexture;
      firePropertyChange(Property.FLOOR_TEXTURE.name(), old, floorTexture);
    }
  }

  public boolean isCeilingVisible() {
    return this.ceilingVisible;
  }

  public void setCeilingVisible(boolean ceilingVisible) {
    if (ceilingVisible != this.ceilingVisible) {
      this.ceilingVisible = ceilingVisible;
      firePropertyChange(Property.CEILING_VISIBLE.name(), !ceilingVisible, ceilingVisible);
    }
  }

  public Integer getCeilingColor() {
    return this.ceilingColor;
  }

  public void setCeilingColor(Integer ceilingColor) {
    if (ceilingColor != this.ceilingColor
        && (ceilingColor == null || !ceilingColor.equals(this.ceilingColor))) {
      Integer old = this.ceilingColor;
      this.ceilingColor = ceilingColor;
      firePropertyChange(Property.CEILING_COLOR.name(), old, ceilingColor);
    }
  }

  public HomeTexture getCeilingTexture() {
    return this.ceilingTexture;
  }

  public void setCeilingTexture(HomeTexture ceilingTexture) {
    if (ceilingTexture != this.ceilingTexture
        && (ceilingTexture == null || !ceilingTexture.equals(this.ceilingTexture))) {
      HomeTexture old = this.ceilingTexture;
      this.ceilingTexture = ceilingTexture;
      firePropertyChange(Property.CEILING_TEXTURE.name(), old, ceilingTexture);
    }
  }

  /**
   * Returns <code>true</code> if the floor of this room shows an image placed on the plan, whose
   * texture fits the room.
   */
  public boolean isImageFloor() {
    return this.imageFloor;
  }

  public void setImageFloor(boolean imageFloor) {
    if (imageFloor != this.imageFloor) {
      this.imageFloor = imageFloor;
      firePropertyChange(Property.IMAGE_FLOOR.name(), !imageFloor, imageFloor);
    }
  }

  public Level getLevel() {
    return this.level;
  }

  public void setLevel(Level level) {
    // Levels are compared by reference, as in isAtLevel, where null matches only a room that has
    // no level.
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
   * Returns the abscissa of the center of the bounding box of this room.
   */
  public float getXCenter() {
    // Takes the middle of the bounding box, not the polygon's centroid: the points (0,0), (100,0)
    // and (0,50) give 50, whereas the centroid's x would be 33.3.
    float xMin = Float.POSITIVE_INFINITY;
    float xMax = Float.NEGATIVE_INFINITY;
    for (float [] point : this.points) {
      xMin = Math.min(xMin, point [0]);
      xMax = Math.max(xMax, point [0]);
    }
    return (xMin + xMax) / 2;
  }

  public float getYCenter() {
    float yMin = Float.POSITIVE_INFINITY;
    float yMax = Float.NEGATIVE_INFINITY;
    for (float [] point : this.points) {
      yMin = Math.min(yMin, point [1]);
      yMax = Math.max(yMax, point [1]);
    }
    return (yMin + yMax) / 2;
  }

  public boolean intersectsRectangle(float x0, float y0, float x1, float y1) {
    return ModelGeometry.intersectsRectangle(this.points, true, x0, y0, x1, y1);
  }

  public boolean containsPoint(float x, float y, float margin) {
    return ModelGeometry.containsPoint(this.points, true, x, y, margin);
  }

  /**
   * Returns the index of the point of this room close to (x, y), or -1.
   */
  public int getPointIndexAt(float x, float y, float margin) {
    // Tests a square of half-side margin around each point rather than a circle, and returns the
    // first match in point order; with margin 5, point (100,0) matches the query (104,-3).
    for (int i = 0; i < this.points.length; i++) {
      if (Math.abs(x - this.points [i][0]) <= margin && Math.abs(y - this.points [i][1]) <= margin) {
        return i;
      }
    }
    return -1;
  }

  public void move(float dx, float dy) {
    // A zero move returns early, with no copy and no event; any other move sends the translated
    // copy through setPoints as one POINTS change.
    if (dx != 0 || dy != 0) {
      float [][] points = getPoints();
      ModelGeometry.translate(points, dx, dy);
      setPoints(points);
    }
  }

  @Override
  public Room duplicate() {
    return (Room)super.duplicate();
  }

  @Override
  public Room clone() {
    // Copying the points again means the clone never shares its points array with this room.
    Room clone = (Room)super.clone();
    clone.points = ModelGeometry.copy(this.points);
    return clone;
  }
}

/*
 * Models a measurement between two 3D end points, drawn at a perpendicular offset in the plan.
 * Every setter stores its value and fires a property change named after the matching Property
 * constant, but only when the value really differs. getLength and getPoints derive the measured
 * length and the drawn rectangle from the current fields. intersectsRectangle and containsPoint
 * hit-test that rectangle through ModelGeometry. move and setResolvedPlanPoints go through the
 * single setters, so listeners see one event per changed coordinate.
 */
package com.ralranor.sweethome3d.model;

/**
 * A dimension line in the plan, between its start and end points and drawn at an offset from
 * them; an elevation dimension line measures a vertical length instead.
 */
public class DimensionLine extends HomeObject implements Selectable, Elevatable {
  private static final long serialVersionUID = 1L;

  /**
   * The setters pass these names to firePropertyChange, so a listener filters on
   * Property.X.name().
   */
  public enum Property {X_START, Y_START, ELEVATION_START, X_END, Y_END, ELEVATION_END, OFFSET,
      PITCH, END_MARK_SIZE, LENGTH_STYLE, COLOR, LEVEL}

  private float     xStart;
  private float     yStart;
  private float     elevationStart;
  private float     xEnd;
  private float     yEnd;
  private float     elevationEnd;
  private float     offset;
  private float     pitch;
  private float     endMarkSize;
  private TextStyle lengthStyle;
  private Integer   color;
  private Level     level;

  /**
   * This plan-only form uses a generated id and puts both elevations at 0, so
   * isElevationDimensionLine is false for it.
   */
  public DimensionLine(float xStart, float yStart, float xEnd, float yEnd, float offset) {
    this(createId("dimensionLine"), xStart, yStart, 0, xEnd, yEnd, 0, offset);
  }

  public DimensionLine(String id, float xStart, float yStart, float elevationStart,
                       float xEnd, float yEnd, float elevationEnd, float offset) {
    super(id);
    this.xStart = xStart;
    this.yStart = yStart;
    this.elevationStart = elevationStart;
    this.xEnd = xEnd;
    this.yEnd = yEnd;
    this.elevationEnd = elevationEnd;
    this.offset = offset;
    // The end mark size starts at 10. Pitch stays 0, and length style, color and level stay null
    // until they are set.
    this.endMarkSize = 10;
  }

  public float getXStart() {
    return this.xStart;
  }

  public void setXStart(float xStart) {
    // Each setter fires only on a real change, so setting the value already held is silent.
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

  public float getElevationStart() {
    return this.elevationStart;
  }

  public void setElevationStart(float elevationStart) {
    if (elevationStart != this.elevationStart) {
      float old = this.elevationStart;
      this.elevationStart = elevationStart;
      firePropertyChange(Property.ELEVATION_START.name(), old, elevationStart);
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

  public float getElevationEnd() {
    return this.elevationEnd;
  }

  public void setElevationEnd(float elevationEnd) {
    if (elevationEnd != this.elevationEnd) {
      float old = this.elevationEnd;
      this.elevationEnd = elevationEnd;
      firePropertyChange(Property.ELEVATION_END.name(), old, elevationEnd);
    }
  }

  /**
   * Sets the plan coordinates of both ends at once, keeping the references of the ends.
   */
  public void setResolvedPlanPoints(float xStart, float yStart, float xEnd, float yEnd) {
    // Each call fires its own event, so a listener may see a state where only some coordinates
    // have moved. Elevations are left as they are.
    setXStart(xStart);
    setYStart(yStart);
    setXEnd(xEnd);
    setYEnd(yEnd);
  }

  public float getOffset() {
    return this.offset;
  }

  public void setOffset(float offset) {
    if (offset != this.offset) {
      float old = this.offset;
      this.offset = offset;
      firePropertyChange(Property.OFFSET.name(), old, offset);
    }
  }

  public float getPitch() {
    return this.pitch;
  }

  public void setPitch(float pitch) {
    if (pitch != this.pitch) {
      float old = this.pitch;
      this.pitch = pitch;
      firePropertyChange(Property.PITCH.name(), old, pitch);
    }
  }

  /**
   * Returns <code>true</code> if this dimension line measures an elevation at one point.
   */
  public boolean isElevationDimensionLine() {
    // Example: both ends at (100, 50) with elevations 0 and 250 gives true. Any plan distance
    // between the ends, or equal elevations, gives false.
    return this.xStart == this.xEnd && this.yStart == this.yEnd && this.elevationStart != this.elevationEnd;
  }

  public float getEndMarkSize() {
    return this.endMarkSize;
  }

  public void setEndMarkSize(float endMarkSize) {
    if (endMarkSize != this.endMarkSize) {
      float old = this.endMarkSize;
      this.endMarkSize = endMarkSize;
      firePropertyChange(Property.END_MARK_SIZE.name(), old, endMarkSize);
    }
  }

  /**
   * Returns the measured length, in cm.
   */
  public float getLength() {
    // This is the 3D distance, so it includes the elevation difference. Example: (0,0,0) to
    // (30,40,0) gives sqrt(900+1600) = 50. An elevation line from 0 to 250 gives 250.
    return (float)Math.sqrt((this.xEnd - this.xStart) * (this.xEnd - this.xStart)
        + (this.yEnd - this.yStart) * (this.yEnd - this.yStart)
        + (this.elevationEnd - this.elevationStart) * (this.elevationEnd - this.elevationStart));
  }

  public TextStyle getLengthStyle() {
    return this.lengthStyle;
  }

  public void setLengthStyle(TextStyle lengthStyle) {
    // The style is compared by reference, so an equal but distinct TextStyle instance still fires
    // an event.
    if (lengthStyle != this.lengthStyle) {
      TextStyle old = this.lengthStyle;
      this.lengthStyle = lengthStyle;
      firePropertyChange(Property.LENGTH_STYLE.name(), old, lengthStyle);
    }
  }

  public Integer getColor() {
    return this.color;
  }

  public void setColor(Integer color) {
    // The test is null-safe: two nulls or equal values fire nothing, while null replacing a color,
    // or a different value, fires.
    if (color != this.color && (color == null || !color.equals(this.color))) {
      Integer old = this.color;
      this.color = color;
      firePropertyChange(Property.COLOR.name(), old, color);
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
    // The level is compared by identity, so a null argument matches only a line without a level.
    return this.level == level;
  }

  /**
   * Returns the 4 points of the rectangle between the measured ends and the drawn line.
   */
  public float [][] getPoints() {
    // The offset vector is the direction of the line turned a quarter turn and scaled by offset,
    // and the sign of offset picks the side. If the ends share a plan point, atan2(0,0) is 0 and
    // the offset goes along +y.
    double angle = Math.atan2(this.yEnd - this.yStart, this.xEnd - this.xStart);
    float dx = (float)(-Math.sin(angle) * this.offset);
    float dy = (float)(Math.cos(angle) * this.offset);
    // Example: start (0,0), end (100,0), offset 20 gives angle 0, dx 0 and dy 20, so the points
    // are (0,0), (0,20), (100,20), (100,0). For a line from (0,0) to (0,100), dx becomes -20
    // instead.
    return new float [][] {{this.xStart, this.yStart}, {this.xStart + dx, this.yStart + dy},
                           {this.xEnd + dx, this.yEnd + dy}, {this.xEnd, this.yEnd}};
  }

  public boolean intersectsRectangle(float x0, float y0, float x1, float y1) {
    // The hit area is the whole rectangle from getPoints, so a point between the measured ends and
    // the drawn line counts as inside.
    return ModelGeometry.intersectsRectangle(getPoints(), true, x0, y0, x1, y1);
  }

  public boolean containsPoint(float x, float y, float margin) {
    return ModelGeometry.containsPoint(getPoints(), true, x, y, margin);
  }

  public void move(float dx, float dy) {
    // Only the plan coordinates shift and the elevations stay. Up to four events fire, with none
    // for an axis moved by 0.
    setXStart(this.xStart + dx);
    setYStart(this.yStart + dy);
    setXEnd(this.xEnd + dx);
    setYEnd(this.yEnd + dy);
  }

  @Override
  public DimensionLine duplicate() {
    // This narrows the return type so callers need no cast.
    return (DimensionLine)super.duplicate();
  }

  @Override
  public DimensionLine clone() {
    return (DimensionLine)super.clone();
  }
}

/*
 * Places a text at an x, y point of the plan, with an optional text style, color, rotation angle,
 * elevation and level. Each setter changes its field only when the new value differs, then calls
 * firePropertyChange with the matching Property name and the old and new values. For hit tests and
 * rectangle selection the label is treated as the single point (x, y).
 */
package com.ralranor.sweethome3d.model;

/**
 * A free text in the plan.
 */
public class Label extends HomeObject implements Selectable, Elevatable {
  private static final long serialVersionUID = 1L;

  public enum Property {TEXT, X, Y, STYLE, COLOR, ANGLE, ELEVATION, LEVEL}

  private String    text;
  private float     x;
  private float     y;
  private TextStyle style;
  private Integer   color;
  private float     angle;
  private float     elevation;
  private Level     level;

  public Label(String text, float x, float y) {
    this(createId("label"), text, x, y);
  }

  public Label(String id, String text, float x, float y) {
    super(id);
    this.text = text;
    this.x = x;
    this.y = y;
  }

  public String getText() {
    return this.text;
  }

  public void setText(String text) {
    // The reference test settles the same-object and both-null cases, and equals then catches
    // distinct but equal strings, so setting an equal text fires nothing, while replacing a text
    // with null or null with a text fires.
    if (text != this.text && (text == null || !text.equals(this.text))) {
      String old = this.text;
      this.text = text;
      firePropertyChange(Property.TEXT.name(), old, text);
    }
  }

  public float getX() {
    return this.x;
  }

  public void setX(float x) {
    if (x != this.x) {
      float old = this.x;
      this.x = x;
      firePropertyChange(Property.X.name(), old, x);
    }
  }

  public float getY() {
    return this.y;
  }

  public void setY(float y) {
    if (y != this.y) {
      float old = this.y;
      this.y = y;
      firePropertyChange(Property.Y.name(), old, y);
    }
  }

  public TextStyle getStyle() {
    return this.style;
  }

  public void setStyle(TextStyle style) {
    // Compared by reference only, so a different TextStyle object fires a change even if it
    // describes the same style.
    if (style != this.style) {
      TextStyle old = this.style;
      this.style = style;
      firePropertyChange(Property.STYLE.name(), old, style);
    }
  }

  public Integer getColor() {
    return this.color;
  }

  public void setColor(Integer color) {
    if (color != this.color && (color == null || !color.equals(this.color))) {
      Integer old = this.color;
      this.color = color;
      firePropertyChange(Property.COLOR.name(), old, color);
    }
  }

  public float getAngle() {
    return this.angle;
  }

  public void setAngle(float angle) {
    // Brings the angle into the range 0 to 2π before comparing: -π/2 becomes (-π/2 + 2π) % 2π =
    // 3π/2, and 5π/2 becomes π/2. Adding 2π after the first remainder turns negative remainders
    // positive.
    angle = (float)((angle % (2 * Math.PI) + 2 * Math.PI) % (2 * Math.PI));
    if (angle != this.angle) {
      float old = this.angle;
      this.angle = angle;
      firePropertyChange(Property.ANGLE.name(), old, angle);
    }
  }

  public float getElevation() {
    return this.elevation;
  }

  public void setElevation(float elevation) {
    if (elevation != this.elevation) {
      float old = this.elevation;
      this.elevation = elevation;
      firePropertyChange(Property.ELEVATION.name(), old, elevation);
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
   * Returns the location of this label as its only point.
   */
  public float [][] getPoints() {
    return new float [][] {{this.x, this.y}};
  }

  public boolean intersectsRectangle(float x0, float y0, float x1, float y1) {
    // closed is false and there is one point, so the check comes down to whether the location lies
    // inside the rectangle.
    return ModelGeometry.intersectsRectangle(getPoints(), false, x0, y0, x1, y1);
  }

  public boolean containsPoint(float x, float y, float margin) {
    // Tests a square of half-side margin around the location, not a circle: with the label at (10,
    // 10) and margin 2, the point (12, 8) matches.
    return Math.abs(x - this.x) <= margin && Math.abs(y - this.y) <= margin;
  }

  public void move(float dx, float dy) {
    // Each axis goes through its own setter, so a move fires up to two separate changes, X then Y,
    // and none for an axis whose offset leaves it unchanged.
    setX(this.x + dx);
    setY(this.y + dy);
  }

  @Override
  public Label duplicate() {
    return (Label)super.duplicate();
  }

  @Override
  public Label clone() {
    return (Label)super.clone();
  }
}

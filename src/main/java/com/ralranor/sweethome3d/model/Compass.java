package com.ralranor.sweethome3d.model;

/**
 * The compass of a home: its place in the plan, the north direction and the geographic
 * location of the home.
 */
public class Compass extends HomeObject implements Selectable {
  private static final long serialVersionUID = 1L;

  public enum Property {X, Y, DIAMETER, VISIBLE, NORTH_DIRECTION, LATITUDE, LONGITUDE, TIME_ZONE}

  private float   x;
  private float   y;
  private float   diameter;
  private boolean visible;
  private float   northDirection;
  private float   latitude;
  private float   longitude;
  private String  timeZone;

  /**
   * Creates a compass located by default in São Paulo.
   */
  public Compass(float x, float y, float diameter) {
    this(createId("compass"), x, y, diameter);
  }

  public Compass(String id, float x, float y, float diameter) {
    super(id);
    this.x = x;
    this.y = y;
    this.diameter = diameter;
    this.visible = true;
    this.latitude = (float)Math.toRadians(-23.5505);
    this.longitude = (float)Math.toRadians(-46.6333);
    this.timeZone = "America/Sao_Paulo";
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

  public float getDiameter() {
    return this.diameter;
  }

  public void setDiameter(float diameter) {
    if (diameter != this.diameter) {
      float old = this.diameter;
      this.diameter = diameter;
      firePropertyChange(Property.DIAMETER.name(), old, diameter);
    }
  }

  public boolean isVisible() {
    return this.visible;
  }

  public void setVisible(boolean visible) {
    if (visible != this.visible) {
      this.visible = visible;
      firePropertyChange(Property.VISIBLE.name(), !visible, visible);
    }
  }

  /**
   * Returns the angle of the north direction in the plan, in radians clockwise from the top.
   */
  public float getNorthDirection() {
    return this.northDirection;
  }

  public void setNorthDirection(float northDirection) {
    if (northDirection != this.northDirection) {
      float old = this.northDirection;
      this.northDirection = northDirection;
      firePropertyChange(Property.NORTH_DIRECTION.name(), old, northDirection);
    }
  }

  /**
   * Returns the latitude of the home in radians, positive to the north.
   */
  public float getLatitude() {
    return this.latitude;
  }

  public void setLatitude(float latitude) {
    if (latitude != this.latitude) {
      float old = this.latitude;
      this.latitude = latitude;
      firePropertyChange(Property.LATITUDE.name(), old, latitude);
    }
  }

  /**
   * Returns the longitude of the home in radians, positive to the east.
   */
  public float getLongitude() {
    return this.longitude;
  }

  public void setLongitude(float longitude) {
    if (longitude != this.longitude) {
      float old = this.longitude;
      this.longitude = longitude;
      firePropertyChange(Property.LONGITUDE.name(), old, longitude);
    }
  }

  /**
   * Returns the id of the time zone of the home.
   */
  public String getTimeZone() {
    return this.timeZone;
  }

  public void setTimeZone(String timeZone) {
    if (!timeZone.equals(this.timeZone)) {
      String old = this.timeZone;
      this.timeZone = timeZone;
      firePropertyChange(Property.TIME_ZONE.name(), old, timeZone);
    }
  }

  /**
   * Returns the corners of the square around the compass.
   */
  public float [][] getPoints() {
    float radius = this.diameter / 2;
    return new float [][] {{this.x - radius, this.y - radius}, {this.x + radius, this.y - radius},
                           {this.x + radius, this.y + radius}, {this.x - radius, this.y + radius}};
  }

  public boolean intersectsRectangle(float x0, float y0, float x1, float y1) {
    return ModelGeometry.intersectsRectangle(getPoints(), true, x0, y0, x1, y1);
  }

  public boolean containsPoint(float x, float y, float margin) {
    return Math.hypot(x - this.x, y - this.y) <= this.diameter / 2 + margin;
  }

  public void move(float dx, float dy) {
    setX(this.x + dx);
    setY(this.y + dy);
  }

  @Override
  public Compass clone() {
    return (Compass)super.clone();
  }
}

/*
 * Draws a line of connected segments in the plan, optionally closed, with thickness, cap, join and
 * dash styles, arrows at both ends, an RGB color, an optional 3D elevation and a level. The point
 * array is owned by the object: it is deep-copied on the way in and on the way out, so callers
 * never hold the stored rows. Setters fire a property change only when the value differs, and move
 * goes through setPoints, so a displacement is reported as a single POINTS change.
 */
package com.ralranor.sweethome3d.model;

/**
 * A line made of several segments drawn in the plan.
 */
public class Polyline extends HomeObject implements Selectable, Elevatable {
  private static final long serialVersionUID = 1L;

  public enum Property {POINTS, THICKNESS, CAP_STYLE, JOIN_STYLE, DASH_STYLE, START_ARROW_STYLE,
      END_ARROW_STYLE, CLOSED_PATH, COLOR, ELEVATION, LEVEL}

  public enum CapStyle {BUTT, SQUARE, ROUND}

  public enum JoinStyle {BEVEL, MITER, ROUND, CURVED}

  public enum DashStyle {SOLID, DOT, DASH, DASH_DOT, DASH_DOT_DOT}

  public enum ArrowStyle {NONE, DELTA, OPEN, DISC}

  private float [][] points;
  private float      thickness;
  private CapStyle   capStyle;
  private JoinStyle  joinStyle;
  private DashStyle  dashStyle;
  private ArrowStyle startArrowStyle;
  private ArrowStyle endArrowStyle;
  private boolean    closedPath;
  private int        color;
  private Float      elevation;
  private Level      level;

  public Polyline(float [][] points) {
    this(createId("polyline"), points);
  }

  public Polyline(String id, float [][] points) {
    super(id);
    // Copies the caller's array so later edits to it don't alter this polyline.
    this.points = ModelGeometry.copy(points);
    this.thickness = 1;
    this.capStyle = CapStyle.BUTT;
    this.joinStyle = JoinStyle.MITER;
    this.dashStyle = DashStyle.SOLID;
    this.startArrowStyle = ArrowStyle.NONE;
    this.endArrowStyle = ArrowStyle.NONE;
    // Defaults are thickness 1, butt caps, miter joins, solid line, no arrows and black;
    // closedPath false and elevation null come from the field defaults.
    this.color = 0x000000;
  }

  public float [][] getPoints() {
    // Returns a fresh copy on each call; changing it has no effect until it is passed back to
    // setPoints.
    return ModelGeometry.copy(this.points);
  }

  public int getPointCount() {
    return this.points.length;
  }

  public void setPoints(float [][] points) {
    // deepEquals compares coordinates, so passing an equal array, even as a different object,
    // fires nothing.
    if (!java.util.Arrays.deepEquals(this.points, points)) {
      float [][] old = this.points;
      this.points = ModelGeometry.copy(points);
      // The stored array and the reported new value are separate copies, so a listener that
      // changes the event value cannot touch the stored points; the old array is handed over
      // because it is no longer held here.
      firePropertyChange(Property.POINTS.name(), old, ModelGeometry.copy(points));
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

  public CapStyle getCapStyle() {
    return this.capStyle;
  }

  public void setCapStyle(CapStyle capStyle) {
    if (capStyle != this.capStyle) {
      CapStyle old = this.capStyle;
      this.capStyle = capStyle;
      firePropertyChange(Property.CAP_STYLE.name(), old, capStyle);
    }
  }

  public JoinStyle getJoinStyle() {
    return this.joinStyle;
  }

  public void setJoinStyle(JoinStyle joinStyle) {
    if (joinStyle != this.joinStyle) {
      JoinStyle old = this.joinStyle;
      this.joinStyle = joinStyle;
      firePropertyChange(Property.JOIN_STYLE.name(), old, joinStyle);
    }
  }

  public DashStyle getDashStyle() {
    return this.dashStyle;
  }

  public void setDashStyle(DashStyle dashStyle) {
    if (dashStyle != this.dashStyle) {
      DashStyle old = this.dashStyle;
      this.dashStyle = dashStyle;
      firePropertyChange(Property.DASH_STYLE.name(), old, dashStyle);
    }
  }

  public ArrowStyle getStartArrowStyle() {
    return this.startArrowStyle;
  }

  public void setStartArrowStyle(ArrowStyle startArrowStyle) {
    if (startArrowStyle != this.startArrowStyle) {
      ArrowStyle old = this.startArrowStyle;
      this.startArrowStyle = startArrowStyle;
      firePropertyChange(Property.START_ARROW_STYLE.name(), old, startArrowStyle);
    }
  }

  public ArrowStyle getEndArrowStyle() {
    return this.endArrowStyle;
  }

  public void setEndArrowStyle(ArrowStyle endArrowStyle) {
    if (endArrowStyle != this.endArrowStyle) {
      ArrowStyle old = this.endArrowStyle;
      this.endArrowStyle = endArrowStyle;
      firePropertyChange(Property.END_ARROW_STYLE.name(), old, endArrowStyle);
    }
  }

  public boolean isClosedPath() {
    return this.closedPath;
  }

  public void setClosedPath(boolean closedPath) {
    if (closedPath != this.closedPath) {
      this.closedPath = closedPath;
      firePropertyChange(Property.CLOSED_PATH.name(), !closedPath, closedPath);
    }
  }

  /**
   * Returns the RGB color of this polyline.
   */
  public int getColor() {
    return this.color;
  }

  public void setColor(int color) {
    if (color != this.color) {
      int old = this.color;
      this.color = color;
      firePropertyChange(Property.COLOR.name(), old, color);
    }
  }

  /**
   * Returns the elevation of this polyline in 3D, or <code>null</code> when it is drawn in the
   * plan only.
   */
  public Float getElevation() {
    return this.elevation;
  }

  public void setElevation(Float elevation) {
    // Null-tolerant comparison: a change from null to a value or back always fires, and two equal
    // Float objects don't.
    if (elevation != this.elevation && (elevation == null || !elevation.equals(this.elevation))) {
      Float old = this.elevation;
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

  public boolean intersectsRectangle(float x0, float y0, float x1, float y1) {
    // Passes the closed flag, so a closed polyline is hit when the rectangle overlaps its inside,
    // and an open one when a segment crosses the rectangle.
    return ModelGeometry.intersectsRectangle(this.points, this.closedPath, x0, y0, x1, y1);
  }

  public boolean containsPoint(float x, float y, float margin) {
    // Only the outline counts, even for a closed path, and the margin is widened by half the
    // stroke: thickness 4 and margin 2 accept points within 4 of a segment.
    return ModelGeometry.isNearOutline(this.points, this.closedPath, x, y, margin + this.thickness / 2);
  }

  public void move(float dx, float dy) {
    // Skips a zero move, so no copy is made and no event fires.
    if (dx != 0 || dy != 0) {
      float [][] points = getPoints();
      ModelGeometry.translate(points, dx, dy);
      setPoints(points);
    }
  }

  @Override
  public Polyline duplicate() {
    return (Polyline)super.duplicate();
  }

  @Override
  public Polyline clone() {
    Polyline clone = (Polyline)super.clone();
    // Gives the clone its own deep copy of the points, so the two objects hold no shared rows.
    clone.points = ModelGeometry.copy(this.points);
    return clone;
  }
}

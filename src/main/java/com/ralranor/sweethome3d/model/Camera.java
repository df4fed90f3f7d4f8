/*
 * Models a camera as six mutable floats behind an id passed to HomeObject. Each setter changes a
 * value and fires a property change named after the matching Property constant only when the new
 * value differs, so listeners see real changes alone. setCamera copies another camera through
 * these same setters.
 */
package com.ralranor.sweethome3d.model;

/**
 * A point of view in the 3D view: its location in cm, its yaw and pitch, and its horizontal
 * field of view in radians.
 */
public class Camera extends HomeObject {
  private static final long serialVersionUID = 1L;

  public enum Property {X, Y, Z, YAW, PITCH, FIELD_OF_VIEW}

  private float x;
  private float y;
  private float z;
  private float yaw;
  private float pitch;
  private float fieldOfView;

  public Camera(float x, float y, float z, float yaw, float pitch, float fieldOfView) {
    // Gets a fresh id from createId with the prefix "camera" and delegates to the full
    // constructor.
    this(createId("camera"), x, y, z, yaw, pitch, fieldOfView);
  }

  public Camera(String id, float x, float y, float z, float yaw, float pitch, float fieldOfView) {
    super(id);
    this.x = x;
    this.y = y;
    this.z = z;
    this.yaw = yaw;
    this.pitch = pitch;
    this.fieldOfView = fieldOfView;
  }

  public float getX() {
    return this.x;
  }

  public void setX(float x) {
    // The guard skips both the assignment and the event for an equal value; the old value is kept
    // first so the event can carry it.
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

  /**
   * Returns the elevation of the eyes, in cm.
   */
  public float getZ() {
    return this.z;
  }

  public void setZ(float z) {
    if (z != this.z) {
      float old = this.z;
      this.z = z;
      firePropertyChange(Property.Z.name(), old, z);
    }
  }

  public float getYaw() {
    return this.yaw;
  }

  public void setYaw(float yaw) {
    if (yaw != this.yaw) {
      float old = this.yaw;
      this.yaw = yaw;
      firePropertyChange(Property.YAW.name(), old, yaw);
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

  public float getFieldOfView() {
    return this.fieldOfView;
  }

  public void setFieldOfView(float fieldOfView) {
    if (fieldOfView != this.fieldOfView) {
      float old = this.fieldOfView;
      this.fieldOfView = fieldOfView;
      firePropertyChange(Property.FIELD_OF_VIEW.name(), old, fieldOfView);
    }
  }

  /**
   * Sets the location and angles of this camera to those of another one.
   */
  public void setCamera(Camera camera) {
    // Each differing value fires its own event, in the order X, Y, Z, yaw, pitch, field of view,
    // so a listener can observe a partly copied camera between them; the id of this camera is
    // kept.
    setX(camera.getX());
    setY(camera.getY());
    setZ(camera.getZ());
    setYaw(camera.getYaw());
    setPitch(camera.getPitch());
    setFieldOfView(camera.getFieldOfView());
  }

  @Override
  public Camera clone() {
    return (Camera)super.clone();
  }
}

/*
 * Describes one storey of a home: a name, elevation, floor thickness, height, optional background
 * image, two display flags and an elevation index. A new level starts visible and viewable, with
 * elevation index -1. Every setter stores the new value only when it differs from the current one,
 * then calls firePropertyChange with the matching Property name, the old value and the new value.
 */
package com.ralranor.sweethome3d.model;

/**
 * A level of a home.
 */
public class Level extends HomeObject {
  private static final long serialVersionUID = 1L;

  public enum Property {NAME, ELEVATION, FLOOR_THICKNESS, HEIGHT, BACKGROUND_IMAGE, VISIBLE, VIEWABLE,
      ELEVATION_INDEX}

  private String          name;
  private float           elevation;
  private float           floorThickness;
  private float           height;
  private BackgroundImage backgroundImage;
  private boolean         visible;
  private boolean         viewable;
  private int             elevationIndex;

  public Level(String name, float elevation, float floorThickness, float height) {
    // Builds an id from the "level" prefix through createId, then delegates to the constructor
    // that takes an explicit id.
    this(createId("level"), name, elevation, floorThickness, height);
  }

  public Level(String id, String name, float elevation, float floorThickness, float height) {
    super(id);
    this.name = name;
    this.elevation = elevation;
    this.floorThickness = floorThickness;
    this.height = height;
    this.visible = true;
    this.viewable = true;
    // Stays -1 until setElevationIndex is called with another value.
    this.elevationIndex = -1;
  }

  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    // The reference check handles the same-object and both-null cases; equals then avoids firing
    // for a distinct but equal name. A change to or from null always fires.
    if (name != this.name && (name == null || !name.equals(this.name))) {
      String oldName = this.name;
      this.name = name;
      firePropertyChange(Property.NAME.name(), oldName, name);
    }
  }

  public float getElevation() {
    return this.elevation;
  }

  public void setElevation(float elevation) {
    if (elevation != this.elevation) {
      float oldElevation = this.elevation;
      this.elevation = elevation;
      firePropertyChange(Property.ELEVATION.name(), oldElevation, elevation);
    }
  }

  public float getFloorThickness() {
    return this.floorThickness;
  }

  public void setFloorThickness(float floorThickness) {
    if (floorThickness != this.floorThickness) {
      float oldFloorThickness = this.floorThickness;
      this.floorThickness = floorThickness;
      firePropertyChange(Property.FLOOR_THICKNESS.name(), oldFloorThickness, floorThickness);
    }
  }

  public float getHeight() {
    return this.height;
  }

  public void setHeight(float height) {
    if (height != this.height) {
      float oldHeight = this.height;
      this.height = height;
      firePropertyChange(Property.HEIGHT.name(), oldHeight, height);
    }
  }

  public BackgroundImage getBackgroundImage() {
    return this.backgroundImage;
  }

  public void setBackgroundImage(BackgroundImage backgroundImage) {
    // Compared by reference only, so a new but equivalent BackgroundImage still fires a change.
    if (backgroundImage != this.backgroundImage) {
      BackgroundImage oldBackgroundImage = this.backgroundImage;
      this.backgroundImage = backgroundImage;
      firePropertyChange(Property.BACKGROUND_IMAGE.name(), oldBackgroundImage, backgroundImage);
    }
  }

  public boolean isVisible() {
    return this.visible;
  }

  public void setVisible(boolean visible) {
    if (visible != this.visible) {
      this.visible = visible;
      // A boolean that differs from the new value can only have held the opposite value, so
      // !visible is passed as the old value instead of keeping a copy.
      firePropertyChange(Property.VISIBLE.name(), !visible, visible);
    }
  }

  public boolean isViewable() {
    return this.viewable;
  }

  public void setViewable(boolean viewable) {
    if (viewable != this.viewable) {
      this.viewable = viewable;
      firePropertyChange(Property.VIEWABLE.name(), !viewable, viewable);
    }
  }

  public boolean isViewableAndVisible() {
    // True only when both flags are set; a visible level whose viewable flag is false gives false.
    return this.viewable && this.visible;
  }

  public int getElevationIndex() {
    return this.elevationIndex;
  }

  public void setElevationIndex(int elevationIndex) {
    if (elevationIndex != this.elevationIndex) {
      int oldElevationIndex = this.elevationIndex;
      this.elevationIndex = elevationIndex;
      firePropertyChange(Property.ELEVATION_INDEX.name(), oldElevationIndex, elevationIndex);
    }
  }

  @Override
  public Level duplicate() {
    return (Level)super.duplicate();
  }

  @Override
  public Level clone() {
    return (Level)super.clone();
  }
}

/*
 * Adds to a catalog piece the values a door or window keeps about its wall and its sashes, and
 * reports itself as a door or window.
 */
package com.ralranor.sweethome3d.model;

/**
 * A door or a window of the catalog.
 */
public class CatalogDoorOrWindow extends CatalogPieceOfFurniture implements DoorOrWindow {
  private final float   wallThickness;
  private final float   wallDistance;
  private final float   wallWidth;
  private final float   wallLeft;
  private final Sash [] sashes;
  private final boolean wallCutOutOnBothSides;

  public CatalogDoorOrWindow(String id, String name, String category, Content icon,
                             Content planIcon, Content model, float width, float depth,
                             float height, float elevation, boolean movable,
                             float wallThickness, float wallDistance, float wallWidth,
                             float wallLeft, Sash [] sashes, boolean wallCutOutOnBothSides) {
    // Passes no color and sets resizable, deformable and width-depth deformable to true for every
    // door or window built here.
    super(id, name, category, icon, planIcon, model, width, depth, height, elevation, movable,
        null, true, true, true);
    this.wallThickness = wallThickness;
    this.wallDistance = wallDistance;
    this.wallWidth = wallWidth;
    this.wallLeft = wallLeft;
    // Copied so later changes to the caller's array don't reach this piece; a null array throws
    // NullPointerException, and the Sash objects stay shared.
    this.sashes = sashes.clone();
    this.wallCutOutOnBothSides = wallCutOutOnBothSides;
  }

  @Override
  public boolean isDoorOrWindow() {
    return true;
  }

  public float getWallThickness() {
    return this.wallThickness;
  }

  public float getWallDistance() {
    return this.wallDistance;
  }

  public float getWallWidth() {
    return this.wallWidth;
  }

  public float getWallLeft() {
    return this.wallLeft;
  }

  public Sash [] getSashes() {
    // Returns a new copy on each call, so callers can reorder or replace entries without affecting
    // this piece.
    return this.sashes.clone();
  }

  public boolean isWallCutOutOnBothSides() {
    return this.wallCutOutOnBothSides;
  }
}

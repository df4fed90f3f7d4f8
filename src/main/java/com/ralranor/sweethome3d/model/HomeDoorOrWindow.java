package com.ralranor.sweethome3d.model;

/**
 * A door or a window placed in a home.
 */
public class HomeDoorOrWindow extends HomePieceOfFurniture implements DoorOrWindow {
  private static final long serialVersionUID = 1L;

  private float   wallThickness;
  private float   wallDistance;
  private float   wallWidth;
  private float   wallLeft;
  private Sash [] sashes;
  private boolean wallCutOutOnBothSides;
  private boolean boundToWall;
  private transient OpeningInteractionCache interactionCache;

  public HomeDoorOrWindow(DoorOrWindow doorOrWindow) {
    this(createId("doorOrWindow"), doorOrWindow);
  }

  public HomeDoorOrWindow(String id, DoorOrWindow doorOrWindow) {
    super(id, doorOrWindow);
    this.wallThickness = doorOrWindow.getWallThickness();
    this.wallDistance = doorOrWindow.getWallDistance();
    this.wallWidth = doorOrWindow.getWallWidth();
    this.wallLeft = doorOrWindow.getWallLeft();
    this.sashes = doorOrWindow.getSashes();
    this.wallCutOutOnBothSides = doorOrWindow.isWallCutOutOnBothSides();
    if (doorOrWindow instanceof HomeDoorOrWindow) {
      this.boundToWall = ((HomeDoorOrWindow)doorOrWindow).boundToWall;
    }
  }

  /**
   * Returns the part of the depth of this piece cut in its wall, as a fraction of the depth.
   */
  public float getWallThickness() {
    return this.wallThickness;
  }

  /**
   * Returns the distance from the back of this piece to its cut, as a fraction of the depth.
   */
  public float getWallDistance() {
    return this.wallDistance;
  }

  public float getWallWidth() {
    return this.wallWidth;
  }

  public float getWallLeft() {
    return this.wallLeft;
  }

  /**
   * Returns a copy of the sashes of this piece, never <code>null</code>.
   */
  public Sash [] getSashes() {
    return this.sashes.clone();
  }

  public void setSashes(Sash [] sashes) {
    Sash [] old = this.sashes;
    this.sashes = sashes.clone();
    firePropertyChange("SASHES", old, sashes);
  }

  public boolean isWallCutOutOnBothSides() {
    return this.wallCutOutOnBothSides;
  }

  /**
   * Returns <code>true</code> if this piece is placed in a wall and follows it.
   */
  public boolean isBoundToWall() {
    return this.boundToWall;
  }

  public void setBoundToWall(boolean boundToWall) {
    if (boundToWall != this.boundToWall) {
      this.boundToWall = boundToWall;
      firePropertyChange("BOUND_TO_WALL", !boundToWall, boundToWall);
    }
  }

  /**
   * Returns <code>true</code> if the point is in the footprint of this piece or in the swing of
   * its sashes.
   */
  @Override
  public boolean containsPoint(float x, float y, float margin) {
    return super.containsPoint(x, y, margin)
        || this.sashes.length > 0 && getInteractionCache().shape(this, margin).contains(x, y);
  }

  @Override
  public boolean intersectsRectangle(float x0, float y0, float x1, float y1) {
    return super.intersectsRectangle(x0, y0, x1, y1)
        || this.sashes.length > 0 && getInteractionCache().shape(this, 0).intersects(
            Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
  }

  private OpeningInteractionCache getInteractionCache() {
    if (this.interactionCache == null || !this.interactionCache.matches(this, this.sashes)) {
      this.interactionCache = new OpeningInteractionCache(this, this.sashes);
    }
    return this.interactionCache;
  }

  @Override
  public HomeDoorOrWindow duplicate() {
    return (HomeDoorOrWindow)super.duplicate();
  }

  @Override
  public HomeDoorOrWindow clone() {
    HomeDoorOrWindow clone = (HomeDoorOrWindow)super.clone();
    clone.interactionCache = null;
    return clone;
  }
}

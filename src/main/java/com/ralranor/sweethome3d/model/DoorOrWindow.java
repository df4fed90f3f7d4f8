package com.ralranor.sweethome3d.model;

/**
 * A door or a window: the part cut into its wall and its sashes. Wall ratios are fractions of
 * the piece's width (left, width) and depth (distance, thickness).
 */
public interface DoorOrWindow extends PieceOfFurniture {
  public abstract float getWallThickness();

  public abstract float getWallDistance();

  public abstract float getWallWidth();

  public abstract float getWallLeft();

  public abstract Sash [] getSashes();

  public abstract boolean isWallCutOutOnBothSides();
}

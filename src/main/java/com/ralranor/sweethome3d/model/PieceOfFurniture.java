package com.ralranor.sweethome3d.model;

/**
 * A piece of furniture, in the catalog or in a home. Sizes are in cm.
 */
public interface PieceOfFurniture {
  public abstract String getName();

  public abstract Content getIcon();

  public abstract Content getPlanIcon();

  public abstract Content getModel();

  public abstract float getWidth();

  public abstract float getDepth();

  public abstract float getHeight();

  public abstract float getElevation();

  public abstract boolean isMovable();

  public abstract boolean isDoorOrWindow();

  public abstract Integer getColor();

  public abstract boolean isResizable();

  public abstract boolean isDeformable();

  public abstract boolean isWidthDepthDeformable();
}

/*
 * Holds the fixed description of a catalog piece: id, name and category, icon, plan icon and model
 * contents, size and elevation, an optional color and flags for moving and resizing. Every value
 * is stored as given and only read afterwards; subclasses such as CatalogDoorOrWindow and
 * CatalogLight pass their own values through the constructor.
 */
package com.ralranor.sweethome3d.model;

/**
 * A piece of furniture of the catalog.
 */
public class CatalogPieceOfFurniture implements PieceOfFurniture {
  private final String  id;
  private final String  name;
  private final String  category;
  private final Content icon;
  private final Content planIcon;
  private final Content model;
  private final float   width;
  private final float   depth;
  private final float   height;
  private final float   elevation;
  private final boolean movable;
  /**
   * An Integer so that no color can be stored as null, which both catalog subclasses pass.
   */
  private final Integer color;
  private final boolean resizable;
  private final boolean deformable;
  private final boolean widthDepthDeformable;

  public CatalogPieceOfFurniture(String id, String name, String category, Content icon,
                                 Content planIcon, Content model, float width, float depth,
                                 float height, float elevation, boolean movable, Integer color,
                                 boolean resizable, boolean deformable, boolean widthDepthDeformable) {
    // No argument is validated or copied: Content objects are shared with the caller, and null
    // contents or zero and negative sizes are kept as they are.
    this.id = id;
    this.name = name;
    this.category = category;
    this.icon = icon;
    this.planIcon = planIcon;
    this.model = model;
    this.width = width;
    this.depth = depth;
    this.height = height;
    this.elevation = elevation;
    this.movable = movable;
    this.color = color;
    this.resizable = resizable;
    this.deformable = deformable;
    this.widthDepthDeformable = widthDepthDeformable;
  }

  public String getId() {
    return this.id;
  }

  public String getName() {
    return this.name;
  }

  public String getCategory() {
    return this.category;
  }

  public Content getIcon() {
    return this.icon;
  }

  public Content getPlanIcon() {
    return this.planIcon;
  }

  public Content getModel() {
    return this.model;
  }

  public float getWidth() {
    return this.width;
  }

  public float getDepth() {
    return this.depth;
  }

  public float getHeight() {
    return this.height;
  }

  public float getElevation() {
    return this.elevation;
  }

  public boolean isMovable() {
    return this.movable;
  }

  public boolean isDoorOrWindow() {
    // CatalogDoorOrWindow overrides this to return true, while CatalogLight keeps false.
    return false;
  }

  public Integer getColor() {
    return this.color;
  }

  public boolean isResizable() {
    return this.resizable;
  }

  public boolean isDeformable() {
    return this.deformable;
  }

  public boolean isWidthDepthDeformable() {
    return this.widthDepthDeformable;
  }
}

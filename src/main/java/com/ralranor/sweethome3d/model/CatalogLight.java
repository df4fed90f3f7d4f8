package com.ralranor.sweethome3d.model;

/**
 * A light of the catalog, with its light sources.
 */
public class CatalogLight extends CatalogPieceOfFurniture {
  private final LightSource [] lightSources;
  private final float []       beamDirection;

  /**
   * Creates a light whose beam goes along <code>beamDirection</code> in the axes of the model
   * (x along the width, y up, z along the depth), or downwards if it's <code>null</code>.
   */
  public CatalogLight(String id, String name, String category, Content icon,
                      Content planIcon, Content model, float width, float depth,
                      float height, float elevation, boolean movable,
                      LightSource [] lightSources, float [] beamDirection) {
    super(id, name, category, icon, planIcon, model, width, depth, height, elevation, movable,
        null, true, true, true);
    this.lightSources = lightSources.clone();
    this.beamDirection = beamDirection != null ? beamDirection.clone() : null;
  }

  public LightSource [] getLightSources() {
    return this.lightSources.clone();
  }

  /**
   * Returns the direction of the beam in the axes of the model, or <code>null</code> for a beam
   * going downwards.
   */
  public float [] getBeamDirectionInModel() {
    return this.beamDirection != null ? this.beamDirection.clone() : null;
  }
}

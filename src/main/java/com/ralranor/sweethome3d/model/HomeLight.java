package com.ralranor.sweethome3d.model;

/**
 * A light placed in a home, with its light sources and power.
 */
public class HomeLight extends HomePieceOfFurniture {
  private static final long serialVersionUID = 1L;

  private LightSource [] lightSources;
  private float          power;
  private float []       beamDirection;

  public HomeLight(PieceOfFurniture piece, LightSource [] lightSources) {
    this(createId("light"), piece, lightSources);
  }

  private HomeLight(String id, PieceOfFurniture piece, LightSource [] lightSources) {
    super(id, piece);
    this.lightSources = lightSources.clone();
    this.power = 0.5f;
    this.beamDirection = new float [] {0, -1, 0};
  }

  /**
   * Creates a light from a light of the catalog, with its light sources and beam direction.
   */
  public HomeLight(CatalogLight light) {
    this(createId("light"), light);
  }

  /**
   * Creates a light of the given id from a light of the catalog.
   */
  public HomeLight(String id, CatalogLight light) {
    this(id, light, light.getLightSources());
    if (light.getBeamDirectionInModel() != null) {
      this.beamDirection = light.getBeamDirectionInModel();
    }
  }

  public LightSource [] getLightSources() {
    return this.lightSources.clone();
  }

  /**
   * Returns the power of this light, between 0 and 1.
   */
  public float getPower() {
    return this.power;
  }

  public void setPower(float power) {
    if (power != this.power) {
      float old = this.power;
      this.power = power;
      firePropertyChange("POWER", old, power);
    }
  }

  /**
   * Returns the direction of the beam in the axes of the model (x along the width, y up, z along
   * the depth), in real proportions of the piece: downwards by default.
   */
  public float [] getBeamDirectionInModel() {
    return this.beamDirection.clone();
  }

  @Override
  public HomeLight clone() {
    return (HomeLight)super.clone();
  }
}

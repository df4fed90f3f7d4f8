/*
 * Holds a home's ground, sky and light colors as packed int RGB values, plus optional ground and
 * sky textures. Each setter stores a new value and fires a change event named after its Property
 * constant, but only when the value differs. The textures start null, so the colors set by the
 * constructor apply by default.
 */
package com.ralranor.sweethome3d.model;

/**
 * The environment of a home in 3D: ground, sky and light colors.
 */
public class HomeEnvironment extends HomeObject {
  private static final long serialVersionUID = 1L;

  /**
   * Each constant's name() is the property name passed to firePropertyChange, so listeners match
   * events against these names.
   */
  public enum Property {GROUND_COLOR, GROUND_TEXTURE, SKY_COLOR, SKY_TEXTURE, LIGHT_COLOR}

  private int         groundColor;
  private HomeTexture groundTexture;
  private int         skyColor;
  private HomeTexture skyTexture;
  private int         lightColor;

  public HomeEnvironment() {
    // The textures are left null; only the three default colors below are given.
    super(createId("environment"));
    this.groundColor = 0xA8A090;
    this.skyColor = 0xCCE4FC;
    this.lightColor = 0xD0D0D0;
  }

  public int getGroundColor() {
    return this.groundColor;
  }

  public void setGroundColor(int groundColor) {
    // Equal ints fire nothing; otherwise the old and new values are boxed into Integer for the
    // event.
    if (groundColor != this.groundColor) {
      int old = this.groundColor;
      this.groundColor = groundColor;
      firePropertyChange(Property.GROUND_COLOR.name(), old, groundColor);
    }
  }

  public HomeTexture getGroundTexture() {
    return this.groundTexture;
  }

  public void setGroundTexture(HomeTexture groundTexture) {
    // Textures are compared by reference, so a distinct but equal HomeTexture still replaces the
    // old one and fires GROUND_TEXTURE.
    if (groundTexture != this.groundTexture) {
      HomeTexture old = this.groundTexture;
      this.groundTexture = groundTexture;
      firePropertyChange(Property.GROUND_TEXTURE.name(), old, groundTexture);
    }
  }

  /**
   * Returns the RGB color of the sky.
   */
  public int getSkyColor() {
    return this.skyColor;
  }

  public void setSkyColor(int skyColor) {
    if (skyColor != this.skyColor) {
      int old = this.skyColor;
      this.skyColor = skyColor;
      firePropertyChange(Property.SKY_COLOR.name(), old, skyColor);
    }
  }

  public HomeTexture getSkyTexture() {
    return this.skyTexture;
  }

  public void setSkyTexture(HomeTexture skyTexture) {
    if (skyTexture != this.skyTexture) {
      HomeTexture old = this.skyTexture;
      this.skyTexture = skyTexture;
      firePropertyChange(Property.SKY_TEXTURE.name(), old, skyTexture);
    }
  }

  /**
   * Returns the RGB color of the ambient light.
   */
  public int getLightColor() {
    return this.lightColor;
  }

  public void setLightColor(int lightColor) {
    if (lightColor != this.lightColor) {
      int old = this.lightColor;
      this.lightColor = lightColor;
      firePropertyChange(Property.LIGHT_COLOR.name(), old, lightColor);
    }
  }

  @Override
  public HomeEnvironment clone() {
    // HomeObject.clone copies the free properties and drops listeners; the texture fields are
    // copied as references, so the clone and the original share the same HomeTexture objects.
    return (HomeEnvironment)super.clone();
  }
}

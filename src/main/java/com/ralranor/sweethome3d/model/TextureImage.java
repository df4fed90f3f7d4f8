package com.ralranor.sweethome3d.model;

/**
 * An image used as a texture, with its size in cm.
 */
public interface TextureImage {
  public abstract String getName();

  public abstract String getCreator();

  public abstract Content getImage();

  public abstract float getWidth();

  public abstract float getHeight();
}

package com.ralranor.sweethome3d.j3d;

import com.ralranor.sweethome3d.model.Content;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeObject;
import com.ralranor.sweethome3d.model.HomeTexture;
import com.ralranor.sweethome3d.model.Level;
import com.sun.j3d.utils.image.TextureLoader;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Material;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.vecmath.Color3f;
import javax.vecmath.Vector3d;

/**
 * The branch of the 3D scene showing one object of a home: its user data is that object.
 * Coordinates are in cm with x = plan x, y = elevation and z = plan y.
 */
public class Object3DBranch extends BranchGroup {
  /**
   * Color of surfaces without color or texture.
   */
  static final int DEFAULT_COLOR = 0xE0E0E0;
  /**
   * Textures read from their images, shared by the branches using the same image.
   */
  private static final Map<Content, Texture> TEXTURES = new HashMap<Content, Texture>();

  public Object3DBranch(HomeObject object) {
    setUserData(object);
  }

  /**
   * Returns <code>true</code> if the items at the given level are shown in 3D: items without
   * level, or at a viewable and visible level not above the selected level.
   */
  static boolean isLevelShown(Level level, Home home) {
    if (level == null) {
      return true;
    }
    Level selectedLevel = home.getSelectedLevel();
    return level.isViewableAndVisible()
        && (selectedLevel == null || level.getElevation() <= selectedLevel.getElevation());
  }

  /**
   * Returns the appearance of a surface of the given color (0xRRGGBB, <code>null</code> for the
   * default color) or texture, hidden when <code>visible</code> is false.
   */
  static Appearance createAppearance(Integer color, HomeTexture texture, float shininess,
                                     boolean visible, int cullFace) {
    Appearance appearance = new Appearance();
    int rgb = color != null ? color : DEFAULT_COLOR;
    Texture texture3D = texture != null ? getTexture(texture.getImage()) : null;
    if (texture3D != null) {
      // The texture gives the color; its coordinates are in cm and the texture spans its size
      rgb = 0xFFFFFF;
      appearance.setTexture(texture3D);
      TextureAttributes attributes = new TextureAttributes();
      attributes.setTextureMode(TextureAttributes.MODULATE);
      Transform3D transform = new Transform3D();
      transform.setScale(new Vector3d(1 / (texture.getWidth() * texture.getScale()),
          1 / (texture.getHeight() * texture.getScale()), 1));
      Transform3D rotation = new Transform3D();
      rotation.rotZ(texture.getAngle());
      transform.mul(rotation);
      attributes.setTextureTransform(transform);
      appearance.setTextureAttributes(attributes);
    }
    Color3f diffuse = new Color3f(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f);
    Color3f ambient = new Color3f(diffuse);
    ambient.scale(0.25f);
    Color3f specular = new Color3f(shininess, shininess, shininess);
    appearance.setMaterial(new Material(ambient, new Color3f(), diffuse, specular,
        Math.max(1, shininess * 128)));
    PolygonAttributes polygon = new PolygonAttributes();
    polygon.setCullFace(cullFace);
    polygon.setBackFaceNormalFlip(cullFace == PolygonAttributes.CULL_NONE);
    appearance.setPolygonAttributes(polygon);
    if (!visible) {
      RenderingAttributes rendering = new RenderingAttributes();
      rendering.setVisible(false);
      appearance.setRenderingAttributes(rendering);
    }
    return appearance;
  }

  /**
   * Returns the texture of an image, or <code>null</code> when the image can't be read.
   */
  private static Texture getTexture(Content image) {
    synchronized (TEXTURES) {
      if (TEXTURES.containsKey(image)) {
        return TEXTURES.get(image);
      }
      Texture texture = null;
      try (InputStream in = image.openStream()) {
        BufferedImage bufferedImage = ImageIO.read(in);
        if (bufferedImage != null) {
          texture = new TextureLoader(bufferedImage).getTexture();
        }
      } catch (IOException | RuntimeException ex) {
        // Unreadable image: the surface keeps its color
      }
      TEXTURES.put(image, texture);
      return texture;
    }
  }
}

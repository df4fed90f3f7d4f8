package com.ralranor.sweethome3d.swing;

import java.awt.Component;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;
import javax.swing.Icon;
import javax.swing.ImageIcon;

import com.ralranor.sweethome3d.model.Content;

/**
 * Reads the images of contents as icons, and keeps them while their content is used.
 */
public final class IconManager {
  private static final IconManager INSTANCE = new IconManager();

  private final Map<Content, BufferedImage> images = new WeakHashMap<Content, BufferedImage>();

  private IconManager() {
  }

  public static IconManager getInstance() {
    return INSTANCE;
  }

  /**
   * Returns an icon of the given height showing the image of the content, or an empty icon of
   * that height when it can't be read.
   */
  public Icon getIcon(Content content, int height, Component waitingComponent) {
    BufferedImage image = getImage(content);
    if (image == null) {
      return new ImageIcon(new BufferedImage(height, height, BufferedImage.TYPE_INT_ARGB));
    }
    int width = Math.max(1, Math.round((float)image.getWidth() * height / image.getHeight()));
    return new ImageIcon(image.getScaledInstance(width, height, Image.SCALE_SMOOTH));
  }

  /**
   * Returns the image of the content, or <code>null</code> when it can't be read.
   */
  public synchronized BufferedImage getImage(Content content) {
    if (content == null) {
      return null;
    }
    if (this.images.containsKey(content)) {
      return this.images.get(content);
    }
    BufferedImage image = null;
    try (InputStream in = content.openStream()) {
      image = ImageIO.read(in);
    } catch (IOException ex) {
      // Unreadable image
    }
    this.images.put(content, image);
    return image;
  }
}

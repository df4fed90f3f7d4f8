/*
 * Holds one validated rectangle of paint or texture on a wall face, and stores a wall's whole list
 * in properties. The list is one Base64 property, and each textured region's image is a separate
 * content property. write checks the count limit, unique IDs and non-overlap, then encodes the
 * list. It then sets the image properties and the list property, and clears stale image
 * properties. read decodes the same layout, rebuilds each region through the constructor and
 * applies the same limits, rethrowing any failure as IllegalArgumentException.
 */
package com.ralranor.sweethome3d.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Colored or textured rectangular region on one side of a wall, persisted in wall properties. */
public final class WallSurfaceRegion {
  public static final String PROPERTY = "local.sweethome3d.surfaceRegions.v1";
  /**
   * Image content properties are keyed by this prefix plus the region ID, which the constructor
   * limits to letters, digits, underscores and hyphens.
   */
  private static final String IMAGE = PROPERTY + ".image.";

  public final String id, side;
  public final float start, bottom, width, height, shininess;
  public final Integer color;
  public final HomeTexture texture;

  public WallSurfaceRegion(String id, String side, float start, float bottom,
      float width, float height, Integer color, HomeTexture texture,
      float shininess) {
    if (id == null || !id.matches("[A-Za-z0-9_-]{1,80}")
        || (!"left".equals(side) && !"right".equals(side))
        || !finite(start) || !finite(bottom) || !finite(width) || !finite(height)
        || start < 0 || bottom < 0 || width <= 0 || height <= 0 || !finite(shininess)
        || shininess < 0 || shininess > 1 || (color == null) == (texture == null)) {
      throw new IllegalArgumentException(
          "Region requires ID, face, finite positive rectangle and exactly one color/texture");
    }
    this.id = id; this.side = side; this.start = start; this.bottom = bottom;
    this.width = width; this.height = height; this.color = color; this.texture = texture;
    this.shininess = shininess;
  }

  private static boolean finite(float value) {
    return !Float.isNaN(value) && !Float.isInfinite(value);
  }

  /**
   * Open-interval overlap on both axes, so regions that only share an edge do not overlap: start 0
   * width 100 against start 100 gives 100 > 100, false.
   */
  public boolean overlaps(WallSurfaceRegion other) {
    return side.equals(other.side)
        && start < other.start + other.width && start + width > other.start
        && bottom < other.bottom + other.height && bottom + height > other.bottom;
  }

  public static List<WallSurfaceRegion> read(Wall wall) {
    String encoded = wall.getProperty(PROPERTY);
    // An absent property means the wall has no regions.
    if (encoded == null) return Collections.emptyList();
    // Layout: version int 1, count int, then per region UTF ID and side, five floats, a color
    // flag, and either an int color or texture name, creator, six floats and two booleans.
    try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(
        Base64.getDecoder().decode(encoded)))) {
      if (input.readInt() != 1) throw new IOException("Unsupported surface region version");
      int count = input.readInt();
      // The same 256 cap as write, checked before the list is allocated.
      if (count < 0 || count > 256) throw new IOException("Region count limit");
      List<WallSurfaceRegion> regions = new ArrayList<WallSurfaceRegion>(count);
      for (int index = 0; index < count; index++) {
        String id = input.readUTF(), side = input.readUTF();
        float start = input.readFloat(), bottom = input.readFloat();
        float width = input.readFloat(), height = input.readFloat();
        float shininess = input.readFloat();
        Integer color = null; HomeTexture texture = null;
        if (input.readBoolean()) {
          color = input.readInt();
        } else {
          String name = input.readUTF(), creator = input.readUTF();
          float textureWidth = input.readFloat(), textureHeight = input.readFloat(), x = input.readFloat();
          float y = input.readFloat(), angle = input.readFloat(), scale = input.readFloat();
          boolean fit = input.readBoolean(), right = input.readBoolean();
          Content image = wall.getContentProperty(IMAGE + id);
          // A texture region without its image property, or with non-positive size or scale, is
          // rejected.
          if (image == null || !(textureWidth > 0) || !(textureHeight > 0) || !(scale > 0)) {
            throw new IOException("Region texture content/dimensions missing");
          }
          texture = new HomeTexture(new TextureImage() {
            public String getName() { return name; }
            // An empty creator stands for null, matching how write stores a null creator.
            public String getCreator() { return creator.isEmpty() ? null : creator; }
            public Content getImage() { return image; }
            public float getWidth() { return textureWidth; }
            public float getHeight() { return textureHeight; }
          }, x, y, angle, scale, fit, right);
        }
        // Rebuilding through the constructor reapplies every field rule to the decoded values.
        WallSurfaceRegion region = new WallSurfaceRegion(id, side, start, bottom,
            width, height, color, texture, shininess);
        // Each region is compared with those decoded before it, so every duplicate or overlapping
        // pair is caught.
        for (WallSurfaceRegion known : regions) {
          if (known.id.equals(id) || known.overlaps(region)) {
            throw new IOException("Duplicate or overlapping regions");
          }
        }
        regions.add(region);
      }
      // Trailing bytes after the last region are rejected; for a byte array stream available() is
      // the count left unread.
      if (input.available() != 0) throw new IOException("Unexpected region data");
      return Collections.unmodifiableList(regions);
    } catch (IOException | IllegalArgumentException ex) {
      throw new IllegalArgumentException(
          "Invalid persisted wall surface regions: " + ex.getMessage(), ex);
    }
  }

  public static void write(Wall wall, List<WallSurfaceRegion> regions) {
    if (regions.size() > 256) throw new IllegalArgumentException("At most 256 regions per wall");
    Set<String> ids = new HashSet<String>();
    for (WallSurfaceRegion region : regions) {
      if (!ids.add(region.id)) throw new IllegalArgumentException("Duplicate region ID");
      // Overlap is tested over all ordered pairs, quadratic in the region count.
      for (WallSurfaceRegion other : regions) {
        if (region != other && region.overlaps(other)) {
          throw new IllegalArgumentException("Overlapping surface regions");
        }
      }
    }
    // All encoding finishes before any wall property is set, so an encoding failure leaves the
    // wall unchanged.
    try (ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes)) {
      output.writeInt(1); output.writeInt(regions.size());
      for (WallSurfaceRegion region : regions) {
        output.writeUTF(region.id); output.writeUTF(region.side);
        output.writeFloat(region.start); output.writeFloat(region.bottom);
        output.writeFloat(region.width); output.writeFloat(region.height);
        output.writeFloat(region.shininess);
        output.writeBoolean(region.color != null);
        if (region.color != null) output.writeInt(region.color);
        else {
          HomeTexture t = region.texture;
          output.writeUTF(t.getName()); output.writeUTF(t.getCreator()==null ? "" : t.getCreator());
          output.writeFloat(t.getWidth()); output.writeFloat(t.getHeight());
          output.writeFloat(t.getXOffset()); output.writeFloat(t.getYOffset());
          output.writeFloat(t.getAngle()); output.writeFloat(t.getScale());
          output.writeBoolean(t.isFittingArea()); output.writeBoolean(t.isLeftToRightOriented());
        }
      }
      // Closing flushes the data stream before its bytes are taken.
      output.close();
      for (WallSurfaceRegion region : regions) {
        // Images are stored under each textured region's ID before the list that refers to them.
        if (region.texture != null) wall.setProperty(IMAGE + region.id, region.texture.getImage());
      }
      // An empty list stores null rather than an encoded zero count, which read also treats as no
      // regions.
      wall.setProperty(PROPERTY, regions.isEmpty() ? null
          : Base64.getEncoder().encodeToString(bytes.toByteArray()));
      // Names are copied because properties are cleared while iterating; images of removed
      // regions, or of regions now colored, are cleared.
      for (String name : new ArrayList<String>(wall.getPropertyNames())) {
        if (name.startsWith(IMAGE)) {
          String id = name.substring(IMAGE.length());
          boolean used = false;
          for (WallSurfaceRegion region : regions) if (region.id.equals(id) && region.texture!=null) used = true;
          if (!used) wall.setProperty(name, (Object) null);
        }
      }
    } catch (IOException ex) {
      // writeUTF throws UTFDataFormatException, an IOException, when a string encodes to more than
      // 65535 bytes.
      throw new IllegalArgumentException("Region metadata too large", ex);
    }
  }
}

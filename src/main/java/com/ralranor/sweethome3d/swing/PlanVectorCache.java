/*
 * Caches geometry and text measurements that plan drawing derives again and again: bounds of
 * shapes, stroked wall unions, the part of a rectangle outside a protection area, text line widths
 * and text bound points. The text and wall caches are access-ordered maps, so iteration starts at
 * the least recently used entry, and each is capped by an entry count plus a total of characters
 * or path segments. Wall results are kept only while the same wall map object is passed in. A new
 * map instance clears them, but changing the same map in place does not.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.model.TextStyle;

import java.awt.BasicStroke;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

final class PlanVectorCache
{
  /**
   * Holds one bounds rectangle per shape, looked up by the shape's equals and hashCode and held
   * through weak keys.
   */
  private final Map<Shape, Rectangle2D> bounds = new WeakHashMap<>();
  /**
   * Access-ordered, so the first key is always the least recently used one; textCharacters totals
   * the string lengths of the keys held here.
   */
  private final LinkedHashMap<TextKey, Text> texts = new LinkedHashMap<>(32, 0.75f, true);
  private int textCharacters;
  /**
   * Stores deep copies of point arrays under the same kind of rule, with textBoundsCharacters
   * totalling the key string lengths.
   */
  private final LinkedHashMap<TextBoundsKey, float[][]> textBounds = new LinkedHashMap<>(32, 0.75f, true);
  private int textBoundsCharacters;
  /**
   * These three fields hold the inputs and result of the last outside call on a rectangle.
   */
  private Area protection;
  private Rectangle2D clip;
  private Area outside;
  /**
   * The wall map last seen, compared by identity, so the wall caches below belong to that map
   * alone.
   */
  private Object wallGeneration;
  private List<Rectangle2D> curvedWallContours;
  /**
   * Sum of the segments counts of all entries in wallProtections, kept in step on every put and
   * removal.
   */
  private int protectionSegments;
  private final LinkedHashMap<List<Object>, Protection> wallProtections =
      new LinkedHashMap<>(24, 0.75f, true);

  /**
   * Returns the union of all wall areas, widened by a stroke of the given thickness.
   */
  Area wallProtection(final Map<?, Area> wallGeneration, final float thickness)
  {
    return wallProtection(wallGeneration, thickness, null);
  }

  /**
   * Returns the union of the wall areas widened by a stroke of the given thickness, cached per thickness and
   * near clip for the current wall map. When a clip is given, only the wall contours near it are kept, unless
   * the neighborhood of the clip contains all walls or meets a curved wall contour.
   */
  Area wallProtection(final Map<?, Area> wallGeneration, final float thickness, final Rectangle2D clip)
  {
    // Identity test: a different map object drops all cached protections and curved contours.
    if (this.wallGeneration != wallGeneration)
    {
      this.wallProtections.clear();
      this.protectionSegments = 0;
      this.wallGeneration = wallGeneration;
      this.curvedWallContours = null;
    }
    Rectangle2D nearClip = null;
    if (clip != null)
    {
      // The margin grows with the stroke width; for thickness 2 it is 13, so clip (0, 0, 100, 50)
      // becomes (-13, -13, 126, 76).
      double neighborhood = thickness * 6 + 1;
      nearClip = new Rectangle2D.Double(clip.getX() - neighborhood, clip.getY() - neighborhood,
          clip.getWidth() + 2 * neighborhood, clip.getHeight() + 2 * neighborhood);
      boolean useAllWalls = true;
      for (Area wall : wallGeneration.values())
      {
        // Stays true only while every wall fits in the widened clip; with no walls it stays true.
        useAllWalls &= nearClip.contains(wall.getBounds2D());
      }
      // Curved contours are found once per wall map and reused for later clips.
      if (this.curvedWallContours == null)
      {
        this.curvedWallContours = curvedContours(wallGeneration);
      }
      for (Rectangle2D contour : this.curvedWallContours)
      {
        useAllWalls |= nearClip.intersects(contour);
      }
      if (useAllWalls)
      {
        // Use all walls when the neighborhood contains them all or meets a curved contour
        nearClip = null;
      }
    }
    // A null nearClip in the key stands for all walls, and equal rectangles give equal keys
    // through Rectangle2D.equals.
    List<Object> key = Arrays.asList(Float.valueOf(thickness), nearClip);
    Protection protection = this.wallProtections.get(key);
    if (protection != null)
    {
      return protection.area;
    }
    Area nearbyWalls = new Area();
    for (Area wall : wallGeneration.values())
    {
      // Without a clip every wall is added whole.
      nearbyWalls.add(nearClip != null ? near(wall, nearClip) : wall);
    }
    // Adds the outline stroked at the given width to the union itself, which widens it by half the
    // thickness on each side.
    nearbyWalls.add(new Area(new BasicStroke(thickness).createStrokedShape(nearbyWalls)));
    // Counts every segment of the result, close segments included, to charge it against the
    // segment budget.
    int segments = 0;
    PathIterator path = nearbyWalls.getPathIterator(null);
    while (!path.isDone())
    {
      segments++;
      path.next();
    }
    // An area above 65536 segments is returned but never cached.
    if (segments <= 65536)
    {
      // Evicts least recently used entries until there are fewer than 24 and the new segments fit
      // within the 65536 total.
      while (!this.wallProtections.isEmpty() && (this.wallProtections.size() >= 24 || this.protectionSegments
          + segments > 65536))
      {
        List<Object> oldest = this.wallProtections.keySet().iterator().next();
        this.protectionSegments -= this.wallProtections.remove(oldest).segments;
      }
      this.wallProtections.put(key, new Protection(nearbyWalls, segments));
      this.protectionSegments += segments;
    }
    return nearbyWalls;
  }

  /**
   * Returns the bounds of each closed subpath of the walls that has at least one quadratic or
   * cubic segment.
   */
  private static List<Rectangle2D> curvedContours(Map<?, Area> walls)
  {
    List<Rectangle2D> contours = new ArrayList<>();
    double[] coordinates = new double[6];
    for (Area wall : walls.values())
    {
      Path2D.Double contour = new Path2D.Double(Path2D.WIND_NON_ZERO);
      boolean curved = false;
      PathIterator path = wall.getPathIterator(null);
      while (!path.isDone())
      {
        switch (path.currentSegment(coordinates))
        {
          case PathIterator.SEG_MOVETO :
            contour.moveTo(coordinates[0], coordinates[1]);
            break;
          case PathIterator.SEG_LINETO :
            contour.lineTo(coordinates[0], coordinates[1]);
            break;
          case PathIterator.SEG_QUADTO :
            contour.quadTo(coordinates[0], coordinates[1], coordinates[2], coordinates[3]);
            curved = true;
            break;
          case PathIterator.SEG_CUBICTO :
            contour.curveTo(coordinates[0], coordinates[1], coordinates[2], coordinates[3],
                coordinates[4], coordinates[5]);
            curved = true;
            break;
          // Only SEG_CLOSE reaches here; the finished subpath is kept if a curve was seen, then
          // the builder and flag are reset for the next one.
          default :
            contour.closePath();
            if (curved)
            {
              contours.add(contour.getBounds2D());
            }
            contour.reset();
            curved = false;
            break;
        }
        path.next();
      }
    }
    return contours;
  }

  /**
   * Keeps whole closed subpaths whose bounds meet the clip, without cutting them, and drops the
   * rest.
   */
  private static Area near(Area area, Rectangle2D clip)
  {
    Path2D.Double near = new Path2D.Double(Path2D.WIND_NON_ZERO);
    Path2D.Double current = new Path2D.Double(Path2D.WIND_NON_ZERO);
    double[] coordinates = new double[6];
    PathIterator path = area.getPathIterator(null);
    while (!path.isDone())
    {
      switch (path.currentSegment(coordinates))
      {
        case PathIterator.SEG_MOVETO :
          current.moveTo(coordinates[0], coordinates[1]);
          break;
        case PathIterator.SEG_LINETO :
          current.lineTo(coordinates[0], coordinates[1]);
          break;
        case PathIterator.SEG_QUADTO :
          current.quadTo(coordinates[0], coordinates[1], coordinates[2], coordinates[3]);
          break;
        case PathIterator.SEG_CUBICTO :
          current.curveTo(coordinates[0], coordinates[1], coordinates[2], coordinates[3],
              coordinates[4], coordinates[5]);
          break;
        default :
          current.closePath();
          // A subpath is tested and appended only when its close segment arrives.
          if (clip.intersects(current.getBounds2D()))
          {
            near.append(current, false);
          }
          current.reset();
          break;
      }
      path.next();
    }
    return new Area(near);
  }

  /**
   * Computes bounds once per equal shape and then returns the same rectangle object.
   */
  Rectangle2D bounds(Shape shape)
  {
    Rectangle2D result = this.bounds.get(shape);
    if (result == null)
    {
      // Once 8192 entries are held, the whole map is cleared at once rather than evicting one
      // entry at a time.
      if (this.bounds.size() >= 8192)
      {
        this.bounds.clear();
      }
      result = shape.getBounds2D();
      this.bounds.put(shape, result);
    }
    return result;
  }

  /**
   * Drops the cached bounds of a shape, so the next bounds call computes them again.
   */
  void forget(Shape shape)
  {
    this.bounds.remove(shape);
  }

  /**
   * Returns the part of the shape outside the protection area, keeping the last result for a rectangular shape.
   */
  Area outside(Shape shape, Area protection)
  {
    // Reuse needs a rectangle equal to the last one and the very same protection object.
    if (shape instanceof Rectangle2D && this.protection == protection && shape.equals(this.clip))
    {
      return this.outside;
    }
    Area result = new Area(shape);
    result.subtract(protection);
    if (shape instanceof Rectangle2D)
    {
      // A clone is stored so later changes to the caller's rectangle leave the cached key
      // unchanged.
      this.clip = (Rectangle2D)((Rectangle2D)shape).clone();
      this.protection = protection;
      this.outside = result;
    }
    return result;
  }

  Text text(String text, FontMetrics metrics, Graphics2D g2D)
  {
    // Texts measured with an equal font and render context share one entry.
    TextKey key = new TextKey(text, metrics.getFont(), g2D.getFontRenderContext());
    Text result = this.texts.get(key);
    if (result == null)
    {
      result = new Text(text, metrics, g2D);
      // Texts longer than 16384 characters are measured every time and never cached.
      if (text.length() <= 16384)
      {
        // Evicts oldest entries until fewer than 256 remain and the total stays at most 131072;
        // with 130000 characters held, adding 2000 evicts until at most 129072 remain.
        while (!this.texts.isEmpty() && (this.texts.size() >= 256
            || this.textCharacters + text.length() > 131072))
        {
          TextKey oldest = this.texts.keySet().iterator().next();
          this.textCharacters -= oldest.value.length();
          this.texts.remove(oldest);
        }
        this.texts.put(key, result);
        this.textCharacters += text.length();
      }
    }
    return result;
  }

  /**
   * Returns a copy of the points cached for the given key, or <code>null</code>.
   */
  float[][] textBounds(TextBoundsKey key)
  {
    // A copy is returned so callers can change the points without changing the cache.
    float[][] result = this.textBounds.get(key);
    return result == null ? null : copyPoints(result);
  }

  void rememberTextBounds(TextBoundsKey key, float[][] points)
  {
    // Keys over 16384 characters are not stored.
    if (key.value.length() > 16384)
    {
      return;
    }
    // Removing an existing entry first keeps textBoundsCharacters from counting the same key
    // twice.
    if (this.textBounds.remove(key) != null)
    {
      this.textBoundsCharacters -= key.value.length();
    }
    // Same eviction rule as the text cache, with a limit of 512 entries.
    while (!this.textBounds.isEmpty() && (this.textBounds.size() >= 512
        || this.textBoundsCharacters + key.value.length() > 131072))
    {
      TextBoundsKey oldest = this.textBounds.keySet().iterator().next();
      this.textBounds.remove(oldest);
      this.textBoundsCharacters -= oldest.value.length();
    }
    this.textBounds.put(key, copyPoints(points));
    this.textBoundsCharacters += key.value.length();
  }

  /**
   * Copies the outer array and each row, so no row array is shared with the caller.
   */
  private static float[][] copyPoints(float[][] points)
  {
    float[][] result = points.clone();
    for (int i = 0; i < result.length; i++)
    {
      result[i] = result[i].clone();
    }
    return result;
  }

  /**
   * A cached area together with its segment count, so the budget can be reduced on eviction.
   */
  private static final class Protection
  {
    final Area area;
    final int segments;

    Protection(Area area, int segments)
    {
      this.area = area;
      this.segments = segments;
    }
  }

  /**
   * Equality needs the same string, font and render context, because widths depend on all three.
   */
  private static final class TextKey
  {
    final String value;
    final Font font;
    final FontRenderContext context;

    TextKey(String value, Font font, FontRenderContext context)
    {
      this.value = value;
      this.font = font;
      this.context = context;
    }

    @Override
    public int hashCode()
    {
      return 31 * (31 * this.value.hashCode() + this.font.hashCode()) + this.context.hashCode();
    }

    @Override
    public boolean equals(Object object)
    {
      if (!(object instanceof TextKey))
      {
        return false;
      }
      TextKey key = (TextKey)object;
      return this.value.equals(key.value) && this.font.equals(key.font) && this.context.equals(key.context);
    }
  }

  /**
   * The lines of a text with their widths and the maximum width.
   */
  static final class Text
  {
    final String[] lines;
    final float[] widths;
    final float width;

    Text(String text, FontMetrics metrics, Graphics2D g2D)
    {
      // An empty text gives one empty line, but a text made only of newlines gives no lines, and
      // its width stays at -Float.MAX_VALUE.
      this.lines = text.split("\n");
      this.widths = new float[this.lines.length];
      float maximumWidth = -Float.MAX_VALUE;
      for (int i = 0; i < this.lines.length; i++)
      {
        // Each width is measured with the graphics context, so rendering hints can change it.
        this.widths[i] = (float)metrics.getStringBounds(this.lines[i], g2D).getWidth();
        maximumWidth = Math.max(maximumWidth, this.widths[i]);
      }
      this.width = maximumWidth;
    }
  }

  /**
   * Keys text bound points by text, style, font, render context, position and angle.
   */
  static final class TextBoundsKey
  {
    final String value;
    final TextStyle style;
    final Font font;
    final FontRenderContext context;
    final float x;
    final float y;
    final float angle;

    TextBoundsKey(String value, TextStyle style, Font font, FontRenderContext context,
        float x, float y, float angle)
    {
      this.value = value;
      this.style = style;
      this.font = font;
      this.context = context;
      this.x = x;
      this.y = y;
      this.angle = angle;
    }

    @Override
    public int hashCode()
    {
      int hash = this.value.hashCode();
      hash = 31 * hash + this.style.hashCode();
      hash = 31 * hash + this.font.hashCode();
      hash = 31 * hash + this.context.hashCode();
      // Float fields are hashed and compared by their bits, so 0.0 and -0.0 differ while NaN
      // matches NaN.
      hash = 31 * hash + Float.floatToIntBits(this.x);
      hash = 31 * hash + Float.floatToIntBits(this.y);
      return 31 * hash + Float.floatToIntBits(this.angle);
    }

    @Override
    public boolean equals(Object object)
    {
      if (!(object instanceof TextBoundsKey))
      {
        return false;
      }
      TextBoundsKey key = (TextBoundsKey)object;
      return this.value.equals(key.value) && this.style.equals(key.style) && this.font.equals(key.font)
          && this.context.equals(key.context)
          && Float.floatToIntBits(this.x) == Float.floatToIntBits(key.x)
          && Float.floatToIntBits(this.y) == Float.floatToIntBits(key.y)
          && Float.floatToIntBits(this.angle) == Float.floatToIntBits(key.angle);
    }
  }
}

/*
 * Turns the selected level of a home into CAD-ready vector geometry in two passes that must both
 * run on the Swing event dispatch thread. inspect is a read-only pass that counts visible content
 * and records errors and notes. collect, through Collector, builds an immutable CadPlanGeometry of
 * entities, shared symbol blocks, notes and imported layer styles. Collection first walks
 * furniture to register one block per catalog symbol, then cuts openings out of wall areas and
 * appends inserts, names, rooms, hatches, polylines, wall strokes, labels and dimensions in that
 * order. Writers read the public entity fields and decompose paths through Path.visit and
 * PathVisitor callbacks.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.io.CadDimensionFormat;
import com.ralranor.sweethome3d.io.CadHatch;
import com.ralranor.sweethome3d.io.CadHatchMetadata;
import com.ralranor.sweethome3d.io.CadLayerStyle;
import com.ralranor.sweethome3d.io.CadPathMetadata;
import com.ralranor.sweethome3d.io.CadSegmentConsolidation;
import com.ralranor.sweethome3d.io.CadSpline;
import com.ralranor.sweethome3d.j3d.ShapeTools;
import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.Elevatable;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomeFurnitureGroup;
import com.ralranor.sweethome3d.model.HomeObject;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Label;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.TextStyle;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

/** Exact native vector geometry used by CAD writers.
 * <p>Plan centimetres become metres, with X kept and Y negated, preserving CAD's right-handed plan
 * orientation. Angles are emitted as the opposite of the model's clockwise-positive convention.
 */
public final class CadPlanGeometry {
  /**
   * Unit label that matches the metre scale applied by WORLD and by the Text, Dimension and Insert
   * constructors.
   */
  public static final String UNIT = "m";
  /** Canonical CAD layers. Imported object matches preserve their source layer. */
  public static final List<String> LAYERS = Collections.unmodifiableList(Arrays.asList(
      "0", "WALLS", "OPENINGS", "FURNITURE", "ROOMS", "TEXT", "LINES", "DIMENSIONS"));
  /**
   * Scales centimetres to metres and negates Y in one step; for example a plan point (250, 100)
   * becomes (2.5, -1.0).
   */
  private static final java.awt.geom.AffineTransform WORLD = java.awt.geom.AffineTransform.getScaleInstance(.01, -.01);
  /** ISO unit block negates Y once, completing the model-plane to CAD-plane display inversion. */
  private static final java.awt.geom.AffineTransform BLOCK = java.awt.geom.AffineTransform.getScaleInstance(1, -1);
  /**
   * The constructor copies each collection and wraps it unmodifiable, so the lists and map cannot
   * change after collect returns.
   */
  private final List<Entity> entities;
  private final List<Block> blocks;
  private final List<String> notes;
  private final Map<String, CadLayerStyle> layerStyles;

  /**
   * Only Collector.collect calls this; the LinkedHashMap copy keeps layer styles in first-seen
   * order.
   */
  private CadPlanGeometry(List<Entity> entities, List<Block> blocks, List<String> notes,
      Map<String, CadLayerStyle> layerStyles) {
    this.layerStyles = Collections.unmodifiableMap(new LinkedHashMap<String, CadLayerStyle>(layerStyles));
    this.entities = Collections.unmodifiableList(new ArrayList<Entity>(entities));
    this.blocks = Collections.unmodifiableList(new ArrayList<Block>(blocks));
    this.notes = Collections.unmodifiableList(new ArrayList<String>(notes));
  }

  public Map<String, CadLayerStyle> getLayerStyles() {
    return this.layerStyles;
  }

  public List<Entity> getEntities() {
    return this.entities;
  }

  public List<Block> getBlocks() {
    return this.blocks;
  }

  public List<String> getNotes() {
    return this.notes;
  }

  /**
   * Throws IOException for a null name, an empty name or one over 255 characters, and for any ISO
   * control character or listed punctuation character; for example "WALLS" passes while "A/B"
   * fails.
   */
  public static void validateLayer(String name) throws IOException {
    if (name == null || name.length() == 0 || name.length() > 255) {
      throw new IOException("Invalid CAD layer name length");
    }
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (Character.isISOControl(c) || "<>/\\\":;?*|=,".indexOf(c) >= 0) {
        throw new IOException("Invalid CAD layer name");
      }
    }
  }

  /** Returns the imported source layer of an object, or the given default layer. */
  private static String sourceLayer(HomeObject object, String def) {
    // An empty stored layer counts as absent, so the default applies.
    String layer = object.getProperty("zavia.cad.layer");
    return layer != null && !layer.isEmpty() ? layer : def;
  }

  /** Complete set of layer names, including imported pass-through names. */
  public Set<String> getLayerNames() throws IOException {
    // Starts from the canonical layers so they are always present and listed first, then adds the
    // layers of top-level and block entities in encounter order, with duplicates collapsing in the
    // set.
    Set<String> result = new LinkedHashSet<String>(LAYERS);
    for (Entity entity : this.entities) {
      result.add(entity.layer);
    }
    for (Block block : this.blocks) {
      for (Entity entity : block.entities) {
        result.add(entity.layer);
      }
    }
    // Validation runs after merging, so every imported layer name from an entity or a block is
    // checked once.
    for (String name : result) {
      validateLayer(name);
    }
    // More than 32760 distinct names fails after the per-name checks have passed.
    if (result.size() > 32760) {
      throw new IOException("CAD layer table limit exceeded");
    }
    return Collections.unmodifiableSet(result);
  }

  /**
   * Counts visible walls, furniture leaves, rooms, polylines and dimensions and records blocking
   * errors and informational notes without building geometry; Coverage.isSupported is true only
   * when no error was added.
   */
  public static Coverage inspect(Home home, UserPreferences preferences) {
    requireEdt();
    Coverage c = new Coverage();
    Level level = home.getSelectedLevel();
    // With levels present, a missing selection is an error; in a home without levels, level stays
    // null and visible accepts every item whose own level is null.
    if (level == null && !home.getLevels().isEmpty()) {
      c.errors.add("Choose an explicit level");
    }
    if (level != null && !level.isViewable()) {
      c.errors.add("Selected level is not viewable");
    }
    // Background images only produce a note, because collect never reads them.
    if (home.getBackgroundImage() != null
        || level != null && level.getBackgroundImage() != null) {
      c.notes.add("Background images excluded: vector-only scope");
    }
    for (HomePieceOfFurniture piece : home.getFurniture()) {
      inspectFurniture(piece, level, c);
    }
    for (Wall wall : home.getWalls()) {
      if (visible(wall, level)) {
        c.walls++;
        // A null or zero arc extent means a straight wall; curved walls still export, but only as
        // part of the joined wall area.
        if (wall.getArcExtent() != null && wall.getArcExtent().floatValue() != 0) {
          c.notes.add("Curved wall " + wall.getId() + ": native joined plan polygon, not an analytical arc");
        }
      }
    }
    for (Room room : home.getRooms()) {
      if (visible(room, level)) {
        c.rooms++;
        // Fewer than three points cannot form the closed room outline that collect draws.
        if (room.getPoints().length < 3) {
          c.errors.add("Room " + room.getId() + ": fewer than three vertices");
        }
        checkText(room.getName(), room.getId(), c);
        // The area text is formatted exactly as collect formats it, so the encoding check covers
        // the string that will actually be emitted.
        if (room.isAreaVisible()) {
          checkText(preferences.getLengthUnit().getAreaFormatWithUnit()
              .format(room.getArea()), room.getId(), c);
        }
      }
    }
    // Labels are checked for encodable text but are not counted.
    for (Label label : home.getLabels()) {
      if (visible(label, level)) {
        checkText(label.getText(), label.getId(), c);
      }
    }
    for (Polyline polyline : home.getPolylines()) {
      if (visible(polyline, level)) {
        c.polylines++;
        if (polyline.getPointCount() < 2) {
          c.errors.add("Polyline " + polyline.getId() + ": fewer than two vertices");
        }
        // collect draws every polyline with a CONTINUOUS line type and no arrow geometry, so these
        // styles would not appear in the output.
        if (polyline.getStartArrowStyle() != Polyline.ArrowStyle.NONE
            || polyline.getEndArrowStyle() != Polyline.ArrowStyle.NONE) {
          c.errors.add("Polyline " + polyline.getId() + ": arrowheads not supported by this profile");
        }
        if (polyline.getDashStyle() != Polyline.DashStyle.SOLID) {
          c.errors.add("Polyline " + polyline.getId() + ": custom dash presentation not supported by this profile");
        }
      }
    }
    for (DimensionLine dimension : home.getDimensionLines()) {
      if (visible(dimension, level)) {
        c.dimensions++;
        // Any difference between start and end elevation, or an elevation-type dimension, falls
        // outside the plan XY profile.
        if (dimension.getElevationStart() != dimension.getElevationEnd()
            || dimension.isElevationDimensionLine()) {
          c.errors.add("Dimension " + dimension.getId() + ": elevation dimension is outside the XY profile");
        }
        // The negated test also catches NaN, which a plain length <= 0 test would let through.
        if (!(dimension.getLength() > 0)) {
          c.errors.add("Dimension " + dimension.getId() + ": zero/invalid length");
        }
        // User text is checked only for imported dimensions, because native ones always export the
        // placeholder "<>".
        if (Dimension.importedDimension(dimension) != null) {
          checkText(dimension.getProperty("zavia.cad.dimension.userText"), dimension.getId(), c);
        }
      }
    }
    // These scope notes are added on every call, whatever the home contains.
    c.notes.add("Scope: visible native vectors at selected level; group visibility inherited; no background, texture, pattern fill, camera or compass export");
    c.notes.add("CAD dimensions retain endpoints, style and a presentation block; they are not associated with Zavia walls; consumer editing/regeneration needs independent verification");
    c.notes.add("Native Bezier controls retained as SPLINE; original wall polygonisation and model float precision remain");
    c.notes.add("Zero-extent Bezier segments with identical start, controls and end are omitted; their endpoint and path closure remain");
    return c;
  }

  /**
   * Same thread guard that collect performs inline.
   */
  private static void requireEdt() {
    if (!SwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("CAD model access requires EDT");
    }
  }

  /**
   * Mirrors Collector.furniture and Collector.names. A hidden or off-level piece prunes its whole
   * subtree, groups recurse and are not counted, and each leaf is counted and must have a native
   * symbol. Name text is checked for groups and leaves alike, matching what names emits.
   */
  private static void inspectFurniture(HomePieceOfFurniture piece, Level level, Coverage c) {
    if (!piece.isVisible() || !visible(piece, level)) {
      return;
    }
    if (piece instanceof HomeFurnitureGroup) {
      for (HomePieceOfFurniture child : ((HomeFurnitureGroup)piece).getFurniture()) {
        inspectFurniture(child, level, c);
      }
    } else {
      c.furniture++;
      if (!NativePlanGeometry.supports(piece)) {
        c.errors.add("Furniture " + piece.getId() + ": no faithful native vector symbol (catalog "
            + piece.getCatalogId() + ")");
      }
    }
    if (piece.isNameVisible()) {
      checkText(piece.getName(), piece.getId(), c);
    }
  }

  /**
   * Null or empty text needs no check because the collector skips it; encodeText failures become
   * per-object errors instead of propagating.
   */
  private static void checkText(String text, String id, Coverage c) {
    if (text == null || text.length() == 0) {
      return;
    }
    try {
      encodeText(text);
    } catch (IllegalArgumentException ex) {
      c.errors.add("Text " + id + ": " + ex.getMessage());
    }
  }

  /**
   * Escapes backslash and percent as \U+005C and \U+0025 sequences and rejects control characters,
   * including line breaks, and any surrogate half, so only single-line Basic Multilingual Plane
   * text passes. The 250-byte limit applies to the escaped result, so 40 backslashes become 280
   * bytes and fail.
   */
  static String encodeText(String text) {
    StringBuilder out = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (Character.isISOControl(c) || Character.isSurrogate(c)) {
        throw new IllegalArgumentException("multiline, control and supplementary characters unsupported");
      }
      if (c == '\\' || c == '%') {
        out.append(c == '\\' ? "\\U+005C" : "\\U+0025");
      } else {
        out.append(c);
      }
    }
    String result = out.toString();
    if (result.getBytes(StandardCharsets.UTF_8).length > 250) {
      throw new IllegalArgumentException("TEXT exceeds profile limit of 250 UTF-8 bytes");
    }
    return result;
  }

  /** Restores imported CAD text heights while the stored font size still matches the style. */
  static double cadTextHeight(HomeObject object, TextStyle style) {
    // The value holds a height and the style font size recorded with it, separated by a comma; the
    // second field is compared with the current style to detect a later edit.
    String value = object.getProperty("zavia.cad.text.height");
    if (value != null) {
      // split always yields at least one field, so fields[0] can be parsed before the count check;
      // a non-number there goes to the catch.
      String[] fields = value.split(",");
      try {
        double decodedHeight = Double.parseDouble(fields[0]);
        // The count is checked before fields[1] is read, so a one-field value does not throw. For
        // "350,12" with a style size of 12 the result is 3.5; with the style changed to 14 the
        // value is stale and the result is 14 * .729 * .01, about 0.102.
        if (fields.length != 2 || Float.parseFloat(fields[1]) != style.getFontSize()
            || !(decodedHeight > 0) || !Double.isFinite(decodedHeight)) {
          // Stale or invalid metadata: scaled native height.
          return style.getFontSize() * .729 * .01;
        }
        return decodedHeight * .01;
      } catch (NumberFormatException ex) {
        // Use native metre text height.
      }
    }
    // Missing or unparsable metadata falls back to the plain font size in metres, without the
    // factor used for stale values.
    return style.getFontSize() * .01;
  }

  /**
   * The diagnostics list is copied rather than modified and becomes the start of the result's
   * notes, followed by those the collector adds.
   */
  public static CadPlanGeometry collect(Home home, UserPreferences preferences,
      List<String> diagnostics) throws IOException {
    if (!SwingUtilities.isEventDispatchThread()) {
      throw new IllegalStateException("CAD model access requires EDT");
    }
    return new Collector(home, preferences).collect(diagnostics);
  }

  /**
   * Items with no level show on every level; others need a viewable level and isAtLevel(selected).
   * Piece visibility is checked separately by the furniture walkers.
   */
  private static boolean visible(Elevatable item, Level selected) {
    return item.getLevel() == null
        || item.getLevel().isViewable() && item.isAtLevel(selected);
  }

  /**
   * The layer is stored as given; it is validated only later, when getLayerNames runs.
   */
  public abstract static class Entity {
    public final String sourceId;
    public final String layer;
    public final String lineType;

    Entity(String id, String layer, String lineType) {
      this.sourceId = id;
      this.layer = layer;
      this.lineType = lineType;
    }
  }

  /**
   * Holds a transformed copy of a shape and rejects non-finite coordinates at construction. When
   * the collector sets original, visit replaces the shape with those exact imported vertices, each
   * carrying a third value whose sign was flipped along with Y.
   */
  public static final class Path extends Entity {
    private final Path2D.Double shape;
    private List<double[]> original;
    private boolean originalClosed;

    Path(String id, Shape shape, java.awt.geom.AffineTransform transform,
        String layer, String lineType) throws IOException {
      super(id, layer, lineType);
      // Copying through the transform means later edits to the caller's shape do not reach this
      // entity.
      this.shape = new Path2D.Double(shape, transform);
      double[] c = new double[6];
      for (PathIterator it = this.shape.getPathIterator(null); !it.isDone(); it.next()) {
        int type = it.currentSegment(c);
        // Only the coordinates that each segment type fills are checked: 6 for cubic, 4 for
        // quadratic, none for close and 2 otherwise, so values left in c from earlier segments are
        // ignored.
        int count = type == PathIterator.SEG_CUBICTO ? 6
            : type == PathIterator.SEG_QUADTO ? 4 : type == PathIterator.SEG_CLOSE ? 0 : 2;
        for (int i = 0; i < count; i++) {
          if (!Double.isFinite(c[i])) {
            throw new IOException("Non-finite CAD path: " + id);
          }
        }
      }
    }

    public PathIterator iterator() {
      return this.shape.getPathIterator(null);
    }

    /**
     * Returns an independent copy, so callers cannot mutate the entity's path.
     */
    public Shape copyShape() {
      return new Path2D.Double(this.shape);
    }

    /**
     * Feeds a writer either the exact imported vertex list or a decomposition of the shape into
     * straight polylines and Bezier calls. Straight runs accumulate in chain. Each non-degenerate
     * curve first flushes the pending run, is emitted on its own, and then seeds a new run at its
     * end point, so polylines and curves arrive in path order.
     */
    public void visit(PathVisitor visitor) throws IOException {
      if (this.original != null) {
        // Points are cloned so a visitor that modifies the arrays cannot change the stored
        // original.
        List<double[]> copy = new ArrayList<double[]>(this.original.size());
        for (double[] point : this.original) {
          copy.add(point.clone());
        }
        visitor.polyline(copy, this.originalClosed);
        return;
      }
      List<double[]> chain = new ArrayList<double[]>();
      double[] c = new double[6];
      // The subpath start is tracked because SEG_CLOSE carries no coordinates.
      double currentX = 0, currentY = 0, startX = 0, startY = 0;
      boolean hasCurve = false;
      for (PathIterator it = iterator(); !it.isDone(); it.next()) {
        switch (it.currentSegment(c)) {
          case PathIterator.SEG_MOVETO:
            // A new subpath ends any pending run, which is emitted as open.
            flush(visitor, chain, false);
            hasCurve = false;
            currentX = startX = c[0];
            currentY = startY = c[1];
            point(chain, currentX, currentY);
            break;
          case PathIterator.SEG_LINETO:
            currentX = c[0];
            currentY = c[1];
            point(chain, currentX, currentY);
            break;
          case PathIterator.SEG_QUADTO: {
            // A curve whose control and end points all equal the current point has zero extent; it
            // is skipped and the current point stays unchanged.
            boolean straight = currentX == c[0] && currentY == c[1] && currentX == c[2] && currentY == c[3];
            if (!straight) {
              flush(visitor, chain, false);
              hasCurve = true;
              // Order 2 receives six values: start, control and end.
              double[] points = {currentX, currentY, c[0], c[1], c[2], c[3]};
              visitor.bezier(2, points);
              currentX = c[2];
              currentY = c[3];
              point(chain, currentX, currentY);
            }
            break;
          }
          case PathIterator.SEG_CUBICTO: {
            boolean straight = currentX == c[0] && currentY == c[1] && currentX == c[2]
                && currentY == c[3] && currentX == c[4] && currentY == c[5];
            if (!straight) {
              flush(visitor, chain, false);
              hasCurve = true;
              // Order 3 receives eight values: start, two controls and end.
              double[] points = {currentX, currentY, c[0], c[1], c[2], c[3], c[4], c[5]};
              visitor.bezier(3, points);
              currentX = c[4];
              currentY = c[5];
              point(chain, currentX, currentY);
            }
            break;
          }
          case PathIterator.SEG_CLOSE:
            // After a curve, the subpath cannot become one closed polyline, so the edge back to
            // the start is added to the open run. A straight subpath such as a unit square (four
            // points and a close) is flushed as one closed four-point polyline.
            if (hasCurve) {
              point(chain, startX, startY);
            }
            flush(visitor, chain, !hasCurve);
            currentX = startX;
            currentY = startY;
            break;
        }
      }
      // Emits whatever open run remains when the path ends without a close.
      flush(visitor, chain, false);
    }

    /**
     * Skips a point equal to the last one, so repeated vertices and the run seed after a curve are
     * not doubled.
     */
    private void point(List<double[]> chain, double x, double y) {
      if (chain.isEmpty() || chain.get(chain.size() - 1)[0] != x
          || chain.get(chain.size() - 1)[1] != y) {
        chain.add(new double[]{x, y});
      }
    }

    /**
     * For a closed run of more than two points whose last point repeats the first, the duplicate
     * is dropped because the closed flag already implies that edge. Runs of fewer than two points
     * are discarded. The visitor gets a read-only view of chain, which is cleared right
     * afterwards, so it must copy any list it keeps.
     */
    private void flush(PathVisitor visitor, List<double[]> chain, boolean closed)
        throws IOException {
      int n = chain.size();
      if (closed && n > 2 && Arrays.equals(chain.get(0), chain.get(n - 1))) {
        chain.remove(n - 1);
      }
      if (chain.size() > 1) {
        visitor.polyline(Collections.unmodifiableList(chain), closed);
      }
      chain.clear();
    }
  }

  /**
   * Receives path pieces in order from Path.visit; a polyline list may be a view that lasts only
   * for the call, while each bezier array is new.
   */
  public interface PathVisitor {
    void polyline(List<double[]> points, boolean closed) throws IOException;

    void bezier(int order, double[] controlPoints) throws IOException;
  }

  /**
   * Converts a model position and angle to CAD values: centimetres become metres with Y negated,
   * and the angle changes sign. The alignment code is 0 for left, 2 for right and 1 for anything
   * else.
   */
  public static final class Text extends Entity {
    public final String value;
    public final double x;
    public final double y;
    public final double angle;
    public final double height;
    public final int alignment;

    Text(String id, String value, double x, double y, double angle, TextStyle style) {
      this(id, value, x, y, angle, style, "TEXT");
    }

    Text(String id, String value, double x, double y, double angle, TextStyle style, String layer) {
      // The default height is the font size in metres; for example a size of 24 becomes 0.24.
      this(id, value, x, y, angle, style, layer, style.getFontSize() * .01);
    }

    Text(String id, String value, double x, double y, double angle, TextStyle style, String layer,
        double height) {
      super(id, layer, "CONTINUOUS");
      this.value = value;
      this.x = x * .01;
      this.y = -y * .01;
      this.angle = -angle;
      this.height = height;
      this.alignment = style.getAlignment() == TextStyle.Alignment.LEFT ? 0
          : style.getAlignment() == TextStyle.Alignment.RIGHT ? 2 : 1;
    }
  }

  /**
   * Prefers exact imported geometry while the stored native token still matches the model's
   * current endpoints and offset. Native dimensions derive their definition and text points from
   * the baseline, while imported ones take all nine values from metadata.
   */
  public static final class Dimension extends Entity {
    public final double x1, y1, x2, y2, offset, textHeight, markSize;
    public final boolean rotated;
    public final double rotation;
    public final double definitionX;
    public final double definitionY;
    public final double textX;
    public final double textY;
    public final String userText;
    public final CadDimensionFormat format;

    Dimension(DimensionLine d, TextStyle style) {
      super(d.getId(), sourceLayer(d, "DIMENSIONS"), "CONTINUOUS");
      double[] imported = importedDimension(d);
      // imported holds start x and y, end x and y, definition x and y, text x and y, and a
      // rotation, all in plan units and model sign.
      this.x1 = imported == null ? d.getXStart() * .01 : imported[0] * .01;
      this.y1 = imported == null ? -d.getYStart() * .01 : -imported[1] * .01;
      this.x2 = imported == null ? d.getXEnd() * .01 : imported[2] * .01;
      this.y2 = imported == null ? -d.getYEnd() * .01 : -imported[3] * .01;
      this.offset = d.getOffset() * .01;
      this.textHeight = cadTextHeight(d, style);
      // The end mark size is halved after conversion; for example a 20 cm mark gives 0.1.
      this.markSize = d.getEndMarkSize() * .01 / 2;
      this.rotated = imported != null && "linear".equals(
          d.getProperty("zavia.cad.dimension.type"));
      // Native rotation is the baseline direction in CAD coordinates; imported rotation is negated
      // like other angles.
      this.rotation = imported == null
          ? Math.atan2(this.y2 - this.y1, this.x2 - this.x1) : -imported[8];
      // Unit vector along the baseline, in CAD coordinates.
      double length = Math.hypot(this.x2 - this.x1, this.y2 - this.y1);
      double ux = (this.x2 - this.x1) / length;
      double uy = (this.y2 - this.y1) / length;
      // Native definition and text points lie on the offset line, perpendicular to the baseline.
      this.definitionX = imported == null ? this.x2 + uy * this.offset : imported[4] * .01;
      this.definitionY = imported == null ? this.y2 - ux * this.offset : -imported[5] * .01;
      this.textX = imported == null ? (this.x1 + this.x2) / 2 + uy * this.offset : imported[6] * .01;
      this.textY = imported == null ? (this.y1 + this.y2) / 2 - ux * this.offset : -imported[7] * .01;
      // Native dimensions and empty stored text both end up with the placeholder "<>".
      String storedUserText = imported == null ? "<>"
          : d.getProperty("zavia.cad.dimension.userText");
      this.userText = storedUserText == null || storedUserText.isEmpty() ? "<>" : storedUserText;
      CadDimensionFormat storedFormat = imported == null ? null
          : CadDimensionFormat.decode(d.getProperty("zavia.cad.dimension.format"));
      this.format = storedFormat == null ? CadDimensionFormat.DEFAULT : storedFormat;
      // Unsupported user text makes construction fail with IllegalArgumentException; the escaped
      // result is not stored.
      encodeText(this.userText);
    }

    /**
     * Imported values apply only while the "native" property equals the current start, end and
     * offset joined by commas, so any later edit of the line disables them. The source string must
     * be at most 512 characters and hold exactly nine finite numbers; any mismatch yields null
     * rather than an error.
     */
    private static double[] importedDimension(DimensionLine d) {
      String token = d.getXStart() + "," + d.getYStart() + "," + d.getXEnd() + ","
          + d.getYEnd() + "," + d.getOffset();
      if (!token.equals(d.getProperty("zavia.cad.dimension.native"))) {
        return null;
      }
      String value = d.getProperty("zavia.cad.dimension.source");
      if (value == null || value.length() > 512) {
        return null;
      }
      String[] fields = value.split(",");
      if (fields.length != 9) { return null; }
      double[] result = new double[9];
      try {
        for (int i = 0; i < result.length; i++) {
          result[i] = Double.parseDouble(fields[i]);
          if (!Double.isFinite(result[i])) { return null; }
        }
      } catch (NumberFormatException ex) { return null; }
      return result;
    }
  }

  /**
   * Breaks a symbol transform into position, scales and rotation for a block reference. The scale
   * is the length of the column (shearX, scaleY), and the determinant divided by it gives the X
   * scale, whose sign carries mirroring. For a rotation with uniform scale 2, the scale is 2 and
   * the determinant 4, so both scales become 0.02, and atan2 yields the negated model angle,
   * matching the Y flip.
   */
  public static final class Insert extends Entity {
    public final String block;
    public final double x;
    public final double y;
    public final double scaleX;
    public final double scaleY;
    public final double angle;

    Insert(String id, String block, NativePlanGeometry.Symbol symbol, String layer) throws IOException {
      super(id, layer, "CONTINUOUS");
      this.block = block;
      java.awt.geom.AffineTransform transform = symbol.getTransform();
      double scale = Math.hypot(transform.getShearX(), transform.getScaleY());
      double determinant = transform.getDeterminant();
      double handedness = determinant / scale;
      // NaN, infinite or zero handedness and a zero column are rejected as IOException.
      if (!Double.isFinite(handedness) || handedness == 0 || scale <= 0) {
        throw new IOException("Invalid CAD block transform: " + id);
      }
      this.x = transform.getTranslateX() * .01;
      this.y = -transform.getTranslateY() * .01;
      // Block contents stay in plan units because BLOCK only flips Y, so both scales carry the .01
      // factor.
      this.scaleX = handedness * .01;
      this.scaleY = scale * .01;
      this.angle = Math.atan2(transform.getShearX(), transform.getScaleY());
    }
  }

  public static final class Spline extends Entity {
    public final CadSpline value;

    Spline(String id, String layer, CadSpline value) throws IOException {
      super(id, layer, "CONTINUOUS");
      // The spline is stored already converted to metric CAD space through WORLD.
      this.value = value.transform(WORLD);
    }
  }

  public static final class Hatch extends Entity {
    public final CadHatch value;

    Hatch(String id, CadHatch value) throws IOException {
      // The entity layer comes from the hatch itself, not from object metadata.
      super(id, value.layer, "CONTINUOUS");
      this.value = value.transform(WORLD, value.layer);
    }
  }

  /**
   * Named group of entities in symbol coordinates, placed by Insert entities that reference its
   * name.
   */
  public static final class Block {
    public final String name;
    public final List<Entity> entities;

    Block(String name, List<Entity> entities) {
      this.name = name;
      this.entities = Collections.unmodifiableList(new ArrayList<Entity>(entities));
    }
  }

  /**
   * Filled only by inspect. Any error makes export unsupported, and the counts cover visible items
   * only, with furniture counted per leaf piece.
   */
  public static final class Coverage {
    private final List<String> errors = new ArrayList<String>();
    private final List<String> notes = new ArrayList<String>();
    private int walls, furniture, rooms, polylines, dimensions;

    public boolean isSupported() {
      return this.errors.isEmpty();
    }

    public List<String> getErrors() {
      return Collections.unmodifiableList(this.errors);
    }

    public List<String> getNotes() {
      return Collections.unmodifiableList(this.notes);
    }

    public int getWallCount() {
      return this.walls;
    }

    public int getFurnitureCount() {
      return this.furniture;
    }

    public int getRoomCount() {
      return this.rooms;
    }

    public int getPolylineCount() {
      return this.polylines;
    }

    public int getDimensionCount() {
      return this.dimensions;
    }
  }

  /**
   * Single-use accumulator for one collect call: furniture leaves and their shared blocks are
   * gathered first, then each element kind appends entities in a fixed order that writers receive
   * unchanged.
   */
  private static final class Collector {
    final Home home;
    final UserPreferences preferences;
    final List<Entity> entities = new ArrayList<Entity>();
    final List<Block> blocks = new ArrayList<Block>();
    /**
     * Visible leaf pieces in traversal order, filled by furniture() and reused for openings and
     * inserts.
     */
    final List<HomePieceOfFurniture> furniture = new ArrayList<HomePieceOfFurniture>();
    /**
     * Maps a catalog id to its block, so pieces sharing a symbol reuse one block definition.
     */
    final Map<String, Block> symbolBlocks = new LinkedHashMap<String, Block>();

    Collector(Home home, UserPreferences preferences) {
      this.home = home;
      this.preferences = preferences;
    }

    /**
     * Objects without their own style use the preference default for their type.
     */
    TextStyle style(TextStyle s, Class<? extends Selectable> type) {
      return s != null ? s : this.preferences.getDefaultTextStyle(type);
    }

    void path(String id, Shape s, String layer) throws IOException {
      this.entities.add(new Path(id, s, WORLD, layer, "CONTINUOUS"));
    }

    void text(String id, String value, double x, double y,
        double angle, TextStyle style) {
      // Null or empty text is skipped, so no empty TEXT entities appear.
      if (value != null && !value.isEmpty()) {
        this.entities.add(new Text(id, value, x, y, angle, style));
      }
    }

    CadPlanGeometry collect(List<String> notes) throws IOException {
      // Copied so the caller's list stays unchanged.
      notes = new ArrayList<String>(notes);
      Level level = this.home.getSelectedLevel();
      // Must run before the insert loop, which looks blocks up in symbolBlocks by catalog id.
      for (HomePieceOfFurniture piece : this.home.getFurniture()) {
        furniture(piece, level);
      }
      // A PlanComponent built for this home supplies the wall areas, opening masks and sashes.
      PlanComponent fragmentBuilder = new PlanComponent(this.home, this.preferences, null);
      List<Area> wallShapes = new ArrayList<Area>();
      for (Shape shape : fragmentBuilder.copyWallPlanAreas()) {
        wallShapes.add(new Area(shape));
      }
      // Each opening's masks are subtracted from every wall area, so an opening that overlaps
      // several walls cuts all of them.
      for (HomePieceOfFurniture piece : this.furniture) {
        if (piece instanceof HomeDoorOrWindow) {
          HomeDoorOrWindow opening = (HomeDoorOrWindow)piece;
          for (Shape mask : fragmentBuilder.copyOpeningPlanMasks(opening)) {
            for (Area shape : wallShapes) {
              shape.subtract(new Area(mask));
            }
          }
          for (Shape sash : fragmentBuilder.copyOpeningPlanSashes(opening)) {
            path(piece.getId(), sash, "OPENINGS");
          }
        }
      }
      // All wall areas share one source id because they come from merged wall geometry rather than
      // from single walls.
      for (Area shape : wallShapes) {
        path("native-wall-union", shape, "WALLS");
      }
      for (HomePieceOfFurniture piece : this.furniture) {
        NativePlanGeometry.Symbol symbol = NativePlanGeometry.copySymbol(piece);
        // Only symbols with block paths get an insert; the lookup relies on furniture() having
        // registered a block for the same catalog id.
        if (!symbol.getPaths().isEmpty()) {
          this.entities.add(new Insert(piece.getId(),
              this.symbolBlocks.get(symbol.getCatalogId()).name, symbol,
              piece instanceof HomeDoorOrWindow ? "OPENINGS" : "FURNITURE"));
        }
        // World details go to OPENINGS whatever the piece type.
        for (Shape detail : symbol.getWorldDetails()) {
          path(piece.getId(), detail, "OPENINGS");
        }
      }
      // Names are emitted in a separate pass after all inserts.
      for (HomePieceOfFurniture piece : this.home.getFurniture()) {
        names(piece, level);
      }
      for (Room room : this.home.getRooms()) {
        if (visible(room, level)) {
          path(room.getId(),
              ShapeTools.getShape(room.getPoints(), true, null), "ROOMS");
          text(room.getId(), room.getName(), room.getXCenter()
              + room.getNameXOffset(), room.getYCenter() + room.getNameYOffset(),
              room.getNameAngle(), style(room.getNameStyle(), Room.class));
          if (room.isAreaVisible()) {
            text(room.getId(), this.preferences.getLengthUnit()
                .getAreaFormatWithUnit().format(room.getArea()),
                room.getXCenter() + room.getAreaXOffset(),
                room.getYCenter() + room.getAreaYOffset(), room.getAreaAngle(),
                style(room.getAreaStyle(), Room.class));
          }
        }
      }
      List<Polyline> visiblePolylines = new ArrayList<Polyline>();
      for (Polyline polyline : this.home.getPolylines()) {
        if (visible(polyline, level)) {
          visiblePolylines.add(polyline);
        }
      }
      // Hatch metadata comes from visible polylines only; each hatch takes the id of its first
      // outline.
      CadHatchMetadata.Result patterns = CadHatchMetadata.collect(visiblePolylines);
      for (CadHatchMetadata.Entry pattern : patterns.entries) {
        this.entities.add(new Hatch(pattern.outlines.get(0).getId(), pattern.hatch));
      }
      notes.addAll(patterns.diagnostics);
      for (Polyline polyline : visiblePolylines) {
        int segment = 0;
        // Consolidated strokes are emitted for every visible polyline before the code decides how
        // the polyline itself is exported; an empty stroke layer maps to LINES.
        for (CadSegmentConsolidation.Stroke stroke : CadSegmentConsolidation.read(polyline)) {
          this.entities.add(new Path(polyline.getId() + "#stroke" + segment++,
              new Line2D.Double(stroke.x1, stroke.y1, stroke.x2, stroke.y2), WORLD,
              stroke.layer.isEmpty() ? "LINES" : stroke.layer, "CONTINUOUS"));
        }
        // Hatch members are skipped unless they also carry boundary-source metadata, in which case
        // they export as lines as well.
        if (patterns.members.contains(polyline)
            && polyline.getProperty("zavia.cad.boundary.sources") == null) {
          continue;
        }
        // An unchanged imported spline replaces the polyline's shape.
        CadSpline spline = CadPathMetadata.unchangedSpline(polyline);
        if (spline != null) {
          this.entities.add(new Spline(polyline.getId(), sourceLayer(polyline, "LINES"), spline));
          continue;
        }
        Path path = new Path(polyline.getId(), ShapeTools.getPolylineShape(polyline.getPoints(),
            polyline.getJoinStyle() == Polyline.JoinStyle.CURVED, polyline.isClosedPath()),
            WORLD, sourceLayer(polyline, "LINES"), "CONTINUOUS");
        // Unchanged imported vertices override the sampled shape in visit; for example (100, 200,
        // 0.5) becomes (1.0, -2.0, -0.5).
        List<double[]> unchanged = CadPathMetadata.unchanged(polyline);
        if (unchanged != null) {
          List<double[]> exact = new ArrayList<double[]>(unchanged.size());
          for (double[] point : unchanged) {
            exact.add(new double[]{point[0] * .01, -point[1] * .01, -point[2]});
          }
          path.original = Collections.unmodifiableList(exact);
          path.originalClosed = polyline.isClosedPath();
        }
        this.entities.add(path);
      }
      // Indexes all walls, hidden ones included, to resolve hatch source references.
      Map<String, Wall> walls = new HashMap<String, Wall>();
      for (Wall wall : this.home.getWalls()) {
        walls.put(wall.getId(), wall);
      }
      for (Wall wall : this.home.getWalls()) {
        if (visible(wall, level)) {
          int segment = 0;
          for (CadSegmentConsolidation.Stroke stroke : CadSegmentConsolidation.read(wall)) {
            this.entities.add(new Path(wall.getId() + "#stroke" + segment++,
                new Line2D.Double(stroke.x1, stroke.y1, stroke.x2, stroke.y2), WORLD,
                stroke.layer.isEmpty() ? "LINES" : stroke.layer, "CONTINUOUS"));
          }
          // Hatch slots are read from index 0 up to the first missing one, so a gap stops the
          // scan.
          for (int i = 0; wall.getProperty("zavia.cad.wall.hatch." + i) != null; i++) {
            String source = wall.getProperty("zavia.cad.wall.hatch." + i
                + ".walls");
            // The .walls value lists "id=fingerprint" entries separated by semicolons. A hatch is
            // current only if every listed wall exists and its fingerprint still matches; a
            // missing value counts as stale.
            boolean current = source != null;
            if (current) {
              for (String line : source.split(";")) {
                int separator = line.indexOf('=');
                Wall atSource = separator < 0 ? null : walls.get(line.substring(0, separator));
                if (atSource == null || !line.substring(separator + 1).equals(
                    CadSegmentConsolidation.wallFingerprint(atSource))) { current = false; break; }
              }
            }
            if (current) {
              this.entities.add(new Hatch(wall.getId() + "#hatch" + i,
              CadHatch.decode(wall.getProperty("zavia.cad.wall.hatch." + i))));
            } else {
              // A stale hatch is dropped with a note, while the wall's own geometry stays
              // exported.
              notes.add("Preenchimento CAD de parede editada ou removida não reexportado; a parede nativa segue exportada.");
            }
          }
        }
      }
      // Labels keep their imported layer and text height when the metadata is still valid.
      for (Label label : this.home.getLabels()) {
        if (visible(label, level) && label.getText() != null && !label.getText().isEmpty()) {
          TextStyle style = style(label.getStyle(), Label.class);
          this.entities.add(new Text(label.getId(), label.getText(), label.getX(),
              label.getY(), label.getAngle(), style, sourceLayer(label, "TEXT"),
              cadTextHeight(label, style)));
        }
      }
      for (DimensionLine dimension : this.home.getDimensionLines()) {
        if (visible(dimension, level)) {
          // Construction throws IllegalArgumentException if the dimension's user text cannot be
          // encoded.
          this.entities.add(new Dimension(dimension,
              style(dimension.getLengthStyle(), DimensionLine.class)));
        }
      }
      // Imported layer styles are gathered from polylines, labels and dimension lines regardless
      // of visibility. The first style for a layer stands while later ones match it by encoded
      // form; a mismatch removes the layer and blocks it from then on, leaving one note per
      // conflicting layer.
      Map<String, CadLayerStyle> layerStyles = new LinkedHashMap<String, CadLayerStyle>();
      Set<String> conflicts = new HashSet<String>();
      List<HomeObject> layered = new ArrayList<HomeObject>();
      layered.addAll(this.home.getPolylines());
      layered.addAll(this.home.getLabels());
      layered.addAll(this.home.getDimensionLines());
      for (HomeObject object : layered) {
        String layer = object.getProperty("zavia.cad.layer");
        CadLayerStyle style = CadLayerStyle.decode(
            object.getProperty("zavia.cad.layer.style"));
        if (layer == null || style == null || conflicts.contains(layer)) { continue; }
        CadLayerStyle previous = layerStyles.get(layer);
        if (previous != null && !previous.encode().equals(style.encode())) {
          layerStyles.remove(layer);
          conflicts.add(layer);
          notes.add("Conflicting imported layer properties on " + layer + "; native defaults exported");
        } else {
          layerStyles.put(layer, style);
        }
      }
      return new CadPlanGeometry(this.entities, this.blocks, notes, layerStyles);
    }

    /**
     * Collects visible leaf pieces depth-first; a hidden or off-level group prunes its children.
     * The first piece with a given catalog symbol defines its block, with entities on layer "0"
     * flipped by BLOCK, and blocks are named ZAV_1, ZAV_2 and so on in creation order.
     */
    void furniture(HomePieceOfFurniture piece, Level level) throws IOException {
      if (!piece.isVisible() || !visible(piece, level)) {
        return;
      }
      if (piece instanceof HomeFurnitureGroup) {
        for (HomePieceOfFurniture child : ((HomeFurnitureGroup)piece).getFurniture()) {
          furniture(child, level);
        }
      } else {
        this.furniture.add(piece);
        NativePlanGeometry.Symbol symbol = NativePlanGeometry.copySymbol(piece);
        if (!symbol.getPaths().isEmpty() && !this.symbolBlocks.containsKey(symbol.getCatalogId())) {
          List<Entity> blockEntities = new ArrayList<Entity>();
          for (NativePlanGeometry.StrokePath source : symbol.getPaths()) {
            blockEntities.add(new Path(piece.getId(), source.getShape(), BLOCK, "0",
                source.isDashed() ? "DASHED" : "CONTINUOUS"));
          }
          Block block = new Block("ZAV_" + (this.blocks.size() + 1), blockEntities);
          this.blocks.add(block);
          this.symbolBlocks.put(symbol.getCatalogId(), block);
        }
      }
    }

    /**
     * A visible group emits its children's names and then its own.
     */
    void names(HomePieceOfFurniture piece, Level level) {
      if (!piece.isVisible() || !visible(piece, level)) {
        return;
      }
      if (piece instanceof HomeFurnitureGroup) {
        for (HomePieceOfFurniture child : ((HomeFurnitureGroup)piece).getFurniture()) {
          names(child, level);
        }
      }
      if (piece.isNameVisible()) {
        text(piece.getId(), piece.getName(), piece.getX() + piece.getNameXOffset(),
            piece.getY() + piece.getNameYOffset(), piece.getNameAngle(),
            style(piece.getNameStyle(), HomePieceOfFurniture.class));
      }
    }

  }
}

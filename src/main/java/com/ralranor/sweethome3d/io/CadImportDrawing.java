/*
 * Holds the result of a CAD import as unmodifiable lists of paths, texts, dimensions, hatches and
 * diagnostics, plus a layer style map, and supplies the geometry helpers the readers use to build
 * them. The constructors chain down to the widest one, filling any missing part with an empty
 * collection. Nested value types reject non-finite numbers when built, so no point, bulge or
 * dimension measurement in a drawing is NaN or infinite. MTEXT strings are flattened by plainMtext
 * and controlCodes, then laid out by mtext as one Text per line.
 */
package com.ralranor.sweethome3d.io;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The segment count for an arc of the given angular span is the absolute span divided by twice
 * acos(0.99999), rounded up. A negative sweep therefore gets the same count as its positive twin,
 * and even a zero span yields 2.
 */
public final class CadImportDrawing { public static int ellipticSteps(double span) { return Math.max(2, (int)Math.ceil(Math.abs(span) / (2 * Math.acos(0.99999)))); }
  public final String sourceFormat, sourceVersion, version; public final int units;
  public final List<Path> paths; public final List<Text> texts; public final List<Dimension> dimensions;
  public final List<CadHatch> hatches;
  public final List<String> diagnostics; public final Map<String, CadLayerStyle> layerStyles;
  public CadImportDrawing(String version, int units, List<Path> paths, List<Text> texts, List<String> diagnostics) { this("DXF", version, version, units, paths, texts, diagnostics); }
  public CadImportDrawing(String sourceFormat, String sourceVersion, String version, int units,
      List<Path> paths, List<Text> texts, List<String> diagnostics) {
    this(sourceFormat, sourceVersion, version, units, paths, texts, Collections.<Dimension>emptyList(), diagnostics);
  }
  public CadImportDrawing(String sourceFormat, String sourceVersion, String version, int units,
      List<Path> paths, List<Text> texts, List<Dimension> dimensions, List<String> diagnostics) {
    this(sourceFormat, sourceVersion, version, units, paths, texts, dimensions, Collections.<CadHatch>emptyList(), diagnostics);
  }
  public CadImportDrawing(String sourceFormat, String sourceVersion, String version, int units, List<Path> paths, List<Text> texts,
      List<Dimension> dimensions, List<CadHatch> hatches, List<String> diagnostics) {
    this(sourceFormat, sourceVersion, version, units, paths, texts, dimensions, hatches, diagnostics, Collections.<String, CadLayerStyle>emptyMap());
  }
  /**
   * All other constructors end here. Each list and the style map is copied, so later changes to
   * the caller's collections don't show through, and the LinkedHashMap keeps the styles in the
   * caller's order.
   */
  public CadImportDrawing(String sourceFormat, String sourceVersion, String version, int units, List<Path> paths, List<Text> texts,
      List<Dimension> dimensions, List<CadHatch> hatches, List<String> diagnostics, Map<String, CadLayerStyle> styles) { layerStyles = Collections.unmodifiableMap(new LinkedHashMap<String, CadLayerStyle>(styles));
    this.hatches = Collections.unmodifiableList(new ArrayList<CadHatch>(hatches)); this.sourceFormat = sourceFormat; this.sourceVersion = sourceVersion; this.version = version; this.units = units; this.paths = Collections.unmodifiableList(new ArrayList<Path>(paths)); this.texts = Collections.unmodifiableList(new ArrayList<Text>(texts)); this.dimensions = Collections.unmodifiableList(new ArrayList<Dimension>(dimensions)); this.diagnostics = Collections.unmodifiableList(new ArrayList<String>(diagnostics)); }
  /**
   * Maps the stored unit code to centimeters per drawing unit: code 5 gives 1, code 6 gives 100
   * and code 4 gives 0.1. Any code other than 1, 2, 4, 5 or 6 gives NaN, which callers must test
   * for before scaling.
   */
  public double centimetersPerUnit() { switch (units) { case 1: return 2.54; case 2: return 30.48; case 4: return 0.1; case 5: return 1; case 6: return 100; default: return Double.NaN; } }
  public static List<Text> mtext(String layer, String raw, double x, double y, double height,
      double rotation, int attachment, double wrapWidth, double extentsHeight, double lineSpacingFactor) {
    // Height and spacing factor must be positive, while a wrap width or extents height of 0 is
    // allowed.
    if (height <= 0 || !Double.isFinite(height) || !Double.isFinite(rotation)
        || !Double.isFinite(wrapWidth) || wrapWidth < 0 || !Double.isFinite(extentsHeight)
        || extentsHeight < 0 || lineSpacingFactor <= 0 || !Double.isFinite(lineSpacingFactor)
        || attachment < 1 || attachment > 9) throw new IllegalArgumentException("Invalid MTEXT layout");
    // The -1 limit keeps trailing empty lines, so text ending in a break still counts that last
    // line in the block height, even though no Text is made for it.
    String[] lines = plainMtext(raw).split("\\r?\\n", -1); List<Text> result = new ArrayList<Text>();
    double spacing = height * 5 / 3 * lineSpacingFactor;
    // Without an extents height, the block's vertical extent is used: three lines of height 2.5 give
    // 2.5 + 2 * 4.17 = 10.83.
    double effectiveHeight = extentsHeight > 0 ? extentsHeight : height + (lines.length - 1) * spacing;
    // Attachment 1..9 selects left/center/right column and top/middle/bottom row
    double left = (1 - (attachment - 1) % 3) * wrapWidth / 2, top = ((attachment - 1) / 3) * effectiveHeight / 2;
    // With wrap width 10, attachments 1, 4 and 7 shift the local x by 5, the middle column by 0,
    // and attachments 3, 6 and 9 by -5. Rows shift the local y by 0, half or all of the effective
    // height.
    double cos = Math.cos(rotation), sin = Math.sin(rotation);
    // Empty lines are skipped but keep their index i, so a blank line still leaves a gap of one
    // spacing.
    for (int i = 0; i < lines.length; i++) if (!lines[i].isEmpty()) {
      double vertical = top - height - i * spacing;
      // The local offsets are rotated about the insertion point. With rotation 0, the first line
      // of attachment 2 lands at (x, y - height).
      result.add(new Text(layer, lines[i], new Point(x + left * cos - vertical * sin,
          y + left * sin + vertical * cos), height, rotation));
    }
    return result;
  }
  /**
   * Works in a single left-to-right pass: braces vanish, and a backslash followed by a known code
   * is replaced or dropped. A backslash as the last character is kept as it is.
   */
  public static String plainMtext(String s) { StringBuilder r = new StringBuilder();
    for (int i = 0; i < s.length(); i++) { char c = s.charAt(i);
      if (c == '{' || c == '}') continue;
      if (c != '\\' || i + 1 == s.length()) { r.append(c); continue; }
      char code = s.charAt(++i);
      if (code == 'P' || code == 'X') r.append('\n');
      else if (code == '~') r.append(' ');
      else if (code == '\\' || code == '{' || code == '}') r.append(code);
      else if ("LlOoKk".indexOf(code) >= 0);
      else if (code == 'U' && i + 5 < s.length() && s.charAt(i + 1) == '+') try {
        r.append((char)Integer.parseInt(s.substring(i + 2, i + 6), 16)); i += 5;
      } catch (NumberFormatException e) { r.append('\\').append(code); }
      else if ("fFHWTCcAQpS".indexOf(code) >= 0) { int e = s.indexOf(';', i + 1);
        if (e < 0) r.append('\\').append(code); else { if (code == 'S') r.append(s.substring(i + 1, e).replace('^', '/').replace('#', '/')); i = e; } }
      else r.append('\\').append(code);
    } return controlCodes(r.toString()); }
  /** Decodes the %%d, %%p and %%c control codes of CAD text into degree, plus-minus and diameter. */
  public static String controlCodes(String s) { return s.replace("%%d", "\u00b0").replace("%%p", "\u00b1").replace("%%c", "\u00d8"); }

  public static final class Dimension { public final String layer, userText; public final Point start, end, definition, textPosition; public final boolean aligned; public final double rotation, measurement, textHeight; public final CadDimensionFormat format;
    public Dimension(String layer, Point start, Point end, Point definition, Point textPosition,
        boolean aligned, double rotation, double measurement, String userText, double textHeight) {
      this(layer, start, end, definition, textPosition, aligned, rotation, measurement, userText,
          textHeight, null);
    }
    public Dimension(String layer, Point start, Point end, Point definition, Point textPosition,
        boolean aligned, double rotation, double measurement, String userText, double textHeight,
        CadDimensionFormat format) { if (!Double.isFinite(rotation) ||
        !Double.isFinite(measurement) || measurement < 0
        || !Double.isFinite(textHeight) || textHeight < 0) throw new IllegalArgumentException("Invalid CAD dimension");
      this.layer = layer; this.start = start; this.end = end; this.definition = definition;
      this.textPosition = textPosition; this.aligned = aligned;
      this.rotation = rotation; this.measurement = measurement; this.userText = userText; this.textHeight = textHeight;
      this.format = format; } }
  /**
   * A polyline with one bulge per vertex: bulge i shapes the edge from point i to the next, and 0
   * means a straight edge. The public constructors leave sourceId and blockPath empty, and only
   * withOrigin sets them.
   */
  public static final class Path { public final String layer, sourceId, blockPath; public final CadSpline spline;
    public final List<Point> points; public final boolean closed; public final List<Double> bulges; public final double approximationError;
    public Path(String layer, List<Point> points, boolean closed) { this(layer, points, Collections.nCopies(points.size(), 0D), closed, 0); }
    public Path(String layer, List<Point> points, List<Double> bulges, boolean closed, double approximationError) {
      this(layer, points, bulges, closed, approximationError, null); }
    public Path(String layer, List<Point> points, List<Double> bulges, boolean closed,
        double approximationError, CadSpline spline) { this(layer, points, bulges, closed,
        approximationError, spline, "", ""); }
    private Path(String layer, List<Point> points, List<Double> bulges, boolean closed,
        double approximationError, CadSpline spline, String sourceId, String blockPath) { this.sourceId = sourceId; this.blockPath = blockPath;
      this.spline = spline;
      // The sizes must match because arc(edge) reads bulges at the same index as points.
      if (points.size() != bulges.size() || !Double.isFinite(approximationError) || approximationError < 0) throw new IllegalArgumentException("Invalid CAD path"); for (Double bulge : bulges) if (!Double.isFinite(bulge)) throw new IllegalArgumentException("Invalid CAD bulge"); this.layer = layer; this.points = Collections.unmodifiableList(new ArrayList<Point>(points)); this.bulges = Collections.unmodifiableList(new ArrayList<Double>(bulges)); this.closed = closed; this.approximationError = approximationError; }
    /**
     * Returns a copy tagged with its origin. Both strings must be non-null and at most 4096
     * characters; the points and spline are the same objects as in this path.
     */
    public Path withOrigin(String id, String block) { if (id == null || block == null || id.length() > 4096
        || block.length() > 4096) throw new IllegalArgumentException("CAD origin exceeds budget"); return new Path(layer, points, bulges, closed, approximationError, spline, id, block); }
    /**
     * An open path of n points has n - 1 edges and a closed one has n, the last joining back to
     * point 0. An empty path has 0.
     */
    public int edgeCount() { return Math.max(0, points.size() - (closed ? 0 : 1)); }
    // Bulge is tan(sweep / 4); the arc center lies on the perpendicular bisector of the edge
    public Arc arc(int edge) { double bulge = bulges.get(edge); if (bulge == 0) return null;
      Point a = points.get(edge), b = points.get((edge + 1) % points.size()); double dx = b.x - a.x, dy = b.y - a.y,
        f = (1 - bulge * bulge) / (4 * bulge); Point c = new Point((a.x + b.x) / 2 - dy * f, (a.y + b.y) / 2 + dx * f);
      // Worked case: a = (0, 0), b = (2, 0) and bulge 1 give f = 0, center (1, 0), radius 1, start
      // angle pi and sweep pi. A negative bulge negates both f and the sweep. Coincident endpoints
      // give radius 0, which Arc rejects.
      return new Arc(c, Math.hypot(a.x - c.x, a.y - c.y), Math.atan2(a.y - c.y, a.x - c.x), 4 * Math.atan(bulge)); } }
  public static final class Arc { public final Point center; public final double radius, start, sweep;
    public Arc(Point center, double radius, double start, double sweep) { if (!(radius > 0) || !Double.isFinite(radius)
        || !Double.isFinite(start) || !Double.isFinite(sweep)) throw new IllegalArgumentException("Invalid CAD arc");
      this.center = center; this.radius = radius; this.start = start; this.sweep = sweep; }
    /**
     * A ratio of 0 gives the start point and 1 the end point; values in between move linearly in
     * angle.
     */
    public Point point(double ratio) { double a = start + ratio * sweep;
      return new Point(center.x + radius * Math.cos(a), center.y + radius * Math.sin(a)); } }
  public static final class Text { public final String layer, value; public final Point position; public final double height, rotation;
    public Text(String layer, String value, Point position, double height, double rotation) {
      this.layer = layer; this.value = value; this.position = position; this.height = height; this.rotation = rotation; } }
  public static final class Point { public final double x, y; public Point(double x, double y) { if (!Double.isFinite(x) || !Double.isFinite(y)) throw new IllegalArgumentException("Non-finite CAD coordinate"); this.x = x; this.y = y; } }
}

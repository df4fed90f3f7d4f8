/*
 * Stores the wall pieces a polyline stands for as a text property on that polyline, and supplies
 * the geometry used to build and edit those pieces. `describe` captures a wall as a `WallPart`,
 * with its look kept as a string. `write` turns a list of parts into a version-prefixed string,
 * and `read` parses it back, dropping malformed records. `translate` and `rotate` read the parts,
 * move their endpoints and write them again. The path helpers run in order: `pathPoints` and
 * `simplify` reduce steps to points, `snap` pulls points onto a network, and `steps` maps point
 * segments back to spans along walls. `REMOVED` is a shared weak registry of walls by id.
 */
package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.Baseboard;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.Wall;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Helpers for VAO polylines, which keep the removed wall parts they describe
 * encoded in a custom polyline property.
 */
final class Vaos {
  /**
   * Key of the polyline property that holds the encoded parts; `isVao` treats any polyline with a
   * non-null value under this key as a VAO.
   */
  static final String PROPERTY = "zavia.vao";
  /**
   * Leading token of every encoded string; `read` returns an empty list when the first
   * ';'-separated token, trimmed, differs from it.
   */
  static final String VERSION = "1";
  static final int COLOR = 0xFF8C8C8C;
  static final float THICKNESS = 1.5f;
  /**
   * Shared distance tolerance: the minimum length for parts, walls and leftover spans, the end
   * margin in `isInside`, the joint gap in `canMerge` and the closing distance in `simplify`.
   */
  static final double SAME = 0.5;
  /**
   * Values are `WeakReference`s inside a `WeakHashMap`, so an entry does not keep its wall
   * reachable; the synchronized wrapper only guards single get and put calls.
   */
  private static final Map<String, WeakReference<Wall>> REMOVED =
      Collections.synchronizedMap(new WeakHashMap<String, WeakReference<Wall>>());

  private Vaos() {
  }

  /**
   * Replaces any wall already remembered under the same id.
   */
  static void remember(Wall wall) {
    REMOVED.put(wall.getId(), new WeakReference<Wall>(wall));
  }

  /**
   * Returns null both when the id was never remembered and when the wall has since been collected.
   */
  static Wall remembered(String id) {
    WeakReference<Wall> reference = REMOVED.get(id);
    return reference != null ? reference.get() : null;
  }

  /**
   * Builds '&'-joined name=value pairs, with custom properties under a "p." prefix; null values
   * are skipped, so `applyLook` leaves those settings alone. Textures and pattern are not
   * recorded. Example: left color 16711680 and left shininess 0.25 give "lc=16711680&ls=0.25".
   */
  static String look(Wall wall) {
    StringBuilder result = new StringBuilder();
    appendLook(result, "lc", wall.getLeftSideColor());
    appendLook(result, "rc", wall.getRightSideColor());
    appendLook(result, "tc", wall.getTopColor());
    appendLook(result, "ls", wall.getLeftSideShininess());
    appendLook(result, "rs", wall.getRightSideShininess());
    appendLook(result, "lb", baseboard(wall.getLeftSideBaseboard()));
    appendLook(result, "rb", baseboard(wall.getRightSideBaseboard()));
    for (String key : wall.getPropertyNames()) {
      appendLook(result, "p." + key, wall.getProperty(key));
    }
    return result.toString();
  }

  /**
   * Packs as "thickness:height:color" with an empty color when none is set, e.g. thickness 1 and
   * height 10 give "1:10:"; `applyLook` splits with limit -1 so the empty third field survives.
   */
  private static String baseboard(Baseboard value) {
    if (value == null) {
      return null;
    }
    return format(value.getThickness()) + ":" + format(value.getHeight()) + ":"
        + (value.getColor() != null ? String.valueOf(value.getColor()) : "");
  }

  /**
   * Float values go through `format`, so they are rounded to three decimals; the '&' is only added
   * before entries after the first.
   */
  private static void appendLook(StringBuilder result, String name, Object value) {
    if (value == null) {
      return;
    }
    if (result.length() > 0) {
      result.append('&');
    }
    result.append(encode(name)).append('=')
        .append(encode(value instanceof Float ? format(((Float)value).floatValue()) : value.toString()));
  }

  /**
   * Entries with no '=' or an empty name are skipped, and unknown names are ignored. A bad number
   * or a baseboard with too few fields throws, and the catch below drops just that entry.
   * Baseboards are rebuilt without a texture.
   */
  static void applyLook(String value, Wall wall) {
    if (value == null || value.length() == 0) {
      return;
    }
    // Splitting on '&' and '=' is unambiguous because `encode` escapes both characters inside
    // names and values.
    for (String entry : value.split("&")) {
      int equals = entry.indexOf('=');
      if (equals <= 0) {
        continue;
      }
      String name = decode(entry.substring(0, equals));
      String data = decode(entry.substring(equals + 1));
      try {
        if ("lc".equals(name)) {
          wall.setLeftSideColor(Integer.valueOf(data));
        } else if ("rc".equals(name)) {
          wall.setRightSideColor(Integer.valueOf(data));
        } else if ("tc".equals(name)) {
          wall.setTopColor(Integer.valueOf(data));
        } else if ("ls".equals(name)) {
          wall.setLeftSideShininess(Float.parseFloat(data));
        } else if ("rs".equals(name)) {
          wall.setRightSideShininess(Float.parseFloat(data));
        } else if ("lb".equals(name) || "rb".equals(name)) {
          // Limit -1 keeps an empty trailing color field; fewer than three fields throws an index
          // exception, which the catch absorbs.
          String[] parts = data.split(":", -1);
          Baseboard baseboard = Baseboard.getInstance(Float.parseFloat(parts[0]), Float.parseFloat(parts[1]),
              parts[2].length() > 0 ? Integer.valueOf(parts[2]) : null, null);
          if ("lb".equals(name)) {
            wall.setLeftSideBaseboard(baseboard);
          } else {
            wall.setRightSideBaseboard(baseboard);
          }
        } else if (name.startsWith("p.")) {
          // Strips the "p." prefix so the property returns under its own name, with the decoded
          // string as its value.
          wall.setProperty(name.substring(2), data);
        }
      } catch (RuntimeException ex) {
      }
    }
  }

  /**
   * Copies the same settings as `look` plus textures and pattern, passing objects directly instead
   * of through text; target properties that the source lacks are left in place.
   */
  static void copyLook(Wall source, Wall target) {
    target.setLeftSideColor(source.getLeftSideColor());
    target.setLeftSideTexture(source.getLeftSideTexture());
    target.setLeftSideShininess(source.getLeftSideShininess());
    target.setLeftSideBaseboard(source.getLeftSideBaseboard());
    target.setRightSideColor(source.getRightSideColor());
    target.setRightSideTexture(source.getRightSideTexture());
    target.setRightSideShininess(source.getRightSideShininess());
    target.setRightSideBaseboard(source.getRightSideBaseboard());
    target.setPattern(source.getPattern());
    target.setTopColor(source.getTopColor());
    for (String name : source.getPropertyNames()) {
      target.setProperty(name, source.getProperty(name));
    }
  }

  /**
   * Gives the wall's extent along the part axis, measured from the part start, as [min, max], not
   * clamped to the part. It is null for arcs, for non-parallel walls (sine over 0.01), for walls
   * more than 1 off the axis, or when there is no overlap with (0, length).
   */
  static double[] alongAxis(WallPart part, Wall wall) {
    double length = part.length();
    // Unlike `canMerge`, an arc extent is tolerated here when it is non-null but within 1E-4.
    if (length < SAME || wall.getArcExtent() != null && Math.abs(wall.getArcExtent().floatValue()) > 1E-4) {
      return null;
    }
    // Unit vector of the part, pointing from (x0, y0) to (x1, y1).
    double ux = (part.x1 - part.x0) / length;
    double uy = (part.y1 - part.y0) / length;
    double wx = wall.getXEnd() - wall.getXStart();
    double wy = wall.getYEnd() - wall.getYStart();
    double wlen = Math.hypot(wx, wy);
    // Since u is a unit vector, this cross product over wlen is the sine of the angle between the
    // part and the wall.
    if (wlen < SAME || Math.abs(ux * wy - uy * wx) / wlen > 0.01) {
      return null;
    }
    // Signed perpendicular offset of the wall start from the part axis; only the start is tested
    // against the limit of 1.
    double side = -uy * (wall.getXStart() - part.x0) + ux * (wall.getYStart() - part.y0);
    if (Math.abs(side) > 1.0) {
      return null;
    }
    // Projections of both wall ends on the axis. Example: part (0,0)-(100,0) and wall
    // (120,0)-(80,0) give a=120 and b=80, so [80, 120] is returned because 120 > 0 and 80 < 100.
    double a = (wall.getXStart() - part.x0) * ux + (wall.getYStart() - part.y0) * uy;
    double b = (wall.getXEnd() - part.x0) * ux + (wall.getYEnd() - part.y0) * uy;
    double min = Math.min(a, b);
    double max = Math.max(a, b);
    return max > 0 && min < length ? new double[] {min, max} : null;
  }

  /**
   * Pieces shorter than `SAME` are ignored. Example: for a piece (0,0)-(10,0), the point (5, 0.8)
   * is inside, but (0.3, 0) is not because 0.3 is not beyond the 0.5 end margin.
   */
  static boolean isInside(List<WallPart> pieces, double x, double y) {
    for (WallPart piece : pieces) {
      double length = piece.length();
      if (length < SAME) {
        continue;
      }
      double ux = (piece.x1 - piece.x0) / length;
      double uy = (piece.y1 - piece.y0) / length;
      double along = (x - piece.x0) * ux + (y - piece.y0) * uy;
      boolean onAxis = Math.abs(-uy * (x - piece.x0) + ux * (y - piece.y0)) <= 1.0;
      if (onAxis && along > SAME && along < length - SAME) {
        return true;
      }
    }
    return false;
  }

  /**
   * Requires left's end to meet right's start within `SAME`, no arc extent set on either wall
   * (even a zero one), thickness equal within 0.001, direction cosine at least 0.9999, matching
   * heights and an identical look.
   */
  static boolean canMerge(Wall left, Wall right) {
    if (Math.hypot(left.getXEnd() - right.getXStart(), left.getYEnd() - right.getYStart()) > SAME
        || left.getArcExtent() != null || right.getArcExtent() != null
        || Math.abs(left.getThickness() - right.getThickness()) > 0.001) {
      return false;
    }
    double a = left.getXEnd() - left.getXStart();
    double b = left.getYEnd() - left.getYStart();
    double c = right.getXEnd() - right.getXStart();
    double d = right.getYEnd() - right.getYStart();
    double lenLeft = Math.hypot(a, b);
    double lenRight = Math.hypot(c, d);
    if (lenLeft < 0.001 || lenRight < 0.001
        || (a * c + b * d) / (lenLeft * lenRight) < 0.9999) {
      return false;
    }
    // Left's height at its end (`heightAtEnd`, else `height`) must equal right's start height
    // within 0.01.
    if (!same(left.getHeightAtEnd() != null ? left.getHeightAtEnd() : left.getHeight(), right.getHeight())
        || left.getHeightAtEnd() == null && right.getHeightAtEnd() == null && !same(left.getHeight(), right.getHeight())) {
      return false;
    }
    // Shininess uses exact float equality; the other fields use `equals`, where null matches only
    // null.
    return eq(left.getLeftSideColor(), right.getLeftSideColor())
        && eq(left.getRightSideColor(), right.getRightSideColor())
        && eq(left.getLeftSideTexture(), right.getLeftSideTexture())
        && eq(left.getRightSideTexture(), right.getRightSideTexture())
        && left.getLeftSideShininess() == right.getLeftSideShininess()
        && left.getRightSideShininess() == right.getRightSideShininess()
        && eq(left.getLeftSideBaseboard(), right.getLeftSideBaseboard())
        && eq(left.getRightSideBaseboard(), right.getRightSideBaseboard())
        && eq(left.getPattern(), right.getPattern())
        && eq(left.getTopColor(), right.getTopColor())
        && eq(left.getProperty("zavia.roomWithWalls"), right.getProperty("zavia.roomWithWalls"));
  }

  /**
   * Two nulls are the same; a null never matches a value.
   */
  private static boolean same(Float a, Float b) {
    return a == null ? b == null : b != null && Math.abs(a.floatValue() - b.floatValue()) < 0.01;
  }

  private static boolean eq(Object a, Object b) {
    return a == null ? b == null : a.equals(b);
  }

  static boolean isVao(Object value) {
    return value instanceof Polyline && ((Polyline)value).getProperty(PROPERTY) != null;
  }

  /**
   * Keeps the order of the items and returns a new list, empty when nothing matches.
   */
  static List<Polyline> getVaos(Collection<? extends Selectable> items) {
    List<Polyline> result = new ArrayList<Polyline>();
    for (Selectable item : items) {
      if (isVao(item)) {
        result.add((Polyline)item);
      }
    }
    return result;
  }

  /**
   * `pieces` and `pieceIds` come back empty for the caller to fill.
   */
  static WallPart describe(Wall wall) {
    WallPart part = new WallPart();
    part.id = wall.getId();
    part.x0 = wall.getXStart();
    part.y0 = wall.getYStart();
    part.x1 = wall.getXEnd();
    part.y1 = wall.getYEnd();
    part.thickness = wall.getThickness();
    part.height = wall.getHeight();
    part.heightAtEnd = wall.getHeightAtEnd();
    part.look = look(wall);
    return part;
  }

  /**
   * After `VERSION`, each part adds ';' and ten comma-separated fields: id, x0, y0, x1, y1,
   * thickness, height, heightAtEnd (empty when null), pieces and look. Pieces are "from:to:id"
   * joined by '/'. `pieceIds` needs an entry for every piece. Example:
   * "1;w1,0,0,100,0,10,250,,20:40:w2,".
   */
  static String write(List<WallPart> parts) {
    StringBuilder result = new StringBuilder(VERSION);
    for (WallPart part : parts) {
      result.append(';').append(encode(part.id)).append(',')
          .append(format(part.x0)).append(',').append(format(part.y0)).append(',')
          .append(format(part.x1)).append(',').append(format(part.y1)).append(',')
          .append(format(part.thickness)).append(',')
          .append(part.height != null ? format(part.height.floatValue()) : "").append(',')
          .append(part.heightAtEnd != null ? format(part.heightAtEnd.floatValue()) : "").append(',');
      for (int i = 0; i < part.pieces.size(); i++) {
        if (i > 0) {
          result.append('/');
        }
        double[] piece = part.pieces.get(i);
        result.append(format(piece [0])).append(':').append(format(piece [1])).append(':')
            .append(encode(part.pieceIds.get(i)));
      }
      result.append(',').append(encode(part.look));
    }
    return result.toString();
  }

  /**
   * Returns an empty list when the property is absent or the version differs. A record without
   * exactly ten fields, or with an unparsable number, is skipped whole; a piece token without
   * three ':' fields is skipped alone.
   */
  static List<WallPart> read(Polyline polyline) {
    List<WallPart> result = new ArrayList<WallPart>();
    String value = polyline.getProperty(PROPERTY);
    if (value == null) {
      return result;
    }
    String[] parts = value.split(";");
    if (parts.length == 0 || !VERSION.equals(parts [0].trim())) {
      return result;
    }
    for (int i = 1; i < parts.length; i++) {
      // Limit -1 keeps trailing empty fields, such as an empty look, so a valid record still
      // counts ten.
      String[] fields = parts [i].split(",", -1);
      if (fields.length != 10) {
        continue;
      }
      try {
        WallPart part = new WallPart();
        part.id = decode(fields [0]);
        part.x0 = Double.parseDouble(fields [1]);
        part.y0 = Double.parseDouble(fields [2]);
        part.x1 = Double.parseDouble(fields [3]);
        part.y1 = Double.parseDouble(fields [4]);
        part.thickness = Float.parseFloat(fields [5]);
        part.height = fields [6].length() > 0 ? Float.valueOf(fields [6]) : null;
        part.heightAtEnd = fields [7].length() > 0 ? Float.valueOf(fields [7]) : null;
        if (fields [8].length() > 0) {
          for (String token : fields [8].split("/")) {
            String[] item = token.split(":", -1);
            if (item.length == 3) {
              part.pieces.add(new double[] {Double.parseDouble(item[0]), Double.parseDouble(item[1])});
              part.pieceIds.add(decode(item[2]));
            }
          }
        }
        // An empty look decodes to "" rather than null, because `write` encodes null as "".
        part.look = decode(fields [9]);
        result.add(part);
      } catch (RuntimeException ex) {
      }
    }
    return result;
  }

  /**
   * Returns the re-encoded string and leaves the polyline unchanged. Piece offsets are measured
   * from each part's start, so they need no shift. Records that `read` dropped are missing from
   * the result.
   */
  static String translate(Polyline polyline, float dx, float dy) {
    List<WallPart> parts = read(polyline);
    for (WallPart part : parts) {
      part.x0 += dx;
      part.y0 += dy;
      part.x1 += dx;
      part.y1 += dy;
    }
    return write(parts);
  }

  /**
   * `angle` is in radians, as passed to `Math.cos`, and the rotation is about (x, y).
   */
  static String rotate(Polyline polyline, double x, double y, double angle) {
    List<WallPart> parts = read(polyline);
    double cos = Math.cos(angle);
    double sin = Math.sin(angle);
    for (WallPart part : parts) {
      double[] start = turn(part.x0, part.y0, x, y, cos, sin);
      double[] end = turn(part.x1, part.y1, x, y, cos, sin);
      part.x0 = start[0];
      part.y0 = start[1];
      part.x1 = end[0];
      part.y1 = end[1];
    }
    return write(parts);
  }

  /**
   * Standard 2D rotation: (1, 0) about the origin with cos 0 and sin 1 becomes (0, 1).
   */
  private static double[] turn(double x, double y, double cx, double cy, double cos, double sin) {
    double dx = x - cx;
    double dy = y - cy;
    return new double[] {cx + dx * cos - dy * sin, cy + dx * sin + dy * cos};
  }

  /**
   * Sums, for every part, the length of [0, length] that its pieces leave uncovered. Example: a
   * part 100 long with pieces [20,40] and [60,70] leaves [0,20], [40,60] and [70,100], giving 70.
   */
  static double removedLength(List<WallPart> parts) {
    double result = 0;
    for (WallPart part : parts) {
      for (double[] piece : subtract(new double[] {0, part.length()}, part.pieces)) {
        result += piece [1] - piece [0];
      }
    }
    return result;
  }

  /**
   * A cut may list its ends in either order. Each cut splits any span it overlaps, while merely
   * touching spans stay whole. Leftovers no longer than `SAME` are dropped at the end. The input
   * span is cloned, so the caller's array is never returned.
   */
  static List<double[]> subtract(double[] span, List<double[]> cuts) {
    List<double[]> result = new ArrayList<double[]>();
    result.add(span.clone());
    for (double[] cut : cuts) {
      double min = Math.min(cut [0], cut [1]);
      double max = Math.max(cut [0], cut [1]);
      List<double[]> next = new ArrayList<double[]>();
      for (double[] span0 : result) {
        if (max <= span0 [0] || min >= span0 [1]) {
          next.add(span0);
          continue;
        }
        if (min > span0 [0]) {
          next.add(new double[] {span0 [0], min});
        }
        if (max < span0 [1]) {
          next.add(new double[] {max, span0 [1]});
        }
      }
      result = next;
    }
    List<double[]> cleaned = new ArrayList<double[]>();
    for (double[] span0 : result) {
      if (span0 [1] - span0 [0] > SAME) {
        cleaned.add(span0);
      }
    }
    return cleaned;
  }

  /**
   * Only the first step's start is used; every step then adds its end unless it lies within 0.001
   * of the last point, so the steps are expected to chain end to start.
   */
  static float[][] pathPoints(List<WallRemoval.Step> steps) {
    List<double[]> points = new ArrayList<double[]>();
    for (WallRemoval.Step step : steps) {
      if (points.isEmpty()) {
        points.add(new double[] {step.x0, step.y0});
      }
      double[] last = points.get(points.size() - 1);
      if (Math.hypot(step.x1 - last[0], step.y1 - last[1]) > 0.001) {
        points.add(new double[] {step.x1, step.y1});
      }
    }
    return simplify(points);
  }

  /**
   * Skips points within 0.1 of the previous kept point and removes middle points that continue
   * straight on. If more than two points remain and the last is within `SAME` of the first, that
   * closing repeat is removed.
   */
  static float[][] simplify(List<double[]> source) {
    List<double[]> points = new ArrayList<double[]>();
    for (double[] point : source) {
      if (!points.isEmpty()) {
        double[] last = points.get(points.size() - 1);
        if (Math.hypot(point[0] - last[0], point[1] - last[1]) <= 0.1) {
          continue;
        }
      }
      // A loop rather than a single check, because removing one middle point can make the point
      // before it collinear with the new one.
      while (points.size() >= 2 && inLine(points.get(points.size() - 2),
          points.get(points.size() - 1), point)) {
        points.remove(points.size() - 1);
      }
      points.add(point);
    }
    if (points.size() > 2) {
      double[] first = points.get(0);
      double[] last = points.get(points.size() - 1);
      if (Math.hypot(first[0] - last[0], first[1] - last[1]) <= SAME) {
        points.remove(points.size() - 1);
      }
    }
    float[][] result = new float[points.size()][];
    for (int i = 0; i < result.length; i++) {
      result[i] = new float[] {(float)points.get(i)[0], (float)points.get(i)[1]};
    }
    return result;
  }

  private static boolean inLine(double[] left, double[] middle, double[] right) {
    double ax = middle[0] - left[0];
    double ay = middle[1] - left[1];
    double bx = right[0] - middle[0];
    double by = right[1] - middle[1];
    double a = Math.hypot(ax, ay);
    double b = Math.hypot(bx, by);
    // Near-zero segments count as in line. Otherwise the cross product over the summed lengths
    // must be under 0.1 with a positive dot product, so a turn-back is never straight. Example:
    // (0,0), (5,0.05), (10,0) give 0.5/10 = 0.05, which is in line.
    return a < 1E-6 || b < 1E-6 || Math.abs(ax * by - ay * bx) / (a + b) < 0.1 && ax * bx + ay * by > 0;
  }

  static boolean isClosed(float[][] points, boolean closed) {
    return closed && points.length > 2;
  }

  /**
   * Each point moves to the nearest node within reach + 1, where reach is half the thickest wall
   * on the node's edges (0 if none). Failing that, it moves to the nearest wall-line projection
   * within 0.5 past either end and no farther than half the thickness plus 2; otherwise it stays
   * put. A node always wins over a wall.
   */
  static float[][] snap(WallRemoval.Network network, float[][] source) {
    float[][] result = new float[source.length][];
    for (int i = 0; i < source.length; i++) {
      float x = source [i][0];
      float y = source [i][1];
      double bestDistance = Double.MAX_VALUE;
      double[] best = null;
      for (WallRemoval.Node node : network.nodes) {
        double reach = 0;
        for (WallRemoval.Edge edge : node.edges) {
          if (edge.wall != null) {
            reach = Math.max(reach, edge.wall.getThickness() / 2f);
          }
        }
        double distance = Math.hypot(node.x - x, node.y - y);
        if (distance > reach + 1 || distance >= bestDistance) {
          continue;
        }
        bestDistance = distance;
        best = new double[] {node.x, node.y};
      }
      if (best == null) {
        for (Wall wall : network.walls) {
          double[] projection = project(wall, x, y);
          double distance = Math.hypot(projection[0] - x, projection[1] - y);
          if (projection [2] >= -0.5 && projection [2] <= wall.getLength() + 0.5
              && distance <= wall.getThickness() / 2f + 2 && distance < bestDistance) {
            bestDistance = distance;
            best = projection;
          }
        }
      }
      result[i] = best != null ? new float[] {(float)best[0], (float)best[1]} : new float[] {x, y};
    }
    return result;
  }

  /**
   * Returns the foot point on the wall's infinite line and its offset from the wall start; the
   * wall length must be non-zero.
   */
  private static double[] project(Wall wall, double x, double y) {
    double length = wall.getLength();
    double ux = (wall.getXEnd() - wall.getXStart()) / length;
    double uy = (wall.getYEnd() - wall.getYStart()) / length;
    double along = (x - wall.getXStart()) * ux + (y - wall.getYStart()) * uy;
    return new double[] {wall.getXStart() + ux * along, wall.getYStart() + uy * along, along};
  }

  /**
   * Each segment, with the last wrapping to the first when `closed`, is skipped if shorter than
   * 0.5. It yields a step on every parallel wall whose line lies within 1 of both segment ends and
   * whose clamped overlap exceeds 0.25. Example: wall (0,0)-(100,0) and segment (120,0.5)-(30,0.5)
   * give a step from 100 back to 30.
   */
  static List<WallRemoval.Step> steps(WallRemoval.Network network, float[][] source, boolean closed) {
    List<WallRemoval.Step> result = new ArrayList<WallRemoval.Step>();
    int count = closed ? source.length : source.length - 1;
    for (int i = 0; i < count; i++) {
      float[] start = source [i];
      float[] end = source [(i + 1) % source.length];
      double dx = end[0] - start[0];
      double dy = end[1] - start[1];
      double length = Math.hypot(dx, dy);
      if (length < 0.5) {
        continue;
      }
      for (Wall wall : network.walls) {
        double wallLength = wall.getLength();
        double ux = (wall.getXEnd() - wall.getXStart()) / wallLength;
        double uy = (wall.getYEnd() - wall.getYStart()) / wallLength;
        // Cross product with the wall's unit vector, over the segment length, is the sine of the
        // angle between them.
        if (Math.abs(ux * dy - uy * dx) / length > 0.01) {
          continue;
        }
        double[] first = project(wall, start[0], start[1]);
        double[] last = project(wall, end[0], end[1]);
        if (Math.hypot(first [0] - start[0], first [1] - start[1]) > 1
            || Math.hypot(last [0] - end[0], last [1] - end[1]) > 1) {
          continue;
        }
        double min = Math.max(0, Math.min(first [2], last [2]));
        double max = Math.min(wallLength, Math.max(first [2], last [2]));
        if (max - min <= 0.25) {
          continue;
        }
        boolean forward = last [2] >= first [2];
        double from = forward ? min : max;
        double to = forward ? max : min;
        result.add(new WallRemoval.Step(wall, from, to,
            wall.getXStart() + ux * from, wall.getYStart() + uy * from,
            wall.getXStart() + ux * to, wall.getYStart() + uy * to));
      }
    }
    return result;
  }

  /**
   * Compares level identity, so a wall with no level matches only a null level.
   */
  static boolean isAtLevel(Wall wall, Level level) {
    return wall.getLevel() == level;
  }

  /**
   * Uses `Locale.ROOT` so the separator is always '.', then trims trailing zeros and a bare dot:
   * 2.500 becomes "2.5" and -0.0004 goes "-0.000", then "-0", then "0".
   */
  private static String format(double value) {
    String result = String.format(Locale.ROOT, "%.3f", Double.valueOf(value));
    if (result.indexOf('.') >= 0) {
      result = result.replaceAll("0+$", "").replaceAll("\\.$", "");
    }
    return "-0".equals(result) ? "0" : result;
  }

  /**
   * Null becomes "", so it reads back as an empty string; UTF-8 is always supported, so the
   * checked exception is only rewrapped.
   */
  private static String encode(String value) {
    try {
      return URLEncoder.encode(value != null ? value : "", "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * `URLDecoder` turns '+' back into a space, matching how `URLEncoder` wrote spaces.
   */
  private static String decode(String value) {
    try {
      return URLDecoder.decode(value, "UTF-8");
    } catch (UnsupportedEncodingException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * One source wall segment. `pieces` holds [from, to] offsets measured from (x0, y0), and
   * `pieceIds` runs parallel to it; both lists are final and are filled in place.
   */
  static final class WallPart {
    String id;
    double x0;
    double y0;
    double x1;
    double y1;
    float thickness;
    Float height;
    Float heightAtEnd;
    String look;
    final List<double[]> pieces = new ArrayList<double[]>();
    final List<String> pieceIds = new ArrayList<String>();

    double length() {
      return Math.hypot(this.x1 - this.x0, this.y1 - this.y0);
    }

    /**
     * Offsets outside [0, length] extrapolate along the line; a degenerate part returns its start.
     */
    double[] point(double along) {
      double length = length();
      if (length < 1E-9) {
        return new double[] {this.x0, this.y0};
      }
      return new double[] {this.x0 + (this.x1 - this.x0) * along / length,
          this.y0 + (this.y1 - this.y0) * along / length};
    }

    /**
     * Interpolates linearly, e.g. height 200, heightAtEnd 300 and length 100 give 225 at offset
     * 25. With either height missing it returns `height`, which may be null.
     */
    Float heightAt(double along) {
      if (this.height == null || this.heightAtEnd == null) {
        return this.height;
      }
      double length = length();
      return Float.valueOf((float)(this.height.floatValue()
          + (this.heightAtEnd.floatValue() - this.height.floatValue()) * (length > 0 ? along / length : 0)));
    }
  }
}

/*
 * Builds display-ready rows for two plan sheets: an area sheet listing rooms or room measurements
 * with per-kind totals, and a door/window schedule that merges identical openings into numbered
 * marks. The level list for a sheet's scope decides which rooms, measurement entries or pieces are
 * included. Area rows keep their outline contours so that totals can detect overlapping rows on
 * the same level. Opening grouping relies on a sortable text key in a TreeMap, so both group order
 * and mark numbering come from that key. All visible text comes from localized strings looked up
 * against this class.
 */
package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomeFurnitureGroup;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.OpeningPlanGeometry;
import com.ralranor.sweethome3d.model.PlanSheets;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.RoomOpenings;
import com.ralranor.sweethome3d.model.UserPreferences;

import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.text.Format;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** UI-free table rows for area and door/window sheets. */
public final class PlanSheetTables {
  /**
   * Kind codes stored in AreaRow.kind and OpeningRow.kind; they also form the suffix of the
   * localized keys "total.", "mark." and "kind.", so each code needs matching resource entries.
   */
  public static final String ROOM = "room";
  public static final String ROOM_MEASUREMENT = "room_measurement";
  public static final String APARTMENT = "apartment";
  public static final String DOOR = "door";
  public static final String WINDOW = "window";
  public static final String UNCLASSIFIED = "door_or_window_unclassified";
  /**
   * Furniture property whose value, when exactly DOOR or WINDOW, overrides the geometric
   * classification in kind.
   */
  public static final String OPENING_KIND_PROPERTY = "local.sweethome3d.openingKind";

  private PlanSheetTables() { }

  /**
   * Fills rows from one of two sources, then appends at most one total per kind in the fixed order
   * room, measurement, apartment; kinds with no rows get no total.
   */
  public static AreaTable areas(Home home, UserPreferences preferences,
                                PlanController controller, PlanSheets.Sheet sheet) {
    AreaTable table = new AreaTable();
    List<Level> levels = levels(home, sheet, sheet.areaScope);
    Format formatter = preferences.getLengthUnit().getAreaFormatWithUnit();
    // Plain rooms are always treated as current, with their floor area computed against every room
    // of the home and a single floor outline as their contour.
    if (sheet.areaSource == PlanSheets.AreaSource.ROOMS) {
      for (Room room : home.getRooms()) {
        if (!includes(levels, room.getLevel())) {
          continue;
        }
        float area = RoomOpenings.getFloorArea(room, home.getRooms());
        table.rows.add(new AreaRow(room.getId(), levelId(room.getLevel()), ROOM, name(preferences, room.getName()),
          levelName(room.getLevel()), ROOM, true, area, formatter.format(area),
          text(preferences, "state.free"),
          new float[][][]{RoomOpenings.getFloorPoints(room, home.getRooms())}));
      }
    } else {
      // storeInvalid is only set on this path; the rooms path leaves it false.
      RoomMeasurementTracker tracker = controller.getRoomMeasurementTracker();
      table.storeInvalid = tracker.isStoreInvalid() || tracker.isApartmentStoreInvalid();
      for (Level level : levels) {
        for (RoomMeasurementTracker.Entry entry : tracker.entries(level)) {
          if (!entry.isHidden() && wanted(sheet.areaSource, entry)) {
            table.rows.add(row(preferences, controller, entry, level, formatter));
          }
        }
      }
    }
    for (String kind : new String[]{ROOM, ROOM_MEASUREMENT, APARTMENT}) {
      total(preferences, table, kind, formatter);
    }
    return table;
  }

  /**
   * ALL_MEASUREMENTS takes every entry; APARTMENTS takes only apartment entries; any other source
   * takes only non-apartment entries.
   */
  private static boolean wanted(PlanSheets.AreaSource source, RoomMeasurementTracker.Entry entry) {
    return source == PlanSheets.AreaSource.ALL_MEASUREMENTS
      || entry.isApartment() == (source == PlanSheets.AreaSource.APARTMENTS);
  }

  private static AreaRow row(UserPreferences preferences, PlanController controller,
                             RoomMeasurementTracker.Entry entry, Level level, Format formatter) {
    // A row counts toward totals only when its area is up to date and no limits are pending.
    boolean current = entry.isAreaCurrent() && entry.pendingLimits == 0;
    String measuredAreaText = formatter.format(entry.areaCm2);
    String state;
    // State text precedence: review first, then updating, then pending limits, so an entry needing
    // review is shown as such even if its area is stale.
    if ("needs_review".equals(entry.state)) {
      state = text(preferences, "state.review", measuredAreaText);
    } else if (!entry.isAreaCurrent()) {
      state = text(preferences, "state.updating", measuredAreaText);
    } else if (entry.pendingLimits > 0) {
      state = text(preferences, "state.pending", measuredAreaText, entry.pendingLimits);
    } else {
      state = text(preferences, "state.current");
    }
    // Non-current rows carry NaN as their area, and their area column shows the "not current" text
    // instead of the measured value.
    return new AreaRow(entry.id, entry.levelId, entry.isApartment() ? APARTMENT : ROOM_MEASUREMENT,
      name(preferences, entry.getName()), levelName(level), entry.state, current,
      current ? entry.areaCm2 : Double.NaN,
      current ? measuredAreaText
       : text(preferences, "area.notCurrent"),
      state, entry.contours.toArray(new float[0][][]));
  }

  /**
   * Summarizes the rows of one kind and marks overlapping rows as a side effect.
   */
  private static void total(UserPreferences preferences, AreaTable table, String kind, Format formatter) {
    List<AreaRow> rows = new ArrayList<AreaRow>();
    for (AreaRow row : table.rows) {
      if (row.kind.equals(kind)) {
        rows.add(row);
      }
    }
    if (rows.isEmpty()) {
      return;
    }
    boolean overlap = false;
    // Each unordered pair is tested once; any overlap sets the overlapping flag on both rows.
    for (int i = 0; i < rows.size(); i++) {
      for (int j = i + 1; j < rows.size(); j++) {
        // Rows are compared only on the same level; two rows with no level id count as the same
        // level.
        if ((rows.get(i).levelId == null ? rows.get(j).levelId == null
            : rows.get(i).levelId.equals(rows.get(j).levelId)) && overlap(rows.get(i), rows.get(j))) {
          overlap = rows.get(j).overlapping = rows.get(i).overlapping = true;
        }
      }
    }
    // Example: rows of 10 and 20 current plus one not current give total 30 with missing 1, which
    // takes the partial branch.
    double total = 0;
    int missing = 0;
    for (AreaRow row : rows) {
      if (row.current) {
        total += row.areaCm2;
      } else {
        missing++;
      }
    }
    String label = text(preferences, "total." + kind);
    // Overlap takes precedence over everything else, so the total is NaN even when all rows are
    // current.
    if (overlap) {
      table.totals.add(new AreaTotal(kind, label, text(preferences, "total.overlapping"),
        Double.NaN, missing, true));
    } else if (missing == rows.size()) {
      table.totals.add(new AreaTotal(kind, label, text(preferences, "total.none"),
        Double.NaN, missing, false));
    } else if (missing > 0) {
      table.totals.add(new AreaTotal(kind, label,
        text(preferences, "total.partial", formatter.format(total), missing), total, missing, false));
    } else {
      table.totals.add(new AreaTotal(kind, label, formatter.format(total), total, 0, false));
    }
  }

  /**
   * Tests bounding boxes first to avoid the costlier area intersection; intersect mutates first,
   * which is a fresh Area built just for this test.
   */
  private static boolean overlap(AreaRow a, AreaRow b) {
    Area first = area(a.contours);
    Area second = area(b.contours);
    if (!first.getBounds2D().intersects(second.getBounds2D())) {
      return false;
    }
    first.intersect(second);
    if (first.isEmpty()) {
      return false;
    }
    java.awt.geom.Rectangle2D bounds = first.getBounds2D();
    // The intersection must exceed 1 unit in both width and height, so rows that only share an
    // edge or a sliver do not count as overlapping.
    return bounds.getWidth() > 1 && bounds.getHeight() > 1;
  }

  /**
   * Combines contours by exclusive-or, so a contour lying inside another becomes a hole rather
   * than adding to the area.
   */
  private static Area area(float[][][] contours) {
    Area result = new Area();
    for (float[][] contour : contours) {
      Path2D.Float path = new Path2D.Float();
      for (int i = 0; i < contour.length; i++) {
        if (i == 0) {
          path.moveTo(contour[i][0], contour[i][1]);
        } else {
          path.lineTo(contour[i][0], contour[i][1]);
        }
      }
      path.closePath();
      result.exclusiveOr(new Area(path));
    }
    return result;
  }

  /**
   * Groups visible doors and windows, including those inside furniture groups, by kind, size and
   * level, and returns one row per group in key order.
   */
  public static List<OpeningRow> openings(Home home, UserPreferences preferences, PlanSheets.Sheet sheet) {
    List<Level> levels = levels(home, sheet, sheet.openingScope);
    Map<String, List<HomeDoorOrWindow>> groups = new TreeMap<String, List<HomeDoorOrWindow>>();
    List<HomePieceOfFurniture> flat = new ArrayList<HomePieceOfFurniture>();
    flatten(home.getFurniture(), flat);
    for (HomePieceOfFurniture piece : flat) {
      if (!(piece instanceof HomeDoorOrWindow) || !piece.isVisible() || !includes(levels, piece.getLevel())) {
        continue;
      }
      String kind = kind((HomeDoorOrWindow)piece);
      // Zero-padded fields make string order match numeric order for non-negative sizes; sizes are
      // rounded to hundredths, so pieces differing by less than that share a group. Example: a
      // door 80 by 210 at level index 1 with id L1 gives "0|000008000|000021000|0001|L1".
      String key = String.format(Locale.ROOT, "%d|%09d|%09d|%04d|%s",
        order(kind), Math.round(piece.getWidth() * 100), Math.round(piece.getHeight() * 100),
        levels.indexOf(piece.getLevel()), levelId(piece.getLevel()));
      List<HomeDoorOrWindow> group = groups.get(key);
      if (group == null) {
        groups.put(key, group = new ArrayList<HomeDoorOrWindow>());
      }
      group.add((HomeDoorOrWindow)piece);
    }
    List<OpeningRow> rows = new ArrayList<OpeningRow>();
    Map<String, Integer> counters = new HashMap<String, Integer>();
    Format formatter = preferences.getLengthUnit().getFormatWithUnit();
    // Numbers run per kind in key order, so marks read as the localized prefix followed by 01, 02
    // and so on; size, mark and level come from the group's first piece.
    for (List<HomeDoorOrWindow> group : groups.values()) {
      HomeDoorOrWindow first = group.get(0);
      String kind = kind(first);
      int number = counters.containsKey(kind) ? counters.get(kind) + 1 : 1;
      counters.put(kind, number);
      OpeningRow row = new OpeningRow(String.format(Locale.ROOT, "%s%02d",
        text(preferences, "mark." + kind), number), kind, text(preferences, "kind." + kind),
        first.getWidth(), first.getHeight(), formatter.format(first.getWidth()), formatter.format(first.getHeight()),
        levelName(first.getLevel()));
      for (HomeDoorOrWindow item : group) {
        row.ids.add(item.getId());
      }
      rows.add(row);
    }
    return rows;
  }

  /**
   * Only an explicit property yields WINDOW; geometry can detect hinged doors only, so anything
   * else is unclassified.
   */
  public static String kind(HomeDoorOrWindow opening) {
    String marked = opening.getProperty(OPENING_KIND_PROPERTY);
    if (DOOR.equals(marked) || WINDOW.equals(marked)) {
      return marked;
    }
    return OpeningPlanGeometry.isHingedDoor(opening) ? DOOR : UNCLASSIFIED;
  }

  /**
   * Sort rank placed first in the grouping key: doors, then windows, then unclassified.
   */
  private static int order(String kind) {
    return DOOR.equals(kind) ? 0 : WINDOW.equals(kind) ? 1 : 2;
  }

  /**
   * Recurses into groups and adds only leaf pieces, never the group objects themselves.
   */
  private static void flatten(List<HomePieceOfFurniture> pieces, List<HomePieceOfFurniture> result) {
    for (HomePieceOfFurniture piece : pieces) {
      if (piece instanceof HomeFurnitureGroup) {
        flatten(((HomeFurnitureGroup)piece).getFurniture(), result);
      } else {
        result.add(piece);
      }
    }
  }

  /**
   * A home without levels yields a list holding only null, so contains matches items whose level
   * is null.
   */
  private static List<Level> levels(Home home, PlanSheets.Sheet sheet, PlanSheets.Scope scope) {
    if (home.getLevels().isEmpty()) {
      return Collections.<Level>singletonList(null);
    }
    if (scope == PlanSheets.Scope.ALL_LEVELS) {
      return home.getLevels();
    }
    Level level = PlanSheets.level(home, sheet);
    // If the sheet resolves to no level, the empty list excludes every item.
    return level == null ? Collections.<Level>emptyList() : Collections.singletonList(level);
  }

  private static boolean includes(List<Level> levels, Level level) {
    return levels.contains(level);
  }

  private static String levelId(Level level) {
    return level == null ? null : level.getId();
  }

  private static String levelName(Level level) {
    return level == null ? "" : level.getName();
  }

  private static String name(UserPreferences preferences, String name) {
    // Blank or whitespace-only names are replaced by the localized "noName" text.
    return name == null || name.trim().isEmpty() ? text(preferences, "noName") : name;
  }

  static String text(UserPreferences preferences, String key, Object... values) {
    return preferences.getLocalizedString(PlanSheetTables.class, key, values);
  }

  /**
   * Result of areas: rows in source order, then totals.
   */
  public static final class AreaTable {
    public final List<AreaRow> rows = new ArrayList<AreaRow>();
    public final List<AreaTotal> totals = new ArrayList<AreaTotal>();
    /**
     * True when the measurement tracker reports its store or its apartment store as invalid.
     */
    public boolean storeInvalid;
  }
  public static final class AreaRow {
    public final String id, levelId, kind, name, level, state, areaText, stateText;
    public final double areaCm2;
    public final boolean current;
    /**
     * Set by total when this row overlaps another row of the same kind on the same level.
     */
    public boolean overlapping;
    /**
     * Outline polygons as arrays of x,y points, used only for overlap tests.
     */
    final float[][][] contours;

    AreaRow(String id, String levelId, String kind, String name, String level, String state,
            boolean current, double areaCm2, String areaText, String stateText, float[][][] contours) {
      this.id = id;
      this.levelId = levelId;
      this.kind = kind;
      this.name = name;
      this.level = level;
      this.state = state;
      this.current = current;
      this.areaCm2 = areaCm2;
      this.areaText = areaText;
      this.stateText = stateText;
      this.contours = contours;
    }
  }
  public static final class AreaTotal {
    public final String kind, label, text;
    public final double areaCm2;
    /**
     * Number of rows of this kind whose area was not current and so was left out of the sum.
     */
    public final int excluded;
    public final boolean overlapping;

    AreaTotal(String kind, String label, String text, double areaCm2, int excluded, boolean overlapping) {
      this.kind = kind;
      this.label = label;
      this.text = text;
      this.areaCm2 = areaCm2;
      this.excluded = excluded;
      this.overlapping = overlapping;
    }
  }
  public static final class OpeningRow {
    public final String mark, kind, kindText, widthText, heightText, level;
    /**
     * Ids of every piece merged into this row; their count is the quantity shown.
     */
    public final List<String> ids = new ArrayList<String>();
    public final double widthCm, heightCm;

    OpeningRow(String mark, String kind, String kindText, double widthCm, double heightCm,
               String widthText, String heightText, String level) {
      this.mark = mark;
      this.kind = kind;
      this.kindText = kindText;
      this.widthCm = widthCm;
      this.heightCm = heightCm;
      this.widthText = widthText;
      this.heightText = heightText;
      this.level = level;
    }

    public int count() {
      return ids.size();
    }
  }
}

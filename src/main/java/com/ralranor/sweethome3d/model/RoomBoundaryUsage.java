/*
 * Captures the furniture and rooms of one level into a Snapshot and derives an advisory room-use
 * reading for the area bounded by a boundary result. capture flattens furniture groups, reads each
 * object's attribution records from a JSON property, and hashes all captured content into a
 * SHA-256 revision. analyze builds the room area from the contours, gathers human room_use
 * declarations from rooms containing the query point, and classifies overlapping furniture by
 * containment, name keywords and role records into suggested uses. The result is a plain
 * insertion-ordered map; nothing in the home is modified.
 */
package com.ralranor.sweethome3d.model;

import java.awt.geom.Area;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;

/** Deterministic geometric suggestion by furniture attribution; never a room-use mutation. */
public final class RoomBoundaryUsage {
  /**
   * Object property holding the attribution JSON that Item parses.
   */
  private static final String PROPERTY = "zavia.mcp.semantic.v1";
  /**
   * Cap on captured items across furniture and rooms; reaching it marks the snapshot incomplete.
   */
  private static final int MAX_OBJECTS = 2_000;
  /**
   * Cap on furniture entries listed per analysis.
   */
  private static final int MAX_ASSOCIATIONS = 500;

  /**
   * Items are in capture order, furniture first and rooms after; complete turns false when a cap,
   * the depth limit or a repeated id cuts the capture short; revision is the hex SHA-256 of the
   * serialized contents.
   */
  public static final class Snapshot {
    private final List<Item> items = new ArrayList<Item>();
    private boolean complete = true;
    private String revision;
    public String getRevision() { return revision; }
  }

  /**
   * One captured leaf piece or room. assertions holds only validated room_use and role records;
   * malformed is set when the property exists but cannot be fully accepted.
   */
  private static final class Item {
    final String id;
    final String name;
    final String catalogId;
    final String groupId;
    final float[][] points;
    final boolean room;
    final boolean opening;
    final List<Map<String, Object>> assertions;
    final boolean malformed;
    Item(HomeObject object, String name, String catalogId, String groupId,
        float[][] points, boolean room, boolean opening) {
      this.id = object.getId();
      this.name = name;
      this.catalogId = catalogId;
      this.groupId = groupId;
      this.points = points;
      this.room = room;
      this.opening = opening;
      List<Map<String, Object>> parsed = new ArrayList<Map<String, Object>>();
      boolean invalid = false;
      String raw = object.getProperty(PROPERTY);
      if (raw != null) {
        try {
          // Length is counted in chars before parsing; oversize text, a version other than 1, a
          // missing records list or more than 100 records all reach the catch and set malformed.
          if (raw.length() > 16 * 1024) {
            throw new IllegalArgumentException("attribution size");
          }
          Object value = AttributedJsonInput.parse(raw);
          if (!(value instanceof Map) || !(((Map<?, ?>) value).get("version") instanceof Number)
              || ((Number) ((Map<?, ?>) value).get("version")).doubleValue() != 1.0
              || !(((Map<?, ?>) value).get("records") instanceof List)) {
            throw new IllegalArgumentException("attribution version");
          }
          List<?> rows = (List<?>) ((Map<?, ?>) value).get("records");
          if (rows.size() > 100) {
            throw new IllegalArgumentException("attribution count");
          }
          for (Object record : rows) {
            if (!(record instanceof Map)) {
              throw new IllegalArgumentException("attribution row");
            }
            Map<?, ?> row = (Map<?, ?>) record;
            // A record whose subjectId differs from this object's id marks it malformed, but later
            // records are still read.
            if (!id.equals(row.get("subjectId"))) {
              invalid = true;
            } else if (!Arrays.asList("room_use", "role").contains(row.get("key"))) {
              // Other keys are ignored.
            } else if (row.get("value") instanceof String
                && row.get("source") instanceof String && row.get("basis") instanceof String
                && Arrays.asList("human", "inferred").contains(row.get("origin"))) {
              // Accepted records are copied into a fixed key order and always carry
              // physicalConfirmation false.
              parsed.add(map("key", row.get("key"), "value", row.get("value"),
                  "origin", row.get("origin"), "source", row.get("source"),
                  "basis", row.get("basis"), "subjectId", id,
                  "physicalConfirmation", Boolean.FALSE));
            } else {
              invalid = true;
            }
          }
        } catch (RuntimeException exception) {
          // Records accepted before a failure stay in assertions even though malformed is set.
          invalid = true;
        }
      }
      this.assertions = Collections.unmodifiableList(parsed);
      this.malformed = invalid;
    }
  }

  /**
   * Furniture is captured before rooms, so when MAX_OBJECTS is reached rooms are dropped first.
   * Levels are compared by reference, so a null level matches only objects with no level.
   */
  public static Snapshot capture(Home home, Level level) {
    Snapshot snapshot = new Snapshot();
    Set<String> seen = new HashSet<String>();
    captureFurniture(home.getFurniture(), level, null, snapshot, seen, 0);
    for (Room room : home.getRooms()) {
      if (room.getLevel() != level) {
        continue;
      }
      if (snapshot.items.size() >= MAX_OBJECTS) {
        snapshot.complete = false;
        break;
      }
      // Rooms go through the same attribution parsing, with no catalog or group id.
      snapshot.items.add(new Item(room, room.getName(), null, null, room.getPoints(), true, false));
    }
    // Starts with the complete flag and appends each item's fields and every point, so a change in
    // ids, names, grouping, attributions or geometry changes the hashed text.
    StringBuilder text = new StringBuilder(String.valueOf(snapshot.complete));
    for (Item item : snapshot.items) {
      text.append('|').append(item.id).append(':').append(item.name)
          .append(':').append(item.catalogId).append(':').append(item.groupId)
          .append(':').append(item.malformed).append(':').append(item.assertions);
      for (float[] point : item.points) {
        text.append(':').append(point[0]).append(',').append(point[1]);
      }
    }
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(text.toString().getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      for (byte value : digest) {
        hex.append(String.format("%02x", value & 0xff));
      }
      snapshot.revision = hex.toString();
    } catch (NoSuchAlgorithmException exception) {
      // Every Java platform must provide SHA-256, so this branch is not expected to run.
      throw new IllegalStateException(exception);
    }
    return snapshot;
  }

  /**
   * Depth-first over groups; groupId is the id of the nearest enclosing group, and groups
   * themselves never become items. Groups are entered whatever their level, while leaves must
   * match it.
   */
  private static void captureFurniture(List<HomePieceOfFurniture> furniture, Level level,
      String groupId, Snapshot snapshot, Set<String> seen, int depth) {
    // Beyond 32 nested groups the branch is skipped and the snapshot marked incomplete.
    if (depth > 32) {
      snapshot.complete = false;
      return;
    }
    for (HomePieceOfFurniture piece : furniture) {
      // seen counts every visited id, including pieces on other levels, capped at 10,000.
      if (snapshot.items.size() >= MAX_OBJECTS || seen.size() >= 10_000) {
        snapshot.complete = false;
        return;
      }
      // A repeated id is skipped and marks the snapshot incomplete.
      if (!seen.add(piece.getId())) {
        snapshot.complete = false;
      } else if (piece instanceof HomeFurnitureGroup) {
        captureFurniture(((HomeFurnitureGroup) piece).getFurniture(), level, piece.getId(),
            snapshot, seen, depth + 1);
      } else if (piece.getLevel() == level) {
        snapshot.items.add(new Item(piece, piece.getName(), piece.getCatalogId(), groupId,
            piece.getPoints(), false, piece instanceof HomeDoorOrWindow));
      }
    }
  }

  /**
   * px, py only selects the room objects whose polygon contains it; furniture association uses the
   * boundary area alone.
   */
  public static Map<String, Object> analyze(Snapshot snapshot, RoomBoundaryAnalysis.Result boundary,
      double px, double py) {
    List<float[][]> rings = boundary.getContours();
    if (rings.isEmpty()) {
      return map("state", "unknown", "affectsArea", false, "reason", "no_bounded_contour");
    }
    // The first contour is the outer ring and each later one is subtracted as a hole.
    Area room = new Area(RoomBoundaryNetwork.path(rings.get(0)));
    for (int i = 1; i < rings.size(); i++) {
      room.subtract(new Area(RoomBoundaryNetwork.path(rings.get(i))));
    }
    List<Map<String, Object>> objects = new ArrayList<Map<String, Object>>();
    List<Map<String, Object>> evidence = new ArrayList<Map<String, Object>>();
    List<Map<String, Object>> human = new ArrayList<Map<String, Object>>();
    List<Map<String, Object>> labels = new ArrayList<Map<String, Object>>();
    List<String> conflicts = new ArrayList<String>();
    List<String> boundaryIds = new ArrayList<String>();
    Set<String> suggestions = new LinkedHashSet<String>();
    Set<String> humanValues = new LinkedHashSet<String>();
    List<String> tables = new ArrayList<String>();
    List<String> chairs = new ArrayList<String>();
    boolean complete = snapshot.complete;
    // Checked per item so a long analysis stops on interrupt.
    for (Item item : snapshot.items) {
      if (Thread.currentThread().isInterrupted()) {
        throw new CancellationException();
      }
      Area area = new Area(RoomBoundaryNetwork.path(item.points));
      // Rooms feed only labels, human declarations and conflicts, never the furniture lists.
      if (item.room) {
        if (area.contains(px, py)) {
          if (item.name != null && !item.name.trim().isEmpty()) {
            labels.add(map("id", item.id, "value", item.name,
                "origin", "native_room_label_at_point", "boundaryAuthority", Boolean.FALSE));
          }
          for (Map<String, Object> assertion : item.assertions) {
            if ("room_use".equals(assertion.get("key")) && "human".equals(assertion.get("origin"))) {
              human.add(assertion);
              humanValues.add((String) assertion.get("value"));
            }
          }
          if (item.malformed) {
            conflicts.add("room_attribution_unreadable_or_subject_changed:" + item.id);
          }
        }
        continue;
      }
      // Only positive-area overlap associates a piece; a footprint that merely touches the
      // boundary gives an empty intersection and is ignored.
      Area overlap = new Area(area);
      overlap.intersect(room);
      if (overlap.isEmpty()) {
        continue;
      }
      // Past the cap, items are skipped without ending the loop and the result is marked
      // incomplete, which forces suggestedUse to unknown.
      if (objects.size() >= MAX_ASSOCIATIONS) {
        complete = false;
        continue;
      }
      // within holds when no part of the footprint lies outside the room; straddling pieces are
      // listed as boundary objects and give no use evidence.
      Area excess = new Area(area);
      excess.subtract(room);
      boolean within = excess.isEmpty();
      objects.add(map("id", item.id, "name", item.name, "catalogId", item.catalogId,
          "groupId", item.groupId,
          "relation", within ? "fully_within_nominal_contour" : "positive_area_intersection",
          "attributions", item.assertions,
          "attributionIssues", Boolean.valueOf(item.malformed),
          "countedAsLeaf", Boolean.TRUE));
      if (!within) {
        boundaryIds.add(item.id);
        continue;
      }
      // Doors and windows inside the room are listed but never suggest a use.
      if (item.opening) {
        continue;
      }
      Set<String> itemRoles = new LinkedHashSet<String>();
      // Keywords match whole words of the accent-stripped lower-case name: "Fogão Elétrico" gives
      // the words fogao and eletrico and suggests kitchen, while "bedside" is one word and matches
      // no bed keyword.
      String key = normalized(item.name);
      if (words(key, "cama", "bed", "beliche", "bunk")) {
        itemRoles.add("bedroom");
      }
      if (words(key, "fogao", "stove", "cooktop", "forno", "oven")) {
        itemRoles.add("kitchen");
      }
      if (words(key, "chuveiro", "shower", "toilet", "sanitario", "banheira", "bathtub")
          || key.contains("vaso sanitario")) {
        itemRoles.add("bathroom");
      }
      if (words(key, "sofa", "couch")) {
        itemRoles.add("living");
      }
      if (words(key, "dining", "jantar")) {
        itemRoles.add("dining");
      }
      if (words(key, "mesa", "table")) {
        tables.add(item.id);
      }
      if (words(key, "cadeira", "chair")) {
        chairs.add(item.id);
      }
      // role records of either origin add their canonical use; unrecognized values, unknown and
      // integrated add nothing.
      for (Map<String, Object> assertion : item.assertions) {
        if ("role".equals(assertion.get("key"))) {
          String role = canonical((String) assertion.get("value"));
          if (role != null && !"unknown".equals(role) && !"integrated".equals(role)) {
            itemRoles.add(role);
          }
        }
      }
      if (!itemRoles.isEmpty()) {
        suggestions.addAll(itemRoles);
        evidence.add(map("id", item.id, "suggests", new ArrayList<String>(itemRoles),
            "origin", "attributed_role_or_catalog_name_heuristic",
            "basis", "fully contained native leaf footprint; name/role is an attributed indication, not verified use",
            "name", item.name, "catalogId", item.catalogId));
      }
    }
    // Any table and any chair inside the room together suggest dining, logged with a conflict
    // because the pair fits other uses too.
    if (!tables.isEmpty() && !chairs.isEmpty()) {
      suggestions.add("dining");
      evidence.add(map("tableIds", tables, "chairIds", chairs,
          "suggests", "dining", "origin", "catalog_name_combination_heuristic",
          "basis", "table and chair names together; may also indicate a work or kitchen area"));
      conflicts.add("table_chair_combination_also_compatible_with_work_or_kitchen");
    }
    // Incomplete coverage always gives unknown; otherwise one indication is taken as is and two or
    // more give integrated, e.g. a bed and a sofa give {bedroom, living} and so integrated.
    String suggested = complete
        ? suggestions.size() > 1 ? "integrated"
        : suggestions.isEmpty() ? "unknown" : suggestions.iterator().next()
        : "unknown";
    if (suggestions.size() > 1) {
      conflicts.add("multiple_supported_usage_indications; integrated_or_multiuse_candidate");
    }
    String state;
    String use;
    // Human declarations take precedence over furniture. Distinct values are compared as exact
    // strings, so "Kitchen" and "kitchen" count as two and give the ambiguous state; a single
    // declaration is returned as written, not canonicalized.
    if (humanValues.size() == 1) {
      state = "human_declared";
      use = humanValues.iterator().next();
      String canonicalHuman = canonical(use);
      if (canonicalHuman != null && !"unknown".equals(suggested)
          && !canonicalHuman.equals(suggested)) {
        conflicts.add("human_declaration_preserved_despite_different_furniture_indications");
      }
    } else if (humanValues.size() > 1) {
      state = "ambiguous_human_declarations";
      use = "unknown";
      conflicts.add("overlapping_human_usage_declarations");
    } else {
      state = "unknown".equals(suggested) ? "unknown" : "suggested";
      use = suggested;
    }
    return map("state", state, "effectiveUse", use, "suggestedUse", suggested,
        "indications", new ArrayList<String>(suggestions),
        "humanDeclarations", human, "nativeLabels", labels, "objects", objects,
        "evidence", evidence, "boundaryObjectIds", boundaryIds,
        "conflicts", conflicts, "coverageComplete", complete,
        "affectsArea", false, "modelCalled", false,
        "interpretation", "nominal XY association; attributed indications, not physical confirmation or calibrated probability");
  }

  /**
   * Lower-cases, decomposes to NFD and strips combining marks, so "Dormitório" becomes
   * "dormitorio"; null becomes the empty string.
   */
  private static String normalized(String value) {
    return value == null ? "" : Normalizer.normalize(value.toLowerCase(Locale.ROOT),
        Normalizer.Form.NFD).replaceAll("\\p{M}+", "");
  }

  /**
   * Splits on runs of characters outside a-z and 0-9, so only whole tokens match, never
   * substrings.
   */
  private static boolean words(String value, String... tokens) {
    Set<String> words = new HashSet<String>(Arrays.asList(value.split("[^a-z0-9]+")));
    for (String token : tokens) {
      if (words.contains(token)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Maps Portuguese and English room names to one English code; any other value, including null,
   * gives null.
   */
  private static String canonical(String value) {
    String key = normalized(value).trim();
    if (Arrays.asList("quarto", "bedroom", "dormitorio").contains(key)) return "bedroom";
    if (Arrays.asList("cozinha", "kitchen").contains(key)) return "kitchen";
    if (Arrays.asList("banheiro", "bathroom").contains(key)) return "bathroom";
    if (Arrays.asList("sala", "estar", "living", "living room").contains(key)) return "living";
    if (Arrays.asList("jantar", "dining", "dining room").contains(key)) return "dining";
    if (Arrays.asList("integrado", "integrated", "multiuso").contains(key)) return "integrated";
    if (Arrays.asList("desconhecido", "unknown").contains(key)) return "unknown";
    return null;
  }

  /**
   * Builds an insertion-ordered map from alternating key and value arguments; keys must be
   * Strings, and an odd argument count throws ArrayIndexOutOfBoundsException.
   */
  private static Map<String, Object> map(Object... values) {
    Map<String, Object> out = new LinkedHashMap<String, Object>();
    for (int i = 0; i < values.length; i += 2) {
      out.put((String) values[i], values[i + 1]);
    }
    return out;
  }

  private RoomBoundaryUsage() {
  }
}

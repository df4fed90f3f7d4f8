/*
 * Enforces that every selectable object other than a camera, and every level, in a home carries a
 * nonempty ID no other such object shares. validate rebuilds the ID map and throws at the first
 * clash. checkInsertion and inserted work as a pair around adding an object: the check refuses an
 * object or nested piece whose ID is already present, then inserted records the IDs in the map
 * kept on Home. That kept map is built from the document on the first check, and when
 * verifyingKeptIds is set each check compares it with a fresh rebuild. Error messages describe
 * both clashing objects.
 */
package com.ralranor.sweethome3d.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class NativeIdIntegrity {
  /**
   * When true, every checkInsertion rebuilds the ID map from the document and throws
   * IllegalStateException if the kept map differs.
   */
  static volatile boolean verifyingKeptIds;

  private NativeIdIntegrity() {}

  public static List<HomeObject> objects(Home home) {
    List<HomeObject> result = new ArrayList<HomeObject>();
    for (HomeObject object : home.getHomeObjects()) {
      if ((object instanceof Selectable && !(object instanceof Camera))
          || object instanceof Level) {
        result.add(object);
      }
    }
    return result;
  }

  /**
   * The map only serves to detect clashes and is discarded; the method returns normally or throws
   * IllegalArgumentException.
   */
  public static void validate(Home home) {
    Map<String, HomeObject> ids = new LinkedHashMap<String, HomeObject>();
    for (HomeObject object : objects(home)) register(ids, object);
  }

  /**
   * Throws on any clash before anything is added. The first call stores a map built from the
   * document in home.nativeIds, so each later insertion must be followed by inserted to keep it
   * current. incoming also catches clashes inside the object, such as two pieces of one group
   * sharing an ID.
   */
  static void checkInsertion(Home home, HomeObject object) {
    Map<String, HomeObject> ids = home.nativeIds;
    if (ids == null) {
      ids = allIds(home);
      home.nativeIds = ids;
    } else if (verifyingKeptIds && !ids.equals(allIds(home))) {
      throw new IllegalStateException("Kept native ID map differs from the document");
    }
    Map<String, HomeObject> incoming = new HashMap<String, HomeObject>();
    checkIncoming(ids, incoming, object);
    if (object instanceof HomeFurnitureGroup) {
      for (HomePieceOfFurniture piece : ((HomeFurnitureGroup)object).getAllFurniture()) {
        checkIncoming(ids, incoming, piece);
      }
    }
  }

  /**
   * Does not check for clashes; it is a no-op while no map is kept, because the next
   * checkInsertion builds one from the document.
   */
  static void inserted(Home home, HomeObject object) {
    Map<String, HomeObject> ids = home.nativeIds;
    if (ids == null) return;
    ids.put(object.getId(), object);
    if (object instanceof HomeFurnitureGroup) {
      for (HomePieceOfFurniture piece : ((HomeFurnitureGroup)object).getAllFurniture()) {
        ids.put(piece.getId(), piece);
      }
    }
  }

  private static Map<String, HomeObject> allIds(Home home) {
    Map<String, HomeObject> ids = new HashMap<String, HomeObject>();
    for (HomeObject object : objects(home)) register(ids, object);
    return ids;
  }

  /**
   * An ID already in the home clashes with that object; an ID repeated among the incoming parts
   * clashes through register.
   */
  private static void checkIncoming(Map<String, HomeObject> existing,
      Map<String, HomeObject> incoming, HomeObject object) {
    HomeObject original = existing.get(object.getId());
    if (original != null) throw conflict(original, object);
    register(incoming, object);
  }

  /**
   * Validates the whole home first, then builds the ID set the home would have after the swap:
   * every object except the group's current pieces, plus each replacement and the pieces nested in
   * it. The group itself stays registered, so a replacement reusing its ID is refused.
   */
  static void checkGroupReplacement(Home home, HomeFurnitureGroup group,
      List<HomePieceOfFurniture> replacements) {
    validate(home);
    if (replacements.isEmpty() || !objects(home).contains(group)) {
      throw new IllegalArgumentException("Attached, nonempty furniture group required");
    }
    List<HomePieceOfFurniture> replaced = group.getAllFurniture();
    Map<String, HomeObject> ids = new LinkedHashMap<String, HomeObject>();
    for (HomeObject object : objects(home)) {
      if (!replaced.contains(object)) register(ids, object);
    }
    for (HomePieceOfFurniture replacement : replacements) {
      register(ids, replacement);
      if (replacement instanceof HomeFurnitureGroup) {
        for (HomePieceOfFurniture piece : ((HomeFurnitureGroup)replacement).getAllFurniture()) {
          register(ids, piece);
        }
      }
    }
  }

  /**
   * Checks that the items and their nested pieces carry unique IDs among themselves;
   * non-HomeObject items and cameras are skipped.
   */
  static void validateCopySource(List<? extends Selectable> items) {
    Map<String, HomeObject> ids = new LinkedHashMap<String, HomeObject>();
    for (Selectable item : items) {
      if (!(item instanceof HomeObject) || item instanceof Camera) continue;
      register(ids, (HomeObject)item);
      if (item instanceof HomeFurnitureGroup) {
        for (HomePieceOfFurniture piece : ((HomeFurnitureGroup)item).getAllFurniture()) {
          register(ids, piece);
        }
      }
    }
  }

  /**
   * A null or empty ID is refused as well; in that case existing may be null and the message shows
   * "missing object". Example: registering a second wall with ID "w1" throws.
   */
  private static void register(Map<String, HomeObject> ids, HomeObject object) {
    HomeObject existing = ids.get(object.getId());
    if (existing != null || object.getId() == null || object.getId().length() == 0) {
      throw conflict(existing, object);
    }
    ids.put(object.getId(), object);
  }

  private static IllegalArgumentException conflict(HomeObject first, HomeObject second) {
    return new IllegalArgumentException("Conflicting native ID '" + second.getId() + "': "
        + describe(first) + " <> " + describe(second)
        + "; insertion/reference resolution refused; no IDs rewritten");
  }

  /**
   * Builds the class's simple name followed by level ID and name for elevatable objects, the name
   * for levels, endpoints and dimensions for walls, and the point array for other selectable
   * objects.
   */
  public static String describe(HomeObject object) {
    if (object == null) return "missing object";
    String text = object.getClass().getSimpleName();
    if (object instanceof Elevatable) {
      Level level = ((Elevatable)object).getLevel();
      text += " level=" + (level == null ? "null" : level.getId() + " ("
          + level.getName() + ")");
    }
    if (object instanceof Level) text += " name=" + ((Level)object).getName();
    if (object instanceof Wall) {
      Wall wall = (Wall)object;
      text += " start=(" + wall.getXStart() + "," + wall.getYStart()
          + ") end=(" + wall.getXEnd() + "," + wall.getYEnd()
          + ") height=" + wall.getHeight() + " thickness=" + wall.getThickness();
    } else if (object instanceof Selectable) {
      text += " points=" + Arrays.deepToString(((Selectable)object).getPoints());
    }
    return text;
  }
}

package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.tools.OperatingSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds and resolves the wording shown to a user drawing on the home plan.
 *
 * <p>A hint is a list of short phrases joined by {@value #SEPARATOR}.
 * {@linkplain #getHint getHint} resolves the phrases for a tool currently in use, and
 * {@linkplain #getLegend getLegend} splits a message into its key caps and its notes.
 */
public final class ToolHelp {

  /** The steps of a tool in use. */
  public enum Step {
    START,
    NEXT,
    TYPED,
    REFUSED,
    OFFSET,
    EXTEND,
    REVIEW,
    BLOCKED
  }

  /** What a tool does with a given measurement. */
  public enum Capability {
    /**
     * Hint phrases follow the order of these constants, because an EnumSet iterates in declaration
     * order whatever order EnumSet.of receives. Reordering them reorders every hint and
     * description.
     */
    TYPED_LENGTH("typedLength"),
    LOCK_ANGLE("lockAngle"),
    FINISH("finish"),
    ADD_PART("addPart"),
    REMOVE_PART("removePart"),
    ADD_ROOM("addRoom"),
    REMOVE_ROOM("removeRoom"),
    CHANGE_LIMIT("changeLimit"),
    UNDO("undo"),
    WALL_REFERENCE("wallReference");

    private final String key;

    Capability(String key) {
      this.key = key;
    }
  }

  /** Separates the phrases of a hint. */
  public static final String SEPARATOR = " \u2022 ";

  // The capabilities exposed by each tool.
  private static final Map<PlanController.Mode, Set<Capability>> TOOLS =
      new LinkedHashMap<PlanController.Mode, Set<Capability>>();
  static {
    TOOLS.put(PlanController.Mode.WALL_CREATION, EnumSet.of(Capability.TYPED_LENGTH, Capability.LOCK_ANGLE,
        Capability.FINISH, Capability.WALL_REFERENCE));
    TOOLS.put(PlanController.Mode.ROOM_CREATION, EnumSet.of(Capability.TYPED_LENGTH, Capability.LOCK_ANGLE,
        Capability.FINISH));
    TOOLS.put(PlanController.Mode.ROOM_WITH_WALLS_CREATION, EnumSet.of(Capability.TYPED_LENGTH));
    TOOLS.put(PlanController.Mode.POLYLINE_CREATION, EnumSet.of(Capability.TYPED_LENGTH, Capability.LOCK_ANGLE,
        Capability.FINISH));
    TOOLS.put(PlanController.Mode.DIMENSION_LINE_CREATION, EnumSet.of(Capability.TYPED_LENGTH,
        Capability.LOCK_ANGLE));
    TOOLS.put(PlanController.Mode.LABEL_CREATION, EnumSet.noneOf(Capability.class));
    TOOLS.put(PlanController.Mode.DOOR_PLACEMENT, EnumSet.noneOf(Capability.class));
    TOOLS.put(PlanController.Mode.WINDOW_PLACEMENT, EnumSet.noneOf(Capability.class));
    TOOLS.put(PlanController.Mode.WALL_REMOVAL, EnumSet.of(Capability.TYPED_LENGTH, Capability.FINISH));
    TOOLS.put(PlanController.Mode.ROOM_RESIZE, EnumSet.noneOf(Capability.class));
    TOOLS.put(PlanController.Mode.ROOM_MEASUREMENT, EnumSet.of(Capability.ADD_PART, Capability.REMOVE_PART,
        Capability.UNDO));
    TOOLS.put(PlanController.Mode.APARTMENT_MEASUREMENT, EnumSet.of(Capability.ADD_ROOM, Capability.REMOVE_ROOM,
        Capability.CHANGE_LIMIT, Capability.UNDO));
  }

  /** The prefix of the message keys introducing furniture types. */
  public static final String FURNITURE_TYPE_INTRODUCTION_KEY = "toolIntroduction.FURNITURE_TYPE";
  /** The prefix of the message keys introducing object rotation. */
  public static final String OBJECT_ROTATION_INTRODUCTION_KEY = "toolIntroduction.OBJECT_ROTATION";
  /**
   * Matches a phrase such as "[Shift] lock angle": group 1 is "Shift" and group 2 is "lock angle".
   * The key name cannot contain ']', and the label may be empty.
   */
  private static final Pattern KEY_PART = Pattern.compile("\\[([^\\]]+)\\]\\s*(.*)");
  private ToolHelp() {
  }

  /**
   * Returns whether the given tool has help messages.
   */
  public static boolean isDocumented(PlanController.Mode mode) {
    return TOOLS.containsKey(mode);
  }

  /**
   * Returns whether the given tool answers the given measurement.
   */
  public static boolean accepts(PlanController.Mode mode, Capability capability) {
    Set<Capability> capabilities = TOOLS.get(mode);
    return capabilities != null && capabilities.contains(capability);
  }

  /**
   * Returns the hint to display while drawing with the given tool at the given step.
   *
   * @param preferences used to translate and, on OS X, to fit the keys
   * @param step        where the user stands in the drawing
   */
  public static String getHint(UserPreferences preferences, PlanController.Mode mode, Step step) {
    List<String> parts = new ArrayList<String>();
    // The refused and typed messages are shared by all tools, so the tool name is prefixed, as in
    // "<name>: <refused message>".
    if (step == Step.REFUSED || step == Step.TYPED) {
      parts.add(text(preferences, "toolHint." + mode.name() + ".name")
          + ": " + text(preferences, "toolHint." + step.name()));
      if (step == Step.TYPED) {
        parts.add(text(preferences, "toolHint.typedKeys"));
      }
    } else {
      parts.add(text(preferences, "toolHint." + mode.name() + "." + step.name()));
      if (step == Step.NEXT || step == Step.EXTEND) {
        // Only modes that are keys of TOOLS may reach NEXT or EXTEND here. For any other mode, get
        // returns null and this loop throws a NullPointerException.
        for (Capability capability : TOOLS.get(mode)) {
          // Adding a part is only offered at the next step, and the wall reference key only before
          // the first point.
          if ((capability != Capability.ADD_PART || step == Step.NEXT)
              && capability != Capability.WALL_REFERENCE) {
            parts.add(text(preferences, "toolHint." + capability.key));
          }
        }
      }
    }
    parts.add(text(preferences, getExitKey(mode, step)));
    return join(parts);
  }

  /**
   * Returns the hint of the wall creation tool, with the wall reference in use.
   *
   * @param axisReference <code>true</code> for the axis reference, <code>false</code> for the face reference.
   */
  public static String getWallHint(UserPreferences preferences, Step step, boolean axisReference) {
    // Splitting and inserting by index work only while no message contains SEPARATOR itself.
    // getHint always yields at least the step phrase and the exit phrase, so indexes 1 and 2
    // exist.
    List<String> parts = new ArrayList<String>(Arrays.asList(
        getHint(preferences, PlanController.Mode.WALL_CREATION, step).split(Pattern.quote(SEPARATOR))));
    // The reference goes right after the step phrase, giving "step • reference • ... • exit".
    parts.add(1, text(preferences, "toolHint.wallReference." + (axisReference ? "AXIS" : "FACE")));
    if (step == Step.START) {
      // The reference key is only offered before the first point.
      parts.add(2, text(preferences, "toolHint." + Capability.WALL_REFERENCE.key));
    }
    return join(parts);
  }

  /** Returns the key of the message telling how to exit the given tool at the given step. */
  private static String getExitKey(PlanController.Mode mode, Step step) {
    // At the start every tool shows the plain exit. Later, dimension lines show the cancelling
    // exit, and walls, rooms and polylines show the keeping exit. ROOM_WITH_WALLS_CREATION and all
    // other tools fall back to the plain exit.
    if (step == Step.START) {
      return "toolHint.exit";
    } else if (mode == PlanController.Mode.DIMENSION_LINE_CREATION) {
      return "toolHint.exitCancels";
    } else if (mode == PlanController.Mode.WALL_CREATION
        || mode == PlanController.Mode.ROOM_CREATION
        || mode == PlanController.Mode.POLYLINE_CREATION) {
      return "toolHint.exitKeeps";
    } else {
      return "toolHint.exit";
    }
  }

  /**
   * Returns the hint of a placement.
   *
   * @param orientation the index of the orientation message, 0 for none.
   */
  public static String getPlacementHint(UserPreferences preferences, PlanController.Mode mode, int orientation) {
    return getPlacementHint(preferences, mode, orientation, false, false);
  }

  /**
   * @param entry   <code>true</code> to return the entry hint.
   * @param located <code>true</code> to return the located hint.
   */
  public static String getPlacementHint(UserPreferences preferences, PlanController.Mode mode,
                                        int orientation, boolean entry, boolean located) {
    List<String> parts = new ArrayList<String>();
    // The entry hint has its own exit phrase and ignores both orientation and located.
    if (entry) {
      parts.add(text(preferences, "toolHint." + mode.name() + ".name") + ": "
          + text(preferences, "toolHint.openingEntryNote"));
      parts.add(text(preferences, "toolHint.openingEntry"));
      parts.add(text(preferences, "toolHint.openingCorner"));
      parts.add(text(preferences, "toolHint.openingEntryExit"));
    } else {
      if (located) {
        parts.add(text(preferences, "toolHint." + mode.name() + ".name") + ": "
            + text(preferences, "toolHint.openingLocatedNote"));
        parts.add(text(preferences, "toolHint.openingLocated"));
      } else {
        parts.add(text(preferences, "toolHint." + mode.name() + ".START"));
        parts.add(text(preferences, "toolHint.openingEnter"));
      }
      parts.add(text(preferences, "toolHint.openingCorner"));
      // An orientation of 0 or below adds no orientation message. Any other value needs a matching
      // "toolHint.orientation.N" message.
      if (orientation > 0) {
        parts.add(text(preferences, "toolHint.orientation." + orientation));
      }
      parts.add(text(preferences, "toolHint.exit"));
    }
    return join(parts);
  }

  /**
   * Returns the hint shown while adjusting with the given adjustment.
   */
  public static String getAdjustmentHint(UserPreferences preferences, Adjustment adjustment) {
    List<String> parts = new ArrayList<String>();
    parts.add(text(preferences, "toolHint.adjust." + adjustment.name()));
    // Only wall, room, polyline and dimension line adjustments offer angle locking.
    if (adjustment.angleLocked) {
      parts.add(text(preferences, "toolHint.lockAngle"));
    }
    if (adjustment == Adjustment.FURNITURE || adjustment == Adjustment.IMAGE) {
      parts.add(text(preferences, "toolHint.keepProportions"));
    }
    parts.add(text(preferences, "toolHint.adjustCancel"));
    return join(parts);
  }

  /** The kinds of adjustment, and whether their angle can be locked. */
  public enum Adjustment {
    MOVE(false),
    WALL(true),
    ROOM(true),
    POLYLINE(true),
    DIMENSION_LINE(true),
    FURNITURE(false),
    IMAGE(false);

    private final boolean angleLocked;

    Adjustment(boolean angleLocked) {
      this.angleLocked = angleLocked;
    }
  }

  /**
   * Returns the description of the given tool, built from the same capabilities as
   * {@link #getHint(UserPreferences, PlanController.Mode, Step)}.
   */
  public static String getDescription(UserPreferences preferences, PlanController.Mode mode) {
    List<String> parts = new ArrayList<String>();
    parts.add(text(preferences, "toolHint." + mode.name() + ".START"));
    if (mode == PlanController.Mode.WALL_CREATION
        || mode == PlanController.Mode.ROOM_CREATION
        || mode == PlanController.Mode.ROOM_WITH_WALLS_CREATION
        || mode == PlanController.Mode.DIMENSION_LINE_CREATION
        || mode == PlanController.Mode.ROOM_MEASUREMENT
        || mode == PlanController.Mode.APARTMENT_MEASUREMENT) {
      parts.add(text(preferences, "toolHint." + mode.name() + ".about"));
    }
    // Unlike getHint, every capability is listed here, ADD_PART included. The mode must be a key
    // of TOOLS or this loop throws.
    for (Capability capability : TOOLS.get(mode)) {
      parts.add(text(preferences, "toolHint." + capability.key));
    }
    if (mode == PlanController.Mode.DOOR_PLACEMENT
        || mode == PlanController.Mode.WINDOW_PLACEMENT) {
      parts.add(text(preferences, "toolHint.openingEnter"));
      parts.add(text(preferences, "toolHint.openingCorner"));
      parts.add(text(preferences, "toolHint.orientation.description"));
    }
    // Every mode outside these four needs a "toolHint.<mode>.undoUnit" message.
    if (mode != PlanController.Mode.DIMENSION_LINE_CREATION
        && mode != PlanController.Mode.LABEL_CREATION
        && mode != PlanController.Mode.ROOM_MEASUREMENT
        && mode != PlanController.Mode.APARTMENT_MEASUREMENT) {
      parts.add(text(preferences, "toolHint." + mode.name() + ".undoUnit"));
    }
    parts.add(text(preferences, "toolHint.exit"));
    return join(parts);
  }

  /**
   * Returns the introduction key of the given tool, or <code>null</code> when the
   * tool gets no introduction.
   */
  public static String getIntroductionKey(PlanController.Mode mode) {
    // Uses the same test as isDocumented, so only tools listed in TOOLS get a key.
    return isDocumented(mode) ? "toolIntroduction." + mode.name() : null;
  }

  /**
   * Returns the steps to take on an empty plan, in order, read from the messages
   * <code>firstPlan.step1</code>, <code>firstPlan.step2</code>... until one is missing.
   */
  public static List<String> getFirstPlanSteps(UserPreferences preferences) {
    List<String> steps = new ArrayList<String>();
    // A null preferences gives an empty list. Otherwise the loop ends only through the catch
    // below.
    for (int i = 1; preferences != null; i++) {
      String key = "firstPlan.step" + i;
      try {
        // The list ends at the first step number whose message is missing, signalled by
        // IllegalArgumentException. Steps after a gap in the numbering are never read.
        steps.add(text(preferences, key));
      } catch (IllegalArgumentException ex) {
        return steps;
      }
    }
    return steps;
  }

  /**
   * Returns the title of the dialog introducing the given tool.
   */
  public static String getIntroductionTitle(UserPreferences preferences, PlanController.Mode mode) {
    return text(preferences, "toolIntroduction." + mode.name() + ".title");
  }

  /**
   * Returns the text of the dialog introducing the given tool, with the names of its
   * keys and modifiers adapted to the platform.
   */
  public static String getIntroduction(UserPreferences preferences, PlanController.Mode mode) {
    // The modifier name is passed as the argument of the introduction message.
    String modifier = OperatingSystem.isMacOSX() ? "Option" : "Ctrl";
    return platformKeys(preferences.getLocalizedString(PlanController.class,
        "toolIntroduction." + mode.name() + ".text", modifier));
  }

  /**
   * Returns the title of the furniture type introduction.
   */
  public static String getFurnitureTypeIntroductionTitle(UserPreferences preferences) {
    return text(preferences, "toolIntroduction.FURNITURE_TYPE.title");
  }

  /**
   * Returns the text of the furniture type introduction.
   */
  public static String getFurnitureTypeIntroduction(UserPreferences preferences) {
    return text(preferences, "toolIntroduction.FURNITURE_TYPE.text");
  }

  /**
   * Returns the title of the object rotation introduction.
   */
  public static String getObjectRotationIntroductionTitle(UserPreferences preferences) {
    return text(preferences, "toolIntroduction.OBJECT_ROTATION.title");
  }

  /**
   * Returns the text of the object rotation introduction.
   */
  public static String getObjectRotationIntroduction(UserPreferences preferences) {
    return text(preferences, "toolIntroduction.OBJECT_ROTATION.text");
  }

  private static String text(UserPreferences preferences, String key) {
    return platformKeys(preferences.getLocalizedString(PlanController.class, key));
  }

  private static String platformKeys(String text) {
    if (OperatingSystem.isMacOSX()) {
      // Messages use the PC-style undo shortcut.
      return text.replace("Ctrl+Z", "\u2318Z");
    } else {
      return text;
    }
  }

  /**
   * Splits a hint into its key caps and the notes joined to them.
   */
  public static Legend getLegend(String hints) {
    Legend legend = new Legend();
    // Keys and notes go to separate lists, so their relative order is lost. Phrases that are blank
    // after trimming are dropped.
    for (String part : hints.split(Pattern.quote(SEPARATOR))) {
      Matcher matcher = KEY_PART.matcher(part.trim());
      if (matcher.matches()) {
        legend.keys.add(new Key(matcher.group(1), matcher.group(2)));
      } else if (part.trim().length() > 0) {
        legend.notes.add(part.trim());
      }
    }
    return legend;
  }

  /**
   * Returns a hint as plain text, its notes first, then each key followed by its label.
   */
  public static String getPlainText(String hints) {
    Legend legend = getLegend(hints);
    List<String> parts = new ArrayList<String>(legend.notes);
    for (Key key : legend.keys) {
      // A key with no label is written alone. "[Esc] exit" gives "Esc: exit", and "[Esc]" gives
      // "Esc".
      parts.add(key.label.length() > 0 ? key.name + ": " + key.label : key.name);
    }
    return join(parts);
  }

  /**
   * Separators go only between parts. An empty list gives an empty string, while an empty part
   * still adds its separator.
   */
  private static String join(List<String> parts) {
    StringBuilder hint = new StringBuilder();
    for (String part : parts) {
      if (hint.length() > 0) {
        hint.append(SEPARATOR);
      }
      hint.append(part);
    }
    return hint.toString();
  }

  public static final class Legend {
    private final List<Key> keys = new ArrayList<Key>();
    private final List<String> notes = new ArrayList<String>();

    public List<Key> getKeys() {
      // Returns the list itself, so changes made by the caller show in this legend.
      return this.keys;
    }

    public List<String> getNotes() {
      return this.notes;
    }
  }

  public static final class Key {
    private final String name;
    private final String label;

    private Key(String name, String label) {
      this.name = name;
      this.label = label;
    }

    public String getName() {
      return this.name;
    }

    public String getLabel() {
      return this.label;
    }
  }
}

/*
 * Holds the whole editable home: lists of walls, rooms, furniture, polylines, dimension lines,
 * labels and levels, plus the selection, cameras and settings. Public add and delete methods all
 * go through the private add and delete. add checks and records ids with NativeIdIntegrity, then
 * updates the list and fires a CollectionEvent to the listeners registered under that item class.
 * Deleting an item also drops it from the selection, and the selection change fires before the
 * collection event. Levels stay ordered by LEVEL_ORDER because a shared listener re-sorts them
 * whenever a level elevation or elevation index changes. Transient listener state is rebuilt by
 * init, both after construction and after deserialization.
 */
package com.ralranor.sweethome3d.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The home edited in Zavia: its walls, rooms, furniture, polylines, dimension lines, labels and
 * levels, with the selection, the cameras and free properties. Every change of its collections
 * is notified to their listeners.
 */
public class Home extends HomeObject {
  private static final long serialVersionUID = 1L;

  /**
   * The version of the homes written by this program.
   */
  public static final int CURRENT_VERSION = 7400;

  /**
   * The setters pass these names to firePropertyChange. addPropertyChangeListener(Property, ...)
   * registers under the same name() key.
   */
  public enum Property {NAME, MODIFIED, SELECTION, SELECTED_LEVEL, ALL_LEVELS_SELECTION,
      BASE_PLAN_LOCKED, BACKGROUND_IMAGE, WALL_HEIGHT}

  private String                     name;
  private float                      wallHeight;
  private List<Wall>                 walls;
  private List<Room>                 rooms;
  private List<HomePieceOfFurniture> furniture;
  private List<Polyline>             polylines;
  private List<DimensionLine>        dimensionLines;
  private List<Label>                labels;
  private List<Level>                levels;
  private Level                      selectedLevel;
  private boolean                    allLevelsSelection;
  /**
   * This list is only ever replaced through setSelectedItems, never changed in place, because the
   * old list is handed to listeners as the old value of the SELECTION event.
   */
  private List<Selectable>           selectedItems;
  private Compass                    compass;
  private Camera                     topCamera;
  private ObserverCamera             observerCamera;
  private HomeEnvironment            environment;
  private BackgroundImage            backgroundImage;
  private boolean                    basePlanLocked;
  /**
   * The constructor sets this to CURRENT_VERSION, and a deserialized home keeps the stored value.
   * setVersion fires no event.
   */
  private int                        version;
  private boolean                    repaired;
  /**
   * Being transient, a home read from a stream always starts as unmodified.
   */
  private transient boolean          modified;
  /**
   * Listeners are keyed by the exact Class given at registration. Furniture events always use
   * HomePieceOfFurniture.class, whatever the runtime subclass of the piece.
   */
  private transient Map<Class<?>, List<CollectionListener<?>>> collectionListeners;
  /**
   * One listener instance is shared by all levels, which lets deleteLevel detach it again.
   */
  private transient PropertyChangeListener levelElevationListener;
  /**
   * The manager is created lazily by getAssociativeDimensionManager. Since the field is transient,
   * it is recreated on first use after deserialization.
   */
  private transient AssociativeDimensionManager associativeDimensionManager;
  /**
   * Ids of the objects of this home, kept by {@link NativeIdIntegrity}; built on its first check.
   */
  transient Map<String, HomeObject> nativeIds;

  public Home() {
    // Walls without their own height default to 250 cm high.
    this(250);
  }

  /**
   * Creates an empty home whose walls without height are <code>wallHeight</code> cm high.
   */
  public Home(float wallHeight) {
    super(createId("home"));
    this.wallHeight = wallHeight;
    this.walls = new ArrayList<Wall>();
    this.rooms = new ArrayList<Room>();
    this.furniture = new ArrayList<HomePieceOfFurniture>();
    this.polylines = new ArrayList<Polyline>();
    this.dimensionLines = new ArrayList<DimensionLine>();
    this.labels = new ArrayList<Label>();
    this.levels = new ArrayList<Level>();
    this.selectedItems = new ArrayList<Selectable>();
    this.compass = new Compass(-100, 50, 100);
    // Angles are in radians; Math.PI * 63 / 180 is 63 degrees.
    this.topCamera = new Camera(50, 1050, 1010, (float)Math.PI, (float)Math.PI / 4, (float)Math.PI * 63 / 180);
    this.observerCamera = new ObserverCamera(50, 50, 170, 7 * (float)Math.PI / 4, (float)Math.PI / 16,
        (float)Math.PI * 63 / 180);
    this.environment = new HomeEnvironment();
    this.version = CURRENT_VERSION;
    // init must run after the lists exist, because it walks this.levels.
    init();
  }

  /**
   * init is shared by the constructor and readObject, since transient fields are null after
   * deserialization and must be rebuilt.
   */
  private void init() {
    this.collectionListeners = new IdentityHashMap<Class<?>, List<CollectionListener<?>>>();
    this.levelElevationListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent ev) {
          // Both values take part in LEVEL_ORDER, so a change to either one re-sorts the list. The
          // re-sort fires no collection event.
          if (Level.Property.ELEVATION.name().equals(ev.getPropertyName())
              || Level.Property.ELEVATION_INDEX.name().equals(ev.getPropertyName())) {
            sortLevels();
          }
        }
      };
    // This loop does nothing in the constructor, where levels is empty. After deserialization it
    // attaches the newly created listener to every level read from the stream.
    for (Level level : this.levels) {
      level.addPropertyChangeListener(this.levelElevationListener);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // The non-transient fields, including the level list, must be read before init uses them.
    in.defaultReadObject();
    init();
  }

  /**
   * Returns the path of the file of this home, or <code>null</code>.
   */
  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    // The comparison is null-safe. Example: two nulls fire nothing, while "a" replaced by null
    // fires.
    if (name != this.name && (name == null || !name.equals(this.name))) {
      String old = this.name;
      this.name = name;
      firePropertyChange(Property.NAME.name(), old, name);
    }
  }

  public boolean isModified() {
    return this.modified;
  }

  public void setModified(boolean modified) {
    if (modified != this.modified) {
      this.modified = modified;
      // The old value is !modified, since this line runs only when the flag really flips.
      firePropertyChange(Property.MODIFIED.name(), !modified, modified);
    }
  }

  /**
   * Returns the version of the program that wrote this home.
   */
  public int getVersion() {
    return this.version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  /**
   * Returns <code>true</code> if this home was rebuilt from a damaged file.
   */
  public boolean isRepaired() {
    return this.repaired;
  }

  public void setRepaired(boolean repaired) {
    this.repaired = repaired;
  }

  /**
   * Returns the height of the walls that have no height of their own.
   */
  public float getWallHeight() {
    return this.wallHeight;
  }

  public boolean isBasePlanLocked() {
    return this.basePlanLocked;
  }

  public void setBasePlanLocked(boolean basePlanLocked) {
    if (basePlanLocked != this.basePlanLocked) {
      this.basePlanLocked = basePlanLocked;
      firePropertyChange(Property.BASE_PLAN_LOCKED.name(), !basePlanLocked, basePlanLocked);
    }
  }

  public Compass getCompass() {
    return this.compass;
  }

  /**
   * Returns the camera seen from above.
   */
  public Camera getTopCamera() {
    return this.topCamera;
  }

  /**
   * Returns the camera used by the 3D view, the top camera.
   */
  public Camera getCamera() {
    return this.topCamera;
  }

  public ObserverCamera getObserverCamera() {
    return this.observerCamera;
  }

  public HomeEnvironment getEnvironment() {
    return this.environment;
  }

  public BackgroundImage getBackgroundImage() {
    return this.backgroundImage;
  }

  public void setBackgroundImage(BackgroundImage backgroundImage) {
    if (backgroundImage != this.backgroundImage) {
      BackgroundImage old = this.backgroundImage;
      this.backgroundImage = backgroundImage;
      firePropertyChange(Property.BACKGROUND_IMAGE.name(), old, backgroundImage);
    }
  }

  /**
   * Returns the value of a property as a number, or <code>null</code> when it is missing or not
   * a number.
   */
  public Number getNumericProperty(String name) {
    // getProperty is inherited from HomeObject.
    String value = getProperty(name);
    if (value != null) {
      try {
        // Double.valueOf trims surrounding whitespace and also accepts "NaN" and "Infinity".
        // Example: "12.5" gives 12.5, while "abc" falls through to null.
        return Double.valueOf(value);
      } catch (NumberFormatException ex) {
        // Not a number
      }
    }
    return null;
  }

  @Override
  public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    super.addPropertyChangeListener(propertyName, listener);
  }

  @Override
  public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    super.removePropertyChangeListener(propertyName, listener);
  }

  public void addPropertyChangeListener(Property property, PropertyChangeListener listener) {
    // These overloads register under property.name(), the same key the setters fire with.
    super.addPropertyChangeListener(property.name(), listener);
  }

  public void removePropertyChangeListener(Property property, PropertyChangeListener listener) {
    super.removePropertyChangeListener(property.name(), listener);
  }

  // Collections

  public List<Wall> getWalls() {
    // The returned lists are read-only views that reflect later additions and deletions. Iterate
    // over a copy if the home may change during the loop.
    return Collections.unmodifiableList(this.walls);
  }

  public List<Room> getRooms() {
    return Collections.unmodifiableList(this.rooms);
  }

  /**
   * Returns the furniture at the top of this home, groups included as single pieces.
   */
  public List<HomePieceOfFurniture> getFurniture() {
    return Collections.unmodifiableList(this.furniture);
  }

  public List<Polyline> getPolylines() {
    return Collections.unmodifiableList(this.polylines);
  }

  public List<DimensionLine> getDimensionLines() {
    return Collections.unmodifiableList(this.dimensionLines);
  }

  public List<Label> getLabels() {
    return Collections.unmodifiableList(this.labels);
  }

  /**
   * Returns the levels of this home, sorted by elevation and elevation index.
   */
  public List<Level> getLevels() {
    return Collections.unmodifiableList(this.levels);
  }

  public void addWall(Wall wall) {
    // The index is the size before insertion, so the item goes at the end.
    add(Wall.class, this.walls, wall, this.walls.size());
  }

  public void deleteWall(Wall wall) {
    delete(Wall.class, this.walls, wall);
  }

  public void addRoom(Room room) {
    add(Room.class, this.rooms, room, this.rooms.size());
  }

  public void addRoom(Room room, int index) {
    // index must be between 0 and the list size, or List.add throws IndexOutOfBoundsException
    // after the id check has already run.
    add(Room.class, this.rooms, room, index);
  }

  public void deleteRoom(Room room) {
    delete(Room.class, this.rooms, room);
  }

  public void addPieceOfFurniture(HomePieceOfFurniture piece) {
    add(HomePieceOfFurniture.class, this.furniture, piece, this.furniture.size());
  }

  public void addPieceOfFurniture(HomePieceOfFurniture piece, int index) {
    add(HomePieceOfFurniture.class, this.furniture, piece, index);
  }

  public void deletePieceOfFurniture(HomePieceOfFurniture piece) {
    delete(HomePieceOfFurniture.class, this.furniture, piece);
  }

  public void addPolyline(Polyline polyline) {
    add(Polyline.class, this.polylines, polyline, this.polylines.size());
  }

  public void deletePolyline(Polyline polyline) {
    delete(Polyline.class, this.polylines, polyline);
  }

  public void addDimensionLine(DimensionLine dimensionLine) {
    add(DimensionLine.class, this.dimensionLines, dimensionLine, this.dimensionLines.size());
  }

  public void deleteDimensionLine(DimensionLine dimensionLine) {
    delete(DimensionLine.class, this.dimensionLines, dimensionLine);
  }

  public void addLabel(Label label) {
    add(Label.class, this.labels, label, this.labels.size());
  }

  public void deleteLabel(Label label) {
    delete(Label.class, this.labels, label);
  }

  /**
   * Adds a level at its place in the levels sorted by elevation.
   */
  public void addLevel(Level level) {
    // This finds the first level that orders after the new one, so a level tying with others goes
    // after them. Example: with (elevation, index) levels (0,0), (250,0), (250,1), a new (250,1)
    // compares ≤ 0 with all three and lands at index 3.
    int index = 0;
    while (index < this.levels.size() && LEVEL_ORDER.compare(this.levels.get(index), level) <= 0) {
      index++;
    }
    add(Level.class, this.levels, level, index);
    // The listener is attached after insertion, so later elevation edits keep this level in order.
    level.addPropertyChangeListener(this.levelElevationListener);
  }

  /**
   * Deletes a level; its items are left to the caller. The selected level becomes the nearest one.
   */
  public void deleteLevel(Level level) {
    int index = this.levels.indexOf(level);
    // An unknown level is ignored and fires no event.
    if (index < 0) {
      return;
    }
    level.removePropertyChangeListener(this.levelElevationListener);
    if (this.selectedLevel == level) {
      // The next selected level is the one below, or the one at index 1 when the first level goes,
      // which becomes the new first after removal. It is null when no level is left. Example: with
      // [A, B, C], deleting selected A or C selects B.
      setSelectedLevel(this.levels.size() == 1 ? null : this.levels.get(index > 0 ? index - 1 : 1));
    }
    // Because the selection changed above, SELECTED_LEVEL fires before the level's DELETE
    // collection event.
    delete(Level.class, this.levels, level);
  }

  private static final Comparator<Level> LEVEL_ORDER = new Comparator<Level>() {
      public int compare(Level level1, Level level2) {
        // Float.compare orders -0.0 before 0.0 and NaN after every number.
        int elevation = Float.compare(level1.getElevation(), level2.getElevation());
        return elevation != 0 ? elevation : level1.getElevationIndex() - level2.getElevationIndex();
      }
    };

  private void sortLevels() {
    // Collections.sort is stable, so levels that tie keep their relative order.
    Collections.sort(this.levels, LEVEL_ORDER);
  }

  private <T extends HomeObject> void add(Class<T> type, List<T> list, T item, int index) {
    // Ids are checked before the list is touched. If this call throws, the list is unchanged and
    // no event fires.
    NativeIdIntegrity.checkInsertion(this, item);
    list.add(index, item);
    NativeIdIntegrity.inserted(this, item);
    fireCollectionChanged(type, item, index, CollectionEvent.Type.ADD);
  }

  private <T extends HomeObject> void delete(Class<T> type, List<T> list, T item) {
    // indexOf relies on equals. An item that is absent is silently ignored.
    int index = list.indexOf(item);
    if (index >= 0) {
      list.remove(index);
      // The kept ids are rebuilt at the next check, so the item may come back on undo
      this.nativeIds = null;
      // The selection is cleaned before the DELETE event, so listeners never see a deleted item
      // still selected. remove drops one occurrence only.
      if (item instanceof Selectable && this.selectedItems.contains(item)) {
        List<Selectable> selection = new ArrayList<Selectable>(this.selectedItems);
        selection.remove(item);
        setSelectedItems(selection);
      }
      fireCollectionChanged(type, item, index, CollectionEvent.Type.DELETE);
    }
  }

  @SuppressWarnings("unchecked")
  private <T> void fireCollectionChanged(Class<T> type, T item, int index, CollectionEvent.Type eventType) {
    List<CollectionListener<?>> listeners = this.collectionListeners.get(type);
    // The event object is built only when someone listens for this type.
    if (listeners != null && !listeners.isEmpty()) {
      CollectionEvent<T> event = new CollectionEvent<T>(this, item, index, eventType);
      // Iterating over an array copy lets a listener add or remove listeners during dispatch
      // without a ConcurrentModificationException.
      for (CollectionListener<?> listener : listeners.toArray(new CollectionListener<?> [listeners.size()])) {
        ((CollectionListener<T>)listener).collectionChanged(event);
      }
    }
  }

  private void addCollectionListener(Class<?> type, CollectionListener<?> listener) {
    List<CollectionListener<?>> listeners = this.collectionListeners.get(type);
    if (listeners == null) {
      listeners = new ArrayList<CollectionListener<?>>();
      this.collectionListeners.put(type, listeners);
    }
    // Duplicates are not filtered: a listener added twice receives each event twice, and one
    // remove call drops only one registration.
    listeners.add(listener);
  }

  private void removeCollectionListener(Class<?> type, CollectionListener<?> listener) {
    List<CollectionListener<?>> listeners = this.collectionListeners.get(type);
    if (listeners != null) {
      listeners.remove(listener);
    }
  }

  public void addWallsListener(CollectionListener<Wall> listener) {
    addCollectionListener(Wall.class, listener);
  }

  public void removeWallsListener(CollectionListener<Wall> listener) {
    removeCollectionListener(Wall.class, listener);
  }

  public void addRoomsListener(CollectionListener<Room> listener) {
    addCollectionListener(Room.class, listener);
  }

  public void removeRoomsListener(CollectionListener<Room> listener) {
    removeCollectionListener(Room.class, listener);
  }

  public void addFurnitureListener(CollectionListener<HomePieceOfFurniture> listener) {
    addCollectionListener(HomePieceOfFurniture.class, listener);
  }

  public void removeFurnitureListener(CollectionListener<HomePieceOfFurniture> listener) {
    removeCollectionListener(HomePieceOfFurniture.class, listener);
  }

  public void addPolylinesListener(CollectionListener<Polyline> listener) {
    addCollectionListener(Polyline.class, listener);
  }

  public void removePolylinesListener(CollectionListener<Polyline> listener) {
    removeCollectionListener(Polyline.class, listener);
  }

  public void addDimensionLinesListener(CollectionListener<DimensionLine> listener) {
    addCollectionListener(DimensionLine.class, listener);
  }

  public void removeDimensionLinesListener(CollectionListener<DimensionLine> listener) {
    removeCollectionListener(DimensionLine.class, listener);
  }

  public void addLabelsListener(CollectionListener<Label> listener) {
    addCollectionListener(Label.class, listener);
  }

  public void removeLabelsListener(CollectionListener<Label> listener) {
    removeCollectionListener(Label.class, listener);
  }

  public void addLevelsListener(CollectionListener<Level> listener) {
    addCollectionListener(Level.class, listener);
  }

  public void removeLevelsListener(CollectionListener<Level> listener) {
    removeCollectionListener(Level.class, listener);
  }

  // Selection and levels

  public List<Selectable> getSelectedItems() {
    return Collections.unmodifiableList(this.selectedItems);
  }

  public void setSelectedItems(List<? extends Selectable> selectedItems) {
    List<Selectable> old = this.selectedItems;
    // The argument is copied, so later changes by the caller don't reach the selection.
    this.selectedItems = new ArrayList<Selectable>(selectedItems);
    // List.equals compares elements in order, so the same items in another order still fire
    // SELECTION.
    if (!old.equals(this.selectedItems)) {
      firePropertyChange(Property.SELECTION.name(), Collections.unmodifiableList(old), getSelectedItems());
    }
  }

  public Level getSelectedLevel() {
    return this.selectedLevel;
  }

  public void setSelectedLevel(Level selectedLevel) {
    // The level is compared by identity.
    if (selectedLevel != this.selectedLevel) {
      Level old = this.selectedLevel;
      this.selectedLevel = selectedLevel;
      firePropertyChange(Property.SELECTED_LEVEL.name(), old, selectedLevel);
    }
  }

  /**
   * Returns <code>true</code> if the selection may hold items of all levels.
   */
  public boolean isAllLevelsSelection() {
    return this.allLevelsSelection;
  }

  public void setAllLevelsSelection(boolean allLevelsSelection) {
    if (allLevelsSelection != this.allLevelsSelection) {
      this.allLevelsSelection = allLevelsSelection;
      firePropertyChange(Property.ALL_LEVELS_SELECTION.name(), !allLevelsSelection, allLevelsSelection);
    }
  }

  /**
   * Returns the selectable and viewable items of this home: furniture, walls, rooms,
   * polylines, dimension lines, labels, the compass and the visitor.
   */
  public List<Selectable> getSelectableViewableItems() {
    List<Selectable> items = new ArrayList<Selectable>();
    // Walls, rooms, dimension lines, polylines and labels are added whatever their level. Only
    // furniture and the compass are filtered by isVisible, and groups count as single pieces.
    items.addAll(this.walls);
    items.addAll(this.rooms);
    items.addAll(this.dimensionLines);
    items.addAll(this.polylines);
    items.addAll(this.labels);
    for (HomePieceOfFurniture piece : this.furniture) {
      if (piece.isVisible()) {
        items.add(piece);
      }
    }
    if (this.compass.isVisible()) {
      items.add(this.compass);
    }
    return items;
  }

  /**
   * Returns every object of this home: levels, items, pieces nested in groups, cameras, compass
   * and environment.
   */
  public List<HomeObject> getHomeObjects() {
    List<HomeObject> objects = new ArrayList<HomeObject>();
    objects.addAll(this.levels);
    objects.addAll(this.walls);
    objects.addAll(this.rooms);
    for (HomePieceOfFurniture piece : this.furniture) {
      objects.add(piece);
      // A group is listed first, followed by the pieces its getAllFurniture returns.
      if (piece instanceof HomeFurnitureGroup) {
        objects.addAll(((HomeFurnitureGroup)piece).getAllFurniture());
      }
    }
    objects.addAll(this.polylines);
    objects.addAll(this.dimensionLines);
    objects.addAll(this.labels);
    // The cameras, compass and environment always come last, after all levels and items.
    objects.add(this.compass);
    objects.add(this.topCamera);
    objects.add(this.observerCamera);
    objects.add(this.environment);
    return objects;
  }

  /**
   * Returns the manager keeping the associative dimension lines of this home on what they measure.
   */
  public AssociativeDimensionManager getAssociativeDimensionManager() {
    if (this.associativeDimensionManager == null) {
      // The manager is created on first request and reused afterwards.
      this.associativeDimensionManager = new AssociativeDimensionManager(this);
    }
    return this.associativeDimensionManager;
  }

  /**
   * Returns the walls among the given items.
   */
  public static List<Wall> getWallsSubList(List<? extends Selectable> items) {
    return getSubList(items, Wall.class);
  }

  public static List<Room> getRoomsSubList(List<? extends Selectable> items) {
    return getSubList(items, Room.class);
  }

  public static List<HomePieceOfFurniture> getFurnitureSubList(List<? extends Selectable> items) {
    return getSubList(items, HomePieceOfFurniture.class);
  }

  public static <T> List<T> getSubList(List<? extends Selectable> items, Class<T> type) {
    List<T> subList = new ArrayList<T>();
    for (Selectable item : items) {
      // isInstance is false for null items and true for subclasses, and order is kept. Example:
      // [wall, room, wall] with Wall.class gives both walls in their original order.
      if (type.isInstance(item)) {
        subList.add(type.cast(item));
      }
    }
    return subList;
  }

  /**
   * Returns copies of the given items with new ids, in the same order; walls are joined among
   * the copies as the originals are, and joins to walls left out are dropped. Items sharing an id
   * are refused, since their copies couldn't be told apart.
   */
  public static List<Selectable> duplicate(List<? extends Selectable> items) {
    // The source list is validated before any copy is made.
    NativeIdIntegrity.validateCopySource(items);
    List<Selectable> copies = new ArrayList<Selectable>(items.size());
    // This map is keyed by identity, so distinct walls that are equal under equals don't overwrite
    // each other.
    Map<Wall, Wall> wallCopies = new IdentityHashMap<Wall, Wall>();
    for (Selectable item : items) {
      // HomeObject items are copied with duplicate, and any other selectable with clone.
      Selectable copy = item instanceof HomeObject
          ? (Selectable)((HomeObject)item).duplicate()
          : item.clone();
      if (item instanceof Wall) {
        wallCopies.put((Wall)item, (Wall)copy);
      }
      copies.add(copy);
    }
    // Joins are rewired only after every copy exists, since a wall may be joined to a wall later
    // in the list. wallCopies.get returns null for a join to a wall outside the items, or for no
    // join. Example: if A ends on B and starts on C, and C is left out, A's copy ends on B's copy
    // and has no wall at its start.
    for (Map.Entry<Wall, Wall> entry : wallCopies.entrySet()) {
      entry.getValue().setWallAtStart(wallCopies.get(entry.getKey().getWallAtStart()));
      entry.getValue().setWallAtEnd(wallCopies.get(entry.getKey().getWallAtEnd()));
    }
    return copies;
  }
}

package com.ralranor.sweethome3d.viewcontroller;

import java.awt.geom.Line2D;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;
import javax.swing.undo.UndoableEditSupport;

import com.ralranor.sweethome3d.model.ApartmentMeasurements;
import com.ralranor.sweethome3d.model.Camera;
import com.ralranor.sweethome3d.model.CatalogDoorOrWindow;
import com.ralranor.sweethome3d.model.Compass;
import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.DimensionLineReference;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomeFurnitureGroup;
import com.ralranor.sweethome3d.model.HomeObject;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Label;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.MeasurementTotalPlacement;
import com.ralranor.sweethome3d.model.MovementLock;
import com.ralranor.sweethome3d.model.ObserverCamera;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.RoomBoundaryAnalysis;
import com.ralranor.sweethome3d.model.RoomMeasurementAnchors;
import com.ralranor.sweethome3d.model.RoomMeasurementDivisions;
import com.ralranor.sweethome3d.model.RoomMeasurementLabel;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.TextStyle;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.model.WallFaceAdjustment;
import com.ralranor.sweethome3d.model.WallFaceSpan;
import com.ralranor.sweethome3d.model.WallSurfaceRegion;

/**
 * The controller of the plan: the mode in use, the selection, and the edits of plan items. The
 * plan view hands it the gestures of the user in plan centimeters; each mode handles them in its
 * own {@link PlanState}.
 */
public class PlanController implements Controller {
  /**
   * The tools of the plan.
   */
  public enum Mode {SELECTION, PANNING, WALL_CREATION, ROOM_CREATION, ROOM_WITH_WALLS_CREATION,
      POLYLINE_CREATION, DIMENSION_LINE_CREATION, LABEL_CREATION, DOOR_PLACEMENT, WINDOW_PLACEMENT,
      WALL_REMOVAL, ROOM_RESIZE, ROOM_MEASUREMENT, APARTMENT_MEASUREMENT}

  /**
   * The values the user may type while drawing.
   */
  public enum EditableProperty {LENGTH, ANGLE}

  /**
   * The properties of this controller that its listeners follow.
   */
  public enum Property {MODE, EDITED_GROUP}

  /**
   * Distance in pixels within which an item is under the pointer.
   */
  static final int PIXEL_MARGIN = 4;

  /**
   * Half width and half height in pixels of the visitor marker drawn by the plan view around its
   * point (the half sizes of the swing VisitorMarker), within which it is under the pointer.
   */
  static final float VISITOR_HALF_WIDTH = 10;
  static final float VISITOR_HALF_HEIGHT = 18;

  private final Home                  home;
  private final UserPreferences       preferences;
  private final UndoableEditSupport   undoSupport;
  private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
  private final Map<Mode, PlanState>  modeStates = new LinkedHashMap<Mode, PlanState>();
  private PlanView                    view;
  private PlanState                   state;
  private String []                   editedGroup;
  private RoomMeasurementTracker      roomMeasurementTracker;
  private final Map<RoomMeasurementTracker.Entry, float []> measurementLabelLocations =
      new WeakHashMap<RoomMeasurementTracker.Entry, float []>();

  public PlanController(Home home, UserPreferences preferences, UndoableEditSupport undoSupport) {
    this.home = home;
    this.preferences = preferences;
    this.undoSupport = undoSupport;
    this.modeStates.put(Mode.SELECTION, new SelectionState(this));
    this.modeStates.put(Mode.PANNING, new PanningState(this));
    this.modeStates.put(Mode.WALL_CREATION, new WallCreationState(this));
    this.modeStates.put(Mode.DIMENSION_LINE_CREATION, new DimensionLineCreationState(this));
    this.modeStates.put(Mode.DOOR_PLACEMENT, new OpeningPlacementState(this, Mode.DOOR_PLACEMENT));
    this.modeStates.put(Mode.WINDOW_PLACEMENT, new OpeningPlacementState(this, Mode.WINDOW_PLACEMENT));
    this.modeStates.put(Mode.POLYLINE_CREATION, new PolylineCreationState(this));
    this.modeStates.put(Mode.LABEL_CREATION, new LabelCreationState(this));
    this.modeStates.put(Mode.ROOM_CREATION, new RoomCreationState(this));
    this.modeStates.put(Mode.ROOM_WITH_WALLS_CREATION, new RoomWithWallsCreationState(this));
    this.modeStates.put(Mode.ROOM_RESIZE, new RoomResizeState(this));
    this.modeStates.put(Mode.WALL_REMOVAL, new WallRemovalState(this));
    this.modeStates.put(Mode.ROOM_MEASUREMENT, new RoomMeasurementState(this));
    this.modeStates.put(Mode.APARTMENT_MEASUREMENT, new ApartmentMeasurementState(this));
    this.state = this.modeStates.get(Mode.SELECTION);
    if (home.getSelectedLevel() == null && !home.getLevels().isEmpty()) {
      home.setSelectedLevel(home.getLevels().get(0));
    }
  }

  public Home getHome() {
    return this.home;
  }

  public UserPreferences getUserPreferences() {
    return this.preferences;
  }

  UndoableEditSupport getUndoableEditSupport() {
    return this.undoSupport;
  }

  public PlanView getView() {
    return this.view;
  }

  /**
   * Sets the view of the plan, done by the view itself when it's created.
   */
  public void setView(PlanView view) {
    this.view = view;
  }

  public void addPropertyChangeListener(Property property, PropertyChangeListener listener) {
    this.propertyChangeSupport.addPropertyChangeListener(property.name(), listener);
  }

  public void removePropertyChangeListener(Property property, PropertyChangeListener listener) {
    this.propertyChangeSupport.removePropertyChangeListener(property.name(), listener);
  }

  // Modes and states

  /**
   * Registers the state that handles a mode.
   */
  void setModeState(Mode mode, PlanState state) {
    this.modeStates.put(mode, state);
  }

  public Mode getMode() {
    return this.state.getMode();
  }

  /**
   * Returns <code>true</code> if the mode is available in this controller.
   */
  public boolean isModeSupported(Mode mode) {
    return this.modeStates.containsKey(mode);
  }

  /**
   * Switches to the given mode, ending what the current mode was doing.
   */
  public void setMode(Mode mode) {
    Mode oldMode = getMode();
    if (mode != oldMode && this.modeStates.containsKey(mode)) {
      this.state.escape();
      setState(this.modeStates.get(mode));
      this.propertyChangeSupport.firePropertyChange(Property.MODE.name(), oldMode, mode);
    }
  }

  /**
   * Changes the current state, within a mode or to another one.
   */
  void setState(PlanState state) {
    this.state.exit();
    this.state = state;
    state.enter();
  }

  PlanState getState() {
    return this.state;
  }

  /**
   * Returns the state of the selection mode, where other states go back when they are done.
   */
  PlanState getSelectionState() {
    return this.modeStates.get(Mode.SELECTION);
  }

  /**
   * Returns <code>true</code> while items are being modified by a gesture.
   */
  public boolean isModificationState() {
    return this.state.isModificationState();
  }

  /**
   * Returns <code>true</code> while a door or a window is being placed.
   */
  public boolean isOpeningPlacement() {
    return getMode() == Mode.DOOR_PLACEMENT || getMode() == Mode.WINDOW_PLACEMENT;
  }

  public void moveMouse(float x, float y) {
    this.state.moveMouse(x, y);
  }

  public void pressMouse(float x, float y, int clickCount, boolean shiftDown, boolean duplicationActivated) {
    this.state.pressMouse(x, y, clickCount, shiftDown, duplicationActivated);
  }

  public void releaseMouse(float x, float y) {
    this.state.releaseMouse(x, y);
  }

  public void escape() {
    this.state.escape();
  }

  public void toggleMagnetism(boolean magnetismToggled) {
    this.state.toggleMagnetism(magnetismToggled);
  }

  public void setAlignmentActivated(boolean alignmentActivated) {
    this.state.setAlignmentActivated(alignmentActivated);
  }

  public void setDuplicationActivated(boolean duplicationActivated) {
    this.state.setDuplicationActivated(duplicationActivated);
  }

  public void setEditionActivated(boolean editionActivated) {
    this.state.setEditionActivated(editionActivated);
  }

  public void updateEditableProperty(EditableProperty editableProperty, Object value) {
    this.state.updateEditableProperty(editableProperty, value);
  }

  public void cycleOrientation() {
    this.state.cycleOrientation();
  }

  /**
   * Places the given door or window of the catalog in walls, in the door placement mode, or in
   * the window placement mode if it stands above the floor.
   */
  public void placeOpening(CatalogDoorOrWindow piece) {
    Mode mode = OpeningPlacementState.getMode(piece);
    OpeningPlacementState placementState = (OpeningPlacementState)this.modeStates.get(mode);
    placementState.setNextPiece(piece);
    if (getMode() == mode) {
      setState(placementState);
    } else {
      setMode(mode);
    }
  }

  /**
   * Keeps what the current tool drew, as the measurement save command does.
   */
  public void finish() {
    this.state.finish();
  }

  /**
   * Switches between the axis and the faces of walls as reference of the current tool; returns
   * <code>false</code> if the tool has no wall reference.
   */
  public boolean toggleWallReference() {
    return this.state.toggleWallReference();
  }

  /**
   * Returns <code>true</code> if magnetism applies, the preference being inverted while the
   * magnetism key is held.
   */
  boolean isMagnetismEnabled(boolean magnetismToggled) {
    return this.preferences.isMagnetismEnabled() != magnetismToggled;
  }

  /**
   * Returns the margin in cm matching the pixel margin at the scale of the view.
   */
  float getMargin() {
    return PIXEL_MARGIN / getScale();
  }

  /**
   * Returns the scale of the view in pixels per cm, 0.5 without a view.
   */
  float getScale() {
    return this.view != null ? this.view.getScale() : 0.5f;
  }

  // Selection

  /**
   * Returns the items of the selected level that may be selected, inside the group being edited.
   */
  public List<Selectable> getSelectableItems() {
    List<Selectable> items = new ArrayList<Selectable>();
    Level level = this.home.getSelectedLevel();
    if (level != null && !level.isViewable()) {
      return items;
    }
    for (Selectable item : this.home.getSelectableViewableItems()) {
      if ((!(item instanceof com.ralranor.sweethome3d.model.Elevatable)
            || ((com.ralranor.sweethome3d.model.Elevatable)item).isAtLevel(level))
          && ObjectGroups.isInContext(item, this.editedGroup)) {
        items.add(item);
      }
    }
    return items;
  }

  /**
   * Returns the items under the point (x, y), the topmost first.
   */
  public List<Selectable> getSelectableItemsAt(float x, float y) {
    float margin = getMargin();
    List<Selectable> items = new ArrayList<Selectable>();
    RoomMeasurementTracker tracker = getRoomMeasurementTracker();
    if (tracker.isVisible()) {
      for (RoomMeasurementTracker.Entry entry : tracker.entries(this.home.getSelectedLevel())) {
        if (entry.label != null && !entry.isHidden() && isMeasurementLabelAt(entry, x, y, margin)) {
          items.add(entry.label);
        }
      }
    }
    // The visitor marker is drawn above the other items, at the same size in pixels whatever the scale
    ObserverCamera camera = this.home.getObserverCamera();
    Level level = this.home.getSelectedLevel();
    if ((level == null || level.isViewable())
        && (camera.getLevel() == null || camera.isAtLevel(level))
        && ObjectGroups.isInContext(camera, this.editedGroup)
        && Math.abs(camera.getX() - x) <= VISITOR_HALF_WIDTH / getScale()
        && Math.abs(camera.getY() - y) <= VISITOR_HALF_HEIGHT / getScale()) {
      items.add(camera);
    }
    List<Selectable> selectable = getSelectableItems();
    Class<?> [] layers = {Label.class, DimensionLine.class, Polyline.class, HomePieceOfFurniture.class,
                          Wall.class, Room.class, Compass.class};
    for (Class<?> layer : layers) {
      for (int i = selectable.size() - 1; i >= 0; i--) {
        Selectable item = selectable.get(i);
        if (layer.isInstance(item) && item.containsPoint(x, y, margin)) {
          items.add(item);
        }
      }
    }
    return items;
  }

  /**
   * Returns the topmost item under the point (x, y), or <code>null</code>.
   */
  public Selectable getSelectableItemAt(float x, float y) {
    List<Selectable> items = getSelectableItemsAt(x, y);
    return items.isEmpty() ? null : items.get(0);
  }

  /**
   * Selects the given item and the items of its group.
   */
  public void selectItem(Selectable item) {
    selectItems(Collections.singletonList(item));
  }

  /**
   * Selects the given items, extended to the items of their groups.
   */
  public void selectItems(List<? extends Selectable> items) {
    this.home.setSelectedItems(ObjectGroups.expand(items, getSelectableItems(), this.editedGroup));
  }

  public void selectAll() {
    this.home.setSelectedItems(getSelectableItems());
  }

  /**
   * Selects the given level.
   */
  public void setSelectedLevel(Level level) {
    escape();
    this.home.setSelectedItems(Collections.<Selectable>emptyList());
    this.home.setAllLevelsSelection(false);
    this.home.setSelectedLevel(level);
  }

  /**
   * Adds a level above the highest one, and selects it.
   */
  public void addLevel() {
    List<Level> levels = this.home.getLevels();
    final List<Level> newLevels = new ArrayList<Level>();
    if (levels.isEmpty()) {
      // The items of the home go to the first level
      Level level0 = new Level(this.preferences.getLocalizedString(PlanController.class, "levelName", 0),
          0, 12, this.home.getWallHeight());
      newLevels.add(level0);
    }
    Level top = levels.isEmpty() ? newLevels.get(0) : levels.get(levels.size() - 1);
    final Level level = new Level(this.preferences.getLocalizedString(PlanController.class, "levelName",
        levels.size() + newLevels.size()), top.getElevation() + top.getHeight(), top.getFloorThickness(),
        top.getHeight());
    newLevels.add(level);
    final Level oldSelectedLevel = this.home.getSelectedLevel();
    final List<Selectable> levelLessItems = new ArrayList<Selectable>();
    for (Selectable item : this.home.getSelectableViewableItems()) {
      if (item instanceof com.ralranor.sweethome3d.model.Elevatable
          && ((com.ralranor.sweethome3d.model.Elevatable)item).getLevel() == null) {
        levelLessItems.add(item);
      }
    }
    doAddLevels(newLevels, levelLessItems, level);
    this.undoSupport.postEdit(new LocalizedUndoableEdit(this.preferences, PlanController.class, "undoAddLevelName") {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          home.setSelectedLevel(oldSelectedLevel);
          for (Selectable item : levelLessItems) {
            setLevel(item, null);
          }
          for (Level newLevel : newLevels) {
            home.deleteLevel(newLevel);
          }
          home.setSelectedLevel(oldSelectedLevel);
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          doAddLevels(newLevels, levelLessItems, level);
        }
      });
  }

  private void doAddLevels(List<Level> newLevels, List<Selectable> levelLessItems, Level selectedLevel) {
    for (Level newLevel : newLevels) {
      this.home.addLevel(newLevel);
    }
    for (Selectable item : levelLessItems) {
      setLevel(item, newLevels.get(0));
    }
    setSelectedLevel(selectedLevel);
  }

  /**
   * Sets the level of an item that has one.
   */
  static void setLevel(Selectable item, Level level) {
    if (item instanceof Wall) {
      ((Wall)item).setLevel(level);
    } else if (item instanceof Room) {
      ((Room)item).setLevel(level);
    } else if (item instanceof HomePieceOfFurniture) {
      ((HomePieceOfFurniture)item).setLevel(level);
    } else if (item instanceof Polyline) {
      ((Polyline)item).setLevel(level);
    } else if (item instanceof DimensionLine) {
      ((DimensionLine)item).setLevel(level);
    } else if (item instanceof Label) {
      ((Label)item).setLevel(level);
    }
  }

  // Adding, deleting and moving items

  /**
   * Adds the given items to the selected level of the home, selects them, and posts an undoable
   * edit named by the given key of this controller.
   */
  void addItems(List<? extends Selectable> items, String presentationNameKey) {
    final List<Selectable> added = new ArrayList<Selectable>(items);
    final Level level = this.home.getSelectedLevel();
    final List<Selectable> oldSelection = new ArrayList<Selectable>(this.home.getSelectedItems());
    for (Selectable item : added) {
      setLevel(item, level);
    }
    doAddItems(added);
    this.undoSupport.postEdit(new LocalizedUndoableEdit(this.preferences, PlanController.class, presentationNameKey) {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          doDeleteItems(added);
          home.setSelectedItems(oldSelection);
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          doAddItems(added);
        }
      });
  }

  private void doAddItems(List<Selectable> items) {
    this.home.getAssociativeDimensionManager().beginUpdate();
    try {
      // Walls first, so walls joined to each other are in the home before the others
      for (Wall wall : Home.getWallsSubList(items)) {
        this.home.addWall(wall);
      }
      for (Selectable item : items) {
        if (item instanceof Room) {
          this.home.addRoom((Room)item);
        } else if (item instanceof HomePieceOfFurniture) {
          this.home.addPieceOfFurniture((HomePieceOfFurniture)item);
        } else if (item instanceof Polyline) {
          this.home.addPolyline((Polyline)item);
        } else if (item instanceof DimensionLine) {
          this.home.addDimensionLine((DimensionLine)item);
        } else if (item instanceof Label) {
          this.home.addLabel((Label)item);
        }
      }
    } finally {
      this.home.getAssociativeDimensionManager().endUpdate();
    }
    this.home.setSelectedItems(items);
  }

  /**
   * Deletes the given items as one undoable edit named by the given key. Deleting a vão restores
   * the walls it removed, and deleting a measurement label removes its measurement.
   */
  void deleteItems(List<? extends Selectable> items, String presentationNameKey) {
    List<Selectable> deleted = new ArrayList<Selectable>();
    List<RoomMeasurementLabel> measurementLabels = new ArrayList<RoomMeasurementLabel>();
    for (Selectable item : items) {
      if (item instanceof RoomMeasurementLabel) {
        measurementLabels.add((RoomMeasurementLabel)item);
      } else if (!(item instanceof Compass) && !(item instanceof Camera) && isInHome(item)) {
        deleted.add(item);
      }
    }
    if (deleted.isEmpty() && measurementLabels.isEmpty()) {
      return;
    }
    final List<Selectable> oldSelection = new ArrayList<Selectable>(this.home.getSelectedItems());
    final ItemsDeletion deletion = new ItemsDeletion(this.home, deleted);
    final List<Polyline> vaos = Vaos.getVaos(deleted);
    final Map<String, String []> oldStores = saveMeasurementStores();
    this.home.getAssociativeDimensionManager().beginUpdate();
    final VaoRestoration restoration;
    try {
      deletion.apply();
      restoration = vaos.isEmpty() ? null : new VaoRestoration(this.home, vaos);
      for (RoomMeasurementLabel label : measurementLabels) {
        removeMeasurement(label.getId());
      }
    } finally {
      this.home.getAssociativeDimensionManager().endUpdate();
    }
    final Map<String, String []> newStores = saveMeasurementStores();
    this.home.setSelectedItems(Collections.<Selectable>emptyList());
    this.undoSupport.postEdit(new LocalizedUndoableEdit(this.preferences, PlanController.class, presentationNameKey) {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          home.getAssociativeDimensionManager().beginUpdate();
          try {
            if (restoration != null) {
              restoration.undo();
            }
            deletion.undo();
            restoreMeasurementStores(oldStores);
          } finally {
            home.getAssociativeDimensionManager().endUpdate();
          }
          home.setSelectedItems(oldSelection);
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          home.getAssociativeDimensionManager().beginUpdate();
          try {
            deletion.apply();
            if (restoration != null) {
              restoration.redo();
            }
            restoreMeasurementStores(newStores);
          } finally {
            home.getAssociativeDimensionManager().endUpdate();
          }
          home.setSelectedItems(Collections.<Selectable>emptyList());
        }
      });
  }

  private void doDeleteItems(List<Selectable> items) {
    new ItemsDeletion(this.home, items).apply();
  }

  private boolean isInHome(Selectable item) {
    return ItemsDeletion.indexOf(this.home, item) >= 0;
  }

  /**
   * Moves the given items by (dx, dy) as an undoable edit, unless one of them may not move.
   */
  public void moveItems(List<? extends Selectable> items, float dx, float dy) {
    items = getItemsWithRoomContents(items);
    if (items.isEmpty() || (dx == 0 && dy == 0) || isAnyMovementBlocked(items)) {
      return;
    }
    final ItemsMove move = new ItemsMove(this.home, items);
    move.moveBy(dx, dy);
    move.end();
    this.undoSupport.postEdit(move.createEdit(this.preferences, "undoMoveSelectionName"));
  }

  /**
   * Returns the items followed by the furniture, doors and windows belonging to the rooms with walls
   * among them, each item once.
   */
  List<Selectable> getItemsWithRoomContents(List<? extends Selectable> items) {
    List<Selectable> result = new ArrayList<Selectable>(items);
    for (Selectable item : items) {
      if (item instanceof Room && RoomContents.isRoomWithWalls((Room)item)) {
        for (HomePieceOfFurniture piece : RoomContents.getContents(this.home, (Room)item)) {
          if (!result.contains(piece)) {
            result.add(piece);
          }
        }
      }
    }
    return result;
  }

  /**
   * Returns <code>true</code> if one of the items may not be moved.
   */
  boolean isAnyMovementBlocked(List<? extends Selectable> items) {
    return this.home.isBasePlanLocked() && !Home.getWallsSubList(items).isEmpty()
        || MovementLock.isAnyMovementBlocked(this.home, items);
  }

  // Groups

  /**
   * Returns the path of the group being edited, or <code>null</code>.
   */
  public String [] getEditedGroup() {
    return this.editedGroup != null ? this.editedGroup.clone() : null;
  }

  public boolean isGroupEdition() {
    return this.editedGroup != null;
  }

  public boolean isGroupingApplicable() {
    return ObjectGroups.getUnits(groupableSelection(), this.editedGroup).size() >= 2;
  }

  public boolean isUngroupingApplicable() {
    return ObjectGroups.getSingleGroup(groupableSelection(), this.editedGroup) != null;
  }

  private List<Selectable> groupableSelection() {
    List<Selectable> items = new ArrayList<Selectable>();
    for (Selectable item : this.home.getSelectedItems()) {
      if (ObjectGroups.isGroupable(item)) {
        items.add(item);
      }
    }
    return items;
  }

  /**
   * Groups the units of the selection in a new group of the edited group.
   */
  public void groupSelectedItems() {
    if (!isGroupingApplicable()) {
      return;
    }
    List<Selectable> members = ObjectGroups.expand(groupableSelection(), getSelectableItems(), this.editedGroup);
    int depth = this.editedGroup != null ? this.editedGroup.length : 0;
    String id = ObjectGroups.newId();
    Map<Selectable, String []> paths = new IdentityHashMap<Selectable, String []>();
    for (Selectable member : members) {
      String [] path = ObjectGroups.getPath(member);
      String [] grouped = new String [path.length + 1];
      System.arraycopy(path, 0, grouped, 0, depth);
      grouped [depth] = id;
      System.arraycopy(path, depth, grouped, depth + 1, path.length - depth);
      paths.put(member, grouped);
    }
    setGroupPaths(paths, "undoGroupName");
  }

  /**
   * Removes the group of the selection, its members staying in the edited group.
   */
  public void ungroupSelectedItems() {
    String [] group = ObjectGroups.getSingleGroup(groupableSelection(), this.editedGroup);
    if (group == null) {
      return;
    }
    Map<Selectable, String []> paths = new IdentityHashMap<Selectable, String []>();
    for (Selectable member : ObjectGroups.getMembers(getSelectableItems(), group)) {
      String [] path = ObjectGroups.getPath(member);
      String [] ungrouped = new String [path.length - 1];
      System.arraycopy(path, 0, ungrouped, 0, group.length - 1);
      System.arraycopy(path, group.length, ungrouped, group.length - 1, path.length - group.length);
      paths.put(member, ungrouped);
    }
    setGroupPaths(paths, "undoUngroupName");
  }

  private void setGroupPaths(final Map<Selectable, String []> paths, String presentationNameKey) {
    final Map<Selectable, String> oldPaths = new IdentityHashMap<Selectable, String>();
    for (Selectable item : paths.keySet()) {
      oldPaths.put(item, ((HomeObject)item).getProperty(ObjectGroups.PROPERTY));
    }
    for (Map.Entry<Selectable, String []> entry : paths.entrySet()) {
      ObjectGroups.setPath(entry.getKey(), entry.getValue());
    }
    final Map<Selectable, String> newPaths = new IdentityHashMap<Selectable, String>();
    for (Selectable item : paths.keySet()) {
      newPaths.put(item, ((HomeObject)item).getProperty(ObjectGroups.PROPERTY));
    }
    selectItems(new ArrayList<Selectable>(paths.keySet()));
    this.undoSupport.postEdit(new LocalizedUndoableEdit(this.preferences, PlanController.class, presentationNameKey) {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          setProperties(oldPaths, ObjectGroups.PROPERTY);
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          setProperties(newPaths, ObjectGroups.PROPERTY);
        }
      });
  }

  private static void setProperties(Map<? extends Object, String> values, String propertyName) {
    for (Map.Entry<? extends Object, String> entry : values.entrySet()) {
      ((HomeObject)entry.getKey()).setProperty(propertyName, entry.getValue());
    }
  }

  /**
   * Edits the group of the selection: its members become the selectable items.
   */
  public void editSelectedGroup() {
    String [] group = ObjectGroups.getSingleGroup(groupableSelection(), this.editedGroup);
    if (group != null) {
      setEditedGroup(group);
      this.home.setSelectedItems(Collections.<Selectable>emptyList());
    }
  }

  /**
   * Leaves the group being edited for its parent group.
   */
  public void exitGroupEdition() {
    if (this.editedGroup != null) {
      String [] exited = this.editedGroup;
      setEditedGroup(exited.length > 1 ? Arrays.copyOf(exited, exited.length - 1) : null);
      selectItems(ObjectGroups.getMembers(getSelectableItems(), exited));
    }
  }

  private void setEditedGroup(String [] editedGroup) {
    String [] old = this.editedGroup;
    this.editedGroup = editedGroup;
    this.propertyChangeSupport.firePropertyChange(Property.EDITED_GROUP.name(), old, editedGroup);
  }

  // Walls

  /**
   * Returns <code>true</code> if the two selected walls may be joined at their nearest ends.
   */
  public boolean isSelectedWallsJoinEffective() {
    Wall [] walls = getSelectedWallPair();
    return walls != null && getWallsJoint(walls [0], walls [1]) != null;
  }

  private Wall [] getSelectedWallPair() {
    List<Selectable> selection = this.home.getSelectedItems();
    if (selection.size() == 2 && selection.get(0) instanceof Wall && selection.get(1) instanceof Wall
        && !this.home.isBasePlanLocked()) {
      return new Wall [] {(Wall)selection.get(0), (Wall)selection.get(1)};
    }
    return null;
  }

  /**
   * Returns {intersection x, y, end of wall 1 at start (0/1), end of wall 2 at start (0/1)} to
   * join two straight walls at the crossing of their axes, or <code>null</code>.
   */
  private static float [] getWallsJoint(Wall wall1, Wall wall2) {
    if (isRound(wall1) || isRound(wall2) || wall1.getLevel() != wall2.getLevel()) {
      return null;
    }
    double dx1 = wall1.getXEnd() - wall1.getXStart();
    double dy1 = wall1.getYEnd() - wall1.getYStart();
    double dx2 = wall2.getXEnd() - wall2.getXStart();
    double dy2 = wall2.getYEnd() - wall2.getYStart();
    double cross = dx1 * dy2 - dy1 * dx2;
    if (Math.abs(cross) < 1E-6 * Math.hypot(dx1, dy1) * Math.hypot(dx2, dy2)) {
      return null;
    }
    double t = ((wall2.getXStart() - wall1.getXStart()) * dy2 - (wall2.getYStart() - wall1.getYStart()) * dx2) / cross;
    float x = (float)(wall1.getXStart() + t * dx1);
    float y = (float)(wall1.getYStart() + t * dy1);
    boolean start1 = Point.distance(x, y, wall1.getXStart(), wall1.getYStart())
        < Point.distance(x, y, wall1.getXEnd(), wall1.getYEnd());
    boolean start2 = Point.distance(x, y, wall2.getXStart(), wall2.getYStart())
        < Point.distance(x, y, wall2.getXEnd(), wall2.getYEnd());
    if ((start1 ? wall1.getWallAtStart() : wall1.getWallAtEnd()) == wall2
        && (start2 ? wall2.getWallAtStart() : wall2.getWallAtEnd()) == wall1
        && Point.distance(x, y, start1 ? wall1.getXStart() : wall1.getXEnd(),
            start1 ? wall1.getYStart() : wall1.getYEnd()) < 0.01) {
      // Already joined there
      return null;
    }
    return new float [] {x, y, start1 ? 1 : 0, start2 ? 1 : 0};
  }

  /**
   * Extends or shortens the two selected walls to the crossing of their axes and joins them there.
   */
  public void joinSelectedWalls() {
    Wall [] walls = getSelectedWallPair();
    float [] joint = walls != null ? getWallsJoint(walls [0], walls [1]) : null;
    if (joint == null) {
      return;
    }
    List<Wall> changed = new ArrayList<Wall>(Arrays.asList(walls));
    for (Wall wall : walls) {
      for (Wall joined : new Wall [] {wall.getWallAtStart(), wall.getWallAtEnd()}) {
        if (joined != null && !changed.contains(joined)) {
          changed.add(joined);
        }
      }
    }
    final WallsState before = new WallsState(changed);
    this.home.getAssociativeDimensionManager().beginUpdate();
    try {
      for (int i = 0; i < 2; i++) {
        Wall wall = walls [i];
        Wall other = walls [1 - i];
        boolean atStart = joint [2 + i] == 1;
        Wall oldJoined = atStart ? wall.getWallAtStart() : wall.getWallAtEnd();
        if (oldJoined != null && oldJoined != other) {
          detach(oldJoined, wall);
        }
        if (atStart) {
          wall.setXStart(joint [0]);
          wall.setYStart(joint [1]);
          wall.setWallAtStart(other);
        } else {
          wall.setXEnd(joint [0]);
          wall.setYEnd(joint [1]);
          wall.setWallAtEnd(other);
        }
      }
    } finally {
      this.home.getAssociativeDimensionManager().endUpdate();
    }
    postWallsEdit(before, new WallsState(changed), "undoJoinWallsName");
  }

  private static void detach(Wall wall, Wall joined) {
    if (wall.getWallAtStart() == joined) {
      wall.setWallAtStart(null);
    }
    if (wall.getWallAtEnd() == joined) {
      wall.setWallAtEnd(null);
    }
  }

  private static boolean isRound(Wall wall) {
    return wall.getArcExtent() != null && wall.getArcExtent() != 0;
  }

  private void postWallsEdit(final WallsState before, final WallsState after, String presentationNameKey) {
    this.undoSupport.postEdit(new LocalizedUndoableEdit(this.preferences, PlanController.class, presentationNameKey) {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          before.restore(home);
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          after.restore(home);
        }
      });
  }

  /**
   * Returns why the two walls can't be unified, or <code>null</code> if they can.
   */
  public String getWallsUnificationRefusal(Wall wall, Wall other) {
    return WallUnification.analyze(this.home, wall, other).refusal;
  }

  /**
   * Merges <code>other</code> into <code>wall</code> as one undoable edit.
   */
  public void unifyWalls(Wall wall, Wall other) {
    WallUnification.Plan plan = WallUnification.analyze(this.home, wall, other);
    if (plan.refusal != null) {
      return;
    }
    List<Wall> changed = new ArrayList<Wall>();
    changed.add(wall);
    changed.add(other);
    changed.addAll(plan.linkedAtStart);
    changed.addAll(plan.linkedAtEnd);
    if (plan.outerLink != null) {
      changed.add(plan.outerLink);
    }
    final WallsState before = new WallsState(changed);
    final Map<String [], HomeObject> remaps = new IdentityHashMap<String [], HomeObject>();
    final List<WallSurfaceRegion> oldRegions = plan.regionsChanged ? WallSurfaceRegion.read(wall) : null;
    final List<WallSurfaceRegion> newRegions = plan.regions;
    final Wall kept = wall;
    this.home.getAssociativeDimensionManager().beginUpdate();
    try {
      wall.setXStart(plan.xStart);
      wall.setYStart(plan.yStart);
      wall.setXEnd(plan.xEnd);
      wall.setYEnd(plan.yEnd);
      if (plan.height != null) {
        wall.setHeight(plan.height);
        wall.setHeightAtEnd(plan.heightAtEnd);
      }
      if (plan.otherAfter) {
        wall.setWallAtEnd(plan.outerLink);
      } else {
        wall.setWallAtStart(plan.outerLink);
      }
      for (Wall linked : plan.linkedAtStart) {
        linked.setWallAtStart(wall);
      }
      for (Wall linked : plan.linkedAtEnd) {
        linked.setWallAtEnd(wall);
      }
      if (plan.regionsChanged) {
        com.ralranor.sweethome3d.model.WallSurfaceRegion.write(wall, plan.regions);
      }
      for (WallUnification.Remap remap : plan.remaps) {
        remaps.put(new String [] {remap.key, remap.oldValue, remap.newValue}, remap.line);
        remap.line.setProperty(remap.key, remap.newValue);
      }
      other.setWallAtStart(null);
      other.setWallAtEnd(null);
      this.home.deleteWall(other);
    } finally {
      this.home.getAssociativeDimensionManager().endUpdate();
    }
    final WallsState after = new WallsState(changed);
    final Wall deleted = other;
    final int index = this.home.getWalls().size();
    this.home.setSelectedItems(Collections.singletonList(wall));
    this.undoSupport.postEdit(new LocalizedUndoableEdit(this.preferences, PlanController.class, "undoUnifyWallsName") {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          home.getAssociativeDimensionManager().beginUpdate();
          try {
            home.addWall(deleted);
            before.restore(home);
            if (oldRegions != null) {
              WallSurfaceRegion.write(kept, oldRegions);
            }
            for (Map.Entry<String [], HomeObject> entry : remaps.entrySet()) {
              entry.getValue().setProperty(entry.getKey() [0], entry.getKey() [1]);
            }
          } finally {
            home.getAssociativeDimensionManager().endUpdate();
          }
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          home.getAssociativeDimensionManager().beginUpdate();
          try {
            after.restore(home);
            if (oldRegions != null) {
              WallSurfaceRegion.write(kept, newRegions);
            }
            for (Map.Entry<String [], HomeObject> entry : remaps.entrySet()) {
              entry.getValue().setProperty(entry.getKey() [0], entry.getKey() [2]);
            }
            home.deleteWall(deleted);
          } finally {
            home.getAssociativeDimensionManager().endUpdate();
          }
        }
      });
  }

  /**
   * Removes the walls of the selected level along the route between two points on walls, cut
   * at the typed length if it isn't <code>null</code>, and records the removal in a vão polyline,
   * as one undoable edit. Returns <code>false</code> when the removal is refused.
   */
  public boolean removeWallStretch(float xStart, float yStart, float xEnd, float yEnd, Float typedLength) {
    UndoableEdit edit = WallStretchRemoval.remove(this.home, this.preferences, xStart, yStart, xEnd, yEnd,
        typedLength, getMargin());
    if (edit == null) {
      return false;
    }
    this.undoSupport.postEdit(edit);
    return true;
  }

  // Rotation and flips

  /**
   * Rotates the selection by the given angle around its center, unless a rotated room with walls
   * would overlap another one. Returns <code>false</code> when the rotation is refused.
   */
  public boolean rotateSelectedItems(double angle) {
    List<Selectable> items = getRotatableSelection();
    if (items.isEmpty() || isAnyMovementBlocked(items)) {
      return false;
    }
    final SelectionRotation.State before = new SelectionRotation.State(items);
    double [] center = SelectionRotation.getCenter(items);
    SelectionRotation.rotate(items, center [0], center [1], angle);
    if (before.overlapsOtherRooms(this.home.getRooms())) {
      before.restore();
      return false;
    }
    final SelectionRotation.State after = new SelectionRotation.State(items);
    this.undoSupport.postEdit(new LocalizedUndoableEdit(this.preferences, PlanController.class, "undoRotateName") {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          before.restore();
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          after.restore();
        }
      });
    return true;
  }

  /**
   * Returns the selected items that may be rotated or flipped.
   */
  private List<Selectable> getRotatableSelection() {
    List<Selectable> items = new ArrayList<Selectable>(this.home.getSelectedItems());
    items.removeAll(SelectionRotation.getNotRotatable(items));
    return items;
  }

  /**
   * Returns the text telling why the movement lock keeps the selection from rotating, or
   * <code>null</code> if the lock lets it rotate.
   */
  public String getRotationBlockedHint() {
    List<Selectable> items = getRotatableSelection();
    return isAnyMovementBlocked(items) ? SelectionState.getBlockedHint(this, items) : null;
  }

  /**
   * Mirrors the selection around the vertical or horizontal axis of its center.
   */
  public void flipSelectedItems(boolean horizontally) {
    final List<Selectable> items = getRotatableSelection();
    if (items.isEmpty() || isAnyMovementBlocked(items)) {
      return;
    }
    final FlipState before = new FlipState(items);
    double [] center = SelectionRotation.getCenter(items);
    ItemsFlip.flip(items, horizontally, (float)center [0], (float)center [1]);
    final FlipState after = new FlipState(items);
    this.undoSupport.postEdit(new LocalizedUndoableEdit(this.preferences, PlanController.class,
        horizontally ? "undoFlipHorizontallyName" : "undoFlipVerticallyName") {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          before.restore();
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          after.restore();
        }
      });
  }

  /**
   * The geometry of flipped items, with the flags a flip changes.
   */
  private static class FlipState {
    private final ObjectGroups.Geometry geometry;
    private final Map<Object, Object> flags = new IdentityHashMap<Object, Object>();

    FlipState(List<Selectable> items) {
      this.geometry = new ObjectGroups.Geometry(items);
      for (Selectable item : items) {
        if (item instanceof Wall) {
          Wall wall = (Wall)item;
          this.flags.put(wall, new Object [] {wall.getArcExtent(), wall.getWallAtStart(), wall.getWallAtEnd(),
              wall.getHeight(), wall.getHeightAtEnd()});
        } else if (item instanceof HomePieceOfFurniture) {
          this.flags.put(item, ((HomePieceOfFurniture)item).isModelMirrored());
        }
      }
    }

    void restore() {
      this.geometry.restore();
      for (Map.Entry<Object, Object> entry : this.flags.entrySet()) {
        if (entry.getKey() instanceof Wall) {
          Wall wall = (Wall)entry.getKey();
          Object [] state = (Object [])entry.getValue();
          wall.setArcExtent((Float)state [0]);
          wall.setWallAtStart((Wall)state [1]);
          wall.setWallAtEnd((Wall)state [2]);
          wall.setHeight((Float)state [3]);
          wall.setHeightAtEnd((Float)state [4]);
        } else {
          ((HomePieceOfFurniture)entry.getKey()).setModelMirrored((Boolean)entry.getValue());
        }
      }
    }
  }

  // Wall direction, wall split, measure dimensions and pasted styles

  /**
   * Returns <code>true</code> if the selection holds walls whose direction may be reversed.
   */
  public boolean isWallDirectionReversible() {
    return !Home.getWallsSubList(this.home.getSelectedItems()).isEmpty();
  }

  /**
   * Swaps the start and the end of the selected walls, keeping their joins and their arcs, as
   * one undoable edit. The dimension lines attached to them stay in place.
   */
  public void reverseSelectedWallsDirection() {
    final List<Wall> walls = Home.getWallsSubList(this.home.getSelectedItems());
    if (walls.isEmpty()) {
      return;
    }
    final WallsState before = new WallsState(walls);
    final Map<DimensionLine, String []> references = new IdentityHashMap<DimensionLine, String []>();
    this.home.getAssociativeDimensionManager().beginUpdate();
    try {
      for (Wall wall : walls) {
        float xStart = wall.getXStart();
        float yStart = wall.getYStart();
        Wall wallAtStart = wall.getWallAtStart();
        wall.setXStart(wall.getXEnd());
        wall.setYStart(wall.getYEnd());
        wall.setXEnd(xStart);
        wall.setYEnd(yStart);
        wall.setWallAtStart(wall.getWallAtEnd());
        wall.setWallAtEnd(wallAtStart);
        if (wall.getHeightAtEnd() != null) {
          Float height = wall.getHeight();
          wall.setHeight(wall.getHeightAtEnd());
          wall.setHeightAtEnd(height);
        }
        if (wall.getArcExtent() != null) {
          // The same arc run the other way round
          wall.setArcExtent(-wall.getArcExtent());
        }
      }
      for (DimensionLine line : this.home.getDimensionLines()) {
        String start = line.getProperty(DimensionLineReference.START);
        String end = line.getProperty(DimensionLineReference.END);
        String [] values = {start, end, getReversedReference(start, walls), getReversedReference(end, walls)};
        if (values [2] != start || values [3] != end) {
          references.put(line, values);
        }
      }
      setWallReferences(references, 2);
    } finally {
      this.home.getAssociativeDimensionManager().endUpdate();
    }
    postWallReferencesEdit(before, new WallsState(walls), references, null, "undoReverseWallsDirectionName");
  }

  /**
   * Returns the reference of a dimension line end once the given walls are reversed, or the
   * given value if it doesn't change.
   */
  private static String getReversedReference(String value, List<Wall> walls) {
    DimensionLineReference reference = DimensionLineReference.decode(value);
    for (Wall wall : walls) {
      if (reference != null && reference.getWallId().equals(wall.getId())) {
        return reference.reversedWall().encode();
      }
    }
    return value;
  }

  /**
   * Returns <code>true</code> if the selection is one wall that may be split.
   */
  public boolean isWallSplittable() {
    List<Selectable> selection = this.home.getSelectedItems();
    return selection.size() == 1 && selection.get(0) instanceof Wall
        && ((Wall)selection.get(0)).getStartPointToEndPointDistance() > 0;
  }

  /**
   * Splits the selected wall at its middle into two walls joined to each other and to its
   * neighbours, as one undoable edit. The wall keeps its first half and its id, and the
   * dimension lines attached to it stay in place.
   */
  public void splitSelectedWall() {
    if (!isWallSplittable()) {
      return;
    }
    final Wall wall = (Wall)this.home.getSelectedItems().get(0);
    Wall wallAtEnd = wall.getWallAtEnd();
    List<Wall> changed = new ArrayList<Wall>(Arrays.asList(wall));
    if (wallAtEnd != null) {
      changed.add(wallAtEnd);
    }
    final WallsState before = new WallsState(changed);
    float [][] oldPoints = wall.getPoints();
    float xMiddle = (wall.getXStart() + wall.getXEnd()) / 2;
    float yMiddle = (wall.getYStart() + wall.getYEnd()) / 2;
    Float arcExtent = wall.getArcExtent();
    if (arcExtent != null && arcExtent != 0) {
      double xCenter = wall.getXArcCircleCenter();
      double yCenter = wall.getYArcCircleCenter();
      double radius = Math.hypot(wall.getXStart() - xCenter, wall.getYStart() - yCenter);
      double angle = Math.atan2(wall.getYStart() - yCenter, wall.getXStart() - xCenter) + arcExtent / 2;
      xMiddle = (float)(xCenter + radius * Math.cos(angle));
      yMiddle = (float)(yCenter + radius * Math.sin(angle));
      arcExtent = arcExtent / 2;
    }
    // The height in the middle of a sloping wall
    Float heightMiddle = wall.getHeightAtEnd() != null && wall.getHeight() != null
        ? Float.valueOf((wall.getHeight() + wall.getHeightAtEnd()) / 2)
        : wall.getHeightAtEnd();
    final Wall second = wall.duplicate();
    final Map<DimensionLine, String []> references = new IdentityHashMap<DimensionLine, String []>();
    this.home.getAssociativeDimensionManager().beginUpdate();
    try {
      second.setXStart(xMiddle);
      second.setYStart(yMiddle);
      second.setWallAtStart(wall);
      second.setArcExtent(arcExtent);
      if (wall.getHeightAtEnd() != null) {
        second.setHeight(heightMiddle);
      }
      if (wallAtEnd != null) {
        // The neighbour end joined to the end of the wall, the nearest one if both ends are
        boolean startJoined = wallAtEnd.getWallAtStart() == wall;
        if (startJoined && wallAtEnd.getWallAtEnd() == wall) {
          startJoined = Point.distance(wallAtEnd.getXStart(), wallAtEnd.getYStart(), wall.getXEnd(), wall.getYEnd())
              <= Point.distance(wallAtEnd.getXEnd(), wallAtEnd.getYEnd(), wall.getXEnd(), wall.getYEnd());
        }
        if (startJoined) {
          wallAtEnd.setWallAtStart(second);
        } else if (wallAtEnd.getWallAtEnd() == wall) {
          wallAtEnd.setWallAtEnd(second);
        }
      }
      wall.setXEnd(xMiddle);
      wall.setYEnd(yMiddle);
      wall.setWallAtEnd(second);
      wall.setArcExtent(arcExtent);
      if (wall.getHeightAtEnd() != null) {
        wall.setHeightAtEnd(heightMiddle);
      }
      this.home.addWall(second);
      for (DimensionLine line : this.home.getDimensionLines()) {
        String start = line.getProperty(DimensionLineReference.START);
        String end = line.getProperty(DimensionLineReference.END);
        String [] values = {start, end, getSplitReference(start, wall, oldPoints, second),
                            getSplitReference(end, wall, oldPoints, second)};
        if (values [2] != start || values [3] != end) {
          references.put(line, values);
        }
      }
      setWallReferences(references, 2);
    } finally {
      this.home.getAssociativeDimensionManager().endUpdate();
    }
    changed.add(second);
    this.home.setSelectedItems(Arrays.asList(wall, second));
    postWallReferencesEdit(before, new WallsState(changed), references, second, "undoSplitWallName");
  }

  /**
   * Returns the reference of a dimension line end once <code>wall</code> is split at its
   * middle and <code>second</code> holds its second half, or the given value if it doesn't change.
   */
  private static String getSplitReference(String value, Wall wall, float [][] oldPoints, Wall second) {
    DimensionLineReference reference = DimensionLineReference.decode(value);
    if (reference == null || !reference.getWallId().equals(wall.getId())) {
      return value;
    }
    DimensionLineReference.Feature feature = reference.getFeature();
    if (feature == DimensionLineReference.Feature.LEFT_END
        || feature == DimensionLineReference.Feature.RIGHT_END
        || feature == DimensionLineReference.Feature.END_FACE) {
      return reference.withWallId(second.getId()).encode();
    } else if (feature == DimensionLineReference.Feature.LEFT_FACE
        || feature == DimensionLineReference.Feature.RIGHT_FACE) {
      float [] point = reference.resolve(wall, oldPoints);
      if (point == null) {
        return value;
      }
      // The point goes on the same face of the half that holds it
      Wall half = (point [0] - wall.getXEnd()) * (second.getXEnd() - wall.getXStart())
          + (point [1] - wall.getYEnd()) * (second.getYEnd() - wall.getYStart()) > 0 ? second : wall;
      float [][] points = half.getPoints();
      float [] first = points [feature == DimensionLineReference.Feature.LEFT_FACE ? 0 : 3];
      float [] last = points [feature == DimensionLineReference.Feature.LEFT_FACE ? 1 : 2];
      double dx = last [0] - first [0];
      double dy = last [1] - first [1];
      double t = ((point [0] - first [0]) * dx + (point [1] - first [1]) * dy) / (dx * dx + dy * dy);
      return new DimensionLineReference(half.getId(), feature, Math.max(0, Math.min(1, t))).encode();
    }
    return value;
  }

  /**
   * Sets the wall references of dimension lines to their values at <code>index</code> and
   * <code>index + 1</code>.
   */
  private static void setWallReferences(Map<DimensionLine, String []> references, int index) {
    for (Map.Entry<DimensionLine, String []> entry : references.entrySet()) {
      entry.getKey().setProperty(DimensionLineReference.START, entry.getValue() [index]);
      entry.getKey().setProperty(DimensionLineReference.END, entry.getValue() [index + 1]);
    }
  }

  /**
   * Posts the edit of walls whose dimension line references changed from their values at
   * index 0 and 1 to their values at index 2 and 3, and to which <code>added</code> was added
   * if it isn't <code>null</code>.
   */
  private void postWallReferencesEdit(final WallsState before, final WallsState after,
                                      final Map<DimensionLine, String []> references,
                                      final Wall added, String presentationNameKey) {
    this.undoSupport.postEdit(new LocalizedUndoableEdit(this.preferences, PlanController.class, presentationNameKey) {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          home.getAssociativeDimensionManager().beginUpdate();
          try {
            setWallReferences(references, 0);
            if (added != null) {
              home.deleteWall(added);
            }
            before.restore(home);
          } finally {
            home.getAssociativeDimensionManager().endUpdate();
          }
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          home.getAssociativeDimensionManager().beginUpdate();
          try {
            setWallReferences(references, 2);
            if (added != null) {
              home.addWall(added);
            }
            after.restore(home);
          } finally {
            home.getAssociativeDimensionManager().endUpdate();
          }
        }
      });
  }

  /**
   * Returns <code>true</code> if the selection holds a piece, a wall or a room to measure.
   */
  public boolean isMeasureDimensionsCreatable() {
    for (Selectable item : this.home.getSelectedItems()) {
      if (item instanceof HomePieceOfFurniture || item instanceof Wall || item instanceof Room) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds dimension lines measuring the selected items, 20 cm outside them: the width and the depth
   * of pieces, the length of walls and the sides of rooms.
   */
  public void createMeasureDimensions() {
    List<Selectable> lines = new ArrayList<Selectable>();
    for (Selectable item : this.home.getSelectedItems()) {
      if (item instanceof HomePieceOfFurniture) {
        // The offset turns the lines away from the inside of the piece
        float [][] points = item.getPoints();
        lines.add(new DimensionLine(points [0][0], points [0][1], points [1][0], points [1][1], -20));
        lines.add(new DimensionLine(points [1][0], points [1][1], points [2][0], points [2][1], -20));
      } else if (item instanceof Wall) {
        Wall wall = (Wall)item;
        lines.add(new DimensionLine(wall.getXStart(), wall.getYStart(), wall.getXEnd(), wall.getYEnd(),
            -wall.getThickness() / 2 - 20));
      } else if (item instanceof Room) {
        float [][] points = item.getPoints();
        double area = 0;
        for (int i = 0; i < points.length; i++) {
          float [] next = points [(i + 1) % points.length];
          area += points [i][0] * next [1] - next [0] * points [i][1];
        }
        for (int i = 0; i < points.length; i++) {
          float [] next = points [(i + 1) % points.length];
          lines.add(new DimensionLine(points [i][0], points [i][1], next [0], next [1], area > 0 ? -20 : 20));
        }
      }
    }
    if (!lines.isEmpty()) {
      addItems(lines, "undoCreateMeasureDimensionsName");
    }
  }

  /**
   * Returns <code>true</code> if the selection holds an item of the same kind as
   * <code>source</code> whose style may be pasted.
   */
  public boolean isStylePastable(Selectable source) {
    Object [] style = getStyle(source);
    for (Selectable item : this.home.getSelectedItems()) {
      Object [] itemStyle = getStyle(item);
      if (style != null && itemStyle != null && itemStyle [0] == style [0]) {
        return true;
      }
    }
    return false;
  }

  /**
   * Gives the selected items of the same kind as <code>source</code> its style, as one undoable
   * edit.
   */
  public void pasteStyle(Selectable source) {
    final Object [] style = getStyle(source);
    final Map<Selectable, Object []> oldStyles = new IdentityHashMap<Selectable, Object []>();
    for (Selectable item : this.home.getSelectedItems()) {
      Object [] itemStyle = getStyle(item);
      if (style != null && itemStyle != null && itemStyle [0] == style [0]) {
        oldStyles.put(item, itemStyle);
      }
    }
    if (oldStyles.isEmpty()) {
      return;
    }
    for (Selectable item : oldStyles.keySet()) {
      setStyle(item, style);
    }
    this.undoSupport.postEdit(new LocalizedUndoableEdit(this.preferences, PlanController.class, "undoPasteStyleName") {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          for (Map.Entry<Selectable, Object []> entry : oldStyles.entrySet()) {
            setStyle(entry.getKey(), entry.getValue());
          }
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          for (Selectable item : oldStyles.keySet()) {
            setStyle(item, style);
          }
        }
      });
  }

  /**
   * Returns the kind of an item followed by its style, or <code>null</code> if it has none. The
   * style is made of the text styles of the item, plus what its modify dialog edits except names,
   * texts and sizes: whether the area of a room is shown, the elevation and the angle of a piece,
   * the thickness of the line and the colour of a polyline, the offset of a dimension line. A wall
   * has none: it shows no text and its dialog edits only its sizes.
   */
  private static Object [] getStyle(Selectable item) {
    if (item instanceof Room) {
      Room room = (Room)item;
      return new Object [] {Room.class, room.getNameStyle(), room.getAreaStyle(), room.isAreaVisible()};
    } else if (item instanceof HomePieceOfFurniture) {
      HomePieceOfFurniture piece = (HomePieceOfFurniture)item;
      return new Object [] {HomePieceOfFurniture.class, piece.getNameStyle(), piece.getElevation(), piece.getAngle()};
    } else if (item instanceof Polyline) {
      Polyline polyline = (Polyline)item;
      return new Object [] {Polyline.class, polyline.getThickness(), polyline.getColor()};
    } else if (item instanceof DimensionLine) {
      DimensionLine line = (DimensionLine)item;
      return new Object [] {DimensionLine.class, line.getLengthStyle(), line.getOffset()};
    } else if (item instanceof Label) {
      return new Object [] {Label.class, ((Label)item).getStyle()};
    }
    return null;
  }

  private static void setStyle(Selectable item, Object [] style) {
    if (item instanceof Room) {
      Room room = (Room)item;
      room.setNameStyle((TextStyle)style [1]);
      room.setAreaStyle((TextStyle)style [2]);
      room.setAreaVisible((Boolean)style [3]);
    } else if (item instanceof HomePieceOfFurniture) {
      HomePieceOfFurniture piece = (HomePieceOfFurniture)item;
      piece.setNameStyle((TextStyle)style [1]);
      piece.setElevation((Float)style [2]);
      piece.setAngle((Float)style [3]);
    } else if (item instanceof Polyline) {
      ((Polyline)item).setThickness((Float)style [1]);
      ((Polyline)item).setColor((Integer)style [2]);
    } else if (item instanceof DimensionLine) {
      ((DimensionLine)item).setLengthStyle((TextStyle)style [1]);
      ((DimensionLine)item).setOffset((Float)style [2]);
    } else {
      ((Label)item).setStyle((TextStyle)style [1]);
    }
  }

  // Room points

  private Room getSelectedRoom() {
    List<Selectable> selection = this.home.getSelectedItems();
    return selection.size() == 1 && selection.get(0) instanceof Room ? (Room)selection.get(0) : null;
  }

  /**
   * Adds a point to the selected room on its side nearest to (x, y).
   */
  public void addPointToSelectedRoom(float x, float y) {
    Room room = getSelectedRoom();
    if (room == null) {
      return;
    }
    float [][] points = room.getPoints();
    int side = 0;
    double nearest = Double.MAX_VALUE;
    for (int i = 0; i < points.length; i++) {
      float [] p = points [i];
      float [] q = points [(i + 1) % points.length];
      double distance = Line2D.ptSegDist(p [0], p [1], q [0], q [1], x, y);
      if (distance < nearest) {
        nearest = distance;
        side = i;
      }
    }
    // The new point is projected on the side
    float [] p = points [side];
    float [] q = points [(side + 1) % points.length];
    double length2 = (q [0] - p [0]) * (q [0] - p [0]) + (q [1] - p [1]) * (q [1] - p [1]);
    double t = length2 > 0 ? Math.max(0, Math.min(1, ((x - p [0]) * (q [0] - p [0]) + (y - p [1]) * (q [1] - p [1])) / length2)) : 0;
    float [][] newPoints = new float [points.length + 1][];
    System.arraycopy(points, 0, newPoints, 0, side + 1);
    newPoints [side + 1] = new float [] {(float)(p [0] + t * (q [0] - p [0])), (float)(p [1] + t * (q [1] - p [1]))};
    System.arraycopy(points, side + 1, newPoints, side + 2, points.length - side - 1);
    setRoomPoints(room, newPoints, "undoAddRoomPointName");
  }

  /**
   * Returns <code>true</code> if a point of the room is at (x, y) and may be deleted.
   */
  public boolean isRoomPointDeletableAt(Room room, float x, float y) {
    return room.getPointCount() > 3 && room.getPointIndexAt(x, y, getMargin()) >= 0;
  }

  public void deletePointFromSelectedRoom(float x, float y) {
    Room room = getSelectedRoom();
    if (room != null && isRoomPointDeletableAt(room, x, y)) {
      int index = room.getPointIndexAt(x, y, getMargin());
      float [][] points = room.getPoints();
      float [][] newPoints = new float [points.length - 1][];
      System.arraycopy(points, 0, newPoints, 0, index);
      System.arraycopy(points, index + 1, newPoints, index, points.length - index - 1);
      setRoomPoints(room, newPoints, "undoDeleteRoomPointName");
    }
  }

  /**
   * Returns the outline of the space bounded by walls at (x, y) that contains the room, or
   * <code>null</code>.
   */
  private float [][] getRoomPointsComputedAt(Room room, float x, float y) {
    try {
      RoomBoundaryAnalysis.Result result = RoomBoundaryAnalysis.analyze(
          RoomBoundaryAnalysis.capture(this.home, room.getLevel()), x, y,
          RoomBoundaryAnalysis.Options.defaults().withWholeRegion());
      List<float [][]> contours = result.getContours();
      return contours.size() == 1 && contours.get(0).length >= 3 ? contours.get(0) : null;
    } catch (RuntimeException ex) {
      return null;
    }
  }

  public boolean isRoomPointsComputableAt(Room room, float x, float y) {
    return room.containsPoint(x, y, 0) && getRoomPointsComputedAt(room, x, y) != null;
  }

  /**
   * Sets the points of the selected room to the outline of the space bounded by walls at (x, y).
   */
  public void recomputeSelectedRoomPoints(float x, float y) {
    Room room = getSelectedRoom();
    float [][] points = room != null ? getRoomPointsComputedAt(room, x, y) : null;
    if (points != null) {
      setRoomPoints(room, points, "undoRecomputeRoomPointsName");
    }
  }

  private void setRoomPoints(final Room room, final float [][] newPoints, String presentationNameKey) {
    final float [][] oldPoints = room.getPoints();
    room.setPoints(newPoints);
    this.undoSupport.postEdit(new LocalizedUndoableEdit(this.preferences, PlanController.class, presentationNameKey) {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          room.setPoints(oldPoints);
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          room.setPoints(newPoints);
        }
      });
  }

  /**
   * Returns the handles of the selected image floor, its rotation handle then its corners, or
   * <code>null</code> if the selection isn't an image floor.
   */
  public float [][] getImageFloorHandles() {
    return ImageFloorAdjustmentState.getHandles(this);
  }

  /**
   * Returns the location of the rotation indicator of the piece selected alone, or
   * <code>null</code>.
   */
  public float [] getPieceRotationIndicator() {
    HomePieceOfFurniture piece = PieceRotationState.getRotatablePiece(this);
    return piece != null ? PieceRotationState.getIndicatorLocation(piece, getScale()) : null;
  }

  // Movement lock

  public boolean isMovementLockable(Selectable item) {
    return MovementLock.isLockable(item) && isInHome(item);
  }

  public MovementLock.Reason getMovementBlockingReason(Selectable item) {
    return MovementLock.getBlockingReason(this.home, item);
  }

  /**
   * Locks or unlocks the movement of the given items, as an undoable edit.
   */
  public void setMovementLocked(List<? extends Selectable> items, final boolean locked) {
    final Map<HomeObject, String> oldValues = new IdentityHashMap<HomeObject, String>();
    for (Selectable item : items) {
      if (MovementLock.isLockable(item)) {
        oldValues.put((HomeObject)item, ((HomeObject)item).getProperty(MovementLock.PROPERTY));
        MovementLock.setLocked((HomeObject)item, locked);
      }
    }
    if (oldValues.isEmpty()) {
      return;
    }
    this.undoSupport.postEdit(new LocalizedUndoableEdit(this.preferences, PlanController.class,
        locked ? "undoLockMovementName" : "undoUnlockMovementName") {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          setProperties(oldValues, MovementLock.PROPERTY);
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          for (HomeObject item : oldValues.keySet()) {
            MovementLock.setLocked(item, locked);
          }
        }
      });
  }

  /**
   * Moves the visitor to (x, y), puts its eyes at the elevation z and turns it to yaw, as an
   * undoable edit, recorded only when something changes. Returns <code>false</code> and changes
   * nothing if z is 0 or less.
   */
  public boolean modifyObserverCamera(float x, float y, float z, float yaw) {
    if (z <= 0) {
      return false;
    }
    final ObserverCamera camera = this.home.getObserverCamera();
    final float [] oldValues = {camera.getX(), camera.getY(), camera.getZ(), camera.getYaw()};
    final float [] newValues = {x, y, z, yaw};
    // The same place, elevation and direction, a turn more or less, record no edit
    if (x == oldValues [0] && y == oldValues [1] && z == oldValues [2] && isSameAngle(yaw, oldValues [3])) {
      return true;
    }
    setObserverCamera(camera, newValues);
    this.undoSupport.postEdit(new LocalizedUndoableEdit(this.preferences, PlanController.class,
        "undoModifyObserverName") {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          setObserverCamera(camera, oldValues);
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          setObserverCamera(camera, newValues);
        }
      });
    return true;
  }

  private static void setObserverCamera(ObserverCamera camera, float [] values) {
    camera.setX(values [0]);
    camera.setY(values [1]);
    camera.setZ(values [2]);
    camera.setYaw(values [3]);
  }

  // Wall faces

  /**
   * Returns the spans between the faces of the given wall and the parallel walls in front of them.
   */
  public List<WallFaceSpan> getWallFaceSpans(Wall wall) {
    return WallFaceSpan.find(wall, this.home.getWalls(), wall.getLevel());
  }

  /**
   * Returns what setting the length of a span would change, without changing anything.
   */
  public WallFaceAdjustment.Proposal proposeWallFaceAdjustment(WallFaceSpan span,
      WallFaceSpan.Reference reference, boolean moveOpposite, float length) {
    return WallFaceAdjustment.compute(this.home, span, reference, moveOpposite, length);
  }

  /**
   * Moves the walls and openings of a valid proposal, as one undoable edit.
   */
  public void applyWallFaceAdjustment(WallFaceAdjustment.Proposal proposal) {
    if (!proposal.isValid() || proposal.walls.isEmpty()) {
      return;
    }
    final WallsState before = new WallsState(new ArrayList<Wall>(proposal.walls.keySet()));
    final Map<HomeDoorOrWindow, float []> oldOpenings = new LinkedHashMap<HomeDoorOrWindow, float []>();
    for (HomeDoorOrWindow opening : proposal.openings.keySet()) {
      oldOpenings.put(opening, new float [] {opening.getX(), opening.getY()});
    }
    final Map<HomeDoorOrWindow, float []> newOpenings = new LinkedHashMap<HomeDoorOrWindow, float []>(proposal.openings);
    this.home.getAssociativeDimensionManager().beginUpdate();
    try {
      for (Map.Entry<Wall, float []> entry : proposal.walls.entrySet()) {
        float [] points = entry.getValue();
        entry.getKey().setXStart(points [0]);
        entry.getKey().setYStart(points [1]);
        entry.getKey().setXEnd(points [2]);
        entry.getKey().setYEnd(points [3]);
      }
      moveOpenings(newOpenings);
    } finally {
      this.home.getAssociativeDimensionManager().endUpdate();
    }
    final WallsState after = new WallsState(new ArrayList<Wall>(proposal.walls.keySet()));
    this.undoSupport.postEdit(new LocalizedUndoableEdit(this.preferences, PlanController.class, "undoAdjustDimensionName") {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          home.getAssociativeDimensionManager().beginUpdate();
          try {
            before.restore(home);
            moveOpenings(oldOpenings);
          } finally {
            home.getAssociativeDimensionManager().endUpdate();
          }
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          home.getAssociativeDimensionManager().beginUpdate();
          try {
            after.restore(home);
            moveOpenings(newOpenings);
          } finally {
            home.getAssociativeDimensionManager().endUpdate();
          }
        }
      });
  }

  private static void moveOpenings(Map<HomeDoorOrWindow, float []> locations) {
    for (Map.Entry<HomeDoorOrWindow, float []> entry : locations.entrySet()) {
      entry.getKey().setX(entry.getValue() [0]);
      entry.getKey().setY(entry.getValue() [1]);
    }
  }

  // Room measurements

  /**
   * Returns the tracker of the room and apartment measurements of the home.
   */
  public RoomMeasurementTracker getRoomMeasurementTracker() {
    if (this.roomMeasurementTracker == null) {
      this.roomMeasurementTracker = new RoomMeasurementTracker(this.home);
    }
    return this.roomMeasurementTracker;
  }

  private Map<String, String []> saveMeasurementStores() {
    Map<String, String []> stores = new LinkedHashMap<String, String []>();
    stores.put(RoomMeasurementDivisions.PROPERTY,
        new String [] {this.home.getProperty(RoomMeasurementDivisions.PROPERTY)});
    stores.put(ApartmentMeasurements.PROPERTY,
        new String [] {this.home.getProperty(ApartmentMeasurements.PROPERTY)});
    return stores;
  }

  private void restoreMeasurementStores(Map<String, String []> stores) {
    for (Map.Entry<String, String []> entry : stores.entrySet()) {
      this.home.setProperty(entry.getKey(), entry.getValue() [0]);
    }
  }

  /**
   * Removes the measurement of the given id from its store.
   */
  private void removeMeasurement(String id) {
    if (ApartmentMeasurements.isApartmentId(id)) {
      this.home.setProperty(ApartmentMeasurements.PROPERTY,
          ApartmentMeasurements.remove(this.home.getProperty(ApartmentMeasurements.PROPERTY), id));
    } else {
      this.home.setProperty(RoomMeasurementDivisions.PROPERTY,
          RoomMeasurementDivisions.remove(this.home.getProperty(RoomMeasurementDivisions.PROPERTY), id));
    }
  }

  /**
   * Changes the measurement stores as one undoable edit.
   */
  void changeMeasurementStores(Runnable change, String presentationNameKey) {
    final Map<String, String []> oldStores = saveMeasurementStores();
    change.run();
    final Map<String, String []> newStores = saveMeasurementStores();
    this.undoSupport.postEdit(new LocalizedUndoableEdit(this.preferences, PlanController.class, presentationNameKey) {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          restoreMeasurementStores(oldStores);
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          restoreMeasurementStores(newStores);
        }
      });
  }

  private RoomMeasurementTracker.Entry getSelectedMeasurement() {
    List<Selectable> selection = this.home.getSelectedItems();
    return selection.size() == 1 && selection.get(0) instanceof RoomMeasurementLabel
        ? getRoomMeasurementTracker().entry((RoomMeasurementLabel)selection.get(0))
        : null;
  }

  /**
   * Returns the name of the selected measurement, or <code>null</code>.
   */
  public String getSelectedMeasurementName() {
    RoomMeasurementTracker.Entry entry = getSelectedMeasurement();
    return entry != null ? entry.getName() : null;
  }

  /**
   * Renames the selected measurement.
   */
  public void modifySelectedMeasurement(final String name) {
    final RoomMeasurementTracker.Entry entry = getSelectedMeasurement();
    if (entry == null) {
      return;
    }
    changeMeasurementStores(new Runnable() {
        public void run() {
          RoomMeasurementDivisions.Annotation annotation = entry.annotation.withName(name,
              entry.annotation.presentation);
          if (entry.isApartment()) {
            home.setProperty(ApartmentMeasurements.PROPERTY, ApartmentMeasurements.put(
                home.getProperty(ApartmentMeasurements.PROPERTY), entry.apartment.withAnnotation(annotation)));
          } else {
            home.setProperty(RoomMeasurementDivisions.PROPERTY, RoomMeasurementDivisions.put(
                home.getProperty(RoomMeasurementDivisions.PROPERTY), entry.record.withAnnotation(annotation)));
          }
        }
      }, "undoModifyMeasurementName");
  }

  /**
   * Measures again the selected room measurement from the walls as they are now, and keeps it.
   */
  public void reviewSelectedMeasurement() {
    final RoomMeasurementTracker.Entry entry = getSelectedMeasurement();
    if (entry == null) {
      return;
    } else if (entry.isApartment()) {
      reviewApartment(entry.apartment);
      return;
    }
    RoomMeasurementDivisions.Record record = entry.record;
    Level level = getLevel(record.levelId);
    Map<String, RoomMeasurementAnchors.WallGeometry> walls = RoomMeasurementAnchors.capture(this.home, level);
    Remeasurement measure = remeasure(record.anchors, record.x, record.y, record.options, walls,
        RoomBoundaryAnalysis.capture(this.home, level));
    if (measure == null) {
      return;
    }
    final RoomMeasurementDivisions.Record reviewed = new RoomMeasurementDivisions.Record(record.id,
        measure.x, measure.y, measure.options, measure.result, measure.anchors,
        new RoomMeasurementDivisions.Annotation(record.annotation.name, record.annotation.presentation,
            record.annotation.dx, record.annotation.dy, measure.result.areaCm2));
    changeMeasurementStores(new Runnable() {
        public void run() {
          home.setProperty(RoomMeasurementDivisions.PROPERTY,
              RoomMeasurementDivisions.put(home.getProperty(RoomMeasurementDivisions.PROPERTY), reviewed));
        }
      }, "undoReviewMeasurementName");
  }

  /**
   * Measures again each room of an apartment from the walls as they are now, and keeps it.
   */
  private void reviewApartment(ApartmentMeasurements.Record record) {
    Level level = getLevel(record.levelId);
    RoomBoundaryAnalysis.Snapshot snapshot = RoomBoundaryAnalysis.capture(this.home, level);
    Map<String, RoomMeasurementAnchors.WallGeometry> walls = RoomMeasurementAnchors.capture(this.home, level);
    List<ApartmentMeasurements.Component> components = new ArrayList<ApartmentMeasurements.Component>();
    for (ApartmentMeasurements.Component component : record.components) {
      Remeasurement measure = remeasure(component.anchors, component.x, component.y, component.options,
          walls, snapshot);
      if (measure == null) {
        return;
      }
      components.add(new ApartmentMeasurements.Component(measure.x, measure.y, measure.options,
          measure.anchors));
    }
    final ApartmentMeasurements.Record reviewed = record.withComponents(components);
    changeMeasurementStores(new Runnable() {
        public void run() {
          home.setProperty(ApartmentMeasurements.PROPERTY,
              ApartmentMeasurements.put(home.getProperty(ApartmentMeasurements.PROPERTY), reviewed));
        }
      }, "undoReviewMeasurementName");
  }

  /**
   * A space measured again: its point, options and result, and the anchors computed for it.
   */
  private static final class Remeasurement {
    double x;
    double y;
    RoomBoundaryAnalysis.Options options;
    RoomBoundaryAnalysis.Result result;
    RoomMeasurementAnchors anchors;
  }

  /**
   * Measures again the space at a point kept by a measurement, moved by its anchors when they
   * still resolve on the walls as they are now. Returns <code>null</code> when the space can't be
   * measured any more, as when a cut lost its walls.
   */
  private static Remeasurement remeasure(RoomMeasurementAnchors anchors, double x, double y,
                                         RoomBoundaryAnalysis.Options options,
                                         Map<String, RoomMeasurementAnchors.WallGeometry> walls,
                                         RoomBoundaryAnalysis.Snapshot snapshot) {
    Remeasurement measure = new Remeasurement();
    measure.x = x;
    measure.y = y;
    measure.options = options;
    if (anchors != null) {
      RoomMeasurementAnchors.Resolution resolution = RoomMeasurementAnchors.resolve(anchors, options, walls, snapshot);
      if (resolution.result != null) {
        measure.result = resolution.result;
        measure.x = resolution.x;
        measure.y = resolution.y;
        measure.options = resolution.options;
      }
    }
    try {
      if (measure.result == null) {
        measure.result = RoomBoundaryAnalysis.analyze(snapshot, measure.x, measure.y, measure.options);
      }
    } catch (IllegalArgumentException ex) {
      return null;
    }
    if (measure.result.getContours().isEmpty()) {
      return null;
    }
    measure.anchors = RoomMeasurementAnchors.compute(walls, measure.x, measure.y, measure.options, measure.result);
    return measure;
  }

  /**
   * Removes the selected measurement.
   */
  public void removeSelectedMeasurement() {
    final RoomMeasurementTracker.Entry entry = getSelectedMeasurement();
    if (entry != null) {
      changeMeasurementStores(new Runnable() {
          public void run() {
            removeMeasurement(entry.id);
          }
        }, "undoRemoveMeasurementName");
      this.home.setSelectedItems(Collections.<Selectable>emptyList());
    }
  }

  /**
   * Returns where the label of a measurement is drawn: where its contours leave it the most room
   * while the user didn't move it, else at its point plus its offset.
   */
  public float [] getMeasurementLabelLocation(RoomMeasurementTracker.Entry entry) {
    float [] location = this.measurementLabelLocations.get(entry);
    if (location == null) {
      location = new float [] {entry.getX(), entry.getY()};
      if (entry.annotation.dx == 0 && entry.annotation.dy == 0 && !entry.contours.isEmpty()) {
        try {
          MeasurementTotalPlacement placement = MeasurementTotalPlacement.place(entry.contours,
              new double [] {entry.baseX, entry.baseY});
          if (placement != null) {
            location = new float [] {(float)placement.x, (float)placement.y};
          }
        } catch (RuntimeException ex) {
          // The label stays at its point
        }
      }
      this.measurementLabelLocations.put(entry, location);
    }
    return location.clone();
  }

  /**
   * Returns <code>true</code> if the text of the label of a measurement is at (x, y), its
   * extent being estimated from the size of the default room text.
   */
  private boolean isMeasurementLabelAt(RoomMeasurementTracker.Entry entry, float x, float y, float margin) {
    float [] location = getMeasurementLabelLocation(entry);
    float fontSize = this.preferences.getDefaultTextStyle(Room.class).getFontSize();
    int lines = entry.annotation.presentation == RoomMeasurementDivisions.NAME_AND_AREA
        && entry.getName() != null ? 2 : 1;
    int characters = Math.max(10, entry.getName() != null && lines == 2 ? entry.getName().length() : 0);
    float halfWidth = characters * 0.3f * fontSize + margin;
    return Math.abs(x - location [0]) <= halfWidth
        && y >= location [1] - ((lines - 1) * 1.2f + 1) * fontSize - margin
        && y <= location [1] + 0.3f * fontSize + margin;
  }

  /**
   * Returns <code>true</code> while a measurement tool has a step of its measurement to undo.
   */
  public boolean isMeasurementStepUndoable() {
    return this.state instanceof MeasurementState && ((MeasurementState)this.state).isStepUndoable();
  }

  /**
   * Undoes the last step of the measurement in progress.
   */
  public void undoMeasurementStep() {
    if (isMeasurementStepUndoable()) {
      ((MeasurementState)this.state).undoStep();
    }
  }

  /**
   * Returns the level of the given id, or <code>null</code>.
   */
  Level getLevel(String levelId) {
    for (Level level : this.home.getLevels()) {
      if (level.getId().equals(levelId)) {
        return level;
      }
    }
    return null;
  }

  // Text styles

  /**
   * Toggles bold, toggles italic, or changes the size of the texts of the selection.
   */
  public void modifySelectedTextStyle(final TextStyleChange change) {
    final Map<Object, TextStyle []> oldStyles = new IdentityHashMap<Object, TextStyle []>();
    for (Selectable item : this.home.getSelectedItems()) {
      if (item instanceof Label) {
        oldStyles.put(item, new TextStyle [] {((Label)item).getStyle()});
      } else if (item instanceof Room) {
        oldStyles.put(item, new TextStyle [] {((Room)item).getNameStyle(), ((Room)item).getAreaStyle()});
      } else if (item instanceof DimensionLine) {
        oldStyles.put(item, new TextStyle [] {((DimensionLine)item).getLengthStyle()});
      } else if (item instanceof HomePieceOfFurniture) {
        oldStyles.put(item, new TextStyle [] {((HomePieceOfFurniture)item).getNameStyle()});
      }
    }
    if (oldStyles.isEmpty()) {
      return;
    }
    final Map<Object, TextStyle []> newStyles = new IdentityHashMap<Object, TextStyle []>();
    for (Map.Entry<Object, TextStyle []> entry : oldStyles.entrySet()) {
      TextStyle [] styles = entry.getValue().clone();
      for (int i = 0; i < styles.length; i++) {
        TextStyle style = styles [i] != null
            ? styles [i]
            : this.preferences.getDefaultTextStyle(((Selectable)entry.getKey()).getClass());
        styles [i] = change.apply(style);
      }
      newStyles.put(entry.getKey(), styles);
    }
    setTextStyles(newStyles);
    this.undoSupport.postEdit(new LocalizedUndoableEdit(this.preferences, PlanController.class, "undoModifyTextStyleName") {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          setTextStyles(oldStyles);
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          setTextStyles(newStyles);
        }
      });
  }

  private static void setTextStyles(Map<Object, TextStyle []> styles) {
    for (Map.Entry<Object, TextStyle []> entry : styles.entrySet()) {
      Object item = entry.getKey();
      TextStyle [] style = entry.getValue();
      if (item instanceof Label) {
        ((Label)item).setStyle(style [0]);
      } else if (item instanceof Room) {
        ((Room)item).setNameStyle(style [0]);
        ((Room)item).setAreaStyle(style [1]);
      } else if (item instanceof DimensionLine) {
        ((DimensionLine)item).setLengthStyle(style [0]);
      } else {
        ((HomePieceOfFurniture)item).setNameStyle(style [0]);
      }
    }
  }

  // Modification of the selected items

  /**
   * Gives the selected walls the given thickness and height, a <code>null</code> value keeping the
   * value of each wall. Returns <code>false</code> and changes nothing when a size is 0 or less.
   */
  public boolean modifySelectedWalls(final Float thickness, final Float height) {
    if (!isPositive(thickness, height)) {
      return false;
    }
    modifySelectedItems(Wall.class, "undoModifyWallsName", wall -> {
        if (thickness != null) {
          wall.setThickness(thickness);
        }
        if (height != null) {
          wall.setHeight(height);
          if (wall.getHeightAtEnd() != null) {
            wall.setHeightAtEnd(height);
          }
        }
      });
    return true;
  }

  /**
   * Gives the selected rooms the given name and area visibility, a <code>null</code> value
   * keeping the value of each room.
   */
  public void modifySelectedRooms(final String name, final Boolean areaVisible) {
    modifySelectedItems(Room.class, "undoModifyRoomsName", room -> {
        if (name != null) {
          room.setName(name);
        }
        if (areaVisible != null) {
          room.setAreaVisible(areaVisible);
        }
      });
  }

  /**
   * Gives the selected pieces the given name, sizes, elevation and angle in radians, a
   * <code>null</code> value keeping the value of each piece. The sizes of a piece that isn't
   * resizable are kept. Returns <code>false</code> and changes nothing when a size is 0 or less.
   */
  public boolean modifySelectedFurniture(final String name, final Float width, final Float depth,
                                         final Float height, final Float elevation, final Float angle) {
    if (!isPositive(width, depth, height)) {
      return false;
    }
    modifySelectedItems(HomePieceOfFurniture.class, "undoModifyFurnitureName", piece -> {
        if (name != null) {
          piece.setName(name);
        }
        if (piece.isResizable()) {
          if (width != null) {
            piece.setWidth(width);
          }
          if (depth != null) {
            piece.setDepth(depth);
          }
          if (height != null) {
            piece.setHeight(height);
          }
        }
        if (elevation != null) {
          piece.setElevation(elevation);
        }
        if (angle != null) {
          piece.setAngle(angle);
        }
      });
    return true;
  }

  /**
   * Gives the selected polylines the given thickness and RGB color, a <code>null</code> value
   * keeping the value of each polyline. Returns <code>false</code> and changes nothing when the
   * thickness is 0 or less.
   */
  public boolean modifySelectedPolylines(final Float thickness, final Integer color) {
    if (!isPositive(thickness)) {
      return false;
    }
    modifySelectedItems(Polyline.class, "undoModifyPolylinesName", polyline -> {
        if (thickness != null) {
          polyline.setThickness(thickness);
        }
        if (color != null) {
          polyline.setColor(color);
        }
      });
    return true;
  }

  /**
   * Gives the selected dimension lines the given offset.
   */
  public void modifySelectedDimensionLines(final float offset) {
    modifySelectedItems(DimensionLine.class, "undoModifyDimensionLinesName",
        dimensionLine -> dimensionLine.setOffset(offset));
  }

  /**
   * Gives the selected labels the given text.
   */
  public void modifySelectedLabels(final String text) {
    modifySelectedItems(Label.class, "undoModifyLabelsName", label -> label.setText(text));
  }

  /**
   * Gives the compass of the home the given place on Earth, angles in radians, as an undoable
   * edit recorded only when something changes.
   */
  public void modifyCompass(float latitude, float longitude, float northDirection, String timeZone) {
    final Compass compass = this.home.getCompass();
    final Object [] before = {compass.getLatitude(), compass.getLongitude(), compass.getNorthDirection(),
        compass.getTimeZone()};
    final Object [] after = {latitude, longitude, northDirection, timeZone};
    // The same place and north direction record no edit
    if (isSameAngle(latitude, compass.getLatitude()) && isSameAngle(longitude, compass.getLongitude())
        && isSameAngle(northDirection, compass.getNorthDirection()) && Objects.equals(timeZone, compass.getTimeZone())) {
      return;
    }
    setCompass(compass, after);
    this.undoSupport.postEdit(new LocalizedUndoableEdit(this.preferences, PlanController.class, "undoModifyCompassName") {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          setCompass(compass, before);
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          setCompass(compass, after);
        }
      });
  }

  private static void setCompass(Compass compass, Object [] values) {
    compass.setLatitude((Float)values [0]);
    compass.setLongitude((Float)values [1]);
    compass.setNorthDirection((Float)values [2]);
    compass.setTimeZone((String)values [3]);
  }

  /**
   * Returns <code>true</code> if the angles in radians differ by less than 1E-5, a turn more or less,
   * as they do once shown in degrees in a dialog and read back.
   */
  private static boolean isSameAngle(double angle1, double angle2) {
    return Math.abs(Math.IEEEremainder(angle1 - angle2, 2 * Math.PI)) < 1E-5;
  }

  private static boolean isPositive(Float ... sizes) {
    for (Float size : sizes) {
      if (size != null && !(size > 0)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Applies a modification to the selected items of the given class, as one undoable edit, recorded
   * only when something changes.
   */
  private <T extends Selectable> void modifySelectedItems(Class<T> type, String presentationNameKey,
                                                          Consumer<T> modification) {
    List<T> items = Home.getSubList(this.home.getSelectedItems(), type);
    if (items.isEmpty()) {
      return;
    }
    // The doors and windows of modified walls follow their new thickness
    OpeningWallFollow openingFollow = new OpeningWallFollow(this.home, Home.getSubList(items, Wall.class),
        this.home.getSelectedItems());
    final ModifiedItems before = new ModifiedItems(items);
    this.home.getAssociativeDimensionManager().beginUpdate();
    try {
      for (T item : items) {
        modification.accept(item);
      }
      openingFollow.update();
    } finally {
      this.home.getAssociativeDimensionManager().endUpdate();
    }
    final ModifiedItems after = new ModifiedItems(items);
    final UndoableEdit openingsEdit = openingFollow.createEdit(this.preferences, PlanController.class, presentationNameKey);
    if (openingsEdit == null && after.isSameAs(before)) {
      return;
    }
    this.undoSupport.postEdit(new LocalizedUndoableEdit(this.preferences, PlanController.class, presentationNameKey) {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          before.restore(home);
          if (openingsEdit != null) {
            openingsEdit.undo();
          }
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          after.restore(home);
          if (openingsEdit != null) {
            openingsEdit.redo();
          }
        }
      });
  }

  /**
   * The geometry of modified items, with the values their modify dialogs edit.
   */
  private static class ModifiedItems {
    private final List<? extends Selectable> items;
    private final ObjectGroups.Geometry geometry;
    private final Map<Object, Object []> values = new IdentityHashMap<Object, Object []>();

    ModifiedItems(List<? extends Selectable> items) {
      this.items = items;
      this.geometry = new ObjectGroups.Geometry(items);
      for (Selectable item : items) {
        if (item instanceof Wall) {
          this.values.put(item, new Object [] {((Wall)item).getHeight(), ((Wall)item).getHeightAtEnd()});
        } else if (item instanceof Room) {
          this.values.put(item, new Object [] {((Room)item).getName(), ((Room)item).isAreaVisible()});
        } else if (item instanceof HomePieceOfFurniture) {
          this.values.put(item, new Object [] {((HomePieceOfFurniture)item).getName()});
        } else if (item instanceof Polyline) {
          this.values.put(item, new Object [] {((Polyline)item).getThickness(), ((Polyline)item).getColor()});
        } else if (item instanceof Label) {
          this.values.put(item, new Object [] {((Label)item).getText()});
        }
      }
    }

    /**
     * Returns <code>true</code> if the items had the same geometry and values in <code>other</code>.
     */
    boolean isSameAs(ModifiedItems other) {
      for (Selectable item : this.items) {
        if (!Arrays.deepEquals(this.geometry.get(item), other.geometry.get(item))
            || !Arrays.deepEquals(this.values.get(item), other.values.get(item))) {
          return false;
        }
      }
      return true;
    }

    void restore(Home home) {
      home.getAssociativeDimensionManager().beginUpdate();
      try {
        this.geometry.restore();
        for (Map.Entry<Object, Object []> entry : this.values.entrySet()) {
          Object item = entry.getKey();
          Object [] value = entry.getValue();
          if (item instanceof Wall) {
            ((Wall)item).setHeight((Float)value [0]);
            ((Wall)item).setHeightAtEnd((Float)value [1]);
          } else if (item instanceof Room) {
            ((Room)item).setName((String)value [0]);
            ((Room)item).setAreaVisible((Boolean)value [1]);
          } else if (item instanceof HomePieceOfFurniture) {
            ((HomePieceOfFurniture)item).setName((String)value [0]);
          } else if (item instanceof Polyline) {
            ((Polyline)item).setThickness((Float)value [0]);
            ((Polyline)item).setColor((Integer)value [1]);
          } else {
            ((Label)item).setText((String)value [0]);
          }
        }
      } finally {
        home.getAssociativeDimensionManager().endUpdate();
      }
    }
  }

  /**
   * A change of text style.
   */
  public enum TextStyleChange {
    TOGGLE_BOLD, TOGGLE_ITALIC, INCREASE_SIZE, DECREASE_SIZE;

    TextStyle apply(TextStyle style) {
      switch (this) {
        case TOGGLE_BOLD :
          return style.deriveBoldStyle(!style.isBold());
        case TOGGLE_ITALIC :
          return style.deriveItalicStyle(!style.isItalic());
        case INCREASE_SIZE :
          return style.deriveStyle(style.getFontSize() * 1.25f);
        default :
          return style.deriveStyle(style.getFontSize() / 1.25f);
      }
    }
  }

  /**
   * Helper computing distances between points.
   */
  private static final class Point {
    static double distance(double x1, double y1, double x2, double y2) {
      return Math.hypot(x2 - x1, y2 - y1);
    }
  }
}

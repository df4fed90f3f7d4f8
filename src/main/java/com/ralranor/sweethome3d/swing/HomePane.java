/*
 * Builds the main window content of one home as a Swing root pane: menu bar, toolbar, a split of
 * the plan above the 3D view, a furniture catalog list and a status label. Every command is a
 * ResourceAction stored in the pane's action map under its ActionType, so the actions are created
 * first and the plan panel, context menu, menus and toolbar all read them from that map. Commands
 * go to the HomeController, its PlanController or furniture controller, or to dialogs opened here.
 * Listeners on the home selection, plan mode, home name and modified flag, and the magnetism
 * preference keep enabled states, mode buttons and the window title in step. As the HomeView it
 * shows the controller's messages and confirmations and opens or closes windows, and when no home
 * window is left displayable, closeView ends the process.
 */
package com.ralranor.sweethome3d.swing;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.time.ZoneId;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.TransferHandler;
import javax.swing.WindowConstants;

import com.ralranor.sweethome3d.io.DefaultFurnitureCatalog;
import com.ralranor.sweethome3d.model.CatalogDoorOrWindow;
import com.ralranor.sweethome3d.model.CatalogPieceOfFurniture;
import com.ralranor.sweethome3d.model.Compass;
import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.DimensionLineReference;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.ObserverCamera;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.model.WallFaceSpan;
import com.ralranor.sweethome3d.viewcontroller.ContentManager;
import com.ralranor.sweethome3d.viewcontroller.HomeController;
import com.ralranor.sweethome3d.viewcontroller.HomeView;
import com.ralranor.sweethome3d.viewcontroller.PlanController;
import com.ralranor.sweethome3d.viewcontroller.ToolHelp;

/**
 * The content of the main window of a home: its menus, its toolbar, the plan beside the place
 * of the 3D view, the furniture catalog and the status bar. Its actions are kept in its action
 * map, keyed by {@link HomeView.ActionType}.
 */
public class HomePane extends JRootPane implements HomeView {
  private static final long serialVersionUID = 1L;

  /**
   * Maps each plan-mode command to the plan mode it selects. These keys decide which commands get
   * an action only when the controller supports the mode, and which become radio menu items and
   * toolbar toggles; EnumMap iterates them in ActionType declaration order.
   */
  private static final Map<ActionType, PlanController.Mode> MODES = new EnumMap<ActionType, PlanController.Mode>(ActionType.class);
  static {
    MODES.put(ActionType.SELECT, PlanController.Mode.SELECTION);
    MODES.put(ActionType.PAN, PlanController.Mode.PANNING);
    MODES.put(ActionType.CREATE_WALLS, PlanController.Mode.WALL_CREATION);
    MODES.put(ActionType.CREATE_ROOMS, PlanController.Mode.ROOM_CREATION);
    MODES.put(ActionType.CREATE_ROOMS_WITH_WALLS, PlanController.Mode.ROOM_WITH_WALLS_CREATION);
    MODES.put(ActionType.CREATE_POLYLINES, PlanController.Mode.POLYLINE_CREATION);
    MODES.put(ActionType.CREATE_DIMENSION_LINES, PlanController.Mode.DIMENSION_LINE_CREATION);
    MODES.put(ActionType.CREATE_LABELS, PlanController.Mode.LABEL_CREATION);
    MODES.put(ActionType.PLACE_DOOR, PlanController.Mode.DOOR_PLACEMENT);
    MODES.put(ActionType.PLACE_WINDOW, PlanController.Mode.WINDOW_PLACEMENT);
    MODES.put(ActionType.REMOVE_WALLS, PlanController.Mode.WALL_REMOVAL);
    MODES.put(ActionType.RESIZE_ROOM, PlanController.Mode.ROOM_RESIZE);
    MODES.put(ActionType.MEASURE_ROOM, PlanController.Mode.ROOM_MEASUREMENT);
    MODES.put(ActionType.MEASURE_APARTMENT, PlanController.Mode.APARTMENT_MEASUREMENT);
  }

  private final Home                    home;
  private final UserPreferences         preferences;
  private final HomeController          controller;
  private final PlanController          planController;
  private final MultipleLevelsPlanPanel planPanel;
  /**
   * Menu item of each plan mode, looked up by the mode listener to mark the current mode in the
   * menus.
   */
  private final Map<PlanController.Mode, JRadioButtonMenuItem> modeMenuItems =
      new EnumMap<PlanController.Mode, JRadioButtonMenuItem>(PlanController.Mode.class);
  /**
   * Keeps at most one mode menu item selected; the toolbar toggles use a separate, local group.
   */
  private final ButtonGroup modeMenuGroup = new ButtonGroup();
  /**
   * Toolbar toggle of each plan mode, kept in step with the controller's mode like the menu items.
   */
  private final Map<PlanController.Mode, JToggleButton> modeButtons =
      new EnumMap<PlanController.Mode, JToggleButton>(PlanController.Mode.class);
  private HomeComponent3D               component3D;
  /**
   * The open solar study dialog, or null when none is open; it lets showSolarStudy reuse one
   * dialog per pane.
   */
  private JDialog                       solarStudyDialog;
  /**
   * Registered only while the pane is displayable, in addNotify and removeNotify, and refreshes
   * which of the two magnetism commands is enabled.
   */
  private final PropertyChangeListener  magnetismListener = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent ev) {
        updateMagnetismActions();
      }
    };

  public HomePane(Home home, UserPreferences preferences, HomeController controller) {
    this.home = home;
    this.preferences = preferences;
    this.controller = controller;
    this.planController = controller.getPlanController();
    // Actions must exist before the plan panel, which receives the ADD_LEVEL action, and before
    // the context menu, menu bar and toolbar, which read the action map.
    createActions();
    this.planPanel = new MultipleLevelsPlanPanel(home, preferences, this.planController,
        getActionMap().get(ActionType.ADD_LEVEL));
    PlanComponent planComponent = this.planPanel.getPlanComponent();
    // The context popup gets the same action map, so its items share enabled states with the menus
    // and toolbar.
    new PlanContextPopupMenu(home, preferences, controller, getActionMap()).install(planComponent);
    installTransferHandler(planComponent);
    JMenuBar menuBar = createMenuBar();
    CommandMenuStyle.install(menuBar);
    setJMenuBar(menuBar);
    JComponent content = (JComponent)getContentPane();
    content.setLayout(new BorderLayout());
    content.add(createToolBar(), BorderLayout.NORTH);
    // The plan gets 60% of any extra height when the split resizes, and continuous layout redraws
    // both sides while the divider is dragged.
    JSplitPane planAnd3D = new JSplitPane(JSplitPane.VERTICAL_SPLIT, this.planPanel, create3DView());
    planAnd3D.setResizeWeight(0.6);
    planAnd3D.setContinuousLayout(true);
    // The catalog list is created fresh here and joined to the plan and 3D split inside the
    // auto-hiding pane.
    content.add(new AutoHideCatalogPane(planAnd3D, createCatalogComponent(), home, preferences, controller),
        BorderLayout.CENTER);
    McpStatusLabel status = new McpStatusLabel(home, preferences);
    status.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
    content.add(status, BorderLayout.SOUTH);
    // Listeners go on only once the menus and toolbar exist, because the mode listener reads
    // modeButtons and modeMenuItems.
    addListeners();
    // The controller gets this pane as its view before the first state update below.
    controller.setView(this);
    // Sets the initial enabled state of selection commands; it runs last since it reads actions
    // from every part built above.
    updateSelectionActions();
  }

  /**
   * Returns the panel of the plan of this pane.
   */
  public MultipleLevelsPlanPanel getPlanPanel() {
    return this.planPanel;
  }

  /**
   * Localized text of this pane for a key, with the arguments filled in by the preferences.
   */
  private String text(String key, Object ... args) {
    return this.preferences.getLocalizedString(HomePane.class, key, args);
  }

  /**
   * Turns the IllegalArgumentException thrown for an unknown key into null, so optional resource
   * keys may be absent.
   */
  private String optionalText(String key) {
    try {
      return text(key);
    } catch (IllegalArgumentException ex) {
      return null;
    }
  }

  // Actions

  /**
   * An action named by the texts of this pane keyed by its type.
   */
  private class ResourceAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    private final Runnable runnable;

    /**
     * Reads its texts from keys named after the type, such as "SAVE.Name" or
     * "SAVE.AcceleratorKey"; only the name uses text(), so a missing name key is not caught, while
     * the other keys are optional.
     */
    ResourceAction(ActionType type, Runnable runnable) {
      super(text(type.name() + ".Name"), new ArestraToolbarIcon(type.name(), 16, 16));
      this.runnable = runnable;
      putValue("ResourceClass", HomePane.class);
      putValue("ResourcePrefix", type.name());
      // The short description becomes the tooltip of buttons built on this action, which is why
      // the toolbar only falls back to the name when no description exists.
      String description = optionalText(type.name() + ".ShortDescription");
      if (description != null) {
        putValue(SHORT_DESCRIPTION, description);
      }
      String popup = optionalText(type.name() + ".Popup");
      if (popup != null) {
        putValue("Popup", popup);
      }
      String accelerator = optionalText(type.name() + ".AcceleratorKey");
      if (accelerator != null) {
        putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(accelerator));
      }
      String mnemonic = optionalText(type.name() + ".MnemonicKey");
      if (mnemonic != null) {
        // Only the key code of the parsed stroke is kept as mnemonic; modifiers in the text are
        // dropped.
        putValue(MNEMONIC_KEY, Integer.valueOf(KeyStroke.getKeyStroke(mnemonic).getKeyCode()));
      }
    }

    public void actionPerformed(ActionEvent ev) {
      this.runnable.run();
    }
  }

  /**
   * Putting a second action under the same type replaces the first one.
   */
  private void createAction(ActionType type, Runnable runnable) {
    getActionMap().put(type, new ResourceAction(type, runnable));
  }

  private void createActions() {
    // Local copies let the lambdas below use the controllers without going through fields.
    final HomeController controller = this.controller;
    final PlanController plan = this.planController;
    createAction(ActionType.NEW_HOME, () -> controller.newHome());
    createAction(ActionType.OPEN, () -> controller.open());
    createAction(ActionType.SAVE, () -> controller.save());
    createAction(ActionType.SAVE_AS, () -> controller.saveAs());
    createAction(ActionType.IMPORT, () -> ContentImportDialog.open(this, this.home, controller));
    createAction(ActionType.PLAN_SHEETS, () -> PlanSheetsPanel.show(this.home, this.preferences, controller, this));
    createAction(ActionType.EXPORT_TO_DXF, () -> CadPlanExport.export(controller, false));
    createAction(ActionType.EXPORT_TO_DWG, () -> CadPlanExport.export(controller, true));
    createAction(ActionType.CLOSE, () -> controller.close());
    createAction(ActionType.EXIT, () -> exit());
    createAction(ActionType.UNDO, () -> controller.undo());
    createAction(ActionType.REDO, () -> controller.redo());
    createAction(ActionType.CUT, () -> controller.cut());
    createAction(ActionType.COPY, () -> controller.copy());
    createAction(ActionType.PASTE, () -> paste());
    createAction(ActionType.PASTE_TO_GROUP, () -> controller.pasteToGroup());
    createAction(ActionType.DELETE, () -> controller.delete());
    createAction(ActionType.SELECT_ALL, () -> plan.selectAll());
    // An unsupported mode gets no action, so getAction returns null for it and the menus, toolbar
    // and setEnabled skip that command.
    for (final Map.Entry<ActionType, PlanController.Mode> entry : MODES.entrySet()) {
      if (plan.isModeSupported(entry.getValue())) {
        createAction(entry.getKey(), () -> plan.setMode(entry.getValue()));
      }
    }
    // A new default catalog is built on each use to look up the free opening by its identifier,
    // and the piece is then placed like any catalog door or window.
    createAction(ActionType.PLACE_FREE_OPENING, () -> placeOpening((CatalogDoorOrWindow)
        new DefaultFurnitureCatalog().getPieceOfFurnitureWithId("zavia.basic.v1.free-opening")));
    createAction(ActionType.SAVE_ROOM_MEASUREMENT, () -> plan.finish());
    createAction(ActionType.ZOOM_IN, () -> this.planPanel.getPlanComponent().zoomIn());
    createAction(ActionType.ZOOM_OUT, () -> this.planPanel.getPlanComponent().zoomOut());
    createAction(ActionType.ENABLE_MAGNETISM, () -> setMagnetism(true));
    createAction(ActionType.DISABLE_MAGNETISM, () -> setMagnetism(false));
    createAction(ActionType.ADD_LEVEL, () -> plan.addLevel());
    createAction(ActionType.JOIN_WALLS, () -> plan.joinSelectedWalls());
    createAction(ActionType.ROTATE_OBJECTS, () -> rotateSelection());
    createAction(ActionType.FLIP_HORIZONTALLY, () -> plan.flipSelectedItems(true));
    createAction(ActionType.FLIP_VERTICALLY, () -> plan.flipSelectedItems(false));
    // Room point commands are run by the context menu with the clicked point
    createAction(ActionType.ADD_ROOM_POINT, () -> { });
    createAction(ActionType.DELETE_ROOM_POINT, () -> { });
    createAction(ActionType.RECOMPUTE_ROOM_POINTS, () -> { });
    createAction(ActionType.TOGGLE_BOLD_STYLE, () -> plan.modifySelectedTextStyle(PlanController.TextStyleChange.TOGGLE_BOLD));
    createAction(ActionType.TOGGLE_ITALIC_STYLE, () -> plan.modifySelectedTextStyle(PlanController.TextStyleChange.TOGGLE_ITALIC));
    createAction(ActionType.INCREASE_TEXT_SIZE, () -> plan.modifySelectedTextStyle(PlanController.TextStyleChange.INCREASE_SIZE));
    createAction(ActionType.DECREASE_TEXT_SIZE, () -> plan.modifySelectedTextStyle(PlanController.TextStyleChange.DECREASE_SIZE));
    createAction(ActionType.MODIFY_ROOM_MEASUREMENT, () -> renameMeasurement());
    createAction(ActionType.REVIEW_ROOM_MEASUREMENT, () -> plan.reviewSelectedMeasurement());
    createAction(ActionType.REMOVE_ROOM_MEASUREMENT, () -> plan.removeSelectedMeasurement());
    createAction(ActionType.ADJUST_DIMENSION, () -> adjustDimension());
    // One dialog helper is shared by all six modify commands.
    final ModifyItemsDialog modifyItems = new ModifyItemsDialog(this, this.preferences, plan);
    createAction(ActionType.MODIFY_WALL, () -> modifyItems.modifyWalls());
    createAction(ActionType.MODIFY_ROOM, () -> modifyItems.modifyRooms());
    createAction(ActionType.MODIFY_FURNITURE, () -> modifyItems.modifyFurniture());
    createAction(ActionType.MODIFY_POLYLINE, () -> modifyItems.modifyPolylines());
    createAction(ActionType.MODIFY_DIMENSION_LINE, () -> modifyItems.modifyDimensionLines());
    createAction(ActionType.MODIFY_LABEL, () -> modifyItems.modifyLabels());
    createAction(ActionType.MODIFY_COMPASS, () -> editLocation());
    createAction(ActionType.RESET_FURNITURE_ELEVATION, () -> controller.getFurnitureController().resetFurnitureElevation());
    createAction(ActionType.CYCLE_ORIENTATION, () -> plan.cycleOrientation());
    createAction(ActionType.REVERSE_WALL_DIRECTION, () -> plan.reverseSelectedWallsDirection());
    createAction(ActionType.SPLIT_WALL, () -> plan.splitSelectedWall());
    createAction(ActionType.CYCLE_FURNITURE_TYPE, () -> controller.getFurnitureController().cycleSelectedFurnitureType());
    createAction(ActionType.UNGROUP_FURNITURE, () -> controller.getFurnitureController().ungroupSelectedFurniture());
    createAction(ActionType.CREATE_MEASURE_DIMENSIONS, () -> plan.createMeasureDimensions());
    createAction(ActionType.PASTE_STYLE, () -> controller.pasteStyle());
    createAction(ActionType.SOLAR_STUDY, () -> showSolarStudy());
    createAction(ActionType.MODIFY_OBSERVER, () -> modifyObserver());
    createAction(ActionType.ABOUT, () -> showAbout());
  }

  private Action getAction(ActionType type) {
    return getActionMap().get(type);
  }

  /**
   * Does nothing for a type without an action, such as an unsupported plan mode.
   */
  public void setEnabled(ActionType actionType, boolean enabled) {
    Action action = getAction(actionType);
    if (action != null) {
      action.setEnabled(enabled);
    }
  }

  /**
   * A null text leaves the bare command name, as setActionName shows.
   */
  public void setUndoRedoName(String undoText, String redoText) {
    setActionName(ActionType.UNDO, undoText);
    setActionName(ActionType.REDO, redoText);
  }

  private void setActionName(ActionType type, String editName) {
    Action action = getAction(type);
    if (action != null) {
      String name = text(type.name() + ".Name");
      // With a name "Undo" and an edit name "Move", the action reads "Undo Move"; with a null edit
      // name it reads "Undo".
      action.putValue(Action.NAME, editName != null ? name + " " + editName : name);
    }
  }

  /**
   * Enables the actions that act on the selection.
   */
  private void updateSelectionActions() {
    // Commands in the list below only need a nonempty selection; the others ask the controllers
    // whether the selection fits.
    List<Selectable> selection = this.home.getSelectedItems();
    boolean selected = !selection.isEmpty();
    setEnabled(ActionType.JOIN_WALLS, this.planController.isSelectedWallsJoinEffective());
    for (ActionType type : new ActionType [] {ActionType.ROTATE_OBJECTS, ActionType.FLIP_HORIZONTALLY,
        ActionType.FLIP_VERTICALLY, ActionType.TOGGLE_BOLD_STYLE, ActionType.TOGGLE_ITALIC_STYLE,
        ActionType.INCREASE_TEXT_SIZE, ActionType.DECREASE_TEXT_SIZE, ActionType.ADD_ROOM_POINT,
        ActionType.DELETE_ROOM_POINT, ActionType.RECOMPUTE_ROOM_POINTS, ActionType.MODIFY_ROOM_MEASUREMENT,
        ActionType.REVIEW_ROOM_MEASUREMENT, ActionType.REMOVE_ROOM_MEASUREMENT, ActionType.ADJUST_DIMENSION,
        ActionType.RESET_FURNITURE_ELEVATION, ActionType.CYCLE_ORIENTATION}) {
      setEnabled(type, selected);
    }
    setEnabled(ActionType.REVERSE_WALL_DIRECTION, this.planController.isWallDirectionReversible());
    setEnabled(ActionType.SPLIT_WALL, this.planController.isWallSplittable());
    setEnabled(ActionType.CYCLE_FURNITURE_TYPE, this.controller.getFurnitureController().isFurnitureTypeCyclable());
    setEnabled(ActionType.UNGROUP_FURNITURE, this.controller.getFurnitureController().isFurnitureUngroupable());
    setEnabled(ActionType.CREATE_MEASURE_DIMENSIONS, this.planController.isMeasureDimensionsCreatable());
    // Clipboard commands are left to the controller, which decides them from the same selection
    // change.
    this.controller.enableClipboardActions();
  }

  private void addListeners() {
    this.home.addPropertyChangeListener(Home.Property.SELECTION, new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent ev) {
          updateSelectionActions();
        }
      });
    // The mode can change from places other than these buttons, so the matching toggle and menu
    // item are selected here; their button groups then clear the previously selected ones.
    this.planController.addPropertyChangeListener(PlanController.Property.MODE, new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent ev) {
          JToggleButton button = modeButtons.get(planController.getMode());
          if (button != null) {
            button.setSelected(true);
          }
          JRadioButtonMenuItem item = modeMenuItems.get(planController.getMode());
          if (item != null) {
            item.setSelected(true);
          }
        }
      });
    // One listener serves both the name and the modified flag, since the title shows both.
    PropertyChangeListener titleListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent ev) {
          updateTitle();
        }
      };
    this.home.addPropertyChangeListener(Home.Property.NAME, titleListener);
    this.home.addPropertyChangeListener(Home.Property.MODIFIED, titleListener);
    // Sets the magnetism commands once before the pane is displayable, as the preference listener
    // only starts in addNotify.
    updateMagnetismActions();
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // Refreshes right after registering, since the preference may have changed while the pane was
    // not displayable.
    this.preferences.addPropertyChangeListener(UserPreferences.Property.MAGNETISM_ENABLED, this.magnetismListener);
    updateMagnetismActions();
  }

  @Override
  public void removeNotify() {
    // Removing the listener here stops the preferences from keeping a reference to a pane that is
    // no longer shown.
    this.preferences.removePropertyChangeListener(UserPreferences.Property.MAGNETISM_ENABLED, this.magnetismListener);
    super.removeNotify();
  }

  /**
   * Exactly one of the two commands is enabled: the one that would change the current setting.
   */
  private void updateMagnetismActions() {
    setEnabled(ActionType.ENABLE_MAGNETISM, !this.preferences.isMagnetismEnabled());
    setEnabled(ActionType.DISABLE_MAGNETISM, this.preferences.isMagnetismEnabled());
  }

  /**
   * The preference listener then swaps which magnetism command is enabled.
   */
  private void setMagnetism(boolean enabled) {
    this.preferences.setMagnetismEnabled(enabled);
    writePreferences();
  }

  /**
   * On a write failure the new value stays in memory and only an error is shown.
   */
  private void writePreferences() {
    try {
      this.preferences.write();
    } catch (java.io.IOException ex) {
      showError(text("preferencesError"));
    }
  }

  /**
   * Returns the title of the window: the name of the file of the home, with a star when modified.
   */
  String getTitle() {
    // A home never saved has no name and shows only the fixed title, with "* " in front when
    // modified.
    String name = this.home.getName();
    if (name == null) {
      return this.home.isModified() ? "* Zavia" : "Zavia";
    }
    // Only the last path element is shown: a modified home named "/plans/house.sh3d" gives "*
    // house.sh3d" followed by the fixed suffix.
    return (this.home.isModified() ? "* " : "") + new File(name).getName() + " - Zavia";
  }

  /**
   * Does nothing until the pane has become the root pane of a Frame.
   */
  private void updateTitle() {
    Window window = getWindow();
    if (window instanceof Frame) {
      ((Frame)window).setTitle(getTitle());
    }
  }

  /**
   * A root pane set on a window has that window as its parent, so this returns null before the
   * pane is placed in a frame.
   */
  private Window getWindow() {
    Component parent = getParent();
    return parent instanceof Window ? (Window)parent : null;
  }

  // Menus and toolbar

  private JMenuBar createMenuBar() {
    // Null entries below stand for separators, and commands without an action are left out by
    // createMenu.
    JMenuBar menuBar = new JMenuBar();
    menuBar.add(createMenu("fileMenu", ActionType.NEW_HOME, ActionType.OPEN, null, ActionType.SAVE,
        ActionType.SAVE_AS, null, ActionType.IMPORT, ActionType.EXPORT_TO_DXF, ActionType.EXPORT_TO_DWG,
        ActionType.PLAN_SHEETS, null, ActionType.CLOSE, ActionType.EXIT));
    menuBar.add(createMenu("editMenu", ActionType.UNDO, ActionType.REDO, null, ActionType.CUT, ActionType.COPY,
        ActionType.PASTE, ActionType.PASTE_TO_GROUP, ActionType.DELETE, null, ActionType.SELECT_ALL));
    menuBar.add(createMenu("planMenu", ActionType.SELECT, ActionType.PAN, null, ActionType.CREATE_WALLS,
        ActionType.CREATE_ROOMS_WITH_WALLS, ActionType.CREATE_ROOMS, ActionType.REMOVE_WALLS,
        ActionType.RESIZE_ROOM, ActionType.PLACE_DOOR, ActionType.PLACE_WINDOW, ActionType.PLACE_FREE_OPENING,
        ActionType.CREATE_POLYLINES, ActionType.CREATE_DIMENSION_LINES, ActionType.CREATE_LABELS, null,
        ActionType.MEASURE_ROOM, ActionType.MEASURE_APARTMENT, ActionType.SAVE_ROOM_MEASUREMENT, null,
        ActionType.ENABLE_MAGNETISM, ActionType.DISABLE_MAGNETISM, ActionType.ZOOM_IN, ActionType.ZOOM_OUT, null,
        ActionType.ADD_LEVEL));
    // The 3D menu is added only when its one command has an action.
    JMenu view3DMenu = createMenu("view3DMenu", ActionType.SOLAR_STUDY);
    if (view3DMenu.getMenuComponentCount() > 0) {
      menuBar.add(view3DMenu);
    }
    // Final so the appearance listener of the preferences menu below can reach it.
    final JMenu appearanceMenu = new JMenu(text("appearanceMenu"));
    JMenu preferencesMenu = new JMenu(text("preferencesMenu")) {
        private static final long serialVersionUID = 1L;

        /**
         * Selects the item of the appearance chosen in any window, while this menu is displayable.
         */
        private final PropertyChangeListener appearanceListener = new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent ev) {
              // Item index equals the appearance ordinal because the loop below adds one item per
              // value in values() order.
              appearanceMenu.getItem(preferences.getAppearance().ordinal()).setSelected(true);
            }
          };

        @Override
        public void addNotify() {
          super.addNotify();
          preferences.addPropertyChangeListener(UserPreferences.Property.APPEARANCE, this.appearanceListener);
        }

        @Override
        public void removeNotify() {
          preferences.removePropertyChangeListener(UserPreferences.Property.APPEARANCE, this.appearanceListener);
          super.removeNotify();
        }
      };
    // The group keeps a single appearance item selected, and each item's action stores and writes
    // the chosen appearance.
    ButtonGroup appearanceGroup = new ButtonGroup();
    for (final UserPreferences.Appearance appearance : UserPreferences.Appearance.values()) {
      JRadioButtonMenuItem item = new JRadioButtonMenuItem(new AbstractAction(text("appearance." + appearance.name())) {
          private static final long serialVersionUID = 1L;

          public void actionPerformed(ActionEvent ev) {
            preferences.setAppearance(appearance);
            writePreferences();
          }
        });
      item.setSelected(this.preferences.getAppearance() == appearance);
      appearanceGroup.add(item);
      appearanceMenu.add(item);
    }
    preferencesMenu.add(appearanceMenu);
    menuBar.add(preferencesMenu);
    menuBar.add(createMenu("helpMenu", ActionType.ABOUT));
    return menuBar;
  }

  /**
   * Returns a menu of the given actions that exist, <code>null</code> standing for a separator.
   */
  private JMenu createMenu(String key, ActionType ... types) {
    // A separator is only pending and is added just before the next present action, so leading,
    // trailing, repeated and orphaned separators never appear: for A, null, missing B, null, C the
    // menu is A, one separator, C.
    JMenu menu = new JMenu(text(key));
    boolean separator = false;
    for (ActionType type : types) {
      Action action = type != null ? getAction(type) : null;
      if (type == null) {
        // No separator is pending while the menu is still empty.
        separator = menu.getMenuComponentCount() > 0;
      } else if (action != null) {
        if (separator) {
          menu.addSeparator();
          separator = false;
        }
        // Mode commands become radio items, selected when their mode is the current one and
        // registered for the mode listener.
        if (MODES.containsKey(type)) {
          JRadioButtonMenuItem item = new JRadioButtonMenuItem(action);
          // Radio items show their selection mark instead of the action icon.
          item.setIcon(null);
          item.setSelected(MODES.get(type) == this.planController.getMode());
          this.modeMenuGroup.add(item);
          this.modeMenuItems.put(MODES.get(type), item);
          menu.add(item);
        } else {
          menu.add(action);
        }
      }
    }
    return menu;
  }

  /**
   * Unlike createMenu, a null entry here always adds a separator, even when the actions around it
   * are missing.
   */
  private JToolBar createToolBar() {
    JToolBar toolBar = new JToolBar();
    toolBar.setFloatable(false);
    // Toolbar icons are 24 pixels scaled by the screen resolution, so a scale of 1.5 gives 36
    // pixels.
    int size = Math.round(24 * SwingTools.getResolutionScale());
    ButtonGroup modeGroup = new ButtonGroup();
    ActionType [] types = {ActionType.NEW_HOME, ActionType.OPEN, ActionType.SAVE, null,
        ActionType.UNDO, ActionType.REDO, null, ActionType.CUT, ActionType.COPY, ActionType.PASTE, null,
        ActionType.SELECT, ActionType.PAN, ActionType.CREATE_WALLS, ActionType.CREATE_ROOMS_WITH_WALLS,
        ActionType.CREATE_ROOMS, ActionType.RESIZE_ROOM, ActionType.REMOVE_WALLS, ActionType.PLACE_DOOR,
        ActionType.PLACE_WINDOW, ActionType.PLACE_FREE_OPENING, ActionType.CREATE_POLYLINES,
        ActionType.CREATE_DIMENSION_LINES, ActionType.CREATE_LABELS, null, ActionType.MEASURE_ROOM,
        ActionType.MEASURE_APARTMENT, ActionType.SAVE_ROOM_MEASUREMENT, null,
        ActionType.ENABLE_MAGNETISM, ActionType.DISABLE_MAGNETISM, ActionType.ZOOM_IN, ActionType.ZOOM_OUT};
    for (ActionType type : types) {
      Action action = type != null ? getAction(type) : null;
      if (type == null) {
        toolBar.addSeparator();
      } else if (action != null) {
        AbstractButton button;
        PlanController.Mode mode = MODES.get(type);
        // Mode commands become toggles in one group; documented modes get their help as an HTML
        // tooltip wrapped at 360 pixels.
        if (mode != null) {
          JToggleButton toggle = new JToggleButton(action);
          toggle.setSelected(mode == this.planController.getMode());
          modeGroup.add(toggle);
          this.modeButtons.put(mode, toggle);
          if (ToolHelp.isDocumented(mode)) {
            toggle.setToolTipText(KeyLegend.toHtml(ToolHelp.getDescription(this.preferences, mode), 360));
          }
          button = toggle;
        } else {
          button = new JButton(action);
        }
        // A command with toolbar text shows that text without icon; any other command shows only a
        // sized icon, with the action text hidden.
        String toolBarText = optionalText(type.name() + ".ToolBarText");
        if (toolBarText != null) {
          // A command without a toolbar symbol shows a short text
          button.setText(toolBarText);
          button.setIcon(null);
        } else {
          button.setHideActionText(true);
          button.setIcon(new ArestraToolbarIcon(type.name(), size, size));
        }
        button.setFocusable(false);
        // The action name serves as tooltip only when neither a short description nor the mode
        // help set one.
        if (button.getToolTipText() == null) {
          button.setToolTipText((String)action.getValue(Action.NAME));
        }
        ArestraToolbarIcon.install(button);
        toolBar.add(button);
      }
    }
    return toolBar;
  }

  /**
   * Returns the 3D view.
   */
  private JComponent create3DView() {
    this.component3D = new HomeComponent3D(this.home, this.preferences);
    return this.component3D;
  }

  /**
   * Returns the list of the furniture catalog: a double click or Enter adds the chosen piece.
   */
  private JComponent createCatalogComponent() {
    final DefaultFurnitureCatalog catalog = new DefaultFurnitureCatalog();
    // The list holds a fixed copy of the default catalog's furniture, made when the pane is built.
    final JList<CatalogPieceOfFurniture> list = new JList<CatalogPieceOfFurniture>(
        catalog.getFurniture().toArray(new CatalogPieceOfFurniture [0]));
    list.setName("catalog");
    list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    final int iconSize = Math.round(32 * SwingTools.getResolutionScale());
    list.setCellRenderer(new DefaultListCellRenderer() {
        private static final long serialVersionUID = 1L;

        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                      boolean isSelected, boolean cellHasFocus) {
          CatalogPieceOfFurniture piece = (CatalogPieceOfFurniture)value;
          // The piece name is passed to the default renderer instead of the piece, so the cell
          // text does not depend on its toString.
          JLabel label = (JLabel)super.getListCellRendererComponent(list, piece.getName(), index,
              isSelected, cellHasFocus);
          // Icons are 32 pixels scaled by the screen resolution, and the category shows as
          // tooltip.
          label.setIcon(CatalogFurniturePlanIcon.get(piece, iconSize, list));
          label.setToolTipText(piece.getCategory());
          return label;
        }
      });
    list.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent ev) {
          // A double click only adds when an item is selected, so a double click below the last
          // row does nothing.
          if (ev.getClickCount() == 2 && list.getSelectedValue() != null) {
            addPieceOfFurniture(list.getSelectedValue());
          }
        }
      });
    // Enter in the list runs the same add as a double click through the "addPiece" binding.
    list.getInputMap().put(KeyStroke.getKeyStroke("ENTER"), "addPiece");
    list.getActionMap().put("addPiece", new AbstractAction() {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent ev) {
          if (list.getSelectedValue() != null) {
            addPieceOfFurniture(list.getSelectedValue());
          }
        }
      });
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(new JScrollPane(list), BorderLayout.CENTER);
    return panel;
  }

  /**
   * Adds a piece of the catalog at the center of the visible plan.
   */
  private void addPieceOfFurniture(CatalogPieceOfFurniture piece) {
    // Doors and windows are not dropped at the center but go to placement in walls.
    if (piece instanceof CatalogDoorOrWindow) {
      placeOpening((CatalogDoorOrWindow)piece);
      return;
    }
    PlanComponent planComponent = this.planPanel.getPlanComponent();
    java.awt.Rectangle visible = planComponent.getVisibleRect();
    // The center of the visible part of the plan, in pixels, is converted to model coordinates: a
    // visible rectangle at x 100 and 401 pixels wide gives x pixel 300 through integer division.
    float x = planComponent.convertXPixelToModel(visible.x + visible.width / 2);
    float y = planComponent.convertYPixelToModel(visible.y + visible.height / 2);
    this.controller.getFurnitureController().addPieceOfFurniture(piece, x, y);
  }

  /**
   * Places a door or a window of the catalog in the walls of the plan, which gets the focus for
   * the keys of the placement.
   */
  private void placeOpening(CatalogDoorOrWindow piece) {
    // Focus moves to the plan so the keys of the placement reach it.
    this.planController.placeOpening(piece);
    this.planPanel.getPlanComponent().requestFocusInWindow();
  }

  // Commands

  private void paste() {
    // An image on the system clipboard is pasted as an image floor only when the home clipboard is
    // empty; otherwise the home items win.
    Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
    try {
      if (this.controller.getClipboard().isEmpty()
          && clipboard.isDataFlavorAvailable(DataFlavor.imageFlavor)) {
        // A null point leaves the image position to the import.
        ImageFloorTransferSupport.importImage(this.home, this.controller, clipboard.getContents(null), null);
        return;
      }
    } catch (IllegalStateException ex) {
      // Clipboard busy: the items of the home clipboard are pasted
    }
    // Reached after an image import is skipped, or when the system clipboard threw
    // IllegalStateException because it was unavailable.
    this.controller.paste();
  }

  /**
   * Lets images be pasted or dropped on the plan as image floors.
   */
  private void installTransferHandler(final PlanComponent planComponent) {
    planComponent.setTransferHandler(new TransferHandler() {
        private static final long serialVersionUID = 1L;

        @Override
        public boolean canImport(TransferSupport support) {
          // Only image data is accepted, whether dropped or pasted.
          return support.isDataFlavorSupported(DataFlavor.imageFlavor);
        }

        @Override
        public boolean importData(TransferSupport support) {
          // The point stays null for a paste that is not a drop, and a drop gets the model point
          // under the pointer.
          Point2D point = null;
          if (support.isDrop()) {
            java.awt.Point location = support.getDropLocation().getDropPoint();
            point = new Point2D.Float(planComponent.convertXPixelToModel(location.x),
                planComponent.convertYPixelToModel(location.y));
          }
          return ImageFloorTransferSupport.importImage(home, controller, support.getTransferable(), point);
        }
      });
    // The platform menu shortcut with V on the focused plan is routed to paste(), so home
    // clipboard items still paste there before any image.
    planComponent.getInputMap(WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_V,
        Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx()), "pastePlan");
    planComponent.getActionMap().put("pastePlan", new AbstractAction() {
        private static final long serialVersionUID = 1L;

        public void actionPerformed(ActionEvent ev) {
          paste();
        }
      });
  }

  private void rotateSelection() {
    // Turns the selection a quarter turn; a refusal shows the controller's reason when it gives
    // one, else a generic message.
    if (!this.planController.rotateSelectedItems(Math.PI / 2)) {
      String blockedHint = this.planController.getRotationBlockedHint();
      showMessage(blockedHint != null ? blockedHint : text("rotationRefused"));
    }
  }

  private void renameMeasurement() {
    String name = showInputDialog(text("measurementName"), this.planController.getSelectedMeasurementName());
    // A cancelled input dialog returns null and leaves the measurement unchanged.
    if (name != null) {
      this.planController.modifySelectedMeasurement(name);
    }
  }

  /**
   * Opens the dialog adjusting the distance between the faces of the selected wall, or between
   * the two wall faces the selected dimension line is attached to.
   */
  private void adjustDimension() {
    // A single selected wall uses its first face span; a single selected dimension line uses the
    // span between the two wall faces its end references name.
    List<Selectable> selection = this.home.getSelectedItems();
    Wall wall = null;
    DimensionLineReference start = null;
    DimensionLineReference end = null;
    if (selection.size() == 1 && selection.get(0) instanceof Wall) {
      wall = (Wall)selection.get(0);
    } else if (selection.size() == 1 && selection.get(0) instanceof DimensionLine) {
      start = DimensionLineReference.decode(
          ((DimensionLine)selection.get(0)).getProperty(DimensionLineReference.START));
      end = DimensionLineReference.decode(
          ((DimensionLine)selection.get(0)).getProperty(DimensionLineReference.END));
      // The loop has no break, so if several walls shared the start wall id, the last one would be
      // used.
      for (Wall homeWall : this.home.getWalls()) {
        if (start != null && homeWall.getId().equals(start.getWallId())) {
          wall = homeWall;
        }
      }
    }
    List<WallFaceSpan> spans = wall != null ? this.planController.getWallFaceSpans(wall) : null;
    // Without spans, or without a span matching the references, span stays null and only a message
    // is shown.
    WallFaceSpan span = spans == null || spans.isEmpty() ? null
        : (start == null ? spans.get(0) : getAttachedSpan(spans, start, end));
    if (span == null) {
      showMessage(text("noFaceSpan"));
    } else {
      new AdjustDimensionPanel(this.preferences, this.planController, spans, span)
          .showDialog(this.planPanel.getPlanComponent());
    }
  }

  /**
   * Returns the span going from the lateral face at the <code>start</code> of a dimension line to
   * the face of the opposite wall at its <code>end</code>, or <code>null</code>.
   */
  private static WallFaceSpan getAttachedSpan(List<WallFaceSpan> spans, DimensionLineReference start,
                                              DimensionLineReference end) {
    // A span matches when its opposite wall is the end wall, its side gives the start face and the
    // sign below gives the end face.
    for (WallFaceSpan span : spans) {
      // Side 1 runs along the right normal of the wall, and the opposite wall is hit on the face
      // whose right normal goes against the span
      Wall opposite = span.opposite;
      // Cross product of the opposite wall's direction with the span direction: for an opposite
      // wall from (0,0) to (100,0) and a span direction (0,1), it is 100 * 1 - 0 * 0 = 100, not
      // below zero, so the end must be that wall's left face.
      boolean oppositeRight = (opposite.getXEnd() - opposite.getXStart()) * span.dirY
          - (opposite.getYEnd() - opposite.getYStart()) * span.dirX < 0;
      if (end != null && opposite.getId().equals(end.getWallId())
          && start.getFeature() == (span.side == 1
              ? DimensionLineReference.Feature.RIGHT_FACE : DimensionLineReference.Feature.LEFT_FACE)
          && end.getFeature() == (oppositeRight
              ? DimensionLineReference.Feature.RIGHT_FACE : DimensionLineReference.Feature.LEFT_FACE)) {
        return span;
      }
    }
    return null;
  }

  /**
   * Opens the solar study of the 3D view in a window beside this one, or brings it to front.
   */
  private void showSolarStudy() {
    // Only one solar study dialog exists per pane; a second request raises it instead.
    if (this.solarStudyDialog != null) {
      this.solarStudyDialog.toFront();
      return;
    }
    // The 3D view always draws sun shadows, so the panel never offers to activate them
    final SolarStudyPanel panel = new SolarStudyPanel(this.home, this.component3D, this.preferences,
        () -> editLocation(), () -> { });
    // The dialog is modeless and owned by this window, so the plan stays usable while it is open.
    final JDialog dialog = new JDialog(getWindow(), text("solarStudy.title"), Dialog.ModalityType.MODELESS);
    dialog.setContentPane(panel);
    dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    // DISPOSE_ON_CLOSE makes windowClosed fire, which frees the panel and clears the field so the
    // next request builds a new dialog.
    dialog.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosed(WindowEvent ev) {
          panel.dispose();
          solarStudyDialog = null;
        }
      });
    dialog.pack();
    dialog.setLocationRelativeTo(this);
    // The field is set before the dialog is shown, so calls made meanwhile find it.
    this.solarStudyDialog = dialog;
    dialog.setVisible(true);
  }

  /**
   * Lets the user change the place of the home on Earth, kept by its compass.
   */
  private void editLocation() {
    Compass compass = this.home.getCompass();
    // Latitude and longitude are clamped to the spinner bounds, since SpinnerNumberModel rejects
    // an initial value outside its range.
    JSpinner latitude = new JSpinner(new SpinnerNumberModel(
        Math.max(-90, Math.min(90, Math.toDegrees(compass.getLatitude()))), -90, 90, 0.1));
    JSpinner longitude = new JSpinner(new SpinnerNumberModel(
        Math.max(-180, Math.min(180, Math.toDegrees(compass.getLongitude()))), -180, 180, 0.1));
    // The north direction is brought into 0 to 360: -90 degrees gives (-90 + 360) % 360 = 270, and
    // 450 gives (90 + 360) % 360 = 90.
    JSpinner north = new JSpinner(new SpinnerNumberModel(
        (Math.toDegrees(compass.getNorthDirection()) % 360 + 360) % 360, 0, 360, 1));
    latitude.setEditor(new JSpinner.NumberEditor(latitude, "0.0000"));
    longitude.setEditor(new JSpinner.NumberEditor(longitude, "0.0000"));
    // Time zone identifiers are sorted alphabetically by the TreeSet before filling the combo box.
    JComboBox<String> timeZone = new JComboBox<String>(
        new TreeSet<String>(ZoneId.getAvailableZoneIds()).toArray(new String [0]));
    timeZone.setSelectedItem(compass.getTimeZone());
    JPanel panel = new JPanel(new GridLayout(4, 2, 6, 6));
    panel.add(new JLabel(text("location.latitude")));
    panel.add(latitude);
    panel.add(new JLabel(text("location.longitude")));
    panel.add(longitude);
    panel.add(new JLabel(text("location.north")));
    panel.add(north);
    panel.add(new JLabel(text("location.timeZone")));
    panel.add(timeZone);
    // With the solar study open, the dialog is parented to it so it appears above that window.
    if (JOptionPane.showConfirmDialog(this.solarStudyDialog != null ? this.solarStudyDialog : this, panel,
          text("location.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
      // The degree values are turned back into radians as floats before the compass is modified.
      this.planController.modifyCompass((float)Math.toRadians(((Number)latitude.getValue()).doubleValue()),
          (float)Math.toRadians(((Number)longitude.getValue()).doubleValue()),
          (float)Math.toRadians(((Number)north.getValue()).doubleValue()), (String)timeZone.getSelectedItem());
    }
  }

  private void showAbout() {
    // The version shows the thousands before the point and the hundreds digit after it: a value of
    // 1520 would read "1.5".
    JOptionPane.showMessageDialog(this, new ArestraAboutPanel(this.preferences,
        Home.CURRENT_VERSION / 1000 + "." + Home.CURRENT_VERSION % 1000 / 100, text("about.generic")),
        text("ABOUT.Name"), JOptionPane.PLAIN_MESSAGE);
  }

  /**
   * Lets the user move the visitor, change the elevation of its eyes and turn it.
   */
  private void modifyObserver() {
    ObserverCamera camera = this.home.getObserverCamera();
    // Positions and elevation use length spinners in the preferred unit, bounded to plus or minus
    // 100000.
    NullableSpinner.NullableSpinnerLengthModel x =
        new NullableSpinner.NullableSpinnerLengthModel(this.preferences, -100000, 100000);
    x.setLength(camera.getX());
    NullableSpinner.NullableSpinnerLengthModel y =
        new NullableSpinner.NullableSpinnerLengthModel(this.preferences, -100000, 100000);
    y.setLength(camera.getY());
    // Any elevation may be typed, so that one of 0 or less is refused with a message
    NullableSpinner.NullableSpinnerLengthModel z =
        new NullableSpinner.NullableSpinnerLengthModel(this.preferences, -100000, 100000);
    z.setLength(camera.getZ());
    // The yaw is shown in degrees between 0 and 360, normalized as for the compass north
    // direction.
    JSpinner direction = new JSpinner(new SpinnerNumberModel(
        (Math.toDegrees(camera.getYaw()) % 360 + 360) % 360, 0, 360, 1));
    JPanel panel = new JPanel(new GridLayout(4, 2, 6, 6));
    panel.add(new JLabel(text("observer.x")));
    panel.add(new NullableSpinner(x));
    panel.add(new JLabel(text("observer.y")));
    panel.add(new NullableSpinner(y));
    panel.add(new JLabel(text("observer.elevation")));
    panel.add(new NullableSpinner(z));
    panel.add(new JLabel(text("observer.direction")));
    panel.add(direction);
    // Through short-circuit evaluation the camera is only changed after OK, and the message only
    // appears when the controller refuses the values.
    if (JOptionPane.showConfirmDialog(this, panel, text("observer.title"), JOptionPane.OK_CANCEL_OPTION,
          JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION
        && !this.planController.modifyObserverCamera(x.getLength(), y.getLength(), z.getLength(),
            (float)Math.toRadians(((Number)direction.getValue()).doubleValue()))) {
      showMessage(text("observer.elevationRefused"));
    }
  }

  /**
   * Asks each displayable home window in turn to close through its own controller.
   */
  private void exit() {
    for (Frame frame : Frame.getFrames()) {
      if (frame.isDisplayable() && frame instanceof JFrame
          && ((JFrame)frame).getRootPane() instanceof HomePane) {
        ((HomePane)((JFrame)frame).getRootPane()).controller.close();
        // A window still displayable after close was kept open, for example by a cancelled save,
        // so the remaining windows are not asked.
        if (frame.isDisplayable()) {
          return;
        }
      }
    }
  }

  // HomeView

  public void invokeLater(Runnable runnable) {
    // The runnable runs later on the Swing event dispatch thread.
    EventQueue.invokeLater(runnable);
  }

  public void showError(String message) {
    JOptionPane.showMessageDialog(this, message, "Zavia", JOptionPane.ERROR_MESSAGE);
  }

  public void showMessage(String message) {
    JOptionPane.showMessageDialog(this, message, "Zavia", JOptionPane.INFORMATION_MESSAGE);
  }

  /**
   * Returns null when the user cancels.
   */
  public String showInputDialog(String message, String initialValue) {
    return (String)JOptionPane.showInputDialog(this, message, "Zavia", JOptionPane.QUESTION_MESSAGE,
        null, null, initialValue);
  }

  /**
   * Yes gives TRUE and No gives FALSE; Cancel or closing the dialog gives null.
   */
  public Boolean confirmSave(String homeName) {
    int answer = JOptionPane.showConfirmDialog(this,
        homeName != null ? text("confirmSave", homeName) : text("confirmSaveNew"), "Zavia",
        JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
    return answer == JOptionPane.YES_OPTION ? Boolean.TRUE
        : (answer == JOptionPane.NO_OPTION ? Boolean.FALSE : null);
  }

  public boolean confirmRecovery(String message) {
    return JOptionPane.showConfirmDialog(this, message, "Zavia", JOptionPane.YES_NO_OPTION,
        JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION;
  }

  /**
   * Opens the home in a new window, which replaces this one if its home is new and untouched.
   */
  public void openHome(Home home) {
    // The new window gets its own controller but shares the preferences and content manager of
    // this one.
    JFrame frame = createHomeFrame(home, this.preferences, this.controller.getContentManager());
    Window window = getWindow();
    if (window != null) {
      // Taking this window's bounds places the new one exactly over it.
      frame.setBounds(window.getBounds());
    }
    frame.setVisible(true);
    // This window is dropped only when its home was never saved, is unmodified and holds at most
    // one selectable item, and it is disposed directly, not through closeView, so the process does
    // not exit.
    if (this.home.getName() == null && !this.home.isModified()
        && this.home.getSelectableViewableItems().size() <= 1 && window != null) {
      window.dispose();
    }
  }

  /**
   * Does nothing until the pane is in a window.
   */
  public void closeView() {
    Window window = getWindow();
    if (window != null) {
      window.dispose();
      // The disposed window is no longer displayable, so only other home windows stop the exit.
      for (Frame frame : Frame.getFrames()) {
        if (frame.isDisplayable() && frame instanceof JFrame
            && ((JFrame)frame).getRootPane() instanceof HomePane) {
          return;
        }
      }
      // The last window of a home closed
      System.exit(0);
    }
  }

  /**
   * Returns a new window showing the given home, with its own controller.
   */
  public static JFrame createHomeFrame(Home home, UserPreferences preferences, ContentManager contentManager) {
    // Each window has its own controller, passed both to the pane and to the close handler below.
    final HomeController controller = new HomeController(home, preferences, contentManager);
    final HomePane pane = new HomePane(home, preferences, controller);
    // The title is taken from the pane before it is in any frame, since updateTitle needs a frame
    // to act.
    JFrame frame = new JFrame(pane.getTitle()) {
        private static final long serialVersionUID = 1L;

        {
          // The instance initializer replaces the default root pane the JFrame constructor
          // created.
          setRootPane(pane);
        }
      };
    // The close button does nothing by itself; windowClosing hands the request to the controller.
    frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    frame.addWindowListener(new WindowAdapter() {
        @Override
        public void windowClosing(WindowEvent ev) {
          controller.close();
        }
      });
    // Default size and platform placement; openHome then replaces the bounds with those of the
    // current window.
    frame.setSize(1200, 800);
    frame.setLocationByPlatform(true);
    return frame;
  }
}

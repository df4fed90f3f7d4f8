/*
 * Builds and shows the right-click menu of the home plan, offering commands for the item under the
 * pointer. A pointer event first passes through `show`, which filters out the duplicate
 * press/release opening. `prepare` then converts the point to model coordinates and picks one of
 * four paths: opening placement, a selected pair of walls, a group or multi-selection, or a single
 * item with a submenu of the other items under the point. Each path records the selected level,
 * the base plan lock, the window and a generation counter. Every menu action re-checks that state
 * before it runs, so a stale or reopened menu does nothing.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.model.Compass;
import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomeFurnitureGroup;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Label;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.MovementLock;
import com.ralranor.sweethome3d.model.ObserverCamera;
import com.ralranor.sweethome3d.model.OpeningWallPlacement;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.RoomMeasurementLabel;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.tools.OperatingSystem;
import com.ralranor.sweethome3d.viewcontroller.HomeController;
import com.ralranor.sweethome3d.viewcontroller.HomeView;
import com.ralranor.sweethome3d.viewcontroller.ObjectGroups;
import com.ralranor.sweethome3d.viewcontroller.PlanController;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * The plan context popup menu. It resolves the item under the pointer when it opens
 * and offers the commands applicable to that item.
 */
final class PlanContextPopupMenu extends JPopupMenu {
  static final String CLIENT_PROPERTY = "zavia.planContextPopup";
  private final Home home;
  private final UserPreferences preferences;
  private final HomeController controller;
  private final PlanController plan;
  private final ActionMap actions;
  /**
   * Item the current menu is bound to. It is set on every path, and is null during opening
   * placement.
   */
  private Selectable target;
  /**
   * Selected level and base plan lock state captured at prepare time, which `validContext`
   * compares against the live home.
   */
  private Level level;
  private boolean locked;
  /**
   * Model coordinates of the click. The room point commands reuse them, and `valid`/`validPair`
   * use them to check the target is still under the point.
   */
  private float modelX;
  private float modelY;
  /**
   * Component and pixel position where the menu is shown. The submenu reopens the menu at the same
   * place.
   */
  private Component anchor;
  private int anchorX;
  private int anchorY;
  /**
   * Bumped on every prepare. Each menu action captures its value when built and does nothing if
   * the value has changed since, so actions from a menu prepared earlier are ignored.
   */
  private long generation;
  /**
   * Press event that opened the menu, kept so its matching release doesn't open it a second time.
   */
  private MouseEvent openingPress;
  /**
   * Window holding the anchor at prepare time. While it is null, `validContext` skips the window
   * checks.
   */
  private Window documentWindow;
  /**
   * Wall pair and its geometry signature for the pair menu. Both are reset to null by the other
   * paths, which makes `valid` and `validPair` mutually exclusive.
   */
  private Wall[] pair;
  private String pairSignature;
  /**
   * When true, the next command added by `command` or `movementLockCommand` is preceded by a
   * separator, provided the menu already has items.
   */
  private boolean blockEnded;

  PlanContextPopupMenu(Home home, UserPreferences preferences, HomeController controller,
                       ActionMap actions) {
    this.home = home;
    this.preferences = preferences;
    this.controller = controller;
    // The plan controller is fetched once here and used for every mode check, hit test and
    // command.
    this.plan = controller.getPlanController();
    this.actions = actions;
  }

  /** Sets this menu as the popup menu of a component. */
  void install(JComponent component) {
    component.setComponentPopupMenu(this);
  }

  /**
   * Returns whether an event is a popup trigger or right button press or release
   * on the given component, one of its descendants or one of its ancestors.
   */
  static boolean isPointerOpening(AWTEvent event, Component plan) {
    // The component relation is tested both ways, so an event from a child of the plan or from a
    // container wrapping it also counts as an opening.
    if (event instanceof MouseEvent && plan != null) {
      MouseEvent mouseEvent = (MouseEvent)event;
      return (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED
              || mouseEvent.getID() == MouseEvent.MOUSE_RELEASED)
          && (mouseEvent.isPopupTrigger()
              || SwingUtilities.isRightMouseButton(mouseEvent))
          && mouseEvent.getSource() instanceof Component
          && (mouseEvent.getSource() == plan
              || SwingUtilities.isDescendingFrom((Component)mouseEvent.getSource(), plan)
              || SwingUtilities.isDescendingFrom(plan, (Component)mouseEvent.getSource()));
    } else {
      return false;
    }
  }

  @Override
  public void show(Component invoker, int x, int y) {
    // A single right click may open the popup on press, on release or on both.
    // Record the press and ignore its matching release, while a release without
    // a recorded press still opens the menu.
    AWTEvent event = EventQueue.getCurrentEvent();
    if (!isPointerOpening(event, invoker)) {
      return;
    }
    MouseEvent mouseEvent = (MouseEvent)event;
    // A press that opens the menu is remembered. The release of the same click, with the same
    // source and button and a timestamp not earlier than the press, is then ignored. A release
    // whose press was never seen, as with popup triggers sent only on release, goes on to open the
    // menu.
    if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED) {
      openingPress = mouseEvent;
    } else {
      // The recorded press is consumed by any release, so a later unrelated release is never
      // matched against it.
      MouseEvent press = openingPress;
      openingPress = null;
      if (press != null
          && press.getSource() == mouseEvent.getSource()
          && press.getButton() == mouseEvent.getButton()
          && press.getWhen() <= mouseEvent.getWhen()) {
        return;
      }
    }
    // The menu is shown at the coordinates stored by `prepare`, which in every successful path are
    // the invoker's own point.
    if (prepare(invoker, x, y)) {
      super.show(this.anchor, this.anchorX, this.anchorY);
    }
  }

  /** Rebuilds for a point in the coordinate space of <code>invoker</code>. */
  boolean prepare(Component invoker, int x, int y) {
    // Incremented before anything else so actions of any menu built earlier become inert, even if
    // this preparation returns false.
    this.generation++;
    // Hides a menu that is still open before its items are rebuilt.
    if (isVisible()) {
      setVisible(false);
    }
    // During opening placement, only the orientation command is offered
    if (this.plan.isOpeningPlacement()) {
      return prepareForPlacement(invoker, x, y);
    } else if (this.plan.getMode() != PlanController.Mode.SELECTION
        || this.plan.isModificationState()) {
      return false;
    }
    // Points are converted into the plan view's coordinate space when the view is a component.
    // Otherwise the invoker's coordinates are used as they are.
    Point point = this.plan.getView() instanceof Component
        ? SwingUtilities.convertPoint(invoker, x, y, (Component)this.plan.getView())
        : new Point(x, y);
    this.modelX = this.plan.getView().convertXPixelToModel(point.x);
    this.modelY = this.plan.getView().convertYPixelToModel(point.y);
    final Selectable clicked = this.plan.getSelectableItemAt(this.modelX, this.modelY);
    // A click on empty plan space opens no menu.
    if (clicked == null) {
      return false;
    }
    this.anchor = invoker;
    this.anchorX = x;
    this.anchorY = y;
    // The pair menu is used only when the clicked item is one of exactly two selected walls.
    // Clicking any other item with two walls selected falls through to the group or item menus.
    Wall[] selectedPair = selectedWallPair();
    if (selectedPair != null && (clicked == selectedPair[0] || clicked == selectedPair[1])) {
      return prepareForPair(selectedPair, (Wall)clicked);
    }
    // A multi-selection of units or a grouped item gets the group menu;
    // any other right click falls through to item or paired-wall menus.
    if (prepareForGroup(clicked)) {
      return true;
    }
    return prepareFor(clicked);
  }

  /**
   * Prepares the menu with group commands when the clicked item belongs to a selection
   * of at least two units or to a group unit. Returns <code>false</code> otherwise.
   */
  private boolean prepareForGroup(Selectable clicked) {
    // The edited group, if any, scopes how `ObjectGroups` counts selection units.
    String[] groupId = this.plan.getEditedGroup();
    List<Selectable> selected = this.home.getSelectedItems();
    // A multi-selection requires the clicked item to be selected and the selection to form at
    // least two units. For example, two pieces that belong to one group count as a single unit and
    // do not qualify.
    boolean multiSelection = selected.contains(clicked)
        && ObjectGroups.getUnits(selected, groupId).size() >= 2;
    if (!multiSelection
        && ObjectGroups.getUnit(clicked, groupId) == null) {
      return false;
    }
    // The generation is bumped again so actions built below carry a value distinct from the one
    // `prepare` set.
    this.generation++;
    this.level = this.home.getSelectedLevel();
    this.locked = this.home.isBasePlanLocked();
    // Focus is moved to the plan and the controller is told the plan view is focused, presumably
    // so the shared actions in the action map apply to the plan.
    this.documentWindow = SwingUtilities.getWindowAncestor(this.anchor);
    ((JComponent)this.anchor).requestFocusInWindow();
    this.controller.focusedViewChanged(this.plan.getView());
    // Outside a multi-selection, the clicked grouped item becomes the sole selection on the
    // current level.
    if (!multiSelection) {
      this.home.setAllLevelsSelection(false);
      this.plan.selectItem(clicked);
    }
    this.target = clicked;
    this.pair = null;
    this.pairSignature = null;
    removeAll();
    // The selection is copied after it may have been replaced, so group and clipboard actions run
    // only if the selection is still exactly this list.
    final List<Selectable> captured = new ArrayList<Selectable>(this.home.getSelectedItems());
    final long openedGeneration = this.generation;
    // Group commands are added only when the plan controller reports them applicable for the
    // current selection.
    if (this.plan.isGroupingApplicable()) {
      groupCommand(text("group.group"), text("group.group.tip"), captured, openedGeneration,
          new Runnable() {
            public void run() {
              PlanContextPopupMenu.this.plan.groupSelectedItems();
            }
          });
    }
    if (this.plan.isUngroupingApplicable()) {
      groupCommand(text("group.ungroup"), text("group.ungroup.tip"), captured, openedGeneration,
          new Runnable() {
            public void run() {
              PlanContextPopupMenu.this.plan.ungroupSelectedItems();
            }
          });
      groupCommand(text("group.edit"), text("group.edit.tip"), captured, openedGeneration,
          new Runnable() {
            public void run() {
              PlanContextPopupMenu.this.plan.editSelectedGroup();
            }
          });
    }
    if (this.plan.isGroupEdition()) {
      // Exiting group edition doesn't depend on the captured selection
      groupCommand(text("group.exit"), text("group.exit.tip"), null, openedGeneration,
          new Runnable() {
            public void run() {
              PlanContextPopupMenu.this.plan.exitGroupEdition();
            }
          });
    }
    if (getComponentCount() > 0) {
      addSeparator();
    }
    // Copy, cut and delete are reused from the shared action map and wrapped, each appearing only
    // if enabled now.
    HomeView.ActionType [] clipboardTypes = {
        HomeView.ActionType.COPY, HomeView.ActionType.CUT, HomeView.ActionType.DELETE};
    for (HomeView.ActionType clipboardType : clipboardTypes) {
      final Action clipboardAction = this.actions.get(clipboardType);
      if (clipboardAction != null && clipboardAction.isEnabled()) {
        add(new AbstractAction((String)clipboardAction.getValue(Action.NAME)) {
          public void actionPerformed(ActionEvent ev) {
            // Besides the generation and selection checks, the wrapped action must still be
            // enabled at click time.
            if (openedGeneration == PlanContextPopupMenu.this.generation
                && captured.equals(PlanContextPopupMenu.this.home.getSelectedItems())
                && clipboardAction.isEnabled()) {
              clipboardAction.actionPerformed(ev);
            }
          }
        });
      }
    }
    // The separator above is added only after at least one group command.
    return getComponentCount() > 0;
  }

  /**
   * Adds a menu item that runs `runnable` only if no later prepare happened, the context is still
   * valid and, when a selection was captured, the selection is still equal to it. The tooltip also
   * serves as the accessible description.
   */
  private void groupCommand(String name, String tooltip, final List<Selectable> capturedSelection,
                            final long openedGeneration, final Runnable runnable) {
    JMenuItem item = add(new AbstractAction(name) {
      public void actionPerformed(ActionEvent ev) {
        // Passing null as the captured selection skips the selection check, for commands
        // independent of what is selected.
        if (openedGeneration == PlanContextPopupMenu.this.generation
            && PlanContextPopupMenu.this.validContext()
            && (capturedSelection == null
                || capturedSelection.equals(PlanContextPopupMenu.this.home.getSelectedItems()))) {
          runnable.run();
        }
      }
    });
    item.setToolTipText(tooltip);
    item.getAccessibleContext().setAccessibleName(name);
    item.getAccessibleContext().setAccessibleDescription(tooltip);
  }

  /**
   * Prepares the menu with the orientation cycling command during opening placement.
   * Returns <code>false</code> if this command isn't available.
   */
  private boolean prepareForPlacement(Component invoker, int x, int y) {
    Action rotation = this.actions.get(HomeView.ActionType.CYCLE_ORIENTATION);
    if (rotation != null && rotation.isEnabled()) {
      this.anchor = invoker;
      this.anchorX = x;
      this.anchorY = y;
      // No item is bound during placement, so only the rotation wrapper is added. It checks only
      // that the action is still enabled, not the generation.
      this.target = null;
      this.pair = null;
      removeAll();
      add(new AbstractAction((String)rotation.getValue(Action.NAME)) {
          @Override
          public void actionPerformed(ActionEvent ev) {
            // This wrapper doesn't check the generation or context, only that rotation is still
            // enabled.
            if (rotation.isEnabled()) {
              rotation.actionPerformed(ev);
            }
          }
        });
      return true;
    }
    return false;
  }

  /**
   * Returns the selected walls when the selection is exactly two distinct walls of the
   * selected level that belong to home, or <code>null</code> otherwise.
   */
  private Wall[] selectedWallPair() {
    // The selection must hold exactly two walls. For example, two walls plus a room returns null.
    List<Selectable> selection = this.home.getSelectedItems();
    if (selection.size() != 2
        || !(selection.get(0) instanceof Wall)
        || !(selection.get(1) instanceof Wall)) {
      return null;
    }
    Wall first = (Wall)selection.get(0);
    Wall second = (Wall)selection.get(1);
    Level selectedLevel = this.home.getSelectedLevel();
    // Both walls must be distinct, on the selected level and still in the home. Otherwise null is
    // returned and the click is handled as a single item or group.
    return first != second
        && first.getLevel() == selectedLevel
        && second.getLevel() == selectedLevel
        && this.home.getWalls().contains(first)
        && this.home.getWalls().contains(second)
        ? new Wall[] {first, second}
        : null;
  }

  /** Prepares the menu for a pair of selected walls. */
  private boolean prepareForPair(Wall[] selection, Wall clicked) {
    // The menu is bound to the wall that was right-clicked
    if (this.plan.getMode() != PlanController.Mode.SELECTION
        || this.plan.isModificationState()
        || !this.plan.getSelectableItemsAt(this.modelX, this.modelY).contains(clicked)) {
      return false;
    }
    // Same capture of level, lock, window, focus and generation as the other paths, followed by
    // binding to the clicked wall of the pair.
    this.generation++;
    this.level = this.home.getSelectedLevel();
    this.locked = this.home.isBasePlanLocked();
    this.documentWindow = SwingUtilities.getWindowAncestor(this.anchor);
    ((JComponent)this.anchor).requestFocusInWindow();
    this.controller.focusedViewChanged(this.plan.getView());
    this.target = clicked;
    this.pair = selection;
    this.pairSignature = signature(selection);
    removeAll();
    buildPairActions();
    // The disabled header is always added, so the menu opens only if at least one more item
    // follows it.
    return getComponentCount() > 1;
  }

  /**
   * Prepares the menu for the clicked item, and adds a submenu to choose among
   * the other items under the captured point that offer commands.
   */
  private boolean prepareFor(Selectable clicked) {
    // Hit-test order of every selectable item at the click point, used to list alternative
    // targets.
    List<Selectable> order = this.plan.getSelectableItemsAt(this.modelX, this.modelY);
    if (this.plan.getMode() != PlanController.Mode.SELECTION
        || this.plan.isModificationState()
        || !order.contains(clicked)) {
      return false;
    }
    // The clicked item is moved to the front, with the other items keeping their hit-test order.
    // For example, the order [room, wall, piece] with the wall clicked gives [wall, room, piece].
    List<Selectable> targets = new ArrayList<Selectable>(order.size());
    targets.add(clicked);
    for (Selectable candidate : order) {
      if (candidate != clicked) {
        targets.add(candidate);
      }
    }
    // Selection and all-levels flag are saved so they can be restored if no candidate offers any
    // command.
    List<Selectable> previousSelection = new ArrayList<Selectable>(this.home.getSelectedItems());
    boolean previousAllLevels = this.home.isAllLevelsSelection();
    this.generation++;
    this.level = this.home.getSelectedLevel();
    this.locked = this.home.isBasePlanLocked();
    this.documentWindow = SwingUtilities.getWindowAncestor(this.anchor);
    ((JComponent)this.anchor).requestFocusInWindow();
    this.controller.focusedViewChanged(this.plan.getView());
    // Each candidate is then selected alone on the current level while its commands are evaluated.
    this.home.setAllLevelsSelection(false);

    // Builds the menu for each candidate in turn and keeps those that produced at least one item.
    // This also changes the selection to each candidate as a side effect.
    List<Selectable> bound = new ArrayList<Selectable>(targets.size());
    for (Selectable candidate : targets) {
      if (buildFor(candidate)) {
        bound.add(candidate);
      }
    }
    // No candidate had commands, so the menu is cleared and the previous selection and level mode
    // are put back.
    if (bound.isEmpty()) {
      removeAll();
      this.target = null;
      this.home.setSelectedItems(previousSelection);
      this.home.setAllLevelsSelection(previousAllLevels);
      return false;
    } else if (this.target != bound.get(0)) {
      buildFor(bound.get(0));
    }

    // With several candidates, a numbered submenu lists them all, including the one already bound.
    // For example, a wall and an unnamed piece give "1. " plus the wall text and "2. " plus the
    // furniture text.
    if (bound.size() > 1) {
      JMenu choices = new JMenu(text("objectUnderCursor"));
      int index = 0;
      for (final Selectable candidate : bound) {
        JMenuItem item = new JMenuItem((++index) + ". " + targetName(candidate));
        // Captured after all builds, so it matches the generation the current menu was prepared
        // with.
        final long choiceGeneration = this.generation;
        // The rebuild is deferred until after the menu item's event completes, then checks the
        // current menu is still valid before rebinding to the chosen candidate and showing it
        // again at the stored position.
        item.addActionListener(event -> EventQueue.invokeLater(() -> {
            // Reopen the menu for the chosen item if the current menu is still valid
            if (choiceGeneration == this.generation
                && valid()
                && prepareFor(candidate)) {
              super.show(this.anchor, this.anchorX, this.anchorY);
            }
          }));
        choices.add(item);
      }
      addSeparator();
      add(choices);
    }
    return true;
  }

  /** Prepares commands for one candidate and leaves the application selection on it. */
  private boolean buildFor(Selectable candidate) {
    this.target = candidate;
    this.pair = null;
    this.pairSignature = null;
    // Commands are evaluated against the live selection, so the candidate is selected before
    // `buildActions` queries action states.
    this.home.setSelectedItems(Collections.singletonList(candidate));
    removeAll();
    buildActions();
    return getComponentCount() > 0;
  }

  /**
   * Localized strings come from the preferences, keyed under this class.
   */
  private String text(String key, Object... parameters) {
    return this.preferences.getLocalizedString(PlanContextPopupMenu.class, key, parameters);
  }

  /** Returns the submenu label of a candidate, including unnamed pieces. */
  private String targetName(Selectable candidate) {
    // Pieces show their name unless it is null or blank. Other types show a fixed localized type
    // label.
    if (candidate instanceof HomePieceOfFurniture) {
      String name = ((HomePieceOfFurniture)candidate).getName();
      return name != null && name.trim().length() > 0
          ? name
          : text("target.furniture");
    } else if (candidate instanceof Wall) {
      return text("target.wall");
    } else if (candidate instanceof Room) {
      return text("target.room");
    } else if (candidate instanceof Polyline) {
      return text("target.polyline");
    } else if (candidate instanceof DimensionLine) {
      return text("target.dimension");
    } else if (candidate instanceof Label) {
      return text("target.label");
    } else if (candidate instanceof Compass) {
      return text("target.compass");
    } else if (candidate instanceof RoomMeasurementLabel) {
      return text("target.measurement");
    } else {
      // Any item type not matched above gets the camera label.
      return text("target.camera");
    }
  }

  /**
   * Returns whether the popup may still act on its captured item: the context is still valid,
   * the item is still the only selected one, it still exists and it is still under the point.
   */
  private boolean valid() {
    // A pair menu never passes this check. A single-item menu passes only if its target is the one
    // selected item, still belongs to the home and still lies under the captured point.
    return this.pair == null
        && validContext()
        && this.home.getSelectedItems().size() == 1
        && this.home.getSelectedItems().get(0) == this.target
        && exists(this.target)
        && this.plan.getSelectableItemsAt(this.modelX, this.modelY).contains(this.target);
  }

  /** Returns whether the captured pair of walls is still selected and unchanged. */
  private boolean validPair(Wall [] capturedPair, String capturedSignature) {
    List<Selectable> selection = this.home.getSelectedItems();
    // Besides matching the exact captured array, the walls' current signature must equal the
    // captured one. For example, moving an end point of either wall changes the signature and
    // disables every pair action.
    return capturedPair != null
        && capturedPair == this.pair
        && validContext()
        && selection.size() == 2
        && selection.contains(capturedPair[0])
        && selection.contains(capturedPair[1])
        && exists(capturedPair[0])
        && exists(capturedPair[1])
        && capturedSignature.equals(signature(capturedPair))
        && this.plan.getSelectableItemsAt(this.modelX, this.modelY).contains(this.target);
  }

  /**
   * Shared check for every menu action: same window still active and holding the plan, selection
   * mode without an ongoing modification, and the same selected level and base plan lock as at
   * prepare time.
   */
  private boolean validContext() {
    // The `&&` operators bind tighter than `||`, so the three window conditions are tested
    // together and only when a window was captured.
    return (this.documentWindow == null
            || this.documentWindow.isActive()
               && this.anchor.isShowing()
               && SwingUtilities.getWindowAncestor(this.anchor) == this.documentWindow)
        && this.plan.getMode() == PlanController.Mode.SELECTION
        && !this.plan.isModificationState()
        && this.home.getSelectedLevel() == this.level
        && this.home.isBasePlanLocked() == this.locked;
  }

  /**
   * Captures both identity and geometry of walls, to detect any change of them.
   */
  private static String signature(Wall [] walls) {
    // Each wall contributes its id, identity hash, start and end coordinates, thickness, heights,
    // arc extent, level identity and the ids of the walls joined at its ends, terminated by ';'.
    StringBuilder signature = new StringBuilder();
    for (Wall wall : walls) {
      signature.append(wall.getId()).append('|')
          .append(System.identityHashCode(wall)).append('|')
          .append(wall.getXStart()).append(',').append(wall.getYStart()).append(',')
          .append(wall.getXEnd()).append(',').append(wall.getYEnd()).append('|')
          .append(wall.getThickness()).append('|')
          .append(wall.getHeight()).append('|')
          .append(wall.getHeightAtEnd()).append('|')
          .append(wall.getArcExtent()).append('|')
          .append(System.identityHashCode(wall.getLevel())).append('|');
      // A missing joined wall is written as '-', so detaching a wall at either end also changes
      // the signature.
      Wall start = wall.getWallAtStart();
      if (start != null) {
        signature.append(start.getId());
      } else {
        signature.append('-');
      }
      signature.append('|');
      Wall end = wall.getWallAtEnd();
      if (end != null) {
        signature.append(end.getId());
      } else {
        signature.append('-');
      }
      signature.append(';');
    }
    return signature.toString();
  }

  /**
   * Builds the pair menu bound to the clicked wall, in this order: header, join, unify, modify,
   * reverse, lock toggle, separator, then clipboard. Every item captures the same generation and
   * signature.
   */
  private void buildPairActions() {
    final Wall [] capturedPair = this.pair;
    final String capturedSignature = this.pairSignature;
    final long openedGeneration = this.generation;
    final Wall wall = (Wall)this.target;
    // The other wall is whichever pair entry is not the clicked one, so unification is asked with
    // the clicked wall first.
    final Wall other = capturedPair[0] == wall ? capturedPair[1] : capturedPair[0];
    // Disabled item used only as a title.
    JMenuItem header = new JMenuItem(text("pair.header"));
    header.setEnabled(false);
    add(header);
    if (this.plan.isSelectedWallsJoinEffective()) {
      pairCommand(HomeView.ActionType.JOIN_WALLS, text("pair.join"), text("pair.join.tip"),
          capturedPair, capturedSignature);
    }
    // A non-null refusal reason disables the unify item and is shown in both its label and
    // tooltip.
    String unificationRefusal = this.plan.getWallsUnificationRefusal(wall, other);
    JMenuItem unify = new JMenuItem(unificationRefusal == null
        ? text("pair.unify")
        : text("pair.unify.refused", unificationRefusal));
    unify.setToolTipText(unificationRefusal == null
        ? text("pair.unify.tip")
        : text("pair.unify.unavailable", unificationRefusal));
    unify.getAccessibleContext().setAccessibleDescription(unify.getToolTipText());
    // The unify item is always added, even when refused, so users see why it is unavailable.
    unify.setEnabled(unificationRefusal == null);
    unify.addActionListener(event -> {
      // Ignored if the menu was prepared again or the captured pair changed
      if (openedGeneration == this.generation
          && validPair(capturedPair, capturedSignature)) {
        this.plan.unifyWalls(wall, other);
      }
    });
    add(unify);
    pairCommand(HomeView.ActionType.MODIFY_WALL, text("pair.modify"), null, capturedPair,
        capturedSignature);
    pairCommand(HomeView.ActionType.REVERSE_WALL_DIRECTION, text("pair.reverse"), null,
        capturedPair, capturedSignature);
    // One entry toggles the lock of both walls together
    pairMovementLockCommand(capturedPair, capturedSignature);
    addSeparator();
    pairCommand(HomeView.ActionType.COPY, text("pair.copy"), null, capturedPair,
        capturedSignature);
    pairCommand(HomeView.ActionType.CUT, text("pair.cut"), null, capturedPair,
        capturedSignature);
    pairCommand(HomeView.ActionType.DELETE, text("pair.delete"), null, capturedPair,
        capturedSignature);
  }

  /** Adds a pair command run only while the captured pair is still valid. */
  private void pairCommand(HomeView.ActionType type, String label, String tooltip,
                           final Wall[] capturedPair, final String capturedSignature) {
    // Pair commands reuse shared actions and are omitted if the action is missing or currently
    // disabled.
    final Action action = this.actions.get(type);
    if (action == null || !action.isEnabled()) {
      return;
    }
    final long openedGeneration = this.generation;
    JMenuItem item = new JMenuItem(new AbstractAction(label,
        (Icon)action.getValue(Action.SMALL_ICON)) {
        public void actionPerformed(ActionEvent ev) {
          // Join is checked again at click time because the join being effective can change after
          // the menu was built.
          if (openedGeneration == PlanContextPopupMenu.this.generation
              && PlanContextPopupMenu.this.validPair(capturedPair, capturedSignature)
              && action.isEnabled()
              && (type != HomeView.ActionType.JOIN_WALLS
                  || PlanContextPopupMenu.this.plan.isSelectedWallsJoinEffective())) {
            action.actionPerformed(ev);
          }
        }
      });
    if (tooltip != null) {
      item.setToolTipText(tooltip);
      item.getAccessibleContext().setAccessibleDescription(tooltip);
    }
    add(item);
  }

  /** Returns whether an item still belongs to home, pieces being searched in groups too. */
  private boolean exists(Selectable item) {
    // Pieces are looked up among top-level furniture and inside every furniture group.
    if (item instanceof HomePieceOfFurniture) {
      for (HomePieceOfFurniture piece : this.home.getFurniture()) {
        if (piece == item
            || piece instanceof HomeFurnitureGroup
               && ((HomeFurnitureGroup)piece).getAllFurniture().contains(item)) {
          return true;
        }
      }
      return false;
    } else if (item instanceof Wall) {
      return this.home.getWalls().contains(item);
    } else if (item instanceof Room) {
      return this.home.getRooms().contains(item);
    } else if (item instanceof Polyline) {
      return this.home.getPolylines().contains(item);
    } else if (item instanceof DimensionLine) {
      return this.home.getDimensionLines().contains(item);
    } else if (item instanceof Label) {
      return this.home.getLabels().contains(item);
    } else if (item instanceof Compass) {
      return item == this.home.getCompass();
    } else if (item instanceof RoomMeasurementLabel) {
      // A room measurement label exists while the room measurement tracker still has an entry for
      // it.
      return this.plan.getRoomMeasurementTracker().entry((RoomMeasurementLabel)item) != null;
    } else {
      // Any other item exists only if it is the home's observer camera, and null never does.
      return item != null && item == this.home.getObserverCamera();
    }
  }

  /** Returns whether an item displays some text in the plan. */
  private static boolean hasVisibleText(Selectable item) {
    if (item instanceof Label) {
      return nonEmpty(((Label)item).getText());
    } else if (item instanceof DimensionLine) {
      // Dimension lines always count as displaying text, their length.
      return true;
    } else if (item instanceof Room) {
      return nonEmpty(((Room)item).getName()) || ((Room)item).isAreaVisible();
    } else if (item instanceof HomePieceOfFurniture) {
      HomePieceOfFurniture piece = (HomePieceOfFurniture)item;
      return piece.isVisible() && piece.isNameVisible() && nonEmpty(piece.getName());
    } else {
      return false;
    }
  }

  private static boolean nonEmpty(String text) {
    return text != null && text.trim().length() > 0;
  }

  /**
   * Adds a wrapped shared action for the bound target, skipped if the action is missing, disabled,
   * not applicable to the target or nameless.
   */
  private void command(HomeView.ActionType type) {
    final Action action = this.actions.get(type);
    if (action != null && action.isEnabled() && applicable(type)) {
      // Captured to ignore invocations coming from a menu prepared before
      final long openedGeneration = this.generation;
      // An action may carry a shorter label under the "Popup" key, which is preferred over its
      // regular name.
      Object popupName = action.getValue("Popup");
      String name = (String)(popupName != null ? popupName : action.getValue(Action.NAME));
      if (name == null) {
        return;
      }
      // A pending block break turns into a separator only when this command is actually added and
      // the menu isn't empty, so empty blocks leave no double separators.
      if (this.blockEnded) {
        this.blockEnded = false;
        if (getComponentCount() > 0) {
          // Separate this block from the previous one only if something was added before
          addSeparator();
        }
      }
      JMenuItem item = add(new AbstractAction(name,
          (Icon)action.getValue(Action.SMALL_ICON)) {
          public void actionPerformed(ActionEvent ev) {
            if (openedGeneration == PlanContextPopupMenu.this.generation
                && PlanContextPopupMenu.this.valid()
                && action.isEnabled()
                && PlanContextPopupMenu.this.applicable(type)) {
              // Room point commands use the clicked location
              if (type == HomeView.ActionType.ADD_ROOM_POINT) {
                PlanContextPopupMenu.this.plan.addPointToSelectedRoom(
                    PlanContextPopupMenu.this.modelX, PlanContextPopupMenu.this.modelY);
              } else if (type == HomeView.ActionType.DELETE_ROOM_POINT) {
                PlanContextPopupMenu.this.plan.deletePointFromSelectedRoom(
                    PlanContextPopupMenu.this.modelX, PlanContextPopupMenu.this.modelY);
              } else if (type == HomeView.ActionType.RECOMPUTE_ROOM_POINTS) {
                PlanContextPopupMenu.this.plan.recomputeSelectedRoomPoints(
                    PlanContextPopupMenu.this.modelX, PlanContextPopupMenu.this.modelY);
              } else {
                action.actionPerformed(ev);
              }
            }
          }
        });
      Object mnemonicKey = action.getValue(Action.MNEMONIC_KEY);
      // Tooltips and mnemonics are set only outside macOS. The action's mnemonic is used only if
      // it is an `Integer`.
      if (!OperatingSystem.isMacOSX()) {
        item.setToolTipText((String)action.getValue(Action.SHORT_DESCRIPTION));
        if (mnemonicKey instanceof Integer) {
          item.setMnemonic(((Integer)mnemonicKey).intValue());
        }
      }
    }
  }

  /**
   * Adds the movement lock toggle of the item bound at prepare time, with a label
   * explaining why its movement is blocked if it is.
   */
  private void movementLockCommand() {
    final Selectable bound = this.target;
    if (!this.plan.isMovementLockable(bound)) {
      return;
    }
    // The blocking reason is only looked up for an unlocked item. A locked item always gets the
    // unlock label.
    final boolean wasLocked = MovementLock.isLocked(bound);
    final MovementLock.Reason reason = wasLocked
        ? null : this.plan.getMovementBlockingReason(bound);
    String label;
    String tooltip;
    if (wasLocked) {
      label = text("unlockMovement");
      tooltip = text("unlockMovement.tip");
    } else if (reason == null) {
      label = text("lockMovement");
      tooltip = text("lockMovement.tip");
    } else {
      // A blocked but unlocked item gets a label explaining its blocking reason, while the action
      // still locks the item itself.
      label = text("lockMovement." + reasonKey(reason));
      tooltip = text("lockMovement.blocked.tip");
    }
    if (this.blockEnded) {
      this.blockEnded = false;
      if (getComponentCount() > 0) {
        addSeparator();
      }
    }
    final long openedGeneration = this.generation;
    JMenuItem item = add(new AbstractAction(label,
        new MovementLockIcon(!wasLocked)) {
        @Override
        public void actionPerformed(ActionEvent ev) {
          // The toggle runs only if the lock state hasn't changed since the menu was built.
          // Otherwise it could undo a change made meanwhile.
          if (openedGeneration == PlanContextPopupMenu.this.generation
              && PlanContextPopupMenu.this.valid()
              && MovementLock.isLocked(bound) == wasLocked) {
            PlanContextPopupMenu.this.plan.setMovementLocked(
                Collections.singletonList(bound), !wasLocked);
          }
        }
      });
    item.setToolTipText(tooltip);
    item.getAccessibleContext().setAccessibleName(label);
    item.getAccessibleContext().setAccessibleDescription(tooltip);
  }

  /** Returns the localized text key suffix of a movement blocking reason. */
  private static String reasonKey(MovementLock.Reason reason) {
    switch (reason) {
      case GROUP_LOCKED:
        return "groupLocked";
      case PIECE_LOCKED:
        return "pieceLocked";
      case JOINED_WALL_LOCKED:
        return "joinedWallLocked";
      // Any reason not listed above maps to the opening text key.
      default:
        return "openingLocked";
    }
  }

  /**
   * Adds the lock toggle of the captured pair, run only if the lock state of both walls
   * didn't change since the menu was prepared.
   */
  private void pairMovementLockCommand(final Wall[] capturedPair, final String capturedSignature) {
    final boolean firstLocked = MovementLock.isLocked(capturedPair[0]);
    final boolean secondLocked = MovementLock.isLocked(capturedPair[1]);
    // The pair is unlocked only when both walls are locked. A mixed pair, for example first locked
    // and second not, gets the mixed label and locks both walls.
    final boolean unlocking = firstLocked && secondLocked;
    String label = unlocking
        ? text("pair.unlockMovement")
        : !firstLocked && !secondLocked
            ? text("pair.lockMovement") : text("pair.lockMovement.mixed");
    final long openedGeneration = this.generation;
    JMenuItem item = add(new AbstractAction(label, new MovementLockIcon(!unlocking)) {
        @Override
        public void actionPerformed(ActionEvent ev) {
          // Both walls' lock states must still match those captured, besides the pair validity
          // check.
          if (openedGeneration == PlanContextPopupMenu.this.generation
              && PlanContextPopupMenu.this.validPair(capturedPair, capturedSignature)
              && MovementLock.isLocked(capturedPair[0]) == firstLocked
              && MovementLock.isLocked(capturedPair[1]) == secondLocked) {
            PlanContextPopupMenu.this.plan.setMovementLocked(
                Arrays.<Selectable>asList(capturedPair), !unlocking);
          }
        }
      });
    String tooltip = unlocking ? text("unlockMovement.tip") : text("lockMovement.tip");
    item.setToolTipText(tooltip);
    item.getAccessibleContext().setAccessibleName(label);
    item.getAccessibleContext().setAccessibleDescription(tooltip);
  }

  /**
   * Ends the current block of commands: the next added command will be preceded
   * by a separator if the menu isn't empty.
   */
  private void endBlock() {
    this.blockEnded = true;
  }

  /** Returns whether a command applies to the bound target. */
  private boolean applicable(HomeView.ActionType type) {
    // Narrows shared actions by type of the bound target. Types not handled here apply to every
    // target.
    switch (type) {
      case UNGROUP_FURNITURE :
      case PASTE_TO_GROUP :
        return this.target instanceof HomeFurnitureGroup;
      case CYCLE_ORIENTATION :
        return this.target instanceof HomeDoorOrWindow
            && OpeningWallPlacement.hasOrientation((HomeDoorOrWindow)this.target);
      case FLIP_HORIZONTALLY :
      case FLIP_VERTICALLY :
        return this.target instanceof HomePieceOfFurniture
            || this.target instanceof com.ralranor.sweethome3d.model.Room
            || this.target instanceof Polyline;
      case TOGGLE_BOLD_STYLE :
      case TOGGLE_ITALIC_STYLE :
      case INCREASE_TEXT_SIZE :
      case DECREASE_TEXT_SIZE :
        return hasVisibleText(this.target);
      case PASTE_STYLE :
      case COPY :
      case CUT :
      case DELETE :
        // Not available for the compass and the observer camera
        return !(this.target instanceof Compass)
            && !(this.target instanceof ObserverCamera);
      default :
        if (type == HomeView.ActionType.RESET_FURNITURE_ELEVATION) {
          return this.target instanceof HomePieceOfFurniture
              && this.controller.getFurnitureController().isFurnitureElevationResetApplicable(
                  (HomePieceOfFurniture)this.target);
        } else if (type == HomeView.ActionType.DELETE_ROOM_POINT) {
          // A room keeps at least 3 points
          return this.target instanceof com.ralranor.sweethome3d.model.Room
              && ((com.ralranor.sweethome3d.model.Room)this.target).getPointCount() > 3
              && this.plan.isRoomPointDeletableAt(
                  (com.ralranor.sweethome3d.model.Room)this.target, this.modelX, this.modelY);
        } else if (type == HomeView.ActionType.RECOMPUTE_ROOM_POINTS) {
          return this.target instanceof com.ralranor.sweethome3d.model.Room
              && this.plan.isRoomPointsComputableAt(
                  (com.ralranor.sweethome3d.model.Room)this.target, this.modelX, this.modelY);
        }
        // Every other command type, including the type-specific modify commands, is left to the
        // shared action's enabled state.
        return true;
    }
  }

  /**
   * Adds the target-specific commands first, then blocks separated by pending breaks: flips,
   * movement lock, measure dimensions, text style, and clipboard.
   */
  private void buildActions() {
    this.blockEnded = false;
    // Room measurement labels get only their three measurement commands, without flips, lock or
    // clipboard.
    if (this.target instanceof RoomMeasurementLabel) {
      command(HomeView.ActionType.MODIFY_ROOM_MEASUREMENT);
      command(HomeView.ActionType.REVIEW_ROOM_MEASUREMENT);
      command(HomeView.ActionType.REMOVE_ROOM_MEASUREMENT);
      return;
    }
    if (this.target instanceof HomePieceOfFurniture) {
      command(HomeView.ActionType.MODIFY_FURNITURE);
      command(HomeView.ActionType.CYCLE_ORIENTATION);
      command(HomeView.ActionType.ROTATE_OBJECTS);
      command(HomeView.ActionType.CYCLE_FURNITURE_TYPE);
      command(HomeView.ActionType.UNGROUP_FURNITURE);
      command(HomeView.ActionType.PASTE_TO_GROUP);
      command(HomeView.ActionType.RESET_FURNITURE_ELEVATION);
    } else if (this.target instanceof Wall) {
      command(HomeView.ActionType.MODIFY_WALL);
      command(HomeView.ActionType.ADJUST_DIMENSION);
      command(HomeView.ActionType.REVERSE_WALL_DIRECTION);
      command(HomeView.ActionType.SPLIT_WALL);
    } else if (this.target instanceof Room) {
      command(HomeView.ActionType.MODIFY_ROOM);
      command(HomeView.ActionType.ADD_ROOM_POINT);
      command(HomeView.ActionType.DELETE_ROOM_POINT);
      command(HomeView.ActionType.RECOMPUTE_ROOM_POINTS);
    } else if (this.target instanceof Polyline) {
      command(HomeView.ActionType.MODIFY_POLYLINE);
    } else if (this.target instanceof DimensionLine) {
      command(HomeView.ActionType.MODIFY_DIMENSION_LINE);
      command(HomeView.ActionType.ADJUST_DIMENSION);
    } else if (this.target instanceof Label) {
      command(HomeView.ActionType.MODIFY_LABEL);
    } else if (this.target instanceof Compass) {
      command(HomeView.ActionType.MODIFY_COMPASS);
    } else if (this.target instanceof ObserverCamera) {
      command(HomeView.ActionType.MODIFY_OBSERVER);
    }
    command(HomeView.ActionType.FLIP_HORIZONTALLY);
    command(HomeView.ActionType.FLIP_VERTICALLY);
    // Each block break only takes effect when a later command is actually added.
    endBlock();
    movementLockCommand();
    endBlock();
    command(HomeView.ActionType.CREATE_MEASURE_DIMENSIONS);
    endBlock();
    // Text style commands for items displaying text
    command(HomeView.ActionType.TOGGLE_BOLD_STYLE);
    command(HomeView.ActionType.TOGGLE_ITALIC_STYLE);
    command(HomeView.ActionType.INCREASE_TEXT_SIZE);
    command(HomeView.ActionType.DECREASE_TEXT_SIZE);
    command(HomeView.ActionType.PASTE_STYLE);
    endBlock();
    command(HomeView.ActionType.COPY);
    command(HomeView.ActionType.CUT);
    command(HomeView.ActionType.DELETE);
    // During group edition, the exit command is appended after its own separator whatever item was
    // clicked.
    if (this.plan.isGroupEdition()) {
      // Exiting group edition, whatever was clicked
      endBlock();
      addSeparator();
      groupCommand(text("group.exit"), text("group.exit.tip"), null, this.generation,
          new Runnable() {
            public void run() {
              PlanContextPopupMenu.this.plan.exitGroupEdition();
            }
          });
    }
  }
}

/*
 * Places a level navigation bar above a scrolled PlanComponent, both built on the same home,
 * preferences and controller. The bar's level popup offers the given action, and dispose releases
 * the bar's preference listeners.
 */
package com.ralranor.sweethome3d.swing;

import java.awt.BorderLayout;

import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.viewcontroller.PlanController;

/**
 * The plan with the bar that navigates between the levels of the home.
 */
public class MultipleLevelsPlanPanel extends JPanel {
  private static final long serialVersionUID = 1L;

  private final PlanComponent      planComponent;
  private final LevelNavigationBar levelNavigationBar;
  private final JScrollPane        planScrollPane;

  public MultipleLevelsPlanPanel(Home home, UserPreferences preferences, PlanController controller,
                                 Action addLevelAction) {
    super(new BorderLayout());
    this.planComponent = new PlanComponent(home, preferences, controller);
    this.levelNavigationBar = new LevelNavigationBar(home, preferences, controller);
    // The popup of the bar's levels holds the single add-level action passed in.
    JPopupMenu levelPopup = new JPopupMenu();
    levelPopup.add(addLevelAction);
    this.levelNavigationBar.setLevelPopupMenu(levelPopup);
    // The plan is wrapped in a scroll pane from SwingTools, which the plan's Scrollable methods
    // then size.
    this.planScrollPane = SwingTools.createScrollPane(this.planComponent);
    add(this.levelNavigationBar, BorderLayout.NORTH);
    add(this.planScrollPane, BorderLayout.CENTER);
  }

  public PlanComponent getPlanComponent() {
    return this.planComponent;
  }

  /**
   * Stops following the preferences, once the panel is no longer used.
   */
  public void dispose() {
    this.levelNavigationBar.releasePreferenceListeners();
  }
}

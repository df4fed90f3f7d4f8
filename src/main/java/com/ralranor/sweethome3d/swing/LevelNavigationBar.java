/*
 * Shows the home's levels in a combo box next to a "⋯" button that opens a popup menu supplied
 * later. Picking an entry asks the PlanController to select that level. Changes to the level list,
 * level properties, the selected level, the all-levels selection, the look and feel and the
 * language preference are coalesced by scheduleRefresh into one refresh on the event thread, which
 * rebuilds the combo model. The refreshing flag stops that rebuild from being sent back to the
 * controller.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.model.CollectionEvent;
import com.ralranor.sweethome3d.model.CollectionListener;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.viewcontroller.PlanController;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

final class LevelNavigationBar extends JPanel {
  private final Home home;
  private final UserPreferences preferences;
  private final JComboBox<LevelChoice> levels = new JComboBox<LevelChoice>();
  private final JButton actions = new JButton("⋯");
  private JPopupMenu levelPopup;
  /**
   * True while refresh replaces the model, so any action event the combo box fires meanwhile is
   * ignored.
   */
  private boolean refreshing;
  /**
   * Set once a refresh is queued, so a burst of events produces a single later refresh.
   */
  private boolean refreshPending;
  private LanguageListener languageListener;

  LevelNavigationBar(final Home home, UserPreferences preferences, final PlanController controller) {
    super(new BorderLayout());
    this.home = home;
    this.preferences = preferences;
    JPanel group = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 2));
    this.levels.setMaximumRowCount(12);
    this.levels.setRenderer(new DefaultListCellRenderer() {
        public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                      boolean selected, boolean focused) {
          // Values that are not LevelChoice render as a blank. The check mark appears only in the
          // open list (index >= 0), not in the closed box (index -1). Levels that are not viewable
          // are greyed unless highlighted.
          final Level level = value instanceof LevelChoice ? ((LevelChoice)value).level : null;
          JLabel label = (JLabel)super.getListCellRendererComponent(list, level == null
              ? " " : (index >= 0 && level == home.getSelectedLevel() ? "✓  " : "") + level.getName(),
              index, selected, focused);
          label.setToolTipText(level == null ? null : description(level));
          if (level != null && !selected && !level.isViewable()) {
            label.setForeground(UIManager.getColor("Label.disabledForeground"));
          }
          return label;
        }
      });
    this.levels.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          if (!refreshing) {
            final LevelChoice selected = (LevelChoice)levels.getSelectedItem();
            // Acts only if the chosen level still belongs to the home and differs from the current
            // one, avoiding redundant controller calls.
            if (selected != null && home.getLevels().contains(selected.level)
                && selected.level != home.getSelectedLevel()) {
              controller.setSelectedLevel(selected.level);
            }
          }
        }
      });
    group.add(this.levels);
    group.add(this.actions);
    add(group, BorderLayout.BEFORE_LINE_BEGINS);
    // Stays disabled until setLevelPopupMenu supplies a non-null popup.
    this.actions.setEnabled(false);
    this.actions.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          if (levelPopup != null) {
            levelPopup.show(actions, 0, actions.getHeight());
          }
        }
      });

    final PropertyChangeListener levelListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent ev) {
          scheduleRefresh();
        }
      };
    // The shared listener is attached to existing levels here, and the collection listener below
    // keeps it on added levels and removes it from removed ones.
    for (Level level : home.getLevels()) {
      level.addPropertyChangeListener(levelListener);
    }
    home.addLevelsListener(new CollectionListener<Level>() {
        public void collectionChanged(CollectionEvent<Level> ev) {
          if (ev.getType() == CollectionEvent.Type.ADD) {
            ev.getItem().addPropertyChangeListener(levelListener);
          } else {
            ev.getItem().removePropertyChangeListener(levelListener);
          }
          scheduleRefresh();
        }
      });
    home.addPropertyChangeListener(Home.Property.SELECTED_LEVEL, new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent ev) {
          scheduleRefresh();
        }
      });
    home.addPropertyChangeListener(Home.Property.ALL_LEVELS_SELECTION, new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent ev) {
          scheduleRefresh();
        }
      });
    // Held so releasePreferenceListeners can detach it. It refers to the bar only weakly, so the
    // preferences do not keep the bar alive.
    this.languageListener = new LanguageListener(this, preferences);
    preferences.addPropertyChangeListener(UserPreferences.Property.LANGUAGE, languageListener);
    refresh();
  }

  void releasePreferenceListeners() {
    if (this.languageListener != null) {
      // The field is cleared afterwards, so a second call does nothing.
      this.languageListener.detach();
      this.languageListener = null;
    }
  }

  /**
   * Builds the level name, two spaces, then the elevation formatted in the preferred length unit
   * inside parentheses.
   */
  private String description(Level level) {
    return level.getName() + "  (" + this.preferences.getLengthUnit().getFormatWithUnit()
        .format(Float.valueOf(level.getElevation())) + ')';
  }

  private void scheduleRefresh() {
    if (!this.refreshPending) {
      this.refreshPending = true;
      EventQueue.invokeLater(new Runnable() {
          public void run() {
            // The flag is cleared before refreshing, so an event raised during the refresh queues
            // another one instead of being lost.
            refreshPending = false;
            refresh();
          }
        });
    }
  }

  @Override
  public void updateUI() {
    super.updateUI();
    // JPanel's constructor calls updateUI before the fields are assigned, so home is still null
    // then and no refresh is queued.
    if (this.home != null) {
      scheduleRefresh();
    }
  }

  private void refresh() {
    this.refreshing = true;
    try {
      DefaultComboBoxModel<LevelChoice> model = new DefaultComboBoxModel<LevelChoice>();
      LevelChoice selected = null;
      // Fresh wrappers are built on each refresh, and the selection is matched by level identity.
      // When no level matches, the model has no selection and the tool tip falls back to the
      // all-levels text.
      for (Level level : this.home.getLevels()) {
        LevelChoice choice = new LevelChoice(level);
        model.addElement(choice);
        if (level == this.home.getSelectedLevel()) {
          selected = choice;
        }
      }
      model.setSelectedItem(selected);
      this.levels.setModel(model);
      this.levels.setEnabled(model.getSize() > 0);
      String allLevels = this.preferences.getLocalizedString(
          MultipleLevelsPlanPanel.class, "allLevels.text");
      this.levels.getAccessibleContext().setAccessibleName(allLevels);
      this.actions.getAccessibleContext().setAccessibleName(allLevels + " ⋯");
      this.actions.setToolTipText(allLevels + " ⋯");
      this.levels.setToolTipText(selected == null ? allLevels : description(selected.level));
      int characterWidth = this.levels.getFontMetrics(this.levels.getFont()).charWidth('M');
      // The override is cleared first so getPreferredSize returns the natural height rather than
      // the previous fixed size. The width is then fixed at 22 'M' widths.
      this.levels.setPreferredSize(null);
      Dimension preferred = this.levels.getPreferredSize();
      this.levels.setPreferredSize(new Dimension(characterWidth * 22, preferred.height));
    } finally {
      this.refreshing = false;
    }
    revalidate();
    repaint();
  }

  /**
   * Passing null removes the component popup and disables the button.
   */
  void setLevelPopupMenu(JPopupMenu popup) {
    this.levelPopup = popup;
    this.levels.setComponentPopupMenu(popup);
    this.actions.setEnabled(popup != null);
  }

  void addNavigationFocusListener(FocusListener listener) {
    this.levels.addFocusListener(listener);
    this.actions.addFocusListener(listener);
  }

  private static final class LanguageListener implements PropertyChangeListener {
    private final WeakReference<LevelNavigationBar> bar;
    private final UserPreferences preferences;

    LanguageListener(LevelNavigationBar bar, UserPreferences preferences) {
      this.bar = new WeakReference<LevelNavigationBar>(bar);
      this.preferences = preferences;
    }

    void detach() {
      this.preferences.removePropertyChangeListener(UserPreferences.Property.LANGUAGE, this);
    }

    /**
     * If the bar has been garbage collected, the listener removes itself on the next language
     * change.
     */
    public void propertyChange(PropertyChangeEvent ev) {
      LevelNavigationBar target = this.bar.get();
      if (target == null) {
        detach();
      } else {
        target.scheduleRefresh();
      }
    }
  }

  /**
   * Wraps a Level so the combo box shows its name through toString, while selection compares the
   * wrapped level by identity.
   */
  private static final class LevelChoice {
    final Level level;

    LevelChoice(Level level) {
      this.level = level;
    }

    public String toString() {
      return this.level.getName();
    }
  }
}

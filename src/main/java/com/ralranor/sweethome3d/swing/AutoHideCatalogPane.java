/*
 * Lays out a horizontal split with a main component on the left and a catalog on the right that is
 * shown either as a narrow strip holding an open button or as a panel with a title, a pin toggle
 * and the catalog. The expanded flag and the stored width feed doLayout, which turns them into a
 * divider location, while a divider listener writes user drags back to the home through the
 * controller as a scale-independent width. While the pane is displayable, a toolkit-wide listener
 * expands the catalog when the pointer enters it and otherwise arms a one-shot timer that
 * collapses it unless it is pinned or still in use.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.viewcontroller.HomeController;

import java.awt.AWTEvent;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.AWTEventListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.JTextComponent;

/**
 * A split pane whose trailing side can be displayed as a narrow strip.
 */
class AutoHideCatalogPane extends JSplitPane {
  /**
   * Home property keys: WIDTH holds the expanded width in unscaled units, and PINNED holds text
   * read with Boolean.parseBoolean.
   */
  private static final String WIDTH = "com.ralranor.sweethome3d.Zavia.RightCatalogWidth";
  private static final String PINNED = "com.ralranor.sweethome3d.Zavia.RightCatalogPinned";

  private final UserPreferences preferences;
  private final HomeController controller;
  private final JComponent catalog;
  /**
   * Holds the "closed" strip card and the "open" card (expandedPanel); showCard picks one from the
   * expanded flag.
   */
  private final JPanel cards = new JPanel(new CardLayout());
  private final JPanel expandedPanel = new JPanel(new BorderLayout());
  private final JButton openButton = new JButton();
  private final JToggleButton pinButton = new JToggleButton();
  private final JLabel title = new JLabel();
  private final Timer hideTimer;
  private final AWTEventListener inputListener;
  private final PropertyChangeListener languageListener;
  /**
   * Divider location from an older property, used only on the first layout when no WIDTH is
   * stored; legacyLeftCatalog tells whether that location was measured from the left edge.
   */
  private final Number legacyDivider;
  private final boolean legacyLeftCatalog;

  /**
   * Unscaled catalog width, or -1 until doLayout computes one.
   */
  private float expandedWidth;
  private boolean expanded;
  private boolean initialized;
  /**
   * True while doLayout moves the divider, so the divider listener does not store that move as a
   * user choice.
   */
  private boolean adjusting;
  private boolean mouseDown;

  AutoHideCatalogPane(JComponent leftComponent,
                      JComponent catalog,
                      final Home home,
                      final UserPreferences preferences,
                      final HomeController controller) {
    super(HORIZONTAL_SPLIT);
    this.catalog = catalog;
    this.preferences = preferences;
    this.controller = controller;

    Number width = home.getNumericProperty(WIDTH);
    // A missing, zero or negative stored width becomes -1, so doLayout derives a default.
    this.expandedWidth = width != null && width.floatValue() > 0 ? width.floatValue() : -1;
    this.legacyDivider = home.getNumericProperty(
        "com.ralranor.sweethome3d.SweetHome3D.MainPaneDividerLocation");
    this.legacyLeftCatalog = ComponentOrientation.getOrientation(Locale.getDefault()).isLeftToRight();
    this.pinButton.setSelected(Boolean.parseBoolean(home.getProperty(PINNED)));
    // A pinned home starts expanded.
    this.expanded = this.pinButton.isSelected();

    this.openButton.setIcon(new PinIcon(false));
    this.openButton.setName("catalog.open");
    this.pinButton.setName("catalog.pin");
    this.pinButton.setIcon(new PinIcon(true));
    this.pinButton.putClientProperty("JButton.buttonType", "toolBarButton");
    this.openButton.setMargin(new Insets(5, 2, 5, 2));
    this.pinButton.setMargin(new Insets(4, 5, 4, 5));
    JPanel header = new JPanel(new BorderLayout());
    int headerPadding = Math.round(6 * SwingTools.getResolutionScale());
    header.setBorder(BorderFactory.createEmptyBorder(0, headerPadding, 0, headerPadding));
    header.add(this.title, BorderLayout.CENTER);
    header.add(this.pinButton, BorderLayout.LINE_END);
    this.expandedPanel.add(header, BorderLayout.NORTH);
    this.expandedPanel.add(catalog, BorderLayout.CENTER);
    JPanel closedPanel = new JPanel(new BorderLayout());
    closedPanel.add(this.openButton, BorderLayout.NORTH);

    // The empty adapter enables mouse events on both panels, so Swing dispatches events over their
    // blank areas with the panel as source instead of an ancestor.
    MouseAdapter mouseListener = new MouseAdapter() {
    };
    closedPanel.addMouseListener(mouseListener);
    this.expandedPanel.addMouseListener(mouseListener);
    this.cards.add(closedPanel, "closed");
    this.cards.add(this.expandedPanel, "open");
    // Keeps the divider from squeezing the right side below the strip width.
    this.cards.setMinimumSize(new Dimension(stripWidth(), 0));

    setLeftComponent(leftComponent);
    setRightComponent(this.cards);
    setContinuousLayout(true);
    setOneTouchExpandable(false);
    // All extra width goes to the left component, so resizing the window keeps the catalog width.
    setResizeWeight(1);
    // Fixed left-to-right so the catalog stays on the right in any locale.
    setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
    showCard();
    updateLabels();

    // Fires once, 500 ms after scheduleHide. While a button is held, a catalog popup is open or an
    // owned modal dialog is active, it re-arms itself; otherwise it collapses only if the pointer
    // has left and no catalog text field has focus.
    this.hideTimer = new Timer(500, new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        if (mouseDown || hasCatalogPopup() || hasOwnedDialog()) {
          scheduleHide();
        } else if (!pointerInside() && !editingSearch()) {
          setExpanded(false);
        }
      }
    });
    this.hideTimer.setRepeats(false);

    this.openButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        setExpanded(true);
        // Moves focus into the expanded panel so keyboard users land on the pin button.
        pinButton.requestFocusInWindow();
      }
    });
    this.pinButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent ev) {
        // Saves the pin state in the home; unpinning does not collapse at once but only starts the
        // hide countdown.
        controller.setHomeProperty(PINNED, String.valueOf(pinButton.isSelected()));
        updateLabels();
        if (pinButton.isSelected()) {
          setExpanded(true);
        } else {
          scheduleHide();
        }
      }
    });
    // Stores only user drags made while expanded after the first layout. For example, 1000 px
    // available, left inset 0 and divider at 700 give 300 px, saved as 200 at scale 1.5; widths
    // not above the strip width are ignored.
    addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent ev) {
        if (initialized && !adjusting && expanded) {
          int catalogWidth = availableWidth() + getInsets().left - getDividerLocation();
          if (catalogWidth > stripWidth()) {
            expandedWidth = catalogWidth / SwingTools.getResolutionScale();
            controller.setHomeProperty(WIDTH, String.valueOf(expandedWidth));
          }
        }
      }
    });
    this.inputListener = new AWTEventListener() {
      public void eventDispatched(AWTEvent ev) {
        if (isShowing()) {
          if (ev instanceof MouseEvent) {
            MouseEvent mouseEvent = (MouseEvent)ev;
            // Recomputed from every mouse event, so it reflects whether any of the three buttons
            // is held.
            mouseDown = (mouseEvent.getModifiersEx()
                & (MouseEvent.BUTTON1_DOWN_MASK | MouseEvent.BUTTON2_DOWN_MASK | MouseEvent.BUTTON3_DOWN_MASK)) != 0;
            Component component = mouseEvent.getComponent();
            boolean insideCatalog = component != null
                && SwingUtilities.getWindowAncestor(component) == SwingUtilities.getWindowAncestor(AutoHideCatalogPane.this)
                && cards.contains(SwingUtilities.convertPoint(component, mouseEvent.getPoint(), cards));
            // Entering with a button held only cancels the hide, so dragging across the strip does
            // not open it.
            if (insideCatalog && mouseEvent.getID() != MouseEvent.MOUSE_EXITED) {
              hideTimer.stop();
              if (!mouseDown) {
                setExpanded(true);
              }
            } else {
              scheduleHide();
            }
          } else {
            // Focus and window events schedule the hide after the current event has finished
            // dispatching.
            EventQueue.invokeLater(new Runnable() {
              public void run() {
                scheduleHide();
              }
            });
          }
        }
      }
    };
    this.languageListener = new PropertyChangeListener() {
      public void propertyChange(PropertyChangeEvent ev) {
        updateLabels();
      }
    };
  }

  @Override
  public void addNotify() {
    super.addNotify();
    // Registered here and removed in removeNotify, so the global listener and the preferences
    // listener exist only while the pane is displayable.
    Toolkit.getDefaultToolkit().addAWTEventListener(this.inputListener,
        AWTEvent.FOCUS_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK
        | AWTEvent.WINDOW_EVENT_MASK);
    this.preferences.addPropertyChangeListener(UserPreferences.Property.LANGUAGE, this.languageListener);
    updateLabels();
  }

  @Override
  public void removeNotify() {
    Toolkit.getDefaultToolkit().removeAWTEventListener(this.inputListener);
    this.preferences.removePropertyChangeListener(UserPreferences.Property.LANGUAGE, this.languageListener);
    this.hideTimer.stop();
    this.mouseDown = false;
    super.removeNotify();
  }

  @Override
  public void doLayout() {
    // Layout is adjusted only when there is more than a strip's width; otherwise the superclass
    // lays out as is.
    int width = availableWidth();
    if (width > stripWidth()) {
      if (!this.initialized) {
        // Default width on first layout: a legacy divider counts from the left or right edge, so
        // 750 in a 1000 px right-to-left layout gives 250; with no legacy value, 22% of 1000 gives
        // 220, stored as 110 at scale 2.
        if (this.expandedWidth <= 0) {
          int legacyWidth = this.legacyDivider == null ? Math.round(width * 0.22f)
              : this.legacyLeftCatalog
                  ? this.legacyDivider.intValue()
                  : width - this.legacyDivider.intValue();
          this.expandedWidth = legacyWidth / SwingTools.getResolutionScale();
          if (this.expandedWidth <= 0) {
            this.expandedWidth = width * 0.22f / SwingTools.getResolutionScale();
          }
        }
        this.initialized = true;
      }
      int preferredWidth = this.expanded
          ? Math.round(this.expandedWidth * SwingTools.getResolutionScale())
          : stripWidth();
      this.adjusting = true;
      try {
        // Divider = left inset + width − preferred clamped to [strip, width]. With width 1000:
        // preferred 300 gives 700, preferred 1200 gives 0, and the closed strip gives 970.
        setDividerLocation(getInsets().left + Math.max(0, width - Math.max(stripWidth(),
            Math.min(width, preferredWidth))));
      } finally {
        this.adjusting = false;
      }
    }
    super.doLayout();
  }

  private int availableWidth() {
    // Width between the insets, excluding the divider.
    return getWidth() - getDividerSize() - getInsets().left - getInsets().right;
  }

  private int stripWidth() {
    return Math.round(30 * SwingTools.getResolutionScale());
  }

  private void showCard() {
    ((CardLayout)this.cards.getLayout()).show(this.cards, this.expanded ? "open" : "closed");
  }

  /**
   * A pinned catalog is always kept expanded. When collapsing while focus is inside the expanded
   * panel, focus moves to the open button so it does not stay on a hidden component; revalidate
   * triggers doLayout, which moves the divider.
   */
  private void setExpanded(boolean expand) {
    if (this.pinButton.isSelected()) {
      expand = true;
    }
    if (expand != this.expanded) {
      Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
      boolean restoreFocus = !expand && focusOwner != null
          && SwingUtilities.isDescendingFrom(focusOwner, this.expandedPanel);
      this.expanded = expand;
      showCard();
      revalidate();
      repaint();
      if (restoreFocus) {
        this.openButton.requestFocusInWindow();
      }
    }
  }

  private void scheduleHide() {
    // Does not restart a running timer, so repeated events still collapse 500 ms after the first
    // request.
    if (isShowing() && this.expanded && !this.pinButton.isSelected() && !this.hideTimer.isRunning()) {
      this.hideTimer.start();
    }
  }

  /**
   * False when pointer info is unavailable or the cards are not on screen; otherwise converts the
   * screen position into cards coordinates.
   */
  private boolean pointerInside() {
    PointerInfo pointerInfo = MouseInfo.getPointerInfo();
    if (pointerInfo == null || !this.cards.isShowing()) {
      return false;
    }
    Point pointer = pointerInfo.getLocation();
    SwingUtilities.convertPointFromScreen(pointer, this.cards);
    return this.cards.contains(pointer);
  }

  /**
   * A focused text component inside the catalog, such as a search field, keeps the catalog open.
   */
  private boolean editingSearch() {
    Component component = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
    return component instanceof JTextComponent && SwingUtilities.isDescendingFrom(component, this.catalog);
  }

  /**
   * True if any popup in the current menu path was invoked from inside the catalog.
   */
  private boolean hasCatalogPopup() {
    for (MenuElement element : MenuSelectionManager.defaultManager().getSelectedPath()) {
      if (element instanceof JPopupMenu) {
        Component invoker = ((JPopupMenu)element).getInvoker();
        if (invoker != null && SwingUtilities.isDescendingFrom(invoker, this.catalog)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The first walk up the owner chain from the active window notes a modal dialog before reaching
   * this pane's window; the second confirms that the chain reaches that window. A modal dialog
   * owned by the main frame gives true, while a modeless dialog or an unrelated window gives
   * false.
   */
  private boolean hasOwnedDialog() {
    Window window = SwingUtilities.getWindowAncestor(this);
    Window activeWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
    boolean ownedModalDialog = false;
    for (Window aWindow = activeWindow; aWindow != null && aWindow != window; aWindow = aWindow.getOwner()) {
      if (aWindow instanceof Dialog && ((Dialog)aWindow).isModal()) {
        ownedModalDialog = true;
      }
    }
    for (Window aWindow = activeWindow; aWindow != null; aWindow = aWindow.getOwner()) {
      if (aWindow == window) {
        return ownedModalDialog;
      }
    }
    return false;
  }

  private void updateLabels() {
    // Refreshed on construction, on addNotify, on language changes and on each pin toggle, because
    // the pin text depends on the selection.
    String openLabel = this.preferences.getLocalizedString(HomePane.class, "catalogAutoHide.open");
    String pinLabel = this.preferences.getLocalizedString(HomePane.class,
        this.pinButton.isSelected() ? "catalogAutoHide.unpin" : "catalogAutoHide.pin");
    this.title.setText(this.preferences.getLocalizedString(HomePane.class, "catalogAutoHide.title"));
    this.openButton.setToolTipText(openLabel);
    this.openButton.getAccessibleContext().setAccessibleName(openLabel);
    this.pinButton.setToolTipText(pinLabel);
    this.pinButton.getAccessibleContext().setAccessibleName(pinLabel);
  }

  /**
   * Draws on an 18×18 grid scaled to the resolution: a pushpin, tilted 45° when its toggle is not
   * selected, or a box with a left-pointing arrow.
   */
  private static class PinIcon implements Icon {
    private final boolean pin;

    PinIcon(boolean pin) {
      this.pin = pin;
    }

    public int getIconWidth() {
      return Math.round(18 * SwingTools.getResolutionScale());
    }

    public int getIconHeight() {
      return getIconWidth();
    }

    public void paintIcon(Component c, Graphics graphics, int x, int y) {
      // Works on a copy so the translate, scale, stroke and hints do not leak into the caller's
      // graphics; it is disposed at the end.
      Graphics2D g = (Graphics2D)graphics.create();
      g.translate(x, y);
      g.scale(getIconWidth() / 18.0, getIconHeight() / 18.0);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setColor(c.getForeground() != null ? c.getForeground() : Color.GRAY);
      g.setStroke(new BasicStroke(1.4f));
      if (this.pin) {
        if (c instanceof JToggleButton && !((JToggleButton)c).isSelected()) {
          g.rotate(Math.PI / 4, 9, 9);
        }
        g.drawLine(6, 3, 12, 3);
        g.drawLine(7, 3, 7, 8);
        g.drawLine(11, 3, 11, 8);
        g.drawLine(7, 8, 4, 11);
        g.drawLine(11, 8, 14, 11);
        g.drawLine(4, 11, 14, 11);
        g.drawLine(9, 11, 9, 16);
      } else {
        g.drawRect(6, 4, 10, 10);
        g.drawLine(11, 4, 11, 14);
        g.drawLine(1, 9, 4, 6);
        g.drawLine(1, 9, 4, 12);
      }
      g.dispose();
    }
  }
}

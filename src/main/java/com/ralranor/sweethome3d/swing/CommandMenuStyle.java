/*
 * Adds extra behavior to Swing menu bars, popup menus and their items. install walks the component
 * tree, marks each component with a client property so it is processed only once, and adds
 * listeners so that children added later and later text, font, UI, icon or action changes get the
 * same treatment. Inside popups, items whose action has HomePane as its resource class get a drawn
 * line icon. Plain labels too wide for a width budget taken from the usable screen area are
 * replaced by a View that wraps the text. Both the icon and the wrapped label read the item's
 * enabled and armed state when they paint, so their colors follow it.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.tools.OperatingSystem;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextHitInfo;
import java.awt.font.TextLayout;
import java.awt.geom.Rectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.AttributedString;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.UIManager;
import javax.swing.plaf.basic.BasicHTML;
import javax.swing.text.BadLocationException;
import javax.swing.text.Element;
import javax.swing.text.PlainDocument;
import javax.swing.text.Position;
import javax.swing.text.View;

/**
 * Modern Command menu polish for Swing menu bars and popups.
 */
public final class CommandMenuStyle {
  /**
   * Client property key, the class name, that marks a component as already installed.
   */
  private static final String INSTALLED = CommandMenuStyle.class.getName();
  private CommandMenuStyle() {}

  /**
   * Scales a logical size by the resolution scale, rounds it and keeps it at least 1: with scale
   * 1.5, 18 gives 27, and 0.2 rounds to 0 and becomes 1.
   */
  private static int px(float value) {
    return Math.max(1, Math.round(value * SwingTools.getResolutionScale()));
  }

  /**
   * Falls back to the label foreground when the look and feel has no color for the key.
   */
  private static Color color(String key) {
    Color value = UIManager.getColor(key);
    return value != null ? value : UIManager.getColor("Label.foreground");
  }

  public static void install(final JComponent component) {
    // A menu bar shown as the macOS screen menu bar is left untouched, and so are its children
    // through this bar.
    if (component instanceof JMenuBar
        && OperatingSystem.isMacOSX()
        && Boolean.getBoolean("apple.laf.useScreenMenuBar")) {
      return;
    }
    // A second install on the same component does nothing, so listeners are never registered
    // twice.
    if (Boolean.TRUE.equals(component.getClientProperty(INSTALLED))) {
      return;
    }
    // The mark is set before recursing, so reaching the same component again through a popup or a
    // container event stops here.
    component.putClientProperty(INSTALLED, Boolean.TRUE);
    if (component instanceof JMenuItem) {
      final JMenuItem item = (JMenuItem)component;
      addMissingIcon(item);
      wrapLabel(item);
      item.addPropertyChangeListener(new PropertyChangeListener() {
          @Override
          public void propertyChange(PropertyChangeEvent ev) {
            String property = ev.getPropertyName();
            // The label view is built from the text, font and UI, so any of these changing means
            // the wrapping must be worked out again.
            if ("text".equals(property) || "font".equals(property) || "UI".equals(property)) {
              wrapLabel(item);
            }
          }
        });
      // addMissingIcon calls setIcon, which fires this listener again; the LineIcon check inside
      // it ends that loop.
      item.addPropertyChangeListener("icon", new PropertyChangeListener() {
          @Override
          public void propertyChange(PropertyChangeEvent ev) {
            addMissingIcon(item);
          }
        });
      item.addPropertyChangeListener("action", new PropertyChangeListener() {
          @Override
          public void propertyChange(PropertyChangeEvent ev) {
            addMissingIcon(item);
          }
        });
      if (item instanceof JMenu) {
        // A menu's items live in its popup, so the popup is installed as well.
        install(((JMenu)item).getPopupMenu());
      }
    }
    if (component instanceof JMenuBar
        || component instanceof JPopupMenu) {
      // Children that already exist are installed now, and the container listener covers those
      // added later.
      for (Component child : component.getComponents()) {
        if (child instanceof JComponent) {
          install((JComponent)child);
        }
      }
      component.addContainerListener(new ContainerAdapter() {
          @Override
          public void componentAdded(ContainerEvent ev) {
            if (ev.getChild() instanceof JComponent) {
              install((JComponent)ev.getChild());
            }
          }
        });
    }
  }

  private static void addMissingIcon(JMenuItem item) {
    Action action = item.getAction();
    // The action's resource class is compared by identity with HomePane.class.
    boolean homeCommand = action != null && action.getValue("ResourceClass") == HomePane.class;
    // Top-level menu bar items and check or radio items are skipped, and so are items that already
    // carry a LineIcon, which avoids setting the icon again.
    if (homeCommand
        && !(item.getParent() instanceof JMenuBar)
        && !(item instanceof JCheckBoxMenuItem)
        && !(item instanceof JRadioButtonMenuItem)
        && !(item.getIcon() instanceof LineIcon)) {
      LineIcon icon = new LineIcon(item, "command");
      item.setIcon(icon);
      // The same icon is used when disabled, because it picks the disabled color itself when it
      // paints.
      item.setDisabledIcon(icon);
    }
  }

  /**
   * Gives the bounds of the invoker's screen, or of the default screen, with the width and height
   * reduced by the screen insets. The x and y are not moved. Returns null when headless.
   */
  private static Rectangle usable(JPopupMenu popup) {
    if (GraphicsEnvironment.isHeadless()) {
      return null;
    }
    GraphicsConfiguration configuration = popup.getInvoker() != null
        ? popup.getInvoker().getGraphicsConfiguration() : null;
    if (configuration == null) {
      configuration = GraphicsEnvironment.getLocalGraphicsEnvironment()
          .getDefaultScreenDevice().getDefaultConfiguration();
    }
    Rectangle bounds = new Rectangle(configuration.getBounds());
    Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(configuration);
    bounds.width -= insets.left + insets.right;
    bounds.height -= insets.top + insets.bottom;
    return bounds;
  }

  private static void wrapLabel(JMenuItem item) {
    // Only non-null, non-HTML texts of items inside a popup are wrapped; HTML labels already have
    // their own view.
    if (!(item.getParent() instanceof JPopupMenu)
        || item.getText() == null
        || item.getText().toLowerCase(Locale.ROOT).startsWith("<html>")) {
      return;
    }
    Rectangle usable = usable((JPopupMenu)item.getParent());
    if (usable == null) {
      return;
    }
    int acceleratorWidth = 0;
    // Finds the widest accelerator among the siblings. The width is measured on the KeyStroke's
    // string form, not on the text the UI displays.
    for (Component sibling : item.getParent().getComponents()) {
      if (sibling instanceof JMenuItem
          && ((JMenuItem)sibling).getAccelerator() != null) {
        JMenuItem siblingMenuItem = (JMenuItem)sibling;
        acceleratorWidth = Math.max(acceleratorWidth,
            siblingMenuItem.getFontMetrics(siblingMenuItem.getFont())
            .stringWidth(String.valueOf(siblingMenuItem.getAccelerator())));
      }
    }
    // Keeps 140 scaled pixels for icon and margins, plus the accelerator width, with at least 80
    // left: with scale 1, a usable width of 1920 and an accelerator of 60, this gives 1720; a
    // usable width of 200 gives 0, which is raised to 80.
    int labelBudget = Math.max(px(80), usable.width - px(140) - acceleratorWidth);
    // BasicHTML.propertyKey is the client property in which Swing's basic menu item UI looks for a
    // View to size and paint the label, so a WrappedLabel placed there takes over that work.
    Object previous = item.getClientProperty(BasicHTML.propertyKey);
    if (item.getFontMetrics(item.getFont()).stringWidth(item.getText()) > labelBudget) {
      // An existing view built from the same text, font, orientation, mnemonic and width is kept,
      // so its layout is not computed again.
      if (!(previous instanceof WrappedLabel)
          || !((WrappedLabel)previous).matches(item, labelBudget)) {
        item.putClientProperty(BasicHTML.propertyKey, new WrappedLabel(item, labelBudget));
      }
    } else if (previous instanceof WrappedLabel) {
      item.putClientProperty(BasicHTML.propertyKey, null);
    }
  }

  /**
   * Draws an 18 by 18 outline icon whose shape depends on the role; the shown code creates only
   * the "command" role.
   */
  private static class LineIcon implements Icon {
    private final JMenuItem item;
    private final String role;
    LineIcon(JMenuItem item, String role) {
      this.item = item;
      this.role = role;
    }

    @Override
    public int getIconWidth() {
      // Arrow and empty roles are 10 units wide; the others are 18.
      return px(role.equals("arrow") || role.equals("empty") ? 10f : 18f);
    }

    @Override
    public int getIconHeight() {
      return px(18f);
    }

    @Override
    public void paintIcon(Component component, Graphics graphics, int x, int y) {
      // Works on a copy, so translate, scale and stroke do not leak to the caller; each return
      // path disposes it.
      Graphics2D g = (Graphics2D)graphics.create();
      g.translate(x, y);
      float scale = SwingTools.getResolutionScale();
      // All coordinates below are on an 18-unit grid that is scaled to device pixels here.
      g.scale(scale, scale);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
      g.setStroke(new BasicStroke(1.25f, BasicStroke.CAP_ROUND,
          BasicStroke.JOIN_ROUND));
      // Order of checks: disabled first, then an armed item or an open menu, else the item's own
      // foreground.
      g.setColor(!item.isEnabled()
          ? color("MenuItem.disabledForeground")
          : item.isArmed() || item instanceof JMenu && item.isSelected()
          ? color("MenuItem.selectionForeground")
          : item.getForeground());
      if (role.equals("arrow")) {
        if (item.getComponentOrientation().isLeftToRight()) {
          g.drawLine(3, 5, 7, 9);
          g.drawLine(7, 9, 3, 13);
        } else {
          g.drawLine(7, 5, 3, 9);
          g.drawLine(3, 9, 7, 13);
        }
        g.dispose();
        return;
      } else if (role.equals("check") || role.equals("radio")) {
        if (role.equals("radio")) {
          g.drawOval(3, 3, 11, 11);
          if (item.isSelected()) {
            g.fillOval(6, 6, 5, 5);
          }
        } else {
          g.drawRoundRect(3, 3, 11, 11, 2, 2);
          if (item.isSelected()) {
            g.drawLine(5, 8, 8, 11);
            g.drawLine(8, 11, 13, 5);
          }
        }
        g.dispose();
        return;
      } else if (role.equals("empty")) {
        g.dispose();
        return;
      }
      Action action = item.getAction();
      // The shape comes from substring tests on the action's resource prefix, and the first match
      // wins. A prefix containing both "EXPORT" and "PDF" takes the NEW branch, and a missing
      // prefix becomes the string "null" and gets the default shape.
      String name = action != null ? String.valueOf(action.getValue("ResourcePrefix")) : "";
      if (name.contains("SAVE")) {
        g.drawRect(2, 2, 13, 14);
        g.drawRect(5, 2, 7, 5);
        g.drawRect(5, 10, 7, 6);
      } else if (name.contains("RECENT") || name.contains("POINT_OF_VIEW")) {
        g.drawOval(2, 2, 14, 14);
        g.drawLine(9, 5, 9, 9);
        g.drawLine(9, 9, 12, 11);
      } else if (name.contains("OPEN") || name.contains("IMPORT")) {
        g.drawLine(2, 14, 2, 4);
        g.drawLine(2, 4, 7, 4);
        g.drawLine(7, 4, 9, 6);
        g.drawPolygon(new int[]{2, 5, 16, 13}, new int[]{14, 7, 7, 14}, 4);
      } else if (name.contains("NEW") || name.contains("EXPORT") || name.contains("PDF")) {
        g.drawPolygon(new int[]{3, 11, 15, 15, 3}, new int[]{2, 2, 6, 16, 16}, 5);
        g.drawLine(11, 2, 11, 6);
        g.drawLine(11, 6, 15, 6);
      } else if (name.contains("CLOSE") || name.contains("DELETE")) {
        g.drawLine(4, 4, 14, 14);
        g.drawLine(14, 4, 4, 14);
      } else if (name.contains("PRINT")) {
        g.drawRect(2, 6, 14, 7);
        g.drawRect(5, 2, 8, 4);
        g.drawRect(5, 10, 8, 6);
      } else if (name.contains("PREFERENCES") || name.contains("MODIFY") || name.contains("SETUP")) {
        for (int row = 0; row < 3; row++) {
          int yy = 4 + row * 5;
          g.drawLine(2, yy, 16, yy);
          g.drawOval(row == 1 ? 10 : 5, yy - 2, 4, 4);
        }
      } else if (name.contains("EXIT")) {
        g.drawRoundRect(3, 2, 11, 14, 2, 2);
        g.drawLine(7, 9, 16, 9);
        g.drawLine(12, 5, 16, 9);
        g.drawLine(16, 9, 12, 13);
      } else if (name.contains("ZOOM")) {
        g.drawOval(2, 2, 10, 10);
        g.drawLine(11, 11, 16, 16);
        g.drawLine(4, 7, 10, 7);
        // A prefix that also contains "IN" gets a vertical bar, which turns the minus into a plus.
        if (name.contains("IN")) {
          g.drawLine(7, 4, 7, 10);
        }
      } else if (name.contains("HELP") || name.contains("ABOUT")) {
        g.drawOval(2, 2, 14, 14);
        g.drawLine(9, 8, 9, 13);
        // With round caps this zero-length line paints as a dot.
        g.drawLine(9, 5, 9, 5);
      } else if (name.contains("UNDO") || name.contains("REDO")) {
        if (name.contains("REDO")) {
          // Mirrors the undo arrow about the 18-unit width to draw redo.
          g.translate(18, 0);
          g.scale(-1, 1);
        }
        g.drawArc(3, 5, 12, 10, -50, 230);
        g.drawLine(3, 3, 3, 9);
        g.drawLine(3, 9, 9, 9);
      } else {
        g.drawRoundRect(3, 3, 12, 12, 2, 2);
        g.drawLine(6, 7, 12, 7);
        g.drawLine(6, 11, 10, 11);
      }
      g.dispose();
    }
  }

  /**
   * A label View that breaks the item's text into lines no wider than the budget. The text, font,
   * orientation and mnemonic are copied when it is built, and matches compares them with the
   * item's current values.
   */
  private static class WrappedLabel extends View {
    private final JMenuItem item;
    private final String text;
    private final Font font;
    private final int width;
    private final boolean leftToRight;
    private final int mnemonicIndex;
    private final List<TextLayout> lines = new ArrayList<TextLayout>();
    /**
     * Sum of ascent, descent and leading over all lines, used as the vertical preferred span.
     */
    private float height;

    WrappedLabel(JMenuItem item, int width) {
      // A View needs an Element, so one is built from a plain document holding the text.
      super(labelElement(item.getText()));
      this.item = item;
      this.text = item.getText();
      this.font = item.getFont();
      this.width = width;
      this.leftToRight = item.getComponentOrientation().isLeftToRight();
      this.mnemonicIndex = item.getDisplayedMnemonicIndex();
      AttributedString string = new AttributedString(text);
      string.addAttribute(TextAttribute.FONT, font);
      string.addAttribute(TextAttribute.RUN_DIRECTION,
          item.getComponentOrientation().isLeftToRight()
              ? TextAttribute.RUN_DIRECTION_LTR : TextAttribute.RUN_DIRECTION_RTL);
      int mnemonic = item.getDisplayedMnemonicIndex();
      // Underlines the mnemonic character only when its index lies inside the text.
      if (mnemonic >= 0 && mnemonic < text.length()) {
        string.addAttribute(TextAttribute.UNDERLINE, TextAttribute.UNDERLINE_ON,
            mnemonic, mnemonic + 1);
      }
      LineBreakMeasurer measurer = new LineBreakMeasurer(string.getIterator(),
          new FontRenderContext(null, true, true));
      // Each nextLayout call moves the measurer past the characters it used, so the loop ends once
      // the whole text is laid out.
      while (measurer.getPosition() < text.length()) {
        TextLayout layout = measurer.nextLayout(width);
        lines.add(layout);
        height += layout.getAscent() + layout.getDescent() + layout.getLeading();
      }
    }

    boolean matches(JMenuItem current, int currentWidth) {
      return width == currentWidth
          && text.equals(current.getText())
          && font.equals(current.getFont())
          && leftToRight == current.getComponentOrientation().isLeftToRight()
          && mnemonicIndex == current.getDisplayedMnemonicIndex();
    }

    @Override
    public float getPreferredSpan(int axis) {
      // The width is always the full budget, not the width of the longest line.
      return axis == View.X_AXIS ? width : height;
    }

    @Override
    public void paint(Graphics graphics, Shape area) {
      Graphics2D g = (Graphics2D)graphics.create();
      Rectangle bounds = area.getBounds();
      // y steps from the top: add the ascent to reach the baseline, draw, then add descent and
      // leading to reach the next line.
      float y = bounds.y;
      g.setColor(!item.isEnabled()
          ? color("MenuItem.disabledForeground")
          : item.isArmed() || item instanceof JMenu && item.isSelected()
          ? color("MenuItem.selectionForeground")
          : item.getForeground());
      for (TextLayout layout : lines) {
        y += layout.getAscent();
        // Right-to-left lines are aligned to the right edge of the area.
        layout.draw(g, item.getComponentOrientation().isLeftToRight()
            ? bounds.x : bounds.x + bounds.width - layout.getAdvance(), y);
        y += layout.getDescent() + layout.getLeading();
      }
      g.dispose();
    }

    private static Element labelElement(String text) {
      PlainDocument document = new PlainDocument();
      try {
        document.insertString(0, text, null);
      } catch (BadLocationException ex) {
        throw new IllegalStateException(ex);
      }
      return document.getDefaultRootElement();
    }

    @Override
    public Shape modelToView(int pos, Shape shape, Position.Bias bias) throws BadLocationException {
      // pos may equal the text length, which stands for the end of the text.
      if (pos < 0 || pos > text.length()) {
        throw new BadLocationException("Label offset", pos);
      }
      Rectangle bounds = shape.getBounds();
      float y = bounds.y;
      int start = 0;
      for (int index = 0; index < lines.size(); index++) {
        TextLayout layout = lines.get(index);
        int count = layout.getCharacterCount();
        float lineHeight = layout.getAscent() + layout.getDescent() + layout.getLeading();
        // Positions past the earlier lines fall onto the last line.
        if (pos < start + count || index == lines.size() - 1) {
          int local = Math.min(count, pos - start);
          // At a line's end, the caret sits on the trailing edge of its last character: on a
          // 10-character line, pos at start plus 10 uses trailing(9).
          TextHitInfo hit = local == count
              ? TextHitInfo.trailing(count - 1) : TextHitInfo.leading(local);
          float x = bounds.x + (leftToRight ? 0 : bounds.width - layout.getAdvance())
              + layout.getCaretInfo(hit)[0];
          return new Rectangle2D.Float(x, y, 1f, lineHeight);
        }
        start += count;
        y += lineHeight;
      }
      return shape;
    }

    @Override
    public int viewToModel(float graphicsX, float graphicsY, Shape shape, Position.Bias[] bias) {
      bias[0] = Position.Bias.Forward;
      Rectangle bounds = shape.getBounds();
      float y = bounds.y;
      int start = 0;
      for (int index = 0; index < lines.size(); index++) {
        TextLayout layout = lines.get(index);
        float lineHeight = layout.getAscent() + layout.getDescent() + layout.getLeading();
        // Points above the first line map into it, and points below the last line map into the
        // last line.
        if (graphicsY < y + lineHeight || index == lines.size() - 1) {
          float lineX = graphicsX
              - (bounds.x + (leftToRight ? 0 : bounds.width - layout.getAdvance()));
          float lineY = graphicsY - y - layout.getAscent();
          // The index within the line is offset by the characters of the lines before it.
          return start + layout.hitTestChar(lineX, lineY).getInsertionIndex();
        }
        start += layout.getCharacterCount();
        y += lineHeight;
      }
      // Reached only when there are no lines at all.
      return text.length();
    }
  }
}

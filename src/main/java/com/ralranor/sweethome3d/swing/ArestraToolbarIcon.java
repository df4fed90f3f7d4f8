/*
 * Paints monochrome line-art toolbar symbols, chosen by a symbol string, onto a 24 by 24 design
 * grid that is scaled and centred into the requested icon size. paintIcon sets up a private
 * Graphics2D copy with the transform, a round stroke and a colour. The colour comes from how
 * bright the nearest opaque ancestor's background is and from whether the component is enabled.
 * draw then picks a branch by symbol and builds the shape from the path, ellipse, letterA, knob
 * and text helpers. install makes a button reuse its own ArestraToolbarIcon as its disabled icons,
 * so the icon's own disabled colour is what the user sees.
 */
package com.ralranor.sweethome3d.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * Small vector icon painter for toolbar actions.
 */
public final class ArestraToolbarIcon implements Icon {
  /**
   * Matched by exact, case-sensitive equality against the names tested in draw. Because each test
   * calls equals on a literal, a null or unknown symbol paints nothing but still takes up width by
   * height pixels.
   */
  private final String symbol;
  private final int width;
  private final int height;

  /**
   * Stored without checks; width and height are the pixel size reported to Swing, and the drawing
   * is scaled to fit the smaller of the two.
   */
  public ArestraToolbarIcon(String symbol, int width, int height) {
    this.symbol = symbol;
    this.width = width;
    this.height = height;
  }

  @Override
  public int getIconWidth() {
    return this.width;
  }

  @Override
  public int getIconHeight() {
    return this.height;
  }

  /**
   * Installs the generated icon on a button without altering its normal state.
   * The disabled icons follow the button icon, which paints its own disabled color.
   */
  public static void install(final AbstractButton button) {
    // Runs once at install time so an icon set before install is handled too.
    updateDisabledIcon(button);
    // Re-syncs whenever the button's icon property changes, so a later replacement icon also
    // paints its own disabled state.
    button.addPropertyChangeListener("icon", new PropertyChangeListener() {
      @Override
      public void propertyChange(PropertyChangeEvent ev) {
        updateDisabledIcon(button);
      }
    });
  }

  private static void updateDisabledIcon(AbstractButton button) {
    // When the icon is of another type, the button's disabled icons are left as they were.
    if (button.getIcon() instanceof ArestraToolbarIcon) {
      // The same instance is used for all three states. paintIcon reads component.isEnabled(), so
      // the icon draws its own dimmed colour instead of a greyed copy derived by Swing.
      button.setDisabledIcon(button.getIcon());
      button.setDisabledSelectedIcon(button.getIcon());
    }
  }

  /**
   * Draws an A inside the box (x, y, w, h): two legs run from the bottom corners to the top
   * middle, and a crossbar sits at 62% of the height from 23% to 77% of the width. For example,
   * letterA(3, 4, 11, 15) puts the apex at (8.5, 4), the feet at (3, 19) and (14, 19), and the bar
   * at y 13.3 from x 5.53 to 11.47.
   */
  private static void letterA(Graphics2D g, double x, double y, double w, double h) {
    path(g, false, x, y + h, x + w / 2, y,
        x + w, y + h);
    path(g, false, x + w * 0.23, y + h * 0.62,
        x + w * 0.77, y + h * 0.62);
  }

  /**
   * Draws a 4 by 6 rounded rectangle centred on (centerX, y); knob(8, 6) spans x 6 to 10 and y 3
   * to 9.
   */
  private static void knob(Graphics2D g, double centerX, double y) {
    g.draw(new RoundRectangle2D.Double(centerX - 2, y - 3, 4, 6, 1, 1));
  }

  /**
   * The size is in design units, so the current transform scales the font along with the lines; y
   * is the text baseline.
   */
  private static void text(Graphics2D g, String value, int x, int y,
                           int sizePx, int style) {
    g.setFont(new Font(Font.SANS_SERIF, style, sizePx));
    g.drawString(value, x, y);
  }

  @Override
  public void paintIcon(Component component, Graphics graphics, int xPx, int yPx) {
    // Works on a copy so the translate, scale, stroke and colour changes never reach the caller's
    // Graphics; the finally block disposes of it.
    Graphics2D g = (Graphics2D)graphics.create();
    try {
      g.translate(xPx, yPx);
      // Fits the 24-unit grid into the shorter side and centres the other axis. A 32 by 24 icon
      // gets scale 1.0 with a horizontal offset of (32 - 24) / 2 = 4; a 48 by 48 icon gets scale
      // 2.0 with no offset.
      double scale = Math.min(this.width, this.height) / 24.0;
      g.translate((this.width - 24.0 * scale) / 2.0,
          (this.height - 24.0 * scale) / 2.0);
      g.scale(scale, scale);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
      // Pure stroke control keeps the fractional coordinates as given instead of nudging them to
      // pixel positions after scaling.
      g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
          RenderingHints.VALUE_STROKE_PURE);

      // Climbs past non-opaque Swing components to the first opaque one, a non-Swing component or
      // the root, to find the colour actually behind the icon. A null component leaves background
      // null, which counts as a light background.
      Component background = component;
      while (background instanceof JComponent
          && !((JComponent)background).isOpaque()
          && background.getParent() != null) {
        background = background.getParent();
      }
      Color color = background == null ? null : background.getBackground();
      // Weights the channels with the Rec. 709 luma coefficients and treats a result under 140 of
      // 255 as dark. For example, (60, 63, 65) gives 12.76 + 45.06 + 4.69 = 62.5, which is dark,
      // while white gives 255, which is light.
      boolean darkBackground = color != null
          && 0.2126 * color.getRed() + 0.7152 * color.getGreen()
              + 0.0722 * color.getBlue() < 140;
      // With no component to ask, the icon paints as enabled.
      boolean enabled = component == null || component.isEnabled();
      // Uses light grey on dark backgrounds and dark grey on light ones; each disabled shade lies
      // closer to the middle grey than its enabled one.
      g.setColor(darkBackground
          ? enabled ? new Color(214, 218, 222) : new Color(140, 145, 150)
          : enabled ? new Color(42, 46, 50) : new Color(126, 130, 134));
      // The width is in design units and scales with the transform, so a 48-pixel icon strokes at
      // 2.5 pixels.
      g.setStroke(new BasicStroke(1.25f, BasicStroke.CAP_ROUND,
          BasicStroke.JOIN_ROUND));
      draw(g);
    } finally {
      g.dispose();
    }
  }

  /**
   * All coordinates are on the 24 by 24 grid. Branches that change the transform or stroke (REDO,
   * PAN, bold, italic) affect only the copy made in paintIcon, which is thrown away afterwards.
   */
  private void draw(Graphics2D g) {
    if ("NEW_HOME".equals(this.symbol)) {
      path(g, false, 2.0, 11.0, 12.0, 3.0, 22.0, 11.0);
      path(g, false, 5.0, 10.0, 5.0, 21.0, 10.0, 21.0, 10.0, 15.0,
          14.0, 15.0, 14.0, 21.0, 19.0, 21.0, 19.0, 10.0);
    } else if ("OPEN".equals(this.symbol)) {
      path(g, false, 3.0, 19.0, 3.0, 5.0, 9.0, 5.0, 12.0, 8.0,
          20.0, 8.0, 20.0, 11.0);
      path(g, true, 3.0, 20.0, 6.0, 11.0, 22.0, 11.0, 19.0, 20.0);
    } else if ("SAVE".equals(this.symbol)) {
      path(g, false, 12.0, 3.0, 12.0, 15.0);
      path(g, false, 7.0, 10.0, 12.0, 15.0, 17.0, 10.0);
      path(g, false, 3.0, 15.0, 3.0, 21.0, 21.0, 21.0, 21.0, 15.0);
    } else if ("PREFERENCES".equals(this.symbol)) {
      path(g, false, 4.0, 6.0, 20.0, 6.0);
      path(g, false, 4.0, 12.0, 20.0, 12.0);
      path(g, false, 4.0, 18.0, 20.0, 18.0);
      knob(g, 8.0, 6.0);
      knob(g, 16.0, 12.0);
      knob(g, 10.0, 18.0);
    } else if ("UNDO".equals(this.symbol)
        || "REDO".equals(this.symbol)) {
      // Mirrors the undo drawing: translating by 24 and then scaling x by -1 maps x to 24 - x, so
      // the arrowhead tip at (3, 9) lands at (21, 9).
      if ("REDO".equals(this.symbol)) {
        g.translate(24, 0);
        g.scale(-1, 1);
      }
      path(g, false, 8.0, 4.0, 3.0, 9.0, 8.0, 14.0);
      // A straight shaft followed by a cubic curve that turns back to x 8 at y 20, giving the
      // U-shaped return of the arrow.
      Path2D arrow = new Path2D.Double();
      arrow.moveTo(3.0, 9.0);
      arrow.lineTo(15.0, 9.0);
      arrow.curveTo(24.0, 9.0, 24.0, 20.0, 14.0, 20.0);
      arrow.lineTo(8.0, 20.0);
      g.draw(arrow);
    } else if ("CUT".equals(this.symbol)) {
      ellipse(g, 3.0, 15.0, 6.0, 6.0);
      ellipse(g, 15.0, 15.0, 6.0, 6.0);
      path(g, false, 7.0, 16.0, 19.0, 3.0);
      path(g, false, 17.0, 16.0, 5.0, 3.0);
    } else if ("COPY".equals(this.symbol)) {
      path(g, true, 9.0, 8.0, 21.0, 8.0, 21.0, 21.0, 9.0, 21.0);
      path(g, false, 15.0, 5.0, 15.0, 3.0, 3.0, 3.0, 3.0, 16.0,
          6.0, 16.0);
    } else if ("PASTE".equals(this.symbol)) {
      path(g, false, 7.0, 5.0, 4.0, 5.0, 4.0, 21.0, 20.0, 21.0,
          20.0, 5.0, 17.0, 5.0);
      path(g, true, 8.0, 3.0, 16.0, 3.0, 16.0, 7.0, 8.0, 7.0);
      path(g, false, 8.0, 12.0, 16.0, 12.0);
      path(g, false, 8.0, 16.0, 14.0, 16.0);
    } else if ("ADD_HOME_FURNITURE".equals(this.symbol)) {
      path(g, false, 4.0, 13.0, 4.0, 4.0, 12.0, 4.0, 12.0, 13.0,
          4.0, 13.0, 4.0, 20.0);
      path(g, false, 2.0, 13.0, 14.0, 13.0, 14.0, 20.0);
      path(g, false, 18.0, 7.0, 18.0, 15.0);
      path(g, false, 14.0, 11.0, 22.0, 11.0);
    } else if ("SELECT".equals(this.symbol)) {
      path(g, true, 5.0, 2.0, 19.0, 13.0, 12.0, 14.0,
          16.0, 21.0, 12.0, 23.0, 8.0, 16.0, 4.0, 21.0);
    } else if ("PAN".equals(this.symbol)) {
      // Stretches the hand slightly horizontally and squashes it vertically; the thinner 0.9
      // stroke is itself scaled by this extra transform.
      g.translate(0.2, 0.7);
      g.scale(1.1, 0.95);
      g.setStroke(new BasicStroke(0.9f, BasicStroke.CAP_ROUND,
          BasicStroke.JOIN_ROUND));
      Path2D hand = new Path2D.Double();
      hand.moveTo(7.2, 12.0);
      hand.lineTo(5.8, 5.7);
      hand.curveTo(5.3, 3.5, 7.8, 2.9, 8.4, 5.0);
      hand.lineTo(10.0, 10.0);
      hand.lineTo(9.4, 2.9);
      hand.curveTo(9.2, 0.8, 12.0, 0.6, 12.2, 2.8);
      hand.lineTo(12.8, 9.6);
      hand.lineTo(13.6, 3.6);
      hand.curveTo(13.9, 1.5, 16.5, 1.9, 16.2, 4.1);
      hand.lineTo(15.8, 10.8);
      hand.lineTo(17.9, 6.6);
      hand.curveTo(18.9, 4.8, 21.0, 5.8, 20.1, 7.7);
      hand.lineTo(18.6, 13.4);
      hand.curveTo(18.4, 17.8, 18.3, 21.9, 14.8, 22.2);
      hand.curveTo(11.5, 22.9, 9.1, 22.0, 8.1, 20.5);
      hand.curveTo(6.1, 18.8, 4.2, 16.0, 2.4, 13.9);
      hand.curveTo(0.8, 12.0, 2.5, 10.2, 4.2, 11.5);
      hand.lineTo(7.2, 14.2);
      // Closes the outline back to the wrist point (7.2, 12).
      hand.closePath();
      g.draw(hand);
    } else if ("CREATE_WALLS".equals(this.symbol)) {
      path(g, true, 3.0, 20.0, 3.0, 5.0, 11.0, 2.0, 21.0, 6.0,
          21.0, 21.0, 11.0, 17.0);
      path(g, false, 11.0, 2.0, 11.0, 17.0);
      path(g, false, 16.0, 11.0, 16.0, 17.0);
      path(g, false, 13.0, 14.0, 19.0, 14.0);
    } else if ("CREATE_ROOMS_WITH_WALLS".equals(this.symbol)) {
      path(g, true, 2.0, 4.0, 22.0, 4.0, 22.0, 20.0, 2.0, 20.0);
      path(g, true, 5.0, 7.0, 19.0, 7.0, 19.0, 17.0, 5.0, 17.0);
    } else if ("PLACE_DOOR".equals(this.symbol)) {
      path(g, true, 1.0, 18.0, 6.0, 18.0, 6.0, 22.0, 1.0, 22.0);
      path(g, true, 18.0, 18.0, 23.0, 18.0, 23.0, 22.0, 18.0, 22.0);
      path(g, false, 6.0, 18.0, 6.0, 6.0);
      Path2D arc = new Path2D.Double();
      arc.moveTo(6.0, 6.0);
      // Control points at 0.55 of the radius (6 + 0.55 × 12 = 12.6) make this cubic approximate a
      // quarter circle of radius 12 centred at (6, 18).
      arc.curveTo(12.6, 6.0, 18.0, 11.4, 18.0, 18.0);
      g.draw(arc);
    } else if ("PLACE_WINDOW".equals(this.symbol)) {
      path(g, true, 1.0, 9.0, 6.0, 9.0, 6.0, 15.0, 1.0, 15.0);
      path(g, true, 18.0, 9.0, 23.0, 9.0, 23.0, 15.0, 18.0, 15.0);
      path(g, true, 6.0, 9.0, 18.0, 9.0, 18.0, 15.0, 6.0, 15.0);
      path(g, false, 6.0, 12.0, 18.0, 12.0);
    } else if ("PLACE_FREE_OPENING".equals(this.symbol)) {
      path(g, true, 1.0, 9.0, 6.0, 9.0, 6.0, 15.0, 1.0, 15.0);
      path(g, true, 18.0, 9.0, 23.0, 9.0, 23.0, 15.0, 18.0, 15.0);
      path(g, false, 9.0, 12.0, 15.0, 12.0);
      path(g, false, 12.5, 9.5, 15.0, 12.0, 12.5, 14.5);
    } else if ("RESIZE_ROOM".equals(this.symbol)) {
      path(g, true, 2.0, 6.0, 14.0, 6.0, 14.0, 18.0, 2.0, 18.0);
      path(g, false, 15.0, 19.0, 22.0, 19.0);
      path(g, false, 19.0, 16.0, 22.0, 19.0, 19.0, 22.0);
      path(g, false, 18.0, 2.0, 18.0, 9.0);
      path(g, false, 15.0, 5.0, 18.0, 2.0, 21.0, 5.0);
    } else if ("MEASURE_ROOM".equals(this.symbol)) {
      path(g, true, 3.0, 3.0, 21.0, 3.0, 21.0, 12.0, 12.0,
          12.0, 12.0, 21.0, 3.0, 21.0);
      path(g, false, 6.0, 8.0, 18.0, 8.0);
      path(g, false, 6.0, 6.0, 6.0, 10.0);
      path(g, false, 18.0, 6.0, 18.0, 10.0);
    } else if ("MEASURE_APARTMENT".equals(this.symbol)) {
      path(g, true, 2.0, 4.0, 22.0, 4.0, 22.0, 20.0, 2.0, 20.0);
      path(g, true, 4.5, 6.5, 11.0, 6.5, 11.0, 17.5, 4.5, 17.5);
      path(g, true, 13.0, 6.5, 19.5, 6.5, 19.5, 17.5, 13.0, 17.5);
    } else if ("SAVE_ROOM_MEASUREMENT".equals(this.symbol)) {
      path(g, true, 3.0, 3.0, 21.0, 3.0, 21.0, 12.0, 12.0,
          12.0, 12.0, 21.0, 3.0, 21.0);
      path(g, true, 14.0, 14.0, 22.0, 14.0, 22.0, 21.0, 14.0, 21.0);
      path(g, false, 16.0, 17.5, 20.0, 17.5);
    } else if ("CREATE_ROOMS".equals(this.symbol)) {
      path(g, false, 10.0, 21.0, 2.0, 13.0, 10.0, 4.0, 14.0,
          8.0, 18.0, 4.0, 22.0, 8.0, 19.0, 11.0);
      path(g, false, 17.0, 14.0, 17.0, 22.0);
      path(g, false, 13.0, 18.0, 21.0, 18.0);
    } else if ("CREATE_POLYLINES".equals(this.symbol)) {
      path(g, false, 3.0, 19.0, 10.0, 6.0, 20.0, 10.0);
      ellipse(g, 1.0, 17.0, 4.0, 4.0);
      ellipse(g, 8.0, 4.0, 4.0, 4.0);
      ellipse(g, 18.0, 8.0, 4.0, 4.0);
    } else if ("CREATE_DIMENSION_LINES".equals(this.symbol)) {
      path(g, false, 3.0, 10.0, 21.0, 10.0);
      path(g, false, 3.0, 6.0, 3.0, 14.0);
      path(g, false, 21.0, 6.0, 21.0, 14.0);
      path(g, false, 6.0, 7.0, 3.0, 10.0, 6.0, 13.0);
      path(g, false, 18.0, 7.0, 21.0, 10.0, 18.0, 13.0);
      path(g, false, 5.0, 19.0, 5.0, 21.0, 9.0, 21.0);
      path(g, false, 19.0, 19.0, 19.0, 21.0, 15.0, 21.0);
      // Draws "10" at a 7-unit font size with its baseline at y 6, above the dimension line at y
      // 10.
      text(g, "10", 8, 6, 7, Font.PLAIN);
    } else if ("CREATE_LABELS".equals(this.symbol)) {
      letterA(g, 3.0, 4.0, 11.0, 15.0);
      path(g, false, 18.0, 13.0, 18.0, 21.0);
      path(g, false, 14.0, 17.0, 22.0, 17.0);
    } else if ("INCREASE_TEXT_SIZE".equals(this.symbol)
        || "DECREASE_TEXT_SIZE".equals(this.symbol)) {
      // Increase puts a plus (horizontal plus vertical stroke) under the large A; decrease puts a
      // lone minus under the small A.
      boolean increase = "INCREASE_TEXT_SIZE".equals(this.symbol);
      letterA(g, 2.0, 9.0, 8.0, 11.0);
      letterA(g, 12.0, 3.0, 10.0, 17.0);
      path(g, false, increase ? 15.0 : 3.0, 21.0,
          increase ? 21.0 : 9.0, 21.0);
      if (increase) {
        path(g, false, 18.0, 18.0, 18.0, 23.0);
      }
    } else if ("TOGGLE_BOLD_STYLE".equals(this.symbol)) {
      g.setStroke(new BasicStroke(1.65f, BasicStroke.CAP_ROUND,
          BasicStroke.JOIN_ROUND));
      letterA(g, 4.0, 3.0, 16.0, 18.0);
    } else if ("TOGGLE_ITALIC_STYLE".equals(this.symbol)) {
      // The shear maps x to x - 0.22y, so the top at y 3 shifts left by 0.66 and the bottom at y
      // 21 by 4.62, slanting the letter to the right; the translate by 4 re-centres it.
      g.translate(4, 0);
      g.shear(-0.22, 0.0);
      letterA(g, 4.0, 3.0, 16.0, 18.0);
    } else if ("ZOOM_IN".equals(this.symbol)
        || "ZOOM_OUT".equals(this.symbol)) {
      ellipse(g, 2.0, 2.0, 14.0, 14.0);
      path(g, false, 14.0, 14.0, 22.0, 22.0);
      path(g, false, 5.0, 9.0, 13.0, 9.0);
      // The vertical bar turns the minus into a plus; ZOOM_OUT keeps the minus.
      if ("ZOOM_IN".equals(this.symbol)) {
        path(g, false, 9.0, 5.0, 9.0, 13.0);
      }
    } else if ("DISABLE_MAGNETISM".equals(this.symbol)
        || "ENABLE_MAGNETISM".equals(this.symbol)) {
      Path2D magnet = new Path2D.Double();
      magnet.moveTo(4.0, 3.0);
      magnet.lineTo(4.0, 13.0);
      // The outer arm ends in a cubic that forms the rounded bottom of the U; the inner curve
      // mirrors it with a smaller radius.
      magnet.curveTo(4.0, 24.0, 20.0, 24.0, 20.0, 13.0);
      magnet.lineTo(20.0, 3.0);
      magnet.lineTo(15.0, 3.0);
      magnet.lineTo(15.0, 13.0);
      magnet.curveTo(15.0, 18.0, 9.0, 18.0, 9.0, 13.0);
      magnet.lineTo(9.0, 3.0);
      magnet.closePath();
      g.draw(magnet);
      path(g, false, 4.0, 8.0, 9.0, 8.0);
      path(g, false, 15.0, 8.0, 20.0, 8.0);
      // Only ENABLE_MAGNETISM adds the diagonal slash across the magnet; DISABLE_MAGNETISM draws
      // the plain magnet.
      if ("ENABLE_MAGNETISM".equals(this.symbol)) {
        path(g, false, 2.0, 22.0, 22.0, 2.0);
      }
    } else if ("CREATE_PHOTO".equals(this.symbol)) {
      path(g, true, 2.0, 7.0, 7.0, 7.0, 9.0, 3.0, 15.0, 3.0,
          17.0, 7.0, 22.0, 7.0, 22.0, 21.0, 2.0, 21.0);
      ellipse(g, 8.0, 9.0, 8.0, 8.0);
    } else if ("CREATE_VIDEO".equals(this.symbol)) {
      g.draw(new RoundRectangle2D.Double(2.0, 6.0, 13.0, 14.0, 2.0, 2.0));
      path(g, true, 15.0, 10.0, 22.0, 6.0, 22.0, 20.0, 15.0, 16.0);
      ellipse(g, 6.0, 10.0, 5.0, 5.0);
    } else if ("HELP".equals(this.symbol)) {
      ellipse(g, 2.0, 2.0, 20.0, 20.0);
      Path2D mark = new Path2D.Double();
      mark.moveTo(8.0, 8.0);
      mark.curveTo(8.0, 3.0, 18.0, 5.0, 15.0, 10.0);
      mark.curveTo(14.0, 12.0, 12.0, 11.0, 12.0, 15.0);
      g.draw(mark);
      // A 1 by 1 ellipse acts as the dot of the question mark.
      ellipse(g, 11.5, 18.0, 1.0, 1.0);
    }
  }

  /**
   * The arguments give the top-left corner of the bounding box, not the centre.
   */
  private static void ellipse(Graphics2D g, double x, double y,
                              double width, double height) {
    g.draw(new Ellipse2D.Double(x, y, width, height));
  }

  /**
   * The values are x, y pairs: the first pair is a moveTo and each later pair a lineTo. At least
   * one full pair and an even count are needed, or indexing fails with
   * ArrayIndexOutOfBoundsException. With close set, a final segment returns to the start, so (2,
   * 4, 22, 4, 22, 20, 2, 20) draws a full rectangle.
   */
  private static void path(Graphics2D g, boolean close, double... values) {
    Path2D path = new Path2D.Double();
    path.moveTo(values[0], values[1]);
    for (int i = 2; i < values.length; i += 2) {
      path.lineTo(values[i], values[i + 1]);
    }
    if (close) {
      path.closePath();
    }
    g.draw(path);
  }
}

/*
 * Paints a padlock whose geometry is expressed entirely as fractions of the icon side, so the same
 * drawing scales with the font. When closed, the shackle is centered and both legs reach the body.
 * When open, the shackle shifts right and its right leg stops short. The color follows the
 * component's foreground when it is enabled, and the menu's disabled color otherwise.
 */
package com.ralranor.sweethome3d.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.Icon;
import javax.swing.UIManager;

/** Scalable padlock icon, open or closed, sized from the menu item font. */
final class MovementLockIcon implements Icon {
  private final boolean closed;
  private final int size;

  MovementLockIcon(boolean closed) {
    this.closed = closed;
    Font menuFont = UIManager.getFont("MenuItem.font");
    // The side is 1.25 times the menu font size, but at least 16. For example, 12 pt gives 15,
    // which becomes 16, and 16 pt gives 20. With no menu font it is 16.
    this.size = Math.max(16, menuFont != null ? Math.round(menuFont.getSize2D() * 1.25f) : 16);
  }

  public int getIconWidth() {
    return this.size;
  }

  public int getIconHeight() {
    return this.size;
  }

  public void paintIcon(Component c, Graphics g, int x, int y) {
    // Works on a copy so the hints, stroke, color and translation do not leak into the caller's
    // Graphics. The finally block always disposes it.
    Graphics2D icon = (Graphics2D)g.create();
    try {
      icon.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      icon.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
      // A null or disabled component uses the UI disabled color, or gray when the UI defines none.
      Color color = c != null && c.isEnabled()
          ? c.getForeground()
          : UIManager.getColor("MenuItem.disabledForeground") != null
              ? UIManager.getColor("MenuItem.disabledForeground") : Color.GRAY;
      icon.setColor(color);
      float s = this.size;
      icon.translate(x, y);
      // The stroke is a tenth of the side, but at least 1.4. For example, a 20 px icon gets 2.0.
      float stroke = Math.max(1.4f, s / 10f);
      icon.setStroke(new BasicStroke(stroke, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      float shackleWidth = s * 0.42f;
      float shackleX = s * 0.29f;
      float shackleY = this.closed ? s * 0.10f : s * 0.02f;
      float bodyX = s * 0.18f;
      float bodyY = s * 0.46f;
      float bodyWidth = s * 0.64f;
      float bodyHeight = s * 0.46f;
      icon.draw(new RoundRectangle2D.Float(bodyX, bodyY, bodyWidth, bodyHeight, s * 0.12f, s * 0.12f));
      float shackleLeft = this.closed ? shackleX : s * 0.48f;
      float actualShackleY = this.closed ? shackleY : s * 0.02f;
      // Draws the upper half circle, from 0 to 180 degrees. Its diameter equals shackleWidth, so
      // the legs start at half that height.
      icon.draw(new Arc2D.Float(shackleLeft, actualShackleY, shackleWidth, shackleWidth, 0, 180, Arc2D.OPEN));
      // The right leg reaches the body top only when closed. When open, it stops 0.06 s below the
      // arc's end, leaving the gap that reads as unlocked.
      icon.draw(new Line2D.Float(shackleLeft + shackleWidth, actualShackleY + shackleWidth / 2,
          shackleLeft + shackleWidth, this.closed ? bodyY : actualShackleY + shackleWidth / 2 + s * 0.06f));
      icon.draw(new Line2D.Float(shackleLeft, actualShackleY + shackleWidth / 2,
          shackleLeft, bodyY));
      float keyholeSize = s * 0.14f;
      // The keyhole is a circle spanning 0.43 to 0.57 of the side, centered at 0.50, with a slot
      // line below it down to 0.80.
      icon.fill(new Ellipse2D.Float(s * 0.43f, s * 0.60f, keyholeSize, keyholeSize));
      icon.draw(new Line2D.Float(s * 0.50f, s * 0.68f, s * 0.50f, s * 0.80f));
    } finally {
      icon.dispose();
    }
  }
}

/*
 * Builds a custom AWT cursor by drawing a small vector icon, picked by the style string, into an
 * ARGB image centred on its hotspot. create falls back to the given predefined cursor when no
 * custom image can be made. The icon is drawn in a 24-unit space around the image centre, scaled
 * to the cursor size.
 */
package com.ralranor.sweethome3d.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.geom.Arc2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;

/**
 * Factory of the custom cursors shown by the plan controls.
 */
final class PlanControlCursor {

  private PlanControlCursor() {
  }

  /**
   * Returns the fallback when running headless or when the toolkit reports a zero cursor size.
   */
  static Cursor create(String style, int fallback) {
    Cursor fallbackCursor = Cursor.getPredefinedCursor(fallback);
    if (GraphicsEnvironment.isHeadless()) {
      return fallbackCursor;
    }
    // Clamps the target size to 24–96 pixels; for example, a resolution scale of 1.5 gives 36.
    int size = Math.max(24, Math.min(96, Math.round(24 * SwingTools.getResolutionScale())));
    Toolkit toolkit = Toolkit.getDefaultToolkit();
    Dimension cursorSize = toolkit.getBestCursorSize(size, size);
    if (cursorSize.width <= 0 || cursorSize.height <= 0) {
      return fallbackCursor;
    }
    BufferedImage image = new BufferedImage(cursorSize.width, cursorSize.height, BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = image.createGraphics();
    try {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.translate(cursorSize.width / 2, cursorSize.height / 2);
      double drawingSize = 24;
      // The toolkit may offer a smaller size than asked for. With 36 requested and 32x32 offered,
      // the scale is 32/24 ≈ 1.33, so the ±12-unit drawing still fits.
      double scale = Math.min(size, Math.min(cursorSize.width, cursorSize.height)) / drawingSize;
      g.scale(scale, scale);

      Path2D path = new Path2D.Float();
      if ("rotation".equals(style)) {
        // The 280° open arc ends at angle 325°, which is the point (6.55, 4.59) where the
        // arrowhead's middle vertex sits.
        path.append(new Arc2D.Float(-8, -8, 16, 16, 45, 280, Arc2D.OPEN), false);
        path.moveTo(1.5, 5.5);
        path.lineTo(6.55, 4.59);
        path.lineTo(7.5, 9.5);
      } else if ("power".equals(style)) {
        path.moveTo(2, -9);
        path.lineTo(-6, 1);
        path.lineTo(0, 1);
        path.lineTo(-2, 9);
        path.lineTo(7, -2);
        path.lineTo(1, -2);
        path.closePath();
      } else {
        if ("resize".equals(style)) {
          g.rotate(-Math.PI / 4);
        }
        // Any other style, unknown ones included, gets this double-headed vertical arrow.
        path.moveTo(0, -9);
        path.lineTo(0, 9);
        path.moveTo(-4, -5);
        path.lineTo(0, -9);
        path.lineTo(4, -5);
        path.moveTo(-4, 5);
        path.lineTo(0, 9);
        path.lineTo(4, 5);
        if ("height".equals(style)) {
          path.moveTo(-6, -9);
          path.lineTo(6, -9);
          path.moveTo(-6, 9);
          path.lineTo(6, 9);
        } else if ("elevation".equals(style)) {
          path.moveTo(-7, 9);
          path.lineTo(7, 9);
        }
      }

      // A wide white stroke under a narrow black one outlines the shape, so it stays visible on
      // both dark and light backgrounds.
      g.setColor(Color.WHITE);
      g.setStroke(new BasicStroke(4, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      g.draw(path);
      g.setColor(Color.BLACK);
      g.setStroke(new BasicStroke(2, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      g.draw(path);
    } finally {
      g.dispose();
    }
    return toolkit.createCustomCursor(image, new Point(cursorSize.width / 2, cursorSize.height / 2),
        "Zavia " + style);
  }
}

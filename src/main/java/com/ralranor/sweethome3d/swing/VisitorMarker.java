/*
 * Paints a fixed person-shaped marker centred on a point. The shape is one Area built once from an
 * ellipse head and rounded rectangles for neck, body, arms and legs. paint draws it three times: a
 * wide white stroke, then the fill, then a thin outline, so only the outer half of the white
 * stroke shows around the figure.
 */
package com.ralranor.sweethome3d.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;

/**
 * Draws a simple marker representing a visitor.
 */
final class VisitorMarker {
  /**
   * The figure spans 7.5 across and 16 up or down from its centre; adding 1.5 for half the white
   * stroke gives 9 and 17.5, which these bounds exceed.
   */
  static final float HALF_WIDTH = 10f;
  static final float HALF_HEIGHT = 18f;

  /**
   * Built once and shared by every paint call.
   */
  private static final Shape FIGURE = createFigure();

  private VisitorMarker() {
  }

  private static Shape createFigure() {
    Area figure = new Area(new Ellipse2D.Float(-4.5f, -16f, 9f, 9f));
    figure.add(new Area(new RoundRectangle2D.Float(-2f, -8f, 4f, 5f, 2f, 2f)));
    figure.add(new Area(new RoundRectangle2D.Float(-4.5f, -5.5f, 9f, 14f, 4f, 4f)));
    figure.add(new Area(new RoundRectangle2D.Float(-7.5f, -4.5f, 4f, 12f, 4f, 4f)));
    figure.add(new Area(new RoundRectangle2D.Float(3.5f, -4.5f, 4f, 12f, 4f, 4f)));
    figure.add(new Area(new RoundRectangle2D.Float(-4.25f, 6f, 3.5f, 10f, 3.5f, 3.5f)));
    figure.add(new Area(new RoundRectangle2D.Float(.75f, 6f, 3.5f, 10f, 3.5f, 3.5f)));
    return figure;
  }

  static void paint(Graphics2D g2D, float x, float y, float scale) {
    // Works on a copy so the translate, scale, colour and stroke changes never reach the caller's
    // graphics.
    Graphics2D g2 = (Graphics2D) g2D.create();
    try {
      g2.translate(x, y);
      // If g2D is already scaled by scale, this cancels it so the marker keeps its size; with
      // scale 0.5 each unit is drawn doubled.
      g2.scale(1 / scale, 1 / scale);
      g2.setColor(Color.WHITE);
      g2.setStroke(new BasicStroke(3, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      g2.draw(FIGURE);
      g2.setColor(new Color(0xffc400));
      g2.fill(FIGURE);
      g2.setColor(new Color(0x905d00));
      g2.setStroke(new BasicStroke(1, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
      g2.draw(FIGURE);
    } finally {
      g2.dispose();
    }
  }
}

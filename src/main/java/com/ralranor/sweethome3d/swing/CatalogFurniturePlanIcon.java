/*
 * Builds square plan-view icons for catalog furniture, cached per catalog piece, size and balanced
 * flag. get first sends certain pictures to their ordinary catalog icon. Otherwise the constructor
 * turns a copy of the piece placed at the origin into plan bounds. Pieces NativeFurniturePlan
 * supports are drawn as vectors, plus sash outlines for doors and windows. Others are drawn from a
 * lazily created top-view image. paintIcon scales those bounds to fit inside a margin and centers
 * them in the icon.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.model.CatalogPieceOfFurniture;
import com.ralranor.sweethome3d.model.DoorOrWindow;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Sash;

import java.awt.BasicStroke;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.Icon;

final class CatalogFurniturePlanIcon implements Icon {
  /**
   * The weak keys let an entry go once its catalog piece is no longer strongly referenced
   * elsewhere; the inner map holds one icon per cache key.
   */
  private static final Map<CatalogPieceOfFurniture, Map<Integer, CatalogFurniturePlanIcon>> CACHE =
      new WeakHashMap<CatalogPieceOfFurniture, Map<Integer, CatalogFurniturePlanIcon>>();

  private final HomePieceOfFurniture piece;
  private final int size;
  private final boolean vector;
  private final boolean balanced;
  private final Rectangle2D bounds;
  /**
   * Filled only for vector doors and windows; each shape is also merged into bounds so swinging
   * sashes stay inside the icon.
   */
  private final List<Shape> sashes = new ArrayList<Shape>();
  /**
   * Stays null for vector icons; non-vector icons get it from get, not from the constructor.
   */
  private Icon topView;

  static Icon get(CatalogPieceOfFurniture pieceOfFurniture, int size, Component component) {
    return get(pieceOfFurniture, size, component, false);
  }

  static Icon get(
      CatalogPieceOfFurniture pieceOfFurniture, int size, Component component, boolean balanced) {
    // Pictures keep their catalog icon instead of a plan view
    if (pieceOfFurniture.getId() != null
        && pieceOfFurniture.getId().startsWith("zavia.decoracao.v1.quadro-")) {
      return IconManager.getInstance()
          .getIcon(pieceOfFurniture.getIcon(), size, component);
    }
    // Key combines the icon size and the balanced flag
    int cacheKey = size * 2 + (balanced ? 1 : 0);
    Map<Integer, CatalogFurniturePlanIcon> icons = CACHE.get(pieceOfFurniture);
    if (icons == null) {
      icons = new HashMap<Integer, CatalogFurniturePlanIcon>();
      CACHE.put(pieceOfFurniture, icons);
    }
    CatalogFurniturePlanIcon icon = icons.get(cacheKey);
    if (icon == null) {
      icon = new CatalogFurniturePlanIcon(pieceOfFurniture, size, balanced);
      icons.put(cacheKey, icon);
    }
    // Created lazily on any get call while still missing, using the caller's component, and
    // rendered at 128 pixels or more so small icons scale it down.
    if (!icon.vector && icon.topView == null) {
      icon.topView = PlanComponent.createCatalogTopViewIcon(icon.piece, component, Math.max(128, size));
    }
    return icon;
  }

  private CatalogFurniturePlanIcon(
      CatalogPieceOfFurniture pieceOfFurniture, int size, boolean balanced) {
    this.balanced = balanced;
    this.size = size;
    this.piece = pieceOfFurniture instanceof DoorOrWindow
        ? new HomeDoorOrWindow((DoorOrWindow)pieceOfFurniture)
        : new HomePieceOfFurniture(pieceOfFurniture);
    // Position and angle are zeroed so the computed bounds sit around the origin and are
    // unrotated.
    this.piece.setX(0);
    this.piece.setY(0);
    this.piece.setAngle(0);
    this.vector = NativeFurniturePlan.supports(this.piece);
    // For non-vector pieces the bounds are just the plan width and depth centered on the origin.
    this.bounds = this.vector
        ? NativeFurniturePlan.getBounds(this.piece)
        : new Rectangle2D.Float(
            -this.piece.getWidthInPlan() / 2,
            -this.piece.getDepthInPlan() / 2,
            this.piece.getWidthInPlan(),
            this.piece.getDepthInPlan());
    if (this.vector && this.piece instanceof HomeDoorOrWindow) {
      HomeDoorOrWindow doorOrWindow = (HomeDoorOrWindow)this.piece;
      for (Sash sash : doorOrWindow.getSashes()) {
        Shape sashShape = PlanComponent.getDoorOrWindowSashShape(doorOrWindow, sash);
        this.sashes.add(sashShape);
        this.bounds.add(sashShape.getBounds2D());
      }
    }
  }

  @Override
  public int getIconWidth() {
    return this.size;
  }

  @Override
  public int getIconHeight() {
    return this.size;
  }

  @Override
  public void paintIcon(Component c, Graphics g, int x, int y) {
    // A copy is used so clipping and transforms never leak into the caller's Graphics; it is
    // disposed in finally.
    Graphics2D g2D = (Graphics2D)g.create();
    try {
      g2D.clipRect(x, y, this.size, this.size);
      g2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2D.setRenderingHint(
          RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      // The 0.001 floor avoids dividing by zero for empty bounds.
      double maxBoundsSize = Math.max(0.001,
          Math.max(this.bounds.getWidth(), this.bounds.getHeight()));
      double margin = this.balanced ? this.size * 0.08 : Math.max(3, this.size * 0.10);
      double minBoundsSize = Math.min(this.bounds.getWidth(), this.bounds.getHeight());
      double aspectRatio = minBoundsSize / maxBoundsSize;
      // Balanced icons shrink square pieces to 0.94 of the space and leave very elongated ones
      // near full size.
      double margeTuning = this.balanced ? 0.94 + 0.06 * (1 - aspectRatio) : 1;
      // Example: size 32, unbalanced, bounds 100 by 50 gives margin 3.2 and scale (32 - 6.4) / 100
      // = 0.256.
      double scale = (this.size - 2 * margin) * margeTuning / maxBoundsSize;
      // Translate to the icon center, scale, then move the bounds center to the origin; reversing
      // this order would misplace the drawing.
      g2D.translate(x + this.size / 2., y + this.size / 2.);
      g2D.scale(scale, scale);
      g2D.translate(-this.bounds.getCenterX(), -this.bounds.getCenterY());
      if (this.vector) {
        // Dividing by scale keeps the line about max(1, size / 40) pixels wide on screen: at scale
        // 0.256 that is about 3.9 plan units.
        BasicStroke stroke = new BasicStroke((float)(Math.max(1, this.size / 40.) / scale));
        NativeFurniturePlan.paint(
            g2D, this.piece, stroke, c.getBackground(), c.getForeground());
        g2D.setColor(c.getForeground());
        g2D.setStroke(stroke);
        for (Shape shape : this.sashes) {
          g2D.draw(shape);
        }
      } else if (this.topView != null) {
        // Maps the top-view image onto the bounds rectangle, stretching it to the piece's width
        // and depth.
        g2D.translate(this.bounds.getX(), this.bounds.getY());
        g2D.scale(this.bounds.getWidth() / Math.max(1, this.topView.getIconWidth()),
            this.bounds.getHeight() / Math.max(1, this.topView.getIconHeight()));
        this.topView.paintIcon(c, g2D, 0, 0);
      }
    } finally {
      g2D.dispose();
    }
  }
}

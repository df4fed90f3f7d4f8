/*
 * Makes several pieces act as one. The group's x, y, width, depth, elevation and height come from
 * the box around its pieces, measured in the group's own turned frame. Setters that move, turn,
 * scale, mirror, show or relevel the group first push the change down to each piece.
 * updateLocationAndSize rebuilds the box after construction, restoreLocations and scaling. The
 * other setters keep the box in step by moving the pieces and the group by the same amount. The
 * piece list is an unmodifiable copy, replaced only by duplicate and clone.
 */
package com.ralranor.sweethome3d.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A group of pieces of furniture handled as one piece: moving, turning or resizing the group
 * changes its pieces, and its location and size are those of the box around them.
 */
public class HomeFurnitureGroup extends HomePieceOfFurniture {
  private static final long serialVersionUID = 1L;

  /**
   * Unmodifiable, so pieces are added or removed only by building a new group.
   */
  private List<HomePieceOfFurniture> furniture;

  public HomeFurnitureGroup(List<HomePieceOfFurniture> furniture, String name) {
    this(createId("furnitureGroup"), furniture, name);
  }

  public HomeFurnitureGroup(String id, List<HomePieceOfFurniture> furniture, String name) {
    super(id);
    // Copied before wrapping, so later changes to the caller's list do not reach the group.
    this.furniture = Collections.unmodifiableList(new ArrayList<HomePieceOfFurniture>(furniture));
    setName(name);
    // The list must hold at least one piece, since get(0) is read here; super.setLevel takes that
    // level without pushing it back down to the pieces.
    super.setLevel(furniture.get(0).getLevel());
    // The angle is still 0 at this point, so the first box is aligned with the plan axes.
    updateLocationAndSize();
  }

  /**
   * Returns the pieces directly in this group.
   */
  public List<HomePieceOfFurniture> getFurniture() {
    return this.furniture;
  }

  /**
   * Returns all the pieces of this group and of its nested groups, nested groups included.
   */
  public List<HomePieceOfFurniture> getAllFurniture() {
    // Depth-first: each nested group is listed just before its own pieces, so its members follow
    // it directly in the result.
    List<HomePieceOfFurniture> all = new ArrayList<HomePieceOfFurniture>();
    for (HomePieceOfFurniture piece : this.furniture) {
      all.add(piece);
      if (piece instanceof HomeFurnitureGroup) {
        all.addAll(((HomeFurnitureGroup)piece).getAllFurniture());
      }
    }
    return all;
  }

  /**
   * Sets this group and its nested pieces to the given absolute {x, y, angle} values, without
   * moving the pieces with their groups, then updates the box of the groups.
   */
  public void restoreLocations(Map<HomePieceOfFurniture, float []> locations) {
    for (HomePieceOfFurniture piece : this.furniture) {
      if (piece instanceof HomeFurnitureGroup) {
        ((HomeFurnitureGroup)piece).restoreLocations(locations);
      } else {
        // Pieces missing from the map keep their current location and angle.
        float [] location = locations.get(piece);
        if (location != null) {
          piece.setX(location [0]);
          piece.setY(location [1]);
          piece.setAngle(location [2]);
        }
      }
    }
    // Only the group's own angle is restored, through super.setAngle so its pieces are not turned
    // a second time; its x and y come from the box recomputed next.
    float [] location = locations.get(this);
    if (location != null) {
      super.setAngle(location [2]);
    }
    updateLocationAndSize();
  }

  /**
   * Sets the location, angle and size of this group to the box of its pieces in its own frame.
   */
  private void updateLocationAndSize() {
    // Each corner is projected onto the group axes with x' = x cos + y sin and y' = -x sin + y
    // cos, the inverse rotation by the group angle. For example, at angle PI/2 a corner at (10, 0)
    // maps to (0, -10).
    double cos = Math.cos(getAngle());
    double sin = Math.sin(getAngle());
    float xMin = Float.POSITIVE_INFINITY;
    float yMin = Float.POSITIVE_INFINITY;
    float xMax = Float.NEGATIVE_INFINITY;
    float yMax = Float.NEGATIVE_INFINITY;
    float elevationMin = Float.POSITIVE_INFINITY;
    float top = Float.NEGATIVE_INFINITY;
    for (HomePieceOfFurniture piece : this.furniture) {
      for (float [] point : piece.getPoints()) {
        float x = (float)(point [0] * cos + point [1] * sin);
        float y = (float)(-point [0] * sin + point [1] * cos);
        xMin = Math.min(xMin, x);
        yMin = Math.min(yMin, y);
        xMax = Math.max(xMax, x);
        yMax = Math.max(yMax, y);
      }
      elevationMin = Math.min(elevationMin, piece.getElevation());
      // The top uses each piece's height in plan, so the group height spans from the lowest
      // elevation to the highest top.
      top = Math.max(top, piece.getElevation() + piece.getHeightInPlan());
    }
    // The box center is turned back into plan coordinates, and the box sides become width and
    // depth. The super setters skip this class's overrides, which would move the pieces again.
    float xCenter = (xMin + xMax) / 2;
    float yCenter = (yMin + yMax) / 2;
    super.setX((float)(xCenter * cos - yCenter * sin));
    super.setY((float)(xCenter * sin + yCenter * cos));
    super.setWidth(xMax - xMin);
    super.setDepth(yMax - yMin);
    super.setElevation(elevationMin);
    super.setHeight(top - elevationMin);
  }

  @Override
  public void setX(float x) {
    // Pieces shift by the same delta before the group's own x changes, so dx is measured against
    // the old group x.
    float dx = x - getX();
    for (HomePieceOfFurniture piece : this.furniture) {
      piece.setX(piece.getX() + dx);
    }
    super.setX(x);
  }

  @Override
  public void setY(float y) {
    float dy = y - getY();
    for (HomePieceOfFurniture piece : this.furniture) {
      piece.setY(piece.getY() + dy);
    }
    super.setY(y);
  }

  /**
   * Turns the pieces of this group around its center.
   */
  @Override
  public void setAngle(float angle) {
    float oldAngle = getAngle();
    super.setAngle(angle);
    // Both angles are already normalized, so delta may be negative or beyond PI (0.5 minus 6.0
    // gives -5.5). That is harmless, since only its cos and sin are used and each piece's setAngle
    // normalizes again.
    double delta = getAngle() - oldAngle;
    double cos = Math.cos(delta);
    double sin = Math.sin(delta);
    for (HomePieceOfFurniture piece : this.furniture) {
      // Each piece center turns around the group center, which stays fixed, and each piece turns
      // by the same delta.
      float dx = piece.getX() - getX();
      float dy = piece.getY() - getY();
      piece.setX((float)(getX() + dx * cos - dy * sin));
      piece.setY((float)(getY() + dx * sin + dy * cos));
      piece.setAngle((float)(piece.getAngle() + delta));
    }
  }

  /**
   * Resizes the pieces of this group along its width.
   */
  @Override
  public void setWidth(float width) {
    // The ratio to the current width is the scale; going from 100 to 150 gives xScale 1.5, with
    // depth unchanged.
    scale(width / getWidth(), 1);
  }

  @Override
  public void setDepth(float depth) {
    scale(1, depth / getDepth());
  }

  /**
   * Each piece's offset from the group center is turned into the group frame, scaled there and
   * turned back, so stretching along the group width works at any group angle.
   */
  private void scale(float xScale, float yScale) {
    double cos = Math.cos(getAngle());
    double sin = Math.sin(getAngle());
    for (HomePieceOfFurniture piece : this.furniture) {
      double dx = piece.getX() - getX();
      double dy = piece.getY() - getY();
      double localX = (dx * cos + dy * sin) * xScale;
      double localY = (-dx * sin + dy * cos) * yScale;
      piece.setX((float)(getX() + localX * cos - localY * sin));
      piece.setY((float)(getY() + localX * sin + localY * cos));
      double pieceAngle = piece.getAngle() - getAngle();
      // A piece turned nearer a quarter turn than straight relative to the group has its own width
      // lying along the group depth, so it takes the other scale. For example, at 90 degrees
      // relative, xScale 2 doubles its depth.
      boolean turned = Math.abs(Math.sin(pieceAngle)) > Math.abs(Math.cos(pieceAngle));
      piece.setWidth(piece.getWidth() * (turned ? yScale : xScale));
      piece.setDepth(piece.getDepth() * (turned ? xScale : yScale));
    }
    // The group size is then taken from the scaled pieces rather than set directly, so width and
    // depth follow the new box around them.
    updateLocationAndSize();
  }

  @Override
  public void setHeight(float height) {
    // Elevations scale around the group bottom. With group elevation 0 and height going from 100
    // to 200, a piece at elevation 50 and height 50 moves to elevation 100 with height 100.
    float scale = height / getHeight();
    for (HomePieceOfFurniture piece : this.furniture) {
      piece.setElevation(getElevation() + (piece.getElevation() - getElevation()) * scale);
      piece.setHeight(piece.getHeight() * scale);
    }
    super.setHeight(height);
  }

  @Override
  public void setElevation(float elevation) {
    // Every piece rises by the same offset, so its gap to the group bottom is kept.
    float dz = elevation - getElevation();
    for (HomePieceOfFurniture piece : this.furniture) {
      piece.setElevation(piece.getElevation() + dz);
    }
    super.setElevation(elevation);
  }

  /**
   * Mirrors the pieces of this group across its depth axis.
   */
  @Override
  public void setModelMirrored(boolean modelMirrored) {
    // Pieces are flipped only when the flag actually changes, so a repeated call does not flip
    // them back.
    if (modelMirrored != isModelMirrored()) {
      double cos = Math.cos(getAngle());
      double sin = Math.sin(getAngle());
      for (HomePieceOfFurniture piece : this.furniture) {
        double dx = piece.getX() - getX();
        double dy = piece.getY() - getY();
        // Negating the local x flips each center across the group depth axis. Each angle becomes 2
        // times the group angle minus the piece angle: with the group at 0, a piece at 0.3 goes to
        // -0.3, normalized to about 5.98. Each piece's own mirror flag is toggled.
        double localX = -(dx * cos + dy * sin);
        double localY = -dx * sin + dy * cos;
        piece.setX((float)(getX() + localX * cos - localY * sin));
        piece.setY((float)(getY() + localX * sin + localY * cos));
        piece.setAngle((float)(2 * getAngle() - piece.getAngle()));
        piece.setModelMirrored(!piece.isModelMirrored());
      }
    }
    super.setModelMirrored(modelMirrored);
  }

  @Override
  public void setVisible(boolean visible) {
    for (HomePieceOfFurniture piece : this.furniture) {
      piece.setVisible(visible);
    }
    super.setVisible(visible);
  }

  @Override
  public void setLevel(Level level) {
    for (HomePieceOfFurniture piece : this.furniture) {
      piece.setLevel(level);
    }
    super.setLevel(level);
  }

  @Override
  public HomeFurnitureGroup duplicate() {
    // super.duplicate already runs this class's clone, which copies the pieces with their old ids.
    // Those copies are replaced here by piece.duplicate results with new ids; nested groups do the
    // same for their own pieces.
    HomeFurnitureGroup copy = (HomeFurnitureGroup)super.duplicate();
    List<HomePieceOfFurniture> pieces = new ArrayList<HomePieceOfFurniture>();
    for (HomePieceOfFurniture piece : this.furniture) {
      pieces.add(piece.duplicate());
    }
    copy.furniture = Collections.unmodifiableList(pieces);
    return copy;
  }

  /**
   * Returns a copy of this group with copies of its pieces, all with the same ids.
   */
  @Override
  public HomeFurnitureGroup clone() {
    // Pieces are cloned, not shared, so moving the clone leaves the original's pieces where they
    // are.
    HomeFurnitureGroup clone = (HomeFurnitureGroup)super.clone();
    List<HomePieceOfFurniture> pieces = new ArrayList<HomePieceOfFurniture>();
    for (HomePieceOfFurniture piece : this.furniture) {
      pieces.add(piece.clone());
    }
    clone.furniture = Collections.unmodifiableList(pieces);
    return clone;
  }
}

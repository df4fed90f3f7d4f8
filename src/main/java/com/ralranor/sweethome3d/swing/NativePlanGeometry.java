/*
 * Exposes the plan symbols of natively drawn furniture through static methods that delegate to
 * NativeFurniturePlan. Symbol and StrokePath are immutable snapshots: their constructors copy the
 * given shapes, list and transform, and the getters for shapes and transforms return new copies on
 * every call, so callers cannot change the stored geometry. copyShapes turns any Shape into a
 * Path2D.Double and wraps the result as unmodifiable.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.model.HomePieceOfFurniture;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Access to the plan symbols of furniture drawn natively, returned as defensive copies.
 */
public final class NativePlanGeometry {
  /**
   * Not instantiable; all access goes through the static methods.
   */
  private NativePlanGeometry() {
  }

  public static boolean supports(HomePieceOfFurniture piece) {
    return NativeFurniturePlan.supports(piece);
  }

  public static Symbol copySymbol(HomePieceOfFurniture piece) {
    return NativeFurniturePlan.copySymbol(piece);
  }

  static List<Shape> copyShapes(List<? extends Shape> shapes) {
    List<Shape> copy = new ArrayList<Shape>();
    for (Shape shape : shapes) {
      // Path2D.Double copies the outline through the shape's path iterator, so later changes to
      // the source shape do not show in the copy.
      copy.add(new Path2D.Double(shape));
    }
    return Collections.unmodifiableList(copy);
  }

  public static final class Symbol {
    private final String catalogId;
    private final List<StrokePath> paths;
    private final AffineTransform transform;
    private final List<Shape> worldDetails;

    Symbol(String catalogId, List<StrokePath> paths,
        AffineTransform transform, List<Shape> worldDetails) {
      this.catalogId = catalogId;
      // The list is copied before wrapping, so changes to the caller's list do not reach the
      // symbol. StrokePath hands out shape copies itself.
      this.paths = Collections.unmodifiableList(new ArrayList<StrokePath>(paths));
      this.transform = new AffineTransform(transform);
      this.worldDetails = copyShapes(worldDetails);
    }

    public String getCatalogId() {
      return this.catalogId;
    }

    public List<StrokePath> getPaths() {
      return this.paths;
    }

    public AffineTransform getTransform() {
      // AffineTransform is mutable, so each call returns a fresh copy.
      return new AffineTransform(this.transform);
    }

    public List<Shape> getWorldDetails() {
      // The stored list is already unmodifiable, but its Path2D elements are mutable, hence the
      // deep copy.
      return copyShapes(this.worldDetails);
    }
  }

  public static final class StrokePath {
    private final Path2D.Double shape;
    private final float weight;
    private final boolean dashed;

    StrokePath(Shape shape, float weight, boolean dashed) {
      this.shape = new Path2D.Double(shape);
      this.weight = weight;
      this.dashed = dashed;
    }

    public Shape getShape() {
      return new Path2D.Double(this.shape);
    }

    public float getWeight() {
      return this.weight;
    }

    public boolean isDashed() {
      return this.dashed;
    }
  }
}

package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.Selectable;

import java.util.Collection;

/**
 * The view interface for the home 3D component.
 */
public interface View3D extends View {
  /**
   * Returns the item displayed at (<code>x</code>, <code>y</code>) coordinates,
   * or <code>null</code> if the point isn't in an item.
   */
  public Selectable getClosestSelectableItemAt(int x, int y);

  /**
   * Returns the virtual world point matching the pixel location in parameter.
   */
  public float [] convertPixelLocationToVirtualWorld(int x, int y);

  /**
   * Returns the point lying at coordinates (<code>x</code>, <code>y</code>)
   * and at the given elevation in the virtual world.
   */
  public float [] getVirtualWorldPointAt(int x, int y, float elevation);

  /**
   * Returns the projection of the given model point.
   */
  public float [] projectModelPoint(float x, float y, float z);

  /**
   * Returns the projection revision.
   */
  public long getProjectionRevision();

  /**
   * Returns the snap projection.
   */
  public ProjectionSnapshot getSnapProjection();

  /**
   * Returns whether a projected 3D snap point is not hidden by nearer 3D items.
   */
  public boolean isSnapPointVisible(Selectable targetItem, float x, float y,
                                    float z, Collection<? extends Selectable> items);

  /**
   * Shows 3D snap feedback.
   */
  public void setSnapFeedback(float [][] pointsPerLength, float originX,
                              float originY, float originZ);

  /**
   * A projection used for 3D snapping.
   */
  public interface ProjectionSnapshot {
    /**
     * Revision of the projection captured by this snapshot, comparable with the view's projection
     * revision.
     */
    public long getRevision();

    /**
     * Returns the projection of the given model point.
     */
    public double [] project(double x, double y, double z);
  }
}

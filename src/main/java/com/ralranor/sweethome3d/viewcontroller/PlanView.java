package com.ralranor.sweethome3d.viewcontroller;

import java.util.List;

import com.ralranor.sweethome3d.model.DimensionLine;

/**
 * The view of the plan: it converts its pixels to plan centimeters and back, and shows the
 * feedback of the plan controller while the user draws.
 */
public interface PlanView extends TransferableView {
  /**
   * The cursors of the plan.
   */
  public enum CursorType {SELECTION, PANNING, DRAW, MOVE, RESIZE, ROTATION, DUPLICATION}

  public abstract float convertXPixelToModel(int x);

  public abstract float convertYPixelToModel(int y);

  public abstract int convertXModelToPixel(float x);

  public abstract int convertYModelToPixel(float y);

  /**
   * Returns the plan scale, in pixels per cm.
   */
  public abstract float getScale();

  public abstract void setCursor(CursorType cursorType);

  /**
   * Shows the rectangle of a rubber band selection or of a drawn room.
   */
  public abstract void setRectangleFeedback(float x0, float y0, float x1, float y1);

  /**
   * Shows alignment guides, or removes them with <code>null</code>.
   */
  public abstract void setAlignmentFeedback(List<ExactAlignment.Relation> guides);

  /**
   * Shows outlines drawn by a tool: closed polygons (rooms, parts, removed wall bands) and open
   * lines (divisions, paths), in the refusal color if <code>refused</code> is true.
   */
  public abstract void setOutlineFeedback(List<float [][]> polygons, List<float [][]> lines, boolean refused);

  /**
   * Shows polygons left pending by a tool, in the refusal color, beside its outlines; removed
   * with <code>null</code> or with the other feedback.
   */
  public abstract void setPendingOutlineFeedback(List<float [][]> polygons);

  /**
   * Shows temporary dimension lines measuring what is drawn.
   */
  public abstract void setDimensionLinesFeedback(List<DimensionLine> dimensionLines);

  /**
   * Shows a tool hint near the point (x, y), in cm.
   */
  public abstract void setToolTipFeedback(String hint, float x, float y);

  /**
   * Shows editors of the given properties, typed by the user, near the point (x, y).
   */
  public abstract void setToolTipEditedProperties(PlanController.EditableProperty [] properties,
                                                  Object [] values, float x, float y);

  public abstract void deleteToolTipFeedback();

  /**
   * Removes every feedback.
   */
  public abstract void deleteFeedback();

  /**
   * Scrolls the plan so the point (x, y), in cm, is visible.
   */
  public abstract void makePointVisible(float x, float y);

  /**
   * Scrolls the plan by (dx, dy), in cm.
   */
  public abstract void moveView(float dx, float dy);

  /**
   * Asks the user the text of a new label, and returns it, or <code>null</code> if canceled.
   */
  public abstract String showLabelTextDialog();
}

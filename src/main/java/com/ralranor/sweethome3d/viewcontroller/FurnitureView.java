package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;

/**
 * Furniture list view interface implemented in different technologies.
 */
public interface FurnitureView extends TransferableView  {
  /**
   * Sets the furniture filter of this view.
   * @param furnitureFilter the new filter used by the view
   */
  public void setFurnitureFilter(FurnitureFilter furnitureFilter);
  
  /**
   * Returns the furniture filter of this view.
   */
  public FurnitureFilter getFurnitureFilter();

  /**
   * The furniture filter used to display furniture in this view.
   */
  public static interface FurnitureFilter {
    /**
     * Returns <code>true</code> if the given <code>piece</code> should be visible in this view. 
     */
    public boolean include(Home home, HomePieceOfFurniture piece);
  }
}

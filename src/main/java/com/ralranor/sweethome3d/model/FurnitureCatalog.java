package com.ralranor.sweethome3d.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The furniture catalog, in the order its pieces were added.
 */
public class FurnitureCatalog {
  private final List<CatalogPieceOfFurniture> furniture = new ArrayList<CatalogPieceOfFurniture>();

  public void add(CatalogPieceOfFurniture piece) {
    this.furniture.add(piece);
  }

  public List<CatalogPieceOfFurniture> getFurniture() {
    return Collections.unmodifiableList(this.furniture);
  }

  /**
   * Returns the piece of the catalog with the given id, or <code>null</code>.
   */
  public CatalogPieceOfFurniture getPieceOfFurnitureWithId(String id) {
    for (CatalogPieceOfFurniture piece : this.furniture) {
      if (id.equals(piece.getId())) {
        return piece;
      }
    }
    return null;
  }
}

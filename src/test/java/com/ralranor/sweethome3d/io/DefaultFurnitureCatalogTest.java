/*
 * Checks the plan symbols of doors from DefaultFurnitureCatalog. Each door is placed at the
 * origin, and the bounds of the shapes that OpeningPlanGeometry.sashShape gives for its sashes are
 * merged. Those bounds must run from jamb to jamb across the width and from the back face out past
 * the front face by the length of the swung leaf. The double door must be symmetric around its
 * centre, with its leaves meeting at half width. The checks also cover how many wall orientations
 * OpeningWallPlacement counts and that a free opening has no sashes.
 */
package com.ralranor.sweethome3d.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.geom.Rectangle2D;

import org.junit.Test;

import com.ralranor.sweethome3d.model.CatalogDoorOrWindow;
import com.ralranor.sweethome3d.model.FurnitureCatalog;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.OpeningPlanGeometry;
import com.ralranor.sweethome3d.model.OpeningWallPlacement;
import com.ralranor.sweethome3d.model.Sash;

public class DefaultFurnitureCatalogTest {
  /**
   * The cast requires the catalog id to name a door or window. With x and y at 0, every bound
   * below is relative to the door's centre.
   */
  private static HomeDoorOrWindow place(FurnitureCatalog catalog, String id) {
    HomeDoorOrWindow door = new HomeDoorOrWindow((CatalogDoorOrWindow)catalog.getPieceOfFurnitureWithId(id));
    door.setX(0);
    door.setY(0);
    return door;
  }

  /**
   * Returns null for a piece without sashes; otherwise it grows the first sash's rectangle in
   * place to cover the others.
   */
  private static Rectangle2D symbolBounds(HomeDoorOrWindow door) {
    Rectangle2D bounds = null;
    for (Sash sash : door.getSashes()) {
      Rectangle2D sashBounds = OpeningPlanGeometry.sashShape(door, sash).getBounds2D();
      if (bounds == null) {
        bounds = sashBounds;
      } else {
        bounds.add(sashBounds);
      }
    }
    return bounds;
  }

  /**
   * The hinged doors draw their jambs flush with the ends of their wall part and their leaves
   * swinging a quarter turn out of its front face; the double door's leaves meet in the middle.
   */
  @Test
  public void testHingedDoorSymbolsFillTheirOpening() {
    FurnitureCatalog catalog = new DefaultFurnitureCatalog();
    HomeDoorOrWindow door = place(catalog, "zavia.catalogo.v1.ZAV-036");
    assertTrue(OpeningPlanGeometry.isHingedDoor(door));
    Rectangle2D bounds = symbolBounds(door);
    // A tolerance of 0.05 cm allows for curve flattening in the leaf arcs.
    assertEquals(-door.getWidth() / 2, bounds.getMinX(), 0.05);
    assertEquals(door.getWidth() / 2, bounds.getMaxX(), 0.05);
    assertEquals(-door.getDepth() / 2, bounds.getMinY(), 0.05);
    // Sash widths are fractions of the door width, so the leaf sticks out beyond the front face by
    // sashWidth × doorWidth.
    assertEquals(door.getDepth() / 2 + door.getSashes() [0].getWidth() * door.getWidth(),
        bounds.getMaxY(), 0.05);
    assertEquals(4, OpeningWallPlacement.orientationCount(door));

    HomeDoorOrWindow doubleDoor = place(catalog, "zavia.variantes.v1.porta-duas-folhas");
    assertEquals(2, doubleDoor.getSashes().length);
    Rectangle2D doubleBounds = symbolBounds(doubleDoor);
    // The left edge mirrors the right, so the symbol is centred on x = 0.
    assertEquals(-doubleBounds.getMinX(), doubleBounds.getMaxX(), 0.01);
    Sash leaf = doubleDoor.getSashes() [0];
    // The leaf's axis plus its width reaches 0.5 of the door width, so the first leaf ends at the
    // middle.
    assertEquals(0.5, leaf.getXAxis() + leaf.getWidth(), 1e-6);
    // Mirror leaves: swapping the hinges changes nothing
    assertEquals(2, OpeningWallPlacement.orientationCount(doubleDoor));

    HomeDoorOrWindow freeOpening = place(catalog, "zavia.basic.v1.free-opening");
    assertEquals(0, freeOpening.getSashes().length);
  }
}

package com.ralranor.sweethome3d.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class OpeningWallPlacementTest {
  /**
   * A door dropped near a straight wall is placed in it, bound to it and supported, then
   * slides along it up to the end of the wall.
   */
  @Test
  public void testDoorPlacedAndSlidInStraightWall() {
    Wall wall = ModelFixtures.wall("w", 0, 0, 400, 0);
    HomeDoorOrWindow door = ModelFixtures.door("d", 0, 0, 0);
    List<HomeDoorOrWindow> furniture = Collections.singletonList(door);
    OpeningWallPlacement.Scene scene = new OpeningWallPlacement.Scene(
        Collections.singletonList(wall), furniture, null, 250);

    OpeningWallPlacement.Placement placement = OpeningWallPlacement.locate(scene, door, wall, 150, 30, 100, 0, true);
    assertTrue(placement.isValid());
    placement.applyTo(door);
    assertEquals(150, door.getX(), 0.001f);
    assertEquals(0, door.getY(), 0.001f);
    assertEquals(10, door.getDepth(), 0.01f);
    assertTrue(door.isBoundToWall());
    assertSame(wall, OpeningWallPlacement.findHost(scene, door));
    assertTrue(OpeningWallPlacement.isSupported(scene, door));
    assertTrue(OpeningWallSupport.isSupported(door, Collections.singletonList(wall)));

    OpeningWallPlacement.slide(scene, door, wall, 1000, 0).applyTo(door);
    assertEquals(355, door.getX(), 0.001f);
    door.setY(100);
    assertFalse(OpeningWallSupport.isSupported(door, Collections.singletonList(wall)));
  }

  /**
   * On a round wall whose arc turns the negative way, a door dropped near the middle of the
   * arc lands on the wall axis there, across the wall.
   */
  @Test
  public void testDoorPlacedOnNegativeArcWall() {
    Wall wall = ModelFixtures.wall("w", 0, 0, 200, 0);
    wall.setArcExtent((float)-Math.PI / 2);
    HomeDoorOrWindow door = ModelFixtures.door("d", 0, 0, 0);
    OpeningWallPlacement.Scene scene = new OpeningWallPlacement.Scene(
        Collections.singletonList(wall), Collections.singletonList(door), null, 250);

    OpeningWallPlacement.Placement placement = OpeningWallPlacement.locate(scene, door, wall, 100, 60, 100, 0, true);
    assertTrue(placement.isValid());
    // The arc centred at (100,-100) passes (100, 100 sqrt(2) - 100)
    assertEquals(100, placement.x, 0.01f);
    assertEquals(100 * Math.sqrt(2) - 100, placement.y, 0.01f);
    assertEquals(0, Math.sin(placement.angle), 1e-5);
    placement.applyTo(door);
    assertSame(wall, OpeningWallPlacement.findHost(scene, door));
  }

  /**
   * Flipping the swing turns the door and moves its swing to the other side of the wall; flipping
   * the hinge mirrors it in place. Both keep the part cut in the wall where it was.
   */
  @Test
  public void testFlipsKeepWallCut() {
    // Only the back half of this door is cut in the wall, 5 cm behind its centre
    HomeDoorOrWindow door = new HomeDoorOrWindow("d", new CatalogDoorOrWindow("porta", "Porta",
        "Portas", null, null, null, 90, 20, 210, 0, true, 0.5f, 0, 1, 0,
        new Sash [] {new Sash(0, 1, 1, 0, (float)-Math.PI / 2)}, false));
    door.setX(100);
    door.setY(5);
    door.setBoundToWall(true);
    assertEquals(4, OpeningWallPlacement.orientationCount(door));
    assertTrue(swing(door).getMinY() >= 0);

    OpeningWallPlacement.flipSwing(door);
    assertTrue(swing(door).getMaxY() <= 0);
    assertTrue(door.isModelMirrored());
    assertEquals(Math.PI, door.getAngle(), 1e-6);
    assertEquals(100, door.getX(), 0.001f);
    assertEquals(-5, door.getY(), 0.001f);
    assertTrue(door.isBoundToWall());

    OpeningWallPlacement.flipHinge(door);
    assertTrue(swing(door).getMaxY() <= 0);
    assertFalse(door.isModelMirrored());
    assertEquals(100, door.getX(), 0.001f);
    assertEquals(-5, door.getY(), 0.001f);
  }

  private static java.awt.geom.Rectangle2D swing(HomeDoorOrWindow door) {
    return OpeningPlanGeometry.sashShape(door, door.getSashes() [0]).getBounds2D();
  }
}

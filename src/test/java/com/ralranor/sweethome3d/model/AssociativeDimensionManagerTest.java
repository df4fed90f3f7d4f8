package com.ralranor.sweethome3d.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AssociativeDimensionManagerTest {
  /**
   * A dimension line measuring the left face of a wall follows the wall when its end moves,
   * and when the wall moves in a batch, once the batch ends.
   */
  @Test
  public void testDimensionLineFollowsWallFace() {
    Home home = new Home();
    Wall wall = ModelFixtures.wall("w", 0, 0, 400, 0);
    home.addWall(wall);
    DimensionLine dimensionLine = dimensionLine(home, "w", DimensionLineReference.Feature.LEFT_FACE,
        DimensionLineReference.Feature.LEFT_FACE);
    AssociativeDimensionManager manager = home.getAssociativeDimensionManager();
    assertTrue(AssociativeDimensionManager.hasReferences(dimensionLine));

    wall.setXEnd(500);
    assertEnds(dimensionLine, 0, -5, 500, -5);

    manager.beginUpdate();
    manager.beginUpdate();
    wall.move(0, 100);
    manager.endUpdate();
    assertEnds(dimensionLine, 0, -5, 500, -5);
    manager.endUpdate();
    assertEnds(dimensionLine, 0, 95, 500, 95);

    manager.close();
    wall.move(0, 100);
    assertEnds(dimensionLine, 0, 95, 500, 95);
  }

  /**
   * The mitred corner of a wall moves when the thickness of the wall joined to it changes, and
   * a dimension line ending at that corner follows it.
   */
  @Test
  public void testDimensionLineFollowsCornerOfJoinedWall() {
    Home home = new Home();
    Wall top = ModelFixtures.wall("top", 0, 0, 400, 0);
    Wall right = ModelFixtures.wall("right", 400, 0, 400, 300);
    ModelFixtures.join(top, right);
    home.addWall(top);
    home.addWall(right);
    DimensionLine dimensionLine = dimensionLine(home, "right", DimensionLineReference.Feature.LEFT_START,
        DimensionLineReference.Feature.LEFT_END);
    home.getAssociativeDimensionManager();

    top.setThickness(30);
    assertEnds(dimensionLine, 405, -15, 405, 300);
  }

  /**
   * Adds a dimension line from point 0 of the start feature to point 1 of the end feature of a
   * wall, at the places they have now.
   */
  private static DimensionLine dimensionLine(Home home, String wallId,
      DimensionLineReference.Feature start, DimensionLineReference.Feature end) {
    DimensionLineReference startReference = new DimensionLineReference(wallId, start, 0f);
    DimensionLineReference endReference = new DimensionLineReference(wallId, end, 1f);
    Wall wall = null;
    for (Wall homeWall : home.getWalls()) {
      if (homeWall.getId().equals(wallId)) {
        wall = homeWall;
      }
    }
    float [] startPoint = startReference.resolve(wall, wall.getPoints());
    float [] endPoint = endReference.resolve(wall, wall.getPoints());
    DimensionLine dimensionLine = new DimensionLine(startPoint [0], startPoint [1], endPoint [0], endPoint [1], 20);
    dimensionLine.setProperty(DimensionLineReference.START, startReference.encode());
    dimensionLine.setProperty(DimensionLineReference.END, endReference.encode());
    home.addDimensionLine(dimensionLine);
    return dimensionLine;
  }

  private static void assertEnds(DimensionLine dimensionLine, float xStart, float yStart, float xEnd, float yEnd) {
    assertArrayEquals(new float [] {xStart, yStart, xEnd, yEnd}, new float [] {dimensionLine.getXStart(),
        dimensionLine.getYStart(), dimensionLine.getXEnd(), dimensionLine.getYEnd()}, 0.001f);
  }
}

package com.ralranor.sweethome3d.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WallTest {
  /**
   * A free straight wall gives its 4 corners left start, left end, right end, right start, its
   * left face on the (dy,-dx) side; joined in an L, two walls are mitred on the same cap.
   */
  @Test
  public void testStraightAndLJoinedWallPoints() {
    Wall first = new Wall("a", 0, 0, 100, 0, 20, 250f);
    assertPoints(new float [][] {{0, -10}, {100, -10}, {100, 10}, {0, 10}}, first.getPoints());
    first.getPoints() [0][0] = 50;
    assertEquals(0, first.getPoints() [0][0], 0);

    Wall second = new Wall("b", 100, 0, 100, 100, 20, 250f);
    ModelFixtures.join(first, second);
    assertPoints(new float [][] {{0, -10}, {110, -10}, {90, 10}, {0, 10}}, first.getPoints());
    assertPoints(new float [][] {{110, -10}, {110, 100}, {90, 100}, {90, 10}}, second.getPoints(false));
  }

  /**
   * A wall whose start abuts the face of another wall stops on that face.
   */
  @Test
  public void testTJoinedWallStopsOnFace() {
    Wall wall = new Wall("a", 0, 0, 100, 0, 20, 250f);
    Wall abutting = new Wall("b", 50, 0, 50, 100, 10, 250f);
    abutting.setWallAtStart(wall);
    assertPoints(new float [][] {{55, 10}, {55, 100}, {45, 100}, {45, 10}}, abutting.getPoints());
  }

  /**
   * A round wall gives an even count of points, point i facing point n-1-i across the wall, its
   * left face first, and bulges to the side given by the sign of its arc extent.
   */
  @Test
  public void testRoundWallPoints() {
    for (float extent : new float [] {(float)Math.PI / 2, (float)-Math.PI / 2}) {
      Wall wall = new Wall("a", 0, 0, 200, 0, 10, 250f);
      wall.setArcExtent(extent);
      float [][] points = wall.getPoints();
      int n = points.length;
      assertTrue(n >= 4 && n % 2 == 0);
      double centerX = wall.getXArcCircleCenter();
      double centerY = wall.getYArcCircleCenter();
      assertEquals(100, centerX, 0.001);
      assertEquals(extent > 0 ? 100 : -100, centerY, 0.001);
      double radius = 100 * Math.sqrt(2);
      for (int i = 0; i < n / 2; i++) {
        float [] left = points [i];
        float [] right = points [n - 1 - i];
        // Same station: both on one radius, 10 cm apart
        assertEquals(0, (left [0] - centerX) * (right [1] - centerY) - (left [1] - centerY) * (right [0] - centerX), 0.5);
        assertEquals(10, Math.hypot(left [0] - right [0], left [1] - right [1]), 0.01);
        // The left face is outside when the arc turns the positive way
        assertEquals(extent > 0 ? radius + 5 : radius - 5, Math.hypot(left [0] - centerX, left [1] - centerY), 0.01);
      }
      float [] middle = points [n / 4];
      assertEquals(extent > 0, middle [1] < -30);
      assertEquals(extent < 0, middle [1] > 30);
    }
  }

  private static void assertPoints(float [][] expected, float [][] points) {
    assertEquals(expected.length, points.length);
    for (int i = 0; i < expected.length; i++) {
      assertArrayEquals("point " + i, expected [i], points [i], 0.001f);
    }
  }
}

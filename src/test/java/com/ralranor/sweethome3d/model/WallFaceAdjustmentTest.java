/*
 * Checks that a clear span from one wall face to the parallel wall opposite can be given a new
 * length as a proposal that leaves the home unchanged. WallFaceSpan.find gives the span from the
 * top wall. WallFaceAdjustment.compute turns a target interior length into new wall coordinates,
 * dependent walls, conflicts and room areas before and after. The bottom wall is then checked to
 * be still where it was.
 */
package com.ralranor.sweethome3d.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class WallFaceAdjustmentTest {
  /**
   * The clear span from the top wall of a 390 x 290 room reaches the bottom wall; setting it
   * to 250 moves the bottom wall up 40 cm, drags the ends of the side walls joined to it, and
   * reports the bed it would now reach.
   */
  @Test
  public void testAdjustSpanBetweenParallelWalls() {
    Home home = new Home();
    Wall top = ModelFixtures.wall("top", 0, 0, 400, 0);
    Wall right = ModelFixtures.wall("right", 400, 0, 400, 300);
    Wall bottom = ModelFixtures.wall("bottom", 400, 300, 0, 300);
    Wall left = ModelFixtures.wall("left", 0, 300, 0, 0);
    ModelFixtures.join(top, right);
    ModelFixtures.join(right, bottom);
    ModelFixtures.join(bottom, left);
    ModelFixtures.join(left, top);
    for (Wall wall : Arrays.asList(top, right, bottom, left)) {
      home.addWall(wall);
    }
    // The room outline sits 5 cm inside each wall axis, matching the 290 cm interior span against
    // the 300 cm axis span, so 3.9 x 2.9 m is its area before the change.
    Room room = new Room(new float [][] {{5, 5}, {395, 5}, {395, 295}, {5, 295}});
    room.setName("Sala");
    home.addRoom(room);
    home.addPieceOfFurniture(ModelFixtures.piece("cama", "Cama", 200, 250, 160, 60));

    List<WallFaceSpan> spans = WallFaceSpan.find(top, home.getWalls(), null);
    assertEquals(1, spans.size());
    WallFaceSpan span = spans.get(0);
    assertSame(bottom, span.opposite);
    assertEquals(290, span.getLength(WallFaceSpan.Reference.INTERIOR), 0.001);
    assertEquals(300, span.getLength(WallFaceSpan.Reference.AXIS), 0.001);

    WallFaceAdjustment.Proposal proposal = WallFaceAdjustment.compute(home, span,
        WallFaceSpan.Reference.INTERIOR, true, 250);
    assertTrue(String.valueOf(proposal.refusal), proposal.isValid());
    // An interior length of 250 plus 5 cm on each side gives an axis distance of 260. The bottom
    // wall's y goes from 300 to 260, and the side walls joined to it follow to 260, which makes
    // two dependent walls.
    assertArrayEquals(new float [] {400, 260, 0, 260}, proposal.walls.get(bottom), 0.001f);
    assertArrayEquals(new float [] {400, 0, 400, 260}, proposal.walls.get(right), 0.001f);
    assertArrayEquals(new float [] {0, 260, 0, 0}, proposal.walls.get(left), 0.001f);
    assertEquals(2, proposal.dependentWalls);
    assertEquals(1, proposal.conflicts.size());
    assertEquals(WallFaceAdjustment.Conflict.FURNITURE_REACHED, proposal.conflicts.get(0).kind);
    WallFaceAdjustment.Environment environment = proposal.environments.get(0);
    assertTrue(environment.adjusted);
    assertEquals(3.9 * 2.9, environment.areaBefore, 0.001);
    assertEquals(3.9 * 2.5, environment.areaAfter, 0.001);
    // Nothing of the home moved
    assertEquals(300, bottom.getYStart(), 0);
  }
}

package com.ralranor.sweethome3d.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RoomBoundaryAnalysisTest {
  /**
   * Measuring the room at a point closes its doorway with the door threshold, and a saved
   * measurement follows the left wall when it moves 50 cm out.
   */
  @Test
  public void testRoomMeasurementFollowsMovedWall() {
    Home home = ModelFixtures.roomWithDoorway();
    RoomBoundaryAnalysis.Snapshot snapshot = RoomBoundaryAnalysis.capture(home, null);
    RoomBoundaryAnalysis.Options options = RoomBoundaryAnalysis.Options.defaults();
    RoomBoundaryAnalysis.Result result = RoomBoundaryAnalysis.analyze(snapshot, 200, 150, options);

    assertEquals("candidate_with_supported_passages", result.status);
    assertEquals(390 * 290, result.areaCm2, 0.01);
    assertEquals(2 * (390 + 290), result.perimeterCm, 0.01);
    assertEquals(1, result.getPassages().size());
    RoomBoundaryAnalysis.Passage passage = result.getPassages().get(0);
    assertEquals("door-jambs:door", passage.id);
    assertTrue(passage.isUsed());
    assertEquals(Arrays.asList("bottom", "right"), passage.getWallIds());

    RoomMeasurementAnchors anchors = RoomMeasurementAnchors.compute(
        RoomMeasurementAnchors.capture(home, null), 200, 150, options, result);
    String store = RoomMeasurementDivisions.put(null, new RoomMeasurementDivisions.Record(
        "sala", 200, 150, options, result, anchors, null));
    List<RoomMeasurementDivisions.Record> records = RoomMeasurementDivisions.decode(store);
    assertEquals(1, records.size());
    RoomMeasurementDivisions.Record saved = records.get(0);
    assertEquals("current", saved.state(home));

    Wall left = home.getWalls().get(3);
    left.move(-50, 0);
    left.getWallAtEnd().setXStart(-50);
    left.getWallAtStart().setXEnd(-50);
    RoomMeasurementAnchors.Resolution resolution = RoomMeasurementAnchors.resolve(saved.anchors,
        saved.options, RoomMeasurementAnchors.capture(home, null), RoomBoundaryAnalysis.capture(home, null));
    assertTrue(resolution.reason, resolution.isCurrent());
    assertEquals(440 * 290, resolution.result.areaCm2, 0.01);
  }

  /**
   * With its door passage disabled the room is open, and the lines offered to close it lie
   * across the doorway on the two wall faces, not on the jambs.
   */
  @Test
  public void testDisabledDoorPassageDrawsLinesAcrossDoorway() {
    RoomBoundaryAnalysis.Snapshot snapshot = RoomBoundaryAnalysis.capture(ModelFixtures.roomWithDoorway(), null);
    RoomBoundaryAnalysis.Result result = RoomBoundaryAnalysis.analyze(snapshot, 200, 150,
        new RoomBoundaryAnalysis.Options(Collections.<RoomBoundaryAnalysis.Division>emptyList(),
            Collections.<String>emptySet(), Collections.singleton("door-jambs:door")));

    assertEquals("open_region", result.status);
    assertLinesAcross(result.getDivisionLines(), 305, 395, 295, 305);
  }

  /**
   * A CAD door swing in the gap between two facing free wall ends replaces their jamb passage
   * under its id; its threshold, ordered along the door, still gives lines across the doorway.
   */
  @Test
  public void testCadDoorReplacingJambPassageDrawsLinesAcrossDoorway() {
    Home home = new Home();
    home.addWall(ModelFixtures.wall("a", 0, 0, 100, 0));
    home.addWall(ModelFixtures.wall("b", 190, 0, 300, 0));
    home.addPolyline(cadDoorPolyline("arco", new float [][] {{100, -90}, {163.6f, -63.6f}, {190, 0}}));
    home.addPolyline(cadDoorPolyline("folha", new float [][] {{100, 0}, {100, -90}}));
    RoomBoundaryAnalysis.Result result = RoomBoundaryAnalysis.analyze(
        RoomBoundaryAnalysis.capture(home, null), 150, -50,
        new RoomBoundaryAnalysis.Options(Collections.<RoomBoundaryAnalysis.Division>emptyList(),
            Collections.<String>emptySet(), Collections.<String>emptySet()));

    assertEquals(1, result.getPassages().size());
    RoomBoundaryAnalysis.Passage passage = result.getPassages().get(0);
    assertEquals("cad_door_swing_and_wall_faces", passage.origin);
    assertTrue(passage.id, passage.id.startsWith("jamb:"));
    assertLinesAcross(result.getDivisionLines(), 100, 190, -5, 5);
  }

  private static Polyline cadDoorPolyline(String id, float [][] points) {
    Polyline polyline = new Polyline(id, points);
    polyline.setProperty("zavia.cad.layer", "A-DOOR");
    polyline.setProperty("zavia.cad.reference", "true");
    polyline.setProperty("zavia.cad.sourceFormat", "DXF");
    polyline.setProperty("zavia.cad.sourceId", "porta1/" + id);
    return polyline;
  }

  /**
   * Checks two lines from x0 to x1 (either way), one at y0 and one at y1.
   */
  private static void assertLinesAcross(List<float [][]> lines, float x0, float x1, float y0, float y1) {
    assertEquals(2, lines.size());
    for (int i = 0; i < 2; i++) {
      float [][] line = lines.get(i);
      float y = line [0][1];
      assertEquals(y, line [1][1], 0.01f);
      assertEquals(Math.abs(y - y0) < 0.01f ? y0 : y1, y, 0.01f);
      assertArrayEquals(new float [] {x0, x1},
          new float [] {Math.min(line [0][0], line [1][0]), Math.max(line [0][0], line [1][0])}, 0.01f);
    }
    assertTrue(Math.abs(lines.get(0)[0][1] - lines.get(1)[0][1]) > 1);
  }
}

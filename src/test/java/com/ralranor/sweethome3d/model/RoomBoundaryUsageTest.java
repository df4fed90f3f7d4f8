/*
 * Checks that usage analysis of a measured room suggests a bedroom from two pieces inside it, one
 * named as a bed and one carrying a semantic role record, without changing the home. The boundary
 * result from RoomBoundaryAnalysis for a point is passed, with the same point, to
 * RoomBoundaryUsage.analyze, and a second capture must give the same revision.
 */
package com.ralranor.sweethome3d.model;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RoomBoundaryUsageTest {
  /**
   * A room holding a bed and a wardrobe attributed the role "quarto" is suggested as a
   * bedroom; the home is left as it was.
   */
  @Test
  public void testFurnishedRoomSuggestsBedroom() {
    Home home = ModelFixtures.roomWithDoorway();
    home.addPieceOfFurniture(ModelFixtures.piece("cama", "Cama de casal", 200, 150, 160, 200));
    HomePieceOfFurniture wardrobe = ModelFixtures.piece("armario", "Armário", 340, 50, 80, 60);
    // This record gives the wardrobe the role Quarto; the test expects it to count as bedroom
    // evidence next to the bed, so there are two objects and two evidence entries.
    wardrobe.setProperty("zavia.mcp.semantic.v1", "{\"version\": 1, \"records\": [{\"subjectId\": \"armario\","
        + " \"key\": \"role\", \"value\": \"Quarto\", \"origin\": \"inferred\", \"source\": \"cliente\","
        + " \"basis\": \"m\\u00f3vel de dormir\"}]}");
    home.addPieceOfFurniture(wardrobe);
    RoomBoundaryAnalysis.Result boundary = RoomBoundaryAnalysis.analyze(
        RoomBoundaryAnalysis.capture(home, null), 100, 250);

    RoomBoundaryUsage.Snapshot snapshot = RoomBoundaryUsage.capture(home, null);
    Map<String, Object> usage = RoomBoundaryUsage.analyze(snapshot, boundary, 100, 250);
    assertEquals("suggested", usage.get("state"));
    assertEquals("bedroom", usage.get("effectiveUse"));
    assertEquals(Arrays.asList("bedroom"), usage.get("indications"));
    assertEquals(2, ((List<?>)usage.get("objects")).size());
    assertEquals(2, ((List<?>)usage.get("evidence")).size());
    assertEquals(Boolean.FALSE, usage.get("affectsArea"));
    assertEquals(snapshot.getRevision(), RoomBoundaryUsage.capture(home, null).getRevision());
  }
}

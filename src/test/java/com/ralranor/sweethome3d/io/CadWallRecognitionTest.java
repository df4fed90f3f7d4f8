package com.ralranor.sweethome3d.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CadWallRecognitionTest {
  /**
   * The wall ring gives five suggested 20 cm centrelines: the two sides of the door gap, left,
   * top and right. The door symbol stays out of the faces and the gap stays open.
   */
  @Test
  public void testSuggestsSampleWalls() throws Exception {
    CadImportDrawing drawing = CadImportReader.read(CadImportReaderTest.sample());
    CadWallRecognition.Result result = CadWallRecognition.recognize(drawing, 1, null);
    assertEquals(12, result.faces.size());
    List<String> walls = new ArrayList<String>();
    for (CadWallRecognition.Candidate candidate : result.candidates) {
      assertTrue(candidate.suggested);
      assertFalse(candidate.ambiguous);
      assertEquals("A-WALL", candidate.layer);
      assertEquals(20, candidate.thickness, 1e-9);
      walls.add(Math.round(candidate.start.x) + "," + Math.round(candidate.start.y) + "-"
          + Math.round(candidate.end.x) + "," + Math.round(candidate.end.y));
    }
    assertEquals(Arrays.asList("10,10-100,10", "10,10-10,410", "10,410-510,410",
        "510,10-510,410", "190,10-510,10"), walls);
  }
}

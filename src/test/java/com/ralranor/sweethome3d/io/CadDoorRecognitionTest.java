package com.ralranor.sweethome3d.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;

public class CadDoorRecognitionTest {
  /**
   * The DOOR90 block (a quarter arc of radius 90 and its leaf) hinged at (100, 20) in the gap
   * between the jambs x = 100 and x = 190 of the 20 cm wall gives one supported door.
   */
  @Test
  public void testRecognizesSampleDoor() throws Exception {
    CadImportDrawing drawing = CadImportReader.read(CadImportReaderTest.sample());
    CadDoorRecognition.Result result = CadDoorRecognition.recognize(drawing, null);
    assertTrue(result.complete);
    assertEquals(1, result.candidates.size());
    CadDoorRecognition.Candidate door = result.candidates.get(0);
    assertTrue(door.supported);
    assertEquals("2A/21", door.sourceId);
    assertEquals(1, door.pathIndex);
    assertEquals(new HashSet<Integer>(Arrays.asList(1, 2)), door.symbolPaths);
    assertEquals(90, door.openingWidth(), 1e-9);
    assertEquals(20, door.depth, 1e-9);
    assertEquals(100, door.leafHinge.x, 1e-9);
    assertEquals(20, door.leafHinge.y, 1e-9);
    assertEquals(190, door.closedTip.x, 1e-9);

    // Without the door layer there is no door
    assertEquals(0, CadDoorRecognition.recognize(drawing,
        new HashSet<String>(Arrays.asList("A-WALL"))).candidates.size());
  }
}

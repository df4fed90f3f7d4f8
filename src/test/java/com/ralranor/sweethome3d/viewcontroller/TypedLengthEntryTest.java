package com.ralranor.sweethome3d.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TypedLengthEntryTest {
  /**
   * A valid length typed after an invalid angle keeps the refusal on the angle's problem.
   */
  @Test
  public void testValidLengthKeepsProblemOfInvalidAngle() {
    TypedLengthEntry entry = new TypedLengthEntry();
    entry.begin(0, 0, 100, 0);
    assertFalse(entry.updateAngle(Double.NaN, 0));
    assertTrue(entry.updateLength(250f, 1000));
    assertFalse(entry.confirm());
    assertEquals(TypedLengthEntry.Problem.OUT_OF_RANGE, entry.getProblem());

    // An angle made valid again gives back the problem of the length still refused
    entry.begin(0, 0, 100, 0);
    assertFalse(entry.updateLength(5000f, 1000));
    assertFalse(entry.updateAngle(Double.NaN, 0));
    assertTrue(entry.updateAngle(45, 0));
    assertEquals(TypedLengthEntry.Problem.TOO_LARGE, entry.getProblem());
  }
}

/*
 * Checks that the length and area formats write and read a decimal comma and a dot between
 * thousands.
 */
package com.ralranor.sweethome3d.model;

import static org.junit.Assert.assertEquals;

import java.text.Format;
import java.text.ParseException;

import org.junit.Test;

public class LengthUnitTest {
  /**
   * Lengths are written and read with a decimal comma and a dot between thousands.
   */
  @Test
  public void testPortugueseNumbers() throws ParseException {
    Format centimeters = LengthUnit.CENTIMETER.getFormatWithUnit();
    assertEquals("12,5 cm", centimeters.format(12.5f));
    assertEquals("1.250 cm", centimeters.format(1250));
    assertEquals(12.5f, ((Number)centimeters.parseObject("12,5 cm")).floatValue(), 0);
    // Parsing accepts a value without the unit, and "1.250,5" reads as 1250.5.
    assertEquals(1250.5f, ((Number)centimeters.parseObject("1.250,5")).floatValue(), 0);
    // The metre format parses into centimetres, so 12,5 m reads as 1250.
    assertEquals(1250f, ((Number)LengthUnit.METER.getFormatWithUnit().parseObject("12,5 m")).floatValue(), 0);
    // 37500 cm² divided by 10000 gives 3,75 m².
    assertEquals("3,75 m²", LengthUnit.CENTIMETER.getAreaFormatWithUnit().format(37500));
  }
}

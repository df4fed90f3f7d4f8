package com.ralranor.sweethome3d.swing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;

import org.junit.Test;

public class SolarStudyTest {
  /**
   * Expected values: the example of NREL's Solar Position Algorithm report (Reda and Andreas,
   * NREL/TP-560-34302, 2003-10-17 12:30:30 at UTC-7, 39.742476° N, 105.1786° W) gives a zenith of
   * 50.11162° (with about 0.016° of refraction) and an azimuth of 194.34024°.
   */
  @Test
  public void testSunPositionAtKnownPlaceAndInstant() {
    long instant = ZonedDateTime.of(2003, 10, 17, 12, 30, 30, 0, ZoneOffset.ofHours(-7))
        .toInstant().toEpochMilli();
    double [] position = SolarStudy.getSunPosition(instant, 39.742476, -105.1786);
    assertEquals(90 - 50.11162 - 0.016, position [0], 0.05);
    assertEquals(194.34024, position [1], 0.05);
  }

  /**
   * Expected values: the U.S. Naval Observatory's Earth's seasons table for 2026, in UTC: March
   * equinox 20 March 14:46, June solstice 21 June 08:24, September equinox 23 September 00:05,
   * December solstice 21 December 20:50. The September equinox is still 22 September at UTC-3.
   */
  @Test
  public void testSeasonDates2026() {
    assertEquals(LocalDate.of(2026, 3, 20), SolarStudy.getSeasonDate(2026, 0, ZoneOffset.UTC));
    assertEquals(LocalDate.of(2026, 6, 21), SolarStudy.getSeasonDate(2026, 1, ZoneOffset.UTC));
    assertEquals(LocalDate.of(2026, 9, 23), SolarStudy.getSeasonDate(2026, 2, ZoneOffset.UTC));
    assertEquals(LocalDate.of(2026, 12, 21), SolarStudy.getSeasonDate(2026, 3, ZoneOffset.UTC));
    assertEquals(LocalDate.of(2026, 9, 22), SolarStudy.getSeasonDate(2026, 2, ZoneId.of("America/Sao_Paulo")));
  }

  @Test
  public void testSceneDirectionFollowsNorth() {
    // The south on the horizon is plan +y when north is plan -y, the zenith is up
    assertArrayEquals(new float [] {0, 0, 1}, SolarStudy.getSceneDirection(0, 180, 0), 1e-6f);
    assertArrayEquals(new float [] {0, 1, 0}, SolarStudy.getSceneDirection(90, 0, 0), 1e-6f);
    // With north turned 90° clockwise towards plan +x, the east is plan +y
    assertArrayEquals(new float [] {0, 0, 1}, SolarStudy.getSceneDirection(0, 90, (float)Math.PI / 2), 1e-6f);
  }
}

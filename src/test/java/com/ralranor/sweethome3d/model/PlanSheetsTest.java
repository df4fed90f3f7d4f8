/*
 * Checks that plan sheets encoded into text and kept in a home property read back field by field,
 * and that decoding refuses a damaged store with a fixed message. The first test encodes two
 * sheets made by newSheet, stores them under PlanSheets.PROPERTY, then reads them with
 * PlanSheets.read and resolves their levels. The second feeds altered strings straight to decode.
 */
package com.ralranor.sweethome3d.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class PlanSheetsTest {
  /**
   * Sheets kept in the home property come back as they were, with their level.
   */
  @Test
  public void testSheetsStoredInHomeComeBack() {
    Home home = new Home();
    // The level is added to the home so that PlanSheets.level can resolve the first sheet's level
    // id against it; the second sheet has a null level id and resolves to null.
    Level level = new Level("Térreo", 0, 12, 250);
    home.addLevel(level);
    PlanSheets.Sheet first = PlanSheets.newSheet(PlanSheets.Paper.A3, true, level.getId(), 50, 200, 150);
    first.title = "Planta baixa";
    first.areaSource = PlanSheets.AreaSource.APARTMENTS;
    PlanSheets.Sheet second = PlanSheets.newSheet(PlanSheets.Paper.A4, false, null, 100, 0, 0);
    home.setProperty(PlanSheets.PROPERTY, PlanSheets.encode(Arrays.asList(first, second)));

    List<PlanSheets.Sheet> sheets = PlanSheets.read(home);
    assertEquals(2, sheets.size());
    PlanSheets.Sheet read = sheets.get(0);
    assertEquals(first.id, read.id);
    assertEquals("Planta baixa", read.title);
    assertEquals(PlanSheets.AreaSource.APARTMENTS, read.areaSource);
    assertEquals(first.plan, read.plan);
    assertEquals(first.openings, read.openings);
    assertEquals(150, read.frameY, 0);
    assertSame(level, PlanSheets.level(home, read));
    assertNull(PlanSheets.level(home, sheets.get(1)));
    assertEquals(PlanSheets.Paper.A4, sheets.get(1).paper);
  }

  @Test
  public void testMalformedStoreRefused() {
    String store = PlanSheets.encode(Arrays.asList(PlanSheets.newSheet(PlanSheets.Paper.A4, true, null, 50, 0, 0)));
    // The store is cut by 8 characters, padded with 4 more, or has its first two characters
    // replaced by v2; the last case expects UNKNOWN_VERSION, so the leading characters carry the
    // version.
    assertRefused(store.substring(0, store.length() - 8), PlanSheets.MALFORMED);
    assertRefused(store + "AAAA", PlanSheets.MALFORMED);
    assertRefused("v2" + store.substring(2), PlanSheets.UNKNOWN_VERSION);
  }

  private static void assertRefused(String store, String message) {
    try {
      // Decode must throw: reaching fail means the store was accepted, and only an
      // IllegalArgumentException with exactly the given message passes.
      PlanSheets.decode(store);
      fail();
    } catch (IllegalArgumentException ex) {
      assertEquals(message, ex.getMessage());
    }
  }
}

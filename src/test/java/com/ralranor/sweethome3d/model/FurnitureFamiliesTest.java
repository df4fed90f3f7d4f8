/*
 * Checks the families built over the default catalog against the ZaviaCatalogVariants bundle.
 * There must be one family per listed code, in the listed order. Each family must hold every
 * numbered variant and have the bundle's default. For the door family, the test also checks the
 * model names, the finishes and the lookup by a member's catalog id.
 */
package com.ralranor.sweethome3d.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import org.junit.Test;

import com.ralranor.sweethome3d.io.DefaultFurnitureCatalog;

public class FurnitureFamiliesTest {
  @Test
  public void testGroupsCatalogVariantsIntoFamilies() {
    FurnitureFamilies families = new FurnitureFamilies(null, new DefaultFurnitureCatalog());
    ResourceBundle bundle = ResourceBundle.getBundle("com.ralranor.sweethome3d.io.ZaviaCatalogVariants");
    List<String> codes = new ArrayList<String>();
    for (FurnitureFamilies.Family family : families.getFamilies()) {
      codes.add(family.getCode());
      // Every variant listed in the bundle is in the catalog
      int listed = 0;
      // Counts the keys code.1.id, code.2.id and so on up to the first gap, so the numbering must
      // run on from 1 with no gap.
      while (bundle.containsKey(family.getCode() + "." + (listed + 1) + ".id")) {
        listed++;
      }
      // Equal counts show that no listed variant was dropped for missing from the catalog.
      assertEquals(family.getCode(), listed, family.getVariants().size());
      assertEquals(bundle.getString(family.getCode() + ".default"),
          family.getDefaultVariant().getCatalogId());
    }
    // The "families" key lists the codes separated by commas and optional spaces, and getFamilies
    // must return them in that order.
    assertEquals(Arrays.asList(bundle.getString("families").split(",\\s*")), codes);

    FurnitureFamilies.Family doors = families.getFamily("zavia.variantes.v1.porta-duas-folhas");
    assertEquals("Porta", doors.getName());
    assertEquals("Abertura", doors.getModelLabel());
    assertEquals(Arrays.asList("De abrir", "De correr"), doors.getModelNames());
    List<FurnitureFamilies.Variant> hinged = doors.getFinishes("De abrir");
    assertEquals(2, hinged.size());
    assertEquals("zavia.catalogo.v1.ZAV-036", hinged.get(0).getCatalogId());
    assertEquals("Duas folhas", hinged.get(1).getFinishName());
    // getFamily also takes a variant's catalog id and returns the family holding it.
    assertEquals(doors, families.getFamily("zavia.catalogo.v1.ZAV-037"));
    // A catalog id that belongs to no family gives null.
    assertNull(families.getFamily("zavia.basic.v1.box"));
  }
}

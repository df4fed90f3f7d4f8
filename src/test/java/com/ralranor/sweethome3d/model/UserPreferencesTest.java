package com.ralranor.sweethome3d.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class UserPreferencesTest {
  /**
   * Texts come from the properties file beside the class, formatted the Brazilian way; a missing
   * key or file is refused.
   */
  @Test
  public void testLocalizedStrings() {
    UserPreferences preferences = new UserPreferences();
    assertEquals("Parede de 12,5 cm", preferences.getLocalizedString(UserPreferencesTest.class, "wallLength", 12.5));
    assertMissing(preferences, UserPreferencesTest.class, "wallHeight");
    assertMissing(preferences, Wall.class, "wallLength");
  }

  private static void assertMissing(UserPreferences preferences, Class<?> resourceClass, String key) {
    try {
      preferences.getLocalizedString(resourceClass, key);
      fail();
    } catch (IllegalArgumentException ex) {
      // Expected
    }
  }
}

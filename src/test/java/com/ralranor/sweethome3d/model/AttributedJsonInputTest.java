/*
 * Checks that AttributedJsonInput.parse reads strict JSON into maps, lists, doubles, strings,
 * booleans and null, and that it refuses malformed or empty text with IllegalArgumentException.
 */
package com.ralranor.sweethome3d.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class AttributedJsonInputTest {
  @Test
  public void testWellFormedDocumentRead() {
    Map<String, Object> expected = new LinkedHashMap<String, Object>();
    // Numbers come back as Double, so 1 is expected as 1.0 and -2.5e3 as -2500.0.
    expected.put("version", 1.0);
    expected.put("records", Arrays.asList("Cozinha\n\u00e9", -2.5E3, true, false, null));
    expected.put("empty", new LinkedHashMap<String, Object>());
    assertEquals(expected, AttributedJsonInput.parse(
        " {\"version\": 1, \"records\": [\"Cozinha\\n\\u00e9\", -2.5e3, true, false, null],\r\n\t\"empty\": {}} "));
  }

  @Test
  public void testMalformedDocumentsRefused() {
    StringBuilder deep = new StringBuilder();
    // A run of 100 opening brackets, none of them closed.
    for (int i = 0; i < 100; i++) {
      deep.append('[');
    }
    // The inputs have trailing commas, a leading zero, a bare dot, a lone minus, single quotes,
    // trailing content, a cut-off literal, a raw tab, an unknown escape, an unterminated string,
    // deep nesting and nothing at all.
    for (String json : new String [] {"{\"a\": 1,}", "[1,]", "01", "1.", "-", "{'a': 1}", "[1] 2", "nul",
                                       "\"tab\there\"", "\"\\x\"", "\"open", deep.toString(), ""}) {
      try {
        AttributedJsonInput.parse(json);
        // This is reached only if parse accepted the text, and the failure message names that
        // input.
        fail(json);
      } catch (IllegalArgumentException ex) {
        // Expected
      }
    }
  }
}

/*
 * Records an MCP state for one home with McpIntegrationState.update, then checks that a
 * McpStatusLabel for that home shows it and a label for a second, untouched home does not, so the
 * state is kept per home.
 */
package com.ralranor.sweethome3d.swing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.McpIntegrationState;
import com.ralranor.sweethome3d.model.UserPreferences;

/**
 * The status bar shows the MCP state of its home given by McpIntegrationState.update.
 */
public class McpStatusLabelTest {
  @Test
  public void testStatusShowsUpdatedState() {
    Home home = new Home();
    Home other = new Home();
    McpIntegrationState.update(home, "listening", "sessao-4f3a9b21", "criar_parede", "concluida",
        "intent_only", System.currentTimeMillis() - 5000);
    String text = new McpStatusLabel(home, new UserPreferences()).getText();
    // The label shortens the session id to its first eight characters ("sessao-4" but not
    // "sessao-4f") and shows the last tool and its status as "name: status".
    assertTrue(text, text.contains("sessao-4") && !text.contains("sessao-4f")
        && text.contains("criar_parede: concluida"));
    String otherText = new McpStatusLabel(other, new UserPreferences()).getText();
    assertFalse(otherText, otherText.contains("criar_parede"));
  }
}

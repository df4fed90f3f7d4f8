/*
 * Checks label creation mode: a press in the plan asks the component for a text and adds a label
 * there with the preferences' default style, while a canceled text adds nothing. The plan
 * controller is built on its own undo support, and a PlanComponent subclass answers the text
 * dialog from a field.
 */
package com.ralranor.sweethome3d.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEditSupport;

import org.junit.Test;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.Label;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.swing.PlanComponent;

public class LabelCreationStateTest {
  /**
   * Read by the dialog override at each press, so setting it before a press decides the text typed
   * for that press.
   */
  private String answer;

  /**
   * A click adds a label of the typed text at the clicked point, undone at once; a canceled
   * text adds nothing.
   */
  @Test
  public void testLabelAddedAtClick() {
    Home home = new Home();
    UserPreferences preferences = new UserPreferences();
    UndoManager undoManager = new UndoManager();
    UndoableEditSupport undoSupport = new UndoableEditSupport();
    undoSupport.addUndoableEditListener(undoManager);
    PlanController controller = new PlanController(home, preferences, undoSupport);
    // The component is built only for its effect on the controller; the test keeps no reference to
    // it.
    new PlanComponent(home, preferences, controller) {
        private static final long serialVersionUID = 1L;

        @Override
        public String showLabelTextDialog() {
          return answer;
        }
      };
    controller.setMode(PlanController.Mode.LABEL_CREATION);
    this.answer = "Sala";
    controller.pressMouse(10, 20, 1, false, false);
    this.answer = null;
    // This press gets a null answer and adds no label, hence one label in all.
    controller.pressMouse(50, 50, 1, false, false);

    assertEquals(1, home.getLabels().size());
    Label label = home.getLabels().get(0);
    assertEquals("Sala", label.getText());
    assertEquals(10, label.getX(), 0);
    assertEquals(20, label.getY(), 0);
    assertEquals(preferences.getDefaultTextStyle(Label.class), label.getStyle());
    // One undo removes the added label.
    undoManager.undo();
    assertTrue(home.getLabels().isEmpty());
  }
}

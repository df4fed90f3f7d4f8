/*
 * Drives PlanController in polyline creation mode with simulated presses, and with the length and
 * angle fields shown on the PlanComponent, on an empty home. setUp connects an UndoManager to the
 * controller's edits and enters the mode. press sends move, press and release with a click count
 * and Shift state. type fills a named field of the plan component and commits it.
 */
package com.ralranor.sweethome3d.viewcontroller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;

import javax.swing.JFormattedTextField;
import javax.swing.undo.UndoManager;
import javax.swing.undo.UndoableEditSupport;

import org.junit.Before;
import org.junit.Test;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.swing.PlanComponent;

public class PolylineCreationStateTest {
  private Home           home;
  private PlanController controller;
  private UndoManager    undoManager;
  private PlanComponent  planComponent;

  @Before
  public void setUp() {
    this.home = new Home();
    UserPreferences preferences = new UserPreferences();
    this.undoManager = new UndoManager();
    UndoableEditSupport undoSupport = new UndoableEditSupport();
    undoSupport.addUndoableEditListener(this.undoManager);
    this.controller = new PlanController(this.home, preferences, undoSupport);
    this.planComponent = new PlanComponent(this.home, preferences, this.controller);
    this.controller.setMode(PlanController.Mode.POLYLINE_CREATION);
  }

  private void press(float x, float y, int clickCount, boolean shiftDown) {
    this.controller.moveMouse(x, y);
    this.controller.pressMouse(x, y, clickCount, shiftDown, false);
    this.controller.releaseMouse(x, y);
  }

  /**
   * Clicks draw a polyline ended by a double click, Shift holding the second point on the
   * plan axis, and the polyline is undone at once.
   */
  @Test
  public void testPolylineDrawnByClicks() {
    press(0, 0, 1, false);
    // With Shift held, the point pressed at (100,3) is kept on the plan's horizontal axis from the
    // previous point, so it becomes (100,0).
    press(100, 3, 1, true);
    press(100, 100, 1, false);
    // The double click at the point just added ends the polyline without adding a fourth point.
    press(100, 100, 2, false);

    assertEquals(1, this.home.getPolylines().size());
    Polyline polyline = this.home.getPolylines().get(0);
    assertArrayEquals(new float [][] {{0, 0}, {100, 0}, {100, 100}}, polyline.getPoints());
    assertEquals(PlanController.Mode.POLYLINE_CREATION, this.controller.getMode());
    // A single undo removes the whole polyline, so it is recorded as one edit.
    this.undoManager.undo();
    assertTrue(this.home.getPolylines().isEmpty());
  }

  /**
   * A length and an angle typed in the fields of the plan add a point, and Escape keeps the
   * polyline drawn so far.
   */
  @Test
  public void testTypedSegmentKeptByEscape() throws Exception {
    press(0, 0, 1, false);
    this.controller.moveMouse(50, 10);
    // Activating edition shows the length and angle fields that type fills in.
    this.controller.setEditionActivated(true);
    type("toolTip.LENGTH", "200");
    type("toolTip.ANGLE", "90");
    // Activating edition again takes the typed values: length 200 at angle 90 from (0,0) gives the
    // point (0,-200), with the pointer position at (50,10) ignored.
    this.controller.setEditionActivated(true);
    // The first escape ends the polyline and keeps its two points; the second, below, leaves the
    // mode.
    this.controller.escape();

    assertEquals(1, this.home.getPolylines().size());
    float [][] points = this.home.getPolylines().get(0).getPoints();
    assertEquals(2, points.length);
    assertEquals(0, points [1][0], 0.001f);
    assertEquals(-200, points [1][1], 0.001f);
    this.controller.escape();
    assertEquals(PlanController.Mode.SELECTION, this.controller.getMode());
  }

  /**
   * Fields are found among the plan component's children by their component name. commitEdit turns
   * the text into the field's value, and a missing name fails the test with that name.
   */
  private void type(String fieldName, String text) throws Exception {
    for (Component component : this.planComponent.getComponents()) {
      if (fieldName.equals(component.getName())) {
        ((JFormattedTextField)component).setText(text);
        ((JFormattedTextField)component).commitEdit();
        return;
      }
    }
    throw new AssertionError(fieldName);
  }
}

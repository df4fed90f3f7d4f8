/*
 * Builds the home of DxfPlanExporterTest into a PlanSheetRenderer on the event dispatch thread and
 * gives it one A3 landscape sheet at 1:50, centred on the plan. The first test checks that sheet,
 * then a 1:10 copy whose plan must be cut, and writes both through PlanSheetPDFPrinter as one PDF
 * page each. The second test paints the sheet into an image while UIManager holds dark text field
 * colors and checks that the plan keeps its paper colors.
 */
package com.ralranor.sweethome3d.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.undo.UndoableEditSupport;

import org.junit.Test;

import com.lowagie.text.pdf.PdfReader;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.PlanSheets;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.viewcontroller.PlanController;

/**
 * Checks and prints sheets of the home of {@link DxfPlanExporterTest}, painted by the plan component.
 */
public class PlanSheetPDFPrinterTest {
  /**
   * Lets each test run its code inside withSheet's event dispatch thread call and throw checked
   * exceptions, which withSheet passes back to the test thread.
   */
  private interface SheetTask {
    void run(PlanSheetRenderer renderer, PlanSheets.Sheet sheet) throws Exception;
  }

  /**
   * Runs the task on the event dispatch thread with a renderer of the home and an A3 sheet at 1:50
   * centred on its plan.
   */
  private static void withSheet(final SheetTask task) throws Exception {
    final Home home = DxfPlanExporterTest.home();
    // The one-element array carries a caught exception out of the anonymous Runnable so the test
    // thread can rethrow it; assertion errors are not caught here and reach the caller through
    // invokeAndWait as an InvocationTargetException.
    final Exception [] failure = new Exception [1];
    SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          try {
            UserPreferences preferences = new UserPreferences();
            PlanController planController = new PlanController(home, preferences, new UndoableEditSupport());
            PlanComponent plan = new PlanComponent(home, preferences, planController);
            // The centre of these bounds becomes the centre of the new sheet's plan view.
            Rectangle2D bounds = plan.getSheetPlanBounds(null);
            task.run(new PlanSheetRenderer(home, preferences, planController, plan),
                PlanSheets.newSheet(PlanSheets.Paper.A3, true, null, 50, bounds.getCenterX(), bounds.getCenterY()));
          } catch (Exception ex) {
            failure [0] = ex;
          }
        }
      });
    if (failure [0] != null) {
      throw failure [0];
    }
  }

  @Test
  public void testCheckedSheetsPrintedOnePageEach() throws Exception {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();
    withSheet(new SheetTask() {
        public void run(PlanSheetRenderer renderer, PlanSheets.Sheet sheet) throws Exception {
          // The sheet at 1:50 must pass every check with no problem at all.
          assertTrue(renderer.check(sheet).isEmpty());
          // At 1:10 the 5 m plan doesn't fit in its region: blocking until the cut is accepted
          PlanSheets.Sheet detail = sheet.clone();
          // Only the clone's scale changes, so the first sheet stays at 1:50 and the two sheets
          // printed below differ in scale.
          detail.scaleDenominator = 10;
          List<PlanSheetRenderer.Problem> problems = renderer.check(detail);
          assertEquals(1, problems.size());
          assertEquals("plan_cut", problems.get(0).code);
          // Accepting the cut turns plan_cut into a non-blocking problem, which lets the detail
          // sheet be printed.
          detail.cutAccepted = true;
          assertTrue(!problems.get(0).isBlocking(detail));
          PlanSheetPDFPrinter.write(out, Arrays.asList(sheet, detail), renderer, "casa.zav");
        }
      });
    PdfReader reader = new PdfReader(out.toByteArray());
    // Two sheets are passed to write, so the PDF must hold exactly two pages.
    assertEquals(2, reader.getNumberOfPages());
    // A3 landscape, 420 mm wide
    assertEquals(420 * 72 / 25.4, reader.getPageSize(2).getWidth(), 0.1);
  }

  @Test
  public void testPlanPaintedInPaperColorsUnderDarkAppearance() throws Exception {
    // The previous values are put back in the finally block so the dark colors don't stay in
    // UIManager for later tests.
    Object background = UIManager.get("TextField.background");
    Object foreground = UIManager.get("TextField.foreground");
    UIManager.put("TextField.background", Color.BLACK);
    UIManager.put("TextField.foreground", Color.WHITE);
    try {
      withSheet(new SheetTask() {
          public void run(PlanSheetRenderer renderer, PlanSheets.Sheet sheet) throws Exception {
            // Clearing the areas, openings and stamp leaves only the plan to be drawn at the
            // sampled point.
            sheet.areas = sheet.openings = sheet.stamp = null;
            // 1191 × 842 pixels is A3 landscape at one pixel per point (420 and 297 mm times 72 /
            // 25.4 ≈ 1190.6 and 841.9), so sheet millimetres convert to pixels with the same
            // factor below.
            BufferedImage image = new BufferedImage(1191, 842, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = image.createGraphics();
            renderer.paint(g, sheet, null);
            g.dispose();
            // The floor of the room, left of the centre of the plan region, keeps its light color
            Rectangle2D plan = new Rectangle2D.Double(sheet.plan.x, sheet.plan.y, sheet.plan.width, sheet.plan.height);
            // Samples 20 mm left of the plan region's centre; for example, a centre at x = 210 mm
            // gives 190 × 72 / 25.4 ≈ 538.6, which rounds to pixel 539.
            int x = (int)Math.round((plan.getCenterX() - 20) * 72 / 25.4);
            int y = (int)Math.round(plan.getCenterY() * 72 / 25.4);
            // The alpha byte is masked off before the RGB value is compared with the light floor
            // color.
            assertEquals(0xE8E4DA, image.getRGB(x, y) & 0xFFFFFF);
          }
        });
    } finally {
      // Puts back the saved values even when the task fails.
      UIManager.put("TextField.background", background);
      UIManager.put("TextField.foreground", foreground);
    }
  }
}

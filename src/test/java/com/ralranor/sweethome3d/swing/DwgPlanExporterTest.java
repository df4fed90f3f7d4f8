/*
 * Exports the home of DxfPlanExporterTest to DWG bytes in memory and reads them back through the
 * DWG import reader. The check covers the version and reuses the DXF test's entity checks.
 */
package com.ralranor.sweethome3d.swing;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.ralranor.sweethome3d.io.CadImportDrawing;
import com.ralranor.sweethome3d.io.DwgImportReader;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.UserPreferences;

/**
 * Exports the home of {@link DxfPlanExporterTest} to DWG and reads it back through the DWG
 * import reader.
 */
public class DwgPlanExporterTest {
  @Test
  public void testExportedPlanReadsBack() throws Exception {
    final Home home = DxfPlanExporterTest.home();
    // A one-element array carries the captured geometry out of the Runnable. Capture runs on the
    // event thread, and its checked exceptions are wrapped so they can leave run().
    final CadPlanGeometry [] geometry = new CadPlanGeometry [1];
    SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          try {
            geometry [0] = DwgPlanExporter.capture(home, new UserPreferences());
          } catch (Exception ex) {
            throw new RuntimeException(ex);
          }
        }
      });
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    DwgPlanExporter.prepare(geometry [0]).write(out);
    CadImportDrawing drawing = DwgImportReader.read(out.toByteArray());
    assertEquals(DwgPlanExporter.VERSION, drawing.version);
    DxfPlanExporterTest.assertPlan(drawing);
  }
}

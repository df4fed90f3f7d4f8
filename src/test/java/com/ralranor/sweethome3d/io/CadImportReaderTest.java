/*
 * Reads the sample.dxf test resource through CadImportReader and checks the CadImportDrawing it
 * returns. The checks cover the header version and units, the order of the paths, the layer of
 * block content, the arc that a bulge gives, the spline's tolerance, texts with special codes, the
 * dimension format, both hatches and the layer styles. The second test writes a copy of the sample
 * without its $DWGCODEPAGE header variable. It then checks that the reader reports the fallback in
 * its diagnostics and still reads every layer style.
 */
package com.ralranor.sweethome3d.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Reads sample.dxf: a C-shaped wall ring on A-WALL with a 90 cm gap, a DOOR90 block inserted in
 * the gap, a pattern and a solid hatch, a dimension, a TEXT (with %%c and %%d codes), a two-line
 * MTEXT and a spline, in centimetres.
 */
public class CadImportReaderTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Shared with the other CAD tests in this package. Paths.get(URI) requires the resource to be a
   * plain file, not an entry inside a jar.
   */
  static Path sample() throws Exception {
    return Paths.get(CadImportReaderTest.class.getResource("sample.dxf").toURI());
  }

  @Test
  public void testReadsSampleDrawing() throws Exception {
    CadImportDrawing drawing = CadImportReader.read(sample());
    assertEquals("AC1015", drawing.version);
    // One unit is one centimetre, so the coordinates and sizes below are in centimetres as stored.
    assertEquals(1, drawing.centimetersPerUnit(), 0);

    // The order counts: the wall ring comes first, then the two DOOR90 block paths (2A/21 and
    // 2A/22), then the spline.
    assertEquals(4, drawing.paths.size());
    CadImportDrawing.Path walls = drawing.paths.get(0);
    assertEquals("A-WALL", walls.layer);
    assertEquals("10", walls.sourceId);
    assertTrue(walls.closed);
    assertEquals(12, walls.points.size());
    CadImportDrawing.Path swing = drawing.paths.get(1);
    assertEquals("2A/21", swing.sourceId);
    assertEquals("DOOR90", swing.blockPath);
    // The block's layer 0 takes the layer of the insert
    assertEquals("A-DOOR", swing.layer);
    // A DXF bulge is the tangent of a quarter of the arc's included angle: 90° / 4 = 22.5° = π/8,
    // matching the quarter-circle door swing of radius 90 centred at (100, 20).
    assertEquals(Math.tan(Math.PI / 8), swing.bulges.get(0), 1e-12);
    assertEquals(90, swing.arc(0).radius, 1e-9);
    assertEquals(100, swing.arc(0).center.x, 1e-9);
    assertEquals(20, swing.arc(0).center.y, 1e-9);
    assertEquals("2A/22", drawing.paths.get(2).sourceId);
    CadImportDrawing.Path spline = drawing.paths.get(3);
    assertNotNull(spline.spline);
    assertEquals(1e-5, spline.approximationError, 0);

    assertEquals(3, drawing.texts.size());
    // %%c is decoded to Ø and %%d to °.
    assertEquals("SALA \u00d850 90\u00b0", drawing.texts.get(0).value);
    assertEquals(60, drawing.texts.get(0).position.x, 0);
    assertEquals(12, drawing.texts.get(0).height, 0);
    assertEquals("Area", drawing.texts.get(1).value);
    // The MTEXT value keeps its comma decimal separator and the ² sign.
    assertEquals("24,0 m\u00b2", drawing.texts.get(2).value);

    assertEquals(1, drawing.dimensions.size());
    CadImportDrawing.Dimension dimension = drawing.dimensions.get(0);
    assertEquals(520, dimension.measurement, 0);
    assertEquals(10, dimension.textHeight, 0);
    // The dimension's own format turns the measurement 520 into "520 cm".
    assertEquals("520 cm", dimension.format.format(dimension.measurement));

    assertEquals(2, drawing.hatches.size());
    CadHatch pattern = drawing.hatches.get(0);
    assertEquals("USER", pattern.name);
    assertFalse(pattern.solid);
    assertEquals(Math.PI / 4, pattern.angle, 1e-12);
    // The pattern hatch and the solid hatch store different colour values, -1 and 0xFF0000.
    assertEquals(-1, pattern.color);
    CadHatch solid = drawing.hatches.get(1);
    assertTrue(solid.solid);
    assertEquals(0xFF0000, solid.color);

    assertEquals(8, drawing.layerStyles.size());
    assertEquals(0xC2804020, drawing.layerStyles.get("S-COLS").color);
    // A-DETL is locked (flag bit 3) and A-WALL has a 0.50 mm lineweight
    assertEquals(8, drawing.layerStyles.get("A-DETL").flags & 8);
    assertEquals(50, drawing.layerStyles.get("A-WALL").lineweight());
  }

  @Test
  public void testLegacyDxfWithoutCodepageKeepsLayerStyles() throws Exception {
    // ISO-8859-1 maps each byte to one char and back, so only the removed header pair (code 9
    // $DWGCODEPAGE and code 3 ANSI_1252, with CRLF endings) changes in the copy.
    String text = new String(Files.readAllBytes(sample()), StandardCharsets.ISO_8859_1)
        .replace("9\r\n$DWGCODEPAGE\r\n3\r\nANSI_1252\r\n", "");
    // Fails fast if the replace matched nothing, for example because the sample uses other line
    // endings.
    assertFalse(text.contains("$DWGCODEPAGE"));
    Path legacy = folder.newFile("legado.dxf").toPath();
    Files.write(legacy, text.getBytes(StandardCharsets.ISO_8859_1));

    CadImportDrawing drawing = CadImportReader.read(legacy);
    // The diagnostic is compared as an exact string.
    assertTrue(drawing.diagnostics.contains(
        "Legacy DXF codepage absent: decoded as UTF-8; review text before confirming"));
    assertEquals(8, drawing.layerStyles.size());
    assertEquals(0xC2804020, drawing.layerStyles.get("S-COLS").color);
  }
}

/*
 * Writes a drawing with DwgDrawing that holds every kind of entity the exporter writes: a block
 * with a closed outline, a wall polyline with a bulge, a text, a spline, an insert of the block, a
 * solid hatch and two dimensions. It then reads the bytes back with DwgImportReader. The checks
 * cover the version and units the reader reports, the order the paths come back in (wall, spline,
 * then the placed block), and the layers, values and formats of the texts, hatches and dimensions.
 */
package com.ralranor.sweethome3d.swing.dwg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

import com.ralranor.sweethome3d.io.CadDimensionFormat;
import com.ralranor.sweethome3d.io.CadHatch;
import com.ralranor.sweethome3d.io.CadImportDrawing;
import com.ralranor.sweethome3d.io.CadSpline;
import com.ralranor.sweethome3d.io.DwgImportReader;

/**
 * A drawing written with the seed comes back through the DWG import reader as AC1027 in metres
 * with every kind of entity the exporter writes.
 */
public class DwgDrawingRoundTripTest {
    @Test
    public void testExportedDwgReadsBack() throws Exception {
        DwgDrawing drawing = new DwgDrawing();
        // Entities between beginBlock and endBlock belong to the block definition; only the INSERT
        // below puts its outline into the read paths, which is why there are three paths and not
        // four.
        drawing.beginBlock("ZAV_1");
        drawing.polyline("0", "ByLayer", Arrays.asList(new double[] {0, 0}, new double[] {1, 0},
                new double[] {1, 0.5}), true);
        drawing.endBlock();
        // The third value of the first point is the bulge of the segment that leaves it, read back
        // as wall.bulges.get(0) = 0.5.
        drawing.polyline("WALLS", "Continuous", Arrays.asList(new double[] {0, 0, 0.5},
                new double[] {4, 0}, new double[] {4, 3}), false);
        drawing.text("TEXT", "Sala 1", 1, 2, 0.3, 0.2, 0);
        // A degree 3 spline with eight knots (four zeros, four ones) and four unit-weight control
        // points ends on its last control point (3, 0), which the last read point must match.
        drawing.spline("LINES", "DASHED", new CadSpline(3, false, new double[] {0, 0, 0, 0, 1, 1, 1, 1},
                new double[][] {{0, 0}, {1, 2}, {2, 2}, {3, 0}}, new double[] {1, 1, 1, 1}));
        // Inserted at (10, 5), scaled by 2 and turned 90°: the block point (1, 0.5) scales to (2,
        // 1), turns to (-1, 2) and moves to (9, 7), as the third block point asserts.
        drawing.insert("FURNITURE", "ZAV_1", 10, 5, 2, 2, Math.PI / 2);
        // A solid hatch whose single boundary is a 5 by 5 square given as four edges, each written
        // as start x, y and end x, y.
        drawing.hatch(new CadHatch("ROOMS", "SOLID", true, 0, 1, 0, 1, false, -1,
                Collections.singletonList(new double[][] {{0, 0, 5, 0}, {5, 0, 5, 5}, {5, 5, 0, 5}, {0, 5, 0, 0}}),
                Collections.<double[]>emptyList()));
        // This overload measures (0, 0) to (4, 0), so the aligned dimension reads back as 4 with
        // text height 0.15.
        drawing.dimension("DIMENSIONS", 0, 0, 4, 0, 0.5, 0.15, 0.1);
        // From (0, 0) to (3, 4) the aligned length would be 5, but this linear dimension measures
        // 3, and its format carries precision 2 and the ',' separator.
        drawing.dimension("DIMENSIONS", 0, 0, 3, 4, 0.5, 0.15, 0.1, true, 0, 3, -0.5, 1.5, -0.5, "<>",
                new CadDimensionFormat(2, ',', 8, 1, "<> m"));

        CadImportDrawing read = DwgImportReader.read(drawing.write());
        assertEquals("AC1027", read.version);
        // Unit code 6 is metres in the DXF/DWG INSUNITS codes.
        assertEquals(6, read.units);
        assertEquals(3, read.paths.size());
        CadImportDrawing.Path wall = read.paths.get(0);
        assertEquals("WALLS", wall.layer);
        assertEquals(0.5, wall.bulges.get(0), 0);
        assertEquals(3, wall.points.get(2).y, 0);
        CadImportDrawing.Path spline = read.paths.get(1);
        assertNotNull(spline.spline);
        // The tolerance allows for spline points that the reader computes instead of copying.
        assertEquals(3, spline.points.get(spline.points.size() - 1).x, 1e-9);
        // The block outline (1, 0.5) turns and doubles around the insertion point
        CadImportDrawing.Path block = read.paths.get(2);
        assertEquals("FURNITURE", block.layer);
        assertTrue(block.closed);
        assertEquals(9, block.points.get(2).x, 1e-9);
        assertEquals(7, block.points.get(2).y, 1e-9);
        assertEquals("Sala 1", read.texts.get(0).value);
        assertEquals(0.3, read.texts.get(0).rotation, 0);
        assertEquals("ROOMS", read.hatches.get(0).layer);
        assertTrue(read.hatches.get(0).solid);
        assertEquals(2, read.dimensions.size());
        // The simple overload writes an aligned dimension, the rotated one a linear dimension
        CadImportDrawing.Dimension aligned = read.dimensions.get(0);
        assertTrue(aligned.aligned);
        assertEquals(4, aligned.measurement, 1e-9);
        assertEquals(0.15, aligned.textHeight, 0);
        CadImportDrawing.Dimension linear = read.dimensions.get(1);
        assertFalse(linear.aligned);
        assertEquals(3, linear.measurement, 1e-9);
        assertEquals(2, linear.format.precision);
        assertEquals(',', linear.format.separator);
    }
}

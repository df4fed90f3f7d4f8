package com.ralranor.sweethome3d.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;

/**
 * Reads planta.dwg, an AC1027 file written by the DWG exporter: a bulged wall polyline, a text
 * and a block inserted at (10, 5), scaled 2 and turned 90 degrees.
 */
public class DwgImportReaderTest {
    private static Path sample() throws Exception {
        return Paths.get(DwgImportReaderTest.class.getResource("planta.dwg").toURI());
    }

    @Test
    public void testReadsDwgPlan() throws Exception {
        CadImportDrawing drawing = CadImportReader.read(sample());
        assertEquals("AC1027", drawing.version);
        assertEquals(6, drawing.units);
        assertEquals(2, drawing.paths.size());
        CadImportDrawing.Path wall = drawing.paths.get(0);
        assertEquals("WALLS", wall.layer);
        assertEquals(0.5, wall.bulges.get(0), 0);
        assertEquals(3, wall.points.get(2).y, 0);
        // The block square (0,0) (1,0) (1,0.5) lands turned and doubled around the insertion point
        CadImportDrawing.Path block = drawing.paths.get(1);
        assertEquals("FURNITURE", block.layer);
        assertTrue(block.closed);
        assertEquals(9, block.points.get(2).x, 1e-9);
        assertEquals(7, block.points.get(2).y, 1e-9);
        assertEquals("Sala", drawing.texts.get(0).value);
        assertEquals(0.2, drawing.texts.get(0).height, 0);
    }

    @Test
    public void testBadHeaderFailsWithIOException() throws Exception {
        byte[] file = Files.readAllBytes(sample());
        file[0x90] ^= 0x55;
        assertFailure(file, "header");
        byte[] unknown = Arrays.copyOf(file, file.length);
        unknown[5] = '1';
        assertFailure(unknown, "AC1021");
    }

    @Test
    public void testTruncatedFileFailsWithIOException() throws Exception {
        byte[] file = Files.readAllBytes(sample());
        // Cutting the trailing header copy and part of the page map loses the map's last bytes
        assertFailure(Arrays.copyOf(file, file.length - 0x6c - 8), "Truncated");
        assertFailure(Arrays.copyOf(file, 300), "page map");
    }

    private static void assertFailure(byte[] file, String problem) {
        try {
            DwgImportReader.read(file);
            fail("Accepted a damaged DWG");
        } catch (IOException ex) {
            assertTrue(ex.getMessage(), ex.getMessage().contains(problem));
        }
    }
}

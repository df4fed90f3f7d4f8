package com.ralranor.sweethome3d.swing.dwg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

/**
 * Every compressed page must decode back through the import reader's LZ decoder, which also
 * checks that the whole stream is used.
 */
public class DwgLz77Test {
    @Test
    public void testPagesDecodeBackToTheirInput() throws Exception {
        Method decompress = Class.forName("com.ralranor.sweethome3d.io.DwgPageInput")
                .getDeclaredMethod("decompress", byte[].class, int.class);
        decompress.setAccessible(true);
        Random random = new Random(27);
        for (int round = 0; round < 40; round++) {
            int kind = round % 4;
            byte[] page = new byte[kind == 3 ? 0x7400 : 0x20 << random.nextInt(10)];
            for (int i = 0; i < page.length; i++) {
                if (kind == 0) {
                    page[i] = (byte) random.nextInt(256);
                } else if (kind == 1) {
                    page[i] = (byte) (random.nextInt(8) == 0 ? random.nextInt(4) : 0);
                } else if (kind == 2) {
                    // Short repeats with literals between them
                    page[i] = i > 40 && random.nextBoolean() ? page[i - 1 - random.nextInt(40)] : (byte) random.nextInt(256);
                } else {
                    // Random data repeated after 0x5000 bytes, reachable only with the far window
                    page[i] = i >= 0x5000 ? page[i - 0x5000] : (byte) random.nextInt(256);
                }
            }
            byte[] packed = DwgLz77.compress(page);
            assertArrayEquals(new byte[] {0x11, 0, 0}, Arrays.copyOfRange(packed, packed.length - 3, packed.length));
            assertArrayEquals(page, (byte[]) decompress.invoke(null, packed, page.length));
            if (kind == 1) {
                assertTrue(packed.length < page.length / 2 + 16);
            } else if (kind == 3) {
                assertTrue(packed.length < 0x5400);
            }
        }
    }
}

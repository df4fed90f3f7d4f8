package com.ralranor.sweethome3d.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Test;

public class DwgBitInputTest {
    @Test
    public void testReadsPastWindowOrBadCodesAsIOException() throws Exception {
        byte[] bytes = {(byte) 0xff, (byte) 0xff, 0x00};
        // A window that does not fit the array is refused before any read
        assertFails(() -> new DwgBitInput(bytes, 20, 5));
        assertFails(() -> new DwgBitInput(bytes, -1, 2));
        // Code 11 is invalid for bit longs and bit doubles, and 0xff announces 15 handle bytes
        assertFails(() -> new DwgBitInput(bytes, 0, 24).bitLong());
        assertFails(() -> new DwgBitInput(bytes, 0, 24).bitDouble());
        assertFails(() -> new DwgBitInput(bytes, 0, 24).reference(0));
        // The window ends at bit 12 although the array goes on
        DwgBitInput input = new DwgBitInput(bytes, 4, 8);
        assertEquals(0xff, input.rawByte());
        assertEquals(12, input.position());
        assertFails(() -> input.bits(1));
        assertFails(() -> new DwgBitInput(bytes, 8, 16).rawDouble());
    }

    @Test
    public void testDefaultDoublePatchesTheDefaultImage() throws Exception {
        // Code 01 replaces the four low bytes of the default; code 10 replaces bytes 4-5, then 0-3
        byte[] low = {0x40, 0x00, 0x00, 0x00, 0x00};
        long image = Double.doubleToRawLongBits(1.5);
        assertEquals(Double.longBitsToDouble(image & ~0xffffffffL),
                new DwgBitInput(low, 0, 40).defaultDouble(1.5), 0);
        byte[] high = {(byte) 0x80, 0x00, 0x40, 0x00, 0x00, 0x00, 0x00, 0x00};
        assertEquals(Double.longBitsToDouble(image & ~0xffffffffL & ~0xffff00000000L | 0x10000000000L),
                new DwgBitInput(high, 0, 50).defaultDouble(1.5), 0);
    }

    @Test
    public void testRelativeHandleReferences() throws Exception {
        byte[] bytes = {0x60, (byte) 0x80, (byte) 0xa1, 0x05, (byte) 0xc1, 0x05, 0x52, 0x01, 0x02};
        DwgBitInput input = new DwgBitInput(bytes, 0, 72);
        assertEquals(0x41, input.reference(0x40));
        assertEquals(0x3f, input.reference(0x40));
        assertEquals(0x45, input.reference(0x40));
        assertEquals(0x3b, input.reference(0x40));
        assertEquals(0x102, input.reference(0x40));
    }

    private interface Read {
        void run() throws IOException;
    }

    private static void assertFails(Read read) {
        try {
            read.run();
            fail("Read beyond the rules");
        } catch (IOException ex) {
            // expected
        }
    }
}

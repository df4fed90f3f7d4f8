/*
 * Validates the variable-header section envelope, then walks a bit reader past every header
 * variable that comes before the drawing unit code and returns that code. The constructor checks
 * the 16-byte start and end sentinels, the CRC and the stored size. It then sets version flags and
 * places a DwgBitInput at the first variable. units() skips fields in a fixed order whose kinds
 * and counts depend on those flags, so a wrong count shifts every later read. The static units
 * method is the only entry point; it builds an instance and reads once.
 */
package com.ralranor.sweethome3d.io;

import java.io.IOException;

/** Validated bit reader for the DWG header fields needed to read the drawing units. */
final class DwgHeaderInput {
    private final DwgBitInput data;
    /**
     * True when the version string sorts at or after AC1021; the three flags below compare with
     * AC1018, AC1024 and AC1027 the same way and decide which fields exist.
     */
    private final boolean r2007;

    private final boolean r2004;
    private final boolean r2010;
    private final boolean r2013;

    /**
     * 38 bytes is the least that holds two 16-byte sentinels, the 4-byte size read at bit 128 and
     * the 2-byte CRC.
     */
    private DwgHeaderInput(byte[] header, String version, int maintenanceVersion) throws IOException {
        // The section envelope carries start/end sentinels and a CRC.
        if (header == null || header.length < 38) {
            throw new IOException("Missing DWG variable header");
        }
        for (int i = 0; i < 16; i++) {
            // Each of the last 16 bytes must be the bitwise complement of the matching first byte,
            // so their XOR is all ones (-1 as a byte).
            if ((header[i] ^ header[header.length - 16 + i]) != -1) {
                throw new IOException("DWG variable header sentinels mismatch");
            }
        }
        int expectedCrc = (header[header.length - 18] & 0xff)
                | ((header[header.length - 17] & 0xff) << 8);
        // The CRC covers everything between the start sentinel and the stored CRC: from byte 16,
        // length minus 34 bytes.
        if (DwgObjectIndex.crc16(header, 16, header.length - 34) != expectedCrc) {
            throw new IOException("DWG variable header CRC mismatch");
        }

        r2007 = version.compareTo("AC1021") >= 0;
        r2004 = version.compareTo("AC1018") >= 0;
        r2010 = version.compareTo("AC1024") >= 0;
        r2013 = version.compareTo("AC1027") >= 0;

        // The variable-header size is bounded before seeking the main reader.
        DwgBitInput size = new DwgBitInput(header, 128,
                (header.length - 34L) * 8);
        // The size is read as unsigned 32 bits and may not exceed the header's byte length.
        if ((size.rawLong() & 0xffffffffL) > header.length) {
            throw new IOException("DWG variable header size");
        }

        // R2010+ with a maintenance version above three, and AC1032, write
        // 32 zero padding bits. Validate and skip them before the bit size.
        int hugePadding = 0;
        if (r2010 && maintenanceVersion > 3) {
            hugePadding = 32;
        } else if (version.compareTo("AC1032") >= 0) {
            hugePadding = 32;
        }
        // This second rawLong reads the 32 bits after the size, and they must be zero.
        if (hugePadding != 0 && size.rawLong() != 0) {
            throw new IOException("DWG variable header exceeds 32-bit limit");
        }

        long end = (header.length - 18L) * 8;
        if (r2007) {
            // 160 is the 128 sentinel bits plus the 32 size bits. For example, size 1000 with
            // padding gives end 1192; without padding, 1160. The end must fall between the current
            // position and the CRC.
            end = 160 + hugePadding + (size.rawLong() & 0xffffffffL);
            if (end < size.position() || end > (header.length - 18L) * 8) {
                throw new IOException("DWG variable header bit limit");
            }
        }
        // The main reader starts just after the size (and the padding, if it was read) and stops
        // at end.
        data = new DwgBitInput(header, size.position(), end - size.position());
        // R2013 stores a 3-bit count of raw bytes to skip here.
        if (r2013) {
            // The 3-bit count skips zero to seven raw bytes.
            int count = data.bits(3);
            for (int i = 0; i < count; i++) data.rawByte();
        }
    }

    static int units(byte[] header, String version, int maintenanceVersion) throws IOException {
        return new DwgHeaderInput(header, version, maintenanceVersion).units();
    }

    private int units() throws IOException {
        // Skips the header variables that precede the unit code.
        repeat('D', 4);
        if (!r2007) repeat('T', 4);
        repeat('L', 2);
        if (!r2004) handle(1);
        repeat('B', 20 + (r2004 ? 1 : 0));
        repeat('S', 8);
        if (r2004) repeat('L', 3);
        repeat('S', 19);
        repeat('D', 21);
        if (!r2007) repeat('T', 1);
        repeat('L', 4);
        if (r2004) repeat('L', 3);
        repeat('L', 4);
        color();
        data.reference(0);
        handle(5 + (r2007 ? 1 : 0));
        repeat('D', 1);
        for (int i = 0; i < 2; i++) {
            repeat('D', 9);
            repeat('R', 4);
            repeat('D', 10);
            handle(2);
            repeat('S', 1);
            handle(1);
            repeat('D', 18);
        }
        if (!r2007) repeat('T', 2);
        repeat('D', 9);
        if (r2007) { repeat('D', 2); repeat('S', 1); color(); }
        repeat('B', 6);
        repeat('S', 3);
        if (r2007) repeat('S', 1);
        repeat('D', 9);
        repeat('B', 1);
        repeat('S', 1);
        repeat('B', 4);
        for (int i = 0; i < 3; i++) color();
        repeat('S', 11);
        repeat('B', 2);
        repeat('S', 4);
        repeat('B', 1);
        repeat('S', 1);
        if (r2007) repeat('B', 1);
        if (r2010) { repeat('B', 1); repeat('D', 2); }
        handle(5 + (r2007 ? 3 : 0));
        repeat('S', 2);
        handle(12 + (!r2004 ? 1 : 0));
        repeat('S', 2);
        if (!r2007) repeat('T', 2);
        handle(3 + (r2004 ? 2 : 0) + (r2007 ? 1 : 0) + (r2013 ? 1 : 0));
        repeat('L', 1);
        return data.bitShort();
    }

    private void handle(int count) throws IOException {
        // From R2007 these handle references are not in this stream, so nothing is read.
        if (!r2007) for (int i = 0; i < count; i++) data.reference(0);
    }

    /**
     * A bit short, then from R2004 a bit long and a flag byte. Only the two low flag bits are
     * accepted, and their name strings are inline text only before R2007.
     */
    private void color() throws IOException {
        repeat('S', 1);
        if (r2004) {
            repeat('L', 1);
            int flags = data.rawByte();
            if ((flags & ~3) != 0) {
                throw new IOException("DWG header color flags unsupported");
            }
            if (!r2007) {
                if ((flags & 1) != 0) repeat('T', 1);
                if ((flags & 2) != 0) repeat('T', 1);
            }
        }
    }

    private void repeat(char kind, int count) throws IOException {
        for (int i = 0; i < count; i++) switch (kind) {
            case 'B': data.bits(1); break;
            case 'S': data.bitShort(); break;
            case 'L': data.bitLong(); break;
            case 'D': data.bitDouble(); break;
            case 'R': data.rawDouble(); break;
            case 'T':
                int length = data.bitShort();
                // Lengths above Short.MAX_VALUE are rejected. Otherwise each text byte is skipped
                // one at a time.
                if (length > Short.MAX_VALUE) throw new IOException("DWG header text limit");
                for (int j = 0; j < length; j++) data.rawByte();
                break;
            default: throw new AssertionError(kind);
        }
    }
}

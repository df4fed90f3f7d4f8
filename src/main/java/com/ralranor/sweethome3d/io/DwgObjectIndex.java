/*
 * Builds a map from object handle to byte offset by walking a chain of CRC-checked pages held in
 * data. read checks its arguments and creates an instance whose cursor moves through the pages.
 * While a page is being read, end marks where its entries stop, and modular decodes each
 * variable-length delta up to end. Handles and offsets are stored as deltas that restart from zero
 * on each page, and a page of size 2 ends the chain. crc16 is also used by the object record
 * reader, and the loops poll thread interruption so that a cancelled import fails with an
 * IOException.
 */
package com.ralranor.sweethome3d.io;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

final class DwgObjectIndex {
    private final byte [] data;
    private int cursor;
    private int end;

    private DwgObjectIndex(byte [] data) {this.data = data;}

    static Map<Long, Integer> read(byte [] data, int decompressedSize) throws IOException {
        if (data == null || decompressedSize < 0) {
            throw new IOException("Missing DWG object index");
        }
        return new DwgObjectIndex(data).readPages(decompressedSize);
    }

    private Map<Long, Integer> readPages(int decompressedSize) throws IOException {
        Map<Long, Integer> index = new LinkedHashMap<Long, Integer>();
        // Running out of data without meeting the size-2 terminator page falls through to the
        // exception after the loop.
        while (this.cursor < this.data.length) {
            cancelled();
            int start = this.cursor;
            // Each page needs at least its two size bytes and its two CRC bytes.
            if (this.data.length - this.cursor < 4) {
                throw new IOException("Truncated DWG handle page");
            }
            // The big-endian size counts the two size bytes themselves but not the trailing CRC: a
            // size of 10 at start 0 puts entries at bytes 2 to 9, the CRC at bytes 10 and 11, and
            // the next page at byte 12.
            int pageSize = (this.data[this.cursor++] & 255) << 8 | this.data[this.cursor++] & 255;
            if (pageSize < 2 || pageSize > 2040 || pageSize > this.data.length - start - 2) {
                throw new IOException("Invalid DWG handle page size");
            }

            this.end = start + pageSize;
            int storedCrc = (this.data[this.end] & 255) << 8 | this.data[this.end + 1] & 255;
            // The big-endian CRC covers the size bytes and the entries.
            if (crc16(this.data, start, pageSize) != storedCrc) {
                throw new IOException("DWG handle page CRC mismatch");
            }
            if (pageSize == 2) {
                if (this.end + 2 != this.data.length) {
                    throw new IOException("Unexpected bytes after DWG handle terminator");
                }
                return index;
            }

            long handle = 0;
            long offset = 0;
            while (this.cursor < this.end) {
                cancelled();
                long handleDelta = modular(false);
                // Handle deltas must be positive, so handles rise strictly within a page, and the
                // second test keeps the sum from overflowing a long.
                if (handleDelta <= 0 || handleDelta > Long.MAX_VALUE - handle) {
                    throw new IOException("DWG handle overflow/order");
                }
                handle += handleDelta;
                long offsetDelta = modular(true);
                if (offsetDelta < -decompressedSize || offsetDelta > decompressedSize) {
                    throw new IOException("DWG object offset delta limit");
                }
                offset += offsetDelta;
                // A handle repeated on a later page is rejected because put returns the offset
                // already stored for it.
                if (offset < 0 || offset >= decompressedSize || index.size() >= 100_000
                    || index.put(handle, (int)offset) != null) {
                    throw new IOException("Invalid DWG handle/object offset");
                }
            }
            this.cursor = this.end + 2;
        }
        throw new IOException("Missing DWG handle terminator");
    }

    private long modular(boolean signed) throws IOException {
        long value = 0;
        // Each byte adds seven bits, lowest group first, and a clear high bit ends the number; in
        // signed mode that last byte keeps only six bits and uses 0x40 as the sign, so 0x81 0x01
        // gives 129 and a signed 0x41 gives -1; at most nine bytes are read.
        for (int shift = 0; shift < 63; shift += 7) {
            if (this.cursor >= this.end) {
                throw new IOException("Truncated DWG modular number");
            }
            int b = this.data[this.cursor++] & 255;
            if ((b & 128) == 0) {
                value |= (long)(b & (signed ? 63 : 127)) << shift;
                return signed && (b & 64) != 0 ? -value : value;
            }
            value |= (long)(b & 127) << shift;
        }
        throw new IOException("DWG modular number overflow");
    }

    static int crc16(byte [] data, int offset, int length) throws IOException {
        // Reflected CRC-16 with polynomial 0xA001, seeded with 0xC0C1 rather than zero.
        int crc = 49345;
        for (int i = offset; i < offset + length; i++) {
            // Interruption is checked only at indexes that are multiples of 4096, which keeps the
            // per-byte cost low.
            if ((i & 4095) == 0) cancelled();
            crc ^= data[i] & 255;
            for (int bit = 0; bit < 8; bit++) {
                int lsb = crc & 1;
                crc >>>= 1;
                if (lsb != 0) crc ^= 40961;
            }
        }
        return crc;
    }

    private static void cancelled() throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new IOException("CAD import cancelled");
    }
}

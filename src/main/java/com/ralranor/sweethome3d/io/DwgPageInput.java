/*
 * Decompresses an LZ-style byte stream into an output buffer whose size is fixed in advance and
 * capped at 64 MiB. decompress reads one opcode at a time and decodes it into a back-reference
 * length, offset and trailing literal count. It then calls copy and literals, which append to
 * output while read and written track the position in each buffer. length decodes extended run
 * lengths, and next supplies every input byte and stops the work once the thread is interrupted.
 * Decoding succeeds only at an end marker reached with the output exactly full and the input used
 * up.
 */
package com.ralranor.sweethome3d.io;

import java.io.IOException;

final class DwgPageInput {
    private final byte [] input;
    private final byte [] output;
    private int read;
    private int written;

    private DwgPageInput(byte [] input, int size) throws IOException {
        if (input == null || size < 0 || size > 64 * 1024 * 1024) {
            throw new IOException("DWG page allocation limit");
        }
        this.input = input;
        this.output = new byte[size];
    }

    static byte [] decompress(byte [] input, int size) throws IOException {
        DwgPageInput lz = new DwgPageInput(input, size);
        // A first opcode below 0x10 is a literal run whose length is the decoded value plus three.
        int op = lz.next();
        if (op < 0x10) {
            lz.literals(lz.length(op, 0x0F) + 3);
            op = lz.next();
        }
        while (true) {
            int length;
            int offset;
            int literals;
            // Opcodes of 0x40 and up take one extra byte: op 0x52 followed by 0x03 copies 4 bytes
            // from 13 back, then reads 2 literals.
            if (op >= 0x40) {
                length = (op >>> 4) - 1;
                offset = (op >>> 2 & 3) + (lz.next() << 2) + 1;
                literals = op & 3;
            } else if (op >= 0x20) {
                length = lz.length(op & 0x1F, 0x1F) + 2;
                int tail = lz.next();
                offset = (tail >>> 2) + (lz.next() << 6) + 1;
                literals = tail & 3;
            } else if (op >= 0x10) {
                length = lz.length(op & 0x07, 0x07) + 2;
                int tail = lz.next();
                // Opcode bit 3 supplies offset bit 14, and 0x4000 is added afterwards, so this
                // form reaches farther back.
                offset = (op & 0x08) << 11;
                offset += (tail >>> 2) + (lz.next() << 6);
                literals = tail & 3;
                // A zero offset is the end marker, accepted only as opcode 0x11 with no trailing
                // literals, the output full and the input used up.
                if (offset == 0) {
                    if (op == 0x11 && literals == 0 && lz.written == size && lz.read == input.length) {
                        return lz.output;
                    }
                    throw new IOException("Invalid DWG LZ end marker/size");
                }
                offset += 0x4000;
            } else {
                throw new IOException("Unsupported DWG LZ opcode " + op);
            }
            lz.copy(offset, length);
            // After trailing literals the next byte is always an opcode, so a byte below 0x10
            // there is rejected; only after a copy without literals can such a byte start a long
            // literal run.
            if (literals != 0) {
                lz.literals(literals);
                op = lz.next();
                continue;
            }

            op = lz.next();
            if (op < 0x10) {
                lz.literals(lz.length(op, 0x0F) + 3);
                op = lz.next();
            }
        }
    }

    private int length(int nibble, int mask) throws IOException {
        // A zero nibble means the length continues in later bytes: mask, plus 255 for each zero
        // byte, plus the final nonzero byte, so mask 0x0F followed by 0x00 0x05 gives 275.
        if (nibble != 0) return nibble;
        long result = mask;
        int value;
        while ((value = next()) == 0) {
            result += 255;
            if (result > output.length) throw new IOException("DWG LZ length exceeds page");
        }
        result += value;
        if (result > output.length) throw new IOException("DWG LZ length exceeds page");
        return (int)result;
    }

    private int next() throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new IOException("CAD import cancelled");
        if (read == input.length) throw new IOException("Truncated DWG LZ page");
        return input[read++] & 255;
    }

    private void literals(int length) throws IOException {
        if (length < 0 || length > input.length - read || length > output.length - written) {
            throw new IOException("DWG LZ literal exceeds page");
        }
        for (int i = 0; i < length; i++) output[written++] = (byte)next();
    }

    private void copy(int offset, int length) throws IOException {
        if (offset <= 0 || offset > written || length < 0 || length > output.length - written) {
            throw new IOException("Invalid DWG LZ back reference");
        }
        // Copying one byte at a time lets offset be smaller than length and repeat a pattern:
        // offset 1 with length 4 writes the last byte four more times.
        for (int i = 0; i < length; i++) {
            if ((i & 4095) == 0 && Thread.currentThread().isInterrupted()) {
                throw new IOException("CAD import cancelled");
            }
            output[written] = output[written - offset];
            written++;
        }
    }
}

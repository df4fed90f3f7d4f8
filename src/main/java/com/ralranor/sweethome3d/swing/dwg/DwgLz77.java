package com.ralranor.sweethome3d.swing.dwg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Greedy LZ77 compressor for AC1018-style data pages. The stream opens with a literal run of at
 * least four bytes, then alternates copies and literals, and ends with 0x11 0x00 0x00.
 */
final class DwgLz77 {
    private static final int MAX_DISTANCE = 0xbfff;
    private static final int MAX_CHAIN = 64;

    private DwgLz77() {
    }

    static byte[] compress(byte[] page) throws IOException {
        if (page == null || page.length < 4 || page.length > DwgFileContainer.MAX_BYTES) {
            throw new IOException("Invalid DWG page size");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream(page.length / 2 + 16);
        int[] head = new int[1 << 14];
        Arrays.fill(head, -1);
        int[] previous = new int[page.length];
        // No copy may start inside the first four bytes, because the stream must open with a
        // literal run of at least four.
        for (int i = 0; i < 4; i++) {
            insert(page, head, previous, i);
        }
        int literalStart = 0;
        int position = 4;
        int pendingLength = 0;
        int pendingDistance = 0;
        while (position < page.length) {
            int bestLength = 0;
            int bestDistance = 0;
            if (page.length - position >= 3) {
                int chain = 0;
                for (int candidate = head[hash(page, position)];
                        candidate >= 0 && position - candidate <= MAX_DISTANCE && chain < MAX_CHAIN;
                        candidate = previous[candidate], chain++) {
                    int length = 0;
                    while (position + length < page.length
                            && page[candidate + length] == page[position + length]) {
                        length++;
                    }
                    if (length > bestLength) {
                        bestLength = length;
                        bestDistance = position - candidate;
                    }
                }
            }
            if (bestLength < 3) {
                insert(page, head, previous, position++);
                continue;
            }
            // The literals since the last copy go out now, because a copy carries the count of
            // one to three literals that follow it.
            flush(output, page, literalStart, position, pendingLength, pendingDistance);
            pendingLength = bestLength;
            pendingDistance = bestDistance;
            for (int end = position + bestLength; position < end; position++) {
                insert(page, head, previous, position);
            }
            literalStart = position;
        }
        flush(output, page, literalStart, page.length, pendingLength, pendingDistance);
        output.write(0x11);
        output.write(0);
        output.write(0);
        return output.toByteArray();
    }

    /**
     * Writes the pending copy, if any, followed by the literals from start to end. One to three
     * literals ride in the copy's two low bits; four or more form a run of their own.
     */
    private static void flush(ByteArrayOutputStream output, byte[] page, int start, int end,
            int length, int distance) {
        int literals = end - start;
        int trailing = literals >= 1 && literals <= 3 ? literals : 0;
        if (length > 0) {
            copy(output, length, distance, trailing);
        }
        if (trailing == 0 && literals > 0) {
            // A run of 4 to 18 bytes takes one byte holding length - 3. Longer runs take a zero,
            // a zero for every full 255 beyond 18, then the remainder: 300 gives 0, 0, 27.
            if (literals <= 18) {
                output.write(literals - 3);
            } else {
                output.write(0);
                extendedLength(output, literals - 18);
            }
        }
        output.write(page, start, literals);
    }

    private static void copy(ByteArrayOutputStream output, int length, int distance, int trailing) {
        if (length <= 14 && distance <= 1024) {
            output.write((length + 1) << 4 | ((distance - 1) & 3) << 2 | trailing);
            output.write((distance - 1) >>> 2);
            return;
        }
        int offset;
        if (distance <= 0x4000) {
            offset = distance - 1;
            if (length <= 33) {
                output.write(0x20 | (length - 2));
            } else {
                output.write(0x20);
                extendedLength(output, length - 33);
            }
        } else {
            // The upper window stores distance - 0x4000, whose bit 14 goes in the opcode; zero is
            // never stored there because it marks the end of the stream.
            offset = distance - 0x4000;
            int high = (offset >>> 14 & 1) << 3;
            if (length <= 9) {
                output.write(0x10 | high | (length - 2));
            } else {
                output.write(0x10 | high);
                extendedLength(output, length - 9);
            }
        }
        output.write((offset & 0x3f) << 2 | trailing);
        output.write(offset >>> 6 & 0xff);
    }

    private static void extendedLength(ByteArrayOutputStream output, int remainder) {
        for (; remainder > 255; remainder -= 255) {
            output.write(0);
        }
        output.write(remainder);
    }

    private static void insert(byte[] page, int[] head, int[] previous, int position) {
        if (page.length - position >= 3) {
            int hash = hash(page, position);
            previous[position] = head[hash];
            head[hash] = position;
        }
    }

    private static int hash(byte[] page, int position) {
        int value = (page[position] & 0xff) << 16 | (page[position + 1] & 0xff) << 8
                | page[position + 2] & 0xff;
        return (value * 0x9e3779b1) >>> 18;
    }
}

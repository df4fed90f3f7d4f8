package com.ralranor.sweethome3d.io;

import java.io.IOException;

/**
 * Reads a window of bits from a byte array, most significant bit of each byte first. Positions
 * are absolute bit indexes in the array. Every over-read or invalid code ends in IOException.
 */
final class DwgBitInput {
    private final byte[] bytes;
    private final long end;
    private long position;

    DwgBitInput(byte[] bytes, long bitOffset, long bitLength) throws IOException {
        // Written as a subtraction so that a huge length cannot overflow the sum.
        if (bytes == null || bitOffset < 0 || bitLength < 0
                || bitOffset > bytes.length * 8L || bitLength > bytes.length * 8L - bitOffset) {
            throw new IOException("Invalid DWG bit window");
        }
        this.bytes = bytes;
        this.position = bitOffset;
        this.end = bitOffset + bitLength;
    }

    long position() {
        return position;
    }

    long remaining() {
        return end - position;
    }

    /**
     * The first bit read becomes the most significant of the result: bits 1, 0, 1 give 5.
     */
    int bits(int count) throws IOException {
        if (count < 1 || count > 31) {
            throw new IOException("Invalid DWG bit count");
        }
        if (count > end - position) {
            throw new IOException("Truncated DWG bit stream");
        }
        int value = 0;
        for (int i = 0; i < count; i++, position++) {
            value = (value << 1) | ((bytes[(int) (position >>> 3)] >> (7 - (int) (position & 7))) & 1);
        }
        return value;
    }

    int rawByte() throws IOException {
        return bits(8);
    }

    int rawShort() throws IOException {
        return rawByte() | (rawByte() << 8);
    }

    int rawLong() throws IOException {
        return rawShort() | (rawShort() << 16);
    }

    double rawDouble() throws IOException {
        long low = rawLong() & 0xffffffffL;
        return Double.longBitsToDouble(low | ((long) rawLong() << 32));
    }

    /**
     * Unsigned: a full 16-bit value such as 0xfffe comes back as 65534.
     */
    int bitShort() throws IOException {
        switch (bits(2)) {
            case 0: return rawShort();
            case 1: return rawByte();
            case 2: return 0;
            default: return 256;
        }
    }

    int bitLong() throws IOException {
        switch (bits(2)) {
            case 0: return rawLong();
            case 1: return rawByte();
            case 2: return 0;
            default: throw new IOException("Invalid DWG bit long code");
        }
    }

    double bitDouble() throws IOException {
        switch (bits(2)) {
            case 0: return rawDouble();
            case 1: return 1.0;
            case 2: return 0.0;
            default: throw new IOException("Invalid DWG bit double code");
        }
    }

    /**
     * Codes 1 and 2 patch the little-endian image of the default: 1 replaces its bytes 0 to 3,
     * 2 replaces bytes 4 and 5 and then bytes 0 to 3.
     */
    double defaultDouble(double defaultValue) throws IOException {
        int code = bits(2);
        if (code == 0) {
            return defaultValue;
        }
        if (code == 3) {
            return rawDouble();
        }
        long image = Double.doubleToRawLongBits(defaultValue);
        if (code == 2) {
            image = image & ~0xffff00000000L | (long) rawShort() << 32;
        }
        image = image & ~0xffffffffL | rawLong() & 0xffffffffL;
        return Double.longBitsToDouble(image);
    }

    int objectType() throws IOException {
        switch (bits(2)) {
            case 0: return rawByte();
            case 1: return rawByte() + 0x1f0;
            default: return rawShort();
        }
    }

    /**
     * The code in the high nibble is ignored; the low nibble counts the big-endian value bytes.
     */
    long absoluteHandle() throws IOException {
        return handleValue(rawByte() & 15);
    }

    /**
     * Codes 6, 8, 0xA and 0xC are relative to base; codes 0 to 5 carry the handle itself.
     */
    long reference(long base) throws IOException {
        int first = rawByte();
        long value = handleValue(first & 15);
        switch (first >>> 4) {
            case 0: case 1: case 2: case 3: case 4: case 5: return value;
            case 6: return base + 1;
            case 8: return base - 1;
            case 0xA: return base + value;
            case 0xC: return base - value;
            default: throw new IOException("Invalid DWG handle reference code");
        }
    }

    private long handleValue(int counter) throws IOException {
        if (counter > 8) {
            throw new IOException("Invalid DWG handle length");
        }
        long value = 0;
        for (int i = 0; i < counter; i++) {
            value = (value << 8) | rawByte();
        }
        return value;
    }
}

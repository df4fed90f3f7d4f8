/*
 * Builds a bit stream most significant bit first: whole bytes go into the buffer, and the partial
 * byte waits in pending and shift until eight bits fill it. Every writer ends up in bit(), which
 * also enforces the DwgFileContainer.MAX_BYTES budget. Raw writers emit little-endian bytes. The
 * bit-coded writers put a two-bit selector before a short or full form, and handle, text and
 * objectType are built on these. The static helpers encode modular byte sequences and compute a
 * CRC-16 without touching instance state.
 */
package com.ralranor.sweethome3d.swing.dwg;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class DwgBits {
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    private int pending;
    private int shift;

    /**
     * Counts flushed bytes plus the bits waiting in pending; for example, two full bytes and three
     * pending bits give 19.
     */
    long position() {
        return bytes.size() * 8L + shift;
    }

    void bit(boolean value) {
        if (bytes.size() >= DwgFileContainer.MAX_BYTES) {
            throw new IllegalArgumentException("DWG bit budget exceeded");
        }
        if (value) {
            // The first bit of a byte lands on 0x80, so writing true, false, true leaves pending
            // at 0xA0 with shift 3.
            pending |= 1 << (7 - shift);
        }
        if (++shift == 8) {
            bytes.write(pending);
            pending = 0;
            shift = 0;
        }
    }

    void bits(int value, int count) {
        if (count < 0 || count > 32) {
            throw new IllegalArgumentException("Invalid DWG bit count");
        }
        for (int index = count - 1; index >= 0; index--) {
            bit(((value >>> index) & 1) != 0);
        }
    }

    void rawByte(int value) {
        bits(value, 8);
    }

    /**
     * Little-endian: 0x1234 writes 0x34 and then 0x12, each as eight stream bits.
     */
    void rawShort(int value) {
        rawByte(value);
        rawByte(value >>> 8);
    }

    void rawLong(int value) {
        for (int i = 0; i < 4; i++) {
            rawByte(value >>> (i * 8));
        }
    }

    void rawDouble(double value) {
        finite(value);
        long bits = Double.doubleToRawLongBits(value);
        for (int i = 0; i < 8; i++) {
            rawByte((int) (bits >>> (i * 8)));
        }
    }

    // Two-bit prefix selects a compact encoding for 0, 1..255 and 256
    void bitShort(int value) {
        // Negative values down to Short.MIN_VALUE fall through to the full two-byte form, where
        // rawShort keeps only their low 16 bits.
        if (value < Short.MIN_VALUE || value > 65535) {
            throw new IllegalArgumentException("DWG BS range");
        }
        if (value == 0) {
            bits(2, 2);
        } else if (value > 0 && value < 256) {
            bits(1, 2);
            rawByte(value);
        } else if (value == 256) {
            bits(3, 2);
        } else {
            bits(0, 2);
            rawShort(value);
        }
    }

    void bitLong(int value) {
        if (value == 0) {
            bits(2, 2);
        } else if (value > 0 && value < 256) {
            bits(1, 2);
            rawByte(value);
        } else {
            bits(0, 2);
            rawLong(value);
        }
    }

    void bitDouble(double value) {
        finite(value);
        if (value == 0) {
            bits(2, 2);
        } else if (value == 1) {
            bits(1, 2);
        } else {
            bits(0, 2);
            rawDouble(value);
        }
    }

    /**
     * Prefix 00 means the reader reuses defaultValue, so an equal value costs two bits; any other
     * value costs prefix 11 plus 64 raw bits.
     */
    void defaultDouble(double defaultValue, double value) {
        finite(defaultValue);
        finite(value);
        if (value == defaultValue) {
            bits(0, 2);
        } else {
            bits(3, 2);
            rawDouble(value);
        }
    }

    void objectType(int type) {
        if (type < 0 || type > Short.MAX_VALUE) {
            throw new IllegalArgumentException("DWG object type range");
        }
        if (type <= 255) {
            bits(0, 2);
            rawByte(type);
        } else if (type >= 496 && type <= 751) {
            bits(1, 2);
            rawByte(type - 496);
        } else {
            bits(2, 2);
            rawShort(type);
        }
    }

    // Code in the high nibble, byte count in the low nibble, then big-endian handle bytes
    void handle(int code, long handle) {
        if (code < 0 || code > 15) {
            throw new IllegalArgumentException("DWG handle code range");
        }
        int length = 0;
        // Counts the significant bytes: 0x1A2 needs 2, and handle 0 needs none, so only the code
        // byte is written.
        for (long remaining = handle; remaining != 0; remaining >>>= 8) {
            length++;
        }
        rawByte((code << 4) | length);
        for (int index = length - 1; index >= 0; index--) {
            rawByte((int) (handle >>> (index * 8)));
        }
    }

    void text(String text) {
        if (text == null || text.length() > Short.MAX_VALUE) {
            throw new IllegalArgumentException("DWG text length");
        }
        // The whole string is checked before anything is written, so a bad surrogate throws
        // without leaving a partial record in the stream.
        for (int i = 0; i < text.length(); i++) {
            char character = text.charAt(i);
            if (Character.isHighSurrogate(character)) {
                if (++i == text.length()
                        || !Character.isLowSurrogate(text.charAt(i))) {
                    throw new IllegalArgumentException("Unpaired UTF-16 surrogate");
                }
            } else if (Character.isLowSurrogate(character)) {
                throw new IllegalArgumentException("Unpaired UTF-16 surrogate");
            }
        }
        // The count is in UTF-16 code units, and each unit then takes two bytes, low byte first.
        bitShort(text.length());
        for (byte value : text.getBytes(StandardCharsets.UTF_16LE)) {
            rawByte(value);
        }
    }

    void append(DwgBits other) {
        if (other == this) {
            throw new IllegalArgumentException("Self append");
        }
        // toByteArray includes the pending byte, so a partially filled last byte is copied too,
        // and only the first position() bits of it are used.
        byte[] source = other.toByteArray();
        for (long bit = 0; bit < other.position(); bit++) {
            bit((source[(int) (bit >>> 3)] & (0x80 >>> (bit & 7))) != 0);
        }
    }

    void align() {
        while (shift != 0) {
            bit(false);
        }
    }

    /**
     * Returns a copy padded with the pending byte and leaves this writer's state unchanged, so
     * writing can continue afterwards.
     */
    byte[] toByteArray() {
        byte[] value = bytes.toByteArray();
        if (shift != 0) {
            value = Arrays.copyOf(value, value.length + 1);
            value[value.length - 1] = (byte) pending;
        }
        return value;
    }

    static byte[] modularUnsigned(long value) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        do {
            // Seven bits go in each byte, with 0x80 marking that more follow; 300 becomes 0xAC,
            // 0x02. The unsigned shift makes negative longs end after ten bytes.
            int b = (int) (value & 0x7f);
            value >>>= 7;
            output.write(b | (value != 0 ? 0x80 : 0));
        } while (value != 0);
        return output.toByteArray();
    }

    static byte[] modularSigned(int value) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        long magnitude = Math.abs((long) value);
        // The last byte holds only six magnitude bits because 0x40 carries the sign; -5 becomes
        // 0x45, and 100 becomes 0xE4, 0x00.
        while (magnitude >= 0x40) {
            output.write((int) (magnitude & 0x7f) | 0x80);
            magnitude >>>= 7;
        }
        output.write((int) magnitude | (value < 0 ? 0x40 : 0));
        return output.toByteArray();
    }

    static int crc16(byte[] bytes, int seed) {
        int crc = seed & 0xffff;
        for (byte value : bytes) {
            crc ^= value & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                // A reflected CRC with polynomial 0xa001. An empty array returns the seed masked
                // to 16 bits.
                crc = (crc >>> 1) ^ ((crc & 1) != 0 ? 0xa001 : 0);
            }
        }
        return crc;
    }

    private static void finite(double value) {
        // Called before any bits are written, so a NaN or infinite value leaves the stream
        // untouched.
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("Non-finite DWG coordinate");
        }
    }
}

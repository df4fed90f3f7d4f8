/*
 * Builds one encoded object record from three bit streams. The constructor, reactors and nonEntity
 * write the leading fields into data and handles. finish then joins the streams, prefixes the
 * payload byte size and the bit size of the handle part, and appends a CRC16.
 */
package com.ralranor.sweethome3d.swing.dwg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

final class DwgRecord {
    final DwgBits data = new DwgBits();
    final DwgBits text = new DwgBits();
    final DwgBits handles = new DwgBits();

    DwgRecord(int type, long handle) {
        data.objectType(type);
        data.handle(0, handle);
        data.bitShort(0);
    }

    void reactors() {
        data.bitLong(0);
        data.bit(true);
        data.bit(false);
    }

    void nonEntity(long ownerHandle) {
        handles.handle(4, ownerHandle);
        reactors();
    }

    byte[] finish() throws IOException {
        // After the text bits comes their bit length; 0x8000 or more is split into a high short
        // followed by the low 15 bits with 0x8000 set, so 40000 writes 1 and then 40000.
        if (text.position() > 0) {
            data.append(text);
            long textBits = text.position();
            if (textBits >= 1L << 30) {
                throw new IOException("DWG text stream exceeds profile");
            }
            if (textBits >= 0x8000L) {
                data.rawShort((int) (textBits >>> 15));
            }
            data.rawShort((int) (textBits < 0x8000L ? textBits : textBits & 0x7fffL | 0x8000L));
            data.bit(true);
        } else {
            data.bit(false);
        }
        handles.align();
        // Bit position where the handles start; the trailing bit count written after the size
        // prefix is measured from here.
        long handleOffset = data.position();
        data.append(handles);
        data.align();
        byte[] payload = data.toByteArray();
        if (payload.length >= 1 << 30) {
            throw new IOException("DWG object size exceeds profile");
        }
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        int size = payload.length;
        // Two little-endian bytes below 0x8000, otherwise four with the flag in the second:
        // 0x12345 gives 45 A3 02 00.
        if (size >= 0x8000) {
            record.write(size);
            record.write((size >>> 8) | 0x80);
            record.write(size >>> 15);
            record.write(size >>> 23);
        } else {
            record.write(size);
            record.write(size >>> 8);
        }
        record.write(DwgBits.modularUnsigned(payload.length * 8L - handleOffset));
        record.write(payload);
        // The CRC, seeded with 0xc0c1, covers the prefix and the payload and is stored low byte
        // first.
        int crc = DwgBits.crc16(record.toByteArray(), 0xc0c1);
        record.write(crc);
        record.write(crc >>> 8);
        return record.toByteArray();
    }

}

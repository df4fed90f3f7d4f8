/*
 * Parses one framed object record at a byte offset: a size prefix, an optional handle-stream size,
 * a bit-packed body and a two-byte CRC. The constructor checks the frame and CRC, then splits the
 * body into bit streams: data for fields, handles for the trailing handle stream and, from AC1021,
 * text for strings. Last, it confirms that the handle stored in the object equals the handle the
 * index gave for this offset. string and nonEntityPrefix then read fields from those streams in
 * sequence, so they must be called in the order the fields are stored.
 */
package com.ralranor.sweethome3d.io;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

final class DwgObjectRecord {
    final int type;
    final long handle;
    final DwgBitInput data;
    final DwgBitInput handles;
    final DwgBitInput text;
    final byte [] bytes;
    final long bodyStart;
    final long handleStart;
    final int framedBytes;

    DwgObjectRecord(byte [] bytes, int offset, String version, long expectedHandle) throws IOException {
        this.bytes = bytes;
        DwgBitInput base = new DwgBitInput(bytes, offset * 8L, (bytes.length - offset) * 8L);
        int firstMs = base.rawShort();
        long objectSize = firstMs & 32767;
        // The size is a 15-bit value whose high bit means a second 16-bit value supplies bits 15
        // to 29: 0x8005 followed by 0x0001 gives 5 + 32768 = 32773 bytes.
        if ((firstMs & 32768) != 0) {
            int next = base.rawShort();
            if ((next & 32768) != 0) throw new IOException("DWG object size overflow");
            objectSize |= (long)next << 15;
        }
        // Version strings are compared lexicographically, so AC1024 and every version that sorts
        // after it take the newer layout.
        boolean r2010 = version.compareTo("AC1024") >= 0;
        long handleStreamBits = 0;
        if (r2010) {
            int shift = 0;
            int b;
            // The handle stream size in bits is stored seven bits per byte, lowest group first;
            // the shift limit allows at most five bytes.
            do {
                if (shift > 28) throw new IOException("DWG handle stream size overflow");
                b = base.rawByte();
                handleStreamBits |= (long)(b & 127) << shift;
                shift += 7;
            } while ((b & 128) != 0);
        }
        this.bodyStart = base.position();
        long bitEnd = this.bodyStart + objectSize * 8;
        // The 16 bits kept free past bitEnd hold the two CRC bytes.
        if (objectSize < 1 || bitEnd > bytes.length * 8L - 16 || handleStreamBits > objectSize * 8) {
            throw new IOException("Truncated DWG object record");
        }
        int crcOffset = (int)(bitEnd / 8);
        this.framedBytes = crcOffset + 2 - offset;
        // Unlike the index pages, this CRC is little-endian, and it covers everything from offset,
        // size prefix included, up to the CRC itself.
        int storedCrc = bytes[crcOffset] & 255 | (bytes[crcOffset + 1] & 255) << 8;
        if (DwgObjectIndex.crc16(bytes, offset, crcOffset - offset) != storedCrc) {
            throw new IOException("DWG object CRC mismatch");
        }
        DwgBitInput body = new DwgBitInput(bytes, this.bodyStart, objectSize * 8);
        this.type = r2010 ? body.objectType() : body.bitShort();
        // Later versions keep the handle stream in the last handleStreamBits bits. Earlier ones
        // store its start as an unsigned 32-bit bit count from bodyStart.
        this.handleStart = r2010 ? bitEnd - handleStreamBits : this.bodyStart + (body.rawLong() & 4294967295L);
        if (this.handleStart < body.position() || this.handleStart > bitEnd) {
            throw new IOException("Invalid DWG object bit size");
        }

        long dataEnd = this.handleStart;
        if (version.compareTo("AC1021") >= 0) {
            // From AC1021 the bit just before the handle stream says whether a string stream
            // exists, and its size fields and contents are laid out backwards from that bit.
            DwgBitInput prefix = new DwgBitInput(bytes, this.handleStart - 1, 1);
            long cursor = this.handleStart - 1;
            if (prefix.bits(1) != 0) {
                long stringBits = new DwgBitInput(bytes, cursor - 16, 16).rawShort();
                cursor -= 16;
                // A set high bit means a further 16-bit value precedes this one and supplies bits
                // 15 and up of the size.
                if ((stringBits & 32768) != 0) {
                    stringBits = (stringBits & 32767) | (long)new DwgBitInput(bytes, cursor - 16, 16).rawShort() << 15;
                    cursor -= 16;
                }
                if (stringBits > cursor - body.position()) {
                    throw new IOException("Invalid DWG string stream size");
                }
                this.text = new DwgBitInput(bytes, cursor - stringBits, stringBits);
                // The data stream ends where the string stream begins.
                dataEnd = cursor - stringBits;
            } else {
                dataEnd = cursor;
                this.text = new DwgBitInput(bytes, dataEnd, 0);
            }
        } else {
            // Older versions have no separate string stream, so string reads from data instead.
            this.text = null;
        }
        this.data = new DwgBitInput(
            bytes, body.position(), dataEnd - body.position());
        this.handles = new DwgBitInput(bytes, this.handleStart, bitEnd - this.handleStart);
        this.handle = data.absoluteHandle();
        // A mismatch means the index offset does not lead to the object it names.
        if (this.handle != expectedHandle) {
            throw new IOException("DWG object handle/index mismatch");
        }
    }

    String string(String version, Charset encoding) throws IOException {
        DwgBitInput source = text != null ? text : data;
        // Each string starts with a character count; from AC1021 each character takes two bytes
        // decoded as UTF-16LE, otherwise one byte in the given encoding.
        int characters = source.bitShort();
        if (characters > 32767) throw new IOException("DWG string limit");
        boolean unicode = version.compareTo("AC1021") >= 0;
        byte [] raw = new byte[characters * (unicode ? 2 : 1)];
        for (int i = 0; i < raw.length; i++) {
            raw[i] = (byte)source.rawByte();
        }
        try {
            // REPORT makes malformed or unmappable bytes throw, which surfaces as an IOException
            // instead of silently inserting replacement characters.
            return (unicode ? StandardCharsets.UTF_16LE : encoding).newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(raw)).toString();
        } catch (CharacterCodingException e) {
            throw new IOException("Invalid DWG text encoding", e);
        }
    }

    void nonEntityPrefix(String version) throws IOException {
        // Extended data comes as blocks, each a nonzero size followed by a reference and that many
        // bytes, which are skipped; a size of zero ends the list.
        for (int count; (count = data.bitShort()) != 0;) {
            data.reference(handle);
            for (int i = 0; i < count; i++) data.rawByte();
        }
        // Only the reactor count is read here, and it must lie between 0 and 100000; the reactors
        // themselves are not consumed.
        int reactors = data.bitLong();
        if (reactors < 0 || reactors > 100_000) throw new IOException("DWG reactor limit");
        // One bit from AC1018 and another from AC1027 are read and discarded, so that the reads
        // that follow start after them.
        if (version.compareTo("AC1018") >= 0) data.bits(1);
        if (version.compareTo("AC1027") >= 0) data.bits(1);
    }
}

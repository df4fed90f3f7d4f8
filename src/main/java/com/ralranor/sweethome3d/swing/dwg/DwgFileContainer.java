/*
 * Assembles a complete AC1027 DWG byte image from named sections. The write method checks the
 * inputs, then splits each section into fixed-size pages, optionally compresses them with DwgLz77,
 * and writes each page behind a checksummed, masked 32-byte header after a 256-byte reserved
 * prefix. After the pages it appends a section map and then a page map, which must come last
 * because it lists every page, itself included. Finally a 0x6c-byte header is CRC32-stamped,
 * XOR-masked with MAGIC, appended at the end and copied into the prefix along with the fixed
 * fields at its start.
 */
package com.ralranor.sweethome3d.swing.dwg;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.CRC32;

public final class DwgFileContainer {
    /**
     * Caps each section's data, the sum over all sections and the growing output checked by
     * checkBudget, so every address still fits in an int.
     */
    public static final int MAX_BYTES = 64_000_000;
    /**
     * Upper bound for a section's page size; it is also written into the section-map head.
     */
    private static final int PAGE = 0x7400;
    /**
     * Table of 256 bytes used to mask the trailing header, to fill padding and to supply prefix
     * bytes 236 to 255.
     */
    private static final byte[] MAGIC = magic();

    /**
     * Input unit whose name and sizes are checked when it is built, so write only has to check how
     * sections combine.
     */
    public static final class Section {
        private final String name;
        private final byte[] data;
        private final int pageSize;
        private final boolean compressed;

        public Section(String name, byte[] data, int pageSize, boolean compressed) {
            // Names of at most 63 characters leave room for a terminating zero in the 64 bytes
            // that follow the 32 numeric bytes of a 96-byte map row.
            if (name == null || !name.matches("AcDb:[A-Za-z0-9_]+") || name.length() > 63) {
                throw new IllegalArgumentException("Invalid DWG section name");
            }
            // The page size must be a multiple of 32 between 0x20 and PAGE: 0x100 passes, but
            // 0x110 fails because its low five bits are not zero.
            if (data == null || data.length > MAX_BYTES || pageSize < 0x20 || pageSize > PAGE
                    || (pageSize & 0x1f) != 0) {
                throw new IllegalArgumentException("Invalid DWG section size");
            }
            this.name = name;
            // Copied, so later changes to the caller's array do not alter the pages.
            this.data = data.clone();
            this.pageSize = pageSize;
            this.compressed = compressed;
        }
    }

    public static byte[] write(List<Section> sections, int headerVersion, int drawingCodePage)
            throws IOException {
        // The version must fit the single bytes at offsets 11 and 18, and the code page must fit
        // the unsigned short at offset 19.
        if (sections == null || sections.isEmpty() || sections.size() > 64
                || headerVersion < 0 || headerVersion > 255
                || drawingCodePage < 1 || drawingCodePage > 65535) {
            throw new IOException("Invalid AC1027 container metadata");
        }
        List<Section> all = new ArrayList<>(sections);
        Set<String> names = new HashSet<>();
        // Summed as a long and checked after each section, so an oversized input fails before any
        // output is built.
        long total = 0;
        for (Section section : all) {
            if (section == null || !names.add(section.name)) {
                throw new IOException("Duplicate/null DWG section");
            }
            total += section.data.length;
            if (total > MAX_BYTES) {
                throw new IOException("DWG section budget exceeded");
            }
        }
        for (String required : new String[] {"AcDb:Header", "AcDb:Classes",
                "AcDb:SummaryInfo", "AcDb:Preview", "AcDb:AppInfo", "AcDb:AcDbObjects", "AcDb:Handles"}) {
            if (!names.contains(required)) {
                throw new IOException("Missing DWG section: " + required);
            }
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Reserves the prefix that is patched at the end; page addresses count from the start of
        // the file, this prefix included.
        output.write(new byte[256]);
        List<Page> pages = new ArrayList<>();
        List<Description> descriptions = new ArrayList<>();
        for (Section section : all) {
            Description description = new Description();
            description.section = section;
            // Ids count down: with 7 sections the first gets 7 and the last gets 1.
            description.id = all.size() - descriptions.size();
            descriptions.add(description);
            // A section with empty data gets no pages but still gets a map row; address() rejects
            // it if it is Preview, SummaryInfo or AppInfo.
            for (int start = 0; start < section.data.length; start += section.pageSize) {
                int unpacked = Math.min(section.pageSize, section.data.length - start);
                // The last chunk is zero-padded to a full page: 100 bytes with pageSize 64 gives a
                // second chunk of 36 data bytes and 28 zeros.
                byte[] logical = new byte[section.pageSize];
                System.arraycopy(section.data, start, logical, 0, unpacked);
                byte[] packed = section.compressed ? DwgLz77.compress(logical) : logical;
                Page page = new Page();
                page.number = pages.size() + 1;
                page.address = output.size();
                page.offset = start;
                page.compressedSize = packed.length;
                // Counts the 32-byte header and rounds up to 32: 100 packed bytes give 132, which
                // rounds to 160.
                page.size = aligned(0x20 + packed.length);
                ByteBuffer data = little(0x20);
                // The int at offset 24 stays zero here so the header checksum can be taken over
                // it; the data checksum is stored at offset 28.
                data.putInt(0x4163043B).putInt(description.id).putInt(packed.length).putInt(page.size)
                        .putLong(start).putInt(0).putInt(checksum(0, packed));
                // The header checksum is seeded with the data checksum and covers the unmasked
                // header, so masking has to follow it.
                data.putInt(24, checksum(checksum(0, packed), data.array()));
                // Page header is masked with a value depending on its address
                int mask = 0x4164536b ^ page.address;
                for (int off = 0; off < 0x20; off += 4) {
                    data.putInt(off, data.getInt(off) ^ mask);
                }
                output.write(data.array());
                output.write(packed);
                pad(output, page.size - 0x20 - packed.length);
                pages.add(page);
                description.pages.add(page);
                // Checked after each page, so output that grows too large stops early.
                checkBudget(output.size());
            }
        }
        ByteArrayOutputStream mapData = new ByteArrayOutputStream();
        ByteBuffer head = little(20);
        // Section-map head: the section count, 2, PAGE, 0 and the section count again.
        head.putInt(descriptions.size()).putInt(2).putInt(PAGE).putInt(0)
                .putInt(descriptions.size());
        mapData.write(head.array());
        for (Description d : descriptions) {
            ByteBuffer row = little(96);
            // Each row holds 32 numeric bytes, then the ASCII name, with the rest left zero; a
            // 16-byte record follows for each of the section's pages, in page order.
            row.putLong(d.section.data.length).putInt(d.pages.size()).putInt(d.section.pageSize)
                    .putInt(1).putInt(d.section.compressed ? 2 : 1).putInt(d.id).putInt(0);
            row.put(d.section.name.getBytes(StandardCharsets.US_ASCII));
            mapData.write(row.array());
            for (Page page : d.pages) {
                ByteBuffer record = little(16)
                        .putInt(page.number).putInt(page.compressedSize).putLong(page.offset);
                mapData.write(record.array());
            }
        }
        // writeMap leaves the page number at 0, so it is assigned here.
        Page map = writeMap(output, 0x4163003B, mapData.toByteArray());
        map.number = pages.size() + 1;
        pages.add(map);
        // The page map lists itself, so its size is computed before it is written
        Page mapTable = new Page();
        mapTable.number = pages.size() + 1;
        mapTable.address = output.size();
        // Only the length matters, because literalLz77's output length depends only on its input
        // length; the +1 counts the page map's own entry.
        byte[] mapTableStored = new byte[8 * (pages.size() + 1)];
        mapTable.size = aligned(20 + literalLz77(mapTableStored).length);
        pages.add(mapTable);
        ByteBuffer mappingData = little(8 * pages.size());
        for (Page page : pages) {
            mappingData.putInt(page.number).putInt(page.size);
        }
        Page written = writeMap(output, 0x41630E3B, mappingData.array());
        if (written.size != mapTable.size) {
            throw new IOException("DWG map size mismatch");
        }
        // The int at 0x68 is still zero when CRC32 runs over the whole header; the CRC is then
        // stored in that slot.
        ByteBuffer header = little(0x6c);
        header.put("AcFssFcAJMB\0".getBytes(StandardCharsets.US_ASCII));
        header.putInt(0).putInt(0x6c).putInt(4).putInt(0).putInt(0).putInt(0)
                .putInt(1).putInt(mapTable.number).putLong(output.size() - 256L).putLong(output.size())
                .putInt(0).putInt(pages.size()).putInt(32).putInt(128).putInt(64)
                .putInt(mapTable.number).putLong(mapTable.address - 256L)
                .putInt(map.number).putInt(pages.size()).putInt(0).putInt(0);
        CRC32 fileCrc = new CRC32();
        fileCrc.update(header.array());
        header.putInt(0x68, (int) fileCrc.getValue());
        // Masking follows the CRC, so the stored CRC covers the plain header.
        for (int i = 0; i < header.capacity(); i++) {
            header.array()[i] ^= MAGIC[i];
        }
        output.write(header.array());
        checkBudget(output.size());
        // The fixed fields are written into the result's reserved zeros after the byte array is
        // taken.
        byte[] result = output.toByteArray();
        ByteBuffer fileHeader = ByteBuffer.wrap(result).order(ByteOrder.LITTLE_ENDIAN);
        fileHeader.put("AC1027".getBytes(StandardCharsets.US_ASCII));
        fileHeader.put(11, (byte) headerVersion);
        fileHeader.put(12, (byte) 3);
        // Offsets 13, 32 and 44 receive the payload addresses of the Preview, SummaryInfo and
        // AppInfo sections.
        fileHeader.putInt(13, address(descriptions, "AcDb:Preview"));
        fileHeader.put(17, (byte) 0x21);
        fileHeader.put(18, (byte) headerVersion);
        fileHeader.putShort(19, (short) drawingCodePage);
        fileHeader.putInt(32, address(descriptions, "AcDb:SummaryInfo"));
        fileHeader.putInt(40, 128);
        fileHeader.putInt(44, address(descriptions, "AcDb:AppInfo"));
        // The header fills offsets 128 to 235, and MAGIC fills 236 to 255, so the prefix ends
        // exactly at 256.
        System.arraycopy(header.array(), 0, result, 128, 0x6c);
        System.arraycopy(MAGIC, 236, result, 236, 20);
        return result;
    }

    /**
     * Returns the address of the named section's first payload byte, just past its 32-byte page
     * header, or fails if that section is missing or has no pages.
     */
    private static int address(List<Description> descriptions, String name) throws IOException {
        for (Description d : descriptions) {
            if (d.section.name.equals(name)) {
                if (d.pages.isEmpty()) {
                    throw new IOException("Empty addressed DWG section: " + name);
                }
                return d.pages.get(0).address + 0x20;
            }
        }
        throw new IOException("Missing addressed DWG section: " + name);
    }

    /**
     * Writes a 20-byte header and a literal-only LZ77 body; the checksum covers the header with
     * its last slot still zero, then chains over the packed bytes.
     */
    private static Page writeMap(ByteArrayOutputStream output, int type, byte[] unpacked)
            throws IOException {
        byte[] packed = literalLz77(unpacked);
        ByteBuffer header = little(20);
        header.putInt(type).putInt(unpacked.length).putInt(packed.length).putInt(2).putInt(0);
        header.putInt(16, checksum(checksum(0, header.array()), packed));
        Page page = new Page();
        page.address = output.size();
        page.size = aligned(20 + packed.length);
        output.write(header.array());
        output.write(packed);
        pad(output, page.size - 20 - packed.length);
        checkBudget(output.size());
        return page;
    }

    // Encodes the bytes as a single LZ77 literal run followed by the end marker
    static byte[] literalLz77(byte[] bytes) throws IOException {
        // Inputs under 4 bytes are refused, since the short form stores length minus 3 in one
        // byte.
        if (bytes.length < 4 || bytes.length > MAX_BYTES) {
            throw new IOException("Invalid literal page size");
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        // A 10-byte input writes 7; a 600-byte input leaves 582, which writes 0, 0, 0 and then 72.
        if (bytes.length <= 18) {
            packed.write(bytes.length - 3);
        } else {
            packed.write(0);
            int remaining = bytes.length - 0x12;
            while (remaining > 255) {
                packed.write(0);
                remaining -= 255;
            }
            packed.write(remaining);
        }
        packed.write(bytes);
        packed.write(0x11);
        packed.write(0);
        packed.write(0);
        return packed.toByteArray();
    }

    /**
     * Adler-32 style sums: a seed of 0 and the data {1, 2} give low 3 and high 4, so the result is
     * 0x40003; empty data returns the seed.
     */
    static int checksum(int seed, byte[] data) {
        long low = seed & 0xffff;
        long high = seed >>> 16;
        for (int start = 0; start < data.length; start += 5552) {
            int end = Math.min(data.length, start + 5552);
            for (int i = start; i < end; i++) {
                low += data[i] & 0xff;
                high += low;
            }
            // Reduced after each block of at most 5552 bytes.
            low %= 65521;
            high %= 65521;
        }
        return (int) ((high << 16) | low);
    }

    /**
     * Placement of one written page; number is 1-based in write order, and offset is where the
     * chunk starts in its section's data.
     */
    private static final class Page {
        int number;
        int address;
        int size;
        int compressedSize;
        long offset;
    }

    /**
     * Links a section to its id and to the pages it produced.
     */
    private static final class Description {
        Section section;
        int id;
        List<Page> pages = new ArrayList<>();
    }

    private DwgFileContainer() {
    }

    private static ByteBuffer little(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }
    private static int aligned(int size) {
        // Rounds up to a multiple of 32: 33 gives 64 and 32 stays 32.
        return (size + 31) & ~31;
    }

    private static void pad(ByteArrayOutputStream output, int bytes) {
        for (int i = 0; i < bytes; i++) {
            // Padding repeats MAGIC from index 0, wrapping after 256 bytes.
            output.write(MAGIC[i & 255]);
        }
    }

    private static void checkBudget(int bytes) throws IOException {
        if (bytes > MAX_BYTES) {
            throw new IOException("DWG file budget exceeded before publication");
        }
    }

    // Pseudo-random sequence from a linear congruential generator seeded with 1
    private static byte[] magic() {
        byte[] result = new byte[256];
        int seed = 1;
        for (int i = 0; i < result.length; i++) {
            // The int arithmetic wraps modulo 2^32, and the byte cast keeps bits 16 to 23.
            seed = seed * 214013 + 2531011;
            result[i] = (byte) (seed >>> 16);
        }
        return result;
    }
}

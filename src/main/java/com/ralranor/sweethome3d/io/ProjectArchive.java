package com.ralranor.sweethome3d.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

final class ProjectArchive {
    static final String MANIFEST = "Zavia/Manifest.mf";
    static final long MAX_ENTRY = 512L << 20;
    static final long MAX_TOTAL = 2L << 30;
    static final int MAX_ENTRIES = 100_000;
    static final long MAX_DIRECTORY = 64L << 20;

    static MessageDigest digest() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    static void checkName(String name) throws IOException {
        if (name.length() == 0 || name.startsWith("/") || name.indexOf('\\') >= 0 || name.indexOf(':') >= 0
                || name.indexOf('\u0000') >= 0) {
            throw new LimitException("Unsafe ZIP entry path: " + name);
        }
        for (String part : name.split("/")) {
            if ("..".equals(part) || ".".equals(part)) {
                throw new LimitException("Unsafe ZIP path: " + name);
            }
        }
    }

    static String validate(File source) throws IOException {
        Inspection inspection = inspect(source);
        if (!inspection.issues.isEmpty()) {
            throw new RecoverableArchiveException(inspection);
        }
        return inspection.authority;
    }

    static long entryLimit(String name) {
        return "Home".equals(name) || "Home.xml".equals(name) ? MAX_DIRECTORY
                : MANIFEST.equals(name) || "ContentDigests".equals(name) ? 16L << 20 : MAX_ENTRY;
    }

    static Inspection inspect(File source) throws IOException {
        Inspection result = new Inspection();
        try (InputStream in = new FileInputStream(source)) {
            if (in.read() == 'P' && in.read() == 'K') {
                if (source.length() > MAX_TOTAL) {
                    throw new IOException("Project archive exceeds 2 GiB limit");
                }
                checkDirectory(source);
                try (ZipFile zip = new ZipFile(source)) {
                    if (zip.size() > MAX_ENTRIES) {
                        throw new IOException("Too many ZIP entries (limit " + MAX_ENTRIES + ")");
                    }
                    Set<String> names = new LinkedHashSet<String>();
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    long expanded = 0;
                    while (entries.hasMoreElements()) {
                        ZipEntry entry = entries.nextElement();
                        checkName(entry.getName());
                        if (!names.add(entry.getName())) {
                            throw new IOException("Duplicate ZIP entry: " + entry.getName());
                        }
                        if (entry.getSize() < 0 || entry.getSize() > entryLimit(entry.getName())) {
                            throw new IOException("ZIP entry exceeds limit: " + entry.getName());
                        }
                        expanded += entry.getSize();
                        if (expanded > MAX_TOTAL) {
                            throw new IOException("Expanded ZIP exceeds 2 GiB limit");
                        }
                    }
                    ZipEntry manifestEntry = zip.getEntry(MANIFEST);
                    if (manifestEntry == null) {
                        return result;
                    }
                    Manifest manifest;
                    try (InputStream manifestIn = new BoundedInput(zip.getInputStream(manifestEntry),
                            entryLimit(MANIFEST))) {
                        manifest = new Manifest(manifestIn);
                    }
                    Attributes attributes = manifest.getMainAttributes();
                    if (!"1".equals(attributes.getValue("Zavia-Container-Version"))
                            || !"1".equals(attributes.getValue("Zavia-Model-Schema"))) {
                        throw new IOException("Unsupported future Zavia container/model schema; original unchanged");
                    }
                    result.authority = attributes.getValue("Zavia-Authority");
                    if (!("Home".equals(result.authority) || "Home.xml".equals(result.authority))
                            || !names.contains(result.authority)
                            || !manifest.getEntries().containsKey(result.authority)) {
                        throw new IOException("Missing or unsupported authoritative document representation");
                    }
                    if (manifest.getEntries().size() >= MAX_ENTRIES) {
                        throw new IOException("Too many manifest entries");
                    }
                    for (String name : manifest.getEntries().keySet()) {
                        checkName(name);
                        if (!names.contains(name)) {
                            result.issues.put(name, "missing entry");
                        }
                    }
                    names.remove(MANIFEST);
                    byte[] buffer = new byte[64 << 10];
                    for (String name : names) {
                        Attributes entryAttributes = manifest.getAttributes(name);
                        if (entryAttributes == null) {
                            result.issues.put(name, "unmanifested entry omitted");
                            continue;
                        }
                        ZipEntry entry = zip.getEntry(name);
                        MessageDigest messageDigest = digest();
                        CRC32 crc = new CRC32();
                        long size = 0;
                        try (InputStream entryIn = new BoundedInput(zip.getInputStream(entry), entryLimit(name))) {
                            int read;
                            while ((read = entryIn.read(buffer)) != -1) {
                                size += read;
                                if (size > entry.getSize()) {
                                    throw new LimitException("ZIP expanded size mismatch: " + name);
                                }
                                if (Thread.currentThread().isInterrupted()) {
                                    throw new InterruptedIOException("Integrity check interrupted");
                                }
                                messageDigest.update(buffer, 0, read);
                                crc.update(buffer, 0, read);
                            }
                        } catch (LimitException e) {
                            throw e;
                        } catch (InterruptedIOException e) {
                            throw e;
                        } catch (IOException e) {
                            result.issues.put(name, "unreadable ZIP entry");
                            continue;
                        }
                        if (!Long.toString(size).equals(entryAttributes.getValue("Size")) || size != entry.getSize()
                                || crc.getValue() != entry.getCrc()
                                || !Base64.getEncoder().encodeToString(messageDigest.digest())
                                .equals(entryAttributes.getValue("SHA-256-Digest"))) {
                            result.issues.put(name, "size, CRC or SHA-256 mismatch");
                        } else {
                            result.valid.add(name);
                        }
                    }
                    if (!result.valid.contains(result.authority)) {
                        throw new IOException("Authoritative representation is damaged; no fallback or reconstruction attempted");
                    }
                }
            }
        }
        return result;
    }

    /**
     * Validates the actual physical ZIP directory before ZipFile trusts the
     * EOCD. The metadata cap is checked before seeking, and every variable-length
     * header is read only after its fixed part has been proven to fit.
     */
    static void checkDirectory(File source) throws IOException {
        if (source.length() > MAX_TOTAL) {
            throw new LimitException("ZIP raw file exceeds 2 GiB limit");
        }
        try (RandomAccessFile raf = new RandomAccessFile(source, "r")) {
            int tailSize = (int) Math.min(raf.length(), 65_557);
            byte[] tail = new byte[tailSize];
            long tailStart = raf.length() - tailSize;
            raf.seek(tailStart);
            raf.readFully(tail);
            int eocd = -1;
            for (int i = tail.length - 22; i >= 0; i--) {
                if (tail[i] == 'P' && tail[i + 1] == 'K' && tail[i + 2] == 5 && tail[i + 3] == 6
                        && 22 + unsigned16(tail, i + 20) + i == tail.length) {
                    eocd = i;
                    break;
                }
            }
            if (eocd < 0) {
                throw new IOException("Missing or unsupported ZIP end directory");
            }
            if (unsigned16(tail, eocd + 4) != 0 || unsigned16(tail, eocd + 6) != 0) {
                throw new IOException("Split ZIP archives are not supported");
            }
            long total = unsigned16(tail, eocd + 10);
            long size = unsigned32(tail, eocd + 12);
            long offset = unsigned32(tail, eocd + 16);
            if (total == 0xffff || size == 0xffff_ffffL || offset == 0xffff_ffffL) {
                long locatorOffset = tailStart + eocd - 20;
                if (locatorOffset < 0) {
                    throw new IOException("Missing ZIP64 locator");
                }
                raf.seek(locatorOffset);
                if (Integer.reverseBytes(raf.readInt()) != 0x07064b50 || Integer.reverseBytes(raf.readInt()) != 0) {
                    throw new IOException("Invalid ZIP64 locator");
                }
                long zip64Offset = Long.reverseBytes(raf.readLong());
                if (Integer.reverseBytes(raf.readInt()) != 1 || zip64Offset < 0 || zip64Offset > locatorOffset - 56) {
                    throw new IOException("Invalid ZIP64 record offset");
                }
                raf.seek(zip64Offset);
                if (Integer.reverseBytes(raf.readInt()) != 0x06064b50) {
                    throw new IOException("Invalid ZIP64 end directory");
                }
                raf.seek(zip64Offset + 16);
                if (Integer.reverseBytes(raf.readInt()) != 0 || Integer.reverseBytes(raf.readInt()) != 0) {
                    throw new IOException("Split ZIP64 is not supported");
                }
                raf.seek(zip64Offset + 32);
                total = Long.reverseBytes(raf.readLong());
                size = Long.reverseBytes(raf.readLong());
                offset = Long.reverseBytes(raf.readLong());
            }
            if (total < 0 || total > MAX_ENTRIES || size < 0 || size > MAX_DIRECTORY) {
                throw new LimitException("ZIP directory entry count/64 MiB metadata limit exceeded");
            }
            if (offset < 0 || offset > raf.length() || size > raf.length() - offset) {
                throw new IOException("ZIP directory outside archive");
            }
            long position = offset;
            long observed = 0;
            long end = offset + size;
            while (position < end) {
                if (end - position < 46) {
                    throw new IOException("Truncated ZIP directory record");
                }
                raf.seek(position);
                if (Integer.reverseBytes(raf.readInt()) != 0x02014b50) {
                    throw new IOException("Unsupported ZIP directory record");
                }
                raf.seek(position + 28);
                long name = Short.reverseBytes(raf.readShort()) & 0xffff;
                long extra = Short.reverseBytes(raf.readShort()) & 0xffff;
                long comment = Short.reverseBytes(raf.readShort()) & 0xffff;
                long next = 46 + name + extra + comment;
                if (next > end - position) {
                    throw new IOException("Truncated ZIP directory name/extra/comment");
                }
                position += next;
                observed++;
                if (observed > MAX_ENTRIES) {
                    throw new LimitException("Actual ZIP directory count exceeds limit");
                }
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("ZIP directory inspection interrupted");
                }
            }
            if (observed != total) {
                throw new IOException("ZIP directory count differs from end record");
            }
        }
    }

    private static int unsigned16(byte[] data, int offset) {
        return (data[offset] & 0xff) | ((data[offset + 1] & 0xff) << 8);
    }

    private static long unsigned32(byte[] data, int offset) {
        return (unsigned16(data, offset) | ((long) unsigned16(data, offset + 2) << 16));
    }

    static void writeRecoveryCandidate(File source, File target, Inspection inspection) throws IOException {
        try (ZipFile zip = new ZipFile(source); Output out = new Output(new FileOutputStream(target),
                        "Home".equals(inspection.authority))) {
            byte[] buffer = new byte[64 << 10];
            out.setLevel(1);
            for (String name : inspection.valid) {
                out.putNextEntry(new ZipEntry(name));
                try (InputStream in = new BoundedInput(zip.getInputStream(zip.getEntry(name)), entryLimit(name))) {
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedIOException("Recovery interrupted");
                        }
                        out.write(buffer, 0, read);
                    }
                }
                out.closeEntry();
            }
        }
        validate(target);
    }

    static final class LimitException extends IOException {
        LimitException(String message) {
            super(message);
        }
    }

    static final class Inspection {
        String authority;
        final Set<String> valid = new LinkedHashSet<String>();
        final Map<String, String> issues = new LinkedHashMap<String, String>();

        String report() {
            StringBuilder builder = new StringBuilder("Zavia archive recovery: original is unchanged.\n");
            for (Map.Entry<String, String> entry : issues.entrySet()) {
                builder.append(entry.getKey()).append(" : ").append(entry.getValue()).append('\n');
            }
            return builder.toString();
        }
    }

    static final class RecoverableArchiveException extends IOException {
        final Inspection inspection;

        RecoverableArchiveException(Inspection inspection) {
            super("Project integrity failure; explicit recovery in a separate copy required\n" + inspection.report());
            this.inspection = inspection;
        }
    }

    static final class BoundedInput extends FilterInputStream {
        private long remaining;

        BoundedInput(InputStream in, long limit) {
            super(in);
            remaining = limit;
        }

        @Override
        public int read() throws IOException {
            int result = super.read();
            if (result != -1 && --remaining < 0) {
                throw new LimitException("Project input exceeds byte limit");
            }
            return result;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int result = in.read(buffer, offset, (int) Math.min(length, Math.max(1, remaining + 1)));
            if (result > 0 && (remaining -= result) < 0) {
                throw new LimitException("Project input exceeds byte limit");
            }
            return result;
        }

        @Override
        public long skip(long n) throws IOException {
            long skipped = 0;
            byte[] buffer = new byte[8192];
            while (skipped < n) {
                int read = read(buffer, 0, (int) Math.min(buffer.length, n - skipped));
                if (read == -1) {
                    break;
                }
                skipped += read;
            }
            return skipped;
        }
    }

    static final class Output extends ZipOutputStream {
        private final Manifest manifest = new Manifest();
        private MessageDigest digest;
        private String current;
        private long size;
        private long total;
        private int entries;
        private long directoryBytes;
        private boolean finished;

        Output(OutputStream out, boolean homeAuthority) throws IOException {
            super(out);
            Attributes attributes = manifest.getMainAttributes();
            attributes.putValue("Manifest-Version", "1.0");
            attributes.putValue("Zavia-Container-Version", "1");
            attributes.putValue("Zavia-Model-Schema", "1");
            attributes.putValue("Zavia-Authority", homeAuthority ? "Home" : "Home.xml");
            attributes.putValue("Zavia-Revision", UUID.randomUUID().toString());
        }

        @Override
        public void putNextEntry(ZipEntry entry) throws IOException {
            closeEntry();
            checkName(entry.getName());
            if (++entries > MAX_ENTRIES) {
                throw new LimitException("Too many output ZIP entries");
            }
            directoryBytes += 46L + entry.getName().getBytes("UTF-8").length
                    + (entry.getExtra() == null ? 0 : entry.getExtra().length)
                    + (entry.getComment() == null ? 0 : entry.getComment().getBytes("UTF-8").length);
            if (directoryBytes > MAX_DIRECTORY) {
                throw new LimitException("ZIP output directory exceeds 64 MiB limit");
            }
            super.putNextEntry(entry);
            current = entry.getName();
            size = 0;
            if (!finished) {
                digest = ProjectArchive.digest();
            }
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            if (current != null && (size + length > entryLimit(current) || total + length > MAX_TOTAL)) {
                throw new LimitException("Project output exceeds entry/total byte limit: " + current);
            }
            super.write(buffer, offset, length);
            size += length;
            total += length;
            if (digest != null) {
                digest.update(buffer, offset, length);
            }
        }

        @Override
        public void write(int b) throws IOException {
            write(new byte[]{(byte) b}, 0, 1);
        }

        @Override
        public void closeEntry() throws IOException {
            super.closeEntry();
            if (digest != null) {
                Attributes attributes = new Attributes();
                attributes.putValue("SHA-256-Digest", Base64.getEncoder().encodeToString(digest.digest()));
                attributes.putValue("Size", Long.toString(size));
                manifest.getEntries().put(current, attributes);
                digest = null;
            }
            current = null;
        }

        @Override
        public void finish() throws IOException {
            if (!finished) {
                closeEntry();
                finished = true;
                putNextEntry(new ZipEntry(MANIFEST));
                manifest.write(this);
                closeEntry();
            }
            super.finish();
        }
    }

    static final class Input extends ZipInputStream {
        private final Set<String> names = new HashSet<String>();
        private long total;
        private long size;
        private String current;

        Input(InputStream in) {
            super(new BoundedInput(in, MAX_TOTAL));
        }

        @Override
        public ZipEntry getNextEntry() throws IOException {
            ZipEntry entry = super.getNextEntry();
            if (entry != null) {
                checkName(entry.getName());
                if (!names.add(entry.getName())) {
                    throw new LimitException("Duplicate ZIP local entry: " + entry.getName());
                }
                if (names.size() > MAX_ENTRIES) {
                    throw new LimitException("Too many ZIP local entries");
                }
                if (entry.getSize() > entryLimit(entry.getName())) {
                    throw new LimitException("ZIP declared entry size exceeds limit");
                }
                current = entry.getName();
                size = 0;
            } else {
                current = null;
            }
            return entry;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int result = super.read(buffer, offset, length);
            if (result > 0) {
                size += result;
                total += result;
                if (current == null || size > entryLimit(current) || total > MAX_TOTAL) {
                    throw new LimitException("ZIP actual expansion exceeds entry/total limit");
                }
                if (Thread.currentThread().isInterrupted()) {
                    throw new InterruptedIOException("ZIP read interrupted");
                }
            }
            return result;
        }
    }
}

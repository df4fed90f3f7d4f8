/*
 * Holds a private copy of exported bytes and writes them out in one of three ways: to a caller's
 * stream, to a file that must not exist yet, or by publishing them into a directory. `write` is
 * the single place the bytes are emitted, so `writeNew` and `publishNew` both delegate to it.
 */
package com.ralranor.sweethome3d.swing;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class CadExportFile {
    private final byte[] bytes;

    public CadExportFile(byte[] bytes) {
        // The array is cloned so that later changes to the caller's array cannot alter what gets
        // written.
        this.bytes = bytes.clone();
    }

    public void write(OutputStream output) throws IOException {
        output.write(this.bytes);
    }

    public void writeNew(Path file) throws IOException {
        // `CREATE_NEW` makes the open fail if the file already exists, so an existing file is
        // never overwritten.
        try (OutputStream output = Files.newOutputStream(file, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
            write(output);
        }
    }

    public void publishNew(Path file) throws IOException {
        Path absolute = file.toAbsolutePath();
        // The temporary file is created in this resolved real directory, which is the same
        // directory the target is resolved in, so both sit side by side for the hard link.
        Path directory = absolute.getParent().toRealPath();
        Path target = directory.resolve(absolute.getFileName());
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            throw new FileAlreadyExistsException(target.toString());
        }
        // Write to a synced temporary file, then hard-link it so the target appears complete or not at all
        Path temporary = Files.createTempFile(directory, ".zavia-cad-", ".tmp");
        try {
            try (OutputStream output = Files.newOutputStream(temporary,
                    StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
                write(output);
            }
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                // `force(true)` flushes both content and metadata to storage before the link makes
                // the file visible.
                channel.force(true);
            }
            Files.createLink(target, temporary);
        } finally {
            // Only the temporary name is removed, so after a successful link the target still
            // holds the data.
            Files.deleteIfExists(temporary);
        }
    }
}

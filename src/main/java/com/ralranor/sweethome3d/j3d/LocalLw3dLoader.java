/*
 * Loads LightWave scene files from local URLs only, passing the inherited loader a file path. When
 * the URL names an entry inside a JAR, every entry of that archive is unpacked into a new
 * temporary folder, and the scene entry's path is resolved inside that folder. Unpacking is
 * bounded by checks on entry paths, entry count and total bytes. A plain local URL is turned
 * straight into a file. Any failure is reported as a FileNotFoundException, and a partly filled
 * folder is deleted.
 */
package com.ralranor.sweethome3d.j3d;

import com.ralranor.sweethome3d.tools.OperatingSystem;
import com.ralranor.sweethome3d.tools.URLContent;
import com.sun.j3d.loaders.Scene;
import com.sun.j3d.loaders.lw3d.Lw3dLoader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * LWS loader that only reads local files. Scenes stored in a JAR entry are extracted with their
 * sibling resources into a temporary folder, so materials and textures can be opened as siblings.
 */
public class LocalLw3dLoader extends Lw3dLoader {
    @Override
    public Scene load(URL url) throws FileNotFoundException {
        // Stays null for non-JAR URLs, so the finally block has nothing to remove.
        Path bundle = null;
        // Turns true only after the inherited load returns, so the finally block deletes the
        // unpacked folder on any failure but keeps it for a loaded scene, leaving it to the
        // deleteOnExit registrations.
        boolean complete = false;
        try {
            URLContent.requireLocalURL(url);
            URLContent content = new URLContent(url);
            File scene;
            if (content.isJAREntry()) {
                File tempFile = OperatingSystem.createTemporaryFile("local-lws-", ".tmp");
                // The folder is named after a fresh temporary file plus ".resources";
                // createDirectory fails if that path already exists, so unpacking never writes
                // into an existing folder.
                bundle = Files.createDirectory(new File(tempFile.getParentFile(), tempFile.getName() + ".resources").toPath());
                bundle.toFile().deleteOnExit();
                Set<Path> entries = new HashSet<Path>();
                long total = 0;
                try (ZipInputStream zipStream = new ZipInputStream(new URLContent(content.getJAREntryURL()).openStream())) {
                    ZipEntry entry;
                    byte[] buffer = new byte[64*1024];
                    while ((entry = zipStream.getNextEntry()) != null) {
                        // Backslashes become slashes so Windows-style names map to subfolders, and
                        // normalize folds away ".." segments before the containment check.
                        Path target = bundle.resolve(entry.getName().replace('\\', '/')).normalize();
                        // Rejects any entry that resolves outside the folder, any second entry
                        // with the same normalized target, and any entry after the 100,000th.
                        if (!target.startsWith(bundle) || !entries.add(target) || entries.size() > 100_000) {
                            throw new IOException("Invalid local LWS archive entry");
                        }
                        Path folder;
                        if (entry.isDirectory()) {
                            folder = target;
                        } else {
                            folder = target.getParent();
                        }
                        Files.createDirectories(folder);
                        Path current = bundle;
                        // Registers every folder from the bundle down for deletion at exit; the
                        // JVM deletes in reverse registration order, so deeper folders go before
                        // their parents.
                        for (Path part : bundle.relativize(folder)) {
                            current = current.resolve(part);
                            current.toFile().deleteOnExit();
                        }
                        if (!entry.isDirectory()) {
                            target.toFile().deleteOnExit();
                            try (OutputStream output = Files.newOutputStream(target)) {
                                int read;
                                // The zip stream yields only the current entry's bytes and returns
                                // -1 at its end.
                                while ((read = zipStream.read(buffer)) != -1) {
                                    total += read;
                                    // The total is never reset between entries, so 536870912 bytes
                                    // (512 MiB) caps the whole archive, not each entry.
                                    if (total > 536870912L) {
                                        throw new IOException("Local LWS archive exceeds content limit");
                                    }
                                    output.write(buffer, 0, read);
                                }
                            }
                        }
                    }
                }
                // The entry name is percent-encoded; "+" is turned into "%2B" first so that
                // URLDecoder keeps it as a literal plus instead of a space, e.g. "a+b%20c.lws"
                // becomes "a+b c.lws".
                Path scenePath = bundle.resolve(URLDecoder.decode(content.getJAREntryName().replace("+", "%2B"), "UTF-8")).normalize();
                if (!scenePath.startsWith(bundle)) {
                    throw new IOException("Invalid local LWS scene path");
                }
                scene = scenePath.toFile();
            } else {
                scene = new File(url.toURI());
            }
            // The absolute path lets the inherited loader find materials and textures next to the
            // scene file.
            Scene result = super.load(scene.getAbsolutePath());
            complete = true;
            return result;
        } catch (Exception ex) {
            // Every failure is wrapped, including the local-URL check, URI conversion and
            // extraction errors, and the cause is kept.
            FileNotFoundException error = new FileNotFoundException("Local LWS scene/resources required; no remote acquisition");
            error.initCause(ex);
            throw error;
        } finally {
            if (!complete && bundle != null) {
                try (Stream<Path> paths = Files.walk(bundle)) {
                    // Reverse path order visits children before their parents, so each folder is
                    // empty when it is deleted; failed deletes are ignored.
                    paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                } catch (IOException ignored) {
                }
            }
        }
    }
}

/*
 * Checks that the native renderer's backend check passes in this JVM and that its library is found
 * in the reported directory. It also runs FilamentProbe in a child JVM whose library directory,
 * set through the zavia.filament.dir property, is an empty temporary directory. That run must exit
 * with code 1 and print, as its last line, a failure line naming libzavia-filament.so.
 */
package com.ralranor.sweethome3d.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Runs the compatibility probe of the 3D renderer in a child JVM.
 */
public class FilamentProbeTest {
  @Test
  public void testCheckBackendPassesWithRendererBuiltBesideClasses() {
    // Must not throw here; the next assertion then requires the library file in the directory the
    // bridge reports.
    FilamentBridge.checkBackend();
    assertTrue(new File(FilamentBridge.getLibraryDirectory(), "libzavia-filament.so").isFile());
  }

  @Test
  public void testProbeReportsMissingLibrary() throws Exception {
    File emptyDir = Files.createTempDirectory("zavia-filament").toFile();
    try {
      // The code source location of FilamentBridge becomes the child's whole class path, so the
      // probe class must be found there too.
      File classes = new File(FilamentBridge.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      ProcessBuilder builder = new ProcessBuilder(
          new File(new File(System.getProperty("java.home"), "bin"), "java").getAbsolutePath(),
          "-Dzavia.filament.dir=" + emptyDir.getAbsolutePath(), "-cp", classes.getAbsolutePath(),
          FilamentProbe.class.getName(), "false");
      // Merges standard error into the output read below, so a failure written to either stream
      // can be the last line.
      builder.redirectErrorStream(true);
      Process process = builder.start();
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      // Reads all output before waitFor, so the child cannot block on a full pipe while the test
      // waits for it to exit.
      try (InputStream input = process.getInputStream()) {
        input.transferTo(output);
      }
      assertEquals(1, process.waitFor());
      // trim drops the final newline, so the last element is the last nonempty line; the pattern
      // splits both LF and CRLF endings.
      String [] lines = output.toString("UTF-8").trim().split("\\r?\\n");
      String last = lines [lines.length - 1];
      assertTrue(last, last.startsWith("ZAVIA_FILAMENT_PROBE_FAILED ") && last.contains("libzavia-filament.so"));
    } finally {
      // delete removes the directory only while it is empty.
      emptyDir.delete();
    }
  }
}

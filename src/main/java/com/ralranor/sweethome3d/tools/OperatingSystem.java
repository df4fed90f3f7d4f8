package com.ralranor.sweethome3d.tools;

import java.io.File;
import java.io.IOException;

/**
 * Facts about the operating system, and temporary files.
 */
public final class OperatingSystem {
  private static final String OS_NAME = System.getProperty("os.name", "");

  private OperatingSystem() {
  }

  public static boolean isMacOSX() {
    return OS_NAME.startsWith("Mac OS X");
  }

  public static boolean isWindows() {
    return OS_NAME.startsWith("Windows");
  }

  public static boolean isLinux() {
    return OS_NAME.startsWith("Linux");
  }

  /**
   * Returns a new temporary file deleted when the program exits.
   */
  public static File createTemporaryFile(String prefix, String suffix) throws IOException {
    File file = File.createTempFile(prefix, suffix);
    file.deleteOnExit();
    return file;
  }
}

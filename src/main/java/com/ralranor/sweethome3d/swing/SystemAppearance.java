/*
 * Reports whether the platform's interface appearance is dark by running a command picked from the
 * os.name property and parsing its text output. isDark chooses the command and pattern for
 * Windows, macOS, or Linux under a GNOME or Unity desktop; any other platform gives false. read
 * runs the command and returns its merged output only on a timely zero exit, otherwise null, so
 * any failed query makes the check give false.
 */
package com.ralranor.sweethome3d.swing;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Detects the dark state of the host platform's interface appearance.
 */
final class SystemAppearance {

  private SystemAppearance() {
  }

  static boolean isDark() {
    String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
    if (osName.startsWith("windows")) {
      String output = read("reg", "query",
          "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize",
          "/v", "AppsUseLightTheme");
      // Dark only when the value is listed as REG_DWORD 0x0; a missing value or any other listing
      // gives false.
      return output != null && output.matches("(?s).*AppsUseLightTheme\\s+REG_DWORD\\s+0x0\\s*.*");
    }
    if (osName.startsWith("mac")) {
      String output = read("/usr/bin/defaults", "read", "-g", "AppleInterfaceStyle");
      // Only a trimmed value equal to Dark, in any case, counts as dark.
      return output != null && "Dark".equalsIgnoreCase(output.trim());
    }
    if (osName.startsWith("linux")) {
      String desktop = System.getenv("XDG_CURRENT_DESKTOP");
      if (desktop != null && (desktop.toLowerCase(Locale.ROOT).contains("gnome")
          || desktop.toLowerCase(Locale.ROOT).contains("unity"))) {
        String colorScheme = read("gsettings", "get", "org.gnome.desktop.interface", "color-scheme");
        // gsettings prints strings in single quotes, hence the quoted literals; an explicit
        // color-scheme decides first.
        if (colorScheme != null && "'prefer-dark'".equals(colorScheme.trim())) {
          return true;
        }
        if (colorScheme != null && ("'prefer-light'".equals(colorScheme.trim())
            || "'default'".equals(colorScheme.trim()))) {
          return false;
        }
        // Fallback for a null or unrecognised color-scheme: a theme name such as 'Adwaita-dark'
        // ends with -dark' and counts as dark.
        String gtkTheme = read("gsettings", "get", "org.gnome.desktop.interface", "gtk-theme");
        return gtkTheme != null && gtkTheme.trim().toLowerCase(Locale.ROOT).endsWith("-dark'");
      }
    }
    return false;
  }

  private static String read(String... command) {
    Process process = null;
    try {
      process = new ProcessBuilder(command).redirectErrorStream(true).start();
      // Closing stdin means the command sees end of input instead of waiting for any.
      process.getOutputStream().close();
      if (process.waitFor(1500, TimeUnit.MILLISECONDS) && process.exitValue() == 0) {
        try (InputStream inputStream = process.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream()) {
          byte [] buffer = new byte [512];
          int count;
          while ((count = inputStream.read(buffer)) != -1) {
            // Output above 4096 bytes is treated as unusable and gives null.
            if (output.size() + count > 4096) {
              return null;
            }
            output.write(buffer, 0, count);
          }
          return output.toString("UTF-8");
        }
      }
    } catch (IOException ex) {
      // Ignore missing or unsupported system tools
    } catch (SecurityException ex) {
      // Ignore restricted execution environments
    } catch (InterruptedException ex) {
      // Restores the interrupt flag for the caller; the method then returns null.
      Thread.currentThread().interrupt();
    } finally {
      if (process != null) {
        // Runs on every path, including success, so no child process is left behind.
        process.destroyForcibly();
        try {
          process.getInputStream().close();
        } catch (IOException ex) {
          // Ignore error when closing system output
        }
        try {
          process.getErrorStream().close();
        } catch (IOException ex) {
          // Ignore error when closing system error
        }
      }
    }
    return null;
  }
}

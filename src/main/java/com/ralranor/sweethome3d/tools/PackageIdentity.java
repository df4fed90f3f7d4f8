package com.ralranor.sweethome3d.tools;

import java.io.File;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the identity of the installed package of Zavia from the name of the package it was
 * installed from, when that name is found beside the program.
 */
public final class PackageIdentity {
  private static final Pattern PACKAGE_NAME = Pattern.compile(
      "^Zavia-(.+)-(?:windows|macos|linux)-(?:x64|arm64)(?:-setup)?--mtr-([a-z2-7]{26})(?: ?\\(\\d+\\))?\\.(?:exe|zip|tar\\.gz)$");

  private PackageIdentity() {
  }

  /**
   * Returns the identity of the package: <code>state</code> is "observed" when a package name
   * was found, with its <code>version</code> and <code>distributionId</code>, and "unavailable"
   * otherwise.
   */
  public static Map<String, String> read() {
    Map<String, String> identity = new LinkedHashMap<String, String>();
    identity.put("state", "unavailable");
    // The package is looked for in the parent and grandparent of the program folder
    File folder = getProgramFolder();
    folder = folder != null ? folder.getParentFile() : null;
    for (int i = 0; folder != null && i < 2; i++, folder = folder.getParentFile()) {
      String [] names = folder.list();
      if (names == null) {
        continue;
      }
      for (String name : names) {
        Matcher matcher = PACKAGE_NAME.matcher(name);
        if (matcher.matches()) {
          identity.put("state", "observed");
          identity.put("version", matcher.group(1));
          identity.put("distributionId", matcher.group(2));
          return identity;
        }
      }
    }
    return identity;
  }

  private static File getProgramFolder() {
    try {
      File source = new File(PackageIdentity.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      return source.getParentFile();
    } catch (URISyntaxException | RuntimeException ex) {
      return null;
    }
  }
}

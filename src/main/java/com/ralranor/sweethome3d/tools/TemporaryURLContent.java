package com.ralranor.sweethome3d.tools;

import java.net.URL;

/**
 * Content of a temporary file, copied into the home when it is saved.
 */
public class TemporaryURLContent extends URLContent {
  private static final long serialVersionUID = 1L;

  public TemporaryURLContent(URL temporaryUrl) {
    super(temporaryUrl);
  }
}

package com.ralranor.sweethome3d.model;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

/**
 * Data of an image, a texture or a model.
 */
public interface Content extends Serializable {
  /**
   * Returns a new stream to read this content.
   */
  public abstract InputStream openStream() throws IOException;
}

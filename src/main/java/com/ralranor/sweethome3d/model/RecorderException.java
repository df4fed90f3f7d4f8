package com.ralranor.sweethome3d.model;

/**
 * Thrown when a home can't be read or written.
 */
public class RecorderException extends Exception {
  private static final long serialVersionUID = 1L;

  public RecorderException(String message) {
    super(message);
  }

  public RecorderException(String message, Throwable cause) {
    super(message, cause);
  }
}

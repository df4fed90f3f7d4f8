/*
 * Carries a home that was read despite damage, together with the content found invalid, so a
 * caller can still use what was recovered.
 */
package com.ralranor.sweethome3d.model;

import java.util.Collections;
import java.util.List;

/**
 * Thrown when a home was read but some of its content is damaged.
 */
public class DamagedHomeRecorderException extends RecorderException {
  private static final long serialVersionUID = 1L;

  private final Home          damagedHome;
  private final List<Content> invalidContent;

  public DamagedHomeRecorderException(Home damagedHome, List<Content> invalidContent) {
    super("Damaged home");
    this.damagedHome = damagedHome;
    // The list is wrapped, not copied, so later changes to the caller's list show through, and a
    // null list throws NullPointerException here.
    this.invalidContent = Collections.unmodifiableList(invalidContent);
  }

  public Home getDamagedHome() {
    return this.damagedHome;
  }

  public List<Content> getInvalidContent() {
    return this.invalidContent;
  }
}

package com.ralranor.sweethome3d.model;

/**
 * An object placed at a level.
 */
public interface Elevatable {
  public abstract Level getLevel();

  /**
   * Returns <code>true</code> if this object is at the given level, or has no level when
   * <code>level</code> is <code>null</code>.
   */
  public abstract boolean isAtLevel(Level level);
}

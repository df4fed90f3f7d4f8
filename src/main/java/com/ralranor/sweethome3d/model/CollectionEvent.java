/*
 * Carries the item added to or deleted from a collection, its index and the kind of change;
 * AssociativeDimensionManager reads the item and type to start or stop following that item.
 */
package com.ralranor.sweethome3d.model;

import java.util.EventObject;

/**
 * Event of an item added to or deleted from a collection.
 */
public class CollectionEvent<T> extends EventObject {
  private static final long serialVersionUID = 1L;

  public enum Type {ADD, DELETE}

  private final T    item;
  private final int  index;
  private final Type type;

  public CollectionEvent(Object source, T item, int index, Type type) {
    super(source);
    this.item = item;
    this.index = index;
    this.type = type;
  }

  public T getItem() {
    return this.item;
  }

  public int getIndex() {
    return this.index;
  }

  public Type getType() {
    return this.type;
  }
}

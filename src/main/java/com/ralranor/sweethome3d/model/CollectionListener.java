package com.ralranor.sweethome3d.model;

import java.util.EventListener;

/**
 * Listener notified of the changes of a collection.
 */
public interface CollectionListener<T> extends EventListener {
  public void collectionChanged(CollectionEvent<T> ev);
}

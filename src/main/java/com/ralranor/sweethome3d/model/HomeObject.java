package com.ralranor.sweethome3d.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An object of a home with a unique id and free properties. A property holds a string or a
 * {@link Content}; its change event is named after its key.
 */
public abstract class HomeObject implements Serializable, Cloneable {
  private static final long serialVersionUID = 1L;

  private String                    id;
  private Map<String, Object>       properties;
  private transient PropertyChangeSupport propertyChangeSupport;

  protected HomeObject(String id) {
    if (id == null) {
      throw new IllegalArgumentException("Id must not be null");
    }
    this.id = id;
  }

  /**
   * Returns a new id made of the given prefix and a random UUID.
   */
  public static String createId(String prefix) {
    return prefix + "-" + UUID.randomUUID();
  }

  public String getId() {
    return this.id;
  }

  /**
   * Returns the string value of the given property, or <code>null</code>.
   */
  public String getProperty(String name) {
    Object value = this.properties != null ? this.properties.get(name) : null;
    return value instanceof String ? (String)value : null;
  }

  /**
   * Returns the content value of the given property, or <code>null</code>.
   */
  public Content getContentProperty(String name) {
    Object value = this.properties != null ? this.properties.get(name) : null;
    return value instanceof Content ? (Content)value : null;
  }

  public boolean isContentProperty(String name) {
    return this.properties != null && this.properties.get(name) instanceof Content;
  }

  /**
   * Sets a string property; <code>null</code> removes it.
   */
  public void setProperty(String name, String value) {
    setPropertyValue(name, value);
  }

  /**
   * Sets a string or content property; <code>null</code> removes it.
   */
  public void setProperty(String name, Object value) {
    if (value != null && !(value instanceof String) && !(value instanceof Content)) {
      throw new IllegalArgumentException("Unsupported property value " + value.getClass());
    }
    setPropertyValue(name, value);
  }

  private void setPropertyValue(String name, Object value) {
    Object oldValue = this.properties != null ? this.properties.get(name) : null;
    if (value == null) {
      if (oldValue == null) {
        return;
      }
      this.properties.remove(name);
      if (this.properties.isEmpty()) {
        this.properties = null;
      }
    } else {
      if (value.equals(oldValue)) {
        return;
      }
      if (this.properties == null) {
        this.properties = new LinkedHashMap<String, Object>();
      }
      this.properties.put(name, value);
    }
    firePropertyChange(name, oldValue, value);
  }

  /**
   * Returns the names of the properties of this object, content properties included.
   */
  public Collection<String> getPropertyNames() {
    return this.properties != null
        ? Collections.unmodifiableCollection(new ArrayList<String>(this.properties.keySet()))
        : Collections.<String>emptyList();
  }

  public void addPropertyChangeListener(PropertyChangeListener listener) {
    getPropertyChangeSupport().addPropertyChangeListener(listener);
  }

  public void removePropertyChangeListener(PropertyChangeListener listener) {
    if (this.propertyChangeSupport != null) {
      this.propertyChangeSupport.removePropertyChangeListener(listener);
    }
  }

  protected void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    getPropertyChangeSupport().addPropertyChangeListener(propertyName, listener);
  }

  protected void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
    if (this.propertyChangeSupport != null) {
      this.propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }
  }

  private PropertyChangeSupport getPropertyChangeSupport() {
    if (this.propertyChangeSupport == null) {
      this.propertyChangeSupport = new PropertyChangeSupport(this);
    }
    return this.propertyChangeSupport;
  }

  protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
    if (this.propertyChangeSupport != null) {
      this.propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }
  }

  /**
   * Returns a copy of this object with a new id of the same prefix.
   */
  public HomeObject duplicate() {
    HomeObject copy = clone();
    int dash = this.id.indexOf('-');
    copy.id = createId(dash > 0 ? this.id.substring(0, dash) : getClass().getSimpleName());
    return copy;
  }

  /**
   * Returns a copy of this object with the same id and properties and no listeners.
   */
  @Override
  public HomeObject clone() {
    try {
      HomeObject clone = (HomeObject)super.clone();
      if (this.properties != null) {
        clone.properties = new LinkedHashMap<String, Object>(this.properties);
      }
      clone.propertyChangeSupport = null;
      return clone;
    } catch (CloneNotSupportedException ex) {
      throw new IllegalStateException(ex);
    }
  }
}

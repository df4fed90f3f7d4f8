package com.ralranor.sweethome3d.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * The preferences of the user, and the localized texts of the program. Texts keyed by a class
 * are read from <code>&lt;Class&gt;.properties</code> beside the class.
 */
public class UserPreferences {
  public enum Property {LANGUAGE, UNIT, APPEARANCE, MAGNETISM_ENABLED, GRID_VISIBLE,
      NEW_WALL_THICKNESS, NEW_WALL_HEIGHT, MCP_BRIDGE_ENABLED}

  /**
   * The appearance of the windows: light, dark, or following the system.
   */
  public enum Appearance {LIGHT, DARK, SYSTEM}

  private final PropertyChangeSupport       propertyChangeSupport = new PropertyChangeSupport(this);
  private final Map<String, ResourceBundle> bundles = new HashMap<String, ResourceBundle>();
  private final File file;
  private String     language = "pt";
  private LengthUnit unit = LengthUnit.CENTIMETER;
  private Appearance appearance = Appearance.SYSTEM;
  private boolean    magnetismEnabled = true;
  private boolean    gridVisible = true;
  private float      newWallThickness = 15;
  private float      newWallHeight = 250;
  private boolean    mcpBridgeEnabled = true;

  /**
   * Creates preferences with default values, that are not stored.
   */
  public UserPreferences() {
    this.file = null;
  }

  /**
   * Creates preferences read from the given file, if it exists, and written to it by
   * {@link #write()}.
   */
  public UserPreferences(File file) {
    this.file = file;
    if (file.isFile()) {
      Properties properties = new Properties();
      try (InputStream in = new FileInputStream(file)) {
        properties.load(in);
      } catch (IOException ex) {
        // Unreadable preferences keep their default values
      }
      this.unit = value(LengthUnit.class, properties.getProperty("unit"), this.unit);
      this.appearance = value(Appearance.class, properties.getProperty("appearance"), this.appearance);
      this.magnetismEnabled = !"false".equals(properties.getProperty("magnetismEnabled"));
      this.gridVisible = !"false".equals(properties.getProperty("gridVisible"));
      this.mcpBridgeEnabled = !"false".equals(properties.getProperty("mcpBridgeEnabled"));
      this.newWallThickness = number(properties.getProperty("newWallThickness"), this.newWallThickness);
      this.newWallHeight = number(properties.getProperty("newWallHeight"), this.newWallHeight);
    }
  }

  private static <E extends Enum<E>> E value(Class<E> type, String name, E defaultValue) {
    try {
      return name != null ? Enum.valueOf(type, name) : defaultValue;
    } catch (IllegalArgumentException ex) {
      return defaultValue;
    }
  }

  private static float number(String value, float defaultValue) {
    try {
      return value != null ? Float.parseFloat(value) : defaultValue;
    } catch (NumberFormatException ex) {
      return defaultValue;
    }
  }

  /**
   * Writes these preferences to their file, if they have one.
   */
  public void write() throws IOException {
    if (this.file != null) {
      Properties properties = new Properties();
      properties.setProperty("unit", this.unit.name());
      properties.setProperty("appearance", this.appearance.name());
      properties.setProperty("magnetismEnabled", String.valueOf(this.magnetismEnabled));
      properties.setProperty("gridVisible", String.valueOf(this.gridVisible));
      properties.setProperty("mcpBridgeEnabled", String.valueOf(this.mcpBridgeEnabled));
      properties.setProperty("newWallThickness", String.valueOf(this.newWallThickness));
      properties.setProperty("newWallHeight", String.valueOf(this.newWallHeight));
      File folder = this.file.getParentFile();
      if (folder != null && !folder.isDirectory() && !folder.mkdirs()) {
        throw new IOException("Can't create " + folder);
      }
      try (OutputStream out = new FileOutputStream(this.file)) {
        properties.store(out, "Zavia");
      }
    }
  }

  public void addPropertyChangeListener(Property property, PropertyChangeListener listener) {
    this.propertyChangeSupport.addPropertyChangeListener(property.name(), listener);
  }

  public void removePropertyChangeListener(Property property, PropertyChangeListener listener) {
    this.propertyChangeSupport.removePropertyChangeListener(property.name(), listener);
  }

  private void firePropertyChange(Property property, Object oldValue, Object newValue) {
    this.propertyChangeSupport.firePropertyChange(property.name(), oldValue, newValue);
  }

  /**
   * Returns the language of the texts of the program.
   */
  public String getLanguage() {
    return this.language;
  }

  /**
   * Returns the text of the given key in <code>&lt;resourceClass&gt;.properties</code>, formatted
   * with <code>args</code> when some are given.
   * @throws IllegalArgumentException if the key or its file is missing
   */
  public String getLocalizedString(Class<?> resourceClass, String resourceKey, Object ... args) {
    return getLocalizedString(resourceClass.getName(), resourceKey, args);
  }

  /**
   * Returns the text of the given key in the named resource bundle, formatted with
   * <code>args</code> when some are given.
   * @throws IllegalArgumentException if the key or the bundle is missing
   */
  public String getLocalizedString(String resourceFamily, String resourceKey, Object ... args) {
    try {
      String text = getBundle(resourceFamily).getString(resourceKey);
      return args.length > 0 ? new MessageFormat(text, getLocale()).format(args) : text;
    } catch (MissingResourceException ex) {
      throw new IllegalArgumentException("Unknown key " + resourceKey + " in " + resourceFamily);
    }
  }

  private ResourceBundle getBundle(String resourceFamily) {
    synchronized (this.bundles) {
      ResourceBundle bundle = this.bundles.get(resourceFamily);
      if (bundle == null) {
        bundle = ResourceBundle.getBundle(resourceFamily, getLocale(), UserPreferences.class.getClassLoader());
        this.bundles.put(resourceFamily, bundle);
      }
      return bundle;
    }
  }

  private Locale getLocale() {
    return new Locale(this.language, "BR");
  }

  public LengthUnit getLengthUnit() {
    return this.unit;
  }

  public void setUnit(LengthUnit unit) {
    if (unit != this.unit) {
      LengthUnit old = this.unit;
      this.unit = unit;
      firePropertyChange(Property.UNIT, old, unit);
    }
  }

  public Appearance getAppearance() {
    return this.appearance;
  }

  public void setAppearance(Appearance appearance) {
    if (appearance != this.appearance) {
      Appearance old = this.appearance;
      this.appearance = appearance;
      firePropertyChange(Property.APPEARANCE, old, appearance);
    }
  }

  public boolean isMagnetismEnabled() {
    return this.magnetismEnabled;
  }

  public void setMagnetismEnabled(boolean magnetismEnabled) {
    if (magnetismEnabled != this.magnetismEnabled) {
      this.magnetismEnabled = magnetismEnabled;
      firePropertyChange(Property.MAGNETISM_ENABLED, !magnetismEnabled, magnetismEnabled);
    }
  }

  public boolean isGridVisible() {
    return this.gridVisible;
  }

  public void setGridVisible(boolean gridVisible) {
    if (gridVisible != this.gridVisible) {
      this.gridVisible = gridVisible;
      firePropertyChange(Property.GRID_VISIBLE, !gridVisible, gridVisible);
    }
  }

  /**
   * Returns the thickness of new walls, in cm.
   */
  public float getNewWallThickness() {
    return this.newWallThickness;
  }

  public void setNewWallThickness(float newWallThickness) {
    if (newWallThickness != this.newWallThickness) {
      float old = this.newWallThickness;
      this.newWallThickness = newWallThickness;
      firePropertyChange(Property.NEW_WALL_THICKNESS, old, newWallThickness);
    }
  }

  /**
   * Returns the height of new walls, in cm.
   */
  public float getNewWallHeight() {
    return this.newWallHeight;
  }

  public void setNewWallHeight(float newWallHeight) {
    if (newWallHeight != this.newWallHeight) {
      float old = this.newWallHeight;
      this.newWallHeight = newWallHeight;
      firePropertyChange(Property.NEW_WALL_HEIGHT, old, newWallHeight);
    }
  }

  /**
   * Returns <code>true</code> if the state of the MCP bridge is shown.
   */
  public boolean isMcpBridgeEnabled() {
    return this.mcpBridgeEnabled;
  }

  /**
   * Returns the default style of the texts of the given class of items.
   */
  public TextStyle getDefaultTextStyle(Class<? extends Selectable> selectableClass) {
    if (Room.class.isAssignableFrom(selectableClass)) {
      return new TextStyle(24);
    } else {
      return new TextStyle(18);
    }
  }
}

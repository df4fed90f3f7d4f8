/*
 * Builds the solar-study side panel: season buttons, a year spinner and a minute-of-day slider
 * pick a moment, and updateSun turns that moment plus the home compass into a sun direction pushed
 * to the 3D scene. Season, year, slider and compass changes all funnel into updateSun, which
 * refreshes every label and ends by calling updateStatus. Renderer events, showing changes of the
 * scene and a polling Timer call updateStatus, which explains why shadows are or are not shown.
 * The listeners registered in the constructor stay attached until dispose is called; after that
 * both update methods return at once.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.model.Compass;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.UserPreferences;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** Solar-study controls. */
final class SolarStudyPanel extends JPanel {
  /**
   * Resource key prefixes, one per toggle button, in button order; updateSun also looks up each
   * key with "Short" appended for the button caption.
   */
  private static final String[] CHOICE_KEYS = {
      "summerSolstice", "winterSolstice", "springEquinox", "autumnEquinox"};
  /**
   * Event codes handed to SolarStudy.getSeasonDate for each button index when the compass latitude
   * is zero or above.
   */
  private static final int[] NORTH_EVENTS = {1, 3, 0, 2};
  /**
   * Used when latitude is below zero; against the northern table the codes of the first two
   * buttons are swapped, and so are those of the last two.
   */
  private static final int[] SOUTH_EVENTS = {3, 1, 2, 0};

  private final Home home;
  private final HomeComponent3D scene;
  private final UserPreferences preferences;
  /**
   * Exactly one is selected at a time through a ButtonGroup; updateSun reads the selected one to
   * pick the date.
   */
  private final JToggleButton[] choices = new JToggleButton[4];
  private final JSpinner year;
  /**
   * Value is minutes since midnight: 0 is 00:00, 1439 is 23:59, and the initial 600 is 10:00.
   */
  private final JSlider time = new JSlider(0, 1439, 600);
  private final JLabel timeLabel = new JLabel();
  private final JLabel dateLabel = new JLabel();
  private final JLabel sunLabel = new JLabel();
  private final JLabel locationLabel = new JLabel();
  private final JLabel defaultLocationLabel = new JLabel();
  private final JLabel shadowLabel = new JLabel();
  private final JButton activateButton;
  private final PropertyChangeListener compassListener;
  private final PropertyChangeListener rendererListener;
  private final HierarchyListener sceneHierarchyListener;
  private final Timer statusTimer;
  /**
   * Externally set reason that takes priority over every renderer check in updateStatus; null
   * means none.
   */
  private String unavailableReason;
  /**
   * Set once by dispose; both update methods check it so late events and timer ticks do nothing.
   */
  private boolean disposed;
  /**
   * Scene direction computed by the latest updateSun, kept so getLastDirection can hand out
   * copies.
   */
  private float [] lastDirection;

  @SuppressWarnings("serial")
  SolarStudyPanel(Home home, HomeComponent3D scene, final UserPreferences preferences,
                  final Runnable editLocation, final Runnable activateShadows) {
    super(new BorderLayout(0, scaled(12)));
    this.home = home;
    this.scene = scene;
    this.preferences = preferences;
    setBorder(BorderFactory.createEmptyBorder(scaled(16), scaled(16), scaled(16), scaled(16)));

    JPanel seasonGrid = new JPanel(new GridLayout(1, 4, scaled(8), 0));
    ButtonGroup group = new ButtonGroup();
    final ActionListener seasonListener = new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          updateSun();
        }
      };
    // Each button shares one listener, so any season click recomputes the sun through updateSun.
    for (int i = 0; i < choices.length; i++) {
      choices [i] = new SeasonButton();
      choices [i].setFocusable(true);
      choices [i].setName("solarSeason" + i);
      choices [i].setMargin(new Insets(scaled(10), scaled(8), scaled(10), scaled(8)));
      choices [i].addActionListener(seasonListener);
      group.add(choices [i]);
      seasonGrid.add(choices [i]);
    }
    // Guarantees a selected button before the first updateSun, so selectedDate is never left null
    // there.
    choices[0].setSelected(true);

    int currentYear = Calendar.getInstance().get(Calendar.YEAR);
    // Clamped so the initial value lies inside the spinner bounds; SpinnerNumberModel rejects a
    // starting value outside its minimum and maximum.
    currentYear = Math.max(1900, Math.min(2100, currentYear));
    year = new JSpinner(new SpinnerNumberModel(currentYear, 1900, 2100, 1));
    year.setEditor(new JSpinner.NumberEditor(year, "0000"));
    year.getAccessibleContext().setAccessibleName(getText("yearAccessibleName"));
    JLabel yearLabel = new JLabel(getText("year"));
    yearLabel.setLabelFor(year);

    time.setName("solarTime");
    year.setName("solarYear");
    time.setMajorTickSpacing(360);
    time.setMinorTickSpacing(60);
    time.setPaintTicks(true);
    time.setOpaque(false);
    Hashtable<Integer, JLabel> timeLabels = new Hashtable<Integer, JLabel>();
    // Labels at 0, 360, 720 and 1080 minutes; the last tick gets 23:59 because the slider stops at
    // 1439, not 1440.
    for (int hour = 0; hour <= 18; hour += 6) {
      timeLabels.put(hour * 60, secondaryLabel(String.format("%02d:00", hour)));
    }
    timeLabels.put(1439, secondaryLabel("23:59"));
    time.setLabelTable(timeLabels);
    time.setPaintLabels(true);
    time.setPreferredSize(new Dimension(scaled(520), time.getPreferredSize().height));
    time.getAccessibleContext().setAccessibleName(getText("timeAccessibleName"));
    timeLabel.setFont(timeLabel.getFont().deriveFont(Font.BOLD,
        timeLabel.getFont().getSize2D() * 2.4f));
    timeLabel.setLabelFor(time);
    dateLabel.setForeground(secondaryColor());

    JPanel yearPanel = row();
    yearPanel.add(yearLabel);
    yearPanel.add(year);

    JPanel seasonHeader = transparentPanel(new BorderLayout());
    seasonHeader.add(sectionLabel(getText("seasonHeading")), BorderLayout.WEST);
    seasonHeader.add(yearPanel, BorderLayout.EAST);
    JPanel seasonSection = transparentPanel(new BorderLayout(0, scaled(10)));
    seasonSection.add(seasonHeader, BorderLayout.NORTH);
    seasonSection.add(seasonGrid, BorderLayout.CENTER);

    JPanel currentTime = transparentPanel(new BorderLayout(scaled(8), 0));
    JPanel currentIcon = transparentPanel(new BorderLayout(scaled(10), 0));
    currentIcon.add(new JLabel(new SunIcon(26)), BorderLayout.WEST);
    currentIcon.add(timeLabel, BorderLayout.CENTER);
    JPanel currentDate = transparentPanel(new GridLayout(2, 1, 0, scaled(2)));
    currentDate.add(secondaryLabel(getText("localTime")));
    currentDate.add(dateLabel);
    currentTime.add(currentIcon, BorderLayout.WEST);
    currentTime.add(currentDate, BorderLayout.EAST);

    JPanel timePanel = new SectionPanel(new BorderLayout(0, scaled(10)));
    timePanel.add(currentTime, BorderLayout.NORTH);
    timePanel.add(time, BorderLayout.CENTER);
    sunLabel.setForeground(secondaryColor());
    timePanel.add(sunLabel, BorderLayout.SOUTH);

    final JButton editLocationButton = new JButton(getText("editLocation"));
    editLocationButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          editLocation.run();
        }
      });
    activateButton = new JButton(getText("activate"));
    activateButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          activateShadows.run();
          updateStatus();
        }
      });
    defaultLocationLabel.setText(getText("defaultLocation"));
    // Mixes the label foreground 75% toward the same warning tint updateStatus uses for inactive
    // shadows.
    defaultLocationLabel.setForeground(blend(getForeground(), new Color(217, 150, 48), 0.75f));

    JPanel locationHeader = transparentPanel(new BorderLayout(scaled(8), 0));
    locationHeader.add(sectionLabel(getText("locationHeading")), BorderLayout.WEST);
    locationHeader.add(editLocationButton, BorderLayout.EAST);

    JPanel locationDetails = transparentPanel(new BorderLayout(0, scaled(6)));
    locationDetails.add(locationLabel, BorderLayout.NORTH);
    locationDetails.add(defaultLocationLabel, BorderLayout.CENTER);
    JPanel locationSection = new SectionPanel(new BorderLayout(0, scaled(8)));
    locationSection.add(locationHeader, BorderLayout.NORTH);
    locationSection.add(locationDetails, BorderLayout.CENTER);

    JPanel shadowStatus = transparentPanel(new BorderLayout(scaled(8), 0));
    shadowStatus.add(shadowLabel, BorderLayout.CENTER);
    shadowStatus.add(activateButton, BorderLayout.EAST);
    shadowLabel.setIcon(new StatusIcon());
    shadowLabel.setIconTextGap(scaled(8));
    shadowLabel.setName("solarShadowStatus");
    // Replaces the plain text with HTML wrapped at 500 scaled pixels so the label breaks into
    // lines instead of widening the panel.
    defaultLocationLabel.setText(wrap(getText("defaultLocation"), 500));

    final JLabel limitsLabel = new JLabel(wrap(getText("limits"), 500));
    limitsLabel.setForeground(secondaryColor());
    limitsLabel.setVisible(false);
    final JToggleButton detailsButton = new JToggleButton(getText("calculationDetails"));
    detailsButton.putClientProperty("JButton.buttonType", "borderless");
    // Showing or hiding the limits text changes the panel height, so the panel is revalidated and
    // its window, if any, repacked to fit.
    detailsButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          limitsLabel.setVisible(detailsButton.isSelected());
          revalidate();
          Window window = SwingUtilities.getWindowAncestor(SolarStudyPanel.this);
          if (window != null) {
            window.pack();
          }
        }
      });

    JPanel shadowSection = transparentPanel(new BorderLayout(0, scaled(6)));
    JPanel detailsRow = row();
    detailsRow.add(detailsButton);
    shadowSection.add(shadowStatus, BorderLayout.NORTH);
    shadowSection.add(detailsRow, BorderLayout.CENTER);
    shadowSection.add(limitsLabel, BorderLayout.SOUTH);

    JPanel controls = transparentPanel(null);
    controls.setLayout(new BoxLayout(controls, BoxLayout.Y_AXIS));
    controls.add(leftAligned(seasonSection));
    controls.add(Box.createVerticalStrut(scaled(12)));
    controls.add(leftAligned(timePanel));
    controls.add(Box.createVerticalStrut(scaled(12)));
    controls.add(leftAligned(locationSection));
    add(controls, BorderLayout.CENTER);
    add(shadowSection, BorderLayout.SOUTH);

    // One listener for both the year spinner and the time slider, since either changes the moment
    // the sun is computed for.
    ChangeListener timeListener = new ChangeListener() {
        public void stateChanged(ChangeEvent ev) {
          updateSun();
        }
      };
    year.addChangeListener(timeListener);
    time.addChangeListener(timeListener);
    compassListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent ev) {
          updateSun();
        }
      };
    home.getCompass().addPropertyChangeListener(compassListener);
    rendererListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent ev) {
          updateStatus();
        }
      };
    scene.addRendererListener(rendererListener);
    // Only showing changes matter; the status is read later on the event queue, after the current
    // hierarchy event has been handled.
    sceneHierarchyListener = new HierarchyListener() {
        public void hierarchyChanged(HierarchyEvent ev) {
          if ((ev.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
            EventQueue.invokeLater(new Runnable() {
                public void run() {
                  updateStatus();
                }
              });
          }
        }
      };
    scene.addHierarchyListener(sceneHierarchyListener);
    // Polls the status every 750 ms, first after 100 ms; updateStatus shortens the delay to 100 ms
    // while the renderer is still starting.
    statusTimer = new Timer(750, new ActionListener() {
        public void actionPerformed(ActionEvent ev) {
          updateStatus();
        }
      });
    statusTimer.setInitialDelay(100);
    statusTimer.start();
    // Fills the labels and sends an initial direction to the scene before the panel is first
    // shown.
    updateSun();
  }

  /**
   * Converts a layout size to device size with the resolution scale, rounded; at scale 1.5, 12
   * becomes 18.
   */
  private static int scaled(int value) {
    return Math.round(value * SwingTools.getResolutionScale());
  }

  private static JPanel transparentPanel(LayoutManager layout) {
    JPanel panel = new JPanel(layout);
    panel.setOpaque(false);
    return panel;
  }

  private static JPanel row() {
    return transparentPanel(new FlowLayout(FlowLayout.LEADING, scaled(6), 0));
  }

  private static Color secondaryColor() {
    Color color = UIManager.getColor("Label.disabledForeground");
    return color != null ? color : Color.GRAY;
  }

  private static JLabel secondaryLabel(String text) {
    JLabel label = new JLabel(text);
    label.setForeground(secondaryColor());
    return label;
  }

  private static JLabel sectionLabel(String text) {
    JLabel label = new JLabel(text);
    label.setFont(label.getFont().deriveFont(Font.BOLD));
    return label;
  }

  /**
   * Linear per-channel mix where opacity 0 gives base and 1 gives overlay; mixing black with white
   * at 0.25 gives 255 × 0.25 = 63.75, rounded to 64 per channel. Alpha is not carried over.
   */
  private static Color blend(Color base, Color overlay, float opacity) {
    return new Color(Math.round(base.getRed() * (1 - opacity) + overlay.getRed() * opacity),
        Math.round(base.getGreen() * (1 - opacity) + overlay.getGreen() * opacity),
        Math.round(base.getBlue() * (1 - opacity) + overlay.getBlue() * opacity));
  }

  /**
   * Escapes the ampersand first so the entities added for angle brackets are not escaped twice.
   */
  private static String escape(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
  }

  /**
   * Width is scaled before being written into the div, so wrapping width follows the resolution
   * scale.
   */
  private static String wrap(String text, int width) {
    return "<html><div width='" + scaled(width) + "'>" + escape(text) + "</div></html>";
  }

  private static Component leftAligned(JComponent component) {
    component.setAlignmentX(JComponent.LEFT_ALIGNMENT);
    return component;
  }

  private String getText(String key, Object... arguments) {
    return this.preferences.getLocalizedString(SolarStudyPanel.class, key, arguments);
  }

  /**
   * Refreshes the status at once so the new reason shows without waiting for the timer.
   */
  void setUnavailableReason(String reason) {
    this.unavailableReason = reason;
    updateStatus();
  }

  /**
   * Returns a copy so callers cannot change the stored direction; null only if updateSun has not
   * completed.
   */
  float [] getLastDirection() {
    return this.lastDirection == null ? null : this.lastDirection.clone();
  }

  /**
   * ZoneId.of throws for a null or unparseable id; the fallback then uses the java.util.TimeZone
   * lookup for a non-null id and the system default zone for null.
   */
  private ZoneId getZone(Compass compass) {
    try {
      return ZoneId.of(compass.getTimeZone());
    } catch (RuntimeException ex) {
      return compass.getTimeZone() != null
              ? TimeZone.getTimeZone(compass.getTimeZone()).toZoneId()
                  : ZoneId.systemDefault();
    }
  }

  private void updateSun() {
    if (this.disposed) {
      return;
    }
    // Timestamp taken before the calculations and handed to the scene along with the direction.
    long now = System.nanoTime();
    Compass compass = this.home.getCompass();
    ZoneId zone = getZone(compass);
    double latitude = Math.toDegrees(compass.getLatitude());
    double longitude = Math.toDegrees(compass.getLongitude());
    // Hemisphere is chosen by the sign of latitude in degrees; exactly zero counts as northern.
    int[] events = latitude < 0 ? SOUTH_EVENTS : NORTH_EVENTS;
    int selectedYear = ((Number)this.year.getValue()).intValue();
    LocalDate selectedDate = null;
    DateTimeFormatter shortDate = DateTimeFormatter.ofPattern("dd/MM");
    // Every button caption and tooltip is rebuilt on each call because the dates depend on year,
    // hemisphere and zone; only the selected button supplies the date used below.
    for (int i = 0; i < this.choices.length; i++) {
      LocalDate date = SolarStudy.getSeasonDate(selectedYear, events[i], zone);
      String season = getText(CHOICE_KEYS[i]);
      this.choices[i].setText("<html><center><b>" + escape(getText(CHOICE_KEYS[i] + "Short"))
          + "</b><br>" + date.format(shortDate) + "</center></html>");
      this.choices[i].setToolTipText(season + " \u00B7 " + date.format(DateTimeFormatter.ISO_LOCAL_DATE));
      this.choices[i].getAccessibleContext().setAccessibleName(season + " "
          + date.format(DateTimeFormatter.ISO_LOCAL_DATE));
      if (this.choices[i].isSelected()) {
        selectedDate = date;
      }
    }
    // Slider minutes are combined with the selected date in the compass zone; the resulting
    // instant in epoch milliseconds drives the sun position.
    ZonedDateTime local = SolarStudy.getLocalTime(selectedDate, this.time.getValue(), zone);
    double[] position = SolarStudy.getSunPosition(
        local.toInstant().toEpochMilli(), latitude, longitude);
    // position[0] is treated as elevation and position[1] as azimuth in degrees; the scene
    // direction also takes the compass north direction.
    this.lastDirection = SolarStudy.getSceneDirection(
        position[0], position[1], compass.getNorthDirection());
    this.scene.setSolarStudy(this.lastDirection, now);
    // A UTC offset prints its id as "Z", so the labels below show it as +00:00 for a uniform
    // format.
    String gmtZone = local.getOffset().getId();
    this.timeLabel.setText(String.format("%02d:%02d", local.getHour(), local.getMinute()));
    this.timeLabel.setToolTipText(local.toLocalDate().format(
        DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " UTC"
        + ("Z".equals(gmtZone) ? "+00:00" : gmtZone));
    this.dateLabel.setText(local.toLocalDate().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
    // A positive elevation shows elevation, azimuth and cardinal name; zero or below shows the
    // sun-down text.
    this.sunLabel.setText(position[0] > 0 ? getText("sunUp",
        format(position[0], 1) + "\u00B0", format(position[1], 0) + "\u00B0",
        getCardinalPoint(position[1])) : getText("sunDown"));
    // Latitude and longitude are shown as absolute values with a hemisphere word, so −33.8688
    // prints as 33.8688° south.
    this.locationLabel.setText(wrap(getText("location",
        format(Math.abs(latitude), 4) + "\u00B0 " + getText(latitude < 0 ? "south" : "north"),
        format(Math.abs(longitude), 4) + "\u00B0 " + getText(longitude < 0 ? "west" : "east"),
        format(Math.toDegrees(compass.getNorthDirection()), 0) + "\u00B0",
        zone.getId(), "Z".equals(gmtZone) ? "+00:00" : gmtZone), 500));
    // The hint about the default location is only visible while the compass still matches a
    // freshly built Compass.
    this.defaultLocationLabel.setVisible(isDefaultLocation(compass));
    updateStatus();
  }

  private static String format(double value, int digits) {
    return String.format("%." + digits + "f", value);
  }

  /**
   * Rounds the azimuth to the nearest 45° sector out of eight comma-separated names; 350° gives
   * 7.78, rounds to 8, and 8 % 8 selects the first name.
   */
  private String getCardinalPoint(double azimuth) {
    String [] names = this.getText("cardinalPoints").split(",");
    return names[(int)Math.round(azimuth / 45.0) % 8];
  }

  /**
   * Compares against the time zone, latitude and longitude of a new Compass, with a tolerance of
   * 1e-6 in the stored radian units.
   */
  private static boolean isDefaultLocation(Compass compass) {
    Compass defaultCompass = new Compass(0, 0, 100);
    return defaultCompass.getTimeZone().equals(compass.getTimeZone())
        && Math.abs(defaultCompass.getLatitude() - compass.getLatitude()) < 0.000001
        && Math.abs(defaultCompass.getLongitude() - compass.getLongitude()) < 0.000001;
  }

  /**
   * Checks run in priority order and the first match sets the reason: explicit reason, renderer
   * failure, renderer not "filament", scene hidden or no active renderer, then solar study not yet
   * displayed. No reason means shadows are active.
   */
  void updateStatus() {
    if (this.disposed) {
      return;
    }
    String reason = null;
    boolean starting = false;
    if (this.unavailableReason != null) {
      reason = getText("inactiveUnavailable", this.unavailableReason);
    } else if (this.scene.getFilamentFailure() != null) {
      reason = getText("inactiveUnavailable", this.scene.getFilamentFailure());
    } else if (!"filament".equals(this.scene.getInteractiveRenderer())) {
      reason = getText("inactiveJava3D");
    } else if (!this.scene.isShowing() || this.scene.getActiveInteractiveRenderer() == null) {
      reason = getText("inactiveHidden");
    } else if (!this.scene.isSolarStudyDisplayed()) {
      reason = getText("inactiveStarting");
      starting = true;
    }
    // Polls quickly only while the renderer is starting; restarting the timer makes the shorter
    // delay apply to the next tick instead of after the pending 750 ms one.
    int desiredDelay = starting ? 100 : 750;
    if (this.statusTimer != null && this.statusTimer.getDelay() != desiredDelay) {
      this.statusTimer.setDelay(desiredDelay);
      if (starting && this.statusTimer.isRunning()) {
        this.statusTimer.restart();
      }
    }
    // Activation is offered only when no reason was set externally and the configured renderer is
    // not "filament"; a renderer failure alone does not show the button.
    boolean activatable = this.unavailableReason == null
        && !"filament".equals(this.scene.getInteractiveRenderer());
    this.activateButton.setVisible(activatable);
    if (reason == null) {
      this.shadowLabel.setText(getText("shadowsActive"));
      this.shadowLabel.setToolTipText(null);
      this.shadowLabel.setForeground(blend(getForeground(), new Color(72, 168, 120), 0.8f));
    } else {
      // The wrap width is narrower when the activate button is visible, since the button shares
      // the row; the tooltip keeps the unwrapped text.
      this.shadowLabel.setText(wrap(getText("shadowsInactive", reason), activatable ? 350 : 500));
      this.shadowLabel.setToolTipText(getText("shadowsInactive", reason));
      this.shadowLabel.setForeground(blend(getForeground(), new Color(217, 150, 48), 0.75f));
    }
  }

  /**
   * Idempotent; stops the timer, detaches every listener added by the constructor and clears the
   * solar study from the scene with a null direction.
   */
  void dispose() {
    if (!this.disposed) {
      this.disposed = true;
      this.statusTimer.stop();
      this.home.getCompass().removePropertyChangeListener(this.compassListener);
      this.scene.removeRendererListener(this.rendererListener);
      this.scene.removeHierarchyListener(this.sceneHierarchyListener);
      this.scene.setSolarStudy(null, 0L);
    }
  }


  /**
   * Filled dot drawn in the label foreground, so it takes the active or inactive tint set by
   * updateStatus.
   */
  private static final class StatusIcon implements Icon {
    public int getIconWidth() {
      return scaled(8);
    }

    public int getIconHeight() {
      return scaled(8);
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
      // Paints on a copy of the graphics so the antialiasing hint does not leak to the caller.
      Graphics2D g2 = (Graphics2D)g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setColor(c.getForeground());
      g2.fillOval(x, y, getIconWidth(), getIconHeight());
      g2.dispose();
    }
  }

  /**
   * Transparent panel with inner padding that paints its own rounded background before its
   * children.
   */
  private static final class SectionPanel extends JPanel {
    SectionPanel(LayoutManager layout) {
      super(layout);
      setOpaque(false);
      setBorder(BorderFactory.createEmptyBorder(scaled(12), scaled(14), scaled(12), scaled(14)));
    }

    protected void paintComponent(Graphics g) {
      Graphics2D g2 = (Graphics2D)g.create();
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      // Background shifted 4.5% toward the foreground, so the card stands out slightly in both
      // light and dark themes.
      g2.setColor(blend(getBackground(), getForeground(), 0.045f));
      g2.fillRoundRect(0, 0, getWidth(), getHeight(), scaled(16), scaled(16));
      g2.dispose();
      super.paintComponent(g);
    }
  }

  /**
   * Caption colors are applied as a FlatLaf style property in updateUI, so they are rebuilt
   * whenever the look and feel changes.
   */
  private static final class SeasonButton extends JToggleButton {
    @Override
    public void updateUI() {
      super.updateUI();
      Color panel = UIManager.getColor("Panel.background");
      Color foreground = UIManager.getColor("Label.foreground");
      if (panel != null && foreground != null) {
        Color selected = blend(panel, new Color(0xe9aa43), 0.22f);
        // Colors are masked to their low 24 bits so the format writes six hex digits without
        // alpha.
        putClientProperty("FlatLaf.style", String.format(
            "arc: 12; selectedBackground: #%06x; selectedForeground: #%06x",
            selected.getRGB() & 0xFFFFFF, foreground.getRGB() & 0xFFFFFF));
      }
    }
  }

  /**
   * Sun glyph designed on a 16-unit grid and scaled to the requested size; the size is multiplied
   * by the resolution scale once, at construction.
   */
  static final class SunIcon implements Icon {
    private final int size;

    SunIcon() {
      this(16);
    }

    SunIcon(int size) {
      this.size = scaled(size);
    }

    public int getIconWidth() {
      return this.size;
    }

    public int getIconHeight() {
      return this.size;
    }

    public void paintIcon(Component c, Graphics g, int x, int y) {
      Graphics2D g2 = (Graphics2D)g.create();
      g2.translate(x, y);
      g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
      g2.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
          RenderingHints.VALUE_STROKE_PURE);
      float scale = this.size / 16f;
      g2.scale(scale, scale);
      // A null component is treated as enabled, so the icon can be painted outside a component.
      boolean enabled = c == null || c.isEnabled();
      Color fill = enabled ? new Color(0xf5b01e) : new Color(154, 154, 154);
      Color edge = enabled ? new Color(0xb86e00) : new Color(112, 112, 112);
      g2.setStroke(new BasicStroke(1.6f, BasicStroke.CAP_ROUND,
          BasicStroke.JOIN_ROUND));
      g2.setColor(fill);
      // Eight rays every 45° around the center at (8, 8), each running from radius 5.6 to 7.4
      // units.
      for (int i = 0; i < 8; i++) {
        double angle = i * Math.PI / 4;
        g2.draw(new Line2D.Double(8 + 5.6 * Math.cos(angle),
            8 + 5.6 * Math.sin(angle), 8 + 7.4 * Math.cos(angle),
            8 + 7.4 * Math.sin(angle)));
      }
      // Disc of diameter 7.2 starting at 4.4, so its center is 4.4 + 3.6 = 8, the same as the
      // rays.
      Ellipse2D center = new Ellipse2D.Double(4.4, 4.4, 7.2, 7.2);
      g2.fill(center);
      g2.setStroke(new BasicStroke(1));
      g2.setColor(edge);
      g2.draw(center);
      g2.dispose();
    }
  }
}

package com.ralranor.sweethome3d.swing;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * Sun computations of the solar study: season dates from J. Meeus, Astronomical Algorithms,
 * chapter 27, and sun position from the NOAA solar calculator equations.
 */
public final class SolarStudy {
  /**
   * Mean instants of the March equinox, June solstice, September equinox and December solstice,
   * as JDE polynomials of (year - 2000) / 1000 (Meeus table 27.B, years 1000 to 3000).
   */
  private static final double [][] MEAN_SEASONS = {
      {2451623.80984, 365242.37404, 0.05169, -0.00411, -0.00057},
      {2451716.56767, 365241.62603, 0.00325, 0.00888, -0.00030},
      {2451810.21715, 365242.01767, -0.11575, 0.00337, 0.00078},
      {2451900.05952, 365242.74049, -0.06223, -0.00823, 0.00032}};
  /** Periodic terms A, B (degrees), C (degrees per century) of Meeus table 27.C. */
  private static final double [] PERIODIC_TERMS = {
      485, 324.96, 1934.136, 203, 337.23, 32964.467, 199, 342.08, 20.186,
      182, 27.85, 445267.112, 156, 73.14, 45036.886, 136, 171.52, 22518.443,
      77, 222.54, 65928.934, 74, 296.72, 3034.906, 70, 243.58, 9037.513,
      58, 119.81, 33718.147, 52, 297.17, 150.678, 50, 21.02, 2281.226,
      45, 247.54, 29929.562, 44, 325.15, 31555.956, 29, 60.93, 4443.417,
      18, 155.12, 67555.328, 17, 288.79, 4562.452, 16, 198.04, 62894.029,
      14, 199.76, 31436.921, 12, 95.39, 14577.848, 12, 287.11, 31931.756,
      12, 320.81, 34777.259, 9, 227.73, 1222.114, 8, 15.45, 16859.074};
  private static final double UNIX_EPOCH_JD = 2440587.5;
  private static final double J2000 = 2451545;

  private SolarStudy() {
  }

  /**
   * Returns the date in <code>zone</code> of the given season event of <code>year</code>:
   * 0 = March equinox, 1 = June solstice, 2 = September equinox, 3 = December solstice.
   * The instant is within about a minute (the difference between dynamical and universal time
   * is ignored).
   */
  public static LocalDate getSeasonDate(int year, int event, ZoneId zone) {
    if (event < 0 || event >= MEAN_SEASONS.length) {
      throw new IllegalArgumentException("Unknown season event " + event);
    }
    double [] mean = MEAN_SEASONS [event];
    double y = (year - 2000) / 1000.0;
    double jde0 = mean [0] + y * (mean [1] + y * (mean [2] + y * (mean [3] + y * mean [4])));
    double t = (jde0 - J2000) / 36525;
    double w = Math.toRadians(35999.373 * t - 2.47);
    double deltaLambda = 1 + 0.0334 * Math.cos(w) + 0.0007 * Math.cos(2 * w);
    double s = 0;
    for (int i = 0; i < PERIODIC_TERMS.length; i += 3) {
      s += PERIODIC_TERMS [i] * Math.cos(Math.toRadians(PERIODIC_TERMS [i + 1] + PERIODIC_TERMS [i + 2] * t));
    }
    double jde = jde0 + 0.00001 * s / deltaLambda;
    long epochMs = Math.round((jde - UNIX_EPOCH_JD) * 86400000);
    return Instant.ofEpochMilli(epochMs).atZone(zone).toLocalDate();
  }

  /**
   * Returns the time at <code>minuteOfDay</code> (0 to 1439) of <code>date</code> in <code>zone</code>.
   */
  public static ZonedDateTime getLocalTime(LocalDate date, int minuteOfDay, ZoneId zone) {
    return ZonedDateTime.of(date, LocalTime.of(minuteOfDay / 60, minuteOfDay % 60), zone);
  }

  /**
   * Returns the sun elevation above the horizon and its azimuth clockwise from north in [0, 360),
   * both in degrees, at the given instant (UTC milliseconds) and place (degrees, east positive).
   * The elevation is geometric, without atmospheric refraction.
   */
  public static double [] getSunPosition(long epochMsUTC, double latDeg, double lonDegEast) {
    double jd = epochMsUTC / 86400000.0 + UNIX_EPOCH_JD;
    double t = (jd - J2000) / 36525;
    double meanLongitude = 280.46646 + t * (36000.76983 + 0.0003032 * t);
    double meanAnomaly = Math.toRadians(357.52911 + t * (35999.05029 - 0.0001537 * t));
    double eccentricity = 0.016708634 - 0.000042037 * t;
    double center = (1.914602 - 0.004817 * t) * Math.sin(meanAnomaly)
        + (0.019993 - 0.000101 * t) * Math.sin(2 * meanAnomaly) + 0.000289 * Math.sin(3 * meanAnomaly);
    double omega = Math.toRadians(125.04 - 1934.136 * t);
    double apparentLongitude = Math.toRadians(meanLongitude + center - 0.00569 - 0.00478 * Math.sin(omega));
    double obliquity = Math.toRadians(23.439291 - 0.0130042 * t + 0.00256 * Math.cos(omega));
    double declination = Math.asin(Math.sin(obliquity) * Math.sin(apparentLongitude));
    // Equation of time in minutes
    double y = Math.pow(Math.tan(obliquity / 2), 2);
    double l0 = Math.toRadians(meanLongitude);
    double equationOfTime = 4 * Math.toDegrees(y * Math.sin(2 * l0)
        - 2 * eccentricity * Math.sin(meanAnomaly)
        + 4 * eccentricity * y * Math.sin(meanAnomaly) * Math.cos(2 * l0)
        - 0.5 * y * y * Math.sin(4 * l0) - 1.25 * eccentricity * eccentricity * Math.sin(2 * meanAnomaly));
    double utcMinutes = Math.floorMod(epochMsUTC, 86400000L) / 60000.0;
    double hourAngle = Math.toRadians((utcMinutes + equationOfTime + 4 * lonDegEast) / 4 - 180);
    double latitude = Math.toRadians(latDeg);
    double cosZenith = Math.sin(latitude) * Math.sin(declination)
        + Math.cos(latitude) * Math.cos(declination) * Math.cos(hourAngle);
    double elevation = 90 - Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosZenith))));
    double azimuth = Math.toDegrees(Math.atan2(Math.sin(hourAngle),
        Math.cos(hourAngle) * Math.sin(latitude) - Math.tan(declination) * Math.cos(latitude))) + 180;
    return new double [] {elevation, azimuth % 360};
  }

  /**
   * Returns the unit vector towards the sun in scene space (x = plan x, y = up, z = plan y),
   * for a compass whose north points at <code>northDirRad</code> clockwise from plan -y.
   */
  public static float [] getSceneDirection(double elevDeg, double azDeg, float northDirRad) {
    double angle = Math.toRadians(azDeg) + northDirRad;
    double elevation = Math.toRadians(elevDeg);
    return new float [] {(float)(Math.cos(elevation) * Math.sin(angle)), (float)Math.sin(elevation),
        (float)(-Math.cos(elevation) * Math.cos(angle))};
  }
}

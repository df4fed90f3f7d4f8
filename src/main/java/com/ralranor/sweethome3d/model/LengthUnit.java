package com.ralranor.sweethome3d.model;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * A unit of length. Formats take and give values in cm, and areas in cm².
 */
public enum LengthUnit {
  MILLIMETER("mm", 0.1f, "#,##0"),
  CENTIMETER("cm", 1, "#,##0.#"),
  METER("m", 100, "#,##0.00#");

  private static final Locale LOCALE = new Locale("pt", "BR");

  private final String name;
  private final float  centimetersPerUnit;
  private final String pattern;

  private LengthUnit(String name, float centimetersPerUnit, String pattern) {
    this.name = name;
    this.centimetersPerUnit = centimetersPerUnit;
    this.pattern = pattern;
  }

  /**
   * Returns the symbol of this unit.
   */
  public String getName() {
    return this.name;
  }

  /**
   * Returns a format of lengths in cm shown in this unit, without the unit.
   */
  public Format getFormat() {
    return new UnitFormat(this.pattern, this.centimetersPerUnit, "");
  }

  /**
   * Returns a format of lengths in cm shown in this unit, followed by the unit.
   */
  public Format getFormatWithUnit() {
    return new UnitFormat(this.pattern, this.centimetersPerUnit, " " + this.name);
  }

  /**
   * Returns a format of areas in cm² shown in m².
   */
  public Format getAreaFormatWithUnit() {
    return new UnitFormat("#,##0.00", 10000, " m²");
  }

  /**
   * Returns the smallest length accepted in this unit, in cm.
   */
  public float getMinimumLength() {
    return 0.1f;
  }

  /**
   * Returns the largest length accepted, in cm.
   */
  public float getMaximumLength() {
    return 100000f;
  }

  public float centimeterToUnit(float length) {
    return length / this.centimetersPerUnit;
  }

  public float unitToCentimeter(float length) {
    return length * this.centimetersPerUnit;
  }

  /**
   * A decimal format of values given in cm (or cm²) and shown divided by a factor, with a suffix.
   */
  private static class UnitFormat extends DecimalFormat {
    private static final long serialVersionUID = 1L;

    private final float  factor;
    private final String suffix;

    UnitFormat(String pattern, float factor, String suffix) {
      super(pattern, new DecimalFormatSymbols(LOCALE));
      this.factor = factor;
      this.suffix = suffix;
    }

    @Override
    public StringBuffer format(double number, StringBuffer result, FieldPosition fieldPosition) {
      super.format(number / this.factor, result, fieldPosition);
      return result.append(this.suffix);
    }

    @Override
    public StringBuffer format(long number, StringBuffer result, FieldPosition fieldPosition) {
      return format((double)number, result, fieldPosition);
    }

    @Override
    public Number parse(String text, ParsePosition parsePosition) {
      Number number = super.parse(text, parsePosition);
      if (number == null) {
        return null;
      }
      int index = parsePosition.getIndex();
      String rest = text.substring(index).trim();
      String unit = this.suffix.trim();
      if (unit.length() > 0 && rest.startsWith(unit)) {
        parsePosition.setIndex(text.indexOf(unit, index) + unit.length());
      }
      return Float.valueOf((float)(number.doubleValue() * this.factor));
    }
  }
}

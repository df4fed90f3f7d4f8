/*
 * A spinner edits a length in cm through a model holding a hidden number and an isNull flag. The
 * editor's formatter turns empty text into null and null into empty text, and the model stores
 * null only when it is nullable. While empty, getValue returns null and the arrow keys bring back
 * the kept number.
 */
package com.ralranor.sweethome3d.swing;

import java.text.Format;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.DefaultFormatter;
import javax.swing.text.DefaultFormatterFactory;

import com.ralranor.sweethome3d.model.UserPreferences;

/**
 * A spinner whose value may be empty.
 */
public class NullableSpinner extends JSpinner {
  private static final long serialVersionUID = 1L;

  public NullableSpinner(NullableSpinnerLengthModel model) {
    super(model);
    final Format format = model.getLengthFormat();
    // The text field of the spinner's default editor gets a formatter using the model's length
    // format instead of its own.
    JFormattedTextField textField = ((DefaultEditor)getEditor()).getTextField();
    DefaultFormatter formatter = new DefaultFormatter() {
        private static final long serialVersionUID = 1L;

        @Override
        public Object stringToValue(String text) throws ParseException {
          // Blank text gives null, which setValue hands to setLength and which a non-nullable
          // model ignores.
          if (text.trim().length() == 0) {
            return null;
          }
          return format.parseObject(text.trim());
        }

        @Override
        public String valueToString(Object value) {
          return value == null ? "" : format.format(value);
        }
      };
    // Each valid keystroke commits, so the model follows typing without Enter.
    formatter.setCommitsOnValidEdit(true);
    textField.setFormatterFactory(new DefaultFormatterFactory(formatter));
    // Shows the current value again through the new formatter.
    textField.setValue(model.getValue());
  }

  /**
   * A model of lengths in cm, shown in the length unit of the preferences, possibly empty.
   */
  public static class NullableSpinnerLengthModel extends SpinnerNumberModel {
    private static final long serialVersionUID = 1L;

    private final Format lengthFormat;
    private boolean      nullable;
    private boolean      isNull;

    public NullableSpinnerLengthModel(UserPreferences preferences, float minimum, float maximum) {
      // The value starts at the minimum, and the step is one length unit expressed in cm.
      super(Float.valueOf(minimum), Float.valueOf(minimum), Float.valueOf(maximum),
          Float.valueOf(preferences.getLengthUnit().unitToCentimeter(1)));
      this.lengthFormat = preferences.getLengthUnit().getFormat();
    }

    Format getLengthFormat() {
      return this.lengthFormat;
    }

    public void setNullable(boolean nullable) {
      this.nullable = nullable;
      // Making the model non-nullable while empty brings back the kept number and notifies
      // listeners.
      if (!nullable && this.isNull) {
        this.isNull = false;
        fireStateChanged();
      }
    }

    public boolean isNullable() {
      return this.nullable;
    }

    /**
     * Sets the length in cm, or <code>null</code> for an empty value of a nullable model.
     */
    public void setLength(Float length) {
      if (length == null && this.nullable) {
        if (!this.isNull) {
          this.isNull = true;
          fireStateChanged();
        }
      } else if (length != null) {
        boolean wasNull = this.isNull;
        this.isNull = false;
        float minimum = ((Number)getMinimum()).floatValue();
        float maximum = ((Number)getMaximum()).floatValue();
        // Clamped to the model range: with minimum 10 and maximum 500, a length of 600 becomes
        // 500.
        Float value = Float.valueOf(Math.max(minimum, Math.min(maximum, length)));
        // SpinnerNumberModel.setValue notifies only when the value changes, so leaving the empty
        // state with the same number fires explicitly.
        if (wasNull && value.equals(super.getValue())) {
          fireStateChanged();
        } else {
          setValue(value);
        }
      }
    }

    /**
     * Returns the length in cm, or <code>null</code>.
     */
    public Float getLength() {
      return this.isNull ? null : Float.valueOf(getNumber().floatValue());
    }

    @Override
    public Object getValue() {
      return this.isNull ? null : super.getValue();
    }

    @Override
    public void setValue(Object value) {
      if (value == null) {
        // Null goes through setLength, where a non-nullable model ignores it.
        setLength(null);
      } else {
        this.isNull = false;
        super.setValue(Float.valueOf(((Number)value).floatValue()));
      }
    }

    @Override
    public Object getNextValue() {
      // While empty, an arrow returns the kept number instead of stepping, so the first press
      // shows that number.
      return this.isNull ? super.getValue() : super.getNextValue();
    }

    @Override
    public Object getPreviousValue() {
      return this.isNull ? super.getValue() : super.getPreviousValue();
    }
  }
}

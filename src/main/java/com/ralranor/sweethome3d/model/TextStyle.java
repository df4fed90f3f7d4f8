/*
 * Holds an immutable text style made of a font name, a size, bold and italic flags and an
 * alignment. Since no field changes after construction, each derive method returns a new style
 * with one field replaced, and equals and hashCode compare the styles by value over all five
 * fields.
 */
package com.ralranor.sweethome3d.model;

import java.io.Serializable;

/**
 * The style of a text, compared by value.
 */
public class TextStyle implements Serializable {
  private static final long serialVersionUID = 1L;

  public enum Alignment {LEFT, CENTER, RIGHT}

  private final String    fontName;
  private final float     fontSize;
  private final boolean   bold;
  private final boolean   italic;
  private final Alignment alignment;

  /**
   * The shorter constructors leave the font name null and set the alignment to CENTER.
   */
  public TextStyle(float fontSize) {
    this(null, fontSize, false, false, Alignment.CENTER);
  }

  public TextStyle(float fontSize, boolean bold, boolean italic) {
    this(null, fontSize, bold, italic, Alignment.CENTER);
  }

  public TextStyle(String fontName, float fontSize, boolean bold, boolean italic, Alignment alignment) {
    this.fontName = fontName;
    this.fontSize = fontSize;
    this.bold = bold;
    this.italic = italic;
    this.alignment = alignment;
  }

  public String getFontName() {
    return this.fontName;
  }

  public float getFontSize() {
    return this.fontSize;
  }

  public boolean isBold() {
    return this.bold;
  }

  public boolean isItalic() {
    return this.italic;
  }

  public Alignment getAlignment() {
    return this.alignment;
  }

  public TextStyle deriveStyle(float fontSize) {
    return new TextStyle(this.fontName, fontSize, this.bold, this.italic, this.alignment);
  }

  public TextStyle deriveBoldStyle(boolean bold) {
    return new TextStyle(this.fontName, this.fontSize, bold, this.italic, this.alignment);
  }

  public TextStyle deriveItalicStyle(boolean italic) {
    return new TextStyle(this.fontName, this.fontSize, this.bold, italic, this.alignment);
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof TextStyle) {
      TextStyle style = (TextStyle)obj;
      // Font names are compared in a null-safe way, and sizes are compared with ==, so they must
      // match exactly.
      return (style.fontName == null ? this.fontName == null : style.fontName.equals(this.fontName))
          && style.fontSize == this.fontSize
          && style.bold == this.bold
          && style.italic == this.italic
          && style.alignment == this.alignment;
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Sums a contribution from each field, using the bit pattern of the size and weighting bold
    // and italic 1 and 2 so that the two flags give different sums.
    return (this.fontName != null ? this.fontName.hashCode() : 0) + Float.floatToIntBits(this.fontSize)
        + (this.bold ? 1 : 0) + (this.italic ? 2 : 0) + this.alignment.hashCode();
  }
}

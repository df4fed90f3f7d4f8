/*
 * Parses one JSON text into plain Java values by recursive descent over a single cursor, index.
 * parse reads one value and then requires that only whitespace remains. value dispatches on the
 * first non-space character to object, array, string, a literal or number, and containers call
 * value again with the depth plus one. Each reader starts at the cursor and leaves it just past
 * what it consumed, and any failure throws IllegalArgumentException whose message holds the cursor
 * position at that moment.
 */
package com.ralranor.sweethome3d.model;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A strict JSON reader (RFC 8259): objects become maps, arrays lists, numbers
 * {@link Number}s, strings, booleans and null themselves.
 */
public final class AttributedJsonInput {
  /**
   * value throws once depth exceeds this, and the top value has depth 0, so a scalar inside 65
   * nested arrays or objects fails while one inside 64 is read.
   */
  private static final int MAX_DEPTH = 64;

  private final String text;
  private int          index;

  private AttributedJsonInput(String text) {
    this.text = text;
  }

  /**
   * Returns the value of the given JSON text.
   * @throws IllegalArgumentException if the text isn't well-formed JSON
   */
  public static Object parse(String json) {
    AttributedJsonInput input = new AttributedJsonInput(json);
    Object value = input.value(0);
    input.skipSpaces();
    // Rejects text after a complete value, for example "1 2" or "truex", which the value readers
    // alone would accept.
    if (input.index != json.length()) {
      throw input.error("trailing characters");
    }
    return value;
  }

  private Object value(int depth) {
    if (depth > MAX_DEPTH) {
      throw error("too deep");
    }
    skipSpaces();
    char c = peek();
    switch (c) {
      case '{' :
        return object(depth);
      case '[' :
        return array(depth);
      case '"' :
        return string();
      case 't' :
        literal("true");
        return Boolean.TRUE;
      case 'f' :
        literal("false");
        return Boolean.FALSE;
      case 'n' :
        literal("null");
        return null;
      default :
        // Anything else is left to number, so an unexpected character such as 'x' is reported
        // there as "value expected".
        return number();
    }
  }

  private Map<String, Object> object(int depth) {
    Map<String, Object> object = new LinkedHashMap<String, Object>();
    this.index++;
    skipSpaces();
    if (peek() == '}') {
      this.index++;
      return object;
    }
    while (true) {
      skipSpaces();
      // A comma followed by the closing brace, as in {"a":1,}, fails here with "name expected".
      if (peek() != '"') {
        throw error("name expected");
      }
      String name = string();
      skipSpaces();
      expect(':');
      // A repeated name replaces the earlier value but keeps the position of its first occurrence
      // in the LinkedHashMap.
      object.put(name, value(depth + 1));
      skipSpaces();
      if (peek() == ',') {
        this.index++;
      } else {
        expect('}');
        return object;
      }
    }
  }

  private List<Object> array(int depth) {
    List<Object> array = new ArrayList<Object>();
    this.index++;
    skipSpaces();
    if (peek() == ']') {
      this.index++;
      return array;
    }
    while (true) {
      // A trailing comma, as in [1,], hands ']' to number, which throws "value expected".
      array.add(value(depth + 1));
      skipSpaces();
      if (peek() == ',') {
        this.index++;
      } else {
        expect(']');
        return array;
      }
    }
  }

  private String string() {
    StringBuilder result = new StringBuilder();
    this.index++;
    while (true) {
      // next throws "unexpected end" when the closing quote is missing.
      char c = next();
      if (c == '"') {
        return result.toString();
      } else if (c < 0x20) {
        throw error("control character in string");
      } else if (c == '\\') {
        char escaped = next();
        switch (escaped) {
          case '"' : case '\\' : case '/' :
            result.append(escaped);
            break;
          case 'b' : result.append('\b'); break;
          case 'f' : result.append('\f'); break;
          case 'n' : result.append('\n'); break;
          case 'r' : result.append('\r'); break;
          case 't' : result.append('\t'); break;
          case 'u' :
            int code = 0;
            for (int i = 0; i < 4; i++) {
              int digit = Character.digit(next(), 16);
              if (digit < 0) {
                throw error("bad unicode escape");
              }
              code = code * 16 + digit;
            }
            result.append((char)code);
            break;
          default :
            throw error("bad escape");
        }
      } else {
        result.append(c);
      }
    }
  }

  private Number number() {
    int start = this.index;
    if (peekOrZero() == '-') {
      this.index++;
    }
    if (peekOrZero() == '0') {
      // A leading zero takes no further integer digits, so in "012" the number stops at 0 and the
      // remaining "12" is then rejected by the caller.
      this.index++;
    } else if (isDigit(peekOrZero())) {
      digits();
    } else {
      throw error("value expected");
    }
    if (peekOrZero() == '.') {
      this.index++;
      if (!isDigit(peekOrZero())) {
        throw error("digit expected");
      }
      digits();
    }
    if (peekOrZero() == 'e' || peekOrZero() == 'E') {
      this.index++;
      if (peekOrZero() == '+' || peekOrZero() == '-') {
        this.index++;
      }
      if (!isDigit(peekOrZero())) {
        throw error("digit expected");
      }
      digits();
    }
    // The exact text is parsed by BigDecimal and returned as a Double, so 1e400 becomes infinity
    // and digits beyond double precision are rounded.
    return new BigDecimal(this.text.substring(start, this.index)).doubleValue();
  }

  private void digits() {
    while (isDigit(peekOrZero())) {
      this.index++;
    }
  }

  private static boolean isDigit(char c) {
    return c >= '0' && c <= '9';
  }

  private void literal(String literal) {
    if (!this.text.startsWith(literal, this.index)) {
      throw error("value expected");
    }
    this.index += literal.length();
  }

  private void skipSpaces() {
    while (this.index < this.text.length()) {
      char c = this.text.charAt(this.index);
      if (c != ' ' && c != '\t' && c != '\n' && c != '\r') {
        break;
      }
      this.index++;
    }
  }

  private void expect(char c) {
    if (next() != c) {
      throw error("'" + c + "' expected");
    }
  }

  private char peek() {
    if (this.index >= this.text.length()) {
      throw error("unexpected end");
    }
    return this.text.charAt(this.index);
  }

  private char peekOrZero() {
    return this.index < this.text.length() ? this.text.charAt(this.index) : 0;
  }

  private char next() {
    char c = peek();
    this.index++;
    return c;
  }

  private IllegalArgumentException error(String message) {
    return new IllegalArgumentException("Malformed JSON at " + this.index + ": " + message);
  }
}

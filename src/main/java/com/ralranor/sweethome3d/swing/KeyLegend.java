/*
 * Lays out and paints a legend parsed from a tool tip string. Keys become colored badges with
 * optional labels, flowed into rows that wrap at the available width. Notes are joined with " • "
 * into wrapped text lines, and only the first segment of the first line uses the layout font while
 * the rest uses its plain variant. The constructor lays out once and, if the result is too wide,
 * lays out again with a proportionally smaller font. getWidth and getHeight report that last
 * layout, and paint replays its stored rows and lines. toHtml and toHtmlBlock render the same
 * legend as Swing HTML.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.viewcontroller.ToolHelp;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws keyboard keys followed by short descriptions, alone or in small groups separated by •,
 * from the localized text carried in {@link ToolHelp}.
 */
public final class KeyLegend {
  private static final Color KEY_BACKGROUND = new Color(37, 99, 235);
  private static final Color KEY_FOREGROUND = Color.WHITE;
  /**
   * These hex strings are the same colors as the Color constants above, used by the HTML
   * rendering.
   */
  private static final String KEY_BACKGROUND_HTML = "#2563EB";
  private static final String KEY_FOREGROUND_HTML = "#FFFFFF";

  private final ToolHelp.Legend legend;
  private final float resolutionScale;
  /**
   * Both lists are rebuilt by every layout call and only read by paint, so paint always matches
   * the most recent measurement.
   */
  private final List<List<ToolHelp.Key>> keyRows = new ArrayList<List<ToolHelp.Key>>();
  private final List<String> lines = new ArrayList<String>();
  private Font font;
  private Font plainFont;
  private int width;
  private int height;

  public KeyLegend(String toolTip, Graphics2D graphics, Font font, int availableWidth, float resolutionScale) {
    this.legend = ToolHelp.getLegend(toolTip);
    this.resolutionScale = resolutionScale;
    layout(graphics, font, availableWidth);
    // If the text is too wide, the font is scaled once by availableWidth / width. For example, 400
    // px measured against 300 available turns a 16 pt font into 12 pt. No further retry is made,
    // so the px paddings, which do not shrink, can leave the result slightly wider. The
    // positive-width check keeps the scale factor from reaching zero or going negative.
    if (this.width > availableWidth && availableWidth > 0) {
      Font compactFont = font.deriveFont(font.getSize2D() * availableWidth / this.width);
      layout(graphics, compactFont, availableWidth);
    }
  }

  /**
   * Converts a logical size to device pixels with a floor of 1. For example, 14 at scale 1.5 gives
   * 21, while 0.3 at scale 1 rounds to 0 and becomes 1.
   */
  private int px(float logicalValue) {
    return Math.max(1, Math.round(logicalValue * this.resolutionScale));
  }

  private void layout(Graphics2D graphics, Font font, int availableWidth) {
    this.font = font;
    this.plainFont = font.deriveFont(Font.PLAIN);
    this.keyRows.clear();
    this.lines.clear();
    FontMetrics metrics = graphics.getFontMetrics(this.font);
    FontMetrics plainMetrics = graphics.getFontMetrics(this.plainFont);
    this.width = 0;
    int currentWidth = 0;
    int rows = 0;
    List<ToolHelp.Key> currentRow = null;
    for (ToolHelp.Key key : this.legend.getKeys()) {
      int itemWidth = getKeyWidth(key, metrics, plainMetrics);
      // A key starts a new row when it is the first key, or when the 14 px gap plus its width
      // would overflow. For example, with 200 available, 120 used and an 80 px key, 120 + 14 + 80
      // = 214 starts a row. A key wider than the limit still gets a row of its own.
      if (currentRow == null || currentWidth + px(14) + itemWidth > availableWidth) {
        currentRow = new ArrayList<ToolHelp.Key>();
        this.keyRows.add(currentRow);
        rows++;
        currentWidth = itemWidth;
      } else {
        currentWidth += px(14) + itemWidth;
      }
      currentRow.add(key);
      this.width = Math.max(this.width, currentWidth);
    }

    StringBuilder line = new StringBuilder();
    for (String note : this.legend.getNotes()) {
      if (line.length() == 0) {
        line.append(note);
      } else if (getLineWidth(line + " • " + note, this.lines.isEmpty(), metrics, plainMetrics) > availableWidth) {
        this.lines.add(line.toString());
        line = new StringBuilder(note);
      } else {
        line.append(" • ").append(note);
      }
    }
    if (line.length() > 0) {
      this.lines.add(line.toString());
    }
    // Widths are measured again for every stored line so that the widest note line counts toward
    // the overall width.
    for (int i = 0; i < this.lines.size(); i++) {
      this.width = Math.max(this.width, getLineWidth(this.lines.get(i), i == 0, metrics, plainMetrics));
    }

    // Each key row is one text height plus 2 px top and bottom, with 4 px between rows, one blank
    // text line between keys and notes when both exist, then one text height per note line. For
    // example, with height 16, scale 1, 2 rows and 3 lines: 40 + 4 + 16 + 48 = 108.
    int rowHeight = metrics.getHeight() + 2 * px(2);
    this.height = rows * rowHeight + Math.max(0, rows - 1) * px(4)
        + (rows > 0 && !this.lines.isEmpty() ? metrics.getHeight() : 0)
        + this.lines.size() * metrics.getHeight();
  }

  private int getKeyWidth(ToolHelp.Key key, FontMetrics metrics, FontMetrics plainMetrics) {
    // Must advance exactly as paint does: the name with 6 px padding on each side, then a 6 px gap
    // and the plain-font label if there is one.
    int w = metrics.stringWidth(key.getName()) + 2 * px(6);
    if (key.getLabel().length() > 0) {
      w += px(6) + plainMetrics.stringWidth(key.getLabel());
    }
    return w;
  }

  private int getLineWidth(String line, boolean firstLine, FontMetrics metrics, FontMetrics plainMetrics) {
    // Only the first line is split at its first " • ". The head is measured in the layout font and
    // the remainder, including the separator, in plain, mirroring paint.
    int separator = firstLine ? line.indexOf(" • ") : -1;
    return firstLine
        ? (separator >= 0
            ? metrics.stringWidth(line.substring(0, separator)) + plainMetrics.stringWidth(line.substring(separator))
            : metrics.stringWidth(line))
        : plainMetrics.stringWidth(line);
  }

  public int getWidth() {
    return this.width;
  }

  public int getHeight() {
    return this.height;
  }

  public void paint(Graphics2D graphics, int x, int y, Color foreground) {
    FontMetrics metrics = graphics.getFontMetrics(this.font);
    FontMetrics plainMetrics = graphics.getFontMetrics(this.plainFont);
    int rowHeight = metrics.getHeight() + 2 * px(2);
    for (List<ToolHelp.Key> row : this.keyRows) {
      int currentX = x;
      for (ToolHelp.Key key : row) {
        int keyWidth = metrics.stringWidth(key.getName()) + 2 * px(6);
        graphics.setColor(KEY_BACKGROUND);
        graphics.fillRoundRect(currentX, y, keyWidth, rowHeight, px(6), px(6));
        graphics.setColor(KEY_FOREGROUND);
        graphics.setFont(this.font);
        graphics.drawString(key.getName(), currentX + px(6), y + px(2) + metrics.getAscent());
        currentX += keyWidth;
        if (key.getLabel().length() > 0) {
          graphics.setColor(foreground);
          graphics.setFont(this.plainFont);
          graphics.drawString(key.getLabel(), currentX + px(6), y + px(2) + metrics.getAscent());
          currentX += px(6) + plainMetrics.stringWidth(key.getLabel());
        }
        currentX += px(14);
      }
      y += rowHeight + px(4);
    }
    if (!this.keyRows.isEmpty()) {
      // The last row already moved y down by rowHeight + px(4), so taking px(4) back and adding
      // one text height leaves the blank line counted in the height.
      y += metrics.getHeight() - px(4);
    }
    graphics.setColor(foreground);
    for (int i = 0; i < this.lines.size(); i++) {
      String line = this.lines.get(i);
      int baseline = y + i * metrics.getHeight() + metrics.getAscent();
      int currentX = x;
      if (i == 0) {
        int separator = line.indexOf(" • ");
        String firstPart = separator >= 0 ? line.substring(0, separator) : line;
        graphics.setFont(this.font);
        graphics.drawString(firstPart, currentX, baseline);
        currentX += metrics.stringWidth(firstPart);
        // The remainder keeps its leading " • " and is drawn plain by the shared code below.
        line = line.substring(firstPart.length());
      }
      graphics.setFont(this.plainFont);
      graphics.drawString(line, currentX, baseline);
    }
  }

  public static String toHtml(String toolTip, int maximumWidth) {
    return "<html><body style='width:" + maximumWidth + "px'>" + toHtmlBlock(toolTip) + "</body></html>";
  }

  public static String toHtmlBlock(String toolTip) {
    ToolHelp.Legend legend = ToolHelp.getLegend(toolTip);
    StringBuilder html = new StringBuilder();
    // The table is emitted only when keys exist, and the spacer div only when notes follow it.
    if (!legend.getKeys().isEmpty()) {
      html.append("<table border='0' cellspacing='3' cellpadding='1'>");
      for (ToolHelp.Key key : legend.getKeys()) {
        html.append("<tr><td bgcolor='").append(KEY_BACKGROUND_HTML).append("' nowrap>")
            .append("<font color='").append(KEY_FOREGROUND_HTML).append("'><b>&nbsp;")
            .append(escape(key.getName())).append("&nbsp;</b></font></td>")
            .append("<td>&nbsp;").append(escape(key.getLabel())).append("</td></tr>");
      }
      html.append("</table>");
      if (!legend.getNotes().isEmpty()) {
        html.append("<div>&nbsp;</div>");
      }
    }
    boolean first = true;
    for (String note : legend.getNotes()) {
      html.append("<div>").append(first ? "<b>" : "")
          .append(escape(note)).append(first ? "</b>" : "").append("</div>");
      first = false;
    }
    return html.toString();
  }

  private static String escape(String text) {
    // The ampersand is replaced first so the entities produced for "<" are not escaped a second
    // time.
    return text.replace("&", "&amp;").replace("<", "&lt;");
  }
}

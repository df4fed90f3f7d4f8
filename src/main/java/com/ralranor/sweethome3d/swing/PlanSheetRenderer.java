/*
 * Renders a planning sheet as vector graphics in points and checks it for layout problems. paint
 * works on a copy of the Graphics2D. It fills the page, outlines the margins, and then draws the
 * plan, the area table, the opening table and the stamp, each only when its region is set. Every
 * string drawn through label is also passed to an optional TextSink. check builds the same tables
 * and uses the same row-hiding arithmetic, so a table that paint would shorten is reported as a
 * cut problem. Regions are in paper millimetres, while plan coordinates are in centimetres mapped
 * through printScale.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.PlanSheets;
import com.ralranor.sweethome3d.model.PlanSheets.Region;
import com.ralranor.sweethome3d.model.PlanSheets.Scope;
import com.ralranor.sweethome3d.model.PlanSheets.Sheet;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.viewcontroller.PlanController;
import com.ralranor.sweethome3d.viewcontroller.PlanSheetTables;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/**
 * Vector renderer of a planning sheet.
 * Coordinates are in points and zero is at the top-left paper corner.
 */
public final class PlanSheetRenderer {
  
  /** Exact number of PDF/SVG points in one paper millimetre. */
  public static final double POINTS_PER_MM = 72 / 25.4;
  
  /**
   * INK is for text and main rules, RULE for small labels and empty-table messages, SOFT for the
   * margin outline and row separators, and ATTENTION for flagged rows and the hidden-rows message.
   */
  private static final Color INK = Color.BLACK;
  private static final Color RULE = new Color(0x555555);
  private static final Color SOFT = new Color(0xAAAAAA);
  private static final Color ATTENTION = new Color(0xB00020);
  private static final float TITLE_SIZE = 9f;
  private static final float HEADER_SIZE = 7f;
  private static final float ROW_SIZE = 7f;
  /**
   * Each header, data, message and footer row takes this height. hiddenRows uses the same value,
   * so changing it changes painting and checking together.
   */
  private static final double ROW_HEIGHT = 11.0;
  private static final double PADDING = 3.0;

  private final Home home;
  private final UserPreferences preferences;
  private final PlanController planController;
  private final PlanPainter painter;

  /**
   * Paints the plan of a level on a sheet.
   */
  public interface PlanPainter {
    /** Paints every element of the level with {@code sheetScale} sizes. */
    void paintSheetPlan(Graphics2D g, Level level, float sheetScale);

    /** Geometric extent of the paint, in centimetres and in the shared plan frame. */
    Rectangle2D getSheetPlanBounds(Level level);
  }
  
  /**
   * Receives every piece of drawn text with its baseline position and size.
   */
  public interface TextSink {
    /**
     * Called only from label, with x and the baseline in unscaled sheet points. Null or empty
     * texts and the scale-bar caption never reach it.
     */
    void text(String text, double x, double y, float size);
  }
  
  public PlanSheetRenderer(Home home, UserPreferences preferences,
                           PlanController planController, PlanPainter painter) {
    this.home = home;
    this.preferences = preferences;
    this.planController = planController;
    this.painter = painter;
  }
  
  /** Points per real centimetre for the sheet's scale. */
  public static double printScale(Sheet sheet) {
    // Example: at 1:100 this gives 72/25.4*10/100 ≈ 0.2835 points per centimetre, so 1 m of the
    // home becomes 28.35 pt, which is 10 mm of paper.
    return POINTS_PER_MM * 10 / sheet.scaleDenominator;
  }
  
  // -- Drawing --------------------------------------------------------------
  
  public void paint(Graphics2D g, Sheet sheet, TextSink sink) {
    // Works on a copy so that hints, paint, stroke and clips set below do not leak back to the
    // caller; the copy is disposed in the finally block.
    g = (Graphics2D)g.create();
    try {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
      
      // Sheet sizes are in millimetres; for example, a 210 mm width becomes about 595.3 pt.
      double pageWidth = sheet.widthMm() * POINTS_PER_MM;
      double pageHeight = sheet.heightMm() * POINTS_PER_MM;
      g.setPaint(Color.WHITE);
      g.fill(new Rectangle2D.Double(0, 0, pageWidth, pageHeight));
      
      // Outline of the printable area within the margins.
      g.setPaint(SOFT);
      g.setStroke(new BasicStroke(0.35f));
      g.draw(rect(new Region(sheet.marginLeft, sheet.marginTop,
          sheet.widthMm() - sheet.marginLeft - sheet.marginRight,
          sheet.heightMm() - sheet.marginTop - sheet.marginBottom)));
      
      // Parts are drawn in this order, so a later part covers an earlier one where regions
      // overlap.
      if (sheet.plan != null) {
        paintPlan(g, sheet);
      }
      if (sheet.areas != null) {
        paintTable(g, areaTable(sheet), sheet.areas, sink);
      }
      if (sheet.openings != null) {
        paintTable(g, openingTable(sheet), sheet.openings, sink);
      }
      if (sheet.stamp != null) {
        paintStamp(g, sheet, sink);
      }
    } finally {
      g.dispose();
    }
  }
  
  private void paintPlan(Graphics2D g, Sheet sheet) {
    // Null when the sheet names no level or its level cannot be resolved.
    Level level = PlanSheets.level(this.home, sheet);
    Graphics2D pg = (Graphics2D)g.create();
    Rectangle2D box = rect(sheet.plan);
    pg.clip(box);
    double scale = printScale(sheet);
    // The drawing is skipped when a level is expected but not found, leaving only the scale bar.
    // When the home has no levels, the painter receives a null level.
    if (level != null || home.getLevels().isEmpty()) {
      Graphics2D eg = (Graphics2D)pg.create();
      // The frame centre is placed at the centre of the plan region,
      // one real centimetre being scale points.
      eg.translate(box.getCenterX(), box.getCenterY());
      eg.scale(scale, scale);
      eg.translate(-sheet.frameX, -sheet.frameY);
      this.painter.paintSheetPlan(eg, level, (float)scale);
      eg.dispose();
    }
    pg.dispose();
    // Drawn on g rather than the clipped pg, but positioned inside the plan box.
    paintScaleBar(g, sheet, box, scale);
  }
  
  private void paintScaleBar(Graphics2D g, Sheet sheet, Rectangle2D box, double scale) {
    // Candidate lengths run in centimetres from 1 m to 500 m, and the first one at least 56 pt
    // long wins. At 1:100, 100 cm gives 28.3 pt and 200 cm gives 56.7 pt, so a 2 m bar is drawn;
    // if none reaches 56 pt, the largest is kept.
    final double[] candidates = {100, 200, 500, 1000, 2000, 5000, 10000, 20000, 50000};
    double cm = candidates[candidates.length - 1];
    for (double candidate : candidates) {
      if (candidate * scale >= 56) {
        cm = candidate;
        break;
      }
    }
    double x = box.getMinX() + 6;
    double y = box.getMaxY() - 8;
    double width = cm * scale;
    // Leaves 40 pt for the caption and margins; when the region is too narrow, the bar is silently
    // omitted.
    if (width + 40 > box.getWidth()) {
      return; // The bar doesn't fit in the plan region.
    }
    Graphics2D sg = (Graphics2D)g.create();
    // A white card behind the bar keeps it legible over the drawing.
    sg.setPaint(Color.WHITE);
    // The card starts 3 pt left of the bar and extends 33 pt past its end to hold the caption,
    // reaching from 11 pt above the line to 5 pt below it.
    sg.fill(new Rectangle2D.Double(x - 3, y - 11,
        width + 36, 16));
    sg.setPaint(INK);
    sg.setStroke(new BasicStroke(0.5f));
    sg.draw(new Line2D.Double(x, y, x + width, y));
    sg.draw(new Line2D.Double(x, y - 2, x, y + 2));
    sg.draw(new Line2D.Double(x + width, y - 2, x + width, y + 2));
    sg.setFont(font(Font.PLAIN, 6f));
    // The caption uses the preferences' length format on the centimetre value and goes through
    // drawString directly, so it is not sent to the sink.
    sg.drawString(this.preferences.getLengthUnit().getFormatWithUnit().format((float)cm),
        (float)(x + width + 3), (float)y + 2f);
    sg.dispose();
  }
  
  // -- Tables ---------------------------------------------------------------
  
  /** Prepared table ready for drawing. */
  private static final class Table {
    /**
     * headers, widths and right are parallel and describe one column per index. Each row has that
     * many cells, attention holds one flag per row, footer holds label and value pairs, and empty
     * is shown only when there are no rows.
     */
    String title;
    String[] headers;
    /**
     * Relative weights that paintTable scales to the region width.
     */
    double[] widths;
    boolean[] right;
    List<String[]> rows = new ArrayList<String[]>();
    List<Boolean> attention = new ArrayList<Boolean>();
    List<String[]> footer = new ArrayList<String[]>(); // two columns: label + value
    String empty;
    
    // How many bottom rows are left out in the given height? When rows don't fit, the last row
    // that would fit carries the message instead, so it is left out too, unless no row fits.
    // Shared by painting and checking so that both give the same result.
    int hiddenRows(double heightPt) {
      // Subtracts the title block (TITLE_SIZE + 6 = 15 pt), the header row and one row per footer
      // line, then counts whole rows. Example: 100 pt high, one footer line and 20 rows gives (100
      // - 15 - 11 - 11) / 11 = 5.7, so 5 rows fit. Then 16 are hidden, 4 shown and the message
      // takes the fifth slot. With 0 fitting rows, all rows are hidden.
      int visible = (int)Math.floor(
          (heightPt - TITLE_SIZE - 6 - ROW_HEIGHT - footer.size() * ROW_HEIGHT) / ROW_HEIGHT);
      visible = Math.max(0, visible);
      return visible < this.rows.size() ? Math.min(this.rows.size(), this.rows.size() - visible + 1) : 0;
    }
  }
  
  private Table areaTable(Sheet sheet) {
    PlanSheetTables.AreaTable source = PlanSheetTables.areas(this.home, this.preferences, this.planController, sheet);
    Table table = new Table();
    // With the all-levels scope, a level column is added and the title gets no level suffix.
    boolean many = sheet.areaScope == Scope.ALL_LEVELS;
    table.title = tableTitle(text("areas.title"), sheet, many);
    table.headers = many
        ? new String[] {text("areas.name"), text("areas.level"), text("areas.kind"),
                        text("areas.area"), text("areas.state")}
        : new String[] {text("areas.name"), text("areas.kind"),
                        text("areas.area"), text("areas.state")};
    table.widths = many ? new double[] {2.4, 1.7, 3.1, 1.5, 4.0} : new double[] {2.7, 3.3, 1.6, 4.2};
    table.right = many ? new boolean[] {false, false, false, true, false} : new boolean[] {false, false, true, false};
    for (PlanSheetTables.AreaRow src : source.rows) {
      String kind = text("kind." + src.kind);
      // An overlapping area keeps its state text and appends the overlap note after a middle dot.
      String state = src.overlapping ? src.stateText + " \u00b7 " + text("areas.overlapping") : src.stateText;
      table.rows.add(many
          ? new String[] {src.name, src.level, kind, src.areaText, state}
          : new String[] {src.name, kind, src.areaText, state});
      // Rows that are not current or that overlap are painted in the ATTENTION colour.
      table.attention.add(!src.current || src.overlapping);
    }
    for (PlanSheetTables.AreaTotal total : source.totals) {
      table.footer.add(new String[] {total.label, total.text});
    }
    // The message tells an invalid store apart from an empty one. It is drawn only when there are
    // no rows.
    table.empty = source.storeInvalid ? text("areas.invalid") : text("areas.empty");
    return table;
  }
  
  private Table openingTable(Sheet sheet) {
    List<PlanSheetTables.OpeningRow> source = PlanSheetTables.openings(this.home, this.preferences, sheet);
    Table table = new Table();
    boolean many = sheet.openingScope == Scope.ALL_LEVELS;
    table.title = tableTitle(text("openings.title"), sheet, many);
    table.headers = many
        ? new String[] {text("openings.mark"), text("openings.kind"), text("openings.width"),
                        text("openings.height"), text("openings.count"), text("areas.level")}
        : new String[] {text("openings.mark"), text("openings.kind"), text("openings.width"),
                        text("openings.height"), text("openings.count")};
    table.widths = many ? new double[] {1.4, 3.4, 2.0, 2.0, 1.2, 2.4} : new double[] {1.4, 4.0, 2.0, 2.0, 1.2};
    table.right = many ? new boolean[] {false, false, true, true, true, false}
                       : new boolean[] {false, false, true, true, true};
    // Sums the counts of every row. The total line is added only when there is at least one row,
    // so an empty table reserves no footer room in hiddenRows.
    int total = 0;
    for (PlanSheetTables.OpeningRow src : source) {
      String count = String.valueOf(src.count());
      table.rows.add(many
          ? new String[] {src.mark, src.kindText, src.widthText, src.heightText, count, src.level}
          : new String[] {src.mark, src.kindText, src.widthText, src.heightText, count});
      table.attention.add(false);
      total += src.count();
    }
    if (!source.isEmpty()) {
      table.footer.add(new String[] {text("openings.total"), String.valueOf(total)});
    }
    table.empty = text("openings.empty");
    return table;
  }
  
  private String tableTitle(String title, Sheet sheet, boolean many) {
    Level level = PlanSheets.level(this.home, sheet);
    // A level name is appended only for a single-level scope with a resolved level.
    return many || level == null ? title : title + " \u00b7 " + level.getName();
  }
  
  private void paintTable(Graphics2D g, Table table, Region region, TextSink sink) {
    // A copy clipped to the region, so text and rules that overflow are cut at the box edge.
    g = (Graphics2D)g.create();
    Rectangle2D box = rect(region);
    g.clip(box);
    double left = box.getX();
    double top = box.getY();
    double width = box.getWidth();
    double y = top;
    
    // The title baseline sits TITLE_SIZE below the top, and the content starts 15 pt down. These
    // must match the title block subtracted in hiddenRows.
    label(g, table.title, left, y + TITLE_SIZE, TITLE_SIZE, Font.BOLD, INK, sink);
    y += TITLE_SIZE + 6;
    
    double totalWidth = 0;
    for (double weight : table.widths) {
      totalWidth += weight;
    }
    double[] columnWidths = new double[table.widths.length];
    // Example: the single-level area weights sum to 11.8, so in a 300 pt region the name column
    // gets 300 * 2.7 / 11.8 ≈ 68.6 pt.
    for (int i = 0; i < columnWidths.length; i++) {
      columnWidths[i] = width * table.widths[i] / totalWidth;
    }
    
    g.setPaint(INK);
    g.setStroke(new BasicStroke(0.6f));
    g.draw(new Line2D.Double(left, y, left + width, y));
    row(g, table.headers, table.right, columnWidths, left, y, HEADER_SIZE, Font.BOLD, INK, sink);
    y += ROW_HEIGHT;
    g.draw(new Line2D.Double(left, y, left + width, y));
    
    // Incomplete tables are forbidden: what does not fit is omitted
    // and the omission is said.
    int hidden = table.hiddenRows(box.getHeight());
    int shown = table.rows.size() - hidden;
    g.setStroke(new BasicStroke(0.25f));
    for (int i = 0; i < shown; i++) {
      // attention is indexed in step with rows, one flag added per row in the table builders.
      Color color = table.attention.get(i) ? ATTENTION : INK;
      row(g, table.rows.get(i), table.right, columnWidths, left, y, ROW_SIZE, Font.PLAIN, color, sink);
      y += ROW_HEIGHT;
      g.setPaint(SOFT);
      g.draw(new Line2D.Double(left, y, left + width, y));
    }
    // The empty message and the hidden-rows message never appear together, because hiddenRows
    // returns 0 when there are no rows.
    if (table.rows.isEmpty()) {
      label(g, table.empty, left + PADDING, y + ROW_HEIGHT - PADDING - 0.5,
          ROW_SIZE, Font.ITALIC, RULE, sink);
      y += ROW_HEIGHT;
    }
    if (hidden > 0) {
      // The localized message takes the number of rows left out.
      label(g, text("table.hiddenRows", table.rows.size() - shown),
          left + PADDING, y + ROW_HEIGHT - PADDING - 0.5, ROW_SIZE, Font.BOLD, ATTENTION, sink);
      y += ROW_HEIGHT;
    }
    
    g.setPaint(INK);
    g.setStroke(new BasicStroke(0.6f));
    g.draw(new Line2D.Double(left, y, left + width, y));
    for (String[] totalRow : table.footer) {
      // The footer label is truncated to 45% of the width and drawn at the left. The value is
      // truncated to 52% and right-aligned against the right padding.
      label(g, fit(g, totalRow[0], font(Font.BOLD, ROW_SIZE), width * 0.45),
          left + PADDING, y + ROW_HEIGHT - PADDING - 0.5, ROW_SIZE, Font.BOLD, INK, sink);
      String value = fit(g, totalRow[1], font(Font.BOLD, ROW_SIZE), width * 0.52);
      Rectangle2D bounds = g.getFontMetrics(font(Font.BOLD, ROW_SIZE)).getStringBounds(value, g);
      label(g, value, left + width - PADDING - bounds.getWidth(),
          y + ROW_HEIGHT - PADDING - 0.5, ROW_SIZE, Font.BOLD, INK, sink);
      y += ROW_HEIGHT;
    }
    g.dispose();
  }
  
  private void row(Graphics2D g, String[] cells, boolean[] right, double[] columnWidths,
                   double x, double y, float size, int style, Color color, TextSink sink) {
    // Each cell is truncated to its column width minus padding on both sides. Right-aligned cells
    // are measured after truncation. The baseline is y + 7.5 pt, inside the 11 pt row.
    Font font = font(style, size);
    double cursor = x;
    for (int i = 0; i < cells.length; i++) {
      String value = fit(g, cells[i], font, columnWidths[i] - 2 * PADDING);
      double tx = cursor + PADDING;
      if (right[i]) {
        Rectangle2D bounds = g.getFontMetrics(font).getStringBounds(value, g);
        tx = cursor + columnWidths[i] - PADDING - bounds.getWidth();
      }
      label(g, value, tx, y + ROW_HEIGHT - PADDING - 0.5, size, style, color, sink);
      cursor += columnWidths[i];
    }
  }
  
  // -- Stamp ----------------------------------------------------------------
  
  private void paintStamp(Graphics2D g, Sheet sheet, TextSink sink) {
    // The clip is enlarged by 1 pt on each side so that the outer half of the 0.8 pt border stroke
    // stays visible.
    g = (Graphics2D)g.create();
    Rectangle2D box = rect(sheet.stamp);
    g.clip(new Rectangle2D.Double(box.getX() - 1, box.getY() - 1,
        box.getWidth() + 2, box.getHeight() + 2));
    double x = box.getX();
    double y = box.getY();
    double width = box.getWidth();
    double height = box.getHeight();
    // The number column sits at the right, with 20% of the width capped at 92 pt. The info column
    // takes 32% capped at 190 pt, and the project column takes the rest. Example: at 400 pt wide
    // the columns are 192, 128 and 80 pt.
    double numberColumnWidth = Math.min(width * 0.20, 92);
    double infoColumnWidth = Math.min(width * 0.32, 190);
    double projectColumnWidth = width - numberColumnWidth - infoColumnWidth;
    
    g.setPaint(INK);
    g.setStroke(new BasicStroke(0.8f));
    g.draw(box);
    g.setStroke(new BasicStroke(0.4f));
    g.draw(new Line2D.Double(x + projectColumnWidth, y, x + projectColumnWidth, y + height));
    g.draw(new Line2D.Double(x + width - numberColumnWidth, y, x + width - numberColumnWidth, y + height));
    
    double pad = 6;
    label(g, text("stamp.project"), x + pad, y + 9, 6f, Font.PLAIN, RULE, sink);
    // The project name sits in the upper part of the left column and the sheet title lower down,
    // with its baseline at 55% of the height plus 17 pt.
    label(g, fit(g, sheet.stampProject, font(Font.BOLD, 11f),
        projectColumnWidth - 2 * pad), x + pad, y + 21, 11f, Font.BOLD, INK, sink);
    label(g, text("stamp.title"), x + pad, y + height * 0.55 + 4, 6f, Font.PLAIN, RULE, sink);
    label(g, fit(g, sheet.title, font(Font.BOLD, 13f),
        projectColumnWidth - 2 * pad), x + pad, y + height * 0.55 + 17, 13f, Font.BOLD, INK, sink);
    
    Level level = PlanSheets.level(this.home, sheet);
    // Four label and value rows share the stamp height equally. The level shows blank when
    // unresolved, and the scale is written as "1:" and the denominator.
    String[][] entries = {
        {text("stamp.responsible"), sheet.stampResponsible},
        {text("stamp.date"), sheet.stampDate},
        {text("stamp.level"), level == null ? "" : level.getName()},
        {text("stamp.scale"), "1:" + sheet.scaleDenominator}
    };
    double rowHeight = height / entries.length;
    double tableLeft = x + projectColumnWidth;
    for (int i = 0; i < entries.length; i++) {
      double ey = y + i * rowHeight;
      if (i > 0) {
        g.setPaint(SOFT);
        g.setStroke(new BasicStroke(0.25f));
        g.draw(new Line2D.Double(tableLeft, ey, tableLeft + infoColumnWidth, ey));
      }
      // The baseline sits 2.5 pt below the row middle to roughly centre small text. Values start
      // at 34% of the info column and are truncated to 62% of it.
      double baseline = ey + rowHeight / 2 + 2.5;
      label(g, entries[i][0], tableLeft + pad, baseline, 6f, Font.PLAIN, RULE, sink);
      label(g, fit(g, entries[i][1], font(Font.BOLD, 8f),
          infoColumnWidth * 0.62), tableLeft + infoColumnWidth * 0.34, baseline, 8f, Font.BOLD, INK, sink);
    }
    
    double numberLeft = x + width - numberColumnWidth;
    label(g, text("stamp.number"), numberLeft + pad, y + 9, 6f, Font.PLAIN, RULE, sink);
    // The number size is capped at 26 pt and at half the stamp height; a 40 pt stamp gives 20 pt.
    // The number is centred horizontally, with its baseline 0.42 of the size below the middle.
    float numberSize = (float)Math.min(26, height * 0.5);
    String number = fit(g, sheet.number, font(Font.BOLD, numberSize), numberColumnWidth - 2 * pad);
    Rectangle2D bounds = g.getFontMetrics(font(Font.BOLD, numberSize)).getStringBounds(number, g);
    label(g, number, numberLeft + (numberColumnWidth - bounds.getWidth()) / 2,
        y + height * 0.5 + numberSize * 0.42, numberSize, Font.BOLD, INK, sink);
    g.dispose();
  }
  
  // -- Text -----------------------------------------------------------------
  
  private void label(Graphics2D g, String text, double x, double baseline, float size,
                     int style, Color color, TextSink sink) {
    // Null and empty texts are neither painted nor reported to the sink.
    if (text == null || text.isEmpty()) {
      return;
    }
    g.setFont(font(style, size));
    g.setPaint(color);
    g.drawString(text, (float)x, (float)baseline);
    if (sink != null) {
      sink.text(text, x, baseline, size);
    }
  }
  
  /** Truncates too long texts with an ellipsis to fit the given width. */
  private String fit(Graphics2D g, String text, Font font, double maxWidth) {
    // Null becomes an empty string, which label then skips.
    if (text == null) {
      return "";
    }
    FontRenderContext context = g.getFontRenderContext();
    if (font.getStringBounds(text, context).getWidth() <= maxWidth) {
      return text;
    }
    String value = text;
    // Removes one character at a time until the text plus the ellipsis fits. It stops at one
    // character, so the result can still be wider than maxWidth.
    while (value.length() > 1
        && font.getStringBounds(value + "\u2026", context).getWidth() > maxWidth) {
      value = value.substring(0, value.length() - 1);
    }
    return value + "\u2026";
  }
  
  // -- Checking -------------------------------------------------------------
  
  /**
   * A detected problem. A {@code cut} problem stops blocking once
   * the cut is accepted in the sheet.
   */
  public static final class Problem {
    public final String code;
    public final String message;
    /** A {@code true} value means that an explicit acceptance can unblock. */
    public final boolean cut;
    
    Problem(String code, String message, boolean cut) {
      this.code = code;
      this.message = message;
      this.cut = cut;
    }
    
    /**
     * A non-cut problem always blocks; a cut problem blocks until the sheet's cutAccepted flag is
     * set.
     */
    public boolean isBlocking(Sheet sheet) {
      return !this.cut || !sheet.cutAccepted;
    }
  }
  
  /**
   * Checks the sheet: missing level, margins, overlaps, plan and table
   * truncation at the sheet scale, and stamp size. The table checks use
   * the same pagination as painting.
   */
  public List<Problem> check(Sheet sheet) {
    List<Problem> problems = new ArrayList<Problem>();
    // A level is missing when the sheet names one that cannot be resolved, or names none while the
    // home has levels.
    if (sheet.levelId != null && PlanSheets.level(this.home, sheet) == null) {
      problems.add(new Problem("level_missing", text("problem.levelMissing"), false));
    } else if (sheet.levelId == null && !this.home.getLevels().isEmpty()) {
      problems.add(new Problem("level_missing", text("problem.levelMissing"), false));
    }
    
    String[] names = {text("region.plan"), text("region.areas"),
        text("region.openings"), text("region.stamp")};
    Region[] regions = {sheet.plan, sheet.areas, sheet.openings, sheet.stamp};
    // Printable bounds in millimetres. The 0.01 mm tolerance keeps rounding from flagging regions
    // placed exactly on a margin.
    double left = sheet.marginLeft;
    double top = sheet.marginTop;
    double right = sheet.widthMm() - sheet.marginRight;
    double bottom = sheet.heightMm() - sheet.marginBottom;
    for (int i = 0; i < regions.length; i++) {
      Region region = regions[i];
      if (region == null) {
        continue;
      }
      if (region.x < left - 0.01 || region.y < top - 0.01
          || region.right() > right + 0.01 || region.bottom() > bottom + 0.01) {
        problems.add(new Problem("outside_margins",
            text("problem.outsideMargins", names[i]), false));
      }
      // Each pair is compared once (j > i), so an overlap is reported once and names both regions.
      for (int j = i + 1; j < regions.length; j++) {
        if (regions[j] != null && region.intersects(regions[j])) {
          problems.add(new Problem("overlap",
              text("problem.overlap", names[i], names[j]), false));
        }
      }
    }
    
    Level level = PlanSheets.level(this.home, sheet);
    // The same condition as in paintPlan, so only a plan that would be painted is checked.
    if (sheet.plan != null && (level != null || this.home.getLevels().isEmpty())) {
      Rectangle2D bounds = this.painter.getSheetPlanBounds(level);
      if (bounds != null) {
        // The same mapping as the one chosen for the paint.
        double paperMmPerCm = printScale(sheet) / POINTS_PER_MM;
        double halfWidth = sheet.plan.width / 2 / paperMmPerCm;
        double halfHeight = sheet.plan.height / 2 / paperMmPerCm;
        // The larger overrun of the painted bounds beyond either side, in centimetres. A negative
        // value means everything fits on that axis.
        double cutLeft = Math.max(sheet.frameX - halfWidth - bounds.getMinX(),
            bounds.getMaxX() - sheet.frameX - halfWidth);
        double cutTop = Math.max(sheet.frameY - halfHeight - bounds.getMinY(),
            bounds.getMaxY() - sheet.frameY - halfHeight);
        // The threshold is 0.5 cm of the plan. The message reports the overruns in paper
        // millimetres, with negatives shown as 0.
        if (cutLeft > 0.5 || cutTop > 0.5) {
          problems.add(new Problem("plan_cut",
              text("problem.planCut", Double.valueOf(Math.max(cutLeft, 0) * paperMmPerCm),
                            Double.valueOf(Math.max(cutTop, 0) * paperMmPerCm)), true));
        }
      }
    }
    if (sheet.areas != null) {
      checkTable(problems, areaTable(sheet), sheet.areas, names[1]);
    }
    if (sheet.openings != null) {
      checkTable(problems, openingTable(sheet), sheet.openings, names[2]);
    }
    // A stamp must be at least 18 mm high and 90 mm wide.
    if (sheet.stamp != null && (sheet.stamp.height < 18 || sheet.stamp.width < 90)) {
      problems.add(new Problem("stamp_small", text("problem.stampSmall"), false));
    }
    return problems;
  }
  
  private void checkTable(List<Problem> problems, Table table, Region region, String name) {
    // Converts the region height from millimetres to points so the count equals the one paintTable
    // computes.
    int hidden = table.hiddenRows(region.height * POINTS_PER_MM);
    if (hidden > 0) {
      problems.add(new Problem("table_cut",
          text("problem.tableCut", name, Integer.valueOf(hidden)), true));
    }
  }
  
  // -- Toolbox --------------------------------------------------------------
  
  private static Rectangle2D rect(Region region) {
    // Region millimetres become points; the origin stays the top-left paper corner.
    return new Rectangle2D.Double(region.x * POINTS_PER_MM, region.y * POINTS_PER_MM,
        region.width * POINTS_PER_MM, region.height * POINTS_PER_MM);
  }
  
  private static Font font(int style, float size) {
    // Derives from a 1 pt font so that fractional point sizes are kept.
    return new Font(Font.SANS_SERIF, style, 1).deriveFont(size);
  }
  
  private String text(String key, Object ... parameters) {
    // Looks up the localized string for this class and key, passing the parameters to it.
    return this.preferences.getLocalizedString(PlanSheetRenderer.class, key, parameters);
  }
}

package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.model.PlanSheets;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfContentByte;
import com.lowagie.text.pdf.PdfTemplate;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Graphics2D;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Writes the plan sheets as a vector PDF, one page per sheet. Each sheet is drawn on its own page
 * sized like the sheet (widthMm x heightMm), going through {@link PlanSheetRenderer}, with shapes
 * drawn as Java vector shapes against iText.
 */
public final class PlanSheetPDFPrinter {

  private PlanSheetPDFPrinter() {
  }

  /** Writes {@code sheets} to the stream, one page each; at least one sheet is required. */
  public static void write(OutputStream out, List<PlanSheets.Sheet> sheets,
      PlanSheetRenderer renderer, String title) throws IOException {
    // The first page takes its size from the first sheet, so an empty list cannot start a
    // document.
    if (sheets.isEmpty()) {
      throw new IOException("No sheet to write");
    }
    Document document = new Document(page(sheets.get(0)));
    try {
      PdfWriter writer = PdfWriter.getInstance(document, out);
      if (title != null) {
        document.addTitle(title);
      }
      document.addCreator("Zavia");
      document.open();
      BaseFont font = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, false);
      for (int i = 0; i < sheets.size(); i++) {
        // Checked once per sheet; this clears the interrupt flag, and the document is left
        // unclosed when the call aborts.
        if (Thread.interrupted()) {
          throw new InterruptedIOException();
        }
        PlanSheets.Sheet sheet = sheets.get(i);
        // The new size applies only to the next page, so it must be set before newPage().
        if (i > 0) {
          document.setPageSize(page(sheet));
          document.newPage();
        }
        // For example, 210 mm gives 210 × 72 / 25.4 ≈ 595.3 pt.
        float width = (float) (sheet.widthMm() * PlanSheetRenderer.POINTS_PER_MM);   // PDF user space is 72 pt per inch
        float height = (float) (sheet.heightMm() * PlanSheetRenderer.POINTS_PER_MM);
        PdfContentByte vector = writer.getDirectContent();
        PdfTemplate drawing = vector.createTemplate(width, height);
        Graphics2D g = drawing.createGraphicsShapes(width, height);   // lines and fills as vector shapes
        // Texts go under the direct content and use invisible mode, so they can be searched or
        // selected but never show over the shapes.
        PdfContentByte text = writer.getDirectContentUnder();
        // Texts are written invisible under the drawn shapes
        text.saveState();
        text.beginText();
        text.setTextRenderingMode(PdfContentByte.TEXT_RENDER_MODE_INVISIBLE);
        renderer.paint(g, sheet, new PlanSheetRenderer.TextSink() {
          @Override
          public void text(String value, double x, double y, float size) {
            text.setFontAndSize(font, size);
            text.setTextMatrix((float) x, (float) (height - y));   // PDF y axis goes up from the bottom edge
            text.showText(value);
          }
        });
        text.endText();
        text.restoreState();
        // Disposed before the template is added, so everything drawn is in the template.
        g.dispose();
        vector.addTemplate(drawing, 0, 0);
      }
      document.close();
    } catch (DocumentException ex) {
      IOException wrapped = new IOException("Couldn't write the sheets PDF");
      wrapped.initCause(ex);
      throw wrapped;
    }
  }

  private static Rectangle page(PlanSheets.Sheet sheet) {
    return new Rectangle((float) (sheet.widthMm() * PlanSheetRenderer.POINTS_PER_MM), (float) (sheet.heightMm() * PlanSheetRenderer.POINTS_PER_MM));
  }
}

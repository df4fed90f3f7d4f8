/*
 * Draws fixed vector plan symbols for furniture whose catalog ID has an entry in a static table,
 * and reports the plan bounds of those symbols. Each symbol is a Drawing: a list of weighted,
 * optionally dashed shapes in a unit square, where 0..1 spans the piece's width and depth; a few
 * marks are placed outside that range. geometryTransform maps the unit square onto the piece's
 * position, rotation, mirroring and size, and for doors and windows onto the part that lies in the
 * wall. paint strokes the shapes with widths relative to a base stroke, and copySymbol hands the
 * same shapes and transform to NativePlanGeometry. getBounds measures them. supports should be
 * checked first, because getBounds needs an entry to exist.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.OpeningPlanGeometry;
import com.ralranor.sweethome3d.model.Sash;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Vector 2D plan symbols for catalog furniture and basic 3D models.
 */
final class NativeFurniturePlan {
  /**
   * Key for a 148 by 200 two-pillow bed drawn in the folded-corner style. It is package-visible so
   * other code can refer to this same entry.
   */
  static final String BED_ID = "zavia.pilot.bed.v1";
  /**
   * Built once when the class loads and never changed afterwards. Every piece with the same
   * catalog ID therefore shares one Drawing and its Shape objects.
   */
  private static final Map<String, Drawing> DRAWINGS = drawings();

  private NativeFurniturePlan() {
  }

  /**
   * A piece qualifies only if its catalog ID has a drawing and it has no pitch, no roll and no
   * model transformations, since the flat symbol cannot show any of those. A null transformation
   * array and an empty one both count as none. The float comparisons are exact, so any nonzero
   * pitch or roll disqualifies the piece.
   */
  static boolean supports(HomePieceOfFurniture piece) {
    return DRAWINGS.containsKey(piece.getCatalogId())
        && piece.getPitch() == 0F
        && piece.getRoll() == 0F
        && (piece.getModelTransformations() == null
            || piece.getModelTransformations().length == 0);
  }

  static void paint(Graphics2D graphics,
                    HomePieceOfFurniture piece,
                    BasicStroke baseStroke,
                    Color outlineColor,
                    Color accentColor) {
    // Unknown catalog IDs are skipped silently here, whereas copySymbol throws for them.
    Drawing drawing = DRAWINGS.get(piece.getCatalogId());
    if (drawing == null) {
      return;
    }
    // Works on a copy of the graphics context so that color and stroke changes do not reach the
    // caller. The finally block disposes the copy even if a draw call throws.
    Graphics2D g = (Graphics2D)graphics.create();
    try {
      // The transform is computed once per piece and applied to each shape before stroking. The
      // shapes are therefore scaled to plan size, while the stroke width stays in graphics units
      // and is not stretched by the piece's non-uniform scale.
      AffineTransform model = geometryTransform(piece);
      g.setColor(accentColor);
      for (Line line : drawing.lines) {
        // Stroke width is the base width times the line weight: a base of 2 with weight 0.7 gives
        // 1.4. Dashed lines use butt caps, with dashes of five base widths and gaps of four, so
        // the pattern follows the base stroke and not the weight. Solid lines use round caps.
        g.setStroke(line.dashed
            ? new BasicStroke(baseStroke.getLineWidth() * line.weight, BasicStroke.CAP_BUTT,
                BasicStroke.JOIN_ROUND, 10f, new float[] {
                baseStroke.getLineWidth() * 5f, baseStroke.getLineWidth() * 4f }, 0f)
            : new BasicStroke(baseStroke.getLineWidth() * line.weight,
                BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(model.createTransformedShape(line.shape));
      }
    } finally {
      g.dispose();
    }
  }

  /**
   * Throws IllegalArgumentException for any piece that supports rejects, including pitched, rolled
   * or transformed ones. Callers get a failure here instead of a silent skip.
   */
  static NativePlanGeometry.Symbol copySymbol(HomePieceOfFurniture piece) {
    if (!supports(piece)) {
      throw new IllegalArgumentException("No native vector plan symbol for furniture " + piece.getId());
    }
    // The shapes stay in their unit-square form and are sent together with geometryTransform, so
    // the receiver does the mapping. They are the drawing's own Shape objects, which are shared by
    // every piece with this catalog ID.
    java.util.List<NativePlanGeometry.StrokePath> paths = new ArrayList<NativePlanGeometry.StrokePath>();
    for (Line line : DRAWINGS.get(piece.getCatalogId()).lines) {
      paths.add(new NativePlanGeometry.StrokePath(line.shape, line.weight, line.dashed));
    }
    java.util.List<Shape> mask =
        new ArrayList<Shape>();
    return new NativePlanGeometry.Symbol(piece.getCatalogId(), paths, geometryTransform(piece), mask);
  }

  /**
   * Hinged doors take their bounds from the union of their sash shapes supplied by
   * OpeningPlanGeometry, not from the drawing. All other pieces use the transformed drawing.
   */
  static Rectangle2D getBounds(HomePieceOfFurniture piece) {
    if (piece instanceof HomeDoorOrWindow
        && OpeningPlanGeometry.isHingedDoor((HomeDoorOrWindow)piece)) {
      // Appending with connect set to false keeps each sash a separate subpath; only the combined
      // bounds are used.
      java.awt.geom.Path2D bounds = new java.awt.geom.Path2D.Double();
      for (Sash sash : ((HomeDoorOrWindow)piece).getSashes()) {
        bounds.append(OpeningPlanGeometry.sashShape((HomeDoorOrWindow)piece, sash), false);
      }
      return bounds.getBounds2D();
    }
    // This branch needs the catalog ID to have a drawing. For an unknown ID, drawing is null and
    // the loop below throws NullPointerException.
    Drawing drawing = DRAWINGS.get(piece.getCatalogId());
    java.awt.geom.Path2D path = new java.awt.geom.Path2D.Double();
    for (Line line : drawing.lines) {
      path.append(line.shape, false);
    }
    // Lines that reach past the unit square, such as the swing marks of opening style 40 at depth
    // 3.5, widen the result beyond the piece's own footprint.
    return geometryTransform(piece).createTransformedShape(path).getBounds2D();
  }

  /**
   * AffineTransform applies the last concatenated step to a point first. A unit point is scaled to
   * width and depth, shifted so the square is centered (or offset along the wall), mirrored in x
   * if the model is mirrored, rotated by the angle, and moved to the piece center. Example: a
   * plain piece 100 wide and 50 deep at (200, 300) with angle 0. Unit (0,0) stays at (0,0), then
   * becomes (-50,-25) and finally (150,275); unit (1,1) ends at (250,325).
   */
  private static AffineTransform geometryTransform(HomePieceOfFurniture piece) {
    double width = piece.getWidthInPlan();
    double depth = piece.getDepthInPlan();
    // The -0.5 starting offsets center the unit square on the piece position.
    double x = -0.5;
    double y = -0.5;
    // For doors and windows, wallLeft and wallDistance shift the start as fractions of the plan
    // width and depth, while wallWidth and wallThickness shrink the extent. Example: plan width
    // 100, wallLeft 0.1 and wallWidth 0.8 give an offset of (-0.5 + 0.1) × 100 = -40 and a width
    // of 80. The symbol then spans -40 to 40 around the center.
    if (piece instanceof HomeDoorOrWindow) {
      HomeDoorOrWindow opening = (HomeDoorOrWindow)piece;
      x += opening.getWallLeft();
      y += opening.getWallDistance();
      width *= opening.getWallWidth();
      depth *= opening.getWallThickness();
    }
    AffineTransform transform = AffineTransform.getTranslateInstance(piece.getX(), piece.getY());
    transform.rotate(piece.getAngle());
    // Mirroring comes after the rotation in call order, so it flips around the piece's own local x
    // axis, not the plan's.
    transform.scale(piece.isModelMirrored() ? -1D : 1D, 1D);
    // The offsets multiply by the full plan width and depth rather than the wall-scaled ones,
    // because the wall fractions are relative to the whole piece.
    transform.translate(x * piece.getWidthInPlan(), y * piece.getDepthInPlan());
    transform.scale(width, depth);
    return transform;
  }

  /**
   * Builds the lookup table from the prefix helpers below plus direct puts; every key is distinct,
   * so no entry overwrites another. The numbers passed to the factories are nominal sizes. They
   * only turn corner radii and fixed offsets into unit fractions; the painted size always comes
   * from the piece.
   */
  private static Map<String, Drawing> drawings() {
    Map<String, Drawing> drawings = new LinkedHashMap<String, Drawing>();

    add(drawings, "007", nightstand());
    add(drawings, "008", chest());
    add(drawings, "009", wardrobe());
    add(drawings, "010", sofa(180, 88, 2));
    add(drawings, "011", sofa(228, 95, 3));
    add(drawings, "012", sofa(84, 88, 1));
    add(drawings, "013", coffeeTable());
    add(drawings, "014", rack());
    add(drawings, "015", television());
    add(drawings, "016", rectangle(90, 90));
    add(drawings, "018", chair(false));
    add(drawings, "019", kitchenCabinet());
    add(drawings, "020", cabinet(80, 35));
    add(drawings, "021", counter());
    add(drawings, "022", kitchenSink());
    add(drawings, "023", refrigerator(62.2, 72.4));
    add(drawings, "024", refrigerator(47.2, 45));
    add(drawings, "025", cooker(60, 60, false));
    add(drawings, "026", cooker(75.6, 51.4, true));
    add(drawings, "027", appliance(60, 57, false));
    add(drawings, "029", appliance(59.5, 57.2, true));
    add(drawings, "030", laundrySink());
    add(drawings, "031", toilet());
    add(drawings, "032", vanity());
    add(drawings, "033", showerHead());
    add(drawings, "034", shower());
    add(drawings, "035", mirror());
    add(drawings, "036", opening(36));
    add(drawings, "037", opening(37));
    add(drawings, "038", opening(38));
    add(drawings, "040", opening(40));
    add(drawings, "041", opening(41));
    add(drawings, "043", lamp(30, 0));
    add(drawings, "044", lamp(36, 1));
    add(drawings, "045", lamp(10, 0));
    add(drawings, "046", wallLamp());
    add(drawings, "047", lamp(28, 2));
    add(drawings, "048", rectangle(120, 60));
    add(drawings, "049", chair(true));
    add(drawings, "050", bookcase());
    add(drawings, "053", railing());
    add(drawings, "055", plant(false));
    add(drawings, "056", plant(true));
    add(drawings, "057", rectangle(100, 100));
    add(drawings, "058", airConditioner(false));
    add(drawings, "059", airConditioner(true));
    add(drawings, "060", electricPlate(false));
    add(drawings, "061", electricPlate(true));

    add(drawings, "Q01", bed(98, 200, 1, false));
    add(drawings, "Q02", bed(148, 200, 2, false));
    add(drawings, "Q03", bed(168, 210, 2, false));
    add(drawings, "Q04", bed(203, 215, 2, false));

    // BED_ID and "cama-casal" receive equal but separate Drawing instances, because each factory
    // call builds a new one.
    drawings.put(BED_ID, bed(148, 200, 2, true));
    refined(drawings, "cama-casal", bed(148, 200, 2, true));
    refined(drawings, "cama-queen", bed(168, 210, 2, true));
    refined(drawings, "criado", nightstand());
    refined(drawings, "guarda-roupa", threeDoorWardrobe());
    refined(drawings, "abajur", lamp(28, 2));
    refined(drawings, "planta", plant(false));
    refined(drawings, "sofa", sofa(210, 90, 3));

    // Generic building shapes share the same unit-square scheme, so a box, a slab and a step
    // differ only in the nominal size used for corner radii.
    drawings.put("zavia.basic.v1.box", rectangle(100, 100));
    drawings.put("zavia.basic.v1.cylinder", circle());
    drawings.put("zavia.basic.v1.wedge", ramp());
    drawings.put("zavia.basic.v1.tube", ring(100, 0.1));
    drawings.put("zavia.basic.v1.slab", rectangle(300, 300));
    drawings.put("zavia.basic.v1.beam", beam());
    drawings.put("zavia.basic.v1.column", rectangle(30, 30));
    drawings.put("zavia.basic.v1.round-column", ring(30, 0.085));
    drawings.put("zavia.basic.v1.elevator", elevator());
    drawings.put("zavia.basic.v1.shaft", shaft());
    drawings.put("zavia.basic.v1.step", rectangle(100, 30));
    drawings.put("zavia.basic.v1.four-steps", steps());

    picture(drawings, "vertical", 50);
    picture(drawings, "quadrado", 60);
    picture(drawings, "horizontal", 80);

    variant(drawings, "mesa-jantar-160", rectangle(160, 90));
    variant(drawings, "mesa-jantar-220", rectangle(220, 100));
    variant(drawings, "mesa-jantar-redonda-110", circle());
    variant(drawings, "gabinete-60-porta", oneDoorCabinet());
    variant(drawings, "gabinete-60-gavetas", drawerCabinet());
    variant(drawings, "gabinete-canto-90", cornerCabinet());
    variant(drawings, "lavatorio-45", vanity(45, 36));
    variant(drawings, "lavatorio-120-duplo", doubleVanity());
    variant(drawings, "box-frontal", frontShower());
    variant(drawings, "janela-maxim-ar", topHungWindow());
    // This drawing has no lines, so paint draws nothing for the ID even though supports accepts
    // it. Unless the piece is a hinged door, getBounds returns empty bounds for it.
    variant(drawings, "porta-duas-folhas", new Drawing(149, 8));
    variant(drawings, "sofa-l-3-chaise", chaiseSofa());
    drawings.put("zavia.jardim.v1.espreguicadeira", sunLounger());

    // The read-only wrapper makes any later put throw, which keeps the shared drawings fixed after
    // class loading.
    return Collections.unmodifiableMap(drawings);
  }

  /**
   * Example: id "007" is stored under "zavia.catalogo.v1.ZAV-007". The id is appended unchanged.
   */
  private static void add(Map<String, Drawing> drawings, String id, Drawing drawing) {
    drawings.put("zavia.catalogo.v1.ZAV-" + id, drawing);
  }

  /**
   * Same scheme as add, with the "zavia.refinado.v1." prefix.
   */
  private static void refined(
      Map<String, Drawing> drawings, String id, Drawing drawing) {
    drawings.put("zavia.refinado.v1." + id, drawing);
  }

  /**
   * Same scheme as add, with the "zavia.variantes.v1." prefix.
   */
  private static void variant(
      Map<String, Drawing> drawings, String id, Drawing drawing) {
    drawings.put("zavia.variantes.v1." + id, drawing);
  }

  /**
   * A thin frame with two side rails and a cross line at 0.7 of the depth. rail = 1.8 / width
   * turns a fixed nominal offset into a fraction: width 50 gives 0.036 and width 80 gives 0.0225.
   * The rails therefore sit the same nominal distance from the edges for every frame width.
   */
  private static void picture(
      Map<String, Drawing> drawings, String id, double width) {
    Drawing picture = rectangle(width, 3);
    double rail = 1.8 / width;
    picture.line(rail, 0, rail, 1, 0.7);
    picture.line(1 - rail, 0, 1 - rail, 1, 0.7);
    picture.line(rail, 0.7, 1 - rail, 0.7, 0.7);
    drawings.put("zavia.decoracao.v1.quadro-" + id, picture);
  }

  /**
   * A full unit-square outline with square corners at full weight. Most factories start from it
   * and add detail inside.
   */
  private static Drawing rectangle(double width, double depth) {
    Drawing drawing = new Drawing(width, depth);
    drawing.round(0, 0, 1, 1, 0, 1);
    return drawing;
  }

  /**
   * Adds a back line at 0.06, a center divider running from that line to the front edge, and two
   * small rounded handles near the front.
   */
  private static Drawing cabinet(double width, double depth) {
    Drawing drawing = rectangle(width, depth);
    drawing.line(0.025, 0.06, 0.975, 0.06, 0.7);
    drawing.line(0.5, 0.06, 0.5, 1, 0.8);
    drawing.round(0.17, 0.91, 0.15, 0.025, 0.2, 0.7);
    drawing.round(0.68, 0.91, 0.15, 0.025, 0.2, 0.7);
    return drawing;
  }

  private static Drawing kitchenCabinet() {
    return cabinet(120, 60);
  }

  /**
   * A single-door version of the cabinet: back line, no divider, and one handle on the right.
   */
  private static Drawing oneDoorCabinet() {
    Drawing drawing = rectangle(60, 60);
    drawing.line(0.025, 0.06, 0.975, 0.06, 0.7);
    drawing.round(0.7, 0.91, 0.2, 0.025, 0.2, 0.7);
    return drawing;
  }

  /**
   * Three full-width lines near the front mark drawer fronts, and one wide handle sits across the
   * middle.
   */
  private static Drawing drawerCabinet() {
    Drawing drawing = rectangle(60, 60);
    drawing.line(0.025, 0.06, 0.975, 0.06, 0.7);
    for (double y : new double[] {0.76, 0.82, 0.88}) {
      drawing.line(0.025, y, 0.975, y, 0.7);
    }
    drawing.round(0.28, 0.91, 0.44, 0.025, 0.2, 0.7);
    return drawing;
  }

  /**
   * An L-shaped outline. split = 60 / 90 ≈ 0.667 marks where the notch begins. The path runs (0,0)
   * → (1,0) → (1,split) → (split,split) → (split,1) → (0,1) and back to (0,0). Its points return
   * to the start, but the path is not closed with closePath.
   */
  private static Drawing cornerCabinet() {
    double split = 60 / 90D;
    Drawing drawing = new Drawing(90, 90);
    drawing.path(1, 0, 0, 'L', 1, 0, 'L', 1, split, 'L', split, split,
        'L', split, 1, 'L', 0, 1, 'L', 0, 0);
    drawing.line(0.025, 0.04, 0.975, 0.04, 0.7);
    drawing.line(0.04, 0.04, 0.04, 0.975, 0.7);
    // The inner door lines sit 0.022 inside the notch edges, and the two handles sit just beyond
    // them on each leg.
    drawing.line(split, split - 0.022, 0.975, split - 0.022, 0.7);
    drawing.line(split - 0.022, split, split - 0.022, 0.975, 0.7);
    drawing.round(0.76, split + 0.012, 0.12, 0.02, 0.2, 0.7);
    drawing.round(split + 0.012, 0.76, 0.02, 0.12, 0.2, 0.7);
    return drawing;
  }

  private static Drawing counter() {
    Drawing drawing = rectangle(120, 60);
    drawing.line(0.96, 0, 0.96, 1, 0.7);
    return drawing;
  }

  private static Drawing nightstand() {
    Drawing drawing = rectangle(40, 45);
    drawing.round(0.12, 0.98, 0.07, 0.02, 0, 0.7);
    drawing.round(0.81, 0.98, 0.07, 0.02, 0, 0.7);
    return drawing;
  }

  private static Drawing chest() {
    Drawing drawing = rectangle(90, 45);
    drawing.line(0.025, 0, 0.025, 1, 0.7);
    drawing.line(0.975, 0, 0.975, 1, 0.7);
    drawing.line(0.025, 0.68, 0.975, 0.68, 0.8);
    drawing.line(0.5, 0.68, 0.5, 1, 0.8);
    return drawing;
  }

  /**
   * Two dividers at 1/3 and 2/3 make three doors inside an inset frame, with three narrow vertical
   * handles.
   */
  private static Drawing threeDoorWardrobe() {
    Drawing drawing = rectangle(120, 60);
    drawing.round(0.018, 0.025, 0.964, 0.95, 0, 0.7);
    for (int door = 1; door < 3; door++) {
      drawing.line(door / 3D, 0.025, door / 3D, 0.975, 0.8);
    }
    drawing.round(0.30, 0.49, 0.013, 0.16, 0.15, 0.7);
    drawing.round(0.355, 0.49, 0.013, 0.16, 0.15, 0.7);
    drawing.round(0.63, 0.49, 0.013, 0.16, 0.15, 0.7);
    return drawing;
  }

  /**
   * Like threeDoorWardrobe, but the dividers are at quarters, giving four doors and two handles.
   */
  private static Drawing wardrobe() {
    Drawing drawing = rectangle(120, 60);
    drawing.round(0.018, 0.025, 0.964, 0.95, 0, 0.7);
    for (int door = 1; door < 4; door++) {
      drawing.line(door / 4D, 0.025, door / 4D, 0.975, 0.8);
    }
    drawing.round(0.27, 0.49, 0.013, 0.16, 0.15, 0.7);
    drawing.round(0.72, 0.49, 0.013, 0.16, 0.15, 0.7);
    return drawing;
  }

  private static Drawing rack() {
    Drawing drawing = rectangle(120, 40);
    drawing.round(0.025, 0, 0.95, 0.9, 0, 0.7);
    // The two open paths trace a base strip under the inset top and a small raised block at the
    // front center.
    drawing.path(0.8, 0, 0.9, 'L', 0.025, 1, 'L', 0.975, 1, 'L', 1, 0.9);
    drawing.path(0.7, 0.33, 0.91, 'L', 0.35, 0.99,
        'L', 0.65, 0.99, 'L', 0.67, 0.91);
    return drawing;
  }

  private static Drawing mirror() {
    Drawing drawing = rectangle(60, 3);
    drawing.line(0, 0.18, 1, 0.18, 0.7);
    drawing.line(0, 0.82, 1, 0.82, 0.7);
    return drawing;
  }

  /**
   * The screen takes the top 0.66 of the depth, and the open path below it outlines a stand from
   * 0.32 to 0.68 of the width.
   */
  private static Drawing television() {
    Drawing drawing = new Drawing(123.6, 2.97);
    drawing.round(0, 0, 1, 0.66, 0, 1);
    drawing.path(0.8, 0.32, 0.66, 'L', 0.32, 1,
        'L', 0.68, 1, 'L', 0.68, 0.66);
    return drawing;
  }

  private static Drawing coffeeTable() {
    Drawing drawing = new Drawing(90, 55);
    drawing.round(0, 0, 1, 1, 0.8, 1);
    drawing.round(0.025, 0.04, 0.95, 0.92, 0.8, 0.7);
    return drawing;
  }

  /**
   * Each arm is 12 nominal units wide and the rest is split evenly between seats. For sofa(180,
   * 88, 2): arm ≈ 0.0667, seat = (1 − 0.1333) / 2 ≈ 0.4333, and gap = 0.4 / 180 ≈ 0.0022 trims
   * each cushion on both sides. Back cushions span depth 0 to 0.25 and seat cushions 0.25 to 1;
   * the arms start at 0.055.
   */
  private static Drawing sofa(double width, double depth, int seats) {
    Drawing drawing = new Drawing(width, depth);
    double arm = 12 / width;
    double gap = 0.4 / width;
    double seat = (1 - 2 * arm) / seats;
    drawing.round(0, 0.055, arm, 0.945, 2.8, 1);
    drawing.round(1 - arm, 0.055, arm, 0.945, 2.8, 1);
    for (int index = 0; index < seats; index++) {
      double x = arm + index * seat;
      drawing.round(x + gap, 0, seat - 2 * gap, 0.25, 2.5, 1);
      drawing.round(x + gap, 0.25, seat - 2 * gap, 0.75, 3, 1);
    }
    return drawing;
  }

  /**
   * The pillows share 0.88 of the width minus gaps of 0.045. For two pillows, pillowWidth = (0.88
   * − 0.045) / 2 = 0.4175; they start at 0.06 and 0.5225, and the second ends at 0.94. One pillow
   * spans 0.06 to 0.94. When retracted is true, the blanket line is replaced by an open path
   * showing a folded-back corner on the right.
   */
  private static Drawing bed(
      double width, double depth, int pillows, boolean retracted) {
    Drawing drawing = new Drawing(width, depth);
    drawing.round(0, 0, 1, 1, 0.7, 1);
    drawing.round(0.02, 0.03, 0.96, 0.95, 2, 0.8);
    drawing.line(0, 0.035, 1, 0.035, 0.7);
    double gap = 0.045;
    double pillowWidth = (0.88 - (pillows - 1) * gap) / pillows;
    for (int index = 0; index < pillows; index++) {
      drawing.round(0.06 + index * (pillowWidth + gap),
          0.065, pillowWidth, 0.18, 3, 0.9);
    }
    drawing.line(0.02, 0.3, 0.98, 0.3, 0.9);
    if (retracted) {
      drawing.path(0.9, 0.02, 0.43, 'L', 0.98, 0.43,
          'L', 0.82, 0.3, 'L', 0.82, 0.43);
    } else {
      drawing.line(0.02, 0.405, 0.98, 0.405, 0.8);
    }
    return drawing;
  }

  /**
   * Built like sofa, but with a single left arm and three seats sharing 1 − arm. The first two
   * seats end at bodyDepth = 95 / 160 ≈ 0.594, while the third runs to the full depth of 1 and
   * forms the chaise. split = 23.75 / 160 ≈ 0.148 separates the back cushions from the seats.
   */
  private static Drawing chaiseSofa() {
    double width = 228;
    double depth = 160;
    double arm = 12 / width;
    double gap = 0.4 / width;
    double seat = (1 - arm) / 3;
    double split = 23.75 / depth;
    double bodyDepth = 95 / depth;
    Drawing drawing = new Drawing(width, depth);
    drawing.round(0, 5.225 / depth, arm,
        bodyDepth - 5.225 / depth, 2.8, 1);
    for (int index = 0; index < 3; index++) {
      double x = arm + index * seat;
      drawing.round(x + gap, 0, seat - 2 * gap, split, 2.5, 1);
      drawing.round(x + gap, split, seat - 2 * gap,
          (index == 2 ? 1 : bodyDepth) - split, 3, 1);
    }
    return drawing;
  }

  /**
   * With back set to true the symbol is 64 by 64 and draws a swivel base, with a stem and three
   * feet, plus armrests and a large seat. Otherwise it is 45 by 57 with two side rails and a seat.
   */
  private static Drawing chair(boolean back) {
    Drawing drawing = new Drawing(back ? 64 : 45, back ? 64 : 57);
    if (back) {
      drawing.line(0.5, 0.82, 0.5, 0.96, 0.7);
      drawing.round(0.465, 0.95, 0.07, 0.05, 1, 0.8);
      drawing.path(0.7, 0.2, 0.79, 'L', 0.1, 0.91);
      drawing.round(0.055, 0.885, 0.1, 0.06, 1, 0.8);
      drawing.path(0.7, 0.8, 0.79, 'L', 0.9, 0.91);
      drawing.round(0.845, 0.885, 0.1, 0.06, 1, 0.8);
      drawing.line(0.42, 0.16, 0.42, 0.22, 0.7);
      drawing.line(0.58, 0.16, 0.58, 0.22, 0.7);
      drawing.round(0, 0.27, 0.1, 0.4, 2, 1);
      drawing.round(0.9, 0.27, 0.1, 0.4, 2, 1);
      drawing.round(0.12, 0.22, 0.76, 0.61, 5, 1);
    } else {
      drawing.round(0, 0.25, 0.08, 0.6, 0, 0.9);
      drawing.round(0.92, 0.25, 0.08, 0.6, 0, 0.9);
      drawing.round(0.08, 0.18, 0.84, 0.82, 3, 1);
    }
    // The backrest shared by both variants consists of two quadratic arcs. The outer control point
    // at −0.04 lies just outside the top edge, so the curve bulges slightly past the unit square.
    drawing.path(1, 0.07, 0.04, 'Q', 0.5, -0.04, 0.93, 0.04, 'L',
        0.9, 0.16, 'Q', 0.5, 0.1, 0.1, 0.16, 'L', 0.07, 0.04);
    return drawing;
  }

  private static Drawing bookcase() {
    Drawing drawing = rectangle(80, 30);
    drawing.round(0.035, 0.04, 0.93, 0.92, 0, 0.7);
    drawing.line(0.035, 0.4, 0.965, 0.4, 0.8);
    drawing.line(0.035, 0.68, 0.965, 0.68, 0.8);
    return drawing;
  }

  private static Drawing kitchenSink() {
    Drawing drawing = rectangle(120, 60);
    drawing.round(0.108333, 0.166667, 0.366667,
        0.666666, 3.5, 1);
    drawing.round(0.133333, 0.216667, 0.316667,
        0.566666, 2.5, 0.7);
    drawing.ellipse(0.270833, 0.458333, 0.041667,
        0.083333, 0.8);
    drawing.ellipse(0.279167, 0.475, 0.025, 0.05, 0.6);
    drawing.round(0.28, 0, 0.035, 0.3, 0, 0.9);
    return drawing;
  }

  private static Drawing refrigerator(double width, double depth) {
    Drawing drawing = new Drawing(width, depth);
    drawing.round(0, 0, 1, 1, 0.6, 1);
    drawing.line(0, 0.94, 1, 0.94, 0.8);
    drawing.round(0.12, 0.94, 0.5, 0.035, 0.3, 0.7);
    return drawing;
  }

  /**
   * Four burners in a 2 by 2 grid. The outer loop steps along x (spacing 0.43 when glass is true,
   * 0.5 otherwise) and the inner loop along y (spacing 0.39). Burners on the diagonal, where row
   * equals column, are 18 nominal units across; the others are 15. Without glass the symbol adds a
   * recessed top, grate lines, a control strip at 0.86 with six knobs, and a handle curve. With
   * glass it has four knobs on the right instead.
   */
  private static Drawing cooker(
      double width, double depth, boolean glass) {
    Drawing drawing = rectangle(width, depth);
    double cookingEnd = glass ? 0.96 : 0.84;
    if (!glass) {
      drawing.round(0.025, 0.025, 0.95, 0.81, 0.6, 0.7);
    }
    for (int row = 0; row < 2; row++) {
      for (int column = 0; column < 2; column++) {
        double x = glass ? 0.25 + row * 0.43 : 0.25 + row * 0.5;
        double y = 0.25 + column * 0.39;
        double size = row == column ? 18 : 15;
        // Subtracting half the size, divided by width or depth, centers each ring on (x, y). For
        // cooker(60, 60, false), the first burner has size 18, so it starts at 0.25 − 9/60 = 0.1
        // and spans 0.3. The inner ring uses size − 5 = 13.
        drawing.ellipse(x - size / 2 / width, y - size / 2 / depth,
            size / width, size / depth, 0.9);
        drawing.ellipse(x - (size - 5) / 2 / width,
            y - (size - 5) / 2 / depth,
            (size - 5) / width, (size - 5) / depth, 0.7);
      }
    }
    if (glass) {
      for (int index = 0; index < 4; index++) {
        drawing.ellipse(0.9, 0.29 + index * 0.14,
            3 / width, 3 / depth, 0.8);
      }
    } else {
      for (double x : new double[] {0.25, 0.75}) {
        drawing.line(x, 0.03, x, cookingEnd, 0.65);
      }
      for (double y : new double[] {0.25, 0.445, 0.64}) {
        drawing.line(0.025, y, 0.975, y, 0.65);
      }
      drawing.line(0, 0.86, 1, 0.86, 0.8);
      for (int index = 0; index < 6; index++) {
        drawing.ellipse(0.08 + index * 0.16, 0.9,
            3 / width, 3 / depth, 0.8);
      }
      drawing.path(0.8, 0.1, 0.97, 'Q', 0.5, 1.03, 0.9, 0.97);
    }
    return drawing;
  }

  /**
   * Both variants have a top strip at 0.11 and a front line at 0.94. When stacked is true they add
   * a small round knob near the top; otherwise they add a wide handle at the front.
   */
  private static Drawing appliance(
      double width, double depth, boolean stacked) {
    Drawing drawing = new Drawing(width, depth);
    drawing.round(0, 0, 1, 1, 0.7, 1);
    drawing.line(0, 0.11, 1, 0.11, 0.8);
    drawing.line(0, 0.94, 1, 0.94, 0.7);
    if (stacked) {
      drawing.ellipse(0.76, 0.025, 5 / width, 5 / depth, 0.8);
    } else {
      drawing.round(0.14, 0.94, 0.72, 0.05, 0.4, 0.8);
    }
    return drawing;
  }

  private static Drawing laundrySink() {
    Drawing drawing = new Drawing(60, 60);
    drawing.round(0, 0, 1, 1, 2, 1);
    drawing.round(0.09, 0.08, 0.82, 0.86, 2, 0.8);
    drawing.round(0.14, 0.12, 0.72, 0.44, 2, 0.8);
    drawing.ellipse(0.45, 0.29, 0.1, 0.1, 0.8);
    drawing.line(0.09, 0.61, 0.91, 0.61, 0.8);
    // Five ribs spaced 0.055 apart, from 0.65 to 0.87, mark the washboard below the basin.
    for (int index = 0; index < 5; index++) {
      drawing.line(0.1, 0.65 + index * 0.055,
          0.9, 0.65 + index * 0.055, 0.7);
    }
    return drawing;
  }

  /**
   * The tank takes the top 0.24 of the depth. The bowl is two chains of cubic curves: the outer
   * chain stays open, while the inner one closes back to its start through a final quadratic.
   */
  private static Drawing toilet() {
    Drawing drawing = new Drawing(35.5, 61.5);
    drawing.round(0, 0, 1, 0.24, 2, 1);
    drawing.ellipse(0.43, 0.07, 0.14, 0.1, 0.8);
    drawing.path(1, 0.08, 0.24, 'C', 0.04, 0.48, 0.04, 0.81,
        0.23, 0.94, 'C', 0.38, 1.02, 0.62, 1.02, 0.77, 0.94,
        'C', 0.96, 0.81, 0.96, 0.48, 0.92, 0.24);
    drawing.path(0.8, 0.22, 0.37, 'C', 0.12, 0.49, 0.12, 0.77,
        0.29, 0.88, 'C', 0.41, 0.97, 0.59, 0.97, 0.71, 0.88,
        'C', 0.88, 0.77, 0.88, 0.49, 0.78, 0.37,
        'Q', 0.5, 0.28, 0.22, 0.37);
    return drawing;
  }

  private static Drawing vanity() {
    return vanity(60, 48);
  }

  /**
   * A basin with a drain, and a faucet strip running in from the back edge. All positions are
   * fractions, so the layout scales with the nominal size passed in.
   */
  private static Drawing vanity(double width, double depth) {
    Drawing drawing = rectangle(width, depth);
    drawing.round(0.16, 0.24, 0.68, 0.65, 2, 1);
    drawing.ellipse(0.46, 0.5, 0.08, 0.1, 0.8);
    drawing.round(0.46, 0, 0.08, 0.37, 0, 0.9);
    drawing.line(0.46, 0.12, 0.54, 0.12, 0.7);
    return drawing;
  }

  /**
   * Two half-width copies of the vanity layout, at offsets 0 and 0.5, with a divider at the
   * center.
   */
  private static Drawing doubleVanity() {
    Drawing drawing = rectangle(120, 48);
    drawing.line(0.5, 0, 0.5, 1, 0.7);
    for (double offset : new double[] {0, 0.5}) {
      drawing.round(offset + 0.08, 0.24, 0.34, 0.65, 2, 1);
      drawing.ellipse(offset + 0.23, 0.5, 0.04, 0.1, 0.8);
      drawing.round(offset + 0.23, 0, 0.04, 0.37, 0, 0.9);
      drawing.line(offset + 0.23, 0.12, offset + 0.27,
          0.12, 0.7);
    }
    return drawing;
  }

  /**
   * A 6 by 6 grid of candidate nozzles is filtered by an ellipse test centered at (0.5, 0.645)
   * with radii 0.4 and 0.28. At (0.15, 0.4) the sum is about 0.77 + 0.77 = 1.53, so that point is
   * skipped. At (0.43, 0.6) it is about 0.03 + 0.03 = 0.06, so that point gets a dot.
   */
  private static Drawing showerHead() {
    Drawing drawing = new Drawing(20, 40);
    drawing.round(0.3, 0, 0.4, 0.055, 0, 0.9);
    drawing.round(0.43, 0.055, 0.14, 0.235, 0, 0.9);
    drawing.ellipse(0, 0.29, 1, 0.71, 1);
    for (int row = 0; row < 6; row++) {
      for (int column = 0; column < 6; column++) {
        double x = 0.15 + column * 0.14;
        double y = 0.4 + row * 0.10;
        if (Math.pow((x - 0.5) / 0.4, 2)
            + Math.pow((y - 0.645) / 0.28, 2) < 1) {
          drawing.ellipse(x - 0.009, y - 0.006, 0.018,
              0.012, 0.6);
        }
      }
    }
    return drawing;
  }

  private static Drawing shower() {
    Drawing drawing = rectangle(90, 90);
    drawing.round(0.045, 0.045, 0.91, 0.91, 0, 0.7);
    drawing.line(0.92, 0, 0.92, 1, 0.8);
    drawing.line(0.97, 0, 0.97, 1, 0.7);
    drawing.ellipse(0.14, 0.14, 0.13, 0.13, 0.8);
    drawing.round(0.92, 0.56, 0.06, 0.07, 0, 0.9);
    for (double y : new double[] {0.015, 0.94}) {
      drawing.round(0.94, y, 0.05, 0.04, 0, 0.8);
    }
    return drawing;
  }

  private static Drawing frontShower() {
    Drawing drawing = rectangle(120, 90);
    drawing.round(0.015, 0.02, 0.97, 0.92, 0, 0.7);
    drawing.line(0.015, 0.945, 0.52, 0.945, 0.8);
    drawing.line(0.48, 0.985, 0.985, 0.985, 0.8);
    drawing.ellipse(0.46, 0.4, 0.08, 0.106, 0.8);
    return drawing;
  }

  /**
   * style 0 adds a wide inner ring. Any other style adds a small center dot, and style 2 also adds
   * a slightly larger ring around that dot.
   */
  private static Drawing lamp(double size, int style) {
    Drawing drawing = new Drawing(size, size);
    drawing.ellipse(0, 0, 1, 1, 1);
    if (style == 0) {
      drawing.ellipse(0.12, 0.12, 0.76, 0.76, 0.8);
    } else {
      drawing.ellipse(0.43, 0.43, 0.14, 0.14, 0.8);
      if (style == 2) {
        drawing.ellipse(0.4, 0.4, 0.2, 0.2, 0.6);
      }
    }
    return drawing;
  }

  private static Drawing wallLamp() {
    Drawing drawing = new Drawing(8, 11);
    drawing.round(0.2, 0, 0.6, 0.08, 0, 0.9);
    drawing.round(0.4, 0.08, 0.2, 0.3, 0, 0.8);
    drawing.ellipse(0, 0.3, 1, 0.7, 1);
    drawing.ellipse(0.43, 0.6, 0.14, 0.1, 0.7);
    return drawing;
  }

  /**
   * Both variants draw the same long line at 0.22. When twoGang is true a second line is added at
   * 0.78; otherwise a full-weight segment is overlaid on the middle of the first line.
   */
  private static Drawing electricPlate(boolean twoGang) {
    Drawing drawing = new Drawing(8.3, 1.0);
    drawing.round(0, 0, 1, 1, 0.25, 1);
    drawing.line(0.07, 0.22, 0.93, 0.22, 0.7);
    if (twoGang) {
      drawing.line(0.1, 0.78, 0.9, 0.78, 0.7);
    } else {
      drawing.line(0.32, 0.22, 0.68, 0.22, 1);
    }
    return drawing;
  }

  /**
   * The split unit is 71.7 by 23 and the other 83.7 by 19.2. Both have an inset face and a strip
   * near the front edge.
   */
  private static Drawing airConditioner(boolean split) {
    Drawing drawing = new Drawing(split ? 71.7 : 83.7,
        split ? 23 : 19.2);
    drawing.round(0, 0, 1, 1, 0.7, 1);
    drawing.round(0.04, 0.08, 0.92, 0.76, 0.5, 0.7);
    drawing.round(0.07, 0.85, 0.86, 0.12, 0, 0.8);
    return drawing;
  }

  private static Drawing railing() {
    Drawing drawing = new Drawing(120, 6);
    drawing.round(0.075, 0.32, 0.85, 0.36, 0, 0.8);
    drawing.round(0, 0, 0.075, 1, 0, 1);
    drawing.round(0.925, 0, 0.075, 1, 0, 1);
    return drawing;
  }

  /**
   * The outdoor plant is 300 by 280 with a wavy crown and eight radiating leaves. The indoor plant
   * is 80 by 70 with ten leaves and small arcs between them.
   */
  private static Drawing plant(boolean outdoor) {
    Drawing drawing = new Drawing(outdoor ? 300 : 80,
        outdoor ? 280 : 70);
    if (outdoor) {
      Path2D outline = new Path2D.Double();
      int samples = 168;
      double step = 2 * Math.PI / samples;
      for (int index = 0; index < samples; index++) {
        double angle0 = index * step;
        double angle1 = (index + 1) * step;
        // The radius is r(θ) = 0.47 + 0.018 cos 28θ + 0.012 cos 11θ. It peaks at 0.5 and never
        // falls below 0.44, so the outline stays inside the unit square around the center (0.5,
        // 0.5).
        double radius0 = 0.47 + 0.018 * Math.cos(28 * angle0)
            + 0.012 * Math.cos(11 * angle0);
        double radius1 = 0.47 + 0.018 * Math.cos(28 * angle1)
            + 0.012 * Math.cos(11 * angle1);
        // This is the derivative dr/dθ of the radius formula: 0.018 × 28 = 0.504 and 0.012 × 11 =
        // 0.132.
        double derivative0 = -0.504 * Math.sin(28 * angle0)
            - 0.132 * Math.sin(11 * angle0);
        double derivative1 = -0.504 * Math.sin(28 * angle1)
            - 0.132 * Math.sin(11 * angle1);
        double x0 = 0.5 + radius0 * Math.cos(angle0);
        double y0 = 0.5 + radius0 * Math.sin(angle0);
        double x1 = 0.5 + radius1 * Math.cos(angle1);
        double y1 = 0.5 + radius1 * Math.sin(angle1);
        if (index == 0) {
          outline.moveTo(x0, y0);
        }
        // Each of the 168 segments is a cubic Bézier whose control points lie one third of the
        // angular step along the polar tangent (r′ cos θ − r sin θ, r′ sin θ + r cos θ) at each
        // end. This matches the curve's slope at both endpoints, so adjacent segments join
        // smoothly.
        outline.curveTo(
            x0 + (derivative0 * Math.cos(angle0)
                - radius0 * Math.sin(angle0)) * step / 3,
            y0 + (derivative0 * Math.sin(angle0)
                + radius0 * Math.cos(angle0)) * step / 3,
            x1 - (derivative1 * Math.cos(angle1)
                - radius1 * Math.sin(angle1)) * step / 3,
            y1 - (derivative1 * Math.sin(angle1)
                + radius1 * Math.cos(angle1)) * step / 3,
            x1, y1);
      }
      outline.closePath();
      drawing.add(outline, 1);
      // The leaves are π/4 apart, rotated by 0.18. Each midrib runs from (0.5, 0.55) to a side
      // point at radius 0.23 and then to a tip at radius 0.39, and two veins of length 0.12 branch
      // from the side point at ±0.85 radians.
      for (int leaf = 0; leaf < 8; leaf++) {
        double angle = leaf * Math.PI / 4 + 0.18;
        double tipX = 0.5 + 0.39 * Math.cos(angle);
        double tipY = 0.5 + 0.39 * Math.sin(angle);
        double sideX = 0.5 + 0.23 * Math.cos(angle + 0.12);
        double sideY = 0.5 + 0.23 * Math.sin(angle + 0.12);
        drawing.path(0.75, 0.5, 0.55, 'L', sideX, sideY,
            'L', tipX, tipY);
        for (double side : new double[] {-1, 1}) {
          drawing.path(0.65, sideX, sideY, 'L',
              sideX + 0.12 * Math.cos(angle + side * 0.85),
              sideY + 0.12 * Math.sin(angle + side * 0.85));
        }
      }
    } else {
      for (int leaf = 0; leaf < 10; leaf++) {
        for (double length : new double[] {0.36, 0.39}) {
          // Each arc is centered midway between two leaf angles: the leaf angle − 0.15 plus π/10.
          // It starts 0.07 before that midpoint and spans 0.14 radians, drawn at radii 0.36 and
          // 0.39.
          double angle = leaf * Math.PI / 5 - 0.15 + Math.PI / 10 - 0.07;
          drawing.path(0.7, 0.5 + length * Math.cos(angle),
              0.5 + length * Math.sin(angle), 'Q',
              0.5 + length * Math.cos(angle + 0.07),
              0.5 + length * Math.sin(angle + 0.07),
              0.5 + length * Math.cos(angle + 0.14),
              0.5 + length * Math.sin(angle + 0.14));
        }
      }
      for (int leaf = 0; leaf < 10; leaf++) {
        double angle = leaf * Math.PI / 5 - 0.15;
        double startX = 0.5;
        double startY = 0.5;
        double endX = 0.5 + 0.50 * Math.cos(angle);
        double endY = 0.5 + 0.50 * Math.sin(angle);
        // The normal, 0.115 long, is perpendicular to the leaf direction. Adding it on the outward
        // curve and subtracting it on the return curve gives the leaf its width on both sides, and
        // both curves meet at the center and at the tip at radius 0.5.
        double normalX = -0.115 * Math.sin(angle);
        double normalY = 0.115 * Math.cos(angle);
        drawing.path(0.9, startX, startY, 'C',
            (startX + endX) / 2 + normalX,
            (startY + endY) / 2 + normalY,
            endX - 0.17 * Math.cos(angle) + normalX,
            endY - 0.17 * Math.sin(angle) + normalY,
            endX, endY, 'C',
            endX - 0.17 * Math.cos(angle) - normalX,
            endY - 0.17 * Math.sin(angle) - normalY,
            (startX + endX) / 2 - normalX,
            (startY + endY) / 2 - normalY, startX, startY);
        // The vein stops 0.08 short of the tip, at radius 0.42.
        drawing.line(startX, startY,
            endX - 0.08 * Math.cos(angle),
            endY - 0.08 * Math.sin(angle), 0.6);
      }
    }
    return drawing;
  }

  private static Drawing sunLounger() {
    Drawing drawing = new Drawing(70, 195);
    // rail = 4.5 / 70 gives a side rail of fixed nominal width. The cushions are inset 0.05 beyond
    // the rails on each side.
    double rail = 4.5 / 70;
    drawing.round(0, 0.013, rail, 0.987, 0.8, 1);
    drawing.round(1 - rail, 0.013, rail, 0.987, 0.8, 1);
    drawing.round(rail + 0.05, 0.115,
        1 - 2 * rail - 0.1, 0.275, 3, 0.9);
    drawing.round(0.25, 0.135, 0.50, 0.06, 2.5, 0.8);
    drawing.line(rail, 0.40, 1 - rail, 0.40, 0.8);
    drawing.round(rail + 0.05, 0.41,
        1 - 2 * rail - 0.1, 0.565, 3, 0.9);
    for (double x : new double[] {0, 1 - rail}) {
      drawing.round(x, 0, rail, 0.077, 1.2, 0.7);
    }
    return drawing;
  }

  private static Drawing circle() {
    Drawing drawing = new Drawing(100, 100);
    drawing.ellipse(0, 0, 1, 1, 1);
    return drawing;
  }

  /**
   * The inner ellipse is inset by thickness on every side. For ring(100, 0.1) it spans 0.1 to 0.9.
   */
  private static Drawing ring(double size, double thickness) {
    Drawing drawing = new Drawing(size, size);
    drawing.ellipse(0, 0, 1, 1, 1);
    drawing.ellipse(thickness, thickness,
        1 - 2 * thickness, 1 - 2 * thickness, 0.8);
    return drawing;
  }

  /**
   * A line at 0.07 marks the top edge of the slope, and a diagonal runs from its left end to the
   * far corner.
   */
  private static Drawing ramp() {
    Drawing drawing = rectangle(100, 200);
    drawing.line(0, 0.07, 1, 0.07, 0.8);
    drawing.line(0, 0.07, 1, 1, 0.8);
    return drawing;
  }

  /**
   * The two diagonals form an X across the full square.
   */
  private static Drawing shaft() {
    Drawing drawing = rectangle(80, 80);
    drawing.line(0, 0, 1, 1, 0.8);
    drawing.line(1, 0, 0, 1, 0.8);
    return drawing;
  }

  /**
   * An I-shaped outline: flanges 0.03 deep at each end and a web from 0.22 to 0.78 of the width.
   * The path returns to (0,0) without closePath.
   */
  private static Drawing beam() {
    Drawing drawing = new Drawing(20, 300);
    drawing.path(1, 0, 0, 'L', 1, 0, 'L', 1, 0.03, 'L', 0.78, 0.03,
        'L', 0.78, 0.97, 'L', 1, 0.97, 'L', 1, 1, 'L', 0, 1,
        'L', 0, 0.97, 'L', 0.22, 0.97, 'L', 0.22, 0.03,
        'L', 0, 0.03, 'L', 0, 0);
    return drawing;
  }

  private static Drawing elevator() {
    Drawing drawing = rectangle(180, 180);
    drawing.round(0.045, 0.045, 0.91, 0.91, 0, 0.8);
    drawing.round(0.085, 0.085, 0.83, 0.83, 0, 0.8);
    drawing.line(0.5, 0.085, 0.5, 0.915, 0.8);
    for (double x : new double[] {0, 0.96}) {
      drawing.round(x, 0.3, 0.04, 0.4, 0, 0.7);
    }
    return drawing;
  }

  private static Drawing steps() {
    Drawing drawing = rectangle(100, 120);
    // The dividers at 1/4, 2/4 and 3/4 split the outline into four treads.
    for (int index = 1; index < 4; index++) {
      drawing.line(0, index / 4D, 1, index / 4D, 0.9);
    }
    return drawing;
  }

  /**
   * Sizes depend on style: 37 → 160 by 12, 38 → 120 by 12, 36 → 87 by 8, and any other style → 60
   * by 8. Every later branch draws in unit fractions of these sizes.
   */
  private static Drawing opening(int style) {
    Drawing drawing = new Drawing(style == 37 ? 160 : style == 38 ? 120
        : style == 36 ? 87 : 60, style == 37 || style == 38 ? 12 : 8);
    // Style 36 returns a drawing with no lines, so paint draws nothing for it.
    if (style == 36) {
      return drawing;
    }
    if (style == 37) {
      // Style 37 has no outer frame: two jambs, a single pane on the left half, and a dashed line
      // across at 0.7.
      drawing.round(0, 0, 0.025, 1, 0, 0.9);
      drawing.round(0.975, 0, 0.025, 1, 0, 0.9);
      drawing.round(0.025, 0.2, 0.48, 0.25, 0, 0.9);
      drawing.dashed(0.025, 0.7, 0.975, 0.7, 0.7);
      return drawing;
    }
    drawing.round(0, 0, 1, 1, 0, 1);
    drawing.line(0.03, 0, 0.03, 1, 0.8);
    drawing.line(0.97, 0, 0.97, 1, 0.8);
    if (style == 38) {
      drawing.round(0.03, 0.15, 0.48, 0.3, 0, 0.8);
      drawing.round(0.49, 0.55, 0.48, 0.3, 0, 0.8);
      // These two arrows sit at depth 1.85, outside the unit square. Because depth is scaled to
      // the wall thickness for openings, they appear beyond the wall and point toward the center
      // from each side.
      drawing.line(0.2, 1.85, 0.34, 1.85, 0.7);
      drawing.line(0.34, 1.85, 0.31, 1.6, 0.7);
      drawing.line(0.34, 1.85, 0.31, 2.1, 0.7);
      drawing.line(0.8, 1.85, 0.66, 1.85, 0.7);
      drawing.line(0.66, 1.85, 0.69, 1.6, 0.7);
      drawing.line(0.66, 1.85, 0.69, 2.1, 0.7);
    } else {
      drawing.line(0.03, 0.28, 0.97, 0.28, 0.8);
      drawing.line(0.03, 0.72, 0.97, 0.72, 0.8);
      if (style == 40) {
        // The dashed V reaches depth 3.5, well past the wall, and getBounds includes it.
        drawing.dashed(0.03, 1.0, 0.5, 3.5, 0.7);
        drawing.dashed(0.5, 3.5, 0.97, 1.0, 0.7);
      }
    }
    return drawing;
  }

  private static Drawing topHungWindow() {
    Drawing drawing = new Drawing(80, 8);
    drawing.round(0, 0, 1, 1, 0, 1);
    drawing.line(0.03, 0, 0.03, 1, 0.8);
    drawing.line(0.97, 0, 0.97, 1, 0.8);
    drawing.line(0.03, 0.5, 0.97, 0.5, 0.8);
    // The three dashed segments form an open rectangle extending to depth 3, outside the
    // wall-depth range.
    drawing.dashed(0.03, 1, 0.03, 3, 0.7);
    drawing.dashed(0.03, 3, 0.97, 3, 0.7);
    drawing.dashed(0.97, 3, 0.97, 1, 0.7);
    return drawing;
  }

  /**
   * A stroke entry: a unit-space shape, a weight that multiplies the base stroke width, and a dash
   * flag. The weight is stored as a float to match BasicStroke's parameters.
   */
  private static final class Line {
    final Shape shape;
    final float weight;
    final boolean dashed;

    Line(Shape shape, double weight, boolean dashed) {
      this.shape = shape;
      this.weight = (float)weight;
      this.dashed = dashed;
    }
  }

  /**
   * An ordered list of lines plus a nominal size. Within this class, width and depth are read only
   * by round, to convert corner radii into unit fractions. Lines are painted in insertion order.
   */
  private static final class Drawing {
    final double width;
    final double depth;
    final List<Line> lines = new ArrayList<Line>();

    Drawing(double width, double depth) {
      this.width = width;
      this.depth = depth;
    }

    void add(Shape shape, double weight) {
      lines.add(new Line(shape, weight, false));
    }

    /**
     * The radius is given in nominal units. RoundRectangle2D takes the full arc diameter, hence 2
     * × radius divided by width or depth. Example: radius 2 in a 60-wide drawing gives arc width 4
     * / 60 ≈ 0.067. When the piece has its nominal size, the corner radius maps back to 2 in both
     * directions.
     */
    void round(double x, double y, double w, double h,
               double radius, double weight) {
      add(new RoundRectangle2D.Double(x, y, w, h,
          2 * radius / width, 2 * radius / depth), weight);
    }

    void ellipse(double x, double y, double w, double h, double weight) {
      add(new Ellipse2D.Double(x, y, w, h), weight);
    }

    void line(double x0, double y0, double x1, double y1, double weight) {
      path(weight, x0, y0, 'L', x1, y1);
    }

    /**
     * Unlike line, this marks the entry as dashed, so paint applies the dash pattern to it.
     */
    void dashed(double x0, double y0, double x1, double y1, double weight) {
      java.awt.geom.Path2D path = new java.awt.geom.Path2D.Double();
      path.moveTo(x0, y0);
      path.lineTo(x1, y1);
      lines.add(new Line(path, weight, true));
    }

    /**
     * A small path language. After the start point, each step is a Character command followed by
     * its numbers: 'L' takes 2, 'Q' takes 4 and 'C' takes 6. Any other character throws
     * IllegalArgumentException. Too few numbers throws ArrayIndexOutOfBoundsException, and a
     * non-Character command throws ClassCastException. The path is never closed with closePath.
     */
    void path(double weight, double startX, double startY, Object... steps) {
      java.awt.geom.Path2D path = new java.awt.geom.Path2D.Double();
      path.moveTo(startX, startY);
      for (int index = 0; index < steps.length;) {
        char command = ((Character)steps[index++]).charValue();
        if (command == 'L') {
          path.lineTo(number(steps[index++]), number(steps[index++]));
        } else if (command == 'Q') {
          path.quadTo(number(steps[index++]), number(steps[index++]),
              number(steps[index++]), number(steps[index++]));
        } else if (command == 'C') {
          path.curveTo(number(steps[index++]), number(steps[index++]),
              number(steps[index++]), number(steps[index++]),
              number(steps[index++]), number(steps[index++]));
        } else {
          throw new IllegalArgumentException("Unknown native path: " + command);
        }
      }
      add(path, weight);
    }

    /**
     * Accepts any boxed Number, so integer literals such as 1 work alongside doubles.
     */
    private double number(Object value) {
      return ((Number)value).doubleValue();
    }
  }
}

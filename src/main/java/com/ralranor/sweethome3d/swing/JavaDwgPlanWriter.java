/*
 * Turns CadPlanGeometry into DWG bytes by feeding a DwgDrawing in a fixed order: all layer styles,
 * then each block's entities wrapped in beginBlock/endBlock, then the top-level entities, and
 * finally write(). Block contents and top-level entities go through the same type dispatch.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.io.CadLayerStyle;
import com.ralranor.sweethome3d.swing.dwg.DwgDrawing;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * Writes plan geometry to DWG data in Java.
 */
public final class JavaDwgPlanWriter {
  private JavaDwgPlanWriter() {
  }

  public static byte[] prepare(CadPlanGeometry plan) throws IOException {
    DwgDrawing drawing = new DwgDrawing();
    // Layer styles are registered before any block or entity is added, so they are already known
    // when entities name their layer.
    for (Map.Entry<String, CadLayerStyle> entry : plan.getLayerStyles().entrySet()) {
      drawing.layerStyle(entry.getKey(), entry.getValue());
    }
    // Block definitions are emitted before the top-level entities, so inserts naming a block
    // follow its definition.
    for (CadPlanGeometry.Block block : plan.getBlocks()) {
      drawing.beginBlock(block.name);
      entities(drawing, block.entities);
      drawing.endBlock();
    }
    entities(drawing, plan.getEntities());
    return drawing.write();
  }

  /**
   * Dispatches on each entity's runtime type to the matching DwgDrawing call. A Path is walked
   * with a visitor, and each polyline or bezier piece it reports is written with the path's own
   * layer and line type.
   */
  private static void entities(final DwgDrawing drawing, List<CadPlanGeometry.Entity> entities) throws IOException {
    for (final CadPlanGeometry.Entity entity : entities) {
      if (entity instanceof CadPlanGeometry.Path) {
        ((CadPlanGeometry.Path) entity).visit(new CadPlanGeometry.PathVisitor() {
          @Override
          public void polyline(List<double[]> points, boolean closed) throws IOException {
            drawing.polyline(entity.layer, entity.lineType, points, closed);
          }

          @Override
          public void bezier(int degree, double[] controls) throws IOException {
            drawing.bezier(entity.layer, entity.lineType, degree, controls);
          }
        });
      } else if (entity instanceof CadPlanGeometry.Hatch) {
        // Only the hatch value is passed; layer and line type are not given separately here.
        drawing.hatch(((CadPlanGeometry.Hatch) entity).value);
      } else if (entity instanceof CadPlanGeometry.Spline) {
        drawing.spline(entity.layer, entity.lineType, ((CadPlanGeometry.Spline) entity).value);
      } else if (entity instanceof CadPlanGeometry.Text) {
        CadPlanGeometry.Text text = (CadPlanGeometry.Text) entity;
        // The text content goes through CadPlanGeometry.encodeText before it reaches the drawing,
        // and no line type is passed for text.
        drawing.text(text.layer, CadPlanGeometry.encodeText(text.value), text.x, text.y, text.angle, text.height, text.alignment);
      } else if (entity instanceof CadPlanGeometry.Insert) {
        CadPlanGeometry.Insert insert = (CadPlanGeometry.Insert) entity;
        drawing.insert(insert.layer, insert.block, insert.x, insert.y, insert.scaleX, insert.scaleY, insert.angle);
      } else if (entity instanceof CadPlanGeometry.Dimension) {
        CadPlanGeometry.Dimension dimension = (CadPlanGeometry.Dimension) entity;
        drawing.dimension(dimension.layer, dimension.x1, dimension.y1, dimension.x2, dimension.y2,
                dimension.offset, dimension.textHeight, dimension.markSize, dimension.rotated, dimension.rotation,
                dimension.definitionX, dimension.definitionY, dimension.textX, dimension.textY,
                dimension.userText, dimension.format);
      } else {
        // An unrecognised entity type aborts the whole prepare call instead of being skipped, so
        // no partial drawing is returned.
        throw new IOException("Unsupported common CAD entity: " + entity.getClass().getSimpleName());
      }
    }
  }
}

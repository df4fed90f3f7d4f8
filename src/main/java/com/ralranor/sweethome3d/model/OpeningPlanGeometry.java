/*
 * Builds the plan outline of a door or window's sashes, and a wider hit area made from them.
 * sashShape draws one sash as an arc in the piece's own frame and then places it in plan
 * coordinates. For pieces that isHingedDoor accepts, it draws an open arc plus a leaf bar and jamb
 * blocks instead of a pie. interactionShape joins the outlines of every sash, thickens them and
 * fills their closed contours.
 */
package com.ralranor.sweethome3d.model;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

public final class OpeningPlanGeometry {
    private OpeningPlanGeometry() {
    }

    /**
     * True when the catalog ID equals one of two fixed IDs or the composition property holds one
     * fixed value; sashShape uses the result to choose between a pie and an open arc with leaf and
     * jambs.
     */
    public static boolean isHingedDoor(HomeDoorOrWindow piece) {
        return "zavia.catalogo.v1.ZAV-036".equals(piece.getCatalogId())
            || "zavia.variantes.v1.porta-duas-folhas".equals(piece.getCatalogId())
            || "native-hinged-door; source symbol replaced; native sash and closed 3D leaf"
                .equals(piece.getProperty("zavia.cad.door.composition"));
    }

    public static GeneralPath sashShape(HomeDoorOrWindow piece, Sash sash) {
        // Mirroring negates local x offsets and the arc extent, and reflects the start angle to
        // 180 minus itself. Sash axis and width are fractions of the piece size: an axis of 0.5 on
        // a 90 wide piece puts the pivot at 45.
        float flipSign = piece.isModelMirrored() ? -1f : 1f;
        float pivotX = flipSign * sash.getXAxis() * piece.getWidth();
        float pivotY = sash.getYAxis() * piece.getDepth();
        float radius = sash.getWidth() * piece.getWidth();
        float startAngle = (float)Math.toDegrees(sash.getStartAngle());
        if (piece.isModelMirrored()) {
            startAngle = 180 - startAngle;
        }
        float arcExtent = flipSign * (float)Math.toDegrees(sash.getEndAngle() - sash.getStartAngle());
        Arc2D arc = new Arc2D.Float(pivotX - radius, pivotY - radius, radius * 2, radius * 2,
            startAngle, arcExtent, isHingedDoor(piece) ? Arc2D.OPEN : Arc2D.PIE);
        // Maps the local frame, whose origin is a back corner of the piece, to plan coordinates:
        // translate to the center, rotate, then shift back by half the width and depth.
        AffineTransform transform = AffineTransform.getTranslateInstance(piece.getX(), piece.getY());
        transform.rotate(piece.getAngle());
        transform.translate(flipSign * -piece.getWidth() / 2, -piece.getDepth() / 2);
        PathIterator pathIterator = arc.getPathIterator(transform);
        GeneralPath shape = new GeneralPath();
        shape.append(pathIterator, false);
        if (isHingedDoor(piece)) {
            // The leaf bar is 3.5% of the radius thick (1.575 for a 45 radius) and lies along the
            // arc's end radius; Arc2D angles turn counterclockwise on screen, so the rotation is
            // negated in y-down plan space.
            float leafWidth = radius * 0.035f;
            AffineTransform leafTransform = new AffineTransform(transform);
            leafTransform.translate(pivotX, pivotY);
            leafTransform.rotate(-Math.toRadians(startAngle + arcExtent));
            Shape leaf = leafTransform.createTransformedShape(new Rectangle2D.Float(0, -leafWidth / 2,
                radius, leafWidth));
            shape.append(leaf, false);
            boolean doubleLeaf = piece.getSashes().length > 1;
            // A double leaf gets a jamb as wide as the pivot's share to the nearer edge; a single
            // leaf gets 5.2% of the width (4.68 on a 90 wide piece), scaled by the wall's share.
            float hingeJambWidth = piece.getWidth() * piece.getWallWidth() * (doubleLeaf
                ? Math.min(sash.getXAxis(), 1 - sash.getXAxis()) : 0.052f);
            float hingeJambDepth = piece.getDepth() * piece.getWallThickness();
            // Shifting the block by the leaf's projected half thickness makes it end that far past
            // the pivot. It sits mid-wall, aligned with the leaf's closed position.
            float leafHalfAtJamb = leafWidth / 2f * (float)Math.abs(Math.sin(Math.toRadians(arcExtent)));
            float jambCenterY = piece.getDepth() * (piece.getWallDistance() + piece.getWallThickness() / 2);
            AffineTransform jambTransform = new AffineTransform(transform);
            jambTransform.translate(pivotX, jambCenterY);
            jambTransform.rotate(-Math.toRadians(startAngle));
            shape.append(jambTransform.createTransformedShape(new Rectangle2D.Float(leafHalfAtJamb - hingeJambWidth, -hingeJambDepth / 2,
                hingeJambWidth, hingeJambDepth)), false);
            if (!doubleLeaf) {
                shape.append(jambTransform.createTransformedShape(new Rectangle2D.Float(radius - hingeJambWidth, -hingeJambDepth / 2,
                    hingeJambWidth, hingeJambDepth)), false);
            }
        }
        return shape;
    }

    public static Shape interactionShape(HomeDoorOrWindow piece, float halfWidth) {
        GeneralPath path = new GeneralPath();
        for (Sash sash : piece.getSashes()) {
            path.append(sashShape(piece, sash), false);
        }
        // Widens every outline by halfWidth on each side with round ends; the 0.001 floor keeps
        // the stroke width positive.
        Area area = new Area(new BasicStroke(Math.max(0.001f, halfWidth * 2f),
            BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND).createStrokedShape(path));
        // Closed subpaths, such as pies and the leaf and jamb rectangles, are filled one by one so
        // clicks inside them also hit; open arcs only get the stroke band.
        PathIterator iterator = path.getPathIterator(null);
        Path2D.Float contour = new Path2D.Float();
        float[] points = new float[6];
        while (!iterator.isDone()) {
            switch (iterator.currentSegment(points)) {
                case PathIterator.SEG_MOVETO:
                    contour.reset();
                    contour.moveTo(points[0], points[1]);
                    break;
                case PathIterator.SEG_LINETO:
                    contour.lineTo(points[0], points[1]);
                    break;
                case PathIterator.SEG_QUADTO:
                    contour.quadTo(points[0], points[1], points[2], points[3]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    contour.curveTo(points[0], points[1], points[2], points[3], points[4], points[5]);
                    break;
                case PathIterator.SEG_CLOSE:
                    contour.closePath();
                    area.add(new Area(contour));
                    break;
            }
            iterator.next();
        }
        return area;
    }
}

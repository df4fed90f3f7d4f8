/*
 * Turns a recognized CAD hinged-door symbol into a door built from a standard catalog model. The
 * symbol is first validated, then its opening size is scaled into the door's width and depth. Its
 * rotation comes from the hinge-to-closed-tip direction. The hinge and leaf are expressed as a
 * sash relative to the door's own axes, and the door is centered on the scaled, translated and
 * optionally Y-mirrored opening. The result also carries text properties recording the source and
 * the swing arc. Every computed number goes through value, so non-finite or float-overflowing
 * results end in an IOException rather than a corrupt door.
 */
package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.io.CadDoorRecognition;
import com.ralranor.sweethome3d.io.DefaultFurnitureCatalog;
import com.ralranor.sweethome3d.model.CatalogDoorOrWindow;
import com.ralranor.sweethome3d.model.CatalogPieceOfFurniture;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.Sash;

import java.io.IOException;

public final class CadDoorObjects {
    private CadDoorObjects() {
    }

    public static HomeDoorOrWindow create(CadDoorRecognition.Candidate recognized, double scale,
            float selectedHeight, double translateX, double translateY, boolean mirrorY) throws IOException {
        // Only supported candidates are accepted, and only with a positive, finite scale and an
        // explicitly chosen positive height.
        if (!recognized.supported || scale <= 0 || !Double.isFinite(scale)
                || selectedHeight <= 0 || !Float.isFinite(selectedHeight)) {
            throw new IOException("Abertura exige v\u00e3o comprovado e altura de produto expl\u00edcita");
        }
        // Width and depth can still be non-positive after scaling, for example when a value
        // underflows to zero as a float, and such values are rejected.
        float width = value(recognized.openingWidth() * scale);
        float depth = value(recognized.depth * scale);
        if (width <= 0 || depth <= 0) {
            throw new IOException("Abertura fora da precis\u00e3o nativa");
        }
        double sign = mirrorY ? -1 : 1;
        // When mirrorY is set, every Y difference is negated so the angle matches the flipped
        // drawing.
        double angle = Math.atan2((recognized.closedTip.y - recognized.leafHinge.y) * sign,
                recognized.closedTip.x - recognized.leafHinge.x);
        double cosine = Math.cos(angle), sine = Math.sin(angle);
        double centerX = (recognized.openingStart.x + recognized.openingEnd.x) * 0.5;
        double centerY = (recognized.openingStart.y + recognized.openingEnd.y) * 0.5;
        // This is the hinge's offset from the opening center, scaled into model units; below it is
        // rotated into the door's frame by the transpose of the door rotation.
        double vectorX = (recognized.leafHinge.x - centerX) * scale;
        double vectorY = (recognized.leafHinge.y - centerY) * scale * sign;
        // The closed-leaf vector is left unscaled because only its direction is used, in the sash
        // end angle.
        double closedX = recognized.leafTip.x - recognized.leafHinge.x;
        double closedY = (recognized.leafTip.y - recognized.leafHinge.y) * sign;
        // Sash coordinates are fractions of the door size; for example, a hinge 45 units behind
        // the center along the door axis on a 90-wide door gives 0.5 − 45/90 = 0; the end angle is
        // the closed leaf's angle measured in the door frame, with its sign reversed.
        Sash sash = new Sash(value(0.5 + (vectorX * cosine + vectorY * sine) / width),
                value(0.5 + (-vectorX * sine + vectorY * cosine) / depth),
                value(recognized.symbolWidth() * scale / width), 0,
                value(-Math.atan2(-closedX * sine + closedY * cosine, closedX * cosine + closedY * sine)));
        // This check also fails when the catalog returned null for the standard door id.
        if (!(StandardDoor.ENTRY instanceof CatalogDoorOrWindow)) {
            throw new IOException("Porta de abrir padrão ausente no catálogo");
        }
        HomeDoorOrWindow door = new HomeDoorOrWindow((CatalogDoorOrWindow) StandardDoor.ENTRY);
        door.setWidth(width);
        door.setDepth(depth);
        door.setHeight(selectedHeight);
        door.setSashes(new Sash [] {sash});
        // Door is placed at the scaled and translated middle of the opening
        door.setX(value((recognized.openingStart.x + recognized.openingEnd.x) * 0.5 * scale
                + translateX));
        door.setY(value((recognized.openingStart.y + recognized.openingEnd.y) * 0.5 * scale
                * (mirrorY ? -1 : 1) + translateY));
        // The model angle is the same hinge-to-closed-tip angle, already sign-adjusted for
        // mirroring.
        door.setAngle(value(angle));
        door.setProperty("zavia.cad.sourceId", recognized.sourceId);
        door.setProperty("zavia.cad.blockPath", recognized.blockPath);
        door.setProperty("zavia.cad.layer", recognized.layer);
        door.setProperty("zavia.cad.door.composition",
                "native-hinged-door; source symbol replaced; native sash and closed 3D leaf");
        door.setProperty("zavia.cad.door.heightOrigin", "explicit-product-choice");
        door.setProperty("zavia.cad.door.appearanceOrigin", "standard-catalog-ZAV-036-not-CAD");
        door.setProperty("zavia.cad.door.elevationOrigin", "product-floor-zero-not-CAD");
        // The swing is stored as "centerX,centerY,radius,start,sweep" in model coordinates; both
        // angles are negated under mirroring and are not scaled.
        door.setProperty("zavia.cad.door.swing",
                value(recognized.swing.center.x * scale + translateX) + ","
                + value(recognized.swing.center.y * scale * (mirrorY ? -1 : 1) + translateY) + ","
                + value(recognized.swing.radius * scale) + ","
                + (mirrorY ? -recognized.swing.start : recognized.swing.start) + ","
                + (mirrorY ? -recognized.swing.sweep : recognized.swing.sweep));
        return door;
    }

    /**
     * The double is checked before the narrowing and again after it, since a finite double outside
     * the float range becomes infinite when cast.
     */
    private static float value(double value) throws IOException {
        if (!Double.isFinite(value) || !Float.isFinite((float) value)) {
            throw new IOException("CAD opening exceeds native range");
        }
        return (float) value;
    }

    /**
     * As a nested holder, this class builds the default catalog and looks up the door only when
     * ENTRY is first read, and does so once.
     */
    private static final class StandardDoor {
        static final CatalogPieceOfFurniture ENTRY =
                new DefaultFurnitureCatalog()
                        .getPieceOfFurnitureWithId("zavia.catalogo.v1.ZAV-036");
    }
}

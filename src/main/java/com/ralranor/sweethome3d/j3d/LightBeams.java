package com.ralranor.sweethome3d.j3d;

import com.ralranor.sweethome3d.model.HomeLight;
import com.ralranor.sweethome3d.model.LightSource;

import javax.media.j3d.Transform3D;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

/** Maps light source locations and beam directions into render space. */
final class LightBeams {
    private LightBeams() {
    }

    /** Returns the light source location centered on the unit model box. */
    static Point3f getNormalizedLocation(LightSource lightSource) {
        // Swaps model axes into render axes: model Z becomes up (Y) and model Y is negated into Z,
        // after centering each coordinate on 0.5. Example: (0.5, 0.5, 0.5) maps to the origin, and
        // (1, 0, 0.2) maps to (0.5, -0.3, 0.5).
        return new Point3f(lightSource.getX() - 0.5f, lightSource.getZ() - 0.5f, 0.5f - lightSource.getY());
    }

    /** Returns the light source location transformed by the given render space transform. */
    static Point3f getLocation(LightSource lightSource, Transform3D renderSpaceTransform) {
        Point3f location = getNormalizedLocation(lightSource);
        renderSpaceTransform.transform(location);
        return location;
    }

    /**
     * Returns the normalized beam direction, scaled by the inverse piece dimensions before being transformed.
     */
    static Vector3f getDirection(HomeLight light, Transform3D renderSpaceTransform) {
        float[] beamDirection = light.getBeamDirectionInModel();
        // A mirrored model flips the sign of the X scale, so the X component of the direction
        // flips too.
        float modelWidth = light.isModelMirrored() ? -light.getWidth() : light.getWidth();
        Vector3f direction = new Vector3f(
            beamDirection[0] / nonZero(modelWidth),
            beamDirection[1] / nonZero(light.getHeight()),
            beamDirection[2] / nonZero(light.getDepth()));
        renderSpaceTransform.transform(direction);
        // A near-zero vector has no usable direction, and normalizing it would give NaN
        // components.
        if (direction.lengthSquared() < 1E-12f) {
            // Fall back to a downward beam for degenerate directions
            return new Vector3f(0f, -1f, 0f);
        }
        direction.normalize();
        return direction;
    }

    /** Keeps tiny dimensions away from zero, preserving their sign. */
    private static float nonZero(float value) {
        // Example: 0.0004 becomes 0.001 and -0.0004 becomes -0.001. Both 0 and -0.0 become +0.001,
        // because -0.0 < 0 is false.
        return Math.abs(value) < 1E-3f ? (value < 0 ? -1E-3f : 1E-3f) : value;
    }
}

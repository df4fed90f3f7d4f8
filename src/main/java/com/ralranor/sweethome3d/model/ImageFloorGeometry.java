package com.ralranor.sweethome3d.model;

import java.awt.geom.Rectangle2D;

/**
 * Interactive geometry for an image-textured floor.
 *
 * <p>Computations are done in the texture's unrotated frame: a point (px,py) is
 * mapped to texture coordinates by rotating it by -angle:</p>
 * <pre>
 *   x' =  px*cos + py*sin;   y' = -px*sin + py*cos
 * </pre>
 */
public final class ImageFloorGeometry {

    /**
     * Static helpers only; never instantiated.
     */
    private ImageFloorGeometry() {
    }

    /** Texture angle of a room (0 if it has no floor texture). */
    public static float getAngle(Room room) {
        // A room without a floor texture is treated as having angle 0.
        return room.getFloorTexture() == null ? 0 : room.getFloorTexture().getAngle();
    }

    /**
     * Returns the bounds of a polygon in the texture's unrotated frame.
     */
    public static Rectangle2D.Float getTextureBounds(float [][] points, float textureAngle) {
        final double cos = Math.cos(textureAngle);
        final double sin = Math.sin(textureAngle);
        // With no points, the bounds keep infinite corners and a negative infinite size.
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        for (float [] point : points) {
            // Rotation by -angle into the texture frame. Example: at angle PI/2, the point (0, 10)
            // maps to (10, 0).
            final float x = (float)(point [0] * cos + point [1] * sin);
            final float y = (float)(-point [0] * sin + point [1] * cos);
            minX = Math.min(minX, x);
            minY = Math.min(minY, y);
            maxX = Math.max(maxX, x);
            maxY = Math.max(maxY, y);
        }
        return new Rectangle2D.Float(minX, minY, maxX - minX, maxY - minY);
    }

    /**
     * Rotation handle of an image-textured floor: it sits beyond the middle
     * of the first side of the room, away from the room center.
     */
    public static float [] getRotationHandle(Room room, float zoomedMargin) {
        // Needs at least two points, since the first side is points 0 to 1.
        final float [][] points = room.getPoints();
        float mx = (points [0][0] + points [1][0]) / 2;
        float my = (points [0][1] + points [1][1]) / 2;
        // The handle is pushed outward along the center-to-midpoint direction. If the midpoint
        // equals the center, the handle stays at the midpoint.
        final float dx = mx - room.getXCenter();
        final float dy = my - room.getYCenter();
        final double norm = Math.hypot(dx, dy);
        if (norm > 0) {
            final int visualMargin = 28;
            // The offset is 28 times zoomedMargin, so it follows the scale the caller passes.
            mx = (float)(mx + dx / norm * visualMargin * zoomedMargin);
            my = (float)(my + dy / norm * visualMargin * zoomedMargin);
        }
        return new float [] {mx, my};
    }

    /**
     * Resizes an image-textured floor through a handle: the polygon is rebuilt
     * as a rectangle in the texture's frame, the side opposite to the handle
     * staying fixed, and the texture keeps its offset, angle and scale.
     */
    public static void resize(Room room, float [][] origPoints, HomeTexture texture,
                              int handle, float targetX, float targetY,
                              boolean proportional, float minSize, float maxSize) {
        final float textureAngle = texture.getAngle();
        final Rectangle2D.Float bounds = getTextureBounds(origPoints, textureAngle);
        final double cos = Math.cos(textureAngle);
        final double sin = Math.sin(textureAngle);
        // The handle index is taken modulo 4. Handles 0 and 3 keep the max x edge fixed, and
        // handles 0 and 1 keep the max y edge fixed.
        final boolean rightFixed = handle % 4 == 0 || handle % 4 == 3;
        final boolean bottomFixed = handle % 4 < 2;
        final float fixedX = (rightFixed ? bounds.x + bounds.width : bounds.x);
        final float fixedY = (bottomFixed ? bounds.y + bounds.height : bounds.y);
        final float localTargetX = (float)(targetX * cos + targetY * sin);
        final float localTargetY = (float)(-targetX * sin + targetY * cos);
        // The sign flips so the size is measured from the fixed edge toward the target. Example:
        // fixedX 100 with the max x edge fixed and target x 40 gives width 60.
        float width = (rightFixed ? -1 : 1) * (localTargetX - fixedX);
        float height = (bottomFixed ? -1 : 1) * (localTargetY - fixedY);
        if (proportional) {
            final float proportionalScale = ResizeGeometry.proportionalScale(bounds.width, bounds.height,
                    width, height, minSize, maxSize, bounds.width, bounds.height);
            width = bounds.width * proportionalScale;
            height = bounds.height * proportionalScale;
        } else {
            // A target past the fixed edge gives a negative size, which is raised to minSize, so
            // the rectangle never flips over.
            width = Math.max(minSize, Math.min(maxSize, width));
            height = Math.max(minSize, Math.min(maxSize, height));
        }

        final float localLeft = (rightFixed ? fixedX - width : fixedX);
        final float localTop = (bottomFixed ? fixedY - height : fixedY);
        final float [][] newPoints = {
            {localLeft, localTop}, {localLeft + width, localTop},
            {localLeft + width, localTop + height}, {localLeft, localTop + height}};
        // Back from the texture's frame to plan coordinates
        for (float [] point : newPoints) {
            final float localX = point [0];
            final float localY = point [1];
            // Rotation by +angle, the inverse of the mapping used in getTextureBounds.
            point [0] = (float)(localX * cos - localY * sin);
            point [1] = (float)(localX * sin + localY * cos);
        }

        // The texture is replaced only when it is not already fitting the area. Offset, angle,
        // scale and orientation are kept.
        if (!texture.isFittingArea()) {
            room.setFloorTexture(new HomeTexture(texture,
                    texture.getXOffset(), texture.getYOffset(), textureAngle, texture.getScale(), true,
                    texture.isLeftToRightOriented()));
        }
        room.setPoints(newPoints);
    }

    /**
     * Rotates an image-textured floor: the polygon is rotated around the
     * given center by the difference between the target angle and the
     * texture angle, and the texture receives the target angle normalized
     * in [0, 2PI).
     */
    public static void rotate(Room room, float [][] origPoints, HomeTexture texture,
                              float xCenter, float yCenter, float targetAngle) {
        // The remainder keeps the sign of targetAngle, so negative angles are shifted up. Example:
        // -PI/2 becomes 3PI/2.
        final float normalizedAngle = (float)(targetAngle % (Math.PI * 2));
        final float receivedAngle = normalizedAngle < 0 ? normalizedAngle + (float)(Math.PI * 2) : normalizedAngle;
        final double deltaAngle = receivedAngle - texture.getAngle();
        double cos = Math.cos(deltaAngle);
        double sin = Math.sin(deltaAngle);
        // Use exact cosine and sine values for multiples of 90 degrees
        final double increment = Math.PI / 2;
        final double quarterTurns = deltaAngle / increment;
        // cos(PI/2) in doubles is about 6E-17, not 0. Snapping keeps quarter-turn rotations of
        // rectangles exact.
        if (Math.abs(quarterTurns - Math.rint(quarterTurns)) < 1.0E-6) {
            final int rounded = (int)Math.rint(quarterTurns);
            // Double modulo maps negative turns into 0..3. Example: -1 becomes 3.
            final int quarterTurn = ((rounded % 4) + 4) % 4;
            cos = quarterTurn == 0 ? 1 : quarterTurn == 2 ? -1 : 0;
            sin = quarterTurn == 1 ? 1 : quarterTurn == 3 ? -1 : 0;
        }
        final float [][] newPoints = new float [origPoints.length] [2];
        for (int index = 0; index < newPoints.length; index++) {
            final double localX = origPoints [index][0] - xCenter;
            final double localY = origPoints [index][1] - yCenter;
            newPoints [index][0] = (float)(xCenter + localX * cos - localY * sin);
            newPoints [index][1] = (float)(yCenter + localX * sin + localY * cos);
        }
        room.setFloorTexture(new HomeTexture(texture,
                texture.getXOffset(), texture.getYOffset(),
                receivedAngle, texture.getScale(), true, texture.isLeftToRightOriented()));
        room.setPoints(newPoints);
    }

}

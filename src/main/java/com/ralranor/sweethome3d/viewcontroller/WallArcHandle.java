/*
 * Places a wall's arc handle at the middle entry of its point outline, pushed sideways from the
 * start-to-end direction by a scaled fixed distance.
 */
package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.Wall;

/** Wall arc handle placement. */
public final class WallArcHandle {
    public static final float DISTANCE = 18;
    public static final float MOUSE_RADIUS = 4;
    public static final float TOUCH_RADIUS = 8;
    public static final float GLYPH_CENTER_Y = 6;

    private WallArcHandle() {
    }

    public static float[] getLocation(Wall wall, float scale) {
        float[][] points = wall.getPoints();
        // With a length that is a multiple of four, the two entries around the quarter position
        // are averaged, so 8 points average entries 1 and 2.
        int middle = points.length / 4;
        float locationX = points[middle][0];
        float locationY = points[middle][1];
        if (points.length % 4 == 0) {
            locationX = (points [middle - 1] [0] + locationX) / 2;
            locationY = (points [middle - 1] [1] + locationY) / 2;
        }
        double wallAngle = Math.atan2(wall.getYEnd() - wall.getYStart(),
                wall.getXEnd() - wall.getXStart());
        // A wall running toward +x at scale 1 gets its handle 18 units toward −y.
        float d = DISTANCE * scale;
        return new float[] {
                locationX + (float) Math.sin(wallAngle) * d,
                locationY - (float) Math.cos(wallAngle) * d
        };
    }
}

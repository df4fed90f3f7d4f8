package com.ralranor.sweethome3d.model;

import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Helpers for Zavia rooms with removed walls. They have the following property:
 * <p>
 * {@link #REMOVED_WALLS}, a compact encoding of removed wall sides, e.g.
 * {@code 0:S:8;1:0.5:E} means North side first 8 cm and East side from 0.5 to
 * end. Sides are indexed 0=North, 1=East, 2=South, 3=West, each one measured
 * from its starting corner when going around the rectangle.
 */
public final class RoomOpenings {
    private RoomOpenings() { }

    public static final String REMOVED_WALLS = "zavia.removedWalls";

    /** Marker on a room that keeps its own boundary walls. */
    private static final String ROOM_WITH_WALLS = "zavia.roomWithWalls";

    /** Maximum gap between a room and a neighbor reached through a removed wall, in cm. */
    public static final float MAX_GAP = 60;

    /**
     * Returns the rectangle {xMin, yMin, xMax, yMax} of the given room which
     * must be an exact rectangle, or null otherwise.
     */
    public static float[] getRectangle(Room room) {
        if (room.getPointCount() != 4) {
            return null;
        }
        float[][] points = room.getPoints();
        float[] rectangle = {Float.MAX_VALUE, Float.MAX_VALUE,
            -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (float[] point : points) {
            rectangle[0] = Math.min(rectangle[0], point[0]);
            rectangle[1] = Math.min(rectangle[1], point[1]);
            rectangle[2] = Math.max(rectangle[2], point[0]);
            rectangle[3] = Math.max(rectangle[3], point[1]);
        }
        for (float[] point : points) {
            // Each corner must lie on a vertical and a horizontal side of the bounding box, within
            // 0.01.
            if ((Math.abs(point[0] - rectangle[0]) > 0.01f
                    && Math.abs(point[0] - rectangle[2]) > 0.01f)
                || (Math.abs(point[1] - rectangle[1]) > 0.01f
                    && Math.abs(point[1] - rectangle[3]) > 0.01f)) {
                return null;
            }
        }
        // Rectangles 0.01 or less wide or high are rejected.
        if (rectangle[2] - rectangle[0] <= 0.01f
                || rectangle[3] - rectangle[1] <= 0.01f) {
            return null;
        }
        return rectangle;
    }

    /**
     * Returns the orientation angle in radians of the given 4-corner room,
     * measured from its longest edge and normalized to [-PI/4, PI/4), or 0 if
     * the room is not a quadrilateral. The measured angle is rounded to
     * 1/1000 degree before normalization.
     */
    public static double getFrameAngle(Room room) {
        if (room.getPointCount() != 4) {
            return 0;
        } else {
            float[][] points = room.getPoints();
            double longest = -1;
            double angle = 0;
            for (int i = 0; i < 4; i++) {
                float[] p1 = points [i];
                float[] p2 = points [(i + 1) % 4];
                double length = Math.hypot(p2 [0] - p1 [0], p2 [1] - p1 [1]);
                if (length > longest) {
                    longest = length;
                    angle = Math.atan2(p2 [1] - p1 [1], p2 [0] - p1 [0]);
                }
            }
            // Rounding to 1/1000 degree turns a nearly aligned edge, such as 89.9996 degrees, into
            // exactly 90, which folds to 0.
            double degrees = Math.round(Math.toDegrees(angle) * 1000) / 1000.;
            // Java's % keeps the dividend's sign, so -100 degrees gives -10 here; the next line
            // lifts it to 80, and the 45 degree fold turns that into -10. An edge at 120 degrees
            // stays at 30.
            degrees = degrees % 90;
            degrees = (degrees + 90) % 90;
            if (degrees >= 45) {
                degrees -= 90;
            }
            // Angles under 0.001 degree become exactly 0, so callers can test angle == 0 to take
            // the axis-aligned path.
            return Math.abs(degrees) < 0.001
                ? 0
                : Math.toRadians(degrees);
        }
    }

    /**
     * Returns the rotation transform putting a rotated quadrilateral room's
     * local frame back to its actual orientation (around the origin), or null
     * when the room is angle free.
     */
    public static AffineTransform getFrameTransform(Room room) {
        double angle = getFrameAngle(room);
        // A null result lets callers skip transforming axis-aligned rooms.
        return angle == 0 ? null : AffineTransform.getRotateInstance(angle);
    }

    /**
     * Returns the axis-aligned rectangle {xMin, yMin, xMax, yMax} of the given
     * room in its local frame: itself when it is axis-aligned, its
     * counter-rotation when it is a turned rectangle, or null otherwise.
     */
    public static float[] getFrameRectangle(Room room) {
        double angle = getFrameAngle(room);
        if (angle == 0) {
            return getRectangle(room);
        }
        float[][] points = room.getPoints();
        // Rotating by minus the frame angle brings the longest edge onto an axis.
        double cos = Math.cos(-angle);
        double sin = Math.sin(-angle);
        double[][] rotated = new double[4][];
        double[] rectangle = {Double.MAX_VALUE, Double.MAX_VALUE,
            -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int i = 0; i < 4; i++) {
            rotated [i] = new double[]{points[i][0] * cos - points[i][1] * sin,
                points[i][0] * sin + points[i][1] * cos};
            rectangle[0] = Math.min(rectangle[0], rotated [i][0]);
            rectangle[1] = Math.min(rectangle[1], rotated [i][1]);
            rectangle[2] = Math.max(rectangle[2], rotated [i][0]);
            rectangle[3] = Math.max(rectangle[3], rotated [i][1]);
        }
        for (double[] point : rotated) {
            // This is the same corner test as in getRectangle, with a 0.05 tolerance on the
            // counter-rotated corners.
            if ((Math.abs(point[0] - rectangle[0]) > 0.05
                    && Math.abs(point[0] - rectangle[2]) > 0.05)
                || (Math.abs(point[1] - rectangle[1]) > 0.05
                    && Math.abs(point[1] - rectangle[3]) > 0.05)) {
                return null;
            }
        }
        if (rectangle[2] - rectangle[0] <= 0.01
                || rectangle[3] - rectangle[1] <= 0.01) {
            return null;
        }
        return new float[]{(float)rectangle[0], (float)rectangle[1],
            (float)rectangle[2], (float)rectangle[3]};
    }

    /**
     * Returns whether the given room is a rectangle turned by a free angle.
     */
    public static boolean isTurnedRectangle(Room room) {
        return getFrameAngle(room) != 0
            && getFrameRectangle(room) != null;
    }

    /** Returns the length of a side of the given rectangle. */
    public static float getSideLength(float[] rectangle, int side) {
        // Even sides (North, South) span x, odd ones span y.
        return side % 2 == 0 // North or South
            ? rectangle[2] - rectangle[0]
            : rectangle[3] - rectangle[1];
    }

    /**
     * Returns the removed wall spans indexed by side (0=North, 1=East,
     * 2=South, 3=West), each one as a {start, end} pair of offsets measured
     * from the side's starting corner, or null if no walls were removed.
     */
    public static List<List<float[]>> readRemovedSides(
            Room room, float[] rectangle) {
        String property = room.getProperty(REMOVED_WALLS);
        if (property == null || property.length() == 0) {
            return null;
        }
        List<List<float[]>> sides = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            sides.add(new ArrayList<float[]>());
        }
        for (String piece : property.split(";")) {
            String[] tokens = piece.split(":");
            // Pieces without exactly three fields, bad side indexes and unparsable numbers are
            // skipped without rejecting the rest of the property.
            if (tokens.length != 3) {
                continue;
            }
            try {
                int side = Integer.parseInt(tokens [0].trim());
                if (side < 0 || side > 3) {
                    continue;
                }
                float length = getSideLength(rectangle, side);
                // "S" and "E" stand for the side's start and end. For side 1 of a 400 x 300
                // rectangle, "1:0.5:E" gives {0.5, 300}.
                float start = "S".equals(tokens [1].trim())
                    ? 0 : Float.parseFloat(tokens [1].trim());
                float end = "E".equals(tokens [2].trim())
                    ? length : Float.parseFloat(tokens [2].trim());
                // Spans are clamped to [0, side length], and empty or inverted ones are dropped.
                start = Math.max(0, start);
                end = Math.min(length, end);
                if (end > start) {
                    sides.get(side).add(new float[]{start, end});
                }
            } catch (NumberFormatException ex) {
                // Ignore malformed spans
            }
        }
        return sides;
    }

    /**
     * Returns the intervals opened along the given coordinate axis of a side
     * (x for North/South sides, y for East/West ones).
     */
    public static List<float[]> openedAlongAxis(
            Room room, float[] rectangle, int side) {
        List<List<float[]>> removedSides = readRemovedSides(room, rectangle);
        if (removedSides == null) {
            return Collections.emptyList();
        }
        List<float[]> opened = new ArrayList<>();
        for (float[] removed : removedSides.get(side)) {
            switch (side) {
                case 0 : // North
                    opened.add(new float[]{rectangle[0] + removed[0],
                        rectangle[0] + removed[1]});
                    break;
                case 2 : // South
                    // South spans run from xMax back toward xMin. With rectangle {0, 0, 400, 300},
                    // the span {0, 100} opens x from 300 to 400.
                    opened.add(new float[]{rectangle[2] - removed[1],
                        rectangle[2] - removed[0]});
                    break;
                case 1 : // East
                    opened.add(new float[]{rectangle[1] + removed[0],
                        rectangle[1] + removed[1]});
                    break;
                default : // West
                    // West spans run from yMax back toward yMin.
                    opened.add(new float[]{rectangle[3] - removed[1],
                        rectangle[3] - removed[0]});
                    break;
            }
        }
        return opened;
    }

    /**
     * Returns the strips freed by the removed wall sides of the given room:
     * for each removed side, the band covering the gap to each aligned
     * neighboring room, limited to the neighbor's extent, or to its opposite
     * opening over half the gap when the neighbor keeps its own walls.
     * Each strip is {xMin, yMin, xMax, yMax, side}.
     */
    public static List<float[]> getFreedStrips(
            Room room, Collection<Room> rooms) {
        // Rooms without the property return before any rectangle test.
        if (room.getProperty(REMOVED_WALLS) == null) {
            return Collections.emptyList();
        }
        float[] rectangle = getFrameRectangle(room);
        if (rectangle == null) {
            return Collections.emptyList();
        }
        double angle = getFrameAngle(room);
        List<float[]> strips = new ArrayList<>();
        for (int side = 0; side < 4; side++) {
            List<float[]> opened = openedAlongAxis(room, rectangle, side);
            if (opened.isEmpty()) {
                continue;
            }
            for (Room candidate : rooms) {
                // Levels are compared by reference, so both rooms must hold the same Level
                // instance. Two null levels also match.
                if (candidate == room
                        || candidate.getLevel() != room.getLevel()
                        || Math.abs(getFrameAngle(candidate) - angle) > 1e-6) {
                    continue;
                }
                float[] neighbor = getFrameRectangle(candidate);
                if (neighbor == null) {
                    continue;
                }
                float gap;
                switch (side) {
                    case 0 : // North
                        gap = rectangle[1] - neighbor[3];
                        break;
                    case 2 : // South
                        gap = neighbor[1] - rectangle[3];
                        break;
                    case 1 : // East
                        gap = neighbor[0] - rectangle[2];
                        break;
                    default : // West
                        gap = rectangle[0] - neighbor[2];
                        break;
                }
                // The gap is negative when the rectangles overlap. Neighbors closer than 0.5 cm,
                // overlapping ones and those farther than MAX_GAP add no strip.
                if (gap < 0.5f || gap > MAX_GAP) {
                    continue;
                }
                List<float[]> allowed;
                float stripHeight;
                if (candidate.getProperty(ROOM_WITH_WALLS) != null) {
                    // Only its aligned opposite opening is passable
                    allowed = openedAlongAxis(
                        candidate, neighbor, (side + 2) % 4);
                    // The strip stops halfway across the gap, at the middle between the two rooms.
                    stripHeight = gap / 2;
                } else if (side % 2 == 0) { // North or South
                    allowed = Collections.singletonList(
                        new float[]{neighbor[0], neighbor[2]});
                    stripHeight = gap;
                } else { // East or West
                    allowed = Collections.singletonList(
                        new float[]{neighbor[1], neighbor[3]});
                    stripHeight = gap;
                }
                for (float[] opening : opened) {
                    for (float[] alignedOpening : allowed) {
                        float start = Math.max(opening[0], alignedOpening[0]);
                        float end = Math.min(opening[1], alignedOpening[1]);
                        // Overlaps of 1 cm or less are dropped and add no strip.
                        if (end - start <= 1) {
                            continue;
                        }
                        // Strips stay in this room's local frame. The fifth value is the side
                        // index stored as a float.
                        switch (side) {
                            case 0 : // North
                                strips.add(new float[]{start,
                                    rectangle[1] - stripHeight, end,
                                    rectangle[1], side});
                                break;
                            case 2 : // South
                                strips.add(new float[]{start, rectangle[3],
                                    end, rectangle[3] + stripHeight, side});
                                break;
                            case 1 : // East
                                strips.add(new float[]{rectangle[2], start,
                                    rectangle[2] + stripHeight, end, side});
                                break;
                            default : // West
                                strips.add(new float[]{
                                    rectangle[0] - stripHeight, start,
                                    rectangle[0], end, side});
                                break;
                        }
                    }
                }
            }
        }
        return strips;
    }

    /**
     * Returns the points of the usable floor surface of the given room,
     * in the same orientation as the room points and including the freed
     * strips opened by removed walls. Returns the room points when nothing
     * needs to be added or the combined outline isn't a single contour.
     */
    public static float[][] getFloorPoints(
            Room room, Collection<Room> rooms) {
        float[][] points = room.getPoints();
        List<float[]> strips = getFreedStrips(room, rooms);
        if (strips.isEmpty()) {
            return points;
        }
        GeneralPath booleanPath = new GeneralPath();
        booleanPath.moveTo(points[0][0], points[0][1]);
        for (int i = 1; i < points.length; i++) {
            booleanPath.lineTo(points[i][0], points[i][1]);
        }
        booleanPath.closePath();
        Area area = new Area(booleanPath);
        // Strips are built in the counter-rotated local frame. They are rotated back around the
        // origin before joining the room outline, which stays in plan coordinates.
        AffineTransform frameTransform = getFrameTransform(room);
        for (float[] strip : strips) {
            Area stripArea = new Area(new Rectangle2D.Float(strip[0], strip[1],
                strip[2] - strip[0], strip[3] - strip[1]));
            if (frameTransform != null) {
                stripArea.transform(frameTransform);
            }
            area.add(stripArea);
        }
        // Flatten the combined area into its outline; a single outer contour
        // is expected, otherwise the room points are kept
        List<float[]> floorPoints = new ArrayList<>();
        float [] pathPoint = new float[6];
        int contourCount = 0;
        // Area built from straight edges yields only move, line and close segments. Close is
        // ignored because the first point already starts the contour.
        for (PathIterator it = area.getPathIterator(null); !it.isDone(); it.next()) {
            switch (it.currentSegment(pathPoint)) {
                case PathIterator.SEG_MOVETO :
                    // A second contour means the union has a hole or a detached piece, which a
                    // single point array cannot hold.
                    if (++contourCount > 1) {
                        return points;
                    }
                    floorPoints.add(new float[]{pathPoint[0], pathPoint[1]});
                    break;
                case PathIterator.SEG_LINETO :
                    float[] lastPoint = floorPoints.get(floorPoints.size() - 1);
                    // Points within 1E-3 of the previous one are merged to avoid zero-length
                    // edges.
                    if (Math.abs(lastPoint [0] - pathPoint[0]) > 1E-3f
                        || Math.abs(lastPoint [1] - pathPoint[1]) > 1E-3f) {
                        floorPoints.add(new float[]{pathPoint[0], pathPoint[1]});
                    }
                    break;
            }
        }
        if (floorPoints.size() > 1) {
            float[] firstPoint = floorPoints.get(0);
            float[] lastPoint = floorPoints.get(floorPoints.size() - 1);
            if (Math.abs(firstPoint [0] - lastPoint [0]) <= 1E-3f
                && Math.abs(firstPoint [1] - lastPoint [1]) <= 1E-3f) {
                // Drops a last point that repeats the first one.
                floorPoints.remove(floorPoints.size() - 1);
            }
        }
        // Fewer than 3 points cannot form a polygon, so the room points are kept.
        if (floorPoints.size() < 3) {
            return points;
        }
        float[][] result = floorPoints.toArray(new float[floorPoints.size()][]);
        // Keep the orientation of the room points
        if ((signedArea(result) > 0) != (signedArea(points) > 0)) {
            // Reversing the order flips the winding to match the room's points.
            for (int low = 0, high = result.length - 1; low < high; low++, high--) {
                float[] swap = result[low];
                result[low] = result[high];
                result[high] = swap;
            }
        }
        return result;
    }

    /** Returns the usable floor area of the given room including freed strips. */
    public static float getFloorArea(
            Room room, Collection<Room> rooms) {
        float area = room.getArea();
        for (float[] strip : getFreedStrips(room, rooms)) {
            // Rotation keeps areas, so strip sizes in the local frame add directly to the room
            // area.
            area += (strip[2] - strip[0]) * (strip[3] - strip[1]);
        }
        return area;
    }

    /** Returns the signed (positive when counter-clockwise) area. */
    private static double signedArea(float[][] points) {
        double area = 0;
        for (int i = 0; i < points.length; i++) {
            float[] p1 = points[i];
            float[] p2 = points[(i + 1) % points.length];
            // Products are taken in double to limit float rounding. getFloorPoints uses only the
            // sign.
            area += p1[0] * (double)p2[1] - p2[0] * (double)p1[1];
        }
        return area / 2;
    }
}

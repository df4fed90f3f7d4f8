package com.ralranor.sweethome3d.model;

import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computes where a door or window fits in a wall, which wall hosts it,
 * and how it can be reoriented.
 */
public final class OpeningWallPlacement {

    /**
     * Margin added to the depth of an opening resized to the thickness of its wall.
     */
    private static final float THICKNESS_EPSILON = 0.00075F;

    /**
     * Tolerance on the sine of the angle between an opening and a wall for them
     * to be considered parallel.
     */
    private static final double PARALLEL = 0.002;

    /**
     * Distance under which faces, jambs or wall axes are considered in contact.
     */
    private static final double CONTACT = 0.05;

    /**
     * Tolerance accepted when checking whether an opening fits in the length,
     * thickness or height of a wall.
     */
    private static final double FIT = 0.01;

    private OpeningWallPlacement() {
        // No instance
    }

    private static boolean sameLevel(Level level, Level other) {
        // Levels match when they are the same object or have the same elevation. Only one null
        // level never matches.
        return level == other
            || (level != null && other != null && level.getElevation() == other.getElevation());
    }

    /** Angle brought into <code>0..2&pi;</code>. */
    private static double normalized(double angle) {
        final double TWO_PI = Math.PI * 2;
        // Java's % keeps the sign of the dividend, so the angle is wrapped twice. For example,
        // -pi/2 becomes 3pi/2.
        return ((angle % TWO_PI) + TWO_PI) % TWO_PI;
    }

    private static boolean isRound(Wall wall) {
        return wall.getArcExtent() != null
            && wall.getArcExtent().floatValue() != 0;
    }

    // ------------------------------------------------------------------
    // Wall hit-testing.
    // ------------------------------------------------------------------

    /**
     * Wall at a point, if any: the nearest one by its faces, or by its axis
     * among the walls containing the point.
     *
     * @param scene      the walls hit-tested against
     * @param preferred  wall returned if it contains the point, or if no wall
     *                   contains the point and it is within 1.5 times the tolerance
     * @param tolerance  the farthest distance from a wall face at which a wall is found
     */
    public static Wall wallAt(Scene scene, float x, float y,
                                float tolerance, Wall preferred) {
        Wall nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        boolean insideWall = false;
        boolean preferredIsValid = false;
        for (Wall wall : scene.walls) {
            boolean inside = wall.containsPoint(x, y, false, 0);
            double distance = inside ? 0
                : boundaryDistance(wall, x, y);
            if (wall == preferred) {
                // The preferred wall is kept in a slightly larger region than the tolerance
                preferredIsValid = inside || distance <= 1.5 * tolerance;

                // The preferred wall is returned at once when it contains the point, even if a
                // later wall is nearer by its axis.
                if (inside) {
                    return wall;
                }
            }
            if (distance > tolerance) {
                continue;
            }
            // Once a wall containing the point is found, only walls containing it compete
            if (insideWall && !inside) {
                continue;
            }
            // A wall containing the point competes by the distance to its axis
            double closeness = inside ? axisDistance(wall, x, y)
                : distance;
            // The first wall containing the point resets the best distance, so walls found by
            // their faces can't beat it.
            if (inside && !insideWall) {
                insideWall = true;
                nearestDistance = Double.MAX_VALUE;
            }
            if (closeness < nearestDistance) {
                nearestDistance = closeness;
                nearest = wall;
            }
        }
        // The preferred wall near the point is kept only when no wall contains the point.
        return !insideWall && preferredIsValid ? preferred : nearest;
    }

    private static double boundaryDistance(Wall wall, float x,
                                             float y) {
        float[][] points = wall.getPoints();
        double distance = Double.MAX_VALUE;
        for (int i = 0; i < points.length; i++) {
            float[] start = points[i];
            // The index wraps to close the contour.
            float[] end = points[(i + 1) % points.length];
            distance = Math.min(distance, Line2D.ptSegDist(
                start[0], start[1], end[0], end[1], x, y));
        }
        return distance;
    }

    private static double axisDistance(Wall wall, float x, float y) {
        if (isRound(wall)) {
            // Distance to the arc circle: distance to the center minus the radius of the start
            // point.
            return Math.abs(Point2D.distance(wall.getXArcCircleCenter(),
                    wall.getYArcCircleCenter(),	x, y)
                - Point2D.distance(wall.getXArcCircleCenter(),
                    wall.getYArcCircleCenter(),	wall.getXStart(), wall.getYStart()));
        }
        return Line2D.ptLineDist(wall.getXStart(), wall.getYStart(),
            wall.getXEnd(), wall.getYEnd(), x, y);
    }

    // ------------------------------------------------------------------
    // Locate.
    // ------------------------------------------------------------------

    /**
     * Places an opening in a wall, at the free position of the wall run closest
     * to the projection of <code>(x,y)</code> on the wall axis.
     *
     * @param maxDeviation      the most the answer may be moved away from
     *                          <code>(x,y)</code>
     * @param side              the side of the wall where the opening goes,
     *                          or <code>0</code> to deduce it from the opening angle
     * @param cut               whether the depth of a deformable opening may be
     *                          resized to the wall thickness
     */
    public static Placement locate(Scene scene,
                                     HomeDoorOrWindow opening, Wall wall, float x, float y,
                                     float maxDeviation, int side, boolean cut) {
        if (wall == null) {
            return new Placement(Refusal.NO_WALL, null);
        }
        if (isRound(wall)) {
            return locateOnRoundWall(scene, opening, wall, x, y, maxDeviation, side);
        }

        double startX = wall.getXStart();
        double startY = wall.getYStart();
        double angle = Math.atan2(wall.getYEnd() - startY, wall.getXEnd() - startX);
        double dirX = Math.cos(angle);
        double dirY = Math.sin(angle);

        // Projection of the point on the wall axis, measured from the start.
        double along = (x - startX) * dirX + (y - startY) * dirY;
        Run run = run(scene, wall, opening);
        double center = run.closestCenter(along, opening.getWidth());
        // NaN means no free interval is wide enough.
        if (Double.isNaN(center)) {
            // Distinguish a run too short from a run without free space
            return new Placement(run.length() + FIT < opening.getWidth()
                    ? Refusal.WALL_TOO_SHORT
                    : Refusal.NO_SPACE,
                wall);
        }
        // The center may be moved to a free spot, but no farther than maxDeviation.
        if (Math.abs(center - along) > maxDeviation) {
            return new Placement(Refusal.NO_SPACE, wall);
        }
        if (exceedsWalls(scene, run, opening, center, dirX, dirY, startX, startY)) {
            return new Placement(Refusal.WALL_TOO_LOW, wall);
        }
        float wallThickness = wall.getThickness();
        // The ratio must be positive because the adjusted depth divides by it.
        boolean adjusted = cut && opening.isResizable()
            && opening.isWidthDepthDeformable()
            && opening.getModelTransformations() == null
            && opening.getWallThickness() > 0;
        // Depth resized to the wall thickness, or current depth
        float depth = adjusted
            ? THICKNESS_EPSILON + wallThickness / opening.getWallThickness()
            : opening.getDepth();
        // Without resizing, the part cut in the wall (depth times the wall thickness ratio) must
        // cover the wall within FIT, unless the opening cuts out both sides. For example, depth 10
        // and ratio 0.5 cut 5, so a wall 20 thick is refused.
        if (!adjusted && !opening.isWallCutOutOnBothSides()
            && (depth * opening.getWallThickness()) + FIT < wallThickness) {
            return new Placement(Refusal.WALL_TOO_THICK, wall);
        }

        // Distance from the wall face to the back of the opening
        double offset = (adjusted
                ? depth * opening.getWallDistance()
                : (depth * (opening.getWallDistance() + opening.getWallThickness()))
                        - wallThickness)
            + THICKNESS_EPSILON / 2;
        if (side == 0) {
            // Side 1 when the opening angle points within a quarter turn of the wall direction,
            // ties included.
            side = Math.cos(opening.getAngle() - angle) >= 0 ? 1 : -1;
        }

        // The normal used is (dirY, -dirX), so side 1 and side -1 shift the opening to opposite
        // faces. On side -1 the opening is turned half a turn.
        return new Placement(wall,
            startX + center * dirX + side * (offset + wallThickness / 2 - depth / 2) * dirY,
            startY + center * dirY - side * (offset + wallThickness / 2 - depth / 2) * dirX,
            side > 0 ? angle : angle + Math.PI, depth, true);
    }

    /**
     * Places an opening on a round wall, at the point of its arc closest to
     * <code>(x,y)</code>.
     */
    private static Placement locateOnRoundWall(Scene scene,
                                                 HomeDoorOrWindow door, Wall wall, float x, float y,
                                                 float maxDeviation, int side) {
        double centerX = wall.getXArcCircleCenter();
        double centerY = wall.getYArcCircleCenter();
        double radius = Point2D.distance(centerX, centerY, wall.getXStart(), wall.getYStart());
        double startAngle = Math.atan2(wall.getYStart() - centerY, wall.getXStart() - centerX);
        double extent = Math.abs(wall.getArcExtent().floatValue());
        // The arc runs from the start with this sign: +1 if rotating the start by +extent lands
        // nearer the actual end than rotating it by -extent.
        double direction = Point2D.distance(
            centerX + radius * Math.cos(startAngle + extent),
            centerY + radius * Math.sin(startAngle + extent),
            wall.getXEnd(), wall.getYEnd()) < Point2D.distance(
                centerX + radius * Math.cos(startAngle - extent),
                centerY + radius * Math.sin(startAngle - extent),
                wall.getXEnd(), wall.getYEnd())
            ? 1
            : -1;
        double span = Math.abs(extent);
        // Half the angle subtended by a chord of the opening width. For example, width 100 on
        // radius 100 gives asin(0.5) = pi/6, so the arc needs at least pi/3. It is clamped to pi/2
        // when the width reaches the diameter, which keeps asin in its domain.
        double halfAngle = door.getWidth() / 2 >= radius
            ? Math.PI / 2
            : Math.asin(door.getWidth() / 2 / radius);
        if (2 * halfAngle > span) {
            return new Placement(Refusal.WALL_TOO_SHORT, wall);
        }

        // Angle of the point measured from the start in the arc direction, in 0..2pi.
        double offset = normalized(direction
            * (Math.atan2(y - centerY, x - centerX) - startAngle));
        if (offset > span) {
            // Outside the arc: snap to its nearest end
            offset = (offset - span < (2 * Math.PI) - offset) ? span : 0;
        }
        // Clamped so the whole chord stays on the arc.
        double position = Math.max(halfAngle, Math.min(span - halfAngle, offset));
        // The deviation is measured as an arc length, in the same unit as maxDeviation.
        if (Math.abs(position - offset) * radius > maxDeviation) {
            return new Placement(Refusal.NO_SPACE, wall);
        }

        double arcAngle = startAngle + direction * position;
        double doorX = centerX + radius * Math.cos(arcAngle);
        double doorY = centerY + radius * Math.sin(arcAngle);
        double wallAngle = arcAngle + direction * Math.PI / 2;
        float depth = door.getDepth();
        for (HomePieceOfFurniture other : openings(scene, door)) {
            // Other openings block only when their centers are closer than the sum of the half
            // widths and they overlap in height.
            if (Point2D.distance(other.getX(), other.getY(), doorX, doorY)
                    < (other.getWidth() + door.getWidth()) / 2
                && verticalOverlap(other, door)) {
                return new Placement(Refusal.NO_SPACE, wall);
            }
        }
        // The lower of the start and end heights is used, whatever the position on the arc.
        float wallHeight = wall.getHeight() != null
            ? wall.getHeight()
            : scene.wallHeight;
        if (wall.getHeightAtEnd() != null) {
            wallHeight = Math.min(wallHeight, wall.getHeightAtEnd().floatValue());
        }
        if (door.getElevation() + door.getHeight() > wallHeight + FIT) {
            return new Placement(Refusal.WALL_TOO_LOW, wall);
        }

        if (side == 0) {
            side = Math.cos(door.getAngle() - wallAngle) >= 0 ? 1 : -1;
        }
        // Offset of the cut part from the piece center along its depth, signed by side. For
        // example, depth 10, wall distance 0 and ratio 0.5 give 10 * (0 + 0.25 - 0.5) = -2.5.
        double distanceToWall = side * depth
            * (door.getWallDistance() + door.getWallThickness() / 2 - 0.5);
        return new Placement(wall,
            doorX + distanceToWall * Math.sin(wallAngle),
            doorY - distanceToWall * Math.cos(wallAngle),
            side > 0 ? wallAngle : wallAngle + Math.PI, depth, false);
    }

    // ------------------------------------------------------------------
    // Slide.
    // ------------------------------------------------------------------

    /**
     * Slides an opening along the run of a wall, keeping its angle and depth.
     */
    public static Placement slide(Scene scene,
                                    HomeDoorOrWindow opening, Wall wall, float x,
                                    float y) {
        if (isRound(wall)) {
            // No deviation limit, and the side is deduced from the current angle.
            return locateOnRoundWall(scene, opening, wall, x, y,
                Float.MAX_VALUE, 0);
        }
        double startX = wall.getXStart();
        double startY = wall.getYStart();
        double length = wall.getStartPointToEndPointDistance();
        double ux = (wall.getXEnd() - startX) / length;
        double uy = (wall.getYEnd() - startY) / length;

        Run run = run(scene, wall, opening);
        double center = run.closestCenter(
            (x - startX) * ux + (y - startY) * uy, opening.getWidth());
        if (Double.isNaN(center)) {
            return new Placement(run.length() + FIT < opening.getWidth()
                    ? Refusal.WALL_TOO_SHORT
                    : Refusal.NO_SPACE,
                wall);
        }
        if (exceedsWalls(scene, run, opening, center, ux, uy, startX, startY)) {
            return new Placement(Refusal.WALL_TOO_LOW, wall);
        }

        // The opening only moves along the axis, so its offset across the wall and its angle stay
        // unchanged.
        double slide = center - ((opening.getX() - startX) * ux
            + (opening.getY() - startY) * uy);
        return new Placement(wall,
            opening.getX() + slide * ux, opening.getY() + slide * uy,
            opening.getAngle(), opening.getDepth(), true);
    }

    // ------------------------------------------------------------------
    // The wall in which an opening is.
    // ------------------------------------------------------------------

    /**
     * Interval along the axis covered by both faces of a wall.
     */
    private static double[] faces(Wall wall, double startX, double startY,
                                    double ux, double uy) {
        float[][] s = wall.getPoints();
        double a0 = along(s[0], startX, startY, ux, uy);
        double a1 = along(s[1], startX, startY, ux, uy);
        double b1 = along(s[3], startX, startY, ux, uy); // l'autre face
        double b0 = along(s[2], startX, startY, ux, uy);
        // Overlap of the two faces: the greater of their starts and the lesser of their ends.
        // Points 0 and 1 are taken as one face, 2 and 3 as the other.
        return new double[]{ Math.max(Math.min(a0, a1), Math.min(b1, b0)),
                         Math.min(Math.max(a0, a1), Math.max(b1, b0)) };
    }

    private static double along(float[] p, double startX, double startY,
                                  double ux, double uy) {
        return (p[0] - startX) * ux + (p[1] - startY) * uy;
    }

    private static double across(float[] p, double startX, double startY,
                                   double ux, double uy) {
        // Signed distance along the normal (-uy, ux) of the axis.
        return -(p[0] - startX) * uy + (p[1] - startY) * ux;
    }

    /**
     * Walls in line, and the space they cover, against which an opening will be
     * slid.
     */
    private static Run run(Scene scene, Wall wall, HomeDoorOrWindow opening) {
        double startX = wall.getXStart();
        double startY = wall.getYStart();
        double length = wall.getStartPointToEndPointDistance();
        double ux = (wall.getXEnd() - startX) / length;
        double uy = (wall.getYEnd() - startY) / length;

        Run run = new Run();
        double[] range = faces(wall, startX, startY, ux, uy);
        run.start = range[0];
        run.end = range[1];
        run.walls.add(wall);
        boolean growing = true;
        // Repeated until no wall joins, so walls linked through other walls join whatever their
        // order in the scene.
        while (growing) {
            growing = false;
            for (Wall candidate : scene.walls) {
                if (run.walls.contains(candidate)
                    || !isCollinear(candidate, wall, startX, startY, ux, uy)) {
                    continue;
                }
                double[] candidateRange = faces(candidate, startX, startY, ux, uy);
                // A candidate joins when its face interval overlaps or comes within CONTACT of the
                // run.
                if (candidateRange[0] <= run.end + CONTACT
                    && candidateRange[1] >= run.start - CONTACT) {
                    run.start = Math.min(run.start, candidateRange[0]);
                    run.end = Math.max(run.end, candidateRange[1]);
                    run.walls.add(candidate);
                    growing = true;
                }
            }
        }

        // The band is slightly narrower than the wall, so pieces merely touching a face don't
        // block the run.
        double halfWall = wall.getThickness() / 2 - CONTACT;
        for (Wall candidate : scene.walls) {
            if (run.walls.contains(candidate)) {
                continue;
            }
            double[] blocked = extentInBand(candidate.getPoints(),
                halfWall, startX, startY, ux, uy);
            // Only blocked intervals that reach inside the run are kept.
            if (blocked != null && blocked[1] > run.start && blocked[0] < run.end) {
                run.blocked.add(blocked);
            }
        }
        // Openings block only if they overlap the moved opening in height.
        for (HomePieceOfFurniture other : openings(scene, opening)) {
            if (!verticalOverlap(other, opening)) {
                continue;
            }
            double[] blocked = extentInBand(other.getPoints(),
                halfWall, startX, startY, ux, uy);
            if (blocked != null && blocked[1] > run.start && blocked[0] < run.end) {
                run.blocked.add(blocked);
            }
        }
        return run;
    }

    private static boolean isCollinear(Wall candidate, Wall wall,
                                         double startX, double startY, double ux, double uy) {
        // Round walls never join a run. Straight walls join only with a thickness within CONTACT
        // and both ends within CONTACT of the axis line.
        if (isRound(candidate)
            || Math.abs(candidate.getThickness() - wall.getThickness()) > CONTACT) {
            return false;
        }
        return Math.abs(across(new float[]{candidate.getXStart(), candidate.getYStart()},
                startX, startY, ux, uy)) <= CONTACT
            && Math.abs(across(new float[]{candidate.getXEnd(), candidate.getYEnd()},
                    startX, startY, ux, uy)) <= CONTACT;
    }

    /**
     * Extent along the axis of the part of a polygon lying within
     * <code>halfBand</code> of the axis, or <code>null</code> if there is none.
     */
    private static double[] extentInBand(float[][] contour, double halfBand,
                                           double startX, double startY, double ux, double uy) {
        double low = Double.MAX_VALUE;
        double high = -Double.MAX_VALUE;
        for (int i = 0; i < contour.length; i++) {
            float[] from = contour[i];
            float[] to = contour[(i + 1) % contour.length];
            double alongFrom = along(from, startX, startY, ux, uy);
            double acrossFrom = across(from, startX, startY, ux, uy);
            double alongTo = along(to, startX, startY, ux, uy);
            double acrossTo = across(to, startX, startY, ux, uy);
            // A vertex inside the band counts with its own position along the axis.
            if (Math.abs(acrossFrom) <= halfBand) {
                low = Math.min(low, alongFrom);
                high = Math.max(high, alongFrom);
            }
            for (double bound : new double[]{-halfBand, halfBand}) {
                // An edge strictly crossing a band border adds the point where it crosses, found
                // by linear interpolation.
                if ((acrossFrom - bound) * (acrossTo - bound) < 0) {
                    double cut = alongFrom + (alongTo - alongFrom)
                        * (bound - acrossFrom) / (acrossTo - acrossFrom);
                    low = Math.min(low, cut);
                    high = Math.max(high, cut);
                }
            }
        }
        // With no vertex or crossing in the band, low stays above high.
        return low <= high
            ? new double[]{low, high}
            : null;
    }

    private static List<HomePieceOfFurniture> openings(Scene scene,
                                                                      HomeDoorOrWindow except) {
        List<HomePieceOfFurniture> doors = new ArrayList<>();
        for (HomePieceOfFurniture piece : scene.furniture) {
            // Members of groups are checked one by one, and the group itself is never listed.
            if (piece instanceof HomeFurnitureGroup) {
                for (HomePieceOfFurniture member : ((HomeFurnitureGroup) piece).getAllFurniture()) {
                    if (member instanceof HomeDoorOrWindow && member != except
                        && sameLevel(member.getLevel(), scene.level)) {
                        doors.add(member);
                    }
                }
            } else if (piece instanceof HomeDoorOrWindow && piece != except
                && sameLevel(piece.getLevel(), scene.level)) {
                doors.add(piece);
            }
        }
        return doors;
    }

    private static boolean verticalOverlap(HomePieceOfFurniture a,
                                             HomePieceOfFurniture b) {
        // Strict comparisons: pieces that only touch at a height don't overlap.
        return a.getElevation() < b.getElevation() + b.getHeight()
            && b.getElevation() < a.getElevation() + a.getHeight();
    }

    /**
     * Whether the top of the opening is higher than a wall of the run at one of
     * its sides.
     */
    private static boolean exceedsWalls(Scene scene, Run run, HomeDoorOrWindow opening,
                                          double center, double ux, double uy,
                                          double startX, double startY) {
        double half = opening.getWidth() / 2;
        double top = opening.getElevation() + opening.getHeight();
        for (Wall wall : run.walls) {
            double[] range = faces(wall, startX, startY, ux, uy);
            // Only walls of the run overlapping the opening's width matter. Walls that only touch
            // it at one end are skipped.
            if (range[1] <= center - half || range[0] >= center + half) {
                continue;
            }
            // Heights are tested at both ends of the opening because inclined walls vary along
            // their length.
            if (top > heightAt(wall, scene.wallHeight, startX + (center - half) * ux,
                       startY + (center - half) * uy) + FIT
                || top > heightAt(wall, scene.wallHeight, startX + (center + half) * ux,
                       startY + (center + half) * uy) + FIT) {
                return true;
            }
        }
        return false;
    }

    /** Wall height at a point of its axis, inclined walls included. */
    private static float heightAt(Wall wall, float defaultWallHeight, double x, double y) {
        float height = wall.getHeight() != null
            ? wall.getHeight()
            : defaultWallHeight;
        if (wall.getHeightAtEnd() == null) {
            return height;
        }
        double length = wall.getStartPointToEndPointDistance();
        // Fraction of the wall length at the projection of the point, clamped to 0..1. For
        // example, halfway along a wall going from 250 to 200 gives 225.
        double fraction = Math.max(0, Math.min(1,
            ((x - wall.getXStart()) * (wall.getXEnd() - wall.getXStart())
                    + (y - wall.getYStart()) * (wall.getYEnd() - wall.getYStart()))
                / (length * length)));
        return (float)(height + (wall.getHeightAtEnd() - height) * fraction);
    }

    public static Wall findHost(Scene scene, HomeDoorOrWindow opening) {
        double x = opening.getX();
        double y = opening.getY();
        double width = opening.getWidth();
        // The negated tests also reject NaN sizes.
        if (!(width > 0) || !(opening.getDepth() > 0)) {
            return null;
        }
        double angle = opening.getAngle();
        double dirX = Math.cos(angle);
        double dirY = Math.sin(angle);
        // The ratio is at least 0.01, so an opening without a wall part still has a small cut.
        double halfCut = opening.getDepth()
            * Math.max(opening.getWallThickness(), 0.01f) / 2;
        Wall host = null;
        List<double[]> spans = new ArrayList<>();
        double top = opening.getElevation() + opening.getHeight();
        for (Wall wall : scene.walls) {
            if (isRound(wall)) {
                if (isOnRoundWall(scene, opening, wall)) {
                    return wall;
                }
                continue;
            }
            double length = wall.getStartPointToEndPointDistance();
            double wallX = (wall.getXEnd() - wall.getXStart()) / length;
            double wallY = (wall.getYEnd() - wall.getYStart()) / length;
            // Cross product of unit vectors, the sine of the angle between them. Walls in both
            // directions pass.
            if (Math.abs(wallX * dirY - wallY * dirX) > PARALLEL) {
                continue;
            }
            // Offset of the part cut in the wall from the center of the piece
            double cutOffset = opening.getDepth()
                * (opening.getWallDistance() + opening.getWallThickness() / 2 - 0.5);
            // Distance from the center of the cut part to the wall axis line.
            if (Math.abs(-(x - cutOffset * dirY - wall.getXStart()) * wallY
                    + (y + cutOffset * dirX - wall.getYStart()) * wallX)
                > wall.getThickness() / 2 + halfCut + CONTACT) {
                continue; // wall in another plane
            }
            // Wall ends projected on the width axis of the opening, relative to its center.
            double startAlong = (wall.getXStart() - x) * dirX
                + (wall.getYStart() - y) * dirY;
            double endAlong = (wall.getXEnd() - x) * dirX
                + (wall.getYEnd() - y) * dirY;
            double reachLow = Math.min(startAlong, endAlong);
            double reachHigh = Math.max(startAlong, endAlong);
            if (reachHigh <= -width / 2 || reachLow >= width / 2) {
                continue; // does not even reach
            }
            if (top <= 0 || opening.getElevation() < 0) {
                continue; // in the floor
            }
            if (top > heightAt(wall, scene.wallHeight, x, y) + FIT) {
                continue; // escapes from top
            }
            spans.add(new double[]{reachLow, reachHigh});
            // The first wall found is kept, but it is replaced by a wall spanning the opening
            // center. The last such wall wins.
            if (host == null
                || (reachLow <= 0 && reachHigh >= 0)) {
                host = wall;
            }
        }
        if (host == null) {
            return null;
        }
        Collections.sort(spans, new Comparator<double[]>() {
            public int compare(double[] a, double[] b) {
                return Double.compare(a[0], b[0]);
            }
        });
        // Coverage grows from the left edge of the opening. Since spans are sorted, a gap wider
        // than CONTACT stops all further growth.
        double covered = -width / 2;
        for (double[] span : spans) {
            if (span[0] <= covered + CONTACT) {
                covered = Math.max(covered, span[1]);
            }
        }
        // The whole width must be covered by aligned walls, within CONTACT.
        return covered >= width / 2 - CONTACT ? host : null;
    }

    private static boolean isOnRoundWall(Scene scene,
                                                     HomeDoorOrWindow opening, Wall wall) {
        float wallThickness = wall.getThickness();
        double dirX = Math.cos(opening.getAngle());
        double dirY = Math.sin(opening.getAngle());
        double half = opening.getWidth() / 2;
        float wallHeight = wall.getHeight() != null
            ? wall.getHeight()
            : scene.wallHeight;
        // The height is tested against the start height only. The center and both width ends must
        // lie in the wall, with its thickness as margin.
        return opening.getElevation() + opening.getHeight() <= wallHeight + FIT
            && wall.containsPoint(opening.getX(), opening.getY(), false, wallThickness)
            && wall.containsPoint((float)(opening.getX() + half * dirX),
                (float)(opening.getY() + half * dirY), false, wallThickness)
            && wall.containsPoint((float)(opening.getX() - half * dirX),
                (float)(opening.getY() - half * dirY), false, wallThickness);
    }

    // ------------------------------------------------------------------
    // Is an opening assigned to a wall?
    // ------------------------------------------------------------------

    /**
     * Whether an opening is supported by walls: either it has a
     * {@linkplain #findHost host wall}, or it stands between the jambs of
     * nearby walls.
     */
    public static boolean isSupported(Scene scene, HomeDoorOrWindow opening) {
        if (findHost(scene, opening) != null) {
            return true;
        }
        // Walls close enough to the opening to provide its jambs
        double searchRadius = opening.getWidth() + 2 * opening.getDepth() + 500f;
        List<Wall> walls = new ArrayList<>();
        for (Wall wall : scene.walls) {
            if (Line2D.ptSegDist(wall.getXStart(), wall.getYStart(),
                    wall.getXEnd(), wall.getYEnd(), opening.getX(), opening.getY()) <= searchRadius) {
                walls.add(wall);
            }
        }
        return !walls.isEmpty()
            && OpeningWallSupport.isBetweenJambs(opening, walls);
    }

    public static List<HomeDoorOrWindow> getOpenings(Home home) {
        List<HomeDoorOrWindow> openings = new ArrayList<>();
        for (HomePieceOfFurniture piece : home.getFurniture()) {
            if (piece instanceof HomeFurnitureGroup) {
                for (HomePieceOfFurniture member :
                        ((HomeFurnitureGroup) piece).getAllFurniture()) {
                    if (member instanceof HomeDoorOrWindow) {
                        openings.add((HomeDoorOrWindow) member);
                    }
                }
            } else if (piece instanceof HomeDoorOrWindow) {
                openings.add((HomeDoorOrWindow) piece);
            }
        }
        return openings;
    }

    /**
     * Openings of the home that are not supported by walls.
     */
    public static Set<HomeDoorOrWindow> getUnsupportedOpenings(Home home) {
        // Compared by identity, so distinct openings that are equal still count separately.
        Set<HomeDoorOrWindow> unsupported = Collections.newSetFromMap(
            new IdentityHashMap<HomeDoorOrWindow, Boolean>());
        Map<Level, Scene> scenes = new HashMap<Level, Scene>();
        for (HomeDoorOrWindow opening : getOpenings(home)) {
            // One scene per level object, built on first use. Openings without level share the
            // scene of the null key.
            Scene scene = scenes.get(opening.getLevel());
            if (scene == null) {
                scene = Scene.of(home, opening);
                scenes.put(opening.getLevel(), scene);
            }
            if (!isSupported(scene, opening)) {
                unsupported.add(opening);
            }
        }
        return unsupported;
    }

    // ------------------------------------------------------------------
    // Orientation.
    //
    // The orientation of an opening is deduced from its sashes.
    // ------------------------------------------------------------------

    /**
     * Whether the opening has sashes giving it an orientation.
     */
    public static boolean hasOrientation(HomeDoorOrWindow opening) {
        return opening.getSashes().length > 0;
    }

    /**
     * Count of orientations of the opening: {@code 0} without sash, {@code 4}
     * if swapping its hinges is visible, {@code 2} otherwise.
     */
    public static int orientationCount(HomeDoorOrWindow opening) {
        if (!hasOrientation(opening)) {
            return 0;
        }
        return isHingeSwapVisible(opening) ? 4 : 2;
    }

    /**
     * Whether some sash of the opening has no mirrored counterpart among the others.
     */
    private static boolean isHingeSwapVisible(HomeDoorOrWindow opening) {
        Sash[] sashes = opening.getSashes();
        boolean[] paired = new boolean[sashes.length];
        for (int i = 0; i < sashes.length; i++) {
            int mate = -1;
            // The inner loop starts from 0, so a sash can pair with itself when it is symmetric
            // about the middle.
            for (int j = 0; j < sashes.length && mate < 0; j++) {
                if (!paired[j] && isMirrorOf(sashes[i], sashes[j])) {
                    mate = j;
                }
            }
            if (mate < 0) {
                // An unpaired sash shows when the model is mirrored
                return true;
            }
            // Each sash serves as a mate once, so two sashes can't both pair with the same one.
            paired[mate] = true;
        }
        return false;
    }

    /**
     * Whether two sashes are mirror images of each other across the middle of
     * the piece.
     */
    private static boolean isMirrorOf(Sash sash, Sash other) {
        final double EPSILON = 0.001;
        // Axes are fractions of the width mirrored about 0.5, such as 0.1 and 0.9. Angles are
        // mirrored as pi minus the angle, in either order, since mirroring reverses the swing.
        return Math.abs(sash.getXAxis() + other.getXAxis() - 1) < EPSILON
            && Math.abs(sash.getYAxis() - other.getYAxis()) < EPSILON
            && Math.abs(sash.getWidth() - other.getWidth()) < EPSILON
            && ((isSameAngle(sash.getStartAngle(), Math.PI - other.getStartAngle())
                        && isSameAngle(sash.getEndAngle(), Math.PI - other.getEndAngle()))
                    || (isSameAngle(sash.getStartAngle(), Math.PI - other.getEndAngle())
                        && isSameAngle(sash.getEndAngle(), Math.PI - other.getStartAngle())));
    }

    private static boolean isSameAngle(double angle1, double angle2) {
        // Equal modulo 2pi. For example, 0 and 2pi give sin(pi), which is 0.
        return Math.abs(Math.sin((angle1 - angle2) / 2)) < 0.001;
    }

    /**
     * Whether the next orientation of the opening changes the side its sashes
     * swing to.
     */
    public static boolean nextOrientationSwings(HomeDoorOrWindow opening) {
        // True unless the model is mirrored and the opening has 4 orientations.
        return !opening.isModelMirrored()
            || orientationCount(opening) == 2;
    }

    /**
     * Side of the opening axis where its sashes lie in plan: {@code -1} or
     * {@code 1}.
     */
    public static int swingSide(HomeDoorOrWindow opening) {
        double signedSum = 0;
        double normalX = Math.sin(opening.getAngle());
        double normalY = Math.cos(opening.getAngle());
        Sash[] sashes = opening.getSashes();
        for (int i = 0; i < sashes.length; i++) {
            Rectangle2D bounds = OpeningPlanGeometry.sashShape(
                opening, sashes[i]).getBounds2D();
            // Signed distance of each sash center from the opening axis, summed over the sashes.
            signedSum += -(bounds.getCenterX() - opening.getX()) * normalX
                + (bounds.getCenterY() - opening.getY()) * normalY;
        }
        // A zero sum, or no sash, gives 1.
        return signedSum < 0 ? -1 : 1;
    }

    /**
     * Turns the opening by half a turn and mirrors its model, so that its sashes
     * swing to the other side of the wall.
     */
    public static void flipSwing(HomeDoorOrWindow opening) {
        reorient(opening, opening.getAngle() + Math.PI,
            !opening.isModelMirrored());
    }

    /**
     * Mirrors the model of the opening to swap the side of its hinges.
     */
    public static void flipHinge(HomeDoorOrWindow opening) {
        reorient(opening, opening.getAngle(),
            !opening.isModelMirrored());
    }

    /**
     * Changes the angle and the mirroring of the opening, keeping the center of
     * its part cut in the wall at the same place and its bound to wall state.
     */
    private static void reorient(HomeDoorOrWindow opening, double angle,
                                   boolean modelMirrored) {
        double[] oldCenter = gapCenter(opening, opening.getAngle(),
            opening.isModelMirrored());
        // The new position is the old one plus the old gap center minus the new one, so the cut
        // part stays in place.
        double[] newCenter = gapCenter(opening, angle, modelMirrored);
        float x = (float)(opening.getX() + oldCenter[0] - newCenter[0]);
        float y = (float)(opening.getY() + oldCenter[1] - newCenter[1]);
        // Read before the setters and written back after them, so the state after the call equals
        // the state before it.
        boolean fixedToWall = opening.isBoundToWall();
        opening.setModelMirrored(modelMirrored);
        opening.setAngle((float)normalized(angle));
        opening.setX(x);
        opening.setY(y);
        opening.setBoundToWall(fixedToWall);
    }

    /**
     * Center of the part of the opening cut in the wall, relative to the center
     * of the piece, for the given {@code angle} and {@code modelMirrored}.
     */
    private static double[] gapCenter(HomeDoorOrWindow opening, double angle,
                                        boolean modelMirrored) {
        double widthOffset = opening.getWidth() * (opening.getWallLeft()
            + opening.getWallWidth() / 2 - 0.5);
        if (modelMirrored) {
            // Mirroring negates only the offset along the width.
            widthOffset = -widthOffset;
        }
        double depthOffset = opening.getDepth() * (opening.getWallDistance()
            + opening.getWallThickness() / 2 - 0.5);
        // The local offsets are rotated by the angle.
        return new double[]{
            widthOffset * Math.cos(angle) - depthOffset * Math.sin(angle),
            widthOffset * Math.sin(angle) + depthOffset * Math.cos(angle)};
    }

    /** Walls and furniture at a level, with the default wall height. */
    public static final class Scene {
        final List<Wall> walls = new ArrayList<>();
        final Collection<? extends HomePieceOfFurniture> furniture;
        final Level level;
        final float wallHeight;

        public Scene(Collection<Wall> walls,
                       Collection<? extends HomePieceOfFurniture> furniture, Level level,
                       float wallHeight) {
            for (Wall wall : walls) {
                // Only walls at the same level and of positive length are kept, so unit vectors
                // computed from scene walls never divide by zero.
                if (sameLevel(wall.getLevel(), level)
                    && wall.getStartPointToEndPointDistance() > 0) {
                    this.walls.add(wall);
                }
            }
            this.furniture = furniture;
            this.level = level;
            this.wallHeight = wallHeight;
        }

        /** Scene of the walls and furniture of the home at the level of the opening. */
        public static Scene of(Home home, HomeDoorOrWindow opening) {
            return new Scene(home.getWalls(), home.getFurniture(),
                opening.getLevel(), home.getWallHeight());
        }

        public List<Wall> getWalls() {
            // Read-only view: callers can't change the walls used by the computations.
            return Collections.unmodifiableList(this.walls);
        }
    }

    /** Reason why an opening can't be placed. */
    public enum Refusal {
        NO_WALL,
        WALL_TOO_SHORT,
        NO_SPACE,
        /** The opening would be higher than the wall. */
        WALL_TOO_LOW,
        /** The wall is thicker than the opening can cut. */
        WALL_TOO_THICK
    }

    /**
     * Position, angle and depth of an opening in a wall. On a refusal, only the
     * refusal and the wall are set.
     */
    public static final class Placement {
        public final Wall wall;
        public final float x;
        public final float y;
        public final float angle;
        public final float depth;
        public final boolean straight;
        public final Refusal refusal;

        private Placement(Refusal refusal, Wall wall) {
            this.refusal = refusal;
            this.wall = wall;
            this.x = this.y = this.angle = this.depth = 0;
            this.straight = false;
        }

        private Placement(Wall wall, double x, double y, double angle,
                            float depth, boolean straight) {
            this.refusal = null;
            this.wall = wall;
            this.x = (float)x;
            this.y = (float)y;
            this.angle = (float)normalized(angle);
            this.depth = depth;
            this.straight = straight;
        }

        public boolean isValid() {
            return this.refusal == null;
        }

        /**
         * Applies this placement to an opening, changing its depth only when it
         * differs.
         */
        public void applyTo(HomeDoorOrWindow opening) {
            // Depth and depth in plan are set only when the depth differs.
            if (opening.getDepth() != this.depth) {
                opening.setDepth(this.depth);
                opening.setDepthInPlan(this.depth);
            }
            opening.setAngle(this.angle);
            opening.setX(this.x);
            opening.setY(this.y);
            // Only straight placements bind the opening to its wall.
            opening.setBoundToWall(this.straight);
        }
    }

    /**
     * Walls in line, the interval they cover along their axis, and the intervals
     * blocked by other walls or openings.
     */
    private static final class Run {
        final List<Wall> walls = new ArrayList<>();
        double start;
        double end;
        final List<double[]> blocked = new ArrayList<>();

        double length() {
            return this.end - this.start;
        }

        /**
         * Center closest to {@code target} where an opening of {@code width}
         * fits between blocked intervals, or {@link Double#NaN} if there is none.
         */
        double closestCenter(double target, double width) {
            // The blocked intervals are sorted by start, in place, on each call.
            Collections.sort(this.blocked, new Comparator<double[]>() {
                public int compare(double[] a, double[] b) {
                    return Double.compare(a[0], b[0]);
                }
            });
            double best = Double.NaN;
            double free = this.start;
            for (int i = 0; i <= this.blocked.size(); i++) {
                double stop = i < this.blocked.size()
                    ? this.blocked.get(i)[0]
                    : this.end;
                if (stop - free + FIT >= width) {
                    // A free interval just narrower than the width gets the opening at its middle
                    double center = (free + width / 2 > (stop - width / 2))
                        ? (free + stop) / 2
                        : Math.max(free + width / 2, Math.min(stop - width / 2, target));
                    // On a tie, the earlier interval is kept.
                    if (Double.isNaN(best) || Math.abs(center - target) < Math.abs(best - target)) {
                        best = center;
                    }
                }
                if (i < this.blocked.size()) {
                    // The maximum keeps nested or overlapping blocked intervals from moving the
                    // free start backwards.
                    free = Math.max(free, this.blocked.get(i)[1]);
                }
            }
            return best;
        }
    }
}

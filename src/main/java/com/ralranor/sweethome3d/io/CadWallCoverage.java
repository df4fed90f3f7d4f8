/*
 * Decides whether a CAD hatch is the fill of walls, an area enclosed by walls, or something to
 * keep, by comparing it with the wall outline polygons. The constructor builds one polygon per
 * wall, plus a grid that maps each cell to the wall edges passing within tolerance of it. classify
 * measures area coverage with the polygons and, only when coverage is partial, samples the hatch
 * boundary against the grid. One work counter checks cancellation and a budget during construction
 * and every query.
 */
package com.ralranor.sweethome3d.io;

import com.ralranor.sweethome3d.model.Wall;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Classifies CAD hatches with a spatial index of wall faces. */
public final class CadWallCoverage {
    public enum Role { KEEP, WALL_FILL, WALL_BOUNDED_AREA }
    public static final double FACE_TOLERANCE = 0.02; private static final double CELL = 100, STEP = .5, BOUNDED_RATIO = .75;
    /**
     * shapes keeps each wall's polygon at the same index as walls, which wallsUnder relies on.
     */
    private final List<Wall> walls; private final List<Shape> shapes = new ArrayList<Shape>();
    private final Area footprint = new Area(); private final Map<Long, List<double[]>> cells = new HashMap<Long, List<double[]>>();
    /**
     * This counter is never reset, so the budget covers the constructor and all later queries
     * together.
     */
    private int work;
    /**
     * Each edge goes into every cell touched by its bounding box widened by FACE_TOLERANCE, so a
     * point within tolerance finds the edge in its own cell. An edge from (0,0) to (150,0) lands
     * in x cells -1 to 1 and y cells -1 and 0, since -0.02 floors to -1.
     */
    public CadWallCoverage(List<Wall> input) throws IOException { walls = input; for (Wall wall : input) { step(); float[][] p = wall.getPoints(); Path2D.Double shape = new Path2D.Double(); shape.moveTo(p[0][0], p[0][1]); for (int i = 1; i < p.length; i++) shape.lineTo(p[i][0], p[i][1]); shape.closePath(); shapes.add(shape); footprint.add(new Area(shape)); for (int i = 0; i < p.length; i++) { double[] s = {p[i][0], p[i][1], p[(i + 1) % p.length][0], p[(i + 1) % p.length][1]}; long minX = cell(Math.min(s[0], s[2]) - FACE_TOLERANCE), maxX = cell(Math.max(s[0], s[2]) + FACE_TOLERANCE), minY = cell(Math.min(s[1], s[3]) - FACE_TOLERANCE), maxY = cell(Math.max(s[1], s[3]) + FACE_TOLERANCE); for (long x = minX; x <= maxX; x++) for (long y = minY; y <= maxY; y++) { step(); Long key = key(x, y); List<double[]> bucket = cells.get(key); if (bucket == null) cells.put(key, bucket = new ArrayList<double[]>()); bucket.add(s); } } } }
    public boolean isEmpty() { return walls.isEmpty(); }
    public static List<double[]> outline(Wall wall) { float[][] p = wall.getPoints(); List<double[]> result = new ArrayList<double[]>(); for (int i = 0; i < p.length; i++) result.add(new double[] {p[i][0], p[i][1], p[(i + 1) % p.length][0], p[(i + 1) % p.length][1]}); return result; }
    private static long cell(double v) { return (long) Math.floor(v / CELL); } private static long key(long x, long y) { return (x << 32) ^ (y & 0xffffffffL); }
    private void step() throws IOException { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("CAD import cancelled"); if (++work > 20_000_000) throw new IOException("CAD wall coverage budget"); }
    /**
     * Distance uses the projection onto each edge clamped to its ends.
     */
    private boolean onFace(double x, double y) throws IOException { List<double[]> bucket = cells.get(key(cell(x), cell(y))); if (bucket == null) return false; for (double[] s : bucket) { step(); double vx = s[2]-s[0], vy = s[3]-s[1], d2 = vx*vx+vy*vy, t = d2 == 0 ? 0 : Math.max(0, Math.min(1, ((x-s[0])*vx + (y-s[1])*vy) / d2)); if (Math.hypot(x-s[0]-t*vx, y-s[1]-t*vy) <= FACE_TOLERANCE) return true; } return false; }
    double[] boundary(List<double[][]> loops) throws IOException {
        double inside = 0, total = 0;
        // Each edge is cut into equal pieces no longer than STEP, and a piece counts when its
        // midpoint is on a face. Example: an edge of length 1.2 gives 3 pieces sampled at t=1/6,
        // 1/2 and 5/6. The result is {length on faces, total length}.
        for (double[][] loop : loops) for (double[] s : loop) { double length = Math.hypot(s[2]-s[0], s[3]-s[1]); int samples = Math.max(1, (int) Math.ceil(length / STEP)); for (int i = 0; i < samples; i++) { double t = (i + .5) / samples; if (onFace(s[0] + (s[2]-s[0]) * t, s[1] + (s[3]-s[1]) * t)) inside += length / samples; } total += length; }
        return new double[] {inside, total};
    }
    /**
     * Shoelace formula over the shape flattened to 0.01, with signed rings summed before the
     * absolute value. Example: square (0,0),(1,0),(1,1),(0,1) gives the terms 0, 1, 1 and 0, so
     * the area is 2/2 = 1.
     */
    public static double area(Shape shape) throws IOException { double doubled = 0, ring = 0, sx = 0, sy = 0, cx = 0, cy = 0, value[] = new double[6]; for (PathIterator i = shape.getPathIterator(null, .01); !i.isDone(); i.next()) { int kind = i.currentSegment(value); if (kind == PathIterator.SEG_MOVETO) { doubled += ring; ring = 0; sx = cx = value[0]; sy = cy = value[1]; } else if (kind == PathIterator.SEG_LINETO) { ring += cx*value[1] - value[0]*cy; cx = value[0]; cy = value[1]; } else if (kind == PathIterator.SEG_CLOSE) { ring += cx*sy - sx*cy; cx = sx; cy = sy; } } return Math.abs(doubled + ring) / 2; }
    /**
     * WALL_FILL needs the uncovered part to be at most max(2, 1% of area), which is 10 for area
     * 1000. Otherwise, more than half covered means KEEP. Below that, WALL_BOUNDED_AREA needs 75%
     * of the boundary on wall faces.
     */
    public Role classify(CadHatch hatch) throws IOException { if (walls.isEmpty()) return Role.KEEP; Area region = new Area(hatch.shape()); double area = area(region); if (!(area > 0)) return Role.KEEP; Rectangle2D bounds = region.getBounds2D(); Area union = new Area(); for (Shape s : shapes) { step(); if (s.getBounds2D().intersects(bounds)) union.add(new Area(s)); } Area remainder = new Area(region); remainder.subtract(union); double uncovered = area(remainder); if (uncovered <= Math.max(2, area*.01)) return Role.WALL_FILL; if (area - uncovered > area*.5) return Role.KEEP; double[] waterTight = boundary(hatch.loops()); return waterTight[1] > 0 && waterTight[0] >= waterTight[1]*BOUNDED_RATIO ? Role.WALL_BOUNDED_AREA : Role.KEEP; }
    /**
     * Walls are sorted by overlap area, largest first; the identity map keeps walls that are equal
     * by equals apart.
     */
    public List<Wall> wallsUnder(CadHatch hatch) throws IOException { Area region = new Area(hatch.shape()); Rectangle2D bounds = region.getBounds2D(); final Map<Wall, Double> overlap = new IdentityHashMap<Wall, Double>(); for (int i = 0; i < walls.size(); i++) { step(); if (shapes.get(i).getBounds2D().intersects(bounds)) { Area intersection = new Area(shapes.get(i)); intersection.intersect(region); double value = area(intersection); if (value > 0) overlap.put(walls.get(i), value); } } ArrayList<Wall> result = new ArrayList<Wall>(overlap.keySet()); Collections.sort(result, new Comparator<Wall>() { public int compare(Wall a, Wall b) { return Double.compare(overlap.get(b), overlap.get(a)); } }); return result; }
}

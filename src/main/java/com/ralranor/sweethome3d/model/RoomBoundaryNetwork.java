/*
 * Turns room contours and internal division lines into the bounded polygonal faces they enclose.
 * faces cuts each input segment at its pairwise crossings and touching endpoints, merges points
 * closer than EPS into shared vertices through a hash grid, links the pieces as twin half-edges,
 * sorts each vertex's outgoing half-edges by angle, then walks face cycles, keeping only
 * counterclockwise rings of positive area. path turns any point ring into a closed Path2D for area
 * tests. Long loops poll the thread interrupt flag, and size budgets stop the work with
 * IllegalArgumentException.
 */
package com.ralranor.sweethome3d.model;

import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;

/** Finite-precision planar subdivision of contours and divisions into bounded faces. */
final class RoomBoundaryNetwork {
  /**
   * Distance tolerance in model units: points this close merge into one vertex, and shorter ring
   * edges are dropped.
   */
  private static final double EPS = 1.0e-5;
  /**
   * Cap on input segments, checked before the intersection pass, which is quadratic in this count.
   */
  private static final int MAX_EDGES = 4_000;

  private static final class Vertex {
    final double x;
    final double y;
    final List<Edge> edges = new ArrayList<Edge>();
    Vertex(double x, double y) { this.x = x; this.y = y; }
  }

  /**
   * Segment in parametric form, (x,y) + t*(dx,dy) for t in [0,1]; split keeps the sorted,
   * de-duplicated cut parameters and is seeded with both endpoints.
   */
  private static final class Segment {
    final double x;
    final double y;
    final double dx;
    final double dy;
    final SortedSet<Double> split = new TreeSet<Double>();
    Segment(double x, double y, double x2, double y2) {
      this.x = x; this.y = y; this.dx = x2 - x; this.dy = y2 - y;
      split.add(0.0); split.add(1.0);
    }
    /**
     * Adds a cut where a point lies on this segment; degenerate segments are ignored. The
     * projection uses EPS as slack in parameter units, the distance check requires the point
     * within EPS of the segment, and the stored t is clamped to [0,1].
     */
    void point(double px, double py) {
      double len2 = dx * dx + dy * dy;
      if (len2 <= EPS * EPS) {
        return;
      }
      double t = ((px - x) * dx + (py - y) * dy) / len2;
      if (t < -EPS || t > 1 + EPS) {
        return;
      }
      if (Line2D.ptSegDist(x, y, x + dx, y + dy, px, py) <= EPS) {
        split.add(Math.max(0.0, Math.min(1.0, t)));
      }
    }
  }

  /**
   * Returns the vertex within EPS of (x,y) or creates one at exactly (x,y). Cells are EPS wide, so
   * any such vertex lies in the 3x3 block around the point's cell; the first match wins, so
   * snapping depends on insertion order.
   */
  private static Vertex vertex(Map<String, List<Vertex>> grid, double x, double y) {
    long cx = (long) Math.floor(x / EPS);
    long cy = (long) Math.floor(y / EPS);
    for (int i = -1; i <= 1; i++) {
      for (int j = -1; j <= 1; j++) {
        List<Vertex> candidates = grid.get((cx + i) + ":" + (cy + j));
        if (candidates != null) {
          for (Vertex v : candidates) {
            if (Math.hypot(v.x - x, v.y - y) <= EPS) {
              return v;
            }
          }
        }
      }
    }
    String key = cx + ":" + cy;
    List<Vertex> bucket = grid.get(key);
    if (bucket == null) {
      bucket = new ArrayList<Vertex>();
      grid.put(key, bucket);
    }
    Vertex v = new Vertex(x, y);
    bucket.add(v);
    return v;
  }

  private static final class Edge {
    final Vertex from;
    final Vertex to;
    Edge reverse;
    boolean visited;
    Edge(Vertex from, Vertex to) { this.from = from; this.to = to; }
    double angle() { return Math.atan2(to.y - from.y, to.x - from.x); }
  }

  /**
   * Ring closure wraps the last point to the first; the first ring is not treated specially, since
   * holes and divisions are just more edges.
   */
  static List<float[][]> faces(List<float[][]> outerAndHoles,
      List<RoomBoundaryAnalysis.Division> internalDivisions) {
    List<Segment> segments = new ArrayList<Segment>();
    for (float[][] ring : outerAndHoles) {
      for (int i = 0; i < ring.length; i++) {
        float[] a = ring[i];
        float[] b = ring[(i + 1) % ring.length];
        if (Math.hypot(a[0] - b[0], a[1] - b[1]) > EPS) {
          segments.add(new Segment(a[0], a[1], b[0], b[1]));
        }
      }
    }
    for (RoomBoundaryAnalysis.Division division : internalDivisions) {
      segments.add(new Segment(division.x1, division.y1, division.x2, division.y2));
    }
    if (segments.size() > MAX_EDGES) {
      throw new IllegalArgumentException("room_measurement_subdivision_budget");
    }
    for (int i = 0; i < segments.size(); i++) {
      cancelled();
      Segment a = segments.get(i);
      for (int j = i + 1; j < segments.size(); j++) {
        Segment b = segments.get(j);
        // The parallel threshold scales with both lengths, so near-parallel pairs go to the
        // collinear branch whatever their size.
        double cross = a.dx * b.dy - a.dy * b.dx;
        if (Math.abs(cross) > 1e-12 * Math.hypot(a.dx, a.dy) * Math.hypot(b.dx, b.dy)) {
          double rx = b.x - a.x;
          double ry = b.y - a.y;
          // Solves a.start + t*a.d = b.start + u*b.d; ta and tb turn EPS into each segment's
          // parameter units, so a crossing just past an endpoint still counts and is clamped onto
          // it.
          double t = (rx * b.dy - ry * b.dx) / cross;
          double u = (rx * a.dy - ry * a.dx) / cross;
          double ta = EPS / Math.hypot(a.dx, a.dy);
          double tb = EPS / Math.hypot(b.dx, b.dy);
          if (t >= -ta && t <= 1.0 + ta && u >= -tb && u <= 1.0 + tb) {
            a.split.add(Math.max(0.0, Math.min(1.0, t)));
            b.split.add(Math.max(0.0, Math.min(1.0, u)));
          }
        } else {
          a.point(b.x, b.y);
          a.point(b.x + b.dx, b.y + b.dy);
          b.point(a.x, a.y);
          b.point(a.x + a.dx, a.y + a.dy);
        }
      }
    }
    Map<String, List<Vertex>> grid = new HashMap<String, List<Vertex>>();
    List<Edge> edges = new ArrayList<Edge>();
    // Consecutive cut parameters become edges between snapped vertices; pieces that collapse onto
    // one vertex are dropped.
    for (Segment segment : segments) {
      Double previous = null;
      for (Double current : segment.split) {
        if (previous != null) {
          Vertex a = vertex(grid, segment.x + previous * segment.dx,
              segment.y + previous * segment.dy);
          Vertex b = vertex(grid, segment.x + current * segment.dx,
              segment.y + current * segment.dy);
          if (a != b) {
            // The earlier twin sits in a.edges too, so a pair already joined in either direction
            // is skipped and overlapping segments add no parallel edges.
            boolean duplicate = false;
            for (Edge existing : a.edges) {
              if (existing.to == b) {
                duplicate = true;
                break;
              }
            }
            if (!duplicate) {
              Edge forward = new Edge(a, b);
              Edge reverse = new Edge(b, a);
              forward.reverse = reverse;
              reverse.reverse = forward;
              a.edges.add(forward);
              b.edges.add(reverse);
              edges.add(forward);
              edges.add(reverse);
              if (edges.size() > 16_000) {
                throw new IllegalArgumentException("room_measurement_noded_budget");
              }
            }
          }
        }
        previous = current;
      }
    }
    // Sorting by atan2 gives counterclockwise order around each vertex, which the face walk relies
    // on.
    for (List<Vertex> vertices : grid.values()) {
      for (Vertex vertex : vertices) {
        Collections.sort(vertex.edges, new Comparator<Edge>() {
            public int compare(Edge first, Edge second) {
              return Double.compare(first.angle(), second.angle());
            }
          });
      }
    }
    List<float[][]> faces = new ArrayList<float[][]>();
    // Each walk marks its half-edges, so every half-edge is traced in at most one face.
    for (Edge start : edges) {
      if (start.visited) {
        continue;
      }
      cancelled();
      List<float[]> ring = new ArrayList<float[]>();
      Edge edge = start;
      double area2 = 0;
      double rx = start.from.x;
      double ry = start.from.y;
      do {
        if (edge.visited) {
          throw new IllegalArgumentException("room_measurement_invalid_network");
        }
        edge.visited = true;
        ring.add(new float[] { (float) edge.from.x, (float) edge.from.y });
        // Shoelace sum relative to the start vertex; it is twice the signed area, positive for
        // counterclockwise rings.
        area2 += (edge.from.x - rx) * (edge.to.y - ry) - (edge.to.x - rx) * (edge.from.y - ry);
        // At edge.to, take the outgoing edge just before the reverse in angular order, keeping the
        // face on the left. Example: on the square (0,0),(1,0),(1,1),(0,1), at (1,0) the sorted
        // edges go to (1,1) at pi/2 and (0,0) at pi; the reverse is index 1, so the walk continues
        // to (1,1).
        int index = edge.to.edges.indexOf(edge.reverse);
        edge = edge.to.edges.get((index + edge.to.edges.size() - 1) % edge.to.edges.size());
        if (ring.size() > 16_000) {
          throw new IllegalArgumentException("room_measurement_face_budget");
        }
      } while (edge != start);
      // The unbounded face is traced clockwise with negative area, so this drops it along with
      // slivers and two-edge back-and-forth cycles.
      if (area2 > EPS * EPS && ring.size() >= 3) {
        faces.add(ring.toArray(new float[ring.size()][]));
      }
    }
    return faces;
  }

  /**
   * Requires at least one point; closePath adds the edge back to the first point.
   */
  static Path2D path(float[][] ring) {
    Path2D.Double path = new Path2D.Double();
    path.moveTo(ring[0][0], ring[0][1]);
    for (int i = 1; i < ring.length; i++) {
      path.lineTo(ring[i][0], ring[i][1]);
    }
    path.closePath();
    return path;
  }

  /**
   * Throws when the current thread is interrupted, leaving the interrupt flag set.
   */
  private static void cancelled() {
    if (Thread.currentThread().isInterrupted()) {
      throw new CancellationException();
    }
  }

  private RoomBoundaryNetwork() {
  }
}

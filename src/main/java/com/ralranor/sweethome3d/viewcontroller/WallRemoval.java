/*
 * Removes straight wall portions along a path picked on a plan, and finds what that removal
 * touches. build turns the removable walls of one level into a graph: wall ends and the points
 * where a wall end meets another wall become nodes, and wall portions and short bridges become
 * edges. locate maps a plan point to a Locus on a wall, route runs Dijkstra between two loci to
 * get a list of Steps, and cut can shorten that list. plan turns steps into the wall pieces to
 * keep and adjusts them around each corner group, and apply edits the Home to match. The remaining
 * helpers measure how walls cover the sides of a bounding box, find rooms and openings near
 * removed bands, and format removed side ranges as text.
 */
package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomeFurnitureGroup;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.RoomOpenings;
import com.ralranor.sweethome3d.model.Wall;

import java.awt.BasicStroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A holder of static helpers only; the private constructor below keeps it from being instantiated.
 */
final class WallRemoval {

    static final String ROOM_PROPERTY = "zavia.removedWalls";

    // Distance under which two points are assumed to be the same.
    private static final double SAME = 0.5;

    // Cut pieces shorter than this are dropped.
    private static final double MIN_PIECE = 0.5;

    // Slack on the centerline distance, in addition to an ending wall half-thickness.
    private static final double REACH = 0.6;

    // Directions of the room sides (0 right, 1 down, 2 left, 3 up).
    private static final float[][] DIRECTION = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};

    // Outward normals paired with DIRECTION.
    private static final float[][] OUTSIDE = {{0, -1}, {1, 0}, {0, 1}, {-1, 0}};

    /**
     * Catalog ID of the pieces that isDoorOrWindow rejects even when they are HomeDoorOrWindow
     * instances.
     */
    static final String FREE_OPENING_ID = "zavia.basic.v1.free-opening";

    private WallRemoval() {
    }

    // Geometry

    static boolean isRemovable(Wall wall) {
        // Only straight walls (no arc extent, or one below 0.0001) longer than 1 enter the
        // network, so curved or tiny walls are never routed over, cut or shortened.
        return (wall.getArcExtent() == null || Math.abs(wall.getArcExtent()) < 0.0001)
                && wall.getLength() > 1;
    }

    /**
     * The unit vector from the start to the end of the wall, found by dividing the coordinate
     * differences by the hypotenuse.
     */
    private static double[] direction(Wall wall) {
        double dx = (double) wall.getXEnd() - wall.getXStart();
        double dy = (double) wall.getYEnd() - wall.getYStart();
        double length = Math.hypot(dx, dy);
        return new double[] {dx / length, dy / length};
    }

    /**
     * The point at distance p along the axis from the wall start, for example (30, 0) for p = 30
     * on a wall from (0, 0) to (100, 0); p below 0 or beyond the length extrapolates along the
     * same line.
     */
    private static double[] pointAt(Wall wall, double p) {
        double[] d = direction(wall);
        return new double[] {wall.getXStart() + d[0] * p, wall.getYStart() + d[1] * p};
    }

    /**
     * Projects the point on the wall axis and returns its distance from the wall start: (30, 7) on
     * a wall from (0, 0) to (100, 0) gives 30, and points before the start give negative values.
     */
    private static double paramOf(Wall wall, double x, double y) {
        double[] d = direction(wall);
        return (x - wall.getXStart()) * d[0] + (y - wall.getYStart()) * d[1];
    }

    /**
     * The unsigned perpendicular distance to the infinite axis line, as the 2D cross product with
     * the unit direction; (30, 7) on a wall from (0, 0) to (100, 0) gives 7.
     */
    private static double distanceToAxis(Wall wall, double x, double y) {
        double[] d = direction(wall);
        return Math.abs(-(x - wall.getXStart()) * d[1] + (y - wall.getYStart()) * d[0]);
    }

    static boolean isAtLevel(Wall wall, Level level) {
        // Compares levels by identity, so a wall without a level matches only a null level.
        return wall.getLevel() == level;
    }

    // Network

    static final class Node {
        /**
         * Coordinates come from the first wall end or projected point that created the node; later
         * points within SAME of it reuse it unchanged.
         */
        final double x;
        final double y;
        /**
         * Wall edges and bridges touching this node, filled by build; Dijkstra in route walks
         * them.
         */
        final List<Edge> edges = new ArrayList<Edge>();
        // Union-find over the node network: nodes that belong to one connected construction.
        Node group;

        Node(double x, double y) {
            this.x = x;
            this.y = y;
            // Each node starts as the root of its own group until a bridge links it to another.
            this.group = this;
        }

        /**
         * Follows group links up to the root; build always hangs the second root under the first,
         * and no links are shortened, so the walk is as long as the chain of unions.
         */
        Node root() {
            Node node = this;
            while (node.group != node) {
                node = node.group;
            }
            return node;
        }
    }

    /**
     * A graph edge between two nodes; for wall edges pa and pb are the wall parameters at a and b,
     * and for bridges both are 0.
     */
    static final class Edge {
        final Node a;
        final Node b;
        // Null for the auto-connecting edges that bridge separate nodes of one corner.
        final Wall wall;
        final double pa;
        final double pb;
        final double length;

        Edge(Node a, Node b, Wall wall, double pa, double pb) {
            this.a = a;
            this.b = b;
            this.wall = wall;
            this.pa = pa;
            this.pb = pb;
            // The straight distance between the nodes is the edge weight in route; for a wall edge
            // it equals the parameter difference.
            this.length = Math.hypot(b.x - a.x, b.y - a.y);
        }

        Node other(Node node) {
            // Any node other than a yields a, including a node that isn't on this edge.
            return node == a ? b : a;
        }

        double param(Node node) {
            // The parameter at the given node, pb for any node that isn't a.
            return node == a ? pa : pb;
        }
    }

    /**
     * The graph of one level; the maps are keyed by Wall identity, and each wall's node list is
     * kept in increasing parameter order by put.
     */
    static final class Network {
        final Level level;
        final List<Wall> walls = new ArrayList<Wall>();
        final List<Node> nodes = new ArrayList<Node>();
        final List<Edge> edges = new ArrayList<Edge>();
        final Map<Wall, List<Node>> wallNodes = new IdentityHashMap<Wall, List<Node>>();
        // Parameters along each wall of its nodes, in the same order as wallNodes.
        final Map<Wall, List<Double>> wallParams = new IdentityHashMap<Wall, List<Double>>();

        Network(Level level) {
            this.level = level;
        }

        /**
         * Linear search: the first node created within SAME (0.5) of the point wins, so a point
         * near two nodes joins the older one, and otherwise a new node is appended.
         */
        Node node(double x, double y) {
            for (Node node : this.nodes) {
                if (Math.hypot(node.x - x, node.y - y) <= SAME) {
                    return node;
                }
            }
            Node node = new Node(x, y);
            this.nodes.add(node);
            return node;
        }

        /**
         * Inserts the node before the first parameter that is not smaller than p, keeping params
         * ascending; for params [0, 50, 100] and p = 30 it goes at index 1. A node already on the
         * wall keeps its first parameter.
         */
        void put(Wall wall, Node node, double p) {
            List<Node> nodes = this.wallNodes.get(wall);
            List<Double> params = this.wallParams.get(wall);
            if (nodes.indexOf(node) >= 0) {
                return;
            }
            int i = 0;
            while (i < params.size() && params.get(i) < p) {
                i++;
            }
            nodes.add(i, node);
            params.add(i, p);
        }
    }

    // Builds the network of the walls at the given level, ending walls attach in the middle
    // of the wall they end on, and close enough wall ends are unified.
    static Network build(Collection<Wall> walls, Level level) {
        // Walls come from the given collection filtered to removable walls of the level, in
        // collection order, which also fixes the order of plan pieces later.
        Network network = new Network(level);

        // The removable walls at the level.
        for (Wall wall : walls) {
            if (isAtLevel(wall, level) && isRemovable(wall)) {
                network.walls.add(wall);
                network.wallNodes.put(wall, new ArrayList<Node>());
                network.wallParams.put(wall, new ArrayList<Double>());
            }
        }
        // Both ends of every wall get nodes before any junction is searched, so walls whose ends
        // lie within SAME share one node directly and the junction search can find existing end
        // nodes.
        for (Wall wall : network.walls) {
            network.put(wall, network.node(wall.getXStart(), wall.getYStart()), 0);
            network.put(wall, network.node(wall.getXEnd(), wall.getYEnd()), wall.getLength());
        }
        List<Edge> bridges = new ArrayList<Edge>();
        for (Wall wall : network.walls) {
            // Each end of each wall is tested against every other wall, a quadratic pass over the
            // walls.
            for (int i = 0; i < 2; i++) {
                double x = i == 0 ? wall.getXStart() : wall.getXEnd();
                double y = i == 0 ? wall.getYStart() : wall.getYEnd();
                Node node = network.node(x, y);
                double[] d = direction(wall);
                for (Wall other : network.walls) {
                    if (other == wall) {
                        continue;
                    }
                    double[] od = direction(other);
                    // The cross product of unit directions is the sine of the angle between the
                    // walls; below 0.3 (nearly parallel or collinear) the walls can't end on each
                    // other here.
                    if (Math.abs(d[0] * od[1] - d[1] * od[0]) < 0.3) {
                        continue;
                    }
                    double otherLength = other.getLength();
                    double p = paramOf(other, x, y);
                    // The end must lie within half the other wall's thickness plus REACH of its
                    // axis and at most SAME beyond its ends; with a thickness of 10 the limit is
                    // 5.6, so an end 5.4 from the axis attaches.
                    if (distanceToAxis(other, x, y) > other.getThickness() / 2 + REACH
                            || p < -SAME || p > otherLength + SAME) {
                        continue;
                    }
                    p = Math.max(0, Math.min(otherLength, p));
                    Node otherNode;
                    // Projections near either end of the other wall reuse its end node, other ones
                    // create or reuse a node in its middle, which later splits that wall into two
                    // edges.
                    if (p <= SAME) {
                        otherNode = network.node(other.getXStart(), other.getYStart());
                        p = 0;
                    } else if (p >= otherLength - SAME) {
                        otherNode = network.node(other.getXEnd(), other.getYEnd());
                        p = otherLength;
                    } else {
                        double[] pt = pointAt(other, p);
                        otherNode = network.node(pt[0], pt[1]);
                    }
                    network.put(other, otherNode, p);
                    // When the projected node is the ending wall's own node there is no gap to
                    // bridge; otherwise the bridge length is the gap, for example 5 for an end 5
                    // off the axis.
                    if (otherNode != node) {
                        bridges.add(new Edge(node, otherNode, null, 0, 0));
                    }
                }
            }
        }
        // Edges along each wall between its consecutive nodes.
        for (Wall wall : network.walls) {
            List<Node> nodes = network.wallNodes.get(wall);
            List<Double> params = network.wallParams.get(wall);
            // Edges join consecutive nodes only when their parameters differ by more than SAME / 2
            // (0.25), so a node inserted closer than that to its neighbour splits nothing and
            // leaves no edge between them.
            for (int i = 0; i < nodes.size() - 1; i++) {
                if (params.get(i + 1) - params.get(i) > SAME / 2
                        && nodes.get(i) != nodes.get(i + 1)) {
                    Edge edge = new Edge(nodes.get(i), nodes.get(i + 1), wall, params.get(i),
                            params.get(i + 1));
                    network.edges.add(edge);
                    edge.a.edges.add(edge);
                    edge.b.edges.add(edge);
                }
            }
        }
        // Auto-connected corner nodes remain separate for routing, joined by bridges,
        // and they are unified in one group.
        for (Edge bridge : bridges) {
            // Bridges are added to both end nodes, so this check also drops a bridge found again
            // from the other wall in the reverse direction.
            boolean exists = false;
            for (Edge edge : bridge.a.edges) {
                if (edge.wall == null && edge.other(bridge.a) == bridge.b) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                network.edges.add(bridge);
                bridge.a.edges.add(bridge);
                bridge.b.edges.add(bridge);
                // Only bridges unite groups; nodes joined by wall edges alone stay in separate
                // groups, which plan treats as separate corners.
                Node roota = bridge.a.root();
                Node rootb = bridge.b.root();
                if (roota != rootb) {
                    rootb.group = roota;
                }
            }
        }
        return network;
    }

    // Points on walls

    static final class Locus {
        /**
         * A point on one wall: param is its distance from the wall start, and x, y are the exact
         * node coordinates when node is set.
         */
        final Wall wall;
        final double param;
        final double x;
        final double y;
        // Non null for the points close to a wall node.
        final Node node;

        Locus(Wall wall, double param, double x, double y, Node node) {
            this.wall = wall;
            this.param = param;
            this.x = x;
            this.y = y;
            this.node = node;
        }

        boolean isSame(Locus other) {
            // Compares positions only, so loci on different walls at one corner are the same; a
            // null argument is never the same.
            return other != null && Math.hypot(other.x - this.x, other.y - this.y) <= SAME;
        }
    }

    // The nearest wall nodes are attracted to the exact node coordinates.
    static Locus locate(Network network, double x, double y, double margin, double step) {
        Wall wall = null;
        double best = Double.MAX_VALUE;
        for (Wall candidate : network.walls) {
            double p = paramOf(candidate, x, y);
            double length = candidate.getLength();
            double half = candidate.getThickness() / 2;
            if (p < -half - margin || p > length + half + margin) {
                continue;
            }
            double distance = distanceToAxis(candidate, x, y);
            if (distance <= half + margin && distance < best) {
                wall = candidate;
                best = distance;
            }
        }
        if (wall == null) {
            return null;
        }
        // The parameter is clamped to the wall, and the nearest node is chosen by parameter
        // difference along that wall only.
        double p = Math.max(0, Math.min(wall.getLength(), paramOf(wall, x, y)));
        List<Node> nodes = network.wallNodes.get(wall);
        List<Double> params = network.wallParams.get(wall);
        Node node = null;
        double nodeParam = 0;
        double nodeBest = Double.MAX_VALUE;
        for (int i = 0; i < nodes.size(); i++) {
            double delta = Math.abs(params.get(i) - p);
            if (delta < nodeBest) {
                nodeBest = delta;
                node = nodes.get(i);
                nodeParam = params.get(i);
            }
        }
        // The reach around a node grows with the thickest wall it connects.
        double nodeReach = Math.max(wall.getThickness() / 2.0f, maxThicknessAt(node) / 2) + margin;
        if (node != null && nodeBest <= nodeReach) {
            return new Locus(wall, nodeParam, node.x, node.y, node);
        }
        if (step > 0 && node != null) {
            // Other points snap to whole steps counted from the nearest node.
            double snapped = nodeParam + Math.round((p - nodeParam) / step) * step;
            if (snapped > 0 && snapped < wall.getLength()) {
                p = snapped;
            }
        }
        double[] point = pointAt(wall, p);
        return new Locus(wall, p, point[0], point[1], null);
    }

    // The thickness of the thickest wall at a node.
    private static double maxThicknessAt(Node node) {
        // Bridges have no wall and don't count; a null node or one with only bridges gives 0.
        double max = 0;
        if (node != null) {
            for (Edge edge : node.edges) {
                if (edge.wall != null) {
                    max = Math.max(max, edge.wall.getThickness());
                }
            }
        }
        return max;
    }

    /**
     * The edge of the wall whose parameter range holds p within 1e-6; a p strictly inside returns
     * at once, while a p on a node shared by two edges gets the last one found. Null when the wall
     * has no edge there, for example between nodes closer than 0.25.
     */
    private static Edge edgeAt(Network network, Wall wall, double p) {
        Edge backup = null;
        for (Edge edge : network.edges) {
            if (edge.wall != wall) {
                continue;
            }
            double lowest = Math.min(edge.pa, edge.pb);
            double highest = Math.max(edge.pa, edge.pb);
            if (p >= lowest - 1e-6 && p <= highest + 1e-6) {
                backup = edge;
                // A point strictly inside its range is not at a node.
                if (p > lowest + 1e-6 && p < highest - 1e-6) {
                    return edge;
                }
            }
        }
        return backup;
    }

    // Routing

    static final class Step {
        /**
         * A straight move from p0 to p1 along wall, with its plan end points; wall is null for a
         * bridge crossing, whose parameters are then 0.
         */
        final Wall wall;
        final double p0;
        final double p1;
        final double x0;
        final double y0;
        final double x1;
        final double y1;

        Step(Wall wall, double p0, double p1, double x0, double y0, double x1, double y1) {
            this.wall = wall;
            this.p0 = p0;
            this.p1 = p1;
            this.x0 = x0;
            this.y0 = y0;
            this.x1 = x1;
            this.y1 = y1;
        }

        double length() {
            return Math.hypot(this.x1 - this.x0, this.y1 - this.y0);
        }
    }

    // The shortest path between the points. Empty when they are the same, null when
    // they can't reach each other.
    static List<Step> route(Network network, Locus from, Locus to) {
        List<Step> steps = new ArrayList<Step>();
        if (from == null || to == null) {
            return null;
        }
        from = resolve(network, from);
        to = resolve(network, to);
        if (from.isSame(to)) {
            return steps;
        }
        Edge fromEdge = from.node == null ? edgeAt(network, from.wall, from.param) : null;
        Edge toEdge = to.node == null ? edgeAt(network, to.wall, to.param) : null;
        // Same wall with no wall end between them.
        if (from.wall == to.wall && (fromEdge != null && fromEdge == toEdge
                || from.node == null && to.node != null && fromEdge != null
                    && (fromEdge.a == to.node || fromEdge.b == to.node)
                || to.node == null && from.node != null && toEdge != null
                    && (toEdge.a == from.node || toEdge.b == from.node))) {
            steps.add(new Step(from.wall, from.param, to.param, from.x, from.y, to.x, to.y));
            return steps;
        }
        // Dijkstra on the network.
        Map<Node, Double> distance = new HashMap<Node, Double>();
        Map<Node, Edge> previous = new HashMap<Node, Edge>();
        List<Node> open = new ArrayList<Node>();
        if (from.node != null) {
            distance.put(from.node, 0.0);
            open.add(from.node);
        } else if (fromEdge != null) {
            distance.put(fromEdge.a, Math.abs(from.param - fromEdge.pa));
            distance.put(fromEdge.b, Math.abs(from.param - fromEdge.pb));
            open.add(fromEdge.a);
            open.add(fromEdge.b);
        } else {
            return null;
        }
        while (!open.isEmpty()) {
            Node closest = null;
            for (Node node : open) {
                if (closest == null || distance.get(node) < distance.get(closest)) {
                    closest = node;
                }
            }
            open.remove(closest);
            for (Edge edge : closest.edges) {
                Node other = edge.other(closest);
                double next = distance.get(closest) + edge.length;
                Double known = distance.get(other);
                // The 1e-9 slack keeps near-equal alternatives from replacing an already recorded
                // previous edge.
                if (known == null || next < known - 1e-9) {
                    distance.put(other, next);
                    previous.put(other, edge);
                    if (!open.contains(other)) {
                        open.add(other);
                    }
                }
            }
        }
        // The best entry node of the end, the entries might be on different sides.
        Node entry = null;
        double best = Double.MAX_VALUE;
        if (to.node != null) {
            if (distance.containsKey(to.node)) {
                entry = to.node;
                best = distance.get(to.node);
            }
        } else if (toEdge != null) {
            // For an end inside an edge the entry is the end node giving the lowest total: known
            // distance plus the parameter distance from that node to the end point.
            for (Node node : new Node[] {toEdge.a, toEdge.b}) {
                Double known = distance.get(node);
                if (known != null) {
                    double total = known + Math.abs(to.param - toEdge.param(node));
                    if (total < best) {
                        best = total;
                        entry = node;
                    }
                }
            }
        }
        if (entry == null) {
            return null;
        }
        // Back on the previous nodes.
        List<Edge> edges = new ArrayList<Edge>();
        List<Node> nodes = new ArrayList<Node>();
        Node node = entry;
        // Seeds have no previous edge, so the walk stops at the seed the path started from; edges
        // and nodes are collected in forward order by inserting at the front.
        while (previous.containsKey(node)) {
            Edge edge = previous.get(node);
            edges.add(0, edge);
            nodes.add(0, node);
            node = edge.other(node);
        }
        Node start = node;
        if (from.node == null) {
            // The first partial step runs from the start point to that seed, whose parameter
            // fromEdge holds since the seed is one of its ends.
            steps.add(new Step(from.wall, from.param, fromEdge.param(start), from.x, from.y,
                    start.x, start.y));
        }
        node = start;
        for (int i = 0; i < edges.size(); i++) {
            Edge edge = edges.get(i);
            Node after = nodes.get(i);
            // Bridge steps keep a null wall and parameters 0, which length, cut and plan skip.
            steps.add(new Step(edge.wall, edge.wall != null ? edge.param(node) : 0,
                    edge.wall != null ? edge.param(after) : 0, node.x, node.y, after.x, after.y));
            node = after;
        }
        if (to.node == null) {
            steps.add(new Step(to.wall, toEdge.param(entry), to.param, entry.x, entry.y, to.x, to.y));
        }
        // The last partial step from the entry node to the end point is added before simplifying.
        return simplify(steps);
    }

    /**
     * Drops steps shorter than 1e-6 and joins consecutive steps on one wall when the second starts
     * at the parameter where the first ends, so steps 0 to 40 and 40 to 100 on one wall become 0
     * to 100; bridges are never joined.
     */
    private static List<Step> simplify(List<Step> steps) {
        List<Step> result = new ArrayList<Step>();
        for (Step step : steps) {
            if (step.length() < 1e-6) {
                continue;
            }
            if (!result.isEmpty()) {
                Step last = result.get(result.size() - 1);
                if (last.wall != null && last.wall == step.wall
                        && Math.abs(last.p1 - step.p0) < 1e-6) {
                    result.set(result.size() - 1, new Step(last.wall, last.p0, step.p1,
                            last.x0, last.y0, step.x1, step.y1));
                    continue;
                }
            }
            result.add(step);
        }
        return result;
    }

    // Replaces a node foreign to the network by a network node close enough to it,
    // or drops the node when there's none.
    private static Locus resolve(Network network, Locus locus) {
        // Nodes are compared by identity, so a node from another network is swapped for the first
        // node of this one within SAME; the wall and parameter are kept as they were.
        if (locus.node != null && !network.nodes.contains(locus.node)) {
            for (Node node : network.nodes) {
                if (Math.hypot(node.x - locus.x, node.y - locus.y) <= SAME) {
                    return new Locus(locus.wall, locus.param, node.x, node.y, node);
                }
            }
            return new Locus(locus.wall, locus.param, locus.x, locus.y, null);
        }
        return locus;
    }

    /**
     * Sums wall steps only, so bridges over gaps don't add to the removed length.
     */
    static double length(List<Step> steps) {
        double length = 0;
        for (Step step : steps) {
            if (step.wall != null) {
                length += step.length();
            }
        }
        return length;
    }

    // The portion of the search up to the given distance.
    static List<Step> cut(List<Step> steps, double distance) {
        List<Step> result = new ArrayList<Step>();
        double length = 0;
        for (Step step : steps) {
            if (step.wall == null) {
                result.add(step);
                continue;
            }
            double stepLength = step.length();
            if (length + stepLength >= distance - 1e-6) {
                double f = stepLength > 0 ? (distance - length) / stepLength : 0;
                result.add(new Step(step.wall, step.p0, step.p0 + (step.p1 - step.p0) * f,
                        step.x0, step.y0, step.x0 + (step.x1 - step.x0) * f,
                        step.y0 + (step.y1 - step.y0) * f));
                return result;
            }
            length += stepLength;
            result.add(step);
        }
        return result;
    }

    // Merged parameter portions of a wall.
    private static List<double[]> merge(List<double[]> intervals) {
        // Sorts the given list in place by start, then joins an interval into the previous one
        // when it starts at most MIN_PIECE / 2 after that one's end: [0, 10], [10.2, 20], [30, 40]
        // give [0, 20], [30, 40]. The result holds new arrays, leaving the input arrays unchanged.
        Collections.sort(intervals, new Comparator<double[]>() {
            public int compare(double[] interval1, double[] interval2) {
                return Double.compare(interval1[0], interval2[0]);
            }
        });
        List<double[]> result = new ArrayList<double[]>();
        for (double[] interval : intervals) {
            if (!result.isEmpty() && interval[0] <= result.get(result.size() - 1)[1] + MIN_PIECE / 2) {
                double[] last = result.get(result.size() - 1);
                last[1] = Math.max(last[1], interval[1]);
            } else {
                result.add(new double[] {interval[0], interval[1]});
            }
        }
        return result;
    }

    /**
     * True when a single interval contains the whole range within 1e-6; a range spanning two
     * separate intervals isn't covered, and a null list covers nothing.
     */
    private static boolean covers(List<double[]> intervals, double p0, double p1) {
        double lowest = Math.min(p0, p1);
        double highest = Math.max(p0, p1);
        if (intervals != null) {
            for (double[] interval : intervals) {
                if (interval[0] <= lowest + 1e-6 && interval[1] >= highest - 1e-6) {
                    return true;
                }
            }
        }
        return false;
    }

    // Plan

    static final class Plan {
        // The pieces left over of each changed wall, as parameter ranges.
        final Map<Wall, List<double[]>> pieces = new LinkedHashMap<Wall, List<double[]>>();
        // The removed sections in their ground form.
        final List<float[][]> removed = new ArrayList<float[][]>();
        /**
         * The summed length of the wall steps that fed the plan, bridges excluded.
         */
        double length;

        boolean isEmpty() {
            return this.pieces.isEmpty();
        }
    }

    // A wall edge leaving a node of a connected group of nodes.
    private static final class Arm {
        /**
         * sign is +1 when the arm goes towards higher wall parameters; dx, dy is the unit
         * direction leaving the node; offset is the node's distance from the group base measured
         * along that direction; wallEnd marks a node at parameter 0 or the wall length; removed
         * marks an arm whose first MIN_PIECE / 2 from the node is in a removed range.
         */
        Wall wall;
        Node node;
        double param;
        double sign;
        double dx;
        double dy;
        double offset;
        boolean wallEnd;
        boolean removed;
    }

    // Computes the wall pieces left once the portions covered by the steps are removed.
    static Plan plan(Network network, List<Step> steps) {
        Plan plan = new Plan();
        Map<Wall, List<double[]>> removed = new IdentityHashMap<Wall, List<double[]>>();
        // Bridges and zero-length steps remove nothing; with no wall step left the plan is empty
        // and its length 0.
        for (Step step : steps) {
            if (step.wall == null || step.length() <= 1e-6) {
                continue;
            }
            List<double[]> intervals = removed.get(step.wall);
            if (intervals == null) {
                intervals = new ArrayList<double[]>();
                removed.put(step.wall, intervals);
            }
            intervals.add(new double[] {Math.min(step.p0, step.p1), Math.max(step.p0, step.p1)});
            plan.length += step.length();
        }
        if (removed.isEmpty()) {
            return plan;
        }
        for (Map.Entry<Wall, List<double[]>> entry : removed.entrySet()) {
            entry.setValue(merge(entry.getValue()));
        }
        // A copy of the removed ranges taken before any corner adjusts them, so every group
        // classifies its arms against the ranges the steps asked for, whatever earlier groups
        // changed.
        Map<Wall, List<double[]>> removedBefore = new IdentityHashMap<Wall, List<double[]>>();
        for (Map.Entry<Wall, List<double[]>> entry : removed.entrySet()) {
            List<double[]> intervals = new ArrayList<double[]>();
            for (double[] interval : entry.getValue()) {
                intervals.add(new double[] {interval[0], interval[1]});
            }
            removedBefore.put(entry.getKey(), intervals);
        }
        Map<Wall, double[]> extensions = new IdentityHashMap<Wall, double[]>();
        Map<Node, List<Node>> groups = new LinkedHashMap<Node, List<Node>>();
        // Every node falls in a group, including lone nodes that no bridge touches.
        for (Node node : network.nodes) {
            Node root = node.root();
            List<Node> group = groups.get(root);
            if (group == null) {
                group = new ArrayList<Node>();
                groups.put(root, group);
            }
            group.add(node);
        }
        for (List<Node> group : groups.values()) {
            // The base is the node with the most walls.
            Node base = group.get(0);
            int most = -1;
            for (Node node : group) {
                int count = 0;
                for (Edge edge : node.edges) {
                    if (edge.wall != null) {
                        count++;
                    }
                }
                if (count > most) {
                    most = count;
                    base = node;
                }
            }
            List<Arm> arms = new ArrayList<Arm>();
            boolean any = false;
            for (Node node : group) {
                // Every wall edge of every node in the group gives an arm, so a wall passing
                // through a node gives two arms, one on each side.
                for (Edge edge : node.edges) {
                    if (edge.wall == null) {
                        continue;
                    }
                    Arm arm = new Arm();
                    arm.wall = edge.wall;
                    arm.node = node;
                    arm.param = edge.param(node);
                    arm.sign = edge.param(edge.other(node)) > arm.param ? 1 : -1;
                    double[] d = direction(edge.wall);
                    arm.dx = d[0] * arm.sign;
                    arm.dy = d[1] * arm.sign;
                    arm.offset = (node.x - base.x) * arm.dx + (node.y - base.y) * arm.dy;
                    arm.wallEnd = arm.param <= 1e-6 || arm.param >= edge.wall.getLength() - 1e-6;
                    arm.removed = covers(removedBefore.get(edge.wall), arm.param,
                            arm.param + arm.sign * MIN_PIECE / 2);
                    any |= arm.removed;
                    arms.add(arm);
                }
            }
            // Groups with no removed arm are left alone, and so are those where every arm is
            // removed, since there is no kept wall to fit.
            if (!any) {
                continue;
            }
            List<Arm> kept = new ArrayList<Arm>();
            List<Arm> openings = new ArrayList<Arm>();
            for (Arm arm : arms) {
                (arm.removed ? openings : kept).add(arm);
            }
            if (kept.isEmpty()) {
                continue;
            }
            // A continuous kept wall: its arms leave the node in opposite directions on
            // one line.
            boolean continuous = false;
            Arm[] wallEnds = null;
            for (Arm arm1 : kept) {
                for (Arm arm2 : kept) {
                    if (arm1 != arm2 && arm1.dx * arm2.dx + arm1.dy * arm2.dy < -0.9) {
                        // Two opposite arms from nodes at a distance d along their line have
                        // offsets summing to d; when they come from one node the sum is 0, which
                        // marks one wall going on through the corner.
                        if (arm1.offset + arm2.offset <= MIN_PIECE) {
                            continuous = true;
                        } else if (arm1.wallEnd && (wallEnds == null || arm1.offset < wallEnds[0].offset)) {
                            wallEnds = new Arm[] {arm1, arm2};
                        }
                    }
                }
            }
            if (!continuous && openings.size() >= 2) {
                // Several removed walls: the kept walls are grown up to the side of the
                // widest perpendicular removed wall.
                for (Arm arm : kept) {
                    // end is the half thickness of the widest removed wall perpendicular to the
                    // arm minus the arm's offset; with removed walls of thickness 20 and 10 across
                    // a kept arm at the base, end is 10.
                    double end = perpendicularHalf(arm, openings) - arm.offset;
                    if (end <= 1e-6) {
                        continue;
                    }
                    // A wall end extends the wall, an already cut parameter end is extended
                    // at the removed portion.
                    if (arm.wallEnd) {
                        // For an arm at parameter 0 with sign +1 the new start parameter becomes
                        // end, for example 10; for an arm at the wall length with sign -1 the new
                        // end is the length minus end.
                        shiftEnd(extensions, arm.wall, arm.param, arm.sign * end);
                    } else {
                        List<double[]> intervals = removed.get(arm.wall);
                        if (intervals != null) {
                            // The kept wall already has removed ranges elsewhere, and the range
                            // ending at this node on the opposite side is pushed past the node by
                            // end along the arm.
                            extendInto(intervals, arm.param, arm.sign, end);
                        }
                    }
                }
                continue;
            }
            // Otherwise removed pieces crossing the node stop at the side of the kept
            // walls, and a removed wall end may move the end of a kept wall.
            Arm survivor = null;
            for (Arm removedArm : openings) {
                double end = perpendicularHalf(removedArm, kept);
                if (!removedArm.wallEnd) {
                    // The removed piece stops at the side of the kept walls.
                    List<double[]> intervals = removed.get(removedArm.wall);
                    // With a kept perpendicular wall 12 thick and an arm offset of 0, the removed
                    // range starting at the node moves 6 along the removed wall, so the cut starts
                    // at the kept wall's face.
                    double shift = end - removedArm.offset;
                    if (intervals != null && shift > 1e-6) {
                        shrinkFrom(intervals, removedArm.param, removedArm.sign, shift);
                    }
                } else if (!continuous) {
                    // Only a removed arm ending at the corner and no continuous kept wall make a
                    // survivor; with several, the last one wins.
                    survivor = removedArm;
                }
            }
            if (survivor != null && wallEnds != null) {
                // The kept wall end is moved by the offsets of both opposite kept arms.
                Arm arm = wallEnds[0];
                // The recorded wall end moves by the sum of both opposite offsets, so for an arm
                // at parameter 0 with sign +1 and offsets 3 and 4 the new start parameter is -7,
                // past the original start.
                shiftEnd(extensions, arm.wall, arm.param, -arm.sign * (wallEnds[1].offset + arm.offset));
            } else if (survivor != null) {
                // A kept wall end opposite or perpendicular to the removed one is moved.
                Arm other = null;
                double otherEnd = 0;
                for (Arm arm : kept) {
                    if (arm.wallEnd && arm.dx * survivor.dx + arm.dy * survivor.dy < -0.9) {
                        other = arm;
                        // The opposite kept end is moved by the half thickness of the widest wall
                        // perpendicular to it among all arms of the group.
                        otherEnd = perpendicularHalf(arm, arms);
                        break;
                    }
                }
                if (other == null) {
                    for (Arm arm : kept) {
                        if (arm.wallEnd && Math.abs(arm.dx * survivor.dx + arm.dy * survivor.dy) < 0.3) {
                            other = arm;
                            // A perpendicular kept end moves by half the removed wall's thickness;
                            // with a thickness of 10, an offset of 0 and the arm at parameter 0
                            // with sign +1, the new start parameter is -5, past the original
                            // start.
                            otherEnd = survivor.wall.getThickness() / 2;
                            break;
                        }
                    }
                }
                if (other != null && otherEnd + other.offset > 1e-6) {
                    shiftEnd(extensions, other.wall, other.param, -other.sign * (otherEnd + other.offset));
                }
            }
        }
        // Pieces are computed in network wall order, which fixes the order of plan.pieces and so
        // of the walls apply creates.
        for (Wall wall : network.walls) {
            List<double[]> intervals = removed.get(wall);
            double[] extension = extensions.get(wall);
            if (intervals == null && extension == null) {
                continue;
            }
            double length = wall.getLength();
            double start = extension != null ? extension[0] : 0;
            double end = extension != null ? extension[1] : length;
            List<double[]> pieces = new ArrayList<double[]>();
            double low = start;
            if (intervals != null) {
                for (double[] interval : merge(intervals)) {
                    // A removed range close to a wall end takes that end and its extension.
                    double cutStart = interval[0] <= MIN_PIECE ? Math.min(interval[0], start) - 1 : interval[0];
                    double cutEnd = interval[1] >= length - MIN_PIECE ? Math.max(interval[1], end) + 1 : interval[1];
                    if (cutStart > low) {
                        // A piece never goes past the wall's possibly moved end; a range [40, 60]
                        // on a wall of length 100 leaves [0, 40] and [60, 100].
                        pieces.add(new double[] {low, Math.min(cutStart, end)});
                    }
                    low = Math.max(low, cutEnd);
                }
            }
            if (low < end) {
                pieces.add(new double[] {low, end});
            }
            List<double[]> longPieces = new ArrayList<double[]>();
            for (double[] piece : pieces) {
                if (piece[1] - piece[0] >= MIN_PIECE) {
                    longPieces.add(piece);
                }
            }
            pieces = longPieces;
            // Untouched walls are left alone.
            if (pieces.size() == 1 && Math.abs(pieces.get(0)[0]) < 1e-6
                    && Math.abs(pieces.get(0)[1] - length) < 1e-6) {
                continue;
            }
            plan.pieces.put(wall, pieces);
            if (pieces.isEmpty()) {
                // A wall removed whole contributes its own outline rather than a band.
                plan.removed.add(wall.getPoints());
            } else if (intervals != null) {
                for (double[] interval : merge(intervals)) {
                    // Each band covers a merged removed range, clipped to the span from min(0,
                    // start) to max(length, end).
                    double bandStart = Math.max(interval[0], Math.min(0, start));
                    double bandEnd = Math.min(interval[1], Math.max(length, end));
                    if (bandEnd - bandStart > 0.001) {
                        plan.removed.add(band(wall, bandStart, bandEnd));
                    }
                }
            }
        }
        return plan;
    }

    // The half thickness of the widest wall perpendicular to an arm.
    private static double perpendicularHalf(Arm arm, List<Arm> others) {
        // Others within about 17 degrees of perpendicular (absolute dot product below 0.3) count;
        // 0 when there is none.
        double half = 0;
        for (Arm other : others) {
            if (other != arm && Math.abs(other.dx * arm.dx + other.dy * arm.dy) < 0.3) {
                half = Math.max(half, other.wall.getThickness() / 2);
            }
        }
        return half;
    }

    /**
     * The extension array holds the new start and end parameters, [0, length] until moved. An arm
     * at parameter 0 sets the start to delta, any other sets the end to length plus delta, and a
     * later call on the same end replaces the earlier one.
     */
    private static void shiftEnd(Map<Wall, double[]> extensions, Wall wall, double param, double delta) {
        double[] extension = extensions.get(wall);
        if (extension == null) {
            extension = new double[] {0, wall.getLength()};
            extensions.put(wall, extension);
        }
        if (param <= 1e-6) {
            extension[0] = delta;
        } else {
            extension[1] = wall.getLength() + delta;
        }
    }

    // Extends the removed range ending at the given parameter by the given delta.
    private static void extendInto(List<double[]> intervals, double param, double sign, double delta) {
        // Only the first range whose end in the arm's direction lies within MIN_PIECE of the node
        // is changed; when there is none, nothing happens.
        for (double[] interval : intervals) {
            if (sign > 0 && Math.abs(interval[1] - param) < MIN_PIECE) {
                interval[1] = param + delta;
                return;
            }
            if (sign < 0 && Math.abs(interval[0] - param) < MIN_PIECE) {
                interval[0] = param - delta;
                return;
            }
        }
    }

    // Shrinks the removed range starting at the given parameter, without reversing it.
    private static void shrinkFrom(List<double[]> intervals, double param, double sign, double delta) {
        // The moved start is capped at the range's end (and the moved end at its start), so a
        // shift longer than the range leaves it empty but never reversed.
        for (double[] interval : intervals) {
            if (sign > 0 && Math.abs(interval[0] - param) < MIN_PIECE) {
                interval[0] = Math.min(interval[1], param + delta);
                return;
            }
            if (sign < 0 && Math.abs(interval[1] - param) < MIN_PIECE) {
                interval[1] = Math.max(interval[0], param - delta);
                return;
            }
        }
    }

    // The ground form (a quadrilateral) of a wall portion between two parameters.
    static float[][] band(Wall wall, double p0, double p1) {
        // Corners go a + n, b + n, b - n, a - n, where n is the left normal scaled to half the
        // thickness; a wall from (0, 0) to (100, 0) 10 thick gives (20, 5), (50, 5), (50, -5),
        // (20, -5) for 20 to 50. Parameters outside the wall extrapolate.
        double[] d = direction(wall);
        double half = wall.getThickness() / 2;
        double[] a = pointAt(wall, p0);
        double[] b = pointAt(wall, p1);
        double nx = -d[1] * half;
        double ny = d[0] * half;
        return new float[][] {{(float) (a[0] + nx), (float) (a[1] + ny)}, {(float) (b[0] + nx),
                (float) (b[1] + ny)}, {(float) (b[0] - nx), (float) (b[1] - ny)}, {
                (float) (a[0] - nx), (float) (a[1] - ny)}};
    }

    // Applies a plan to the home and returns the wall pieces left.
    static java.util.List<Wall> apply(Home home, Plan plan) {
        // Same as the full form below without recording the pieces made from each wall.
        return apply(home, plan, null);
    }

    static java.util.List<Wall> apply(Home home, Plan plan, Map<Wall, List<Wall>> created) {

        // For each changed wall, whether its first piece still starts at parameter 0 and its last
        // still ends at the length; a moved end or an empty piece list counts as gone.
        Map<Wall, boolean[]> leftAtEnd = new IdentityHashMap<>();
        for (Map.Entry<Wall, List<double[]>> entry : plan.pieces.entrySet()) {
            Wall wall = entry.getKey();
            List<double[]> pieces = entry.getValue();
            boolean start = !pieces.isEmpty() && Math.abs(pieces.get(0)[0]) < 1e-6;
            boolean end = !pieces.isEmpty()
                    && Math.abs(pieces.get(pieces.size() - 1)[1] - wall.getLength()) < 1e-6;
            leftAtEnd.put(wall, new boolean[]{start, end});
        }

        // Joins at an end that doesn't remain are broken on both walls.
        Map<Wall, Wall[]> endWalls = new IdentityHashMap<>();
        // Joins are read once before any is cleared, so every wall checks its original neighbours
        // even after earlier walls broke their joins.
        for (Wall wall : plan.pieces.keySet()) {
            endWalls.put(wall, new Wall[]{wall.getWallAtStart(), wall.getWallAtEnd()});
        }
        for (Wall wall : plan.pieces.keySet()) {
            boolean[] left = leftAtEnd.get(wall);
            Wall[] walls = endWalls.get(wall);
            for (int i = 0; i < 2; i++) {
                Wall neighbor = walls[i];
                if (neighbor == null) {
                    continue;
                }
                boolean neighborLeft = true;
                boolean[] nLeft = leftAtEnd.get(neighbor);
                if (nLeft != null) {
                    // Picks the neighbour's flag for the end that points back to this wall;
                    // neighbours outside the plan keep their ends.
                    neighborLeft = neighbor.getWallAtStart() == wall ? nLeft[0] : nLeft[1];
                }
                if (!left[i] || !neighborLeft) {
                    if (i == 0) {
                        wall.setWallAtStart(null);
                    } else {
                        wall.setWallAtEnd(null);
                    }
                    if (neighbor.getWallAtStart() == wall) {
                        neighbor.setWallAtStart(null);
                    }
                    if (neighbor.getWallAtEnd() == wall) {
                        neighbor.setWallAtEnd(null);
                    }
                }
            }
        }
        List<Wall> added = new ArrayList<>();
        for (Map.Entry<Wall, List<double[]>> entry : plan.pieces.entrySet()) {
            Wall wall = entry.getKey();
            List<double[]> pieces = entry.getValue();
            if (pieces.isEmpty()) {
                home.deleteWall(wall);
                if (created != null) {
                    created.put(wall, new ArrayList<Wall>());
                }
                continue;
            }
            double length = wall.getLength();
            double[] direction = direction(wall);
            float startX = wall.getXStart();
            float startY = wall.getYStart();
            float height = wall.getHeight() != null ? wall.getHeight().floatValue() : 0;
            Float heightAtEnd = wall.getHeightAtEnd();
            // Read after joins were broken, so it is null when the end join was cleared, and read
            // before the first piece overwrites the original wall's coordinates.
            Wall wallAtEnd = wall.getWallAtEnd();
            List<Wall> result = new ArrayList<Wall>();
            for (int i = 0; i < pieces.size(); i++) {
                double[] piece = pieces.get(i);
                Wall wallPiece;
                // The first piece reuses the original wall object; the others are duplicates with
                // their joins cleared, added to the home.
                if (i == 0) {
                    wallPiece = wall;
                } else {
                    wallPiece = wall.duplicate();
                    wallPiece.setWallAtStart(null);
                    wallPiece.setWallAtEnd(null);
                    home.addWall(wallPiece);
                    wallPiece.setLevel(wall.getLevel());
                }
                result.add(wallPiece);
                wallPiece.setXStart((float) (startX + direction[0] * piece[0]));
                wallPiece.setYStart((float) (startY + direction[1] * piece[0]));
                wallPiece.setXEnd((float) (startX + direction[0] * piece[1]));
                wallPiece.setYEnd((float) (startY + direction[1] * piece[1]));
                if (heightAtEnd != null && wall.getHeight() != null) {
                    // Heights of a sloping wall are interpolated along the original: with 250 at
                    // the start, 300 at the end and a length of 100, a piece from 40 to 100 goes
                    // from 270 to 300.
                    wallPiece.setHeight((float) (height + (heightAtEnd - height) * piece[0] / length));
                    wallPiece.setHeightAtEnd((float) (height + (heightAtEnd - height) * piece[1] / length));
                }
            }
            Wall firstPiece = result.get(0);
            Wall lastPiece = result.get(result.size() - 1);
            if (lastPiece != firstPiece) {
                // The last piece takes over the join at the end of the original wall.
                boolean linksStart = wallAtEnd != null && wallAtEnd.getWallAtStart() == wall;
                boolean linksEnd = wallAtEnd != null && wallAtEnd.getWallAtEnd() == wall;
                firstPiece.setWallAtEnd(null);
                if (wallAtEnd != null) {
                    lastPiece.setWallAtEnd(wallAtEnd);
                    if (linksStart) {
                        wallAtEnd.setWallAtStart(lastPiece);
                    } else if (linksEnd) {
                        wallAtEnd.setWallAtEnd(lastPiece);
                    }
                }

            }
            added.addAll(result);
            if (created != null) {
                created.put(wall, result);
            }
        }
        // Every kept piece of every changed wall, originals first within each wall; deleted walls
        // add nothing.
        return added;
    }

    // The start corner of a side of the bounds (0: top, 1: right, 2: bottom, 3: left).
    private static float[] sideStart(float[] bounds, int band) {
        switch (band) {
            case 0: return new float[] {bounds[0], bounds[1]};
            case 1: return new float[] {bounds[2], bounds[1]};
            case 2: return new float[] {bounds[2], bounds[3]};
            default: return new float[] {bounds[0], bounds[3]};
        }
    }

    private static float sideLength(float[] bounds, int band) {
        // Even sides run along x and use the width, odd ones the height.
        return band % 2 == 0 ? bounds[2] - bounds[0] : bounds[3] - bounds[1];
    }

    static float[] bounds(float[][] points) {
        // Empty input leaves the bounds inverted, with minimums at Float.MAX_VALUE.
        float[] bounds = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (float[] p : points) {
            bounds[0] = Math.min(bounds[0], p[0]);
            bounds[1] = Math.min(bounds[1], p[1]);
            bounds[2] = Math.max(bounds[2], p[0]);
            bounds[3] = Math.max(bounds[3], p[1]);
        }
        return bounds;
    }

    // The ranges of the four sides of the bounds covered by the walls at the level.
    static List<List<double[]>> sideCoverage(Collection<Wall> allWalls, Level level, float[] bounds) {
        return sideCoverage(allWalls, level, bounds, null);
    }

    // The optional transformation is applied to the wall shapes first.
    static List<List<double[]>> sideCoverage(Collection<Wall> allWalls, Level level, float[] bounds,
                                             AffineTransform transform) {
        // All walls at the level count here, removable or not.
        List<List<double[]>> result = new ArrayList<List<double[]>>();
        for (int band = 0; band < 4; band++) {
            float[] start = sideStart(bounds, band);
            float length = sideLength(bounds, band);
            // A thin zone just outside the side.
            float[] zoneStart = {start[0] + OUTSIDE[band][0] * 0.3f, start[1] + OUTSIDE[band][1] * 0.3f};
            float[] zoneEnd = {start[0] + DIRECTION[band][0] * length + OUTSIDE[band][0] * 1.5f,
                    start[1] + DIRECTION[band][1] * length + OUTSIDE[band][1] * 1.5f};
            Rectangle2D.Float zone = new Rectangle2D.Float(Math.min(zoneStart[0], zoneEnd[0]),
                    Math.min(zoneStart[1], zoneEnd[1]), Math.abs(zoneEnd[0] - zoneStart[0]),
                    Math.abs(zoneEnd[1] - zoneStart[1]));
            List<double[]> intervals = new ArrayList<double[]>();
            for (Wall wall : allWalls) {
                if (!isAtLevel(wall, level)) {
                    continue;
                }
                Area area = area(wall.getPoints());
                if (transform != null) {
                    area.transform(transform);
                }
                area.intersect(new Area(zone));
                if (area.isEmpty()) {
                    continue;
                }
                Rectangle2D bounds2D = area.getBounds2D();
                double from;
                double to;
                if (band % 2 == 0) {
                    // The overlap's extent is measured from the side start along the side
                    // direction, so sides running towards lower coordinates subtract from the
                    // start.
                    from = DIRECTION[band][0] > 0 ? bounds2D.getMinX() - start[0] : start[0] - bounds2D.getMaxX();
                    to = DIRECTION[band][0] > 0 ? bounds2D.getMaxX() - start[0] : start[0] - bounds2D.getMinX();
                } else {
                    from = DIRECTION[band][1] > 0 ? bounds2D.getMinY() - start[1] : start[1] - bounds2D.getMaxY();
                    to = DIRECTION[band][1] > 0 ? bounds2D.getMaxY() - start[1] : start[1] - bounds2D.getMinY();
                }
                // Overlaps of 0.05 or less are ignored, and the rest are clamped to the side
                // before the covered ranges are merged.
                if (to - from > 0.05) {
                    intervals.add(new double[] {Math.max(0, from), Math.min(length, to)});
                }
            }
            result.add(merge(intervals));
        }
        return result;
    }

    /**
     * Joins the points in order into a closed polygon; at least one point is required.
     */
    private static Area area(float[][] points) {
        GeneralPath path = new GeneralPath();
        path.moveTo(points[0][0], points[0][1]);
        for (int i = 1; i < points.length; i++) {
            path.lineTo(points[i][0], points[i][1]);
        }
        path.closePath();
        return new Area(path);
    }

    // The rooms at the level overlapping the bands or their close surroundings.
    static List<Room> roomsAlong(Collection<Room> allRooms, Level level, List<float[][]> bands) {
        // With no bands the stripe is empty and no room is returned.
        Area stripe = along(bands);
        java.util.List<Room> result = new ArrayList<Room>();
        if (stripe.isEmpty()) {
            return result;
        }
        for (Room room : allRooms) {
            // Rooms with fewer than three points have no area and are skipped.
            if (room.isAtLevel(level) && room.getPointCount() > 2) {
                Area area = area(room.getPoints());
                area.intersect(stripe);
                if (!area.isEmpty()) {
                    result.add(room);
                }
            }
        }
        return result;
    }

    static List<float[][]> removedBands(Plan plan) {
        List<float[][]> result = new ArrayList<float[][]>();
        for (Map.Entry<Wall, List<double[]>> entry : plan.pieces.entrySet()) {
            Wall wall = entry.getKey();
            double length = wall.getLength();
            // The gaps between kept pieces become bands, and subtract drops gaps of 1 or less;
            // moved ends beyond the original wall don't add to these bands.
            for (double[] gap : subtract(Collections.singletonList(new double[] {0, length}), entry.getValue())) {
                result.add(band(wall, gap[0], gap[1]));
            }
        }
        return result;
    }

    // The area of the bands grown by a stroke of width 4 around them.
    private static Area along(List<float[][]> bands) {
        // A stroke 4 wide adds about 2 around each band's outline, so rooms just beside the
        // removed wall also count.
        Area area = new Area();
        BasicStroke stroke = new BasicStroke(4);
        for (float[][] band : bands) {
            Area bandArea = area(band);
            area.add(bandArea);
            area.add(new Area(stroke.createStrokedShape(bandArea)));
        }
        return area;
    }

    static boolean isDoorOrWindow(HomePieceOfFurniture piece) {
        return piece instanceof HomeDoorOrWindow && !FREE_OPENING_ID.equals(piece.getCatalogId());
    }

    // The part of an opening's footprint lying in its wall, slightly shrunk, in plan coordinates.
    static float[][] wallBody(HomeDoorOrWindow piece) {
        float width = piece.getWidth();
        float depth = piece.getDepth();
        // The opening's part inside the wall, in local depth coordinates centred on the piece;
        // when the wall thickness ratio gives almost nothing, the whole depth is used.
        float top = depth * piece.getWallThickness();
        float bottom = -depth / 2 + depth * piece.getWallDistance();
        if (top < 0.001f) {
            top = depth;
            bottom = -depth / 2;
        }
        // Shrinking by at most 0.5 on each side keeps openings that only touch a band from
        // counting as hit; width 90, depth 20, ratio 0.5 and distance 0.25 give x from -44.5 to
        // 44.5 and y from -4.5 to 4.5.
        float jambs = (float) Math.min(0.5, width / 4);
        float pad = (float) Math.min(0.5, top / 4);
        float[][] body = {
                {-width / 2 + jambs, bottom + pad}, {width / 2 - jambs, bottom + pad},
                {width / 2 - jambs, bottom + top - pad}, {-width / 2 + jambs, bottom + top - pad}};
        // Rotates the body around the piece center.
        double cos = Math.cos(piece.getAngle());
        double sin = Math.sin(piece.getAngle());
        float[][] points = new float[4][];
        for (int i = 0; i < 4; i++) {
            points[i] = new float[] {
                    (float) (piece.getX() + body[i][0] * cos - body[i][1] * sin),
                    (float) (piece.getY() + body[i][0] * sin + body[i][1] * cos)};
        }
        return points;
    }

    // Sine of the largest angle between an opening and a band that may cut it.
    private static final double PARALLEL = Math.sin(Math.toRadians(10));

    static List<HomeDoorOrWindow> openingsHit(Collection<HomePieceOfFurniture> furniture,
                                              Level level, List<float[][]> bands) {
        List<HomeDoorOrWindow> result = new ArrayList<HomeDoorOrWindow>();
        if (bands.isEmpty()) {
            return result;
        }
        collectOpeningsHit(furniture, level, bands, result);
        return result;
    }

    private static void collectOpeningsHit(Collection<HomePieceOfFurniture> furniture,
                                           Level level, List<float[][]> bands,
                                           List<HomeDoorOrWindow> result) {
        for (HomePieceOfFurniture piece : furniture) {
            if (piece instanceof HomeFurnitureGroup) {
                // Groups are searched recursively, so openings nested in groups are found too.
                collectOpeningsHit(((HomeFurnitureGroup) piece).getFurniture(), level, bands, result);
                continue;
            }
            if (!isDoorOrWindow(piece) || piece.getLevel() != level) {
                continue;
            }
            HomeDoorOrWindow door = (HomeDoorOrWindow) piece;
            Area body = area(wallBody(door));
            double cos = Math.cos(door.getAngle());
            double sin = Math.sin(door.getAngle());
            for (float[][] band : bands) {
                // The first two corners of a band follow its length, so this is the band
                // direction; the cross product over the length is the sine of its angle to the
                // opening.
                double dx = band[1][0] - band[0][0];
                double dy = band[1][1] - band[0][1];
                double length = Math.hypot(dx, dy);
                // Only bands nearly parallel to the opening count.
                if (length < 1e-6 || Math.abs(cos * dy - sin * dx) / length > PARALLEL) {
                    continue;
                }
                Area area = new Area(body);
                area.intersect(area(band));
                if (!area.isEmpty()) {
                    result.add(door);
                    // An opening is listed once, at the first band it overlaps.
                    break;
                }
            }
        }
    }

    // The rooms around the given point of a wall.
    static List<Room> roomsAt(Collection<Room> allRooms, Level level, Wall wall, double param) {
        double length = wall.getLength();
        // A band 2 long on each side of the point, clamped to the wall; shorter than MIN_PIECE
        // after clamping gives no rooms.
        double start = Math.max(0, param - 2);
        double end = Math.min(length, param + 2);
        if (end - start < MIN_PIECE) {
            return new ArrayList<Room>();
        }
        return roomsAlong(allRooms, level, Collections.singletonList(band(wall, start, end)));
    }

    // The parts of the ranges outside the holes, those longer than 1 only.
    static List<double[]> subtract(List<double[]> ranges, List<double[]> holes) {
        List<double[]> result = new ArrayList<double[]>();
        for (double[] range : ranges) {
            List<double[]> pieces = new ArrayList<double[]>();
            pieces.add(range.clone());
            for (double[] hole : holes) {
                List<double[]> next = new ArrayList<double[]>();
                for (double[] piece : pieces) {
                    // Holes that only touch a piece leave it whole; a range [0, 100] with holes
                    // [0, 40] and [60, 100] gives [40, 60].
                    if (hole[1] <= piece[0] || hole[0] >= piece[1]) {
                        next.add(piece);
                        continue;
                    }
                    if (hole[0] > piece[0]) {
                        next.add(new double[] {piece[0], hole[0]});
                    }
                    if (hole[1] < piece[1]) {
                        next.add(new double[] {hole[1], piece[1]});
                    }
                }
                pieces = next;
            }
            for (double[] piece : pieces) {
                if (piece[1] - piece[0] > 1) {
                    result.add(piece);
                }
            }
        }
        return result;
    }

    // The removed side ranges of a room, read from its properties.
    static List<List<float[]>> readRemovedSides(Room room, float[] bounds) {
        return RoomOpenings.readRemovedSides(room, bounds);
    }

    /**
     * Adds the new side ranges to those already stored on the room and formats them all. added must
     * hold one list per side, four in all. A null read means nothing is stored yet.
     */
    static String writeRemovedSides(Room room, float[] bounds, List<List<double[]>> added) {
        // Stored ranges come back as floats and are widened so they can be merged with the new
        // ones.
        List<List<float[]>> current = readRemovedSides(room, bounds);
        List<List<double[]>> merged = new ArrayList<List<double[]>>();
        for (int band = 0; band < 4; band++) {
            List<double[]> intervals = new ArrayList<double[]>();
            if (current != null) {
                for (float[] interval : current.get(band)) {
                    intervals.add(new double[] {interval[0], interval[1]});
                }
            }
            intervals.addAll(added.get(band));
            merged.add(intervals);
        }
        return formatRemovedSides(bounds, merged);
    }

    static String formatRemovedSides(float[] bounds, List<List<double[]>> merged) {
        StringBuilder result = new StringBuilder();
        for (int band = 0; band < 4; band++) {
            float length = sideLength(bounds, band);
            // merge runs on a copy of each side's list, so the caller's lists keep their order;
            // starts and ends are written after merging, per side in order.
            for (double[] interval : merge(new ArrayList<double[]>(merged.get(band)))) {
                if (result.length() > 0) {
                    result.append(';');
                }
                // Each range is written as side:start:end, with S for a start within SAME of the
                // side start and E for an end within SAME of the side length; side 1 of length 300
                // with [0.2, 120.456] gives 1:S:120.46. Null when no side has a range.
                result.append(band).append(':')
                        .append(interval[0] <= SAME ? "S" : format(interval[0])).append(':')
                        .append(interval[1] >= length - SAME ? "E" : format(interval[1]));
            }
        }
        return result.length() > 0 ? result.toString() : null;
    }

    private static String format(double value) {
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale.
        return String.format(Locale.ROOT, "%.2f", value);
    }
}

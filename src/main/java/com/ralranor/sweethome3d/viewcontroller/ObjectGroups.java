package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.Camera;
import com.ralranor.sweethome3d.model.Compass;
import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.HomeFurnitureGroup;
import com.ralranor.sweethome3d.model.HomeObject;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Label;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.Wall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Hierarchical groups of plan objects. The group of an object is a path of group
 * ids separated by slashes, stored in the object property {@value #PROPERTY}.
 * Objects without a path are ungrouped.
 */
public final class ObjectGroups {
    /** Property that stores the path. */
    public static final String PROPERTY = "zavia.group";

    /** Shared empty path. */
    private static final String[] NONE = new String[0];

    private ObjectGroups() {
    }

    /**
     * Returns whether an object participates in groups.
     */
    public static boolean isGroupable(Object object) {
        return (object instanceof HomeObject)
            && (object instanceof Selectable)
            // Cameras and compasses are never grouped.
            && !(object instanceof Compass)
            && !(object instanceof Camera);
    }

    /**
     * Returns the path of an object, or the empty path if it is ungrouped or is
     * not a {@code HomeObject}.
     */
    public static String[] getPath(Object object) {
        if (!(object instanceof HomeObject)) {
            return NONE;
        }
        String value = ((HomeObject) object).getProperty(PROPERTY);
        if (value == null || value.length() == 0) {
            return NONE;
        }
        // String.split drops trailing empty strings, so "a/b/" yields two segments and never an
        // empty last one.
        return value.split("/");
    }

    /**
     * Assigns or clears the path of an object.
     */
    static void setPath(Object object, String[] path) {
        if (object instanceof HomeObject) {
            ((HomeObject) object).setProperty(PROPERTY,
                path == null || path.length == 0 ? null : join(path));
        }
    }

    /** Joins a path into a string (a/b/c). */
    static String join(String[] path) {
        StringBuilder builder = new StringBuilder();
        for (String segment : path) {
            if (builder.length() > 0) {
                builder.append('/');
            }
            builder.append(segment);
        }
        return builder.toString();
    }

    /** Generates a new random group id. */
    static String newId() {
        // UUID.toString is 8-4-4-4-12 hex groups, so the first 13 chars are 8 hex digits, a hyphen
        // and 4 hex digits. The id never holds a slash, so join and split round-trip it.
        return "grupo-" + UUID.randomUUID().toString().substring(0, 13);
    }

    /**
     * Indicates whether a path starts with a given context (a path also starts
     * with itself, and every path starts with a {@code null} context).
     */
    public static boolean startsWith(String[] path, String[] context) {
        // Callers pass null for "no context", which matches everything. An empty context also
        // matches any path through the loop below.
        if (context == null) {
            return true;
        }
        // The path must not be null; getPath never returns null.
        if (path.length < context.length) {
            return false;
        }
        for (int i = 0; i < context.length; i++) {
            if (!path[i].equals(context[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns whether an object is inside the current context. Without context,
     * every object is inside.
     */
    public static boolean isInContext(Object object, String[] context) {
        return context == null || startsWith(getPath(object), context);
    }

    /**
     * Group unit of an object: its path cut one level below the context.
     *
     * @return unit ({@code ctx..+1}) or {@code null} when it is outside the context
     *         or not deeper than it.
     */
    public static String[] getUnit(Object object, String[] context) {
        String[] path = getPath(object);
        // With no context the unit is the top-level group id alone.
        int depth = context == null ? 0 : context.length;
        // Example: context [a], path [a,b,c] gives unit [a,b]. Path [a] gives null, because the
        // object sits directly in the context and counts as ungrouped at that level.
        if (!startsWith(path, context) || path.length <= depth) {
            return null;
        }
        return Arrays.copyOf(path, depth + 1);
    }

    /** Returns the items whose path starts with the given unit. */
    public static <T> List<T> getMembers(Collection<T> items, String[] unit) {
        List<T> members = new ArrayList<T>();
        for (T item : items) {
            // A null or empty unit matches every item.
            if (startsWith(getPath(item), unit)) {
                members.add(item);
            }
        }
        return members;
    }

    /**
     * Expands a selection within a context: each selected grouped object brings
     * all the items of its unit, ungrouped objects stay as they are, and objects
     * outside the context are dropped.
     */
    public static List<Selectable> expand(List<? extends Selectable> selection,
                                          Collection<? extends Selectable> items, String[] context) {
        Set<Selectable> expanded = new LinkedHashSet<Selectable>();
        // Keyed by the joined unit so each unit's members are scanned once, however many of them
        // are selected.
        Map<String, Boolean> expandedUnits = new HashMap<String, Boolean>();
        for (Selectable item : selection) {
            if (!isInContext(item, context)) {
                continue;
            }
            String[] unit = getUnit(item, context);
            if (unit == null) {
                expanded.add(item);
                continue;
            }
            String key = join(unit);
            if (!expandedUnits.containsKey(key)) {
                expandedUnits.put(key, Boolean.TRUE);
                // The selected item goes in before its members, and LinkedHashSet keeps the first
                // insertion order and drops duplicates.
                expanded.add(item);
                // Members come from items, so a selected object missing from items is still kept.
                // Members always lie inside the context because the unit starts with it.
                for (Selectable member : items) {
                    if (startsWith(getPath(member), unit)) {
                        expanded.add(member);
                    }
                }
            }
        }
        return new ArrayList<Selectable>(expanded);
    }

    /** Units represented in a selection: each ungrouped object once, and each
     * group unit once as its path. Objects outside the context are ignored. */
    public static List<Object> getUnits(List<? extends Selectable> selection, String[] context) {
        Map<String, Object> unique = new LinkedHashMap<String, Object>();
        for (Selectable item : selection) {
            if (!isInContext(item, context)) {
                continue; // objects outside the context are skipped
            }
            String[] unit = getUnit(item, context);
            if (unit == null) {
                // The "item:" and "group:" prefixes keep single objects and group units from
                // sharing a key. Objects are told apart by identity rather than equals.
                unique.put("item:" + System.identityHashCode(item), item);
            } else {
                unique.put("group:" + join(unit), unit);
            }
        }
        return new ArrayList<Object>(unique.values());
    }

    /** Path of the group unit if the selection consists of that single unit;
     * otherwise {@code null}. */
    public static String[] getSingleGroup(List<? extends Selectable> selection, String[] context) {
        List<Object> units = getUnits(selection, context);
        // An empty selection, a single ungrouped object or several units all give null.
        if (units.size() == 1 && units.get(0) instanceof String[]) {
            return (String[]) units.get(0);
        }
        return null;
    }

    /** Gives copied objects new group ids so that copies are not linked to the
     * originals, collapses levels that hold a single element, then prefixes the
     * paths with the paste context. */
    public static void relinkCopies(Collection<? extends Selectable> copied, String[] pastedUnder) {
        // Map each original group id to one new id shared by all copies.
        Map<String, String> idMap = new HashMap<String, String>();
        Map<Selectable, String[]> assignment = new LinkedHashMap<Selectable, String[]>();
        for (Selectable item : copied) {
            // Cameras, compasses and non-HomeObjects are left out, so their group property is not
            // touched.
            if (!isGroupable(item)) {
                continue;
            }
            String[] path = getPath(item).clone();
            for (int depth = 0; depth < path.length; depth++) {
                // One original id maps to one new id at every depth and for every copy. Example:
                // originals [g1,g2] and [g1] become [n1,n2] and [n1], so the copies stay together
                // but apart from the originals.
                String copyId = idMap.get(path[depth]);
                if (copyId == null) {
                    copyId = newId();
                    idMap.put(path[depth], copyId);
                }
                path[depth] = copyId;
            }
            // Ungrouped copies are kept with an empty path so they still get the paste prefix
            // below. An empty path adds nothing to the counts in collapse.
            assignment.put(item, path);
        }
        // Collapsing before prefixing means levels of the paste context itself are never removed.
        collapse(assignment);
        // Prefix with the paste context and assign the paths.
        for (Map.Entry<Selectable, String[]> entry : assignment.entrySet()) {
            String[] path = entry.getValue();
            // Example: pastedUnder [p] and path [n1] give [p,n1]. An empty path with a prefix puts
            // the copy directly in the paste context.
            if (pastedUnder != null && pastedUnder.length > 0) {
                String[] full = Arrays.copyOf(pastedUnder, pastedUnder.length + path.length);
                System.arraycopy(path, 0, full, pastedUnder.length, path.length);
                path = full;
            }
            setPath(entry.getKey(), path);
        }
    }

    /** Repeatedly removes path levels that have a single child. */
    static void collapse(Map<Selectable, String[]> assignment) {
        boolean collapsed = true;
        // Each pass removes at most one level and then recounts, because a removal changes every
        // prefix under it. It ends because each removal shortens at least one path.
        while (collapsed) {
            collapsed = false;
            // Count distinct children under each prefix: sub-groups and objects.
            // A prefix with a single child retires its level.
            Map<String, Set<String>> children = new HashMap<String, Set<String>>();
            for (Map.Entry<Selectable, String[]> entry : assignment.entrySet()) {
                String[] path = entry.getValue();
                // Each prefix of length level gets one child entry: the next id while the path
                // goes deeper, or the object itself at the full length. Example: a single copy
                // with path [x] leaves "x" one child, so that copy ends up ungrouped.
                for (int level = 1; level <= path.length; level++) {
                    String prefix = join(Arrays.copyOf(path, level));
                    Set<String> childSet = children.get(prefix);
                    if (childSet == null) {
                        childSet = new LinkedHashSet<String>();
                        children.put(prefix, childSet);
                    }
                    childSet.add(level < path.length
                        // Group child: child id.
                        ? "g:" + path[level]
                        // Entry itself: its own identity, unique.
                        : "i:" + System.identityHashCode(entry.getKey()));
                }
            }
            // HashMap order decides which single-child prefix goes first. The loop keeps going
            // until none is left.
            for (Map.Entry<String, Set<String>> entry : children.entrySet()) {
                if (entry.getValue().size() > 1) {
                    continue;
                }
                // The key was built by join, so splitting restores the ids.
                String[] split = entry.getKey().split("/");
                // Remove the prefix's last id from every path under it.
                for (Map.Entry<Selectable, String[]> inner : assignment.entrySet()) {
                    String[] path = inner.getValue();
                    if (startsWith(path, split)) {
                        // Drops the prefix's last id at index split.length-1. Example: path
                        // [a,b,c] with prefix [a,b] becomes [a,c].
                        String[] repaired = new String[path.length - 1];
                        System.arraycopy(path, 0, repaired, 0, split.length - 1);
                        System.arraycopy(path, split.length, repaired, split.length - 1,
                            path.length - split.length);
                        inner.setValue(repaired);
                    }
                }
                collapsed = true;
                // The counts are stale after a removal, so the scan restarts with a fresh pass.
                break;
            }
        }
    }

    /** Geometry snapshot of objects, used to restore them. */
    static final class Geometry {
        /**
         * Insertion order is capture order, and restore follows it, so a group is restored before
         * its own pieces.
         */
        private final Map<Object, Object[]> states = new LinkedHashMap<Object, Object[]>();

        Geometry(Collection<? extends Selectable> scope) {
            for (Selectable item : scope) {
                capture(item);
            }
        }

        private void capture(Object o) {
            if (o instanceof HomePieceOfFurniture) {
                HomePieceOfFurniture piece = (HomePieceOfFurniture)o;
                // Index layout: 0 x, 1 y, 2 angle, 3-5 width, depth, height, 6 elevation, 7-9 plan
                // sizes, 10-11 properties. restore reads the same indices, so both must change
                // together.
                states.put(piece, new Object[] {
                    piece.getX(), piece.getY(), piece.getAngle(),
                    piece.getWidth(), piece.getDepth(), piece.getHeight(), piece.getElevation(),
                    piece.getWidthInPlan(), piece.getDepthInPlan(), piece.getHeightInPlan(),
                    // Room and room anchor properties of the piece.
                    piece.getProperty("zavia.room"), piece.getProperty("zavia.roomAnchor")});
                // Recursion captures the pieces of nested groups at every depth.
                if (piece instanceof HomeFurnitureGroup) {
                    // Capture each piece of the group too.
                    for (HomePieceOfFurniture part : ((HomeFurnitureGroup)piece).getFurniture()) {
                        capture(part);
                    }
                }
            } else if (o instanceof Wall) {
                Wall wall = (Wall)o;
                states.put(wall, new Object[] {wall.getXStart(), wall.getYStart(), wall.getXEnd(), wall.getYEnd(), wall.getThickness()});
            } else if (o instanceof Room) {
                // Index layout: 0 points, 1-2 name offsets, 3-4 area offsets, 5 property, as read
                // back in restore.
                Room room = (Room)o;
                // zavia.removedWalls is part of the room state.
                states.put(room, new Object[] {room.getPoints(), room.getNameXOffset(), room.getNameYOffset(),
                    room.getAreaXOffset(), room.getAreaYOffset(), room.getProperty("zavia.removedWalls")});
            } else if (o instanceof Polyline) {
                Polyline poly = (Polyline)o;
                // zavia.vao is part of the polyline state.
                states.put(poly, new Object[] {poly.getPoints(), poly.getProperty("zavia.vao")});
            } else if (o instanceof DimensionLine) {
                DimensionLine dim = (DimensionLine)o;
                states.put(dim, new Object[] {dim.getXStart(), dim.getYStart(), dim.getXEnd(), dim.getYEnd(), dim.getOffset()});
            } else if (o instanceof Label) {
                Label label = (Label)o;
                states.put(label, new Object[] {label.getX(), label.getY(), label.getAngle()});
            }
        }

        Object[] get(Object o) {
            return states.get(o);
        }

        /** Restores all captured state. */
        void restore() {
            for (Map.Entry<Object, Object[]> entry : states.entrySet()) {
                restore(entry.getKey(), entry.getValue());
            }
        }

        /**
         * Values were autoboxed at capture, and each cast must match the type stored at the same
         * index.
         */
        private static void restore(Object o, Object[] a) {
            if (o instanceof HomePieceOfFurniture) {
                HomePieceOfFurniture piece = (HomePieceOfFurniture)o;
                // Angle and size are restored before the position.
                piece.setAngle((Float)a[2]);
                // A piece that is not resizable keeps its current size.
                if (piece.isResizable()) {
                    piece.setWidth((Float)a[3]);
                    piece.setDepth((Float)a[4]);
                    piece.setHeight((Float)a[5]);
                }
                piece.setX((Float)a[0]);
                piece.setY((Float)a[1]);
                piece.setElevation((Float)a[6]);
                // Plan dimensions only for pieces that are not groups.
                if (!(piece instanceof HomeFurnitureGroup)) {
                    // The Float unboxes, so this compares values. The setter runs only on a
                    // change.
                    if (piece.getWidthInPlan() != (Float)a[7]) {
                        piece.setWidthInPlan((Float)a[7]);
                    }
                    if (piece.getDepthInPlan() != (Float)a[8]) {
                        piece.setDepthInPlan((Float)a[8]);
                    }
                    if (piece.getHeightInPlan() != (Float)a[9]) {
                        piece.setHeightInPlan((Float)a[9]);
                    }
                }
                piece.setProperty("zavia.room", (String)a[10]);
                piece.setProperty("zavia.roomAnchor", (String)a[11]);
            } else if (o instanceof Wall) {
                Wall wall = (Wall)o;
                wall.setXStart((Float)a[0]);
                wall.setYStart((Float)a[1]);
                wall.setXEnd((Float)a[2]);
                wall.setYEnd((Float)a[3]);
                wall.setThickness((Float)a[4]);
            } else if (o instanceof Room) {
                Room room = (Room)o;
                room.setPoints((float[][])a[0]);
                room.setNameXOffset((Float)a[1]);
                room.setNameYOffset((Float)a[2]);
                room.setAreaXOffset((Float)a[3]);
                room.setAreaYOffset((Float)a[4]);
                room.setProperty("zavia.removedWalls", (String)a[5]);
            } else if (o instanceof Polyline) {
                Polyline poly = (Polyline)o;
                poly.setPoints((float[][])a[0]);
                poly.setProperty("zavia.vao", (String)a[1]);
            } else if (o instanceof DimensionLine) {
                DimensionLine dim = (DimensionLine)o;
                dim.setXStart((Float)a[0]);
                dim.setYStart((Float)a[1]);
                dim.setXEnd((Float)a[2]);
                dim.setYEnd((Float)a[3]);
                dim.setOffset((Float)a[4]);
            } else if (o instanceof Label) {
                Label label = (Label)o;
                label.setX((Float)a[0]);
                label.setY((Float)a[1]);
                // Guard snapshots without an angle.
                if (a.length > 2) {
                    label.setAngle((Float)a[2]);
                }
            }
        }
    }
}

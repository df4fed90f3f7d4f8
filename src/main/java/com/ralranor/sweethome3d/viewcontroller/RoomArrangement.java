/*
 * Keeps a room's furniture in place relative to its walls when the room's bounds change. capture
 * collects the pieces on the room's level that belong to the room, keeps doors and windows apart,
 * and groups the remaining pieces into clusters by nearness or shared group unit. For each cluster
 * and axis it records an anchor (low wall, high wall, center or ratio of free space), reusing a
 * stored relation string if it still matches. plan places every cluster against new bounds, treats
 * outside furniture newly covered by the room as fixed obstacles, and pushes clusters apart or out
 * of door passages, or sets a refusal key. apply moves pieces by the planned shifts, keepRelations
 * stores the relations, and ArrangementEdit must be built afterwards because it reads the current
 * state as the redo state.
 */
package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.MovementLock;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.RoomOpenings;
import com.ralranor.sweethome3d.model.UserPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

/**
 * Only static helpers and nested types live here; the private constructor keeps the class from
 * being instantiated.
 */
final class RoomArrangement {

    /**
     * Piece property holding a cluster's serialized relation, in the format written by
     * writeRelation and checked by readStoredRelation.
     */
    static final String PROPERTY = "zavia.roomAnchor";

    /**
     * A cluster whose edge is at most this far from a wall, and not mostly facing openings, is
     * anchored to that wall.
     */
    static final float WALL_REACH = 30f;
    /**
     * A cluster whose center is within this distance of the room's center on an axis is anchored
     * to the center.
     */
    static final float CENTER_REACH = 2f;
    /**
     * Margin given to near when clustering, so boxes with a gap smaller than this join one
     * cluster.
     */
    static final float CLUSTER_GAP = 1f;
    /**
     * Upper limit of a door passage's depth; the real depth is the smaller of this and the door
     * width.
     */
    static final float PASSAGE_DEPTH = 90f;
    private static final float TOLERANCE = 0.5f;
    /**
     * Extra gap left between two boxes after push separates them.
     */
    static final float PUSH_CLEARANCE = 2f;
    /**
     * Upper bound on successful pushes in plan before a remaining conflict becomes a refusal.
     */
    private static final int MAX_STEPS = 80;
    /**
     * First field of a stored relation; a string with another version is ignored and the relation
     * is inferred again.
     */
    private static final String VERSION = "1";

    /**
     * Anchor codes per axis: distance from the low wall, distance from the high wall, offset from
     * the center, or fraction of the free space.
     */
    static final char LOW = 'L';
    static final char HIGH = 'H';
    static final char CENTER = 'C';
    static final char RATIO = 'R';

    /**
     * Refusal keys; plan stores one of them followed by the involved cluster names, each name
     * preceded by SEPARATOR.
     */
    static final String TOO_BIG = "roomArrangement.refusal.TOO_BIG";
    static final String LOCKED = "roomArrangement.refusal.LOCKED";
    static final String OUTSIDE_GROUP = "roomArrangement.refusal.OUTSIDE_GROUP";
    static final String NO_SPACE = "roomArrangement.refusal.NO_SPACE";
    static final String PASSAGE = "roomArrangement.refusal.PASSAGE";

    /**
     * Control character that joins a refusal key and the cluster names in Plan.refusal.
     */
    static final char SEPARATOR = (char) 1;

    private RoomArrangement() {
    }

    /**
     * Returns the piece's plan box as {minX, minY, maxX, maxY}; this layout, with the low
     * coordinate at axis and the high one at axis + 2, is used for every box in this class.
     */
    private static float[] getPlanBounds(HomePieceOfFurniture piece) {
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (float[] p : piece.getPoints()) {
            b[0] = Math.min(b[0], p[0]);
            b[1] = Math.min(b[1], p[1]);
            b[2] = Math.max(b[2], p[0]);
            b[3] = Math.max(b[3], p[1]);
        }
        return b;
    }

    /**
     * Smallest box holding both boxes, as a new array.
     */
    private static float[] union(float[] a, float[] b) {
        return new float[]{Math.min(a[0], b[0]), Math.min(a[1], b[1]),
                Math.max(a[2], b[2]), Math.max(a[3], b[3])};
    }

    /**
     * Tests whether the boxes overlap once each is widened by margin, with strict comparisons. A
     * positive margin accepts gaps smaller than it, zero needs true overlap, and a negative one
     * needs overlap deeper than its size. Example: [0,0,10,10] and [10,0,20,10] touch; with margin
     * -0.5 the test 10 + 0.5 < 10 fails, so touching boxes do not collide.
     */
    private static boolean near(float[] a, float[] b, float margin) {
        return a[0] - margin < b[2] && b[0] - margin < a[2]
                && a[1] - margin < b[3] && b[1] - margin < a[3];
    }

    /**
     * Builds the snapshot plan works from. Pieces are grouped into clusters so furniture standing
     * together keeps its arrangement, and each cluster gets its anchors, its inside flags and a
     * fixed reason when it may not move.
     */
    static Base capture(Home home, Room room, float[] bounds, Editable selection) {
        Base base = new Base(home, room, bounds);

        List<HomePieceOfFurniture> pieces = new ArrayList<HomePieceOfFurniture>();
        for (HomePieceOfFurniture piece : home.getFurniture()) {
            if (piece.getLevel() != room.getLevel()) {
                continue;
            }
            // A piece tagged with the room's id belongs to it; an untagged piece with no owner
            // from RoomContents is assigned by evaluation, which is never done for doors and
            // windows.
            boolean belongs = room.getId().equals(piece.getProperty("zavia.room"));
            if (!belongs && RoomContents.getOwner(home, piece) == null
                    && !(piece instanceof HomeDoorOrWindow)) {
                belongs = RoomContents.evaluate(home, piece) == room;
            }
            if (!belongs) {
                continue;
            }
            if (piece instanceof HomeDoorOrWindow) {
                base.doors.add((HomeDoorOrWindow) piece);
            } else {
                pieces.add(piece);
            }
        }

        // Every piece starts as the root of its own union-find set, and its plan box is computed
        // once for the pair tests below.
        int n = pieces.size();
        int[] parent = new int[n];
        float[][] boxes = new float[n][];
        for (int i = 0; i < n; i++) {
            parent[i] = i;
            boxes[i] = getPlanBounds(pieces.get(i));
        }

        // Group unit of each piece, taken relative to the room's group path and joined to one
        // string so equal units compare with equals; null means no unit.
        String[] path = ObjectGroups.getPath(room);
        String[] units = new String[n];
        for (int i = 0; i < n; i++) {
            String[] unit = ObjectGroups.getUnit(pieces.get(i), path);
            units[i] = unit == null ? null : ObjectGroups.join(unit);
        }

        // Union-find: pieces close to each other or in the same group unit form one cluster
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                if (near(boxes[i], boxes[j], CLUSTER_GAP)
                        || units[i] != null && units[i].equals(units[j])) {
                    int ri = find(parent, i);
                    int rj = find(parent, j);
                    if (ri != rj) {
                        // The larger root is attached to the smaller, so each root is the lowest
                        // index of its set.
                        parent[Math.max(ri, rj)] = Math.min(ri, rj);
                    }
                }
            }
        }

        // Clusters are keyed by root; the LinkedHashMap keeps them in the order their first piece
        // appears in the furniture list.
        Map<Integer, Cluster> groups = new LinkedHashMap<Integer, Cluster>();
        for (int i = 0; i < n; i++) {
            int r = find(parent, i);
            Cluster cluster = groups.get(r);
            if (cluster == null) {
                cluster = new Cluster();
                groups.put(r, cluster);
            }
            cluster.pieces.add(pieces.get(i));
            cluster.bounds = cluster.bounds == null ? boxes[i] : union(cluster.bounds, boxes[i]);
        }

        for (Cluster cluster : groups.values()) {
            // positions and oldRelations run parallel to pieces and are what apply, Base.restore
            // and ArrangementEdit go back to.
            int size = cluster.pieces.size();
            cluster.positions = new float[size][];
            cluster.oldRelations = new String[size];
            for (int i = 0; i < size; i++) {
                HomePieceOfFurniture piece = cluster.pieces.get(i);
                cluster.positions[i] = new float[]{piece.getX(), piece.getY()};
                cluster.oldRelations[i] = piece.getProperty(PROPERTY);
                // One locked piece, or one piece the selection does not allow editing, makes the
                // whole cluster fixed. The first reason found is kept, and per piece the lock is
                // checked before the selection; a null selection allows every piece.
                if (cluster.fixed == null) {
                    if (MovementLock.isMovementBlocked(home, piece)) {
                        cluster.fixed = LOCKED;
                    } else if (selection != null && !selection.isEditable(piece)) {
                        cluster.fixed = OUTSIDE_GROUP;
                    }
                }
            }

            // An axis counts as inside when the cluster lies within the room bounds on it, give or
            // take TOLERANCE; only inside axes are clamped, size-checked and kept within bounds
            // when pushed.
            for (int axis = 0; axis < 2; axis++) {
                cluster.inside[axis] = cluster.bounds[axis] >= bounds[axis] - TOLERANCE
                        && cluster.bounds[axis + 2] <= bounds[axis + 2] + TOLERANCE;
            }
            // A valid stored relation wins over inference, and writeRelation then rewrites it in
            // its rounded form.
            if (!readStoredRelation(cluster, bounds)) {
                inferRelation(room, cluster, bounds);
            }
            cluster.relation = writeRelation(cluster);
            base.clusters.add(cluster);
        }

        return base;
    }

    /**
     * Finds the root, halving the path on the way so later lookups are shorter.
     */
    private static int find(int[] parent, int i) {
        while (parent[i] != i) {
            parent[i] = parent[parent[i]];
            i = parent[i];
        }
        return i;
    }

    // Accepts a stored relation only if all pieces share it and it still matches the current position
    private static boolean readStoredRelation(Cluster cluster, float[] bounds) {
        // Every cluster holds at least one piece, so index 0 exists.
        String stored = cluster.oldRelations[0];
        if (stored == null) {
            return false;
        }
        for (String other : cluster.oldRelations) {
            if (!stored.equals(other)) {
                return false;
            }
        }
        String[] fields = stored.split(";");
        // Expects exactly three fields, "version;anchor:value;anchor:value", with the current
        // version.
        if (fields.length != 3 || !VERSION.equals(fields[0])) {
            return false;
        }
        try {
            for (int axis = 0; axis < 2; axis++) {
                String[] part = fields[axis + 1].split(":");
                if (part.length != 2 || part[0].length() != 1 || "LHCR".indexOf(part[0].charAt(0)) < 0) {
                    return false;
                }
                cluster.anchor[axis] = part[0].charAt(0);
                cluster.value[axis] = Float.parseFloat(part[1]);
                float size = cluster.bounds[axis + 2] - cluster.bounds[axis];
                // Places the cluster with the stored anchor in the current bounds; if that lands
                // more than TOLERANCE away from its real low edge, the piece was moved since and
                // the relation is stale. Example: "1;L:20;C:0" needs the cluster's low x within
                // 0.5 of bounds[0] + 20.
                float computed = place(cluster.anchor[axis], cluster.value[axis], bounds[axis],
                        bounds[axis + 2], size, 1, cluster.inside[axis]);
                if (Math.abs(computed - cluster.bounds[axis]) > TOLERANCE) {
                    return false;
                }
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    // Format: version;anchorX:valueX;anchorY:valueY
    private static String writeRelation(Cluster cluster) {
        // Each value is rounded by round, so a re-read string matches the string written.
        return VERSION + ";" + cluster.anchor[0] + ":" + round(cluster.value[0])
                + ";" + cluster.anchor[1] + ":" + round(cluster.value[1]);
    }

    /**
     * Keeps five decimals and drops the fraction when the result is whole: 12.0 gives "12",
     * 0.3333333 gives "0.33333".
     */
    private static String round(float value) {
        float rounded = Math.round(value * 100000) / 100000f;
        return rounded == (long) rounded ? String.valueOf((long) rounded) : String.valueOf(rounded);
    }

    /**
     * Picks an anchor on each axis from the cluster's distances to both walls of the current
     * bounds. A wall within WALL_REACH wins unless openings face the cluster there; if both walls
     * reach, the nearer wins and ties go to the low wall. A cluster sticking past a wall has a
     * negative distance and still reaches it.
     */
    private static void inferRelation(Room room, Cluster cluster, float[] bounds) {
        for (int axis = 0; axis < 2; axis++) {
            float low = bounds[axis];
            float high = bounds[axis + 2];
            float pieceLow = cluster.bounds[axis];
            float pieceHigh = cluster.bounds[axis + 2];
            float fromLow = pieceLow - low;
            float fromHigh = high - pieceHigh;
            boolean lowReaches = fromLow <= WALL_REACH && !isOpenInFront(room, bounds, axis, cluster.bounds);
            boolean highReaches = fromHigh <= WALL_REACH && !isOpenInFront(room, bounds, axis + 2, cluster.bounds);
            // Example on x with bounds 0..400: a cluster at 10..110 gets L:10; one at 150..250
            // gets C:0; one at 100..200 is centered 50 off, so it gets R with 100 / 300 = 0.33333.
            float centerDelta = (pieceLow + pieceHigh) / 2 - (low + high) / 2;

            if (lowReaches && (!highReaches || fromLow <= fromHigh + 0.001f)) {
                cluster.anchor[axis] = LOW;
                cluster.value[axis] = fromLow;
            } else if (highReaches) {
                cluster.anchor[axis] = HIGH;
                cluster.value[axis] = fromHigh;
            } else if (Math.abs(centerDelta) <= CENTER_REACH) {
                cluster.anchor[axis] = CENTER;
                cluster.value[axis] = centerDelta;
            } else {
                float free = high - low - (pieceHigh - pieceLow);
                cluster.anchor[axis] = RATIO;
                // When the cluster takes up the full width there is no free space to divide, so
                // the ratio falls back to one half; otherwise it is clamped to 0..1.
                cluster.value[axis] = free > 0.01f ? Math.max(0, Math.min(1, fromLow / free)) : 0.5f;
            }
        }
    }

    // True if at least half of the piece's extent along the given edge faces openings
    private static boolean isOpenInFront(Room room, float[] bounds, int edge, float[] pieceBounds) {
        // Translates the bounds edge index into the orientation code taken by
        // RoomOpenings.openedAlongAxis.
        int orientation = edge == 0 ? 3
                : edge == 1 ? 0
                : edge == 2 ? 1
                : 2;
        List<float[]> openings = RoomOpenings.openedAlongAxis(room, bounds, orientation);
        if (openings.isEmpty()) {
            return false;
        }
        // Edges 0 and 2 are the x walls, so their extent runs along y; edges 1 and 3 run along x.
        int alongAxis = edge % 2 == 0 ? 1 : 0;
        // The piece's extent is clipped to the room; if under 0.01 of it remains, nothing can face
        // the wall.
        float low = Math.max(pieceBounds[alongAxis], bounds[alongAxis]);
        float high = Math.min(pieceBounds[alongAxis + 2], bounds[alongAxis + 2]);
        if (high - low < 0.01f) {
            return false;
        }
        float opened = 0;
        // Sums how much of the clipped extent each opening interval covers. Example: a piece
        // spanning y 100..200 and an opening 120..170 give 50, which meets the half of 100, so the
        // wall counts as open.
        for (float[] interval : openings) {
            opened += Math.max(0, Math.min(high, interval[1]) - Math.max(low, interval[0]));
        }
        return opened >= (high - low) / 2;
    }

    /**
     * Returns the new low coordinate of a box of the given size along one axis. HIGH keeps the gap
     * between the box's high side and the high wall, and RATIO scales the free space, floored at
     * zero. Example: R 0.33333 with bounds 0..500 and size 100 gives 0 + 0.33333 * 400 = 133.3.
     * Every caller in this class passes factor 1.
     */
    private static float place(char anchor, float value, float boundsLow, float boundsHigh,
                               float size, double factor, boolean clamp) {
        float low;
        switch (anchor) {
            case LOW:
                low = boundsLow + value;
                break;
            case HIGH:
                low = boundsHigh - value - size;
                break;
            case CENTER:
                low = (float) ((boundsLow + boundsHigh) / 2 + value * factor - size / 2);
                break;
            default:
                low = boundsLow + value * Math.max(0, boundsHigh - boundsLow - size);
                break;
        }
        // Clamping needs the box to fit the bounds, otherwise the min and max would contradict
        // each other.
        if (clamp && size <= boundsHigh - boundsLow + TOLERANCE) {
            low = Math.max(boundsLow, Math.min(low, boundsHigh - size));
        }
        return low;
    }


    /**
     * Places each cluster against newBounds, then removes overlaps and blocked passages step by
     * step. The returned plan holds either a refusal or one shift per cluster of the base; on
     * refusal the shifts stay zero.
     */
    static Plan plan(Base base, float[] newBounds) {
        Plan plan = new Plan(base, newBounds);

        int count = base.clusters.size();
        float[][] moved = new float[count][];
        for (int i = 0; i < count; i++) {
            Cluster cluster = base.clusters.get(i);
            // The box is cloned so cluster.bounds stays the captured box, which the shifts at the
            // end are measured from.
            float[] box = cluster.bounds.clone();
            if (cluster.fixed == null) {
                for (int axis = 0; axis < 2; axis++) {
                    float size = box[axis + 2] - box[axis];
                    // A cluster that fits its axis now but would be wider than the new room there
                    // is refused.
                    if (cluster.inside[axis]
                            && size > newBounds[axis + 2] - newBounds[axis] + TOLERANCE) {
                        plan.refusal = TOO_BIG + SEPARATOR + cluster.getName();
                        return plan;
                    }
                    float low = place(cluster.anchor[axis], cluster.value[axis],
                            newBounds[axis], newBounds[axis + 2], size, 1, cluster.inside[axis]);
                    box[axis] = low;
                    box[axis + 2] = low + size;
                }
            } else if (!isInside(box, newBounds, cluster.inside)) {
                plan.refusal = cluster.fixed + SEPARATOR + cluster.getName();
                return plan;
            }
            moved[i] = box;
        }

        List<Cluster> all = new ArrayList<Cluster>(base.clusters);
        List<float[]> allBoxes = new ArrayList<float[]>();
        for (float[] box : moved) {
            allBoxes.add(box);
        }
        // Furniture outside the room that the new bounds reach acts as fixed obstacles
        for (HomePieceOfFurniture piece : base.home.getFurniture()) {
            if (piece.getLevel() == base.room.getLevel()
                    && !(piece instanceof HomeDoorOrWindow) && !contains(base, piece)) {
                float[] box = getPlanBounds(piece);
                // Only pieces that overlap the new bounds and did not already overlap the old
                // bounds by more than TOLERANCE become obstacles. They are marked LOCKED so push
                // never moves them, and they come after the room's clusters in both lists.
                if (near(box, newBounds, 0) && !near(box, base.bounds, -TOLERANCE)) {
                    Cluster fixed = new Cluster();
                    fixed.pieces.add(piece);
                    fixed.bounds = box;
                    fixed.fixed = LOCKED;
                    fixed.external = true;
                    all.add(fixed);
                    allBoxes.add(box.clone());
                }
            }
        }

        // Passages are built once from the door positions and kept fixed while clusters are
        // pushed.
        List<float[]> passages = getPassages(base, newBounds, all, allBoxes);

        // Each loop resolves the first conflict found; a failed push or running past MAX_STEPS
        // ends in a refusal naming the cluster, plus the other cluster for an overlap.
        int step = 0;
        while (true) {
            int[] conflict = findConflict(all, allBoxes, passages);
            if (conflict == null) {
                break;
            }
            if (step++ < MAX_STEPS && separate(plan, all, allBoxes, passages, conflict, newBounds)) {
                continue;
            }
            Cluster a = all.get(conflict[0]);
            plan.refusal = conflict[1] < 0
                    ? PASSAGE + SEPARATOR + a.getName()
                    : NO_SPACE + SEPARATOR + a.getName() + SEPARATOR + all.get(conflict[1]).getName();
            return plan;
        }

        // Only the first count boxes belong to the base's clusters; each shift is the move of the
        // box's low corner from the captured bounds.
        for (int i = 0; i < count; i++) {
            plan.shifts[i][0] = allBoxes.get(i)[0] - base.clusters.get(i).bounds[0];
            plan.shifts[i][1] = allBoxes.get(i)[1] - base.clusters.get(i).bounds[1];
        }
        return plan;
    }

    /**
     * Linear search through every cluster's pieces, used to keep the room's own furniture out of
     * the obstacles.
     */
    private static boolean contains(Base base, HomePieceOfFurniture piece) {
        for (Cluster cluster : base.clusters) {
            if (cluster.pieces.contains(piece)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only axes flagged in clamp are checked, each with TOLERANCE on both sides.
     */
    private static boolean isInside(float[] box, float[] bounds, boolean[] clamp) {
        for (int axis = 0; axis < 2; axis++) {
            if (clamp[axis] && (box[axis] < bounds[axis] - TOLERANCE
                    || box[axis + 2] > bounds[axis + 2] + TOLERANCE)) {
                return false;
            }
        }
        return true;
    }

    // Passages in front of doors that are currently free of furniture
    private static List<float[]> getPassages(Base base, float[] bounds,
                                             List<Cluster> clusters, List<float[]> boxes) {
        List<float[]> passages = new ArrayList<float[]>();
        for (HomeDoorOrWindow door : base.doors) {
            // Doors raised above 1 or narrower than 40 get no passage.
            if (door.getElevation() > 1f || door.getWidth() < 40f) {
                continue;
            }
            float[] oldBounds = base.bounds;
            float px = door.getX();
            float py = door.getY();
            // The wall of the door is the old bounds edge nearest its center, measured in the same
            // edge order as the bounds array; ties go to the lower edge index.
            float[] gap = {Math.abs(px - oldBounds[0]), Math.abs(py - oldBounds[1]),
                    Math.abs(px - oldBounds[2]), Math.abs(py - oldBounds[3])};
            int edge = 0;
            for (int i = 1; i < 4; i++) {
                if (gap[i] < gap[edge]) {
                    edge = i;
                }
            }
            // Example: an 80 wide door gives depth min(90, 80) = 80 and half 40.
            float depth = Math.min(PASSAGE_DEPTH, door.getWidth());
            float half = door.getWidth() / 2;
            // The passage is first measured in the old bounds; if any piece below 200 already
            // stands in it, that door is not protected, and otherwise the passage is rebuilt
            // against the new bounds at the same point along the wall.
            float[] measured = passage(oldBounds, edge, edge % 2 == 0 ? py : px, half, depth);
            boolean clear = true;
            for (Cluster cluster : base.clusters) {
                for (HomePieceOfFurniture piece : cluster.pieces) {
                    if (piece.getElevation() < 200f
                            && near(getPlanBounds(piece), measured, -TOLERANCE)) {
                        clear = false;
                    }
                }
            }
            if (clear) {
                passages.add(passage(bounds, edge, edge % 2 == 0 ? py : px, half, depth));
            }
        }
        return passages;
    }

    /**
     * Rectangle reaching depth into the room from the given wall edge; low edges grow in the
     * positive direction and high edges in the negative. Example: edge 0 at x 0, center 150, half
     * 40, depth 80 gives [0, 110, 80, 190].
     */
    private static float[] passage(float[] bounds, int edge, float center, float half, float depth) {
        float wall = bounds[edge];
        float facing = edge < 2 ? wall + depth : wall - depth;
        if (edge % 2 == 0) {
            return new float[]{Math.min(wall, facing), center - half,
                    Math.max(wall, facing), center + half};
        }
        return new float[]{center - half, Math.min(wall, facing),
                center + half, Math.max(wall, facing)};
    }

    /**
     * Moves a piece box by the offset between the cluster's candidate low corner and its captured
     * low corner. Since piece boxes come from getPlanBounds, this assumes the pieces still stand
     * where capture found them.
     */
    private static float[] shifted(float[] box, Cluster cluster, float[] at) {
        float dx = at[0] - cluster.bounds[0];
        float dy = at[1] - cluster.bounds[1];
        return new float[]{box[0] + dx, box[1] + dy, box[2] + dx, box[3] + dy};
    }

    /**
     * Returns {i, j} for the first pair of clusters whose pieces collide, or {i, -1, k} for the
     * first cluster blocking passage k, or null. Pairs of obstacles are skipped, and the cluster
     * boxes serve as a quick filter before the piece by piece test. Obstacles are never checked
     * against passages.
     */
    private static int[] findConflict(List<Cluster> clusters, List<float[]> boxes,
                                      List<float[]> passages) {
        for (int i = 0; i < clusters.size(); i++) {
            Cluster a = clusters.get(i);
            for (int j = i + 1; j < clusters.size(); j++) {
                Cluster b = clusters.get(j);
                if (a.external && b.external || !near(boxes.get(i), boxes.get(j), -TOLERANCE)) {
                    continue;
                }
                if (getCollision(a, boxes.get(i), b, boxes.get(j)) != null) {
                    return new int[]{i, j};
                }
            }
            if (a.external) {
                continue;
            }
            for (int j = 0; j < passages.size(); j++) {
                if (getPassageCollision(a, boxes.get(i), passages.get(j)) != null) {
                    return new int[]{i, -1, j};
                }
            }
        }
        return null;
    }

    /**
     * Two pieces collide only if they overlap in plan and in height, each by more than TOLERANCE,
     * so a shelf high above a table does not count; the shifted boxes of the first colliding pair
     * are returned for push.
     */
    private static float[][] getCollision(Cluster a, float[] aBox, Cluster b, float[] bBox) {
        for (HomePieceOfFurniture pa : a.pieces) {
            float[] sa = shifted(getPlanBounds(pa), a, aBox);
            for (HomePieceOfFurniture pb : b.pieces) {
                float[] sb = shifted(getPlanBounds(pb), b, bBox);
                if (near(sa, sb, -TOLERANCE) && overlapVertically(pa, pb)) {
                    return new float[][]{sa, sb};
                }
            }
        }
        return null;
    }

    private static float[] getPassageCollision(Cluster cluster, float[] box, float[] passage) {
        for (HomePieceOfFurniture piece : cluster.pieces) {
            float[] shifted = shifted(getPlanBounds(piece), cluster, box);
            // Pieces at elevation 200 or above never block a passage.
            if (piece.getElevation() < 200f
                    && near(shifted, passage, -TOLERANCE)) {
                return shifted;
            }
        }
        return null;
    }

    /**
     * Vertical ranges run from each piece's ground elevation up by its plan height.
     */
    private static boolean overlapVertically(HomePieceOfFurniture a, HomePieceOfFurniture b) {
        float aBottom = a.getGroundElevation();
        float aTop = aBottom + a.getHeightInPlan();
        float bBottom = b.getGroundElevation();
        float bTop = bBottom + b.getHeightInPlan();
        return Math.min(aTop, bTop) - Math.max(aBottom, bBottom) > TOLERANCE;
    }

    /**
     * A passage conflict can only be solved by moving the blocking cluster. For two clusters, the
     * one with more freedom is tried first (the second of the pair on a tie), and the other only
     * if it cannot move; fixed clusters and obstacles have freedom -1.
     */
    private static boolean separate(Plan plan, List<Cluster> clusters, List<float[]> boxes,
                                    List<float[]> passages, int[] conflict, float[] bounds) {
        int a = conflict[0];
        int b = conflict[1];
        if (b < 0) {
            float[] shifted = getPassageCollision(clusters.get(a), boxes.get(a), passages.get(conflict[2]));
            return push(clusters.get(a), boxes.get(a), shifted, passages.get(conflict[2]), bounds);
        }
        Cluster ca = clusters.get(a);
        Cluster cb = clusters.get(b);
        float[][] shifted = getCollision(ca, boxes.get(a), cb, boxes.get(b));
        // The cluster with more freedom is pushed first
        boolean aFirst = cb.getFreedom() >= ca.getFreedom();
        Cluster first = aFirst ? cb : ca;
        Cluster second = aFirst ? ca : cb;
        float[] firstBox = aFirst ? boxes.get(b) : boxes.get(a);
        float[] secondBox = aFirst ? boxes.get(a) : boxes.get(b);
        float[] firstShifted = aFirst ? shifted[1] : shifted[0];
        float[] secondShifted = aFirst ? shifted[0] : shifted[1];

        return push(first, firstBox, firstShifted, secondShifted, bounds)
                || push(second, secondBox, secondShifted, firstShifted, bounds);
    }

    // Moves the box by the smallest shift along a free axis that clears the obstacle
    private static boolean push(Cluster cluster, float[] box, float[] shifted,
                                float[] other, float[] bounds) {
        // Fixed clusters and obstacles never move.
        if (cluster.fixed != null) {
            return false;
        }
        float best = Float.MAX_VALUE;
        int axis = -1;
        float shift = 0;
        for (int i = 0; i < 2; i++) {
            // An axis anchored to a wall stays put, so only center and ratio axes are tried.
            if (cluster.anchor[i] == LOW || cluster.anchor[i] == HIGH) {
                continue;
            }
            // Two candidates per axis: move the piece past the obstacle's high side or before its
            // low side, with PUSH_CLEARANCE. Example: piece x 100..150, obstacle 140..200 give 102
            // and -12, so -12 wins.
            for (float candidate : new float[]{other[i + 2] - shifted[i] + PUSH_CLEARANCE,
                    other[i] - shifted[i + 2] - PUSH_CLEARANCE}) {
                float low = box[i] + candidate;
                float high = box[i + 2] + candidate;
                // A move that takes an inside axis beyond the bounds is rejected.
                if (cluster.inside[i] && (low < bounds[i] - TOLERANCE
                        || high > bounds[i + 2] + TOLERANCE)) {
                    continue;
                }
                float cost = Math.abs(candidate);
                if (cost < best) {
                    best = cost;
                    axis = i;
                    shift = candidate;
                }
            }
        }
        if (axis < 0) {
            return false;
        }
        // The box is changed in place, so the list plan works on sees the move.
        box[axis] += shift;
        box[axis + 2] += shift;
        return true;
    }

    /**
     * Moves every piece of a movable cluster to its captured position plus the cluster's shift.
     * Starting from the captured positions, not the current ones, means applying several plans one
     * after another does not accumulate; setters run only for values that change.
     */
    static void apply(Plan plan) {
        Base base = plan.base;
        for (int c = 0; c < base.clusters.size(); c++) {
            Cluster cluster = base.clusters.get(c);
            if (cluster.fixed != null) {
                continue;
            }
            for (int i = 0; i < cluster.pieces.size(); i++) {
                HomePieceOfFurniture piece = cluster.pieces.get(i);
                float x = cluster.positions[i][0] + plan.shifts[c][0];
                float y = cluster.positions[i][1] + plan.shifts[c][1];
                if (piece.getX() != x) {
                    piece.setX(x);
                }
                if (piece.getY() != y) {
                    piece.setY(y);
                }
            }
        }
    }

    /**
     * Stores the cluster's relation on each piece of a movable cluster so a later capture can read
     * it back; fixed clusters keep their old property.
     */
    static void keepRelations(Base base) {
        for (Cluster cluster : base.clusters) {
            if (cluster.fixed != null) {
                continue;
            }
            for (HomePieceOfFurniture piece : cluster.pieces) {
                if (!cluster.relation.equals(piece.getProperty(PROPERTY))) {
                    piece.setProperty(PROPERTY, cluster.relation);
                }
            }
        }
    }

    /**
     * Snapshot from capture: a copy of the old bounds, the clusters in furniture order and the
     * doors used for passages.
     */
    static final class Base {
        final Home home;
        final Room room;
        final float[] bounds;
        final List<Cluster> clusters = new ArrayList<Cluster>();
        final List<HomeDoorOrWindow> doors = new ArrayList<HomeDoorOrWindow>();

        private Base(Home home, Room room, float[] bounds) {
            this.home = home;
            this.room = room;
            this.bounds = bounds.clone();
        }

        /**
         * Puts every piece, fixed ones included, back where capture found it; stored relations are
         * left as they are.
         */
        void restore() {
            for (Cluster cluster : this.clusters) {
                for (int i = 0; i < cluster.pieces.size(); i++) {
                    HomePieceOfFurniture piece = cluster.pieces.get(i);
                    if (piece.getX() != cluster.positions[i][0]) {
                        piece.setX(cluster.positions[i][0]);
                    }
                    if (piece.getY() != cluster.positions[i][1]) {
                        piece.setY(cluster.positions[i][1]);
                    }
                }
            }
        }

        boolean isEmpty() {
            return this.clusters.isEmpty();
        }
    }

    /**
     * Pieces moved as one block. bounds is their union at capture, anchor and value describe each
     * axis, fixed holds a refusal key or null, and positions and oldRelations run parallel to
     * pieces. external marks an outside obstacle that plan adds and that is never part of a Base.
     */
    static final class Cluster {
        final List<HomePieceOfFurniture> pieces = new ArrayList<HomePieceOfFurniture>();
        float[] bounds;
        final char[] anchor = new char[2];
        final float[] value = new float[2];
        final boolean[] inside = new boolean[2];
        String fixed;
        String relation;
        float[][] positions;
        String[] oldRelations;
        boolean external;

        /**
         * Returns -1 for a fixed cluster, else the number of axes not anchored to a wall, 0 to 2.
         */
        int getFreedom() {
            if (fixed != null) {
                return -1;
            }
            int freedom = 0;
            for (int i = 0; i < 2; i++) {
                if (anchor[i] != LOW && anchor[i] != HIGH) {
                    freedom++;
                }
            }
            return freedom;
        }

        /**
         * Names the cluster after the piece with the largest width times depth, the first one on
         * ties; "?" when that name is missing or blank.
         */
        String getName() {
            HomePieceOfFurniture largest = null;
            for (HomePieceOfFurniture piece : pieces) {
                if (largest == null || piece.getWidth() * piece.getDepth()
                        > largest.getWidth() * largest.getDepth()) {
                    largest = piece;
                }
            }
            String name = largest == null ? null : largest.getName();
            return name == null || name.trim().length() <= 0 ? "?" : name.trim();
        }
    }

    /**
     * Tells capture which pieces may be moved; a piece it rejects makes its cluster fixed with
     * OUTSIDE_GROUP.
     */
    interface Editable {
        boolean isEditable(HomePieceOfFurniture piece);
    }

    /**
     * Result of plan for one base and a copy of the new bounds; shifts follow the order of
     * base.clusters and refusal is null when the plan can be applied.
     */
    static final class Plan {
        final Base base;
        final float[] bounds;
        final float[][] shifts;
        String refusal;

        private Plan(Base base, float[] bounds) {
            this.base = base;
            this.bounds = bounds.clone();
            this.shifts = new float[base.clusters.size()][2];
        }

        boolean isRefused() {
            return this.refusal != null;
        }
    }

    /**
     * Undoable record of an arrangement over several bases. The before state comes from the
     * captured positions and relations, the after state from the pieces when the edit is built.
     * Identity maps compare pieces by reference.
     */
    static final class ArrangementEdit extends LocalizedUndoableEdit {
        private final Map<HomePieceOfFurniture, Object[]> before = new IdentityHashMap<HomePieceOfFurniture, Object[]>();
        private final Map<HomePieceOfFurniture, Object[]> after = new IdentityHashMap<HomePieceOfFurniture, Object[]>();

        ArrangementEdit(UserPreferences preferences, Collection<Base> bases) {
            super(preferences, PlanController.class, "undoResizeRoomWithWallsName");
            for (Base base : bases) {
                for (Cluster cluster : base.clusters) {
                    for (int i = 0; i < cluster.pieces.size(); i++) {
                        HomePieceOfFurniture piece = cluster.pieces.get(i);
                        this.before.put(piece, new Object[]{cluster.positions[i][0],
                                cluster.positions[i][1], cluster.oldRelations[i]});
                        this.after.put(piece, new Object[]{piece.getX(),
                                piece.getY(), piece.getProperty(PROPERTY)});
                    }
                }
            }
        }

        /**
         * True when no piece's x, y or relation differs between the two states; coordinates are
         * compared as boxed Floats with equals.
         */
        boolean isEmpty() {
            for (Map.Entry<HomePieceOfFurniture, Object[]> entry : this.before.entrySet()) {
                Object[] a = this.after.get(entry.getKey());
                Object[] b = entry.getValue();
                if (!a[0].equals(b[0]) || !a[1].equals(b[1])
                        || !(a[2] == null ? b[2] == null : a[2].equals(b[2]))) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Sets x, y and the relation property of each piece unconditionally; a relation that was
         * absent is set back as null.
         */
        private static void restore(Map<HomePieceOfFurniture, Object[]> state) {
            for (Map.Entry<HomePieceOfFurniture, Object[]> entry : state.entrySet()) {
                HomePieceOfFurniture piece = entry.getKey();
                Object[] data = entry.getValue();
                piece.setX((Float) data[0]);
                piece.setY((Float) data[1]);
                piece.setProperty(PROPERTY, (String) data[2]);
            }
        }

        /**
         * Brings back the positions and relations recorded before the arrangement.
         */
        @Override
        public void undo() throws CannotUndoException {
            super.undo();
            restore(this.before);
        }

        /**
         * Reapplies the positions and relations read when the edit was built.
         */
        @Override
        public void redo() throws CannotRedoException {
            super.redo();
            restore(this.after);
        }
    }
}

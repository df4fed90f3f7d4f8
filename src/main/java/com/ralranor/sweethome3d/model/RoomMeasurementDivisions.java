/*
 * Persists the divided room measurement records of a home in one property string: a "vN:" prefix
 * followed by Base64 of a DataOutputStream byte stream. decode parses and validates every field
 * against fixed budgets and wraps any failure in one IllegalArgumentException. put and remove
 * decode the whole property, change the list and re-encode it, so callers must write the returned
 * string back themselves. encode writes version 3 only when some record needs it, otherwise
 * version 2. states checks each record against the home's current levels and walls and a boundary
 * snapshot captured once per level id.
 */
package com.ralranor.sweethome3d.model;

import java.awt.geom.Area;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Versioned store of manually divided room measurements, kept as a Base64 encoded home property.
 */
public final class RoomMeasurementDivisions {
    public static final String PROPERTY = "zavia.roomMeasurement.divisions.v1";
    /**
     * Limit on the encoded string, checked before decoding and again after encoding, so a store
     * that grows too large makes put fail instead of producing an unreadable value.
     */
    public static final int MAX_CHARS = 256 * 1024;
    // Home property controlling the visibility of the measurement labels.
    public static final String VISIBLE_PROPERTY = "zavia.roomMeasurement.visible";
    /**
     * Presentation codes stored in Annotation.presentation; the Annotation constructor rejects
     * anything outside 0 to 2.
     */
    public static final int NAME_AND_AREA = 0;
    public static final int AREA_ONLY = 1;
    public static final int HIDDEN = 2;
    /**
     * Maximum number of records in one store, enforced both by decode and by encode.
     */
    private static final int LIMIT = 64;
    /**
     * Maximum divisions per record; decode allows at most one fewer additions, so anchor parcels,
     * which must equal additions plus one, also stay within 64.
     */
    private static final int PARCELS = 64;
    /**
     * Maximum contours per record, also reused as the cap on enabled and disabled passage ids.
     */
    private static final int CONTOURS = 128;
    /**
     * Point budget summed over all contours of one record, not per contour.
     */
    private static final int POINTS = 30000;
    private static final double MAX_COORDINATE = 1000000.0;
    /**
     * Every prefix is three characters long, which decode relies on when it strips the prefix with
     * substring(3).
     */
    private static final String V1 = "v1:";
    private static final String V2 = "v2:";
    private static final String V3 = "v3:";

    /**
     * Immutable label settings of one record; the constructor trims the name, turns a blank name
     * into null and cuts it to 160 characters, the same limit decode applies.
     */
    public static final class Annotation {
        public final String name;
        public final int presentation;
        public final float dx;
        public final float dy;
        public final double lastAreaCm2;
        public Annotation(String name, int presentation, float dx, float dy, double areaCm2) {
            if (name != null) {
                name = name.trim();
                if (name.isEmpty()) name = null;
                else if (name.length() > 160) name = name.substring(0, 160);
            }
            if (presentation < NAME_AND_AREA || presentation > HIDDEN) {
                throw new IllegalArgumentException("room_measurement_presentation");
            }
            // The negated comparison also rejects NaN areas, because every comparison with NaN is
            // false.
            if (!Float.isFinite(dx) || !Float.isFinite(dy)
                    || Math.abs(dx) > 100000 || Math.abs(dy) > 100000
                    || !(areaCm2 >= 0)) throw new IllegalArgumentException("room_measurement_annotation");
            this.name = name;
            this.presentation = presentation;
            this.dx = dx;
            this.dy = dy;
            this.lastAreaCm2 = areaCm2;
        }
        /**
         * Both copy methods go through the constructor, so a changed name or offset is validated
         * the same way as a new annotation.
         */
        public Annotation withName(String name, int presentation) {
            return new Annotation(name, presentation, dx, dy, lastAreaCm2);
        }
        public Annotation withOffset(float dx, float dy) {
            return new Annotation(name, presentation, dx, dy, lastAreaCm2);
        }
    }

    /** Immutable record of one divided measurement cell with its options, walls and contours. */
    public static final class Record {
        public final String id, levelId, geometryRevision;
        public final double x, y;
        public final RoomBoundaryAnalysis.Options options;
        public final List<String> wallIds;
        /**
         * Arrays are mutable, so the contours stay private and getContours hands out deep copies.
         */
        private final List<float[][]> contours;
        public final Annotation annotation;
        public final RoomMeasurementAnchors anchors;

        /**
         * Builds the base record from the analysis result first, then attaches anchors and
         * annotation through the private copying constructor.
         */
        public Record(String id, double x, double y,
                      RoomBoundaryAnalysis.Options options, RoomBoundaryAnalysis.Result result,
                      RoomMeasurementAnchors anchors, Annotation annotation) {
            this(new Record(id, x, y, options, result), anchors, annotation);
        }
        private Record(Record base, RoomMeasurementAnchors anchors, Annotation annotation) {
            this.id = base.id; this.levelId = base.levelId; this.geometryRevision = base.geometryRevision;
            this.x = base.x; this.y = base.y; this.options = base.options; this.wallIds = base.wallIds;
            this.contours = base.contours; this.anchors = anchors; this.annotation = annotation;
        }
        /**
         * Shares every other field, including the contour arrays, with this record.
         */
        public Record withAnnotation(Annotation newAnnotation) {
            return new Record(this, anchors, newAnnotation);
        }
        /**
         * Copies both the list and each point array, so changing a returned point cannot alter the
         * stored record.
         */
        public List<float[][]> getContours() {
            List<float[][]> copy = new ArrayList<float[][]>();
            for (float[][] contour : contours) {
                float[][] pts = new float[contour.length][];
                for (int i = 0; i < pts.length; i++) pts[i] = contour[i].clone();
                copy.add(pts);
            }
            return copy;
        }
        /**
         * Level id, revision, wall ids and contours all come from the result; with rectangular
         * options the orientation is taken from the result rather than from the given options. A
         * result without contours is rejected here, since decode would also refuse such a record.
         */
        public Record(String id, double x, double y,
                      RoomBoundaryAnalysis.Options options, RoomBoundaryAnalysis.Result result) {
            if (id == null || id.isEmpty() || id.length() > 160 || result.getContours().isEmpty()) {
                throw new IllegalArgumentException("room_measurement_store_requires_result");
            }
            this.id = id; this.levelId = result.levelId; this.geometryRevision = result.revision;
            this.x = x; this.y = y;
            this.options = new RoomBoundaryAnalysis.Options(options.divisions, options.enabledPassages,
                    options.disabledPassages, options.rectangular, options.additions,
                    options.rectangular ? Double.valueOf(result.orientationRadians) : options.orientationRadians);
            this.wallIds = Collections.unmodifiableList(new ArrayList<String>(result.getWallIds()));
            this.contours = result.getContours();
            this.anchors = null;
            this.annotation = null;
        }
        /**
         * Used by decode, which has already validated and built each list.
         */
        private Record(String id, String levelId, String revision, double x, double y,
                       RoomBoundaryAnalysis.Options options, List<String> wallIds, List<float[][]> contours,
                       RoomMeasurementAnchors anchors, Annotation annotation) {
            this.id = id; this.levelId = levelId; this.geometryRevision = revision;
            this.x = x; this.y = y; this.options = options; this.wallIds = Collections.unmodifiableList(wallIds);
            this.contours = contours; this.anchors = anchors; this.annotation = annotation;
        }

        /**
         * Rebuilds the Area on every call; a point inside a hole is outside the record, and a
         * record without contours contains nothing.
         */
        public boolean contains(double px, double py) {
            if (contours.isEmpty()) return false;
            // The first contour is the outline, the following ones are holes
            Area area = new Area(RoomBoundaryNetwork.path(contours.get(0)));
            for (int i = 1; i < contours.size(); i++) {
                area.subtract(new Area(RoomBoundaryNetwork.path(contours.get(i))));
            }
            return area.contains(px, py);
        }

        /**
         * Evaluates this record alone through states and returns its entry.
         */
        public String state(Home home) {
            return states(home, Collections.singletonList(this)).get(id);
        }
    }

    /**
     * The checks run in a fixed order: a missing level gives level_reference_lost, then a record
     * without anchors whose wall ids are not all present gives wall_reference_lost. Anchored
     * records skip the wall check and are resolved instead, giving current or needs_review with
     * the reason. The others compare their stored revision with the snapshot, giving current or
     * obsolete_geometry. Entries keep the input order, keyed by record id.
     */
    public static Map<String, String> states(Home home, List<Record> records) {
        Map<String, Level> levels = new HashMap<String, Level>();
        for (Level level : home.getLevels()) levels.put(level.getId(), level);
        Set<String> walls = new HashSet<String>();
        for (Wall wall : home.getWalls()) walls.add(wall.getId());
        Map<String, RoomBoundaryAnalysis.Snapshot> snapshots = new HashMap<String, RoomBoundaryAnalysis.Snapshot>();
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Record record : records) {
            String state;
            // A null level id passes this check, and levels.get(null) then hands a null level to
            // the capture calls.
            if (record.levelId != null && !levels.containsKey(record.levelId)) {
                state = "level_reference_lost";
            } else if (record.anchors == null && !walls.containsAll(record.wallIds)) {
                state = "wall_reference_lost";
            } else {
                // Records on the same level share one capture; HashMap also accepts the null key
                // used for records without a level.
                RoomBoundaryAnalysis.Snapshot snapshot = snapshots.get(record.levelId);
                if (snapshot == null) {
                    snapshot = RoomBoundaryAnalysis.capture(home, levels.get(record.levelId));
                    snapshots.put(record.levelId, snapshot);
                }
                if (record.anchors != null) {
                    RoomMeasurementAnchors.Resolution res = RoomMeasurementAnchors.resolve(
                            record.anchors, record.options,
                            RoomMeasurementAnchors.capture(home, levels.get(record.levelId)), snapshot);
                    state = res.isCurrent() ? "current" : "needs_review:" + res.reason;
                } else {
                    state = record.geometryRevision.equals(snapshot.revision)
                            ? "current" : "obsolete_geometry";
                }
            }
            result.put(record.id, state);
        }
        return result;
    }
    /**
     * An absent property yields an empty mutable list; a malformed one throws.
     */
    public static List<Record> read(Home home) {
        return decode(home.getProperty(PROPERTY));
    }

    public static List<Record> decode(String property) {
        if (property == null) {
            return new ArrayList<Record>();
        }
        // Length and prefix are checked before any Base64 decoding is attempted.
        if (property.length() > MAX_CHARS || !(property.startsWith(V1) || property.startsWith(V2)
                || property.startsWith(V3))) {
            throw new IllegalArgumentException("room_measurement_store_unknown_or_oversized");
        }
        try {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(
                    Base64.getDecoder().decode(property.substring(3))));
            int version = input.readInt();
            // The version int in the payload must match the prefix, so a "v2:" string whose bytes
            // start with 3 is rejected.
            if (version < 1 || version > 3 || !property.startsWith("v" + version + ":")) {
                throw new IOException("version");
            }
            int count = count(input, LIMIT);
            List<Record> records = new ArrayList<Record>();
            Set<String> ids = new HashSet<String>();
            for (int r = 0; r < count; r++) {
                String id = text(input, 160);
                boolean hasLevel = input.readBoolean();
                String levelId = hasLevel ? text(input, 160) : null;
                String revision = text(input, 64);
                // Ids must be unique within the store; the check runs after the level and revision
                // fields have been read.
                if (!ids.add(id)) throw new IOException("duplicate record");
                double seedX = coordinate(input);
                double seedY = coordinate(input);
                List<String> wallIds = strings(input, RoomBoundaryAnalysis.MAX_WALLS);

                int divisionCount = count(input, PARCELS);
                List<RoomBoundaryAnalysis.Division> divisions = new ArrayList<RoomBoundaryAnalysis.Division>();
                for (int i = 0; i < divisionCount; i++) {
                    divisions.add(new RoomBoundaryAnalysis.Division(
                            text(input, 160), coordinate(input), coordinate(input),
                            coordinate(input), coordinate(input)));
                }
                // Passage ids become sets, so their order in the stream does not matter;
                // writeStrings writes sets sorted.
                Set<String> enabled = new HashSet<String>(strings(input, CONTOURS));
                Set<String> disabled = new HashSet<String>(strings(input, CONTOURS));
                boolean rectangular = false;
                Double orientation = null;
                List<RoomBoundaryAnalysis.Seed> additions = new ArrayList<RoomBoundaryAnalysis.Seed>();
                // Version 1 data has no rectangular flag, orientation or additions, and keeps the
                // defaults false, null and empty.
                if (version >= 2) {
                    rectangular = input.readBoolean();
                    if (input.readBoolean()) {
                        orientation = input.readDouble();
                        if (!Double.isFinite(orientation)) throw new IOException("orientation");
                    }
                    int addCount = count(input, PARCELS - 1);
                    for (int i = 0; i < addCount; i++) {
                        additions.add(new RoomBoundaryAnalysis.Seed(
                                coordinate(input), coordinate(input)));
                    }
                }
                int contourCount = count(input, CONTOURS);
                int totalPoints = 0;
                List<float[][]> contours = new ArrayList<float[][]>();
                for (int i = 0; i < contourCount; i++) {
                    // Each contour needs at least 3 points, and the running total may not exceed
                    // POINTS; for example contours of 20000 and 15000 points fail at the second,
                    // since the total reaches 35000.
                    int points = count(input, POINTS);
                    totalPoints += points;
                    if (points < 3 || totalPoints > POINTS) throw new IOException("contour budget");
                    float[][] contour = new float[points][2];
                    for (int p = 0; p < points; p++) {
                        // encode writes float values widened to double, so narrowing back to float
                        // restores them exactly.
                        contour[p][0] = (float) coordinate(input);
                        contour[p][1] = (float) coordinate(input);
                    }
                    contours.add(contour);
                }
                if (contours.isEmpty()) throw new IOException("empty result");
                RoomMeasurementAnchors anchors = null;
                Annotation annotation = null;
                if (version >= 3) {
                    if (input.readBoolean()) {
                        String name = input.readBoolean() ? text(input, 160) : null;
                        // Out-of-range presentation bytes are rejected by the Annotation
                        // constructor, and the catch below wraps that exception too.
                        int presentation = input.readByte();
                        // Offsets pass the coordinate bound of 1000000 here, but the Annotation
                        // constructor then narrows them to 100000.
                        float dx = (float) coordinate(input);
                        float dy = (float) coordinate(input);
                        double area = input.readDouble();
                        if (!Double.isFinite(area) || area < 0) throw new IOException("area");
                        annotation = new Annotation(name, presentation, dx, dy, area);
                    }
                    if (input.readBoolean()) {
                        anchors = RoomMeasurementAnchors.read(input);
                        // The anchors must have one parcel per addition plus one, and one division
                        // end per division.
                        if (anchors.parcels.size() != additions.size() + 1
                                || anchors.divisionEnds.size() != divisions.size()) {
                            throw new IOException("anchor shape");
                        }
                    }
                }
                records.add(new Record(id, levelId, revision, seedX, seedY,
                        new RoomBoundaryAnalysis.Options(divisions, enabled, disabled,
                                rectangular, additions, orientation), wallIds, contours,
                        anchors, annotation));
            }
            // Leftover bytes after the last record make the whole store invalid.
            if (input.available() != 0) throw new IOException("trailing data");
            return records;
        } catch (IOException | IllegalArgumentException e) {
            throw new IllegalArgumentException("room_measurement_store_malformed", e);
        }
    }

    /**
     * Replaces the record with the same id in place, keeping its position, or appends it; encode
     * then throws if the list exceeds LIMIT records.
     */
    public static String put(String property, Record record) {
        List<Record> records = decode(property);
        boolean replaced = false;
        for (int i = 0; i < records.size(); i++) {
            if (records.get(i).id.equals(record.id)) {
                // A replacing record without annotation keeps the annotation previously stored
                Record old = records.get(i);
                // A replacing record that already carries an annotation overrides the stored one.
                records.set(i, record.annotation == null && old.annotation != null
                        ? record.withAnnotation(old.annotation) : record);
                replaced = true;
                break;
            }
        }
        if (!replaced) records.add(record);
        return encode(records);
    }

    /**
     * Throws when no record has the id; returns null when the store becomes empty.
     */
    public static String remove(String property, String id) {
        List<Record> records = decode(property);
        boolean found = false;
        for (Iterator<Record> iterator = records.iterator(); iterator.hasNext(); ) {
            if (iterator.next().id.equals(id)) {
                iterator.remove();
                found = true;
                break;
            }
        }
        if (!found) throw new IllegalArgumentException("room_measurement_unknown_record");
        return records.isEmpty() ? null : encode(records);
    }

    private static String encode(List<Record> records) {
        if (records.size() > LIMIT) throw new IllegalArgumentException("room_measurement_store_record_budget");
        // Version 3 is only needed when a record carries anchors or an annotation
        int version = 2;
        for (Record r : records) {
            if (r.anchors != null || r.annotation != null) { version = 3; break; }
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(bytes);
            output.writeInt(version);
            output.writeInt(records.size());
            for (Record r : records) {
                output.writeUTF(r.id);
                output.writeBoolean(r.levelId != null);
                if (r.levelId != null) output.writeUTF(r.levelId);
                output.writeUTF(r.geometryRevision);
                output.writeDouble(r.x);
                output.writeDouble(r.y);
                // Wall ids are a list and keep their stored order.
                writeStrings(output, r.wallIds);
                output.writeInt(r.options.divisions.size());
                for (RoomBoundaryAnalysis.Division division : r.options.divisions) {
                    output.writeUTF(division.id);
                    output.writeDouble(division.x1);
                    output.writeDouble(division.y1);
                    output.writeDouble(division.x2);
                    output.writeDouble(division.y2);
                }
                writeStrings(output, r.options.enabledPassages);
                writeStrings(output, r.options.disabledPassages);
                output.writeBoolean(r.options.rectangular);
                output.writeBoolean(r.options.orientationRadians != null);
                if (r.options.orientationRadians != null) output.writeDouble(r.options.orientationRadians);
                output.writeInt(r.options.additions.size());
                for (RoomBoundaryAnalysis.Seed seed : r.options.additions) {
                    output.writeDouble(seed.x);
                    output.writeDouble(seed.y);
                }
                output.writeInt(r.contours.size());
                for (float[][] contour : r.contours) {
                    output.writeInt(contour.length);
                    for (float[] point : contour) {
                        output.writeDouble(point[0]);
                        output.writeDouble(point[1]);
                    }
                }
                if (version >= 3) {
                    output.writeBoolean(r.annotation != null);
                    if (r.annotation != null) {
                        output.writeBoolean(r.annotation.name != null);
                        if (r.annotation.name != null) output.writeUTF(r.annotation.name);
                        // Presentation values from 0 to 2 fit in the single byte decode reads
                        // back.
                        output.writeByte(r.annotation.presentation);
                        output.writeDouble(r.annotation.dx);
                        output.writeDouble(r.annotation.dy);
                        output.writeDouble(r.annotation.lastAreaCm2);
                    }
                    output.writeBoolean(r.anchors != null);
                    if (r.anchors != null) r.anchors.write(output);
                }
            }
            output.flush();
            // Base64 grows the payload by a third: 196608 bytes become 262144 characters, and with
            // the prefix the value reaches 262147, which exceeds MAX_CHARS and is rejected.
            String value = "v" + version + ":"
                    + Base64.getEncoder().encodeToString(bytes.toByteArray());
            if (value.length() > MAX_CHARS) throw new IllegalArgumentException("room_measurement_store_size_budget");
            return value;
        } catch (IOException e) {
            // Write failures are rethrown unchecked, unlike decode, which wraps its errors in
            // IllegalArgumentException.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Rejects negative counts as well as counts above the limit, before any list is sized from
     * them.
     */
    private static int count(DataInputStream input, int max) throws IOException {
        int value = input.readInt();
        if (value < 0 || value > max) throw new IOException("count limit");
        return value;
    }
    /**
     * Empty strings are rejected, so present ids and names always have at least one character.
     */
    private static String text(DataInputStream input, int max) throws IOException {
        String value = input.readUTF();
        if (value.isEmpty() || value.length() > max) throw new IOException("text limit");
        return value;
    }
    /**
     * Rejects NaN, infinities and values beyond MAX_COORDINATE in either direction.
     */
    private static double coordinate(DataInputStream input) throws IOException {
        double value = input.readDouble();
        if (!Double.isFinite(value) || Math.abs(value) > MAX_COORDINATE) throw new IOException("coordinate");
        return value;
    }
    /**
     * Each value may have up to 512 characters, and duplicates make the list invalid.
     */
    private static List<String> strings(DataInputStream input, int max) throws IOException {
        int count = count(input, max);
        List<String> values = new ArrayList<String>();
        Set<String> seen = new HashSet<String>();
        for (int i = 0; i < count; i++) {
            String value = text(input, 512);
            if (!seen.add(value)) throw new IOException("duplicate reference");
            values.add(value);
        }
        return values;
    }
    /**
     * Sets are written sorted, so equal sets always encode to the same bytes regardless of
     * iteration order; lists keep their order.
     */
    private static void writeStrings(DataOutputStream output, Collection<String> values)
            throws IOException {
        List<String> copy = new ArrayList<String>(values);
        if (values instanceof Set) Collections.sort(copy);
        output.writeInt(copy.size());
        for (String value : copy) output.writeUTF(value);
    }

    /**
     * Only static members are used, so no instance is created.
     */
    private RoomMeasurementDivisions() {
    }
}

/*
 * Keeps apartment measurement records as one Base64 text value in a Home property and turns each
 * record's components into a measurement. put and remove decode the whole store, change the record
 * list by id, and encode it again. encode writes fields in exactly the order decode reads them,
 * then decodes its own output, so any text it returns also passes the read-time limits. resolve
 * analyzes the components in order against one snapshot, through anchors when a component has
 * them, and passes the collected contours to boundary attribution. The first component that fails
 * stops it with a needs_review measurement.
 */
package com.ralranor.sweethome3d.model;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;

/**
 * A single, size-bounded Home property for named measurable spaces and their
 * attributed partition choices. The binary format is versioned and malformed
 * input is rejected while it is read.
 */
public final class ApartmentMeasurements {
  /**
   * Key under which read looks up the encoded store on the Home.
   */
  public static final String PROPERTY = "zavia.apartmentMeasurement.v1";
  public static final String ID_PREFIX = "apartment-";
  /**
   * Upper bound on the encoded text length, 1024 * 1024 = 1,048,576 characters; encode checks it
   * before returning and decode checks it before parsing.
   */
  public static final int MAX_CHARS = 1024 * 1024;
  /**
   * Enforced by encode before writing and by count while decoding.
   */
  public static final int MAX_RECORDS = 64;
  public static final int MAX_COMPONENTS = 128;
  /**
   * First int of the binary payload; decode refuses any other value.
   */
  static final int FORMAT = 1;

  /**
   * Resolves components against the current snapshot, using anchors when
   * present, and returns the shared boundary attribution, or a measurement
   * that needs review when a component or the attribution can't be resolved.
   */
  public static Measurement resolve(List<Component> components,
      List<ApartmentBoundaryAttribution.Correction> corrections,
      Map<String, RoomMeasurementAnchors.WallGeometry> wallGeometries,
      RoomBoundaryAnalysis.Snapshot snapshot) {
    // environments holds the coverage results and parcels holds the results at the requested
    // options; every needs_review measurement carries both, so a caller sees the results of the
    // components before the one that failed.
    List<RoomBoundaryAnalysis.Result> environments = new ArrayList<RoomBoundaryAnalysis.Result>();
    List<RoomBoundaryAnalysis.Result> parcels = new ArrayList<RoomBoundaryAnalysis.Result>();
    List<List<float [][]>> sources =
        new ArrayList<List<float [][]>>();
    // Failure reasons use a 1-based index, so if the third component fails the reason starts with
    // "environment_3:".
    for (int i = 0; i < components.size(); i ++) {
      Component component = components.get(i);
      double x = component.x;
      double y = component.y;
      RoomBoundaryAnalysis.Options options = component.options;
      RoomBoundaryAnalysis.Result result;
      // With anchors, the position and options come from the resolution, and the later coverage
      // analysis uses them instead of the stored values.
      if (component.anchors != null) {
        RoomMeasurementAnchors.Resolution resolution =
            RoomMeasurementAnchors.resolve(component.anchors, component.options,
                wallGeometries, snapshot);
        if (!resolution.isCurrent()) {
          return new Measurement("needs_review", "environment_" + (i + 1)
              + ":" + resolution.reason, null, environments, parcels);
        }
        result = resolution.result;
        x = resolution.x;
        y = resolution.y;
        options = resolution.options;
      } else {
        // CancellationException is a RuntimeException, so it must be caught and rethrown first;
        // otherwise the generic catch would turn a cancellation into a needs_review result.
        try {
          result = RoomBoundaryAnalysis.analyze(snapshot, component.x, component.y,
              component.options);
        } catch (java.util.concurrent.CancellationException e) {
          throw e;
        } catch (RuntimeException e) {
          return new Measurement("needs_review", "environment_" + (i + 1)
              + ":analysis_refused", null, environments, parcels);
        }
        // An analysis with no contours is reported with its own status as the reason suffix.
        if (result.getContours().isEmpty()) {
          return new Measurement("needs_review", "environment_" + (i + 1)
              + ":" + result.status, null, environments, parcels);
        }
      }
      RoomBoundaryAnalysis.Result source = result;
      // For rectangular components the parcel stays the analysis at the chosen options, while a
      // second whole-region analysis from the same point becomes the source that attribution sees.
      if (options.rectangular) {
        try {
          source = RoomBoundaryAnalysis.analyze(snapshot, x, y,
              options.withWholeRegion());
        } catch (java.util.concurrent.CancellationException e) {
          throw e;
        } catch (RuntimeException e) {
          return new Measurement("needs_review", "environment_" + (i + 1)
              + ":coverage_refused", null, environments, parcels);
        }
        if (source.getContours().isEmpty()) {
          return new Measurement("needs_review", "environment_" + (i + 1)
              + ":" + source.status, null, environments, parcels);
        }
      }
      // parcels, environments and sources stay index-aligned with components, and attribution gets
      // one contour list per component in that order.
      parcels.add(result);
      environments.add(source);
      sources.add(source.getContours());
    }
    ApartmentBoundaryAttribution.Result attribution;
    try {
      attribution = ApartmentBoundaryAttribution.attribute(
          snapshot, sources, corrections);
    } catch (java.util.concurrent.CancellationException e) {
      throw e;
    } catch (RuntimeException e) {
      return new Measurement("needs_review", "attribution_refused",
          null, environments, parcels);
    }
    // This is the only path that sets an attribution result, so only "pending" and "current"
    // measurements report isResolved as true, and both have a null reason.
    return new Measurement(attribution.isPending() ? "pending" : "current",
        null, attribution, environments, parcels);
  }

  /**
   * A Home without the property gives null, which decode turns into an empty list.
   */
  public static List<Record> read(Home home) {
    return decode(home.getProperty(PROPERTY));
  }

  /**
   * Returns the store with the given record added, or replacing the record with the same id.
   */
  public static String put(String store, Record record) {
    // Decoding first means a malformed store throws IllegalArgumentException before anything
    // changes; an existing record keeps its position when it is replaced.
    List<Record> records = decode(store);
    boolean replaced = false;
    for (int i = 0; i < records.size(); i ++) {
      if (records.get(i).id.equals(record.id)) {
        records.set(i, record);
        replaced = true;
        break;
      }
    }
    // A new record is appended; if that makes more than MAX_RECORDS, encode refuses the store.
    if (!replaced) {
      records.add(record);
    }
    return encode(records);
  }

  /** Returns {@code null} only when the store no longer has any records. */
  public static String remove(String store, String id) {
    List<Record> records = decode(store);
    boolean removed = false;
    for (Iterator<Record> iter = records.iterator(); iter.hasNext();) {
      if (iter.next().id.equals(id)) {
        iter.remove();
        removed = true;
        break;
      }
    }
    // An unknown id is an error, not a no-op.
    if (!removed) {
      throw new IllegalArgumentException("apartment_measurement_unknown_record");
    }
    // Returning null tells the caller to clear the property instead of storing an empty list.
    return records.isEmpty() ? null : encode(records);
  }

  public static boolean isApartmentId(String id) {
    return id != null && id.startsWith(ID_PREFIX);
  }

  /**
   * The field order here must match decode exactly. Limits are enforced when reading, so the
   * encoded text is decoded once before it is returned and a store that breaks them is refused.
   */
  static String encode(List<Record> records) {
    // Checked before writing so an oversized list fails without encoding anything.
    if (records.size() > MAX_RECORDS) {
      throw new IllegalArgumentException("apartment_measurement_store_record_budget");
    }
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      // The layout is the format int, the record count, then each record's fields; optional values
      // are written as a boolean flag followed by the value only when the flag is true.
      out.writeInt(FORMAT);
      out.writeInt(records.size());
      for (Record record : records) {
        out.writeUTF(record.id);
        out.writeBoolean(record.levelId != null);
        if (record.levelId != null) {
          out.writeUTF(record.levelId);
        }
        out.writeInt(record.components.size());
        for (Component component : record.components) {
          out.writeDouble(component.x);
          out.writeDouble(component.y);
          // The closing decode call refuses more than 64 divisions, 128 names per passage set or
          // 63 additions per component.
          out.writeInt(component.options.divisions.size());
          for (RoomBoundaryAnalysis.Division division : component.options.divisions) {
            out.writeUTF(division.id);
            out.writeDouble(division.x1);
            out.writeDouble(division.y1);
            out.writeDouble(division.x2);
            out.writeDouble(division.y2);
          }
          // writeStrings sorts its values, so the same set always gives the same bytes whatever
          // order the set iterates in.
          writeStrings(out, component.options.enabledPassages);
          writeStrings(out, component.options.disabledPassages);
          out.writeBoolean(component.options.rectangular);
          out.writeBoolean(component.options.orientationRadians != null);
          if (component.options.orientationRadians != null) {
            out.writeDouble(component.options.orientationRadians);
          }
          out.writeInt(component.options.additions.size());
          for (RoomBoundaryAnalysis.Seed seed : component.options.additions) {
            out.writeDouble(seed.x);
            out.writeDouble(seed.y);
          }
          out.writeBoolean(component.anchors != null);
          if (component.anchors != null) {
            // The anchors write their own fields; decode reads them back with
            // RoomMeasurementAnchors.read at the same position in the stream.
            component.anchors.write(out);
          }
        }
        out.writeInt(record.corrections.size());
        for (ApartmentBoundaryAttribution.Correction correction : record.corrections) {
          out.writeUTF(correction.wallId);
          out.writeDouble(correction.t0);
          out.writeDouble(correction.t1);
          out.writeDouble(correction.refX);
          out.writeDouble(correction.refY);
          out.writeByte(correction.choice);
        }
        RoomMeasurementDivisions.Annotation annotation = record.annotation;
        out.writeBoolean(annotation.name != null);
        if (annotation.name != null) {
          out.writeUTF(annotation.name);
        }
        // decode accepts this byte only within the NAME_AND_AREA to HIDDEN range.
        out.writeByte(annotation.presentation);
        out.writeDouble(annotation.dx);
        out.writeDouble(annotation.dy);
        out.writeDouble(annotation.lastAreaCm2);
      }
      out.flush();
      // decode checks for the "a1:" prefix and strips its three characters before Base64 decoding.
      String encoded = "a1:" + Base64.getEncoder().encodeToString(bytes.toByteArray());
      if (encoded.length() > MAX_CHARS) {
        throw new IllegalArgumentException("apartment_measurement_store_size_budget");
      }
      // The result is discarded; the call only refuses text that breaks the read-time limits,
      // which surfaces as IllegalArgumentException.
      decode(encoded);
      return encoded;
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  public static List<Record> decode(String value) {
    // A missing store reads as a new mutable empty list, which put can add to.
    if (value == null) {
      return new ArrayList<Record>();
    }
    if (value.length() > MAX_CHARS || !value.startsWith("a1:")) {
      throw new IllegalArgumentException("apartment_measurement_store_unknown_or_oversized");
    }
    try {
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(
          Base64.getDecoder().decode(value.substring(3))));
      if (in.readInt() != FORMAT) {
        throw new IOException("format");
      }
      int recordCount = count(in, MAX_RECORDS);
      List<Record> records = new ArrayList<Record>();
      Set<String> ids = new HashSet<String>();
      for (int record = 0; record < recordCount; record ++) {
        String id = text(in, 160);
        /**
         * levelId is read before the duplicate-id check because the stream order follows encode.
         */
        String levelId = in.readBoolean() ? text(in, 160) : null;
        if (!ids.add(id)) {
          throw new IOException("duplicate record");
        }
        int componentCount = count(in, MAX_COMPONENTS);
        List<Component> components = new ArrayList<Component>();
        for (int i = 0; i < componentCount; i ++) {
          double x = coordinate(in);
          double y = coordinate(in);
          // These per-component limits (64 divisions, 128 passage names, 63 additions) are
          // stricter than anything encode checks itself.
          int divisionCount = count(in, 64);
          List<RoomBoundaryAnalysis.Division> divisions =
              new ArrayList<RoomBoundaryAnalysis.Division>();
          for (int j = 0; j < divisionCount; j ++) {
            divisions.add(new RoomBoundaryAnalysis.Division(
                text(in, 160), coordinate(in), coordinate(in),
                coordinate(in), coordinate(in)));
          }
          // strings throws on a repeated name, so the sets keep every name that was read.
          Set<String> enabledPassages = new HashSet<String>(
              strings(in, 128));
          Set<String> disabledPassages = new HashSet<String>(
              strings(in, 128));
          boolean rectangular = in.readBoolean();
          Double orientation = null;
          if (in.readBoolean()) {
            orientation = Double.valueOf(in.readDouble());
            if (!Double.isFinite(orientation.doubleValue())) {
              throw new IOException("orientation");
            }
          }
          // Anchored components need one parcel per addition plus one, so 63 additions allow at
          // most 64 parcels; for example, 2 additions require exactly 3 parcels.
          int additionCount = count(in, 63);
          List<RoomBoundaryAnalysis.Seed> additions =
              new ArrayList<RoomBoundaryAnalysis.Seed>();
          for (int j = 0; j < additionCount; j ++) {
            additions.add(new RoomBoundaryAnalysis.Seed(
                coordinate(in), coordinate(in)));
          }
          RoomMeasurementAnchors anchors = null;
          if (in.readBoolean()) {
            anchors = RoomMeasurementAnchors.read(in);
            // Anchors must match the component they belong to: parcels equal additions + 1, and
            // there is one division end entry per division.
            if (anchors.parcels.size() != additions.size() + 1
                || anchors.divisionEnds.size() != divisions.size()) {
              throw new IOException("anchor shape");
            }
          }
          components.add(new Component(x, y, new RoomBoundaryAnalysis.Options(
              divisions, enabledPassages, disabledPassages,
              rectangular, additions, orientation), anchors));
        }
        int correctionCount = count(in, ApartmentBoundaryAttribution.MAX_CORRECTIONS);
        List<ApartmentBoundaryAttribution.Correction> corrections =
            new ArrayList<ApartmentBoundaryAttribution.Correction>();
        for (int i = 0; i < correctionCount; i ++) {
          // Java evaluates arguments left to right, so the reads follow the encoded order: wallId,
          // t0 and t1 taken as read, refX and refY bounded by coordinate and narrowed to float,
          // then the choice byte.
          corrections.add(new ApartmentBoundaryAttribution.Correction(
              text(in, 512), in.readDouble(), in.readDouble(),
              (float) coordinate(in), (float) coordinate(in),
              in.readByte()));
        }
        String name = in.readBoolean() ? text(in, 160) : null;
        byte presentation = in.readByte();
        if (presentation < RoomMeasurementDivisions.NAME_AND_AREA || presentation > RoomMeasurementDivisions.HIDDEN) {
          throw new IOException("presentation");
        }
        float dx = (float) coordinate(in);
        float dy = (float) coordinate(in);
        double lastAreaCm2 = in.readDouble();
        /**
         * The stored area must be finite and not negative; zero is accepted.
         */
        if (!Double.isFinite(lastAreaCm2) || lastAreaCm2 < 0) {
          throw new IOException("area");
        }
        records.add(new Record(id, levelId, components, corrections,
            new RoomMeasurementDivisions.Annotation(
                name, presentation, dx, dy, lastAreaCm2)));
      }
      // available on a byte array stream reports the remaining bytes, so extra data after the last
      // record makes the store malformed.
      if (in.available() != 0) {
        throw new IOException("trailing data");
      }
      return records;
    } catch (IOException | IllegalArgumentException e) {
      throw new IllegalArgumentException("apartment_measurement_store_malformed", e);
    }
  }

  /**
   * One measured space: a start point, analysis options and optional anchors that override both
   * when resolving.
   */
  public static final class Component {
    public final double x;
    public final double y;
    public final RoomBoundaryAnalysis.Options options;
    public final RoomMeasurementAnchors anchors;

    public Component(double x, double y,
        RoomBoundaryAnalysis.Options options,
        RoomMeasurementAnchors anchors) {
      // Coordinates must be finite and options non-null; anchors may be null.
      if (!Double.isFinite(x) || !Double.isFinite(y) || options == null) {
        throw new IllegalArgumentException("apartment_measurement_invalid_component");
      }
      this.x = x;
      this.y = y;
      this.options = options;
      this.anchors = anchors;
    }
  }

  /**
   * state is "needs_review", "pending" or "current" as set by resolve; reason is set only for
   * needs_review, and the lists are kept as given, not copied.
   */
  public static final class Measurement {
    public final String state;
    public final String reason;
    public final ApartmentBoundaryAttribution.Result result;
    public final List<RoomBoundaryAnalysis.Result> environments;
    public final List<RoomBoundaryAnalysis.Result> parcels;

    public Measurement(String state, String reason,
        ApartmentBoundaryAttribution.Result result,
        List<RoomBoundaryAnalysis.Result> environments) {
      // This constructor supplies an empty parcels list.
      this(state, reason, result, environments,
          java.util.Collections.<RoomBoundaryAnalysis.Result>emptyList());
    }

    public Measurement(String state, String reason,
        ApartmentBoundaryAttribution.Result result,
        List<RoomBoundaryAnalysis.Result> environments,
        List<RoomBoundaryAnalysis.Result> parcels) {
      this.state = state;
      this.reason = reason;
      this.result = result;
      this.environments = environments;
      this.parcels = parcels;
    }

    public boolean isResolved() {
      return result != null;
    }
  }

  /**
   * A stored apartment: an id starting with ID_PREFIX, an optional level, 1 to MAX_COMPONENTS
   * components, corrections and a required annotation.
   */
  public static final class Record {
    public final String id;
    public final String levelId;
    public final List<Component> components;
    public final List<ApartmentBoundaryAttribution.Correction> corrections;
    public final RoomMeasurementDivisions.Annotation annotation;

    public Record(String id, String levelId, List<Component> components,
        List<ApartmentBoundaryAttribution.Correction> corrections,
        RoomMeasurementDivisions.Annotation annotation) {
      if (id == null || !id.startsWith(ID_PREFIX)
          || id.length() > 160 || components.isEmpty()
          || components.size() > MAX_COMPONENTS
          || corrections.size() > ApartmentBoundaryAttribution.MAX_CORRECTIONS || annotation == null) {
        throw new IllegalArgumentException("apartment_measurement_invalid_record");
      }
      this.id = id;
      this.levelId = levelId;
      // The lists are copied into unmodifiable lists, so later changes to the caller's lists don't
      // reach the record.
      this.components = Collections.unmodifiableList(new ArrayList<Component>(components));
      this.corrections = Collections.unmodifiableList(new ArrayList<ApartmentBoundaryAttribution.Correction>(corrections));
      this.annotation = annotation;
    }

    /**
     * Each with* method goes through the constructor, so the same validation applies to the new
     * value.
     */
    public Record withAnnotation(RoomMeasurementDivisions.Annotation value) {
      return new Record(id, levelId, components, corrections, value);
    }

    public Record withComponents(List<Component> value) {
      return new Record(id, levelId, value, corrections, annotation);
    }

    public Record withCorrections(
        List<ApartmentBoundaryAttribution.Correction> value) {
      return new Record(id, levelId, components, value, annotation);
    }

    /** Stable source inputs. The annotation (name, display offset) is excluded. */
    public String dependencyKey() {
      // String.valueOf writes "null" for a record with no level, which keeps that case distinct in
      // the key.
      StringBuilder key = new StringBuilder(String.valueOf(levelId));
      for (Component component : components) {
        // The "|c" and "|k" markers separate component and correction sections so their values
        // can't run together.
        key.append("|c").append(component.x).append(',').append(component.y)
            .append(',').append(component.options.orientationRadians)
            .append(',').append(component.options.rectangular);
        for (RoomBoundaryAnalysis.Seed seed : component.options.additions) {
          key.append(';').append(seed.x).append(',').append(seed.y);
        }
        for (RoomBoundaryAnalysis.Division division : component.options.divisions) {
          key.append(';').append(division.id).append(',').append(division.x1)
              .append(',').append(division.y1).append(',').append(division.x2)
              .append(',').append(division.y2);
        }
        // TreeSet gives a sorted, bracketed listing, so equal passage sets give equal keys
        // whatever their iteration order.
        key.append(new TreeSet<String>(component.options.enabledPassages))
            .append(new TreeSet<String>(component.options.disabledPassages));
        if (component.anchors != null) {
          // Of the anchors, only wall ids and parcel u,v enter the key.
          key.append(component.anchors.wallIds());
          for (RoomMeasurementAnchors.Parcel parcel : component.anchors.parcels) {
            key.append(';').append(parcel.u).append(',').append(parcel.v);
          }
        }
      }
      for (ApartmentBoundaryAttribution.Correction correction : corrections) {
        key.append("|k").append(correction.wallId).append(',')
            .append(correction.t0).append(',').append(correction.t1).append(',')
            .append(correction.refX).append(',').append(correction.refY)
            .append(',').append(correction.choice);
      }
      return key.toString();
    }
  }

  /**
   * Rejects negative counts as well as counts above max, so a corrupt int can't size a loop.
   */
  private static int count(DataInputStream in, int max) throws IOException {
    int value = in.readInt();
    if (value < 0 || value > max) {
      throw new IOException("count limit");
    }
    return value;
  }

  /**
   * readUTF reads a length-prefixed string; empty strings and strings longer than maxLength are
   * refused.
   */
  private static String text(DataInputStream in, int maxLength)
      throws IOException {
    String value = in.readUTF();
    if (value.isEmpty() || value.length() > maxLength) {
      throw new IOException("text limit");
    }
    return value;
  }

  /**
   * Accepts only finite values with magnitude at most 1,000,000.
   */
  private static double coordinate(DataInputStream in) throws IOException {
    double value = in.readDouble();
    if (!Double.isFinite(value) || Math.abs(value) > 1000000.0D) {
      throw new IOException("coordinate");
    }
    return value;
  }

  /**
   * A repeated name is an error rather than being merged.
   */
  private static List<String> strings(DataInputStream in, int max)
      throws IOException {
    int count = count(in, max);
    List<String> values = new ArrayList<String>();
    Set<String> seen = new HashSet<String>();
    for (int i = 0; i < count; i ++) {
      String value = text(in, 512);
      if (!seen.add(value)) {
        throw new IOException("duplicate reference");
      }
      values.add(value);
    }
    return values;
  }

  private static void writeStrings(DataOutputStream out,
      Collection<String> values) throws IOException {
    // The copy is sorted so the source set isn't changed and the output order is fixed.
    List<String> list = new ArrayList<String>(values);
    Collections.sort(list);
    out.writeInt(list.size());
    for (String value : list) {
      out.writeUTF(value);
    }
  }

  /**
   * Static members only; no instances.
   */
  private ApartmentMeasurements() {
  }
}

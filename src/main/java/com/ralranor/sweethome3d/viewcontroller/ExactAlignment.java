/*
 * Detects exact and near geometric relations between items being moved in a plan and the items
 * they might align with, for display as guide segments. Walls, rooms, polylines, doors or windows
 * and other furniture are first reduced by addFeatures to straight Line features and Point
 * features, each carrying an error bound derived from float rounding. The shared private find
 * compares moved features with reference features and measurement points. It fills a list in a
 * fixed order: exact measurement hits, coincident corners, sorted line and point candidates,
 * face-through-corner relations, a fallback vertical or horizontal alignment, and finally at most
 * one approach and one measurement approach. The Relation objects it returns hold float guide
 * segments; static helpers build captured or traced relations and merge a magnetic association
 * into a list of exact ones without drawing the same guide twice.
 */
package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.GeometricReference;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.PlanTolerance;
import com.ralranor.sweethome3d.model.Polyline;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.Wall;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Finds exact geometric relations between moving items and association references.
 */
public final class ExactAlignment {
  /**
   * Multiplier applied to every summed error bound in the point, line and measurement tests, so
   * two computed values match when they differ by up to one and a half times their estimated
   * rounding.
   */
  private static final double ROUNDING_FACTOR = 1.5;
  /**
   * Orders candidates by priority (lower first), then by gap along the reference, then by moved
   * feature index, then by reference feature index, so ties resolve in the order features were
   * collected. For example, an axis-on-axis candidate (priority 0) with a gap of 50 sorts before a
   * face-on-face candidate (priority 1) with a gap of 0.
   */
  private static final Comparator<Candidate> CANDIDATE_ORDER = new Comparator<Candidate>() {
      @Override
      public int compare(Candidate first, Candidate second) {
        if (first.priority != second.priority) {
          return first.priority < second.priority ? -1 : 1;
        } else {
          int gapOrder = Double.compare(first.gap, second.gap);
          if (gapOrder != 0) {
            return gapOrder;
          } else if (first.movedIndex != second.movedIndex) {
            return first.movedIndex < second.movedIndex ? -1 : 1;
          } else {
            return first.referenceIndex < second.referenceIndex ? -1 : first.referenceIndex == second.referenceIndex ? 0 : 1;
          }
        }
      }
    };
  /**
   * Default maximum number of returned relations.
   */
  public static final int MAX_LINE_RELATIONS = 3;
  private ExactAlignment() {
  }
  /**
   * Simplest entry: the approach distance of 0 disables the approach search, and a dragEnd of -1
   * keeps every moved point.
   */
  public static List<Relation> find(Collection<? extends Selectable> movedItems,
      Collection<? extends Selectable> referenceItems, Set<? extends Selectable> ignoredItems) {
    return find(movedItems, referenceItems, ignoredItems, 0., -1);
  }
  /**
   * No measurement points are passed, and the measurement approach distance of 0 turns off the
   * search for a nearby measurement end.
   */
  public static List<Relation> find(Collection<? extends Selectable> movedItems,
      Collection<? extends Selectable> referenceItems, Set<? extends Selectable> ignoredItems, double approachDistance,
      int dragEnd) {
    return find(movedItems, referenceItems, ignoredItems, approachDistance, dragEnd, Collections.<DimensionPoint>emptyList(), 0.);
  }
  /**
   * Full public entry used while dragging: magnetic snapping is on and at most MAX_LINE_RELATIONS
   * relations are returned.
   */
  public static List<Relation> find(Collection<? extends Selectable> movedItems,
      Collection<? extends Selectable> referenceItems, Set<? extends Selectable> ignoredItems, double approachDistance,
      int dragEnd, List<DimensionPoint> measurementPoints, double measurementApproachDistance) {
    // Moving items contribute their features; when a single wall end is dragged, only that end's point remains.
    List<Line> movedLines = new ArrayList<Line>();
    List<Point> movedPoints = new ArrayList<Point>();
    for (Selectable item : movedItems) {
      addFeatures(item, movedLines, movedPoints);
    }
    // Keeps only points whose end index equals dragEnd. Wall ends and wall corners carry 0 at the
    // wall start and 1 at its end, furniture corners 0 to 3, room and polyline vertices their
    // index, and furniture centers -1, so any dragEnd of 0 or more drops every furniture center.
    if (dragEnd >= 0) {
      for (Iterator<Point> iterator = movedPoints.iterator(); iterator.hasNext(); ) {
        Point point = iterator.next();
        if (point.end != dragEnd) {
          iterator.remove();
        }
      }
    }
    // Moved items can yield no feature, for example an arc wall, a zero-length wall or a hidden
    // piece; in that case the search is skipped.
    if (movedLines.isEmpty() && movedPoints.isEmpty()) {
      return Collections.emptyList();
    } else {
      return find(movedItems, movedLines, movedPoints, referenceItems, ignoredItems,
          approachDistance, measurementPoints, measurementApproachDistance, MAX_LINE_RELATIONS, true);
    }
  }
  /**
   * Finds up to 64 candidate relations between the moved items and the reference items.
   */
  static List<Relation> findCandidates(Collection<? extends Selectable> movedItems,
      Collection<? extends Selectable> referenceItems, Set<? extends Selectable> ignoredItems,
      double approachDistance, int dragEnd, List<DimensionPoint> measurementPoints,
      double measurementApproachDistance, boolean magneticSnap) {
    // Same feature collection as the public find, but it neither returns early on an empty feature
    // set nor forces magnetic snapping. With magneticSnap false, the shared search removes axis
    // lines and wall end points.
    List<Line> movedLines = new ArrayList<Line>();
    List<Point> movedPoints = new ArrayList<Point>();
    for (Selectable item : movedItems) {
      addFeatures(item, movedLines, movedPoints);
    }
    if (dragEnd >= 0) {
      for (Iterator<Point> iterator = movedPoints.iterator(); iterator.hasNext(); ) {
        Point point = iterator.next();
        if (point.end != dragEnd) {
          iterator.remove();
        }
      }
    }
    return find(movedItems, movedLines, movedPoints, referenceItems, ignoredItems,
        approachDistance, measurementPoints, measurementApproachDistance, 64, magneticSnap);
  }
  /**
   * Finds the relations of an isolated point with the reference items.
   */
  public static List<Relation> findAtPoint(double xMoved, double yMoved, Collection<? extends Selectable> referenceItems,
      double approachDistance) {
    // Without measurement points, the measurement approach distance of 0 has no effect.
    return findAtPoint(xMoved, yMoved, referenceItems, approachDistance, Collections.<DimensionPoint>emptyList(), 0.);
  }
  /**
   * Finds the relations of an isolated point with the reference items, including measurement points.
   */
  public static List<Relation> findAtPoint(double xMoved, double yMoved, Collection<? extends Selectable> referenceItems,
      double approachDistance, List<DimensionPoint> measurementPoints, double measurementApproachDistance) {
    // The point has no item and kind END, so isPointRelationMeaningful lets it relate only to
    // walls and measurement lines. The list of up to 64 relations is cut down to its first three.
    List<Relation> relations = findAtPoint(xMoved, yMoved, referenceItems, approachDistance, measurementPoints,
        measurementApproachDistance, Kind.END, null, true);
    return new ArrayList<Relation>(relations.subList(0, Math.min(MAX_LINE_RELATIONS, relations.size())));
  }
  static List<Relation> findAtPoint(double xMoved, double yMoved, Collection<? extends Selectable> referenceItems,
      double approachDistance, List<DimensionPoint> measurementPoints, double measurementApproachDistance,
      Kind movedKind, Selectable movedItem, boolean magneticSnap) {
    // The end index of 1 is read only by the dragEnd filter of the public find methods, which this
    // path never runs.
    List<Point> movedPoints = new ArrayList<Point>();
    movedPoints.add(new Point(movedItem, xMoved, yMoved, 0., movedKind, 1));
    // An empty moved collection means the point's own item, if any, stays among the references;
    // the shared search then removes that item's points lying at the same place. A null
    // ignoredItems set is accepted by the shared search.
    return find(Collections.<Selectable>emptyList(), new ArrayList<Line>(), movedPoints, referenceItems,
        null, approachDistance, measurementPoints, measurementApproachDistance, 64, magneticSnap);
  }
  /**
   * Every step except the fallback alignment stops adding once the list reaches maximumCount. The
   * fallback runs only when the list is still empty and adds at most two relations.
   */
  private static List<Relation> find(Collection<? extends Selectable> movedItems, List<Line> movedLines,
      List<Point> movedPoints, Collection<? extends Selectable> referenceItems, Set<? extends Selectable> ignoredItems,
      double approachDistance, List<DimensionPoint> measurementPoints, double measurementApproachDistance,
      int maximumCount, boolean magneticSnap) {
    // Reference features come from the items that are neither moved nor ignored.
    List<Line> referenceLines = new ArrayList<Line>();
    List<Point> referencePoints = new ArrayList<Point>();
    for (Selectable item : referenceItems) {
      // Membership uses each collection's own contains test; an ignoredItems set of null excludes
      // nothing.
      if (!movedItems.contains(item)
          && (ignoredItems == null || !ignoredItems.contains(item))) {
        addFeatures(item, referenceLines, referencePoints);
      }
    }
    // Without magnetic snapping, walls relate only through faces and corners: axis lines are
    // removed on both sides and wall end points among the references. Moved wall end points
    // remain.
    if (!magneticSnap) {
      for (Iterator<Line> iterator = referenceLines.iterator(); iterator.hasNext(); ) {
        if (iterator.next().kind == Kind.AXIS) {
          iterator.remove();
        }
      }
      for (Iterator<Line> iterator = movedLines.iterator(); iterator.hasNext(); ) {
        if (iterator.next().kind == Kind.AXIS) {
          iterator.remove();
        }
      }
      for (Iterator<Point> iterator = referencePoints.iterator(); iterator.hasNext(); ) {
        Point point = iterator.next();
        if (point.kind == Kind.END && point.item instanceof Wall) {
          iterator.remove();
        }
      }
    }
    // Drop the reference points of a moved item that coincide with one of its moved points.
    for (Iterator<Point> iterator = referencePoints.iterator(); iterator.hasNext(); ) {
      Point reference = iterator.next();
      for (Point moved : movedPoints) {
        if (moved.item != null && moved.item == reference.item
            && samePoint(moved.x, moved.y, reference.x, reference.y, moved.error + reference.error)) {
          iterator.remove();
          break;
        }
      }
    }
    // Measurement points are added after the self-removal, with the measurement line as item and
    // end 0 for the start. Among the later point searches, only findPointAlignment accepts them,
    // because corner, face-on-corner and approach tests require wall references.
    for (DimensionPoint point : measurementPoints) {
      referencePoints.add(new Point(point.line, point.x, point.y, point.error, point.kind, point.start ? 0 : 1));
    }
    List<Candidate> candidates = new ArrayList<Candidate>();
    // A moved wall line pairs only with wall lines. Both lines must be within tolerance of each
    // other at all four endpoints, so a short line lying on the extension of a long one also
    // counts.
    for (int movedIndex = 0; movedIndex < movedLines.size(); movedIndex++) {
      Line moved = movedLines.get(movedIndex);
      for (int referenceIndex = 0; referenceIndex < referenceLines.size(); referenceIndex++) {
        Line reference = referenceLines.get(referenceIndex);
        if (isLineRelationMeaningful(moved, reference)
            && areCollinear(moved, reference)) {
          candidates.add(new Candidate(moved, reference, movedIndex, referenceIndex, gapBetween(moved, reference)));
        }
      }
    }
    // Only wall lines serve as references here. A point may lie anywhere on the infinite line of a
    // face, but on an axis it counts only beyond the segment, so a point in the middle of a wall
    // axis is not reported as on that axis.
    for (int movedIndex = 0; movedIndex < movedPoints.size(); movedIndex++) {
      Point point = movedPoints.get(movedIndex);
      for (int referenceIndex = 0; referenceIndex < referenceLines.size(); referenceIndex++) {
        Line reference = referenceLines.get(referenceIndex);
        if (reference.item instanceof Wall && isOnLine(point, reference)
            && (reference.kind == Kind.FACE || !isWithinSegment(point.x, point.y, reference))) {
          candidates.add(new Candidate(point, reference, movedIndex, referenceIndex));
        }
      }
    }
    // Sorting happens before filling, so when maximumCount cuts the list, the lowest priority
    // values and smallest gaps survive.
    Collections.sort(candidates, CANDIDATE_ORDER);
    // Exact measurement hits come first and do not use the pair keys. Their presence later blocks
    // the measurement approach search.
    List<Relation> relations = findDimensionEnds(movedPoints, measurementPoints, maximumCount);
    boolean hasExactMeasurement = !relations.isEmpty();
    // Each pair of moved and reference items gives at most one relation.
    List<String> addedPairs = new ArrayList<String>();
    addCornerRelations(movedPoints, referencePoints, relations, addedPairs, maximumCount);
    for (Candidate candidate : candidates) {
      if (relations.size() >= maximumCount) {
        break;
      }
      // On the findAtPoint path the moved item may be null, and its identity hash code is then 0.
      String pair = System.identityHashCode(candidate.movedItem) + ":"
          + System.identityHashCode(candidate.reference.item);
      if (!addedPairs.contains(pair)) {
        addedPairs.add(pair);
        relations.add(candidate.toRelation());
      }
    }
    // Moved wall faces passing through a reference wall corner.
    addFaceOnCornerRelations(movedLines, referencePoints, relations, addedPairs, maximumCount);
    // The fallback alignments are searched only when no other relation was found.
    if (relations.isEmpty()) {
      // Without other relation, look for vertical and horizontal point alignments.
      Relation verticalRelation = findPointAlignment(movedPoints, referencePoints, true);
      Relation horizontalRelation = findPointAlignment(movedPoints, referencePoints, false);
      if (verticalRelation != null) {
        relations.add(verticalRelation);
      }
      if (horizontalRelation != null) {
        relations.add(horizontalRelation);
      }
    }
    // The approach is searched only with a positive distance and free room in the list. The
    // relations found so far are passed along, so the approach avoids directions they already
    // show.
    if (approachDistance > 0. && relations.size() < maximumCount) {
      Relation approach = findApproach(movedLines, movedPoints, referenceLines, referencePoints, approachDistance, relations);
      if (approach != null) {
        relations.add(approach);
      }
    }
    // An exact measurement hit suppresses the measurement approach.
    if (measurementApproachDistance > 0. && !hasExactMeasurement && relations.size() < maximumCount) {
      Relation measurementApproach = findDimensionApproach(movedPoints, measurementPoints,
          measurementApproachDistance);
      if (measurementApproach != null) {
        relations.add(measurementApproach);
      }
    }
    return relations;
  }
  /**
   * Adds superimposed corners that describe their relation without duplicating their guide lines.
   */
  private static void addCornerRelations(List<Point> movedPoints, List<Point> referencePoints,
      List<Relation> relations, List<String> addedPairs, int maximumCount) {
    // Only FACE points, which are wall body corners, are compared with reference wall corners;
    // furniture corners have kind CORNER and are never matched here. The guide runs from the
    // reference corner to the moved corner, which is near zero length because the two points
    // coincide within tolerance.
    for (Point moved : movedPoints) {
      for (Point reference : referencePoints) {
        if (relations.size() < maximumCount
            && moved.kind == Kind.FACE && reference.kind == Kind.FACE && reference.item instanceof Wall
            && samePoint(moved.x, moved.y, reference.x, reference.y, moved.error + reference.error)) {
          String pair = System.identityHashCode(moved.item) + ":" + System.identityHashCode(reference.item);
          if (!addedPairs.contains(pair)) {
            addedPairs.add(pair);
            double[] point = new double[] {moved.x, moved.y};
            double[] target = new double[] {reference.x, reference.y};
            relations.add(new Relation(Kind.CORNER, Kind.CORNER, "canto de face = canto de face",
                target, point, point, target).of(reference));
          }
        }
      }
    }
  }
  /**
   * Adds the relations of moved wall faces passing through a reference wall corner.
   */
  private static void addFaceOnCornerRelations(List<Line> movedLines, List<Point> referencePoints,
      List<Relation> relations, List<String> addedPairs, int maximumCount) {
    // Each moved wall face is tested against each reference wall corner lying on the face's
    // infinite line. The order of the loops decides which face claims a pair first.
    for (Line moved : movedLines) {
      for (Point reference : referencePoints) {
        if (relations.size() < maximumCount
            && moved.kind == Kind.FACE && moved.item instanceof Wall
            && reference.kind == Kind.FACE && reference.item instanceof Wall
            && isOnLine(reference, moved)) {
          String pair = System.identityHashCode(moved.item) + ":" + System.identityHashCode(reference.item);
          if (!addedPairs.contains(pair)) {
            addedPairs.add(pair);
            relations.add(faceOnCorner(moved, reference, State.EXACT, "face = canto de face"));
          }
        }
      }
    }
  }
  /**
   * Builds a face-on-corner relation. Its guide goes from the corner to the nearest end of the face.
   */
  private static Relation faceOnCorner(Line face, Point corner, State state, String label) {
    // Projects the corner onto the face and picks the face start when the projection falls in the
    // first half, otherwise the face end. For example, a face 200 long with the corner projecting
    // at 150 uses the end at 200. The guide runs from that edge to the corner. An approach marks
    // the moved feature as a corner, while an exact relation marks it as a face.
    double projection = (corner.x - face.ax) * face.dx + (corner.y - face.ay) * face.dy;
    double[] edge = pointAt(face, projection < face.length / 2. ? 0 : face.length);
    double[] target = new double[] {corner.x, corner.y};
    Kind movedKind = state == State.APPROACH ? Kind.CORNER : Kind.FACE;
    return new Relation(movedKind, Kind.CORNER, label,
        target, edge, edge, target, state, false)
        .of(corner);
  }
  /**
   * Indicates whether two recomputed points represent the same stored model corner within tolerance.
   */
  private static boolean samePoint(double xMoved, double yMoved, double xReference, double yReference,
      double originError) {
    // The tolerance is 1.5 times the sum of the given source error and the mean
    // PlanTolerance.representation of each point's larger absolute coordinate. Both coordinate
    // differences must fit within it, so the test area is a square, not a circle.
    double error = ROUNDING_FACTOR * (originError
        + (floatUlp(Math.max(Math.abs(xMoved), Math.abs(yMoved))) + floatUlp(Math.max(Math.abs(xReference),
            Math.abs(yReference)))) / 2.);
    return Math.abs(xMoved - xReference) <= error
        && Math.abs(yMoved - yReference) <= error;
  }
  /**
   * Adds relations when a point lies exactly on a measurement endpoint or extension point.
   */
  private static List<Relation> findDimensionEnds(List<Point> movedPoints, List<DimensionPoint> measurementPoints,
      int maximumCount) {
    // Every moved point is compared with every measurement point until maximumCount is reached.
    // One moved point can therefore produce several relations, for example with a measurement end
    // and with an anchor at the same place.
    List<Relation> relations = new ArrayList<Relation>();
    for (Point moved : movedPoints) {
      for (DimensionPoint measurement : measurementPoints) {
        if (relations.size() < maximumCount
            && isAtDimensionPoint(moved, measurement)) {
          double[] movedPoint = new double[] {moved.x, moved.y};
          double[] dimensionPoint = new double[] {measurement.x, measurement.y};
          // Moved FACE points are wall corners, so their label uses the corner wording rather than
          // the face label.
          relations.add(new Relation(moved.kind, measurement.kind,
              (moved.kind == Kind.FACE ? "canto de face" : moved.kind.getLabel()) + " = "
                  + measurement.kind.getLabel(),
              dimensionPoint, movedPoint, movedPoint, dimensionPoint)
              .of(measurement.line));
        }
      }
    }
    return relations;
  }
  /**
   * Checks a moving point and a measurement point while accounting for their source rounding.
   */
  private static boolean isAtDimensionPoint(Point moved, DimensionPoint measurement) {
    // Same square test as samePoint, with the measurement point's own offset error added to the
    // sum.
    double error = ROUNDING_FACTOR * (moved.error + measurement.error
        + (floatUlp(Math.max(Math.abs(moved.x), Math.abs(moved.y)))
            + floatUlp(Math.max(Math.abs(measurement.x), Math.abs(measurement.y)))) / 2.);
    return Math.abs(moved.x - measurement.x) <= error
        && Math.abs(moved.y - measurement.y) <= error;
  }
  /**
   * Finds the nearest approximate relation with an exact measurement endpoint.
   */
  private static Relation findDimensionApproach(List<Point> movedPoints, List<DimensionPoint> measurementPoints,
      double approachDistance) {
    // END points are tried first. The nearest END match within the distance is returned even when
    // a FACE point lies closer; FACE points are searched only when no END qualifies, and points of
    // any other kind never qualify. Because the test uses <=, a later pair at exactly the same
    // distance replaces an earlier one.
    for (Kind preferredKind : new Kind[] {Kind.END, Kind.FACE}) {
      Point nearestMoved = null;
      DimensionPoint nearestMeasurement = null;
      double nearestDistance = approachDistance;
      for (Point moved : movedPoints) {
        if (moved.kind == preferredKind) {
          for (DimensionPoint measurement : measurementPoints) {
            double distance = Math.hypot(moved.x - measurement.x, moved.y - measurement.y);
            if (distance <= nearestDistance) {
              nearestDistance = distance;
              nearestMoved = moved;
              nearestMeasurement = measurement;
            }
          }
        }
      }
      if (nearestMoved != null) {
        double[] movedPoint = new double[] {nearestMoved.x, nearestMoved.y};
        double[] dimensionPoint = new double[] {nearestMeasurement.x, nearestMeasurement.y};
        return new Relation(nearestMoved.kind, nearestMeasurement.kind, "\u2248 " + nearestMeasurement.kind.getLabel(),
            dimensionPoint, movedPoint, movedPoint, dimensionPoint,
            State.APPROACH, false).of(nearestMeasurement.line);
      }
    }
    return null;
  }
  /**
   * Returns the two ends of a measurement and its auxiliary measurement anchors.
   */
  public static List<DimensionPoint> getDimensionPoints(DimensionLine line) {
    // Points are listed in this order: start end, end end, start anchor, end anchor. The end-side
    // points are left out when the measurement slopes in elevation or has zero length, and the
    // anchors are left out when the offset is 0.
    double xStart = line.getXStart();
    double yStart = line.getYStart();
    double xEnd = line.getXEnd();
    double yEnd = line.getYEnd();
    double offset = line.getOffset();
    boolean elevationLine = line.isElevationDimensionLine();
    boolean sloping = line.getElevationStart() != line.getElevationEnd();
    // Elevation measurements take their pitch as the angle; plan measurements take the direction
    // from start to end. The offset is then applied along the perpendicular (-sin, cos).
    double angle = elevationLine ? line.getPitch()
        : Math.atan2(line.getYEnd() - line.getYStart(), line.getXEnd() - line.getXStart());
    // For example, a measurement from (0,0) to (100,0) with offset 20 has angle 0, giving the
    // offset vector (0,20), ends at (0,20) and (100,20), and anchors at (0,0) and (100,0).
    double offsetX = -Math.sin(angle) * offset;
    double offsetY = Math.cos(angle) * offset;
    double length = Math.hypot(xEnd - xStart, yEnd - yStart);
    double coordinateMax = Math.max(Math.max(Math.abs(xStart), Math.abs(yStart)),
        Math.max(Math.abs(xEnd), Math.abs(yEnd)));
    double relativeError;
    if (elevationLine) {
      // The pitch is a float angle up to a full turn.
      relativeError = Math.ulp((float) (2 * Math.PI));
    } else {
      // Horizontal and vertical plan measurements get no direction error because their angle is
      // exact. Oblique ones get two representation steps of the largest coordinate divided by the
      // length, so longer measurements have a smaller angular error.
      relativeError = xStart != xEnd && yStart != yEnd && length != 0
          ? 2 * floatUlp(coordinateMax) / length
          : 0;
    }
    // The error of the offset ends is half the representation of the offset plus the offset times
    // the angular error. A zero offset gives ends that lie exactly on the measured points.
    double error = offset == 0
        ? 0
        : floatUlp(Math.abs(offset)) / 2 + Math.abs(offset) * relativeError;
    List<DimensionPoint> points = new ArrayList<DimensionPoint>(4);
    points.add(new DimensionPoint(line, xStart + offsetX, yStart + offsetY, Kind.DIMENSION_END, true, error));
    if (!sloping && length > 0) {
      points.add(new DimensionPoint(line, xEnd + offsetX, yEnd + offsetY, Kind.DIMENSION_END, false, error));
    }
    // The measured points themselves, when the measurement has an offset.
    if (offset != 0) {
      // Anchors are the stored measured coordinates themselves, hence no added error.
      points.add(new DimensionPoint(line, xStart, yStart, Kind.DIMENSION_ANCHOR, true, 0));
      if (!sloping && length > 0) {
        points.add(new DimensionPoint(line, xEnd, yEnd, Kind.DIMENSION_ANCHOR, false, 0));
      }
    }
    return points;
  }
  /**
   * Finds the nearest approximate relation whose direction isn't already shown by the exact ones.
   */
  private static Relation findApproach(List<Line> movedLines, List<Point> movedPoints, List<Line> referenceLines,
      List<Point> referencePoints, double approachDistance, List<Relation> exactRelations) {
    // All searches below share nearestDistance, which starts at approachDistance and only shrinks.
    // The result is therefore the single nearest approximate relation found across all of them, or
    // null when nothing lies within approachDistance.
    Relation nearest = null;
    double nearestDistance = approachDistance;
    for (int movedIndex = 0; movedIndex < movedLines.size(); movedIndex++) {
      Line moved = movedLines.get(movedIndex);
      for (int referenceIndex = 0; referenceIndex < referenceLines.size(); referenceIndex++) {
        Line reference = referenceLines.get(referenceIndex);
        // Only lines of the same kind whose unit directions have a cross product of at most 1e-6,
        // that is parallel lines, are considered. The same wall-only rule applies as for exact
        // candidates.
        if (moved.kind != reference.kind
            || !isLineRelationMeaningful(moved, reference)
            || Math.abs(moved.dx * reference.dy - moved.dy * reference.dx) > 1e-6) {
          continue;
        }
        // The larger of the two moved endpoint distances is used, so both ends of the moved line
        // must be near the reference line.
        double distance = Math.max(distanceToLine(moved.ax, moved.ay, reference),
            distanceToLine(moved.bx, moved.by, reference));
        // Collinear pairs are excluded because they are exact relations already, and so are
        // directions an exact guide already shows.
        if (distance <= nearestDistance
            && !areCollinear(moved, reference) && !isDirectionShown(reference.dx, reference.dy, exactRelations)) {
          Relation relation = new Candidate(moved, reference, movedIndex, referenceIndex,
              gapBetween(moved, reference)).toRelation();
          nearestDistance = distance;
          nearest = approachOf(relation, moved.kind.getLabel());
        }
      }
    }
    // Moved wall faces near a reference wall corner.
    for (Line face : movedLines) {
      if (face.kind != Kind.FACE || !(face.item instanceof Wall)) {
        continue;
      }
      for (Point corner : referencePoints) {
        if (corner.kind == Kind.FACE && corner.item instanceof Wall) {
          double distance = distanceToLine(corner.x, corner.y, face);
          // The projection is measured along the face from its start. beyondEnd is negative when
          // the corner projects inside the face, and it must not exceed three approach distances.
          // With approachDistance 10, a corner projecting at -25 passes and one at -35 fails.
          double projection = (corner.x - face.ax) * face.dx + (corner.y - face.ay) * face.dy;
          double beyondEnd = Math.max(-projection, projection - face.length);
          if (distance <= nearestDistance && beyondEnd <= 3 * approachDistance
              && !isOnLine(corner, face) && !isDirectionShown(face.dx, face.dy, exactRelations)) {
            nearestDistance = distance;
            nearest = faceOnCorner(face, corner, State.APPROACH, "\u2248 " + Kind.CORNER.getLabel());
          }
        }
      }
    }
    // Moved wall corners are compared with reference wall corners; coincident pairs are skipped
    // because the corner pass already reported them.
    for (Point moved : movedPoints) {
      if (moved.kind == Kind.FACE) {
        for (Point reference : referencePoints) {
          double distance = Math.hypot(moved.x - reference.x, moved.y - reference.y);
          if (reference.kind == Kind.FACE && reference.item instanceof Wall && distance <= nearestDistance
              && !samePoint(moved.x, moved.y, reference.x, reference.y, moved.error + reference.error)) {
            double[] movedPoint = new double[] {moved.x, moved.y};
            double[] target = new double[] {reference.x, reference.y};
            nearestDistance = distance;
            nearest = new Relation(Kind.CORNER, Kind.CORNER,
                "\u2248 " + Kind.CORNER.getLabel(), target, movedPoint, movedPoint, target,
                State.APPROACH, false).of(reference);
          }
        }
      }
      // The remaining two searches apply only to END points, meaning wall ends or the isolated
      // point of findAtPoint.
      if (moved.kind != Kind.END) {
        continue;
      }
      // Approach to the extension of a wall axis, beyond its ends.
      for (Line line : referenceLines) {
        // Only the extension of a wall axis is used: points projecting inside the segment and
        // points already on the line are skipped.
        if (line.kind != Kind.AXIS || !(line.item instanceof Wall)
            || isWithinSegment(moved.x, moved.y, line) || isOnLine(moved, line)) {
          continue;
        }
        double distance = distanceToLine(moved.x, moved.y, line);
        if (distance <= nearestDistance && !isDirectionShown(line.dx, line.dy, exactRelations)) {
          // point is the foot of the perpendicular on the extended axis, and end is the axis end
          // on that side. The guide runs from that end to the foot.
          double projection = (moved.x - line.ax) * line.dx + (moved.y - line.ay) * line.dy;
          double[] point = pointAt(line, projection);
          double[] end = projection < 0 ? new double[] {line.ax, line.ay} : new double[] {line.bx, line.by};
          nearestDistance = distance;
          nearest = new Relation(Kind.END, Kind.AXIS, "\u2248 eixo",
              end, point, point, end, State.APPROACH, false)
              .of(line);
        }
      }
      // Approximate vertical or horizontal alignment with a wall end.
      for (Point reference : referencePoints) {
        if (reference.kind != Kind.END || !(reference.item instanceof Wall)) {
          continue;
        }
        // In the iteration with vertical equal to 1, the x difference is the distance and the y
        // difference is the separation; in the other iteration the roles swap. Exact alignment
        // (distance 0) is left to findPointAlignment. The strict < means a tie with an earlier
        // best does not replace it.
        for (int vertical = 0; vertical < 2; vertical++) {
          double distance = vertical == 1 ? Math.abs(moved.x - reference.x) : Math.abs(moved.y - reference.y);
          double separation = vertical == 1 ? Math.abs(moved.y - reference.y) : Math.abs(moved.x - reference.x);
          // The two ends must be farther apart along the guide than approachDistance. The
          // direction check uses (0,1) for a vertical guide and (1,0) for a horizontal one.
          if (distance > 0 && distance < nearestDistance && separation > approachDistance
              && !isDirectionShown(vertical == 1 ? 0 : 1, vertical == 1 ? 1 : 0, exactRelations)) {
            double[] target = new double[] {reference.x, reference.y};
            // corner is the moved point carried onto the vertical or horizontal line through the
            // reference end, and the guide runs from that end to it.
            double[] corner = vertical == 1 ? new double[] {reference.x, moved.y} : new double[] {moved.x, reference.y};
            nearestDistance = distance;
            nearest = new Relation(Kind.END, Kind.END, "\u2248 extremidade",
                target, corner, corner, target, State.APPROACH, false).of(reference);
          }
        }
      }
    }
    return nearest;
  }
  private static Relation approachOf(Relation relation, String label) {
    // Copies the guide, points, reference item and feature into an APPROACH relation that is not
    // captured, replacing the label with the approximate sign followed by the given label.
    return new Relation(relation.getMovedKind(), relation.getReferenceKind(),
        "\u2248 " + label, toDouble(relation.guide[0]), toDouble(relation.guide[1]),
        toDouble(relation.movedPoint), toDouble(relation.referencePoint), State.APPROACH, false)
        .of(relation.referenceItem)
        .feature(relation.referenceFeature);
  }
  /**
   * Indicates whether a direction is already shown as exact by the fixed guides.
   */
  private static boolean isDirectionShown(double directionX, double directionY, List<Relation> exactRelations) {
    // The directions passed in are unit vectors, so the normalized cross product is the sine of
    // the angle between a guide and the direction; below 1e-3 the direction counts as shown.
    // Zero-length guides show no direction and are skipped.
    for (Relation exact : exactRelations) {
      double guideX = exact.guide[1][0] - exact.guide[0][0];
      double guideY = exact.guide[1][1] - exact.guide[0][1];
      double length = Math.hypot(guideX, guideY);
      if (length > 0 && Math.abs(guideX * directionY - guideY * directionX) / length < 1e-3) {
        return true;
      }
    }
    return false;
  }
  static double[] toDouble(float[] point) {
    // Widens the first two coordinates of a float point to doubles.
    return new double[] {point[0], point[1]};
  }
  /**
   * Builds a relation with an exact target captured while the drag is in progress.
   */
  public static Relation captured(Kind movedKind, Kind referenceKind, String label, Object referenceItem,
      float[] target, float[] moved) {
    double[] targetPoint = toDouble(target);
    double[] movedPoint = toDouble(moved);
    // The guide runs from the target to the moved point. The CAPTURED state also sets the captured
    // flag.
    return new Relation(movedKind, referenceKind, label, targetPoint, movedPoint, movedPoint, targetPoint,
        State.CAPTURED, true).of(referenceItem);
  }
  /**
   * Builds a captured relation whose reference point is the projection of the moved point on the guide segment.
   */
  public static Relation capturedLine(Kind movedKind, Kind referenceKind, String label, Object referenceItem,
      float[][] guide, float[] moved) {
    double ax = guide[0][0];
    double ay = guide[0][1];
    double dx = guide[1][0] - ax;
    double dy = guide[1][1] - ay;
    double length2 = dx * dx + dy * dy;
    // The moved point is projected onto the guide segment, with the parameter clamped to [0,1].
    // With a guide from (0,0) to (10,0) and the moved point at (15,3), the parameter 1.5 clamps to
    // 1 and the reference point becomes (10,0). A zero-length guide gives parameter 0, which is
    // its start.
    double projection = Math.max(0, Math.min(1, length2 > 0
        ? ((moved[0] - ax) * dx + (moved[1] - ay) * dy) / length2
        : 0));
    double[] referencePoint = new double[] {ax + projection * dx, ay + projection * dy};
    return new Relation(movedKind, referenceKind, label, toDouble(guide[0]), toDouble(guide[1]),
        toDouble(moved), referencePoint, State.CAPTURED, true).of(referenceItem);
  }
  /**
   * Builds the temporary face guide displayed while tracing a wall.
   */
  public static Relation tracedFace(Wall face, float[] start, float[] end) {
    double[] startPoint = toDouble(start);
    double[] endPoint = toDouble(end);
    // The guide runs from start to end, the moved point is the end, and the target is the start.
    // The label is what isTracedFace later recognizes.
    return new Relation(Kind.FACE, Kind.FACE, "face de refer\u00eancia", startPoint, endPoint, endPoint, startPoint,
        State.EXACT, false).of(face);
  }
  public static boolean isTracedFace(Relation relation) {
    // The test is based on the label alone, so any relation carrying this label counts as a traced
    // face.
    return "face de refer\u00eancia".equals(relation.getLabel());
  }
  /**
   * Indicates whether a relation aligns two wall axes whose faces are aligned too.
   */
  public static boolean isAxisWithFaces(Relation relation) {
    // Matches the label given by Candidate.toRelation when axes of walls with equal thickness are
    // collinear.
    return relation.getMovedKind() == Kind.AXIS && "eixo e faces".equals(relation.getLabel());
  }
  public static boolean isApproachAlongAxis(Relation relation) {
    // Applies only to approach relations whose reference is a wall end, such as the vertical or
    // horizontal alignment built in findApproach. It checks whether the guide is parallel to the
    // wall's axis within a sine of 1e-3, and returns false when either the guide or the wall has
    // zero length.
    if (relation.state != State.APPROACH || relation.referenceKind != Kind.END || !(relation.referenceItem instanceof Wall)) {
      return false;
    }
    Wall wall = (Wall)relation.referenceItem;
    double referenceX = wall.getXEnd() - wall.getXStart();
    double referenceY = wall.getYEnd() - wall.getYStart();
    double movedX = relation.guide[1][0] - relation.guide[0][0];
    double movedY = relation.guide[1][1] - relation.guide[0][1];
    double length = Math.hypot(referenceX, referenceY) * Math.hypot(movedX, movedY);
    return length > 0 && Math.abs(referenceX * movedY - referenceY * movedX) / length < 1e-3;
  }
  /**
   * Merges an active magnetic association with exact relations to other nearby items, without displaying duplicates.
   */
  public static List<Relation> merge(Relation magnetic, List<Relation> exact) {
    return merge(magnetic, exact, MAX_LINE_RELATIONS);
  }
  static List<Relation> merge(Relation magnetic, List<Relation> exact, int maximumCount) {
    // Without a magnetic association, the given list object itself is returned, not a copy.
    if (magnetic == null) {
      return exact;
    }
    List<Relation> relations = new ArrayList<Relation>();
    boolean magneticReplacedExact = false;
    // Only the first EXACT relation with the same reference is replaced by a captured copy.
    // Approach relations lying on the magnetic guide are dropped as duplicates, and every other
    // relation is kept in order.
    for (Relation relation : exact) {
      if (relation.state == State.EXACT && !magneticReplacedExact
          && isSameReference(magnetic, relation)) {
        // The current association must lock the guide already drawn instead of duplicating it.
        relations.add(relation.withCapture(magnetic.referenceKind));
        magneticReplacedExact = true;
      } else if (relation.state != State.APPROACH || !isSameGuide(magnetic, relation)) {
        relations.add(relation);
      }
    }
    // When no exact relation matched, the magnetic relation goes first so it survives the
    // truncation.
    if (!magneticReplacedExact) {
      relations.add(0, magnetic);
    }
    // Truncation removes relations from the end, so earlier relations are the ones kept.
    while (relations.size() > maximumCount) {
      relations.remove(relations.size() - 1);
    }
    return relations;
  }
  private static boolean isSameReference(Relation first, Relation second) {
    // The reference items must be the same object, and a null item on the magnetic side never
    // matches.
    if (first.referenceItem == null || first.referenceItem != second.referenceItem || !isSameGuide(first, second)) {
      return false;
    }
    // When the reference guide degenerates into a point, the reference points must match.
    if (Math.hypot(first.guide[1][0] - first.guide[0][0], first.guide[1][1] - first.guide[0][1]) < 1e-3) {
      return Math.hypot(second.referencePoint[0] - first.referencePoint[0],
          second.referencePoint[1] - first.referencePoint[1]) < 1e-2;
    }
    return true;
  }
  private static boolean isSameGuide(Relation first, Relation second) {
    // The test is not symmetric: the first relation's guide defines the line, and the second guide
    // must lie on it.
    float[][] reference = first.guide;
    float[][] exactGuide = second.guide;
    double referenceX = reference[1][0] - reference[0][0];
    double referenceY = reference[1][1] - reference[0][1];
    double referenceLength = Math.hypot(referenceX, referenceY);
    if (referenceLength < 1e-3) {
      // A degenerate guide is compared through the moved points.
      return Math.hypot(second.movedPoint[0] - first.movedPoint[0],
          second.movedPoint[1] - first.movedPoint[1]) < 1e-2;
    }
    for (float[] point : exactGuide) {
      // Each end of the second guide must be within 1e-2 of the first guide's infinite line,
      // whatever the distance along it.
      if (Math.abs((point[0] - reference[0][0]) * referenceY - (point[1] - reference[0][1]) * referenceX)
          / referenceLength > 1e-2) {
        return false;
      }
    }
    // A degenerate guide has no direction, only its point.
    return Math.hypot(exactGuide[1][0] - exactGuide[0][0], exactGuide[1][1] - exactGuide[0][1]) >= 1e-3
        || Math.hypot(exactGuide[0][0] - first.movedPoint[0], exactGuide[0][1] - first.movedPoint[1]) < 1e-2;
  }

  /**
   * Appends the features of one item to the given lists. Items of any type not tested here add
   * nothing.
   */
  private static void addFeatures(Selectable item, List<Line> lines, List<Point> points) {
    if (item instanceof Room || item instanceof Polyline) {
      // Rooms and polylines have arbitrary shapes; only their vertices remain associable.
      float[][] itemPoints = item.getPoints();
      for (int i = 0; i < itemPoints.length; i++) {
        points.add(new Point(item, itemPoints[i][0], itemPoints[i][1], 0., Kind.VERTEX, i));
      }
    } else if (item instanceof Wall) {
      Wall wall = (Wall)item;
      // The arc extent is a boxed value; null or 0 means the wall is straight.
      if (wall.getArcExtent() != null && wall.getArcExtent() != 0) {
        // Arc walls have no straight axis.
        return;
      }
      double xStart = wall.getXStart();
      double yStart = wall.getYStart();
      double xEnd = wall.getXEnd();
      double yEnd = wall.getYEnd();
      double length = Math.hypot(xEnd - xStart, yEnd - yStart);
      if (length == 0) {
        return;
      }
      // Conservative error envelope: thickness and endpoint coordinates add up.
      double halfThickness = wall.getThickness() / 2;
      double maximumCoordinate = Math.max(Math.max(Math.abs(xStart), Math.abs(yStart)),
          Math.max(Math.abs(xEnd), Math.abs(yEnd))) + halfThickness;
      // The position error is half the representation of the half thickness. The direction error
      // is two representation steps of the largest coordinate divided by the length, so a longer
      // wall gets a smaller angular error.
      double positionError = floatUlp(halfThickness) / 2;
      double directionError = 2 * floatUlp(maximumCoordinate) / length;
      // Axis and both nominal faces share these errors, and each Line constructor adds its own
      // coordinate representation error.
      addLine(lines, Kind.AXIS, GeometricReference.axis(wall), positionError, directionError);
      addLine(lines, Kind.FACE,
          GeometricReference.nominalFace(wall, GeometricReference.Feature.RIGHT_FACE), positionError, directionError);
      addLine(lines, Kind.FACE,
          GeometricReference.nominalFace(wall, GeometricReference.Feature.LEFT_FACE), positionError, directionError);
      // The two ends of the wall axis.
      points.add(new Point(wall, xStart, yStart, 0., Kind.END, 0));
      points.add(new Point(wall, xEnd, yEnd, 0., Kind.END, 1));
      // The four corners of the wall body.
      GeometricReference[] wallCorners = GeometricReference.corners(wall);
      for (int i = 0; i < wallCorners.length; i++) {
        // Corners 0 and 1 are tied to the wall start and corners 2 and 3 to the wall end, matching
        // their end index i/2. A corner at a joined end gets one more representation step, since
        // the join changes its computed position.
        double cornerError = positionError
            + (i < 2 && wall.getWallAtStart() != null || i >= 2 && wall.getWallAtEnd() != null
                ? floatUlp(maximumCoordinate)
                : 0);
        Point point = new Point(wall, wallCorners[i].getXStart(), wallCorners[i].getYStart(),
            cornerError, Kind.FACE, i / 2);
        point.feature = wallCorners[i];
        points.add(point);
      }
    } else if (item instanceof HomeDoorOrWindow
        && ((HomePieceOfFurniture)item).isVisible()) {
      HomeDoorOrWindow doorOrWindow = (HomeDoorOrWindow)item;
      double width = doorOrWindow.getWidth();
      double depth = doorOrWindow.getDepth();
      if (width <= 0 || depth <= 0) {
        return;
      }
      // The opening spans getWallWidth times the width, and the offset locates its left side from
      // the piece center, mirrored when the model is. With width 100, wallLeft 0.2 and wallWidth
      // 0.7, the sides lie at -30 and 40 with the center at 5; mirrored, they lie at -40 and 30
      // with the center at -5.
      double openingWidth = doorOrWindow.getWallWidth() * width;
      double offset = -width / 2 + (doorOrWindow.isModelMirrored()
          ? (1 - doorOrWindow.getWallLeft() - doorOrWindow.getWallWidth()) * width
          : doorOrWindow.getWallLeft() * width);
      double angle = doorOrWindow.getAngle();
      double cos = Math.cos(angle);
      double sin = Math.sin(angle);
      // Position error of the sides, from the piece size.
      double positionError = 2 * floatUlp(width + depth);
      double pieceAngleError = Math.ulp((float)(Math.PI * 2));
      double[] sideOffsets = {offset, offset + openingWidth / 2, offset + openingWidth};
      Kind[] sideKinds = {Kind.SIDE, Kind.CENTER, Kind.SIDE};
      for (int i = 0; i < sideOffsets.length; i++) {
        double localOffset = sideOffsets[i];
        // Each line crosses the full depth: its start sits half the depth along (sin,-cos) from
        // the point at localOffset on the width axis, and its end sits half the depth along
        // (-sin,cos).
        double sx = doorOrWindow.getX() + localOffset * cos + depth / 2 * sin;
        double sy = doorOrWindow.getY() + localOffset * sin - depth / 2 * cos;
        double ex = doorOrWindow.getX() + localOffset * cos - depth / 2 * sin;
        double ey = doorOrWindow.getY() + localOffset * sin + depth / 2 * cos;
        lines.add(new Line(sideKinds[i], doorOrWindow, sx, sy,
            ex, ey, positionError, pieceAngleError));
      }
    } else if (item instanceof HomePieceOfFurniture
        && ((HomePieceOfFurniture)item).isVisible()) {
      HomePieceOfFurniture piece = (HomePieceOfFurniture)item;
      double width = piece.getWidthInPlan();
      double depth = piece.getDepthInPlan();
      if (width <= 0 || depth <= 0) {
        return;
      }
      double angle = piece.getAngle();
      double cos = Math.cos(angle);
      double sin = Math.sin(angle);
      double x = piece.getX();
      double y = piece.getY();
      // The largest coordinate is bounded by the center's larger absolute coordinate plus width
      // and depth, which covers every rotated corner.
      double maximumCoordinate = Math.max(Math.abs(x), Math.abs(y)) + width + depth;
      // Position error from the piece size, to which the coordinate error is added.
      double positionError = 2 * floatUlp(width + depth);
      double pieceAngleError = Math.ulp((float)(Math.PI * 2));
      // Unrotated corners, in order around the rectangle; they are then rotated by the piece angle
      // around the center.
      double[][] unitCorners = {{-width / 2, -depth / 2}, {width / 2, -depth / 2}, {width / 2, depth / 2}, {-width / 2, depth / 2}};
      double[][] corners = new double[unitCorners.length][];
      for (int i = 0; i < unitCorners.length; i++) {
        corners[i] = new double[] {x + unitCorners[i][0] * cos - unitCorners[i][1] * sin,
            y + unitCorners[i][0] * sin + unitCorners[i][1] * cos};
      }
      // The center has end index -1, so the dragEnd filter of the public find methods always
      // removes it.
      points.add(new Point(piece, x, y, positionError + floatUlp(maximumCoordinate) / 2,
          Kind.CENTER, -1));
      // Corner i becomes a CORNER point, and the face runs from corner i to the next corner,
      // wrapping around to corner 0.
      for (int i = 0; i < unitCorners.length; i++) {
        points.add(new Point(piece, corners[i][0], corners[i][1],
            positionError + floatUlp(maximumCoordinate) / 2, Kind.CORNER, i));
        double[] start = corners[i];
        double[] end = corners[(i + 1) % unitCorners.length];
        lines.add(new Line(Kind.FACE, piece, start[0], start[1],
            end[0], end[1], positionError + floatUlp(maximumCoordinate) / 2, pieceAngleError));
      }
      // The two center lines joining the middles of opposite sides.
      for (int i = 0; i < 2; i++) {
        double[] pi = middle(corners[i], corners[i + 1]);
        double[] pj = middle(corners[(i + 2) % 4], corners[(i + 3) % 4]);
        lines.add(new Line(Kind.CENTER, piece, pi[0], pi[1], pj[0], pj[1],
            positionError + floatUlp(maximumCoordinate) / 2, pieceAngleError));
      }
    }
  }
  private static void addLine(List<Line> lines, Kind kind, GeometricReference reference,
      double positionError, double directionError) {
    // The line's item is the wall held by the geometric reference. The reference is kept as the
    // feature so relations built from this line can report it through of(Line).
    Line line = new Line(kind, reference.getWall(), reference.getXStart(), reference.getYStart(), reference.getXEnd(),
        reference.getYEnd(), positionError, directionError);
    line.feature = reference;
    lines.add(line);
  }
  /**
   * Returns the corners of the wall body.
   */
  static double[][] getWallCorners(Wall wall) {
    // Converts the start coordinates of each corner reference into plain points, in the order
    // GeometricReference.corners returns them.
    GeometricReference[] references = GeometricReference.corners(wall);
    double[][] corners = new double[references.length][];
    for (int i = 0; i < references.length; i++) {
      corners[i] = new double[] {references[i].getXStart(), references[i].getYStart()};
    }
    return corners;
  }
  private static double[] middle(double[] p1, double[] p2) {
    return new double[] {(p1[0] + p2[0]) / 2, (p1[1] + p2[1]) / 2};
  }
  private static double floatUlp(double magnitude) {
    // Every error bound in this class is built from PlanTolerance.representation of a magnitude.
    return PlanTolerance.representation(magnitude);
  }
  private static boolean isLineRelationMeaningful(Line moved, Line reference) {
    // A moved wall line may only relate to wall lines, while lines of other moved items may relate
    // to any line.
    return moved.item instanceof Wall ? reference.item instanceof Wall : true;
  }
  /**
   * @param distance distance along the line from its origin. */
  private static double tolerance(Line moved, Line reference, double distance, double pointError) {
    // The direction error is dropped only when both lines are horizontal or vertical and exactly
    // parallel, so the tolerance then does not grow with the distance along the line. Otherwise,
    // both direction errors are multiplied by that distance.
    double directionError = moved.axisAligned && reference.axisAligned
           && moved.dx * reference.dy == moved.dy * reference.dx
        ? 0
        : moved.directionError + reference.directionError;
    return ROUNDING_FACTOR * (moved.positionError + reference.positionError + pointError
        + distance * directionError);
  }
  private static double distanceToLine(double x, double y, Line reference) {
    // The Line constructor sets dx and dy as a unit vector, so the absolute cross product is the
    // perpendicular distance to the infinite line.
    return Math.abs((x - reference.ax) * reference.dy - (y - reference.ay) * reference.dx);
  }
  private static double distanceAlong(double x, double y, Line reference) {
    // Absolute projection from the line's origin; it feeds the distance-dependent part of the
    // tolerance.
    return Math.abs((x - reference.ax) * reference.dx + (y - reference.ay) * reference.dy);
  }
  private static boolean areCollinear(Line moved, Line reference) {
    // The test runs both ways: each endpoint of one line must lie within tolerance of the other
    // line's infinite line, with the tolerance growing with its distance from that line's origin.
    return distanceToLine(reference.ax, reference.ay, moved)
            <= tolerance(moved, reference, distanceAlong(reference.ax, reference.ay, moved), 0)
        && distanceToLine(reference.bx, reference.by, moved)
            <= tolerance(moved, reference, distanceAlong(reference.bx, reference.by, moved), 0)
        && distanceToLine(moved.ax, moved.ay, reference)
            <= tolerance(moved, reference, distanceAlong(moved.ax, moved.ay, reference), 0)
        && distanceToLine(moved.bx, moved.by, reference)
            <= tolerance(moved, reference, distanceAlong(moved.bx, moved.by, reference), 0);
  }
  private static boolean isOnLine(Point point, Line reference) {
    // The reference's direction error is skipped for a horizontal or vertical reference line. The
    // point's own error and half the representation of its larger coordinate are added.
    double directionError = reference.axisAligned ? 0 : reference.directionError;
    double error = ROUNDING_FACTOR * (reference.positionError
        + point.error + floatUlp(Math.max(Math.abs(point.x), Math.abs(point.y))) / 2
        + distanceAlong(point.x, point.y, reference) * directionError);
    return distanceToLine(point.x, point.y, reference) <= error;
  }
  private static boolean isWithinSegment(double x, double y, Line reference) {
    double projection = (x - reference.ax) * reference.dx + (y - reference.ay) * reference.dy;
    // Closed test: points projecting exactly onto an end count as within the segment.
    return projection >= 0 && projection <= reference.length;
  }
  /**
   * @return 0 if the two objects overlap. */
  private static double gapBetween(Line moved, Line reference) {
    // Both lines are projected on the moved line. With a moved range [0,10] and a reference range
    // [15,30], the gap is 15 - 10 = 5; overlapping ranges give 0.
    double[] movedRange = projections(moved, moved);
    double[] referenceRange = projections(reference, moved);
    return Math.max(0, Math.max(referenceRange[0] - movedRange[1], movedRange[0] - referenceRange[1]));
  }
  private static double[] projections(Line line, Line reference) {
    double p1 = (line.ax - reference.ax) * reference.dx + (line.ay - reference.ay) * reference.dy;
    double p2 = (line.bx - reference.ax) * reference.dx + (line.by - reference.ay) * reference.dy;
    return new double[] {Math.min(p1, p2), Math.max(p1, p2)};
  }
  private static int kindPriority(Kind moved, Kind reference) {
    // A moved END gives 4. A same-kind pair gives 0 for axis or center lines and 1 for other
    // kinds, and a mixed pair gives 2. Line candidates therefore sort before point candidates,
    // which get 4 or 5.
    if (moved == Kind.END) {
      return 4;
    }
    return moved == reference ? (moved == Kind.AXIS || moved == Kind.CENTER ? 0 : 1) : 2;
  }
  private static boolean hasCollinearFaces(Object movedItem, Line reference) {
    // Two walls with collinear axes and the exact same thickness also have collinear faces, which
    // the label "eixo e faces" reports.
    return movedItem instanceof Wall && reference.item instanceof Wall
        && ((Wall)movedItem).getThickness() == ((Wall)reference.item).getThickness();
  }
  private static boolean hasCollinearSides(Object movedItem, Line reference) {
    // Collinear centers plus equal opening widths mean the opening sides line up as well.
    return movedItem instanceof HomeDoorOrWindow && reference.item instanceof HomeDoorOrWindow
        && openingWidth((HomeDoorOrWindow)movedItem) == openingWidth((HomeDoorOrWindow)reference.item);
  }
  private static double openingWidth(HomeDoorOrWindow pieceOfFurniture) {
    // The float product is widened to double before multiplying.
    return (double)pieceOfFurniture.getWallWidth() * pieceOfFurniture.getWidth();
  }
  private static double[] pointAt(Line reference, double abscissa) {
    // Point at the given abscissa along the unit direction from the line's start.
    return new double[] {reference.ax + abscissa * reference.dx, reference.ay + abscissa * reference.dy};
  }
  private static boolean isPointRelationMeaningful(Point moved, Point reference) {
    // An isolated END point without item and wall points relate only to walls and measurement
    // lines. Furniture points relate to walls and furniture, and room or polyline vertices to
    // walls, rooms and polylines. Anything else relates to any reference.
    if (moved.item instanceof Wall || moved.kind == Kind.END && moved.item == null) {
      return reference.item instanceof Wall
          || reference.item instanceof DimensionLine;
    } else if (moved.item instanceof HomePieceOfFurniture) {
      return reference.item instanceof Wall
          || reference.item instanceof HomePieceOfFurniture;
    } else if (moved.kind == Kind.VERTEX) {
      // A shape point can only be aligned on a shape point or with a wall.
      return reference.item instanceof Wall || reference.item instanceof Room
          || reference.item instanceof Polyline;
    } else {
      return true;
    }
  }
  /**
   * Finds the nearest pair of points aligned vertically or horizontally.
   */
  private static Relation findPointAlignment(List<Point> movedPoints, List<Point> referencePoints, boolean vertical) {
    // Finds the reference point whose x (vertical) or y (horizontal) coordinate matches a moved
    // point within tolerance, keeping the pair with the smallest separation along the other
    // coordinate.
    Point bestMoved = null;
    Point bestReference = null;
    double bestDistance = Double.POSITIVE_INFINITY;
    for (Point moved : movedPoints) {
      for (Point reference : referencePoints) {
        if (!isPointRelationMeaningful(moved, reference)) {
          continue;
        }
        // Once the best reference has the kind of the current moved point, references of other
        // kinds are skipped, so a nearer match of another kind cannot replace it.
        if (bestReference != null && bestReference.kind == moved.kind
            && reference.kind != moved.kind) {
          // Once a reference of the same kind is found, references of other kinds are ignored.
          continue;
        }
        double movedCoordinate = vertical ? moved.x : moved.y;
        double referenceCoordinate = vertical ? reference.x : reference.y;
        double error = ROUNDING_FACTOR * (moved.error + reference.error
            + (floatUlp(Math.abs(movedCoordinate)) + floatUlp(Math.abs(referenceCoordinate))) / 2);
        double difference = movedCoordinate - referenceCoordinate;
        // The separation must exceed the error, so a point coinciding with the reference is not
        // reported as aligned.
        double distance = vertical ? Math.abs(moved.y - reference.y) : Math.abs(moved.x - reference.x);
        // A reference of the moved point's kind replaces a best reference of another kind even
        // when it is farther away.
        boolean prefersSameKind = bestReference != null
            && bestReference.kind != moved.kind
            && reference.kind == moved.kind;
        if (Math.abs(difference) <= error
            && distance > error
            && (distance < bestDistance || prefersSameKind)) {
          bestDistance = distance;
          bestMoved = moved;
          bestReference = reference;
        }
      }
    }
    if (bestMoved == null) {
      return null;
    }
    double[] movedPoint = new double[] {bestMoved.x, bestMoved.y};
    // The reference point lies on the vertical or horizontal line through the moved point, level
    // with the reference, so the guide is exactly vertical or horizontal.
    double[] referencePoint = vertical ? new double[] {bestMoved.x, bestReference.y}
        : new double[] {bestReference.x, bestMoved.y};
    String label;
    // Two ends give the short end label. Otherwise, each side is named by its kind, with wall
    // corners (FACE points) named as corners.
    if (bestMoved.kind == Kind.END && bestReference.kind == Kind.END) {
      label = "extremidade";
    } else {
      label = (bestMoved.kind == Kind.FACE ? "canto de face" : bestMoved.kind.getLabel())
          + " = " + (bestReference.kind == Kind.FACE ? "canto de face" : bestReference.kind.getLabel());
    }
    return new Relation(bestMoved.kind, bestReference.kind,
        label + (vertical ? " (vertical)" : " (horizontal)"), movedPoint, referencePoint, movedPoint, referencePoint)
        .of(bestReference);
  }

  private static final class Point {
    /**
     * A single feature point. item may be null for an isolated point, and end is the index that
     * the dragEnd filter compares with.
     */
    final Object item;
    final double x;
    final double y;
    /**
     * Source rounding error added to the tolerance of every test involving this point.
     */
    final double error;
    final Kind kind;
    final int end;
    /**
     * Set only for wall corners, so that relations built from them can report the corner
     * reference.
     */
    GeometricReference feature;

    Point(Object item, double x, double y, double error, Kind kind, int end) {
      this.item = item;
      this.x = x;
      this.y = y;
      this.error = error;
      this.kind = kind;
      this.end = end;
    }
  }
  /**
   * Characteristic point of a measurement.
   */
  public static final class DimensionPoint {
    /**
     * Only ends with a non-zero offset carry an error; anchors and ends without offset have error
     * 0.
     */
    private final DimensionLine line;
    private final double x;
    private final double y;
    private final Kind kind;
    private final boolean start;
    private final double error;
    DimensionPoint(DimensionLine line, double x, double y, Kind kind, boolean start, double error) {
      this.line = line;
      this.x = x;
      this.y = y;
      this.kind = kind;
      this.start = start;
      this.error = error;
    }
    public DimensionLine getLine() {
      return this.line;
    }
    public double getX() {
      return this.x;
    }
    public double getY() {
      return this.y;
    }
    /** Returns the kind of this point, an end or an anchor. */
    public Kind getKind() {
      return this.kind;
    }
    /** Returns <code>true</code> for the start of the measure. */
    public boolean isStart() {
      return this.start;
    }
  }

  /**
   * The label strings are concatenated into relation labels, and some helpers recognize relations
   * by those labels.
   */
  public enum Kind {
    /** Axis of a wall. */
    AXIS("eixo"),
    /** Face of a wall or side of a piece of furniture. */
    FACE("face"),
    /** Center line or center point of a piece. */
    CENTER("centro"),
    /** Side of a door or window. */
    SIDE("lateral"),
    /** End of a wall axis or an isolated point. */
    END("extremidade"),
    /** End of a measurement, with its offset applied. */
    DIMENSION_END("ponta da cota"),
    /** Measured point of a measurement. */
    DIMENSION_ANCHOR("ponta medida"),
    /** Corner of a piece or of wall faces. */
    CORNER("canto de face"),
    /** Point of a room or a polyline. */
    VERTEX("v\u00e9rtice");

    private final String label;

    Kind(String label) {
      this.label = label;
    }

    public String getLabel() {
      return this.label;
    }
  }

  /** A straight feature of an item: axis, face, side or center line. */
  private static final class Line {
    /**
     * dx and dy form the unit direction from (ax,ay) to (bx,by); length is the segment length.
     */
    final Kind kind;
    final Object item;
    final double ax;
    final double ay;
    final double bx;
    final double by;
    final double dx;
    final double dy;
    final double length;
    /**
     * True when the segment is exactly horizontal or vertical in its stored coordinates.
     */
    final boolean axisAligned;
    final double positionError;
    final double directionError;
    GeometricReference feature;

    Line(Kind kind, Object item, double ax, double ay, double bx, double by,
        double positionError, double directionError) {
      this.kind = kind;
      this.item = item;
      this.ax = ax;
      this.ay = ay;
      this.bx = bx;
      this.by = by;
      this.length = Math.hypot(bx - ax, by - ay);
      this.dx = (bx - ax) / this.length;
      this.dy = (by - ay) / this.length;
      this.axisAligned = ax == bx || ay == by;
      // Adds half the representation of the coordinate that fixes the line's position: |ay| for a
      // horizontal line, |ax| for a vertical one, and the largest absolute endpoint coordinate
      // otherwise.
      this.positionError = positionError + ExactAlignment.floatUlp(ay == by ? Math.abs(ay)
          : ax == bx ? Math.abs(ax) : Math.max(Math.max(Math.abs(ax), Math.abs(ay)),
              Math.max(Math.abs(bx), Math.abs(by)))) / 2;
      this.directionError = directionError;
    }
  }

  /**
   * A possible relation awaiting sorting: exactly one of moved and movedPoint is set, depending on
   * the constructor used.
   */
  private static final class Candidate {
    final Line moved;
    final Point movedPoint;
    final Object movedItem;
    final Line reference;
    final int movedIndex;
    final int referenceIndex;
    final double gap;
    final int priority;

    Candidate(Line moved, Line reference, int movedIndex, int referenceIndex, double gap) {
      this.moved = moved;
      this.movedPoint = null;
      this.movedItem = moved.item;
      this.reference = reference;
      this.movedIndex = movedIndex;
      this.referenceIndex = referenceIndex;
      this.gap = gap;
      this.priority = kindPriority(moved.kind, reference.kind);
    }

    Candidate(Point movedPoint, Line reference, int movedIndex, int referenceIndex) {
      this.moved = null;
      this.movedPoint = movedPoint;
      this.movedItem = movedPoint.item;
      this.reference = reference;
      this.movedIndex = movedIndex;
      this.referenceIndex = referenceIndex;
      double projection = (movedPoint.x - reference.ax) * reference.dx
          + (movedPoint.y - reference.ay) * reference.dy;
      // A point before the start gets its distance to the start; any other point gets its
      // projection minus the length. A point inside the segment therefore gets a negative gap, for
      // example -7 at projection 3 on a line of length 10, and sorts ahead of points beyond the
      // ends.
      this.gap = projection < 0 ? -projection : projection - reference.length;
      // Points other than ends come after ends.
      this.priority = kindPriority(Kind.END, reference.kind) + (movedPoint.kind == Kind.END ? 0 : 1);
    }

    Relation toRelation() {
      Line referenceLine = this.reference;
      // Projecting the reference on itself always gives [0, length].
      double[] referenceRange = projections(this.reference, referenceLine);
      double movedStart;
      double movedEnd;
      Kind movedKind;
      String label;
      if (this.moved != null) {
        double[] projections = projections(this.moved, referenceLine);
        movedStart = projections[0];
        movedEnd = projections[1];
        movedKind = this.moved.kind;
        // Special labels report that the faces of walls with collinear axes, or the sides of
        // openings with collinear centers, also coincide.
        if (movedKind == Kind.AXIS && this.reference.kind == Kind.AXIS
            && hasCollinearFaces(this.moved.item, this.reference)) {
          label = "eixo e faces";
        } else if (movedKind == Kind.CENTER && this.reference.kind == Kind.CENTER
            && hasCollinearSides(this.moved.item, this.reference)) {
          label = "centro e laterais";
        } else {
          label = movedKind.getLabel() + " = " + this.reference.kind.getLabel();
        }
      } else {
        double projection = (this.movedPoint.x - referenceLine.ax) * referenceLine.dx
            + (this.movedPoint.y - referenceLine.ay) * referenceLine.dy;
        movedStart = movedEnd = projection;
        movedKind = this.movedPoint.kind;
        label = (movedKind == Kind.FACE ? "canto de face" : movedKind.getLabel()) + " = " + this.reference.kind.getLabel();
      }
      double guideStart;
      double guideEnd;
      double movedGuideStart;
      double movedGuideEnd;
      // A point inside the reference gets a guide from the nearest reference end to the point. A
      // moved range before the reference links its end to the reference start, for example
      // [-30,-10] gives a guide from -10 to 0. A range after the reference links the reference end
      // to the range start, so [120,150] on [0,100] gives a guide from 100 to 120. Overlapping
      // ranges keep only the overlap.
      if (this.movedPoint != null && movedStart >= referenceRange[0]
          && movedEnd <= referenceRange[1]) {
        // The point lies within the reference: the guide goes from the nearest reference end to the point.
        guideStart = movedStart - referenceRange[0]
            <= referenceRange[1] - movedStart ? referenceRange[0] : referenceRange[1];
        guideEnd = movedGuideStart = movedGuideEnd = movedStart;
      } else if (movedEnd < referenceRange[0]) {
        guideStart = movedGuideStart = movedEnd;
        guideEnd = movedGuideEnd = referenceRange[0];
      } else if (referenceRange[1] < movedStart) {
        guideStart = movedGuideEnd = referenceRange[1];
        guideEnd = movedGuideStart = movedStart;
      } else {
        guideStart = movedGuideStart = Math.max(movedStart, referenceRange[0]);
        guideEnd = movedGuideEnd = Math.min(movedEnd, referenceRange[1]);
      }
      // The moved point and target lie at movedGuideStart and movedGuideEnd along the reference
      // line; a moved line on a line therefore reports its near end and the reference end facing
      // it.
      return new Relation(movedKind, this.reference.kind, label,
          pointAt(referenceLine, guideStart), pointAt(referenceLine, guideEnd),
          pointAt(referenceLine, movedGuideStart), pointAt(referenceLine, movedGuideEnd)).of(this.reference);
    }
  }

  public enum State {
    /** Approximate relation. */
    APPROACH,
    /** Relation captured during a drag. */
    CAPTURED,
    /** Exact relation. */
    EXACT
  }

  /**
   * Exact (or approximate) relation between features of two items.
   */
  public static final class Relation {
    /**
     * Geometry is stored as floats: the guide ends, the moved point and the reference point, all
     * fixed at construction.
     */
    private final Kind movedKind;
    private final Kind referenceKind;
    private final float[][] guide;
    private final float[] movedPoint;
    private final float[] referencePoint;
    private final boolean horizontal;
    private final boolean vertical;
    private final String label;
    private final State state;
    private final boolean captured;
    private Object referenceItem;
    private GeometricReference referenceFeature;

    Relation(Kind movedKind, Kind referenceKind, String label, double[] guideStart, double[] guideEnd,
        double[] moved, double[] target) {
      this(movedKind, referenceKind, label, guideStart, guideEnd, moved, target, State.EXACT, false);
    }

    Relation(Kind movedKind, Kind referenceKind, String label, double[] guideStart, double[] guideEnd,
        double[] moved, double[] target, State state, boolean captured) {
      this.state = state;
      // A CAPTURED state always sets the captured flag; other states take the flag as given.
      this.captured = captured || state == State.CAPTURED;
      this.movedKind = movedKind;
      this.referenceKind = referenceKind;
      this.label = label;
      this.guide = new float[][] {{(float)guideStart[0], (float)guideStart[1]}, {(float)guideEnd[0], (float)guideEnd[1]}};
      this.movedPoint = new float[] {(float)moved[0], (float)moved[1]};
      this.referencePoint = new float[] {(float)target[0], (float)target[1]};
      // These flags compare the float guide ends exactly, so a zero-length guide is both
      // horizontal and vertical.
      this.horizontal = this.guide[0][1] == this.guide[1][1];
      this.vertical = this.guide[0][0] == this.guide[1][0];
    }

    public Kind getMovedKind() {
      return this.movedKind;
    }

    public Kind getReferenceKind() {
      return this.referenceKind;
    }

    public String getLabel() {
      return this.label;
    }

    public State getState() {
      return this.state;
    }

    /**
     * Returns <code>true</code> if this relation is captured.
     */
    public boolean isCaptured() {
      return this.captured;
    }

    /**
     * Returns a captured copy of this relation, or this relation if it's already captured.
     */
    Relation withCapture(Kind capturedReferenceKind) {
      // A copy capturing a corner association takes the corner label unless the relation already
      // refers to a corner; otherwise it keeps its label. The state is kept.
      if (this.captured) {
        return this;
      }
      return new Relation(this.movedKind, this.referenceKind,
          capturedReferenceKind == Kind.CORNER
              && this.referenceKind != Kind.CORNER
              ? capturedReferenceKind.getLabel()
              : this.label, toDouble(this.guide[0]), toDouble(this.guide[1]), toDouble(this.movedPoint),
          toDouble(this.referencePoint), this.state, true).of(this.referenceItem).feature(this.referenceFeature);
    }

    /**
     * Returns a copy of this relation whose guide ends at the given moved point.
     */
    Relation movedTo(float[] moved) {
      // Keeps the guide start and the reference point, and moves both the guide end and the moved
      // point to the given point.
      return new Relation(this.movedKind, this.referenceKind, this.label,
          toDouble(this.guide[0]), toDouble(moved), toDouble(moved),
          toDouble(this.referencePoint), this.state, this.captured).of(this.referenceItem).feature(this.referenceFeature);
    }

    Relation of(Object referenceItem) {
      // Mutates this relation and returns it, so it can be chained right after a constructor.
      this.referenceItem = referenceItem;
      return this;
    }

    Relation of(Line reference) {
      // Copies the line's item and its geometric reference, which is null for lines not built from
      // a wall reference.
      return of(reference.item).feature(reference.feature);
    }

    Relation of(Point reference) {
      return of(reference.item).feature(reference.feature);
    }

    public Relation feature(GeometricReference referenceFeature) {
      this.referenceFeature = referenceFeature;
      return this;
    }

    public Object getReferenceItem() {
      return this.referenceItem;
    }

    public GeometricReference getReferenceFeature() {
      return this.referenceFeature;
    }

    public float[][] getGuide() {
      // Returns copies, so callers cannot alter the stored guide.
      return new float[][] {this.guide[0].clone(), this.guide[1].clone()};
    }

    public float[] getMovedPoint() {
      return this.movedPoint.clone();
    }

    public float[] getReferencePoint() {
      return this.referencePoint.clone();
    }

    public boolean isHorizontal() {
      return this.horizontal;
    }

    public boolean isVertical() {
      return this.vertical;
    }

    @Override
    public String toString() {
      // Debug form: state, capture marker, label and guide ends.
      return this.state + (this.captured ? "+captured " : " ") + this.label + " " + this.guide[0][0] + "," + this.guide[0][1]
          + " -> " + this.guide[1][0] + "," + this.guide[1][1];
    }
  }
}

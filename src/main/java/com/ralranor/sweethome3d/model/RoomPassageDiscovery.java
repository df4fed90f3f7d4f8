/*
 * Finds passages between rooms on one level from captured wall ends, ground openings and CAD door
 * drawings. captureGlazing and captureDoors collect the CAD polylines and door or window pieces
 * for a level, and append each one's data to a caller-owned signature string. discover then works
 * from a Snapshot of wall ends, openings, glazing and wall outlines plus the combined wall Area.
 * It first pairs facing wall ends into jamb passages and flags the ambiguous ones, then adds
 * passages for openings no jamb pair used, and last adds CAD door-swing thresholds, which can
 * replace an earlier passage with the same walls. Budgets throw IllegalArgumentException with a
 * reason code, and an interrupted thread ends the pair search with CancellationException.
 */
package com.ralranor.sweethome3d.model;

import java.awt.geom.Area;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;

/**
 * Static helpers only; the private constructor stops instantiation.
 */
final class RoomPassageDiscovery {
  private RoomPassageDiscovery() {
  }

  /**
   * Keeps only open polylines with at least two points on the given level that carry a DWG or DXF
   * source format, a non-null source id, the reference flag "true" and layer A-GLAZ or A-DOOR.
   */
  static void captureGlazing(List<Polyline> polylines, Level level,
      List<Glazing> captured, StringBuilder signature) {
    int points = 0;
    for (Polyline polyline : polylines) {
      // Levels are compared by reference, so a null level matches only polylines whose level is
      // also null.
      if (polyline.getLevel() == level
          && Arrays.asList("A-GLAZ", "A-DOOR").contains(polyline.getProperty(
              "zavia.cad.layer"))
          && "true".equals(polyline.getProperty(
              "zavia.cad.reference"))
          && Arrays.asList("DWG",
              "DXF").contains(polyline.getProperty(
              "zavia.cad.sourceFormat"))
          && polyline.getProperty("zavia.cad.sourceId") != null
          && polyline.getPoints().length >= 2 && !polyline.isClosedPath()) {
        // Checked before adding, so the list never passes 2048 entries; entries the caller put in
        // the list beforehand count too.
        if (captured.size() >= 2048) {
          throw new IllegalArgumentException("room_measurement_glazing_budget");
        }
        Glazing glazing = new Glazing(polyline);
        points += glazing.points.length;
        // The point total counts only polylines accepted by this call, and the throw comes before
        // the polyline that crossed the limit is added.
        if (points > 30000) {
          throw new IllegalArgumentException(
              "room_measurement_cad_reference_point_budget");
        }
        captured.add(glazing);
        // The signature holds id, layer, group and every coordinate, so any change to captured
        // geometry changes the string.
        signature.append("|cad-boundary:").append(glazing.id).append(':')
            .append(glazing.kind).append(':').append(glazing.group);
        for (float[] point : glazing.points) {
          signature.append(':').append(point[0]).append(',').append(point[1]);
        }
      }
    }
  }

  static void captureDoors(List<HomePieceOfFurniture> furniture, Level level,
      List<Opening> captured, StringBuilder signature) {
    // Starts the shared piece counter at zero and the group depth at zero.
    captureDoors(furniture, level, captured, signature, new int[] {0}, 0);
  }

  /**
   * Walks the furniture tree recursively; pieces is a one-element array so every recursion level
   * adds to the same count.
   */
  private static void captureDoors(List<HomePieceOfFurniture> furniture,
      Level level, List<Opening> captured, StringBuilder signature,
      int[] pieces, int depth) {
    if (depth > 32) {
      throw new IllegalArgumentException("room_measurement_group_depth_budget");
    }
    for (HomePieceOfFurniture piece : furniture) {
      // Groups count as pieces as well as their members, so 10,001 pieces in the whole tree throw.
      if (++pieces[0] > 10000) {
        throw new IllegalArgumentException(
            "room_measurement_furniture_capture_budget");
      }
      // Groups are entered whatever their level; only leaf doors or windows are tested against the
      // level.
      if (piece instanceof HomeFurnitureGroup) {
        captureDoors(((HomeFurnitureGroup) piece).getFurniture(), level, captured,
            signature, pieces, depth + 1);
      } else if (piece instanceof HomeDoorOrWindow && piece.getLevel() == level) {
        HomeDoorOrWindow opening = (HomeDoorOrWindow) piece;
        // Every door or window on the level goes into the signature, including raised ones that
        // are not captured below.
        signature.append("|opening:").append(opening.getId()).append(':')
            .append(opening.getElevation()).append(':')
            .append(opening.getHeight()).append(':')
            .append(opening.isBoundToWall()).append(':')
            .append(opening.isWallCutOutOnBothSides()).append(':')
            .append(opening.getX()).append(':').append(opening.getY())
            .append(':').append(opening.getAngle()).append(':')
            .append(opening.getWidth()).append(':').append(opening.getDepth())
            .append(':').append(OpeningPlanGeometry.isHingedDoor(opening));
        for (float[] point : opening.getPoints()) {
          signature.append(':').append(point[0]).append(',').append(point[1]);
        }
        // Runs before the elevation test, so once 512 openings are captured, any further door or
        // window on the level throws, even a raised one.
        if (captured.size() >= 512) {
          throw new IllegalArgumentException("room_measurement_opening_budget");
        }
        // Only openings sitting on the floor, within 0.01 of zero elevation, with positive height
        // become Opening entries.
        if (Math.abs(opening.getElevation()) <= 1E-2 && opening.getHeight() > 0) {
          captured.add(new Opening(opening));
        }
      }
    }
  }

  static List<RoomBoundaryAnalysis.Passage> discover(
      RoomBoundaryAnalysis.Snapshot input, Area wallArea) {
    List<RoomBoundaryAnalysis.Passage> passages = new ArrayList<>();
    // usage counts how many jamb passages each wall end key joins; endpoints stays index-aligned
    // with passages while only jamb passages exist.
    Map<String, Integer> usage = new HashMap<>();
    List<String[]> endpoints = new ArrayList<>();
    // Bounds the pairwise loop below to at most 499,500 end pairs.
    if (input.ends.size() > 1_000) {
      throw new IllegalArgumentException("room_measurement_jamb_budget");
    }
    for (int i = 0; i < input.ends.size(); i++) {
      // isInterrupted does not clear the flag, so the caller still sees the interrupt after the
      // CancellationException.
      if (Thread.currentThread().isInterrupted()) {
        throw new CancellationException();
      }
      End firstEnd = input.ends.get(i);
      for (int j = i + 1; j < input.ends.size(); j++) {
        End secondEnd = input.ends.get(j);
        if (firstEnd.wallId.equals(secondEnd.wallId)) {
          continue;
        }
        double dx = secondEnd.x - firstEnd.x;
        double dy = secondEnd.y - firstEnd.y;
        double gap = Math.hypot(dx, dy);
        // Pairs only ends whose unit directions are nearly opposite, where the second lies ahead
        // of the first and within 0.01 of its axis, with a gap above 0.001 and at most 1000.
        // Example: first at (0,0) facing (1,0), second at (90,0.005) facing (-1,0): gap is about
        // 90, dot is -1, projection is 90, cross is 0.005, so the pair is kept.
        if (gap <= 0.001 || gap > 1_000
            || firstEnd.dx * secondEnd.dx + firstEnd.dy * secondEnd.dy > -0.99999
            || firstEnd.dx * dx + firstEnd.dy * dy <= 0
            || Math.abs(firstEnd.dx * dy - firstEnd.dy * dx) > 1E-2) {
          continue;
        }
        // Corners are cloned so a passage never shares arrays with its End objects.
        float[][] threshold = new float[][] {
            firstEnd.startEdge.clone(), firstEnd.endEdge.clone(),
            secondEnd.startEdge.clone(), secondEnd.endEdge.clone()
        };
        // Corner 2 must be the second end's edge point nearer to the first end's endEdge;
        // otherwise the two are swapped so the quad does not cross itself.
        if (Point2D.distance(firstEnd.endEdge[0], firstEnd.endEdge[1],
                secondEnd.startEdge[0], secondEnd.startEdge[1])
            > Point2D.distance(firstEnd.endEdge[0], firstEnd.endEdge[1],
                secondEnd.endEdge[0], secondEnd.endEdge[1])) {
          threshold[2] = secondEnd.endEdge.clone();
          threshold[3] = secondEnd.startEdge.clone();
        }
        Area gapArea = new Area(RoomBoundaryNetwork.path(threshold));
        if (gapArea.isEmpty()) {
          continue;
        }
        Area wallOverlap = new Area(gapArea);
        wallOverlap.intersect(wallArea);
        // Any overlap with the wall area rejects the pair, so a threshold must lie wholly outside
        // the walls.
        if (!wallOverlap.isEmpty()) {
          continue;
        }
        // An opening joins the passage when the gap is at most width plus four depths, for example
        // 80 + 4 × 20 = 160, when its axis is parallel to the jamb direction, and when its
        // footprint overlaps the threshold.
        List<String> openings = new ArrayList<>();
        for (Opening opening : input.openings) {
          if (gap > opening.width + 4 * opening.depth
              || Math.abs(firstEnd.dx * opening.ux + firstEnd.dy * opening.uy)
                  < 0.99999) {
            continue;
          }
          Area openingArea = new Area(RoomBoundaryNetwork.path(opening.points));
          openingArea.intersect(gapArea);
          if (!openingArea.isEmpty()) {
            openings.add(opening.id);
          }
        }
        String firstKey = firstEnd.key();
        String secondKey = secondEnd.key();
        List<String> glazing = glazingReferences(input, firstEnd, secondEnd, gap);
        // Origin priority: a matched ground opening first, then glazing, then bare aligned jambs.
        String origin = !openings.isEmpty()
            ? "native_ground_opening_and_jambs"
            : (!glazing.isEmpty() ? "cad_glazing_and_native_jambs"
                : "aligned_native_jambs");
        // The last flag is true only for a bare jamb pair whose gap is narrower than the thinner
        // of the two walls.
        passages.add(new RoomBoundaryAnalysis.Passage(
            "jamb:" + firstKey + ":" + secondKey, origin,
            Arrays.asList(firstEnd.wallId, secondEnd.wallId), openings,
            glazing, threshold, true, openings.isEmpty() && glazing.isEmpty()
                && gap < Math.min(firstEnd.thickness, secondEnd.thickness)));
        endpoints.add(new String[] {firstKey, secondKey});
        usage.put(firstKey, usage.containsKey(firstKey)
            ? usage.get(firstKey) + 1 : 1);
        usage.put(secondKey, usage.containsKey(secondKey)
            ? usage.get(secondKey) + 1 : 1);
        // Checked after adding, so the throw comes when a 129th passage appears.
        if (passages.size() > 128) {
          throw new IllegalArgumentException("room_measurement_passage_budget");
        }
      }
    }
    // Every passage at this point is a jamb passage, so endpoints lines up with it by index. An
    // end used twice, say A paired with both B and C, marks both passages ambiguous.
    for (int i = 0; i < passages.size(); i++) {
      String[] pair = endpoints.get(i);
      if (usage.get(pair[0]) > 1 || usage.get(pair[1]) > 1) {
        passages.get(i).ambiguous = true;
      }
    }
    // Any two jamb thresholds that overlap are both flagged; later passages skip these checks.
    for (int i = 0; i < passages.size(); i++) {
      for (int j = i + 1; j < passages.size(); j++) {
        Area overlap = new Area(RoomBoundaryNetwork.path(passages.get(i).threshold));
        overlap.intersect(new Area(RoomBoundaryNetwork.path(
            passages.get(j).threshold)));
        if (!overlap.isEmpty()) {
          passages.get(i).ambiguous = true;
          passages.get(j).ambiguous = true;
        }
      }
    }
    // Openings already used by a jamb passage are skipped; the rest first try wall-face support,
    // and bound openings then fall back to their nominal envelope.
    for (Opening opening : input.openings) {
      boolean consumed = false;
      for (RoomBoundaryAnalysis.Passage passage : passages) {
        if (passage.openingIds.contains(opening.id)) {
          consumed = true;
        }
      }
      if (consumed) {
        continue;
      }
      RoomBoundaryAnalysis.Passage supported = supportedOpening(input, wallArea, opening);
      if (supported != null) {
        passages.add(supported);
        if (passages.size() > 128) {
          throw new IllegalArgumentException("room_measurement_passage_budget");
        }
        continue;
      }
      // An unbound opening that has no wall support yields no passage.
      if (!opening.bound) {
        continue;
      }
      // The envelope is the union of the opening rectangle's overlaps with each wall outline.
      Area openingArea = new Area(RoomBoundaryNetwork.path(opening.points));
      List<String> bindingWallIds = new ArrayList<>();
      Area envelope = new Area();
      for (int i = 0; i < input.walls.size(); i++) {
        Area intersection = new Area(RoomBoundaryNetwork.path(
            input.walls.get(i)));
        intersection.intersect(openingArea);
        if (!intersection.isEmpty()) {
          bindingWallIds.add(input.wallIds.get(i));
          envelope.add(intersection);
        }
      }
      List<float[][]> openingRings = RoomBoundaryAnalysis.rings(envelope);
      // A passage is added only when exactly one wall overlaps and that overlap forms a single
      // ring, which then becomes the threshold.
      if (bindingWallIds.size() == 1 && openingRings.size() == 1) {
        passages.add(new RoomBoundaryAnalysis.Passage(
            "opening:" + opening.id,
            "native_bound_ground_opening_nominal_envelope",
            bindingWallIds,
            Collections.singletonList(opening.id), openingRings.get(0),
            false, false));
      }
      if (passages.size() > 128) {
        throw new IllegalArgumentException("room_measurement_passage_budget");
      }
    }
    // Runs last, so CAD door swings can replace passages built above.
    addCadDoorThresholds(input, wallArea, passages);
    return passages;
  }

  /**
   * Turns each uncovered A-DOOR arc (three or more points) plus a two-point leaf of the same group
   * into a measured threshold, replacing a passage on the same walls or appending one.
   */
  private static void addCadDoorThresholds(
      RoomBoundaryAnalysis.Snapshot input, Area wallArea,
      List<RoomBoundaryAnalysis.Passage> passages) {
    // Counts inner leaf visits across all panels, so 4,000,000 is a total limit, not a per-panel
    // one.
    long visits = 0;
    for (Glazing panel : input.glazing) {
      if (!"A-DOOR".equals(panel.kind) || panel.points.length < 3) {
        continue;
      }
      boolean covered = false;
      for (RoomBoundaryAnalysis.Passage passage : passages) {
        // A panel already named as a reference of any passage is left alone.
        covered |= passage.referenceIds.contains(panel.id);
      }
      if (covered) {
        continue;
      }
      for (Glazing leaf : input.glazing) {
        if (++visits > 4000000L) {
          throw new IllegalArgumentException("room_measurement_cad_door_support_budget");
        }
        // A leaf must be a two-point A-DOOR line whose source group matches the arc's.
        if (!"A-DOOR".equals(leaf.kind) || leaf.points.length != 2
            || !leaf.group.equals(panel.group)) {
          continue;
        }
        // Tries both leaf ends as the hinge and both arc ends as the start; the arc end touching
        // the swing end is the start, and the opposite arc end is taken as the closed-leaf
        // position.
        for (int hingeIndex = 0; hingeIndex < 2 && !covered; hingeIndex++) {
          for (int corner = 0; corner < 2 && !covered; corner++) {
            float[] hinge = leaf.points[hingeIndex];
            float[] swing = leaf.points[1 - hingeIndex];
            float[] start = panel.points[corner == 0 ? 0 : panel.points.length - 1];
            float[] end = panel.points[corner == 0 ? panel.points.length - 1 : 0];
            if (Point2D.distance(swing[0], swing[1], start[0], start[1]) > 0.02) {
              continue;
            }
            double radius = Math.hypot(swing[0] - hinge[0], swing[1] - hinge[1]);
            double leafDx = end[0] - hinge[0];
            double leafDy = end[1] - hinge[1];
            double leafRadius = Math.hypot(leafDx, leafDy);
            // Requires the open leaf and the hinge-to-end line to be nearly perpendicular (cosine
            // at most 0.1) and equal in length within 15%. Example: hinge (0,0), swing (0,90), end
            // (90,0) gives dot 0 and radii 90 and 90, so it passes.
            if (radius <= 0 || leafRadius <= 0
                || Math.abs(leafDx * (swing[0] - hinge[0])
                + leafDy * (swing[1] - hinge[1]))
                > radius * leafRadius * 0.1
                || Math.abs(leafRadius - radius) > radius * 0.15) {
              continue;
            }
            // Every arc point must lie within 15% of the radius from the hinge. For a quarter arc
            // of radius 90 the middle sits about 26.4 from the chord, well above the 9 needed.
            boolean circular = true;
            double arcDeviation = 0;
            for (float[] point : panel.points) {
              if (Math.abs(Point2D.distance(point[0], point[1], hinge[0], hinge[1])
                  - radius) > radius * 0.15) {
                circular = false;
              }
              arcDeviation = Math.max(arcDeviation, Line2D.ptSegDist(start[0], start[1],
                  end[0], end[1], point[0], point[1]));
            }
            // A swing arc has to bulge away from its chord
            if (!circular || arcDeviation <= radius * 0.1) {
              continue;
            }
            // dir runs along the closed leaf and the center is the midpoint of hinge and end, so
            // the hinge sits at span -leafRadius/2 and the end at +leafRadius/2.
            double dirX = leafDx / leafRadius;
            double dirY = leafDy / leafRadius;
            double centerX = (end[0] + hinge[0]) / 2;
            double centerY = (end[1] + hinge[1]) / 2;
            // Projects each wall outline into the door frame: span along the leaf, thickness
            // across it.
            for (float[][] outline : input.walls) {
              double minSpan = Double.POSITIVE_INFINITY;
              double maxSpan = Double.NEGATIVE_INFINITY;
              double minThickness = Double.POSITIVE_INFINITY;
              double maxThickness = Double.NEGATIVE_INFINITY;
              for (float[] point : outline) {
                double localX = point[0] - centerX;
                double localY = point[1] - centerY;
                double span = localX * dirX + localY * dirY;
                double thickness = -localX * dirY + localY * dirX;
                minSpan = Math.min(minSpan, span);
                maxSpan = Math.max(maxSpan, span);
                minThickness = Math.min(minThickness, thickness);
                maxThickness = Math.max(maxThickness, thickness);
              }
              double wallThickness = maxThickness - minThickness;
              // A wall fits when its thickness is between 0.01 and half the leaf, it is at least
              // as long as thick, it lies within two thicknesses of the leaf line, and one of its
              // ends is within two thicknesses of an opening edge. Example: leaf 90, wall 10 thick
              // ending at span -45 gives |maxSpan + 45| = 0, so it fits.
              if (wallThickness < 0.01 || wallThickness > leafRadius / 2
                  || maxSpan - minSpan < wallThickness
                  || minThickness > 2 * wallThickness
                  || maxThickness < -2 * wallThickness
                  || Math.min(Math.abs(maxSpan + leafRadius / 2),
                      Math.abs(minSpan - leafRadius / 2))
                      > 2 * wallThickness) {
                continue;
              }
              // Moves the center across the leaf to the middle of the wall's thickness, along the
              // normal (-dirY, dirX).
              double plainCenterX = centerX + (minThickness + maxThickness) / 2
                  * -dirY;
              double plainCenterY = centerY + (minThickness + maxThickness) / 2
                  * dirX;
              // A synthetic opening, as wide as the leaf and as deep as the wall, goes through the
              // same wall-support test as native openings.
              RoomBoundaryAnalysis.Passage measured = supportedOpening(
                  input, wallArea, new Opening(
                      panel.id, plainCenterX, plainCenterY, dirX, dirY, leafRadius,
                      wallThickness));
              if (measured == null) {
                continue;
              }
              // Replaces the first passage whose wall id set matches, ignoring order and
              // duplicates, and keeps its id.
              int replace = -1;
              for (int i = 0; i < passages.size(); i++) {
                if (new HashSet<>(passages.get(i).wallIds).equals(new HashSet<>(
                    measured.wallIds))) {
                  replace = i;
                  break;
                }
              }
              String id = replace < 0 ? "cad-door-jambs:" + panel.id
                  : passages.get(replace).id;
              RoomBoundaryAnalysis.Passage replacement = new RoomBoundaryAnalysis.Passage(
                  id, "cad_door_swing_and_wall_faces", measured.wallIds,
                  Collections.<String>emptyList(),
                  Arrays.asList(panel.id, leaf.id), measured.threshold,
                  true, false);
              if (replace < 0) {
                passages.add(replacement);
              } else {
                passages.set(replace, replacement);
              }
              // Setting covered ends the hinge and corner loops, and the check after the leaf loop
              // stops the search for this panel.
              covered = true;
              break;
            }
          }
        }
        if (covered) {
          break;
        }
      }
      // Each panel adds at most one passage, so one check per panel keeps the 128 limit.
      if (passages.size() > 128) {
        throw new IllegalArgumentException("room_measurement_passage_budget");
      }
    }
  }

  /**
   * Returns the ids of two-point A-GLAZ lines lying along the segment between the two ends and
   * covering most of it.
   */
  private static List<String> glazingReferences(
      RoomBoundaryAnalysis.Snapshot input, End first, End second, double gap) {
    List<String> ids = new ArrayList<>();
    // Unit direction from first end to second; the caller only passes a gap above 0.001.
    double dx = (second.x - first.x) / gap;
    double dy = (second.y - first.y) / gap;
    for (Glazing glazing : input.glazing) {
      if (!"A-GLAZ".equals(glazing.kind) || glazing.points.length != 2) {
        continue;
      }
      double[] s = new double[2];
      boolean aligned = true;
      for (int i = 0; i < 2; i++) {
        double x = glazing.points[i][0] - first.x;
        double y = glazing.points[i][1] - first.y;
        s[i] = x * dx + y * dy;
        // Both glazing points must lie within half the thicker wall of the line through the two
        // ends.
        if (Math.abs(x * dy - y * dx)
            > Math.max(first.thickness, second.thickness) / 2) {
          aligned = false;
        }
      }
      // Overlap is the glazing interval clipped to [0, gap]. Example: gap 100, s = -10 and 80
      // gives 80 - 0 = 80, at least 75, so it is kept.
      double overlap = Math.min(gap, Math.max(s[0], s[1]))
          - Math.max(0, Math.min(s[0], s[1]));
      if (aligned && overlap >= gap * 0.75) {
        ids.add(glazing.id);
      }
    }
    return ids;
  }

  /**
   * Wraps OpeningWallSupport.gap; returns null when that finds no wall support, otherwise a
   * door-jambs passage using its wall ids and threshold.
   */
  private static RoomBoundaryAnalysis.Passage supportedOpening(
      RoomBoundaryAnalysis.Snapshot input, Area wallArea, Opening opening) {
    OpeningWallSupport.Support supported = OpeningWallSupport.gap(
        input.walls, input.wallIds, wallArea, opening.x, opening.y, opening.ux,
        opening.uy, opening.width, opening.depth);
    return supported == null ? null : new RoomBoundaryAnalysis.Passage(
        "door-jambs:" + opening.id,
        "native_ground_door_and_wall_faces", supported.ids,
        Collections.singletonList(opening.id), supported.threshold, true,
        false);
  }

  /**
   * A door or window footprint as a centered rectangle with unit axis (ux, uy) along its width.
   */
  static final class Opening {
    final String id;
    final float[][] points;
    final double x;
    final double y;
    final double ux;
    final double uy;
    final double width;
    final double depth;
    final boolean bound;

    Opening(HomeDoorOrWindow input) {
      this.id = input.getId();
      this.x = input.getX();
      this.y = input.getY();
      this.width = input.getWidth();
      this.depth = input.getDepth();
      double angle = input.getAngle();
      // An angle within two ulps of a quarter turn snaps to an exact axis so parallel tests see
      // exact 0 or ±1. Example: -π/2 gives quarter -1 and turns (-1 % 4 + 4) % 4 = 3, so (0, -1).
      double quarter = Math.rint(angle / (Math.PI / 2));
      if (Math.abs(angle - quarter * Math.PI / 2)
          <= 2 * Math.ulp(input.getAngle())) {
        int turns = (((int) quarter % 4) + 4) % 4;
        this.ux = turns == 0 ? 1 : (turns == 2 ? -1 : 0);
        this.uy = turns == 1 ? 1 : (turns == 3 ? -1 : 0);
      } else {
        this.ux = Math.cos(angle);
        this.uy = Math.sin(angle);
      }
      this.bound = input.isBoundToWall();
      // Width lies along (ux, uy) and depth along the normal (-uy, ux), both centered on (x, y).
      this.points = outline(-width / 2, width / 2, -depth / 2, depth / 2);
    }

    /**
     * Builds a synthetic footprint from an explicit center and axis; bound is always false here.
     */
    Opening(String id, double x, double y, double ux, double uy,
        double width, double depth) {
      this.id = id;
      this.x = x;
      this.y = y;
      this.ux = ux;
      this.uy = uy;
      this.width = width;
      this.depth = depth;
      this.bound = false;
      this.points = outline(-width / 2, width / 2, -depth / 2, depth / 2);
    }

    /**
     * Rotates the four local corners by the axis and moves them to (x, y), keeping their order
     * around the rectangle.
     */
    float[][] outline(double x0, double x1, double y0, double y1) {
      double[][] local = {{x0, y0}, {x1, y0}, {x1, y1}, {x0, y1}};
      float[][] out = new float[4][2];
      for (int i = 0; i < 4; i++) {
        out[i][0] = (float) (x + local[i][0] * ux - local[i][1] * uy);
        out[i][1] = (float) (y + local[i][0] * uy + local[i][1] * ux);
      }
      return out;
    }
  }

  static final class Glazing {
    final String id;
    final String kind;
    final String group;
    final float[][] points;

    Glazing(Polyline input) {
      this.id = input.getId();
      this.kind = input.getProperty("zavia.cad.layer");
      String source = input.getProperty(
          "zavia.cad.sourceId");
      // The group is the source id up to its last '/', or the whole id when there is no '/' or it
      // is at index 0. Example: "plan/door12/leaf" gives "plan/door12".
      int split = source.lastIndexOf('/');
      this.group = split > 0 ? source.substring(0, split) : source;
      // Copies each point so later changes to the polyline do not reach the captured data.
      float[][] source_points = input.getPoints();
      this.points = new float[source_points.length][2];
      for (int i = 0; i < source_points.length; i++) {
        this.points[i] = source_points[i].clone();
      }
    }
  }

  /**
   * One end of a wall: position, unit direction and the two outline corners at that end.
   */
  static final class End {
    final String wallId;
    final int side;
    final double x;
    final double y;
    final double dx;
    final double dy;
    final double thickness;
    final float[] startEdge;
    final float[] endEdge;

    End(Wall wall, int side, float[][] points) {
      this.wallId = wall.getId();
      this.side = side;
      this.thickness = wall.getThickness();
      this.x = side == 0 ? wall.getXStart() : wall.getXEnd();
      this.y = side == 0 ? wall.getYStart() : wall.getYEnd();
      double length = Math.hypot(wall.getXEnd() - wall.getXStart(),
          wall.getYEnd() - wall.getYStart());
      // Direction points out of the wall at that end: reversed at the start (side 0), along the
      // wall at the end.
      this.dx = (wall.getXEnd() - wall.getXStart()) / length * (side == 0 ? -1 : 1);
      this.dy = (wall.getYEnd() - wall.getYStart()) / length * (side == 0 ? -1 : 1);
      // Side 0 takes outline corners 0 and 3, side 1 takes corners 1 and 2.
      this.startEdge = points[side == 0 ? 0 : 1].clone();
      this.endEdge = points[side == 0 ? 3 : 2].clone();
    }

    /**
     * Key used to count how often an end is paired; side 0 or 1 tells the two ends of a wall
     * apart.
     */
    String key() {
      return wallId + ":" + side;
    }
  }
}

/*
 * Decides whether a second wall can be merged into a kept wall and, when it can, records what the
 * merge needs in a Plan without changing the home. analyze runs its checks in a fixed order, and
 * the first one that fails returns a Plan carrying only a refusal reason. Once the property and
 * room-measurement checks pass, it creates the success Plan and fills in its height, link,
 * endpoint, surface-region and dimension-line fields step by step. Geometry works by projecting
 * the other wall onto the kept wall's unit axis. Callers must test Plan.refusal before reading the
 * package-private fields, which keep their defaults on a refusal.
 */
package com.ralranor.sweethome3d.viewcontroller;

import com.ralranor.sweethome3d.model.Baseboard;
import com.ralranor.sweethome3d.model.Content;
import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.DimensionLineReference;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeTexture;
import com.ralranor.sweethome3d.model.RoomMeasurementDivisions;
import com.ralranor.sweethome3d.model.TextureImage;
import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.model.WallSurfaceRegion;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Pure analysis deciding whether two walls may become one and computing the
 * resulting plan. Nothing is modified here, so every refusal criterion is
 * testable on plain geometry.
 *
 * <p>The walls must be straight, collinear and touching end to end with no gap
 * and no overlap, be of the same level with the base plan unlocked, have equal
 * thickness, heights continuing the kept wall's slope (or no heights at all),
 * equal side colors/textures/shininess and baseboards, equal pattern/top color
 * and equal custom properties except the internal surface-regions record.
 * Texture phase is preserved only when the textures are neither fitted nor
 * rotated and both wall lengths are multiples of the repeat; otherwise the
 * action refuses. The surface regions of both walls are rebuilt in one list
 * expressed along the unified wall. Dimension-line anchors pointing to either
 * wall are re-pointed to the unified wall with a re-projected offset and proven
 * identical (within 1 cm); anything not preservable refuses.</p>
 */
public final class WallUnification {

  /**
   * Tolerance in plan units for zero length, perpendicular offset, endpoint coincidence, junction
   * height and region start clamping; package-private, so other classes of the package can share
   * it.
   */
  static final float EPS = 0.001f;

  /**
   * Looser tolerance for slope continuation, texture-repeat remainders, junction-corner matching
   * and the dimension-line identity proof.
   */
  private static final double REFERENCE_EPS = 0.01;

  private WallUnification() {
  }

  /**
   * A refusal Plan leaves every other field at its default: false, zero, null or an empty list.
   */
  private static Plan refuse(Wall wall, Wall other, String reason) {
    return new Plan(wall, other, reason);
  }

  /** Returns the plan unifying <code>other</code> into <code>wall</code>, or a refusal. */
  public static Plan analyze(Home home, Wall wall, Wall other) {
    // Membership in the home's wall list is checked as well as identity, so a wall removed from
    // the home is refused.
    if (wall == null || other == null || wall == other 
        || !home.getWalls().contains(wall) || !home.getWalls().contains(other)) {
      return refuse(wall, other, "paredes indisponíveis");
    }
    // Levels are compared by reference, so two walls that both have a null level pass.
    if (wall.getLevel() != other.getLevel()) {
      return refuse(wall, other, "pavimentos diferentes");
    }
    if (home.isBasePlanLocked()) {
      return refuse(wall, other, "planta base bloqueada");
    }
    if (isCurved(wall) || isCurved(other)) {
      return refuse(wall, other, "parede curva");
    }
    double dx = wall.getXEnd() - wall.getXStart();
    double dy = wall.getYEnd() - wall.getYStart();
    double length = Math.hypot(dx, dy);
    double odx = other.getXEnd() - other.getXStart();
    double ody = other.getYEnd() - other.getYStart();
    double otherLength = Math.hypot(odx, ody);
    if (length <= EPS || otherLength <= EPS) {
      return refuse(wall, other, "parede sem comprimento");
    }
    // Dividing is safe because both lengths were just checked to exceed EPS.
    double ux = dx / length;
    double uy = dy / length;
    // Perpendicular distance of both other endpoints (collinearity).
    double offsetStart = Math.abs(-(other.getXStart() - wall.getXStart()) * uy
        + (other.getYStart() - wall.getYStart()) * ux);
    // Crossing the offset with the unit axis gives the perpendicular distance. For example, with
    // the kept wall from (0,0) to (100,0), a point at (150,0.0005) is off by 0.0005 and still
    // counts as collinear.
    double offsetEnd = Math.abs(-(other.getXEnd() - wall.getXStart()) * uy
        + (other.getYEnd() - wall.getYStart()) * ux);
    if (offsetStart > EPS || offsetEnd > EPS) {
      return refuse(wall, other, "não estão na mesma linha");
    }
    // A negative dot product means the other wall runs backwards along the kept axis, so its left
    // and right sides face the kept wall's right and left.
    boolean opposite = (odx * ux + ody * uy) < 0;
    // Project the other extent on the kept axis.
    double p1 = (other.getXStart() - wall.getXStart()) * ux
        + (other.getYStart() - wall.getYStart()) * uy;
    double p2 = (other.getXEnd() - wall.getXStart()) * ux
        + (other.getYEnd() - wall.getYStart()) * uy;
    // min and max give the other wall's extent on the axis, whichever way it runs.
    double min = Math.min(p1, p2);
    double max = Math.max(p1, p2);
    boolean otherAfter;
    // With a kept length of 100, an extent of 100..250 lies after the kept wall and -150..0 lies
    // before it. An extent of 120..250 leaves a gap, and 50..200 overlaps.
    if (Math.abs(min - length) <= EPS) {
      otherAfter = true;
    } else if (Math.abs(max) <= EPS) {
      otherAfter = false;
    } else if (min > length || max < 0) {
      return refuse(wall, other, "há uma lacuna entre as paredes");
    } else {
      return refuse(wall, other, "paredes sobrepostas");
    }
    // Equality of the geometric and displayed properties.
    if (wall.getThickness() != other.getThickness()) {
      return refuse(wall, other, "espessuras diferentes");
    }
    // For a reversed wall the sides are swapped first, so each kept face is compared with the face
    // of the other wall that points the same way.
    Integer otherLeftColor = opposite ? other.getRightSideColor() : other.getLeftSideColor();
    Integer otherRightColor = opposite ? other.getLeftSideColor() : other.getRightSideColor();
    HomeTexture otherLeftTexture = opposite ? other.getRightSideTexture() : other.getLeftSideTexture();
    HomeTexture otherRightTexture = opposite ? other.getLeftSideTexture() : other.getRightSideTexture();
    float otherLeftShininess = opposite ? other.getRightSideShininess() : other.getLeftSideShininess();
    float otherRightShininess = opposite ? other.getLeftSideShininess() : other.getRightSideShininess();
    Baseboard otherLeftBaseboard = opposite ? other.getRightSideBaseboard() : other.getLeftSideBaseboard();
    Baseboard otherRightBaseboard = opposite ? other.getLeftSideBaseboard() : other.getRightSideBaseboard();
    if (!same(wall.getLeftSideColor(), otherLeftColor)
        || !same(wall.getRightSideColor(), otherRightColor)
        || !same(wall.getLeftSideTexture(), otherLeftTexture)
        || !same(wall.getRightSideTexture(), otherRightTexture)
        || wall.getLeftSideShininess() != otherLeftShininess
        || wall.getRightSideShininess() != otherRightShininess) {
      return refuse(wall, other, "acabamentos das faces diferentes");
    }
    if (!same(wall.getLeftSideBaseboard(), otherLeftBaseboard)
        || !same(wall.getRightSideBaseboard(), otherRightBaseboard)) {
      return refuse(wall, other, "rodapés diferentes");
    }
    if (!samePattern(wall.getPattern(), other.getPattern())
        || !same(wall.getTopColor(), other.getTopColor())) {
      return refuse(wall, other, "padrão ou cor do topo diferentes");
    }
    String propertyDifference = compareProperties(wall, other);
    if (propertyDifference != null) {
      return refuse(wall, other, propertyDifference);
    }
    // A room measurement using the second wall refuses the unification.
    try {
      // Only the second wall's id is searched, since the remaps below show that the unified wall
      // carries the kept wall's id.
      for (RoomMeasurementDivisions.Record record : RoomMeasurementDivisions.read(home)) {
        if (record.wallIds.contains(other.getId())
            || record.anchors != null && record.anchors.wallIds().contains(other.getId())) {
          return refuse(wall, other, "medição de cômodo usa a parede");
        }
      }
    } catch (IllegalArgumentException ex) {
      // A failed parse of the stored measurement records becomes a refusal instead of an
      // exception.
      return refuse(wall, other, "medições de cômodo ilegíveis");
    }

    // From here on, any refusal returns a new Plan and drops this partly filled one.
    Plan plan = new Plan(wall, other, null);
    plan.otherAfter = otherAfter;
    // Heights: the second wall must meet the kept one and continue its slope.
    if (wall.getHeight() != null && other.getHeight() != null) {
      double wStart = wall.getHeight();
      // A missing end height means a flat wall, so the end height equals the start height.
      double wEnd = wall.getHeightAtEnd() != null ? wall.getHeightAtEnd() : wStart;
      double oStartStored = other.getHeight();
      double oEndStored = other.getHeightAtEnd() != null
          ? other.getHeightAtEnd() : oStartStored;
      // When p1 > p2 the other wall runs backwards, so its stored end height belongs at the end
      // nearer the kept wall's start.
      double oStart = p1 <= p2 ? oStartStored : oEndStored;
      double oEnd = p1 <= p2 ? oEndStored : oStartStored;
      // Height change per unit of length along the kept wall.
      double slope = (wEnd - wStart) / length;
      double mStart;
      double mEnd;
      if (otherAfter) {
        mStart = wStart;
        mEnd = oEnd;
        // The junction heights must match, and the far height must lie on the extended slope.
        // Example: kept length 100 with heights 250→260 gives slope 0.1. A following wall of
        // length 50 must then start at 260 and end at 250 + 0.1·150 = 265.
        if (Math.abs(oStart - wEnd) > EPS
            || Math.abs(wStart + slope * (length + otherLength) - oEnd) > REFERENCE_EPS) {
          return refuse(wall, other, "alturas diferentes");
        }
      } else {
        mStart = oStart;
        mEnd = wEnd;
        // Mirror case: the other wall's end meets the kept start, and its far start must equal
        // wEnd minus the slope times the total length.
        if (Math.abs(oEnd - wStart) > EPS
            || Math.abs(wEnd - slope * (length + otherLength) - oStart) > REFERENCE_EPS) {
          return refuse(wall, other, "alturas diferentes");
        }
      }
      plan.height = (float) mStart;
      // heightAtEnd stays null only if neither wall had an end height and both heights are equal,
      // so a flat wall stays without an explicit end height.
      plan.heightAtEnd = wall.getHeightAtEnd() == null && other.getHeightAtEnd() == null
          && mStart == mEnd ? null : (float) mEnd;
    } else if (wall.getHeight() != null || other.getHeight() != null
        || wall.getHeightAtEnd() != null || other.getHeightAtEnd() != null) {
      return refuse(wall, other, "alturas diferentes");
    }
    // Topology: only the two walls may be linked at the junction, and they
    // must not be linked at both ends.
    Wall keptJunction = otherAfter ? wall.getWallAtEnd() : wall.getWallAtStart();
    // True exactly when the other wall's start lies at the junction: the wall follows and runs the
    // same way, or it precedes and runs reversed.
    boolean otherOpposite = otherAfter ? !opposite : opposite;
    Wall otherJunction = otherOpposite ? other.getWallAtStart() : other.getWallAtEnd();
    // The other wall's link at its far end, which the unified wall inherits as plan.outerLink.
    Wall outer = otherOpposite ? other.getWallAtEnd() : other.getWallAtStart();
    if (keptJunction != null && keptJunction != other
        || otherJunction != null && otherJunction != wall) {
      return refuse(wall, other, "outra parede ligada na junção");
    }
    // Refuses a loop: the other wall linked back to the kept wall at its far end, or the kept wall
    // linked to the other wall at the kept wall's far end.
    if (outer == wall || (otherAfter ? wall.getWallAtStart() : wall.getWallAtEnd()) == other) {
      return refuse(wall, other, "paredes ligadas nas duas pontas");
    }
    plan.outerLink = outer;
    // Walls linked at their start or end to the second wall.
    for (Wall candidate : home.getWalls()) {
      if (candidate == wall || candidate == other) {
        continue;
      }
      if (candidate.getWallAtStart() == other) {
        plan.linkedAtStart.add(candidate);
      }
      if (candidate.getWallAtEnd() == other) {
        plan.linkedAtEnd.add(candidate);
      }
    }
    // Geometric endpoints.
    float joinX = p1 <= p2 ? (otherAfter ? other.getXEnd() : other.getXStart())
        : (otherAfter ? other.getXStart() : other.getXEnd());
    float joinY = p1 <= p2 ? (otherAfter ? other.getYEnd() : other.getYStart())
        : (otherAfter ? other.getYStart() : other.getYEnd());
    if (otherAfter) {
      plan.xStart = wall.getXStart();
      plan.yStart = wall.getYStart();
      plan.xEnd = joinX;
      plan.yEnd = joinY;
    } else {
      plan.xStart = joinX;
      plan.yStart = joinY;
      plan.xEnd = wall.getXEnd();
      plan.yEnd = wall.getYEnd();
    }
    // Texture phase: refuse if a side texture or a baseboard texture would move.
    float[][] keptPoints = wall.getPoints(false);
    // For a reversed wall the corners are reordered so that each index names the same corner as in
    // the kept wall: 0 left start, 1 left end, 2 right end, 3 right start.
    float[][] otherPoints = inKeptDirection(other.getPoints(false), opposite);
    // Only the kept wall's textures are checked, since the sides were already proven equal. Each
    // face uses its own length measured between its corners.
    String textureRefusal = checkTexturePhase(wall.getLeftSideTexture(), opposite,
        distance(keptPoints[0], keptPoints[1]), distance(otherPoints[0], otherPoints[1]));
    if (textureRefusal == null) {
      textureRefusal = checkTexturePhase(wall.getRightSideTexture(), opposite,
          distance(keptPoints[3], keptPoints[2]), distance(otherPoints[3], otherPoints[2]));
    }
    // Baseboards are optional; a missing one has nothing to check.
    if (textureRefusal == null && wall.getLeftSideBaseboard() != null) {
      textureRefusal = checkTexturePhase(wall.getLeftSideBaseboard().getTexture(), opposite,
          distance(keptPoints[0], keptPoints[1]), distance(otherPoints[0], otherPoints[1]));
    }
    if (textureRefusal == null && wall.getRightSideBaseboard() != null) {
      textureRefusal = checkTexturePhase(wall.getRightSideBaseboard().getTexture(), opposite,
          distance(keptPoints[3], keptPoints[2]), distance(otherPoints[3], otherPoints[2]));
    }
    if (textureRefusal != null) {
      return refuse(wall, other, textureRefusal);
    }
    // Surface regions: rebuild the joined list along the unified wall.
    List<WallSurfaceRegion> keptRegions;
    List<WallSurfaceRegion> otherRegions;
    double offset;
    try {
      keptRegions = WallSurfaceRegion.read(wall);
      otherRegions = WallSurfaceRegion.read(other);
      // When the other wall comes first, every kept region moves along the unified wall by the
      // other wall's length.
      offset = otherAfter ? 0 : otherLength;
    } catch (IllegalArgumentException ex) {
      return refuse(wall, other, "regiões de superfície ilegíveis");
    }
    // Position of the other wall's start on the unified axis. Example: kept 0..100 with a reversed
    // other wall from 250 to 100 gives onKept = 250.
    double onKept = p1 + offset;
    List<WallSurfaceRegion> joined = new ArrayList<WallSurfaceRegion>();
    Set<String> usedIds = new TreeSet<String>();
    for (WallSurfaceRegion region : keptRegions) {
      // The region object is reused unchanged when there is no shift.
      joined.add(offset == 0 ? region
          : new WallSurfaceRegion(region.id, region.side,
          (float) (region.start + offset), region.bottom, region.width,
          region.height, region.color, region.texture, region.shininess));
      usedIds.add(region.id);
    }
    for (WallSurfaceRegion region : otherRegions) {
      // Region ids must stay unique in the joined list; a second add of an id returns false.
      if (!usedIds.add(region.id)) {
        return refuse(wall, other, "regiões de superfície com o mesmo identificador");
      }
      String side = region.side;
      double start;
      if (opposite) {
        // On a reversed wall a textured region refuses. An untextured region is mirrored: in the
        // 250→100 example, a region at 10 with width 20 moves to 250-10-20 = 220. Its side is
        // flipped, and any side other than "left" becomes "left".
        if (region.texture != null) {
          return refuse(wall, other, "região com textura em sentido oposto");
        }
        start = onKept - region.start - region.width;
        side = "left".equals(region.side) ? "right" : "left";
      } else {
        start = onKept + region.start;
      }
      // Starts slightly below zero from rounding are clamped to 0 below; a larger negative start
      // refuses.
      if (start < -EPS) {
        return refuse(wall, other, "região de superfície fora do trecho");
      }
      joined.add(new WallSurfaceRegion(region.id, side,
          (float) Math.max(0, start), region.bottom, region.width,
          region.height, region.color, region.texture, region.shininess));
    }
    // Every pair in the joined list is checked, so a kept region overlapping a moved region is
    // caught.
    for (int i = 0; i < joined.size(); i++) {
      for (int j = i + 1; j < joined.size(); j++) {
        if (joined.get(i).overlaps(joined.get(j))) {
          return refuse(wall, other, "regiões de superfície sobrepostas");
        }
      }
    }
    plan.regions = joined;
    // Changed when regions came from the other wall or kept regions were shifted; otherwise the
    // kept wall's stored regions already match.
    plan.regionsChanged = !otherRegions.isEmpty()
        || offset != 0 && !keptRegions.isEmpty();
    // Dimension-line anchors: move endpoints pointing at either wall to the
    // unified one; prove identity.
    float[][] startPoints = otherAfter ? keptPoints : otherPoints;
    float[][] endPoints = otherAfter ? otherPoints : keptPoints;
    float[] startLeft = startPoints[0];  // left side at the unified start
    float[] startRight = startPoints[3];  // right side at the unified start
    float[] endLeft = endPoints[1];      // left side at the unified end
    float[] endRight = endPoints[2];      // right side at the unified end
    for (DimensionLine line : home.getDimensionLines()) {
      // Both anchored ends of each dimension line are examined.
      for (String propertyName : new String[] {
          "local.associativeDimension.start",
          "local.associativeDimension.end"}) {
        String value = line.getProperty(propertyName);
        DimensionLineReference reference = DimensionLineReference.decode(value);
        if (reference == null
            || !reference.getWallId().equals(wall.getId())
                && !reference.getWallId().equals(other.getId())) {
          continue;
        }
        boolean referencesKept = reference.getWallId().equals(wall.getId());
        Wall source = referencesKept ? wall : other;
        // The point's current world position, which the rewritten reference must reproduce.
        float[] world = reference.resolve(source, source.getPoints(false));
        if (world == null) {
          return refuse(wall, other, "cota associada não resolvida");
        }
        // Reference expressed in the kept wall's direction.
        DimensionLineReference kept = !referencesKept && opposite
            ? reference.reversedWall() : reference;
        // Whether the referenced wall's own start, or end, remains the unified wall's start, or
        // end, rather than sitting at the junction.
        boolean wallAtStart = referencesKept ? otherAfter : !otherAfter;
        boolean wallAtEnd = referencesKept ? !otherAfter : otherAfter;
        DimensionLineReference.Feature adjusted;
        // A corner at the junction becomes a point on its face. A start or end face at the
        // junction disappears (null) and falls back to the corner search below.
        switch (kept.getFeature()) {
          case LEFT_START: adjusted = wallAtStart ? kept.getFeature() : DimensionLineReference.Feature.LEFT_FACE; break;
          case RIGHT_START: adjusted = wallAtStart ? kept.getFeature() : DimensionLineReference.Feature.RIGHT_FACE; break;
          case LEFT_END: adjusted = wallAtEnd ? kept.getFeature() : DimensionLineReference.Feature.LEFT_FACE; break;
          case RIGHT_END: adjusted = wallAtEnd ? kept.getFeature() : DimensionLineReference.Feature.RIGHT_FACE; break;
          case START_FACE: adjusted = wallAtStart ? kept.getFeature() : null; break;
          case END_FACE: adjusted = wallAtEnd ? kept.getFeature() : null; break;
          default: adjusted = kept.getFeature();
        }
        if (adjusted == null) {
          adjusted = nearCorner(world, keptPoints, otherPoints, otherAfter);
        }
        if (adjusted == null) {
          return refuse(wall, other, "cota presa à junção interna");
        }
        float[] a;
        float[] b;
        // a and b bound the segment the feature stands for; for a corner they are the same point.
        switch (adjusted) {
          case LEFT_START: a = startLeft; b = startLeft; break;
          case RIGHT_START: a = startRight; b = startRight; break;
          case LEFT_END: a = endLeft; b = endLeft; break;
          case RIGHT_END: a = endRight; b = endRight; break;
          case START_FACE: a = startLeft; b = startRight; break;
          case END_FACE: a = endLeft; b = endRight; break;
          case LEFT_FACE: a = startLeft; b = endLeft; break;
          case RIGHT_FACE: a = startRight; b = endRight; break;
          default: a = endLeft; b = endRight;
        }
        // Fraction along a→b of the point's projection, clamped to [0,1] and left at 0 for a
        // corner. Example: LEFT_FACE from (0,10) to (250,10) with world point (100,10) gives 0.4.
        double travel = 0;
        double abx = (double) b[0] - a[0];
        double aby = (double) b[1] - a[1];
        double den = abx * abx + aby * aby;
        if (den > 0) {
          travel = Math.max(0, Math.min(1,
              ((world[0] - a[0]) * abx + (world[1] - a[1]) * aby) / den));
        }
        double rx = a[0] + abx * travel;
        double ry = a[1] + aby * travel;
        // Rebuilding the point from the new reference must land within REFERENCE_EPS of the old
        // position; because of the clamping, a point beyond the segment fails.
        if (Math.hypot(rx - world[0], ry - world[1]) > REFERENCE_EPS) {
          return refuse(wall, other, "cota associada não preservável");
        }
        // The new reference always names the kept wall's id.
        plan.remaps.add(new Remap(line, propertyName, value,
            new DimensionLineReference(wall.getId(), adjusted, travel).encode(), world));
      }
    }
    return plan;
  }

  /** The face whose corner at the junction lies at the given point, or null. */
  private static DimensionLineReference.Feature nearCorner(float[] world,
                                                           float[][] kept,
                                                           float[][] other,
                                                           boolean otherAfter) {
    // Both walls' corners on the junction side are tested. Either match returns the matching face,
    // because after the merge that point lies inside the face.
    float[] left = otherAfter ? kept[1] : kept[0];
    float[] right = otherAfter ? kept[2] : kept[3];
    float[] farLeft = otherAfter ? other[0] : other[1];
    float[] farRight = otherAfter ? other[3] : other[2];
    if (distance(world, left) <= REFERENCE_EPS || distance(world, farLeft) <= REFERENCE_EPS) {
      return DimensionLineReference.Feature.LEFT_FACE;
    }
    if (distance(world, right) <= REFERENCE_EPS || distance(world, farRight) <= REFERENCE_EPS) {
      return DimensionLineReference.Feature.RIGHT_FACE;
    }
    return null;
  }

  /**
   * A reversed wall's corners, reordered as described at the call site; for a wall running the
   * same way the array is returned unchanged.
   */
  private static float[][] inKeptDirection(float[][] points, boolean opposite) {
    return opposite ? new float[][] {points[2], points[3], points[0], points[1]} : points;
  }

  /**
   * No texture passes and a reversed wall with a texture refuses. Otherwise one repeat is width ×
   * scale, and both face lengths must be whole multiples of it. Example: width 50 at scale 1 gives
   * a tile of 50, so lengths 100 and 150 pass but 120 fails with remainder 20.
   */
  private static String checkTexturePhase(HomeTexture texture, boolean opposite,
                                          double keptLength, double otherLength) {
    if (texture == null) {
      return null;
    }
    if (opposite) {
      return "textura em sentido oposto";
    }
    if (texture.isFittingArea() || texture.getAngle() != 0) {
      return "textura ajustada ou girada";
    }
    double tile = texture.getWidth() * texture.getScale();
    if (tile <= 0
        || !multiple(keptLength, tile) || !multiple(otherLength, tile)) {
      return "textura mudaria de posição";
    }
    return null;
  }

  /**
   * A remainder just under the tile also counts, so 149.995 % 50 = 49.995 is accepted as a
   * multiple.
   */
  private static boolean multiple(double length, double tile) {
    double remainder = length % tile;
    return remainder <= REFERENCE_EPS || tile - remainder <= REFERENCE_EPS;
  }

  private static String compareProperties(Wall wall, Wall other) {
    // The union of both walls' property names is used, so a property set on only one wall counts
    // as a difference.
    Set<String> names = new TreeSet<String>(wall.getPropertyNames());
    names.addAll(other.getPropertyNames());
    for (String name : names) {
      // Surface-region records are skipped because analyze rebuilds them.
      if (name.startsWith("local.sweethome3d.surfaceRegions.v1")) {
        continue;
      }
      if (wall.isContentProperty(name) || other.isContentProperty(name)) {
        Content wallValue = wall.getContentProperty(name);
        Content otherValue = other.getContentProperty(name);
        // Content values are compared with equals, and two nulls match.
        if (wallValue != otherValue && (wallValue == null || !wallValue.equals(otherValue))) {
          return "propriedades diferentes";
        }
      } else if (!same(wall.getProperty(name), other.getProperty(name))) {
        return "propriedades diferentes";
      }
    }
    return null;
  }

  /**
   * Patterns match by name and image equality, not only by identity.
   */
  private static boolean samePattern(TextureImage first, TextureImage second) {
    if (first == second) {
      return true;
    }
    if (first == null || second == null) {
      return false;
    }
    return same(first.getName(), second.getName()) && same(first.getImage(), second.getImage());
  }

  /**
   * Null-safe equality: two nulls are equal.
   */
  private static boolean same(Object first, Object second) {
    return first == second || first != null && first.equals(second);
  }

  private static boolean isCurved(Wall wall) {
    // A null or zero arc extent counts as straight.
    return wall.getArcExtent() != null && wall.getArcExtent() != 0;
  }

  private static double distance(float[] a, float[] b) {
    // Computed in double to limit float rounding in tolerance checks.
    return Math.hypot((double) a[0] - b[0], (double) a[1] - b[1]);
  }

  /** A dimension line endpoint re-pointed to the kept wall. */
  public static final class Remap {
    /**
     * The dimension line, the anchor property name, the encoded reference before and after, and
     * the world point the anchor resolved to before the merge.
     */
    final DimensionLine line;
    final String key;
    final String oldValue;
    final String newValue;
    final float[] point;

    Remap(DimensionLine line, String key, String oldValue, String newValue, float[] point) {
      this.line = line;
      this.key = key;
      this.oldValue = oldValue;
      this.newValue = newValue;
      this.point = point;
    }
  }

  /** The result of an analysis: the unification parameters, or a refusal reason. */
  public static final class Plan {
    public final Wall kept;
    public final Wall other;
    /**
     * Null for a success plan; otherwise the reason for refusing.
     */
    public final String refusal;

    /**
     * The fields below are set only on success: unified endpoints, heights (null when neither wall
     * had any), the inherited far link, joined regions and remaps.
     */
    boolean otherAfter;
    float xStart;
    float yStart;
    float xEnd;
    float yEnd;
    Float height;
    Float heightAtEnd;
    Wall outerLink;
    List<WallSurfaceRegion> regions;
    boolean regionsChanged;
    final List<Remap> remaps = new ArrayList<Remap>();
    /** Walls whose start/end links pointed at "other". */
    final List<Wall> linkedAtStart = new ArrayList<Wall>();
    final List<Wall> linkedAtEnd = new ArrayList<Wall>();

    private Plan(Wall kept, Wall other, String refusal) {
      this.kept = kept;
      this.other = other;
      this.refusal = refusal;
    }
  }
}

package com.ralranor.sweethome3d.model;

import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Computes the geometry resulting from the editing of a wall face length, without changing
 * anything, so that the caller can decide to apply it or to report what prevents it.
 */
public final class WallFaceAdjustment {
  // Cosine below which a wall is considered as parallel to the shift direction
  private static final double PARALLEL = 0.02;

  /**
   * Tolerance in centimeters for a point to be considered as lying on a wall.
   */
  private static final double TOUCH = 0.1;

  /**
   * Area in square centimeters below which an overlap is ignored.
   */
  private static final double CROSSED_AREA = 0.5;

  /**
   * Only static methods, no instances.
   */
  private WallFaceAdjustment() {
  }

  /**
   * The possible reasons why an adjustment proposal is refused.
   */
  public enum Refusal {
    /** The requested length is invalid */
    INVALID_LENGTH,
    /** The base plan is locked and no object may be modified */
    BASE_PLAN_LOCKED,
    /** A wall concerned by the modification isn't straight */
    CURVED_WALL,
    /** A wall met by the moved walls is parallel to the shift direction */
    PARALLEL_WALL,
    /** A wall drawn from the moved face is joined to another wall at that end */
    SHARED_JUNCTION,
    /** A wall would be turned into a segment too small or reversed */
    WALL_TOO_SHORT,
    /** An environment would have no width left */
    NO_SPACE_LEFT
  }

  /**
   * The conflicts a modification would create, whether the plan allows to go on or not.
   */
  public enum Conflict {
    /** The moved face of the wall line reaches a piece of furniture */
    FURNITURE_REACHED,
    /** The moved face of the wall line reaches a door or a window */
    OPENING_REACHED,
    /** A wall not following the face ends up crossed by the wall line */
    WALL_CROSSED
  }

  /**
   * The notes reported but compatible with the modification. They don't involve any choice.
   */
  public enum Note {
    /** A room point lies under the moved walls and won't follow them */
    FREE_ROOM_NOT_FOLLOWING,
    /** A dimension end lies under the moved walls and won't follow them */
    FREE_DIMENSION_NOT_FOLLOWING
  }

  /**
   * A condition associated with an item of the plan.
   */
  public static final class Finding<T> {
    /** What kind of condition it is */
    public final T kind;
    /** The name of the related item, <code>null</code> when there is none */
    public final String item;

    Finding(T kind, String item) {
      this.kind = kind;
      this.item = item;
    }
  }

  /**
   * The measures of a wall line environment, before and after the modification.
   */
  public static final class Environment {
    /** The name of the room, <code>null</code> when there is none */
    public final String name;
    /** Tells whether this environment is the one adjusted by the modification or not */
    public final boolean adjusted;
    /**
     * The area before the modification in square meters, <code>NaN</code> when the environment
     * didn't include a closed area.
     */
    public final double areaBefore;
    /** The area after the modification in square meters, <code>NaN</code> when it has no closed area */
    public final double areaAfter;
    /** The width before the modification in centimeters, <code>NaN</code> when it has no width */
    public final double lengthBefore;
    /** The width after the modification in centimeters, <code>NaN</code> when it has no width */
    public final double lengthAfter;

    Environment(String name, boolean adjusted, double areaBefore, double areaAfter,
        double lengthBefore, double lengthAfter) {
      this.name = name;
      this.adjusted = adjusted;
      this.areaBefore = areaBefore;
      this.areaAfter = areaAfter;
      this.lengthBefore = lengthBefore;
      this.lengthAfter = lengthAfter;
    }

    /**
     * Returns <code>true</code> if this environment had a closed area.
     */
    public boolean isClosed() {
      return !Double.isNaN(areaBefore);
    }
  }

  /**
   * The result of the computation of an adjustment, either valid and described by the
   * geometry it produces or refused with its reason.
   */
  public static final class Proposal {
    /** The face whose length was the subject of the request */
    public final WallFaceSpan span;
    /** The reference in whose order the requested length is given */
    public final WallFaceSpan.Reference reference;
    /**
     * <code>true</code> if the opposite wall of the span is moved, <code>false</code> if
     * the wall of the span is moved.
     */
    public final boolean oppositeMoved;
    /** The requested length */
    public final double length;
    /** The shift applied to the moved face in centimeters */
    public final double shift;

    /** The reason for which the modification is refused, <code>null</code> when it is valid */
    public final Refusal refusal;
    /** The name of the item mentioned in the refusal, <code>null</code> when it is generic */
    public final String refusalItem;

    /**
     * The modified walls, mapped to their new start point then their new end point.
     * Empty when the proposal is refused.
     */
    public final Map<Wall, float[]> walls = new LinkedHashMap<Wall,float[]>();

    /** The walls whose face is followed by the wall line and which are actually moved */
    public final Set<Wall> movedWalls = new LinkedHashSet<Wall>();

    /**
     * The new positions of the doors and windows hosted by the moved walls.
     */
    public final Map<HomeDoorOrWindow, float[]> openings = new LinkedHashMap<HomeDoorOrWindow,float[]>();

    /** The environments associated with the wall line */
    public final List<Environment> environments = new ArrayList<Environment>();

    /** The conflicts the modification would create, even when it remains possible */
    public final List<Finding<Conflict>> conflicts = new ArrayList<Finding<Conflict>>();

    /** The reported notes, even when they aren't conflicts */
    public final List<Finding<Note>> notes = new ArrayList<Finding<Note>>();

    /** The walls of the level in their state after the modification, empty when it is refused */
    public final List<Wall> wallsAfter = new ArrayList<Wall>();

    /** The walls of the level as they are before the modification */
    public final List<Wall> wallsBefore = new ArrayList<Wall>();

    /**
     * The doors, windows and visible pieces of furniture of the level in their state after
     * the modification. They are copies, never the objects of the home.
     */
    public final List<HomePieceOfFurniture> furnitureAfter = new ArrayList<HomePieceOfFurniture>();

    /** The point on the face that stays in place */
    public float [] pointA;

    /** The point on the moved face after the modification */
    public float [] pointB;

    /**
     * The number of modified walls that don't belong to the moved wall line.
     */
    public int dependentWalls;

    Proposal(WallFaceSpan span, WallFaceSpan.Reference reference, boolean oppositeMoved, double length, double shift,
        Refusal refusal, String refusalItem) {
      this.span = span;
      this.reference = reference;
      this.oppositeMoved = oppositeMoved;
      this.length = length;
      this.shift = shift;
      this.refusal = refusal;
      this.refusalItem = refusalItem;
    }

    /**
     * Returns <code>true</code> if the modification is allowed.
     */
    public boolean isValid() {
      return this.refusal == null;
    }

    /**
     * Keeps the request values but starts with empty collections and a null pointA and pointB.
     */
    Proposal refuse(Refusal refusal, String item) {
      return new Proposal(this.span, this.reference, this.oppositeMoved, this.length, this.shift,
          refusal, item);
    }
  }

  /**
   * Returns the adjustment proposal for a face span at the length given in the order of the
   * reference, moving its opposite wall when <code>moveOpposite</code> is <code>true</code>
   * and its own wall otherwise. No wall of the home is modified.
   */
  public static Proposal compute(Home home, WallFaceSpan span, WallFaceSpan.Reference reference,
                                 boolean moveOpposite, double length) {
    double currentLength = span.getLength(reference);
    double shift = length - currentLength;
    Proposal proposal = new Proposal(span, reference, moveOpposite, length, shift, null, null);
    // The interior width after the change is interior + shift, which equals length -
    // (currentLength - interior), so this refuses any length leaving no interior width. For
    // example, with currentLength 320 and interior 300, a requested length of 20 gives 0 and is
    // refused.
    if (Double.isNaN(length)
        || length <= 0
        || length - (currentLength - span.interior) <= 0) {
      return proposal.refuse(Refusal.INVALID_LENGTH, null);
    } else if (home.isBasePlanLocked()) {
      return proposal.refuse(Refusal.BASE_PLAN_LOCKED, null);
    }

    Wall wall = moveOpposite 
        ? span.opposite : span.wall;
    // Direction in which the moved face is shifted
    double dirX = moveOpposite ? span.dirX : -span.dirX;
    double dirY = moveOpposite ? span.dirY : -span.dirY;
    Level level = wall.getLevel();
    ArrayList<Wall> levelWalls = new ArrayList<Wall>();
    for (Wall homeWall : home.getWalls()) {
      if (homeWall.getLevel() == level) {
        levelWalls.add(homeWall);
      }
    }

    Set<Wall> run = getRun(wall, levelWalls);
    // The walls following the moved face stay joined, they are translated altogether
    Map<Wall,double[]> moved = new LinkedHashMap<Wall,double[]>();
    for (Wall runWall : run) {
      moved.put(runWall, new double[] {runWall.getXStart() + shift * dirX, runWall.getYStart() + shift * dirY,
          runWall.getXEnd() + shift * dirX, runWall.getYEnd() + shift * dirY});
    }
    // The free ends of the run slide along the walls they meet
    for (Wall runWall : run) {
      for (boolean isStart : new boolean [] {true, false}) {
        Wall linkedWall = isStart
            ? runWall.getWallAtStart() 
            : runWall.getWallAtEnd();
        // Ends joined inside the run move with the translation only.
        if (linkedWall != null && run.contains(linkedWall)) {
          continue;
        }
        double x = isStart ? runWall.getXStart() : runWall.getXEnd();
        double y = isStart ? runWall.getYStart() : runWall.getYEnd();
        // A free end has no join, so the wall lying under it, if any, is the one it slides along.
        Wall crossedWall = linkedWall != null
            ? linkedWall
            : getWallUnder(x, y, runWall, run, levelWalls);
        if (crossedWall == null) {
          continue;
        } else if (!WallFaceSpan.isStraight(crossedWall)) {
          return proposal.refuse(Refusal.CURVED_WALL, getName(crossedWall));
        }
        double[] wallDirection = getDirection(crossedWall);
        double cosAngle = wallDirection [0] * dirX + wallDirection [1] * dirY;
        // A near-zero cosine means the crossed wall runs almost perpendicular to the shift, so the
        // slide distance shift / cos would grow without bound. At cos 0.02 a 10 cm shift already
        // slides the end 500 cm.
        if (Math.abs(cosAngle) < PARALLEL) {
          return proposal.refuse(Refusal.PARALLEL_WALL, getName(crossedWall));
        } else {
          // Sliding along the crossed wall by shift / cos moves the end by exactly shift along the
          // shift direction. For example, cos 0.5 and shift 10 move it 20 cm along the wall.
          double movedX = x + wallDirection [0] * shift / cosAngle;
          double movedY = y + wallDirection [1] * shift / cosAngle;
          double [] points = moved.get(runWall);
          points[isStart ? 0 : 2] = movedX;
          points[isStart ? 1 : 3] = movedY;
          // The joined wall follows the moved end
          if (linkedWall != null) {
            // getEnds inserts the linked wall into moved when it is absent, which makes it count
            // among dependentWalls.
            points = getEnds(moved, linkedWall);
            // The original end coordinates are passed, because the linked wall still has its
            // unmoved coordinates when its ends are compared.
            boolean linkedStart = isJoinedAtStart(linkedWall, runWall, x, y);
            points[linkedStart ? 0 : 2] = movedX;
            points[linkedStart ? 1 : 3] = movedY;
          }
        }
      }
    }
    // The walls drawn from the moved face must follow it
    for (Wall levelWall : levelWalls) {
      // Walls joined to the run at both ends are already handled when the run's ends were
      // processed.
      if (run.contains(levelWall)
          || isJoinedTo(levelWall, run)) {
        continue;
      }
      for (boolean isStart : new boolean [] {true, false}) {
        Wall linkedWall = isStart
            ? levelWall.getWallAtStart() 
            : levelWall.getWallAtEnd();
        if (linkedWall != null && run.contains(linkedWall)) {
          continue;
        }
        float x = isStart ? levelWall.getXStart() : levelWall.getXEnd();
        float y = isStart ? levelWall.getYStart() : levelWall.getYEnd();
        // Uses the run positions before the shift.
        if (!isUnder(x, y, run)) {
          continue;
        } else if (!WallFaceSpan.isStraight(levelWall)) {
          return proposal.refuse(Refusal.CURVED_WALL, getName(levelWall));
        }
        double[] wallDirection = getDirection(levelWall);
        double cosAngle = wallDirection [0] * dirX + wallDirection [1] * dirY;
        // Such a wall runs along the moved face and can't slide. Its end is left in place instead
        // of refusing the whole change.
        if (Math.abs(cosAngle) < PARALLEL) {
          continue;
        } else if (linkedWall != null) {
          // A wall joined at its end under the moved face can't follow it
          return proposal.refuse(Refusal.SHARED_JUNCTION, getName(levelWall));
        } else {
          double [] points = getEnds(moved, levelWall);
          points[isStart ? 0 : 2] = (double)x + wallDirection [0] * shift / cosAngle;
          points[isStart ? 1 : 3] = (double)y + wallDirection [1] * shift / cosAngle;
        }
      }
    }

    // Check that no shifted wall turns into a too small segment or grows backward
    for (Map.Entry<Wall,double[]> entry : moved.entrySet()) {
      Wall movedWall = entry.getKey();
      double[] points = entry.getValue();
      double dx = points[2] - points[0];
      double dy = points[3] - points[1];
      // A non-positive dot product between the new and old vectors means the wall became a point
      // or turned back. A length under half the thickness is also refused, for example under 10 cm
      // for a 20 cm wall.
      if (dx * ((double)movedWall.getXEnd() - movedWall.getXStart())
              + dy * ((double)movedWall.getYEnd() - movedWall.getYStart()) <= 0
          || Math.hypot(dx, dy) < movedWall.getThickness() / 2.0) {
        return proposal.refuse(Refusal.WALL_TOO_SHORT, getName(movedWall));
      }
      // Run walls are checked for curvature after this loop, so for them WALL_TOO_SHORT takes
      // precedence.
      if (!run.contains(movedWall)
          && !WallFaceSpan.isStraight(movedWall)) {
        return proposal.refuse(Refusal.CURVED_WALL, getName(movedWall));
      }
    }
    // The selected wall is reported before the other walls of the run.
    if (!WallFaceSpan.isStraight(wall)) {
      return proposal.refuse(Refusal.CURVED_WALL, getName(wall));
    }
    // Every wall of the run must be straight
    for (Wall runWall : run) {
      if (!WallFaceSpan.isStraight(runWall)) {
        return proposal.refuse(Refusal.CURVED_WALL, getName(runWall));
      }
    }

    for (Map.Entry<Wall,double[]> entry : moved.entrySet()) {
      double[] points = entry.getValue();
      // Values stay double through the chained slides and are narrowed to float only here.
      proposal.walls.put(entry.getKey(), new float [] {(float)points [0], (float)points [1],
          (float)points [2], (float)points [3]});
    }
    proposal.movedWalls.addAll(run);
    // Counts the walls added to moved by getEnds, that is the modified walls outside the run.
    proposal.dependentWalls = moved.size() - run.size();
    return simulate(home, proposal, level, levelWalls, run, dirX, dirY);
  }

  /**
   * Simulates the geometry resulting from the request, updates its environment, the conflicts
   * it creates and the notes, and returns the modified proposal.
   */
  private static Proposal simulate(Home home, Proposal proposal, Level level, List<Wall> levelWalls,
                            Set<Wall> run, double dirX, double dirY) {
    double shift = proposal.shift;

    // The walls of the level as they are before and after the modification
    List<Wall> afterWalls = Wall.clone(levelWalls);
    List<Wall> beforeWalls = Wall.clone(levelWalls);
    Set<Wall> movedWalls = new HashSet<Wall>();
    // Relies on Wall.clone returning the clones in the order of levelWalls, since index i pairs
    // each original with its clones.
    for (int i = 0; i < levelWalls.size(); i++) {
      Wall levelWall = levelWalls.get(i);
      Wall afterWall = afterWalls.get(i);
      afterWall.setLevel(level);
      beforeWalls.get(i).setLevel(level);

      float[] moved = proposal.walls.get(levelWall);
      if (moved != null) {
        afterWall.setXStart(moved [0]);
        afterWall.setYStart(moved [1]);
        afterWall.setXEnd(moved [2]);
        afterWall.setYEnd(moved [3]);
      }
      if (run.contains(levelWall)) {
        // movedWalls holds the shifted clones, while run holds the originals. Their areas give the
        // run after and before the change.
        movedWalls.add(afterWall);
      }
    }
    proposal.wallsBefore.addAll(beforeWalls);
    proposal.wallsAfter.addAll(afterWalls);

    // The scene is built from the unmodified walls, so hosts are found in the state before the
    // change.
    OpeningWallPlacement.Scene scene = new OpeningWallPlacement.Scene(levelWalls,
        home.getFurniture(), level, home.getWallHeight());
    List<HomePieceOfFurniture> afterFurniture = new ArrayList<HomePieceOfFurniture>();
    Map<HomeDoorOrWindow,HomeDoorOrWindow> afterOpenings = new LinkedHashMap<HomeDoorOrWindow,HomeDoorOrWindow>();
    for (HomeDoorOrWindow opening : OpeningWallPlacement.getOpenings(home)) {
      if (opening.getLevel() != level) {
        continue;
      }
      HomeDoorOrWindow openingAfter = opening.clone();
      openingAfter.setLevel(level);
      Wall host = OpeningWallPlacement.findHost(scene, opening);
      if (host != null
          && run.contains(host)) {
        // Openings hosted by the run are translated by the same vector as the run walls.
        float [] to = new float [] {(float)(opening.getX() + shift * dirX),
            (float)(opening.getY() + shift * dirY)};
        proposal.openings.put(opening, to);
        openingAfter.setX(to [0]);
        openingAfter.setY(to [1]);
      }
      afterOpenings.put(opening, openingAfter);
      afterFurniture.add(openingAfter);
    }

    Area runArea = getArea(movedWalls);
    // An opening stays in place : it is conflicting when the moved face reaches it
    for (Map.Entry<HomeDoorOrWindow,HomeDoorOrWindow> entry : afterOpenings.entrySet()) {
      HomeDoorOrWindow opening = entry.getKey();
      if (proposal.openings.containsKey(opening)) {
        continue;
      }
      if (overlaps(runArea, opening)) {
        proposal.conflicts.add(new Finding<Conflict>(Conflict.OPENING_REACHED, getName(opening)));
      }
    }
    // The pieces of furniture aren't modified, they conflict when only the moved walls reach them
    for (HomePieceOfFurniture piece : home.getFurniture()) {
      if (piece.getLevel() != level
          || piece.isDoorOrWindow()
          || !piece.isVisible()) {
        continue;
      }
      // Clones, so furnitureAfter never holds objects of the home.
      afterFurniture.add(piece.clone());
      // A piece already overlapped by the run before the change isn't reported, only the ones
      // newly reached.
      if (overlaps(runArea, piece)
          && !overlaps(getArea(run), piece)) {
        proposal.conflicts.add(new Finding<Conflict>(Conflict.FURNITURE_REACHED, getName(piece)));
      }
    }
    proposal.furnitureAfter.addAll(afterFurniture);

    Set<Wall> changedWalls = new HashSet<Wall>(proposal.walls.keySet());
    // Shape of the run before the change.
    Area runAreaBefore = getArea(run);
    for (int i = 0; i < levelWalls.size(); i++) {
      if (changedWalls.contains(levelWalls.get(i))) {
        continue;
      }
      Area after = getArea(Collections.singleton(afterWalls.get(i)));
      after.intersect(runArea);
      // Walls skipped above are unchanged, so the clone gives the same shape before and after.
      // Only an overlap with the run that grows by more than CROSSED_AREA is reported, so overlaps
      // that already existed are ignored.
      Area before = getArea(Collections.singleton(afterWalls.get(i)));
      before.intersect(runAreaBefore);
      if (getSurface(after) > getSurface(before) + CROSSED_AREA) {
        proposal.conflicts.add(new Finding<Conflict>(Conflict.WALL_CROSSED, getName(levelWalls.get(i))));
      }
    }

    readEnvironments(home, proposal, level, levelWalls, afterWalls, dirX, dirY);
    if (proposal.isValid()) {
      for (Environment environment : proposal.environments) {
        if (!Double.isNaN(environment.lengthAfter)
            && environment.lengthAfter <= 0) {
          // refuse builds a fresh proposal, so the walls, openings, environments and conflicts
          // computed so far are not carried into the refused one.
          return proposal.refuse(Refusal.NO_SPACE_LEFT, environment.name);
        }
      }
      readNotes(home, proposal, level, run);
    }
    return proposal;
  }

  /**
   * Adds to the proposal the measures of the environments associated with the wall line,
   * before and after the modification.
   */
  private static void readEnvironments(Home home, Proposal proposal, Level level,
                                  List<Wall> levelWalls, List<Wall> afterWalls, double dirX, double dirY) {
    WallFaceSpan span = proposal.span;
    double shift = proposal.shift;

    // The measure goes from the face that stays in place to the moved face
    float[] movedFacePoint = proposal.oppositeMoved ? span.pointOnOpposite : span.pointOnWall;
    float[] fixedFacePoint = proposal.oppositeMoved ? span.pointOnWall : span.pointOnOpposite;
    proposal.pointA = fixedFacePoint;
    proposal.pointB = new float [] {(float)(movedFacePoint [0] + shift * dirX),
        (float)(movedFacePoint [1] + shift * dirY)};

    // The environment matters at the middle of the measured spread
    Wall wall = proposal.oppositeMoved ? span.opposite : span.wall;
    double middleX = (fixedFacePoint [0] + (double)movedFacePoint [0]) / 2;
    double middleY = (fixedFacePoint [1] + (double)movedFacePoint [1]) / 2;
    // One face stays in place, so the middle of the spread moves by half the shift.
    double afterX = middleX + shift * dirX / 2;
    double afterY = middleY + shift * dirY / 2;

    List<GeneralPath> beforeHoles = getHoles(levelWalls);
    List<GeneralPath> afterHoles = getHoles(afterWalls);
    double areaBefore = getAreaAt(beforeHoles, middleX, middleY);
    double areaAfter = getAreaAt(afterHoles, afterX, afterY);
    String roomName = getRoomName(home, level, middleX, middleY);
    proposal.environments.add(new Environment(roomName, true,
        areaBefore, areaAfter, span.interior, span.interior + shift));

    // The environment on the other side of the moved wall
    double sideX = movedFacePoint [0] + (wall.getThickness() + 1) * dirX;
    double sideY = movedFacePoint [1] + (wall.getThickness() + 1) * dirY;
    double lengthBefore = Double.NaN;
    for (WallFaceSpan candidate : WallFaceSpan.find(wall, levelWalls, level)) {
      // Keeps only spans whose direction is within 60 degrees of the shift, then takes the
      // smallest interior width among them.
      if (candidate.dirX * dirX + candidate.dirY * dirY <= 0.5) {
        continue;
      } else if (Double.isNaN(lengthBefore)
          || candidate.interior < lengthBefore) {
        lengthBefore = candidate.interior;
      }
    }
    areaBefore = getAreaAt(beforeHoles, sideX, sideY);
    areaAfter = getAreaAt(afterHoles, sideX + shift * dirX, sideY + shift * dirY);
    // The other side is reported only when it has a width or a closed area.
    if (!Double.isNaN(lengthBefore)
        || !Double.isNaN(areaBefore)) {
      proposal.environments.add(new Environment(getRoomName(home, level, sideX, sideY),
          false, areaBefore, areaAfter, lengthBefore, lengthBefore - shift));
    }
  }

  /**
   * Adds to the proposal the notes the modification would give rise to, apart from the
   * conflicts : the free rooms and dimensions the moved walls pass over.
   */
  private static void readNotes(Home home, Proposal proposal, Level level, Set<Wall> run) {
    for (Room room : home.getRooms()) {
      if (room.getLevel() != level) {
        continue;
      }
      for (float [] point : room.getPoints()) {
        if (isUnder(point [0], point [1], run)) {
          proposal.notes.add(new Finding<Note>(Note.FREE_ROOM_NOT_FOLLOWING, room.getName()));
          // One note per room, even if several of its points lie under the run.
          break;
        }
      }
    }
    for (DimensionLine dimension : home.getDimensionLines()) {
      if (dimension.getLevel() == level
          && !AssociativeDimensionManager.hasReferences(dimension)
          && (isUnder(dimension.getXStart(), dimension.getYStart(), run)
              || isUnder(dimension.getXEnd(), dimension.getYEnd(), run))) {
        proposal.notes.add(new Finding<Note>(Note.FREE_DIMENSION_NOT_FOLLOWING, null));
      }
    }
  }

  /**
   * Returns the walls of the level sharing an identical straight face line with the
   * selected wall line, which means the wall plus the contiguous ones aligned with it.
   */
  private static Set<Wall> getRun(Wall wall, List<Wall> walls) {
    Set<Wall> run = new LinkedHashSet<Wall>();
    run.add(wall);
    boolean extended = true;
    // Repeats whole passes until none adds a wall, so the result doesn't depend on the order of
    // the walls list.
    while (extended) {
      extended = false;
      for (Wall candidate : walls) {
        if (run.contains(candidate)
            || !WallFaceSpan.isStraight(candidate)
            || !WallFaceSpan.isParallel(wall, candidate)) {
          continue;
        }
        if (isOnAxis(candidate, wall)) {
          // Iterates over a copy because run is extended inside the loop.
          for (Wall aligned : new ArrayList<Wall>(run)) {
            if (touches(candidate, aligned)) {
              run.add(candidate);
              extended = true;
              break;
            }
          }
        }
      }
    }
    return run;
  }

  /**
   * Returns <code>true</code> if the candidate wall lies on the line of the reference one.
   */
  private static boolean isOnAxis(Wall candidate, Wall wall) {
    double[] direction = getDirection(wall);
    double dx = (double)candidate.getXStart() - wall.getXStart();
    double dy = (double)candidate.getYStart() - wall.getYStart();
    // The cross product of the start offset with the unit direction gives the distance of the
    // candidate start from the wall line. Since the candidate is parallel, that is enough.
    return Math.abs(dx * direction [1] - dy * direction [0]) <= WallFaceSpan.getSameTolerance();
  }

  /**
   * Returns <code>true</code> if the candidate wall is joined to the given one or has an
   * end close to one of its ends.
   */
  private static boolean touches(Wall candidate, Wall wall) {
    return candidate.getWallAtStart() == wall
        || candidate.getWallAtEnd() == wall
        || wall.getWallAtStart() == candidate
        || wall.getWallAtEnd() == candidate
        || isClose(candidate.getXStart(), candidate.getYStart(), wall.getXStart(), wall.getYStart())
        || isClose(candidate.getXStart(), candidate.getYStart(), wall.getXEnd(), wall.getYEnd())
        || isClose(candidate.getXEnd(), candidate.getYEnd(), wall.getXStart(), wall.getYStart())
        || isClose(candidate.getXEnd(), candidate.getYEnd(), wall.getXEnd(), wall.getYEnd());
  }

  private static boolean isClose(float x1, float y1, float x2, float y2) {
    return Point2D.distance(x1, y1, x2, y2) <= WallFaceSpan.getSameTolerance();
  }

  /**
   * Returns <code>true</code> if the wall is joined at both its ends to walls of the run.
   */
  private static boolean isJoinedTo(Wall wall, Set<Wall> run) {
    // A free end gives a null join, which the set doesn't contain, so such a wall never counts as
    // joined.
    return run.contains(wall.getWallAtStart())
        && run.contains(wall.getWallAtEnd());
  }

  /**
   * Returns a wall of the level outside the shifted ones and not parallel to the given wall
   * that contains the given point.
   */
  private static Wall getWallUnder(double x, double y, Wall wall, Set<Wall> shiftedWalls,
                                   List<Wall> walls) {
    for (Wall candidate : walls) {
      if (shiftedWalls.contains(candidate)
          || WallFaceSpan.isParallel(wall, candidate)) {
        continue;
      }
      if (candidate.containsPoint((float)x, (float)y, false, (float)TOUCH)) {
        return candidate;
      }
    }
    return null;
  }

  /**
   * Returns <code>true</code> if the given point lies over one of the given walls.
   */
  private static boolean isUnder(float x, float y, Set<Wall> shiftedWalls) {
    for (Wall wall : shiftedWalls) {
      if (wall.containsPoint(x, y, false, (float)TOUCH)) {
        return true;
      }
    }
    return false;
  }

  private static double[] getEnds(Map<Wall,double[]> moved, Wall wall) {
    double[] points = moved.get(wall);
    if (points == null) {
      points = new double[] {wall.getXStart(), wall.getYStart(), wall.getXEnd(), wall.getYEnd()};
      moved.put(wall, points);
    }
    return points;
  }

  /**
   * Returns <code>true</code> if the end of the wall linked at the moved point is the start one.
   */
  private static boolean isJoinedAtStart(Wall wall, Wall linkedWall, double movedX, double movedY) {
    // A wall joined to the same wall at both ends is told apart by exact float comparison of its
    // start with the given point. Otherwise the join reference alone decides.
    return wall.getWallAtStart() == linkedWall
        && wall.getWallAtEnd() == linkedWall
        ? wall.getXStart() == (float)movedX && wall.getYStart() == (float)movedY
        : wall.getWallAtStart() == linkedWall;
  }

  private static double[] getDirection(Wall wall) {
    double dx = (double)wall.getXEnd() - wall.getXStart();
    double dy = (double)wall.getYEnd() - wall.getYStart();
    double length = Math.hypot(dx, dy);
    return new double[] {dx / length, dy / length};
  }

  private static String getName(Wall wall) {
    // Length rounded to the centimeter and shown in meters, for example 347.6 cm gives "3.48 m".
    return Math.round(wall.getLength()) / 100D + " m";
  }

  private static String getName(HomePieceOfFurniture furniture) {
    return furniture.getName();
  }

  /**
   * Returns <code>true</code> if the piece of furniture covers more than a negligible part of
   * the given area.
   */
  private static boolean overlaps(Area area, HomePieceOfFurniture piece) {
    Area pieceArea = new Area(getPath(piece.getPoints()));
    pieceArea.intersect(area);
    return getSurface(pieceArea) > CROSSED_AREA;
  }

  private static Area getArea(Collection<Wall> walls) {
    Area area = new Area();
    for (Wall wall : walls) {
      area.add(new Area(getPath(wall.getPoints(false))));
    }
    return area;
  }

  private static GeneralPath getPath(float[][] points) {
    GeneralPath path = new GeneralPath();
    path.moveTo(points [0][0], points [0][1]);
    for (int i = 1; i < points.length; i++) {
      path.lineTo(points [i][0], points [i][1]);
    }
    path.closePath();
    return path;
  }

  private static double getSurface(Area area) {
    double surface = 0;
    for (double[] contour : getContours(area)) {
      // Holes of an Area path wind opposite to their outer contour, so their signed areas subtract
      // from it.
      surface += contour [0];
    }
    return Math.abs(surface);
  }

  /**
   * Returns the signed areas of the contours forming the shape of the given area.
   */
  private static List<double[]> getContours(Area area) {
    List<double[]> areas = new ArrayList<double[]>();
    double closeX = 0;
    double closeY = 0;
    double previousX = 0;
    double previousY = 0;
    double contourArea = 0;
    double [] point = new double [6];
    // Flattening with a 0.5 tolerance replaces curves by lines, so only MOVETO, LINETO and CLOSE
    // segments occur.
    PathIterator it = area.getPathIterator(null, 0.5);
    while (!it.isDone()) {
      switch (it.currentSegment(point)) {
        case PathIterator.SEG_MOVETO :
          closeX = previousX = point [0];
          closeY = previousY = point [1];
          contourArea = 0;
          break;
        case PathIterator.SEG_LINETO :
          // Shoelace formula. For example, the square (0,0), (10,0), (10,10), (0,10) sums to 100.
          contourArea += (previousX * point [1] - point [0] * previousY) / 2;
          previousX = point [0];
          previousY = point [1];
          break;
        case PathIterator.SEG_CLOSE :
          contourArea += (previousX * closeY - closeX * previousY) / 2;
          areas.add(new double [] {contourArea});
          break;
      }
      it.next();
    }
    return areas;
  }

  /**
   * Returns the paths of the holes encompassed by the given walls.
   */
  private static List<GeneralPath> getHoles(Collection<Wall> walls) {
    Area area = new Area();
    for (Wall wall : walls) {
      area.add(new Area(getPath(getClosingPoints(wall))));
    }
    // Holes are the contours winding in the opposite direction of the largest contour
    List<GeneralPath> contours = new ArrayList<GeneralPath>();
    List<Double> areas = new ArrayList<Double>();
    GeneralPath contour = null;
    double closeX = 0;
    double closeY = 0;
    double previousX = 0;
    double previousY = 0;
    double contourArea = 0;
    double maximumContourArea = 0;
    double [] point = new double [6];
    PathIterator it = area.getPathIterator(null, 0.5);
    while (!it.isDone()) {
      switch (it.currentSegment(point)) {
        case PathIterator.SEG_MOVETO :
          contour = new GeneralPath();
          contour.moveTo(point [0], point [1]);
          closeX = previousX = point [0];
          closeY = previousY = point [1];
          contourArea = 0;
          break;
        case PathIterator.SEG_LINETO :
          contour.lineTo(point [0], point [1]);
          contourArea += (previousX * point [1] - point [0] * previousY) / 2;
          previousX = point [0];
          previousY = point [1];
          break;
        case PathIterator.SEG_CLOSE :
          contour.closePath();
          contourArea += (previousX * closeY - closeX * previousY) / 2;
          contours.add(contour);
          areas.add(contourArea);
          if (Math.abs(contourArea) > Math.abs(maximumContourArea)) {
            maximumContourArea = contourArea;
          }
          break;
      }
      it.next();
    }
    List<GeneralPath> holes = new ArrayList<GeneralPath>();
    for (int i = 0; i < contours.size(); i++) {
      if (areas.get(i) * maximumContourArea < 0) {
        holes.add(contours.get(i));
      }
    }
    return holes;
  }

  private static float[][] getClosingPoints(Wall wall) {
    float[][] points = wall.getPoints(false);
    if (points.length != 4
        || !WallFaceSpan.isStraight(wall)) {
      return points;
    } else {
      // Lengthen a straight wall slightly at both ends so that joined walls close their holes
      double[] direction = getDirection(wall);
      // Each end grows by TOUCH, that is 0.1 cm. The signs assume points 0 and 3 lie at the wall
      // start and points 1 and 2 at its end.
      float dx = (float)(direction [0] * TOUCH);
      float dy = (float)(direction [1] * TOUCH);
      return new float [][] {
          {points [0][0] - dx, points [0][1] - dy}, {points [1][0] + dx, points [1][1] + dy},
          {points [2][0] + dx, points [2][1] + dy}, {points [3][0] - dx, points [3][1] - dy}};
    }
  }

  /**
   * Returns the area of the smallest hole containing the given point, in square meters,
   * <code>NaN</code> when the point isn't inside a closed area.
   */
  private static double getAreaAt(List<GeneralPath> holes, double x, double y) {
    double area = Double.NaN;
    for (GeneralPath hole : holes) {
      if (hole.contains(x, y)) {
        // Centimeters squared to meters squared. The smallest hole containing the point is the
        // innermost one.
        double holeArea = getSurface(new Area(hole)) / 10000;
        if (Double.isNaN(area) || holeArea < area) {
          area = holeArea;
        }
      }
    }
    return area;
  }

  /**
   * Returns the name of the first named room of the level containing the given point.
   */
  private static String getRoomName(Home home, Level level, double x, double y) {
    for (Room room : home.getRooms()) {
      // Rooms without a name or with an empty name are skipped. The first match in home order
      // wins.
      if (room.getLevel() == level
          && room.getName() != null
          && room.getName().length() > 0
          && room.containsPoint((float)x, (float)y, 0)) {
        return room.getName();
      }
    }
    return null;
  }
}

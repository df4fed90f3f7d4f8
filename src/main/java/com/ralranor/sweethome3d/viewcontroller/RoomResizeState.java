/*
 * Lets the user drag one side of a rectangular room with walls, recomputing a candidate rectangle
 * from the press rectangle on every mouse move. pressMouse finds the side with findSide and
 * refuses when the room or its tagged walls are blocked. It then captures the old points, the
 * rectangle, a furniture arrangement base and the door locations. resize checks the wall layout,
 * then the doors of the other sides, then the furniture plan, and applies only an accepted
 * rectangle to the room, its furniture and the doors of the dragged side. releaseMouse posts a
 * compound edit when the rectangle changed, while escape or exit restore the press state.
 */
package com.ralranor.sweethome3d.viewcontroller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEditSupport;

import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.FiveCentimeterGrid;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.RoomOpenings;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;

/**
 * The mode resizing rooms with walls: the user drags a side of a room, its furniture keeps its
 * relation to the walls or the size is refused, the doors and windows of the side go with it, and
 * the walls of the room follow it when the drag ends, all in one undoable edit.
 */
final class RoomResizeState extends ToolState {
  /** Distance in pixels within which a side sticks to a wall face. */
  private static final int MAGNETISM_PIXELS = 10;

  /**
   * Modifier state passed to isMagnetismEnabled on each resize; toggling it mid-drag recomputes at
   * once.
   */
  private boolean magnetismToggled;
  /**
   * Room being dragged; it is null between drags, which isModificationState and the mouse methods
   * test.
   */
  private Room    room;
  // Edge of the rectangle {xMin, yMin, xMax, yMax} being dragged
  private int     edge;
  /**
   * Pointer coordinate minus the dragged edge at the press, so the side does not jump under the
   * pointer: with xMax at 500 pressed at x = 503 this is 3, and a later pointer at 603 puts the
   * side at 600.
   */
  private float   pointerOffset;
  private float [][] oldPoints;
  /**
   * Rectangle at the press; every resize starts from it, so successive moves do not accumulate.
   */
  private float [] oldRectangle;
  /**
   * Last accepted rectangle; on release it is compared with oldRectangle to decide whether an edit
   * is posted.
   */
  private float [] rectangle;
  private RoomArrangement.Base base;
  /**
   * Door and window locations {x, y} at the press, kept in insertion order; they are used to
   * cancel, to shift the doors of the dragged side and to find each door's side.
   */
  private Map<HomeDoorOrWindow, float []> doors;
  private float   xPointer;
  private float   yPointer;

  RoomResizeState(PlanController controller) {
    super(controller);
  }

  @Override
  PlanController.Mode getMode() {
    return PlanController.Mode.ROOM_RESIZE;
  }

  @Override
  boolean isModificationState() {
    return this.room != null;
  }

  @Override
  void enter() {
    if (this.controller.getView() != null) {
      this.controller.getView().setCursor(PlanView.CursorType.SELECTION);
    }
  }

  @Override
  void exit() {
    // Leaving the mode mid-drag restores the room, its furniture and its doors as they were at the
    // press.
    cancel();
  }

  @Override
  void moveMouse(float x, float y) {
    this.xPointer = x;
    this.yPointer = y;
    PlanView view = this.controller.getView();
    if (this.room != null) {
      resize();
    } else if (view != null) {
      // The cursor tells whether a press at this point would start a drag.
      view.setCursor(findSide(x, y) != null ? PlanView.CursorType.RESIZE : PlanView.CursorType.SELECTION);
      view.setToolTipFeedback(ToolHelp.getHint(this.controller.getUserPreferences(), getMode(), ToolHelp.Step.START),
          x, y);
    }
  }

  @Override
  void pressMouse(float x, float y, int clickCount, boolean shiftDown, boolean duplicationActivated) {
    // Ignores double clicks and presses made while a drag is running.
    if (clickCount != 1 || this.room != null) {
      return;
    }
    Object [] side = findSide(x, y);
    if (side == null) {
      return;
    }
    Room room = (Room)side [0];
    List<Selectable> moved = new ArrayList<Selectable>();
    moved.add(room);
    // The walls tagged with the room id move with it, so they are tested for blocked movement
    // together with the room.
    for (Wall wall : this.controller.getHome().getWalls()) {
      if (room.getId().equals(wall.getProperty(RoomWithWallsLayout.PROPERTY))) {
        moved.add(wall);
      }
    }
    if (this.controller.isAnyMovementBlocked(moved)) {
      showHint(ToolHelp.getHint(this.controller.getUserPreferences(), getMode(), ToolHelp.Step.REFUSED));
      return;
    }
    this.room = room;
    this.edge = (Integer)side [1];
    this.xPointer = x;
    this.yPointer = y;
    this.oldPoints = room.getPoints();
    this.oldRectangle = RoomOpenings.getRectangle(room);
    this.rectangle = this.oldRectangle.clone();
    this.pointerOffset = (this.edge % 2 == 0 ? x : y) - this.oldRectangle [this.edge];
    final String [] editedGroup = this.controller.getEditedGroup();
    // With an edited group, only pieces in its context count as editable for the arrangement;
    // otherwise no filter is passed.
    this.base = RoomArrangement.capture(this.controller.getHome(), room, this.oldRectangle,
        editedGroup == null ? null : new RoomArrangement.Editable() {
            public boolean isEditable(HomePieceOfFurniture piece) {
              return ObjectGroups.isInContext(piece, editedGroup);
            }
          });
    this.doors = new LinkedHashMap<HomeDoorOrWindow, float []>();
    // Only the doors the base collected are tracked, restored and moved.
    for (HomeDoorOrWindow door : this.base.doors) {
      this.doors.put(door, new float [] {door.getX(), door.getY()});
    }
    // Runs once at the press, so feedback appears before the first move.
    resize();
  }

  @Override
  void releaseMouse(float x, float y) {
    if (this.room == null) {
      return;
    }
    // A drag that ends on the press rectangle posts no edit.
    if (!Arrays.equals(this.rectangle, this.oldRectangle)) {
      postEdits();
    }
    this.room = null;
    this.base = null;
    if (this.controller.getView() != null) {
      this.controller.getView().deleteFeedback();
    }
  }

  @Override
  void escape() {
    if (this.room != null) {
      cancel();
    } else {
      exitTool();
    }
  }

  /**
   * Puts back the room, its furniture and its doors as they were before the drag.
   */
  private void cancel() {
    if (this.room != null) {
      // The base restore puts the furniture back; then the room points and the door locations go
      // back to those stored at the press.
      this.base.restore();
      this.room.setPoints(this.oldPoints);
      moveDoors(this.doors);
      this.room = null;
      this.base = null;
    }
    if (this.controller.getView() != null) {
      this.controller.getView().deleteFeedback();
    }
  }

  @Override
  void toggleMagnetism(boolean magnetismToggled) {
    this.magnetismToggled = magnetismToggled;
    if (this.room != null) {
      resize();
    }
  }

  /**
   * Returns the room with walls and the edge of its rectangle under the point (x, y), pointing
   * the side itself or its wall, the side nearest to the point if several are, or <code>null</code>.
   */
  private Object [] findSide(float x, float y) {
    float margin = this.controller.getMargin();
    Object [] side = null;
    float nearest = Float.MAX_VALUE;
    List<Selectable> items = this.controller.getSelectableItems();
    // Items are walked from last to first, and the strict comparison keeps the first hit on ties,
    // so the later item wins among equally near sides.
    for (int i = items.size() - 1; i >= 0; i--) {
      if (!(items.get(i) instanceof Room)) {
        continue;
      }
      Room room = (Room)items.get(i);
      // Only rooms with walls that yield a rectangle are candidates.
      float [] rectangle = RoomContents.isRoomWithWalls(room) ? RoomOpenings.getRectangle(room) : null;
      if (rectangle == null) {
        continue;
      }
      RoomWalls.Rule rule = RoomWalls.getRule(room);
      // Without a wall rule, the band beyond the side has no thickness and only the margin around
      // the side counts.
      float thickness = rule != null ? rule.thickness : 0;
      for (int edge = 0; edge < 4; edge++) {
        float coordinate = edge % 2 == 0 ? x : y;
        float along = edge % 2 == 0 ? y : x;
        int alongAxis = edge % 2 == 0 ? 1 : 0;
        // Distance toward the outside of the room, where its wall stands
        float outward = edge < 2 ? rectangle [edge] - coordinate : coordinate - rectangle [edge];
        // A side is hit when the point lies between margin inside it and thickness plus margin
        // outside it, within its span widened by margin. For example, rectangle {0, 0, 400, 300},
        // thickness 10, margin 2 and point (405, 150) hit edge 2 at distance 5, while edge 0 gives
        // -405.
        if (outward >= -margin && outward <= thickness + margin
            && along >= rectangle [alongAxis] - margin && along <= rectangle [alongAxis + 2] + margin
            && Math.abs(outward) < nearest) {
          nearest = Math.abs(outward);
          side = new Object [] {room, edge};
        }
      }
    }
    return side;
  }

  /**
   * Moves the dragged side under the pointer, unless the walls of the room or its furniture
   * refuse the new size, the last accepted size staying then.
   */
  private void resize() {
    Home home = this.controller.getHome();
    UserPreferences preferences = this.controller.getUserPreferences();
    // Starts from the press rectangle each time, so refused moves leave no trace in the computed
    // value.
    float [] rectangle = this.oldRectangle.clone();
    // Edges 0 and 2 lie on x and edges 1 and 3 on y; edge + 2 modulo 4 names the facing edge.
    int opposite = (this.edge + 2) % 4;
    float value = (this.edge % 2 == 0 ? this.xPointer : this.yPointer) - this.pointerOffset;
    boolean magnetism = this.controller.isMagnetismEnabled(this.magnetismToggled);
    if (magnetism) {
      // The size is rounded to the grid, then the side sticks to the face of another wall
      value = rectangle [opposite] + Math.signum(value - rectangle [opposite])
          * FiveCentimeterGrid.snap(Math.abs(value - rectangle [opposite]));
    }
    rectangle [this.edge] = value;
    // The side may not come nearer than MINIMUM_SIZE to the opposite side, so the rectangle never
    // flips: with xMax at 400, edge 0 is held at or below 400 minus MINIMUM_SIZE.
    if (this.edge < 2) {
      rectangle [this.edge] = Math.min(value, rectangle [opposite] - RoomWithWallsLayout.MINIMUM_SIZE);
    } else {
      rectangle [this.edge] = Math.max(value, rectangle [opposite] + RoomWithWallsLayout.MINIMUM_SIZE);
    }
    List<Wall> roomWalls = new ArrayList<Wall>();
    List<Wall> otherWalls = new ArrayList<Wall>();
    // Walls tagged with the room id are kept apart: only the other walls are snapped to, and the
    // room's own walls are passed to the layout separately.
    for (Wall wall : home.getWalls()) {
      if (this.room.getId().equals(wall.getProperty(RoomWithWallsLayout.PROPERTY))) {
        roomWalls.add(wall);
      } else {
        otherWalls.add(wall);
      }
    }
    if (magnetism) {
      boolean [] snapped = new boolean [4];
      snapped [this.edge] = true;
      float [] stuck = RoomWithWallsLayout.snapSidesToFaces(otherWalls, this.room.getLevel(),
          rectangle [0], rectangle [1], rectangle [2], rectangle [3],
          MAGNETISM_PIXELS / this.controller.getScale(), snapped);
      // A snap is kept only if it still leaves at least MINIMUM_SIZE between the dragged side and
      // its opposite.
      if (Math.abs(stuck [this.edge] - rectangle [opposite]) >= RoomWithWallsLayout.MINIMUM_SIZE) {
        rectangle = stuck;
      }
    }
    RoomWalls.Rule rule = RoomWalls.getRule(this.room);
    RoomWithWallsLayout layout = RoomWithWallsLayout.compute(home.getWalls(), home.getRooms(),
        this.room.getLevel(), rectangle [0], rectangle [1], rectangle [2], rectangle [3],
        rule != null ? rule.thickness : preferences.getNewWallThickness(),
        roomWalls, Collections.singletonList(this.room), RoomOpenings.readRemovedSides(this.room, rectangle));
    String refusal = null;
    RoomArrangement.Plan plan = null;
    // The checks run in order: layout, then doors of the other sides, then furniture; the first
    // refusal skips the rest.
    if (!layout.isValid()) {
      refusal = preferences.getLocalizedString(PlanController.class, "roomWithWalls.refusal." + layout.refusal.name());
    } else {
      refusal = getOpeningRefusal(rectangle);
      if (refusal == null) {
        plan = RoomArrangement.plan(this.base, rectangle);
        if (plan.isRefused()) {
          // A plan refusal holds a localization key followed by its arguments, joined by
          // RoomArrangement.SEPARATOR.
          String [] parts = plan.refusal.split(String.valueOf(RoomArrangement.SEPARATOR));
          refusal = preferences.getLocalizedString(PlanController.class, parts [0],
              (Object [])Arrays.copyOfRange(parts, 1, parts.length));
        }
      }
    }
    // A refused rectangle changes nothing, so the room, the furniture and the doors stay at the
    // last accepted size while the feedback shows the refusal.
    if (refusal == null) {
      RoomArrangement.apply(plan);
      this.rectangle = rectangle;
      setRectangle(rectangle);
      Map<HomeDoorOrWindow, float []> doors = new LinkedHashMap<HomeDoorOrWindow, float []>();
      for (Map.Entry<HomeDoorOrWindow, float []> entry : this.doors.entrySet()) {
        float [] location = entry.getValue().clone();
        // Doors on the dragged side move across by the shift of the edge: edge 2 moved from 400 to
        // 450 adds 50 to their x. Other doors keep their press location.
        if (getDoorEdge(entry.getKey()) == this.edge) {
          location [this.edge % 2] += rectangle [this.edge] - this.oldRectangle [this.edge];
        }
        doors.put(entry.getKey(), location);
      }
      moveDoors(doors);
    }
    // The outline follows the candidate layout even when it is refused, while the dimension lines
    // use the last accepted rectangle.
    showFeedback(layout, refusal);
  }

  /**
   * Sets the points of the room to the given rectangle, each point keeping its corner.
   */
  private void setRectangle(float [] rectangle) {
    float [][] points = new float [this.oldPoints.length][];
    for (int i = 0; i < points.length; i++) {
      float [] point = this.oldPoints [i];
      // On each axis, each point takes the new coordinate of whichever old side it was nearer,
      // with ties going to the max side: old {0, 0, 400, 300} and new {0, 0, 500, 300} send (400,
      // 0) to (500, 0).
      points [i] = new float [] {
          Math.abs(point [0] - this.oldRectangle [0]) < Math.abs(point [0] - this.oldRectangle [2]) ? rectangle [0] : rectangle [2],
          Math.abs(point [1] - this.oldRectangle [1]) < Math.abs(point [1] - this.oldRectangle [3]) ? rectangle [1] : rectangle [3]};
    }
    this.room.setPoints(points);
  }

  /**
   * Returns the edge of the old rectangle nearest to the given door.
   */
  private int getDoorEdge(HomeDoorOrWindow door) {
    // Uses the press location and the old rectangle, so a door's side stays fixed while the door
    // moves.
    float [] location = this.doors.get(door);
    int nearest = 0;
    for (int edge = 1; edge < 4; edge++) {
      // Compares the door coordinate on each edge's axis with that edge, and ties keep the lower
      // edge: a door at (200, 300) in {0, 0, 400, 300} lies on edge 3.
      if (Math.abs(location [edge % 2] - this.oldRectangle [edge])
          < Math.abs(location [nearest % 2] - this.oldRectangle [nearest])) {
        nearest = edge;
      }
    }
    return nearest;
  }

  /**
   * Returns the refusal of a rectangle leaving a door or a window of a side out of its side.
   */
  private String getOpeningRefusal(float [] rectangle) {
    for (Map.Entry<HomeDoorOrWindow, float []> entry : this.doors.entrySet()) {
      int doorEdge = getDoorEdge(entry.getKey());
      // Only doors on the sides running along the dragged axis can fall off when the side moves;
      // doors on the dragged side and its opposite are skipped.
      if (doorEdge % 2 != this.edge % 2) {
        int alongAxis = this.edge % 2;
        float along = entry.getValue() [alongAxis];
        float halfWidth = entry.getKey().getWidth() / 2;
        // The opening's full width must stay within the new span: dragging xMax to 250 refuses a
        // door at x = 220 with width 80, whose end reaches 260.
        if (along - halfWidth < rectangle [alongAxis] || along + halfWidth > rectangle [alongAxis + 2]) {
          return this.controller.getUserPreferences().getLocalizedString(PlanController.class,
              "roomResize.refusal.OPENING", entry.getKey().getName());
        }
      }
    }
    return null;
  }

  private static void moveDoors(Map<HomeDoorOrWindow, float []> locations) {
    for (Map.Entry<HomeDoorOrWindow, float []> entry : locations.entrySet()) {
      HomeDoorOrWindow door = entry.getKey();
      // A setter is called only for a coordinate that differs from the door's current one.
      if (door.getX() != entry.getValue() [0]) {
        door.setX(entry.getValue() [0]);
      }
      if (door.getY() != entry.getValue() [1]) {
        door.setY(entry.getValue() [1]);
      }
    }
  }

  /**
   * Shows the walls the room will get, its size and the hint or the refusal.
   */
  private void showFeedback(RoomWithWallsLayout layout, String refusal) {
    PlanView view = this.controller.getView();
    if (view == null) {
      return;
    }
    List<float [][]> polygons = new ArrayList<float [][]>();
    float halfThickness = layout.thickness / 2;
    for (RoomWithWallsLayout.Segment segment : layout.segments) {
      double length = Math.hypot(segment.xEnd - segment.xStart, segment.yEnd - segment.yStart);
      // Zero-length segments are skipped, which also avoids dividing by a zero length.
      if (length > 0) {
        // (nx, ny) is the segment's unit normal scaled to half the thickness: (0, 0) to (400, 0)
        // with thickness 10 gives (0, 5), so the band runs from y = -5 to y = 5.
        float nx = (float)(-(segment.yEnd - segment.yStart) / length * halfThickness);
        float ny = (float)((segment.xEnd - segment.xStart) / length * halfThickness);
        polygons.add(new float [][] {{segment.xStart + nx, segment.yStart + ny}, {segment.xEnd + nx, segment.yEnd + ny},
                                     {segment.xEnd - nx, segment.yEnd - ny}, {segment.xStart - nx, segment.yStart - ny}});
      }
    }
    view.setOutlineFeedback(polygons, Collections.<float [][]>emptyList(), refusal != null);
    float [] r = this.rectangle;
    // Dimension lines along the top and left sides sit beyond the wall thickness plus 20 pixels
    // converted to plan units.
    float offset = layout.thickness + 20 / this.controller.getScale();
    view.setDimensionLinesFeedback(Arrays.asList(
        new DimensionLine(r [0], r [1], r [2], r [1], -offset),
        new DimensionLine(r [0], r [3], r [0], r [1], -offset)));
    UserPreferences preferences = this.controller.getUserPreferences();
    showHint(refusal != null
        ? preferences.getLocalizedString(PlanController.class, "toolHint.ROOM_RESIZE.name") + ": " + refusal
            + ToolHelp.SEPARATOR + preferences.getLocalizedString(PlanController.class, "toolHint.adjustCancel")
        : preferences.getLocalizedString(PlanController.class, "toolHint.ROOM_RESIZE.NEXT")
            + ToolHelp.SEPARATOR + preferences.getLocalizedString(PlanController.class, "toolHint.adjustCancel"));
  }

  private void showHint(String hint) {
    if (this.controller.getView() != null) {
      this.controller.getView().setToolTipFeedback(hint, this.xPointer, this.yPointer);
    }
  }

  /**
   * Posts the resize of the room and of its doors with the move of its furniture as one edit,
   * where the walls of the room follow it.
   */
  private void postEdits() {
    final Room room = this.room;
    final float [][] oldPoints = this.oldPoints;
    // The room already holds the new points, set during the drag; the edit only swaps the old and
    // new points on undo and redo.
    final float [][] newPoints = room.getPoints();
    final Map<HomeDoorOrWindow, float []> oldDoors = this.doors;
    final Map<HomeDoorOrWindow, float []> newDoors = new LinkedHashMap<HomeDoorOrWindow, float []>();
    for (HomeDoorOrWindow door : oldDoors.keySet()) {
      newDoors.put(door, new float [] {door.getX(), door.getY()});
    }
    UndoableEditSupport undoSupport = this.controller.getUndoableEditSupport();
    UserPreferences preferences = this.controller.getUserPreferences();
    // beginUpdate, with endUpdate in the finally block, groups the room, door and furniture edits
    // into one undo step and closes the group even if posting throws.
    undoSupport.beginUpdate();
    try {
      undoSupport.postEdit(new LocalizedUndoableEdit(preferences, PlanController.class, "undoResizeRoomWithWallsName") {
          @Override
          public void undo() throws CannotUndoException {
            super.undo();
            room.setPoints(oldPoints);
            moveDoors(oldDoors);
          }

          @Override
          public void redo() throws CannotRedoException {
            super.redo();
            room.setPoints(newPoints);
            moveDoors(newDoors);
          }
        });
      // Furniture relations are kept on the captured base before its edit is built, and an empty
      // arrangement edit is not posted.
      RoomArrangement.keepRelations(this.base);
      RoomArrangement.ArrangementEdit arrangementEdit = new RoomArrangement.ArrangementEdit(preferences,
          Collections.singletonList(this.base));
      if (!arrangementEdit.isEmpty()) {
        undoSupport.postEdit(arrangementEdit);
      }
    } finally {
      undoSupport.endUpdate();
    }
  }
}

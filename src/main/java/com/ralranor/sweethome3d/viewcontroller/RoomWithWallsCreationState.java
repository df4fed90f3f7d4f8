package com.ralranor.sweethome3d.viewcontroller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.ralranor.sweethome3d.model.DimensionLine;
import com.ralranor.sweethome3d.model.FiveCentimeterGrid;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.UserPreferences;

/**
 * The mode creating rooms with walls: the user drags a rectangle, or clicks its two corners, and
 * its width then its depth may be typed with Enter. The room gets the rule of its walls, which
 * the tracker of rooms with walls lays around it in the same undoable edit.
 */
final class RoomWithWallsCreationState extends ToolState {
  private static final float MAXIMUM_LENGTH = 100000;
  /** Distance in pixels within which a side of the rectangle sticks to a wall face. */
  private static final int   MAGNETISM_PIXELS = 10;

  private final TypedLengthEntry typedLength = new TypedLengthEntry();
  private boolean started;
  private boolean pressed;
  private boolean dragged;
  private float   xStart;
  private float   yStart;
  private float   xPointer;
  private float   yPointer;
  // Typed width and depth, or null
  private Float   width;
  private Float   depth;
  private int     typedSide = -1;
  private boolean magnetismToggled;
  private RoomWithWallsLayout layout;

  RoomWithWallsCreationState(PlanController controller) {
    super(controller);
  }

  @Override
  PlanController.Mode getMode() {
    return PlanController.Mode.ROOM_WITH_WALLS_CREATION;
  }

  @Override
  boolean isModificationState() {
    return this.started;
  }

  @Override
  void exit() {
    reset();
  }

  @Override
  void moveMouse(float x, float y) {
    this.xPointer = x;
    this.yPointer = y;
    if (!this.started) {
      if (this.controller.getView() != null) {
        this.controller.getView().setToolTipFeedback(getHint(ToolHelp.Step.START), x, y);
      }
    } else if (this.typedSide < 0) {
      if (this.pressed && Math.hypot(x - this.xStart, y - this.yStart) > this.controller.getMargin()) {
        this.dragged = true;
      }
      update();
    }
  }

  @Override
  void pressMouse(float x, float y, int clickCount, boolean shiftDown, boolean duplicationActivated) {
    if (clickCount != 1) {
      return;
    }
    if (!this.started) {
      boolean magnetism = this.controller.isMagnetismEnabled(this.magnetismToggled);
      this.xStart = magnetism ? FiveCentimeterGrid.snap(x) : x;
      this.yStart = magnetism ? FiveCentimeterGrid.snap(y) : y;
      this.xPointer = x;
      this.yPointer = y;
      this.started = true;
      this.pressed = true;
      this.dragged = false;
      update();
    } else {
      // Second click of a rectangle drawn by two clicks
      create();
    }
  }

  @Override
  void releaseMouse(float x, float y) {
    this.pressed = false;
    if (this.started && this.dragged && this.typedSide < 0 && !create()) {
      // A refused rectangle is dropped when the drag ends
      reset();
    }
  }

  @Override
  void escape() {
    if (this.started) {
      reset();
    } else {
      exitTool();
    }
  }

  @Override
  void toggleMagnetism(boolean magnetismToggled) {
    this.magnetismToggled = magnetismToggled;
    if (this.started && this.typedSide < 0) {
      update();
    }
  }

  @Override
  void setEditionActivated(boolean editionActivated) {
    PlanView view = this.controller.getView();
    if (!editionActivated || !this.started || view == null) {
      return;
    }
    if (this.typedSide < 0) {
      beginTyping(0);
    } else if (this.typedLength.confirm()) {
      if (this.typedSide == 0) {
        this.width = this.typedLength.getLength();
        beginTyping(1);
      } else {
        this.depth = this.typedLength.getLength();
        view.deleteToolTipFeedback();
        create();
      }
    } else {
      showFeedback(true);
    }
  }

  /**
   * Shows the field of the width (side 0) or of the depth (side 1) of the rectangle.
   */
  private void beginTyping(int side) {
    float [] rectangle = getRectangle();
    float length = side == 0 ? rectangle [2] - rectangle [0] : rectangle [3] - rectangle [1];
    if (!(length > 0)) {
      length = RoomWithWallsLayout.MINIMUM_SIZE;
    }
    this.typedSide = side;
    this.typedLength.begin(0, 0, length, 0);
    this.controller.getView().setToolTipEditedProperties(
        new PlanController.EditableProperty [] {PlanController.EditableProperty.LENGTH},
        new Object [] {length}, this.xPointer, this.yPointer);
    update();
  }

  @Override
  void updateEditableProperty(PlanController.EditableProperty editableProperty, Object value) {
    if (this.typedSide >= 0 && editableProperty == PlanController.EditableProperty.LENGTH) {
      if (this.typedLength.updateLength(value, MAXIMUM_LENGTH)) {
        if (this.typedSide == 0) {
          this.width = this.typedLength.getLength();
        } else {
          this.depth = this.typedLength.getLength();
        }
      }
      update();
    }
  }

  /**
   * Returns the rectangle {xMin, yMin, xMax, yMax} between the start point and the pointer, its
   * size rounded to the grid and its sides stuck to the faces of walls by magnetism, or set by the
   * typed width and depth.
   */
  private float [] getRectangle() {
    float xEnd = this.xPointer;
    float yEnd = this.yPointer;
    boolean magnetism = this.controller.isMagnetismEnabled(this.magnetismToggled);
    if (magnetism) {
      xEnd = this.xStart + Math.signum(xEnd - this.xStart) * FiveCentimeterGrid.snap(Math.abs(xEnd - this.xStart));
      yEnd = this.yStart + Math.signum(yEnd - this.yStart) * FiveCentimeterGrid.snap(Math.abs(yEnd - this.yStart));
    }
    float [] rectangle = {Math.min(this.xStart, xEnd), Math.min(this.yStart, yEnd),
                          Math.max(this.xStart, xEnd), Math.max(this.yStart, yEnd)};
    if (magnetism) {
      Home home = this.controller.getHome();
      rectangle = RoomWithWallsLayout.snapSidesToFaces(home.getWalls(), home.getSelectedLevel(),
          rectangle [0], rectangle [1], rectangle [2], rectangle [3],
          MAGNETISM_PIXELS / this.controller.getScale(), new boolean [] {true, true, true, true});
    }
    // Typed lengths are laid from the start point toward the pointer
    if (this.width != null) {
      if (this.xPointer >= this.xStart) {
        rectangle [0] = this.xStart;
        rectangle [2] = this.xStart + this.width;
      } else {
        rectangle [0] = this.xStart - this.width;
        rectangle [2] = this.xStart;
      }
    }
    if (this.depth != null) {
      if (this.yPointer >= this.yStart) {
        rectangle [1] = this.yStart;
        rectangle [3] = this.yStart + this.depth;
      } else {
        rectangle [1] = this.yStart - this.depth;
        rectangle [3] = this.yStart;
      }
    }
    return rectangle;
  }

  private void update() {
    float [] rectangle = getRectangle();
    Home home = this.controller.getHome();
    this.layout = RoomWithWallsLayout.compute(home.getWalls(), home.getRooms(), home.getSelectedLevel(),
        rectangle [0], rectangle [1], rectangle [2], rectangle [3],
        this.controller.getUserPreferences().getNewWallThickness(), null, null);
    showFeedback(false);
  }

  /**
   * Shows the room and its walls, with the width and the depth of the room.
   */
  private void showFeedback(boolean typedValueRefused) {
    PlanView view = this.controller.getView();
    if (view == null || this.layout == null) {
      return;
    }
    RoomWithWallsLayout layout = this.layout;
    List<float [][]> polygons = new ArrayList<float [][]>();
    polygons.add(layout.getRoomPoints());
    float halfThickness = layout.thickness / 2;
    for (RoomWithWallsLayout.Segment segment : layout.segments) {
      double length = Math.hypot(segment.xEnd - segment.xStart, segment.yEnd - segment.yStart);
      if (length > 0) {
        float nx = (float)(-(segment.yEnd - segment.yStart) / length * halfThickness);
        float ny = (float)((segment.xEnd - segment.xStart) / length * halfThickness);
        polygons.add(new float [][] {{segment.xStart + nx, segment.yStart + ny}, {segment.xEnd + nx, segment.yEnd + ny},
                                     {segment.xEnd - nx, segment.yEnd - ny}, {segment.xStart - nx, segment.yStart - ny}});
      }
    }
    boolean refused = !layout.isValid() || typedValueRefused;
    view.setOutlineFeedback(polygons, Collections.<float [][]>emptyList(), refused);
    float offset = layout.thickness + 20 / this.controller.getScale();
    view.setDimensionLinesFeedback(Arrays.asList(
        new DimensionLine(layout.xMin, layout.yMin, layout.xMax, layout.yMin, -offset),
        new DimensionLine(layout.xMin, layout.yMax, layout.xMin, layout.yMin, -offset)));
    String hint;
    if (this.typedSide >= 0) {
      hint = getHint(refused ? ToolHelp.Step.REFUSED : ToolHelp.Step.TYPED);
    } else if (!layout.isValid()) {
      UserPreferences preferences = this.controller.getUserPreferences();
      hint = preferences.getLocalizedString(PlanController.class, "toolHint." + getMode().name() + ".name") + ": "
          + preferences.getLocalizedString(PlanController.class, "roomWithWalls.refusal." + layout.refusal.name())
          + ToolHelp.SEPARATOR + preferences.getLocalizedString(PlanController.class, "toolHint.exit");
    } else {
      hint = getHint(ToolHelp.Step.NEXT);
    }
    view.setToolTipFeedback(hint, this.xPointer, this.yPointer);
  }

  private String getHint(ToolHelp.Step step) {
    return ToolHelp.getHint(this.controller.getUserPreferences(), getMode(), step);
  }

  /**
   * Creates the room of a valid layout with the rule of its walls, as one undoable edit where
   * the walls are laid around the room. Returns <code>false</code> if the layout is refused.
   */
  private boolean create() {
    update();
    RoomWithWallsLayout layout = this.layout;
    if (layout == null || !layout.isValid()) {
      return false;
    }
    reset();
    UserPreferences preferences = this.controller.getUserPreferences();
    Level level = this.controller.getHome().getSelectedLevel();
    Room room = new Room(layout.getRoomPoints());
    room.setProperty(RoomWithWallsLayout.PROPERTY, "true");
    room.setProperty(RoomWalls.RULE, new RoomWalls.Rule(layout.thickness,
        level != null ? level.getHeight() : preferences.getNewWallHeight()).write());
    this.controller.addItems(Collections.singletonList(room), "undoCreateRoomWithWallsName");
    return true;
  }

  private void reset() {
    this.started = false;
    this.pressed = false;
    this.dragged = false;
    this.width = null;
    this.depth = null;
    this.typedSide = -1;
    this.typedLength.stop();
    this.layout = null;
    if (this.controller.getView() != null) {
      this.controller.getView().deleteFeedback();
    }
  }
}

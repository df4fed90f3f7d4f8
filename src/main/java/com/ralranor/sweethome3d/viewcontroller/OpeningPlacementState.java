package com.ralranor.sweethome3d.viewcontroller;

import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.ralranor.sweethome3d.io.DefaultFurnitureCatalog;
import com.ralranor.sweethome3d.model.CatalogDoorOrWindow;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.OpeningPlanGeometry;
import com.ralranor.sweethome3d.model.OpeningWallPlacement;
import com.ralranor.sweethome3d.model.Sash;
import com.ralranor.sweethome3d.model.Wall;

/**
 * The door and window placement modes: the piece to place follows the pointer, fits in the wall
 * under it, and a click places it there. Space gives it its next orientation.
 */
final class OpeningPlacementState extends ToolState {
  static final String DOOR_ID = "zavia.catalogo.v1.ZAV-036";
  static final String WINDOW_ID = "zavia.catalogo.v1.ZAV-038";

  private final PlanController.Mode mode;
  private CatalogDoorOrWindow       nextPiece;
  private CatalogDoorOrWindow       piece;
  private HomeDoorOrWindow          preview;
  private Wall                      wall;
  private OpeningWallPlacement.Placement placement;
  private Float                     x;
  private Float                     y;

  OpeningPlacementState(PlanController controller, PlanController.Mode mode) {
    super(controller);
    this.mode = mode;
  }

  @Override
  PlanController.Mode getMode() {
    return this.mode;
  }

  /**
   * Returns the placement mode of the given piece: windows stand above the floor.
   */
  static PlanController.Mode getMode(CatalogDoorOrWindow piece) {
    return piece.getElevation() > 0
        ? PlanController.Mode.WINDOW_PLACEMENT
        : PlanController.Mode.DOOR_PLACEMENT;
  }

  /**
   * Sets the piece placed from the next entry in this state, instead of the default door or
   * window.
   */
  void setNextPiece(CatalogDoorOrWindow piece) {
    this.nextPiece = piece;
  }

  @Override
  void enter() {
    super.enter();
    this.piece = this.nextPiece != null ? this.nextPiece : DefaultPieces.get(this.mode);
    this.nextPiece = null;
    this.preview = createPreview(null);
    this.wall = null;
    this.placement = null;
    this.x = null;
    this.y = null;
  }

  private HomeDoorOrWindow createPreview(HomeDoorOrWindow previous) {
    HomeDoorOrWindow preview = new HomeDoorOrWindow(this.piece);
    preview.setLevel(this.controller.getHome().getSelectedLevel());
    if (previous != null) {
      // The next piece keeps the orientation chosen for the previous one
      preview.setModelMirrored(previous.isModelMirrored());
      preview.setAngle(previous.getAngle());
    }
    return preview;
  }

  @Override
  void moveMouse(float x, float y) {
    locate(x, y);
  }

  /**
   * Fits the preview in the wall under (x, y), or puts it at (x, y) if it doesn't fit.
   */
  private void locate(float x, float y) {
    this.x = x;
    this.y = y;
    OpeningWallPlacement.Scene scene = OpeningWallPlacement.Scene.of(this.controller.getHome(), this.preview);
    this.wall = OpeningWallPlacement.wallAt(scene, x, y, 4 * this.controller.getMargin(), this.wall);
    this.placement = OpeningWallPlacement.locate(scene, this.preview, this.wall, x, y,
        this.preview.getWidth(), 0, true);
    if (this.placement.isValid()) {
      this.placement.applyTo(this.preview);
    } else {
      this.preview.setX(x);
      this.preview.setY(y);
      this.preview.setBoundToWall(false);
    }
    showFeedback();
  }

  private void showFeedback() {
    PlanView view = this.controller.getView();
    if (view == null || this.x == null) {
      return;
    }
    List<float [][]> lines = new ArrayList<float [][]>();
    for (Sash sash : this.preview.getSashes()) {
      lines.addAll(getLines(OpeningPlanGeometry.sashShape(this.preview, sash).getPathIterator(null, 0.5)));
    }
    boolean refused = !this.placement.isValid() && this.placement.refusal != OpeningWallPlacement.Refusal.NO_WALL;
    view.setOutlineFeedback(Collections.singletonList(this.preview.getPoints()), lines, refused);
    String hint = ToolHelp.getPlacementHint(this.controller.getUserPreferences(), this.mode,
        OpeningChanges.getOrientationHint(this.preview), false, this.placement.isValid());
    if (refused) {
      hint = this.controller.getUserPreferences().getLocalizedString(PlanController.class,
          "toolHint." + this.mode.name() + ".name") + ": "
          + this.controller.getUserPreferences().getLocalizedString(PlanController.class,
              "toolHint.openingRefusal." + this.placement.refusal.name())
          + ToolHelp.SEPARATOR + hint;
    }
    // The hint goes beside the lower right corner of the piece and its sashes, so it hides neither
    float [] corner = {this.x, this.y};
    for (float [][] line : lines) {
      for (float [] point : line) {
        corner [0] = Math.max(corner [0], point [0]);
        corner [1] = Math.max(corner [1], point [1]);
      }
    }
    for (float [] point : this.preview.getPoints()) {
      corner [0] = Math.max(corner [0], point [0]);
      corner [1] = Math.max(corner [1], point [1]);
    }
    view.setToolTipFeedback(hint, corner [0], corner [1]);
  }

  /**
   * Returns the polylines of a flattened shape.
   */
  private static List<float [][]> getLines(PathIterator iterator) {
    List<float [][]> lines = new ArrayList<float [][]>();
    List<float []> line = new ArrayList<float []>();
    float [] point = new float [6];
    for (; !iterator.isDone(); iterator.next()) {
      int type = iterator.currentSegment(point);
      if (type == PathIterator.SEG_MOVETO && line.size() > 1) {
        lines.add(line.toArray(new float [line.size()][]));
      }
      if (type == PathIterator.SEG_MOVETO) {
        line = new ArrayList<float []>();
      }
      if (type == PathIterator.SEG_CLOSE) {
        if (!line.isEmpty()) {
          line.add(line.get(0));
        }
      } else {
        line.add(new float [] {point [0], point [1]});
      }
    }
    if (line.size() > 1) {
      lines.add(line.toArray(new float [line.size()][]));
    }
    return lines;
  }

  @Override
  void pressMouse(float x, float y, int clickCount, boolean shiftDown, boolean duplicationActivated) {
    if (clickCount != 1) {
      // The second click of a double click places nothing more
      return;
    }
    locate(x, y);
    if (this.placement.isValid()) {
      HomeDoorOrWindow placed = this.preview;
      this.preview = createPreview(placed);
      this.controller.addItems(Collections.singletonList(placed),
          WallRemoval.FREE_OPENING_ID.equals(placed.getCatalogId()) ? "undoPlaceFreeOpeningName"
              : (this.mode == PlanController.Mode.DOOR_PLACEMENT ? "undoPlaceDoorName" : "undoPlaceWindowName"));
      // The next piece shows once the pointer moves
      if (this.controller.getView() != null) {
        this.controller.getView().deleteFeedback();
      }
    }
  }

  @Override
  void cycleOrientation() {
    if (OpeningChanges.cycleOrientation(this.preview) && this.x != null) {
      locate(this.x, this.y);
    }
  }

  @Override
  void escape() {
    exitTool();
  }

  /**
   * The door and the window placed by default, read once from the catalog.
   */
  private static final class DefaultPieces {
    private static final DefaultFurnitureCatalog CATALOG = new DefaultFurnitureCatalog();

    static CatalogDoorOrWindow get(PlanController.Mode mode) {
      return (CatalogDoorOrWindow)CATALOG.getPieceOfFurnitureWithId(
          mode == PlanController.Mode.DOOR_PLACEMENT ? DOOR_ID : WINDOW_ID);
    }
  }
}

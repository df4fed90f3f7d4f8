package com.ralranor.sweethome3d.viewcontroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEditSupport;

import com.ralranor.sweethome3d.io.DefaultFurnitureCatalog;
import com.ralranor.sweethome3d.model.CatalogLight;
import com.ralranor.sweethome3d.model.CatalogPieceOfFurniture;
import com.ralranor.sweethome3d.model.DoorOrWindow;
import com.ralranor.sweethome3d.model.FurnitureFamilies;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomeFurnitureGroup;
import com.ralranor.sweethome3d.model.HomeLight;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.MovementLock;
import com.ralranor.sweethome3d.model.OpeningWallPlacement;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;

/**
 * The controller of the furniture of a home.
 */
public class FurnitureController implements Controller {
  private final Home                home;
  private final UserPreferences     preferences;
  private final UndoableEditSupport undoSupport;
  private final FurnitureFamilies   families;

  public FurnitureController(Home home, UserPreferences preferences, UndoableEditSupport undoSupport) {
    this.home = home;
    this.preferences = preferences;
    this.undoSupport = undoSupport;
    this.families = new FurnitureFamilies(preferences, new DefaultFurnitureCatalog());
  }

  /**
   * Adds a piece of the catalog to the selected level of the home, centered at (x, y), and
   * selects it.
   */
  public HomePieceOfFurniture addPieceOfFurniture(CatalogPieceOfFurniture catalogPiece, float x, float y) {
    final HomePieceOfFurniture piece = catalogPiece instanceof DoorOrWindow
        ? new HomeDoorOrWindow((DoorOrWindow)catalogPiece)
        : (catalogPiece instanceof CatalogLight
            ? new HomeLight((CatalogLight)catalogPiece)
            : new HomePieceOfFurniture(catalogPiece));
    piece.setX(x);
    piece.setY(y);
    piece.setLevel(this.home.getSelectedLevel());
    final List<Selectable> oldSelection = new ArrayList<Selectable>(this.home.getSelectedItems());
    this.home.addPieceOfFurniture(piece);
    this.home.setSelectedItems(Collections.singletonList(piece));
    this.undoSupport.postEdit(new LocalizedUndoableEdit(this.preferences, FurnitureController.class,
        "undoAddFurnitureName") {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          home.deletePieceOfFurniture(piece);
          home.setSelectedItems(oldSelection);
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          home.addPieceOfFurniture(piece);
          home.setSelectedItems(Collections.singletonList(piece));
        }
      });
    return piece;
  }

  /**
   * Returns <code>true</code> if the piece stands above the floor of its level and may be put
   * back on it. Doors and windows keep their elevation.
   */
  public boolean isFurnitureElevationResetApplicable(HomePieceOfFurniture piece) {
    return !(piece instanceof HomeDoorOrWindow) && piece.getElevation() != 0;
  }

  /**
   * Puts the selected pieces back on the floor of their level.
   */
  public void resetFurnitureElevation() {
    final List<HomePieceOfFurniture> pieces = new ArrayList<HomePieceOfFurniture>();
    for (HomePieceOfFurniture piece : Home.getFurnitureSubList(this.home.getSelectedItems())) {
      if (isFurnitureElevationResetApplicable(piece)) {
        pieces.add(piece);
      }
    }
    if (pieces.isEmpty()) {
      return;
    }
    final float [] elevations = new float [pieces.size()];
    for (int i = 0; i < elevations.length; i++) {
      elevations [i] = pieces.get(i).getElevation();
      pieces.get(i).setElevation(0);
    }
    this.undoSupport.postEdit(new LocalizedUndoableEdit(this.preferences, FurnitureController.class,
        "undoResetElevationName") {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          for (int i = 0; i < elevations.length; i++) {
            pieces.get(i).setElevation(elevations [i]);
          }
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          for (HomePieceOfFurniture piece : pieces) {
            piece.setElevation(0);
          }
        }
      });
  }

  /**
   * Returns the variant that follows the one of the given catalog id in its family, the first one
   * following the last, or <code>null</code> if it has no family of two variants or more.
   */
  private CatalogPieceOfFurniture getNextVariant(String catalogId) {
    FurnitureFamilies.Family family = this.families.getFamily(catalogId);
    if (family == null) {
      return null;
    }
    List<FurnitureFamilies.Variant> variants = family.getVariants();
    int index = variants.indexOf(family.getVariant(catalogId));
    return variants.get((index + 1) % variants.size()).getPiece();
  }

  /**
   * Returns <code>true</code> if the selection is one piece of the home whose family has two
   * variants or more.
   */
  public boolean isFurnitureTypeCyclable() {
    List<Selectable> selection = this.home.getSelectedItems();
    return selection.size() == 1 && this.home.getFurniture().contains(selection.get(0))
        && getNextVariant(((HomePieceOfFurniture)selection.get(0)).getCatalogId()) != null;
  }

  /**
   * Replaces the selected piece with the next variant of its family, at its location, angle,
   * level and elevation, as one undoable edit. A door or a window in a wall is replaced by the
   * next variant that fits in that wall, and stays as it is when none fits.
   */
  public void cycleSelectedFurnitureType() {
    if (!isFurnitureTypeCyclable()) {
      return;
    }
    final HomePieceOfFurniture oldPiece = (HomePieceOfFurniture)this.home.getSelectedItems().get(0);
    Wall wall = oldPiece instanceof HomeDoorOrWindow
        ? OpeningWallPlacement.findHost(OpeningWallPlacement.Scene.of(this.home, (HomeDoorOrWindow)oldPiece),
            (HomeDoorOrWindow)oldPiece)
        : null;
    HomePieceOfFurniture variantPiece = null;
    for (String catalogId = oldPiece.getCatalogId(); variantPiece == null; ) {
      CatalogPieceOfFurniture variant = getNextVariant(catalogId);
      catalogId = variant.getId();
      if (catalogId.equals(oldPiece.getCatalogId())) {
        return;
      }
      variantPiece = createVariantPiece(oldPiece, variant, wall);
    }
    final HomePieceOfFurniture newPiece = variantPiece;
    final int index = this.home.getFurniture().indexOf(oldPiece);
    replacePieces(Collections.singletonList(oldPiece), Collections.singletonList(newPiece), index);
    this.undoSupport.postEdit(new LocalizedUndoableEdit(this.preferences, FurnitureController.class,
        "undoCycleFurnitureTypeName") {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          replacePieces(Collections.singletonList(newPiece), Collections.singletonList(oldPiece), index);
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          replacePieces(Collections.singletonList(oldPiece), Collections.singletonList(newPiece), index);
        }
      });
  }

  /**
   * Returns a piece of the given variant in the place of the old piece, keeping its id, movement
   * lock and mirrored state, or <code>null</code> if the variant doesn't fit in the wall of the
   * old piece.
   */
  private HomePieceOfFurniture createVariantPiece(HomePieceOfFurniture oldPiece, CatalogPieceOfFurniture variant,
                                                  Wall wall) {
    // The new piece keeps the id of the old one, so the dimension lines of an opening follow it,
    // and a lamp stays a light
    HomePieceOfFurniture newPiece = variant instanceof DoorOrWindow
        ? new HomeDoorOrWindow(oldPiece.getId(), (DoorOrWindow)variant)
        : (variant instanceof CatalogLight
            ? new HomeLight(oldPiece.getId(), (CatalogLight)variant)
            : new HomePieceOfFurniture(oldPiece.getId(), variant));
    newPiece.setX(oldPiece.getX());
    newPiece.setY(oldPiece.getY());
    newPiece.setAngle(oldPiece.getAngle());
    newPiece.setElevation(oldPiece.getElevation());
    newPiece.setLevel(oldPiece.getLevel());
    newPiece.setModelMirrored(oldPiece.isModelMirrored());
    MovementLock.setLocked(newPiece, MovementLock.isLocked(oldPiece));
    ObjectGroups.setPath(newPiece, ObjectGroups.getPath(oldPiece));
    if (wall != null) {
      if (!(newPiece instanceof HomeDoorOrWindow)) {
        return null;
      }
      List<HomePieceOfFurniture> otherFurniture = new ArrayList<HomePieceOfFurniture>(this.home.getFurniture());
      otherFurniture.remove(oldPiece);
      OpeningWallPlacement.Placement placement = OpeningWallPlacement.locate(
          new OpeningWallPlacement.Scene(this.home.getWalls(), otherFurniture, oldPiece.getLevel(), this.home.getWallHeight()),
          (HomeDoorOrWindow)newPiece, wall, oldPiece.getX(), oldPiece.getY(), newPiece.getWidth(), 0, true);
      if (!placement.isValid()) {
        return null;
      }
      placement.applyTo((HomeDoorOrWindow)newPiece);
    }
    return newPiece;
  }

  /**
   * Replaces pieces of the home with other pieces inserted at <code>index</code>, and selects them.
   */
  private void replacePieces(List<HomePieceOfFurniture> oldPieces, List<HomePieceOfFurniture> newPieces, int index) {
    this.home.getAssociativeDimensionManager().beginUpdate();
    try {
      for (HomePieceOfFurniture piece : oldPieces) {
        this.home.deletePieceOfFurniture(piece);
      }
      for (int i = 0; i < newPieces.size(); i++) {
        this.home.addPieceOfFurniture(newPieces.get(i), index + i);
      }
    } finally {
      this.home.getAssociativeDimensionManager().endUpdate();
    }
    this.home.setSelectedItems(newPieces);
  }

  /**
   * Returns <code>true</code> if the selection is one group of furniture of the home.
   */
  public boolean isFurnitureUngroupable() {
    List<Selectable> selection = this.home.getSelectedItems();
    return selection.size() == 1 && selection.get(0) instanceof HomeFurnitureGroup
        && this.home.getFurniture().contains(selection.get(0));
  }

  /**
   * Replaces the selected group of furniture with its pieces, as one undoable edit.
   */
  public void ungroupSelectedFurniture() {
    if (!isFurnitureUngroupable()) {
      return;
    }
    final List<HomePieceOfFurniture> group = Collections.singletonList((HomePieceOfFurniture)this.home.getSelectedItems().get(0));
    final List<HomePieceOfFurniture> pieces = ((HomeFurnitureGroup)group.get(0)).getFurniture();
    final int index = this.home.getFurniture().indexOf(group.get(0));
    replacePieces(group, pieces, index);
    this.undoSupport.postEdit(new LocalizedUndoableEdit(this.preferences, FurnitureController.class,
        "undoUngroupFurnitureName") {
        @Override
        public void undo() throws CannotUndoException {
          super.undo();
          replacePieces(pieces, group, index);
        }

        @Override
        public void redo() throws CannotRedoException {
          super.redo();
          replacePieces(group, pieces, index);
        }
      });
  }
}

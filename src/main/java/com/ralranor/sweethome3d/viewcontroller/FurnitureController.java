package com.ralranor.sweethome3d.viewcontroller;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEditSupport;

import com.ralranor.sweethome3d.model.CatalogLight;
import com.ralranor.sweethome3d.model.CatalogPieceOfFurniture;
import com.ralranor.sweethome3d.model.DoorOrWindow;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeDoorOrWindow;
import com.ralranor.sweethome3d.model.HomeLight;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.UserPreferences;

/**
 * The controller of the furniture of a home.
 */
public class FurnitureController implements Controller {
  private final Home                home;
  private final UserPreferences     preferences;
  private final UndoableEditSupport undoSupport;

  public FurnitureController(Home home, UserPreferences preferences, UndoableEditSupport undoSupport) {
    this.home = home;
    this.preferences = preferences;
    this.undoSupport = undoSupport;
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
}

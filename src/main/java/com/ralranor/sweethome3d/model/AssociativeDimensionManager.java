package com.ralranor.sweethome3d.model;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the dimension lines of a home whose ends reference wall or opening features
 * (properties {@link DimensionLineReference#START} and {@link DimensionLineReference#END}) on
 * those features when they change. Changes made between {@link #beginUpdate()} and the outermost
 * {@link #endUpdate()} are resolved once, at that end.
 */
public class AssociativeDimensionManager {
  private final Home                   home;
  private final Set<String>            changedIds = new HashSet<String>();
  private final PropertyChangeListener geometryListener;
  private final CollectionListener<Wall> wallsListener;
  private final CollectionListener<HomePieceOfFurniture> furnitureListener;
  private int     updateDepth;
  private boolean wallsChanged;
  private boolean closed;

  AssociativeDimensionManager(Home home) {
    this.home = home;
    this.geometryListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent ev) {
          if (!isPropertyOfObject(ev.getPropertyName())) {
            changed((HomeObject)ev.getSource());
          }
        }
      };
    this.wallsListener = new CollectionListener<Wall>() {
        public void collectionChanged(CollectionEvent<Wall> ev) {
          listen(ev.getItem(), ev.getType() == CollectionEvent.Type.ADD);
          changed(ev.getItem());
        }
      };
    this.furnitureListener = new CollectionListener<HomePieceOfFurniture>() {
        public void collectionChanged(CollectionEvent<HomePieceOfFurniture> ev) {
          listen(ev.getItem(), ev.getType() == CollectionEvent.Type.ADD);
          changed(ev.getItem());
        }
      };
    for (Wall wall : home.getWalls()) {
      listen(wall, true);
    }
    for (HomePieceOfFurniture piece : home.getFurniture()) {
      listen(piece, true);
    }
    home.addWallsListener(this.wallsListener);
    home.addFurnitureListener(this.furnitureListener);
  }

  /**
   * Free properties of objects don't move their geometry.
   */
  private static boolean isPropertyOfObject(String propertyName) {
    return propertyName == null || propertyName.indexOf('.') >= 0;
  }

  private void listen(HomeObject object, boolean add) {
    if (add) {
      object.addPropertyChangeListener(this.geometryListener);
    } else {
      object.removePropertyChangeListener(this.geometryListener);
    }
    if (object instanceof HomeFurnitureGroup) {
      for (HomePieceOfFurniture piece : ((HomeFurnitureGroup)object).getAllFurniture()) {
        listen(piece, add);
      }
    }
  }

  private void changed(HomeObject object) {
    if (object instanceof Wall) {
      this.wallsChanged = true;
      // The corners of the walls joined to a wall are mitred on its faces, so they change with it
      Wall wall = (Wall)object;
      for (Wall other : this.home.getWalls()) {
        if (other == wall.getWallAtStart() || other == wall.getWallAtEnd()
            || other.getWallAtStart() == wall || other.getWallAtEnd() == wall) {
          this.changedIds.add(other.getId());
        }
      }
    }
    this.changedIds.add(object.getId());
    if (this.updateDepth == 0) {
      resolve();
    }
  }

  /**
   * Defers the resolution of changed references until the matching {@link #endUpdate()}.
   */
  public void beginUpdate() {
    this.updateDepth++;
  }

  public void endUpdate() {
    if (this.updateDepth > 0 && --this.updateDepth == 0) {
      resolve();
    }
  }

  /**
   * Stops following the changes of the home; may be called more than once.
   */
  public void close() {
    if (!this.closed) {
      this.closed = true;
      this.home.removeWallsListener(this.wallsListener);
      this.home.removeFurnitureListener(this.furnitureListener);
      for (Wall wall : this.home.getWalls()) {
        listen(wall, false);
      }
      for (HomePieceOfFurniture piece : this.home.getFurniture()) {
        listen(piece, false);
      }
    }
  }

  /**
   * Moves the ends of the dimension lines that reference changed walls or openings.
   */
  private void resolve() {
    if (this.changedIds.isEmpty()) {
      return;
    }
    Set<String> changedIds = new HashSet<String>(this.changedIds);
    boolean wallsChanged = this.wallsChanged;
    this.changedIds.clear();
    this.wallsChanged = false;
    for (DimensionLine dimensionLine : this.home.getDimensionLines()) {
      float [] start = resolve(dimensionLine.getProperty(DimensionLineReference.START), changedIds, wallsChanged);
      float [] end = resolve(dimensionLine.getProperty(DimensionLineReference.END), changedIds, wallsChanged);
      if (start != null || end != null) {
        dimensionLine.setResolvedPlanPoints(
            start != null ? start [0] : dimensionLine.getXStart(),
            start != null ? start [1] : dimensionLine.getYStart(),
            end != null ? end [0] : dimensionLine.getXEnd(),
            end != null ? end [1] : dimensionLine.getYEnd());
      }
    }
  }

  /**
   * Returns the point referenced by an end when what it references changed, or <code>null</code>.
   */
  private float [] resolve(String value, Set<String> changedIds, boolean wallsChanged) {
    DimensionLineReference wallReference = DimensionLineReference.decode(value);
    if (wallReference != null) {
      if (changedIds.contains(wallReference.getWallId())) {
        for (Wall wall : this.home.getWalls()) {
          if (wall.getId().equals(wallReference.getWallId())) {
            return wallReference.resolve(wall, wall.getPoints());
          }
        }
      }
      return null;
    }
    OpeningDimensionReference openingReference = OpeningDimensionReference.decode(value);
    if (openingReference != null
        && (wallsChanged || changedIds.contains(openingReference.getOpeningId()))) {
      HomeDoorOrWindow opening = findOpening(this.home.getFurniture(), openingReference.getOpeningId());
      if (opening != null) {
        OpeningWallMeasures measures = openingReference.measure(opening, this.home.getWalls());
        if (measures != null) {
          return openingReference.getPoint(opening, measures);
        }
      }
    }
    return null;
  }

  private static HomeDoorOrWindow findOpening(List<HomePieceOfFurniture> furniture, String id) {
    for (HomePieceOfFurniture piece : furniture) {
      if (piece instanceof HomeDoorOrWindow && piece.getId().equals(id)) {
        return (HomeDoorOrWindow)piece;
      } else if (piece instanceof HomeFurnitureGroup) {
        HomeDoorOrWindow opening = findOpening(((HomeFurnitureGroup)piece).getFurniture(), id);
        if (opening != null) {
          return opening;
        }
      }
    }
    return null;
  }

  /**
   * Returns <code>true</code> if an end of the dimension line references a wall or an opening.
   */
  public static boolean hasReferences(DimensionLine dimensionLine) {
    return isReference(dimensionLine.getProperty(DimensionLineReference.START))
        || isReference(dimensionLine.getProperty(DimensionLineReference.END));
  }

  private static boolean isReference(String value) {
    return DimensionLineReference.decode(value) != null || OpeningDimensionReference.decode(value) != null;
  }
}

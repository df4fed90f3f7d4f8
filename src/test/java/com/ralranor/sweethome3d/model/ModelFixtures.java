package com.ralranor.sweethome3d.model;

/**
 * Small homes shared by the model tests.
 */
final class ModelFixtures {
  private ModelFixtures() {}

  /**
   * Returns a wall of thickness 10 and height 250 with the given id.
   */
  static Wall wall(String id, float xStart, float yStart, float xEnd, float yEnd) {
    return new Wall(id, xStart, yStart, xEnd, yEnd, 10, 250f);
  }

  /**
   * Joins the end of <code>first</code> to the start of <code>second</code>, both ways.
   */
  static void join(Wall first, Wall second) {
    first.setWallAtEnd(second);
    second.setWallAtStart(first);
  }

  /**
   * Returns a one-leaf door 90 wide, 10 deep and 210 high, centred at (x, y) on the angle.
   */
  static HomeDoorOrWindow door(String id, float x, float y, float angle) {
    HomeDoorOrWindow door = new HomeDoorOrWindow(id, new CatalogDoorOrWindow("porta", "Porta",
        "Portas", null, null, null, 90, 10, 210, 0, true, 1, 0, 1, 0,
        new Sash [] {new Sash(0, 1, 1, 0, (float)-Math.PI / 2)}, false));
    door.setX(x);
    door.setY(y);
    door.setAngle(angle);
    return door;
  }

  /**
   * Returns a piece of furniture of the given name and size centred at (x, y).
   */
  static HomePieceOfFurniture piece(String id, String name, float x, float y, float width, float depth) {
    HomePieceOfFurniture piece = new HomePieceOfFurniture(id, new CatalogPieceOfFurniture(id, name,
        "Moveis", null, null, null, width, depth, 80, 0, true, null, true, true, true));
    piece.setX(x);
    piece.setY(y);
    return piece;
  }

  /**
   * Returns a home with a room of 390 x 290 cm inside walls of axes (0,0)-(400,300): the bottom
   * wall "bottom" stops at x 305, leaving a 90 cm doorway up to the face of the free end of the
   * right wall, where the door "door" stands.
   */
  static Home roomWithDoorway() {
    Home home = new Home();
    Wall top = wall("top", 0, 0, 400, 0);
    Wall right = wall("right", 400, 0, 400, 300);
    Wall bottom = wall("bottom", 305, 300, 0, 300);
    Wall left = wall("left", 0, 300, 0, 0);
    join(top, right);
    join(bottom, left);
    join(left, top);
    home.addWall(top);
    home.addWall(right);
    home.addWall(bottom);
    home.addWall(left);
    home.addPieceOfFurniture(door("door", 350, 300, 0));
    return home;
  }
}

package com.ralranor.sweethome3d.viewcontroller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Wall;

/**
 * A room contour composed from the inner faces of walls.
 */
public class RoomWallGeometryTest {
  @Test
  public void testContourOnInnerFaces() {
    float [][] corners = {{0, 0}, {400, 0}, {400, 300}, {0, 300}};
    List<Wall> walls = new ArrayList<Wall>();
    for (int i = 0; i < 4; i++) {
      walls.add(new Wall(corners [i][0], corners [i][1], corners [(i + 1) % 4][0], corners [(i + 1) % 4][1], 20, 250));
    }
    for (int i = 0; i < 4; i++) {
      walls.get(i).setWallAtEnd(walls.get((i + 1) % 4));
      walls.get((i + 1) % 4).setWallAtStart(walls.get(i));
    }
    List<RoomWallGeometry.Support> supports = new ArrayList<RoomWallGeometry.Support>();
    for (Wall wall : walls) {
      // The right face of these walls turns to the inside of the box
      supports.add(new RoomWallGeometry.Support(wall, 1, 0.5));
    }
    RoomWallGeometry.Result result = RoomWallGeometry.compose(supports, walls, null,
        Collections.<Integer>emptySet());
    Room room = new Room(result.getPoints());
    assertEquals(380 * 280, room.getArea(), 1);
    assertTrue(room.containsPoint(200, 150, 0) && !room.containsPoint(5, 150, 0));
    try {
      // A declared gap that the contour doesn't have is refused
      RoomWallGeometry.compose(supports, walls, null, Collections.singleton(0));
      fail();
    } catch (IllegalArgumentException ex) {
      assertTrue(ex.getMessage(), ex.getMessage().contains("[]"));
    }
  }
}

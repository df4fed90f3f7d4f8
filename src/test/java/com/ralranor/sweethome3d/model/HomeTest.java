package com.ralranor.sweethome3d.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class HomeTest {
  /**
   * Duplicated items get new ids, walls stay joined among the copies and lose joins to walls left
   * out; the pieces of a duplicated group get new ids too.
   */
  @Test
  public void testDuplicateRemapsWallJoins() {
    Wall first = ModelFixtures.wall("wall-1", 0, 0, 100, 0);
    Wall second = ModelFixtures.wall("wall-2", 100, 0, 100, 100);
    Wall leftOut = ModelFixtures.wall("wall-3", 0, 100, 0, 0);
    ModelFixtures.join(first, second);
    ModelFixtures.join(leftOut, first);
    HomePieceOfFurniture piece = ModelFixtures.piece("piece-1", "Mesa", 0, 0, 100, 80);
    HomeFurnitureGroup group = new HomeFurnitureGroup("group-1", Arrays.asList(piece), "Grupo");

    List<Selectable> copies = Home.duplicate(Arrays.asList(first, second, group));
    Wall firstCopy = (Wall)copies.get(0);
    Wall secondCopy = (Wall)copies.get(1);
    assertTrue(firstCopy.getId().startsWith("wall-"));
    assertFalse(firstCopy.getId().equals(first.getId()));
    assertSame(secondCopy, firstCopy.getWallAtEnd());
    assertSame(firstCopy, secondCopy.getWallAtStart());
    assertNull(firstCopy.getWallAtStart());
    assertSame(second, first.getWallAtEnd());
    HomePieceOfFurniture pieceCopy = ((HomeFurnitureGroup)copies.get(2)).getFurniture().get(0);
    assertFalse(pieceCopy.getId().equals(piece.getId()));

    try {
      Home.duplicate(Arrays.asList(first, ModelFixtures.wall("wall-1", 0, 0, 10, 0)));
      fail();
    } catch (IllegalArgumentException ex) {
      // Copies of a source with one id twice couldn't be told apart
    }
  }

  /**
   * Setting a property to null removes it, with an event named after its key.
   */
  @Test
  public void testPropertySetToNullIsRemoved() {
    Room room = new Room(new float [][] {{0, 0}, {100, 0}, {100, 100}});
    final List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
    room.addPropertyChangeListener(new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent ev) {
          events.add(ev);
        }
      });
    room.setProperty("zavia.roomWithWalls", "true");
    room.setProperty("zavia.roomWithWalls", null);

    assertNull(room.getProperty("zavia.roomWithWalls"));
    assertTrue(room.getPropertyNames().isEmpty());
    assertEquals(2, events.size());
    assertEquals("zavia.roomWithWalls", events.get(1).getPropertyName());
    assertEquals("true", events.get(1).getOldValue());
    assertNull(events.get(1).getNewValue());
  }
}

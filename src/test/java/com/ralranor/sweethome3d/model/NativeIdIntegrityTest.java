/*
 * Checks that Home refuses an object whose id, or the id of any piece in a group, is already in
 * use. The test covers walls, furniture and levels, and the refusal must come before the object is
 * added or any event fires. It also checks that the id is free again once its holder is deleted,
 * and that NativeIdIntegrity.validate then accepts the home. assertRefused passes each object to
 * the matching add method and expects a message starting "Conflicting native ID".
 */
package com.ralranor.sweethome3d.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NativeIdIntegrityTest {
  /**
   * An object whose id is already used in the home is refused before it is inserted or notified,
   * also when the id hides in a group; the id is free again once its holder is deleted.
   */
  @Test
  public void testDuplicateIdsRefused() {
    Home home = new Home();
    final List<CollectionEvent<Wall>> events = new ArrayList<CollectionEvent<Wall>>();
    home.addWallsListener(new CollectionListener<Wall>() {
        public void collectionChanged(CollectionEvent<Wall> ev) {
          events.add(ev);
        }
      });
    Wall wall = ModelFixtures.wall("w", 0, 0, 100, 0);
    home.addWall(wall);
    assertRefused(home, ModelFixtures.wall("w", 0, 100, 100, 100));
    assertEquals(1, home.getWalls().size());
    // Only the first add produced an event, so the refused wall fired none.
    assertEquals(1, events.size());

    HomeFurnitureGroup group = new HomeFurnitureGroup("g", Arrays.asList(
        ModelFixtures.piece("p", "Mesa", 0, 0, 100, 80), ModelFixtures.piece("w", "Cadeira", 0, 60, 40, 40)), "Grupo");
    assertRefused(home, group);
    // The refused group left no furniture behind, so its free piece "p" wasn't kept either.
    assertTrue(home.getFurniture().isEmpty());
    // These twins clash with each other inside the group, not with anything in the home.
    HomeFurnitureGroup twins = new HomeFurnitureGroup("g", Arrays.asList(
        ModelFixtures.piece("p", "Mesa", 0, 0, 100, 80), ModelFixtures.piece("p", "Mesa", 0, 90, 100, 80)), "Grupo");
    assertRefused(home, twins);
    // A level with id "w" clashes with the wall, so one id space holds every kind of object.
    assertRefused(home, new Level("w", "Térreo", 0, 12, 250));

    home.deleteWall(wall);
    // Deleting the wall freed "w", so the group refused before is now accepted.
    home.addPieceOfFurniture(group);
    assertEquals(Arrays.asList(group), home.getFurniture());
    // The second event is the wall's deletion.
    assertEquals(CollectionEvent.Type.DELETE, events.get(1).getType());
    // validate is expected to finish without throwing on the home that now holds only the group.
    NativeIdIntegrity.validate(home);
  }

  private static void assertRefused(Home home, HomeObject object) {
    try {
      if (object instanceof Wall) {
        home.addWall((Wall)object);
      } else if (object instanceof Level) {
        home.addLevel((Level)object);
      } else {
        // Any other object is added as furniture, which covers groups too.
        home.addPieceOfFurniture((HomePieceOfFurniture)object);
      }
      fail();
    } catch (IllegalArgumentException ex) {
      // The message prefix shows the refusal came from the id check and not from some other
      // argument error.
      assertTrue(ex.getMessage(), ex.getMessage().startsWith("Conflicting native ID"));
    }
  }
}

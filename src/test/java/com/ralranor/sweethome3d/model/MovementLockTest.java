/*
 * Checks MovementLock. Locking marks an object through a property, and each blocked object reports
 * a reason: locked itself, joined to a locked wall, or holding a locked door. A snapshot taken
 * before an edit lists the locked objects that the edit moved. Unlocking removes the property
 * again.
 */
package com.ralranor.sweethome3d.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class MovementLockTest {
  /**
   * A locked wall blocks itself and the wall joined to it, a locked door blocks its wall,
   * and a snapshot taken before an edit tells which locked objects it moved.
   */
  @Test
  public void testLockBlocksJoinedWallsAndReportsMovedObjects() {
    Home home = new Home();
    Wall first = ModelFixtures.wall("a", 0, 0, 400, 0);
    Wall second = ModelFixtures.wall("b", 400, 0, 400, 300);
    Wall free = ModelFixtures.wall("c", 0, 500, 400, 500);
    ModelFixtures.join(first, second);
    // The door at (200, 500) lies on the axis of wall "c" (y 500, x 0 to 400), and this is the
    // wall its lock blocks.
    HomeDoorOrWindow door = ModelFixtures.door("d", 200, 500, 0);
    for (Wall wall : Arrays.asList(first, second, free)) {
      home.addWall(wall);
    }
    home.addPieceOfFurniture(door);

    MovementLock.setLocked(first, true);
    MovementLock.setLocked(door, true);
    assertEquals(MovementLock.Reason.LOCKED, MovementLock.getBlockingReason(home, first));
    assertEquals(MovementLock.Reason.JOINED_WALL_LOCKED, MovementLock.getBlockingReason(home, second));
    assertEquals(MovementLock.Reason.OPENING_LOCKED, MovementLock.getBlockingReason(home, free));
    // Both locked objects are listed, the door before the wall.
    assertEquals(Arrays.asList(door, first), MovementLock.getLockedObjects(home));

    MovementLock.Snapshot snapshot = MovementLock.capture(home);
    // A shift of 0.0005 isn't reported as a move, while the shift of 10 below is.
    first.move(0, 0.0005f);
    assertTrue(snapshot.getMovedObjects().isEmpty());
    first.move(10, 0);
    assertEquals(Collections.singletonList(first), snapshot.getMovedObjects());

    // Unlocking removes the property rather than storing false, so no property name is left, and
    // wall "c" is free again.
    MovementLock.setLocked(door, false);
    assertNull(door.getProperty(MovementLock.PROPERTY));
    assertTrue(door.getPropertyNames().isEmpty());
    assertFalse(MovementLock.isMovementBlocked(home, free));
  }
}

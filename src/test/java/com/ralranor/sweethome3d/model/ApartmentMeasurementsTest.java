package com.ralranor.sweethome3d.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class ApartmentMeasurementsTest {
  /**
   * An apartment of two 290 x 290 rooms side by side counts its rooms, the wall between them
   * and its exterior walls up to their outer faces: the 610 x 310 footprint.
   */
  @Test
  public void testApartmentOfTwoRoomsCountsItsWalls() {
    Home home = new Home();
    Wall top = ModelFixtures.wall("top", 0, 0, 600, 0);
    Wall right = ModelFixtures.wall("right", 600, 0, 600, 300);
    Wall bottom = ModelFixtures.wall("bottom", 600, 300, 0, 300);
    Wall left = ModelFixtures.wall("left", 0, 300, 0, 0);
    ModelFixtures.join(top, right);
    ModelFixtures.join(right, bottom);
    ModelFixtures.join(bottom, left);
    ModelFixtures.join(left, top);
    // T-joins: the middle wall abuts the faces of the top and bottom walls
    Wall middle = ModelFixtures.wall("middle", 300, 0, 300, 300);
    middle.setWallAtStart(top);
    middle.setWallAtEnd(bottom);
    for (Wall wall : Arrays.asList(top, right, bottom, left, middle)) {
      home.addWall(wall);
    }
    RoomBoundaryAnalysis.Options options = RoomBoundaryAnalysis.Options.defaults();
    ApartmentMeasurements.Measurement measurement = ApartmentMeasurements.resolve(
        Arrays.asList(new ApartmentMeasurements.Component(150, 150, options, null),
                      new ApartmentMeasurements.Component(450, 150, options, null)),
        Collections.<ApartmentBoundaryAttribution.Correction>emptyList(),
        RoomMeasurementAnchors.capture(home, null), RoomBoundaryAnalysis.capture(home, null));

    assertEquals(measurement.reason, "current", measurement.state);
    assertEquals(290 * 290, measurement.parcels.get(0).areaCm2, 0.01);
    assertEquals(290 * 290, measurement.parcels.get(1).areaCm2, 0.01);
    assertFalse(measurement.result.isPending());
    assertEquals(610 * 310, measurement.result.areaCm2, 0.5);
  }
}

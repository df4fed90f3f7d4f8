package com.ralranor.sweethome3d.swing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Renders a frame through the natives with the arguments FilamentView3D passes.
 */
public class FilamentBridgeTest {
  @Test
  public void testFrameShowsGeometryOverSky() {
    FilamentBridge.load();
    int width = 40;
    int height = 30;
    long context = FilamentBridge.nCreate(width, height, FilamentBridge.getOpaqueMaterial(),
        FilamentBridge.getTransparentMaterial(), false);
    assertTrue(context != 0);
    try {
      FilamentBridge.nResize(context, width, height);
      // Sky 0x80C0FF, ambient, fixed light direction, intensity, factor, profile
      FilamentBridge.nSetEnvironment(context, 128 / 255f, 192 / 255f, 1f, 0.5f, 0.5f, 0.5f,
          0.45f, -1f, -0.6f, 2.6f, 1.25f, 0);
      // Camera at (300, 100, 0) turned 90° about y, so it looks down world -x (column-major)
      double [] camera = {0, 0, -1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 300, 100, 0, 1};
      FilamentBridge.nSetCamera(context, camera, 60, 2.5, 1e6);
      // A 100 cm square in the plane x = 0, facing +x, moved up 100 cm by its matrix
      float [] positions = {0, -50, 50, 0, -50, -50, 0, 50, -50, 0, -50, 50, 0, 50, -50, 0, 50, 50};
      float [] normals = {1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0};
      long geometry = FilamentBridge.nCreateGeometry(context, positions, normals, new float [12], 6);
      long material = FilamentBridge.nCreateMaterial(context, false, 0.8f, 0.2f, 0.2f, 1f, 0.5f, 0f, 0, 1);
      float [] model = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 100, 0, 1};
      int renderable = FilamentBridge.nCreateRenderable(context, geometry, material, model,
          new float [] {0, -50, -50, 0, 50, 50}, false);
      assertTrue(renderable != 0);
      int [] pixels = new int [width * height];
      assertEquals(1, FilamentBridge.nRender(context, pixels));
      // The square spans 50 / 300 × (20 / tan 30°) ≈ 5.8 pixels around the centre (20, 15)
      int sky = 0x80C0FF;
      assertNotEquals(sky, pixels [15 * width + 20]);
      assertNotEquals(sky, pixels [11 * width + 16]);
      assertEquals(sky, pixels [0]);
      assertEquals(sky, pixels [15 * width + 27]);
      assertEquals(sky, pixels [7 * width + 20]);
      assertEquals(sky, pixels [height * width - 1]);
      FilamentBridge.nDestroyRenderable(context, renderable);
      FilamentBridge.nDestroyMaterial(context, material);
      FilamentBridge.nDestroyGeometry(context, geometry);
    } finally {
      FilamentBridge.nDestroy(context);
    }
  }
}

package com.ralranor.sweethome3d.swing;

/**
 * Compatibility test of the Filament renderer, run by {@link FilamentBridge#checkBackend()} in a
 * separate JVM whose class path holds only Zavia's own classes. It renders one small frame and
 * prints, last, {@code ZAVIA_FILAMENT_PROBE_OK <backend>} and exits with 0, or prints
 * {@code ZAVIA_FILAMENT_PROBE_FAILED <reason>} and exits with 1.
 */
public final class FilamentProbe {
    private static final int SIZE = 64;
    private static final long FRAME_TIMEOUT_MILLIS = 5000;

    private FilamentProbe() {
    }

    /**
     * {@code args[0]} is "true" to start the engine with post-processing disabled.
     */
    public static void main(String[] args) {
        try {
            String backend = probe(args.length > 0 && Boolean.parseBoolean(args[0]));
            // The banner "[vendor], [renderer], [version], [shading language]" identifies the GPU
            // for the calibration cache. The natives don't report the GPU, so the system and the
            // processor stand for it.
            System.out.println("[" + System.getProperty("os.name") + "], ["
                    + System.getProperty("os.arch") + "], [" + FilamentBridge.FILAMENT_VERSION + "], [-]");
            System.out.println(FilamentBridge.PROBE_OK + " " + backend);
            System.out.flush();
        } catch (Throwable e) {
            String reason = e.getMessage() != null ? e.getMessage() : e.toString();
            System.out.println("ZAVIA_FILAMENT_PROBE_FAILED " + reason.replace('\n', ' '));
            System.out.flush();
            System.exit(1);
        }
    }

    /**
     * Creates an engine, renders a triangle in front of the camera, destroys everything and
     * returns the backend description.
     */
    private static String probe(boolean postProcessingDisabled) throws InterruptedException {
        FilamentBridge.load();
        long context = FilamentBridge.nCreate(SIZE, SIZE, FilamentBridge.getOpaqueMaterial(),
                FilamentBridge.getTransparentMaterial(), postProcessingDisabled);
        if (context == 0) {
            throw new IllegalStateException("falha ao criar o motor de renderizacao");
        }
        long geometry = 0;
        long material = 0;
        int renderable = 0;
        try {
            String backend = FilamentBridge.nBackend(context);
            if (backend == null) {
                throw new IllegalStateException("motor de renderizacao sem descricao");
            }
            FilamentBridge.nResize(context, SIZE, SIZE);
            // Grey sky and white ambient light, lit from the fixed light direction, without shadows
            FilamentBridge.nSetEnvironment(context, 0.5f, 0.5f, 0.5f, 1f, 1f, 1f,
                    0.45f, -1f, -0.6f, 2.6f, 1.25f, 0);
            // Camera at the origin looking down -z, 60 degrees wide
            double[] camera = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
            FilamentBridge.nSetCamera(context, camera, 60, 2.5, 1e6);
            // A red triangle 100 cm in front of the camera, covering the center of the frame
            geometry = FilamentBridge.nCreateGeometry(context,
                    new float[] {-50, -50, -100, 50, -50, -100, 0, 50, -100},
                    new float[] {0, 0, 1, 0, 0, 1, 0, 0, 1}, new float[6], 3);
            material = FilamentBridge.nCreateMaterial(context, false, 1f, 0f, 0f, 1f, 0.5f, 0f, 0, 1);
            renderable = FilamentBridge.nCreateRenderable(context, geometry, material,
                    new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1},
                    new float[] {-50, -50, -100, 50, 50, -100}, false);
            if (geometry == 0 || material == 0 || renderable == 0) {
                throw new IllegalStateException("falha ao criar a cena de teste");
            }
            int[] pixels = new int[SIZE * SIZE];
            long end = System.currentTimeMillis() + FRAME_TIMEOUT_MILLIS;
            int read;
            while ((read = FilamentBridge.nRender(context, pixels)) != 1) {
                if (read < 0) {
                    throw new IllegalStateException("leitura dos pixels da GPU incompleta");
                }
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("nenhum quadro disponivel apos 5 segundos");
                }
                Thread.sleep(16);
            }
            return backend;
        } finally {
            if (renderable != 0) {
                FilamentBridge.nDestroyRenderable(context, renderable);
            }
            if (material != 0) {
                FilamentBridge.nDestroyMaterial(context, material);
            }
            if (geometry != 0) {
                FilamentBridge.nDestroyGeometry(context, geometry);
            }
            FilamentBridge.nDestroy(context);
        }
    }
}

/*
 * Loads a native Filament rendering library and two material files from one directory, then checks
 * once per session that the backend works by running a probe in a child JVM. The probe's result,
 * keyed by the library and material files and by the GPU identity, is saved to a properties cache
 * and reused by later sessions for up to 30 days. Both load and checkBackend remember the first
 * failure and rethrow it on every later call instead of retrying. The native methods expose a
 * renderer handle and the objects created through it, and they can only link after load has called
 * System.load.
 */
package com.ralranor.sweethome3d.swing;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

final class FilamentBridge {
    static final String FILAMENT_VERSION = "1.79.0";

    /**
     * Once loadFailure is set, load no longer tries again and rethrows that failure on every call.
     */
    private static boolean loaded;
    private static Throwable loadFailure;
    private static byte[] opaqueMaterial;
    private static byte[] transparentMaterial;
    /**
     * backendChecked and backendFailure are guarded by the class lock in the same way as loaded
     * and loadFailure.
     */
    private static boolean backendChecked;
    private static String backendFailure;
    /**
     * This field is volatile because isPostProcessingLast reads it without taking the class lock.
     */
    private static volatile boolean postProcessingLast;

    static final String PROBE_OK = "ZAVIA_FILAMENT_PROBE_OK";
    /**
     * The value is 30 days in milliseconds: 30 × 24 × 60 × 60 × 1000 = 2,592,000,000.
     */
    private static final long CALIBRATION_CACHE_MAX_AGE = 30L * 24L * 60L * 60L * 1000L;

    private FilamentBridge() {
    }

    static synchronized void load() {
        if (loaded) {
            return;
        }
        if (loadFailure != null) {
            throw new IllegalStateException(loadFailure.getMessage(), loadFailure);
        }
        try {
            File dir = getLibraryDirectory();
            File library = new File(dir, "libzavia-filament.so");
            if (!library.isFile()) {
                throw new IOException("Filament library not found: " + library);
            }
            // Both material files are read before System.load, so a missing material file stops
            // the library from being loaded. Throwable is caught so that an UnsatisfiedLinkError
            // from System.load is also recorded.
            opaqueMaterial = readFile(new File(dir, "zavia_lit.filamat"));
            transparentMaterial = readFile(new File(dir, "zavia_transparent.filamat"));
            System.load(library.getAbsolutePath());
            loaded = true;
        } catch (Throwable e) {
            loadFailure = e;
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    /**
     * Returns whether the last noted backend runs with post-processing disabled.
     */
    static boolean isPostProcessingLast() {
        return postProcessingLast;
    }

    /**
     * Records whether the given backend description reports post-processing disabled.
     */
    static void noteBackend(String banner) {
        // A null banner counts as post-processing enabled.
        postProcessingLast = banner != null && banner.contains("post-processing disabled");
    }

    /**
     * Checks once that the Filament backend works, by running a probe in a separate process.
     * The probe result is kept in a calibration cache reused by next sessions while the bridge
     * files and the GPU identity stay the same.
     */
    static synchronized void checkBackend() {
        if (backendChecked) {
            return;
        }
        if (backendFailure != null) {
            throw new IllegalStateException(backendFailure);
        }
        try {
            String stamp = getBridgeStamp();
            String[] cached = readCalibrationCache();
            String bridge = null;
            boolean cacheOrder = false;
            if (cached != null) {
                // The SHA-256 key is recomputed only if the stamp of the bridge files changed
                bridge = stamp.equals(cached[3]) ? cached[2] : getBridgeKey();
                // The cached order is tried only when the bridge key still matches the cached one
                // and the cache recorded post-processing as disabled.
                cacheOrder = bridge.equals(cached[2]) && "1".equals(cached[1]);
            }
            String[] probe = null;
            if (cacheOrder) {
                try {
                    // Any exception from this attempt except an interruption leaves probe null,
                    // which makes the next step run the default probe.
                    probe = runProbe(true);
                } catch (Exception e) {
                    // The cached order fails on this GPU or driver
                    if (e instanceof InterruptedException) {
                        throw e;
                    }
                }
            }
            // When cacheOrder is true, cached is non-null. The fallback also runs when the cached
            // order worked but reported a different GPU identity.
            if (probe == null || cacheOrder && !cached[0].equals(probe[1])) {
                // Without the cached order, or when it failed or the GPU identity doesn't match the
                // cached one: run the probe without the cached order
                probe = runProbe(false);
                cacheOrder = false;
            }
            FilamentBridge.noteBackend(probe[0]);
            // The second element of runProbe's result, the bracketed banner line, is what serves
            // as the GPU identity.
            String gpuId = probe[1];
            // The cache is written only after a run without the cached order, and only when a
            // banner was found.
            if (!cacheOrder && gpuId != null) {
                if (cached != null) {
                    // An existing cache means the bridge key has already been computed, so the
                    // write happens right away and also records a "0" flag when post-processing is
                    // enabled.
                    writeCalibrationCache(bridge, stamp, gpuId, FilamentBridge.isPostProcessingLast());
                } else if (FilamentBridge.isPostProcessingLast()) {
                    final String cachedGpu = gpuId;
                    final String cachedStamp = stamp;
                    // Compute the bridge key and write the cache in background at low priority
                    Thread writer = new Thread(new Runnable() {
                        public void run() {
                            try {
                                writeCalibrationCache(getBridgeKey(), cachedStamp, cachedGpu, true);
                            } catch (Exception e) {
                                // The cache is optional
                            }
                        }
                    }, "Zavia Filament calibration cache");
                    writer.setDaemon(true);
                    writer.setPriority(Thread.MIN_PRIORITY);
                    writer.start();
                }
            }
            backendChecked = true;
        } catch (Exception e) {
            // The message is kept so that later calls throw the same failure without probing
            // again. Restoring the interrupt flag lets the caller see the interruption.
            backendFailure = "Filament: " + e.getMessage();
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new IllegalStateException(backendFailure, e);
        }
    }

    /**
     * Runs {@link FilamentProbe} in a separate JVM and returns {@code [0]} the text following
     * the success marker and {@code [1]} the engine info banner found in its output (or null).
     * Throws an exception with the failure line reported by the probe if it fails.
     */
    private static String[] runProbe(boolean postProcessingDisabled) throws Exception {
        // The probe uses the same Java installation as the running JVM and the same code source on
        // its classpath.
        File javaExe = new File(new File(System.getProperty("java.home"), "bin"), "java");
        File jar = new File(FilamentBridge.class.getProtectionDomain().getCodeSource()
                .getLocation().toURI());
        // The probe may crash in native code: disable core dumps and error files,
        // and limit its processors and heap
        ProcessBuilder builder = new ProcessBuilder(javaExe.getAbsolutePath(),
                "-XX:-CreateCoredumpOnCrash", "-XX:ErrorFile=/dev/null",
                "-XX:ActiveProcessorCount=2", "-Xmx128m",
                "-Dzavia.filament.dir=" + getLibraryDirectory().getAbsolutePath(),
                "-cp", jar.getAbsolutePath(), FilamentProbe.class.getName(), String.valueOf(postProcessingDisabled));
        // Standard error is merged into standard output, so the probe's failure line and banner
        // are both found in one stream.
        builder.redirectErrorStream(true);
        final Process process = builder.start();
        try {
            // Drain the combined output in background so that the timeout works, keeping only its tail
            final java.io.InputStream output = process.getInputStream();
            final java.io.ByteArrayOutputStream text = new java.io.ByteArrayOutputStream();
            Thread drainer = new Thread(new Runnable() {
                public void run() {
                    try {
                        byte[] buffer = new byte[1024];
                        int read;
                        while ((read = output.read(buffer)) >= 0) {
                            synchronized (text) {
                                text.write(buffer, 0, read);
                                // Once the buffer exceeds 16384 bytes, only its last 8192 bytes
                                // are kept. For example, a buffer of 16400 bytes shrinks to bytes
                                // 8208 through 16399.
                                if (text.size() > 16384) {
                                    byte[] kept = text.toByteArray();
                                    text.reset();
                                    text.write(kept, kept.length - 8192, 8192);
                                }
                            }
                        }
                    } catch (java.io.IOException e) {
                        // Output closed
                    }
                }
            }, "Zavia Filament compatibility probe");
            drainer.setDaemon(true);
            drainer.start();
            // If the probe runs longer than 20 seconds it is killed and the check fails with a
            // timeout message.
            if (!process.waitFor(20, java.util.concurrent.TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new IllegalStateException("teste de compatibilidade da GPU excedeu 20 segundos");
            }
            // Waits up to one second for the drainer to read the rest of the output after the
            // process has exited.
            drainer.join(1000);
            String raw;
            synchronized (text) {
                raw = text.toString("UTF-8");
            }
            // A zero exit code is not enough on its own; the success marker must also appear
            // somewhere in the kept output.
            if (process.exitValue() != 0 || !raw.contains(PROBE_OK)) {
                String excerptError = null;
                for (String line : raw.split("\\r?\\n")) {
                    if (line.startsWith("ZAVIA_FILAMENT_PROBE_FAILED ")) {
                        // If the probe printed several failure lines, the last one wins.
                        excerptError = line.substring("ZAVIA_FILAMENT_PROBE_FAILED ".length());
                    }
                }
                if (excerptError != null && excerptError.length() > 250) {
                    excerptError = excerptError.substring(0, 250);
                }
                throw new IllegalStateException(excerptError != null ? excerptError
                        : "falha ao executar o teste isolado do motor (codigo " + process.exitValue() + ")");
            }
            // okLine stays empty if the marker only ever appears without a following space and
            // text.
            String okLine = "";
            String banner = null;
            for (String line : raw.split("\\r?\\n")) {
                if (line.startsWith(PROBE_OK + " ")) {
                    okLine = line.substring(PROBE_OK.length() + 1);
                } else if (banner == null && line.startsWith("[") && line.endsWith("]")
                        && line.split("\\], \\[", -1).length == 4) {
                    // Engine info banner made of 4 bracketed parts
                    banner = line.trim();
                }
            }
            return new String[]{okLine, banner};
        } finally {
            // The process is also killed here when an exception leaves it running.
            if (process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    /**
     * Returns the Filament version followed by the SHA-256 digest of the library and material files.
     */
    private static String getBridgeKey() throws Exception {
        // The three files are hashed as one stream in a fixed order, so changing any byte of any
        // of them changes the key.
        java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
        File dir = getLibraryDirectory();
        for (String name : new String[]{"libzavia-filament.so", "zavia_lit.filamat",
                "zavia_transparent.filamat"}) {
            digest.update(readFile(new File(dir, name)));
        }
        StringBuilder key = new StringBuilder(FILAMENT_VERSION).append(':');
        for (byte b : digest.digest()) {
            // The result is "1.79.0:" followed by 64 lowercase hex digits, two for each of the 32
            // digest bytes.
            key.append(String.format("%02x", b));
        }
        return key.toString();
    }

    /**
     * Returns the calibration cache file, stored in {@code XDG_CACHE_HOME} when it's an absolute path,
     * or in {@code ~/.cache} otherwise.
     */
    private static File getCalibrationCacheFile() {
        String xdg = System.getenv("XDG_CACHE_HOME");
        // A relative XDG_CACHE_HOME is ignored, and the cache goes under the home directory
        // instead.
        File base = xdg != null && xdg.startsWith("/") ? new File(xdg)
                : new File(System.getProperty("user.home"), ".cache");
        return new File(new File(base, "zavia"), "filament-calibracao.properties");
    }

    /** Returns the canonical path, size and modification date of the library and material files. */
    private static String getBridgeStamp() throws IOException {
        // The stamp is cheap to compute compared with the SHA-256 key. Moving, resizing or
        // touching any of the three files changes it, which forces the key to be recomputed.
        StringBuilder stamp = new StringBuilder();
        File dir = getLibraryDirectory();
        for (String name : new String[]{"libzavia-filament.so", "zavia_lit.filamat",
                "zavia_transparent.filamat"}) {
            File file = new File(dir, name);
            stamp.append(file.getCanonicalPath()).append('|').append(file.length()).append('|')
                    .append(file.lastModified()).append(';');
        }
        return stamp.toString();
    }

    /**
     * Returns the cached GPU identity, post-processing flag ({@code "1"} or {@code "0"}), bridge key
     * and stamp, or null if the cache is missing, incomplete or older than 30 days.
     */
    private static String[] readCalibrationCache() {
        try {
            Properties properties = new Properties();
            InputStream input = new FileInputStream(getCalibrationCacheFile());
            try {
                properties.load(input);
            } finally {
                input.close();
            }
            String gpu = properties.getProperty("identity");
            String bridge = properties.getProperty("bridge");
            // A missing time parses as 0, which gives a huge age and so rejects the cache. A time
            // in the future gives a negative age and is rejected as well.
            long time = Long.parseLong(properties.getProperty("time", "0"));
            long age = System.currentTimeMillis() - time;
            if (bridge == null || gpu == null || age < 0
                    || age >= CALIBRATION_CACHE_MAX_AGE) {
                return null;
            }
            return new String[]{gpu,
                    "true".equals(properties.getProperty("postProcessingLast")) ? "1" : "0",
                    bridge, properties.getProperty("stamp", "")};
        } catch (Exception e) {
            return null;
        }
    }

    private static void writeCalibrationCache(String bridge, String stamp, String gpu,
                                              boolean postProcessing) {
        try {
            File cache = getCalibrationCacheFile();
            cache.getParentFile().mkdirs();
            Properties properties = new Properties();
            properties.setProperty("bridge", bridge);
            properties.setProperty("stamp", stamp);
            properties.setProperty("identity", gpu);
            properties.setProperty("postProcessingLast", String.valueOf(postProcessing));
            properties.setProperty("time", String.valueOf(System.currentTimeMillis()));
            // The properties are written to a temporary file and then renamed over the cache, so a
            // reader never loads a half-written file. If the rename fails, the temporary file is
            // removed and the old cache stays as it was.
            File temporary = new File(cache.getPath() + ".tmp");
            java.io.FileOutputStream output = new java.io.FileOutputStream(temporary);
            try {
                properties.store(output, "Zavia Filament calibration order (technical cache, safe to delete)");
            } finally {
                output.close();
            }
            if (!temporary.renameTo(cache)) {
                temporary.delete();
            }
        } catch (Exception e) {
            // The cache is optional
        }
    }

    static File getLibraryDirectory() {
        // The system property takes precedence, and runProbe passes the same directory to the
        // child JVM through it so that both processes load identical files.
        String configuredDir = System.getProperty("zavia.filament.dir");
        if (configuredDir != null) {
            return new File(configuredDir);
        }
        try {
            File jar = new File(FilamentBridge.class.getProtectionDomain().getCodeSource()
                    .getLocation().toURI());
            return new File(jar.getParentFile(), "filament");
        } catch (Exception e) {
            // If the code source cannot be resolved, a relative "filament" directory in the
            // working directory is used.
            return new File("filament");
        }
    }

    static byte[] getOpaqueMaterial() {
        // These getters return null until load has succeeded.
        return opaqueMaterial;
    }

    static byte[] getTransparentMaterial() {
        return transparentMaterial;
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream input = new FileInputStream(file);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[65536];
            int read;
            // The whole file is collected in memory and returned as one array.
            while ((read = input.read(buffer)) > 0) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            input.close();
        }
    }

    /**
     * Renderer, geometry, texture and material handles are longs, while renderables are ints. Each
     * is passed back to its matching destroy call, and nCreate takes the two material byte arrays
     * read by load.
     */
    static native long nCreate(int width, int height, byte[] opaqueMaterial, byte[] transparentMaterial,
                               boolean postProcessingDisabled);

    static native String nBackend(long renderer);

    static native void nResize(long renderer, int width, int height);

    static native void nSetEnvironment(long renderer, float skyRed, float skyGreen, float skyBlue,
                                       float ambientRed, float ambientGreen, float ambientBlue,
                                       float lightX, float lightY, float lightZ,
                                       float intensity, float factor, int profile);

    static native void nSetSun(long renderer, float directionX, float directionY, float directionZ,
                               float intensity, float wrap, float shadowFar);

    static native long nCreateGeometry(long renderer, float[] positions, float[] normals,
                                       float[] uvs, int vertexCount);

    static native void nDestroyGeometry(long renderer, long geometry);

    static native long nCreateTexture(long renderer, int width, int height, int[] aRgb);

    static native void nDestroyTexture(long renderer, long texture);

    static native long nCreateMaterial(long renderer, boolean transparent,
                                       float red, float green, float blue, float alpha,
                                       float roughness, float metallic, long texture,
                                       int cullFace);

    static native void nDestroyMaterial(long renderer, long material);

    static native int nCreateRenderable(long renderer, long geometry, long material,
                                        float[] modelColumns, float[] localBounds,
                                        boolean transparent);

    static native void nSetTransform(long renderer, int renderable, float[] modelColumns);

    static native void nDestroyRenderable(long renderer, int renderable);

    static native void nSetCamera(long renderer, double[] cameraToWorld,
                                  double fovDegrees, double near, double far);

    static native int nRender(long renderer, int[] aRgb);

    static native void nDestroy(long renderer);
}

/*
 * Draws a Java 3D scene graph through a native rendering engine into a Swing component. On the
 * EDT, rebuildAll, objectsUpdated and reconcile walk the graph and triangulate each supported
 * GeometryArray into a Part. Parts are grouped by owning home item in `parts`, and each
 * replacement is posted as a closure on `commands`. updateCamera, updateEnvironment and
 * setSolarStudy post camera and lighting closures the same way. The render thread runs the queued
 * closures in order, then reads a frame into one of three rotating images published under
 * frameLock, which paintComponent draws and uses for latency metrics. Picking works only on the
 * EDT-held parts and the latest CameraState, without calling the engine.
 */
package com.ralranor.sweethome3d.swing;

import com.ralranor.sweethome3d.model.Camera;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeEnvironment;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.viewcontroller.View3D;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.RenderedImage;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.media.j3d.Appearance;
import javax.media.j3d.Background;
import javax.media.j3d.ColoringAttributes;
import javax.media.j3d.Geometry;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.GeometryStripArray;
import javax.media.j3d.Group;
import javax.media.j3d.ImageComponent2D;
import javax.media.j3d.IndexedGeometryArray;
import javax.media.j3d.IndexedGeometryStripArray;
import javax.media.j3d.IndexedQuadArray;
import javax.media.j3d.IndexedTriangleArray;
import javax.media.j3d.IndexedTriangleFanArray;
import javax.media.j3d.IndexedTriangleStripArray;
import javax.media.j3d.Light;
import javax.media.j3d.Link;
import javax.media.j3d.Material;
import javax.media.j3d.Node;
import javax.media.j3d.PolygonAttributes;
import javax.media.j3d.QuadArray;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.Shape3D;
import javax.media.j3d.Switch;
import javax.media.j3d.TexCoordGeneration;
import javax.media.j3d.Texture;
import javax.media.j3d.TextureAttributes;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.media.j3d.TransparencyAttributes;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.TriangleFanArray;
import javax.media.j3d.TriangleStripArray;
import javax.swing.JComponent;
import javax.vecmath.Color3f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

/**
 * Filament 3D canvas.
 * <p>
 * Every call into the engine runs on a single render thread. The scene graph is read
 * on the EDT and its changes are sent as commands to the render thread, which renders
 * a frame only when something changed.
 */
final class FilamentView3D extends JComponent {
  /**
   * Largest texture side handed to the engine; scaleTexture shrinks bigger images to this side
   * while keeping the aspect ratio, for example 4096x1024 becomes 2048x512.
   */
  private static final int MAX_TEXTURE_SIZE = 2048;
  /**
   * Owner key for the parts of the walls graph that no home item claims; pick skips it and
   * reconcile keeps it even though it is not in homeObjects.
   */
  private static final Object GROUND_OWNER = new Object();

  private final Home home;
  /**
   * Items and their scene nodes as given by the caller; extraction reads it on the EDT, and
   * reconcile compares the keys of `parts` against its keys.
   */
  private final Map<Selectable, ? extends Node> homeObjects;
  /**
   * Closures run one after another on the render thread; every native call other than the bridge
   * loading in prepareEngine goes through this queue.
   */
  private final LinkedBlockingQueue<Runnable> commands = new LinkedBlockingQueue<Runnable>();
  private final Thread renderThread;
  private final RenderStats stats;
  private volatile boolean disposed;
  /**
   * Set by any command that changed engine state; the render loop clears it just before reading a
   * frame, and a declined read sets it again so the read is retried.
   */
  private volatile boolean dirty = true;
  /**
   * Three images let the render thread fill one while `frame` holds the latest result and
   * `paintedFrame` the one the EDT is drawing; at most two are held, so freeFrame finds a free
   * one.
   */
  private static final int FRAME_IMAGES = 3;
  /**
   * Guards frame, paintedFrame, frameSerial, frameSolarStudy and paintedSolarStudy, so the render
   * thread and paintComponent see them as one consistent set.
   */
  private final Object frameLock = new Object();
  /**
   * Latest complete frame published by the render thread; null before the first accepted read and
   * after dispose, in which case paintComponent fills the background.
   */
  private BufferedImage frame;
  /**
   * Image the EDT is drawing outside the lock; freeFrame skips it so it is not overwritten
   * mid-draw.
   */
  private BufferedImage paintedFrame;
  /** Rendering sequence, for metrics. Guarded by frameLock. */
  private long frameSerial;
  /**
   * Native engine handle: 0 before the creation command runs, when creation fails, and after
   * dispose's command destroys it. Later commands return early while it is 0.
   */
  private volatile long context;
  /**
   * Renders and copies one frame; the second constructor lets the caller supply a reader other
   * than the bridge call.
   */
  private final FrameReader frameReader;
  /**
   * Read on the EDT by the runnable that renderFailed posts, so it only needs to be set before
   * that runnable runs.
   */
  private FailureListener failureListener;
  /**
   * First fatal error; once set, the render loop reads no more frames and renderFailed ignores
   * later errors.
   */
  private volatile Throwable renderFailure;
  /** Sun configuration applied to the engine (command thread only). */
  private SolarLight appliedSolarStudy;
  /** Solar configuration that produced the current frame (<code>frameLock</code>). */
  private SolarLight frameSolarStudy;
  /** Solar configuration of the painted frame (EDT). */
  private SolarLight paintedSolarStudy;
  /**
   * Camera last sent to the engine, used only on the render thread; no frame is read until it is
   * set, and its width and height fix the size of the frame images.
   */
  private CameraState appliedCameraState;
  /**
   * Moment (<code>System.nanoTime</code>) of the first declined read for the current frame;
   * <code>0</code> once a read is accepted.
   */
  private long retrySince;
  /** Delay after which declined reads are considered as a rendering failure. */
  private static final long FRAME_TIMEOUT_NANOS = TimeUnit.SECONDS.toNanos(5);
  /**
   * Backend name reported by the engine once it has been created.
   */
  private volatile String backend = "?";
  /** Parts by owner. @owner EDT */
  private final Map<Object, List<Part>> parts = new IdentityHashMap<Object, List<Part>>();
  /** Textures image → handle textura. @owner thread de render */
  private final Map<Object, Long> textures = new IdentityHashMap<Object, Long>();
  /** Textures usages. @owner thread de render */
  private final Map<Object, int[]> textureUsers = new IdentityHashMap<Object, int[]>();
  /**
   * Environment profile chosen at construction: 0 gives the setup without shadows, and while a
   * solar study runs SOLAR_PROFILE is used instead.
   */
  private final int profile;
  /** Latest camera state, with a revision counted at each change. @owner EDT */
  private volatile CameraState cameraState;
  /** Revision of the scene, counted at each parts replacement (EDT). */
  private volatile long sceneRevision;
  /** Scene revision of the last rendered frame (for metrics). */
  private volatile long renderedRevision;
  /** Stamp of the last edit still to be presented (EDT). */
  private volatile long pendingEditStamp;
  /**
   * Scene revision that must have been rendered before the pending edit counts as shown; -1 until
   * the first edit is marked.
   */
  private volatile long pendingEditRevision = -1;
  /**
   * Geometries, textures and commands that could not be converted or run, logged as a metric;
   * incremented by extraction and by runCommand.
   */
  private int uncoveredGeometries;
  /** Released once the engine initialization command has finished. */
  private final CountDownLatch initialized = new CountDownLatch(1);
  /**
   * Makes prepareEngine do its work once; it is set after the refusal check, so a refused call can
   * be repeated.
   */
  private boolean enginePrepared;
  /** Initialization time limit. */
  private static final long INITIALIZATION_TIMEOUT_SECONDS = 20;
  /** Scene revision applied by the command thread. */
  private volatile long appliedRevision;
  /**
   * Profile sent to the engine while a solar study is active; being nonzero it also turns shadows
   * on in applyEnvironment.
   */
  private static final int SOLAR_PROFILE = 2;
  /** Requested sun configuration, or <code>null</code> without solar study. */
  private volatile SolarLight solarStudy;
  /** A single application request of the state of the Sun. */
  private final AtomicBoolean solarUpdatePending = new AtomicBoolean();
  /** Moment of the solar change still to be painted (EDT). */
  private volatile long pendingSolarStamp;
  /** Frame from which the paint attests the latest solar alteration. */
  private volatile long pendingSolarSerial = Long.MAX_VALUE;
  /** Stamp of the last solar change measured. */
  private volatile long measuredSolarStamp;
  /** Moment of the first rendered frame (command thread). */
  private long firstRenderedFrame;
  /**
   * Nanoseconds spent running commands while the engine exists but no frame was accepted yet;
   * logged with the first frame.
   */
  private long commandsBeforeFirstFrame;

  /**
   * Count of reads that returned no frame, logged with the first accepted frame.
   */
  private int declinedFrames;
  /** Latest frame acknowledged by the paint, for metrics. */
  private long lastPaintedSerial;

  /**
   * Notified once, on the Event Dispatch Thread, of a fatal rendering failure.
   */
  interface FailureListener {
    void failed(Throwable cause);
  }

  /**
   * The listener is looked up when the posted notice runs on the EDT, not when the failure
   * happens, so setting it before that notice runs is enough.
   */
  void setFailureListener(FailureListener failureListener) {
    this.failureListener = failureListener;
  }

  /**
   * Called from the render thread, the watchdog thread and runCommand. Only the first failure is
   * kept; clearing dirty stops further frames, and the listener runs on the EDT unless the view
   * was disposed in between.
   */
  private void renderFailed(final Throwable cause) {
    if (this.renderFailure != null || this.disposed) {
      return;
    }
    this.renderFailure = cause;
    this.dirty = false;
    EventQueue.invokeLater(new Runnable() {
        public void run() {
          if (!FilamentView3D.this.disposed
              && FilamentView3D.this.failureListener != null) {
            FilamentView3D.this.failureListener.failed(cause);
          }
        }
      });
  }

  /**
   * Uses the bridge's render call as the frame reader.
   */
  FilamentView3D(Home home, Map<Selectable, ? extends Node> homeObjects, int profile) {
    this(home, homeObjects, profile, new FrameReader() {
      public int read(long context, int[] pixels) {
        return FilamentBridge.nRender(context, pixels);
      }
    });
  }

  /**
   * The render thread is created here but started by prepareEngine, so commands queued earlier
   * wait in the queue. It is a daemon so it does not keep the JVM alive, and the profile picks the
   * metrics label.
   */
  FilamentView3D(Home home, Map<Selectable, ? extends Node> homeObjects, int profile,
                    FrameReader frameReader) {
    this.frameReader = frameReader;
    this.home = home;
    this.homeObjects = homeObjects;
    this.profile = profile;
    this.stats = new RenderStats("filament-" + (profile == 0 ? "basico" : "melhorado"));
    setBackground(new Color(230, 230, 230));
    setOpaque(true);
    setFocusable(false);
    this.renderThread = new Thread(new Runnable() {
        public void run() {
          renderLoop();
        }
      }, "Zavia Filament renderer");
    this.renderThread.setDaemon(true);
  }

  /**
   * Loads the native bridge, queues engine creation as the first command, then starts the render
   * thread and a watchdog. The engine size comes from the component size at this moment; later
   * sizes reach it through updateCamera.
   */
  void prepareEngine() {
    if (this.enginePrepared) {
      return;
    }
    FilamentBridge.load();
    // A set system flag makes initialization fail here, before enginePrepared is set and before
    // any thread starts.
    if (Boolean.getBoolean("zavia.filament.refuseInit")) {
      throw new IllegalStateException("Filament initialization refused (zavia.filament.refuseInit)");
    }
    this.enginePrepared = true;
    // A component not laid out yet reports 0x0; the engine gets at least 1x1, and the first
    // updateCamera resizes it.
    final int width = Math.max(1, getWidth());
    final int height = Math.max(1, getHeight());
    // Released once the backend check finished, failed or was skipped, which starts the watchdog's
    // deadline.
    final CountDownLatch probed = new CountDownLatch(1);
    final long requested = System.nanoTime();
    this.commands.add(new Runnable() {
        public void run() {
          try {
            // dispose may run before this command; creation is then skipped, and the finally block
            // still releases both latches.
            if (disposed) {
              return;
            }
            FilamentBridge.checkBackend();
            long probedAt = System.nanoTime();
            stats.log("probe_ms", (probedAt - requested) / 1e6);
            probed.countDown();
            if (disposed) {
              return;
            }
            context = FilamentBridge.nCreate(width, height, FilamentBridge.getOpaqueMaterial(),
                FilamentBridge.getTransparentMaterial(), FilamentBridge.isPostProcessingLast());
            // A zero handle means creation failed; the exception goes to renderFailed through the
            // catch below.
            if (context == 0) {
              throw new IllegalStateException("Filament engine creation failed");
            }
            backend = FilamentBridge.nBackend(context);
            FilamentBridge.noteBackend(backend);
            stats.log("engine_ms", (System.nanoTime() - probedAt) / 1e6);
            stats.log("engine_ready_ms", stats.since(System.nanoTime()));
            stats.log("backend", backend);
            // Sky, light and any active sun are set up before the first frame can be read.
            applyEnvironment();
          } catch (Throwable ex) {
            renderFailed(ex);
          } finally {
            probed.countDown();
            initialized.countDown();
          }
        }
      });
    this.renderThread.start();
    // If creation has not finished 20 seconds after the probe, a timeout failure is recorded; a
    // creation that ends later cannot produce frames because renderFailure stays set.
    Thread watchdog = new Thread(new Runnable() {
        public void run() {
          try {
            // the deadline starts once the backend probe is done, as the probe alone can be slow
            probed.await();
            if (!initialized.await(INITIALIZATION_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
              renderFailed(new IllegalStateException("Filament initialization timeout"));
            }
          } catch (InterruptedException ex) {
          }
        }
      }, "Zavia Filament initialization watchdog");
    watchdog.setDaemon(true);
    watchdog.start();
  }

  /**
   * Order matters: prepareEngine queues engine creation first, then the scene replacements and the
   * camera follow in the queue, so they all run after the engine exists.
   */
  void start(Node walls) {
    prepareEngine();
    long extractStart = System.nanoTime();
    // Extraction runs on the calling thread and only queues native work, so this duration measures
    // graph reading and triangulation.
    rebuildAll(walls);
    stats.log("scene_extraction_ms", (System.nanoTime() - extractStart) / 1e6);
    stats.log("scene_ready_ms", stats.since(System.nanoTime()));
    stats.log("filament", "1.79.0");
    stats.log("uncovered_geometries", this.uncoveredGeometries);
    updateCamera();
  }

  String getBackendName() {
    return this.backend;
  }

  RenderStats getStats() {
    return this.stats;
  }

  /**
   * Marks the view disposed, hands every part to a command that destroys the parts, the remaining
   * textures and the engine, and zeroes context so the render loop can exit. A second call returns
   * at once.
   */
  void dispose() {
    if (this.disposed) {
      return;
    }
    this.disposed = true;
    // The parts are collected here, where `parts` is owned, and the command receives its own list.
    final List<Part> all = new ArrayList<Part>();
    for (List<Part> list : this.parts.values()) {
      all.addAll(list);
    }
    this.parts.clear();
    final CountDownLatch done = new CountDownLatch(1);
    this.commands.add(new Runnable() {
        public void run() {
          try {
            // Without an engine there is nothing native to release.
            if (context == 0) {
              return;
            }
            for (Part part : all) {
              destroyPart(part);
            }
            // destroyPart already removed the textures whose user count fell to zero; the ones
            // left are destroyed here.
            for (Long texture : textures.values()) {
              FilamentBridge.nDestroyTexture(context, texture);
            }
            textures.clear();
            FilamentBridge.nDestroy(context);
            context = 0;
          } finally {
            done.countDown();
          }
        }
      });
    // The caller waits, up to 10 seconds for the command and 5 for the thread, only when the
    // thread runs and initialization has finished; otherwise dispose returns and the command runs
    // whenever the thread reaches it.
    if (this.renderThread.isAlive() && this.initialized.getCount() == 0) {
      try {
        // waits for the release of native resources done by the render thread
        done.await(10, TimeUnit.SECONDS);
        this.renderThread.join(5000);
      } catch (InterruptedException ex) {
        Thread.currentThread().interrupt();
      }
    }
    // Without a frame, paintComponent falls back to filling the background.
    synchronized (this.frameLock) {
      this.frame = null;
    }
    this.stats.close();
  }

  boolean isRenderThreadAlive() {
    return this.renderThread.isAlive();
  }

  /**
   * Total parts over all owners, counted on the EDT side.
   */
  int getPartCount() {
    int count = 0;
    for (List<Part> list : this.parts.values()) {
      count += list.size();
    }
    return count;
  }

  int getOwnerCount() {
    return this.parts.size();
  }

  // Extraction -------------------------------------------------------------

  private void rebuildAll(Node walls) {
    // The item map is inverted so extraction can switch the owner when it meets an item's node;
    // anything else under the walls stays with GROUND_OWNER.
    Map<Node, Selectable> nodeOwners = new IdentityHashMap<Node, Selectable>();
    for (Map.Entry<Selectable, ? extends Node> e : this.homeObjects.entrySet()) {
      nodeOwners.put(e.getValue(), e.getKey());
    }
    Map<Object, List<Part>> extracted = new IdentityHashMap<Object, List<Part>>();
    extract(walls, new Transform3D(), GROUND_OWNER, nodeOwners, extracted);
    // One replacement per owner found in this walk; owners absent from the walk keep the parts
    // they had.
    for (Map.Entry<Object, List<Part>> e : extracted.entrySet()) {
      replaceParts(e.getKey(), e.getValue());
    }
  }

  /**
   * Each item is re-extracted alone, with no owner map, so all its geometry stays under that item,
   * and an item without a node loses its parts. reconcile then handles items added or removed
   * elsewhere, and markEdit ties the stamp to the latest revision; a stamp of 0 is not measured.
   */
  void objectsUpdated(Collection<? extends Selectable> items, long stamp) {
    if (this.disposed) {
      return;
    }
    Map<Node, Selectable> noOwners = Collections.emptyMap();
    for (Selectable item : items) {
      Node node = this.homeObjects.get(item);
      if (node == null) {
        replaceParts(item, Collections.<Part>emptyList());
        continue;
      }
      Map<Object, List<Part>> extracted = new IdentityHashMap<Object, List<Part>>();
      // Seeding an empty list makes an item whose node yields no geometry get its parts removed;
      // without it, get would return null.
      extracted.put(item, new ArrayList<Part>());
      extract(node, new Transform3D(), item, noOwners, extracted);
      replaceParts(item, extracted.get(item));
    }
    reconcile();
    markEdit(stamp);
  }

  /**
   * Aligns the parts with the home objects: removes the parts of owners that left the scene
   * and extracts the objects that have no parts yet.
   */
  void reconcile() {
    // Removes owners no longer in homeObjects and extracts items that have no parts. An item whose
    // node yields no geometry is never stored, so each reconcile extracts it again.
    if (this.disposed) {
      return;
    }

    // The key set is copied because replaceParts removes entries while the loop runs.
    for (Object owner : new ArrayList<Object>(this.parts.keySet())) {
      if (owner != GROUND_OWNER && !this.homeObjects.containsKey(owner)) {
        replaceParts(owner, Collections.<Part>emptyList());
      }
    }
    Map<Node, Selectable> noOwners = Collections.emptyMap();
    for (Map.Entry<Selectable, ? extends Node> e : this.homeObjects.entrySet()) {
      if (!this.parts.containsKey(e.getKey())) {
        Map<Object, List<Part>> extracted = new IdentityHashMap<Object, List<Part>>();
        extracted.put(e.getKey(), new ArrayList<Part>());
        extract(e.getValue(), new Transform3D(), e.getKey(), noOwners, extracted);
        replaceParts(e.getKey(), extracted.get(e.getKey()));
      }
    }
  }

  /** Pending change of the scene (EDT), to be measured when the registration is exhibited. */
  private void markEdit(long stamp) {
    // The stamp is tied to the revision of every replacement queued so far; paintComponent reports
    // the latency once a frame with that revision has been painted. A later edit replaces a stamp
    // still pending.
    if (stamp != 0) {
      this.pendingEditStamp = stamp;
      this.pendingEditRevision = this.sceneRevision;
    }
  }

  /**
   * Replaces the parts of an owner. The native geometry of an old part is reused by a new part
   * with the same geometry key and vertex count, without rebuilding its vertex buffer.
   */
  private void replaceParts(Object owner, List<Part> newParts) {
    // The EDT side swaps the owner's entry (an empty list removes it) and bumps sceneRevision. The
    // queued command then builds the native objects. For example, a moved item extracted again
    // from the same GeometryArray with 36 vertices keeps its vertex buffer and only gets a new
    // renderable.
    final List<Part> oldParts = this.parts.remove(owner);
    if (!newParts.isEmpty()) {
      this.parts.put(owner, newParts);
    }
    // The command works on its own copy of the list stored in `parts`.
    final List<Part> created = new ArrayList<Part>(newParts);
    final long revision = ++this.sceneRevision;
    this.commands.add(new Runnable() {
        public void run() {
          if (context == 0) {
            return;
          }
          Map<Object, Part> reusable = new IdentityHashMap<Object, Part>();
          if (oldParts != null) {
            for (Part old : oldParts) {
              // Only the first old part with a live geometry per key is offered; any others with
              // the same key are destroyed with the rest below.
              if (old.geometry != 0 && !reusable.containsKey(old.geometryKey)) {
                reusable.put(old.geometryKey, old);
              }
            }
          }
          for (Part part : created) {
            // Removing the entry hands each old handle to at most one new part.
            Part old = reusable.remove(part.geometryKey);
            if (old != null && old.vertexCount == part.vertexCount
                && part.geometryKey != null) {
              part.geometry = old.geometry;
              // The old part gives up its handle, so destroyPart below leaves the shared geometry
              // alone.
              old.geometry = 0;
            } else {
              // an old part that can't be reused stays available on its key for the next parts
              if (old != null) {
                reusable.put(old.geometryKey, old);
              }
              // A new vertex buffer from the part's flat position, normal and UV arrays.
              part.geometry = FilamentBridge.nCreateGeometry(context, part.positions,
                  part.normals, part.uvs, part.vertexCount);
            }
            // materials and renderables are created here, in the command thread
            part.materialInstance = createMaterial(part.material);
            part.entity = FilamentBridge.nCreateRenderable(context, part.geometry,
                part.materialInstance, part.matrix, part.localBounds, part.material.transparent);
          }
          // Old parts are destroyed after the new materials were created, so a texture shared by
          // old and new parts has its user count raised before it is lowered and is not destroyed
          // and uploaded again.
          if (oldParts != null) {
            for (Part old : oldParts) {
              destroyPart(old);
            }
          }
          renderedRevision = Math.max(renderedRevision, 0);
          // Recorded so the next frame can report which replacements it shows.
          appliedRevision = revision;
          dirty = true;
        }
      });
  }

  /**
   * Releases the entity, the material instance and its texture reference, then the geometry,
   * zeroing each handle, so a second call does nothing. The texture is released only when a
   * material instance existed, which matches the count taken in createMaterial.
   */
  private void destroyPart(Part part) {
    if (part.entity != 0) {
      FilamentBridge.nDestroyRenderable(this.context, part.entity);
      part.entity = 0;
    }
    if (part.materialInstance != 0) {
      FilamentBridge.nDestroyMaterial(this.context, part.materialInstance);
      part.materialInstance = 0;
      releaseTexture(part.material.texture);
    }
    if (part.geometry != 0) {
      FilamentBridge.nDestroyGeometry(this.context, part.geometry);
      part.geometry = 0;
    }
  }

  /**
   * Textures are uploaded once per image identity and counted in textureUsers; each material that
   * uses one raises the count, including the first.
   */
  private long createMaterial(MaterialKey key) {
    long textureHandle = 0;
    if (key.texture != null && key.textureImage != null) {
      Long texture = this.textures.get(key.texture);
      if (texture == null) {
        BufferedImage image = key.textureImage;
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        // For example, with a height of 4, output row 0 is image row 3 and output row 3 is image
        // row 0; getRGB gives ARGB ints.
        for (int y = 0; y < height; y++) {
          // the engine expects the rows of the texture from bottom to top
          image.getRGB(0, height - 1 - y, width, 1, pixels, y * width, width);
        }
        texture = FilamentBridge.nCreateTexture(this.context, width, height, pixels);
        this.textures.put(key.texture, texture);
        this.textureUsers.put(key.texture, new int[] {0});
      }
      this.textureUsers.get(key.texture)[0]++;
      textureHandle = texture;
    }
    return FilamentBridge.nCreateMaterial(this.context, key.transparent,
        key.r, key.g, key.b, key.a, key.roughness, 0.0f, textureHandle, key.culling);
  }

  /**
   * Lowers the user count of the image's texture and destroys it when the count reaches zero; a
   * null image or one without a count does nothing.
   */
  private void releaseTexture(Object image) {
    if (image == null) {
      return;
    }
    int[] users = this.textureUsers.get(image);
    if (users == null || --users[0] > 0) {
      return;
    }
    Long texture = this.textures.remove(image);
    this.textureUsers.remove(image);
    if (texture != null) {
      FilamentBridge.nDestroyTexture(this.context, texture);
    }
  }

  /** Walks the static graph, accumulating world transformations and ownership labels. */
  private void extract(Node node, Transform3D transform, Object owner,
                       Map<Node, Selectable> nodeOwners, Map<Object, List<Part>> output) {
    // The owner changes when the node is an item's node and stays for all its descendants.
    // Transforms accumulate from parent to child, switches keep only their selected children,
    // links follow their shared group, and any other node adds nothing.
    Selectable itemOwner = nodeOwners.get(node);
    if (itemOwner != null) {
      owner = itemOwner;
    }
    if (node instanceof Background || node instanceof Light) {
      // backgrounds and lights bring no geometry
    } else if (node instanceof Shape3D) {
      Shape3D shape = (Shape3D)node;
      Appearance appearance = shape.getAppearance();
      if (appearance != null) {
        RenderingAttributes rendering = appearance.getRenderingAttributes();
        if (rendering != null && !rendering.getVisible()) {
          // invisible shape
          return;
        }
      }
      // Each geometry of a shape becomes its own part with the shape's appearance and the
      // accumulated transform.
      for (int g = 0; g < shape.numGeometries(); g++) {
        Geometry geometry = shape.getGeometry(g);
        if (!(geometry instanceof GeometryArray)) {
          // unsupported geometry types are counted as uncovered
          if (geometry != null) {
            this.uncoveredGeometries++;
          }
          continue;
        }
        Part part = createPart((GeometryArray)geometry, appearance, transform);
        if (part != null) {
          List<Part> list = output.get(owner);
          if (list == null) {
            output.put(owner, list = new ArrayList<Part>());
          }
          list.add(part);
        }
      }
    } else if (node instanceof Link) {
      // The shared group is walked with the link's transform and owner, so each link gets its own
      // parts.
      Object sharedGroup = ((Link)node).getSharedGroup();
      if (sharedGroup != null) {
        extract((Node)sharedGroup, transform, owner, nodeOwners, output);
      }
    } else if (node instanceof Group) {
      Transform3D childTransform = transform;
      if (node instanceof TransformGroup) {
        Transform3D localTransform = new Transform3D();
        ((TransformGroup)node).getTransform(localTransform);
        // A copy keeps this group's transform away from siblings; child = parent × local. For
        // example, a parent translation of (100,0,0) and a local 90° turn about Y take point
        // (1,0,0) to (0,0,-1) and then to (100,0,-1).
        childTransform = new Transform3D(transform);
        childTransform.mul(localTransform);
      }
      Group group = (Group)node;
      if (node instanceof Switch) {
        Switch switcher = (Switch)node;
        // CHILD_NONE keeps nothing, CHILD_ALL everything, CHILD_MASK the children whose bit is
        // set, and any other value the child with that index.
        int which = switcher.getWhichChild();
        for (int i = 0; i < group.numChildren(); i++) {
          boolean wanted;
          if (which == Switch.CHILD_NONE) {
            wanted = false;
          } else if (which == Switch.CHILD_ALL) {
            wanted = true;
          } else if (which == Switch.CHILD_MASK) {
            wanted = switcher.getChildMask().get(i);
          } else {
            wanted = which == i;
          }
          if (wanted) {
            extract(group.getChild(i), childTransform, owner, nodeOwners, output);
          }
        }
      } else {
        for (int i = 0; i < group.numChildren(); i++) {
          extract(group.getChild(i), childTransform, owner, nodeOwners, output);
        }
      }
    }
  }

  /**
   * Returns null for a geometry that throws while being read (counted as uncovered), one
   * triangulate rejects, or one with no triangles. The Transform3D rows are stored column by
   * column for the engine, so translation x, at row-major index 3, ends at model[12].
   */
  private Part createPart(GeometryArray geometry, Appearance appearance, Transform3D transform) {
    float[][] mesh;
    try {
      mesh = triangulate(geometry, appearance);
    } catch (RuntimeException ex) {
      // a geometry that can't be read is counted as uncovered
      this.uncoveredGeometries++;
      return null;
    }
    if (mesh == null) {
      return null;
    }
    // The triangulated arrays hold one entry per triangle corner, so this count is a multiple of
    // 3.
    int vertexCount = mesh[0].length / 3;
    if (vertexCount == 0) {
      return null;
    }
    double[] world = new double[16];
    transform.get(world);
    float[] model = new float[16];
    for (int row = 0; row < 4; row++) {
      for (int column = 0; column < 4; column++) {
        model[column * 4 + row] = (float)world[row * 4 + column];
      }
    }
    return new Part(geometry, mesh[0], mesh[1], mesh[2], vertexCount, model,
        createMaterialKey(appearance));
  }

  /**
   * Defaults are opaque gray 0.8, roughness 0.85 and back-face culling. A Material's diffuse color
   * wins over ColoringAttributes, and the image of a texture may force white and transparency.
   * Shininess maps to roughness as sqrt(2/(s+2))×2 limited to 0.15–0.9; shininess 64 gives 0.348,
   * shininess 1 gives 0.9.
   */
  private MaterialKey createMaterialKey(Appearance appearance) {
    float r = 0.8f, g = 0.8f, b = 0.8f, a = 1.0f, roughness = 0.85f;
    boolean transparent = false;
    int culling = PolygonAttributes.CULL_BACK;
    Object textureKey = null;
    BufferedImage textureImage = null;
    if (appearance != null) {
      Material material = appearance.getMaterial();
      if (material != null) {
        Color3f diffuse = new Color3f();
        material.getDiffuseColor(diffuse);
        r = diffuse.x;
        g = diffuse.y;
        b = diffuse.z;
        Color3f specular = new Color3f();
        material.getSpecularColor(specular);
        float shininess = material.getShininess();
        float specIntensity = Math.max(specular.x, Math.max(specular.y, specular.z));
        if (specIntensity < 0.05f) {
          // materials without specular highlights get a matte roughness
          roughness = 0.9f;
        } else {
          roughness = (float)Math.max(0.15, Math.min(0.9, Math.sqrt(2.0f / (shininess + 2.0f)) * 2.0));
        }
      } else {
        ColoringAttributes colors = appearance.getColoringAttributes();
        if (colors != null) {
          Color3f color = new Color3f();
          colors.getColor(color);
          r = color.x;
          g = color.y;
          b = color.z;
        }
      }
      // Transparency counts only with a mode other than NONE and a value above 0; a value of 0.3
      // gives alpha 0.7.
      TransparencyAttributes transparency = appearance.getTransparencyAttributes();
      if (transparency != null && transparency.getTransparencyMode() != TransparencyAttributes.NONE
          && transparency.getTransparency() > 0) {
        a = 1.0f - transparency.getTransparency();
        transparent = true;
      }
      PolygonAttributes polygon = appearance.getPolygonAttributes();
      if (polygon != null) {
        culling = polygon.getCullFace();
      }
      // Only level 0 of an ImageComponent2D is used; the component itself is the texture key, so
      // parts sharing it share one engine texture.
      Texture texture = appearance.getTexture();
      if (texture != null && texture.getImage(0) instanceof ImageComponent2D) {
        ImageComponent2D imageComponent = (ImageComponent2D)texture.getImage(0);
        try {
          // the rendered image is used directly when it's already a BufferedImage
          RenderedImage rendered = imageComponent.getRenderedImage();
          BufferedImage image = rendered instanceof BufferedImage
              ? (BufferedImage)rendered : imageComponent.getImage();
          if (image != null) {
            textureKey = imageComponent;
            textureImage = scaleTexture(image);
            // the texture replaces a missing or whitish diffuse color
            if (material(appearance) == null || isWhiteish(r, g, b)) {
              r = g = b = 1.0f;
            }
            // An image with alpha makes the part transparent whenever the transparency mode is not
            // NONE, even with a transparency value of 0.
            if (image.getColorModel().hasAlpha()
                && transparency != null
                && transparency.getTransparencyMode() != TransparencyAttributes.NONE) {
              transparent = true;
            }
          }
        } catch (RuntimeException ex) {
          this.uncoveredGeometries++;
        }
      }
    }
    return new MaterialKey(transparent, r, g, b, a, roughness, textureKey, textureImage, culling);
  }

  private static Material material(Appearance appearance) {
    return appearance.getMaterial();
  }

  /**
   * Each channel must be strictly above 0.5; (0.5, 1, 1) does not qualify.
   */
  private static boolean isWhiteish(float r, float g, float b) {
    return r > 0.5f && g > 0.5f && b > 0.5f;
  }

  /**
   * Images within the limit are returned as they are. Larger ones get their longest side scaled to
   * 2048, truncated and at least 1: 3000x100 gives ratio 0.6827 and a 2048x68 ARGB image.
   */
  private static BufferedImage scaleTexture(BufferedImage image) {
    int width = image.getWidth();
    int height = image.getHeight();
    if (width <= MAX_TEXTURE_SIZE && height <= MAX_TEXTURE_SIZE) {
      return image;
    }
    double ratio = (double)MAX_TEXTURE_SIZE / Math.max(width, height);
    BufferedImage scaled = new BufferedImage(Math.max(1, (int)(width * ratio)),
        Math.max(1, (int)(height * ratio)), BufferedImage.TYPE_INT_ARGB);
    Graphics2D g2 = scaled.createGraphics();
    g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
    g2.drawImage(image, 0, 0, scaled.getWidth(), scaled.getHeight(), null);
    g2.dispose();
    return scaled;
  }

  /**
   * Converts any geometry array in triangles with position, normal and UV.
   * Returns <code>null</code> when the geometry has no coordinates or an unsupported primitive.
   */
  private float[][] triangulate(GeometryArray geometry, Appearance appearance) {
    // Reads positions, normals and texture set 0, then expands them into flat arrays with one
    // entry per triangle corner. Generated object-linear coordinates replace stored UVs, a texture
    // transform is then applied, and flat normals are computed when the geometry has none.
    int format = geometry.getVertexFormat();
    if ((format & GeometryArray.COORDINATES) == 0) {
      return null;
    }
    int vertexCount = geometry.getVertexCount();
    float[] coordinates = readCoordinates(geometry, format, vertexCount);
    float[] normals = (format & GeometryArray.NORMALS) != 0
        ? readNormals(geometry, format, vertexCount) : null;
    float[] texture = (format & (GeometryArray.TEXTURE_COORDINATE_2 | GeometryArray.TEXTURE_COORDINATE_3
        | GeometryArray.TEXTURE_COORDINATE_4)) != 0
        ? readTexCoords(geometry, format, vertexCount) : null;
    int[] vertexIndices;
    int[] normalIndices;
    int[] textureIndices;
    if (geometry instanceof IndexedGeometryArray) {
      IndexedGeometryArray indexed = (IndexedGeometryArray)geometry;
      int indexCount = indexed.getIndexCount();
      int[] indices = new int[indexCount];
      // Coordinate indices are read from index 0 over the whole index count.
      indexed.getCoordinateIndices(0, indices);
      int[] nIndices = indices;
      int[] tIndices = indices;
      // With USE_COORD_INDEX_ONLY the coordinate indices also address normals and texture
      // coordinates.
      if ((format & GeometryArray.USE_COORD_INDEX_ONLY) == 0) {
        if (normals != null) {
          nIndices = new int[indexCount];
          indexed.getNormalIndices(0, nIndices);
        }
        if (texture != null) {
          tIndices = new int[indexCount];
          indexed.getTextureCoordinateIndices(0, 0, tIndices);
        }
      }
      int[] strips = geometry instanceof IndexedGeometryStripArray
          ? stripCounts((IndexedGeometryStripArray)geometry) : null;
      int[] order = triangleOrder(geometry, indexCount, strips);
      // Points, lines and other primitives give no order and are counted as uncovered.
      if (order == null) {
        this.uncoveredGeometries++;
        return null;
      }
      vertexIndices = remap(order, indices);
      normalIndices = remap(order, nIndices);
      textureIndices = remap(order, tIndices);
    } else {
      int initialVertex;
      try {
        initialVertex = geometry.getInitialVertexIndex();
      } catch (RuntimeException ex) {
        initialVertex = 0;
      }
      int[] strips = geometry instanceof GeometryStripArray
          ? stripCounts((GeometryStripArray)geometry) : null;
      int[] order = triangleOrder(geometry, vertexCount - initialVertex, strips);
      if (order == null) {
        this.uncoveredGeometries++;
        return null;
      }
      // The order is relative to the initial vertex; the shift makes it address the coordinate
      // arrays directly.
      for (int i = 0; i < order.length; i++) {
        order[i] += initialVertex;
      }
      vertexIndices = order;
      normalIndices = order;
      textureIndices = order;
    }
    int triangleVertices = vertexIndices.length;
    float[] positions = new float[triangleVertices * 3];
    float[] normalOut = new float[triangleVertices * 3];
    float[] uvOut = new float[triangleVertices * 2];
    TexCoordGeneration generation = appearance != null ? appearance.getTexCoordGeneration() : null;
    Vector4f uPlane = null;
    Vector4f vPlane = null;
    // Only OBJECT_LINEAR generation is used; any other mode falls back to the stored coordinates.
    if (generation != null && generation.getGenMode() == TexCoordGeneration.OBJECT_LINEAR) {
      uPlane = new Vector4f();
      vPlane = new Vector4f();
      generation.getPlaneS(uPlane);
      generation.getPlaneT(vPlane);
    }
    Transform3D uvTransform = null;
    TextureAttributes textureAttributes = appearance != null ? appearance.getTextureAttributes() : null;
    if (textureAttributes != null) {
      uvTransform = new Transform3D();
      textureAttributes.getTextureTransform(uvTransform);
    }
    // Left at zero without TextureAttributes, but then uvTransform is null and the matrix is not
    // read.
    double[] uvMatrix = new double[16];
    if (uvTransform != null) {
      uvTransform.get(uvMatrix);
    }
    // Components per coordinate come from the array length; 24 floats for 8 vertices gives 3, of
    // which the first two are used.
    int textureComponents = texture != null
        ? texture.length / Math.max(1, vertexCount) : 0;
    for (int i = 0; i < triangleVertices; i++) {
      int v = vertexIndices[i];
      positions[i * 3] = coordinates[v * 3];
      positions[i * 3 + 1] = coordinates[v * 3 + 1];
      positions[i * 3 + 2] = coordinates[v * 3 + 2];
      if (normals != null) {
        int n = normalIndices[i];
        normalOut[i * 3] = normals[n * 3];
        normalOut[i * 3 + 1] = normals[n * 3 + 1];
        normalOut[i * 3 + 2] = normals[n * 3 + 2];
      }
      float u = 0f;
      float w = 0f;
      if (uPlane != null) {
        // Object-linear coordinates are plane equations on the local position: u = S·(x, y, z, 1)
        // and v = T·(x, y, z, 1).
        u = uPlane.x * positions[i * 3] + uPlane.y * positions[i * 3 + 1]
            + uPlane.z * positions[i * 3 + 2] + uPlane.w;
        w = vPlane.x * positions[i * 3] + vPlane.y * positions[i * 3 + 1]
            + vPlane.z * positions[i * 3 + 2] + vPlane.w;
      } else if (texture != null) {
        int t = textureIndices[i];
        u = texture[t * textureComponents];
        w = texture[t * textureComponents + 1];
      }
      // The 2D affine part of the texture transform: u' = m00·u + m01·v + m03; a translation of
      // 0.5 along u moves 0.2 to 0.7.
      if (uvTransform != null) {
        float tu = (float)(uvMatrix[0] * u + uvMatrix[1] * w + uvMatrix[3]);
        float tw = (float)(uvMatrix[4] * u + uvMatrix[5] * w + uvMatrix[7]);
        u = tu;
        w = tw;
      }
      uvOut[i * 2] = u;
      uvOut[i * 2 + 1] = w;
    }
    if (normals == null) {
      // flat normal per triangle when the geometry has no normals
      for (int i = 0; i + 2 < triangleVertices; i += 3) {
        float ux = positions[(i + 1) * 3] - positions[i * 3];
        float uy = positions[(i + 1) * 3 + 1] - positions[i * 3 + 1];
        float uz = positions[(i + 1) * 3 + 2] - positions[i * 3 + 2];
        float vx = positions[(i + 2) * 3] - positions[i * 3];
        float vy = positions[(i + 2) * 3 + 1] - positions[i * 3 + 1];
        float vz = positions[(i + 2) * 3 + 2] - positions[i * 3 + 2];
        // Cross product of the two edges from the first corner: corners (0,0,0), (1,0,0), (0,1,0)
        // give (0,0,1). A degenerate triangle yields zero length and gets (0,1,0).
        float cx = uy * vz - uz * vy;
        float cy = uz * vx - ux * vz;
        float cz = ux * vy - uy * vx;
        float length = (float)Math.sqrt(cx * cx + cy * cy + cz * cz);
        if (length > 0) {
          cx /= length;
          cy /= length;
          cz /= length;
        } else {
          cy = 1f;
        }
        for (int j = 0; j < 3; j++) {
          normalOut[(i + j) * 3] = cx;
          normalOut[(i + j) * 3 + 1] = cy;
          normalOut[(i + j) * 3 + 2] = cz;
        }
      }
    }
    return new float[][] { positions, normalOut, uvOut };
  }

  /**
   * Looks up each order position in an index buffer: indices {7,3,9,4} with the quad order
   * {0,1,2,0,2,3} give {7,3,9,7,9,4}.
   */
  private static int[] remap(int[] order, int[] indices) {
    int[] result = new int[order.length];
    for (int i = 0; i < order.length; i++) {
      result[i] = indices[order[i]];
    }
    return result;
  }

  /**
   * One vertex count per strip, in strip order.
   */
  private static int[] stripCounts(GeometryStripArray geometry) {
    int[] buffer = new int[geometry.getNumStrips()];
    geometry.getStripVertexCounts(buffer);
    return buffer;
  }

  /**
   * One index count per strip, in strip order.
   */
  private static int[] stripCounts(IndexedGeometryStripArray geometry) {
    int[] buffer = new int[geometry.getNumStrips()];
    geometry.getStripIndexCounts(buffer);
    return buffer;
  }

  /** Decomposes the primitive triangles into vertex index triplets. */
  private static int[] triangleOrder(GeometryArray geometry, int vertexCount, int[] stripCounts) {
    // Returns positions relative to the first vertex, three per triangle, or null for other
    // primitives. Trailing vertices that cannot complete a triangle or quad are dropped: 8
    // triangle vertices give 6 entries, 10 quad vertices give 2 quads and 12 entries.
    if (geometry instanceof TriangleArray || geometry instanceof IndexedTriangleArray) {
      int count = vertexCount - vertexCount % 3;
      int[] order = new int[count];
      for (int i = 0; i < order.length; i++) {
        order[i] = i;
      }
      return order;
    }
    if (geometry instanceof QuadArray || geometry instanceof IndexedQuadArray) {
      int quadCount = vertexCount / 4;
      int[] order = new int[quadCount * 6];
      for (int q = 0; q < quadCount; q++) {
        int base = q * 4;
        // Each quad becomes the triangles 0-1-2 and 0-2-3.
        System.arraycopy(new int[] {base, base + 1, base + 2, base, base + 2, base + 3}, 0, order, q * 6, 6);
      }
      return order;
    }
    if (geometry instanceof TriangleStripArray || geometry instanceof IndexedTriangleStripArray) {
      List<Integer> order = new ArrayList<Integer>();
      int offset = 0;
      for (int stripCount : stripCounts) {
        // A strip of 5 gives (0,1,2), (2,1,3), (2,3,4); a strip shorter than 3 adds nothing but
        // still moves the offset.
        for (int i = 0; i + 2 < stripCount; i++) {
          if ((i % 2) == 0) {
            order.add(offset + i);
            order.add(offset + i + 1);
            order.add(offset + i + 2);
          } else {
            // the alternation of the strip inverts the winding
            order.add(offset + i + 1);
            order.add(offset + i);
            order.add(offset + i + 2);
          }
        }
        offset += stripCount;
      }
      return toArray(order);
    }
    if (geometry instanceof TriangleFanArray || geometry instanceof IndexedTriangleFanArray) {
      List<Integer> order = new ArrayList<Integer>();
      int offset = 0;
      for (int stripCount : stripCounts) {
        // A fan of 5 gives (0,1,2), (0,2,3), (0,3,4), all sharing the fan's first vertex.
        for (int i = 1; i + 1 < stripCount; i++) {
          order.add(offset);
          order.add(offset + i);
          order.add(offset + i + 1);
        }
        offset += stripCount;
      }
      return toArray(order);
    }
    return null;
  }

  private static int[] toArray(List<Integer> list) {
    int[] array = new int[list.size()];
    for (int i = 0; i < array.length; i++) {
      array[i] = list.get(i);
    }
    return array;
  }

  /**
   * By-reference data is taken from the interleaved array or else from the first of the float,
   * double and Point3f references that is set; otherwise the coordinates are copied from vertex 0.
   */
  private static float[] readCoordinates(GeometryArray geometry, int format, int vertexCount) {
    if ((format & GeometryArray.BY_REFERENCE) != 0) {
      if ((format & GeometryArray.INTERLEAVED) != 0) {
        return interleaved(geometry, format, vertexCount, 0);
      }
      float[] coordinates = geometry.getCoordRefFloat();
      if (coordinates != null) {
        return coordinates;
      }
      double[] doubles = geometry.getCoordRefDouble();
      if (doubles != null) {
        float[] converted = new float[doubles.length];
        for (int i = 0; i < doubles.length; i++) {
          converted[i] = (float)doubles[i];
        }
        return converted;
      }
      Point3f[] points = geometry.getCoordRef3f();
      float[] buffer = new float[points.length * 3];
      for (int i = 0; i < points.length; i++) {
        buffer[i * 3] = points[i].x;
        buffer[i * 3 + 1] = points[i].y;
        buffer[i * 3 + 2] = points[i].z;
      }
      return buffer;
    }
    // Copies vertexCount points of three floats each from vertex 0.
    float[] coordinates = new float[vertexCount * 3];
    geometry.getCoordinates(0, coordinates);
    return coordinates;
  }

  /**
   * Same lookup as readCoordinates: interleaved array, then float references, then Vector3f
   * references, or a copy from vertex 0.
   */
  private static float[] readNormals(GeometryArray geometry, int format, int vertexCount) {
    if ((format & GeometryArray.BY_REFERENCE) != 0) {
      if ((format & GeometryArray.INTERLEAVED) != 0) {
        return interleaved(geometry, format, vertexCount, 1);
      }
      float[] normals = geometry.getNormalRefFloat();
      if (normals != null) {
        return normals;
      }
      Vector3f[] vectors = geometry.getNormalRef3f();
      float[] buffer = new float[vectors.length * 3];
      for (int i = 0; i < vectors.length; i++) {
        buffer[i * 3] = vectors[i].x;
        buffer[i * 3 + 1] = vectors[i].y;
        buffer[i * 3 + 2] = vectors[i].z;
      }
      return buffer;
    }
    float[] normals = new float[vertexCount * 3];
    geometry.getNormals(0, normals);
    return normals;
  }

  /**
   * Reads texture set 0 with 2, 3 or 4 components per vertex; by-reference geometry without a
   * float array gets zeros, so its UVs come out as 0.
   */
  private static float[] readTexCoords(GeometryArray geometry, int format, int vertexCount) {
    int components = (format & GeometryArray.TEXTURE_COORDINATE_4) != 0 ? 4
        : (format & GeometryArray.TEXTURE_COORDINATE_3) != 0 ? 3 : 2;
    if ((format & GeometryArray.BY_REFERENCE) != 0) {
      if ((format & GeometryArray.INTERLEAVED) != 0) {
        return interleaved(geometry, format, vertexCount, 2);
      }
      float[] texture = geometry.getTexCoordRefFloat(0);
      return texture != null ? texture : new float[vertexCount * components];
    }
    float[] texture = new float[vertexCount * components];
    geometry.getTextureCoordinates(0, 0, texture);
    return texture;
  }

  /**
   * Each interleaved vertex holds, in order, texture coordinates for every set, the color, the
   * normal and the position. With two texture components in one set, normals and coordinates, the
   * stride is 8, normals start at 2 and the position at 5; a texture request copies only the first
   * set.
   */
  private static float[] interleaved(GeometryArray geometry, int format, int vertexCount, int wanted) {
    float[] source = geometry.getInterleavedVertices();
    int textureComponents = (format & GeometryArray.TEXTURE_COORDINATE_4) != 0 ? 4
        : (format & GeometryArray.TEXTURE_COORDINATE_3) != 0 ? 3
            : (format & GeometryArray.TEXTURE_COORDINATE_2) != 0 ? 2 : 0;
    int textureSets = textureComponents > 0 ? geometry.getTexCoordSetCount() : 0;
    // Four color floats are counted only when every bit of COLOR_4 is set; otherwise three when a
    // COLOR_3 bit is set.
    int colorComponents = (format & GeometryArray.COLOR_4) == GeometryArray.COLOR_4 ? 4
        : (format & GeometryArray.COLOR_3) != 0 ? 3 : 0;
    int normalComponents = (format & GeometryArray.NORMALS) != 0 ? 3 : 0;
    int stride = textureComponents * textureSets + colorComponents + normalComponents + 3;
    // interleaved order: texture coordinates, colors, normals, coordinates
    int offset = wanted == 2 ? 0
        : wanted == 1 ? textureComponents * textureSets + colorComponents
            : textureComponents * textureSets + colorComponents + normalComponents;
    int count = wanted == 0 ? 3 : wanted == 1 ? 3 : textureComponents;
    float[] result = new float[vertexCount * count];
    for (int i = 0; i < vertexCount; i++) {
      System.arraycopy(source, i * stride + offset, result, i * count, count);
    }
    return result;
  }

  // Camera -----------------------------------------------------------------

  /** Version of the current camera: projections for overlays. */
  final static class CameraState {
    /**
     * Camera-to-world matrix; entries 12–14 are the camera position used by ray and getShadowFar.
     */
    final double[] model;     // column major
    /**
     * Inverse of model, used by project to bring world points into camera space, where the camera
     * looks along -Z.
     */
    final double[] world2cam; // column major
    final double fovH;        // horizontal field of vision, in radians
    final double near;
    final double far;
    final int width;
    final int height;
    /**
     * One more than the previous state's, starting at 1, so ProjectionSnapshot users can tell
     * camera changes apart.
     */
    final long revision;

    CameraState(double[] model, double[] world2cam, double fovH, double near, double far,
                int width, int height, long revision) {
      this.model = model;
      this.world2cam = world2cam;
      this.fovH = fovH;
      this.near = near;
      this.far = far;
      this.width = width;
      this.height = height;
      this.revision = revision;
    }

    /** Screen projection (top-left origin) or <code>null</code> if it is behind camera. */
    double[] project(double xCm, double yCm, double zCm) {
      // A point on or behind the camera plane gives null. With width 800 and fovH of 90°, the
      // focal length is 400, so camera point (100, 50, -200) lands at x 600 and 100 pixels above
      // the center; the third value is the depth.
      double[] m = this.world2cam;
      double vx = m[0] * xCm + m[4] * yCm + m[8] * zCm + m[12];
      double vy = m[1] * xCm + m[5] * yCm + m[9] * zCm + m[13];
      double vz = m[2] * xCm + m[6] * yCm + m[10] * zCm + m[14];
      if (vz >= -1e-6) {
        return null;
      }
      // The same focal length serves both axes, so pixels are square and the vertical angle
      // follows from the height.
      double focal = this.width / 2.0 / Math.tan(this.fovH / 2);
      double sx = this.width / 2.0 + focal * vx / -vz;
      double sy = this.height / 2.0 - focal * vy / -vz;
      return new double[] {sx, sy, -vz};
    }

    /** Ray from the camera through a pixel: origin and unit direction, in world coordinates. */
    double[][] ray(double sx, double sy) {
      // Inverse of project: the pixel becomes the camera-space direction (dx, dy, -1), is rotated
      // into world space by the model's 3x3 part and normalized. The center pixel gives the
      // model's -Z axis.
      double focal = this.width / 2.0 / Math.tan(this.fovH / 2);
      double dirX = (sx - this.width / 2.0) / focal;
      double dirY = -(sy - this.height / 2.0) / focal;
      double[] dir = new double[] {dirX, dirY, -1};
      double[] m = this.model;
      double[] origin = new double[] {m[12], m[13], m[14]};
      double[] world = new double[] {m[0] * dir[0] + m[4] * dir[1] + m[8] * dir[2],
          m[1] * dir[0] + m[5] * dir[1] + m[9] * dir[2],
          m[2] * dir[0] + m[6] * dir[1] + m[10] * dir[2]};
      double length = Math.sqrt(world[0] * world[0] + world[1] * world[1] + world[2] * world[2]);
      world[0] /= length;
      world[1] /= length;
      world[2] /= length;
      return new double[][] {origin, world};
    }
  }

  /**
   * Builds the camera-to-world matrix from the home camera, publishes the new CameraState at once
   * for picking and overlays, then queues a command that resizes the engine and moves its camera.
   * Revisions continue from the previous state.
   */
  void updateCamera() {
    Camera camera = this.home.getCamera();
    final int width = Math.max(1, getWidth());
    final int height = Math.max(1, getHeight());
    double yaw = camera.getYaw();
    double pitch = camera.getPitch();
    Transform3D rotation = new Transform3D();
    // The yaw turn about the vertical axis is applied after the pitch turn about X, since mul
    // appends the pitch on the right.
    rotation.rotY(-yaw + Math.PI);
    Transform3D up = new Transform3D();
    up.rotX(-pitch);
    rotation.mul(up);
    Transform3D model = new Transform3D();
    // The home's z becomes the scene's vertical y.
    model.setTranslation(new Vector3d(camera.getX(), camera.getZ(), camera.getY()));
    model.mul(rotation);
    double[] modelMatrix = new double[16];
    model.get(modelMatrix);
    double[] modelColumn = transpose(modelMatrix);
    Transform3D view = new Transform3D(model);
    view.invert();
    double[] world2cam = new double[16];
    view.get(world2cam);
    double fov = camera.getFieldOfView();
    if (fov == 0) {
      fov = 1.0995574287564276; // default field of view
    }
    // Near plane: 2.5, or elevation/400 above 1000, so an elevation of 2000 gives 5. The far plane
    // is at least 1e6; near 2.5 gives 1.25e6.
    double nearCm = camera.getZ() > 1000 ? camera.getZ() / 400 : 2.5;
    final double far = Math.max(1e6, nearCm * 500000);
    long revision = this.cameraState == null ? 0 : this.cameraState.revision;
    final CameraState state = new CameraState(modelColumn, transpose(world2cam),
        fov, nearCm, far, width, height, revision + 1);
    this.cameraState = state;
    this.commands.add(new Runnable() {
        public void run() {
          if (context == 0) {
            return;
          }
          // The engine viewport takes the state's size, the same size freeFrame gives the next
          // image, so pixel reads match the image.
          FilamentBridge.nResize(context, state.width, state.height);
          FilamentBridge.nSetCamera(context, state.model, Math.toDegrees(state.fovH), state.near, state.far);
          appliedCameraState = state;
          if (solarStudy != null) {
            // the shadow range depends on the camera position
            applySun();
          }
          dirty = true;
        }
      });
  }

  /**
   * Announces that the environment — sky, light and sun — changed.
   */
  void updateEnvironment() {
    // The command applies the sky, light and any active sun from the home at the time it runs.
    this.commands.add(new Runnable() {
        public void run() {
          if (context == 0) {
            return;
          }
          applyEnvironment();
          dirty = true;
        }
      });
  }

  /**
   * Sets the sun configuration, or <code>null</code> to stop the solar study.
   * Turning the solar study on or off switches the environment profile.
   */
  void setSolarStudy(SolarLight state) {
    // Turning the study on or off queues a full environment update, which also applies the sun.
    // Changes within an active study are merged: at most one sun command waits in the queue, and
    // it reads the latest solarStudy when it runs. Passing null while no study is active does
    // nothing.
    SolarLight previous = this.solarStudy;
    if (this.context == 0 && state != null) {
      // before the engine exists, the initial configuration isn't measured as a change
      this.measuredSolarStamp = state.stamp;
    }
    this.solarStudy = state;
    if ((previous == null) != (state == null)) {
      // the solar study turned on or off: the whole environment changes
      updateEnvironment();
    } else if (state != null && this.solarUpdatePending.compareAndSet(false, true)) {
      // a single pending command applies the latest sun configuration
      this.commands.add(new Runnable() {
          public void run() {
            // The flag is cleared before applying, so a change that arrives during applySun queues
            // another command.
            solarUpdatePending.set(false);
            if (context == 0 || solarStudy == null) {
              return;
            }
            applySun();
            dirty = true;
          }
        });
    }
  }

  /** Whether the current solar configuration is the one of the painted frame. */
  boolean isSolarStudyActive() {
    // Identity comparison: true only after a frame rendered with this exact configuration object
    // has been painted and no failure has occurred.
    synchronized (this.frameLock) {
      return this.renderFailure == null
          && this.solarStudy != null
          && this.paintedSolarStudy == this.solarStudy;
    }
  }

  /**
   * Called only on the render thread with an existing engine. 0xRRGGBB colors become 0–1 floats
   * (0x80FF00 gives 0.502, 1, 0), and each ambient channel is raised to at least 0.5. Any profile
   * other than 0, including the solar one, turns shadows on and selects the stronger pair of light
   * values.
   */
  private void applyEnvironment() {
    HomeEnvironment environment = this.home.getEnvironment();
    int sky = environment.getSkyColor();
    int ambient = environment.getLightColor();
    float[] skyRgb = new float[] {((sky >> 16) & 0xff) / 255f, ((sky >> 8) & 0xff) / 255f, (sky & 0xff) / 255f};
    float[] ambientRgb = new float[] {((ambient >> 16) & 0xff) / 255f, ((ambient >> 8) & 0xff) / 255f,
        (ambient & 0xff) / 255f};
    // the solar study overrides the profile
    SolarLight solar = this.solarStudy;
    int effective = solar != null ? SOLAR_PROFILE : this.profile;
    boolean shadow = effective != 0;
    FilamentBridge.nSetEnvironment(this.context, skyRgb[0], skyRgb[1], skyRgb[2],
        Math.max(0.5f, ambientRgb[0]), Math.max(0.5f, ambientRgb[1]), Math.max(0.5f, ambientRgb[2]),
        0.45f, -1f, -0.6f, shadow ? 9.0f : 2.6f, shadow ? 1.4f : 1.25f, effective);
    if (solar != null) {
      applySun();
    }
  }

  /** Applies the requested sun configuration to the engine. */
  private void applySun() {
    // Reads the latest solarStudy and records it as applied, so the next frame is tagged with it.
    // Intensity is 0 at or below the horizon, 4.5 at 1.5° and 9 from 3°; the second value is 0.35
    // at -6°, 0.875 at 2° and 1.4 from 10°.
    final SolarLight state = this.solarStudy;
    this.appliedSolarStudy = state;
    if (state == null) {
      return;
    }
    float[] direction = state.direction;
    // The y component of the sun direction is the sine of its altitude; clamping keeps asin
    // defined.
    double altitude = Math.asin(Math.max(-1f, Math.min(1f, direction[1])));
    // the sun intensity rises from 0 at the horizon to its maximum at 3° of altitude,
    // and the second factor from 0.35 at -6° to 1.4 at 10°
    float intensity = 9f * (float)Math.max(0, Math.min(1, Math.toDegrees(altitude) / 3));
    float wrap = 0.35f + 1.05f * (float)Math.max(0, Math.min(1, (Math.toDegrees(altitude) + 6) / 16));
    float shadowFar = getShadowFar(state);
    FilamentBridge.nSetSun(this.context, -direction[0], -direction[1], -direction[2], intensity, wrap, shadowFar);
    // A change is measured only when no earlier one is still waiting to be painted and its stamp
    // is new; the frame that must be painted is the next serial.
    if (this.pendingSolarStamp == 0 && state.stamp != this.measuredSolarStamp) {
      // the next rendered frame is the first one showing this solar change
      this.measuredSolarStamp = state.stamp;
      this.pendingSolarSerial = this.frameSerial + 1;
      this.pendingSolarStamp = state.stamp;
    }
  }

  /** Shadow range covering the scene bounds seen from the camera. */
  private float getShadowFar(SolarLight state) {
    // Takes the distance from the camera to the farthest of the eight corners of the scene bounds,
    // times 1.15 plus 500, kept within 2000–500000. A farthest corner at 3000 gives 3950; without
    // a camera or bounds the value is 6000.
    CameraState cameraState = this.cameraState;
    float[] bounds = state.bounds;
    if (cameraState == null || bounds == null) {
      return 6000f;
    }
    double[] model = cameraState.model;
    double cx = model[12];
    double cy = model[13];
    double cz = model[14];
    double farthest = 0;
    for (int i = 0; i < 8; i++) {
      // Bits 0, 1 and 2 of i choose the minimum or maximum of x, y and z, covering the eight
      // corners.
      double dx = ((i & 1) == 0 ? bounds[0] : bounds[3]) - cx;
      double dy = ((i & 2) == 0 ? bounds[1] : bounds[4]) - cy;
      double dz = ((i & 4) == 0 ? bounds[2] : bounds[5]) - cz;
      farthest = Math.max(farthest, Math.sqrt(dx * dx + dy * dy + dz * dz));
    }
    return (float)Math.max(2000, Math.min(500000, farthest * 1.15 + 500));
  }

  // Picking ----------------------------------------------------------------

  CameraState getCameraState() {
    // Latest state from the EDT, which may be ahead of the one the engine has applied.
    return this.cameraState;
  }

  /**
   * Returns the closest item under the pixel, or null when nothing is hit or no camera exists;
   * walls owned by GROUND_OWNER are not returned.
   */
  Selectable getClosestSelectableItemAt(int x, int y) {
    double[] distance = new double[1];
    Object owner = pick(x, y, distance, null);
    return owner instanceof Selectable ? (Selectable)owner : null;
  }

  /**
   * Includes the ground parts. The distance is measured along the given direction, infinite when
   * nothing is hit; passing the best so far as the cap lets each part skip farther hits.
   */
  double intersectDistance(double[] origin, double[] direction, Collection<?> ignoredOwners) {
    double best = Double.POSITIVE_INFINITY;
    for (Map.Entry<Object, List<Part>> e : this.parts.entrySet()) {
      if (ignoredOwners != null && ignoredOwners.contains(e.getKey())) {
        continue;
      }
      for (Part part : e.getValue()) {
        double t = intersect(part, origin, direction, best);
        if (t < best) {
          best = t;
        }
      }
    }
    return best;
  }

  /**
   * Casts the camera ray through the pixel over all item parts; distanceOut receives the nearest
   * hit, infinite when none.
   */
  private Object pick(int x, int y, double[] distanceOut, Collection<?> ignoredOwners) {
    CameraState state = this.cameraState;
    if (state == null) {
      return null;
    }
    double[][] ray = state.ray(x, y);
    double best = Double.POSITIVE_INFINITY;
    Object owner = null;
    for (Map.Entry<Object, List<Part>> e : this.parts.entrySet()) {
      if (e.getKey() == GROUND_OWNER) {
        continue;
      }
      if (ignoredOwners != null && ignoredOwners.contains(e.getKey())) {
        continue;
      }
      for (Part part : e.getValue()) {
        double t = intersect(part, ray[0], ray[1], best);
        if (t < best) {
          best = t;
          owner = e.getKey();
        }
      }
    }
    distanceOut[0] = best;
    return owner;
  }

  /** Möller–Trumbore ray-triangle intersection. @return distance or infinite if it doesn't exist */
  private static double intersect(Part part, double[] origin, double[] direction, double cap) {
    // Called before the box test because the first call also fills worldBounds, which rayHitsBox
    // reads.
    float[] triangles = part.getWorldTriangles();
    if (!rayHitsBox(origin, direction, part.worldBounds, cap)) {
      return Double.POSITIVE_INFINITY;
    }
    // Hits are kept only when closer than the cap; u and v are barycentric, both faces are hit,
    // and t above 1e-6 excludes a hit at the ray origin.
    double best = cap;
    for (int i = 0; i + 8 < triangles.length; i += 9) {
      double edge1x = triangles[i + 3] - triangles[i];
      double edge1y = triangles[i + 4] - triangles[i + 1];
      double edge1z = triangles[i + 5] - triangles[i + 2];
      double edge2x = triangles[i + 6] - triangles[i];
      double edge2y = triangles[i + 7] - triangles[i + 1];
      double edge2z = triangles[i + 8] - triangles[i + 2];
      double px = direction[1] * edge2z - direction[2] * edge2y;
      double py = direction[2] * edge2x - direction[0] * edge2z;
      double pz = direction[0] * edge2y - direction[1] * edge2x;
      double determinant = edge1x * px + edge1y * py + edge1z * pz;
      // A ray parallel to the triangle's plane cannot hit it.
      if (Math.abs(determinant) < 1e-12) {
        continue;
      }
      double inverse = 1 / determinant;
      double tx = origin[0] - triangles[i];
      double ty = origin[1] - triangles[i + 1];
      double tz = origin[2] - triangles[i + 2];
      double u = (tx * px + ty * py + tz * pz) * inverse;
      if (u < 0 || u > 1) {
        continue;
      }
      double qx = ty * edge1z - tz * edge1y;
      double qy = tz * edge1x - tx * edge1z;
      double qz = tx * edge1y - ty * edge1x;
      double v = (direction[0] * qx + direction[1] * qy + direction[2] * qz) * inverse;
      if (v < 0 || u + v > 1) {
        continue;
      }
      double t = (edge2x * qx + edge2y * qy + edge2z * qz) * inverse;
      if (t > 1e-6 && t < best) {
        best = t;
      }
    }
    return best < cap ? best : Double.POSITIVE_INFINITY;
  }

  /** Test rapido ray-caixa (slab). Evita triangulacao mil vezes de objetos distantes. */
  private static boolean rayHitsBox(double[] origin, double[] direction, float[] box, double cap) {
    // Narrows the interval [0, cap] by each axis slab. With origin (0,0,0), direction (1,0,0) and
    // box x from 5 to 10, x gives [5,10]; the y and z axes are parallel, so the origin must lie
    // inside those slabs.
    double near = 0;
    double far = cap;
    for (int axis = 0; axis < 3; axis++) {
      if (Math.abs(direction[axis]) < 1e-12) {
        if (origin[axis] < box[axis] || origin[axis] > box[axis + 3]) {
          return false;
        }
      } else {
        double t1 = (box[axis] - origin[axis]) / direction[axis];
        double t2 = (box[axis + 3] - origin[axis]) / direction[axis];
        near = Math.max(near, Math.min(t1, t2));
        far = Math.min(far, Math.max(t1, t2));
        if (near > far) {
          return false;
        }
      }
    }
    return true;
  }

  /**
   * Captures the current state so every projection through the snapshot uses the same camera, even
   * if the camera changes while it is in use.
   */
  View3D.ProjectionSnapshot getProjectionSnapshot() {
    final CameraState state = this.cameraState;
    if (state == null) {
      return null;
    }
    return new View3D.ProjectionSnapshot() {
      public double[] project(double xCm, double yCm, double zCm) {
        // the scene uses y as vertical axis: the point is projected as (x, z, y)
        return state.project(xCm, zCm, yCm);
      }

      public long getRevision() {
        return state.revision;
      }
    };
  }

  /**
   * Swaps row-major and column-major order; applying it twice gives back the input.
   */
  private static double[] transpose(double[] m) {
    double[] out = new double[16];
    for (int row = 0; row < 4; row++) {
      for (int column = 0; column < 4; column++) {
        out[column * 4 + row] = m[row * 4 + column];
      }
    }
    return out;
  }

  // Render thread -----------------------------------------------------------

  private void renderLoop() {
    // Each pass waits for a command, runs it and everything else queued, exits once disposed with
    // the engine gone, then reads a frame when one is needed. The images belong to this thread
    // only; freeFrame decides which one may be written.
    BufferedImage[] images = new BufferedImage[FRAME_IMAGES];
    while (true) {
      Runnable command;
      try {
        // no wait while a frame is pending, otherwise wake up periodically
        long wait = this.dirty && this.appliedCameraState != null ? 0 : 50;
        command = this.commands.poll(wait, TimeUnit.MILLISECONDS);
      } catch (InterruptedException ex) {
        break;
      }
      if (command != null) {
        long started = System.nanoTime();
        runCommand(command);
        // drain the queue so that a single frame follows all pending commands
        while ((command = this.commands.poll()) != null) {
          runCommand(command);
        }
        // Time is counted only while the engine exists and no frame has been accepted.
        if (this.firstRenderedFrame == 0 && this.context != 0) {
          this.commandsBeforeFirstFrame += System.nanoTime() - started;
        }
      }
      // dispose's command zeroes the handle; a view disposed before its engine existed also ends
      // here.
      if (this.disposed && this.context == 0) {
        break;
      }
      if (this.dirty && this.context != 0 && !this.disposed && this.renderFailure == null) {
        CameraState camera = this.appliedCameraState;
        // dirty stays set, and the 50 ms wait repeats until the camera command arrives.
        if (camera == null) {
          continue;
        }
        // Cleared before the read, so a command queued during the read causes another frame.
        this.dirty = false;
        BufferedImage image = freeFrame(images, camera.width, camera.height);
        long rendered = System.nanoTime();
        // scene revision applied before this frame
        long revision = this.appliedRevision;
        try {
          // sun configuration of this frame
          SolarLight solar = this.appliedSolarStudy;
          // Pixels go straight into the int buffer behind the TYPE_INT_RGB image.
          int read = this.frameReader.read(this.context, ((DataBufferInt)image.getRaster()
              .getDataBuffer()).getData());
          if (read < 0) {
            throw new IllegalStateException("Filament: leitura dos pixels da GPU incompleta");
          }
          if (read != 1) {
            // declined read: the last frame stays displayed and the read is retried until the timeout
            if (this.retrySince == 0) {
              this.retrySince = rendered;
            }
            this.declinedFrames++;
            // With 16 ms pauses, about 300 declined reads pass before the 5-second limit fails the
            // rendering.
            if (System.nanoTime() - this.retrySince >= FRAME_TIMEOUT_NANOS) {
              throw new IllegalStateException("Filament: nenhum quadro disponivel apos 5 segundos");
            }
            this.dirty = true;
            Thread.sleep(16);
            continue;
          }
          // An accepted read resets the retry clock.
          this.retrySince = 0;
          if (this.firstRenderedFrame == 0) {
            this.firstRenderedFrame = System.nanoTime();
            this.stats.log("first_render_ms", this.stats.since(this.firstRenderedFrame));
            this.stats.log("first_render_gpu_ms", (this.firstRenderedFrame - rendered) / 1e6);
            this.stats.log("commands_before_first_frame_ms", this.commandsBeforeFirstFrame / 1e6);
            this.stats.log("declined_before_first_frame", this.declinedFrames);
          }
          this.stats.frameRendered(rendered, System.nanoTime());
          // The image, its sun configuration and the serial are published together so the paint
          // sees a matching set.
          synchronized (this.frameLock) {
            this.frame = image;
            this.frameSolarStudy = solar;
            this.frameSerial++;
          }
          // The revision in effect for this frame, compared by paintComponent with the pending
          // edit's revision.
          this.renderedRevision = revision;
          repaint();
        } catch (InterruptedException ex) {
          Thread.currentThread().interrupt();
          renderFailed(ex);
        } catch (Throwable ex) {
          renderFailed(ex);
        }
      }
    }
  }

  /**
   * Returns an image that is neither the current frame nor the one being painted,
   * recreating the images whose size changed.
   */
  private BufferedImage freeFrame(BufferedImage[] images, int width, int height) {
    // Works under frameLock so frame and paintedFrame cannot change meanwhile. Images of the wrong
    // size are replaced, and the first one that is neither the current frame nor the painted frame
    // is returned.
    synchronized (this.frameLock) {
      BufferedImage free = null;
      for (int i = 0; i < images.length; i++) {
        if (images[i] != null && (images[i].getWidth() != width || images[i].getHeight() != height)) {
          images[i] = null;
        }
        if (images[i] == null) {
          images[i] = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        }
        if (free == null && images[i] != this.frame && images[i] != this.paintedFrame) {
          free = images[i];
        }
      }
      return free;
    }
  }

  /**
   * A failing command stops the rendering through renderFailed, but the loop keeps running later
   * commands, so dispose's command can still release native resources.
   */
  private void runCommand(Runnable command) {
    try {
      command.run();
    } catch (Throwable ex) {
      // a failed command counts as uncovered and stops the rendering
      this.uncoveredGeometries++;
      renderFailed(ex);
    }
  }

  /**
   * Takes the frame under the lock and marks it as painted, so the render thread leaves it alone
   * while it is drawn outside the lock, scaled to the component. Metrics follow: a new frame
   * serial, then the pending solar change and the pending edit once frames show them.
   */
  @Override
  public void paintComponent(Graphics g) {
    BufferedImage image;
    long serial;
    SolarLight frameSolar;
    synchronized (this.frameLock) {
      image = this.frame;
      serial = this.frameSerial;
      frameSolar = this.frameSolarStudy;
      // protects the image from being reused by the render thread while it's drawn
      this.paintedFrame = image;
    }
    if (image != null) {
      try {
        g.drawImage(image, 0, 0, getWidth(), getHeight(), null);
        synchronized (this.frameLock) {
          // the solar configuration counts as displayed only once its frame is painted
          this.paintedSolarStudy = frameSolar;
        }
      } finally {
        // Cleared even if drawing throws, so the image becomes free for the render thread again.
        synchronized (this.frameLock) {
          this.paintedFrame = null;
        }
      }
      // Each frame is reported once, however many times it is painted.
      if (serial != this.lastPaintedSerial) {
        this.lastPaintedSerial = serial;
        this.stats.framePresented(System.nanoTime());
      }
      long pendingSolar = this.pendingSolarStamp;
      // Only a frame with a serial at least the one chosen in applySun shows the change.
      if (pendingSolar != 0 && serial >= this.pendingSolarSerial) {
        // only a frame rendered after the solar change shows it
        this.pendingSolarStamp = 0;
        this.stats.solarPresented(pendingSolar, System.nanoTime());
      }
      long pendingEdit = this.pendingEditStamp;
      // The edit counts as shown once the painted frame's revision reached the one recorded by
      // markEdit.
      if (pendingEdit != 0 && this.renderedRevision >= this.pendingEditRevision) {
        this.pendingEditStamp = 0;
        this.stats.editPresented(pendingEdit, System.nanoTime());
      }
    } else {
      // no frame yet: fill with the background color
      g.setColor(getBackground());
      g.fillRect(0, 0, getWidth(), getHeight());
    }
  }

  /**
   * Only a change of size rebuilds the camera, and only once the engine exists and is not
   * disposed, or once a camera state was built; moves alone do nothing.
   */
  @Override
  public void setBounds(int x, int y, int width, int height) {
    boolean sized = width != getWidth() || height != getHeight();
    super.setBounds(x, y, width, height);
    if (sized && !this.disposed && this.context != 0 || sized && this.cameraState != null) {
      updateCamera();
    }
  }

  @Override
  public Dimension getPreferredSize() {
    return new Dimension(300, 200);
  }

  /**
   * Sun configuration.
   * <ul>
   * <li><code>direction</code> points towards the sun, in scene space; the light direction
   *     sent to the engine is its opposite.</li>
   * <li><code>bounds</code> contains <code>minX, minY, minZ, maxX, maxY, maxZ</code>
   *     of the scene, or <code>null</code>.</li>
   * <li><code>stamp</code> identifies the solar change, for latency metrics.</li>
   * </ul>
   */
  static final class SolarLight {
    /**
     * The arrays are cloned in the constructor, so the caller's later changes do not alter a
     * configuration already queued; direction must not be null.
     */
    final float[] direction;
    final float[] bounds;
    final long stamp;

    SolarLight(float[] direction, float[] bounds, long stamp) {
      this.direction = direction.clone();
      this.bounds = bounds == null ? null : bounds.clone();
      this.stamp = stamp;
    }

    /** Whether the sun is above the horizon. */
    boolean isSunUp() {
      // y is the vertical axis of the scene, so a positive y means the sun is above the horizon.
      return this.direction[1] > 0;
    }
  }

  /** Reads rendered frames from the native engine. */
  interface FrameReader {
    /**
     * Renders and copies the color of the pixels to the array.
     * @return <code>1</code> when a frame was read, a negative value when the read failed,
     *     any other value when no frame is available yet.
     */
    int read(long context, int[] outPixels);
  }

  /** Material parameters of a part. */
  private final static class MaterialKey {
    /**
     * Selects the transparent engine material for both the material instance and the renderable.
     */
    final boolean transparent;
    final float r;
    final float g;
    final float b;
    final float a;
    final float roughness;
    /**
     * Identity of the ImageComponent2D, used as the key of textures and textureUsers.
     */
    final Object texture; // identidade da imagem
    final BufferedImage textureImage; // scaled to MAX_TEXTURE_SIZE
    /**
     * A PolygonAttributes cull face constant, CULL_BACK unless the appearance sets one.
     */
    final int culling;

    MaterialKey(boolean transparent, float r, float g, float b, float a, float roughness,
                Object texture, BufferedImage textureImage, int culling) {
      this.transparent = transparent;
      this.r = r;
      this.g = g;
      this.b = b;
      this.a = a;
      this.roughness = roughness;
      this.texture = texture;
      this.textureImage = textureImage;
      this.culling = culling;
    }
  }

  /**
   * One triangulated geometry with its column-major world matrix and material. Positions are
   * local, three floats per corner; native handles are set by replaceParts' command on the render
   * thread and zeroed by destroyPart. The source GeometryArray is the key for reusing vertex
   * buffers.
   */
  private final static class Part {
    final Object geometryKey;
    final float[] positions;
    final float[] normals;
    final float[] uvs;
    final int vertexCount;
    final float[] matrix;
    final MaterialKey material;
    final float[] localBounds;
    // world geometry and bounds are computed lazily, at the first picking test
    float[] worldTriangles;
    float[] worldBounds;
    // native handles
    long geometry;
    long materialInstance;
    int entity;

    Part(Object geometryKey, float[] positions, float[] normals, float[] uvs, int vertexCount,
         float[] matrix, MaterialKey material) {
      this.geometryKey = geometryKey;
      this.positions = positions;
      this.normals = normals;
      this.uvs = uvs;
      this.vertexCount = vertexCount;
      this.matrix = matrix;
      this.material = material;
      // Local bounds as min x, y, z then max x, y, z; parts are built only with at least three
      // vertices, so the extreme start values are always replaced.
      float[] bounds = new float[] {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
          -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
      for (int i = 0; i < vertexCount; i++) {
        for (int axis = 0; axis < 3; axis++) {
          float value = positions[i * 3 + axis];
          bounds[axis] = Math.min(bounds[axis], value);
          bounds[axis + 3] = Math.max(bounds[axis + 3], value);
        }
      }
      this.localBounds = bounds;
    }

    /**
     * Applies the column-major matrix: world[axis] = m[axis]·x + m[4+axis]·y + m[8+axis]·z +
     * m[12+axis], so a translation of 100 in m[12] adds 100 to every x. The result and worldBounds
     * are cached on the first picking test.
     */
    float[] getWorldTriangles() {
      if (this.worldTriangles == null) {
        float[] m = this.matrix;
        float[] result = new float[this.vertexCount * 3];
        float[] bounds = new float[] {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
            -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int i = 0; i < this.vertexCount; i++) {
          float x = this.positions[i * 3];
          float y = this.positions[i * 3 + 1];
          float z = this.positions[i * 3 + 2];
          for (int axis = 0; axis < 3; axis++) {
            float value = m[axis] * x + m[4 + axis] * y + m[8 + axis] * z + m[12 + axis];
            result[i * 3 + axis] = value;
            bounds[axis] = Math.min(bounds[axis], value);
            bounds[axis + 3] = Math.max(bounds[axis + 3], value);
          }
        }
        this.worldBounds = bounds;
        this.worldTriangles = result;
      }
      return this.worldTriangles;
    }
  }

  /**
   * Rendering metrics, written as JSON lines to the file named by the
   * <code>zavia.3d.stats</code> system property when it is set.
   */
  final static class RenderStats {
    /**
     * Numbers sessions across all instances in the JVM. Every method does nothing when the
     * property is unset or the file could not be opened.
     */
    private final static AtomicLong SEQUENCE = new AtomicLong();
    private final String engine;
    private final PrintWriter writer;
    private final List<double[]> frames = new ArrayList<double[]>();
    /** Creation time, origin of the initialization milestones. */
    private final long created = System.nanoTime();
    /**
     * 0 until the first frame is presented, which makes that one a first_frame event.
     */
    private long lastPresented;

    RenderStats(String engine) {
      this.engine = engine;
      PrintWriter target = null;
      String path = System.getProperty("zavia.3d.stats");
      if (path != null) {
        try {
          // Appends to the file and flushes each line.
          target = new PrintWriter(new FileWriter(path, true), true);
          target.println("{\"event\":\"session\",\"engine\":\"" + engine
              + "\",\"id\":" + SEQUENCE.incrementAndGet() + ",\"t\":" + System.currentTimeMillis() + "}");
        } catch (IOException ex) {
          target = null;
        }
      }
      this.writer = target;
    }

    /** Milliseconds since the creation of the component. */
    double since(long nanos) {
      // With creation at 1,000,000 ns, nanos of 3,500,000 gives 2.5 ms.
      return (nanos - this.created) / 1e6;
    }

    /** Initialization milestone or information. */
    void log(String name, Object value) {
      // Numbers are written bare, anything else between quotes.
      if (this.writer != null) {
        this.writer.println("{\"event\":\"info\",\"engine\":\"" + this.engine
            + "\",\"key\":\"" + name + "\",\"value\":"
            + (value instanceof Number ? value.toString() : "\"" + value + "\"") + "}");
      }
    }

    /** Render thread duration of a frame. */
    synchronized void frameRendered(long startNanos, long endNanos) {
      // Only the latest render duration is kept; the render thread writes it and framePresented
      // reads it, both synchronized.
      if (this.writer != null) {
        this.frames.clear();
        this.frames.add(new double[] {(endNanos - startNanos) / 1e6});
      }
    }

    /** A new frame shown by the paint (EDT). */
    synchronized void framePresented(long nanos) {
      // Later frames report the interval since the previous presented frame and the latest render
      // duration, or -1 when none is known.
      if (this.writer != null) {
        if (this.lastPresented == 0) {
          this.writer.println("{\"event\":\"first_frame\",\"engine\":\"" + this.engine
              + "\",\"ms\":" + (nanos - this.created) / 1e6 + "}");
        } else {
          this.writer.println("{\"event\":\"frame\",\"t\":" + System.currentTimeMillis()
              + ",\"engine\":\"" + this.engine
              + "\",\"interval_ms\":" + (nanos - this.lastPresented) / 1e6
              + ",\"render_ms\":" + (this.frames.isEmpty() ? -1.0 : this.frames.get(this.frames.size() - 1)[0]) + "}");
        }
        this.lastPresented = nanos;
      }
    }

    /**
     * startNanos is the stamp given to objectsUpdated, so stamps are System.nanoTime values.
     */
    void editPresented(long startNanos, long nanos) {
      if (this.writer != null) {
        this.writer.println("{\"event\":\"edit\",\"t\":" + System.currentTimeMillis()
            + ",\"engine\":\"" + this.engine + "\",\"latency_ms\":"
            + (nanos - startNanos) / 1e6 + "}");
      }
    }

    /**
     * Latency of a solar change, from its request to the paint of its first frame.
     */
    void solarPresented(long startNanos, long nanos) {
      // startNanos is the SolarLight stamp, compared to the paint time in System.nanoTime units.
      if (this.writer != null) {
        this.writer.println("{\"event\":\"solar\",\"t\":" + System.currentTimeMillis()
            + ",\"engine\":\"" + this.engine + "\",\"latency_ms\":"
            + (nanos - startNanos) / 1e6 + "}");
      }
    }

    /**
     * Called once by dispose.
     */
    void close() {
      if (this.writer != null) {
        this.writer.close();
      }
    }
  }
}

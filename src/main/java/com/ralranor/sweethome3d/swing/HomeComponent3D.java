package com.ralranor.sweethome3d.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.media.j3d.Appearance;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Material;
import javax.media.j3d.QuadArray;
import javax.media.j3d.Shape3D;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.vecmath.Color3f;

import com.ralranor.sweethome3d.j3d.HomePieceOfFurniture3D;
import com.ralranor.sweethome3d.j3d.Object3DBranch;
import com.ralranor.sweethome3d.j3d.Room3D;
import com.ralranor.sweethome3d.j3d.Wall3D;
import com.ralranor.sweethome3d.model.Camera;
import com.ralranor.sweethome3d.model.CollectionEvent;
import com.ralranor.sweethome3d.model.CollectionListener;
import com.ralranor.sweethome3d.model.Home;
import com.ralranor.sweethome3d.model.HomeObject;
import com.ralranor.sweethome3d.model.HomePieceOfFurniture;
import com.ralranor.sweethome3d.model.Level;
import com.ralranor.sweethome3d.model.Room;
import com.ralranor.sweethome3d.model.Selectable;
import com.ralranor.sweethome3d.model.UserPreferences;
import com.ralranor.sweethome3d.model.Wall;
import com.ralranor.sweethome3d.viewcontroller.View3D;

/**
 * The 3D view of a home: a Java 3D scene of its ground, walls, rooms, furniture and lights, kept
 * in step with the home and shown through {@link FilamentView3D}. The camera of the home looks at
 * the whole home from above: dragging turns around it, the wheel moves nearer or farther, and a
 * click selects the item under the pointer.
 */
public class HomeComponent3D extends JComponent implements View3D {
  private static final long serialVersionUID = 1L;

  private static final String FILAMENT = "filament";

  private final Home            home;
  private final UserPreferences preferences;
  /**
   * Nodes of the walls, rooms and furniture of the home, the items FilamentView3D can pick.
   */
  private final Map<Selectable, Object3DBranch> homeObjects = new LinkedHashMap<Selectable, Object3DBranch>();
  private final PropertyChangeSupport rendererSupport = new PropertyChangeSupport(this);
  private final Set<Selectable> changedItems = new LinkedHashSet<Selectable>();
  private final PropertyChangeListener itemListener;
  private final PropertyChangeListener levelListener;
  private final PropertyChangeListener environmentListener;
  private final PropertyChangeListener cameraListener;
  private final CollectionListener<Wall> wallsListener;
  private final CollectionListener<Room> roomsListener;
  private final CollectionListener<HomePieceOfFurniture> furnitureListener;
  private final CollectionListener<Level> levelsListener;
  private BranchGroup    root;
  private FilamentView3D view;
  private String         filamentFailure;
  private boolean        updateScheduled;
  private boolean        cameraUpdateScheduled;
  /**
   * Distance of the camera relative to the distance showing the whole home.
   */
  private float          zoom = 1;
  private float []       solarDirection;
  private long           solarStamp;
  /**
   * Camera elevation of the built room nodes, whose ceilings are shown only below it.
   */
  private float          roomsCameraElevation;

  public HomeComponent3D(Home home, UserPreferences preferences) {
    this.home = home;
    this.preferences = preferences;
    setLayout(new BorderLayout());
    setName("view3D");
    // The same size whether the view or its failure is shown
    setPreferredSize(new Dimension(300, 200));
    this.itemListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent ev) {
          itemChanged((Selectable)ev.getSource());
        }
      };
    this.levelListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent ev) {
          allItemsChanged();
        }
      };
    this.environmentListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent ev) {
          if (view != null) {
            view.updateEnvironment();
          }
        }
      };
    this.cameraListener = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent ev) {
          cameraChanged();
        }
      };
    this.wallsListener = new ItemsListener<Wall>();
    this.roomsListener = new ItemsListener<Room>();
    this.furnitureListener = new ItemsListener<HomePieceOfFurniture>();
    this.levelsListener = new CollectionListener<Level>() {
        public void collectionChanged(CollectionEvent<Level> ev) {
          if (ev.getType() == CollectionEvent.Type.ADD) {
            ev.getItem().addPropertyChangeListener(levelListener);
          } else {
            ev.getItem().removePropertyChangeListener(levelListener);
          }
          allItemsChanged();
        }
      };
    addComponentListener(new ComponentAdapter() {
        @Override
        public void componentResized(ComponentEvent ev) {
          updateAerialCamera();
        }
      });
  }

  /**
   * Notes the changes of the walls, rooms or furniture of the home.
   */
  private class ItemsListener<T extends Selectable> implements CollectionListener<T> {
    public void collectionChanged(CollectionEvent<T> ev) {
      if (ev.getType() == CollectionEvent.Type.ADD) {
        ((HomeObject)ev.getItem()).addPropertyChangeListener(itemListener);
      } else {
        ((HomeObject)ev.getItem()).removePropertyChangeListener(itemListener);
      }
      itemChanged(ev.getItem());
    }
  }

  private String text(String key, Object ... args) {
    return this.preferences.getLocalizedString(HomeComponent3D.class, key, args);
  }

  // Life cycle: the scene and its renderer exist while this component is displayable

  @Override
  public void addNotify() {
    super.addNotify();
    start();
  }

  @Override
  public void removeNotify() {
    stop();
    super.removeNotify();
  }

  private void start() {
    if (this.filamentFailure != null) {
      // The renderer failed once: its failure is shown again without retrying
      showFailure();
      return;
    }
    this.root = new BranchGroup();
    this.root.addChild(createGround());
    this.roomsCameraElevation = this.home.getCamera().getZ();
    for (Selectable item : getItems()) {
      ((HomeObject)item).addPropertyChangeListener(this.itemListener);
      updateNode(item);
    }
    for (Level level : this.home.getLevels()) {
      level.addPropertyChangeListener(this.levelListener);
    }
    this.home.addWallsListener(this.wallsListener);
    this.home.addRoomsListener(this.roomsListener);
    this.home.addFurnitureListener(this.furnitureListener);
    this.home.addLevelsListener(this.levelsListener);
    this.home.addPropertyChangeListener(Home.Property.SELECTED_LEVEL, this.levelListener);
    this.home.addPropertyChangeListener(Home.Property.WALL_HEIGHT, this.levelListener);
    this.home.getEnvironment().addPropertyChangeListener(this.environmentListener);
    this.home.getCamera().addPropertyChangeListener(this.cameraListener);
    updateAerialCamera();

    this.view = new FilamentView3D(this.home, this.homeObjects, 0);
    this.view.setFailureListener(new FilamentView3D.FailureListener() {
        public void failed(Throwable cause) {
          renderFailed(cause);
        }
      });
    MouseAdapter mouseListener = new CameraMouseListener();
    this.view.addMouseListener(mouseListener);
    this.view.addMouseMotionListener(mouseListener);
    this.view.addMouseWheelListener(mouseListener);
    add(this.view, BorderLayout.CENTER);
    revalidate();
    try {
      this.view.start(this.root);
      if (this.solarDirection != null) {
        setSolarStudy(this.solarDirection, this.solarStamp);
      }
    } catch (RuntimeException ex) {
      renderFailed(ex);
    }
    if (this.filamentFailure == null) {
      this.rendererSupport.firePropertyChange("activeInteractiveRenderer", null, FILAMENT);
    }
  }

  private void stop() {
    if (this.root == null) {
      return;
    }
    for (Selectable item : getItems()) {
      ((HomeObject)item).removePropertyChangeListener(this.itemListener);
    }
    for (Level level : this.home.getLevels()) {
      level.removePropertyChangeListener(this.levelListener);
    }
    this.home.removeWallsListener(this.wallsListener);
    this.home.removeRoomsListener(this.roomsListener);
    this.home.removeFurnitureListener(this.furnitureListener);
    this.home.removeLevelsListener(this.levelsListener);
    this.home.removePropertyChangeListener(Home.Property.SELECTED_LEVEL, this.levelListener);
    this.home.removePropertyChangeListener(Home.Property.WALL_HEIGHT, this.levelListener);
    this.home.getEnvironment().removePropertyChangeListener(this.environmentListener);
    this.home.getCamera().removePropertyChangeListener(this.cameraListener);
    disposeView();
    this.homeObjects.clear();
    this.changedItems.clear();
    this.root = null;
    this.rendererSupport.firePropertyChange("activeInteractiveRenderer", FILAMENT, null);
  }

  private void disposeView() {
    if (this.view != null) {
      this.view.dispose();
      remove(this.view);
      this.view = null;
    }
  }

  private void renderFailed(Throwable cause) {
    this.filamentFailure = cause.getMessage() != null ? cause.getMessage() : cause.toString();
    disposeView();
    showFailure();
    this.rendererSupport.firePropertyChange("filamentFailure", null, this.filamentFailure);
  }

  private void showFailure() {
    JLabel label = new JLabel("<html><div style='text-align: center'>"
        + text("failure", this.filamentFailure).replace("&", "&amp;").replace("<", "&lt;")
        + "</div></html>", SwingConstants.CENTER);
    removeAll();
    add(label, BorderLayout.CENTER);
    revalidate();
    repaint();
  }

  // Scene

  private List<Selectable> getItems() {
    List<Selectable> items = new ArrayList<Selectable>(this.home.getWalls());
    items.addAll(this.home.getRooms());
    items.addAll(this.home.getFurniture());
    return items;
  }

  /**
   * Returns the ground, a large square below the home in the ground color of the home.
   */
  private Shape3D createGround() {
    float size = 100000;
    QuadArray ground = new QuadArray(4, QuadArray.COORDINATES | QuadArray.NORMALS);
    // Counterclockwise seen from above, half a cm below the floors
    ground.setCoordinates(0, new float [] {-size, -0.5f, -size, -size, -0.5f, size,
                                           size, -0.5f, size, size, -0.5f, -size});
    ground.setNormals(0, new float [] {0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0});
    int rgb = this.home.getEnvironment().getGroundColor();
    Color3f color = new Color3f(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f);
    Appearance appearance = new Appearance();
    appearance.setMaterial(new Material(color, new Color3f(), color, new Color3f(), 1));
    return new Shape3D(ground, appearance);
  }

  /**
   * Replaces the node of the item, removed if the item isn't in the home anymore.
   */
  private void updateNode(Selectable item) {
    Object3DBranch node = this.homeObjects.remove(item);
    if (node != null) {
      this.root.removeChild(node);
    }
    if (item instanceof Wall && this.home.getWalls().contains(item)) {
      node = new Wall3D((Wall)item, this.home, false, false);
    } else if (item instanceof Room && this.home.getRooms().contains(item)) {
      node = new Room3D((Room)item, this.home);
    } else if (item instanceof HomePieceOfFurniture && this.home.getFurniture().contains(item)) {
      node = new HomePieceOfFurniture3D((HomePieceOfFurniture)item, this.home);
    } else {
      return;
    }
    this.homeObjects.put(item, node);
    this.root.addChild(node);
  }

  /**
   * Notes a changed item, whose node will be rebuilt once the current event is handled.
   */
  private void itemChanged(final Selectable item) {
    if (!EventQueue.isDispatchThread()) {
      // The scene belongs to the Event Dispatch Thread
      EventQueue.invokeLater(new Runnable() {
          public void run() {
            itemChanged(item);
          }
        });
      return;
    }
    this.changedItems.add(item);
    if (!this.updateScheduled) {
      this.updateScheduled = true;
      EventQueue.invokeLater(new Runnable() {
          public void run() {
            updateChangedItems();
          }
        });
    }
  }

  private void allItemsChanged() {
    for (Selectable item : getItems()) {
      itemChanged(item);
    }
  }

  private void updateChangedItems() {
    this.updateScheduled = false;
    if (this.root == null || this.changedItems.isEmpty()) {
      return;
    }
    // The ends of the walls joined to a changed wall change with it
    for (Selectable item : new ArrayList<Selectable>(this.changedItems)) {
      if (item instanceof Wall) {
        Wall wall = (Wall)item;
        for (Wall other : this.home.getWalls()) {
          if (other == wall.getWallAtStart() || other == wall.getWallAtEnd()
              || other.getWallAtStart() == wall || other.getWallAtEnd() == wall) {
            this.changedItems.add(other);
          }
        }
      }
    }
    List<Selectable> items = new ArrayList<Selectable>(this.changedItems);
    this.changedItems.clear();
    for (Selectable item : items) {
      updateNode(item);
    }
    if (this.view != null) {
      this.view.objectsUpdated(items, System.nanoTime());
    }
    updateAerialCamera();
  }

  /**
   * Returns the box {min x, y, z, max x, y, z} of the home in the scene, where y is the
   * elevation and z the plan y.
   */
  private float [] getSceneBounds() {
    float [] bounds = {Float.POSITIVE_INFINITY, 0, Float.POSITIVE_INFINITY,
                       Float.NEGATIVE_INFINITY, 0, Float.NEGATIVE_INFINITY};
    for (Wall wall : this.home.getWalls()) {
      float floor = wall.getLevel() != null ? wall.getLevel().getElevation() : 0;
      float height = wall.getHeight() != null ? wall.getHeight() : this.home.getWallHeight();
      if (wall.getHeightAtEnd() != null) {
        height = Math.max(height, wall.getHeightAtEnd());
      }
      include(bounds, wall.getPoints(), floor + height);
    }
    for (Room room : this.home.getRooms()) {
      include(bounds, room.getPoints(), room.getLevel() != null ? room.getLevel().getElevation() : 0);
    }
    for (HomePieceOfFurniture piece : this.home.getFurniture()) {
      include(bounds, piece.getPoints(), piece.getGroundElevation() + piece.getHeightInPlan());
    }
    if (bounds [0] > bounds [3]) {
      // Empty home: the first 10 m around the origin
      return new float [] {0, 0, 0, 1000, this.home.getWallHeight(), 1000};
    }
    return bounds;
  }

  private static void include(float [] bounds, float [][] points, float top) {
    for (float [] point : points) {
      bounds [0] = Math.min(bounds [0], point [0]);
      bounds [2] = Math.min(bounds [2], point [1]);
      bounds [3] = Math.max(bounds [3], point [0]);
      bounds [5] = Math.max(bounds [5], point [1]);
    }
    bounds [4] = Math.max(bounds [4], top);
  }

  // Camera

  /**
   * Places the camera of the home, keeping its yaw and pitch, so that it sees the whole home.
   */
  private void updateAerialCamera() {
    if (this.root == null) {
      return;
    }
    float [] bounds = getSceneBounds();
    Camera camera = this.home.getCamera();
    double dx = bounds [3] - bounds [0];
    double dy = bounds [4] - bounds [1];
    double dz = bounds [5] - bounds [2];
    double radius = Math.max(100, Math.sqrt(dx * dx + dy * dy + dz * dz) / 2);
    double fieldOfView = camera.getFieldOfView() != 0 ? camera.getFieldOfView() : Math.toRadians(63);
    double verticalFieldOfView = 2 * Math.atan(Math.tan(fieldOfView / 2)
        * Math.max(1, getHeight()) / Math.max(1, getWidth()));
    double distance = radius / Math.sin(Math.min(fieldOfView, verticalFieldOfView) / 2) * this.zoom;
    double yaw = camera.getYaw();
    double pitch = camera.getPitch();
    camera.setX((float)((bounds [0] + bounds [3]) / 2 + distance * Math.cos(pitch) * Math.sin(yaw)));
    camera.setY((float)((bounds [2] + bounds [5]) / 2 - distance * Math.cos(pitch) * Math.cos(yaw)));
    camera.setZ((float)((bounds [1] + bounds [4]) / 2 + distance * Math.sin(pitch)));
  }

  private void cameraChanged() {
    if (!EventQueue.isDispatchThread()) {
      EventQueue.invokeLater(new Runnable() {
          public void run() {
            cameraChanged();
          }
        });
      return;
    }
    // Rooms whose ceiling passed above or below the camera are rebuilt
    float elevation = this.home.getCamera().getZ();
    for (Room room : this.home.getRooms()) {
      float ceiling = Room3D.getCeilingElevation(room, this.home);
      if ((this.roomsCameraElevation < ceiling) != (elevation < ceiling)) {
        itemChanged(room);
      }
    }
    this.roomsCameraElevation = elevation;
    if (!this.cameraUpdateScheduled) {
      this.cameraUpdateScheduled = true;
      EventQueue.invokeLater(new Runnable() {
          public void run() {
            cameraUpdateScheduled = false;
            if (view != null) {
              view.updateCamera();
            }
          }
        });
    }
  }

  /**
   * Turns the camera around the home when dragged, moves it with the wheel, and selects the
   * item under the pointer on a click.
   */
  private class CameraMouseListener extends MouseAdapter {
    private Point   pressed;
    private Point   last;
    private boolean dragged;

    @Override
    public void mousePressed(MouseEvent ev) {
      this.pressed = this.last = ev.getPoint();
      this.dragged = false;
    }

    @Override
    public void mouseDragged(MouseEvent ev) {
      if (this.pressed == null) {
        return;
      }
      if (!this.dragged && ev.getPoint().distance(this.pressed) > 3) {
        this.dragged = true;
      }
      if (this.dragged) {
        Camera camera = home.getCamera();
        camera.setYaw(camera.getYaw() - (ev.getX() - this.last.x) * 0.005f);
        camera.setPitch((float)Math.max(0.05, Math.min(Math.PI / 2 - 0.01,
            camera.getPitch() + (ev.getY() - this.last.y) * 0.005f)));
        updateAerialCamera();
        this.last = ev.getPoint();
      }
    }

    @Override
    public void mouseReleased(MouseEvent ev) {
      if (this.pressed != null && !this.dragged && SwingUtilities.isLeftMouseButton(ev) && view != null) {
        Selectable item = view.getClosestSelectableItemAt(ev.getX(), ev.getY());
        home.setSelectedItems(item != null
            ? Collections.singletonList(item) : Collections.<Selectable>emptyList());
      }
      this.pressed = null;
    }

    @Override
    public void mouseWheelMoved(MouseWheelEvent ev) {
      zoom = (float)Math.max(0.1, Math.min(10, zoom * Math.pow(1.1, ev.getPreciseWheelRotation())));
      updateAerialCamera();
    }
  }

  // Renderer state, for the solar study

  /**
   * Shows the sun coming from the given direction (towards the sun in the scene), or stops the
   * solar study when <code>direction</code> is <code>null</code>.
   */
  public void setSolarStudy(float [] direction, long stamp) {
    this.solarDirection = direction != null ? direction.clone() : null;
    this.solarStamp = stamp;
    if (this.view != null) {
      this.view.setSolarStudy(direction != null
          ? new FilamentView3D.SolarLight(direction, getSceneBounds(), stamp) : null);
    }
  }

  /**
   * Returns <code>true</code> once a frame lit by the last sun set is displayed.
   */
  public boolean isSolarStudyDisplayed() {
    return this.view != null && this.view.isSolarStudyActive();
  }

  /**
   * Returns the message of the failure of the renderer, or <code>null</code>.
   */
  public String getFilamentFailure() {
    return this.filamentFailure;
  }

  /**
   * Returns the renderer of this view.
   */
  public String getInteractiveRenderer() {
    return FILAMENT;
  }

  /**
   * Returns the renderer once it runs, <code>null</code> before or after.
   */
  public String getActiveInteractiveRenderer() {
    return this.view != null && this.filamentFailure == null && this.view.isRenderThreadAlive()
        && !"?".equals(this.view.getBackendName()) ? FILAMENT : null;
  }

  public void addRendererListener(PropertyChangeListener listener) {
    this.rendererSupport.addPropertyChangeListener(listener);
  }

  public void removeRendererListener(PropertyChangeListener listener) {
    this.rendererSupport.removePropertyChangeListener(listener);
  }

  // View3D

  public Selectable getClosestSelectableItemAt(int x, int y) {
    return this.view != null ? this.view.getClosestSelectableItemAt(x, y) : null;
  }

  /**
   * Returns the point {x, y, elevation} of the scene seen at the pixel, or <code>null</code>.
   */
  public float [] convertPixelLocationToVirtualWorld(int x, int y) {
    FilamentView3D.CameraState state = this.view != null ? this.view.getCameraState() : null;
    if (state == null) {
      return null;
    }
    double [][] ray = state.ray(x, y);
    double distance = this.view.intersectDistance(ray [0], ray [1], null);
    if (Double.isInfinite(distance)) {
      return null;
    }
    return new float [] {(float)(ray [0][0] + ray [1][0] * distance),
        (float)(ray [0][2] + ray [1][2] * distance), (float)(ray [0][1] + ray [1][1] * distance)};
  }

  /**
   * Returns the point {x, y, elevation} at the given elevation seen at the pixel, or
   * <code>null</code> if the pixel doesn't look towards that elevation.
   */
  public float [] getVirtualWorldPointAt(int x, int y, float elevation) {
    FilamentView3D.CameraState state = this.view != null ? this.view.getCameraState() : null;
    if (state == null) {
      return null;
    }
    double [][] ray = state.ray(x, y);
    double distance = (elevation - ray [0][1]) / ray [1][1];
    if (!(distance > 0) || Double.isInfinite(distance)) {
      return null;
    }
    return new float [] {(float)(ray [0][0] + ray [1][0] * distance),
        (float)(ray [0][2] + ray [1][2] * distance), elevation};
  }

  /**
   * Returns the pixel {x, y} where the point (x, y, elevation) is seen, or <code>null</code> if
   * it's behind the camera.
   */
  public float [] projectModelPoint(float x, float y, float z) {
    FilamentView3D.CameraState state = this.view != null ? this.view.getCameraState() : null;
    double [] point = state != null ? state.project(x, z, y) : null;
    return point != null ? new float [] {(float)point [0], (float)point [1]} : null;
  }

  public long getProjectionRevision() {
    FilamentView3D.CameraState state = this.view != null ? this.view.getCameraState() : null;
    return state != null ? state.revision : 0;
  }

  public ProjectionSnapshot getSnapProjection() {
    return this.view != null ? this.view.getProjectionSnapshot() : null;
  }

  /**
   * Returns <code>true</code> if no item but the target and the given items lies between the
   * camera and the point (x, y, z).
   */
  public boolean isSnapPointVisible(Selectable targetItem, float x, float y, float z,
                                    Collection<? extends Selectable> items) {
    FilamentView3D.CameraState state = this.view != null ? this.view.getCameraState() : null;
    if (state == null) {
      return false;
    }
    double [] origin = {state.model [12], state.model [13], state.model [14]};
    double [] direction = {x - origin [0], z - origin [1], y - origin [2]};
    double length = Math.sqrt(direction [0] * direction [0] + direction [1] * direction [1]
        + direction [2] * direction [2]);
    if (length == 0) {
      return true;
    }
    for (int i = 0; i < 3; i++) {
      direction [i] /= length;
    }
    List<Object> ignored = new ArrayList<Object>(items);
    ignored.add(targetItem);
    return this.view.intersectDistance(origin, direction, ignored) >= length - 1;
  }

  /**
   * Snap feedback isn't drawn in this view.
   */
  public void setSnapFeedback(float [][] pointsPerLength, float originX, float originY, float originZ) {
  }
}
